/*
 * Connects a Salesforce organization and copies its users into local tables. createAuthToken
 * inserts a Salesforce data store row and saves its directory and domain params under the
 * generated id, and verifyOrgID rejects an organization whose ORG_ID is already stored.
 * getAuthentication trades the stored refresh token for a JSON holding access_token and
 * instance_url. addOrUpdateUserData needs that JSON to page through the users REST API, and
 * objectsToRows spreads each user over one user row, one permission row and one preference row.
 */
package com.calvodex.idmf.fw.directory.salesforce;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.idmf.fw.directory.IDMCloudDirectory;
import com.calvodex.idmf.fw.directory.IDMDirectoryHandler;
import com.calvodex.idmf.fw.directory.IDMDirectoryUtils;
import com.calvodex.idmf.fw.directory.db.IDMDataHandler;
import com.calvodex.idmf.fw.user.IDMUserHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMSalesforceHandler {
	
	private static Logger logger = Logger.getLogger(IDMSalesforceHandler.class.getName());
	
	/**
	 * The login host and the two OAuth paths are joined at call time; getAuthentication posts to
	 * LOGIN_URL plus GRANT_TOKEN.
	 */
	public static final String LOGIN_URL = "https://login.salesforce.com";
	public static final String GRANT_AUTHORIZATION = "/services/oauth2/authorize";
	public static final String GRANT_TOKEN = "/services/oauth2/token";
	public static final String DOMAIN_SUFFIX = ".my.salesforce.com";
	public static final String SALESFORCE_AUTH_TOKEN_ID = "SALESFORCE_AUTH_TOKEN_ID";
	public static final String ORG_ID = "ORG_ID";
	public static final String SALESFORCE_AUTH_TOKEN = "salesforce-auth-token";
	public static final String SALESFORCE = "Salesforce";
	public static final String DIRECTORY_NAME = "DIRECTORY_NAME";
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	
	public static final String SALESFORCE_ORGANIZATIONS = "SALESFORCE_ORGANIZATIONS";
	public static final String SALESFORCE_USERS = "SALESFORCE_USERS";
	
	/**
	 * Returns the new data store UNIQUE_ID as a string, or null if the row could not be added. A
	 * failure after the insert still returns the id, with the params only partly saved.
	 */
	public static String createAuthToken(JSONObject data)
	{
		String id = null;
		try 
		{
			JSONObject attributes = data.getJSONObject("attributes");
			// getString throws when DIRECTORY_NAME is absent, and that happens before any row is
			// written, so the method then returns null.
			String directoryName = attributes.getString(DIRECTORY_NAME).trim();
			String domainName = attributes.optString(DOMAIN_NAME).trim();
			boolean isModify = attributes.optBoolean("IS_MODIFY");
			
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("IDMFDataStore");
			row.set("DATASTORE_TYPE", SALESFORCE);
			
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			
			// Read only after persistence.add, since UNIQUE_ID is never set here and is filled in
			// by the insert.
			id = row.get("UNIQUE_ID").toString();
			
			JSONObject params = new JSONObject().put(DIRECTORY_NAME, directoryName);
			if(domainName != null && domainName.trim().length() > 0)
			{
				// The suffix is added only when it is not already present anywhere in the name, so
				// "example" becomes "example.my.salesforce.com" and "example.my.salesforce.com"
				// stays unchanged.
				if(!domainName.contains(DOMAIN_SUFFIX)){
					domainName = domainName + DOMAIN_SUFFIX;
				}
				params.put(DOMAIN_NAME, domainName);
			}
			
			// optBoolean defaults to false, so IS_MODIFY is always stored, even when the request
			// omits it.
			params.put("IS_MODIFY", isModify);
			
			if(isModify)
			{
				params.put("EDIT_DIRECTORY_NAME", attributes.optString("DIRECTORY_DISPLAY_NAME"));
			}
			
			IDMDirectoryHandler.updateDataStoreParams(Long.valueOf(id), params);
			
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,e.getMessage(),e);
		}
		return id;
	}
	
	/**
	 * Looks up the ORG_ID param saved for this data store and compares its value with every
	 * PARAM_VALUE in IDMFDirectoryParams, whatever the param name. A match throws status 1100260.
	 * With no ORG_ID param, or on a DataAccessException, which is only logged, it returns
	 * normally.
	 */
	public static void verifyOrgID(Long authTokenID) throws BaseStatusCode
	{
		try 
		{
			Criteria keyCrit = new Criteria(Column.getColumn("IDMFDataStoreParams", "PARAM_NAME"), ORG_ID, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("IDMFDataStoreParams", keyCrit.and(new Criteria(Column.getColumn("IDMFDataStoreParams","DATASTORE_ID"),authTokenID,0)));
			if(dataObject.containsTable("IDMFDataStoreParams"))
			{
				Row r = dataObject.getFirstRow("IDMFDataStoreParams");
				DataObject dataObj = CommonUtil.getPersistence().get("IDMFDirectoryParams", (Criteria)null);
				if(dataObj.containsTable("IDMFDirectoryParams"))
				{
					Row row = dataObj.getRow("IDMFDirectoryParams", new Criteria(Column.getColumn("IDMFDirectoryParams", "PARAM_VALUE"), r.get("PARAM_VALUE").toString(), 0));
					if(row != null)
					{
						/** Already exists Salesforce Org **/
						throw BaseStatusCode.getBaseStatusCode(1100260);
					}
				}
			}
		} catch (DataAccessException dae) {
			logger.log(Level.SEVERE, dae.getMessage(), dae);
		}
	}
	
	/**
	 * Resolves the directory implementation by reflection from the IMPL_CLASS of the data store's
	 * type, takes its client credentials, and posts a refresh_token grant using the row's CODE
	 * column. Returns the token response, or null if any step throws.
	 */
	public static JSONObject getAuthentication(String datastoreId)
	{
		JSONObject tokenResponse = null;
		try 
		{
			Row row = (Row) DBUtil.getRowFromTable("IDMFDataStore", "UNIQUE_ID", datastoreId);
			
			JSONObject directoryTypeInfo = IDMDirectoryHandler.getDirectoryTypeDetailsForTagName(row.get("DATASTORE_TYPE").toString());
			JSONObject typeAttrs = directoryTypeInfo.getJSONObject("attributes");
			IDMCloudDirectory directoryImpl = (IDMCloudDirectory) Class.forName(typeAttrs.getString("IMPL_CLASS")).newInstance();
			
			JSONObject salesforceAuthDetails = directoryImpl.getAuthenticationProperties();
			
			// Flat name/value pairs, eight elements forming four parameters:
			// grant_type=refresh_token, client_id, client_secret and refresh_token.
			String[] qParams = { "grant_type","refresh_token", "client_id", salesforceAuthDetails.getString("CLIENT_ID"),"client_secret", salesforceAuthDetails.getString("CLIENT_SECRET"), "refresh_token", row.get("CODE").toString() };
			
			tokenResponse = IDMDirectoryUtils.executePost(LOGIN_URL, GRANT_TOKEN, qParams).getContentAsJSONObject();
			
		} catch (Exception e) {
			logger.log(Level.SEVERE,e.getMessage(),e);
		}
		
		return tokenResponse;
	}
	
	/**
	 * Loads every stored row for this directory once, then merges each page of API users into that
	 * single DataObject. isDeltaSync chooses between always inserting and matching on USER_ID.
	 * authentication must carry instance_url and access_token, as returned by getAuthentication.
	 */
	public static void addOrUpdateUserData(Long directoryId, Long syncId, Long scheduleId, JSONObject authentication, Boolean isDeltaSync)
	{
		try 
		{
			Persistence orgPersistence = CommonUtil.getPersistence();
			DataObject columnDataDetails = DBUtil.getDataObject("IDMFDirectoryColumnsDetails", "DIRECTORY_SYNC_NAME", SALESFORCE_USERS);
			
			ArrayList<String> tablesList = new ArrayList<String>();
			tablesList.add("IDMFSalesforceUsers");
			tablesList.add("IDMFSalesforceUserPermissions");
			tablesList.add("IDMFSalesforceUserPreferences");
			
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			// All joins are left joins, so users without permission or preference rows still load
			// and can be matched in a delta sync.
			Arrays.fill(isLeftJoins, Boolean.TRUE);
			
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, new Criteria(Column.getColumn("IDMFSalesforceUsers", "DIRECTORY_ID"), directoryId, 0));
			DataObject usersDataObject = orgPersistence.get(query);
			String nextRecordsUrl = null;
			
			ArrayList<String> params = new ArrayList<String>();// No I18N
			JSONObject headers = new JSONObject();
			String restApiURL = IDMDirectoryHandler.getRestApiURL(SALESFORCE_USERS, headers, params);
			// The configured URL holds an {instance_url} placeholder that is filled from the token
			// response.
			restApiURL = restApiURL.replace("{instance_url}", authentication.getString("instance_url"));// No I18N
			
			do {
				HttpUtil.HttpResult httpResponse = IDMDirectoryUtils.executeGet(restApiURL, authentication.getString("access_token"), headers, params);
				
				if(httpResponse.isSuccess()){
					
					JSONObject respObj = httpResponse.getContentAsJSONObject();
					
					if(respObj.has("nextRecordsUrl")){
						nextRecordsUrl = respObj.getString("nextRecordsUrl");
						// nextRecordsUrl is a path, so it is appended to instance_url; the loop
						// repeats while a page reports one.
						restApiURL = authentication.getString("instance_url") + nextRecordsUrl;
					}
					else{
						nextRecordsUrl = null;
					}
					
					JSONArray users = respObj.getJSONArray("records");
					
					for(int i=0 ; i < users.length() ; i++){
						
						JSONObject user = users.getJSONObject(i);
						try
						{
							JSONObject userData = IDMDataHandler.objectToColumnJSONObject(user, columnDataDetails);
							
							Row userRow = null;
							// A full sync adds a new row for every record, while a delta sync
							// reuses the loaded row with the same USER_ID and inserts only when
							// there is none.
							if(!isDeltaSync){
								userRow = new Row("IDMFSalesforceUsers");
								userRow.set("SYNC_ID", syncId);
								userRow.set("DIRECTORY_ID", directoryId);
								objectsToRows(userData,usersDataObject,userRow, true);
								usersDataObject.addRow(userRow);
							}
							else{
								// getJSONObject throws when the mapping lacks USER_ID; the
								// per-user catch logs it and moves on to the next record.
								Row row = usersDataObject.getRow("IDMFSalesforceUsers", new Criteria(Column.getColumn("IDMFSalesforceUsers", "USER_ID"), userData.getJSONObject("USER_ID").get("DIRECTORY_COLUMN_VALUE"), 0));
								userRow = row == null ? new Row("IDMFSalesforceUsers") : row;
								userRow.set("SYNC_ID", syncId);
								
								if(row == null)
								{
									objectsToRows(userData,usersDataObject,userRow, true);
									// DIRECTORY_ID is set only on newly inserted rows; a matched
									// row keeps its stored directory.
									userRow.set("DIRECTORY_ID", directoryId);
									usersDataObject.addRow(userRow);
								}
								else
								{
									objectsToRows(userData,usersDataObject,userRow, false);
									usersDataObject.updateRow(userRow);
								}
							}
							
							// USERNAME and FULL_NAME are read after objectsToRows has copied the
							// mapped values into the row.
							IDMDirectoryUtils.handleSyncedUser(scheduleId, (String) userRow.get("USERNAME"), (String) userRow.get("FULL_NAME"), userRow);
						}
						catch (Exception dae) 
						{
							logger.log(Level.SEVERE, dae.getMessage(), dae);
						}
						
					}
					// One write per page saves every addition and update of that page; if it
					// throws, the outer catch ends the whole sync.
					orgPersistence.update(usersDataObject);
				}
				else
				{
					logger.log(Level.SEVERE, httpResponse.toString());
					// Stop paging on a failed request instead of repeating it forever
					nextRecordsUrl = null;
				}
				
			} while (nextRecordsUrl != null);
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	
	/**
	 * Routes each mapped column to the user row, the permission row or the preference row by its
	 * DIRECTORY_TABLE_NAME, and drops columns naming any other table. New child rows are keyed by
	 * the user row's UNIQUE_ID; otherwise the existing child rows are looked up in the loaded
	 * data. Exceptions are logged, not rethrown.
	 */
	private static void objectsToRows(JSONObject data, DataObject userDataObject, Row objRow, Boolean isNew) throws DataAccessException
	{		
		try
		{			
			Row userPermissionRow = userDataObject.getRow( "IDMFSalesforceUserPermissions", new Criteria(Column.getColumn("IDMFSalesforceUserPermissions", "UNIQUE_USER_ID"), objRow.get("UNIQUE_ID"), 0));
			Row userPreferenceRow = userDataObject.getRow( "IDMFSalesforceUserPreferences", new Criteria(Column.getColumn("IDMFSalesforceUserPreferences", "UNIQUE_USER_ID"), objRow.get("UNIQUE_ID"), 0));
			
			if(isNew){
				userPermissionRow = new Row("IDMFSalesforceUserPermissions");
				userPermissionRow.set("UNIQUE_USER_ID", objRow.get("UNIQUE_ID"));
				userPreferenceRow = new Row("IDMFSalesforceUserPreferences");
				userPreferenceRow.set("UNIQUE_USER_ID", objRow.get("UNIQUE_ID"));
			}
			
			for(Iterator<String> itr = data.keys();itr.hasNext();)
			{
				String key = itr.next();
				JSONObject value = data.getJSONObject(key);			
				Object dbValue = value.get("DIRECTORY_COLUMN_VALUE");
				// JSONObject.NULL becomes Java null, so an empty API field clears the column.
				dbValue = dbValue != JSONObject.NULL? dbValue:null;
				
				if(objRow.getTableName().equals(value.get("DIRECTORY_TABLE_NAME"))){
					objRow.set(key, dbValue);
				}
				else{
					
					if(userPermissionRow.getTableName().equals(value.get("DIRECTORY_TABLE_NAME"))){
						userPermissionRow.set(key, dbValue);
					}
					else if(userPreferenceRow.getTableName().equals(value.get("DIRECTORY_TABLE_NAME"))){
						userPreferenceRow.set(key, dbValue);
					}
				}
			}
			
			// isNew must match how the user row itself is handled, otherwise child rows would be
			// added twice or updated without existing.
			if(isNew)
			{
				userDataObject.addRow(userPermissionRow);
				userDataObject.addRow(userPreferenceRow);
			}
			else
			{
				userDataObject.updateRow(userPermissionRow);
				userDataObject.updateRow(userPreferenceRow);
			}
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	
	public static Criteria getActiveUsersCriteria(Long appConfigId)
    {
        // Matches discovered Salesforce user details by APP_CONFIG_ID.
        return new Criteria(Column.getColumn("APFDiscSalesforceUserDetails", "APP_CONFIG_ID"), appConfigId, 0);
    }
	
	public static void updateLicensedSalesforceUserDetails(Row userRow,JSONObject userObject) 
	{
		// Converts first, so the object passed on already carries the name fields.
		convertSalesforceUserAsIDMUser(userRow,userObject);
		IDMUserHandler.updateLicensedUserDetails(userObject);
	}
	
	public static void convertSalesforceUserAsIDMUser(Row userRow,JSONObject userObject)
	{
		// Mutates userObject in place; org.json put with a null value removes the key instead of
		// storing null.
		userObject.put("FIRST_NAME", userRow.get("FIRST_NAME"));
		userObject.put("LAST_NAME", userRow.get("LAST_NAME"));
		userObject.put("DISPLAY_NAME", userRow.get("FULL_NAME"));
	}
}
