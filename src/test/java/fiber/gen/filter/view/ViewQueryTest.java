/*
 * Turns the sources of views in library-views.fml into a QueryStructure and prints its from
 * sources, joins and grouped sources as lines for comparison. It also formats each view property's
 * source term with ViewJpqlTermFormatter, and checks that a join with no association on either
 * side is rejected.
 */
package fiber.gen.filter.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fiber.core.api.Model;
import fiber.core.api.entity.Property;
import fiber.core.api.view.Source;
import fiber.core.api.view.SourceProperty;
import fiber.core.api.view.View;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.RecordingBuildContext;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * QueryStructureBuilder and ViewJpqlTermFormatter on the views of library-views.fml.
 */
class ViewQueryTest {

    private final RecordingBuildContext context = new RecordingBuildContext();

    private final Model model = new FmlModelPersistenceFactory().newModelLoader()
        .loadModel(new File("src/test/resources/library-views.fml"), context, true);

    private View view(String name) {
        // The model field cannot assert while it is initialised, so a failed load surfaces here
        // with the collected errors.
        assertNotNull(model, context.errors.toString());
        return (View) model.getStructuredType(name);
    }

    /** @return "from X", one "TYPE chain base>target CARDINALITY" per join, then "group by ..." */
    private List<String> build(String viewName) {
        QueryStructure query = new QueryStructure();
        // The builder fills the QueryStructure passed to its constructor, and the lines below only
        // read it back.
        new QueryStructureBuilder(query).build(view(viewName).getSources());
        List<String> lines = new ArrayList<String>();
        lines.add("from " + names(query.getFromSources()));
        for (JoinStructure join : query.getJoinStructures()) {
            // Each join is printed as its type, its JPQL path, "base>target" source names and its
            // cardinality.
            lines.add(join.type + " " + join.jpqlChain + " " + join.baseSource.getName() + ">" + join.targetSource.getName() + " "
                + join.cardinality);
        }
        lines.add("group by " + names(query.getGroupedSources()));
        return lines;
    }

    private static List<String> names(Iterable<Source> sources) {
        List<String> names = new ArrayList<String>();
        for (Source source : sources) {
            names.add(source.getName());
        }
        return names;
    }

    @Test
    void joinsThroughToOneAndToManyAssociationsAreRecordedWithTypesAndGroupedSources() {
        // Away from the root the joins are LEFT; the many-to-many join from the root groups by it.
        assertEquals(List.of("from [p]", "LEFT p.customer p>c MANY_TO_ONE", "LEFT p.tags p>tags MANY_TO_MANY", "group by [p]"),
            build("PurchaseTags"));
        // A to-one join into the root (written through the ids) is a RIGHT join grouped by the root.
        assertEquals(List.of("from [c]", "RIGHT p.customer p>c MANY_TO_ONE", "LEFT p.lines p>lines ONE_TO_MANY", "group by [c]"),
            build("CustomerLines"));
    }

    @Test
    void anEqualityJoinWithNoAssociationOnEitherSideIsRejected() {
        // Any RuntimeException is accepted, and only the start of its message is checked.
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> build("Unjoined"));
        assertTrue(thrown.getMessage().startsWith("At least one side of an equality expression must traverse"), thrown.getMessage());
    }

    @Test
    void sourcePropertiesRenderAsJpqlConcatenationsAdditionsAndAggregates() {
        // Map equality ignores order, so LinkedHashMap only keeps a failure report in view order.
        Map<String, String> jpql = new LinkedHashMap<String, String>();
        for (String viewName : new String[] {"PurchaseTags", "CustomerLines"}) {
            for (Property property : view(viewName).getProperties()) {
                // Every property of these views must be a SourceProperty, or the cast throws
                // ClassCastException.
                jpql.put(property.getName(), new ViewJpqlTermFormatter(context).format(((SourceProperty) property).getSourceTerm()));
            }
        }
        Map<String, String> expected = new LinkedHashMap<String, String>();
        // CONCAT is nested because each call takes two arguments, and the apostrophe in the
        // literal is doubled.
        expected.put("label", "CONCAT(CONCAT(c.name,'''s '),p.status)");
        expected.put("tagCount", "COUNT(tags)");
        expected.put("total", "SUM(lines.price)");
        expected.put("most", "MAX(lines.quantity)");
        expected.put("least", "MIN(lines.price)");
        expected.put("average", "AVG(lines.price)");
        expected.put("size", "COUNT(lines)");
        // A plain path and an aggregate can be mixed in one arithmetic expression.
        expected.put("totalPlusSize", "p.total + COUNT(lines)");
        assertEquals(expected, jpql);
        assertEquals(List.of(), context.errors);
    }
}
