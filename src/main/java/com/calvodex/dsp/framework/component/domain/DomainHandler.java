/*
 * Keeps the domain configuration table and its domain-controller table in step with native domain
 * lookups. It also queues per-domain work through DomainProcess and tracks the "DomainDiscovery"
 * row in DspSchedulerStatus. Adding a domain runs in a fixed order: getDomainDetails enriches and
 * checks the caller's Properties, ADSDomainHandler persists them, the new id is looked up by the
 * original name, and then the scheduler and a background sync publish are started. Discovery is a
 * small state machine kept in the scheduler row. startDomainDiscovery writes STATUS "false" and
 * starts GetDomains, and GetDomains and the native addDomain callback later write STATUS "true".
 * Most readers catch every exception and return an empty, partial or null result rather than
 * throwing.
 */
package com.calvodex.dsp.framework.component.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.component.source.DspSourceType;
import com.calvodex.dsp.framework.objects.source.DspSource;
import com.calvodex.dsp.framework.utils.StrUtil;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.DomainDetailsAPI;
import com.calvodex.fap.common.server.NativeError;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field, method and nested class here is static, so all callers share the same table names
 * and the same class monitor. The synchronized methods (addDomain with Properties and both
 * startDomainDiscovery overloads) therefore exclude one another.
 */
public class DomainHandler {

    /**
     * Public and not final, so a caller can reassign it and every query built from this field
     * follows the change. Several methods use the literal "DspDomainConfiguration" instead, and
     * the two agree only while this value is unchanged.
     */
    public static String tableName = "DspDomainConfiguration"; // Domain Table
    public static String tableDCName = "DspDomainDCConfiguration"; // Domain Controllers Table
    public static String tableEventDCRead = "AUDDCEventRead";
    public static String tableEventDCProps = "AUDDCEventLogProps";
    private static Object syncObj = new Object();
    private static Logger logger = Logger.getLogger(DomainHandler.class.getName());

    /**
     * Callback that records a domain reported by native discovery. It first marks the discovery
     * row as finished with STATUS "true" and COMPLETED_STATUS true, and it does this even when the
     * arguments are null and the method returns without adding anything.
     */
    public static void addDomain(String domainName, ArrayList domainControllerName) throws Exception {
        logger.log(Level.INFO, " Add Domains called from Native..... " + domainName + " and the DC : " + domainControllerName);
        updateCompletedSchedulerStatus(Boolean.TRUE);
        if (domainName == null || domainControllerName == null) {
            return;
        } else {
            JSONObject sourceDetail = new JSONObject();
            sourceDetail.put("DOMAIN_NAME", domainName);
            sourceDetail.put("DCLIST", domainControllerName);
            sourceDetail.put("IS_AUTHENTICATION_REQUIRED", "false");
            // getSelectedDomain(1L) returns entries only when some domain is already marked
            // default. So the first domain added this way becomes the default, and every later one
            // is added as non-default.
            if (getSelectedDomain(1L).size() > 0) {
                sourceDetail.put("IS_DEFAULT_DOMAIN", "false");
            } else {
                sourceDetail.put("IS_DEFAULT_DOMAIN", "true");
            }
            // No separate flat name is known at this point, so the domain name is stored as the
            // flat name too.
            sourceDetail.put("DOMAIN_FLAT_NAME", domainName);
            try {
                // A failure in addSource is printed and swallowed, so the native caller never sees
                // it.
                DspSourceManager.getInstance().addSource(sourceDetail,DspSourceType.DOMAIN);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Passes contextValues as true, so a SEVERE native error found by getDomainDetails is thrown
     * to the caller instead of being stored as a MESSAGE.
     */
    public static Long addDomainDetails(Properties domainDetails, boolean... flags) throws Exception {
        return addDomain(domainDetails, true, flags);
    }

    /**
     * Loads one domain row where the caller-chosen column equals domainId. It then adds the names
     * of that domain's controllers and a USER_DOMAIN_NAME derived from the stored user name. An
     * exception is printed and then rethrown to the caller.
     */
    public static Properties getUnAuthenticatedDomainDetails(Long domainId, String columnName) throws Exception {
        Properties p = new Properties();
        try {
            Column col = Column.getColumn(tableName, columnName);
            Criteria criteria = new Criteria(col, domainId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
            p = CommonUtil.getProperties(dataObj, tableName);

            String encryptedPassword = (String) p.get("PASSWORD");
            if (encryptedPassword != null) {
                p.put("PASSWORD", encryptedPassword);
            }

            Column colu = Column.getColumn(tableDCName, "DOMAIN_ID");
            // The controller lookup uses the DOMAIN_ID read from the loaded row, not the argument,
            // so it still works when columnName is a column other than DOMAIN_ID.
            Criteria crit = new Criteria(colu, p.get("DOMAIN_ID"), QueryConstants.EQUAL);
            DataObject dcDataObj = CommonUtil.getPersistence().get(tableDCName, crit);
            Iterator iter = dcDataObj.getRows(tableDCName, crit);
            ArrayList al = new ArrayList();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                String dcName = (String) row.get("DOMAIN_CONTROLLER_NAME");
                al.add(dcName);
            }
            // Names stay in the order the persistence layer returns them; nothing here sorts by
            // PRIORITY_ID.
            p.put("DOMAIN_CONTROLLER_LIST", al);

            String userDNName = (String) p.get("USER_DISTINGUISHED_NAME");
            String userDomain = DomainDetailsAPI.getDomainName(domainId);
            if (userDNName != null) {
                // The '@' form is tested first, so a value that holds both '@' and '\\' is split
                // at the '@'.
                if (userDNName.contains("@")) {
                    int pos = userDNName.indexOf('@');
                    userDomain = userDNName.substring(pos + 1, userDNName.length());
                } else if (userDNName.contains("\\")) {
                    int pos = userDNName.indexOf('\\');
                    userDomain = userDNName.substring(0, pos);
                }
            }

            p.put("USER_DOMAIN_NAME", userDomain);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return p;
    }

    /**
     * Returns null both when no id matches the name and when the lookup throws, so callers cannot
     * tell the two cases apart.
     */
    public static Long getDomainIdFromName(String domainName) {
        try {
            Long domainId = DomainDetailsAPI.getDomainID(domainName);
            if (domainId == null) {
                return null;
            }
            return domainId;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Runs in four steps: enrich and validate the details, persist them, resolve the new id by
     * name, then queue the "add" scheduler action and a data-sync publish. Nothing is written if
     * getDomainDetails throws.
     */
    public static synchronized Long addDomain(Properties domainDetails, boolean contextValues, boolean... flags) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Long domainId = null;
        String domainName = domainDetails.getProperty("DOMAIN_NAME");
        domainDetails = DomainHandler.getDomainDetails(domainDetails, contextValues);
        ADSDomainHandler.addDomainDetails(domainDetails, true);
        domainId = DomainHandler.getDomainIdFromName(domainName);
        if (domainId != null) {
            /* Scheduler Process */
            DomainProcess.getInstance().process((Long.valueOf(System.currentTimeMillis())).toString(), domainId, 1L, "add", null);

            try {
                // The publish and subscriber sync run on their own thread after this method has
                // returned. The surrounding catch covers only creating and starting the thread,
                // not failures inside run().
                new Thread(new Runnable() {
                    public void run() {
                        List<String> modules = new ArrayList<String>();
                        modules.add("DomainConfiguration");
                        DBSyncModulesContainer.publishExistingData(modules.toArray(new String[0]));
                        DBSynchronizer.syncWithSubscribers(new JSONObject());
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return domainId;
        } else {
            throw new Exception(rb.getString("fap.DomainHandler.Problem_while_Adding_DomainDetails"));
        }
    }

    /**
     * Enriches the details with contextValues true, so SEVERE native errors throw. It then turns
     * the plain controller-name list into one Properties per controller before handing the details
     * to ADSDomainHandler. DOMAIN_CONTROLLER_LIST must be present after enrichment, because size()
     * is called on it without a null check.
     */
    public static boolean updateDomainDetails(Properties domainDetails, boolean... flags) throws Exception {
        String domainName = domainDetails.getProperty("DOMAIN_NAME");
        domainDetails = getDomainDetails(domainDetails, true);

        ArrayList dcDetails = (ArrayList) domainDetails.remove("DOMAIN_CONTROLLER_LIST");
        ArrayList dcs = new ArrayList();
        // Priorities follow list order starting at 1. ["dc1","dc2"] becomes dc1 with PRIORITY_ID 1
        // and dc2 with PRIORITY_ID 2.
        int priorityId = 1;
        for (int i = 0; i < dcDetails.size(); i++) {
            String domainControllerName = (String) dcDetails.get(i);
            Properties props = new Properties();
            props.put("DOMAIN_CONTROLLER_NAME", domainControllerName);
            // Each entry uses the domain name captured before enrichment, not any DOMAIN_NAME that
            // native details may have merged in.
            props.put("DOMAIN_NAME", domainName);
            props.put("PRIORITY_ID", (long) priorityId);
            priorityId++;
            dcs.add(props);
        }
        domainDetails.put("DOMAIN_CONTROLLER_LIST", dcs);
        return ADSDomainHandler.updateDomainDetails(domainDetails);

    }

    /**
     * Changes the caller's Properties in place and returns the same object. First it splits
     * USER_DISTINGUISHED_NAME into USER_NAME and USER_DOMAIN_NAME. It then asks the native layer
     * for domain details, collecting errors into a fresh NativeError, merges the results, and
     * decides from the error for DOMAIN_NAME whether to throw or to record a MESSAGE.
     */
    public static Properties getDomainDetails(Properties domainDetails, boolean contextValues) throws Exception {
        NativeError nativeError = new NativeError();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String userName = "";
        String userDNName = (String) domainDetails.get("USER_DISTINGUISHED_NAME");
        String userDomain = (String) domainDetails.get("DOMAIN_NAME");
        if (userDNName != null) {
            if (userDNName.contains("@")) {
                int pos = userDNName.indexOf('@');
                userName = userDNName.substring(0, pos);
                userDomain = userDNName.substring(pos + 1, userDNName.length());
                domainDetails.put("USER_DISTINGUISHED_NAME", userDNName);
                domainDetails.put("USER_NAME", userName);
            } else if (userDNName.contains("\\")) {
                int pos = userDNName.indexOf('\\');
                userDomain = userDNName.substring(0, pos);
                userName = userDNName.substring(pos + 1, userDNName.length());
                userDNName = userDomain + "\\" + userName;
                domainDetails.put("USER_DISTINGUISHED_NAME", userDNName);
                domainDetails.put("USER_NAME", userName);
            } else {
                domainDetails.put("USER_DISTINGUISHED_NAME", userDNName);
                domainDetails.put("USER_NAME", userDNName);
            }
        }
        // Always set, even when no user name was given, in which case it is DOMAIN_NAME, or null
        // if that is also absent.
        domainDetails.put("USER_DOMAIN_NAME", userDomain);
        Properties details = ADHandler.GetDomainDetails(domainDetails, nativeError);

        // Copies the native keys under the names the persistence step reads, so DOMAIN_DN and
        // DNS_NAME mirror DEFAULT_NAMING_CONTEXT and DOMAIN_DNS_NAME.
        if (details.get("DEFAULT_NAMING_CONTEXT") != null) {
            details.put("DOMAIN_DN", details.get("DEFAULT_NAMING_CONTEXT"));
        }
        if (details.get("DOMAIN_DNS_NAME") != null) {
            details.put("DNS_NAME", details.get("DOMAIN_DNS_NAME"));
        }

        // putAll lets native values overwrite any key the caller supplied, so the DOMAIN_NAME read
        // on the next lines may differ from the input.
        domainDetails.putAll(details);

        String domainName = (String) domainDetails.get("DOMAIN_NAME");
        Hashtable domainError = nativeError.getError(domainName);

        ArrayList dcArray = new ArrayList();
        ArrayList messArray = new ArrayList();
        if (domainError != null) {
            // Here mess holds the severity and level holds the message key, which becomes the
            // localized text when thrown.
            String mess = (String) domainError.get("ERROR_SEVERITY");
            String level = (String) domainError.get("ERROR_MESSAGE");

            // An exception is thrown only for a SEVERE error while contextValues is true. In every
            // other case the unlocalized message is stored in MESSAGE and processing continues.
            if (mess.equals("SEVERE") && contextValues) {
                level = rb.getString(level);
                String errorCode = (String) domainError.get("ERROR_CODE");
                // This one code, compared case-insensitively, gets a dedicated localized message
                // with the domain name filled in, in place of the native message.
                if (errorCode.equalsIgnoreCase("8007203a")) {
                    mess = rb.handleGetObject("fap.DomainHandler.8007203a_error_code_text", new String[] { domainName });
                    throw new Exception(mess);
                } else {
                    throw new Exception(level);
                }
            } else {
                domainDetails.put("MESSAGE", level);
            }

        } else {
            // With no error recorded for the domain, MESSAGE is set to the literal "Success".
            domainDetails.put("MESSAGE", "Success");
        }

        String passWord = (String) domainDetails.get("PASSWORD");
        if (passWord != null) {
            domainDetails.put("PASSWORD", passWord);
        }

        return domainDetails;
    }

    /**
     * Each array element must be a String, or the cast throws ClassCastException. The update is
     * queued under login id 1.
     */
    public static void updateDomain(Long sourceID, JSONArray jsonArray) throws Exception {
        String[] selectedUpdates = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            selectedUpdates[i] = (String) jsonArray.get(i);
        }
        updateDomain(sourceID, 1L, selectedUpdates);
    }

    /**
     * Wraps the chosen update names in a Hashtable under "actionList" and queues an "update"
     * action keyed by the current time in milliseconds. The work itself runs wherever
     * DomainProcess handles it.
     */
    public static void updateDomain(Long sourceID, Long loginId, String[] selectedUpdates) throws Exception {
        Hashtable props = new Hashtable();
        ArrayList updates = new ArrayList();
        for (int j = 0; j < selectedUpdates.length; j++) {
            updates.add(selectedUpdates[j]);
        }
        props.put("actionList", updates);
        DomainProcess.getInstance().process((Long.valueOf(System.currentTimeMillis())).toString(), sourceID, loginId, "update", props);
    }

    /**
     * Never throws, because both catch blocks only print. The only persisted effect is a status
     * MESSAGE on the domain's priority-1 controller row, either "Success" or the localized "unable
     * to contact" text.
     */
    public static void updateDomainDatas(Long sourceID, Long loginId, String[] selectedUpdates) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            logger.log(Level.INFO, "Checking ADServer Status...");
            String message = "Success";
            // The message stays "Success" unless the server check returns false.
            if (ADHandler.checkServerStatus(sourceID, loginId)) {
                ArrayList updates = new ArrayList();
                for (int j = 0; j < selectedUpdates.length; j++) {
                    updates.add(selectedUpdates[j]);
                }

                Column column = null;
                Criteria criteria = null;
                for (int i = 0; i < updates.size(); i++) {
                    String s = (String) updates.get(i);
                }
            } else {
                logger.log(Level.INFO, "ADServer Not Running...Updates quits");
                message = rb.getString("fap.DomainHandler.Unable_to_contact_AD_Server");
            }

            try {
                // The sourceID argument is matched against the DOMAIN_ID column of the controller
                // table, and only the row with PRIORITY_ID 1 is updated.
                Criteria criteria = new Criteria(Column.getColumn("DspDomainDCConfiguration", "DOMAIN_ID"), sourceID, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("DspDomainDCConfiguration", "PRIORITY_ID"), 1, QueryConstants.EQUAL));
                DataObject dataObject = CommonUtil.getPersistence().get("DspDomainDCConfiguration", criteria);
                // When the domain has no priority-1 controller row, nothing is written.
                if (!dataObject.isEmpty()) {
                    Iterator it = dataObject.getRows("DspDomainDCConfiguration", criteria);
                    while (it.hasNext()) {
                        Row r = (Row) it.next();
                        r.set("MESSAGE", message);
                        dataObject.updateRow(r);
                    }
                    CommonUtil.getPersistence().update(dataObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a "scheduleUpdate" action for the source under login id 1. Failures are printed and
     * swallowed.
     */
    public static void scheduleUpdate(Long sourceID) {
        try {
            logger.log(Level.INFO, "Populating table .............");
            /* Scheduler Process */
            DomainProcess.getInstance().process((Long.valueOf(System.currentTimeMillis())).toString(), sourceID, 1L, "scheduleUpdate", null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the same "add" action as addDomain. It returns true if queuing did not throw and
     * false otherwise.
     */
    public static boolean populateTable(String sidTableName, Long sourceID) {
        try {
            logger.log(Level.INFO, "Populating table .............");
            /* Scheduler Process */
            DomainProcess.getInstance().process((Long.valueOf(System.currentTimeMillis())).toString(), sourceID, 1L, "add", null);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isDefaultDomain(Long domainId) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow("DspDomainConfiguration");
                // Boolean.valueOf(String) gives true only for "true" in any letter case, and false
                // for null or any other text.
                return Boolean.valueOf((String) r.get("IS_DEFAULT_DOMAIN"));
            } else {
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "is Default Domain failed", e);
            return Boolean.FALSE;
        }
    }

    public static synchronized boolean startDomainDiscovery() {
        return startDomainDiscovery(false);
    }

    /**
     * Returns false only when the DomainDiscovery row exists and its STATUS is "true", ignoring
     * case. It returns true when the row is missing, when STATUS is anything else, or when the
     * lookup fails. STATUS "true" is written by updateCompletedSchedulerStatus, and "false" by a
     * fresh startDomainDiscovery.
     */
    public static boolean isAutoDiscoveryInProgress() {
        boolean status = true;
        try {
            Column col = Column.getColumn("DspSchedulerStatus", "SCHEDULER_NAME");
            Criteria criteria = new Criteria(col, "DomainDiscovery", QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("DspSchedulerStatus", criteria);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("DspSchedulerStatus");
                String autoDiscoverStatus = (String) row.get("STATUS");
                if (autoDiscoverStatus != null && autoDiscoverStatus.equalsIgnoreCase("true")) {
                    status = false;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting auto discovery status");
        }
        return status;
    }

    /**
     * Drives discovery from the DomainDiscovery row. With no row, it inserts STATUS "false",
     * starts GetDomains and returns true. With STATUS "false", it starts GetDomains again only
     * when forced and returns true. Any other STATUS returns false without starting anything.
     * Being synchronized on the class stops two callers from both seeing no row and inserting it
     * twice.
     */
    public static synchronized boolean startDomainDiscovery(boolean forceFully) {
        boolean status = false;
        try {

            Column col = Column.getColumn("DspSchedulerStatus", "SCHEDULER_NAME");
            Criteria criteria = new Criteria(col, "DomainDiscovery", QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("DspSchedulerStatus", criteria);
            if (dataObj.isEmpty()) {
                Row row = new Row("DspSchedulerStatus");
                row.set("SCHEDULER_NAME", "DomainDiscovery");
                row.set("STATUS", "false");
                row.set("COMPLETED_STATUS", false);
                dataObj.addRow(row);
                CommonUtil.getPersistence().add(dataObj);
                // The thread is started only after the row has been added, so GetDomains's later
                // status write finds an existing row.
                new Thread(new GetDomains()).start();
                status = true;
            } else {
                Row row = dataObj.getRow("DspSchedulerStatus");
                String stat = (String) row.get("STATUS");
                // A null STATUS makes equals throw NullPointerException, which the catch below
                // absorbs, so the method returns false.
                if (stat.equals("false")) {
                    if (forceFully) {
                        new Thread(new GetDomains()).start();
                    }
                    status = true;
                } else {
                    boolean completedStatus = (Boolean) row.get("COMPLETED_STATUS");

                    if (!completedStatus) {
                        row.set("COMPLETED_STATUS", false);
                        dataObj.updateRow(row);
                        CommonUtil.getPersistence().update(dataObj);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Returns one map per configured domain, built from its row joined to its priority-1
     * controller row, excluding domains with an empty DOMAIN_NAME. Each map also lists every
     * controller of that domain, whatever its priority. On an exception it prints the error and
     * returns the maps built so far, so the list can be partial.
     */
    public static ArrayList<HashMap<String, Object>> getConfiguredList(boolean defaultSortEnabled, Long domainID) {
        Table baseTable = Table.getTable("DspDomainConfiguration");
        Table joinTable = Table.getTable("DspDomainDCConfiguration");
        ArrayList ret = new ArrayList();
        try {
            Properties logonUserProps = null;

            SelectQuery sq = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, 2);
            sq.addJoin(join);

            Criteria crit = new Criteria(Column.getColumn("DspDomainDCConfiguration", "PRIORITY_ID"), Long.valueOf(1), QueryConstants.EQUAL);
            Criteria criter = crit.and(new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_NAME"), "", QueryConstants.NOT_EQUAL));
            if (domainID != null) {
                criter = criter.and(new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_ID"), domainID, QueryConstants.EQUAL));
            }
            if (defaultSortEnabled) {
                // With ascending set to false, rows come in descending order of IS_DEFAULT_DOMAIN.
                SortColumn sortColumn = new SortColumn(Column.getColumn("DspDomainConfiguration", "IS_DEFAULT_DOMAIN"), false);
                sq.addSortColumn(sortColumn);
            }
            sq.setCriteria(criter);
            sq.addSelectColumn(Column.getColumn(null, "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            Iterator it = dataObj.getRows("DspDomainConfiguration");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String domainName = (String) r.get("DOMAIN_NAME");
                long domainId = (Long) r.get("DOMAIN_ID");

                HashMap p = new HashMap();
                p.put("DOMAIN_ID", domainId);
                if (r.get("IS_DEFAULT_DOMAIN") != null) {
                    p.put("IS_DEFAULT_DOMAIN", r.get("IS_DEFAULT_DOMAIN"));
                }

                // Unboxing this Boolean throws NullPointerException for a null column. That ends
                // the loop through the outer catch, and the method returns only the earlier
                // domains.
                Boolean isAuthenticationReq = (Boolean) r.get("IS_AUTHENTICATION_REQUIRED");
                p.put("IS_AUTHENTICATION_REQUIRED", isAuthenticationReq ? "true" : "false");
                Row credentialRow = null;

                if (isAuthenticationReq) {
                    // Credentials are looked up by SOURCE_ID only when authentication is required.
                    // Otherwise the user name shown is "-".
                    credentialRow = DomainDetailsAPI.getDomainCredential(r.get("SOURCE_ID"));
                }
                String uName = credentialRow != null ? (String) credentialRow.get("USER_NAME") : "-";
                p.put("USER_DISTINGUISHED_NAME", uName);

                // Missing text columns become "" here, so consumers never get null for MESSAGE,
                // DOMAIN_DNS_NAME or DEFAULT_NAMING_CONTEXT.
                if (r.get("STATUS_MESSAGE") != null) {
                    p.put("MESSAGE", (String) r.get("STATUS_MESSAGE"));
                } else {
                    p.put("MESSAGE", "");
                }
                if (r.get("DOMAIN_DNS_NAME") != null) {
                    p.put("DOMAIN_DNS_NAME", (String) r.get("DOMAIN_DNS_NAME"));
                } else {
                    p.put("DOMAIN_DNS_NAME", "");
                }
                p.put("DOMAIN_FLAT_NAME", (String) r.get("DOMAIN_FLAT_NAME"));
                if (r.get("DEFAULT_NAMING_CONTEXT") != null) {
                    p.put("DEFAULT_NAMING_CONTEXT", r.get("DEFAULT_NAMING_CONTEXT"));
                } else {
                    p.put("DEFAULT_NAMING_CONTEXT", "");
                }
                p.put("DOMAIN_NAME", domainName);

                Criteria criteria = new Criteria(Column.getColumn("DspDomainDCConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
                DataObject dcDataObj = CommonUtil.getPersistence().get("DspDomainDCConfiguration", criteria);
                ArrayList dcs = new ArrayList();
                Iterator ite = dcDataObj.getRows("DspDomainDCConfiguration", criteria);
                while (ite.hasNext()) {
                    Row rw = (Row) ite.next();
                    Long dcId = (Long) rw.get("DOMAIN_CONTROLLER_ID");
                    Properties pr = new Properties();
                    String dcName = (String) rw.get("DOMAIN_CONTROLLER_NAME");
                    String msg = (String) rw.get("MESSAGE");
                    // A null controller message is stored as the four-character string "null", not
                    // as an empty string.
                    if (msg == null) {
                        pr.put("MESSAGE", "null");
                    } else {
                        pr.put("MESSAGE", msg);
                    }
                    // Controllers are exposed under the generic keys column_value for the name and
                    // column_id for the id.
                    pr.put("column_value", dcName);
                    pr.put("column_id", dcId);
                    dcs.add(pr);
                }
                p.put("DOMAINCONTROLLERS", dcs);
                ret.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static ArrayList<HashMap<String, Object>> getConfiguredList(Long domainID) {
        return getConfiguredList(false, domainID);
    }

    /**
     * Builds two entries. "domainList" holds one Properties per domain with its OUs sorted by
     * NAME. "dnDomainNameMap" maps each OU distinguished name to its owning domain's name. Errors
     * are printed and rethrown, so on failure the caller gets the exception, not a partial result.
     */
    public static Hashtable getDomainsAndOUs(Long loginId) throws Exception {
        Hashtable domains = new Hashtable();
        Hashtable dnDomainNameMap = new Hashtable();
        Criteria criteria = null;
        Properties logonUserProps = null;
        try {
            criteria = new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_ID"), null, QueryConstants.NOT_EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
            Iterator it = dataObj.getRows(tableName);
            ArrayList domainList = new ArrayList();
            while (it.hasNext()) {
                // Properties is a Hashtable, so putting a null column value throws
                // NullPointerException. The next lines avoid this only for IS_DEFAULT_DOMAIN, by
                // substituting false.
                Properties domainProp = new Properties();
                Row r = (Row) it.next();
                Long domainId = (Long) r.get("DOMAIN_ID");
                Long sourceID = (Long) r.get("SOURCE_ID");
                domainProp.put("DOMAIN_ID", domainId);
                domainProp.put("SOURCE_ID", sourceID);
                domainProp.put("DEFAULT_NAMING_CONTEXT", r.get("DEFAULT_NAMING_CONTEXT"));
                domainProp.put("IS_DEFAULT_DOMAIN", r.get("IS_DEFAULT_DOMAIN") == null ? false : r.get("IS_DEFAULT_DOMAIN"));
                domainProp.put("DOMAIN_FLAT_NAME", r.get("DOMAIN_FLAT_NAME"));
                dnDomainNameMap.put(r.get("DOMAIN_ID"), domainId);
                ArrayList ouList = new ArrayList();
                Criteria c = new Criteria(Column.getColumn("DspOUDetails", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);
                SelectQuery query = new SelectQueryImpl(Table.getTable("DspOUDetails"));
                query.addSelectColumn(Column.getColumn("DspOUDetails", "*"));
                query.setCriteria(c);
                query.addSortColumn(new SortColumn(Column.getColumn("DspOUDetails", "NAME"), true));
                DataObject ouObj = CommonUtil.getPersistence().get(query);
                Iterator ouIterations = ouObj.getRows("DspOUDetails");
                while (ouIterations.hasNext()) {
                    Properties ouProp = new Properties();
                    Row ou = (Row) ouIterations.next();
                    ouProp.put("DISTINGUISHED_NAME", ou.get("DISTINGUISHED_NAME"));
                    ouProp.put("OU_NAME", ou.get("NAME"));
                    ouList.add(ouProp);
                    // An OU distinguished name shared by two domains keeps whichever domain was
                    // written last. A null name or domain name throws, because Hashtable rejects
                    // nulls.
                    dnDomainNameMap.put(ou.get("DISTINGUISHED_NAME"), (String) r.get("DOMAIN_NAME"));
                }
                domainProp.put("ouList", ouList);
                domainList.add(domainProp);
            }
            domains.put("domainList", domainList);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        domains.put("dnDomainNameMap", dnDomainNameMap);
        return domains;
    }

    /**
     * Returns two parallel lists in which the same index refers to the same row, ordered with
     * descending IS_DEFAULT_DOMAIN. When no row matches, or the query fails, the map has no keys
     * at all rather than empty lists.
     */
    public static HashMap<String, ArrayList<String>> getConfiguredDomainsList() {
        HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
        ArrayList<String> domainNameList = new ArrayList<String>();
        ArrayList<String> domainFlatNameList = new ArrayList<String>();
        Table table = Table.getTable(tableName);
        SelectQuery selectQuery = new SelectQueryImpl(table);
        Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), null, QueryConstants.NOT_EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), "", QueryConstants.NOT_EQUAL));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(tableName, "DOMAIN_NAME"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, "IS_DEFAULT_DOMAIN"), false));
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows(tableName);
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    domainFlatNameList.add((String) row.get("DOMAIN_FLAT_NAME"));
                    domainNameList.add((String) row.get("DOMAIN_NAME"));
                }
                map.put("DomainNameList", domainNameList);
                map.put("DomainFlatNameList", domainFlatNameList);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;

    }

    /**
     * Maps each domain's SOURCE_ID to a Properties of its non-null columns. The nulls are skipped
     * because Properties rejects null values. Two rows with the same SOURCE_ID leave only the
     * later one.
     */
    public static HashMap getConfiguredDomains() throws Exception {
        HashMap domains = new HashMap();
        Criteria criteria = null;
        try {
            criteria = new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_ID"), null, QueryConstants.NOT_EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("DspDomainConfiguration", criteria);
            Iterator it = dataObj.getRows("DspDomainConfiguration");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Properties p = new Properties();
                List columnNames = r.getColumns();
                for (int i = 0; i < columnNames.size(); i++) {
                    String columnName = (String) columnNames.get(i);
                    if (r.get(columnName) != null) {
                        p.put(columnName, r.get(columnName));
                    }
                }
                Long domainId = (Long) p.get("SOURCE_ID");
                domains.put(domainId, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return domains;
    }

    /**
     * Puts the given controller name in front of the source's existing controller list. For
     * example, ["dc2","dc3"] with "dc1" becomes ["dc1","dc2","dc3"]. A name already in the list
     * then appears twice. The list is left unchanged when it is empty or the name is null, and it
     * must exist, or isEmpty throws.
     */
    public static Properties getConfiguredValues(Long sourceID, Long loginId, String domainControllerName) throws Exception {
        Properties p = new Properties();
        try {
            p = getConfiguredValues(sourceID, loginId);
            ArrayList domainControllerList = (ArrayList) p.get("DOMAIN_CONTROLLER_LIST");
            ArrayList newdomainControllerList = new ArrayList();
            if (!domainControllerList.isEmpty()) {
                if (domainControllerName != null) {
                    newdomainControllerList.add(domainControllerName);
                    for (Object object : domainControllerList) {
                        newdomainControllerList.add(object);
                    }
                    p.put("DOMAIN_CONTROLLER_LIST", newdomainControllerList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return p;
    }

    /**
     * The result comes entirely from the DspSource that DspSourceManager holds for this id.
     */
    public static Properties getConfiguredValues(Long sourceID, Long loginId) throws Exception {
        DspSource source = DspSourceManager.getInstance().getSource(sourceID);
        return source.getCredentialAsProp();
    }

    public static Properties getConfiguredValuesForModify(Long domainName) throws Exception {
        Properties p = new Properties();
        try {
            Column col = Column.getColumn(tableName, "DOMAIN_ID");
            Criteria criteria = new Criteria(col, domainName, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
            p = CommonUtil.getProperties(dataObj, tableName);

            String encryptedPassword = (String) p.get("PASSWORD");
            if (encryptedPassword != null) {
                p.put("PASSWORD", encryptedPassword);
            }

            Column colu = Column.getColumn(tableDCName, "DOMAIN_ID");
            Criteria crit = new Criteria(colu, domainName, QueryConstants.EQUAL);
            DataObject dcDataObj = CommonUtil.getPersistence().get(tableDCName, crit);
            Iterator iter = dcDataObj.getRows(tableDCName, crit);
            ArrayList al = new ArrayList();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                String dcName = (String) row.get("DOMAIN_CONTROLLER_NAME");
                al.add(dcName);
            }
            p.put("DOMAIN_CONTROLLER_LIST", al);

            String userDNName = (String) p.get("USER_DISTINGUISHED_NAME");
            String userDomain = (String) p.get("DOMAIN_NAME");
            if (userDNName != null) {
                if (userDNName.contains("@")) {
                    int pos = userDNName.indexOf('@');
                    userDomain = userDNName.substring(pos + 1, userDNName.length());
                } else if (userDNName.contains("\\")) {
                    int pos = userDNName.indexOf('\\');
                    userDomain = userDNName.substring(0, pos);
                }
            }

            p.put("DOMAIN_DN", userDomain);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return p;
    }

    /**
     * Marks the given domain as default first and then clears the flag on every other default
     * domain. updateOtherDomainDefaultStatus swallows its own failures, so true can be returned
     * even if the second step failed. Any exception in the first step returns false.
     */
    public static boolean setDefaultDomain(Long domainId, boolean... flags) throws Exception {
        try

        {
            Column col = Column.getColumn(tableName, "DOMAIN_ID");
            Criteria criteria = new Criteria(col, domainId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
            Row r = dataObj.getRow(tableName);
            r.set("IS_DEFAULT_DOMAIN", "true");
            dataObj.updateRow(r);
            CommonUtil.getPersistence().update(dataObj);
            updateOtherDomainDefaultStatus(domainId, "false", flags);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Looks only at other domains currently marked default. With "true" it returns true when such
     * domains exist. With "false" it throws when none exist, so unmarking this domain would leave
     * no default. Every other combination returns false. If getDefaultDomainDO failed and returned
     * null, isEmpty throws NullPointerException.
     */
    public static boolean checkDefaultDomain(Long domainId, String defaultStatus) throws Exception {
        boolean status = false;
        DataObject dataObj = getDefaultDomainDO(domainId);
        if (defaultStatus.equals("true") && !dataObj.isEmpty()) {
            status = true;
        } else if (defaultStatus.equals("false") && dataObj.isEmpty()) {
            throw new Exception("Atleast one Domain should be selected as default.");
        }
        return status;
    }

    /**
     * Writes the given status to every domain other than domainId whose IS_DEFAULT_DOMAIN is
     * "true", in one update. A failure, including a null result from getDefaultDomainDO, is
     * printed and ignored.
     */
    public static void updateOtherDomainDefaultStatus(Long domainId, String status, boolean... flags) {
        try {
            DataObject dataObj = getDefaultDomainDO(domainId);
            Iterator it = dataObj.getRows(tableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                r.set("IS_DEFAULT_DOMAIN", status);
                dataObj.updateRow(r);
            }
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects rows where IS_DEFAULT_DOMAIN equals the string "true" and DOMAIN_ID differs from the
     * argument. It returns null if the query throws.
     */
    private static DataObject getDefaultDomainDO(Long domainId) {
        DataObject dataObj = null;
        try {
            Table table = Table.getTable(tableName);
            Column col1 = Column.getColumn(tableName, "IS_DEFAULT_DOMAIN");
            Criteria criteria = new Criteria(col1, "true", QueryConstants.EQUAL);
            Column domainCol = Column.getColumn(tableName, "DOMAIN_ID");
            Criteria domainCriteria = new Criteria(domainCol, domainId, QueryConstants.NOT_EQUAL);
            Criteria res = criteria.and(domainCriteria);
            SelectQueryImpl query = new SelectQueryImpl(table);
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(res);
            dataObj = CommonUtil.getPersistence().get(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }

    private static String getString(Properties p, String key) {
        return StrUtil.getString(p, key);
    }

    /**
     * Picks the first domain whose DEFAULT_NAMING_CONTEXT matches exactly and fetches its groups
     * for the login. It returns null if any step throws.
     */
    public static ArrayList getGroupList(Long loginId, String defaultNamingContext, ArrayList attributeList) {
        ArrayList list = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("DspDomainConfiguration", "DEFAULT_NAMING_CONTEXT"), defaultNamingContext, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("DspDomainConfiguration", crit);
            Row r = dataObject.getFirstRow("DspDomainConfiguration");
            Long domainId = (Long) r.get("DOMAIN_ID");
            list = ADHandler.getGroups(domainId, loginId, attributeList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The default-domain filter applies only when loginId is 1; for any other id the join is
     * queried with no criteria. The method returns the first domain row found, or an empty map
     * when there is none. addDomain relies on that emptiness, and a null loginId throws inside the
     * try and also gives an empty map.
     */
    public static HashMap getSelectedDomain(Long loginId) {
        HashMap<String, Object> p = new HashMap();
        Table baseTable = Table.getTable(tableName);
        Table joinTable = Table.getTable(tableDCName);
        try {
            SelectQueryImpl sq = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, 2);
            sq.addJoin(join);

            Criteria crit = new Criteria(Column.getColumn(tableDCName, "PRIORITY_ID"), Long.valueOf(1), QueryConstants.EQUAL);
            Criteria criter = null;
            boolean isAdminUser = true;
            if (isAdminUser && loginId.equals(1L)) {
                criter = new Criteria(Column.getColumn(tableName, "IS_DEFAULT_DOMAIN"), "true", QueryConstants.EQUAL);
            }
            sq.setCriteria(criter);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getRow(tableName);
                Long domainId = (Long) r.get("DOMAIN_ID");
                p.put("DOMAIN_NAME", (String) r.get("DOMAIN_NAME"));
                p.put("DOMAIN_ID", domainId);
                p.put("DOMAIN_DNS_NAME", (String) r.get("DOMAIN_DNS_NAME"));
                p.put("DOMAIN_FLAT_NAME", (String) r.get("DOMAIN_FLAT_NAME"));
                p.put("DEFAULT_NAMING_CONTEXT", (String) r.get("DEFAULT_NAMING_CONTEXT"));
                p.put("IS_DEFAULT_DOMAIN", (String) r.get("IS_DEFAULT_DOMAIN"));

                Criteria criteria = crit.and(new Criteria(Column.getColumn(tableDCName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
                CommonUtil.getPersistence().get(tableDCName, criteria);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }
    
    /**
     * Inserts or updates the DomainDiscovery row so that STATUS is "true" and COMPLETED_STATUS is
     * the argument. It returns false, after logging, if the persistence call throws.
     */
    private static boolean updateCompletedSchedulerStatus(boolean completed) {
        try {
            Column col = Column.getColumn("DspSchedulerStatus", "SCHEDULER_NAME");
            Criteria criteria = new Criteria(col, "DomainDiscovery", QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("DspSchedulerStatus", criteria);
            Row row = new Row("DspSchedulerStatus");
            row.set("SCHEDULER_NAME", "DomainDiscovery");
            row.set("STATUS", "true");
            row.set("COMPLETED_STATUS", completed);

            if (dataObj.isEmpty()) {
                dataObj.addRow(row);
                CommonUtil.getPersistence().add(dataObj);
            } else {
                dataObj.updateRow(row);
                CommonUtil.getPersistence().update(dataObj);
            }

            return Boolean.TRUE;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "updateCompletedSatus Exception", e);
            return Boolean.FALSE;
        }
    }

    /**
     * Returns every non-empty DOMAIN_NAME, or an empty list if the query fails.
     */
    public static ArrayList getDomainList() {
        ArrayList domainList = new ArrayList();
        try {
            Criteria criter = null;
            criter = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), "", QueryConstants.NOT_EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, criter);
            domainList = CommonUtil.getList(dataObject, new String[] { "DOMAIN_NAME" }, tableName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainList;
    }

    /**
     * Same as getDomainList but for DOMAIN_FLAT_NAME.
     */
    public static ArrayList getDomainFlatNameList() {
        ArrayList domainList = new ArrayList();
        try {
            Criteria criter = null;
            criter = new Criteria(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"), "", QueryConstants.NOT_EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, criter);
            domainList = CommonUtil.getList(dataObject, new String[] { "DOMAIN_FLAT_NAME" }, tableName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainList;
    }

    /**
     * Returns the flat name of the first matching default domain, or null when none matches or the
     * query fails.
     */
    public static String getDefaultDomainFlatName() {
        String domainName = null;
        try {
            Criteria criter = null;
            criter = new Criteria(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"), "", QueryConstants.NOT_EQUAL);
            criter = criter.and(new Criteria(Column.getColumn(tableName, "IS_DEFAULT_DOMAIN"), true, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, criter);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(tableName);
                domainName = (String) row.get("DOMAIN_FLAT_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainName;
    }

    /**
     * Returns "" when the query throws, or whatever OBJECT_GUID holds, which may be null, when the
     * row exists.
     */
    public static String getObjectGuid(Long domainId) {
        String objectGuid = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("DspDomainConfiguration", criteria);
            Row row = dataObject.getRow("DspDomainConfiguration");
            objectGuid = (String) row.get("OBJECT_GUID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectGuid;
    }

    /**
     * Background discovery started by startDomainDiscovery. After getValidDomains succeeds it
     * writes STATUS "true" with COMPLETED_STATUS false, so later non-forced starts return false.
     * If getValidDomains throws, that write is skipped, STATUS stays "false", and a non-forced
     * start returns true without launching a new run.
     */
    static class GetDomains implements Runnable {

        public GetDomains() {
        }

        public void run() {
            try {
                logger.log(Level.INFO, " Before Getting Valid Domains");
                ADHandler.getValidDomains();
                updateCompletedSchedulerStatus(Boolean.FALSE);
                logger.log(Level.INFO, " After Getting Valid Domains");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Carries the arguments for updateDomainDatas onto another thread. The constructor's first
     * argument is stored as domainId and passed on as the sourceID.
     */
    static class UpdateDomainDatas implements Runnable {

        Long domainId = null;
        String[] selectedUpdates = null;
        Long loginId = null;

        public UpdateDomainDatas(Long s, Long loginId, String[] selectedUpdates) {
            this.domainId = s;
            this.selectedUpdates = selectedUpdates;
            this.loginId = loginId;
        }

        public void run() {
            try {
                updateDomainDatas(this.domainId, this.loginId, this.selectedUpdates);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies every column of the first matching row into a JSON object. org.json's put drops the
     * key when the value is null, so null columns are absent from the result. A missing row or a
     * failure gives an empty object.
     */
    public static JSONObject getDomainDetails(Long domainId) {
        JSONObject domainDetails = new JSONObject();
        try {
            DataObject dataObj = getDomainDetailsDO(domainId);
            if (dataObj != null && !dataObj.isEmpty()) {
                com.adventnet.persistence.Row row = dataObj.getFirstRow(tableName);
                List<String> columns = row.getColumns();
                for (String col : columns) {
                    domainDetails.put(col, row.get(col));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return domainDetails;
    }

    /**
     * Returns null if the query throws, which getDomainDetails checks for before reading.
     */
    public static DataObject getDomainDetailsDO(Long domainId) {
        DataObject dataObj = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL, false);
            dataObj = CommonUtil.getPersistence().get(tableName, criteria);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dataObj;
    }
}
