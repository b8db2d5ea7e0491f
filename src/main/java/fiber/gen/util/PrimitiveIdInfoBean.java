/*
 * Plain mutable holder filled through its setters; nothing checks or links the three values, so
 * each stays null until it is set.
 */
package fiber.gen.util;

import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.Reference;

/**
 * One primitive identity property reached from an entity, as EntityHelper finds it: the property,
 * the reference that navigates to it and the test that is true when a step on the way is missing.
 */
public class PrimitiveIdInfoBean {

	private Property idProperty;
	private Reference expressionTerm;
	/**
	 * The null test may be any Term, while the navigating expression must be a Reference.
	 */
	private Term nullTestTerm;

	public void setIdProperty(Property idProperty) {
		this.idProperty = idProperty;
	}

	public Reference getExpressionTerm() {
		return expressionTerm;
	}

	public void setExpressionTerm(Reference expressionTerm) {
		this.expressionTerm = expressionTerm;
	}

	public Term getNullTestTerm() {
		return nullTestTerm;
	}

	public void setNullTestTerm(Term nullTestTerm) {
		this.nullTestTerm = nullTestTerm;
	}
}
