/*
 * Stand-in for the Facebook SDK's GraphUser: the user a "me" request answers.
 */
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here, while the SDK's GraphUser is an interface with getId() and other getters besides
 * getName().
 */
public class GraphUser extends GraphObject {

	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getName() {
		return getInnerJSONObject().optString("name", null);
	}
}
