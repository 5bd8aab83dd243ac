package com.galtefen.vdp.workflow.classes;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a resource's property values by name. A validation context is the one of a dry run, such
 * as the one that lists a formula's dependencies.
 */
public class FormulaContext implements IFormulaContext {
	private boolean validationContext = false;
	private final Map<String, Object> propertyValues = new HashMap<String, Object>();

	public Map<String, Object> getPropertyValues() {
		return propertyValues;
	}

	@Override
	public boolean isValidationContext() {
		return validationContext;
	}

	public void setValidationContext(boolean validationContext) {
		this.validationContext = validationContext;
	}
}
