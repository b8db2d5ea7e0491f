package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.CollectionBasedPropertyReference;
import fiber.core.api.type.Type;
import fiber.core.impl.type.CollectionTypeImpl;

/**
 * A property of every element of a collection: a collection of the property's type, or the
 * property's own collection type when it is one (so orders.lines gives LineItem[]).
 */
public class CollectionBasedPropertyReferenceImpl extends ReferenceImpl implements CollectionBasedPropertyReference {

    private Term baseTerm;

    private final Property property;

    public CollectionBasedPropertyReferenceImpl(Location location, Term baseTerm, Property property) {
        super(location);
        this.baseTerm = baseTerm;
        this.property = property;
    }

    public Term getBaseTerm() {
        return baseTerm;
    }

    public String getPropertyName() {
        return property.getName();
    }

    public Property getProperty() {
        return property;
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        Term base = typed(baseTerm, resolver, buildContext);
        Type result = base != null ? PropertyReferenceImpl.typeOf(property, resolver, buildContext) : null;
        if (result == null) {
            return null;
        }
        baseTerm = base;
        return result.isCollectionType() ? result : new CollectionTypeImpl(result);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitCollectionBasedPropertyReference(this);
    }
}
