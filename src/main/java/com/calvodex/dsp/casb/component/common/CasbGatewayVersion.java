/*
 * Parses dotted four-part gateway version strings and compares a given version with the version
 * configured for the product, grading the first differing part to decide whether configuration
 * sync may go on. The product version and checksum are read once from server properties at class
 * load, and LATEST_VERSION is built from that version before the static block logs it. Each
 * instance holds its four parsed parts. canSyncContinue, getErrorMsg and isVersionMismatch each
 * recompute versionDiffState against LATEST_VERSION before reading it, so the public field
 * reflects the last such call.
 */
package com.calvodex.dsp.casb.component.common;

import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.ServerUtils;

import java.util.logging.Logger;

public class CasbGatewayVersion {

    public static final String OLD_VERSION = "1.0.0.0";
    /**
     * Used when the given version is null; getErrorMsg treats an instance holding this value as
     * having no version and returns no message.
     */
    private static final String NULL_VERSION = "0.0.0.0";

    private static final String VERSION_IN_PRODUCT = ServerUtils.getProperty("com.me.dsp.casb.gateway.version");
    private static final String CHECKSUM = ServerUtils.getProperty("com.me.dsp.casb.gateway.checksum");
    private static final CasbGatewayVersion LATEST_VERSION = new CasbGatewayVersion(VERSION_IN_PRODUCT);

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    static {
        LOGGER.info("Casb - AgentVersion - " + latestVersion().toString());
    }

    public static CasbGatewayVersion latestVersion() {
        return LATEST_VERSION;
    }

    public static String getCurrentVersion() {
        return VERSION_IN_PRODUCT;
    }
    
    public static String getCheckSum() {
        return CHECKSUM;
    }

    // VERSION DIFFERENCE SEVERITY
    public enum VersionDiffState {

        VERSION_NOT_CHECKED(-1, false, null), // Before Initialization
        VERSION_MATCH(0, false, null),
        VERSION_1_DIFF(1, true, "dsp.webgateway.config.gateway_server.sync_blocked"), // Block Sync
        VERSION_2_DIFF(2, true, "dsp.webgateway.config.gateway_server.sync_blocked"), // Block Sync
        VERSION_3_DIFF(3, true, "dsp.webgateway.config.gateway_server.sync_blocked"), // Block Sync
        VERSION_4_DIFF(4, false, "dsp.webgateway.config.gateway_server.update_agent"); // Warn user

        private int n;
        private Boolean isBlockSync;
        private String errMessage;

        VersionDiffState(int n, Boolean isBlockSync, String errMessage) {
            this.n = n;
            this.isBlockSync = isBlockSync;
            this.errMessage = errMessage;
        }

        public Boolean isBlockSync() {
            return this.isBlockSync;
        }

        public String errMessage() {
            AdapterI18NBase rb = I18NUtils.getInstance();
            // A null key, as for VERSION_NOT_CHECKED and VERSION_MATCH, gives null; otherwise the
            // key is resolved through the I18N instance.
            String err = (errMessage != null) ? rb.getString(errMessage) : errMessage;
            return err;
        }

    }

    // States with default values
    public VersionDiffState versionDiffState = VersionDiffState.VERSION_NOT_CHECKED;

    // Instance State
    private final String version;
    /**
     * These boxed parts are compared with equals in initializeVersionDiffState, so values decide,
     * not references.
     */
    private final Integer version_1, version_2, version_3, version_4;

    // !!!------------CONSTUCTOR CALLS START---------------------!!!
    public CasbGatewayVersion() {
        this(VERSION_IN_PRODUCT);
    }

    public CasbGatewayVersion(String version) {
        // A null version falls back to NULL_VERSION so the parsing below always has a string to
        // split.
        this.version = (version != null) ? version : NULL_VERSION;
        version_1 = getVersionSubNumber(0);
        version_2 = getVersionSubNumber(1);
        version_3 = getVersionSubNumber(2);
        version_4 = getVersionSubNumber(3);
    }
    // !!!------------CONSTUCTOR CALLS END-----------------------!!!

    private Integer getVersionSubNumber(int pos) {
        return Integer.parseInt(this.version.split("\\.")[pos]);
    }

    // This can be used to ensure version is equal , without changing state
    public boolean isSame(String version) {
        return this.version.equals(version);
    }

    public void initializeVersionDiffState() {
        if (!version_1.equals(LATEST_VERSION.version_1)) {
            versionDiffState = VersionDiffState.VERSION_1_DIFF;
        } else if (!version_2.equals(LATEST_VERSION.version_2)) {
            versionDiffState = VersionDiffState.VERSION_2_DIFF;
        } else if (!version_3.equals(LATEST_VERSION.version_3)) {
            versionDiffState = VersionDiffState.VERSION_3_DIFF;
        } else if (!version_4.equals(LATEST_VERSION.version_4)) {
            versionDiffState = VersionDiffState.VERSION_4_DIFF;
        } else {
            versionDiffState = VersionDiffState.VERSION_MATCH;
        }
    }



    public Boolean canSyncContinue() {
        // Without this the field could still be VERSION_NOT_CHECKED, which does not block, so an
        // unchecked version would pass.
        initializeVersionDiffState();
        return (!versionDiffState.isBlockSync());
    }

    public String getErrorMsg() {
        if (!version.equals(NULL_VERSION)) {
            initializeVersionDiffState();
            return versionDiffState.errMessage();
        }
        return null;
    }

    public Boolean isVersionMismatch() {
        initializeVersionDiffState();
        // Any difference counts as a mismatch, including a fourth-part difference that still lets
        // sync continue.
        return (versionDiffState != VersionDiffState.VERSION_MATCH);
    }

    @Override
    public String toString() {
        return version;
    }
}
