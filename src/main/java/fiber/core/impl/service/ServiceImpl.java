/*
 * Keeps a service's functions in a name-keyed map that preserves declaration order and links each
 * added function back to this service. Validation covers the service and then each of its
 * functions.
 */
package fiber.core.impl.service;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Location;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.type.StructuredType;
import fiber.core.impl.DefinitionImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A service: functions by name, in declaration order. An implicit service is one a generator
 * makes for a structured type, outside the model's definitions.
 */
public class ServiceImpl extends DefinitionImpl implements Service {

    /**
     * LinkedHashMap keeps a replaced name at its first position, so replacing a function does not
     * reorder the list.
     */
    private final Map<String, FunctionImpl> functions = new LinkedHashMap<String, FunctionImpl>();

    private boolean implicit;

    private StructuredType correspondingStructuredType;

    public ServiceImpl(Location location, String name) {
        super(location, name);
    }

    protected Collection<FunctionImpl> getMembers() {
        return functions.values();
    }

    /**
     * Adds a function, replacing one of the same name.
     */
    public void addFunction(FunctionImpl function) {
        function.setService(this);
        functions.put(function.getName(), function);
    }

    public Collection<Function> getFunctions() {
        // A copy, unlike getMembers, which exposes the live view of the map's values.
        return new ArrayList<Function>(functions.values());
    }

    public Function getFunction(String name) {
        return functions.get(name);
    }

    public boolean isImplicit() {
        return implicit;
    }

    public void setImplicit(boolean implicit) {
        this.implicit = implicit;
    }

    public StructuredType getCorrespondingStructuredType() {
        return correspondingStructuredType;
    }

    public void setCorrespondingStructuredType(StructuredType type) {
        this.correspondingStructuredType = type;
    }

    public boolean acceptAnnotationValidator(AnnotationValidator validator) {
        boolean ok = validator.visitService(this);
        for (FunctionImpl function : functions.values()) {
            // &= does not short-circuit, so every function is visited even after an earlier one
            // fails.
            ok &= function.acceptAnnotationValidator(validator);
        }
        return ok;
    }
}
