/*
 * Turns browser requests about Office 365 mailbox export and PST backup into calls on the export
 * server layer. Each handler reads the "req" parameter as JSON, fills in values the server side
 * needs, delegates, and prints JSON straight to the response. Every handler returns null, so the
 * response body it wrote is the whole reply. Exceptions are logged rather than rethrown, so a
 * failure can leave the response empty. Error keys coming back from an export start are translated
 * through the resource bundle before they are sent.
 */
package com.calvodex.rmp.office365.export;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365ExportClient {
	/**
	 * Declared volatile so the double-checked locking in getInstance never hands out a partly
	 * built instance to another thread.
	 */
	private static volatile O365ExportClient instance = null;

	/**
	 * Lazily creates the one shared client; the second null check inside the lock stops two racing
	 * threads from each building one.
	 */
	public static O365ExportClient getInstance() {
		if (instance == null) {
			synchronized (O365ExportClient.class) {
				if (instance == null) {
					instance = new O365ExportClient();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Starts an export from the explorer selection; a "select all" request is first widened to
	 * cover pages the user never opened.
	 */
	public String initiateExport(HttpServletRequest request, HttpServletResponse resp) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));			
			resp.setContentType("application/json;charset=utf-8");
			HttpSession session = request.getSession();
			String initiator;
			// When integrated, the initiator comes from the authenticated credential; otherwise
			// from the LOGIN_NAME session attribute, which must be set or toString throws and
			// nothing is written.
			if(GeneralUtil.isRMPIntegratedToOMP()) {
				initiator = AuthUtil.getUserCredential().getLoginName();
			}else {
				initiator = session.getAttribute("LOGIN_NAME").toString();
			}
			// Failures while expanding a select-all are only logged, and the export still starts
			// with whatever selection params holds at that point.
			try {
				if(params.has("SELECT_ALL")) {
					// These keys are copied once; only pageNo changes on each pass, so every page
					// query shares the same backup and mailbox filters.
					JSONObject requestParams = new JSONObject();
					requestParams.put("backupId", params.getLong("BACKUP_ID"));
					requestParams.put("backupIdentifier", params.getLong("BACKUP_IDENTIFIER"));
					requestParams.put("mbxIds", params.getJSONArray("MBX_IDS"));
					requestParams.put("mustQuery", params.getBoolean("MUST_QUERY"));
					requestParams.put("tableLimit", params.getInt("TABLE_LIMIT"));
					
					// For each unexplored page, fetches its mailboxes and marks each one fully
					// selected. MAILBOX_IDS and SELECTION_INFO must already exist in params or
					// getJSONArray/getJSONObject throws.
					for(int i=0;i<params.getJSONArray("UNEXPLORED_PAGES_IN_SELECT_ALL").length();i++){
						requestParams.put("pageNo", params.getJSONArray("UNEXPLORED_PAGES_IN_SELECT_ALL").getInt(i));
						JSONObject response = O365ExplorerServer.getMailBoxFolders(requestParams);
						for(int j=0;j< response.getJSONArray("mailBoxFolders").length(); j++) {
							JSONObject mailbox = response.getJSONArray("mailBoxFolders").getJSONObject(j);
							params.getJSONArray("MAILBOX_IDS").put(mailbox.get("id"));
							// Keyed by the mailbox id as a string, so a mailbox already in
							// SELECTION_INFO is overwritten rather than duplicated, though
							// MAILBOX_IDS still gets the id appended again.
							params.getJSONObject("SELECTION_INFO").put(mailbox.get("id").toString(), new JSONObject()
									.put("mailboxId", mailbox.get("id"))
									.put("mailboxUpn", mailbox.get("upn"))
									.put("isFullySelected", true)
									.put("totalItems", mailbox.get("totalItems"))
									.put("backupIdentifier", mailbox.get("backupIdentifier")));
						}
					}
					// Sums totalItems over every SELECTION_INFO entry, including ones sent by the
					// client. For example, entries with 120 and 30 items give a TOTAL_COUNT of
					// 150.
					long totalItems = 0l;
					JSONArray mailboxIds = params.getJSONObject("SELECTION_INFO").names();
					for(int i=0;i<mailboxIds.length();i++) {
						JSONObject selectionInfo = params.getJSONObject("SELECTION_INFO").getJSONObject(mailboxIds.get(i).toString());
						long itemsSelectedInMailbox = selectionInfo.getLong("totalItems");
						totalItems+=itemsSelectedInMailbox;
					}
					params.put("TOTAL_COUNT", totalItems);
				}
			}catch(Exception e) {
				LogWriter.office365.severe("Exception in O365ExportClient.initiateExport1 : "+LogWriter.getStackTrace(e));
			}
			// Timestamp and initiator are set server-side after the selection is built, overriding
			// any client-supplied values.
			params.put("INITIATED_TIME", Calendar.getInstance().getTime());
			params.put("INITIATOR", initiator);
			
			// The job name and password arrive encoded; replaceChar prepares the raw value before
			// URL decoding.
			params.put("EXPORT_JOB_NAME", URLDecoder.decode(GeneralUtil.replaceChar(params, "EXPORT_JOB_NAME"), "UTF-8"));
			
			if(params.has("PASSWORD")) {
				params.put("PASSWORD", URLDecoder.decode(GeneralUtil.replaceChar(params, "PASSWORD"), "UTF-8"));
			}
			JSONObject returnValue = O365ExportServer.initiateExport(params);
			// The collector object is dropped so it is not serialized into the client reply.
			returnValue.remove("exportCollector");
			if(returnValue.has("error")) {
				// Tries to translate the error key into a message; if the lookup fails, the
				// untranslated key is sent as it is.
				try {
					RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
					returnValue.put("error", resBundle.getString(returnValue.getString("error")));
				}catch(Exception e) {}
			}
			resp.getWriter().print(returnValue.toString());
		}catch(Exception e) {
			LogWriter.office365.severe("Exception in O365ExportClient.initiateExport: "+LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Starts a PST backup through the same server entry point as exports, marked by isBackupTask.
	 */
	public String initiateBackupToPst(HttpServletRequest request, HttpServletResponse resp) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));			
			resp.setContentType("application/json;charset=utf-8");
			HttpSession session = request.getSession();
			// Unlike initiateExport, the initiator is always read from the session, even when
			// integrated.
			String initiator = session.getAttribute("LOGIN_NAME").toString();

			params.put("INITIATED_TIME", Calendar.getInstance().getTime());
			params.put("INITIATOR", initiator);
			// An export directory is decoded only in integrated mode; otherwise no
			// EXPORT_DIRECTORY is touched here.
			if(GeneralUtil.isRMPIntegratedToOMP()) {
				params.put("EXPORT_DIRECTORY", URLDecoder.decode(GeneralUtil.replaceChar(params, "EXPORT_DIRECTORY"), "UTF-8"));
			}
			params.put("EXPORT_JOB_NAME", URLDecoder.decode(GeneralUtil.replaceChar(params, "EXPORT_JOB_NAME"), "UTF-8"));
			
			if(params.has("PASSWORD")) {
				params.put("PASSWORD", URLDecoder.decode(GeneralUtil.replaceChar(params, "PASSWORD"), "UTF-8"));
			}
			params.put("isBackupTask", true);
			
			
			JSONObject returnValue = O365ExportServer.initiateExport(params);
			returnValue.remove("exportCollector");
			if(returnValue.has("error")) {
				try {
					RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
					returnValue.put("error", resBundle.getString(returnValue.getString("error")));
				}catch(Exception e) {}
			}
			resp.getWriter().print(returnValue.toString());
		}catch(Exception e) {
			LogWriter.office365.severe("Exception in O365ExportClient.initiateBackupToPst: "+LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Rebuilds a past backup's parameters from its stored operation and object rows and starts it
	 * again. The req value is parsed without URL decoding here.
	 */
	public String retryBackupToPst(HttpServletRequest request, HttpServletResponse resp) {
		JSONObject returnValue = new JSONObject();
		try {
			JSONObject parameters = new JSONObject(request.getParameter("req"));	
			JSONObject params = new JSONObject();
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365ExportOperation"));
			query.addSelectColumn(Column.getColumn("RMPO365ExportObjects", "*"));
			query.addSelectColumn(Column.getColumn("RMPO365ExportOperation", "*"));
			// Joins each operation to its per-mailbox export objects on EXPORT_IDENTIFIER, so one
			// fetch brings both tables for the requested export.
			Join join = new Join("RMPO365ExportOperation", "RMPO365ExportObjects", new String[]{"EXPORT_IDENTIFIER"}, new String[]{"EXPORT_IDENTIFIER"}, 2);
			query.addJoin(join);
			Criteria exportCriteria = new Criteria(Column.getColumn("RMPO365ExportOperation", "EXPORT_IDENTIFIER"), parameters.getLong("EXPORT_IDENTIFIER"), 0);
			query.setCriteria(exportCriteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// If the export is not found, params stays empty and the later EXPORT_TIME lookup
			// throws, so nothing is written to the response.
			if(!dataObject.isEmpty()) {
				Row operations = dataObject.getFirstRow("RMPO365ExportOperation");
				params.put("EXPORT_IDENTIFIER", operations.get("EXPORT_IDENTIFIER"));
				// Integrated mode retries into the stored path; otherwise into the stored
				// repository.
				if(GeneralUtil.isRMPIntegratedToOMP()) {
					params.put("EXPORT_DIRECTORY", operations.get("EXPORT_PATH"));
				}else {
					params.put("EXPORT_REPOSITORY_ID", operations.get("EXPORT_REPOSITORY_ID"));
				}
				params.put("EXPORT_JOB_NAME", operations.get("EXPORT_JOB_NAME"));
				params.put("O365_ACCOUNT_ID", operations.get("O365_ACCOUNT_ID"));
				params.put("EXPORT_TIME", operations.get("EXPORT_TIME"));
				params.put("EXPORT_DURATION", operations.get("EXPORT_DURATION"));
				// With org.json, putting a null column value removes the key, so a missing
				// password or date range leaves those keys absent for the checks below.
				params.put("PASSWORD", operations.get("PASSWORD"));
				params.put("FROM_DATE", operations.get("FROM_DATE"));
				params.put("TO_DATE", operations.get("TO_DATE"));
				// EXCLUDED_FOLDERS is stored as JSON text and must be non-null and parse as an
				// array.
				params.put("EXCLUDED_FOLDERS", new JSONArray(operations.get("EXCLUDED_FOLDERS").toString()));
				params.put("INITIATOR", operations.get("INITIATOR"));
				params.put("SUCCESS_COUNT", operations.get("SUCCESS_COUNT"));
				params.put("EXPORT_ITEMS_COUNT", operations.get("EXPORT_ITEMS_COUNT"));
				params.put("MAILBOXES_COUNT", operations.get("MAILBOXES_COUNT"));
				params.put("SUCCESSFUL_MAILBOXES_COUNT", operations.get("SUCCESSFUL_MAILBOXES_COUNT"));
				// The split size is copied only when one was saved, leaving the server default
				// otherwise.
				if((Long)operations.get("SPLIT_PST_SIZE")!=null) {
					params.put("SPLIT_PST_SIZE", (Long)operations.get("SPLIT_PST_SIZE"));
				}
			}
			
			// Selects the export object rows by STATUS; a supplied MAILBOX_ID narrows the retry to
			// that one mailbox.
			Criteria criteria = new Criteria(Column.getColumn("RMPO365ExportObjects", "STATUS"), 1, 1);
			if(parameters.has("MAILBOX_ID")) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365ExportObjects", "MAILBOX_ID"), parameters.getLong("MAILBOX_ID"), 0) );
			}
			Iterator iterator = dataObject.getRows("RMPO365ExportObjects", criteria);
			if(!dataObject.isEmpty() && iterator!= null) {
				// Collects the matching mailboxes plus, keyed by mailbox id, their PST name (empty
				// when none), total and successful item counts for the server to resume from.
				JSONArray mailboxIds = new JSONArray();
				JSONObject mailboxDetails = new JSONObject();
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					mailboxIds.put(row.get("MAILBOX_ID"));
					JSONObject mailInfo = new JSONObject();
					mailInfo.put("PST_NAME", row.get("PST_NAME") == null ? "" : row.get("PST_NAME").toString());
					mailInfo.put("totalItems", row.get("TOTAL_COUNT"));
					mailInfo.put("successfulItems", row.get("SUCCESS_COUNT"));
					mailboxDetails.put(row.get("MAILBOX_ID").toString(),mailInfo );
				}
				params.put("MAILBOXES", mailboxIds);
				params.put("mailboxDetails", mailboxDetails);
			}
			// The original export time becomes the initiated time, so the retry reports under the
			// first run's start.
			params.put("INITIATED_TIME", DateUtil.timestampToDate(params.get("EXPORT_TIME").toString()));

			if(params.has("PASSWORD")) {
				params.put("PASSWORD", URLDecoder.decode(GeneralUtil.replaceChar(params, "PASSWORD"), "UTF-8"));
			}
			// Stored dates use yyyy-MM-dd and are reformatted to MM/dd/yyyy; with either date
			// absent the retry exports everything instead.
			if(params.has("FROM_DATE") && params.has("TO_DATE")) {
				DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
				DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
				params.put("FROM_DATE",dateFormat.format(inputFormat.parse(params.get("FROM_DATE").toString())));
				params.put("TO_DATE",dateFormat.format(inputFormat.parse(params.get("TO_DATE").toString())));
			}else {
				params.put("EXPORT_ALL", true);
			}
			params.put("isBackupTask", true);
			// retryBackup tells the server this is a continuation of an existing backup, not a new
			// one.
			params.put("retryBackup", true);
			returnValue = O365ExportServer.initiateExport(params);
			returnValue.remove("exportCollector");
			if(returnValue.has("error")) {
				try {
					RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
					returnValue.put("error", resBundle.getString(returnValue.getString("error")));
				}catch(Exception e) {}
			}
			resp.getWriter().print(returnValue.toString());
		}catch(Exception e) {
			LogWriter.office365.severe("Exception in O365ExportClient.retryBackupToPst: "+LogWriter.getStackTrace(e));
			// The exception message is written only when returnValue already holds an error key,
			// meaning the failure came after the server call.
			if(returnValue.has("error")) {
				try {
					resp.getWriter().print(e.getMessage());
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return null;
	}
	/**
	 * Prints the export operation count, passing true, unlike the listing handler below, which
	 * passes false.
	 */
	public String getActiveExportCount(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			resp.getWriter().print(O365ExportServer.getExportOperationsCount(params, true));
		}catch(Exception e) {
			LogWriter.office365.severe("Exception in O365ExportClient.getActiveExportCount: "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	/**
	 * Lists export operations; the count is added only when isCountNeeded is present and true,
	 * saving a second query otherwise.
	 */
	public String getExportOperations(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			JSONObject returnValue = new JSONObject();
			returnValue.put("EXPORT_OPERATIONS", O365ExportServer.getExportOperations(params));
			if(params.has("isCountNeeded") && params.getBoolean("isCountNeeded")) {
				returnValue.put("OPERATIONS_COUNT", O365ExportServer.getExportOperationsCount(params, false));
			}
			resp.getWriter().print(returnValue.toString());
		}catch(Exception e) {
			LogWriter.office365.severe("Exception in O365ExportClient.getActiveExportCount: "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	/**
	 * Returns repository details for the export target chooser.
	 */
	public String getAllRepositories(HttpServletRequest req, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
			JSONObject repositoryDetails = RepositoryUtil.getAllRepositories(params);
            resp.getWriter().print(repositoryDetails.toString());
		}
		catch(Exception ex) {
			LogWriter.general.severe("Exception in O365ExportClient.getAllRepositories : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	/**
	 * Returns an export's summary and its steps together, so the client needs one request per
	 * refresh.
	 */
	public String getExportSteps(HttpServletRequest req, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
			JSONObject returnValue = new JSONObject();
			returnValue.put("SUMMARY", O365ExportServer.getExportSummary(params));
			returnValue.put("STEPS", O365ExportServer.getExportSteps(params, true));
			resp.getWriter().print(returnValue.toString());
		}catch(Exception e) {
			LogWriter.office365.severe("Exception in O365ExportClient.getExportSteps: "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * The listed keys arrive individually encoded inside the decoded JSON and are decoded again
	 * before filtering.
	 */
	public String getExportStepsWithFilter(HttpServletRequest req, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
			GeneralUtil.decodeJsonValues(params, Arrays.asList("pageNo", "searchQuery", "backupId", "stepsLimit", "whatOperation", "showing", "exportId"));

			JSONObject steps = O365ExportServer.formExportStepsWithFilter(params);
			resp.getWriter().print(steps.toString());
		} catch(Exception ex) {
			LogWriter.office365.severe("Exception in getRestoreStepsWithFilter : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * Checks whether the chosen mailboxes fit the license before an export or backup. Both
	 * outcomes put their message in ERROR_MSG.
	 */
	public String validateMailboxSelection(HttpServletRequest request, HttpServletResponse resp) {
		JSONArray selectedMbxs = null;
		try {
			resp.setContentType("application/json;charset=utf-8");
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
			JSONObject result = new JSONObject();
			JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// A failed mailbox refresh stops validation with a fixed message, since selection
			// counts would be unreliable.
			if(!MailboxManagerServer.isMailboxRefreshSuccessful(tenantParams.getLong("O365_ACCOUNT_ID"))) {
				result.put("ERROR_MSG", "Mailbox Refresh failed.");
			}
			else {
				selectedMbxs = tenantParams.getJSONArray("SelectedMailboxes");
				// FROM_EXPORT chooses export-specific validation; otherwise the general mailbox
				// check runs.
				result = (tenantParams.has("FROM_EXPORT") && tenantParams.getBoolean("FROM_EXPORT")) ? O365ExportServer.validateExportMbxSelection(JSONArrayUtil.toLongArray(selectedMbxs)) : O365ExportServer.validateMailboxSelection(JSONArrayUtil.toLongArray(selectedMbxs));
				if(!result.getBoolean("SUCCESS")) {
					// On failure, Count fills both placeholders of the failure message.
					result.put("ERROR_MSG", GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.o365.license_management.failure_message"),result.optString("Count"),result.optString("Count")));
				}
				else {
					int totalConsumedLicense = result.getInt("Count");
					// On success the message reports licenses consumed, or is empty when no
					// mailboxes were selected.
					result.put("ERROR_MSG", selectedMbxs.length() > 0 ? GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.o365.license_management.license_consumed"),String.valueOf(totalConsumedLicense)) : "");
				}
			}
			resp.getWriter().print(result.toString());
		} 
		catch(Exception ex) {
			LogWriter.office365.severe("Exception in validateSiteSelection : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * Resolves mailboxes listed in an uploaded CSV for one account. Errors are sent as resource
	 * keys, not translated messages.
	 */
	public String selectMailboxesWithCSV(HttpServletRequest request, HttpServletResponse resp) throws IOException {
		JSONArray result;
		LogWriter.office365.info("API called: CSV file uploaded");
		try {
			resp.setContentType("application/json;charset=utf-8");
			File file = LicenseUtil.getFileFromRequest(request, "UPLOADED_FILE");
			Long o365AccountID = Long.parseLong(request.getParameter("ACCOUNT_ID"));
			result = O365ExportServer.processUploadedCSV(file, o365AccountID);
			// An empty result means no mailbox matched; a first element equal to INVALID_CSV_FILE
			// is treated as a marker that the file was rejected.
			if(result.length() == 0) {
				resp.getWriter().print(new JSONObject().put("error", "rmp.common.no_mailboxes_found_in_csv"));
			} else if( result.get(0).toString().equalsIgnoreCase("INVALID_CSV_FILE")) {
				resp.getWriter().print(new JSONObject().put("error", "rmp.common.invalid_csv_file"));
			} else{
				// Otherwise the matched mailbox array itself is the reply.
				resp.getWriter().print(result);
			}
		}
        catch(Exception ex) {
        	LogWriter.office365.severe("Exception in selectMailboxesWithCSV : "+LogWriter.getStackTrace(ex));
        }
		return null;
	}
}
