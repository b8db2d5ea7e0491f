/*
 * Parses and types a method's optional body on top of FunctionImpl's signature binding.
 * buildStructure must have set the signature before typeTerms runs, because typeTerms reads its
 * return type.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Method;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.impl.service.FunctionImpl;

/**
 * A function member of a structured type; its body, when it has one, is an expression over the
 * type's members and the parameters that must coerce to the return type (unless that is void).
 */
public class MethodImpl extends FunctionImpl implements Method {

    private final String bodyExpression;

    private Term bodyTerm;

    public MethodImpl(Location location, String name, String returnTypeExpression, String bodyExpression) {
        super(location, name, returnTypeExpression);
        this.bodyExpression = bodyExpression;
    }

    public Term getBodyTerm() {
        return bodyTerm;
    }

    @Override
    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        bodyTerm = parse(bodyExpression, resolver, buildContext);
        // A method without a body parses successfully; only a body that fails to parse returns
        // false.
        return bodyExpression == null || bodyTerm != null;
    }

    @Override
    public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        if (bodyTerm == null) {
            return true;
        }
        Type returnType = signature.getReturnType();
        // The function scope keeps the ambient type and adds the parameters. With filter false,
        // bare names reach the type's methods and the standard functions, never the Filter
        // service.
        resolver.pushFunctionScope(signature, false);
        // A void return type, found by reference comparison with the resolver's void type, passes
        // null as the expected type, so the body is typed without coercion.
        Term typed = type(bodyTerm, returnType == resolver.getBaseTypes().getVoidType() ? null : returnType, resolver,
            buildContext);
        resolver.popScope();
        // On failure the untyped term is kept, so getBodyTerm stays non-null for later readers.
        bodyTerm = typed != null ? typed : bodyTerm;
        return typed != null;
    }

    @Override
    public boolean acceptAnnotationValidator(AnnotationValidator validator) {
        return validator.visitMethod(this);
    }
}
