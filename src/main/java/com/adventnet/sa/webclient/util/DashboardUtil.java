/*
 * Builds the data behind the dashboard widgets. It maps graph names to RBB names and turns a
 * user's saved important-event selections into quoted category lists kept in the HTTP session. It
 * also reads per-user view settings and shapes event counts fetched through ESDataRetriever into
 * chart options JSON. getInstance creates the singleton, loads the dashboard RBB rows into a
 * shared static DataObject and fills the static important-event lookup maps; getDataModel and the
 * selection methods read that state, so getInstance must run first. For a chart request,
 * getresponseforLog360 picks a graph-data builder, each calling getDatafromES, and wraps the
 * category and series arrays in chart settings or a no-data HTML block.
 */
package com.adventnet.sa.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.la.webclient.util.AlertUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.constants.RegularExpressionConstants;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.dae.elastic.retriever.ESDataRetriever;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardUtil {

    /**
     * Messages are logged under SaUtil's class name, so output from this class shows up under that
     * logger rather than under DashboardUtil.
     */
    private static final Logger LOGGER = Logger.getLogger(SaUtil.class.getName());
    /**
     * True only when the DBType system property is exactly "mssql". A missing property falls back
     * to "mysql" and gives false. It is read once, when the class loads.
     */
    private static boolean isMssql = "mssql".equals(System.getProperty("DBType", "mysql"));
    /**
     * Lazily created singleton; it is only assigned inside the synchronized getInstance.
     */
    private static DashboardUtil util = null;
    /**
     * Maps a full important-event name to a shorter display label, for example "Unsuccessful User
     * Logons" to "Failed Logons". It is filled by setImportantEventShortNames.
     */
    private static HashMap importantEventsShortNameMap = new HashMap();
    /**
     * Maps a numeric id string ("1" to "46", no "8") to the full important-event name.
     * getSelectedImportantEvent uses it to turn stored ids back into names.
     */
    private static HashMap importantEventsRBBMap = new HashMap();
    /**
     * Reverse of importantEventsRBBMap: full event name to id string.
     * updateSelectedImpEventsInTable uses it to turn the names a user picked into the
     * comma-separated ids stored per user.
     */
    private static HashMap importantEventsRBBMap1 = new HashMap();
    /**
     * Maps the same id strings to one or more single-quoted category values, ready to be joined
     * into a comma list. setImpEvtsReportContext reads it to build the session attributes.
     */
    private static HashMap impEvtRptCtMap = new HashMap();
    private static Map<String,String> rbbnamevsgraph = new HashMap<String,String>();
    /**
     * Shared result of getDashboardDO, holding the dashboard RBB rows and their graph options. It
     * stays null until getInstance first runs, and getDataModel reads it without reloading.
     */
    private static DataObject dashboardDO=null;
    /**
     * Placeholder host id (-1) that getDatafromES adds to the host access collection for the alert
     * count graph.
     */
    private static final Long EMPTY_ID=-1L;
    private DashboardUtil() {
    }

    /**
     * Creates the singleton on first use and loads the dashboard rows only then. Being
     * synchronized, two first calls cannot both build it.
     */
    public static synchronized DashboardUtil getInstance() {
        if (util == null) {
            util = new DashboardUtil();
            // The dashboard rows are fetched once for the life of the class. Later changes to
            // those tables are not seen here unless getDashboardDO is called again.
            dashboardDO=getDashboardDO();
        }
        // Both lookup-map fillers run on every call, not only the first. Each put writes the same
        // key and value again, so repeated calls leave the map contents unchanged.
        setImportantEventShortNames();
        setImportantEventRBBTableMap();
        return util;
    }

    /**
     * Returns the same RBB name for any group and date; both arguments are ignored.
     */
    public String getImportantEventsGraphData(String groupName, String date) {
        return "ImportantEventsOverview_All";
    }

    /**
     * Splits a comma-separated group list into separate entries, except for the "1=1" value, which
     * is kept whole as the single entry. For example "3,5" gives ["3", "5"], and "" gives an empty
     * list because StringTokenizer skips empty tokens.
     */
    public ArrayList selectedGroups(String group) {
        ArrayList groupList = new ArrayList();
        if (!group.equals("1=1")) {
            StringTokenizer token = new StringTokenizer(group, ",");
            while (token.hasMoreTokens()) {
                groupList.add(token.nextToken());
            }
        } else {
            groupList.add(group);
        }
        return groupList;
    }

    /**
     * Returns a Map of HostgroupId and HostgroupName
     *
     * @return Map with HostgroupId,HostgroupName
     */
    public HashMap getHostGroups() {
        // Builds a map from each HostGroup row's ID to its NAME; a later row with the same ID
        // overwrites an earlier one. If the fetch fails, the stack trace is printed and an empty
        // map is returned.
        HashMap hgMap = new HashMap();

        try {
            ArrayList list = SaDBUtil.getInstance().fetchRowsAsList("HostGroup", new HashMap());
            for (int i = 0; i < list.size(); i++) {
                HashMap map = (HashMap) list.get(i);
                hgMap.put(map.get("ID"), map.get("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hgMap;
    }

    /**
     * Returns a list with the '#' separated alert names, the '#' separated
     * notification ids and a map with key notif id and values name
     *
     * @param userID as condition
     * @param userType
     * @param isAdminServer
     * @param cId connector id the user belongs to
     * @return List The list contains the alert names, the alert ids and the alertIdVsname map
     */
    public ArrayList generateAlertGraph(Long userID, String userType, boolean isAdminServer, Long cId) {

        // The result holds three entries in order: the '#'-joined notification names, the
        // '#'-joined notification ids, and the id-to-name map. If any step throws before the end,
        // the list comes back empty.
        ArrayList alertData = new ArrayList();
        try {
            Table nctTable = new Table("NotificationType");
            Table unctTable = new Table("UserToNotificationType");
            Table ntTable = new Table("NotfnConfigType");
            Table hnTable = new Table("HostNotification");
            Table hTable = new Table("Hosts");
            Table hgnTable = new Table("HostGroupNotification");
            Table hgTable = new Table("HostGroup");
            String[] ntId = {"NOTIFID"};
            String[] hId = {"HOSTID"};
            String[] h_Id = {"HOST_ID"};
            String[] gId = {"GROUPID"};
            String[] Id = {"ID"};
            SelectQueryImpl sql = new SelectQueryImpl(nctTable);
            sql.addSelectColumn(new Column("NotificationType", "*"));
            sql.addSelectColumn(new Column("UserToNotificationType", "*"));
            sql.addSelectColumn(new Column("NotfnConfigType", "*"));
            sql.addSelectColumn(new Column("HostNotification", "*"));
            sql.addSelectColumn(new Column("Hosts", "*"));
            sql.addSelectColumn(new Column("HostGroupNotification", "*"));
            sql.addSelectColumn(new Column("HostGroup", "*"));
            // The two inner joins keep only notification types that have both a user mapping and a
            // config type row. The left joins that follow add host and host-group rows where they
            // exist, without dropping types that have none.
            sql.addJoin(new Join(nctTable, unctTable, ntId, ntId, Join.INNER_JOIN));
            sql.addJoin(new Join(nctTable, ntTable, ntId, ntId, Join.INNER_JOIN));
            sql.addJoin(new Join(nctTable, hnTable, ntId, ntId, Join.LEFT_JOIN));
            sql.addJoin(new Join(hnTable, hTable, hId, h_Id, Join.LEFT_JOIN));
            sql.addJoin(new Join(nctTable, hgnTable, ntId, ntId, Join.LEFT_JOIN));
            sql.addJoin(new Join(hgnTable, hgTable, gId, Id, Join.LEFT_JOIN));
            Criteria crit = null;
            // Administrators get no user filter, so they see notification types of every user;
            // anyone else is limited to rows mapped to their USER_ID.
            if (!"Administrator".equalsIgnoreCase(userType)) {
                crit = new Criteria(new Column("UserToNotificationType", "USER_ID"), userID, QueryConstants.EQUAL);
            }
            // On an admin server with a connector id, the host-notification range for that
            // connector is ANDed onto the user filter.
            if (isAdminServer && cId != null) {
                if (crit == null) {
                    crit = AdminServerUtil.getRangeCriteria(cId, "HostNotification", "NOTIFID");
                } else {
                    crit = crit.and(AdminServerUtil.getRangeCriteria(cId, "HostNotification", "NOTIFID"));
                }
                // The group range is ORed onto everything built so far, so the final condition
                // reads (user filter AND host range) OR group range.
                crit = crit.or(AdminServerUtil.getRangeCriteria(cId, "HostGroupNotification", "NOTIFID"));
            }
            // With no criteria, for example an administrator outside an admin server, the query
            // returns every notification type.
            if(crit!=null){
                sql.setCriteria(crit);
            }
            DataObject alertDO = DataAccess.get(sql);
            String notfName = "";
            StringBuffer nameBuf = new StringBuffer();
            // Both strings start with '#' and use '#' between entries, with none after the last.
            // Two types, 5 "A" and 8 "B", give "#A#B" and "#5#8"; no rows give "#" and "#".
            nameBuf.append("#");
            StringBuffer countBuf = new StringBuffer();
            countBuf.append("#");
            HashMap alertIdVsNameMap = new HashMap();
            // The row count is taken first so the loop knows when it has reached the last row and
            // can skip the trailing separator.
            int size = alertDO.size("NotificationType");
            int i = 0;
            Iterator ntIt = alertDO.getRows("NotificationType");
            while (ntIt.hasNext()) {
                i++;
                Row ntRow = (Row) ntIt.next();
                Long notId = (Long) ntRow.get("NOTIFID");
                notfName = (String) ntRow.get("NOTIFNAME");
                alertIdVsNameMap.put(notId, notfName);
                nameBuf.append(notfName);
                countBuf.append(notId);
                if (size != i) {
                    nameBuf.append("#");
                    countBuf.append("#");
                }
            }
            alertData.add(nameBuf.toString());
            alertData.add(countBuf.toString());
            alertData.add(alertIdVsNameMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alertData;
    }

    /**
     * Maps a dashboard graph key to its RBB name. Any key not listed falls back to
     * "AllHourlyTrendOverview", the same as "Hourly_Log_Trend". groupName is not used, and a null
     * graphName throws NullPointerException.
     */
    public String getRBBNameForGraph(String graphName, String groupName) {
        String rbbName = "AllHourlyTrendOverview";
        if (graphName.equals("All_Events")) {
            rbbName = "AllEventsOverview";
        } else if (graphName.equals("Important_Events")) {
            rbbName = "ImportantEventsOverview_All";
        } else if (graphName.equals("Events_Category")) {
            rbbName = "EventsCategoryOverview";
        } else if (graphName.equals("Hourly_Log_Trend")) {
            rbbName = "AllHourlyTrendOverview";
        } else if (graphName.equals("Alert_Events")) {
            rbbName = "AlertCountOverview";
        } else if (graphName.equals("Security_Events")) {
            rbbName = "SecurityEventsOverview";
        }

        return rbbName;
    }

    /**
     * Reads the user's stored SELECTED_IMPEVENTS, a comma list of id strings, and returns the
     * matching full event names in stored order. An id missing from importantEventsRBBMap adds a
     * null entry. The session report context is updated from the same ids.
     */
    public ArrayList getSelectedImportantEvent(Long userId, HttpServletRequest request) {
        String selImpEvents = null;
        ArrayList rbbList = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("UserDashboardView"));
            query.addSelectColumn(new Column("UserDashboardView", "*"));
            Criteria crit = new Criteria(new Column("UserDashboardView", "USER_ID"), userId, QueryConstants.EQUAL);
            query.setCriteria(crit);
            DataObject resultDO = DataAccess.get(query);
            selImpEvents = (String) resultDO.getFirstRow("UserDashboardView").get("SELECTED_IMPEVENTS");
            // A null or empty stored value returns an empty list.
            if (selImpEvents != null && !selImpEvents.equals("")) {
                StringTokenizer token = new StringTokenizer(selImpEvents, ",");
                while (token.hasMoreTokens()) {
                    rbbList.add(importantEventsRBBMap.get(token.nextToken()));
                }
            }
        } catch (Exception e) {
            // On any failure reading the row, the session context falls back to ids 1 to 7. The
            // returned list keeps whatever was collected before the failure, usually nothing.
            selImpEvents = "1,2,3,4,5,6,7";
            LOGGER.log(Level.INFO, "An error has occured while setting UserDashboardView " + e.getMessage());
        }
        // Runs on both the success and the failure path. With a null stored value,
        // setImpEvtsReportContext leaves the session untouched. With an empty string, all three
        // session attributes become the empty quoted placeholder.
        setImpEvtsReportContext(request, selImpEvents);
        return rbbList;
    }

    /**
     * Groups the important-event names by device family, in a fixed order, for every family whose
     * name occurs as a substring of hostOSes. For example "Windows,Unix" yields two entries,
     * Windows with 7 names and Unix with 11. The Cisco list here has four names, while
     * getImportantEventsRbbs adds "ISDN Disconnects" as a fifth.
     */
    public LinkedHashMap getImportantEventNames(String hostOSes) {
        LinkedHashMap rbbList = new LinkedHashMap();
        if (hostOSes.indexOf("Windows") != -1) {
            ArrayList wRbbList = new ArrayList();
            wRbbList.add("Successful User Logons");
            wRbbList.add("Successful User Logoffs");
            wRbbList.add("Unsuccessful User Logons");
            wRbbList.add("Audit Logs Cleared");
            wRbbList.add("Audit Policy Changed");
            wRbbList.add("User Account Changes");
            wRbbList.add("Locked User Accounts");
            rbbList.put("Windows", wRbbList);
        }
        if (hostOSes.indexOf("Unix") != -1) {
            ArrayList uRbbList = new ArrayList();
            uRbbList.add("Successful User Log-ons(Unix)");
            uRbbList.add("Successful User Log-offs(Unix)");
            uRbbList.add("Unsuccessful User Log-ons(Unix)");
            uRbbList.add("Successful SU Log-ons(Unix)");
            uRbbList.add("Unsuccessful SU Log-ons(Unix)");
            uRbbList.add("Successful SSH Log-ons(Unix)");
            uRbbList.add("Successful SSH Log-offs(Unix)");
            uRbbList.add("Unsuccessful SSH Log-ons(Unix)");
            uRbbList.add("Successful SFTP Log-ons(Unix)");
            uRbbList.add("Successful SFTP Log-offs(Unix)");
            uRbbList.add("Successful CRON Jobs(Unix)");
            rbbList.put("Unix", uRbbList);
        }
        if (hostOSes.indexOf("Cisco Device") != -1) {
            ArrayList cRbbList = new ArrayList();
            cRbbList.add("AccessList Hits");
            cRbbList.add("Configuration Changes");
            cRbbList.add("Link State Changes");
            cRbbList.add("System Restarts");
            rbbList.put("Cisco Device", cRbbList);
        }
        if (hostOSes.indexOf("IBM AS/400") != -1) {
            ArrayList iRbbList = new ArrayList();
            iRbbList.add("Successful Job Start");
            iRbbList.add("Successful Job End");
            iRbbList.add("Unsuccessful Logons");
            iRbbList.add("Job Logs");
            iRbbList.add("Device Configuration");
            iRbbList.add("System Time Changed");
            iRbbList.add("Journal Logs");
            iRbbList.add("Hardware Errors");
            iRbbList.add("User Logons");
            iRbbList.add("User Logoffs");
            iRbbList.add("Authorization Failure");
            iRbbList.add("Change Authority");
            iRbbList.add("Change User Profile");
            iRbbList.add("Delete Object");
            iRbbList.add("Job Change");
            iRbbList.add("Invalid Password");
            iRbbList.add("Ownership Change");
            iRbbList.add("System Value Changes");
            rbbList.put("IBM AS/400", iRbbList);
        }
        if (hostOSes.indexOf("Hypervisor") != -1) {
            ArrayList hRbbList = new ArrayList();
            hRbbList.add("Guest Logins");
            hRbbList.add("VM Created");
            hRbbList.add("VM Deleted");
            hRbbList.add("VM State Changes");
            rbbList.put("Hypervisor", hRbbList);
        }

        // ESXI gets the same four virtual-machine event names as Hypervisor, under its own key.
        if (hostOSes.indexOf("ESXI") != -1) {
            ArrayList eRbbList = new ArrayList();
            eRbbList.add("Guest Logins");
            eRbbList.add("VM Created");
            eRbbList.add("VM Deleted");
            eRbbList.add("VM State Changes");
            rbbList.put("ESXI", eRbbList);
        }

        return rbbList;
    }

    /**
     * Fills the full-name-to-short-label map. AS/400 entries get suffixed labels, such as
     * "Unsuccessful Logons" to "Failed Logons(AS400)", so they differ from the Windows labels with
     * similar names.
     */
    public static void setImportantEventShortNames() {
        importantEventsShortNameMap.put("Successful User Logons", "User Logons");
        importantEventsShortNameMap.put("Successful User Logoffs", "User Logoffs");
        importantEventsShortNameMap.put("Unsuccessful User Logons", "Failed Logons");
        importantEventsShortNameMap.put("Audit Logs Cleared", "Logs Cleared");
        importantEventsShortNameMap.put("Audit Policy Changed", "Policy Changed");
        importantEventsShortNameMap.put("User Account Changes", "Account Changes");
        importantEventsShortNameMap.put("Locked User Accounts", "Locked Accounts");
        importantEventsShortNameMap.put("Successful User Log-ons(Unix)", "Logons(Unix)");
        importantEventsShortNameMap.put("Successful User Log-offs(Unix)", "Logoffs(Unix)");
        importantEventsShortNameMap.put("Unsuccessful User Log-ons(Unix)", "Failed Logons(Unix)");
        importantEventsShortNameMap.put("Successful SU Log-ons(Unix)", "SU Logons(Unix)");
        importantEventsShortNameMap.put("Unsuccessful SU Log-ons(Unix)", "Failed SU Logons(Unix)");
        importantEventsShortNameMap.put("Successful SSH Log-ons(Unix)", "SSH Logons(Unix)");
        importantEventsShortNameMap.put("Successful SSH Log-offs(Unix)", "SSH Logoffs(Unix)");
        importantEventsShortNameMap.put("Unsuccessful SSH Log-ons(Unix)", "Failed SSH Logons(Unix)");
        importantEventsShortNameMap.put("Successful SFTP Log-ons(Unix)", "SFTP Logons(Unix)");
        importantEventsShortNameMap.put("Successful SFTP Log-offs(Unix)", "SFTP Logoffs(Unix)");
        importantEventsShortNameMap.put("Successful CRON Jobs(Unix)", "CRON Jobs(Unix)");
        importantEventsShortNameMap.put("AccessList Hits", "AccessList Hits");
        importantEventsShortNameMap.put("Configuration Changes", "Configuration Changes");
        importantEventsShortNameMap.put("ISDN Disconnects", "ISDN Disconnects");
        importantEventsShortNameMap.put("Link State Changes", "Link State Changes");
        importantEventsShortNameMap.put("System Restarts", "System Restarts");
        importantEventsShortNameMap.put("Successful Job Start","Job Start");
        importantEventsShortNameMap.put("Successful Job End","Job End");
        importantEventsShortNameMap.put("Unsuccessful Logons","Failed Logons(AS400)");
        importantEventsShortNameMap.put("Job Logs","Job Logs");
        importantEventsShortNameMap.put("Device Configuration","Device Configuration"); 
        importantEventsShortNameMap.put("System Time Changed","Time Changed");
        importantEventsShortNameMap.put("Journal Logs","Journal Logs");
        importantEventsShortNameMap.put("Hardware Errors","Hardware Errors");
        importantEventsShortNameMap.put("User Logons","Logons(as400)");
        importantEventsShortNameMap.put("User Logoffs","Logoffs(as400)");
        importantEventsShortNameMap.put("Authorization Failure","Authorization Failure");
        importantEventsShortNameMap.put("Change Authority","Change Authority");
        importantEventsShortNameMap.put("Change User Profile","Change User Profile");
        importantEventsShortNameMap.put("Delete Object","Delete Object");
        importantEventsShortNameMap.put("Job Change","Job Change");
        importantEventsShortNameMap.put("Invalid Password","Invalid Password");
        importantEventsShortNameMap.put("Ownership Change","Ownership Change");
        importantEventsShortNameMap.put("System Value Changes","System Value Changes");
        importantEventsShortNameMap.put("Guest Logins","Guest Logins");
        importantEventsShortNameMap.put("VM Created","VM Created");
        importantEventsShortNameMap.put("VM Deleted","VM Deleted");
        importantEventsShortNameMap.put("VM State Changes","State Changes");
    }

    /**
     * Fills three maps that share one id scheme: id to quoted category values, id to full name,
     * and full name back to id. Ids fall into groups 1 to 7, 9 to 19, 20 to 42 and 43 to 46, and
     * "8" is never used. setImpEvtsReportContext depends on exactly these ranges.
     */
    public static void setImportantEventRBBTableMap() {
        // Each value is already wrapped in single quotes, with commas between several values, so
        // values for different ids can be joined with a comma into one list.
        impEvtRptCtMap.put("1", "'SUCCESS_USER_LOGON', 'SUCCESS_NETWORK_LOGON'");
        impEvtRptCtMap.put("2", "'USER_LOGOFF', 'NETWORK_LOGOFF'");
        impEvtRptCtMap.put("3", "'FAIL_USER_LOGON', 'FAIL_NETWORK_LOGON'");
        impEvtRptCtMap.put("4", "'AUDIT_CLEARED'");
        impEvtRptCtMap.put("5", "'AUDIT_CHANGES'");
        impEvtRptCtMap.put("6", "'USER_CREATED', 'USER_MODIFIED', 'USER_DELETED'");
        impEvtRptCtMap.put("7", "'USER_LOCKOUT'");
        impEvtRptCtMap.put("9", "'Successful User Logon'");
        impEvtRptCtMap.put("10", "'Successful User Logoff'");
        impEvtRptCtMap.put("11", "'Unsuccessful User Logon'");
        impEvtRptCtMap.put("12", "'Successful SU Logon'");
        impEvtRptCtMap.put("13", "'Unsuccessful SU Logon'");
        impEvtRptCtMap.put("14", "'Successful SSH Logon'");
        impEvtRptCtMap.put("15", "'Successful SSH Logoff'");
        impEvtRptCtMap.put("16", "'Unsuccessful SSH Logon'");
        impEvtRptCtMap.put("17", "'Successful SFTP Logon'");
        impEvtRptCtMap.put("18", "'Successful SFTP Logoff'");
        impEvtRptCtMap.put("19", "'Successful CRON Jobs'");
        impEvtRptCtMap.put("20", "'IPACCESSLOGNP','IPACCESSLOGRP','IPACCESSLOGDP'");
        impEvtRptCtMap.put("21", "'CONFIG', 'CONFIG_I'");
        impEvtRptCtMap.put("22", "'DISCONNECT'");
        impEvtRptCtMap.put("23", "'UPDOWN'");
        impEvtRptCtMap.put("24", "'RESTART'");
        impEvtRptCtMap.put("25", "'Successful Logons'");
        impEvtRptCtMap.put("26", "'Successful Logoffs'");
        impEvtRptCtMap.put("27", "'Unsuccessful Logons'");
        impEvtRptCtMap.put("28", "'Job Logs'");
        impEvtRptCtMap.put("29", "'Device Configuration'");
        impEvtRptCtMap.put("30", "'System Time Changed'");
        impEvtRptCtMap.put("31", "'Journal Logs'");
        impEvtRptCtMap.put("32", "'Hardware Errors'");
        impEvtRptCtMap.put("33", "'User Logons as400'");
        impEvtRptCtMap.put("34", "'User Logoffs as400'");
        impEvtRptCtMap.put("35", "'Authorization Failure'");
        impEvtRptCtMap.put("36", "'Change Authority'");
        impEvtRptCtMap.put("37", "'Change User Profile'");
        impEvtRptCtMap.put("38", "'Delete Object'");
        impEvtRptCtMap.put("39", "'Job Change'");
        impEvtRptCtMap.put("40", "'Invalid Password'");
        impEvtRptCtMap.put("41", "'Ownership Change'");
        impEvtRptCtMap.put("42", "'System Value Changes'");
        impEvtRptCtMap.put("43", "'GuestLogin'");
        impEvtRptCtMap.put("44", "'VMCreated'");
        impEvtRptCtMap.put("45", "'VMDeleted'");
        impEvtRptCtMap.put("46", "'VMStateChanges'");
        // Names here must match the keys of importantEventsRBBMap1 below exactly, because a name
        // is stored as its id and read back through this map.
        importantEventsRBBMap.put("1", "Successful User Logons");
        importantEventsRBBMap.put("2", "Successful User Logoffs");
        importantEventsRBBMap.put("3", "Unsuccessful User Logons");
        importantEventsRBBMap.put("4", "Audit Logs Cleared");
        importantEventsRBBMap.put("5", "Audit Policy Changed");
        importantEventsRBBMap.put("6", "User Account Changes");
        importantEventsRBBMap.put("7", "Locked User Accounts");
        importantEventsRBBMap.put("9", "Successful User Log-ons(Unix)");
        importantEventsRBBMap.put("10", "Successful User Log-offs(Unix)");
        importantEventsRBBMap.put("11", "Unsuccessful User Log-ons(Unix)");
        importantEventsRBBMap.put("12", "Successful SU Log-ons(Unix)");
        importantEventsRBBMap.put("13", "Unsuccessful SU Log-ons(Unix)");
        importantEventsRBBMap.put("14", "Successful SSH Log-ons(Unix)");
        importantEventsRBBMap.put("15", "Successful SSH Log-offs(Unix)");
        importantEventsRBBMap.put("16", "Unsuccessful SSH Log-ons(Unix)");
        importantEventsRBBMap.put("17", "Successful SFTP Log-ons(Unix)");
        importantEventsRBBMap.put("18", "Successful SFTP Log-offs(Unix)");
        importantEventsRBBMap.put("19", "Successful CRON Jobs(Unix)");
        importantEventsRBBMap.put("20", "AccessList Hits");
        importantEventsRBBMap.put("21", "Configuration Changes");
        importantEventsRBBMap.put("22", "ISDN Disconnects");
        importantEventsRBBMap.put("23", "Link State Changes");
        importantEventsRBBMap.put("24", "System Restarts");
        importantEventsRBBMap.put("25", "Successful Job Start");
        importantEventsRBBMap.put("26", "Successful Job End");
        importantEventsRBBMap.put("27", "Unsuccessful Logons");
        importantEventsRBBMap.put("28", "Job Logs");
        importantEventsRBBMap.put("29", "Device Configuration");
        importantEventsRBBMap.put("30", "System Time Changed");
        importantEventsRBBMap.put("31", "Journal Logs");
        importantEventsRBBMap.put("32", "Hardware Errors");
        importantEventsRBBMap.put("33", "User Logons");
        importantEventsRBBMap.put("34", "User Logoffs");
        importantEventsRBBMap.put("35", "Authorization Failure");
        importantEventsRBBMap.put("36", "Change Authority");
        importantEventsRBBMap.put("37", "Change User Profile");
        importantEventsRBBMap.put("38", "Delete Object");
        importantEventsRBBMap.put("39", "Job Change");
        importantEventsRBBMap.put("40", "Invalid Password");
        importantEventsRBBMap.put("41", "Ownership Change");
        importantEventsRBBMap.put("42", "System Value Changes");
        importantEventsRBBMap.put("43", "Guest Logins");
        importantEventsRBBMap.put("44", "VM Created");
        importantEventsRBBMap.put("45", "VM Deleted");
        importantEventsRBBMap.put("46", "VM State Changes");
        // Keys must equal the names produced by getImportantEventsRbbs; any other name becomes the
        // text "null" in the stored id list.
        importantEventsRBBMap1.put("Successful User Logons", "1");
        importantEventsRBBMap1.put("Successful User Logoffs", "2");
        importantEventsRBBMap1.put("Unsuccessful User Logons", "3");
        importantEventsRBBMap1.put("Audit Logs Cleared", "4");
        importantEventsRBBMap1.put("Audit Policy Changed", "5");
        importantEventsRBBMap1.put("User Account Changes", "6");
        importantEventsRBBMap1.put("Locked User Accounts", "7");
        importantEventsRBBMap1.put("Successful User Log-ons(Unix)", "9");
        importantEventsRBBMap1.put("Successful User Log-offs(Unix)", "10");
        importantEventsRBBMap1.put("Unsuccessful User Log-ons(Unix)", "11");
        importantEventsRBBMap1.put("Successful SU Log-ons(Unix)", "12");
        importantEventsRBBMap1.put("Unsuccessful SU Log-ons(Unix)", "13");
        importantEventsRBBMap1.put("Successful SSH Log-ons(Unix)", "14");
        importantEventsRBBMap1.put("Successful SSH Log-offs(Unix)", "15");
        importantEventsRBBMap1.put("Unsuccessful SSH Log-ons(Unix)", "16");
        importantEventsRBBMap1.put("Successful SFTP Log-ons(Unix)", "17");
        importantEventsRBBMap1.put("Successful SFTP Log-offs(Unix)", "18");
        importantEventsRBBMap1.put("Successful CRON Jobs(Unix)", "19");
        importantEventsRBBMap1.put("AccessList Hits", "20");
        importantEventsRBBMap1.put("Configuration Changes", "21");
        importantEventsRBBMap1.put("ISDN Disconnects", "22");
        importantEventsRBBMap1.put("Link State Changes", "23");
        importantEventsRBBMap1.put("System Restarts", "24");
        importantEventsRBBMap1.put("Successful Job Start", "25");
        importantEventsRBBMap1.put("Successful Job End", "26");
        importantEventsRBBMap1.put("Unsuccessful Logons", "27");
        importantEventsRBBMap1.put("Job Logs", "28");
        importantEventsRBBMap1.put("Device Configuration", "29");
        importantEventsRBBMap1.put("System Time Changed", "30");
        importantEventsRBBMap1.put("Journal Logs", "31");
        importantEventsRBBMap1.put("Hardware Errors", "32");
        importantEventsRBBMap1.put("User Logons", "33");
        importantEventsRBBMap1.put("User Logoffs", "34");
        importantEventsRBBMap1.put("Authorization Failure", "35");
        importantEventsRBBMap1.put("Change Authority", "36");
        importantEventsRBBMap1.put("Change User Profile", "37");
        importantEventsRBBMap1.put("Delete Object", "38");
        importantEventsRBBMap1.put("Job Change", "39");
        importantEventsRBBMap1.put("Invalid Password", "40");
        importantEventsRBBMap1.put("Ownership Change", "41");
        importantEventsRBBMap1.put("System Value Changes", "42");
        importantEventsRBBMap1.put("Guest Logins", "43");
        importantEventsRBBMap1.put("VM Created", "44");
        importantEventsRBBMap1.put("VM Deleted", "45");
        importantEventsRBBMap1.put("VM State Changes", "46");
    }

    /**
     * Returns one flat list of event names for all families found in hostOSes. The Unix block is
     * also added when only "Hypervisor" is present, so "Hypervisor" alone yields 11 Unix names and
     * then 4 virtual-machine names, 15 in all.
     */
    public ArrayList getImportantEventsRbbs(String hostOSes) {
        ArrayList rbbList = new ArrayList();
        if (hostOSes.indexOf("Windows") != -1) {
            rbbList.add("Successful User Logons");
            rbbList.add("Successful User Logoffs");
            rbbList.add("Unsuccessful User Logons");
            rbbList.add("Audit Logs Cleared");
            rbbList.add("Audit Policy Changed");
            rbbList.add("User Account Changes");
            rbbList.add("Locked User Accounts");
        }
        if (hostOSes.indexOf("Unix") != -1 || hostOSes.indexOf("Hypervisor") != -1) {
            rbbList.add("Successful User Log-ons(Unix)");
            rbbList.add("Successful User Log-offs(Unix)");
            rbbList.add("Unsuccessful User Log-ons(Unix)");
            rbbList.add("Successful SU Log-ons(Unix)");
            rbbList.add("Unsuccessful SU Log-ons(Unix)");
            rbbList.add("Successful SSH Log-ons(Unix)");
            rbbList.add("Successful SSH Log-offs(Unix)");
            rbbList.add("Unsuccessful SSH Log-ons(Unix)");
            rbbList.add("Successful SFTP Log-ons(Unix)");
            rbbList.add("Successful SFTP Log-offs(Unix)");
            rbbList.add("Successful CRON Jobs(Unix)");
        }
        if (hostOSes.indexOf("Cisco Device") != -1) {
            rbbList.add("AccessList Hits");
            rbbList.add("Configuration Changes");
            rbbList.add("ISDN Disconnects");
            rbbList.add("Link State Changes");
            rbbList.add("System Restarts");
        }
        if (hostOSes.indexOf("IBM AS/400") != -1) {
            rbbList.add("Successful Job Start");
            rbbList.add("Successful Job End");
            rbbList.add("Unsuccessful Logons");
            rbbList.add("Job Logs");
            rbbList.add("Device Configuration");
            rbbList.add("System Time Changed");
            rbbList.add("Journal Logs");
            rbbList.add("Hardware Errors");
            rbbList.add("User Logons");
            rbbList.add("User Logoffs");
            rbbList.add("Authorization Failure");
            rbbList.add("Change Authority");
            rbbList.add("Change User Profile");
            rbbList.add("Delete Object");
            rbbList.add("Job Change");
            rbbList.add("Ownership Change");
            rbbList.add("Invalid Password");
            rbbList.add("System Value Changes");
        }
        if (hostOSes.indexOf("Hypervisor") != -1) {
            rbbList.add("Guest Logins");
            rbbList.add("VM Created");
            rbbList.add("VM Deleted");
            rbbList.add("VM State Changes");
        }
        return rbbList;
    }

    /**
     * Returns VIEW_RESOURCE from the first UserResourceView row for this user and view, or null
     * when there is no row or the fetch fails.
     */
    public String getViewResource(Long viewId, Long userId) {
        String viewResource = null;
        try {
            HashMap cr = new HashMap();
            cr.put("USER_ID", userId);
            cr.put("VIEW_ID", viewId);
            ArrayList list = SaDBUtil.getInstance().fetchRowsAsList("UserResourceView", cr);
            if (list.size() != 0) {
                HashMap map = (HashMap) list.get(0);
                viewResource = (String) map.get("VIEW_RESOURCE");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewResource;
    }

    /**
     * Returns DEFAULT_VIEWID from the first UserResourceView row for the user, taken in whatever
     * order the fetch returns rows. It returns null when there is no row or on error.
     */
    public Long getDefaultViewId(Long userId) {
        Long viewID = null;
        try {
            HashMap cr = new HashMap();
            cr.put("USER_ID", userId);
            ArrayList list = SaDBUtil.getInstance().fetchRowsAsList("UserResourceView", cr);
            if (list.size() != 0) {
                HashMap map = (HashMap) list.get(0);
                viewID = (Long) map.get("DEFAULT_VIEWID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewID;
    }

    /**
     * Returns VIEW_NAME for the user and view. "All Group" is returned only when no row exists or
     * the fetch fails; a row whose VIEW_NAME is null returns null.
     */
    public String getDefaultProfileMap(Long userId, Long viewID) {
        String viewName = "All Group";
        try {
            HashMap cr = new HashMap();
            cr.put("USER_ID", userId);
            cr.put("VIEW_ID", viewID);
            ArrayList list = SaDBUtil.getInstance().fetchRowsAsList("UserResourceView", cr);
            if (list.size() != 0) {
                HashMap map = (HashMap) list.get(0);
                viewName = (String) map.get("VIEW_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewName;
    }

    /**
     * Turns the comma-separated full names the user picked into their ids, for example "Audit Logs
     * Cleared,Locked User Accounts" into "4,7". It saves them to UserDashboardView, adding the row
     * or updating the existing one for USER_ID, then refreshes the session context. Errors are
     * printed and not rethrown, despite the throws clause.
     */
    public static void updateSelectedImpEventsInTable(Long userId, String impEvents, HttpServletRequest request) throws Exception {
        try {
            StringTokenizer token = new StringTokenizer(impEvents, ",");
            StringBuffer nameBuf = new StringBuffer();
            int totalTokens = token.countTokens();
            int count = 1;
            while (token.hasMoreTokens()) {
                nameBuf.append(importantEventsRBBMap1.get(token.nextToken()));
                // Adds a comma after every id except the last; with one token no comma is written.
                if (totalTokens != 1 && count < totalTokens) {
                    nameBuf.append(",");
                }
                count++;
            }
            HashMap cr = new HashMap();
            cr.put("USER_ID", userId);
            HashMap map = new HashMap();
            map.put("USER_ID", userId);
            map.put("SELECTED_IMPEVENTS", nameBuf.toString());
            ArrayList list = new ArrayList();
            list.add(map);
            SaDBUtil.getInstance().addElseUpdateRowsToTable("UserDashboardView", cr, "USER_ID", list);
            // The session is refreshed only after the save succeeds. If the save throws, the
            // session keeps its previous lists.
            setImpEvtsReportContext(request, nameBuf.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts each id into one of three session attributes by range. Ids 9 to 19 and 43 to 46 go to
     * IENAMES, 20 to 42 to Comp_SysLog_IEs, and 1 to 7 to Comp_EvtLog_IEs; other ids such as 8 or
     * 47 are dropped. For example "1,9,21" gives IENAMES "'Successful User Logon'",
     * Comp_SysLog_IEs "'CONFIG', 'CONFIG_I'" and Comp_EvtLog_IEs "'SUCCESS_USER_LOGON',
     * 'SUCCESS_NETWORK_LOGON'".
     */
    public static void setImpEvtsReportContext(HttpServletRequest request, String nameStr) {
        try {
            if (nameStr != null) {
                StringTokenizer token = new StringTokenizer(nameStr, ",");
                StringBuffer nameBuf = new StringBuffer();
                StringBuffer ieSysNamesList = new StringBuffer();
                StringBuffer ieEvtNamesList = new StringBuffer();
                int count = 0;
                int sCount = 0;
                int eCount = 0;
                while (token.hasMoreTokens()) {
                    String tokenStr = token.nextToken();
                    // A token that is not an integer throws NumberFormatException here. The catch
                    // then logs it, and none of the three attributes is set, because they are
                    // written only after the loop ends.
                    int tempToke = Integer.parseInt(tokenStr);
                    if ((tempToke >= 9 && tempToke <= 19) || (tempToke >= 43 && tempToke <= 46)) {
                        if (count != 0) {
                            nameBuf.append(",");
                        }
                        nameBuf.append(impEvtRptCtMap.get(tokenStr));
                        ++count;
                    } else if (tempToke >= 20 && tempToke <= 42) {
                        if (sCount != 0) {
                            ieSysNamesList.append(",");
                        }
                        ieSysNamesList.append(impEvtRptCtMap.get(tokenStr));
                        ++sCount;
                    } else if (tempToke >= 1 && tempToke <= 7) {
                        if (eCount != 0) {
                            ieEvtNamesList.append(",");
                        }
                        ieEvtNamesList.append(impEvtRptCtMap.get(tokenStr));
                        ++eCount;
                    }
                }
                // An empty group gets two single quotes, an empty quoted value, so every attribute
                // always holds at least one list element.
                if (nameBuf.length() == 0) {
                    nameBuf.append("''");
                }
                if (ieSysNamesList.length() == 0) {
                    ieSysNamesList.append("''");
                }
                if (ieEvtNamesList.length() == 0) {
                    ieEvtNamesList.append("''");
                }

                // getSession() with no argument creates a session if the request has none, so
                // these attributes are always stored.
                HttpSession session = request.getSession();
                session.setAttribute("IENAMES", nameBuf.toString());
                session.setAttribute("Comp_SysLog_IEs", ieSysNamesList.toString());
                session.setAttribute("Comp_EvtLog_IEs", ieEvtNamesList.toString());
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "An error has occured while setting ImpEvtsReportContext " + e.getMessage());
        }
    }

    /**
     * Loads every block in the group named "Dashboard_RBBs", plus five blocks named outright, each
     * with its graph options. The options are left-joined, so blocks without options are still
     * returned. The result is assigned to the shared field. On DataAccessException the field keeps
     * its earlier value, which may be null, and that value is returned.
     */
    public static DataObject getDashboardDO()
    {   try{
        SelectQuery query = new SelectQueryImpl(new Table("ReportBuildingBlockGroup"));
        query.addSelectColumn(new Column("ReportBuildingBlockGroup", "*"));
        query.addSelectColumn(new Column("ReportBuildingBlock", "*"));
        query.addSelectColumn(new Column("RBBGraphOptions", "*"));
        query.addJoin(new Join("ReportBuildingBlockGroup", "ReportBuildingBlock", new String[] {"RBBGID"}, new String[] {"RBBGID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ReportBuildingBlock", "RBBGraphOptions", new String[] {"RBBNAME"}, new String[] {"RBBNAME"}, Join.LEFT_JOIN));
        Criteria crit1 = new Criteria(new Column("ReportBuildingBlockGroup", "RBBGNAME"), "Dashboard_RBBs", QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(new Column("ReportBuildingBlock", "RBBNAME"), "LiveAppHostsOverview", QueryConstants.EQUAL);
        Criteria crit3 = new Criteria(new Column("ReportBuildingBlock", "RBBNAME"), "AppGroupOverview", QueryConstants.EQUAL);
        Criteria crit4 = new Criteria(new Column("ReportBuildingBlock", "RBBNAME"), "AllHostDetails", QueryConstants.EQUAL);
        Criteria crit5 = new Criteria(new Column("ReportBuildingBlock", "RBBNAME"), "FIMEventsOverview", QueryConstants.EQUAL);
        Criteria crit6 = new Criteria(new Column("ReportBuildingBlock", "RBBNAME"), "FIM_HostDetails", QueryConstants.EQUAL);        
        // Each or call wraps the criteria built so far, so a row passes if it matches the group
        // name or any one of the five block names.
        Criteria crit = (crit1.or(crit2)).or(crit3).or(crit4).or(crit5).or(crit6);
        query.setCriteria(crit);
        dashboardDO=DataAccess.get(query);
    }
    catch(DataAccessException dae)
    {
        dae.printStackTrace();
    }
        return dashboardDO;
    }
    
    /**
     * Gives getDataModel the rows loaded by getInstance without querying again.
     */
    private static DataObject getDashboardDataObject(){
        return dashboardDO;
    }
    
     /**
     * This method returns the datamodel that is required to construct and render the graph
     * @param graphId order id of the graph in the ReportBuildingBlock table
     * @param model JSON object that has prior config information for generating report
     * @return The Json data model with the reportconfig details.
     */
    public static JSONObject getDataModel(Long graphId,JSONObject model)
    {   
        // Builds the graph model for the block whose ORDERID equals graphId. Any failure, such as
        // no matching row or no loaded rows, is printed and returns the model with whatever
        // changes were made before the error.
        try{
        DataObject dashDO = getDashboardDataObject();
        // model must hold "reportCtxt" as a JSONObject, or the cast throws. It is copied into a
        // Map, extended with RBBNAME and SQLTYPE, and put back under the same key.
        Map reportCtxt=JSONUtil.jsonToMap((JSONObject) model.get("reportCtxt"));
        Row rbbRow = dashDO.getRow("ReportBuildingBlock",new Criteria(new Column("ReportBuildingBlock", "ORDERID"),graphId, QueryConstants.EQUAL));
        String rbbname=(String)rbbRow.get("RBBNAME");
        String title = (String) rbbRow.get("TITLE");
        // Without a TITLE the title becomes a key formed from the RBB name, for example
        // "AllEventsOverview.ELRBBGTitle".
        if(title==null || "".equals(title)) {
            title = rbbname+".ELRBBGTitle";
        }
        Integer sqltype = (Integer) rbbRow.get("SQLTYPE");
        Row graphRow = dashDO.getRow("RBBGraphOptions",new Criteria(new Column("RBBGraphOptions", "RBBNAME"),rbbname, QueryConstants.EQUAL));
        String graphtype="";
        // graphRow is null when the block has no graph options. graphtype then stays "", and no
        // option columns are copied.
        if(graphRow != null)
        {
        graphtype=(String)graphRow.get("GRAPHTYPE");
        List<String> graphcollist = graphRow.getColumns();
        // Every option column is copied to the top level of the model and cast to String, so a
        // column holding another type throws into the catch. These puts run before the four below,
        // so RBBNAME, title and graphtype override any option column with the same key.
        for (String column: graphcollist) {
            model.put(column, (String)graphRow.get(column));
        }
        }
        reportCtxt.put("RBBNAME",rbbname);
        reportCtxt.put("SQLTYPE",sqltype);
        model.put("reportCtxt",reportCtxt);
        model.put("RBBNAME",rbbname);
        model.put("title",title);
        model.put("graphtype",graphtype);
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        return model;
    }
    
   /**
     * This method returns a Map of EventName and SearchCrit as the String
     * This Method is used for ImportantEvents RBB in Dashboard 
     */
    public static Map getImpEventsCritMap(){
        // Returns a new map from a URL-encoded event label to a condition string each time it is
        // called. URLEncoder turns spaces into "+" and parentheses into %28 and %29, so "User
        // Logons" becomes "User+Logons" and "Logons(Unix)" becomes "Logons%28Unix%29". The
        // conditions test EVENTID lists, IE_NAME or TYPE_SOURCE.
        Map criteriaList = new HashMap();
        try{
        criteriaList.put(URLEncoder.encode("User Logons","utf-8"),"EVENTID in (528,540,4624)");
        criteriaList.put(URLEncoder.encode("User Logoffs","utf-8"),"EVENTID in(538,4634)");
        criteriaList.put(URLEncoder.encode("Failed Logons","utf-8"),"((EVENTID between 529 and 537) or (EVENTID in (539,4625)))");
        criteriaList.put(URLEncoder.encode("Logs Cleared","utf-8"),"EVENTID in (517,1102)");
        criteriaList.put(URLEncoder.encode("Policy Changed","utf-8"),"EVENTID in (612,4719)");
        criteriaList.put(URLEncoder.encode("Account Changes","utf-8"),"EVENTID in (624,625,626,627,628,629,630,642,4720,4721,4722,4723,4724,4725,4726,4738)");
        criteriaList.put(URLEncoder.encode("Locked Accounts","utf-8"),"EVENTID in (644,4740)");
        criteriaList.put(URLEncoder.encode("SceCli Policy","utf-8"),"EVENTID in (1704,6144)");
        criteriaList.put(URLEncoder.encode("Logons(Unix)","utf-8"),"IE_NAME='Successful User Logon'");
        criteriaList.put(URLEncoder.encode("Logoffs(Unix)","utf-8"),"IE_NAME='Successful User Logoff'");
        criteriaList.put(URLEncoder.encode("Failed Logons(Unix)","utf-8"),"IE_NAME='Unsuccessful User Logon'");
        criteriaList.put(URLEncoder.encode("SU Logons(Unix)","utf-8"),"IE_NAME='Successful SU Logon'");
        criteriaList.put(URLEncoder.encode("Failed SU Logons(Unix)","utf-8"),"IE_NAME='Unsuccessful SU Logon'");
        criteriaList.put(URLEncoder.encode("SSH Logons(Unix)","utf-8"),"IE_NAME='Successful SSH Logon'");
        criteriaList.put(URLEncoder.encode("SSH Logoffs(Unix)","utf-8"),"IE_NAME='Successful SSH Logoff'");
        criteriaList.put(URLEncoder.encode("Failed SSH Logons(Unix)","utf-8"),"IE_NAME='Unsuccessful SSH Logon'");
        criteriaList.put(URLEncoder.encode("SFTP Logons(Unix)","utf-8"),"IE_NAME='Successful SFTP Logon'");
        criteriaList.put(URLEncoder.encode("SFTP Logoffs(Unix)","utf-8"),"IE_NAME='Successful SFTP Logoff'");
        criteriaList.put(URLEncoder.encode("CRON Jobs(Unix)","utf-8"),"IE_NAME='Successful CRON Jobs'");        
        criteriaList.put(URLEncoder.encode("AccessList Hits","utf-8"),"(TYPE_SOURCE='IPACCESSLOGP' OR TYPE_SOURCE='IPACCESSLOGNP' OR TYPE_SOURCE='IPACCESSLOGRP' OR TYPE_SOURCE='IPACCESSLOGDP')");
        criteriaList.put(URLEncoder.encode("Configuration Changes","utf-8"),"(TYPE_SOURCE='CONFIG' OR TYPE_SOURCE='CONFIG_I')");
        criteriaList.put(URLEncoder.encode("Link State Changes","utf-8"),"((TYPE_SOURCE='UPDOWN' OR TYPE_SOURCE='CHANGED') AND (TYPE_FACILITY='LINEPROTO' OR TYPE_FACILITY='LINK'))");        
        criteriaList.put(URLEncoder.encode("System Restarts","utf-8"),"TYPE_SOURCE='RESTART'");
        criteriaList.put(URLEncoder.encode("Successful Job Start","utf-8"),"TYPE_SOURCE='Successful Logons'");
        criteriaList.put(URLEncoder.encode("Successful Job End","utf-8"),"TYPE_SOURCE='Successful Logoffs'");
        criteriaList.put(URLEncoder.encode("Unsuccessful Logons","utf-8"),"TYPE_SOURCE='Unsuccessful Logons'");
        criteriaList.put(URLEncoder.encode("Job Logs","utf-8"),"TYPE_SOURCE='Job Logs'");
        criteriaList.put(URLEncoder.encode("Device Configuration","utf-8"),"TYPE_SOURCE='Device Configuration'");
        criteriaList.put(URLEncoder.encode("System Time Changed","utf-8"),"TYPE_SOURCE='System Time Changed'");
        criteriaList.put(URLEncoder.encode("Journal Logs","utf-8"),"TYPE_SOURCE='Journal Logs'");
        criteriaList.put(URLEncoder.encode("Hardware Errors","utf-8"),"TYPE_SOURCE='Hardware Errors'");
        criteriaList.put(URLEncoder.encode("User Logons(as400)","utf-8"),"TYPE_SOURCE='User Logons as400'");
        criteriaList.put(URLEncoder.encode("User Logoffs(as400)","utf-8"),"TYPE_SOURCE='User Logoffs as400'");
        criteriaList.put(URLEncoder.encode("Authorization Failure","utf-8"),"TYPE_SOURCE='Authorization Failure'");
        criteriaList.put(URLEncoder.encode("Change Authority","utf-8"),"TYPE_SOURCE='Change Authority'");        
        criteriaList.put(URLEncoder.encode("Change User Profile","utf-8"),"TYPE_SOURCE='Change User Profile'");
        criteriaList.put(URLEncoder.encode("Delete Object","utf-8"),"TYPE_SOURCE='Delete Object'");
        criteriaList.put(URLEncoder.encode("Job Change","utf-8"),"TYPE_SOURCE='Job Change'");
        criteriaList.put(URLEncoder.encode("Invalid Password","utf-8"),"TYPE_SOURCE='Invalid Password'");
        criteriaList.put(URLEncoder.encode("Ownership Change","utf-8"),"TYPE_SOURCE='Ownership Change'");        
        criteriaList.put(URLEncoder.encode("System Value Changes","utf-8"),"TYPE_SOURCE='System Value Changes'");        
        criteriaList.put(URLEncoder.encode("GuestLogin","utf-8"),"IE_NAME in ('GuestLogin')");
        criteriaList.put(URLEncoder.encode("VMCreated","utf-8"),"IE_NAME in ('VMCreated')");
        criteriaList.put(URLEncoder.encode("VMDeleted","utf-8"),"IE_NAME in ('VMDeleted')");
        criteriaList.put(URLEncoder.encode("VMStateChanges","utf-8"),"IE_NAME in('VMStateChanges')");
        }
        catch(Exception impe){
            impe.printStackTrace();
        }
        return criteriaList;
    }

    /**
     * Returns the shared static map itself, not a copy, so a caller's changes are seen by every
     * other caller.
     */
    public static HashMap getImportantEventsShortNameMap() {
        return importantEventsShortNameMap;
    }

    /**
     * Returns the shared id-to-name map itself; changing it changes what getSelectedImportantEvent
     * resolves.
     */
    public static HashMap getImportantEventsRBBMap() {
        return importantEventsRBBMap;
    }
    
    /**
    * This method is to parse the Response to respective Graph Response
    * @param request HttpServletRequest
    * @param jsonData The key-value pairs of the graph (RBBNAME, endtime, starttime, ...)
    * @param rb The Resource Bundle for the graph labels
    * @return JSONObject with the chart data, or null on failure
    */
    public static JSONObject getresponseforLog360(HttpServletRequest request,JSONObject jsonData,ADSResourceBundle rb){
         // Builds the chart response for one graph. "endtime" and "starttime" must be present as
         // numbers, or getLong throws and the method returns null. Six named graphs get their data
         // from the ES-backed builders; any other RBBNAME must bring rows in DATAJSON.Results. Any
         // exception, including a null RBBNAME reaching equals, is logged and returns null.
         try{JSONObject chartData = new JSONObject();
		 String graphName=jsonData.optString("RBBNAME", null);
		 String Ylabel=rb.getString("COUNT");
		 String Xlabel=null;
                 Long toLongMills=jsonData.getLong("endtime");
                 Long fromLongMills=jsonData.getLong("starttime");
                 JSONObject data=new JSONObject();
                 JSONObject yAxis=new JSONObject();
                 JSONObject title=new JSONObject();
                 JSONObject credits=new JSONObject();
                 JSONObject chart=new JSONObject();
                 JSONObject xAxis=new JSONObject();
                 JSONObject label=new JSONObject();
                 JSONObject toolTip=new JSONObject();
                 JSONArray seriesJsonArray=new JSONArray();
                 JSONArray seriesdataArray=new JSONArray();
                 JSONArray categoryArray=new JSONArray();
		 if(graphName.equals("AllEventsOverview")||graphName.equals("EventsCategoryOverview")||graphName.equals("AllHourlyTrendOverview")||graphName.equals("AlertCountOverview")||graphName.equals("ImportantEventsOverview_All")||graphName.equals("SecurityEventsOverview"))
                 {
                    JSONObject graphData=new JSONObject()  ;
                     // The security and important-event graphs reuse the all-events builder,
                     // passing their own graph name to the query. The default branch cannot be
                     // reached, because the if above admits only these six names.
                     switch (graphName) {
                      case "AllEventsOverview":
                          Xlabel=rb.getString("Allevents");
                          graphData=getAllEventsgraphData(request,fromLongMills,toLongMills,graphName);
                          break;
                      case "EventsCategoryOverview":
                          Xlabel=rb.getString("EventCategory");
                          graphData=getEventCategorygraphData(request,fromLongMills,toLongMills,graphName);
                          break;
                      case "AllHourlyTrendOverview":
                          Xlabel=rb.getString("Allhourlytrend");
                          graphData=getAllHourlyTrendgraphData(request,fromLongMills,toLongMills,graphName);
                          break;
                      case "AlertCountOverview":
                          Xlabel=rb.getString("AlertCountOverview");
                          graphData=getAlertCountgraphData(request,fromLongMills,toLongMills,graphName);
                          break;
                      case "SecurityEventsOverview":
                          Xlabel=rb.getString("SecurityEvents");
                          graphData=getAllEventsgraphData(request,fromLongMills,toLongMills,graphName);
                          break;
                      case "ImportantEventsOverview_All":
                          Xlabel=rb.getString("ImportantEvents");
                          graphData=getAllEventsgraphData(request,fromLongMills,toLongMills,graphName);
                          break;
                       default:
                          LOGGER.log(Level.INFO,"Graph Name Did not match");
                          break;
                     }
                     // If getDatafromES returned null, the builder throws before this point and
                     // the outer catch returns null.
                     categoryArray=graphData.getJSONArray("category");
                     seriesdataArray=graphData.getJSONArray("series");
                     // No data points gives an html-component response with a no-data message in
                     // place of a chart.
                     if(seriesdataArray.length()==0)
                      {
                       chartData.put("NAME", "html-component");
                       chartData.put("DATA", "<div style='height:400px;'><p class='fwdash-no-data'><i class='no-data-icon'></i><span>"+rb.getString("log360dashboard.nodata")+"</span></p></div>");
                       return chartData;
                      }
                 }
                else{
                Xlabel=rb.getString("Alertgraph");
                JSONObject DATAJSON=jsonData.getJSONObject("DATAJSON");
                JSONArray Results=DATAJSON.getJSONArray("Results");
                // Column names are upper-cased before lookup, so Results rows must use upper-case
                // keys. A missing XCOLUMN or YCOLUMN leaves optString at null, and toUpperCase
                // then throws.
                String Xcolumn=jsonData.optString("XCOLUMN", null).toUpperCase();
                String Ycolumn=jsonData.optString("YCOLUMN", null).toUpperCase();
                
                if(Results.length()==0)
                {   chartData.put("NAME", "html-component");
                    chartData.put("DATA", "<div style='height:400px;'><p class='fwdash-no-data'><i class='no-data-icon'></i><span>"+rb.getString("log360dashboard.nodata")+"</span></p></div>");
                    return chartData;
                }
                    // Each result row adds one category, its X value as a string, and one series
                    // value, its Y value unchanged. The two arrays stay the same length and in row
                    // order.
                    for(int i = 0; i < Results.length(); i++) 
                       {
   
                           String xValue = Results.getJSONObject(i).get(Xcolumn).toString();
                           
                           categoryArray.put(xValue);
                           seriesdataArray.put(Results.getJSONObject(i).get(Ycolumn));
                       }
            
                }
                
                
                   // Only the hourly trend is drawn as a line; every other graph, including the
                   // DATAJSON ones, is drawn as columns.
                   if(graphName.equals("AllHourlyTrendOverview"))
                 {
                    chart.put("type","line");
                 }
                else
                 {chart.put("type","column");
                 }
                 
               // Category labels are tilted -45 degrees so that long names or timestamps fit.
               xAxis.put("categories",categoryArray);
               label.put("rotation", -45);
				// Adding font style node to change the font style
				label.put("style", "{fontSize: '13px',fontFamily: 'Verdana, sans-serif'}\"");
               xAxis.put("labels",label);
               xAxis.put("type","category");
                 // One series is built, named with the X label, holding all the values in category
                 // order.
                 JSONObject dataobj=new JSONObject();
                 dataobj.put("data",seriesdataArray);
                 dataobj.put("name",Xlabel);
                 dataobj.put("maxPointWidth",50);
                 seriesJsonArray.put(dataobj);
           
                 // The count label is shown as the Y-axis title. The overall chart title is set to
                 // "" below.
                 title.put("text",Ylabel);
                 title.put("align","middle");
             
                 yAxis.put("title",title);
                 yAxis.put("allowDecimals",true);
                 yAxis.put("min",0);
                 yAxis.put("type","logarithmic");
                 credits.put("enabled",false);
                 // The tooltip header shows the series name, the category and the value.
                 // pointFormat is empty, so nothing is added under the header.
                 toolTip.put("headerFormat","<b>{series.name}</b><br/>{point.key}: <b>{point.y}</b>");
                 toolTip.put("pointFormat","");
                 chart.put("height",370);
                 data.put("xAxis",xAxis);
                 data.put("yAxis",yAxis);
                 data.put("credits",credits);
                 data.put("series",seriesJsonArray);
                 data.put("tooltip",toolTip);
                 data.put("title","");
                 data.put("chart",chart);
                 // A successful response has DATA, responseType "JSON" and NAME "chart-component".
                 // The no-data responses carry only NAME and DATA.
                 chartData.put("DATA", data);
                 chartData.put("responseType", "JSON");
                 chartData.put("NAME", "chart-component");
           return chartData;
         }
         catch(Exception e)
        {
            LOGGER.log(Level.INFO,"Exception Occured while parsing response for Log360 Reason : "+e);
            return null;
        }
            
    }
    
      /**
     * To round the timestamp to the respective histogram
     */
    public static Long roundDates(Long currentLongMillis,String interval)
    {
        // Moves a timestamp back to the start of its year, month, day, hour or minute in the JVM's
        // default time zone. "1s" or any other interval leaves it unchanged. The MILLISECOND field
        // is never set, so it keeps the input's millisecond part. For example 14:37:25 with "1h"
        // becomes 14:00:00.
        Calendar currentcal=Calendar.getInstance();
        currentcal.setTimeInMillis(currentLongMillis);
        if(interval.equals("1y"))
           currentcal.set(currentcal.get(Calendar.YEAR),0,1,0,0,0);
        else if(interval.equals("1M"))
            currentcal.set(currentcal.get(Calendar.YEAR),currentcal.get(Calendar.MONTH),1,0,0,0);
        else if(interval.equals("1d"))
            {
                currentcal.set(Calendar.HOUR_OF_DAY,0);
                currentcal.set(Calendar.MINUTE,0);
                currentcal.set(Calendar.SECOND,0);
            }
        else if(interval.equals("1h"))
        {
            currentcal.set(Calendar.MINUTE,0);
            currentcal.set(Calendar.SECOND,0);
        }
        else if(interval.equals("1m"))
            currentcal.set(Calendar.SECOND,0);
        
    return currentcal.getTimeInMillis();
    }
        
    /**
     * Reads the first aggregation's values from the ES result and turns each bucket name into a
     * product bundle string for the server locale. Each bucket total goes to the series. Without
     * "aggregations" both arrays stay empty, and the caller then shows no data. A null ES result
     * throws here.
     */
    public static JSONObject getAlertCountgraphData(HttpServletRequest request,Long fromLongMills,Long toLongMills,String graphName) throws Exception
    {
         JSONObject graphdata=new JSONObject();
         JSONArray categoryArray=new JSONArray();
         JSONArray seriesdataArray=new JSONArray();
         HttpSession session = request.getSession();
         LaUtil.getAccessMap(session);
         JSONObject json=getDatafromES(request, fromLongMills, toLongMills, graphName, "");
         if(json.has("aggregations"))
         {
             JSONObject aggObj=(JSONObject)json.getJSONArray("aggregations").get(0);
             JSONArray valuesArr=aggObj.getJSONArray("values");
             for(int i=0;i<valuesArr.length();i++)
                 {
                     String name=valuesArr.getJSONObject(i).optString("name", null);
                     categoryArray.put(ProductBundle.getInstance().getString(ResourceBundleMgr.getInstance().getServerLocale(),name));
                     seriesdataArray.put(valuesArr.getJSONObject(i).get("total"));
                 }
         }
        graphdata.put("category",categoryArray);
        graphdata.put("series",seriesdataArray);
    return graphdata;
   }
    
    /**
     * Keeps only sub-events whose total, parsed from its string form, is above zero. Totals [0, 5]
     * therefore give one category and one value. "subevent" must be present, and a total that is
     * not an integer throws NumberFormatException.
     */
    public static JSONObject getAllEventsgraphData(HttpServletRequest request,Long fromLongMills,Long toLongMills,String graphName) throws Exception
    {
        JSONObject graphdata=new JSONObject();
        JSONArray categoryArray=new JSONArray();
        JSONArray seriesdataArray=new JSONArray();
        JSONObject esdata=getDatafromES(request, fromLongMills, toLongMills, graphName, "");
        JSONArray subevevents=esdata.getJSONArray("subevent");
        for(int i=0;i<subevevents.length();i++)
         {
            if(Integer.parseInt(subevevents.getJSONObject(i).optString("total", null))>0)
             {
                categoryArray.put(subevevents.getJSONObject(i).optString("name", null));
                seriesdataArray.put(subevevents.getJSONObject(i).get("total"));
             }
         }
        graphdata.put("category",categoryArray);
        graphdata.put("series",seriesdataArray);
    return graphdata;
    }
    
    /**
     * Flattens subevent, then aggregations, then values into single category and series arrays,
     * keeping entries with a total above zero. A missing "subevent" gives empty arrays, and a
     * sub-event without "aggregations" is skipped.
     */
    public static JSONObject getEventCategorygraphData(HttpServletRequest request,Long fromLongMills,Long toLongMills,String graphName) throws Exception
    {
        JSONObject graphdata=new JSONObject();
        JSONArray categoryArray=new JSONArray();
        JSONArray seriesdataArray=new JSONArray();
        JSONObject esData=getDatafromES(request, fromLongMills, toLongMills, graphName, "");
        if(esData.has("subevent"))
        {
            JSONArray subevevents=esData.getJSONArray("subevent");
            for(int i=0;i<subevevents.length();i++)
            {
                JSONObject subevent=subevevents.getJSONObject(i);
                if(subevent.has("aggregations"))
                {
                   JSONArray aggreagtionarray=subevent.getJSONArray("aggregations");
                   for(int j=0;j<aggreagtionarray.length();j++) 
                    {
                        JSONObject aggregation=aggreagtionarray.getJSONObject(j);
                        JSONArray values=aggregation.getJSONArray("values");
                        for(int k=0;k<values.length();k++) 
                         {
                             if(Integer.parseInt(values.getJSONObject(k).optString("total", null))>0)
                                {
                                    categoryArray.put(values.getJSONObject(k).optString("name", null));
                                    seriesdataArray.put(values.getJSONObject(k).get("total"));
                                }
                         }
                    }
                }
            }    
        } 
        graphdata.put("category",categoryArray);
        graphdata.put("series",seriesdataArray);
        return graphdata;
    }
    
    /**
     * Picks the bucket size from the time span, then emits one category per bucket from the
     * rounded start up to the end, using 0 where ES has no bucket. Month and year are fixed at 31
     * and 372 days when choosing the size.
     */
    public static JSONObject getAllHourlyTrendgraphData(HttpServletRequest request,Long fromLongMills,Long toLongMills,String graphName) throws Exception
    {
        JSONObject graphdata=new JSONObject();
        JSONArray categoryArray=new JSONArray();
        JSONArray seriesdataArray=new JSONArray();
        Long delta=toLongMills-fromLongMills;
        String[] intervalSuffix={"1y","1M","1d","1h","1m","1s"};
        String interval="1s";
        // When no size fits, that is when the span is one second or less, this default is passed
        // to cal.add as the calendar field, with interval "1s".
        int increment=13;
        Long SECOND=1000L;
        Long MINUTE=60*SECOND;
        Long HOUR=60*MINUTE;
        Long DAY=24*HOUR;
        Long MONTH=31*DAY;
        Long YEAR=12*MONTH;
        Long histogramArray[]={YEAR,MONTH,DAY,HOUR,MINUTE,SECOND};
        int[] incrementArray={Calendar.YEAR,Calendar.MONTH,Calendar.DAY_OF_MONTH,Calendar.HOUR_OF_DAY,Calendar.MINUTE,Calendar.SECOND};
        String[] dateFormatterArray={"yyyy","yyyy-MM","MM-dd","HH:mm:ss"};
        String dateFormatter="HH:mm:ss";
        // Chooses the first, largest, unit that is strictly shorter than the span. A 3-hour span
        // of 10,800,000 ms fails year, month and day and matches hour, giving "1h", HOUR_OF_DAY
        // and "HH:mm:ss". A 10-day span matches day, giving "1d" and "MM-dd".
        for(int i=0;i<histogramArray.length;i++)
          {   Long histogramVal=histogramArray[i];
              if(delta>histogramVal)
               {  interval=intervalSuffix[i];
                  increment=incrementArray[i];
                  // The index is capped at 3, so hour, minute and second buckets all display as
                  // "HH:mm:ss".
                  dateFormatter=dateFormatterArray[ i>2 ? 3 : i ];                 
                  break;
                }
           }
        JSONObject esData=getDatafromES(request, fromLongMills, toLongMills, graphName, interval);
        if(esData.has("aggregations"))
        {
            JSONArray aggregationArray=esData.getJSONArray("aggregations");
            JSONObject aggregation=aggregationArray.getJSONObject(0);          
            JSONArray values=aggregation.getJSONArray("values");
            // The start is rounded to a bucket boundary so the generated times can match the
            // bucket names ES returns.
            fromLongMills=roundDates(fromLongMills, interval);
            Calendar cal=Calendar.getInstance();
            cal.setTimeInMillis(fromLongMills);
            // Parses bucket names in the same "yyyy-MM-dd HH:mm:ss" format that getDatafromES
            // requests.
            SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat displayFormatter=new SimpleDateFormat(dateFormatter);
            int k=0;
            // Values are used in order. A bucket gets a value only when the next unused value's
            // time equals it exactly, and k moves on only after a match. From 10:20 to 13:00 at
            // "1h", with ES values 10:00=4 and 12:00=2, the series is [4, 0, 2] for 10:00, 11:00
            // and 12:00.
            while(cal.getTimeInMillis()<toLongMills)
            {
              categoryArray.put(displayFormatter.format(cal.getTime()));
              Long currenttime;
              if(k<values.length() && (currenttime=formatter.parse(values.getJSONObject(k).optString("name", null)).getTime())==cal.getTimeInMillis())
                  seriesdataArray.put(values.getJSONObject(k++).get("total"));
              else
                  seriesdataArray.put(0);
              // Moves forward by one unit of the chosen calendar field; the loop ends once the
              // time reaches toLongMills.
              cal.add(increment,1);
            }
        }
    graphdata.put("category",categoryArray);
    graphdata.put("series",seriesdataArray);
    return graphdata;
    }
    
    /**
     * Builds the query parameters for a dashboard ES fetch and passes them with the session's
     * access map to ESDataRetriever. Any exception is logged and returns null, and the graph
     * builders then throw when they read the result.
     */
    public static JSONObject getDatafromES(HttpServletRequest request,Long fromLongMills,Long toLongMills,String graphName,String interval)
    {
      try{  HttpSession session = request.getSession();
        Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(session);
        Map<String,Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("fromTimeForESQuery", fromLongMills);
        parameterMap.put("toTimeForESQuery", toLongMills);
        parameterMap.put("eventName", graphName);
        parameterMap.put("type", "Dashboard");
        parameterMap.put("selectedSubEvents", null);
        parameterMap.put("clientTimeZoneID", null);
        // The JVM default zone id is sent only when TIME_ZONE_PATTERN finds a match, after
        // removing the text of its "Prefix" group. Otherwise clientTimeZoneID stays null.
        String timeZone = TimeZone.getDefault().getID();
        Matcher matcher = RegularExpressionConstants.TIME_ZONE_PATTERN.matcher(timeZone);
        if (matcher.find()) {
            timeZone = timeZone.replace(matcher.group("Prefix"), "");
            parameterMap.put("clientTimeZoneID", timeZone);
        }
        parameterMap.put("field", null);
        parameterMap.put("interval", interval);
        parameterMap.put("format", "yyyy-MM-dd HH:mm:ss");
        // For the alert count graph, EMPTY_ID is added in place to the access map's HOSTID
        // collection. A missing collection throws here and leads to a null result. NF_ID is set to
        // the alert profiles valid for the session's user, with administrators checked by
        // TechnicianUtil.
        if(graphName.equalsIgnoreCase("AlertCountOverview"))
        {
          Collection c=accessMap.get("HOSTID");
          c.add(EMPTY_ID);
          Long userId=(Long)session.getAttribute("USER_ID");
          Set<Long> total=AlertUtil.getValidAlertProfiles(userId,TechnicianUtil.isAdministrator(userId));
          accessMap.put("NF_ID",total);
        }
        return ESDataRetriever.getESData(parameterMap,accessMap);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO,"Exception Occured while Fetching Data from ES : Reason "+e);
            return null;
        }
  }  
}
