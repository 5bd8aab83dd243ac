package com.galtefen.commons.filters;

import java.math.BigDecimal;

public class Filter {

	/**
	 * Numbers compare by value whatever their class, other values by their own order when both
	 * are of one class. Equality is null-safe. An order test with null or unlike values is false.
	 * Codes 14 and 20 test whether the text of the left value contains that of the right one.
	 */
	public static boolean compareValues(Object left, int operator, Object right) {
		if (operator == 14 || operator == 20) {
			boolean contains = left != null && right != null && left.toString().contains(right.toString());
			return operator == 14 ? contains : !contains;
		}

		Integer comparison = compare(left, right);
		switch (operator) {
		case 1:
			return comparison == null ? left == right : comparison == 0;
		case 2:
			return comparison == null ? left != right : comparison != 0;
		case 3:
			return comparison != null && comparison > 0;
		case 4:
			return comparison != null && comparison >= 0;
		case 5:
			return comparison != null && comparison < 0;
		case 6:
			return comparison != null && comparison <= 0;
		default:
			throw new IllegalArgumentException("Unrecognized operator " + operator);
		}
	}

	/**
	 * Returns null when the two values cannot be ordered.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Integer compare(Object left, Object right) {
		if (left instanceof Number && right instanceof Number) {
			return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
		} else if (left instanceof Comparable && left.getClass().isInstance(right)) {
			return ((Comparable) left).compareTo(right);
		}
		return null;
	}
}
