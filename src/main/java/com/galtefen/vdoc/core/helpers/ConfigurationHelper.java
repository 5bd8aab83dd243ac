package com.galtefen.vdoc.core.helpers;

import java.math.MathContext;
import java.util.ResourceBundle;

/**
 * Settings read from configuration.properties.
 */
public class ConfigurationHelper {
	private static final MathContext MATH_CONTEXT = new MathContext(ResourceBundle.getBundle("configuration").getString("math.context"));

	/**
	 * The precision and rounding of divisions, set as "precision=16 roundingMode=HALF_UP".
	 */
	public static MathContext getMathContext() {
		return MATH_CONTEXT;
	}
}
