/* Stand-in for the licence framework's settings; they are kept but unlock nothing. */
package com.adventnet.tools.prevalent;

public class LUtil {

    private static volatile boolean ismp;
    private static volatile String licenseDir;

    public static void setISMP(boolean value) {
        ismp = value;
    }

    public static void setLicenseDir(String dir) {
        licenseDir = dir;
    }
}
