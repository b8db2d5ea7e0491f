/*
 * Binds a name written in an expression to a concrete reference when the term is typed.
 * getCalculatedType uses bindName for a bare name or bindMember for base.name, stores the
 * reference it builds in resolved, and then types that reference for the result. Until then
 * getResolved returns this term, so callers always get a non-null reference. Each typing call
 * binds again and overwrites resolved.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.LateBoundDotReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.api.view.Source;

/**
 * A name, or base.name, as the parser reads it; typing binds it to the reference it names. A
 * bare name is a parameter of the function scope, else a source of the ambient view (the
 * source's element inside its own term), else a property of this. After a base term, the name is
 * a property or source of the base's structured type, or a property of each element of a
 * collection of structured values.
 */
public class LateBoundDotReferenceImpl extends AbstractTermImpl implements LateBoundDotReference {

    private final Term base;

    private final String name;

    /**
     * Null until a typing call finds a binding, and set back to null by a typing call that finds
     * none.
     */
    private Reference resolved;

    public LateBoundDotReferenceImpl(Location location, Term base, String name) {
        super(location);
        this.base = base;
        this.name = name;
    }

    /**
     * @return the term before the dot, or null for a bare name
     */
    public Term getBase() {
        return base;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the bound reference once typed, this reference before
     */
    public Reference getResolved() {
        return resolved != null ? resolved : this;
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // The base is typed before its members are searched, since bindMember needs its type; a
        // base that fails typing gives a null typed term and so no binding.
        resolved = base == null ? bindName(resolver) : bindMember(typed(base, resolver, buildContext));
        if (resolved == null) {
            // An unbound name is reported for a bare name or for a base that has a type; when the
            // base has no type, null comes back with no message of its own.
            return base == null || base.getType() != null
                ? error(buildContext, "unknown name \"{0}\" in \"{1}\"", name, TermDumper.dump(this)) : null;
        }
        return resolved.calculateType(resolver, buildContext) ? resolved.getType() : null;
    }

    private Reference bindName(Resolver resolver) {
        // Parameters are tried first, so a parameter hides a source or property of the ambient
        // type with the same name.
        if (resolver.getParameterType(name) != null) {
            return new ParamReferenceImpl(location, name);
        }
        StructuredType type = resolver.getAmbientType();
        Declaration member = type != null ? type.getChildByName(name) : null;
        if (member instanceof Source) {
            // The ambient source named inside itself means its current element; any other source
            // is reached through this.
            return member == resolver.getAmbientSource() ? new SourceTypeReferenceImpl(location, (Source) member)
                : new SourceReferenceImpl(location, new ThisReferenceImpl(location, type), (Source) member);
        }
        return isProperty(member) ? new PropertyReferenceImpl(location, new ThisReferenceImpl(location, type), (Property) member) : null;
    }

    private Reference bindMember(Term typedBase) {
        if (typedBase == null) {
            return null;
        }
        Type baseType = typedBase.getType();
        Type leaf = baseType.getLeafType();
        // Members are looked up on the leaf type; a leaf that is not structured has no members, so
        // member stays null and nothing binds.
        Declaration member = leaf instanceof StructuredType ? ((StructuredType) leaf).getChildByName(name) : null;
        // Sources bind only on a single structured value; on a collection base only properties
        // bind, each read from every element.
        if (!baseType.isCollectionType() && member instanceof Source) {
            return new SourceReferenceImpl(location, typedBase, (Source) member);
        }
        if (!isProperty(member)) {
            return null;
        }
        return baseType.isCollectionType() ? new CollectionBasedPropertyReferenceImpl(location, typedBase, (Property) member)
            : new PropertyReferenceImpl(location, typedBase, (Property) member);
    }

    /**
     * Filters are excluded although they are properties, so a filter name never binds as a plain
     * property read.
     */
    private static boolean isProperty(Declaration member) {
        return member instanceof Property && !(member instanceof Filter);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitLateBoundDotReference(this);
    }
}
