package fiber.runtime.entity;

import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.logic.AndTerm;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.ParamReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.term.ref.ThisReference;
import fiber.core.impl.service.FilterFunctionsService;
import fiber.core.impl.term.TermVisitorBase;
import fiber.runtime.property.BasicMapPropertyUtil;
import fiber.runtime.property.PropertyUtility;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Walks a term and computes its value against one context object and one parameter map. Both are
 * held in fields and replaced by each evaluate call, so an instance carries the state of its most
 * recent evaluation.
 */
public class TermEvaluator extends TermVisitorBase
{
    /** the strict entity object for which we're evaluating a term, i.e. address.*/
    Object currentObject;
    /** the map of params where param:X resolves to.*/        
    Map<String, Object> paramMap;
    /** whether string based and matching operations are case sensitive. */
    boolean caseSensitive = true;
    
    /** 
     * Utility that knows how to resolve a property reference of the form
     * A.B in an object context. 
     */
    static PropertyUtility propertyUtil = new BasicMapPropertyUtil();
    
    /**
     * Evaluates the term passed in.
     * @param contextObject the entity context that this term is evaluating over.
     * @param term the term to evaluate
     * @param fillParams the values that param references resolve to
     * @return the result of evaluating the term
     */
    public Object evaluate(Object contextObject, Term term, Map<String, Object> fillParams)
    {
        // Both fields must be set before the walk starts, because visitThisReference and
        // visitParamReference read them while the term is being visited.
        currentObject = contextObject;
        paramMap = fillParams;
        return term.accept(this);        
    }

    /** 
     * visits an invocation.
     * @param invocation the invocation to visit
     */
    public Object visitInvocation(Invocation invocation)
    {
        Term target = invocation.getTarget();
        /* This is the case we're looking for. */
        if( target instanceof FunctionReference)
        {
            FunctionReference func = (FunctionReference)target;
            Iterator<Term> iter = invocation.getArguments().iterator();
            
            //TODO: we do not currently support more than 2 argument functions.
            Term firstArg = iter.next();
            // Only the first two arguments are read. With one argument, secondArg stays null and
            // the invocation evaluates to null after its first argument has been evaluated.
            Term secondArg = iter.hasNext() ? iter.next() : null;

            //evaluate the argument as an object, we'll decide how to compare them later 
            //based the operator.
            Object lhs = firstArg.accept(this);

            if( secondArg != null )
            {
                Object rhs = secondArg.accept(this);
                try
                {
                    // we do not promote our lhs/rhs to strings, and let FilterFunctionsService
                    // handle the promotion
                    String functionName = func.getFunctionName();
                    // The function is chosen by an exact match on its name against the
                    // FilterFunctionsService constants. A name that matches none of them falls
                    // through and yields null.
                    if( functionName.equals(FilterFunctionsService.LIKE.getName()) )
                    {
                        return FilterFunctionsService.like(lhs,rhs,caseSensitive);
                    }
                    else if( functionName.equals(FilterFunctionsService.NOT_LIKE.getName()) )
                    {
                        return FilterFunctionsService.notLike(lhs,rhs,caseSensitive);
                    }
                    else if( functionName.equals(FilterFunctionsService.EQUALS.getName()) )
                    {
                        return FilterFunctionsService.equals(lhs, rhs);
                    }
                    else if( functionName.equals(FilterFunctionsService.NOT_EQUALS.getName()) )
                    {
                        return FilterFunctionsService.notEquals(lhs, rhs);
                    }
                    else if( functionName.equals(FilterFunctionsService.CONTAINS.getName()) )
                    {
                        // CONTAINS and NOT_CONTAINS need a List on the left. Any other left value
                        // gives null rather than false.
                        if( lhs instanceof List)
                        {
                            return FilterFunctionsService.contains( (List)lhs, rhs);
                        }
                        return null;
                    }
                    else if( functionName.equals(FilterFunctionsService.NOT_CONTAINS.getName()) )
                    {
                        if( lhs instanceof List)
                        {
                            return FilterFunctionsService.notContains( (List)lhs, rhs);                        
                        }                        
                        return null;
                    }
                    else if( functionName.equals(FilterFunctionsService.GREATER_THAN.getName()) )
                    {
                        return FilterFunctionsService.greaterThan(lhs, rhs);
                    }
                    else if( functionName.equals(FilterFunctionsService.GREATER_EQUALS.getName()) )
                    {
                        return FilterFunctionsService.greaterEquals(lhs, rhs);
                    }
                    else if( functionName.equals(FilterFunctionsService.LESS_THAN.getName()) )
                    {
                        return FilterFunctionsService.lessThan(lhs, rhs);
                    }
                    else if( functionName.equals(FilterFunctionsService.LESS_EQUALS.getName()) )
                    {
                        return FilterFunctionsService.lessEquals(lhs, rhs);
                    }

                }
                catch( IllegalArgumentException ia)
                {
                    //TODO: report the error upwards to the client that it is trying
                    //to compare things it shouldn't.
                }
                // Null is also the result when a comparison throws IllegalArgumentException, so
                // callers see the same value for an unknown function and for incomparable
                // operands.
                return null;
            }
        }
        return null;
    }


    /**
     * Visits an and term.
     */
    public Object visitAndTerm( AndTerm andTerm )
    {
        // Both sides are always evaluated, with no short circuit. Each side must yield a non-null
        // Boolean, because a null side fails on unboxing and any other type fails on the cast.
        Object lhs = andTerm.getLeft().accept(this);
        Object rhs = andTerm.getRight().accept(this);
        return (Boolean)lhs && (Boolean) rhs ? Boolean.TRUE : Boolean.FALSE;
    }

    public Object visitFunctionReference(FunctionReference functionReference)
    {
        return functionReference.getFunction();
    }

    public Object visitPropertyReference(PropertyReference propertyReference)
    {
        Term base = propertyReference.getBaseTerm();
        // A reference base is replaced by the term it resolves to before it is visited.
        if( base instanceof Reference)
        {
            base = ((Reference)base).getResolved();            
        }
        //visit my base term to resolve it.  I could be a Property.foo
        Object baseValue = base.accept(this);
        // The named property is read from the value of the base. For a.b, the base a is evaluated
        // first and property b is then taken from the result.
        return propertyUtil.getValue(baseValue, propertyReference.getPropertyName());
    }

    public Object visitParamReference(ParamReference paramRef)
    {
        // An unknown parameter name yields null.
        return paramMap.get( paramRef.getParamName() );
    }

    public Object visitThisReference(ThisReference thisReference)
    {
        return currentObject;
    }

    public Object visitLiteral(Literal literal)
    {
        return literal.getValue();
    }

    public void setCaseSensitive(boolean caseSensitive)
    {
        // This only changes how LIKE and NOT_LIKE compare their operands.
        this.caseSensitive = caseSensitive;
    }    
}
