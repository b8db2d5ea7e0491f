/*
 * Types a read of a property from a base term. It first types the base, then keeps the resolved
 * form of that base in place of the original. It then takes the property's declared type, typing a
 * computed property on demand when it has none yet. Subclasses build their own result type from
 * what `getPropertyType` returns.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.impl.entity.ComputedPropertyImpl;

/**
 * A property read from the value of a base term: the base and the property, and the property's type
 * once the base is typed.
 */
public abstract class AbstractPropertyReferenceImpl extends ReferenceImpl {

    /**
     * Not final, because typing replaces the base with its resolved form.
     */
    private Term baseTerm;

    private final Property property;

    protected AbstractPropertyReferenceImpl(Location location, Term baseTerm, Property property) {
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

    /**
     * Types the base term, then gives the property's type, typing a computed property first when it
     * is not yet typed.
     * @return the property's type, or null when the base or the property has none
     */
    protected Type getPropertyType(Resolver resolver, BuildContext buildContext) {
        Term base = typed(baseTerm, resolver, buildContext);
        if (base == null) {
            return null;
        }
        // The resolved base is stored so that later reads, such as `children` and dumps, see the
        // bound term rather than the late-bound reference.
        baseTerm = base;
        Type result = property.getType();
        // A computed property may be referenced before its own typing has run, so its type is
        // calculated here against the model instead of failing.
        if (result == null && property instanceof ComputedPropertyImpl) {
            result = ((ComputedPropertyImpl) property).typeLate(resolver.getModel(), buildContext);
        }
        return result;
    }
}
