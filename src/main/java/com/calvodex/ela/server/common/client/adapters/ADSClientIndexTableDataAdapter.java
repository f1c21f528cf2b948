/*
 * Fetches one page of log-search rows for a table and turns them into JSON through
 * ADSClientIndexDataFormatter. A caller configures an instance with setters and criteria, then
 * calls page. With a doc-id map set, rows come straight from LogSearchAPI. Otherwise a
 * CombinedCriteria is built from the query string, time range, paging indices and sort, and run
 * against the correlation, alert or common index. Each row is cut down to the selected columns as
 * a FieldInfo-to-value map before formatting, and the last search result is kept so getTotalCount
 * can be read after page.
 */
package com.calvodex.ela.server.common.client.adapters;

import com.adventnet.logsearch.index.util.LuceneConstants;
import com.adventnet.logsearch.search.BaseSearchHandler;
import com.adventnet.logsearch.search.CombinedCriteria;
import com.adventnet.logsearch.search.CombinedResult;
import com.adventnet.logsearch.search.CombinedSearchHandler;
import com.adventnet.logsearch.search.LogSearchAPI;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.util.ADSCache;
import com.calvodex.ela.server.common.client.datasource.ADSClientIndexDataFormatter;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;
import com.zoho.za.dae.utils.DAEUtils;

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

import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;

public class ADSClientIndexTableDataAdapter{
	
	/**
	 * Static and shared by all instances: maps a user id to a map from table unique id to the
	 * cache id handed to the search.
	 */
	private static final ADSCache<Long,Map<String,Long>>	   SEARCHCRITERIA_CACHE 	  = new ADSCache<Long,Map<String,Long>>();
	private static final SecureRandom UNIQUEID = new SecureRandom();
	
	private TableUniqueIdentifier 	     tableIdentifier  		= null;
	private Locale 						 locale 				= null;
	private TimeZone					 timeZone			    = null;
	private String						 dateFormat				= null;
	/**
	 * Turns on search caching in pageCommonCriteriaResult, but only when userId is also non-null.
	 */
	private boolean 					 isCacheNeeded 			= false;
	private boolean 					 isForwardSearch 		= true;
	/**
	 * Passed to searchOnDocIdASC when the criteria is built.
	 */
	private boolean 					 isLastPage 		 	= false;
    private boolean                      isEmberSearch          = true;
	
	/**
	 * Both ends default to -1 and go into the criteria time range unchanged if never set.
	 */
	private long startTime						 				= -1L;
	private long 					 endTime 					= -1L;
	/**
	 * Paging indices of the previous page, handed to CombinedCriteria together with
	 * isForwardSearch.
	 */
	private int 					 previousStartIndex 		= -1;
	private int 					 previousEndIndex 			= -1;
	private String  				 sortField 					= "TIME";
	private SortOrder  				 sortOrder 	 				= SortOrder.DESC;
	
	/**
	 * Set by each common-criteria search or by setTotalCount, and read by getTotalCount.
	 */
	private CombinedResult			 result 			= null;
	/**
	 * Starts as the table's column list from the formatter. setFields and addField append to it,
	 * removeAllFields empties it, and every row keeps exactly these columns.
	 */
	private List<FieldInfo<String>>	 selectFields		= null;
	private Long					 userId 			= null;
	private Map<String,Collection<?>> accessMap 		= null;
	/**
	 * Applied to the criteria only when non-empty.
	 */
	private Map<String,List<String>> fieldMap			= new HashMap<String,List<String>>();
	/**
	 * Extra columns appended in getAllColumns. When set, they also switch formatting to
	 * getTransformedDataWithDummyValue.
	 */
	private List<FieldInfo<String>>  dummyColumn		= null;
	/**
	 * When non-null, page fetches these documents directly and ignores the query, time range and
	 * paging.
	 */
	private HashMap<String,ArrayList<String>> docIDMap 	= null;
	private int 					 indexType 			= ClientDataAdapterConstants.INDEXTYPE_COMMONINDEX;
	/**
	 * Every search starts by excluding FORMATID 0. Each criterion or query piece is then appended
	 * as " AND (...)".
	 */
	private StringBuilder			 defaultQueryString = new StringBuilder("-FORMATID:0");
	
	public enum SearchCondition{EQUAL,NOTEQUAL,CONTAINS,EQUALS_REGEX,EXISTS}
	public ADSClientIndexTableDataAdapter(TableUniqueIdentifier tableIdentifier,Locale locale,TimeZone timeZone,Long userID,String dateFormat) throws BaseStatusCode{
		this.tableIdentifier = tableIdentifier;
		this.userId 		 = userID;
		this.locale 		 = locale;
		this.timeZone 		 = timeZone;
		this.dateFormat 	 = dateFormat;
		selectFields		 = ADSClientIndexDataFormatter.getInstence().getColumnList(tableIdentifier);
	}
	
	/**
	 * Appends rather than replaces; call removeAllFields first to replace the columns. A null list
	 * is ignored.
	 */
	public void setFields(List<FieldInfo<String>> fieldList){
		if(fieldList!=null){
			this.selectFields.addAll(fieldList);
		}
	}
	
	public void addField(FieldInfo<String> field){
		if(field!=null){
			this.selectFields.add(field);
		}
	}
	
	public void setStartTime(long strt){
		this.startTime = strt;
	}
	
	public void setEndTime(long endTime){
		this.endTime = endTime;
	}
	
	public void setAccessMap(Map<String,Collection<?>> accessMap){
		this.accessMap = accessMap;
	}
	
	public void setSortField(String sortField){
		this.sortField = sortField;
	}
	
	public void setSortOrder(SortOrder sortOrder){
		this.sortOrder = sortOrder;
	}
	
	public void setCacheNeeded(boolean isCacheNeeded){
		this.isCacheNeeded = isCacheNeeded;
	}
	
	public void setPreviousStartIndex(int previousStartIndex){
		this.previousStartIndex = previousStartIndex;
	}
	
	public void setPreviousEndIndex(int previousEndIndex){
		this.previousEndIndex = previousEndIndex;
	}
	public void setForwardSearch(boolean frwdSearch){
		this.isForwardSearch = frwdSearch;
	}
	public void setIsLastPage(boolean isLastPage){
		this.isLastPage = isLastPage;
	}
	
	public void setDocIDMap(HashMap<String,ArrayList<String>> docIDMap){
		this.docIDMap =docIDMap;
	}
	
	public void setDummyFields(List<FieldInfo<String>> dummyColumn){
		this.dummyColumn = dummyColumn;
	}
	
	public void removeAllFields(){
		this.selectFields.clear();
	}
	
	public void setIndexType(int indexType){
		this.indexType = indexType;
	}

	public int getIndexType(){
		return indexType;
	}

	public void setEmberSearch(boolean emberSearch){
		this.isEmberSearch = emberSearch;
	}
	
	public void setLogTypeVsViewFieldsMap(Map fieldMap){
		this.fieldMap =fieldMap;
	}
	
	/**
	 * Returns a fresh list, so changing it leaves selectFields and dummyColumn untouched. Dummy
	 * columns come last.
	 */
	public List<FieldInfo<String>> getAllColumns(){
		ArrayList<FieldInfo<String>> cols = new ArrayList<FieldInfo<String>>(this.selectFields);
		if(this.dummyColumn!=null){
			cols.addAll(this.dummyColumn);
		}
		return cols;
	}
	
	/**
	 * EQUAL appends (field:value) and NOTEQUAL prefixes the field with "-". CONTAINS wraps the
	 * value in "*", so HOST and abc give (HOST:*abc*). Any other condition appends the field with
	 * an empty value. Values are appended as they are, with no escaping.
	 */
	public void addCriteria(String field,Object value,SearchCondition condn) throws BaseStatusCode{
		if(condn == SearchCondition.EQUAL) {
			addKeyvaluePair(field,value);
		} else if(condn == SearchCondition.NOTEQUAL){
			addKeyvaluePair("-"+field,value);
		} else if(condn == SearchCondition.CONTAINS) {
			addKeyvaluePair(field, "*" + value + "*");
		} else{
			addKeyvaluePair(field, "");
		}
	}
	
	/**
	 * Appends a caller-built fragment in parentheses, joined to the earlier query with AND.
	 */
	public void addQueryString(String builtString) throws BaseStatusCode{
		if(defaultQueryString.length() == 0){
			defaultQueryString.append("(").append(builtString).append(")");
		}else{
			defaultQueryString.append(" AND (").append(builtString).append(")");
		}
	}

    /**
     * Works on the caller's builder, not the adapter's query. The first term is bare and later
     * ones get " OR ", as in (A:1) OR (B:2). The same builder is returned for chaining, and its
     * text can then go to addQueryString.
     */
    public StringBuilder addORQueryString(StringBuilder criteria, String key, Object value)
    {
        if (criteria.length() == 0)
        {
            criteria.append("(").append(key).append(":").append(value).append(")");
        }
        else
        {
            criteria.append(" OR (").append(key).append(":").append(value).append(")");
        }
        return criteria;
    }

    /**
     * Same as addORQueryString, but joins terms with AND.
     */
    public StringBuilder addANDQueryString(StringBuilder criteria, String key, Object value)
    {
        if (criteria.length() == 0)
        {
            criteria.append("(").append(key).append(":").append(value).append(")");
        }
        else
        {
            criteria.append(" AND (").append(key).append(":").append(value).append(")");
        }
        return criteria;
    }
	private void addKeyvaluePair(String key,Object value){
		if(defaultQueryString.length() == 0){
			defaultQueryString.append("(").append(key).append(":").append(value).append(")");
		}else{
			defaultQueryString.append(" AND (").append(key).append(":").append(value).append(")");
		}
	}
	
	/**
	 * A doc-id map takes precedence over all criteria. Either path returns null if anything
	 * throws.
	 */
	public JSONArray page(int pageLength,int indexType){
	    if(this.docIDMap != null){
            return pageDocIDResult(pageLength, indexType);
        }else {
            return pageCommonCriteriaResult(pageLength, indexType);
        }
 	}



    private JSONArray pageDocIDResult(int pageLength,int indexType){
	    try {
	        // Each returned map is one document, cut down to selectFields by field key.
	        List<Map<String,String>> searchResult = LogSearchAPI.getDocsForUUID(docIDMap);
	        LinkedList<HashMap<FieldInfo<String>, Object>> resultFromIndex = getRequestedFieldsFromMap(searchResult);
	        return  getTransformedData(resultFromIndex);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private JSONArray pageCommonCriteriaResult(int pageLength,int indexType){
        try {
            CombinedCriteria criteria = getCombinedCriteria(pageLength);
            // With caching on, an existing per-table id is reused. A table missing from the user's
            // map gets a random id for this call only, since it is not stored. A user's first
            // cached search stores a new map and id but sets no cache id on this criteria, so that
            // id is used from the next call.
            if(this.userId!=null && this.isCacheNeeded){
                criteria.setCacheEnabled(true);
                Map<String,Long> tableCache = SEARCHCRITERIA_CACHE.get(userId);
                if(tableCache!=null){
                    Long cacheID = tableCache.get(tableIdentifier.getUniqueId());
                    if(cacheID==null){
                        cacheID = UNIQUEID.nextLong();
                    }
                    criteria.setCacheId(cacheID);
                }else{
                    tableCache = new HashMap<String,Long>();
                    tableCache.put(tableIdentifier.getUniqueId(), UNIQUEID.nextLong());
                    SEARCHCRITERIA_CACHE.put(userId,tableCache);
                }
            }
            // The indexType argument, not the field set by setIndexType, picks the handler.
            LinkedList<HashMap<FieldInfo<String>, Object>> rslt = getDefaultQuerySearchResult(indexType,criteria);
            return  getTransformedData(rslt);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


	/**
	 * Both formatter paths receive the table unique id and request from tableIdentifier.
	 */
	protected JSONArray getTransformedData(LinkedList<HashMap<FieldInfo<String>, Object>> result) throws JSONException {
		if(this.dummyColumn==null){
			return ADSClientIndexDataFormatter.getInstence().getTransformedData(result, this.locale, this.timeZone, this.dateFormat, this.tableIdentifier.getUniqueId(),this.tableIdentifier.getRequest());
		}
		return ADSClientIndexDataFormatter.getInstence().getTransformedDataWithDummyValue(result, this.dummyColumn, this.locale, this.timeZone, this.dateFormat, this.tableIdentifier.getUniqueId(),this.tableIdentifier.getRequest());
	}

	private CombinedCriteria getCombinedCriteria(int pageLength){
		LuceneConstants.ResultFormat resultFormat = LuceneConstants.ResultFormat.LIST_OF_MAP;
		// The time range goes in as the pair {startTime, endTime}, and results are requested as
		// LIST_OF_MAP, which getRequestedFieldsFromList unwraps.
		CombinedCriteria criteria = new CombinedCriteria(this.defaultQueryString.toString(), new String[]{}, "HOSTID", this.previousStartIndex, this.previousEndIndex, new long[]{this.startTime,this.endTime},Collections.EMPTY_LIST, resultFormat, pageLength,  this.isForwardSearch,true);
		criteria.searchOnDocIdASC(this.isLastPage);
        // Time zone, access map and date format are set only when present; otherwise the criteria
        // keeps its own defaults.
        if(this.timeZone!=null){
			criteria.setTimeZoneID(this.timeZone.getID());
		}
		if(this.accessMap!=null){
			criteria.setAccessMap(this.accessMap);
		}
		if(dateFormat!= null){
			criteria.setTimeFormat(dateFormat);
		}
		criteria.setSortField(this.sortField);
		criteria.setSortOrder(this.sortOrder);
		criteria.setEmberSearch(this.isEmberSearch);
		if(!this.fieldMap.isEmpty()){
			criteria.setLogTypeVsViewFieldsMap(this.fieldMap);
		}
		return criteria;
	}
	
	private LinkedList<HashMap<FieldInfo<String>, Object>> getDefaultQuerySearchResult(int intdexType,CombinedCriteria criteria){
		CombinedResult result = null;
		// Correlation uses BaseSearchHandler. Alert and any other value use CombinedSearchHandler,
		// the latter on its default index.
		if(intdexType == ClientDataAdapterConstants.INDEXTYPE_CORRELATION){
			result = new BaseSearchHandler().getCorrelSearchResults(criteria);
		}
		else if(intdexType == ClientDataAdapterConstants.INDEXTYPE_ALERTINDEX){
			result = new CombinedSearchHandler().getSearchResults(criteria, DAEUtils.IndexType.ALERTINDEX);
		}
		else{
			result = new CombinedSearchHandler().getSearchResults(criteria);
		}
		// Stored before the rows are read, so getTotalCount works even when the page is empty.
		this.result 					 = result;
		List<?> results 							= result.getSearchResultList();
		if(results.size()>0){
			return getRequestedFieldsFromList(results);
		}
		return new LinkedList<HashMap<FieldInfo<String>, Object>>();
	}
	
	/**
	 * Each entry is a row map; a selected field missing from it maps to null.
	 */
	private LinkedList<HashMap<FieldInfo<String>, Object>> getRequestedFieldsFromMap(List<?> subContainer) {
		LinkedList<HashMap<FieldInfo<String>, Object>> resultFromIndex = new LinkedList<HashMap<FieldInfo<String>, Object>>();
		for(int index=0;index<subContainer.size();index++){
			Map<?,?>searchData = (Map<?,?>)subContainer.get(index);
			HashMap<FieldInfo<String>, Object> map = new HashMap<FieldInfo<String>, Object>();
			for(FieldInfo<String> field : selectFields){
				map.put(field, searchData.get(field.getFieldKey()));
			}
			resultFromIndex.add(map);
		}
		return resultFromIndex;
	}
	
	/**
	 * The search result is a list of lists of row maps, flattened in order into one list, so
	 * [[r1,r2],[r3]] gives r1, r2, r3.
	 */
	private LinkedList<HashMap<FieldInfo<String>, Object>> getRequestedFieldsFromList(List<?> subContainer) {
		LinkedList<HashMap<FieldInfo<String>, Object>> resultFromIndex = new LinkedList<HashMap<FieldInfo<String>, Object>>();
		for(int index=0;index<subContainer.size();index++){
			List<?> list =  (List<?>)subContainer.get(index);
			for(int subIndex=0;subIndex<list.size();subIndex++){
				Map<?,?>searchData = (Map<?,?>)list.get(subIndex);
				HashMap<FieldInfo<String>, Object> map = new HashMap<FieldInfo<String>, Object>();
				for(FieldInfo<String> field : selectFields){
					map.put(field, searchData.get(field.getFieldKey()));
				}
				resultFromIndex.add(map);
			}
		}
		return resultFromIndex;
	}
	
	/**
	 * Valid only after a common-criteria page or setTotalCount. Otherwise, including after a
	 * doc-id page, it throws a BaseStatusCode.
	 */
	public long getTotalCount() throws BaseStatusCode{
		if(this.result !=null){
			return this.result.getTotalCount();
		}
		throw BaseStatusCode.getBaseStatusCode(7426);
	}
	
	/**
	 * Replaces any stored search result with an empty one that carries only the count.
	 */
	public void setTotalCount(long count){
		this.result = new CombinedResult();
		this.result.setTotalCount(count);
	}
	
	
}
