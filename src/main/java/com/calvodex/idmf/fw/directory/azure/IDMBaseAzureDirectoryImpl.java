/*
 * Connects an Azure Active Directory tenant to the identity framework: it validates and maps the
 * auth token chosen for a directory, answers user lookups from the synced O365Users table, builds
 * report queries over active users, and deletes users through IDMUserHandler to unassign licenses.
 * The token flow runs in two steps: createToken gets a datastore id from
 * IDMAzureHandler.createAuthToken and returns a consent URL, and updateToken handles the callback
 * by saving the refresh token, tenant id and initial domain name for that datastore. preUpdate,
 * getDirectoryName and getDirectoryParams later read those datastore parameters, so they only find
 * values once updateToken has stored them. updateToken also writes the granted scope into a static
 * field of IDMAzureHandler that the whole process shares. Most methods log exceptions and return
 * null, an empty object or what they had built so far instead of throwing.
 */
package com.calvodex.idmf.fw.directory.azure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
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

/**
 * Subclasses must override getAuthenticationProperties for the token flow to work, because the
 * version here always throws.
 */
public class IDMBaseAzureDirectoryImpl extends IDMAbstractDirectoryImpl implements IDMCloudDirectory {

	private static Logger logger=Logger.getLogger(IDMBaseAzureDirectoryImpl.class.getName());
	
    /**
     * Returns null to let the add proceed, or an object whose errors array holds the localized
     * message of the BaseStatusCode that verifyTenantID throws for the chosen token id. A missing
     * attributes object or a non-numeric token id throws into the outer catch, which also yields
     * null. If building the message fails, the failure is logged and the errors array stays empty,
     * so that case returns null as well.
     */
    @Override
    public JSONObject preAdd(JSONObject data) {
        JSONObject                  resp                            = null;
        
        try { 
            JSONObject attributes               = data.getJSONObject("attributes");

            if(attributes.has("AZURE_AUTH_TOKEN_ID")) {
                JSONArray               errorsArr               = new JSONArray();

                try {
                    IDMAzureHandler.verifyTenantID(attributes.getLong("AZURE_AUTH_TOKEN_ID"));
                }
                catch(BaseStatusCode idmStatusCode){
                    try {
                        errorsArr.put(JSONAPIUtil.getErrorObject(I18N.getInstance().getBundle().getString(idmStatusCode.getDisplayText())));

                        logger.log(Level.INFO, idmStatusCode.toString(), idmStatusCode);
                    }
                    catch(Exception e) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                }

                if(errorsArr.length() > 0) {
                    resp        = new JSONObject();
                    resp.put("errors", errorsArr);
                }
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, " Exception :: ", e);
        }

        return resp;
    }

    /**
     * Reads the DIRECTORY_DISPLAY_NAME parameter that updateToken stored for the auth token's
     * datastore. Returns null when attributes lack AZURE_AUTH_TOKEN_ID, when there is no
     * IDMFDataStore row, or when the lookup fails; a missing parameter row makes row.get throw,
     * which is logged and also gives null.
     */
    @Override
    public String getDirectoryName(JSONObject data) {
        String                      directoryName                   = null;
        
        try { 
            JSONObject attributes               = data.getJSONObject("attributes");

            if(attributes.has("AZURE_AUTH_TOKEN_ID")) {
                DataObject              dataObject           = IDMDirectoryHandler.getDataStoreDataObject(String.valueOf(attributes.getLong("AZURE_AUTH_TOKEN_ID")));

                if(dataObject.containsTable("IDMFDataStore")) 
                {
                    Row                     row                     = dataObject.getRow("IDMFDataStoreParams", new Criteria(Column.getColumn("IDMFDataStoreParams", "PARAM_NAME"), (Object)"DIRECTORY_DISPLAY_NAME", 0));

                    directoryName                                   = (String)row.get("PARAM_VALUE");
                }
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, " Exception :: ", e);
        }

        return directoryName;
    }

	/**
	 * Matches on USER_PRINCIPAL_NAME alone, so a user synced into any Azure directory counts. Only
	 * DataAccessException is caught here; other runtime exceptions reach the caller.
	 */
	@Override
	public boolean isDirectoryUser(String loginName) {
		boolean userExists		= false;
		
		try {
			Row		loginRow	= (Row) DBUtil.getRowFromTable("O365Users", "USER_PRINCIPAL_NAME", loginName);
			
			if(loginRow != null) {
				userExists		= true;
			}
		}
		catch(DataAccessException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
		return userExists;
	}
	
	/**
	 * With a null directoryId the lookup spans all directories and the first matching row is used.
	 * LOGIN_NAME echoes the caller's loginName rather than the stored principal name. Name columns
	 * that are null are left out, because org.json's put removes a key whose value is null.
	 * Returns null when nothing matches or on any failure.
	 */
	@Override
	public JSONObject getDirectoryUser(String loginName, Long directoryId) {
        Criteria userCrit = new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), (Object)loginName, 0);
        if (directoryId != null) {
            userCrit = userCrit.and(new Criteria(Column.getColumn("O365Users", "DIRECTORY_ID"), (Object) directoryId, 0));
        }
        try {
            DataObject loginDO = CommonUtil.getPersistence(new boolean[0]).get("O365Users", userCrit);
            if (!loginDO.isEmpty()) {
                Row loginRow = loginDO.getFirstRow("O365Users");
                if (loginRow == null) {
                    return null;
                }
                JSONObject userObject = new JSONObject();
                userObject.put("LOGIN_NAME", (Object) loginName);
                userObject.put("DISPLAY_NAME", loginRow.get("DISPLAY_NAME"));
                userObject.put("FIRST_NAME", loginRow.get("FIRST_NAME"));
                userObject.put("LAST_NAME", loginRow.get("LAST_NAME"));
                return userObject;
            }
            return null;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }
	
	/**
	 * Looks the user up by UNIQUE_ID. Unlike the login-name overload, it takes LOGIN_NAME from the
	 * stored USER_PRINCIPAL_NAME and returns no first or last name.
	 */
	@Override
	public JSONObject getDirectoryUser(Long userId) {
		try {
			Row	loginRow	= (Row) DBUtil.getRowFromTable("O365Users", "UNIQUE_ID", userId);
			if(loginRow != null) {
				JSONObject	userObject	= new JSONObject();
				userObject.put("LOGIN_NAME", loginRow.get("USER_PRINCIPAL_NAME"));
				userObject.put("DISPLAY_NAME", loginRow.get("DISPLAY_NAME"));
				return userObject;
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
		return null;
	}

    /**
     * Rejects an update whose selected auth token belongs to a different tenant. The TENANT_ID
     * parameter stored for the token's datastore is compared with TENANT_ID in oldAttributes, and
     * any difference returns an errors array built from status code 1100010. Returns null when the
     * token id is absent, the datastore row is missing or the tenants match. A missing
     * oldAttributes object or tenant parameter throws and is logged, which also returns null.
     */
    @Override
    public JSONObject preUpdate(JSONObject data) {
        JSONObject                  resp                            = null;
        
        try { 
            JSONObject                  attributes              = data.getJSONObject("attributes");

            if(attributes.has("AZURE_AUTH_TOKEN_ID")) {
                JSONObject                  oldAttributes           = data.getJSONObject("oldAttributes");
                DataObject                  dataObject              = IDMDirectoryHandler.getDataStoreDataObject(String.valueOf(attributes.getLong("AZURE_AUTH_TOKEN_ID")));

                if(dataObject.containsTable("IDMFDataStore")) 
                {
                    Row                     row                     = dataObject.getRow("IDMFDataStoreParams", new Criteria(Column.getColumn("IDMFDataStoreParams", "PARAM_NAME"), (Object)"TENANT_ID", 0));

                    if(!row.get("PARAM_VALUE").equals(oldAttributes.getString("TENANT_ID"))) {
                        resp                        = new JSONObject();
                        JSONArray                   errors              = new JSONArray();

                        errors.put(JSONAPIUtil.getBaseErrorObject(BaseStatusCode.getBaseStatusCode(1100010).getDisplayText()));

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
     * Builds the parameter set stored for a directory from a JSON:API request. The token id is
     * read from relationships.azure-auth-token.data.id and written back into the caller's
     * attributes, so the request object is changed as well. If any step throws, the parameters
     * gathered up to that point are returned.
     */
    @Override
    public JSONObject getDirectoryParams(JSONObject data, JSONObject directoryDetails) {
        JSONObject                  directoryParams                 = new JSONObject();
        
        try { 
            JSONObject                  attributes              = data.getJSONObject("attributes");
            JSONObject                  relationships           = data.getJSONObject("relationships");
            JSONObject                  authTokenInfo           = relationships.getJSONObject("azure-auth-token").getJSONObject("data");
            Long                        refreshToken            = authTokenInfo.getLong("id");

            attributes.put("AZURE_AUTH_TOKEN_ID", refreshToken);
            attributes.put("DIRECTORY_PROVIDER",  "AzureActiveDirectory");

            // BASE_DOMAIN_NAME is removed before the copy loop, so a value sent by the client
            // cannot overwrite the tenant-derived value set below.
            attributes.remove("BASE_DOMAIN_NAME");

            JSONObject                  dataStoreParams         = IDMDirectoryHandler.getDataStoreParams(Long.valueOf(attributes.getLong("AZURE_AUTH_TOKEN_ID")), "TENANT_ID");

            // Both TENANT_ID and BASE_DOMAIN_NAME take the trimmed tenant id that updateToken
            // stored; a missing parameter gives an empty string.
            directoryParams.put("TENANT_ID", dataStoreParams.optString("TENANT_ID", "").trim());
            directoryParams.put("BASE_DOMAIN_NAME", dataStoreParams.optString("TENANT_ID", "").trim());

            // Attributes are copied last, so any key they share with the values above, such as
            // TENANT_ID, replaces it. This copy also carries the AZURE_AUTH_TOKEN_ID and
            // DIRECTORY_PROVIDER just added.
            for(Iterator<String>    it = attributes.keys(); it.hasNext(); ) {
                String                  key = it.next();
                directoryParams.put(key, attributes.get(key));
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, " Exception :: ", e);
        }

        return directoryParams;
    }
    
    /**
     * The post hooks and handleSyncedUser only delegate, adding nothing to the inherited
     * behaviour.
     */
    @Override
    public void postAdd(JSONObject data) {
        super.postAdd(data);
    }
    
    @Override
    public void postUpdate(JSONObject data) {
        super.postUpdate(data);
    }
    
	/**
	 * Adds counts and domain details for a directory to a JSON:API response. NO_OF_DOMAINS and
	 * SYNCHED_OBJECTS count every O365Domains and O365Users row with the directory id, with no
	 * active-user filter, and narrow the long count to int. Each domain becomes a resource object
	 * that is appended both to the shared included array and to the azure-domains relationship, so
	 * the relationship points at sideloaded entries. With no domains, the relationship is not set.
	 */
	@Override
	public void setAdditionalAttributes(Long directoryID, JSONObject attributes, JSONObject relationship, JSONArray included) {
		String							TYPE							= IDMResources.ResourceType.AZURE_DOMAIN.getResType();
		JSONArray						domainDetails					= new JSONArray();
		
		try {
			attributes.put("NO_OF_DOMAINS", (int) DBUtilHandler.getTotalCount("O365Domains", new Criteria(Column.getColumn("O365Domains", "DIRECTORY_ID"), (Object)directoryID, 0)));
			attributes.put("SYNCHED_OBJECTS", (int) DBUtilHandler.getTotalCount("O365Users", new Criteria(Column.getColumn("O365Users", "DIRECTORY_ID"), (Object)directoryID, 0)));
			DataObject					dataObject						= CommonUtil.getPersistence().get("O365Domains", new Criteria(Column.getColumn("O365Domains", "DIRECTORY_ID"), (Object)directoryID, 0));
			if(!dataObject.isEmpty() && dataObject.containsTable("O365Domains")) {
				Row						domainRow;
				for(Iterator<Row> it = dataObject.getRows("O365Domains"); it.hasNext(); ) {
					domainRow				= it.next();
					// The row is converted to JSON so its values can be read by name. A missing
					// value there throws and ends the loop, leaving included partly filled and the
					// relationship unset.
					JSONObject				domainRowAttr			= com.calvodex.ads.fw.db.util.DBUtil.getRowAsJSON(domainRow);
					JSONObject				domainAttributes		= new JSONObject();
					domainAttributes.put("DOMAIN_NAME", domainRowAttr.getString("DOMAIN_NAME"));
					domainAttributes.put("DOMAIN_STATUS", domainRowAttr.getString("STATUS"));
					domainAttributes.put("AUTHENTICATION", domainRowAttr.getString("AUTHENTICATION"));
					JSONObject				domainDetail					= new JSONObject();
					domainDetail.put("id", (long) domainRowAttr.getLong("UNIQUE_ID"));
					domainDetail.put("type", TYPE);
					domainDetail.put("attributes", domainAttributes);
					included.put((Object) domainDetail);
					domainDetails.put((Object) domainDetail);
				}
				relationship.put("azure-domains", JSONAPIUtil.getResourceObject(domainDetails));
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception :: ", e);
		}
	}

	/**
	 * Deletes, through IDMUserHandler.deleteUser, each active user of the directory that matches
	 * the report filter, one page at a time. The filter, resource name and the resource id from
	 * IDMFResources form the request that IDMReportsHandler turns into a query, and active-user
	 * criteria for the directory are ANDed onto whatever criteria it returns. A failure for one
	 * user becomes an error object keyed by display name, while an exception ends the loop and
	 * returns what was gathered so far.
	 */
	@Override
	public JSONObject unassignLicense(Long directoryID, JSONArray unassignLicenseFilter) {
		JSONObject						resp								= new JSONObject();
		JSONArray						errors								= new JSONArray();
		try {
			// Page size and start row for Range. For 2500 matching users, the passes start at 1,
			// 1001 and 2001; the third page holds 500 rows, which is below 1000, so the loop ends.
			// With exactly 1000 users, a second pass is needed, and its short or empty page ends
			// the loop.
			int							range								= 1000;
			int							index								= 1;
			int							doSize								= -1;
			String						resourceName						= IDMResources.ResourceType.AZURE_USERS.getResType();
			Persistence					persistence							= CommonUtil.getPersistence();
			SelectQuery					usersQuery							= null;
			Criteria					cri;
			Criteria					usersCriteria;
			Row							userRow;
			Iterator<Row>				userItr;
			DataObject					userDataObject;
			Row							dataModelRow;
			JSONObject					requestParams;
			JSONObject					deletedUserDetails;
			
			requestParams = new JSONObject();
			requestParams.put("filter", (Object) unassignLicenseFilter);
			requestParams.put("RESOURCE_NAME", (Object) resourceName);
			dataModelRow = (Row) DBUtil.getRowFromTable("IDMFResources", "RESOURCE_NAME", (Object) resourceName);
			requestParams.put("RESOURCE_ID", dataModelRow.get("RESOURCE_ID"));
			// process the active users page by page until a page comes back short
			do {
				// The query is regenerated on every pass, and the select column, combined
				// criteria, range and sort are then applied to it before it runs.
				usersQuery = IDMReportsHandler.generateResourceQuery(requestParams);
				cri = usersQuery.getCriteria();
				usersCriteria = IDMAzureHandler.getActiveUsersCriteria(directoryID);
				usersCriteria = ((cri == null) ? usersCriteria : cri.and(usersCriteria));
				usersQuery.addSelectColumn(Column.getColumn("O365Users", "*"));
				usersQuery.setCriteria(usersCriteria);
				usersQuery.setRange(new Range(index, range));
				// Sorting on UNIQUE_ID gives the rows a fixed order, so each range is cut from the
				// same ordering.
				usersQuery.addSortColumn(new SortColumn(Column.getColumn("O365Users", "UNIQUE_ID"), true));
				logger.log(Level.INFO, "range of the users selected :: " + usersQuery.getRange());
				userDataObject = persistence.get(usersQuery);
				if (!userDataObject.isEmpty()) {
					for (userItr = (Iterator<Row>) userDataObject.getRows("O365Users"); userItr.hasNext();) {
						userRow = userItr.next();
						deletedUserDetails = IDMUserHandler.deleteUser(persistence, directoryID, (String) userRow.get("USER_PRINCIPAL_NAME"));
						if (deletedUserDetails.has("ERROR")) {
							errors.put(JSONAPIUtil.getErrorObject(deletedUserDetails.getString("DISPLAY_NAME"), deletedUserDetails.getString("ERROR")));
						}
					}
					// Once any user has failed, a general error message is appended after the
					// per-user entries and the array is placed in resp.
					if (errors.length() > 0) {
						errors.put(JSONAPIUtil.getBaseErrorObject("idmf.admin.manage_license.unassign_license.status_msg.error_occurred"));
						resp.put("errors", (Object) errors);
					}
				}
				index += range;
				doSize = userDataObject.size("O365Users");
			    logger.log(Level.INFO, "number of the users selected :: " + doSize);
			} while (doSize >= range);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return resp;
	}

	/**
	 * Deletes the users whose UNIQUE_ID values arrive as strings in userIDs and reports the
	 * deleted display names as one phrase in remarks. An id that does not parse as a long throws
	 * before any user is deleted, leaving an empty response. The query is keyed only by id, while
	 * directoryID is passed on to deleteUser.
	 */
	@Override
	public JSONObject unassignLicenseToDirectoryUsers(Long directoryID, JSONArray userIDs) {
		JSONObject						resp								= new JSONObject();
		JSONArray						errors								= new JSONArray();
		try {
			Long						users[]								= new Long[userIDs.length()];
			Iterator<Row>				userItr;
			
			for(int i = 0; i < userIDs.length(); i++) {
				users[i]	= Long.parseLong(userIDs.getString(i));
			}
			
			ADSResourceBundle			rb								= I18N.getInstance().getBundle();
			StringBuilder				remarks							= new StringBuilder();
			int 						lastIndex;
			Persistence					persistence						= CommonUtil.getPersistence();
			SelectQuery					usersQuery						= new SelectQueryImpl(Table.getTable("O365Users"));
			
			usersQuery.addSelectColumn(Column.getColumn("O365Users", "*"));
			// The whole id array is passed as one criteria value, so a single query fetches the
			// rows.
			usersQuery.setCriteria(new Criteria(Column.getColumn("O365Users", "UNIQUE_ID"), (Object)users, 8));
			
			DataObject userDataObject = persistence.get(usersQuery);
			
			for (userItr = (Iterator<Row>) userDataObject.getRows("O365Users"); userItr.hasNext();) {
				Row userRow = userItr.next();
				JSONObject deletedUserDetails = IDMUserHandler.deleteUser(persistence, directoryID, (String) userRow.get("USER_PRINCIPAL_NAME"));
				if (deletedUserDetails.has("ERROR")) {
					errors.put(JSONAPIUtil.getErrorObject(deletedUserDetails.getString("DISPLAY_NAME"), deletedUserDetails.getString("ERROR")));
				}
				else if (deletedUserDetails.has("DISPLAY_NAME")) {
					remarks.append(deletedUserDetails.getString("DISPLAY_NAME")).append(", ");
				}
			}
			if(remarks.length() > 0) {
				// drop the trailing separator and turn the last remaining one into the localized "and"
				lastIndex   = remarks.lastIndexOf(",");
				// For Ann, Bob and Cy the builder holds "Ann, Bob, Cy, " (length 14). The comma at
				// 12 equals 14-2 and is removed; the comma at 8 is then replaced by a space and
				// the localized conjunction, giving "Ann, Bob and Cy " when that word is "and",
				// with the trailing space kept. A single name leaves no comma after the first
				// step, so nothing is replaced.
				if(lastIndex == remarks.length() - 2) {
					remarks.deleteCharAt(lastIndex);
				}
				lastIndex   = remarks.lastIndexOf(",");
				if(lastIndex >= 0) {
					remarks.replace(lastIndex, lastIndex + 1, " " + rb.getString("idmf.common.conj.and"));
				}
				
				resp.put("remarks", remarks.toString());
			}
			if (errors.length() > 0) {
				errors.put(JSONAPIUtil.getBaseErrorObject("idmf.admin.manage_license.unassign_license.status_msg.error_occurred"));
				resp.put("errors", (Object) errors);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return resp;
	}

	/**
	 * Deletes the users whose principal names are given in emailIDs. Every O365Users row, from all
	 * directories, is loaded once, and each entry is matched in memory against that DataObject, so
	 * no query runs per entry. An entry with no matching row gets a no-such-user error keyed by
	 * the entry itself. Remarks and errors are formatted as in unassignLicenseToDirectoryUsers.
	 */
	@Override
	public JSONObject unassignLicenseToCSVUsers(Long directoryID, JSONArray emailIDs) {
		JSONObject						resp								= new JSONObject();
		JSONArray						errors								= new JSONArray();
		try {
			ADSResourceBundle			rb									= I18N.getInstance().getBundle();
			StringBuilder				remarks								= new StringBuilder();
			int 						lastIndex;
			Persistence					persistence							= CommonUtil.getPersistence();
			SelectQuery					usersQuery							= new SelectQueryImpl(Table.getTable("O365Users"));
			
			usersQuery.addSelectColumn(Column.getColumn("O365Users", "*"));
			
			DataObject					userDataObject						= persistence.get(usersQuery);
			
			for(int i = 0; i < emailIDs.length(); i++) {
				String		emailID			= emailIDs.getString(i);
				Row			userRow			= userDataObject.getRow("O365Users", new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), (Object)emailID, 0, false));
				
				if(userRow == null) {
					errors.put(JSONAPIUtil.getErrorObject(emailID, "idmf.admin.manage_license.assign_license.status_msg.no_such_user"));
				}
				else {
					// The stored principal name, not the entry as given, is passed to deleteUser.
					JSONObject deletedUserDetails = IDMUserHandler.deleteUser(persistence, directoryID, (String) userRow.get("USER_PRINCIPAL_NAME"));
					if (deletedUserDetails.has("ERROR")) {
						errors.put(JSONAPIUtil.getErrorObject(deletedUserDetails.getString("DISPLAY_NAME"), deletedUserDetails.getString("ERROR")));
					}
					else if (deletedUserDetails.has("DISPLAY_NAME")) {
						remarks.append(deletedUserDetails.getString("DISPLAY_NAME")).append(", ");
					}
				}
			}
			
			if(remarks.length() > 0) {
				// drop the trailing separator and turn the last remaining one into the localized "and"
				lastIndex   = remarks.lastIndexOf(",");
				// Same trimming as above: "Ann, " becomes "Ann " and keeps no comma, while two or
				// more names get the localized conjunction before the last one.
				if(lastIndex == remarks.length() - 2) {
					remarks.deleteCharAt(lastIndex);
				}
				lastIndex   = remarks.lastIndexOf(",");
				if(lastIndex >= 0) {
					remarks.replace(lastIndex, lastIndex + 1, " " + rb.getString("idmf.common.conj.and"));
				}
				
				resp.put("remarks", remarks.toString());
			}
			
			if (errors.length() > 0) {
				errors.put(JSONAPIUtil.getBaseErrorObject("idmf.admin.manage_license.unassign_license.status_msg.error_occurred"));
				resp.put("errors", (Object) errors);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return resp;
	}

	/**
	 * Deletes each user that getDeletedUsersCriteria selects for the directory. Only the key,
	 * directory and principal name columns are fetched, and deleteUser is given just the principal
	 * name. Per-user results are ignored; an exception for one user stops the remaining deletions,
	 * because the catch lies outside the loop.
	 */
	@Override
	public void unassignLicenseToDeletedUsers(Long directoryID) {
		try {
			Persistence				persistence			= CommonUtil.getPersistence();
			SelectQuery				deletedUsersQuery	= new SelectQueryImpl(Table.getTable("O365Users"));
			deletedUsersQuery.setCriteria(IDMAzureHandler.getDeletedUsersCriteria(directoryID));
			deletedUsersQuery.addSelectColumn(Column.getColumn("O365Users", "UNIQUE_ID"));
			deletedUsersQuery.addSelectColumn(Column.getColumn("O365Users", "DIRECTORY_ID"));
			deletedUsersQuery.addSelectColumn(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"));
			
			DataObject				userDataObject		= persistence.get(deletedUsersQuery);
			
			for (Iterator<Row> usersItr = userDataObject.getRows("O365Users"); usersItr.hasNext();) {
				Row userRow = usersItr.next();
				IDMUserHandler.deleteUser(persistence, directoryID, (String) userRow.get("USER_PRINCIPAL_NAME"));
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Builds, without running it, the report query for the MANAGE_AZURE_USERS resource. The query
	 * is narrowed to active users of the directory whose principal name is checked against the
	 * IDMFUsers LOGIN_NAME subquery for the same directory, and the criteria generated from search
	 * are ANDed last. Returns null if the resource row lookup fails, or the generated query with
	 * its original criteria if a later step throws.
	 */
	@Override
	public SelectQuery getUnmanagedUsersQuery(Long directoryID, JSONArray search) {
		String						resourceName						= IDMResources.ResourceType.MANAGE_AZURE_USERS.getResType();
		SelectQuery					usersQuery							= null;
		try {
			JSONObject				requestParams;
			Row						dataModelRow;
			
			requestParams = new JSONObject();
			requestParams.put("search", (Object) search);
			requestParams.put("RESOURCE_NAME", (Object) resourceName);
			dataModelRow = (Row) DBUtil.getRowFromTable("IDMFResources", "RESOURCE_NAME", (Object) resourceName);
			requestParams.put("RESOURCE_ID", dataModelRow.get("RESOURCE_ID"));
			usersQuery = IDMReportsHandler.generateResourceQuery(requestParams);
			
			Criteria cri = usersQuery.getCriteria();
			
			// The subquery lists the LOGIN_NAME values of IDMFUsers rows in this directory;
			// wrapping it in a DerivedColumn lets it serve as the comparison value of a Criteria.
			SelectQuery involveDirectorySubQuery	= new SelectQueryImpl(Table.getTable("IDMFUsers"));
			involveDirectorySubQuery.setCriteria(new Criteria(Column.getColumn("IDMFUsers", "DIRECTORY_ID"), (Object) directoryID, 0));
			involveDirectorySubQuery.addSelectColumn(Column.getColumn("IDMFUsers", "LOGIN_NAME"));
			DerivedColumn			unmanagedUserSyncToUserLoginName	= new DerivedColumn("LOGIN_NAME", involveDirectorySubQuery);
			
			// users of this directory that are not yet managed
			Criteria localCri = new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), (Object)unmanagedUserSyncToUserLoginName, 9, false);
			
			localCri = localCri.and(IDMAzureHandler.getActiveUsersCriteria(directoryID));
			if(cri != null) {
				localCri = localCri.and(cri);
			}
			
			usersQuery.setCriteria(localCri);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return usersQuery;
	}

	/**
	 * Builds the AZURE_USERS report query with the given filter and active-user criteria. Its
	 * select list is then replaced with UNIQUE_ID, DISPLAY_NAME and USER_PRINCIPAL_NAME aliased as
	 * LOGIN_NAME, so callers read the principal name under the column name IDMFUsers uses. The
	 * criteria are set only after the columns are swapped, so a failure before that returns the
	 * query unchanged, or null.
	 */
	@Override
	public SelectQuery getManagedUnmanagedUsersQuery(Long directoryID, JSONArray filter) {
		SelectQuery					usersQuery							= null;
		try {
			String					resourceName						= IDMResources.ResourceType.AZURE_USERS.getResType();
			JSONObject				requestParams;
			Row						dataModelRow;
			
			requestParams = new JSONObject();
			requestParams.put("filter", (Object) filter);
			requestParams.put("RESOURCE_NAME", (Object) resourceName);
			dataModelRow = (Row) DBUtil.getRowFromTable("IDMFResources", "RESOURCE_NAME", (Object) resourceName);
			requestParams.put("RESOURCE_ID", dataModelRow.get("RESOURCE_ID"));
			usersQuery = IDMReportsHandler.generateResourceQuery(requestParams);
			
			Criteria cri = usersQuery.getCriteria();
			Criteria usersCriteria = IDMAzureHandler.getActiveUsersCriteria(directoryID);
			usersCriteria = cri == null ? usersCriteria : cri.and(usersCriteria);
			
			List<Column>			selectedColumnList		= usersQuery.getSelectColumns();
			for(Column selectedColumn: selectedColumnList) {
				usersQuery.removeSelectColumn(selectedColumn);
			}
			
			usersQuery.addSelectColumn(Column.getColumn("O365Users", "UNIQUE_ID"));
			usersQuery.addSelectColumn(Column.getColumn("O365Users", "DISPLAY_NAME"));
			usersQuery.addSelectColumn(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME", "LOGIN_NAME"));
			
			usersQuery.setCriteria(usersCriteria);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return usersQuery;
	}
	
	/**
	 * Counts rows matching getActiveUsersCriteria and narrows the long total to int; totals above
	 * Integer.MAX_VALUE would wrap. There is no catch here, so any exception reaches the caller.
	 */
	@Override
	public Integer getActiveUsersCount(Long directoryID) {
		return (int) DBUtilHandler.getTotalCount("O365Users", IDMAzureHandler.getActiveUsersCriteria(directoryID));
	}

	@Override
	public void handleSyncedUser(Long syncId, String email, String userName, Row userRow) {
		super.handleSyncedUser(syncId, email, userName, userRow);
	}
	
	/**
	 * Obtains a datastore id from IDMAzureHandler.createAuthToken, then returns it as a JSON:API
	 * resource whose only attribute is the consent URL for that id. The base
	 * getAuthenticationProperties always throws, so unless a subclass overrides it,
	 * createAuthToken has already run but the exception is logged and an empty response is
	 * returned.
	 */
	@Override
	public JSONObject createToken(JSONObject data) {
		JSONObject 					response 							= new JSONObject();
		String 						TYPE								= IDMResources.ResourceType.AZURE_AUTH_TOKEN.getResType();
		
		try {
			String id = IDMAzureHandler.createAuthToken(data);
			JSONObject respAttributes = new JSONObject();
			JSONObject azureAuthDetails = this.getAuthenticationProperties();
			azureAuthDetails.put("DATASTORE_ID", (Object)id);
			respAttributes.put("AUTHORIZATION_URL", (Object)this.getAuthorizationURL(azureAuthDetails));
			response.put("data", (Object)JSONAPIUtil.getResourceObject(TYPE, id, respAttributes));
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception :: ", e);
		}
		return response;
	}
	
	
	/**
	 * Builds the consent URL against the common login endpoint with prompt=admin_consent, using
	 * CLIENT_ID and REDIRECT_URI from urlDetails. DATASTORE_ID is passed as the fourth argument;
	 * updateToken treats the callback's state parameter as this datastore id, so the two must
	 * match.
	 */
	public String getAuthorizationURL(JSONObject urlDetails) throws Exception {
		HashMap<String, String>      extraParams = new HashMap<>();
		extraParams.put("prompt", "admin_consent");
		String id = urlDetails.getString("DATASTORE_ID");
		String loginURL = "https://login.microsoftonline.com/common/";
		String authorizationURL = IDMDirectoryUtils.getAuthorizationUrl(loginURL, "oauth2/authorize", urlDetails.getString("CLIENT_ID"), id, null, extraParams, urlDetails.getString("REDIRECT_URI"));
		return authorizationURL;
	}
	/**
	 * Handles the OAuth callback for the datastore whose id arrives as state. With a code, it
	 * exchanges the code for tokens, reads the organisation, stores the refresh token in the
	 * datastore row's CODE column, and adds TENANT_ID and DIRECTORY_DISPLAY_NAME parameter rows.
	 * With an error, it stores a message in STATUS. The datastore row is updated in both cases,
	 * even when the code exchange fails partway.
	 */
	@Override
	public void updateToken(JSONObject request) 
	{
		String                      errorString                     = null;

		try {
			String                      id                              = request.getString("state");
			String                      code                            = request.optString("code", (String)null);
			String                      error                           = request.optString("error", (String)null);
			DataObject                  dataObject                      = IDMDirectoryHandler.getDataStoreDataObject(id);

			if(dataObject.containsTable("IDMFDataStore")) {
				Row                         r                               = dataObject.getFirstRow("IDMFDataStore");
				
				String                      tenantId                        = null;
				String                      directoryDisplayName            = null;
				Row                         pr;
				JSONObject					authTokenAttrs					= new JSONObject();
				
				// The put sits in the loop's update clause, so it runs after the body has assigned
				// pr for the current row, collecting each parameter into authTokenAttrs.
				for(Iterator<Row> pit = dataObject.getRows("IDMFDataStoreParams"); pit.hasNext(); authTokenAttrs.put((String)pr.get("PARAM_NAME"), pr.get("PARAM_VALUE"))) {
					pr = pit.next();
				}
				
				if(code != null) {
					ArrayList<String>           params                          = new ArrayList<>();
					JSONObject                  headers                         = new JSONObject();

					try {
						JSONObject                  azureAuthDetails                = this.getAuthenticationProperties();
						// Authorization-code grant for the Graph resource, written as name/value
						// pairs; the client credentials and redirect URI come from
						// getAuthenticationProperties.
						String[]                    paramsArray                     = {"code", code, "client_id", azureAuthDetails.getString("CLIENT_ID"), "client_secret", azureAuthDetails.getString("CLIENT_SECRET"), "redirect_uri", azureAuthDetails.getString("REDIRECT_URI"), "grant_type", "authorization_code", "resource", "https://graph.microsoft.com"};
						JSONObject                  tokenResponseContents           = IDMDirectoryUtils.executePost("https://login.microsoftonline.com/", "common/oauth2/token", paramsArray).getContentAsJSONObject();
						
						// The granted scope goes into a static field of IDMAzureHandler, so it is
						// shared across the process and replaced by each later callback.
						IDMAzureHandler.scopes = tokenResponseContents.getString("scope");
						
						String                      restApiURL                      = IDMDirectoryHandler.getRestApiURL("AZURE_ORG_DETAILS", headers, params);
						JSONObject                  orgDetailsResult                = IDMDirectoryUtils.executeGet(restApiURL, tokenResponseContents.getString("access_token"), headers, params).getContentAsJSONObject();
						// Only the first organisation in value is used, and its id becomes the
						// tenant id.
						JSONObject                  orgDetails                      = orgDetailsResult.getJSONArray("value").getJSONObject(0);
						
						tenantId                    = orgDetails.getString("id");
						JSONArray                   domains                         = orgDetails.getJSONArray("verifiedDomains");
						
						// The display name is the name of the verified domain flagged isInitial;
						// it stays null when no domain carries that flag.
						for(int i = 0; i < domains.length(); ++i) {
							JSONObject                  domain                          = domains.getJSONObject(i);
							
							if(domain.getBoolean("isInitial")) {
								directoryDisplayName        = domain.getString("name");
								break;
							}
						}

						// The refresh token replaces CODE on the in-memory row; it reaches the
						// database only through the update after this block.
						r.set("CODE", (Object)tokenResponseContents.getString("refresh_token"));
						
						if(tenantId != null) {
							// The two parameter rows are built in their own DataObject and
							// persisted here, before the datastore row update below; if this add
							// throws, the inner catch still lets CODE be saved.
							DataObject                  dataStoreDO                     = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
							Row                         paramsRow                       = new Row("IDMFDataStoreParams");
							paramsRow.set("DATASTORE_ID", (Object)Long.parseLong(id));
							paramsRow.set("PARAM_NAME", (Object)"TENANT_ID");
							paramsRow.set("PARAM_VALUE", (Object)tenantId);
							dataStoreDO.addRow(paramsRow);
							
							paramsRow = new Row("IDMFDataStoreParams");
							paramsRow.set("DATASTORE_ID", (Object)Long.parseLong(id));
							paramsRow.set("PARAM_NAME", (Object)"DIRECTORY_DISPLAY_NAME");
							paramsRow.set("PARAM_VALUE", (Object)directoryDisplayName);
							dataStoreDO.addRow(paramsRow);
							
							CommonUtil.getPersistence(new boolean[0]).add(dataStoreDO);
						}
					}
					catch(Exception e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
					}
				}
				else	{
					// Without a code, access_denied maps to the display text of status code
					// 1100030, and any other error value is stored as it came. If the callback
					// carries neither code nor error, error is null, the equals call throws, and
					// the outer catch leaves the row unchanged.
					if(error.equals("access_denied")) {
						errorString = BaseStatusCode.getBaseStatusCode(1100030).getDisplayText();
					}              
					else {
						errorString = error;
					}

					r.set("STATUS", (Object)errorString);
				}
				
				dataObject.updateRow(r);
				
				CommonUtil.getPersistence(new boolean[0]).update(dataObject);
				
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	
	/**
	 * Always throws here; a subclass supplies the CLIENT_ID, CLIENT_SECRET and REDIRECT_URI that
	 * createToken and updateToken read.
	 */
	@Override
	public JSONObject getAuthenticationProperties() throws Exception {
		throw new Exception("Authentication Properties not specified");
	}

	/**
	 * Fills EMAIL, FIRST_NAME and LAST_NAME for the user in the given directory from O365Users,
	 * leaving userProps untouched when no row matches. An empty or null first or last name falls
	 * back to DISPLAY_NAME: a FIRST_NAME of "" with a DISPLAY_NAME of "Sales Desk" gives
	 * FIRST_NAME "Sales Desk".
	 */
	@Override
	public void fillSCIMUserProps(JSONObject userProps, String loginName, Long directoryId) {
		try {
			Criteria usersCriteria = new Criteria(Column.getColumn("O365Users", "DIRECTORY_ID"), (Object)directoryId, 0);
			usersCriteria = usersCriteria.and(new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), (Object)loginName, 0, false));
			
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("O365Users", usersCriteria);
			
			if(dataObject.containsTable("O365Users")) {
				Row r = dataObject.getFirstRow("O365Users");
				String displayName = (String) r.get("DISPLAY_NAME");
				String firstName = (String) r.get("FIRST_NAME");
				String lastName = (String) r.get("LAST_NAME");
				
				firstName = firstName == null || "".equals(firstName) ? displayName : firstName;
				lastName = lastName == null || "".equals(lastName) ? displayName : lastName;
				
				userProps.put("EMAIL", r.get("USER_PRINCIPAL_NAME"));
				userProps.put("FIRST_NAME", firstName);
				userProps.put("LAST_NAME", lastName);
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Returns the requested O365Users columns for a user, scoped to the directory recorded on the
	 * IDM user found for logonName. Null entries in attributeList are skipped, and columns whose
	 * value is null are absent, because org.json drops null puts. An unknown IDM user or a missing
	 * row gives an empty object; an exception returns whatever was filled so far.
	 */
	@Override
   public JSONObject getMappedUserDetails(Long loginId, String logonName, ArrayList attributeList) {
		JSONObject                  userObject                      = new JSONObject();
		try {
			JSONObject                  idmUser                         = IDMUserHandler.getIDMUser(logonName);
			if(idmUser != null) {
				Criteria                    userCrit                        = new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), (Object)logonName, 0, false);
				userCrit = userCrit.and(new Criteria(Column.getColumn("O365Users", "DIRECTORY_ID"), (Object)idmUser.getLong("DIRECTORY_ID"), 0));
				DataObject		loginDO		= CommonUtil.getPersistence(new boolean[0]).get("O365Users", userCrit);
				
				if(loginDO.containsTable("O365Users")) {
					Row		loginRow	= loginDO.getFirstRow("O365Users");
					String	attributeName;
					for(Object attribute : attributeList){
						if(attribute != null){
							attributeName=(String)attribute;
							userObject.put(attributeName, loginRow.get(attributeName));
						}
					}
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return userObject;
	}
	
	/**
	 * Names the table that holds the synced users read by the lookups in this class.
	 */
	@Override
	public String getDirectoryTableName() {
		return "O365Users";
	}
}
