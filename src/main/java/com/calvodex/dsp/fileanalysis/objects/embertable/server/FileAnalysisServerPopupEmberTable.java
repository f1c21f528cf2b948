/*
 * Supplies rows and a total for a popup grid of configured file-analysis servers, each with its
 * name, status message, localized machine type and a canonical name. getData and getCount build
 * the same filter in the same order: a DOMAIN_ID criterion, then IS_ENABLED true when ondemand is
 * set, then the EmberTable's search criteria, all joined with AND. Both join
 * DspComputerGeneralDetails on OBJECT_GUID, and getData reads the canonical name from the joined
 * rows. Only getData applies the EmberTable's sort and range.
 */
package com.calvodex.dsp.fileanalysis.objects.embertable.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * To view server and its details in the popup table
 */
public class FileAnalysisServerPopupEmberTable implements DefaultEmberTable {
    /**
     * Volatile so that the double-checked locking below publishes the instance only once it is
     * fully constructed.
     */
    private static volatile FileAnalysisServerPopupEmberTable instance = null;
    private static Logger logger = Logger.getLogger("FileAnalysisLogger");

    /**
     * Returns the shared instance, creating it on first call; the check repeated under the class
     * lock keeps concurrent first calls from creating two.
     */
    public static FileAnalysisServerPopupEmberTable getInstance() {
        if (instance == null) {
            synchronized (FileAnalysisServerPopupEmberTable.class) {
                if (instance == null) {
                    instance = new FileAnalysisServerPopupEmberTable();
                }
            }
        }
        return instance;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {
        // Provides the localized machine-type labels for each row.
        final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject jsonData = emberTable.getClientInput();
        ArrayList<HashMap<String, Object>> serversList = new ArrayList<>();
        try {
            Table serverConfigTable = new Table("DspFileAnalysisServerConfig");
            SelectQuery selectQuery = new SelectQueryImpl(serverConfigTable);
            Criteria domainCriteria = null;

            Long domainId = null;
            // A DOMAIN_ID that getLong cannot read throws here, and the outer catch turns that
            // into an empty list.
            if (jsonData.has("DOMAIN_ID")) {
                domainId = jsonData.getLong("DOMAIN_ID");
            }
            if (domainId != null) {
                // DOMAIN_ID 0 does not build a SOURCE_ID criterion; it uses a MACHINE_TYPE
                // criterion on 7 instead and later skips the general-details lookup for every row.
                if (domainId == 0L) {
                    domainCriteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "MACHINE_TYPE"), 7, 0);
                } else {
                    domainCriteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "SOURCE_ID"), domainId, 0);
                }
            }
            
            // The IS_ENABLED criterion is added only when ondemand is present and true; with it
            // false or absent, IS_ENABLED is not part of the filter.
            if (jsonData.has("ondemand") && jsonData.getBoolean("ondemand")) {
                Criteria isEnabledCriteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "IS_ENABLED"), true, 0);
                if (domainCriteria != null) {
                    domainCriteria = domainCriteria.and(isEnabledCriteria);
                } else {
                    domainCriteria = isEnabledCriteria;
                }
            }
            
            //join to get the canonical name in general details table
            Join serverJoinCritria = new Join("DspFileAnalysisServerConfig", "DspComputerGeneralDetails", new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
            // The joined general-details rows come back in the same DataObject, which lets the
            // per-row getRow lookup below find them without another query.
            selectQuery.addJoin(serverJoinCritria);
            
            SortColumn sortColumn = emberTable.getSortColumn("DspFileAnalysisServerConfig");
            if (sortColumn != null) {
                selectQuery.addSortColumn(sortColumn);
            }
            // The grid's search criteria are ANDed last, after the domain and ondemand parts.
            Criteria searchCriteria = emberTable.getSearchCriteria("DspFileAnalysisServerConfig");
            if (searchCriteria != null) {
                if (domainCriteria != null) {
                    domainCriteria = domainCriteria.and(searchCriteria);
                } else {
                    domainCriteria = searchCriteria;
                }
            }
            if (domainCriteria != null) { // adding criteria only if the
                // above criteria is not null
                selectQuery.setCriteria(domainCriteria);
            }
            Column column = Column.getColumn(null, "*");
            selectQuery.addSelectColumn(column);
            // Limits the fetch to the requested page; getCount sets no range, so it counts across
            // all pages.
            selectQuery.setRange(emberTable.getRange());
            DataObject fsObj = CommonUtil.getPersistence().get(selectQuery);
            
            // With no rows fetched, the loop is skipped and the empty list is returned.
            if(!fsObj.isEmpty()) {
                Iterator<Row> serveriterator = fsObj.getRows("DspFileAnalysisServerConfig");
                while (serveriterator.hasNext()) {
                    HashMap<String, Object> server_map = new HashMap<String, Object>();
                    Row serverrow = serveriterator.next();
                    Row maprow = null;
                    server_map.put("FILE_SERVER_ID", serverrow.get("FILE_SERVER_ID"));
                    server_map.put("SERVER_NAME", serverrow.get("SERVER_NAME"));
                    server_map.put("MESSAGE", serverrow.get("MESSAGE"));
                    String machineType = null;
                    // The even test comes first, so every even type gets the file_server label,
                    // not only 2; for example 4 and 6 both do. Type 3 rows are left out of the
                    // list by the continue, and odd types other than 3, 5, 7 and 11 get a null
                    // label.
                    if (((Integer) serverrow.get("MACHINE_TYPE")) % 2 == 0) {
                        machineType = rb.getString("fap.config.server.machine_type.file_server");
                    } else if (((Integer) serverrow.get("MACHINE_TYPE")) == 3) {
                        machineType = rb.getString("fap.config.server.machine_type.cluster_node");
                        continue;
                    } else if (((Integer) serverrow.get("MACHINE_TYPE")) == 5) {
                        machineType = rb.getString("fap.config.server.machine_type.cluster_server");
                    } else if (((Integer) serverrow.get("MACHINE_TYPE")) == 7) {
                        machineType = rb.getString("fap.config.server.machine_type.workgroup_server");
                    } else if (((Integer) serverrow.get("MACHINE_TYPE")) == 11) {
                        machineType = rb.getString("fap.config.server.machine_type.workstation");
                    }
                    server_map.put("MACHINE_TYPE", machineType);
                    // DOMAIN_ID is copied into each row only when the client input carried one.
                    if (domainId != null) {
                        server_map.put("DOMAIN_ID", domainId);
                    }
                    if(domainId != null && domainId == 0L) {
                        //no general details lookup for domain id 0
                    }
                    else {
                        // Finds the joined general-details row by this server's OBJECT_GUID within
                        // the fetched DataObject; no match leaves maprow null.
                        maprow = fsObj.getRow("DspComputerGeneralDetails", new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), serverrow.get("OBJECT_GUID"), 0));
                    }
                    // Without a general-details row, including every row when DOMAIN_ID is 0,
                    // SERVER_NAME is used as CANONICAL_NAME.
                    if (maprow != null) {
                        server_map.put("CANONICAL_NAME", maprow.get("CANONICAL_NAME"));
                    } else {
                        server_map.put("CANONICAL_NAME", serverrow.get("SERVER_NAME"));
                    }
                    serversList.add(server_map);
                }
            }
        } catch (Exception ex) {
            // Any failure ends the loop, and the rows built so far are returned instead of the
            // exception.
            ex.printStackTrace();
        }
        return serversList;
    }

    /**
     * Rebuilds the same criteria and join as getData without sort or range and counts
     * FILE_SERVER_ID over the whole filtered join.
     */
    @Override
    public int getCount(EmberTable emberTable) throws Exception {
        JSONObject jsonData = emberTable.getClientInput();
        Table serverConfigTable = new Table("DspFileAnalysisServerConfig");
        SelectQuery selectQuery = new SelectQueryImpl(serverConfigTable);
        Criteria domainCriteria = null;
        Long domainId = null;
        if (jsonData.has("DOMAIN_ID")) {
            // Nothing here is wrapped in a try, so an unreadable DOMAIN_ID or a failing query
            // reaches the caller.
            domainId = jsonData.getLong("DOMAIN_ID");
        }
        if (domainId != null) {
            if (domainId == 0L) {
                domainCriteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "MACHINE_TYPE"), 7, 0);
            } else {
                domainCriteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "SOURCE_ID"), domainId, 0);
            }
        }
        if (jsonData.has("ondemand") && jsonData.getBoolean("ondemand")) {
            Criteria isEnabledCriteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "IS_ENABLED"), true, 0);
            if (domainCriteria != null) {
                domainCriteria = domainCriteria.and(isEnabledCriteria);
            } else {
                domainCriteria = isEnabledCriteria;
            }
        }
        
        //join to get the canonical name in general details table
        Join serverJoinCritria = new Join("DspFileAnalysisServerConfig", "DspComputerGeneralDetails", new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
        Criteria searchCriteria = emberTable.getSearchCriteria("DspFileAnalysisServerConfig");
        if (searchCriteria != null) {
            if (domainCriteria != null) {
                domainCriteria = domainCriteria.and(searchCriteria);
            } else {
                domainCriteria = searchCriteria;
            }
        }
        if (domainCriteria != null) {
            selectQuery.setCriteria(domainCriteria);
        }
        // The join is added here too, so the count runs over the same joined tables as getData's
        // query.
        selectQuery.addJoin(serverJoinCritria);
        selectQuery.addSelectColumn(new Column("DspFileAnalysisServerConfig", "FILE_SERVER_ID").count());
        int count = QueryUtil.getCount(selectQuery);
        return count;
    }
}
