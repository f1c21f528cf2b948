/*
 * Counts files and folders for the permissions report from rows that each carry an IS_DIRECTORY
 * flag and a TOTAL_COUNT. getPlainData sends each row's count to the folder or file total by its
 * flag and returns both as plain numbers.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.fap.common.server.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class InconsistentPermissionsDEView extends FileInfoReportView {

	public InconsistentPermissionsDEView(JSONObject dataMap) throws Exception {
		super(dataMap);
	}
	
	@Override
	protected JSONObject getPlainData(JSONObject jsonData,  Boolean isRaw) throws Exception {
		
		JSONObject data=getTableData(jsonData,true);
		
		ArrayList<Object> reportList = ServerUtil.getInstance().jsonArrayToArrayList(data.getJSONArray("reportList"));
		Long fileCount = 0L;
		Long folderCount = 0L;
		Long totalSize = 0L;
		boolean isDirectory = false;
		
		// A later row with the same flag replaces the earlier count; it is not added to it.
		for (Object reportObj : reportList) {
			HashMap<String, Object> reportMap = (HashMap<String, Object>) ServerUtil.jsonToMap((JSONObject)reportObj);
			// parseBoolean is true only for the text true in any letter case, so a missing flag
			// counts the row as files.
			isDirectory = Boolean.parseBoolean((String) reportMap.get("IS_DIRECTORY"));
			if(isDirectory){
				folderCount = Long.parseLong(reportMap.get("TOTAL_COUNT").toString());
			} else {
				fileCount = Long.parseLong(reportMap.get("TOTAL_COUNT").toString());
			}
		}
		
		JSONObject returnJSON = new JSONObject();
		returnJSON = new JSONObject();
		returnJSON.put("fileCount", fileCount);
		returnJSON.put("folderCount", folderCount);
		
		return returnJSON;
	}
	
}
