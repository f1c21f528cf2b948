/*
 * Runs the G Suite step of a directory sync, passing the inherited directory id and sync id to
 * each handler call. It authenticates with the stored GSUITE_AUTH_TOKEN_ID, then updates domains,
 * organizational units and users in that order, and finally populates user unit details. Any
 * exception skips the remaining steps and is logged but not rethrown.
 */
package com.calvodex.idmf.fw.directory.sync.impl;

import com.calvodex.idmf.fw.directory.gsuite.IDMGSuiteHandler;
import com.calvodex.idmf.fw.directory.sync.IDMAbstractDirectorySync;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class IDMGSuiteDirectorySync extends IDMAbstractDirectorySync
{
    private static Logger logger = Logger.getLogger(IDMGSuiteDirectorySync.class.getName());

    public IDMGSuiteDirectorySync()
    {}

    public IDMGSuiteDirectorySync(Long jobId)
    {
        super(jobId);
    }

    @Override
    public void onSync()
    {
        try
        {
            JSONObject authentication = IDMGSuiteHandler.getAuthentication(directoryParams.getString("GSUITE_AUTH_TOKEN_ID"));
            IDMGSuiteHandler.fetchAndUpdateDomains(directoryID, syncId, authentication);
            IDMGSuiteHandler.addOrUpdateOUDetails(directoryID, syncId, authentication);
            IDMGSuiteHandler.addOrUpdateUserData(directoryID, syncId, scheduleConfigID, authentication, isDeltaSync);
            IDMGSuiteHandler.populateUserOUDetails(directoryID);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error occurred during gsuite directory sync :: "+e.getMessage(), e);
        }
    }
}
