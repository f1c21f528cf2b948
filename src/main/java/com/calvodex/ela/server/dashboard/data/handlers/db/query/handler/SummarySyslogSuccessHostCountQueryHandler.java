/*
 * Restricts a summary host count to syslog hosts whose log collection is not disabled, whose
 * HostDetails STATUS is 0, and whose log collector status is in the SUCCESS group. The parent
 * class supplies the base query, and this class only replaces its criteria.
 */
package com.calvodex.ela.server.dashboard.data.handlers.db.query.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * SummarySyslogSuccessHostCountQueryHandler
 * Description: Handler class for retrieving the count of syslog sources for which syslog logs are received successfully
 */
public class SummarySyslogSuccessHostCountQueryHandler extends SummaryHostCountQueryHandler {
    /**
     * Every condition is ANDed onto one Criteria. setCriteria then replaces any criteria already
     * on the query, so the query passed in must be a SelectQuery.
     */
    @Override
    public void appendAllCriteria(Query query, JSONObject requestJson) throws JSONException {
        // comparators: 0 = equal, 1 = not equal, 8 = in
        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), LogCollectionStatus.DISABLED.getStatus(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "STATUS"), 0, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.getStatusArray(LCStatus.StatusGroup.SUCCESS), 8));
        if (!requestJson.optBoolean("FULL_DATA_ACCESS", false)) {
            // ALLOWED_DEVICES must be stored in the JSON object as a set of Long values, not as a
            // JSONArray, or this cast fails at runtime.
            Set<Long> allowedDevices = (HashSet) requestJson.get("ALLOWED_DEVICES");
            criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "HOST_ID"), allowedDevices.toArray(new Long[0]), 8));
        }
        // The syslog device filter from DeviceUtil is added last, so a host must pass all of the
        // earlier conditions and this one as well.
        criteria = criteria.and(DeviceUtil.getSyslogCriteria());
        ((SelectQuery)query).setCriteria(criteria);
    }
}
