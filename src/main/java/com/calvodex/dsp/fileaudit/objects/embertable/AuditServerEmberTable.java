/*
 * Lists audit servers for a table view. getSearchObject turns the client input into an
 * AuditServerSearchQuery by choosing a search type, machine type, criteria, sort column, range and
 * source ID. getData and getCount each rebuild that query and pass it to FileServerManager, one
 * for the rows and one for the total. One shared instance is created lazily through getInstance.
 */
package com.calvodex.dsp.fileaudit.objects.embertable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditServerSearchQuery;
import com.calvodex.dsp.fileaudit.objects.search.type.AuditServerSearchType;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AuditServerEmberTable implements DefaultEmberTable {
    private static volatile AuditServerEmberTable instance = null;

	private static Logger logger = Logger.getLogger(AuditServerEmberTable.class.getName());

    public static AuditServerEmberTable getInstance(){
        if(instance == null) {
            synchronized (AuditServerEmberTable.class) {
                if(instance == null){
                    instance = new AuditServerEmberTable();
                }
            }
        }
        return instance;
    }

    private AuditServerSearchQuery getSearchObject(EmberTable emberTable) throws JSONException {
        JSONObject jsonData = emberTable.getClientInput();
        Long sourceID = null;
        // Servers count as configured unless the input sets nonConfiguredServer to true.
        Boolean isConfiguredServer = Boolean.TRUE;
        AuditServerSearchType searchType = AuditServerSearchType.ALL_CONFIGURED_SERVERS;
        // Every branch below overwrites this value.
        int machineType = 2;

        if(jsonData.has("nonConfiguredServer")){
            isConfiguredServer = !jsonData.getBoolean("nonConfiguredServer");
        }

        // For example, SOURCE_ID 10 without nonConfiguredServer gives
        // ALL_CONFIGURED_FILE_SERVERS_FOR_SOURCE with machine type 2, unless
        // additionalData.machineType supplies another value. Without SOURCE_ID the workgroup
        // search types apply, the machine type becomes 7 and sourceID stays null.
        if (jsonData.has("SOURCE_ID")) {
            machineType = 2;
            sourceID = jsonData.getLong("SOURCE_ID");
            searchType = isConfiguredServer ? AuditServerSearchType.ALL_CONFIGURED_FILE_SERVERS_FOR_SOURCE : AuditServerSearchType.ALL_NON_CONFIGURED_SERVERS_FOR_SOURCE;
            if(jsonData.has("additionalData")) {
                JSONObject additionalObject = jsonData.getJSONObject("additionalData");
                if (additionalObject.has("machineType")) {
                    machineType = additionalObject.getInt("machineType");
                }
            }
        }else{
            machineType = 7;
            searchType = isConfiguredServer ? AuditServerSearchType.ALL_CONFIGURED_WORKGROUP_SERVERS : AuditServerSearchType.ALL_NON_CONFIGURED_WORKGROUP_SERVERS;
        }
        // Configured searches resolve criteria against DspServerConfig and the rest against
        // DspComputerGeneralDetails. The sort column below uses the same choice, so the two must
        // stay in step.
        Criteria criteria = emberTable.getSearchCriteria(isConfiguredServer ? "DspServerConfig" : "DspComputerGeneralDetails");

        // Only the presence of SHOWDELETED matters, so even a false value keeps deleted computers.
        // Without the key, a non-configured search gets an IS_DELETED-false condition, ANDed onto
        // any user criteria or used alone when there are none.
        if((!jsonData.has("SHOWDELETED")) && (!isConfiguredServer)){
            if(criteria != null){
                criteria = criteria.and(new Criteria(Column.getColumn("DspComputerGeneralDetails", "IS_DELETED"), false, 0));
            }else {
                criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "IS_DELETED"), false, 0);
            }
        }

        AuditServerSearchQuery searchObject =  new AuditServerSearchQuery(searchType);
        searchObject.setMachineType(machineType);
        searchObject.setCriteria(criteria);
        searchObject.setRange(emberTable.getRange());
        searchObject.setSortColumn(emberTable.getSortColumn(isConfiguredServer ? "DspServerConfig" : "DspComputerGeneralDetails"));
        searchObject.setSourceID(sourceID);

        return searchObject;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {
        AuditServerSearchQuery searchObject = getSearchObject(emberTable);
        ArrayList<HashMap<String ,Object>> serverList = FileServerManager.getInstance().getServerList(searchObject);
        return serverList;
    }

    @Override
    public int getCount(EmberTable emberTable) throws Exception {
        AuditServerSearchQuery searchObject = getSearchObject(emberTable);
        return FileServerManager.getInstance().getServerCount(searchObject);
    }
}
