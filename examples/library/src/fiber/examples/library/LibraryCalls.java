/*
 * Loads one model file and runs library calls on its definitions, printing each result followed by
 * the errors reported while it ran. A BuildContextImpl subclass collects error-level log messages
 * into a shared list, and report prints and empties that list after each call, so every error
 * lands under the call that produced it. The passes run in a fixed order: criteria filters of the
 * entities, views with their properties and then their sources, entities with a structured
 * identity, and derived properties of every structured type. A model that fails to load ends the
 * process with status 1 after its errors are printed.
 */
package fiber.examples.library;

import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.type.StructuredType;
import fiber.core.api.view.Source;
import fiber.core.api.view.SourceProperty;
import fiber.core.api.view.View;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.term.TermDumper;
import fiber.gen.filter.JpqlTermFormatter;
import fiber.gen.filter.view.JoinStructure;
import fiber.gen.filter.view.QueryStructure;
import fiber.gen.filter.view.QueryStructureBuilder;
import fiber.gen.filter.view.ViewJpqlTermFormatter;
import fiber.gen.java.JavaTypeHelper;
import fiber.gen.util.EntityHelper;
import fiber.gen.util.PrimitiveIdInfoBean;
import fiber.runtime.entity.TermEvaluator;
import fiber.runtime.gen.BaseRuntimeTermFormatter;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Shows each library call on a model's own definitions (by default examples/model.fml, the
 * README's example): TermEvaluator and JpqlTermFormatter on the criteria filters,
 * ViewJpqlTermFormatter and QueryStructureBuilder on the views, EntityHelper's primitive identity
 * closure on the entities with a structured id, and BaseRuntimeTermFormatter on the derived
 * properties. Errors the calls report are printed after their result.
 * <p>
 * {@code java -cp "target/test-classes:target/classes:target/lib/*" fiber.examples.library.LibraryCalls [model.fml]}
 */
public final class LibraryCalls {

    /** The objects and parameters the filters of the example model are evaluated with. */
    private static final Map<String, Map<String, Object>> OBJECTS = Map.of(
        "Customer", Map.of("name", "Anna", "email", "anna@example.com"),
        "Purchase", Map.of("number", 7, "status", "open", "total", 1500.0));
    /**
     * Looked up by parameter name; a filter parameter missing here gets null in its parameter map.
     */
    private static final Map<String, Object> PARAMS = Map.of("pattern", "an%", "wanted", "open", "minimum", 1000.0);

    private LibraryCalls() {
    }

    public static void main(String[] args) {
        // The default path is relative to the working directory.
        String path = args.length > 0 ? args[0] : "examples/model.fml";
        // Keeps the errors the calls report, printed under the result they belong to.
        final List<String> errors = new ArrayList<String>();
        BuildContextImpl context = new BuildContextImpl() {
            @Override
            protected void log(Location location, int level, String message, Object... args) {
                // Only error-level messages are kept; all others are dropped here, since super.log
                // is never called.
                if (level == ERROR_LEVEL) {
                    // MessageFormat fills the numbered placeholders from args, e.g. "unknown {0}"
                    // with "x" gives "unknown x"; the location, when known, goes first.
                    errors.add((location != null ? location + ": " : "") + MessageFormat.format(message, args));
                }
            }
        };
        Model model = new FmlModelPersistenceFactory().newModelLoader().loadModel(new File(path), context, true);
        // null means the load failed; the errors collected while loading are printed before the
        // exit with status 1.
        if (model == null) {
            report(errors);
            System.exit(1);
        }
        System.out.println("Model " + model.getName() + " (" + path + ")");

        System.out.println();
        System.out.println("Criteria filters: TermEvaluator (case-insensitive) over an object and parameters, JpqlTermFormatter");
        TermEvaluator evaluator = new TermEvaluator();
        // Set once; the same evaluator serves every filter below.
        evaluator.setCaseSensitive(false);
        for (Entity entity : model.getEntities()) {
            // The lower-cased first letter of the entity name, e.g. Purchase gives p; entities
            // sharing a first letter share an alias.
            String alias = entity.getName().substring(0, 1).toLowerCase();
            // An entity without sample data is evaluated over an empty map; the TreeMap copy
            // prints its keys sorted.
            Map<String, Object> object = new TreeMap<String, Object>(OBJECTS.getOrDefault(entity.getName(), Map.of()));
            for (Filter filter : entity.getFilters(Filter.Kind.ALL)) {
                // Only criteria filters carry a term to evaluate and format; other filters are
                // skipped.
                if (filter instanceof CriteriaFilter) {
                    Term criteria = ((CriteriaFilter) filter).getCriteriaTerm();
                    Map<String, Object> params = new TreeMap<String, Object>();
                    // Filled from PARAMS by the signature's parameter names; the TreeMap prints
                    // them sorted by name.
                    for (String name : filter.getSignature().getParameterNames()) {
                        params.put(name, PARAMS.get(name));
                    }
                    System.out.println("  " + entity.getName() + "." + filter.getName() + ": " + TermDumper.dump(criteria));
                    System.out.println("    over " + object + " with " + params + ": " + evaluator.evaluate(object, criteria, params));
                    System.out.println("    JPQL (alias " + alias + "): " + new JpqlTermFormatter(alias, context).format(criteria));
                    // Errors of the evaluation and of the JPQL formatting are printed together
                    // under this filter.
                    report(errors);
                }
            }
        }

        for (StructuredType type : model.getStructuredTypes()) {
            // Views are structured types, so they are picked out of getStructuredTypes by a type
            // test.
            if (type instanceof View) {
                View view = (View) type;
                System.out.println();
                System.out.println("View " + view.getName() + ": ViewJpqlTermFormatter on its properties");
                for (Property property : view.getProperties()) {
                    if (property instanceof SourceProperty) {
                        System.out.println("  " + property.getName() + " = "
                            + new ViewJpqlTermFormatter(context).format(((SourceProperty) property).getSourceTerm()));
                        report(errors);
                    }
                }
                System.out.println("View " + view.getName() + ": QueryStructureBuilder on its sources");
                QueryStructure query = new QueryStructure();
                try {
                    // The builder fills the QueryStructure it was given; a RuntimeException means
                    // the sources were rejected, and continue skips only the printout of this
                    // view.
                    new QueryStructureBuilder(query).build(view.getSources());
                } catch (RuntimeException e) {
                    System.out.println("  rejected: " + e.getMessage());
                    continue;
                }
                System.out.println("  from " + names(query.getFromSources()));
                for (JoinStructure join : query.getJoinStructures()) {
                    System.out.println("  " + join.type + " join " + join.jpqlChain + ": " + join.baseSource.getName() + " to "
                        + join.targetSource.getName() + ", " + join.cardinality);
                }
                System.out.println("  group by " + names(query.getGroupedSources()));
            }
        }

        for (Entity entity : model.getEntities()) {
            boolean structuredId = false;
            // An entity counts as having a structured identity when any of its id properties has a
            // structured type; |= keeps true once set.
            for (Property id : entity.getTypeIdProperties()) {
                structuredId |= id.getType().isStructuredType();
            }
            if (structuredId) {
                System.out.println();
                System.out.println("Entity " + entity.getName() + ": EntityHelper.getPrimitiveIdentityPropertiesClosure (column: path, missing when)");
                Map<String, PrimitiveIdInfoBean> closure = EntityHelper.getPrimitiveIdentityPropertiesClosure(entity, model, true);
                // The TreeMap copy prints the columns sorted by name; each shows the expression
                // term and the term that tests for a missing value.
                for (Map.Entry<String, PrimitiveIdInfoBean> column : new TreeMap<String, PrimitiveIdInfoBean>(closure).entrySet()) {
                    System.out.println("  " + column.getKey() + ": " + TermDumper.dump(column.getValue().getExpressionTerm()) + ", "
                        + TermDumper.dump(column.getValue().getNullTestTerm()));
                }
            }
        }

        System.out.println();
        System.out.println("Derived properties: BaseRuntimeTermFormatter");
        for (StructuredType type : model.getStructuredTypes()) {
            for (Property property : type.getProperties()) {
                if (property instanceof DerivedProperty) {
                    Term term = ((DerivedProperty) property).getTerm();
                    System.out.println("  " + type.getName() + "." + property.getName() + ": " + TermDumper.dump(term));
                    // A new JavaTypeHelper per property keeps the imports listed for one term
                    // apart from those of another.
                    JavaTypeHelper typeHelper = new JavaTypeHelper(model);
                    String java = new BaseRuntimeTermFormatter(typeHelper, model, context).format(term);
                    // Imports are asked for relative to the package of the type that owns the
                    // property.
                    List<String> imports = typeHelper.getImports(typeHelper.getPackageName(type));
                    System.out.println("    " + java + (imports.isEmpty() ? "" : "  (imports " + String.join(", ", imports) + ")"));
                    report(errors);
                }
            }
        }
    }

    /**
     * Prints with the indentation of a result's detail lines, then clears the list so the next
     * call starts empty.
     */
    private static void report(List<String> errors) {
        for (String error : errors) {
            System.out.println("    reported: " + error);
        }
        errors.clear();
    }

    private static List<String> names(Iterable<Source> sources) {
        List<String> names = new ArrayList<String>();
        for (Source source : sources) {
            names.add(source.getName());
        }
        return names;
    }
}
