/*
 * A Declaration carrying messages keyed by aspect name and the list of Validation rules it
 * applies.
 */
package fiber.core.api.style;

import fiber.core.api.Declaration;

import java.util.Collection;
import java.util.Map;

/**
 * Presentation and validation rules applied to properties.
 */
public interface Style extends Declaration {
    /** @return the localizable messages of the style by aspect name */
    Map<String, LocalizeableStyleMessage> getMessageAspects();
    Collection<Validation> getValidations();
}
