/*
 * Loads one model per instance and resolves it either with a recording validator, to check the
 * order of visits, or with LCESAnnotationValidator, to check the error it reports. Recorder logs
 * each visit along with the resolver's ambient entity.
 */
package fiber.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fiber.core.api.Declaration;
import fiber.core.api.Model;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Method;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.type.StructuredType;
import fiber.core.api.view.Source;
import fiber.core.api.view.View;
import fiber.tools.annotations.LCESAnnotationValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ValidatorWalkTest {

    private final RecordingBuildContext context = new RecordingBuildContext();

    /**
     * JUnit creates a new instance for each test method, so a validator registered in one test
     * never reaches the other's model.
     */
    private final Model model = new FmlModelPersistenceFactory().newModelLoader().loadModel(new File("src/test/resources/lces.fml"),
        context);

    /** Records each visit with the name visited and the ambient entity. */
    static class Recorder extends AbstractAnnotationValidator {
        final List<String> visits = new ArrayList<String>();

        public String getId() {
            return "recorder";
        }

        private boolean record(String visit, String name) {
            // The ambient entity is null for visits outside an entity, such as type V or service
            // S, so those get no " in" suffix.
            Entity ambient = getResolver().getAmbientEntity();
            visits.add(visit + " " + name + (ambient != null ? " in " + ambient.getName() : ""));
            return true;
        }

        private boolean record(String visit, Declaration declaration) {
            return record(visit, declaration.getName());
        }

        @Override
        public boolean preProcess() {
            return record("pre", "-");
        }

        @Override
        public boolean visitModel(Model model) {
            return record("model", model.getName());
        }

        @Override
        public boolean visitEntity(Entity entity) {
            return record("entity", entity.getName());
        }

        @Override
        public boolean visitStructuredType(StructuredType type) {
            return record("type", type.getName());
        }

        @Override
        public boolean visitView(View view) {
            return record("view", view.getName());
        }

        @Override
        public boolean visitSource(Source source) {
            return record("source", source);
        }

        @Override
        public boolean visitIdProperty(IdProperty property) {
            return record("id", property);
        }

        @Override
        public boolean visitDataProperty(DataProperty property) {
            return record("data", property);
        }

        @Override
        public boolean visitCriteriaFilter(CriteriaFilter filter) {
            return record("criteria", filter);
        }

        @Override
        public boolean visitMethod(Method method) {
            return record("method", method);
        }

        @Override
        public boolean visitService(Service service) {
            return record("service", service.getName());
        }

        @Override
        public boolean visitFunction(Function function) {
            return record("function", function);
        }

        @Override
        public boolean postProcess() {
            // Records and then returns false; this alone makes model.resolve return false in the
            // first test while the context stays free of errors.
            return !record("post", "-");
        }
    }

    @Test
    void aRegisteredValidatorVisitsEveryDefinitionAndDeclaredMemberInItsScope() {
        Recorder recorder = new Recorder();
        model.registerAnnotationValidator(recorder);
        assertFalse(model.resolve(context, false));
        // The order is pre, model, then each definition followed by its declared members before
        // the next one. A and B are their own ambient entity, view W is followed by source a,
        // service S by function f, and post comes last.
        assertEquals(Arrays.asList("pre -", "model Lces", "entity A in A", "id id in A", "data b in A", "criteria byB in A",
            "method m in A", "type V", "entity B in B", "id id in B", "view W", "source a", "service S", "function f",
            "post -"), recorder.visits);
        assertEquals(Arrays.asList(), context.errors);
    }

    @Test
    void lcesValidatorRegisteredAfterResolutionReportsABadDbUpdateMode() {
        // The model first resolves cleanly; registering afterwards marks it unresolved, so the
        // next resolve runs the new validator.
        assertTrue(model.resolve(context, false));
        model.registerAnnotationValidator(new LCESAnnotationValidator());
        assertFalse(model.isResolved());
        assertFalse(model.resolve(context, false));
        assertEquals(1, context.errors.size());
        assertTrue(context.errors.get(0).startsWith("src/test/resources/lces.fml:1:20: The annotation \"db_update_mode\" must have"),
            context.errors.get(0));
    }
}
