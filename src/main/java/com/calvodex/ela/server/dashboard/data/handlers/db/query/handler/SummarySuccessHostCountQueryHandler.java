/*
 * Keeps every host condition of the parent and adds two more: HostDetails.STATUS compared with 0
 * using comparator 0, and the collector STATUS checked against LCStatus's SUCCESS group array with
 * comparator 8. It reuses the parent's joined query but builds its own criteria. The shared TYPE,
 * disabled-status and allowed-device conditions are therefore repeated here and must be kept in
 * step with SummaryHostCountQueryHandler.
 */
package com.calvodex.ela.server.dashboard.data.handlers.db.query.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SummarySuccessHostCountQueryHandler extends SummaryHostCountQueryHandler {

    @Override
    public void appendAllCriteria(Query query, JSONObject json) throws JSONException {
        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), LogCollectionStatus.DISABLED.getStatus(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.UNKNOWN.getCategoryName(), 1));
        criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.THREAT.getCategoryName(), 1));
        criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "STATUS"), 0, 0));
        // The condition on ELALogCollectors.STATUS relies on the join to the collector table made
        // in the parent's getDefaultQuery.
        criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.getStatusArray(LCStatus.StatusGroup.SUCCESS), 8));

        if(!json.optBoolean("FULL_DATA_ACCESS", false)) {
            Set<Long> allowedDevices = JSONUtil.jsonArrayToSet((JSONArray) json.get("ALLOWED_DEVICES"));
            criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "HOST_ID"), allowedDevices.toArray(new Long[0]), 8));
        }

        ((SelectQuery) query).setCriteria(criteria);
    }
}
