/*
 * Parses parameter lists written in FML and later binds their type names through a resolver into a
 * function signature. Filters and functions both use the two static helpers. A parameter's type
 * stays null until bindSignature looks it up.
 */
package fiber.core.impl.service;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.service.Parameter;
import fiber.core.api.scope.Resolver;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;
import fiber.core.impl.AnnotatedImpl;
import fiber.core.impl.type.FunctionTypeImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter of a function, filter or method, with its type written in FML.
 */
public class ParameterImpl extends AnnotatedImpl implements Parameter {

    private final String typeExpression;

    /**
     * Set as a side effect of bindSignature; stays null when the name is unknown.
     */
    private Type type;

    public ParameterImpl(Location location, String name, String typeExpression) {
        super(location, name);
        this.typeExpression = typeExpression;
    }

    /**
     * Parses a parameter list written "a : integer, b : Order[]" (null or blank for none).
     *
     * @throws IllegalArgumentException for a parameter not written "name : type"
     */
    public static List<ParameterImpl> parseList(Location location, String text) {
        List<ParameterImpl> result = new ArrayList<ParameterImpl>();
        if (text == null || text.trim().isEmpty()) {
            return result;
        }
        // Splitting on "," and then ":" means neither can appear in a type name. Example: "a :
        // integer, b : Order[]" gives a with "integer" and b with "Order[]". String.split drops
        // trailing empty pieces, so a comma at the very end passes, while an empty piece between
        // commas throws.
        for (String parameter : text.split(",")) {
            String[] parts = parameter.split(":");
            if (parts.length != 2 || parts[0].trim().isEmpty() || parts[1].trim().isEmpty()) {
                throw new IllegalArgumentException("parameter \"" + parameter.trim() + "\" is not written \"name : type\"");
            }
            result.add(new ParameterImpl(location, parts[0].trim(), parts[1].trim()));
        }
        return result;
    }

    /**
     * Binds the parameter types and makes the signature.
     *
     * @return the signature, or null after reporting unknown types
     */
    public static FunctionType bindSignature(List<ParameterImpl> parameters, Type returnType, Resolver resolver,
        BuildContext buildContext) {
        List<String> names = new ArrayList<String>();
        List<Type> types = new ArrayList<Type>();
        // A missing return type makes the result null without any message from here.
        boolean ok = returnType != null;
        for (ParameterImpl parameter : parameters) {
            parameter.type = resolver.lookupType(parameter.typeExpression);
            // The loop goes on after an unknown type, so every bad parameter is reported in one
            // pass.
            if (parameter.type == null) {
                buildContext.error(parameter.location, "unknown type \"{0}\" of parameter \"{1}\"", parameter.typeExpression,
                    parameter.name);
                ok = false;
            }
            // Names and types stay parallel and in declaration order, with null for an unknown
            // type, though no signature is built then.
            names.add(parameter.name);
            types.add(parameter.type);
        }
        return ok ? new FunctionTypeImpl(names, types, returnType) : null;
    }
}
