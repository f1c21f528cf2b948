/*
 * Shows a setting only when the logged-in user owns at least one matching saved report profile. It
 * builds a query over report configurations joined to host and host-group mappings, then filters
 * by report type, profile name and owner. On an admin server it also limits owners to the session
 * collector's ID range, and then it checks whether the query returns any rows.
 */
package com.calvodex.ela.server.settings.home.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.itsf.common.settings.handlers.DefaultSettingsDataHandler;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class ReportProfilesCheckHandler extends DefaultSettingsDataHandler {
    @Override
    public boolean checkIfSettingVisible(String[] params, HttpServletRequest request) {
        // This one-element array serves as both the source and the target column list, so both
        // joins match on REPORTID.
        String[] reportIDColumn = {"REPORTID"};
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportConfig"));
        selectQuery.addSelectColumn(Column.getColumn("ReportConfig", "PROFILENAME"));
        selectQuery.addSelectColumn(Column.getColumn("ReportConfig",  reportIDColumn[0]));
        selectQuery.addSelectColumn(Column.getColumn("ReportConfig","REPORTFORMAT"));
        selectQuery.addSelectColumn(Column.getColumn("ReportConfig","LAST_GENERATED_REPORT"));
        selectQuery.addJoin(new Join("ReportConfig", "HostGroups2ReportConfig", reportIDColumn, reportIDColumn, 1));
        selectQuery.addJoin(new Join("ReportConfig", "Hosts2ReportConfig", reportIDColumn, reportIDColumn, 1));
        // The joins can return a report once for each mapped host or host group; grouping on the
        // report columns, including REPORTID, gives one row per report.
        ArrayList<GroupByColumn> groupByColumns = new ArrayList<>();
        groupByColumns.add(new GroupByColumn(Column.getColumn("ReportConfig", "PROFILENAME"), true));
        groupByColumns.add(new GroupByColumn(Column.getColumn("ReportConfig", "REPORTFORMAT"), true));
        groupByColumns.add(new GroupByColumn(Column.getColumn("ReportConfig", "LANGUAGE"), true));
        groupByColumns.add(new GroupByColumn(Column.getColumn("ReportConfig", "CREATED_ON"), true));
        groupByColumns.add(new GroupByColumn(Column.getColumn("ReportConfig", "SAVEREPORTAS"), true));
        groupByColumns.add(new GroupByColumn(Column.getColumn("ReportConfig", "LAST_GENERATED_REPORT"), true));
        groupByColumns.add(new GroupByColumn(Column.getColumn("ReportConfig", reportIDColumn[0]), true));
        groupByColumns.add(new GroupByColumn(Column.getColumn("ReportConfig", "REPORTTYPE"), true));
        selectQuery.setGroupByClause(new GroupByClause(groupByColumns));

        // Built as (type matches SYSLOG*, or APPLICATION*, or the host mapping type is compared to
        // Host) and then ANDed with the conditions below, so each later condition applies to all
        // three branches.
        Criteria firstCriteria =new Criteria(Column.getColumn("ReportConfig", "REPORTTYPE"), "SYSLOG*", 2);
        firstCriteria = firstCriteria.or(new Criteria(Column.getColumn("ReportConfig", "REPORTTYPE"), "APPLICATION*", 2));
        firstCriteria  = firstCriteria.or(new Criteria(Column.getColumn("Hosts2ReportConfig", "TYPE"),"Host", 1));
        Criteria mainCriteria =  firstCriteria.and( new Criteria(Column.getColumn("ReportConfig", "REPORTTYPE"), "SYSLOG-CN", 1));
        mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("ReportConfig", "PROFILENAME"), "*_Profile", 3));
        // The owner comes from the session attribute USER_ID, which must be a Long or the cast
        // throws ClassCastException.
        mainCriteria =     mainCriteria.and(new Criteria(Column.getColumn("ReportConfig", "USERID"), (Long)request.getSession().getAttribute("USER_ID"), 0));
        if(ServerDetailsBean.getInstance().isAdminServer()){
            // On an admin server, the session CID selects an ID range, and USERID must also
            // satisfy that range condition.
            Long[] idRanges = LaUtil.getInstance().getIDRangeForCollectors((Long)request.getSession().getAttribute("CID"));
            mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("ReportConfig", "USERID"), idRanges, 14));
        }
        selectQuery.setCriteria(mainCriteria);
        // Only existence matters: any count above zero shows the setting.
        return DBUtil.getQueryResultCount(selectQuery) > 0;
    }
}
