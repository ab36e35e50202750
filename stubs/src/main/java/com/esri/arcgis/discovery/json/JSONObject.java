/*
 * Stand-in for an outside class that no registry serves: a JSON object that hands on to org.json.
 */
package com.esri.arcgis.discovery.json;

public class JSONObject extends org.json.JSONObject {

	public JSONObject() {}

	public JSONObject(String json) {
		super(json);
	}

	@Override
	public JSONObject getJSONObject(String key) {
		Object value = get(key);
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		return new JSONObject(super.getJSONObject(key).toString());
	}

	@Override
	public JSONArray getJSONArray(String key) {
		Object value = get(key);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		return new JSONArray(super.getJSONArray(key).toString());
	}

	/**
	 * The value's text, also for a number.
	 */
	@Override
	public String getString(String key) {
		return get(key).toString();
	}
}
