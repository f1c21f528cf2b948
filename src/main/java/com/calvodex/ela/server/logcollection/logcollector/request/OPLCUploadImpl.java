/*
 * Exposes LCUploadManager's static upload-limit recalculation through the LCUploadAdapter
 * interface, so code holding the adapter can rerun it.
 */
package com.calvodex.ela.server.logcollection.logcollector.request;

import com.calvodex.itsf.common.settings.logsourceconfig.adapter.LCUploadAdapter;

public class OPLCUploadImpl implements LCUploadAdapter {

    @Override
    public void computeMaxUploadLimit() {
        LCUploadManager.computeMaxUploadLimit();
    }

}
