/*
 * Stand-in for the Facebook SDK's SessionState: the states the stand-in Session reports.
 * CLOSED_LOGIN_FAILED is never reported here, since there is no login screen to fail.
 */
package com.facebook;

/**
 * Lacks the SDK's CREATED_TOKEN_LOADED and OPENING states and its isOpened() and isClosed()
 * methods.
 */
public enum SessionState {
	CREATED,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
