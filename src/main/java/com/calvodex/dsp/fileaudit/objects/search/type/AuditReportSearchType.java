/*
 * Builds the Criteria, joins, count column and default sort for searches over audit report
 * category mappings. Each constant's getCriteria filters DspFileAuditReportCategoryMapping by
 * server, category and custom-view flag, and the custom-report constants also filter by sharing or
 * owner. The shared methods add joins to DspReports and AaaUser, then count or sort the result.
 * Three category IDs are looked up once, when the enum class initializes, and several constants
 * reuse them.
 */
package com.calvodex.dsp.fileaudit.objects.search.type;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.dsp.fileaudit.objects.search.filter.AuditReportShareType;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditReportSearchQuery;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;

import java.util.ArrayList;

public enum AuditReportSearchType {
	
	DEFAULT_GLOBAL_AUDIT_REPORT{
		// Global default reports: no server, the default category, and not a custom view.
		public Criteria getCriteria(AuditReportSearchQuery searchObject) throws Exception {
			Criteria criteria = new Criteria(Column.getColumn("DspFileAuditReportCategoryMapping", "SERVER_ID"), null,0);
		    criteria = criteria.and(Column.getColumn("DspFileAuditReportCategoryMapping", "CATEGORY_ID"), DEFAULT_REPORT_CATEGORY_ID, 0);
		    criteria = criteria.and(Column.getColumn("DspFileAuditReportCategoryMapping", "IS_CUSTOM_VIEW"), false, 0);
			return criteria;
		}
	},
	CUSTOM_GLOBAL_REPORT{
		public Criteria getCriteria(AuditReportSearchQuery searchObject) throws Exception {
			Criteria criteria = new Criteria(Column.getColumn("DspFileAuditReportCategoryMapping", "SERVER_ID"), null,0);
		    criteria = criteria.and(Column.getColumn("DspFileAuditReportCategoryMapping", "CATEGORY_ID"), CUSTOM_GLOBAL_REPORT_CATEGORY_ID, 0);
		    criteria = criteria.and(Column.getColumn("DspFileAuditReportCategoryMapping", "IS_CUSTOM_VIEW"), true, 0);
		    // With no user ID the user filter is skipped, so every custom global report is
		    // returned. With a user ID, only reports shared with all users or owned by that user
		    // remain.
		    if(searchObject.getUserID()!=null){
		    	Criteria userCriteria = new Criteria(Column.getColumn("DspFileAuditReportCategoryMapping", "SHARE_TYPE"),AuditReportShareType.ALL_USER.getValue(), 0);
		    	userCriteria = userCriteria.or(Column.getColumn("DspFileAuditReportCategoryMapping", "USER_ID"), searchObject.getUserID(),0);
			    criteria = criteria.and(userCriteria);
		    }
		    
			return criteria;
		}
	},
	SERVER_BASED_CUSTOM_REPORT{
		public Criteria getCriteria(AuditReportSearchQuery searchObject) throws Exception {
			// Server-specific reports need a server ID. A null one throws a checked Exception
			// before any criteria are built.
			if(searchObject.getServerID()==null)
				throw new Exception("Server ID is not found for SERVER_BASED_REPORT");
			Criteria criteria = new Criteria(Column.getColumn("DspFileAuditReportCategoryMapping", "CATEGORY_ID"), SERVER_SPECIFIC_REPORT_CATEGORY_ID, 0);
			criteria = criteria.and(Column.getColumn("DspFileAuditReportCategoryMapping", "IS_CUSTOM_VIEW"), true, 0);
		    criteria = criteria.and(Column.getColumn("DspFileAuditReportCategoryMapping", "SERVER_ID"),searchObject.getServerID(), 0);
		    if(searchObject.getUserID()!=null){
		    	Criteria userCriteria = new Criteria(Column.getColumn("DspFileAuditReportCategoryMapping", "SHARE_TYPE"),AuditReportShareType.ALL_USER.getValue(), 0);
		    	userCriteria = userCriteria.or(Column.getColumn("DspFileAuditReportCategoryMapping", "USER_ID"), searchObject.getUserID(),0);
			    criteria = criteria.and(userCriteria);
		    }
			return criteria;
		}
	},
	ALL_DEFAULT_GLOBAL_REPORT{
		// Same as DEFAULT_GLOBAL_AUDIT_REPORT without the category condition, so non-custom global
		// rows of every category match.
		public Criteria getCriteria(AuditReportSearchQuery searchObject) throws Exception {
			Criteria criteria = new Criteria(Column.getColumn("DspFileAuditReportCategoryMapping", "SERVER_ID"), null,0);
		    criteria = criteria.and(Column.getColumn("DspFileAuditReportCategoryMapping", "IS_CUSTOM_VIEW"), false, 0);
			return criteria;
		}
	},
	ALL_AUDIT_CUSTOM_REPORT{
		public Criteria getCriteria(AuditReportSearchQuery searchObject) throws Exception {
		    // Only the custom-view flag is tested, so custom reports of every server, category and
		    // owner match.
		    Criteria criteria = new Criteria(Column.getColumn("DspFileAuditReportCategoryMapping", "IS_CUSTOM_VIEW"), true, 0);
			return criteria;
		}
	},
	ALL_AUDIT_REPORT{
		public Criteria getCriteria(AuditReportSearchQuery searchObject) throws Exception {
			// Rows in any of the three looked-up categories match, using comparator code 8 with
			// the array of IDs.
			Criteria criteria = new Criteria(Column.getColumn("DspFileAuditReportCategoryMapping", "CATEGORY_ID"),new Long[]{SERVER_SPECIFIC_REPORT_CATEGORY_ID,CUSTOM_GLOBAL_REPORT_CATEGORY_ID,DEFAULT_REPORT_CATEGORY_ID},8);
			return criteria;
		}
	};
	
	/**
	 * The enum constants are created before these fields, but the fields are read only inside
	 * getCriteria, which runs after class initialization has finished. If a lookup throws, the
	 * whole enum fails to initialize.
	 */
	private static final Long SERVER_SPECIFIC_REPORT_CATEGORY_ID= (Long) DBObjectUtil.getUVHValues("DspFileAuditReportCategories","DspFileAuditReportCategories:CATEGORY_ID:FAU_9");;
	private static final Long CUSTOM_GLOBAL_REPORT_CATEGORY_ID = (Long) DBObjectUtil.getUVHValues("DspFileAuditReportCategories","DspFileAuditReportCategories:CATEGORY_ID:FAU_10");;
	private static final Long DEFAULT_REPORT_CATEGORY_ID = (Long) DBObjectUtil.getUVHValues("DspFileAuditReportCategories","DspFileAuditReportCategories:CATEGORY_ID:FAU_1");
	
	public abstract Criteria getCriteria(AuditReportSearchQuery searchObject) throws Exception;
	
	/**
	 * A new list is built on every call, so a caller can add to it without affecting other
	 * searches. The same two joins apply to every constant, with join codes 2 and 1.
	 */
	public ArrayList<Join> getJoin() {
		ArrayList<Join> joinList = new ArrayList<Join>();
		joinList.add(new Join("DspFileAuditReportCategoryMapping","DspReports", new String[] {"REPORT_ID"}, new String[] {"REPORT_ID"},2));
		joinList.add(new Join("DspFileAuditReportCategoryMapping","AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"},1));
		return joinList;

	}

	/**
	 * The count is taken over the mapping table's REPORT_CATEGORY_ID rather than over report IDs.
	 */
	public Column getCountColumn() {
		return Column.getColumn("DspFileAuditReportCategoryMapping","REPORT_CATEGORY_ID").count();
	}
	/**
	 * Sorts by REPORT_ID from DspReports, a table that is present in the query only when the joins
	 * from getJoin are applied.
	 */
	public SortColumn getDefaultSortColumn() {
		return new SortColumn(Column.getColumn("DspReports", "REPORT_ID"),true);
	}
	
}
