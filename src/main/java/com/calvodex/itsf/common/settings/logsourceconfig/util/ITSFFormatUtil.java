/*
 * Resolves log format identifiers to their names, descriptions, report ids and parsing attributes
 * by querying the Parser_* and ELA* tables through the persistence layer, and memoizes most
 * answers in named maps held by CacheHandler. Most lookups follow one pattern: fetch the map for a
 * cache name, create and register it if absent, return a non-null hit, otherwise query the
 * database, store a non-null result and put the map back under the same name. The ids returned by
 * getFormatId and getFormatIdFromDB are LOCALEMAP_ID values, and the other lookups match those ids
 * against Parser_Locale2FormatMapping. getReportID(Long) chains two lookups: it goes from that id
 * to a FORMAT_NAME, then to the ELALogFormatDetails row whose FORMAT_IDENTITY matches it.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the per-format caches live in CacheHandler under string names, so the
 * class itself keeps no instance state.
 */
public class ITSFFormatUtil {
	private static final java.util.logging.Logger LOGGER=java.util.logging.Logger.getLogger(ITSFFormatUtil.class.getName());

	     /**
	      * Returned by getFormatIdFromDB and getFormatIdFromFromDesc when no
	      * Parser_Locale2FormatMapping row matches. Because getFormatId caches whatever the query
	      * returns, this value can also sit in the name-to-id caches.
	      */
	     public static final long UNSUPPORTED_FORMAT=-4L;
	     /**
	      * Name of the id-to-FORMAT_NAME cache used by getFormatName; the other caches in this
	      * class are addressed by literal strings.
	      */
	     public static final String FORMAT_ID_NAME_MAP_CACHE="FORMAT_ID_NAME_MAP_CACHE";

	/**
	 * Finds the ELALogFormatDetails row whose FORMAT_IDENTITY is given by formatName and returns
	 * its FORMAT_ID. It returns -1 when no row matches or when FORMAT_ID does not parse as a long.
	 * Reads through getPersistenceLite and does no caching.
	 */
	public static long getReportID(String formatName) throws DataAccessException
	{
		long reportId = -1;
		Criteria formatNameCriteria = new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), (Object) formatName, 0);
		DataObject formatDetailsDataObject = PersistenceHandler.getPersistenceLite().get("ELALogFormatDetails", formatNameCriteria);
		if (!formatDetailsDataObject.isEmpty())
		{
			Iterator formatDetailsIterator = formatDetailsDataObject.getRows("ELALogFormatDetails");
			if (formatDetailsIterator.hasNext())
			{
				Row formatDetailsRow = (Row) formatDetailsIterator.next();
				// String.valueOf turns a null FORMAT_ID into the text "null", which toLong cannot
				// parse, so a null column also yields the -1 default rather than an exception.
				reportId = NumberUtils.toLong(String.valueOf(formatDetailsRow.get("FORMAT_ID")), -1L);
			}
		}
		return reportId;
	}
	
	
	/**
	 * Maps an ELALogFormatDetails FORMAT_ID to its FORMAT_IDENTITY, memoized in
	 * FORMAT_ID_REPORT_NAME_MAP_CACHE. A null name is returned without being cached;
	 * "unsupported_apps" is returned only when no row is found.
	 */
	public static String getReportName(long formatId) throws DataAccessException {
		HashMap<Long, String> formatIdReportName = (HashMap<Long, String>) CacheHandler.get("FORMAT_ID_REPORT_NAME_MAP_CACHE");
		if (formatIdReportName == null) {
			formatIdReportName = new HashMap<Long, String>();
			CacheHandler.createCache("FORMAT_ID_REPORT_NAME_MAP_CACHE", formatIdReportName);
		}
		// containsKey alone would count an entry holding null as a hit; requiring a non-null value
		// makes such entries fall through to the query.
		if ((formatIdReportName.containsKey(formatId)) && (formatIdReportName.get(formatId) != null)) {
			return formatIdReportName.get(formatId);
		}
		Criteria criteria = new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), Long.valueOf(formatId),0);
		DataObject dataObject = PersistenceHandler.getPersistence().get("ELALogFormatDetails", criteria);
		
		if (dataObject != null) {
			Iterator iterator = dataObject.getRows("ELALogFormatDetails");
			if (iterator.hasNext()) 
			{
				Row row = (Row) iterator.next();
				String formatName = (String) row.get("FORMAT_IDENTITY");
				if (formatName != null) {
					formatIdReportName.put(formatId, formatName);
					CacheHandler.put("FORMAT_ID_REPORT_NAME_MAP_CACHE", formatIdReportName);
				}
				// Returned even when null, so a row with a null FORMAT_IDENTITY gives null here
				// rather than the unsupported_apps fallback.
				return formatName;
			}
		}
		return "unsupported_apps";
	}

	/**
	 * Name-to-id lookup memoized in PARSER_FORMAT_NAME_ID_CACHE, with no locale filter;
	 * synchronized so the check, query and put run as one step for callers of this class. Unlike
	 * the other caches, a miss is stored too: once a name resolves to UNSUPPORTED_FORMAT, later
	 * calls return -4 without querying until that entry is replaced.
	 */
	public static synchronized Long getFormatId(String formatName) throws DataAccessException {
		HashMap<String,Long> formatNameVsIdCache= (HashMap<String, Long>) CacheHandler.get("PARSER_FORMAT_NAME_ID_CACHE");
		Long formatId;
		if(formatNameVsIdCache!=null)
		{
			formatId = formatNameVsIdCache.get(formatName);
			if(formatId==null)
			{
				formatId=getFormatIdFromDB(formatName,false);
				formatNameVsIdCache.put(formatName, formatId);
				CacheHandler.put("PARSER_FORMAT_NAME_ID_CACHE", formatNameVsIdCache);
			}
		}
		else
		{
			// First use: the new map is registered with CacheHandler.put, not createCache as in
			// most other lookups.
			formatNameVsIdCache=new HashMap<String,Long>();
			formatId=getFormatIdFromDB(formatName,false);
			formatNameVsIdCache.put(formatName, formatId);
			CacheHandler.put("PARSER_FORMAT_NAME_ID_CACHE", formatNameVsIdCache);

		}
		return formatId;
	}
	/**
	 * Same query shape as getFormatIdFromDB but matches FORMAT_DESC, with no locale filter and no
	 * cache. If a description maps to several locales, the id of the first mapping row returned is
	 * used; -4 when there is none.
	 */
	public static synchronized Long getFormatIdFromFromDesc(String formatDesc) throws DataAccessException {

			Criteria criteria = new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_DESC"), formatDesc,0);
			DataObject dataObject = PersistenceHandler.getPersistence().get(Arrays.asList("Parser_LogFormats", "Parser_Locale2FormatMapping", "Parser_Locale"), criteria);
			Iterator resultIterator = dataObject.getRows("Parser_Locale2FormatMapping");
			if (resultIterator.hasNext()) {
				Row resultRow = (Row) resultIterator.next();
				return Long.parseLong(resultRow.get("LOCALEMAP_ID").toString());
			}
			return UNSUPPORTED_FORMAT;
		}
	
	/**
	 * Variant that can restrict the lookup to the en_US locale, with its own cache,
	 * PARSER_FORMAT_WITH_LOCALE_NAME_ID_CACHE, keyed by formatName only. The isLocale flag is not
	 * part of the key, so the flag passed on the first call for a name decides the id that later
	 * calls get for that name.
	 */
	public static synchronized Long getFormatId(String formatName,boolean isLocale) throws DataAccessException {
		HashMap<String,Long> formatNameVsIdCache= (HashMap<String, Long>) CacheHandler.get("PARSER_FORMAT_WITH_LOCALE_NAME_ID_CACHE");
		if(formatNameVsIdCache!=null)
		{
			Long formatId = formatNameVsIdCache.get(formatName);
			if(formatId==null)
			{
				formatId=getFormatIdFromDB(formatName,isLocale);
				formatNameVsIdCache.put(formatName, formatId);
				CacheHandler.put("PARSER_FORMAT_WITH_LOCALE_NAME_ID_CACHE", formatNameVsIdCache);
			}
			return formatId;
		}
		else
		{
			formatNameVsIdCache=new HashMap<String,Long>();

			Long formatId=getFormatIdFromDB(formatName,isLocale);
			formatNameVsIdCache.put(formatName, formatId);
			CacheHandler.put("PARSER_FORMAT_WITH_LOCALE_NAME_ID_CACHE", formatNameVsIdCache);
			return formatId;
		}
	}
	/**
	 * Reads Parser_LogFormats, Parser_Locale2FormatMapping and Parser_Locale together under one
	 * criteria and returns the LOCALEMAP_ID of the first mapping row, or UNSUPPORTED_FORMAT (-4)
	 * when none exists. Example: a format with en_US and one other locale gives two mapping rows;
	 * with isLocale true only the en_US row is left, and with false the first of both is taken.
	 */
	public static Long getFormatIdFromDB(String formatName,boolean isLocale) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"), formatName,0);
		if(isLocale)
		{
			criteria=criteria.and(new Criteria(Column.getColumn("Parser_Locale", "LOCALE"), "en_US",0));
		}
		DataObject dataObject = PersistenceHandler.getPersistence().get(Arrays.asList("Parser_LogFormats", "Parser_Locale2FormatMapping", "Parser_Locale"), criteria);
		Iterator resultIterator = dataObject.getRows("Parser_Locale2FormatMapping");
		if (resultIterator.hasNext()) {
			Row resultRow = (Row) resultIterator.next();
			// Parsing through toString accepts whatever numeric type the column holds; a null
			// LOCALEMAP_ID would throw here.
			return Long.parseLong(resultRow.get("LOCALEMAP_ID").toString());
		}
		return UNSUPPORTED_FORMAT;
	}

	  /**
	   * Follows a configured collection to its log format: ELAConfiguredLogCollection by
	   * COLLECTION_CONFIG_ID, then ELAConfiguredLogFormats by FORMAT_CONFIG_ID, then
	   * ELALogFormatDetails by FORMAT_ID. Returns the ELALogFormatDetails row read back, or null
	   * when the query finds none or throws; errors are logged at SEVERE rather than passed on.
	   */
	  public static Row getFormatDetails(Long instrumentId) {
		    Row formatRow = null;
		    SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(new Table("ELAConfiguredLogCollection"));
		    try {
		      Criteria criteria = new Criteria(new Column("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), instrumentId, 0);
		      Join join1 = new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, 1);
		      Join join2 = new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, 1);
		      selectQuery.addJoin(join1);
		      selectQuery.addJoin(join2);
		      selectQuery.setCriteria(criteria);
		      // Only ELALogFormatDetails columns are selected, and that is the table whose row is
		      // read back below.
		      selectQuery.addSelectColumn(new Column("ELALogFormatDetails", "*"));
		      formatRow = PersistenceHandler.getPersistence().get(selectQuery).getRow("ELALogFormatDetails");
		    } catch (Exception e) {
		      LOGGER.log(Level.SEVERE, e.getMessage(), e);
		    } 
		    return formatRow;
		  }
	
	/**
	 * Turns a format id into a report id in two steps, getFormatName then getReportID(String), and
	 * memoizes positive results in FORMAT_ID_REPORT_ID_MAP_CACHE. Example: id 12, whose
	 * FORMAT_NAME matches a FORMAT_IDENTITY with FORMAT_ID 7, returns 7 and caches 12 to 7. If
	 * nothing matches, -1 is returned uncached, so each call queries again.
	 */
	public static synchronized long getReportID(Long formatID) throws DataAccessException {
		//check in cache
				HashMap<Long,Long> formatReportIdCache= (HashMap<Long, Long>) CacheHandler.get("FORMAT_ID_REPORT_ID_MAP_CACHE");
				if(formatReportIdCache==null)
				{
					formatReportIdCache=new HashMap<Long,Long>();
					CacheHandler.createCache("FORMAT_ID_REPORT_ID_MAP_CACHE", formatReportIdCache);
				}
				// The > 0 check means a stored -1 or 0 is never served from the cache.
				if(formatReportIdCache.containsKey(formatID) && formatReportIdCache.get(formatID)!=null && formatReportIdCache.get(formatID)>0L)
				{
					return formatReportIdCache.get(formatID); 
				}

				//if not present in cache get from db and store into cache
		
				long reportId= getReportID(getFormatName(formatID));
				if(reportId>0)
				{
					formatReportIdCache.put(formatID, reportId);
					CacheHandler.put("FORMAT_ID_REPORT_ID_MAP_CACHE", formatReportIdCache);
				}
				return reportId;
	}
	
	
	/**
	 * Returns the Parser_LogFormats FORMAT_NAME for a LOCALEMAP_ID, memoized in
	 * FORMAT_ID_NAME_MAP_CACHE. A null result is not cached, so unknown ids query the database on
	 * every call.
	 */
	public static String getFormatName(Long formatId) throws DataAccessException
	{
		//check in cache
		HashMap<Long,String> formatIdNameCache= (HashMap<Long, String>) CacheHandler.get(FORMAT_ID_NAME_MAP_CACHE);
		if(formatIdNameCache==null)
		{
			formatIdNameCache=new HashMap<Long,String>();
			CacheHandler.createCache(FORMAT_ID_NAME_MAP_CACHE, formatIdNameCache);
		}
		if(formatIdNameCache.containsKey(formatId) && formatIdNameCache.get(formatId)!=null)
		{
			return formatIdNameCache.get(formatId);
		}
		
		//if not present in cache get from db and store into cache
		String formatName= getFormatKey(formatId,"FORMAT_NAME");
		if(formatName!=null)
		{
			formatIdNameCache.put(formatId, formatName);
			CacheHandler.put(FORMAT_ID_NAME_MAP_CACHE, formatIdNameCache);
		}
		return formatName;
		
	}
	
	/**
	 * Same memoized pattern as getFormatName, for FORMAT_DESC, using FORMAT_ID_DESC_MAP_CACHE.
	 */
	public static String getFormatDesc(Long formatId) throws DataAccessException
	{
		HashMap<Long,String> formatIdDescCache= (HashMap<Long, String>) CacheHandler.get("FORMAT_ID_DESC_MAP_CACHE");
		if(formatIdDescCache==null)
		{
			formatIdDescCache=new HashMap<Long,String>();
			CacheHandler.createCache("FORMAT_ID_DESC_MAP_CACHE", formatIdDescCache);
		}
		if(formatIdDescCache.containsKey(formatId) && formatIdDescCache.get(formatId)!=null)
		{
			return formatIdDescCache.get(formatId);
		}
		
		//if not present in cache get from db and store into cache
		String formatDesc= getFormatKey(formatId,"FORMAT_DESC");
		if(formatDesc!=null)
		{
			formatIdDescCache.put(formatId, formatDesc);
			CacheHandler.put("FORMAT_ID_DESC_MAP_CACHE", formatIdDescCache);
		}
		return formatDesc;
	}
	
	/**
	 * Uncached read of one Parser_LogFormats column for the format mapped to a LOCALEMAP_ID. key
	 * is a column name such as FORMAT_NAME or FORMAT_DESC, and the column must hold text, since
	 * the value is cast to String. Returns null when no row matches or the column is null.
	 */
	public static String getFormatKey(Long formatId,String key) throws DataAccessException
	{
		Criteria criteria=new Criteria(Column.getColumn("Parser_Locale2FormatMapping", "LOCALEMAP_ID"), formatId, 0);
		DataObject dataObject = PersistenceHandler.getPersistence().get(Arrays.asList("Parser_Locale2FormatMapping","Parser_LogFormats"), criteria);
		 if (dataObject != null)
	        {
			 Iterator iterator =dataObject.getRows("Parser_LogFormats");
			 if(iterator.hasNext())
			 {
				 Row row= (Row) iterator.next();
				 return (String) row.get(key);
			 }
	        }
		 return null;
	}

	/**
	 * Returns LOG_PREFIX for a LOCALEMAP_ID, memoized in FORMAT_ID_PREFIX_MAP_CACHE. Unlike
	 * getFormatLogSuffix it is not synchronized, and a null prefix is returned without being
	 * cached.
	 */
	public static String getFormatLogPrefix(long logFormatId) throws DataAccessException
	{
		HashMap<Long,String> formatIdPrefixCache= (HashMap<Long,String>) CacheHandler.get("FORMAT_ID_PREFIX_MAP_CACHE");
		if(formatIdPrefixCache==null)
		{
			formatIdPrefixCache=new HashMap<Long,String>();
			// An absent map is registered with CacheHandler.put here, where most other lookups use
			// createCache.
			CacheHandler.put("FORMAT_ID_PREFIX_MAP_CACHE", formatIdPrefixCache);
		}
		if(formatIdPrefixCache.containsKey(logFormatId) && formatIdPrefixCache.get(logFormatId)!=null)
		{
			return formatIdPrefixCache.get(logFormatId);
		}
		
		//if not present in cache get from db and store into cache
		Criteria criteria=new Criteria(Column.getColumn("Parser_Locale2FormatMapping", "LOCALEMAP_ID"), logFormatId, 0);
		DataObject dataObject = PersistenceHandler.getPersistence().get(Arrays.asList("Parser_Locale2FormatMapping","Parser_LogFormats"), criteria);
		
		 if (dataObject != null)
	        {
			 Iterator iterator =dataObject.getRows("Parser_LogFormats");
			 if(iterator.hasNext())
			 {
				 Row row= (Row) iterator.next();
				 String logPrefix= (String) row.get("LOG_PREFIX");
				 if(logPrefix!=null)
				 {
					 formatIdPrefixCache.put(logFormatId, logPrefix);
					 CacheHandler.put("FORMAT_ID_PREFIX_MAP_CACHE", formatIdPrefixCache);
				 }
				 return logPrefix;
			 }
	        }
		 return null;
	
	}

	/**
	 * Suffix counterpart of getFormatLogPrefix: reads LOG_SUFFIX into FORMAT_ID_SUFFIX_MAP_CACHE
	 * and is synchronized on the class like the other synchronized lookups.
	 */
	public static synchronized String getFormatLogSuffix(long logFormatId) throws DataAccessException
	{

		HashMap<Long,String> formatIdSuffixCache= (HashMap<Long,String>) CacheHandler.get("FORMAT_ID_SUFFIX_MAP_CACHE");
		if(formatIdSuffixCache==null)
		{
			formatIdSuffixCache=new HashMap<Long,String>();
			CacheHandler.createCache("FORMAT_ID_SUFFIX_MAP_CACHE", formatIdSuffixCache);
		}
		if(formatIdSuffixCache.containsKey(logFormatId) && formatIdSuffixCache.get(logFormatId)!=null)
		{
			return formatIdSuffixCache.get(logFormatId);
		}
		
		//if not present in cache get from db and store into cache
		Criteria criteria=new Criteria(Column.getColumn("Parser_Locale2FormatMapping", "LOCALEMAP_ID"), logFormatId, 0);
		DataObject dataObject = PersistenceHandler.getPersistence().get(Arrays.asList("Parser_Locale2FormatMapping","Parser_LogFormats"), criteria);
		
		 if (dataObject != null)
	        {
			 Iterator iterator =dataObject.getRows("Parser_LogFormats");
			 if(iterator.hasNext())
			 {
				 Row row= (Row) iterator.next();
				 String logSuffix=(String) row.get("LOG_SUFFIX");
				 if(logSuffix!=null)
				 {
					 formatIdSuffixCache.put(logFormatId, logSuffix);
					 CacheHandler.put("FORMAT_ID_SUFFIX_MAP_CACHE", formatIdSuffixCache);
				 }
				 return logSuffix;
			 }
	        }
		 return null;
	}
	
	/**
	 * Read-only lookup in any name-to-id map stored under cacheName. Returns null for a null name,
	 * an absent map or an absent entry, and never queries the database.
	 */
	public static Long collectFromCache(String formatName, String cacheName)
	{
		Long formatId;
		if(formatName != null)
		{
			HashMap<String, Long> formatsMap = (HashMap<String, Long>) CacheHandler.get(cacheName);
			if (formatsMap != null)
			{
				formatId = formatsMap.get(formatName);
				if (formatId != null)
				{
					return formatId;
				}
			}
		}
		return null;
	}

	/**
	 * Stores one name-to-id pair in the map under cacheName, creating the map when absent; a call
	 * with a null name or id does nothing. Together with collectFromCache it lets callers keep
	 * their own caches in the same shape as getFormatId's.
	 */
	@SuppressWarnings("unchecked")
	public static void addToCache(String formatName, Long formatId, String cacheName)
	{
		HashMap<String, Long> formatsMap;
		if (formatName != null && formatId != null)
		{
			formatsMap = (HashMap<String, Long>) CacheHandler.get(cacheName);
			if (formatsMap == null)
			{
				formatsMap = new HashMap<String, Long>();
			}
			formatsMap.put(formatName, formatId);
			CacheHandler.put(cacheName, formatsMap);
		}
	}
	
	/**
	 * Lists FORMAT_IDENTITY for every ELALogFormatDetails row whose category is ME_APPLICATION; an
	 * empty result gives an empty array.
	 */
	@Deprecated
	public static String[] getMEAppFormatNames() throws DataAccessException
	{
		Iterator<Row> elaLogFormatRows;
		ArrayList<String> formatNames = new ArrayList<String>();
		SelectQuery elaLogFormatDetails = new SelectQueryImpl(Table.getTable("ELALogFormatDetails"));
		elaLogFormatDetails.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, 1));
		elaLogFormatDetails.setCriteria(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"),"ME_APPLICATION",0));
		elaLogFormatDetails.addSelectColumn(new Column(null, "*"));
	
		DataObject  elaLogFormatDetailsDO = CommonUtil.getPersistence().get(elaLogFormatDetails);
		elaLogFormatRows = elaLogFormatDetailsDO.getRows("ELALogFormatDetails");
		while (elaLogFormatRows.hasNext())
		{
			Row r = elaLogFormatRows.next();
			formatNames.add((String)r.get("FORMAT_IDENTITY"));
		}
		Object[] array = formatNames.toArray();
		// copyOf with String[].class converts the Object[] from toArray into a typed array; a
		// non-String element would raise ArrayStoreException.
		String[] str = Arrays.copyOf(array, array.length, String[].class);
		return str;
	}
	
	/**
	 * Same ME_APPLICATION query as getMEAppFormatNames, returning FORMAT_ID values in row order;
	 * the cast expects the column to hold Long.
	 */
	@Deprecated
	public static ArrayList<Long> getMEAppFormatID() throws DataAccessException
	{
		Row row;
		Iterator<Row> elaLogFormatRows;
		ArrayList<Long>  meappFormatIds = new ArrayList<Long>();
		SelectQuery elaLogFormatDetails = new SelectQueryImpl(Table.getTable("ELALogFormatDetails"));
		elaLogFormatDetails.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, 1));
		elaLogFormatDetails.setCriteria(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), "ME_APPLICATION",0));
		elaLogFormatDetails.addSelectColumn(new Column(null, "*"));
		DataObject elaLogFormatDetailsDO = CommonUtil.getPersistence().get(elaLogFormatDetails);
		elaLogFormatRows = elaLogFormatDetailsDO.getRows("ELALogFormatDetails");
		while (elaLogFormatRows.hasNext())
		{
			row = elaLogFormatRows.next();
			meappFormatIds.add((Long) row.get("FORMAT_ID"));
		}
		return meappFormatIds;
	}

	/**
	 * Groups FORMAT_CONFIG_ID values by FORMAT_ID for configured formats whose category is
	 * ME_APPLICATION, with joins reaching ELAConfiguredLogCollection and then ELASysLogStoreConfig
	 * via COLLECTION_CONFIG_ID to STORE_ID. Example: configured rows (FORMAT_ID 5, config 100),
	 * (5, 101) and (9, 200) give {5=[100, 101], 9=[200]}.
	 */
	public static HashMap<Long,List<Long>> getMeAppSyslogEnabledFormatConfigId () throws DataAccessException
	{
		Row row;
		Iterator<Row> elaConfiguredLogFormatRows;
		HashMap<Long,List<Long>>  meAppsFormatConfigs = new HashMap<Long,List<Long>>();
		SelectQuery elaConfiguredLogFormats = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
		elaConfiguredLogFormats.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, 1));
		elaConfiguredLogFormats.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, 1));
		elaConfiguredLogFormats.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, 2));
		elaConfiguredLogFormats.addJoin(new Join("ELAConfiguredLogCollection", "ELASysLogStoreConfig", new String[] { "COLLECTION_CONFIG_ID" }, new String[] { "STORE_ID" }, 2));
		elaConfiguredLogFormats.setCriteria(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), "ME_APPLICATION",0));
		elaConfiguredLogFormats.addSelectColumn(new Column(null, "*"));
		DataObject elaConfiguredLogFormatsDO = CommonUtil.getPersistence().get(elaConfiguredLogFormats);
		elaConfiguredLogFormatRows = elaConfiguredLogFormatsDO.getRows("ELAConfiguredLogFormats");
		while (elaConfiguredLogFormatRows.hasNext())
		{
			row = elaConfiguredLogFormatRows.next();
			// computeIfAbsent creates the list on the first config for a format id, so later rows
			// with the same format id append to that list instead of replacing it.
			meAppsFormatConfigs.computeIfAbsent( (Long) row.get("FORMAT_ID"), k -> new ArrayList<Long>() ).add( (Long) row.get("FORMAT_CONFIG_ID") );		
		}
		return meAppsFormatConfigs;
	}

	/**
	 * Reports the USER_DEFINED flag for a LOCALEMAP_ID, memoized in FORMAT_ID_USER_DEFINED_CACHE.
	 */
	public static boolean isUserDefined(Long formatId) throws DataAccessException
	{
		HashMap<Long,Boolean> formatIdUserDefined= (HashMap<Long,Boolean>) CacheHandler.get("FORMAT_ID_USER_DEFINED_CACHE");
		if(formatIdUserDefined==null)
		{
			formatIdUserDefined=new HashMap<Long,Boolean>();
			CacheHandler.createCache("FORMAT_ID_USER_DEFINED_CACHE", formatIdUserDefined);
		}
		if(formatIdUserDefined.containsKey(formatId) && formatIdUserDefined.get(formatId)!=null)
		{
			return formatIdUserDefined.get(formatId);
		}
		
		//if not present in cache get from db and store into cache
		Criteria criteria=new Criteria(Column.getColumn("Parser_Locale2FormatMapping", "LOCALEMAP_ID"), formatId, 0);
		DataObject dataObject = PersistenceHandler.getPersistence().get(Arrays.asList("Parser_Locale2FormatMapping","Parser_LogFormats"), criteria);
		
		 if (dataObject != null)
		 {
			 Iterator iterator =dataObject.getRows("Parser_LogFormats");
			 if(iterator.hasNext())
			 {
				 Row row= (Row) iterator.next();
				 formatIdUserDefined.put(formatId, (Boolean) row.get("USER_DEFINED"));
				 CacheHandler.put("FORMAT_ID_USER_DEFINED_CACHE", formatIdUserDefined);
				 return (Boolean) row.get("USER_DEFINED");
			 }
		 }
		// When no format row is found, the id is treated as user defined and that answer is
		// cached, so later calls return true without querying.
		formatIdUserDefined.put(formatId, true);
		CacheHandler.put("FORMAT_ID_USER_DEFINED_CACHE", formatIdUserDefined);
		return true;
	}
	
	/**
	 * Returns the MULTILINE count for a LOCALEMAP_ID, memoized in
	 * FORMAT_ID_MULTI_LINE_COUNT_CACHE. Returns null when no row matches or the column is null,
	 * and null is never cached.
	 */
	public static Integer getMultiLineCount(long formatId) throws DataAccessException
	{
		HashMap<Long,Integer> formatIdMultiLineCountCache= (HashMap<Long,Integer>) CacheHandler.get("FORMAT_ID_MULTI_LINE_COUNT_CACHE");
		if(formatIdMultiLineCountCache==null)
		{
			formatIdMultiLineCountCache=new HashMap<Long,Integer>();
			CacheHandler.createCache("FORMAT_ID_MULTI_LINE_COUNT_CACHE", formatIdMultiLineCountCache);
		}
		if(formatIdMultiLineCountCache.containsKey(formatId) && formatIdMultiLineCountCache.get(formatId)!=null)
		{
			return formatIdMultiLineCountCache.get(formatId);
		}
		
		//if not present in cache get from db and store into cache
		Criteria criteria=new Criteria(Column.getColumn("Parser_Locale2FormatMapping", "LOCALEMAP_ID"), formatId, 0);
		DataObject dataObject = PersistenceHandler.getPersistence().get(Arrays.asList("Parser_Locale2FormatMapping","Parser_LogFormats"), criteria);
		
		 if (dataObject != null)
		 {
			 Iterator iterator =dataObject.getRows("Parser_LogFormats");
			 if(iterator.hasNext())
			 {
				 Row row= (Row) iterator.next();
				 Integer lineCount=(Integer) row.get("MULTILINE");
				 if(lineCount!=null)
				 {
					 formatIdMultiLineCountCache.put(formatId, lineCount);
					 CacheHandler.put("FORMAT_ID_MULTI_LINE_COUNT_CACHE", formatIdMultiLineCountCache);
				 }
				 return lineCount;
			 }
		 }
		return null;
	}

	/**
	 * Builds a JSON object holding FORMAT_NAME and FORMAT_DESC for a LOCALEMAP_ID and memoizes it
	 * in FORMAT_DETAILS_CACHE. When no row is found an empty object is returned and nothing is
	 * cached, so the query runs again on the next call.
	 */
	public static JSONObject getLogFormatDetailsJson(long formatId) throws DataAccessException, JSONException
	{
		
		HashMap<Long,JSONObject> formatIdVsDetailsMap= (HashMap<Long,JSONObject>) CacheHandler.get("FORMAT_DETAILS_CACHE");
		if(formatIdVsDetailsMap==null)
		{
			formatIdVsDetailsMap=new HashMap<Long,JSONObject>();
			CacheHandler.createCache("FORMAT_DETAILS_CACHE", formatIdVsDetailsMap);
		}
		if(formatIdVsDetailsMap.containsKey(formatId) && formatIdVsDetailsMap.get(formatId)!=null)
		{
			return formatIdVsDetailsMap.get(formatId);
		}
		JSONObject formatDetails=new JSONObject();
		Criteria criteria=new Criteria(Column.getColumn("Parser_Locale2FormatMapping", "LOCALEMAP_ID"), formatId, 0);
		DataObject dataObject = PersistenceHandler.getPersistence().get(Arrays.asList("Parser_Locale2FormatMapping","Parser_LogFormats"), criteria);
		 if (dataObject != null)
		 {
			 Iterator iterator =dataObject.getRows("Parser_LogFormats");
			 if(iterator.hasNext())
			 {
				 Row row= (Row) iterator.next();
				 // org.json's put removes the key when given null, so a null column leaves that
				 // key out of the object.
				 formatDetails.put("FORMAT_NAME", row.get("FORMAT_NAME"));
				 formatDetails.put("FORMAT_DESC", row.get("FORMAT_DESC"));
				formatIdVsDetailsMap.put(formatId, formatDetails);
				 CacheHandler.put("FORMAT_DETAILS_CACHE", formatIdVsDetailsMap);
			 }
		 }
		return formatDetails;
	}
		
}
