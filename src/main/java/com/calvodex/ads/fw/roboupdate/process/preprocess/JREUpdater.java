package com.calvodex.ads.fw.roboupdate.process.preprocess;

import java.util.Properties;

/**
 * The pre-install step of a service pack that changes the bundled JRE. Products override it to
 * prepare the installation; the properties returned are handed to the installer.
 */
public class JREUpdater {

    /**
     * Prepares the installation at the path, running the version and build; nothing by default.
     */
    public Properties preInstall(String currentVersion, String currentBuild, String installationPath) {
        return new Properties();
    }
}
