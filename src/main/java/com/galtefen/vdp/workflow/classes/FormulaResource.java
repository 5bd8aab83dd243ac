/*
 * Formulas read properties straight from the context's map, which is held by reference, so values
 * put into the context after construction are seen by later evaluations.
 */
package com.galtefen.vdp.workflow.classes;

import com.galtefen.commons.formulas.FormulaObject;

/**
 * A FormulaObject whose properties are the values held by its FormulaContext.
 */
public class FormulaResource implements FormulaObject {
	private final FormulaContext formulaContext;

	public FormulaResource(FormulaContext formulaContext) {
		this.formulaContext = formulaContext;
	}

	@Override
	public Object getFilterValue(String property) {
		return formulaContext.getPropertyValues().get(property);
	}

	@Override
	public boolean hasProperty(String property) {
		// containsKey is needed because a property stored with a null value still exists, which
		// get alone could not tell apart from a missing one.
		return formulaContext.getPropertyValues().containsKey(property);
	}

	@Override
	public boolean isResourceProperty(String property) {
		return hasProperty(property);
	}

	@Override
	public FormulaContext getFormulaContext() {
		return formulaContext;
	}
}
