/*
 * Fixed values for the dark-web breach feature: free-mail domains, the one-time-code timeout, the
 * host label, dashboard resource keys, a help link path and a query row cap.
 */
package com.calvodex.itsf.common.threat.analytics.breach.constants;

public class BreachConstants {
    public enum Fields  {
        DOMAIN;

        /**
         * Gives the lower-case form of the constant's name, for example DOMAIN becomes "domain".
         */
        public String nameLowerCase() {
            return name().toLowerCase();
        }
    }

    /**
     * Four free-mail domains, compared as exact lower-case strings.
     */
    public static final String[] PUBLIC_DOMAINS = new String[]{
            "gmail.com",
            "yahoo.com",
            "outlook.com",
            "hotmail.com"
    };

    public static final int    OTP_TIME_OUT = 600;

    public static final String BREACH_HOST = "Darkweb";

    public static final String CUSTOM_NO_DATA_TEXT = "ads.dashboard.tab.threatAnalytics_darkweb.noDataAvailable";

    public static final String HELP_TOOLTIP_TEXT = "ads.dashboard.tab.threatAnalytics_darkweb.noDataAvailable.desc";

    public static final String HELP_TOOLTIP_REDIRECT = "/index2.do?url=emberapp#/settings/threatmanagement/advanced-threat-analytics";

    public static final int QUERY_LIMIT = 100;
}
