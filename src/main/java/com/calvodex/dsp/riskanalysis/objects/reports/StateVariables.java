/*
 * Holds one cache entry: the filter, search and sort strings that form its key, and the incident
 * ID list computed for them.
 */
package com.calvodex.dsp.riskanalysis.objects.reports;

import java.util.ArrayList;

public class StateVariables {		//class used to create item for cache
	private String filterQuery="";
	private String searchQuery="";
	private String sortQuery="";
	private ArrayList<String> resultIncidentIds = null;
	
	/**
	 * Returns the stored list itself only when all three strings are exactly equal; any textual
	 * difference counts as a miss.
	 */
	public ArrayList<String> checkAndGetIncidentArray(String tempFilterQuery,String tempSearchQuery, String tempSortQuery){
		if(filterQuery.equals(tempFilterQuery) && searchQuery.equals(tempSearchQuery) && sortQuery.equals(tempSortQuery))		//checks to see whether filter search and sort matches for current query triggered
			return resultIncidentIds;
		else
			return null;
	}
	
	public String getFilterQuery() {
		return filterQuery;
	}
	public String getSearchQuery() {
		return searchQuery;
	}
	public String getSortQuery() {
		return sortQuery;
	}
	public ArrayList<String> getResultIncidentIds() {
		return resultIncidentIds;
	}
	public void setFilterQuery(String filterQuery) {
		this.filterQuery = filterQuery;
	}
	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}
	public void setSortQuery(String sortQuery) {
		this.sortQuery = sortQuery;
	}
	public void setResultIncidentIds(ArrayList<String> resultIncidentIds) {
		this.resultIncidentIds = resultIncidentIds;
	}
	/**
	 * Keeps the list reference as given, so later changes to that list show through the cache.
	 */
	public StateVariables(String filterQuery, String searchQuery,String sortQuery, ArrayList<String> resultIncidentIds) {
		super();
		this.filterQuery = filterQuery;
		this.searchQuery = searchQuery;
		this.sortQuery = sortQuery;
		this.resultIncidentIds = resultIncidentIds;
	}
	/**
	 * Leaves the keys empty and the list null, so a match on empty keys still returns null, the
	 * same as a miss.
	 */
	public StateVariables() {

	}
	
}
