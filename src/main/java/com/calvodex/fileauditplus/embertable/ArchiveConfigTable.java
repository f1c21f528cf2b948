/*
 * Serves the archive backup metadata table to the client-side table framework through one lazily
 * created shared instance. Rows and the row count both come from RestoreArchivedEventTable, and
 * rows are ordered by the sort column the request resolves for DspBackUpMetaTable.
 */
package com.calvodex.fileauditplus.embertable;

import com.calvodex.dsp.framework.component.archive.RestoreArchivedEventTable;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;

import java.util.ArrayList;
import java.util.HashMap;

public class ArchiveConfigTable implements DefaultEmberTable{

    private static volatile ArchiveConfigTable instance = null;

    /**
     * Double-checked locking: the volatile field lets later callers skip the lock, and the second
     * null check inside the lock keeps two racing threads from each creating an instance.
     */
    public static ArchiveConfigTable getInstance() {
        if (instance == null) {
            synchronized (ArchiveConfigTable.class) {
                if (instance == null) {
                    instance = new ArchiveConfigTable();
                }
            }
        }
        return instance;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) {
        return RestoreArchivedEventTable.getBackupMetaTableList(emberTable.getSortColumn("DspBackUpMetaTable"), emberTable);
    }

    @Override
    public int getCount(EmberTable emberTable) {
        return RestoreArchivedEventTable.getBackupMetatableCount(emberTable);
    }
}
