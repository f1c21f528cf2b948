/*
 * Holds resource-bundle keys, not display text, for the four load states of restored archived
 * event tables.
 */
package com.calvodex.dsp.framework.component.archive;

public class ArchiveStatusConstant {
    
    public static final String LOADED="fap.RestoreArchivedEventTable.Loaded";
    public static final String UNLOADED="fap.RestoreArchivedEventTable.Unloaded";
    public static final String LOADING="fap.RestoreArchivedEventTable.Loading";
    public static final String UNLOADING="fap.RestoreArchivedEventTable.Unloading";
}
