/*
 * Runs the Salesforce step of a directory sync. It builds authentication from the
 * SALESFORCE_AUTH_TOKEN_ID directory parameter and syncs users only, with no domain or unit step.
 * Delta or full mode comes from the inherited isDeltaSync flag. Any exception, including a missing
 * parameter, is logged at SEVERE and ends the pass quietly.
 */
package com.calvodex.idmf.fw.directory.sync.impl;

import com.calvodex.idmf.fw.directory.salesforce.IDMSalesforceHandler;
import com.calvodex.idmf.fw.directory.sync.IDMAbstractDirectorySync;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class IDMSalesforceDirectorySync extends IDMAbstractDirectorySync
{
    private static Logger logger = Logger.getLogger(IDMSalesforceDirectorySync.class.getName());

    public IDMSalesforceDirectorySync()
    {}

    public IDMSalesforceDirectorySync(Long jobId)
    {
        super(jobId);
    }

    @Override
    public void onSync()
    {
        try
        {
            JSONObject authentication = IDMSalesforceHandler.getAuthentication(directoryParams.getString("SALESFORCE_AUTH_TOKEN_ID"));
            IDMSalesforceHandler.addOrUpdateUserData(directoryID, syncId, scheduleConfigID, authentication, isDeltaSync);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error occurred during salesforce directory sync :: "+e.getMessage(), e);
        }
    }
}
