/*
 * Loads FML model files through the loader that FmlModelPersistenceFactory creates, then walks the
 * resulting Model. The first test covers definitions, entities, associations, filters, styles,
 * view sources and service signatures of the example model. The second shows that failed loads
 * return null and report every problem as "path:line:column: message" on the shared
 * RecordingBuildContext.
 */
package fiber.core.impl.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fiber.core.api.Definition;
import fiber.core.api.Model;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DataProperty.AssociationCardinality;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.PassthroughFilter;
import fiber.core.api.entity.Property;
import fiber.core.api.service.Service;
import fiber.core.api.style.Style;
import fiber.core.api.view.Source;
import fiber.core.api.view.View;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.RecordingBuildContext;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FmlModelLoaderTest {

    /**
     * Collects reported errors as strings in its errors list. One instance serves every load in a
     * test, so the second test clears the list between loads.
     */
    private final RecordingBuildContext context = new RecordingBuildContext();

    private Model load(String path) {
        return new FmlModelPersistenceFactory().newModelLoader().loadModel(new File(path), context, true);
    }

    /**
     * Accepts only Definitions and Properties; any other element would fail its cast with
     * ClassCastException.
     */
    private static List<String> names(Iterable<?> elements) {
        List<String> result = new ArrayList<String>();
        for (Object element : elements) {
            result.add(element instanceof Definition ? ((Definition) element).getName() : ((Property) element).getName());
        }
        return result;
    }

    @Test
    void theExampleModelGivesTheDefinitionsItNames() {
        Model model = load("examples/model.fml");
        assertEquals(Arrays.asList(), context.errors);
        assertTrue(model.isResolved());
        // Lists every definition in this order, including the Address structured type, the
        // PurchaseSummary view and the service.
        assertEquals(Arrays.asList("Address", "Customer", "Purchase", "PurchaseLine", "Cart", "PurchaseSummary", "ShopService"),
            names(model.getDefinitions()));
        // Only four of the definitions are entities: Address, the view and the service are left
        // out.
        assertEquals(Arrays.asList("Customer", "Purchase", "PurchaseLine", "Cart"), names(model.getEntities()));
        assertTrue(model.getEntity("Cart").isNonPersistentEntity());
        assertFalse(model.getStructuredType("Address").isEntity());
        assertEquals("com.example.shop", model.getAnnotationItem("JavaGeneration", "Package"));

        Entity purchase = model.getEntity("Purchase");
        Entity line = model.getEntity("PurchaseLine");
        DataProperty lines = purchase.getDataProperty("lines");
        assertEquals(AssociationCardinality.ONE_TO_MANY, lines.getAssociationCardinality());
        // The mappedBy side resolves to the very property object of PurchaseLine, not to a copy.
        assertSame(line.getDataProperty("purchase"), lines.getMappedByProperty());
        assertEquals(AssociationCardinality.MANY_TO_ONE, line.getDataProperty("purchase").getAssociationCardinality());
        // PurchaseLine has a composite id of two properties, one of which is the many-to-one back
        // to its purchase.
        assertEquals(Arrays.asList("purchase", "position"), names(line.getTypeIdProperties()));
        assertTrue(line.getDataProperty("purchase").isId());
        assertEquals(Arrays.asList("Customer", "PurchaseLine"), names(purchase.getAssociatedEntities(true, false)));
        assertEquals(20, purchase.getDataProperty("status").getLength());

        // The DECLARED kind leaves out the implicit "all" filter, which is fetched separately
        // below.
        assertEquals(Arrays.asList("byStatus", "unpaid"), names(purchase.getFilters(Filter.Kind.DECLARED)));
        Filter all = purchase.getFilter("all");
        assertTrue(all.isImplicit());
        assertEquals("() : Purchase[]", all.getSignature().getExpression());
        assertEquals("number, status", purchase.getFilter("byStatus").getAnnotationItem("DMS", "propertySpecifier"));
        // A passthrough filter keeps its query text with the "jpql:" prefix.
        assertTrue(((PassthroughFilter) purchase.getFilter("unpaid")).getQuery().startsWith("jpql:"));
        assertEquals("(rate : double) : double", purchase.getMethods().iterator().next().getSignature().getExpression());

        Style style = model.getEntity("Customer").getDataProperty("name").getStyle();
        assertEquals("field.required", style.getValidations().iterator().next().getKey());
        assertEquals("shop", style.getMessageAspects().get("label").getBundle());

        View view = (View) model.getStructuredType("PurchaseSummary");
        List<Source> sources = new ArrayList<Source>(view.getSources());
        // Sources keep their order: the first is the root, while the third comes in through a
        // collection and is not a root.
        assertTrue(sources.get(0).isRoot());
        assertFalse(sources.get(2).isRoot());
        assertEquals("PurchaseLine[]", sources.get(2).getType().getExpression());

        Service service = model.getService("ShopService");
        assertEquals("(customer : Customer, lines : PurchaseLine[]) : Purchase",
            service.getFunction("placePurchase").getSignature().getExpression());
        assertEquals("void", service.getFunction("cancel").getSignature().getReturnType().getExpression());
        // After a load, each structured type reports its guards as checked. The type name serves
        // as the failure message.
        for (Definition definition : model.getStructuredTypes()) {
            assertTrue(((fiber.core.api.type.StructuredType) definition).guardsChecked(), definition.getName());
        }
    }

    @Test
    void loadErrorsAreReportedAtTheirLocationsAndGiveNull() {
        // A failed load returns null and reports every error it found, not only the first. The
        // expected order is not line order, so a change in how the checks are ordered shows up
        // here.
        assertNull(load("src/test/resources/load-errors.fml"));
        assertEquals(Arrays.asList(
            "src/test/resources/load-errors.fml:6:25: unexpected element <colour>",
            "src/test/resources/load-errors.fml:2:37: \"persistent\" of <entity> must be true or false, not \"yes\"",
            "src/test/resources/load-errors.fml:5:40: duplicate member \"id\" of \"A\"",
            "src/test/resources/load-errors.fml:8:21: duplicate definition \"A\""), context.errors);

        context.errors.clear();
        // Unknown types and a mappedBy naming a missing property come out of resolution, again as
        // null plus errors.
        assertNull(load("src/test/resources/unknown-type.fml"));
        assertEquals(Arrays.asList(
            "src/test/resources/unknown-type.fml:4:42: unknown type \"Missing[]\" in \"b\"",
            "src/test/resources/unknown-type.fml:5:53: mappedBy of \"c\" names \"nothing\", which is no data property of A"),
            context.errors);

        context.errors.clear();
        // The Reader overload takes a LocationImpl to name the source in messages. The unclosed
        // entity element makes the XML malformed. Only the prefix is checked, since the rest of
        // the message is the XML parser's own.
        assertNull(new FmlModelLoader().loadModel(new StringReader("<model name='m'>\n<entity name='e'>\n</model>"),
            new LocationImpl("inline.fml"), context));
        assertEquals(1, context.errors.size());
        assertTrue(context.errors.get(0).startsWith("inline.fml:3:3: bad XML: "), context.errors.get(0));
    }
}
