package com.calvodex.itsf.common.settings.logsourceconfig.adapter;

import com.adventnet.persistence.DataObject;

/**
 * Applies a batch update to inherited hosts from the given DataObject and returns a String result.
 */
public interface InheritedHostAdapter {
    /**
     * to perform inherited host batch update
     * @param dataobject
     * @param initiateSourceIdentity
     * @return
     */
    String inheritedHostBatchupdate(DataObject dataobject, Integer initiateSourceIdentity);
}
