/*
 * Serves table column structures and table properties for client tables. Each structure is built
 * by a handler class named in the ElaEmberTableDetails table and kept in two static maps keyed by
 * the identifier's unique id: one holds the loaded details JSON, the other the handler instances.
 * A request reaches getTableDetailsFromCache, which on a miss, or when LOAD_STRUCTURE_FROM_DB is
 * true, calls collectEmberTableDetails under the write lock; that in turn calls
 * getBaseStructureForTable to create or reuse the handler and ask it for the structure. The public
 * getters then pick column_properties or table_properties out of those details, and column entries
 * get DISPLAY_NAME filled from the locale bundle.
 */
package com.calvodex.ela.server.common.client.structure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientTableStructure {

	/**
	 * Details JSON per unique id, holding at least the column_properties and table_properties
	 * objects read by the getters below.
	 */
	private static final Map<String,JSONObject> TABLESTRUCTURE_CACHE= new ConcurrentHashMap<>();
	/**
	 * Handler instance per unique id, reused for later builds and for per-request modifications in
	 * getTableStructure.
	 */
	private static final Map<String, ClientStructureModel> TABLE_STRUCTURE_MODEL_CONTAINER = new ConcurrentHashMap<>();
	
	public static final String PSEUDO_COLUMNS = "pseudo_columns";
	public static final String ORIGINAL_COLUMNS = "original_columns";
	public static final String COLUMN_PROPERTIES = "column_properties";
	public static final String TABLE_PROPERTIES = "table_properties";
	
	
	public static final String COLUMN_DEFINITION = "COLUMNDEFINITION";
	public static final String CUSTOM_COLUMNS = "CUSTOMCOLUMNS";
	public static final String TABLE_ID = "TABLE_ID";
	/**
	 * Fair lock: getTableDetailsFromCache takes the read lock around cache lookups and
	 * collectEmberTableDetails holds the write lock for a whole build, so lookups wait while any
	 * structure is being built.
	 */
	private static final ReadWriteLock RWLOCK = new ReentrantReadWriteLock(true);
	
	static
	{
		// Runs once when the class loads; on servers not reported as Windows it rewrites the
		// stored display type of the NEXT_SCAN_TIME column.
		if(!ServerDetailsBean.getInstance().isWindows())
			updateWindowsDependentColumns();
	}
	/**
	 * Returns the table structure with locale translated column names.
	 * <pre>
	 * Format of the Structure
	 * 			{
	 * 				"TABLE_ID":${tableID}
	 * 				"structure":
	 * 				{
	 * 					"COLUMNDEFINITION": [],
	 * 					...
	 *  			}
	 * 		}
	 * </pre>
	 */
	public static JSONObject getTableStructure(TableUniqueIdentifier tableIdentifier) {
		JSONObject tableStructureJsonObject = new JSONObject();
		try {
			JSONObject structure = getColumnConfigurationFromCache(tableIdentifier);
			//Since we are handling the structure in the clone, the main structure should be avoided
			structure = new JSONObject(structure.toString());
			// No handler is stored when LOAD_STRUCTURE_FROM_DB is true, so in that case the
			// structure is returned without handler modifications or filters.
			ClientStructureModel model = TABLE_STRUCTURE_MODEL_CONTAINER.get(tableIdentifier.getUniqueId());
			if(model != null) {
				model.handleStructureModifications(tableIdentifier,structure);
				model.retrieveTableFilter(tableIdentifier,structure);
			}
			tableStructureJsonObject.put(TABLE_ID, tableIdentifier.getTableId());
			getLocaleTranslatedColumns(structure, tableIdentifier.getLocale());
			tableStructureJsonObject.put("structure", structure);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return tableStructureJsonObject;
	}
	
	/**
	 * This method is used to get the columndefinition from the TableStructure
	 * @param tableIdentifier
	 * @return
	 * @throws BaseStatusCode
	 */
	public static JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode 
	{
		JSONObject structure = getColumnConfigurationFromCache(tableIdentifier);
		// No copy is made here, so DISPLAY_NAME values are written into the cached structure
		// itself.
		getLocaleTranslatedColumns(structure, tableIdentifier.getLocale());
		try {
			// isNull is true both for a missing key and for a JSON null, and either case returns
			// null.
			if(structure.isNull(COLUMN_DEFINITION)) 
			{
				return null;
			}
			else {
				return structure.getJSONArray(COLUMN_DEFINITION);
			}
		}
		catch(Exception exp)
		{
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}
	
	public static JSONObject getTableProperties(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
	{
		JSONObject tableProperties = new JSONObject();
		try
		{
			JSONObject tableCache = getTableDetailsFromCache(tableIdentifier);
			// getJSONObject throws when table_properties is missing or not an object, which is
			// reported as status 7427.
			tableProperties = tableCache.getJSONObject(TABLE_PROPERTIES);
			return tableProperties;
		}
		catch (JSONException exp) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		
	}
	
	/**
	 * This method is used to remove the tablestructure from the cache based on the table identifier
	 * @param tableIdentifier
	 */
	public static void removeTableStructureFromCache(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
		// Only the details entry is dropped; the handler stays in the model container and is
		// reused on the next build.
		TABLESTRUCTURE_CACHE.remove(tableIdentifier.getUniqueId());
	}
	
	public static void removeTableStructureFromCache(String uniqueID) throws BaseStatusCode {
		TABLESTRUCTURE_CACHE.remove(uniqueID);
	}
	
	/**
	 * This method is used to clear all the cache
	 */
	public static void clearAllCache()
	{
		// Handler instances are kept; only the cached details are cleared.
		TABLESTRUCTURE_CACHE.clear();
	}
	
	/**
	 * This method is used to get the functional implementation file for user specific customizations
	 * @param tableIdentifier
	 * @return
	 */
	public static String getStructureHandler(TableUniqueIdentifier tableIdentifier) 
	{
		try
		{
			// Looks up the row for this table id; any failure, such as the query throwing or no
			// row being there, ends in the catch and returns null.
			Criteria parent = new Criteria(Column.getColumn("ElaEmberTableDetails", "TABLEID"), tableIdentifier.getTableId(), 0);
			SelectQueryImpl tableDetailsQuery = new SelectQueryImpl(Table.getTable("ElaEmberTableDetails"));
			tableDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
			tableDetailsQuery.setCriteria(parent);
			DataObject dobj = PersistenceDBUtil.getPersistence().get(tableDetailsQuery);
			Row row = dobj.getFirstRow("ElaEmberTableDetails");
			return (String)row.get("STRUCTURE_HANDLER_CLASS");
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		return null;
	}

	private static JSONObject getBaseStructureForTable(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
	{
		ClientStructureModel model = null;
		// A new handler is created when none is stored for this unique id, or whenever the request
		// forces a load from the database.
		if(TABLE_STRUCTURE_MODEL_CONTAINER.get(tableIdentifier.getUniqueId()) == null || tableIdentifier.getRequest().optBoolean("LOAD_STRUCTURE_FROM_DB",false))
		{
			String structureHandler = getStructureHandler(tableIdentifier);
			WhitelistedReflectionHandler dynamicClass = new WhitelistedReflectionHandler();
			// A table with no handler class configured cannot be built, so status 7427 is thrown.
			if (structureHandler ==  null) 
			{
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			try
			{
				// The class is loaded through WhitelistedReflectionHandler with the
				// BaseTableStructure and ClientStructureModel type names passed alongside the
				// configured name; any load or instantiation failure becomes status 7427.
				dynamicClass.forName(structureHandler,BaseTableStructure.class.getName(), ClientStructureModel.class.getName());
				model = (ClientStructureModel) dynamicClass.newInstance();
				// A forced load builds a one-off handler that is not stored, so cached requests
				// keep their existing handler.
				if(!tableIdentifier.getRequest().optBoolean("LOAD_STRUCTURE_FROM_DB",false))
					TABLE_STRUCTURE_MODEL_CONTAINER.put(tableIdentifier.getUniqueId(), model);
			}
			catch (Exception exp) {
				throw BaseStatusCode.getBaseStatusCode(7427);

			}
		}
		else
			model = TABLE_STRUCTURE_MODEL_CONTAINER.get(tableIdentifier.getUniqueId());
		
		return model.retrieveStructure(tableIdentifier);
	}
	
	private static JSONObject getColumnConfigurationFromCache(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
	{
		JSONObject structure=new JSONObject();
		try
		{
			JSONObject tableCache = getTableDetailsFromCache(tableIdentifier);
			structure = tableCache.getJSONObject(COLUMN_PROPERTIES);
			return structure;
		}
		catch (JSONException exp) 
		{
			throw BaseStatusCode.getBaseStatusCode(7427);
		}	
	}
	
	private static JSONObject getTableDetailsFromCache(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
	{
		JSONObject tableDetails = new JSONObject();
		// Rebuilds on a miss or a forced load; a forced result is returned without being stored,
		// so the next normal request still sees the earlier cached details.
		if(TABLESTRUCTURE_CACHE.get(tableIdentifier.getUniqueId()) == null || tableIdentifier.getRequest().optBoolean("LOAD_STRUCTURE_FROM_DB",false))
		{
			tableDetails = collectEmberTableDetails(tableIdentifier);
			if(!tableIdentifier.getRequest().optBoolean("LOAD_STRUCTURE_FROM_DB", false))
				TABLESTRUCTURE_CACHE.put(tableIdentifier.getUniqueId(), tableDetails);
		}
		else
		{
			// Cached hits are read under the read lock so they cannot overlap a build holding the
			// write lock.
			RWLOCK.readLock().lock();
			try
			{
				tableDetails = TABLESTRUCTURE_CACHE.get(tableIdentifier.getUniqueId());
			}
			finally
			{
				RWLOCK.readLock().unlock();
			}
			
			
		}			
		return tableDetails;
	}
	private static JSONObject collectEmberTableDetails(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
	{
		// The write lock is held across the whole handler call and released in finally even when a
		// BaseStatusCode is thrown.
		RWLOCK.writeLock().lock();
		try
		{
			JSONObject structure;
			structure = getBaseStructureForTable(tableIdentifier);
			return structure;
		}
		catch(BaseStatusCode exp)
		{
			throw exp;
		}
		finally
		{
			RWLOCK.writeLock().unlock();
		}
	}
	
	private static void updateWindowsDependentColumns() {
		try {
			// Selects entries of table 1 or table 4 whose COLUMNNAME is NEXT_SCAN_TIME and whose
			// display type is VISIBLE, and sets their COLUMN_DISPLAY_TYPE to HIDDEN; errors are
			// only printed.
			Criteria criteria1 = new Criteria(Column.getColumn(
					"ElaEmberColumnConfigurations","TABLEID"), 1,
					0);

			criteria1 = criteria1.and(new Criteria(
					Column.getColumn("ElaEmberColumnConfigurations",
							"COLUMN_DISPLAY_TYPE"),
					"VISIBLE", 0));

			Criteria criteria2 = new Criteria(Column.getColumn(
					"ElaEmberColumnConfigurations","TABLEID"), 4,
					0);

			criteria2 = criteria2.and(new Criteria(
					Column.getColumn("ElaEmberColumnConfigurations",
							"COLUMN_DISPLAY_TYPE"),
					"VISIBLE", 0));

			Criteria criteria3 = new Criteria(Column.getColumn(
					"ElaEmberColumnConfigurations","COLUMNNAME"),
					"NEXT_SCAN_TIME", 0);

			DataBaseReqestProcessor.executeUpdateQuery("ElaEmberColumnConfigurations","COLUMN_DISPLAY_TYPE",
					"HIDDEN", (criteria1.and(criteria3)).or(criteria2.and(criteria3)));
		}
		catch(Exception exp) {
			exp.printStackTrace();
		}
	}
	
	public static void getLocaleTranslatedColumns(JSONObject tableStructure, Locale locale) {
		try
		{
			ProductBundle instance = ProductBundle.getInstance();
			if (tableStructure.has(COLUMN_DEFINITION)) 
			{
				JSONArray coloumnList = tableStructure.getJSONArray(COLUMN_DEFINITION);
				for (int i = 0; i < coloumnList.length(); i++)
				{
					try 
					{
						// Entries without a DISPLAY_KEY, or with a blank one, keep their existing
						// DISPLAY_NAME.
						String keyValue = coloumnList.getJSONObject(i).optString("DISPLAY_KEY",null);
						if(keyValue != null && !keyValue.trim().isEmpty()) 
						{
							String localeString = instance.getString(locale, keyValue);
							// The bundle result equal to the key is treated as having no
							// translation, so a key "x.y" with no entry gives DISPLAY_NAME ""
							// instead of the raw key.
							localeString = (localeString.equals(keyValue)) ? "" : localeString;
							coloumnList.getJSONObject(i).put("DISPLAY_NAME", localeString);
						}
					}
					catch (Exception e) 
					{
						// Each column is caught on its own, so one bad entry does not stop
						// translation of the rest.
						e.printStackTrace();
					}
				}
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
}
