/*
 * Builds the ACTORS list of an incident tab from the rows stored under the tab's name, changing
 * the tab data in place. For each configured participant field it loads the adapter class, asks it
 * once for data-store values covering all rows, then formats each distinct value of that field. A
 * field whose values all format to null is left out, and ACTORS is added only when at least one
 * field produced a value.
 */
package com.calvodex.ads.fw.common.incident.data.formatter;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.incident.adapter.IncidentParticipantAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects the participants of an incident tab: for each participant field
 * (ADSIncidentParticipantFields: FIELD_NAME, TITLE, ADAPTER_CLASS), the distinct values in the
 * tab's rows, each shown as its adapter formats it, added to the data as ACTORS
 * ([{"FIELD","TITLE","VALUE":[...]}]).
 */
public class IncidentTabParticipantDataFormatter {

    /**
     * The class has no instance state, so one shared instance serves every caller.
     */
    private static final IncidentTabParticipantDataFormatter INSTANCE = new IncidentTabParticipantDataFormatter();

    private IncidentTabParticipantDataFormatter() {
    }

    public static IncidentTabParticipantDataFormatter getInstance() {
        return INSTANCE;
    }

    /**
     * A BaseStatusCode passes through unchanged; any other failure, such as an unknown adapter
     * class or a row that is not an object, becomes status 7429 carrying its message.
     */
    public void formatParticipantData(Long userId, Locale locale, String tabName, JSONObject tabData) throws BaseStatusCode {
        try {
            format(userId, locale, tabName, tabData);
        } catch (BaseStatusCode e) {
            throw e;
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(7429, e.getMessage());
        }
    }

    private void format(Long userId, Locale locale, String tabName, JSONObject tabData) throws Exception {
        JSONArray rows = tabData.optJSONArray(tabName);
        if (rows == null || rows.length() == 0) {
            return;
        }
        JSONArray actors = new JSONArray();
        // A null criteria reads every participant field row; the table is queried on each call
        // rather than cached.
        DataObject fields = DBHandler.getPersistenceObject().get("ADSIncidentParticipantFields", (Criteria) null);
        for (Iterator<?> it = fields.getRows("ADSIncidentParticipantFields"); it.hasNext();) {
            Row field = (Row) it.next();
            String fieldName = (String) field.get("FIELD_NAME");
            // A new adapter instance is made for each field on each call, so the class needs a
            // public no-argument constructor.
            IncidentParticipantAdapter adapter = (IncidentParticipantAdapter) Class.forName((String) field.get("ADAPTER_CLASS")).newInstance();
            Object fromStore = adapter.getValuesFromDataStore(userId, rows, fieldName);
            Set<String> seen = new LinkedHashSet<String>();
            JSONArray values = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Object value = row.opt(fieldName);
                // Values are deduplicated by their string form, so 5 and "5" count as one value;
                // the first row's value is the one formatted, and rows without the field are
                // skipped.
                if (value == null || !seen.add(String.valueOf(value))) {
                    continue;
                }
                Object formatted = adapter.formatParticipantData(userId, locale, fieldName, value, new JSONObject(), row, fromStore);
                if (formatted != null) {
                    values.put(formatted);
                }
            }
            if (values.length() > 0) {
                actors.put(new JSONObject().put("FIELD", fieldName).put("TITLE", field.get("TITLE")).put("VALUE", values));
            }
        }
        if (actors.length() > 0) {
            tabData.put("ACTORS", actors);
        }
    }
}
