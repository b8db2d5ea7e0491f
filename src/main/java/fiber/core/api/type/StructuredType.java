/*
 * A Type that is also a Definition, holding properties, methods, variants and filters as named
 * children. getChildByName searches every member kind by one name, and addChild adds a member to
 * the type.
 */
package fiber.core.api.type;

import fiber.core.api.Declaration;
import fiber.core.api.Definition;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.Variant;

import java.util.Collection;

/**
 * A type with named members: an entity, a value type or a view.
 */
public interface StructuredType extends Type, Definition {
    Collection<Property> getProperties();
    Collection<Property> getTypeIdProperties();
    Collection<Method> getMethods();
    Collection<Variant> getVariants();
    Filter getFilter(String name);
    /**
     * Kind chooses all filters, only the declared ones, or only the implicit ones.
     */
    Collection<Filter> getFilters(Filter.Kind kind);
    /** @return the member of that name (property, filter, method, variant, source), or null */
    Declaration getChildByName(String name);
    void addChild(Declaration child);
    /** @return true once resolution has checked this type */
    boolean guardsChecked();
}
