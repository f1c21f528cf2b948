/*
 * Lists workgroup computers for a popup table, with their stored credentials and operating system,
 * and counts the same set. getData and getCount both pick a module table from the client input
 * "module" value and join it to DspWorkgroupConfiguration on SOURCE_ID. Both keep only rows whose
 * joined FILE_SERVER_ID is null, then add the table search and the machine-type filter from
 * getOperatingSystemCriteria. getData also joins DspCredentials, applies sort and range, and runs
 * one DspComputerGeneralDetails lookup per returned row. The two methods must keep the same
 * filters so the total count matches the rows shown across pages.
 */
package com.calvodex.dsp.fileaudit.objects.embertable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class AuditWorkgroupPopupEmberTable implements DefaultEmberTable {
    /**
     * Created lazily and shared; volatile so the double-checked locking in getInstance gives other
     * threads a fully built object.
     */
    private static volatile AuditWorkgroupPopupEmberTable instance = null;

    private static Logger logger = Logger.getLogger(AuditWorkgroupPopupEmberTable.class.getName());

    /**
     * Checks once without the lock and again inside it, so at most one instance is built even when
     * several threads call at the same time.
     */
    public static AuditWorkgroupPopupEmberTable getInstance() {
        if (instance == null) {
            synchronized (AuditWorkgroupPopupEmberTable.class) {
                if (instance == null) {
                    instance = new AuditWorkgroupPopupEmberTable();
                }
            }
        }
        return instance;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {
        // Returned even when the query fails, because the catch below only prints the error; a
        // failure partway through the loop returns the rows gathered so far.
        ArrayList<HashMap<String, Object>> serversList = new ArrayList<HashMap<String, Object>>();
        try {
            SelectQuery configuredServerQuery = new SelectQueryImpl(Table.getTable("DspWorkgroupConfiguration"));
            // Joins credentials on SOURCE_ID so each row's USER_NAME and PASSWORD can be read
            // later from the same DataObject without another query.
            Join join = new Join("DspWorkgroupConfiguration", "DspCredentials", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, 1);
            Join serverJoin = null;
            Criteria criteria = null;

            // Defaults to the audit server table when no module is given
            String moduleBasedTable = "DspServerConfig";
            // "fileAnalysis" selects DspFileAnalysisServerConfig and "riskAnalysis" selects
            // RAServerConfig; any other value, a missing key or no client input keeps
            // DspServerConfig. getCount repeats this choice and must stay in step.
            if( emberTable.getClientInput() != null && emberTable.getClientInput().has("module") ) {
              if(emberTable.getClientInput().get("module").equals("fileAnalysis")){
                  moduleBasedTable = "DspFileAnalysisServerConfig";
              } else if(emberTable.getClientInput().get("module").equals("riskAnalysis")){
                  moduleBasedTable = "RAServerConfig";
              } else {
                  moduleBasedTable = "DspServerConfig";
              }
            }
            serverJoin = new Join("DspWorkgroupConfiguration", moduleBasedTable, new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, 1);
            // Keeps only workgroup rows whose joined FILE_SERVER_ID in the chosen module table is
            // null.
            criteria = new Criteria(Column.getColumn(moduleBasedTable, "FILE_SERVER_ID"), null, 0);

            // The search and machine-type filters are ANDed onto the null check, so they can only
            // narrow the result.
            Criteria searchCriteria = emberTable.getSearchCriteria("DspWorkgroupConfiguration");
            if (searchCriteria != null) {
                criteria = criteria.and(searchCriteria);
            }

            Criteria WgEptExcludeCri = null;
            WgEptExcludeCri = getOperatingSystemCriteria(emberTable);
            if(WgEptExcludeCri != null)  criteria = criteria.and(WgEptExcludeCri);

           

            SortColumn sortColumn = emberTable.getSortColumn("DspWorkgroupConfiguration");
            if (sortColumn != null) {
                configuredServerQuery.addSortColumn(sortColumn);
            }
            // Selects every column of every joined table, so the DataObject holds workgroup,
            // credential and module-table rows together.
            configuredServerQuery.addSelectColumn(Column.getColumn(null, "*"));
            configuredServerQuery.addJoin(join);
            configuredServerQuery.addJoin(serverJoin);
            configuredServerQuery.setCriteria(criteria);
            // The range is applied only here; getCount ignores it so that its total covers every
            // page.
            configuredServerQuery.setRange(emberTable.getRange());

            DataObject fsObj = CommonUtil.getPersistence().get(configuredServerQuery);

            Iterator rowIterator = fsObj.getRows("DspWorkgroupConfiguration");
            while (rowIterator.hasNext()) {
                Row serverRow = (Row) rowIterator.next();
                HashMap<String, Object> serverMap = new HashMap<String, Object>();
                
                serverMap.put("SOURCE_ID", serverRow.get("SOURCE_ID"));
                serverMap.put("WORKGROUP_ID", serverRow.get("WORKGROUP_ID"));
                serverMap.put("WORKGROUP_NAME", serverRow.get("WORKGROUP_NAME"));
                serverMap.put("OBJECT_GUID", serverRow.get("OBJECT_GUID"));
                serverMap.put("IS_AUTHENTICATION_REQUIRED", serverRow.get("IS_AUTHENTICATION_REQUIRED"));

                // SOURCE_ID is cast to Long; a value of another type throws, the outer catch
                // handles it, and the loop ends there.
                Criteria agentMapping = new Criteria(Column.getColumn("DspCredentials", "SOURCE_ID"), (Long) serverRow.get("SOURCE_ID"), 0);
                // Read from the DataObject already fetched; when no credential row matches,
                // USER_NAME and PASSWORD are left out of the map instead of being set to null.
                Row mappingRow = fsObj.getRow("DspCredentials", agentMapping);
                if(mappingRow != null) {
                    serverMap.put("USER_NAME", mappingRow.get("USER_NAME"));
                    serverMap.put("PASSWORD", mappingRow.get("PASSWORD"));
                }
                // Operating system param fetching
                Criteria osCriteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), serverRow.get("OBJECT_GUID"), 0);
                // A separate query for each workgroup row, keyed by OBJECT_GUID; when no details
                // row exists OPERATING_SYSTEM is left out, and when several exist only the first
                // is used.
                DataObject computerObj = CommonUtil.getPersistenceLite().get("DspComputerGeneralDetails", osCriteria);
                if (!computerObj.isEmpty()) {
                    Row computerRow = computerObj.getFirstRow("DspComputerGeneralDetails");
                    String operatingSystem = (String) computerRow.getString("OPERATING_SYSTEM");
                    serverMap.put("OPERATING_SYSTEM", operatingSystem);
                }
                serversList.add(serverMap);
            }
        } catch (Exception ex) {
			ex.printStackTrace();
		}

        return serversList;
    }

    @Override
    public int getCount(EmberTable emberTable) throws Exception {
        // Uses the same module choice, null FILE_SERVER_ID check, search and machine-type filters
        // as getData. It skips the credentials join, sort and range, and selects a count of
        // WORKGROUP_ID instead of rows.
        SelectQuery configuredServerQuery = new SelectQueryImpl(Table.getTable("DspWorkgroupConfiguration"));
        Join serverJoin = null;
        Criteria criteria = null;
        if( emberTable.getClientInput() != null && emberTable.getClientInput().has("module") && emberTable.getClientInput().get("module").equals("fileAnalysis")) {
            serverJoin = new Join("DspWorkgroupConfiguration", "DspFileAnalysisServerConfig", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, 1);
            criteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "FILE_SERVER_ID"), null, 0);
        } else if( emberTable.getClientInput() != null && emberTable.getClientInput().has("module") && emberTable.getClientInput().get("module").equals("riskAnalysis")){
            serverJoin = new Join("DspWorkgroupConfiguration", "RAServerConfig", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, 1);
            criteria = new Criteria(Column.getColumn("RAServerConfig", "FILE_SERVER_ID"), null, 0);
        } else {
            serverJoin = new Join("DspWorkgroupConfiguration", "DspServerConfig", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, 1);
            criteria = new Criteria(Column.getColumn("DspServerConfig", "FILE_SERVER_ID"), null, 0);
        }
        Criteria searchCriteria = emberTable.getSearchCriteria("DspWorkgroupConfiguration");
        if (searchCriteria != null) {
            criteria = criteria.and(searchCriteria);
        }
        Criteria WgEptExcludeCri = null;
        WgEptExcludeCri = getOperatingSystemCriteria(emberTable);
        if(WgEptExcludeCri != null)  criteria = criteria.and(WgEptExcludeCri);
       
        configuredServerQuery.addSelectColumn(new Column("DspWorkgroupConfiguration", "WORKGROUP_ID").count());
        configuredServerQuery.addJoin(serverJoin);
        configuredServerQuery.setCriteria(criteria);
        int count = QueryUtil.getCount(configuredServerQuery);
        return count;
    }
    
    /**
     * Maps MACHINE_TYPE to an IS_WORKSTATION filter. A value of 1 keeps rows where IS_WORKSTATION
     * is false and 2 keeps rows where it is true; 0 or any other number adds no filter and returns
     * null. With no MACHINE_TYPE key, or no client input, the method compares with comparator 1
     * rather than the 0 used for equality. That default excludes rows whose IS_WORKSTATION is
     * true. A non-numeric MACHINE_TYPE makes getInt throw.
     */
    public Criteria getOperatingSystemCriteria(EmberTable emberTable) {
    	Criteria osCriteria = null;
    	if (emberTable.getClientInput() != null && emberTable.getClientInput().has("MACHINE_TYPE")) {
			int machineType = emberTable.getClientInput().getInt("MACHINE_TYPE");
			if (machineType == 1) {
				osCriteria = new Criteria(Column.getColumn("DspWorkgroupConfiguration", "IS_WORKSTATION"), false, 0);// server
				
			} else if (machineType == 2) {
				 osCriteria = new Criteria(Column.getColumn("DspWorkgroupConfiguration", "IS_WORKSTATION"), true, 0);// client
				
			} else if (machineType == 0) {
				osCriteria = null; //All
			}
		}
    	else{
    		osCriteria = new Criteria(Column.getColumn("DspWorkgroupConfiguration", "IS_WORKSTATION"), true, 1);// server
    	}
    	return osCriteria;
    }

}
