/*
 * Recomputes and stores the enrollment status of users queued in the SSPUserEnrollmentUpdateBuffer
 * table, limited to the given config IDs and authenticator ID. run walks every listed domain plus
 * the technician pseudo-domain and skips unreachable AD domains. For each domain it counts the
 * matching logins, then reads them in pages of USER_LIMIT and hands each page to EnrollSyncAction.
 * EnrollSyncAction resolves each user's policy, asks EnrollmentHandler for an enrollment token and
 * saves the page's results in one bulk update. Policy caches and counters live on the instance
 * across all pages and domains, and the run's buffer rows are deleted at the end.
 */
package com.calvodex.adssp.server.mfa.util;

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
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.idmf.fw.util.IDMThreadLocal;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class will update the users(all kinds of users) enrollment status. 
 * The enrollment status of users in the specified policies will be updated.
 * 
 */
public class EnrollmentSyncUpdate implements Runnable {

	private static volatile EnrollmentSyncUpdate instance = null;
	private static Logger logger = Logger.getLogger(EnrollmentSyncUpdate.class.getName());

	/**
	 * Page size for the login reads, and so for each bulk enrollment update.
	 */
	private static final Integer USER_LIMIT = 300;
	/**
	 * Counts users whose policy resolved, whether or not a token came back; failCount counts users
	 * with no policy or an exception. Both are logged when run ends.
	 */
	private Long successCount = 0L;
	private Long failCount = 0L;

	
	// To get any specified policy enrollment status. If the policy is selected, enrollment status is synchronized.
	public static final String SSPUSER_ENROLLMENT_UPDATE_BUFFER_TABLE = "SSPUserEnrollmentUpdateBuffer";
	/**
	 * Holds TOTPUtil.isHardwareToken per policy ID string, so each policy is looked up once for
	 * the instance's lifetime.
	 */
	private HashMap<String,Boolean> policyVsHardwareToken = new HashMap<String, Boolean>();
	/**
	 * Maps a policy ID to the ENROLL_MODULES array found after that policy's first non-null token,
	 * reused for later users of the policy.
	 */
	private JSONObject policyVsEnrollmentModule = new JSONObject();
	private Set<Long> configList = null;
	private JSONArray domainsList = null;
	private Long authId = null;

	/**
	 * A null configList skips the config filter, and a null authId skips the authenticator filter.
	 */
	public EnrollmentSyncUpdate(Set<Long> configList, JSONArray domainsList, Long authId){
		this.configList=configList;
		this.domainsList=domainsList;
		this.authId = authId;
	}
	@Override
	public void run() {
		Connection connection = null;
			// EnrollSyncAction is also synchronized on this, so the two never run at once on one
			// instance.
			synchronized (this) {
				try {
					// Appending to the caller's array puts the technician pseudo-domain last; it
					// is exempt from the reachability check.
					domainsList.put("ADSelfService Plus Authentication");
					for (int j=0; j<domainsList.length(); j++) {
						String domainName = domainsList.getString(j);
						if(!domainName.equals("ADSelfService Plus Authentication") && !ADHandler.CheckServerStatus(domainName,TechnicianUtil.getDefaultAdminLoginId())){
							logger.log(Level.INFO,"Skipping the domain: "+domainName +" because the domain is unreachable");
							continue;
						}
						// The count query and the paged query below share the domain criteria,
						// buffer join and filters; they must stay in step for the page ranges to
						// match the rows read.
						SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
						sq.addSelectColumn(new Column("AaaLogin", "LOGIN_ID").count());
						Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0);
						Join roleJoin = new Join(Table.getTable("AaaLogin"), Table.getTable(SSPUSER_ENROLLMENT_UPDATE_BUFFER_TABLE), new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2);
						sq.setCriteria(criteria);
						sq.addJoin(roleJoin);
						if (this.configList != null) {
							Criteria enrollmentCriteria = new Criteria(Column.getColumn(SSPUSER_ENROLLMENT_UPDATE_BUFFER_TABLE, "AUTH_CONFIG_ID"), this.configList.toArray(), 8);
							sq.setCriteria(sq.getCriteria().and(enrollmentCriteria));
						}
						if(this.authId != null){
							Criteria authIDCriteria = new Criteria(Column.getColumn(SSPUSER_ENROLLMENT_UPDATE_BUFFER_TABLE, "AUTHENTICATOR_ID"), this.authId, 0);
							sq.setCriteria(sq.getCriteria().and(authIDCriteria));
						}
						Integer totalUserCount = DBUtil.getCount(sq);
						logger.log(Level.INFO, "Total users of '" + domainName+"' Domain: " + totalUserCount + "Users");
						// Pages are rounded up: 650 users gives ceil(650/300) = 3.
						Integer index = (int) Math.ceil(totalUserCount / (double) USER_LIMIT);
						SelectQuery query = (SelectQuery) new SelectQueryImpl(new Table("AaaLogin"));
						query.addSelectColumn(new Column("AaaLogin", "LOGIN_ID"));
						query.addSelectColumn(new Column("AaaLogin", "NAME"));
						query.addSelectColumn(new Column("AaaLogin", "DOMAINNAME"));
						// Sorting by LOGIN_ID keeps the row order stable across pages, so
						// consecutive ranges neither overlap nor skip rows.
						query.addSortColumn(new SortColumn(new Column("AaaLogin", "LOGIN_ID"), true));
						query.setCriteria(criteria);
						query.addJoin(roleJoin);
						if (this.configList != null) {
							Criteria enrollmentCriteria = new Criteria(Column.getColumn(SSPUSER_ENROLLMENT_UPDATE_BUFFER_TABLE, "AUTH_CONFIG_ID"), this.configList.toArray(), 8);
							query.setCriteria(query.getCriteria().and(enrollmentCriteria));
						}
						if(this.authId != null){
							Criteria authIDCriteria = new Criteria(Column.getColumn(SSPUSER_ENROLLMENT_UPDATE_BUFFER_TABLE, "AUTHENTICATOR_ID"), this.authId, 0);
							query.setCriteria(query.getCriteria().and(authIDCriteria));
						}
						Integer startIndex = 1;
						for (Integer i = 1; i <= index; i++) {
							// The last page takes the remainder. For 650 users the starts are 1,
							// 301 and 601, with sizes 300, 300 and 50, since 601+299 is not below
							// 650.
							Integer noOfObj = ((startIndex + USER_LIMIT - 1) < totalUserCount) ? USER_LIMIT : (totalUserCount - startIndex + 1);
							try {
								query.setRange(new Range(startIndex, noOfObj));
								RelationalAPI relationalAPI = RelationalAPI.getInstance();
								// Release the connection of the previous batch before taking a new one
								DBUtil.closeQuietly(connection, (DataSet) null);
								connection = relationalAPI.getConnection();
								DataSet dataSet = (DataSet) relationalAPI.executeQuery(query, connection);
								// batchValues and loginNames are filled in the same order, so
								// index i in both is the same user; EnrollSyncAction relies on
								// this.
								JSONArray batchValues = new JSONArray();
								String[] loginNames = new String[noOfObj];
								int rowIndex = 0;
								while (dataSet.next()) {
									JSONObject userDetails = new JSONObject();
									userDetails.put("NAME", dataSet.getAsString("NAME"));
									userDetails.put("LOGIN_ID", dataSet.getAsString("LOGIN_ID"));
									batchValues.put(userDetails);
									loginNames[rowIndex] = dataSet.getAsString("NAME");
									rowIndex++;
								}
								DBUtil.closeQuietly(null, dataSet);
								IDMThreadLocal.clean();
								EnrollSyncAction(batchValues, domainName, loginNames);
							} catch (Exception e) {
								logger.log(Level.INFO, "::Exception message:: " + e.getMessage(), e);
							}
							startIndex = startIndex + noOfObj;
						}
					}
				} catch (Exception e) {
					logger.log(Level.INFO, "::Exception message:: " + e.getMessage(), e);
				}
				finally {

					try {
						// Deletes the buffer rows for this run's config IDs and authenticator even
						// when processing failed; a delete error is only logged.
						DBUtil.delete(SSPUSER_ENROLLMENT_UPDATE_BUFFER_TABLE, new String[]{"AUTH_CONFIG_ID", "AUTHENTICATOR_ID"},  new Object[]{this.configList.toArray(), this.authId}, new int[]{8,0}, new boolean[]{true});
					} catch (Exception e) {
						logger.log(Level.INFO, "Exception occured when deleting Rows in "+SSPUSER_ENROLLMENT_UPDATE_BUFFER_TABLE+": ", e);
					}
					DBUtil.closeQuietly(connection,(DataSet) null);
					logger.log(Level.INFO, "The EnrollmentSyncUpdate thread successfully synchronized data for " + this.successCount + " users, encountering " + this.failCount + " failures.");
				}
			}
		}	
	
	/**
	 * Handles one page. A failure for one user is counted and does not stop the page, and only
	 * users that got a token enter the final bulk update.
	 */
	public synchronized void EnrollSyncAction(JSONArray batchValues,String domainName, String[] loginNameList){
		try{
			String loginName = "";
			JSONObject usersEnrollmentDetails = new JSONObject();
			ArrayList batchUsers = new ArrayList();
			// Every pseudo-domain user shares the technician policy, so the AD permission lookup
			// is skipped for it.
			Boolean isTechnicianDomain = domainName.equals("ADSelfService Plus Authentication");
			HashMap<String, JSONObject> usersPolicyDetails = new HashMap<String, JSONObject>();
			if(!isTechnicianDomain){
				// One bulk lookup returns each login name's policyId and objectGUID.
				usersPolicyDetails = PolicyHandler.checkUsersPermission(domainName, loginNameList, new String[]{"objectGUID"});
			}			
	
			for(int i=0; i<batchValues.length(); i++){
				try{
				loginName =loginNameList[i];
				JSONObject policyHash = new JSONObject();
				String policyId ="";
				JSONObject requestObject = new JSONObject();
				JSONObject userDetails = batchValues.getJSONObject(i);
				JSONObject enrollmentTokenDetails = new JSONObject();
				if(!isTechnicianDomain){
					// A name with no entry in the map throws on the next line and is counted as a
					// failure by the catch below.
					policyHash = usersPolicyDetails.get(loginName);	
					requestObject.put("objectGUID", policyHash.optString("objectGUID"));
					policyId = policyHash.optString("policyId");
				}
				else{
					policyId = PolicyHandler.getTechnicianPolicyID().toString();
				}
				
				Long loginId=userDetails.optLong("LOGIN_ID");
				// An empty policyId means no policy applies, so no token is requested and the user
				// counts as a failure.
				if(policyId != null && !policyId.isEmpty()){				
					if(!policyVsHardwareToken.containsKey(policyId)){
						policyVsHardwareToken.put(policyId, TOTPUtil.isHardwareToken(Long.valueOf(policyId)));
					}
					if(policyVsEnrollmentModule.has(policyId)){
						requestObject.put("ENROLL_MODULES",policyVsEnrollmentModule.optJSONArray(policyId) );
					}
					requestObject.put("HAS_HARDWARE_TOKEN", policyVsHardwareToken.get(policyId));
					requestObject.put("IS_ENROLLMENT_UPDATE_SCHEDULE", true);
					EnrollmentToken enrollmentToken = EnrollmentHandler.getProductEnrollmentToken(loginId, loginName, domainName, Long.valueOf(policyId), requestObject);
					if(enrollmentToken != null){
						enrollmentTokenDetails.put("ENROLLMENT_TYPE", enrollmentToken.getEnrollmentType());
						enrollmentTokenDetails .put("IS_ENROLLED", enrollmentToken.isEnrolled());
						enrollmentTokenDetails.put("TOKEN_GENERATED_TIME", System.currentTimeMillis());
						usersEnrollmentDetails.put(String.valueOf(loginId),enrollmentTokenDetails);
						// Modules are cached only after a non-null token, and a cached entry is
						// never replaced.
						if(!policyVsEnrollmentModule.has(policyId)){
							policyVsEnrollmentModule.put(policyId, requestObject.optJSONArray("ENROLL_MODULES"));
						}
						batchUsers.add(loginId);
					}
					// This also grows when the token is null, so it counts resolved users rather
					// than updated ones.
					this.successCount++;
				}
				else{
					this.failCount++;
				}
				usersPolicyDetails.remove(loginName);
			}	
				catch(Exception e){
					logger.log(Level.INFO, "Exception occurred while updating enrollment status ::Exception message::"
							+ e.getMessage(), e);
					this.failCount++;
				}
			}
			// One write per page, keyed by LOGIN_ID string, with the enrollment type, enrolled
			// flag and generation time.
			EnrollmentHandler.updateBulkEnrollmentType(usersEnrollmentDetails,batchUsers);
		}
	catch(Exception e){
		logger.log(Level.INFO, "::Exception message:: " + e.getMessage(), e);
	}
	}

}
