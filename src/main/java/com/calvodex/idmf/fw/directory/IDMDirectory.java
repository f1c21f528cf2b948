/*
 * Defines the operations every directory type supplies: adding, updating and deleting directories,
 * looking up and syncing users, and assigning or removing licenses. IDMDirectoryUtils chooses an
 * implementation at run time. It loads the class named in a directory type's IMPL_CLASS value and
 * calls newInstance, so each implementation needs an accessible no-argument constructor. Most
 * methods take and return JSON, and callers treat a response that has an "errors" key as a
 * failure.
 */
package com.calvodex.idmf.fw.directory;

import com.adventnet.persistence.Row;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IDMDirectory
{
    public JSONObject addDirectory(JSONObject data);

    public JSONObject updateDirectory(JSONObject data);

    public JSONObject getDirectoryDetails(Long directoryID);

    public void setAdditionalAttributes(Long directoryID, JSONObject directoryDetails, JSONObject directoryDO, JSONArray responseAttributes);

    /**
     * IDMDirectoryUtils.deleteDirectory calls has("errors") on this result straight away. A null
     * result therefore ends in the caught exception, and the authentication-provider check is
     * skipped.
     */
    public JSONObject deleteDirectory(JSONObject data);

    public void deletePreviousDirectorySyncData(Long directoryID);

    public JSONObject getAllUsers(String directoryTypeName, JSONObject request);

    public JSONObject updateDirectoryUser(JSONObject data);

    public void handleSyncedUser(Long syncId, String email, String userName, Row userRow);

    public boolean isDirectoryUser(String userName);

    public JSONObject getDirectoryUser(String logonName, Long directoryID);

    /**
     * enableDisableDirectoryUsers reads DISPLAY_NAME from this result for every user it updates,
     * whether the update succeeded or failed.
     */
    public JSONObject getDirectoryUser(Long idmUserID);

    public void assignLicense(Long directoryID, Long scheduleID, JSONArray assignLicenseForScoping);

    public JSONObject unassignLicense(Long directoryID, JSONArray licenseForScoping);

    public JSONObject unassignLicenseToDirectoryUsers(Long serviceID, JSONArray userEmailIds);

    public JSONObject assignLicenseToAllUsers(Long directoryID);

    public JSONObject assignLicenseToUsers(Long directoryID, JSONArray userEmailIds);

    public JSONObject assignLicenseToCSVUsers(Long directoryID, JSONArray userEmailIds);

    public JSONObject unassignLicenseToCSVUsers(Long directoryID, JSONArray userEmailIds);

    public void unassignLicenseToDeletedUsers(Long directoryID);

    public JSONObject getUnmanagedUsers(JSONObject request);

    public JSONObject getManagedUnmanagedUsers(JSONObject request);

    public Integer getActiveUsersCount(Long directoryID);

    public void fillSCIMUserProps(JSONObject data, String email, Long regId);

    public JSONObject getMappedUserDetails(Long loginId, String logonName, ArrayList attributeList);
}
