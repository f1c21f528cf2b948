/*
 * Declares the five license-management operations: list directories with license settings, page
 * licensed users, unassign licenses for a whole directory or for given users, and save a
 * directory's license schedule.
 */
package com.calvodex.idmf.fw.license.manage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface for Mange License Mechanism
 */
public interface IDMManageLicenseInterface {

    JSONObject getDirectoriesLicenseDetails();

    JSONObject getManagedUsers(JSONObject request);

    JSONObject unassignLicenseToAllUsers(Long directoryID);

    JSONObject unassignLicenseToUsers(JSONArray userIDs);

    JSONObject updateDirectoryLicenseConfig(JSONObject request);
}
