package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.db.util.DBUtil;

/**
 * The devices enrolled with the mobile device management (ADSMPMEnrolledDevices).
 */
public class DeviceHandler {

    private static final Logger LOGGER = Logger.getLogger(DeviceHandler.class.getName());

    public static final String ENROLLED_DEVICES_TABLE = "ADSMPMEnrolledDevices";

    /**
     * The number of rows of the table that match the criteria (all rows for null); 0 when they
     * cannot be counted.
     */
    public static int getRecordCount(Criteria criteria, String tableName) {
        try {
            return DBUtil.getCount(tableName, criteria).intValue();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Rows of " + tableName + " not counted", e);
            return 0;
        }
    }
}
