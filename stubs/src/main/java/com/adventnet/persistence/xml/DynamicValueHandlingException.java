/* Stand-in for the platform's failure of a dynamic value handler. */
package com.adventnet.persistence.xml;

public class DynamicValueHandlingException extends Exception {

    private static final long serialVersionUID = 1L;

    public DynamicValueHandlingException(String message, Exception cause) {
        super(message, cause);
    }
}
