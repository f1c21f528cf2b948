/*
 * Static helpers for activity (session) monitoring that connect the relational store with
 * Elasticsearch correlation indices. The relational lookups build SelectQuery objects over
 * ActivityRuleProviders, ActivityMonitorProfile and their linked tables. They read them through
 * PersistenceDBUtil or DBHandler and translate system-generated names through resource bundles.
 * The search helpers query, aggregate, update or delete ActivityHistory documents in indices whose
 * names start with corr_, often unarchiving those indices first. In the overview and
 * session-filter methods, provider IDs read from the database feed Elasticsearch terms queries;
 * when the session-filter setting is on, initiator doc IDs gathered by a scroll search are
 * excluded through a nested query. Calls share no state apart from the logger.
 */
package com.calvodex.ela.server.correlation.session.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.TimePack;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.METrackerUtil;
import com.adventnet.sa.server.util.DBUtil;
import com.google.common.collect.ImmutableSet;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.database.constants.SearchType;
import com.calvodex.ela.server.common.ember.datasource.DefaultDataSource;
import com.calvodex.ela.server.common.export.utils.TableScheduleUtil;
import com.calvodex.ela.server.common.schedule.export.ActivityExportSchedule;
import com.calvodex.ela.server.correlation.auditdata.CorrNosqlIndexHandler;
import com.calvodex.ela.server.correlation.common.constants.SyslogSeverityConstants;
import com.calvodex.ela.server.correlation.common.constants.WindowsLogSeverityConstants;
import com.calvodex.ela.server.correlation.common.data.NoSqlSearchFilterHelper;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.session.config.ActivityConfigHandler;
import com.calvodex.ela.server.correlation.session.config.ActivityConfigMapping;
import com.calvodex.ela.server.correlation.session.config.ActivityProfileContainer;
import com.calvodex.ela.server.correlation.session.constants.ActivityConstants;
import com.calvodex.ela.server.correlation.session.constants.ActivityFieldConstants;
import com.calvodex.ela.server.correlation.session.constants.ActivityStatus;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.listener.ActivityBreaker;
import com.calvodex.ela.server.correlation.session.listener.ActivityInitiator;
import com.calvodex.ela.server.correlation.session.listener.ActivityTerminator;
import com.calvodex.ela.server.correlation.session.listener.helper.DefaultListenerHelper;
import com.calvodex.ela.server.correlation.session.listener.helper.ListenerHelper;
import com.calvodex.ela.server.correlation.session.listener.helper.WinListenerHelper;
import com.calvodex.ela.server.correlation.session.search.wrapper.IndexUpdateRequest;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.ElasticUtils;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.index.reindex.DeleteByQueryRequestBuilder;
import org.elasticsearch.index.reindex.UpdateByQueryAction;
import org.elasticsearch.index.reindex.UpdateByQueryRequestBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.sum.InternalSum;
import org.elasticsearch.search.aggregations.metrics.sum.Sum;
import org.elasticsearch.search.aggregations.metrics.sum.SumAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.valuecount.ValueCount;
import org.elasticsearch.search.aggregations.metrics.valuecount.ValueCountAggregationBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class holds no state except the shared logger.
 */
public class ActivityUtil {

    private static final Logger LOGGER = Logger.getLogger(ActivityUtil.class.getName());

    /**
     * Returns the complete provider data
     *
     * @return
     * @throws DataAccessException
     */
    public static DataObject getCompleteActivityData() throws DataAccessException {
        // Starts from profiles and joins outward through providers to their rule, breaker,
        // initiator, terminator and linked-field rows, so one DataObject holds the whole
        // configuration tree. NoSqlIndexFields is joined four times under the aliases INIT, TERN,
        // INIT_BREAK and BREAK. Each of the four field-id columns therefore resolves against its
        // own copy of the field row.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityMonitorProfile"));
        selectQuery.addJoin(new Join("ActivityMonitorProfile", "ActivityRuleProviders", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1));
        selectQuery.addJoin(new Join("ActivityRuleProviders", "CorrRuleInfo", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        selectQuery.addJoin(new Join("ActivityRuleProviders", "ActivityBreakerInfo", new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, 1));
        selectQuery.addJoin(new Join("ActivityBreakerInfo", "ActivityBreakerFields", new String[]{"BREAKER_ID"}, new String[]{"BREAKER_ID"}, 1));
        selectQuery.addJoin(new Join("ActivityRuleProviders", "ActivityInitiatorInfo", new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, 1));
        selectQuery.addJoin(new Join("ActivityRuleProviders", "ActivityTerminatorInfo", new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, 1));
        selectQuery.addJoin(new Join("ActivityRuleProviders", "ActivityRuleLinkedFields", new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, 1));
        selectQuery.addJoin(new Join(Table.getTable("ActivityRuleLinkedFields", "ActivityRuleLinkedFields"), Table.getTable("NoSqlIndexFields", "NoSqlIndexFields_INIT"), new String[]{"INIT_FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
        selectQuery.addJoin(new Join(Table.getTable("ActivityRuleLinkedFields", "ActivityRuleLinkedFields"), Table.getTable("NoSqlIndexFields", "NoSqlIndexFields_TERN"), new String[]{"TERM_FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
        selectQuery.addJoin(new Join(Table.getTable("ActivityBreakerFields", "ActivityBreakerFields"), Table.getTable("NoSqlIndexFields", "NoSqlIndexFields_INIT_BREAK"), new String[]{"INIT_FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
        selectQuery.addJoin(new Join(Table.getTable("ActivityBreakerFields", "ActivityBreakerFields"), Table.getTable("NoSqlIndexFields", "NoSqlIndexFields_BREAK"), new String[]{"BREAKER_FIELD_ID"}, new String[]{"FIELD_ID"}, 1));

        // Selecting every column of every joined table lets callers read any of these rows from
        // the returned DataObject by table or alias name.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        return PersistenceDBUtil.getPersistence().get(selectQuery);
    }

    /**
     * Returns the category ID where the activity rules stay under
     *
     * @return
     * @throws DataAccessException
     */
    public static Long getDefaultActivityRuleCategory() throws DataAccessException {
        // The activity rule category is found by a DISPLAY_NAME that holds a resource key, not
        // translated text, so the match does not depend on any locale. getRow is called without
        // criteria and takes the first CorrRuleCategory row of the result.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleCategory"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleCategory", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleCategory", "DISPLAY_NAME"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("CorrRuleCategory", "DISPLAY_NAME"), "ela.correlation.categories.activity.rule.1", 0));
        return (Long) PersistenceDBUtil.getPersistence().get(selectQuery).getRow("CorrRuleCategory").get("CATEGORY_ID");
    }

    /**
     * Determines whether a provider can be edited by user.
     *
     * @param providerID
     * @return
     */
    public static Boolean isEditableActivityProvider(Long providerID) {
        // Both conditions are joined with and. An unknown provider ID and a provider whose
        // IS_EDITABLE is false both give a count of zero, and so false.
        Criteria criteria = new Criteria(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"), providerID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ActivityRuleProviders", "IS_EDITABLE"), Boolean.TRUE, 0));
        return DBUtil.getCountLong("ActivityRuleProviders", criteria) > 0;
    }

    /**
     * Returns the complete data of the given provider
     *
     * @param providerID
     * @return
     * @throws DataAccessException
     */
    public static DataObject getCompleteActivityProviderData(Long providerID) throws DataAccessException {
        // Unlike getCompleteActivityData, this tree starts from a single provider and adds
        // ActivityTableViewConfig. It leaves out the profile table and the NoSqlIndexFields
        // aliases, so field display names cannot be read from its result.
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ActivityRuleProviders"));
        selectQuery.addJoin(new Join("ActivityRuleProviders", "ActivityBreakerInfo", new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, 1));
        selectQuery.addJoin(new Join("ActivityRuleProviders", "CorrRuleInfo", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        selectQuery.addJoin(new Join("ActivityBreakerInfo", "ActivityBreakerFields", new String[]{"BREAKER_ID"}, new String[]{"BREAKER_ID"}, 1));
        selectQuery.addJoin(new Join("ActivityRuleProviders", "ActivityInitiatorInfo", new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, 1));
        selectQuery.addJoin(new Join("ActivityRuleProviders", "ActivityTerminatorInfo", new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, 1));
        selectQuery.addJoin(new Join("ActivityRuleProviders", "ActivityRuleLinkedFields", new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, 1));
        selectQuery.addJoin(new Join("ActivityRuleProviders", "ActivityTableViewConfig", new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, 1));

        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"), providerID, 0);
        selectQuery.setCriteria(criteria);
        return PersistenceDBUtil.getPersistence().get(selectQuery);
    }

    /**
     * Returns the available provider info
     *
     * @param providerID
     * @param locale
     * @param userID
     * @return
     */
    public static JSONArray getActivityProviderInfo(Long providerID, Locale locale, Long userID) {
        // Builds an array of categories, each holding NAME, HASCHILD and a LIST of provider
        // objects. Any exception is logged at FINE and the array built so far is returned, so
        // callers may get fewer categories than exist.
        JSONArray rulesInfo = new JSONArray();
        try {
            List<String> tableList = Arrays.asList(new String[]{"ActivityMonitorProfile", "ActivityRuleProviders"});
            // A null providerID leaves the criteria null, so both tables are read without a
            // filter; otherwise the read is narrowed by that provider ID.
            Criteria ruleCriteria = null;
            if (providerID != null) {
                ruleCriteria = new Criteria(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"), providerID, 0);
            }
            DataObject dobj = PersistenceDBUtil.getPersistence().get(tableList, ruleCriteria);
            String[] userSpecificOmittedRules = CorrelationUtil.getUserSpecificOmittedRules(userID);
            // Rows are sorted in memory by DISPLAY_ORDER, which fixes the order of the categories
            // in the output and of the rules inside each category.
            dobj.sortRows("ActivityMonitorProfile", new SortColumn[]{new SortColumn("ActivityMonitorProfile", "DISPLAY_ORDER", true)});
            dobj.sortRows("ActivityRuleProviders", new SortColumn[]{new SortColumn("ActivityRuleProviders", "DISPLAY_ORDER", true)});

            Iterator profileIterator = dobj.getRows("ActivityMonitorProfile");
            while (profileIterator.hasNext()) {
                Row profileRow = (Row) profileIterator.next();
                // Providers are picked from the DataObject already loaded, not from the database
                // again. They must belong to this profile and have VISIBILITY true.
                Criteria criteria = new Criteria(Column.getColumn("ActivityRuleProviders", "PROFILE_ID"), profileRow.get("PROFILE_ID"), 0)
                        .and(new Criteria(Column.getColumn("ActivityRuleProviders", "VISIBILITY"), Boolean.valueOf(true), 0));
                // When the user has an omitted-rule list, a condition on RULE_ID built from that
                // list is added. A null array means this user gets no extra condition.
                if (userSpecificOmittedRules != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn("ActivityRuleProviders", "RULE_ID"), userSpecificOmittedRules, 9));
                }
                Iterator activityRuleIterator = dobj.getRows("ActivityRuleProviders", criteria);
                // System-generated names are stored as resource keys and translated for the
                // locale; user-created names are shown as stored. Provider names below follow the
                // same rule.
                String ruleCategory = ((Boolean) profileRow.get("IS_SYSTEMGENERATED")).booleanValue() ? ProductBundle.getInstance().getString(locale, (String) profileRow.get("DISPLAY_NAME")) : (String) profileRow.get("DISPLAY_NAME");
                // A profile with no matching providers is left out entirely instead of being sent
                // as an empty category.
                if (activityRuleIterator.hasNext()) {
                    JSONObject category = new JSONObject();
                    category.put("NAME", ruleCategory);
                    JSONArray rules = new JSONArray();
                    category.put("HASCHILD", Boolean.TRUE);
                    while (activityRuleIterator.hasNext()) {
                        Row providerRow = (Row) activityRuleIterator.next();
                        String ruleName = ((Boolean) providerRow.get("IS_SYSTEMGENERATED")).booleanValue() ? ProductBundle.getInstance().getString(locale, (String) providerRow.get("DISPLAY_NAME")) : (String) providerRow.get("DISPLAY_NAME");
                        JSONObject rule = new JSONObject();
                        rule.put("NAME", ruleName);
                        rule.put("ID", providerRow.get("PROVIDER_ID"));
                        // TYPE is the constant 2 for every entry built here, whatever the
                        // provider's own TYPE column holds; that column is sent separately as
                        // ACTIVITY_TYPE.
                        rule.put("TYPE", 2);
                        int providerType = (int) providerRow.get("TYPE");
                        // Provider types 1 and 2 are both flagged IS_WIN_DEFAULT. getOverviewData
                        // applies the same test for IS_WINDOWS_DEFAULT.
                        boolean isWinDefault = providerType == 1 || providerType == 2;
                        rule.put("IS_WIN_DEFAULT", isWinDefault);
                        rule.put("IS_SYSTEM_GENERATED", providerRow.get("IS_SYSTEMGENERATED"));
                        // STATUS is read as a long and any value above zero counts as enabled, so
                        // a STATUS of 0 gives false and 1 gives true.
                        rule.put("IS_ENABLED", (long) providerRow.get("STATUS") > 0);
                        rule.put("ACTIVITY_TYPE", providerType);
                        rules.put(rule);
                    }
                    category.put("LIST", rules);
                    rulesInfo.put(category);
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.FINE, "Exception during fetching provider info = {0}", exp);
        }

        return rulesInfo;
    }

    /**
     * Returns the activity profile ID based on the given category name
     *
     * @param categoryName
     * @param locale
     * @return
     * @throws BaseStatusCode
     */
    public static long getProfileIDIfAvailable(String categoryName, Locale locale) throws BaseStatusCode {
        // The category name is matched ignoring case through the shared key-based search. That
        // search is also given the IS_SYSTEMGENERATED column under the alias
        // RULE_CATEGORY_SYS_GEN, together with the locale.
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityMonitorProfile"));
            Column categoryNameColumn = Column.getColumn("ActivityMonitorProfile", "DISPLAY_NAME");
            Column categoryIDColumn = Column.getColumn("ActivityMonitorProfile", "PROFILE_ID");
            Column conditionColumn = Column.getColumn("ActivityMonitorProfile", "IS_SYSTEMGENERATED", "RULE_CATEGORY_SYS_GEN");
            selectQuery.addSelectColumn(categoryNameColumn);
            selectQuery.addSelectColumn(categoryIDColumn);

            List<HashMap<Column, Object>> result = DefaultDataSource.getKeyBasedSearchResult(categoryNameColumn, categoryName, selectQuery, conditionColumn, locale, 1, 1, SearchType.EQUALS_IGNORE_CASE).getResultList();
            // Only the first result is used, and -1 means no profile has that name. Any exception
            // on the way, including a database error, is rethrown as BaseStatusCode 7427.
            return result.isEmpty() ? -1 : (Long) result.get(0).get(categoryIDColumn);
        } catch (Exception exp) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Decomposes the JSONArray to an array.
     *
     * @param array
     * @return
     * @throws JSONException
     */
    public static Object[] decomposeJSONArray(JSONArray array) throws JSONException {
        // Copies the elements by index into a new array of the same length, so an empty JSONArray
        // gives an empty array.
        Object objArray[] = new Object[array.length()];
        for (int i = 0; i < array.length(); i++) {
            objArray[i] = array.get(i);
        }
        return objArray;
    }

    /**
     * returns time based criteria for a given table
     *
     * @param tableName
     * @param pack
     * @return
     */
    public static Criteria getTimeBasedCustomTableSuccessCriteria(String tableName, TimePack pack) {
        // Delegates with the pack's start and end times boxed as Long; the pack itself must not be
        // null.
        return getTimeBasedCustomTableSuccessCriteria(tableName, Long.valueOf(pack.getStartTimeInLong()), Long.valueOf(pack.getEndTimeInLong()));
    }

    /**
     * Returns the time based custom criteria within the timepack.
     *
     * @param tableName
     * @param startTime
     * @param endTime
     * @return
     */
    public static Criteria getTimeBasedCustomTableSuccessCriteria(String tableName, Long startTime, Long endTime) {
        // Returns null when startTime is null, so callers can leave out the time filter entirely.
        // Otherwise two START_TIME conditions are joined with and: one is compared against
        // startTime and one against endTime. endTime is not checked for null here.
        Criteria criteria = null;
        if (startTime != null) {
            criteria = new Criteria(Column.getColumn(tableName, "START_TIME"), startTime, 4);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "START_TIME"), endTime, 6));
        }
        return criteria;
    }

    /**
     * Returns the elastic search based criteria query
     *
     * @param startTime
     * @param endTime
     * @return
     */
    public static QueryBuilder getHistoryCriteriaInRange(Long startTime, Long endTime) {
        // Matches history documents that overlap the window. The first branch takes closed
        // histories that start at or before endTime and end at or after startTime. The second
        // takes open histories, which have no HISTORY_END_TIME and started at or before endTime.
        // For a window from 100 to 200, a history from 50 to 150 matches the first branch. An open
        // one started at 180 matches the second, and one from 210 to 300 matches neither.
        BoolQueryBuilder resultantQuery = new BoolQueryBuilder();
        if (startTime != null) {
            BoolQueryBuilder inRangeQuery = new BoolQueryBuilder();
            inRangeQuery.must(QueryBuilders.rangeQuery("HISTORY_START_TIME").lte(endTime));
            inRangeQuery.must(QueryBuilders.rangeQuery("HISTORY_END_TIME").gte(startTime));

            BoolQueryBuilder onGoingQuery = new BoolQueryBuilder();
            onGoingQuery.mustNot(QueryBuilders.existsQuery("HISTORY_END_TIME"));
            onGoingQuery.must(QueryBuilders.rangeQuery("HISTORY_START_TIME").lte(endTime));

            // With only should clauses and no must, Elasticsearch requires at least one should to
            // match, so the two branches act as an or. When startTime is null the bool query stays
            // empty and matches every document.
            resultantQuery.should(inRangeQuery);
            resultantQuery.should(onGoingQuery);
        }
        return resultantQuery;
    }

    /**
     * returns the persistence based history criteria before the given time.
     *
     * @param endTime
     * @param tableName
     * @return
     */
    public static Criteria getHistoryBeforeTime(String tableName, Long endTime) {
        Criteria criteria = null;
        if (endTime != null) {
            // Only START_TIME is compared, against endTime. A null endTime yields null, so callers
            // add no condition.
            criteria = new Criteria(Column.getColumn(tableName, "START_TIME"), endTime, 6);
        }
        return criteria;
    }

    /**
     * Updates the given index with the provided data
     *
     * @param updateMap
     * @param docID
     * @param indexName
     */
    public static void updateIndexedLog(Map<String, Object> updateMap, String docID, String indexName) {
        try {
            LOGGER.log(Level.FINE, "Updating index for log {0}", docID);
            // Indices whose names start with logs_ need the document ID translated by
            // CorrNosqlIndexHandler before the update. All other indices use the given ID as it
            // is.
            if (indexName.startsWith("logs_")) {
                docID = CorrNosqlIndexHandler.getDocId(indexName, docID);
            }
            LogIndexingAPI.updateIndexedRecord(indexName, "logs", docID, updateMap);
        } catch (Throwable exp) {
            LOGGER.log(Level.WARNING, "Error occurred during index update", exp.getMessage());
        }
    }

    /**
     * Appends the given table name to the json array
     *
     * @param tableName
     * @param jsonArray
     * @return
     * @throws JSONException
     */
    public static JSONArray appendTableName(String tableName, JSONArray jsonArray) throws JSONException {
        // Each key of every object is prefixed with the table name and an underscore: for
        // tableName T, an entry {"A":1} becomes {"T_A":1}. A new array is built and the input is
        // only read.
        JSONArray result = new JSONArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject newObj = new JSONObject();
            JSONObject entry = jsonArray.getJSONObject(i);
            for (Iterator iterator = entry.keys(); iterator.hasNext();) {
                String key = (String) iterator.next();
                newObj.put(String.format("%s_%s", tableName, key), entry.get(key));
            }
            result.put(newObj);
        }
        return result;
    }

    /**
     * Returns the duration info
     *
     * @param startTime
     * @param endTime
     * @return
     */
    public static String getDefaultDurationString(Long startTime, Long endTime) {
        // Equal times give a zero duration. A start after the end returns the placeholder -
        // instead of a negative duration.
        if (startTime <= endTime) {
            Long millis = endTime - startTime;
            return getDefaultDurationString(millis);
        }
        return "-";
    }

    /**
     * Returns the duration info
     *
     * @param deltaMillis
     */
    public static String getDefaultDurationString(Long deltaMillis) {
        // Each unit is its total count minus the part the next larger unit already covers. For
        // 90061000 ms, days is 1. Hours is 25 minus 24 = 1, minutes is 1501 minus 1500 = 1, and
        // seconds is 90061 minus 90060 = 1.
        Long days = TimeUnit.MILLISECONDS.toDays(deltaMillis);
        Long hours = TimeUnit.MILLISECONDS.toHours(deltaMillis) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(deltaMillis));
        Long minutes = TimeUnit.MILLISECONDS.toMinutes(deltaMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(deltaMillis));
        Long seconds = TimeUnit.MILLISECONDS.toSeconds(deltaMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(deltaMillis));

        StringBuilder duration = new StringBuilder();
        // The days part appears only once a full day has passed. So 3661000 ms renders as 01 hrs :
        // 01 min : 01 sec, and 90061000 ms as 1 days : 01 hrs : 01 min : 01 sec.
        if (days > 0) {
            duration.append(String.format("%d days", days)).append(" : ");
        }
        duration.append(String.format("%02d hrs", hours))
                .append(" : ")
                .append(String.format("%02d min", minutes))
                .append(" : ")
                .append(String.format("%02d sec", seconds));

        return duration.toString();
    }

    /**
     * Returns the approximate duration info as a JSON object.
     *
     * @param startTime
     * @param endTime
     * @return
     * @throws JSONException
     */
    public static JSONObject getDefaultDuration(Long startTime, Long endTime) throws JSONException {
        JSONObject response = new JSONObject();
        // A null endTime means the activity is still open. DURATION then holds the elapsed
        // milliseconds up to now as a number, not a formatted string, and a start in the future
        // gives -. A closed activity gets the formatted string from getDefaultDurationString.
        if (endTime == null) {
            Long currentTime = System.currentTimeMillis();
            if (currentTime > startTime) {
                response.put("DURATION", System.currentTimeMillis() - startTime);
            } else {
                response.put("DURATION", "-");
            }
        } else {
            response.put("DURATION", getDefaultDurationString(startTime, endTime));
        }
        return response;
    }

    /**
     * Builds a new mutable set on every call, holding ERROR, FAILURE, WARNING and OTHERS, so one
     * caller's changes do not reach another.
     */
    public static Set<WindowsLogSeverityConstants> getDefaultSeverities() {
        Set<WindowsLogSeverityConstants> list = new HashSet<>();
        list.add(WindowsLogSeverityConstants.ERROR);
        list.add(WindowsLogSeverityConstants.FAILURE);
        list.add(WindowsLogSeverityConstants.WARNING);
        list.add(WindowsLogSeverityConstants.OTHERS);
        return list;
    }

    /**
     * Converts the time (unix format) to formatted time and date strings.
     *
     * @param time
     * @param timeZone
     * @return
     */
    public static Map.Entry<String, String> convertUnixTimeToDateTime(Long time, TimeZone timeZone) {
        // The date and time patterns come from DateFormatUtil's configured formats under the keys
        // date and time. Both formatters are created per call and set to the given zone before
        // use.
        JSONObject dateTimeFormat = DateFormatUtil.getDateAndTimeFormats();
        SimpleDateFormat dateFormat = null;
        SimpleDateFormat timeFormat = null;
        dateFormat = new SimpleDateFormat(dateTimeFormat.optString("date", null));
        timeFormat = new SimpleDateFormat(dateTimeFormat.optString("time", null));
        dateFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);

        Date dateTime = new Date(time);
        // The entry's key is the formatted time and its value the formatted date, so callers must
        // read getKey as the time part.
        return new AbstractMap.SimpleEntry(timeFormat.format(dateTime), dateFormat.format(dateTime));
    }

    /**
     * Returns the indexed document for the given index ID and doc ID
     *
     * @param indexID
     * @param docID
     * @param timePack
     * @return
     */
    public static Map<String, Object> getIndexedDoc(Long indexID, String docID, TimePack timePack) throws DataAccessException {
        // The index ID is first resolved to its INDEX_NAME through NoSqlIndexDetails.
        // CorrNosqlIndexHandler then reads the document from that index within the time pack.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NoSqlIndexDetails"));
        selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexDetails", "INDEX_ID"));
        selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexDetails", "INDEX_NAME"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("NoSqlIndexDetails", "INDEX_ID"), indexID, 0));

        String indexName = (String) PersistenceDBUtil.getPersistence().get(selectQuery).getFirstValue("NoSqlIndexDetails", "INDEX_NAME");
        return CorrNosqlIndexHandler.getIndexedDocInfo(indexName, docID, timePack);
    }

    /**
     * Extracts the info from the JSONArray
     *
     * @param sArray
     * @return
     * @throws JSONException
     */
    public static Set<WindowsLogSeverityConstants> convertJSONArrayToSeveritySet(JSONArray sArray) throws JSONException, BaseStatusCode {
        // A null array yields an empty set. Each integer is mapped through
        // WindowsLogSeverityConstants.getType, and repeated values collapse into one entry.
        Set<WindowsLogSeverityConstants> excludedSeverities = new HashSet<>();
        if (sArray != null) {
            for (int i = 0; i < sArray.length(); i++) {
                excludedSeverities.add(WindowsLogSeverityConstants.getType(sArray.getInt(i)));
            }
        }
        return excludedSeverities;
    }

    /**
     * Resolves and returns the map based on the data from provided array
     *
     * @param array
     * @return
     */
    public static Map<String, Map.Entry<String, Long>> resolveRequestToMap(JSONArray array) {
        // Builds a map from indexed field name to a pair of (search value, action config ID). Only
        // entries whose VALUE is a non-empty String are used. A failure at any step is logged at
        // INFO and the entries collected so far are returned.
        Map<String, Map.Entry<String, Long>> response = new HashMap<>();
        try {
            // FIELD_CONFIG_ID vs (field value, action config ID)
            Map<Long, Map.Entry<String, Long>> fieldVal = new HashMap<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject critEntry = array.getJSONObject(i);
                Object value = critEntry.get("VALUE");
                if (value != null && value instanceof String) {
                    String val = value.toString();
                    String id = critEntry.optString("ID", null);
                    if (!val.isEmpty()) {
                        // A numeric ID names an ActivityFieldConstants value and is resolved
                        // straight to its indexed field name, with no action config ID.
                        if (NumberUtils.isNumber(id)) {
                            String fieldIndexName = ActivityFieldConstants.getResolvedField(ActivityFieldConstants.get(Integer.parseInt(id)));
                            response.put(fieldIndexName, new AbstractMap.SimpleEntry(val, null));
                        } else if (id.contains("_Field")) {
                            String[] data = StringUtils.substringsBetween(id, "_", "_");
                            Long fieldKey = Long.parseLong(data[2]);
                            Long actionConfigID = Long.parseLong(data[1]);
                            fieldVal.put(fieldKey, new AbstractMap.SimpleEntry(val, actionConfigID));
                        } else if (id.contains("_Index")) {
                            String fieldIndexName = id.split("_Index")[0];
                            response.put(fieldIndexName, new AbstractMap.SimpleEntry(val, null));
                        }
                    }
                }
            }
            // When no _Field entries were seen, the database query below is skipped.
            if (fieldVal.isEmpty()) {
                return response;
            }

            // Each field config ID is mapped to its condition field through CorrActionCondnFields,
            // and that field's FIELD_INDEX_NAME becomes the key in the response. A name already
            // set by the numeric or _Index branches is overwritten at this step.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrActionCondnFields"));
            selectQuery.addJoin(new Join("CorrActionCondnFields", "NoSqlIndexFields", new String[]{"CONDN_FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "CONDN_FIELD_ID"));
            selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_ID"));
            selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"), fieldVal.keySet().toArray(), 8));

            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows("CorrActionCondnFields");
            while (iterator.hasNext()) {
                Row condnField = (Row) iterator.next();
                Long fieldConfigID = (Long) condnField.get("FIELD_CONFIG_ID");
                // The NoSqlIndexFields row is looked up inside the fetched DataObject by the
                // condition field ID, so each config row finds its own joined field row.
                Row indexField = dataObject.getRow("NoSqlIndexFields", new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), condnField.get("CONDN_FIELD_ID"), 0));
                String fieldIndexName = (String) indexField.get("FIELD_INDEX_NAME");
                response.put(fieldIndexName, fieldVal.get(fieldConfigID));
            }
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Error occurred during field resolving {0}", exp);
        }

        return response;
    }

    /**
     * Returns the provider name based on the provider ID.
     *
     * @param providerID
     * @return
     * @throws DataAccessException
     */
    public static String getProviderName(Long providerID) throws DataAccessException {
        // Returns null when no provider has the ID. System-generated names are translated through
        // ProductBundle's getString without a caller locale.
        String providerName = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "IS_SYSTEMGENERATED"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"), providerID, 0));

        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
        Row row = dataObject.getFirstRow("ActivityRuleProviders");
        if (row != null) {
            String name = (String) row.get("DISPLAY_NAME");
            boolean isSystemGen = (boolean) row.get("IS_SYSTEMGENERATED");
            if (isSystemGen) {
                providerName = ProductBundle.getInstance().getString(name);
            } else {
                providerName = name;
            }
        }
        return providerName;
    }

    /**
     * Returns the default search filter for windows indexed logs
     *
     * @return
     */
    public static BoolQueryBuilder getDefaultWinSearchFilterQuery() {
        // The five ActivityConstants event IDs that the two filter branches below test, passed to
        // the helpers as one array.
        Object notedEvents[] = {
            ActivityConstants.EVENT_OBJECT_REQUEST_HANDLE,
            ActivityConstants.EVENT_OBJECT_HANDLE_CLOSED,
            ActivityConstants.EVENT_OBJECT_DELETED,
            ActivityConstants.EVENT_ACTION_PERFORMED_ON_OBJECT,
            ActivityConstants.EVENT_OBJECT_ACCESS
        };

        // A document passes if either should branch matches. The first combines the helper's
        // equals filter on EVENTID for these events with an existing ACCESSES field and HOSTTYPE
        // windows. The second is the helper's not-equals filter for the same events.
        BoolQueryBuilder parent = QueryBuilders.boolQuery();
        BoolQueryBuilder queryBuilder = NoSqlSearchFilterHelper.takeIfExistsAndEquals("EVENTID", notedEvents);
        queryBuilder.must(QueryBuilders.existsQuery("ACCESSES"));
        queryBuilder.must(QueryBuilders.termQuery("HOSTTYPE", "windows"));
        // Requires at least one of that builder's should clauses to match, in addition to its must
        // clauses.
        queryBuilder.minimumNumberShouldMatch(1);

        parent.should(queryBuilder);
        parent.should(NoSqlSearchFilterHelper.takeIfExistsAndNotEquals("EVENTID", notedEvents));
        return parent;
    }

    /**
     * Returns the default search filter for unix indexed logs
     *
     * @return
     */
    public static BoolQueryBuilder getDefaultUnixSearchFilterQuery() {
        // Unix logs are selected by HOSTTYPE unix alone, with no event filter.
        BoolQueryBuilder parent = QueryBuilders.boolQuery();
        parent.must(QueryBuilders.termQuery("HOSTTYPE", "unix"));
        return parent;
    }

    /**
     * Returns the list of profiles in the format of <ID, NAME>
     *
     * @param locale
     * @return
     */
    public static JSONArray getActivityProfiles(Locale locale) {
        // Returns each profile as ID and translated NAME, in the order the DataObject gives them.
        // Any error is logged at FINE and the profiles gathered so far are returned.
        JSONArray profiles = new JSONArray();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityMonitorProfile"));
            selectQuery.addSelectColumn(Column.getColumn("ActivityMonitorProfile", "PROFILE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ActivityMonitorProfile", "DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ActivityMonitorProfile", "IS_SYSTEMGENERATED"));
            DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);

            Iterator profileIterator = dobj.getRows("ActivityMonitorProfile");

            while (profileIterator.hasNext()) {
                Row row = (Row) profileIterator.next();
                String profileName = ((boolean) row.get("IS_SYSTEMGENERATED")) ? ProductBundle.getInstance().getString(locale, (String) row.get("DISPLAY_NAME")) : (String) row.get("DISPLAY_NAME");
                JSONObject entry = new JSONObject();
                entry.put("ID", row.get("PROFILE_ID"));
                entry.put("NAME", profileName);
                profiles.put(entry);
            }

        } catch (Exception exp) {
            LOGGER.log(Level.FINE, "Exception during getting activity profiles = {0}", exp);
        }
        return profiles;
    }

    /**
     * Resolves the rule to a provider and the provider to a profile through ActivityConfigMapping,
     * then reads the cached provider info from ActivityProfileContainer. A null result is logged
     * and still returned, so callers must handle it.
     */
    public static ActivityProviderInfo getProviderInfoByRuleID(Long ruleID) {
        Long providerID = ActivityConfigMapping.get().getProviderFromRule(ruleID);
        Long profileID = ActivityConfigMapping.get().getProfileID(providerID);
        ActivityProviderInfo providerInfo = ActivityProfileContainer.get().getProviderInfo(profileID, providerID);
        if (providerInfo == null) {
            LOGGER.log(Level.WARNING, "Could not find any matching provider for the given rule {0}", ruleID);
        }
        return providerInfo;
    }

    /**
     * Same lookup as getProviderInfoByRuleID but starting from the provider ID, and a miss is not
     * logged.
     */
    public static ActivityProviderInfo getProviderInfo(Long providerID) {
        return ActivityProfileContainer.get().getProviderInfo(ActivityConfigMapping.get().getProfileID(providerID), providerID);
    }

    /**
     * Returns the listener helper through the provider info
     *
     * @param providerInfo
     * @return
     */
    public static ListenerHelper getListener(ActivityProviderInfo providerInfo) {
        // Type 1 providers get WinListenerHelper; every other type, including 2, gets
        // DefaultListenerHelper.
        if (providerInfo.getType() == 1) {
            return WinListenerHelper.getInstance();
        }
        return DefaultListenerHelper.getInstance();
    }

    /**
     * Returns all activity provider related information configured.
     *
     * @param providerID
     * @return
     */
    public static JSONObject getConfiguredActivityProvider(Long providerID, Locale locale, Long userID) {
        // Builds a JSON with the INITIATOR and TERMINATOR rule configurations, the SHARED_FIELDS
        // pairs and PROVIDER_INFO. All the work is inside one try and the keys are put only at the
        // end. A missing initiator or terminator row, or any lookup error, therefore leaves the
        // response with no keys and only a FINE log.
        JSONObject response = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
        selectQuery.addJoin(new Join("ActivityRuleProviders", "ActivityInitiatorInfo", new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, 1));
        selectQuery.addJoin(new Join("ActivityRuleProviders", "ActivityTerminatorInfo", new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, 1));
        selectQuery.addJoin(new Join("ActivityRuleProviders", "ActivityRuleLinkedFields", new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, 1));
        // NoSqlIndexFields is joined twice under the INIT and TERN aliases, so the initiator field
        // and the terminator field of each linked pair can be read separately.
        selectQuery.addJoin(new Join(Table.getTable("ActivityRuleLinkedFields", "ActivityRuleLinkedFields"), Table.getTable("NoSqlIndexFields", "NoSqlIndexFields_INIT"), new String[]{"INIT_FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
        selectQuery.addJoin(new Join(Table.getTable("ActivityRuleLinkedFields", "ActivityRuleLinkedFields"), Table.getTable("NoSqlIndexFields", "NoSqlIndexFields_TERN"), new String[]{"TERM_FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityInitiatorInfo", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityTerminatorInfo", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityRuleLinkedFields", "*"));
        selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields_INIT", "*"));
        selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields_TERN", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"), providerID, 0));

        try {
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            Row providerInfo = dataObject.getFirstRow("ActivityRuleProviders");
            Row initInfo = dataObject.getFirstRow("ActivityInitiatorInfo");
            Row termInfo = dataObject.getFirstRow("ActivityTerminatorInfo");

            // The initiator and the terminator each point to a correlation rule. Its full
            // configuration comes from CorrelationUtil and is extended with the primary action ID
            // stored on the initiator or terminator row.
            Long initRuleID = (Long) initInfo.get("RULE_ID");
            Long termRuleID = (Long) termInfo.get("RULE_ID");

            JSONObject initRuleData = CorrelationUtil.getConfiguredCorrelationRule(initRuleID, locale, userID);
            JSONObject endRuleData = CorrelationUtil.getConfiguredCorrelationRule(termRuleID, locale, userID);

            initRuleData.put("PRIMARY_ACTION_CONFIG_ID", initInfo.get("PRIMARY_ACTIONID"));
            endRuleData.put("PRIMARY_ACTION_CONFIG_ID", termInfo.get("PRIMARY_ACTIONID"));

            JSONObject providerData = new JSONObject();
            JSONObject profileData = new JSONObject();
            profileData.put("ID", providerInfo.get("PROFILE_ID"));
            providerData.put("PROFILE", profileData);
            boolean isSystemGenerated = (boolean) providerInfo.get("IS_SYSTEMGENERATED");
            String displayName = isSystemGenerated ? ProductBundle.getInstance().getString(locale, (String) providerInfo.get("DISPLAY_NAME")) : (String) providerInfo.get("DISPLAY_NAME");
            String description = isSystemGenerated ? ProductBundle.getInstance().getString(locale, (String) providerInfo.get("DESCRIPTION")) : (String) providerInfo.get("DESCRIPTION");
            providerData.put("DISPLAY_NAME", displayName);
            providerData.put("DESCRIPTION", description);
            providerData.put("PROVIDER_ID", providerID);

            JSONArray sharedFieldData = new JSONArray();
            Iterator iterator = dataObject.getRows("ActivityRuleLinkedFields");
            while (iterator.hasNext()) {
                Row linkedField = (Row) iterator.next();
                JSONObject entry = new JSONObject();

                // Each linked field pairs an initiator field with a terminator field. Their
                // display names are read from the matching alias rows and always passed through
                // ProductBundle, so FIELD_DISPLAY_NAME is treated as a resource key here.
                Long initFieldID = (Long) linkedField.get("INIT_FIELD_ID");
                Long termFieldID = (Long) linkedField.get("TERM_FIELD_ID");

                entry.put("INIT_FIELD_ID", initFieldID);
                entry.put("TERM_FIELD_ID", termFieldID);

                Criteria criteria = new Criteria(Column.getColumn("NoSqlIndexFields_INIT", "FIELD_ID"), initFieldID, 0);
                String fieldName = (String) dataObject.getValue("NoSqlIndexFields_INIT", "FIELD_DISPLAY_NAME", criteria);
                entry.put("INIT_FIELD_NAME", ProductBundle.getInstance().getString(locale, fieldName));

                criteria = new Criteria(Column.getColumn("NoSqlIndexFields_TERN", "FIELD_ID"), termFieldID, 0);
                fieldName = (String) dataObject.getValue("NoSqlIndexFields_TERN", "FIELD_DISPLAY_NAME", criteria);
                entry.put("TERM_FIELD_NAME", ProductBundle.getInstance().getString(locale, fieldName));

                sharedFieldData.put(entry);
            }

            response.put("INITIATOR", initRuleData);
            response.put("TERMINATOR", endRuleData);
            response.put("SHARED_FIELDS", sharedFieldData);
            response.put("PROVIDER_INFO", providerData);
        } catch (Exception exp) {
            LOGGER.log(Level.FINE, "Exception during fetching activity provider data = {0}", exp);
        }
        return response;
    }

    /**
     * Returns the list of enabled rules used by activity monitoring
     *
     * @return
     */
    public static Set<Long> getActEnabledRules() {
        // Union of the enabled rule sets of initiators, terminators and breakers, copied into a
        // new set so that a rule used by more than one of them appears once.
        Set<Long> activityDepRules = new HashSet<>();

        activityDepRules.addAll(ActivityInitiator.getEnabledRuleSet());
        activityDepRules.addAll(ActivityTerminator.getEnabledRuleSet());
        activityDepRules.addAll(ActivityBreaker.getEnabledRuleSet());

        return activityDepRules;
    }

    /**
     * Creates/Updates the schedule config
     *
     * @param request
     * @param userID
     * @throws Exception
     */
    public static void addUpdateSchedule(JSONObject request, Long userID, Locale locale) throws Exception {
        try {
            String exportHandlerClass = ActivityExportSchedule.class.getCanonicalName();
            // TABLE_NAME is written into the caller's own request first, so the request is changed
            // even when the call later fails.
            request.put("TABLE_NAME", "SESSION_ACTIVITY_HISTORY");
            // CREATE needs a PROVIDER_ID that resolves to cached provider info; its rule ID is
            // passed to configureSchedule, and an unknown provider raises 16385. Other operations
            // pass a null rule ID. Both paths store the schedule criteria for the returned export
            // ID.
            if (request.optString("OPERATION", null).equals("CREATE")) {
                Long providerID = request.getLong("PROVIDER_ID");
                ActivityProviderInfo providerInfo = ActivityUtil.getProviderInfo(providerID);
                if (providerInfo == null) {
                    throw BaseStatusCode.getBaseStatusCode(16385);
                }
                Long ruleID = providerInfo.getRuleID();
                Long exportID = CorrelationUtil.configureSchedule(request, userID, 2, ruleID, exportHandlerClass, locale);
                TableScheduleUtil.addScheduleCriteria(exportID, request);
            } else {
                Long exportID = CorrelationUtil.configureSchedule(request, userID, 2, null, exportHandlerClass, locale);
                TableScheduleUtil.addScheduleCriteria(exportID, request);
            }
        } catch (BaseStatusCode bsc) {
            throw bsc;
        } catch (Exception exp) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Returns the indexed field name corresponding to the given activity
     * provider id
     *
     * @param providerID
     * @return
     */
    public static String getProviderIndexFieldName(Long providerID) {
        // Builds the index field that holds a provider's history ID on a log document, so provider
        // 42 gives ACTDATA_42.
        return String.format("ACTDATA_%d", providerID);
    }

    /**
     * Returns the indexed field name corresponding to the action config id
     *
     * @param providerID
     * @return
     */
    public static String getActionConfigIndexFieldName(Long providerID) {
        // Keyed by the same provider ID as getProviderIndexFieldName, so provider 42 gives
        // ACTION_42. getDefaultIndexUpdateData stores the action config ID in this field.
        return String.format("ACTION_%d", providerID);
    }

    /**
     * Returns the index update data
     *
     * @param updateRequest
     * @return
     */
    public static Map<String, Object> getDefaultIndexUpdateData(IndexUpdateRequest updateRequest) {
        // Produces the two fields that link a log document to an activity: ACTDATA_<provider>
        // holds the history ID and ACTION_<provider> holds the action config ID.
        Map<String, Object> paramMap = new HashMap<>();

        paramMap.put(ActivityUtil.getProviderIndexFieldName(updateRequest.getProviderID()), updateRequest.getHistoryID());
        paramMap.put(ActivityUtil.getActionConfigIndexFieldName(updateRequest.getProviderID()), updateRequest.getActionConfigID());
        return paramMap;
    }

    /**
     * Returns the index update data
     *
     * @param providerID
     * @param histID
     * @param actionConfigID
     * @return
     */
    public static Map<String, Object> getDefaultIndexUpdateData(Long providerID, String histID, Long actionConfigID) {
        // Same two fields as the request-based overload, built from explicit values; a null histID
        // or actionConfigID is stored as a null map value.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put(ActivityUtil.getProviderIndexFieldName(providerID), histID);
        paramMap.put(ActivityUtil.getActionConfigIndexFieldName(providerID), actionConfigID);
        return paramMap;
    }

    /**
     * Updates the index records based on the request
     *
     * @param updateRequests
     */
    public static void updateNoSqlRecords(List<IndexUpdateRequest> updateRequests) {
        // Requests are applied one at a time. updateIndexedLog swallows errors, so a failure on
        // one document does not stop the rest and is not reported to the caller.
        for (IndexUpdateRequest updateRequest : updateRequests) {
            ActivityUtil.updateIndexedLog(updateRequest.fetchIndexFields(), updateRequest.getDocID(), updateRequest.getIndexName());
        }
    }

    /**
     * Used to perform post application add operations
     */
    public static void postPMPApplicationAddCall() {
        // Acts only while the type 2 providers are hidden: it first makes them visible and then
        // enables the first of them. Errors are logged and not rethrown.
        try {
            if (!ActivityUtil.getVisibilityForActivityProviders(2)) {
                ActivityUtil.changeVisibilityForActivityProviders(2, true);
                ActivityUtil.enableActivityProviders(2);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Error occurred during enabling PMP specific rules.{0}", exp);
        }
    }

    /**
     * Returns the visibility of activity providers. Returns true when no
     * entries exist for the given type
     *
     * @param providerType
     * @return
     * @throws DataAccessException
     */
    public static boolean getVisibilityForActivityProviders(int providerType) throws DataAccessException {
        // The result reflects only the first row of the given type, even when several providers
        // have that type. No rows at all counts as visible.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
        query.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"));
        query.addSelectColumn(Column.getColumn("ActivityRuleProviders", "TYPE"));
        query.addSelectColumn(Column.getColumn("ActivityRuleProviders", "VISIBILITY"));
        query.setCriteria(new Criteria(Column.getColumn("ActivityRuleProviders", "TYPE"), providerType, 0));
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
        if (!dataObject.isEmpty()) {
            return (boolean) dataObject.getFirstRow("ActivityRuleProviders").get("VISIBILITY");
        }
        return true;
    }

    /**
     * Changes the visibility of activity providers
     *
     * @param providerType
     * @param visibility
     * @throws DataAccessException
     */
    public static void changeVisibilityForActivityProviders(int providerType, boolean visibility) throws DataAccessException {
        // Only rows of the given type whose VISIBILITY currently holds the opposite value are
        // updated, so rows that already have the target value are not rewritten.
        Criteria criteria = new Criteria(Column.getColumn("ActivityRuleProviders", "TYPE"), providerType, 0).and(new Criteria(Column.getColumn("ActivityRuleProviders", "VISIBILITY"), !visibility, 0));
        UpdateQuery updateQuery = new UpdateQueryImpl("ActivityRuleProviders");
        updateQuery.setUpdateColumn("VISIBILITY", visibility);
        updateQuery.setCriteria(criteria);
        PersistenceDBUtil.getPersistence().update(updateQuery);
    }

    /**
     * Enables the activity providers for the corresponding provider type
     *
     * @param providerType
     * @throws DataAccessException
     */
    public static void enableActivityProviders(int providerType) throws DataAccessException, BaseStatusCode {
        // Reads the providers of the given type, but only the first row is checked. If its STATUS
        // is not 1, it is enabled through ActivityConfigHandler using the product bundle's locale,
        // and other rows of the same type are left as they are.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
        query.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"));
        query.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROFILE_ID"));
        query.addSelectColumn(Column.getColumn("ActivityRuleProviders", "TYPE"));
        query.addSelectColumn(Column.getColumn("ActivityRuleProviders", "STATUS"));
        query.setCriteria(new Criteria(Column.getColumn("ActivityRuleProviders", "TYPE"), providerType, 0));
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
        if (!dataObject.isEmpty()) {
            Row pmpProviderRow = dataObject.getFirstRow("ActivityRuleProviders");

            Long ruleStatus = (Long) pmpProviderRow.get("STATUS");
            if (ruleStatus != 1) { // if the rule is not enabled
                Map<Long, List<Long>> activities = new HashMap<>();
                // enableDisableProviders takes a map from profile ID to provider IDs; here the map
                // holds one provider under its own profile.
                activities.put((Long) pmpProviderRow.get("PROFILE_ID"), Arrays.asList((Long) pmpProviderRow.get("PROVIDER_ID")));
                ActivityConfigHandler.enableDisableProviders(activities, CorrelationStatus.ENABLE, ProductBundle.getInstance().getBundle().getLocale());
            }
        }
    }

    /**
     * Returns the provider name based on the rule ID.
     *
     * @param ruleID
     * @return
     * @throws DataAccessException
     */
    public static String getProviderNameFromRule(Long ruleID) throws DataAccessException {
        // Same as getProviderName but filtered on RULE_ID. If several providers share the rule,
        // the first row returned is used; null is returned when none match.
        String providerName = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "IS_SYSTEMGENERATED"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ActivityRuleProviders", "RULE_ID"), ruleID, 0));

        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
        Row row = dataObject.getFirstRow("ActivityRuleProviders");
        if (row != null) {
            String name = (String) row.get("DISPLAY_NAME");
            boolean isSystemGen = (boolean) row.get("IS_SYSTEMGENERATED");
            if (isSystemGen) {
                providerName = ProductBundle.getInstance().getString(name);
            } else {
                providerName = name;
            }
        }
        return providerName;
    }

    public static CorrelationStatus getProviderStatus(Long providerID) throws DataAccessException {
        // Reads the stored STATUS of the first matching row and converts it through
        // CorrelationStatus.getStatus. Any exception, such as one from a missing provider, is
        // logged and answered with ENABLE instead of being thrown.
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
            selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "STATUS"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"), providerID, 0));
            Long status = (Long) PersistenceDBUtil.getPersistence().get(selectQuery).getFirstValue("ActivityRuleProviders", "STATUS");
            return CorrelationStatus.getStatus(status);
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Error occurred during resolving activity status for provider {0}. Exception = {1}", new Object[]{providerID, exp});
            return CorrelationStatus.ENABLE;
        }
    }

    /**
     * Returns the secondary log ON ID linked with the given primary log ON ID.
     *
     * @param historyID
     * @return
     */
    public static String getLinkedLogonID(String historyID) {
        try {
            // Searches every corr_ index for the ActivityHistory document whose PRIMARY_HISTORY_ID
            // matches the given ID, fetching only two fields. The SECONDARY_LOGON_ID of the first
            // hit is returned; no hit, or any error, gives null.
            Client client = Node.getClient();
            HashSet<String> corrIndicesSet = ElasticUtils.getIndicesSet(client, "corr_");
            SearchResponse response = client.prepareSearch(corrIndicesSet.toArray(new String[corrIndicesSet.size()])).setFetchSource(new String[]{"HISTORY_ID", "SECONDARY_LOGON_ID"}, null).setQuery(
                    new BoolQueryBuilder()
                            .must(QueryBuilders.matchQuery("PRIMARY_HISTORY_ID", historyID))
                            .must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"))
            ).execute().get();
            if (response.getHits().totalHits <= 0) {
                return null;
            } else {
                return (String) response.getHits().getAt(0).getSource().get("SECONDARY_LOGON_ID");
            }
        } catch (Exception exp) {
            LOGGER.log(Level.FINE, "Error occurred during preparing rule criteria {0}", exp.getMessage());
        }
        return null;
    }

    /**
     * API to return Activity Rule Overview Information
     *
     * @param time
     * @param range
     * @return
     */
    public static Map<Long, JSONObject> getOverviewData(TimePack time, Range range, Locale locale, boolean sortAscending, Long userID) {
        // Gathers the provider IDs open to the user and counts primary ActivityHistory documents
        // per provider within the window. It returns a map from provider ID to a JSON with HITS
        // and names. The LinkedHashMap keeps the bucket order of the terms aggregation, which
        // sorts by document count.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
        String[] userSpecificOmittedRules = CorrelationUtil.getUserSpecificOmittedRules(userID);
        // When the user has an omitted-rule list, a condition built from it on RULE_ID becomes the
        // provider query's only criteria; otherwise every provider ID is used.
        if (userSpecificOmittedRules != null) {
            Criteria criteria = new Criteria(Column.getColumn("ActivityRuleProviders", "RULE_ID"), userSpecificOmittedRules, 9);
            query.setCriteria(criteria);
        }
        query.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"));
        ArrayList<Long> rulesList = new ArrayList<Long>();
        try {
            DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
            Iterator<Row> rules = dobj.getRows("ActivityRuleProviders");
            while (rules.hasNext()) {
                Row rule = rules.next();
                rulesList.add((Long) rule.get("PROVIDER_ID"));
            }
        } catch (Exception ex) {
            // If the provider read fails, the list keeps what was read so far and the search still
            // runs with it.
            ex.printStackTrace();
        }
        Long startTime = time.getStartTimeInLong();
        Long endTime = time.getEndTimeInLong();
        Client client = Node.getClient();
        QueryBuilder queryBuilder = new BoolQueryBuilder()
                .must(QueryBuilders.termsQuery("PROVIDER_ID", rulesList))
                .must(QueryBuilders.matchQuery("IS_PRIMARY", true))
                .must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"));

        // When session filtering is on, the base query and the exclusion from
        // getPMPSessionFilteringCriteria are both required under a new bool. If building the
        // exclusion fails, the base query is used without it.
        if (ActivityUtil.filterSessionViaPMP()) {
            try {
                queryBuilder = new BoolQueryBuilder().must(
                        queryBuilder
                ).must(
                        getPMPSessionFilteringCriteria(time)
                );
            } catch (BaseStatusCode baseStatusCode) {
                LOGGER.log(Level.WARNING, "Error while creating PMP session filtering criteria {0}", baseStatusCode.getMessage());
            }
        }

        // Both assignments above give a BoolQueryBuilder, so the cast holds and the range is added
        // to the outermost bool. A null start time leaves the search without a time bound.
        if (startTime != null) {
            ((BoolQueryBuilder) queryBuilder).must(QueryBuilders.rangeQuery("HISTORY_START_TIME").from(startTime).to(endTime));
        }
        
        // getCorrIndicesInTimeRange picks the indices to search. The corr_ indices for the window
        // are unarchived before the search, with times converted from milliseconds to seconds.
        String[] indices = CorrelationUtil.getCorrIndicesInTimeRange(client, time);
        ArchiveManager.unArchiveIndices(client, time.getStartTimeInLong() / 1000,
                time.getEndTimeInLong() / 1000, true, "corr_");

        // The terms aggregation returns at most range.getNumberOfObjects() provider buckets,
        // ordered by count in the requested direction. The request's size and from apply to the
        // hits, not to the buckets.
        SearchResponse response = client.prepareSearch(indices).setQuery(queryBuilder).addAggregation(
                AggregationBuilders.terms("BY_PROVIDER_ID").field("PROVIDER_ID").order(Terms.Order.count(sortAscending)).size(range.getNumberOfObjects())).setSize(range.getNumberOfObjects()).setFrom(range.getStartIndex()
        ).execute().actionGet();
        Aggregations aggregations = response.getAggregations();

        Terms uniqueSuccessRuleIDs = aggregations.get("BY_PROVIDER_ID");
        Map<Long, JSONObject> overviewData = new LinkedHashMap();
        // Bucket keys come back as strings and are parsed to Long. A bucket that fails is printed
        // and left out of the map.
        for (Terms.Bucket uniqueSuccessRuleID : uniqueSuccessRuleIDs.getBuckets()) {
            try {
                JSONObject obj = new JSONObject().put("HITS", uniqueSuccessRuleID.getDocCount());
                overviewData.put(Long.valueOf(uniqueSuccessRuleID.getKeyAsString()), obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // A second query loads names only for the providers that appeared in the buckets,
            // joined to their profiles. Each map entry then gets RULE_NAME, CATEGORY_NAME,
            // IS_SYSTEMGENERATED and IS_WINDOWS_DEFAULT, and providers with no row keep only HITS.
            query = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
            query.setCriteria(new Criteria(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"), overviewData.keySet().toArray(), 8));
            query.addJoin(new Join("ActivityRuleProviders", "ActivityMonitorProfile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1));
            query.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"));
            query.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROFILE_ID"));
            query.addSelectColumn(Column.getColumn("ActivityRuleProviders", "DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("ActivityRuleProviders", "IS_SYSTEMGENERATED"));
            query.addSelectColumn(Column.getColumn("ActivityRuleProviders", "TYPE"));
            query.addSelectColumn(Column.getColumn("ActivityMonitorProfile", "PROFILE_ID"));
            query.addSelectColumn(Column.getColumn("ActivityMonitorProfile", "DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("ActivityMonitorProfile", "IS_SYSTEMGENERATED"));
            DataObject dobj = DBHandler.getPersistenceObject().get(query);
            overviewData.forEach((providerID, obj) -> {
                try {
                    Row row = dobj.getRow("ActivityRuleProviders", new Criteria(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"), providerID, 0));
                    if (row != null) {
                        int type = (int) row.get("TYPE");
                        boolean isSystemGenerated = (boolean) row.get("IS_SYSTEMGENERATED");
                        // Names here are translated through I18N bundles for the locale, not
                        // through ProductBundle as in the other methods.
                        String ruleName = isSystemGenerated ? I18N.getInstance().getBundle(locale).getString((String) row.get("DISPLAY_NAME"))
                                : (String) row.get("DISPLAY_NAME");
                        row = dobj.getRow("ActivityMonitorProfile", new Criteria(Column.getColumn("ActivityMonitorProfile", "PROFILE_ID"), row.get("PROFILE_ID"), 0));
                        String categoryName = ((boolean) row.get("IS_SYSTEMGENERATED")) ? I18N.getInstance().getBundle(locale).getString((String) row.get("DISPLAY_NAME"))
                                : (String) row.get("DISPLAY_NAME");
                        obj.put("RULE_NAME", ruleName);
                        obj.put("CATEGORY_NAME", categoryName);
                        obj.put("IS_SYSTEMGENERATED", isSystemGenerated);
                        obj.put("IS_WINDOWS_DEFAULT", type == 1 || type == 2);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.FINE, "Exception during fetching activity overview data= {0}", ex);
                }
            });
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception during fetching activity overview data= {0}", e.getMessage());
        }

        return overviewData;
    }

    /**
     * Return total activity overview count of overview
     *
     * @param time
     * @param userID
     * @return
     */
    public static long getActivityOverviewTotalCount(TimePack time, Long userID) throws Exception {
        // Repeats the provider and query setup of getOverviewData without the session filter,
        // paging or ordering. It returns how many provider buckets the aggregation produced.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
        String[] userSpecificOmittedRules = CorrelationUtil.getUserSpecificOmittedRules(userID);
        if (userSpecificOmittedRules != null) {
            Criteria criteria = new Criteria(Column.getColumn("ActivityRuleProviders", "RULE_ID"), userSpecificOmittedRules, 9);
            query.setCriteria(criteria);
        }
        query.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"));
        ArrayList<Long> rulesList = new ArrayList<Long>();
        try {
            DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
            Iterator<Row> rules = dobj.getRows("ActivityRuleProviders");
            while (rules.hasNext()) {
                Row rule = rules.next();
                rulesList.add((Long) rule.get("PROVIDER_ID"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Long startTime = time.getStartTimeInLong();
        Long endTime = time.getEndTimeInLong();
        Client client = Node.getClient();
        QueryBuilder queryBuilder = new BoolQueryBuilder()
                .must(QueryBuilders.termsQuery("PROVIDER_ID", rulesList))
                .must(QueryBuilders.matchQuery("IS_PRIMARY", true))
                .must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"));
        if (startTime != null) {
            ((BoolQueryBuilder) queryBuilder).must(QueryBuilders.rangeQuery("HISTORY_START_TIME").from(startTime).to(endTime));
        }
        String[] indices = CorrelationUtil.getCorrIndicesInTimeRange(client, time);
        ArchiveManager.unArchiveIndices(client, time.getStartTimeInLong() / 1000,
                time.getEndTimeInLong() / 1000, true, "corr_");

        SearchResponse response = client.prepareSearch(indices).setQuery(queryBuilder).addAggregation(
                AggregationBuilders.terms("BY_PROVIDER_ID").field("PROVIDER_ID")).execute().actionGet();
        Aggregations aggregations = response.getAggregations();

        Terms uniqueSuccessRuleIDs = aggregations.get("BY_PROVIDER_ID");

        return uniqueSuccessRuleIDs.getBuckets().size();
    }

    /**
     * Provides the corresponding unix severity
     *
     * @param sev
     * @return
     */
    public static Set<SyslogSeverityConstants> getUnixSeverityFromWinSeverity(WindowsLogSeverityConstants sev) {
        // ERROR and WARNING map to the syslog severity of the same name, FAILURE maps to ALERT,
        // and every other value maps to OTHERS. Each result is an immutable one-element set.
        switch (sev) {
            case ERROR:
                return ImmutableSet.of(SyslogSeverityConstants.ERROR);
            case WARNING:
                return ImmutableSet.of(SyslogSeverityConstants.WARNING);
            case FAILURE:
                return ImmutableSet.of(SyslogSeverityConstants.ALERT);
            default:
                return ImmutableSet.of(SyslogSeverityConstants.OTHERS);
        }
    }

    /**
     * Updates the active session status to interrupted
     *
     * @param providerIDs
     */
    public static void updateActiveSessionsToInterrupted(Long providerIDs[]) {
        // Across all corr_ indices, an update-by-query script rewrites STATUS to INTERRUPTED on
        // the ActivityHistory documents of the given providers that are INITIATED or LOCKED. The
        // response is not inspected and errors are only logged.
        try {
            Client client = Node.getClient();
            HashSet<String> corrIndicesSet = ElasticUtils.getIndicesSet(client, "corr_");
            UpdateByQueryRequestBuilder updateByQuery = new UpdateByQueryRequestBuilder(client, UpdateByQueryAction.INSTANCE);
            BulkByScrollResponse response = updateByQuery
                    .source(corrIndicesSet.toArray(new String[corrIndicesSet.size()]))
                    .filter(
                            new BoolQueryBuilder()
                                    .must(QueryBuilders.termsQuery("PROVIDER_ID", providerIDs))
                                    .must(QueryBuilders.termsQuery("STATUS", new long[]{ActivityStatus.INITIATED.getValue(), ActivityStatus.LOCKED.getValue()}))
                                    .must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"))

                    )
                    .script(new Script("ctx._source.STATUS = " + ActivityStatus.INTERRUPTED.getValue()))
                    .get();
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Error occurred during updating session status to interrupted {0}", exp.getMessage());
        }
    }

    /**
     * Resolves the omit field from the given unique ID. The sample unique ID is
     * as follows in the format for e.g. "FIELD_11", where 11 is the ID of the
     * field {@link ActivityFieldConstants}
     *
     * @param uniqueID
     * @return
     */
    public static ActivityFieldConstants getOmitField(String uniqueID) {
        // The first FIELD_ followed by digits anywhere in the ID is used, so FIELD_11 yields
        // ActivityFieldConstants.get(11). No match gives null. A failure, such as a number too
        // large for int, is logged and also gives null.
        ActivityFieldConstants omitField = null;
        try {
            String regex = "FIELD_(\\d+)";
            Matcher matcher = Pattern.compile(regex).matcher(uniqueID);
            if (matcher.find()) {
                omitField = ActivityFieldConstants.get(Integer.parseInt(matcher.group(1)));
            }
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Invalid table unique-id {0}", uniqueID);
        }
        return omitField;
    }

    /**
     * Determines whether the given field should be omitted.
     *
     * @param omitField
     * @param displayName
     * @return
     */
    public static boolean shouldOmitField(ActivityFieldConstants omitField, String displayName) {
        // Only USERNAME and HOSTNAME can cause an omission, and only when the display name equals
        // that constant's own display name. Any other field, or a null argument, returns false.
        if (omitField == null || displayName == null) {
            return false;
        }
        if (omitField == ActivityFieldConstants.USERNAME) {
            if (displayName.equals(ActivityFieldConstants.getDisplayName(ActivityFieldConstants.USERNAME))) {
                return true;
            }
        } else if (omitField == ActivityFieldConstants.HOSTNAME) {
            if (displayName.equals(ActivityFieldConstants.getDisplayName(ActivityFieldConstants.HOSTNAME))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the rule id of the corresponding provider
     *
     * @param providerID
     * @return
     */
    public static Long getRuleIDForProvider(Long providerID) {
        // A failed lookup is logged at INFO and null is returned.
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
            selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "RULE_ID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"), providerID, 0));
            return (Long) PersistenceDBUtil.getPersistence().get(selectQuery).getFirstValue("ActivityRuleProviders", "RULE_ID");
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Error occurred during resolving provider id to rule id {0}", exp.getMessage());
        }
        return null;
    }

    /**
     * Returns the name of the activity for the given request.
     *
     * @param request
     * @return
     */
    public static String getActivityNameForRequest(JSONObject request) throws JSONException, DataAccessException {
        // Starts from the provider name. When the request's CUSTOM_STRUCTURE has a UNIQUE_ID
        // naming USERNAME or HOSTNAME, it appends that field's value found in SEARCH_DATA.
        Long providerID = request.getLong("PROVIDER_ID");
        String providerName = ActivityUtil.getProviderName(providerID);
        try {

            ActivityFieldConstants field = null;
            if (request.has("CUSTOM_STRUCTURE") && request.getJSONObject("CUSTOM_STRUCTURE").has("UNIQUE_ID")) {
                field = ActivityUtil.getOmitField(request.getJSONObject("CUSTOM_STRUCTURE").optString("UNIQUE_ID", null));
            }
            String fieldDisplayName = null;
            if (field == null) {
                return providerName;
            } else if (field == ActivityFieldConstants.USERNAME) {
                // Field labels are translated with the server locale, not the caller's.
                fieldDisplayName = ProductBundle.getInstance().getString(ResourceBundleMgr.getInstance().getServerLocale(), ActivityFieldConstants.getDisplayName(ActivityFieldConstants.USERNAME));
            } else if (field == ActivityFieldConstants.HOSTNAME) {
                fieldDisplayName = ProductBundle.getInstance().getString(ResourceBundleMgr.getInstance().getServerLocale(), ActivityFieldConstants.getDisplayName(ActivityFieldConstants.HOSTNAME));
            } else {
                return providerName;
            }
            JSONArray jsonArray = request.getJSONObject("SEARCH_DATA").getJSONArray("SEARCH_DATA");

            // Only entries whose ID is all digits and equals the field's numeric value count, and
            // the first match wins. For a provider named Logons and a value u1, the result is
            // Logons, a newline, then (label:u1).
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject searchEntry = jsonArray.getJSONObject(i);
                String id = searchEntry.optString("ID", null);
                if (StringUtils.isNumeric(id)) {
                    int parsedID = Integer.parseInt(id);
                    if (parsedID == field.getValue()) {
                        String val = searchEntry.optString("VALUE", null);
                        providerName = String.format("%s \n(%s:%s)", providerName, fieldDisplayName, val);
                        break;
                    }
                }
            }
            return providerName;
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Error occurred during processing export request", exp.getMessage());
        }
        return providerName;
    }

    /**
     * Determines whether the given rule name is already used for this application
     *
     * @param ruleName
     * @param locale
     * @return
     */
    public static boolean isRuleNameAlreadyUsed(String ruleName, Locale locale) {
        // The trimmed name is compared ignoring case through the shared key-based search, given
        // the IS_SYSTEMGENERATED column under the alias RULE_SYS_GEN and the locale. Any hit means
        // the name is taken; a failure is logged and reported as not used.
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
            Column ruleNameColumn = Column.getColumn("ActivityRuleProviders", "DISPLAY_NAME");
            Column conditionColumn = Column.getColumn("ActivityRuleProviders", "IS_SYSTEMGENERATED", "RULE_SYS_GEN");
            selectQuery.addSelectColumn(ruleNameColumn);
            selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"));

            return !DefaultDataSource.getKeyBasedSearchResult(ruleNameColumn, ruleName.trim(), selectQuery, conditionColumn, locale, 1, 1, SearchType.EQUALS_IGNORE_CASE).isEmpty();
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Exception occurred {0}", exp.getMessage());
        }
        return false;
    }

    /**
     * The default profile is found by its stored resource key, and getRow takes the first
     * ActivityMonitorProfile row of the result.
     */
    public static Long getDefaultActivityProfileID() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityMonitorProfile"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityMonitorProfile", "PROFILE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityMonitorProfile", "DISPLAY_NAME"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ActivityMonitorProfile", "DISPLAY_NAME"), "ela.correlation.activity.profile.0.display.name", 0));
        return (Long) PersistenceDBUtil.getPersistence().get(selectQuery).getRow("ActivityMonitorProfile").get("PROFILE_ID");
    }

    /**
     * Increments COUNT in METrackerActivityMonitoringReports for this provider's name. The name
     * comes from getProviderName, so a system-generated provider is counted under its translated
     * name; errors are only logged.
     */
    public static void updateActivityMonitoringReportsViewCount(Long providerID) {
        try {
            HashMap<String, String> data = new HashMap<>();
            data.put("REPORT_NAME", ActivityUtil.getProviderName(providerID));
            METrackerUtil.getInstance().updateCount(data, "METrackerActivityMonitoringReports", "COUNT");
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Error while updating ME tracker data for activity monitoring reports", exp);
        }

    }

    /**
     * Sums the TIME field per USERNAME over the given documents and adds each sum into the
     * caller's map. putIfAbsent seeds 0, so computeIfPresent always adds: an existing 100 plus a
     * bucket sum of 50 leaves 150. No terms size is set, so Elasticsearch's default size applies.
     * Only IndexNotFoundException is caught.
     */
    public static void fetchUsernameLogonHours(String[] indices, String[] docIDs, HashMap<Object, Long> data) {
        try {
            Client client = Node.getClient();
            SearchResponse response = client.prepareSearch(indices).setQuery(QueryBuilders.idsQuery().addIds(docIDs))
                    .addAggregation(
                            AggregationBuilders.terms("USERNAME").field("USERNAME")
                                    .subAggregation(AggregationBuilders.sum("TIME").field("TIME"))
                    ).execute().actionGet();
            Terms aggregationData = response.getAggregations().get("USERNAME");
            for (Terms.Bucket bucket : aggregationData.getBuckets()) {
                InternalSum totalTime = bucket.getAggregations().get("TIME");
                data.putIfAbsent(bucket.getKeyAsString(), 0L);
                data.computeIfPresent(bucket.getKeyAsString(), (k, v) -> v + (long) totalTime.getValue());
            }
        } catch (IndexNotFoundException exp) {
            LOGGER.log(Level.INFO, "Index not found during fetchHostnameVsSessionCount - {0}", exp);
        }

    }

    /**
     * Same accumulation as fetchUsernameLogonHours, but it adds each HOSTNAME bucket's document
     * count, so the map collects document counts per host across calls.
     */
    public static void fetchHostnameVsSessionCount(String[] indices, String[] docIDs, HashMap<Object, Long> data) {
        try {
            Client client = Node.getClient();
            SearchResponse response = client.prepareSearch(indices).setQuery(QueryBuilders.idsQuery().addIds(docIDs))
                    .addAggregation(
                            AggregationBuilders.terms("HOSTNAME").field("HOSTNAME")
                    ).execute().actionGet();
            Aggregations aggregations = response.getAggregations();
            Terms aggregationData = aggregations.get("HOSTNAME");
            for (Terms.Bucket bucket : aggregationData.getBuckets()) {
                data.putIfAbsent(bucket.getKeyAsString(), 0L);
                data.computeIfPresent(bucket.getKeyAsString(), (k, v) -> v + bucket.getDocCount());
            }
        } catch (IndexNotFoundException exp) {
            LOGGER.log(Level.INFO, "Index not found during fetchHostnameVsSessionCount - {0}", exp);
        }

    }

    /**
     * @param historyIDs History IDs
     * @return Combined session status
     */
    public static ActivityStatus getCombinedSessionStatus(String[] historyIDs) {
        // Starts as INITIATED and becomes TERMINATED only when no primary ActivityHistory among
        // the given IDs is still INITIATED. Errors leave INITIATED. Size 0 skips fetching hits,
        // since only the total count is read.
        ActivityStatus activityStatus = ActivityStatus.INITIATED;
        try {
            BoolQueryBuilder queryBuilder = new BoolQueryBuilder()
                    .must(QueryBuilders.matchQuery("IS_PRIMARY", true))
                    .must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"))
                    .must(QueryBuilders.termsQuery("HISTORY_ID", historyIDs))
                    .must(QueryBuilders.matchQuery("STATUS", ActivityStatus.INITIATED.getValue()));
            Client client = Node.getClient();
            HashSet<String> correlationIndices = ElasticUtils.getIndicesSet(client, "corr_");
            // Every corr_ index is unarchived before the search, because the histories may lie in
            // any of them.
            ArchiveManager.unArchiveIndices(correlationIndices.toArray(new String[correlationIndices.size()]));
            SearchResponse response = client.prepareSearch(correlationIndices.toArray(new String[correlationIndices.size()])).setQuery(queryBuilder).setSize(0).execute().actionGet();
            SearchHits hits = response.getHits();
            long activeSessionCount = hits.getTotalHits();
            if (activeSessionCount == 0) {
                activityStatus = ActivityStatus.TERMINATED;
            }
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Exception while fetching combined session status - {0}", exp);
        }
        return activityStatus;
    }

    /**
     * @param historyIDs History IDs
     * @return Total logon time of the completed sessions
     */
    public static long getCompletedSessionTotalLogonTime(String[] historyIDs) {
        // The sum of end times minus the sum of start times equals the total duration of the
        // terminated histories. Sessions from 10 to 40 and from 100 to 160 give (40+160)-(10+100)
        // = 90.
        BoolQueryBuilder queryBuilder = new BoolQueryBuilder()
                .must(QueryBuilders.matchQuery("IS_PRIMARY", true))
                .must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"))
                .must(QueryBuilders.termsQuery("HISTORY_ID", historyIDs))
                .must(QueryBuilders.matchQuery("STATUS", ActivityStatus.TERMINATED.getValue()));
        SumAggregationBuilder startTimeAggBuilder = AggregationBuilders.sum("START_TIME_SUM").field("HISTORY_START_TIME");
        SumAggregationBuilder endTimeAggBuilder = AggregationBuilders.sum("END_TIME_SUM").field("HISTORY_END_TIME");
        Client client = Node.getClient();
        HashSet<String> correlationIndices = ElasticUtils.getIndicesSet(client, "corr_");
        ArchiveManager.unArchiveIndices(correlationIndices.toArray(new String[correlationIndices.size()]));
        SearchResponse response = client.prepareSearch(correlationIndices.toArray(new String[correlationIndices.size()]))
                .setQuery(queryBuilder).addAggregation(startTimeAggBuilder).addAggregation(endTimeAggBuilder).execute().actionGet();
        Sum sumOfStartTime = response.getAggregations().get("START_TIME_SUM");
        Sum sumOfEndTime = response.getAggregations().get("END_TIME_SUM");
        long totalDurationOfCompletedSession = (long) (sumOfEndTime.getValue() - sumOfStartTime.getValue());
        return totalDurationOfCompletedSession;
    }

    /**
     * @param historyIDs History IDs
     * @return Total logon time of the active sessions
     */
    public static long getActiveSessionTotalLogonTime(String[] historyIDs) {
        // For open sessions, the total is now times the number of sessions minus their summed
        // start times. Starts at 1000 and 3000 with now at 10000 give 2*10000-4000 = 16000, the
        // same as 9000 plus 7000. The range clause keeps only sessions that started before the
        // time the query was built.
        BoolQueryBuilder queryBuilder = new BoolQueryBuilder()
                .must(QueryBuilders.matchQuery("IS_PRIMARY", true))
                .must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"))
                .must(QueryBuilders.termsQuery("HISTORY_ID", historyIDs))
                .must(QueryBuilders.rangeQuery("HISTORY_START_TIME").lt(System.currentTimeMillis()))
                .must(QueryBuilders.matchQuery("STATUS", ActivityStatus.INITIATED.getValue()));
        SumAggregationBuilder startTimeAggBuilder = AggregationBuilders.sum("START_TIME_SUM").field("HISTORY_START_TIME");
        ValueCountAggregationBuilder activeSessionCountAggBuilder = AggregationBuilders.count("ACTIVE_SESSION_COUNT").field("HISTORY_ID");
        Client client = Node.getClient();
        HashSet<String> correlationIndices = ElasticUtils.getIndicesSet(client, "corr_");
        ArchiveManager.unArchiveIndices(correlationIndices.toArray(new String[correlationIndices.size()]));
        SearchResponse response = client.prepareSearch(correlationIndices.toArray(new String[correlationIndices.size()])).setQuery(queryBuilder).addAggregation(startTimeAggBuilder).addAggregation(activeSessionCountAggBuilder).execute().actionGet();
        Sum sumOfStartTime = response.getAggregations().get("START_TIME_SUM");
        ValueCount activeSessionCount = response.getAggregations().get("ACTIVE_SESSION_COUNT");
        long totalActiveLogonTime = (long) (System.currentTimeMillis() * activeSessionCount.getValue() - sumOfStartTime.getValue());
        return totalActiveLogonTime;
    }

    /**
     *
     * @param accessResource User access resource
     * @return <code>true</code> if the user can access activity reports
     */
    public static boolean hasActivityReportViewAccess(UserAccessResource accessResource) {
        // Any exception while checking the action is logged and treated as no access.
        try {
            return accessResource.isValidAction("VIEW_ACTIVITY_MONITORING_REPORTS");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to check activity report access for user {0}", accessResource.getUserID());
        }
        return false;
    }

    /**
     *
     * @param userId User ID
     * @return <code>true</code> if the user can access activity reports
     */
    public static boolean hasActivityReportViewAccess(Long userId) {
        // A BaseStatusCode while resolving the user's access resource counts as no access.
        try {
            return hasActivityReportViewAccess(UserAccessResource.getUserAccessResource(userId));
        } catch (BaseStatusCode baseStatusCode) {
            LOGGER.log(Level.WARNING, "Unable to check activity report access for user {0}", userId);
        }
        return false;
    }

    /**
     * @param providerID Provider ID
     * @return Returns the type of the provider defined in the activity provider table
     * @throws com.calvodex.ads.fw.common.response.BaseStatusCode
     */
    public static int getProviderType(Long providerID) throws BaseStatusCode {
        // getRow without criteria takes the first row of the result. A database failure is
        // rethrown as BaseStatusCode 7427.
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
            selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "TYPE"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"), providerID, 0));

            return (int) PersistenceDBUtil.getPersistence().get(selectQuery).getRow("ActivityRuleProviders").get("TYPE");
        } catch (DataAccessException exp) {
            LOGGER.log(Level.WARNING, "Error while fetching provider type {0}", exp.getMessage());
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * @param timePack Time pack
     * @return Returns the query builder having criteria to exclude sessions
     * whose initiators are among the PMP session doc IDs
     * @throws com.calvodex.ads.fw.common.response.BaseStatusCode
     */
    public static QueryBuilder getPMPSessionFilteringCriteria(TimePack timePack) throws BaseStatusCode {
        // A null docIDs, which getPMPSessionDocIDs returns on error, gives an empty bool that
        // matches every document. Otherwise the nested clause requires an INITIATORS_INFO entry
        // with DOC_TYPE ActivityInitiatorDocID whose DOC_ID is not among the collected IDs.
        // ignoreUnmapped lets indices without that nested field be searched without error.
        String[] docIDs = getPMPSessionDocIDs(timePack);

        BoolQueryBuilder sessionFilterQuery = QueryBuilders.boolQuery();
        if (docIDs != null) {
            sessionFilterQuery.must(
                    new NestedQueryBuilder("INITIATORS_INFO",
                            QueryBuilders.boolQuery()
                                    .mustNot(QueryBuilders.termsQuery("INITIATORS_INFO.DOC_ID", docIDs))
                                    .must(QueryBuilders.matchQuery("INITIATORS_INFO.DOC_TYPE", "ActivityInitiatorDocID")),
                            ScoreMode.None
                    )
                            .ignoreUnmapped(true)
            );
        }
        return sessionFilterQuery;
    }

    /**
     * @param timePack Time pack
     * @return Returns the list of doc IDs involved in a PMP session within the
     * given time pack
     * @throws com.calvodex.ads.fw.common.response.BaseStatusCode
     */
    public static String[] getPMPSessionDocIDs(TimePack timePack) throws BaseStatusCode {
        try {
            // Limits the search to histories of providers whose TYPE is 2.
            Long providerIDs[] = getProviderIDsForType(2); // fetch provider IDs for PMP type

            Client client = Node.getClient();
            Long startTime = timePack.getStartTimeInLong();
            Long endTime = timePack.getEndTimeInLong();

            // DOC_TYPE appears here as a should clause; the outer query below also requires
            // DOC_TYPE ActivityHistory as a must.
            QueryBuilder queryBuilder = new BoolQueryBuilder()
                    .must(QueryBuilders.termsQuery("PROVIDER_ID", providerIDs))
                    .should(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"));

            if (startTime != null) {
                ((BoolQueryBuilder) queryBuilder).must(QueryBuilders.rangeQuery("HISTORY_START_TIME").from(startTime).to(endTime));
            }

            ArchiveManager.unArchiveIndices(client, timePack.getStartTimeInLong() / 1000,
                    timePack.getEndTimeInLong() / 1000, true, "corr_");
            // A history is selected when one of its initiator entries is non-primary. Results come
            // page by page through a scroll of ES_SCROLL_SIZE hits, kept alive for ES_SCROLL_TIME
            // between pages.
            SearchResponse response = client.prepareSearch(CorrelationUtil.getCorrIndicesInTimeRange(client, timePack))
                    .setQuery(QueryBuilders
                            .boolQuery()
                            .must(new NestedQueryBuilder("INITIATORS_INFO",
                                    QueryBuilders.boolQuery()
                                            .filter(QueryBuilders.termsQuery("INITIATORS_INFO.IS_PRIMARY", false))
                                            .must(QueryBuilders.matchQuery("INITIATORS_INFO.DOC_TYPE", "ActivityInitiatorDocID")),
                                    ScoreMode.None
                            )
                                    .ignoreUnmapped(true))
                            .must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"))
                            .must(queryBuilder))
                    .setSize(CorrConfigInfo.ES_SCROLL_SIZE)
                    .setScroll(TimeValue.timeValueMillis(CorrConfigInfo.ES_SCROLL_TIME))
                    .execute().get();
            HashSet<String> docIDs = new HashSet<>();

            // From each history, the DOC_ID of every non-primary initiator is kept, and the
            // HashSet drops IDs that appear in several histories. Each pass fetches the next page,
            // and the loop stops at the first empty page.
            do {
                if (response.getHits().getTotalHits() > 0) {
                    List<Map<String, Object>> pmpSessionData = CorrelationUtil.getListFromSearchResponse(response);
                    ListIterator<Map<String, Object>> pmpSessionDataIterator = pmpSessionData.listIterator();

                    while (pmpSessionDataIterator.hasNext()) {
                        Map<String, Object> pmpSessionHistory = pmpSessionDataIterator.next();
                        ArrayList<Map<String, Object>> initiators = (ArrayList<Map<String, Object>>) pmpSessionHistory.get("INITIATORS_INFO");
                        ListIterator<Map<String, Object>> initiatorIterator = initiators.listIterator();
                        while (initiatorIterator.hasNext()) {
                            Map<String, Object> initiatorEntry = initiatorIterator.next();
                            if (!(boolean) initiatorEntry.get("IS_PRIMARY")) {
                                docIDs.add((String) initiatorEntry.get("DOC_ID"));
                            }
                        }
                    }
                }
                response = client.prepareSearchScroll(response.getScrollId()).setScroll(TimeValue.timeValueMillis(CorrConfigInfo.ES_SCROLL_TIME)).execute().actionGet();
            } while (response.getHits().getHits().length != 0); // Zero hits mark the end of the scroll and the while loop.
            
            return docIDs.toArray(new String[docIDs.size()]);
        } catch (Exception ex) {
            // Any failure prints the stack trace and returns null, which
            // getPMPSessionFilteringCriteria treats as no filter.
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * @param providerType Provider type
     * @return Returns provider IDs with the given provider type
     * @throws DataAccessException
     */
    public static Long[] getProviderIDsForType(int providerType) throws DataAccessException {
        // The IDs are gathered in a HashSet, so each appears once and the array order is not
        // fixed; no rows give an empty array.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "TYPE"));

        Criteria pmpSessionFilterCriteria = new Criteria(Column.getColumn("ActivityRuleProviders", "TYPE"), providerType, 0);

        selectQuery.setCriteria(pmpSessionFilterCriteria);
        Iterator iterator = PersistenceDBUtil.getPersistence().get(selectQuery).getRows("ActivityRuleProviders");

        HashSet<Long> providerIDs = new HashSet<>();
        while (iterator.hasNext()) {
            providerIDs.add((Long) ((Row) iterator.next()).get("PROVIDER_ID"));
        }
        return providerIDs.toArray(new Long[providerIDs.size()]);
    }

    /**
     * @param providerID Provider ID
     * @param timePack Time pack
     * @return Returns the history IDs that correspond to the given provider ID
     * and within the given time pack and excluded in PMP session filter.
     */
    public static List<String> getPMPSessionExcludedSessions(Long providerID, TimePack timePack) throws BaseStatusCode {
        // Combines the exclusion criteria with this provider and the time window, then scrolls out
        // the HISTORY_ID of every matching document as a string. Any failure, including one while
        // building the criteria, becomes BaseStatusCode 7427.
        try {
            Long startTime = timePack.getStartTimeInLong();
            Long endTime = timePack.getEndTimeInLong();
            QueryBuilder pmpSessionFilterQuery = getPMPSessionFilteringCriteria(timePack);

            QueryBuilder queryBuilder = QueryBuilders.boolQuery()
                    .must(pmpSessionFilterQuery)
                    .must(QueryBuilders.matchQuery("PROVIDER_ID", providerID))
                    .should(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"));

            if (startTime != null) {
                ((BoolQueryBuilder) queryBuilder).must(QueryBuilders.rangeQuery("HISTORY_START_TIME").from(startTime).to(endTime));
            }
            Client client = Node.getClient();
            ArchiveManager.unArchiveIndices(client, timePack.getStartTimeInLong() / 1000,
                    timePack.getEndTimeInLong() / 1000, true, "corr_");
            SearchResponse response = client.prepareSearch(CorrelationUtil.getCorrIndicesInTimeRange(client, timePack)).setQuery(queryBuilder)
                    .setSize(CorrConfigInfo.ES_SCROLL_SIZE)
                    .setScroll(TimeValue.timeValueMillis(CorrConfigInfo.ES_SCROLL_TIME))
                    .execute().get();
            List<String> historyIDs = new ArrayList<>();
            
            // The next page is fetched only when the current one reported hits. With zero total
            // hits the first page holds no hits and the loop ends.
            do {
                if (response.getHits().getTotalHits() > 0) {
                    List<Map<String, Object>> sessionData = CorrelationUtil.getListFromSearchResponse(response);
                    ListIterator<Map<String, Object>> sessionDataIterator = sessionData.listIterator();
                    while (sessionDataIterator.hasNext()) {
                        historyIDs.add(String.valueOf(sessionDataIterator.next().get("HISTORY_ID")));
                    }
                    response = client.prepareSearchScroll(response.getScrollId()).setScroll(TimeValue.timeValueMillis(CorrConfigInfo.ES_SCROLL_TIME)).execute().actionGet();
                }
            } while (response.getHits().getHits().length != 0); // Zero hits mark the end of the scroll and the while loop.
            
            return historyIDs;
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Error while fetching PMP session excluded sessions {0}", exp.getMessage());
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * @return Returns <code>true</code> if the PMP session report filter is
     * enabled in the system configuration
     */
    public static boolean filterSessionViaPMP() {
        // A missing configuration value parses as false, so filtering is off unless the value is
        // the text true in any letter case.
        return Boolean.parseBoolean((String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "MEApp_PMP_SESSION__REPORT_FILTER"));
    }

    /**
     * Removes the activity histories of the given provider
     *
     * @param providerID
     */
    public static void removeActivitySuccessHistories(Long providerID) {
        // Deletes every ActivityHistory document of the provider from all corr_ indices by query.
        // Errors are logged at INFO without the exception.
        try {
            Client client = Node.getClient();
            DeleteByQueryRequestBuilder deleteByQueryRequestBuilder = new DeleteByQueryRequestBuilder(client, DeleteByQueryAction.INSTANCE);
            HashSet<String> corrIndicesSet = ElasticUtils.getIndicesSet(client, "corr_");
            deleteByQueryRequestBuilder.source(corrIndicesSet.toArray(new String[corrIndicesSet.size()])).filter(
                    new BoolQueryBuilder()
                            .must(QueryBuilders.matchQuery("PROVIDER_ID", providerID))
                            .must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"))
            );
            BulkByScrollResponse response = deleteByQueryRequestBuilder.get();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Error occurred during removal of activity success histories from ES");
        }
    }

    /**
     * Determines whether the provider is system generated.
     *
     * @param providerID
     * @return 
     */
    public static boolean isProviderSystemGenerated(Long providerID) {
        // Only DataAccessException is caught; it is logged and answered with false.
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
            query.setCriteria(new Criteria(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"), providerID, 0));
            query.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"));
            query.addSelectColumn(Column.getColumn("ActivityRuleProviders", "IS_SYSTEMGENERATED"));
            
            DataObject dobj = DBHandler.getPersistenceObject().get(query);
            Row row = dobj.getRow("ActivityRuleProviders", 
                    new Criteria(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"), providerID, 0));
            return (boolean) row.get("IS_SYSTEMGENERATED");
        } catch (DataAccessException ex) {
            LOGGER.log(Level.INFO, "Unable to check whether the provider is system generated or not");
        }
        
        return false;
    }

}
