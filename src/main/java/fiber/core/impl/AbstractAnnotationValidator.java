/*
 * Base for annotation validators. Every visit, preProcess and postProcess return true, and no
 * groups or items are reported, so a subclass overrides only the element kinds it checks.
 * initialize stores the resolver and build context in protected fields for those overrides to use.
 * getId is not implemented here, so each concrete subclass must supply it.
 */
package fiber.core.impl;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Annotations;
import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.PassthroughFilter;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.type.StructuredType;
import fiber.core.api.view.Source;
import fiber.core.api.view.View;

import java.util.Collection;
import java.util.Collections;

/**
 * A validator that accepts everything: every visit returns true and it knows no annotation
 * groups or items. Subclasses override what they check, reporting to buildContext; the resolver
 * gives the model and, while a type's members are visited, the ambient entity.
 */
public abstract class AbstractAnnotationValidator implements AnnotationValidator {

    /**
     * Null until initialize runs; overrides report their problems through it.
     */
    protected BuildContext buildContext;

    /**
     * Null until initialize runs, so a visit that reads it before then fails.
     */
    protected Resolver resolver;

    /**
     * Must run before any visit that uses the fields; calling it again replaces both.
     */
    public void initialize(Resolver resolver, BuildContext buildContext) {
        this.resolver = resolver;
        this.buildContext = buildContext;
    }

    /**
     * Lets other code reach the resolver; it returns null before initialize.
     */
    public Resolver getResolver() {
        return resolver;
    }

    public boolean preProcess() {
        return true;
    }

    public boolean visitModel(Model model) {
        return true;
    }

    public boolean visitEntity(Entity entity) {
        return true;
    }

    public boolean visitStructuredType(StructuredType type) {
        return true;
    }

    public boolean visitView(View view) {
        return true;
    }

    public boolean visitSource(Source source) {
        return true;
    }

    public boolean visitDataProperty(DataProperty property) {
        return true;
    }

    public boolean visitIdProperty(IdProperty property) {
        return true;
    }

    public boolean visitCriteriaFilter(CriteriaFilter filter) {
        return true;
    }

    public boolean visitPassthroughFilter(PassthroughFilter filter) {
        return true;
    }

    public boolean visitMethod(Method method) {
        return true;
    }

    public boolean visitService(Service service) {
        return true;
    }

    public boolean visitFunction(Function function) {
        return true;
    }

    public boolean postProcess() {
        return true;
    }

    /**
     * Collections.emptyList is immutable, so callers must not add to the result.
     */
    public Collection<String> getAnnotationGroups(Annotations annotationObject) {
        return Collections.emptyList();
    }

    public Collection<String> getItemNames(Annotations annotationObject, String group) {
        return Collections.emptyList();
    }
}
