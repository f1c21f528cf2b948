/*
 * Starts one restore job. It reads account, mailbox, backup and option values from the request
 * JSON, registers the restore with the RestoreCollectionManager, and hands a RestoreCollector for
 * it to the shared O365ThreadPool. The method returns as soon as the collector is queued, so the
 * restore itself runs later on a pool thread; any failure before that point is only logged.
 */
package com.calvodex.rmp.office365.flowhandler.restore;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.O365ThreadPool;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestoreTask
{
    public static void runTask(Long restoreId, JSONObject params, String initiator, long auditPK, String restoreJobName)
    {
        LogWriter.office365.log(Level.FINE, "API called: RestoreTask.runTask() restoreId "+restoreId);
        Restore restore = null;
        O365ThreadPool threadPool = O365ThreadPool.getInstance();
        try {
            // Each getX call throws if its key is missing or has the wrong type, which jumps
            // straight to the catch and queues nothing.
            Long o365AccountId = params.getLong("O365_ACCOUNT_ID");
            JSONArray mailboxIds = params.getJSONArray("MAILBOX_IDS");
            JSONObject restoreParams = params.getJSONObject("RESTORE_PARAMS");
            JSONObject targetOptions = params.getJSONObject("TARGET_OPTIONS");
            JSONObject restoreOptions = params.getJSONObject("RESTORE_OPTIONS");
            JSONObject folderSelectionDetailsRpe = params.getJSONObject("RPE_SELECTION_DETAILS");
            Long backupId = params.getLong("BACKUP_ID");
            Long backupIdentifier = params.getLong("BACKUP_IDENTIFIER");
            JSONObject advancedSearchInfo=new JSONObject();
            // The advanced-search values are optional as a group, but once ADVANCED_SEARCH_ITEMS
            // is present the select-all flag, filter and folder type must all be present too;
            // without it advancedSearchInfo stays an empty object.
            if(params.has("ADVANCED_SEARCH_ITEMS")){
                advancedSearchInfo.put("advancedSearchItems",params.getJSONObject("ADVANCED_SEARCH_ITEMS"));
                advancedSearchInfo.put("selectAll",params.getBoolean("ADVANCED_SEARCH_SELECT_ALL"));
                advancedSearchInfo.put("advancedSearchFilter",params.getJSONArray("ADVANCED_SEARCH_FILTER"));
                advancedSearchInfo.put("folderType",params.getString("ADVANCED_SEARCH_FOLDER_TYPE"));
                advancedSearchInfo.put("advmbxIds",params.getJSONArray("MAILBOX_IDS"));
            }

            RestoreCollectionManager rcm = RestoreCollectionManager.getCollectionManager();
            // Registration must come before the lookup, since the restore object is read back from
            // the manager.
            rcm.registerRestore(restoreId, mailboxIds);
            restore = rcm.getRestoreObject(restoreId);

            if (restore == null)
            {
                LogWriter.office365.info("RestoreTask : No Such Restore Object");
                return;
            }

            LogWriter.office365.info("Thread Pool Queue Size "+ threadPool.getQueueSize());

            RestoreCollector restoreCollector = new RestoreCollector(o365AccountId, restore, restoreId, backupId, backupIdentifier, restoreParams, targetOptions, restoreOptions, advancedSearchInfo, initiator, folderSelectionDetailsRpe, auditPK, restoreJobName);
            threadPool.runTask(restoreCollector);

            LogWriter.virtual.info("New RestoreTask : Restore ID : "+restoreId);

        }
        catch (Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
    }
}
