/*
 * A StructuredType that adds the collection of Source declarations of the view.
 */
package fiber.core.api.view;

import fiber.core.api.type.StructuredType;

import java.util.Collection;

/**
 * A structured type whose properties are computed from sources.
 */
public interface View extends StructuredType {
    Collection<Source> getSources();
}
