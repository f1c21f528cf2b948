/*
 * Supplies the reports framework's hooks for audit entries, usage counters, request preparation
 * and category checks. Each audit method maps an action constant to an audit module, an action, a
 * message key and a success key, and commits the entry at once. Constants without a case write
 * nothing. The counter methods log a warning on failure and carry on. modifyReportsRequest adds
 * the allowed groups to a new result and the session ID to the request itself. The category
 * queries count or list what a user has enabled. preReportsManagement refuses to disable a
 * category when its module has exactly one enabled category link. postReportsManagement does
 * nothing, and both exclude-field getters return null.
 */
package com.calvodex.ela.server.adsreports.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.ELAReportData;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.reports.ReportsConstants;
import com.calvodex.ads.fw.common.reports.adapter.ReportsAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.zoho.za.commons.controller.ESQueryController;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ELAReportsAdapter implements ReportsAdapter {
	
	@Override
	public void addReportsAuditEntry(ReportsConstants.AuditConstants actionType, String object) {
		// Only ENABLED and DISABLED have cases here, so any other action type produces no audit
		// entry for a report.
		switch(actionType) {
		case ENABLED:
			new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.REPORT, ELATechnicianAuditEntry.AuditActions.ENABLE,"AUDIT_ENABLE_REPORT", object, "ads.technician_audit.success.message").commitEntry();
			break;
		case DISABLED:
			new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.REPORT, ELATechnicianAuditEntry.AuditActions.DISABLE,"AUDIT_DISABLE_REPORT", object, "ads.technician_audit.success.message").commitEntry();
			break;
		}
	}

	@Override
	public void addScheduleAuditEntry(ReportsConstants.AuditConstants actionType, ArrayList<String> scheduleNames) {
		switch(actionType) {
		case ENABLED:
			// All schedule names go into one entry joined by commas; for example, ["Daily",
			// "Weekly"] becomes "Daily,Weekly".
			new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE, ELATechnicianAuditEntry.AuditActions.ENABLE,"AUDIT_ENABLE_SCHEDULE", String.join(",",scheduleNames), "ads.technician_audit.success.message").commitEntry();
			break;
		case DISABLED  :
			new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE, ELATechnicianAuditEntry.AuditActions.DISABLE,"AUDIT_DISABLE_SCHEDULE", String.join(",",scheduleNames), "ads.technician_audit.success.message").commitEntry();
			break;
		case ADDED:
			new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE, ELATechnicianAuditEntry.AuditActions.ADD,"AUDIT_ADD_SCHEDULE", String.join(",",scheduleNames), "ads.technician_audit.success.message").commitEntry();
			break;
		case MODIFIED:
			new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE, ELATechnicianAuditEntry.AuditActions.UPDATE,"AUDIT_UPDATE_SCHEDULE", String.join(",",scheduleNames), "ads.technician_audit.success.message").commitEntry();
			break;
		case DELETED:
			new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE, ELATechnicianAuditEntry.AuditActions.DELETE,"AUDIT_DELETE_SCHEDULE", String.join(",",scheduleNames), "ads.technician_audit.success.message").commitEntry();
			break;
		}
	}
	
	@Override
	public void addMetrackerReportEntry(long reportID)  {
	try{
			ELAReportData.getInstance().updateReportViewCount(reportID);
		}catch(Exception e){
			// Any failure of the counter update is logged and swallowed, so a report view never
			// fails because of it. The exception object is not passed to the logger.
			Logger.getLogger(ELAReportsAdapter.class.getName()).log(Level.WARNING, "Exception occurs while updating Metracker report View count");
		}
	}

	@Override
	public void addMetrackerReportScheduleEntry(JSONObject selectedReportIds) {
		// The conversion sits outside the try, so a missing "selectedReports" key is not caught by
		// this method.
		List selectedReportsArray = JSONUtil.convertJSONArrayToList(selectedReportIds.getJSONArray("selectedReports"));
		try{
			ELAReportData.getInstance().updateScheduleReportCount(selectedReportsArray);
		}catch(Exception e){
			Logger.getLogger(ELAReportsAdapter.class.getName()).log(Level.WARNING, "Exception occurs while updating Metracker report Schedule count");
		}
	}

	@Override
	public JSONObject modifyReportsRequest(JSONObject reqJSONObject, ClientRequestHandler requestHandler) throws BaseStatusCode {
		Long userId = requestHandler.getUserID();
		Long viewID = requestHandler.getViewID();
		HttpSession session = requestHandler.getRequest().getSession();

		JSONObject result = new JSONObject();
		// The view-based deny list is passed to getAllowedGroups, which writes the allowed-group
		// data into result.
		List denyGroupList = CommonUtil.getViewBasedUserAccessResource(session, userId, viewID);
		CommonUtil.getAllowedGroups(denyGroupList, session, result);
		// CLEAR_QUERY defaults to false. When it is true, the stored queries for this session ID
		// are cleared, with the current time passed along.
		if(reqJSONObject.optBoolean("CLEAR_QUERY", false)) {
			ESQueryController.getInstance().clearQueryMap(requestHandler.getRequest().getSession().getId(), new Date().getTime());
		}
		// This changes the caller's request object in place, while the returned object holds only
		// what getAllowedGroups put into it.
		reqJSONObject.put("SESSION_ID", requestHandler.getRequest().getSession().getId());
		return result;
	}
	
	@Override
	public boolean hasCategories(Long moduleId, Long userId) throws QueryConstructionException, SQLException {
		// The criteria test columns of the right-hand table of the left join, so categories
		// without an enabled link row for this user are not counted. The method returns true when
		// at least one row matches.
		Join join = new Join("FwReportsCategories", "FwReportsCategoriesVsUsers", new String[] {"CATEGORY_ID"},  new String[] {"CATEGORY_ID"}, Join.LEFT_JOIN);
		Criteria criteria = new Criteria (Column.getColumn("FwReportsCategories", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria (Column.getColumn("FwReportsCategoriesVsUsers", "IS_ENABLED"), true, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria (Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userId, QueryConstants.EQUAL));
		return DBUtil.getCount("FwReportsCategories", "*", join, criteria) > 0;
	}
	
	@Override
	public List<Long> getVisibleModules(Long userID) throws DataAccessException {
		// Lists the modules that have at least one category enabled for the user, with each module
		// found through its categories and their per-user links.
		List<Long> visibleModules = new ArrayList<>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsModules"));
		selectQuery.addJoin(new Join("FwReportsModules", "FwReportsCategories", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("FwReportsCategories", "FwReportsCategoriesVsUsers", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "IS_ENABLED"), true, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userID, QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);
		// Only MODULE_ID is selected, and each module row is cast to Long when it is read.
		selectQuery.addSelectColumn(Column.getColumn("FwReportsModules", "MODULE_ID"));

		DataObject dataObject = DBHandler.getPersistenceLiteObject().get(selectQuery);
		Iterator<?> iterator = dataObject.getRows("FwReportsModules");
		while(iterator.hasNext()){
			Row row = (Row) iterator.next();
			visibleModules.add((Long)row.get("MODULE_ID"));
		} 
		return visibleModules;
	}
	
	@Override
	public void preReportsManagement(JSONObject jsonObject, Long userID) throws Exception {
		// optLong gives 0 when the category ID is missing. optString gives "" when the status is
		// missing, which parseBoolean reads as false, so a missing status is handled as a disable
		// and runs the check below.
		Long categoryID = jsonObject.optLong("REPORT_CATEGORY_ID");
		boolean status = Boolean.parseBoolean(jsonObject.optString("REPORT_CATEGORY_STATUS"));
		Long moduleID = ReportsUtil.getModuleIDforCatgoryID(categoryID);
				
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
		query.addJoin(new Join(Table.getTable("FwReportsCategories"), Table.getTable("FwReportsModules"), new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join(Table.getTable("FwReportsCategories"), Table.getTable("FwReportsCategoriesVsUsers"), new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.LEFT_JOIN));

		Criteria moduleCri = new Criteria(Column.getColumn("FwReportsCategories", "MODULE_ID"), moduleID, QueryConstants.EQUAL);
		moduleCri = moduleCri.and(new Criteria(Column.getColumn("FwReportsCategories", "IS_VISIBLE"), true, QueryConstants.EQUAL));

		// With a null userID, the category links of every user are counted rather than one user's.
		if(userID != null) {
			moduleCri = moduleCri.and(new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userID, QueryConstants.EQUAL));
		}
		query.setCriteria(moduleCri);
		query.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID")); 
		query.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"));
		query.addSelectColumn(Column.getColumn("FwReportsCategoriesVsUsers", "*"));

		DataObject doo = DBHandler.getPersistenceObject().get(query);
		// The enabled filter is applied in memory to the link rows already fetched, not in the
		// query.
		Iterator<?> itr = doo.getRows("FwReportsCategoriesVsUsers", new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "IS_ENABLED"), true, QueryConstants.EQUAL));
		// Disabling the only enabled category of the module is not allowed
		if(!status) {
			// Counting stops at two because the only question is whether exactly one enabled link
			// exists. Zero links pass, as do two or more, while exactly one throws status code
			// 11000.
			int count = 0;
			while(itr != null && itr.hasNext()) {
				itr.next();
				count+=1;
				if(count > 1) {
					break;
				}
			}
			if(count == 1) {
				throw BaseStatusCode.getBaseStatusCode(11000);
			}
		}
	}

	@Override
	public void postReportsManagement(JSONObject jsonObject, Long userID) throws Exception {}

	@Override
	public List<String> getSummaryExcludeFields() throws DataAccessException {
		// Returns null rather than an empty list.
		return null;
	}

	@Override
	public List<String> getCriteriaExcludeFields() throws DataAccessException {
		return null;
	}
}
