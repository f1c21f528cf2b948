/*
 * Resolves which database tables hold the synced data of applications tied to directory entities,
 * by joining APFAttributes through APFAppVsEntity to APFEntity and APFAppEntitySyncProps. Each
 * method runs its own distinct query over a fresh connection from the relational API and closes
 * the data set and connection in a finally block. getAllEntitiesDirectoryApplication calls
 * getApplicationTables once per linked entity for every row it reads, so several connections are
 * open at once while it runs. Results are loosely typed HashMaps under fixed string keys, and
 * errors are logged and swallowed despite the throws clauses.
 */
package com.calvodex.wsmfw.apf.integration.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFEntityHandler {

    private static final Logger LOGGER = Logger.getLogger(APFEntityHandler.class.getName());

    /**
     * Maps the given entity names to DIR_APP_BASE_TABLES, a list of each distinct base table in
     * the order first read, and DIR_APP_CHILD_TABLES, a map of attribute-table lists. Rows are
     * grouped by noticing when the base table value changes between consecutive rows, so the
     * result depends on the order the query returns them in.
     */
    public static HashMap<String, Object> getDirectoryApplicationTables(List<String> entityNames) throws Exception {

        HashMap<String, Object> appTables = new HashMap<>();

        Connection connection = null;
        DataSet dataSet = null;

        try {
            Criteria queryCrit = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityNames.toArray(), QueryConstants.IN, false);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFAttributes"));
            selectQuery.setCriteria(queryCrit);
            selectQuery.addJoin(new Join("APFAttributes", "APFAppVsEntity", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("APFAppVsEntity", "APFAppEntitySyncProps", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("APFAppEntitySyncProps", "BASE_TABLE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("APFAttributes", "ATTRIBUTE_TABLE_NAME"));
            // Distinct applies to the base and attribute table pair, so one base table normally
            // arrives on several rows, one per attribute table.
            selectQuery.setDistinct(true);

            RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            String appTable = null;
            ArrayList<String> appBaseTables = new ArrayList<>();
            HashMap<String, ArrayList<String>> appChildTables = new HashMap<>();
            ArrayList<String> storeChildTables = new ArrayList<>();

            while (dataSet.next()) {
                String appBaseTable = (String)dataSet.getValue("BASE_TABLE_NAME");

                if (appTable == null) {
                    appTable = appBaseTable;
                } else if (!appTable.equalsIgnoreCase(appBaseTable)) {
                    appChildTables.put(appBaseTable, storeChildTables);
                    appTable = appBaseTable;

                    storeChildTables = new ArrayList<>();
                }

                String appChildTable = (String)dataSet.getValue("ATTRIBUTE_TABLE_NAME");
                // The first row seen for a base table only registers that base and its attribute
                // table is not recorded; later rows add theirs as children unless the name equals
                // the base ignoring case.
                if (!appBaseTables.contains(appBaseTable)) {
                    appBaseTables.add(appBaseTable);
                } else if (!appBaseTable.equalsIgnoreCase(appChildTable)) {
                    storeChildTables.add(appChildTable);
                }
            }
            appTables.put("DIR_APP_BASE_TABLES", appBaseTables);
            appTables.put("DIR_APP_CHILD_TABLES", appChildTables);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting the directory application tables :: " + e.getMessage(), e);
        } finally {
            // Runs on success and failure alike, releasing the data set and the connection taken
            // above.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }

        return appTables;
    }

    /**
     * For the given entity, maps each of its app base tables to a map of linked entity name to
     * that same app's base table for the linked entity. For example a row with base table T and
     * app 3, with link list ["Group"], gives T -> {Group -> APP_BASE_TABLE of
     * getApplicationTables(3, "Group")}, or a null value when that app has no tables for Group.
     */
    public static HashMap<String, Object> getAllEntitiesDirectoryApplication(String entityName,List<String> entityNamesToBeLinked) throws Exception {

        HashMap<String, Object> appTables = new HashMap<>();

        Connection connection = null;
        DataSet dataSet = null;

        try {
            Criteria queryCrit = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityName, QueryConstants.EQUAL, false);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFAttributes"));
            selectQuery.setCriteria(queryCrit);
            selectQuery.addJoin(new Join("APFAttributes", "APFAppVsEntity", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("APFAppVsEntity", "APFAppEntitySyncProps", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("APFAppEntitySyncProps", "BASE_TABLE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("APFAppVsEntity", "APP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("APFAttributes", "ATTRIBUTE_TABLE_NAME"));
            // The attribute table is part of each distinct row, so the same base table and app
            // repeat once per attribute table, and each repeat rebuilds and overwrites that base
            // table's entry.
            selectQuery.setDistinct(true);

            RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            while(dataSet.next()){
                String appBaseTable = (String)dataSet.getValue("BASE_TABLE_NAME");
                HashMap<String, Object> appEntityLinks = new HashMap<>();
                Long appId = (Long) dataSet.getValue("APP_ID");
                for(int i = 0; i < entityNamesToBeLinked.size(); i++) {
                    String entity = entityNamesToBeLinked.get(i);
                    // Each call opens its own connection and query while this method's connection
                    // and data set stay open.
                    HashMap<String, Object> appEntityTables = getApplicationTables(appId,entity);
                    String appBaseEntity = (String)appEntityTables.get("APP_BASE_TABLE");
                    appEntityLinks.put(entity,appBaseEntity);
                }
                appTables.put(appBaseTable, appEntityLinks);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting the directory application tables :: " + e.getMessage(), e);
        } finally {
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }

        return appTables;
    }

    /**
     * Returns APP_BASE_TABLE, the base table from the first row read, and APP_CHILD_TABLES, the
     * attribute tables of later rows that differ from their row's base table ignoring case. With
     * no matching rows only APP_CHILD_TABLES is present, as an empty list; after an exception the
     * map may hold neither key.
     */
    public static HashMap<String, Object> getApplicationTables(Long appId, String entity) throws Exception {

        HashMap<String, Object> appTables = new HashMap<>();
        Connection connection = null;
        DataSet dataSet = null;

        try {
            Criteria queryCrit = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appId, QueryConstants.EQUAL);
            // A null entity throws here, and the method then returns an empty map through the
            // catch.
            queryCrit = queryCrit.and(new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entity.toString(), QueryConstants.EQUAL));

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFAttributes"));
            selectQuery.setCriteria(queryCrit);
            selectQuery.addJoin(new Join("APFAttributes", "APFAppVsEntity", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("APFAppVsEntity", "APFAppEntitySyncProps", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("APFAppEntitySyncProps", "BASE_TABLE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("APFAttributes", "ATTRIBUTE_TABLE_NAME"));
            selectQuery.setDistinct(true);

            RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            ArrayList<String> appChildTables = new ArrayList<>();

            while (dataSet.next()) {
                String appBaseTable = (String)dataSet.getValue("BASE_TABLE_NAME");
                String appChildTable = (String)dataSet.getValue("ATTRIBUTE_TABLE_NAME");

                // The first row contributes only its base table; its attribute table is never
                // added as a child.
                if(!appTables.containsKey("APP_BASE_TABLE"))
                    appTables.put("APP_BASE_TABLE", dataSet.getValue("BASE_TABLE_NAME"));
                else if(!appBaseTable.equalsIgnoreCase(appChildTable))
                  appChildTables.add(appChildTable);
            }

            appTables.put("APP_CHILD_TABLES", appChildTables);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting the modification template component for access management :: " + e.getMessage(), e);
        } finally {
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return appTables;
    }
}
