/* Stand-in for the RADIUS client's failure to get a reply, such as a timeout (own small RFC 2865 client). */
package com.theorem.radius3;

public class ClientReceiveException extends RADIUSException {

    public ClientReceiveException(String message, Throwable cause) {
        super(message, cause);
    }
}
