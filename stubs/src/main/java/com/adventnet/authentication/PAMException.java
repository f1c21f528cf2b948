/* Stand-in for the platform's login failure raised by its account checks (a LoginException). */
package com.adventnet.authentication;

import javax.security.auth.login.LoginException;

public class PAMException extends LoginException {

    private static final long serialVersionUID = 1L;

    public PAMException(String message) {
        super(message);
    }

    public PAMException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
