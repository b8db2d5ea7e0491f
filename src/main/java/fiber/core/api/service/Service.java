/*
 * A Definition holding functions by name, possibly made for a structured type. buildStructure,
 * parseTerms, typeTerms and checkGuards each take the same resolver and build context and report
 * success as a boolean, as Term.calculateType does.
 */
package fiber.core.api.service;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Definition;
import fiber.core.api.scope.Resolver;
import fiber.core.api.type.StructuredType;

import java.util.Collection;

/**
 * A named set of functions.
 */
public interface Service extends Definition {
    Collection<Function> getFunctions();
    Function getFunction(String name);
    /** @return true for a service the generators make for a structured type */
    boolean isImplicit();
    /**
     * The structured type that an implicit service belongs to, as flagged by isImplicit.
     */
    StructuredType getCorrespondingStructuredType();
    boolean buildStructure(Resolver resolver, BuildContext buildContext);
    boolean parseTerms(Resolver resolver, BuildContext buildContext);
    boolean typeTerms(Resolver resolver, BuildContext buildContext);
    boolean checkGuards(Resolver resolver, BuildContext buildContext);
    /** Runs the validator over this service and its functions. */
    boolean acceptAnnotationValidator(AnnotationValidator validator);
}
