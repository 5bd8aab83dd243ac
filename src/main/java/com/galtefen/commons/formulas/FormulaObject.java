package com.galtefen.commons.formulas;

import com.galtefen.vdp.workflow.classes.IFormulaContext;

/**
 * What a formula is evaluated against: the values of its properties and the context handed to
 * functions.
 */
public interface FormulaObject {
	public Object getFilterValue(String property);

	public boolean hasProperty(String property);

	public boolean isResourceProperty(String property);

	public IFormulaContext getFormulaContext();
}
