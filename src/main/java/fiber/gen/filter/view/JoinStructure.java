/*
 * A plain holder with public fields and no constructor or checks; each field is assigned directly
 * and stays null until set, the join type and cardinality included.
 */
package fiber.gen.filter.view;

import fiber.core.api.entity.DataProperty;
import fiber.core.api.view.Source;

/**
 * One join of a view query: from baseSource along the association path jpqlChain (JPQL text
 * starting with the base source's name) to targetSource, with the join type and the
 * association's cardinality.
 */
public class JoinStructure {

    /**
     * The JPQL join types a view query uses.
     */
    public enum JoinType {
        LEFT, RIGHT
    }

    public Source baseSource;
    public Source targetSource;
    public JoinType type;
    public String jpqlChain;
    public DataProperty.AssociationCardinality cardinality;
}
