/*
 * Holds what every filter shares: a mutable parameter list that callers fill through
 * getParameters, and a signature bound in buildStructure whose return type is a collection of the
 * owning type.
 */
package fiber.core.impl.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Filter;
import fiber.core.api.scope.Resolver;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;
import fiber.core.impl.service.ParameterImpl;
import fiber.core.impl.type.CollectionTypeImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter of a structured type: a function of its parameters returning a collection of the
 * type. Its type is its signature.
 */
public abstract class FilterImpl extends PropertyImpl implements Filter {

    protected final List<ParameterImpl> parameters = new ArrayList<ParameterImpl>();

    /**
     * Null until buildStructure succeeds, and getType with it.
     */
    protected FunctionType signature;

    protected FilterImpl(Location location, String name) {
        super(location, name);
    }

    public List<ParameterImpl> getParameters() {
        return parameters;
    }

    public FunctionType getSignature() {
        return signature;
    }

    public Type getType() {
        return signature;
    }

    public boolean isImplicit() {
        return false;
    }

    @Override
    public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        // The owner must already be set, since the return type wraps it. Example: a filter on
        // Order with parameters "min : integer" gets a signature taking min as integer and
        // returning a collection of Order.
        signature = ParameterImpl.bindSignature(parameters, new CollectionTypeImpl(owner), resolver, buildContext);
        return signature != null;
    }
}
