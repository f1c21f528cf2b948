/*
 * Stores file-type extensions and their categories in the DSPFileTypeDetails and
 * DSPFileCategoryDetails tables through the CommonUtil persistence layer, and reads them back for
 * menus, agents and category lookups. updateFileType drives bulk changes: it loads category names,
 * hands each category's extensions to addNewFileType, and then runs deleteFileTypes for each
 * category. addNewFileType drops extensions already stored, builds rows into a DataObject,
 * persists it and starts a FileTypeCategorySync thread. deleteFileTypes collects the ids of
 * matching rows, removes rule values that point at those ids and deletes the rows. Two static
 * collections are shared by all callers: getCategoryMap caches extension-to-category results there
 * and records misses, and addNewFileType clears the extensions it processes from the miss set.
 */
package com.calvodex.fap.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.managenegine.datasecurityplus.endpoint.cache.EndpointCacheHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FileTypeManager {

	private static Logger logger                   =  Logger.getLogger(FileTypeManager.class.getName());
	/**
	 * Lazily created singleton; volatile so a thread passing the unlocked check in getInstance
	 * sees a fully built object.
	 */
	private static volatile FileTypeManager instance               = null;
	/**
	 * Cache filled by getCategoryMap, keyed by the extension with any "*." prefix stripped and
	 * holding the localized category name; nothing in this class clears it.
	 */
	private static Map<String, String> fileTypeExtnCategoryMap     = new HashMap<String, String>();
	/**
	 * Extensions for which getCategoryMap found no category, so repeat lookups return null without
	 * a query; addNewFileType removes each extension it processes.
	 */
	private static HashSet<String> unknownFileTypes                = new HashSet<String>();
	public static FileTypeManager getInstance()
	{
		// The outer check skips locking once the instance exists; the inner check, under the class
		// lock, stops two threads that both saw null from each creating one.
		if(instance == null)
		{
			synchronized (FileTypeManager.class) {
				if(instance == null)
				{
					instance = new FileTypeManager();
				}
			}

		}
		return instance;
	}
	private FileTypeManager()
	{

	}
	
	/*
	 * fills filetypeCategoryName with the category key vs category name
	 */
	private static void getcategoryname(Map<String,String> filetypeCategoryName)
	{
		try {
		// Null criteria fetches every category row; on failure the error is logged and the map may
		// be left empty or partly filled.
		DataObject dObj  = CommonUtil.getPersistence().get("DSPFileCategoryDetails",(Criteria)null);
		Iterator<Row>  iter = dObj.getRows("DSPFileCategoryDetails");
		while (iter.hasNext()) {
			Row row= iter.next();
			filetypeCategoryName.put((String)row.get("FILETYPE_CATEGORY"),(String)row.get("FILETYPE_CATEGORY_NAME"));
		}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"error while fetching categoryname ",e);
		}
		
	}
	/*
	 * removes from creatorData the extensions that already exist in the given category
	 */
	private void CheckExistingData(String category,HashSet<String> creatorData ) throws  Exception
	{
		try
		{
			// Combines the category key with a criteria on the extension column built from
			// creatorData's values. Matches are lower-cased before removal, so creatorData must
			// hold lower-case values; e.g. category "doc" with {"pdf","txt"} and a stored "PDF"
			// leaves {"txt"}.
			Criteria categoryCriteria = new Criteria(Column.getColumn("DSPFileTypeDetails","FILETYPE_CATEGORY"), category, 0);
			categoryCriteria = categoryCriteria.and(Column.getColumn("DSPFileTypeDetails","FILETYPE_EXTENSION"), creatorData.toArray(new String[creatorData.size()]),8);
			DataObject dObj = CommonUtil.getPersistence().get("DSPFileTypeDetails",categoryCriteria);
			Iterator<Row> iter = dObj.getRows("DSPFileTypeDetails");
			while(iter.hasNext())
			{
				Row row = iter.next();
				creatorData.remove(((String)row.get("FILETYPE_EXTENSION")).toLowerCase());
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE," error while fetching file types ",e);
		}

	}
	/*
	 * updates the file types
	 */
	public boolean updateFileType(HashMap<String, HashSet<String>> creatorDataToAdd,HashMap<String, HashSet<String>> creatorDataToDelete)
	{
		try
		{
				// Category names are loaded once and reused for every category added below.
				Map<String, String> filetypeCategoryName = new HashMap<String, String>();
				getcategoryname(filetypeCategoryName);
				DataObject dObj = new WritableDataObject();
				if(!creatorDataToAdd.isEmpty()){
				for (Map.Entry<String,HashSet<String>> entry : creatorDataToAdd.entrySet()) 
				{
					JSONObject fileTypeObj = new JSONObject();
					fileTypeObj.put("category", entry.getKey());
					// A key absent from the category table gives a null name; with org.json that
					// leaves category_name unset, so addNewFileType throws and this method returns
					// false.
					fileTypeObj.put("category_name", filetypeCategoryName.get(entry.getKey()));
					addNewFileType(fileTypeObj,dObj,entry.getValue());
				}
				}
				// Deletions run only after every addition succeeds; an exception from any addition
				// skips all deletions.
				if(!creatorDataToDelete.isEmpty()){
				for (Map.Entry<String,HashSet<String>> entry : creatorDataToDelete.entrySet()) 
				{
					// deleteFileTypes logs its own failures, so they never change the value
					// returned here.
					deleteFileTypes(entry.getValue(),entry.getKey());
				}
				}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE," error while updating file types ",e);
			return false;
		
		}
		return true;
	}
	/*
	 *  add the listed file types to the database
	 */
	public int addNewFileType(JSONObject filetypeobj,DataObject filetype_DO) throws  Exception
	{
		// filetype_name is a comma-separated list; e.g. " PDF, txt ,pdf" becomes the set
		// {"pdf","txt"} after trimming and lower-casing. The key is removed before delegating.
		String filetypename             = filetypeobj.get("filetype_name").toString();
		String[] filetype               = filetypename.split(",");
		filetypeobj.remove("filetype_name");
		HashSet<String> dataToAdd =new HashSet<String>();
		for (String string : filetype) {
			dataToAdd.add(string.trim().toLowerCase());
		}
		return addNewFileType(filetypeobj, filetype_DO, dataToAdd);
	}
	public int addNewFileType(JSONObject filetypeobj,DataObject filetype_DO,HashSet<String> dataToAdd) throws  Exception
	{      
		// 1 means every entry was accepted; an entry of 30 or more characters sets 0. Other
		// rejected entries are only logged and leave the status at 1.
		int status = 1;
		AdapterI18NBase RB = I18NUtils.getInstance();
		try
		{
			// Checked before existing extensions are removed. If CheckExistingData then empties
			// the set, no rows are built, but the DataObject is still persisted and the sync
			// thread still starts.
			if(dataToAdd.isEmpty())
			{
				throw new Exception(RB.getString("fap.config.filetype.invalid_file_type"));
			}
			String category                 = filetypeobj.get("category").toString();
			String categoryname             = (String) filetypeobj.get("category_name").toString();
			String filetypedescription      = null;
			CheckExistingData(category, dataToAdd);
			if(filetypeobj.has("filetype_description"))
			{
				filetypedescription     = (String) filetypeobj.get("filetype_description").toString();						
			}
			Boolean newCategory             = false;
			Boolean custAdded               = false;
			// For "custom", the supplied category name also becomes the category key, and a
			// DSPFileCategoryDetails row with that key is added next to each extension row.
			if(category.equalsIgnoreCase("custom"))
			{
				newCategory = true;
				category    = categoryname;
			}
			// Only the presence of cust_added is tested, not its value.
			if(filetypeobj.has("cust_added"))
			{
				custAdded = true;
			}
			Persistence per                 = CommonUtil.getPersistence();
			ArrayList<String> invalidFileTypes = new ArrayList<String>();
			for (String string : dataToAdd) {
				// Accepts entries that are not blank, are shorter than 30 characters and are not
				// the literal "one"; e.g. "docx" passes, and a 30-character entry is rejected and
				// sets the status to 0.
				if(string.trim() != null && !string.trim().isEmpty() && string.length() < 30 && !string.equals("one"))
				{
					Row filetype_row  = new Row("DSPFileTypeDetails");
					UniqueValueHolder unique_filetype_id = (UniqueValueHolder)filetype_row.get("FILETYPE_ID");
					filetype_row.set("FILETYPE_ID", unique_filetype_id);
					if(newCategory)
					{
						Row filecategoryRow = new Row("DSPFileCategoryDetails");
						filecategoryRow.set("FILETYPE_CATEGORY",category);
						filecategoryRow.set("FILETYPE_CATEGORY_NAME", categoryname);
						filetype_DO.addRow(filecategoryRow);
					}
					filetype_row.set("FILETYPE_CATEGORY", category);
					filetype_row.set("FILETYPE_CATEGORY_NAME", categoryname);
					filetype_row.set("DESCRIPTION", filetypedescription);
					filetype_row.set("IS_ENABLED", Boolean.TRUE);
					filetype_row.set("IS_DEFAULT", Boolean.FALSE);
					filetype_row.set("CUST_ADDED", custAdded);
					filetype_row.set("FILETYPE_EXTENSION", string.trim());
					filetype_DO.addRow(filetype_row);


				}
				else
				{
					if(string.length() >= 30)
					{
						status = 0;
					}
					invalidFileTypes.add(string.trim());
				}
				unknownFileTypes.remove(string);
			}
			// A single persistence call writes every row added to filetype_DO.
			per.add(filetype_DO);
			logger.log(Level.INFO, "File types added, sync called for all installed agents.");
			// The sync runs on a new thread that is not joined, so this method returns without
			// waiting for the agents, and sync outcomes do not affect status.
			FileTypeCategorySync syncThreadObject = new FileTypeCategorySync();
			Thread syncThread = new Thread(syncThreadObject);
			syncThread.start();
			logger.log(Level.INFO, invalidFileTypes.size() + " file types are not added and the invalid file types are - " + invalidFileTypes);
		}

		catch (Exception e) {
			status = 0;
			logger.log(Level.SEVERE,"add report Profile ", e);
			throw new Exception(RB.getString("fap.config.filetype.invalid_file_type"));
		}
		return status;
	}
	
	/*
	 * delete the selected extension from filetype
	 */
	private void deleteFileTypes(HashSet<String> dataToDelete,String category)
	{
		try
		{
			ArrayList<Long> fileType_id     = new ArrayList<Long>();
			// Selects rows in the given category whose CUST_ADDED is false, with an extension
			// criteria built from dataToDelete; the same criteria later drive the row delete.
			Criteria criteria               = new Criteria(Column.getColumn("DSPFileTypeDetails", "FILETYPE_EXTENSION"),dataToDelete.toArray(new String[dataToDelete.size()]), 8);
			criteria                        = criteria.and(new Criteria(Column.getColumn("DSPFileTypeDetails", "CUST_ADDED"),false, 0));
			criteria                        = criteria.and(new Criteria(Column.getColumn("DSPFileTypeDetails", "FILETYPE_CATEGORY"),category, 0));
			DataObject dObj					= CommonUtil.getPersistence().get("DSPFileTypeDetails",criteria);
			Iterator<Row> iter				= dObj.getRows("DSPFileTypeDetails");
			while(iter.hasNext())
			{
				Row row= iter.next();
				fileType_id.add((Long) row.get("FILETYPE_ID"));
			}
			// Rule values are removed first, using the ids collected above. removeRules logs its
			// own errors, so the row delete runs even when rule removal fails.
			removeRules(fileType_id);
			CommonUtil.getPersistence().delete(criteria);

		}
		catch(Exception e )
		{
			// Failures are only logged.
			logger.log(Level.SEVERE,"delete report Profile ", e);
		}
	}
	
	/*
	 * remove the filetypes from the rules
	 */
	private void removeRules(ArrayList<Long> fileType_id)
	{
		try {
			// An empty id list skips both the query and the cache refresh.
			if(!fileType_id.isEmpty()){
				// Deletes DspRuleValues rows joined on RULE_ID to DspRule, limited to the rule
				// variable id from the unique-value lookup, with a criteria on OBJECT_VALUE built
				// from the file-type ids.
				DeleteQuery deleteQuery = new DeleteQueryImpl("DspRuleValues");
				Join ruleJoin	    = new Join("DspRuleValues","DspRule", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 2);
				Criteria criteria	= new Criteria(Column.getColumn("DspRule","VARIABLE_ID"), DBObjectUtil.getUVHValues("DspRuleVariableDetails","DspRuleVariableDetails:VARIABLE_ID:5"), 0);
				criteria            = criteria.and(new Criteria(Column.getColumn("DspRuleValues","OBJECT_VALUE"),fileType_id.toArray(), 8));
				deleteQuery.setCriteria(criteria);
				deleteQuery.addJoin(ruleJoin);
				CommonUtil.getPersistence().delete(deleteQuery);
				// Endpoint caches are refreshed only after the delete returns without error.
				EndpointCacheHandler.updateCacheMaps();
			}

		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while deleting rule",e);
		}
	}

	/**
	 * Builds one menu map per category (id, localized value, checked=false, submenu), each submenu
	 * holding extension maps (id, value, checked=false, category), sorted by category and then by
	 * extension. A fixed "*." condition on the extension column always applies. searchCriteria
	 * replaces the categoryString filter, so only the search applies when both are given.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<HashMap<String, Object>> getFileTypes(String categoryString , String searchCriteria){
			AdapterI18NBase RB = I18NUtils.getInstance();
			ArrayList<HashMap<String, Object>> fileCategoryTypeList  = new ArrayList<HashMap<String, Object>>();
			DataObject dObj = null;
			Criteria newFileTypesCriteria = new Criteria(Column.getColumn("DSPFileTypeDetails", "FILETYPE_EXTENSION"), "*.", 13);
			Criteria fileSearchCriteria = null;
			SelectQuery tableSq = new SelectQueryImpl(Table.getTable("DSPFileTypeDetails"));
			SortColumn fileSortColumn 	  = new SortColumn(Column.getColumn("DSPFileTypeDetails","FILETYPE_CATEGORY"), Boolean.TRUE);
			SortColumn fileExtnSortColumn = new SortColumn(Column.getColumn("DSPFileTypeDetails","FILETYPE_EXTENSION"), Boolean.TRUE);

			
			if(categoryString != null)
			{
				fileSearchCriteria = new Criteria(Column.getColumn("DSPFileTypeDetails", "FILETYPE_CATEGORY"), categoryString, 0);
			}
			try
			{	
				if(searchCriteria != null)
				{
					fileSearchCriteria = new Criteria(Column.getColumn("DSPFileTypeDetails", "FILETYPE_EXTENSION"), searchCriteria, 12);
				}
				if(fileSearchCriteria != null)
				{
					newFileTypesCriteria = newFileTypesCriteria.and(fileSearchCriteria);
				}
				
				tableSq.addSelectColumn(Column.getColumn(null,"*"));
				tableSq.setCriteria(newFileTypesCriteria);
				tableSq.addSortColumn(fileSortColumn);
				tableSq.addSortColumn(fileExtnSortColumn);
				dObj = CommonUtil.getPersistence().get(tableSq);
				if(!dObj.isEmpty())
				{
					Iterator<Row> fileTypeRows = dObj.getRows("DSPFileTypeDetails");
					ArrayList<String> categoryList = new ArrayList<String>();
					HashMap<String, Object> categoryHashMap = null;
					ArrayList<HashMap<String, Object>> fileTypeArrayList = new ArrayList<HashMap<String, Object>>();
					HashMap<String, Object> fileRowHashMap = null;
					while(fileTypeRows.hasNext())
					{
						Row fileRow = fileTypeRows.next();
						String currentCategory = fileRow.get("FILETYPE_CATEGORY").toString();
						// Distinct categories are gathered in result order, which the sort makes
						// category order.
						if(!categoryList.contains(currentCategory))
						{
							categoryList.add(currentCategory);
						}
					}
					for(String categoryName : categoryList)
					{
						Criteria categoryCrit = new Criteria(Column.getColumn("DSPFileTypeDetails","FILETYPE_CATEGORY"), categoryName, 0);
						// Each category's rows are filtered from the fetched DataObject in memory,
						// with no further query.
						Iterator<Row> categorywiseRows = dObj.getRows("DSPFileTypeDetails",categoryCrit);
						categoryHashMap = new HashMap<String, Object>();

						while(categorywiseRows.hasNext())
						{
							Row categorywiseRow = categorywiseRows.next();
							// The first row of each category fills in the menu header and starts a
							// new submenu list.
							if(!categoryHashMap.containsKey("submenu"))
							{
								fileTypeArrayList = new ArrayList<HashMap<String, Object>>();
								categoryHashMap.put("submenu", fileTypeArrayList);
								categoryHashMap.put("id", categorywiseRow.get("FILETYPE_CATEGORY").toString());
								categoryHashMap.put("value",RB.getString(categorywiseRow.get("FILETYPE_CATEGORY_NAME").toString()));
								categoryHashMap.put("checked", false);
							}
							fileRowHashMap = new HashMap<String, Object>();
							fileRowHashMap.put("id", (Long)categorywiseRow.get("FILETYPE_ID"));
							fileRowHashMap.put("value", categorywiseRow.get("FILETYPE_EXTENSION"));
							fileRowHashMap.put("checked", false);
							fileRowHashMap.put("category", categorywiseRow.get("FILETYPE_CATEGORY").toString());
							fileTypeArrayList.add(fileRowHashMap);
						}
						fileCategoryTypeList.add(categoryHashMap);
					}
				}
			}
			catch(DataAccessException e){
				e.printStackTrace();
			}
		return fileCategoryTypeList;
	}
	
	/**
	 * Maps the file-type ids in objectArray to their extension strings, in result order; on
	 * failure it logs and returns the list so far.
	 */
	public ArrayList<String> getAgentFileTypes(ArrayList objectArray)
	{
		DataObject dObj = null;
		Criteria fileCriteria = null;
		ArrayList<String> fileTypeExtArray = new ArrayList<String>();

		fileCriteria = new Criteria(Column.getColumn("DSPFileTypeDetails", "FILETYPE_ID"),objectArray.toArray(), 8);

		try 
		{
			dObj = CommonUtil.getPersistence().get ("DSPFileTypeDetails",fileCriteria);
			if(!dObj.isEmpty())
			{
				Iterator<Row> fileTypeRows = dObj.getRows("DSPFileTypeDetails");
				while(fileTypeRows.hasNext())
				{
					Row fileRow = fileTypeRows.next();
					fileTypeExtArray.add(fileRow.get("FILETYPE_EXTENSION").toString());
				}
			}
		} catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Getting file type extn for agent failed",e);
		}
		return fileTypeExtArray;
	}
	
	/**
	 * Returns the localized category name for an extension, or null. E.g. "*.PDF" with no cache
	 * entry is stripped to "PDF", queried as "pdf", and cached under "PDF"; if several rows match,
	 * the last one wins. Misses, including null or empty input, go into unknownFileTypes, so later
	 * calls return null at once.
	 */
	public String getCategoryMap(String fileTypeExtension) throws Exception
	{
		if(unknownFileTypes.contains(fileTypeExtension))
		{
			return null;
		}
		AdapterI18NBase RB = I18NUtils.getInstance();
		if (fileTypeExtension != null && !fileTypeExtension.isEmpty() && fileTypeExtnCategoryMap.get(fileTypeExtension) == null) {
			if(fileTypeExtension.startsWith("*."))//remove *.
			{				
				fileTypeExtension = fileTypeExtension.substring(2);
			}
			Criteria criteria = new Criteria(Column.getColumn("DSPFileTypeDetails", "FILETYPE_EXTENSION"), fileTypeExtension.toLowerCase(), 0);
			DataObject dataObject = CommonUtil.getPersistence().get("DSPFileTypeDetails", criteria);
			if(!dataObject.isEmpty())
			{
				Iterator<Row> iter = dataObject.getRows("DSPFileTypeDetails");
				while (iter.hasNext()) 
				{
					Row row= iter.next();
					fileTypeExtnCategoryMap.put(fileTypeExtension, RB.getString((String)row.get("FILETYPE_CATEGORY_NAME")));
				}
			}
		}
		String returnVar = fileTypeExtnCategoryMap.get(fileTypeExtension);
		if(returnVar == null)
		{
			unknownFileTypes.add(fileTypeExtension);
		}
		return returnVar;
	}
	
	/**
	 * Lists every category as CATEGORY_ID from FILECATEGORY_ID and CATEGORY_NAME localized through
	 * the bundle; an error prints a trace and returns the partial list.
	 */
	public ArrayList getFileCategoryList() throws Exception 
	{
		AdapterI18NBase RB = I18NUtils.getInstance();
		ArrayList categoryList = new ArrayList();
		try
		{
			SelectQuery sq=new SelectQueryImpl(Table.getTable("DSPFileCategoryDetails"));
			sq.addSelectColumn(Column.getColumn(null,"*"));
			DataObject d=CommonUtil.getPersistence().get(sq);

			Iterator it=d.getRows("DSPFileCategoryDetails");
			while(it.hasNext())
			{
				Row reportsDetailRow=(Row)it.next();
				HashMap scheduleDetails=new HashMap();
				scheduleDetails.put("CATEGORY_ID",reportsDetailRow.get("FILECATEGORY_ID"));
				scheduleDetails.put("CATEGORY_NAME",RB.getString((String)reportsDetailRow.get("FILETYPE_CATEGORY_NAME")));
				categoryList.add(scheduleDetails);				
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return categoryList;
	}
	/**
	 * Deletes every row whose extension equals fileType, in any category and whatever its
	 * CUST_ADDED value, without touching rules or either static collection.
	 */
	public void removeFileType(String fileType)
	{
		Criteria criteria = new Criteria(Column.getColumn("DSPFileTypeDetails", "FILETYPE_EXTENSION"), fileType, 0);
		try {
			CommonUtil.getPersistence().delete(criteria);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "deleting file type exception occured", e);
		}
	}
	
	/**
	 * Collects the FILETYPE_ID of every row matched by an extension criteria using the "*."
	 * pattern; data access errors go to the caller.
	 */
	public HashSet<Long> getInvalidFileTypes() throws DataAccessException {
		HashSet<Long> invalidFileTypes = new HashSet<Long>();
		Criteria newFileTypesCriteria = new Criteria(Column.getColumn("DSPFileTypeDetails", "FILETYPE_EXTENSION"), "*.", 12);
		DataObject dObj = CommonUtil.getPersistence().get("DSPFileTypeDetails", newFileTypesCriteria);
		if(!dObj.isEmpty())
		{
			Iterator<Row> rows = dObj.getRows("DSPFileTypeDetails");
			while (rows.hasNext()) {
				Row row = rows.next();
				invalidFileTypes.add((Long)row.get("FILETYPE_ID"));
			}
		}
		return invalidFileTypes;
	}

	
}
