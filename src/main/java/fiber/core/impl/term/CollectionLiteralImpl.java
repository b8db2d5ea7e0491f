/*
 * Types a literal collection in two passes. The first pass types each element and widens a running
 * common type. The second pass coerces every element to the final common type.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.type.Type;
import fiber.core.impl.type.CollectionTypeImpl;

import java.util.List;

/**
 * [a, b, c]: a collection of the type every element coerces to (opaque[] when empty).
 */
public class CollectionLiteralImpl extends AbstractTermImpl implements CollectionLiteral {

    /**
     * Changed in place while typing, so the list passed in must be modifiable.
     */
    private final List<Term> elements;

    public CollectionLiteralImpl(Location location, List<Term> elements) {
        super(location);
        this.elements = elements;
    }

    public int getSize() {
        return elements.size();
    }

    public Term getElement(int index) {
        return elements.get(index);
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // Starts as null for a non-empty literal, so the first element's type is always adopted.
        Type common = elements.isEmpty() ? resolver.getBaseTypes().getOpaqueType() : null;
        for (int i = 0; i < elements.size(); i++) {
            Term element = typed(elements.get(i), resolver, buildContext);
            if (element == null) {
                // Returns on the first element that cannot be typed, so later elements stay
                // untyped.
                return null;
            }
            elements.set(i, element);
            Type type = element.getType();
            // Adopts the new type when the current common type coerces to it. For `[1, 2.5]`,
            // integer is replaced by double.
            if (common == null || common.canCoerceTo(type)) {
                common = type;
            } else if (!type.canCoerceTo(common)) {
                // For example, `[1, "a"]` fails when neither integer nor string coerces to the
                // other.
                return error(buildContext, "the elements of \"{0}\" have no common type", TermDumper.dump(this));
            }
        }
        // A second pass is needed because earlier elements were checked before the final common
        // type was known. Here 1 is wrapped as a double.
        for (int i = 0; i < elements.size(); i++) {
            elements.set(i, coerce(elements.get(i), common));
        }
        return new CollectionTypeImpl(common);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitCollectionLiteral(this);
    }
}
