/*
 * Base user-management implementation that adds, updates, deletes and reads users stored in the
 * AaaUser and IDMFUsers tables, returning JSON responses with "data", "errors" or "remarks" keys.
 * Each write runs as a hook pipeline: addUsers calls preAdd then postAdd, updateUser calls
 * preUpdate then postUpdate, and deleteUser calls preDelete then postDelete, so subclasses can
 * override the hooks to add checks or follow-up work. The pre-hooks enforce the role rules using
 * getCurrentUser and getSuperAdmin, which return null in this class. Failures are logged and
 * turned into a partial or empty response rather than thrown to the caller.
 */
package com.calvodex.idmf.fw.user;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.error.IDMErrorCode;
import com.calvodex.idmf.fw.error.IDMException;
import com.calvodex.idmf.fw.reports.IDMReportsHandler;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Class purpose : To implemnt IDMUserInterFace
 */
public abstract class IDMAbstractUserImpl implements IDMUserInterface {
    
    /**
     * Initialising Logger
     */
    public static Logger logger = Logger.getLogger(IDMAbstractUserImpl.class.getName());
    
    /**
     * Validates the given users and adds the new ones to AaaUser and IDMFUsers.
     */
    @Override
    public JSONObject addUsers(JSONObject data) {
        JSONObject responseObj = new JSONObject();
        try {
            JSONObject userDetails = data.getJSONObject("data");
            // preAdd edits userDetails in place, removing USER_DETAILS and putting back only the
            // new users, so userDetails holds the filtered list even when preAdd returns only
            // errors.
            JSONObject preAddResponse = preAdd(userDetails);
            if(preAddResponse.has("data")){
                userDetails = preAddResponse.getJSONObject("data");
            }
            // Example: logins [a, b] with a already present leaves USER_DETAILS as [b], so b is
            // still added and a's error is merged in below; if every login exists, USER_DETAILS
            // was removed and this branch is skipped.
            if (userDetails.has("USER_DETAILS") && userDetails.getJSONArray("USER_DETAILS").length() > 0) {
                // All rows go into one DataObject and are persisted together after the loop.
                DataObject usersDO = CommonUtil.getPersistence().constructDataObject();
                JSONArray userDetailsArray = userDetails.getJSONArray("USER_DETAILS");
                for (int i = 0; i < userDetailsArray.length(); i++) {
                    JSONObject userObject = userDetailsArray.getJSONObject(i);
                    // Reuses the AaaUser id when the login already exists there; no ZUID is passed
                    // for new users.
                    long aaaUserId = createAAAUserEntry(userObject.getString("LOGIN_NAME"), null);
                    Row userRow = new Row("IDMFUsers");
                    userRow.set("USER_ID",aaaUserId);
                    userRow.set("LOGIN_NAME",userObject.getString("LOGIN_NAME"));
                    userRow.set("FIRST_NAME",userObject.optString("FIRST_NAME"));
                    userRow.set("DISPLAY_NAME",userObject.optString("DISPLAY_NAME"));
                    userRow.set("LAST_NAME",userObject.optString("LAST_NAME"));
                    
                    // Every added user starts with the USER role and ACTIVE status, whatever the
                    // input says.
                    String role=IDMUserRole.getString(IDMUserRole.USER);
                    userRow.set("ROLE", role);
                    userRow.set("STATUS","ACTIVE");
                    String addedBy="-";
                    // With the base getCurrentUser returning null, CREATED_BY stays "-" unless a
                    // subclass supplies the current user.
                    if(getCurrentUser()!=null){
                        addedBy=getCurrentUser().getFirstName() != null ? getCurrentUser().getFirstName() : "-";
                    }
                    JSONObject additionalInfo = (userDetails.getJSONObject("IMPORT_DETAILS") != null) ?
                            userDetails.getJSONObject("IMPORT_DETAILS") : new JSONObject();
                    userRow.set("CREATED_BY", addedBy);
                    userRow.set("DIRECTORY_ID", additionalInfo.getLong("DIRECTORY_ID"));
                    userRow.set("CREATED_TIME", System.currentTimeMillis());
                    usersDO.addRow(userRow);
                    // Writes the new id back into the input user object, so postAdd sees USER_ID
                    // on each entry of userDetails.
                    userObject.put("USER_ID", userRow.get("USER_ID"));
                }
                CommonUtil.getPersistence().add(usersDO);
                // The response becomes whatever postAdd returns for the filtered details.
                responseObj = postAdd(userDetails);
            } else if (userDetails.has("remarks")) {
                responseObj.put("remarks", userDetails.get("remarks"));
            }
            // Duplicate-login errors from preAdd are merged into the response even when some users
            // were added.
            if (preAddResponse.has("errors")) {
                responseObj.put("errors", preAddResponse.get("errors"));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception while adding users :: ", ex);
        }
        return responseObj;
    }
    
    /**
     * To create entry in AAAUser.
     * 
     * @param loginName
     * @param zuid
     * @return
     */
    private static long createAAAUserEntry(String loginName, Long zuid) {
        // Looks up the login in AAAUser; when no row is found it inserts one and reads USER_ID
        // back from the DataObject after the add, otherwise it returns the stored USER_ID. Any
        // exception is logged and the id stays null.
        DataObject dObj;
        Long aaaUserId=null;
        try {
            dObj = DBUtil.getDataObject("AAAUser", "LOGIN_NAME", loginName);
            if (dObj.isEmpty()) {
                Row aaUser = new Row("AaaUser");
                aaUser.set("ZUID",zuid);
                aaUser.set("LOGIN_NAME",loginName);
                dObj.addRow(aaUser);
                CommonUtil.getPersistence().add(dObj);
                aaaUserId=(Long) dObj.getFirstRow("AaaUser").get("USER_ID");
            }
            else {
                aaaUserId=(Long) dObj.getFirstRow("AaaUser").get("USER_ID");
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,e.getMessage(), e);
        }
        return aaaUserId;

    }
    
    /**
     * Checks the update with preUpdate, applies the attributes returned by
     * IDMUserHandler.updateUser to the IDMFUsers row, and answers with the re-read user. Rule
     * violations from preUpdate arrive as IDMException and become the errors array.
     */
    @Override
    public JSONObject updateUser(JSONObject data) {
        JSONObject responseObj = new JSONObject();
        JSONArray errorsArray = new JSONArray();
        try {
            JSONObject dataJSON = data.getJSONObject("attributes");
            JSONObject preUpdateData = preUpdate(data);
            // preUpdate in this class either throws or returns a copy of the attributes, so an
            // errors entry can only come from an overriding preUpdate.
            boolean canUpdateUser = (preUpdateData==null || !preUpdateData.has("errors") || preUpdateData.getJSONArray("errors").length()<=0);
            if(canUpdateUser){
                JSONObject jsonObj = IDMUserHandler.updateUser(preUpdateData);
                Long userId=dataJSON.getLong("IDM_USER_ID");
                DataObject usersDO = DBUtil.getDataObject("IDMFUsers","USER_ID", userId);
                Row userRow=usersDO.getRow("IDMFUsers");
                List columns=userRow.getColumns();
                Iterator it = jsonObj.keys();
                while (it.hasNext()) {
                    String columnName=(String)it.next();
                    // Only keys that match an IDMFUsers column are copied; any other key in the
                    // handler result is ignored.
                    if(columns.contains(columnName)){
                        userRow.set(columnName, jsonObj.get(columnName));
                    }
                }
                usersDO.updateRow(userRow);
                CommonUtil.getPersistence().update(usersDO);
                JSONObject usersJSON = new JSONObject();
                usersJSON.put("id", userId);
                usersJSON.put("type", IDMResources.ResourceType.USER.getResType());
                // Attributes are read fresh from the table after the update, so the response
                // includes setAdditionalAttributes extras.
                usersJSON.put("attributes", getUserDetails(userId));
                responseObj.put("data", usersJSON);
                // postUpdate receives the original request, not the checked copy.
                postUpdate(data);
            
            }else{
                responseObj.put("errors", preUpdateData.getJSONArray("errors"));
            }
        }
        catch (IDMException ex){
            try {
                errorsArray.put(ex.getBaseErrorObject());
                responseObj.put("errors", errorsArray);
            }
            catch (Exception e) {
                logger.log(Level.SEVERE,ex.getMessage(),e);
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception while updating user :: ", ex);
        }
        return responseObj;
    }
    
    /**
     * Deletes only when preDelete returns no ERROR key. The preDelete response is returned in
     * either case, so callers read ERROR from it to learn why nothing was deleted.
     */
    @Override
    public JSONObject deleteUser(Long userID) {
        JSONObject preDeleteResp = preDelete(userID);
        try {
            boolean canDeleteUser = (preDeleteResp == null || !preDeleteResp.has("ERROR"));
            if(canDeleteUser){
                IDMUserHandler.deleteUser(userID);
                postDelete(preDeleteResp);
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception while deleting user :: ", ex);
        }
        return preDeleteResp;
    }
    
    @Override
    public JSONObject getUsers(JSONObject data) {
        JSONObject apiResponse = new JSONObject();
        try {
            // Listing is delegated to the reports handler; an exception yields an empty object.
            apiResponse = IDMReportsHandler.generateResource(data);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception while getting users :: ", ex);
        }
        return apiResponse;
    }
    
    @Override
    public IDMUser getUser(Long userID){
        return IDMUser.getUser(userID);
    }
    
    @Override
    public JSONObject getUserDetails(Long userID){
        JSONObject userDetails = new JSONObject();
        try {
            // When no row matches the id, an empty object is returned and the hook is not called.
            Row row=(Row) DBUtil.getRowFromTable("IDMFUsers","USER_ID",userID);
            if(row!=null){
                userDetails=com.calvodex.ads.fw.db.util.DBUtil.getRowAsJSON(row);
                // Hook that lets subclasses add fields to userDetails in place; the base version
                // does nothing.
                setAdditionalAttributes(userID,userDetails);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception while getting user details for user :: ", ex);
        }
        return userDetails;
    }
    
    @Override
    public void setAdditionalAttributes(Long userID,JSONObject userDetails){
    }
    
    /**
     * To get current user
     */
    @Override
    public IDMUser getCurrentUser() {
   		// preUpdate and preDelete call methods on this result, so they expect an override that
   		// returns the acting user.
   		return null;
    }

    /**
     * To get super admin setting.
     */
    @Override
    public IDMUser getSuperAdmin() {
        // Compared by id in preUpdate and preDelete to protect the organisation super admin; those
        // calls expect an override that returns a user.
        return null;
    }
    
    /**
     * Splits USER_DETAILS into new users and logins that IDMUserHandler already knows. New users
     * are put back into the same input object; when any duplicate exists the response is replaced
     * so it holds only an errors array with one localized error per duplicate login.
     */
    public JSONObject preAdd(JSONObject data) {
        JSONObject resp = new JSONObject();
        JSONArray errorsArr = new JSONArray();
        try {
            JSONArray userAttributes = data.getJSONArray("USER_DETAILS");
            // Removing the array here means an all-duplicate request leaves no USER_DETAILS on the
            // caller's object.
            data.remove("USER_DETAILS");
            JSONArray usersToBeAdded = new JSONArray();
            for (int i = 0; i < userAttributes.length(); i++) {
                JSONObject user = userAttributes.getJSONObject(i);
                boolean isUserExists = IDMUserHandler.isUserExists(user.getString("LOGIN_NAME"));
                if (isUserExists) {
                    errorsArr.put(JSONAPIUtil.getErrorObject(user.getString("LOGIN_NAME"),user.getString("LOGIN_NAME")+": "+ I18N.getInstance().getBundle().getString("idmf.directory.user_add.error.existing_user")));
                } else {
                    usersToBeAdded.put(user);
                }
            }
            if(usersToBeAdded.length()>0){
                data.put("USER_DETAILS", usersToBeAdded);
                resp.put("data", data);
            }
            if(errorsArr.length()>0){
                resp=new JSONObject();
                resp.put("errors", errorsArr);
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE,ex.getMessage(), ex);
        }
        return resp;
    }
    
    public JSONObject postAdd(JSONObject data) {
        return null;
    }
    /**
     * To hand few preUpdate operations.
     * @throws IDMException 
     */
    public JSONObject preUpdate(JSONObject data) throws IDMException {
        JSONObject jsonObj = null;
        try {
            // Copies attributes through a string round trip so the returned object can be changed
            // without touching the request.
            jsonObj = new JSONObject(data.getJSONObject("attributes").toString());
            Long userID = jsonObj.getLong("IDM_USER_ID");
            IDMUser updateUser=IDMAbstractUserImpl.this.getUser(userID);
            IDMUser currentUser = IDMAbstractUserImpl.this.getCurrentUser();
            String updateUserRole = updateUser.getRole();
            boolean isUpdateUserOrgSuperAdmin = updateUser.getUserId().equals(IDMAbstractUserImpl.this.getSuperAdmin().getUserId());
            //Check whether super admin performs update
            boolean isCurrentUserSuperAdmin = IDMUserRole.getString(IDMUserRole.SUPER_ADMIN).equalsIgnoreCase(IDMUserHandler.getCurrentUserRoleString());
            boolean isActionOverSelf =  updateUser.getUserId().equals(currentUser.getUserId());
            boolean isAdminUserUpdateSuperAdmin = IDMUserRole.getString(IDMUserRole.ADMINISTRATOR).equalsIgnoreCase(IDMUserHandler.getCurrentUserRoleString()) && IDMUserRole.getString(IDMUserRole.SUPER_ADMIN).equalsIgnoreCase(updateUserRole);
            boolean isUnverifiedUser = updateUser.getRole()== null;
            
            // Blocked outright when editing oneself, the organisation super admin, or a user with
            // no role.
            if(isActionOverSelf || isUpdateUserOrgSuperAdmin || isUnverifiedUser){
               throw new IDMException(IDMErrorCode.USER_NOT_UPDATED);
            }
            // optString with a null default gives null only when the key is absent, so the STATUS
            // rule applies whenever STATUS is sent.
            String status = jsonObj.optString("STATUS", null);
            // An administrator may not change a super admin's status.
            if(status != null && isAdminUserUpdateSuperAdmin) {
                throw new IDMException(IDMErrorCode.USER_NOT_UPDATED);
            }
            String role = jsonObj.optString("ROLE", null);
            // Only a super admin may change roles.
            if(role != null && !isCurrentUserSuperAdmin) {
                    throw new IDMException(IDMErrorCode.USER_NOT_UPDATED);
            }
        }
        catch (JSONException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            // Malformed input, such as a missing IDM_USER_ID, is reported as the same
            // USER_NOT_UPDATED error.
            throw new IDMException(IDMErrorCode.USER_NOT_UPDATED);
        }
        return jsonObj;
    }

    /**
     * To hand few postUpdate operations
     * @throws Exception 
     */
    public void postUpdate(JSONObject data) throws Exception {
    }

    /**
     * To hand few preDelete operations.
     */
    public JSONObject preDelete(Long userID) {
        // Returns the target user's details, plus an ERROR message key when deletion is not
        // allowed.
        JSONObject response =new JSONObject();
        try{
            IDMUser currentUser=getCurrentUser();
            String currentUserRoleString=currentUser.getRole();
            response = getUserDetails(userID);
            boolean isSuperAdmin=userID.equals(getSuperAdmin().getUserId());
            // Deleting oneself is checked first and gets its own message key.
            if(userID.equals(currentUser.getUserId())) {
                response.put("ERROR", "idmf.exception.directory.users.delete.current_super_admin");
            } else if(isSuperAdmin || !currentUserRoleString.equalsIgnoreCase("Super Admin")){
                response.put("ERROR", "idmf.exception.directory.users.delete.default_super_admin");
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return response;
    }

    /**
     * To hand few postDelete operations.
     */
    public void postDelete(JSONObject deleteResp) {
    }
}
