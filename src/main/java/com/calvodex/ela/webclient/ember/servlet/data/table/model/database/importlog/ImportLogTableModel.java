/*
 * Supplies the import-log table with its database query, default filter, default sort and row
 * post-processing, all driven by the base database table model. getDefaultSelectQuery joins import
 * source configurations to their log configuration, host, protocol, export schedule task, remote
 * device, AWS bucket and highest-ID audit row. getDefaultCriteria narrows that query by delegated
 * devices, import type, format, requested source IDs and edition. After the rows come back,
 * postAction fills audit times, builds an hourly time window for each file and gathers into
 * LIVE_LIST the source IDs that its status test counts as importing. customizeSearchResults tidies
 * file names, sets row flags and drops rows that do not match the search text.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.importlog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.server.common.ember.transformer.config.TransformMethodHandler;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;
import com.calvodex.itsf.common.util.JSONUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @purpose ImportLogTableModel class Contains method to prepare guery and does
 *          needed post actions like filtering the data using delegation or
 *          searching etc,
 *
 **/
public class ImportLogTableModel extends BaseClientDBTableModel {

    /**
     * Row keys read by the post-processing methods take the form Table_COLUMN, one for each joined
     * column they need.
     */
    private static final String IMPORT_SOURCE_CONFIGURATIONS = "ELAImportSourceConfigurations_SOURCE_ID";
    private static final String ELAIMPORT_LOG_CONFIGURATIONS_STATUS = "ELAImportLogConfigurations_IMPORT_STATUS";
    private static final String IMPORT_THROW_AWAY = "ELAImportLogConfigurations_IS_THROWAWAY";
    private static final String IMPORT_PROTOCOL = "ELAImportProtocols_PROTOCOL_NAME";
    private static final String IMPORT_SOURCE_CONFIGURATIONS_DIRC = "ELAImportSourceConfigurations_DIRECTORY";
    private static final String IMPORT_AWS_EXTENDED_INFO_BUCKET = "ELAImportAWSExtendedInfo_BUCKET_NAME";
    private static final Column SOURCE_ID_COLUMN = Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID");

    /**
     * Builds the filter from several parts joined with and(): device delegation, protocol type, a
     * fixed config source, an optional format, optional source IDs and, outside premium, the
     * archive formats. Some FORMAT_ID values return before the later parts are added.
     */
    @Override
    /**
     * get Default Criteria to filter the data initially using
     * @param  ClientRequestHandler elarequestHandler, to get data from request
     * @param  EmberTableRequestHandler requestHandler, to get data from request
     * @return Criteria return the criteria
     */
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler,
            EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        // Stays null when the user has full data access, so the protocol type criterion below then
        // becomes the first part.
        Criteria criteria = null;
        // On a non-admin server of a distributed setup, the session value adminServerAccessMap
        // decides whether device access is read from the session access map.
        if (ServerDetailsBean.getInstance().isDistributedSetup() &&
                !ServerDetailsBean.getInstance().isAdminServer()) {
            String adminServerID = (String) elarequestHandler.getSessionAttribute("adminServerAccessMap");
            if (adminServerID != null) {
                Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(elarequestHandler.getSession());
                Object checkThis = accessMap != null ? accessMap.get("HOSTID") : null;
                // A Set under HOSTID is resolved to devices through DelegationUtil, and those
                // devices limit ATTACHED_DEVICE_ID. Otherwise the user's allowed device list is
                // used, unless the user has full data access.
                if (checkThis != null && checkThis instanceof Set) {
                    Set<Object> allowedDevice =
                            DelegationUtil.getResolvedDeviceList((Set) checkThis, elarequestHandler);
                    criteria = new Criteria(Column.getColumn("ELAImportSourceConfigurations",
                            "ATTACHED_DEVICE_ID"),
                            allowedDevice.toArray(new Object[allowedDevice.size()]), 8);
                } else if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler)) {
                    Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
                    criteria = new Criteria(Column.getColumn("ELAImportSourceConfigurations",
                            "ATTACHED_DEVICE_ID"),
                            allowedDevices.toArray(),
                            8);
                }
            } else if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler)) {
                // Same device restriction as the other branches, used when the session has no
                // adminServerAccessMap value.
                Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
                criteria = new Criteria(Column.getColumn("ELAImportSourceConfigurations",
                        "ATTACHED_DEVICE_ID"),
                        allowedDevices.toArray(),
                        8);
            }
        }
        else if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler)) {
            // Standalone or admin server: restrict by all allowed devices unless the user has full
            // data access.
            Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
            criteria = new Criteria(Column.getColumn("ELAImportSourceConfigurations",
                    "ATTACHED_DEVICE_ID"),
                    allowedDevices.toArray(),
                    8);
        }
        // IMPORT_TYPE defaults to INTRANET. Any other value leaves importTypeList empty, so the
        // protocol TYPE criterion is built from an empty array.
        String importType = "INTRANET";
        if (requestHandler.containsParameter("IMPORT_TYPE")) {
            importType = requestHandler.getString("IMPORT_TYPE");
        }
        ArrayList<String> importTypeList = new ArrayList<>();
        switch (importType) {
            case "INTRANET":
                importTypeList.add("LOCAL");
                importTypeList.add("REMOTE");
                importTypeList.add("WEB");
                importTypeList.add("CLOUD_AWS");
                break;
            default:
                break;
        }
        // Combines the protocol type filter with any device filter, creating the criteria if
        // delegation added none; from here on criteria is not null.
        if (criteria == null) {
            criteria = new Criteria(Column.getColumn("ELAImportProtocols", "TYPE"), importTypeList
                    .toArray(), 8);
        } else {
            criteria = criteria.and(new Criteria(Column.getColumn("ELAImportProtocols", "TYPE"),
                    importTypeList.toArray(), 8));
        }
        // Every request also gets a CONFIG_SOURCE comparison with ME_APPS_IMPORT under comparator
        // 1.
        criteria = criteria.and(new Criteria(Column.getColumn("ELAImportSourceConfigurations",
                "CONFIG_SOURCE"), "ME_APPS_IMPORT", 1));
        // FORMAT_ID takes one of three special paths or falls through to an exact match. -1 adds
        // no single-format filter, -2 targets win_archive files named .evtx/.evt, and the
        // win_archive ID itself targets win_archive files with the negated name test.
        if (requestHandler.containsParameter("FORMAT_ID")) {
            Long formatID = requestHandler.getLong("FORMAT_ID");
            if (formatID == -1) {
                // Outside premium (system property isPremium not equal to true), rows are limited
                // to the win_archive and sys_archive formats. If the lookup fails, the error is
                // printed and that limit is skipped.
                if (!System.getProperty("isPremium").equals("true")) {
                    try {
                        criteria = criteria.and(new Criteria(Column.getColumn("ELAImportLogConfigurations",
                                "FORMAT_LOCALE_MAP_ID"), new Long[] {FormatUtil.getFormatId
                                ("win_archive"),
                                FormatUtil.getFormatId
                                        (
                                                "sys_archive")}, 8));
                    } catch (DataAccessException e) {
                        e.printStackTrace();
                    }
                }
                // Returning here skips the SOURCE_ID filter and the later edition check; the
                // branch above has already applied the edition check.
                return criteria;
            }
            try {
                // -2 keeps win_archive rows whose FILE_NAME passes comparator 11 against .evtx or
                // .evt. The early return skips the SOURCE_ID and edition filters.
                if (formatID == -2) {
                    Long winArchiveFormatId = FormatUtil.getFormatId("win_archive");
                    criteria = criteria.and(new Criteria(Column.getColumn
                            ("ELAImportLogConfigurations", "FORMAT_LOCALE_MAP_ID")
                            , winArchiveFormatId, 0));
                    criteria = criteria.and(new Criteria(Column.getColumn
                            ("ELAImportSourceConfigurations", "FILE_NAME")
                            , ".evtx", 11, false).or
                            (new Criteria(Column.getColumn("ELAImportSourceConfigurations",
                                    "FILE_NAME"), ".evt", 11, false)));
                    return criteria;
                } else if (formatID == FormatUtil.getFormatId
                        ("win_archive")) {
                    // When the request names the win_archive ID itself, rows keep that format and
                    // must fail the .evtx/.evt name test, since that pair is negated. This path
                    // also returns early.
                    criteria = criteria.and(new Criteria(Column.getColumn
                            ("ELAImportLogConfigurations", "FORMAT_LOCALE_MAP_ID")
                            , formatID, 0));
                    criteria = criteria.and(new Criteria(Column.getColumn
                            ("ELAImportSourceConfigurations", "FILE_NAME")
                            , ".evtx", 11).or
                            (new Criteria(Column.getColumn("ELAImportSourceConfigurations",
                                    "FILE_NAME"),
                                    ".evt", 11))
                            .negate());
                    return criteria;
                }
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
            // Any other format ID, or a win_archive lookup that failed above, falls through to a
            // FORMAT_LOCALE_MAP_ID comparison under comparator 0 and then to the source and
            // edition filters.
            criteria = criteria.and(Column.getColumn("ELAImportLogConfigurations",
                    "FORMAT_LOCALE_MAP_ID"), formatID, 0);
        }
        // Snapshot of the criteria, so that a malformed SOURCE_ID array can be undone in the catch
        // block.
        Criteria criteria1 = criteria;
        // SOURCE_ID is read as a JSON array of longs; for example [5,9] becomes Long[]{5,9}, which
        // limits SOURCE_ID to those two sources.
        if (requestHandler.containsParameter("SOURCE_ID")) {
            try {
                JSONArray sourceIdArray = requestHandler.getJSONArray("SOURCE_ID");
                Long[] sourceIdList = JSONUtil.toLongArray(sourceIdArray);
                if (criteria == null) {
                    criteria = new Criteria
                            (Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID")
                                    , sourceIdList, 8);
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn
                            ("ELAImportSourceConfigurations", "SOURCE_ID")
                            , sourceIdList, 8));
                }
                JSONArray acceptedStatusArray = new JSONArray()
                        .put(12196L)
                        .put(12197L)
                        .put(12193L)
                        .put(12033L);
                criteria.and(new Criteria(Column.getColumn
                        ("ELAImportLogConfigurations", "IMPORT_STATUS")
                        , JSONUtil.toLongArray(acceptedStatusArray), 9));
            } catch (JSONException e) {
                criteria = criteria1;
            }
        }
        // Edition restriction for every path that did not return early; for any other format ID it
        // is added alongside the exact format comparison.
        if (!System.getProperty("isPremium").equals("true")) {
            try {
                criteria = criteria.and(new Criteria(Column.getColumn("ELAImportLogConfigurations",
                        "FORMAT_LOCALE_MAP_ID"), new Long[] {FormatUtil.getFormatId("win_archive"),
                        FormatUtil
                                .getFormatId
                                        ("sys_archive")}, 8));
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }
        return criteria;
    }

    /**
     * Autocomplete requests are ordered by FILE_NAME and all others by SOURCE_ID, each with the
     * flag true passed to SortColumn.
     */
    @Override
    /**
     * Returns the default sort column
     * @param  ClientRequestHandler elarequestHandler, to get data from request
     * @param  EmberTableRequestHandler requestHandler, to get data from request
     * @return SortColumn sort column
     */
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler,
            EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        if (requestHandler.isAutoComplete()) {
            return new SortColumn(Column.getColumn("ELAImportSourceConfigurations",
                    "FILE_NAME"), true);
        }
        return new SortColumn(Column.getColumn("ELAImportSourceConfigurations",
                    "SOURCE_ID"), true);
    }


    /**
     * The query is rooted at ELAImportSourceConfigurations. The criteria from getDefaultCriteria
     * refer to ELAImportProtocols and ELAImportLogConfigurations, so those tables must stay
     * reachable through the joins below.
     */
    @Override
    /**
     * prepares the select query
     * @return SelectQuery prepared query
     */
    public SelectQuery getDefaultSelectQuery() {
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable
                ("ELAImportSourceConfigurations"));
        // Some tables hang off intermediate joins: ELAImportProtocols and ELAImportAWSExtendedInfo
        // through ELAImportProtocolMapping, and Task_Input through ELATableExportSchedules.
        // Removing an intermediate join breaks the join that depends on it.
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "ELAConfiguredLogFormats",
                new String[] {"APP_ID"},
                new String[] {"FORMAT_CONFIG_ID"}, 1));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "ELAImportLogConfigurations",
                new String[] {"SOURCE_ID"}, new String[] {"SOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "HostDetails",
                new String[] {"ATTACHED_DEVICE_ID"},
                new String[] {"HOST_ID"}, 2));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "ELAImportProtocolMapping",
                new String[] {"PROTOCOL_CONFIG_ID"}, new String[] {"PROTOCOL_CONFIG_ID"}, 1));
        selectQuery.addJoin(new Join("ELAImportProtocolMapping", "ELAImportProtocols",
                new String[] {"PROTOCOL_ID"}, new String[] {"PROTOCOL_ID"}, 2));
        // The log configuration's SCHEDULE_ID is matched to the schedule's EXPORT_ID, and the
        // schedule is then matched to its Task_Input row, whose INSTANCE_ID is selected.
        selectQuery.addJoin(new Join("ELAImportLogConfigurations", "ELATableExportSchedules",
                new String[] {"SCHEDULE_ID"}, new String[] {"EXPORT_ID"}, 1));
        selectQuery.addJoin(new Join("ELATableExportSchedules", "Task_Input",
                new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, 1));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations",
                "ElaImportRemoteDeviceConfiguration",
                new String[] {"REMOTE_DEVICE_ID"}, new String[] {"REMOTE_DEVICE_ID"},
                1));
        selectQuery.addJoin(new Join("ELAImportProtocolMapping", "ELAImportAWSExtendedInfo",
                new String[] {"PROTOCOL_CONFIG_ID"}, new String[] {"PROTOCOL_CONFIG_ID"}, 1));

        // The aliases FILE_ID_PK and AUDIT_ID_PK are referenced by the audit join criteria at the
        // end of this method, so renaming them here means changing those criteria too.
        selectQuery.addSelectColumn(Column.getColumn("ELAImportLogConfigurations",
                "IMPORT_ID", "IMPORT_ID_PK"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats",
                "FORMAT_CONFIG_ID", "FORMAT_CONFIG_ID_PK"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportSourceConfigurations",
                "CONFIG_SOURCE", "CONFIG_SOURCE_PK"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportSourceConfigurations",
                "SOURCE_ID", "FILE_ID_PK"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "DEVICE_DETAILS_PK"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportProtocolMapping",
                "PROTOCOL_CONFIG_ID", "PROTOCOL_CONFIG_ID_PK"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportProtocols", "PROTOCOL_ID",
                "PROTOCOL_ID_PK"));
        selectQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID",
                "INSTANCE_ID_PK"));
        // ELAImportLogAudit is joined only at the end of this method, after this column has been
        // added.
        selectQuery.addSelectColumn(Column.getColumn("ELAImportLogAudit",
                "AUDIT_ID", "AUDIT_ID_PK"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportAWSExtendedInfo",
                "BUCKET_NAME", "BUCKET_NAME"));

        // Subquery giving the largest AUDIT_ID for each SOURCE_ID; it is wrapped as a derived
        // column for the audit join.
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ELAImportLogAudit"));
        Column col = Column.getColumn("ELAImportLogAudit", "AUDIT_ID").maximum();

        subQuery.addSelectColumn(col);
        GroupByColumn groupByColumn = new GroupByColumn(Column.getColumn("ELAImportLogAudit",
                "SOURCE_ID"), true);
        ArrayList<GroupByColumn> groupByColumns = new ArrayList<GroupByColumn>();
        groupByColumns.add(groupByColumn);
        subQuery.setGroupByClause(new GroupByClause(groupByColumns));
        DerivedColumn column = new DerivedColumn("DERIVED_MAX_AUDIT_COLUMN", subQuery);

        // The audit join compares AUDIT_ID with the derived maxima column under comparator 8 and
        // compares SOURCE_ID with the row's FILE_ID_PK under comparator 0; the join needs both
        // conditions.
        Criteria auditCriteria = new Criteria(Column.getColumn("ELAImportLogAudit",
                "AUDIT_ID", "AUDIT_ID_PK"), column, 8);
        Column sourceColumn = Column.getColumn
                ("ELAImportSourceConfigurations", "SOURCE_ID", "FILE_ID_PK");
        Criteria sourceIdCriteria = new Criteria(Column.getColumn
                ("ELAImportLogAudit", "SOURCE_ID"), sourceColumn, 0);
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "ELAImportLogAudit",
                auditCriteria.and(sourceIdCriteria), 1));

        return selectQuery;
    }

    /**
     * Runs after the query response is built and rewrites each row of the response array in place.
     * When there is no response, it returns without adding LIVE_LIST.
     */
    @Override
    /**
     * does the post action
     * @param  ClientRequestHandler elarequestHandler, to get data from request
     * @param  EmberTableRequestHandler requestHandler, to get data from request
     * @param  ResponseBuilder to append the response
     */
    protected void postAction(ClientRequestHandler elarequestHandler,
            EmberTableRequestHandler requestHandler,
            ResponseBuilder responseBuilder) throws BaseStatusCode {
        try {
            // Times are formatted in the client's time zone and truncated to the hour; for example
            // 10:25 becomes 10:00:00.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
            TimeZone tz = elarequestHandler.getTimeZone();
            simpleDateFormat.setTimeZone(tz);

            Long sourceId;
            ArrayList<Long> importingList = new ArrayList<>();
            JSONObject responseJson = responseBuilder.getResponseJson();
            if (responseJson.isNull("response")) {
                return;
            }
            JSONArray rows = responseJson.getJSONArray("response");
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                // Every row must carry the source ID, because getLong throws JSONException
                // otherwise, and that ends the whole loop with status code 7427.
                sourceId = row.getLong(IMPORT_SOURCE_CONFIGURATIONS);
                Map<Object, Object> additionalArgs = new HashMap<>();
                additionalArgs.put("clienttimezone", tz);
                // The audit END_TIME is looked up only when the joined row did not supply it. If
                // the lookup fails, the error is printed and the key stays absent.
                if (!row.has("ELAImportLogAudit_END_TIME")) {
                    try {
                        row.put("ELAImportLogAudit_END_TIME", new TransformMethodHandler()
                                .convertToDate(ImportUtils.getAuditTimeForKey("END_TIME", sourceId,
                                        false), null,
                                        additionalArgs));
                    } catch (DataAccessException e) {
                        e.printStackTrace();
                    }
                }
                // Log start and end times become null when their lookup fails, and convertToDate
                // then receives null. The same values feed the hourly window below.
                Long startTime;
                try {
                    startTime = ImportUtils.getAuditTimeForKey("LOG_START_TIME", sourceId, true);
                } catch (DataAccessException e) {
                    startTime = null;
                }
                Long endTime;
                try {
                    endTime = ImportUtils.getAuditTimeForKey("LOG_END_TIME", sourceId, false);
                } catch (DataAccessException e) {
                    endTime = null;
                }
                row.put("ELAImportLogAudit_LOG_END_TIME", new TransformMethodHandler()
                        .convertToDate(endTime, null,
                                additionalArgs));
                row.put("ELAImportLogAudit_LOG_START_TIME", new TransformMethodHandler()
                        .convertToDate(startTime, null,
                                additionalArgs));

                // When the file name cell has a nested response, it gets START_TIME floored to the
                // hour and END_TIME one hour past the end. For example, an end at 10:25 becomes
                // 11:00:00, so the window covers the last partial hour.
                JSONObject fileNameJson = row.optJSONObject("ELAImportSourceConfigurations_FILE_NAME").optJSONObject("response");
                if(fileNameJson != null) {
                    fileNameJson.put("START_TIME", startTime != null ? simpleDateFormat.format(new Date(startTime)) : null);
                    fileNameJson.put("END_TIME", endTime != null ? simpleDateFormat.format(new Date(endTime + 3600000)) : null);
                    row.put("ELAImportSourceConfigurations_FILE_NAME", row.getJSONObject("ELAImportSourceConfigurations_FILE_NAME").put("response", fileNameJson));
                }

                // A row with no status object is counted as importing, but one whose status object
                // lacks STATUS_TYPE is not. A STATUS_TYPE other than the four listed codes and 0
                // is also counted.
                JSONObject statusObject =
                        row.isNull(ELAIMPORT_LOG_CONFIGURATIONS_STATUS) ? null : row
                                .getJSONObject(ELAIMPORT_LOG_CONFIGURATIONS_STATUS);
                if (statusObject == null || statusObject.isNull("STATUS_TYPE")) {
                    if (statusObject == null) {
                        importingList.add(sourceId);
                    }
                } else {
                    Long statusType = statusObject.getLong("STATUS_TYPE");
                    if (statusType != 12196 && statusType != 12197 && statusType != 12033 && statusType != 12193
                            && statusType != 0) {
                        importingList.add(sourceId);
                    }
                }
                // For AWS-S3 sources, the shown directory becomes the bucket, a backslash, then
                // the directory; bucket b1 with directory in gives b1\in. Missing values become
                // empty strings.
                String protocolName = row.optString(IMPORT_PROTOCOL, "");
                if (!protocolName.equals("AWS-S3")) {
                } else {
                    String directory = null;
                    String bucketName = null;
                    try {
                        directory = row.optString(IMPORT_SOURCE_CONFIGURATIONS_DIRC, "");
                        bucketName = row.optString(IMPORT_AWS_EXTENDED_INFO_BUCKET, "");
                        directory = bucketName + "\\" + directory;
                        row.put(IMPORT_SOURCE_CONFIGURATIONS_DIRC, directory);
                    } catch (JSONException e) {
                    }
                }
                // Writes the row back at its own index; the row object has already been changed in
                // place.
                rows.put(index, row);
            }
            // LIVE_LIST holds the counted source IDs in row order and may be empty.
            responseBuilder.addKeyPair("LIVE_LIST", importingList);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error stops processing and is reported as status code 7427; rows changed
            // before the error stay changed.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Post-processes search results in place. It sets isRowDisabled from the status, sets
     * isScheduleAllowed from the schedule and the throwaway flag, and strips generated parts from
     * file names. With SEARCH_VALUE, it also removes rows whose cleaned name does not contain that
     * value, ignoring case.
     */
    @Override
    /**
     * filter the searched results
     * @param  ClientRequestHandler elarequestHandler, to get data from request
     * @param  EmberTableRequestHandler requestHandler, to get data from request
     */
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        int length = resultJsonArray.length();
        try {
            for (int index = 0; index < length; index++) {
                JSONObject object = resultJsonArray.getJSONObject(index);
                JSONObject statusObject = object.isNull(ELAIMPORT_LOG_CONFIGURATIONS_STATUS) ? null : object
                        .getJSONObject(ELAIMPORT_LOG_CONFIGURATIONS_STATUS);
                // isRowDisabled is true only for status type 12193 and is left unset when the row
                // has no status type.
                if (!(statusObject == null || statusObject.isNull("STATUS_TYPE"))) {
                    Long status = statusObject.getLong("STATUS_TYPE");
                    if (status == 12193) {
                        object.put("isRowDisabled", Boolean.TRUE);
                    } else {
                        object.put("isRowDisabled", Boolean.FALSE);
                    }
                }
                if(object.has("ELAImportLogConfigurations_SCHEDULE_ID")) {
                    long scheduleId = object.getLong("ELAImportLogConfigurations_SCHEDULE_ID");
                    boolean isThrowAway = object.optBoolean(IMPORT_THROW_AWAY, false);
                    // A SCHEDULE_ID of -1 never allows scheduling. Otherwise scheduling is allowed
                    // unless IS_THROWAWAY is true, and a missing flag counts as false.
                    if (scheduleId == -1) {
                        object.put("isScheduleAllowed", Boolean.FALSE);
                    } else {
                        object.put("isScheduleAllowed", !isThrowAway);
                    }
                }
                JSONObject nameObject = object.getJSONObject("ELAImportSourceConfigurations_FILE_NAME");
                String fileName = nameObject.optString("FILE_NAME", null);
                // Removes any lowercase UUID in 8-4-4-4-12 hex form, then any IMP_ prefix of up to
                // ten digits followed by an underscore; for example IMP_42_app.log becomes
                // app.log.
                fileName = fileName.replaceAll("([a-f0-9]{8}(-[a-f0-9]{4}){4}[a-f0-9]{8})", "");
                fileName = fileName.replaceAll("(IMP_[0-9]{1,10}_)", "");
                nameObject.put("FILE_NAME", fileName);
                // The search is compared against the cleaned name, so text inside a removed UUID
                // or IMP_ prefix does not match.
                if (requestHandler.containsParameter("SEARCH_VALUE")) {
                    String searchvalue = requestHandler.getString("SEARCH_VALUE");
                    if (!fileName.toLowerCase().contains(searchvalue.toLowerCase())) {
                        // Removing a row shifts later rows down, so the index steps back and
                        // length shrinks. For example, after removing index 2 of 5, the former
                        // index 3 is checked next at index 2.
                        resultJsonArray.remove(index--);
                        length--;
                    }
                }
            }
        } catch (Exception exp) {
            // Any exception stops the loop and returns the array as processed so far, with earlier
            // rows already changed or removed.
            exp.printStackTrace();
        }
        return resultJsonArray;
    }

}
