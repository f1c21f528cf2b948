/*
 * Checked exception thrown by getHitsForAsync when a page number is outside the pages stored so
 * far, or none are stored.
 */
package com.zoho.za.dae.rest.exceptions;

/**
 * No hits for the request.
 */
public class ESNoHitsFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ESNoHitsFoundException(String message) {
        super(message);
    }

    public ESNoHitsFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
