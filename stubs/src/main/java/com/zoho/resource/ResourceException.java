/* Stand-in for the sign-in service's REST resource exception. */
package com.zoho.resource;

public class ResourceException extends Exception {

    public ResourceException(String message) {
        super(message);
    }
}
