/*
 * Counts log documents per application over a time range and turns them into rows for a paged
 * table, keyed by app ID. getAppCriteria builds a database Criteria, and getAccessMap uses it to
 * collect the allowed app IDs. That map restricts an Elasticsearch search in getLogIndexCount,
 * whose APPID terms buckets are ordered by document count. getDefaultSortedData returns the
 * buckets as one object keyed by app ID. getNonDefaultSortedData pages the buckets with
 * applyOffsetAndLimit, then lets fillMissingEntries add allowed apps with no logs, ordered by host
 * display name, and only rows built from buckets carry a _TOTAL_COUNT string.
 */
package com.calvodex.ela.webclient.ember.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.TimePack;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherApplicationUtil {
	
	/**
	 * Serves as the Elasticsearch field and aggregation name, the AppResources column read from
	 * rows, and the accessMap key that holds the allowed app IDs.
	 */
	public static final String APP_ID_LABEL = "APPID";
	/**
	 * Key for the app ID in each row handed to the table; the value is always written as a string.
	 */
	public static final String APP_ID_EMBER_COLUMN_LABEL = "AppResources_APPID";
	/**
	 * Key for the per-app document count, which is stored as a string rather than a number.
	 */
	public static final String TOTAL_COUNT_LABLE = "_TOTAL_COUNT";
	
	private static final Logger LOGGER = Logger.getLogger(OtherApplicationUtil.class.getName());
	
	/**
	 * Returns {appId: {_TOTAL_COUNT: "n"}} for every bucket, with no paging, and apps without logs
	 * are absent. The query string "(FORMATID:/.+/)" keeps only documents with a non-empty
	 * FORMATID. An org.json JSONObject keeps no key order, so the bucket order that isAsc requests
	 * is not preserved in the result.
	 */
	public static JSONObject getDefaultSortedData(String startDate, String endDate, boolean isAsc, TimeZone timeZone,Map<String,Collection<?>> accessMap) throws JSONException {
		
		JSONObject result = new JSONObject();
		SearchResponse response = OtherApplicationUtil.getLogIndexCount(startDate,endDate,timeZone, accessMap,"(FORMATID:/.+/)",APP_ID_LABEL,isAsc);
		if(response != null && response.getAggregations() != null) {
			Terms agg = response.getAggregations().get(APP_ID_LABEL);
			for (Terms.Bucket buc : agg.getBuckets()) {
				JSONObject rowJsonObject = new JSONObject();
				rowJsonObject.put(TOTAL_COUNT_LABLE,String.valueOf(buc.getDocCount()));
				result.put(buc.getKeyAsString(),rowJsonObject);

			}
		}

		return result;
	}
	
	/**
	 * isAsc orders the search buckets, while is_asc selects the paging scheme in
	 * applyOffsetAndLimit and fillMissingEntries; the two flags are read independently. accessMap
	 * must hold a mutable List<Long> under APPID, as getAccessMap builds it.
	 */
	public static JSONArray getNonDefaultSortedData(String startDate, String endDate, boolean isAsc, TimeZone timeZone,Map<String,Collection<?>> accessMap,boolean is_asc,int offset, int limit) throws DataAccessException, JSONException {
		
		SearchResponse response = OtherApplicationUtil.getLogIndexCount(startDate,endDate,timeZone, accessMap,"(FORMATID:/.+/)",APP_ID_LABEL,isAsc);

		List<JSONObject>  appDetails = new ArrayList<>();
		List<Long> appsWithNonzeroCount = new ArrayList<>();
		if(response != null && response.getAggregations() != null) {
			
			Terms agg = response.getAggregations().get(APP_ID_LABEL);			
			
			for (Terms.Bucket buc : agg.getBuckets()) {
				JSONObject rowJsonObject = new JSONObject();
				
				rowJsonObject.put(TOTAL_COUNT_LABLE,String.valueOf(buc.getDocCount()));
				rowJsonObject.put(APP_ID_EMBER_COLUMN_LABEL,buc.getKeyAsString());			
				
				appDetails.add(rowJsonObject);
				// Bucket keys are parsed back to Long so that they compare equal to the Long IDs
				// in the access list during removeAll.
				appsWithNonzeroCount.add(Long.valueOf(buc.getKeyAsString()));
				
			}
			
		}

		JSONArray sortedWithLimit = applyOffsetAndLimit(appDetails,is_asc,offset,limit);
		
		/**
		 * Below this, allowed apps without log data are filled in
		 * 
		 */
		List<Long> allowedApps = (List<Long>) accessMap.get(APP_ID_LABEL);
		// Removes the IDs in place from the caller's list. After this call, accessMap's APPID list
		// holds only the allowed apps with no log documents in the range.
		allowedApps.removeAll(appsWithNonzeroCount);
		
		// appDetails.size() is the count of apps with data before paging; fillMissingEntries uses
		// it to shift its database offset.
		return fillMissingEntries(sortedWithLimit,allowedApps,appDetails.size(),is_asc,offset,limit);  
	}
	
	public static SearchResponse getLogIndexCount(String startDate, String endDate, TimeZone timeZone,Map<String,Collection<?>> accessMap, String extraCritera, String aggField,boolean isAsc) throws JSONException{
		HashSet<String> allIndicesSet = LogIndexer.getLogIndicesSet();
		// TimePack turns the dates into epoch milliseconds. Index selection and unarchiving work
		// in seconds, while the TIME range query works in milliseconds.
		TimePack pack = new TimePack(startDate, endDate, timeZone);
		long fromMills = pack.getStartTimeInLong();
		long toMills = pack.getEndTimeInLong();
		// Archived indices covering the range are restored first, so the index selection and the
		// search both see them.
		ArchiveManager.unArchiveIndices(Node.getClient(), fromMills / 1000, toMills / 1000, true, "logs_");
		HashSet<String> selIndicesSet = LogSearchUtils.getIndicesInRange(allIndicesSet, fromMills / 1000, toMills / 1000);
		String[] selIndices = selIndicesSet.toArray(new String[selIndicesSet.size()]);
		RangeQueryBuilder timeRangeQueryBuilder = QueryBuilders.rangeQuery("TIME").from(fromMills).to(toMills);
		BoolQueryBuilder resultQueryBuilder = QueryBuilders.boolQuery().must(timeRangeQueryBuilder);
		// Each accessMap entry becomes a terms clause. Because they sit as should clauses inside a
		// must, a document passes if it matches the value list of at least one key. A null map
		// adds no access restriction.
		if (accessMap != null) {
			BoolQueryBuilder accessConstrainQuery = QueryBuilders.boolQuery();
			Set<String> keySet = accessMap.keySet();
			for (String key : keySet) {
				accessConstrainQuery.should(QueryBuilders.termsQuery(key, accessMap.get(key)));
			}
			resultQueryBuilder.must(accessConstrainQuery);
		}
		// extraCritera uses Lucene query-string syntax, with leading wildcards allowed; a null or
		// blank value adds nothing.
		if (extraCritera != null && !extraCritera.trim().isEmpty()) {
			QueryBuilder criteriaQuery = QueryBuilders.queryStringQuery(extraCritera).allowLeadingWildcard(true)
					.analyzeWildcard(true);
			resultQueryBuilder.must(criteriaQuery);
		}

		AggregationBuilder aggregations = null;
		if (aggField != null) {
			// Returns at most 10000 buckets, ordered by document count and ascending when isAsc is
			// true; apps beyond that number are not returned.
			aggregations = AggregationBuilders.terms(aggField).field(aggField).size(10000).order(Terms.Order.count(isAsc));
		}
		Client client = Node.getClient();
		// actionGet blocks until the search completes.
		SearchResponse  response = client.prepareSearch(selIndices).setQuery(resultQueryBuilder).addAggregation(aggregations).execute().actionGet();
		return response;
	}
	
	/**
	 * Applies offset and limit to descending data; ascending data is returned in full.
	 */
	public static JSONArray applyOffsetAndLimit(List<JSONObject> sortedTableDetails,boolean isAscending,int offset, int limit) {
		
		 
		JSONArray sortedArray = new JSONArray();
		
		if(!isAscending) {
			
			// offset is treated as 1-based, so both 0 and 1 start at index 0. Offset 11 with limit
			// 10 takes indexes 10 to 19. An offset past the end of the list gives an empty page,
			// which fillMissingEntries then fills.
			int startsFrom = Math.max(offset - 1, 0);
			int count = 0;
			for ( int i = startsFrom ; i < offset + limit && i < sortedTableDetails.size() && count < limit; i += 1,count+=1) {
				sortedArray.put(sortedTableDetails.get(i));
			}
			
		}else {
			
			// In ascending order, apps without logs come first. The whole list is therefore passed
			// on, and fillMissingEntries cuts the page after placing the no-log apps ahead of it.
			for (JSONObject sortedTableDetail : sortedTableDetails ) {
			    sortedArray.put(sortedTableDetail);
			}
						
		}
		return sortedArray;
	}
	
	/**
	 * Fills the page with allowed IDs that have no log data, ordered by host display name.
	 */
	public static JSONArray fillMissingEntries(JSONArray sortedTableDetails,List<Long> allowedIDs,int numberOfIDsWithData,boolean isAscending,int offset, int limit) throws DataAccessException, JSONException {
		
		// Selects the APPIDs of the allowed apps that have no logs, joined to Hosts so they can be
		// sorted by host display name.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppResources"));
		selectQuery.addJoin(new Join("AppResources", "Hosts", new String[] {"HOSTID"}, new String[] {"HOST_ID"}, 1));
		
		selectQuery.addSelectColumn(Column.getColumn("AppResources", "APPID"));
		
		selectQuery.setCriteria(new com.adventnet.ds.query.Criteria(Column.getColumn("AppResources", "APPID"), allowedIDs.toArray(new Long[allowedIDs.size()]), com.adventnet.ds.query.QueryConstants.IN));
		
		if(!isAscending) {
			// Descending pages list apps with data first, so no-log apps are fetched only when the
			// page has room. startsFrom subtracts the apps already counted. With 25 apps with
			// data, offset 21 and limit 10, the page holds indexes 20 to 24 and startsFrom is 0,
			// so up to 5 rows are appended.
			if(sortedTableDetails.length() < limit) {
				int startsFrom = Math.max(offset - numberOfIDsWithData, 0);
				selectQuery.addSortColumn(new SortColumn("Hosts", "DISPLAY_NAME", false));
				//query limit
				selectQuery.setRange(new Range(startsFrom, limit));
				DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
				if (!dataObject.isEmpty()) {
					Iterator<?> iterator = dataObject.getRows("AppResources");
					// Appending stops once the page reaches limit, even if the query returned more
					// rows. Each appended row carries only an app ID.
					while ( iterator.hasNext() && sortedTableDetails.length() < limit ) {
						Row deviceRow = (Row) iterator.next();
						JSONObject resultObject = new JSONObject();
						resultObject.put(APP_ID_EMBER_COLUMN_LABEL,deviceRow.get(APP_ID_LABEL).toString());
						sortedTableDetails.put(resultObject);
					}
				}
			}
				
		}else {
			selectQuery.addSortColumn(new SortColumn("Hosts", "DISPLAY_NAME", true));
			// totalCount is read before setRange, so it counts every matching no-log app rather
			// than one page.
			long totalCount = DBUtil.getTotalCount(selectQuery);
			// Ascending pages list no-log apps first, fetched from the page offset.
			selectQuery.setRange(new Range(offset,limit));
			DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
			JSONArray tempTableDetails = new JSONArray();
			if (!dataObject.isEmpty()) {
				Iterator<?> iterator = dataObject.getRows("AppResources");
				while (iterator.hasNext() && tempTableDetails.length() < limit ) {
					Row row = (Row) iterator.next();
					
					JSONObject resultObject = new JSONObject();
					resultObject.put(APP_ID_EMBER_COLUMN_LABEL,row.get(APP_ID_LABEL).toString());
					tempTableDetails.put(resultObject);
				}
				
			}
			// Once offset passes the no-log apps, data rows resume after those already shown. With
			// totalCount 5, offset 11 and limit 10, startsFrom is 5. At offset 1 it is 0, so the 5
			// no-log rows are followed by data rows 0 to 4.
			long startsFrom = offset > totalCount ? offset - totalCount - 1 : 0;
			
			for (long i = startsFrom; i < sortedTableDetails.length() && tempTableDetails.length() < limit; i+=1) {
				tempTableDetails.put(sortedTableDetails.get((int)i));
				
			}
			// In this branch the method returns a new array and leaves the passed one unchanged.
			sortedTableDetails = tempTableDetails;
			
		}
		
		return sortedTableDetails;
	}

/**
 * Runs the query under criteria, which may name columns of AppResources, Hosts and FormatDetails
 * since all three are joined. Returns a new map whose only key, APPID, holds a mutable
 * ArrayList<Long>.
 */
public static Map<String,Collection<?>> getAccessMap(Criteria criteria) throws DataAccessException, JSONException, QueryConstructionException {
		
		
		SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AppResources"));
		selQuery.addJoin(new Join("AppResources","Hosts", new String[]{"HOSTID"}, new String[]{"HOST_ID"},1));
		selQuery.addJoin(new Join("AppResources","FormatDetails", new String[]{"FORMATID"}, new String[]{"FORMATID"},1));

		selQuery.addSelectColumn(Column.getColumn("AppResources", "APPID"));
		selQuery.addSelectColumn(Column.getColumn("AppResources", "HOSTID"));
		
		selQuery.setCriteria(criteria);
		
		DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(selQuery);
		List<Long> appIDs = new ArrayList<>();
		
		Iterator<?> iterator = dataObject.getRows("AppResources");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			appIDs.add((Long) row.get(APP_ID_LABEL));
			
		}
		
		Map<String,Collection<?>> accessMap = new HashMap<String,Collection<?>>();
		accessMap.put("APPID", appIDs);
		
		return accessMap;

	}	
	
    /**
     * Builds the Criteria for getAccessMap in three steps. It excludes some log formats by
     * FormatDetails.FORMATDESC, limits AppResources.HOSTID to the devices the user may see and,
     * outside the dashboard, excludes the ME application format IDs.
     */
    public static Criteria getAppCriteria(ClientRequestHandler elarequestHandler,EmberTableRequestHandler requestHandler) {
    	
    	com.adventnet.ds.query.Criteria criteria;
    	
    	
    	// The dashboard excludes a shorter list of formats. Other views also drop the Oracle,
    	// MSSQL and MySQL formats, plus the IIS formats when the server runs on Windows.
    	if(requestHandler.getOptString("IS_DASHBOARD", "false").equals("true")) {
    		
    		 criteria = new Criteria(new Column("FormatDetails","FORMATDESC"), new String[] {"Syslog Archive File", "Windows Archive File","IBM AS/400", "IBM AS/400 Logs","Syslog"}, com.adventnet.ds.query.QueryConstants.NOT_IN);
	    	 
    		 
    	}else {
    		
    		if(ServerDetailsBean.getInstance().isWindows()) {
    		
	    		 criteria = new Criteria(new Column("FormatDetails","FORMATDESC"), new String[] {"Oracle Logs","Syslog Archive File", "Windows Archive File","IBM AS/400", "IBM AS/400 Logs","Syslog","IIS W3C Web Server Logs","IIS W3C FTP Logs","MSSQL Audit Logs","MySQL Logs"}, com.adventnet.ds.query.QueryConstants.NOT_IN);
		    	 
	    	}else {
	    		
	    		 criteria = new Criteria(new Column("FormatDetails","FORMATDESC"), new String[] {"Oracle Logs","Syslog Archive File", "Windows Archive File","IBM AS/400", "IBM AS/400 Logs","Syslog","MSSQL Audit Logs","MySQL Logs"}, com.adventnet.ds.query.QueryConstants.NOT_IN);
	    	}
    	}
    	
    	// A DEVICE_ID request parameter takes precedence. Its values, resolved through
    	// DelegationUtil, become the HOSTID list, and the remaining device branches are skipped.
    	if (requestHandler.containsParameter("DEVICE_ID")) 
		{
			HashSet<Object> set = new HashSet<Object>(requestHandler.getCustomValues("DEVICE_ID","AppResources", "HOSTID", true));
			Set<Object> resolved = DelegationUtil.getResolvedDeviceList(set,elarequestHandler);
			criteria = criteria.and(new com.adventnet.ds.query.Criteria(Column.getColumn("AppResources", "HOSTID"), resolved.toArray(new Object[resolved.size()]), com.adventnet.ds.query.QueryConstants.IN));
		}
		else if ( ServerDetailsBean.getInstance().isDistributedSetup() && !ServerDetailsBean.getInstance().isAdminServer())
		{
			// On a distributed non-admin server, a non-null adminServerAccessMap session attribute
			// switches to the session access map, whose HOSTID entry is used when it is a Set.
			String adminServerID = (String)elarequestHandler.getSessionAttribute("adminServerAccessMap");
			if(adminServerID != null) { //ADS login
				Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(elarequestHandler.getSession()); 
				Object checkThis = accessMap != null ? accessMap.get("HOSTID") : null;
				
				if(checkThis != null && checkThis instanceof Set<?>) {
	                Set<Object> allowedDevice = DelegationUtil.getResolvedDeviceList((Set<Object>)checkThis,elarequestHandler);
	                criteria = criteria.and(new com.adventnet.ds.query.Criteria(Column.getColumn("AppResources", "HOSTID"), allowedDevice.toArray(new Object[allowedDevice.size()]), com.adventnet.ds.query.QueryConstants.IN));      	
				}
				else if( ! DelegationUtil.checkItHasFullDataAccess(elarequestHandler)) {
					// With no HOSTID set, a user without full data access is limited to all
					// devices delegated to them; a user with full access gets no HOSTID
					// restriction.
					Set<Long> allowedDevices=  DelegationUtil.getAllAllowedDevices(elarequestHandler);
					criteria = criteria.and(new com.adventnet.ds.query.Criteria(Column.getColumn("AppResources", "HOSTID"), allowedDevices.toArray(), com.adventnet.ds.query.QueryConstants.IN));
				}
			}
			else if(! DelegationUtil.checkItHasFullDataAccess(elarequestHandler)) {
				Set<Long> allowedDevices=  DelegationUtil.getAllAllowedDevices(elarequestHandler);
				criteria = criteria.and(new com.adventnet.ds.query.Criteria(Column.getColumn("AppResources", "HOSTID"), allowedDevices.toArray(), com.adventnet.ds.query.QueryConstants.IN));	
			}

		}
		else if(! DelegationUtil.checkItHasFullDataAccess(elarequestHandler)) {
			Set<Long> allowedDevices=  DelegationUtil.getAllAllowedDevices(elarequestHandler);
			criteria = criteria.and(new com.adventnet.ds.query.Criteria(Column.getColumn("AppResources", "HOSTID"), allowedDevices.toArray(), com.adventnet.ds.query.QueryConstants.IN));
		}
    	
		// If looking up the ME application format IDs fails, the error is logged and the criteria
		// is returned without that exclusion.
		try {
			if(!requestHandler.getOptString("IS_DASHBOARD", "false").equals("true"))
				criteria = criteria.and(new com.adventnet.ds.query.Criteria(Column.getColumn("AppResources","FORMATID"), ITSFFormatUtil.getMEAppFormatID().toArray(),  com.adventnet.ds.query.QueryConstants.NOT_IN));
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting Meapplication format ids",e);
		}
		return criteria; 
    	
    }
	
}
