package fiber.gen.tools;

import fiber.core.api.Location;
import fiber.core.impl.BuildContextImpl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task which runs the FiberGen code generation tool.
 */
public class FiberGenTask extends Task {

	//  Delegate to the FiberGen Java tool
    private FiberGen fiberGen;

    // Exposes the client error reporting to the Ant task
    FiberGenAntTaskBuildContext context = new FiberGenAntTaskBuildContext();
    
	/**
	 * Constructor sets up the FiberGenTask tool
	 */
    public FiberGenTask() {
    	
    	// With this context, any error reported by the tool throws a BuildException and fails the
    	// Ant build.
    	fiberGen = new FiberGen();
    	fiberGen.setBuildContext(context);	
    }
    
	/**
	 * Delegate to the FiberGen Java tool
	 * @see org.apache.tools.ant.Task
	 */
    public void execute() throws BuildException {
    	    	
        // All configuration comes from the attribute setters, so no arguments are passed.
        if (!fiberGen.run(null)) throw new BuildException("fibergen failed: see the errors above");
    }
    
    // Ant attribute bean methods below
	public void setModel(String modelFile) 	{

		fiberGen.setModel(modelFile);
	}
	
	public void setOutputDir(String outputDir) {

		fiberGen.setOutputDir(outputDir);
	}

	public void setEntities(String entityNames) {
		
		List<String> entityList = convertToList(entityNames);
		
		fiberGen.setEntityNames(entityList);
	}

	public void setViews(String viewNames) {
		
		List<String> viewList = convertToList(viewNames);
		
		// Ant's "views" attribute maps onto the tool's type names.
		fiberGen.setTypeNames(viewList);
	}
	
	public void setServices(String serviceNames) {
		
		List<String> serviceList = convertToList(serviceNames);
		
		fiberGen.setServiceNames(serviceList);
	}
	
	public void setTemplateDir(String templateDir) {
		
		fiberGen.setTemplateDir(templateDir);
	}
	
	public void setVerbose(boolean verbose) {
		
		fiberGen.setVerbose(verbose);
	}
	
	public void setGenerator(String generator) {
		
		fiberGen.setGenerator(generator);
	}
	
	/**
	 * Splits on commas and trims each name. Empty tokens between commas are skipped, so "A, B,,C"
	 * gives [A, B, C]. A blank token such as " " becomes "". A null string throws
	 * NullPointerException.
	 */
	private List<String> convertToList(String names) {

		List<String>list = new ArrayList<String>();
		
        StringTokenizer tok = new StringTokenizer(names, ",");
        
        while (tok.hasMoreTokens()) 
            list.add(tok.nextToken().trim());
        
		return list;
	}
	
	/**
	 * BuildContext which reports errors by throwing an Ant BuildException.
	 */
	public class FiberGenAntTaskBuildContext extends BuildContextImpl {
		
		@Override
		public void error(Location location, String msg, Object... vargs) {

			// Throwing here makes the first error stop generation. With null vargs the message is
			// used verbatim without MessageFormat. A null location yields "ERROR : msg".
			throw new BuildException(new StringBuffer("ERROR ")
				.append(location != null ? location.toString() : "")
				.append(": ")
				.append(vargs != null ? MessageFormat.format(msg, vargs) : msg)
				.toString());
		}
	}
}
