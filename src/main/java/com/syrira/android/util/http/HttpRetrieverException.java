/*
 * Checked exception that HttpRetriever throws, built from a message, a cause, both, or neither.
 */
package com.syrira.android.util.http;

public class HttpRetrieverException extends Exception {
    private static final long serialVersionUID = 1L;

    public HttpRetrieverException() {
        super();
    }

    public HttpRetrieverException(String message) {
        super(message);
    }

    public HttpRetrieverException(String message, Throwable cause) {
        super(message, cause);
    }

    public HttpRetrieverException(Throwable cause) {
        super(cause);
    }
}
