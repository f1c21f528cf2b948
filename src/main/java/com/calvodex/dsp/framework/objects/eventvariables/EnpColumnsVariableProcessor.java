/*
 * Handles only two target columns and leaves every other one unset. VIOLATED_POLICY gets the event
 * value translated through the resource bundle, with the value used as the key.
 * CLIPBOARD_CONTENT_COUNT is copied only for events whose CopyType is "FCopyBlocked".
 */
package com.calvodex.dsp.framework.objects.eventvariables;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class EnpColumnsVariableProcessor extends DefaultEventVariableProcessor {

    public EnpColumnsVariableProcessor(Row row) {
        super(row);
    }

    @Override
    public boolean processEventVariables(Row eventRow, JSONObject eventObject) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();	//no i18n
        try {
            if(columnName.equals("VIOLATED_POLICY")){
                // The value must be a String; a non-string throws ClassCastException, which this
                // method does not catch.
                eventRow.set(columnName, rb.getString((String) eventObject.get(eventKey)));
            }
            if(columnName.equals("CLIPBOARD_CONTENT_COUNT")) {
                // The has check keeps getString from throwing JSONException on events that have no
                // CopyType.
                if(eventObject.has("CopyType")){
                    if(eventObject.getString("CopyType").equals("FCopyBlocked")) {	//no i18n
                        logger.log(Level.INFO, "Inside EnpColumnsVariableProcessor-processEventVariables()");
                        eventRow.set(columnName, eventObject.get(eventKey));
                    }
                }
            }

            // True even when neither column matched and nothing was written.
            return Boolean.TRUE;
        } catch (JSONException e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
    }
}
