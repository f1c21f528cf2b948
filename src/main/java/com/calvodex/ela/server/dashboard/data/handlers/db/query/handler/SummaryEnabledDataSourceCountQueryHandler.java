/*
 * Adds to the data source query a comparison of STATUS_CODE with the DISABLED status using
 * comparator 1, still within the subclass's category and the allowed devices. It builds the whole
 * criteria itself instead of calling the parent's appendAllCriteria, so any change to the parent's
 * category or device filter must be repeated here.
 */
package com.calvodex.ela.server.dashboard.data.handlers.db.query.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SummaryEnabledDataSourceCountQueryHandler extends SummaryDataSourceCountQueryHandler {

    @Override
    public void appendAllCriteria(Query query, JSONObject json) throws JSONException {
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "STATUS_CODE"), LogCollectionStatus.DISABLED.getStatus(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), getCategoryName(), 0));

        if(!json.optBoolean("FULL_DATA_ACCESS", false)) {
            Set<Long> allowedDevices = JSONUtil.jsonArrayToSet((JSONArray) json.get("ALLOWED_DEVICES"));
            criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), allowedDevices.toArray(new Long[0]), 8));
        }
        ((SelectQuery) query).setCriteria(criteria);
    }
}
