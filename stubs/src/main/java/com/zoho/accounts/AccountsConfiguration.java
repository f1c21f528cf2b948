/* Stand-in for the sign-in service's client configuration; nothing is configured because the service is not available. */
package com.zoho.accounts;

public enum AccountsConfiguration {
    COOKIE_DOMAIN;

    /** Null: no value is configured. */
    public Object getValue() {
        return null;
    }
}
