/* Stand-in for the RADIUS client's exception (own small RFC 2865 client). */
package com.theorem.radius3;

public class RADIUSException extends Exception {

    public RADIUSException(String message) {
        super(message);
    }

    public RADIUSException(String message, Throwable cause) {
        super(message, cause);
    }
}
