/*
 * Carries a function's parameters and return type as FML text until buildStructure binds both,
 * through the resolver, into a FunctionType signature. The service back-reference is set by
 * ServiceImpl.addFunction. MethodImpl reuses these parameters and this signature for its body.
 */
package fiber.core.impl.service;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.type.FunctionType;
import fiber.core.impl.MemberImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A function of a service: parameters and a return type ("void" for none), written in FML and
 * bound to types by buildStructure.
 */
public class FunctionImpl extends MemberImpl implements Function {

    protected final List<ParameterImpl> parameters = new ArrayList<ParameterImpl>();

    protected final String returnTypeExpression;

    /**
     * Null before buildStructure and after a failed one.
     */
    protected FunctionType signature;

    /**
     * Null until a ServiceImpl adds the function.
     */
    private Service service;

    public FunctionImpl(Location location, String name, String returnTypeExpression) {
        super(location, name);
        this.returnTypeExpression = returnTypeExpression;
    }

    /**
     * A function whose parameters are written "a : integer, b : Order[]" and whose return type is
     * a type expression such as "void"; its types are bound when its service's structure is built.
     *
     * @throws IllegalArgumentException for a parameter not written "name : type"
     */
    public static FunctionImpl newPrototype(Location location, String name, String parameters, String returnType) {
        FunctionImpl function = new FunctionImpl(location, name, returnType);
        // Parameters are parsed at once, so a malformed list fails at creation, while an unknown
        // type name only shows up in buildStructure.
        function.parameters.addAll(ParameterImpl.parseList(location, parameters));
        return function;
    }

    public List<ParameterImpl> getParameters() {
        return parameters;
    }

    public FunctionType getSignature() {
        return signature;
    }

    /**
     * @return the service holding this function, or null
     */
    public Service getService() {
        return service;
    }

    void setService(Service service) {
        this.service = service;
    }

    @Override
    public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        // The return type is bound first. If it comes back null, the parameters are still bound
        // and checked, but no signature is made.
        signature = ParameterImpl.bindSignature(parameters, bindType(returnTypeExpression, resolver, buildContext), resolver,
            buildContext);
        return signature != null;
    }

    public boolean acceptAnnotationValidator(AnnotationValidator validator) {
        return validator.visitFunction(this);
    }
}
