/*
 * Applies a conf file patch by diffing the XML data of the live conf file against its WORK_ copy
 * and writing that diff to the database. It also lists modules and reads and writes the archive
 * retention setting. update finds the ConfFile row by FILEID and resolves the main, patch and
 * backup paths under server.dir/conf. It backs up the main file, copies the patch over it and
 * parses both versions with the same pattern map. If the database write fails, it restores the
 * backup. Outcomes are reported through the ResponseBuilder, not thrown. The two retention methods
 * share the archiveTime key, used both as the CONF_NAME row and as the request field.
 */
package com.calvodex.ela.server.patch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.adsreports.handler.ReportsPermissionHandler;
import com.calvodex.ela.server.logcollection.logcollector.config.remote.RLCollectorUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies conf file patches to the database and manages module and
 * archive retention settings.
 */

public class DBUpdateManager {
	
    /**
     * Logs the functions of DBUpdateManager
     */
    private static final Logger LOGGER = Logger.getLogger(DBUpdateManager.class.getName());
	public static final String KEY_ACHIEVE_TIME = "archiveTime";
	
	/**
	 * Every path in update must resolve under server.dir/conf for SecurityFileUtil.getFile to
	 * return it.
	 */
	private static final ArrayList<String> WHITELISTED_FILE_PATH = new ArrayList<>(Arrays.asList(System.getProperty("server.dir") +
			File.separator + "conf"));
	
	/**
	 * To get all modules from DataBase
	 * 
	 * @return available modules
	 * @throws DataAccessException
	 */
	public static JSONArray getModules() throws DataAccessException {
		// Rows come back in ascending MODULEORDER, each mapped to an {id, title} object; an empty
		// table yields an empty array.
		JSONArray modulesArray = new JSONArray();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Module"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.addSortColumn(new SortColumn("Module", "MODULEORDER", true));
		DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
		Iterator<?> iterator = dataObject.getRows("Module");

		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			JSONObject modules = new JSONObject();
			modules.put("id", row.get("MODULE_ID"));
			modules.put("title", row.get("MODULENAME"));
			modulesArray.put(modules);
		}
		return modulesArray;
	}

	/**
	 * To delete/edit/insert the changes of a conf file patch
	 * 
	 * @param reqJsonObject
	 * @param responseBuilder
	 */
	public static void update(JSONObject reqJsonObject, ResponseBuilder responseBuilder) {
		try {
			 // optString returns an empty string when FILEID is missing, so parseLong throws and
			 // the outer catch reports a generic failure.
			 Long fID = Long.parseLong(reqJsonObject.optString("FILEID"));
			 LOGGER.info("Patch update request was received for ConfFile.FILEID : "+fID);
			 Criteria lfcrt = new Criteria(new Column("ConfFile","FILEID"), fID, QueryConstants.EQUAL);
			 DataObject lfDO = PersistenceDBUtil.getPersistence().get("ConfFile", lfcrt);
			 if(!lfDO.isEmpty()){
				 // The same pattern map is passed to both transforms so that the old and new files
				 // are parsed alike.
				 Map pattern = Xml2DoConverter.getPatternVsValue(fID);
				 Row lfRow = lfDO.getFirstRow("ConfFile");
				 String replaceURL = System.getProperty("server.dir");
				 // Backslashes become forward slashes so the lastIndexOf("/") splits below also
				 // work on Windows-style paths.
				 replaceURL = replaceURL.replaceAll("\\\\", "/");
				 // The placeholder and any non-space text before it are replaced with server.dir,
				 // so "${server.home}/conf/Foo.xml" with server.dir "C:\ela" becomes
				 // "C:/ela/conf/Foo.xml".
				 String oldURL = ((String)lfRow.get("URL")).replaceAll("\\S*\\Q${server.home}\\E", replaceURL);
				 // From ".../conf/Foo.xml" the backup becomes ".../conf/_Foo.tmp" and the patch
				 // path becomes ".../conf/WORK_Foo.xml".
				 String tempURL = oldURL.substring(0, oldURL.lastIndexOf("/")) + "/_"+ oldURL.substring(oldURL.lastIndexOf("/") + 1);
				 tempURL = tempURL.replaceAll(".xml", ".tmp");
				 String newURL = oldURL.substring(0, oldURL.lastIndexOf("/")) + "/WORK_"+ oldURL.substring(oldURL.lastIndexOf("/") + 1);
				 File f1 = SecurityFileUtil.getFile(oldURL, WHITELISTED_FILE_PATH);
				 File f2 = SecurityFileUtil.getFile(newURL, WHITELISTED_FILE_PATH);
				 File f3 = SecurityFileUtil.getFile(tempURL, WHITELISTED_FILE_PATH);
				 // Both the main file and the WORK_ patch must exist; otherwise only an error
				 // status is set and no file is touched.
				 if(f1.exists() && f2.exists())
				 {
					 if(!f3.exists())
					 {
						 f3.createNewFile();
					 }
					 //create a back up of main file
					 FileUtils.copyFile(f1, f3);
		
					 //take diff
					 //old data is read from the main file
					 final DataObject oldDO = Xml2DoConverter.transform(f1.toURI().toURL(), true, pattern);
					 //replacing main file with patch file
					 FileUtils.copyFile(f2, f1);
					 // f1 now holds the patch, so newDO reflects the patch while oldDO reflects
					 // the content that was backed up.
					 final DataObject newDO = Xml2DoConverter.transform(f1.toURI().toURL(), true, pattern);
					 
					 // The diff carries the delete, update and insert actions that turn the old
					 // rows into the new ones.
					 DataObject diffDO = oldDO.diff(newDO);
					 LOGGER.info("DIFF DataObject :  "+diffDO);
					 
					 Map<String,List<ActionInfo>> delete = ((WritableDataObject)diffDO).getActionsFor("delete");
					 Map<String,List<ActionInfo>> update = ((WritableDataObject)diffDO).getActionsFor("update");
					 Map<String,List<ActionInfo>> insert = ((WritableDataObject)diffDO).getActionsFor("insert");
					 // With no actions of any kind, the method reports status 1 and returns before
					 // the database is touched.
					 if(delete == null && update == null && insert == null)
					 {
						 responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						 responseBuilder.setCustomStatusMsg("Nothing to update");
						 return;
					 }
					 try{
						 
						 DataAccess.update(diffDO);
						 FileUtils.copyFile(f2, f1);
						 
						 // Only the first Parser_LogFormats row of the patch is checked; agent log
						 // formats are regenerated when its IS_AGENT_SUPPORTED equals the Integer
						 // 1.
						 if( newDO.containsTable("Parser_LogFormats") && newDO.getFirstRow("Parser_LogFormats").get("IS_AGENT_SUPPORTED").equals(1) ) {
							 RLCollectorUtil.createAgentLogFormats();
							 LOGGER.info("AgentLogFormats created when Patch update is processed");
						}
						// Report permissions are reinitialised only when the diff inserts rows
						// into FwReports.
						if(insert!=null && insert.containsKey("FwReports")) {
							ReportsPermissionHandler.initialize();
						}
						 responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						 LOGGER.info("Patch update processed successfully for ConfFile.FILEID : "+fID);
					 }
					 catch(Exception e)
					 {
						 e.printStackTrace();
						 // Puts the main file back from the copy taken before the patch overwrote
						 // it.
						 FileUtils.copyFile(f3, f1);
						 responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						 responseBuilder.setCustomStatusMsg("Exception Occured. Please Check Logs");
					 }
				 }
				 else 
				 {
					 responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
					 responseBuilder.setCustomStatusMsg("Unable to update patch. Please check whether files placed in right location");
				 }
			  }else{
				 // No status is set here, only a message.
				 responseBuilder.setCustomStatusMsg("No such conffile present");
			  }
		 } catch (Exception e) {
			 e.printStackTrace();
			 responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
			 responseBuilder.setCustomStatusMsg("Exception Occured. Please Check Logs");
		 }
	}

	
	/**
	 * Get Archive time from DATABASE
	 * 
	 * @return archiveTime
	 * @throws DataAccessException
	 */
	public static String getESArchiveRetention() throws DataAccessException {
		String indexConfigurationsTable = "IndexConfigurations";
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(indexConfigurationsTable));
		selectQuery.addSelectColumn(Column.getColumn(indexConfigurationsTable, "*"));
		selectQuery.setCriteria(
				new Criteria(Column.getColumn(indexConfigurationsTable, "CONF_NAME"), KEY_ACHIEVE_TIME, QueryConstants.EQUAL));
		final DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
		final Row row = dataObject.getFirstRow(indexConfigurationsTable);
		// The retention value is stored and returned as a string from CONF_VALUE.
		final String archiveDays = (String) row.get("CONF_VALUE");
		return archiveDays;
	}

	/**
	 * Update Archive time to Database
	 * 
	 * @param reqJsonObject
	 * @throws DataAccessException
	 */
	public static void updateESArchiveRetention(final JSONObject reqJsonObject) throws DataAccessException {
		// JSONObject.get throws an unchecked JSONException when archiveTime is absent, and that
		// exception reaches the caller.
		final Object archiveTime = reqJsonObject.get(KEY_ACHIEVE_TIME);
		String indexConfigurationsTable = "IndexConfigurations";
		UpdateQueryImpl updateQuery = new UpdateQueryImpl(indexConfigurationsTable);
		if (archiveTime != null) {
			updateQuery .setCriteria(new Criteria(Column.getColumn(indexConfigurationsTable, "CONF_NAME"), KEY_ACHIEVE_TIME, QueryConstants.EQUAL));
			// The value is written exactly as it arrived in the request, whatever its JSON type.
			updateQuery.setUpdateColumn("CONF_VALUE", archiveTime);
			DataAccess.update(updateQuery);
		}
	}
}
