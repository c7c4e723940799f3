/*
 * Turns a JSON value into a String for Gson: for a JSON object keyed by locale, it returns the
 * entry for the platform's full NL value first, then for its language part. A non-object value, or
 * an object with neither key, yields null.
 */
package com.velrator.software.installer.internal.catalog;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.eclipse.core.runtime.Platform;

/**
 * Deserialize string. If json value is object (localizable), use current locale
 * to locate translations.
 *
 */
public class NlStringDeserializer implements JsonDeserializer<String> {
	@Override
	public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		if (json.isJsonObject()) {
			JsonObject obj = json.getAsJsonObject();
			for (String locale : getLocaleVariants()) {
				if (obj.has(locale)) {
					return obj.get(locale).getAsString();
				}
			}
		}
		return null;
	}

	private String[] getLocaleVariants() {
		String nl = Platform.getNL();
		if (nl.contains("_")) {
			// For example, "de_CH" gives {"de_CH", "de"}, so a regional entry wins over the plain
			// language one.
			return new String[] { nl, nl.split("_")[0] };
		} else {
			return new String[] { nl };
		}
	}
}
