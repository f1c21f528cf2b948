/*
 * Reads and writes the agent customization row in SSPASCustomValues and the enrollment reminder
 * rows in SSPEnrollmentLogonScript, where each reminder row ties one SCHEDULE_ID to one POLICY_ID.
 * Calls that take no agent id work on the row whose AGENT_ID is -1. CUSTOM_OPTIONS is the shared
 * whitelist of columns that may be read, written or copied from JSON. Reminder reads join
 * PolicyConfiguration and Schedule, then pass the JSON to SchedulerHandler to add the timing
 * fields. Each public method catches and logs its own exceptions, so callers get an empty, null or
 * false result, or nothing, instead of an exception.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentSchedulerHandler
{
	
	 private static Logger logger=CommonUtil.getDefaultLogger();
	 
	 /**
	  * Columns of SSPASCustomValues that getCustomProps copies into JSON, that setCustomProps
	  * copies from JSON, and that the single-property getter and setter accept. A column not
	  * listed here is ignored by the bulk methods and rejected by the single ones. ICON and
	  * TITLE_ICON are treated as paths rather than resource keys.
	  */
	 private static final List<String> CUSTOM_OPTIONS = Arrays.asList("AGENT_ID","FRAME_TEXT" ,"BUTTON_TEXT","ICON","SHOW_ADSSP_TILE","SHOW_ADSSP_LINK","SHOW_SELECTED_TILE" ,"WINDOWS_LOGON_TFA","OFFLINE_MFA" ,"BYPASS_ADSSPSERVER_UNREACH" ,"RESTRICT_BAD_CERT","INSTALL_WITH","TITLE_ICON","PPE_POPUP","FORCE_REBOOT","VPN_MFA_BYPASS_CONNECTIONERROR","OWA_MFA_BYPASS_CONNECTIONERROR","MACHINE_MFA_USAGE_SCENARIO_MASK") ;
	
	 /**
	  * AGENT_ID of the default customization row, used by every call that takes no agent id.
	  */
	 private static final Long CUSTOM_TEXT_AGENT_ID = -1L;
	 private static final String AGENT_CUSTOMIZATION_TABLE = "SSPASCustomValues";
	 private static final String AGENT_ID = "AGENT_ID";
	 /**
	  * Each row of this table ties one SCHEDULE_ID to one POLICY_ID and holds the reminder dialog
	  * texts.
	  */
	 public  static final String LOGON_SCRIPT_TABLE = "SSPEnrollmentLogonScript";
	 
	 public static JSONObject getCustomProps()
	 {
		 return getCustomProps(CUSTOM_TEXT_AGENT_ID);
	 }
	 
	 /**
	  * Builds the customization JSON from the first SSPASCustomValues row for agentId. Only keys
	  * whose column value is non-null appear. When there is no row, or on an error, the result is
	  * empty.
	  */
	 public static JSONObject getCustomProps(Long agentId)
	 {
		 JSONObject customProps = new JSONObject();
		 try
		 {
			 ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			 Criteria crit = new Criteria(Column.getColumn(AGENT_CUSTOMIZATION_TABLE,AGENT_ID), agentId, QueryConstants.EQUAL);
			 DataObject obj = DBUtil.getPersistenceLite().get(AGENT_CUSTOMIZATION_TABLE, crit);
			 
			 if(!obj.isEmpty()) 
			 {
				 Row r = obj.getFirstRow(AGENT_CUSTOMIZATION_TABLE);
				 String iconName;
				 
				 for(String customOpt : CUSTOM_OPTIONS)
				 {
					 // Icon columns skip the resource-bundle lookup applied to other strings, and
					 // are added only when non-null.
					 if(customOpt.equals("ICON") || customOpt.equals("TITLE_ICON")){
						 iconName = (String) r.get(customOpt);
	        			 if(iconName != null)
	        			 {
	        				 if(iconName.startsWith("images"))	// img tag cannot be directly rendered. so making it relative by adding webapp home directory
	        					 iconName = FileUtil.WEBAPP_HOME + File.separator + iconName;
	        				 customProps.put(customOpt, iconName);
	        			 }
	        			 continue;
	        		 }
					 
					 Object val = r.get(customOpt);
					 
					 if(val != null)
					 {
						 // A stored true is reported as false whenever
						 // ADSSPPersUtil.isSSLEnabled() is false; the stored value itself is not
						 // changed.
						 if(customOpt.equalsIgnoreCase("WINDOWS_LOGON_TFA") && String.valueOf(val).equalsIgnoreCase("true") && !ADSSPPersUtil.isSSLEnabled()) // No I18N
							 val = "false";
						 // String values are used as resource keys and replaced by their localized
						 // text. Booleans, numbers and other types go out unchanged.
						 customProps.put(customOpt, val instanceof String ? rb.getString(String.valueOf(val)) : val); // To support i18n
					 }
				 }
				 
				 // These three localized window texts are added only when a row exists, so an
				 // empty result lacks them too.
				 customProps.put("SERVER_UNREACH", rb.getString("adssp.configuration.gina.system_mfa.server_unreach"));
				 customProps.put("MFA_WINDOW_TITLE", rb.getString("adssp.configuration.gina.system_mfa.verification_window_title"));
				 customProps.put("MFA_ENROLLMENT_WINDOW_TITLE", rb.getString("adssp.configuration.gina.system_mfa.enrollment_window_title"));
				 
			 }
		 }
		 catch(Exception e)
		 {
			 logger.log(Level.SEVERE,"Exception while getting custom property", e);
		 }
		 
		 return customProps;
	 }
	 
	 /**
	  * Reads one whitelisted column from the default row through the cached persistence, whereas
	  * getCustomProps reads through the lite one. Gives null for an unknown name, a missing row, a
	  * null column or an error.
	  */
	 public static Object getCustomPropValue(String propName)
	 {
		 try
		 {
			 if(!CUSTOM_OPTIONS.contains(propName))
			 {
				 logger.log(Level.SEVERE,"AgentSchedulerHandler :: getCustomPropValue : Invalid custom property");
				 return null;
			 }
			 
			 Criteria crit = new Criteria(Column.getColumn(AGENT_CUSTOMIZATION_TABLE, AGENT_ID), CUSTOM_TEXT_AGENT_ID, QueryConstants.EQUAL);
			 DataObject obj = DBUtil.getCachedPersistence().get(AGENT_CUSTOMIZATION_TABLE, crit);
			 
			 if(obj.isEmpty())
			 return null;
			 
			 Row r = obj.getFirstRow(AGENT_CUSTOMIZATION_TABLE);
			 return r.get(propName); 
		 }
		 catch(Exception e)
		 {
			 logger.log(Level.SEVERE,"Exception while getting custom property value", e);
		 }
		 return null;
		 
	 }
	 
	 /**
	  * Writes one whitelisted column with an update query that carries no criteria. The return
	  * value is null on every path, so it carries no status.
	  */
	 public static Object setCustomPropValue(String propName,Object propValue)
	 {
		 try
		 {
			 if(!CUSTOM_OPTIONS.contains(propName))
			 {
				 logger.log(Level.SEVERE,"AgentSchedulerHandler :: setCustomPropValue : Invalid custom property");
				 return null;
			 }
			 
			 UpdateQuery updateQuery = new UpdateQueryImpl(AGENT_CUSTOMIZATION_TABLE);
			 updateQuery.setUpdateColumn(propName, propValue);
			 DBUtil.getPersistence().update(updateQuery);
		
		 }
		 catch(Exception e)
		 {
			 logger.log(Level.SEVERE,"Exception while setting custom property value", e);
		 }
		 return null;
		 
	 }
	 
	 /**
	  * Merges props into the default customization row, creating the row when it is absent, and
	  * saves it in one update. Only keys present in props change; other columns keep their stored
	  * values. Returns false when reading or saving throws.
	  */
	 public static boolean setCustomProps(JSONObject props,String path)
	 {
		 try
		 {
			 Criteria crit = new Criteria(new Column(AGENT_CUSTOMIZATION_TABLE, AGENT_ID), CUSTOM_TEXT_AGENT_ID, QueryConstants.EQUAL);
			 DataObject obj = DBUtil.getPersistenceLite().get(AGENT_CUSTOMIZATION_TABLE, crit);
			 Row r;
			 if(!obj.isEmpty())
			 {
				 r = obj.getFirstRow(AGENT_CUSTOMIZATION_TABLE);
				 // An empty ICON would be copied by the loop below and blank the stored icon.
				 // Props is modified in place, so the caller's object also receives the stored
				 // value.
				 if(!(props.has("ICON")) || props.optString("ICON").isEmpty()) // No I18N
				 {
					 // Keep the stored ICON value when no new value is given
					 props.put("ICON",r.get("ICON")); // No I18N
				 }
			 }
			 else
			 {
				 // A new row gets AGENT_ID only if props carries it, because AGENT_ID is one of
				 // CUSTOM_OPTIONS and is set by the loop like any other column.
				 r = new Row(AGENT_CUSTOMIZATION_TABLE);
			 }
			 for(String customOption: CUSTOM_OPTIONS)
			 {
				 if(props.has(customOption))
				 {
					 r.set(customOption, props.get(customOption));
				 }
			 }
			 // The emptiness seen at read time decides between updateRow and addRow; obj has not
			 // been reloaded since, so the same answer holds.
			 if(!obj.isEmpty())
			 {
				 obj.updateRow(r);
			 }
			 else
			 {
				 obj.addRow(r);
			 }
			 DBUtil.getPersistence().update(obj);
			 return true;
		 } 
		 catch(Exception e)
		 {
			 logger.log(Level.SEVERE,"Exception while setting custom property", e);
		 }
		 return false;
		 
	 }
	 
	 /**
	  * Lists each reminder with its schedule id, policy id and policy name, plus the fields
	  * SchedulerHandler.getSchedulerProps adds. Entries gathered before an error are still
	  * returned.
	  */
	 public static JSONArray getEnrollReminderSchedulerDetails(String domainName)
		{
			JSONArray scheduleDetails = new JSONArray();
			DataSet dataSet = null;
			Connection connection = null;
			try
			{
				SelectQuery selQuery = new SelectQueryImpl(Table.getTable(LOGON_SCRIPT_TABLE));
				selQuery.addJoin(new Join(LOGON_SCRIPT_TABLE, "PolicyConfiguration", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 1));
				selQuery.addJoin(new Join(LOGON_SCRIPT_TABLE, "Schedule", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));
				// Only a non-null domain other than the ADSSP domain filters the rows; null or the
				// ADSSP domain lists reminders of all domains.
				if(domainName != null && !CommonUtil.isADSSPDomain(domainName))
				{
					selQuery.setCriteria(new Criteria(new Column("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
				}
				
				selQuery.addSelectColumn(new Column(LOGON_SCRIPT_TABLE, "SCHEDULE_ID"));
				selQuery.addSelectColumn(new Column("PolicyConfiguration", "POLICY_NAME"));
				selQuery.addSelectColumn(new Column("PolicyConfiguration", "POLICY_ID"));
				
				// This raw RelationalAPI query holds a connection and a data set, and both are
				// released in the finally block.
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(selQuery, connection);
				
				while(dataSet.next())
				{
					JSONObject scheduleDetail = new JSONObject();
					scheduleDetail.put("SCHEDULE_ID", dataSet.getAsLong("SCHEDULE_ID"));
					scheduleDetail.put("POLICY_ID", dataSet.getAsLong("POLICY_ID"));
					scheduleDetail.put("POLICY_NAME", dataSet.getAsString("POLICY_NAME"));
					SchedulerHandler.getInstance();
					SchedulerHandler.getSchedulerProps(dataSet.getAsLong("SCHEDULE_ID"), scheduleDetail);
					
					scheduleDetails.put(scheduleDetail);
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception while getting enrollment remainder scheduler details", e);
			}
			finally
			{
				DBUtil.closeQuietly(connection,dataSet);
			}
			return scheduleDetails;
		}
	 
		/**
		 * Joins the names of the policies linked to schId with ", "; for example, rows A and B
		 * give "A, B". With no rows, or an error before the first row, the placeholder "..." is
		 * returned.
		 */
		public static String getPolicies(Long schId)
		{
			
			String policies = "...";
			DataSet dataSet = null;
			Connection connection = null;
			
			try
			{
				SelectQuery selQuery = new SelectQueryImpl(new Table(LOGON_SCRIPT_TABLE));
				Criteria crit = new Criteria(new Column(LOGON_SCRIPT_TABLE, "SCHEDULE_ID"), schId, QueryConstants.EQUAL);
				selQuery.setCriteria(crit);
				Join policyJoin = new Join(LOGON_SCRIPT_TABLE, "PolicyConfiguration", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2);
				selQuery.addJoin(policyJoin);
				selQuery.addSelectColumn(new Column("PolicyConfiguration", "POLICY_NAME"));
				
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(selQuery, connection);
				
				while(dataSet.next())
				{
					String policyName = dataSet.getAsString("POLICY_NAME");
					// The placeholder means no name has been added yet. A null first name leaves
					// policies null, so the next name starts the list again instead of being
					// appended.
					if( policies != null && !policies.equals("...")) 
					{
						policies = policies + ", " + policyName;
					}
					else 
					{
						policies = policyName;
					}
				}
			}
			catch(Exception e)
			{ 
				logger.log(Level.SEVERE,"Exception while getting policies", e);
			}
			finally
			{
				DBUtil.closeQuietly(connection, dataSet);
			}
			return policies;
		}
		
		/**
		 * Builds the edit data for one reminder: the schedule name and description, the reminder's
		 * stored texts with localized defaults for null ones, and then the timing fields from
		 * SchedulerHandler. Returns an empty object when no row matches.
		 */
		public static JSONObject fillDetailsForEnrollReminder(Long scheduleId)
		{
			JSONObject schedulerProps = new JSONObject();
			
			try
			{
				SelectQuery selQuery = new SelectQueryImpl(Table.getTable(LOGON_SCRIPT_TABLE));
				Join scheduleJoin = new Join(LOGON_SCRIPT_TABLE, "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);
				selQuery.addJoin(scheduleJoin);
				selQuery.setCriteria(new Criteria(Column.getColumn(LOGON_SCRIPT_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
				selQuery.addSelectColumn(new Column(null, "*"));
				DataObject dObj = DBUtil.getPersistence().get(selQuery);
				if(!dObj.isEmpty()){
					ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
					Row scheduleRow = dObj.getRow("Schedule");
					Row policyRow = dObj.getRow(LOGON_SCRIPT_TABLE);
					
					schedulerProps.put("SCHEDULE_NAME", scheduleRow.get("SCHEDULE_NAME"));
					schedulerProps.put("DESCRIPTION", scheduleRow.get("DESCRIPTION"));
					
		
					//setting Enrollment Remainder Parameters
					schedulerProps.put("SCHEDULE_ID",policyRow.get("SCHEDULE_ID"));
					schedulerProps.put("POLICY_ID", policyRow.get("POLICY_ID"));  
					// Null texts fall back to bundle defaults at read time. ENROLL_UI_TEXT and
					// ENFORCE have no default and may be null.
					schedulerProps.put("WINDOW_TITLE",policyRow.get("WINDOW_TITLE")== null ? rb.getString("adssp.configurtion.quick_enrollment.enrollment_reminder.window_title") : policyRow.get("WINDOW_TITLE"));
					schedulerProps.put("ENROLL_UI_TEXT", policyRow.get("ENROLL_UI_TEXT"));
					schedulerProps.put("ENROLL_BUTTON_TEXT", policyRow.get("ENROLL_BUTTON_TEXT")== null ?  rb.getString("adssp.configurtion.quick_enrollment.enrollment_reminder.enroll_button_text") : policyRow.get("ENROLL_BUTTON_TEXT"));
					schedulerProps.put("ENFORCE",policyRow.get("ENFORCE"));
					schedulerProps.put("CANCEL_BUTTON_TEXT",policyRow.get("CANCEL_BUTTON_TEXT")== null ?  rb.getString("adssp.configurtion.quick_enrollment.enrollment_reminder.cancel_button_text") : policyRow.get("CANCEL_BUTTON_TEXT"));
					schedulerProps.put("CLOSE_BUTTON_TEXT",policyRow.get("CLOSE_BUTTON_TEXT")== null ? rb.getString("ads.common.text.close") : policyRow.get("CLOSE_BUTTON_TEXT"));
					schedulerProps.put("LOADING_TEXT",policyRow.get("LOADING_TEXT")==null ? rb.getString("ads.common.text.loading") :policyRow.get("LOADING_TEXT"));
					
					SchedulerHandler.fillSchedulerDetails(scheduleId, schedulerProps);
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception while filling details for enrollment remainder", e);
			}
			return schedulerProps;
		}
		
		public static boolean isPolicyConfiguredForReminder(Long policyId,Long scheduleId){
			
			try
			{
				Criteria criteria = new Criteria(Column.getColumn(LOGON_SCRIPT_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL,false);
				// A positive scheduleId excludes that reminder's own row, so re-saving an existing
				// reminder does not count as a clash. A scheduleId of 0 or less checks against all
				// rows.
				if(scheduleId > 0L )
					criteria = criteria.and(new Criteria(Column.getColumn(LOGON_SCRIPT_TABLE,"SCHEDULE_ID"), scheduleId, QueryConstants.NOT_EQUAL,false));
				DataObject obj = DBUtil.getPersistenceLite().get("Schedule", criteria); 
				return !obj.isEmpty();  //  if it is not empty then policy is already assigned for some other remainder schedule.
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception while checking whether the policy is configured or not for remainder", e);
			}
			return false;
		}
	
		/**
		 * True when the policy exists and, unless loginId has the ADSSP role, lies in the domain
		 * returned for that login. False on error.
		 */
		public static boolean isUserAllowedToConfigurePolicy(Long loginId,Long policyId)
		{
			try
			{
				Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL);
				if(! ADSSPRoleHandler.isADSSPUser(loginId)){
					String domainName = DomainHandler.getDomainName(loginId);
					crit = crit.and(new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
				}
				DataObject dataObject = DBUtil.getPersistenceLite().get("PolicyConfiguration", crit);
				return !dataObject.isEmpty();
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception while checking whether the user is allowed or not to configure policy", e);
			}
			return false;
		}
		
		/**
		 * Returns the reminder row for scheduleId as JSON, with all columns when no names are
		 * given or only the named ones otherwise. Empty JSON when there is no row or on error.
		 */
		public static JSONObject getEnrollRemainderDetails(Long scheduleId, String... columnsToBeFetched)
		{
			try
			{
				Criteria criteria = new Criteria(Column.getColumn(LOGON_SCRIPT_TABLE, "SCHEDULE_ID"), scheduleId , QueryConstants.EQUAL);
				Row row = DBUtil.getFirstRow(LOGON_SCRIPT_TABLE, criteria);
				if(row != null)
					return columnsToBeFetched == null || columnsToBeFetched.length == 0 ? DBUtil.getRowAsJSON(row) : DBUtil.getRowAsJSON(row, Arrays.asList(columnsToBeFetched));
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception while getting enrollment remainder details", e);
			}
			return new JSONObject();
		}
		
		/**
		 * Adds a new reminder row for scheduledId from requestObject. An empty
		 * enrollmentReminderProp makes the current user the owner and sets CREATED_TIME to now. A
		 * non-empty one carries its LOGIN_ID and CREATED_TIME into the new row.
		 */
		public static void updateEnrollRemainder(Object scheduledId,JSONObject requestObject,JSONObject enrollmentReminderProp)
		{
			try
			{
				Long loginId = (enrollmentReminderProp.length() == 0 ) ? AuthUtil.getUserCredential().getLoginId().longValue():enrollmentReminderProp.optLong("LOGIN_ID");
				Long createdTime = (enrollmentReminderProp != null && enrollmentReminderProp.length() > 0 ) ? enrollmentReminderProp.optLong("CREATED_TIME") : System.currentTimeMillis();
				DataObject obj = DBUtil.getPersistence().constructDataObject();
				Row r = new Row(LOGON_SCRIPT_TABLE);
				r.set("SCHEDULE_ID",scheduledId); 
				r.set("POLICY_ID",requestObject.optLong("POLICY_ID")); 
				// Absent texts are stored as null, and fillDetailsForEnrollReminder substitutes
				// defaults when reading them back.
				r.set("WINDOW_TITLE",requestObject.optString("WINDOW_TITLE",null));
				r.set("ENROLL_UI_TEXT",requestObject.optString("ENROLL_UI_TEXT",null));
				r.set("ENROLL_BUTTON_TEXT",requestObject.optString("ENROLL_BUTTON_TEXT",null));
				r.set("ENFORCE",requestObject.optBoolean("ENFORCE"));
				// Empty cancel, close and loading texts are stored as the localized default, with
				// the bundle chosen from requestObject, so these three are filled at write time
				// rather than at read time.
				r.set("CANCEL_BUTTON_TEXT",requestObject.optString("CANCEL_BUTTON_TEXT").isEmpty() ? ResourceBundleMgr.getInstance().getBundle(requestObject).getString("adssp.configurtion.quick_enrollment.enrollment_reminder.cancel_button_text"):requestObject.optString("CANCEL_BUTTON_TEXT"));
				r.set("CLOSE_BUTTON_TEXT",requestObject.optString("CLOSE_BUTTON_TEXT").isEmpty() ? ResourceBundleMgr.getInstance().getBundle(requestObject).getString("adssp.common.text.close"): requestObject.optString("CLOSE_BUTTON_TEXT"));  
				r.set("LOADING_TEXT", requestObject.optString("LOADING_TEXT").isEmpty() ? ResourceBundleMgr.getInstance().getBundle(requestObject).getString("ads.common.text.loading"): requestObject.optString("LOADING_TEXT"));
				r.set("CREATED_TIME", createdTime);  
				r.set("MODIFIED_TIME", System.currentTimeMillis());
				r.set("LOGIN_ID", loginId);
				obj.addRow(r);
				DBUtil.getPersistence().add(obj);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception while updating enrollment remainder", e);
			}
		}
		
		/**
		 * Only SSPEnrollmentLogonScript rows for scheduleId are deleted; the Schedule row is not
		 * touched here.
		 */
		public static void deleteEnrollmentReminder(Long scheduleId){
			try
			{
				DBUtil.delete(LOGON_SCRIPT_TABLE, "SCHEDULE_ID", scheduleId,QueryConstants.EQUAL);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception while deleting enrollment remainder", e);
			}
		}
		/* Sets the machine logon TFA and server-unreachable bypass flags on the default agent row */
		public static void setMachineLogonTFA(Boolean winTFA,Boolean bypass){	
			try
			{
				Criteria crit = new Criteria (new Column(AGENT_CUSTOMIZATION_TABLE,AGENT_ID),CUSTOM_TEXT_AGENT_ID, QueryConstants.EQUAL);
				DataObject obj = DBUtil.getPersistence().get(AGENT_CUSTOMIZATION_TABLE,crit);
				// When the default row is missing, nothing is set, and the update below saves an
				// unchanged data object.
				if (!obj.isEmpty()) {
					Row r = obj.getFirstRow(AGENT_CUSTOMIZATION_TABLE);
					r.set("WINDOWS_LOGON_TFA", winTFA);
					r.set("BYPASS_ADSSPSERVER_UNREACH", bypass);
					obj.updateRow(r);
				}
				DBUtil.getPersistence().update(obj);
			}
			catch(Exception e){
				logger.log(Level.SEVERE,"Exception while setting machine logon TFA", e);
			}
	   }
}
