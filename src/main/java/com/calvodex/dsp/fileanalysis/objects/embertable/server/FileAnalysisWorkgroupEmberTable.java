/*
 * Lists DspWorkgroupConfiguration rows selected against the SOURCE_IDs of server configurations,
 * each with the user name from its stored credentials, and counts them. getData and getCount both
 * first collect the SOURCE_ID of every DspFileAnalysisServerConfig row matched by a MACHINE_TYPE
 * criterion on 7. They then query workgroups with a SOURCE_ID criterion built from that list.
 * getData also joins DspCredentials on SOURCE_ID to read USER_NAME.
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
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileAnalysisWorkgroupEmberTable implements DefaultEmberTable {

    /**
     * Volatile so the double-checked locking in getInstance hands other threads only a fully built
     * instance.
     */
    private static volatile FileAnalysisWorkgroupEmberTable instance = null;
    private static Logger logger = Logger.getLogger("FileAnalysisLogger");

    /**
     * Lazily creates the single shared instance; the inner null check under the class lock stops a
     * second creation by a thread that raced the first.
     */
    public static FileAnalysisWorkgroupEmberTable getInstance() {
        if (instance == null) {
            synchronized (FileAnalysisWorkgroupEmberTable.class) {
                if (instance == null) {
                    instance = new FileAnalysisWorkgroupEmberTable();
                }
            }
        }
        return instance;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {
        ArrayList<HashMap<String, Object>> serversList = new ArrayList<>();
        try {
            // Gathers the SOURCE_IDs of server configurations matched by this MACHINE_TYPE
            // criterion; the list stays empty when none match.
            Criteria wgCriteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "MACHINE_TYPE"), 7, 0);
            DataObject dObj = CommonUtil.getPersistence().get("DspFileAnalysisServerConfig", wgCriteria);
            ArrayList<Long> configuredSourceArray = new ArrayList<>();
            if (!dObj.isEmpty()) {
                Iterator iter = dObj.getRows("DspFileAnalysisServerConfig");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    configuredSourceArray.add((Long) row.get("SOURCE_ID"));
                }
            }

            //Creating Select Query
            SelectQuery configuredServerQuery = new SelectQueryImpl(Table.getTable("DspWorkgroupConfiguration"));
            // Joined so each workgroup's DspCredentials row, matched on SOURCE_ID, comes back in
            // the same DataObject for the per-row lookup below.
            Join join = new Join("DspWorkgroupConfiguration", "DspCredentials",
                    new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, 1);
            // Compares SOURCE_ID against the whole collected array with comparator code 9;
            // getCount builds the identical criterion.
            Criteria criteria = new Criteria(Column.getColumn("DspWorkgroupConfiguration", "SOURCE_ID"), configuredSourceArray.toArray(), 9);

            configuredServerQuery.setCriteria(criteria);
            // No range or EmberTable search criteria are set, so every workgroup passing the
            // SOURCE_ID criterion is returned in one list, ordered only when a sort column is
            // given.
            SortColumn sortColumn = emberTable.getSortColumn("DspWorkgroupConfiguration");
            if (sortColumn != null) {
                configuredServerQuery.addSortColumn(sortColumn);
            }
            configuredServerQuery.addSelectColumn(Column.getColumn(null, "*"));
            configuredServerQuery.addJoin(join);
            DataObject fsObj = CommonUtil.getPersistence().get(configuredServerQuery);
            Iterator rowIterator = fsObj.getRows("DspWorkgroupConfiguration");
            while (rowIterator.hasNext()) {
                Row serverRow = (Row) rowIterator.next();
                HashMap<String, Object> serverMap = new HashMap<>();
                serverMap.put("WORKGROUP_ID", serverRow.get("WORKGROUP_ID"));
                serverMap.put("WORKGROUP_NAME", serverRow.get("WORKGROUP_NAME"));
                serverMap.put("OBJECT_GUID", serverRow.get("OBJECT_GUID"));
                serverMap.put("IS_AUTHENTICATION_REQUIRED", serverRow.get("IS_AUTHENTICATION_REQUIRED"));
                // Finds this workgroup's credentials row by its SOURCE_ID among the joined rows;
                // when none exists the map has no USER_NAME key at all.
                Criteria agentMapping = new Criteria(Column.getColumn("DspCredentials", "SOURCE_ID"), (Long) serverRow.get("SOURCE_ID"), 0);
                Row mappingRow = fsObj.getRow("DspCredentials", agentMapping);
                if (mappingRow != null) {
                    serverMap.put("USER_NAME", mappingRow.get("USER_NAME"));
                }
                serversList.add(serverMap);
            }
        } catch (Exception ex) {
            // A failure stops the loop; the rows gathered so far are still returned and their
            // count still logged.
            ex.printStackTrace();
        }
        // only the row count is logged, the rows carry credentials
        logger.log(Level.SEVERE, "" + serversList.size());
        return serversList;
    }

    /**
     * Repeats the SOURCE_ID collection and criterion from getData but without the credentials
     * join, counting WORKGROUP_ID. Exceptions here are not caught and reach the caller.
     */
    @Override
    public int getCount(EmberTable emberTable) throws Exception {
        Criteria wgCriteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "MACHINE_TYPE"), 7, 0);
        DataObject dObj = CommonUtil.getPersistence().get("DspFileAnalysisServerConfig", wgCriteria);
        ArrayList<Long> configuredSourceArray = new ArrayList<>();
        if (!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DspFileAnalysisServerConfig");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                configuredSourceArray.add((Long) row.get("SOURCE_ID"));
            }
        }

        //Creating Select Query
        Criteria criteria = new Criteria(Column.getColumn("DspWorkgroupConfiguration", "SOURCE_ID"), configuredSourceArray.toArray(), 9);
        SelectQuery configuredServerQuery = new SelectQueryImpl(Table.getTable("DspWorkgroupConfiguration"));
        configuredServerQuery.addSelectColumn(new Column("DspWorkgroupConfiguration", "WORKGROUP_ID").count());
        configuredServerQuery.setCriteria(criteria);
        int count = QueryUtil.getCount(configuredServerQuery);
        return count;
    }
}
