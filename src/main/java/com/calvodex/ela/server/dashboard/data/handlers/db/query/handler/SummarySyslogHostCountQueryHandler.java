/*
 * Narrows the parent's host query to DeviceUtil's syslog criteria and compares
 * LOG_COLLECTION_STATUS with DISABLED using comparator 1. Unless FULL_DATA_ACCESS is true, it also
 * restricts hosts to the allowed devices. Unlike the parent, it adds no TYPE conditions.
 */
package com.calvodex.ela.server.dashboard.data.handlers.db.query.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SummarySyslogHostCountQueryHandler extends SummaryHostCountQueryHandler {

    @Override
    public void appendAllCriteria(Query query, JSONObject json) throws JSONException {

        Criteria criteria = null;

        if(!json.optBoolean("FULL_DATA_ACCESS", false)) {
            Set<Long> allowedDevices = JSONUtil.jsonArrayToSet((JSONArray) json.get("ALLOWED_DEVICES"));
            criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), allowedDevices.toArray(new Long[0]), 8);
        }
        // Under full data access criteria is still null, so the status condition starts the chain;
        // otherwise it is ANDed onto the device filter.
        criteria = (criteria == null) ? new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), LogCollectionStatus.DISABLED.getStatus(), 1) : criteria.and(new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), LogCollectionStatus.DISABLED.getStatus(), 1));
        criteria = criteria.and(DeviceUtil.getSyslogCriteria());
        ((SelectQuery) query).setCriteria(criteria);
    }

}
