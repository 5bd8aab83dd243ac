/*
 * Each helper answers without throwing when the value or search text is null or empty;
 * VDocException relies on replaceAll to fill the {0}, {1}... placeholders of localized messages.
 */
package com.galtefen.vdp.utils;

/**
 * Null-safe string helpers. Replacements are literal: no regular expression is involved.
 */
public class StringUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	public static boolean equals(String value, String other) {
		return value == null ? other == null : value.equals(other);
	}

	public static boolean contains(String value, String search) {
		return value != null && search != null && value.contains(search);
	}

	/**
	 * An empty search returns the value untouched, because String.replace with an empty target
	 * would insert the replacement between every character.
	 */
	public static String replaceAll(String value, String search, String replacement) {
		if (isEmpty(value) || isEmpty(search)) {
			return value;
		}
		return value.replace(search, replacement);
	}

	/**
	 * Only the first match is replaced, so ("a.b.c", ".", "-") gives "a-b.c"; an index of -1
	 * covers empty input as well as no match.
	 */
	public static String replaceFirstNoRegEx(String value, String search, String replacement) {
		int index = isEmpty(value) || isEmpty(search) ? -1 : value.indexOf(search);
		if (index == -1) {
			return value;
		}
		return value.substring(0, index) + replacement + value.substring(index + search.length());
	}
}
