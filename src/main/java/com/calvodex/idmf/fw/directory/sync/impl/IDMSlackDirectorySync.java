/*
 * Runs the Slack step of a directory sync and tests the token with an API call before touching any
 * user data. The token id is read as a long. If the test reply's ok flag is false, only the sync
 * row's status is set and users are skipped; otherwise users are synced. Exceptions are logged and
 * swallowed.
 */
package com.calvodex.idmf.fw.directory.sync.impl;

import com.calvodex.idmf.fw.directory.IDMDirectoryHandler;
import com.calvodex.idmf.fw.directory.slack.IDMSlackHandler;
import com.calvodex.idmf.fw.directory.sync.IDMAbstractDirectorySync;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class IDMSlackDirectorySync extends IDMAbstractDirectorySync
{
    private static Logger logger = Logger.getLogger(IDMSlackDirectorySync.class.getName());

    public IDMSlackDirectorySync()
    {}

    public IDMSlackDirectorySync(Long jobId)
    {
        super(jobId);
    }

    @Override
    public void onSync()
    {
        try
        {
            JSONObject authentication = IDMSlackHandler.getAuthentication(directoryParams.getLong("SLACK_AUTH_TOKEN_ID"));
            // getString throws if the authentication object has no access_token, and the catch
            // below then logs it.
            JSONObject apiTestObject = IDMSlackHandler.getApiTestObject(authentication.getString("access_token"));
            if(!apiTestObject.getBoolean("ok"))
            {
                String error = apiTestObject.optString("error");
                // A revoked token is marked INVALID_GRANT so it stays distinct from other
                // failures; any other error value, including a missing one, becomes FAILURE.
                if(error.equals("token_revoked"))
                {
                    syncDetailsRow.set("SYNC_STATUS", IDMDirectoryHandler.SYNC_STATUS.INVALID_GRANT);
                }
                else
                {
                    syncDetailsRow.set("SYNC_STATUS", IDMDirectoryHandler.SYNC_STATUS.FAILURE);
                }
            }
            else
            {
                IDMSlackHandler.addOrUpdateUserData(directoryID, syncId, scheduleConfigID, authentication, isDeltaSync);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error occurred during slack directory sync :: "+e.getMessage(), e);
        }
    }
}
