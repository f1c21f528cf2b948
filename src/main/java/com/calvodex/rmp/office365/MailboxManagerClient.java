/*
 * Serves the mailbox screens of a tenant account: each public handler reads a URL-encoded JSON
 * string from the "req" request parameter, passes its values to MailboxManagerServer, O365Util,
 * O365BackupUtil or TenantConfigurationServer, and prints the returned JSON straight to the
 * response. The CSV export is the one handler that reads plain request parameters and streams a
 * file instead of JSON. Every handler returns null, so the response body is the only output, and
 * every exception is caught and logged rather than rethrown, leaving the body with whatever was
 * written before the failure. The class holds no per-request state; callers share the single
 * instance from getInstance.
 */
package com.calvodex.rmp.office365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.constants.RmpConstants;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailboxManagerClient
{
	/**
	 * Volatile so that the double-checked locking in getInstance hands other threads a fully
	 * constructed object.
	 */
	private static volatile MailboxManagerClient instance = null;

	/**
	 * The outer null check skips locking once the instance exists; the inner check, made while
	 * holding the class lock, stops two threads that both saw null from each creating an instance.
	 */
	public static MailboxManagerClient getInstance()
	{
		if (instance == null)
		{
			synchronized (MailboxManagerClient.class)
			{
				if (instance == null)
				{
					instance = new MailboxManagerClient();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Unlike refreshMailboxes, this handler neither checks for a refresh already in progress nor
	 * writes an audit entry; it only prints O365Util.refreshMailboxesForAddon's result.
	 */
	public String refreshMailboxesForAddon(HttpServletRequest request,HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			// A missing req parameter makes URLDecoder.decode throw, and a missing O365_ACCOUNT_ID
			// key makes getLong throw; both end in the catch with an empty body.
			JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			Long o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
			
			JSONObject result = O365Util.refreshMailboxesForAddon(o365AccountId);
			resp.getWriter().print(result);
		} 
		catch (Exception e) {
			LogWriter.office365.severe("EXception in refreshMbxsForAddon ->"+LogWriter.getStackTrace(e));
		}
			
		
		return null;
	}
	
	
	/**
	 * Starts a mailbox refresh for the account unless one is running, records an audit entry, and
	 * prints either {status:true, connectionStatus} or {status:false, errorMsg}.
	 */
	public String refreshMailboxes(HttpServletRequest request,HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject retVal = new JSONObject();
			
			JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			Long o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
			// An EXCHANGE_TYPE sent in the request takes precedence; without it, the type stored
			// for the tenant is looked up.
			int exchangeType = tenantParams.has("EXCHANGE_TYPE") ? tenantParams.getInt("EXCHANGE_TYPE") : TenantConfigurationServer.getExchangeType(o365AccountId) ;
			// While a refresh runs, the reply carries an i18n key rather than translated text and
			// has no connectionStatus, so the audit step below sees no error message.
			if(MailboxManagerServer.isMailboxRefreshRunning(o365AccountId))
			{
				retVal.put("status", false);
				retVal.put("errorMsg", "rmp.o365.mailbox.enumeration_already_in_progress");
			}
			else
			{
				JSONObject connectionStatus = MailboxManagerServer.refreshMailboxes(o365AccountId, tenantParams, false,exchangeType,true);
				retVal.put("connectionStatus", connectionStatus);
				retVal.put("status", true);
			}
			
			String errorMsg = null;
			if (retVal.has("connectionStatus")) {
				JSONObject connectionStatus =  retVal.getJSONObject("connectionStatus");
				// When envErrorMsg is present it is translated through
				// O365Constants.getI18NString; otherwise statusMsg is used as is, and getString
				// throws if that key is absent too.
				errorMsg = connectionStatus.has("envErrorMsg") ? O365Constants.getI18NString(connectionStatus.getString("envErrorMsg")) : connectionStatus.getString("statusMsg");
			}
			
			String organizationName = TenantConfigurationServer.getAccountDetails(o365AccountId, false).getString("O365_ACCOUNT");
			// The audit outcome is "Success" only while errorMsg is still null, and the Reason
			// detail is attached only alongside "Failed".
			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS, organizationName, 32, errorMsg == null ? "Success" : "Failed", errorMsg != null ? new JSONObject().put("Reason", errorMsg) : null);
			resp.getWriter().print(retVal);
			
		} 
		catch (Exception ex) {
			LogWriter.office365.severe("Exception in refreshing mailboxes : "+LogWriter.getStackTrace(ex));
		}
			
		
		return null;
	}
	
	/**
	 * Failures here go to the general log with the exception's toString only, not its stack trace.
	 */
	public String getGroupMailboxes(HttpServletRequest request,HttpServletResponse response){
		try{
		JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
		// The content type is set only after req parses, so a parse failure leaves it unset.
		response.setContentType("application/json;charset=utf-8");	
		JSONObject groupMailboxes = O365BackupUtil.getGroupMailboxes(params);
		response.getWriter().write(groupMailboxes.toString());
		}catch(Exception e){
			LogWriter.general.severe("Exception Occurred while getting GroupMailboxes: "+e);
		}
		
		return null;
	}
	
	public String getFilteredMailboxes(HttpServletRequest request,HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			// Unlike the other handlers, req is parsed without URLDecoder, so it must already be
			// plain JSON text as the container hands it over.
			JSONObject filterParams = new JSONObject(request.getParameter("req"));
				resp.getWriter().print(MailboxManagerServer.getFilteredMailboxes(filterParams).toString());
		} 
		catch (Exception e) {
			LogWriter.office365.severe("Exception Occurred while getting Filtered Mailboxes: "+e);
		}
			
		
		return null;		
	}
	
	/**
	 * A thin pass-through: the decoded req object goes to
	 * MailboxManagerServer.getAssociatedMailboxes and its result is printed.
	 */
	public String getAssociatedMailboxes(HttpServletRequest request,HttpServletResponse resp){
		
		try
		{
			resp.setContentType("application/json;charset=utf-8");
	            JSONObject mailboxParams = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
	            resp.getWriter().print(MailboxManagerServer.getAssociatedMailboxes(mailboxParams).toString());
	        } 
	        catch (Exception e) {
	            LogWriter.office365.severe("Exception Occurred while getting Filtered Mailboxes: "+e);
	        }
			
		
		return null;	
	}
	
	/**
	 * A thin pass-through to MailboxManagerServer.getGroupMembers with the decoded req object.
	 */
	public String getGroupMembers(HttpServletRequest request,HttpServletResponse resp){
		
		try
		{
			resp.setContentType("application/json;charset=utf-8");
	            JSONObject groupMembersParams = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
	            resp.getWriter().print(MailboxManagerServer.getGroupMembers(groupMembersParams).toString());
	        } 
	        catch (Exception e) {
	            LogWriter.office365.severe("Exception Occurred while getting Filtered Mailboxes: "+e);
	        }
			
		
		return null;	
		
		
	}
	
	/**
	 * Prints status (whether a mailbox enumeration is running), mbx_count from the enumerator
	 * while it runs, and the stored mailbox count for the account in every successful reply.
	 */
	public String isMailboxEnumerationInProgress(HttpServletRequest request,HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject retVal = new JSONObject();
			
			JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			Long o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
			
			O365Account o365Account = O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId);
			// Holding the account lock alone is not taken as proof; the enumerator check below
			// turns the answer back to false when no enumerator exists.
			boolean isEnumerationInProgress = o365Account.lock.isLocked();
			if(o365Account.getRecipientEnumerator() == null){
				isEnumerationInProgress = false;			//No enumerator, so nothing is being enumerated
			}
			retVal.put("status", isEnumerationInProgress);
			if (isEnumerationInProgress)
				retVal.put("mbx_count", o365Account.getRecipientEnumerator().allMailboxesCount);
			
			// Null criteria and -1 are passed, the same -1 that getMailboxes uses as mailboxType
			// when the request sends none.
			retVal.put("count", MailboxManagerServer.getMailboxCount(o365AccountId, null, -1));
			
			resp.getWriter().print(retVal);
		} 
		catch (Exception ex) {
			LogWriter.office365.severe("Exception in refreshing mailboxes : "+LogWriter.getStackTrace(ex));
		}
			
		
		return null;
	}
	
	/**
	 * Reports only whether groupLinkEnumeratorLock is held; unlike isMailboxEnumerationInProgress,
	 * it adds no enumerator check and no counts.
	 */
	public String isGroupLinkEnumerationInProgress(HttpServletRequest request,HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject retVal = new JSONObject();
			
			JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			Long o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
			
			O365Account o365Account = O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId);
			boolean isEnumerationInProgress = o365Account.groupLinkEnumeratorLock.isLocked();
			retVal.put("status", isEnumerationInProgress);
			resp.getWriter().print(retVal);
		} 
		catch (Exception ex) {
			LogWriter.office365.severe("Exception in isGroupLinkEnumerationInProgress(): "+LogWriter.getStackTrace(ex));
		}
			
		
		return null;
	}
	
	/**
	 * A pass-through: the decoded req object goes to MailboxManagerServer.getLicenseDetails and
	 * the result is printed.
	 */
	public String getLicenseDetails(HttpServletRequest request,HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			JSONObject retVal = MailboxManagerServer.getLicenseDetails(params);
			resp.getWriter().print(retVal);
		} 
		catch (Exception ex) {
			LogWriter.office365.severe("Exception in refreshing mailboxes : "+LogWriter.getStackTrace(ex));
		}
			
		
		return null;
	}
	
	/**
	 * Prints one page of mailboxes for the filters in req and, when isCountNeeded is true, the
	 * total count for the same filters; sortColumn, isAscending, pageNo, tableLimit, displayName,
	 * smtp and isCountNeeded must be present or the handler throws and writes nothing.
	 */
	public String getMailboxes(HttpServletRequest request,HttpServletResponse resp)
	{
		// Declared outside the try so the catch can log which account failed; it stays null when
		// parsing fails before the id is read.
		Long o365AccountId = null;
		try
		{
			JSONObject retVal = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			
			JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
			int mailboxType = -1;
			String sortColumn = tenantParams.getString("sortColumn");
			boolean isAscending = tenantParams.getBoolean("isAscending");
			int pageNo = tenantParams.getInt("pageNo");
			int tableLimit = tenantParams.getInt("tableLimit");
			// displayName and smtp are decoded again after the whole req was decoded, so a value
			// that reached the JSON as "a%20b" becomes "a b".
			String displayName = URLDecoder.decode(tenantParams.getString("displayName"),"UTF-8");
			String smtp = URLDecoder.decode(tenantParams.getString("smtp"),"UTF-8");	
			JSONArray selectedMailboxes = new JSONArray();
			if (tenantParams.has("selectedMailboxes")) {
				selectedMailboxes = tenantParams.getJSONArray("selectedMailboxes");
			}
			if (tenantParams.has("mailboxType")) {
				mailboxType = tenantParams.getInt("mailboxType");
			}
			// True unless ALL_MBXS is present and true: {} or ALL_MBXS:false gives live mailboxes
			// only, ALL_MBXS:true gives all of them.
			boolean onlyLiveMbxs = ( !tenantParams.has("ALL_MBXS") || !tenantParams.getBoolean("ALL_MBXS") ) ? true : false;
			JSONArray domainIds = tenantParams.has("domainIds") ? tenantParams.getJSONArray("domainIds") : new JSONArray();
			boolean isVTenantEnabled = tenantParams.has("isVTenantEnabled") ? tenantParams.getBoolean("isVTenantEnabled") : false;	
			// SELECTED_VTENANT defaults to 0 and is appended to domainIds only when
			// isVTenantEnabled is true.
			Long vTenantId = tenantParams.has("SELECTED_VTENANT") ? tenantParams.getLong("SELECTED_VTENANT") : 0;
			if(isVTenantEnabled){
				domainIds.put(vTenantId);
			}
			boolean onlyDeletedMbxs = false;
			boolean selectAll = false;
			// When the product is integrated with OMP, DEL_MBXS and selectAll from the request are
			// ignored and both stay false.
			if(!GeneralUtil.isRMPIntegratedToOMP()){
				onlyDeletedMbxs = ( tenantParams.has("DEL_MBXS") && tenantParams.getBoolean("DEL_MBXS") ) ? true : false;
				selectAll = ( tenantParams.has("selectAll") && tenantParams.getBoolean("selectAll") ) ? true : false;
			}
			boolean forTargetRestore = tenantParams.has("forTargetRestore") && tenantParams.getBoolean("forTargetRestore");
			
			JSONArray mailboxes = MailboxManagerServer.getMailboxes(o365AccountId,pageNo,tableLimit,sortColumn,isAscending,displayName,smtp,selectedMailboxes,onlyLiveMbxs,mailboxType,forTargetRestore,onlyDeletedMbxs,selectAll,domainIds,isVTenantEnabled);			
			retVal.put("mailboxes", mailboxes);
			if (tenantParams.getBoolean("isCountNeeded")) //Total mailbox count matching the filters
			{    
				// The count criteria are built here, separately from the page query inside
				// getMailboxes, so a filter added to only one of them makes the page and the count
				// disagree.
				Criteria criteria = MailboxManagerServer.getConfigureBackupMbxCriteria(displayName, smtp, selectedMailboxes, forTargetRestore);
				// The live and deleted conditions are ANDed onto the criteria from
				// getConfigureBackupMbxCriteria.
				if(onlyLiveMbxs){
					criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"),false,QueryConstants.EQUAL));
				}
				if(onlyDeletedMbxs){
					criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"),true,QueryConstants.EQUAL));
				}
				// domainIds and the vTenant flag narrow the count only when integrated with OMP
				// and not for a target restore; in every other case the count ignores them.
				if(GeneralUtil.isRMPIntegratedToOMP() && !forTargetRestore){
					retVal.put("count",MailboxManagerServer.getMailboxCount(o365AccountId, criteria, mailboxType, domainIds, isVTenantEnabled) );
				}else{
					retVal.put("count",MailboxManagerServer.getMailboxCount(o365AccountId, criteria, mailboxType));
				}
			}
			
			resp.getWriter().print(retVal.toString());
		} 
		catch (Exception ex) {
			LogWriter.office365.severe("Exception in getting mailboxes for tenantId : "+o365AccountId+" - "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * Differs from getMailboxes in three ways: no tableLimit is read, the filters pass through
	 * GeneralUtil.replaceChar before decoding, and the rows go under the key "mbx".
	 */
	public String getLicensedMailboxes(HttpServletRequest request,HttpServletResponse resp)
	{
		Long o365AccountId = null;
		try
		{
			JSONObject retVal = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			
			JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
			String sortColumn = tenantParams.getString("sortColumn");
			boolean isAscending = tenantParams.getBoolean("isAscending");
			int pageNo = tenantParams.getInt("pageNo");
			String displayName = URLDecoder.decode(GeneralUtil.replaceChar(tenantParams, "displayName"),"UTF-8");
			String smtp = URLDecoder.decode(GeneralUtil.replaceChar(tenantParams, "smtp"),"UTF-8");
			JSONArray mailboxes = MailboxManagerServer.getLicensedMailboxes(o365AccountId, pageNo, sortColumn, isAscending,displayName,smtp);
			retVal.put("mbx", mailboxes);
			
			boolean forTargetRestore = tenantParams.has("forTargetRestore") && tenantParams.getBoolean("forTargetRestore");
			
			if(tenantParams.getBoolean("isCountNeeded")) //Total licensed mailbox count matching the filters
			{   Criteria criteria = MailboxManagerServer.getConfigureBackupMbxCriteria(displayName, smtp, new JSONArray(), forTargetRestore);
				// An account id of -1 adds no account condition, so the licensed count spans all
				// accounts; any other id restricts it to RMPO365Mailboxes.O365_ACCOUNT_ID.
				if(o365AccountId !=-1){
					criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"),o365AccountId,QueryConstants.EQUAL));
				}
				retVal.put("count",MailboxManagerServer.getLicensedMailboxCount(criteria, -1));
			}
			
			resp.getWriter().print(retVal.toString());
		} 
		catch (Exception ex) {
			LogWriter.office365.severe("Exception in getting sites (List View) for tenantId : "+o365AccountId+" - "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * Prints MailboxManagerServer.unmanageSpecificMailbox's result for the decoded params, with
	 * println, so the body ends in a line separator.
	 */
	public String unmanageMailbox(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            
            resp.getWriter().println(MailboxManagerServer.unmanageSpecificMailbox(params));
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in SPLicenseManagerClient.getAllTenantsLicenseDetails(): " + LogWriter.getStackTrace(ex));
        }
        return null;
    }
	
	/**
	 * Streams the mailboxes configured in one backup schedule as a CSV attachment, using plain
	 * request parameters: module carries the backup id, plus filterValue, displayName, smtp and
	 * mailboxType.
	 */
	public String exportMailboxes(HttpServletRequest request, HttpServletResponse resp) {
		try {
			String backupId = request.getParameter("module");
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "BACKUP_SCHEDULE_NAME"));
			query.addSortColumn(new SortColumn("RMPO365BackupSchedule", "BACKUP_SCHEDULE_NAME", true));    
			Criteria crit = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			query.setCriteria(crit);
			CVTableModel model =  DBUtil.getCVTableModel(query);   
			// The first matching schedule name becomes the file name; a schedule named Daily
			// downloads as Daily.csv.
			String backupScheduleName = model.getValueAt(0,0).toString();
			String encodedFilename = backupScheduleName+".csv";
			boolean onlyLiveMailboxes = false;
			boolean onlyDeletedMailboxes = false;
			resp.setContentType("application/msexcel-comma");
			resp.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
			// filterValue 1 selects live mailboxes only and 2 deleted only; any other number sets
			// neither flag, and a non-numeric value throws.
			long filterValue =Long.parseLong(request.getParameter("filterValue"));
			String displayName = request.getParameter("displayName");
			String smtp = request.getParameter("smtp");
			long mailboxType = Long.parseLong(request.getParameter("mailboxType"));
			if(filterValue == 1){
				onlyLiveMailboxes = true;
			}
			else if(filterValue == 2){
				onlyDeletedMailboxes = true;
			}
			// mailboxType is parsed as a long and narrowed to int for the call; only the MAILBOXES
			// array of the result is used.
			JSONArray configuredMailboxes = O365BackupServer.getConfiguredMailboxes(Long.parseLong(backupId), 0, -1, displayName, smtp, (int)mailboxType, onlyLiveMailboxes, onlyDeletedMailboxes).getJSONArray("MAILBOXES");
			OutputStream outputStream = resp.getOutputStream();
			ArrayList<String>  headers  = new ArrayList<String>();
			headers.add("PrimarySMTPAddress");
			ArrayList <ArrayList<String>> data = new ArrayList<ArrayList<String>>();
			// Each mailbox becomes one single-cell row, and the UPN value is written under the
			// PrimarySMTPAddress header.
			for (int i = 0; i < configuredMailboxes.length(); i++) {
				ArrayList<String>   temp = new ArrayList<String>(); 
				JSONObject item = configuredMailboxes.getJSONObject(i);
				temp.add(item.getString("UPN"));
				data.add(temp);
			}
			O365Util.downloadCSV(headers, data, outputStream);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in ExportMailboxes: " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * Checks whether the selected mailbox ids fit within the license and prints the result with a
	 * translated ERROR_MSG; success replies also get a message when licenses are consumed.
	 */
	public String validateMailboxSelection(HttpServletRequest request,HttpServletResponse resp)
	{
		JSONArray selectedMbxs = null;
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
			
			JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			selectedMbxs = tenantParams.getJSONArray("SelectedMailboxes");
			
			// For add-on products whose license type is not MBXS_BASED, any selection is accepted
			// at once, without counting.
			if(RmpConstants.ADDON_PRODUCTS_LIST.contains(LicenseUtil.getProductName()) && !O365Util.getAddonLicenseType().equals(O365Constants.MBXS_BASED)){
				resp.getWriter().print(new JSONObject().put("SUCCESS", true));
				return null;
			}
			JSONObject result = MailboxManagerServer.validateMailboxSelection(JSONArrayUtil.toLongArray(selectedMbxs));
			// On failure, the same Count value fills both placeholders of the failure message.
			if(!result.getBoolean("SUCCESS")){
				result.put("ERROR_MSG", GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.o365.license_management.failure_message"),Long.valueOf(result.getLong("Count")).toString(),Long.valueOf(result.getLong("Count")).toString()));
				resp.getWriter().print(result.toString());
				return null;
			}
			int totalConsumedLicense = result.getInt("Count");
			// The consumed-license message appears only when at least one mailbox is selected and
			// Count is positive: 3 selected with Count 2 gives the license_consumed text with 2,
			// and Count 0 gives an empty string.
			result.put("ERROR_MSG", selectedMbxs.length() > 0 && totalConsumedLicense > 0 ? GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.o365.license_management.license_consumed"), String.valueOf(totalConsumedLicense)) : "");
			resp.getWriter().print(result.toString());
			
		} 
		catch (Exception ex) {
			LogWriter.office365.severe("Exception in validateSiteSelection : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
}
