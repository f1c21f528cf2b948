/*
 * Lists the dashboard and report layout modules, each one built from its module name and filled
 * from the database when the enum is first loaded. The constructor reads the module id from
 * ADSLayoutModules, follows UVHValues to a pattern, and then follows ADSKeyMapper to a unique
 * name. Lookups by name, id and unique name scan all constants. Switch methods map a module to its
 * key columns, table, client component and handler method, each covering its own subset and
 * rejecting the rest.
 */
package com.calvodex.ela.server.dashboard.constants;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.lang.reflect.Method;

import org.json.JSONException;

public enum DashboardModules {
	DASHBOARD_GRAPH("dashboardGraph"),
	DASHBOARD_TABLE("dashboardTable"),
	MULTI_REPORT("reportsMultiReport"),
	REPORTS_SUMMARY("reportsSummary"),
	REPORTS_MATRIX("reportsMatrix"),
	REPORTS_TABLE("reportsTable"),
	HEADERWIDGETS("headerWidgets"),
	DASHBOARD_MATRIX_GRAPH("dashboardMatrixGraph"),
	DASHBOARD_MATRIX_SUMMARY("dashboardMatrixSummary"),
	DASHBOARD_MULTI_FIELD_SUMMARY("dashboardMultiFieldSummary"),
	DASHBOARD_EMBER_TABLE("emberTable"),
	DASHBOARD_DB_BASED_GRAPH("DBBasedReportGraph"),
	DASHBOARD_DB_BASED_MATRIX_GRAPH_ONLY("DBBasedMatrixGraphOnly"),
	DASHBOARD_DB_BASED_TABLE("DBBasedReportTable"),
	DASHBOARD_MULTI_REPORT("dashboardMultiReport"),
	DASHBOARD_MULTI_REPORT_GRAPH("dashboardMultiReportGraph"),
	DASHBOARD_ADSTABLE("adsuiTable"),
	GRAPH("graph"),
	DASHBOARD_DB_BASED_TABLE_ONLY("DBBasedReportTableOnly"),
	DASHBOARD_SYSTEM_DIAGNOSTICS("systemdiagnosticsdashboard")	 
	;

	/**
	 * The constructor sets moduleId, moduleName and uniqueName. moduleId and uniqueName stay null
	 * when its lookups fail, and uniqueName also stays null when no ADSKeyMapper row matches.
	 */
	Long moduleId;
	String moduleDisplayName;
	String moduleName;
	String uniqueName;

	public Long getModuleId() {
		return this.moduleId;
	}

	public String getModuleDisplayName() {
		return this.moduleDisplayName;
	}

	public String getModuleName() {
		return this.moduleName;
	}

	public String getUniqueName() {
		return this.uniqueName;
	}

	/**
	 * Returns the column read from the module's table and pairs with getCriteriaColumn for
	 * filtering. Constants not listed, such as HEADERWIDGETS, throw IllegalArgumentException.
	 */
	public String getRequiredColumn() {
		switch (this) {
		case DASHBOARD_GRAPH:
			return "WIDGET_ID";
		case DASHBOARD_TABLE:
			return "TABLE_ID";
		case MULTI_REPORT:
		case REPORTS_TABLE:
		case REPORTS_MATRIX:
		case REPORTS_SUMMARY:
			return "UID";
		case GRAPH:
			return "ORDERID";
		case DASHBOARD_SYSTEM_DIAGNOSTICS:
			return "TAB_ID";
		default:
			throw new IllegalArgumentException("Invalid module");
		}
	}

	public String getCriteriaColumn() {
		switch (this) {
		case DASHBOARD_GRAPH:
			return "NAME";
		case DASHBOARD_TABLE:
			return "NAME";
		case MULTI_REPORT:
		case REPORTS_TABLE:
		case REPORTS_MATRIX:
		case REPORTS_SUMMARY:
			return "UID";
		case GRAPH:
			return "RBBNAME";
		case DASHBOARD_SYSTEM_DIAGNOSTICS:
			return "COMPONENT_ID";
		default:
			throw new IllegalArgumentException("Invalid module");
		}
	}

	/**
	 * Covers fewer constants than the two column methods; DASHBOARD_TABLE, for example, throws
	 * here.
	 */
	public String getModuleTableName() {
		switch (this) {
		case DASHBOARD_GRAPH:
		case MULTI_REPORT:
		case REPORTS_TABLE:
		case REPORTS_MATRIX:
		case REPORTS_SUMMARY:
			return "DashboardPinnedFwReports";
		case GRAPH:
			return "ReportBuildingBlock";
		case DASHBOARD_SYSTEM_DIAGNOSTICS:
			return "DashboardSystemDiagnostics";
		default:
			throw new IllegalArgumentException("Invalid module");
		}
	}

	/**
	 * To get the Module Type based on module name
	 */
	public static DashboardModules getModule(String moduleName) {
		// Uses an exact, case-sensitive match on moduleName. Unknown names throw here, while
		// getUniqueNameForModule returns null for them.
		for (DashboardModules dashboardModule : DashboardModules.class.getEnumConstants()) {
			if (dashboardModule.moduleName.equals(moduleName)) {
				return dashboardModule;
			}
		}
		throw new IllegalArgumentException("Invalid module name");
	}

	public static String getUniqueNameForModule(String moduleName) {
		for (DashboardModules dashboardModule : DashboardModules.class.getEnumConstants()) {
			if (dashboardModule.moduleName.equals(moduleName)) {
				return dashboardModule.getUniqueName();
			}
		}
		return null;
	}
	/**
	 * Looks up a module name from a unique name, skipping constants whose unique name was not
	 * resolved, and returns null when none matches.
	 */
	public static String getModuleNameForModuleKey(String uniqueName) {
		for (DashboardModules dashboardModule : DashboardModules.class.getEnumConstants()) {
			if (dashboardModule.uniqueName != null && dashboardModule.uniqueName.equals(uniqueName)) {
				return dashboardModule.getModuleName();
			}
		}
		return null;
	}

	/**
	 * To get the Module Type based on module id
	 */
	public static DashboardModules getModule(Long moduleId) {
		// Compares each constant's moduleId to the argument with equals, and throws when no
		// constant matches.
		for (DashboardModules dashboardModule : DashboardModules.class.getEnumConstants()) {
			if (dashboardModule.moduleId.equals(moduleId)) {
				return dashboardModule;
			}
		}
		throw new IllegalArgumentException("Invalid module name");
	}

	/**
	 * Runs once for each constant during enum initialization, so every constant costs up to three
	 * lite-persistence queries when the class loads.
	 */
	private DashboardModules(String moduleName) {
		try {
			this.moduleName = moduleName;
			// Finds the ADSLayoutModules row whose NAME equals the module name and keeps its
			// MODULE_ID.
			Criteria crit = new Criteria(Column.getColumn("ADSLayoutModules", "NAME"), moduleName, 0);
			DataObject dO = PersistenceDBUtil.getPersistenceLite().get("ADSLayoutModules", crit);
			Row moduleRow = dO.getFirstRow("ADSLayoutModules");
			this.moduleId = (Long) moduleRow.get("MODULE_ID");
			// The UVHValues row for that id under table ADSLayoutModules supplies the PATTERN,
			// which is then matched against ADSKeyMapper's CRITERIA_VALUE.
			Criteria uvhCriteria = new Criteria(Column.getColumn("UVHValues", "GENVALUES"), this.moduleId, 0);
			uvhCriteria = uvhCriteria.and(new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), "ADSLayoutModules", 0));
			DataObject uvhDataObject = PersistenceDBUtil.getPersistenceLite().get("UVHValues", uvhCriteria);
			Row uvhValueRow = uvhDataObject.getFirstRow("UVHValues");
			String pattern = (String) uvhValueRow.get("PATTERN");
			Criteria uniqueNameCriteria = new Criteria(Column.getColumn(DashboardConstants.ADSKEYMAPPER,DashboardConstants.CRITERIA_VALUE), pattern, 0);
			DataObject uniqueNameObject = PersistenceDBUtil.getPersistenceLite().get(DashboardConstants.ADSKEYMAPPER, uniqueNameCriteria);
			if (!uniqueNameObject.isEmpty()) {
				Row uniqueNameRow = uniqueNameObject.getFirstRow(DashboardConstants.ADSKEYMAPPER);
				String uniqueName = (String) uniqueNameRow.get(DashboardConstants.UNIQUE_NAME);
				this.uniqueName = uniqueName;
			} 		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps graph modules to the chart component, summary-style modules to the summary view,
	 * multi-report modules to the shared table, and REPORTS_TABLE to its own dashboard table. Any
	 * other module throws.
	 */
	public String getDefaultClientComponentName() {
		switch (this) {
		case DASHBOARD_GRAPH:
		case GRAPH:
		case DASHBOARD_MATRIX_GRAPH:
		case DASHBOARD_DB_BASED_GRAPH:
		case DASHBOARD_DB_BASED_MATRIX_GRAPH_ONLY:
		case DASHBOARD_MULTI_REPORT_GRAPH: 
			return "chart-component";
		case DASHBOARD_TABLE:
		case REPORTS_MATRIX:
		case REPORTS_SUMMARY:
		case DASHBOARD_MATRIX_SUMMARY:
		case DASHBOARD_MULTI_FIELD_SUMMARY:
		case DASHBOARD_DB_BASED_TABLE:
		case DASHBOARD_DB_BASED_TABLE_ONLY:
			return "ads-reports/common/view/summary-view";
		case MULTI_REPORT:
		case DASHBOARD_MULTI_REPORT:
			return "ads-reports/common/table";
		case REPORTS_TABLE:
			return "its-reports/dashboard-table";
		default:
			throw new IllegalArgumentException("Invalid module");
		}
	}

	/**
	 * Any report type other than MATRIX, SUMMARY or MULTI_REPORT falls back to REPORTS_TABLE. A
	 * null argument throws NullPointerException from the string switch.
	 */
	public static DashboardModules getReportDashboardModule(String reportType) {
		switch (reportType) {
		case "MATRIX":
			return REPORTS_MATRIX;
		case "SUMMARY":
			return REPORTS_SUMMARY;
		case "MULTI_REPORT":
			return MULTI_REPORT;
		default:
			return REPORTS_TABLE;
		}
	}

	/**
	 * Uses reflection to find a handler declared directly on resource with the given parameter
	 * types, picking the method name from the module. Inherited methods are not found, a missing
	 * method throws NoSuchMethodException, and modules not listed return null.
	 */
	public Method getReportModuleTypeHandlerMethod(Class<?> resource, Class<?>... args) throws NoSuchMethodException, JSONException, DataAccessException {
		switch (this) {
		case DASHBOARD_GRAPH:
		case DASHBOARD_TABLE:
		case REPORTS_SUMMARY:
		case DASHBOARD_MULTI_FIELD_SUMMARY:
			return resource.getDeclaredMethod("summaryTypeHandler", args);
		case MULTI_REPORT:
		case DASHBOARD_MULTI_REPORT_GRAPH:
		case DASHBOARD_MULTI_REPORT:
			return resource.getDeclaredMethod("multiReportTypeHandler", args);
		case REPORTS_TABLE:
			return resource.getDeclaredMethod("reportTypeHandler", args);
		case REPORTS_MATRIX:
		case DASHBOARD_MATRIX_GRAPH:
		case DASHBOARD_MATRIX_SUMMARY:
			return resource.getDeclaredMethod("matrixTypeHandler", args);
		}
		return null;
	}
}
