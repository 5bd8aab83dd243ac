package com.galtefen.vdoc.core.exceptions;

import com.galtefen.vdp.localization.structures.LocalizationMap;
import com.galtefen.vdp.utils.StringUtils;

/**
 * An error whose message is the text of a localization key in the default locale, with {0},
 * {1}... replaced by the parameters as written.
 */
public class VDocException extends Exception {
	private static final long serialVersionUID = 1L;

	public VDocException(String key, String[] parameters) {
		super(formatMessage(key, parameters));
	}

	public VDocException(Exception cause) {
		super(cause);
	}

	private static String formatMessage(String key, String[] parameters) {
		String message = LocalizationMap.getString(key, LocalizationMap.getDefaultLocal());
		for (int i = 0; i < parameters.length; i++) {
			message = StringUtils.replaceAll(message, "{" + i + "}", parameters[i]);
		}
		return message;
	}
}
