/*
 * Runs a scheduled report job. It loads the schedule's props, groups the scheduled report ids by
 * category, and runs each group through the handler for its category. Afterwards it protects the
 * attachment if a report was produced and optionally mails the admin. A single props object is
 * changed across loop passes: report ids and schedule elements are replaced and export names are
 * cleared for each category. For categories 3 to 5, the inputParams entries are also copied into
 * props and stay there for later passes. Errors are logged with their message only.
 */
package com.calvodex.adssp.server.taskengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportSchedulerHandler;
import com.calvodex.adssp.server.reports.export.ReportExporter;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleReportsTask implements Task{

    private static final Logger REPORT_LOGGER = Logger.getLogger(ScheduleReportsTask.class.getName());

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try{
			REPORT_LOGGER.log(Level.INFO, "Scheduling the Reports Starting............"); //No I18N
			Long scheduleId = taskContext.getScheduleID();
			JSONObject props = ReportSchedulerHandler.getSchedulerProps(scheduleId,null);
			props.put("EXPORT",Boolean.TRUE);
			props.put("IS_SCHEDULER", Boolean.TRUE);
			// The per-report mail is switched off; the admin mail at the end is the only mail sent
			// from here.
			props.put("SEND_REPORT_MAIL",false);	
			props.put("DIRECTORY_NAME", "ScheduleReports_"); //No I18N
			props.put("DIRECTORY_PATH", "");

			props.put("moduleName", "report").put("scheduleName", SchedulerHandler.getSchedulerProp(String.valueOf(scheduleId), "SCHEDULE_NAME"));

			JSONObject inputParams = (JSONObject) props.get("inputParams"); //No	I18N
			JSONArray reportIds = (JSONArray) props.get("SCHEDULED_REPORT_IDS"); //No I18N
			// The map's keys are category ids as strings, and each value is an array of report
			// ids. The keys are parsed with Long.parseLong below, so they must be numeric.
			JSONObject categoryIdVSReportId = ReportHandler.getCategoryIdVSReportId(reportIds);
			Iterator<String> keys = categoryIdVSReportId.keys();

			while(keys.hasNext()){
				String categoryId = keys.next();
				JSONArray reportIdArr = categoryIdVSReportId.optJSONArray(categoryId);
				props.put("SCHEDULED_REPORT_IDS", reportIdArr); //No I18N

				// Names exported for the previous category are removed so they do not carry into
				// this category's run.
				if(props.has("EXPORT_REPORT_NAMES")) //NO I18N
				{
					props.remove("EXPORT_REPORT_NAMES"); //NO I18N
				}

				JSONObject scheduleElements = ReportSchedulerHandler.getScheduleElements(Long.parseLong(categoryId));
				props.put("SCHEDULE_ELEMENTS",scheduleElements); //No I18N

				// Category "2" runs the audit report only. Categories 3, 4 and 5 run the audit
				// report and then the enroll report. Category 1 runs executeReport. Any other
				// category loads its schedule elements but runs nothing.
				if(categoryId.equals("2"))     //NO I18N
				{
					ReportHandler.executeAuditReport(props);
				}
				else if(categoryId.equals(String.valueOf(3)) || categoryId.equals(String.valueOf(5)) || categoryId.equals(String.valueOf(4)))
				{
					ReportHandler.executeAuditReport(props);//No	I18N

					// Each inputParams entry is copied to the top level of props, overwriting
					// same-named keys, and remains there for later categories.
					for(String key:JSONObject.getNames(inputParams))
					{
						props.put(key, inputParams.get(key));
					}
					ReportHandler.executeEnrollReport(props);
				}
				else if(categoryId.equals("1"))  //NO I18N
				{
					ReportHandler.executeReport(props);
				}
			}

			// These values are read after the loop, so they reflect props as the report handlers
			// left them. getString fails if ATTACHMENT_TYPE is absent.
			String attachType = props.getString("ATTACHMENT_TYPE"); //NO I18N
			boolean isRepAvail = props.optBoolean("IS_REPORT_AVAILABLE", false); //No I18N
			String fileFormat = props.optString("FILE_FORMAT"); //No	I18N
			String directoryPath = props.getString("DIRECTORY_PATH"); //No	I18N
			if(isRepAvail)
			{
				ReportExporter.checkAndProtectReportAttachment(props, directoryPath, attachType, fileFormat);
			}

			// Only the exact string "true" triggers the admin mail, and the value must be a String
			// or the cast fails.
			String notifyAdmin = (String) inputParams.get("NOTIFY_ADMIN");
			if (notifyAdmin == null) {
				notifyAdmin = (String) props.get("NOTIFY_ADMIN"); //No I18N
			}

			if ("true".equals(notifyAdmin))
			{
				props.put("DOMAIN_LIST", props.get("SCHEDULED_DOMAINS").toString());
				// The copy made through toString keeps the admin-mail keys out of props.
				JSONObject adminMailProps = new JSONObject(props.toString());
				adminMailProps.put("actionName", "adssp.reports.audit_report.notification_delivery_report.mail_to_admin_report")
                        .put("scheduleName",SchedulerHandler.getSchedulerProp(String.valueOf(scheduleId),"SCHEDULE_NAME"))
                        .put("DOMAIN_NAME","ADSelfService Plus Authentication"); //NO I18N
				ReportHandler.mailToAdmin(adminMailProps, isRepAvail); //No I18N
			}

			REPORT_LOGGER.log(Level.INFO, "Scheduling the Report Ending............"); //No I18N
		} catch(Exception e){
			// Only the message is logged, without the stack trace.
			REPORT_LOGGER.log(Level.SEVERE, "Error in Scheduling the Reports : "+e.getMessage());
		}
	}

	public void stopTask()throws TaskExecutionException{}

	public String toString(){
		return "ScheduleReports";
	}
	
}
