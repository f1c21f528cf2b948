/*
 * Handles the Office 365 restore requests from the web layer. Each handler reads a URL-encoded
 * JSON string from the "req" parameter and passes it to O365RestoreServer, O365RestoreUtil or
 * O365ExplorerServer. It then prints the resulting JSON to the response writer as UTF-8 JSON.
 * Every handler returns null, so output reaches the caller only through the response body.
 * Exceptions are logged rather than rethrown, so a failure before the print leaves nothing
 * written. One lazily created shared instance serves all callers.
 */
package com.calvodex.rmp.office365.restore;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365RestoreClient
{

    /**
     * Volatile is what makes the double-checked locking below correct, so that no thread can see a
     * partly constructed instance.
     */
    private static volatile O365RestoreClient  instance = null;

    /**
     * The first null check skips locking once the instance exists, and the second check inside the
     * lock stops two racing threads from each creating one.
     */
    public static O365RestoreClient getInstance()
    {
        if (instance == null)
        {
            synchronized (O365RestoreClient.class)
            {
                if (instance == null)
                {
                    instance = new O365RestoreClient();
                }
            }
        }
        return instance;
    }

    public String getActiveRestoreCount(HttpServletRequest request, HttpServletResponse resp)
    {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            // A missing "req" parameter or text that is not valid JSON throws here, so the catch
            // logs it and the response body stays empty.
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The count is requested with the flag set to true, whereas getRestoreOperations below
            // calls the same count method with false.
            JSONObject activeRestore = O365RestoreServer.getRestoreOperationsCount(params, true);
            resp.getWriter().print(activeRestore.toString());
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in getActiveRestoreCount : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String getActiveOperationCount(HttpServletRequest request, HttpServletResponse resp)
    {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // This mirrors getActiveRestoreCount but counts through getOperationHistoryCount.
            JSONObject activeOperation = O365RestoreServer.getOperationHistoryCount(params, true);
            resp.getWriter().print(activeOperation.toString());
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in getActiveRestoreCount : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String getRestoreOperations(HttpServletRequest request, HttpServletResponse resp)
    {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject retVal = new JSONObject();
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            retVal.put("RESTORE_OPERATIONS", O365RestoreServer.getRestoreOperations(params, false));
            // The count is added only when isCountNeeded is present and true, and a missing key
            // skips it without error.
            if(params.has("isCountNeeded") && params.getBoolean("isCountNeeded"))
            {
                retVal.put("OPERATIONS_COUNT", O365RestoreServer.getRestoreOperationsCount(params, false));
            }
            resp.getWriter().print(retVal.toString());
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in getActiveRestoreCount : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }
    
    public String getOperationHistory(HttpServletRequest request, HttpServletResponse resp)
    {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject retVal = new JSONObject();
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // isBackup is forced to false, overriding any value the client sent, so the history
            // query and the count query both see the same flag.
            params.put("isBackup",false);
            retVal.put("RESTORE_OPERATIONS", O365RestoreServer.getOperationHistory(params, false));
            if(params.has("isCountNeeded") && params.getBoolean("isCountNeeded"))
            {
                retVal.put("OPERATIONS_COUNT", O365RestoreServer.getOperationHistoryCount(params, false));
            }
            resp.getWriter().print(retVal.toString());
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in getActiveRestoreCount : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }
    
    public String initiateRestore(HttpServletRequest request, HttpServletResponse resp)
    {
        try
        {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
            HttpSession session = request.getSession();
            // When integrated, the initiator comes from AuthUtil; otherwise it comes from the
            // session's LOGIN_NAME attribute. If that attribute is missing, toString throws and
            // the outer catch stops the restore from being created.
            String initiator; 
            if(GeneralUtil.isRMPIntegratedToOMP())
            {
                initiator = AuthUtil.getUserCredential().getLoginName();
            }
            else
            {
                initiator = session.getAttribute("LOGIN_NAME").toString();
            }
            // Failures inside this block are only logged, so createRestore still runs with params
            // exactly as far as they had been modified before the exception.
            try
            {
                if(params.has("SELECT_ALL"))
                {
                    JSONObject requestParams = new JSONObject();
                    // The same requestParams object is reused for every page, and only pageNo
                    // changes on each pass.
                    requestParams.put("backupId", params.getLong("BACKUP_ID"));
                    requestParams.put("backupIdentifier", params.getLong("BACKUP_IDENTIFIER"));
                    requestParams.put("mbxIds", params.getJSONArray("MBX_IDS"));
                    requestParams.put("mustQuery", params.getBoolean("MUST_QUERY"));
                    requestParams.put("tableLimit", params.getInt("TABLE_LIMIT"));

                    // Each unexplored page is fetched from the explorer, and every mailbox on it
                    // is appended to MAILBOX_IDS. A fully selected RESTORE_PARAMS entry is also
                    // stored under the mailbox id's string. An id already in RESTORE_PARAMS is
                    // replaced, while MAILBOX_IDS gains another copy.
                    for(int i = 0; i < params.getJSONArray("UNEXPLORED_PAGES_IN_SELECT_ALL").length(); i++) {
                        requestParams.put("pageNo", params.getJSONArray("UNEXPLORED_PAGES_IN_SELECT_ALL").getInt(i));
                        
                        JSONObject response = O365ExplorerServer.getMailBoxFolders(requestParams);
                        for(int j = 0; j < response.getJSONArray("mailBoxFolders").length(); j++) {
                            JSONObject mailbox = response.getJSONArray("mailBoxFolders").getJSONObject(j);
                            params.getJSONArray("MAILBOX_IDS").put(mailbox.get("id"));
                            params.getJSONObject("RESTORE_PARAMS").put(mailbox.get("id").toString(), new JSONObject().put("mailboxId", mailbox.get("id")).put("mailboxUpn", mailbox.get("upn")).put("isFullySelected", true).put("totalItems", mailbox.get("totalItems")).put("backupIdentifier", mailbox.get("backupIdentifier")));
                        }
                    }

                    // The item count is summed from each mailbox's totalItems unless
                    // RPE_SELECTION_DETAILS has an entry for it. An entry marked isFullyUnselected
                    // adds nothing, and any other entry adds its totalItemsSelected. For example,
                    // mailboxes A=100, B=50 and C=30, with B selecting 10 and C fully unselected,
                    // give 100+10=110.
                    long totalItems = 0;
                    JSONArray mailboxIds = params.getJSONObject("RESTORE_PARAMS").names();
                    for(int i = 0; i < mailboxIds.length(); i++) {
                        JSONObject selectionInfo = params.getJSONObject("RESTORE_PARAMS").getJSONObject(mailboxIds.get(i).toString());
                        long itemsSelectedInMailbox = selectionInfo.getLong("totalItems");
                        if(params.getJSONObject("RPE_SELECTION_DETAILS").has(mailboxIds.get(i).toString())) {
                            JSONObject rpeSelectionDetails = params.getJSONObject("RPE_SELECTION_DETAILS").getJSONObject(mailboxIds.get(i).toString());
                            if(rpeSelectionDetails.has("isFullyUnselected"))
                                continue;
                            itemsSelectedInMailbox = rpeSelectionDetails.getLong("totalItemsSelected");
                        }
                        totalItems += itemsSelectedInMailbox;
                    }
                    // RESTORE_ITEMS_COUNT is set only on the select-all path, and not at all if
                    // the loop above throws.
                    params.put("RESTORE_ITEMS_COUNT", totalItems);
                }
            }
            catch(Exception e) {
                LogWriter.office365.severe("Exception in O365RestoreClient.initiateRestore1 : " + LogWriter.getStackTrace(e));
            }
            // The restore is created even when the select-all expansion failed, because the inner
            // catch swallows that error.
            resp.getWriter().print(O365RestoreServer.createRestore(params, initiator).toString());
        }
        catch (Exception e)
        {
            LogWriter.office365.severe("Exception in O365RestoreClient.initiateRestore : " + LogWriter.getStackTrace(e));
        }
        return null;
    }
    
    public String getRestoreStepsWithFilter(HttpServletRequest request, HttpServletResponse resp)
    {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            
            // These keys are passed through GeneralUtil.decodeJsonValues before restoreId is read,
            // so getLong below sees the processed value.
            GeneralUtil.decodeJsonValues(params, Arrays.asList("pageNo", "searchQuery", "backupId", "stepsLimit", "whatOperation", "showing", "restoreId"));
            // restoreId stays null when the key is absent, and that null is passed straight on to
            // formRestoreStepsWithFilter.
            Long restoreId = null;
            if(params.has("restoreId")) {
                restoreId = params.getLong("restoreId");
            }
            JSONObject restoreSteps = O365RestoreUtil.formRestoreStepsWithFilter(params, restoreId);
            
            JSONObject response = new JSONObject();
            // The util result must contain "restoresteps" and "count". These are renamed to
            // "steps" and "STEPS_COUNT" for the caller, and a missing key throws before anything
            // is printed.
            response.put("steps", restoreSteps.getJSONArray("restoresteps"));
            response.put("STEPS_COUNT", restoreSteps.getInt("count"));
            resp.getWriter().print(response.toString());
        }
        catch (Exception e)
        {
            LogWriter.office365.severe("Exception in getRestoreStepsWithFilter : " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public String getRestoreSteps(HttpServletRequest request, HttpServletResponse resp)
    {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // optLong yields 0 when restoreId is absent, unlike the filtered variant, which passes
            // null. isRunning is mandatory because getBoolean throws when it is missing.
            Long restoreId = params.optLong("restoreId");
            boolean isRunning = params.getBoolean("isRunning");
            // The summary and the step data are built independently from the same restoreId, and
            // they are returned side by side under "summary" and "steps".
            JSONObject restoreSummary = O365RestoreUtil.formRestoreStepsSummary(restoreId);
            JSONObject restoreSteps = O365RestoreUtil.formRestoreStepsData(restoreId, isRunning, null);          
            JSONObject retVal = new JSONObject();
            retVal.put("summary", restoreSummary);
            retVal.put("steps", restoreSteps);
            resp.getWriter().print(retVal.toString());
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in getRestoreSteps : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }
}
