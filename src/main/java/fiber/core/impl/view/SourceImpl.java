/*
 * Takes one view source through the build stages. buildStructure binds the type expression,
 * parseTerms parses the optional index and filter expressions, typeTerms types them inside the
 * source's own scope, and checkGuards requires both to be boolean. Each stage returns false on
 * failure, and an absent expression counts as success at every stage.
 */
package fiber.core.impl.view;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.api.view.Source;
import fiber.core.impl.MemberImpl;

/**
 * A source of a view: a type, and for a source that joins an earlier one a boolean term relating
 * them, the index term for a single object and the filter term for a collection. Inside its own
 * term the source's name stands for its element; elsewhere for the source's value.
 */
public class SourceImpl extends MemberImpl implements Source {

    private final String typeExpression;

    /**
     * Null when the element has no index attribute; each stage then skips that term.
     */
    private final String indexExpression;

    private final String filterExpression;

    private Type type;

    private Term indexTerm;

    private Term filterTerm;

    public SourceImpl(Location location, String name, String typeExpression, String indexExpression, String filterExpression) {
        super(location, name);
        this.typeExpression = typeExpression;
        this.indexExpression = indexExpression;
        this.filterExpression = filterExpression;
    }

    public Type getType() {
        return type;
    }

    public Term getIndexTerm() {
        return indexTerm;
    }

    public Term getFilterTerm() {
        return filterTerm;
    }

    public boolean isRoot() {
        // The root is the first Source member of the owning view in declaration order; a source
        // whose owner is not a view is never the root.
        return owner instanceof ViewImpl && ((ViewImpl) owner).getSources().iterator().next() == this;
    }

    @Override
    public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        type = bindType(typeExpression, resolver, buildContext);
        return type != null;
    }

    @Override
    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        indexTerm = parse(indexExpression, resolver, buildContext);
        filterTerm = parse(filterExpression, resolver, buildContext);
        // Succeeds when every expression that is present was parsed; an absent expression is fine,
        // a present one that failed to parse is not.
        return (indexExpression == null || indexTerm != null) && (filterExpression == null || filterTerm != null);
    }

    @Override
    public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        // In the source scope the source's name stands for its element, as the index and filter
        // terms need; the scope is popped before the results are stored.
        resolver.pushSourceScope(this);
        Term index = type(indexTerm, null, resolver, buildContext);
        Term filter = type(filterTerm, null, resolver, buildContext);
        resolver.popScope();
        // A failed typing keeps the parsed term instead of null, and the return value then reports
        // the failure.
        indexTerm = index != null ? index : indexTerm;
        filterTerm = filter != null ? filter : filterTerm;
        return (indexTerm == null || index != null) && (filterTerm == null || filter != null);
    }

    @Override
    public boolean checkGuards(Resolver resolver, BuildContext buildContext) {
        // The non-short-circuit & checks both terms, so an error in the first does not hide one in
        // the second.
        return checkBoolean(indexTerm, resolver, buildContext) & checkBoolean(filterTerm, resolver, buildContext);
    }

    public boolean acceptAnnotationValidator(AnnotationValidator validator) {
        return validator.visitSource(this);
    }
}
