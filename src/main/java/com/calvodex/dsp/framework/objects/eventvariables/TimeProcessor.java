/*
 * Converts the event's long timestamp into a formatted date string using TimeUtil.
 */
package com.calvodex.dsp.framework.objects.eventvariables;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeProcessor extends DefaultEventVariableProcessor {

    public TimeProcessor(Row row) {
        super(row);
    }

    @Override
    public boolean processEventVariables(Row eventRow, JSONObject eventObject) {
        try {
            // getLong also accepts a numeric string; a missing or non-numeric value throws
            // JSONException and yields false.
            eventRow.set(columnName, TimeUtil.formatDate(eventObject.getLong(eventKey)));
            return Boolean.TRUE;
        } catch (JSONException e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
    }
}
