package fiber.runtime.gen;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.DoubleType;
import fiber.core.api.type.base.FloatType;
import fiber.core.api.type.base.IntegerType;
import fiber.core.api.type.base.LongType;
import fiber.core.impl.type.AbstractNumericType;
import fiber.gen.java.JavaTermFormatter;
import fiber.gen.java.JavaTypeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Emits Java source in which numeric references and boxing calls are wrapped in marker comments.
 * removePreviousUnboxing later finds and strips the unboxing markers.
 */
public class BaseRuntimeTermFormatter extends JavaTermFormatter {
	public BaseRuntimeTermFormatter(JavaTypeHelper typeHelper, Model model, BuildContext buildContext) {
		super(typeHelper, model, buildContext);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public String visitIndexLookup(IndexLookup term) {
        // The base is cast to raw java.util.List so that get() compiles whatever the static type
        // of the base expression is.
        return "((java.util.List) " + term.getBase().accept(this) + ").get(" + term.getIndex().accept(this) + ")";
    }

    @Override
    public String visitCollectionLiteral(CollectionLiteral collectionLiteral) {
        int len = collectionLiteral.getSize();

        StringBuffer sb = new StringBuffer("new " + typeHelper.formatBoxed(collectionLiteral.getType().getLeafType()) + "[");
        // An empty literal becomes a zero-length array, such as "new B[0]", because an empty
        // initializer is not used. Two elements become "new B[]{ e1, e2 }" with each primitive
        // element boxed.
        if (len == 0) sb.append("0]");
        else sb.append("]{ ");

            for (int i = 0; i < len; i++) {
                String literalElement = (String)collectionLiteral.getElement(i).accept(this);
                sb.append(formatUnboxedToBoxed(literalElement, collectionLiteral.getType().getLeafType()));
                if (i < len - 1) sb.append(", ");
            }

            if (len != 0) sb.append(" }");

        // The name returned by addImport is used to qualify asList.
        return typeHelper.addImport("java.util.Arrays", false) + ".asList(" + sb.toString() + ')';
    }
    
    /**
     * This method produces code to convert a reference from its boxed representation
     * to its unboxed representation (depending on what the natural type is).
     * 
     * @param reference the string that references some number variable
     * @param type the Fiber type of the reference (must be a numeric value)
     * @return the string containing the "unboxed" variable code.
     */
    public String formatBoxedToUnboxed(String reference, Type type){
    	if(typeHelper.isJavaUnboxedType(type)){
    		String boxedTypeName = typeHelper.formatBoxed(type);
			StringBuffer unboxing = new StringBuffer(64);
			// With boxed name B and primitive name p, reference x becomes ((B)x).pValue(). The
			// cast and the pValue() call are each wrapped in unboxingstart/unboxingend markers, so
			// stripping both pairs leaves only x.
			unboxing.append("/*unboxingstart1*/(("	
					).append(boxedTypeName
					).append(")/*unboxingend1*/"
					).append(reference
					).append("/*unboxingstart2*/"
					).append(").").append(typeHelper.format(type)
					).append("Value()/*unboxingend2*/");
			return unboxing.toString();
    	}
    	return reference;
    }
    
    
    public String formatUnboxedToBoxed(String reference, Type type){
    	if(typeHelper.isJavaUnboxedType(type)){
			StringBuffer boxing = new StringBuffer(64);
			String resultTypeName = typeHelper.formatBoxed(type);
			// These boxing markers use different names, so removePreviousUnboxing leaves them in
			// place.
			boxing.append("/*boxingstart1*/").append(resultTypeName
					).append(".valueOf(/*boxingend1*/").append(reference
					).append("/*boxingstart2*/)/*boxingend2*/");
			return boxing.toString();
    	}
    	return reference;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public String visitIsMissingTerm(IsMissingTerm isMissingTerm)
    {
    	/*This is a bit ugly. 
    	 * When we visit a reference we unbox it if its a numeric. However for missing (nullness) tests
    	 * we need to deal with the boxed version so its easier just to remove the "unboxingstartX" and
    	 * "unboxingendX" statements that were inserted in the visitReference method, and check the Fiber type
    	 * rather than testing whether or not the variable has been unboxed.
    	 **/
        String missingTermString = (String)isMissingTerm.getReference().accept(this);
    
        // The test must run on the boxed value. Calling pValue() on a null reference would throw
        // before the nullness check could run.
        missingTermString = removePreviousUnboxing(missingTermString);
        
        Type type = isMissingTerm.getReference().getType();

        return formatIsMissingTest(missingTermString, type, true);        
    }
    
    
    private String removePreviousUnboxing(String termString){
        // In each pattern '.' matches the '*' of a marker. Each pattern removes everything from a
        // start marker to the nearest end marker, which is the cast for pair 1 and the pValue()
        // call for pair 2.
        termString = termString.replaceAll("/.unboxingstart1./.*?/.unboxingend1./", "");
        termString = termString.replaceAll("/.unboxingstart2./.*?/.unboxingend2./", "");
        return termString;
    }

    @Override
    protected List<String> formatArgs(Invocation invocation) {
        List<String> formattedArgs = new ArrayList<String>();
        for (Term argument : invocation.getArguments()) {
            String arg = (String) argument.accept(this);
            if(typeHelper.isJavaUnboxedType(argument.getType())){            
                String unboxingRemoved = removePreviousUnboxing(arg);
                // If stripping changed nothing, the argument carried no unboxing, so it is a
                // primitive expression and is boxed with valueOf.
                if(arg.equals(unboxingRemoved)){ // no unboxing done
                    arg = formatUnboxedToBoxed(arg, argument.getType());
                }else if(argument instanceof BinaryTerm){
                	// the binary term yields a primitive value, so box the whole expression
                	arg = formatUnboxedToBoxed(arg, argument.getType());
                }else{ // strip the unboxing and cast the boxed value
                	// A marked reference is reduced to its boxed form and then cast, instead of
                	// unboxing and reboxing it.
                	arg = addCast(unboxingRemoved, argument.getType());
            	}
            }
            formattedArgs.add(arg);
        }
        return formattedArgs;
    }
    
    public String visitCoercion(Coercion coercion) {
    	Type targetType = coercion.getType();
    	Term sourceTerm = coercion.getTerm();
    	Type sourceType = sourceTerm.getType();
    	
		//we can be smart with coercions of numeric types
    	if(targetType instanceof AbstractNumericType
    			&& sourceType instanceof AbstractNumericType){
    		String termString = (String) sourceTerm.accept(this);
    		String boxedTerm = removePreviousUnboxing(termString);
    		
    		// Invocations and references carry unboxing markers, so stripping them gives the boxed
    		// expression. Other terms, such as literals or arithmetic, yield primitives and are
    		// boxed with valueOf.
    		if(sourceTerm instanceof Invocation || sourceTerm instanceof Reference){
    			// in this case the termString must represent  and unboxed primitive type so we can use the more efficient
    			// unboxed value methods
    			boxedTerm = addCast(boxedTerm, sourceType);
    		}else{
				boxedTerm = formatUnboxedToBoxed(termString, sourceType);
    		}

    		// For example, an int reference coerced to double becomes ((cast of boxed
    		// ref).doubleValue()). Numeric targets not listed here fall back to the superclass.
    		if(targetType instanceof DoubleType){
    			return "((" + boxedTerm + ").doubleValue())";
    		}else if(targetType instanceof FloatType){
    			return "((" + boxedTerm + ").floatValue())";
    		}else if(targetType instanceof LongType){
    			return "((" + boxedTerm + ").longValue())";
    		}else if(targetType instanceof IntegerType){
    			return "((" + boxedTerm + ").intValue())";
    		}else{
    			return super.visitCoercion(coercion);
        	}
    	}else{
    		return super.visitCoercion(coercion);
    	}
    }

}
