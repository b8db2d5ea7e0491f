/*
 * Reads the byStatus and byName criteria filters from examples/model.fml and checks them two ways:
 * TermEvaluator evaluates each term over a plain map with named parameters, and JpqlTermFormatter
 * renders it as a JPQL condition on an alias. One RecordingBuildContext serves loading and
 * formatting, and the final count asserts that neither reported an error.
 */
package fiber.runtime.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fiber.core.api.Model;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.term.Term;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.RecordingBuildContext;
import fiber.gen.filter.JpqlTermFormatter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FilterCriteriaTest {

    private final RecordingBuildContext context = new RecordingBuildContext();

    private final Model model = new FmlModelPersistenceFactory().newModelLoader().loadModel(new File("examples/model.fml"),
        context, true);

    private Term criteria(String entity, String filter) {
        // The cast assumes the named filter is a CriteriaFilter; any other kind fails here with
        // ClassCastException.
        return ((CriteriaFilter) model.getEntity(entity).getFilter(filter)).getCriteriaTerm();
    }

    @Test
    void criteriaFromFmlEvaluateOverAMapAndFormatAsJpql() {
        Term byStatus = criteria("Purchase", "byStatus");
        Map<String, Object> purchase = new HashMap<String, Object>();
        purchase.put("status", "open");
        purchase.put("total", 1500.0);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("wanted", "open");
        params.put("minimum", 1000);
        TermEvaluator evaluator = new TermEvaluator();
        // The status matches wanted and the total 1500.0 exceeds minimum 1000, so the result is
        // true.
        assertEquals(Boolean.TRUE, evaluator.evaluate(purchase, byStatus, params));
        params.put("minimum", 2000);
        // Only the parameter changes: 1500.0 is not above 2000, so the same term now gives false.
        assertEquals(Boolean.FALSE, evaluator.evaluate(purchase, byStatus, params));
        // The alias given to the formatter prefixes every property, and the parameters stay as
        // named placeholders.
        assertEquals("p.status = :wanted and p.total > :minimum", new JpqlTermFormatter("p", context).format(byStatus));

        Term byName = criteria("Customer", "byName");
        params.put("pattern", "ann%");
        // The pattern ann% has to match Anna, which works only once case is ignored.
        evaluator.setCaseSensitive(false);
        assertEquals(Boolean.TRUE, evaluator.evaluate(Map.of("name", "Anna"), byName, params));
        assertEquals("c.name like :pattern", new JpqlTermFormatter("c", context).format(byName));
        assertEquals(0, context.getErrorCount());
    }
}
