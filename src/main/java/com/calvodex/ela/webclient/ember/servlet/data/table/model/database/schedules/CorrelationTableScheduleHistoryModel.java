/*
 * Serves the table of scheduled correlation reports. It inner-joins CorrScheduledReports to export
 * configuration, rule info, schedule and task input, so only reports with matching rows in all
 * five tables appear. Same-named key columns are selected under distinct aliases.
 * getFilterCriteria narrows rows by optional UNIQUE_ID and rule TYPE parameters and, for
 * non-administrators, by owner. Result rows are reshaped by CorrCustomDataHandler before they are
 * returned.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.schedules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.correlation.auditdata.CorrCustomDataHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.ELAClientTableDBModel;

import org.json.JSONArray;
import org.json.JSONException;

public class CorrelationTableScheduleHistoryModel extends ELAClientTableDBModel {

	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrScheduledReports"));

		// Inner joins drop any scheduled report that lacks a matching export configuration, rule,
		// schedule or task-input row.
		selectQuery.addJoin(new Join("CorrScheduledReports", "ExportScheduleConfigurations", new String[] { "EXPORT_ID" }, new String[] { "EXPORT_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("CorrScheduledReports", "CorrRuleInfo", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, Join.INNER_JOIN));

		// tables related to schedules
		selectQuery.addJoin(new Join("ExportScheduleConfigurations", "Schedule", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ExportScheduleConfigurations", "Task_Input", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN));

		selectQuery.addSelectColumn(Column.getColumn("CorrScheduledReports", "RULE_ID"));
		// EXPORT_ID and RULE_ID exist in more than one joined table, so each copy is selected
		// under its own alias to keep them apart in result rows.
		selectQuery.addSelectColumn(Column.getColumn("CorrScheduledReports", "EXPORT_ID", "CORR_EXPORT_ID"));

		selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "TYPE", "RULE_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID", "CORR_RULE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "IS_SYSTEMGENERATED", "IS_RULE_SYS_GENERATED"));

		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID", "TABLE_EXPORT_ID"));

		selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID", "EXPORT_SCHEDULE_ID"));

		selectQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID", "EXP_INSTANCE_ID"));

		((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
		super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
	}

	/**
	 * Any BaseStatusCode from the handler is replaced by status code 7427, so the client sees that
	 * code rather than the handler's own.
	 */
	public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {

		try {
			return CorrCustomDataHandler.customizeScheduleTableResults(resultJsonArray);
		} catch (BaseStatusCode baseStatusCode) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}

	}

	/**
	 * Each present part is AND-ed onto what came before. For example, a non-administrator with
	 * user ID 5 sending UNIQUE_ID u and TYPE 2 gets REQ_UNIQUE_ID = u AND TYPE = 2 AND USER_ID =
	 * 5, while an administrator sending neither parameter gets null.
	 */
	protected Criteria getFilterCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {

		Criteria criteria = null;
		try {
			if (tableRequestHandler.containsParameter("UNIQUE_ID")) {
				criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "REQ_UNIQUE_ID"), tableRequestHandler.getOptObject("UNIQUE_ID", null), 0);
			}

			if (tableRequestHandler.containsParameter("TYPE")) {
				Integer ruleType = tableRequestHandler.getInt("TYPE");
				Criteria ruleSelectionCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "TYPE"), ruleType, 0);
				if (criteria != null) {
					criteria = criteria.and(ruleSelectionCriteria);
				} else {
					criteria = ruleSelectionCriteria;
				}
			}

			if (!TechnicianUtil.isAdministrator(requestHandler.getUserID())) {
				if (criteria != null) {
					criteria = criteria.and(new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), requestHandler.getUserID(), 0));
				} else {
					criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), requestHandler.getUserID(), 0);
				}
			}

		} catch (Exception exp) {
			// An exception at any step, such as a TYPE value that getInt cannot read, is printed,
			// and whatever criteria had been built before it is returned.
			exp.printStackTrace();
		}
		return criteria;
	}

	/**
	 * Sorting and the default search below both use SCHEDULE_DISPLAY_NAME, sorted ascending.
	 */
	protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
		return new SortColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"), true);
	}

	protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
		return Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME");
	}

}
