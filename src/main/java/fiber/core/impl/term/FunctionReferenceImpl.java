/*
 * Binds a function name, with an optional service name in front, to a function through the
 * resolver while typing. The reference's type is the function's signature, which `InvocationImpl`
 * reads as a `FunctionType` to check arity and parameters.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.type.Type;
import fiber.core.impl.service.FunctionImpl;

/**
 * A function named in an invocation, optionally with its service's name; typing binds it
 * (see {@link Resolver#lookupFunction}) and gives its signature.
 */
public class FunctionReferenceImpl extends ReferenceImpl implements FunctionReference {

    private final String serviceName;

    private final String functionName;

    /**
     * Null before typing and after a failed lookup.
     */
    private Function function;

    public FunctionReferenceImpl(Location location, String serviceName, String functionName) {
        super(location);
        this.serviceName = serviceName;
        this.functionName = functionName;
    }

    /**
     * @return the service name written before the function name, or null
     */
    public String getServiceName() {
        return serviceName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public Function getFunction() {
        return function;
    }

    /**
     * @return the service of the function, null for a method
     */
    public Service getService() {
        // Also null when the function is not yet bound.
        return function instanceof FunctionImpl ? ((FunctionImpl) function).getService() : null;
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // Every typing call repeats the lookup, and a failure overwrites any earlier binding with
        // null.
        function = resolver.lookupFunction(serviceName, functionName);
        return function != null ? function.getSignature()
            : error(buildContext, "unknown function \"{0}\"", serviceName != null ? serviceName + "." + functionName : functionName);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitFunctionReference(this);
    }
}
