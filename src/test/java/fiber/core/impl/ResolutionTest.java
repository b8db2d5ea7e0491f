/*
 * Loads FML models with a RecordingBuildContext and inspects the resolved term trees: bound
 * references, inferred types, inserted coercions and the function objects chosen. One test loads
 * without resolving, then resolves by hand to read the errors in report order. Another adds a
 * criteria filter built by the resolver's definition factory.
 */
package fiber.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fiber.core.api.Model;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.Term;
import fiber.core.api.term.arithmetic.TimesTerm;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.ref.CollectionBasedPropertyReference;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.SourceReference;
import fiber.core.api.term.ref.SourceTypeReference;
import fiber.core.api.term.ref.ThisReference;
import fiber.core.api.view.Source;
import fiber.core.api.view.View;
import fiber.core.impl.scope.ResolverImpl;
import fiber.core.impl.service.FilterFunctionsService;
import fiber.core.impl.service.StandardFunctionsService;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class ResolutionTest {

    /**
     * JUnit makes a new instance for each test, so errors recorded in one test never reach
     * another.
     */
    private final RecordingBuildContext context = new RecordingBuildContext();

    private Model load(String path, boolean resolve) {
        // The flag chooses whether terms are resolved while loading; false leaves that to a later
        // model.resolve call.
        return new FmlModelPersistenceFactory().newModelLoader().loadModel(new File(path), context, resolve);
    }

    private static Term derived(Model model, String entity, String property) {
        return ((DerivedProperty) model.getEntity(entity).getChildByName(property)).getTerm();
    }

    @Test
    void resolutionBindsNamesTypesTermsAndWidensOperands() {
        Model model = load("examples/model.fml", true);
        TimesTerm amount = (TimesTerm) derived(model, "PurchaseLine", "amount");
        // The left operand of amount is a Coercion to double around a this-based property
        // reference, so the quantity side was widened to match.
        Coercion quantity = (Coercion) amount.getLeft();
        assertEquals("double", quantity.getType().getExpression());
        assertInstanceOf(ThisReference.class, ((PropertyReference) quantity.getTerm()).getBaseTerm());
        assertEquals("price", ((PropertyReference) amount.getRight()).getPropertyName());

        Invocation total = (Invocation) derived(model, "Purchase", "total");
        assertEquals("double", total.getType().getExpression());
        // The argument is typed as an array of the element property's type, double[], while the
        // invocation itself is double.
        assertEquals("double[]", ((CollectionBasedPropertyReference) total.getArguments().get(0)).getType().getExpression());
        assertEquals("string", derived(model, "Cart", "firstTag").getType().getExpression());

        Invocation like = (Invocation) ((CriteriaFilter) model.getEntity("Customer").getFilter("byName")).getCriteriaTerm();
        // assertSame checks that the very LIKE object of FilterFunctionsService was bound, not an
        // equal one.
        assertSame(FilterFunctionsService.LIKE, ((FunctionReference) like.getTarget()).getFunction());

        // The first source is skipped. The second has a boolean index term, and the third filters
        // with CONTAINS on a property of source p and the source named lines.
        Iterator<Source> sources = ((View) model.getStructuredType("PurchaseSummary")).getSources().iterator();
        sources.next();
        assertEquals("boolean", sources.next().getIndexTerm().getType().getExpression());
        Invocation contains = (Invocation) sources.next().getFilterTerm();
        assertSame(StandardFunctionsService.CONTAINS, ((FunctionReference) contains.getTarget()).getFunction());
        PropertyReference association = (PropertyReference) contains.getArguments().get(0);
        assertEquals("p", ((SourceReference) association.getBaseTerm()).getSourceName());
        assertEquals("lines", ((SourceTypeReference) contains.getArguments().get(1)).getSource().getName());
    }

    @Test
    void resolutionReportsUnknownNamesAndTypeErrorsAtTheirLocations() {
        Model model = load("src/test/resources/bad-terms.fml", false);
        assertNotNull(model);
        // Resolving a model that holds bad terms returns false and leaves it unresolved.
        assertFalse(model.resolve(context, false));
        assertFalse(model.isResolved());
        String at = "src/test/resources/bad-terms.fml:";
        assertEquals(Arrays.asList(
            at + "6:65: \"name + 1\" of \"wrong\" is string, not integer",
            at + "7:59: unknown name \"nmae\" in \"nmae\"",
            at + "8:52: \"<\" cannot be applied to integer and string in \"count < name\"",
            at + "9:43: \"x\" is computed from itself",
            at + "10:43: \"y\" is computed from itself",
            at + "11:61: unknown function \"NOPE\"",
            at + "11:61: SIZE takes 1 arguments, not 0"), context.errors);
    }

    @Test
    void aFactoryFilterReplacesTheImplicitOneAndIsResolvedWhenAdded() {
        Model model = load("examples/model.fml", true);
        Entity purchase = model.getEntity("Purchase");
        CriteriaFilter filter = new ResolverImpl(model).getDefinitionFactory().newCriteriaFilter(
            new LocationImpl("x"), "all", "EQUALS(status, s)", "s : string");
        // The added filter takes the place of the implicit "all", so isImplicit is false, and it
        // is resolved to boolean on adding. A second "all" is refused with
        // IllegalArgumentException.
        purchase.addChild(filter);
        assertSame(filter, purchase.getFilter("all"));
        assertFalse(filter.isImplicit());
        assertEquals("boolean", filter.getCriteriaTerm().getType().getExpression());
        assertEquals("(s : string) : Purchase[]", filter.getSignature().getExpression());
        assertThrows(IllegalArgumentException.class, () -> purchase.addChild(
            new ResolverImpl(model).getDefinitionFactory().newCriteriaFilter(null, "all", "true", null)));
    }
}
