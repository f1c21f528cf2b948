/*
 * Builds the summary host query, which the success and syslog host handlers reuse while replacing
 * appendAllCriteria. It joins Hosts to HostDetails, and HostDetails to ELALogCollectors with SLID
 * matching COLLECTOR_ID, selecting all columns. The criteria compare TYPE with the UNKNOWN and
 * THREAT category names, and LOG_COLLECTION_STATUS with DISABLED, each using comparator 1. Unless
 * FULL_DATA_ACCESS is true, HOST_ID is restricted to the allowed devices.
 */
package com.calvodex.ela.server.dashboard.data.handlers.db.query.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.base.BaseQueryHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SummaryHostCountQueryHandler extends BaseQueryHandler {

    @Override
    public Query getDefaultQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
        selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
        // The join with ELALogCollectors is what lets subclasses filter on the collector's STATUS.
        selectQuery.addJoin(new Join("HostDetails", "ELALogCollectors", new String[]{"SLID"}, new String[]{"COLLECTOR_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        return selectQuery;
    }

    @Override
    public void appendAllCriteria(Query query, JSONObject json) throws JSONException {

        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.UNKNOWN.getCategoryName(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.THREAT.getCategoryName(), 1));

        if(!json.optBoolean("FULL_DATA_ACCESS", false)) {
            Set<Long> allowedDevices = JSONUtil.jsonArrayToSet((JSONArray) json.get("ALLOWED_DEVICES"));
            criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "HOST_ID"), allowedDevices.toArray(new Long[0]), 8));
        }

        criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), LogCollectionStatus.DISABLED.getStatus(), 1));
        ((SelectQuery) query).setCriteria(criteria);
    }
}
