/*
 * Stores the event value lower-cased, for example "PDF" becomes "pdf".
 */
package com.calvodex.dsp.framework.objects.eventvariables;

import com.adventnet.persistence.Row;

import org.json.JSONObject;

public class FileTypeExtProcessor extends DefaultEventVariableProcessor {

    public FileTypeExtProcessor(Row row) {
        super(row);
    }

    @Override
    public boolean processEventVariables(Row eventRow, JSONObject eventObject) {
        try {
            // A missing key or a non-string value throws here; it is caught, the column stays
            // unset, and true is still returned.
            eventRow.set(this.columnName, ((String)eventObject.get(eventKey)).toLowerCase());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }
}
