/*
 * Stores the category that FileTypeManager returns for the event value's string form in the
 * configured column.
 */
package com.calvodex.dsp.framework.objects.eventvariables;

import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.FileTypeManager;

import org.json.JSONObject;

public class FileTypeExtCategoryProcessor extends DefaultEventVariableProcessor {

    private static volatile FileTypeExtCategoryProcessor instance = null;

    public FileTypeExtCategoryProcessor(Row row) {
        super(row);
    }

    @Override
    public boolean processEventVariables(Row eventRow, JSONObject eventObject) {
        try {
            eventRow.set(this.columnName, FileTypeManager.getInstance().getCategoryMap(eventObject.get(eventKey).toString()));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        // Always true, so callers cannot tell a failed lookup from a successful one.
        return true;
    }
}
