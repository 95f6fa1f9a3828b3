package com.calrolin.bdarenaconnector.utils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ordered request parameters that keep each value as it was put and turn into JSON, nested
 * BDParams into nested objects.
 */
public class BDParams {

	/**
	 * Iterates in the order keys were first put. Putting a key again replaces the value but keeps
	 * its place.
	 */
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public JSONObject getJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			json.put(entry.getKey(), toJSON(entry.getValue()));
		}
		return json;
	}

	/** The JSON text, or null when a value cannot be written as JSON. */
	public String getAsString() {
		try {
			return getJSONObject().toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/** Every value of the JSON as text: strings Base64-decoded, numbers as written. */
	public static BDParams decodeFromJSonObject(JSONObject json) throws JSONException, java.io.IOException {
		BDParams params = new BDParams();
		for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			Object value = json.get(key);
			// Every JSON string is taken as Base64 of UTF-8 text; bad Base64 throws IOException.
			// Other values keep their text: 5 gives "5", JSON null gives "null".
			params.put(key, value instanceof String ? new String(BDBase64.decode((String) value), "UTF-8") : String.valueOf(value));
		}
		return params;
	}

	/**
	 * Null becomes JSON null. Collections and object arrays become arrays, item by item. Any other
	 * type, such as a Map or an int[], throws.
	 */
	private static Object toJSON(Object value) throws JSONException {
		if (value == null) {
			return JSONObject.NULL;
		} else if (value instanceof BDParams) {
			return ((BDParams) value).getJSONObject();
		} else if (value instanceof Collection || value instanceof Object[]) {
			Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : (Object[]) value;
			JSONArray array = new JSONArray();
			for (Object item : items) {
				array.put(toJSON(item));
			}
			return array;
		} else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		throw new JSONException("Value of type " + value.getClass().getName() + " cannot be written as JSON");
	}
}
