/*
 * Reads the Country entry from customerInfo.txt under the server.home blog folder and passes it to
 * the framework class of the same simple name. The placeholder "-Select-" is turned into null
 * before it is passed on.
 */
package com.calvodex.ela.server.compliance;

import com.zoho.za.commons.utils.properties.PropertiesHandler;

import java.io.File;
import java.util.logging.Logger;

/**
 * This is used to change the compliances based on the country selected
 */
public class LocaleBasedComplianceHandler {
    private static final Logger LOGGER = Logger.getLogger(LocaleBasedComplianceHandler.class.getName());
    private static final String INFOFILE = System.getProperty("server.home") + File.separator + "blog" + File.separator + "customerInfo.txt";

    public static void localeBasedComplianceChanges(){
        String installedCountryName = getCountryName();
        // The fully qualified name is needed because the framework class has the same simple name
        // as this one.
        com.calvodex.ads.fw.common.compliance.reporter.handler.LocaleBasedComplianceHandler.localeBasedComplianceChanges(installedCountryName);
    }

    public static String getCountryName(){
        String installedCountryName =  PropertiesHandler.getPropertyValue(INFOFILE, "Country");
        // The comparison ignores case, and a match is treated as no country chosen, so null is
        // returned.
        if(installedCountryName.equalsIgnoreCase("-Select-"))
        {
            LOGGER.info("No country selected by the customer");
            return null;
        }
        LOGGER.info(" Country selected by User ::"+installedCountryName);
        return installedCountryName;
    }
}
