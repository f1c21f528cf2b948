/*
 * Returns the names of device types that have a user-defined parser log format, using one query
 * that joins DeviceTypeDetails to Parser_LogFormats where the device name equals the format name.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceCategoryUtil {
    
    private static final Logger LOGGER = Logger.getLogger(DeviceCategoryUtil.class.getName());

    /**
     * DEVICE_ID is selected but only DEVICE_NAME is collected, in row iteration order. On
     * DataAccessException the error is logged at INFO level without the exception, and the names
     * gathered so far, possibly none, are returned; the result is never null.
     */
    public static ArrayList<String> getCustomDeviceCategory() {
        ArrayList<String> deviceNames = new ArrayList<String>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeviceTypeDetails"));
            selectQuery.addSelectColumn(Column.getColumn("DeviceTypeDetails", "DEVICE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DeviceTypeDetails", "DEVICE_NAME"));
            selectQuery.addJoin(new Join("DeviceTypeDetails", "Parser_LogFormats", new String[]{"DEVICE_NAME"}, new String[]{"FORMAT_NAME"}, 1));
            // Keeps only joined rows whose Parser_LogFormats.USER_DEFINED column is matched
            // against true.
            selectQuery.setCriteria(new Criteria(new Column("Parser_LogFormats", "USER_DEFINED"), true, 0));
            DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
            Iterator iter = dataObject.getRows("DeviceTypeDetails");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                deviceNames.add( (String) row.get("DEVICE_NAME"));
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "Exception occurred while getting custom device name from DeviceTypeDetails table");
        }
        return deviceNames;
    }
}
