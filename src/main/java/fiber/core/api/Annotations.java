package fiber.core.api;

import java.util.Map;

/**
 * Named groups of annotation items (group name to item name to value) carried by a model element.
 */
public interface Annotations {
    /** @return the items of the named group, or null when the element has no such group */
    Map<String, String> getAnnotationGroup(String group);
    /** @return the value of an item of a group, or null when absent */
    String getAnnotationItem(String group, String item);
    /** Sets an item of a group, creating the group when needed. */
    void setAnnotationItem(String group, String item, String value);
}
