/*
 * Reads values from a JSONObject, returning a default instead of throwing when the key is missing
 * or holds JSON null.
 */
package com.albedex.apps.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON取值：键不存在或为null时返回""、0
 */
public class JSONUtils {

	public static String getString(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? "" : json.getString(key);
	}

	public static int getInt(JSONObject json, String key) throws JSONException {
		// isNull covers both absent keys and JSON null; a value that isn't numeric still makes
		// getInt or getDouble throw JSONException.
		return json.isNull(key) ? 0 : json.getInt(key);
	}

	public static float getFloat(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? 0f : (float) json.getDouble(key);
	}
}
