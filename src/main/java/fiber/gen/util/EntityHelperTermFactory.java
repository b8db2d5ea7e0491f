/*
 * Builds is-missing terms that accept only references resolving to a data property. The term is
 * typed as boolean; any other resolved reference reports an error through the build context.
 */
package fiber.gen.util;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;
import fiber.core.impl.term.IsMissingTermImpl;
import fiber.core.impl.term.TermDumper;
import fiber.core.impl.term.TermFactoryImpl;

public class EntityHelperTermFactory extends TermFactoryImpl {
	public EntityHelperTermFactory(BaseTypes baseTypes) {
		super(baseTypes);
	}
	/* (non-Javadoc)
	 * @see fiber.core.impl.term.TermFactoryImpl#newIsMissingTerm(fiber.core.api.Location, fiber.core.api.term.ref.Reference)
	 */
	@Override
	public IsMissingTerm newIsMissingTerm(Location location, Reference reference) {
		// Each is-missing term this factory creates uses the property-only type check below rather
		// than the inherited one.
		return new EntityHelperIsMissingTerm(location, reference);
	}
	public static class EntityHelperIsMissingTerm extends IsMissingTermImpl {
		public EntityHelperIsMissingTerm(Location location, Reference reference) {
			super(location, reference);
		}
		@Override
		protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
			Type type = null;
			// If the reference itself fails to type, no further error is reported here and the
			// result stays null.
			if(reference.calculateType(resolver, buildContext)) {
				Reference deref = reference.getResolved();
				if(deref instanceof PropertyReference)
					type = resolver.getBaseTypes().getBooleanType();
				else
					buildContext.error(this.location, "invalid argument \"{0}\" to missing(): must be a data property",
                    TermDumper.dump(this.reference));
			}            
			// Null means the term has no valid type. With a context whose error method throws,
			// such as the Ant task's, the non-property case never gets this far.
			return type;
		}
	}
}
