/*
 * Registers Active Directory style domains as sources. It validates a JSON request, resolves the
 * domain through ADHandler into a Properties bag, and stores a DspSources row with a linked
 * DspDomainConfiguration row. Domain-controller rows go to DspDomainDCConfiguration, and a
 * DspCredentials row keyed by SOURCE_ID is kept when authentication is required. addDomain and
 * updateDomain parse the request the same way, pass the Properties through getDomainDetails, and
 * hand the enriched result to addDomainDetails or updateDomainDetails. Lookup helpers map between
 * name, DOMAIN_ID and SOURCE_ID. deleteDomain removes technicians, the ADS domain entries and the
 * source, then reassigns the default domain when needed.
 */
package com.calvodex.dsp.framework.component.source;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.domain.DomainHandler;
import com.calvodex.dsp.framework.component.domain.DomainProcess;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.technician.TechnicianHandler;
import com.calvodex.dsp.framework.constants.DspSourceConstants;
import com.calvodex.dsp.riskanalysis.datasearch.ExecutionThreadHandler;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.NativeError;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DspDomainManager {

    /**
     * Declared volatile so that a thread passing the unlocked null check in getInstance sees a
     * fully constructed object rather than a partly published one.
     */
    private static volatile DspDomainManager instance = null;
    private static Logger logger = Logger.getLogger(DspDomainManager.class.getName());

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static DspDomainManager getInstance() {
        if (instance == null) {
            synchronized (DspDomainManager.class) {
                if (instance == null) {
                    instance = new DspDomainManager();
                }
            }
        }
        return instance;
    }

    /**
     * Validates the request, resolves it against the directory, rejects domains already
     * configured, writes the ADS and Dsp rows, then starts the domain process and a background
     * sync. The returned JSONObject is always empty; every failure is reported by throwing, and
     * several messages are resource keys rather than text.
     */
    protected JSONObject addDomain(JSONObject domainDetail) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        JSONObject status = new JSONObject();
        String domainName = "";
        String userName = "";
        String password = "";
        ArrayList<String> dcList = new ArrayList<>();
        Boolean isAuthenticationRequired = Boolean.FALSE;
        Properties prop = new Properties();

        if (domainDetail == null) {
            throw new Exception("Domain details is empty");
        }

        if (domainDetail.has("DOMAIN_NAME")) {
            domainName = domainDetail.get("DOMAIN_NAME").toString();

            // The limit is checked on the trimmed value, so a 100-character name fails while
            // padding spaces are not counted, yet the untrimmed name is what gets stored.
            if (domainName.trim().length() > 99) {
                throw new Exception("dsp.domain.domainName_exceed_limit");
            }

            if (domainDetail.has("IS_AUTHENTICATION_REQUIRED")) {
                isAuthenticationRequired = domainDetail.getBoolean("IS_AUTHENTICATION_REQUIRED");
            }

            // Credentials are only read when IS_AUTHENTICATION_REQUIRED is true; otherwise
            // userName and password stay as empty strings and are stored that way.
            if (isAuthenticationRequired && domainDetail.has("USER_DISTINGUISHED_NAME")) {
                userName = domainDetail.get("USER_DISTINGUISHED_NAME").toString();

                if (userName.trim().length() > 99) {
                    throw new Exception("dsp.domain.domainUserName_exceed_limit");
                }

            } else if (isAuthenticationRequired) {
                throw new Exception("user name is Empty for domain -" + domainName);
            }

            if (isAuthenticationRequired && domainDetail.has("PASSWORD")) {
                password = domainDetail.get("PASSWORD").toString();

                if (password.trim().length() > 99) {
                    throw new Exception("dsp.workgroup_configuration_password_max_size");
                }

            } else if (isAuthenticationRequired) {
                throw new Exception("Password is Empty for domain -" + domainName);
            }

            // An empty DCLIST array passes this check and leaves dcList empty; later,
            // addDomainDetails then writes no controller rows.
            if (domainDetail.has("DCLIST")) {

                JSONArray jsonArray = domainDetail.getJSONArray("DCLIST");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String s = jsonArray.get(i).toString();
                    // Strips embedded double quotes from each entry, so a JSON string element
                    // "\"dc1\"" is stored as dc1.
                    s = s.replace("\"", "");
                    dcList.add(s);
                }
            } else {
                throw new Exception("DC List is Empty for domain -" + domainName);
            }
            prop.put("DOMAIN_NAME", domainName);
            prop.put("USER_DISTINGUISHED_NAME", userName);
            prop.put("PASSWORD", password);
            prop.put("IS_AUTHENTICATION_REQUIRED", isAuthenticationRequired.toString());
            prop.put("DCLIST", dcList);
            // The same list is stored under two keys; addDomainDetails reads
            // DOMAIN_CONTROLLER_LIST.
            prop.put("DOMAIN_CONTROLLER_LIST", dcList);
            Long domainId = null;
            // A Boolean object, not a string: addDomainDetails reads it with get, because
            // Properties.getProperty returns null for non-String values.
            prop.put("IS_DEFAULT_DOMAIN", Boolean.FALSE);

            // getDomainDetails fills in and returns the same prop object, and with contextValues
            // true a SEVERE lookup error throws here before anything is written.
            Properties domainProperty = getDomainDetails(prop, true);

            // Neither a DNS name nor a flat name came back, so the directory lookup is treated as
            // failed.
            if (!domainProperty.containsKey("DOMAIN_DNS_NAME") && !domainProperty.containsKey("DOMAIN_FLAT_NAME")) {
                throw new Exception(rb.getString("fap.DomainHandler.Problem_while_Adding_DomainDetails"));
            }
            // DOMAIN_DN is the naming context copied in getDomainDetails; getDomainName matches it
            // against the naming-context and name columns, so any hit means the domain is already
            // configured. A lookup error inside getDomainName yields null and is treated as no
            // duplicate.
            if (domainProperty.get("DOMAIN_DN") != null) {
                String duplicateDomainName = getDomainName((String) domainProperty.get("DOMAIN_DN"));
                if (duplicateDomainName != null) {
                    throw new Exception("fap.configuration.domain.domain_already_added");
                }
            }
            // The ADS table is only added to when the name is missing there; a duplicate-key error
            // is logged and ignored so the Dsp rows are still written, and any other error aborts
            // the add.
            try {
                if (!ADSDomainHandler.checkDomainExists(domainName)) {
                    ADSDomainHandler.addDomainDetails(prop);
                } else {
                    logger.log(Level.INFO, "Domain already present in AdsDomainConfiguration");
                }
            } catch (Exception ex) {
                if (!ex.getMessage().contains("ERROR: duplicate key value violates unique constraint")) {
                    throw ex;
                }
                logger.log(Level.WARNING, "Already a domain with same name present on AdsDomainConfiguration -" + ex.getMessage());
            }
            // Runs whether or not the ADS row was newly added above.
            this.addDomainDetails(domainProperty, true);

            // The id is read back by name after the insert; the source id is looked up from it
            // before the null check below.
            domainId = getDomainIdFromName(domainName);
            Long sourceID = getSourceIDFromDomainID(domainId);
            if (domainId != null) {
                // Passes the current time in milliseconds as a string as the first argument of the
                // process call.
                DomainProcess.getInstance().process(Long.valueOf(System.currentTimeMillis()).toString(), sourceID, 1l, "add", null);
                try {
                    // Publish the domain configuration to the sync subscribers in the background
                    new Thread( new Runnable() {
														@Override public void run() { 

						List<String> modules = new ArrayList<>();
						modules.add("DomainConfiguration");
						DBSyncModulesContainer.publishExistingData(modules.toArray(new String[]{})); 
						DBSynchronizer.syncWithSubscribers(new JSONObject());

                    } } ).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                throw new Exception(rb.getString("fap.DomainHandler.Problem_while_Adding_DomainDetails"));
            }

        } else {
            throw new Exception("Domain name is Empty");
        }

        return status;
    }

    /**
     * Returns the DOMAIN_FLAT_NAME of the row that matches the argument on DOMAIN_NAME,
     * DOMAIN_DNS_NAME or DOMAIN_FLAT_NAME, or null when nothing matches.
     */
    public String getDomainFlatName(String domainName) throws Exception {
        String domainFlatName = null;
        Criteria criteria = new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_NAME"), domainName, 0);
        criteria = criteria.or(new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_DNS_NAME"), domainName, 0));
        criteria = criteria.or(new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_FLAT_NAME"), domainName, 0));
        criteria = criteria.or(new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_NAME"), domainName, 0));
        DataObject dObj = (DataObject) CommonUtil.getPersistence().get("DspDomainConfiguration", criteria);
        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("DspDomainConfiguration");
            domainFlatName = (String) row.get("DOMAIN_FLAT_NAME");
        }
        return domainFlatName;
    }

    /**
     * Parses the request like addDomain but without the length limits or the duplicate check, then
     * rewrites the row for DOMAIN_ID. IS_DEFAULT_DOMAIN is not set here, so an update leaves the
     * default flag as stored. The returned JSONObject is always empty.
     */
    protected JSONObject updateDomain(JSONObject domainDetail) throws Exception {

        JSONObject status = new JSONObject();
        Long domainID = null;
        String domainName = "";
        String userName = "";
        String password = "";
        ArrayList<String> dcList = new ArrayList<String>();
        Boolean isAuthenticationRequired = Boolean.FALSE;
        Properties prop = new Properties();

        if (domainDetail == null) {
            throw new Exception("Domain details is empty");
        }

        if (domainDetail.has("DOMAIN_ID")) {

            domainID = domainDetail.getLong("DOMAIN_ID");

            if (domainDetail.has("DOMAIN_NAME")) {
                domainName = domainDetail.get("DOMAIN_NAME").toString();

                if (domainDetail.has("IS_AUTHENTICATION_REQUIRED")) {
                    isAuthenticationRequired = domainDetail.getBoolean("IS_AUTHENTICATION_REQUIRED");
                }

                if (isAuthenticationRequired && domainDetail.has("USER_DISTINGUISHED_NAME")) {
                    userName = domainDetail.get("USER_DISTINGUISHED_NAME").toString();

                } else if (isAuthenticationRequired) {
                    throw new Exception("user name is Empty for domain -" + domainName);
                }

                if (isAuthenticationRequired && domainDetail.has("PASSWORD")) {
                    password = domainDetail.get("PASSWORD").toString();

                } else if (isAuthenticationRequired) {
                    throw new Exception("Password is Empty for domain -" + domainName);
                }

                if (domainDetail.has("DCLIST")) {

                    JSONArray jsonArray = domainDetail.getJSONArray("DCLIST");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String s = jsonArray.get(i).toString();
                        s = s.replace("\"", "");
                        dcList.add(s);
                    }
                } else {
                    throw new Exception("DC List is Empty for domain -" + domainName);
                }
                prop.put("DOMAIN_NAME", domainName);
                prop.put("USER_DISTINGUISHED_NAME", userName);
                prop.put("PASSWORD", password);
                prop.put("IS_AUTHENTICATION_REQUIRED", isAuthenticationRequired.toString());
                prop.put("DCLIST", dcList);
                prop.put("DOMAIN_CONTROLLER_LIST", dcList);

                // contextValues is true, so a SEVERE directory error throws before
                // updateDomainDetails touches the stored rows.
                Properties domainProperty = getDomainDetails(prop, true);

                updateDomainDetails(domainProperty, domainID, true);

            } else {
                throw new Exception("Domain name is Empty");
            }

        } else {
            throw new Exception("domain Id is empty");
        }

        return status;
    }

    /**
     * Matches the argument against the three name columns, so a DNS or flat name finds the same
     * DOMAIN_ID as the configured name; returns null when nothing matches.
     */
    public Long getDomainIdFromName(String domainName) throws Exception {
        Long domainID = null;

        Criteria criteria = new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_NAME"), domainName, 0);
        criteria = criteria.or(new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_DNS_NAME"), domainName, 0));
        criteria = criteria.or(new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_FLAT_NAME"), domainName, 0));

        DataObject dObj = (DataObject) CommonUtil.getPersistence().get("DspDomainConfiguration", criteria);
        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("DspDomainConfiguration");
            domainID = (Long) row.get("DOMAIN_ID");
        }
        return domainID;
    }

    public Long getSourceIDFromDomainName(String domainName) throws Exception {
        // An unknown name gives a null DOMAIN_ID, which is then used as the criterion value for
        // the source lookup.
        return getSourceIDFromDomainID(getDomainIdFromName(domainName));
    }

    private Long getSourceIDFromDomainID(Long domainId) throws Exception {
        Long sourceID = null;

        Criteria criteria = new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_ID"), domainId, 0);
        DataObject dObj = (DataObject) CommonUtil.getPersistence().get("DspDomainConfiguration", criteria);
        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("DspDomainConfiguration");
            sourceID = (Long) row.get("SOURCE_ID");
        }
        return sourceID;
    }

    public String getdomainNamefromDomainID(Long domainId) throws Exception {
        String domainName = null;

        Criteria criteria = new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_ID"), domainId, 0);
        DataObject dObj = (DataObject) CommonUtil.getPersistence().get("DspDomainConfiguration", criteria);
        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("DspDomainConfiguration");
            domainName = (String) row.get("DOMAIN_NAME");
        }
        return domainName;
    }

    /**
     * Splits the user DN into user and domain, asks ADHandler for the domain's details, merges
     * them into the input and turns any recorded error into an exception or a MESSAGE entry.
     * Examples: "admin@corp" gives USER_NAME admin and USER_DOMAIN_NAME corp; "CORP\\admin" gives
     * CORP and admin. A DN with neither separator is used whole as USER_NAME, with the domain
     * taken from DOMAIN_NAME.
     */
    public static Properties getDomainDetails(Properties domainDetails, boolean contextValues) throws Exception {

        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        NativeError nativeError = new NativeError();
        String userName = "";
        String domainName = null;

        String userDNName = (String) domainDetails.get("USER_DISTINGUISHED_NAME");
        String userDomain = (String) domainDetails.get("DOMAIN_NAME");

        if (userDNName != null) {
            // The '@' form is checked first, so a value holding both separators, such as
            // "CORP\\a@b", is split at the '@'.
            if (userDNName.contains("@")) {
                int pos = userDNName.indexOf('@');
                userName = userDNName.substring(0, pos); // find out the userName from user DN
                userDomain = userDNName.substring((pos + 1), userDNName.length()); // find out the domain from the user DN
                domainDetails.put("USER_DISTINGUISHED_NAME", userDNName);
                domainDetails.put("USER_NAME", userName);

            } else if (userDNName.contains("\\")) {
                int pos = userDNName.indexOf('\\');
                userDomain = userDNName.substring(0, pos); // find out the domain from the user DN
                userName = userDNName.substring((pos + 1), userDNName.length()); // find out the userName from  user DN
                userDNName = userDomain + "\\" + userName;
                domainDetails.put("USER_DISTINGUISHED_NAME", userDNName);
                domainDetails.put("USER_NAME", userName);
            } else {
                domainDetails.put("USER_DISTINGUISHED_NAME", userDNName);
                domainDetails.put("USER_NAME", userDNName);
            }
        }
        domainDetails.put("USER_DOMAIN_NAME", userDomain);

        // ADHandler records any failure in nativeError under the domain name rather than throwing
        // it, which is why the error table is checked below.
        Properties details = ADHandler.GetDomainDetails(domainDetails, nativeError);

        if (details.get("DEFAULT_NAMING_CONTEXT") != null) {
            // Copies the naming context to DOMAIN_DN, which addDomain uses for its duplicate
            // check, and the DNS name to DNS_NAME.
            details.put("DOMAIN_DN", details.get("DEFAULT_NAMING_CONTEXT"));
        }

        if (details.get("DOMAIN_DNS_NAME") != null) {
            details.put("DNS_NAME", details.get("DOMAIN_DNS_NAME"));
        }

        // putAll overwrites input keys with the same name, so values returned by the lookup win
        // over the request's.
        domainDetails.putAll(details);

        // Re-read after the merge, so a DOMAIN_NAME returned by the lookup is the key used to
        // fetch the error entry.
        domainName = (String) domainDetails.get("DOMAIN_NAME");
        Hashtable domainError = nativeError.getError(domainName);
        ArrayList<String> dcList = new ArrayList<String>();
        ArrayList<String> attributeList = new ArrayList<String>();
        if (domainError != null) {
            // Here mess holds ERROR_SEVERITY and level holds ERROR_MESSAGE.
            String mess = (String) domainError.get("ERROR_SEVERITY");

            String level = (String) domainError.get("ERROR_MESSAGE");

            // Only a SEVERE entry with contextValues true throws; level is treated as a resource
            // key and localized first. A non-severe entry, or any entry when contextValues is
            // false, is stored unlocalized under MESSAGE and the call returns normally.
            if (mess.equals("SEVERE") && contextValues == true) {
                level = rb.getString(level);

                String errorCode = (String) domainError.get("ERROR_CODE");
                // This one error code gets a dedicated message with the domain name substituted
                // in; any other code throws the localized ERROR_MESSAGE.
                if (errorCode.equalsIgnoreCase("8007203a")) {
                    mess = (String) rb.handleGetObject("fap.DomainHandler.8007203a_error_code_text", new String[] { domainName });
                    throw new Exception(mess);
                } else {
                    throw new Exception(level);
                }
            } else {
                domainDetails.put("MESSAGE", level);
            }
        } else {
            // With no recorded error, MESSAGE is set to the literal "Success".
            domainDetails.put("MESSAGE", "Success");
        }
        String passWord = (String) domainDetails.get("PASSWORD");

        if (passWord != null) {
            domainDetails.put("PASSWORD", passWord);
        }
        return domainDetails;
    }

    /**
     * Matches the argument against the naming-context, DNS, flat and configured-name columns and
     * returns the configured DOMAIN_NAME of the first row. Exceptions are printed and swallowed,
     * so both no match and a query failure return null.
     */
    public static String getDomainName(String defaultNamingContext) {
        String domainName = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("DspDomainConfiguration", "DEFAULT_NAMING_CONTEXT"), defaultNamingContext, 0);
            crit = crit.or(new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_DNS_NAME"), defaultNamingContext, 0));
            crit = crit.or(new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_FLAT_NAME"), defaultNamingContext, 0));
            crit = crit.or(new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_NAME"), defaultNamingContext, 0));
            DataObject dataObject = CommonUtil.getPersistence().get("DspDomainConfiguration", crit);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("DspDomainConfiguration");
                domainName = (String) r.get("DOMAIN_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainName;
    }

    /**
     * Builds the DspSources row and its DspDomainConfiguration row in one data object and stores
     * them with a single add call, then writes credentials and controller rows. The config row is
     * linked by the SOURCE_ID value taken from sourceRow before the add.
     */
    private Boolean addDomainDetails(Properties prop, boolean... flags) throws Exception {
        Boolean added = false;

        DataObject dataObject = null;
        Row row = null;
        ArrayList<String> dcList = null;

        String domainName = prop.getProperty("DOMAIN_NAME");
        String domainFlatName = prop.getProperty("DOMAIN_FLAT_NAME");
        String domainDNSName = prop.getProperty("DOMAIN_DNS_NAME");
        // Expects the string form written by addDomain and updateDomain through toString; any
        // value other than "true" counts as false.
        Boolean authenticationRequired = (prop.getProperty("IS_AUTHENTICATION_REQUIRED")).equals("true");
        String userName = prop.getProperty("USER_DISTINGUISHED_NAME");
        String password = prop.getProperty("PASSWORD");
        Boolean isDefaultDomain = (Boolean) prop.get("IS_DEFAULT_DOMAIN");
        String domainDnsZones = prop.getProperty("DOMAIN_DNS_ZONES");

        dataObject = (DataObject) new WritableDataObject();
        Row sourceRow = new Row("DspSources");
        sourceRow.set("SOURCE_NAME", domainName);
        sourceRow.set("SOURCE_TYPE_ID", DspSourceConstants.SourceType.DOMAIN);

        dataObject.addRow(sourceRow);

        row = new Row("DspDomainConfiguration");

        row.set("SOURCE_ID", sourceRow.get("SOURCE_ID"));

        row.set("DOMAIN_NAME", domainName);
        row.set("DOMAIN_FLAT_NAME", domainFlatName);
        // Falls back to FALSE when the key is absent or holds null.
        row.set("IS_DEFAULT_DOMAIN", ((isDefaultDomain == null) ? Boolean.FALSE : isDefaultDomain)); //default value
        row.set("DOMAIN_DNS_NAME", domainDNSName);
        row.set("STATUS_MESSAGE", prop.getProperty("STATUS_MESSAGE"));
        if (prop.containsKey("DOMAIN_FUNCTIONAL_LEVEL")) {
            row.set("DOMAIN_FUNCTIONAL_LEVEL", prop.getProperty("DOMAIN_FUNCTIONAL_LEVEL"));
        }
        row.set("DEFAULT_NAMING_CONTEXT", prop.getProperty("DEFAULT_NAMING_CONTEXT"));

        row.set("IS_AUTHENTICATION_REQUIRED", authenticationRequired);
        // Set after DOMAIN_FUNCTIONAL_LEVEL, so when both keys are present the FUNCTIONAL_LEVEL
        // value is the one stored.
        if (prop.containsKey("FUNCTIONAL_LEVEL")) {
            row.set("DOMAIN_FUNCTIONAL_LEVEL", prop.getProperty("FUNCTIONAL_LEVEL"));
        }
        row.set("DOMAIN_DNS_ZONES", domainDnsZones);
        // Every domain added through this method gets FOREST_ID -1.
        row.set("FOREST_ID", -1);
        ArrayList<String> attributeList = new ArrayList<String>();
        attributeList.add("objectSID");
        attributeList.add("objectGUID");
        attributeList.add("distinguishedName");
        attributeList.add("canonicalName");
        // Each of the four attributes not found in the directory comes back as JSONObject.NULL, so
        // these get calls do not throw for a missing value.
        JSONObject attributeDetails = getDomainAttributeDetails(prop, attributeList);
        row.set("SID_STRING", attributeDetails.get("objectSID"));
        row.set("OBJECT_GUID", attributeDetails.get("objectGUID"));
        row.set("DISTINGUISHED_NAME", attributeDetails.get("distinguishedName"));
        row.set("CANONICAL_NAME", attributeDetails.get("canonicalName"));

        dataObject.addRow(row);

        // The domain rows are stored first; the credential and controller rows written after it
        // read SOURCE_ID and DOMAIN_ID back from these rows.
        CommonUtil.getPersistence().add(dataObject);

        if (authenticationRequired != null && authenticationRequired == true) {

            JSONObject otherInfo = new JSONObject();
            otherInfo.put("DOMAIN_NAME", domainName);
            // Inserts or updates the credential row for this source; the returned credential id is
            // not used.
            getCredentialId(userName, password, otherInfo, (Long) sourceRow.get("SOURCE_ID"));
        }
        // Three list shapes are handled. Plain names get priorities by position through addDCList.
        // Properties carrying PRIORITY_ID keep their own priority and message through addDCs.
        // Properties without PRIORITY_ID are reduced to their names. For an empty list, get(0)
        // throws, and the catch retries addDCList with that list, which writes nothing.
        try {
            ArrayList dcList1 = (ArrayList) prop.get("DOMAIN_CONTROLLER_LIST");

            if (!(dcList1.get(0) instanceof Properties)) {
                addDCList(dcList1, (Long) row.get("DOMAIN_ID"), flags);
            } else {
                Properties dcDetails = (Properties) dcList1.get(0);
                if (dcDetails.containsKey("PRIORITY_ID")) {
                    addDCs(dcList1, (Long) row.get("DOMAIN_ID"));
                } else {
                    ArrayList dcNameList = new ArrayList();
                    for (int i = 0; i < dcList1.size(); i++) {
                        dcDetails = (Properties) dcList1.get(i);

                        dcNameList.add(dcDetails.getProperty("DOMAIN_CONTROLLER_NAME"));
                    }
                    addDCList(dcNameList, (Long) row.get("DOMAIN_ID"), flags);
                }

            }
        } catch (Exception e) {
            dcList = (ArrayList<String>) prop.get("DOMAIN_CONTROLLER_LIST");
            addDCList(dcList, (Long) row.get("DOMAIN_ID"), flags);
        }
        return added;
    }

    /**
     * Loads the row for domainID, refuses the change when the directory GUID differs, rewrites the
     * name and directory columns, replaces or removes the credential, replaces all controller rows
     * and drops the thread mapping for the source. When no row has that id, nothing is written.
     * SID, GUID, distinguished and canonical name columns are not rewritten.
     */
    private Boolean updateDomainDetails(Properties prop, Long domainID, boolean... flags) throws Exception {
        boolean updated = false;

        DataObject dataObject = null;
        Row row = null;

        ArrayList<String> dcList = null;

        String domainName = prop.getProperty("DOMAIN_NAME");
        String domainFlatName = prop.getProperty("DOMAIN_FLAT_NAME");
        String domainDNSName = prop.getProperty("DOMAIN_DNS_NAME");
        Boolean authenticationRequired = (prop.getProperty("IS_AUTHENTICATION_REQUIRED")).equals("true");
        String userName = prop.getProperty("USER_DISTINGUISHED_NAME");
        String password = prop.getProperty("PASSWORD");
        String domainDnsZones = prop.getProperty("DOMAIN_DNS_ZONES");

        ArrayList<String> attributeList = new ArrayList<String>();
        attributeList.add("objectSID");
        attributeList.add("objectGUID");
        attributeList.add("distinguishedName");
        attributeList.add("canonicalName");
        JSONObject attributeDetails = getDomainAttributeDetails(prop, attributeList);
        // A GUID not found in the directory is JSONObject.NULL, whose toString is "null", so that
        // string is what gets compared below.
        String objecGUID = attributeDetails.get("objectGUID").toString();

        Criteria criteria = new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_ID"), domainID, 0);

        dataObject = CommonUtil.getPersistence().get("DspDomainConfiguration", criteria);
        if (!dataObject.isEmpty()) {
            row = dataObject.getRow("DspDomainConfiguration");

            // Keeps a DOMAIN_ID bound to the same directory object: the GUID just read must equal
            // the stored OBJECT_GUID, or the update stops before any write.
            if (!objecGUID.equals(row.get("OBJECT_GUID"))) {
                throw new Exception("Object GUID of domain not match with the updated domain GUID");

            }

            row.set("DOMAIN_NAME", domainName);
            row.set("DOMAIN_FLAT_NAME", domainFlatName);
            row.set("DOMAIN_DNS_NAME", domainDNSName);
            row.set("STATUS_MESSAGE", prop.getProperty("STATUS_MESSAGE"));
            if (prop.containsKey("DOMAIN_FUNCTIONAL_LEVEL")) {
                row.set("DOMAIN_FUNCTIONAL_LEVEL", prop.getProperty("DOMAIN_FUNCTIONAL_LEVEL"));
            }
            row.set("DEFAULT_NAMING_CONTEXT", prop.getProperty("DEFAULT_NAMING_CONTEXT"));
            row.set("IS_AUTHENTICATION_REQUIRED", authenticationRequired);
            if (prop.containsKey("FUNCTIONAL_LEVEL")) {
                row.set("DOMAIN_FUNCTIONAL_LEVEL", prop.getProperty("FUNCTIONAL_LEVEL"));
            }
            row.set("DOMAIN_DNS_ZONES", domainDnsZones);
            dataObject.updateRow(row);

            CommonUtil.getPersistence().update(dataObject);

            // With authentication off, any stored credential row for the source is deleted rather
            // than left behind.
            if (authenticationRequired != null && authenticationRequired == true) {

                JSONObject otherInfo = new JSONObject();
                otherInfo.put("DOMAIN_NAME", domainName);
                getCredentialId(userName, password, otherInfo, (Long) row.get("SOURCE_ID"));
            } else {
                deleteCredential((Long) row.get("SOURCE_ID"));
            }

            // All controller rows are deleted and then re-added from the new list; deleteDCList
            // swallows its own errors, so the re-add runs even if the delete failed.
            deleteDCList(domainID);
            try {
                ArrayList dcList1 = (ArrayList) prop.get("DOMAIN_CONTROLLER_LIST");

                if (!(dcList1.get(0) instanceof Properties)) {
                    addDCList(dcList1, (Long) row.get("DOMAIN_ID"), flags);
                } else {
                    Properties dcDetails = (Properties) dcList1.get(0);
                    if (dcDetails.containsKey("PRIORITY_ID")) {
                        addDCs(dcList1, (Long) row.get("DOMAIN_ID"));
                    } else {
                        ArrayList dcNameList = new ArrayList();
                        for (int i = 0; i < dcList1.size(); i++) {
                            dcDetails = (Properties) dcList1.get(i);

                            dcNameList.add(dcDetails.getProperty("DOMAIN_CONTROLLER_NAME"));
                        }
                        addDCList(dcNameList, (Long) row.get("DOMAIN_ID"), flags);
                    }

                }
            } catch (Exception e) {
                dcList = (ArrayList<String>) prop.get("DOMAIN_CONTROLLER_LIST");
                addDCList(dcList, (Long) row.get("DOMAIN_ID"), flags);
            }

            // Removes ExecutionThreadHandler's mapping for this source after the configuration has
            // changed.
            ExecutionThreadHandler.getHandler().removeThreadDomainMapping((Long) row.get("SOURCE_ID"));

        }

        return updated;
    }

    /**
     * Removes every DspCredentials row whose SOURCE_ID matches.
     */
    private void deleteCredential(Long sourceID) throws Exception {

        Criteria criteria = new Criteria(Column.getColumn("DspCredentials", "SOURCE_ID"), sourceID, 0);
        CommonUtil.getPersistence().delete(criteria);
    }

    /**
     * Assigns priorities from 1 in list order: ["dc1", "dc2"] becomes dc1 with priority 1 and dc2
     * with priority 2. An empty list skips the add. Returns true whenever no exception is thrown.
     */
    private static boolean addDCList(ArrayList<String> dcList, Long domainId, boolean... flags) throws Exception {
        boolean added = false;
        DataObject dataObject = null;
        long priority = 1;

        dataObject = (DataObject) new WritableDataObject();

        for (String dcName : dcList) {
            Row row = new Row("DspDomainDCConfiguration");
            row.set("DOMAIN_CONTROLLER_NAME", dcName);
            row.set("PRIORITY_ID", Long.valueOf(priority));
            row.set("DOMAIN_ID", domainId);
            dataObject.addRow(row);
            priority = priority + 1l;
        }

        if (!dataObject.isEmpty()) {
            CommonUtil.getPersistence().add(dataObject);
        }

        added = true;
        return added;
    }

    /**
     * Deletes every controller row for the domain. Errors are logged and reported as FALSE instead
     * of thrown.
     */
    private Boolean deleteDCList(Long domainID) {
        Boolean deleted = Boolean.FALSE;
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspDomainDCConfiguration", "DOMAIN_ID"), domainID, 0);
            CommonUtil.getPersistence().delete(criteria);

            deleted = Boolean.TRUE;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while deleting domain DCs", ex);
            deleted = Boolean.FALSE;
        }
        return deleted;
    }

    /**
     * Upserts the single credential row for a source: inserts when none exists, otherwise
     * overwrites the first row found. The password is stored as passed in. Returns CREDENTIAL_ID,
     * or -1 when a DataAccessException is caught and logged at INFO.
     */
    private static Long getCredentialId(String username, String password, JSONObject otherInfo, Long sourceId) {
        Long result = -1l;
        DataObject dataObject = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspCredentials", "SOURCE_ID"), sourceId, 0);
            dataObject = CommonUtil.getPersistence().get("DspCredentials", criteria);
            if (dataObject.isEmpty()) {
                dataObject = (DataObject) new WritableDataObject();
                Row row = new Row("DspCredentials");
                row.set("SOURCE_ID", sourceId);
                row.set("USER_NAME", username);
                row.set("PASSWORD", password);
                row.set("OTHER_INFO", otherInfo != null ? otherInfo.toString() : null);
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);

                result = (Long) row.get("CREDENTIAL_ID");
            } else {
                Row row = dataObject.getFirstRow("DspCredentials");
                row.set("USER_NAME", username);
                row.set("PASSWORD", password);

                row.set("OTHER_INFO", otherInfo != null ? otherInfo.toString() : null);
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
     * Writes one controller row per Properties entry, keeping its PRIORITY_ID and its MESSAGE when
     * present; PRIORITY_ID must hold a Long or the cast fails.
     */
    private static void addDCs(ArrayList dcList, Long domainId) throws Exception {
        DataObject dataObject = null;
        dataObject = (DataObject) new WritableDataObject();
        for (int i = 0; i < dcList.size(); i++) {
            Properties p = (Properties) dcList.get(i);
            Row row = new Row("DspDomainDCConfiguration");
            row.set("DOMAIN_CONTROLLER_NAME", (String) p.get("DOMAIN_CONTROLLER_NAME"));
            row.set("PRIORITY_ID", (Long) p.get("PRIORITY_ID"));
            if (p.get("MESSAGE") != null) {
                row.set("MESSAGE", (String) p.get("MESSAGE"));
            }
            row.set("DOMAIN_ID", domainId);
            dataObject.addRow(row);
        }

        if (!dataObject.isEmpty()) {
            CommonUtil.getPersistence().add(dataObject);
        }
    }

    /**
     * Reads the domainDNS object's attributes and returns the first value of each. Every requested
     * name is first set to JSONObject.NULL, so a caller's get on it does not throw when the
     * directory lacks the value. Only objectSID, objectGUID, distinguishedName and canonicalName
     * are filled from the result, and only the first returned object is used.
     */
    private JSONObject getDomainAttributeDetails(Properties prop, ArrayList<String> attributeList) throws Exception {

        JSONObject attributeDetails = new JSONObject();

        String objectSID = "";
        String objectGUID = "";

        for (int index = 0; index < attributeList.size(); index++) {

            attributeDetails.put(attributeList.get(index), JSONObject.NULL);
        }

        ArrayList domainPropsList = ADHandler.getDomainObjectProps(prop, attributeList, "(objectClass=domainDNS)");

        if ((domainPropsList != null) && (!domainPropsList.isEmpty())) {

            Properties properties = (Properties) domainPropsList.get(0);

            ArrayList sidList = (ArrayList) properties.get("objectSID");

            if (sidList != null && !sidList.isEmpty()) {

                objectSID = (String) sidList.get(0);
                attributeDetails.put("objectSID", objectSID);
            }

            ArrayList guidList = (ArrayList) properties.get("objectGUID");

            if (guidList != null && !guidList.isEmpty()) {
                objectGUID = (String) guidList.get(0);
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
     * Flattens the domain row into Properties, skipping null columns, and adds the joined
     * credential columns when authentication is required. Credential columns overwrite same-named
     * domain columns such as SOURCE_ID. USER_DISTINGUISHED_NAME gets the stored name, and
     * USER_NAME is reduced to the bare user: "CORP\\admin" and "admin@corp" both give admin.
     */
    public Properties getCredentialDetail(Long domainId) throws Exception {
        List columnNames;
        Properties prop = new Properties();

        Criteria criteria = new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_ID"), domainId, 0);

        Join join = new Join("DspDomainConfiguration", "DspCredentials", new String[] { "SOURCE_ID" }, new String[] { "SOURCE_ID" }, 1);

        SelectQuery selectQuery = new SelectQueryImpl(new Table("DspDomainConfiguration"));
        selectQuery.addJoin(join);
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("DspDomainConfiguration");
            columnNames = row.getColumns();
            for (int i = 0; i < columnNames.size(); i++) {
                String columnName = (String) columnNames.get(i);
                if (row.get(columnName) != null) {
                    prop.put(columnName, row.get(columnName));
                }
            }
            if ((Boolean) row.get("IS_AUTHENTICATION_REQUIRED")) {
                row = dataObject.getFirstRow("DspCredentials");
                columnNames = row.getColumns();
                for (int i = 0; i < columnNames.size(); i++) {
                    String columnName = (String) columnNames.get(i);
                    if (row.get(columnName) != null) {
                        prop.put(columnName, row.get(columnName));
                    }
                }
                String encryptedPassword = (String) prop.get("PASSWORD");
                if (encryptedPassword != null) {
                    prop.put("PASSWORD", encryptedPassword);
                }

                String userName = (String) prop.get("USER_NAME");
                prop.put("USER_DISTINGUISHED_NAME", userName);

                int backSlashindex = userName.indexOf("\\");
                int atIndex = userName.indexOf("@");

                // The backslash form is checked first here, the reverse of the order used in
                // getDomainDetails.
                if (backSlashindex != -1) {
                    userName = userName.substring(backSlashindex + 1);
                } else if (atIndex != -1) {
                    userName = userName.substring(0, atIndex);
                }
                prop.put("USER_NAME", userName);

            }
        }

        return prop;
    }

    /**
     * Deletes in order: technicians for the domain, the ADS entries under the configured, flat and
     * DNS names, then the source. A default domain is then replaced by the first remaining
     * configuration row. Returns TRUE even when no row has that id.
     */
    public Boolean deleteDomain(Long domainID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_ID"), domainID, 0);
        DataObject dObj = (DataObject) CommonUtil.getPersistence().get("DspDomainConfiguration", criteria);

        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("DspDomainConfiguration");
            Long sourceID = (Long) row.get("SOURCE_ID");
            TechnicianHandler.deleteTechnicianwithDomain(domainID);
            try {
            // All three deletes share one try, so a failure on the first name skips the other two;
            // the failure is only logged and removal of the source continues.
            ADSDomainHandler.deleteDomain(row.getString("DOMAIN_NAME"));
            ADSDomainHandler.deleteDomain(row.getString("DOMAIN_FLAT_NAME"));
            ADSDomainHandler.deleteDomain(row.getString("DOMAIN_DNS_NAME"));
            }catch(Exception ex){
               logger.log(Level.WARNING, "Error while deleting domain entries on AdsDomainConfiguration" + ex.getMessage());
            }
            DspSourceManager.getInstance().deleteSource(sourceID);

            try {
                // Uses the row read before the source was deleted to decide whether the removed
                // domain was the default.
                if (row.getBoolean("IS_DEFAULT_DOMAIN")) {
                    // A null criteria reads every DspDomainConfiguration row; the first one
                    // returned is made the new default, and errors are only logged.
                    DataObject dataObj = CommonUtil.getPersistence().get("DspDomainConfiguration", (Criteria) null);
                    if (!dataObj.isEmpty()) {
                        Row r = dataObj.getFirstRow("DspDomainConfiguration");
                        Long defaultDomainID = (Long) r.get("DOMAIN_ID");
                        DomainHandler.setDefaultDomain(defaultDomainID);
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Error while setting Default domain -" + ex.getMessage());
            }

        }
        return Boolean.TRUE;
    }

}
