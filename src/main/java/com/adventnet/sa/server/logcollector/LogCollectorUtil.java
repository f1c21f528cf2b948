/*
 * Gathers the values that LogCollectorProcess passes to the collector's start script. These come
 * from system properties, the web client settings, the current database name, the build number and
 * the premium-feature check. It also changes and reads back the inbuilt native collector's log
 * level.
 */
package com.adventnet.sa.server.logcollector;

import com.adventnet.la.util.LAClientUtil;
import com.adventnet.sa.server.EAService;
import com.adventnet.sa.server.ELSInitializer;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.logging.Logger;

public class LogCollectorUtil {

    private static final Logger LOGGER = Logger.getLogger(LogCollectorUtil.class.getName());

    public static String getBuildNumber() {
        return ELSInitializer.getBuildNumber();
    }

    public static String getDataBaseType() {
        return ITSFCommonUtil.getCurrentDataBaseName();
    }

    public static String getForwardingPorts() {
        // Returns the three ports as one space-separated string, for example "5000 5001 5002" when
        // none of the properties is set.
        return System.getProperty("sysPort", "5000") + " " + System.getProperty("evtPort", "5001") + " " + System.getProperty("orclPort", "5002");
    }

    public static String getLocalFacilty() {
        // Defaults to Local6 when the localFacility property is absent.
        return System.getProperty("localFacility", "Local6");
    }

    public static String getWebServerName() {
        return LAClientUtil.getWebAddress();
    }

    public static int getWebServerPort() {
        return LAClientUtil.getWebPort();
    }

    public static boolean isWebServerHTTPS() {
        // An exact, case-sensitive match, so only lowercase "https" counts as secure.
        if ("https".equals(LAClientUtil.getWebPortocol())) {
            return true;
        } else {
            return false;
        }
    }

    public static String isPremium() {
        // Passed to the script as the string 1 or 0.
        return EAService.showPremiumFeatures()?"1":"0";
    }

    /**
     * Applies a new level only for a non-null, non-empty argument. In every case it then returns
     * the level now stored for the inbuilt native collector. The result is empty if no details are
     * found or any step throws.
     */
    public static String setLogLevel(String logCollector) {
        String logCollectorLevel = "";
        try {
            if (logCollector != null && !"".equals(logCollector)) {
                // Fully qualified because that class shares this class's simple name.
                com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil.updateLogLevelForSysEvtCol(logCollector);
            }
            LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(LCCommonDataProvider.getInbuildNativeCollector());
            if (lcDetails != null) {
                logCollectorLevel = String.valueOf(lcDetails.getLoglevel());
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return logCollectorLevel;
    }
}
