/*
 * Yields a view source as a value read from a base term; its type is the source's declared type,
 * given only once the base types successfully.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.SourceReference;
import fiber.core.api.type.Type;
import fiber.core.api.view.Source;

/**
 * A source of a view (the base term) as a value, of the source's type.
 */
public class SourceReferenceImpl extends ReferenceImpl implements SourceReference {

    /**
     * Not final, because typing swaps in the typed base.
     */
    private Term baseTerm;

    private final Source source;

    public SourceReferenceImpl(Location location, Term baseTerm, Source source) {
        super(location);
        this.baseTerm = baseTerm;
        this.source = source;
    }

    public Term getBaseTerm() {
        return baseTerm;
    }

    public String getSourceName() {
        return source.getName();
    }

    public Source getSource() {
        return source;
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        Term base = typed(baseTerm, resolver, buildContext);
        // On failure the untyped base is kept, so TermDumper can still print it in messages.
        baseTerm = base != null ? base : baseTerm;
        // The base's own type is not checked here; for terms built by LateBoundDotReferenceImpl,
        // bindMember has already found the source on the base's structured leaf type.
        return base != null ? source.getType() : null;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitSourceReference(this);
    }
}
