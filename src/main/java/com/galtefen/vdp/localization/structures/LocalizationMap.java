package com.galtefen.vdp.localization.structures;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Localized texts by key, read from the UTF-8 file localization_LOCALE.properties.
 */
public class LocalizationMap {
	private static final String DEFAULT_LOCALE = "fr";
	private static final Map<String, Properties> texts = new HashMap<String, Properties>();

	public static boolean keyExists(String key, String locale) {
		return getTexts(locale).containsKey(key);
	}

	/**
	 * A key missing from the locale is looked up in the default locale, and a key missing there
	 * too is returned as it is.
	 */
	public static String getString(String key, String locale) {
		String text = getTexts(locale).getProperty(key);
		if (text == null) {
			text = getTexts(DEFAULT_LOCALE).getProperty(key, key);
		}
		return text;
	}

	public static String getDefaultLocal() {
		return DEFAULT_LOCALE;
	}

	private static synchronized Properties getTexts(String locale) {
		Properties localeTexts = texts.get(locale);
		if (localeTexts == null) {
			localeTexts = new Properties();
			InputStream stream = LocalizationMap.class.getResourceAsStream("/localization_" + locale + ".properties");
			if (stream != null) {
				try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
					localeTexts.load(reader);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
			texts.put(locale, localeTexts);
		}
		return localeTexts;
	}
}
