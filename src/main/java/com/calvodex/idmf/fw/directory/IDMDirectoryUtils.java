/*
 * Routes directory operations to the IDMDirectory implementation for a given directory or
 * directory type, and adds small OAuth and HTTP GET/POST helpers. Each dispatcher finds a class
 * name in IMPL_CLASS, either from IDMDirectoryHandler by directory ID or from the
 * IDMFDirectoryTypes table by type ID. It then builds a fresh instance by reflection and forwards
 * the call. No instance is cached, so every call repeats the lookup. Apart from the lookup helpers
 * that declare throws, failures are logged at SEVERE and swallowed, and the caller gets null, an
 * empty JSONObject or nothing, depending on the method.
 */
package com.calvodex.idmf.fw.directory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.authentication.IDMAuthenticationHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDMDirectoryUtils {
    
    private static Logger logger =Logger.getLogger(IDMDirectoryUtils.class.getName());
    
    public static final String AUTHORIZATION ="Authorization";
    
    public static final String ACCEPT        ="Accept";
    
    public static final String WILDCARD     ="*/*";
    
    /**
     * This list is public and mutable and is shared by every call. A change made by any caller
     * alters the response_type of every later URL built by getAuthorizationUrl.
     */
    public static final ArrayList<String> CODE_RESPONSE_TYPE = new ArrayList<String>()
    {
        {
            add("code");
        }
    };
    
    /**
     * Builds an OAuth2 authorization-code request URL with the Google client library and returns
     * it as an encoded string, or null if anything throws.
     */
    public static String getAuthorizationUrl(String loginUrl, String grantUrl, String clientId, String state,ArrayList<String> scope,HashMap<String,String> extraParams, String redirectURL)
    {
        try{
            // The endpoint is plain string concatenation, so a path separator must come from one
            // of loginUrl or grantUrl. state is a String, so String.valueOf resolves to the Object
            // overload, and a null state becomes the text null.
            AuthorizationCodeRequestUrl authorizationUrl=new AuthorizationCodeRequestUrl(loginUrl+grantUrl,clientId).setResponseTypes(CODE_RESPONSE_TYPE).setRedirectUri(redirectURL).setState(String.valueOf(state));
            if (scope != null)
            {
                // A null scope or null extraParams is simply left out of the URL. When extraParams
                // is given, its entries are added as extra query parameters.
                authorizationUrl.setScopes(scope);
            }
            if (extraParams != null)
            {
                authorizationUrl.putAll(extraParams);
            }
            return authorizationUrl.build();
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage());
            return null;
        }
    }
    
    public static HttpUtil.HttpResult executeGet(String restApiURL,String token,JSONObject headers,ArrayList<String> finalParams){
      // A null or empty list falls through to the varargs overload with no extra arguments.
      if (finalParams != null && !finalParams.isEmpty()) {
          String[] paramsArray = finalParams.toArray(new String[0]);
          return executeGet(restApiURL,token,headers,paramsArray);
      }
      // Java passes an empty array here, not null, so the varargs overload still sends the URL
      // through HttpUtil.constructUrl.
      return executeGet(restApiURL,token,headers);
    }
     
    /**
     * Sends an authenticated GET and returns the raw result, or null on any exception, so callers
     * must check for null. qParams is null only when a caller passes an explicit null array.
     */
    public static HttpUtil.HttpResult executeGet(String restApiURL,String token,JSONObject headers,String... qParams){
          try
          {
        if(qParams!=null){
           restApiURL = HttpUtil.constructUrl(restApiURL, qParams);
        }
           HttpGet httpGet=new HttpGet(restApiURL);
           //Set the API headers
           httpGet.setHeader(AUTHORIZATION, "Bearer "+token);
           httpGet.setHeader(ACCEPT, WILDCARD);
           //add additional headers if present
           if(headers!=null){
                Iterator<String> itr=headers.keys();
                while(itr.hasNext())
                {
                     String key=itr.next();
                     httpGet.setHeader(key, headers.getString(key));
                }
           }
           // Make the API call.
           return HttpUtil.getHttpResponse(httpGet);
          }
          catch(Exception e){
        logger.log(Level.SEVERE, e.getMessage(), e);
              return null;
          }
    
    }
    
    /**
     * The URI is loginUrl and apiEndPoint joined with no separator added. qParams go to
     * HttpUtil.postHttpResponse unchanged, and any exception yields null.
     */
    public static HttpUtil.HttpResult executePost(String loginUrl,String apiEndPoint,String... qParams){
      try{
      String uri = loginUrl+apiEndPoint;
      return HttpUtil.postHttpResponse(uri,qParams);
    }   
        catch(Exception e){
        logger.log(Level.SEVERE, e.getMessage(), e);
        return null;
    }   
    }
    /**
     * Unlike the dispatchers below, this propagates failures instead of logging them. A missing
     * attributes or IMPL_CLASS key raises JSONException, and a named class that does not implement
     * IDMDirectory raises an unchecked ClassCastException.
     */
    public static IDMDirectory getDirectoryImplClassForDirectoryId(Long directoryId) throws JSONException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        IDMDirectory directoryImpl = null;
        JSONObject directoryTypeInfo = IDMDirectoryHandler.getDirectoryTypeForDirectory(directoryId);
        directoryImpl = (IDMDirectory) Class.forName(directoryTypeInfo.getJSONObject("attributes").getString("IMPL_CLASS")).newInstance();
        return directoryImpl;
    }

    /**
     * Reads IMPL_CLASS straight from the IDMFDirectoryTypes row rather than through
     * IDMDirectoryHandler. If no row matches, typeRow is null and the get call throws
     * NullPointerException.
     */
    public static IDMDirectory getDirectoryImplClassForDirectoryTypeId(Long directoryTypeId) throws ClassNotFoundException, IllegalAccessException, InstantiationException, DataAccessException {
        IDMDirectory directoryImpl = null;
        Row typeRow = (Row) DBUtil.getRowFromTable("IDMFDirectoryTypes", "DIRECTORY_TYPE_ID", directoryTypeId);
        directoryImpl = (IDMDirectory) Class.forName((String) typeRow.get("IMPL_CLASS")).newInstance();
        return directoryImpl;
    }

    /**
     * The type ID comes from the request body at relationships.directory-type.data.id, not from a
     * stored directory, because no directory ID exists yet. Returns null if the body lacks that
     * path or the call fails.
     */
    public static JSONObject addDirectory(JSONObject data) {
        JSONObject response = null;
        try {
            IDMDirectory directoryImpl = null;
            JSONObject relationships = data.getJSONObject("relationships");
            JSONObject directoryTypeInfo = IDMDirectoryHandler.getDirectoryTypeDetails(relationships.getJSONObject("directory-type").getJSONObject("data").getLong("id"));
            JSONObject typeAttrs = directoryTypeInfo.getJSONObject("attributes");
            directoryImpl = (IDMDirectory) Class.forName(typeAttrs.getString("IMPL_CLASS")).newInstance();
            response = directoryImpl.addDirectory(data);
        } catch (Exception e) {
        	logger.log(Level.SEVERE, " Exception :: ", e);
        }
        return response;
    }
    
    /**
     * Uses the same type lookup as addDirectory, but casts to IDMCloudDirectory. A type whose
     * class is not that subtype fails the cast, and the method returns null.
     */
    public static JSONObject createAuthToken(JSONObject data) {
        JSONObject response = null;
        try {
        	IDMCloudDirectory directoryImpl = null;
            JSONObject relationships = data.getJSONObject("relationships");
            JSONObject directoryTypeInfo = IDMDirectoryHandler.getDirectoryTypeDetails(relationships.getJSONObject("directory-type").getJSONObject("data").getLong("id"));
            JSONObject typeAttrs = directoryTypeInfo.getJSONObject("attributes");
            directoryImpl = (IDMCloudDirectory) Class.forName(typeAttrs.getString("IMPL_CLASS")).newInstance();
            response = directoryImpl.createToken(data);
        } catch (Exception e) {
        	logger.log(Level.SEVERE, " Exception :: ", e);
        }
        return response;
    }
    

    public static JSONObject updateDirectory(JSONObject data) {
        JSONObject response = null;
        try {
            IDMDirectory directoryImpl = null;
            JSONObject relationships = data.getJSONObject("relationships");
            JSONObject directoryTypeInfo = IDMDirectoryHandler.getDirectoryTypeDetails(relationships.getJSONObject("directory-type").getJSONObject("data").getLong("id"));
            JSONObject typeAttrs = directoryTypeInfo.getJSONObject("attributes");
            // Stored parameters are read before the implementation runs, and they are put on the
            // caller's own data object under oldAttributes, so the implementation sees the
            // previous values next to the new ones.
            JSONObject oldAttributes = IDMDirectoryHandler.getDirectoryParams(data.getLong("id"));
            data.put("oldAttributes", oldAttributes);
            directoryImpl = (IDMDirectory) Class.forName(typeAttrs.getString("IMPL_CLASS")).newInstance();
            response = directoryImpl.updateDirectory(data);
        } catch (Exception e) {
        	logger.log(Level.SEVERE, " Exception :: ", e);
        }
        return response;
    }

    public static JSONObject deleteDirectory(JSONObject data) {
        JSONObject response = null;
        try {
            IDMDirectory directoryImpl = null;
            // -1 is the marker for "no authenticator row for this directory", and it keeps the
            // provider check below from running.
            Long providerID = -1L;
            long directoryID = data.getLong("id");
            // The authenticator row is read before the delete, so the provider ID is still known
            // after the implementation has run.
            Row authnRow = (Row) DBUtil.getRowFromTable("IDMFAuthenticatorDetails", "DIRECTORY_ID", directoryID);
            if (authnRow != null) {
                providerID = (Long) authnRow.get("AUTHENTICATOR_ID");
            }
            directoryImpl = getDirectoryImplClassForDirectoryId(directoryID);
            response = directoryImpl.deleteDirectory(data);
            // A null response throws here, which is caught, and the method returns null without
            // touching the provider.
            if (!response.has("errors")) {
                if (providerID >= 0L) {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("IDMFAuthenticatorDetails"));
                    query.addSelectColumn(Column.getColumn("IDMFAuthenticatorDetails", "UNIQUE_ID"));
                    // Rows are selected by criteria built from providerID and true on
                    // AUTHENTICATOR_ID and IS_ENABLED. The count runs after the delete, so it sees
                    // the table as the implementation left it.
                    Criteria authnCrit = new Criteria(Column.getColumn("IDMFAuthenticatorDetails", "AUTHENTICATOR_ID"), providerID, 0);
                    authnCrit = authnCrit.and(new Criteria(Column.getColumn("IDMFAuthenticatorDetails", "IS_ENABLED"), true, 0));
                    query.setCriteria(authnCrit);
                    DataObject authObj = CommonUtil.getPersistence().get(query);
                    // Example: provider 7 is disabled only when no enabled row for 7 is left. If
                    // another directory still holds an enabled row for 7, the size is 1 and the
                    // provider stays as it is.
                    if (authObj.size("IDMFAuthenticatorDetails") < 1) {
                        IDMAuthenticationHandler.updateAuthenticationProvider(providerID, false);
                    }
                }
            }
        } catch (Exception e) {
        	logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return response;
    }

    public static JSONObject getDirectoriesUsers(JSONObject request) {
        JSONObject response = null;
        try {
            IDMDirectory directoryImpl = null;
            // SELECTED_DIRECTORY_TYPE arrives as text and is parsed to a long. Non-numeric text
            // throws NumberFormatException, which is caught, and the method returns null.
            Row typeRow = (Row) DBUtil.getRowFromTable("IDMFDirectoryTypes", "DIRECTORY_TYPE_ID", Long.parseLong(request.getString("SELECTED_DIRECTORY_TYPE")));
            directoryImpl = (IDMDirectory) Class.forName((String)typeRow.get("IMPL_CLASS")).newInstance();
            // The stored TYPE_DISPLAY_NAME value is passed as-is. getDirectoryTypeDisplayName uses
            // the same value as a resource-bundle key.
            response = directoryImpl.getAllUsers((String)typeRow.get("TYPE_DISPLAY_NAME"), request);
        } catch (Exception e) {
        	logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return response;
    }
    
    public static JSONObject getDirectoryMappedUserDetails(Long directoryTypeId, Long loginId,String logonName,ArrayList attributeList ) {
        JSONObject response = null;
        try {
            IDMDirectory directoryImpl = getDirectoryImplClassForDirectoryTypeId(directoryTypeId);
            response = directoryImpl.getMappedUserDetails(loginId,logonName,attributeList );
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return response;
    }

    
    public static JSONObject updateDirectoryUser(JSONObject request) {
        JSONObject response = new JSONObject();
        try {
            // Goes to the user implementation from IDMAPIFactory, not to a directory
            // implementation, and unwraps the request's data member first. On failure the caller
            // gets an empty JSONObject.
            response = IDMAPIFactory.getUserImpl().updateUser(request.getJSONObject("data"));
        } catch (Exception e) {
        	logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return response;
    }
    
    /**
     * Sets STATUS to value for each entry in USERS through the user implementation. Each name is
     * collected as either a per-user error or a success remark, and the result is one response
     * holding errors, remarks, both or neither.
     */
    public static JSONObject enableDisableDirectoryUsers(JSONObject request, String value) {
        JSONObject response = new JSONObject();
        JSONArray errors = new JSONArray();
        StringBuilder remarks = new StringBuilder();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONArray users = request.getJSONArray("USERS");
            Row typeRow = (Row) DBUtil.getRowFromTable("IDMFDirectoryTypes", "TYPE_DISPLAY_NAME", request.getString("DIRECTORY_TYPE_NAME"));
            IDMDirectory directoryImpl = (IDMDirectory) Class.forName((String)typeRow.get("IMPL_CLASS")).newInstance();
            for (int itr = 0; itr < users.length(); ++itr) {
                JSONObject user = users.getJSONObject(itr);
                JSONObject data = new JSONObject();
                JSONObject attributes = new JSONObject();
                attributes.put("STATUS", value);
                attributes.put("DIRECTORY_TYPE_NAME", request.getString("DIRECTORY_TYPE_NAME"));
                // IDM_USER_ID is optional per user and is only forwarded when present.
                if (user.has("IDM_USER_ID")) {
                    attributes.put("IDM_USER_ID", user.getLong("IDM_USER_ID"));
                }
                data.put("id", user.getLong("ID"));
                data.put("attributes", attributes);
                JSONObject updateUserResponse = IDMAPIFactory.getUserImpl().updateUser(data);
                // The directory user is fetched after the update, whether it succeeded or not,
                // because both branches need DISPLAY_NAME.
                JSONObject userObj = directoryImpl.getDirectoryUser(Long.valueOf(user.getLong("ID")));
                if (updateUserResponse.has("errors")) {
                    // Only the detail of the first error returned for this user is kept.
                    errors.put((JSONAPIUtil.getErrorObject(userObj.getString("DISPLAY_NAME"), updateUserResponse.getJSONArray("errors").getJSONObject(0).getString("detail"))));
                    continue;
                }
                remarks.append(userObj.getString("DISPLAY_NAME")).append(", ");
            }
            // The summary message goes after the per-user errors. value "ACTIVE" picks the
            // cannot-enable key, and any other value picks the cannot-disable key.
            if (errors.length() > 0) {
                String key = value.equals("ACTIVE") ? "idmf.directory.users.cannot_enable_users.status_msg" : "idmf.directory.users.cannot_disable_users.status_msg";
                errors.put(JSONAPIUtil.getBaseErrorObject(I18N.getInstance().getBundle().getString(key)));
                response.put("errors", errors);
            }
            // An exception in the loop leaves earlier users already updated, but jumps past this
            // point, so the response carries neither errors nor remarks.
            if (remarks.length() > 0) {
                int lastIndex = remarks.lastIndexOf(",");
                // The loop leaves a trailing ", ", and its comma is removed first. The last
                // remaining comma is then replaced by the bundle's idmf.common.conj.and text. If
                // that text is and, "A, B, C, " becomes "A, B and C ", and a single name "A, "
                // becomes "A ".
                if (lastIndex == remarks.length() - 2) {
                    remarks.deleteCharAt(lastIndex);
                }
                if ((lastIndex = remarks.lastIndexOf(",")) >= 0) {
                    remarks.replace(lastIndex, lastIndex + 1, " " + rb.getString("idmf.common.conj.and"));
                }
                response.put("remarks", remarks.toString());
            }
        } catch (Exception e) {
        	logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return response;
    }
    
    public static void handleSyncedUser(Long syncId, String email,String userName,Row userRow){
        try
        {
                // A user row with no DIRECTORY_ID is skipped with no log entry.
                Long directoryID=(Long)userRow.get("DIRECTORY_ID");
                if(directoryID!=null)
                {
                    IDMDirectory directoryImpl = getDirectoryImplClassForDirectoryId(directoryID);
                    directoryImpl.handleSyncedUser(syncId, email, userName, userRow);  
                }  
        }
        catch(Exception e){
        	logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }
    
    public static void assignLicense(Long directoryID,Long scheduleID,JSONArray assignLicenseForScoping){
            try
            {
                // A null directoryID is a silent no-op. Because the method is void, a failure is
                // visible only in the log.
                if(directoryID!=null)
                {
                    IDMDirectory directoryImpl = getDirectoryImplClassForDirectoryId(directoryID);
                    directoryImpl.assignLicense(directoryID,scheduleID,assignLicenseForScoping );
                }
                
            }
            catch(Exception e){
            	logger.log(Level.SEVERE, e.getMessage(), e);
            }
    }
    
    public static JSONObject unassignLicense(Long directoryID,JSONArray licenseForScoping){
        // Starts as an empty object, so a null directoryID or a failure both return {} rather than
        // null.
        JSONObject response = new JSONObject();
        try
        {
            if(directoryID!=null)
            {
                IDMDirectory directoryImpl = getDirectoryImplClassForDirectoryId(directoryID);
                response = directoryImpl.unassignLicense(directoryID,licenseForScoping);
            }
        }
        catch(Exception e){
        	logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return response;
}
    
    public static JSONObject unassignLicenseToDirectoryUsers(Long serviceID, JSONArray userEmailIds) {
        JSONObject response = new JSONObject();
        try
        {
            if(serviceID!=null)
            {
                // serviceID is used as a directory ID for the implementation lookup.
                IDMDirectory directoryImpl = getDirectoryImplClassForDirectoryId(serviceID);
                response = directoryImpl.unassignLicenseToDirectoryUsers(serviceID, userEmailIds);
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return response;
    }
    
    public static JSONObject getUnmanagedUsers(JSONObject request) {
        JSONObject response = null;
        try {
            // The request must carry DIRECTORY_ID as the text of a number. Otherwise parsing
            // throws, and the method returns null.
            IDMDirectory directoryImpl = getDirectoryImplClassForDirectoryId(Long.parseLong(request.getString("DIRECTORY_ID")));
            response = directoryImpl.getUnmanagedUsers(request);
        } catch (Exception e) {
        	logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return response;
    }
    
    public static JSONObject getManagedUnmanagedUsers(JSONObject request) {
        JSONObject response = null;
        try {
            IDMDirectory directoryImpl = getDirectoryImplClassForDirectoryId(Long.parseLong(request.getString("DIRECTORY_ID")));
            response = directoryImpl.getManagedUnmanagedUsers(request);
        } catch (Exception e) {
        	logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return response;
    }
    
    /**
     * This method and the three below do not check directoryID for null. Unlike unassignLicense,
     * they return null, not an empty object, when the lookup or call fails.
     */
    public static JSONObject assignLicenseToAllUsers(Long directoryID){
        JSONObject response = null;
        try{
            IDMDirectory directoryImpl = getDirectoryImplClassForDirectoryId(directoryID);
            response = directoryImpl.assignLicenseToAllUsers(directoryID);
        }
        catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return response;
    }
    
    public static JSONObject assignLicenseToUsers(Long directoryID, JSONArray userIds)
    {
        JSONObject response = null;
        try{
            IDMDirectory directoryImpl = getDirectoryImplClassForDirectoryId(directoryID);
            response = directoryImpl.assignLicenseToUsers(directoryID, userIds);
        }
        catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return response;
    }
    
    public static JSONObject assignLicenseToCSVUsers(Long directoryID, JSONArray userEmailIds)
    {
        JSONObject response = null;
        try{
            IDMDirectory directoryImpl = getDirectoryImplClassForDirectoryId(directoryID);
            response = directoryImpl.assignLicenseToCSVUsers(directoryID, userEmailIds);
        }
        catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return response;
    }
    
    public static JSONObject unassignLicenseToCSVUsers(Long directoryID, JSONArray userEmailIds)
    {
        JSONObject response = null;
        try{
            IDMDirectory directoryImpl = getDirectoryImplClassForDirectoryId(directoryID);
            response = directoryImpl.unassignLicenseToCSVUsers(directoryID, userEmailIds);
        }
        catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return response;
    }
    
    public static void unassignLicenseToDeletedUsers(Long directoryID){
        try{
            if (directoryID != null) {
                IDMDirectory directoryImpl = getDirectoryImplClassForDirectoryId(directoryID);
                directoryImpl.unassignLicenseToDeletedUsers(directoryID);
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }
    
    /**
     * Returns null both for a null directoryID and for a failure, so callers must tell null apart
     * from a count of 0.
     */
    public static Integer getActiveUsersCount(Long directoryID){
        Integer activeUsersCount=null;
        try{
            if (directoryID != null) {
                IDMDirectory directoryImpl = getDirectoryImplClassForDirectoryId(directoryID);
                activeUsersCount =directoryImpl.getActiveUsersCount(directoryID);
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return activeUsersCount;
    }

    /**
     * Collects DIRECTORY_ID from every IDMFDirectories row with the given type ID. Database errors
     * are thrown, not logged.
     */
    public static ArrayList<Long> getDirectoryIDS(long directoryTypeID) throws DataAccessException {
		ArrayList<Long> directoryIds = new ArrayList<>();
        DataObject directoriesDO = DBUtil.getDataObject("IDMFDirectories", "DIRECTORY_TYPE_ID", directoryTypeID);
        Iterator<Row> directoriesItr = directoriesDO.getRows("IDMFDirectories");
        while (directoriesItr.hasNext()) {
            Row directoryRow = directoriesItr.next();
			directoryIds.add((Long) directoryRow.get("DIRECTORY_ID"));
        }
		return directoryIds;
	}

    public static String getDirectoryTypeDisplayName(long directoryTypeID)throws Exception {
            ADSResourceBundle rb=I18N.getInstance().getBundle();
            Row directoryTypeRow = (Row) DBUtil.getRowFromTable("IDMFDirectoryTypes", "DIRECTORY_TYPE_ID", directoryTypeID);
            if (directoryTypeRow != null) {
                // The stored TYPE_DISPLAY_NAME is a resource-bundle key, and it is resolved to the
                // localized name. Returns null when no type row matches.
                return rb.getString((String)directoryTypeRow.get("TYPE_DISPLAY_NAME"));
            }
        return null;
    }

	public static JSONObject getDirectoryUser(String logonName, Long directoryID) {
		try {
			// A null directoryID returns null before any lookup. The same null is returned when
			// the lookup or the implementation call throws.
			if (directoryID == null) {
				return null;
			}
			IDMDirectory directoryImpl = getDirectoryImplClassForDirectoryId(directoryID);
			return directoryImpl.getDirectoryUser(logonName, directoryID);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}
}
