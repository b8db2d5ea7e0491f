/*
 * Reads a property from a base term's value, handing typing wholly to getPropertyType in the
 * shared property-reference base class. LateBoundDotReferenceImpl builds it for a single
 * structured base, and TermFactoryImpl builds it for a property chosen directly.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.type.Type;

/**
 * A property of the value of a base term, of the property's type. A computed property not typed
 * yet is typed first.
 */
public class PropertyReferenceImpl extends AbstractPropertyReferenceImpl implements PropertyReference {

    public PropertyReferenceImpl(Location location, Term baseTerm, Property property) {
        super(location, baseTerm, property);
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        return getPropertyType(resolver, buildContext);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitPropertyReference(this);
    }
}
