/*
 * Limits a device table to the domain controllers configured for the requested domain.
 * getFilterCriteria looks up DC details for that domain through DomainAuditPolConfigUtil and reads
 * the "configured" object's Hosts array. It takes HOST_ID from each Row in that array and returns
 * a Hosts.HOST_ID condition over the collected ids. If any step of the lookup throws, the error is
 * logged and the condition is built from the ids gathered up to that point, possibly none.
 */
package com.calvodex.itsf.common.settings.domainconfig.domains.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.settings.domainconfig.domains.util.DomainAuditPolConfigUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.table.model.DeviceBasedTableModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainControllerDataModel extends DeviceBasedTableModel implements Serializable {

    private static final Logger                      LOGGER          = Logger.getLogger(DomainControllerDataModel.class.getName());

    @Override
    protected Criteria getFilterCriteria(final ClientRequestHandler requestHandler, final ClientTableDBRequestHandler tableRequestHandler) {

        ArrayList<Long> hostIds = new ArrayList<>();

        try {

            Long domainId = tableRequestHandler.getLong("DOMAIN_ID");
            Map<Long, JSONObject> domainIdVsDCs = DomainAuditPolConfigUtil.getDomainVsDCsDetails(new Long[]{domainId});
            JSONObject dcInfo = domainIdVsDCs.get(tableRequestHandler.getLong("DOMAIN_ID"));

            // Expected shape is {"configured": {"Hosts": [...]}}, where each array element is a
            // persistence Row, not a JSON object.
            dcInfo = dcInfo.getJSONObject("configured");
            JSONArray configuredDCs = dcInfo.getJSONArray("Hosts");

            for (int i = 0; i < configuredDCs.length(); i++) {
                Row hostRow = (Row) configuredDCs.get(i);
                hostIds.add((Long) hostRow.get("HOST_ID"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in DomainControllerDataModel :", e);
        }

        // The ids go in as an Object array with comparison code 8. When the lookup failed early,
        // the array is empty.
        Criteria criteria = new Criteria(new Column("Hosts", "HOST_ID"), hostIds.toArray(), 8);
        return criteria;

    }
}
