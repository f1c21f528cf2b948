/* Stand-in for SAP JCo's exception: a group code and key as SAP reports them. */
package com.sap.conn.jco;

public class JCoException extends Exception {

    private final int group;
    private final String key;

    public JCoException(int group, String key, String message) {
        super(message);
        this.group = group;
        this.key = key;
    }

    public int getGroup() {
        return group;
    }

    public String getKey() {
        return key;
    }

    /** The SAP message number; none, as no SAP system answered. */
    public String getMessageNumber() {
        return null;
    }

    public String getMessageText() {
        return getMessage();
    }
}
