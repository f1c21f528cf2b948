/*
 * Implements ZCDataHandler only for uploading data, which it hands to METrackHandler.uploadData;
 * every other callback returns null or 0 or does nothing.
 */
package com.calvodex.o365.server.metrack;

import com.me.tools.upload.Response;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.ZCDataHandler;

import java.util.Properties;
import java.util.logging.Logger;

public class METrackScheduler implements ZCDataHandler {

    private static Logger out = Logger.getLogger("O365Logger");

    @Override
    public Properties getInstallationDetails() {
        return null;
    }

    @Override
    public void uploadODData(long reportId) {
    }

    @Override
    public ApplicationData uploadData() {
	// The result is returned as is, with no check, so a null from METrackHandler reaches the
	// caller unchanged.
	ApplicationData appData = METrackHandler.uploadData();
        return appData;
    }

    @Override
    public Response getRecentResponse() {
        return null;
    }

    @Override
    public void setResponse(Response response) {
    }

    @Override
    public int getProductVersion() {
        return 0;
    }

    @Override
    public String getMultiQueryFile() {
        return null;
    }
}
