/*
 * Builds and reads flat JSON text with string operations rather than a parser; Position uses it
 * for its UDP query and reply messages.
 */
package com.miririo.vsoa;

class JsonUtil {
	/**
	 * Strips one outer brace pair and appends the field, quoting value when strValue is set:
	 * {"a":1} with b, x, true gives {"a":1,"b":"x"}; null or empty input starts a new object.
	 */
	protected static String appendJsonField(String json, String key, String value, boolean strValue) {
		String subjson;
		String temp;
		
		if (json == null)
			json = "";
		json = json.trim();
		if (json.startsWith("{"))
			json = json.substring(1);
		if (json.endsWith("}"))
			json = json.substring(0, json.length() - 1);
		subjson = json.trim();
		if (strValue) {
			if (subjson.isEmpty())
				temp = "{\"" + key + "\":\"" + value + "\"}";
			else
				temp = "{" + subjson + ",\"" + key + "\":\"" + value + "\"}";
		}
		else {
			if (subjson.isEmpty())
				temp = "{\"" + key + "\":" + value + "}";
			else
				temp = "{" + subjson + ",\"" + key + "\":" + value + "}";
		}
		return temp;
	}
	/**
	 * Takes the text after the first "key": up to the next comma, or the next brace when no comma
	 * follows, then drops one quote pair; in {"port":3000} the key port yields the string 3000,
	 * and a missing key yields null.
	 */
	protected static String getJsonValue(String json, String key) {
		if (json == null || json.isEmpty())
			return null;
		json = json.trim().replace("\r", "").replace("\n", "");
		String key2 = "\"" + key + "\":";
		int s = json.indexOf(key2);
		if (s >= 0) {
			int e;
			s += key2.length();
			e = json.indexOf(',', s);
			if (e < 0) {
				e = json.indexOf('}', s);
				if (e < 0)
					return null;
			}
			String value = json.substring(s, e);
			if (value.startsWith("\"") && value.endsWith("\""))
				value = value.substring(1, value.length() - 1);
			return value;
		}
		return null;
	}
	/**
	 * Null entries are skipped; a null array gives null.
	 */
	protected static String toJsonArray(String[] array) {
		String json = "[";
		if (array == null)
			return null;
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null) {
				json += "\"" + array[i] + "\",";
			}
		}
		if (json.endsWith(","))
			json = json.substring(0, json.length() - 1);
		return json + "]";
	}
	/**
	 * Splits on commas and trims each item and one quote at each end; [] or blank text gives an
	 * empty array.
	 */
	protected static String[] parseJsonArray(String json) {
		if (json == null)
			return null;
		if (json.startsWith("["))
			json = json.substring(1);
		if (json.endsWith("]"))
			json = json.substring(0, json.length() - 1);
		if (json.trim().isEmpty())
			return new String[0];
		String[] array = json.split(",");
		for (int i = 0; i < array.length; i++) {
			array[i] = array[i].trim();
			if (array[i].startsWith("\""))
				array[i] = array[i].substring(1);
			if (array[i].endsWith("\""))
				array[i] = array[i].substring(0, array[i].length() - 1);
		}
		return array;
	}
}
