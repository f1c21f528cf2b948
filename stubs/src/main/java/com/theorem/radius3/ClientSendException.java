/* Stand-in for the RADIUS client's failure to send a request (own small RFC 2865 client). */
package com.theorem.radius3;

public class ClientSendException extends RADIUSException {

    public ClientSendException(String message, Throwable cause) {
        super(message, cause);
    }
}
