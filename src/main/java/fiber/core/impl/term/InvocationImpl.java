/*
 * Types a function call in steps, each stopping further work on failure. The target reference is
 * typed to bind the function and obtain its signature. The argument count is checked against the
 * signature's arity. Each argument is then typed and coerced to its parameter type in place. For
 * builtin functions, the result type is narrowed from the first argument's actual type.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;
import fiber.core.impl.service.StandardFunctionsService;

import java.util.List;

/**
 * A call of a function with arguments that coerce to its parameter types; of its return type,
 * which for the builtin aggregates follows the argument (see
 * {@link StandardFunctionsService#getResultType}).
 */
public class InvocationImpl extends AbstractTermImpl implements Invocation {

    private final FunctionReferenceImpl target;

    private final List<Term> arguments;

    public InvocationImpl(Location location, FunctionReferenceImpl target, List<Term> arguments) {
        super(location);
        this.target = target;
        this.arguments = arguments;
    }

    public Term getTarget() {
        return target;
    }

    public List<Term> getArguments() {
        return arguments;
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // If the target fails, the arguments are never typed.
        if (!target.calculateType(resolver, buildContext)) {
            return null;
        }
        String name = target.getFunctionName();
        // The target's type is the function's signature, set by `FunctionReferenceImpl`.
        FunctionType signature = (FunctionType) target.getType();
        // The arity is checked before any argument is typed, so on a mismatch only this error is
        // reported.
        if (signature.getArity() != arguments.size()) {
            return error(buildContext, "{0} takes {1} arguments, not {2}", name, signature.getArity(), arguments.size());
        }
        boolean ok = true;
        // The loop runs through every argument even after a failure, so each bad argument gets its
        // own error.
        for (int i = 0; i < arguments.size(); i++) {
            Term argument = typed(arguments.get(i), resolver, buildContext);
            Term coerced = argument != null ? coerce(argument, signature.getParameterType(i)) : null;
            if (argument != null && coerced == null) {
                error(buildContext, "argument {0} of {1} is {2}, not {3}", i + 1, name, argument.getType().getExpression(),
                    signature.getParameterType(i).getExpression());
            }
            ok &= coerced != null;
            // A failed argument keeps its original term, and a successful one is replaced by its
            // coerced form.
            arguments.set(i, coerced != null ? coerced : arguments.get(i));
        }
        // Functions that are not builtins, failed calls and calls with no arguments take the
        // declared return type, or null on failure.
        if (!ok || target.getService() != StandardFunctionsService.getInstance() || arguments.isEmpty()) {
            return ok ? signature.getReturnType() : null;
        }
        // `COLLECTIONMAX` of `integer[]` passes through `coerce` unchanged, because the conversion
        // to `opaque[]` is not numeric. The argument therefore still reports `integer[]`, and the
        // call is typed integer.
        Type result = StandardFunctionsService.getResultType(target.getFunction(), arguments.get(0).getType());
        return result != null ? result : error(buildContext, "{0} needs numbers, not {1}", name, arguments.get(0).getType().getExpression());
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitInvocation(this);
    }
}
