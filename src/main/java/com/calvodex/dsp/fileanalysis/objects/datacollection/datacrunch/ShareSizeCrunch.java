/*
 * Rebuilds the share size rows for one server. It finds the report view mapped to this crunch and
 * deletes the server's existing DSPShareSize rows. Then, for each local share path on a configured
 * drive, it queries that view and writes one row with the folder count, the file count and the
 * size. Rows are saved in batches of 1000. runCrunch returns 3 when no exception escapes and 2
 * otherwise.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.fileanalysis.objects.shares.FileAnalysisSharesUtil;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareSizeCrunch extends DataCruncher {

	public ShareSizeCrunch(Long serverId, Row collectorRow, CrunchWrapper crunchWrapper) {
		super(serverId, collectorRow, crunchWrapper);
	}

	/**
	 * Checks whether the drive letter of a share path is one of the configured
	 * drives. If no drives are configured, every share is accepted.
	 * 
	 * @param driveLetter
	 *            as Object
	 * @param cObj
	 *            as FileAnalysisServerObject
	 * @return Boolean
	 */
	private Boolean isConfiguredShare(Object driveLetter, FileAnalysisServerObject cObj) throws Exception {
		Boolean shareInConfigDrive = true;
		List<Object> configuredDrives = cObj.getLocalPathofConfiguredDrives();
		// The check relies on List.contains, so the two-character prefix must equal a list
		// element. For example, configured ["C:"] with driveLetter "D:" gives false.
		if ((configuredDrives.size() > 0) && (!configuredDrives.contains(driveLetter))) {
			shareInConfigDrive = false;
		}
		return shareInConfigDrive;
	}

	/**
	 * Zero defaults mean a share with no matching report entries still gets a row with 0 folders,
	 * 0 files and size 0. The caller adds SHARE_PATH and REPORT_GENERATION_ID.
	 */
	private Row getDefaultRow(FileAnalysisServerObject cObj) {
		Row row = new Row("DSPShareSize");
		row.set("SERVER_ID", this.serverID);
		row.set("OBJECT_TYPE", "share");
		row.set("TOTAL_FOLDERS", 0);
		row.set("SHARE_SIZE", 0);
		row.set("TOTAL_FILES", 0);
		row.set("SOURCE_ID", cObj.getDomainID());
		row.set("SERVERNAME", cObj.getServerName());
		return row;
	}

	@Override
	public synchronized Long runCrunch() {
		// 3 is kept on every path that does not throw, including when no view is mapped.
		Long status = 3L;
		try {
			FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(this.serverID);
			Criteria criteria = new Criteria(Column.getColumn("CrunchViewMapping", "CRUNCH_ID"), this.crunchID, 0);
			// One timestamp is taken per run, so every row written in this run carries the same
			// generation id.
			Long reportGenerationID = System.currentTimeMillis();
			DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get("CrunchViewMapping", criteria);
			AnalysisReportView shareSizeCrunchView = null;
			if (!dObj.isEmpty()) {
				Iterator<Row> iter = dObj.getRows("CrunchViewMapping");
				// When several mapping rows match, each one overwrites the view, so the last row
				// read decides which view is used.
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					Long viewId = (Long) row.get("REPORT_VIEW_ID");
					shareSizeCrunchView = AnalysisReportViewManager.getInstance().getReportView(viewId, this.serverID);
				}
			}
			// The delete runs before the view check, so a server with no mapped view loses its old
			// rows and gets none back.
			Criteria deleteCriteria = new Criteria(Column.getColumn("DSPShareSize", "SERVER_ID"), this.serverID, 0);
			CommonUtil.getPersistenceLite().delete(deleteCriteria);
			WritableDataObject wDObj = new WritableDataObject();
			if (shareSizeCrunchView != null) {
				ArrayList<String> shareList = FileAnalysisSharesUtil.getInstance().getLocalPathOfShares(cObj.getServerName(), cObj.getDomainID(), true);
				for (int i = 0; i < shareList.size(); i++) {
					// The drive letter is the first two characters, e.g. "C:\Shares\HR" gives
					// "C:". A path shorter than two characters throws, and the outer handler then
					// returns 2.
					Object driveLetter = shareList.get(i).toString().substring(0, 2);
					if (isConfiguredShare(driveLetter, cObj)) {
						JSONObject shareViewResult = new JSONObject();
						JSONObject jObj = new JSONObject();
						jObj.put("SHARE_PATH_CRITERIA", shareList.get(i));
						// The sum column from the parent cruncher fills the view's
						// ${SUM_REPLACE_CRITERIA} placeholder.
						jObj.put("${SUM_REPLACE_CRITERIA}", getGroupBySumCol());
						shareViewResult = shareSizeCrunchView.getViewDataAsRawFormat(jObj, ReportViewConstants.ReturnType.TABLE_VIEW);
						List<Object> reportList = ServerUtil.JsonObjectArrayToList((JSONArray) shareViewResult.get("reportList"));
						Row row = getDefaultRow(cObj);
						row.set("SHARE_PATH", FileAnalysisSharesUtil.getInstance().getShareLocation(shareList.get(i), cObj.getServerName()));
						row.set("REPORT_GENERATION_ID", reportGenerationID);
						// An entry with IS_DIRECTORY "true" sets the folder count from
						// FILES_COUNT. Any other non-null value sets the size and file count.
						// Entries without IS_DIRECTORY are ignored, and later entries overwrite
						// earlier ones. A failing entry is printed and skipped, so the share's row
						// is still written.
						for (Object reportObject : reportList) {
							try {
								HashMap<String, Object> report = (HashMap<String, Object>) reportObject;
								if (report.get("IS_DIRECTORY") != null) {
									if (report.get("IS_DIRECTORY").equals("true")) {
										row.set("TOTAL_FOLDERS", report.get("FILES_COUNT"));
									} else {
										row.set("SHARE_SIZE", report.get("SHARE_SIZE"));
										row.set("TOTAL_FILES", report.get("FILES_COUNT"));
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						wDObj.addRow(row);
						// At 1000 pending rows the batch is saved and a fresh object is started,
						// which bounds what is held in memory.
						if (wDObj.size("DSPShareSize") >= 1000) {
							CommonUtil.getPersistence(new boolean[0]).add(wDObj);
							wDObj = new WritableDataObject();
						}
					}
				}
				// Saves the rows left after the last full batch; this may be an empty object.
				CommonUtil.getPersistence(new boolean[0]).add(wDObj);
			}
		} catch (Exception e) {
			status = 2L;
			e.printStackTrace();
		}
		return status;
	}

	@Override
	boolean checkCrunchPrerequisites() {
		return CrunchUtil.checkDEAvailability();
	}
}
