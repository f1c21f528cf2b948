/*
 * Builds the server rows for a popup table straight from the database. getData and getCount each
 * assemble the same query: DspServerConfig joined to DspComputerGeneralDetails and DspSources,
 * filtered by an optional DOMAIN_ID, the table's search criteria and the allowed node machine
 * types. getData also applies sorting and paging, reads the returned rows, turns each machine type
 * into a localized label and picks a canonical name. getCount instead counts FILE_SERVER_ID. The
 * criteria logic is written out twice, so a change to the filtering has to be made in both
 * methods.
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
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.constants.DspSourceConstants;
import com.calvodex.dsp.framework.constants.ServerConfigConstants;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AuditServerPopupEmberTable implements DefaultEmberTable {
    private static volatile AuditServerPopupEmberTable instance = null;

	private static Logger logger = Logger.getLogger(AuditServerPopupEmberTable.class.getName());

    /**
     * Lazily creates the single shared instance, using double-checked locking on the volatile
     * field.
     */
    public static AuditServerPopupEmberTable getInstance(){
        if(instance == null) {
            synchronized (AuditServerPopupEmberTable.class) {
                if(instance == null){
                    instance = new AuditServerPopupEmberTable();
                }
            }
        }
        return instance;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {
        JSONObject jsonData = emberTable.getClientInput();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ArrayList<HashMap<String ,Object>> serversList = new ArrayList<>();
        // Any exception inside this block is printed and swallowed, so callers get the rows
        // collected so far, possibly none. getCount has no such handler and lets exceptions
        // through.
        try {
            Table serverConfigTable = new Table("DspServerConfig");
            SelectQuery selectQuery = new SelectQueryImpl(serverConfigTable);

            Criteria domainCriteria = null;
            Long domainId = null,sourceId = null;
            // DOMAIN_ID 0 selects workgroup sources: sourceId stays null and only SOURCE_TYPE_ID
            // WORKGROUP is matched. A non-zero ID, say 42, matches SOURCE_ID 42 and source type
            // DOMAIN. Without the key there is no domain filter.
            if(jsonData.has("DOMAIN_ID")){
                domainId = jsonData.getLong("DOMAIN_ID");
                sourceId = (domainId != 0L ? domainId : null);
            }

            if (domainId != null) {
                if (domainId == 0L) {
                    domainCriteria = new Criteria(Column.getColumn("DspSources", "SOURCE_TYPE_ID"), DspSourceConstants.SourceType.WORKGROUP, 0);
                } else {
                    domainCriteria = new Criteria(Column.getColumn("DspServerConfig", "SOURCE_ID"), sourceId, 0);
                    domainCriteria = domainCriteria.and(Column.getColumn("DspSources", "SOURCE_TYPE_ID"), DspSourceConstants.SourceType.DOMAIN, 0);
                }
            }

            // The join brings each server's details row into the same DataObject, where the loop
            // below finds CANONICAL_NAME by OBJECT_GUID.
            Join serverJoinCritria = new Join("DspServerConfig", "DspComputerGeneralDetails", new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
            selectQuery.addJoin(serverJoinCritria);
            SortColumn sortColumn = emberTable.getSortColumn("DspServerConfig");
            // Sorting is added only when the table supplies a sort column.
            if(sortColumn != null)
                selectQuery.addSortColumn(sortColumn);

            Criteria searchCriteria = emberTable.getSearchCriteria("DspServerConfig");

            // the source table is joined so that servers can be filtered by source type
            Join join = new Join("DspServerConfig", "DspSources", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"},2);
            selectQuery.addJoin(join);
            // Limits MACHINE_TYPE to the values from getPossibleNodeMachineTypes. When
            // REMOVE_CAP_SERVER is true, a second MACHINE_TYPE condition on value 5 is added, and
            // the loop below also skips type 5 rows under the same flag.
            Criteria nodeCriteria = new Criteria(Column.getColumn("DspServerConfig", "MACHINE_TYPE"), ServerConfigConstants.getPossibleNodeMachineTypes(),9);
            if (jsonData.has("REMOVE_CAP_SERVER") && jsonData.getBoolean("REMOVE_CAP_SERVER")) {
                nodeCriteria = nodeCriteria.and(Column.getColumn("DspServerConfig","MACHINE_TYPE"), Integer.valueOf(5), 1);
            }
            // The final filter is domain AND search AND node criteria. Because the node criteria
            // are always present, the query is never left unfiltered.
            if(searchCriteria!=null) {
                if (domainCriteria != null) {
                    domainCriteria = domainCriteria.and(searchCriteria);
                }else
                    domainCriteria = searchCriteria;
            }
            if(domainCriteria != null) {
                domainCriteria = domainCriteria.and(nodeCriteria);
            }else{
                domainCriteria = nodeCriteria;
            }
            selectQuery.setCriteria(domainCriteria);
            // Selecting every column loads rows from all joined tables, which the canonical name
            // lookup needs.
            Column column = Column.getColumn(null, "*");
            selectQuery.addSelectColumn(column);
            // Paging applies only here; getCount counts every matching server.
            selectQuery.setRange(emberTable.getRange());

            DataObject fsObj = CommonUtil.getPersistence().get(selectQuery);
            if (!fsObj.isEmpty()) {
                Iterator<Row> serveriterator = fsObj.getRows("DspServerConfig");
                while(serveriterator.hasNext()) {
                    HashMap<String, Object> server_map = new HashMap<String, Object>();
                    Row serverrow = serveriterator.next();
                    Row maprow = null;
                    server_map.put("FILE_SERVER_ID", serverrow.get("FILE_SERVER_ID"));
                    server_map.put("SERVER_NAME", serverrow.get("SERVER_NAME"));
                    server_map.put("MESSAGE", serverrow.get("MESSAGE"));
                    String machineType = null;
                    // Even machine types are labelled as file servers. Odd values outside the
                    // listed ones, such as 9, leave the label null.
                    if ((int)serverrow.get("MACHINE_TYPE") % 2 == 0) {
                        machineType = rb.getString("fap.config.server.machine_type.file_server");
                    } else {
                        // Type 3 rows are dropped from the result entirely, after the query has
                        // already returned them.
                        if ((int) serverrow.get("MACHINE_TYPE") == 3) {
                            machineType = rb.getString("fap.config.server.machine_type.cluster_node");
                            continue;
                        }else if ((int) serverrow.get("MACHINE_TYPE") == 5) {
                            machineType = rb.getString("fap.config.server.machine_type.cluster_server");
                            if (jsonData.has("REMOVE_CAP_SERVER") && jsonData.getBoolean("REMOVE_CAP_SERVER")) {
                                continue;
                            }
                        }else if ((int) serverrow.get("MACHINE_TYPE") == 7) {
                            machineType = rb.getString("fap.config.server.machine_type.workgroup_server");
                        }else if ((int) serverrow.get("MACHINE_TYPE") == 11) {
                            machineType = rb.getString("fap.config.server.machine_type.workstation");
                        }else if ((int) serverrow.get("MACHINE_TYPE") == 13) {
                            machineType = rb.getString("dsp.config.server.machine_type.netapp_server");
                        }else if ((int) serverrow.get("MACHINE_TYPE") == 17) {
                            machineType = rb.getString("dsp.config.server.machine_type.netapp_collector_node");
                        }
                    }
                    server_map.put("MACHINE_TYPE", machineType);
                    server_map.put("SOURCE_ID", serverrow.get("SOURCE_ID"));
                    // The details row is looked up only when DOMAIN_ID is absent or non-zero.
                    // Workgroup requests therefore always fall back to SERVER_NAME.
                    if (domainId == null || (domainId != null && domainId != 0L)) {
                        maprow = fsObj.getRow("DspComputerGeneralDetails", new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), serverrow.get("OBJECT_GUID"), 0));
                    }
                    // When no details row shares the OBJECT_GUID, SERVER_NAME stands in for
                    // CANONICAL_NAME.
                    if (maprow != null) {
                        server_map.put("CANONICAL_NAME", maprow.get("CANONICAL_NAME"));
                    } else {
                        server_map.put("CANONICAL_NAME", serverrow.get("SERVER_NAME"));
                    }
                    serversList.add(server_map);
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        return serversList;
    }

    @Override
    public int getCount(EmberTable emberTable) throws Exception {

        // Repeats getData's domain, search and node criteria without sorting, range or the per-row
        // skips of types 3 and 5.
        JSONObject jsonData = emberTable.getClientInput();
        Table serverConfigTable = new Table("DspServerConfig");
        SelectQuery selectQuery = new SelectQueryImpl(serverConfigTable);
        Criteria domainCriteria = null;
        Long domainId = null,sourceId = null;
        if(jsonData.has("DOMAIN_ID")){
            domainId = jsonData.getLong("DOMAIN_ID");
            sourceId = (domainId != 0L ? domainId : null);
        }

        if (domainId != null) {
            if (domainId == 0L) {
                domainCriteria = new Criteria(Column.getColumn("DspSources", "SOURCE_TYPE_ID"), DspSourceConstants.SourceType.WORKGROUP, 0);
            } else {
                domainCriteria = new Criteria(Column.getColumn("DspServerConfig", "SOURCE_ID"), sourceId, 0);
                domainCriteria = domainCriteria.and(Column.getColumn("DspSources", "SOURCE_TYPE_ID"), DspSourceConstants.SourceType.DOMAIN, 0);
            }
        }

        Join serverJoinCritria = new Join("DspServerConfig", "DspComputerGeneralDetails", new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
        selectQuery.addJoin(serverJoinCritria);

        Criteria searchCriteria = emberTable.getSearchCriteria("DspServerConfig");

        // the source table is joined so that servers can be filtered by source type
        Join join = new Join("DspServerConfig", "DspSources", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"},2);
        selectQuery.addJoin(join);
        Criteria nodeCriteria = new Criteria(Column.getColumn("DspServerConfig", "MACHINE_TYPE"), ServerConfigConstants.getPossibleNodeMachineTypes(),9);
        if (jsonData.has("REMOVE_CAP_SERVER") && jsonData.getBoolean("REMOVE_CAP_SERVER")) {
            nodeCriteria = nodeCriteria.and(Column.getColumn("DspServerConfig","MACHINE_TYPE"), Integer.valueOf(5), 1);
        }
        if(searchCriteria!=null) {
            if (domainCriteria != null) {
                domainCriteria = domainCriteria.and(searchCriteria);
            }else
                domainCriteria = searchCriteria;
        }
        if(domainCriteria != null) {
            domainCriteria = domainCriteria.and(nodeCriteria);
        }else{
            domainCriteria = nodeCriteria;
        }
        selectQuery.setCriteria(domainCriteria);
        // Counting FILE_SERVER_ID makes the query return a single number, which QueryUtil.getCount
        // reads.
        selectQuery.addSelectColumn(new Column("DspServerConfig", "FILE_SERVER_ID").count());
        int count = QueryUtil.getCount(selectQuery);
        return count;
    }
}
