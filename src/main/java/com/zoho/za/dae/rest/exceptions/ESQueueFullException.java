/*
 * Checked exception thrown by submitAsyncRequest when the background executor rejects a search
 * because its waiting queue is full.
 */
package com.zoho.za.dae.rest.exceptions;

/**
 * The search queue is full.
 */
public class ESQueueFullException extends Exception {

    private static final long serialVersionUID = 1L;

    public ESQueueFullException(String message) {
        super(message);
    }

    public ESQueueFullException(String message, Throwable cause) {
        super(message, cause);
    }
}
