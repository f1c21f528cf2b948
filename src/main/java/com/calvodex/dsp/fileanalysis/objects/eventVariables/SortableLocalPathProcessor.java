/*
 * Writes a sortable form of an event's local path into a column, using the eventKey and columnName
 * fields inherited from the parent processor.
 */
package com.calvodex.dsp.fileanalysis.objects.eventVariables;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.objects.eventvariables.DefaultEventVariableProcessor;

import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class SortableLocalPathProcessor extends DefaultEventVariableProcessor{
    public SortableLocalPathProcessor(Row row) {
        super(row);
    }

    @Override
    public boolean processEventVariables(Row eventRow, JSONObject eventObject) {
        try{
            String localPath = eventObject.getString(eventKey);
            // replaceEach substitutes both at once: each space becomes ":" and each backslash
            // becomes a space, so "a b\c" becomes "a:b c".
            String sortableLocalPath = StringUtils.replaceEach(localPath, new String[]{" ","\\"}, new String[]{":"," "});
            eventRow.set(columnName, sortableLocalPath);
        }catch(Exception e){
            // A failure is only logged; the method still returns true and the column is left
            // unset.
            logger.log(Level.SEVERE, "Failed to process event variable", e);
        }
        return true;
    }

}
