/*
 * Stand-in for the Facebook SDK's FacebookException: a failure of a Facebook dialog.
 */
package com.facebook;

/**
 * Unlike the SDK class, this stub declares no constructors, so no message or cause can be given.
 */
public class FacebookException extends RuntimeException {
}
