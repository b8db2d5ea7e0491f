/*
 * Stands for the current element of a source when that source is named inside its own term, so its
 * type is the leaf of the source's type, not the source's type itself. It needs no base and no
 * lookup in the resolver.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.SourceTypeReference;
import fiber.core.api.type.Type;
import fiber.core.api.view.Source;

/**
 * A source named inside its own index or filter term: an element of the source, of its leaf
 * type.
 */
public class SourceTypeReferenceImpl extends ReferenceImpl implements SourceTypeReference {

    private final Source source;

    public SourceTypeReferenceImpl(Location location, Source source) {
        super(location);
        this.source = source;
    }

    public Source getSource() {
        return source;
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        return source.getType().getLeafType();
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitSourceTypeReference(this);
    }
}
