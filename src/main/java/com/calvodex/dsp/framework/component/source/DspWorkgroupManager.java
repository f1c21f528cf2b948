/*
 * Registers, edits, lists and deletes workgroup sources, and keeps the stored operating-system and
 * workstation data for them up to date. addWorkgroup and updateWorkgroup first validate the
 * incoming JSON. They then check the host and credentials through validateWorkgroup and normalize
 * the user name with getWorkgroupDetail. Finally they persist the rows through addWorkgroupDetails
 * or updateWorkgroupDetails, which share getCredentialId to insert or update the credentials row
 * for a source. The rows for one workgroup are tied together by SOURCE_ID and by an OBJECT_GUID
 * built from the workgroup name. updateAllWorkgroupOSTypes later uses that GUID to join the
 * configuration and computer rows, and it records a system parameter once every configured
 * workgroup has reported its OS.
 */
package com.calvodex.dsp.framework.component.source;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.domain.ServerProcess;
import com.calvodex.dsp.framework.component.featureflags.FeatureFlagsManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.constants.DspSourceConstants;
import com.calvodex.dsp.framework.objects.agent.AgentInstallerUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.dsp.riskanalysis.datasearch.ExecutionThreadHandler;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.NativeError;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Lazily created singleton whose add and update entry points are protected, so a subclass loaded
 * in dev mode can replace the behaviour while sharing the persistence helpers.
 */
public class DspWorkgroupManager {
    
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance to threads that skip the synchronized block.
     */
    private static volatile DspWorkgroupManager instance = null;
    private static Logger logger = Logger.getLogger(DspWorkgroupManager.class.getName());
    
    
    /**
     * Returns the shared instance and creates it on first use under a class-level lock; the second
     * null check stops two threads that both passed the first check from each building an
     * instance.
     */
    public static DspWorkgroupManager getInstance() {
        if (instance == null) {
            synchronized (DspWorkgroupManager.class) {
                if (instance == null) {
                    // When the dev-mode feature flag is on, the implementation is loaded by class
                    // name through reflection, so the base class needs no compile-time reference
                    // to it.
                    if (FeatureFlagsManager.getInstance().getFeatureFlag("DspFrameworkFeatureFlags", "MockServerConfigDevMode")) {
                        //the class is being called in dev mode and the server connection should be enabled in dev mode.
                        try {
                            Class c = Class.forName("com.calvodex.dsp.framework.component.source.DspWorkgroupManagerDevImpl");
                            instance = (DspWorkgroupManager)c.newInstance(); }
                        catch (Exception e){
                            logger.info("instance of com.calvodex.dsp.framework.component.source.DspWorkgroupManagerDevImpl cant be initialized"+e.getMessage());
                            instance = new DspWorkgroupManager();
                        }
                    } else {
                        instance = new DspWorkgroupManager();
                    }
                }
            }
        }
        return instance;
    }
        
    
    /**
     * Validates a new workgroup description in a fixed order: details present, name present, at
     * most 99 characters, not an IPv4 address, credentials present when required, not a duplicate,
     * and a successful host check. Only then does it persist the rows and start a discovery run.
     * Each failure throws, so nothing is written unless every check passes. Some exceptions carry
     * a bare resource key and others carry text already resolved through rb. The returned status
     * object is always empty.
     */
    protected JSONObject addWorkgroup(JSONObject workgroupDetail) throws Exception {
        JSONObject status = new JSONObject();
        final AdapterI18NBase rb = I18NUtils.getInstance();
        String serverName = "";
        String userName = "";
        String password = "";

        Boolean isAuthenticationRequired = Boolean.FALSE;
        Properties prop = new Properties();
        if (workgroupDetail == null) {
            throw new Exception("fap.workgroup.workgroup_details_empty");
        }
    
        if (workgroupDetail.has("WORKGROUP_NAME")) {
            serverName = workgroupDetail.get("WORKGROUP_NAME").toString();
            // The limit applies to the trimmed name, so a 101-character value with two surrounding
            // spaces passes, while the untrimmed value is the one stored.
            if (serverName.trim().length() > 99) {
                throw new Exception("dsp.workgroup_configuration_host_name_max_size");
            }

            if (!isValid(serverName)) {
                throw new Exception("fap.workgroup.workgroup_name_cant_be_ip");
            }
        } else {
            throw new Exception("fap.workgroup.workgroup_name_empty");
        }
        
        if (workgroupDetail.has("IS_AUTHENTICATION_REQUIRED")) {
            isAuthenticationRequired = workgroupDetail.getBoolean("IS_AUTHENTICATION_REQUIRED");
        }
        
        // When authentication is not required, the user name and password keep their empty-string
        // defaults and the presence checks are skipped entirely.
        if (isAuthenticationRequired && workgroupDetail.has("USER_NAME")) {
            userName = workgroupDetail.get("USER_NAME").toString();
            if (userName.trim().length() > 99) {
                throw new Exception("dsp.workgroup_configuration_user_name_max_size");
            }
            // Copies the raw user name into the JSON under USER_DISTINGUISHED_NAME, because the
            // workstation probe further down receives this same JSON object.
            workgroupDetail.put("USER_DISTINGUISHED_NAME", userName);
        } else if (isAuthenticationRequired) {
            throw new Exception(rb.getString("fap.workgroup.user_name_empty") + " -" + serverName);
        }

        if (isAuthenticationRequired && workgroupDetail.has("PASSWORD")) {
            password = workgroupDetail.get("PASSWORD").toString();
            if (password.trim().length() > 99) {
                throw new Exception("dsp.workgroup_configuration_password_max_size");
            }
        } else if (isAuthenticationRequired) {
            throw new Exception(rb.getString("fap.workgroup.password_name_empty") + " -" + serverName);
        }

        // The Properties built here are what later steps read: validateWorkgroup uses the name and
        // credentials, and addWorkgroupDetails parses IS_AUTHENTICATION_REQUIRED from the
        // "true"/"false" string stored here.
        prop.put("WORKGROUP_NAME", serverName);
        prop.put("USER_NAME", userName);
        prop.put("PASSWORD", password);
        prop.put("IS_AUTHENTICATION_REQUIRED", isAuthenticationRequired.toString());
        prop.put("IS_DEFAULT_DOMAIN", Boolean.FALSE);

        Long workgroupID = null;
        if (prop.get("WORKGROUP_NAME") != null) {
            // Duplicate detection is an exact equality match on WORKGROUP_NAME against the stored
            // configuration rows, run before any network verification.
            String duplicateWorkgroupName = checkWorkgroupExist((String) prop.get("WORKGROUP_NAME"));
            if (duplicateWorkgroupName != null) {
                throw new Exception(rb.getString("dsp.workgroup.workgroup_already_added"));
            }
        }
        // validateWorkgroup either returns true or throws, so this block runs on every path that
        // gets past the check.
        if (validateWorkgroup(prop)) {
            workgroupDetail.put("SERVER_NAME", serverName);
            // Normalizes USER_NAME and fills USER_DISTINGUISHED_NAME and USER_DOMAIN_NAME in prop.
            // The same object is returned, so workgroupProp and prop refer to one Properties
            // instance.
            Properties workgroupProp = getWorkgroupDetail(prop, true);
            // Probes the host with the JSON details; the result decides the source type stored by
            // addWorkgroupDetails and supplies the OS text that addComputerEntry writes.
            JSONObject workGroupMap = (JSONObject) AgentInstallerUtil.isWorkgroupWorkStation(workgroupDetail);
            workgroupProp.put("IS_WORKSTATION", workGroupMap.getBoolean("isWorkstation"));
            workgroupProp.put("OS", workGroupMap.getString("OS"));
            // Persists the source, configuration, optional credentials and computer rows, and
            // writes the generated workgroupID and sourceID back into workgroupProp for the lines
            // below.
            addWorkgroupDetails(workgroupProp, true);
            Long wgWsID = (Long) workgroupProp.get("workgroupID");
            Long sourceID = (Long) workgroupProp.get("sourceID");
            if(wgWsID != null) {
                final ArrayList objectType = new ArrayList();
                objectType.add("Group");
                objectType.add("Users");
                Hashtable props = new Hashtable();
                props.put("actionList",objectType);
                // Starts processing for the new source under an id taken from the current time in
                // milliseconds, asking for the Group and Users object types.
                ServerProcess.getInstance().process(Long.valueOf(System.currentTimeMillis()).toString(), sourceID, 1l, "add", props);
            } else {
               throw new Exception (rb.getString("dsp.workgroup.Problem_while_Adding_WorkgroupDetails"));
            }
        }
        return status;
    }

    /**
     * Returns the stored name of a configuration row whose WORKGROUP_NAME equals the argument, or
     * null when none matches. Lookup errors are printed and also yield null, so an unreadable
     * table is treated as "no duplicate".
     */
    private String checkWorkgroupExist(String workgroupName) {
        String name = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("DspWorkgroupConfiguration", "WORKGROUP_NAME"), workgroupName, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("DspWorkgroupConfiguration", crit);
            if(!dataObject.isEmpty()){
                Row r = dataObject.getFirstRow("DspWorkgroupConfiguration");
                name = (String) r.get("WORKGROUP_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Copies the credentials and passes the workgroup name as server, domain and user-domain name
     * to ADHandler.verifyServer. It throws when verification fails, so callers only ever see a
     * return value of true.
     */
    private Boolean validateWorkgroup(Properties prop) throws Exception {
        JSONObject server_data = new JSONObject();
        if (prop.get("PASSWORD") != null) {
            server_data.put("PASSWORD", prop.get("PASSWORD"));
        }

        if (prop.get("USER_NAME") != null) {
            server_data.put("USER_NAME", prop.get("USER_NAME"));
        }
        server_data.put("SERVER_NAME", prop.get("WORKGROUP_NAME"));
        server_data.put("DOMAIN_NAME", prop.get("WORKGROUP_NAME"));
        server_data.put("USER_DOMAIN_NAME", prop.get("WORKGROUP_NAME"));

        //Verify server with credentials
        Boolean valid = ADHandler.verifyServer(server_data);
        if (!valid) {
            throw new Exception("fap.workgroup.mismatched_data");
        }
        return valid;
    }
    
    /**
     * Inserts the DspComputerGeneralDetails row for a workgroup host. NAME, COMMON_NAME and
     * CANONICAL_NAME are all the workgroup name, and synthetic GUID and SID strings are built from
     * it. For example, WG1 gets OBJECT_GUID WG1_WORKGROUP_GUID, which matches the GUID on its
     * configuration row.
     */
    private void addComputerEntry(Long sourceID, String serverName, Properties prop) throws DataAccessException {
        Row row = new Row("DspComputerGeneralDetails");
        row.set("NAME", serverName);
        row.set("COMMON_NAME", serverName);
        row.set("CANONICAL_NAME", serverName);
        row.set("OBJECT_GUID", serverName + "_WORKGROUP_GUID");
        row.set("SID_STRING", serverName + "_WORKGROUP_SID");
        row.set("SOURCE_ID", sourceID);
        
        Criteria cri = new Criteria(Column.getColumn("DspWorkgroupConfiguration", "SOURCE_ID"), sourceID, 0);
        // Matches configuration rows with this SOURCE_ID and a WORKGROUP_ID that is not null, i.e.
        // the row addWorkgroupDetails has just inserted for the source.
        Criteria wrkStationCriteria = cri.and(new Criteria(Column.getColumn("DspWorkgroupConfiguration", "WORKGROUP_ID"), null, 1));
        DataObject wrkStationDObj = CommonUtil.getPersistence().get("DspWorkgroupConfiguration", wrkStationCriteria);
        Row r = wrkStationDObj.getRow("DspWorkgroupConfiguration");
        DataObject dObj = new WritableDataObject();
	        // OPERATING_SYSTEM is set only when that configuration row is found. In that case prop
	        // must contain "OS", which addWorkgroup always supplies from the workstation probe.
	        if(r!=null){
	            row.set("OPERATING_SYSTEM", prop.get("OS").toString());
	        }
        dObj.addRow(row);
        CommonUtil.getPersistence().add(dObj);
    }

    /**
     * Changes an existing workgroup identified by WORKGROUP_ID. Credentials must be present when
     * authentication is required, and the host is re-verified before any write. Unlike
     * addWorkgroup, it applies no length, address-form or duplicate checks. The stored name is not
     * changed; only the status, the authentication flag and the credentials are updated.
     */
    protected JSONObject updateWorkgroup(JSONObject workgroupDetail) throws Exception {
        JSONObject status = new JSONObject();
        final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String serverName = "";
        String userName = "";
        String password = "";
        Long workgroupID = null;

        Boolean isAuthenticationRequired = Boolean.FALSE;
        Properties prop = new Properties();
        if (workgroupDetail == null) {
            throw new Exception(rb.getString("fap.workgroup.workgroup_details_empty"));
        }
        if (workgroupDetail.has("WORKGROUP_ID")) {
            workgroupID = workgroupDetail.getLong("WORKGROUP_ID");
        } else {
            throw new Exception("workgroup Id is empty");
        }

        if (workgroupDetail.has("WORKGROUP_NAME")) {
            serverName = workgroupDetail.get("WORKGROUP_NAME").toString();
        }

        if (workgroupDetail.has("IS_AUTHENTICATION_REQUIRED")) {
            isAuthenticationRequired = workgroupDetail.getBoolean("IS_AUTHENTICATION_REQUIRED");
        }
        
        if (isAuthenticationRequired && workgroupDetail.has("USER_NAME")) {
            userName = workgroupDetail.get("USER_NAME").toString();
        } else if (isAuthenticationRequired) {
            throw new Exception(rb.getString("fap.workgroup.user_name_empty") + " -" + serverName);
        }

        if (isAuthenticationRequired && workgroupDetail.has("PASSWORD")) {
            password = workgroupDetail.get("PASSWORD").toString();
        } else if (isAuthenticationRequired) {
            throw new Exception(rb.getString("fap.workgroup.password_name_empty") + " -" + serverName);
        }

        prop.put("WORKGROUP_NAME", serverName);
        prop.put("USER_NAME", userName);
        prop.put("PASSWORD", password);
        prop.put("IS_AUTHENTICATION_REQUIRED", isAuthenticationRequired.toString());
        prop.put("IS_DEFAULT_DOMAIN", Boolean.FALSE);

        // A failed verification throws here, before getWorkgroupDetail or any database update
        // runs.
        validateWorkgroup(prop);
        Properties domainProperty = getWorkgroupDetail(prop, true);
        updateWorkgroupDetails(domainProperty, workgroupID, true);

        return status;
    }
    
    public Properties getWorkgroupDetail(Properties workgroupDetail, boolean contextValues) throws Exception {
        NativeError nativeError = new NativeError();
        final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String userDomain;
        String userName = "";
        String userDNName = (String) workgroupDetail.get("USER_NAME");
        userDomain = (String) workgroupDetail.get("WORKGROUP_NAME");
        if (userDNName != null) {
            if (userDNName.contains("@")) {
                //UserName is Email style
                int pos = userDNName.indexOf('@');
                userName = userDNName.substring(0, pos);
                // The domain is everything after the first @; any later @ characters stay in the
                // domain part.
                userDomain = userDNName.substring(pos + 1, userDNName.length());
                workgroupDetail.put("USER_DISTINGUISHED_NAME", userDNName);
                workgroupDetail.put("USER_NAME", userName);
            } else if (userDNName.contains("\\")) {
                //UserName is domain\\user style
                int pos = userDNName.indexOf('\\');
                userDomain = userDNName.substring(0, pos);
                userName = userDNName.substring(pos + 1, userDNName.length());
                // Rebuilds the distinguished name from the split parts, so only the first
                // backslash separates domain and user.
                userDNName = userDomain + "\\" + userName;
                workgroupDetail.put("USER_DISTINGUISHED_NAME", userDNName);
                workgroupDetail.put("USER_NAME", userName);
            } else {
                //Username is Simple style
                workgroupDetail.put("USER_DISTINGUISHED_NAME", userDNName);
                workgroupDetail.put("USER_NAME", userDNName);
            }
        }
        workgroupDetail.put("USER_DOMAIN_NAME", userDomain);
        Properties details = new Properties();
        workgroupDetail.putAll(details);
        String domainName = (String) workgroupDetail.get("DOMAIN_NAME");
        // A null result means no error is recorded for the domain, which is the case that sets
        // MESSAGE to Success.
        Hashtable domainError = nativeError.getError(domainName);
        ArrayList<String> props_list = new ArrayList<String>();
        ArrayList<String> classNames_list = new ArrayList<String>();
        if (domainError != null) {
            String mess = (String) domainError.get("ERROR_SEVERITY");
            String level = (String) domainError.get("ERROR_MESSAGE");
            if (mess.equals("SEVERE")) {
                if (contextValues) {
                    // The message value is treated as a resource key and resolved before it is
                    // thrown, so the exception text is localized.
                    level = rb.getString(level);
                    String errorCode = (String) domainError.get("ERROR_CODE");
                    if(errorCode.equalsIgnoreCase("8007203a")){//No-i18n
                        // error 8007203a gets its own message naming the domain
                        mess = rb.handleGetObject("fap.DomainHandler.8007203a_error_code_text", new String[]{domainName});
                        throw new Exception(mess);
                    }
                    else
                        throw new Exception(level);
                } else {
                    // With contextValues false a SEVERE error does not abort; the caller has to
                    // inspect MESSAGE instead.
                    workgroupDetail.put("MESSAGE", level);
                }
            } else {
                workgroupDetail.put("MESSAGE", level);
            }
        } else {
            workgroupDetail.put("MESSAGE", "Success");
        }
        String passWord = (String) workgroupDetail.get("PASSWORD");
        if (passWord != null) {
            workgroupDetail.put("PASSWORD", passWord);
        }
        
        return workgroupDetail;
    }
    
    /**
     * Builds a DspSources row and a DspWorkgroupConfiguration row in one DataObject and persists
     * them together. It then stores the generated ids in prop as sourceID and workgroupID, saves
     * credentials when required, and adds the computer entry. prop must contain
     * IS_AUTHENTICATION_REQUIRED, or the string comparison fails with a null dereference.
     */
    private Boolean addWorkgroupDetails(Properties prop, boolean... flags) throws Exception {
        Boolean added = false;

        String workgroupName = prop.getProperty("WORKGROUP_NAME");
        Boolean authenticationRequired = prop.getProperty("IS_AUTHENTICATION_REQUIRED").equals("true") ? true : false;
        String userName = prop.getProperty("USER_DISTINGUISHED_NAME");
        String password = prop.getProperty("PASSWORD");
        Boolean isDefaultWorkgroup = (Boolean) prop.get("IS_DEFAULT_DOMAIN");
        Boolean isWorkstation = false;

        DataObject dataObject = new WritableDataObject();

        Row sourceRow = new Row("DspSources");
        if (prop.containsKey("IS_WORKSTATION")) {
            isWorkstation = (Boolean) prop.get("IS_WORKSTATION");
        }

        // A host reported as a workstation gets the WORKGROUP_WORKSTATION source type; a missing
        // IS_WORKSTATION entry counts as false and gives WORKGROUP.
        if (isWorkstation) {
            sourceRow.set("SOURCE_TYPE_ID", DspSourceConstants.SourceType.WORKGROUP_WORKSTATION);
        } else {
            sourceRow.set("SOURCE_TYPE_ID", DspSourceConstants.SourceType.WORKGROUP);
        }
        sourceRow.set("SOURCE_NAME", workgroupName);
        dataObject.addRow(sourceRow);

        Row row = new Row("DspWorkgroupConfiguration");
        // Links the configuration row to the source row through the SOURCE_ID value taken from the
        // source row in the same DataObject, before either row is persisted.
        row.set("SOURCE_ID", sourceRow.get("SOURCE_ID"));
        row.set("WORKGROUP_NAME", workgroupName);
        row.set("IS_DEFAULT_WORKGROUP", isDefaultWorkgroup == null ? Boolean.FALSE : isDefaultWorkgroup);
        row.set("STATUS_MESSAGE", prop.getProperty("STATUS_MESSAGE"));
        row.set("IS_AUTHENTICATION_REQUIRED", authenticationRequired);
        row.set("IS_WORKSTATION", isWorkstation);
        ArrayList<String> attributeList = new ArrayList<>();
        attributeList.add("objectSID");
        attributeList.add("objectGUID");
        attributeList.add("distinguishedName");
        attributeList.add("canonicalName");
        // The synthetic GUID is the same string addComputerEntry stores, and
        // updateAllWorkgroupOSTypes joins the two tables on it.
        row.set("OBJECT_GUID",workgroupName + "_WORKGROUP_GUID");
        dataObject.addRow(row);
        CommonUtil.getPersistence().add(dataObject);
        // The generated ids are read back from the row objects after the add, so they are only
        // valid once the persistence call has returned.
        Long sourceID = (Long) sourceRow.getLong("SOURCE_ID");
        prop.put("sourceID", sourceID);
        prop.put("workgroupID", row.getLong("WORKGROUP_ID"));
        // Credentials are written before the computer entry, so a failure while adding the
        // computer row happens after the source, configuration and credential rows already exist.
        if (authenticationRequired != null && authenticationRequired) {
            JSONObject otherInfo = new JSONObject();
            otherInfo.put("WORKGROUP_NAME", workgroupName);
            getCredentialId(userName, password, otherInfo, sourceID);
        }
        addComputerEntry(sourceID, workgroupName, prop);
        return added;
    }

    /**
     * Loads the configuration row by WORKGROUP_ID; when none exists, nothing is written and false
     * is returned. Otherwise it updates the status and the authentication flag. It then inserts or
     * updates credentials when authentication is on, deletes them when it is off, and finally
     * clears the thread mapping that ExecutionThreadHandler keeps for the source.
     */
    private Boolean updateWorkgroupDetails(Properties prop, Long workgroupID, boolean... flags) throws Exception {
        boolean updated = false;
        String workgroupName = prop.getProperty("WORKGROUP_NAME");
        Boolean authenticationRequired = prop.getProperty("IS_AUTHENTICATION_REQUIRED").equals("true") ? true : false;
        String userName = prop.getProperty("USER_DISTINGUISHED_NAME");
        String password = prop.getProperty("PASSWORD");
        Criteria criteria = new Criteria(Column.getColumn("DspWorkgroupConfiguration", "WORKGROUP_ID"), workgroupID, 0);
        DataObject dataObject = CommonUtil.getPersistence().get("DspWorkgroupConfiguration", criteria);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getRow("DspWorkgroupConfiguration");
            // Compares the requested id with the WORKGROUP_ID of the row loaded by that id, and
            // throws when they differ.
            if (!workgroupID.equals(row.get("WORKGROUP_ID"))) {
                throw new Exception("Object GUID of domain not match with the updated domain GUID");
            }
            row.set("STATUS_MESSAGE", prop.getProperty("STATUS_MESSAGE"));
            row.set("IS_AUTHENTICATION_REQUIRED", authenticationRequired);

            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
          
            if (authenticationRequired != null && authenticationRequired) {
                JSONObject otherInfo = new JSONObject();
                otherInfo.put("WORKGROUP_NAME", workgroupName);
                getCredentialId(userName, password, otherInfo, (Long) row.get("SOURCE_ID"));
            } else {
                deleteCredential((Long) row.get("SOURCE_ID"));
            }
            // Runs on both credential branches, so the next use of this source starts without the
            // previous thread mapping.
            ExecutionThreadHandler.getHandler().removeThreadDomainMapping((Long) row.get("SOURCE_ID"));
        }
        return updated;
    }
    
    /**
     * Deletes every DspCredentials row whose SOURCE_ID equals the argument; with no matching rows
     * it leaves the table unchanged.
     */
    private void deleteCredential(Long sourceID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DspCredentials", "SOURCE_ID"), sourceID, 0);
        CommonUtil.getPersistence().delete(criteria);
    }

    /**
     * Works as an upsert keyed by SOURCE_ID. With no credentials row for the source it adds one;
     * otherwise it overwrites the user, password and OTHER_INFO of the first row. OTHER_INFO holds
     * the JSON text, or null when no JSON is given. It returns the row's CREDENTIAL_ID, or -1 when
     * a DataAccessException occurs, which is logged at INFO rather than rethrown.
     */
    private static Long getCredentialId(String username, String password, JSONObject otherInfo, Long sourceId) {
        Long result = -1l;
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspCredentials", "SOURCE_ID"), sourceId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("DspCredentials", criteria);
            if (dataObject.isEmpty()) {
                dataObject = new WritableDataObject();
                Row row = new Row("DspCredentials");
                row.set("SOURCE_ID", sourceId);
                row.set("USER_NAME", username);
                row.set("PASSWORD", password);
                row.set("OTHER_INFO", (otherInfo != null ? otherInfo.toString() : null));
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);
                result = (Long) row.get("CREDENTIAL_ID");
            } else {
                Row row = dataObject.getFirstRow("DspCredentials");
                row.set("USER_NAME", username);
                row.set("PASSWORD", password);
                row.set("OTHER_INFO", (otherInfo != null ? otherInfo.toString() : null));
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
                result = (Long) row.get("CREDENTIAL_ID");
            }
        } catch (DataAccessException e) {
            logger.log(Level.INFO, e.getMessage());
        }
        return result;
    }

    /**
     * Returns a JSON object with one key per requested attribute. Each value is the first value
     * found for that attribute on the domain object, or JSONObject.NULL when nothing was found.
     */
    private JSONObject getDomainAttributeDetails(Properties prop, ArrayList<String> attributeList) throws Exception {
        JSONObject attributeDetails = new JSONObject();
        String objectSID = "";
        String objectGUID = "";

        for (int index = 0; index < attributeList.size(); index++) {
            // Seeding every key with JSONObject.NULL keeps all requested keys present even when
            // the lookup returns nothing, since JSONObject drops keys whose value is a plain null.
            attributeDetails.put(attributeList.get(index), JSONObject.NULL);
        }

        // Get domainObject with the requested attributes
        ArrayList domainPropsList = ADHandler.getDomainObjectProps(prop, attributeList, "(objectClass=domainDNS)");
        if (domainPropsList != null && !domainPropsList.isEmpty()) {
            Properties properties = (Properties) domainPropsList.get(0);
            ArrayList<String> sidList = (ArrayList) properties.get("objectSID");
            if (sidList != null && !sidList.isEmpty()) {
                objectSID = sidList.get(0);
                attributeDetails.put("objectSID", objectSID);
            }
            ArrayList<String> guidList = (ArrayList) properties.get("objectGUID");
            if (guidList != null && !guidList.isEmpty()) {
                objectGUID = guidList.get(0);
                attributeDetails.put("objectGUID", objectGUID);
            }
            ArrayList dnList = (ArrayList) properties.get("distinguishedName");
            if (dnList != null && !dnList.isEmpty()) {
                attributeDetails.put("distinguishedName", dnList.get(0));
            }
            ArrayList canonList = (ArrayList) properties.get("canonicalName");
            if (canonList != null && !canonList.isEmpty()) {
                attributeDetails.put("canonicalName", canonList.get(0));
            }
        } 
        return attributeDetails;
    }
    
    /**
     * Reads every configuration row (a null criteria applies no filter) into its own map of
     * authentication flag, name, id and GUID. It returns an empty list when the table is empty,
     * and credentials are never included.
     */
    public List<HashMap<Object , Object>> getWorkgroupConfigurations() throws Exception {
        List<HashMap<Object , Object>> details = new LinkedList<>();
        DataObject dObj = CommonUtil.getPersistence().get("DspWorkgroupConfiguration", (Criteria)null);
        if(!dObj.isEmpty()){
            Iterator<Row> iter = dObj.getRows("DspWorkgroupConfiguration");
            while(iter.hasNext()){
                Row row = iter.next();
                HashMap<Object , Object> detail = new HashMap<>();
                detail.put("IS_AUTHENTICATION_REQUIRED", row.get("IS_AUTHENTICATION_REQUIRED"));
                detail.put("WORKGROUP_NAME", row.get("WORKGROUP_NAME"));
                detail.put("WORKGROUP_ID", row.get("WORKGROUP_ID"));
                detail.put("OBJECT_GUID", row.get("OBJECT_GUID"));
                details.add(detail);
            }
        }
        return details;
    }

    /**
     * Maps a stored OBJECT_GUID, such as WG1_WORKGROUP_GUID, back to its SOURCE_ID, or returns
     * null when no configuration row has that GUID.
     */
    public Long getSourceIdFromGUID(String guid) throws Exception {
        Long sourceID = null;
        Criteria criteria = new Criteria(Column.getColumn("DspWorkgroupConfiguration", "OBJECT_GUID"), guid, 0);
        DataObject dObj = CommonUtil.getPersistence().get("DspWorkgroupConfiguration", criteria);
        if(!dObj.isEmpty()){
        Row row = dObj.getRow("DspWorkgroupConfiguration");
            sourceID = (Long) row.get("SOURCE_ID");
        }
        return sourceID;
    }

    /**
     * Deletion goes through DspSourceManager.deleteSource for the row's SOURCE_ID. The result is
     * TRUE whether or not a row with this id existed.
     */
    public Boolean deleteWorkgroup(Long workgroupID) throws Exception {
        Boolean status = Boolean.TRUE;
        Criteria criteria = new Criteria(Column.getColumn("DspWorkgroupConfiguration", "WORKGROUP_ID"), workgroupID, 0);
        DataObject dObj = CommonUtil.getPersistence().get("DspWorkgroupConfiguration", criteria);
        if(!dObj.isEmpty()){
        Row row = dObj.getRow("DspWorkgroupConfiguration");
            Long sourceID = (Long)row.get("SOURCE_ID");    
            DspSourceManager.getInstance().deleteSource(sourceID);
        }
        return status;
    }
    
/**
 * Returns one workgroup's authentication flag, name, id and user name, or an empty map when the id
 * is unknown. The password is always returned as an empty string, and the user name is filled only
 * when a credentials row exists and authentication is on.
 */
public HashMap<Object , Object> getWorkgroupConfiguration(Long workgroupID) throws Exception {
        HashMap<Object , Object> detail = new HashMap<>();
        Criteria criteria = new Criteria(Column.getColumn("DspWorkgroupConfiguration", "WORKGROUP_ID"), workgroupID, 0);
        // The sources table is joined with type 2 and the credentials table with type 1. Because
        // of the credentials join type, a workgroup without a credentials row can still come back,
        // and credRow is then null.
        Join join = new Join("DspWorkgroupConfiguration", "DspSources", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, 2);
        Join credJoin = new Join("DspSources", "DspCredentials", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, 1);
        SelectQuery selectquery = new SelectQueryImpl(Table.getTable("DspWorkgroupConfiguration"));
        selectquery.addJoin(join);
        selectquery.addJoin(credJoin);
        selectquery.setCriteria(criteria);
        selectquery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dObj = CommonUtil.getPersistence().get(selectquery);
        if(!dObj.isEmpty()){
            Row row = dObj.getRow("DspWorkgroupConfiguration");
            detail.put("IS_AUTHENTICATION_REQUIRED", row.get("IS_AUTHENTICATION_REQUIRED"));
            detail.put("WORKGROUP_NAME", row.get("WORKGROUP_NAME"));
            detail.put("WORKGROUP_ID", row.get("WORKGROUP_ID"));
            // Picks the credentials row for this workgroup's SOURCE_ID out of the joined result,
            // rather than running a second query.
            criteria = new Criteria(Column.getColumn("DspCredentials", "SOURCE_ID"), row.get("SOURCE_ID"), 0);
            Row credRow = dObj.getRow("DspCredentials", criteria);
            if(credRow!=null && (Boolean)row.get("IS_AUTHENTICATION_REQUIRED")){
                detail.put("USER_NAME", credRow.get("USER_NAME"));
                detail.put("PASSWORD", "");
            }
            else
            {
                detail.put("USER_NAME", "");
                detail.put("PASSWORD", "");
            }
        }
        return detail;
    }
    
    /**
     * For each configured workgroup it probes the host with its stored credentials. It writes the
     * reported OS into the computer row when none is stored yet, and marks the workgroup as a
     * workstation when the OS text lacks "Server". Each successful probe raises flag by one. The
     * system parameter is written only when every counted workgroup answered. Failures are printed
     * and never propagate.
     */
    public void updateAllWorkgroupOSTypes() {
        JSONObject workgroupDetail = new JSONObject();
        String serverName = "";
        String userName = "";
        String password = "";       
        
                
        try {
            Row row;
            JSONObject workGroupMap;
            Row mappingRow;
            int flag = 0;
            // The count is taken before the loop and is compared with the number of probes that
            // returned an OS.
            int count = getWGWSCount();
            
            SelectQuery configuredWgWsQuery = new SelectQueryImpl(Table.getTable("DspWorkgroupConfiguration"));
            Join join = new Join("DspWorkgroupConfiguration", "DspCredentials", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, 1);
            // Joins computer details on OBJECT_GUID, which matches because both tables store the
            // same name-based GUID for a workgroup.
            Join osTypeJoin = new Join("DspWorkgroupConfiguration", "DspComputerGeneralDetails", new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);
            configuredWgWsQuery.addSelectColumn(Column.getColumn((String) null, "*"));
            configuredWgWsQuery.addJoin(join);
            configuredWgWsQuery.addJoin(osTypeJoin);
            
            DataObject fsObj = CommonUtil.getPersistence().get(configuredWgWsQuery);
            // workgroupDetail is one JSON object reused for every row; each of its four keys is
            // overwritten on each pass.
            for (Iterator rowIterator = fsObj.getRows("DspWorkgroupConfiguration"); rowIterator.hasNext(); ) {
                Row serverRow = (Row) rowIterator.next();
                Criteria agentMapping = new Criteria(Column.getColumn("DspCredentials", "SOURCE_ID"), serverRow.get("SOURCE_ID"), 0);
                mappingRow = fsObj.getRow("DspCredentials", agentMapping);
                
                // credentials of one workgroup must not be reused for the next
                userName = "";
                password = "";
                if(mappingRow != null) {
                   userName = mappingRow.get("USER_NAME").toString();
                   password = mappingRow.get("PASSWORD").toString();
                }
                
                serverName = serverRow.get("WORKGROUP_NAME").toString();
                
                workgroupDetail.put("SERVER_NAME", serverName);
                workgroupDetail.put("USER_NAME", userName);
                workgroupDetail.put("USER_DISTINGUISHED_NAME", userName);
                workgroupDetail.put("PASSWORD", password);

                logger.log(Level.INFO, "Before Workgroup Workstation Check ...");
                // Reset before each probe, so a failed probe leaves null and never reuses the
                // previous workgroup's OS.
                workGroupMap = null;
            try {
                workGroupMap = (JSONObject) AgentInstallerUtil.isWorkgroupWorkStation(workgroupDetail);
                if(workGroupMap.has("OS")) {
                    ++flag;
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
                Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), serverRow.get("OBJECT_GUID"), 0);                               
                row = fsObj.getRow("DspComputerGeneralDetails", criteria);
                String osType = row.getString("OPERATING_SYSTEM");
                // Only computer rows without a stored OS are updated; rows that already have one
                // are left unchanged even if the host now reports something else.
                if(osType == null) {                                     
                    Criteria compCri = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), serverRow.get("OBJECT_GUID"), 0);
                    // Fetches the computer row again in its own DataObject, which is the object
                    // that gets updated and persisted.
                    DataObject compDObj = CommonUtil.getPersistence().get("DspComputerGeneralDetails", compCri);
                    if (!compDObj.isEmpty() && workGroupMap != null && workGroupMap.has("OS")) {
                        try{
                            Row compRow = compDObj.getRow("DspComputerGeneralDetails");
                            compRow.set("OPERATING_SYSTEM", workGroupMap.getString("OS"));
                            compDObj.updateRow(compRow);
                            CommonUtil.getPersistence().update(compDObj);
                            
                            // Any OS text without the substring Server marks the workgroup as a
                            // workstation; text containing Server leaves IS_WORKSTATION as stored.
                            if(!workGroupMap.getString("OS").contains("Server")) {
                                Criteria updateCriteria = new Criteria(new Column("DspWorkgroupConfiguration", "OBJECT_GUID"), serverRow.get("OBJECT_GUID"), 0);
                                UpdateQuery updateQuery = (UpdateQuery) new UpdateQueryImpl("DspWorkgroupConfiguration");
                                updateQuery.setCriteria(updateCriteria);
                                updateQuery.setUpdateColumn("IS_WORKSTATION", true);
                                CommonUtil.getPersistence().update(updateQuery);
                                logger.log(Level.INFO, "Is Workstatino column updated in DSPWORKGROUPCONFIGURATION.TABLE");
                            }
                                                 
                            logger.log(Level.INFO, "Os type for {0} is updated to {1}", new String[]{(String) compRow.get("NAME"), workGroupMap.getString("OS")});                           
                        }catch(DataAccessException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
            logger.log(Level.INFO, "Inside updateAllWorkgroupOSTypes(), Flag : {0}, Count : {1}", new Object[]{flag, count});
            
        // Example: with three configured workgroups and three probes that returned an OS, the flag
        // row is written; with two of three it is not, and a later run tries again. An empty table
        // never writes it.
        if(count != 0 && flag == count) updateSysParamsForOSType();                        
        
        } catch (DataAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Adds a DspSystemParams row named UPDATED_OS_TYPES with value true. It always inserts rather
     * than updates, and any failure is only logged and printed.
     */
    private static void updateSysParamsForOSType() {
        try {            
            logger.log(Level.INFO, "Inside updateSysParamsForOSType()");
            DataObject sysDO = new WritableDataObject();
            Row r = new Row("DspSystemParams");
            r.set("PARAM_NAME", "UPDATED_OS_TYPES");
            r.set("PARAM_VALUE", true);
            sysDO.addRow(r);
            CommonUtil.getPersistence().add(sysDO);
            logger.log(Level.INFO, "Workgroup Workstation OS Type details added in DSPSYSTEMPARAMS");            
        } catch (Exception ex) {
            logger.log(Level.INFO, "Failed to add Workgroup Workstation OS Type details in DSPSYSTEMPARAMS");
            ex.printStackTrace();
        }
    }
    
    /**
     * Reports whether the UPDATED_OS_TYPES parameter exists and its first row's value parses as
     * true. With no such row it returns false; parseBoolean turns any text other than a
     * case-insensitive true, including null, into false.
     */
    public static boolean isWgOSTypeUpdated() throws DataAccessException {
        logger.log(Level.INFO, "Inside isWgOSTypeUpdated()");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("DspSystemParams"));
        Criteria crit = new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"),"UPDATED_OS_TYPES", 0);
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("DspSystemParams", "*"));
        DataObject dataObj = CommonUtil.getPersistence().get(sq);
        if(!dataObj.isEmpty()){
            Row row = dataObj.getFirstRow("DspSystemParams");
            return Boolean.parseBoolean((String)row.get("PARAM_VALUE"));
        }
        return false;
    }
    
    /**
     * Counts configuration rows that have a WORKGROUP_ID, using a COUNT select run through
     * QueryUtil.getCount.
     */
    public static int getWGWSCount() {
        logger.log(Level.INFO, "Inside getWGWSCount()");
        SelectQuery wsQuery = new SelectQueryImpl(Table.getTable("DspWorkgroupConfiguration"));
        Criteria crit = new Criteria(Column.getColumn("DspWorkgroupConfiguration", "WORKGROUP_ID"), null, 1);
        wsQuery.setCriteria(crit);
        wsQuery.addSelectColumn(new Column("DspWorkgroupConfiguration", "WORKGROUP_ID").count());
        int count = QueryUtil.getCount(wsQuery);
        logger.log(Level.INFO, "Count : {0}",  count);
        return count;        
    }
    
    private boolean isValid(String hostName) {

        String regex = "\\b((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.|$)){4}\\b";
        // Both values are joined into one string and passed as a single argument, so the {1}
        // placeholder in the pattern is not filled.
        logger.log(Level.INFO, "HostName.matches(regex) : {0}  {1}", new Object[]{hostName.matches(regex) + "  " + !(hostName.matches(regex))});
        return !(hostName.matches(regex));

    }
    
    /**
     * Collects the SOURCE_ID of every configuration row flagged IS_WORKSTATION true, in the order
     * the rows are returned, and returns an empty list when none is flagged.
     */
    public ArrayList<Long> getWgWsSourceDetail() throws Exception {
        ArrayList<Long> sourceIDArr = new ArrayList();
        
        Criteria crit = new Criteria(Column.getColumn("DspWorkgroupConfiguration", "IS_WORKSTATION"), Boolean.TRUE, 0);
        
        DataObject workGroupCritObj = CommonUtil.getPersistence().get("DspWorkgroupConfiguration", crit);
        for(Iterator workGroupIterator = workGroupCritObj.getRows("DspWorkgroupConfiguration");workGroupIterator.hasNext();) {
            Row r = (Row)workGroupIterator.next();
            sourceIDArr.add(r.getLong("SOURCE_ID"));
        }
        
        return sourceIDArr;
    } 
}
