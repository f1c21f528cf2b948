/*
 * Checked exception for a scroll cursor that is missing or malformed, or whose search context has
 * expired; executeScroll throws it with the cause.
 */
package com.zoho.za.dae.rest.exceptions;

/**
 * The scroll cursor is not valid.
 */
public class ESInvalidCursorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ESInvalidCursorException(String message) {
        super(message);
    }

    public ESInvalidCursorException(String message, Throwable cause) {
        super(message, cause);
    }
}
