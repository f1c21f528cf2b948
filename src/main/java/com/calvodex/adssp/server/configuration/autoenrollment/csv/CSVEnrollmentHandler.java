/*
 * Turns an uploaded CSV of user enrollment data into a staged enrollment set, lets an admin page
 * through and deselect users, then runs the enrollment on a background thread and reports its
 * progress and failures. getCSVEnrollmentProps validates the header through getHeaderPositions and
 * builds a hash of per-user rows, failures and a sorted paginated name list. The summary view and
 * processUsersSelection record deselections, and removeUnselectedUsers applies them before
 * initiateEnrollment starts the thread. The single static thread reference is shared by getStatus,
 * isRunning and getFailureProps, and both getStatus and getFailureProps can reset it to null.
 */
package com.calvodex.adssp.server.configuration.autoenrollment.csv;

import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.PaginatedList;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSVEnrollmentHandler
{
	/**
	 * Column names are compared in lower case, because getHeaderPositions lowercases each header
	 * before matching it against importColumns.
	 */
	public static final String SAM_ACCOUNT_NAME="samAccountName";
	public static final String QUESTION="question";
	public static final String ANSWER="answer";
	public static final String MOBILE="mobile";
	public static final String MAIL="mail";
	public static final String DUO="duo";
	public static final String CUSTOM_TOTP="customtotp secret key";
	public static final String GOOGLE_AUTH="googleauth secret key";
	public static final String MS_AUTH="microsoftauth secret key";
	public static final String ZOHO_ONE_AUTH="zohooneauth secret key";
	public static final String HARDWARE_TOKEN_SERIAL_NUMBER="customtotp hardware serial number";
	
	/**
	 * Holds the one enrollment run known to this class, whether it is running or finished.
	 * Starting a new run replaces it, and the status and failure calls may reset it to null.
	 */
	private static CSVEnrollmentThread enrollmentThread;
	
	public static final String IS_LOCAL_USER_ENROLLMENT="IS_LOCAL_USER_ENROLLMENT";
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Hashtable<String, Object> getCSVEnrollmentProps(Long policyId, File file, List<String> importColumns, JSONObject enrollmentProps) throws Exception
	{
		// When true, every row is given the domain "localusers.domain" instead of the policy's
		// domain.
		boolean isLocalUserReq = enrollmentProps.optBoolean(IS_LOCAL_USER_ENROLLMENT);
		
		ADSSPResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
		if(!importColumns.contains(SAM_ACCOUNT_NAME.toLowerCase()))
		{
			importColumns.add(SAM_ACCOUNT_NAME.toLowerCase());
		}
		Hashtable csvList=ReportUtil.getListFromCSV(file, enrollmentProps.optString("FILE_ENCODING", StandardCharsets.UTF_8.toString()),false,0);
		Vector headerVector=(Vector)csvList.get("HeaderVector");
		List<Vector> csvBody=(List) csvList.get("CsvList");
		
		// The duo option has no column of its own in the CSV file
		int importColumnSize = importColumns.contains(DUO) ? importColumns.size()-1 : importColumns.size();
		// Example: importColumns [question, answer, duo, samaccountname] gives size 4 minus the
		// duo entry, so the header and every row must have exactly 3 cells.
		Hashtable<String, Integer> positionHash=getHeaderPositions(headerVector,csvBody,importColumns,importColumnSize);
		
		Integer samAccountName_Pos=positionHash.get(SAM_ACCOUNT_NAME.toLowerCase() + "_pos");
		Integer question_Pos=positionHash.get(QUESTION + "_pos");
		Integer answer_Pos=positionHash.get(ANSWER + "_pos");
		Integer mail_Pos=positionHash.get(MAIL + "_pos");
		Integer mobile_Pos=positionHash.get(MOBILE + "_pos");
		Integer google_auth_Pos=positionHash.get(GOOGLE_AUTH + "_pos");
		Integer ms_auth_Pos=positionHash.get(MS_AUTH + "_pos");
		Integer zoho_oneAuth_Pos=positionHash.get(ZOHO_ONE_AUTH + "_pos");
		Integer custom_totp_Pos=positionHash.get(CUSTOM_TOTP + "_pos");
		Integer hardware_token_serial_number_Pos=positionHash.get(HARDWARE_TOKEN_SERIAL_NUMBER + "_pos");
		
		// The domain is resolved once and copied into every user's data.
		String domainName= isLocalUserReq ? "localusers.domain" : CommonUtil.getDomainName(policyId);

		Hashtable<String, ArrayList> usersToBeEnrolled=new Hashtable<>();
		Map<String, String> failureList=new HashMap<>();
		
		for( Vector csvBodyRow :csvBody)
		{
			try 
			{
				// Rows with the wrong cell count are recorded as failures, keyed by the raw name
				// cell, which is not lowercased. If the row is too short to reach that cell, get
				// throws and the catch drops the row without recording it.
				if(csvBodyRow.size()!=importColumnSize)
				{
					failureList.put(csvBodyRow.get(samAccountName_Pos).toString(), rb.getString("adssp.reports.enroll_rep.disenroll.conflict.reasons_data3"));
					continue;
				}
				
				String name=csvBodyRow.get(samAccountName_Pos).toString().toLowerCase();
				
				Hashtable userEnrollmentData=new Hashtable<>();
				userEnrollmentData.put("NAME", name);
				// Any column not present in the file is stored as "-".
				userEnrollmentData.put(QUESTION.toUpperCase(), importColumns.contains(QUESTION) && question_Pos != null ? csvBodyRow.get(question_Pos) : "-");
				userEnrollmentData.put(QUESTION.toUpperCase() + "_ID", enrollmentProps.optLong(QUESTION.toUpperCase() + "_ID"));
				userEnrollmentData.put(ANSWER.toUpperCase(), importColumns.contains(ANSWER) && answer_Pos != null ? csvBodyRow.get(answer_Pos) : "-");
				userEnrollmentData.put(MOBILE.toUpperCase(), importColumns.contains(MOBILE) && mobile_Pos != null ? csvBodyRow.get(mobile_Pos) : "-");
				userEnrollmentData.put(MAIL.toUpperCase(), importColumns.contains(MAIL) && mail_Pos != null ? csvBodyRow.get(mail_Pos) : "-");
				userEnrollmentData.put("GOOGLE_AUTH", google_auth_Pos != null ? csvBodyRow.get(google_auth_Pos) : "-");
				userEnrollmentData.put("MS_AUTH",  ms_auth_Pos != null ? csvBodyRow.get(ms_auth_Pos) : "-");
				userEnrollmentData.put("ZOHO_ONEAUTH",  zoho_oneAuth_Pos != null ? csvBodyRow.get(zoho_oneAuth_Pos) : "-");
				userEnrollmentData.put("CUSTOM_TOTP", custom_totp_Pos != null ? csvBodyRow.get(custom_totp_Pos) : "-");
				userEnrollmentData.put("HARDWARE_TOKEN_SERIAL_NUMBER", hardware_token_serial_number_Pos != null ? csvBodyRow.get(hardware_token_serial_number_Pos) : "-");
				userEnrollmentData.put("DOMAIN_NAME", domainName);
				userEnrollmentData.put("ENROLL_DUO", importColumns.contains(DUO));
				
				ArrayList userEnrollmentDataList = new ArrayList();
				
				// Several rows with the same lowercased name collect into one list under that
				// name, one entry per row.
				if(usersToBeEnrolled.containsKey(name))
				{
					userEnrollmentDataList = usersToBeEnrolled.get(name);
				}
				
				userEnrollmentDataList.add(userEnrollmentData);
				
				usersToBeEnrolled.put(name, userEnrollmentDataList);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	
		// Throws only when every row landed in failureList. Duplicate failing names collapse in
		// the map, and rows dropped by the catch are not counted, so either can keep this from
		// matching.
		if(failureList.size()==csvBody.size())
		{
			throw new Exception("adssp.admin.policies.import_ans.improper_file");
		}
		Hashtable<String, Object> enrollmentHash=new Hashtable<>();
		enrollmentHash.put("USERS_TO_BE_ENROLLED", usersToBeEnrolled);
		enrollmentHash.put("FAILURE_LIST", failureList);
		enrollmentHash.put("CSV_FILE_NAME", enrollmentProps.optString("CSV_FILE_NAME"));
		enrollmentHash.put("POLICY_ID", policyId);
		enrollmentHash.put("IS_OVERWRITE", enrollmentProps.optBoolean("OVERWRITE_ENROLLMENT_DATA"));
		enrollmentHash.put("UN_SELECTED_USERS", new HashSet<>());
		// USERS_TO_BE_ENROLLED and FAILURE_LIST must already be in the hash, since
		// getPaginatedList reads them from it.
		enrollmentHash.put("CSV_PAGINATED_LIST", getPaginatedList(enrollmentHash));
		enrollmentHash.put("IMPORT_COLUMNS", importColumns);
		enrollmentHash.put("IS_LOCAL_USER_ENROLLMENT", isLocalUserReq);
		// IMPORT_COLUMNS holds this same list object, so the stored columns also lose the name
		// column.
		importColumns.remove(SAM_ACCOUNT_NAME.toLowerCase());
		return enrollmentHash;
	}
	
	/**
	 * Maps each lowercased header to "<header>_pos" with its index. The checks run in order: an
	 * empty body, an empty header, a count mismatch, a header not among importColumns, a repeated
	 * header, and a missing name column. Each failure throws with a resource key as the message.
	 */
	public static Hashtable<String, Integer> getHeaderPositions(Vector headerVector, List<Vector> csvBody, List<String> importColumns, int importColumnSize) throws Exception
	{
		Hashtable<String, Integer> positionHash = new Hashtable<>();
		
		if(csvBody.size()==0)
		{
			throw new Exception("adssp.admin.policies.import_ans.file_no_content");
		}
		if(headerVector.size()==0)
		{
			throw new Exception("adssp.admin.policies.import_ans.provide_header");
		}
		if(importColumnSize != headerVector.size())
		{
			throw new Exception("adssp.admin.policies.import_ans.mismatch_option");
		}
		
		for(int i=0;i<headerVector.size();i++)
		{
			String headerString=(String) headerVector.get(i);
			if(!importColumns.contains(headerString.toLowerCase()))
			{
				throw new Exception("adssp.admin.policies.import_ans.mismatch_option");
			}
			if(positionHash.containsKey(headerString.toLowerCase() + "_pos"))
			{
				throw new Exception("adssp.admin.policies.import_ans.provide_header");
			}
			positionHash.put(headerString.toLowerCase() + "_pos", i);
		}
		if(!positionHash.containsKey(SAM_ACCOUNT_NAME.toLowerCase() + "_pos"))
		{
			throw new Exception("adssp.admin.policies.import_ans.provide_header");
		}
		
		return positionHash;
	}
	
	/**
	 * True only while the last started run's thread is alive.
	 */
	public static boolean isRunning()
	{
		return enrollmentThread != null && enrollmentThread.isAlive();
	}
	
	/**
	 * Adds CSV_ENROLLMENT_STATUS only when a run exists. The status object is attached before it
	 * is filled, which works because the response keeps a reference to the same JSONObject.
	 */
	public static void getStatus(JSONObject responseObject)
	{
		JSONObject status=new JSONObject();
		try 
		{
			if(enrollmentThread!=null)
			{
				String alertStyle="status-alert-danger";
				String statusMsg="";
				
				responseObject.put("CSV_ENROLLMENT_STATUS", status);
				
				if(isRunning())
				{
					statusMsg="adssp.configuration.auto_enroll.progress.running";
					status.put("IS_RUNNING", true);
					alertStyle="status-alert-info";
				}
				
				int totalUsers=enrollmentThread.getTotalUsers();
				int failedUsers=enrollmentThread.getFailedUsersCount();
				Long enrolledUsers=enrollmentThread.getEnrolledUsersCount();
				
				// Example: total 10, enrolled 7, failed 3 reports COMPLETED_USERS 10 with the
				// "some users" message. With zero failures the run is cleared, so the next poll
				// adds no status at all.
				if(!status.optBoolean("IS_RUNNING"))
				{
					String iconStyle="icn-cross";
					// This is checked before the all-failed case, so a run with 0 total users and
					// 0 failures counts as a success.
					if(failedUsers==0) 
					{
						alertStyle="status-alert-success";
						statusMsg="adssp.admin.policies.import_ans.auto_enroll_success";
						iconStyle="icn-success";
						enrollmentThread.clear();
						enrollmentThread = null;
					}
					else if(failedUsers==totalUsers)
					{
						statusMsg="adssp.admin.policies.import_ans.auto_enroll_failed_all_users";
					}
					else 
					{
						statusMsg="adssp.admin.policies.import_ans.auto_enroll_failed_all_users_some_users";
					}
					status.put("ICON_STYLE", iconStyle);
				}
				status.put("TOTAL_USERS", totalUsers);
				status.put("COMPLETED_USERS", ((Long)enrolledUsers) + failedUsers);
				status.put("FAILED_USERS", failedUsers);
				status.put("STATUS_MESSAGE", statusMsg);
				status.put("ALERT_STYLE", alertStyle);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("rawtypes")
	public static PaginatedList<String> getPaginatedList(Hashtable<String, Object> enrollmentHash)
	{
		Hashtable<String, Hashtable> usersToBeEnrolled=(Hashtable) enrollmentHash.get("USERS_TO_BE_ENROLLED");
		Map<String, String> failureList=(HashMap) enrollmentHash.get("FAILURE_LIST");
		// Names from both maps are concatenated and sorted, not merged as a set, so a name present
		// in both appears twice. The list is a copy, so later removals from the maps do not change
		// it.
		List<String> users=new ArrayList<String>(usersToBeEnrolled.keySet());
		List<String> failedUsers=new ArrayList<String>(failureList.keySet());
		
		users.addAll(failedUsers);
		Collections.sort(users);
		
		return new PaginatedList<String>(users);
	}
	
	/**
	 * The search text, or its absence, is applied to the shared paginated list before paging, so
	 * the page and navigation reflect the filtered list.
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public static void getSummaryView(PaginatedList<String> paginatedList,Set<String> unSelectedUsers, JSONObject requestObject, JSONObject responseObject) throws JSONException
	{
		String searchString=requestObject.optString("SEARCH_STRING").trim();
		JSONObject reportSettings=new JSONObject();
		if(!searchString.isEmpty())
		{
			paginatedList.searchList(searchString);
			reportSettings.put("SEARCH_STRING", searchString);
		}
		else
		{
			paginatedList.clearSearch();
		}
		PaginatedList.doPaginate(paginatedList, requestObject);
		reportSettings.put("NAVIGATION_PARAMS", PaginatedList.getNavigationParams(paginatedList));
		responseObject.put("REPORT_SETTINGS", reportSettings);

		// Selections are applied and page rows returned only when a session object is passed in
		// the request.
		HttpSession session=(HttpSession)requestObject.opt("SESSION");
		
		if(session!=null)
		{
			if(!requestObject.optString("USERS").isEmpty())
			{
				// USERS is a JSON array string of objects with NAME and IS_SELECTED, usually the
				// rows shown on the page being left.
				processUsersSelection(new JSONArray(requestObject.optString("USERS")), unSelectedUsers);
			}
		
			JSONArray users=new JSONArray();
			
			for(String userName : paginatedList.getListForCurrentPage())
			{
				JSONObject userObject=new JSONObject();
				userObject.put("NAME", userName);
				// Users are selected by default; only names in the deselected set show as
				// unselected.
				userObject.put("IS_SELECTED", !unSelectedUsers.contains(userName));
				users.put(userObject);
			}
			responseObject.put("USERS", users);
		}
	}
	
	/**
	 * A missing IS_SELECTED reads as false, which adds the name to the deselected set.
	 */
	public static void processUsersSelection(JSONArray users,Set<String> unSelectedUsers)
	{
		for(int i=0;i<users.length();i++)
		{
			JSONObject user=users.optJSONObject(i);
			if(user.optBoolean("IS_SELECTED"))
			{
				unSelectedUsers.remove(user.optString("NAME"));
			}
			else
			{
				unSelectedUsers.add(user.optString("NAME"));
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	public static void removeUnselectedUsers(Hashtable<String, Object> enrollmentHash, Set<String> unSelectedUsers)
	{
		Hashtable<String, Hashtable> usersToBeEnrolled=(Hashtable) enrollmentHash.get("USERS_TO_BE_ENROLLED");
		Map<String, String> failureList=(HashMap) enrollmentHash.get("FAILURE_LIST");
		
		List<String> failedUsers=new ArrayList<>(failureList.keySet());
		
		if(unSelectedUsers!=null && !unSelectedUsers.isEmpty())
		{
			for(String user : unSelectedUsers)
			{
				failureList.remove(user);
				usersToBeEnrolled.remove(user);
			}
		}
	}
	
	/**
	 * The previous run is cleared before its reference is replaced, and only the new thread is
	 * tracked afterwards.
	 */
	public static void initiateEnrollment(Hashtable<String, Object> enrollmentHash) throws Exception
	{
		if(enrollmentThread!=null)
		{
			enrollmentThread.clear();
		}
		enrollmentThread=new CSVEnrollmentThread(enrollmentHash);
		enrollmentThread.start();
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void getFailureProps(Hashtable<String, Object> failureHash, JSONObject requestObject)
	{
		// The failure details are filled only for a run with at least one failure. The thread
		// reference is reset in every case, so getStatus reports nothing afterwards.
		if(enrollmentThread!=null && enrollmentThread.getFailedUsersCount()>0)
		{
			failureHash.put("FAILURE_PAGINATED_LIST", new PaginatedList<String>(new ArrayList<String>(enrollmentThread.getFailedUsers().keySet())));
			failureHash.put("POLICY_NAME", PolicyHandler.getPolicyName(enrollmentThread.getPolicyId()));
			// Start and end times are formatted according to the requesting user's time settings.
			failureHash.put("START_TIME", TimeZoneUtil.getTimeInCustomFormat(enrollmentThread.getStartTime(), requestObject));
			failureHash.put("END_TIME", TimeZoneUtil.getTimeInCustomFormat(enrollmentThread.getEndTime(), requestObject));
			failureHash.put("CSV_FILE_NAME", enrollmentThread.getFileName());
			failureHash.put("IMPORT_COLUMNS", enrollmentThread.getImportColumns());
			failureHash.put("FAILED_USERS", enrollmentThread.getFailedUsers());
		}
		enrollmentThread=null;
	}
	
	/**
	 * Works like the summary view, but without selection handling. Each row carries the failure
	 * message looked up by name, which is null when the map has no entry for that name.
	 */
	public static void getFailureView(Map<String,String> failedUsers,PaginatedList<String> paginatedList, JSONObject requestObject, JSONObject responseObject) throws JSONException
	{
		String searchString=requestObject.optString("SEARCH_STRING").trim();
		JSONObject reportSettings=new JSONObject();
		if(!searchString.isEmpty())
		{
			paginatedList.searchList(searchString);
			reportSettings.put("SEARCH_STRING", searchString);
		}
		else
		{
			paginatedList.clearSearch();
		}
		PaginatedList.doPaginate(paginatedList, requestObject);
		reportSettings.put("NAVIGATION_PARAMS", PaginatedList.getNavigationParams(paginatedList));
		responseObject.put("REPORT_SETTINGS", reportSettings);

		JSONArray users=new JSONArray();
		
		for(String userName : paginatedList.getListForCurrentPage())
		{
			JSONObject userObject=new JSONObject();
			userObject.put("NAME", userName);
			userObject.put("FAILURE_MESSAGE", failedUsers.get(userName));
			users.put(userObject);
		}
		responseObject.put("USERS", users);
	}
}
