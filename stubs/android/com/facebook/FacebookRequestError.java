/*
 * Stand-in for the Facebook SDK's FacebookRequestError: the error a Graph API request answered.
 */
package com.facebook;

public class FacebookRequestError {

	private final String errorMessage;

	/**
	 * Only a message is kept here; the SDK's error also carries codes and an error type.
	 */
	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
