/*
 * Checked exception wrapping any failure of executeRequest or executeScroll, and a null query
 * given to submitAsyncRequest.
 */
package com.zoho.za.dae.rest.exceptions;

/**
 * The search request failed.
 */
public class ESSearchRequestFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ESSearchRequestFailedException(String message) {
        super(message);
    }

    public ESSearchRequestFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
