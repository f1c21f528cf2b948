/*
 * Supplies the rows and the total count for a table of one server's report profiles. getData and
 * getCount both build the same search from the table's client input (SERVER_ID, optional
 * is_alert), its search criteria, sort column and range, then pass it to the report profile
 * configuration manager. getData turns each returned profile into its detail map. A JSONException
 * raised while reading the input is printed and gives null rows or a zero count instead of
 * reaching the caller.
 */
package com.calvodex.dsp.fileaudit.objects.embertable;

import com.adventnet.ds.query.Criteria;
import com.calvodex.dsp.fileaudit.component.profile.ReportProfileConfigurationManager;
import com.calvodex.dsp.fileaudit.objects.profile.ReportProfile;
import com.calvodex.dsp.fileaudit.objects.search.filter.AuditProfileType;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditProfileSearchQuery;
import com.calvodex.dsp.fileaudit.objects.search.type.AuditProfileSearchType;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class ServerProfileEmberTable implements DefaultEmberTable{

	/**
	 * Volatile, so that the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile ServerProfileEmberTable instance = null;

	public static ServerProfileEmberTable getInstance() {
		if (instance == null) {
			synchronized (ServerProfileEmberTable.class) {
				if (instance == null) {
					instance = new ServerProfileEmberTable();
				}
			}
		}
		return instance;
	}
	
	@Override
	public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception{
		try {
			AuditProfileSearchQuery searchObject = getProfileSearchList(emberTable);
			ArrayList<ReportProfile> profileList = ReportProfileConfigurationManager.getInstance().getAssociatedReportProfiles(searchObject);
			ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();

			for(ReportProfile profile : profileList){
				// Rows keep the order of the profile list the manager returns.
				result.add(profile.getReportProfileDetail());
			}
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after a JSONException, so callers get null here rather than an empty list.
		return null;
	}
	
	@Override
	public int getCount(EmberTable emberTable) throws Exception{
		try {
			AuditProfileSearchQuery searchObject = getProfileSearchList(emberTable);
			// Uses the same helper as getData, so the count and the rows are filtered by identical
			// server, type and criteria.
			return ReportProfileConfigurationManager.getInstance().getAssociatedReportProfilesCount(searchObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	private AuditProfileSearchQuery getProfileSearchList(EmberTable emberTable) throws JSONException{

		AuditProfileSearchQuery.AuditProfileSearchQueryBuilder searchQuery = AuditProfileSearchQuery.queryBuilder(AuditProfileSearchType.SERVER_LOCAL_PROFILE);
		// getLong throws a JSONException when SERVER_ID is missing or not numeric, which getData
		// and getCount catch.
		searchQuery.serverId(emberTable.getClientInput().getLong("SERVER_ID"));
		
		// A missing is_alert means audit profiles. For example {"SERVER_ID":5,"is_alert":true}
		// selects ALERT_PROFILE, and {"SERVER_ID":5} selects AUDIT_PROFILE.
		if(emberTable.getClientInput().has("is_alert")) {
			Boolean isAlert = emberTable.getClientInput().getBoolean("is_alert");
			searchQuery.profileType(isAlert ? AuditProfileType.ALERT_PROFILE : AuditProfileType.AUDIT_PROFILE);
		}
		else {
			searchQuery.profileType(AuditProfileType.AUDIT_PROFILE);
		}
		Criteria searchCriteria = emberTable.getSearchCriteria("DspReportProfileDetails");
		// Criteria are set only when the table has some, so the builder is never given null here.
		if (searchCriteria != null) {
			searchQuery.criteria(searchCriteria);
		}
		searchQuery.sortColumn(emberTable.getSortColumn("DspReportProfileDetails"));
		searchQuery.range(emberTable.getRange());

		return searchQuery.build();
	}
}
