/*
 * Holds the name, location and annotations shared by model elements. Annotations are kept as group
 * name to item name to value, both levels in insertion order. A group is created the first time
 * one of its items is set.
 */
package fiber.core.impl;

import fiber.core.api.Annotations;
import fiber.core.api.Location;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named model element at a location, carrying annotation groups in declaration order.
 */
public abstract class AnnotatedImpl implements Annotations {

    protected final Location location;

    protected final String name;

    /**
     * Group name to its items. LinkedHashMap at both levels keeps the order in which groups and
     * items were first set, and iteration over a group follows that order.
     */
    private final Map<String, Map<String, String>> groups = new LinkedHashMap<String, Map<String, String>>();

    protected AnnotatedImpl(Location location, String name) {
        this.location = location;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public Map<String, String> getAnnotationGroup(String group) {
        // Returns the stored map itself, so changes made through it change this element; gives
        // null for a group that was never set.
        return groups.get(group);
    }

    public String getAnnotationItem(String group, String item) {
        Map<String, String> items = groups.get(group);
        return items != null ? items.get(item) : null;
    }

    public void setAnnotationItem(String group, String item, String value) {
        // Setting an existing item replaces its value but keeps its position in the group.
        groups.computeIfAbsent(group, g -> new LinkedHashMap<String, String>()).put(item, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
