/*
 * Three collections, filled in any order through the add methods. The getters return the same
 * objects, not copies, so changes made through them show up here.
 */
package fiber.gen.filter.view;

import fiber.core.api.view.Source;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The structure of a JPQL query over the sources of a view, as QueryStructureBuilder records it:
 * the sources that are plainly selected from, the joins between sources, and the sources the
 * query groups by. Each is kept in the order it was added.
 */
public class QueryStructure {

    // ----------------------------------------------------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------------------------------------------------

    protected final List<Source> fromSources = new ArrayList<Source>();
    /**
     * Joins are listed in insertion order, duplicates included.
     */
    protected final List<JoinStructure> joinStructures = new ArrayList<JoinStructure>();
    // A source grouped by several joins is grouped once.
    protected final Collection<Source> groupedSources = new LinkedHashSet<Source>();

    // ----------------------------------------------------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------------------------------------------------

    public void addFromSource(Source source) {
        // A List: the same source added twice is listed twice.
        fromSources.add(source);
    }

    public void addJoinStructure(JoinStructure join) {
        joinStructures.add(join);
    }

    public void addGroupedSource(Source source) {
        // Adding a source already present changes nothing, and the source keeps the position of
        // its first add.
        groupedSources.add(source);
    }

    public List<Source> getFromSources() {
        return fromSources;
    }

    public List<JoinStructure> getJoinStructures() {
        return joinStructures;
    }

    public Collection<Source> getGroupedSources() {
        return groupedSources;
    }
}
