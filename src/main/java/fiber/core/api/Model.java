/*
 * Root of a loaded model. Its definitions are listed all together, or split into entities,
 * structured types and services, each of which can also be looked up by name. Validators are
 * registered on the model, and isResolved reports whether resolution has taken place.
 */
package fiber.core.api;

import fiber.core.api.entity.Entity;
import fiber.core.api.service.Service;
import fiber.core.api.type.StructuredType;

import java.util.Collection;

/**
 * A loaded model: its definitions, its annotations and the annotation validators run when it is resolved.
 */
public interface Model extends Annotations {
    String getName();
    Location getLocation();
    Collection<Definition> getDefinitions();
    /**
     * A subset of getDefinitions, since Entity extends StructuredType, which extends Definition.
     */
    Collection<Entity> getEntities();
    Entity getEntity(String name);
    /**
     * Also holds the entities and views, because both extend StructuredType.
     */
    Collection<StructuredType> getStructuredTypes();
    StructuredType getStructuredType(String name);
    Collection<Service> getServices();
    Service getService(String name);
    /** Registers a validator that resolution runs over every definition; one per id. */
    void registerAnnotationValidator(AnnotationValidator validator);
    /** @return the registered validator with that id, or null */
    AnnotationValidator getAnnotationValidator(String id);
    boolean isResolved();
    /** Binds names, types expressions and runs the registered validators. */
    /** @return true when resolution reported no error */
    boolean resolve(BuildContext buildContext, boolean force);
}
