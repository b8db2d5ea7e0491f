/*
 * Reads command-line switches, loads a model from a file, and runs one or more code generators
 * that write into an output directory. The call path is main, then run, then processArgs,
 * setLogLevel and loadModel, then the generator families in a fixed order. Each family picks
 * generator objects and hands them to generateCode, which chooses a per-kind method from the
 * interface the generator implements. Those methods walk either every entity, service or
 * structured type in the model, or only the names given with -e, -view or -s. The option fields
 * and buildContext are shared by all methods; processArgs or the public setters must fill the
 * fields before generation reads them.
 */
package fiber.gen.tools;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.service.Service;
import fiber.core.api.type.StructuredType;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.xml.FmlModelLoader;
import fiber.gen.api.EntityGenerator;
import fiber.gen.api.EntityGeneratorTask;
import fiber.gen.api.ModelGenerator;
import fiber.gen.api.ModelGeneratorTask;
import fiber.gen.api.ServiceGenerator;
import fiber.gen.api.ServiceGeneratorTask;
import fiber.gen.api.StructuredTypeGenerator;
import fiber.gen.api.StructuredTypeGeneratorTask;
import fiber.gen.api.TemplateGenerator;
import fiber.gen.as.ASGenerator;
import fiber.gen.as.GravityASGenerator;
import fiber.gen.as.vo.ASValueObjectGenerator;
import fiber.gen.as.wrapper.ASServiceWrapperGenerator;
import fiber.gen.java.JavaGenerator;
import fiber.gen.java.bean.JavaBeanGenerator;
import fiber.gen.java.service.JavaServiceGenerator;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * The FiberGen command-line tool for creating java bean and as code
 * from Fiber model.
 */
public class FiberGen {

	/**
	 * Usage and error texts are looked up by key in this bundle; a key missing from the bundle
	 * makes getString throw MissingResourceException at the point of lookup.
	 */
	private ResourceBundle resourceBundle;
	private static final String DOES_NOT_SUPP_ENT = "doesNotSupportEntities";
	private static final String GEN_CODE_4_ENT = "generatingCodeForEntity";
	private static final String GEN_CODE_4_TYPE = "generatingCodeForType";
	private static final String CREATED_OUTPUT_FILE = "createdOutputFile";

	
	/**
	 * Runs the tool once and ends the JVM with status 0 on success or 1 on any failure, such as a
	 * bad switch, an unreadable model file or a generator that returns false.
	 */
	public static void main(String[] args) {
		FiberGen fb = new FiberGen();
		boolean ok = fb.run(args);	
		System.exit(ok ? 0 : 1);
	}



	/**
	 * Loads the message bundle and starts with a WARNING-level context; setBuildContext can
	 * replace that context before run is called.
	 */
	public FiberGen() {
		resourceBundle = ResourceBundle.getBundle("fiber/gen/tools/error");
		buildContext = new BuildContextImpl(BuildContextImpl.WARNING_LEVEL);
	}
	
	/**
	 * The steps depend on each other: processArgs fills the option fields and the model path,
	 * setLogLevel reads verbose, and loadModel needs the path. A null model stops the chain before
	 * any generator runs.
	 */
	public boolean run(String[] args) {
		
		if (!processArgs(args))
			return false;
				
		setLogLevel();
		
		Model model = loadModel(modelFile);
		
		// The && chain runs the families in this fixed order and stops at the first one that
		// returns false. A family whose flag is off returns true and passes through. For example,
		// '-gen java -gen as' still runs ActionScript before Java, and an ActionScript failure
		// means Java is never tried.
		return model != null
			&& generateActionScript(model)
			&& generateGravityActionScript(model)
			&& generateJava(model)
			&& generateSAP(model)
			&& generateCustomize(model);
		
	}
	
	
	/**
	 * Runs only when -gen gave a value other than as, gravity, java or sap; that value is loaded
	 * as a class by name, and a load or type failure ends the run with false.
	 */
	private boolean generateCustomize(Model model) {
	    
	    if (customizeGeneratorClassName != null) {
			Object generator = getGenerator(customizeGeneratorClassName);
			if (generator == null) {
				return false;
			} else if (generateCode(model, generator) == false) {
				return false;
			}
	    }
	    
	    return true;
	}

	/**
	 * Makes the same three-way choice as the ActionScript and Java families, but each class is
	 * loaded by name through getGenerator. A class absent from the classpath therefore gives null,
	 * and generateCode turns that into false.
	 */
	private boolean generateSAP(Model model) {
		if (generateSAP) {
			
			// *************************************************************** 
			// First process only types specified via -e or -view argument
			// *************************************************************** 
		    
			if (typeNames != null){
				Object generator = getGenerator("com.adobe.livecycle.sap.gen.java.bean.SapJavaBeanGenerator");
				if (generateCode(model, generator) == false) {
					return false;
				}
			}

			// *************************************************************** 
			// Generate wrappers for services specified via -s option. 
			// *************************************************************** 

			if (serviceNames != null){
				Object generator = getGenerator("com.adobe.livecycle.sap.gen.java.service.SapServiceWrapperGenerator");
				if (generateCode(model, generator) == false) {
					return false;
				}
			}

			// *************************************************************** 
			// finally call generator only if no types and no -s options are used
			// *************************************************************** 
			if (typeNames == null && serviceNames == null){
				Object generator = getGenerator("com.adobe.livecycle.sap.gen.java.SapGenerator");
				if (generateCode(model, generator) == false) {
					return false;
				}
			}
		}
		return true;
		
	}


	/**
	 * Chooses ActionScript generators from the name lists: a value-object generator for -e or
	 * -view, a service wrapper generator for -s, and the whole-model generator only when neither
	 * list is set.
	 */
	private boolean generateActionScript(Model model) {
		if (generateActionScript) {			
	        
			// *************************************************************** 
			// First process only types specified via -e or -view argument
			// *************************************************************** 
		    
			if (typeNames != null){
				Object generator = new ASValueObjectGenerator();
				if (generateCode(model, generator) == false) {
					return false;
				}
			}
			
			// *************************************************************** 
			// Generate wrappers for services specified via -s option. 
			// *************************************************************** 

			if (serviceNames != null){
				Object generator = new ASServiceWrapperGenerator();
				if (generateCode(model, generator) == false) {
					return false;
				}
			}
			
			// *************************************************************** 
			// finally call generator only if no types and no -s options are used
			// *************************************************************** 
			if (typeNames == null && serviceNames == null){
				Object generator = new ASGenerator();
				if (generateCode(model, generator) == false) {
					return false;
				}
			}
		}
		
		return true;
	}

	private boolean generateGravityActionScript(Model model) {
	    
	    // Unlike the other families, the choice here ignores -e, -view and -s: one
	    // GravityASGenerator gets the whole selection, and the method that generateCode picks
	    // decides how the name lists apply.
	    if (isGenerateGravityActionScript()) {			
	        Object generator = new GravityASGenerator();
	        if (generateCode(model, generator) == false) {
	            return false;
	        }
	    }
	    
	    return true;
	}

	/**
	 * Java counterpart of generateActionScript, with the same choice between type, service and
	 * whole-model generators, plus the -spring flag passed on to the service and model generators.
	 */
	private boolean generateJava(Model model) {
		if (generateJava) {			
	        
			// *************************************************************** 
			// First process only types specified via -e or -view argument
			// *************************************************************** 
		    
			if (typeNames != null){
				Object generator = new JavaBeanGenerator();
				if (generateCode(model, generator) == false) {
					return false;
				}
			}
			
			// *************************************************************** 
			// Generate wrappers for services specified via -s option. 
			// *************************************************************** 

			if (serviceNames != null){
				JavaServiceGenerator javaServiceGenerator = new JavaServiceGenerator();
				// The flag is passed only when it is set, so without -spring the service generator
				// keeps its own default.
				if (springIntegration) {
				    javaServiceGenerator.setSpringIntegration(springIntegration);
				}
				Object generator = javaServiceGenerator;
				if (generateCode(model, generator) == false) {
					return false;
				}
			}
			
			// *************************************************************** 
			// finally call generator only if no types and no -s options are used
			// *************************************************************** 
			if (typeNames == null && serviceNames == null){
				// Both branches build the same generator; the only difference is that -spring
				// turns on Spring integration before it runs.
				JavaGenerator javaGenerator = null;
				if (springIntegration) {
				    javaGenerator = new JavaGenerator();
				    javaGenerator.setSpringIntegration(true);
				} else {
				    javaGenerator = new JavaGenerator();
				}
		        Object generator = javaGenerator;
				if (generateCode(model, generator) == false) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Runs after processArgs so that -v is seen; verbose output raises the level to INFO, which
	 * shows the info messages sent throughout generation.
	 */
	private void setLogLevel() {
		if (verbose) {
			buildContext.setMessageLevel(BuildContextImpl.INFO_LEVEL);
		} else {
			buildContext.setMessageLevel(BuildContextImpl.WARNING_LEVEL);
		}
	}
	
	/**
	 * The option fields below are filled by processArgs or the public setters and read by every
	 * generate method. A null name list means no names were given, which is what selects
	 * whole-model or all-items generation.
	 */
	private String modelFile = null;
	private String outputDir = null;
	private boolean verbose = false;
	/**
	 * Holds names from both -e and -view in command-line order; depending on the generator, they
	 * are looked up as entities or as structured types.
	 */
	private List<String> typeNames = null;
	private List<String> serviceNames = null;
	private String customizeGeneratorClassName = null;
	private boolean generateSAP = false;
	/**
	 * Receives every info and error message; its level is set by setLogLevel and can be swapped
	 * with setBuildContext.
	 */
	private BuildContext buildContext;
	private String templateDir = null;
	private boolean generateActionScript = false;
	private boolean generateGravityActionScript = false;
	private boolean generateJava = false;
	private boolean springIntegration = false;

	
	/**
	 * Matching is case-sensitive, and any other value is stored as a generator class name. For
	 * example, '-gen Java' does not enable the Java family; it is later tried as a class and fails
	 * to load. Repeating -gen can enable several families, but only the last unknown value is kept
	 * as the custom class.
	 */
	public void setGenerator(String generator){
		 if (generator.equals("as")) {
			 setGenerateActionScript(true);
	      } else if (generator.equals("gravity")) {
	    	  setGenerateGravityActionScript(true);
	      } else if (generator.equals("java")) {
	    	  setGenerateJava(true);
	      } else if (generator.equals("sap")) {
	    	  setGenerateSAP(true);
	      } else {
	    	  setCustomizeGeneratorClassName(generator);
	      }
	}
	

	
	
	public boolean isGenerateSAP() {
		return generateSAP;
	}

	public void setGenerateSAP(boolean generateSAP) {
		this.generateSAP = generateSAP;
	}

	public void setBuildContext(BuildContext context) {
		buildContext = context;
	}
	
	public BuildContext getBuildContext() {
		return buildContext;
	}

	
	/**
	 * Parses switches left to right. For example, {"-gen","java","-e","Foo","m.fml"} reads "java"
	 * at index 1 and enables Java, adds "Foo" to typeNames, and takes "m.fml" as the model. A null
	 * array skips all parsing and checks, keeping values that were set through the setters.
	 */
	private boolean processArgs(String[] args) {

		if (args == null) {
			return true;
		}

		for (int i = 0; i < args.length; ++i) {

			String arg = args[i];
			
			// A value-taking switch in last position would make args[++i] run past the array, so
			// it is reported as a usage error first. -spring and -v take no value and are not in
			// this list.
			if (i == args.length - 1 && Arrays.asList("-gen", "-e", "-o", "-s", "-t", "-view").contains(arg)) {
				printUsage("missing value for switch: " + arg);
				return false;
			}
			if ("-gen".equals(arg)) {
				// The pre-increment consumes the switch's value, so the loop's own ++i then moves
				// past it to the next switch.
				String generator = args[++i];
				setGenerator(generator);

			} else if ("-spring".equals(arg)) {
			    springIntegration = true;

			} else if ("-e".equals(arg)) {// the same as -view <type>
				if (typeNames == null) {
					typeNames = new ArrayList<String>();
				}
				typeNames.add(args[++i]);

			} else if ("-o".equals(arg)) {
				outputDir = args[++i];

			} else if ("-s".equals(arg)) {
				if (serviceNames == null) {
					serviceNames = new ArrayList<String>();
				}
				serviceNames.add(args[++i]);
					
			} else if ("-t".equals(arg)) {
				 templateDir = args[++i];

			} else if ("-v".equals(arg)) {
				verbose = true;

			} else if ("-view".equals(arg)) {
				if (typeNames == null) {
					typeNames = new ArrayList<String>();
				}
				
				typeNames.add(args[++i]);

			} else {
				// Any other dash-prefixed word is rejected. A bare word is the model path, and a
				// later bare word replaces an earlier one, so only the last is loaded.
				if (arg.charAt(0) == '-') {
					printUsage("unknown switch: " + arg);
					return false;
				}

				modelFile = arg;
			}
		}

		if (modelFile == null) {
			printUsage(resourceBundle.getString("missingModel"));
			return false;
		}

		// A missing -o is not fatal: a message is printed to standard output and files go to the
		// working directory.
		if (outputDir == null) {
			System.out.println(resourceBundle.getString("badDirectory"));
			outputDir = "."; // '.' is the current directory
		}

		return true;
	}

	/**
	 * Loads a generator class by fully qualified name and returns a new instance, or logs an error
	 * and returns null. generateCode treats null as failure.
	 */
	private Object getGenerator(String inputGeneratorClassName) {

	    if (inputGeneratorClassName == null) {
	        return null;
	    }
	    
		Class<?> generatorClass;
		try {
		    generatorClass = Class.forName(inputGeneratorClassName);
		} catch (ClassNotFoundException e) {
		    buildContext.error(MessageFormat.format(resourceBundle.getString("cantLoadGenerator"), inputGeneratorClassName));
			return null;
		}
		// Only classes assignable to ModelGenerator or ModelGeneratorTask are accepted here, so a
		// class named on the command line must implement one of those to get past this check.
		if (ModelGenerator.class.isAssignableFrom(generatorClass)
		        || ModelGeneratorTask.class.isAssignableFrom(generatorClass)) {
		    return createGeneratorInstance(generatorClass);
		}

		buildContext.error(MessageFormat.format(resourceBundle.getString("doesNotImplementGenerator"), inputGeneratorClassName));
		return null;
	}

	/**
	 * Uses the class's no-argument constructor; any exception from instantiation, such as an
	 * abstract class, an inaccessible constructor or a constructor that throws, is logged with the
	 * class name and yields null.
	 */
	private Object createGeneratorInstance(Class<?> generatorClass) {
	    
	    if (generatorClass == null) return null;
	    
	    Object gen;
	    try {
	        gen = generatorClass.newInstance();
	    } catch (Exception e) {
	        buildContext.error(MessageFormat.format(resourceBundle.getString("unableToCreate"), generatorClass.getName(), e.toString()));
	        return null;
	    }

	    buildContext.info(MessageFormat.format(resourceBundle.getString("usingClass"), generatorClass.getName()));

	    return gen;
	}

	/**
	 * Reports the specific problem first, when there is one, then the general usage text from the
	 * bundle; both go through buildContext as errors.
	 */
	private void printUsage(String message) {
	    
	    if (message != null) {
		    buildContext.error(message);
	    }
	    
	    buildContext.error(resourceBundle.getString("usage"));
	}

	/**
	 * Reads the model through the FML loader from a file path, returning the loaded model or null
	 * when the file cannot be opened; the error is logged with the path.
	 */
	private Model loadModel(String file) {

	    FileReader reader = null;
		
		try {
		    buildContext.info(MessageFormat.format(resourceBundle.getString("loadingFrom"), file));
	
		    reader = new FileReader(file);
	        FmlModelLoader modelLoader = new FmlModelPersistenceFactory().newModelLoader(); 
	        // The loader must finish reading during this call, because the finally block closes
	        // the reader right after the return value is computed. The loader gets its own
	        // BuildContextImpl rather than buildContext.
	        return modelLoader.loadModel(reader, new LocationImpl(file), new BuildContextImpl());
		} catch (FileNotFoundException e) {
		    buildContext.error(MessageFormat.format(resourceBundle.getString("unableToFind"), file, e.getLocalizedMessage()));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ieo) {
					// will ignore
				}
			}
		}
        
		return null;
	}
	
	/**
	 * Applies the template directory when the generator supports it, dispatches on the generator's
	 * interface, and logs SUCCESS or FAILURE. The boolean it returns decides whether run continues
	 * to later families.
	 */
	private boolean generateCode(Model model, Object generator) {
		
	    boolean result = true;
	    if (generator == null) return false; // a -gen sap class that could not be loaded or created
		buildContext.info(MessageFormat.format(resourceBundle.getString("generatingToDir"), this.outputDir)); 
		
		// template path is only valid for TemplateGenerators
		if (templateDir != null && generator instanceof TemplateGenerator) {
			((TemplateGenerator)generator).setTemplatePath(templateDir);
		}

	    
		//
		// Need to deal with several different generator types
		//
		if (generator instanceof EntityGeneratorTask) {

		    // Generates from Entities
		    buildContext.info(MessageFormat.format(resourceBundle.getString("implements.entitygeneratortask"), generator.getClass().getName())); 
		    // The checks run top to bottom and only the first match is used. Task interfaces are
		    // tried before plain ones, and entity before service, structured type and model. A
		    // generator matching none of them leaves result true and reports success without
		    // generating anything.
		    result = generateEntitiesTask(model, (EntityGeneratorTask)generator);
			
		} else if (generator instanceof ServiceGeneratorTask) {
			
		    // Generates from Services
		    buildContext.info(MessageFormat.format(resourceBundle.getString("implements.servicegeneratortask"), generator.getClass().getName())); 
			result = generateServicesTask(model, (ServiceGeneratorTask)generator);
		    
		} else if (generator instanceof StructuredTypeGeneratorTask) {
			
		    // Generates from Structured Types
		    buildContext.info(MessageFormat.format(resourceBundle.getString("implements.structuredtypegeneratortask"), generator.getClass().getName())); 
			result = generateStructuredTypesTask(model, (StructuredTypeGeneratorTask)generator);
		    
		} else if (generator instanceof EntityGenerator) {

		    // Generates from Entities
		    buildContext.info(MessageFormat.format(resourceBundle.getString("implements.entitygenerator"), generator.getClass().getName())); 
		    result = generateEntities(model, (EntityGenerator)generator);
			
		} else if (generator instanceof ServiceGenerator) {
			
		    // Generates from Services
		    buildContext.info(MessageFormat.format(resourceBundle.getString("implements.servicegenerator"), generator.getClass().getName())); 
			result = generateServices(model, (ServiceGenerator)generator);
		    
		} else if (generator instanceof StructuredTypeGenerator) {
			
		    // Generates from Structured Types
		    buildContext.info(MessageFormat.format(resourceBundle.getString("implements.structuredtypegenerator"), generator.getClass().getName())); 
			result = generateStructuredTypes(model, (StructuredTypeGenerator)generator);
		    
		} else if (generator instanceof ModelGenerator) {
        
		    // Generates from Model
		    buildContext.info(MessageFormat.format(resourceBundle.getString("implements.modelgenerator"), generator.getClass().getName())); 
		    result = generateModel(model, (ModelGenerator)generator);

		} else if (generator instanceof ModelGeneratorTask) {

		    // Generates from Model
		    buildContext.info(MessageFormat.format(resourceBundle.getString("implements.modelgeneratortask"), generator.getClass().getName())); 
		    result = generateModelTask(model, (ModelGeneratorTask)generator);
            
		}
		
		// The outcome is logged at info level, so SUCCESS or FAILURE is visible only with -v;
		// errors logged earlier still show at the default level.
		String message = MessageFormat.format(resourceBundle.getString("generationReturned"), (result ? "SUCCESS" : "FAILURE"));
		buildContext.info(message); 
        
        return result;
	}

	/**
	 * Writes the whole model into one file named after the model, under outputDir. Per-item
	 * selection is rejected because this generator type only receives the whole model.
	 */
	private boolean generateModel(Model model, ModelGenerator generator) {
        
	    // Can't do individual entities or services
	    if (typeNames != null || serviceNames != null) {
	        buildContext.error(MessageFormat.format(resourceBundle.getString("doesNotSupportIndividualItems"), generator.getClass().getName()));
	        return false;
	    }
	    
	    // Pass model to generator
        generator.setModel(model);
        
        // Get the file for writing code to, named after the model
        FileWriter out;
        try {
            // If the file cannot be created, getOutputFile has already logged the path, and this
            // adds a model-specific error before failing.
            out = getOutputFile(model.getName());
        } catch (IOException e) {
            buildContext.error(MessageFormat.format(resourceBundle.getString("problemCreatingModelFile"), e.toString()));
            return false;
        }

        // Generate the code
        boolean result = generator.generate(out);
        try {
            out.close();
        } catch (IOException e) {
            // ignored
        }
        
        return result;
	}
    
	/**
	 * The generator creates its own files under outputDir and records their names in the set,
	 * which are then listed when verbose is on.
	 */
	private boolean generateModelTask(Model model, ModelGeneratorTask generator) {
	    
	    // Can't do individual entities or services
	    if (typeNames != null || serviceNames != null) {
	        buildContext.error(MessageFormat.format(resourceBundle.getString("doesNotSupportIndividualItems"), generator.getClass().getName()));
	        return false;
	    }
	    
	    // Pass model to generator
	    generator.setModel(model);
        
	    Set<String> outputFiles = new HashSet<String>();
        
        // Generate the code
        boolean result = generator.generate(this.outputDir, outputFiles);
        showOutputFiles(outputFiles, resourceBundle.getString("generatedFile"));
        
        return result;
	}

	/**
	 * Writes one file per service, named after the service. With no -s, every service in the model
	 * is generated, but -e or -view alone is rejected because this generator handles services
	 * only.
	 */
	private boolean generateServices(Model model, ServiceGenerator generator) {

	    boolean result = true;
        generator.setModel(model); 

        FileWriter out;
        try {
            if (this.serviceNames == null) {
                if (this.typeNames != null) {
                    buildContext.error(MessageFormat.format(resourceBundle.getString("doesNotSupportEntities"), generator.getClass().getName()));
                    return false;
                }
                
                Collection<Service> serviceCollection = model.getServices();
                Iterator<Service> serviceIterator = serviceCollection.iterator();
                while (serviceIterator.hasNext()) {
                    Service service = serviceIterator.next();
                    buildContext.info(MessageFormat.format(resourceBundle.getString("generatingServiceCode"), service.getName()));
                    generator.setService(service);
                    out = getOutputFile(service.getName());
                    // The &= keeps going after a failed service, so the rest are still generated.
                    // For example, true & false gives false, and a later true cannot bring it
                    // back.
                    result &= generator.generate(out);
                    out.close();
                }
            } else {
                Iterator<String> serviceNameIterator = this.serviceNames.iterator();
                while (serviceNameIterator.hasNext()) {
                    String name = serviceNameIterator.next();
                    Service service = model.getService(name);
                    // An unknown name is logged and marks the run failed, but the loop continues.
                    // With names A, B and C where B is missing, files for A and C are written and
                    // the method returns false.
                    if (service == null){
                        buildContext.error(MessageFormat.format(resourceBundle.getString("cantFindService"), name, this.modelFile));
                        result = false;
                        continue;
                    }
                    
                    buildContext.info(MessageFormat.format(resourceBundle.getString("generatingServiceCode"), service.getName()));
                    generator.setService(service);
                    out = getOutputFile(service.getName());
                    result &= generator.generate(out);
                    out.close();
                }
            }
        } catch (IOException e){
            // An IOException while creating or closing any file stops the loop at once and returns
            // false; files already written stay on disk.
            buildContext.error(MessageFormat.format(resourceBundle.getString("problemCreatingServiceFile"), e.toString()));
            return false;
        }
        
        return result;
	}
    /**
     * Same selection rules as generateServices, but the generator writes its own files into
     * outputDir and reports each service's file names in a set.
     */
    private boolean generateServicesTask(Model model, ServiceGeneratorTask generator) {

	    boolean result = true;
        generator.setModel(model); 

		if (this.serviceNames == null) {
            if (this.typeNames != null) {
                buildContext.error(MessageFormat.format(resourceBundle.getString("doesNotSupportEntities"), generator.getClass().getName()));
                return false;
            }
            
            Collection<Service> serviceCollection = model.getServices();
            Iterator<Service> serviceIterator = serviceCollection.iterator();
            while (serviceIterator.hasNext()) {
                Service service = serviceIterator.next();
                buildContext.info(MessageFormat.format(resourceBundle.getString("generatingServiceCode"), service.getName()));
                generator.setService(service);
                // A fresh set for each service keeps the verbose listing limited to the files made
                // for that service.
                Set<String> outputFiles = new HashSet<String>();
                result &= generator.generate(this.outputDir, outputFiles);
                showOutputFiles(outputFiles, resourceBundle.getString("createdOutputFile"));
            }
        } else {
            Iterator<String> serviceNameIterator = this.serviceNames.iterator();
            while (serviceNameIterator.hasNext()) {
                String name = serviceNameIterator.next();
                Service service = model.getService(name);
                if (service == null){
                    buildContext.error(MessageFormat.format(resourceBundle.getString("cantFindService"), name, this.modelFile));
                    result = false;
                    continue;
                }
                
                buildContext.info(MessageFormat.format(resourceBundle.getString("generatingServiceForEntity"), service.getName()));
                generator.setService(service);
                Set<String> outputFiles = new HashSet<String>();
                result &= generator.generate(this.outputDir, outputFiles);
                showOutputFiles(outputFiles, resourceBundle.getString("createdOutputFile"));
            }
        }

		return result;
	}

	/**
	 * Entity counterpart of generateServicesTask: all entities when no type names were given,
	 * otherwise only the named ones. -s without -e or -view is rejected because this generator
	 * handles entities only.
	 */
	private boolean generateEntitiesTask(Model model, EntityGeneratorTask generator) {
		boolean result = true;
		generator.setModel(model); 
		if (this.typeNames == null) {
			if (this.serviceNames != null) {
				buildContext.error(MessageFormat.format(resourceBundle.getString("doesNotSupportEntities"), generator.getClass().getName()));
				return false;
			}
			
			Collection<Entity> entityCollection = model.getEntities();
			Iterator<Entity> entityIterator = entityCollection.iterator();
			while (entityIterator.hasNext()) {
				Entity entity = entityIterator.next();
				buildContext.info(MessageFormat.format(resourceBundle.getString("generatingCodeForEntity"), entity.getName()));
				generator.setEntity(entity);
                Set<String> outputFiles = new HashSet<String>();
                result &= generator.generate(this.outputDir, outputFiles);
                showOutputFiles(outputFiles, resourceBundle.getString("createdOutputFile"));
			}
		} else {
			Iterator<String> entityNameIterator = this.typeNames.iterator();
			while (entityNameIterator.hasNext()) {
				String name = entityNameIterator.next();
				Entity entity = model.getEntity(name);
				// A name missing from the model's entities is logged and sets the result to false,
				// while the remaining names are still processed.
				if (entity == null){
					buildContext.error(MessageFormat.format(resourceBundle.getString("cantFindEntity"), name, this.modelFile));
					result = false;
					continue;
				}
				
				buildContext.info(MessageFormat.format(resourceBundle.getString("generatingCodeForEntity"), entity.getName()));
				generator.setEntity(entity);
                Set<String> outputFiles = new HashSet<String>();
                result &= generator.generate(this.outputDir, outputFiles);
                showOutputFiles(outputFiles, resourceBundle.getString("createdOutputFile"));
			}
		}
		
		return result;
	}

	/**
	 * Writes one file per entity, named after the entity, with the same selection rules as
	 * generateEntitiesTask. Any file error aborts the whole loop with false.
	 */
	private boolean generateEntities(Model model, EntityGenerator generator) {
		boolean result = true;
		generator.setModel(model); 

		FileWriter out;
		
		try { 
			if (this.typeNames == null) {
				if (this.serviceNames != null) {
					buildContext.error(MessageFormat.format(resourceBundle.getString("doesNotSupportEntities"), generator.getClass().getName()));
					return false;
				}
				
				Collection<Entity> entityCollection = model.getEntities();
				Iterator<Entity> entityIterator = entityCollection.iterator();
				while (entityIterator.hasNext()) {
					Entity entity = entityIterator.next();
					buildContext.info(MessageFormat.format(resourceBundle.getString("generatingCodeForEntity"), entity.getName()));
					out = getOutputFile(entity.getName());
					generator.setEntity(entity);
					// The entity is set on the generator just before generate, so each generate
					// call sees only the current entity.
					result &= generator.generate(out);
					out.close();
				}
			} else {
				Iterator<String> entityNameIterator = this.typeNames.iterator();
				while (entityNameIterator.hasNext()) {
					String name = entityNameIterator.next();
					Entity entity = model.getEntity(name);
					if (entity == null){
						buildContext.error(MessageFormat.format(resourceBundle.getString("cantFindEntity"), name, this.modelFile));
						result = false;
						continue;
						
					}
					buildContext.info(MessageFormat.format(resourceBundle.getString("generatingCodeForEntity"), entity.getName()));
					out = getOutputFile(entity.getName());
					generator.setEntity(entity);
					result &= generator.generate(out);
					out.close();
				}
			}
		} catch (IOException e){
			buildContext.error(MessageFormat.format(resourceBundle.getString("problemCreatingEntityFile"), e.toString()));
			return false;
		}
		
		return result;
	}
	
	/**
	 * Structured-type counterpart of generateEntitiesTask. The names from -e or -view are looked
	 * up as structured types here, so the same list can mean entities for one generator and types
	 * for another.
	 */
	private boolean generateStructuredTypesTask(Model model, StructuredTypeGeneratorTask generator) {
		boolean result = true;
		generator.setModel(model);
		
		if (this.typeNames == null) {
			if (this.serviceNames != null) {
				buildContext.error(MessageFormat.format(resourceBundle.getString("doesNotSupportEntities"), generator.getClass().getName()));
				return false;
			}
			
			Collection<StructuredType> typeCollection = model.getStructuredTypes();
			Iterator<StructuredType> typeIterator = typeCollection.iterator();
			while (typeIterator.hasNext()) {
				
				// The running result is passed in and returned, so one failed type makes the final
				// result false while later types are still generated.
				result = generateStructuredTypeFromTask(generator, result, typeIterator.next()); 
			}
		} else {
			Iterator<String> entityNameIterator = this.typeNames.iterator();
			while (entityNameIterator.hasNext()) {
				String name = entityNameIterator.next();
				StructuredType sType = model.getStructuredType(name);
				if (sType == null){
					buildContext.error(MessageFormat.format(resourceBundle.getString("cantFindType"), name, this.modelFile));
					result = false;
					continue;
				}
				
				result = generateStructuredTypeFromTask(generator, result, sType);
			}
		}
		return result;
	}

	/**
	 * Returns the incoming result combined with this type's outcome. For example, passing in false
	 * with a successful generate still returns false, and passing in true with a failed generate
	 * returns false.
	 */
	private boolean generateStructuredTypeFromTask(
			StructuredTypeGeneratorTask generator, boolean result,
			StructuredType sType) {
		
		buildContext.info(MessageFormat.format(resourceBundle.getString("generatingCodeForType"), sType.getName()));
		generator.setStructuredType(sType);
		Set<String> outputFiles = new HashSet<String>();
		result &= generator.generate(this.outputDir, outputFiles);
		showOutputFiles(outputFiles, resourceBundle.getString("createdOutputFile"));
		return result;
	}


	/**
	 * Writes one file per structured type, named after the type. An IOException from any single
	 * type aborts the remaining types and returns false.
	 */
	private boolean generateStructuredTypes(Model model, StructuredTypeGenerator generator) {
		boolean result = true;
		generator.setModel(model); 

		try { 
			if (this.typeNames == null) {
				if (this.serviceNames != null) {
					buildContext.error(MessageFormat.format(resourceBundle.getString("doesNotSupportEntities"), generator.getClass().getName()));
					return false;
				}
				
				Collection<StructuredType> types = model.getStructuredTypes();
				Iterator<StructuredType> iterator = types.iterator();
				while (iterator.hasNext()) {
					StructuredType sType = iterator.next();
					
					result = generateSingleStructuredType(generator, result, sType);
				}
			} else {
				Iterator<String> entityNameIterator = this.typeNames.iterator();
				while (entityNameIterator.hasNext()) {
					String name = entityNameIterator.next();
					StructuredType sType = model.getStructuredType(name);
					if (sType == null){
						buildContext.error(MessageFormat.format(resourceBundle.getString("cantFindType"), name, this.modelFile));
						result = false;
						continue;	
					}
					
					result = generateSingleStructuredType(generator, result, sType);
				}
			}
		} catch (IOException e){
			buildContext.error(MessageFormat.format(resourceBundle.getString("problemCreatingEntityFile"), e.toString()));
			return false;
		}
		
		return result;
	}

	/**
	 * Lets any IOException from creating or closing the file reach generateStructuredTypes, which
	 * ends the whole loop; a failed generate only lowers the returned result.
	 */
	private boolean generateSingleStructuredType(
			StructuredTypeGenerator generator, boolean result,
			StructuredType sType) throws IOException {
		FileWriter out;
		buildContext.info(MessageFormat.format(resourceBundle.getString("generatingCodeForType"), sType.getName()));
		out = getOutputFile(sType.getName());
		generator.setStructuredType(sType);
		result &= generator.generate(out);
		out.close();
		return result;
	}

	/**
	 * Opens a writer for a file directly under outputDir. On failure it logs the path and
	 * rethrows, so callers can stop at once.
	 */
	private FileWriter getOutputFile(String name)
			throws IOException {
		FileWriter out;
		// The name is used as is, with no extension added. For example, outputDir "out" and name
		// "Order" give "out/Order". FileWriter replaces an existing file's contents.
		String path = this.outputDir + "/" + name;
		try {
			out = new FileWriter(path);
			buildContext.info(MessageFormat.format(resourceBundle.getString("creatingFile"), path));
		} catch (IOException e){
			buildContext.error(MessageFormat.format(resourceBundle.getString("cantCreate"), path, e.toString()));
			throw e;
		}
		return out;
	}
	
	/**
	 * Lists each created file only under -v. The message is a MessageFormat pattern whose {0}
	 * takes the file name, and HashSet iteration gives no fixed order.
	 */
	private void showOutputFiles(Set<String> outputFiles, String message) {
        if (this.verbose) {
            Iterator<String> i = outputFiles.iterator();
            while (i.hasNext()){
                buildContext.info(MessageFormat.format(message, i.next()));
            }                      
        }
    }




	/**
	 * @return the customizeGeneratorClassName
	 */
	public String getCustomizeGeneratorClassName() {
		return customizeGeneratorClassName;
	}

	/**
	 * @param className the customizeGeneratorClassName to set
	 */
	public void setCustomizeGeneratorClassName(
			String className) {
		// Writes the same field that setGenerator fills for unknown -gen values; generateCustomize
		// runs it only when it is non-null.
		this.customizeGeneratorClassName = className;
	}

	/**
	 * @return the modelFile
	 */
	public String getModel() {
		return modelFile;
	}

	/**
	 * @param modelFile the modelFile to set
	 */
	public void setModel(String modelFile) {
		// The path is not checked here; a bad path surfaces only when run reaches loadModel.
		this.modelFile = modelFile;
	}

	/**
	 * @return the outputDir
	 */
	public String getOutputDir() {
		return outputDir;
	}

	/**
	 * @param outputDir the outputDir to set
	 */
	public void setOutputDir(String outputDir) {
		// processArgs replaces a null value with "." only when it is given a non-null argument
		// array.
		this.outputDir = outputDir;
	}
	
	
	public boolean isGenerateActionScript() {
		return generateActionScript;
	}

	public void setGenerateActionScript(boolean generateActionScript) {
		this.generateActionScript = generateActionScript;
	}

	   public boolean isGenerateGravityActionScript() {
	        return generateGravityActionScript;
	    }
	 
	    public void setGenerateGravityActionScript(boolean generateGravityActionScript) {
	        this.generateGravityActionScript = generateGravityActionScript;
	    }
	   

	    public boolean isSpringIntegration() {
            return springIntegration;
        }
     
        public void setSpringIntegration(boolean springIntegration) {
            this.springIntegration = springIntegration;
        }

        public boolean isGenerateJava() {
		return generateJava;
	}

	public void setGenerateJava(boolean generateJava) {
		this.generateJava = generateJava;
	}

	/**
	 * typeNames can refer to entities or value objects
	 * 
	 * @return the entityNames
	 */
	public List<String> getEntityNames() {
		// Returns the same live list as getTypeNames, not a copy, so changes through it affect the
		// next run.
		return typeNames;
	}

	/**
	 * entityNames can refer to entities or value objects
	 * 
	 * @param entityNames the entityNames to set
	 */
	public void setEntityNames(List<String> entityNames) {
		// Stores a copy of the list in the same field that setTypeNames writes; a null argument
		// makes the ArrayList constructor throw NullPointerException.
		this.typeNames = new ArrayList<String>(entityNames);
	}

	/**
	 * typeNames can refer to entities or value objects
	 * 
	 * @return the typeNames
	 */
	public List<String> getTypeNames() {
		return typeNames;
	}

	/**
	 * typeNames can refer to entities or value objects
	 * 
	 * @param typeNames the typeNames to set
	 */
	public void setTypeNames(List<String> typeNames) {
		// Copies the list so later changes to the caller's list do not change the selection; an
		// empty list still counts as names given, unlike null.
		this.typeNames = new ArrayList<String>(typeNames);
	}

	/**
	 * @return the serviceNames
	 */
	public List<String> getServiceNames() {
		return serviceNames;
	}

	/**
	 * @param serviceNames the serviceNames to set
	 */
	public void setServiceNames(List<String> serviceNames) {
		// Copies the list; any non-null list, even an empty one, sends service generators down the
		// named-services path and makes generateModel refuse to run.
		this.serviceNames = new ArrayList<String>(serviceNames);
	}

	/**
	 * @return the templateDir
	 */
	public String getTemplateDir() {
		return templateDir;
	}

	/**
	 * @param templateDir the templateDir to set
	 */
	public void setTemplateDir(String templateDir) {
		// Applied only to generators that implement TemplateGenerator; others ignore it.
		this.templateDir = templateDir;
	}

	/**
	 * @return the verbose
	 */
	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * @param verbose the verbose to set
	 */
	public void setVerbose(boolean verbose) {
		// Takes effect when run calls setLogLevel, and also controls whether showOutputFiles lists
		// the created files.
		this.verbose = verbose;
	}
	
}
