/*
 * Builds a database select query for a numeric table ID, lets callers extend it with columns,
 * joins, sort order and criteria, and then serves counted, paged results as a JSON array. One
 * constructor picks a preset query from a switch on the table ID; the other takes a query the
 * caller has already built. Counting comes first: getTotalCount computes and caches the live count
 * and, when an archive adapter is set, the archive count, and page refuses to run until that cache
 * exists. page reads live rows first and fills any shortfall from the archive adapter, then hands
 * every row to ClientDBDataFormatter with the adapter's locale, time zone, date format and request
 * JSON.
 */
package com.calvodex.ela.server.common.client.adapters;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ela.server.common.client.datasource.ClientDBDataFormatter;
import com.calvodex.ela.server.common.client.structure.TableUniqueIdentifier;
import com.calvodex.ela.server.common.ember.datasource.DefaultDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the state of one query: criteria pile up across calls and counts are cached
 * after the first count, so set an instance up fully before it is counted or paged.
 */
public class ClinetDBTableDataAdapter {
    /**
     * The query that every other method reads and edits; both constructors set it, and the guard
     * methods throw IllegalAccessError if it is still null.
     */
    private SelectQuery selectQuery = null;
    private Integer tableID = null;
    /**
     * Running conjunction of the criteria passed to addCriteria; the whole conjunction is pushed
     * into selectQuery on each call.
     */
    private Criteria criteria = null;
    /**
     * Locale and time zone are not used to build the query; they are only passed to the formatter
     * when rows are turned into JSON.
     */
    private Locale locale = null;
    private TimeZone timeZone = null;
    /**
     * Pattern handed to the formatter; both constructors fall back to DateFormatUtil's display
     * format when the caller passes null.
     */
    private String dateFormat = null;
    /**
     * When non-null, this switches getTransformedResult to the formatter variant that also fills
     * values for these columns.
     */
    private List<Column> dummyColumn = null;
    /**
     * Request JSON taken from the table identifier and passed to the formatter; this class never
     * reads it itself.
     */
    private JSONObject requestJson = null;
    /**
     * Optional second source of rows; when null, counts and pages come from the live query alone.
     */
    private ClientDBArchiveAdapter archiveAdapter = null;

    /**
     * Reads the table ID and request from the identifier, then builds the preset query for that
     * ID; an ID with no case throws IllegalArgumentException, so a new table needs its own case
     * here.
     */
    public ClinetDBTableDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, int tableType, String dateFormat) {
        this.tableID = tableIdentifier.getTableId();
        this.requestJson = tableIdentifier.getRequest();
        this.locale = locale;
        this.timeZone = timeZone;
        // A null format falls back to the application's display format, so the formatter is not
        // handed the caller's null.
        if (dateFormat == null) {
            this.dateFormat = DateFormatUtil.getDisplayDateformat();
        } else {
            this.dateFormat = dateFormat;
        }
        /*
            Creation of select query for available tables
        */
        switch(tableID) {
            // Several IDs build the same query: 3 and 703 match, as do 5 and 705, 707 and 708, and
            // the shared case labels below; changing one copy does not change its twin.
            case 3 :
                selectQuery = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
                selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails","OBJECT_GUID","OBJECT_GUID"));
                break;
            // IDs 4 and 8000 share one case label and so one query: hosts joined to their details,
            // and the details joined to the log collector whose COLLECTOR_ID equals their SLID.
            case 4:
            case 8000:
                selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
                // The integer last argument of each Join picks the join kind; the values 1 and 2
                // are mixed across cases, so copy the right one when adding a join.
                selectQuery.addJoin(new Join("Hosts", "HostDetails",new String[] {"HOST_ID"}, new String[]{"HOST_ID"},2));
                selectQuery.addJoin(new Join("HostDetails", "ELALogCollectors",new String[] {"SLID"}, new String[]{"COLLECTOR_ID"},1));
                selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID", "COLLECTOR_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "STATUS", "COLLECTOR_STATUS"));
                // HOST_ID is selected from both Hosts and HostDetails under different aliases,
                // DEVICE_ID and DEVICEDETAILS_ID, so both values survive in the result row instead
                // of sharing one name.
                selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "DEVICE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "DEVICEDETAILS_ID"));

                break;
            case 5 :
                selectQuery = new SelectQueryImpl(Table.getTable("ELAWorkgroupComputerDetails"));
                selectQuery.addSelectColumn(Column.getColumn("ELAWorkgroupComputerDetails","WORKGROUP_ID","WORKGROUP_ID"));
                break;
            // Four IDs share this grouped query on HostGroup.
            case 6 :
            case 9 :
            case 11 :
            case 1001 :
                selectQuery = new SelectQueryImpl(Table.getTable("HostGroup"));
                selectQuery.addSelectColumn(Column.getColumn("HostGroup", "ID", "GROUP_ID"));
                // Grouping on ID, NAME and DESCRIPTION gives one row per group while only the ID
                // is selected; a column a caller later adds to the select list has to be covered
                // by this grouping.
                List<Column> groupByColumns =new ArrayList<Column>();
                groupByColumns.add(Column.getColumn("HostGroup", "ID", "GROUP_ID"));
                groupByColumns.add(Column.getColumn("HostGroup", "NAME", "GROUP_NAME"));
                groupByColumns.add(Column.getColumn("HostGroup", "DESCRIPTION", "GROUP_DESCRIPTION"));
                selectQuery.setGroupByClause(new GroupByClause(groupByColumns));
                break;
            case 7 :
            case 8 :
                // IDs 7 and 8 walk from a group through its mapping to hosts, node info, host
                // details and collector, selecting the keys of each table under their own aliases.
                selectQuery = new SelectQueryImpl(Table.getTable("HostGroup"));
                selectQuery.addJoin(new Join("HostGroup", "HostGroupMapping",new String[] {"ID"}, new String[]{"GROUPID"},1));
                selectQuery.addJoin(new Join("HostGroupMapping", "Hosts",new String[] {"HOSTID"}, new String[]{"HOST_ID"},1));
                selectQuery.addJoin(new Join("Hosts","ELANetworkNodeInfo",new String[]{"NODE_INFO_ID"},new String[]{"NODE_INFO_ID"},2));
                selectQuery.addJoin(new Join("Hosts", "HostDetails",new String[] {"HOST_ID"}, new String[]{"HOST_ID"},2));
                selectQuery.addJoin(new Join("HostDetails", "ELALogCollectors",new String[] {"SLID"}, new String[]{"COLLECTOR_ID"},1));
                selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID", "COLLECTOR_ID"));
                selectQuery.addSelectColumn(Column.getColumn("HostGroup", "ID", "GROUP_ID"));
                selectQuery.addSelectColumn(Column.getColumn("HostGroupMapping", "GROUPID", "GROUPMAPPING_GROUP_ID"));
                selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "DEVICE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_NAME", "HOST_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "DEVICEDETAILS_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "STATUS", "COLLECTOR_STATUS"));
                break;
            case 10 :
                selectQuery = new SelectQueryImpl(Table.getTable("SysLogListenerPorts"));
                selectQuery.addJoin(new Join("SysLogListenerPorts", "SysLogListenerPortsCollectorMapping", new String[]{"ID"}, new String[]{"ID"}, 1));
                selectQuery.addSelectColumn(Column.getColumn("SysLogListenerPorts", "ID", "ID"));
                // The mapping table's STATUS is selected without an alias, so it keeps its plain
                // column name in the result.
                selectQuery.addSelectColumn(Column.getColumn("SysLogListenerPortsCollectorMapping", "STATUS"));
                break;
            case 35:
                // Starts from the alert audit table and joins assignment, login, comments,
                // notification type and its user mapping, and workflow execution; each table's key
                // is selected under an alias ending in _PK, PK1 or PK2.
                selectQuery = new SelectQueryImpl(Table.getTable("LAAlertAudit"));
                selectQuery.addJoin(new Join("LAAlertAudit", "ELA_AlertAssignMapping", new String[]{"AUDIT_ID"},new String[]{"AUDIT_ID"}, 1));
                selectQuery.addJoin(new Join("ELA_AlertAssignMapping", "AaaLogin", new String[]{"USER_ID"},new String[]{"USER_ID"}, 1));
                selectQuery.addJoin(new Join("LAAlertAudit","ELA_AlertComments",new String[]{"AUDIT_ID"},new String[]{"AUDIT_ID"},1));
                selectQuery.addJoin(new Join("LAAlertAudit", "NotificationType", new String[]{"NF_ID"}, new String[]{"NOTIFID"}, 1));
                selectQuery.addJoin(new Join("NotificationType", "UserToNotificationType", new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 1));
                selectQuery.addJoin(new Join("LAAlertAudit", "ELAAlertVsIncidentWFExec", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 1));
                selectQuery.addJoin(new Join("ELAAlertVsIncidentWFExec", "ADSIMExecution", new String[]{"EXECUTION_ID"}, new String[]{"EXECUTION_ID"}, 1));
                selectQuery.addSelectColumn(Column.getColumn("LAAlertAudit", "AUDIT_ID", "AUDIT_ID_PK1"));
                selectQuery.addSelectColumn(Column.getColumn("ELA_AlertComments", "AUDIT_ID", "AUDIT_ID_PK2"));
                selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID", "USER_ID_PK"));
                selectQuery.addSelectColumn(Column.getColumn("NotificationType", "NOTIFID", "NOTIFID_PK"));
                selectQuery.addSelectColumn(Column.getColumn("ELAAlertVsIncidentWFExec", "UNIQUE_ID", "UNIQUE_ID_PK"));
                break;
            case 37:
                // The six tables are handed to QueryConstructor.get with a null row to build one
                // query over them; its generated select columns are then dropped so only
                // FwReports.REPORT_ID is selected.
                List<String> tables=Arrays.asList("FwReports","FwReportsGroups","FwReportsCategories","FwReportsCategoriesToDeviceTypeMapping","FwReportsTypes","ITSAlertVsReportMapping");
                try {
                    selectQuery=QueryConstructor.get(tables,(Row) null);
                } catch (DataAccessException e) {
                    e.printStackTrace();
                }
                // Clearing the generated columns first leaves REPORT_ID, added next, as the single
                // select column.
                for(Column selectColumn:selectQuery.getSelectColumns()){
                    selectQuery.removeSelectColumn(selectColumn);
                }
                selectQuery.addSelectColumn(Column.getColumn("FwReports","REPORT_ID"));
                break;
            case 38:
                // The same one-element array serves as both source and target key, since both
                // tables name the column NOTIFID.
                String[] ntId = {"NOTIFID"};
                selectQuery = new SelectQueryImpl(Table.getTable("NotificationType"));
                selectQuery.addSelectColumn(Column.getColumn("NotificationType", "NOTIFID", "NOTIF_ID"));
                selectQuery.addSelectColumn(Column.getColumn("NotificationType", "ISRESOLVENEEDED"));
                selectQuery.addJoin(new Join("NotificationType","UserToNotificationType",ntId,ntId, 2));
                break;
            case 39:
                // Only the base table is set here; no select columns are added in this case, nor
                // in 701 and 1108.
                selectQuery = new SelectQueryImpl(Table.getTable("ADSIMExecution"));
                break;
            case 102:
                selectQuery = new SelectQueryImpl(Table.getTable("ELADomainUserDetails"));
                selectQuery.addSelectColumn(Column.getColumn("ELADomainUserDetails","OBJECT_GUID","OBJECT_GUID"));
                break;
            case 103:
                selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
                // Four user tables are chained on USER_ID, LOGIN_ID and ACCOUNT_ID, and each key
                // is selected under its own alias so the joined rows can be told apart.
                selectQuery.addJoin(new Join("AaaUser", "AaaLogin",new String[] {"USER_ID"}, new String[]{"USER_ID"},2));
                selectQuery.addJoin(new Join("AaaLogin", "AaaAccount",new String[] {"LOGIN_ID"}, new String[]{"LOGIN_ID"},2));
                selectQuery.addJoin(new Join("AaaAccount", "AaaAccSession",new String[] {"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"},2));
                selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "AAAUSERID"));
                selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID", "AAALOGINUSERID"));
                selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID", "AAALOGINID"));
                selectQuery.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID", "USERACCOUNTID"));
                selectQuery.addSelectColumn(Column.getColumn("AaaAccSession", "ACCOUNT_ID", "USERSESACCOUNTID"));
                break;
            case 104:
                selectQuery = new SelectQueryImpl(Table.getTable("ELADomainGroupDetails"));
                selectQuery.addSelectColumn(Column.getColumn("ELADomainGroupDetails","OBJECT_GUID","OBJECT_GUID"));
                break;
            case 105:
                selectQuery = new SelectQueryImpl(Table.getTable("ELAOuContainerGeneralDetails"));
                selectQuery.addSelectColumn(Column.getColumn("ELAOuContainerGeneralDetails","OBJECT_GUID","OBJECT_GUID"));
                break;
            case 106:
                // The schedule is joined to its discovery config, periodic entry, scheduled task
                // and task input, and the config is joined on to its criteria.
                selectQuery = new SelectQueryImpl(Table.getTable("Schedule"));
                selectQuery.addJoin(new Join("Schedule", "ELADiscoveryScheduleConfig",new String[] {"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"},2));
                selectQuery.addJoin(new Join("Schedule", "Periodic",new String[] {"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"},2));
                selectQuery.addJoin(new Join("Schedule", "Scheduled_Task",new String[] {"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"},2));
                selectQuery.addJoin(new Join("Scheduled_Task", "Task_Input",new String[] {"TASK_ID"}, new String[]{"TASK_ID"},2));
                selectQuery.addJoin(new Join("ELADiscoveryScheduleConfig", "ELADiscoveryCriteriaConfig",new String[] {"SCHEDULE_CONFIG_ID"}, new String[]{"SCHEDULE_CONFIG_ID"},2));
                selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID", "SCHEDULE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID", "INSTANCE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ELADiscoveryScheduleConfig", "SCHEDULE_CONFIG_ID", "SCHEDULE_CONFIG_ID"));
                break;
            case 107:
                selectQuery = new SelectQueryImpl(Table.getTable("ELADiscoveryScheduleHistory"));
                selectQuery.addSelectColumn(Column.getColumn("ELADiscoveryScheduleHistory", "SCHEDULE_HISTORY_ID", "SCHEDULE_HISTORY_ID"));
                break;
            case 108:
                selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
                selectQuery.addJoin(new Join("AaaUser", "AaaLogin",new String[] {"USER_ID"}, new String[]{"USER_ID"},2));
                selectQuery.addJoin(new Join("AaaUser", "ELAUserScheduleImportHistory",new String[] {"USER_ID"}, new String[]{"USER_ID"},2));
                selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "AAAUSERID"));
                selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID", "AAALOGINID"));
                break;
            case 201:
                selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleSuccessHistory"));
                selectQuery.addSelectColumn(Column.getColumn("CorrRuleSuccessHistory", "HISTORY_ID", "SUCC_HISTORY_ID"));
                break;
            case 202:
                // Correlation rules with their category and, through the mapping, their
                // notification type; rule and notification each expose a STATUS, kept apart as
                // RULE_STATUS and NOTIF_STATUS.
                selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
                selectQuery.addJoin(new Join("CorrRuleInfo","CorrRuleCategory",new String[]{"CATEGORY_ID"},new String[]{"CATEGORY_ID"},1));
                selectQuery.addJoin(new Join("CorrRuleInfo","CorrNotificationMapping",new String[]{"RULE_ID"},new String[]{"RULE_ID"},1));
                selectQuery.addJoin(new Join("CorrNotificationMapping","NotificationType",new String[]{"NOTIFID"},new String[]{"NOTIFID"},1));
                selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID", "CORR_RULE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "IS_SYSTEMGENERATED", "IS_RULE_SYS_GENERATED"));
                selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "STATUS", "RULE_STATUS"));
                selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "AUTHOR"));
                selectQuery.addSelectColumn(Column.getColumn("CorrRuleCategory", "CATEGORY_ID", "CORR_CATEGORY_ID"));
                selectQuery.addSelectColumn(Column.getColumn("CorrNotificationMapping", "RULE_ID", "NOTIF_RULE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("CorrNotificationMapping", "NOTIFID", "ALERT_NOTIF_ID"));
                selectQuery.addSelectColumn(Column.getColumn("NotificationType", "NOTIFID", "NOTIF_ID"));
                selectQuery.addSelectColumn(Column.getColumn("NotificationType", "STATUS", "NOTIF_STATUS"));
                break;
            case 208:
                // Each provider is joined to its monitor profile; both tables carry DISPLAY_NAME,
                // hence the aliases RULE_DISPLAY_NAME and PROFILE_DISPLAY_NAME.
                selectQuery = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
                selectQuery.addJoin(new Join("ActivityRuleProviders", "ActivityMonitorProfile",new String[] {"PROFILE_ID"}, new String[]{"PROFILE_ID"},1));
                selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID", "PROVIDER_RULE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "DISPLAY_NAME", "RULE_DISPLAY_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "IS_SYSTEMGENERATED", "IS_RULE_SYS_GENERATED"));
                selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "VISIBILITY", "VISIBILITY"));
                selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "STATUS", "STATUS"));
                selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "RULE_ID", "RULE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ActivityMonitorProfile","PROFILE_ID","ACTIVITY_PROFILE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ActivityMonitorProfile","DISPLAY_NAME","PROFILE_DISPLAY_NAME"));
               break;
            case 209:
                selectQuery = new SelectQueryImpl(Table.getTable("CorrActionInfo"));
                selectQuery.addSelectColumn(Column.getColumn("CorrActionInfo", "ACTION_ID", "CORR_ACTION_ID"));
                selectQuery.addSelectColumn(Column.getColumn("CorrActionInfo", "DISPLAY_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("CorrActionInfo", "DESCRIPTION"));
                selectQuery.addSelectColumn(Column.getColumn("CorrActionInfo", "IS_SYSTEMGENERATED"));
                break;
            case 461:
                selectQuery = new SelectQueryImpl(Table.getTable("SQLServerDatabases"));
                selectQuery.addSelectColumn(Column.getColumn("SQLServerDatabases", "DATABASE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("SQLServerDatabases", "IS_ENABLED"));
                break;
            case 462:
                selectQuery = new SelectQueryImpl(Table.getTable("SQLServerDiscoveredInstances"));
                selectQuery.addSelectColumn(Column.getColumn("SQLServerDiscoveredInstances", "INSTANCE_ID"));
                break;
            case 463:
                selectQuery = new SelectQueryImpl(Table.getTable("SQLServerColumns"));
                selectQuery.addSelectColumn(Column.getColumn("SQLServerColumns", "COLUMN_ID"));
                break;
            case 501:
                // The table name comes from ADSDomainHandler.tableName rather than a literal, so
                // this case follows whatever that field holds.
                selectQuery = new SelectQueryImpl(Table.getTable(ADSDomainHandler.tableName));
                selectQuery.addSelectColumn(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_ID", "DOMAIN_ID"));
                break;
            case 502:
                selectQuery = new SelectQueryImpl(Table.getTable("ELAWorkgroupConfiguration"));
                selectQuery.addSelectColumn(Column.getColumn("ELAWorkgroupConfiguration","WORKGROUP_ID","WORKGROUP_ID"));
                break;
            case 550:
                // Scheduled correlation reports: the export config links each report both to its
                // Schedule and to Task_Input, each matched on SCHEDULE_ID.
                selectQuery = new SelectQueryImpl(Table.getTable("CorrScheduledReports"));
                selectQuery.addJoin(new Join("CorrScheduledReports","ExportScheduleConfigurations",new String[]{"EXPORT_ID"},new String[]{"EXPORT_ID"},2));
                selectQuery.addJoin(new Join("CorrScheduledReports","CorrRuleInfo",new String[]{"RULE_ID"},new String[]{"RULE_ID"},2));
                selectQuery.addJoin(new Join("ExportScheduleConfigurations","Schedule",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},2));
                selectQuery.addJoin(new Join("ExportScheduleConfigurations","Task_Input",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},2));
                selectQuery.addSelectColumn(Column.getColumn("CorrScheduledReports", "RULE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("CorrScheduledReports", "EXPORT_ID", "CORR_EXPORT_ID"));
                selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "TYPE", "RULE_TYPE"));
                selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID", "CORR_RULE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "IS_SYSTEMGENERATED", "IS_RULE_SYS_GENERATED"));
                selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID", "TABLE_EXPORT_ID"));
                selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID", "EXPORT_SCHEDULE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID", "EXP_INSTANCE_ID"));
                break;
            case 551:
                selectQuery = new SelectQueryImpl(Table.getTable("ELATableExportScheduleHistory"));
                selectQuery.addSelectColumn(Column.getColumn("ELATableExportScheduleHistory", "HISTORY_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ELATableExportScheduleHistory", "EXPORT_ID"));
                break;
            case 701:
                selectQuery = new SelectQueryImpl(Table.getTable("ELAWindowsEvtFilesInfo"));
                break;
            case 702:
                selectQuery = new SelectQueryImpl(Table.getTable("IISDiscoveredSites"));
                selectQuery.addJoin(new Join("IISDiscoveredSites", "IISDiscoveredFilesInfo",new String[] {"SITE_ID"}, new String[]{"SITE_ID"},2));
                break;
            case 703:
                selectQuery = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
                selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails","OBJECT_GUID","OBJECT_GUID"));
                break;
            case 704:
                // Same chain as IDs 7 and 8 plus the node info key and HostDetails.SLID as SLID_1;
                // unlike those cases, HostDetails is joined before ELANetworkNodeInfo.
                selectQuery = new SelectQueryImpl(Table.getTable("HostGroup"));
                selectQuery.addJoin(new Join("HostGroup", "HostGroupMapping",new String[] {"ID"}, new String[]{"GROUPID"},1));
                selectQuery.addJoin(new Join("HostGroupMapping", "Hosts",new String[] {"HOSTID"}, new String[]{"HOST_ID"},1));
                selectQuery.addJoin(new Join("Hosts", "HostDetails",new String[] {"HOST_ID"}, new String[]{"HOST_ID"},2));
                selectQuery.addJoin(new Join("Hosts","ELANetworkNodeInfo",new String[]{"NODE_INFO_ID"},new String[]{"NODE_INFO_ID"},2));
                selectQuery.addJoin(new Join("HostDetails", "ELALogCollectors",new String[] {"SLID"}, new String[]{"COLLECTOR_ID"},1));
                selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","NODE_INFO_ID","NODE_INFO_ID"));
                selectQuery.addSelectColumn(Column.getColumn("HostGroup", "ID", "GROUP_ID"));
                selectQuery.addSelectColumn(Column.getColumn("HostGroupMapping", "GROUPID", "GROUPMAPPING_GROUP_ID"));
                selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "DEVICE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_NAME", "HOST_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "DEVICEDETAILS_ID"));
                selectQuery.addSelectColumn(Column.getColumn("HostDetails", "SLID", "SLID_1"));
                selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID", "COLLECTOR_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "STATUS", "COLLECTOR_STATUS"));
                break;
            case 705:
                selectQuery = new SelectQueryImpl(Table.getTable("ELAWorkgroupComputerDetails"));
                selectQuery.addSelectColumn(Column.getColumn("ELAWorkgroupComputerDetails","WORKGROUP_ID","WORKGROUP_ID"));
                break;
            case 707:
                selectQuery = new SelectQueryImpl(Table.getTable("IISConfiguredSites"));
                selectQuery.addJoin(new Join("IISConfiguredSites", "IISLogFileInfo",new String[] {"SITE_ID"}, new String[]{"SITE_ID"},2));
                selectQuery.addJoin(new Join("IISLogFileInfo", "IISLogAuditDetails",new String[] {"FILE_ID"}, new String[]{"FILE_ID"},2));
                break;
            case 708:
                selectQuery = new SelectQueryImpl(Table.getTable("IISConfiguredSites"));
                selectQuery.addJoin(new Join("IISConfiguredSites", "IISLogFileInfo",new String[] {"SITE_ID"}, new String[]{"SITE_ID"},2));
                selectQuery.addJoin(new Join("IISLogFileInfo", "IISLogAuditDetails",new String[] {"FILE_ID"}, new String[]{"FILE_ID"},2));
                break;
            case 720:
                selectQuery = new SelectQueryImpl(Table.getTable("AppResources"));
                selectQuery.addJoin(new Join("AppResources", "Hosts",new String[] {"HOSTID"}, new String[]{"HOST_ID"},1));
				selectQuery.addJoin(new Join("AppResources", "FormatDetails",new String[] {"FORMATID"}, new String[]{"FORMATID"},1));
                selectQuery.addSelectColumn(Column.getColumn("AppResources","APPID"));
				selectQuery.addSelectColumn(Column.getColumn("FormatDetails","FORMATID"));
                selectQuery.addSelectColumn(Column.getColumn("Hosts","HOST_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("FormatDetails","FORMATDESC"));
                selectQuery.addSelectColumn(Column.getColumn("FormatDetails","FORMATNAME"));
                break;
            case 801:
                // Scheduled reports reach ReportConfig through REPORT_ID = REPORTID, and their
                // export schedule, config, Schedule and Task_Input through EXPORT_ID and
                // SCHEDULE_ID.
                selectQuery = new SelectQueryImpl(Table.getTable("ScheduledReports"));
                selectQuery.addJoin(new Join("ScheduledReports", "ELATableExportSchedules",new String[] {"EXPORT_ID"}, new String[]{"EXPORT_ID"},2));
                selectQuery.addJoin(new Join("ELATableExportSchedules", "ELAExportScheduleConfigurations",new String[] {"EXPORT_ID"}, new String[]{"EXPORT_ID"},2));
                selectQuery.addJoin(new Join("ScheduledReports", "ReportConfig",new String[] {"REPORT_ID"}, new String[]{"REPORTID"},2));
                selectQuery.addJoin(new Join("ELATableExportSchedules", "Schedule",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},2));
                selectQuery.addJoin(new Join("ELATableExportSchedules","Task_Input",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},2));
                selectQuery.addSelectColumn(Column.getColumn("ScheduledReports","REPORT_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ScheduledReports", "EXPORT_ID", "COMP_EXPORT_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ReportConfig", "REPORTID", "COMP_REPORTID"));
                selectQuery.addSelectColumn(Column.getColumn("ReportConfig", "LAST_GENERATED_REPORT"));
                selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "EXPORT_ID", "TABLE_EXPORT_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ELAExportScheduleConfigurations", "CONFIG_ID", "TABLE_EXPORTCONF_ID"));
                selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID", "EXPORT_SCHEDULE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID", "EXP_INSTANCE_ID"));
                break;
            case 901:
                // IDs 901 to 903 all start from ThreatServers and differ only in which tables they
                // join; none adds select columns.
                selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
                selectQuery.addJoin(new Join("ThreatServers", "Task_Input",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
                break;
            case 902:
                selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
                selectQuery.addJoin(new Join("ThreatServers", "ThreatFeeds",new String[] {"ID"}, new String[]{"SERVER_ID"},2));
                selectQuery.addJoin(new Join("ThreatFeeds", "ThreatActivities",new String[] {"FEEDS_ID"}, new String[]{"FEED_ID"},2));
                break;
            case 903:
                selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
                selectQuery.addJoin(new Join("ThreatServers", "ThreatFeeds",new String[] {"ID"}, new String[]{"SERVER_ID"},2));
                break;
            case 1002:
                // A narrower form of IDs 7 and 8, with no node info or collector joins.
                selectQuery = new SelectQueryImpl(Table.getTable("HostGroup"));
                selectQuery.addJoin(new Join("HostGroup", "HostGroupMapping",new String[] {"ID"}, new String[]{"GROUPID"},1));
                selectQuery.addJoin(new Join("HostGroupMapping", "Hosts",new String[] {"HOSTID"}, new String[]{"HOST_ID"},1));
                selectQuery.addJoin(new Join("Hosts", "HostDetails",new String[] {"HOST_ID"}, new String[]{"HOST_ID"},2));
                selectQuery.addSelectColumn(Column.getColumn("HostGroup", "ID", "GROUP_ID"));
                selectQuery.addSelectColumn(Column.getColumn("HostGroupMapping", "GROUPID", "GROUPMAPPING_GROUP_ID"));
                selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "DEVICE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_NAME", "HOST_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "DEVICEDETAILS_ID"));
                break;
            case 1003:
                selectQuery = new SelectQueryImpl(Table.getTable("HostGroup"));
                selectQuery.addSelectColumn(Column.getColumn("HostGroup", "ID", "GROUP_ID"));
                break;
            case 1004:
                // Starts from Hosts rather than HostGroup; NODE_INFO_ID is taken from both Hosts
                // and ELANetworkNodeInfo as NODE_INFO_ID_1 and NODE_INFO_ID_2 so both sides of
                // that join stay visible.
                selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
                selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
                selectQuery.addJoin(new Join("Hosts", "HostGroupMapping", new String[]{"HOST_ID"}, new String[]{"HOSTID"}, 2));
                selectQuery.addJoin(new Join("HostGroupMapping", "HostGroup", new String[]{"GROUPID"}, new String[]{"ID"}, 2));
                selectQuery.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 2));
                selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));
                selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
                selectQuery.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
                selectQuery.addSelectColumn(Column.getColumn("HostGroup", "ID", "GROUP_ID"));
                selectQuery.addSelectColumn(Column.getColumn("HostGroupMapping", "GROUPID", "GROUPMAPPING_GROUP_ID"));
                selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "DEVICE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "DEVICEDETAILS_ID"));
                selectQuery.addSelectColumn(Column.getColumn("Hosts", "NODE_INFO_ID", "NODE_INFO_ID_1"));
                selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID", "NODE_INFO_ID_2"));
                selectQuery.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));
                break;
            case 1108:
                selectQuery = new SelectQueryImpl(Table.getTable("TagDetails"));
                break;
            case 7001 :
                selectQuery = new SelectQueryImpl(Table.getTable("ELATableExportSchedules"));
                selectQuery.addJoin(new Join("ELATableExportSchedules", "ELAExportScheduleConfigurations",new String[] {"EXPORT_ID"}, new String[]{"EXPORT_ID"},2));
                selectQuery.addJoin(new Join("ELATableExportSchedules","Task_Input",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},2));
                selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "EXPORT_ID", "TABLE_EXPORT_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ELAExportScheduleConfigurations", "CONFIG_ID", "TABLE_EXPORTCONF_ID"));
                selectQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID", "EXP_INSTANCE_ID"));
                break;
            case 7002 :
                selectQuery = new SelectQueryImpl(Table.getTable("ExportSchedule2Reports"));
                selectQuery.addJoin(new Join("ExportSchedule2Reports", "ELATableExportSchedules",new String[] {"EXPORT_ID"}, new String[]{"EXPORT_ID"},2));
                selectQuery.addJoin(new Join("ELATableExportSchedules", "ELAExportScheduleConfigurations",new String[] {"EXPORT_ID"}, new String[]{"EXPORT_ID"},2));
                selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "EXPORT_ID", "TABLE_EXPORT_ID"));
                break;
            case 7003:
                selectQuery = new SelectQueryImpl(Table.getTable("ReportsFormats"));
                // From here the cases add sort order instead of select columns, each on an ORDER
                // column with the flag true.
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("ReportsFormats", "ORDER"), true));
                break;
            case 7004:
                selectQuery = new SelectQueryImpl(Table.getTable("EventLogReportGroups"));
                selectQuery.addJoin(new Join("EventLogReportGroups", "ReportsFormats",new String[]{"FORMAT_ID"},new String[]{"FORMAT_ID"},2));
                selectQuery.addJoin(new Join("EventLogReportGroups", "UserEventLogReportGroups",new String[]{"IMPGROUPID"},new String[]{"IMPGROUPID"},1));
                // The user table's ORDER is added before the base table's, so it comes first in
                // the sort and the base ORDER only orders rows that tie on it.
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("UserEventLogReportGroups", "ORDER"), true));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("EventLogReportGroups", "ORDER"), true));
                break;
            case 7006:
                selectQuery = new SelectQueryImpl(Table.getTable("EventLogReports"));
                selectQuery.addJoin(new Join("EventLogReports", "EventLogReportGroups",new String[]{"IMPGROUPID"},new String[]{"IMPGROUPID"},1));
                selectQuery.addJoin(new Join("EventLogReportGroups", "ReportsFormats",new String[]{"FORMAT_ID"},new String[]{"FORMAT_ID"},1));
                selectQuery.addJoin(new Join("EventLogReports","UserEventLogReports",new String[]{"IMPID"},new String[]{"IMPID"},1));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("UserEventLogReports", "ORDER"), true));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("EventLogReports", "ORDER"), true));
                break;
            case 7007:
                selectQuery = new SelectQueryImpl(Table.getTable("ReportsViews"));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("ReportsViews", "ORDER"), true));
                break;

            default:
                // Any ID not listed above fails at construction, before a query exists.
                throw new IllegalArgumentException("TableID is not defined");
        }
    }

    /**
     * Wraps a query the caller has already built and skips the preset switch, so any table ID is
     * accepted; a null query throws at once.
     */
    public ClinetDBTableDataAdapter(SelectQuery selectQuery, TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, String dateFormat) {
        if (selectQuery == null) {
            throw new IllegalArgumentException("Select query cannot be null is not defined");
        }
        if (dateFormat == null) {
            this.dateFormat = DateFormatUtil.getDisplayDateformat();
        } else {
            this.dateFormat = dateFormat;
        }
        this.selectQuery = selectQuery;
        this.tableID = tableIdentifier.getTableId();
        this.requestJson = tableIdentifier.getRequest();
        this.locale = locale;
        this.timeZone = timeZone;
    }

    /**
     * Drops columns already in the query from the passed list before adding, so a column is not
     * selected twice; this edits the caller's list in place and matches columns with Column
     * equality.
     */
    public void addSelectColumn(List<Column> columnList) {
        List<Column> columnAdded = selectQuery.getSelectColumns();
        if (columnAdded != null) {
            columnList.removeAll(columnAdded);
        }
        selectQuery.addSelectColumns(columnList);
    }

    /**
     * Stores the list itself, replacing any earlier one; the query is not touched, only the
     * formatter choice in getTransformedResult.
     */
    public void addDummyColumns(List<Column> columnList) {
        dummyColumn = columnList;
    }

    /**
     * Adds one column directly, without the duplicate check the list overload does.
     */
    public void addSelectColumn(Column column) {
        selectQuery.addSelectColumn(column);
    }

    /**
     * Sort columns go straight onto the query; the guard throws IllegalAccessError when no query
     * was built.
     */
    public void addSortColumn(SortColumn sortColumn) {
        if (selectQuery == null) {
            throw new IllegalAccessError("Data Adapter is not initialized properly");
        }
        selectQuery.addSortColumn(sortColumn);
    }

    public void addSortColumn(List<SortColumn> sortColumns) {
        if (selectQuery == null) {
            throw new IllegalAccessError("Data Adapter is not initialized properly");
        }
        selectQuery.addSortColumns(sortColumns);
    }

    /**
     * Each non-null criteria is ANDed onto what earlier calls added and the whole conjunction is
     * set on the query again; calls with A then B leave A AND B. A null argument returns before
     * the query guard runs.
     */
    public void addCriteria(Criteria criteria) throws IllegalAccessError {
        if (criteria == null) {
            return;
        }
        if (selectQuery == null) {
            throw new IllegalAccessError("Data Adapter is not initialized properly");
        }
        if (this.criteria == null) {
            this.criteria = criteria;
        } else {
            this.criteria = this.criteria.and(criteria);
        }
        selectQuery.setCriteria(this.criteria);
    }

    public void addJoin(Join join) {
        if (join == null) {
            return;
        }
        if (selectQuery == null) {
            throw new IllegalAccessError("Data Adapter is not initialized properly");
        }
        selectQuery.addJoin(join);
    }

    /**
     * Replaces the accumulated conjunction instead of ANDing onto it, so later addCriteria calls
     * build on defaultCriteria; counts already cached by getTotalCount are not recomputed.
     */
    public void resetToDefaultCriteria(Criteria defaultCriteria) {
        if (selectQuery == null) {
            throw new IllegalAccessError("Data Adapter is not initialized properly");
        }
        this.criteria = defaultCriteria;
        selectQuery.setCriteria(criteria);
    }


    /**
     * Requires an earlier getTotalCount call: without the cached live count it throws
     * IllegalStateException. It returns null when the total is zero or less, or when any later
     * step throws.
     */
    public JSONArray page(int limit, int offset) {
        if (directCount == null) {
            throw new IllegalStateException();
        }
        if (getTotalCount() <= 0) {
            return null;
        }

        LinkedList<HashMap<Column, Object>> mapLinkedListFromDb = new LinkedList<HashMap<Column, Object>>();

        try {
            /*
             * Get the results from both live and archive (if available).
             * 1. Results are fetched (if available) from the live DB for the provided offset.
             * 2. if limit is not reached, then results are fetched from the archive DB based on the remaining  limit.
             */
            if (offset <= directCount) {
                // The caller's offset and limit are passed unchanged, since live rows come first
                // in the combined order.
                mapLinkedListFromDb.addAll(DefaultDataSource.getRows(selectQuery, offset, limit));
            }

            int liveResultSize = mapLinkedListFromDb.size();
            if ((archiveAdapter != null) && (liveResultSize < limit)) {
                // With directCount 25, offset 20 and limit 10, if the live read returns rows 20 to
                // 24 then liveResultSize is 5, derivedLimit is 10 - 5 = 5 and derivedOffset is 20
                // + 5 - 25 = 0, so the page ends with the first five archive rows.
                int derivedLimit = limit - liveResultSize;
                // With offset 30 and directCount 25 the live read is skipped, liveResultSize is 0
                // and derivedOffset is 30 - 25 = 5, so the archive is read from its sixth row.
                int derivedOffset = (offset + liveResultSize) - directCount.intValue();
                LinkedList<HashMap<Column, Object>> archivedData = archiveAdapter.page(selectQuery, derivedOffset, derivedLimit);
                // A null archive result is skipped, leaving only the live rows.
                if (archivedData != null) {
                    mapLinkedListFromDb.addAll(archivedData);
                }
            }

            return getTransformedResult(mapLinkedListFromDb);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Picks the formatter variant by whether dummy columns were set; the rows can come from page
     * or from any caller holding rows keyed by Column.
     */
    public JSONArray getTransformedResult(LinkedList<HashMap<Column, Object>> mapLinkedListFromDb) throws JSONException {
        JSONArray resultJsonArray = null;
        if (dummyColumn == null) {
            /* Get the result as list */
            resultJsonArray = ClientDBDataFormatter.getInstence().getTransformedData(mapLinkedListFromDb, locale, timeZone, dateFormat, requestJson);
        } else {
            /* Get the result as list with values for the dummy columns */
            resultJsonArray = ClientDBDataFormatter.getInstence().getTransformedDataWithDummyValue(mapLinkedListFromDb, dummyColumn, locale, timeZone, dateFormat, requestJson);
        }
        return resultJsonArray;
    }

    /**
     * Cached live and archive counts; both stay null until the first getTotalCount, and page uses
     * directCount to split offsets between the two sources.
     */
    private Long directCount = null;
    private Long archivedCount = null;
    /**
     * Count options passed to DBUtil.getTotalCount; by default it counts "*", without DISTINCT and
     * with no table alias.
     */
    private String tableAliasNameToGetCount = null;
    private String columnNameToGetCount = "*";
    private boolean isDistinctCount = false;

    /**
     * Counts once and reuses the result, so later changes to criteria, count options or the
     * archive adapter do not update it. For example, 25 live rows and 40 archived give 65; with no
     * archive adapter the archive part is 0 and the total is 25.
     */
    public long getTotalCount() {
        if (directCount == null) {
            directCount = DBUtil.getTotalCount(selectQuery, tableAliasNameToGetCount, columnNameToGetCount, isDistinctCount);
            if (archiveAdapter != null) {
                archivedCount = archiveAdapter.getTotalCount(selectQuery);
            } else {
                archivedCount = 0L;
            }
        }
        return directCount + archivedCount;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Only affects JSON produced by later getTransformedResult calls.
     */
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Set this before the first getTotalCount so the archive's rows are part of the cached total.
     */
    public void setArchiveAdapter(ClientDBArchiveAdapter archiveAdapter) {
        this.archiveAdapter = archiveAdapter;
    }

    /**
     * This and the two count options below take effect only if set before the first getTotalCount,
     * because the count is cached.
     */
    public void setTableAliasNameToGetCount(String tableAliasNameToGetCount) {
        this.tableAliasNameToGetCount = tableAliasNameToGetCount;
    }

    public void setColumnNameToGetCount(String columnNameToGetCount) {
        this.columnNameToGetCount = columnNameToGetCount;
    }

    public void setDistinctCount(boolean distinctCount) {
        this.isDistinctCount = distinctCount;
    }

    /**
     * Returns the adapter's own query object, so edits made through it affect later pages and any
     * count not yet cached.
     */
    public SelectQuery getSelectQuery() {
        return selectQuery;
    }

    public Integer getTableID() {
        return tableID;
    }

}
