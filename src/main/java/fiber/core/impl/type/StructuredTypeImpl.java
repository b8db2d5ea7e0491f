/*
 * Holds the ordered members of a structured type and answers every member query by scanning that
 * list. Members can be added before or after the structure is built. Once buildStructure has run,
 * addChild takes a new member through the build stages at once, with its own resolver and build
 * context. The built and guardsChecked flags record how far the type has been processed, and
 * annotation validation walks the type first, then its members. Coercion is by identity: a
 * structured type coerces only to itself or to opaque.
 */
package fiber.core.impl.type;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.Variant;
import fiber.core.api.scope.Resolver;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.DefinitionImpl;
import fiber.core.impl.MemberImpl;
import fiber.core.impl.scope.ResolverImpl;
import fiber.core.impl.type.base.OpaqueTypeImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A structured type with named members; used as it is for value types, whose identity is their
 * data properties. Entities and views extend it. Its type expression is its name.
 */
public class StructuredTypeImpl extends DefinitionImpl implements StructuredType {

    /**
     * Declaration order is kept and matters: queries return members in this order, and a view's
     * first source counts as its root.
     */
    protected final List<MemberImpl> members = new ArrayList<MemberImpl>();

    /**
     * Set by buildStructure; from then on addChild processes members as soon as they are added.
     */
    private boolean built;

    /**
     * Holds the result of the most recent checkGuards call.
     */
    private boolean guardsChecked;

    public StructuredTypeImpl(Location location, String name) {
        super(location, name);
    }

    protected Collection<MemberImpl> getMembers() {
        return members;
    }

    public String getExpression() {
        return name;
    }

    public boolean isNumericType() {
        return false;
    }

    public boolean isEntity() {
        return false;
    }

    public boolean isPersistentEntity() {
        return false;
    }

    public boolean isStructuredType() {
        return true;
    }

    public boolean isCollectionType() {
        return false;
    }

    public Type getLeafType() {
        return this;
    }

    public boolean canCoerceTo(Type type) {
        // Identity, not equality: two distinct types with the same name do not coerce to each
        // other.
        return type == this || type == OpaqueTypeImpl.getInstance();
    }

    /**
     * @return the id, data, derived and source properties (not the filters)
     */
    public Collection<Property> getProperties() {
        List<Property> result = new ArrayList<Property>();
        for (MemberImpl member : members) {
            // Filters are Property instances as well, so they have to be excluded explicitly.
            if (member instanceof Property && !(member instanceof Filter)) {
                result.add((Property) member);
            }
        }
        return result;
    }

    /**
     * @return the data properties, which make up a value type's identity
     */
    public Collection<Property> getTypeIdProperties() {
        return select(DataProperty.class, new ArrayList<Property>());
    }

    public Collection<Method> getMethods() {
        return select(Method.class, new ArrayList<Method>());
    }

    public Collection<Variant> getVariants() {
        return select(Variant.class, new ArrayList<Variant>());
    }

    public Filter getFilter(String name) {
        Declaration child = getChildByName(name);
        return child instanceof Filter ? (Filter) child : null;
    }

    public Collection<Filter> getFilters(Filter.Kind kind) {
        List<Filter> result = new ArrayList<Filter>();
        for (Filter filter : select(Filter.class, new ArrayList<Filter>())) {
            // For ALL every filter passes; for IMPLICIT only implicit filters pass, and any other
            // kind selects the non-implicit ones.
            if (kind == Filter.Kind.ALL || filter.isImplicit() == (kind == Filter.Kind.IMPLICIT)) {
                result.add(filter);
            }
        }
        return result;
    }

    /**
     * @return the members of a kind, in declaration order, added to the given list
     */
    @SuppressWarnings("unchecked")
    protected <T, C extends Collection<? super T>> C select(Class<T> kind, C result) {
        for (MemberImpl member : members) {
            // isInstance matches subtypes too, so selecting Property would also pick up filters;
            // getProperties excludes them itself.
            if (kind.isInstance(member)) {
                result.add((T) member);
            }
        }
        return result;
    }

    public Declaration getChildByName(String name) {
        for (MemberImpl member : members) {
            // Linear scan in which the first match wins. equals is called on each member's name,
            // so every member needs a non-null name.
            if (member.getName().equals(name)) {
                return member;
            }
        }
        return null;
    }

    /**
     * Adds a member; one of the name of an implicit filter replaces that filter. Once the type
     * structure is built the member is resolved at once, its errors printed by a new
     * BuildContextImpl.
     *
     * @throws IllegalArgumentException when another member has that name
     */
    public void addChild(Declaration child) {
        MemberImpl member = (MemberImpl) child;
        Declaration existing = getChildByName(member.getName());
        // An explicit member replaces an implicit filter of the same name in place, keeping that
        // filter's position in declaration order.
        if (existing instanceof Filter && ((Filter) existing).isImplicit()) {
            members.set(members.indexOf(existing), member);
        } else if (existing != null) {
            throw new IllegalArgumentException("\"" + name + "\" already has a member named \"" + member.getName() + "\"");
        } else {
            members.add(member);
        }
        // The owner is set in both the add and the replace case, before the member is processed.
        member.setOwner(this);
        // Before the build, or when the type has no model, the member is only stored.
        if (built && model != null) {
            ResolverImpl resolver = new ResolverImpl(model);
            BuildContext buildContext = new BuildContextImpl();
            // The type scope is pushed for the member's terms and popped afterwards, even when a
            // stage fails.
            resolver.pushTypeScope(this);
            // The stages run in order and stop at the first that fails, so guards are checked only
            // on members whose terms were built, parsed and typed.
            if (member.buildStructure(resolver, buildContext) && member.parseTerms(resolver, buildContext)
                && member.typeTerms(resolver, buildContext)) {
                member.checkGuards(resolver, buildContext);
            }
            resolver.popScope();
        }
    }

    public boolean guardsChecked() {
        return guardsChecked;
    }

    @Override
    public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        built = true;
        return super.buildStructure(resolver, buildContext);
    }

    /**
     * Marks the type checked when its guards pass.
     */
    @Override
    public boolean checkGuards(Resolver resolver, BuildContext buildContext) {
        // The flag is overwritten each time, so a later failing check clears it again.
        guardsChecked = super.checkGuards(resolver, buildContext);
        return guardsChecked;
    }

    /**
     * Runs the visit of the type, then those of its members; properties and filters are visited
     * in entities only, as validators take their entity from the resolver.
     */
    public boolean acceptAnnotationValidator(AnnotationValidator validator) {
        boolean ok = visit(validator);
        for (MemberImpl member : members) {
            // Outside entities only non-property members are visited. ok accumulates with &=, so
            // every member is still visited after a failure.
            if (isEntity() || !(member instanceof Property)) {
                ok &= member.acceptAnnotationValidator(validator);
            }
        }
        return ok;
    }

    /**
     * Runs the validator's visit of the type itself.
     */
    protected boolean visit(AnnotationValidator validator) {
        return validator.visitStructuredType(this);
    }
}
