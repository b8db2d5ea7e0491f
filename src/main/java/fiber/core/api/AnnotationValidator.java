/*
 * Declares the callbacks of one model annotation check. initialize hands it a Resolver and a
 * BuildContext, and each visit method takes one kind of model element and answers with a boolean.
 * getAnnotationGroups and getItemNames report which groups and items the check recognises on an
 * Annotations element. Service.acceptAnnotationValidator is one caller that drives these visits.
 */
package fiber.core.api;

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

/**
 * Checks the annotations of a model; resolution calls preProcess, a visit of every definition and member, then postProcess.
 */
public interface AnnotationValidator {
    /**
     * Model.getAnnotationValidator finds a validator by this id.
     */
    String getId();
    /** Hands the validator the resolver and build context of the resolution that runs it. */
    void initialize(Resolver resolver, BuildContext buildContext);
    /**
     * Runs before any visit method, as postProcess runs after the last one; both return a boolean
     * like the visits.
     */
    boolean preProcess();
    boolean visitModel(Model model);
    boolean visitEntity(Entity entity);
    boolean visitStructuredType(StructuredType type);
    boolean visitView(View view);
    boolean visitSource(Source source);
    boolean visitDataProperty(DataProperty property);
    boolean visitIdProperty(IdProperty property);
    boolean visitCriteriaFilter(CriteriaFilter filter);
    boolean visitPassthroughFilter(PassthroughFilter filter);
    boolean visitMethod(Method method);
    boolean visitService(Service service);
    boolean visitFunction(Function function);
    boolean postProcess();
    /** @return the annotation group names this validator knows for the element */
    Collection<String> getAnnotationGroups(Annotations annotationObject);
    /** @return the item names this validator knows for a group of the element */
    Collection<String> getItemNames(Annotations annotationObject, String group);
}
