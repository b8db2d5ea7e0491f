/*
 * A TermVisitorBase whose every visit returns a String. format starts at the root term, and each
 * visit recurses into its operands through accept, so an expression is built bottom-up. Class
 * names are written through the shared JavaTypeHelper, whose addImport returns the text to write
 * for a class. A function with no Java form is reported to the build context and still produces
 * text, so formatting continues past it.
 */
package fiber.gen.java;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.service.Service;
import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.arithmetic.DivideTerm;
import fiber.core.api.term.arithmetic.MinusTerm;
import fiber.core.api.term.arithmetic.PlusTerm;
import fiber.core.api.term.arithmetic.TimesTerm;
import fiber.core.api.term.comparison.GeTerm;
import fiber.core.api.term.comparison.GtTerm;
import fiber.core.api.term.comparison.LeTerm;
import fiber.core.api.term.comparison.LtTerm;
import fiber.core.api.term.equality.EqTerm;
import fiber.core.api.term.equality.NeTerm;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.logic.AndTerm;
import fiber.core.api.term.logic.NotTerm;
import fiber.core.api.term.logic.OrTerm;
import fiber.core.api.term.ref.CollectionBasedPropertyReference;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.LateBoundDotReference;
import fiber.core.api.term.ref.ParamReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.term.ref.SourceReference;
import fiber.core.api.term.ref.SourceTypeReference;
import fiber.core.api.term.ref.ThisReference;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.FloatType;
import fiber.core.api.type.base.IntegerType;
import fiber.core.api.type.base.LongType;
import fiber.core.impl.term.TermVisitorBase;
import fiber.gen.api.TermFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Formats terms as Java expressions over the beans the Java generators write: "this" is the bean,
 * properties are read through their getters (data properties hold boxed values, which are
 * unboxed where read, so numbers and booleans compute as primitives), value types and views are
 * maps of property name to value, collections are Lists, and the builtin functions are written
 * with the JDK (aggregates of an empty collection give 0). Calls of the model's services create
 * the service class.
 */
public class JavaTermFormatter extends TermVisitorBase implements TermFormatter
{
   /**
    * Every addImport call here goes to this helper, so with FullyQualifiedTypeHelper all class
    * names come out qualified.
    */
   protected JavaTypeHelper typeHelper;
   protected Model model;
   protected BuildContext buildContext;

   public JavaTermFormatter(JavaTypeHelper typeHelper, Model model, BuildContext buildContext)
   {
      this.typeHelper = typeHelper;
      this.model = model;
      this.buildContext = buildContext;
   }

   public String format(Term term)
   {
      // The cast holds because every visit method here returns a String.
      return (String) term.accept(this);
   }

   // ----------------------------------------------------------------------------------------------
   // Boxing helpers
   // ----------------------------------------------------------------------------------------------

   /**
    * @return the primitive value of a boxed reference of a number or boolean type, for example
    *         "x.intValue()"; other references as they are
    */
   public String formatBoxedToUnboxed(String reference, Type type)
   {
      // The accessor is the primitive name the helper writes for the type plus Value().
      return typeHelper.isJavaUnboxedType(type) ? reference + "." + typeHelper.format(type) + "Value()" : reference;
   }

   /**
    * @return the boxed value of a primitive expression, for example "Integer.valueOf(x)"
    */
   public String formatUnboxedToBoxed(String reference, Type type)
   {
      return typeHelper.isJavaUnboxedType(type) ? typeHelper.formatBoxed(type) + ".valueOf(" + reference + ")" : reference;
   }

   /**
    * @return the expression cast to the boxed Java type of the type
    */
   public String addCast(String reference, Type type)
   {
      // The cast goes to the boxed type even for numbers, because map values come back as Object;
      // unboxing is left to the caller.
      return "((" + typeHelper.formatBoxed(type) + ") " + reference + ")";
   }

   /**
    * @param boxed whether the reference holds a boxed value (a primitive is never missing)
    * @return the test that the referenced value is missing
    */
   public String formatIsMissingTest(String reference, Type type, boolean boxed)
   {
      // A boxed x gives (x == null), and a primitive that is not boxed gives the constant false. A
      // type that is not a Java primitive is always tested against null.
      return boxed || !typeHelper.isJavaUnboxedType(type) ? "(" + reference + " == null)" : "false";
   }

   protected List<String> formatArgs(Invocation invocation)
   {
      List<String> args = new ArrayList<String>();
      for (Term argument : invocation.getArguments())
      {
         // Arguments are formatted in order, so list positions match the positions the function
         // switch reads.
         args.add((String) argument.accept(this));
      }
      return args;
   }

   // ----------------------------------------------------------------------------------------------
   // References
   // ----------------------------------------------------------------------------------------------

   @Override
   public String visitThisReference(ThisReference thisReference)
   {
      return "this";
   }

   @Override
   public String visitParamReference(ParamReference paramReference)
   {
      // The parameter name is written as it stands, so it has to be a valid name in the generated
      // Java.
      return paramReference.getParamName();
   }

   @Override
   public String visitLateBoundDotReference(LateBoundDotReference reference)
   {
      return (String) reference.getResolved().accept(this);
   }

   @Override
   public String visitPropertyReference(PropertyReference reference)
   {
      String access = formatPropertyAccess(reference);
      // For an integer data property amount on this, the result is this.getAmount() followed by
      // the unboxing call, e.g. this.getAmount().intValue(), so arithmetic and comparisons see a
      // primitive.
      return isBoxed(reference) ? formatBoxedToUnboxed(access, reference.getType()) : access;
   }

   @Override
   public String visitIsMissingTerm(IsMissingTerm isMissingTerm)
   {
      // Resolved first, so a late-bound reference is tested as the reference it resolved to.
      Reference reference = isMissingTerm.getReference().getResolved();
      if (reference instanceof PropertyReference)
      {
         PropertyReference property = (PropertyReference) reference;
         // Uses the raw access, not the unboxed one: unboxing a null Integer would throw before
         // the null test could run.
         return formatIsMissingTest(formatPropertyAccess(property), property.getType(), isBoxed(property));
      }
      // A parameter of a primitive type gives false and any other parameter a null test. Every
      // other reference is always tested against null.
      return formatIsMissingTest((String) reference.accept(this), reference.getType(), !(reference instanceof ParamReference));
   }

   /**
    * Each element's property, the elements of a collection property flattened, collected in a
    * List.
    */
   @Override
   public String visitCollectionBasedPropertyReference(CollectionBasedPropertyReference reference)
   {
      Term base = reference.getBaseTerm();
      // The element variable is e, and the base's leaf type decides whether e is read by getter or
      // from its map.
      String element = formatMemberAccess("e", base.getType().getLeafType(), reference.getPropertyName(),
            reference.getProperty().getType());
      // A collection-valued property is flattened with flatMap; otherwise each element gives one
      // value. Base this.getItems() and property price give this.getItems().stream().map(e ->
      // e.getPrice()).collect(Collectors.toList()). The values stay boxed.
      String step = reference.getProperty().getType().isCollectionType() ? ".flatMap(e -> " + element + ".stream())"
            : ".map(e -> " + element + ")";
      return base.accept(this) + ".stream()" + step + ".collect("
            + typeHelper.addImport("java.util.stream.Collectors", false) + ".toList())";
   }

   @Override
   public String visitSourceReference(SourceReference sourceReference)
   {
      Term base = sourceReference.getBaseTerm();
      // Read like a property through formatMemberAccess, but never unboxed.
      return formatMemberAccess((String) base.accept(this), base.getType(), sourceReference.getSourceName(),
            sourceReference.getType());
   }

   @Override
   public String visitSourceTypeReference(SourceTypeReference sourceTypeReference)
   {
      return typeHelper.format(sourceTypeReference.getSource().getType().getLeafType());
   }

   @Override
   public String visitFunctionReference(FunctionReference functionReference)
   {
      return functionReference.getFunctionName();
   }

   /**
    * The property through its getter, or from the map of a value type or view, boxed for data
    * properties and map values.
    */
   protected String formatPropertyAccess(PropertyReference reference)
   {
      Term base = reference.getBaseTerm();
      // Returns the raw access before any unboxing; visitPropertyReference and visitIsMissingTerm
      // both build on it.
      return formatMemberAccess((String) base.accept(this), base.getType(), reference.getPropertyName(), reference.getType());
   }

   private String formatMemberAccess(String target, Type targetType, String name, Type type)
   {
      if (isMap(targetType))
      {
         // Value types and views are maps, so the value is fetched by key and cast. For name total
         // boxed as Integer, this gives ((Integer) m.get("total")).
         return addCast(target + ".get(\"" + name + "\")", type);
      }
      // Otherwise a bean getter: name total gives target.getTotal(). The name must not be empty,
      // since charAt(0) throws on an empty one.
      return target + ".get" + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "()";
   }

   private boolean isBoxed(PropertyReference reference)
   {
      // Data properties are stored boxed and map values come back boxed; other properties of an
      // entity are used as they come.
      return reference.getProperty().isData() || isMap(reference.getBaseTerm().getType());
   }

   private static boolean isMap(Type type)
   {
      // Value types and views are structured but not entities; entities are beans with getters.
      return type.isStructuredType() && !type.isEntity();
   }

   // ----------------------------------------------------------------------------------------------
   // Invocations, literals and collections
   // ----------------------------------------------------------------------------------------------

   @Override
   public String visitInvocation(Invocation invocation)
   {
      // The target must be a Reference that resolves to a FunctionReference; anything else throws
      // ClassCastException here.
      FunctionReference target = (FunctionReference) ((Reference) invocation.getTarget()).getResolved();
      List<String> args = formatArgs(invocation);
      String name = target.getFunctionName();
      Service service = target.getService();
      // Only the model's own instance of the service is called as a class. Function f of service S
      // with arguments a and b gives new S().f(a, b), with S written as addImport returns it for
      // the service's package.
      if (service != null && model.getService(service.getName()) == service)
      {
         String serviceClass = typeHelper.addImport(typeHelper.getPackageName(service) + "." + service.getName(), false);
         return "new " + serviceClass + "()." + name + "(" + String.join(", ", args) + ")";
      }
      Type type = invocation.getType();
      // Builtins match by exact upper-case name; any other name falls to the error branch.
      switch (name)
      {
      case "SIZE":
         // SIZE counts null elements and COUNT skips them: over [1, null, 3] they give 3 and 2.
         return args.get(0) + ".size()";
      case "COUNT":
         // stream().count() yields a long, so the result is cast to int.
         return "((int) " + args.get(0) + ".stream().filter(" + typeHelper.addImport("java.util.Objects", false)
               + "::nonNull).count())";
      case "CONTAINS":
         return args.get(0) + ".contains(" + args.get(1) + ")";
      case "COLLECTIONSUM":
         return formatAggregate(args.get(0), type, "sum()");
      case "COLLECTIONAVG":
         // average() is empty for an empty collection, and orElse(0) turns that into 0.
         return formatAggregate(args.get(0), type, "average().orElse(0)");
      case "COLLECTIONMIN":
      case "COLLECTIONMAX":
         // Numeric min and max give 0 on an empty collection. Other types, such as strings or
         // dates, use natural order and give null when empty.
         String op = name.equals("COLLECTIONMIN") ? "min" : "max";
         if (type.isNumericType())
         {
            return formatAggregate(args.get(0), type, op + "().orElse(0)");
         }
         return args.get(0) + ".stream()." + op + "(" + typeHelper.addImport("java.util.Comparator", false)
               + ".naturalOrder()).orElse(null)";
      default:
         // The error carries the term's location, and a call-shaped text is returned so formatting
         // goes on and later errors are reported too.
         buildContext.error(invocation.getLocation(), "The function \"{0}\" has no Java form", name);
         return name + "(" + String.join(", ", args) + ")";
      }
   }

   /**
    * @return the operation over a stream of the collection's numbers as the primitive of the type
    */
   private String formatAggregate(String collection, Type type, String operation)
   {
      // The stream kind follows the result type: Int for integer, Long for long, Double for
      // everything else, float included. Elements are read through Number, so any Number subclass
      // works.
      String kind = type instanceof IntegerType ? "Int" : type instanceof LongType ? "Long" : "Double";
      String aggregate = collection + ".stream().mapTo" + kind + "(Number::" + kind.toLowerCase() + "Value)." + operation;
      // Float uses a double stream and casts back: a sum over a float collection xs gives ((float)
      // xs.stream().mapToDouble(Number::doubleValue).sum()).
      return type instanceof FloatType ? "((float) " + aggregate + ")" : aggregate;
   }

   @Override
   public String visitLiteral(Literal literal)
   {
      Object value = literal.getValue();
      if (value instanceof String)
      {
         // Backslashes are escaped first; otherwise the backslashes the later replacements insert
         // would be doubled again. The text a"b becomes "a\"b".
         String text = ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
         return "\"" + text + "\"";
      }
      else if (value instanceof Long)
      {
         // The L suffix keeps a Long literal a long, so values beyond the int range still compile.
         return value + "L";
      }
      else if (value instanceof Double && literal.getType() instanceof FloatType)
      {
         // A double value of float type needs the f suffix, since Java does not narrow a double
         // constant to float.
         return value + "f";
      }
      // Integers, booleans and doubles print as Java literals, and a null value prints as null.
      return String.valueOf(value);
   }

   @Override
   public String visitCollectionLiteral(CollectionLiteral collectionLiteral)
   {
      List<String> elements = new ArrayList<String>();
      for (int i = 0; i < collectionLiteral.getSize(); i++)
      {
         elements.add((String) collectionLiteral.getElement(i).accept(this));
      }
      // Arrays.asList gives a fixed-size List: [1, 2] becomes Arrays.asList(1, 2).
      return typeHelper.addImport("java.util.Arrays", false) + ".asList(" + String.join(", ", elements) + ")";
   }

   @Override
   public String visitIndexLookup(IndexLookup indexLookup)
   {
      // The base is read with List.get, so it has to format as a List.
      return indexLookup.getBase().accept(this) + ".get(" + indexLookup.getIndex().accept(this) + ")";
   }

   /**
    * A number widened to another numeric type is cast to its primitive.
    */
   @Override
   public String visitCoercion(Coercion coercion)
   {
      String term = (String) coercion.getTerm().accept(this);
      // Widening int to double gives ((double) x); a coercion to a non-primitive type leaves the
      // text unchanged.
      return typeHelper.isJavaUnboxedType(coercion.getType()) ? "((" + typeHelper.format(coercion.getType()) + ") " + term + ")" : term;
   }

   // ----------------------------------------------------------------------------------------------
   // Operators
   // ----------------------------------------------------------------------------------------------

   @Override
   public String visitAndTerm(AndTerm andTerm)
   {
      return formatBinary(andTerm, "&&");
   }

   @Override
   public String visitOrTerm(OrTerm orTerm)
   {
      return formatBinary(orTerm, "||");
   }

   @Override
   public String visitNotTerm(NotTerm notTerm)
   {
      // Parenthesised like the binary operators, giving (!x).
      return "(!" + notTerm.getOperand().accept(this) + ")";
   }

   @Override
   public String visitEqTerm(EqTerm eqTerm)
   {
      return formatEquality(eqTerm, true);
   }

   @Override
   public String visitNeTerm(NeTerm neTerm)
   {
      return formatEquality(neTerm, false);
   }

   @Override
   public String visitLtTerm(LtTerm ltTerm)
   {
      return formatOrder(ltTerm, "<");
   }

   @Override
   public String visitLeTerm(LeTerm leTerm)
   {
      return formatOrder(leTerm, "<=");
   }

   @Override
   public String visitGtTerm(GtTerm gtTerm)
   {
      return formatOrder(gtTerm, ">");
   }

   @Override
   public String visitGeTerm(GeTerm geTerm)
   {
      return formatOrder(geTerm, ">=");
   }

   @Override
   public String visitPlusTerm(PlusTerm plusTerm)
   {
      return formatBinary(plusTerm, "+");
   }

   @Override
   public String visitMinusTerm(MinusTerm minusTerm)
   {
      return formatBinary(minusTerm, "-");
   }

   @Override
   public String visitTimesTerm(TimesTerm timesTerm)
   {
      return formatBinary(timesTerm, "*");
   }

   @Override
   public String visitDivideTerm(DivideTerm divideTerm)
   {
      return formatBinary(divideTerm, "/");
   }

   private String formatBinary(BinaryTerm term, String operator)
   {
      // Every binary result is parenthesised: (a + b) * c comes out as ((a + b) * c), so nesting
      // needs no precedence rules.
      return "(" + term.getLeft().accept(this) + " " + operator + " " + term.getRight().accept(this) + ")";
   }

   /**
    * Primitives compare with == and !=, other values with Objects.equals.
    */
   private String formatEquality(BinaryTerm term, boolean equal)
   {
      if (typeHelper.isJavaUnboxedType(term.getLeft().getType()) && typeHelper.isJavaUnboxedType(term.getRight().getType()))
      {
         return formatBinary(term, equal ? "==" : "!=");
      }
      // Otherwise Objects.equals, which accepts null and compares boxed values by equals rather
      // than by reference. Not-equal gives !Objects.equals(a, b).
      return (equal ? "" : "!") + typeHelper.addImport("java.util.Objects", false) + ".equals(" + term.getLeft().accept(this)
            + ", " + term.getRight().accept(this) + ")";
   }

   /**
    * Numbers compare with the operator, strings and dates through compareTo.
    */
   private String formatOrder(BinaryTerm term, String operator)
   {
      // Only the left side's type is checked. A number there gives the plain operator; anything
      // else gives a compareTo test, so a < b on strings becomes (a.compareTo(b) < 0).
      if (term.getLeft().getType().isNumericType())
      {
         return formatBinary(term, operator);
      }
      return "(" + term.getLeft().accept(this) + ".compareTo(" + term.getRight().accept(this) + ") " + operator + " 0)";
   }
}
