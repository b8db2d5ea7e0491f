/*
 * Holds a model's definitions, styles and annotation validators and drives their resolution.
 * addDefinition and registerAnnotationValidator clear the resolved flag. resolve runs the four
 * phases through runPhases, each phase across all definitions before the next starts, then runs
 * each validator through runValidator. It sets the flag only when none of this reported an error.
 * buildStructure runs the first phase alone, and resolve runs that phase again, so phase 0 must be
 * repeatable.
 */
package fiber.core.impl;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Definition;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.service.Service;
import fiber.core.api.type.StructuredType;
import fiber.core.impl.scope.ResolverImpl;
import fiber.core.impl.style.StyleImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A model: its definitions and styles by name, in declaration order, and its annotation
 * validators by id. Resolution runs the four phases over all definitions, one phase at a time,
 * and, when they report no error, each validator: initialize, preProcess, visitModel, the visits
 * of every definition and member (inside the scope of its type), postProcess. Registering a
 * validator makes the model unresolved again, so the next resolve runs it.
 */
public class ModelImpl extends AnnotatedImpl implements Model {

    /**
     * Name to definition. A name is used once across all kinds of definition, so an entity and a
     * service cannot share a name.
     */
    private final Map<String, DefinitionImpl> definitions = new LinkedHashMap<String, DefinitionImpl>();

    private final Map<String, StyleImpl> styles = new LinkedHashMap<String, StyleImpl>();

    /**
     * Validator id to validator. Registering an id again replaces the earlier validator, which
     * keeps its original position.
     */
    private final Map<String, AnnotationValidator> validators = new LinkedHashMap<String, AnnotationValidator>();

    /**
     * False until a resolve succeeds; cleared by any change that needs a new run.
     */
    private boolean resolved;

    public ModelImpl(Location location, String name) {
        super(location, name);
    }

    /**
     * Adds a definition.
     *
     * @return false, adding nothing, when the model has a definition of that name
     */
    public boolean addDefinition(DefinitionImpl definition) {
        // The check comes first, so a rejected definition keeps its own model link.
        if (definitions.containsKey(definition.getName())) {
            return false;
        }
        definition.setModel(this);
        definitions.put(definition.getName(), definition);
        resolved = false;
        return true;
    }

    /**
     * Adds a style.
     *
     * @return false, adding nothing, when the model has a style of that name
     */
    public boolean addStyle(StyleImpl style) {
        // putIfAbsent keeps the first style of a name. Adding a style does not clear resolved.
        return styles.putIfAbsent(style.getName(), style) == null;
    }

    public StyleImpl getStyle(String name) {
        return styles.get(name);
    }

    public Collection<Definition> getDefinitions() {
        // Returns a new list on each call, so callers can change it without touching the model.
        return new ArrayList<Definition>(definitions.values());
    }

    public Collection<Entity> getEntities() {
        return select(Entity.class);
    }

    public Entity getEntity(String name) {
        Definition definition = definitions.get(name);
        return definition instanceof Entity ? (Entity) definition : null;
    }

    public Collection<StructuredType> getStructuredTypes() {
        return select(StructuredType.class);
    }

    public StructuredType getStructuredType(String name) {
        Definition definition = definitions.get(name);
        return definition instanceof StructuredType ? (StructuredType) definition : null;
    }

    public Collection<Service> getServices() {
        return select(Service.class);
    }

    public Service getService(String name) {
        Definition definition = definitions.get(name);
        return definition instanceof Service ? (Service) definition : null;
    }

    private <T> List<T> select(Class<T> kind) {
        // Filters by runtime type in declaration order, so a definition implementing more than one
        // of the interfaces appears in each result.
        List<T> result = new ArrayList<T>();
        for (Definition definition : definitions.values()) {
            if (kind.isInstance(definition)) {
                result.add(kind.cast(definition));
            }
        }
        return result;
    }

    public void registerAnnotationValidator(AnnotationValidator validator) {
        validators.put(validator.getId(), validator);
        resolved = false;
    }

    public AnnotationValidator getAnnotationValidator(String id) {
        return validators.get(id);
    }

    public boolean isResolved() {
        return resolved;
    }

    /**
     * Runs the first phase, binding the names of types, styles and mappedBy properties; the
     * loader runs it so that such errors are load errors.
     *
     * @return true when it reported no error
     */
    public boolean buildStructure(BuildContext buildContext) {
        // A count of 1 runs only phase 0.
        return runPhases(1, buildContext);
    }

    public boolean resolve(BuildContext buildContext, boolean force) {
        // Without force, an already resolved model returns at once without running anything.
        if (resolved && !force) {
            return true;
        }
        // The mark lets the check below count only errors reported during this run, including any
        // a validator reports while returning true.
        buildContext.pushErrorCount();
        boolean ok = runPhases(4, buildContext);
        if (ok) {
            // Validators run only when every phase succeeded. Iterating a copy lets a validator
            // register another without a ConcurrentModificationException, but a validator
            // registered now does not run in this pass.
            for (AnnotationValidator validator : new ArrayList<AnnotationValidator>(validators.values())) {
                ok &= runValidator(validator, buildContext);
            }
        }
        // Both must hold: a false result with no error message, or an error message with a true
        // result, leaves the model unresolved.
        resolved = buildContext.popErrorCount() == 0 && ok;
        return resolved;
    }

    private boolean runPhases(int count, BuildContext buildContext) {
        boolean ok = true;
        // Stops before the next phase once a phase has failed, since later phases rely on earlier
        // results. Within a phase every definition runs. Example: a failure in phase 1 skips
        // phases 2 and 3.
        for (int phase = 0; phase < count && ok; phase++) {
            // Uses a fresh resolver for each phase, so no scope left over from one phase carries
            // into the next.
            ResolverImpl resolver = new ResolverImpl(this);
            for (DefinitionImpl definition : definitions.values()) {
                ok &= definition.phase(phase, resolver, buildContext);
            }
        }
        return ok;
    }

    private boolean runValidator(AnnotationValidator validator, BuildContext buildContext) {
        // Gives the validator its own resolver through initialize. Each definition's scope is
        // pushed on it around that definition's visit, so the validator resolves names inside that
        // definition.
        ResolverImpl resolver = new ResolverImpl(this);
        validator.initialize(resolver, buildContext);
        // A failing preProcess does not stop the visits; all results are combined at the end.
        boolean ok = validator.preProcess();
        ok &= validator.visitModel(this);
        for (DefinitionImpl definition : definitions.values()) {
            resolver.pushTypeScope(definition instanceof StructuredType ? (StructuredType) definition : null);
            ok &= definition.acceptAnnotationValidator(validator);
            resolver.popScope();
        }
        // postProcess is evaluated first, so it always runs, even after an earlier failure.
        return validator.postProcess() && ok;
    }
}
