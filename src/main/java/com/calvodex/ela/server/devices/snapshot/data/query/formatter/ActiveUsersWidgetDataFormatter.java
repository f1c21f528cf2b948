/*
 * Turns a list of activity-history records into a two-column dashboard widget payload, with a user
 * cell and a duration cell for each of at most the five newest records. transform walks the
 * "response" array from its end. For each record it asks getrulename which JSON key holds the user
 * name, and keeps that key in a local so later records that contain it skip the lookup.
 * getrulename resolves the key from the database by chaining rows across four joined configuration
 * tables for one provider id.
 */
package com.calvodex.ela.server.devices.snapshot.data.query.formatter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveUsersWidgetDataFormatter implements ComponentDataFormater {
    private static final Logger LOGGER = Logger.getLogger(ActiveUsersWidgetDataFormatter.class.getName());


    /**
     * Builds the key "Rule_<RULE_ID>_Action_<ACTION_CONFIG_ID>_Field_<FIELD_CONFIG_ID>_" that
     * names the user-name column in activity records; for example rule 3, action config 7 and
     * field config 12 give "Rule_3_Action_7_Field_12_". An empty string is returned when any of
     * the three ids is null.
     */
    public String getrulename(Long providerId) throws DataAccessException {
        SelectQueryImpl configuredFields = new SelectQueryImpl(Table.getTable("ActivityTableViewConfig"));
        configuredFields.addJoin(new Join(Table.getTable("ActivityTableViewConfig"), Table.getTable("CorrConfiguredActions"), new String[]{"ACTION_CONFIG_ID"}, new String[]{"CONFIG_ID"}, 1));
        configuredFields.addJoin(new Join(Table.getTable("CorrConfiguredActions"), Table.getTable("CorrActionCondnFields"), new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
        configuredFields.addJoin(new Join(Table.getTable("CorrActionCondnFields"), Table.getTable("NoSqlIndexFields"), new String[]{"CONDN_FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
        configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "ACTION_CONFIG_ID"));
        configuredFields.addSelectColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"));
        configuredFields.addSelectColumn(Column.getColumn("CorrConfiguredActions", "ACTION_ID"));
        configuredFields.addSelectColumn(Column.getColumn("CorrActionCondnFields", "CONDN_FIELD_ID"));
        configuredFields.addSelectColumn(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"));
        configuredFields.addSelectColumn(Column.getColumn("CorrActionCondnFields", "ACTION_ID"));
        configuredFields.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_ID"));
        configuredFields.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"));
        configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "RULE_ID"));
        configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "PROVIDER_ID"));
        configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "TABLE_VIEW_ID"));
        configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "FIELD_CONFIG_ID"));
        Criteria criteria = new Criteria(Column.getColumn("ActivityTableViewConfig", "PROVIDER_ID"), providerId, 0);
        configuredFields.setCriteria(criteria);
        // One query loads every joined row for the provider; the lookups below search this
        // in-memory DataObject instead of querying again.
        DataObject dobj = PersistenceDBUtil.getPersistence().get(configuredFields);
        // The three lookups chain from the index field named "USERNAME", to the condition field
        // that references it, to the view configuration row sharing its FIELD_CONFIG_ID; each
        // lookup needs the row found by the one before.
        Criteria crit = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"), "USERNAME", 0);
        Row row = dobj.getRow("NoSqlIndexFields", crit);
        crit = new Criteria(Column.getColumn("CorrActionCondnFields", "CONDN_FIELD_ID"), row.get("FIELD_ID"), 0);
        Row actionCondnRow = dobj.getRow("CorrActionCondnFields", crit);
        crit = new Criteria(Column.getColumn("ActivityTableViewConfig", "FIELD_CONFIG_ID"), actionCondnRow.get("FIELD_CONFIG_ID"), 0);
        row = dobj.getRow("ActivityTableViewConfig", crit);
        String str = "";
        if ((row.get("RULE_ID") != null) && (row.get("ACTION_CONFIG_ID") != null) && (row.get("FIELD_CONFIG_ID") != null)) {
            str = String.format("Rule_%s_Action_%s_Field_%s_", row.get("RULE_ID"), row.get("ACTION_CONFIG_ID"), row.get("FIELD_CONFIG_ID"));
        }
        return str;
    }

    @Override
    public JSONObject transform(JSONObject json) throws JSONException {
        // Holds the key from the last successful getrulename call, so later records that contain
        // that key skip the database lookup.
        String ruleFieldId = null;
        JSONObject response = new JSONObject();
        response.put("REPORT_TYPE", "multi");
        response.put("enableDrillDown", true);
        response.put("isDashboard", true);

        // Two headers, an unlabeled user column and "Duration", matching the two cells added to
        // each row below.
        JSONArray col = new JSONArray();
        col.put("");
        col.put("Duration");
        response.put("COLUMNS", col);

        JSONArray Rows = new JSONArray();
        JSONArray dataArray = json.getJSONArray("response");
        // Index of the last record: with eight records it is 7 and the loop visits indexes 7 down
        // to 3; with an empty array it is -1, so ROWS stays empty.
        Integer length = dataArray.length() - 1;
        // at most the last five entries, newest first
        for (int i = length; i >= 0 && length - i < 5; i--) {
            JSONObject data = dataArray.getJSONObject(i);
            JSONObject duration = data.optJSONObject("ActivityHistory_DURATION");
            // DURATION text of the nested duration object, or a single space when the record has
            // none.
            String time = duration != null ? duration.optString("DURATION") : " ";
            JSONArray fields = new JSONArray();
            JSONObject row = new JSONObject();
            JSONObject componentParams = new JSONObject();
            componentParams.put("ActivityHistory_HISTORY_ID", data.opt("ActivityHistory_HISTORY_ID")!=null?data.get("ActivityHistory_HISTORY_ID").toString():" ");
            componentParams.put("ActivityHistory_PROFILE_ID", data.opt("ActivityHistory_PROFILE_ID")!=null?data.get("ActivityHistory_PROFILE_ID").toString():" ");
            componentParams.put("ActivityHistory_PROVIDER_ID", data.opt("ActivityHistory_PROVIDER_ID")!=null?data.get("ActivityHistory_PROVIDER_ID").toString():" ");
            row.put("callbackParams", componentParams);
            String userName = "";
            try {
                if (ruleFieldId == null) {
                    // The record's ActivityHistory_PROFILE_ID is passed as the provider id, and
                    // the cast needs that value to be a Long.
                    userName = getrulename((Long) data.get("ActivityHistory_PROFILE_ID"));
                } else {
                    // Reuses the cached key only when this record has it; otherwise the key is
                    // looked up again from this record's profile id.
                    userName = data.has(ruleFieldId) ? ruleFieldId : getrulename((Long) data.get("ActivityHistory_PROFILE_ID"));
                }
                ruleFieldId = userName;
            } catch (DataAccessException e) {
                LOGGER.log(Level.INFO, "Exception occurred while getting data", e);
            }
            // The user cell shows whatever the record holds under the resolved key, as text, or a
            // space when absent.
            row.put("VALUE", data.opt(userName)!=null?data.get(userName).toString():" ");
            row.put("ACTION", data.opt("USERNAME_COMP")!=null?data.get("USERNAME_COMP").toString():" ");
            row.put("callback", data.opt("WIDGETCALLBACK")!=null?data.get("WIDGETCALLBACK").toString():" ");
            row.put("ICON", "fw-inline-icon fw-icn-user-info");
            row.put("CLASS", "cursor pointer");
            fields.put(row);

            row = new JSONObject();
            // Unlike the user cell, VALUE here keeps the duration object itself, while DURATION
            // carries its extracted text.
            row.put("VALUE", data.opt("ActivityHistory_DURATION")!=null?data.get("ActivityHistory_DURATION"):" ");
            row.put("COMPONENT", data.opt("DURATION_COMP")!=null?data.get("DURATION_COMP").toString():" ");
            row.put("DURATION", time);
            componentParams = new JSONObject();
            componentParams.put("ActivityHistory_STATUS", data.opt("ActivityHistory_STATUS")!=null?data.get("ActivityHistory_STATUS"):" ");
            componentParams.put("ActivityHistory_DURATION", data.opt("ActivityHistory_DURATION")!=null?data.get("ActivityHistory_DURATION"):" ");
            row.put("ComponentParams", componentParams);
            fields.put(row);
            Rows.put(fields);
        }
        response.put("ROWS", Rows);
        return response;
    }
}
