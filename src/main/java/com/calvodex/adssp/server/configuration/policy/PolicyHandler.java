/*
 * Manages self-service policies kept in the PolicyConfiguration table and its per-policy tables.
 * It creates default, local-user and custom policies, updates their permission flags and
 * priorities, deletes and clones them with their schedules, criteria and dictionaries, and lists
 * them for the logged-in technician's scope. It also finds which policy applies to a directory
 * user: checkPermission reads the user's DN, groups and primary group, and checkUserPermission
 * weighs the best OU match from checkDNPermission against the best group match from
 * checkGroupDNPermission, each filtered by checkPolicyLDAPCriteria. Two static caches hold the
 * technician and local-user policy ids, and getExcludedPoliciesCriteria uses them to hide those
 * two policies from most listings. Most methods log exceptions and return a default value instead
 * of throwing.
 */
package com.calvodex.adssp.server.configuration.policy;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.calvodex.ads.fw.iamapps.handler.IAMAppHandler;
import com.calvodex.adssp.server.api.idmf.IDMApplicationsDataProviderImpl;
import com.calvodex.adssp.server.api.idmf.IDMCAPDataProviderImpl;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer.PERMISSION;
import com.calvodex.adssp.server.common.FileAttachmentHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.mfa.SmartCardConfigHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.selfservice.GroupSubscriptionHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.GroupUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.util.file.FileUtil;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPAnalyzer;
import com.calvodex.idmf.fw.conditionalaccess.policies.ConditionalAccessSpecifier;
import com.calvodex.idmf.fw.util.IDMThreadLocal;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyHandler
{
	private static Logger logger = Logger.getLogger(PolicyHandler.class.getName());
	/**
	 * Regular expression that getCAPCriteria matches against the request URI; requests under the
	 * configuration or admin servlet paths skip conditional-access filtering of policy ids.
	 */
	private static final String EXCLUDE_URLS = "^(/ServletAPI/configuration/).*|^(/ServletAPI/admin/).*";
	/**
	 * Name of the technician policy row; getTechnicianPolicyID finds it by this name, and several
	 * listing queries exclude it by name.
	 */
	public static final String SSP_TECHNICIAN_POLICY = "SystemPolicy";
	/**
	 * Name given to the local user policy; listings also report it as that policy's DOMAIN_NAME,
	 * because the stored row has no domain.
	 */
	public static final String LOCAL_USER_POLICY = "localusers.domain";
	public static final String ALL_POLICIES = "AllPolicies";

	/**
	 * Cached technician policy id, where 0 means not yet found; getTechnicianPolicyID queries
	 * again on each call until a lookup succeeds.
	 */
	public static long adminPolicyId = 0l;
	/**
	 * Cached local user policy id, where 0 means unknown; fetchLocalUserPolicyId sets it back to 0
	 * on any failure, and getLocalUserPolicyID refetches only while the local user feature is
	 * enabled.
	 */
	public static Long localUserPolicyId = 0l;

	/**
	 * Creates the default policy for a domain from DOMAIN_NAME, OBJECT_GUID and DISTINGUISHED_NAME
	 * in prop. All four permission flags are on, and the single criteria row points at the domain
	 * object itself, so users anywhere under that domain can match it. Failures are only logged,
	 * so a caller cannot tell whether the policy was created.
	 */
	public static void addDefaultPolicy(Properties prop)
	{
		try
		{
			String domainName=prop.getProperty("DOMAIN_NAME");
			String objectGUID=prop.getProperty("OBJECT_GUID");
			String distinguishedName=prop.getProperty("DISTINGUISHED_NAME");

			DataObject dataObject=CommonUtil.getPersistence().constructDataObject();
			Row r= new Row("PolicyConfiguration");
			r.set("POLICY_NAME",domainName);
			r.set("RESET_PASSWORD","true");

			r.set("UNLOCK_ACCOUNT","true");
			r.set("SELF_UPDATE","true");

			r.set("CHANGE_PASSWORD","true");
			r.set("DOMAIN_NAME",domainName);
			// The audit columns record who made the change and when; getModifiedUsername falls
			// back to a fixed name when no credential is present.
			r.set("MODIFIED_BY", getModifiedUsername());
			r.set("MODIFIED_AT", System.currentTimeMillis());

			dataObject.addRow(r);

			Row criteriaRow=new Row("PolicyCriteria");
			// The child rows copy POLICY_ID from the parent row before it is stored, so all of
			// them are linked within this one DataObject and reach the database in the single add
			// below.
			criteriaRow.set("POLICY_ID",r.get("POLICY_ID"));
			criteriaRow.set("OBJECT_GUID",objectGUID);
			criteriaRow.set("DISTINGUISHED_NAME",distinguishedName);
			criteriaRow.set("DOMAIN_NAME",domainName);

			dataObject.addRow(criteriaRow);


			// Empty security-question settings row; its columns keep the table defaults.
			Row qaRow=new Row("SSPQASettings");
			qaRow.set("POLICY_ID",r.get("POLICY_ID"));
			dataObject.addRow(qaRow);
			
			Row layoutRow=new Row("PolicySULayout"); //Adding default layout row to DB.
			layoutRow.set("POLICY_ID",r.get("POLICY_ID"));
			layoutRow.set("LAYOUT_ID",new Long(1l)); //default layout is 1
			dataObject.addRow(layoutRow); 
			
			// Adds the default LDAP password-enforcer parameter rows for the new policy to the
			// same DataObject, so they are stored in the same add.
			PPEHandler.addDefaultLdapPpeParams(dataObject, PPEHandler.PPE_PARAMS_LDAP_KEYS, "PPE_CONS_CHAR_RULE_LDAP_ATTRIBUTE", r.get("POLICY_ID"));

			// Every built-in question in SSPBuildInQ is copied as an SSPSecretQues row for the new
			// policy; when that table is empty the policy starts with no questions.
			DataObject buildInObj=CommonUtil.getPersistence().get("SSPBuildInQ",(Criteria)null);

			for(Iterator it=buildInObj.getRows("SSPBuildInQ");it.hasNext();){
				Row buildInRow=(Row)it.next();

				Row questionRow=new Row("SSPSecretQues");
				questionRow.set("POLICY_ID",r.get("POLICY_ID"));
				questionRow.set("QUESTION_TEXT",(String)buildInRow.get("QUESTION_TEXT"));
				dataObject.addRow(questionRow);
			}

			// A single add stores the policy with its criteria, settings, layout, enforcer
			// parameters and questions.
			CommonUtil.getPersistenceLite().add(dataObject);
			// The follow-up handlers run only after the add has succeeded, because they refer to
			// the stored policy id; any of them throwing skips the rest but leaves the stored rows
			// in place.
			AdvancedPolicyHandler.addAPCRows((Long) r.get("POLICY_ID"));
			MFAConfigurationHandler.addAuthenticatorRows((Long) r.get("POLICY_ID"));
			MFAConfigurationHandler.assignUnMappedPolicies();
			// Grants five permissions by default; reset and unlock are covered through ENROLLMENT,
			// which is the same mapping addPolicyConfig uses for RESET_PASSWORD and
			// UNLOCK_ACCOUNT.
			PrivilegeAuthorizer.Handler.addPermissionInDefault((Long)r.get("POLICY_ID"), Arrays.asList(PERMISSION.CHANGE_PASSWORD, PERMISSION.SELF_UPDATE, PERMISSION.ENROLLMENT, PERMISSION.PERSONALIZE, PERMISSION.BACKUP_CODE) );
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in addDefaultPolicy", e);
		}
	}

	/**
	 * Creates the local user policy with every permission flag off and with no DOMAIN_NAME and no
	 * criteria row; fetchLocalUserPolicyId later finds it by that missing domain. Unlike
	 * addDefaultPolicy, a failure is rethrown.
	 */
	public static void addLocalUserPolicy() throws Exception
	{
		try
		{
			DataObject dataObject=CommonUtil.getPersistence().constructDataObject();
			Row r= new Row("PolicyConfiguration");
			r.set("POLICY_NAME",getLocalUserPolicyName());
			r.set("RESET_PASSWORD","false");

			r.set("UNLOCK_ACCOUNT","false");
			r.set("SELF_UPDATE","false");

			r.set("CHANGE_PASSWORD","false");
			r.set("MODIFIED_BY", getModifiedUsername());
			r.set("MODIFIED_AT", System.currentTimeMillis());

			dataObject.addRow(r);

			// The local user policy gets the same empty QA settings row and built-in question
			// copies as a domain default policy.
			Row qaRow=new Row("SSPQASettings");
			qaRow.set("POLICY_ID",r.get("POLICY_ID"));
			dataObject.addRow(qaRow);

			DataObject buildInObj=CommonUtil.getPersistence().get("SSPBuildInQ",(Criteria)null);

			for(Iterator it=buildInObj.getRows("SSPBuildInQ");it.hasNext();){
				Row buildInRow=(Row)it.next();

				Row questionRow=new Row("SSPSecretQues");
				questionRow.set("POLICY_ID",r.get("POLICY_ID"));
				questionRow.set("QUESTION_TEXT",(String)buildInRow.get("QUESTION_TEXT"));
				dataObject.addRow(questionRow);
			}

			// One enrollment row per default local-user authenticator, in array order: PRIORITY
			// runs from 1 upward, only the security-question authenticator starts enabled and none
			// is mandatory. For three ids with the security-question id second, priorities are 1,
			// 2, 3 and IS_ENABLED is false, true, false.
			for(int i = 0; i < MFAConfigurationHandler.LOCAL_USER_DEFAULT_AUTH.length; i++)
			{
				Long authId = MFAConfigurationHandler.LOCAL_USER_DEFAULT_AUTH[i];
				Row authRow = new Row("SSPEnrollmentSettings");
				authRow.set("POLICY_ID",r.get("POLICY_ID"));
				authRow.set("PRIORITY", i+1);
				authRow.set("AUTHENTICATOR_ID", authId);
				authRow.set("IS_ENABLED", authId.equals(MFAConfigurationHandler.SQA_VERIFICATION_ID));
				authRow.set("IS_MANDATORY", false);
				dataObject.addRow(authRow);
			}

			CommonUtil.getPersistenceLite().add(dataObject);

			// Refreshes the cached localUserPolicyId right after the add, so getLocalUserPolicyID
			// and getExcludedPoliciesCriteria see the new policy at once.
			fetchLocalUserPolicyId();
			AdvancedPolicyHandler.addLocalUserAPCRows((Long)r.get("POLICY_ID"));
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in addLocalUserPolicy", e);
			// The thrown message is a resource-bundle key for the caller to localize; the real
			// cause is only logged.
			throw new Exception("adssp.common.text.unexpected_error");
		}
	}

	/**
	 * Returns true when the policy setup needs attention: some domain DN in
	 * ADSMDomainGeneralDetails is not used as a DISTINGUISHED_NAME in any PolicyCriteria row, or
	 * some domain has more than one policy. With no domains, or when an exception comes before
	 * either case is found, it returns false.
	 */
	public static Boolean isPolicyUpdated()
	{
		Boolean check=false;
		try
		{
			JSONArray dnList=getDomainDnList();  // Here DN, is the DN of domains present in ADSMDomainGeneralDetails
			for(int i=0;i<dnList.length();i++)
			{

				JSONObject dnProps=dnList.getJSONObject(i);

				Criteria crit=new Criteria(Column.getColumn("PolicyCriteria","DISTINGUISHED_NAME"),dnProps.optString("DISTINGUISHED_NAME",null),QueryConstants.EQUAL,false);
				DataObject o=CommonUtil.getPersistence().get("PolicyCriteria",crit);
				// The first domain whose DN has no criteria row settles the answer, and the second
				// pass is skipped.
				if(o.isEmpty()){
					check=true;
					break;
				}
			}

			if(!check){
				int i;
				for(i=0;i<dnList.length();i++){
					JSONObject dnProps=dnList.getJSONObject(i);

					Criteria crit=new Criteria(Column.getColumn("PolicyConfiguration","DOMAIN_NAME"),dnProps.optString("NAME",null),QueryConstants.EQUAL,false);
					DataObject o=CommonUtil.getPersistence().get("PolicyConfiguration",crit);

					// A domain with two or more policies is enough to report true.
					if(o.size("PolicyConfiguration")>1)
					{
						check=true;
						break;
					}
				}
				// When the loop runs to the end, i equals the length and check stays false; an
				// early break leaves i smaller and check true.
				if(i==dnList.length())
					check=false;  
			}	

			return check;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in isPolicyUpdated", e);
		}
		return check;
	}

	/**
	 * Builds a NOT IN filter on POLICY_ID that hides the local user and technician policies. Both
	 * ids come from the caches, so when either lookup fails that slot holds 0 and only id 0 is
	 * excluded in its place.
	 */
	public static Criteria getExcludedPoliciesCriteria() 
	{
		Criteria criteria = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), new Long[] {getLocalUserPolicyID(), getTechnicianPolicyID()}, QueryConstants.NOT_IN, false);
		return criteria;
	}

	/**
	 * Builds the paged, searchable policy grid sorted by domain and then priority. Technicians who
	 * are not ADSSP users see only their own domain's policies; ADSSP users see every domain
	 * except the two special policies. Each row is also checked against
	 * DomainHandler.getDomainList before it is included.
	 */
	public static JSONArray getPolicyDetails(JSONObject navigationDetails, JSONObject searchDetails,ADSSPResourceBundle rb)
	{
		JSONArray policyDetails = new JSONArray();
		try
		{
			ArrayList domainlist=DomainHandler.getDomainList();

			Credential cred = AuthUtil.getUserCredential();
			Long loggedOnLoginId = cred.getLoginId();
			Criteria criteria=null;

			SelectQueryImpl sq= new SelectQueryImpl(Table.getTable("PolicyConfiguration"));
			sq.addSelectColumn(Column.getColumn("PolicyConfiguration","*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "PRIORITY"), true));

			// The inner join with ADSMDomainConfiguration drops any policy whose DOMAIN_NAME has
			// no domain row, which includes the local user policy whose domain is empty.
			sq.addJoin(new Join("PolicyConfiguration","ADSMDomainConfiguration",new String[]{"DOMAIN_NAME"},new String[]{"DOMAIN_NAME"},Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration","DOMAIN_DISPLAY_NAME"));

			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId)){
				String domainName=DomainHandler.getDomainName(loggedOnLoginId);
				criteria = new Criteria(Column.getColumn("PolicyConfiguration","DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false);
			}
			else{
				criteria = getExcludedPoliciesCriteria();
			}
			if(searchDetails!=null && searchDetails.length()!=0)
			{
				String[] searchColumns = {"POLICY_NAME","DOMAIN_NAME","DOMAIN_DISPLAY_NAME"};
				for(String column : searchColumns){
					String searchData = searchDetails.optString(column,"");
					// A search key that is present but holds an empty value adds no condition.
					if(searchDetails.has(column) && !searchData.equalsIgnoreCase(""))
					{
						String tableName="PolicyConfiguration";
						if(column.equalsIgnoreCase("DOMAIN_DISPLAY_NAME"))
							tableName="ADSMDomainConfiguration";

						// Search text is escaped with QueryUtil before the CONTAINS match;
						// DOMAIN_DISPLAY_NAME is matched on the joined domain table, the other two
						// on the policy table. Each matching key is ANDed to the scope criterion.
						Criteria searchcrit = new Criteria(Column.getColumn(tableName,column),QueryUtil.mickeyCriteriaEscape(searchData),QueryConstants.CONTAINS,false);
						if(criteria!=null)
							criteria = criteria.and(searchcrit);
						else
							criteria = searchcrit;
					}
				}
			}
			sq.setCriteria(criteria);

			if(navigationDetails !=null && navigationDetails.length() !=0)
			{
				// The total is counted with the full criterion but before any range is set;
				// START_COUNT and RECORDS_PER_PAGE are then read from navigationDetails, and a
				// missing key makes getInt throw, so the method returns an empty array.
				int totalRecords = QueryUtil.getQueryResultCount(sq);
				CommonUtil.getRangeforNavData(navigationDetails, totalRecords);
				sq.setRange(new Range(navigationDetails.getInt("START_COUNT"), navigationDetails.getInt("RECORDS_PER_PAGE")));
			}

			DataObject dataObj= CommonUtil.getPersistence().get(sq);
			int endCount = 0;
			if(!dataObj.isEmpty())
			{
				// One Properties object is reused for every row; contains relies on Hashtable
				// equality, so it matches only entries of domainlist that hold exactly the single
				// DOMAIN_NAME key with the same value.
				Properties props=new Properties();
				for (Iterator iterator = dataObj.getRows("PolicyConfiguration"); iterator.hasNext();) 
				{
					Row r=(Row)iterator.next();

					props.setProperty("DOMAIN_NAME",(String)r.get("DOMAIN_NAME"));
					if(domainlist.contains(props)){
						policyDetails.put(getPolicyPropsObj(r,rb));
					}
					// endCount counts every row on the page, including rows the domain-list filter
					// skipped, so the end count sent back can exceed the number of policies
					// returned.
					endCount++;
				}
			}
			if(navigationDetails !=null && navigationDetails.length()!=0){
				CommonUtil.setEndCntForNavData(navigationDetails, endCount);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getPolicyDetails", e);
		}
		return policyDetails;
	}

	/**
	 * Deletes a policy with its dependent data: schedules it owns through SchedulerConfiguration,
	 * shared schedules for which it is the last mapping, its authenticator configuration and then
	 * the PolicyConfiguration row matched by both id and domain. After that it disables
	 * application configurations left without a policy and clears dictionaries, smart-card
	 * settings and notification attachment folders. Errors come back as eSTATUS holding the
	 * exception message.
	 */
	public static JSONObject deletePolicy(Long policyId,String policyName,String domainName,ADSSPResourceBundle rb)throws Exception{
		JSONObject status = new JSONObject();
		try{
			if(policyId!=null){
				Criteria c=new Criteria(Column.getColumn("SchedulerConfiguration", "POLICY_ID"), policyId,QueryConstants.EQUAL);
				DataObject dataObj=CommonUtil.getPersistence().get("SchedulerConfiguration",c);
				for(Iterator iterator=dataObj.getRows("SchedulerConfiguration");iterator.hasNext();){
					Row r=(Row)iterator.next();
					c=new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), r.get("SCHEDULE_ID"),QueryConstants.EQUAL);
					// Each schedule linked to the policy in SchedulerConfiguration is removed by
					// its SCHEDULE_ID.
					CommonUtil.getPersistence().delete(c);
				}
				c=new Criteria(Column.getColumn("SSPSchedulerPolicyMapping", "POLICY_ID"), policyId,QueryConstants.EQUAL);
				dataObj=CommonUtil.getPersistence().get("SSPSchedulerPolicyMapping",c);
				for(Iterator iterator=dataObj.getRows("SSPSchedulerPolicyMapping");iterator.hasNext();){
					Row r=(Row)iterator.next();
					Long schId=(Long)r.get("SCHEDULE_ID");
					Criteria criteria = new Criteria(Column.getColumn("SSPSchedulerPolicyMapping", "SCHEDULE_ID"), schId,QueryConstants.EQUAL);
					// dataObj is reassigned inside the loop, but the iterator was taken from the
					// earlier result and keeps walking those rows.
					dataObj=CommonUtil.getPersistence().get("SSPSchedulerPolicyMapping",criteria);
					// A count of 1 means this policy is the only one mapped to the schedule, so
					// the schedule is removed; for example, schedule 5 mapped to policies 10 and
					// 11 gives a count of 2 and is kept when policy 10 is deleted.
					if(dataObj.size("SSPSchedulerPolicyMapping")==1){
						c=new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), r.get("SCHEDULE_ID"),QueryConstants.EQUAL);
						CommonUtil.getPersistence().delete(c);
					}	
				}
				MFAConfigurationHandler.removeAuthConfiguration(policyId);
				Criteria crit=new Criteria(Column.getColumn("PolicyConfiguration","DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false);
				crit=crit.and(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId,QueryConstants.EQUAL));
				CommonUtil.getPersistence().delete(crit);
				// Runs after the policy row is gone, so application configurations whose only
				// assignment was this policy now count as unassigned.
				new IDMApplicationsDataProviderImpl().checkAndDisableUnassignedConf();
				// The policy name is URI-encoded before it goes into the localized success
				// message.
				status.put("sSTATUS", MessageFormat.format(rb.getString("adssp.admin.policies.policy_config.policy_success_deleted"), StringUtil.encodeURIComponent(policyName)));
			}
			// These cleanups run after the success status was set; if one of them throws, the
			// catch adds eSTATUS, so the result can carry both keys although the policy row is
			// already deleted.
			PPEHandler.deleteAllDictsForPolicy(policyId);
			ArrayList policyList = new ArrayList();
			policyList.add(policyId);
			SmartCardConfigHandler.deleteAllSmartCardForPolicy(policyList);
			FileAttachmentHandler.deleteMailAttachmentFolder("notification", AdvancedPolicyHandler.getSavedFolders(policyId));
		}	
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in deletePolicy", e);
			status.put("eSTATUS", e.getMessage());
		}
		return status;
	}

	/**
	 * Returns false when policyId is the only policy in domainName and true when the domain has at
	 * least one other; on an exception it returns true.
	 */
	public static Boolean checkDeletePolicy(Long policyId, String domainName) throws Exception{
		try{
			Criteria crit=new Criteria(Column.getColumn("PolicyConfiguration","DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false);
			crit=crit.and(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId,QueryConstants.NOT_EQUAL));

			DataObject dataObj=CommonUtil.getPersistence().get("PolicyConfiguration",crit);

			if(dataObj.isEmpty())
				return false;
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in checkDeletePolicy", e);
		}
		return true;
	}

	/**
	 * For each application configuration mapped to this policy in SSPPSPolicies, checks whether
	 * this policy is its only mapping; if so it turns the application's host off and stores
	 * NO_POLICY_MAPPED set to true. It must run while the policy's SSPPSPolicies rows still exist,
	 * since both the lookup and the count depend on them.
	 */
	public static void disableMappedPolicy(Long policyId) {
		try{
			Criteria crit = new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("SSPPSPolicies", crit);

			if (!dO.isEmpty()) {
				Iterator it = dO.getRows("SSPPSPolicies");

				while(it.hasNext()) {
					Row row = (Row)it.next();
					Long appConfigId = (Long)row.get("APP_CONFIG_ID");
					crit = new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
					// dO is reassigned here, yet the iterator keeps walking the rows of the first
					// query.
					dO = CommonUtil.getPersistence().get("SSPPSPolicies", crit);

					// A count of 1 means no other policy keeps the application in use;
					// applications shared with other policies are left alone.
					if (dO.size("SSPPSPolicies") == 1) {
						JSONArray appConfigIds = new JSONArray();
						appConfigIds.put(appConfigId);
						IAMAppHandler.setHostStatus(appConfigIds, false);
						dO = CommonUtil.getPersistence().constructDataObject();
						Row r = new Row("ADSIAMAppConfigParams");
						r.set("APP_CONFIG_ID", appConfigId);
						r.set("PARAM_NAME", "NO_POLICY_MAPPED");
						r.set("PARAM_VALUE","true");
						dO.addRow(r);
						// Each disabled application gets its own add, so an exception part way
						// through leaves the earlier applications already disabled.
						CommonUtil.getPersistence().add(dO);
					}
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception in disableMappedPolicy", e);
		}
	}

	/**
	 * Inserts a new PolicyConfiguration row from the JSON keys that are table columns, each stored
	 * as a string, and returns the new id, or 0 if anything fails. Removing POLICY_ID first lets
	 * the persistence layer give the row a fresh id, and it also changes the caller's object. When
	 * updatePermission is true, every key whose value reads as true contributes an action name for
	 * the policy's permissions.
	 */
	public static Long addPolicyConfig(JSONObject prop, Boolean updatePermission)
	{
		Long policyId=new Long(0l);
		prop.remove("POLICY_ID");

		try
		{
			List<String> actionNamesList =  new ArrayList<String>();
			DataObject dataObject=CommonUtil.getPersistence().constructDataObject();
			TableDefinition tableDef=MetaDataUtil.getTableDefinitionByName("PolicyConfiguration");
			Row r= new Row("PolicyConfiguration");
			Iterator<String> keys=prop.keys();
			while(keys.hasNext())
			{
				String key=keys.next();
				// Keys that are not columns are not stored, but they can still grant a permission
				// in the check below.
				if(tableDef.hasColumn(key))
					r.set(key,prop.optString(key,null));

				// Boolean.valueOf of the string form is true only for "true" in any letter case;
				// for example true and "TRUE" count, while 1 and "yes" do not.
				if(updatePermission && Boolean.valueOf(String.valueOf(prop.get(key)))) {
					if(PERMISSION.has(key))
						actionNamesList.add(PERMISSION.valueOf(key).getActionName());
					else if("RESET_PASSWORD".equals(key) || "UNLOCK_ACCOUNT".equals(key))
						actionNamesList.add(PERMISSION.ENROLLMENT.getActionName());
				}
			}
			r.set("MODIFIED_BY", getModifiedUsername());			
			r.set("MODIFIED_AT", System.currentTimeMillis());

			dataObject.addRow(r);

			// Only the configuration row and default enforcer parameters are stored here;
			// criteria, question and enrollment rows are not created by this method.
			PPEHandler.addDefaultLdapPpeParams(dataObject, PPEHandler.PPE_PARAMS_LDAP_KEYS, "PPE_CONS_CHAR_RULE_LDAP_ATTRIBUTE", r.get("POLICY_ID"));

			CommonUtil.getPersistence().add(dataObject);
			policyId = (Long)r.get("POLICY_ID");
			// Permissions are written only after the row is stored, because they need the
			// generated policyId.
			if(updatePermission)
				PrivilegeAuthorizer.Handler.updatePolicyPermissions(policyId, actionNamesList);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in addPolicyConfig", e);
		}
		return policyId;
	}

	/**
	 * Updates a policy's columns from prop and then brings its permissions in line. The
	 * excluded-policies criterion means the technician and local user policies are never matched,
	 * so they cannot be changed here. SELF_UPDATE and CHANGE_PASSWORD present in prop are granted
	 * or revoked by their value; ENROLLMENT is granted when RESET_PASSWORD or UNLOCK_ACCOUNT is
	 * true in prop and revoked otherwise, even when neither key is given. Errors are only logged.
	 */
	public static void updatePolicyConfig(Long policyId, JSONObject prop, Long loggedInUserPolicyId, Hashtable aaaDetails) {
		try	{
			Criteria crit=new Criteria(Column.getColumn("PolicyConfiguration","POLICY_ID"),policyId,QueryConstants.EQUAL);
			crit=crit.and(getExcludedPoliciesCriteria());
			DataObject obj=CommonUtil.getPersistence().get("PolicyConfiguration", crit);

			// When the policy is missing or excluded there is no row to edit, and the later calls
			// on it throw into the catch, leaving the database unchanged.
			Row r=obj.getFirstRow("PolicyConfiguration");
			TableDefinition tableDef=MetaDataUtil.getTableDefinitionByName("PolicyConfiguration");

			ArrayList<String> actionNamesList = new ArrayList<String>();
			ArrayList<String> removeAccessList = new ArrayList<String>();
			Boolean isEnrollmentPermited = false;
			Iterator<String> keys=prop.keys();

			while(keys.hasNext())
			{
				String key=keys.next();
				if(tableDef.hasColumn(key))
				{
					String columnType=r.getColumnType(key);
					// Character columns get the string form, so a JSON boolean true is stored as
					// "true"; other column types take the raw JSON value.
					if(columnType.equals("NCHAR") || columnType.equals("SCHAR") || columnType.equals("CHAR"))
						r.set(key,String.valueOf(prop.get(key)));
					else
						r.set(key,prop.get(key));

					// Only these two flags map one-to-one to permissions here; other permission
					// constants present in prop are stored as columns without changing any
					// permission.
					if(key.equals(PERMISSION.SELF_UPDATE.name()) || key.equals(PERMISSION.CHANGE_PASSWORD.name())) {
						if(Boolean.valueOf(String.valueOf(prop.get(key))))
							actionNamesList.add(PERMISSION.valueOf(key).getActionName());
						else
							removeAccessList.add(PERMISSION.valueOf(key).getActionName());
					}

					if ((key.equals("RESET_PASSWORD") || key.equals("UNLOCK_ACCOUNT")) && Boolean.valueOf(String.valueOf(prop.get(key)))) {
						isEnrollmentPermited = true;
					}
				}
			}

			r.set("MODIFIED_BY", getModifiedUsername());
			r.set("MODIFIED_AT", System.currentTimeMillis());
			// The row is written before permissions are touched, so a failure in the permission
			// calls leaves the new flags stored with the old permissions.
			obj.updateRow(r);		
			CommonUtil.getPersistence().update(obj);

			// For example, RESET_PASSWORD false with UNLOCK_ACCOUNT true grants enrollment, while
			// prop holding only SELF_UPDATE true grants self update and revokes enrollment.
			if(isEnrollmentPermited)
			{
				actionNamesList.add(PERMISSION.ENROLLMENT.getActionName());
			}
			else
			{
				removeAccessList.add(PERMISSION.ENROLLMENT.getActionName());
			}

			if(actionNamesList.size() > 0)
			{
				PrivilegeAuthorizer.Handler.updatePolicyPermissions(policyId, actionNamesList);
				// When the edited policy is the caller's own, the FEATURE_BASED_ACTION_ID list in
				// aaaDetails is changed in place, so the current session sees the new actions
				// without logging in again; addAll can put an id there twice.
				if(aaaDetails !=null && policyId.equals(loggedInUserPolicyId))
				{
					List<Long> actionIds = PrivilegeAuthorizer.Handler.getActionIdList(actionNamesList);
					List featueActions = (List)(aaaDetails.get("FEATURE_BASED_ACTION_ID"));
					featueActions.addAll(actionIds);
				}
			}

			if(removeAccessList.size() > 0)
			{
				List<Long> actionIdList = PrivilegeAuthorizer.Handler.getActionIdList(removeAccessList);
				PrivilegeAuthorizer.Handler.removePrivilegeAccess(policyId, actionIdList);
				// Removing with removeAll drops every copy of each revoked action id from the
				// session's list.
				if(aaaDetails !=null && policyId.equals(loggedInUserPolicyId))
				{
					List<Long> actionIds = PrivilegeAuthorizer.Handler.getActionIdList(removeAccessList);
					List featueActions = (List)(aaaDetails.get("FEATURE_BASED_ACTION_ID"));
					featueActions.removeAll(actionIds);
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in updatePolicyConfig", e);
		}
	}


	/**
	 * Only for option "update" does it delete the policy's PolicySULayout rows; any other option
	 * does nothing, and a null option throws into the catch. It uses the framework CommonUtil's
	 * persistence rather than the one in this package.
	 */
	public static void delThisOpt(String option,Long policyId)
	{
		try
		{
			if(option.equals("update"))
			{
				Criteria cusCri = new Criteria(Column.getColumn("PolicySULayout","POLICY_ID"), policyId, QueryConstants.EQUAL);
				DataObject cusObj = (DataObject) com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("PolicySULayout", cusCri);
				if(!cusObj.isEmpty())
				{
					com.calvodex.ads.fw.util.CommonUtil.getPersistence().delete(cusCri); 
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in delThisOpt", e);
		}
	}

	/**
	 * Reports whether another policy already uses policyName. A policyID of 0 means a new policy,
	 * so every row counts; any other id is excluded, so saving a policy under its current name is
	 * not treated as a clash.
	 */
	public static boolean isAlreadyExists(String policyName,Long policyID) 
	{
		String tableName="PolicyConfiguration";

		try
		{
			String columnName="POLICY_NAME";
			Criteria crit = new Criteria(Column.getColumn(tableName, columnName), policyName, QueryConstants.EQUAL);
			// policyID is unboxed for the comparison; a null id throws, which the catch below
			// turns into true.
			if(policyID != 0)
			{
				crit = crit.and(new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyID, QueryConstants.NOT_EQUAL));
			}

			DataObject obj=CommonUtil.getPersistence().get(tableName,crit);
			if(!obj.isEmpty())
				return true;
			else
				return false;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"::Exception in the isAlreadyExists:: "+e.getMessage());
		}
		return true; //on failure the policy name is treated as already existing
	}

	/**
	 * Returns true when at least one domain in ADSMDomainGeneralDetails has more than one policy,
	 * and false when none does, when there are no domains or on error.
	 */
	public static boolean isSortAllowed()
	{
		try
		{
			DataObject obj=CommonUtil.getPersistence().get("ADSMDomainGeneralDetails",(Criteria)null);
			if(!obj.isEmpty())
			{
				JSONArray dnList=getDomainDnList(); 
				for(int i=0;i<dnList.length();i++)
				{

					JSONObject dnProps=dnList.getJSONObject(i);
					Criteria crit=new Criteria(Column.getColumn("PolicyConfiguration","DOMAIN_NAME"),dnProps.optString("NAME",null),QueryConstants.EQUAL,false);
					DataObject o=CommonUtil.getPersistence().get("PolicyConfiguration",crit);
					if(o.size("PolicyConfiguration")>1)
						return true;
				}
				return false;
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception in isSortAllowed", ex);
		}
		return false;
	}

	/**
	 * Sets PRIORITY from a map keyed by the policy id as a string, for every policy in the
	 * caller's scope. If any policy in scope has no key, it returns false before anything is
	 * written; keys for policies outside the scope are ignored. On an exception it still returns
	 * true.
	 */
	public static boolean setPolicyPriority(JSONObject policyPriorityMap)
	{
		try
		{
			Credential cred = AuthUtil.getUserCredential();
			Long loggedOnLoginId = cred.getLoginId();
			Criteria criteria=null;

			// Same scope rule as the listings: a technician outside the ADSSP role may reorder
			// only their own domain's policies.
			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId)){
				String domainName=DomainHandler.getDomainName(loggedOnLoginId);
				criteria = new Criteria(Column.getColumn("PolicyConfiguration","DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false);	
			}
			else{
				criteria =getExcludedPoliciesCriteria();
			}

			DataObject dObj = CommonUtil.getPersistence().get("PolicyConfiguration",criteria);

			for(Iterator it = dObj.getRows("PolicyConfiguration"); it.hasNext();)
			{
				Row r = (Row)it.next();
				String policyId = r.get("POLICY_ID").toString();

				// For example, with policies 10, 11 and 12 in scope, a map holding only "10" and
				// "11" returns false and saves nothing; a map also holding "12" and "99" updates
				// the three and ignores "99".
				if(!policyPriorityMap.has(policyId))
				{
					return false;	
				}

				// A value that is not a number makes getInt throw; the catch then returns true
				// with nothing written, because the update below is never reached.
				r.set("PRIORITY",policyPriorityMap.getInt(policyId));
				dObj.updateRow(r);
			}

			CommonUtil.getPersistence().update(dObj);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in setPolicyPriority", e);
		}
		return true;
	}

	/**
	 * Rebuilds a policy's PolicyCriteria rows from the selected group and OU GUIDs of one domain.
	 * On "update" the old criteria are deleted at once, on their own, before the new rows are
	 * built; if building or storing fails afterwards, the policy is left with no criteria rows.
	 */
	public static void addOrUpdatePolicyCri(Long policyId,String method,String domainName,String []groupGuids,String []ouGuids, Long loginId, String dontInherit)
	{
		try
		{
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			Criteria c=new Criteria(Column.getColumn("ADSMDomainGeneralDetails","NAME"),domainName,QueryConstants.EQUAL,false);
			DataObject o=CommonUtil.getPersistence().get("ADSMDomainGeneralDetails",c);
			// The domain's general-details row supplies the domain GUID and DN that
			// updateOUPolicyCriteriaDO needs for the domain-root case.
			Row domainRow=o.getRow("ADSMDomainGeneralDetails");

			if(method.equalsIgnoreCase("update"))
			{
				Criteria crit= new Criteria(Column.getColumn("PolicyCriteria", "POLICY_ID"), policyId, QueryConstants.EQUAL,false);
				CommonUtil.getPersistence().delete(crit);
			}
			updateGRPPolicyCriteriaDO(obj,groupGuids,domainName,policyId);

			// Only the value "1" turns on don't-inherit; any other value, "0" included, leaves it
			// off, and a null value throws into the catch after the criteria were already deleted.
			boolean isDontInheritEnabled = dontInherit.equalsIgnoreCase("1");
			updateOUPolicyCriteriaDO(obj,ouGuids,domainName,policyId,loginId,domainRow, isDontInheritEnabled);

			// Groups are added before OUs, and both sets of new rows reach the database in this
			// one update.
			CommonUtil.getPersistence().update(obj);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in addOrUpdatePolicyCri", e);
		}
	}

	/**
	 * Adding OU policy criteria rows for the selected OUs to the DO
	 * @param obj
	 * @param ouGuids
	 * @param domainName
	 * @param policyId
	 * @param loginId
	 * @param domainRow --> DO row of the ADSMDomainGeneralDetails table
	 * @param isDontInheritEnabled
	 */
	public static void updateOUPolicyCriteriaDO(DataObject obj,String [] ouGuids,String domainName,Long policyId, Long loginId, Row domainRow, boolean isDontInheritEnabled) throws SQLException
	{
		// Adds an OU criteria row for each selected GUID found in ADSMOUDetails, querying 100
		// GUIDs per batch. When the domain's own GUID is selected, a domain-root row is added
		// first, and the method stops there if that is the only selection or inheritance is on;
		// with don't-inherit on, the other OUs are still added one by one. It opens its own
		// database connection and closes it in finally.
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		Connection conn = relationalAPI.getConnection();
		DataSet ouSet = null;

		try
		{
			String domainGuid= (String)domainRow.get("OBJECT_GUID");

			int invalidOUsCount=0;

			if(ouGuids!=null && ouGuids.length>0)
			{
				ArrayList selOUsGuids = new ArrayList(Arrays.asList(ouGuids));

				// The domain GUID is matched against the root GUID from ADSMDomainGeneralDetails,
				// not against the OU table.
				if(selOUsGuids.contains(domainGuid))
				{
					Row row=new Row("PolicyCriteria");
					row.set("POLICY_ID",policyId);
					row.set("OBJECT_GUID",domainRow.get("OBJECT_GUID"));
					row.set("DISTINGUISHED_NAME",domainRow.get("DISTINGUISHED_NAME"));
					row.set("DOMAIN_NAME",domainName);
					row.set("OBJECT_CLASS","OU");
					obj.addRow(row);
					if(selOUsGuids.size()==1 || !isDontInheritEnabled)
						return;
				}

				String ouTable="ADSMOUDetails";
				int totalIterationCount = ouGuids.length/100;   // Since we are retrieving data's for 100 OUs' in each iteration.
				int endIndexCount = totalIterationCount > 0 ? 99 : (ouGuids.length%100)-1;
				int currentIteration = 0;
				boolean executeQuery= true ;

				// Batches for 250 GUIDs: 250/100 gives two full batches, 0 to 100 and 100 to 200;
				// after the second, the count of full batches equals currentIteration, the
				// remainder of 50 sets endIndexCount to 49 and one more pass covers 200 to 250.
				// With 40 GUIDs there is no full batch, so the single first pass covers 0 to 40;
				// with exactly 200 there is no third pass.
				while( totalIterationCount>0 || executeQuery)
				{
					int startIndex = currentIteration * 100;
					int endIndex = startIndex+endIndexCount+1;
					String[] requiredOUs = Arrays.copyOfRange(ouGuids, startIndex, endIndex);

					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ouTable));
					Criteria guidCriteria = new Criteria(Column.getColumn(ouTable,"OBJECT_GUID"), requiredOUs, QueryConstants.IN);
					selectQuery.setCriteria(guidCriteria);
					selectQuery.addSelectColumn(Column.getColumn(ouTable,"OBJECT_GUID"));
					selectQuery.addSelectColumn(Column.getColumn(ouTable,"DISTINGUISHED_NAME"));

					// The batch's GUIDs are matched with IN; GUIDs absent from ADSMOUDetails
					// return no row, so they are neither added nor counted as invalid.
					ouSet = relationalAPI.executeQuery(selectQuery,conn);
					while(ouSet.next()){

						String ouDN = (String)ouSet.getValue("DISTINGUISHED_NAME");
						String objectGuid=(String)ouSet.getValue("OBJECT_GUID");

						// Only OUs found with a null DN are counted as invalid, and that count is
						// just logged.
						if(ouDN !=null){
							Row row=new Row("PolicyCriteria");
							row.set("POLICY_ID",policyId);
							row.set("OBJECT_GUID", objectGuid);
							row.set("DISTINGUISHED_NAME",ouDN);
							row.set("DOMAIN_NAME",domainName);
							row.set("OBJECT_CLASS","OU");
							obj.addRow(row);
						}
						else{
							invalidOUsCount++;
						}
					}
					totalIterationCount--;
					currentIteration++;
					executeQuery = false;

					if(totalIterationCount == 0 && currentIteration == (ouGuids.length / 100)) {
						int remainingOus = ouGuids.length % 100;
						if(remainingOus > 0) {
							endIndexCount = remainingOus - 1;
							executeQuery = true;
						}
					}	
				}
				logger.log(Level.INFO, "Invalid OUs Count is :: "+invalidOUsCount);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in updateOUPolicyCriteriaDO", e);
		}
		finally 
		{
			CommonUtil.closeResources(ouSet, conn);
		}

	}

	/**
	 * Adding group policy criteria rows for the selected groups to the DO
	 * @param obj
	 * @param groupGuids
	 * @param domainName
	 * @param policyId
	 */
	public static void updateGRPPolicyCriteriaDO(DataObject obj,String [] groupGuids,String domainName,Long policyId)
	{
		// Adds a GROUP criteria row for each selected GUID that OUUtil.getGroupProp returns data
		// for, storing the group's DN_STRING as the criterion DN. GUIDs without data are skipped
		// without notice, a repeated GUID adds a repeated row, and a null or empty array adds
		// nothing.
		try
		{
			if(groupGuids!=null && groupGuids.length>0)
			{
				JSONObject grpData =OUUtil.getGroupProp(domainName,"OBJECT_GUID", groupGuids,new ArrayList<>(Arrays.asList(new String[]{"DN_STRING"})));

				for(String groupGuid : groupGuids)
				{
					if(grpData.has(groupGuid))
					{
						Row row=new Row("PolicyCriteria");
						row.set("POLICY_ID",policyId);
						row.set("OBJECT_GUID", groupGuid);
						row.set("DISTINGUISHED_NAME",grpData.getJSONObject(groupGuid).optString("DN_STRING",null));
						row.set("DOMAIN_NAME",domainName);
						row.set("OBJECT_CLASS","GROUP");
						obj.addRow(row);
					}
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in updateGRPPolicyCriteriaDO", e);
		}
	}

	/**
	 * Returns the SSPPolicies row for the pair of ids under "policy", stored as the Row object
	 * itself, and the SSPPolicyDetails properties under "policyProps". When several detail rows
	 * match, each overwrites the last, so only the final row's name and value remain.
	 */
	public static JSONObject getPolicyInfo(Long policyConfigId,Long policyId){
		JSONObject jObj=new JSONObject();
		try{
			Criteria crit=new Criteria(Column.getColumn("SSPPolicies","POLICYCONFIG_ID"),policyConfigId,QueryConstants.EQUAL);
			crit = crit.and(Column.getColumn("SSPPolicies","POLICY_ID"),policyId,QueryConstants.EQUAL);
			DataObject obj=CommonUtil.getPersistence().get("SSPPolicies", crit);
			if(!obj.isEmpty()){
				jObj.put("policy",obj.getFirstRow("SSPPolicies"));
			}
			Criteria c=new Criteria(Column.getColumn("SSPPolicyDetails","POLICYCONFIG_ID"),policyConfigId,QueryConstants.EQUAL);
			c=c.and(Column.getColumn("SSPPolicyDetails","POLICY_ID"),policyId,QueryConstants.EQUAL);
			DataObject o=CommonUtil.getPersistence().get("SSPPolicyDetails",c);
			if(!o.isEmpty()){
				JSONObject policyProps=new JSONObject();
				for(Iterator it=o.getRows("SSPPolicyDetails");it.hasNext();){
					Row r=(Row)it.next();
					policyProps.put("PWD_TYPE",r.get("PROPERTY_NAME"));
					policyProps.put("PWD_VALUE",r.get("PROPERTY_VALUE"));
				}
				jObj.put("policyProps",policyProps);
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in getPolicyInfo", e);
		}
		return jObj;
	}

	/**
	 * Returns the first policy, by ascending PRIORITY, of the caller's own domain, or for ADSSP
	 * users of the domain flagged IS_DEFAULT_DOMAIN with the two special policies excluded.
	 * Returns 0 when no policy or default domain is found, or on any error.
	 */
	public static Long getDefaultDomainPolicyID() //Return the default domain policy id
	{
		Long policyId=new Long(0l);

		try
		{
			Credential cred = AuthUtil.getUserCredential();
			Long loggedOnLoginId = cred.getLoginId();
			Criteria criteria=null;

			SelectQueryImpl sq= new SelectQueryImpl(Table.getTable("PolicyConfiguration"));

			sq.addSelectColumn(Column.getColumn("PolicyConfiguration","*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "PRIORITY"), true));

			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId)){
				String domainName=DomainHandler.getDomainName(loggedOnLoginId);
				criteria = new Criteria(Column.getColumn("PolicyConfiguration","DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false);
			}
			else{
				Criteria crit = new Criteria(Column.getColumn("ADSMDomainConfiguration","IS_DEFAULT_DOMAIN"),"true",QueryConstants.EQUAL,false);
				DataObject obj = CommonUtil.getPersistence().get("ADSMDomainConfiguration",crit);
				Row r=obj.getFirstRow("ADSMDomainConfiguration");

				criteria = new Criteria(Column.getColumn("PolicyConfiguration","DOMAIN_NAME"),r.get("DOMAIN_NAME") ,QueryConstants.EQUAL,false);
				criteria = criteria.and(getExcludedPoliciesCriteria());
			}
			sq.setCriteria(criteria);

			DataObject dataObj= CommonUtil.getPersistence().get(sq);
			Row row=dataObj.getFirstRow("PolicyConfiguration");
			policyId=(Long)row.get("POLICY_ID");
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getDefaultDomainPolicyID", e);
		}
		return policyId;
	}

	/**
	 * Returns the technician policy id, querying by name only while the cache still holds 0; a
	 * failed lookup is logged and 0 is returned, and the next call tries again.
	 */
	public static Long getTechnicianPolicyID()
	{
		try 
		{
			if(adminPolicyId==0l)
			{
				Criteria criteria = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_NAME"), SSP_TECHNICIAN_POLICY, QueryConstants.EQUAL, false);
				DataObject dataObj= DBUtil.getDataObject("PolicyConfiguration", criteria);
				Row row=dataObj.getFirstRow("PolicyConfiguration");
				adminPolicyId=(Long)row.get("POLICY_ID");
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception occurred :: ", e);
		}
		return adminPolicyId;
	}

	/**
	 * Compares the given id to the cached technician id; a null policyId throws.
	 */
	public static Boolean isTechnicianPolicyID(Long policyId) 
	{
		return policyId.equals(getTechnicianPolicyID());
	}
	
	public static String getLocalUserPolicyName(){
		return LOCAL_USER_POLICY;
	}
	
	/**
	 * Calling equals on the cached id means a null policyId simply gives false.
	 */
	public static Boolean isLocalUserPolicyID(Long policyId){
		return getLocalUserPolicyID().equals(policyId);
	}

	/**
	 * Finds the local user policy as the first row with no DOMAIN_NAME whose name is not the
	 * technician policy, and stores its id in the cache. When nothing matches or the query fails,
	 * the cache is reset to 0.
	 */
	public static void fetchLocalUserPolicyId()
	{
		try 
		{
			Criteria criteria = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_NAME"), SSP_TECHNICIAN_POLICY, QueryConstants.NOT_EQUAL, false);
			criteria = criteria.and(new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), null, QueryConstants.EQUAL, false));
			DataObject dataObj= DBUtil.getPersistence().get("PolicyConfiguration", criteria);
			Row row=dataObj.getFirstRow("PolicyConfiguration");
			localUserPolicyId=(Long)row.get("POLICY_ID");
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception occurred :: fetchLocalUserPolicyId ", e.getMessage());
			localUserPolicyId = 0l;
		}
	}
	
	/**
	 * Refetches only when the local user feature is enabled and the cache is 0; otherwise the
	 * cached value is returned as it is, which may be 0.
	 */
	public static Long getLocalUserPolicyID(){
		if(ADSSPPersUtil.isLocalUserFeatureEnabled() && localUserPolicyId == 0l){
			fetchLocalUserPolicyId();
		}
		return localUserPolicyId;
	}

	/**
	 *this method is to return all listed policyIds for a domain
	 * @param domainName
	 * @return
	 */
	public static JSONArray getDomainPolicyIDs(String domainName){
		// Collects the ids of one domain's policies with the two special policies left out; an
		// empty array means no match or an error.
		JSONArray policyIds = new JSONArray();

		try{
			Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration","DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false);
			crit = crit.and(getExcludedPoliciesCriteria());
			DataObject obj = CommonUtil.getPersistence().get("PolicyConfiguration", crit);
			if(!obj.isEmpty())
			{
				for(Iterator it=obj.getRows("PolicyConfiguration");it.hasNext();)
				{
					Row r=(Row)it.next();
					policyIds.put(r.get("POLICY_ID"));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getDomainPolicyIDs", e);
		}
		return policyIds;
	}

	/**
	 * A missing policy and a failed query both give false.
	 */
	public static Boolean isPolicyPresent(Long policyId){
		Boolean isPolicyPresent = false;
		try{
			Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration","POLICY_ID"),policyId,QueryConstants.EQUAL,false);
			DataObject obj = CommonUtil.getPersistence().get("PolicyConfiguration", crit);

			if(!obj.isEmpty()){
				isPolicyPresent= true;
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in isPolicyPresent", e);
		}
		return isPolicyPresent;
	}

	/**
	 * Fills domainPolicyProps for editing one policy: the summary under OPEN_POLICY_CONFIG, the OU
	 * and group criteria lists, and SEL_DOMAIN_DATA with the domain name, GUID and don't-inherit
	 * flag. ouParam and grpParam name the result columns read for OU rows and for group rows. The
	 * left joins keep criteria rows whose OU or group is no longer in the directory tables.
	 */
	public static void getDomainPolicyProps(Long policyId,org.json.JSONObject domainPolicyProps,String ouParam,String grpParam,ADSSPResourceBundle rb){

		ArrayList OUList= new ArrayList();
		ArrayList OuGuidList= new ArrayList();
		ArrayList GroupList= new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;

		JSONObject selDomainData=new JSONObject();
		try{
			Criteria crit=new Criteria(Column.getColumn("PolicyConfiguration","POLICY_ID"),policyId,QueryConstants.EQUAL,false);
			DataObject obj=CommonUtil.getPersistence().get("PolicyConfiguration", crit);

			domainPolicyProps.put("OPEN_POLICY_CONFIG", getPolicyPropsObj(obj.getFirstRow("PolicyConfiguration"),rb));
			String domainName = (String)obj.getFirstValue("PolicyConfiguration","DOMAIN_NAME");
			// Groups are kept in a table per domain, so the join target is resolved from the
			// policy's domain name.
			String groupTN=DomainUtil.getDomainGroupTableName(domainName);

			SelectQueryImpl sq= new SelectQueryImpl(Table.getTable("PolicyCriteria"));

			Join ouJoin = new Join("PolicyCriteria","ADSMOUDetails",new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},Join.LEFT_JOIN);
			Join groupJoin = new Join("PolicyCriteria",groupTN,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},Join.LEFT_JOIN);

			sq.addJoin(ouJoin);
			sq.addJoin(groupJoin);

			sq.addSelectColumn(Column.getColumn("PolicyCriteria", "OBJECT_GUID"));

			sq.addSelectColumn(Column.getColumn("PolicyCriteria", "OBJECT_CLASS"));
			sq.addSelectColumn(Column.getColumn("PolicyCriteria", "POLICY_ID"));
			sq.addSelectColumn(Column.getColumn("PolicyCriteria", "DISTINGUISHED_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
			sq.addSelectColumn(Column.getColumn(groupTN, "OBJECT_GUID"));

			crit=new Criteria(Column.getColumn("PolicyCriteria", "POLICY_ID"), policyId,QueryConstants.EQUAL,false);
			sq.setCriteria(crit);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet =  relationalAPI.executeQuery(sq,connection);

			while(dataSet.next())
			{
				// Any OBJECT_CLASS other than OU, a null one included, is listed as a group.
				if("OU".equalsIgnoreCase((String)dataSet.getValue("OBJECT_CLASS")))
				{
					OUList.add((String)dataSet.getValue(ouParam));
					OuGuidList.add((String)dataSet.getValue("OBJECT_GUID"));
				}
				else
				{
					GroupList.add((String)dataSet.getValue(grpParam));
				}
			}

			selDomainData.put("DOMAIN_NAME", domainName);
			domainPolicyProps.put("OU_GUID_LIST", OuGuidList);
			selDomainData.put("OBJECT_GUID", DomainHandler.getDomainGUID(domainName));
			// The don't-inherit flag is true for any stored value other than "0".
			selDomainData.put("DONT_INHERIT_OUS", !AdvancedPolicyHandler.getRequiredPCValue(policyId, "DONT_INHERIT_OUS", "SSPPolicyGeneral").equals("0"));
			domainPolicyProps.put("OU_LIST", OUList);
			domainPolicyProps.put("OU_GUID_LIST", OuGuidList);
			domainPolicyProps.put("GROUP_LIST", GroupList);
			domainPolicyProps.put("SEL_DOMAIN_DATA", selDomainData);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in getDomainPolicyProps", e);
		}
		finally 
		{
			DBUtil.closeQuietly(connection, dataSet);
		}
	}

	/**
	 * Returns the policy's plain summary with its permission flags as booleans; a missing policy
	 * or an error gives an empty or partial object.
	 */
	public static JSONObject getPolicyConfigProps(Long policyId){
		JSONObject policyProps=new JSONObject();

		try{
			Criteria crit=new Criteria(Column.getColumn("PolicyConfiguration","POLICY_ID"),policyId,QueryConstants.EQUAL,false);
			DataObject obj=CommonUtil.getPersistence().get("PolicyConfiguration", crit);

			policyProps= getPolicyPropsObj(obj.getFirstRow("PolicyConfiguration"));
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in getPolicyConfigProps", e);
		}
		return policyProps;
	}

	/**
	 * Lists every row of ADSMDomainGeneralDetails as an object with DISTINGUISHED_NAME and NAME;
	 * on error the list is empty, so isPolicyUpdated and isSortAllowed then report false.
	 */
	private static JSONArray getDomainDnList()
	{
		JSONArray domainDNList=new JSONArray();

		try
		{
			DataObject obj=CommonUtil.getPersistence().get("ADSMDomainGeneralDetails",(Criteria)null);
			if(!obj.isEmpty())
			{
				for(Iterator it=obj.getRows("ADSMDomainGeneralDetails");it.hasNext();)
				{
					JSONObject dnProps=new JSONObject();
					Row r=(Row)it.next();
					dnProps.put("DISTINGUISHED_NAME",r.get("DISTINGUISHED_NAME"));
					dnProps.put("NAME", r.get("NAME"));
					domainDNList.put(dnProps);
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in getDomainDnList", e);
		}
		return domainDNList;
	}

	/**
	 * Builds the display object for one policy row: the domain display name, with the domain name
	 * when no display name is mapped; MODIFIED_AT in the caller's own date format, or "-" when it
	 * is 0; MODIFIED_BY translated to a display form; the four permission flags; and a
	 * comma-joined list of the localized labels of the enabled ones.
	 */
	private static JSONObject getPolicyPropsObj(Row r,ADSSPResourceBundle rb) {
		JSONObject policyProps = new JSONObject();

		try
		{
			String[] policyPermissions = new String[] {"RESET_PASSWORD", "UNLOCK_ACCOUNT", "SELF_UPDATE", "CHANGE_PASSWORD"};
			String[] policyPermissionsKey = new String[] {"adssp.common.text.reset_pwd", "adssp.common.text.unlock", "adssp.common.text.self_update", "adssp.common.text.change_password"};
			JSONObject domNameVSDomDispName = DomainUtil.getDomainNameVSDomainDispNameMap();

			// A row with a null DOMAIN_NAME, such as the local user policy, throws here, and the
			// catch returns an empty object.
			String domainName = r.get("DOMAIN_NAME").toString();
			policyProps.put("POLICY_ID",(Long)r.get("POLICY_ID"));
			policyProps.put("POLICY_NAME",(String)r.get("POLICY_NAME"));
			policyProps.put("DOMAIN_NAME",domainName);
			policyProps.put("DOMAIN_DISPLAY_NAME", domNameVSDomDispName.optString(domainName,domainName));
			policyProps.put("PRIORITY", (Integer)r.get("PRIORITY"));

			Long lastModifiedTime = (Long)r.get("MODIFIED_AT");
			Long loginId = AuthUtil.getUserCredential().getLoginId();

			JSONObject customDateFormat = TimeZoneUtil.getCustomDateFormat(loginId);
			String formattedValue = lastModifiedTime != 0l ? TimeZoneUtil.getTimeInCustomFormat(lastModifiedTime, (JSONObject)customDateFormat, rb) : "-";
			String lastModifiedBy = (String)r.get("MODIFIED_BY");
			lastModifiedBy = !StringUtil.isEmpty(lastModifiedBy) ? CommonUtil.adSelfServiceUserDomainNameTranslation(lastModifiedBy) : null;
			policyProps.put("MODIFIED_BY", (String)lastModifiedBy);
			policyProps.put("MODIFIED_AT", formattedValue);

			String policyPermissionString = "";

			// For example, RESET_PASSWORD "true", UNLOCK_ACCOUNT "false", SELF_UPDATE "true" and
			// CHANGE_PASSWORD null give the reset and self-update labels joined by ", ";
			// parseBoolean treats null as false.
			for(int i = 0; i < policyPermissions.length; i++) 
			{
				String permission = policyPermissions[i];
				policyProps.put(permission, Boolean.parseBoolean((String)r.get(permission)));

				if(policyProps.getBoolean(permission)) 
				{
					if(!policyPermissionString.equals(""))
					{
						policyPermissionString += ", ";	
					}
					policyPermissionString += rb.getString(policyPermissionsKey[i]);
				}
			}
			policyProps.put("POLICY_PERMISSION_STRING", policyPermissionString);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in getPolicyPropsObj", e);
		}
		return policyProps;
	}

	/**
	 * Plain form without localization or audit fields; permission columns that are null or not
	 * "true" come back as false.
	 */
	private static JSONObject getPolicyPropsObj(Row r) {
		JSONObject policyProps = new JSONObject();
		try{
			policyProps.put("POLICY_ID",(Long)r.get("POLICY_ID"));
			policyProps.put("POLICY_NAME",(String)r.get("POLICY_NAME"));
			policyProps.put("RESET_PASSWORD",Boolean.parseBoolean((String)r.get("RESET_PASSWORD")));
			policyProps.put("UNLOCK_ACCOUNT",Boolean.parseBoolean((String)r.get("UNLOCK_ACCOUNT")));
			policyProps.put("SELF_UPDATE",Boolean.parseBoolean((String)r.get("SELF_UPDATE")));
			policyProps.put("CHANGE_PASSWORD",Boolean.parseBoolean((String)r.get("CHANGE_PASSWORD")));
			policyProps.put("DOMAIN_NAME",(String)r.get("DOMAIN_NAME"));
			policyProps.put("PRIORITY",(Integer)r.get("PRIORITY"));
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in getPolicyPropsObj", e);
		}
		return policyProps;
	}

	/**
	 * To get the new policy priority for a particular domain
	 * @param domainName
	 * @return
	 */
	public static int getNewPolicyPriority(String domainName)
	{
		// Returns the highest PRIORITY in the domain plus one: the query sorts descending and
		// reads the first value, so priorities 1, 2 and 5 give 6. An empty domain throws while
		// reading that value, and 0 is returned.
		int priority=0;
		try
		{
			SelectQueryImpl sq= new SelectQueryImpl(Table.getTable("PolicyConfiguration"));

			sq.addSelectColumn(Column.getColumn("PolicyConfiguration","PRIORITY"));
			sq.addSelectColumn(Column.getColumn("PolicyConfiguration","POLICY_ID"));
			sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "PRIORITY"), false));

			Criteria crit=new Criteria(Column.getColumn("PolicyConfiguration","DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			sq.setCriteria(crit);

			DataObject obj = CommonUtil.getPersistence().get(sq);

			priority=((Integer)obj.getFirstValue("PolicyConfiguration", "PRIORITY")).intValue()+1;
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in getNewPolicyPriority", e);
		}
		return priority;
	}

	/**
	 * Clones a policy's settings from OLD_POLICY_ID to NEW_POLICY_ID: every listed per-policy
	 * table is copied, DONT_INHERIT_OUS is set from the request, secret questions and smart-card
	 * details are copied. The domain-controller mapping is copied only within the same domain; for
	 * another domain UPDATE_ALL_DC is turned off instead. Both ids must be Long values in the
	 * JSON, or the cast throws and nothing is cloned.
	 */
	public static void clonePolicy(JSONObject polDetails)
	{
		try
		{
			String[] tableNames = {"SSPQASettings","SSPSecurity","SSPBlocking","PolicyNotifications","PolicyNotificationsProps","SSPPolicies","SSPPolicyDetails","SSPCustomScript","SSPPasswordPolicy","SSPPolicyGeneral",
					"SSPTabSettings","SSPPCPOLICYVSMODULES","SSPVerificationsSettings","SSPPolicyLDAPCriteria","SSPPPECustomizedRules","SSPMFAADQuestionsMap","SSPMFASettings","SSPEnrollmentSettings"
					,"SSPAuthConfigVsPolicies","ADSSPActionsVsPolicies","SSPOfflineMFASettings","SSPRADIUSMFAResponseAttributes"};
			ArrayList policyTables = new ArrayList(Arrays.asList(tableNames));
			String oldPolicyDomainName = polDetails.optString("OLD_POLICY_DOMAIN_NAME");
			boolean isSameDomain = polDetails.optString("NEW_DOMAIN_NAME").equals(oldPolicyDomainName);
			if(isSameDomain)
			{
				policyTables.add("SSPPolicyDCMapping");
			}
			Long oldPolId= new Long(((Long)polDetails.get("OLD_POLICY_ID")).longValue());
			Long newPolId= new Long(((Long)polDetails.get("NEW_POLICY_ID")).longValue());
			String criteriaCol ="POLICY_ID";
			copyPolicy(policyTables,criteriaCol,oldPolId,newPolId);

			String oldPolDontInheritOusValue = polDetails.optString("DONT_INHERIT_OUS");
			// optString yields an empty string when DONT_INHERIT_OUS is absent, and that value is
			// written to the new policy as it is.
			JSONObject valuesToBeUpdated = new JSONObject().put("DONT_INHERIT_OUS", oldPolDontInheritOusValue);
			if(!isSameDomain) // the new policy belongs to a different domain than the source policy
			{
				valuesToBeUpdated.put("UPDATE_ALL_DC", "0"); // Disabling UPDATE_ALL_DC
			}
			MFAUtil.setRequestedPCValues(newPolId, "SSPPolicyGeneral", valuesToBeUpdated);

			// Questions go through getQuestionDetails, so an old id of 0 copies the built-in
			// questions instead of a policy's own.
			ArrayList SecretQuesVal = getQuestionDetails(oldPolId);
			CommonUtil.createConfigRecord(SecretQuesVal,"SSPSecretQues",newPolId, criteriaCol);
			SmartCardConfigHandler.cloneSmartCardDetails(oldPolId, newPolId);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in clonePolicy", e);
		}
	}

	/**
	 * Delegates to CommonUtil.replicateConfiguration, which copies each listed table's rows for
	 * oldPolId under newPolId; the boolean it returns is passed on.
	 */
	public static boolean copyPolicy(ArrayList policyTables,String criteriaCol,Long oldPolId,Long newPolId){

		return CommonUtil.replicateConfiguration(policyTables, criteriaCol, oldPolId , newPolId);
	}

	/**
	 * Returns one Properties per question, ordered by QUESTION_ID, each marked PreDefined. An id
	 * of 0 reads every built-in question with MANDATORY set to "No"; any other id reads that
	 * policy's questions with their own MANDATORY value. A null id throws at the comparison and an
	 * empty list is returned.
	 */
	public static ArrayList getQuestionDetails(Long pId)
	{
		ArrayList list = new ArrayList();

		Connection connection=null;
		DataSet dataSet=null;

		try
		{
			String tN="SSPSecretQues";

			Criteria crit=new Criteria(Column.getColumn(tN, "POLICY_ID"),pId,QueryConstants.EQUAL);
			if(pId==0) {crit=null; tN="SSPBuildInQ";}
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tN));
			sq.addSelectColumn(Column.getColumn(tN,"*"));
			sq.setCriteria(crit);
			sq.addSortColumn(new SortColumn(Column.getColumn(tN, "QUESTION_ID"), true));

			RelationalAPI relApi= RelationalAPI.getInstance();
			connection=relApi.getConnection();
			dataSet = relApi.executeQuery(sq,connection);

			while(dataSet.next())
			{
				Properties prop=new Properties();

				prop.put("QUESTION_ID",dataSet.getLong("QUESTION_ID"));
				String qT=dataSet.getString("QUESTION_TEXT");
				prop.put("QUESTION_TEXT",qT);
				prop.put("QUESTION_TYPE","PreDefined");
				if(pId!=0)
					prop.put("MANDATORY",dataSet.getString("MANDATORY"));
				else
					prop.put("MANDATORY","No");
				list.add(prop);
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in getQuestionDetails", e);
		}
		finally 
		{
			DBUtil.closeQuietly(connection, dataSet);
		}
		return list;
	}

	/**
	 * For the unlock and reset tasks, copies the old policy's schedule when it has one: a new
	 * schedule named with the task prefix and the new policy id is created, its Calendar,
	 * Periodic, Scheduled_Task and TASK_INPUT rows are copied and it is linked to the new policy.
	 * The three arrays are read by the same index, so they must keep the same length and order;
	 * for new id 42 and an old unlock schedule, "LockedOutScheduler_42" is created.
	 */
	public static void copyPolicyScheduler(Long newpolId,Long oldPolId)
	{
		Long taskIds[]={SchedulerHandler.UNLOCK_TASK_ID,SchedulerHandler.RESET_TASK_ID};
		String schedulerName[]={"LockedOutScheduler_","PwdExpiredScheduler_"};
		String schedulerDesc[]={"Takes a database incremental backup.","Report Scheduled Task"};
		try
		{
			for (int i = 0; i < taskIds.length; i++) 
			{
				Long copySchedId=0l;
				Long scheduleId=0l;
				copySchedId=getCopyScheduleId(oldPolId,taskIds[i]);
				// A copy id of 0 means the old policy has no schedule for this task, so nothing is
				// created for it.
				if(copySchedId!=0)
				{
					scheduleId=SchedulerHandler.createSchedule(schedulerName[i]+newpolId,schedulerDesc[i]);
					ArrayList policyTables = new ArrayList(Arrays.asList(new String[]{"Calendar","Periodic","Scheduled_Task","TASK_INPUT"}));
					copyPolicy(policyTables,"SCHEDULE_ID",copySchedId,scheduleId);
					DataObject obj = CommonUtil.getPersistence().constructDataObject();
					SchedulerHandler.addScheduleConfiguration(obj, newpolId, scheduleId, taskIds[i]);
					CommonUtil.getPersistence().add(obj);
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in copyPolicyScheduler", e);
		}
	}

	/**
	 * Returns the SCHEDULE_ID of the first SchedulerConfiguration row for the policy and task, or
	 * 0 when there is none or the lookup fails.
	 */
	public static Long getCopyScheduleId(Long copyPolId,Long taskId)
	{
		Long copySchedId=new Long(0l);
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SchedulerConfiguration", "POLICY_ID"),copyPolId,QueryConstants.EQUAL);
			crit=crit.and(new Criteria(Column.getColumn("SchedulerConfiguration", "TASK_ID"),taskId,QueryConstants.EQUAL,false));
			DataObject obj=CommonUtil.getPersistence().get("SchedulerConfiguration", crit);
			if(!obj.isEmpty())
			{
				Iterator itr = obj.getRows("SchedulerConfiguration");
				Row schedRow = (Row) itr.next();
				copySchedId=(Long)schedRow.get("SCHEDULE_ID");
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in getCopyScheduleId", e);
		}
		return copySchedId;
	}

	/**
	 * For the new policy's Custom password-policy row, copies a custom dictionary file to a name
	 * in which the old policy id is replaced by the new one, then points the row at that name. It
	 * reads policyId's own row, so it must run after the password policy rows were cloned and
	 * still hold the old file name; for example, "dict_12.txt" with old id 12 and new id 34
	 * becomes "dict_34.txt".
	 */
	public static void copyDictionary(Long policyId,Long oldPolId)
	{
		try
		{
			String fileLoc = System.getProperty("user.dir") + File.separator+".."+File.separator+"webapps"+File.separator+"adssp"+File.separator;
			Criteria crit1=new Criteria(Column.getColumn("SSPPasswordPolicy","POLICY_ID"),policyId,QueryConstants.EQUAL);
			crit1=crit1.and(Column.getColumn("SSPPasswordPolicy","LEVEL_NAME"),"Custom",QueryConstants.EQUAL);
			DataObject obj=CommonUtil.getPersistence().get("SSPPasswordPolicy", crit1);
			Row row=obj.getFirstRow("SSPPasswordPolicy");
			String dictFileName=(String)row.get("DICTIONARY");
			// "-1" and the default dictionary file name are left untouched, so no copy is made and
			// the row is not updated.
			if(!dictFileName.equals("-1") && !dictFileName.equals("defaultDictionary.txt"))
			{
				File dictFile = new File(fileLoc+"resources/dictionaries/"+dictFileName);
				String newDictFileName = dictFileName.replace(String.valueOf(oldPolId), String.valueOf(policyId));
				if(newDictFileName!=null && !newDictFileName.equals(""))
				{
					String dictDirectory =new String(System.getProperty("user.dir") + File.separator+".."+File.separator+"webapps"+File.separator+"adssp"+File.separator+"resources"+File.separator+"dictionaries");
					// The file is stored through FileUtil with the enforcer's allowed-path rule,
					// in the same dictionaries folder the source came from.
					FileUtil.storeFile(dictFile, dictDirectory,newDictFileName,FileUtil.WHITE_LISTED_FILE_PATHS.PASSWORD_POLICY_ENFORCER);
				}
				row.set("DICTIONARY",newDictFileName);
				obj.updateRow(row);
				CommonUtil.getPersistence().update(obj);	
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in copyDictionary", e);
		}
	}

	/**
	 * Lists policies with the same scope and domain-list filter as getPolicyDetails, but without
	 * paging, search or the domain-configuration join.
	 */
	public static JSONArray getPolicyProps(ADSSPResourceBundle rb)
	{
		JSONArray policyDetails = new JSONArray();
		try
		{
			ArrayList domainlist=DomainHandler.getDomainList();

			Credential cred = AuthUtil.getUserCredential();
			Long loggedOnLoginId = cred.getLoginId();
			Criteria criteria=null;

			SelectQueryImpl sq= new SelectQueryImpl(Table.getTable("PolicyConfiguration"));

			sq.addSelectColumn(Column.getColumn("PolicyConfiguration","*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "PRIORITY"), true));

			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId)){
				String domainName=DomainHandler.getDomainName(loggedOnLoginId);
				criteria = new Criteria(Column.getColumn("PolicyConfiguration","DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false);
			}
			else{
				criteria = getExcludedPoliciesCriteria();
			}
			sq.setCriteria(criteria);

			DataObject dataObj= CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty())
			{
				Properties props=new Properties();
				for (Iterator iterator = dataObj.getRows("PolicyConfiguration"); iterator.hasNext();) 
				{
					Row r=(Row)iterator.next();

					props.setProperty("DOMAIN_NAME",(String)r.get("DOMAIN_NAME"));
					if(domainlist.contains(props))
						policyDetails.put(getPolicyPropsObj(r,rb));
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in getPolicyProps", e);
		}
		return policyDetails;
	}

	/**
	 * Returns the ids of the policies in the caller's scope, sorted by domain and priority,
	 * without the domain-list filter.
	 */
	public static ArrayList getPolicyIds()
	{
		ArrayList policyIds = new ArrayList();
		try
		{
			Credential cred = AuthUtil.getUserCredential();
			Long loggedOnLoginId = cred.getLoginId();
			Criteria criteria=null;

			SelectQueryImpl sq= new SelectQueryImpl(Table.getTable("PolicyConfiguration"));

			sq.addSelectColumn(Column.getColumn("PolicyConfiguration","*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "PRIORITY"), true));

			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId)){
				String domainName=DomainHandler.getDomainName(loggedOnLoginId);
				criteria = new Criteria(Column.getColumn("PolicyConfiguration","DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false);
			}
			else{
				criteria = getExcludedPoliciesCriteria();
			}
			sq.setCriteria(criteria);

			DataObject dataObj= CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty())
			{
				for (Iterator iterator = dataObj.getRows("PolicyConfiguration"); iterator.hasNext();) 
				{
					Row r=(Row)iterator.next();

					policyIds.add(r.get("POLICY_ID"));
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in getPolicyIds", e);
		}

		return policyIds;
	}

	/**
	 * Deletes every Schedule linked to the domain through SchedulerConfiguration rows; the
	 * configuration rows themselves are not deleted here.
	 */
	public static void deletePolicyScheduler(String domainName)
	{
		try
		{
			Criteria c=new Criteria(Column.getColumn("SchedulerConfiguration", "DOMAIN_NAME"), domainName,QueryConstants.EQUAL,false);
			DataObject dataObj=CommonUtil.getPersistence().get("SchedulerConfiguration",c);
			if(!dataObj.isEmpty()){
				for(Iterator iterator=dataObj.getRows("SchedulerConfiguration");iterator.hasNext();){
					Row r=(Row)iterator.next();
					Criteria crit =new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), r.get("SCHEDULE_ID"),QueryConstants.EQUAL);
					CommonUtil.getPersistence().delete(crit);
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in deletePolicyScheduler", e);
		}
	}

	/**
	 * this method returns all policyIds for the Domain specified
	 * @param domainName
	 * @return
	 */
	public static ArrayList getAllPolicyIdsForDomain(String domainName)
	{
		// The domain name is first resolved through DomainHandler.getDomainDetails. When it
		// resolves to an empty string no criterion is set and every policy id, the special ones
		// included, is returned; when it resolves to null the equals call throws and the list
		// comes back empty.
		ArrayList policyIds = new ArrayList();
		String tableName="PolicyConfiguration";
		Criteria c=null;

		try
		{
			domainName=DomainHandler.getDomainDetails(domainName).optString("DOMAIN_NAME",null);
			if(!domainName.equals("")){
				c= new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL ,false);
				c=c.and(getExcludedPoliciesCriteria());
			}
			DataObject dataobject=CommonUtil.getPersistence().get(tableName, c);

			if(!dataobject.isEmpty())
			{
				for(Iterator it=dataobject.getRows(tableName); it.hasNext();)
				{
					Row r= (Row) it.next();
					policyIds.add(r.get("POLICY_ID"));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getAllPolicyIdsForDomain", e);
		}
		return policyIds;
	}

	//Note: Need to use this method in order to get permissions specific to self-service users based on the corresponding  policy.
	public static JSONObject getUserPermissionsfromPId(Long policyId,Long loginId)
	{
		// Delegates with isMobile false, so licensed application accounts are counted.
		return getUserPermissionsfromPId(policyId, loginId, false);
	}
	public static JSONObject getUserPermissionsfromPId(Long policyId,Long loginId, boolean isMobile)
	{
		// Starts from the policy's permission flags and adds MY_GROUP, whether group subscription
		// is open to the user, and MAPPED_APP_ACCOUNTS. A mobile request uses an empty application
		// list, so MAPPED_APP_ACCOUNTS is false there.
		JSONObject policyProps=new JSONObject();

		try
		{
			policyProps=getPolicyConfigProps(policyId);
			JSONObject userDetails=ADSSPUserHandler.getLogonUserDetails(loginId);
			policyProps.put("MY_GROUP",GroupSubscriptionHandler.isGroupsAvailableForUser( userDetails.optString("DOMAIN_NAME",null), userDetails.optString("LOGON_NAME",null)));
			JSONArray configuredAppUserAccounts = isMobile ? new JSONArray() : LicenseComponentUtil.getLicensedAppList(loginId, userDetails);
			Boolean linkAcc= false;
			
			// Any stored HIDE_APPLICATION_TAB value other than "0" turns on the narrower rule
			// below.
			boolean hideAppTab = !AdvancedPolicyHandler.getRequiredPCValue(policyId, "HIDE_APPLICATION_TAB", "SSPPolicyGeneral").equals("0");
			if(hideAppTab)
			{
				for(int i=0;i<configuredAppUserAccounts.length();i++){
					JSONObject otherUserAccountsObj=configuredAppUserAccounts.getJSONObject(i);
					// A licensed application without MODULES makes toUpperCase throw; the catch
					// then returns the flags and MY_GROUP without MAPPED_APP_ACCOUNTS.
					String iamModule=otherUserAccountsObj.optString("MODULES",null).toUpperCase();
					// With the tab hidden, only SSO or BOOKMARK modules, or PASSWORD_SYNC without
					// auto linking, count; for example, "password_sync" with
					// IS_AUTO_LINKING_ENABLED true does not count, while with false it does.
					if(iamModule.contains("SSO") || iamModule.contains("BOOKMARK") || (iamModule.contains("PASSWORD_SYNC") && !otherUserAccountsObj.getBoolean("IS_AUTO_LINKING_ENABLED"))){
						linkAcc=true;
						break;
					}
				}
			}else
			{
				// With the tab shown, any licensed application at all sets the flag.
				if(configuredAppUserAccounts.length()>0)
					linkAcc = true;
			}
			policyProps.put("MAPPED_APP_ACCOUNTS",linkAcc);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in getUserPermissionsfromPId", e);
		}
		return policyProps;
	}

	/**
	 * Chooses between the user's best OU match and best group match. With no group match the OU
	 * result is returned, which may itself carry status false; with a group match but no OU match
	 * the group result wins; with both, the lower PRIORITY number wins and a tie goes to the OU.
	 * For example, OU priority 3 against group priority 2 gives the group.
	 */
	public static org.json.JSONObject checkUserPermission(String domainName,String userOUDN, ArrayList groupsDN)
	{
		org.json.JSONObject jObjOU = new org.json.JSONObject();
		org.json.JSONObject jObjGroup = new org.json.JSONObject();

		try
		{
			// The user's details are given to the conditional-access data provider before either
			// lookup runs; both lookups filter their candidates through getCAPCriteria.
			IDMCAPDataProviderImpl.setUserInfo(domainName,userOUDN,groupsDN);
			jObjOU = checkDNPermission(domainName,userOUDN);
			jObjGroup.put("status", false);
			// With no groups, jObjGroup keeps status false and the OU result is used.
			if(groupsDN != null && !groupsDN.isEmpty()) {
				jObjGroup = checkGroupDNPermission(domainName,(String[])groupsDN.toArray(new String[groupsDN.size()]),userOUDN);
			}
			if (!((Boolean)jObjGroup.get("status"))) 
			{
				return jObjOU; 
			}
			else if (!((Boolean)jObjOU.get("status"))) 
			{
				return jObjGroup;  
			}
			else if(((Integer)jObjGroup.get("priority")).intValue() >= ((Integer)jObjOU.get("priority")).intValue())
			{
				return jObjOU;
			}
			else
			{
				return jObjGroup;
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in checkUserPermission", e);
		}
		return jObjOU;
	}

	/**
	 * Returns the first-priority policy mapped to any of the given group DNs, with no
	 * LDAP-criteria check; status is false when no group criterion matches.
	 */
	private static org.json.JSONObject checkGroupDNPermission(String domainName,String [] groupsDN)
	{
		org.json.JSONObject jObj = new org.json.JSONObject();
		Boolean status = false;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("PolicyCriteria", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
			crit = crit.and(new Criteria(Column.getColumn("PolicyCriteria", "DISTINGUISHED_NAME"), groupsDN, QueryConstants.IN,false));
			crit = crit.and(new Criteria(Column.getColumn("PolicyCriteria", "OBJECT_CLASS"), "GROUP", QueryConstants.EQUAL,false));

			Join j=new Join(Table.getTable("PolicyCriteria"),Table.getTable("PolicyConfiguration"),new String[]{"POLICY_ID"},new String[]{"POLICY_ID"},Join.INNER_JOIN);                   

			SelectQuery query = new SelectQueryImpl(Table.getTable("PolicyCriteria"));
			query.setCriteria(getCAPCriteria(crit));                                                                   
			query.addSelectColumn(Column.getColumn("PolicyCriteria","POLICY_ID"));
			query.addSelectColumn(Column.getColumn("PolicyCriteria","OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("PolicyConfiguration","POLICY_ID"));                                  
			query.addSelectColumn(Column.getColumn("PolicyConfiguration","PRIORITY"));                                 
			query.addSortColumn(new SortColumn("PolicyConfiguration", "PRIORITY",true));
			query.addJoin(j);

			DataObject dataObject = CommonUtil.getPersistence().get(query);      
			if(!dataObject.isEmpty())
			{
				status = true;
				jObj.put("policyId",(Long)dataObject.getFirstValue("PolicyCriteria","POLICY_ID"));
				jObj.put("priority",dataObject.getFirstValue("PolicyConfiguration","PRIORITY"));
			}

			jObj.put("status", status); 
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in checkGroupDNPermission", e);
		}
		return jObj;
	}

	/**
	 * To find out whether any of the user's groups is mapped to a policy whose LDAP criteria the user satisfies
	 * @param domainName
	 * @param groupsDN
	 * @param userOUDN
	 * @return
	 */
	private static org.json.JSONObject checkGroupDNPermission(String domainName,String [] groupsDN, String userOUDN)
	{
		// Walks the group criteria rows of the matching policies, from a query sorted by ascending
		// PRIORITY, and returns the first policy that either has no LDAP criteria or whose
		// criteria the user satisfies. Priority is read from the joined PolicyConfiguration row of
		// that policy id. When no policy passes, status is false.
		org.json.JSONObject jObj = new org.json.JSONObject();
		Boolean status = false;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("PolicyCriteria", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
			crit = crit.and(new Criteria(Column.getColumn("PolicyCriteria", "DISTINGUISHED_NAME"), groupsDN, QueryConstants.IN,false));
			crit = crit.and(new Criteria(Column.getColumn("PolicyCriteria", "OBJECT_CLASS"), "GROUP", QueryConstants.EQUAL,false));

			Join j=new Join(Table.getTable("PolicyCriteria"),Table.getTable("PolicyConfiguration"),new String[]{"POLICY_ID"},new String[]{"POLICY_ID"},Join.INNER_JOIN);                   

			SelectQuery query = new SelectQueryImpl(Table.getTable("PolicyCriteria"));
			// getCAPCriteria may narrow the candidates to the policy ids that conditional access
			// allows for the current request.
			query.setCriteria(getCAPCriteria(crit));                                                                   
			query.addSelectColumn(Column.getColumn("PolicyCriteria","POLICY_ID"));
			query.addSelectColumn(Column.getColumn("PolicyCriteria","OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("PolicyConfiguration","POLICY_ID"));                                  
			query.addSelectColumn(Column.getColumn("PolicyConfiguration","PRIORITY"));                                 
			query.addSortColumn(new SortColumn("PolicyConfiguration", "PRIORITY",true));
			query.addJoin(j);

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty())
			{
				for(Iterator it = dataObject.getRows("PolicyCriteria"); it.hasNext();)
				{
					Row polCriRow = (Row)it.next();
					Long policyId=(Long)polCriRow.get("POLICY_ID");
					Object priority=dataObject.getValue("PolicyConfiguration","PRIORITY",new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"),policyId,QueryConstants.EQUAL));

					// The following checks are for policy LDAP Criteria
					JSONObject PLDAPCriteria = checkPolicyLDAPCriteria(policyId, domainName, userOUDN);
					// If no PolicyLDAPCriteria exist (criteria check restricted) or If has PolicyLDAPCriteria and status returned true (do not check further) 
					if(!(Boolean) PLDAPCriteria.get("PLDAPCriStatus")){
						status = true;
						jObj.put("policyId", policyId);
						jObj.put("priority",priority);
						break;
					}
					else if((Boolean) PLDAPCriteria.get("status")){
						status = true;
						jObj.put("policyId", policyId);
						jObj.put("priority",priority);
						break;
					}
					status = false;
				}
			}
			jObj.put("status", status); 
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in checkGroupDNPermission", e);
		}
		return jObj;
	}

	private static org.json.JSONObject checkDNPermission(String domainName, String userOUDN)
	{
		org.json.JSONObject jObj = new org.json.JSONObject();
		try
		{
			// Loads every OU criterion of the domain with its policy's columns, filtered by
			// conditional access and sorted by priority, and hands them to the matching step
			// below.
			SelectQuery query = new SelectQueryImpl(Table.getTable("PolicyCriteria"));
			Criteria crit = new Criteria(Column.getColumn("PolicyCriteria", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
			crit = crit.and(new Criteria(Column.getColumn("PolicyCriteria", "OBJECT_CLASS"), "OU", QueryConstants.EQUAL,false));
			Join j=new Join(Table.getTable("PolicyCriteria"),Table.getTable("PolicyConfiguration"),new String[]{"POLICY_ID"},new String[]{"POLICY_ID"},Join.INNER_JOIN);             
			query.addJoin(j);
			query.setCriteria(getCAPCriteria(crit));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addSortColumn(new SortColumn("PolicyConfiguration", "PRIORITY",true));
			DataObject obj = CommonUtil.getPersistence().get(query);
			jObj = checkDNPermission(obj, userOUDN,domainName);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in checkDNPermission", e);
		}
		return jObj;
	}
	/**
	 * To Find out whether the user DN (OU) has permission or not in all levels of the domain
	 * @param polConDO -- Consist of PolicyCriteria table Data
	 * @param userOUDN -- The DN String of the user
	 * @param domainName
	 * @return
	 */
	private static org.json.JSONObject checkDNPermission(DataObject polConDO,String userOUDN,String domainName)
	{
		// For each OU criterion, decides whether the user's DN falls under it, with inheritance as
		// set by DONT_INHERIT_OUS, and returns the first policy that matches and also passes its
		// LDAP criteria. A criterion equal to the domain root also matches through the domain's
		// first-level OUs when inheritance is on. All SSPPolicyGeneral rows are loaded once so
		// each policy's flag is read from memory.
		org.json.JSONObject hash = new org.json.JSONObject();
		Boolean status = false;
		try
		{
			DataObject polGenDO = CommonUtil.getPersistence().get("SSPPolicyGeneral",(Criteria)null);

			if(!polConDO.isEmpty())
			{
				String domainDistName=DomainHandler.getDomainData("DOMAIN_NAME",domainName,"DEFAULT_NAMING_CONTEXT");

				Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "PARENT_OU_DN"), domainDistName, QueryConstants.EQUAL);

				for(Iterator it = polConDO.getRows("PolicyCriteria"); it.hasNext();)
				{
					Row polCriRow = (Row)it.next();
					Long policyId=(Long)polCriRow.get("POLICY_ID");
					// The criterion DN is lower-cased; checkPermission passes an already
					// lower-cased user DN, so the suffix checks then ignore case.
					String ou = ((String)polCriRow.get("DISTINGUISHED_NAME")).toLowerCase();
					Criteria crit=new Criteria(Column.getColumn("SSPPolicyGeneral","POLICY_ID"), policyId,QueryConstants.EQUAL);
					// A policy without an SSPPolicyGeneral row makes the next line throw, and the
					// catch returns an object without status.
					Row polGenRow = polGenDO.getRow("SSPPolicyGeneral",crit);
					// Only "1" turns inheritance off for the policy.
					Boolean dontInherit = polGenRow.get("DONT_INHERIT_OUS").equals("1")? true:false;
					Boolean isDNSatisified=false;

					if(ou.equalsIgnoreCase(domainDistName)){
						ArrayList firstOrderOUList = new ArrayList();
						if(!dontInherit)
						{
							// First-level OUs are those whose parent DN is the domain's naming
							// context; they are loaded only when inheritance is on.
							firstOrderOUList = OUUtil.getOUList(domainName, criteria);
						}
						if(isUserDNPermitted(ou, userOUDN,!dontInherit) || isUserDNPermitted(firstOrderOUList,userOUDN,!dontInherit))
							isDNSatisified=true;
					}
					else{
						if(isUserDNPermitted(ou, userOUDN,!dontInherit))
							isDNSatisified=true;
					}

					if(isDNSatisified){
						Object priority=polConDO.getValue("PolicyConfiguration","PRIORITY",new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"),policyId,QueryConstants.EQUAL));

						// The following checks are for policy LDAP Criteria	
						JSONObject PLDAPCriteria = checkPolicyLDAPCriteria(policyId, domainName, userOUDN);
						Boolean isLDAPCritSatisfied = false;
						// If has PolicyLDAPCriteria and status returned true or no PolicyLDAPCriteria exist (criteria check restricted)
						if(((Boolean) PLDAPCriteria.get("PLDAPCriStatus"))){
							if((Boolean) PLDAPCriteria.get("status")){
								isLDAPCritSatisfied = true;
							}
						}
						else{
							isLDAPCritSatisfied =true;
						}

						if(isLDAPCritSatisfied){
							status = true;
							hash.put("policyId", policyId);
							hash.put("priority",priority);
							break;
						}
					}
				}
			}

			hash.put("status", status);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in checkDNPermission", e);
		}
		return hash;
	}

	/**
	 * Checks whether userDN lies under ouDN by plain, case-sensitive suffix. With inherit on any
	 * depth matches; with it off, the user must sit directly in that OU. For ouDN
	 * "ou=sales,dc=x,dc=com", "cn=a,ou=east,ou=sales,dc=x,dc=com" matches with inherit on, but
	 * without it the leftover "cn=a,ou=east" holds ",ou=" and fails, while
	 * "cn=a,ou=sales,dc=x,dc=com" leaves "cn=a" and passes.
	 */
	public static boolean isUserDNPermitted(String ouDN, String userDN,Boolean inherit)
	{
		if(inherit){
			if(userDN.endsWith(ouDN))
				return true;
		}
		else{
			if(userDN.endsWith(ouDN) && userDN.replace(","+ouDN, "").indexOf(",ou=")==-1)
				return true;
		}
		return false;
	}

	/**
	 * Will check whether the user has any permitted OUs in the domain
	 *
	 * @param ouList             The OU list to check the user OU against.
	 * @param userOuDN            The user OUDN.
	 * @param inherit            Whether sub OUs are included.
	 */
	public static boolean isUserDNPermitted(ArrayList ouList, String userOuDN,Boolean inherit)
	{
		// Lower-cases both sides and returns true on the first OU in the list that permits the
		// user; an empty list gives false.
		String userOUDN=userOuDN.toLowerCase();
		for(int i=0;i<ouList.size();i++)
		{
			if(isUserDNPermitted(((String)ouList.get(i)).toLowerCase(), userOUDN,inherit))
				return true;
		}
		return false;
	}
	
	/**
	 * 
	 * Will check whether the user belongs to the policy LDAP criteria (If any exist). Also returns if defined PolicyLDAPCriteria exist or not.
	 * 
	 * @param policyID			The policy ID.
	 * @param domainName		The domain the user belongs to.
	 * @param userDN 			The user objDN.
	 */
	public static JSONObject checkPolicyLDAPCriteria( long policyID, String domainName, String userDN) {

		// Evaluates the policy's LDAP conditions in ORDER_ID order against the user's directory
		// values, combining left to right with each condition's LOGICAL_OPERATOR: "or" means OR,
		// anything else AND, with no precedence. PLDAPCriStatus is true whenever the policy has
		// conditions; status is true only when the combined value at the last condition is true.
		// For example, A true, B "or" false, C "and" false gives (A or B) and C, which is false.
		JSONObject jObj = new JSONObject();
		Boolean status = false;
		Boolean PLDAPCriStatus = false; // Adding this, to ensure there is defined PolicyLDAPCriteria exist.
		try{
			//Retrieve PLDAP-attribs corresponding to the policy ID.
			ArrayList<String> ldapAttributes = new ArrayList<String>();
			JSONArray conditions =  getPolicyLDAPCriteria(policyID);
			// Both loops stop at the first condition without ATTRIB_LDAP_NAME; status is set only
			// at the last index, so such a condition leaves status false.
			for(int i=0; i < conditions.length() && conditions.getJSONObject(i).has("ATTRIB_LDAP_NAME");i++) {
				ldapAttributes.add(conditions.getJSONObject(i).optString("ATTRIB_LDAP_NAME",null));
			}

			//Check user entity against ldapAttributes criteria
			Properties attributeProps = new Properties();
			attributeProps = UserUtil.getObjValList(userDN,DomainHandler.getConfiguredValues(domainName,new Long(1l)),ldapAttributes,"distinguishedName");
			boolean isPolicyCriteriaTrue = false;
			if(conditions.length() > 0) {
				PLDAPCriStatus = true;
			}
			for(int i = 0; i < conditions.length() && conditions.getJSONObject(i).has("ATTRIB_LDAP_NAME");i++) {
				JSONObject condition = (JSONObject) conditions.getJSONObject(i);
				String ldapName = condition.optString("ATTRIB_LDAP_NAME",null);
				String relationalOperator = condition.optString("RELATIONAL_OPERATOR",null);
				String logicalOpr =condition.optString("LOGICAL_OPERATOR",null);
				String attributeValue = condition.optString("ATTRIB_VALUE",null);
				int policyPriority = condition.getInt("PRIORITY");
				boolean isConditionTrue = false;
				ArrayList directoryValues = new ArrayList();
				directoryValues = (ArrayList)attributeProps.get(ldapName);

				String directoryValue = null;
				// A multi-valued attribute is joined with commas before comparison; for example,
				// values Sales and East become "sales,east", so "contains east" holds while
				// "equals sales" does not.
				if (directoryValues != null && !directoryValues.isEmpty()){
					String Value = (String)directoryValues.get(0);
					for(int j=1;j<directoryValues.size();j++) {
						Value = Value + ","+(String)directoryValues.get(j);
					}
					if(Value.length()> 0)
						directoryValue = Value;
				}

				if(directoryValue !=null)
					directoryValue = directoryValue.toLowerCase();
				
				attributeValue = attributeValue.toLowerCase();

				// When the user has no value for the attribute, not_equals, not_contains and empty
				// are true and every other operator is false; an unknown operator leaves the
				// condition false, and a null operator or value throws, leaving status false.
				switch (relationalOperator) {
				case "equals"	:if(directoryValue !=null)
				isConditionTrue = attributeValue.equalsIgnoreCase(directoryValue); 
				break;
				case "not_equals"	:if(directoryValue !=null)
				isConditionTrue = !attributeValue.equalsIgnoreCase(directoryValue);
				else
					isConditionTrue = true;
				break;
				case "contains"	:if(directoryValue !=null)
					isConditionTrue = directoryValue.contains(attributeValue);
				break;
				case "not_contains"	:if(directoryValue !=null)
					isConditionTrue = !directoryValue.contains(attributeValue);
				else
					isConditionTrue = true;
				break;
				case "starts_with"	:if(directoryValue !=null)
				isConditionTrue = directoryValue.startsWith(attributeValue);
				break;
				case "ends_with"	:if(directoryValue !=null)
				isConditionTrue = directoryValue.endsWith(attributeValue);
				break;
				case "empty"	:if(directoryValue == null)
				isConditionTrue = true;
				break;
				case "not_empty"	:if(directoryValue != null)
				isConditionTrue = true;
				break;
				default	: break;
				}

				if(i== 0) {
					isPolicyCriteriaTrue =  isConditionTrue;
				}
				else {
					if("or".equals(logicalOpr))
						isPolicyCriteriaTrue = (isPolicyCriteriaTrue || isConditionTrue);
					else
						isPolicyCriteriaTrue = (isPolicyCriteriaTrue && isConditionTrue);
				}

				// The priority reported is the policy's PRIORITY, joined onto each condition row.
				if((i == conditions.length() - 1) && isPolicyCriteriaTrue) {
					status = true;
					jObj.put("policyId", policyID);
					jObj.put("priority",policyPriority);
				}
			}
		}
		catch(JSONException e){
			logger.log(Level.SEVERE,"Exception in checkPolicyLDAPCriteria", e);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in checkPolicyLDAPCriteria", e);
		}finally{
			try{
				// Writing both keys in finally means callers always find status and
				// PLDAPCriStatus, even after an error.
				jObj.put("status", status);
				jObj.put("PLDAPCriStatus", PLDAPCriStatus);
			}
			catch(Exception e){
				logger.log(Level.SEVERE,"Exception in checkPolicyLDAPCriteria", e);
			}
		}
		return jObj;
	}

	/**
	 * Returns the policy's LDAP conditions in ORDER_ID order, each as an object keyed by column
	 * name with the policy's PRIORITY attached through the join; null columns are stored as
	 * JSONObject.NULL. Only the four caught exception types are logged here; any other exception
	 * passes up to the caller.
	 */
	public static JSONArray getPolicyLDAPCriteria( long policyID){
		JSONArray conditions = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try{
			String baseTable="PolicyConfiguration";
			String policyLDAPCriteriaTable="SSPPolicyLDAPCriteria";
			SelectQuery sq= new SelectQueryImpl(new Table(baseTable));
			Join ldapCritJoin = new Join(Table.getTable(baseTable),Table.getTable(policyLDAPCriteriaTable), new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, Join.INNER_JOIN);
			sq.addJoin(ldapCritJoin);
			Criteria policyIDCriteria = new Criteria( Column.getColumn(baseTable, "POLICY_ID"), policyID, QueryConstants.EQUAL);
			sq.setCriteria(policyIDCriteria);
			sq.addSelectColumn(Column.getColumn(policyLDAPCriteriaTable, "RELATIONAL_OPERATOR"));
			sq.addSelectColumn(Column.getColumn(policyLDAPCriteriaTable, "ATTRIB_LDAP_NAME"));
			sq.addSelectColumn(Column.getColumn(policyLDAPCriteriaTable, "ATTRIB_VALUE"));
			sq.addSelectColumn(Column.getColumn(policyLDAPCriteriaTable, "LOGICAL_OPERATOR"));
			sq.addSelectColumn(Column.getColumn(baseTable, "PRIORITY"));
			sq.addSortColumn(new SortColumn(policyLDAPCriteriaTable, "ORDER_ID", true));
			sq.addSortColumn(new SortColumn(baseTable, "PRIORITY", true));

			RelationalAPI relApi= RelationalAPI.getInstance();
			connection=relApi.getConnection();
			dataSet = relApi.executeQuery(sq,connection);

			while(dataSet.next()) {
				JSONObject condition = new JSONObject();
				// Result columns are numbered from 1.
				for (int index = 1; index <= dataSet.getColumnCount(); index++) {
					String columnName = dataSet.getColumnName(index);
					Object val = dataSet.getValue(index);
					if (val == null) {
						val = org.json.JSONObject.NULL;
					}
					condition.put(columnName, val);
				}
				conditions.put(condition);
			}
		}catch(IllegalArgumentException e){
			logger.log(Level.SEVERE,"Exception in getPolicyLDAPCriteria", e);
		}catch(SQLException e){
			logger.log(Level.SEVERE,"Exception in getPolicyLDAPCriteria", e);
		}catch(QueryConstructionException e){
			logger.log(Level.SEVERE,"Exception in getPolicyLDAPCriteria", e);
		}catch(JSONException e){
			logger.log(Level.SEVERE,"Exception in getPolicyLDAPCriteria", e);
		}
		finally{
			DBUtil.closeQuietly(connection,dataSet);
		}
		return conditions;
	}

	/**
	 * Finds the policy of a logged-in user by reading their login name and domain and running
	 * checkPermission; null when no policy matches, the details are empty or a lookup fails.
	 */
	public static Long getPolicyId(Long loginId) 
	{
		Long policyId = null;
		try 
		{
			Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
			String domainName = (String)domainDetails.getProperty("LOGIN_DOMAIN_NAME");
			String logonName = (String)domainDetails.getProperty("LOGIN_NAME");
			if(!domainDetails.isEmpty()) {
				JSONObject policyHash = checkPermission(domainName, logonName);
				policyId = policyHash.has("policyId") ? (Long)policyHash.get("policyId") :  null;
			}

		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getPolicyId", e);
		}
		return policyId;
	}

	/**
	 * Same resolution from a domain and logon name; null when no policy matches or on error.
	 */
	public static Long getPolicyId(String domainName, String logonName) 
	{
		Long policyId = null;
		try {
			JSONObject policyHash = checkPermission(domainName, logonName);
			policyId = policyHash.has("policyId") ? (Long)policyHash.get("policyId") :  null;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getPolicyId", e);
		}
		return policyId;
	}

	/**
	 * Delegates with no extra attributes, so the result carries only the policy fields.
	 */
	public static org.json.JSONObject checkPermission(String domainName,String samAccName) {
		return checkPermission(domainName, samAccName, new String[]{});
	}

	/**
	 * Reads the user's DN, groups and primary group from the directory, lower-cases the DN, adds
	 * the primary group to the group list and resolves the policy through checkUserPermission;
	 * each extra attribute asked for is copied, first value only, into the result. On failure it
	 * returns an object that is empty or holds eSTATUS with the directory's error text.
	 */
	public static org.json.JSONObject checkPermission(String domainName,String samAccName, String[] additionalLdapAttributes) {
		String errMsg="";
		try {
			String[] defaultLdapAttributes = new String[] { "distinguishedName", "objectGUID", "memberOf", "primaryGroupID" ,"objectSID" }; // primary group ID is required to get primary group settings
			// The default and extra attribute names are merged with duplicates removed before the
			// directory lookup.
			String[] ldapAttributeArray = CommonUtil.removeDuplicateString(defaultLdapAttributes, additionalLdapAttributes);
			Properties userPro = UserUtil.getUserObjectDetails(samAccName, domainName, ldapAttributeArray, true);
			if(userPro.containsKey("ERR_MSG"))
				errMsg=userPro.getProperty("ERR_MSG");
			// When the directory returns no DN, for example for an unknown user, this throws a
			// NullPointerException that is swallowed without logging, so the caller sees only the
			// eSTATUS text, if any.
			String userDN = ((String)((ArrayList)userPro.get("distinguishedName")).get(0)).toLowerCase();
			ArrayList userGroups = (ArrayList)userPro.get("memberOf");
			String primaryGroup =GroupUtil.getPrimaryGroup(domainName,(String)((ArrayList)userPro.get("primaryGroupID")).get(0));
			if(primaryGroup!=null)
				userGroups.add(primaryGroup);
			org.json.JSONObject result = checkUserPermission(domainName, userDN, userGroups);
			if(additionalLdapAttributes.length != 0) {
				for (String additionalLdapAttribute : additionalLdapAttributes) {
					// An extra attribute with no value throws here, and the whole computed result
					// is dropped in favour of the error object.
					result.put(additionalLdapAttribute, (String)((ArrayList)userPro.get(additionalLdapAttribute)).get(0));
				}
			}
			return result;
		} catch (NullPointerException ne) {
			ne.getMessage();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in checkPermission", e);
		}

		org.json.JSONObject tmpObj = new org.json.JSONObject();
		try
		{
			if(errMsg.length()>0)
				tmpObj.put("eSTATUS", errMsg);
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in checkPermission", e);
		}
		return tmpObj;
	}

	/**
	 * Batch form of checkPermission, keyed by each user's samAccountName. An exception for one
	 * user ends the loop, and only the users handled before it are returned.
	 */
	public static HashMap checkUsersPermission(String domainName,String[] samAccNames, String[] additionalLdapAttributes) {
		HashMap<String,org.json.JSONObject> usersPerimission = new HashMap<>();
		try {
			String[] defaultLdapAttributes = new String[] {"samAccountName", "distinguishedName", "objectGUID", "memberOf", "primaryGroupID" ,"objectSID" }; // primary group ID is required to get primary group settings
			String[] ldapAttributeArray = CommonUtil.removeDuplicateString(defaultLdapAttributes, additionalLdapAttributes);

			ArrayList usersList = UserUtil.getUsersObjectDetails(samAccNames, domainName, ldapAttributeArray, true,"samAccountName",false);
			if(usersList!=null) {
				for (int i = 0; i < usersList.size(); i++) {
					Properties userPro = (Properties)usersList.get(i);
					String userDN = ((String)((ArrayList)userPro.get("distinguishedName")).get(0)).toLowerCase();
					ArrayList userGroups = (ArrayList)userPro.get("memberOf");
					String primaryGroup = GroupUtil.getPrimaryGroup(domainName,(String)((ArrayList)userPro.get("primaryGroupID")).get(0));
					if(primaryGroup!=null)
						userGroups.add(primaryGroup);
					org.json.JSONObject result = checkUserPermission(domainName, userDN, userGroups);
					if(additionalLdapAttributes.length != 0) {
						for (String additionalLdapAttribute : additionalLdapAttributes) {
							result.put(additionalLdapAttribute, (String)((ArrayList)userPro.get(additionalLdapAttribute)).get(0));
						}
					}
					usersPerimission.put(((ArrayList)userPro.get("samAccountName")).get(0).toString(),result);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in checkPermission", e);
		}
		return usersPerimission;
	}


	/**
	 *  This method is used to find out whether the particular feature is allowed for given user.
	 * @param policyId
	 * @param operation
	 * @return
	 */
	public static boolean isSSOPAllowed(Long policyId,String operation)
	{
		// The operation string is used as a column name; returns true when that column holds
		// "true" for the policy, and false when it does not, when the column does not exist or on
		// error.
		try{
			Criteria criteria = new Criteria(Column.getColumn("PolicyConfiguration",operation), "true", QueryConstants.EQUAL,false);
			criteria = criteria.and(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL));
			DataObject dataobject = CommonUtil.getPersistence().get("PolicyConfiguration", criteria);

			if(!dataobject.isEmpty())
			{
				return true;   // If the feature is allowed for the user based on the policy, this returns true.
			}
			else{
				return false;
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception in isSSOPAllowed", ex);
		}
		return false;  // default should be returned only on exceptions only.
	}

	public static Boolean isUserRestricted(String objGuid) 
	{
		// A user counts as restricted when their GUID is listed in StaleAccountUsers; errors give
		// false.
		try 
		{
			Criteria crit = new Criteria(Column.getColumn("StaleAccountUsers", "OBJECT_GUID"), objGuid, QueryConstants.EQUAL, false);
			DataObject obj = CommonUtil.getPersistence().get("StaleAccountUsers", crit);
			if(!obj.isEmpty())
			{
				logger.log(Level.INFO, objGuid+" is a restricted USER.");
				return true;
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception in isUserRestricted",e);
		}
		return false;
	}

	public static JSONArray getAllPolicies()
	{
		// Returns every policy in the caller's scope with all columns.
		return getAllPolicies((Criteria)null);
	}
	public static JSONArray getAllPolicies(Criteria criteria)
	{
		return getAllPoliciesByColumnsAndCriteria(null, criteria,false);
	}

	public static JSONArray getAllPoliciesByColumnsAndCriteria(List<String> columns, Criteria criteria,Boolean isLocalUserPolicyNeeded)
	{
		// Lists policies for the caller's scope as JSON objects holding the requested columns, or
		// every column when columns is null. Non-ADSSP technicians see their own domain; ADSSP
		// users see everything but the technician policy when the local user policy is wanted,
		// otherwise everything but both special policies. The rows are sorted in memory by domain
		// and then priority, and the local user policy's DOMAIN_NAME is replaced by
		// LOCAL_USER_POLICY.
		JSONArray policyarray = new JSONArray();
		String tableName="PolicyConfiguration";

		try 
		{
			Credential cred = AuthUtil.getUserCredential();
			Long loggedOnLoginId = cred.getLoginId();
			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId))
			{
				String domainName = DomainHandler.getDomainName(loggedOnLoginId);
				Criteria c = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
				criteria = criteria == null ? c : criteria.and(c);
				// The OR wraps the whole criterion, so the local user policy is returned even when
				// the caller's own criteria would exclude it.
				criteria = isLocalUserPolicyNeeded ? criteria.or(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), getLocalUserPolicyID(), QueryConstants.EQUAL, false)) : criteria ;
			}
			else if(isLocalUserPolicyNeeded){
				Criteria technicinaCriteria = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_NAME"), SSP_TECHNICIAN_POLICY, QueryConstants.NOT_EQUAL, false);
				criteria = criteria == null ? technicinaCriteria : criteria.and(technicinaCriteria);
			}
			else{
				criteria = criteria == null ? getExcludedPoliciesCriteria() : criteria.and(getExcludedPoliciesCriteria());
			}
			DataObject dataobject = CommonUtil.getPersistence().get(tableName, criteria);
			dataobject.sortRows(tableName, new SortColumn[]{new SortColumn(Column.getColumn(tableName,"DOMAIN_NAME"),true) , new SortColumn(Column.getColumn(tableName, "PRIORITY"),true)});
			if(!dataobject.isEmpty())
			{
				for (Iterator it = dataobject.getRows(tableName);it.hasNext();) 
				{
					JSONObject policy = new JSONObject();
					Row r = (Row)it.next();
					Long policyId = (Long) r.get("POLICY_ID");
					List<String> columnList = columns == null ? r.getColumns() : columns;

					for(int j = 0; j < columnList.size(); j++)
					{
						String columnName = columnList.get(j);
						if(isLocalUserPolicyNeeded && columnName.equalsIgnoreCase("DOMAIN_NAME") && isLocalUserPolicyID(policyId))
						{
							policy.put(columnName, LOCAL_USER_POLICY);
						}
						else
							policy.put(columnName, r.get(columnList.get(j)));
					}
					policyarray.put(policy);
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getAllPolicies", e);		
		}
		return policyarray;
	}

	public static ArrayList getAllDomainPolicyIds()
	{
		// Returns the ids of policies in the caller's scope, in no set order.
		ArrayList list = new ArrayList();
		try 
		{
			Credential cred = AuthUtil.getUserCredential();
			Long loggedOnLoginId = cred.getLoginId();
			Criteria c = null;
			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId))
			{
				String domainName = DomainHandler.getDomainName(loggedOnLoginId);
				c = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
			}
			else{
				c = getExcludedPoliciesCriteria();
			}
			DataObject dataobject = CommonUtil.getPersistence().get("PolicyConfiguration", c);
			if(!dataobject.isEmpty())
			{
				Iterator it = dataobject.getRows("PolicyConfiguration");
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					Long policyId = (Long) r.get("POLICY_ID");
					list.add(policyId);
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getAllDomainPolicyIds", e);		
		}
		return list;
	}

	public static ArrayList getAllPolicyIds() {

		// Returns every policy id, the technician and local user policies included.
		ArrayList list = new ArrayList();
		try 
		{
			DataObject dataobject = CommonUtil.getPersistence().get("PolicyConfiguration", (Criteria) null);
			if(!dataobject.isEmpty())
			{
				Iterator it = dataobject.getRows("PolicyConfiguration");
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					Long policyId = (Long) r.get("POLICY_ID");
					list.add(policyId);
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getAllPolicyIds", e);		
		}
		return list;
	}

	/**
	 * Returns the List of Policies linked to the Application 
	 * @param appConfigId
	 * @return
	 */
	public static JSONArray getLinkedPolicies(Long appConfigId)
	{
		// Reads every SSPPSPolicies row left-joined with PolicyConfiguration, limited to the
		// caller's domain for non-ADSSP technicians, then keeps in memory only the mappings of
		// appConfigId and returns their policy ids.
		JSONArray policies = new JSONArray();
		try
		{
			ArrayList<String> tablesList = new ArrayList<String>();
			tablesList.add("SSPPSPolicies");
			tablesList.add("PolicyConfiguration"); //the order is important the first list has to be its master
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);

			Criteria c=null;

			Credential cred = AuthUtil.getUserCredential();
			Long loggedOnLoginId = cred.getLoginId();
			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId))
			{
				String domainName=DomainHandler.getDomainName(loggedOnLoginId);
				c=new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			}

			SelectQuery query = QueryConstructor.get(tablesList,isLeftJoins,c);
			DataObject dataobject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(query);
			Iterator<?> policyiterator = (dataobject).getRows("SSPPSPolicies", new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));	//return all the policies related to this APP. 

			while(policyiterator.hasNext())
			{
				Row r = (Row)policyiterator.next();
				policies.put(r.get("POLICY_ID"));
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getLinkedPolicies", e);		
		}
		return policies;
	}

	/* Checking Reset Password Is Enabled or Not */
	public static boolean isRPEnabled(Long policyId) {
		// Returns true only when the policy's RESET_PASSWORD column is "true"; a missing policy or
		// an error gives false.
		try 
		{
			Criteria criteria = new Criteria(Column.getColumn("PolicyConfiguration","RESET_PASSWORD"), "true",QueryConstants.EQUAL , false);
			criteria = criteria.and(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL));
			DataObject dataobject = CommonUtil.getPersistence().get("PolicyConfiguration", criteria);

			return !dataobject.isEmpty();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in isRPEnabled -", e.getMessage());
			return false;
		}
	}

	/* Checking UnLock Account is Enabled or Not */
	public static boolean isUAEnabled(Long policyId) {
		// Returns true only when the policy's UNLOCK_ACCOUNT column is "true"; a missing policy or
		// an error gives false.
		try 
		{
			Criteria criteria = new Criteria(Column.getColumn("PolicyConfiguration","UNLOCK_ACCOUNT"), "true",QueryConstants.EQUAL , false);
			criteria = criteria.and(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL));
			DataObject dataobject = CommonUtil.getPersistence().get("PolicyConfiguration", criteria);

			return !dataobject.isEmpty();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in isUAEnabled -", e.getMessage());
			return false;
		}
	}

	public static boolean isEnrollAllowed(Long policyId) {
		try 
		{
			// Narrows the shared enrollment query to the one policy, so the result is true only
			// when that policy meets the enrollment condition.
			SelectQuery sQuery = getSelectQueryForEnrollmentEnabledPolicies();
			Criteria criteria = sQuery.getCriteria().and(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL));

			sQuery.setCriteria(criteria);
			DataObject dataobject = CommonUtil.getPersistence().get(sQuery);

			if(!dataobject.isEmpty())
			{
				return true;   
			}
			else{
				return false;
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception in isEnrollAllowed", ex);
		}
		return false;  // default should be returned only on exceptions only. 
	}
	/***
	 * Return all Policies which has self update permission enabled
	 * @return 
	 */
	public static JSONArray getSUPolicies() {
		// The self-update filter is ANDed with getAllPolicies' scope, so the special policies stay
		// hidden.
		Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration","SELF_UPDATE"),"true",QueryConstants.EQUAL);
		return getAllPolicies(crit);
	}
	/**
	 * Get CAP criteria for Policy config
	 * @param criteria
	 * @return
	 */
	public static Criteria getCAPCriteria(Criteria criteria)
	{
		// Leaves the criterion unchanged outside a request or for the excluded admin and
		// configuration URLs; otherwise, when the request's access token carries a list of allowed
		// policies, POLICY_ID is limited to that list. For example, allowed ids 3 and 7 add
		// POLICY_ID IN (3, 7); a token without a list adds nothing. Errors return the criterion
		// built so far.
		try {
			if(IDMThreadLocal.getCurrentRequest() == null || Pattern.matches(EXCLUDE_URLS,IDMThreadLocal.getCurrentRequest().getRequestURI())) {
				return criteria;
			}
			ConditionalAccessSpecifier policyAccessSpecifier = getPolicyAccessSpecifier();
			if(policyAccessSpecifier != null) {
				JSONArray allowedPolicies = (JSONArray)policyAccessSpecifier.getFeatureConfig();
				if(allowedPolicies != null) {
					criteria = criteria.and(new Criteria(Column.getColumn("PolicyConfiguration","POLICY_ID"), CommonUtil.jsonArrayToArrayList(allowedPolicies).toArray(), QueryConstants.IN));
				}
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getCAPCriteria", e);
		}
		return criteria;
	}

	/**
	 * Get CAP Access Specifier for policy association of the current request
	 * @return
	 */
	public static ConditionalAccessSpecifier getPolicyAccessSpecifier()
	{
		// The token is cached as a request attribute, so CAPAnalyzer runs at most once per
		// request; outside a request null is returned.
		ConditionalAccessSpecifier policyAccessSpecifier  = null;
		if(IDMThreadLocal.getCurrentRequest() != null) {
			policyAccessSpecifier = (ConditionalAccessSpecifier)IDMThreadLocal.getCurrentRequest().getAttribute("CAP_POLICY_ASSOCIATION_TOKEN");
			if(policyAccessSpecifier == null){
				CAPAnalyzer analyzer = new CAPAnalyzer(IDMCAPDataProviderImpl.FEATURES.POLICY_ASSOCIATION.toString());
				policyAccessSpecifier = analyzer.getAccessToken();
				IDMThreadLocal.getCurrentRequest().setAttribute("CAP_POLICY_ASSOCIATION_TOKEN", policyAccessSpecifier);
			}
		}
		return policyAccessSpecifier;
	}
	/**
	 * This method is to verify whether the user is in policy. 
	 * @param loginId
	 * @param policyId
	 * @return
	 */
	public static boolean isUserExistsInPolicy(Long loginId,Long policyId)
	{
		// Resolves the user's current policy from their login details and compares it to policyId;
		// a null policyId or any error gives false.
		try
		{
			Properties userDetails = ADAuthHandler.getLoginUserDetails(loginId);
			String loginName=userDetails.getProperty("LOGIN_NAME");
			String domainName=userDetails.getProperty("LOGIN_DOMAIN_NAME");
			Long userPolicyId=CommonUtil.getPolicyId(domainName, loginName);
			return policyId.equals(userPolicyId);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in isUserExistsInPolicy", e);

		}
		return false;
	}

	public static String getPolicyName(Long policyId)
	{
		// An empty string stands for a missing policy name as well as a failed lookup.
		String policyName = null;
		try
		{
			policyName = (String)DBUtil.getColumnValue("PolicyConfiguration","POLICY_NAME", new Criteria(Column.getColumn("PolicyConfiguration","POLICY_ID"), policyId, QueryConstants.EQUAL));
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getPolicyName :: ",e);
		}
		return StringUtil.isEmpty(policyName) ? "" : policyName;
	}

	public static void auditPolicyModifier(Long policyId) throws Exception
	{
		// Writes the audit columns with a direct update query, without reading the row first;
		// errors are thrown to the caller.
		UpdateQuery upQuery = new UpdateQueryImpl("PolicyConfiguration");
		upQuery.setCriteria(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL));
		upQuery.setUpdateColumn("MODIFIED_BY", getModifiedUsername());
		upQuery.setUpdateColumn("MODIFIED_AT", System.currentTimeMillis());
		DBUtil.getPersistence().update(upQuery);
	}

	public static String getModifiedUsername()
	{
		// Returns "login name (domain)" for the current credential, or the fixed default text when
		// there is none.
		String modifiedBy="admin (ADSelfService Plus Authentication)";

		if(AuthUtil.getUserCredential() != null)
		{
			modifiedBy = AuthUtil.getUserCredential().getLoginName() + " ("+ AuthUtil.getUserCredential().getDomainName() +")";
		}
		return modifiedBy;
	}

	public static String[] removeUnAuthorizedPolicies(String[] policies)
	{
		// Returns null for an empty input, for a caller without the admin role, or on error.
		// Admins of the ADSSP domain get the input back unchanged; others get only the ids that
		// belong to their own domain, in the domain's order rather than the input's. For example,
		// input "5" and "9" with domain policies 9, 5 and 12 gives "9" and "5".
		try
		{
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			if(policies==null || policies.length==0 || !ADSSPRoleHandler.isAdminUser(loginId))
			{
				return null;
			}

			String domainName = AuthUtil.getUserCredential().getDomainName();
			if(CommonUtil.isADSSPDomain(domainName)) { return policies; }

			JSONArray allowedPolicyIDs = getDomainPolicyIDs(domainName);
			ArrayList authorizedPolicies = new ArrayList();
			for(int i=0; i<allowedPolicyIDs.length(); i++)
			{
				if(Arrays.stream(policies).anyMatch(allowedPolicyIDs.get(i).toString()::equals)) {
					authorizedPolicies.add(allowedPolicyIDs.get(i).toString());
				}
			}
			return (String[])authorizedPolicies.toArray(new String[0]);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"::Exception in the removeUnAuthorizedPolicies::"+e.getMessage());
		}
		return null;
	}

	/**
	 * Builds the shared query for policies that allow enrollment, sorted by domain and priority.
	 * The criterion finally set on it is RESET_PASSWORD true, or UNLOCK_ACCOUNT true, or MFA
	 * enabled for one of the six listed login modules. The left join to SSPMFASettings gives one
	 * row per module setting, and DISTINCT folds those into one row per policy.
	 */
	public static SelectQuery getSelectQueryForEnrollmentEnabledPolicies() {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PolicyConfiguration"));
		selectQuery.addJoin(new Join("PolicyConfiguration", "SSPMFASettings", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("PolicyConfiguration", "POLICY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("PolicyConfiguration", "POLICY_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("PolicyConfiguration", "PRIORITY"));
		selectQuery.addSelectColumn(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "IS_ENABLED"));
		selectQuery.setDistinct(true);
		Criteria criteria = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_NAME"), SSP_TECHNICIAN_POLICY, QueryConstants.NOT_EQUAL, false);
		selectQuery.setCriteria(criteria);
		selectQuery.addSortColumn(new SortColumn("PolicyConfiguration", "DOMAIN_NAME", true));
		selectQuery.addSortColumn(new SortColumn("PolicyConfiguration", "PRIORITY", true));
		criteria = new Criteria(Column.getColumn("PolicyConfiguration", "RESET_PASSWORD"), "true", QueryConstants.EQUAL, false);
		criteria = criteria.or(new Criteria(Column.getColumn("PolicyConfiguration", "UNLOCK_ACCOUNT"), "true", QueryConstants.EQUAL, false));
		Criteria moduleCriteria = new Criteria(Column.getColumn("SSPMFASettings","MODULE_ID"), MFAConstants.MFAAccessModule.PRODUCT_LOGIN_MODULE_ID, QueryConstants.EQUAL);
		moduleCriteria = moduleCriteria.or(new Criteria(Column.getColumn("SSPMFASettings","MODULE_ID"), MFAConstants.MFAAccessModule.SSO_LOGIN_MODULE_ID, QueryConstants.EQUAL));
		moduleCriteria = moduleCriteria.or(new Criteria(Column.getColumn("SSPMFASettings","MODULE_ID"), MFAConstants.MFAAccessModule.MACHINE_LOGIN_MODULE_ID, QueryConstants.EQUAL));
		moduleCriteria = moduleCriteria.or(new Criteria(Column.getColumn("SSPMFASettings","MODULE_ID"), MFAConstants.MFAAccessModule.VPN_LOGIN_MODULE_ID, QueryConstants.EQUAL));
		moduleCriteria = moduleCriteria.or(new Criteria(Column.getColumn("SSPMFASettings","MODULE_ID"), MFAConstants.MFAAccessModule.OWA_LOGIN_MODULE_ID, QueryConstants.EQUAL));
		moduleCriteria = moduleCriteria.or(new Criteria(Column.getColumn("SSPMFASettings","MODULE_ID"), MFAConstants.MFAAccessModule.OFFLINE_LOGIN_MODULE_ID, QueryConstants.EQUAL));
		criteria = criteria.or((new Criteria(Column.getColumn("SSPMFASettings", "IS_ENABLED"), true, QueryConstants.EQUAL)).and(moduleCriteria));
		selectQuery.setCriteria(criteria);
		return selectQuery;
	}
	/* *Return all Policies which has enrollment permission enabled
	 * 
	 */
	public static JSONArray getAllPoliciesWithEnrollPermission()
	{
		return getAllPoliciesWithEnrollPermission(false);
	}

	public static JSONArray getAllPoliciesWithEnrollPermission(Boolean isLocalUserPolicyNeeded)
	{
		// Lists policies that allow enrollment within the caller's scope, with the local user
		// policy included only when the caller asks and local-user permission is enabled. Without
		// a credential no scope filter is added at all.
		JSONArray policies = new JSONArray();

		try
		{
			SelectQuery selectQuery = getSelectQueryForEnrollmentEnabledPolicies();
			Credential cred = AuthUtil.getUserCredential();
			Long loggedOnLoginId = cred != null ? cred.getLoginId() : null;
			isLocalUserPolicyNeeded = ADSSPRoleHandler.isLocalUserPermissionEnabled() && isLocalUserPolicyNeeded;

			if(cred !=null)
			{
				if((loggedOnLoginId == null) || ADMPRoleHandler.isADSSPUser(loggedOnLoginId))
				{
					Criteria criteria = selectQuery.getCriteria();
					// ADSSP users with the local user policy wanted drop only the technician
					// policy; otherwise both special policies are removed.
					criteria = isLocalUserPolicyNeeded ? criteria.and(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_NAME"), SSP_TECHNICIAN_POLICY, QueryConstants.NOT_EQUAL,false)) : criteria.and(getExcludedPoliciesCriteria());
					selectQuery.setCriteria(criteria);
				}
				else
				{
					Criteria criteria = selectQuery.getCriteria();
					String domainName = com.adventnet.sym.adsm.common.server.DomainHandler.getDomainName(loggedOnLoginId);
					criteria = criteria.and(new Criteria(Column.getColumn("PolicyConfiguration","DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false));
					// The OR wraps the whole criterion, so the local user policy is listed
					// whatever its own enrollment flags are.
					criteria = isLocalUserPolicyNeeded ? criteria.or(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), getLocalUserPolicyID(), QueryConstants.EQUAL)) : criteria;
					selectQuery.setCriteria(criteria);
				}
			}

			DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistenceLite().get(selectQuery);
			for(Iterator it = dataObject.getRows("PolicyConfiguration"); it.hasNext();)
			{
				Row r = (Row)it.next();
				JSONObject policy = new JSONObject();
				Long policyId = (Long)r.get("POLICY_ID");
				policy.put("POLICY_ID",(Long)r.get("POLICY_ID"));
				policy.put("POLICY_NAME",(String)r.get("POLICY_NAME"));
				// The local user policy's empty domain is shown as LOCAL_USER_POLICY.
				policy.put("DOMAIN_NAME",isLocalUserPolicyID(policyId) ? LOCAL_USER_POLICY : (String)r.get("DOMAIN_NAME"));

				policies.put(policy);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getAllPoliciesWithEnrollPermission"+e.getMessage(), e);
		}
		return policies;
	}

	public static ArrayList getPolicyIdsWithEnrollPermission(String domainName, Boolean isLocalUserPolicyNeeded)
	{
		// Returns the ids of one domain's policies that allow enrollment, plus the local user
		// policy when asked; because the OR wraps the whole criterion, that policy is included
		// whatever its flags. Errors give an empty list.
		ArrayList policyIds = new ArrayList();

		try
		{
			SelectQuery selectQuery = getSelectQueryForEnrollmentEnabledPolicies();
			Criteria criteria = selectQuery.getCriteria();
			criteria = criteria.and(new Criteria(Column.getColumn(
					"PolicyConfiguration", "DOMAIN_NAME"), domainName,
					QueryConstants.EQUAL, false));
			criteria = isLocalUserPolicyNeeded ? criteria.or(new Criteria(Column.getColumn(
					"PolicyConfiguration", "POLICY_ID"), getLocalUserPolicyID(), QueryConstants.EQUAL)) : criteria;

			selectQuery.setCriteria(criteria);
			DataObject dataObj = DBUtil.getPersistence().get(selectQuery);
			for (Iterator it = dataObj.getRows("PolicyConfiguration"); it.hasNext();) 
			{
				Row r = (Row) it.next();
				Long policyId = (Long) r.get("POLICY_ID");
				policyIds.add(policyId);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,
					"Exception in getPolicyIdsWithEnrollPermission"+ e.getMessage(), e);
		}
		return policyIds;
	}
	/**
	 * Returns the domains in which self-update permissions is allowed.
	 * @return domainSet
	 */
	public static Set<String> getSUDomains()
	{
		// Collects the domains that have at least one self-update policy, leaving out the special
		// policies. POLICY_ID is selected too, so DISTINCT works per domain and policy pair, and
		// the set removes repeated domains.
		Set<String> domainSet = new HashSet<String>();
		String tableName= "PolicyConfiguration";
		try 
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "SELF_UPDATE"),"true", QueryConstants.EQUAL,false);
			sq.addSelectColumn(Column.getColumn(tableName,"DOMAIN_NAME"));
			criteria  = criteria.and(getExcludedPoliciesCriteria());
			sq.setCriteria(criteria);
			sq.setDistinct(true);
			sq.addSelectColumn(Column.getColumn(tableName,"POLICY_ID"));
			sq.setCriteria(criteria);
			DataObject dataObject = DBUtil.getPersistence().get(sq);
			if (!dataObject.isEmpty()) {
				for (Iterator it = dataObject.getRows(tableName); it.hasNext();) {
					Row r = (Row) it.next();
					domainSet.add((String) r.get("DOMAIN_NAME"));
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getAllPoliciesWithEnrollPermission"+ e.getMessage(), e);
		}
		return domainSet;
	}
	
	/**
	 * Returns the domains of policies linked to authentication configurations of authId, narrowed
	 * to a single configuration when configId is given. Results are grouped by DOMAIN_NAME so each
	 * domain appears once, and a null domain, such as the local user policy's, is skipped. Errors
	 * are logged as warnings and give an empty array.
	 */
	public static JSONArray getDomainListForConfiguration(Long configId, String configTableName, Long authId) {
		JSONArray domainList = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			 
			SelectQuery domainNameSelectQuery = new SelectQueryImpl(Table.getTable(configTableName));
			Join configJoin = new Join(Table.getTable(configTableName), new Table("SSPAuthConfigVsPolicies"),
					new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" },
					Join.INNER_JOIN);
			Join configJoinPolicy = new Join(Table.getTable("SSPAuthConfigVsPolicies"), Table.getTable("PolicyConfiguration"),
					new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, Join.INNER_JOIN);
			domainNameSelectQuery.setCriteria(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId,
					QueryConstants.EQUAL));
			domainNameSelectQuery.addJoin(configJoin);
			domainNameSelectQuery.addJoin(configJoinPolicy);
			if (configId != null) {
				Criteria configCriteria = new Criteria(Column.getColumn(configTableName, "CONFIG_ID"), configId,
						QueryConstants.EQUAL);
				domainNameSelectQuery.setCriteria(domainNameSelectQuery.getCriteria().and(configCriteria));
			}
			domainNameSelectQuery.addSelectColumn(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"));
			domainNameSelectQuery.addGroupByColumn(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(domainNameSelectQuery, connection);
			while (dataSet.next()) {
				if (dataSet.getValue("DOMAIN_NAME") != null) {
					String domainName = dataSet.getAsString("DOMAIN_NAME");
					domainList.put(domainName);
				}
			}
		}catch (Exception e) {
			logger.log(Level.WARNING,"Exception in getDomainListForConfiguration"+ e.getMessage(), e);
		}finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return domainList;
	}
}
