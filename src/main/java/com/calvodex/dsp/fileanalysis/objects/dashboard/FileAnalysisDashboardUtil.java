/*
 * Builds the JSON summaries and navigation data that the file-analysis dashboards display.
 * getJunkCount and getStorageSummary each sum columns of the JunkFiles table, optionally narrowed
 * by serverId and SOURCE_ID. They turn the sums into raw numbers, percentages and readable strings
 * through the shared format helpers. getDashboardName maps a selected tree node to a dashboard
 * name, and getDashboardBreadCrumbs builds the top and bottom breadcrumb trails for that same
 * node. The private name lookups resolve display names through the source and server managers.
 */
package com.calvodex.dsp.fileanalysis.objects.dashboard;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.reports.FileAnalysisViewUtil;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.constants.DspSourceConstants;
import com.calvodex.dsp.framework.objects.source.DspSource;
import com.calvodex.dsp.framework.utils.query.QueryUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileAnalysisDashboardUtil {


	private static Logger logger = Logger.getLogger("FileAnalysisLogger");
	/**
	 * Returns duplicate, junk, stale and non-business counts, each as a raw number, a shrunk
	 * string and a whole percentage of the summed TOTAL_FILE_COUNT. Any exception is printed and
	 * swallowed, so the caller gets only the keys already put before the failure.
	 */
	public static JSONObject getJunkCount(JSONObject jsonObject) throws Exception{
	  	JSONObject jObj = new JSONObject();
		// "WHERE 1=1" lets each optional filter below be added with a plain " AND ..." whether or
		// not the other filter is present.
		String query = "SELECT SUM(DUPLICATE_COUNT) AS DUPLICATE, SUM(JUNK_COUNT) AS JUNK, SUM(STALE_COUNT) AS STALE, SUM(NON_BUSINESS_COUNT) AS NONBUSINESS, SUM(TOTAL_FILE_COUNT) AS TOTALSPACE "
		+ "FROM JunkFiles WHERE 1=1";
		int count = 0;
		ResultSet resultSet = null;
		Connection connection = null;
		Statement statement = null;
		try {
			// With neither key present the sums cover every row of JunkFiles.
			if (jsonObject.has("serverId") && jsonObject.get("serverId") != null) {
				query = query + " AND SERVER_ID=" + jsonObject.getLong("serverId");
			}
			if (jsonObject.has("SOURCE_ID") && jsonObject.get("SOURCE_ID") != null) {
				query = query + " AND SOURCE_ID=" + jsonObject.getLong("SOURCE_ID");
			}
			String expMessage = null;
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			logger.info("Executing query " + query);
			resultSet = QueryUtil.executeQuery("Junk Count", statement, query);
			Long duplicateCount = 0l;
			Long junkCount = 0l;
			Long staleCount = 0l;
			Long nonBusinessCount = 0l;
			Long usedSpace = 0l;
			Long junkPercent = 0l;
			Long stalePercent = 0l;
			Long duplicatePercent = 0l;
			Long nonBusinessPercent = 0l;
			String junkPercentMiniGraphText = "0%";
			String stalePercentMiniGraphText = "0%";
			String duplicatePercentMiniGraphText = "0%";
			String nonBusinessPercentMiniGraphText = "0%";
			// A SUM with no GROUP BY yields one row, so the loop normally runs once; getLong
			// returns 0 for a SQL NULL sum, such as when no row matches.
			while(resultSet.next()){
				duplicateCount+=resultSet.getLong("DUPLICATE");
				junkCount+=resultSet.getLong("JUNK");
				staleCount+=resultSet.getLong("STALE");
				nonBusinessCount+=resultSet.getLong("NONBUSINESS");
				usedSpace += resultSet.getLong("TOTALSPACE");
			}
			jObj.put("duplicateCount",duplicateCount);
			jObj.put("junkCount",junkCount);
			jObj.put("staleCount",staleCount);
			jObj.put("nonBusinessCount",nonBusinessCount);
			jObj.put("duplicateCountShrunk", format(duplicateCount, "COUNT_SHRUNK"));
			jObj.put("junkCountShrunk", format(junkCount, "COUNT_SHRUNK"));
			jObj.put("staleCountShrunk", format(staleCount, "COUNT_SHRUNK"));
			jObj.put("nonBusinessCountShrunk", format(nonBusinessCount, "COUNT_SHRUNK"));
			// Integer division truncates. For example, 250 duplicates out of 1000 files gives 25,
			// and 1 out of 3 gives 33. With a total of zero, the percentages stay 0 and the texts
			// stay "0%".
			if(usedSpace>0){
				duplicatePercent = (((duplicateCount*100)/usedSpace));
				duplicatePercentMiniGraphText = FileAnalysisViewUtil.getJunkMiniGraphText(duplicateCount,duplicatePercent);
				junkPercent = (((junkCount*100)/usedSpace));
				junkPercentMiniGraphText = FileAnalysisViewUtil.getJunkMiniGraphText(junkCount,junkPercent);
				stalePercent = (((staleCount*100)/usedSpace));
				stalePercentMiniGraphText = FileAnalysisViewUtil.getJunkMiniGraphText(staleCount,stalePercent);
				nonBusinessPercent = (((nonBusinessCount*100)/usedSpace));
				nonBusinessPercentMiniGraphText = FileAnalysisViewUtil.getJunkMiniGraphText(nonBusinessCount,nonBusinessPercent);
			}
			jObj.put("duplicatePercent",duplicatePercent);
			jObj.put("junkPercent",junkPercent);
			jObj.put("stalePercent",stalePercent);
			jObj.put("nonBusinessPercent",nonBusinessPercent);
			jObj.put("duplicatePercentMiniGraphText",duplicatePercentMiniGraphText);
			jObj.put("junkPercentMiniGraphText",junkPercentMiniGraphText);
			jObj.put("stalePercentMiniGraphText",stalePercentMiniGraphText);
			jObj.put("nonBusinessPercentMiniGraphText",nonBusinessPercentMiniGraphText);
		} catch (Exception ex) {
			ex.printStackTrace();	
		} finally {
			// Result set, statement and connection are closed in that order, each in its own try,
			// so one failing close does not skip the others.
			try {
				if (resultSet != null) {
					resultSet.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jObj;
	}

	/**
	 * Returns TotalAnalyzed, FileCount and FolderCount plus average file and folder sizes, all as
	 * display strings built from summed JunkFiles columns under the same filters and error
	 * handling as getJunkCount.
	 */
	public static JSONObject getStorageSummary(JSONObject jsonObject) {
		JSONObject jObj = new JSONObject();
		String query = "SELECT SUM(USED_SPACE) AS TOTALSPACE, SUM(TOTAL_FILE_COUNT) AS TOTALFILECOUNT, SUM(TOTAL_FOLDER_COUNT) AS TOTALFOLDERCOUNT "
		+ "FROM JunkFiles WHERE 1=1";
		int count = 0;
		ResultSet resultSet = null;
		Connection connection = null;
		Statement statement = null;
		try {
			if (jsonObject.has("serverId") && jsonObject.get("serverId") != null) {
				query = query + " AND SERVER_ID=" + jsonObject.getLong("serverId");
			}
			if (jsonObject.has("SOURCE_ID") && jsonObject.get("SOURCE_ID") != null) {
				query = query + " AND SOURCE_ID=" + jsonObject.getLong("SOURCE_ID");
			}
			String expMessage = null;
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			logger.info("Executing query " + query);
			resultSet = QueryUtil.executeQuery("Junk Count", statement, query);
			Long totalSpace = 0l;
			Long fileCount = 0l;
			Long folderCount = 0l;
			while(resultSet.next()){
				totalSpace+=resultSet.getLong("TOTALSPACE");
				fileCount+=resultSet.getLong("TOTALFILECOUNT");
				folderCount+=resultSet.getLong("TOTALFOLDERCOUNT");
			}
			jObj.put("TotalAnalyzed", format(totalSpace, "SIZE"));
			jObj.put("FileCount", format(fileCount, "COUNT"));
			jObj.put("FolderCount", format(folderCount, "COUNT"));
			// Divides by 1024 four times to get terabytes; the value is only logged.
			Double spaceInTB = totalSpace.doubleValue();
			for (int i = 0; i < 4; i++) {
				spaceInTB = spaceInTB / 1024.0;
			}
			logger.info("spaceinTB " + spaceInTB);
			// The zero check avoids an ArithmeticException from long division. For example, 10240
			// bytes over 4 files gives 2560, shown as "2.5 KB".
			if(fileCount == 0){
				jObj.put("averageFileSize", format(0l, "SIZE"));
			}
			else{
				jObj.put("averageFileSize",format((totalSpace/fileCount), "SIZE"));
				logger.info("averageFileSize " + (totalSpace/fileCount));
			}
			if(folderCount == 0){
				jObj.put("averageFolderSize", format(0l, "SIZE"));
			} 
			else {
				jObj.put("averageFolderSize",format((totalSpace/folderCount), "SIZE"));
				logger.info("averageFolderSize " + (totalSpace/folderCount));
			}
		} catch (Exception ex) {
			ex.printStackTrace();	
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jObj;
	}

	/**
	 * Truncates toward zero with longValue before formatting, so 1023.9 is treated as 1023 bytes.
	 */
	public static Object format(Double value, String unit) {
		return format((value.longValue()), unit);
	}
	/**
	 * Turns a number into a display string for the unit "SIZE", "COUNT" or "COUNT_SHRUNK". A null
	 * value fails on unboxing.
	 */
	public static Object format(Long totalSpace, String unit) {
		if (unit.equals("SIZE")) {
			long Kb = 1 * 1024;
			long Mb = Kb * 1024;
			long Gb = Mb * 1024;
			long Tb = Gb * 1024;
			long Pb = Tb * 1024;
			long Eb = Pb * 1024;
			// Uses binary steps of 1024: 1536 gives "1.5 KB" and 500 gives "500 byte". Negative
			// values also fall into the byte case.
			if (totalSpace < Kb)
				return (floatForm(totalSpace)) + " byte";
			else if (totalSpace >= Kb && totalSpace < Mb)
				return (floatForm((double) totalSpace / Kb)) + " KB";
			else if (totalSpace >= Mb && totalSpace < Gb)
				return (floatForm((double) totalSpace / Mb)) + " MB";
			else if (totalSpace >= Gb && totalSpace < Tb)
				return (floatForm((double) totalSpace / Gb)) + " GB";
			else if (totalSpace >= Tb && totalSpace < Pb)
				return (floatForm((double) totalSpace / Tb)) + " TB";
			else if (totalSpace >= Pb && totalSpace < Eb)
				return (floatForm((double) totalSpace / Pb)) + " PB";
			else if (totalSpace >= Eb)
				return (floatForm((double) totalSpace / Eb)) + " EB";
		}
		else if(unit.equals("COUNT")) {
			// Uses the default locale's grouping, so 1234567 gives "1,234,567" in an English
			// locale.
			return NumberFormat.getInstance().format(totalSpace);
		}
		else if (unit.equals("COUNT_SHRUNK")) {
			long k = 1000;
			long m = k * 1000;
			long g = m * 1000;
			long t = g * 1000;
			long p = t * 1000;
			long e = p * 1000;

			// Uses decimal steps of 1000: 999 gives "999", 1500 gives "1.5K" and 2345678 gives
			// "2.35M".
			if (totalSpace < k) return totalSpace.toString();
			if (totalSpace < m) return (floatForm((double) totalSpace / k))  + "K";
			if (totalSpace < g) return (floatForm((double) totalSpace / m))  + "M";
			if (totalSpace < t) return (floatForm((double) totalSpace / g))  + "G";
			if (totalSpace < p) return (floatForm((double) totalSpace / t))  + "T";
			if (totalSpace < e) return (floatForm((double) totalSpace / p))  + "P";
			return (floatForm((double) totalSpace / e))  + "E";

		}
		// Reached only for an unrecognised unit.
		return null;
	}

	/**
	 * Keeps at most two decimals and drops trailing zeros, so 2.0 gives "2" and 1.256 gives
	 * "1.26".
	 */
	private static String floatForm(double d) {
		return new DecimalFormat("#.##").format(d);
	}

	/**
	 * Checks keys in order NODE_INDEX, FILE_SERVER_ID, SOURCE_ID; the first present key picks the
	 * dashboard, and none of them gives AllOverviewDashboard. Any DASHBOARD_TYPE other than
	 * FILESYSTEM_TREE_DASHBOARD returns null. A node with NODE_INDEX must also carry IS_DIRECTORY,
	 * or getBoolean throws JSONException.
	 */
	public static String getDashboardName(JSONObject jsonObject) throws JSONException {
		String dashboardName = null;
		String dashBoardType = Objects.requireNonNull(jsonObject.get("DASHBOARD_TYPE").toString());
		if (dashBoardType.equalsIgnoreCase("FILESYSTEM_TREE_DASHBOARD")) {
			// FileSystem Dashboard
			if (jsonObject.has("NODE_INDEX")) {
				if (jsonObject.getBoolean("IS_DIRECTORY")) {
					// Folder Dashboard
					dashboardName = "FolderOverviewDashboard";
					// A directory whose NODE_INDEX is 5 gets the drive dashboard instead of the
					// folder one.
					if (jsonObject.getInt("NODE_INDEX") == 5) {
						dashboardName = "DriveOverviewDashboard";
					}
				} else {
					// File Dashboard
					dashboardName = "FileOverviewDashboard";
				}
			} else if (jsonObject.has("FILE_SERVER_ID")) {
				dashboardName = "ServerOverviewDashboard";
			} else if (jsonObject.has("SOURCE_ID")) {
				dashboardName = "DomainOverviewDashboard";
			} else {
				dashboardName = "AllOverviewDashboard";
			}
		}
		return dashboardName;
	}

	/**
	 * The top list always starts with "All", and each later entry is prefixed with ">". Only a
	 * node with NODE_INDEX fills the bottom list, from its LOCAL_PATH. On any failure the error is
	 * logged and an empty object is returned, because both lists are attached only at the end.
	 */
	public static JSONObject getDashboardBreadCrumbs(JSONObject node) {
		JSONObject breadCrumbs = new JSONObject();
		JSONArray topBreadCrumbsList = new JSONArray();
		JSONArray bottomBreadCrumbsList = new JSONArray();
		String topBreadCrumbsSeparator = ">";
		String bottomBreadCrumbsSeparator = File.separator;
		try {
			if (node.has("NODE_INDEX")) {
				String localPath = node.get("LOCAL_PATH").toString();
				// Splits on a literal backslash, so "C:\data\a.txt" gives "C:", "data" and
				// "a.txt".
				String[] pathPieces = localPath.split(Pattern.quote("\\"));
				String sourceName = topBreadCrumbsSeparator + getSourceNameFromServerId(node.getLong("SERVER_ID"));
				String serverName = topBreadCrumbsSeparator + getServerName(node.getLong("SERVER_ID"));
				String currentBottomBreadCrumbsSeparator = "";
				// The first piece has no prefix and each later piece is prefixed with the platform
				// separator, so on Windows the example gives "C:", "\data", "\a.txt".
				for (String fileFolderName : pathPieces) {
					bottomBreadCrumbsList.put(currentBottomBreadCrumbsSeparator + fileFolderName);
					currentBottomBreadCrumbsSeparator = bottomBreadCrumbsSeparator;
				}
				topBreadCrumbsList.put("All");
				topBreadCrumbsList.put(sourceName);
				topBreadCrumbsList.put(serverName);
			} else if (node.has("FILE_SERVER_ID")) {
				String sourceName = topBreadCrumbsSeparator + getSourceName(node.getLong("SOURCE_ID"));
				String serverName = topBreadCrumbsSeparator + node.get("SERVER_NAME").toString();
				topBreadCrumbsList.put("All");
				topBreadCrumbsList.put(sourceName);
				topBreadCrumbsList.put(serverName);
			} else if (node.has("SOURCE_ID")) {
				String sourceName = topBreadCrumbsSeparator + node.get("SOURCE_NAME").toString();
				topBreadCrumbsList.put("All");
				topBreadCrumbsList.put(sourceName);
			} else {
				topBreadCrumbsList.put("All");
			}
			breadCrumbs.put("topBreadCrumbsList", topBreadCrumbsList);
			breadCrumbs.put("bottomBreadCrumbsList", bottomBreadCrumbsList);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Breadcrumbs couldn't be created.", e);
		}
		return breadCrumbs;
	}

	/**
	 * Sources whose type is not DOMAIN are all shown under the fixed label "Workgroup Servers".
	 */
	private static String getSourceName(long sourceID) throws Exception {
		DspSourceManager dspSourceManager = DspSourceManager.getInstance();
		DspSource dspSource = dspSourceManager.getSource(sourceID);
		String sourceName;
		if (dspSource.getSourceTypeId().equals(DspSourceConstants.SourceType.DOMAIN)) {
			sourceName = dspSource.getSourceName();
		} else {
			sourceName = "Workgroup Servers";
		}
		return sourceName;
	}



	private static String getServerName(Long serverID) {
		HashMap<String, Object> serverDetail = FileAnalysisServerManager.getServerInfo(serverID);
		return (String) serverDetail.get("SERVER_NAME");
	}

	/**
	 * Reads the source id from the server's DOMAIN_ID entry, then applies the same DOMAIN or
	 * "Workgroup Servers" rule as getSourceName.
	 */
	private static String getSourceNameFromServerId(long serverID) throws Exception {
		HashMap<String, Object> serverDetail = FileAnalysisServerManager.getServerInfo(serverID);
		Long sourceID = (Long) serverDetail.get("DOMAIN_ID");
		DspSourceManager dspSourceManager = DspSourceManager.getInstance();
		DspSource dspSource = dspSourceManager.getSource(sourceID);
		String sourceName;
		if (dspSource.getSourceTypeId().equals(DspSourceConstants.SourceType.DOMAIN)) {
			sourceName = dspSource.getSourceName();
		} else {
			sourceName = "Workgroup Servers";
		}
		return sourceName;
	}
}
