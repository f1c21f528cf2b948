/*
 * Runs an archive as a blocking export of chosen mail items. The constructor picks the destination
 * form, either a repository id or a directory. run builds export parameters from the selection,
 * starts the export through O365ExportServer, then polls the returned ExportCollector until it
 * finishes. Any failure text is kept for the caller to read with getErrorMessage after run returns
 * false.
 */
package com.calvodex.rmp.office365.flowhandler.schedule;

import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.office365.export.O365ExportServer;
import com.calvodex.rmp.office365.flowhandler.export.ExportCollector;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveTask {

    private Long o365AccountId, backupId, backupIdentifier;
    /**
     * Keyed by mailbox id as a string; each value holds a folders object whose entries each carry
     * a selectedItems array. formExportParams adds a mailboxUpn to each mailbox entry in place.
     */
    JSONObject selectedItems;
    private String archiveDirectory;
    private Long archiveRepositoryId;
    private String password;
    /**
     * Stays null unless run records an error; an exception inside run leaves it unchanged.
     */
    private JSONArray errorMessage=null;
    private String backupName;

    /**
     * formExportParams reads only the destination field that matches the integration mode, so this
     * form leaves archiveDirectory null and the other form leaves archiveRepositoryId null.
     */
    public ArchiveTask(Long o365AccountId, Long backupId, Long backupIdentifier, JSONObject selectedItems, Long archiveRepositoryId, String password, String backupName)
    {
        this.o365AccountId = o365AccountId;
        this.backupId = backupId;
        this.backupIdentifier = backupIdentifier;
        this.selectedItems = selectedItems;
        this.archiveRepositoryId = archiveRepositoryId;
        this.password = password;
        this.backupName = backupName;
    }

    public ArchiveTask(Long o365AccountId, Long backupId, Long backupIdentifier, JSONObject selectedItems, String archiveDirectory, String password, String backupName)
    {
        this.o365AccountId = o365AccountId;
        this.backupId = backupId;
        this.backupIdentifier = backupIdentifier;
        this.selectedItems = selectedItems;
        this.archiveDirectory = archiveDirectory;
        this.password = password;
        this.backupName = backupName;
    }

    public boolean run()
    {
        try
        {
            JSONObject returnValue = O365ExportServer.initiateExport(formExportParams());
            // An error from initiateExport means no collector was started, so its message is
            // wrapped into a one-element array.
            if(returnValue.has("error")){
                errorMessage=new JSONArray().put(returnValue.getString("error"));
                return false;
            }
            ExportCollector exportCollector = (ExportCollector) returnValue.get("exportCollector");
            // Blocks the calling thread, checking every three seconds, with no time limit.
            while(!exportCollector.isCompleted()){
                Thread.sleep(3000l);
            }
            // A missing error list, or one whose first entry is the failed_export key, counts as
            // success; any other first entry makes run return false.
            if(exportCollector.getErrorMessage() == null || (exportCollector.getErrorMessage()).getString(0).equalsIgnoreCase("rmp.exchange.export.failed_export")) {
                return true;
            }
            errorMessage = exportCollector.getErrorMessage();
            return false ;
        }
        catch (Exception e)
        {
            LogWriter.office365.severe("Exception in ArchiveTask.run: "+LogWriter.getStackTrace(e));
        }
        return false;
    }

    private JSONObject formExportParams()
    {
        JSONObject params = new JSONObject();
        try
        {
            // Mailbox ids come from the selection's keys, and the map supplies each one's UPN for
            // the per-mailbox entries below.
            HashMap<Long, String> idUpnMap = O365ExplorerServer.getMailboxUpn(Arrays.asList(JSONArrayUtil.toLongArray(selectedItems.names())));
            params.put("isArchiveTask", true);
            params.put("O365_ACCOUNT_ID", this.o365AccountId);
            params.put("BACKUP_ID", this.backupId);
            params.put("BACKUP_IDENTIFIER", this.backupIdentifier);
            params.put("MAILBOX_IDS", selectedItems.names());
            params.put("SCHEDULE_NAME", this.backupName);

            long totalCount = 0;
            JSONObject selectionInfo = new JSONObject();
            Iterator<String> mailboxes = selectedItems.keys();
            while (mailboxes.hasNext())
            {
                String mailboxIdString = mailboxes.next();
                Long mailboxId = Long.parseLong(mailboxIdString);
                // When no UPN is found this is null, and org.json's put with a null value removes
                // the key rather than storing null.
                String mailboxUpn = idUpnMap.get(mailboxId);

                selectedItems.getJSONObject(mailboxIdString).put("mailboxUpn", mailboxUpn);

                Iterator<String> folders = selectedItems.getJSONObject(mailboxIdString).getJSONObject("folders").keys();
                long totalItems = 0;
                while (folders.hasNext())
                {
                    // Example: a mailbox whose folders hold 3 and 2 selected items gets totalItems
                    // 5, and totalCount sums that over all mailboxes.
                    totalItems += selectedItems.getJSONObject(mailboxIdString).getJSONObject("folders").getJSONObject(folders.next()).getJSONArray("selectedItems").length();
                }
                totalCount += totalItems;

                selectionInfo.put(mailboxIdString, new JSONObject().put("mailboxUpn", mailboxUpn).put("totalItems", totalItems).put("mailboxId", mailboxIdString).put("isAdvSearch", true));
            }
            params.put("SELECTION_INFO", selectionInfo);
            params.put("TOTAL_COUNT", totalCount);
            params.put("ADVANCED_SEARCH_ITEMS", selectedItems);
            params.put("ADVANCED_SEARCH_SELECT_ALL", false);
            params.put("ADVANCED_SEARCH_FILTER", new JSONArray());
            params.put("ADVANCED_SEARCH_FOLDER_TYPE", "");
            // Integrated mode sends archiveDirectory and otherwise archiveRepositoryId. If the
            // constructor used does not match the mode, the key is left out, since putting null
            // removes it.
            if(GeneralUtil.isRMPIntegratedToOMP()){
                params.put("EXPORT_DIRECTORY", this.archiveDirectory);
            }else {
                params.put("EXPORT_REPOSITORY_ID", this.archiveRepositoryId);
            }
            params.put("INITIATED_TIME", Calendar.getInstance().getTime());
            params.put("INITIATOR", "Archive task");
            if (this.password != null)
            {
                params.put("PASSWORD", this.password);
            }
        }
        catch (Exception e)
        {
            // On failure the partly filled params are still returned, so initiateExport receives
            // whatever was added before the exception.
            LogWriter.office365.severe("Exception in ArchiveTask.formExportParams: "+LogWriter.getStackTrace(e));
        }
        return params;
    }

    public JSONArray getErrorMessage(){
        return errorMessage;
    }
}
