package com.galtefen.commons.filters;

public class Operator {

	/**
	 * The text of an operator code, as written in SQL and in formulas.
	 */
	public static String getSqlOp(int operator) {
		switch (operator) {
		case 1:
			return "=";
		case 2:
			return "!=";
		case 3:
			return ">";
		case 4:
			return ">=";
		case 5:
			return "<";
		case 6:
			return "<=";
		case 10:
			return "+";
		case 11:
			return "-";
		case 12:
			return "*";
		case 13:
			return "/";
		default:
			throw new IllegalArgumentException("Unrecognized operator " + operator);
		}
	}
}
