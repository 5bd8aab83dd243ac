package com.galtefen.vdoc.core.helpers;

import com.galtefen.commons.formulas.Formula;
import com.galtefen.vdoc.core.exceptions.OperationFormulaException;
import com.galtefen.vdoc.core.exceptions.VDocException;
import com.galtefen.vdp.localization.structures.LocalizationMap;
import com.galtefen.vdp.workflow.classes.IFormulaContext;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The functions a formula calls as @name(parameters), and their localized labels.
 */
public class FormulaFunctionHelper {
	private static final Pattern FUNCTION_NAME = Pattern.compile(Formula.FUNCTION_PREFIX + "(\\w+)");

	/**
	 * "if" gives its second parameter when the first is true and its third otherwise; "now" gives
	 * the current date and time.
	 */
	public static Object execute(IFormulaContext context, String name, Object[] parameters) throws OperationFormulaException {
		if ("if".equals(name)) {
			return Boolean.TRUE.equals(parameters[0]) ? parameters[1] : parameters[2];
		} else if ("now".equals(name)) {
			return new Date();
		}
		throw new OperationFormulaException("LG_FORMULA_UNKNOWN_FUNCTION", new String[] { name });
	}

	/**
	 * A function without a label is shown by its name.
	 */
	public static String getFunctionLabelByName(String name, String locale) {
		String key = "LG_FUNCTION_" + name.toUpperCase(Locale.ROOT);
		if (LocalizationMap.keyExists(key, LocalizationMap.getDefaultLocal()))
			return LocalizationMap.getString(key, locale);
		else
			return name;
	}

	public static String getLocalizedFormula(String formula, String locale) throws VDocException {
		Matcher matcher = FUNCTION_NAME.matcher(formula);
		StringBuffer localizedFormula = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(localizedFormula, Matcher.quoteReplacement(Formula.FUNCTION_PREFIX + getFunctionLabelByName(matcher.group(1), locale)));
		}
		matcher.appendTail(localizedFormula);
		return localizedFormula.toString();
	}
}
