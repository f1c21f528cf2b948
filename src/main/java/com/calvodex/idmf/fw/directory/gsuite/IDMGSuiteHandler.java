/*
 * Synchronises a Google Workspace (G Suite) directory into local tables over REST, after
 * exchanging a stored OAuth2 refresh token for an access token. createAuthToken and
 * verifyHostDomain handle setup of the datastore entry. getAuthentication returns the token JSON
 * whose access_token the fetch methods read. Domains, organisational units and users are pulled
 * with GET calls, mapped to columns through IDMDataHandler and upserted into IDMFGSuiteDomains,
 * IDMFGSuiteOUDetails, IDMFGSuiteUsers and the users' multi-value property tables. The default
 * root OU is built from the primary domain row, so domains need to be synced before OUs. Users are
 * linked to OUs by path, and populateUserOUDetails fills links that were still empty.
 */
package com.calvodex.idmf.fw.directory.gsuite;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class IDMGSuiteHandler {

	private static Logger logger = Logger.getLogger(IDMGSuiteHandler.class.getName());

	/**
	 * OAuth2 base address; getAuthentication posts the refresh-token grant to its "token" path.
	 */
	public static final String GSUITE_DIRECTORY_AUTH_URL	= "https://accounts.google.com/o/oauth2/";
	public static final String GSUITE_AUTH_TOKEN_ID	        = "GSUITE_AUTH_TOKEN_ID";
	public static final String GSUITE_AUTH_TOKEN            = "gsuite-auth-token";
	public static final String HOST_DOMAIN		            = "HOST_DOMAIN";
	public static final String GSUITE         	            = "GSuite";
	public static final String DIRECTORY_NAME	            = "DIRECTORY_NAME";
	
	/**
	 * GSUITE_DOMAINS, GSUITE_USERS and GSUITE_OU both select REST URLs through getRestApiURL and
	 * act as DIRECTORY_SYNC_NAME keys for column mappings. GSUITE_DELETED_USERS and GSUITE_BASE_OU
	 * are only used to look up URLs.
	 */
	public static final String GSUITE_DOMAINS               = "GSUITE_DOMAINS";
	public static final String GSUITE_USERS                 = "GSUITE_USERS";
	public static final String GSUITE_DELETED_USERS         = "GSUITE_DELETED_USERS";
	public static final String GSUITE_OU                    = "GSUITE_OU";
	public static final String GSUITE_BASE_OU               = "GSUITE_BASE_OU";
	
	/**
	 * Lazily created singleton; every operation below is static, so the instance carries no state
	 * of its own.
	 */
	private static IDMGSuiteHandler instance = null;

	/**
	 * Return the IDMGSuiteHandler instance
	 *
	 * @return IDMGSuiteHandler instance
	 */
	public static synchronized IDMGSuiteHandler getInstance() {

		// getInstance is synchronized, so concurrent first calls cannot create two instances.
		if (instance == null) {
			instance = new IDMGSuiteHandler();
		}

		return instance;

	}

	/**
	 * Create the GSuite datastore entry and store its parameters.
	 *
	 * @param authInfo The authorization information
	 * @return Returns the datastoreId
	 */
	public static String createAuthToken(JSONObject authInfo) {

		// Stays null when any step below throws, because the exception is only logged; callers
		// must treat null as failure.
		String id = null;

		try {

			// getJSONObject throws when "attributes" is absent, which ends up in the catch block
			// with no datastore created.
			JSONObject attributes = authInfo.getJSONObject("attributes");
			// optBoolean yields false when IS_MODIFY is missing, so a missing flag means a new
			// directory.
			boolean isModify      = attributes.optBoolean("IS_MODIFY");

			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("IDMFDataStore");
			row.set("DATASTORE_TYPE", GSUITE);
			dataObject.addRow(row);
			// The datastore id is read from the row after the add call. If UNIQUE_ID is still null
			// there, toString throws and id stays null.
			CommonUtil.getPersistence().add(dataObject);
			id = row.get("UNIQUE_ID").toString();

			// EDIT_DIRECTORY_NAME is stored only for modifications; optString gives an empty
			// string when DIRECTORY_DISPLAY_NAME is missing.
			JSONObject params = new JSONObject().put("IS_MODIFY", isModify);
			if(isModify) {
				params.put("EDIT_DIRECTORY_NAME", attributes.optString("DIRECTORY_DISPLAY_NAME"));
			}
			IDMDirectoryHandler.updateDataStoreParams(Long.valueOf(id), params);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return id;
	}

	/**
	 * Check whether the host domain of the auth token is already configured
	 *
	 * @param authTokenID The datastore id of the auth token
	 * @throws BaseStatusCode
	 */
	public static void verifyHostDomain(Long authTokenID) throws BaseStatusCode {

		// A DataAccessException is only logged, so a failed lookup makes the method return
		// normally without raising a status code.
		try {
			// Reads the HOST_DOMAIN parameter recorded for this datastore; when none exists, the
			// method returns without any check.
			Criteria keyCrit = new Criteria(Column.getColumn("IDMFDataStoreParams", "PARAM_NAME"), HOST_DOMAIN, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("IDMFDataStoreParams", keyCrit.and(new Criteria(Column.getColumn("IDMFDataStoreParams", "DATASTORE_ID"), authTokenID, QueryConstants.EQUAL)));
			if (dataObject.containsTable("IDMFDataStoreParams")) {
				Row r = dataObject.getFirstRow("IDMFDataStoreParams");
				// Loads every IDMFDirectoryParams row, using a null criteria, and then filters in
				// memory. The filter compares PARAM_VALUE only, so a match under any parameter
				// name counts.
				DataObject dataObj = CommonUtil.getPersistence().get("IDMFDirectoryParams", (Criteria) null);
				if (dataObj.containsTable("IDMFDirectoryParams")) {
					Row row = dataObj.getRow("IDMFDirectoryParams", new Criteria(Column.getColumn("IDMFDirectoryParams", "PARAM_VALUE"), r.get("PARAM_VALUE").toString(), QueryConstants.EQUAL));
					if (row != null) {
						// Example: the datastore's HOST_DOMAIN is "example.com" and some
						// configured directory has a parameter valued "example.com", so this
						// status code is thrown and propagates to the caller.
						throw BaseStatusCode.getBaseStatusCode(1100120);
					}
				}
			}

		} catch (DataAccessException dae) {
			logger.log(Level.SEVERE, dae.getMessage(), dae);
		}
	}

    /**
     * Get the OAuth2 tokens for the specified datastoreId.
     *
     * @param datastoreId The datastoreId.
     * @return JSONObject
     * @throws DataAccessException
     */
	public static JSONObject getAuthentication(String datastoreId) throws DataAccessException {
		// The datastore row is looked up by its UNIQUE_ID, given here as a string.
		DataObject dataObject = DBUtil.getDataObject("IDMFDataStore", "UNIQUE_ID", datastoreId);
		String refreshToken   = null;
		JSONObject result = null;

		try {
			Row row            = dataObject.getFirstRow("IDMFDataStore");
			// The CODE column supplies the refresh token for the grant below.
			refreshToken       = row.get("CODE").toString();

			// The directory type's IMPL_CLASS is instantiated reflectively. It must implement
			// IDMCloudDirectory and be creatable with newInstance; otherwise the exception is
			// logged and result stays null.
			JSONObject directoryTypeInfo = IDMDirectoryHandler.getDirectoryTypeDetailsForTagName(row.get("DATASTORE_TYPE").toString());
			JSONObject typeAttrs         = directoryTypeInfo.getJSONObject("attributes");
			IDMCloudDirectory directoryImpl = (IDMCloudDirectory) Class.forName(typeAttrs.getString("IMPL_CLASS")).newInstance();

			JSONObject gsuiteAuthDetails  = directoryImpl.getAuthenticationProperties();
			// Form parameters given as alternating name/value entries: refresh_token, client_id,
			// client_secret and grant_type=refresh_token.
			String[] params = new String[] { "refresh_token", refreshToken, "client_id", gsuiteAuthDetails.getString("CLIENT_ID"), "client_secret", gsuiteAuthDetails.getString("CLIENT_SECRET"), "grant_type", "refresh_token" };
			// The parsed JSON response is returned as is; the fetch methods read its
			// "access_token" field as the bearer token.
			result          = IDMDirectoryUtils.executePost(GSUITE_DIRECTORY_AUTH_URL, "token", params).getContentAsJSONObject();

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		// Runs whether or not the exchange succeeded, so callers get null after any failure inside
		// the try block.
		CommonUtil.getPersistence().update(dataObject);
		return result;
	}
	
	/**
	 * Fetch GSuite domains and update into DB
	 * 
	 * @param directoryId
	 * @param syncId
	 * @param authentication
	 */
	@SuppressWarnings("deprecation")
	public static void fetchAndUpdateDomains(Long directoryId, Long syncId, JSONObject authentication) {
		
		ArrayList<String> params = new ArrayList<String>();
		JSONObject headers = new JSONObject();
		
		try {
			Persistence persistence = CommonUtil.getPersistence();

			// The column mapping converts each API domain object into per-column entries. Each
			// entry holds its value under DIRECTORY_COLUMN_VALUE, as read below.
			DataObject columnDataDetails = DBUtil.getDataObject("IDMFDirectoryColumnsDetails", "DIRECTORY_SYNC_NAME", GSUITE_DOMAINS);	    	
			String restApiURL            = IDMDirectoryHandler.getRestApiURL(GSUITE_DOMAINS, headers, params);

			HttpUtil.HttpResult httpResponse = IDMDirectoryUtils.executeGet(restApiURL, authentication.getString("access_token"), null);
			// Loads this directory's existing domain rows once, so that each returned domain can
			// be matched in memory.
			DataObject domainsDataObject = persistence.get("IDMFGSuiteDomains", new Criteria(Column.getColumn("IDMFGSuiteDomains", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL));
			if (httpResponse.isSuccess()) {
				JSONObject domainsResponse = httpResponse.getContentAsJSONObject();
				JSONArray domains          = domainsResponse.getJSONArray("domains");
				for(int i=0; i<domains.length(); i++) {
					JSONObject domain   = domains.getJSONObject(i);
					JSONObject domainData = IDMDataHandler.objectToColumnJSONObject(domain, columnDataDetails);
					
					// Matches an existing row by DOMAIN_NAME. For example, "example.com" already
					// stored gives an update, while an unseen name gives a new row.
					Row row = domainsDataObject.getRow("IDMFGSuiteDomains", new Criteria(Column.getColumn("IDMFGSuiteDomains", "DOMAIN_NAME"), domainData.getJSONObject("DOMAIN_NAME").get("DIRECTORY_COLUMN_VALUE") , QueryConstants.EQUAL));
					Row domainRow = row == null ? new Row("IDMFGSuiteDomains") : row;
					// SYNC_ID is stamped on new and existing rows alike, so every domain in the
					// response carries the current sync.
					domainRow.set("SYNC_ID", syncId);
					IDMDirectoryHandler.objectsToRows(domainData, domainRow);
					if (row == null) {
						// DIRECTORY_ID is set only on new rows; existing rows were loaded by that
						// id and already have it.
						domainRow.set("DIRECTORY_ID", directoryId);
						domainsDataObject.addRow(domainRow);
					} else {
						domainsDataObject.updateRow(domainRow);
					}

				}
				// A single update stores all additions and changes. Domains absent from the
				// response are not removed here.
				persistence.update(domainsDataObject);
			} else {
				// A non-success response is logged and no domain rows are touched.
				logger.log(Level.SEVERE, httpResponse.toString());	
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

	}
	
	
	/**
	 * Fetch OU details from GSuite and update into DB
	 * 
	 * @param directoryId
	 * @param syncId
	 * @param authentication
	 */
	@SuppressWarnings("deprecation")
	public static void addOrUpdateOUDetails(Long directoryId, Long syncId, JSONObject authentication) {
		
		try {
			ArrayList<String> params = new ArrayList<String>();
			Persistence persistence  = CommonUtil.getPersistence();
			JSONObject headers       = new JSONObject();

			String restApiURL        = IDMDirectoryHandler.getRestApiURL(GSUITE_OU, headers, params);
	
			HttpUtil.HttpResult httpResponse  = IDMDirectoryUtils.executeGet(restApiURL, authentication.getString("access_token"), null, params);
			if(httpResponse.isSuccess()) {
				JSONObject ouResponse = httpResponse.getContentAsJSONObject();
				// optJSONArray returns null when "organizationUnits" is missing, and that case is
				// handled below as a directory with no sub-OUs.
				JSONArray ouDetails   = ouResponse.optJSONArray("organizationUnits");
				// An error body is turned into an exception before any DB work, so the outer catch
				// logs it and nothing is written.
				if(ouResponse.has("error")) {
					throw new Exception(ouResponse.optString("message", "General error occurred while fetching OU Details"));
				}
				DataObject ouDetailsDObj = persistence.get("IDMFGSuiteOUDetails", new Criteria(Column.getColumn("IDMFGSuiteOUDetails", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL));
				
				//handling for base OU which has no sub OUs
				if(ouDetails == null) {
					
					// deleting sub OU details 
					Criteria ouDelCrit = new Criteria(new Column("IDMFGSuiteOUDetails", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL);
					// Keeps only the root row (OU_PATH "/"), so populateDefaultRootOU can refresh
					// it rather than create a duplicate.
					ouDelCrit          = ouDelCrit.and(new Criteria(new Column("IDMFGSuiteOUDetails", "OU_PATH"), "/", QueryConstants.NOT_EQUAL));
					ouDetailsDObj.deleteRows("IDMFGSuiteOUDetails", ouDelCrit);
					
					// populating default root OU using domain name
					populateDefaultRootOU(directoryId, syncId);
				} else {
					// Set from any OU whose parent path is "/", i.e. a top-level OU; its
					// parentOrgUnitId identifies the root OU fetched afterwards.
					String parentOUId                    = null;
					// Collects the ids seen in this sync; every stored OU whose id is not
					// collected is deleted at the end.
					Set<String> ouIDs                    = new HashSet<String>();
					DataObject columnDataDetails         = DBUtil.getDataObject("IDMFDirectoryColumnsDetails", "DIRECTORY_SYNC_NAME", GSUITE_OU);	    	
					for(int i = 0; i < ouDetails.length(); i++) {
						JSONObject respOUObj = ouDetails.getJSONObject(i);
						JSONObject ouData  = IDMDataHandler.objectToColumnJSONObject(respOUObj, columnDataDetails);
						// getString throws when orgUnitId is missing, which aborts the whole OU
						// sync through the outer catch.
						ouIDs.add(respOUObj.getString("orgUnitId"));
	
						Row row    = ouDetailsDObj.getRow("IDMFGSuiteOUDetails", new Criteria(Column.getColumn("IDMFGSuiteOUDetails", "OU_ID"), respOUObj.get("orgUnitId") , QueryConstants.EQUAL));
						Row ouObjRow     = row == null ? new Row("IDMFGSuiteOUDetails") : row;
						
						if(respOUObj.optString("parentOrgUnitPath").equals("/")) {
							parentOUId = respOUObj.getString("parentOrgUnitId");
						}
						// Only new OUs or OUs whose ETAG differs from the API etag are rewritten.
						// Unchanged rows keep their earlier SYNC_ID.
						if(row == null || !ouObjRow.get("ETAG").toString().equals(respOUObj.getString("etag"))) {
							ouObjRow.set("SYNC_ID", syncId);
							IDMDirectoryHandler.objectsToRows(ouData, ouObjRow);
							
							if (row == null) {
								ouObjRow.set("DIRECTORY_ID", directoryId);
								ouDetailsDObj.addRow(ouObjRow);
							} else {
								ouDetailsDObj.updateRow(ouObjRow);
							}
						}
					}
					// The root OU is written by a separate call that persists its own DataObject
					// before the final update below.
					fetchAndUpdateRootOUDetails(directoryId, syncId, authentication, parentOUId);
					// Re-reads the root row from the DB so its OU_ID is kept by the deletion
					// below. If no root row exists, get on null throws and none of the changes
					// collected here are persisted.
					Row updatedRootOURow = DBUtil.getRowFromTable("IDMFGSuiteOUDetails", constructRootOUCriteria(directoryId));
					ouIDs.add(updatedRootOURow.get("OU_ID").toString());
					
					// removing OU details not present in this sync
					ouDetailsDObj.deleteRows("IDMFGSuiteOUDetails", new Criteria(Column.getColumn("IDMFGSuiteOUDetails", "OU_ID"), ouIDs.toArray(), QueryConstants.NOT_IN));
				}
				// Commits the additions, updates and deletions made on ouDetailsDObj in either
				// branch.
				persistence.update(ouDetailsDObj);
			} else {
				logger.log(Level.SEVERE, httpResponse.toString());
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error occurred while fetching GSuite OU Details :: ", e);
		}
	}
	
	/** 
	 * Get the GSuite root OU details using the parent OU id and update into DB
	 * 
	 * @param directoryId
	 * @param syncId
	 * @param authentication	
	 * @param parentOUId
	 */
	private static void fetchAndUpdateRootOUDetails(Long directoryId, Long syncId, JSONObject authentication, String parentOUId) {
		
		try {
			ArrayList<String> params = new ArrayList<String>();
			JSONObject headers       = new JSONObject();
			
			String restApiURL        = IDMDirectoryHandler.getRestApiURL(GSUITE_BASE_OU, headers, params);
			// The parent id from the OU list is appended as the last path segment of the base-OU
			// URL.
			restApiURL               = restApiURL + "/" + parentOUId;
	
			HttpUtil.HttpResult httpResponse  = IDMDirectoryUtils.executeGet(restApiURL, authentication.getString("access_token"), null);
			if(httpResponse.isSuccess()) {
				Persistence persistence  = CommonUtil.getPersistence();
				DataObject rootOUDetailsDObj = persistence.get("IDMFGSuiteOUDetails", constructRootOUCriteria(directoryId));
				DataObject columnDataDetails         = DBUtil.getDataObject("IDMFDirectoryColumnsDetails", "DIRECTORY_SYNC_NAME", GSUITE_OU);	    	
				JSONObject respOUObj = httpResponse.getContentAsJSONObject();
				JSONObject ouData  = IDMDataHandler.objectToColumnJSONObject(respOUObj, columnDataDetails);
				
				// Reuses this directory's stored root row (path "/") when one exists; otherwise it
				// starts a new row.
				Row ouObjRow = !rootOUDetailsDObj.isEmpty() ? rootOUDetailsDObj.getFirstRow("IDMFGSuiteOUDetails") : new Row("IDMFGSuiteOUDetails"); 
				
				// root OU unchanged since the last sync
				if(ouObjRow.get("ETAG") != null && ouObjRow.get("ETAG").toString().equals(respOUObj.getString("etag"))) {
					return;
				}
				ouObjRow.set("SYNC_ID", syncId);
				IDMDirectoryHandler.objectsToRows(ouData, ouObjRow);
				if (rootOUDetailsDObj.isEmpty()) {
					ouObjRow.set("DIRECTORY_ID", directoryId);
					// DIRECTORY_ID and IS_ROOT_OU are set only on creation; an existing root row
					// already carries both.
					ouObjRow.set("IS_ROOT_OU", true);
					rootOUDetailsDObj.addRow(ouObjRow);
				} else {
					rootOUDetailsDObj.updateRow(ouObjRow);
				}
				persistence.update(rootOUDetailsDObj);
			} else {
				// If the root OU cannot be fetched, a root built from the primary domain is
				// written instead.
				populateDefaultRootOU(directoryId, syncId);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error occurred while fetching GSuite base OU Details :: ", e);
		}
	}
	
	
	/**
	 * Populate default root OU details using primary domain
	 * 
	 * @param directoryId
	 * @param syncId
	 */
	private static void populateDefaultRootOU(Long directoryId, Long syncId) {
		
		try {
			Persistence persistence = CommonUtil.getPersistence();
			DataObject rootOUDetDObj = persistence.get("IDMFGSuiteOUDetails", constructRootOUCriteria(directoryId));
			
			Criteria primaryDomainCrit  = new Criteria(Column.getColumn("IDMFGSuiteDomains", "IS_PRIMARY"), (Object)Boolean.valueOf(true), QueryConstants.EQUAL);
			primaryDomainCrit           = primaryDomainCrit.and(new Criteria(Column.getColumn("IDMFGSuiteDomains", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL));
			// Requires the primary domain row written by fetchAndUpdateDomains. Without it,
			// primaryDomainRow is null, the next line throws, and the error is only logged with no
			// root OU written.
			Row primaryDomainRow  = DBUtil.getRowFromTable("IDMFGSuiteDomains", primaryDomainCrit);
			
			String primaryDomain = primaryDomainRow.get("DOMAIN_NAME").toString();
			// The ETAG is derived from the primary domain name alone, passed through
			// AuthUtil.getEncryptedPassword with MD5 and an empty second argument.
			String etag          = AuthUtil.getEncryptedPassword(primaryDomain, "", "MD5");
			
			Row ouRow = rootOUDetDObj.isEmpty() ? new Row("IDMFGSuiteOUDetails") : rootOUDetDObj.getFirstRow("IDMFGSuiteOUDetails");
			ouRow.set("SYNC_ID", syncId);
			// Example: a directory whose primary domain is example.com gets a root OU named
			// "example.com" with path "/".
			ouRow.set("OU_NAME", primaryDomain);
			ouRow.set("ETAG", etag);
			
			if(rootOUDetDObj.isEmpty()) {
				ouRow.set("DIRECTORY_ID", directoryId);
				ouRow.set("OU_PATH", "/");
				ouRow.set("IS_ROOT_OU", true);				
				rootOUDetDObj.addRow(ouRow);
			} else {
				// Clears fields that an earlier API-sourced root may have filled, so the
				// domain-based root carries no stale OU id or description.
				ouRow.set("DESCRIPTION", null);
				ouRow.set("OU_ID", null);				
				rootOUDetDObj.updateRow(ouRow);
			}
			persistence.update(rootOUDetDObj);
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error occurred while default populating GSuite base OU Details :: ", e);
		}
	}
	
	
	/**
	 * construct the criteria for fetching existing root OU details
	 * 
	 * @param directoryId
	 */
	private static Criteria constructRootOUCriteria(Long directoryId) {
		
		// The root OU is identified by path "/" within the directory; the root-OU read and write
		// paths in this class all use this criteria.
		Criteria rootOUCrit = new Criteria(Column.getColumn("IDMFGSuiteOUDetails", "OU_PATH"), "/", QueryConstants.EQUAL);
		return rootOUCrit.and(new Criteria(Column.getColumn("IDMFGSuiteOUDetails", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL));
	}
	
	
	/**
	 * Fetch GSuite deleted users details and update into DB
	 * 
	 * @param usersDataObject
	 * @param directoryId
	 * @param syncId
	 * @param authentication
	 */
	@SuppressWarnings("deprecation")
	private static void fetchAndUpdateDeletedUsers(DataObject usersDataObject, Long directoryId, Long syncId, JSONObject authentication) {
		
		ArrayList<String> params = new ArrayList<String>();
		JSONObject headers = new JSONObject();
           
		try {
			Persistence persistence = CommonUtil.getPersistence();
			String restApiURL       = IDMDirectoryHandler.getRestApiURL(GSUITE_DELETED_USERS, headers, params);
	
			// Unlike the domains call, this request sends the headers and params prepared by
			// getRestApiURL.
			HttpUtil.HttpResult httpResponse  = IDMDirectoryUtils.executeGet(restApiURL, authentication.getString("access_token"), headers, params);
			if(httpResponse.isSuccess()) {
				// Deleted users are mapped with the same GSUITE_USERS column mapping as active
				// users.
				DataObject columnDataDetails         = DBUtil.getDataObject("IDMFDirectoryColumnsDetails", "DIRECTORY_SYNC_NAME", GSUITE_USERS);	    	
				JSONObject respObj = httpResponse.getContentAsJSONObject();
				// A response without "users" means there are no deleted users, and nothing is
				// written.
				if(respObj.has("users")) {
					JSONArray users = respObj.getJSONArray("users");  
					for(int i=0; i<users.length(); i++) {
						JSONObject user   = users.getJSONObject(i);
						JSONObject userData = IDMDataHandler.objectToColumnJSONObject(user, columnDataDetails);
						// Matches by USER_ID against the DataObject passed in by
						// addOrUpdateUserData, which already holds this directory's users and
						// their multi-value rows.
						Row row    = usersDataObject.getRow("IDMFGSuiteUsers", new Criteria(new Column("IDMFGSuiteUsers", "USER_ID"), userData.getJSONObject("USER_ID").get("DIRECTORY_COLUMN_VALUE") , QueryConstants.EQUAL));
						Row userRow     = row == null ? new Row("IDMFGSuiteUsers") : row;
						
						userRow.set("SYNC_ID", syncId);
						// DIRECTORY_ID is set on matched rows too, not only on new ones.
						userRow.set("DIRECTORY_ID", directoryId);
						if (row == null) {
							objectsToRows(userData, usersDataObject, userRow);
							usersDataObject.addRow(userRow);
						} else {
							// Existing multi-value rows are deleted and persisted first.
							// objectsToRows then adds a fresh set instead of appending to the old
							// one.
							usersDataObject.deleteRows("IDMFGSuiteUsersMultiProps", new Criteria(new Column("IDMFGSuiteUsersMultiProps", "UNIQUE_USER_ID"), userRow.get("UNIQUE_ID"), QueryConstants.EQUAL));
							persistence.update(usersDataObject);
							objectsToRows(userData, usersDataObject, userRow);
							usersDataObject.updateRow(userRow);
						}
						
					}
					// One update commits every deleted-user row collected in the loop.
					persistence.update(usersDataObject);
				}
			} else {
				logger.log(Level.SEVERE, httpResponse.toString());
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
	}

	/**
	 * Get the users from Gsuite and update in DB
	 *
	 * @param directoryId The directoryId
	 * @param syncId The syncId.
	 * @param scheduleId
	 * @param authentication The authentication.
	 * @param isDeltaSync
	 */
	@SuppressWarnings("deprecation")
	public static void addOrUpdateUserData(Long directoryId, Long syncId, Long scheduleId, JSONObject authentication, Boolean isDeltaSync) {
		
		try {
			// Paging state: usersPageToken drives the do-while loop, and nextETag holds the list
			// etag until every page has been processed.
			String usersPageToken = null;
			String nextETag       = null;
			ArrayList<String> params = new ArrayList<String>();
			JSONObject headers       = new JSONObject();
			Persistence persistence  = CommonUtil.getPersistence();
			DataObject columnDataDetails         = DBUtil.getDataObject("IDMFDirectoryColumnsDetails", "DIRECTORY_SYNC_NAME", GSUITE_USERS);	    	
		      
			// The left join loads users together with their multi-value property rows into one
			// DataObject, so those rows can be found and deleted in memory during delta sync.
			SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("IDMFGSuiteUsers"));
			usersQuery.addJoin(new Join("IDMFGSuiteUsers", "IDMFGSuiteUsersMultiProps",new String[] {"UNIQUE_ID"}, new String[] {"UNIQUE_USER_ID"}, Join.LEFT_JOIN));
			usersQuery.setCriteria(new Criteria(Column.getColumn("IDMFGSuiteUsers", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL));
			usersQuery.addSelectColumn(Column.getColumn("IDMFGSuiteUsers", "*"));
			usersQuery.addSelectColumn(Column.getColumn("IDMFGSuiteUsersMultiProps", "*"));

			DataObject userDataObject = persistence.get(usersQuery);
			String restApiURL        = IDMDirectoryHandler.getRestApiURL(GSUITE_USERS, headers, params);
			Criteria eTagCriteria = new Criteria(new Column("IDMFDirectoryDeltaTokens", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL);
			// Reads the stored list etag for this directory's user sync, kept in
			// IDMFDirectoryDeltaTokens under the GSUITE_USERS report type.
			DataObject eTageDO    = persistence.get("IDMFDirectoryDeltaTokens", eTagCriteria.and(new Criteria(new Column("IDMFDirectoryDeltaTokens", "SYNC_REPORTS_TYPE"), IDMDirectoryHandler.SYNC_REPORTS_TYPE.GSUITE_USERS, QueryConstants.EQUAL)));
			// Used as a fresh row when no token is stored yet; it is only persisted after the
			// loop.
			Row eTagRow = new Row("IDMFDirectoryDeltaTokens");
		      
			if(eTageDO.containsTable("IDMFDirectoryDeltaTokens")) {
				eTagRow = eTageDO.getFirstRow("IDMFDirectoryDeltaTokens");
				// Sends the stored etag as If-None-Match, making the first request conditional on
				// the user list having changed.
				headers.put("If-None-Match", eTagRow.get("TOKEN")); //From local
			}
		        
			// The loop runs at least once and repeats as long as the last successful response
			// carried a pageToken.
			do {
				HttpUtil.HttpResult httpResponse = IDMDirectoryUtils.executeGet(restApiURL, authentication.getString("access_token"), headers, params);
				if (httpResponse.isSuccess()) {
					JSONObject respObj = httpResponse.getContentAsJSONObject();
					
					if(respObj.has("etag")) { //eTag value is kept for comparison after the loop to avoid partial update in DB
						nextETag = respObj.getString("etag"); 
					}
					
					// params is a flat list of name/value pairs. Example: ["pageToken","abc"] and
					// a response token "def" become ["pageToken","def"], because both old entries
					// are removed before the new pair is added.
					if(respObj.has("pageToken")) {
						if(params.contains("pageToken")) {
							params.remove("pageToken");
							params.remove(usersPageToken);
						}
						usersPageToken = respObj.getString("pageToken");
						params.add("pageToken");
						params.add(usersPageToken);
					}else {
						usersPageToken = null;
					}
					
					// getJSONArray throws when "users" is absent. That reaches the outer catch,
					// skipping the etag update and the deleted-user sync.
					JSONArray users = respObj.getJSONArray("users");
					// Caches orgUnitPath to the OU's ORG_UNIT_ID within this page, so repeated
					// paths avoid another DB lookup.
					WeakHashMap<String,Long> ouPathVsOuUniqueID = new WeakHashMap<String,Long>();
					for(int i=0; i<users.length(); i++) {
						JSONObject user   = users.getJSONObject(i);
						
						// Per-user try: a user that fails mapping or saving is logged and skipped,
						// and the rest of the page continues.
						try {
							JSONObject userData = IDMDataHandler.objectToColumnJSONObject(user, columnDataDetails);
							
							if(user.has("orgUnitPath")) {
								String orgPath = user.getString("orgUnitPath");
								if(!ouPathVsOuUniqueID.containsKey(orgPath)) {
									Criteria ouCrit = new Criteria(Column.getColumn("IDMFGSuiteOUDetails", "OU_PATH"), orgPath, QueryConstants.EQUAL);
									ouCrit          = ouCrit.and(new Criteria(Column.getColumn("IDMFGSuiteOUDetails", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL));
									Row ouRow       = DBUtil.getRowFromTable("IDMFGSuiteOUDetails", ouCrit);
									// A path with no OU row is cached as null. containsKey is then
									// true, so that path is not queried again.
									ouPathVsOuUniqueID.put(orgPath, ouRow != null ? (Long) ouRow.get("ORG_UNIT_ID") : null);
								}
							}
							
							Row userRow;
							// In a full sync every returned user is added as a new row without
							// matching against stored rows.
							if(!isDeltaSync) {
								userRow = new Row("IDMFGSuiteUsers");
								userRow.set("SYNC_ID", syncId);
								userRow.set("DIRECTORY_ID", directoryId);
								userRow.set("OU_ID", ouPathVsOuUniqueID.get(user.optString("orgUnitPath")));
								objectsToRows(userData, userDataObject, userRow);
								userDataObject.addRow(userRow);
							} else {
								
								// In a delta sync the existing row is matched by USER_ID from the
								// mapped data.
								Row row    = userDataObject.getRow("IDMFGSuiteUsers", new Criteria(new Column("IDMFGSuiteUsers", "USER_ID"), userData.getJSONObject("USER_ID").get("DIRECTORY_COLUMN_VALUE") , QueryConstants.EQUAL));
								// skip users unchanged since the last sync
								if(row != null && row.get("ETAG").equals(user.getString("etag"))) {
									continue;
								}
									
								userRow     = row == null ? new Row("IDMFGSuiteUsers") : row;
								userRow.set("SYNC_ID", syncId);
								userRow.set("DIRECTORY_ID", directoryId);
								// OU_ID is null when the user has no orgUnitPath or the path has
								// no OU row; populateUserOUDetails can fill it later.
								userRow.set("OU_ID", ouPathVsOuUniqueID.get(user.optString("orgUnitPath")));
								
								if (row == null) {
									objectsToRows(userData, userDataObject, userRow);
									userDataObject.addRow(userRow);
								} else {
									// The user's old multi-value rows are deleted and persisted
									// before remapping, so they are rebuilt rather than
									// duplicated.
									userDataObject.deleteRows("IDMFGSuiteUsersMultiProps", new Criteria(new Column("IDMFGSuiteUsersMultiProps", "UNIQUE_USER_ID"), userRow.get("UNIQUE_ID"), QueryConstants.EQUAL));
									persistence.update(userDataObject);
									// objectsToRows skips JSON null values, so TITLE and
									// DEPARTMENT are cleared first. A value removed upstream then
									// does not survive on the row.
									userRow.set("TITLE", null);
									userRow.set("DEPARTMENT", null);
									objectsToRows(userData, userDataObject, userRow);
									// Cleared after mapping, so a user stored as deleted who now
									// appears in the active list matches getActiveUsersCriteria
									// again.
									userRow.set("DELETION_TIME", null);
									userDataObject.updateRow(userRow);
								}
							}
							// Called for every added or updated user. Users skipped as unchanged
							// in delta sync are not passed on.
							IDMDirectoryUtils.handleSyncedUser(scheduleId, (String) userRow.get("PRIMARY_EMAIL"), (String) userRow.get("FULL_NAME"), userRow);
						} catch (Exception e) {
							logger.log(Level.SEVERE, e.getMessage(), e);
						}
					}
					// Each page is committed on its own, so rows from earlier pages stay saved if
					// a later page fails.
					persistence.update(userDataObject);
				} else {
					logger.log(Level.SEVERE, httpResponse.toString());
				}
			} while(usersPageToken != null);
			
			if(nextETag != null) { //Update the latest etag value in DB for next user sync query process
				eTagRow.set("SYNC_ID", syncId);
				eTagRow.set("TOKEN", nextETag);
				// The stored token row is updated when it was loaded, and inserted with its
				// directory and report type otherwise.
				if(eTageDO.containsTable("IDMFDirectoryDeltaTokens")){
					eTageDO.updateRow(eTagRow);
				} else {
					eTagRow.set("DIRECTORY_ID", directoryId);
					eTagRow.set("SYNC_REPORTS_TYPE", IDMDirectoryHandler.SYNC_REPORTS_TYPE.GSUITE_USERS);
					eTageDO.addRow(eTagRow);
				}
				
				persistence.update(eTageDO);
			}
			
			// Deleted users are synced last and reuse userDataObject, so rows added above are
			// visible for matching.
			fetchAndUpdateDeletedUsers(userDataObject, directoryId, syncId, authentication);
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
	}
	
    /**
     * Populate the User-OU details
     * 
     * @param directoryID
     */
	public static void populateUserOUDetails(Long directoryID) {
		
		try {
			
			Persistence persistence    = CommonUtil.getPersistence();
			// Loads every OU row of the directory, so matching below happens in memory.
			DataObject  ouDetailsDObj  = DBUtil.getDataObject("IDMFGSuiteOUDetails", "DIRECTORY_ID", directoryID);
			
			Criteria userDetailsCrit   = new Criteria(Column.getColumn("IDMFGSuiteUsers", "DIRECTORY_ID"), directoryID, QueryConstants.EQUAL);
			// Selects only users whose OU_ID is still null.
			DataObject userDObj        = persistence.get("IDMFGSuiteUsers", userDetailsCrit.and(new Criteria(Column.getColumn("IDMFGSuiteUsers", "OU_ID"), null, QueryConstants.EQUAL)));
			
			Iterator<Row> itr = userDObj.getRows("IDMFGSuiteUsers");
			while(itr.hasNext()) {
				Row userRow         = itr.next();
				// The user's ORG_UNIT_PATH is matched to OU_PATH, and OU_ID receives the OU's
				// ORG_UNIT_ID, as in addOrUpdateUserData. Users with no matching path stay null.
				Row ouRow  = ouDetailsDObj.getRow("IDMFGSuiteOUDetails", new Criteria(Column.getColumn("IDMFGSuiteOUDetails", "OU_PATH"), userRow.get("ORG_UNIT_PATH"), QueryConstants.EQUAL));
				if(ouRow != null) {
					userRow.set("OU_ID", ouRow.get("ORG_UNIT_ID"));
					userDObj.updateRow(userRow);
				}
			}
			
			persistence.update(userDObj);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error occurred in populateUserOUDetails", e);
		}
		
	}

	/**
	 * Add the user objects to row and store into DataObject
	 *
	 * @param data The data.
	 * @param userDataObject The UserDataObject.
	 * @param objRow The objRow.
	 * @throws DataAccessException
	 */
	private static void objectsToRows(JSONObject data, DataObject userDataObject, Row objRow) throws DataAccessException {
		
		try {
			// Each key is a target column name. Its value object carries DIRECTORY_COLUMN_VALUE,
			// DIRECTORY_TABLE_NAME and DIRECTORY_COLUMN_NAME.
			Iterator<String> itr = data.keys();
	    	while(itr.hasNext()){
	    		String key        = itr.next();
	    		JSONObject value  = data.getJSONObject(key);
	    		// JSON null values are skipped, so the row keeps whatever value it already had for
	    		// that column.
	    		if(value.get("DIRECTORY_COLUMN_VALUE") != JSONObject.NULL) {
	    			// A mapping that targets the row's own table is set as a plain column. Any
	    			// other mapping is treated as a multi-valued property.
	    			if(objRow.getTableName().equals(value.get("DIRECTORY_TABLE_NAME"))) {
	    				objRow.set(key, value.get("DIRECTORY_COLUMN_VALUE"));
		    		} else {
		    			// The value is parsed as a JSON array string. Each element gets one
		    			// IDMFGSuiteUsersMultiProps row linked to the user's UNIQUE_ID, plus one
		    			// IDMFGSuiteUsersMultiPropValues row linked by OBJECT_ID.
		    			JSONArray paramsArray = new JSONArray(value.getString("DIRECTORY_COLUMN_VALUE"));
		    			for(int arr=0; arr<paramsArray.length() ;arr++) {
		    				Row paramsRow = new Row("IDMFGSuiteUsersMultiProps");
		    				paramsRow.set("UNIQUE_USER_ID", objRow.get("UNIQUE_ID"));
		    				paramsRow.set("OBJECT_ARRAY_NAME", value.get("DIRECTORY_COLUMN_NAME"));
		    	            userDataObject.addRow(paramsRow);
		    				
		    				Row objValueRow = new Row("IDMFGSuiteUsersMultiPropValues");
		    				objValueRow.set("OBJECT_ID", paramsRow.get("OBJECT_ID"));
		    				
		    				JSONObject objValues = paramsArray.optJSONObject(arr);
		    				// A plain string element is stored as VALUE, and an empty string
		    				// leaves VALUE unset. Object elements take KEY and VALUE from their
		    				// fields.
		    				if(objValues == null){
		    					if(!paramsArray.optString(arr).equals("")) {
		    						objValueRow.set("VALUE", paramsArray.getString(arr));
		    					}
		    				} else {
		    					Iterator<String> paramsItr = objValues.keys();
			    				while(paramsItr.hasNext()) {
			    					String paramsKey = paramsItr.next();
			    					objValueRow.set("KEY", paramsKey);
			    					objValueRow.set("VALUE", objValues.get(paramsKey));
			    				}
		    				}
		    				userDataObject.addRow(objValueRow);
		    			}
		    		}
	    		}
	    	}
		} catch (Exception e) {
			// Failures are only logged, so rows added before the failure remain in userDataObject.
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
	}
	
	/**
	 * Get the criteria for fetching All active GSuite users
	 * 
	 * @param directoryID
	 * @return
	 */
	public static Criteria getActiveUsersCriteria(Long directoryID) {
		return getUsersCriteria(directoryID, false);
	}
	
	/**
	 * Get the criteria for fetching All In-Active GSuite users
	 * 
	 * @param directoryID
	 * @return
	 */
	public static Criteria getDeletedUsersCriteria(Long directoryID) {
		return getUsersCriteria(directoryID, true);
	}
	
	/**
	 * Construct the criteria for fetching users based on user mode(active or inactive)
	 * 
	 * @param directoryID
	 * @param isDeleted
	 * @return
	 */
	public static Criteria getUsersCriteria(Long directoryID, Boolean isDeleted) {
		
		// Deleted users are those with a non-null DELETION_TIME and active users those with a null
		// one, always within the given directory.
		int comparator       = isDeleted ? QueryConstants.NOT_EQUAL : QueryConstants.EQUAL;
		Criteria usersCriteria = new Criteria(Column.getColumn("IDMFGSuiteUsers", "DIRECTORY_ID"), directoryID, QueryConstants.EQUAL);
		usersCriteria = usersCriteria.and(new Criteria(Column.getColumn("IDMFGSuiteUsers", "DELETION_TIME"), null, comparator));
		
		return usersCriteria;
	}
	
	/**
	 * Update the licensed Gsuite users
	 * 
	 * @param userRow
	 * @param userObject
	 */
	public static void updateLicensedGSuiteUserDetails(Row userRow, JSONObject userObject) {

		// Names are copied onto userObject first, so updateLicensedUserDetails receives them.
		convertGSuiteUserAsIDMUser(userRow, userObject);
		IDMUserHandler.updateLicensedUserDetails(userObject);
	}
	
	/**
	 * Convert the Gsuite user to IDM user.
	 * 
	 * @param userRow
	 * @param userObject 
	 */
	public static void convertGSuiteUserAsIDMUser(Row userRow, JSONObject userObject) {

		// Copies only the three name columns into userObject in place. With org.json, a null
		// column value removes that key.
		userObject.put("FIRST_NAME", userRow.get("GIVEN_NAME"));
		userObject.put("LAST_NAME", userRow.get("FAMILY_NAME"));
		userObject.put("DISPLAY_NAME", userRow.get("FULL_NAME"));
	}
}
