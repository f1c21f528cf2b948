/*
 * Runs the Azure step of a directory sync. onSync reads the stored token id from the inherited
 * directory parameters and gets authentication for it. It then updates domains and then users,
 * using the inherited directory id and sync details row. Any exception is logged at SEVERE and not
 * rethrown, so a failed pass does not reach the caller.
 */
package com.calvodex.idmf.fw.directory.sync.impl;

import com.calvodex.idmf.fw.directory.azure.IDMAzureHandler;
import com.calvodex.idmf.fw.directory.sync.IDMAbstractDirectorySync;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class IDMAbstractAzureDirectorySync extends IDMAbstractDirectorySync
{
    private static Logger logger = Logger.getLogger(IDMAbstractAzureDirectorySync.class.getName());

    public IDMAbstractAzureDirectorySync()
    {}

    public IDMAbstractAzureDirectorySync(Long scheduleConfigID)
    {
        super(scheduleConfigID);
    }

    @Override
    public void onSync()
    {
        try
        {
            String refreshTokenId = directoryParams.getString("AZURE_AUTH_TOKEN_ID");
            JSONObject authentication = IDMAzureHandler.getAuthentication(refreshTokenId);
            IDMAzureHandler.fetchAndUpdateDomains(directoryID, syncDetailsRow, authentication);
            IDMAzureHandler.addOrUpdateUserData(directoryID, syncDetailsRow, scheduleConfigID, authentication, isDeltaSync, refreshTokenId);
        }
        catch (Exception e)
        {
            // Nothing here sets a failure status on the sync row; the error is recorded only in
            // the log.
            logger.log(Level.SEVERE, "Error occurred during azure directory sync :: "+e.getMessage(), e);
        }
    }
}
