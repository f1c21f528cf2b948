package com.calvodex.itsf.common.settings.logsourceconfig.adapter;

import com.adventnet.ds.query.Criteria;

import org.json.JSONArray;

/**
 * Implementations supply report ID resolution and custom device filter criteria for device-based
 * tables.
 */
public interface DeviceBasedTableDataAdapter {
    /**
     * Handler resolve key value list and replace reference key with key values
     * @param reportValuesList
     * @return
     */
    JSONArray resolveReportID(JSONArray reportValuesList);

    /**
     * Get custom device filter criteria
     * @param typeCriteria
     * @return
     */
    Criteria getCustomDeviceFilterCriteria(Criteria typeCriteria);
}
