/*
 * Connects the framework's directory operations to Salesforce. A directory's users are rows of
 * IDMFSalesforceUsers, and each directory is tied to an OAuth token record: one IDMFDataStore row
 * plus IDMFDataStoreParams name/value rows such as ORG_ID, DOMAIN_NAME and DIRECTORY_NAME, found
 * through SALESFORCE_AUTH_TOKEN_ID. Token setup takes two calls in order: createToken gets a token
 * id and returns an authorization URL that carries it, and updateToken later finds the record by
 * the request's state value, exchanges the code, and writes the status and organization details
 * back. The validation and naming hooks read that record, while the license and query methods
 * select users and pass them to IDMUserHandler.deleteUser or IDMReportsHandler.
 */
package com.calvodex.idmf.fw.directory.salesforce;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.directory.IDMAbstractDirectoryImpl;
import com.calvodex.idmf.fw.directory.IDMCloudDirectory;
import com.calvodex.idmf.fw.directory.IDMDirectoryHandler;
import com.calvodex.idmf.fw.directory.IDMDirectoryUtils;
import com.calvodex.idmf.fw.reports.IDMReportsHandler;
import com.calvodex.idmf.fw.user.IDMUserHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMBaseSalesforceDirectoryImpl extends IDMAbstractDirectoryImpl implements IDMCloudDirectory {

	private static Logger logger = Logger.getLogger(IDMBaseSalesforceDirectoryImpl.class.getName());

	/**
	 * Returns null when no SALESFORCE_AUTH_TOKEN_ID is given, when the org check passes, or when
	 * any other exception is logged, such as a missing attributes object. It returns an object
	 * holding an errors array only when verifyOrgID throws a BaseStatusCode.
	 */
	@Override
	public JSONObject preAdd(JSONObject data) {

		JSONObject resp = null;
		try {
			JSONObject attributes = data.getJSONObject("attributes");

			if(attributes.has("SALESFORCE_AUTH_TOKEN_ID")) {
				JSONArray errorsArr = new JSONArray();
				try {
					IDMSalesforceHandler.verifyOrgID(attributes.getLong("SALESFORCE_AUTH_TOKEN_ID"));
				} catch(BaseStatusCode idmStatusCode) {
					// If resolving the status code's display text through the bundle fails,
					// nothing is added to errorsArr, so the method still returns null.
					try {
						errorsArr.put(JSONAPIUtil.getErrorObject(I18N.getInstance().getBundle().getString(idmStatusCode.getDisplayText())));
						logger.log(Level.INFO, idmStatusCode.toString(), idmStatusCode);
					}
					catch(Exception e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
					}
				}

				if(errorsArr.length() > 0) {
					resp = new JSONObject();
					resp.put("errors", errorsArr);
					return resp;
				}
			}

		}
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return resp;
	}

	/**
	 * Matches USERNAME with no DIRECTORY_ID filter, so a user in any Salesforce directory counts.
	 * A database error is logged and reported as false rather than passed on.
	 */
	@Override
	public boolean isDirectoryUser(String loginName) {
		try {
			Row loginRow = (Row) DBUtil.getRowFromTable("IDMFSalesforceUsers", "USERNAME", loginName);
			
			if(loginRow == null) {
				return false;
			}
			else {
				return true;
			}
		}
		catch(DataAccessException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * A null directoryId widens the search to every directory, and only the first matching row is
	 * used. LOGIN_NAME echoes the argument rather than the stored USERNAME.
	 */
	@Override
	public JSONObject getDirectoryUser(String loginName, Long directoryId) {

		Criteria userCrit = new Criteria(Column.getColumn("IDMFSalesforceUsers", "USERNAME"), loginName, QueryConstants.EQUAL);
		if(directoryId != null) {
			userCrit = userCrit.and(new Criteria(Column.getColumn("IDMFSalesforceUsers", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL));
		}
		DataObject loginDO;
		try {
			loginDO = CommonUtil.getPersistence().get("IDMFSalesforceUsers", userCrit);

			// Both an empty result and a missing first row give null, just as a logged exception
			// does.
			if(loginDO.isEmpty()){
				return null;
			}

			Row loginRow = loginDO.getFirstRow("IDMFSalesforceUsers");

			if(loginRow == null) {
				return null;
			}
			JSONObject userObject = new JSONObject();
			userObject.put("LOGIN_NAME", loginName);
			userObject.put("DISPLAY_NAME", loginRow.get("FULL_NAME"));
			userObject.put("FIRST_NAME", loginRow.get("FIRST_NAME"));
			userObject.put("LAST_NAME", loginRow.get("LAST_NAME"));
			return userObject;

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Looks the user up by UNIQUE_ID and, unlike the overload above, returns only login and
	 * display names.
	 */
	@Override
	public JSONObject getDirectoryUser(Long userId) {
		try {
			Row loginRow = (Row) DBUtil.getRowFromTable("IDMFSalesforceUsers", "UNIQUE_ID", userId);

			if(loginRow == null) {
				return null;
			}
			else {
				JSONObject userObject = new JSONObject();
				userObject.put("LOGIN_NAME", loginRow.get("USERNAME"));
				userObject.put("DISPLAY_NAME", loginRow.get("FULL_NAME"));
				return userObject;
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Rejects an update when the ORG_ID stored on the chosen token record differs from
	 * oldAttributes' ORG_ID. The error carries status code 1100200's display text directly,
	 * without the bundle lookup preAdd uses. If the ORG_ID param row is absent, the null row
	 * throws, the exception is logged, and null is returned, so no error is reported.
	 */
	@Override
	public JSONObject preUpdate(JSONObject data) {
		JSONObject resp =  null;
		try {
			JSONObject attributes = data.getJSONObject("attributes");
			if(attributes.has("SALESFORCE_AUTH_TOKEN_ID")) {
				JSONObject oldAttributes = data.getJSONObject("oldAttributes");
				// getDataStoreDataObject takes the id as a string, the same form updateToken
				// receives as state.
				DataObject dataObject =  IDMDirectoryHandler.getDataStoreDataObject(String.valueOf(attributes.getLong("SALESFORCE_AUTH_TOKEN_ID")));
				if (dataObject.containsTable("IDMFDataStore")) {
					Row row = dataObject.getRow("IDMFDataStoreParams", new Criteria(Column.getColumn("IDMFDataStoreParams", "PARAM_NAME"), "ORG_ID", QueryConstants.EQUAL));
					if(!row.get("PARAM_VALUE").equals(oldAttributes.getString("ORG_ID"))) {
						resp = new JSONObject();
						JSONArray errors = new JSONArray();
						errors.put(JSONAPIUtil.getBaseErrorObject(BaseStatusCode.getBaseStatusCode(1100200).getDisplayText()));				
						resp.put("errors", errors);
					}
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return resp;
	}

	/**
	 * Reads the DIRECTORY_NAME param from the token record. The result is null when no token id is
	 * given, no IDMFDataStore row exists, or any step throws.
	 */
	@Override
	public String getDirectoryName(JSONObject data) {
		String directoryName = null;
		try {
			JSONObject attributes = data.getJSONObject("attributes");
			if(attributes.has("SALESFORCE_AUTH_TOKEN_ID")) {
				DataObject dataObject =  IDMDirectoryHandler.getDataStoreDataObject(String.valueOf(attributes.getLong("SALESFORCE_AUTH_TOKEN_ID")));
				if (dataObject.containsTable("IDMFDataStore")) {
					Row row = dataObject.getRow("IDMFDataStoreParams", new Criteria(Column.getColumn("IDMFDataStoreParams", "PARAM_NAME"), "DIRECTORY_NAME", QueryConstants.EQUAL));
					directoryName = (String) row.get("PARAM_VALUE");
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return directoryName;
	}

	/**
	 * The token id comes from relationships.salesforce-auth-token.data.id. ORG_ID and DOMAIN_NAME
	 * are trimmed, with "" as the default when absent. Every attribute is then copied over them,
	 * so an attribute with one of those names replaces the stored value. If a step throws,
	 * whatever was added so far is returned.
	 */
	@Override
	public JSONObject getDirectoryParams(JSONObject data, JSONObject directoryDetails) {

		JSONObject directoryParams  = new JSONObject();
		try {

			JSONObject attributes = data.getJSONObject("attributes");
			JSONObject relationships = data.getJSONObject("relationships");

			JSONObject authTokenInfo = relationships.getJSONObject("salesforce-auth-token").getJSONObject("data");
			Long refreshToken = authTokenInfo.getLong("id");
			// Writes into the caller's attributes object, so the id and provider also reach
			// directoryParams through the copy loop below and stay visible to the caller.
			attributes.put("SALESFORCE_AUTH_TOKEN_ID", refreshToken);
			attributes.put("DIRECTORY_PROVIDER", "Salesforce");

			JSONObject dataStoreParams = IDMDirectoryHandler.getDataStoreParams(Long.valueOf(attributes.getLong("SALESFORCE_AUTH_TOKEN_ID")));
			directoryParams.put("ORG_ID", dataStoreParams.optString("ORG_ID", "").trim());
			directoryParams.put("DOMAIN_NAME", dataStoreParams.optString("DOMAIN_NAME", "").trim());

			Iterator<String> it = attributes.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				directoryParams.put(key, attributes.get(key));
			}

		}
		catch(Exception e) {
			logger.log(Level.SEVERE, " Exception :: ", e);
		}

		return directoryParams;
	}

	@Override
	public void postAdd(JSONObject data) {
		super.postAdd(data);
	}

	@Override
	public void postUpdate(JSONObject data) {
		super.postUpdate(data);
	}


	/**
	 * SYNCHED_OBJECTS counts every row of the directory, not only the active ones
	 * getActiveUsersCount counts. The int cast wraps a count above Integer.MAX_VALUE. Failures are
	 * logged with the message only, and attributes is left unchanged.
	 */
	@Override
	public void setAdditionalAttributes(Long directoryID, JSONObject attributes, JSONObject relationship, JSONArray included) {
		try {

			long totalCount = DBUtilHandler.getTotalCount("IDMFSalesforceUsers", new Criteria(Column.getColumn("IDMFSalesforceUsers", "DIRECTORY_ID"), directoryID, QueryConstants.EQUAL));

			attributes.put("SYNCHED_OBJECTS", Integer.valueOf((int) totalCount));

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
		}
	}

	/**
	 * Deletes every active user of the directory that matches the report filter. The result is an
	 * empty object on full success or when nothing matched, and otherwise holds per-user errors
	 * followed by one summary error. Unlike the two methods below, it builds no remarks.
	 */
	@Override
	public JSONObject unassignLicense(Long directoryID, JSONArray unassignLicenseFilter) {

		JSONObject resp = new JSONObject();
		JSONArray errors = new JSONArray();
		try {
			String resourceName = IDMResources.ResourceType.SALESFORCE_USERS.getResType();
			Persistence persistence = CommonUtil.getPersistence();
			
			JSONObject requestParams = new JSONObject();
			requestParams.put("filter", unassignLicenseFilter);
			requestParams.put("RESOURCE_NAME", resourceName);
			
			// If the resource row is missing, reading RESOURCE_ID throws, the exception is logged,
			// and an empty response is returned with nothing deleted.
			Row dataModelRow = (Row) DBUtil.getRowFromTable("IDMFResources", "RESOURCE_NAME", resourceName);
			requestParams.put("RESOURCE_ID", dataModelRow.get("RESOURCE_ID"));

			SelectQuery usersQuery = IDMReportsHandler.generateResourceQuery(requestParams);

			Criteria cri = usersQuery.getCriteria();
			Criteria usersCriteria =IDMSalesforceHandler.getActiveUsersCriteria(directoryID);
			// When the generated query has no criteria of its own, the active-users criteria alone
			// restrict it.
			usersCriteria = cri == null ?usersCriteria: cri.and(usersCriteria);

			// Selecting all columns makes USERNAME available on each fetched row for deleteUser.
			usersQuery.addSelectColumn(Column.getColumn("IDMFSalesforceUsers", "*"));
			usersQuery.setCriteria(usersCriteria);

			DataObject userDataObject = persistence.get(usersQuery);

			if(!userDataObject.isEmpty()) {
				Iterator userItr = userDataObject.getRows("IDMFSalesforceUsers");
				while (userItr.hasNext()) {
					Row userRow = (Row)userItr.next();
					JSONObject deletedUserDetails = IDMUserHandler.deleteUser(persistence, directoryID, (String)userRow.get("USERNAME"));

					if(deletedUserDetails.has("ERROR")) {
						errors.put(JSONAPIUtil.getErrorObject(deletedUserDetails.getString("DISPLAY_NAME"), deletedUserDetails.getString("ERROR")));
					}
				}
				// The summary error is appended after the per-user errors, so it is always the
				// last element.
				if(errors.length() > 0){
					errors.put(JSONAPIUtil.getBaseErrorObject("idmf.admin.manage_license.unassign_license.status_msg.error_occurred"));
					resp.put("errors", errors);
				}
			}

		}
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return resp;
	}

	/**
	 * IDs arrive as strings and are parsed to Long. One non-numeric entry throws before any query
	 * runs, so nothing is deleted and an empty object is returned. IDs with no row are skipped
	 * without an error, and rows are matched by UNIQUE_ID alone while deleteUser receives
	 * directoryID.
	 */
	@Override
	public JSONObject unassignLicenseToDirectoryUsers(Long directoryID, JSONArray userIDs){	

		JSONObject resp = new JSONObject();
		JSONArray errors = new JSONArray();
		try {

			Long[] users = new Long[userIDs.length()];
			for(int i=0; i<userIDs.length(); i++) {
				users[i] = Long.parseLong(userIDs.getString(i));
			}

			ADSResourceBundle rb = I18N.getInstance().getBundle();
			// Collects the display names of successful deletions, each followed by ", ", for the
			// remarks text.
			StringBuilder remarks = new StringBuilder();

			Persistence persistence = CommonUtil.getPersistence();
			SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("IDMFSalesforceUsers"));
			usersQuery.addSelectColumn(Column.getColumn("IDMFSalesforceUsers", "*"));
			usersQuery.setCriteria(new Criteria(Column.getColumn("IDMFSalesforceUsers", "UNIQUE_ID"), users, QueryConstants.IN));

			DataObject userDataObject = persistence.get(usersQuery);

			Iterator userItr = userDataObject.getRows("IDMFSalesforceUsers");
			while (userItr.hasNext()) {
				Row userRow = (Row)userItr.next();
				JSONObject deletedUserDetails = IDMUserHandler.deleteUser(persistence, directoryID, (String)userRow.get("USERNAME"));

				if(deletedUserDetails.has("ERROR")) {
					errors.put(JSONAPIUtil.getErrorObject(deletedUserDetails.getString("DISPLAY_NAME"), deletedUserDetails.getString("ERROR")));
				}
				else if (deletedUserDetails.has("DISPLAY_NAME")){
					remarks.append(deletedUserDetails.getString("DISPLAY_NAME")).append(", ");		
				}
			}

			// Worked example: "Ann, Bob, Cy, " ends in ", ", so the last comma is dropped, giving
			// "Ann, Bob, Cy ". The comma after Bob then becomes a space plus the bundle's "and"
			// word, giving "Ann, Bob and Cy ". A single "Ann, " ends as "Ann " and has no comma
			// left to replace.
			if(remarks.length() > 0) {
				int lastIndex = remarks.lastIndexOf(",");
				if(lastIndex == remarks.length()-2) {
					remarks.deleteCharAt(lastIndex);
				}
				lastIndex = remarks.lastIndexOf(",");
				if(lastIndex >=0)
					remarks.replace(lastIndex, lastIndex + 1, " " + rb.getString("idmf.common.conj.and"));
				resp.put("remarks", remarks.toString());
			}
			if(errors.length() > 0) {
				// The generic summary error closes the array after all per-user errors.
				errors.put(JSONAPIUtil.getBaseErrorObject("idmf.admin.manage_license.unassign_license.status_msg.error_occurred"));
				resp.put("errors", errors);
			}

		}
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return resp;
	}

	/**
	 * Each address is matched against USERNAME through the Criteria built with a false flag. An
	 * address with no row gets an error keyed by the address itself with the no_such_user message
	 * key. Matched users are passed to deleteUser, and the remarks and errors follow the same
	 * format as unassignLicenseToDirectoryUsers.
	 */
	@Override
	public JSONObject unassignLicenseToCSVUsers(Long directoryID, JSONArray emailIDs) {

		JSONObject resp = new JSONObject();
		JSONArray errors = new JSONArray();
		try {

			ADSResourceBundle rb = I18N.getInstance().getBundle();
			StringBuilder remarks = new StringBuilder();

			Persistence persistence = CommonUtil.getPersistence();
			SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("IDMFSalesforceUsers"));
			usersQuery.addSelectColumn(Column.getColumn("IDMFSalesforceUsers", "*"));

			// The query has no criteria, so rows from every directory are loaded once and then
			// searched in memory for each address. A row from another directory can therefore
			// match, and it is passed to deleteUser with this directoryID.
			DataObject userDataObject = persistence.get(usersQuery);

			for(int i=0; i<emailIDs.length(); i++) {
				String emailID = emailIDs.getString(i);
				Row userRow = userDataObject.getRow("IDMFSalesforceUsers", new Criteria(Column.getColumn("IDMFSalesforceUsers", "USERNAME"), emailID, QueryConstants.EQUAL, false));
				if(userRow == null) {
					errors.put(JSONAPIUtil.getErrorObject(emailID, "idmf.admin.manage_license.assign_license.status_msg.no_such_user"));
				}
				else {		
					JSONObject deletedUserDetails = IDMUserHandler.deleteUser(persistence, directoryID, (String)userRow.get("USERNAME"));
					if(deletedUserDetails.has("ERROR")) {
						errors.put(JSONAPIUtil.getErrorObject(deletedUserDetails.getString("DISPLAY_NAME"), deletedUserDetails.getString("ERROR")));
					}
					else if (deletedUserDetails.has("DISPLAY_NAME")){
						remarks.append(deletedUserDetails.getString("DISPLAY_NAME")).append(", ");	
					}
				}
			}

			if(remarks.length() > 0) {
				int lastIndex = remarks.lastIndexOf(",");
				if(lastIndex == remarks.length()-2) {
					remarks.deleteCharAt(lastIndex);
				}
				lastIndex = remarks.lastIndexOf(",");
				if(lastIndex >=0)
					remarks.replace(lastIndex, lastIndex + 1, " " + rb.getString("idmf.common.conj.and"));
				resp.put("remarks", remarks.toString());
			}
			if(errors.length() > 0) {
				errors.put(JSONAPIUtil.getBaseErrorObject("idmf.admin.manage_license.unassign_license.status_msg.error_occurred"));
				resp.put("errors", errors);
			}
		}

		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return resp;
	}
	
	/**
	 * Builds a query for users who are active in the directory and whose USERNAME is not a
	 * LOGIN_NAME in IDMFUsers for that directory, narrowed further by the report's search
	 * criteria. If the resource lookup or query generation throws, null is returned. A failure
	 * after generation returns the generated query without these added criteria.
	 */
	@Override
	public SelectQuery getUnmanagedUsersQuery(Long directoryID, JSONArray search) {
		String resourceName = IDMResources.ResourceType.MANAGE_SALESFORCE_USERS.getResType();
		SelectQuery usersQuery = null;
		try {

			JSONObject requestParams = new JSONObject();
			requestParams.put("search", search);
			requestParams.put("RESOURCE_NAME", resourceName);
			
			Row dataModelRow = (Row) DBUtil.getRowFromTable("IDMFResources", "RESOURCE_NAME", resourceName);
			requestParams.put("RESOURCE_ID", dataModelRow.get("RESOURCE_ID"));

			usersQuery = IDMReportsHandler.generateResourceQuery(requestParams);

			Criteria cri = usersQuery.getCriteria();
			
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("IDMFUsers"));
			subQuery.setCriteria(new Criteria(Column.getColumn("IDMFUsers", "DIRECTORY_ID"), directoryID, QueryConstants.EQUAL));
			subQuery.addSelectColumn(Column.getColumn("IDMFUsers", "LOGIN_NAME"));
			// Wrapping the subquery in a DerivedColumn lets the NOT_IN criteria compare against
			// its LOGIN_NAME results.
			DerivedColumn loginNameCol = new DerivedColumn("LOGIN_NAME",subQuery);

			Criteria criteria=new Criteria(Column.getColumn("IDMFSalesforceUsers", "USERNAME"), loginNameCol,QueryConstants.NOT_IN,false);
			criteria = criteria.and(IDMSalesforceHandler.getActiveUsersCriteria(directoryID));
			if(cri != null) {
				criteria = criteria.and(cri);
			}
			usersQuery.setCriteria(criteria);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return usersQuery;
	}
	
	/**
	 * Returns the directory's active users that pass the filter. The generated projection is
	 * replaced with exactly UNIQUE_ID, FULL_NAME as DISPLAY_NAME and USERNAME as LOGIN_NAME. null
	 * is returned if the resource lookup or query generation throws.
	 */
	@Override
	public SelectQuery getManagedUnmanagedUsersQuery(Long directoryID, JSONArray filter) {
		SelectQuery usersQuery = null;
		try {

			String resourceName = IDMResources.ResourceType.SALESFORCE_USERS.getResType();

			JSONObject requestParams = new JSONObject();
			requestParams.put("filter", filter);
			requestParams.put("RESOURCE_NAME", resourceName);
			
			Row dataModelRow = (Row) DBUtil.getRowFromTable("IDMFResources", "RESOURCE_NAME", resourceName);
			requestParams.put("RESOURCE_ID", dataModelRow.get("RESOURCE_ID"));

			usersQuery = IDMReportsHandler.generateResourceQuery(requestParams);

			Criteria cri = usersQuery.getCriteria();
			Criteria usersCriteria = IDMSalesforceHandler.getActiveUsersCriteria(directoryID);
			usersCriteria = cri == null? usersCriteria: cri.and(usersCriteria);

			// The generated select columns are removed so only the three aliased columns added
			// below remain.
			List<Column> selectedColumnList = usersQuery.getSelectColumns();

			for(Column selectedColumn: selectedColumnList) {
				usersQuery.removeSelectColumn(selectedColumn);
			}

			usersQuery.addSelectColumn(Column.getColumn("IDMFSalesforceUsers", "UNIQUE_ID"));
			usersQuery.addSelectColumn(Column.getColumn("IDMFSalesforceUsers", "FULL_NAME", "DISPLAY_NAME"));
			usersQuery.addSelectColumn(Column.getColumn("IDMFSalesforceUsers", "USERNAME", "LOGIN_NAME"));
			
			usersQuery.setCriteria(usersCriteria);

		} 
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return  usersQuery;
	}


	/**
	 * Unlike the other methods, this one catches nothing, so a counting failure reaches the
	 * caller. The int cast wraps a count above Integer.MAX_VALUE.
	 */
	@Override
	public Integer getActiveUsersCount(Long directoryID) {
		return (int)DBUtilHandler.getTotalCount("IDMFSalesforceUsers", IDMSalesforceHandler.getActiveUsersCriteria(directoryID));
	}

	@Override
	public void handleSyncedUser(Long syncId, String email, String userName, Row userRow) {
		super.handleSyncedUser(syncId , email , userName , userRow);
	}

	/**
	 * A DOMAIN_NAME containing HTML tags produces an errors response and creates no token.
	 * Otherwise the token id from createAuthToken becomes the resource id, and the response's
	 * AUTHORIZATION_URL attribute comes from getAuthorizationURL. In this class
	 * getAuthenticationProperties always throws, so after the token has been created the exception
	 * is logged and the response is returned without data.
	 */
	@Override
	public JSONObject createToken(JSONObject data) {
		JSONObject response = new JSONObject();
		String TYPE = IDMResources.ResourceType.SALESFORCE_AUTH_TOKEN.getResType();
		try {

			JSONObject attributes = data.getJSONObject("attributes");
			// optString gives "" for a missing key, so trim cannot fail, and an absent domain
			// leads to the default login host.
			String domainName = attributes.optString("DOMAIN_NAME").trim();

			if(StringUtil.hasHTMLTags(domainName)) {
				JSONArray errors = new JSONArray();
				errors.put(JSONAPIUtil.getBaseErrorObject(I18N.getInstance().getBundle().getString("idmf.exception.directory.salesforce.invalid_domain_name")));
				response.put("errors", errors);
			}else {
				String id = IDMSalesforceHandler.createAuthToken(data);

				JSONObject respAttributes = new JSONObject();
				JSONObject salesforceAuthDetails = getAuthenticationProperties();
				salesforceAuthDetails.put("DATASTORE_ID", id);
				salesforceAuthDetails.put("DOMAIN_NAME", domainName);
				respAttributes.put("AUTHORIZATION_URL", getAuthorizationURL(salesforceAuthDetails));
				response.put("data", JSONAPIUtil.getResourceObject(TYPE, id, respAttributes));
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception :: ", e);
		}
		return response;
	}

	public String getAuthorizationURL(JSONObject urlDetails) throws Exception {

		String id = urlDetails.getString("DATASTORE_ID");
		String domainName = urlDetails.getString("DOMAIN_NAME");
		String loginUrl = "https://login.salesforce.com";

		if(domainName.length() > 0) {
			if(!domainName.contains(".my.salesforce.com")) {
				domainName = domainName + ".my.salesforce.com";
			}
			loginUrl = "https://" + domainName;
		}

		HashMap<String, String> extraParams = new HashMap<String, String>();
		// The standard OAuth prompt values "login consent" ask Salesforce to show both the sign-in
		// and the consent screens even when a session exists.
		extraParams.put("prompt", "login consent");
		
		return IDMDirectoryUtils.getAuthorizationUrl(loginUrl, "/services/oauth2/authorize", urlDetails.getString("CLIENT_ID"), id, null, extraParams, urlDetails.getString("REDIRECT_URI"));
	}

	/**
	 * Handles the OAuth redirect, with state holding the token record id. With a code, it
	 * exchanges the code for tokens, checks the instance, reads the organization, and saves
	 * ORG_ID, BASE_URL, ORGANIZATION_NAME and the refresh token. Without one, it maps the error to
	 * a status. Both paths end by persisting the IDMFDataStore row. Nothing happens if the id has
	 * no IDMFDataStore row.
	 */
	@Override
	public void updateToken(JSONObject request) {

		JSONArray errorsArray = new JSONArray();
		String errorString = null;
		JSONObject salesforceAuthDetails = new JSONObject();
		try {
			String id = request.getString("state");
			String code = request.optString("code", null);
			String error = request.optString("error", null);

			DataObject dataObject =  IDMDirectoryHandler.getDataStoreDataObject(id);

			if(dataObject.containsTable("IDMFDataStore")) {
				Row r = dataObject.getFirstRow("IDMFDataStore");

				String refreshToken = null;
				String orgId = null;
				JSONObject authTokenAttrs = new JSONObject();

				// Gathers every stored param into authTokenAttrs so DOMAIN_NAME can be checked
				// against the instance returned below.
				Iterator<Row> pit = dataObject.getRows("IDMFDataStoreParams");
				while (pit.hasNext())
				{
					Row pr = pit.next();
					authTokenAttrs.put((String) pr.get("PARAM_NAME"),  pr.get("PARAM_VALUE"));
				}

				if (code != null) {

					try {

						// In this class this call always throws, so the inner catch logs it, and
						// the row is still saved below with no changes from this branch.
						salesforceAuthDetails = getAuthenticationProperties();

						String[] queryParams = {"code", code,
								"client_id", salesforceAuthDetails.getString("CLIENT_ID"),
								"client_secret", salesforceAuthDetails.getString("CLIENT_SECRET"),
								"redirect_uri", salesforceAuthDetails.getString("REDIRECT_URI"),
								"grant_type", "authorization_code"};						

						// The code is always exchanged at login.salesforce.com, whatever domain
						// was used for the authorization URL.
						JSONObject tokenObject = IDMDirectoryUtils.executePost("https://login.salesforce.com", "/services/oauth2/token", queryParams).getContentAsJSONObject();
						
						refreshToken = tokenObject.getString("refresh_token");
						
						if(authTokenAttrs.has("DOMAIN_NAME") && !tokenObject.getString("instance_url").equals("https://" + authTokenAttrs.getString("DOMAIN_NAME"))) {
							r.set("STATUS", BaseStatusCode.getBaseStatusCode(1100200).getMessage());
							errorsArray.put(JSONAPIUtil.getErrorObject(I18N.getInstance().getBundle().getString(BaseStatusCode.getBaseStatusCode(1100200).getDisplayText())));
						}
						else {
							// Fetching Orgid
							ArrayList<String> paramsList = new ArrayList<String>();
							JSONObject headers = new JSONObject();
							// The organizations endpoint comes from configuration with an
							// {instance_url} placeholder, which is replaced by the instance the
							// token response returned.
							String restApiURL = IDMDirectoryHandler.getRestApiURL("SALESFORCE_ORGANIZATIONS", headers, paramsList);
							restApiURL = restApiURL.replace("{instance_url}", tokenObject.getString("instance_url"));
							String orgString = IDMDirectoryUtils.executeGet(restApiURL, tokenObject.getString("access_token"), headers, paramsList).getContent();

							// An error body is detected by the "errorCode" substring and parsed as
							// a JSON array. Only its first element is read, and its "error" field
							// is preferred over "errorCode".
							if(orgString.contains("errorCode"))	{
								JSONArray orgObject = new JSONArray(orgString);
								JSONObject obj = orgObject.getJSONObject(0);
								String errType = obj.has("error") ? obj.getString("error") : obj.getString("errorCode");
								if(errType.equals("INVALID_TYPE")) {
									errorString = BaseStatusCode.getBaseStatusCode(1100230).getDisplayText();
								}
								else if(errType.equals("API_DISABLED_FOR_ORG")) {
									errorString = BaseStatusCode.getBaseStatusCode(1100240).getDisplayText();
								}
								else {
									errorString = errType;
								}
								r.set("STATUS", errorString);
								// errorString is used as a bundle key: the mapped codes supply
								// display-text keys, and an unmapped error type is looked up as it
								// stands.
								errorsArray.put(JSONAPIUtil.getErrorObject(I18N.getInstance().getBundle().getString(errorString)));
								// The fresh Exception only adds a stack trace to the log entry.
								// Nothing is thrown.
								logger.log(Level.SEVERE, errType, new Exception());
							}
							else {
								JSONObject jsonObject = new JSONObject(orgString);
								JSONArray orgObject = jsonObject.getJSONArray("records");
								orgId = orgObject.getJSONObject(0).getString("Id");
								// The refresh token is stored in CODE only on this success path,
								// after the organization query has succeeded.
								r.set("CODE", refreshToken);

								JSONObject params = new JSONObject();
								params.put("ORG_ID", orgId);
								params.put("BASE_URL", tokenObject.getString("instance_url"));
								
								// A second request reads the Organization record by its Id to get
								// its Name. The API version is fixed in the path.
								orgString = IDMDirectoryUtils.executeGet(tokenObject.getString("instance_url") + "/services/data/v45.0/sobjects/Organization/" + orgId, tokenObject.getString("access_token"), null, "").getContent();
								jsonObject = new JSONObject(orgString);
								
								params.put("ORGANIZATION_NAME", jsonObject.getString("Name"));
								IDMDirectoryHandler.updateDataStoreParams(Long.parseLong(id), params);
							}
						}				

					}
					catch (Exception e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
					}
				}

				else
				{	
					// Switching on a null String throws NullPointerException, so a request with
					// neither code nor error is logged by the outer catch and the row is not
					// saved.
					switch(error) {
					case "OAUTH_APP_BLOCKED":
						errorString = BaseStatusCode.getBaseStatusCode(1100250).getDisplayText();
						break;
					case "access_denied":
						errorString = BaseStatusCode.getBaseStatusCode(1100030).getDisplayText();
						break;
					case "OAUTH_APP_ACCESS_DENIED":
						errorString = BaseStatusCode.getBaseStatusCode(1100230).getDisplayText();
						break;
					default:
						errorString = error;			
					}
					r.set("STATUS", errorString);
				}
				// Reached after either branch, including after the inner catch, so any STATUS or
				// CODE already set on r is saved.
				dataObject.updateRow(r);
				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * This class supplies no OAuth client settings and always throws here.
	 */
	@Override
	public JSONObject getAuthenticationProperties() throws Exception {
		throw new Exception("Authentication Properties not specified");
	}

	/**
	 * Fills EMAIL from USERNAME, uses FULL_NAME as FIRST_NAME when FIRST_NAME is null, and copies
	 * LAST_NAME. userProps is left untouched when no row matches or a query fails.
	 */
	@Override
	public void fillSCIMUserProps(JSONObject userProps, String loginName, Long directoryId){
		try {

			Criteria usersCriteria=  new Criteria(Column.getColumn("IDMFSalesforceUsers", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL);
			usersCriteria = usersCriteria.and(new Criteria(Column.getColumn("IDMFSalesforceUsers", "USERNAME"), loginName, QueryConstants.EQUAL, false));	
			DataObject dataObject = CommonUtil.getPersistence().get("IDMFSalesforceUsers", usersCriteria);
			if(dataObject.containsTable("IDMFSalesforceUsers")) {
				Row r = dataObject.getFirstRow("IDMFSalesforceUsers");
				userProps.put("EMAIL", r.get("USERNAME"));
				userProps.put("FIRST_NAME", r.get("FIRST_NAME") != null ? r.get("FIRST_NAME") : r.get("FULL_NAME"));
				userProps.put("LAST_NAME", r.get("LAST_NAME"));
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	
	/**
	 * The user's directory comes from IDMUserHandler.getIDMUser, and the Salesforce row is looked
	 * up within that directory. Each non-null entry of attributeList is treated as a column name
	 * and copied with its value. An unknown user or missing row gives an empty object.
	 */
	@Override
	public JSONObject getMappedUserDetails(Long loginId, String logonName, ArrayList attributeList) {
		JSONObject userObject = new JSONObject();
		try {

			JSONObject idmUser = IDMUserHandler.getIDMUser(logonName);

			if(idmUser != null) {

				Criteria userCrit = new Criteria(Column.getColumn("IDMFSalesforceUsers", "USERNAME"), logonName, QueryConstants.EQUAL, false);
				userCrit = userCrit.and(new Criteria(Column.getColumn("IDMFSalesforceUsers", "DIRECTORY_ID"), Long.valueOf(idmUser.getLong("DIRECTORY_ID")), QueryConstants.EQUAL));

				DataObject loginDO = CommonUtil.getPersistence().get("IDMFSalesforceUsers", userCrit);

				if(loginDO.containsTable("IDMFSalesforceUsers")) {			
					Row loginRow = loginDO.getFirstRow("IDMFSalesforceUsers");
					for (Object attribute : attributeList) {
						if (attribute != null) {
							String attributeName = (String)attribute;
							userObject.put(attributeName, loginRow.get(attributeName));
						}
					}
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return userObject;
	}
	
	/**
	 * Names the table that every user query and count in this class reads.
	 */
	@Override
	public String getDirectoryTableName() {
		return "IDMFSalesforceUsers";
	}

}
