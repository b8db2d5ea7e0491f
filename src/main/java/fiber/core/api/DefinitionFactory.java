/*
 * Builds criteria filters from a location, a name, the criteria expression text and the parameter
 * text.
 */
package fiber.core.api;

import fiber.core.api.entity.CriteriaFilter;

/**
 * Creates model elements for code that adds to a loaded model.
 */
public interface DefinitionFactory {
    CriteriaFilter newCriteriaFilter(Location location, String name, String criteriaExpression, String parameters);
}
