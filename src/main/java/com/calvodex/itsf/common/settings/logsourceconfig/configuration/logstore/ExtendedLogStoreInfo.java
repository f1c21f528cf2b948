/*
 * Mutable holder for extending an existing log store: the parent store ID, whose presence tells
 * ExtendedFormatLogStoreHandler to extend rather than create, and an array of extended format
 * config IDs. Both start out null.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore;

public class ExtendedLogStoreInfo {

    private Long parentStoreID = null;
    private Long[] extLogFormatConfIDs = null;

    public Long[] getExtLogFormatConfIDs() {
        return extLogFormatConfIDs;
    }

    public void setExtLogFormatConfIDs(Long[] extLogFormatConfIDs) {
        this.extLogFormatConfIDs = extLogFormatConfIDs;
    }

    public Long getParentStoreID() {
        return parentStoreID;
    }

    public void setParentStoreID(Long parentStoreID) {
        this.parentStoreID = parentStoreID;
    }
}
