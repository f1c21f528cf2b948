/* Stand-in for the platform's password-policy failure; the message names the rule that was broken. */
package com.adventnet.authentication;

public class PasswordException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordException(String message) {
        super(message);
    }
}
