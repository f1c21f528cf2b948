/*
 * Abstract base for report views that belong to a single audit server. It reads SERVER_ID from the
 * constructor JSON and looks up the server object in FileServerManager on each call rather than
 * caching it. On top of ReportView it adds export file names and headers, table notes, graph JSON
 * and view info JSON. Static report ids are loaded once when the class is initialized and compared
 * with getReportID to pick special export headers, file naming and limitation notes.
 */
package com.calvodex.dsp.fileaudit.objects.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.constants.AuditRuleVariableSets;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.datatable.export.ExportParams;
import com.calvodex.dsp.framework.objects.graph.GraphObject;
import com.calvodex.dsp.framework.objects.reports.view.ReportView;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class DspReportView extends ReportView implements Cloneable {

    /**
     * SERVER_ID is optional; without it serverID stays null.
     */
    public DspReportView(JSONObject dataMap) throws Exception {
	super(dataMap);
	if (dataMap.has("SERVER_ID")) {
	    setServerID(dataMap.getLong("SERVER_ID"));
	}
    }

    /**
     * Field initializers run after super(dataMap) and before the SERVER_ID check, so the value set
     * in the constructor body is kept.
     */
    protected Long serverID = null;
    protected String serverName = null;
    /**
     * These static ids are looked up once, when the class is initialized, and later compared with
     * getReportID().
     */
    private static Long accessedRepDays = DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:FAU_12");
    private static Long modifiedRepDays = DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:FAU_13");
    protected static Long reportID = DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:FAU_27");
    protected static Long copyReportID = DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:FAU_28");
    protected static Long pasteReportID = DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:FAU_29");
    /**
     * Only the text "false", in any letter case, turns the notes off. Null or any other value
     * leaves them on.
     */
    protected static String showLimitationNote = FAPPersUtil.getSyMParameter("SHOW_LIMITATION_NOTE");

    @Override
    public DspReportView clone() throws CloneNotSupportedException {
	DspReportView copy = (DspReportView) super.clone();
	return copy;
    }

    public Long getServerID() {
	return serverID;
    }

    public void setServerID(Long serverID) {
	this.serverID = serverID;
    }

    /**
     * Ignores the serverName field and asks the server object for its name on every call.
     */
    public String getServerName() {
	return getAuditServerObject().getAuditServerName();
    }

    public void setServerName(String serverName) {
	this.serverName = serverName;
    }

    protected AuditServerObject getAuditServerObject() {
	return FileServerManager.getInstance().getAuditComputerObject(serverID);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ExportParams getExportParams(HashMap<String, Object> exportParamsMap, Long userID) throws Exception {
	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	ExportParams exportParams = super.getExportParams(exportParamsMap, userID);
	// Puts the server name in front of both file names. Example: server FS1 and report.csv give
	// FS1_report.csv.
	exportParams.setExportFileName(getServerName() + "_" + exportParams.getExportFileName());
	exportParams.setExport_formatted_file_name(getServerName() + "_" + exportParams.getExport_formatted_file_name());

	HashMap<String, Object> additioalHeader = exportParams.getAdditionalHeaders();

	// The day-count header is always removed. It is added back under the files-accessed key or the
	// files-modified key only for those two report ids. Example: the accessed report with 30 days
	// gets the files_accessed_days header set to 30, while any other report loses the header.
	if (additioalHeader.containsKey(rb.getString("dsp.export_as.no_of_days"))) {
	    Long dayvalue = (Long) additioalHeader.get(rb.getString("dsp.export_as.no_of_days"));
	    Long reportID = getReportID();
	    additioalHeader.remove(rb.getString("dsp.export_as.no_of_days"));
	    if (reportID.equals(DspReportView.accessedRepDays)) {
		additioalHeader.put(rb.getString("dsp.export_as.files_accessed_days"), dayvalue);
	    } else if (reportID.equals(DspReportView.modifiedRepDays)) {
		additioalHeader.put(rb.getString("dsp.export_as.files_modified_days"), dayvalue);
	    }
	}
	additioalHeader.put(rb.getString("dsp.export_as.server_name"), getServerName());
	additioalHeader.put(rb.getString("dsp.export_as.domain_name"), getAuditServerObject().getDomainName());
	// When the SERVER_DOMAIN_EXCLUDE row exists and its value parses as true, the headers are
	// replaced by an empty map. That drops the day, server and domain headers added above as well
	// as any others.
	DataObject dObj = CommonUtil.getPersistence().get("DspSystemParams", new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"), "SERVER_DOMAIN_EXCLUDE", 0));
	if (!dObj.isEmpty()) {
	    boolean serverDomainExclude = Boolean.parseBoolean(dObj.getFirstRow("DspSystemParams").get("PARAM_VALUE").toString());
	    if (serverDomainExclude) {
		additioalHeader = new HashMap<String, Object>();
	    }
	}
	exportParams.setAdditionalHeaders(additioalHeader);
	// For this report id the file names are rebuilt from the localized view name, replacing the
	// prefixed names set earlier. Example: format PDF gives server_name + "_" + formatted name +
	// ".pdf".
	if (getReportID().equals(DspReportView.reportID)) {
	    String report_view_display_name = rb.getString(getViewDisplayName());
	    exportParams.setExportReportName(report_view_display_name);
	    exportParams.setExportAnnotation(report_view_display_name);
	    exportParams.setExportFileName(getServerName() + "_" + formatString(report_view_display_name) + "." + exportParams.getExportFormat().toLowerCase());
	    exportParams.setExport_formatted_file_name(getServerName() + "_" + formatString(report_view_display_name));
	}
	return exportParams;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected HashMap<String, Object> setExportParamsMap(HashMap<String, Object> exportParamsMap, JSONObject jsonData, long userID) throws Exception {
	// The parent fills the map first, then the server name and domain id of this view's server are
	// added.
	exportParamsMap = super.setExportParamsMap(exportParamsMap, jsonData, userID);
	AuditServerObject auditServerObj = getAuditServerObject();
	exportParamsMap.put("SERVER_NAME", auditServerObj.getAuditServerName());
	exportParamsMap.put("DOMAIN_ID", auditServerObj.getDomainID());

	return exportParamsMap;
    }

    public JSONObject getDetailedInfo() throws Exception {
	JSONObject jObj = new JSONObject();
	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	if (jObj != null) {
	    jObj.put("viewServerID", getServerID());
	    jObj.put("reportID", getReportID());
	    jObj.put("viewID", getViewID());
	    jObj.put("viewDescription", rb.getString(getViewDescription()));
	    jObj.put("viewName", rb.getString(getViewDisplayName()));
	    // isDefaultView is the opposite of the custom-view flag.
	    jObj.put("isDefaultView", !getIsCustomView());
	    jObj.put("viewGraphID", getGraphID());
	    jObj.put("viewTableID", getTableID());
	    jObj.put("viewUserID", getUserID());
	    // The rule set for this view's rule set id is converted to JSON and sent under
	    // isAllActions.
	    HashMap<Object, Object> ruleData = AuditRuleVariableSets.SERVER_REPORT_RULE_VARIABLE_SET.getRuleSet(getRuleSetId());
	    jObj.put("isAllActions", ServerUtil.getInstance().mapToJSONObject(ruleData));
	}
	return jObj;
    }

    @SuppressWarnings("unchecked")
    public JSONObject rawListToEmberGraphFormat(HashMap<String, Object> reportInfo, Long userID) throws Exception {
	JSONObject emberGraphDetailsHashMap = new JSONObject();
	GraphObject graphObject = new GraphObject(getGraphID(), userID);

	// create and set the formatted chart point's
	graphObject.convertDataToHighChartFormat((ArrayList) reportInfo.get("graphData"));
	emberGraphDetailsHashMap = graphObject.generateHighChartGraph();
	emberGraphDetailsHashMap.put("REPORT_VIEW_ID", getViewID());
	if (getPopupViewID() != null) {
	    emberGraphDetailsHashMap.put("popupViewID", getPopupViewID());
	    emberGraphDetailsHashMap.put("hasPopupView", Boolean.TRUE);
	} else {
	    emberGraphDetailsHashMap.put("hasPopupView", Boolean.FALSE);
	}
	return emberGraphDetailsHashMap;
    }

    public JSONObject getViewNameAsJSONObj() throws Exception {
	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	JSONObject returnData = new JSONObject();
	returnData.put("OBJECT_ID", getViewID());
	// The name joins the localized report name and view name with "- ", for example "Report-
	// View".
	returnData.put("OBJECT_NAME", rb.getString(getReportDisplayName()) + "- " + rb.getString(getViewDisplayName()));
	returnData.put("IS_DEFAULT_VIEW", getIsCustomView());
	returnData.put("RETURN_TYPE", getViewReturnType());
	return returnData;
    }

    @Override
    protected JSONObject constructEmberTableDetails(JSONObject jsonData, HashMap<String, Object> reportInfo) throws Exception {
	JSONObject tableObject = super.constructEmberTableDetails(jsonData, reportInfo);
	// noteMessage can be null, and it holds a resource key rather than translated text.
	tableObject.put("noteMessage", getNoteMessage());
	return tableObject;
    }

    /**
     * Returns null when notes are turned off or no rule matches. The copy-report note applies to
     * any server, while the paste-report note needs the server to pass the type 13 check.
     */
    private String getNoteMessage() {
	String message = null;
	if (DspReportView.showLimitationNote != null && DspReportView.showLimitationNote.equalsIgnoreCase("false")) {
	    return message;
	}
	if (this.getReportID().equals(DspReportView.copyReportID)) {
	    return "dsp.fileaudit.report.copy_report_limitation";
	} else if (this.getReportID().equals(DspReportView.pasteReportID) && this.getAuditServerObject().checkMachineType(13)) {
	    // machine type 13 marks a NetApp server
	    return "dsp.fileaudit.report.paste_report_limitation_for_netapp";
	}
	return message;
    }

}
