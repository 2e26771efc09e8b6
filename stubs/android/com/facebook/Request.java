/*
 * Stand-in for the Facebook SDK's Request: a Graph API request, answered by this stand-in from the
 * session it is made with, when it is sent. "me" gives the signed-in user; a POST to "me/feed"
 * needs the publish_actions permission and gives the new post's id; a DELETE of "me/permissions"
 * takes the granted permissions back. Any other request, or one on a session that is not open,
 * answers an error.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	private static int postCount;

	private final Session session;
	private final String graphPath;
	private final HttpMethod method;
	final Callback callback;

	/**
	 * The parameters bundle is ignored in this stub, unlike the SDK, which sends it with the
	 * request.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod method,
			Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.method = method;
		this.callback = callback;
	}

	public static RequestAsyncTask executeMeRequestAsync(Session session,
			final GraphUserCallback callback) {
		Request request = new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphUser user = null;
				if (response.getError() == null) {
					user = new GraphUser(response.getGraphObject().getInnerJSONObject());
				}
				callback.onCompleted(user, response);
			}
		});
		return new RequestAsyncTask(request).execute();
	}

	/**
	 * Answers this request as the Graph API would.
	 */
	Response answer() {
		if (session == null || !session.isOpened()) {
			return error("No open session");
		}
		try {
			JSONObject answer = new JSONObject();
			if ("me".equals(graphPath) && method == HttpMethod.GET) {
				answer.put("id", Session.USER_ID).put("name", Session.USER_NAME);
			} else if ("me/feed".equals(graphPath) && method == HttpMethod.POST) {
				if (!session.permissions.contains("publish_actions")) {
					return error("Publishing needs the publish_actions permission");
				}
				answer.put("id", Session.USER_ID + "_" + (++postCount));
			} else if ("me/permissions".equals(graphPath) && method == HttpMethod.DELETE) {
				session.permissions.clear();
				answer.put("success", true);
			} else {
				return error("Unknown request: " + method + " " + graphPath);
			}
			return new Response(new GraphObject(answer), null);
		} catch (JSONException e) {
			return error(e.getMessage());
		}
	}

	private static Response error(String message) {
		return new Response(null, new FacebookRequestError(message));
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
