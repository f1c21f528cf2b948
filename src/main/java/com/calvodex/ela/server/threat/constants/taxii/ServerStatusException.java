/*
 * Checked exception that carries a status type string in a public field, with no message and no
 * cause.
 */
package com.calvodex.ela.server.threat.constants.taxii;

public class ServerStatusException extends Exception {
    public String statusType;

    public ServerStatusException(String statusType) {
        super();
        this.statusType = statusType;
    }
}
