/*
 * Types an indexed read. It types the base and the index, stores their resolved forms, and then
 * requires a collection base and an integer index, giving the collection's element type.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.type.CollectionType;
import fiber.core.api.type.Type;

/**
 * base[index]: the element at an integer index of a collection.
 */
public class IndexLookupImpl extends AbstractTermImpl implements IndexLookup {

    private Term base;

    private Term index;

    public IndexLookupImpl(Location location, Term base, Term index) {
        super(location);
        this.base = base;
        this.index = index;
    }

    public Term getBase() {
        return base;
    }

    public Term getIndex() {
        return index;
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // Both are typed before either result is checked, so errors in each are reported.
        Term typedBase = typed(base, resolver, buildContext);
        Term typedIndex = typed(index, resolver, buildContext);
        if (typedBase == null || typedIndex == null) {
            return null;
        }
        base = typedBase;
        index = typedIndex;
        // An identity test with the integer base type, so other numeric index types are rejected
        // rather than coerced.
        if (!base.getType().isCollectionType() || index.getType() != resolver.getBaseTypes().getIntegerType()) {
            return error(buildContext, "\"{0}\" needs a collection and an integer index, not {1} and {2}", TermDumper.dump(this),
                base.getType().getExpression(), index.getType().getExpression());
        }
        // The cast is guarded by the `isCollectionType` check above.
        return ((CollectionType) base.getType()).getElementType();
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitIndexLookup(this);
    }
}
