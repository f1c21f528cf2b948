/*
 * Keeps the host-group, host and report links of a scheduled export, reads those links back, and
 * finishes a completed export run. Both save methods first delete every existing link row for the
 * export ID and then insert the new set in one add, so a save replaces the mapping rather than
 * extending it. Both read methods load the configuration with left joins to the two host link
 * tables and gather the linked IDs into JSON arrays. getScheduleAdditionalCriteria returns them
 * under the same "selectedGroups" and "selectedElements" keys that saveGroupElementsMapping reads,
 * but looks them up by schedule ID instead of export ID. postProcessExport then moves or zips the
 * exported files, records the run in the export history and saves or mails the result.
 */
package com.calvodex.ela.server.adsreports.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.reports.adapter.ReportsScheduleAdapter;
import com.calvodex.ads.fw.onpremise.reports.schedule.util.ReportScheduleUtil;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ela.server.adsreports.export.handler.ELAReportExportUtil;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.settings.client.ProductConfigurationManager;
import com.calvodex.itsf.common.io.file.FileHandler;
import com.zoho.za.ela.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELAReportScheduleDataAdapter implements ReportsScheduleAdapter {

	private static final Logger LOGGER = Logger.getLogger(ELAReportScheduleDataAdapter.class.getName());

	/**
	 * save the group, element mapping with the export ID
	 */
	@Override
	public void saveGroupElementsMapping(final Long exportId, final JSONObject groupElementsJson) throws JSONException, DataAccessException {
		// Implies the group,element mapping has been edited; so remove all the mapping and add it again
		PersistenceDBUtil.getPersistence().delete(new Criteria(Column.getColumn("ExportScheduleConf2Hosts", "EXPORT_ID"), exportId, QueryConstants.EQUAL));
		// Both link tables are cleared before any new row is built, and the rows for both tables
		// go into one DataObject that is inserted once at the end.
		PersistenceDBUtil.getPersistence().delete(new Criteria(Column.getColumn("ExportScheduleConf2HostGroup", "EXPORT_ID"), exportId, QueryConstants.EQUAL));

		// optJSONArray yields null when a key is absent, so a missing key leaves that table empty
		// after the deletes above instead of failing.
		final JSONArray deviceGroupArray = groupElementsJson.optJSONArray("selectedGroups");
		final JSONArray devicesArray = groupElementsJson.optJSONArray("selectedElements");
		final DataObject devicesDo = DataAccess.constructDataObject();

		if (deviceGroupArray != null) {
			for (int i = 0; i < deviceGroupArray.length(); i++) {
				// getLong throws JSONException for an element that can't be read as a number, and
				// by then the deletes have already been issued.
				final Long deviceGroupId = deviceGroupArray.getLong(i);
				final Row row = new Row("ExportScheduleConf2HostGroup");
				row.set("EXPORT_ID", exportId);
				row.set("GROUP_ID", deviceGroupId);
				devicesDo.addRow(row);
			}
		}
		if (devicesArray != null) {
			for (int i = 0; i < devicesArray.length(); i++) {
				final Long deviceId = devicesArray.getLong(i);
				final Row row = new Row("ExportScheduleConf2Hosts");
				row.set("EXPORT_ID", exportId);
				row.set("HOST_ID", deviceId);
				devicesDo.addRow(row);
			}
		}
		// Runs even when both arrays were null, in which case the DataObject has no rows and the
		// export ends with no host or group links.
		DataAccess.add(devicesDo);
	}

	/**
	 * save the reportvsschedule mapping with the export schedule ID
	 */
	@Override
	public void saveReportsMapping(final Long exportId, final JSONObject selectedReportsJSON, Long userId) throws JSONException, DataAccessException {
		PersistenceDBUtil.getPersistence().delete(new Criteria(Column.getColumn("FwReportsVsExportSchedule", "EXPORT_ID"), exportId, QueryConstants.EQUAL));

		// Unlike the optJSONArray calls in saveGroupElementsMapping, getJSONArray throws
		// JSONException when "selectedReports" is missing, after the old mapping has been deleted.
		JSONArray selectedReportsArray = selectedReportsJSON.getJSONArray("selectedReports");
		DataObject updateDo = PersistenceDBUtil.getPersistence().constructDataObject();

		for (int i = 0; i< selectedReportsArray.length(); i++) {
			final Long reportId = selectedReportsArray.getLong(i);
			// A report ID is linked only when isReportNotDelegated returns false for this user;
			// other IDs are dropped without an error.
			if (!ELAReportsUtil.isReportNotDelegated(reportId, userId) ) {
				final Row reportMapRow = new Row("FwReportsVsExportSchedule");
				reportMapRow.set("EXPORT_ID", exportId);
				reportMapRow.set("REPORT_ID", reportId);
				updateDo.addRow(reportMapRow);
			}
		}
		PersistenceDBUtil.getPersistence().add(updateDo);
	}

	/**
	 * returns a json containing ELEMENT_DETAILS and ELEMENT_GROUP_DETAILS
	 */
	@Override
	public JSONObject getGroupElementsMapping(final Long exportId) throws DataAccessException, JSONException {
		final JSONArray hostIds = new JSONArray();
		final JSONArray hostGroupIds = new JSONArray();
		final JSONObject result = new JSONObject();

		// The left joins still return the configuration row when it has no host or group links,
		// and the select-all column pulls in the columns of all three tables.
		final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
		selectQuery.addJoin(new Join("ExportScheduleConfigurations", "ExportScheduleConf2Hosts", new String[] { "EXPORT_ID" }, new String[] { "EXPORT_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ExportScheduleConfigurations", "ExportScheduleConf2HostGroup", new String[] { "EXPORT_ID" }, new String[] { "EXPORT_ID" }, Join.LEFT_JOIN));

		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"), exportId, QueryConstants.EQUAL));
		final DataObject dObj = PersistenceDBUtil.getPersistence().get(selectQuery);

		// getRows yields only the rows of the named table, so each link row adds exactly one host
		// ID.
		Iterator<?> hostIterator = dObj.getRows("ExportScheduleConf2Hosts");
		while (hostIterator.hasNext()) {
			final Row row = (Row) hostIterator.next();
			hostIds.put(row.get("HOST_ID"));
		}
		// When the export has no links of a kind, its key still holds an empty array rather than
		// being left out.
		result.put("ELEMENT_DETAILS", hostIds);

		Iterator<?> hostGroupIterator = dObj.getRows("ExportScheduleConf2HostGroup");
		while (hostGroupIterator.hasNext()) {
			final Row row = (Row) hostGroupIterator.next();
			hostGroupIds.put(row.get("GROUP_ID"));
		}
		result.put("ELEMENT_GROUP_DETAILS", hostGroupIds);
		return result;
	}

	/**
	 * returns the criteria to be passed for the scheduleId.
	 */
	@Override
	public JSONObject getScheduleAdditionalCriteria(final Long scheduleId) throws DataAccessException, JSONException {
		final JSONObject additionalCriteria = new JSONObject();

		final SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
		selectQuery.addJoin(new Join(Table.getTable("ExportScheduleConfigurations"), Table.getTable("ExportScheduleConf2Hosts"), new String[] { "EXPORT_ID" }, new String[] { "EXPORT_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join(Table.getTable("ExportScheduleConfigurations"), Table.getTable("ExportScheduleConf2HostGroup"), new String[] { "EXPORT_ID" }, new String[] { "EXPORT_ID" }, Join.LEFT_JOIN));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		// The filter is on SCHEDULE_ID, so the caller passes a schedule ID here rather than the
		// export ID used by the other methods.
		selectQuery.setCriteria(new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		final DataObject exportDO = PersistenceDBUtil.getPersistence().get(selectQuery);

		final JSONArray hostsArray = new JSONArray();
		Iterator<?> hostsIt = exportDO.getRows("ExportScheduleConf2Hosts");
		while (hostsIt.hasNext()) {
			final Row hostsRow = (Row) hostsIt.next();
			hostsArray.put(hostsRow.get("HOST_ID"));
		}

		final JSONArray hostGroupArray = new JSONArray();
		Iterator<?> hostGroupIt = exportDO.getRows("ExportScheduleConf2HostGroup");
		while (hostGroupIt.hasNext()) {
			final Row hostGroupRow = (Row) hostGroupIt.next();
			hostGroupArray.put(hostGroupRow.get("GROUP_ID"));
		}

		// These keys match the ones saveGroupElementsMapping reads, so the returned
		// "deviceCriteria" object has the same shape as the saved input.
		final JSONObject deviceCriteria = new JSONObject();
		deviceCriteria.put("selectedGroups", hostGroupArray);
		deviceCriteria.put("selectedElements", hostsArray);
		additionalCriteria.put("deviceCriteria", deviceCriteria);
		return additionalCriteria;
	}
	@Override
	public void postProcessExport(JSONObject exportDetails) throws Exception {
		// The password can be null; only the zip branch hands it on, to compressFiles, and a
		// single moved file is not compressed.
		String exportPassword = Utils.getExportPasswordForUser(exportDetails.getLong("USER_ID"));
		if (exportPassword != null) {
			LOGGER.info("Creating secured file exports.");
		}
		String scheduleName = exportDetails.getString("SCHEDULE_DISPLAY_NAME");
		Long scheduleId = exportDetails.getLong("UNIQUE_ID");
		// isZip is true only when the EC_pdfReport setting's string form equals "false", ignoring
		// case.
		boolean isZip = "false".equalsIgnoreCase(ProductConfigurationManager.getProductConfiguration("EC_pdfReport").toString());
		ArrayList<String> exportedFileList = (ArrayList<String>) JSONUtil.convertJSONArrayToList(exportDetails.getJSONArray("EXPORTED_FILES"));
		ArrayList<String> attachfiles = new ArrayList<>();
		// With isZip false and one file, the file is moved as is; with isZip false and three
		// files, or with isZip true for any count, the files are zipped.
		if (!isZip && exportedFileList.size() <= 1) {
			String completeFilePath = exportedFileList.get(0);
			// Takes the text after the last path separator; for "/tmp/x/report.pdf" this gives
			// "report.pdf".
			String fileName = completeFilePath.substring(completeFilePath.lastIndexOf(File.separator) + 1);
			// The schedule ID is appended to the location with no separator added here, and mkdirs
			// creates any missing parent folders.
			String folder = ELAReportExportUtil.getReportExportLocation() + scheduleId;
			new File(folder).mkdirs();
			String destFilePath = folder + File.separator + fileName;
			FileUtil.moveFile(completeFilePath, destFilePath);
			attachfiles.add(destFilePath);
		} else {
			LOGGER.info("Zipping reports : " + exportedFileList);
			String targetFile = null;
			targetFile = ELAReportExportUtil.getReportExportLocation(scheduleId, scheduleName);
			FileHandler.compressFiles(exportedFileList.toArray(new String[0]), FileHandler.CompressType.ZIP, targetFile,
					exportPassword);
			LOGGER.info("Zip created " + targetFile);
			// Delete the files
			for (String file : exportedFileList) {
				FileHandler.deleteFile(file);
			}
			attachfiles.add(targetFile);
		}
		// The end time is written into exportDetails itself, so sendMail, which receives the same
		// object, sees it as well.
		exportDetails.put("EXPORT_END_TIME", System.currentTimeMillis());

		// Update exportScheduleHistory table
		ReportScheduleUtil.updateExportHistory(exportDetails.getLong("EXPORT_ID"), attachfiles, exportDetails.getLong("EXPORT_START_TIME"), exportDetails.getLong("EXPORT_END_TIME"));
		// EC_ReportSave defaults to "mail". "save" only stores the attachments, "mailsave" stores
		// them and then mails them, and any other value only mails them.
		String saveReport = System.getProperty("EC_ReportSave", "mail");
		LOGGER.log(Level.INFO, "Reporting mode :: {0}", new Object[] { saveReport });
		if (saveReport.equals("save")) {
			ELAReportExportUtil.saveReport(scheduleName, attachfiles);
		} else if (saveReport.equals("mailsave")) {
			ELAReportExportUtil.saveReport(scheduleName, attachfiles);
			ELAReportExportUtil.sendMail(exportDetails, attachfiles);
		} else {
			ELAReportExportUtil.sendMail(exportDetails, attachfiles);
		}
	}

	@Override
	public JSONObject getTimeRangeFilters(Long scheduleId) throws Exception {
		return ELAReportExportUtil.getTimeRangeFilters(scheduleId);
	}

	@Override
	public JSONObject getGroupElementData() throws Exception {
		return ELAReportsUtil.getGroupElementData();
	}
}
