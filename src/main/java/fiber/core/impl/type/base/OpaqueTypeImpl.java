/*
 * Provides the single opaque type, the universal coercion target that AbstractType and
 * StructuredTypeImpl compare against by identity.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.Type;
import fiber.core.impl.type.AbstractType;

/**
 * opaque: a value the model does not look into. Every type coerces to it; it coerces only to
 * itself.
 */
public final class OpaqueTypeImpl extends AbstractType {

    /**
     * Created once at class initialisation; the private constructor keeps it the only instance.
     */
    private static final OpaqueTypeImpl INSTANCE = new OpaqueTypeImpl();

    private OpaqueTypeImpl() {
        super("opaque");
    }

    public static OpaqueTypeImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean canCoerceTo(Type type) {
        return type == this;
    }
}
