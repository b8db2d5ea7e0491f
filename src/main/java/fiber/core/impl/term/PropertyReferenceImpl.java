package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.type.Type;
import fiber.core.impl.entity.ComputedPropertyImpl;

/**
 * A property of the value of a base term, of the property's type. A computed property not typed
 * yet is typed first.
 */
public class PropertyReferenceImpl extends ReferenceImpl implements PropertyReference {

    private Term baseTerm;

    private final Property property;

    public PropertyReferenceImpl(Location location, Term baseTerm, Property property) {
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
        if (base == null) {
            return null;
        }
        baseTerm = base;
        return typeOf(property, resolver, buildContext);
    }

    /**
     * @return the property's type, typing a computed property first when it is not yet typed
     */
    static Type typeOf(Property property, Resolver resolver, BuildContext buildContext) {
        Type result = property.getType();
        if (result == null && property instanceof ComputedPropertyImpl) {
            result = ((ComputedPropertyImpl) property).typeLate(resolver.getModel(), buildContext);
        }
        return result;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitPropertyReference(this);
    }
}
