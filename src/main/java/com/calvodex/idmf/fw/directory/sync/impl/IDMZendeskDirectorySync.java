/*
 * Runs the Zendesk step of a directory sync. It authenticates from the ZENDESK_AUTH_TOKEN_ID
 * parameter, read as a long, then stores organizations before users. Organizations get only the
 * sync id, while users get the whole sync details row, so the user step can record a failure
 * status and message on it. Exceptions are logged and swallowed.
 */
package com.calvodex.idmf.fw.directory.sync.impl;

import com.calvodex.idmf.fw.directory.sync.IDMAbstractDirectorySync;
import com.calvodex.idmf.fw.directory.zendesk.IDMZendeskHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class IDMZendeskDirectorySync extends IDMAbstractDirectorySync
{
    private static Logger logger = Logger.getLogger(IDMZendeskDirectorySync.class.getName());

    public IDMZendeskDirectorySync()
    {}

    public IDMZendeskDirectorySync(Long jobId)
    {
        super(jobId);
    }

    @Override
    public void onSync()
    {
        try
        {
            JSONObject authentication = IDMZendeskHandler.getAuthentication(directoryParams.getLong("ZENDESK_AUTH_TOKEN_ID"));
            IDMZendeskHandler.fetchAndUpdateOrganizations(directoryID, syncId, authentication);
            IDMZendeskHandler.addOrUpdateUserData(directoryID, syncDetailsRow, scheduleConfigID, authentication, isDeltaSync);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error occurred during zendesk directory sync :: "+e.getMessage(), e);
        }
    }
}
