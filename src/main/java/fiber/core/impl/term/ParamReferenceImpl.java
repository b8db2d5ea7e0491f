/*
 * Reads a function, filter or method parameter by name; the resolver looks the name up each time
 * the term is typed, not when the term is made.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.ParamReference;
import fiber.core.api.type.Type;

/**
 * A parameter of the function, filter or method whose body is resolved.
 */
public class ParamReferenceImpl extends ReferenceImpl implements ParamReference {

    private final String paramName;

    public ParamReferenceImpl(Location location, String paramName) {
        super(location);
        this.paramName = paramName;
    }

    public String getParamName() {
        return paramName;
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        Type result = resolver.getParameterType(paramName);
        // A name the resolver does not know as a parameter is reported with that name and gives no
        // type.
        return result != null ? result : error(buildContext, "unknown parameter \"{0}\"", paramName);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitParamReference(this);
    }
}
