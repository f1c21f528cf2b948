/*
 * Stores and reads directory configuration, which is kept in directory-type, directory and
 * name/value parameter tables, and hands type-specific work to an implementation class. That class
 * is named in the type's IMPL_CLASS column and created by reflection for each call. Directory
 * listings are built as JSON:API-style objects with id, type, attributes and relationships,
 * combining directory rows, their parameters, the daily scheduler configuration and the latest
 * sync record. Sync bookkeeping follows a fixed order: updateSyncDetails records a sync start,
 * then updateSyncProps closes that same row. Auth-token data-store parameters and external REST
 * API URLs are also read here. Most methods catch and log every failure and return null, an empty
 * object or a partial result instead of throwing.
 */
package com.calvodex.idmf.fw.directory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.api.json.IDMResources.ResourceType;
import com.calvodex.idmf.fw.license.IDMLicenseHandler;
import com.calvodex.idmf.fw.reports.IDMReportUtils;
import com.calvodex.idmf.fw.reports.IDMReportsHandler;
import com.calvodex.idmf.fw.scheduler.IDMSchedulerHandler;
import com.calvodex.idmf.fw.util.IDMCommonUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and no per-instance state, so each call fetches fresh data from
 * persistence and nothing is cached between calls.
 */
public class IDMDirectoryHandler
{
	private static Logger logger = Logger.getLogger(IDMDirectoryHandler.class.getName());
	
	/**
	 * Parameter names that getDirectories joins from IDMFDirectoryParams into each directory's
	 * attributes; parameter rows with any other name are left out of the listing.
	 */
	public static final String[] DIRECTORY_PARAMS = new String[]{"DAILY_SYNC_TIME_HOUR","DAILY_SYNC_TIME_MIN","LAST_SYNC_TIME","EDIT_DIRECTORY_DISABLED","DELETE_DIRECTORY_DISABLED","DIRECTORY_PROVIDER","DIRECTORY_DISPLAY_NAME","DOMAIN_NAME","SUB_DOMAIN"};
	
	/**
	 * Sync kinds stored in the IDMFDirectoryScheduler SYNC_TYPE column; addScheduler always writes
	 * FULL_SYNC, and updateSyncDetails copies the scheduler's value into new sync-detail rows.
	 */
	public static class SYNC_TYPE
    {
        public static final Long FULL_SYNC = 1L;
        public static final Long DELTA_SYNC = 2L;
    }

    /**
     * Values of IDMFDirectorySyncDetails.SYNC_STATUS. QUEUED and RUNNING are the states that
     * getRunningSyncDetailsDOForDirectory treats as an active sync, and
     * getLastDirectorySyncDetails maps each status to a display key, sending any status it does
     * not test for, such as STOPPED, to the success key.
     */
    public static class SYNC_STATUS
    {
        public static final Long QUEUED = 0L;
        public static final Long RUNNING = 1L;
        public static final Long FAILURE = 2L;
        public static final Long SUCCESS = 3L;
        public static final Long STOPPING = 5L;
        public static final Long STOPPED = 6L;
        public static final Long INVALID_GRANT = 7L;
        public static final Long INVALID_SUBDOMAIN = 8L;
    }
    
    public static class SYNC_REPORTS_TYPE
    {
    	public static final Long AZURE_USERS = 0L;
    	public static final Long AZURE_DELETED_USERS = 0L;
    	public static final Long AZURE_DOMAINS = 1L;
    	public static final Long AZURE_GROUPS = 2L;
    	public static final Long GSUITE_USERS = 3L;
    	public static final Long GSUITE_DELETED_USERS = 0L;
    	public static final Long GSUITE_DOMAINS = 4L;
    	public static final Long GSUITE_GROUPS = 5L;
    }
    
	
	 /**
	  * Lists every directory type as a JSON:API resource, ordered by ascending PRIORITY. The
	  * stored display name is used as a resource-bundle key and replaced by its translated text,
	  * and IS_CONFIGURED tells whether any directory uses the type. If a failure occurs partway
	  * through, it is logged and the types built so far are returned.
	  */
	 public static JSONArray getDirectoryTypes()
	    {
	        String TYPE = ResourceType.DIRECTORY_TYPE.getResType();
	        JSONArray directoryTypes = new JSONArray();
	        DataObject directoryTypesDO;
	        try
	        {
	            SelectQuery directoryTypesQuery = new SelectQueryImpl(Table.getTable("IDMFDirectoryTypes"));
	            directoryTypesQuery.addSelectColumn(Column.getColumn("IDMFDirectoryTypes", "CREATION_PATH"));
	            directoryTypesQuery.addSelectColumn(Column.getColumn("IDMFDirectoryTypes", "DIRECTORY_TYPE_ID"));
	            directoryTypesQuery.addSelectColumn(Column.getColumn("IDMFDirectoryTypes", "IS_VISIBLE"));	
	            directoryTypesQuery.addSelectColumn(Column.getColumn("IDMFDirectoryTypes", "LOGO_CLASS"));
	            directoryTypesQuery.addSelectColumn(Column.getColumn("IDMFDirectoryTypes", "MODIFICATION_PATH"));
	            directoryTypesQuery.addSelectColumn(Column.getColumn("IDMFDirectoryTypes", "PRIORITY"));
	            directoryTypesQuery.addSelectColumn(Column.getColumn("IDMFDirectoryTypes", "TAG_NAME"));
	            directoryTypesQuery.addSelectColumn(Column.getColumn("IDMFDirectoryTypes", "TYPE_DISPLAY_NAME"));
	            // The true flag sorts ascending, so a type with PRIORITY 1 appears before one with
	            // PRIORITY 2.
	            directoryTypesQuery.addSortColumn(new SortColumn(Column.getColumn("IDMFDirectoryTypes", "PRIORITY"), true));
	            directoryTypesDO = CommonUtil.getPersistence().get(directoryTypesQuery);
	            if(directoryTypesDO.containsTable("IDMFDirectoryTypes"))
	            {
	            	ADSResourceBundle rb = I18N.getInstance().getBundle();	
	                Iterator directoryTypeItr = directoryTypesDO.getRows("IDMFDirectoryTypes");
	                while(directoryTypeItr.hasNext())
	                {
	                    Row directoryTypeRow = (Row) directoryTypeItr.next();
	                    JSONObject directoryTypeAttrs = DBUtil.getRowAsJSON(directoryTypeRow);
	                    // TYPE_DISPLAY_NAME in the table holds a bundle key, not text; the
	                    // attribute is overwritten with the localized string for the current
	                    // bundle.
	                    directoryTypeAttrs.put("TYPE_DISPLAY_NAME", rb.getString(directoryTypeAttrs.getString("TYPE_DISPLAY_NAME")));
	                    // Runs one extra query per type row, so the cost grows with the number of
	                    // types.
	                    directoryTypeAttrs.put("IS_CONFIGURED", isDirectoryTypeConfigured(directoryTypeAttrs.getLong("DIRECTORY_TYPE_ID")));
	                    JSONObject directoryType = new JSONObject();
	                    directoryType.put("id", directoryTypeAttrs.get("DIRECTORY_TYPE_ID"));
	                    directoryType.put("type", TYPE);
	                    directoryType.put("attributes", directoryTypeAttrs);
	                    directoryTypes.put(directoryType);
	                }
	            }
	        } catch(Exception e)
	        {
	            logger.log(Level.SEVERE, "Error occurred while getting directory types :: "+e.getMessage(), e);
	        }
	        
	        return directoryTypes;
	    }
	 
	 /**
	  * Returns every column of every type row as a flat JSON object, with no JSON:API wrapping, no
	  * sort order and no translation, which sets it apart from getDirectoryTypes.
	  */
	 public static JSONArray getDirectoryTypeDetails()
	    {
	        IDMResources.ResourceType.DIRECTORY_TYPE.getResType();
	        JSONArray directoryTypeList = new JSONArray();
	        DataObject directoryTypesDO;
	        try
	        {
	            SelectQuery directoryTypesQuery = new SelectQueryImpl(Table.getTable("IDMFDirectoryTypes"));
	            directoryTypesQuery.addSelectColumn(Column.getColumn("IDMFDirectoryTypes", "*"));	           
	            directoryTypesDO = CommonUtil.getPersistence().get(directoryTypesQuery);
	            if(directoryTypesDO.containsTable("IDMFDirectoryTypes"))
	            {
	                Iterator directoryTypeItr = directoryTypesDO.getRows("IDMFDirectoryTypes");
	                while(directoryTypeItr.hasNext())
	                {
	                    Row directoryTypeRow = (Row) directoryTypeItr.next();
	                    JSONObject directoryTypeObj = DBUtil.getRowAsJSON(directoryTypeRow);
	                   
	                    directoryTypeList.put(directoryTypeObj);
	                }
	            }
	        } catch(Exception e)
	        {
	            logger.log(Level.SEVERE, "Error occurred while getting directory type details :: "+e.getMessage(), e);
	        }
	        
	        return directoryTypeList;
	    }
	 
	 /**
	  * Reports true when at least one directory row references the type. It reports false both
	  * when none exists and when the lookup throws a DataAccessException, so a database failure
	  * cannot be told apart from "not configured".
	  */
	 public static boolean isDirectoryTypeConfigured(Long directoryTypeId)
	 {
		
			try 
			{
				DataObject directoriesDO = CommonUtil.getPersistence().get("IDMFDirectories", new Criteria(Column.getColumn("IDMFDirectories", "DIRECTORY_TYPE_ID"), directoryTypeId, 0));

				if (!directoriesDO.containsTable("IDMFDirectories")) 
				{
					return false;
				}

			} 
			catch (DataAccessException e) 
			{
				logger.log(Level.SEVERE, e.getMessage(), e);
				return false;
			}
			return true;
	 }
	 
	    /**
	     * Wraps a single type row as a resource whose id is the argument passed in. It returns
	     * null when no row matches or a failure is logged, and callers in this class then read
	     * attributes.IMPL_CLASS from the result.
	     */
	    public static JSONObject getDirectoryTypeDetails(Long directoryTypeId) {
	        String TYPE = ResourceType.DIRECTORY_TYPE.getResType();
	        JSONObject directoryType = null;
	        try {
	            DataObject directoryTypesDO = com.calvodex.ads.fw.common.db.DBUtil.getDataObject("IDMFDirectoryTypes", "DIRECTORY_TYPE_ID",
	                    directoryTypeId);
	            if (!directoryTypesDO.isEmpty() && directoryTypesDO.containsTable("IDMFDirectoryTypes")) {
	                Row row = directoryTypesDO.getFirstRow("IDMFDirectoryTypes");
	                JSONObject directoryTypeAttrs = DBUtil.getRowAsJSON(row);
	                directoryType = new JSONObject();
	                directoryType.put("id", directoryTypeId);
	                directoryType.put("type", TYPE);
	                directoryType.put("attributes", directoryTypeAttrs);

	            }
	        } catch (Exception e) {

	            logger.log(Level.SEVERE, e.getMessage(), e);
	        }
	        return directoryType;
	    }

	    /**
	     * Same wrapping as the id lookup, but matched on TAG_NAME, with the id taken from the
	     * row's DIRECTORY_TYPE_ID; updateAuthToken uses it with a data store's DATASTORE_TYPE
	     * value as the tag.
	     */
	    public static JSONObject getDirectoryTypeDetailsForTagName(String tagName) {
	        String TYPE = ResourceType.DIRECTORY_TYPE.getResType();
	        JSONObject directoryType = null;
	        try {
	            DataObject directoryTypesDO = com.calvodex.ads.fw.common.db.DBUtil.getDataObject("IDMFDirectoryTypes", "TAG_NAME",
	                    tagName);
	            if (!directoryTypesDO.isEmpty() && directoryTypesDO.containsTable("IDMFDirectoryTypes")) {
	                Row row = directoryTypesDO.getFirstRow("IDMFDirectoryTypes");
	                JSONObject directoryTypeAttrs = DBUtil.getRowAsJSON(row);
	                directoryType = new JSONObject();
	                directoryType.put("id", directoryTypeAttrs.getLong("DIRECTORY_TYPE_ID"));
	                directoryType.put("type", TYPE);
	                directoryType.put("attributes", directoryTypeAttrs);

	            }
	        } catch (Exception e) {

	            logger.log(Level.SEVERE, e.getMessage(), e);
	        }
	        return directoryType;
	    }
	 
	 /**
	  * Loads the directory and its type through one persistence call over both tables, filtered on
	  * the directory id, and returns the first type row as a resource, or null when nothing is
	  * found or a failure is logged.
	  */
	 public static JSONObject getDirectoryTypeForDirectory(Long directoryID)
		{
			String TYPE = ResourceType.DIRECTORY_TYPE.getResType();
			JSONObject directoryType = null;
			try
			{
				Criteria criteria = new Criteria(new Column("IDMFDirectories", "DIRECTORY_ID"), directoryID, QueryConstants.EQUAL);
				List<String> tableList = new ArrayList<>();
				tableList.add("IDMFDirectories");
				tableList.add("IDMFDirectoryTypes");
				// The persistence layer is given both table names and a criterion only on
				// IDMFDirectories, and is left to relate the two tables when fetching.
				DataObject dataObject = CommonUtil.getPersistence().get(tableList, criteria);
				
				if(!dataObject.isEmpty() && dataObject.containsTable("IDMFDirectoryTypes"))
				{
					Row directoryTypeRow = dataObject.getFirstRow("IDMFDirectoryTypes");
					JSONObject directoryTypeAttrs = DBUtil.getRowAsJSON(directoryTypeRow);
					directoryType = new JSONObject();
					directoryType.put("id", directoryTypeAttrs.getLong("DIRECTORY_TYPE_ID"));
					directoryType.put("type", TYPE);
					directoryType.put("attributes", directoryTypeAttrs);
				}
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, " Exception :: ", exception);
			}
			
			return directoryType;
		}
	 
		/**
		 * Maps a directory name to its id; if several rows share the name, the first row returned
		 * wins, and null means no match or a logged failure.
		 */
		public static Long getDirectoryID(String directoryName)
		{
			Long directoryID = null;
			try
			{
				Criteria criteria = new Criteria(new Column("IDMFDirectories","DIRECTORY_NAME"), directoryName, QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get("IDMFDirectories", criteria);
				if(!dataObject.isEmpty())
				{
					Row directoryRow = dataObject.getFirstRow("IDMFDirectories");
					directoryID = (Long) directoryRow.get("DIRECTORY_ID");
				}
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, " Exception :: ", exception);
			}

			return directoryID;
		}

		/**
		 * Reverse of getDirectoryID: returns the name of the directory with the given id, or null
		 * when none exists or a failure is logged.
		 */
		public static String getDirectoryName(Long directoryID)
		{
			String directoryName = null;
			try
			{
				Criteria criteria = new Criteria(new Column("IDMFDirectories","DIRECTORY_ID"), directoryID, QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get("IDMFDirectories", criteria);
				if(!dataObject.isEmpty())
				{
					Row directoryRow = dataObject.getFirstRow("IDMFDirectories");
					directoryName = (String) directoryRow.get("DIRECTORY_NAME");
				}
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, " Exception :: ", exception);
			}

			return directoryName;
		}
	    
	    /**
	     * Builds the full directory listing. One query fetches all directories, left-joined to
	     * their listed parameters. For each directory the parameters are merged in, the type's
	     * implementation is created, scheduler timing and last-sync status are added, and the
	     * implementation adds its own attributes, relationships and included resources. Any
	     * exception stops the whole listing and returns an object without "data".
	     */
	    public static JSONObject getDirectories()
	    {
	        String TYPE = ResourceType.DIRECTORY.getResType();
	        JSONObject resp = new JSONObject();
	        JSONArray directories = new JSONArray();
	        JSONArray included = null; 
	        ADSResourceBundle rb = null;
	        try
	        {	
	        	ArrayList<String> tablesList = new ArrayList<String>();
				tablesList.add("IDMFDirectories");
				tablesList.add("IDMFDirectoryParams");
				boolean[] isLeftJoins = new boolean[tablesList.size()];
				// Every table in the list is marked as a left join.
				Arrays.fill(isLeftJoins, true);
				SelectQuery directoriesQuery = QueryConstructor.get(tablesList, isLeftJoins,new Criteria(Column.getColumn("IDMFDirectoryParams", "PARAM_NAME") ,IDMDirectoryHandler.DIRECTORY_PARAMS,QueryConstants.IN));
				DataObject directoriesDO = CommonUtil.getPersistence().get(directoriesQuery);
	            if(!directoriesDO.isEmpty() && directoriesDO.containsTable("IDMFDirectories"))
	            {
	            	rb = I18N.getInstance().getBundle();
	                Iterator<Row> it = directoriesDO.getRows("IDMFDirectories");	                
	                while(it.hasNext())
	                {
	                	Row r = it.next();
	                    JSONObject directoryAttrs = DBUtil.getRowAsJSON(r);
	                    if(directoriesDO.containsTable("IDMFDirectoryParams")) 
	                    {
	                    	// Filters the parameter rows already held in the DataObject by this
	                    	// directory's id, in memory, so no query runs per directory.
	                    	Iterator<Row> pit = directoriesDO.getRows("IDMFDirectoryParams",  new Criteria(Column.getColumn("IDMFDirectoryParams", "DIRECTORY_ID"), directoryAttrs.get("DIRECTORY_ID"), QueryConstants.EQUAL));
	                    	while(pit.hasNext()) 
	                    	{
	                    		Row pr = pit.next();
	                    		// Parameters named DIRECTORY_ID or DIRECTORY_TYPE_ID are never
	                    		// copied, so the directory row's own id columns keep their values.
	                    		if(!pr.get("PARAM_NAME").equals("DIRECTORY_ID") && !pr.get("PARAM_NAME").equals("DIRECTORY_TYPE_ID")) 
	                    		{
	                    			directoryAttrs.put((String)pr.get("PARAM_NAME"),pr.get("PARAM_VALUE"));
	                    		}
	                    	}
	                    }
	                    JSONObject directoryTypeAttrs = getDirectoryTypeDetails(directoryAttrs.getLong("DIRECTORY_TYPE_ID"));
	                    // The class named in IMPL_CLASS must have a public no-argument constructor
	                    // and implement IDMDirectory, otherwise the reflective call or the cast
	                    // throws and the listing is aborted.
	                    IDMDirectory directoryImpl = (IDMDirectory) Class.forName(directoryTypeAttrs.getJSONObject("attributes").getString("IMPL_CLASS")).newInstance();	
	                    // The directory's daily scheduler entry supplies SCHEDULER_CONFIG_ID, and
	                    // the scheduler handler's configuration for that id decides whether sync
	                    // is shown as set up.
	                    JSONObject schedulerConfig = getSchedulerConfig(directoryAttrs.getLong("DIRECTORY_ID"));
	                    JSONObject directorySchedulerConfigAttrs = IDMSchedulerHandler.getSchedulerConfiguration(schedulerConfig.getLong("SCHEDULER_CONFIG_ID"));
	                    if(directorySchedulerConfigAttrs == null)
	                    {
	                    	// With no scheduler configuration, the status is given as localized
	                    	// text under LAST_SYNCED_STATUS and SYNC_SETUP is false.
	                    	directoryAttrs.put("LAST_SYNCED_STATUS",rb.getString("idmf.directory_settings.directory.list.sync_status.config_incomplete"));
	                    	directoryAttrs.put("SYNC_SETUP", false);
	                    }
	                    else
	                    {
	                    	// These values come from the scheduler and overwrite any
	                    	// DAILY_SYNC_TIME_HOUR or DAILY_SYNC_TIME_MIN parameter merged above,
	                    	// so the scheduler is the source shown for sync times.
	                    	directoryAttrs.put("DAILY_SYNC_TIME_HOUR", directorySchedulerConfigAttrs.get("TIME_OF_DAY"));
		                    directoryAttrs.put("DAILY_SYNC_TIME_MIN", directorySchedulerConfigAttrs.get("MIN_OF_HOUR"));
		                    directoryAttrs.put("DAILY_SYNC_TIME_SEC", directorySchedulerConfigAttrs.get("SEC_OF_MIN"));	
		                    directoryAttrs.put("SYNC_SETUP", true);
		                    
		                    // Adds SYNC_STATUS, LAST_SYNC_TIME and a status key from the newest
		                    // sync record into the same attributes object.
		                    IDMDirectoryHandler.getLastDirectorySyncDetails(directoryAttrs.getLong("DIRECTORY_ID"), directoryAttrs);

	                    }
	                  
	                    
	                    JSONObject directory = new JSONObject();
	                    JSONObject relationship = new JSONObject();
		            	// The shared included array is created on the first directory, so the
		            	// response has an "included" key whenever at least one directory was
		            	// processed, even if no implementation adds to it.
		            	if(included == null)
		            	{
		            		included = new JSONArray();
		            	}
	                   
	                    // Runs after the status fields are set, so the implementation sees them
	                    // and can change them, and any included resources it adds are pooled
	                    // across all directories.
	                    directoryImpl.setAdditionalAttributes(directoryAttrs.getLong("DIRECTORY_ID"), directoryAttrs, relationship, included);	
	                    // Each directory links to its type as a directory-types identifier built
	                    // from DIRECTORY_TYPE_ID as a string.
	                    relationship.put("directory-type", JSONAPIUtil.getResourceObject(JSONAPIUtil.getResourceObject("directory-types", directoryAttrs.get("DIRECTORY_TYPE_ID").toString())));	
	                   
	                    directory.put("id", directoryAttrs.get("DIRECTORY_ID"));
	                    directory.put("type", TYPE);
	                    directory.put("attributes", directoryAttrs);
	                    directory.put("relationships", relationship);
	                    directories.put(directory);
	                }
	            }
	            resp.put("data", directories);
	            if(included != null)
	            {
	            	resp.put("included", included);
	            }
	           
	        }catch(Exception e)
	        {
	            logger.log(Level.SEVERE, e.getMessage(), e);
	        }
	        // Logs the complete response at INFO level, so log size grows with the number of
	        // directories.
	        logger.log(Level.INFO, "Fetched all details of all directories - {0}", new Object[]{resp.toString()});
	        return resp;
	    }
	    
	    /**
	     * Returns one page of directory users or groups. REPORT_TYPE ALL_USERS or ALL_GROUPS picks
	     * the resource, the IDMFResources row for it supplies RESOURCE_ID, and the reports handler
	     * builds the query from search and filter. The total count is taken before paging, then
	     * the page is run through a raw connection. A failure in the inner block returns whatever
	     * was built so far; a failure before it returns an empty object.
	     */
	    public static JSONObject getUniversalDirectoryReports(JSONObject request)
	    {
	    	JSONObject response = new JSONObject();
	    	try
	    	{
	    		String TYPE = "";
	    		String resourceName = "";
	    		
	    		// Any other REPORT_TYPE leaves both the resource name and type as empty strings
	    		// before the resource lookup.
	    		if(request.getString("REPORT_TYPE").equals("ALL_USERS"))
	    		{
	    			TYPE = ResourceType.ZOHO_DIRECTORY_USER.getResType();
	    			resourceName = ResourceType.ZOHO_DIRECTORY_USER.getResType();
	    		}
	    		else if(request.getString("REPORT_TYPE").equals("ALL_GROUPS"))
	    		{
	    			TYPE = ResourceType.ZOHO_DIRECTORY_GROUP.getResType();
	    			resourceName = ResourceType.ZOHO_DIRECTORY_GROUP.getResType();
	    		}

	    		// Missing paging values default to page 1 with 25 rows per page.
	    		Integer pageNumber = request.optInt("PAGE_NUMBER", 1);
				Integer pageSize = request.optInt("PAGE_SIZE", 25);
				JSONObject resp = new JSONObject();
				JSONObject meta = new JSONObject();
				JSONArray users = new JSONArray();
				Connection connection = null;
				DataSet dataSet = null;
	    		try
	    		{
	    			// search and filter arrive as strings holding JSON arrays. When absent they
	    			// are null, and org.json's put with a null value leaves the key out of
	    			// requestParams.
	    			JSONArray search = request.has("search") ? new JSONArray(request.getString("search")) : null;
	    			JSONArray filter = request.has("filter") ? new JSONArray(request.getString("filter")) : null;
	    			JSONObject requestParams = new JSONObject();
	    			requestParams.put("search", search);
	    			requestParams.put("filter", filter);
	    			requestParams.put("RESOURCE_NAME", resourceName);
	    			Row dataModelRow = (Row) com.calvodex.ads.fw.common.db.DBUtil.getRowFromTable("IDMFResources", "RESOURCE_NAME", resourceName);
	    			requestParams.put("RESOURCE_ID", dataModelRow.get("RESOURCE_ID"));
	    			SelectQuery query = IDMReportsHandler.generateResourceQuery(requestParams);
	    			String uniqueColumnName = "MAPPING_ID";
	    			
	    			Range range = com.calvodex.ads.fw.common.db.DBUtil.constructRange(pageNumber, pageSize);
					// Counted on the query before setRange is applied, so the pagination meta
					// reflects all matching rows, not only the current page.
					int totalCount = (int) DBUtilHandler.getTotalCount(query);
					JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);
					query.setRange(range);
	    			RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
					connection = relationalAPI.getConnection();
					dataSet = relationalAPI.executeQuery(query, connection);
					
					while(dataSet.next())
					{
						JSONObject userAttributes = new JSONObject();
						JSONObject user = new JSONObject();
						int columnCount = dataSet.getColumnCount();
						// DataSet columns are numbered from 1, so the loop runs from 1 through the
						// column count inclusive.
						for(int i = 1; i <= columnCount; i++)
						{
							String columnName = dataSet.getColumnName(i);
							Object columnValue = dataSet.getValue(i);
					       
							userAttributes.put(columnName,columnValue);
					    }
						// Every result row must contain a MAPPING_ID column readable as a long; it
						// becomes the resource id.
						user.put("id", userAttributes.getLong(uniqueColumnName));
						user.put("type", TYPE);
						user.put("attributes", userAttributes);
						users.put(user);
					}
					 
					 resp.put("data", users).put("meta", meta);
	    		}
	    		catch(Exception dataStoreEx)
	    		{	
	    			logger.log(Level.SEVERE, dataStoreEx.getMessage(), dataStoreEx);
	    		}
	    		finally
				{
					// Closes the data set and connection in finally, on success and on failure
					// alike.
					com.calvodex.ads.fw.common.db.DBUtil.safeClose(null, dataSet, null, null, connection);
				}
	    		return resp;
	    	}
	    	catch(Exception ex)
	    	{
	    		logger.log(Level.SEVERE, "Exception occurred while getting Universal Directory Users :: "+ex.getMessage(), ex);
	    	}
	    	
	    	return response;
	    }

	/**
	 * Checks the login against all configured directories by passing no directory name.
	 */
	public static boolean isDirectoryUser(String loginName)
	{
		return isDirectoryUser(loginName, null);
	}

	/**
	 * Creates each matching directory's implementation and returns true as soon as one of them
	 * recognizes the login. A non-null name limits the check to that directory. Any exception,
	 * including one from a single directory's implementation, is logged and gives false without
	 * checking the remaining directories.
	 */
	public static boolean isDirectoryUser(String loginName, String directoryName)
	{
		try 
		{
			ArrayList<String> tablesList = new ArrayList<String>();
			tablesList.add("IDMFDirectories");
			tablesList.add("IDMFDirectoryParams");
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			SelectQuery query = null;
			if (directoryName != null) 
			{
				query = QueryConstructor.get(tablesList, isLeftJoins,
						new Criteria(Column.getColumn("IDMFDirectories", "DIRECTORY_NAME"), directoryName, QueryConstants.EQUAL));
			}
			else 
			{
				query = QueryConstructor.get(tablesList, isLeftJoins,(Criteria) null);
			}

			DataObject directoriesDO = CommonUtil.getPersistence().get(query);
			
			if (!directoriesDO.isEmpty() && directoriesDO.containsTable("IDMFDirectories")) 
			{
				Iterator<Row> it = directoriesDO.getRows("IDMFDirectories");
				while (it.hasNext()) 
				{
					Row r = it.next();
					JSONObject directoryAttrs = DBUtil.getRowAsJSON(r);
					JSONObject directoryTypeAttrs = getDirectoryTypeDetails(directoryAttrs.getLong("DIRECTORY_TYPE_ID"));
					IDMDirectory directoryImpl = (IDMDirectory) Class.forName(directoryTypeAttrs.getJSONObject("attributes").getString("IMPL_CLASS")).newInstance();
					if (directoryImpl.isDirectoryUser(loginName)) 
					{
						return true;
					}
				}
			}
		} 
		catch (Exception exception) 
		{
			logger.log(Level.SEVERE, exception.getMessage(), exception);
		}
		return false;
	}
	
	/**
	 * Asks every configured directory's implementation about the login and collects the names of
	 * all that recognize it, in row order. After a failure, the names gathered before it are
	 * returned.
	 */
	public static ArrayList<String> getUsersDirectories(String loginName)
	{
		ArrayList<String> configuredDirectoryNames = new ArrayList<>();
		try 
		{
			ArrayList<String> tablesList = new ArrayList<>();
			tablesList.add("IDMFDirectories");
			tablesList.add("IDMFDirectoryParams");
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			SelectQuery query = null;
			query = QueryConstructor.get(tablesList, isLeftJoins,(Criteria) null);

			DataObject directoriesDO = CommonUtil.getPersistence().get(query);
			
			if (!directoriesDO.isEmpty() && directoriesDO.containsTable("IDMFDirectories")) 
			{
				Iterator<Row> it = directoriesDO.getRows("IDMFDirectories");
				while (it.hasNext()) 
				{
					Row r = it.next();
					JSONObject directoryAttrs = DBUtil.getRowAsJSON(r);
					JSONObject directoryTypeAttrs = getDirectoryTypeDetails(directoryAttrs.getLong("DIRECTORY_TYPE_ID"));
					IDMDirectory directoryImpl = (IDMDirectory) Class.forName(directoryTypeAttrs.getJSONObject("attributes").getString("IMPL_CLASS")).newInstance();
					if (directoryImpl.isDirectoryUser(loginName)) 
					{
						configuredDirectoryNames.add(directoryAttrs.getString("DIRECTORY_NAME"));
					}
				}
			}
		} 
		catch (Exception exception) 
		{
			logger.log(Level.SEVERE, exception.getMessage(), exception);
		}
		return configuredDirectoryNames;
	}
    
	 /**
	  * Inserts a directory and its optional parameters in a single persistence add. The response
	  * holds the new DIRECTORY_ID under "id" on success, and stays empty when a
	  * DataAccessException is logged.
	  */
	 public static JSONObject addDirectory(JSONObject directoryDetails)
	 {
		 JSONObject resp = new JSONObject();
		 try
		 {
			 Persistence persistence = CommonUtil.getPersistence();
			 DataObject directoryDO = persistence.constructDataObject();
			 Row directoryRow = new Row("IDMFDirectories");	
			
			 directoryRow.set("DIRECTORY_NAME", directoryDetails.getString("DIRECTORY_NAME"));
			 directoryRow.set("DIRECTORY_TYPE_ID", directoryDetails.getLong("DIRECTORY_TYPE_ID"));
			
			 directoryDO.addRow(directoryRow);
			 // Parameters are added only when "directory-params" is present and has at least one
			 // key.
			 if(!(!directoryDetails.has("directory-params") || directoryDetails.getJSONObject("directory-params").length() <= 0)) 
			 {
				 JSONObject directoryParams = directoryDetails.getJSONObject("directory-params");				 
				 Iterator<String> it = directoryParams.keys();
				 while(it.hasNext()) 
				 {
					 String key = it.next();
					 Row paramRow = new Row("IDMFDirectoryParams");
					 // Each parameter row takes DIRECTORY_ID from the directory row that is not
					 // yet stored, and both rows travel in the same DataObject to a single add
					 // call.
					 paramRow.set("DIRECTORY_ID",directoryRow.get("DIRECTORY_ID"));
					 paramRow.set("PARAM_NAME", key);
					 paramRow.set("PARAM_VALUE", directoryParams.get(key));
					 directoryDO.addRow(paramRow);
				 }
			 }
			 persistence.add(directoryDO);
			 // DIRECTORY_ID is read only after the add call.
			 resp.put("id", (Long) directoryRow.get("DIRECTORY_ID"));
		 }
		 catch (DataAccessException exception)
		 {
			logger.log(Level.SEVERE, "Exception occurred while adding a directory entry :: " + exception.getMessage(), exception);
		 }
		 return resp;
	 }
	 
	 /**
	  * Applies a JSON:API resource to an existing directory. The name is taken from attributes and
	  * the type id from relationships.directory-type.data.id. Every attribute key is then upserted
	  * as a parameter row, and all changes are written in one update call.
	  */
	 public static void updateDirectory(Long directoryId, JSONObject data)
	 {
		 try 
		 {
			 JSONObject attributes = data.getJSONObject("attributes");
			 JSONObject relationships = data.getJSONObject("relationships");
			 
			 ArrayList<String> tablesList = new ArrayList<String>();
			 tablesList.add("IDMFDirectories");
			 tablesList.add("IDMFDirectoryParams");
			 boolean[] isLeftJoins = new boolean[tablesList.size()];
			 Arrays.fill(isLeftJoins, true);
			 Criteria dirCrit = new Criteria(Column.getColumn("IDMFDirectories", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL);
			 SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, dirCrit);
			 DataObject directoriesDO = CommonUtil.getPersistence().get(query);
			 Row directoryRow = directoriesDO.getFirstRow("IDMFDirectories");
			 // optString gives an empty string when DIRECTORY_NAME is absent, so a missing name
			 // stores an empty name rather than keeping the old one.
			 String directoryName = attributes.optString("DIRECTORY_NAME").trim();		 
			 directoryRow.set("DIRECTORY_NAME", directoryName);
			 directoryRow.set("DIRECTORY_TYPE_ID",relationships.getJSONObject("directory-type").getJSONObject("data").getLong("id"));
			 directoriesDO.updateRow(directoryRow);	
			 
			 // Every attribute key, DIRECTORY_NAME included, is also stored as a parameter row
			 // under that name.
			 Iterator<String> it = attributes.keys();
			 while(it.hasNext()) 
			 {
				 String key = it.next();
				 // Matching on PARAM_NAME alone is enough because the DataObject holds only this
				 // directory's parameter rows.
				 Row pr = directoriesDO.getRow("IDMFDirectoryParams",  new Criteria(Column.getColumn("IDMFDirectoryParams", "PARAM_NAME"), key, QueryConstants.EQUAL));
				 if(pr == null) 
				 {
					 pr = new Row("IDMFDirectoryParams");
					 pr.set("DIRECTORY_ID",directoryRow.get("DIRECTORY_ID"));
					 pr.set("PARAM_NAME", key);
					 pr.set("PARAM_VALUE", attributes.get(key));
					 directoriesDO.addRow(pr);
				 }
				 else 
				 {
					 pr.set("PARAM_VALUE", attributes.get(key));
					
					 directoriesDO.updateRow(pr);
				 }
			 }
			 
			 // A single update writes the changed directory row, the changed parameters and the
			 // new parameter rows together.
			 CommonUtil.getPersistence().update(directoriesDO);	
		 }
		 catch (DataAccessException exception) 
		 {
			 logger.log(Level.SEVERE, exception.getMessage(), exception);
		 } 
		 catch (Exception exception) 
		 {
			 logger.log(Level.SEVERE, exception.getMessage(), exception);
		 }
		 
	 }  
	 
	 /**
	  * Returns the DIRECTORY_TYPE_ID column for the type whose TAG_NAME matches, cast to Long.
	  */
	 public static Long getDirectoryTypeIdByTagName(String tagName) 
	 {
		 return (Long) com.calvodex.ads.fw.common.db.DBUtil.getColumnValue("IDMFDirectoryTypes", "DIRECTORY_TYPE_ID", new Criteria(new Column("IDMFDirectoryTypes", "TAG_NAME"), tagName, QueryConstants.EQUAL));	
	 }
	 
	 /**
	  * Resolves the directory's type, creates its implementation and returns whatever that
	  * implementation reports. It returns null when the type is not found, because the attribute
	  * read then throws and is logged.
	  */
	 public static JSONObject getDirectoryDetails(Long directoryID) 
	 {	
		 JSONObject data = null;
		 try
		 {
			    JSONObject directoryTypeAttrs = getDirectoryTypeForDirectory(directoryID);
				IDMDirectory directoryImpl = (IDMDirectory) Class.forName(directoryTypeAttrs.getJSONObject("attributes").getString("IMPL_CLASS")).newInstance();	
				data = directoryImpl.getDirectoryDetails(directoryID);
		 }    
		 catch (Exception exception)
		 {
			logger.log(Level.SEVERE, " Exception :: ", exception);
		 }
		 return data;
	 }
	 
	 /**
	  * Returns the directory's parameters as a name-to-value object, or null when it has none or
	  * the lookup fails.
	  */
	 public static JSONObject getDirectoryParams(Long directoryID)
	 {
		 JSONObject directoryParams = null;
		 try
		 {
		    DataObject directoryParamDO = com.calvodex.ads.fw.common.db.DBUtil.getDataObject("IDMFDirectoryParams", "DIRECTORY_ID", directoryID);
			directoryParams = getDirectoryParams(directoryParamDO);
		 }    
		 catch (Exception exception)
		 {
			logger.log(Level.SEVERE, " Exception while getting DirectoryParams :: ", exception);
		 }
		 return directoryParams;
	 }
	 
	 /**
	  * Each PARAM_VALUE is cast to String. A non-string value throws, and the parameters collected
	  * up to that row are returned; an empty DataObject gives null rather than an empty object.
	  */
	 private static JSONObject getDirectoryParams(DataObject dataObject) 
	 {
		 JSONObject directoryParams = null;
		 try
		 {
		    if(!dataObject.isEmpty())
		    {
		    	directoryParams = new JSONObject();
		        Iterator<Row> directoryParamRows = dataObject.getRows("IDMFDirectoryParams");
	             while(directoryParamRows.hasNext())
		         {
		            Row paramRow = (Row) directoryParamRows.next();
		            String paramName = (String) paramRow.get("PARAM_NAME");
					 String paramValue = (String) paramRow.get("PARAM_VALUE");
					 directoryParams.put(paramName, paramValue);
		         }
		    }
		 }    
		 catch (Exception exception)
		 {
			logger.log(Level.SEVERE, " Exception while getting DirectoryParams :: ", exception);
		 }
		 return directoryParams;
	 }
	 
	 /**
	  * Returns the raw directory row with that name as JSON, the first row if there are
	  * duplicates, or null when none is found.
	  */
	 public static JSONObject getDirectoryDetails(String directoryName)
	 {
		 JSONObject directoryData = null;
		 try
		 {
			DataObject directoryDO = CommonUtil.getPersistence().get("IDMFDirectories", new Criteria(new Column("IDMFDirectories","DIRECTORY_NAME"), directoryName, QueryConstants.EQUAL)); 
		    if(!directoryDO.isEmpty())
		    {
		       Row directoryRow = directoryDO.getFirstRow("IDMFDirectories");
		       directoryData = DBUtil.getRowAsJSON(directoryRow);		     
		    }
		 }    
		 catch (Exception exception)
		 {
			logger.log(Level.SEVERE, "Exception while getting Directory :: ", exception);
		 }
		 return directoryData;
	 }
	 
	 /**
	  * Fills directoryAttrs in place from the newest sync record: SYNC_STATUS, a LAST_SYNC_TIME
	  * for finished states, and a LAST_SYNCHED_STATUS that is a bundle key, or an error array for
	  * failures with stored messages.
	  */
	 public static void getLastDirectorySyncDetails(Long directoryId, JSONObject directoryAttrs)
	 {
		 JSONObject lastSyncDetails = IDMDirectoryHandler.getLastDirectorySyncInfo(directoryId);
			if(lastSyncDetails == null)
			{
				try
				{
					// With no sync record, the directory is reported as configured with its
					// schedule not yet run.
					directoryAttrs.put("LAST_SYNCHED_STATUS", "idmf.directory_settings.directory.list.sync_status.config_complete_schedule_notrun");
				} catch(Exception exception)
				{
					logger.log(Level.SEVERE, exception.getMessage(), exception);
				}
			}
			else
			{
				try 
				{
					directoryAttrs.put("SYNC_STATUS", lastSyncDetails.get("SYNC_STATUS"));
					// getLong returns a primitive, so the Long constant is unboxed and compared by
					// value; a stored status of 2 equals FAILURE here.
					if(directoryAttrs.getLong("SYNC_STATUS") == IDMDirectoryHandler.SYNC_STATUS.FAILURE)
					{
						directoryAttrs.put("LAST_SYNC_TIME", IDMCommonUtil.convertDateToTimeZone((Long) lastSyncDetails.get("SYNC_START_TIME")));
						// SYNC_STATUS_MESSAGE holds a JSON array of bundle keys. A generic failure
						// error comes first, then one error per key, with the key's index as its
						// id. For example, two keys give three errors, the last two with ids "0"
						// and "1".
						if(lastSyncDetails.has("SYNC_STATUS_MESSAGE"))
						{
							JSONArray errorsArr = new JSONArray();
							errorsArr.put(JSONAPIUtil.getBaseErrorObject(I18N.getInstance().getBundle().getString("idmf.directory_settings.directory.list.sync_status.failure")));
							JSONArray errorsArray = new JSONArray(lastSyncDetails.getString("SYNC_STATUS_MESSAGE"));
							for(int i = 0; i < errorsArray.length(); i++)
							{
								errorsArr.put(JSONAPIUtil.getErrorObject(String.valueOf(i), I18N.getInstance().getBundle().getString(errorsArray.getString(i))));
							}							
							directoryAttrs.put("LAST_SYNCHED_STATUS", errorsArr);
						}
						else
						{
							directoryAttrs.put("LAST_SYNCHED_STATUS", "idmf.directory_settings.directory.list.sync_status.failure");
						}
					}
					else if(directoryAttrs.getLong("SYNC_STATUS") == IDMDirectoryHandler.SYNC_STATUS.INVALID_GRANT || directoryAttrs.getLong("SYNC_STATUS") == IDMDirectoryHandler.SYNC_STATUS.INVALID_SUBDOMAIN)
					{
						directoryAttrs.put("LAST_SYNC_TIME", IDMCommonUtil.convertDateToTimeZone((Long) lastSyncDetails.get("SYNC_START_TIME")));
						directoryAttrs.put("LAST_SYNCHED_STATUS", "idmf.directory_settings.directory.list.sync_status.invalid_grant");
					}
					else if(directoryAttrs.getLong("SYNC_STATUS") == IDMDirectoryHandler.SYNC_STATUS.QUEUED)
					{
						directoryAttrs.put("LAST_SYNCHED_STATUS", "idmf.directory_settings.directory.list.sync_status.queued");
					}
					else if(directoryAttrs.getLong("SYNC_STATUS") == IDMDirectoryHandler.SYNC_STATUS.RUNNING)
					{
						directoryAttrs.put("LAST_SYNCHED_STATUS", "idmf.directory_settings.directory.list.sync_status.running");
					}
					else
					{
						directoryAttrs.put("LAST_SYNC_TIME", IDMCommonUtil.convertDateToTimeZone((Long) lastSyncDetails.get("SYNC_START_TIME")));
						directoryAttrs.put("LAST_SYNCHED_STATUS", "idmf.directory_settings.directory.list.sync_status.success");
					}
				}
				catch (Exception exception)
				{
					logger.log(Level.SEVERE, exception.getMessage(), exception);
				}
			}
	 }
	 
	 /**
	  * Gives the localized display name of the directory's type and the DIRECTORY import type.
	  * Enum.valueOf throws if that constant does not exist, which would leave IMPORT_TYPE unset
	  * after logging.
	  */
	 public static JSONObject getImportDetailsForDirectory(Long directoryId)
	 {
		 JSONObject importDetails = new JSONObject();
		 try
		 {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			JSONObject directoryTypeAttrs = getDirectoryTypeForDirectory(directoryId);
			String directoryType = rb.getString(directoryTypeAttrs.getJSONObject("attributes").getString("TYPE_DISPLAY_NAME"));
			importDetails.put("DIRECTORY_TYPE", directoryType);
			importDetails.put("IMPORT_TYPE", IDMReportUtils.UserImportType.valueOf("DIRECTORY").toString());
		 }
		 catch (Exception exception)
		 {
			logger.log(Level.SEVERE, " Exception :: ", exception);
		 }

		 return importDetails;
	 }
	 
	 /**
	  * Returns the newest sync record for the directory as JSON, read through a raw connection, or
	  * null when there is none or the query fails.
	  */
	 public static JSONObject getLastDirectorySyncInfo(Long directoryId)
		{
			JSONObject lastSyncDetails = null;
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("IDMFDirectorySyncDetails"));
			query.addSelectColumn(Column.getColumn("IDMFDirectorySyncDetails", "*"));
			query.setCriteria(new Criteria(Column.getColumn("IDMFDirectorySyncDetails", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL));
			// Combined with the descending sort on SYNC_START_TIME below, the one-row range keeps
			// only the latest sync.
			query.setRange(new Range(1, 1));
			query.addSortColumn(new SortColumn(Column.getColumn("IDMFDirectorySyncDetails", "SYNC_START_TIME"), false));
			
			Connection connection = null;
			DataSet dataSet = null;
			try
			{
				RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query, connection);
				
				// At most one row comes back, so the loop runs at most once and lastSyncDetails
				// holds that row.
				while(dataSet.next())
				{
					lastSyncDetails = JSONUtil.datasetToJson(dataSet);
				}
			}
			catch(Exception ex)
			{	
				logger.log(Level.SEVERE, ex.getMessage(), ex);
			}
			finally
			{
				com.calvodex.ads.fw.common.db.DBUtil.safeClose(null, dataSet, null, null, connection);
			}
			
			return lastSyncDetails;
		}
	 
	 /**
	  * Hands the clearing of earlier sync data to the directory type's implementation; a failure
	  * to resolve the type or create the implementation is only logged.
	  */
	 public static void deletePreviousDirectorySyncData(Long directoryID) 
	 {
		 try 
		 {
			 JSONObject directoryTypeAttrs = getDirectoryTypeForDirectory(directoryID);
			 IDMDirectory directoryImpl = (IDMDirectory) Class.forName(directoryTypeAttrs.getJSONObject("attributes").getString("IMPL_CLASS")).newInstance();	
			 directoryImpl.deletePreviousDirectorySyncData(directoryID);
		 }
		 catch (Exception exception) 
		 {
			 logger.log(Level.SEVERE, exception.getMessage(), exception);
		 }
	 }
	 
	 /**
	  * Only inserts: each key becomes a new IDMFDataStoreParams row for the given data store, and
	  * existing rows are neither read nor changed. All rows are added in one call.
	  */
	 public static void updateDataStoreParams(Long authTokenID, JSONObject params)
	 {	
		 try 
		 {
			 DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			 Iterator<String> it = params.keys();
			 while(it.hasNext()) 
			 {
				 String key = it.next();
				 Row paramRow = new Row("IDMFDataStoreParams");
				 paramRow.set("DATASTORE_ID",authTokenID);
				 paramRow.set("PARAM_NAME", key);
				 paramRow.set("PARAM_VALUE", params.get(key));
				 dataObject.addRow(paramRow);
			 }
			 CommonUtil.getPersistence().add(dataObject);
		 }
		 catch (Exception exception)
		 {
			 logger.log(Level.SEVERE, exception.getMessage(), exception);
		 }
	 }
	 
	 /**
	  * Builds an equality criterion on IDMFDataStore.DATASTORE_TYPE for callers to combine with
	  * their own queries.
	  */
	 public static Criteria getDatastoreTypeCrit(String typeHandler) 
	 {
		 return (new Criteria(Column.getColumn("IDMFDataStore", "DATASTORE_TYPE"), typeHandler, QueryConstants.EQUAL));
	 }
	 
	 public static JSONObject getDataStoreParams(Long dataStoreID)
	 {
		 return getDataStoreParams(dataStoreID, null);
	 }
	 
	 /**
	  * Returns the data store's parameters as a name-to-value object; a non-null paramName narrows
	  * the result to that one name. It returns an empty object when nothing matches or a failure
	  * is logged.
	  */
	 public static JSONObject getDataStoreParams(Long dataStoreID, String paramName) 
	 {
		 JSONObject dataStoreParams = new JSONObject();
		 try 
		 {
			 Criteria cri = new Criteria(Column.getColumn("IDMFDataStoreParams", "DATASTORE_ID"), dataStoreID, QueryConstants.EQUAL);
			 if (paramName != null) 
			 {
				 Criteria keyCrit = new Criteria(Column.getColumn("IDMFDataStoreParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
				 cri = keyCrit.and(cri);
			 }
			 DataObject dataObject = CommonUtil.getPersistence().get("IDMFDataStoreParams", cri);
			
			 if (dataObject.containsTable("IDMFDataStoreParams")) 
			 {
				 Iterator<Row> it = dataObject.getRows("IDMFDataStoreParams");
				 while(it.hasNext()) 
				 {
					 Row row = it.next();
					 String cParamName = (String) row.get("PARAM_NAME");
					 dataStoreParams.put(cParamName, row.get("PARAM_VALUE"));
				 }
			 }
		 }
		 catch (Exception exception)
		 {
			 logger.log(Level.SEVERE, exception.getMessage(), exception);
		 }
		 return dataStoreParams;
	 }
	 
	 /**
	  * Looks up the data store by UNIQUE_ID. An empty or null STATUS means usable, and gives a
	  * resource reporting whether a CODE has arrived. Any other STATUS is treated as a bundle key
	  * and returned as an "errors" array. With no matching row the result is an empty object.
	  */
	 public static JSONObject getAuthToken(String id, String type)
	 {
		 JSONObject authToken = new JSONObject();
		 try
		 {
		    DataObject authTokenDO = com.calvodex.ads.fw.common.db.DBUtil.getDataObject("IDMFDataStore", "UNIQUE_ID",id);
		    if(authTokenDO.containsTable("IDMFDataStore"))
		    {
		       Row authTokenRow = authTokenDO.getFirstRow("IDMFDataStore");
		       String status = (String) authTokenRow.get("STATUS");
		       if(status == null || status.length() <= 0)
		       {
		    	   JSONObject authTokenAttrs = new JSONObject();
		    	   authTokenAttrs.put("IS_CODE_RECEIVED", authTokenRow.get("CODE") != null);    	   
		    	   authToken.put("id", id);
		    	   authToken.put("type", type);
		    	   authToken.put("attributes", authTokenAttrs); 
		       }
		       else
		       {
		    	   JSONArray errors = new JSONArray();
		    	   errors.put(JSONAPIUtil.getBaseErrorObject(I18N.getInstance().getBundle().getString(status)));	    	   	   
		    	   authToken.put("errors", errors);
		       }
		    }
		 }
		 catch(Exception e)
		 {	
			 logger.log(Level.SEVERE, "Error occurred while getting auth token details :: "+e.getMessage(), e); 
		 }
		 return authToken;
	 }
	 
	 
	 /**
	  * The "state" value of the request is used as the data store's UNIQUE_ID. Its DATASTORE_TYPE
	  * is then matched to a directory type's TAG_NAME, whose implementation must be an
	  * IDMCloudDirectory and receives the whole request to store the token.
	  */
	 public static void updateAuthToken(JSONObject request) 
	 {
		 try 
		 {
			 String id = request.getString("state");
			 DataObject dataObject = com.calvodex.ads.fw.common.db.DBUtil.getDataObject("IDMFDataStore", "UNIQUE_ID", id);
			 if(!dataObject.isEmpty()) 
			 {	
				 Row row = dataObject.getFirstRow("IDMFDataStore");
				 String dataStoreType = row.get("DATASTORE_TYPE").toString();
				 JSONObject directoryTypeInfo = getDirectoryTypeDetailsForTagName(dataStoreType);
				 JSONObject typeAttrs = directoryTypeInfo.getJSONObject("attributes");
				 IDMCloudDirectory directoryImpl = (IDMCloudDirectory) Class.forName(typeAttrs.getString("IMPL_CLASS")).newInstance();
				 directoryImpl.updateToken(request);
			 }
		 }
		 catch (Exception exception)
		 {
			 logger.log(Level.SEVERE, " Exception :: ", exception);
		 }
	 }
	 
	 /**
	  * Deletes only the IDMFDirectories row through the persistence layer; this method does not
	  * touch scheduler entries, which deleteScheduler handles.
	  */
	 public static void deleteDirectory(Long directoryID)
	 {
		 try 
		 {
			 DataObject dirDO = com.calvodex.ads.fw.common.db.DBUtil.getDataObject("IDMFDirectories", "DIRECTORY_ID", directoryID);
			 Row dirRow = dirDO.getFirstRow("IDMFDirectories");
			 CommonUtil.getPersistence().delete(dirRow);
		 }
		 catch (Exception exception) 
		 {
			 logger.log(Level.SEVERE, exception.getMessage(), exception);
		 }
	 }
	 
	 /**
	  * Returns the IDMFDirectoryScheduler rows for a scheduler config id, or null when the lookup
	  * throws.
	  */
	 public static DataObject getSchedulerDataObject(Long scheduleId)
	 {
		 DataObject jobDataObject = null;
		 try
		 {    
		    jobDataObject = com.calvodex.ads.fw.common.db.DBUtil.getDataObject("IDMFDirectoryScheduler", "SCHEDULER_CONFIG_ID", scheduleId);
		 }    
		 catch (Exception exception)
		 {
			logger.log( Level.SEVERE, " Exception :: ", exception);             
		 }
		 return jobDataObject;
	 }
	 
	 /**
	  * Returns the directory's DAILY scheduler: the IDMFSchedulerConfig row converted to JSON,
	  * then the IDMFDirectoryScheduler row converted with that JSON passed in, so callers can read
	  * SCHEDULER_CONFIG_ID from the result. It returns null when either table has no row or a
	  * failure is logged.
	  */
	 public static JSONObject getSchedulerConfig(Long directoryID)
	 {
		 JSONObject scheduleConfig = null;
		 try
		 {    
		    logger.log(Level.INFO, "Fetching Scheduler Config details of directory - {0}", new Object[]{directoryID});
	        List<String> tableList = new ArrayList<String>();
	        tableList.add("IDMFSchedulerConfig");	   
	        tableList.add("IDMFDirectoryScheduler");
	        
		    Criteria cri = new Criteria(Column.getColumn("IDMFDirectoryScheduler", "DIRECTORY_ID"), directoryID, QueryConstants.EQUAL);
		    // Only DAILY schedulers match, so other scheduler types linked to the directory are
		    // ignored.
		    cri = cri.and(new Criteria(Column.getColumn("IDMFSchedulerConfig", "SCHEDULER_TYPE"), IDMSchedulerHandler.SCHEDULER_TYPE.DAILY.getSchedulerTypeId(), QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(tableList, cri);
			
			if(dataObject.containsTable("IDMFSchedulerConfig") && dataObject.containsTable("IDMFDirectoryScheduler"))
	        {
	            Row schedulerConfigRow = dataObject.getFirstRow("IDMFSchedulerConfig");
	            scheduleConfig = DBUtil.getRowAsJSON(schedulerConfigRow);				
				
				Row directorySchedulerRow = dataObject.getFirstRow("IDMFDirectoryScheduler");		
	            scheduleConfig = DBUtil.getRowAsJSON(directorySchedulerRow, scheduleConfig);				

	        }
	        else
	        {
	            logger.log(Level.INFO, "No Scheduler Config details available for directory - {0}", new Object[]{directoryID});
	        }
		 }    
		 catch (Exception exception)
		 {
			logger.log(Level.SEVERE, " Exception :: ", exception);
			
		 }
		 return  scheduleConfig;
	 }
	 
	 /**
	  * With an enabled license scheduler config, FILTER_PARAMS is parsed and licenses are first
	  * removed for the UNMANAGE_LICENSE entries, then assigned for the MANAGE_LICENSE entries.
	  * Without a config, or when it is disabled, licenses are assigned with a null filter. Only
	  * JSONException is caught here.
	  */
	 public static void applyManageLicenseCriteria(Long directoryID, Long scheduleConfigID) 
	 {
		JSONObject directoryLicenseSchedulerConfig = IDMLicenseHandler.getLicenseSchedulerConfig(directoryID);
		 try
		 {
			 if (directoryLicenseSchedulerConfig != null && directoryLicenseSchedulerConfig.getBoolean("IS_ENABLED"))
			 {
			    JSONObject licenseFilter = new JSONObject(directoryLicenseSchedulerConfig.getString("FILTER_PARAMS"));
			    if (licenseFilter.has("UNMANAGE_LICENSE"))
			    {
			       IDMDirectoryUtils.unassignLicense(directoryID, licenseFilter.getJSONArray("UNMANAGE_LICENSE"));
			    }
				if (licenseFilter.has("MANAGE_LICENSE"))
				{
					IDMDirectoryUtils.assignLicense(directoryID, scheduleConfigID, licenseFilter.getJSONArray("MANAGE_LICENSE"));
				}
			 }
			 else
			 {
				 IDMDirectoryUtils.assignLicense(directoryID, scheduleConfigID, null);
			 }
		 }
		 catch (JSONException e)
		 {
			 logger.log(Level.SEVERE, e.getMessage(), e);
		 }
	}
	 
	 /**
	  * Converts the JSON into an IDMFDirectoryScheduler row, stores it and returns the row object,
	  * which has been through the add call; failures are thrown to the caller.
	  */
	 public static Row addDirectorySchedulerEntry(JSONObject schedulerConfig) throws DataAccessException
	 {
		 Persistence persistence = CommonUtil.getPersistence();
		 DataObject schedulerDO = persistence.constructDataObject();       
		 Row schedulerRow = JSONUtil.convertJSONToRow("IDMFDirectoryScheduler", schedulerConfig);
		 schedulerDO.addRow(schedulerRow);    
		 persistence.add(schedulerDO);
		 return schedulerRow;
	 }
	 
	 /**
	  * Inserts one IDMFDirectorySyncDetails row built from the JSON and returns it; failures are
	  * thrown, not logged.
	  */
	 public static Row addDirectorySyncDetailsEntry(JSONObject syncDetails) throws DataAccessException
	 {
		 Persistence persistence = CommonUtil.getPersistence();
		 DataObject syncDetailsDO = persistence.constructDataObject();       
		 Row syncDetailsRow = JSONUtil.convertJSONToRow("IDMFDirectorySyncDetails", syncDetails);
		 syncDetailsDO.addRow(syncDetailsRow);    
		 persistence.add(syncDetailsDO);
		 return syncDetailsRow;
	 }
	 
	 /**
	  * Marks the start of a sync for a schedule. A QUEUED record for that schedule is updated in
	  * place with the new status and start time. Without one, a new record is created with
	  * schedule, directory and sync type copied from the scheduler row. The DataObject is returned
	  * so updateSyncProps can close the same row, and it is null only when the lookup itself
	  * fails.
	  */
	 public static DataObject updateSyncDetails(Row schedulerRow, Long syncStatus, Long syncStartTime)
	 {
		 DataObject syncDataObject = null;
		 try
		 {
		    Criteria cri = new Criteria(Column.getColumn("IDMFDirectorySyncDetails", "SCHEDULE_ID"), schedulerRow.get("SCHEDULER_CONFIG_ID"), QueryConstants.EQUAL);
		    cri = cri.and(new Criteria(Column.getColumn("IDMFDirectorySyncDetails", "SYNC_STATUS"), IDMDirectoryHandler.SYNC_STATUS.QUEUED, QueryConstants.EQUAL));	
		    syncDataObject = CommonUtil.getPersistence().get("IDMFDirectorySyncDetails", cri);
		    Row syncDetailsRow = syncDataObject.containsTable("IDMFDirectorySyncDetails") ? syncDataObject.getFirstRow("IDMFDirectorySyncDetails") : null;
		    if (syncDetailsRow != null)
		    {
		       syncDetailsRow.set("SYNC_STATUS", syncStatus);
		       syncDetailsRow.set("SYNC_START_TIME", syncStartTime);
		       syncDataObject.updateRow(syncDetailsRow);
		    } 
		    else
		    {
		       syncDetailsRow = new Row("IDMFDirectorySyncDetails");
		       syncDetailsRow.set("SCHEDULE_ID", schedulerRow.get("SCHEDULER_CONFIG_ID"));
		       syncDetailsRow.set("DIRECTORY_ID", schedulerRow.get("DIRECTORY_ID"));
		       syncDetailsRow.set("SYNC_TYPE", schedulerRow.get("SYNC_TYPE"));
		       syncDetailsRow.set("SYNC_STATUS", syncStatus);
		       syncDetailsRow.set("SYNC_START_TIME", syncStartTime);
		       syncDataObject.addRow(syncDetailsRow);
		    }
		    // A single update call writes either the changed row or the newly added one.
		    CommonUtil.getPersistence().update(syncDataObject);
		 }
		 catch (Exception exception)
		 {
			logger.log(Level.SEVERE, " Exception :: ", exception);
		 }
		 return syncDataObject;
	 }
	 
	 /**
	  * Closes a sync record. Any status other than FAILURE becomes SUCCESS, so RUNNING turns into
	  * SUCCESS while FAILURE stays as it is, and the end time is set. The row must belong to the
	  * given DataObject, as returned by updateSyncDetails, for the update to write it.
	  */
	 public static void updateSyncProps(DataObject syncDataObject, Row syncDetailsRow, Long syncEndTime)
	 {
		 try
		 {
		    if(!syncDetailsRow.get("SYNC_STATUS").equals(IDMDirectoryHandler.SYNC_STATUS.FAILURE))
		    {
			       syncDetailsRow.set("SYNC_STATUS", IDMDirectoryHandler.SYNC_STATUS.SUCCESS);
		    }
		    syncDetailsRow.set("SYNC_END_TIME", syncEndTime);
		    syncDataObject.updateRow(syncDetailsRow);
	        CommonUtil.getPersistence().update(syncDataObject);
		 }
		 catch (Exception exception)
		 {
			 logger.log(Level.SEVERE, " Exception :: ", exception);
		 }
	 }
	 
	 /**
	  * Returns the data store with that UNIQUE_ID together with its parameter rows, using left
	  * joins; failures are thrown to the caller.
	  */
	 public static DataObject getDataStoreDataObject(String id) throws DataAccessException
	 {
		 ArrayList<String> tablesList = new ArrayList<String>();
		 tablesList.add("IDMFDataStore");
		 tablesList.add("IDMFDataStoreParams");
		 boolean[] isLeftJoins = new boolean[tablesList.size()];
		 Arrays.fill(isLeftJoins, true);
		 SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, new Criteria(Column.getColumn("IDMFDataStore", "UNIQUE_ID"), id, QueryConstants.EQUAL));
		 return CommonUtil.getPersistence().get(query);
	 }
	 
	 /**
	  * Builds a REST URL from the named path's base URL and path strings, and fills the caller's
	  * headers and params from the path's parameter rows. params receives flat name and value
	  * pairs, for example [a, 1, b, 2] for two query parameters. Rows of any other parameter type
	  * are ignored.
	  */
	 public static String getRestApiURL(String restApiName, JSONObject headers, ArrayList<String> params)
	 {
		String restApiEndPointURL = null;
		String restApiURLPath = null;
		try
		{
	       SelectQuery restAPIURLPathsQuery = new SelectQueryImpl(Table.getTable("IDMFExternalRestAPIURLPaths"));
		   restAPIURLPathsQuery.addJoin(new Join("IDMFExternalRestAPIURLPaths", "IDMFExternalRestAPIURLs", new String[]{ "REST_API_URL_ID" }, new String[]{ "REST_API_URL_ID" }, 2));
		   restAPIURLPathsQuery.setCriteria(new Criteria(Column.getColumn("IDMFExternalRestAPIURLPaths", "REST_API_URL_PATH_NAME"), restApiName, QueryConstants.EQUAL));
		   restAPIURLPathsQuery.addSelectColumn(Column.getColumn("IDMFExternalRestAPIURLs", "*"));
		   restAPIURLPathsQuery.addSelectColumn(Column.getColumn("IDMFExternalRestAPIURLPaths", "*"));
		   DataObject restApiDataObject = CommonUtil.getPersistence().get(restAPIURLPathsQuery);
		   // Uses the first row of each table, so one path name is expected to resolve to a single
		   // base URL and path.
		   Row endPointRow = restApiDataObject.getFirstRow("IDMFExternalRestAPIURLs");
		   Row pathRow = restApiDataObject.getFirstRow("IDMFExternalRestAPIURLPaths");
		   restApiEndPointURL = (String) endPointRow.get("REST_API_URL_BASE_PATH");
		   restApiURLPath = (String) pathRow.get("REST_API_URL_PATH");
		   DataObject restApiParamsDataObject = com.calvodex.ads.fw.common.db.DBUtil.getDataObject("IDMFExternalRestAPIURLPathParams", "REST_API_URL_PATH_ID", pathRow.get("REST_API_URL_PATH_ID"));
		   if(restApiParamsDataObject.containsTable("IDMFExternalRestAPIURLPathParams"))
		   {
		      Iterator paramsItr = restApiParamsDataObject.getRows("IDMFExternalRestAPIURLPathParams");
		      while(paramsItr.hasNext())
		      {
		    	  Row paramRow = (Row) paramsItr.next();
		    	  // type 1 goes to the request headers, type 2 to the query parameters
		    	  if(((Long)paramRow.get("PATH_PARAM_TYPE")) == 1l)
		    	  {
		    		  headers.put((String)paramRow.get("PATH_PARAM_NAME"), paramRow.get("PATH_PARAM_VALUE"));
		    	  }
		    	  else if(((Long)paramRow.get("PATH_PARAM_TYPE")) == 2l)
		    	  {
		    		  // Name and value are appended as two consecutive list entries rather than as
		    		  // one pair object, so readers must step through the list in twos.
		    		  params.add((String)paramRow.get("PATH_PARAM_NAME"));
		    		  params.add((String)paramRow.get("PATH_PARAM_VALUE"));
		    	  }
		      }
		   }
		}
		catch(Exception e)
		{
		   logger.log(Level.SEVERE, "Error occurred while getting rest api details :: "+e.getMessage(), e);
		} 
		return restApiEndPointURL+restApiURLPath;
	 }
	 
	 /**
	  * Each key of data names a column of objRow, and its value must be an object whose
	  * DIRECTORY_COLUMN_VALUE is stored. For example, {"NAME": {"DIRECTORY_COLUMN_VALUE": "x"}}
	  * sets NAME to "x". JSONObject.NULL becomes Java null; a value that is not an object throws.
	  */
	 public static void objectsToRows(JSONObject data, Row objRow) throws Exception
	 {
		Iterator<String> itr = data.keys();
		while(itr.hasNext())
		{
			String key = itr.next();
			JSONObject value = data.getJSONObject(key);
			Object columnValue = (value.get("DIRECTORY_COLUMN_VALUE") != JSONObject.NULL) ? value.get("DIRECTORY_COLUMN_VALUE") : null;
			objRow.set(key, columnValue);
		}
	}
	 
	 /**
	  * Sets up daily sync for a directory. A DAILY scheduler config entry is created and linked to
	  * the directory as a FULL_SYNC scheduler. Its new SCHEDULER_CONFIG_ID is written back into
	  * the caller's schedulerConfig, which is then used to create the calendar schedule. The id
	  * must be in place before createCalendarScheduler runs.
	  */
	 public static void addScheduler(Long directoryID, JSONObject schedulerConfig)
	 {
		 try
		 {
			 JSONObject schedulerConfigValues = new JSONObject();
			 schedulerConfigValues.put("SCHEDULER_NAME", schedulerConfig.getString("SCHEDULER_NAME"));
			 schedulerConfigValues.put("SCHEDULER_CLASS_NAME", schedulerConfig.getString("SCHEDULER_CLASS_NAME"));
			 schedulerConfigValues.put("SCHEDULER_TYPE", IDMSchedulerHandler.SCHEDULER_TYPE.DAILY.getSchedulerTypeId());
			 Row schedulerConfigRow = IDMSchedulerHandler.addSchedulerConfigEntry(schedulerConfigValues);
			 
			 JSONObject directorySchedulerConfigValues = new JSONObject();
			 directorySchedulerConfigValues.put("DIRECTORY_ID", directoryID);
			 directorySchedulerConfigValues.put("SCHEDULER_CONFIG_ID", schedulerConfigRow.get("SCHEDULER_CONFIG_ID"));
			 directorySchedulerConfigValues.put("SYNC_TYPE", IDMDirectoryHandler.SYNC_TYPE.FULL_SYNC);
			 addDirectorySchedulerEntry(directorySchedulerConfigValues);
			 Long scheduleConfigID = (Long) schedulerConfigRow.get("SCHEDULER_CONFIG_ID");
			 schedulerConfig.put("SCHEDULER_CONFIG_ID", scheduleConfigID);
			
			 IDMSchedulerHandler.createCalendarScheduler(schedulerConfig);	
		 }
		 catch(Exception e)
		 {	
			 logger.log(Level.SEVERE, e.getMessage(), e);
		 }
	 }
	 
	 /**
	  * Deletes the directory's daily IDMFSchedulerConfig row by its id, then asks the scheduler
	  * handler to remove the schedule itself.
	  */
	 public static void deleteScheduler(Long directoryID)
	 {
		 try
		 {
		   JSONObject schedulerConfig = getSchedulerConfig(directoryID);
		   Long schedulerConfigID = schedulerConfig.getLong("SCHEDULER_CONFIG_ID");
		   CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("IDMFSchedulerConfig", "SCHEDULER_CONFIG_ID"), schedulerConfigID, QueryConstants.EQUAL));
		   IDMSchedulerHandler.deleteScheduler(schedulerConfigID);
		 } 
		 catch(Exception e)
		 {	
			 logger.log(Level.SEVERE, e.getMessage(), e);
		 }
	 }
	 
	 /**
	  * Reports true only when the latest sync record of the directory is QUEUED or RUNNING; false
	  * when it is in another state or the lookup fails.
	  */
	 public static boolean isSyncRunningForDirectory(Long directoryID)
	 {
		 boolean isRunning = false;
		 try
		 {
		    DataObject dataObject = getRunningSyncDetailsDOForDirectory(directoryID);
		    if(dataObject != null)
		    {
		       isRunning = true;
		    }      
		    else
		    {
		       isRunning = false;
		    }
		 } 
		 catch(Exception e)
		 {	
			 logger.log(Level.SEVERE, e.getMessage(), e);
		 }	   
		 return isRunning;
	 }
	 
	 /**
	  * Fetches the newest sync record and returns its DataObject only while that record is QUEUED
	  * or RUNNING, otherwise null; a finished older sync never counts because only the latest row
	  * is checked.
	  */
	 public static DataObject getRunningSyncDetailsDOForDirectory(Long directoryID)
	 {
		 DataObject dataObject = null;
		 try
		 {
			 Criteria schedulerCrit = new Criteria(Column.getColumn("IDMFDirectorySyncDetails", "DIRECTORY_ID"), directoryID, QueryConstants.EQUAL);
			 SelectQuery query = new SelectQueryImpl(Table.getTable("IDMFDirectorySyncDetails"));
			 query.addSelectColumn(Column.getColumn("IDMFDirectorySyncDetails", "*"));
			 query.setCriteria(schedulerCrit);
			 query.setRange(new Range(1, 1));
			 query.addSortColumn(new SortColumn(Column.getColumn("IDMFDirectorySyncDetails", "SYNC_START_TIME"), false));
			 
			 dataObject = CommonUtil.getPersistence().get(query);   
			 JSONObject scheudlerDetails = DBUtil.getRowAsJSON(dataObject.getFirstRow("IDMFDirectorySyncDetails"));
			 if(!(scheudlerDetails.getLong("SYNC_STATUS") == IDMDirectoryHandler.SYNC_STATUS.QUEUED || scheudlerDetails.getLong("SYNC_STATUS") == IDMDirectoryHandler.SYNC_STATUS.RUNNING))
			 {
			    dataObject = null;
			 }			 
		 } 
		 catch(Exception e)
		 {	
			 logger.log(Level.SEVERE, e.getMessage(), e);
		 }	   
		 return dataObject;
	 }
	 
	 /**
	  * Loads the directory's daily scheduler config, sets HOURS and MINUTES from the given strings
	  * with the DAILY type, and passes it to the scheduler handler under its SCHEDULER_CONFIG_ID.
	  */
	 public static void updateScheduler(Long directoryID, String dailySyncHour, String dailySyncMin)
	 {
		 try
		 {
			JSONObject schedulerConfig = getSchedulerConfig(directoryID);
			schedulerConfig.put("HOURS", dailySyncHour)
			               .put("MINUTES", dailySyncMin)
			               .put("SCHEDULER_TYPE", IDMSchedulerHandler.SCHEDULER_TYPE.DAILY.getSchedulerTypeId());
			IDMSchedulerHandler.updateScheduler(schedulerConfig.getLong("SCHEDULER_CONFIG_ID"), schedulerConfig);
		 } 
		 catch(Exception e)
		 {	
			 logger.log(Level.SEVERE, e.getMessage(), e);
		 } 
	 }
     	 
}
