/*
 * Stand-in for the Facebook SDK's GraphObject: a Graph API object around its JSON.
 */
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here, while the SDK's GraphObject is an interface whose instances come from
 * GraphObject.Factory.
 */
public class GraphObject {

	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
