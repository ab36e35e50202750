/*
 * Stand-in for an outside class that no registry serves: a JSON array that hands on to org.json.
 */
package com.esri.arcgis.discovery.json;

public class JSONArray extends org.json.JSONArray {

	public JSONArray() {}

	public JSONArray(String json) {
		super(json);
	}

	@Override
	public JSONObject getJSONObject(int index) {
		Object value = get(index);
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		return new JSONObject(super.getJSONObject(index).toString());
	}
}
