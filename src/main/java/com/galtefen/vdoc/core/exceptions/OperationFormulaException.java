package com.galtefen.vdoc.core.exceptions;

/**
 * An error met while parsing or evaluating a formula.
 */
public class OperationFormulaException extends VDocException {
	private static final long serialVersionUID = 1L;

	public OperationFormulaException(String key, String[] parameters) {
		super(key, parameters);
	}

	public OperationFormulaException(Exception cause) {
		super(cause);
	}
}
