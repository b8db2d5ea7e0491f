/*
 * A view source is a Declaration with the Type it draws from and two terms, the index term and the
 * filter term. Both are typed inside Resolver.pushSourceScope.
 */
package fiber.core.api.view;

import fiber.core.api.Declaration;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;

/**
 * A source of a view: a type, with the index or filter term that selects from it.
 */
public interface Source extends Declaration {
    Type getType();
    Term getIndexTerm();
    Term getFilterTerm();
    /** @return true for the view's root source: the first one, which the others are joined to */
    boolean isRoot();
}
