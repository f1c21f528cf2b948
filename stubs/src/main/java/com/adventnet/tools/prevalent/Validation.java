/* Stand-in for the licence framework's validator; it refuses every licence file and reports no licence. */
package com.adventnet.tools.prevalent;

import java.util.Properties;
import java.util.logging.Logger;

public class Validation {

    private static final Logger LOGGER = Logger.getLogger(Validation.class.getName());

    private static final Validation INSTANCE = new Validation();

    public static Validation getInstance() {
        return INSTANCE;
    }

    public String getUserType() {
        return Wield.getInstance().getUserType();
    }

    public Properties getModuleProperties(String moduleName) {
        return Wield.getInstance().getModuleProperties(moduleName);
    }

    /** Refuses the licence file. */
    public boolean doValidation(String productHome, String userName, String licenseFile, boolean showDialog) {
        return Wield.getInstance().doValidation(productHome, userName, licenseFile, showDialog, false);
    }

    /** Installs nothing: a licence file is never taken in. */
    public void copyLicenseFile(String productHome, String licenseFile) {
        LOGGER.info("Licence file " + licenseFile + " not installed: no licence can be applied in this build");
    }
}
