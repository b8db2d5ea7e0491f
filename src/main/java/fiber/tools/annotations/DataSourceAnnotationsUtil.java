/*
 * Every lookup reads a DMS annotation item from the entity first and from the model only when the
 * entity has none, so an entity without its own values inherits the model's. The identifier uses a
 * single item, while the match walks the whole item list and stops at the first difference.
 */
package fiber.tools.annotations;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;

/**
 * Reads the data source annotations (DMS group) of an entity, falling back to those of its model.
 */
public class DataSourceAnnotationsUtil
{
    /**
     * The DMS items that together name the data source of an entity.
     */
    private static final String[] DATA_SOURCE_ITEMS = { "datasource", "hibernate-config-file", "hibernate.dialect",
            "hibernate.connection.datasource", "hibernate.connection.url", "hibernate.connection.driver_class" };

    /**
     * @return the entity's DMS datasource annotation, else the model's, else null
     */
    public static String getDataSourceIdentifier(Model model, Entity entity)
    {
        return getDataSourceItem(model, entity, "datasource");
    }

    /**
     * @return true when both entities have the same value, each its own else the model's, for every
     *         data source item
     */
    public static boolean matchDataSourceAnnotations(Model model, Entity entity, Entity other)
    {
        for (String item : DATA_SOURCE_ITEMS)
        {
            String value = getDataSourceItem(model, entity, item);
            String otherValue = getDataSourceItem(model, other, item);
            // Null-aware comparison: two nulls match, and a null against a value does not. For
            // example, an entity with datasource "a" matches another with no datasource when the
            // model's is "a", since the fallback gives both "a".
            if (value == null ? otherValue != null : !value.equals(otherValue))
            {
                return false;
            }
        }
        return true;
    }

    private static String getDataSourceItem(Model model, Entity entity, String item)
    {
        String value = entity.getAnnotationItem("DMS", item);
        return value != null ? value : model.getAnnotationItem("DMS", item);
    }
}
