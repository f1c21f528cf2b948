/*
 * Base event-variable processor, configured from one mapping row. The row names the event JSON key
 * to read and the event-row column to write. The default processEventVariables copies the JSON
 * value unchanged; subclasses override it to transform the value.
 */
package com.calvodex.dsp.framework.objects.eventvariables;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultEventVariableProcessor {

    protected static Logger logger = Logger.getLogger(DefaultEventVariableProcessor.class.getName());

    protected Long mappingId;

    public String eventKey;

    protected String displayName;

    protected String columnName;

    public DefaultEventVariableProcessor(Row row) {
        // The casts expect these column types; a value of another type throws ClassCastException
        // from the constructor.
        this.mappingId = (Long)row.get("EVENT_VARIABLE_MAPPING_ID");
        this.eventKey = (String)row.get("EVENT_KEY");
        this.displayName = (String)row.get("DISPLAY_NAME");
        // COLUMN_VALUE holds the name of the target column in the event row, not a value.
        this.columnName = (String)row.get("COLUMN_VALUE");
    }

    public boolean processEventVariables(Row eventRow, JSONObject eventObject) {
        ResourceBundleMgr.getInstance().getBundle();	//no i18n
        try {
            // A missing key makes get throw JSONException, so the column stays unset and false is
            // returned.
            eventRow.set(this.columnName, eventObject.get(this.eventKey));
            return Boolean.TRUE;
        } catch(JSONException e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
    }
}
