/* Stand-in for the Maverick SSH password authentication request. */
package com.maverick.ssh;

public class PasswordAuthentication {

    private String password;

    public void setPassword(String password) {
        this.password = password;
    }

    String getPassword() {
        return password;
    }
}
