/*
 * Builds, loads and stores HostCredential objects for hosts. It fills credentials from request
 * JSON, from explicit strings, or from ADSCredentials details looked up by ID through
 * ADSDomainHandler. Device lookups try the device's own credential, then its domain, then its
 * workgroup. Writes insert or update ADSCredentials rows and copy the generated CREDENTIAL_ID back
 * onto the credential. The group method then links those IDs to HostDetails rows.
 */
package com.calvodex.itsf.common.credential;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;
import com.calvodex.itsf.common.database.constants.TableNameConstants;
import com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HostCredentialHandler extends BaseCredentialHandler {

    private static final Logger LOGGER = Logger.getLogger(HostCredentialHandler.class.getName());

    /**
     * The defaults are empty strings rather than null, so a credential built from them passes
     * isValidCredential.
     */
    public static final String DEFAULT_USERNAME = "";
    public static final String DEFAULT_PASSWORD = "";
    public static final String DEFAULT_DOMAIN = "";

    /**
     * Creates, sets parameters from the DB details corresponding to the DomainID given and returns HostCredentials instance
     *
     * @param domainID domain ID to get credentials
     * @return HostCredential instance for the given domain ID
     * @throws JSONException
     */
    public static HostCredential getCredentialFromDomainID(Long domainID) throws JSONException {
        // When the domain has no CREDENTIAL_ID a blank HostCredential is returned, so this method
        // returns a credential or throws, never null.
        JSONObject domainDetails = ADSDomainHandler.getDomainDetailsFromID(domainID);
        if (! domainDetails.isNull("CREDENTIAL_ID")) {
            return getADSCredential(domainDetails.getLong("CREDENTIAL_ID"));
        }
        return new HostCredential();
    }

    /**
     * Creates, sets parameters from the DB details corresponding to the WorkGroupID given and returns HostCredentials instance
     *
     * @param workgroupID workgroup ID to get the credentials
     * @return HostCredential instance for the given workgroup ID
     * @throws JSONException
     */
    public static HostCredential getCredentialFromWrkGrupID(Long workgroupID) throws JSONException {
        // Like the domain lookup, a workgroup without CREDENTIAL_ID yields a blank credential
        // instead of null.
        JSONObject workgroupDetails = WorkgroupHandler.getWorkGroupDetails(workgroupID);
        if (! workgroupDetails.isNull("CREDENTIAL_ID")) {
            return getADSCredential(workgroupDetails.getLong("CREDENTIAL_ID"));
        }
        return new HostCredential();
    }

    /**
     * Creates, sets parameters from request JSON and returns HostCredentials instance
     *
     * @param requestJSON request JSONObject containing Host Credentials
     * @return HostCredential instance which holds requestJSON's Credential
     * @throws JSONException
     */
    @Override
    public BaseCredential getCustomCredential(JSONObject requestJSON) throws JSONException {
        // Unlike HostCredential.getCredential, this reads COMPUTER_NAME and DOMAIN_NAME. The auth
        // check comes first, so when auth is not required the machine name stays null and the
        // domain stays "".
        HostCredential credential = new HostCredential();

        if (! requestJSON.isNull("IS_AUTH_REQUIRED") && requestJSON.optString("IS_AUTH_REQUIRED").equalsIgnoreCase("FALSE")) {
            return credential;
        }
        credential.setMachineName(getValue(requestJSON.optString("COMPUTER_NAME", null)));
        credential.setDomain(getValue(requestJSON.optString("DOMAIN_NAME", null)));
        // The password is stored untrimmed while the other fields are trimmed; the setters then
        // trim the user name and machine name again and turn a null domain into "".
        credential.setPassword(requestJSON.optString("PASSWORD", null));
        credential.setUserName(getValue(requestJSON.optString("USERNAME", null)));
        return credential;

    }

    /**
     * The user name is split before the machine name is set, e.g. "corp\alice" gives domain "corp"
     * and user "alice". A null name skips the split and leaves both at their defaults.
     */
    public static HostCredential getCustomCredential(String deviceName, String credentialName, String credentialPassword) {
        HostCredential credential = new HostCredential();
        credential.setUserName(credentialName);
        credential.resolveDomainAndUserName();
        credential.setPassword(credentialPassword);
        credential.setMachineName(deviceName);
        return credential;
    }

    /**
     * The password is kept only when the user name is non-null and non-empty, e.g. userName ""
     * drops any password given. The user name is not split, so "corp\alice" is stored as it is.
     */
    public static HostCredential getCustomCredential(String userName, String password, String domainName, String computerName) {
        HostCredential credential = new HostCredential();
        if (isValidString(userName)) {
            credential.setPassword(password);
            credential.setUserName(userName);
        }
        // A null domain becomes "" through the one-argument setter.
        credential.setDomain(domainName);
        if (isValidString(computerName)) {
            credential.setMachineName(computerName);
        }
        return credential;
    }

    /**
     * Returns the ADSCredentials corresponding to the given CredentialID
     *
     * @param adsCredentialID ADSCredentialID
     * @return HostCredential instance which holds ADSCredential
     * @throws JSONException
     */
    public static HostCredential getADSCredential(Long adsCredentialID, boolean doSetCredentialID) throws JSONException {
        // A new instance is always returned. When no details are found it carries at most the
        // credential ID; otherwise it holds the looked-up values, where a missing DOMAIN_NAME
        // becomes "" and the user name is trimmed.
        JSONObject credentialDetails = ADSDomainHandler.getCredential(adsCredentialID);
        HostCredential credential;
        credential = new HostCredential();
        if (doSetCredentialID) {
            credential.setCredentialID(adsCredentialID);
        }
        if (credentialDetails != null) {
            credential.setDomain(credentialDetails.optString("DOMAIN_NAME", null));
            credential.setUserName(credentialDetails.optString("USER_NAME", null));
            credential.setPassword(credentialDetails.optString("PASSWORD", null));
        }
        return credential;
    }

    /**
     * Does not record the ID on the credential it returns.
     */
    public static HostCredential getADSCredential(Long adsCredentialID) throws JSONException {
        return getADSCredential(adsCredentialID, false);
    }

    /**
     * Sets parameters to the HostCredential instance passed with trim option
     *
     * @param instance   instance to hold the credentials
     * @param domainName domain name for the given credentials
     * @param userName   credential's user name
     * @param password   credential's password
     */
    public static void setCredentialParameters(HostCredential instance, String domainName, String userName, String password, Boolean trim) {
        // The same trim flag applies to the domain and the user name; with trim false and a null
        // domain, null is stored rather than "".
        instance.setDomain(domainName,trim);
        instance.setUserName(userName,trim);
        instance.setPassword(password);
    }

    /**
     * Sets parameters to the HostCredential instance passed with trim option as true
     *
     * @param instance   instance to hold the credentials
     * @param domainName domain name for the given credentials
     * @param userName   credential's user name
     * @param password   credential's password
     */
    public static void setCredentialParameters(HostCredential instance, String domainName, String userName, String password) {
        setCredentialParameters(instance, domainName, userName, password, true);
    }

    /**
     * Deletes the credentials present in DB, which has the ID of the given parameter
     *
     * @param cred credential IDs for which the corresponding ADSCredentials will be deleted
     * @throws DataAccessException
     */
    public static void deleteCredential(Long[] cred) throws DataAccessException {
        // Builds one criteria on ADSCredentials.CREDENTIAL_ID from the whole ID array and deletes
        // the matching rows in a single call.
        PersistenceHandler.getPersistence().delete(new Criteria(Column.getColumn("ADSCredentials", "CREDENTIAL_ID"), cred, 8));
    }

    /**
     * Returns HostCredential instance for the give data object
     *
     * @param dobj data object for which credential has to found
     * @return instance which holds required credential
     * @throws DataAccessException
     * @throws JSONException
     */
    public static HostCredential findCredential(DataObject dobj) throws DataAccessException, JSONException {
        HostCredential credential;
        // The domain table is checked first, so a data object holding both tables takes the
        // domain's credential.
        if (dobj.containsTable(ADSDomainHandler.tableName)) {
            credential = getADSCredential((Long) dobj.getFirstValue(ADSDomainHandler.tableName, "CREDENTIAL_ID"));
        } else if (dobj.containsTable("ELAWorkgroupConfiguration")) {
            credential = getADSCredential((Long) dobj.getFirstValue("ELAWorkgroupConfiguration", "CREDENTIAL_ID"));
        } else {
            credential = new HostCredential();
        }
        return credential;
    }

    /**
     * Creates an entry with the given credential details in <code>ADSCredentials</code> table
     *
     * @param cred credential details to be saved
     * @throws DataAccessException
     */
    public static void createNewCredentialEntry(HostCredential cred) throws DataAccessException {
        // The user name is split before the insert, so "corp\alice" is stored as USER_NAME "alice"
        // and DOMAIN_NAME "corp", and the caller's object is changed in place.
        cred.resolveDomainAndUserName();
        HostCredentialHandler hostCredentialHandler = new HostCredentialHandler();
        hostCredentialHandler.createNewCredentialEntry(cred, true);
    }

    /**
     * Creates an entry with the given credential details in <code>ADSCredentials</code> table
     *
     * @param credential credential details to be saved in DB
     * @throws DataAccessException
     */
    @Override
    public void createNewCredentialEntry(BaseCredential credential, boolean updateAssociatedEntities) throws DataAccessException {
        // Any credential that is not a HostCredential fails the cast with ClassCastException. This
        // path does not split the user name, so the fields are stored as they are.
        HostCredential cred = (HostCredential) credential;

        Row row = new Row("ADSCredentials");
        row.set("USER_NAME", cred.getUserName());
        row.set("PASSWORD", cred.getPassword());
        row.set("DOMAIN_NAME", cred.getDomain());
        // The insert returns the created row; its generated CREDENTIAL_ID is copied onto the
        // credential, so later updates target this row.
        row = ITSFDBUtil.createNewRowGETDO(row).getFirstRow("ADSCredentials");
        cred.setCredentialID((Long) row.get("CREDENTIAL_ID"));
    }

    /**
     * Updates the credential entry in DB with the given credential's CredentialID by resolving the host credential given
     *
     * @param credential credential details to be updated
     * @throws Exception
     */
    @Override
    public void updateCredentialEntry(BaseCredential credential) throws Exception {
        // Always splits the user name and passes false as the log flag.
        updateCredentialEntry(credential, true, false);
    }

    public void updateCredentialEntry(BaseCredential credential, Boolean resolveDomainNeeded, boolean... logUpdateObject) throws Exception {
        //get the criteria for the credential table corresponding with the credential id
        HostCredential cred = (HostCredential) credential;
        // The update targets the row whose CREDENTIAL_ID equals the credential's current ID, so
        // that ID has to be set first, by an insert or by getADSCredential(id, true).
        Criteria criteria = new Criteria(Column.getColumn("ADSCredentials", "CREDENTIAL_ID"), cred.getCredentialID(), 0);
        Map<String, Object> details;
        details = new HashMap<String, Object>();
        if (resolveDomainNeeded) {
            // Splitting changes the passed credential, so the caller sees the bare user name and
            // the parsed domain afterwards.
            cred.resolveDomainAndUserName();
        }
        details.put("USER_NAME", cred.getUserName());
        details.put("PASSWORD", cred.getPassword());
        details.put("DOMAIN_NAME", cred.getDomain());
        // The log flags are passed through unchanged; every update writes all three columns,
        // including nulls.
        DataBaseReqestProcessor.executeUpdateQuery("ADSCredentials", details, criteria, logUpdateObject);
    }


    /**
     * Returns the first ADSCredentials row read for the ID.
     */
    private static Row getCredentailRow(Long credentialID) throws DataAccessException {
        return getCredentailDO(credentialID).getFirstRow("ADSCredentials");
    }

    private static DataObject getCredentailDO(Long credentialID) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ADSCredentials", "CREDENTIAL_ID"), credentialID, 0);
        DataObject dataObject;
        dataObject = PersistenceHandler.getPersistence().get("ADSCredentials", criteria);
        return dataObject;
    }

    /**
     * Only null and "" are rejected; a whitespace-only string counts as valid.
     */
    private static boolean isValidString(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        return true;
    }

    private static String getValue(String value) {
        if (value != null) {
            return value.trim();
        }
        return null;
    }


    /**
     * Resolves the credential of a device, falling back to its domain and then its workgroup credential.
     */
    @Deprecated
    public static HostCredential getDeviceCredential(Long deviceId) {

        // The search order is the device's own HostDetails credential, then its domain, then its
        // workgroup. A lookup that throws DataAccessException is caught and leaves its ID at -1,
        // so the next source is tried; null means no source gave a valid ID.
        if (deviceId == null) {
            return null;
        }

        try {

            Long domainId;
            DataObject dobj = DeviceUtil.getDeviceDetailsDO(deviceId);
            Long deviceCredentialId = -1L;

            if (dobj != null) {
                try {
                    deviceCredentialId = (Long) dobj.getFirstValue("HostDetails", TableNameConstants.HostDetails.CREDENTIAL_ID);
                } catch (DataAccessException e) {
                }
            }


            // This branch runs when the device has no details or no valid credential ID of its
            // own.
            if ((dobj == null) || (!DeviceUtil.isValidId(deviceCredentialId))) {
                domainId = -1L;
                try {
                    domainId = DeviceUtil.getDomainIdFromDeviceId(deviceId);
                } catch (DataAccessException e) {
                }
                // The domain takes priority, so a device that has both a domain and a workgroup
                // gets the domain credential.
                if (!DeviceUtil.isValidId(domainId)) {
                    Long wrkgrpId = -1L;
                    try {
                        wrkgrpId = DeviceUtil.getWorkgroupIdFromDeviceId(deviceId);
                    } catch (DataAccessException e) {
                    }
                    if (! DeviceUtil.isValidId(wrkgrpId)) {
                        return null;
                    }
                    if (DeviceUtil.isValidId(wrkgrpId)) {
                        return getCredentialFromWrkGrupID(wrkgrpId);
                    }
                    return null;
                }
                if (DeviceUtil.isValidId(domainId)) {
                    return getCredentialFromDomainID(domainId);
                } else {
                    return null;
                }
            } else {
                if (! DeviceUtil.isValidId(deviceCredentialId)) {
                    return null;
                }
                // When the device has its own credential ID, it is used without consulting the
                // domain or the workgroup.
                return getADSCredential(deviceCredentialId);
            }
        } catch (DataAccessException e) {
            // A failure in the domain, workgroup or credential lookups ends here and gives null;
            // database errors are logged as SEVERE, JSON errors as INFO.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    @Deprecated
    public static HostCredential getDeviceCredential(String deviceName) {
        if (deviceName == null) {
            return null;
        }

        try {

            Long domainId;
            DataObject dobj = DeviceUtil.getDeviceDetailsDO(deviceName);
            Long deviceCredentialId = -1L;

            if (dobj != null) {
                try {
                    deviceCredentialId = (Long) dobj.getFirstValue("HostDetails", TableNameConstants.HostDetails.CREDENTIAL_ID);
                } catch (DataAccessException e) {
                }
            }

            if ((dobj == null) || (!DeviceUtil.isValidId(deviceCredentialId))) {
                domainId = -1L;
                try {
                    domainId = DeviceUtil.getDomainIdFromDeviceName(deviceName);
                } catch (DataAccessException e) {
                }
                if (! DeviceUtil.isValidId(domainId)) {
                    Long wrkgrpId = -1L;
                    try {
                        wrkgrpId = DeviceUtil.getWorkgroupIdFromDeviceName(deviceName);
                    } catch (DataAccessException e) {
                    }
                    if (! DeviceUtil.isValidId(wrkgrpId)) {
                        return null;
                    }
                    if (DeviceUtil.isValidId(wrkgrpId)) {
                        return getCredentialFromWrkGrupID(wrkgrpId);
                    }
                    return null;
                }
                if (DeviceUtil.isValidId(domainId)) {
                    return getCredentialFromDomainID(domainId);
                } else {
                    return null;
                }
            } else {
                if (! DeviceUtil.isValidId(deviceCredentialId)) {
                    return null;
                }
                return getADSCredential(deviceCredentialId);
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } catch (JSONException e) {
            LOGGER.log(Level.FINE, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Always writes all three keys into the given map and returns that same map; nulls become "".
     * The domain is forced to "" whenever the user name is null, so a domain is never sent without
     * a user.
     */
    public static Map addToMap(HostCredential credential, Map map) {
        if (credential != null) {

            map.put("USERNAME", (credential.getUserName() != null) ? credential.getUserName() : "");
            map.put("PASSWORD", (credential.getPassword() != null) ? credential.getPassword() : "");
            if (credential.getUserName() == null) {
                map.put("DOMAIN_NAME", "");
            } else {
                map.put("DOMAIN_NAME", (credential.getDomain() != null) ? credential.getDomain() : "");
            }
        } else {
            map.put("USERNAME", "");
            map.put("PASSWORD", "");
            map.put("DOMAIN_NAME", "");
        }
        return map;
    }

    public static boolean isValidCredential(HostCredential credential) {
        // Only null values fail; empty strings pass.
        if (credential.getUserName() != null && credential.getPassword() != null) {
            return true;
        }
        return false;
    }

    /**
     * The user name, password and domain are all "" and the machine name is trimmed; the result
     * passes isValidCredential.
     */
    public static HostCredential getDefaultCredentials(String machineName) {
        HostCredential defaultCredential = new HostCredential();
        defaultCredential.setUserName(DEFAULT_USERNAME);
        defaultCredential.setPassword(DEFAULT_PASSWORD);
        defaultCredential.setDomain(DEFAULT_DOMAIN);
        defaultCredential.setMachineName(machineName);
        return defaultCredential;
    }

    /**
     * Each HostDetails row matching the criteria gets the same login values. A row without a
     * credential gets its own new ADSCredentials row, and a row with one is updated in place.
     * Example: hosts with CREDENTIAL_ID 5 and null lead to an update of row 5 and an insert with a
     * new ID for the second host.
     */
    public void updateCredentialEntryForGroupHosts(HostCredential cred, Criteria criteria) throws Exception {

        DataObject allrows = PersistenceHandler.getPersistence().get("HostDetails", criteria);
        Iterator<?> iter = allrows.getRows("HostDetails");
        while (iter.hasNext()) {
            // Clearing the ID on each pass keeps the previous host's ID from being reused for the
            // next row.
            cred.setCredentialID(null);
            Row row = (Row) iter.next();
            Long dcID = (Long) row.get(TableNameConstants.HostDetails.CREDENTIAL_ID);
            if (dcID == null) {
                //create a new entry
                createNewCredentialEntry(cred);
            } else {
                cred.setCredentialID(dcID);
                updateCredentialEntry(cred);
            }
            // After an insert or an update, the credential's ID is the one this host row must
            // reference.
            dcID = cred.getCredentialID();

            row.set(TableNameConstants.HostDetails.CREDENTIAL_ID, dcID);
            allrows.updateRow(row);
        }
        // The changed HostDetails rows are written in a single update after the loop.
        PersistenceHandler.getPersistence().update(allrows);
    }

    /**
     * Sources are tried in the order credential ID, device, domain, workgroup. getADSCredential
     * never returns null, so a non-null credentialId always ends the search. A device lookup can
     * return null and fall through to the domain, and the domain lookup never returns null, so the
     * workgroup is reached only when domainId is null.
     */
    public static HostCredential getCredential(Long credentialId, Long deviceId, Long domainId, Long workGroupId) throws DataAccessException, JSONException {
        HostCredential credential = null;
        if (credentialId != null) {
            credential = getADSCredential(credentialId);
        }
        if (credential == null && deviceId != null) {
            credential = getDeviceCredential(deviceId);
        }
        if (credential == null && domainId != null) {
            credential = getCredentialFromDomainID(domainId);
        }
        if (credential == null && workGroupId != null) {
            credential = getCredentialFromWrkGrupID(workGroupId);
        }
        return credential;
    }
}
