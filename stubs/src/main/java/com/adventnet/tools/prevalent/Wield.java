/* Stand-in for the licence framework's licence reader; it holds no licence and refuses every licence: no user type, an evaluation that expired on 1970-01-01, no modules. */
package com.adventnet.tools.prevalent;

import java.util.Properties;
import java.util.logging.Logger;

public class Wield {

    private static final Logger LOGGER = Logger.getLogger(Wield.class.getName());

    /** Evaluation end date, in the "yyyy MM dd" form the callers parse. */
    static final String EXPIRED_ON = "1970 01 01";

    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    /** False: no valid licence is loaded, which the callers treat as an expired licence. */
    public boolean isBare() {
        return false;
    }

    /** Empty: neither registered ("R") nor trial ("T"); the callers fall back to their free edition. */
    public String getUserType() {
        return "";
    }

    public String getLicenseTypeString() {
        return "";
    }

    public String getProductName() {
        return "";
    }

    public String getCompanyName() {
        return "";
    }

    public String getUserName() {
        return "";
    }

    public String getEvaluationExpiryDate() {
        return EXPIRED_ON;
    }

    /** No evaluation days are left. */
    public long getEvaluationDays() {
        return 0L;
    }

    /** Annual maintenance end date, in "yyyy-MM-dd": already passed. */
    public String getAMSExpiry() {
        return "1970-01-01";
    }

    /** Null: the licence has no modules. */
    public Properties getModuleProperties(String moduleName) {
        return null;
    }

    public boolean isModulePresent(String moduleName) {
        return false;
    }

    /** Refuses the licence file. */
    public boolean doValidation(String productHome, String userName, String licenseFile, boolean showDialog, boolean isNewLicense) {
        LOGGER.info("Licence file " + licenseFile + " refused: no licence can be validated in this build");
        return false;
    }

    /** Loads no licence: the licence stays refused. */
    public void validateInvoke(String productName) {
        validateInvoke(productName, false);
    }

    public void validateInvoke(String productName, boolean showDialog) {
        LOGGER.info("No licence loaded for " + productName);
    }

    public void validateInvoke(String productName, String productHome, boolean showDialog, String licenseDir, boolean isServer) {
        validateInvoke(productName, showDialog);
    }

    public void reloadXmlFile() {
    }
}
