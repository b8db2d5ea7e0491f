/*
 * Pairs a validator's id and name with its class and builds validator instances on demand by
 * reflection, logging any failure and returning null instead.
 */
package com.adobe.model.core.validators;

import com.adobe.model.core.FiberCorePlugin;

import fiber.core.api.AnnotationValidator;

import java.text.MessageFormat;

public class ValidatorConfig implements IValidatorConfiguration
{
    private String id;
    private String name;
    private Class<AnnotationValidator> clazz;

    public ValidatorConfig(String id, String name, Class<AnnotationValidator> clazz)
    {
        this.id = id;
        this.name = name;
        this.clazz = clazz;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Each call makes a new instance through the class's no-argument constructor, so no state is
     * shared between instances; a null result means construction failed, and callers must check
     * for it.
     */
    public AnnotationValidator getNewValidatorInstance()
    {
        AnnotationValidator retval = null;
        try
        {
            retval = clazz.newInstance();
        }
        catch (InstantiationException e)
        {
            // The class name fills the pattern's first argument, so the log names the class that
            // could not be created.
            FiberCorePlugin.getDefault().log(MessageFormat.format(Messages.ValidatorConfig_0, clazz.getName()), e);
        }
        catch (IllegalAccessException e)
        {
            FiberCorePlugin.getDefault().log(MessageFormat.format(Messages.ValidatorConfig_1, clazz.getName()), e);
        }
        return retval;
    }
}
