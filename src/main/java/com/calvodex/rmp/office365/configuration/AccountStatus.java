package com.calvodex.rmp.office365.configuration;

import com.calvodex.rmp.common.i18n.ResourceBundleMgr;

/**
 * Outcomes of connecting to an organization. The message is what the account's ERROR_MESSAGE
 * holds; success is the empty text.
 */
public enum AccountStatus {

    SUCCESS(""),
    AUTHENTICATION_FAILED("rmp.o365.configuration.authentication_failed"),
    DUPLICATE_ORGANIZATION("rmp.o365.configuration.duplicate_organization"),
    ENABLE_ORGANIZATION_CUSTOMIZATION("rmp.o365.configuration.enable_organization_customization"),
    MFA_ENABLED_ACCOUNT("rmp.o365.configuration.mfa_enabled_account"),
    NO_ADMIN_PRIVILEGE("rmp.o365.configuration.no_admin_privilege"),
    ORGANIZATION_DETAILS_DIDNOT_MATCH("rmp.o365.configuration.organization_details_didnot_match"),
    POWERSHELL_NETWORK_ERROR_1("rmp.o365.configuration.powershell_network_error_1"),
    POWERSHELL_NETWORK_ERROR_2("rmp.o365.configuration.powershell_network_error_2"),
    POWERSHELL_NETWORK_ERROR_3("rmp.o365.configuration.powershell_network_error_3"),
    POWERSHELL_NETWORK_ERROR_4("rmp.o365.configuration.powershell_network_error_4");

    private final String key;

    AccountStatus(String key) {
        this.key = key;
    }

    /** The resource key; empty for SUCCESS. */
    public String getKey() {
        return this.key;
    }

    /** The text of the key in the server's locale; empty for SUCCESS. */
    public String getMsg() {
        return this.key.isEmpty() ? "" : ResourceBundleMgr.getInstance().getBundle().getString(this.key);
    }
}
