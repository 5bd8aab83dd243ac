package com.galtefen.commons.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Arithmetic on numbers of any class. A null operand gives null, and an operand that is not a
 * number throws.
 */
public class ObjectUtils {

	public static Object add(Object left, Object right) {
		return calculate(left, '+', right);
	}

	public static Object substract(Object left, Object right) {
		return calculate(left, '-', right);
	}

	public static Object multiply(Object left, Object right) {
		return calculate(left, '*', right);
	}

	public static Object divide(Object left, Object right, MathContext mathContext) {
		if (left == null || right == null) {
			return null;
		}
		return toBigDecimal(left).divide(toBigDecimal(right), mathContext);
	}

	/**
	 * A number becomes the expected number class, and with isCollection so does each element of
	 * a collection. Anything else is returned as it is.
	 */
	public static Object checkObjectClass(Class<?> expectedClass, boolean isCollection, Object value) {
		if (isCollection && value instanceof Collection) {
			List<Object> values = new ArrayList<Object>();
			for (Object element : (Collection<?>) value) {
				values.add(checkObjectClass(expectedClass, false, element));
			}
			return values;
		} else if (!(value instanceof Number)) {
			return value;
		} else if (expectedClass == Long.class) {
			return toBigDecimal(value).longValueExact();
		} else if (expectedClass == Integer.class) {
			return toBigDecimal(value).intValueExact();
		} else if (expectedClass == Double.class) {
			return ((Number) value).doubleValue();
		} else if (expectedClass == BigDecimal.class) {
			return toBigDecimal(value);
		}
		return value;
	}

	/**
	 * Two whole numbers give a Long, any other two numbers a BigDecimal.
	 */
	private static Object calculate(Object left, char operator, Object right) {
		if (left == null || right == null) {
			return null;
		}

		BigDecimal leftNumber = toBigDecimal(left);
		BigDecimal rightNumber = toBigDecimal(right);
		BigDecimal result = operator == '+' ? leftNumber.add(rightNumber) : operator == '-' ? leftNumber.subtract(rightNumber) : leftNumber.multiply(rightNumber);

		if (isWholeNumber(left) && isWholeNumber(right)) {
			return result.longValue();
		}
		return result;
	}

	private static boolean isWholeNumber(Object value) {
		return value instanceof Long || value instanceof Integer;
	}

	private static BigDecimal toBigDecimal(Object value) {
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(((Number) value).toString());
	}
}
