package com.adobe.model.core.validators;

import fiber.core.api.AnnotationValidator;

/**
 * ValidatorRepository calls getNewValidatorInstance on every query, so each call should give a
 * fresh validator or null.
 */
public interface IValidatorConfiguration
{
    /**
     * Get the ID of the validator
     * @return the id of the validator
     */
    String getId();
    
    /**
     * Get the name of the validator
     * @return the name 
     */
    String getName();
    
    /**
     * @return A new instance of the validator
     */
    AnnotationValidator getNewValidatorInstance();
}
