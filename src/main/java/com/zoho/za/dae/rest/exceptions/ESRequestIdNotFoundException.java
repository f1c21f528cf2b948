/*
 * Checked exception thrown by getAsyncRequestStatus, and so by getHitsForAsync, when the id is
 * null or not in the status map.
 */
package com.zoho.za.dae.rest.exceptions;

/**
 * No search request with that id.
 */
public class ESRequestIdNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ESRequestIdNotFoundException(String message) {
        super(message);
    }

    public ESRequestIdNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
