/*
 * Handles servlet requests for mailbox backup schedules, their runs, repository checks, automation
 * policies and add-on licenses. Most public methods read a JSON "req" request parameter, pass its
 * values to O365BackupServer, O365BackupUtil, O365Util or TenantConfigurationServer, and print the
 * returned JSON to the response writer. Every handler returns null and catches Exception into a
 * log line, so a failing request gets an empty or partly written body rather than an error status.
 * Handlers that create, update, delete or toggle a schedule then look up the tenant's organization
 * name and record an audit entry labelled "name (organization)". Several handlers first call
 * isBackupScheduleDeleted and, if it is true, answer with a fixed i18n key instead of acting.
 */
package com.calvodex.rmp.office365.backup;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.ResourceBundleUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class O365BackupClient {
    /**
     * Volatile is needed for the double-checked locking in getInstance: without it, another thread
     * could see a non-null reference to an instance whose construction has not yet become visible.
     */
    private static volatile O365BackupClient instance = null;
    public static O365BackupClient getInstance(){
        // The outer check skips the lock once the instance exists. The inner check, made under the
        // class lock, stops two threads that both passed the outer check from each building an
        // instance.
        if (instance == null) {
            synchronized (O365BackupClient.class) {
                if (instance == null) {
                     instance = new O365BackupClient();
                }
            }
         }
         return instance;
    }

    public String getSchedules(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            // Unlike the other handlers, this one HTML-unescapes "req" instead of URL-decoding it,
            // so the client must send the JSON in HTML-escaped form.
            JSONObject scheduleParams = new JSONObject(StringEscapeUtils.unescapeHtml4(request.getParameter("req")));
            JSONObject schedulesInfo = O365BackupServer.getSchedules(scheduleParams);
            resp.getWriter().print(schedulesInfo.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in creating schedule : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String createSchedule(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            // The whole "req" value is URL-decoded once here. scheduleName is then run through
            // GeneralUtil.replaceChar and URL-decoded a second time, and the result is used both
            // as the schedule name and in the audit label.
            JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            String backupName = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams, "scheduleName"), "UTF-8");
            // The logged-in user's id is written into the params under LOGIN_ID, so
            // createBackupSchedule receives it with the rest of the schedule settings.
            Credential credential = AuthUtil.getUserCredential();
            Long loginId = credential.getUserId();
            scheduleParams.put("LOGIN_ID", loginId);
            if(GeneralUtil.isRMPIntegratedToOMP()) {
                // Only in integrated mode is the current master node name added as nodeName. In
                // standalone mode the params carry no nodeName.
                scheduleParams.put("nodeName", ESUtils.getMasterNodeName());
            }
            // The create result is printed before the audit steps. If the account lookup below
            // throws, the client still has its response, but no audit entry is written. The audit
            // status is fixed at "Success" whatever the create result holds.
            resp.getWriter().print(O365BackupServer.createBackupSchedule(backupName, scheduleParams).toString());
            JSONObject tenantDetails = TenantConfigurationServer.getAccountDetails(scheduleParams.getLong("accountId"), false);
            String organizationName = tenantDetails.getString("O365_ACCOUNT");
            O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupName + " (" + organizationName + ")", RMPAuditHandler.createBackupJob, "Success");
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in creating schedule : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String updateSchedule(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            HttpSession session = request.getSession();
            JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // As in createSchedule, scheduleName is decoded a second time after the whole request
            // was decoded.
            String backupName = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams, "scheduleName"), "UTF-8");
            String initiator;
            // The initiator comes from the authentication credential in integrated mode and from
            // the session's LOGIN_NAME attribute otherwise. If that attribute is absent, toString
            // throws and the catch block ends the request with nothing printed.
            if(GeneralUtil.isRMPIntegratedToOMP()) {
                Credential credential = AuthUtil.getUserCredential();
                initiator = credential.getLoginName();
            } else {
                initiator = session.getAttribute("LOGIN_NAME").toString();
            }
            JSONObject status = O365BackupServer.updateBackupSchedule(backupName, scheduleParams, initiator);
            JSONObject tenantDetails = TenantConfigurationServer.getAccountDetails(scheduleParams.getLong("accountId"), false);
            String organizationName = tenantDetails.getString("O365_ACCOUNT");
            // The audit status follows the "status" boolean of the update result. Here the
            // response is printed only after the audit, so an exception in the account lookup
            // leaves the body empty even though the update has already run.
            O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupName + " (" + organizationName + ")", RMPAuditHandler.updateBackupJob, status.getBoolean("status")?"Success":"Failed");
            resp.getWriter().print(status.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in updating schedule : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String getSecretKey(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The key is wrapped in a new object under "secretKey", and backupId is required.
            // getArchivePassword, below, prints its server result directly without wrapping it.
            resp.getWriter().print(new JSONObject().put("secretKey", O365BackupServer.getSecretKey(scheduleParams.getLong("backupId"))));
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in getting archive password : " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public String getArchivePassword(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.getWriter().print(O365BackupServer.getArchivePassword(scheduleParams.getLong("backupId")));
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in getting archive password : " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public String deleteSchedule(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject retVal = new JSONObject();
            JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // A schedule that is already deleted is not passed to the server. The reply then
            // carries STATUS false and a message key, with no audit entry.
            if(!O365BackupUtil.isBackupScheduleDeleted(scheduleParams)) {
                retVal = O365BackupServer.deleteSchedule(scheduleParams);
                // The account id and schedule name for the audit come from the delete result, not
                // the request, so deleteSchedule must return O365_ACCOUNT_ID, BACKUP_SCHEDULE_NAME
                // and STATUS.
                JSONObject tenantDetails = TenantConfigurationServer.getAccountDetails(retVal.getLong("O365_ACCOUNT_ID"), false);
                String organizationName = tenantDetails.getString("O365_ACCOUNT");
                O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, retVal.getString("BACKUP_SCHEDULE_NAME") + " (" + organizationName + ")", RMPAuditHandler.deleteBackupJob, retVal.getBoolean("STATUS") ? "Success" : "Failed" );
            } else {
                // This reply uses upper-case STATUS, while enableDisableSchedule, getBackupSteps
                // and backupNow use lower-case status, so clients read a different key per
                // handler.
                retVal.put("STATUS", false);
                retVal.put("STATUS_MSG", "rmp.exchange.backup_schedule_deleted");
            }
            resp.getWriter().print(retVal.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in deleting schedule : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String enableDisableSchedule(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject retVal = new JSONObject();
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long scheduleId = params.getLong("scheduleId");
            // A status of 3 is treated as enabling: it triggers the license check, sets the policy
            // link to true and records the enable audit action. Any other value skips the check,
            // sets the link to false and records the disable action.
            int enableDisableStatus = params.getInt("enableDisableStatus");
            if(!O365BackupUtil.isBackupScheduleDeleted(params)) {
                if(enableDisableStatus == 3){
                    // Before enabling, all mailboxes configured for the backup are collected by
                    // MAILBOX_ID and checked against the license as one set.
                    JSONArray selectedMbxs = O365BackupServer.getConfiguredMailboxes(params.getLong("backupId"));
                    ArrayList<Long> mailboxIds = new ArrayList<>();
                    for(int i =0 ; i<selectedMbxs.length() ; i++){
                        mailboxIds.add((Long)selectedMbxs.getJSONObject(i).get("MAILBOX_ID"));
                    }
                    JSONObject result = MailboxManagerServer.validateMailboxSelection(JSONArrayUtil.toLongArray(mailboxIds));
                    // On a failed license check the method prints the failure and returns at once,
                    // so neither setStatus nor the audit runs. The same Count value fills both
                    // placeholders of the i18n message.
                    if(!result.getBoolean("SUCCESS")) {
                        retVal.put("status", false);
                        retVal.put("STATUS_MSG", GeneralUtil.getI18NValueWithParams(ResourceBundleUtil.parseI18NKey("rmp.o365.license_management.failure_message"), Long.valueOf(result.getLong("Count")).toString(), Long.valueOf(result.getLong("Count")).toString()));
                        resp.getWriter().print(retVal.toString());
                        return null;
                    }
                }
                // The scheduler status is changed first. Only in standalone mode is the
                // RMPExchangeBackupVsAutoPolicy enable flag for this backupId changed to match.
                O365BackupScheduler.setStatus(scheduleId, enableDisableStatus);
                if(!GeneralUtil.isRMPIntegratedToOMP()) {
                    O365BackupUtil.setEnableStatus("RMPExchangeBackupVsAutoPolicy", params.getLong("backupId"), enableDisableStatus == 3);
                }
                retVal.put("status", true);
                // The schedule name for the audit is read back from the stored job details by
                // backupId, while the organization is looked up through the request's accountId.
                String backupName = O365BackupUtil.getBackupJobDetails(params.getLong("backupId")).getString("BACKUP_SCHEDULE_NAME");
                JSONObject tenantDetails = TenantConfigurationServer.getAccountDetails(params.getLong("accountId"), false);
                String organizationName = tenantDetails.getString("O365_ACCOUNT");
                O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupName + " (" + organizationName + ")", enableDisableStatus == 3 ? RMPAuditHandler.enableBackupJob : RMPAuditHandler.disableBackupJob, "Success");
            } else {
                retVal.put("status", false);
                retVal.put("STATUS_MSG", "rmp.exchange.backup_schedule_deleted");
            }
            resp.getWriter().print(retVal.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in enableDisableSchedule : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String getBackupStepsWithFilter(HttpServletRequest request, HttpServletResponse resp)
    {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // These keys are decoded once more by GeneralUtil.decodeJsonValues, on top of the URL
            // decoding of the whole "req" value.
            List<String> paramList = Arrays.asList("pageNo", "searchQuery", "backupId", "stepsLimit", "whatOperation", "showing");
            GeneralUtil.decodeJsonValues(params, paramList);
            Long backupIdentifier = null;
            // When backupId is present, the identifier is resolved from it and any
            // backupIdentifier in the request is ignored. getBackupSteps uses the opposite order
            // and prefers an explicit backupIdentifier.
            if (params.has("backupId")) {
                backupIdentifier = O365BackupUtil.getBackupIdentifier(params, true);
            }
            else {
                backupIdentifier = params.getLong("backupIdentifier");
            }
            JSONObject backupSteps = O365BackupUtil.formStepsWithFilter(params, backupIdentifier);
            JSONObject response = new JSONObject();
            // The util's "backupsteps" array and "count" are renamed to "steps" and "STEPS_COUNT"
            // for the client.
            response.put("steps", backupSteps.getJSONArray("backupsteps"));
            response.put("STEPS_COUNT", backupSteps.getInt("count"));
            resp.getWriter().print(response.toString());
        }
        catch (Exception e)
        {
            LogWriter.office365.severe("Exception in getStepsWithFilter : " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public String getBackupSteps(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject result = new JSONObject();
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long backupIdentifier = null;
            // Unlike getBackupStepsWithFilter, this handler refuses deleted schedules and answers
            // with status false and ERROR_MSG.
            if(!O365BackupUtil.isBackupScheduleDeleted(params)) {
                if (params.has("backupIdentifier")) {
                    backupIdentifier = params.getLong("backupIdentifier");
                } else {
                    backupIdentifier = O365BackupUtil.getBackupIdentifier(params, true);
                }
                JSONObject backupSummary = O365BackupUtil.formBackupSummary(backupIdentifier);
                // isRunning must be present as a boolean, or getBoolean throws. The third argument
                // is always null from this handler.
                JSONObject backupSteps = O365BackupUtil.formBackupStepsData(backupIdentifier, params.getBoolean("isRunning"), null);
                result.put("summary", backupSummary);
                result.put("steps", backupSteps);
            } else {
                result.put("status", false);
                result.put("ERROR_MSG", "rmp.exchange.backup_schedule_deleted");
            }
            resp.getWriter().print(result.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getBackupSteps : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String getActiveBackupsCount(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The account id is read from O365_ACCOUNT_ID, not accountId as in the schedule
            // handlers.
            Long accountId = params.getLong("O365_ACCOUNT_ID");
            JSONObject activeBackups = O365BackupUtil.getActiveBackupsCount(accountId);
            resp.getWriter().print(activeBackups.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getActiveBackupsCount : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String getConfiguredMailboxes(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // Every key except DEL_MBXS is required. ALL_MBXS is negated before it is passed on,
            // so ALL_MBXS true sends false. In integrated mode the ternary passes false without
            // reading DEL_MBXS, so that key may be absent. In standalone mode it must be present.
            JSONObject configuredMbxs = O365BackupServer.getConfiguredMailboxes(params.getLong("backupId"), params.getInt("pageNo"), params.getInt("tableLimit"), params.getString("displayName"), params.getString("smtp"), params.getInt("mailboxType"), !params.getBoolean("ALL_MBXS"), GeneralUtil.isRMPIntegratedToOMP() ? false : params.getBoolean("DEL_MBXS"));
            resp.getWriter().print(configuredMbxs.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getConfiguredMailboxes : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String getBackupOperations(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject operationsInfo = new JSONObject();
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            if(!O365BackupUtil.isBackupScheduleDeleted(params)) {
                operationsInfo = O365BackupUtil.getBackupOperations(params, false);
            } else {
                operationsInfo.put("status", false);
                operationsInfo.put("ERROR_MSG", "rmp.exchange.backup_schedule_deleted");
            }
            resp.getWriter().print(operationsInfo.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getBackupOperations : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String exportSelection(HttpServletRequest request, HttpServletResponse resp) {
        try {
            // This handler reads the raw "module" and "jobName" parameters, not "req". "module"
            // must be a JSON array of objects that each have SITE_URL.
            String sitesData = request.getParameter("module");
            JSONArray configuredSitesData = new JSONArray(sitesData);
            String jobName = request.getParameter("jobName");
            String encodedFilename = jobName + ".csv";
            // The content type and attachment header are set before getOutputStream, because
            // headers can no longer change once the body is being written.
            resp.setContentType("application/msexcel-comma");
            resp.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
            OutputStream outputStream = resp.getOutputStream();
            ArrayList<String> headers = new ArrayList<>();
            headers.add("SiteURL");
            ArrayList<ArrayList<String>> data = new ArrayList<>();
            // The CSV has one SiteURL column and one row per array element, in array order. For
            // example, module [{"SITE_URL":"a"},{"SITE_URL":"b"}] with jobName "Job1" downloads
            // Job1.csv with a header row and rows a and b.
            for(int i = 0; i < configuredSitesData.length(); i++){
                ArrayList<String> configuredSite = new ArrayList<>();
                JSONObject item = configuredSitesData.getJSONObject(i);
                configuredSite.add(item.getString("SITE_URL"));
                data.add(configuredSite);
            }
            O365Util.downloadCSV(headers, data, outputStream);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in exportSelection : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String getFirstBackupIdentifier(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // This uses the three-argument getBackupIdentifier with false as the second argument.
            // getLatestBackupIdentifier passes true there, and the reply is wrapped the same way
            // under BACKUP_IDENTIFIER.
            Long latestBid = O365BackupUtil.getBackupIdentifier(params, false, true);
            resp.getWriter().print(new JSONObject().put("BACKUP_IDENTIFIER", latestBid).toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getLatestBackupIdentifier : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String getBackupIdentifier(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The single-argument overload's result is printed as its own toString, with no
            // wrapping key.
            resp.getWriter().print(O365BackupUtil.getBackupIdentifier(params).toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getLatestBackupIdentifier : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String getLatestBackupIdentifier(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // In standalone mode the index status of the backup is checked first, so any effect of
            // that check comes before the identifier lookup.
            if(!GeneralUtil.isRMPIntegratedToOMP()) {
                O365BackupUtil.checkIndexStatusOfBackup(params.getLong("backupId"));
            }
            Long latestBid = O365BackupUtil.getBackupIdentifier(params, true, true);
            resp.getWriter().print(new JSONObject().put("BACKUP_IDENTIFIER", latestBid).toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getLatestBackupIdentifier : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String getBackedupMailboxes(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONObject operationsInfo = O365BackupUtil.getBackedupMailboxes(params);
            resp.getWriter().print(operationsInfo.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getBackedupMailboxes : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String getMailboxBackupHistory(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONObject operationsInfo = O365BackupUtil.getMailboxBackupHistory(params);
            resp.getWriter().print(operationsInfo.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getMailboxBackupHistory : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String getLastRunStatus(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The util result is wrapped under "status" in a new object.
            JSONObject lastRunStatus = new JSONObject().put("status", O365BackupUtil.getLastRunStatus(params.getLong("backupId")));
            resp.getWriter().print(lastRunStatus.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getLastRunStatus : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String getRepositoryStatus(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long backupId = params.getLong("backupId");
            JSONObject repoDetails = O365BackupServer.getRepositoryDetails(backupId);
            JSONObject nodeDetails = O365BackupServer.getESRepositoryDetails(backupId);
            // repositoryName is always included. The checks that follow stop at the first deleted
            // store: the main repository, then the metadata repository.
            JSONObject repositoryStatus = new JSONObject().put("repositoryName", repoDetails.getString("REPOSITORY_NAME"));
            if(repoDetails.getBoolean("IS_DELETED")) {
                repositoryStatus.put("status", false);
                repositoryStatus.put("statusMsg", "rmp.admin.dm.repository_deleted");
            } else if(nodeDetails.getBoolean("IS_DELETED")) {
                repositoryStatus.put("status", false);
                repositoryStatus.put("statusMsg", "rmp.admin.dm.meta_repository_deleted");
            } else {
                RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(nodeDetails.getLong("REPOSITORY_ID"));
                // Node refresh runs only when the repository is in use neither by a repository
                // change for this backup nor by node operations. Otherwise the reply is status
                // false with the in-use key.
                if (!repositoryMapper.isNodeInUse(RepositoryMapper.Modules.EXCHANGE_REPOSITORY_CHANGE, backupId) && !repositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS)) {
                    JSONArray repoStats = ESClusterDetails.refreshNode(nodeDetails, false);
                    // Status is true only when the refresh returns at least one entry and the
                    // first entry's STATUS_MSG equals rmp.admin.dm.node_successful, ignoring case.
                    // An empty result gives false.
                    repositoryStatus.put("status", repoStats.length() != 0 && (repoStats.length() <= 0 || repoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")));
                    // The connection-failed key is set even when status is true, so clients must
                    // test status before showing statusMsg. META_REPOSITORY_NAME is added only in
                    // this branch.
                    repositoryStatus.put("statusMsg", "rmp.admin.dm.meta_repository_connection_failed");
                    repositoryStatus.put("META_REPOSITORY_NAME", nodeDetails.getString("REPOSITORY_NAME"));
                } else {
                    repositoryStatus.put("status", false);
                    repositoryStatus.put("statusMsg", "rmp.admin.dm.repository_in_use");
                }
                if(repositoryStatus.getBoolean("status") && params.has("backupIdentifier")) {
                }
            }
            resp.getWriter().print(repositoryStatus.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getRepositoryStatus : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String backupNow(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            HttpSession session = request.getSession();
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // Both ids are read before the deleted-schedule check, so a request missing either key
            // fails into the catch block even for a deleted schedule.
            Long backupId = params.getLong("backupId");
            Long scheduleId = params.getLong("scheduleId");
            JSONObject retVal = new JSONObject();
            if(!O365BackupUtil.isBackupScheduleDeleted(params)) {
                String initiator;
                // The initiator is resolved exactly as in updateSchedule, and the same
                // missing-session-attribute case applies.
                if(GeneralUtil.isRMPIntegratedToOMP()) {
                    Credential credential = AuthUtil.getUserCredential();
                    initiator = credential.getLoginName();
                } else {
                    initiator = session.getAttribute("LOGIN_NAME").toString();
                }
                retVal = O365BackupUtil.backupNow(backupId, scheduleId, initiator);
            } else {
                retVal.put("status", false);
                // This handler reports the deleted-schedule key under errorMsg, while other
                // handlers use STATUS_MSG or ERROR_MSG.
                retVal.put("errorMsg", "rmp.exchange.backup_schedule_deleted");
            }
            resp.getWriter().print(retVal.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in backupNow : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String addAuditOperation(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long backupId = params.getLong("backupId");
            // The outcome comes from the client's status flag. Only on failure is errorMsg read
            // and passed as the audit Reason, so a successful report needs no errorMsg key.
            boolean isSuccessful = params.getBoolean("status");
            String status = isSuccessful ? "Success" : "Failed";
            JSONObject auditParams = isSuccessful ? null : new JSONObject().put("Reason", params.getString("errorMsg"));
            JSONObject backupJobDetails = O365BackupUtil.getBackupJobDetails(backupId);
            // The tenant is found through the stored job details for backupId, not through the
            // request.
            JSONObject tenantDetails = TenantConfigurationServer.getAccountDetails(backupJobDetails.getLong("O365_ACCOUNT_ID"), false);
            String organizationName = tenantDetails.getString("O365_ACCOUNT");
            O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupJobDetails.getString("BACKUP_SCHEDULE_NAME") + " (" + organizationName + ")", RMPAuditHandler.reviewAndRestore, status, auditParams);
            // An empty JSON object is printed, so the caller gets valid JSON with no fields.
            resp.getWriter().print("{}");
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in addAuditOperation : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }


    /**
    ****** O365 Backup Policy *******
    **/
    public String  getDefaultAutomationSettings(HttpServletRequest request, HttpServletResponse response){
        // The policy handlers log through LogWriter.general with only the exception's string form,
        // not the full stack trace used by the handlers above.
        try{
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            response.setContentType("application/json;charset=utf-8");
            JSONObject settings = O365BackupServer.getDefaultAutomationSettings(params);
            response.getWriter().print(settings.toString());
        }catch(Exception e){
            LogWriter.general.severe("Exception Occurred While getting AutomationSettings: "+e);
        }
        return null;
    }

    public String getFields(HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            response.setContentType("application/json;charset=utf-8");
            // moduleId is required and read as a long before it is passed to
            // O365BackupUtil.getFields.
            long moduleId = params.getLong("moduleId");
            JSONObject fieldSettings = O365BackupUtil.getFields(moduleId);
            response.getWriter().print(fieldSettings.toString());
        }catch (Exception e){
            LogWriter.general.severe("Can't get Fields:"+e);
        }
        return null;
    }

    public String getFieldOptions(HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            response.setContentType("application/json;charset=utf-8");
            JSONObject options = O365BackupUtil.getFieldOptions(params);
            response.getWriter().print(options.toString());
        }catch (Exception e){
            LogWriter.general.severe("Can't get Field Options "+e);
        }
        return null;
    }

    public String saveAutomationSettings(HttpServletRequest request, HttpServletResponse response){
        try{
            // "req" is parsed as raw JSON with no URL decoding, and no content type is set before
            // writing. updateAutomationPolicySettings reads its input the same way.
            JSONObject settings = new JSONObject(request.getParameter("req"));
            JSONObject status = O365BackupUtil.saveBackupAutomationSettings(settings);
            response.getWriter().write(status.toString());
        }catch (Exception e){
            LogWriter.general.severe("Exception Occurred while saving Automation Policy : "+e);
        }
        return null;
    }

    public String updateAutomationPolicySettings(HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject settings = new JSONObject(request.getParameter("req"));
            JSONObject status = O365BackupUtil.updateAutomationPolicySettings(settings);
            response.getWriter().write(status.toString());
        }catch (Exception e){
            LogWriter.general.severe("Exception Occurred while updating Policy: "+e);
        }
        return null;
    }

    public String getAutomationSettings(HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            response.setContentType("application/json;charset=utf-8");
            JSONObject settings = O365BackupUtil.getBackupAutomationSettings(params);
            response.getWriter().print(settings.toString());
        }catch (Exception e){
            LogWriter.general.severe("Exception Occurred While getting AutomationSettings: "+e);
        }
        return null;
    }

    public String deleteAutomationPolicySettings(HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            response.setContentType("application/json;charset=utf-8");
            // The parameters are passed on whole, so which keys identify the policy to delete is
            // decided by O365BackupUtil.deleteAutomationPolicySettings.
            JSONObject status = O365BackupUtil.deleteAutomationPolicySettings(params);
            response.getWriter().print(status.toString());
        }catch (Exception e){
            LogWriter.general.severe("Exception Occurred while deleting Policy: "+e);
        }
        return null;
    }

    public String enableDisablePolicy(HttpServletRequest request, HttpServletResponse response){
        try{
            // Unlike the save and update handlers, this one URL-decodes "req", but like them it
            // sets no content type.
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONObject status = O365BackupUtil.enableDisablePolicy(params);
            response.getWriter().write(status.toString());
        }catch (Exception e){
            LogWriter.general.severe("Exception Occurred while enbaling/disabling policy: "+e);
        }
        return null;
    }

    public String selectMailboxesWithCSV(HttpServletRequest request, HttpServletResponse resp) throws IOException {
        LogWriter.office365.info("API called: CSV file uploaded");
        try {
            resp.setContentType("application/json;charset=utf-8");
            // The upload is read from the UPLOADED_FILE part, and ACCOUNT_ID is parsed with
            // Long.parseLong, which throws for a missing or non-numeric value.
            File file = LicenseUtil.getFileFromRequest(request,"UPLOADED_FILE");
            Long o365AccountID = Long.parseLong(request.getParameter("ACCOUNT_ID"));
            JSONArray result = O365BackupServer.processUploadedCSV(file, o365AccountID);
            // The emptiness test must come before get(0), which would throw on an empty array. A
            // first element equal to INVALID_CSV_FILE, ignoring case, marks a rejected file. Any
            // other result is printed as the raw array.
            if(result.length() == 0) {
                resp.getWriter().print(new JSONObject().put("error", "rmp.common.no_mailboxes_found_in_csv"));
            } else if (result.get(0).toString().equalsIgnoreCase("INVALID_CSV_FILE")) {
                resp.getWriter().print(new JSONObject().put("error", "rmp.common.invalid_csv_file"));
            } else {
                resp.getWriter().print(result);
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in selectMailboxesWithCSV : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String downloadSampleFile(HttpServletRequest request, HttpServletResponse resp) throws IOException {
        try {
            // O365Util.downloadSampleFile takes the request and response and writes the whole
            // download itself, including any headers.
            O365Util.downloadSampleFile(request, resp);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in downloadSampleFile : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String getLicenseStatus(HttpServletRequest request, HttpServletResponse response){
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The decoded parameters are passed whole to O365Util.checkLicenseForUpdateSchedule,
            // and its result is printed unchanged.
            JSONObject result = O365Util.checkLicenseForUpdateSchedule(params);
            response.getWriter().print(result.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getLicenseStatus : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String getAddonLicenseCount(HttpServletRequest request, HttpServletResponse response){
        try {
            response.setContentType("application/json;charset=utf-8");
            new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The license details are fetched with no arguments from the request.
            JSONObject result = O365Util.getLicenseDetails();
            response.getWriter().print(result.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getLicenseStatus : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String getAddonTenants(HttpServletRequest request, HttpServletResponse response){
        try {
            response.setContentType("application/json;charset=utf-8");
            new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The licensed tenants come back as a JSON array, printed as is.
            JSONArray result = O365Util.getLicensedTenants();
            response.getWriter().print(result.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getAddonTenants : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String getAddonMailboxes(HttpServletRequest request, HttpServletResponse response){
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The decoded parameters are passed whole to O365Util.getLicensedMailboxes.
            JSONObject result = O365Util.getLicensedMailboxes(params);
            response.getWriter().print(result.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getAddonMailboxes : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String unmanageAddonLicense(HttpServletRequest request, HttpServletResponse response){
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The decoded parameters are passed whole to O365Util.unManageAddonLicense, and its
            // result object is printed unchanged.
            JSONObject result = O365Util.unManageAddonLicense(params);
            response.getWriter().print(result.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in unmanageAddonLicense : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String bulkManageAddonLicenses(HttpServletRequest request, HttpServletResponse response){
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // This handler calls O365Util.bulkUnmanageAddonLicense with the decoded parameters.
            JSONObject result = O365Util.bulkUnmanageAddonLicense(params);
            response.getWriter().print(result.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in bulkManageAddonLicenses : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public String refreshMbxsforAddon(HttpServletRequest request, HttpServletResponse response){
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The decoded parameters are passed whole to O365Util.refreshMbxsForAddon, and its
            // result is printed unchanged.
            JSONObject result = O365Util.refreshMbxsForAddon(params);
            response.getWriter().print(result.toString());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in bulkManageAddonLicenses : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }
}
