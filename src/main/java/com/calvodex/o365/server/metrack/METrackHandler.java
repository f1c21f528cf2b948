package com.calvodex.o365.server.metrack;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.util.CommonUtil;
import com.me.tools.zcutil.ApplicationData;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The usage figures of the Office 365 accounts sent to the usage tracker.
 */
public class METrackHandler {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    /**
     * One record of the form "o365_usage": the number of configured accounts.
     */
    public static ApplicationData uploadData() {
        ApplicationData data = new ApplicationData();
        Properties usage = new Properties();
        try {
            int accounts = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria) null).size("O365AccountConfiguration");
            usage.setProperty("ACCOUNTS_COUNT", String.valueOf(Math.max(accounts, 0)));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Usage figures could not be read", e);
            usage.setProperty("ACCOUNTS_COUNT", "0");
        }
        data.addRecord("o365_usage", usage);
        return data;
    }
}
