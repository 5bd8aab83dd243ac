package com.galtefen.vdp.workflow.classes;

/**
 * The context handed to formula functions.
 */
public interface IFormulaContext {
	public boolean isValidationContext();
}
