/*
 * Builds the field-picker payload for one report. It looks up the report by REPORT_ID, collects
 * the selectable fields as id/title options and attaches them to resJSON under "criteriaFields" as
 * a single group named after the report. Predefined reports take their fields from FieldsUtil for
 * that report, while other reports list every row of the ADSFields table. Both paths drop
 * summary-excluded names and anything prefixed "LDIST_", and titles are localized with the
 * requesting user's resource bundle.
 */
package com.calvodex.ela.server.adsreports.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.reports.adapter.ReportsResponseAdapter;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewFieldsAdapter implements ReportsResponseAdapter {

    @Override
    public JSONObject getModifiedResponse(JSONObject reqJSON, JSONObject resJSON) throws Exception {

        // optLong yields 0 when USER_ID is absent, so a bundle is still requested instead of
        // failing; REPORT_ID below uses getLong and throws if it is missing.
        ADSResourceBundle i18n = I18N.getInstance().getBundle(reqJSON.optLong("USER_ID"));
        final Long reportId = reqJSON.getLong("REPORT_ID");
        DataObject dObj = PersistenceDBUtil.getPersistence().get("FwReports", (Criteria) (new Criteria(Column.getColumn("FwReports", "REPORT_ID"), (Object) reportId, 0)));
        Row reportRow = dObj.getFirstRow("FwReports");
        // The cast unboxes the column value, so a null IS_PREDEFINED would throw here.
        boolean isPredefined = (boolean) reportRow.get("IS_PREDEFINED");
        String reportName = (String) reportRow.get("DISPLAY_NAME");
        // DISPLAY_NAME wins when set; otherwise the internal REPORT_NAME becomes both the group id
        // and the key translated for the group title.
        if (reportName == null) {
            reportName = (String) reportRow.get("REPORT_NAME");
        }

        List<String> excludeFields = ReportsUtil.getSummaryExcludeFields();

        final JSONArray options = new JSONArray();
        if (isPredefined) {
            final List<? extends ReportsFieldInfo> list = FieldsUtil.getTableFields(reportId);
            for (ReportsFieldInfo field : list) {
                // This branch filters on the field key, whereas the other branch filters on
                // DISPLAY_NAME; for example, keys A, LDIST_X and an excluded B leave only A.
                if(excludeFields.contains(field.getFieldKey()) || field.getFieldKey().startsWith("LDIST_")) {
                    continue;
                }
                final JSONObject eachoption = new JSONObject();
                eachoption.put("id", field.getFieldId());
                eachoption.put("title", i18n.getString(field.getDisplayName()));
                options.put((Object) eachoption);
            }
        } else {
            // A null Criteria fetches the whole ADSFields table, so these reports offer every
            // defined field rather than only ones tied to this report.
            final Iterator<?> it = PersistenceDBUtil.getPersistence().get("ADSFields", (Criteria) null).getRows("ADSFields");
            while (it.hasNext()) {
                Row row = (Row) it.next();

                String fieldName = (String) row.get("DISPLAY_NAME");
                boolean isPredefinedField = (boolean) row.get("IS_PREDEFINED");

                if(excludeFields.contains(fieldName) || fieldName.startsWith("LDIST_")) {
                    continue;
                }

                final JSONObject eachoption = new JSONObject();
                eachoption.put("id", (Object) row.get("FIELD_ID"));
                // Only predefined fields have names that serve as resource keys; user-defined
                // field names are shown as stored.
                eachoption.put("title", (isPredefinedField ? i18n.getString((String) fieldName) : fieldName));
                options.put((Object) eachoption);
            }
        }

        JSONArray groups = new JSONArray();
        JSONObject eachgroup = new JSONObject();
        eachgroup.put("id", reportName);
        eachgroup.put("title", i18n.getString(reportName));
        eachgroup.put("options", options);
        groups.put(eachgroup);

        // The resulting shape is
        // {"criteriaFields":{"groups":[{"id":name,"title":localized,"options":[{"id":..,"title":..}]}]}},
        // added to the caller's resJSON, which is mutated in place and then returned.
        JSONObject criteriaFields = new JSONObject();
        criteriaFields.put("groups", groups);

        resJSON.put("criteriaFields", criteriaFields);
        return resJSON;
    }

    @Override
    public JSONObject getModifiedResponse(JSONObject reqJSON, DataObject dataObject, JSONObject resJSON) throws Exception {
        return null;
    }
}
