/*
 * Formats view terms as JPQL text, overriding the base JpqlTermFormatter for constructs specific
 * to views. Source references become source names, source properties are replaced by their
 * defining term, and + becomes CONCAT or numeric addition. Builtin functions are written as
 * name(args), with collection functions mapped to JPQL aggregate names, and coercions are dropped.
 * Unsupported terms record an error on buildContext and make that visit return null instead of
 * text.
 */
package fiber.gen.filter.view;

import fiber.core.api.BuildContext;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.Term;
import fiber.core.api.term.arithmetic.PlusTerm;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.ref.CollectionBasedPropertyReference;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.SourceReference;
import fiber.core.api.term.ref.SourceTypeReference;
import fiber.core.api.term.ref.ThisReference;
import fiber.core.api.type.Type;
import fiber.core.api.view.SourceProperty;
import fiber.core.impl.service.StandardFunctionsService;
import fiber.core.impl.type.base.BaseTypesImpl;
import fiber.gen.filter.JpqlTermFormatter;

import java.util.Iterator;

public class ViewJpqlTermFormatter extends JpqlTermFormatter {

    // ----------------------------------------------------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------------------------------------------------

    protected final Type stringType = BaseTypesImpl.getInstance().getStringType();

    // ----------------------------------------------------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------------------------------------------------

    public ViewJpqlTermFormatter(BuildContext buildContext) {
        super(null, buildContext);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------------------------------------------------------

    public String format(Term term) {
        // The push/pop pair opens a nested error-count scope around this one formatting call.
        buildContext.pushErrorCount();
        String formatted = (String)term.accept(this);
        buildContext.popErrorCount();
        return formatted;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Methods that override those in JpqlTermFormatter
    // ----------------------------------------------------------------------------------------------------------------

    public Object visitThisReference(ThisReference thisRef) {
        // The view's own this reference contributes no text, so a path starting from it begins at
        // the next element.
        return "";
    }

    public Object visitPropertyReference(PropertyReference propRef) {
        // A source property stands for another term, so that term is formatted in its place.
        if (propRef.getProperty().isSource()) {
            return ((SourceProperty)propRef.getProperty()).getSourceTerm().accept(this);
        }
        return super.visitPropertyReference(propRef);
    }

    public Object visitSourceReference(SourceReference sourceReference) {

        Term base = sourceReference.getBaseTerm();

        // Only sources reached directly from the view's this reference are written, as their bare
        // source name; any other base records an error and returns null.
        if (base instanceof ThisReference) {
            return sourceReference.getSourceName();
        }

        buildContext.error("Invalid SourceReference. Only sources of the given view may be referenced.");
        return null;
    }

    public Object visitSourceTypeReference(SourceTypeReference sourceTypeReference) {
        return sourceTypeReference.getSource().getName();
    }

    public Object visitCollectionBasedPropertyReference(CollectionBasedPropertyReference reference) {
        // For example, a base formatted as o with property name items gives o.items.
        return reference.getBaseTerm().accept(this) + "." + reference.getPropertyName();
    }

    public Object visitPlusTerm(PlusTerm plusTerm) {

        Term left = plusTerm.getLeft();
        Term right = plusTerm.getRight();

        // The string check comes first, so operands that can be coerced to string and are also
        // numeric are concatenated, not added.
        if (left.getType().canCoerceTo(stringType) && right.getType().canCoerceTo(stringType)) {
            return "CONCAT(" + left.accept(this) + "," + right.accept(this) + ")";
        }
        else if (left.getType().isNumericType() && right.getType().isNumericType()) {
            return super.visitPlusTerm(plusTerm);
        }

        // Any other type pair, for example a date plus a number, is reported as an error and
        // yields null.
        buildContext.error("Invalid PlusTerm. Only string concatenation and numeric addition is supported in JPQL.");
        return null;
    }

    public Object visitFunctionReference(FunctionReference funcRef) {

        Function function = funcRef.getFunction();

        // Maps collection functions to JPQL names; CONTAINS maps to MEMBER OF, and both COUNT and
        // SIZE map to COUNT.
        if (StandardFunctionsService.COLLECTIONMIN.equals(function)) {
            return "MIN";
        }
        if (funcRef.getFunction().equals(StandardFunctionsService.COLLECTIONMAX)) {
            return "MAX";
        }
        else if (funcRef.getFunction().equals(StandardFunctionsService.COLLECTIONSUM)) {
            return "SUM";
        }
        else if (funcRef.getFunction().equals(StandardFunctionsService.COLLECTIONAVG)) {
            return "AVG";
        }
        else if (funcRef.getFunction().equals(StandardFunctionsService.CONTAINS)) {
            return "MEMBER OF";
        }
        else if (funcRef.getFunction().equals(StandardFunctionsService.COUNT) || StandardFunctionsService.SIZE.equals(function)) {
            return "COUNT";
        }

        return super.visitFunctionReference(funcRef);
    }

    public Object visitInvocation(Invocation invocation) {

        Term target = invocation.getTarget();

        if (target instanceof FunctionReference) {

            Service service = ((FunctionReference) target).getService();

            // Only functions of the service named Builtin are written as name(args) here; other
            // services use the base formatter.
            if (service.getName().equals("Builtin")) {

                StringBuilder invocationText = new StringBuilder();

                invocationText.append(target.accept(this));
                invocationText.append("(");

                Iterator<Term> args = invocation.getArguments().iterator();

                // A comma goes between arguments, never after the last; for MIN over x this gives
                // MIN(x).
                while (args.hasNext()) {
                    Term argument = args.next();
                    invocationText.append(argument.accept(this));
                    if (args.hasNext()) {
                        invocationText.append(",");
                    }
                }

                invocationText.append(")");

                return invocationText.toString();
            }
        }

        return super.visitInvocation(invocation);
    }

    public Object visitCoercion(Coercion coercion) {
        // The coercion is left out of the output, and only the inner term is written.
        return coercion.getTerm().accept(this);
    }

}
