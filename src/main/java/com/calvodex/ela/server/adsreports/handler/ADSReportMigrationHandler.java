/*
 * Copies report definitions, views, schedules, user preferences, dashboard pins, alert references
 * and compliance names from the EventLogReports-based tables into the Fw* report tables, running
 * each part once. init and migrateReportsUserData are the two entry points. Each is gated by a row
 * in FwReportsProperties and deletes that row when it finishes, and some steps carry their own
 * property. Both first fill static lookup state: type maps, the ELA-to-ADS id maps from
 * getElaToAdsReportId, and cached DataObjects of rows already in the target tables, which
 * getExistingReportRow and getExistingScheduleRow search before adding rows. The steps inside init
 * run in a fixed order because later steps read ids that earlier ones put into
 * ELA_TO_ADS_REPORT_ID.
 */
package com.calvodex.ela.server.adsreports.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.onpremise.reports.schedule.task.ReportsScheduleTask;
import com.calvodex.ela.server.adsreports.CustomReportDefaults;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.itsf.common.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections4.IteratorUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ADSReportMigrationHandler
{
    /**
     * Shared persistence handle for the reads and writes that do not go through the static
     * DataAccess methods or through PersistenceDBUtil.getPersistence(), which
     * addOtherReportMappings and getPatternToGenValue use instead.
     */
    private static final Persistence PERSISTENCE_LITE = PersistenceDBUtil.getPersistenceLite();

    /**
     * Lookup tables filled from the database. init maps report type name to REPORT_TYPE_ID and
     * view type name to VIEW_TYPE_ID, and populateADSFieldsMap grows the map from ADS field NAME
     * to FIELD_ID. Being Hashtables, they reject null keys and values, so passing a null type or
     * field name to get or put throws NullPointerException.
     */
    private static final Hashtable REPORT_TYPE_MAP = new Hashtable(), REPORT_VIEW_TYPE_MAP = new Hashtable(), ADS_FIELDS_VS_ID = new Hashtable();

    /**
     * CATEGORY_ID of the FwReportsCategories row named "Custom Reports", set by init. It stays
     * null when that row is missing. It becomes the CATEGORY_ID of every group that
     * customReportsMigration creates.
     */
    private static Object fwCustomReportCategoryId;

    /**
     * Snapshots of target rows that already exist: custom report structures loaded by
     * getExistingCustomReportsDO, and schedule rows loaded in init. Lookups go through
     * getExistingReportRow and getExistingScheduleRow, and both need these loaded first because
     * the fields start as null. New rows are merged in only at the end of customReportsMigration
     * and scheduledReportsMigration, so rows added earlier in the same pass are not yet visible to
     * the lookups.
     */
    private static DataObject existingCustomReportsDo, existingScheduleDo;

    /**
     * Id translation maps filled by getElaToAdsReportId: ReportsFormats FORMAT_ID to category id,
     * and EventLogReports IMPID to FwReports REPORT_ID. customReportsMigration and
     * mappedReportsMigration add an entry for each report they create, and every later step reads
     * report ids through ELA_TO_ADS_REPORT_ID. That is why init runs the steps in the order it
     * does.
     */
    private static final Map<Object, Object> ELA_TO_ADS_CATEGORY_ID = new HashMap<>(), ELA_TO_ADS_REPORT_ID = new HashMap<>();

    /**
     * EventLogReportGroups IMPGROUPID to FwReportsGroups GROUP_ID, read by the user data
     * migration. FwReports REPORT_ID to UNIQUE_KEY, read by migrateOthersCompliance to rename
     * compliance rows.
     */
    private static final Map<Object, Object> ELA_TO_ADS_REPORT_GROUP_ID = new HashMap<>(), ADS_REPORT_ID_TO_UNIQUE_KEY = new HashMap<>();

    private static final Logger LOGGER = Logger.getLogger(ADSReportMigrationHandler.class.getName());

    /**
     * Target column names, one array per table, in the order in which getUpdatedRow pairs them
     * with its values. The n-th value passed at a call goes into the n-th column listed here, so
     * reordering an array without changing every call site writes data into the wrong columns.
     */
    private static final String[] FW_REPORT_GROUPS_COLUMNS = { "CATEGORY_ID", "GROUP_NAME", "DISPLAY_NAME", "DESCRIPTION", "IS_VISIBLE", "PRIORITY", "IS_PREDEFINED" },

                FW_REPORTS_COLUMNS = { "GROUP_ID", "REPORT_NAME", "UNIQUE_KEY", "DISPLAY_NAME", "REPORT_TYPE_ID", "DESCRIPTION", "CRITERIA", "IS_VISIBLE", "PRIORITY", "IS_PREDEFINED", "SHARED_TO_ALL", "IS_REDIRECTION_ALLOWED" },

                FW_REPORTS_VS_ADS_FIELDS_COLUMNS = { "REPORT_ID", "FIELD_ID", "DISPLAY_NAME", "IS_ENABLED", "PRIORITY", "IS_EXCLUDED_IN_EXPORT" },

                FW_REPORTS_VIEWS_COLUMNS = { "REPORT_ID", "VIEW_NAME", "DISPLAY_NAME", "VIEW_TYPE_ID", "IS_ENABLED", "PRIORITY", "IS_PREDEFINED" },

                FW_REPORTS_VIEWS_ROWS_COLUMNS = { "VIEW_ID", "FIELD_ID", "PRIORITY", "SORT_BY" },

                FW_REPORTS_VIEWS_COLUMN_COLUMNS = { "VIEW_ID", "FIELD_ID", "PRIORITY", "SORT_BY", "SIZE" },

                FW_REPORTS_VIEWS_COLUMN_VALUES_COLUMNS = { "COLUMN_ID", "COLUMN_VALUE_NAME", "PRIORITY" },

                FW_REPORT_VS_HOST_COLUMNS = { "REPORT_ID", "HOST_ID" },

                FW_REPORT_VS_HOST_GROUP_COLUMNS = { "REPORT_ID", "GROUP_ID" },

                FW_MULTI_REPORT_COLUMNS = { "REPORT_ID", "REFERENCE_REPORT_ID", "DISPLAY_NAME", "PRIORITY" },

                NEW_EXPORT_SCHEDULE_CONF_COLUMNS = { "SCHEDULE_ID", "SCHEDULE_DISPLAY_NAME", "EXPORT_FREQUENCY", "EXPORT_TIME_TYPE", "HOURS", "MINUTES", "EMAIL_ADDRESS", "EMAIL_SUBJECT", "TABLE_NAME", "REQ_UNIQUE_ID", "EXPORT_FORMAT", "ADDITIONAL_PARAMS", "USER_ID" },

                NEW_EXPORT_HISTORY_COLUMNS = { "EXPORT_ID", "EXPORT_START_TIME", "EXPORT_END_TIME", "DOWNLOAD_PATH" },

                NEW_EXPORT_TO_HOST_COLUMNS = { "HOST_ID", "EXPORT_ID" },

                NEW_EXPORT_TO_HOST_GROUP_COLUMNS = { "GROUP_ID", "EXPORT_ID" },

                NEW_EXPORT_TO_REPORT_COLUMNS = { "REPORT_ID", "EXPORT_ID" };

    /**
     * Runs the full report migration once. It returns at once unless the ADS_REPORTS_MIGRATION
     * property row exists, and it deletes that row only after every step has finished. An
     * exception in any step therefore leaves the property in place, and the whole sequence runs
     * again on the next call. Steps that use the existence lookups skip rows migrated by the
     * earlier run. Favourites, defaults and split-report flags are added without such a check.
     */
    public static void init() throws DataAccessException, JSONException, SQLException, QueryConstructionException, IOException, SAXException, ParserConfigurationException
    {
        if(!isMigrationNeeded("ADS_REPORTS_MIGRATION"))
        {
            return;
        }

        LOGGER.info("Report Migration start time ::: "+System.currentTimeMillis());

        // Builds REPORT_TYPE_MAP from every FwReportsTypes row, keyed by REPORT_TYPE name, so that
        // new FwReports rows can be given a REPORT_TYPE_ID.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsTypes"));

        selectQuery.addSelectColumn(Column.getColumn("FwReportsTypes", "*"));

        DataObject dataObject = PERSISTENCE_LITE.get(selectQuery);

        if(!dataObject.isEmpty())
        {
            Iterator iterator = dataObject.getRows("FwReportsTypes");

            while(iterator.hasNext())
            {
                Row reportTypeRow = (Row) iterator.next();

                REPORT_TYPE_MAP.put(reportTypeRow.get("REPORT_TYPE"), reportTypeRow.get("REPORT_TYPE_ID"));
            }
        }

        // Preparing report view types map
        selectQuery = new SelectQueryImpl(Table.getTable("FwReportsViewsTypes"));

        selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsTypes", "*"));

        DataObject viewTypeDataObject = PERSISTENCE_LITE.get(selectQuery);

        if(!dataObject.isEmpty())
        {
            Iterator iterator = viewTypeDataObject.getRows("FwReportsViewsTypes");

            while(iterator.hasNext())
            {
                Row reportTypeRow = (Row) iterator.next();

                // Keyed by VIEW_TYPE name. customReportsMigration and customViewsMigration look it
                // up with the ReportsViews VIEW_TYPE value, so a view gets a type id only when the
                // two type names are equal.
                REPORT_VIEW_TYPE_MAP.put(reportTypeRow.get("VIEW_TYPE"), reportTypeRow.get("VIEW_TYPE_ID"));
            }
        }

        // Fetching the fw custom reports category id
        selectQuery = new SelectQueryImpl(Table.getTable("FwReportsCategories"));

        selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "*"));

        // Only the category named "Custom Reports" is fetched. If several rows match,
        // getFirstValue takes the first.
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"), "Custom Reports", 0));

        DataObject categoryDataObject = PERSISTENCE_LITE.get(selectQuery);

        if(!categoryDataObject.isEmpty())
        {
            fwCustomReportCategoryId = categoryDataObject.getFirstValue("FwReportsCategories", "CATEGORY_ID");
        }

        // Loaded before any step runs, so the existence checks in customReportsMigration and the
        // following steps can find rows written by an earlier run that was interrupted.
        getExistingCustomReportsDO();

        // Caches schedule configurations already owned by ADS_SCHEDULED_REPORTS_TABLE, together
        // with their report, host, host group and history rows. scheduledReportsMigration matches
        // against this snapshot by display name and by child keys.
        selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));

        selectQuery.addJoin(new Join("ExportScheduleConfigurations", "FwReportsVsExportSchedule", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, 1));

        selectQuery.addJoin(new Join("ExportScheduleConfigurations", "ExportScheduleConf2Hosts", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, 1));

        selectQuery.addJoin(new Join("ExportScheduleConfigurations", "ExportScheduleConf2HostGroup", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, 1));

        selectQuery.addJoin(new Join("ExportScheduleConfigurations", "ExportScheduleHistory", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, 1));

        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        selectQuery.setCriteria(new Criteria(Column.getColumn("ExportScheduleConfigurations", "TABLE_NAME"), "ADS_SCHEDULED_REPORTS_TABLE", 0));

        existingScheduleDo = PERSISTENCE_LITE.get(selectQuery);

        // Creating a map of ela and ads unique ids for different types of reports and groups
        getElaToAdsReportId();

        LOGGER.info("Custom report migration started");

        // Creates groups and reports first and adds their new ids to ELA_TO_ADS_REPORT_ID.
        // mappedReportsMigration needs those ids to resolve the reports that a multi report refers
        // to.
        customReportsMigration();

        LOGGER.info("Multi report migration started");

        mappedReportsMigration();

        LOGGER.info("Custom view migration started");

        // Attaches views to reports whose ids are already in the map, either from
        // getElaToAdsReportId or from the two steps above.
        customViewsMigration();

        LOGGER.info("Scheduled reports migration started");

        scheduledReportsMigration();


        LOGGER.info("Split reports migration started");

        splitReportsMigration();

        LOGGER.info("Dashboard Pinned report Migration started");

        pinToDashboardMigration();

        LOGGER.info("Dashboard Pinned report migration completed");

        LOGGER.info("Dashboard security widget Migration started");

        dashboardSecurityWidget();

        LOGGER.info("Dashboard security widget Migration Completed Successfully");

        // migrateReportIdsInAlert, customComplianceDBUpdate and migrateOthersCompliance each check
        // their own property, so each can be skipped on its own. migrateMissingReportNames has no
        // property and runs on every call to init.
        migrateReportIdsInAlert();

        customComplianceDBUpdate();

        migrateMissingReportNames();

        migrateOthersCompliance();

        LOGGER.info("Default report migration started");

        defaultReportMigration();

        LOGGER.info("Favorite report migration started");

        favReportMigration();

        LOGGER.info("Report Migration End time ::: "+System.currentTimeMillis());

        // Removing the gate last makes the migration one-shot: a later call returns at the first
        // check.
        removeReportProperty("ADS_REPORTS_MIGRATION");
    }

    /**
     * Loads into existingCustomReportsDo every report structure in the "Custom Reports" module,
     * with its multi report mappings, views, view rows, columns, column values, fields, hosts,
     * host groups and user rows. The OR on FwReportsViews.IS_PREDEFINED also brings in
     * user-created views on other reports, which customViewsMigration looks up.
     * migrateReportsUserData calls this method itself, so it can run without init.
     */
    private static void getExistingCustomReportsDO() throws DataAccessException
    {
        SelectQuery selectQuery = ReportsUtil.getReportsTableSelectQuery();

        selectQuery.addJoin(new Join("FwReports", "FwMultiReportMapping", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));

        selectQuery.addJoin(new Join("FwReports", "FwReportsViews", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));

        selectQuery.addJoin(new Join("FwReports", "FwReportsVsADSFields", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));

        selectQuery.addJoin(new Join("FwReports", "FwReportsVsHosts", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));

        selectQuery.addJoin(new Join("FwReports", "FwReportsVsHostGroup", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));

        selectQuery.addJoin(new Join("FwReports", "FwReportsVsUsers", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));

        selectQuery.addJoin(new Join("FwReportsViews", "FwReportsViewsRows", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, 1));

        selectQuery.addJoin(new Join("FwReportsViews", "FwReportsViewsColumns", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, 1));

        selectQuery.addJoin(new Join("FwReportsViewsColumns", "FwReportsViewsColumnValues", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));

        selectQuery.addJoin(new Join("FwReportsGroups", "FwReportsGroupsVsUsers", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));


        Criteria criteria = new Criteria(Column.getColumn("FwReportsModules", "MODULE_NAME"),
                "Custom Reports", 0);

        criteria = criteria.or(new Criteria(Column.getColumn("FwReportsViews", "IS_PREDEFINED"), Boolean.FALSE, 0));

        selectQuery.setCriteria(criteria);

        existingCustomReportsDo = PERSISTENCE_LITE.get(selectQuery);
    }

    /**
     * Copies each ELAReportsFavourites row into FwUserFavouriteReports. USER_ID is kept and
     * REPORT_ID is translated through ELA_TO_ADS_REPORT_ID. There is no existence check here,
     * unlike the report structure steps, and all rows are written in one DataAccess.add.
     */
    private static void favReportMigration() throws DataAccessException
    {
        // The Criteria cast selects the get overload that takes a table name and a Criteria for
        // the null argument.
        DataObject newDO = DataAccess.constructDataObject(), dataObject = PERSISTENCE_LITE.get("ELAReportsFavourites", (Criteria) null);

        Iterator<?> favReportIt = dataObject.getRows("ELAReportsFavourites");

        String[] columns = {"USER_ID", "REPORT_ID"};

        while(favReportIt.hasNext())
        {
            Row favReportRow = (Row) favReportIt.next();

            Row fwFavReportRow = new Row("FwUserFavouriteReports");

            getUpdatedRow(fwFavReportRow, columns, favReportRow.get("USER_ID"), ELA_TO_ADS_REPORT_ID.get(favReportRow.get("REPORT_ID")));

            newDO.addRow(fwFavReportRow);
        }

        DataAccess.add(newDO);
    }

    /**
     * Same pattern as favReportMigration, from ELAReportsDefaults into FwUserDefaultReports. Each
     * old row gives one new row, USER_ID is copied and REPORT_ID is translated, and all rows are
     * written in a single add at the end.
     */
    private static void defaultReportMigration() throws DataAccessException
    {
        DataObject newDO = DataAccess.constructDataObject(), dataObject = PERSISTENCE_LITE.get("ELAReportsDefaults", (Criteria) null);

        Iterator<?> defaultReportIt = dataObject.getRows("ELAReportsDefaults");

        String[] columns = {"USER_ID", "REPORT_ID"};

        while(defaultReportIt.hasNext())
        {
            Row elaDefaultReportRow = (Row) defaultReportIt.next();

            Row fwDefaultReportRow = new Row("FwUserDefaultReports");

            getUpdatedRow(fwDefaultReportRow, columns, elaDefaultReportRow.get("USER_ID"), ELA_TO_ADS_REPORT_ID.get(elaDefaultReportRow.get("REPORT_ID")));

            newDO.addRow(fwDefaultReportRow);
        }

        DataAccess.add(newDO);
    }

    /**
     * Finds the component named ReportsRawLogsTable and points every ADSContainerVsComponent row
     * that holds its COMPONENT_ID at the module that component belongs to. The ids are parsed
     * through toString, so the code does not depend on which numeric type the row returns.
     */
    private static void dashboardSecurityWidget() throws DataAccessException
    {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSModuleVsComponent"));

        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"),
                "ReportsRawLogsTable", 0));

        // If the name occurs more than once, only the first matching component is used.
        Row row=PERSISTENCE_LITE.get(selectQuery).getFirstRow("ADSModuleVsComponent");
        
        Long componentId=Long.parseLong(row.get("COMPONENT_ID").toString());
        Long moduleId=Long.parseLong(row.get("MODULE_ID").toString());

        UpdateQuery updateQuery = new UpdateQueryImpl("ADSContainerVsComponent");

        updateQuery.setUpdateColumn("MODULE_ID", moduleId);

        updateQuery.setCriteria(new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"),
                componentId, 0));

        PERSISTENCE_LITE.update(updateQuery);

    }


    /**
     * Moves dashboard pins from DashboardPinnedReports to DashboardPinnedFwReports with translated
     * report and view ids. It also repoints each pin's ADSModuleVsComponent row from the old pin's
     * UID to the new row. A pin is skipped when the new table already holds one with the same
     * report, widget name, type and view, which keeps a rerun from duplicating pins.
     */
    private static void pinToDashboardMigration() throws DataAccessException, JSONException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DashboardPinnedReports"));

        query.addSelectColumn(Column.getColumn("DashboardPinnedReports", "*"));

        SelectQuery equery = new SelectQueryImpl(Table.getTable("DashboardPinnedFwReports"));
        equery.addSelectColumn(Column.getColumn("DashboardPinnedFwReports", "*"));

        DataObject pinnedReportsDO = PERSISTENCE_LITE.get(query);
        DataObject epinnedReportsDO = PERSISTENCE_LITE.get(equery);
        DataObject addDO = DataAccess.constructDataObject();


        if(pinnedReportsDO != null && !pinnedReportsDO.isEmpty())
        {
            Iterator<?> oldPinnedReportIT = pinnedReportsDO.getRows("DashboardPinnedReports");
            // Old UIDs are gathered first so that a single query can fetch every component row
            // naming one of them.
            Set<Long> oldUID = new HashSet<Long>();
            String[] columns = {"REPORT_ID", "VIEW_ID", "WIDGET_NAME", "TYPE"};

            while(oldPinnedReportIT.hasNext())
            {
                Row oldPinnedRow = (Row) oldPinnedReportIT.next();
                oldUID.add((Long)oldPinnedRow.get("UID"));
            }

            //for update component
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSModuleVsComponent"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            // Components are matched by a COMPONENT_NAME equal to an old pin UID, limited to rows
            // whose MODULE_TABLE_NAME still names the old table.
            Criteria cri = new Criteria(Column.getColumn("ADSModuleVsComponent", "MODULE_TABLE_NAME"),
                    "DashboardPinnedReports", 0);
            cri = cri.and(new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"),
                    oldUID.toArray(), 8));
            selectQuery.setCriteria(cri);
            DataObject componentDO = PERSISTENCE_LITE.get(selectQuery);
            // A fresh iterator is taken because the first loop used up the previous one.
            oldPinnedReportIT = pinnedReportsDO.getRows("DashboardPinnedReports");
            while(oldPinnedReportIT.hasNext())
            {
                Row newPinnedRow = new Row("DashboardPinnedFwReports");
                Row oldPinnedRow = (Row) oldPinnedReportIT.next();

                Long oldReportID = (Long) oldPinnedRow.get("REPORT_ID");
                // getAdsReportId throws NoSuchElementException for an unmapped report. Nothing
                // catches it here, so one unmapped pin stops init before any pin or component
                // change is written.
                Object newReportID = getAdsReportId(oldReportID);
                Object newViewID = null;
                if(oldPinnedRow.get("VIEW_ID") != null)
                {

                    // Views are translated by name, not by id. A pin without a VIEW_ID keeps a
                    // null view.
                    newViewID = getViewIDforDashboard((Long)oldPinnedRow.get("VIEW_ID"), newReportID);
                }

                // The duplicate check runs against epinnedReportsDO, which was read before the
                // loop began.
                Criteria c = new Criteria(Column.getColumn("DashboardPinnedFwReports", "REPORT_ID"),newReportID , 0)
                        .and(new Criteria(Column.getColumn("DashboardPinnedFwReports", "WIDGET_NAME"),oldPinnedRow.get("WIDGET_NAME") , 0))
                        .and(new Criteria(Column.getColumn("DashboardPinnedFwReports", "TYPE"),oldPinnedRow.get("TYPE") , 0))
                        .and(new Criteria(Column.getColumn("DashboardPinnedFwReports", "VIEW_ID"),newViewID , 0));

                if(epinnedReportsDO.getRows("DashboardPinnedFwReports",c).hasNext()){
                    continue;
                }
                getUpdatedRow(newPinnedRow, columns, newReportID, newViewID, oldPinnedRow.get("WIDGET_NAME"), oldPinnedRow.get("TYPE"));

                addDO.addRow(newPinnedRow);

                //for update component

                Object uid = newPinnedRow.get("UID");
                // The component row that named the old UID is rewritten to name the new row's UID
                // and table, so the dashboard entry follows the pin to DashboardPinnedFwReports.
                Row componentRow = componentDO.getRow("ADSModuleVsComponent",
                        new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"),
                                oldPinnedRow.get("UID") , 0));
                componentRow.set("COMPONENT_NAME", uid);
                componentRow.set("MODULE_TABLE_NAME", "DashboardPinnedFwReports");
                componentDO.updateRow(componentRow);

            }
            // New pins are added before the component rows are updated to name them.
            DataAccess.add(addDO);
            DataAccess.update(componentDO);

        }


    }

    /**
     * Translates an old ReportsViews id into the VIEW_ID of a FwReportsViews row under
     * newReportID, matching by view name. A name that starts with "ela." is first tried with every
     * "ela." in it turned into "its."; String.replace changes all occurrences, so "ela.top.ela.x"
     * becomes "its.top.its.x". If that finds nothing, the unchanged name is tried. Returns null
     * when the old view or any match is missing.
     */
    private static Long getViewIDforDashboard(Long oldViewID, Object newReportID) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ReportsViews"));
        query.addSelectColumn(Column.getColumn("ReportsViews", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ReportsViews", "VIEW_ID"), oldViewID, 0));
        DataObject doo = PERSISTENCE_LITE.get(query);
        Long viewID = null;
        if(doo != null && !doo.isEmpty())
        {
            Row r = doo.getFirstRow("ReportsViews");
            String oldViewName = (String) r.get("NAME");
            if(oldViewName.startsWith("ela."))
            {
                oldViewName = oldViewName.replace("ela.", "its.");
            }
            SelectQuery query1 = new SelectQueryImpl(Table.getTable("FwReportsViews"));
            query1.addSelectColumn(Column.getColumn("FwReportsViews", "*"));
            Criteria crit = new Criteria(Column.getColumn("FwReportsViews", "VIEW_NAME"), oldViewName, 0);
            crit = crit.and(new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), newReportID, 0));
            query1.setCriteria(crit);
            DataObject do1 = PERSISTENCE_LITE.get(query1);
            Iterator itr = do1.getRows("FwReportsViews");
            // The fallback reuses query1 with a new criteria. It also runs when the name was never
            // rewritten, which repeats the first lookup.
            if(!itr.hasNext())
            {
                oldViewName = (String) r.get("NAME");
                Criteria crit2 = new Criteria(Column.getColumn("FwReportsViews", "VIEW_NAME"), oldViewName, 0);
                crit2 = crit2.and(new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), newReportID, 0));
                query1.setCriteria(crit2);
                do1 = PERSISTENCE_LITE.get(query1);
                itr = do1.getRows("FwReportsViews");
                if(itr.hasNext())
                {
                    Row row = (Row)itr.next();
                    viewID = (Long) row.get("VIEW_ID");
                }
            }
            else
            {
                Row row = (Row)itr.next();
                viewID = (Long) row.get("VIEW_ID");
            }
        }
        else
        {
            LOGGER.info("Old View not found");
            return null;
        }
        return viewID;

    }

    /**
     * Records in FwReportsVsEla each migrated report whose EventLogReports row has
     * SPLIT_SUMMARY_REPORT set, with SPLIT_EXPORT_REPORT true. IMPIDs are collected into a
     * JSONArray first and translated afterwards. Reports with no entry in ELA_TO_ADS_REPORT_ID are
     * logged and skipped, not written with a null id.
     */
    private static void splitReportsMigration() throws DataAccessException, JSONException
    {
        LOGGER.info("Split Report Migration Started");

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EventLogReports"));

        selectQuery.addSelectColumn(Column.getColumn("EventLogReports", "*"));

        selectQuery.setCriteria(new Criteria(Column.getColumn("EventLogReports", "SPLIT_SUMMARY_REPORT"), Boolean.TRUE, 0));

        DataObject dataObject = PERSISTENCE_LITE.get(selectQuery);

        if (!dataObject.isEmpty())
        {
            DataObject fwVsELADo = DataAccess.constructDataObject();

            Iterator<?> elaReportIt = dataObject.getRows("EventLogReports");

            JSONArray elaReportIds = new JSONArray();

            while(elaReportIt.hasNext())
            {
                Row elaReportRow = (Row) elaReportIt.next();

                elaReportIds.put(elaReportRow.get("IMPID"));
            }

            for(int i=0; i<elaReportIds.length(); i++)
            {
                Row fwVsElaRow = new Row("FwReportsVsEla");

                // JSONArray.get returns the IMPID object as stored, so the map is queried with the
                // same key type the rows hold.
                Object fwReportId = ELA_TO_ADS_REPORT_ID.get(elaReportIds.get(i));
                if(fwReportId != null) {
                    fwVsElaRow.set("REPORT_ID", fwReportId);
                    fwVsElaRow.set("SPLIT_EXPORT_REPORT", Boolean.TRUE);
                    fwVsELADo.addRow(fwVsElaRow);
                }else {
                    LOGGER.log(Level.INFO, "Skipping report id :: {0} while migrating split reports", elaReportIds.get(i));
                }
            }

            DataAccess.add(fwVsELADo);
        }
    }


    /**
     * ReportsFormats		- parent row in FwReportsCategories
     * EventLogReportGroups	- parent row in FwReportsGroups
     * EventLogReports 		- master table for row migration
     * ReportFields			- child rows for FwReportsVsADSFields
     * ReportsViews			- child rows for FwReportsViews
     * ReportsViewsRows		- child rows for FwReportsViewsRows
     * ReportsViewsColumn	- child rows for FwReportsViewsColumns
     * ReportsViewsColumnValues	- child rows for FwReportsViewsColumnValues
     * EventLogReports2Hosts	- child rows for FwReportsVsHosts
     * EventLogReports2HostGroup- child rows for FwReportsVsHostGroup
     **/
    private static void customReportsMigration() throws DataAccessException
    {
        // Pulls the whole custom category in one joined query: formats, groups, reports, fields,
        // views, view rows, columns, column values, host and host group links, defaults and
        // favourites. The rest of the method filters this one DataObject in memory instead of
        // querying again. Every new target row goes into adsReportDo for a single add at the end.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportsFormats"));

        selectQuery.addJoin(new Join ("ReportsFormats", "EventLogReportGroups", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));

        selectQuery.addJoin(new Join ("EventLogReportGroups", "EventLogReports", new String[]{"IMPGROUPID"}, new String[]{"IMPGROUPID"}, 1));

        selectQuery.addJoin(new Join ("EventLogReports", "ReportFields", new String[]{"IMPID"}, new String[]{"IMPID"}, 1));

        selectQuery.addJoin(new Join ("EventLogReports", "ReportsViews", new String[]{"IMPID"}, new String[]{"IMPID"}, 1));

        selectQuery.addJoin(new Join ("EventLogReports", "EventLogReports2HostGroup", new String[]{"IMPID"}, new String[]{"IMPID"}, 1));

        selectQuery.addJoin(new Join ("EventLogReports", "EventLogReports2Hosts", new String[]{"IMPID"}, new String[]{"IMPID"}, 1));

        selectQuery.addJoin(new Join ("EventLogReports", "ELAReportsDefaults", new String[]{"IMPID"}, new String[]{"REPORT_ID"}, 1));

        selectQuery.addJoin(new Join ("EventLogReports", "ELAReportsFavourites", new String[]{"IMPID"}, new String[]{"REPORT_ID"}, 1));

        selectQuery.addJoin(new Join ("ReportsViews", "ReportsViewsColumn", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, 1));

        selectQuery.addJoin(new Join ("ReportsViewsColumn", "ReportsViewsColumnValues", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));

        selectQuery.addJoin(new Join ("ReportsViews", "ReportsViewsRows", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, 1));

        selectQuery.addSelectColumn(new Column(null, "*"));

        Criteria criteria = new Criteria(Column.getColumn("ReportsFormats", "NAME"), "Custom Reports", 0);

        selectQuery.setCriteria(criteria);

        DataObject dataObject = PERSISTENCE_LITE.get(selectQuery);

        if(!dataObject.isEmpty())
        {
            // Field names are gathered from all three places a field can appear, so
            // populateADSFieldsMap can resolve them in one query before any row needs a FIELD_ID.
            Set<Object> fieldsList = new HashSet<>();

            Iterator<?> reportFieldsIt = dataObject.getRows("ReportFields");

            while(reportFieldsIt.hasNext())
            {
                Row row = (Row) reportFieldsIt.next();

                fieldsList.add(row.get("FIELD_NAME"));
            }

            Iterator<?> reportsViewsRowsIt = dataObject.getRows("ReportsViewsRows");

            while(reportsViewsRowsIt.hasNext())
            {
                Row row = (Row) reportsViewsRowsIt.next();

                fieldsList.add(row.get("FIELD_NAME"));
            }

            Iterator<?> reportsViewsColumnIt = dataObject.getRows("ReportsViewsColumn");

            while(reportsViewsColumnIt.hasNext())
            {
                Row row = (Row) reportsViewsColumnIt.next();

                fieldsList.add(row.get("FIELD_NAME"));
            }

            // Populating adsfields id for old field names
            populateADSFieldsMap(fieldsList);

            DataObject adsReportDo = DataAccess.constructDataObject();

            Iterator<?> eventlogReportGroupIt = dataObject.getRows("EventLogReportGroups");

            while(eventlogReportGroupIt.hasNext())
            {
                Row eventlogReportGroupRow = (Row) eventlogReportGroupIt.next();

                Object impgroupid = eventlogReportGroupRow.get("IMPGROUPID");

                Object groupName = eventlogReportGroupRow.get("IMP_GROUP_NAME");

                // Groups are matched by GROUP_NAME among non-predefined groups only, so a
                // predefined group with the same name is never reused.
                Criteria existingRowCriteria = new Criteria(Column.getColumn("FwReportsGroups", "GROUP_NAME"), groupName, 0);

                existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("FwReportsGroups", "IS_PREDEFINED"), Boolean.FALSE, 0));

                Row existingRow = getExistingReportRow("FwReportsGroups", existingRowCriteria);

                Row fwReportGroupRow;

                if (existingRow != null) {

                    fwReportGroupRow = existingRow;

                } else {

                    // A new group is placed in the custom category, visible and not predefined,
                    // with the old ORDER as its PRIORITY.
                    fwReportGroupRow = new Row("FwReportsGroups");

                    getUpdatedRow(fwReportGroupRow, FW_REPORT_GROUPS_COLUMNS, fwCustomReportCategoryId,
                            groupName, eventlogReportGroupRow.get("DISPLAY_NAME"),eventlogReportGroupRow.get("IMP_GROUP_DESC"),
                            Boolean.TRUE, eventlogReportGroupRow.get("ORDER"), Boolean.FALSE);

                    adsReportDo.addRow(fwReportGroupRow);
                }

                // The REP_TYPE condition on "multi", combined with the group id, selects this
                // group's reports. mappedReportsMigration handles the "multi" reports separately.
                Criteria multiReportRemovedCrit = new Criteria(Column.getColumn("EventLogReports", "REP_TYPE"), "multi", 1);

                multiReportRemovedCrit = multiReportRemovedCrit.and(new Criteria(Column.getColumn("EventLogReports", "IMPGROUPID"), impgroupid, 0));

                Iterator<?> eventLogReportIt = dataObject.getRows("EventLogReports", multiReportRemovedCrit);

                while(eventLogReportIt.hasNext())
                {
                    Row eventLogReportRow = (Row) eventLogReportIt.next();

                    Object impid = eventLogReportRow.get("IMPID");

                    Object rep_type = eventLogReportRow.get("REP_TYPE");

                    // Sub-DataObject of the rows joined to this report. It is used only to see
                    // whether the report has both pivot rows and pivot columns.
                    DataObject pivotViewCheckDO= dataObject.getDataObject(dataObject.getTableNames(), eventLogReportRow);

                    // A "top" report that has both ReportsViewsRows and ReportsViewsColumn rows
                    // becomes "matrix". Every other report keeps its REP_TYPE.
                    if(rep_type.equals("top") && pivotViewCheckDO.containsTable("ReportsViewsRows") && pivotViewCheckDO.containsTable("ReportsViewsColumn")){
                        rep_type = "matrix";
                    }

                    Object reportName = eventLogReportRow.get("IMP_REPORTNAME");

                    existingRowCriteria = new Criteria(Column.getColumn("FwReports", "REPORT_NAME"), reportName, 0);

                    // Reports are matched by name within the target group, so the same report name
                    // in two groups yields two reports.
                    existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("FwReports", "GROUP_ID"), fwReportGroupRow.get("GROUP_ID"), 0));

                    existingRow = getExistingReportRow("FwReports", existingRowCriteria);

                    Row fwReportsRow;

                    if (existingRow != null) {

                        fwReportsRow = existingRow;

                    } else {

                        fwReportsRow = new Row("FwReports");

                        // Values are generated before REPORT_ID is read below, for the id map and
                        // for every child row.
                        DataAccess.generateValues(fwReportsRow);

                        // Example: group " Logon Audit " and report "Failed  Logons" are trimmed
                        // to "CUSTOM_Logon Audit_Failed  Logons". The replaceAll on whitespace
                        // then turns that into "CUSTOM_Logon_Audit_Failed__Logons", with one
                        // underscore for each whitespace character.
                        String uniqueKey = "CUSTOM_"+(groupName.toString().trim())+"_"+(reportName.toString().trim());

                        // The type lookup rewrites "top" and "trend", in any letter case, to
                        // "summary". So "top" and "Trend" both look up "summary", while "matrix"
                        // and other types are looked up unchanged. IS_VISIBLE comes from
                        // IS_ENABLED and CRITERIA comes from ALERTCRITERIA, and IS_PREDEFINED and
                        // IS_REDIRECTION_ALLOWED are false.
                        getUpdatedRow(fwReportsRow, FW_REPORTS_COLUMNS, fwReportGroupRow.get("GROUP_ID"),
                                reportName, uniqueKey.replaceAll("\\s", "_"),
                                eventLogReportRow.get("DISPLAY_NAME"), REPORT_TYPE_MAP.get(String.valueOf(rep_type).replaceAll("(?i)top|trend", "summary")),
                                eventLogReportRow.get("IMP_REPORT_DESC"), eventLogReportRow.get("ALERTCRITERIA"), eventLogReportRow.get("IS_ENABLED"),
                                eventLogReportRow.get("ORDER"), Boolean.FALSE, eventLogReportRow.get("SHARED_TO_ALL"), Boolean.FALSE);

                        adsReportDo.addRow(fwReportsRow);

                        // Only newly created reports are added to the map. A reused existing
                        // report keeps the mapping that getElaToAdsReportId loaded.
                        ELA_TO_ADS_REPORT_ID.put(impid, fwReportsRow.get("REPORT_ID"));
                    }

                    Criteria reportFieldCriteria = new Criteria(Column.getColumn("ReportFields", "IMPID"), impid, 0);

                    Iterator<?> reportFieldsIt1 = dataObject.getRows("ReportFields", reportFieldCriteria);

                    // A report with no ReportFields rows, whose type id passes the == test against
                    // the summary entry, gets the default field set from CustomReportDefaults.
                    // Every other report copies its own fields, and this does nothing when it has
                    // none.
                    if(!reportFieldsIt1.hasNext() && fwReportsRow.get("REPORT_TYPE_ID") == REPORT_TYPE_MAP.get("summary")){
                        CustomReportDefaults.setDefaultADSTableFields(adsReportDo, fwReportsRow.get("REPORT_ID"));
                    }else{
                        while(reportFieldsIt1.hasNext())
                        {
                            // For each field in report
                            Row reportFieldsRow = (Row) reportFieldsIt1.next();

                            // A field already present is recognised by the target report id and
                            // DISPLAY_NAME.
                            existingRowCriteria = new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), fwReportsRow.get("REPORT_ID"), 0);

                            existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("FwReportsVsADSFields", "DISPLAY_NAME"), reportFieldsRow.get("DISPLAY_NAME"), 0));

                            existingRow = getExistingReportRow("FwReportsVsADSFields", existingRowCriteria);

                            if (existingRow == null) {

                                // A field name with no ADS counterpart is logged by getAdsFieldID
                                // and left out, not stored with a null FIELD_ID.
                                Object fieldId = getAdsFieldID(reportFieldsRow.get("FIELD_NAME"));
                                if(fieldId != null) {
                                    Row fwReportsVsADSFieldsRow = new Row("FwReportsVsADSFields");

                                    // IS_ENABLED comes from IS_SHOW_FIELD and PRIORITY comes from
                                    // ORDER.
                                    getUpdatedRow(fwReportsVsADSFieldsRow, FW_REPORTS_VS_ADS_FIELDS_COLUMNS, fwReportsRow.get("REPORT_ID"),
                                            fieldId, reportFieldsRow.get("DISPLAY_NAME"), reportFieldsRow.get("IS_SHOW_FIELD"),
                                            reportFieldsRow.get("ORDER"), reportFieldsRow.get("IS_EXCLUDED_IN_EXPORT")
                                    );

                                    adsReportDo.addRow(fwReportsVsADSFieldsRow);
                                }
                            }

                        }
                    }

                    Criteria reportsViewCriteria = new Criteria(Column.getColumn("ReportsViews", "IMPID"), impid, 0);

                    Iterator<?> reportsViewIt = dataObject.getRows("ReportsViews", reportsViewCriteria);

                    while(reportsViewIt.hasNext())
                    {
                        Row reportsViewRow = (Row) reportsViewIt.next();

                        Object view_id = reportsViewRow.get("VIEW_ID");

                        // Views are matched by report and VIEW_NAME. A reused view supplies its
                        // existing VIEW_ID to the child rows below.
                        existingRowCriteria = new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), fwReportsRow.get("REPORT_ID"), 0);

                        existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("FwReportsViews", "VIEW_NAME"), reportsViewRow.get("NAME"), 0));

                        existingRow = getExistingReportRow("FwReportsViews", existingRowCriteria);

                        Row fwReportViewsRow;

                        if (existingRow != null) {

                            fwReportViewsRow = existingRow;

                        } else {

                            fwReportViewsRow = new Row("FwReportsViews");

                            getUpdatedRow(fwReportViewsRow, FW_REPORTS_VIEWS_COLUMNS, fwReportsRow.get("REPORT_ID"),
                                    reportsViewRow.get("NAME"), reportsViewRow.get("DISPLAY_NAME"),
                                    REPORT_VIEW_TYPE_MAP.get(reportsViewRow.get("VIEW_TYPE")),
                                    reportsViewRow.get("IS_VISIBLE"), reportsViewRow.get("ORDER"), reportsViewRow.get("IS_PREDEFINED")
                            );

                            adsReportDo.addRow(fwReportViewsRow);
                        }

                        // Child rows are read by the old VIEW_ID but written under the target
                        // view's VIEW_ID.
                        Criteria reportViewsRowsCriteria = new Criteria(Column.getColumn("ReportsViewsRows", "VIEW_ID"), view_id, 0);

                        Iterator<?> reportViewsRowsIt = dataObject.getRows("ReportsViewsRows", reportViewsRowsCriteria);

                        while(reportViewsRowsIt.hasNext())
                        {
                            // For each field in rows
                            Row reportViewsRowsRow = (Row) reportViewsRowsIt.next();

                            Object fieldId = getAdsFieldID(reportViewsRowsRow.get("FIELD_NAME"));
                            if(fieldId != null) {
                                existingRowCriteria = new Criteria(Column.getColumn("FwReportsViewsRows", "VIEW_ID"), fwReportViewsRow.get("VIEW_ID"), 0);

                                existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("FwReportsViewsRows", "FIELD_ID"), fieldId, 0));

                                existingRow = getExistingReportRow("FwReportsViewsRows", existingRowCriteria);

                                if (existingRow == null) {

                                    Row fwReportsViewsRowsRow = new Row("FwReportsViewsRows");

                                    getUpdatedRow(fwReportsViewsRowsRow, FW_REPORTS_VIEWS_ROWS_COLUMNS,
                                            fwReportViewsRow.get("VIEW_ID"), fieldId,
                                            reportViewsRowsRow.get("ORDER"), reportViewsRowsRow.get("SORTBY")
                                    );

                                    adsReportDo.addRow(fwReportsViewsRowsRow);
                                }
                            }
                        }

                        Criteria reportViewsColumnCriteria = new Criteria(Column.getColumn("ReportsViewsColumn", "VIEW_ID"), view_id, 0);

                        Iterator<?> reportsViewsColumnIt1 = dataObject.getRows("ReportsViewsColumn", reportViewsColumnCriteria);

                        while(reportsViewsColumnIt1.hasNext())
                        {
                            // For each field in column
                            Row reportsViewsColumnRow = (Row) reportsViewsColumnIt1.next();

                            // Unlike view rows, a matched existing column is kept, so its
                            // COLUMN_ID can parent the column values below.
                            Object fieldId = getAdsFieldID(reportsViewsColumnRow.get("FIELD_NAME"));
                            if(fieldId != null) {
                                existingRowCriteria = new Criteria(Column.getColumn("FwReportsViewsColumns", "VIEW_ID"), fwReportViewsRow.get("VIEW_ID"), 0);

                                existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("FwReportsViewsColumns", "FIELD_ID"), fieldId, 0));

                                existingRow = getExistingReportRow("FwReportsViewsColumns", existingRowCriteria);

                                Row fwReportsViewsColumnRow;

                                if (existingRow != null) {

                                    fwReportsViewsColumnRow = existingRow;

                                } else {

                                    fwReportsViewsColumnRow = new Row("FwReportsViewsColumns");

                                    getUpdatedRow(fwReportsViewsColumnRow, FW_REPORTS_VIEWS_COLUMN_COLUMNS,
                                            fwReportViewsRow.get("VIEW_ID"), fieldId,
                                            reportsViewsColumnRow.get("ORDER"), reportsViewsColumnRow.get("SORTBY"),
                                            reportsViewsColumnRow.get("SIZE")
                                    );

                                    adsReportDo.addRow(fwReportsViewsColumnRow);
                                }

                                // Column values are read by the old COLUMN_ID. They are matched
                                // against the target by the target COLUMN_ID and the value text.
                                Criteria reportViewsColumnValuesCriteria = new Criteria(Column.getColumn("ReportsViewsColumnValues", "COLUMN_ID"), reportsViewsColumnRow.get("COLUMN_ID"), 0);

                                Iterator<?> reportsViewsColumnValuesIt = dataObject.getRows("ReportsViewsColumnValues", reportViewsColumnValuesCriteria);

                                while(reportsViewsColumnValuesIt.hasNext())
                                {
                                    // For each column value
                                    Row reportsViewsColumnValuesRow = (Row) reportsViewsColumnValuesIt.next();

                                    existingRowCriteria = new Criteria(Column.getColumn("FwReportsViewsColumnValues", "COLUMN_ID"), fwReportsViewsColumnRow.get("COLUMN_ID"), 0);

                                    existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("FwReportsViewsColumnValues", "COLUMN_VALUE_NAME"), reportsViewsColumnValuesRow.get("VALUE"), 0));

                                    existingRow = getExistingReportRow("FwReportsViewsColumnValues", existingRowCriteria);

                                    if (existingRow == null) {

                                        Row fwReportsViewsColumnValuesRow = new Row("FwReportsViewsColumnValues");

                                        getUpdatedRow(fwReportsViewsColumnValuesRow, FW_REPORTS_VIEWS_COLUMN_VALUES_COLUMNS,
                                                fwReportsViewsColumnRow.get("COLUMN_ID"),
                                                reportsViewsColumnValuesRow.get("VALUE"), reportsViewsColumnValuesRow.get("ORDER")
                                        );

                                        adsReportDo.addRow(fwReportsViewsColumnValuesRow);
                                    }
                                }
                            }
                        }
                    }

                    // Host and host group links copy HOST_ID and GROUP_ID unchanged. They are
                    // skipped when the same pair already exists for the target report.
                    Criteria reportToHostCriteria = new Criteria(Column.getColumn("EventLogReports2Hosts", "IMPID"), impid, 0);

                    Iterator<?> hostVsReportIt = dataObject.getRows("EventLogReports2Hosts", reportToHostCriteria);

                    while(hostVsReportIt.hasNext())
                    {
                        Row elaReportVsHostRow = (Row) hostVsReportIt.next();

                        existingRowCriteria = new Criteria(Column.getColumn("FwReportsVsHosts", "HOST_ID"), elaReportVsHostRow.get("HOST_ID"), 0);

                        existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("FwReportsVsHosts", "REPORT_ID"), fwReportsRow.get("REPORT_ID"), 0));

                        existingRow = getExistingReportRow("FwReportsVsHosts", existingRowCriteria);

                        if (existingRow == null) {

                            Row fwReportVsHostRow = new Row("FwReportsVsHosts");

                            getUpdatedRow(fwReportVsHostRow, FW_REPORT_VS_HOST_COLUMNS,
                                    fwReportsRow.get("REPORT_ID"), elaReportVsHostRow.get("HOST_ID")
                            );

                            adsReportDo.addRow(fwReportVsHostRow);
                        }
                    }

                    Criteria reportToHostGroupCriteria = new Criteria(Column.getColumn("EventLogReports2HostGroup", "IMPID"), impid, 0);

                    Iterator<?> hostGroupVsReportIt = dataObject.getRows("EventLogReports2HostGroup", reportToHostGroupCriteria);

                    while(hostGroupVsReportIt.hasNext())
                    {
                        Row elaReportVsHostGroupRow = (Row) hostGroupVsReportIt.next();

                        existingRowCriteria = new Criteria(Column.getColumn("FwReportsVsHostGroup", "GROUP_ID"), elaReportVsHostGroupRow.get("GROUP_ID"), 0);

                        existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("FwReportsVsHostGroup", "REPORT_ID"), fwReportsRow.get("REPORT_ID"), 0));

                        existingRow = getExistingReportRow("FwReportsVsHostGroup", existingRowCriteria);

                        if (existingRow == null) {

                            Row fwReportVsHostGroupRow = new Row("FwReportsVsHostGroup");

                            getUpdatedRow(fwReportVsHostGroupRow, FW_REPORT_VS_HOST_GROUP_COLUMNS,
                                    fwReportsRow.get("REPORT_ID"), elaReportVsHostGroupRow.get("GROUP_ID")
                            );

                            adsReportDo.addRow(fwReportVsHostGroupRow);
                        }
                    }
                }
            }

            // Everything created above is written in one add. Merging it into
            // existingCustomReportsDo afterwards lets later lookups see these rows.
            DataAccess.add(adsReportDo);

            existingCustomReportsDo.merge(adsReportDo);
        }
    }
    /**
     * Looks up FIELD_ID for the given ADS field NAMEs and adds the results to ADS_FIELDS_VS_ID.
     * The query combines the requested names with a second condition over the names the map
     * already holds. Entries are only ever added, so a name once resolved stays in the map for the
     * life of the class.
     */
    private static void populateADSFieldsMap(Set<Object> fieldsList) throws DataAccessException
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));

        selectQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));

        List<Object> keys = new ArrayList<>(ADS_FIELDS_VS_ID.keySet());

        Criteria criteria = new Criteria(Column.getColumn("ADSFields", "NAME"), fieldsList.toArray() , 8, true);

        criteria = criteria.and(new Criteria(Column.getColumn("ADSFields", "NAME"), keys.toArray(), 9, true));

        selectQuery.setCriteria(criteria);

        DataObject dataObject = PERSISTENCE_LITE.get(selectQuery);

        Iterator iterator = dataObject.getRows("ADSFields");

        while(iterator.hasNext())
        {
            Row row = (Row) iterator.next();

            ADS_FIELDS_VS_ID.put(row.get("NAME"), row.get("FIELD_ID"));
        }
    }

    /***
     * ReportsFormats 		- parent row in FwReportsCategories
     * EventLogReportGroups - parent row in FwReportsGroups
     * EventLogReports 		- master table from which view needs to be migrated
     * ReportsViews			- child rows for FwReportsViews
     * ReportsViewsRows		- child rows for FwReportsViewsRows
     ***/
    private static void customViewsMigration() throws DataAccessException, JSONException
    {
        // Selects user-created views (IS_PREDEFINED false) with a different comparison code on the
        // format name (1) from the one customReportsMigration uses (0). Only views and their rows
        // are migrated here. Each view is attached to the report that ELA_TO_ADS_REPORT_ID gives
        // for its IMPID.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportsFormats"));

        selectQuery.addJoin(new Join ("ReportsFormats", "EventLogReportGroups", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));

        selectQuery.addJoin(new Join ("EventLogReportGroups", "EventLogReports", new String[]{"IMPGROUPID"}, new String[]{"IMPGROUPID"}, 1));

        selectQuery.addJoin(new Join ("EventLogReports", "ReportsViews", new String[]{"IMPID"}, new String[]{"IMPID"}, 1));

        selectQuery.addJoin(new Join ("ReportsViews", "ReportsViewsRows", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, 1));

        selectQuery.addSelectColumn(new Column(null, "*"));

        Criteria criteria = new Criteria(Column.getColumn("ReportsFormats", "NAME"), "Custom Reports", 1);

        criteria = criteria.and(new Criteria(Column.getColumn("ReportsViews", "IS_PREDEFINED"), Boolean.FALSE, 0));

        selectQuery.setCriteria(criteria);

        DataObject customViewDo = PERSISTENCE_LITE.get(selectQuery);

        if(!customViewDo.isEmpty())
        {
            DataObject adsReportDo = DataAccess.constructDataObject();

            Set<Object> fieldsList = new HashSet<>();

            Iterator<?> reportsViewsRowsIt = customViewDo.getRows("ReportsViewsRows");

            while(reportsViewsRowsIt.hasNext())
            {
                Row row = (Row) reportsViewsRowsIt.next();

                fieldsList.add(row.get("FIELD_NAME"));
            }

            // Populating adsfields id for old field names
            populateADSFieldsMap(fieldsList);

            JSONArray referenceReportIds = new JSONArray();

            Iterator<?> customViewIt = customViewDo.getRows("ReportsViews");

            while(customViewIt.hasNext())
            {
                Row customViewRow = (Row) customViewIt.next();

                referenceReportIds.put(customViewRow.get("IMPID"));
            }

            Iterator<?> reportViewIt = customViewDo.getRows("ReportsViews");

            while(reportViewIt.hasNext())
            {
                Row reportsViewRow = (Row) reportViewIt.next();

                // The target report id comes only from the map; this step creates no reports.
                Object referenceReportId = ELA_TO_ADS_REPORT_ID.get(reportsViewRow.get("IMPID"));

                Criteria existingRowCriteria = new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), referenceReportId, 0);

                existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("FwReportsViews", "VIEW_NAME"), reportsViewRow.get("NAME"), 0));

                // This lookup can find existing views because getExistingCustomReportsDO also
                // loads non-predefined views from outside the custom module.
                Row existingRow = getExistingReportRow("FwReportsViews", existingRowCriteria);

                Row fwReportViewsRow;

                if (existingRow != null) {

                    fwReportViewsRow = existingRow;

                } else {

                    fwReportViewsRow = new Row("FwReportsViews");

                    getUpdatedRow(fwReportViewsRow, FW_REPORTS_VIEWS_COLUMNS, referenceReportId,
                            reportsViewRow.get("NAME"), reportsViewRow.get("DISPLAY_NAME"),
                            REPORT_VIEW_TYPE_MAP.get(reportsViewRow.get("VIEW_TYPE")),
                            reportsViewRow.get("IS_VISIBLE"), reportsViewRow.get("ORDER"), reportsViewRow.get("IS_PREDEFINED")
                    );

                    adsReportDo.addRow(fwReportViewsRow);
                }

                Criteria reportViewsRowsCriteria = new Criteria(Column.getColumn("ReportsViewsRows", "VIEW_ID"), reportsViewRow.get("VIEW_ID"), 0);

                Iterator<?> reportViewsRowsIt = customViewDo.getRows("ReportsViewsRows", reportViewsRowsCriteria);

                while(reportViewsRowsIt.hasNext())
                {
                    // For each field in rows
                    Row reportViewsRowsRow = (Row) reportViewsRowsIt.next();

                    Object fieldId = getAdsFieldID(reportViewsRowsRow.get("FIELD_NAME"));
                    if(fieldId != null) {
                        existingRowCriteria = new Criteria(Column.getColumn("FwReportsViewsRows", "VIEW_ID"), fwReportViewsRow.get("VIEW_ID"), 0);

                        existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("FwReportsViewsRows", "FIELD_ID"), fieldId, 0));

                        existingRow = getExistingReportRow("FwReportsViewsRows", existingRowCriteria);

                        if (existingRow == null) {

                            Row fwReportsViewsRowsRow = new Row("FwReportsViewsRows");

                            getUpdatedRow(fwReportsViewsRowsRow, FW_REPORTS_VIEWS_ROWS_COLUMNS,
                                    fwReportViewsRow.get("VIEW_ID"), fieldId,
                                    reportViewsRowsRow.get("ORDER"), reportViewsRowsRow.get("SORTBY"),
                                    reportViewsRowsRow.get("SIZE")
                            );

                            adsReportDo.addRow(fwReportsViewsRowsRow);
                        }
                    }
                }
            }

            DataAccess.add(adsReportDo);
        }
    }

    /***
     * ReportsFormats 		- parent row in FwReportsCategories
     * EventLogReportGroups - parent row in FwReportsGroups
     * EventLogReports 		- master table to get row for migration
     * MultiReportViewMapping - sub table to get row for migration
     * ***/
    private static void mappedReportsMigration() throws DataAccessException, JSONException
    {
        // Migrates the "multi" reports of the custom category, and their MultiReportViewMapping
        // rows, into FwReports and FwMultiReportMapping. It runs after customReportsMigration, so
        // each referenced report already has an ADS id and each group already exists in
        // FwReportsGroups.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportsFormats"));

        selectQuery.addJoin(new Join ("ReportsFormats", "EventLogReportGroups", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));

        selectQuery.addJoin(new Join ("EventLogReportGroups", "EventLogReports", new String[]{"IMPGROUPID"}, new String[]{"IMPGROUPID"}, 1));

        selectQuery.addJoin(new Join ("EventLogReports", "MultiReportViewMapping", new String[]{"IMPID"}, new String[]{"REPORT_ID"}, 1));

        selectQuery.addJoin(new Join ("EventLogReports", "UserEventLogReports", new String[]{"IMPID"}, new String[]{"IMPID"}, 1));

        selectQuery.addSelectColumn(new Column(null, "*"));

        Criteria criteria = new Criteria(Column.getColumn("ReportsFormats", "NAME"), "Custom Reports", 0);

        criteria = criteria.and(new Criteria(Column.getColumn("EventLogReports", "REP_TYPE"), "multi", 0, false));

        selectQuery.setCriteria(criteria);

        DataObject elaDataObject = PERSISTENCE_LITE.get(selectQuery);

        if(!elaDataObject.isEmpty())
        {
            DataObject adsReportDo = DataAccess.constructDataObject();

            JSONArray referenceReportIds = new JSONArray();

            Iterator<?> multiReportsIt = elaDataObject.getRows("MultiReportViewMapping");

            while(multiReportsIt.hasNext())
            {
                Row multiReportRow = (Row) multiReportsIt.next();

                referenceReportIds.put(multiReportRow.get("REFERENCE_REPORT_ID"));
            }

            Iterator<?> elaReportGroupIt = elaDataObject.getRows("EventLogReportGroups",
                    new Criteria(Column.getColumn("EventLogReportGroups", "IS_PREDEFINED"), Boolean.FALSE, 0));

            while(elaReportGroupIt.hasNext())
            {
                Row elaReportGroupRow = (Row) elaReportGroupIt.next();

                Object groupName = elaReportGroupRow.get("IMP_GROUP_NAME");

                Object impgroupid = elaReportGroupRow.get("IMPGROUPID");

                // The ADS group is found by a database query on GROUP_NAME, which sees the groups
                // customReportsMigration has already added.
                Object ads_group_id = getAdsReportGroupIdFromName(groupName);

                Iterator<?> eventLogReportIt = elaDataObject.getRows("EventLogReports",
                        new Criteria(Column.getColumn("EventLogReports", "IMPGROUPID"), impgroupid, 0));

                while(eventLogReportIt.hasNext())
                {
                    Row eventLogReportRow = (Row) eventLogReportIt.next();

                    Object impid = eventLogReportRow.get("IMPID");

                    Object rep_type = eventLogReportRow.get("REP_TYPE");

                    Object reportName = eventLogReportRow.get("IMP_REPORTNAME");

                    // Unlike customReportsMigration, an existing report is matched by name among
                    // all non-predefined reports, not only within the group.
                    Criteria existingRowCriteria = new Criteria(Column.getColumn("FwReports", "REPORT_NAME"), reportName, 0);

                    existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("FwReports", "IS_PREDEFINED"), Boolean.FALSE, 0));

                    Row existingRow = getExistingReportRow("FwReports", existingRowCriteria);

                    Row fwReportsRow;

                    if (existingRow != null) {

                        fwReportsRow = existingRow;

                    } else {

                        fwReportsRow = new Row("FwReports");

                        String uniqueKey = "CUSTOM_"+(groupName.toString().trim())+"_"+(reportName.toString().trim());

                        // REPORT_TYPE_MAP is looked up with REP_TYPE unchanged, without the
                        // top/trend rewrite used for other reports.
                        getUpdatedRow(fwReportsRow, FW_REPORTS_COLUMNS, ads_group_id,
                                reportName, uniqueKey.replaceAll("\\s", "_"),
                                eventLogReportRow.get("DISPLAY_NAME"), REPORT_TYPE_MAP.get(rep_type),
                                eventLogReportRow.get("IMP_REPORT_DESC"), eventLogReportRow.get("ALERTCRITERIA"), eventLogReportRow.get("IS_ENABLED"),
                                eventLogReportRow.get("ORDER"), Boolean.FALSE, eventLogReportRow.get("SHARED_TO_ALL"), Boolean.FALSE);

                        adsReportDo.addRow(fwReportsRow);

                        ELA_TO_ADS_REPORT_ID.put(impid, fwReportsRow.get("REPORT_ID"));
                    }

                    Iterator<?> multiReportIt = elaDataObject.getRows("MultiReportViewMapping",
                            new Criteria(Column.getColumn("EventLogReports", "IMPID"), impid, 0));

                    while(multiReportIt.hasNext())
                    {
                        Row multiReportRow = (Row) multiReportIt.next();

                        Object referenceReportId = multiReportRow.get("REFERENCE_REPORT_ID");

                        // The referenced report is translated through the map that
                        // customReportsMigration extended. The existence check uses that
                        // translated id.
                        Object fwReferenceReportId = ELA_TO_ADS_REPORT_ID.get(referenceReportId);

                        existingRowCriteria = new Criteria(Column.getColumn("FwMultiReportMapping", "REPORT_ID"), fwReportsRow.get("REPORT_ID"), 0);

                        existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("FwMultiReportMapping", "REFERENCE_REPORT_ID"), fwReferenceReportId, 0));

                        existingRow = getExistingReportRow("FwMultiReportMapping", existingRowCriteria);

                        if (existingRow == null) {

                            Row fwMultiReportRow = new Row("FwMultiReportMapping");

                            getUpdatedRow(fwMultiReportRow, FW_MULTI_REPORT_COLUMNS,
                                    fwReportsRow.get("REPORT_ID"), fwReferenceReportId,
                                    multiReportRow.get("REPORT_DISPLAY_NAME"), multiReportRow.get("ORDER")
                            );

                            adsReportDo.addRow(fwMultiReportRow);
                        }
                    }
                }
            }

            DataAccess.add(adsReportDo);
        }
    }

    /** ELA_TO_ADS_REPORT_ID map should be filled before this function
     ***/
    private static void scheduledReportsMigration() throws DataAccessException, JSONException
    {
        // Reads every export schedule whose configuration has TABLE_ID 7001, with its
        // configuration, history, hosts, host groups and reports, and rebuilds each one under
        // ExportScheduleConfigurations with TABLE_NAME ADS_SCHEDULED_REPORTS_TABLE. Existing
        // targets are looked up in existingScheduleDo, so a schedule with a matching display name
        // is reused and only its missing child rows are added.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELATableExportSchedules"));

        selectQuery.addJoin(new Join ("ELATableExportSchedules", "ELAExportScheduleConfigurations", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, 1));

        selectQuery.addJoin(new Join ("ELATableExportSchedules", "ELATableExportScheduleHistory", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, 1));

        selectQuery.addJoin(new Join ("ELATableExportSchedules", "ExportSchedule2Hosts", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, 1));

        selectQuery.addJoin(new Join ("ELATableExportSchedules", "ExportSchedule2HostGroup", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, 1));

        selectQuery.addJoin(new Join ("ELATableExportSchedules", "ExportSchedule2Reports", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, 1));

        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        Criteria criteria = new Criteria(Column.getColumn("ELAExportScheduleConfigurations", "TABLE_ID"),7001, 0);

        selectQuery.setCriteria(criteria);

        DataObject elaScheduleDo = PERSISTENCE_LITE.get(selectQuery);

        if(!elaScheduleDo.isEmpty())
        {
            DataObject newScheduleDo = DataAccess.constructDataObject();

            Iterator<?> exportScheduleIt = elaScheduleDo.getRows("ELATableExportSchedules");

            while(exportScheduleIt.hasNext())
            {
                Row exportScheduleRow = (Row) exportScheduleIt.next();

                Object exportId = exportScheduleRow.get("EXPORT_ID");

                Criteria existingRowCriteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"),
                        exportScheduleRow.get("SCHEDULE_DISPLAY_NAME"), 0);

                // Schedules are identified by SCHEDULE_DISPLAY_NAME alone.
                Row existingRow = getExistingScheduleRow("ExportScheduleConfigurations", existingRowCriteria);

                Row newExportScheduleConfRow;

                if (existingRow != null) {

                    newExportScheduleConfRow = existingRow;

                } else {

                    Iterator<?> exportScheduleConfIt = elaScheduleDo.getRows("ELAExportScheduleConfigurations",
                            new Criteria(Column.getColumn("ELAExportScheduleConfigurations", "EXPORT_ID"), exportId, 0));

                    newExportScheduleConfRow = new Row("ExportScheduleConfigurations");

                    // Only the first configuration row for the export is read. When there is none,
                    // newExportScheduleConfRow stays a row that is never added to newScheduleDo.
                    if(exportScheduleConfIt.hasNext())
                    {
                        Row exportScheduleConfRow = (Row) exportScheduleConfIt.next();

                        Object format = exportScheduleConfRow.get("FORMAT");

                        // A FORMAT equal to the integer 1 becomes "csv"; any other value becomes
                        // "pdf".
                        if(format.equals(1))
                            format = "csv";
                        else
                            format = "pdf";

                        // AUTHOR becomes USER_ID and ADDITIONAL_PARAMS_STR becomes
                        // ADDITIONAL_PARAMS. SCHEDULE_ID is kept as it is.
                        getUpdatedRow(newExportScheduleConfRow, NEW_EXPORT_SCHEDULE_CONF_COLUMNS, exportScheduleRow.get("SCHEDULE_ID"),
                                exportScheduleRow.get("SCHEDULE_DISPLAY_NAME"), exportScheduleRow.get("EXPORT_FREQUENCY"),
                                exportScheduleRow.get("EXPORT_TIME_TYPE"), exportScheduleRow.get("HOURS"),
                                exportScheduleRow.get("MINUTES"), exportScheduleRow.get("EMAIL_ADDRESS"),
                                exportScheduleRow.get("EMAIL_SUBJECT"), "ADS_SCHEDULED_REPORTS_TABLE",
                                exportScheduleConfRow.get("REQ_UNIQUE_ID"), format,
                                exportScheduleConfRow.get("ADDITIONAL_PARAMS_STR"), exportScheduleRow.get("AUTHOR")
                        );

                        newScheduleDo.addRow(newExportScheduleConfRow);
                    }
                }

                Iterator<?> exportHistoryIt = elaScheduleDo.getRows("ELATableExportScheduleHistory",
                        new Criteria(Column.getColumn("ELATableExportScheduleHistory", "EXPORT_ID"), exportId, 0));

                while(exportHistoryIt.hasNext())
                {
                    Row exportHistoryRow = (Row) exportHistoryIt.next();

                    // History rows are matched by the target EXPORT_ID and DOWNLOAD_PATH.
                    existingRowCriteria = new Criteria(Column.getColumn("ExportScheduleHistory", "EXPORT_ID"), newExportScheduleConfRow.get("EXPORT_ID"), 0);

                    existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("ExportScheduleHistory", "DOWNLOAD_PATH"), exportHistoryRow.get("DOWNLOAD_PATH"), 0));

                    existingRow = getExistingScheduleRow("ExportScheduleHistory", existingRowCriteria);

                    if (existingRow == null) {

                        Row newExportHistoryRow = new Row("ExportScheduleHistory");

                        getUpdatedRow(newExportHistoryRow, NEW_EXPORT_HISTORY_COLUMNS, newExportScheduleConfRow.get("EXPORT_ID"),
                                exportHistoryRow.get("EXPORT_START_TIME"), exportHistoryRow.get("EXPORT_END_TIME"),
                                exportHistoryRow.get("DOWNLOAD_PATH")
                        );

                        newScheduleDo.addRow(newExportHistoryRow);
                    }
                }

                Iterator<?> exportToHostIt = elaScheduleDo.getRows("ExportSchedule2Hosts",
                        new Criteria(Column.getColumn("ExportSchedule2Hosts", "EXPORT_ID"), exportId, 0));

                while(exportToHostIt.hasNext())
                {
                    Row exportToHostRow = (Row) exportToHostIt.next();

                    // Host and host group links are re-keyed to the target EXPORT_ID; HOST_ID and
                    // GROUP_ID are copied unchanged.
                    existingRowCriteria = new Criteria(Column.getColumn("ExportScheduleConf2Hosts", "EXPORT_ID"), newExportScheduleConfRow.get("EXPORT_ID"), 0);

                    existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("ExportScheduleConf2Hosts", "HOST_ID"), exportToHostRow.get("HOST_ID"), 0));

                    existingRow = getExistingScheduleRow("ExportScheduleConf2Hosts", existingRowCriteria);

                    if (existingRow == null) {

                        Row newExportToHostRow = new Row("ExportScheduleConf2Hosts");

                        getUpdatedRow(newExportToHostRow, NEW_EXPORT_TO_HOST_COLUMNS,
                                exportToHostRow.get("HOST_ID"), newExportScheduleConfRow.get("EXPORT_ID")
                        );

                        newScheduleDo.addRow(newExportToHostRow);
                    }
                }

                Iterator<?> exportToHostGroupIt = elaScheduleDo.getRows("ExportSchedule2HostGroup",
                        new Criteria(Column.getColumn("ExportSchedule2HostGroup", "EXPORT_ID"), exportId, 0));

                while(exportToHostGroupIt.hasNext())
                {
                    Row exportToHostGroupRow = (Row) exportToHostGroupIt.next();

                    existingRowCriteria = new Criteria(Column.getColumn("ExportScheduleConf2HostGroup", "EXPORT_ID"), newExportScheduleConfRow.get("EXPORT_ID"), 0);

                    existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("ExportScheduleConf2HostGroup", "GROUP_ID"), exportToHostGroupRow.get("GROUP_ID"), 0));

                    existingRow = getExistingScheduleRow("ExportScheduleConf2HostGroup", existingRowCriteria);

                    if (existingRow == null)
                    {
                        Row newExportToHostGroupRow = new Row("ExportScheduleConf2HostGroup");

                        getUpdatedRow(newExportToHostGroupRow, NEW_EXPORT_TO_HOST_GROUP_COLUMNS,
                                exportToHostGroupRow.get("GROUP_ID"), newExportScheduleConfRow.get("EXPORT_ID")
                        );

                        newScheduleDo.addRow(newExportToHostGroupRow);
                    }
                }

                Iterator<?> exportToReportIt = elaScheduleDo.getRows("ExportSchedule2Reports",
                        new Criteria(Column.getColumn("ExportSchedule2Reports", "EXPORT_ID"), exportId, 0));

                while(exportToReportIt.hasNext())
                {
                    Row exportToReportRow = (Row) exportToReportIt.next();

                    // Report links use the translated report id, which is why ELA_TO_ADS_REPORT_ID
                    // has to be complete before this step runs.
                    Object referenceReportId = ELA_TO_ADS_REPORT_ID.get(exportToReportRow.get("REPORT_ID"));

                    existingRowCriteria = new Criteria(Column.getColumn("FwReportsVsExportSchedule", "EXPORT_ID"), newExportScheduleConfRow.get("EXPORT_ID"), 0);

                    existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("FwReportsVsExportSchedule", "REPORT_ID"), referenceReportId, 0));

                    existingRow = getExistingScheduleRow("FwReportsVsExportSchedule", existingRowCriteria);

                    if (existingRow == null)
                    {
                        Row newExportToReportRow = new Row("FwReportsVsExportSchedule");

                        getUpdatedRow(newExportToReportRow, NEW_EXPORT_TO_REPORT_COLUMNS,
                                referenceReportId, newExportScheduleConfRow.get("EXPORT_ID")
                        );

                        newScheduleDo.addRow(newExportToReportRow);
                    }
                }
            }

            DataAccess.add(newScheduleDo);

            // Merging keeps existingScheduleDo in step with what was just written.
            existingScheduleDo.merge(newScheduleDo);
        }

        // Runs whether or not any schedule was migrated. Task rows that still name the old
        // schedule task class are pointed at ReportsScheduleTask.
        UpdateQuery taskEngineUQ = new UpdateQueryImpl("TaskEngine_Task");

        taskEngineUQ.setUpdateColumn("CLASS_NAME", ReportsScheduleTask.class.getCanonicalName());

        taskEngineUQ.setCriteria(new Criteria(Column.getColumn("TaskEngine_Task", "CLASS_NAME"),
                "com.calvodex.ela.server.reports.schedule.ReportScheduleTask", 0));

        PERSISTENCE_LITE.update(taskEngineUQ);
    }

    /**
     * Returns the GROUP_ID of the first non-predefined FwReportsGroups row with the given name. It
     * reads from the database, not from existingCustomReportsDo.
     */
    private static Object getAdsReportGroupIdFromName(Object groupName) throws DataAccessException
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsGroups"));

        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "*"));

        Criteria criteria = new Criteria(Column.getColumn("FwReportsGroups", "IS_PREDEFINED"), Boolean.FALSE, 0);

        criteria = criteria.and(new Criteria(Column.getColumn("FwReportsGroups", "GROUP_NAME"), groupName, 0));

        selectQuery.setCriteria(criteria);

        return PERSISTENCE_LITE.get(selectQuery).getFirstValue("FwReportsGroups", "GROUP_ID");
    }

    /**
     * Fills the four id maps from the query that ELAReportsUtil builds, extended with
     * FwReports.UNIQUE_KEY. It reads through RelationalAPI on a raw connection, and
     * try-with-resources closes the DataSet and the Connection even when reading fails. Each
     * result row writes all four maps, so a key seen twice keeps its last value.
     */
    private static void getElaToAdsReportId() throws DataAccessException, SQLException, QueryConstructionException
    {
        SelectQuery selectQuery = ELAReportsUtil.getELAtoADSReportSQ();

        selectQuery.addSelectColumn(Column.getColumn("FwReports", "UNIQUE_KEY"));

        RelationalAPI relApi = RelationalAPI.getInstance();

        try (Connection conn = relApi.getConnection(); DataSet ds = relApi.executeQuery(selectQuery, conn)) {

            while (ds.next()) {

                ELA_TO_ADS_CATEGORY_ID.put(ds.getAsLong("FORMAT_ID"), ds.getAsLong("CATEGORY_ID"));

                ELA_TO_ADS_REPORT_ID.put(ds.getAsLong("IMPID"), ds.getAsLong("REPORT_ID"));

                ELA_TO_ADS_REPORT_GROUP_ID.put(ds.getAsLong("IMPGROUPID"), ds.getAsLong("GROUP_ID"));

                ADS_REPORT_ID_TO_UNIQUE_KEY.put(ds.getAsLong("REPORT_ID"), ds.getAsString("UNIQUE_KEY"));
            }
        }
        // Runs after the query, so each fixed pair replaces any entry the query wrote for the same
        // id.
        addOtherReportMappings();
    }

    /**
     * Adds fixed report mappings. Each pair names an old row and a new row by their UVHValues
     * PATTERN strings. getPatternToGenValue turns both sides into generated ids, and the resulting
     * pair goes into ELA_TO_ADS_REPORT_ID. A pattern with no UVHValues row maps to null, and
     * HashMap accepts the resulting null key or value. The UNIQUE_KEY of each resolved FwReports
     * row is then cached for migrateOthersCompliance.
     */
    private static void addOtherReportMappings() throws DataAccessException
    {
        Map<String, String> elaToAdsReportMap=new HashMap<>();
        elaToAdsReportMap.put("EventLogReports:IMPID:91000201","FwReports:REPORT_ID:Compliance_Unix_1_1");
        elaToAdsReportMap.put("EventLogReports:IMPID:91000301","FwReports:REPORT_ID:Compliance_Windows_1_1");
        elaToAdsReportMap.put("EventLogReports:IMPID:91000302","FwReports:REPORT_ID:Compliance_Windows1_2");
        elaToAdsReportMap.put("EventLogReports:IMPID:91000303","FwReports:REPORT_ID:Compliance_Windows1_3");
        elaToAdsReportMap.put("EventLogReports:IMPID:91000304","FwReports:REPORT_ID:Compliance_Windows1_4");
        elaToAdsReportMap.put("EventLogReports:IMPID:91000305","FwReports:REPORT_ID:Compliance_Windows1_5");
        elaToAdsReportMap.put("EventLogReports:IMPID:91000306","FwReports:REPORT_ID:Compliance_Windows1_6");
        Map<String, Long> elaMapping = getPatternToGenValue("EventLogReports", elaToAdsReportMap.keySet());
        Map<String, Long> fwMapping = getPatternToGenValue("FwReports", elaToAdsReportMap.values());
        elaToAdsReportMap.forEach((elaPattern, adsPattern) -> ELA_TO_ADS_REPORT_ID.put(elaMapping.get(elaPattern),fwMapping.get(adsPattern)));

        Criteria criteria = new Criteria(Column.getColumn("FwReports","REPORT_ID"),fwMapping.values().toArray(new Long[0]),8);
        DataObject dataObject= PersistenceDBUtil.getPersistence().get("FwReports",criteria);
        if (!dataObject.isEmpty())
        {
            Iterator<Row> rows=dataObject.getRows("FwReports");
            while (rows.hasNext())
            {
                Row row=rows.next();
                ADS_REPORT_ID_TO_UNIQUE_KEY.put(row.get("REPORT_ID"),row.get("UNIQUE_KEY"));
            }

        }

    }

    /**
     * Maps each given PATTERN for tableName to its GENVALUES in UVHValues. Patterns with no row
     * are absent from the result, so callers get null for them.
     */
    private static Map<String,Long> getPatternToGenValue(String tableName, Collection<String> uvhString) throws DataAccessException
    {
        Criteria criteria = new Criteria(Column.getColumn("UVHValues","TABLE_NAME"),tableName,0);
        criteria = criteria.and(new Criteria(Column.getColumn("UVHValues","PATTERN"),uvhString.toArray(new String[0]),8));
        DataObject dataObject=PersistenceDBUtil.getPersistence().get("UVHValues",criteria);
        Map<String,Long> patternToGen = new HashMap<>();
        if (!dataObject.isEmpty())
        {
            Iterator<Row> rows = dataObject.getRows("UVHValues");
            while (rows.hasNext())
            {
                Row row=rows.next();
                patternToGen.put((String) row.get("PATTERN"),(Long) row.get("GENVALUES"));
            }
        }
        return patternToGen;
    }

    /**
     * Rewrites report ids stored inside alert profiles. For each LACriteria whose NotificationType
     * TYPE is 1 or 257, the JSONAlertTxtVal expression holds either impIdList or impID. Those ids
     * are replaced with ADS ids, and each JSONAlertCrit row paired with an id later receives that
     * report's CRITERIA from FwReports. All changes, plus deletion of this step's property row, go
     * out in one update at the end, so an exception anywhere leaves the alerts unchanged.
     */
    private static void migrateReportIdsInAlert() throws DataAccessException, JSONException
    {
        String alertReportIdMigration = "ALERT_REPORT_ID_MIGRATION";
        if(!isMigrationNeeded(alertReportIdMigration)) {
            return;
        }
        LOGGER.info("Reports ids in alerts migration started");

        List<String> alertTables = Arrays.asList("LACriteria", "NotificationType", "LACriteria2Expressions", "LAExpression");

        Criteria jsonAlertTextValCrit = new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JSONAlertTxtVal", 0);
        Criteria jsonAlertCritCustomCrit = new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JSONAlertCritCustom", 0);
        Criteria jsonAlertCrit = new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JSONAlertCrit", 0);
        Criteria complianceCrit = new Criteria(Column.getColumn("NotificationType", "TYPE"), 1L, 0);
        Criteria predefindedCrit = new Criteria(Column.getColumn("NotificationType", "TYPE"), 257L, 0);
        // The filter is (TYPE 1 or 257) and (COLUMN_NAME is one of the three JSON expression
        // names).
        SelectQuery selectQuery = QueryConstructor.get(alertTables, (complianceCrit.or(predefindedCrit)).and(jsonAlertTextValCrit.or(jsonAlertCrit).or(jsonAlertCritCustomCrit)));
        selectQuery.addSelectColumn(Column.getColumn("LAExpression", "VALUE"));

        DataObject dataObject = PERSISTENCE_LITE.get(selectQuery);

        List<String> subTables = Arrays.asList("NotificationType", "LACriteria2Expressions", "LAExpression");

        List<String> list = new ArrayList<>(subTables);
        Map<Object, List<Row>> idToRows = new HashMap<>();
        if(!dataObject.isEmpty()) {

            Iterator<Row> alertCriteriaItr = dataObject.getRows("LACriteria");

            while (alertCriteriaItr.hasNext())
            {
                Row alertCriteria = alertCriteriaItr.next();

                // The sub-DataObject holds only this profile's notification type and expressions,
                // so the getRow calls below see nothing from other profiles.
                DataObject subDataObject = dataObject.getDataObject(list, alertCriteria);

                Row expressionRow = subDataObject.getRow("LAExpression", jsonAlertTextValCrit);
                if (expressionRow != null)
                {
                    JSONObject value = new JSONObject((String) expressionRow.get("VALUE"));
                    // JSONAlertCrit rows are listed in the order the DataObject returns them and
                    // are paired with the impIdList entries by position.
                    List<Row> alertCriteriaList = IteratorUtils.toList(subDataObject.getRows("LAExpression", jsonAlertCrit));
                    if (value.has("impIdList")) {
                        JSONArray impIdList = value.getJSONArray("impIdList");

                        int length = impIdList.length();
                        // Example: impIdList [101, 102] needs exactly two JSONAlertCrit rows. If
                        // 101 maps to 5001 and 102 maps to 5002, the list becomes [5001, 5002].
                        // The first row is queued for report 5001's CRITERIA and the second for
                        // report 5002's. A count mismatch throws before anything is written.
                        if (length != alertCriteriaList.size())
                        {
                            throwAlertCriteriaException(subDataObject);
                        }

                        for (int idIndex = 0; idIndex < length; idIndex++)
                        {
                            long elaId = impIdList.getLong(idIndex);
                            // An unmapped id in a list throws NoSuchElementException, which this
                            // branch does not catch.
                            Object adsReportId = getAdsReportId(elaId);
                            impIdList.put(idIndex, adsReportId);
                            addReportToCriteriaMapping(idToRows, adsReportId, alertCriteriaList.get(idIndex));
                        }
                    }
                    else if (value.has("impID"))
                    {
                        Object adsReportId;
                        try
                        {
                            adsReportId = getAdsReportId(value.getLong("impID"));
                        }
                        catch (NoSuchElementException exception)
                        {
                            LOGGER.info(exception.getMessage());
                            LOGGER.log(Level.INFO, "Predefined to custom alert conversion for profile:{0}", alertCriteria);
                            // The custom criteria is merged into the first JSONAlertCrit row only
                            // when it is non-empty. The profile's NotificationType is set to -1,
                            // and both the custom expression and the text-value expression are
                            // deleted, in every case.
                            Row customJsonRow = subDataObject.getRow("LAExpression", jsonAlertCritCustomCrit);
                            String customCriteriaVal = (String) customJsonRow.get("VALUE");
                            if(StringUtil.isNotNullAndNotEmpty(customCriteriaVal)) {
                                Row predefinedCriteriaRow = alertCriteriaList.get(0);
                                updateAlertCriteria(customCriteriaVal, predefinedCriteriaRow);
                                dataObject.updateRow(predefinedCriteriaRow);
                            }
                            Row notificationTypeRow = subDataObject.getRow("NotificationType");
                            notificationTypeRow.set("TYPE", -1);
                            dataObject.updateRow(notificationTypeRow);
                            dataObject.deleteRow(customJsonRow);
                            dataObject.deleteRow(expressionRow);
                            // continue skips the VALUE rewrite below, since the text-value row has
                            // just been deleted.
                            continue;
                        }
                        value.put("impID", adsReportId);
                        // A single id must pair with exactly one JSONAlertCrit row.
                        if (alertCriteriaList.size() != 1)
                        {
                            throwAlertCriteriaException(subDataObject);
                        }
                        addReportToCriteriaMapping(idToRows, adsReportId, alertCriteriaList.get(0));
                    }

                    expressionRow.set("VALUE", value.toString());
                    dataObject.updateRow(expressionRow);
                }
            }
        }
        // Applied after the loop, so all rows queued for one report are filled from a single
        // FwReports read.
        updateReportCriteriaInDO(idToRows, dataObject);
        // The property row's deletion is merged in, so it commits in the same update as the alert
        // changes.
        dataObject.merge(getPropertyDeleteDataObject(alertReportIdMigration));
        PERSISTENCE_LITE.update(dataObject);

        LOGGER.info("Reports ids in alerts migration completed");
    }

    /**
     * Wraps the predefined criteria and the custom one in a new object: {isArr: true, sameGroup:
     * false, logic: 111, crit: [predefined, custom]}. Before that, addSameGroup sets sameGroup to
     * false on the predefined JSON and on each nested array node. Only the row's VALUE changes
     * here; the caller marks the row as updated.
     */
    private static void updateAlertCriteria(String customCriteriaVal, Row predefinedCriteriaRow)
    {
        JSONObject predefinedJson = new JSONObject((String) predefinedCriteriaRow.get("VALUE"));
        addSameGroup(predefinedJson);
        JSONObject customJson = new JSONObject(customCriteriaVal);
        JSONArray combinedArray = new JSONArray();
        JSONObject combinedOuterJson = new JSONObject();
        combinedOuterJson.put("isArr", Boolean.TRUE);
        combinedOuterJson.put("sameGroup", Boolean.FALSE);
        combinedOuterJson.put("logic", 111);
        combinedArray.put(predefinedJson);
        combinedArray.put(customJson);
        combinedOuterJson.put("crit", combinedArray);
        predefinedCriteriaRow.set("VALUE", combinedOuterJson.toString());
    }

    /**
     * Recursively sets sameGroup to false on a criteria node whose isArr is true, and on each
     * descendant reached through crit. A node with isArr absent or false is left alone and not
     * descended into. An isArr node without a crit array makes getJSONArray throw JSONException,
     * and each crit element must be a JSON object.
     */
    private static void addSameGroup(JSONObject predefinedCriteria)
    {
        if (predefinedCriteria.optBoolean("isArr"))
        {
            predefinedCriteria.put("sameGroup", false);
            JSONArray crit = predefinedCriteria.getJSONArray("crit");
            for (int i = 0; i < crit.length(); i++)
            {
                JSONObject innerCrit = crit.getJSONObject(i);
                addSameGroup(innerCrit);
            }
        }
    }

    /**
     * Always throws. The message includes the profile's DataObject so the mismatched profile can
     * be found in the log.
     */
    private static void throwAlertCriteriaException(DataObject alertCriteriaDO)
    {
        throw new RuntimeException("JSONAlertTxtVal.impIdList.size does not match with JSONAlertCrit row count for profile:" + alertCriteriaDO);
    }

    /**
     * Translates an old report id, throwing NoSuchElementException instead of returning null, so a
     * missing id is never carried forward. migrateReportIdsInAlert catches it only for single-id
     * alerts; pinToDashboardMigration, migrateOthersCompliance and the impIdList branch let it
     * propagate.
     */
    private static Object getAdsReportId(long elaId)
    {
        Object adsReportId = ELA_TO_ADS_REPORT_ID.get(elaId);
        if (adsReportId == null)
        {
            throw new NoSuchElementException("No ADS report id found for ela reportId: " + elaId);
        }
        return adsReportId;
    }

    /**
     * Appends a JSONAlertCrit row to the list for its ADS report, creating the list on first use.
     * Several profiles can queue rows under the same report.
     */
    private static void addReportToCriteriaMapping(Map<Object, List<Row>> idToRows, Object adsReportId, Row expressionRow)
    {
        idToRows.computeIfAbsent(adsReportId, aLong -> new ArrayList<>()).add(expressionRow);
    }

    /**
     * Fetches every FwReports row queued in idToRows and copies its CRITERIA into each queued
     * expression row, marking the rows as updated in the caller's DataObject. A queued report id
     * with no FwReports row is not returned, so its rows keep the VALUE they had.
     */
    private static void updateReportCriteriaInDO(Map<Object, List<Row>> idToRows, DataObject dataObject) throws DataAccessException
    {
        Criteria reportIdCriteria = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), idToRows.keySet().toArray(), 8);
        DataObject reportDO = PERSISTENCE_LITE.get("FwReports", reportIdCriteria);
        Iterator<?> reportIterator = reportDO.getRows("FwReports");
        while (reportIterator.hasNext())
        {
            Row report = (Row) reportIterator.next();
            Object adsReportId = report.get("REPORT_ID");
            List<Row> expressionRows = idToRows.get(adsReportId);
            for (Row expressionRow : expressionRows)
            {
                expressionRow.set("VALUE", report.get("CRITERIA"));
                dataObject.updateRow(expressionRow);
            }

        }
    }

    /**
     * A step is pending while at least one FwReportsProperties row holds its key. The row's other
     * values are not read.
     */
    private static boolean isMigrationNeeded(String property) throws DataAccessException
    {
        return getPropertyDataObject(property).size("FwReportsProperties") > 0;
    }

    /**
     * Returns the property rows with the first one marked for deletion. The caller merges this
     * into its own DataObject so the deletion commits with that step's update. Only the first row
     * is marked, whereas removeReportProperty deletes every row with the key.
     */
    private static DataObject getPropertyDeleteDataObject(String property) throws DataAccessException
    {
        DataObject dObj = getPropertyDataObject(property);

        if (dObj.size("FwReportsProperties") > 0)
        {
            Row firstRow = dObj.getFirstRow("FwReportsProperties");
            dObj.deleteRow(firstRow);
        }

        return dObj;
    }

    private static DataObject getPropertyDataObject(String property) throws DataAccessException
    {
        Criteria criteria = new Criteria(Column.getColumn("FwReportsProperties", "KEY"), property, 0);
        return PERSISTENCE_LITE.get("FwReportsProperties", criteria);
    }

    /**
     * Returns the first row of tableName in existingCustomReportsDo that meets criteria, or null.
     * It searches only the in-memory snapshot, so it sees rows present when
     * getExistingCustomReportsDO ran plus anything merged since. Calling it before the snapshot is
     * loaded throws NullPointerException.
     */
    private static Row getExistingReportRow(String tableName, Criteria criteria) throws DataAccessException
    {
        if (!existingCustomReportsDo.isEmpty())
        {
            Iterator<?> iterator = existingCustomReportsDo.getRows(tableName, criteria);

            if (iterator.hasNext()) {
                return (Row) iterator.next();
            }
        }

        return null;
    }

    /**
     * Same search over existingScheduleDo, which only init loads.
     */
    private static Row getExistingScheduleRow(String tableName, Criteria criteria) throws DataAccessException
    {
        if (!existingScheduleDo.isEmpty())
        {
            Iterator<?> iterator = existingScheduleDo.getRows(tableName, criteria);

            if (iterator.hasNext()) {
                return (Row) iterator.next();
            }
        }

        return null;
    }

    /**
     * Fills PRODUCT_REPORT_NAME for ComplianceReportDetails rows whose REPORT_ID was generated
     * from CustomCompliance.xml. Each row's REPORT_ID leads through UVHValues to the PATTERN it
     * was generated from. The XML element whose REPORT_ID attribute equals that pattern supplies
     * the name. The property is deleted in the same update even when no rows match.
     */
    public static void customComplianceDBUpdate() throws DataAccessException,IOException, SAXException, ParserConfigurationException
    {
        String customComplianceMigration= "CUSTOM_COMPLIANCE_MIGRATION";
        if(!isMigrationNeeded(customComplianceMigration)){
            return;
        }
        StringBuilder pattern=new StringBuilder();
        String fileName="CustomCompliance.xml";
        // Builds the URL pattern "*Compliance/CustomCompliance.xml*" used to find that file's
        // ConfFile row.
        pattern.append('*').append("Compliance").append('/').append(fileName).append('*');
        String reportDetailsTable="ComplianceReportDetails";
        String reportIdColumnName="REPORT_ID";
        String productReportName="PRODUCT_REPORT_NAME";

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ConfFile"));

        selectQuery.addJoin(new Join("ConfFile","UVHValues",new String[]{"FILEID"},new String[]{"FILEID"},2));
        selectQuery.addJoin(new Join("UVHValues",reportDetailsTable,new String[]{"GENVALUES"},new String[]{reportIdColumnName},2));
        selectQuery.addSelectColumn(Column.getColumn(null,"*"));

        Criteria criteria=new Criteria(Column.getColumn("ConfFile","URL"),pattern,2);
        // UVHValues rows are limited to those generated for ComplianceReportDetails.REPORT_ID.
        criteria=criteria.and(Column.getColumn("UVHValues","TABLE_NAME"),reportDetailsTable, 0);
        criteria=criteria.and(Column.getColumn("UVHValues","COLUMN_NAME"),reportIdColumnName, 0);
        selectQuery.setCriteria(criteria);

        DataObject dataObject=PERSISTENCE_LITE.get(selectQuery);

        if(!dataObject.isEmpty()) {
            // The file is read from server.home/conf/Compliance, not from the URL stored in
            // ConfFile.
            File file = Paths.get(System.getProperty("server.home"), "conf", "Compliance", fileName).toFile();
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Keep the parser from resolving external entities
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document document = docBuilder.parse(file);


            // Maps the XML REPORT_ID attribute, which holds the pattern, to PRODUCT_REPORT_NAME. A
            // repeated pattern keeps its last element.
            Map<String, String> idPatternToReportName = new HashMap<>();
            NodeList elements = document.getElementsByTagName(reportDetailsTable);
            for (int i = 0; i < elements.getLength(); i++) {
                Element item = (Element) elements.item(i);
                String reportName = item.getAttribute(productReportName);
                String reportId = item.getAttribute("REPORT_ID");
                idPatternToReportName.put(reportId, reportName);
            }


            Map<Long, String> idToPattern = new HashMap<>();


            Iterator<Row> rows = dataObject.getRows("UVHValues");
            while (rows.hasNext()) {
                Row row = rows.next();
                // The (long) cast unboxes GENVALUES and requires it to be a Long.
                idToPattern.put((long) row.get("GENVALUES"), (String) row.get("PATTERN"));
            }

            Iterator<Row> reportRows = dataObject.getRows(reportDetailsTable);

            while (reportRows.hasNext()) {
                Row reportRow = reportRows.next();
                long reportId = (long) reportRow.get(reportIdColumnName);
                // Example: a row with REPORT_ID 42, whose UVHValues pattern is P, gets the
                // PRODUCT_REPORT_NAME of the XML element with REPORT_ID P. If either lookup
                // misses, the name is set to null.
                reportRow.set(productReportName, idPatternToReportName.get(idToPattern.get(reportId)));
                dataObject.updateRow(reportRow);
            }
        }
        dataObject.merge(getPropertyDeleteDataObject(customComplianceMigration));
        DataAccess.update(dataObject);
    }

    /**
     * Renames ComplianceReportDetails rows whose PRODUCT_REPORT_NAME still holds one of three
     * pattern strings to the matching unique key name. It has no property guard. Once renamed, the
     * rows no longer match the query, so later calls change nothing.
     */
    private static void migrateMissingReportNames() throws DataAccessException
    {
        String compReportDetailsTable = "ComplianceReportDetails";
        String productReportName = "PRODUCT_REPORT_NAME";
        Map<String, String> eventLogReportToFwUniqueKey = new HashMap<>();
        eventLogReportToFwUniqueKey.put("EventLogReports:IMPID:23001103", "Windows_Software_Installed");
        eventLogReportToFwUniqueKey.put("EventLogReports:IMPID:23001104", "Windows_Software_Uninstalled");
        eventLogReportToFwUniqueKey.put("EventLogReports:IMPID:23001105", "Windows_Software_Updated");

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(compReportDetailsTable));

        selectQuery.setCriteria(new Criteria(Column.getColumn(compReportDetailsTable, productReportName),
                eventLogReportToFwUniqueKey.keySet().toArray(new String[0]), 8));

        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        DataObject dataObject = PERSISTENCE_LITE.get(selectQuery);

        if(!dataObject.isEmpty()) {
            Iterator<Row> rows = dataObject.getRows(compReportDetailsTable);

            while (rows.hasNext()) {
                Row row = rows.next();
                String existingPRN = (String) row.get(productReportName);
                // Every fetched row has a key in the map, because the query selected exactly those
                // names.
                row.set(productReportName, eventLogReportToFwUniqueKey.get(existingPRN));
                dataObject.updateRow(row);
            }

            PERSISTENCE_LITE.update(dataObject);
        }

    }

    /**
     * Replaces PRODUCT_REPORT_NAME values that are EventLogReports IMPID patterns with the
     * UNIQUE_KEY of the migrated report. The chain is: pattern to IMPID through UVHValues, IMPID
     * to ADS report id through ELA_TO_ADS_REPORT_ID, and ADS id to unique key through
     * ADS_REPORT_ID_TO_UNIQUE_KEY. The property row is deleted only inside the non-empty branch,
     * so when nothing matches, the step is checked again on the next init.
     */
    private static void migrateOthersCompliance() throws DataAccessException
    {
        String otherComplianceMigration = "OTHER_COMPLIANCE_MIGRATION";
        if (!isMigrationNeeded(otherComplianceMigration))
        {
            return;
        }

        String compReportDetailsTable = "ComplianceReportDetails";
        String productReportName = "PRODUCT_REPORT_NAME";
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(compReportDetailsTable));

        // The joins require the name to equal a UVHValues PATTERN whose GENVALUES is an existing
        // EventLogReports IMPID.
        Join compToUvhJoin = new Join(compReportDetailsTable, "UVHValues", new String[]{productReportName}, new String[]{"PATTERN"}, 2);
        Join uvhToCompJoin = new Join("UVHValues", "EventLogReports", new String[]{"GENVALUES"}, new String[]{"IMPID"}, 2);

        selectQuery.addJoin(compToUvhJoin);
        selectQuery.addJoin(uvhToCompJoin);

        Criteria criteria = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), "EventLogReports", 0);
        criteria = criteria.and(Column.getColumn("UVHValues", "COLUMN_NAME"), "IMPID", 0);
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        DataObject dataObject = PERSISTENCE_LITE.get(selectQuery);
        if (!dataObject.isEmpty())
        {
            Iterator<Row> uvhValues = dataObject.getRows("UVHValues");
            HashMap<Object, Long> patternToReportId = new HashMap<>();
            while (uvhValues.hasNext())
            {
                Row row = uvhValues.next();
                patternToReportId.put(row.get("PATTERN"), (Long) row.get("GENVALUES"));
            }
            Iterator<Row> rows = dataObject.getRows(compReportDetailsTable);

            while (rows.hasNext())
            {
                Row row = rows.next();
                Object pattern = row.get(productReportName);
                // Example: a name P whose UVHValues row has GENVALUES 700 is looked up as report
                // 700. If 700 maps to 9001 and 9001's unique key is K, the row's name becomes K.
                // An unmapped id throws NoSuchElementException and a missing key throws
                // RuntimeException; in both cases nothing from this step is written.
                Long elaId = patternToReportId.get(pattern);
                Object adsReportId = getAdsReportId(elaId);
                Object value = ADS_REPORT_ID_TO_UNIQUE_KEY.get(adsReportId);
                if (value != null){
                    row.set(productReportName, value);
                    dataObject.updateRow(row);
                }
                else {
                    throw new RuntimeException("Unique key not present for productReportName:"+productReportName);
                }
            }

            dataObject.merge(getPropertyDeleteDataObject(otherComplianceMigration));
            DataAccess.update(dataObject);
        }
    }

    /**
     * Sets columns[i] on row to columnData[i] for every column index, logging the values before
     * and the row after. The columns array sets the count: extra values are ignored, and fewer
     * values than columns throws ArrayIndexOutOfBoundsException. Despite its name it returns
     * nothing; it fills the row passed in.
     */
    private static void getUpdatedRow(Row row, String[] columns, Object... columnData)
    {
        LOGGER.log(Level.INFO, "New Row Addition (Before) ::: {0} ::: Column Data ::: {1}", new Object[]{ row.getTableName(), Arrays.toString(columnData) });

        for(int i=0; i<columns.length; i++)
        {
            row.set(columns[i], columnData[i]);
        }
        LOGGER.log(Level.INFO, "New Row Addition (After) ::: {0} ::: Updated Row ::: {1}", new Object[]{ row.getTableName(), row });
    }

    /**
     * Returns the cached FIELD_ID, or null after logging the miss; callers treat null as a field
     * to skip. Only names loaded by populateADSFieldsMap are known, and a null name makes the
     * Hashtable lookup throw NullPointerException.
     */
    private static Object getAdsFieldID(Object fieldName)
    {
        Object fieldId = ADS_FIELDS_VS_ID.get(fieldName);

        if(fieldId == null)
        {
            LOGGER.log(Level.INFO, "Could not find ads field id for field :: {0}", fieldName);
        }

        return fieldId;
    }

    /**
     * Second entry point, gated by REPORTS_USER_DATA_MIGRATION. It copies per-user order and
     * enabled flags for categories, groups and reports into the Fw*VsUsers tables, then adds user
     * rows for custom reports, then copies report field order. It loads the id maps and the
     * existing-report snapshot itself, so it does not depend on init having run in the same
     * process. The property is removed only after every user and the field step have succeeded.
     */
    public static void migrateReportsUserData() throws DataAccessException, QueryConstructionException, SQLException
    {
        if(isMigrationNeeded("REPORTS_USER_DATA_MIGRATION"))
        {
            LOGGER.log(Level.INFO, "Reports user data migration started");

            getElaToAdsReportId();

            getExistingCustomReportsDO();

            ArrayList<Long> allUsers = ReportsPermissionHandler.getAllUsers();

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportsFormats"));

            selectQuery.addSelectColumn(Column.getColumn("ReportsFormats", "FORMAT_ID"));

            selectQuery.addSelectColumn(Column.getColumn("ReportsFormats", "IS_ENABLED"));

            selectQuery.addSelectColumn(Column.getColumn("ReportsFormats", "ORDER"));

            // ORDER and IS_ENABLED of each format come from one shared row, so the same values are
            // written into every user's category row.
            DataObject oldFormatDo = PERSISTENCE_LITE.get(selectQuery);

            for(Long userId : allUsers)
            {
                selectQuery = new SelectQueryImpl(Table.getTable("FwReportsCategoriesVsUsers"));

                selectQuery.addSelectColumn(Column.getColumn(null, "*"));

                // The user's category rows are joined to their group and report rows through
                // UNIQUE_ID to REFERENCE_UNIQUE_ID. The filter is on the category row's USER_ID.
                selectQuery.addJoin(new Join("FwReportsCategoriesVsUsers", "FwReportsGroupsVsUsers", new String[]{"UNIQUE_ID"}, new String[]{"REFERENCE_UNIQUE_ID"}, 1));

                selectQuery.addJoin(new Join("FwReportsGroupsVsUsers", "FwReportsVsUsers", new String[]{"UNIQUE_ID"}, new String[]{"REFERENCE_UNIQUE_ID"}, 1));

                Criteria criteria = new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userId, 0);

                selectQuery.setCriteria(criteria);

                DataObject newDO = PERSISTENCE_LITE.get(selectQuery);

                // Migrating reports categories
                Iterator<?> formatIt = oldFormatDo.getRows("ReportsFormats");

                while(formatIt.hasNext())
                {
                    Row reportFormatRow = (Row) formatIt.next();

                    Object formatId = reportFormatRow.get("FORMAT_ID");

                    // Category rows are matched through ELA_TO_ADS_CATEGORY_ID. A format with no
                    // existing user row is skipped, since this loop only updates rows.
                    criteria = new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "CATEGORY_ID"), ELA_TO_ADS_CATEGORY_ID.get(formatId), 0);

                    Row newRow = newDO.getRow("FwReportsCategoriesVsUsers", criteria);
                    if(newRow != null) {
                        newRow.set("PRIORITY", reportFormatRow.get("ORDER"));
                        newRow.set("IS_ENABLED", reportFormatRow.get("IS_ENABLED"));
                        newDO.updateRow(newRow);
                    }
                }


                // Migrating report groups user data
                DataObject oldReportGroupDO = PERSISTENCE_LITE.get("UserEventLogReportGroups",
                        new Criteria(Column.getColumn("UserEventLogReportGroups", "USER_ID"), userId, 0));

                Iterator<?> reportGroupIt = oldReportGroupDO.getRows("UserEventLogReportGroups");

                while(reportGroupIt.hasNext())
                {
                    Row reportGroupRow = (Row) reportGroupIt.next();

                    Object impgroupid = reportGroupRow.get("IMPGROUPID");

                    criteria = new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "GROUP_ID"), ELA_TO_ADS_REPORT_GROUP_ID.get(impgroupid), 0);

                    // Only existing user rows are updated here; migrateCustomReportsUserData
                    // creates the missing rows for custom groups and reports.
                    Row newRow = newDO.getRow("FwReportsGroupsVsUsers", criteria);
                    if(newRow != null) {
                        newRow.set("PRIORITY", reportGroupRow.get("ORDER"));
                        newRow.set("IS_ENABLED", reportGroupRow.get("IS_ENABLED"));
                        newDO.updateRow(newRow);
                    }
                }


                // Migrating reports user data
                DataObject oldReportDO = PERSISTENCE_LITE.get("UserEventLogReports",
                        new Criteria(Column.getColumn("UserEventLogReports", "USER_ID"), userId, 0));

                Iterator<?> reportIt = oldReportDO.getRows("UserEventLogReports");

                while(reportIt.hasNext())
                {
                    Row reportRow = (Row) reportIt.next();

                    Object impid = reportRow.get("IMPID");

                    criteria = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), ELA_TO_ADS_REPORT_ID.get(impid), 0);

                    Row newRow = newDO.getRow("FwReportsVsUsers", criteria);
                    if(newRow != null) {
                        newRow.set("PRIORITY", reportRow.get("ORDER"));
                        newRow.set("IS_ENABLED", reportRow.get("IS_ENABLED"));
                        newRow.set("IS_OWNER", reportRow.get("IS_OWNER"));

                        newDO.updateRow(newRow);
                    }
                }

                // Each user's updates are written before migrateCustomReportsUserData adds that
                // user's custom rows.
                PERSISTENCE_LITE.update(newDO);

                migrateCustomReportsUserData(userId);
            }

            LOGGER.log(Level.INFO, "Reports Field Migration Started");

            migrateReportsFields();

            LOGGER.log(Level.INFO, "Reports user data migration completed");

            removeReportProperty("REPORTS_USER_DATA_MIGRATION");
        }
    }

    /** 	 ReportsFormats 				- migrated user data using original report group and report objects
     *		EventLogReportGroups 		- sub table to get child rows for ReportsFormats
     *		EventLogReports				- sub table to get child rows for EventLogReportGroups
     *		UserEventLogReportGroups 	- Master table which defines which child rows needs to be migrated
     *		UserEventLogReports 		- Self join to filter out child rows from ReportsFormats	 **/
    private static void migrateCustomReportsUserData(Long userId) throws DataAccessException
    {
        // Creates the user's FwReportsGroupsVsUsers and FwReportsVsUsers rows for the custom
        // groups and reports listed in UserEventLogReportGroups and UserEventLogReports. New group
        // rows point at the user's "Custom Reports" category row through REFERENCE_UNIQUE_ID. New
        // report rows point at their group row's UNIQUE_ID, whether that group row is new or
        // already present.
        Object customReportUniqueId = getCategoryVsUserUniqueID(userId, "Custom Reports");

        DataObject newDO = DataAccess.constructDataObject();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportsFormats"));

        selectQuery.addJoin(new Join("ReportsFormats", "EventLogReportGroups", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));

        selectQuery.addJoin(new Join("EventLogReportGroups", "EventLogReports", new String[]{"IMPGROUPID"}, new String[]{"IMPGROUPID"}, 1));

        selectQuery.addJoin(new Join("EventLogReportGroups", "UserEventLogReportGroups", new String[]{"IMPGROUPID"}, new String[]{"IMPGROUPID"}, 1));

        selectQuery.addJoin(new Join("EventLogReports", "UserEventLogReports", new String[]{"IMPID"}, new String[]{"IMPID"}, 1));

        selectQuery.addSelectColumn(new Column(null, "*"));

        Criteria criteria = new Criteria(Column.getColumn("ReportsFormats", "NAME"), "Custom Reports", 0);

        selectQuery.setCriteria(criteria);

        DataObject oldCustomReportDO = PERSISTENCE_LITE.get(selectQuery);

        // The joined query is not limited by user, so the user filter is applied here in memory.
        Iterator<?> oldGroupIt = oldCustomReportDO.getRows("UserEventLogReportGroups",
                new Criteria(Column.getColumn("UserEventLogReportGroups", "USER_ID"),userId, 0));

        while(oldGroupIt.hasNext())
        {
            Row oldGroupRow = (Row) oldGroupIt.next();

            Object impGroupId = oldGroupRow.get("IMPGROUPID");

            Object newGroupId = ELA_TO_ADS_REPORT_GROUP_ID.get(impGroupId);

            Criteria existingRowCriteria = new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "GROUP_ID"), newGroupId, 0);

            existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"), userId, 0));

            // Existence is checked in existingCustomReportsDo, which holds group and report user
            // rows through the joins in getExistingCustomReportsDO.
            Row existingRow = getExistingReportRow("FwReportsGroupsVsUsers", existingRowCriteria);

            Row newGroupRow;

            if(existingRow == null)
            {
                newGroupRow = new Row("FwReportsGroupsVsUsers");

                newGroupRow.set("REFERENCE_UNIQUE_ID", customReportUniqueId);

                newGroupRow.set("USER_ID", userId);

                newGroupRow.set("GROUP_ID", newGroupId);

                newGroupRow.set("PRIORITY", oldGroupRow.get("ORDER"));

                newGroupRow.set("IS_ENABLED", oldGroupRow.get("IS_ENABLED"));

                newDO.addRow(newGroupRow);
            }
            else
            {
                newGroupRow = existingRow;
            }

            List tables = new ArrayList();

            tables.add("EventLogReportGroups");

            tables.add("EventLogReports");

            tables.add("UserEventLogReports");

            // Narrows to the report rows reachable from this group, so each report is attached to
            // the right group row.
            DataObject innerReportDoForGroup = oldCustomReportDO.getDataObject(tables, oldGroupRow);

            Iterator<?> oldReportsIt = innerReportDoForGroup.getRows("UserEventLogReports",
                    new Criteria(Column.getColumn("UserEventLogReports", "USER_ID"),userId, 0));

            while(oldReportsIt.hasNext())
            {
                Row oldReportRow = (Row) oldReportsIt.next();

                Object impId = oldReportRow.get("IMPID");

                Object newReportId = ELA_TO_ADS_REPORT_ID.get(impId);

                existingRowCriteria = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), newReportId, 0);

                existingRowCriteria = existingRowCriteria.and(new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userId, 0));

                existingRow = getExistingReportRow("FwReportsVsUsers", existingRowCriteria);

                if(existingRow == null)
                {
                    Row newReportRow = new Row("FwReportsVsUsers");

                    newReportRow.set("REFERENCE_UNIQUE_ID", newGroupRow.get("UNIQUE_ID"));

                    newReportRow.set("USER_ID", userId);

                    newReportRow.set("REPORT_ID", newReportId);

                    newReportRow.set("PRIORITY", oldReportRow.get("ORDER"));

                    newReportRow.set("IS_ENABLED", oldReportRow.get("IS_ENABLED"));

                    newReportRow.set("IS_OWNER", oldReportRow.get("IS_OWNER"));

                    newDO.addRow(newReportRow);
                }
            }
        }

        // Skips the add when the user has nothing new.
        if(!newDO.isEmpty())
        {
            PERSISTENCE_LITE.add(newDO);
        }
    }

    /**
     * Returns the UNIQUE_ID of the user's row for the named category.
     */
    private static Object getCategoryVsUserUniqueID(Object userId, String categoryName) throws DataAccessException
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsCategories"));

        selectQuery.addJoin(new Join("FwReportsCategories", "FwReportsCategoriesVsUsers", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));

        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        Criteria criteria = new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"), categoryName, 0);

        criteria = criteria.and(new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userId, 0));

        selectQuery.setCriteria(criteria);

        return PERSISTENCE_LITE.get(selectQuery).getFirstValue("FwReportsCategoriesVsUsers", "UNIQUE_ID");
    }

    /**
     * For every category chosen by getOldReportsCategories, copies each report field's ORDER and
     * IS_SHOW_FIELD into PRIORITY and IS_ENABLED of the matching FwReportsVsADSFields row.
     * Categories are matched by name (CATEGORY_NAME equal to NAME), reports through
     * ELA_TO_ADS_REPORT_ID, and fields by display name. Each category's changes are written with
     * their own update.
     */
    private static void migrateReportsFields() throws DataAccessException
    {
        DataObject reportsCategoriesDO = getOldReportsCategories();

        Iterator<?> reportsCategoriesIt = reportsCategoriesDO.getRows("ReportsFormats");

        List newReportsFieldsTableList = new ArrayList();
        newReportsFieldsTableList.add("FwReports");
        newReportsFieldsTableList.add("FwReportsVsADSFields");

        while(reportsCategoriesIt.hasNext())
        {
            Row reportsCategoriesRow = (Row) reportsCategoriesIt.next();

            Object categoryName	= reportsCategoriesRow.get("NAME");

            SelectQuery reportsSQ = ReportsUtil.getReportsTableSelectQuery(false);

            reportsSQ.addJoin(new Join("FwReports", "FwReportsVsADSFields", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));

            reportsSQ.setCriteria(new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"), categoryName, 0));

            reportsSQ.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"));

            reportsSQ.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));

            reportsSQ.addSelectColumn(Column.getColumn("FwReportsVsADSFields", "*"));

            DataObject reportsDO = PERSISTENCE_LITE.get(reportsSQ);

            DataObject oldReportsDO = getOldReportsDO(new Criteria(Column.getColumn("ReportsFormats", "NAME"), categoryName, 0));

            // Categories lacking new or old reports make no changes, but the update below runs for
            // every category.
            if(!reportsDO.isEmpty() && !oldReportsDO.isEmpty())
            {
                Iterator<?> oldReportsIt = oldReportsDO.getRows("EventLogReports");

                while(oldReportsIt.hasNext())
                {
                    Row oldReportRow = (Row) oldReportsIt.next();

                    Object oldReportId = oldReportRow.get("IMPID");

                    Object newReportId = ELA_TO_ADS_REPORT_ID.get(oldReportId);

                    if(newReportId != null) {

                        // The sub-DataObject limits the display-name search to this report's
                        // fields.
                        Row newReportRow = reportsDO.getRow("FwReports", new Criteria(Column.getColumn("FwReports", "REPORT_ID"), newReportId, 0));

                        DataObject newReportFieldsDO = reportsDO.getDataObject(newReportsFieldsTableList, newReportRow);

                        Iterator<?> oldReportsFieldsIt = oldReportsDO.getRows("ReportFields", new Criteria(Column.getColumn("EventLogReports", "IMPID"), oldReportId, 0));

                        while (oldReportsFieldsIt.hasNext()) {
                            Row oldReportsFieldsRow = (Row) oldReportsFieldsIt.next();

                            // A field with no DISPLAY_NAME is matched by its FIELD_NAME instead.
                            Object displayName = oldReportsFieldsRow.get("DISPLAY_NAME") == null ? oldReportsFieldsRow.get("FIELD_NAME") : oldReportsFieldsRow.get("DISPLAY_NAME");

                            Row newReportFieldsRow = newReportFieldsDO.getRow("FwReportsVsADSFields", new Criteria(Column.getColumn("FwReportsVsADSFields", "DISPLAY_NAME"), displayName, 0));

                            if (newReportFieldsRow != null) {
                                newReportFieldsRow.set("PRIORITY", oldReportsFieldsRow.get("ORDER"));

                                newReportFieldsRow.set("IS_ENABLED", oldReportsFieldsRow.get("IS_SHOW_FIELD"));

                                reportsDO.updateRow(newReportFieldsRow);
                            }
                        }
                    }
                }
            }

            DataAccess.update(reportsDO);
        }
    }

    /**
     * ReportsFormats rows chosen by a comparison code on the "Custom Reports" name (1) that
     * differs from the one the custom-report steps use.
     */
    private static DataObject getOldReportsCategories() throws DataAccessException
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportsFormats"));

        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        selectQuery.setCriteria(new Criteria(Column.getColumn("ReportsFormats", "NAME"), "Custom Reports", 1));

        return PERSISTENCE_LITE.get(selectQuery);
    }

    /**
     * 	ReportsModules 		 -- master table holding report category
     *	ReportsFormats 		 -- sub table holding report groups
     *	EventLogReportGroups -- sub table holding report
     *	EventLogReports 	 -- sub table from which child rows will be migrated
     *	ReportFields 		 -- self join table to filter out child rows for report fields
     **/
    private static DataObject getOldReportsDO(Criteria criteria) throws DataAccessException
    {
        // Selects only the module name, IMPID and every ReportFields column, which is all that
        // migrateReportsFields reads from the result.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportsModules"));

        selectQuery.addJoin(new Join("ReportsModules", "ReportsFormats", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 2));

        selectQuery.addJoin(new Join("ReportsFormats", "EventLogReportGroups", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));

        selectQuery.addJoin(new Join("EventLogReportGroups", "EventLogReports", new String[]{"IMPGROUPID"}, new String[]{"IMPGROUPID"}, 2));

        selectQuery.addJoin(new Join("EventLogReports", "ReportFields", new String[]{"IMPID"}, new String[]{"IMPID"}, 2));

        selectQuery.setCriteria(criteria);

        selectQuery.addSelectColumn(Column.getColumn("ReportsModules", "NAME"));

        selectQuery.addSelectColumn(Column.getColumn("EventLogReports", "IMPID"));

        selectQuery.addSelectColumn(Column.getColumn("ReportFields", "*"));

        return PERSISTENCE_LITE.get(selectQuery);
    }

    /**
     * Deletes every FwReportsProperties row with the key, which closes the gated migration. init
     * and migrateReportsUserData call it after their last step.
     */
    private static void removeReportProperty(String key) throws DataAccessException
    {
        DeleteQuery dq = new DeleteQueryImpl("FwReportsProperties");
        Criteria crit = new Criteria(Column.getColumn("FwReportsProperties", "KEY"), key, 0);
        dq.setCriteria(crit);
        PERSISTENCE_LITE.delete(dq);
    }
}
