/*
 * Builds a Lucene query string and search criteria for one client table, runs the search, and
 * turns the hits into formatted JSON rows. The constructor loads the table's column list from the
 * formatter; callers then use the setters and addCriteria or addQueryString to shape the query,
 * and finally call page. page either fetches documents by UUID through docIDMap or runs a criteria
 * search, keeping only the selected columns of each hit. The rows then go to the formatter, which
 * fills any dummy columns. A static cache, shared by all instances, keys search cache ids by user
 * id and table unique id.
 */
package com.calvodex.ela.server.common.client.adapters;

import com.adventnet.la.TimePack;
import com.adventnet.logsearch.index.util.LuceneConstants;
import com.adventnet.logsearch.search.BaseSearchHandler;
import com.adventnet.logsearch.search.CombinedCriteria;
import com.adventnet.logsearch.search.CombinedResult;
import com.adventnet.logsearch.search.CombinedSearchHandler;
import com.adventnet.logsearch.search.LogSearchAPI;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.Cache;
import com.calvodex.ela.server.common.client.datasource.ClientIndexDataFormatter;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;
import com.calvodex.ela.server.common.client.structure.TableUniqueIdentifier;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Can be used for all tables which are queried from index.
 * 
 * TableUniqueIdentifier is needed to load the corresponding table columns.
 */
public class ClientIndexTableDataAdapter {

	/**
	 * Shared across all adapters: maps a user id to a map from table unique id to the search cache
	 * id used for that table.
	 */
	private static final Cache<Long, Map<String, Long>> SEARCHCRITERIA_CACHE = new Cache<>();

	private static final SecureRandom UNIQUEID = new SecureRandom();

	public static enum SearchCondition {
		EQUAL, NOTEQUAL, CONTAINS, EQUALS_REGEX, EXISTS, IN
	}

	/**
	 * Supplies both the column definitions and the request JSON passed to the formatter.
	 */
	private TableUniqueIdentifier tableIdentifier=null;

	private Locale locale = null;

	private TimeZone timeZone = null;

	private String dateFormat = null;

	private boolean isCacheNeeded=false;

	private boolean isForwardSearch=true;

	private long startTime=-1;

	private long endTime=-1;

	/**
	 * Passed with previousEndIndex into CombinedCriteria as the paging position; -1 is the value
	 * when no setter is called.
	 */
	private int previousStartIndex=-1;

	private int previousEndIndex=-1;

	/**
	 * Set only by setTotalCount; page does not assign it.
	 */
	private CombinedResult result=null;

	private List<FieldInfo<String>> selectFields = null;

	private Long userId=null;

	private Map<String, Collection<?>> accessMap = null;

	/**
	 * Extra columns that get a null value in every row, on top of selectFields.
	 */
	private List<FieldInfo<String>> dummyColumn=null;

	/**
	 * When non-null, page fetches these documents directly and ignores the query string and time
	 * range.
	 */
	private HashMap<String, ArrayList<String>> docIDMap=null;
	
	/**
	 * The query always starts by excluding FORMATID 0, so every added filter is joined with " AND
	 * ".
	 */
	private StringBuilder defaultQueryString = new StringBuilder("-FORMATID:0");

    public ClientIndexTableDataAdapter(final TableUniqueIdentifier tableIdentifier,final Locale locale,final TimeZone timeZone,final Long userID, final String dateFormat) throws BaseStatusCode {
		this.tableIdentifier = tableIdentifier;
		this.userId = userID;
		this.locale = locale;
		this.timeZone = timeZone;
		this.dateFormat = dateFormat;
		// selectFields starts as the table's original (non-pseudo) columns; setFields and addField
		// append to this list.
		this.selectFields = ClientIndexDataFormatter.getInstence().getColumnList(tableIdentifier);
	}

	public void setFields(List<FieldInfo<String>> fieldList) {
		if (fieldList != null) {
			this.selectFields.addAll(fieldList);
		}
	}

	public void addField(FieldInfo<String> field){
		if (field!=null) {
			this.selectFields.add(field);
		}
	}

	public void setStartTime(long strt){
		this.startTime=strt;
	}

	public void setEndTime(long endTime){
		this.endTime=endTime;
	}

	public void setAccessMap(final Map<String, Collection<?>> accessMap) {
		this.accessMap = accessMap;
	}

	public void setCacheNeeded(final boolean isCacheNeeded) {
		this.isCacheNeeded = isCacheNeeded;
	}

	public void setPreviousStartIndex(int previousStartIndex){
		this.previousStartIndex=previousStartIndex;
	}

	public void setPreviousEndIndex(int previousEndIndex){
		this.previousEndIndex=previousEndIndex;
	}

	public void setForwardSearch(boolean frwdSearch){
		this.isForwardSearch=frwdSearch;
	}

	public void setDocIDMap(HashMap<String, ArrayList<String>> docIDMap){
		this.docIDMap = docIDMap;
	}

	public void setDummyFields(List<FieldInfo<String>> dummyColumn) {
		this.dummyColumn = dummyColumn;
	}

	/**
	 * 
	 * @return list of the selected columns followed by the dummy columns.
	 */
    public List<FieldInfo<String>> getAllColumns() {
        // Returns a new list, so changes by the caller do not touch selectFields or dummyColumn.
        List<FieldInfo<String>> cols = new ArrayList<>(selectFields);
        if (dummyColumn != null) {
            cols.addAll(dummyColumn);
        }
        return cols;
    }

	/**
	 * Add a new <column> with value to filter the result.
	 * 
	 * @param field
	 * @param value
	 * @param condn
	 */
	public void addCriteria(String field, Object value, SearchCondition condn) throws BaseStatusCode {
		// Example: with field HOST and value a, EQUAL appends " AND (HOST:a)" and NOTEQUAL appends
		// " AND (-HOST:a)". Any other condition appends the field with an empty value, "(HOST:)".
		if (condn == SearchCondition.EQUAL) {
			addKeyvaluePair(field, value);
		} else if (condn == SearchCondition.NOTEQUAL) {
			addKeyvaluePair('-' + field, value);
		} else {
			addKeyvaluePair(field, "");
		}
	}
	/**
	 * Add a new query string with search filters. Added filter will filter the result.
	 * 
	 * @param builtString
	 * @throws BaseStatusCode
	 */
	public void addQueryString(final String builtString) throws BaseStatusCode {
		// builtString goes in as given inside parentheses, so it must already be valid query
		// syntax.
		if (this.defaultQueryString.length() == 0) {
			this.defaultQueryString.append("(").append(builtString).append(")");
		} else {
			this.defaultQueryString.append(" AND (").append(builtString).append(")");
		}
	}

	private void addKeyvaluePair(String key, Object value) {
		if (this.defaultQueryString.length() == 0) {
			this.defaultQueryString.append("(").append(key).append(":").append(value).append(")");
		} else {
			this.defaultQueryString.append(" AND (").append(key).append(":").append(value).append(")");
		}
	}
	
	/**
	 * docIDMap takes precedence over the criteria search; timePack is not read here. Both paths
	 * return null if any exception is thrown.
	 */
	public JSONArray page(int pageLength, int indexType, TimePack timePack) {
		if (docIDMap != null) {
			return pageDocIDResult(pageLength, indexType);
		}
		return pageCommonCriteriaResult(pageLength, indexType);
	}

	private JSONArray pageDocIDResult(int pageLength, int indexType){
		try {
			// Each hit is a map from field key to value, and only the selectFields keys are kept.
			List<Map<String, String>> searchResult = LogSearchAPI.getDocsForUUID(docIDMap);
			LinkedList<HashMap<FieldInfo<String>, Object>> resultFromIndex = getRequestedFieldsFromMap(searchResult);
			return this.getTransformedData(resultFromIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private JSONArray pageCommonCriteriaResult(int pageLength, int indexType) {
		try {
			// The criteria carries the query string, time range, paging indexes and page length as
			// they stand at this call.
			CombinedCriteria criteria = getCombinedCriteria(pageLength);
			if (userId!=null){
				if (isCacheNeeded) {
					criteria.setCacheEnabled(true);
					Long cacheID;
					// The cache id is kept per user and per table. Criteria caching is turned on
					// only when a user id is known and setCacheNeeded(true) was called.
					Map<String, Long> tableCache = SEARCHCRITERIA_CACHE.get(userId);
					if (tableCache != null) {
						cacheID = tableCache.get(this.tableIdentifier.getUniqueId());
						if(cacheID==null){
							cacheID=UNIQUEID.nextLong();
						}
						criteria.setCacheId(cacheID);
					} else {
						tableCache=new HashMap<String,Long>();
						tableCache.put(this.tableIdentifier.getUniqueId(), UNIQUEID.nextLong());
						SEARCHCRITERIA_CACHE.put(userId, tableCache);
					}
				}
			}

			// A search with no hits gives an empty list, so the formatter returns an empty JSON
			// array instead of null.
			LinkedList<HashMap<FieldInfo<String>, Object>> rslt= this.getDefaultQuerySearchResult(indexType, criteria);
			return this.getTransformedData(rslt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected JSONArray getTransformedData(LinkedList<HashMap<FieldInfo<String>, Object>> result) throws JSONException{
		if (dummyColumn == null) {
			// Without dummy columns, each row holds only the selectFields keys.
			return ClientIndexDataFormatter.getInstence().getTransformedData(result, this.locale, this.timeZone, this.dateFormat, this.tableIdentifier.getRequest());
		}
		return ClientIndexDataFormatter.getInstence().getTransformedDataWithDummyValue(result, this.dummyColumn, this.locale, this.timeZone, this.dateFormat, this.tableIdentifier.getRequest());
	}


	private CombinedCriteria getCombinedCriteria(int pageLength) {
		LuceneConstants.ResultFormat resultFormat = LuceneConstants.ResultFormat.LIST_OF_MAP;
		// Results are asked for as LIST_OF_MAP, which getRequestedFieldsFromList reads as a list
		// of lists of maps. The time range is {startTime, endTime}, each -1 unless set.
		CombinedCriteria criteria = new CombinedCriteria(this.defaultQueryString.toString(), new String[0], "HOSTID", this.previousStartIndex, this.previousEndIndex, new long[] {this.startTime,this.endTime}, Collections.EMPTY_LIST, resultFormat, pageLength,this.isForwardSearch,true);
		if (this.timeZone != null) {
			criteria.setTimeZoneID(this.timeZone.getID());
		}
		if (this.accessMap!=null) {
			criteria.setAccessMap(accessMap);
		}
		return criteria;
	}

	/**
	 * Runs the search; index type 1 uses the correlation search.
	 */
	private LinkedList<HashMap<FieldInfo<String>, Object>> getDefaultQuerySearchResult(final int intdexType,final CombinedCriteria criteria) {
		CombinedResult result;
			// Any value other than 1 uses the combined search handler.
			if (intdexType == 1) {
				result = new BaseSearchHandler().getCorrelSearchResults(criteria);
			} else {
				result = new CombinedSearchHandler().getSearchResults(criteria);
			}
		List<?> results = result.getSearchResultList();
		if (results.size() > 0) {
			return getRequestedFieldsFromList(results);
		}
		return new LinkedList<HashMap<FieldInfo<String>, Object>>();
	}

	/**
	 * Get the total count set through setTotalCount()
	 * @return
	 * @throws BaseStatusCode
	 */
	public long getTotalCount() throws BaseStatusCode{
		// Works only after setTotalCount; otherwise it throws status code 2007429.
		if (this.result!=null) {
			return this.result.getTotalCount();
		}else {
			throw BaseStatusCode.getBaseStatusCode(2007429);
		}
	}

	public void setTotalCount(long count){
		this.result = new CombinedResult();
		this.result.setTotalCount(count);
	}
	
	private LinkedList<HashMap<FieldInfo<String>, Object>> getRequestedFieldsFromMap(List<?> subContainer) {
		LinkedList<HashMap<FieldInfo<String>, Object>> resultFromIndex = new LinkedList<HashMap<FieldInfo<String>, Object>>();
		for (int index = 0; index < subContainer.size(); index++) {
			Map<?, ?> searchData = (Map<?, ?>) subContainer.get(index);
			HashMap<FieldInfo<String>, Object> map = new HashMap<FieldInfo<String>, Object>();
			for (FieldInfo<String> field : selectFields) {
				map.put(field, searchData.get(field.getFieldKey()));
			}
			// push inserts at the head of the list, so rows come out in the reverse of the search
			// order.
			resultFromIndex.push(map);
		}
		return resultFromIndex;
	}

	/**
	 * Flattens each inner list of hit maps into one list. A selected field missing from a hit maps
	 * to null.
	 */
	private LinkedList<HashMap<FieldInfo<String>, Object>> getRequestedFieldsFromList(List<?> subContainer) {
		LinkedList<HashMap<FieldInfo<String>, Object>> resultFromIndex = new LinkedList<HashMap<FieldInfo<String>, Object>>();
		for (int index = 0; index < subContainer.size(); index++) {
			List<?> list = (List<?>) subContainer.get(index);
			for (int subIndex = 0; subIndex < list.size(); subIndex++) {
				Map<?, ?> searchData = (Map<?, ?>) list.get(subIndex);
				HashMap<FieldInfo<String>, Object> map = new HashMap<FieldInfo<String>, Object>();
				for (FieldInfo<String> field : selectFields) {
					map.put(field, searchData.get(field.getFieldKey()));
				}
				resultFromIndex.push(map);
			}
		}
		return resultFromIndex;
	}
}
