/*
 * Turns a term tree into one ActionScript expression string by visiting it. Each visit method
 * formats its children through format, which dispatches back here, and joins the pieces with
 * operators or inline helper functions. The type helper is shared with the class being generated,
 * so every ArrayCollection or class name written here also records its import there. Unsupported
 * functions are reported on the build context but still produce text, so the surrounding
 * expression always completes.
 */
package fiber.gen.as;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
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
import fiber.core.api.type.base.IntegerType;
import fiber.core.impl.term.TermVisitorBase;
import fiber.gen.api.TermFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Formats terms as ActionScript expressions. Collections are ArrayCollections, as the type helper
 * writes them; a missing number is NaN, any other missing value null.
 */
public class ASTermFormatter extends TermVisitorBase implements TermFormatter {

    protected final ASTypeHelper typeHelper;
    protected final Model model;
    protected final BuildContext buildContext;

    public ASTermFormatter(ASTypeHelper typeHelper, Model model, BuildContext buildContext) {
        this.typeHelper = typeHelper;
        this.model = model;
        this.buildContext = buildContext;
    }

    public String format(Term term) {
        // Every visit method here returns a String, which the cast relies on.
        return (String) term.accept(this);
    }

    protected String binary(BinaryTerm term, String operator) {
        // Every binary term is wrapped in parentheses, so the tree's grouping survives
        // ActionScript precedence: (a + b) * c becomes "((a + b) * c)".
        return "(" + format(term.getLeft()) + " " + operator + " " + format(term.getRight()) + ")";
    }

    @Override
    public String visitCoercion(Coercion coercion) {
        // ActionScript widens numbers by itself
        return format(coercion.getTerm());
    }

    @Override
    public String visitIndexLookup(IndexLookup indexLookup) {
        // cast, as the element comes out typed Object
        return typeHelper.format(indexLookup.getType()) + "(" + format(indexLookup.getBase()) + ".getItemAt(" + format(indexLookup.getIndex()) + "))";
    }

    @Override
    public String visitIsMissingTerm(IsMissingTerm isMissingTerm) {
        // Only non-integer numbers use isNaN; integers and every other type compare against null.
        String reference = format(isMissingTerm.getReference());
        Type type = isMissingTerm.getReference().getType();
        if (type.isNumericType() && !(type instanceof IntegerType)) {
            return "isNaN(" + reference + ")";
        }
        return "(" + reference + " == null)";
    }

    @Override
    public String visitCollectionLiteral(CollectionLiteral collectionLiteral) {
        StringBuilder elements = new StringBuilder();
        // Elements are joined with ", ", so a literal of 1 and 2 becomes "new ArrayCollection([1,
        // 2])" and an empty literal becomes "new ArrayCollection([])".
        for (int i = 0; i < collectionLiteral.getSize(); i++) {
            elements.append(i == 0 ? "" : ", ").append(format(collectionLiteral.getElement(i)));
        }
        return "new " + typeHelper.addImport("mx.collections.ArrayCollection") + "([" + elements + "])";
    }

    /**
     * The Builtin functions are written inline over ArrayCollections; any other function has no
     * ActionScript form (service calls are asynchronous there) and is reported.
     */
    @Override
    public String visitInvocation(Invocation invocation) {
        // The target must be a reference that resolves to a FunctionReference, or the casts throw.
        // Arguments are formatted first and in order, so args.get(0) is the collection for every
        // builtin.
        FunctionReference target = (FunctionReference) ((Reference) invocation.getTarget()).getResolved();
        List<String> args = new ArrayList<String>();
        for (Term argument : invocation.getArguments()) {
            args.add(format(argument));
        }
        String name = target.getFunctionName();
        // sum is an immediately applied function over an Array that adds the elements, starting
        // from 0; COLLECTIONSUM and COLLECTIONAVG both use it.
        String sum = "(function(a:Array):Number { var s:Number = 0; for each (var e:Number in a) s += e; return s; })(";
        switch (name) {
        case "SIZE":
            // SIZE counts every element, while COUNT filters out nulls first.
            return args.get(0) + ".length";
        case "COUNT":
            return args.get(0) + ".toArray().filter(function(e:*, i:int, a:Array):Boolean { return e != null; }).length";
        case "CONTAINS":
            return args.get(0) + ".contains(" + args.get(1) + ")";
        case "COLLECTIONSUM":
            return sum + args.get(0) + ".toArray())";
        case "COLLECTIONAVG":
            // The average divides the sum by the length, so an empty collection gives 0 / 0, which
            // ActionScript evaluates to NaN.
            return "(" + sum + args.get(0) + ".toArray()) / " + args.get(0) + ".length)";
        case "COLLECTIONMIN":
        case "COLLECTIONMAX":
            if (invocation.getType().isNumericType()) {
                // substring(10) strips the prefix: "COLLECTIONMIN" gives "MIN", then "min",
                // producing Math.min.apply(null, ...toArray()).
                return "Math." + name.substring(10).toLowerCase() + ".apply(null, " + args.get(0) + ".toArray())";
            }
            // strings and dates compare with < and >; the elements that are not missing count
            return "(function(a:Array):* { var m:* = null; for each (var e:* in a) if (e != null && (m == null || e "
                + (name.equals("COLLECTIONMIN") ? "<" : ">") + " m)) m = e; return m; })(" + args.get(0) + ".toArray())";
        default:
            // The error is reported, yet call text is still returned so the caller gets an
            // expression string.
            buildContext.error(invocation.getLocation(), "The function \"{0}\" has no ActionScript form", name);
            return name + "(" + String.join(", ", args) + ")";
        }
    }

    @Override
    public String visitAndTerm(AndTerm andTerm) {
        return binary(andTerm, "&&");
    }

    @Override
    public String visitOrTerm(OrTerm orTerm) {
        return binary(orTerm, "||");
    }

    @Override
    public String visitNotTerm(NotTerm notTerm) {
        // No extra parentheses are needed when the operand is binary, since binary already wraps
        // it.
        return "!" + format(notTerm.getOperand());
    }

    @Override
    public String visitEqTerm(EqTerm eqTerm) {
        return binary(eqTerm, "==");
    }

    @Override
    public String visitNeTerm(NeTerm neTerm) {
        return binary(neTerm, "!=");
    }

    @Override
    public String visitLtTerm(LtTerm ltTerm) {
        return binary(ltTerm, "<");
    }

    @Override
    public String visitLeTerm(LeTerm leTerm) {
        return binary(leTerm, "<=");
    }

    @Override
    public String visitGtTerm(GtTerm gtTerm) {
        return binary(gtTerm, ">");
    }

    @Override
    public String visitGeTerm(GeTerm geTerm) {
        return binary(geTerm, ">=");
    }

    @Override
    public String visitPlusTerm(PlusTerm plusTerm) {
        return binary(plusTerm, "+");
    }

    @Override
    public String visitMinusTerm(MinusTerm minusTerm) {
        return binary(minusTerm, "-");
    }

    @Override
    public String visitTimesTerm(TimesTerm timesTerm) {
        return binary(timesTerm, "*");
    }

    @Override
    public String visitDivideTerm(DivideTerm divideTerm) {
        // ActionScript divides integers into a Number; an integer quotient is truncated as in FML
        String quotient = binary(divideTerm, "/");
        // int(...) turns the Number quotient into an integer: 7 / 2 gives 3.5, and int(3.5) gives
        // 3.
        return divideTerm.getType() instanceof IntegerType ? "int" + quotient : quotient;
    }

    @Override
    public String visitThisReference(ThisReference thisReference) {
        return "this";
    }

    @Override
    public String visitParamReference(ParamReference paramReference) {
        return paramReference.getParamName();
    }

    @Override
    public String visitPropertyReference(PropertyReference propertyReference) {
        Term base = propertyReference.getBaseTerm();
        // A property with no base term is read on this, so total becomes "this.total".
        return (base == null ? "this" : format(base)) + "." + propertyReference.getPropertyName();
    }

    @Override
    public String visitCollectionBasedPropertyReference(CollectionBasedPropertyReference reference) {
        // the property of every element, collected in a new collection
        return "new " + typeHelper.addImport("mx.collections.ArrayCollection") + "(" + format(reference.getBaseTerm())
            + ".toArray().map(function(e:*, i:int, a:Array):* { return e." + reference.getPropertyName() + "; }))";
    }

    @Override
    public String visitLateBoundDotReference(LateBoundDotReference reference) {
        // Writes the term the reference resolved to, not the reference itself.
        return format(reference.getResolved());
    }

    @Override
    public String visitFunctionReference(FunctionReference functionReference) {
        return functionReference.getFunctionName();
    }

    @Override
    public String visitSourceReference(SourceReference sourceReference) {
        Term base = sourceReference.getBaseTerm();
        // Unlike a property reference, a source with no base term is written as its bare name.
        return (base == null ? "" : format(base) + ".") + sourceReference.getSourceName();
    }

    @Override
    public String visitSourceTypeReference(SourceTypeReference sourceTypeReference) {
        // Uses the leaf type of the source's type, not the type itself, formatted through the type
        // helper so its import is recorded.
        return typeHelper.format(sourceTypeReference.getSource().getType().getLeafType());
    }

    @Override
    public String visitLiteral(Literal literal) {
        Object value = literal.getValue();
        // Backslashes are doubled first, so those added for quotes and newlines are not doubled
        // again; a"b becomes "a\"b". Any other value, null included, goes through String.valueOf.
        if (value instanceof String) {
            return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
        }
        return String.valueOf(value);
    }
}
