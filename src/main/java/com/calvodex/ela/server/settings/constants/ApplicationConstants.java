/*
 * Holds one lazily created shared instance whose string fields name the vulnerability and threat
 * analytics features and give the folder that vulnerability files are imported from.
 */
package com.calvodex.ela.server.settings.constants;

import java.io.File;

public class ApplicationConstants {
    private static ApplicationConstants instance = null;

    private ApplicationConstants() {}

    public static ApplicationConstants getInstance() {
        // Tests for null twice so callers that race past the first test still build only one
        // instance under the class lock.
        if (instance == null) {
            synchronized (ApplicationConstants.class) {
                if (instance == null) {
                    instance = new ApplicationConstants();
                }
            }
        }

        return instance;
    }

    public final String vulnerability = "Vulnerability";
    public final String threatAnalytics = "Threat Analytics";

    /**
     * Computed once when the instance is built, from the server.dir system property: for example
     * /opt/app gives /opt/app/server/secimport on Unix, and an unset property gives a path that
     * starts with "null".
     */
    public final String vulnerabilityFileLocation = System.getProperty("server.dir") + File.separator
            + "server" + File.separator
            + "secimport";



}
