/*
 * Feeds the ME tracker with usage data when uploadData runs. It first sends one multi-form record
 * holding field-extraction, report-configuration, correlation and compliance-schedule data, then
 * reads the tracker tables one by one and sends each row as a record to its named form. The
 * ELAReportData reader deletes the rows it read before they are sent, so those counts restart from
 * zero after each upload. One catch block covers the whole sequence, so a failure at any step
 * stops every later table from being sent.
 */
package com.adventnet.sa.server;

import com.calvodex.ela.server.compliance.util.ComplianceUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.server.threat.util.ThreatManagementUtil;
import com.calvodex.itsf.common.settings.customparser.util.ClpApi;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.METrack;
import com.me.tools.zcutil.ZCDataHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class METrackELADataHandler implements ZCDataHandler {

	/**
	 * No installation details are supplied; an empty Properties is returned.
	 */
	public Properties getInstallationDetails() {
		return new Properties();
	}

	public void uploadData() {
		try {
			Map<Integer, Properties> rmap = new HashMap<Integer, Properties>();

			// Shared instance, so its report-name map stays loaded between uploads.
			ELAReportData ELAR = ELAReportData.getInstance();
			Properties fieldExtForm = ClpApi.getPropertiesForMETracker();
			// Added below as an empty record.
			Properties correlDataForm = new Properties();
			Properties reportForm = ELAR.getPropertiesForMETracker();
			Vector<Properties> corrRuleVec = CorrelationUtil.getCorrRuleMETrackerData();
			Vector<Properties> corrActionVec = CorrelationUtil.getCorrActionMETrackerData();
			Vector<Properties> complianceScheduleData = ComplianceUtil.getScheduledComplianceEntries();
			ApplicationData appData = new ApplicationData();
			appData.addRecord("inputFieldExtraction", fieldExtForm);
			appData.addRecord("inputCorrelationData", correlDataForm);
			appData.addRecord("inputReportData", reportForm);
			appData.addRecords("inputcorrelationdetails", corrRuleVec);
			appData.addRecords("CorrelationCustomActionDetails", corrActionVec);
			appData.addRecords("Scheduled_Compliance", complianceScheduleData);
			// Each call overwrites this response variable, and no response is checked.
			String response = METrack.updateMultiFormdData(appData, null);

			final String scheduleReportColumns[] = { "FORMAT_NAME", "GROUP_NAME", "REPORT_NAME", "COUNT" };

			rmap = ELAR.convertTableToMap("METrackerScheduledReports", scheduleReportColumns);
			// Keys run from 0 to size-1, so an index loop reaches every row.
			for (int j = 0; j < rmap.size(); j++) {
				response = METrack.updateRecord(rmap.get(j), "Scheduled_Report", null);
			}
			rmap = ELAR.convertTableToMap("METrackerExportedReports", "REPORT_NAME", "COUNT");
			for (int j = 0; j < rmap.size(); j++) {
				response = METrack.updateRecord(rmap.get(j), "Exported_Reports", null);
			}
			rmap = ELAR.convertTableToMap("METrackerViewReports", "REPORT_NAME", "COUNT");
			for (int j = 0; j < rmap.size(); j++) {
				response = METrack.updateRecord(rmap.get(j), "Viewed_Reports", null);
			}

			final String viewComplainceColumns[] = { "COMPLIANCE_REPORT", "COUNT", "RUN_ANALYSIS_COUNT" };
			rmap = ELAR.convertTableToMap("METrackerViewCompliance", viewComplainceColumns);
			for (int j = 0; j < rmap.size(); j++) {
				Properties properties = rmap.get(j);
				ComplianceUtil.updateRmap(properties);
				response = METrack.updateRecord(properties, "Viewed_Compliance", null);
			}

			rmap = ELAR.convertTableToMap("METrackerThreatView", "OPTION", "CURRENT_DAY_COUNT");
			// This table is read and its rows sent before the threat-view reset call that follows.
			for (Integer key : rmap.keySet()) {
				response = METrack.updateRecord(rmap.get(key), "Threat_View_Analytics", null);
			}
			ThreatManagementUtil.resetMETrackerThreatViewCurrentDayCount();

			rmap = ELAR.convertTableToMap("METrackerViewedDashboardTabs", "TEMPLATE_NAME", "COUNT");
			for (int j = 0; j < rmap.size(); j++) {
				response = METrack.updateRecord(rmap.get(j), "Viewed_Dashboard_Tabs", null);
			}

			rmap = ELAR.convertTableToMap("METrackerEmbedDashboard", "TAB_NAME", "COUNT");
			for (int j = 0; j < rmap.size(); j++) {
				response = METrack.updateRecord(rmap.get(j), "EmbedDashboardTracker", null);
			}

			rmap = ELAR.convertTableToMap("METrackerEmbedWidget", "CONTAINER_NAME", "COUNT");
			for (int j = 0; j < rmap.size(); j++) {
				response = METrack.updateRecord(rmap.get(j), "EmbedWidgetTracker", null);
			}

			// These tables go through the METrackerUtil reader, given the table name and its count
			// column.
			rmap = METrackerUtil.getInstance().convertMETrackTableToMap("METrackerPredefinedAlerts", "COUNT");
			for (int j = 0; j < rmap.size(); j++) {
				response = METrack.updateRecord(rmap.get(j), "Predefined_Alerts", null);
			}

			rmap = METrackerUtil.getInstance().convertMETrackTableToMap("METrackerOnDemandWorkflow", "EXECUTION_COUNT");
			for (int j = 0; j < rmap.size(); j++) {
				response = METrack.updateRecord(rmap.get(j), "Ondemand_Workflow", null);
			}
			rmap = METrackerUtil.getInstance().convertMETrackTableToMap("METrackerPinnedReports", "REPORT_COUNT");
			for (int j = 0; j < rmap.size(); j++) {
				response = METrack.updateRecord(rmap.get(j), "Pinned_Reports", null);
			}
			// Dashboard tabs come from ADSLayoutTabs using TAB_ID and TAB_NAME, with the
			// DashboardSyncTabID property name and 0 passed to the METrackerUtil lookup.
			rmap = METrackerUtil.getInstance().getMETrackDataBasedOnSyncID("DashboardSyncTabID", 0, "ADSLayoutTabs",
					"TAB_ID", "TAB_NAME");

			for (int j = 0; j < rmap.size(); j++) {
				response = METrack.updateRecord(rmap.get(j), "Dashboard_Tabs", null);
			}
			rmap = METrackerUtil.getInstance().convertMETrackTableToMap("METrackerActivityMonitoringReports", "COUNT");

			for (int j = 0; j < rmap.size(); j++) {
				response = METrack.updateRecord(rmap.get(j), "Viewed_ActivityMonitoringReports", null);
			}

			rmap = METrackerUtil.getInstance().convertMETrackTableToMap("METrackerCorrelationExportScheduleReports", "COUNT");

			for (int j = 0; j < rmap.size(); j++) {
				response = METrack.updateRecord(rmap.get(j), "CorrelationExportScheduleReportsData", null);
			}

			rmap = METrackerUtil.getInstance().convertMETrackTableToMap("METrackerELAActions", "HIT_COUNT");
			for (int j = 0; j < rmap.size(); j++) {
				response = METrack.updateRecord(rmap.get(j), "ELAActionsCountDetails", null);
			}

			// Global search usage is drained with the ELAReportData reader, so the COUNT column is
			// sent under COUNT_field.
			final String globalSearchUsageColumns[] = { "TAB_NAME", "EVENT_TYPE", "COUNT" };
			rmap = ELAR.convertTableToMap("MetrackerGlobalSearchUsage", globalSearchUsageColumns);
			for (int j = 0; j < rmap.size(); j++) {
				response = METrack.updateRecord(rmap.get(j), "GlobalSearchUsage", null);
			}

		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	@Override
	public void uploadODData(long jobid)
	{

	}

}
