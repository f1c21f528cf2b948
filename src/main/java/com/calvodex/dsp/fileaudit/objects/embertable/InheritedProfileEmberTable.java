/*
 * Serves a table of the global report profiles tied to one server, both as page rows and as a
 * total count. It builds one AuditProfileSearchQuery with SERVER_GLOBAL_PROFILE, the server id,
 * the profile type, the search criteria, the sort and the range, and passes it to
 * ReportProfileConfigurationManager. A JSONException while reading the input, including a missing
 * SERVER_ID, makes getData return null and getCount return 0.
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

public class InheritedProfileEmberTable implements DefaultEmberTable{
    /**
     * Created on the first getInstance call and shared; volatile so the double-checked locking
     * gives other threads a fully built object.
     */
    private volatile static InheritedProfileEmberTable instance = null;

    public static InheritedProfileEmberTable getInstance(){
        if( instance == null ) {
            synchronized (InheritedProfileEmberTable.class) {
                if(instance == null) {
                    instance = new InheritedProfileEmberTable();
                }
            }
        }
        return instance;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {
        try {
            AuditProfileSearchQuery searchObject = getProfileSearchList(emberTable);
            ArrayList<ReportProfile> profileList = ReportProfileConfigurationManager.getInstance().getAssociatedReportProfiles(searchObject);
            ArrayList<HashMap<String, Object>> result = new ArrayList<>();
            for (ReportProfile profile : profileList) {
                // Each profile adds the map from getReportProfileDetail as one row, in the order
                // the manager returns the profiles.
                result.add(profile.getReportProfileDetail());
            }
            return result;
        } catch (JSONException e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getCount(EmberTable emberTable) throws Exception {
        try {
            AuditProfileSearchQuery searchObject = getProfileSearchList(emberTable);
            return ReportProfileConfigurationManager.getInstance().getAssociatedReportProfilesCount(searchObject);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return 0;
    }

    private AuditProfileSearchQuery getProfileSearchList(EmberTable emberTable) throws JSONException {
        AuditProfileSearchQuery.AuditProfileSearchQueryBuilder searchQuery = AuditProfileSearchQuery.queryBuilder(AuditProfileSearchType.SERVER_GLOBAL_PROFILE);
        // SERVER_ID is required: getLong throws JSONException when the key is absent or not a
        // number, and the callers turn that into null or 0. A null client input throws a different
        // exception, which passes out of the callers.
        searchQuery.serverId(emberTable.getClientInput().getLong("SERVER_ID"));

        // An "is_alert" value of true selects alert profiles, while false or an absent key selects
        // audit profiles; a non-boolean value throws JSONException.
        if(emberTable.getClientInput().has("is_alert")) {
            Boolean isAlert = (Boolean) emberTable.getClientInput().getBoolean("is_alert");
            searchQuery.profileType((isAlert) ? AuditProfileType.ALERT_PROFILE : AuditProfileType.AUDIT_PROFILE);
        } else {
            searchQuery.profileType(AuditProfileType.AUDIT_PROFILE);
        }
        Criteria searchCriteria = emberTable.getSearchCriteria("DspReportProfileDetails");
        if(searchCriteria != null) {
            searchQuery.criteria(searchCriteria);
        }
        // The sort column may be null and is passed as it is; the range also reaches getCount
        // through the same builder.
        searchQuery.sortColumn(emberTable.getSortColumn("DspReportProfileDetails"));
        searchQuery.range(emberTable.getRange());
        return searchQuery.build();
    }
}
