/*
 * Gathers static helpers for a log forwarder. Some turn a log record held in a HashMap into
 * delimited text fields and a syslog priority. Others convert between Hashtable, JSON and Long
 * arrays, and the rest query the persistence layer to build the JSON that describes selected host
 * groups, hosts, criteria fields and report groups. The append and priority helpers all read
 * values through optMap, so an absent or null key becomes null rather than an exception. No
 * mutable state is shared: the only static fields are the logger and the fixed escape translator,
 * so the methods can be called in any order.
 */
package com.calvodex.ela.server.common.logforwarder;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import org.apache.commons.lang3.text.translate.EntityArrays;
import org.apache.commons.lang3.text.translate.LookupTranslator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogForwarderUtils {
    private static final Logger LOGGER = Logger.getLogger(LogForwarderUtils.class.getName());

    /**
     * Writes a leading space and then the value, so each call both separates and fills one field.
     * An absent or null value is written as "-" to keep the field count fixed; for example, a
     * missing field after "host" gives "host -".
     */
    public static void appendStringFieldDefault (HashMap log, String fieldName, StringBuilder retString){
        String fieldVal = LogForwarderUtils.optMap(log,fieldName);
        if(fieldVal!=null){
            retString.append(" ").append(fieldVal);
        }
        else retString.append(" ").append("-");
    }

    /**
     * Matching ignores case, and iis_w3cweb only counts when eventid is 29, so iis_w3cweb with
     * eventid 30 returns false. A null hostType throws NullPointerException on the first
     * comparison.
     */
    public static boolean isApplicationOrWindows(String hostType, int eventid){

        if(hostType.equalsIgnoreCase("Windows")|| hostType.equalsIgnoreCase("MSSQL") ||
                hostType.equalsIgnoreCase("Printer") ||
                (hostType.equalsIgnoreCase("iis_w3cweb")&&eventid==29) ||
                hostType.equalsIgnoreCase("Terminal") ||
                hostType.equalsIgnoreCase("Oracle")) {
            return true;
        }
        return false;
    }
    /**
     * Prefers the upper-case HOSTNAME key and falls back to lower-case hostname, so a record
     * holding both writes only the HOSTNAME value. With neither key, "-" is written, with the same
     * leading space as appendStringFieldDefault.
     */
    public static void appendHostNameField (HashMap log, StringBuilder retString){
        String hostname = LogForwarderUtils.optMap(log,"HOSTNAME");
        String hostnameSmall = LogForwarderUtils.optMap(log,"hostname");
        if(hostname!=null){
            retString.append(" ").append(hostname);
        } else if(hostnameSmall!=null){
            retString.append(" ").append(hostnameSmall);
        } else{
            retString.append(" ").append("-");
        }
    }

    /**
     * Unlike appendStringFieldDefault, the separator is a trailing tab after the value, and the
     * caller chooses the placeholder for a missing field. The last field of a line therefore also
     * ends with a tab.
     */
    public static void appendStringFieldWindows (HashMap log, String fieldName, String defaultVal, StringBuilder retString){
        String fieldVal = LogForwarderUtils.optMap(log,fieldName);
        if(fieldVal!=null){
            retString.append(fieldVal).append("\t");
        }
        else retString.append(defaultVal).append("\t");
    }

    // Translate Severity and calculate Priority
    public static int priorityCalculator(HashMap log) {
        // The result follows the syslog rule facility * 8 + severity, so with facility 16 the
        // value is 128 plus the mapped severity; a mapped severity of 3, for instance, would give
        // 131. SEVERITY must be a whole-number string, because any other text makes
        // Integer.parseInt throw NumberFormatException out of this method.
        int def_fac = 16; //Assigning Default Facility as LOCAL0
        int priority = 110; //Default priority when no severity is present
        String sev = LogForwarderUtils.optMap(log,"SEVERITY");
        if (sev != null) {
            int severity = Integer.parseInt(sev);
            // Codes 2, 3 and any code outside 0 to 4 all map to the information level, so only 0,
            // 1 and 4 give a different result.
            switch (severity) {
                case 0:
                    severity = LogForwarderConstants.SYSLOGSEVERITYMAP.get("error");
                    break;
                case 1:
                    severity = LogForwarderConstants.SYSLOGSEVERITYMAP.get("warning");
                    break;
                case 2:
                    severity = LogForwarderConstants.SYSLOGSEVERITYMAP.get("information");
                    break;
                case 3:
                    severity = LogForwarderConstants.SYSLOGSEVERITYMAP.get("information");
                    break;
                case 4:
                    severity = LogForwarderConstants.SYSLOGSEVERITYMAP.get("emergency");
                    break;
                default:
                    severity = LogForwarderConstants.SYSLOGSEVERITYMAP.get("information");
                    break;
            }
             priority = def_fac * 8 + severity;
        }
        return priority;
    }

    //Convert Hashtable to JSONObject
    public static JSONObject convertHashtoJson(Hashtable log){
        // Copies every key and value into a new JSONObject. If a put fails part way, the error is
        // logged at INFO level and the keys copied so far are returned, so callers get a possibly
        // partial object rather than an exception.
        JSONObject message = new JSONObject();
        try {
            Set<String> keys = log.keySet();
            for(java.util.Iterator<String> itr = keys.iterator(); itr.hasNext();) {
                String key = itr.next();
                message.put(key, log.get(key));
            }
        }catch (Exception e){
            LOGGER.log(Level.INFO, "LogForwarderAPI.convertHashtoJson", e);
        }
        return message;
    }

    //Convert JSONArray to Long[]
    public static Long[] jsonArrayToLongarray(JSONArray array) throws JSONException {
        // The array has one slot per JSON entry, and each entry is read as a string and parsed, so
        // numbers and numeric strings both work. An entry such as "x" stops the loop:
        // ["5","x","7"] yields [5, null, null]. Parse errors are swallowed, so the declared
        // JSONException does not come from parsing.
        Long[] result = new Long[array.length()];
        try {
            for (int i = 0;i < array.length(); i++)
                result[i] =  (Long.parseLong(array.optString(i)));
        }catch (Exception e){
            //Entries after the failing one stay null
        }
        return result;
    }

    //Convert String[] to Long[]
    public static Long[] stringArrayToLongarray(String[] array){
        // Follows the same rule as jsonArrayToLongarray: a null or non-numeric element ends the
        // conversion, so {"1","","3"} yields [1, null, null]. A null array itself throws
        // NullPointerException before the try block.
        Long[] result = new Long[array.length];
        try {
            for (int i = 0;i < array.length; i++)
                result[i] =  (Long.parseLong(array[i]));
        }catch (Exception e){
            //Entries after the failing one stay null
        }
        return result;
    }

    // populate source checked list
    public static void populateSourceCheckedList(JSONObject responsejson, long configid) {
        // Fills responsejson with four keys: device ids, group ids, display names and a per-group
        // count of selected devices. Any exception is logged, and because the keys are written
        // only at the end, the object then usually receives none of them.
        try{
            DataObject devicemapDO = ForwarderProfileHandler.getSourceHostDeviceDO(configid),
                    groupmapDO = ForwarderProfileHandler.getSourceHostGroupDO(configid);
            JSONArray groupList = new JSONArray(),
                    deviceList = new JSONArray(),
                    displayText = new JSONArray();
            JSONObject countObject = new JSONObject();

            // Device names are added to displayText before group names, so the array lists all
            // selected devices first and then the selected groups.
            if(!devicemapDO.isEmpty()){
                Iterator<?> devices = devicemapDO.getRows("Hosts");
                while(devices.hasNext()){
                    Row row = (Row)devices.next();
                    Long hostID = Long.parseLong(row.get("HOST_ID").toString());
                    deviceList.put(hostID);
                    displayText.put(row.get("DISPLAY_NAME").toString());

                    // populate no. of checked devices from each group in groupwise
                    Long groupID = ForwarderProfileHandler.getGroupID(hostID);
                    // Counts are keyed by the group id as a string. For hosts 7, 8 and 9, where 7
                    // and 8 belong to group 4 and 9 to group 5, the result is {"4":2,"5":1}. A
                    // null group id is counted under the key "null".
                    if(countObject.has(groupID+"")){
                        int count = countObject.getInt(groupID+"");
                        countObject.remove(groupID+"");
                        countObject.put(groupID+"", count+1);
                    }
                    else{
                        countObject.put(groupID+"", 1);
                    }
                }
            }
            // Group ids are added as read from the ID column, whereas device ids above are parsed
            // into Long first.
            if(!groupmapDO.isEmpty()) {
                Iterator<?> groups = groupmapDO.getRows("HostGroup");
                while(groups.hasNext()){
                    Row row = (Row)groups.next();
                    groupList.put(row.get("ID"));
                    displayText.put(row.get("NAME").toString());
                }
            }
            responsejson.put("devices", deviceList);
            responsejson.put("groups", groupList);
            responsejson.put("displayText", displayText);
            responsejson.put("deviceGroupCount", countObject);
        }
        catch(Exception e){
            LOGGER.log(Level.INFO, "LogForwarderOperationHandler.getSourceCheckedList", e);
        }
    }

    // to say whether the source selected is cloud source or not
    public static boolean isCloudSources(String hostType){
        // Returns true only when hostType is an element of LogFormats.CLOUD_LOG_TYPES; that
        // collection's contains decides, so its case rules apply.
        return LogFormats.CLOUD_LOG_TYPES.contains(hostType) ? true : false;
    }

    /**
     * Despite the name, the method returns PARAM_VALUE from the row whose CONFIG_ID equals
     * configID and whose PARAM_NAME equals criteria. Only the first matching row is read, and the
     * code expects such a row to exist.
     */
    public static String getParamName(long configID, String criteria) throws DataAccessException {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ADSLogForwardConfigParams"));
        sql.addSelectColumn(Column.getColumn("ADSLogForwardConfigParams", "CONFIG_ID"));
        sql.addSelectColumn(Column.getColumn("ADSLogForwardConfigParams", "PARAM_NAME"));
        sql.addSelectColumn(Column.getColumn("ADSLogForwardConfigParams", "PARAM_VALUE"));
        Criteria slCrit = new Criteria(new Column("ADSLogForwardConfigParams", "CONFIG_ID"),configID, QueryConstants.EQUAL);
        Criteria slCrit1 = new Criteria(new Column("ADSLogForwardConfigParams", "PARAM_NAME"),criteria, QueryConstants.EQUAL);
        slCrit = slCrit.and(slCrit1);
        sql.setCriteria(slCrit);
        DataObject doo = DataAccess.get(sql);
        String syslogHeaderName = (String) doo.getFirstRow("ADSLogForwardConfigParams").get("PARAM_VALUE");
        return  syslogHeaderName;
    }
    /**
     * Builds a comma-separated label for a forwarder: names of mapped host groups first, then
     * display names of mapped hosts, such as "Servers,web01". Both queries use inner joins, so
     * mappings whose group or host row is gone are skipped. With no mappings, the result is an
     * empty string.
     */
    public static String getLogForwarderDevice(long configID) throws DataAccessException {
        JSONArray displayText = new JSONArray();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("HostGroup"));
        sql.addSelectColumn(Column.getColumn("HostGroup", "*"));
        sql.addSelectColumn(Column.getColumn("LogForwarderGroupMapping", "*"));
        sql.addJoin(new Join("HostGroup", "LogForwarderGroupMapping",
                new String[]{"ID"}, new String[]{"GROUPID"}, Join.INNER_JOIN));
        Criteria slCrit = new Criteria(new Column("LogForwarderGroupMapping", "CONFIGID"),configID, QueryConstants.EQUAL);
        sql.setCriteria(slCrit);
        DataObject doo = DataAccess.get(sql);
        Iterator it = doo.getRows("HostGroup");
        while(it.hasNext()) {
            Row row = (Row)it.next();
            displayText.put(row.get("NAME"));
        }

        SelectQueryImpl sql1 = new SelectQueryImpl(new Table("Hosts"));
        sql1.addSelectColumn(Column.getColumn("Hosts", "*"));
        sql1.addSelectColumn(Column.getColumn("LogForwarderDeviceMapping", "*"));
        sql1.addJoin(new Join("Hosts", "LogForwarderDeviceMapping",
                new String[]{"HOST_ID"}, new String[]{"DEVICEID"}, Join.INNER_JOIN));
        Criteria slCrit1 = new Criteria(new Column("LogForwarderDeviceMapping", "CONFIGID"),configID, QueryConstants.EQUAL);
        sql1.setCriteria(slCrit1);
        DataObject doo1 = DataAccess.get(sql1);
        Iterator it1 = doo1.getRows("Hosts");
        while(it1.hasNext()) {
            Row row1 = (Row)it1.next();
            displayText.put(row1.get("DISPLAY_NAME"));
        }
        // The names are copied into a String array so String.join can put commas between entries
        // without adding a trailing one.
        String[] finalDisplayText = new String[displayText.length()];
        for(int i = 0; i < displayText.length(); i++)
        {
            finalDisplayText[i] = displayText.getString(i);
        }
        return String.join(",", finalDisplayText);
    }
    /**
     * Builds the picker data for all groups: each group with its hosts, which groups and hosts
     * appear in groupList and devicesList, and a combined label. Any exception is logged, and an
     * empty JSONObject is returned instead of the exception being thrown.
     */
    public static JSONObject getAllDevices(List<Long> groupList, List<Long> devicesList)throws Exception{
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HostGroup"));
            query.addSelectColumn(Column.getColumn("HostGroup", "*"));
            query.addSelectColumn(Column.getColumn("HostGroupMapping", "*"));
            query.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
            query.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("HostDetails", "*"));
            query.addSelectColumn(Column.getColumn("ELALogFormatCategory", "*"));
            // Every join is an inner join, so a host appears only if it has a HostDetails row and
            // at least one configured log format with a category. Hosts without those are absent
            // from every group.
            query.addJoin(new Join(Table.getTable("HostGroup"), Table.getTable("HostGroupMapping"),
                    new String[]{"ID"}, new String[]{"GROUPID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("HostGroupMapping"), Table.getTable("Hosts"),
                    new String[]{"HOSTID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("Hosts"), Table.getTable("HostDetails"),
                    new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("Hosts"), new Table("ELAConfiguredLogFormats"),new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));

            DataObject devDO = DBHandler.getPersistenceObject().get(query);
            // HostDetails is loaded again in a separate query over the whole table, and the image
            // and type lookups below read from this result.
            Table table = Table.getTable("HostDetails");
            SelectQuery sql = new SelectQueryImpl(table);
            sql.addSelectColumn(Column.getColumn("HostDetails", "*"));
            DataObject dataObject = DBHandler.getPersistenceObject().get(sql);
            // Null selection lists are treated as empty, so nothing is marked selected.
            if(groupList == null){
                groupList = new ArrayList<>();
            }
            if(devicesList == null){
                devicesList = new ArrayList<>();
            }
            Iterator<?> deviceGroupsIterator = devDO.getRows("HostGroup");
            JSONObject groupObject = new JSONObject();
            JSONArray selectedElements = new JSONArray();
            JSONArray selectedGroups = new JSONArray();
            StringBuilder selectedDeviceNames = new StringBuilder();
            StringBuilder selectedGroupNames = new StringBuilder();
            while (deviceGroupsIterator.hasNext()) {
                Row deviceGroupRow = (Row) deviceGroupsIterator.next();
                JSONArray hostArray = new JSONArray();
                Long groupId = (Long) deviceGroupRow.get("ID");
                long totalDevicesCount = 0L;
                // Each mapping row of this group gives one host entry. A host mapped to two groups
                // therefore appears in both groups' ELEMENTS and, if selected, is added to
                // SELECTED_ELEMENTS and to the name list once per group.
                Iterator<?> mappingRowIt = devDO.getRows("HostGroupMapping",
                        new Criteria(Column.getColumn("HostGroupMapping", "GROUPID"), groupId, QueryConstants.EQUAL));
                while (mappingRowIt.hasNext()) {
                    Row deviceMappingRow = (Row) mappingRowIt.next();
                    Long hostId = (Long) deviceMappingRow.get("HOSTID");
                    JSONObject host = new JSONObject();
                    host.put("ELEMENT_ID", hostId);
                    host.put("ELEMENT_BACKUP_ID", hostId);
                    host.put("GROUP_ID", groupId);
                    Row deviceRow = devDO.getRow("Hosts",
                            new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostId, QueryConstants.EQUAL));
                    String displayName = (String) deviceRow.get("DISPLAY_NAME");
                    host.put("ELEMENT_DISPLAY_NAME", displayName);
                    Criteria hostDetailsCriteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostId,
                            QueryConstants.EQUAL);
                    // getRow yields this host's HostDetails row. The joined query already required
                    // one, and the following get calls rely on that.
                    Row hostDetails = dataObject.getRow("HostDetails", hostDetailsCriteria);
                    host.put("ELEMENT_IMAGE", hostDetails.get("IMAGE"));
                    host.put("ELEMENT_TYPE", hostDetails.get("TYPE"));
                    // Adding list of devices indefinitely without any limit
                    hostArray.put(host);
                    totalDevicesCount = totalDevicesCount + 1;
                    if (devicesList.contains(hostId)) {
                        selectedElements.put(hostId);
                        selectedDeviceNames.append(displayName + ",");
                    }
                }
                String displayName = (String) deviceGroupRow.get("NAME");
                // A selected group is recorded even when it has no eligible hosts, while the group
                // object itself is added to GROUP_DATA only when totalDevicesCount is above zero.
                if (groupList.contains(groupId)) {
                    selectedGroups.put(groupId);
                    selectedGroupNames.append(displayName + ",");
                }
                if (totalDevicesCount > 0) {
                    JSONObject group = new JSONObject();
                    group.put("GROUP_ID", groupId);
                    group.put("GROUP_NAME", displayName);
                    group.put("ELEMENTS", hostArray);
                    group.put("TOTAL_COUNT", totalDevicesCount);
                    // The group is keyed by its id, so each group is put at most once;
                    // getOrderedJSONArray then turns the object into the array returned as
                    // GROUP_DATA.
                    groupObject.put(groupId.toString(), group);
                }
            }

            JSONArray groupArray = JSONUtil.getOrderedJSONArray(groupObject);
            JSONObject returnObject = new JSONObject();
            returnObject.put("GROUP_DATA", groupArray);
            returnObject.put("SELECTED_ELEMENTS", selectedElements);
            returnObject.put("SELECTED_GROUPS", selectedGroups);

            if (selectedGroupNames.length() > 0 || selectedDeviceNames.length() > 0) {
                // Group names come before device names, each followed by a comma, and the last
                // character is cut off. With group "A" and device "h1", the builders hold "A," and
                // "h1,", giving "A,h1". The setLength argument is read after the append, so it
                // trims the combined text; with no selection at all, DISPLAY_TEXT is an empty
                // string.
                selectedGroupNames.append(selectedDeviceNames).setLength(selectedGroupNames.length() - 1);
                returnObject.put("DISPLAY_TEXT", selectedGroupNames.toString());
            } else {
                returnObject.put("DISPLAY_TEXT", "");
            }
            return returnObject;
        }
        catch (Exception e){
            LOGGER.log(Level.INFO, "Exception in getting all devices", e);
            return new JSONObject();
        }
    }
    /**
     * Lists every field joined to its runtime type as options of one "All Fields" group, each with
     * an id, localized title, client type code and value options. The locale bundle comes from the
     * current user's credential, so a logged-in user is required.
     */
    public static JSONObject getCriteriaDetails() throws Exception {
        JSONObject result = new JSONObject();
        ADSResourceBundle i18n = I18N.getInstance().getBundle(AuthUtil.getUserCredential().getUserId());
        JSONObject criteriaFields = new JSONObject();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]{"RUN_TIME_TYPE_ID"}, new String[]{"RUN_TIME_TYPE_ID"}, 1));

        DataObject adsFieldsDO = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
        Iterator<?> it = adsFieldsDO.getRows("ADSFields");
        JSONArray criteriaFieldArray = new JSONArray();
        DataObject adsFieldValueOptionsDO = LogtypeFieldUtil.getFieldTypeDataobject();
        while( it.hasNext())
        {
            Row row = (Row) it.next();
            row.get("FIELD_ID");
            String fieldName =(String) row.get("NAME");
            Criteria criteria = new Criteria(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE_ID"), row.get("RUN_TIME_TYPE_ID"), QueryConstants.EQUAL);
            Integer fieldRunTimeTypeClientID = (Integer) adsFieldsDO.getRow("ADSFieldRunTimeTypes", criteria).get("RUN_TIME_TYPE_CLIENT_ID");
            // EVENTID is always offered with the client type code of the String runtime type,
            // whatever type is stored for it.
            if(fieldName.equals("EVENTID")) {
                fieldRunTimeTypeClientID = (Integer) adsFieldsDO.getRow("ADSFieldRunTimeTypes", new Criteria(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE"), "String", QueryConstants.EQUAL)).get("RUN_TIME_TYPE_CLIENT_ID");
            }

            // The exclusion list is read again from the CRITERIA_EXCLUDE_FIELDS property for each
            // field and split on commas without trimming, so an entry " NAME" with a leading space
            // does not exclude NAME.
            List<String> criteriaExcludeFields = Arrays.asList(ReportsUtil.getPropertyValue("CRITERIA_EXCLUDE_FIELDS", "").toString().split(","));
            if(criteriaExcludeFields.contains(fieldName))
            {
                continue;
            }
            JSONObject criteriaField = new JSONObject();
            criteriaField.put("id", fieldName);
            criteriaField.put("title", i18n.getString(fieldName));
            criteriaField.put("value", fieldName);
            criteriaField.put("type", fieldRunTimeTypeClientID);
            criteriaField.put("valueOptions", ELAReportsUtil.getFieldValue(fieldName, adsFieldValueOptionsDO));

            criteriaFieldArray.put(criteriaField);

        }
        JSONArray criteriaFieldsGrps = new JSONArray();
        JSONObject criteriaFieldsGroup = new JSONObject();
        // Here the title is the fixed text "All Fields", and the value holds the localized label.
        criteriaFieldsGroup.put("title", "All Fields");
        criteriaFieldsGroup.put("value", i18n.getString("ads.select.all_fields"));
        criteriaFieldsGroup.put("options", criteriaFieldArray);
        criteriaFieldsGrps.put(criteriaFieldsGroup);
        criteriaFields.put("groups",criteriaFieldsGrps);
        result.put("criteriaFields", criteriaFields);

        return result;
    }
    /**
     * Returns the current user's report groups that are not predefined, as id and value pairs.
     * When the user has none, the localized default group name is passed to getCustomGroupId with
     * true, and that single group is returned.
     */
    private static JSONArray getCustomRepGroup() throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsGroups"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(new Join("FwReportsGroups", "FwReportsGroupsVsUsers",
                new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, Join.INNER_JOIN));
        Criteria crit = new Criteria(Column.getColumn("FwReportsGroups", "IS_PREDEFINED"), false,
                QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"),
                AuthUtil.getUserCredential().getUserId(), QueryConstants.EQUAL));
        query.setCriteria(crit);
        DataObject dObj = PersistenceDBUtil.getPersistence().get(query);

        JSONArray groups = new JSONArray();
        if(dObj.isEmpty()){
            String defaultGroup = I18N.getInstance().getBundle(AuthUtil.getUserCredential().getUserId()).getString("ela.reportgroups.Default_Group");
            long groupId = ELAReportsUtil.getCustomGroupId(defaultGroup, true);
            JSONObject group = new JSONObject();
            group.put("id", groupId);
            group.put("value", defaultGroup);
            groups.put(group);
        }
        else{
            Iterator<?> it = dObj.getRows("FwReportsGroups");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                JSONObject group = new JSONObject();
                String title = (String) row.get("DISPLAY_NAME");
                // DISPLAY_NAME is preferred as the label, with GROUP_NAME used when it is null.
                if (title == null) {
                    title = (String) row.get("GROUP_NAME");
                }
                group.put("id", row.get("GROUP_ID"));
                group.put("value", title);
                groups.put(group);
            }
        }
        return groups;
    }

    /**
     * Escapes a double quote to \" and a backslash to \\, then turns control characters such as
     * newline and tab into their Java escape forms. Other characters, non-ASCII ones included, are
     * left as they are; for example, a"b\ becomes a\"b\\.
     */
    public static final CharSequenceTranslator ESCAPE_JAVA = (new LookupTranslator(
            new String[][] {
                    { "\"", "\\\"" },
                    { "\\", "\\\\" },
            })).with(
            new LookupTranslator(EntityArrays.JAVA_CTRL_CHARS_ESCAPE())
    );

    /**
     * A null input gives null rather than an empty string.
     */
    public static String getEscapedString(String value){
        String result = null;
        if(value != null){
            result = ESCAPE_JAVA.translate(value);
        }
        return result;
    }

    /**
     * Compares the name with every stored FORWARDER_NAME, ignoring case, so "Main" matches "main".
     * Any exception, including one caused by a stored name that is null, is logged and the method
     * returns false, the same answer as for a name that is free.
     */
    public static boolean isDuplicateForwarder(String forwarderNameToCheck) {
        boolean isDuplicate = false; //At start considering no duplicates are present
        try{
            //Quering DB to get all forwarder names
            SelectQueryImpl forwarderQuery = new SelectQueryImpl(Table.getTable("ADSLogForwardConfig"));
            forwarderQuery.addSelectColumn(Column.getColumn("ADSLogForwardConfig","*"));
            DataObject forwarderDataObject = PersistenceDBUtil.getPersistence().get(forwarderQuery);

            //Now Iterating to check duplicates
            Iterator rowIterator = forwarderDataObject.getRows("ADSLogForwardConfig");
            while(rowIterator.hasNext()){
                //Fetching current row and getting forwarder name from that and checking for duplicates
                Row currentRow = (Row) rowIterator.next();
                String currentForwarderName = (String) currentRow.get("FORWARDER_NAME");
                if(currentForwarderName.equalsIgnoreCase(forwarderNameToCheck)){
                    isDuplicate = true;
                    break;
                }
            }
        }catch (Exception exception){
            LOGGER.log(Level.INFO, "Exception in checking duplicate forwarder names", exception);
        }
        return isDuplicate;
    }

    // Custom Optional value fetcher
    public static String optMap (HashMap map, String key){
        // Returns the value's toString, or null when the map is null, the key is absent or the
        // value is null, since the resulting NullPointerException is caught.
        try {
            return map.get(key).toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static Integer optInt (HashMap map, String key){
        // Absent, null or non-numeric values all give 0, so a stored "0" cannot be told apart from
        // a missing key; "12" gives 12, and "12.5" gives 0.
        try {
            return Integer.parseInt(map.get(key).toString());
        } catch (Exception e) {
            return 0;
        }
    }

    public static Long optLong (HashMap map, String key){
        // Follows the same rule as optInt but parses a Long, so missing or unparsable values give
        // 0L. A value above Integer.MAX_VALUE, which optInt would turn into 0, is kept here.
        try {
            return Long.parseLong(map.get(key).toString());
        } catch (Exception e) {
            return 0L;
        }
    }
}
