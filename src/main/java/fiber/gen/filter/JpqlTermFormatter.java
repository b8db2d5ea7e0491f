/*
 * Turns a filter term tree into a JPQL condition string by visiting it. format accepts only an
 * invocation or an and-term at the root. And-terms join their sides with " and ", while
 * invocations become "left op right" with the operator taken from a fixed table of filter
 * functions. References become the entity alias, ":param" placeholders or dotted property paths,
 * and literals become quoted strings or plain values. Problems are reported to the build context,
 * and the visit method for the failing node returns null.
 */
package fiber.gen.filter;

import fiber.core.api.BuildContext;
import fiber.core.api.service.Function;
import fiber.core.api.term.Term;
import fiber.core.api.term.arithmetic.PlusTerm;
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
import fiber.gen.api.TermFormatter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Formats Fiber terms to JP QL syntax
 */
public class JpqlTermFormatter extends TermVisitorBase implements TermFormatter
{
  /** Alias written in place of "this", referencing the entity being filtered */
  private final String entityAlias;
  
  protected BuildContext buildContext;
  
  /**
   * Shared by all instances and keyed by Function objects; any function not listed here is
   * rejected in visitFunctionReference.
   */
  private static final Map<Function, String> functionSymbols = new HashMap<Function, String>();
  static
  {
    functionSymbols.put(FilterFunctionsService.EQUALS, "=");
    functionSymbols.put(FilterFunctionsService.NOT_EQUALS, "<>");
    functionSymbols.put(FilterFunctionsService.LIKE, "like");
    functionSymbols.put(FilterFunctionsService.NOT_LIKE, "not like");
    functionSymbols.put(FilterFunctionsService.CONTAINS, "member of");
    functionSymbols.put(FilterFunctionsService.NOT_CONTAINS, "not member of");
    functionSymbols.put(FilterFunctionsService.GREATER_THAN, ">");
    functionSymbols.put(FilterFunctionsService.GREATER_EQUALS, ">=");
    functionSymbols.put(FilterFunctionsService.LESS_THAN, "<");
    functionSymbols.put(FilterFunctionsService.LESS_EQUALS, "<=");
    // These two take one argument, so an invocation like descending(this.date) with alias "e"
    // yields "e.date desc".
    functionSymbols.put(FilterFunctionsService.ASCENDING, "asc");
    functionSymbols.put(FilterFunctionsService.DESCENDING, "desc");
  }
  
  
  /**
   * Constructor
   * @param entityAlias The param name that references the entity being filtered.
   * @param buildContext The build context
   */
  public JpqlTermFormatter(String entityAlias, BuildContext buildContext)
  {
    this.entityAlias = entityAlias;
    this.buildContext = buildContext;
  }
  
  public String format(Term term)
  {
    // The push/pop pair brackets this term's errors.
    buildContext.pushErrorCount();
    
    String formatted = "";
    // Any other root yields an empty string after the error.
    if (term instanceof Invocation || term instanceof AndTerm)
    {
      formatted = (String) term.accept(this);
    }
    else
    {
      buildContext.error("Invalid JPQL term.");
    }
    
    buildContext.popErrorCount();
    return formatted;
  }

  public BuildContext getBuildContext()
  {
    return buildContext;
  }

  public void setBuildContext(BuildContext buildContext)
  {
    this.buildContext = buildContext;
  }
  
  @Override
  public Object visitAndTerm(AndTerm andTerm)
  {
    Term left = andTerm.getLeft();
    Term right = andTerm.getRight();
    // Both sides must themselves be conditions; nesting is flattened without parentheses, so
    // And(And(a, b), c) gives "a and b and c".
    if (!(left instanceof Invocation || left instanceof AndTerm) ||
        !(right instanceof Invocation || right instanceof AndTerm))
    {
      buildContext.error("Invalid AndTerm.");
      return null;
    }
    return left.accept(this) + " and " + right.accept(this);
  }
  
  @Override
  public Object visitPlusTerm(PlusTerm plusTerm)
  {
    // Numeric addition, for example "e.fee + 5".
    return plusTerm.getLeft().accept(this) + " + " + plusTerm.getRight().accept(this);
  }
  
  @Override
  public Object visitInvocation(Invocation invocation)
  {
    Term target = invocation.getTarget();
    if (!(target instanceof FunctionReference))
    {
      buildContext.error("Invalid Invocation.");
      return null;
    }
    Iterator<Term> iter = invocation.getArguments().iterator();
    Term firstArg = iter.next();
    Term secondArg = iter.hasNext() ? iter.next() : null;
    // JPQL puts the element before "member of", so the operands swap: contains(this.tags, :t) with
    // alias "e" gives ":t member of e.tags".
    if (((FunctionReference)target).getFunctionName().equals(FilterFunctionsService.CONTAINS.getName()) ||
        ((FunctionReference)target).getFunctionName().equals(FilterFunctionsService.NOT_CONTAINS.getName()))
    {
      return secondArg.accept(this) + " " + target.accept(this) + " " + firstArg.accept(this);
    }
    else
    {
      // Operands keep their order, for example equals(this.name, :n) gives "e.name = :n"; a
      // missing second argument adds nothing.
      return firstArg.accept(this) + " " + target.accept(this) + (secondArg != null ? " " + secondArg.accept(this) : "");
    }
  }
  
  @Override
  public Object visitFunctionReference(FunctionReference funcRef)
  {
    String functionSymbol = functionSymbols.get(funcRef.getFunction());
    if (functionSymbol != null)
    {
      return functionSymbol;
    }
    
    buildContext.error("Invalid FunctionReference.");
    return null;
  }
  
  @Override
  public Object visitPropertyReference(PropertyReference propRef)
  {
    Term base = propRef.getBaseTerm();
    // A reference base is replaced by what it resolves to before formatting, so the resolved
    // target decides the prefix, such as the entity alias.
    if (base instanceof Reference)
    {
      base = ((Reference) base).getResolved();
    }
    return base.accept(this) + "." + propRef.getPropertyName();
  }
  
  @Override
  public Object visitThisReference(ThisReference thisRef)
  {
    return entityAlias;
  }
  
  @Override
  public Object visitParamReference(ParamReference paramRef)
  {
    // Uses JPQL named-parameter syntax, so parameter "n" becomes ":n".
    return ":" + paramRef.getParamName();
  }
  
  @Override
  public Object visitLiteral(Literal literal)
  {
    // A string is quoted with its quotes doubled, for example 'it''s'; numbers and booleans as written.
    Object value = literal.getValue();
    return value instanceof String ? "'" + ((String) value).replace("'", "''") + "'" : String.valueOf(value);
  }
}
