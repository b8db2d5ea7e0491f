/*
 * A stored property. Phase 0 binds its type and its mappedBy partner. Phase 2, after all types are
 * bound, checks that the partner points back at the owner. getAssociationCardinality derives the
 * relation from whether this side is a collection and from its partner: the mappedBy property if
 * one is named, otherwise a property of the target entity whose mappedBy is this one.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.scope.Resolver;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;

/**
 * A stored property. It is an association when its type, or the element type of its collection
 * type, is a persistent entity: to one for an entity type, to many for a collection. mappedBy
 * names the property of the other entity that maps the association; the two sides make its
 * cardinality (a to-one side without a partner is many-to-one, a to-many one one-to-many).
 */
public class DataPropertyImpl extends PropertyImpl implements DataProperty {

    protected final String typeExpression;

    protected Type type;

    protected int length;

    protected boolean optional;

    protected boolean version;

    /**
     * The partner property's name on the target entity, as written; buildStructure binds it into
     * mappedBy.
     */
    protected String mappedByName;

    /**
     * Null when no mappedBy is named, and before binding.
     */
    protected DataProperty mappedBy;

    public DataPropertyImpl(Location location, String name, String typeExpression) {
        super(location, name);
        this.typeExpression = typeExpression;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public void setVersion(boolean version) {
        this.version = version;
    }

    public void setMappedByName(String mappedByName) {
        this.mappedByName = mappedByName;
    }

    public Type getType() {
        return type;
    }

    public Type getDeclaredType() {
        return type;
    }

    /**
     * @return the maximum length, 0 for none
     */
    public int getLength() {
        return length;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isVersion() {
        return version;
    }

    public boolean isId() {
        return false;
    }

    @Override
    public boolean isData() {
        return true;
    }

    @Override
    public boolean isAssociation() {
        // Uses the leaf type, so a collection of entities is an association too.
        return type != null && type.getLeafType().isPersistentEntity();
    }

    public DataProperty getMappedByProperty() {
        return mappedBy;
    }

    public AssociationCardinality getAssociationCardinality() {
        if (!isAssociation()) {
            return AssociationCardinality.NONE;
        }
        DataProperty partner = mappedBy;
        // Searches only when no partner is named. The first data property of the target that names
        // this one wins.
        for (DataProperty other : ((Entity) type.getLeafType()).getDataProperties()) {
            if (partner == null && other.getMappedByProperty() == this) {
                partner = other;
            }
        }
        // Example: Order.lines is a collection of Line with mappedBy "order", and Line.order has
        // type Order. For lines the partner is Line.order, which is not to-many, giving
        // ONE_TO_MANY. For order the search finds lines, which is to-many, giving MANY_TO_ONE.
        boolean partnerToMany = partner != null && partner.getType().isCollectionType();
        if (type.isCollectionType()) {
            return partnerToMany ? AssociationCardinality.MANY_TO_MANY : AssociationCardinality.ONE_TO_MANY;
        }
        // A to-one side is ONE_TO_ONE only with a to-one partner. Without a partner, or with a
        // to-many partner, it is MANY_TO_ONE.
        return partner != null && !partnerToMany ? AssociationCardinality.ONE_TO_ONE : AssociationCardinality.MANY_TO_ONE;
    }

    /**
     * Binds the type and the mappedBy property.
     */
    @Override
    public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        boolean ok = super.buildStructure(resolver, buildContext);
        type = bindType(typeExpression, resolver, buildContext);
        // Cleared first, so a repeated phase 0 (buildStructure, then resolve) never keeps an
        // earlier partner.
        mappedBy = null;
        if (type == null || mappedByName == null) {
            // An unbound type was already reported by bindType. With no mappedBy there is nothing
            // more to bind.
            return ok && type != null;
        }
        // The partner is looked up only on an association's target. For a non-association, or for
        // a name that is missing or not a data property, the error below is reported.
        Declaration partner = isAssociation() ? ((StructuredType) type.getLeafType()).getChildByName(mappedByName) : null;
        if (partner instanceof DataProperty) {
            mappedBy = (DataProperty) partner;
            return ok;
        }
        buildContext.error(location, "mappedBy of \"{0}\" names \"{1}\", which is no data property of {2}", name, mappedByName,
            type.getLeafType().getExpression());
        return false;
    }

    /**
     * Checks that the mappedBy property leads back to this property's type.
     */
    @Override
    public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        // Done in phase 2 because the partner's type is bound in the partner's own phase 0 run,
        // which may come after this one. The partner's leaf type is compared by identity with the
        // owner. Example: on Order.lines, a mappedBy naming a Line property of type Product fails
        // this check.
        if (mappedBy != null && mappedBy.getType().getLeafType() != owner) {
            buildContext.error(location, "mappedBy of \"{0}\" names \"{1}\", which does not lead back to {2}", name, mappedByName,
                owner.getName());
            return false;
        }
        return true;
    }

    public boolean acceptAnnotationValidator(AnnotationValidator validator) {
        return validator.visitDataProperty(this);
    }
}
