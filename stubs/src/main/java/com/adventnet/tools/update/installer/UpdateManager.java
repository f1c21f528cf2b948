/* Stand-in for the service-pack installer; no service pack is installed or recorded in this build. */
package com.adventnet.tools.update.installer;

public class UpdateManager {

    public UpdateManager(String confPath, String home) {
    }

    /** Null: no service pack has been installed under the home folder. */
    public static String[] getAllServicePackVersions(String home) {
        return null;
    }

    public static String getCurrentServicePackVersion() {
        return null;
    }

    public static String getLastRevertedVersion() {
        return null;
    }

    /** File name of a version's service pack, or null for no version. */
    public String getPatchFileName(String version) {
        return version == null ? null : version + ".ppm";
    }
}
