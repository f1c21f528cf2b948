/* Stand-in for the platform's password provider exception. */
package com.zoho.mickey.exception;

public class PasswordException extends Exception {

    public PasswordException(String message) {
        super(message);
    }
}
