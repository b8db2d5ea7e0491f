/*
 * Takes the criteria terms of filters on Purchase in library-views.fml and checks two consumers of
 * the same term. JpqlTermFormatter writes it as a JPQL condition under an alias, and TermEvaluator
 * computes it against a map of property values.
 */
package fiber.gen.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fiber.core.api.Model;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.term.Term;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.RecordingBuildContext;
import fiber.runtime.entity.TermEvaluator;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Criteria filters of library-views.fml that compare against constants.
 */
class JpqlTermFormatterTest {

    private final RecordingBuildContext context = new RecordingBuildContext();

    /**
     * JUnit creates a new test instance per method by default, so each test loads its own model
     * and error list.
     */
    private final Model model = new FmlModelPersistenceFactory().newModelLoader()
        .loadModel(new File("src/test/resources/library-views.fml"), context, true);

    private Term criteria(String filter) {
        return ((CriteriaFilter) model.getEntity("Purchase").getFilter(filter)).getCriteriaTerm();
    }

    @Test
    void constantsAreWrittenAsJpqlLiteralsAndEvaluatedAsTheirValues() {
        // Every property reference gets the "p." prefix. String constants are single-quoted and
        // numbers are written bare.
        assertEquals("p.status = 'open' and p.total > 1000", new JpqlTermFormatter("p", context).format(criteria("bigOpen")));
        // The quote inside the constant is doubled, so "it's%" becomes 'it''s%', and negation is
        // written as "not like".
        assertEquals("p.status not like 'it''s%'", new JpqlTermFormatter("p", context).format(criteria("quoted")));
        assertEquals("p.status <> 'closed'", new JpqlTermFormatter("p", context).format(criteria("notClosed")));
        assertEquals(List.of(), context.errors);

        // None of these filters reads a parameter, so an empty parameter map is enough.
        TermEvaluator evaluator = new TermEvaluator();
        Map<String, Object> params = Map.of();
        assertEquals(Boolean.TRUE, evaluator.evaluate(Map.of("status", "open", "total", 1500.0), criteria("bigOpen"), params));
        // A total of 900.0 fails "> 1000" while 1500.0 passes, with the status the same in both
        // cases.
        assertEquals(Boolean.FALSE, evaluator.evaluate(Map.of("status", "open", "total", 900.0), criteria("bigOpen"), params));
        // "it's late" matches the pattern, so the negated like gives false.
        assertEquals(Boolean.FALSE, evaluator.evaluate(Map.of("status", "it's late"), criteria("quoted"), params));
        // The "all" filter is true even for an empty property map.
        assertEquals(Boolean.TRUE, evaluator.evaluate(Map.of(), criteria("all"), params));
    }
}
