/*
 * Serves the report-profile table. It builds a grouped query over ReportConfig, left-joined to the
 * host and host-group link tables, and sorts it by profile name. The rows are limited by report
 * type, profile name, the requesting user and, on an admin server, an ID range for the session's
 * collector. After the framework fills the response, postAction gathers the report IDs on the page
 * and loads all their hosts and host groups in one query. It then rewrites each row with a device
 * list and an object naming the last generated report and its download URL; any JSON or database
 * failure there becomes status 7427.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.reportprofiles;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportProfilesEmberTableModel extends ClientTableDBModel {

    @Override
    public SelectQuery getDefaultSelectQuery() {

        // One key array serves both joins because ReportConfig and each link table name their key
        // column REPORTID alike.
        String[] reportID = {"REPORTID"};

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportConfig"));

        selectQuery.addSelectColumn(Column.getColumn("ReportConfig", "PROFILENAME"));
        selectQuery.addSelectColumn(Column.getColumn("ReportConfig", "REPORTID"));
        selectQuery.addSelectColumn(Column.getColumn("ReportConfig", "REPORTFORMAT"));
        selectQuery.addSelectColumn(Column.getColumn("ReportConfig", "LAST_GENERATED_REPORT"));

        // Left joins keep profiles that have no linked host or group. The Hosts2ReportConfig join
        // is also what lets getDefaultCriteria test Hosts2ReportConfig.TYPE.
        selectQuery.addJoin(new Join("ReportConfig", "HostGroups2ReportConfig", reportID, reportID, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ReportConfig", "Hosts2ReportConfig", reportID, reportID, Join.LEFT_JOIN));

        // Grouping on these ReportConfig columns, REPORTID among them, folds the repeated rows
        // that the left joins produce for a profile with several hosts or groups back into one row
        // per profile.
        ArrayList<GroupByColumn> groupByColumns = new ArrayList<>();

        groupByColumns.add(new GroupByColumn(Column.getColumn("ReportConfig", "PROFILENAME"), true));
        groupByColumns.add(new GroupByColumn(Column.getColumn("ReportConfig", "REPORTFORMAT"), true));
        groupByColumns.add(new GroupByColumn(Column.getColumn("ReportConfig", "LANGUAGE"), true));
        groupByColumns.add(new GroupByColumn(Column.getColumn("ReportConfig", "CREATED_ON"), true));
        groupByColumns.add(new GroupByColumn(Column.getColumn("ReportConfig", "SAVEREPORTAS"), true));
        groupByColumns.add(new GroupByColumn(Column.getColumn("ReportConfig", "LAST_GENERATED_REPORT"), true));
        groupByColumns.add(new GroupByColumn(Column.getColumn("ReportConfig", "REPORTID"), true));
        groupByColumns.add(new GroupByColumn(Column.getColumn("ReportConfig", "REPORTTYPE"), true));

        selectQuery.setGroupByClause(new GroupByClause(groupByColumns));

        return selectQuery;
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {

        // The two REPORTTYPE patterns and the host TYPE test are OR-ed together first, so each AND
        // term added below applies to the whole alternative and not only to its last branch.
        Criteria firstCriteria = new Criteria(Column.getColumn("ReportConfig", "REPORTTYPE"), "SYSLOG*", 2);
        firstCriteria = firstCriteria.or(new Criteria(Column.getColumn("ReportConfig", "REPORTTYPE"), "APPLICATION*", 2));
        firstCriteria = firstCriteria.or(new Criteria(Column.getColumn("Hosts2ReportConfig", "TYPE"), "Host", 1));

        // The SYSLOG-CN test with comparator 1 is AND-ed onto every row that passed the OR group
        // above.
        Criteria mainCriteria = firstCriteria.and(new Criteria(Column.getColumn("ReportConfig", "REPORTTYPE"), "SYSLOG-CN", 1));

        // Do not fetch ConfigProfile/ReportProfile
        mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("ReportConfig", "PROFILENAME"), "*_Profile", 3));

        // The requester's user ID goes in as a one-element long array, so the USERID test matches
        // against that single value.
        mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("ReportConfig", "USERID"), new long[] { requestHandler.getUserID() }, 8));

        if (ServerDetailsBean.getInstance().isAdminServer()) {

            // On an admin server a second USERID test is added, using the ID range LaUtil returns
            // for the collector ID held in the session attribute "CID". The cast requires that
            // attribute to be a Long.
            Long[] idRanges = LaUtil.getInstance().getIDRangeForCollectors((Long) requestHandler.getRequest().getSession().getAttribute("CID"));
            mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("ReportConfig", "USERID"), idRanges, 14));

        }

        return mainCriteria;
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        return new SortColumn(Column.getColumn("ReportConfig", "PROFILENAME"), true);
    }

    /**
     * Runs after the table data is in the response and edits the row objects of the "response"
     * array in place, so the client receives the rewritten rows.
     */
    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {

        JSONObject responseObject = responseBuilder.getResponseJson();

        try {

            // An absent or JSON-null "response" leaves the response untouched and skips the device
            // query entirely.
            if (responseObject.isNull("response")) {
                return;
            }

            // A first pass collects every row's ID so that one query loads device data for the
            // whole page rather than one per row. A row lacking ReportConfig_REPORTID throws
            // JSONException here, which ends as status 7427.
            JSONArray rows = responseObject.getJSONArray("response");
            Long[] reportIDs = new Long[rows.length()];
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                reportIDs[index] = row.getLong("ReportConfig_REPORTID");
            }

            DataObject reportConfigDO = getReportConfigDO(reportIDs);

            for (int index = 0; index < rows.length(); index++) {

                JSONObject row = rows.getJSONObject(index);

                Long reportID = row.getLong("ReportConfig_REPORTID");

                // Update targets
                row.put("ReportConfig_DEVICES", getRelatedDevices(reportConfigDO, reportID.longValue()));
                rows.put(index, row);

                // Update last generated report
                if (row.isNull("ReportConfig_LAST_GENERATED_REPORT")) {
                    row.put("ReportConfig_LAST_GENERATED_REPORT", "");
                } else {
                    JSONObject reportDetails = new JSONObject();
                    reportDetails.put("NAME", row.get("ReportConfig_LAST_GENERATED_REPORT"));
                    reportDetails.put("URL", "servlet/DisplayPDF?reportId=" + reportID + "&FORMAT=" + row.getString("ReportConfig_REPORTFORMAT"));
                    row.put("ReportConfig_LAST_GENERATED_REPORT", reportDetails);
                }

            }

        } catch (JSONException | DataAccessException e) {
            // JSON and database errors from either pass are reported to the client as status code
            // 7427.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Loads every column of Hosts, both link tables, HostGroupMapping, HostGroup and HostDetails
     * for the given reports into one DataObject, which getRelatedDevices then filters per report.
     * The join chain is ReportConfig to the link tables, groups on to their mapping and group
     * rows, and hosts on to their details. All joins are left joins, so reports without targets
     * still load.
     */
    private DataObject getReportConfigDO(Long[] reportIDs) throws DataAccessException {

        String[] report_id = { "REPORTID" };
        String[] group_id = { "GROUP_ID" };
        String[] host_id = { "HOST_ID" };

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportConfig"));
        selectQuery.addSelectColumn(new Column("Hosts", "*"));
        selectQuery.addSelectColumn(new Column("Hosts2ReportConfig", "*"));
        selectQuery.addSelectColumn(new Column("HostGroups2ReportConfig", "*"));
        selectQuery.addSelectColumn(new Column("HostGroupMapping", "*"));
        selectQuery.addSelectColumn(new Column("HostGroup", "*"));
        selectQuery.addSelectColumn(new Column("HostDetails", "*"));

        selectQuery.addJoin(new Join("ReportConfig", "Hosts2ReportConfig", report_id, report_id, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ReportConfig", "HostGroups2ReportConfig", report_id, report_id, Join.LEFT_JOIN));

        // The link table's GROUP_ID is matched to the mapping's GROUPID; the names differ, so
        // separate key arrays are passed.
        selectQuery.addJoin(new Join("HostGroups2ReportConfig", "HostGroupMapping", group_id, new String[] { "GROUPID" }, Join.LEFT_JOIN));

        selectQuery.addJoin(new Join("Hosts2ReportConfig", "Hosts", host_id, host_id, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("HostGroupMapping", "HostGroup", new String[] { "GROUPID" }, new String[] { "ID" }, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("Hosts", "HostDetails", host_id, host_id, Join.LEFT_JOIN));

        // Only ReportConfig rows whose REPORTID is among the IDs gathered in postAction are read.
        selectQuery.setCriteria(new Criteria(Column.getColumn("ReportConfig", "REPORTID"), reportIDs, 8));

        return PersistenceDBUtil.getPersistence().get(selectQuery);

    }

    /**
     * Builds the device text for one report from the shared DataObject: first the display names of
     * directly linked hosts, then the names of hosts reached through the report's groups, joined
     * with ", ". A direct host A plus a group member C yields both names in that order.
     */
    private String getRelatedDevices(DataObject reportConfigDO, long reportID) throws BaseStatusCode {
        try {

            JSONArray hosts = new JSONArray();

            // This REPORTID criterion picks this report's rows out of the multi-report DataObject.
            Criteria criteria = new Criteria(Column.getColumn("ReportConfig", "REPORTID"), Long.valueOf(reportID), 0);

            Iterator itr = reportConfigDO.getRows("Hosts", criteria);
            Iterator itr2 = reportConfigDO.getRows("HostGroupMapping", criteria);

            while (itr.hasNext()) {
                Row hostRow = (Row) itr.next();
                hosts.put(hostRow.get("DISPLAY_NAME"));
            }

            while (itr2.hasNext()) {
                Row hostGroupRow = (Row) itr2.next();
                // A probe Hosts row carrying only HOST_ID, taken from the mapping's HOSTID column,
                // is used as the key to look up DISPLAY_NAME among the Hosts rows already held in
                // the DataObject.
                Row hostRow = new Row("Hosts");
                hostRow.set("HOST_ID", hostGroupRow.get("HOSTID"));
                hosts.put(reportConfigDO.getValue("Hosts", "DISPLAY_NAME", hostRow));
            }

            // org.json's join writes each element in its JSON form, so string names come out
            // quoted, for example "A", "C".
            String devices = hosts.join(", ");

            return devices;

        } catch (DataAccessException | JSONException e) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

}
