/*
 * Manages scheduled report jobs: it lists them with paging, search and sort, saves and deletes
 * them, and builds the JSON the scheduler form and list view need. A saved schedule is split into
 * a general schedule record, written through SchedulerHandler, and a row in the
 * SSPReportsScheduler table that links the schedule id to its owning login. Per-report options
 * ("schedule elements") come from the database through getScheduleElements and are grouped by
 * report id or under CATEGORY_ELEMENT. Their chosen values travel as flat keys of the form
 * elementName_reportId: setSchedulerProps writes them into DEFAULT_TASK_PROPS, and
 * setScheduleElementsSelectedValue and setInputParams read them back from inputParams. Most
 * methods log and swallow exceptions, so callers get empty or partly filled results rather than an
 * error.
 */
package com.calvodex.adssp.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerUtil;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportSchedulerHandler {
private static Logger logger=Logger.getLogger(ReportSchedulerHandler.class.getName());
/**
 * Table that links each schedule id to its owner LOGIN_ID and to the report-specific flags set in
 * addReportsSchedulerTable; every query and delete in this class filters on it.
 */
public static final String SSP_REPORTS_SCHEDULER = "SSPReportsScheduler";
public static final String REPORT_SCHEDULER_MODULE = "ReportScheduler";
/**
 * Report category ids kept as strings; they are the same values used as keys 1, 2 and 3 in
 * categoryClasses.
 */
public static final String USER_REP = "1";
public static final String AUDIT_REP = "2";
public static final String ENROLL_REP = "3";
/**
 * Report ids held as Long values, unlike the category ids above, which are strings.
 */
public static final Long PWD_EXPIRY_REP = 2L;
public static final Long ACC_EXPIRY_REP = 4L;
public static final Long NON_ENROLL_REP = 105L;
public static final Long ENROLLED_USER_REP = 104L;

/**
 * JSON map from report category id to a task class name; categories 2 and 3 map to the same class.
 */
public static String categoryClasses = "{1:\"com.adventnet.sym.adsm.common.server.taskengine.ScheduleUserReps\", 2:\"com.adventnet.sym.adsm.common.server.taskengine.ScheduleSSPReps\", 3:\"com.adventnet.sym.adsm.common.server.taskengine.ScheduleSSPReps\"}";
public static String[] columnHeaderNames =  {"adssp.common.text.scheduler_name" , "adssp.reports.common.text.description","adssp.common.text.report_names", "adssp.common.text.schedule_frequency" ,"adssp.admin.schedulelist.column.schedule_next_run" , "adssp.common.text.notification_email_address", "adssp.configuration.tech_side_heading"};

/**
 * Period options in the same CLIENT_VALUE / SERVER_VALUE shape that getScheduleElements builds for
 * select elements from ScheduleSelectElementAttr rows.
 */
public static String auditPeriod = "[{\"CLIENT_VALUE\":\"adssp.report.common.select_element_client_text_today\",\"SERVER_VALUE\":\"today\"},{\"CLIENT_VALUE\":\"adssp.report.common.select_element_client_text_yesterday\",\"SERVER_VALUE\":\"yesterday\"},{\"CLIENT_VALUE\":\"adssp.report.common.select_element_client_text_this_week\",\"SERVER_VALUE\":\"thisWeek\"},{\"CLIENT_VALUE\":\"adssp.report.common.select_element_client_text_last_7_days\",\"SERVER_VALUE\":\"Last_7_Days\"},{\"CLIENT_VALUE\":\"adssp.report.common.select_element_client_text_last_week\",\"SERVER_VALUE\":\"lastWeek\"},{\"CLIENT_VALUE\":\"adssp.report.common.select_element_client_text_this_month\",\"SERVER_VALUE\":\"thisMonth\"},{\"CLIENT_VALUE\":\"adssp.report.common.select_element_client_text_last_30_days\",\"SERVER_VALUE\":\"Last_30_Days\"},{\"CLIENT_VALUE\":\"adssp.report.common.select_element_client_text_last_month\",\"SERVER_VALUE\":\"lastMonth\"}]";

	/**
	 * Takes the first entry of the list filtered by this schedule id, so the id must exist; an
	 * empty list makes get(0) throw.
	 */
	public static JSONObject getSchedulerProps( Long scheduleId, Long loginId ){
		JSONObject schProps= (JSONObject) getSchedulersProps(scheduleId, loginId, new JSONObject() ).get( 0 );
		return schProps;
	}
	
	public static ArrayList getSchedulersProps( Long loginId,	JSONObject requestObj ){
		return getSchedulersProps( (Long)null, loginId, requestObj );
	}
	
	/**
	 * Builds the select on SSPReportsScheduler joined to Schedule and AaaLogin, then lets
	 * SchedulerHandler add the general schedule fields to each row's JSON. A null scheduleId lists
	 * every schedule visible to the login. Any exception is logged and the rows gathered so far
	 * are returned.
	 */
	public static ArrayList getSchedulersProps( Long scheduleId, Long loginId,	JSONObject requestObj ){
		ArrayList schedulersProps = new ArrayList();
		Connection connection=null;
		DataSet dataSet=null;
		try{
			String searchString = requestObj.optString("SEARCH_STRING", "");
			String sortColumnName = requestObj.optString("SORT_COLUMN_NAME", "SCHEDULE_NAME");
			boolean isAscending = requestObj.optBoolean("IS_ASCENDING",true);
			JSONObject navigationDetails = requestObj.optJSONObject("NAVIGATION_DETAILS");
			// Recorded before the default-admin check below clears loginId, so it reflects whether
			// the caller passed a login at all and later decides if STORAGE_PATH is masked.
			boolean isLoginIdExist = loginId != null;
			Criteria crit = null;
			// The default admin sees every owner's schedules: clearing loginId leaves out the
			// LOGIN_ID filter.
			if(ADSSPRoleHandler.isDefaultAdmin(loginId)){
				loginId = null;
			}
			// Both criteria are built even when their value is null, but each is only joined into
			// crit when its value is non-null.
			Criteria loginCrit = new Criteria(Column.getColumn( SSP_REPORTS_SCHEDULER, "LOGIN_ID" ), loginId, 0);
			Criteria schCrit = new Criteria(Column.getColumn( SSP_REPORTS_SCHEDULER, "SCHEDULE_ID" ), scheduleId, 0);
			if (loginId != null) {
				crit = crit != null?crit.and(loginCrit):loginCrit;
			}
			if(scheduleId != null){
				crit = crit != null?crit.and(schCrit):schCrit;
			}
			SelectQuery query=new SelectQueryImpl(new Table(SSP_REPORTS_SCHEDULER));
			query.addJoin(new Join(new Table(SSP_REPORTS_SCHEDULER), new Table("Schedule"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
			query.addJoin(new Join(new Table(SSP_REPORTS_SCHEDULER), new Table("AaaLogin"), new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
				if (!searchString.equalsIgnoreCase("")) {
					// The search text is escaped through QueryUtil before it goes into the
					// criteria, and it is matched only against the schedule name.
					Criteria searchcrit = new Criteria( Column.getColumn( "Schedule","SCHEDULE_NAME" ),QueryUtil.mickeyCriteriaEscape(searchString),12, false );
					crit = crit != null?crit.and(searchcrit):searchcrit;
				}
				if ( !sortColumnName.equalsIgnoreCase( "" ) ) {
					// The sort column name comes straight from the request and always refers to a
					// column of the Schedule table; it defaults to SCHEDULE_NAME.
					query.addSortColumn( new SortColumn( Column.getColumn( "Schedule", sortColumnName ), isAscending ) );
				}
				query.setCriteria(crit);
				// Paging is applied only after setCriteria, so the total count passed to
				// getRangeforNavData covers only the filtered rows. The range start and page size
				// are then read back from navigationDetails.
				if (navigationDetails != null && (navigationDetails.length() != 0)) {
					int totalRecords = QueryUtil.getQueryResultCount(query);
					CommonUtil.getRangeforNavData(navigationDetails,totalRecords);
					query.setRange(new Range(navigationDetails.getInt("START_COUNT"),navigationDetails.getInt("RECORDS_PER_PAGE")));
				}
			query.addSelectColumn(Column.getColumn( SSP_REPORTS_SCHEDULER, "*" ));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			query.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
			RelationalAPI relationalAPI=RelationalAPI.getInstance();
			connection=relationalAPI.getConnection();
			dataSet=relationalAPI.executeQuery(query,connection);
			while(dataSet.next()){
				Long schId = (Long)dataSet.getValue("SCHEDULE_ID");
				JSONObject props = new JSONObject();
				props.put("SCHEDULE_ID", schId);
				props.put("CREATED_TIME", dataSet.getValue("CREATED_TIME"));
				props.put("MODIFIED_TIME", dataSet.getValue("MODIFIED_TIME"));
				props.put("LOGIN_ID",(Long) dataSet.getValue("LOGIN_ID"));
				// Login users of the self-service kind get their stored domain name translated.
				// Other logins get the domain display name looked up through DomainHandler. Either
				// way the label is "NAME(domain)".
				if(ADSSPRoleHandler.isADSSPUser((Long)dataSet.getValue("LOGIN_ID"))){
					String domainName = (String)dataSet.getValue("DOMAINNAME");
					domainName = !StringUtil.isEmpty(domainName) ? CommonUtil.adSelfServiceUserDomainNameTranslation(domainName) :null;
					props.put("TECHNICIAN_NAME",(String)dataSet.getValue("NAME")+"("+domainName+")");
				}
				else{
					props.put("TECHNICIAN_NAME",(String)dataSet.getValue("NAME")+"("+DomainHandler.getDomainData("DOMAIN_NAME", (String)dataSet.getValue("DOMAINNAME"), "DOMAIN_DISPLAY_NAME")+")");
				}
				// The JSON filled so far is given to SchedulerHandler and replaced by what it
				// returns, so fields it adds or changes win over the ones set above.
				props = SchedulerHandler.getInstance().getSchedulerProps( schId, props, true );
					if(isLoginIdExist){
						// The installation directory is masked in the path shown to callers who
						// passed a login id; setSchedulerProps unmasks it again on save.
						props.put("STORAGE_PATH", FileUtil.maskInstallationDirectory(props.optString("STORAGE_PATH")));
					}
					else{
						props.put("STORAGE_PATH",props.optString("STORAGE_PATH"));
					}
				schedulersProps.add( props );
			}
		}
		catch(Exception e){
			logger.log( Level.SEVERE, ":: Exception in the getSchedulersProps ::" + e.getMessage(), e );
		}finally{
			// Closes the connection and data set on every path, including after an exception in
			// the loop.
			DBUtil.closeQuietly(connection, dataSet);
		}
		return schedulersProps;
	}
	
	/**
	 * Saves a report schedule from the form JSON. It first writes the general schedule through
	 * SchedulerHandler.updateReportScheduler to get the schedule id, then adds the
	 * SSPReportsScheduler row for that id. Any failure is logged and rethrown as a plain Exception
	 * that keeps only the message, so ADSSPException message keys such as the permission-denied
	 * one still reach the caller as text.
	 */
	public static void setSchedulerProps(HttpServletRequest request, JSONObject requestObj) throws Exception{
		try{
			Long loginId = (Long) requestObj.get( "ADMP_SESSION_LOGIN_ID" );
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			JSONObject scheduleProps=new JSONObject();
			ArrayList reportIds =new ArrayList();
			String nAdmin = requestObj.optString("NOTIFY_ADMIN", "false");
			String nManager = requestObj.optString("NOTIFY_MANAGER","false");
			String catId = requestObj.optString("REPORT_CATEGORY");
			// SELECTED_REPORTS is a comma-separated id list, for example "2,104". An empty or
			// missing value splits into one empty token, so parseInt throws and the whole save
			// fails.
			String[] repIds=requestObj.optString("SELECTED_REPORTS").split(",");
			for(String repId:repIds){
				int reportId=Integer.parseInt(repId);
				// Selecting the SQA report needs the SQA action for this request. Without it the
				// save stops here, before anything is written.
				if(reportId==109) //109-SQA Report
				{
					if(!ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.SQA_REPORT)){
						throw new ADSSPException("adssp.login.permission_denied_contact_admin");
					}
				}
				reportIds.add(Long.valueOf(reportId));
			}
			// SCHEDULE_ID is required; a missing value gives an empty string and parseLong throws.
			// An id of 0 marks a new schedule. TIME_OF_DAY, MINS_OF_HOUR and ADMIN_STATUS below
			// are required in the same way.
			Long scheduleId = Long.parseLong(requestObj.optString("SCHEDULE_ID"));
			Criteria scheduleCrit = new Criteria( Column.getColumn(SSP_REPORTS_SCHEDULER, "SCHEDULE_ID"), scheduleId, 0 );
			DataObject scheduleObj = CommonUtil.getPersistence().get(SSP_REPORTS_SCHEDULER, scheduleCrit);
			// When the schedule already exists, its stored owner replaces the session login, so
			// editing does not move the schedule to the technician doing the edit.
			if(!scheduleObj.isEmpty()) {
				Row r = scheduleObj.getRow(SSP_REPORTS_SCHEDULER);
				loginId = (Long)r.get("LOGIN_ID");
			}
			Long createdTime = Long.parseLong(requestObj.optString("CREATED_TIME","0"));
			Long taskId = SchedulerHandler.getInstance().getTaskID("com.calvodex.adssp.server.taskengine.ScheduleReportsTask");
			String schType = requestObj.optString("SCHEDULE_TYPE");
			Long timeOfDay = Long.parseLong(requestObj.optString("TIME_OF_DAY"));
			Long minOfHour = Long.parseLong(requestObj.optString("MINS_OF_HOUR"));
			scheduleProps.put("LOGIN_ID",loginId);
			scheduleProps.put("TASK_ID",taskId);
			scheduleProps.put("SCHEDULE_ID",scheduleId);
			// A new schedule (id 0) is stamped with the current time. An existing one keeps the
			// CREATED_TIME sent by the client, which defaults to 0 when absent.
			scheduleProps.put("CREATED_TIME",scheduleId.equals(0L)?System.currentTimeMillis() : createdTime.longValue());
			scheduleProps.put("SCHEDULE_NAME",requestObj.optString("SCHEDULE_NAME"));
			scheduleProps.put("DESCRIPTION",requestObj.optString("DESCRIPTION"));
			scheduleProps.put("SCHEDULE_TYPE", schType);
			scheduleProps.put("DATE_OF_MONTH",Integer.parseInt(requestObj.optString("DATE_OF_MONTH","1")));
			scheduleProps.put("DAY_OF_WEEK",Integer.parseInt(requestObj.optString("DAY_OF_WEEK","1")));
			scheduleProps.put("TIME_OF_DAY", timeOfDay);
			scheduleProps.put("MINS_OF_HOUR", minOfHour);
			scheduleProps.put("ADMIN_STATUS",Integer.parseInt(requestObj.optString("ADMIN_STATUS")));
			scheduleProps.put("NOTIFY_ADMIN",nAdmin);
			scheduleProps.put("NOTIFY_MANAGER",nManager);
			// The flags are compared as the exact strings "true", so "TRUE" or a boolean-looking
			// variant leaves every mail and attachment field out of the schedule.
			if(nAdmin.equals("true") || nManager.equals("true")){
				scheduleProps.put("EMAIL_ID",requestObj.optString("EMAIL_ID"));
					// Reverses the masking done in getSchedulersProps, so the real install path is
					// what gets stored.
					scheduleProps.put("STORAGE_PATH", FileUtil.unmaskInstallationDir(requestObj.optString("STORAGE_PATH")));
				scheduleProps.put("FILE_FORMAT",requestObj.optString("FILE_FORMAT"));
				scheduleProps.put("ATTACHMENT_TYPE",requestObj.optString("ATTACHMENT_TYPE"));
				scheduleProps.put("MAIL_SUBJECT",requestObj.optString("ADMIN_MAIL_SUBJECT"));
				scheduleProps.put("MAIL_CONTENT",requestObj.optString("ADMIN_MAIL_CONTENT"));
				scheduleProps.put("ADMIN_MAIL_PRIORITY",requestObj.optString("ADMIN_MAIL_PRIORITY"));
				if(requestObj.optString("MANAGER_MAIL_SUBJECT")!=null && requestObj.optString("MANAGER_MAIL_CONTENT")!=null ){
					scheduleProps.put("MANAGER_MAIL_SUBJECT",requestObj.optString("MANAGER_MAIL_SUBJECT"));
					scheduleProps.put("MANAGER_MAIL_CONTENT",requestObj.optString("MANAGER_MAIL_CONTENT"));
					scheduleProps.put("MANAGER_FILE_FORMAT",requestObj.optString("MANAGER_FILE_FORMAT"));
					scheduleProps.put("MANAGER_ATTACHMENT_TYPE",requestObj.optString("MANAGER_ATTACHMENT_TYPE"));
				}
			}
			scheduleProps.put("MAPPING_REPORTS",reportIds);
			if(requestObj.has("DOMAINS")){
				scheduleProps.put("DOMAINS", new JSONArray(requestObj.optString("DOMAINS")));
			}
			JSONObject defTaskProps = new JSONObject();
			defTaskProps.put("REPORT_CATEGORY_ID", catId);
			defTaskProps.put("NOTIFY_ADMIN", nAdmin);
			defTaskProps.put("NOTIFY_MANAGER", nManager);
			defTaskProps.put("TIME_OF_DAY", timeOfDay);
			defTaskProps.put("MINS_OF_HOUR", minOfHour);
			// Each selected report's element values are flattened into DEFAULT_TASK_PROPS as
			// name_reportId. For example, an element named period on report 3 with ELEMENT_VALUE
			// "lastWeek" becomes "period_3":"lastWeek". When ELEMENT_VALUE is absent,
			// DEFAULT_VALUE is used.
			JSONArray selectedReportCategoryList = new JSONArray(requestObj.optString("SELECTED_REPORT_LIST",null));
			for( int categoryIndex =0; categoryIndex<selectedReportCategoryList.length(); categoryIndex++ ) {
				JSONArray selectedReportList = selectedReportCategoryList.getJSONObject(categoryIndex).getJSONArray("REPORT_LIST");
				for ( int reportIndex = 0; reportIndex<selectedReportList.length(); reportIndex++ ) {
					JSONObject selectedReportObj = selectedReportList.getJSONObject(reportIndex);
					String reportId = selectedReportObj.optString("REPORT_ID", null);
					// Mirrors the filter in getReportList: report 106 is rejected unless the
					// MIGRATE_IDVF_STATE parameter is set, even if the client sent it.
					if(reportId.equalsIgnoreCase(String.valueOf(106)) && StringUtil.isEmpty(ADSSPPersUtil.getSyMParameter("MIGRATE_IDVF_STATE"))) {
						throw new Exception("Identity Verification Failure report not available at the moment." );
					}
					JSONArray scheduleElementsArr = selectedReportObj.optJSONArray("SCHEDULE_ELEMENTS");
					for (int elementIndex =0; elementIndex<scheduleElementsArr.length(); elementIndex++) {
						JSONObject schedEleObj = scheduleElementsArr.getJSONObject(elementIndex);
						defTaskProps.put(schedEleObj.optString("name", null) + "_" + reportId, schedEleObj.has("ELEMENT_VALUE") && schedEleObj.get("ELEMENT_VALUE") != null ? schedEleObj.get("ELEMENT_VALUE") : schedEleObj.get("DEFAULT_VALUE"));
					}
				}
			}
			scheduleProps.put("DEFAULT_TASK_PROPS", defTaskProps);
			scheduleProps.put("SCHEDULER_MODULE",REPORT_SCHEDULER_MODULE);
			// Must run before addReportsSchedulerTable, because the id it returns is the key of
			// the new SSPReportsScheduler row. That row is only written by the persistence add
			// call that follows.
			Object schId = SchedulerHandler.getInstance().updateReportScheduler(request, scheduleProps,false);
			addReportsSchedulerTable(scheduleProps, obj, schId);
			CommonUtil.getPersistence().add(obj);
		}catch(Exception e){
			logger.log( Level.SEVERE, ":: Exception in the setSchedulerProps ::" + e.getMessage(), e );
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Returns true once a report schedule has been deleted or handed over to a new owner. An id
	 * that is not a report schedule throws ADSSPException, which is caught and logged here, so the
	 * caller just sees false.
	 */
	public static boolean deleteScheduler(Long scheduleId, Long loginId){
		boolean isDeleted = false;
		try{
			String domainName = DomainHandler.getDomainName(loginId);
			if(isReportScheduler(scheduleId)){
				Criteria crit = new Criteria(Column.getColumn(SSP_REPORTS_SCHEDULER, "SCHEDULE_ID"), scheduleId, 0);
				DataObject obj = DBUtil.getDataObject(SSP_REPORTS_SCHEDULER, crit);
				// Goes ahead when the link row exists, or when the caller is a self-service user
				// even if the row is missing.
				if (!obj.isEmpty() || ADSSPRoleHandler.isADSSPUser(loginId)) {
					
					// When SchedulerHandler does not delete the schedule for this login's domains,
					// ownership passes to the default admin instead. isDeleted is still set to
					// true in that case.
					if(!SchedulerHandler.deleteScheduler(scheduleId, domainName, DomainHandler.getAllowedDomainList(loginId))){
						SchedulerHandler.changeScheduleOwner(SSP_REPORTS_SCHEDULER, crit, "LOGIN_ID", TechnicianUtil.getDefaultAdminLoginId());
					}
					isDeleted = true;
				}
			}
			else{
				throw new ADSSPException("adssp.scheduler.common.del_sch_no_privilege");
			}	
		}catch (Exception e){
			logger.log(Level.SEVERE, ":: Exception in deleteScheduler ::"+e.getMessage(), e);
		}
		
		return isDeleted;
	}
	
	/**
	 * Adds one SSPReportsScheduler row to obj without saving it. MODIFIED_TIME is always now, and
	 * both exclusion flags start as false. If building the row fails, the error is only logged and
	 * obj is left without the row.
	 */
	public static void addReportsSchedulerTable(JSONObject props, DataObject obj, Object scheduleId){
		try{
			Row r = new Row(SSP_REPORTS_SCHEDULER);
			r.set("SCHEDULE_ID", scheduleId);
			r.set("CREATED_TIME", props.get("CREATED_TIME"));
			r.set("MODIFIED_TIME", System.currentTimeMillis());
			r.set("LOGIN_ID", (Long)props.get("LOGIN_ID"));
			r.set("EXCLUDE_DISABLED_USERS", false);
			r.set("EXCLUDE_SMARTCARD_USERS", false);
			obj.addRow(r);
		}catch (Exception e){
			logger.log(Level.SEVERE, ":: Exception in addReportsSchedulerTable ::"+e.getMessage(), e);
		}
	}
	
	/**
	 * Adds display fields to each schedule JSON in place for the list view: report names,
	 * frequency text, next run time, e-mail and enabled state. The whole loop shares one try, so
	 * an error on one schedule leaves it and every later schedule without these fields.
	 */
	public static void setAvailableList(HttpServletRequest request, JSONObject requestObj, ArrayList scheduleProps){
		try{
			ADSSPResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
			for(int i=0;i<scheduleProps.size();i++){
				JSONObject props = (JSONObject)scheduleProps.get(i);
				JSONObject inputParams=(JSONObject)props.get("inputParams");
				if(inputParams==null) inputParams=new JSONObject();
				Long schId = (Long)props.get("SCHEDULE_ID");
				String desciption = props.optString("DESCRIPTION", null);
				// An empty description is shown as "-".
				props.put("DESCRIPTION",!desciption.equals("")? desciption :"-");
				// IS_ENABLED is true only when ADMIN_STATUS is exactly 3.
				boolean isEnabled = ((Integer)props.get("ADMIN_STATUS")).intValue()==3;
				JSONArray rIds = props.optJSONArray("SCHEDULED_REPORT_IDS");
				// Report ids are turned into resource keys by SchedulerUtil and then localised.
				// With ids for two reports named A and B, the loop builds "A, B" in the order
				// names.keys() returns them. With no ids the text stays "-".
				JSONObject names = rIds != null && rIds.length() > 0 ? SchedulerUtil.getReportNames(rIds) : null;
				String repNames = "-";
				if(names !=null && names.length()>0){
					repNames = "";
					Iterator it =  names.keys();
					while(it.hasNext()){
						String id = (String)it.next();
						String name= rb.getString((String)names.get(id));
						repNames += (!repNames.equals("") ? ", " + name : name);
					}
				}
				String nextRun = "-";
				// A next schedule time of 0 ms is shown as "-". Any other time is formatted for
				// the requester's time zone using requestObj.
				if(((Date)props.get("NEXT_SCHEDULE_TIME")).getTime()!=0){
					nextRun = TimeZoneUtil.getTimeInCustomFormat((Long.valueOf(((Date) props.get("NEXT_SCHEDULE_TIME")).getTime())),requestObj);
				}
				String nAdmin = inputParams.optString("NOTIFY_ADMIN", null);
				// The notification address is shown only when the stored input params say
				// NOTIFY_ADMIN is the string "true".
				String adMail = "true".equals(nAdmin) ? (String)props.get("EMAIL_ID") : "-";
				String technicianName = (String)props.get("TECHNICIAN_NAME");
				ArrayList<String> rep_names =  new ArrayList<String>();
				JSONObject map = new JSONObject();
				map.put("TIME_OF_DAY",(Long) props.get("TIME_OF_DAY"));
				map.put("TIME_PERIOD",props.optString("TIME_PERIOD", null));
				map.put("SCHEDULE_TYPE", (String)props.get("SCHEDULE_TYPE") );
				map.put("DAY_OF_WEEK",props.optString("DAY_OF_WEEK", null));
				map.put("DATE_OF_MONTH",props.optString("DATE_OF_MONTH", null));
				// When the input params hold MINS_OF_HOUR, the time of day and minutes used for
				// the frequency text are parsed from those string values and override the
				// TIME_OF_DAY stored in props.
				if(inputParams.has("MINS_OF_HOUR") && inputParams.get("MINS_OF_HOUR")!=null){
					map.put("MINS_OF_HOUR",Long.parseLong((String)inputParams.get("MINS_OF_HOUR")));
					map.put("TIME_OF_DAY",Long.parseLong((String)inputParams.get("TIME_OF_DAY")));
				}
				props.put("REPORT_NAMES", repNames);
				props.put("SCHEDULER_FREQUENCY", SchedulerUtil.getScheduledTimeFormat(request,map));
				props.put("NEXT_RUN_TIME", nextRun);
				props.put("EMAIL_ADDRESS", adMail);
				props.put("TECHNICIAN_NAME", technicianName);
				props.put("IS_ENABLED", isEnabled);
			}
		}
		catch (Exception e){
			logger.log(Level.SEVERE, ":: Exception in the setAvailableList ::"+e.getMessage(), e);
		}
	}
	
	/**
	 * Marks every report in reportCategList with IS_SELECTED in place. It also appends to
	 * selectedReportMenu a copy of each category that has a selected report, holding only its
	 * selected reports with their saved element values filled in.
	 */
	public static void setSelectedReports(JSONArray reportCategList, JSONArray selectedReportMenu, JSONObject reportSchedulerDetails){
		try{
			JSONArray selectedReports = reportSchedulerDetails.getJSONArray("SCHEDULED_REPORT_IDS");
			JSONObject inputParams = reportSchedulerDetails.getJSONObject("inputParams");
			for(int i = 0; i<reportCategList.length(); i++){
				JSONObject reportCategListObj = reportCategList.getJSONObject(i);
				JSONArray reportList = reportCategListObj.getJSONArray("REPORT_LIST");
				JSONArray selectedReportList = new JSONArray();
				for(int j = 0; j < reportList.length(); j++){
					boolean isSelected = false;
					JSONObject reportObj = reportList.getJSONObject(j);
					for(int k=0; k < selectedReports.length(); k++){
						// Ids are compared as strings on both sides, so a stored number 3 matches
						// a list entry "3".
						if(reportObj.get("REPORT_ID").equals(selectedReports.get(k).toString())){
							isSelected = true;
							break;
						}
					}
					reportObj.put("IS_SELECTED", isSelected);
					if(isSelected){
						reportCategListObj.put("IS_SELECTED", true);
						// The report is deep-copied through its JSON text before element values
						// are set, so filling in saved values does not change the shared report
						// list.
						JSONObject reportObjCopy = new JSONObject(reportObj.toString());
						JSONArray scheduleElementsArr = reportObjCopy.optJSONArray("SCHEDULE_ELEMENTS");
						setScheduleElementsSelectedValue(reportObjCopy.optString("REPORT_ID", null), scheduleElementsArr, inputParams);
						reportObjCopy.put("SCHEDULE_ELEMENTS", scheduleElementsArr);
						selectedReportList.put(reportObjCopy);
					}
				}
				if(reportCategListObj.optBoolean("IS_SELECTED",false)){
					// Copies only the category's top-level keys, then swaps in the filtered
					// REPORT_LIST. The category's IS_SELECTED flag stays set on reportCategList
					// itself.
					JSONObject reportMenuObjCopy = new JSONObject(reportCategListObj, JSONObject.getNames(reportCategListObj));
					reportMenuObjCopy.put("REPORT_LIST", selectedReportList);
					selectedReportMenu.put(reportMenuObjCopy);
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, ":: Exception  in the setSelectedReports ::"+e.getMessage(), e);
		}
	}
	
	/**
	 * Fills each element's ELEMENT_VALUE and DEFAULT_VALUE from inputParams key name_reportId,
	 * falling back to the element's own DEFAULT_VALUE. The array is changed in place.
	 */
	public static void setScheduleElementsSelectedValue(String reportId, JSONArray scheduleElementsArr, JSONObject inputParams ){
		try{
			for (int elementIndex =0; elementIndex<scheduleElementsArr.length(); elementIndex++) {
				JSONObject schedEleObj = scheduleElementsArr.getJSONObject(elementIndex);
				Object defValue = inputParams.optString(schedEleObj.optString("name", null) + "_" + reportId, schedEleObj.optString("DEFAULT_VALUE", null));
				// Checkbox values become booleans: any case of "true" gives true, and every other
				// string gives false.
				if (schedEleObj.get("TYPE").equals("checkbox"))
					defValue = ((String)defValue).equalsIgnoreCase("true");
				
				schedEleObj.put("ELEMENT_VALUE", defValue);
				schedEleObj.put("DEFAULT_VALUE", defValue);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, ":: Exception in the setScheduleElementsSelectedValue ::"+e.getMessage(), e);
		}
	}
 
	/**
	 * Builds SELECTED_OUS: a map from each scheduled domain to its chosen OUs, with name, DN, GUID
	 * and display path. A domain with no entry in DOMAIN_VS_OUS_DETAILS still gets an empty array.
	 */
	public static void updateSelectedOUs(JSONObject reportSchedulerDetails){
		try{
			JSONObject selectedOuDetails = new JSONObject();
			JSONArray scheduledDomains = reportSchedulerDetails.getJSONArray("SCHEDULED_DOMAINS");
			JSONObject domainVsOUs = reportSchedulerDetails.optJSONObject("DOMAIN_VS_OUS_DETAILS");
			for(int i=0; i<scheduledDomains.length(); i++){
				String domainName = (String)scheduledDomains.get(i);
				JSONArray selectedOus = new JSONArray();
				if(domainVsOUs.has(domainName)){
					JSONArray selectedOuList = domainVsOUs.optJSONArray(domainName);
					// Looked up once per domain, outside the OU loop, and passed to OUUtil for
					// every OU path in that domain.
					String defaultNamingContext = DomainHandler.getDefaultNamingContext(domainName);
					String domainDNSName = DomainHandler.getDomainDNSName(domainName);
					for(int j=0; j < selectedOuList.length(); j++){
						JSONObject selectedOu = new JSONObject();
						JSONObject ouDetails = selectedOuList.getJSONObject(j);
						String ouDn = ouDetails.getString("DISTINGUISHED_NAME");
						String ouName = StringUtil.getOUName(ouDn);
						selectedOu.put("NAME", ouName);
						selectedOu.put("DISTINGUISHED_NAME", ouDn);
						selectedOu.put("OBJECT_GUID", ouDetails.getString("OBJECT_GUID"));
						selectedOu.put("OU_PATH", OUUtil.getOUPath(domainName, domainDNSName, defaultNamingContext, ouDn));
						selectedOus.put(selectedOu);
					}
				} 
				selectedOuDetails.put(domainName, selectedOus);
			}
			reportSchedulerDetails.put("SELECTED_OUS", selectedOuDetails);
		}catch(Exception e){
			logger.log(Level.SEVERE, ":: Exception in the updateSelectedOUs ::"+e.getMessage(), e);
		}
	}
	
	/**
	 * Builds the category list shown in the scheduler form. Each category holds its reports and
	 * their schedule elements, with some reports left out according to the checks below. The SQA
	 * permission is checked once before the loop. An exception stops the build and returns the
	 * categories finished so far.
	 */
	public static JSONArray getReportList(HttpServletRequest request){
		JSONArray reportsCategoryArr = new JSONArray();
		DataObject categoryObject = ReportUtil.getReportCategories();
		DataObject reportObject = ReportUtil.getReports(request);
		boolean hideSQAReport = false; //109-SQA
		if(!ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.SQA_REPORT)){
			hideSQAReport = true; 
		}
		try{
			Iterator it = categoryObject.getRows("ADSMReportCategory");
			while(it.hasNext()){
				JSONObject reportCategory = new JSONObject();
				Row r=(Row)it.next();
				Long category_id=(Long) r.get("REPORT_CATEGORY_ID");
				reportCategory.put("REPORT_CATEGORY_NAME", r.get("REPORT_CATEGORY_NAME"));
				reportCategory.put("REPORT_CATEGORY_ID", category_id.toString());
				JSONObject scheduleElements = getScheduleElements(category_id); //Getting the schedule elements of the whole category at once
				Column col=new Column("ADSMReports","SUB_CATEGORY_ID");
				Criteria crit=new Criteria(col,category_id,0);
				// Picks this category's reports from the already loaded DataObject by
				// SUB_CATEGORY_ID, without a new database query.
				Iterator reports=reportObject.getRows("ADSMReports",crit);
				ArrayList reportList = new ArrayList();
				while(reports.hasNext()){
					JSONObject reportObj = new JSONObject();
					Row report=(Row)reports.next();
					String reportName=(String) report.get("REPORT_NAME");
					String reportId=((Integer) report.get("REPORT_ID")).toString();
					if(reportId.equalsIgnoreCase("112")) //Report 112 is not listed in the UI
						continue;
					if(reportId.equalsIgnoreCase("109") && hideSQAReport) //Hiding SQA report for technician without SQA action id
						continue;
					if(reportId.equalsIgnoreCase(String.valueOf(106)) && StringUtil.isEmpty(ADSSPPersUtil.getSyMParameter("MIGRATE_IDVF_STATE"))) {//IDVF report is listed only when MIGRATE_IDVF_STATE is set
						continue;
					}
					
					JSONArray scheduleElementsArr = new JSONArray();
					// The report's array is the same object held in scheduleElements, so the
					// category elements below are appended into it directly. Category elements
					// always come after the report-specific ones.
					if ( scheduleElements.has( reportId ) ) {
						scheduleElementsArr = scheduleElements.getJSONArray( reportId );
					}
					if ( scheduleElements.has( "CATEGORY_ELEMENT" ) ) {
						JSONArray scheduleElementCatElementArr = scheduleElements.getJSONArray("CATEGORY_ELEMENT");
						for ( int i = 0; i < scheduleElementCatElementArr.length(); i++ ) {
							scheduleElementsArr.put(scheduleElementCatElementArr.get(i));
						}
					}
					
					reportObj.put("REPORT_NAME",reportName);
					reportObj.put("REPORT_ID",reportId);
					reportObj.put("IS_EDIT", scheduleElementsArr.length() > 0 ); //Flag should be true in case of any schedule element (or) category element
					reportObj.put("SCHEDULE_ELEMENTS", scheduleElementsArr);
					reportObj.put("CATEGORY_ID",category_id.toString());
					reportList.add(reportObj);
				}
				reportCategory.put("REPORT_LIST", reportList);
				reportsCategoryArr.put(reportCategory);
			}
		}catch (Exception e){
			logger.log(Level.SEVERE, ":: Exception in the updateSelectedOUs ::"+e.getMessage(), e);
		}
		return reportsCategoryArr;
	}
	
	/**
	 * Returns a JSON map from report id (as a string) to that report's element list, plus a
	 * CATEGORY_ELEMENT list shared by every report in the category. Both mapping tables are read,
	 * and each mapping row adds one element object.
	 */
	public static JSONObject getScheduleElements( Long categoryId ) {
		JSONObject scheduleElementObj = new JSONObject();
		try {
			String[] tableNames = { "ScheduleReportElementMap", "ScheduleCategoryElementMap" };
			for ( int i = 0; i < tableNames.length; i++ ) {
				DataObject obj = SchedulerUtil.getScheduleElements( categoryId, tableNames[i] );
				if ( !obj.isEmpty() ) {
					Iterator catIt = obj.getRows( tableNames[i] );
					while ( catIt.hasNext() ) {
						Row catR = (Row)catIt.next();
						Long eleId = (Long)catR.get("SCHEDULE_ELEMENT_ID");
						String keyName = "CATEGORY_ELEMENT"; // default flag to identify the report is category specific
						if ( tableNames[i].equalsIgnoreCase(  "ScheduleReportElementMap" ) ) { //Identify the report id for report specific element
							keyName = ((Integer)catR.get("REPORT_ID")).toString();
						}
						JSONArray scheduleElementArr = new JSONArray();
						if ( scheduleElementObj.has( keyName ) ) {
							scheduleElementArr = scheduleElementObj.getJSONArray(keyName);
						}
						JSONObject scheduleElement = new JSONObject();
						// Element, select option and attribute rows are looked up inside the same
						// DataObject returned for the mapping table. If no element row matches, an
						// empty object is still appended for that mapping row.
						Iterator eleIt = obj.getRows("ScheduleElement", new Criteria(Column.getColumn("ScheduleElement", "SCHEDULE_ELEMENT_ID"),eleId,0));
						while ( eleIt.hasNext() ) {
							Row eleR = (Row)eleIt.next();
							scheduleElement.put("TYPE", eleR.get("TYPE"));
							Object defValue = eleR.get("DEFAULT_VALUE");
							if (eleR.get("TYPE").equals("checkbox")) {
								// A checkbox default stored as text becomes a boolean, true only
								// for "true" in any case, matching
								// setScheduleElementsSelectedValue.
								defValue = ((String)defValue).equalsIgnoreCase("true");
							} else if (eleR.get("TYPE").equals("select")) {
								Iterator selAttIt = obj.getRows("ScheduleSelectElementAttr", new Criteria(Column.getColumn("ScheduleSelectElementAttr", "SCHEDULE_ELEMENT_ID"),eleId,0));
								JSONArray auditPeriodArr = new JSONArray();
								while (selAttIt.hasNext()) {
									Row selAttR = (Row)selAttIt.next();
									JSONObject auditPeriodObj = new JSONObject();
									auditPeriodObj.put("CLIENT_VALUE", selAttR.get("CLIENT_VALUE"));
									auditPeriodObj.put("SERVER_VALUE", selAttR.get("SERVER_VALUE"));
									auditPeriodArr.put(auditPeriodObj);
								}
								scheduleElement.put("SELECT_OPTIONS", auditPeriodArr);
							}
							scheduleElement.put("DEFAULT_VALUE", defValue);
							scheduleElement.put("ELEMENT_VALUE", defValue);
							// Attributes are copied after TYPE and the values, so an attribute
							// whose ATTRNAME matches one of those keys overwrites it.
							Iterator attIt = obj.getRows("ScheduleElementAttr",new Criteria(Column.getColumn("ScheduleElementAttr", "SCHEDULE_ELEMENT_ID"),eleId,0));
							while ( attIt.hasNext() ) {
								Row attR = (Row)attIt.next();
								scheduleElement.put((String)attR.get("ATTRNAME"), attR.get("ATTRVALUE"));
							}
						}
						scheduleElementArr.put(scheduleElement);
						scheduleElementObj.put(keyName, scheduleElementArr); //Keeping each schedule element with same report id in a separate array collection
					}
				}
			}
		} catch ( Exception e ) {
			logger.log( Level.SEVERE, ":: Exception in the getScheduleElements ::" + e.getMessage(), e );
		}
		return scheduleElementObj;
	}
	
	/**
	 * For the report's own elements and then the category elements, copies the value stored under
	 * name_reportId in inputParams to the plain element name in both props and inputParams. For
	 * example, "period_3":"lastWeek" gives period = "lastWeek". A missing key falls back to the
	 * element's DEFAULT_VALUE, so when both lists hold the same name, the category default is
	 * written last.
	 */
	public static void setInputParams(String reportId, JSONObject inputParams, JSONObject props){
		try{
			if ( props.has( "SCHEDULE_ELEMENTS" ) && props.getJSONObject("SCHEDULE_ELEMENTS") != null ) { //Schedule Elements field contains both the category and report specific elements
				JSONObject scheduleElement = props.getJSONObject("SCHEDULE_ELEMENTS");
				String[] schedElementType = {reportId, "CATEGORY_ELEMENT" };
				for ( int typeIndex =0; typeIndex<schedElementType.length; typeIndex++ ) { //changing the input params by checking both the category and report specific elements
					JSONArray scheduleElementArr = scheduleElement.has( schedElementType[typeIndex] ) && scheduleElement.get(schedElementType[typeIndex])!=null ? scheduleElement.getJSONArray( schedElementType[typeIndex] ) : new JSONArray();
					for (int elementIndex =0; elementIndex<scheduleElementArr.length(); elementIndex++) {
						JSONObject elementObj = scheduleElementArr.getJSONObject(elementIndex);
						String eleName = elementObj.optString("name", null);
						props.put(eleName, inputParams.optString(eleName + "_" + reportId, elementObj.optString("DEFAULT_VALUE", null)));
						inputParams.put(eleName, inputParams.optString(eleName + "_" + reportId, elementObj.optString("DEFAULT_VALUE", null))); //Falls back to the element's default value
					}
				}
			}
		}catch ( Exception e ) {
			logger.log( Level.SEVERE, ":: Exception in the setInputParams ::" + e.getMessage(), e );
		}
	}	
	
	/**
	 * True when an SSPReportsScheduler row exists for the id, using the cached persistence bean.
	 * deleteScheduler relies on this to turn away schedules that are not report schedules.
	 */
	public static boolean isReportScheduler(long scheduleID) {
		Criteria criteria = new Criteria(Column.getColumn(ReportSchedulerHandler.SSP_REPORTS_SCHEDULER, "SCHEDULE_ID"), Long.valueOf(scheduleID), 0);
		return DBUtil.isRowExist(ReportSchedulerHandler.SSP_REPORTS_SCHEDULER, criteria, PersistenceFactory.SSPPersistenceBean.Cached);
	}
	
}
