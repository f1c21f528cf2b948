/*
 * Collects the parameters of a search export: time range, time zone, query criteria, filter field
 * names, paging limits, working-hour filter, and request details such as user, session and file
 * type. setCriteria and the addFilter overloads build up the criteria string. The JSON overload
 * also records which field names the filter uses and whether it is Windows criteria, and it joins
 * new criteria to existing ones with AND. Times come from setDate or setDuration, and both set
 * negative times to zero.
 */
package com.calvodex.ela.server.reports.export.jasper;

import com.calvodex.ela.server.adsreports.query.ReportsQueryBuilder;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.search.util.SearchQueryFilters;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchQueryParams {

  /**
   * Epoch milliseconds; 0 until setDate or setDuration runs.
   */
  private Long startTime = 0L;
  private Long endTime = 0L;
  private TimeZone timeZone = TimeZone.getDefault();
  private String criteria = null;
  private String field;
  /**
   * Field names used in the latest JSON filter; each addFilter(JSONObject) replaces this set
   * rather than adding to it.
   */
  private Set<String> filterCriteria = new HashSet<String>();
  private String fileType = "csv";
  private Map<String, String> criteriaMap;
  /**
   * Histogram interval string from the date JSON, read through getHistogramString; it is not what
   * getInterval returns.
   */
  private String interval = null;
  private boolean isLog360Request = false;
  private Object exportMaxCount = null;
  private Long userID = null;
  private int limit = 0;
  private int startLimit = 0;
  private String logType = null;
  /**
   * Once a JSON filter sets this to true, it stays true on later merges, because merges only
   * recompute it while it is false. setCriteria, and a filter added when no criteria exist,
   * overwrite it.
   */
  private boolean isWindows = false;
  private Map<String, Collection<?>> accessMap = null;
  private SearchQueryFilters workingHourFilter = null;
  private boolean isCancellable = true;
  private String sessionID = null;
  private Map<String, List<String>> customTypeVsFieldsMap = null;

  public Map<String, String> getCriteriaMap(){
    return criteriaMap;
  }
  public void setCriteriaMap(Map<String, String> criteriaMap){
    this.criteriaMap = criteriaMap;
  }
  public Set<String> getFilterCriteria(){
	return filterCriteria;
  }
 
  private ArrayList<Long> reportsList = null;
  private ArrayList<String> reportsDisplayName = null;
  private String title = null;

  public void setDuration(Long startTime, Long endTime) {
    this.startTime = startTime;
    this.endTime = endTime;
    if (this.startTime < 0) {
      this.startTime = 0L;
    }
    if (this.endTime < 0) {
      this.endTime = 0L;
    }
  }

  public void addFilter(JSONObject filterObj) throws JSONException {
	  
	// Null or empty JSON leaves criteria, filterCriteria and isWindows unchanged.
	if (filterObj != null && filterObj.length() != 0) {
		
		if (ReportsQueryBuilder.convertReportJSONToCriteria(filterObj, false) != null) {
			
			ArrayList<String> filterCriteriaArray = new ArrayList<String>();
			
			//remove brackets and replace AND, OR with comma and split
			List<?> filterCriteriaList =  Arrays.asList(ReportsQueryBuilder.convertReportJSONToCriteria(filterObj, false).replaceAll("\\(", "").replaceAll("\\)", "").replaceAll(" AND ", ",").replaceAll(" OR ", ",").replaceAll("-", "").split(","));
		
			// Example: "(host : a AND user : b)" becomes "host : a,user : b", and the part of each
			// piece before " :" gives host and user. Every hyphen is removed before splitting.
			for (Object temp : filterCriteriaList) {
				filterCriteriaArray.add(temp.toString().split(" :")[0]);
			}
			
			//removes duplicates elements and assigns these unique elements to filterCriteria
			filterCriteria = new HashSet<String>(filterCriteriaArray);
		}
		
		// With existing non-blank criteria, the converted filter is appended with AND; a null
		// conversion leaves criteria as it was.
		if (criteria != null && !criteria.trim().isEmpty()) {
			
		  	if (!isWindows) {
				isWindows = ReportsQueryBuilder.isWindowsCriteria(filterObj);
			}
		  	
			String mergeCriteria =  ReportsQueryBuilder.convertReportJSONToCriteria(filterObj, isWindows);
			if (mergeCriteria != null) {
			  	criteria = criteria + " AND " + mergeCriteria;
			}
		}
		else {
		  	// With no existing criteria, the converted JSON replaces criteria, which becomes null
		  	// if the conversion returns null.
		  	criteria =  ReportsQueryBuilder.convertReportJSONToCriteria(filterObj, ReportsQueryBuilder.isWindowsCriteria(filterObj));
		  	isWindows = ReportsQueryBuilder.isWindowsCriteria(filterObj); 
		}
	}
  }

  public void setDate(JSONObject date,TimeZone timeZone) throws ParseException, JSONException {
	// A null time zone keeps the current one, which is TimeZone.getDefault() unless it was set
	// earlier.
	if(timeZone != null){
	  this.timeZone = timeZone;
	}  
    if (date != null) {
      // Uses the startTime/endTime keys when startTime is present, and startDate/endDate
      // otherwise. getLong throws JSONException if a chosen key is missing.
      if(date.has("startTime")) {
        startTime = date.getLong("startTime");
        endTime = date.getLong("endTime");
      } else {
        startTime = date.getLong("startDate");
        endTime = date.getLong("endDate");
      }
      setInterval(date.optString("interval", null));
      // A working-hour filter is set only when the code maps to a non-empty time range; otherwise
      // any earlier filter stays in place.
      int hourType = date.optInt("dateTimeFilter", 0);
      String work_timeRange = ELAReportsUtil.getTimeFilterString(hourType);
      if(work_timeRange!=null && !work_timeRange.isEmpty()){
          SearchQueryFilters workingHourFilter = new SearchQueryFilters();
    	  workingHourFilter.setWorkTimeRange(work_timeRange);
    	  setWorkingHourFilter(workingHourFilter);
      }
      if (startTime < 0) {
        startTime = 0L;
      }
      if (endTime < 0) {
        endTime = 0L;
      }
    } else {
      // No date means the 24 hours (86400000 ms) ending now.
      startTime = System.currentTimeMillis()-86400000L;
      endTime = System.currentTimeMillis();
    } 
  }

  public String getHistogramString() {
    return interval;
  }

  public void setInterval(String interval) {
    this.interval = interval;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  /**
   * Appends the text after a single space with no AND or OR, so the caller must supply any
   * operator. Null criteria start as empty, which gives a leading space.
   */
  public void addFilter(String filter) {
    if (criteria == null) {
      criteria = "";
    }
    criteria = criteria + " " + filter;
  }

  /**
   * isWindows is left unchanged when critObject is null.
   */
  public void setCriteria(String criteria , JSONObject critObject) throws JSONException {
    this.criteria = criteria;
    if(critObject != null){
      isWindows = ReportsQueryBuilder.isWindowsCriteria(critObject); 
    }
  }
  
  public void setField(String field) {
      this.field = field;
  }
  
  public String getField() {
      return field;
  }

  public String getCriteria() {
    return criteria;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setAccessMap(Map<String, Collection<?>> accessMap) {
    this.accessMap = accessMap;
  }

  public Map<String, Collection<?>> getAccessMap() {
    return accessMap;
  }

  public Long getUserID() {
    return userID;
  }

  public void setUserID(Long userID) {
    this.userID = userID;
  }

  public int getLimit() {
    return limit;
  }

  public int getStartLimit() {
    return startLimit;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Returns the range length in milliseconds; for example, start 1000 and end 5000 give 4000.
   */
  public long getInterval() {
    return endTime - startTime;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setStartLimit(int startLimit) {
    this.startLimit = startLimit;
  }
  
  public void setWorkingHourFilter(SearchQueryFilters timeRangeFilters) {
	this.workingHourFilter = timeRangeFilters;
  }
  
  public String getWorkingHours() {
	// Both working-hour getters return null until setDate or setWorkingHourFilter has stored a
	// filter.
	if(workingHourFilter!=null){
		return workingHourFilter.getWorkTimeRange();
	}
    return null;
  }
  
  public String[] getWorkingDays() {
  	if(workingHourFilter!=null){
  		return workingHourFilter.getWorkDayRange();
  	}
    return null;
  }
  
  public void setTimeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
  }
  
  public TimeZone getTimeZone(){
    return this.timeZone;
  }
  
  public void setCustomTypeVsFieldsMap(Map<String, List<String>> customTypeVsFieldsMap){
	  this.customTypeVsFieldsMap = customTypeVsFieldsMap;
  }
  
  public Map<String, List<String>> getCustomTypeVsFieldsMap(){
	  return this.customTypeVsFieldsMap;
  }
  
  public void setLogType(String logType){
	  this.logType = logType;
  }
  
  public String getLogType(){
	  return this.logType;
  }
  public boolean isLog360Request(){
	  return this.isLog360Request;
  }
   public void setFileType(String format){
      this.fileType = format;
   }
   public String getFileType(){
      return this.fileType;
   }
   
   /**
    * Defaults to true until setIsCancellable changes it.
    */
   public boolean getIsCancellable() {
	   
	  return isCancellable;
   }
   
   public void setIsCancellable(boolean isCancellable) {
	   
	  this.isCancellable = isCancellable;
   }
   
   public String getSessionID() {
	   
	   return sessionID;
   }
   
   public void setSessionID(String sessionID) {
	   
	   this.sessionID = sessionID;
   }
}
