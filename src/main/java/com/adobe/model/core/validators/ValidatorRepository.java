package com.adobe.model.core.validators;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Annotations;
import fiber.tools.annotations.ServerAnnotationValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Repository for {@code AnnotationValidator} objects
 */
public final class ValidatorRepository
{
    /**
     * Created eagerly when the class loads. Configurations added later are seen by all users of
     * this instance.
     */
    private final static ValidatorRepository repository = new ValidatorRepository();

    private List<IValidatorConfiguration> config = new ArrayList<IValidatorConfiguration>();

    /**
     * Constructor
     */
    protected ValidatorRepository()
    {
        // prevent direct instantiation
    }

    /**
     * get the repo singleton
     * @return the singleton
     */
    public static ValidatorRepository getInstance()
    {
        return repository;
    }

    /**
     * Get the validators
     * 
     * @return An array of {@code AnnotationValidators}
     */
    public AnnotationValidator[] getValidators()
    {
        List<AnnotationValidator> vs = new ArrayList<AnnotationValidator>();
        // Classes already taken, so only the first configuration of each validator class
        // contributes one; later ones are dropped.
        List<Class<? extends AnnotationValidator>> c = new ArrayList<Class<? extends AnnotationValidator>>();
        for(IValidatorConfiguration cfg : config)
        {
            // Each call builds new instances. Null from a failed creation is skipped, as is the
            // exact ServerAnnotationValidator class; equals on the class lets subclasses through.
            AnnotationValidator v = cfg.getNewValidatorInstance();
            //Ignore validators that could not be created, the generic server validator and duplicate instances of same class
            if(v != null && !v.getClass().equals(ServerAnnotationValidator.class))
            {
                int idx = c.indexOf(v.getClass());
                if(idx == -1)
                {
                    vs.add(v);
                    c.add(v.getClass());
                }
            }
        }
        return vs.toArray(new AnnotationValidator[vs.size()]);
    }

    /**
     * Get the known annotation groups from all the validators
     * 
     * @param annotations
     *            The annotations item for which valid groups should be retrieved
     * @return An array of {@code String} objects representing the group names
     */
    public String[] getAnnotationGroups(Annotations annotations)
    {
        List<String> groups = new ArrayList<String>();

        for(IValidatorConfiguration cfg : config)
        {
            // Unlike getValidators, this includes ServerAnnotationValidator and repeated classes;
            // duplicates are removed by group name instead.
            AnnotationValidator v = cfg.getNewValidatorInstance();
            if(v != null)
            {
                addCollectionToList(v.getAnnotationGroups(annotations), groups);
            }
        }

        return groups.toArray(new String[groups.size()]);
    }

    /**
     * Get the valid keys or values for the specified annotations group name
     * 
     * @param annotations
     *            The {@code Annotations} object for which valid keys/values should be derived
     * @param group
     *            the name of the group for which keys and values should be
     *            retrieved
     * @return An array of {@code String} objects representing the key/value
     *         names
     */
    public String[] getItemNames(Annotations annotations, String group)
    {
        List<String> values = new ArrayList<String>();

        for(IValidatorConfiguration cfg : config)
        {
            AnnotationValidator v = cfg.getNewValidatorInstance();
            if(v != null)
            {
                addCollectionToList(v.getItemNames(annotations, group), values);
            }
        }
        return values.toArray(new String[values.size()]);
    }
    
    /**
     * Add a collection to a list of strings without adding duplicate values
     * @param collection The values to add (can be {@code null})
     * @param list The list to add to
     */
    private void addCollectionToList(Collection<String> collection, List<String> list)
    {
        // Keeps first-seen order, e.g. [a, b] plus {b, c} gives [a, b, c]. A null collection adds
        // nothing.
        if (collection != null)
        {
            for (String c : collection)
            {
                int idx = list.indexOf(c);
                if (idx == -1)
                {
                    list.add(c);
                }
            }
        }
    }
    
    /**
     * Add a validator configuration to the repo
     * @param cfg the validator configuration
     */
    public void addValidatorConfiguration(IValidatorConfiguration cfg)
    {
        // contains uses equals. ValidatorConfig does not override it, so only the same instance
        // counts as a duplicate, and two configs with one id are both kept.
        if(!config.contains(cfg))
        {
            config.add(cfg);
        }
    }
}
