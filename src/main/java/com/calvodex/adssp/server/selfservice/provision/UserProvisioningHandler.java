/*
 * Provisions a user into SCIM-enabled applications and records every attempt in the
 * SSPAppUserProvisionDetails audit table. A request enters through initiateUserProvisioning, or
 * through handleBulkUserProvisioning, which fans out one UserProvisioningAction per eligible app
 * onto a thread pool and waits for all of them. doUserProvisioning checks the recent-failure limit
 * first, then the license limit, and only then creates the user; each of these three outcomes
 * writes exactly one audit row. The retry check counts earlier failed audit rows in the base table
 * and in each existing lookup table within a time window, so the audit rows written here feed
 * later retry checks.
 */
package com.calvodex.adssp.server.selfservice.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.scim.IDMSCIMAppUser;
import com.calvodex.idmf.fw.iamapps.server.scim.IDMSCIMConstants;
import com.calvodex.idmf.fw.iamapps.server.scim.IDMSCIMHandler;
import com.calvodex.idmf.fw.iamapps.server.scim.IDMSCIMUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProvisioningHandler
{
	private static Logger logger=Logger.getLogger(UserProvisioningHandler.class.getName());

	private static final String SCIM_AUDIT_TABLE="SSPAppUserProvisionDetails";
	private static final String PROVISIONING_RETRY_LIMIT="USER_PROVISIONING_RETRY_LIMIT";
	private static final String USER_PROVISIONING_RETRY_LIMIT_TIME_FRAME = "USER_PROVISIONING_RETRY_LIMIT_TIME_FRAME";
	/**
	 * Both limits are re-read from the stored parameters on every retry check, and every caller
	 * shares them.
	 */
	private static int maxRetryLimit;
	private static long retryTimeFrame;

	/**
	 * Provisioning runs only when both IS_SCIM_ENABLED and IS_SCIM_VERIFIED parse as true; a
	 * missing key counts as false. Passing isUserProvisionedCheckNeeded as false skips the
	 * per-user lookup, and the bulk path does this because it has already filtered out provisioned
	 * apps. Any exception is logged and swallowed, so the caller never sees a failure.
	 */
	public static void initiateUserProvisioning(HttpServletRequest request, Long appConfigId, Long loginId, Long policyId, String loginName, String domainName, boolean isUserProvisionedCheckNeeded)
	{
		try
		{
			JSONObject scimDetails = IDMAppHandler.getConfigProps(appConfigId);

			Boolean isEnabled = Boolean.parseBoolean(scimDetails.optString("IS_SCIM_ENABLED","false"));
			Boolean isVerified = Boolean.parseBoolean(scimDetails.optString("IS_SCIM_VERIFIED","false"));

			if (isEnabled && isVerified)
			{
				if (!isUserProvisionedCheckNeeded || !IDMSCIMHandler.isUserProvisionedForApp(appConfigId, loginId))
				{
					doUserProvisioning(request, appConfigId, loginId, policyId, loginName, domainName, scimDetails);
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception in initiateUserProvisioning method"+e.getMessage(),e);
		}
	}

	/**
	 * The retry limit is checked before the license limit, so a user who is over the retry limit
	 * is audited with the retry remark even when licenses are also exhausted. A parse failure on
	 * the retry parameters propagates to the catch below, and then no audit row is written.
	 */
	public static void doUserProvisioning(HttpServletRequest request, Long appConfigId, Long loginId, Long policyId, String loginName, String domainName, JSONObject scimDetails)
	{
		try
		{
			if ( !isProvisioningRetryLimitReached(appConfigId, loginName,domainName))
			{

				// A missing MAX_LICENSE_COUNT defaults to -1, which disables the license check.
				if (! isProvisioningLicenseLimitReached(appConfigId,scimDetails.optLong("MAX_LICENSE_COUNT",-1))){

					JSONObject userProps = fillUserProvisioningProps(appConfigId, loginId, loginName);

					IDMSCIMAppUser provisionedUser = IDMSCIMHandler.handleCreateUser(appConfigId, scimDetails, userProps);
					JSONObject statusProps = new JSONObject();
					// USER_EXISTS counts as success as well as SUCCESS, so an already-existing
					// remote account is not recorded as a failure and does not add to the retry
					// count.
					statusProps.put("IS_SUCCESS", provisionedUser.getProvisioningStatus()== IDMSCIMConstants.ProvisioningStatus.SUCCESS || provisionedUser.getProvisioningStatus()== IDMSCIMConstants.ProvisioningStatus.USER_EXISTS);
					statusProps.put("STATUS", provisionedUser.getProvisioningRemarks());
					auditProvisioningOperation(request,appConfigId,loginId,loginName,domainName,policyId,statusProps);
				}
				else{
					JSONObject statusProps = new JSONObject();
					statusProps.put("IS_SUCCESS", false);
					statusProps.put("STATUS", IDMSCIMUtils.ErrorRemarks.SCIM_MAX_LICENSE_REACHED.getRemarks());
					auditProvisioningOperation(request,appConfigId,loginId,loginName,domainName,policyId,statusProps);
				}

			}
			else{
				JSONObject statusProps = new JSONObject();
				statusProps.put("IS_SUCCESS", false);
				statusProps.put("STATUS", IDMSCIMUtils.ErrorRemarks.SCIM_USER_RETRY_LIMIT_REACHED.getRemarks());
				auditProvisioningOperation(request,appConfigId,loginId,loginName,domainName,policyId,statusProps);
			}

		}catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception in doUserProvisioning method"+e.getMessage(),e);
		}

	}

	/**
	 * A new pool of five threads is created per call, so at most five apps are provisioned at
	 * once. The request object is shared by all worker tasks.
	 */
	public static void handleBulkUserProvisioning(HttpServletRequest request,JSONArray mappedAppList,Long loginId,Long policyId){

		ExecutorService executors = Executors.newFixedThreadPool(5);
		try
		{
			ArrayList<Future<JSONObject>> futureArrayList = new ArrayList<>();
			Properties userProps = ADAuthHandler.getLoginUserDetails(loginId);
			String loginName = userProps.getProperty("LOGIN_NAME");
			String domainName = userProps.getProperty("LOGIN_DOMAIN_NAME");
			ArrayList<Long> userProvisionedConfigIds = IDMSCIMHandler.getProvisionedConfigIdsForUser(loginId);

			for (int index = 0; index < mappedAppList.length(); index++){
				JSONObject mappedAppObject = mappedAppList.getJSONObject(index);
				// When an entry has no APP_CONFIG_ID, optLong yields 0.
				Long appConfigId = mappedAppObject.optLong("APP_CONFIG_ID");
				if (mappedAppObject.optBoolean("IS_SCIM_ENABLED") && !userProvisionedConfigIds.contains(appConfigId)){
					Future<JSONObject> future = executors.submit(new UserProvisioningAction(request,appConfigId,loginId,policyId,loginName,domainName));
					futureArrayList.add(future);
				}
			}

			// Blocking on each future makes the method return only after every submitted task has
			// finished. The returned JSON is not inspected; because call() always reports SUCCESS,
			// it carries no outcome.
			for(Future future : futureArrayList)
			{
				JSONObject result = (JSONObject) future.get();
			}

		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception in handleBulkUserProvisioning method "+e.getMessage(), e);
		}finally {
			// shutdown runs even when user lookup or a task fails, so the pool's threads do not
			// outlive the call.
			executors.shutdown();
		}
	}

	/**
	 * The values object carries the login id and name, the default directory type id and a
	 * DIRECTORY_ID of -1, and fillSCIMUserProvisioning uses it to fill userProps. On an exception
	 * the returned object may be empty or only partly filled rather than null.
	 */
	public static JSONObject fillUserProvisioningProps(Long appConfigId, Long loginId, String loginName)
	{
		JSONObject userProps = new JSONObject();
		try
		{
			JSONObject userValues = new JSONObject();
			userValues.put("LOGIN_ID", loginId);
			userValues.put("LOGIN_NAME",loginName);
			userValues.put("DIRECTORY_TYPE_ID", IDMAPIFactory.getInstance().getIdmApplicationsImpl().getDefaultDirectoryTypeId());
			userValues.put("DIRECTORY_ID",-1L);

			userProps.put("USER_ID",loginId);

			IDMSCIMHandler.fillSCIMUserProvisioning(appConfigId, userValues, userProps);

		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception in fillUserProvisioningProps method"+e.getMessage(),e);
		}
		return userProps;
	}

	/**
	 * PROVISION_OPERATION is always CREATE_USER and TIMESTAMP is the current time, and these are
	 * the fields the retry subquery filters on. Errors are only logged, so a failed audit never
	 * changes the outcome of provisioning.
	 */
	public static void auditProvisioningOperation(HttpServletRequest request,Long appConfigId,Long loginId,String loginName,String domainName,Long policyId,JSONObject statusProps){
		try
		{
			JSONObject hostDetails = CommonUtil.getHostDetails(CommonUtil.getIPAddress(request));
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row(SCIM_AUDIT_TABLE);
			row.set("APP_CONFIG_ID",appConfigId);
			row.set("APPLICATION_NAME",IDMAppHandler.getAppConfigProperty(appConfigId, "APPLICATION_NAME"));
			row.set("POLICY_ID",policyId);
			row.set("POLICY_NAME",PolicyHandler.getPolicyName(policyId));
			row.set("LOGIN_ID",loginId);
			row.set("LOGIN_NAME",loginName);
			row.set("DOMAIN_NAME",domainName);
			row.set("IS_SUCCESS",statusProps.optBoolean("IS_SUCCESS"));
			row.set("STATUS",statusProps.optString("STATUS"));
			row.set("TIMESTAMP",System.currentTimeMillis());
			row.set("PROVISION_OPERATION",IDMSCIMHandler.SCIM_OPERATION.CREATE_USER);
			row.set("ACCESS_MODE",CommonUtil.getSSPAccessMode(request));
			row.set("IP",hostDetails.optString("ip"));
			row.set("HOST",hostDetails.optString("host"));
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);

		}catch(Exception e){
			logger.log(Level.SEVERE,"Error while adding audit in auditSCIMOperation method: "+e.getMessage(),e);
		}
	}

	public static boolean isProvisioningLicenseLimitReached(Long appConfigId,Long maxLicenseCount){

		// Provisioning is refused once the count of provisioned users reaches the maximum. For
		// example, with a maximum of 10, a current count of 10 returns true and a count of 9
		// returns false.
		return maxLicenseCount == -1 ? false : (IDMSCIMHandler.getProvisionedUsersCount(appConfigId) >= maxLicenseCount ? true : false);
	}

	/**
	 * The time frame is in minutes. For example, a value of 30 gives a window of 30*60*1000 =
	 * 1,800,000 ms ending now. A retry limit of -1 disables the check before the time-frame
	 * parameter is even read.
	 */
	public static boolean isProvisioningRetryLimitReached(Long appConfigId,String loginName,String domainName){
		maxRetryLimit = Integer.parseInt(ADSSPPersUtil.getSyMParameter(PROVISIONING_RETRY_LIMIT));
		if (maxRetryLimit == -1)
		{
			return false;
		}
		int failedCount=0;
		retryTimeFrame = Long.parseLong(ADSSPPersUtil.getSyMParameter(USER_PROVISIONING_RETRY_LIMIT_TIME_FRAME));
		Long toTime = System.currentTimeMillis();
		Long fromTime = toTime - retryTimeFrame*60*1000L;
		try
		{
			UnionQuery unionQuery = null;
			SelectQuery baseTableSQ=(SelectQuery) getRetryLimitReachedSubQuery(SCIM_AUDIT_TABLE,fromTime,toTime,appConfigId,loginName,domainName);
			// The base table is always counted. Lookup tables are counted only when the metadata
			// query lists them for the window and the table actually exists.
			failedCount+=QueryUtil.getQueryResultCount(baseTableSQ);
			Query query=baseTableSQ;
			DataObject dataObject = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime,SCIM_AUDIT_TABLE));
			if(!dataObject.isEmpty())
			{
				for (Iterator itr = dataObject.getRows("SSPMETATABLE"); itr.hasNext();)
				{
					Row row = (Row) itr.next();
					String lookUpTableName = (String) row.get("LOOKUP_TABLENAME");
					if (ReportUtil.isAuditTableExist(lookUpTableName))
					{
						Query lookUpTableSQ = getRetryLimitReachedSubQuery(lookUpTableName, fromTime, toTime, appConfigId,loginName,domainName);
						failedCount+=QueryUtil.getQueryResultCount((SelectQuery) lookUpTableSQ);
						query = new UnionQueryImpl(query, lookUpTableSQ, true);
					}
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception in isProvisioningRetryLimitReached method: "+e.getMessage(),e);
		}

		// If a query fails partway, the failures counted so far still decide the result. For
		// example, with a limit of 3, three failures in the window block a fourth attempt.
		return failedCount >= maxRetryLimit ? true : false;

	}

	/**
	 * Because the table name is a parameter, the same criteria apply to the base audit table and
	 * to each lookup table. Matching rows are failed CREATE_USER attempts for this app, login name
	 * and domain, with TIMESTAMP checked against the fromTime/toTime pair. Only LOGIN_NAME is
	 * selected, because callers only count the rows.
	 */
	public static Query getRetryLimitReachedSubQuery(String tableName,Long fromTime,Long toTime, Long appConfigId,String loginName,String domainName)
	{
		Criteria retryLimitCriteria = new Criteria(Column.getColumn(tableName,"APP_CONFIG_ID"),appConfigId,0);
		retryLimitCriteria = retryLimitCriteria.and(new Criteria(Column.getColumn(tableName,"LOGIN_NAME"),loginName,0));
		retryLimitCriteria = retryLimitCriteria.and(new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0));
		retryLimitCriteria = retryLimitCriteria.and(new Criteria(Column.getColumn(tableName,"PROVISION_OPERATION"),IDMSCIMHandler.SCIM_OPERATION.CREATE_USER,0));
		retryLimitCriteria = retryLimitCriteria.and(new Criteria(Column.getColumn(tableName,"IS_SUCCESS"),false,0));
		// rejections caused by the retry limit itself are not counted as failed attempts
		retryLimitCriteria = retryLimitCriteria.and(new Criteria(Column.getColumn(tableName,"STATUS"), IDMSCIMUtils.ErrorRemarks.SCIM_USER_RETRY_LIMIT_REACHED.getRemarks(), 1));
		retryLimitCriteria = retryLimitCriteria.and(new Criteria(Column.getColumn(tableName,"TIMESTAMP"),new Long[]{fromTime,toTime},14));
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		selectQuery.setCriteria(retryLimitCriteria);
		selectQuery.addSelectColumn(Column.getColumn(tableName,"LOGIN_NAME"));

		return selectQuery;
	}
	/**
	 * Each task holds the arguments for one app and calls initiateUserProvisioning with the
	 * provisioned-user check disabled, since the bulk caller has already excluded provisioned
	 * apps.
	 */
	static class UserProvisioningAction implements Callable<JSONObject>
	{
		private HttpServletRequest request;
		private long appConfigId;
		private long loginId;
		private long policyId;
		private String loginName;
		private String domainName;

		public UserProvisioningAction(HttpServletRequest request, long appConfigId, long loginId, long policyId,String loginName,String domainName)
		{
			this.request = request;
			this.appConfigId = appConfigId;
			this.loginId = loginId;
			this.policyId = policyId;
			this.loginName = loginName;
			this.domainName = domainName;
		}

		public JSONObject call(){
			UserProvisioningHandler.initiateUserProvisioning(request,appConfigId,loginId,policyId,loginName,domainName,false);
			return new JSONObject().put("STATUS","SUCCESS");
		}
	}
}
