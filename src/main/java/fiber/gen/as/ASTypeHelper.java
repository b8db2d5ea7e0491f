/*
 * Maps FML types to ActionScript type names and records, as a side effect, the qualified names
 * that must be imported. One helper serves one generated class. That class's package, taken from
 * the package map, decides which structured types need no import. The imports collected while
 * formatting are read back with getImports once the body is written.
 */
package fiber.gen.as;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.IntegerType;

import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;

/**
 * Writes FML types as ActionScript types and collects the imports the written names need, so a
 * template can write its body first and its imports after.
 */
public class ASTypeHelper {

    /** ActionScript names of the non-numeric base types, by their FML expression. */
    private static final Map<String, String> BASE_TYPES = Map.of(
        "string", "String", "boolean", "Boolean", "date", "Date", "opaque", "Object", "void", "void");

    protected final BuildContext buildContext;
    protected final Map<String, String> packageMap;
    /** The package of the class being generated; its types need no import. */
    protected final String contextPackage;
    protected final Collection<String> imports = new TreeSet<String>();

    public ASTypeHelper(Model model, BuildContext buildContext, Map<String, String> packageMap, StructuredType contextType) {
        this.buildContext = buildContext;
        this.packageMap = packageMap;
        // The context package is null when no context type is given; then every structured type
        // with a non-empty package is imported.
        contextPackage = contextType == null ? null : packageMap.get(contextType.getName());
    }

    /**
     * Collections are ArrayCollections, structured types their classes (imported), integers int,
     * the other numbers Number, and a function type its parameter list, "(name:Type, name:Type)".
     */
    public String format(Type type) {
        // Order matters: function types first, collections before structured types, and numbers
        // before the base-type lookup, so each type takes the first branch that fits.
        if (type instanceof FunctionType) {
            FunctionType function = (FunctionType) type;
            StringBuilder params = new StringBuilder("(");
            for (int i = 0; i < function.getArity(); i++) {
                params.append(i == 0 ? "" : ", ").append(function.getParameterName(i)).append(':').append(format(function.getParameterType(i)));
            }
            return params.append(')').toString();
        }
        if (type.isCollectionType()) {
            return addImport("mx.collections.ArrayCollection");
        }
        if (type instanceof StructuredType) {
            String name = ((StructuredType) type).getName();
            String packageName = packageMap.get(name);
            // A type with no package, an empty one, or the context package is written bare and not
            // imported.
            if (packageName == null || packageName.isEmpty() || packageName.equals(contextPackage)) {
                return name;
            }
            return addImport(packageName + "." + name);
        }
        if (type.isNumericType()) {
            return type instanceof IntegerType ? "int" : "Number";
        }
        String name = BASE_TYPES.get(type.getExpression());
        // An unknown expression only raises a warning and formats as Object, so generation
        // continues.
        if (name == null) {
            buildContext.warn("No ActionScript type for \"{0}\"; Object is used", type.getExpression());
            name = "Object";
        }
        return name;
    }

    /**
     * @return true for the types whose ActionScript values cannot be null (numbers and booleans)
     */
    public boolean isASUnboxedType(Type type) {
        return type.isNumericType() || "boolean".equals(type.getExpression());
    }

    /**
     * Records an import.
     * @return the class name to write
     */
    public String addImport(String qualifiedName) {
        // The TreeSet drops repeats and keeps imports sorted. The returned name is the text after
        // the last dot, so "mx.collections.ArrayCollection" gives "ArrayCollection" and a name
        // with no dot is returned whole.
        imports.add(qualifiedName);
        return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
    }

    /**
     * @return the qualified names imported so far, sorted
     */
    public Collection<String> getImports() {
        // Returns the live set, so later calls to format or addImport still change what a caller
        // holds.
        return imports;
    }
}
