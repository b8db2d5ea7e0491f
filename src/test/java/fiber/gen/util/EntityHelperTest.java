/*
 * Loads library-ids.fml and checks EntityHelper's primitive identity closure for entities whose
 * ids reach through other entities. closure() flattens each column's result into "expression, null
 * test" strings in a sorted map, so one equality assertion covers column names, property paths and
 * the missing() conditions together.
 */
package fiber.gen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import fiber.core.api.Model;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.RecordingBuildContext;
import fiber.core.impl.term.TermDumper;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * EntityHelper's primitive identity closure on the entities of library-ids.fml.
 */
class EntityHelperTest {

    private final RecordingBuildContext context = new RecordingBuildContext();

    /**
     * JUnit creates a new instance for each test, so every test gets its own model and error
     * context.
     */
    private final Model model = new FmlModelPersistenceFactory().newModelLoader()
        .loadModel(new File("src/test/resources/library-ids.fml"), context, true);

    /** @return column name to "path, missing test" */
    private Map<String, String> closure(String entity, boolean includeOwn) {
        // A null model means loading failed, and the collected errors explain why.
        assertNotNull(model, context.errors.toString());
        Map<String, String> columns = new TreeMap<String, String>();
        for (Map.Entry<String, PrimitiveIdInfoBean> column : EntityHelper
            .getPrimitiveIdentityPropertiesClosure(model.getEntity(entity), model, includeOwn).entrySet()) {
            columns.put(column.getKey(), TermDumper.dump(column.getValue().getExpressionTerm()) + ", "
                + TermDumper.dump(column.getValue().getNullTestTerm()));
        }
        return columns;
    }

    @Test
    void theClosureOfAStructuredIdNamesTheNestedPrimitiveColumns() {
        Map<String, String> expected = new TreeMap<String, String>();
        // Each nesting step adds a missing() test joined by or, so this column reached through
        // shelf and store tests both.
        expected.put("shelf_store_chain", "shelf.store.chain, missing(shelf) or missing(shelf.store)");
        expected.put("shelf_store_number", "shelf.store.number, missing(shelf) or missing(shelf.store)");
        expected.put("shelf_position", "shelf.position, missing(shelf)");
        expected.put("slot", "slot, false");
        // The entity's own primitive id needs no navigation, so its null test is the constant
        // false.
        assertEquals(expected, closure("Bin", true));
        // With includeOwn false only the own column slot disappears, while the columns reached
        // through shelf remain.
        expected.remove("slot");
        assertEquals(expected, closure("Bin", false));
    }

    @Test
    void joinColumnsOfTheStructuredIdNameItsPrimitiveColumns() {
        Map<String, String> expected = new TreeMap<String, String>();
        // These column names differ from the underscore-joined paths seen for Bin, and the
        // expressions still follow store.chain and store.number.
        expected.put("STORE_CHAIN", "store.chain, missing(store)");
        expected.put("STORE_NO", "store.number, missing(store)");
        expected.put("position", "position, false");
        assertEquals(expected, closure("Shelf", true));

        expected.clear();
        // Crate's columns take their own names, yet the paths and missing() tests still nest
        // through shelf and store.
        expected.put("CHAIN", "shelf.store.chain, missing(shelf) or missing(shelf.store)");
        expected.put("STORE", "shelf.store.number, missing(shelf) or missing(shelf.store)");
        expected.put("POS", "shelf.position, missing(shelf)");
        assertEquals(expected, closure("Crate", true));
    }
}
