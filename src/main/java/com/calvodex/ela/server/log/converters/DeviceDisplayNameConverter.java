/*
 * Replaces a device host ID with its display name, falling back to the ID as text when the lookup
 * throws.
 */
package com.calvodex.ela.server.log.converters;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ela.server.adsreports.converter.ReportConverter;

import org.json.JSONException;

public class DeviceDisplayNameConverter implements DataConverter{
	
	public static String convert(Long inputData) {
		try {
			return ReportConverter.getDisplayName(inputData);
		} catch (DataAccessException | JSONException e) {
			e.printStackTrace();
			return String.valueOf(inputData);
		}
	}
	
	/**
	 * An Integer is widened and a String is parsed with Long.valueOf, which throws
	 * NumberFormatException for non-numeric text; any other type, including null, is returned as
	 * it is.
	 */
	public static Object convert(Object inputData) {
		if(inputData instanceof Long) {
			return convert((Long)inputData);
		}else if(inputData instanceof Integer) {
			return convert(new Long((Integer)inputData));
		}else if(inputData instanceof String) {
			return convert(Long.valueOf((String)inputData));
		}
		return inputData;
	}
	
	public static String getDisplayName(long hostid) throws DataAccessException, JSONException {

        // Queries Hosts with a criterion on HOST_ID and hostid; when no row comes back, the name
        // is "-".
        DataObject dobj = PersistenceDBUtil.getPersistenceLite().get("Hosts", new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostid, 0));
        String deviceName ;
        if (!dobj.isEmpty()) {
            deviceName = (String) dobj.getFirstValue("Hosts", "DISPLAY_NAME");
        } else {
            deviceName = "-";
        }
        return deviceName;
    }

}
