/*
 * Types a property read across every element of a collection. It takes the property's type from
 * the shared property-reference logic and then lifts that type to a collection.
 */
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
public class CollectionBasedPropertyReferenceImpl extends AbstractPropertyReferenceImpl implements CollectionBasedPropertyReference {

    public CollectionBasedPropertyReferenceImpl(Location location, Term baseTerm, Property property) {
        super(location, baseTerm, property);
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        Type result = getPropertyType(resolver, buildContext);
        if (result == null) {
            return null;
        }
        // A string property gives `string[]`, while a property already typed `LineItem[]` stays
        // `LineItem[]`, not `LineItem[][]`.
        return result.isCollectionType() ? result : new CollectionTypeImpl(result);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitCollectionBasedPropertyReference(this);
    }
}
