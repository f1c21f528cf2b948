/*
 * Declares a single callback, processFolderData, taking two longs and returning any Object.
 */
package com.calvodex.dsp.fileanalysis.component.base;

public interface ProcessFolderData {

    public Object processFolderData(long tableIDensumerator,long rowCount);
     
}
