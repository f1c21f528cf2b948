package com.calvodex.itsf.common.correlation.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.datasource.DBDataSource;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.FieldValueProvider;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.constants.SearchCondition;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.itsf.common.alert.notification.NotificationMailTemplate;
import com.calvodex.itsf.common.client.request.validator.RequestValidator;
import com.calvodex.itsf.common.correlation.constants.CorrelationConstants;
import com.calvodex.itsf.common.correlation.core.data.DataStore;
import com.calvodex.itsf.common.correlation.core.data.FieldDataContainer;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.util.JSONUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member shown is static and the class keeps no mutable state of its own. Each method works
 * either through DBHandler's persistence object or on a DataObject the caller passes in.
 */
public class CorrelationUtil {

    public static final long DEFAULT_CORR_TYPE = -1001;
    public static final long DEFAULT_CORR_RULE_NOTIF_TYPE = -1002;
    public static final long ACTIVITY_CORR_RULE_NOTIF_TYPE = -1003;

    public static final String CORR_RULE_NOTIF_TYPE = "CORRELATION";
    public static final String CORR_ACCESS_STATUS = "CORR_ACCESS";
    public static final String ME_APP_OPM_SYSCONFIG = "MEApp_OPM";
    public static final String ME_APP_PMP_SYSCONFIG = "MEApp_PMP";
    public static final String ME_APP_OPM = "OPM";
    public static final String ME_APP_PMP = "PMP";
    public static final int IN_RANGE = 6;
    public static final int NOT_IN_RANGE = 55;
    public static final String CORRELATION_HISTORY_CLIENT_TABLE = "CORRELATION_HISTORY";
    
    /**
     * Field index names that createTable keeps when it writes an action into a notification mail;
     * any other field of an action is left out of the mail. Arrays.asList returns a fixed-size
     * list, so calling add or remove on it throws UnsupportedOperationException.
     */
    public static final List<String> IMPORTANT_FIELDS = Arrays.asList("username", "hostname", "remotehost", "domain", "source_ip");
    private static final Logger LOGGER = Logger.getLogger(CorrelationUtil.class.getName());

    /**
     * Lists enabled categories as {ID, NAME} objects, with ID converted to a string. For a
     * system-generated category, DISPLAY_NAME is treated as a bundle key and translated for the
     * locale; a custom category's name is used as stored. Any failure is logged, and the array
     * built so far is returned, so callers get an empty or partial array rather than an exception.
     */
    public static JSONArray getCorrelationRuleCategories(Locale locale) {
        JSONArray ruleCategories = new JSONArray();
        try {
            // No sort is applied here, so categories come back in the order the store returns
            // them. getCorrelationRulesInfo, by contrast, sorts by CATEGORY_ORDER.
            DataObject dobj = DBHandler.getPersistenceObject().get("CorrRuleCategory", new Criteria(Column.getColumn("CorrRuleCategory", "IS_ENABLED"), true, QueryConstants.EQUAL));
            Iterator categoryItr = dobj.getRows("CorrRuleCategory");
            while (categoryItr.hasNext()) {
                Row row = (Row) categoryItr.next();
                String categoryName = ((Boolean) row.get("IS_SYSTEMGENERATED")) ? I18N.getInstance().getBundle(locale).getString((String) row.get("DISPLAY_NAME")) : (String) row.get("DISPLAY_NAME");
                JSONObject category = new JSONObject();
                category.put("ID", row.get("CATEGORY_ID").toString());
                category.put("NAME", categoryName);
                ruleCategories.put(category);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to get correlation rule categories : ", exp);
        }
        return ruleCategories;
    }

    /**
     * Reports whether a rule display name already exists, comparing without regard to case. It
     * tries the caller's locale first, then US English, simplified Chinese, traditional Chinese
     * and Japanese, and finally the JVM default locale. The first search with a hit returns true.
     * Each search also passes the IS_SYSTEMGENERATED column, aliased RULE_SYS_GEN, along with the
     * locale being tried. Database errors propagate to the caller as exceptions.
     */
    public static boolean checkIfRuleAvailable(String ruleName, Locale locale) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
        Column ruleNameColumn = Column.getColumn("CorrRuleInfo", "RULE_DISPLAY_NAME");
        Column conditionColumn = Column.getColumn("CorrRuleInfo", "IS_SYSTEMGENERATED", "RULE_SYS_GEN");
        selectQuery.addSelectColumn(ruleNameColumn);
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
        // check locale
        if (!DBDataSource.getKeyBasedSearchResult(ruleNameColumn, ruleName, selectQuery, conditionColumn, locale, 1, 1, SearchCondition.EQUALS_IGNORE_CASE).isEmpty()) {
            return true;
        }
        // check locale for US
        if ((locale.getLanguage() != Locale.US.getLanguage()) && !DBDataSource.getKeyBasedSearchResult(ruleNameColumn, ruleName, selectQuery, conditionColumn, Locale.US, 1, 1, SearchCondition.EQUALS_IGNORE_CASE).isEmpty()) {
            return true;
        }
        // check locale for Chinese_sim
        if ((locale.getLanguage() != Locale.SIMPLIFIED_CHINESE.getLanguage()) && !DBDataSource.getKeyBasedSearchResult(ruleNameColumn, ruleName, selectQuery, conditionColumn, Locale.SIMPLIFIED_CHINESE, 1, 1, SearchCondition.EQUALS_IGNORE_CASE).isEmpty()) {
            return true;
        }
        // check locale for Chinese_tra
        if ((locale.getLanguage() != Locale.TRADITIONAL_CHINESE.getLanguage()) && !DBDataSource.getKeyBasedSearchResult(ruleNameColumn, ruleName, selectQuery, conditionColumn, Locale.TRADITIONAL_CHINESE, 1, 1, SearchCondition.EQUALS_IGNORE_CASE).isEmpty()) {
            return true;
        }
         // check locale for JAPAN
        if ((locale.getLanguage() != Locale.JAPAN.getLanguage()) && !DBDataSource.getKeyBasedSearchResult(ruleNameColumn, ruleName, selectQuery, conditionColumn, Locale.JAPAN, 1, 1, SearchCondition.EQUALS_IGNORE_CASE).isEmpty()) {
            return true;
        }
        // check locale default 
        return !DBDataSource.getKeyBasedSearchResult(ruleNameColumn, ruleName, selectQuery, conditionColumn, Locale.getDefault(), 1, 1, SearchCondition.EQUALS_IGNORE_CASE).isEmpty();
    }

    /**
     * Maps a notification id to its rule id through CorrNotificationMapping, reading the first
     * mapping row. A DataAccessException is logged without its stack trace, and null is returned
     * in that case.
     */
    public static Long getCorrRuleIDFromNotifID(Long notifId) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrNotificationMapping"));
        selectQuery.addSelectColumn(Column.getColumn("CorrNotificationMapping", "RULE_ID"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("CorrNotificationMapping", "NOTIFID"), notifId, QueryConstants.EQUAL));

        Long corr_rule_id = null;
        try {
            DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
            if (dobj != null) {
                Row row = dobj.getRow("CorrNotificationMapping");
                corr_rule_id = (Long) row.get("RULE_ID");
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Unable to get correlation rule id for NOTIF ID : " + notifId);
        }
        return corr_rule_id;
    }

    /**
     * Looks up a category by display name in the given locale, ignoring case, and returns its id,
     * or -1 when nothing matches. Only the locale passed in is tried, unlike checkIfRuleAvailable.
     * When several rows match, the first result wins.
     */
    public static long getCategoryIDIfAvailable(String categoryName, Locale locale) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleCategory"));
        Column categoryNameColumn = Column.getColumn("CorrRuleCategory", "DISPLAY_NAME");
        Column categoryIDColumn = Column.getColumn("CorrRuleCategory", "CATEGORY_ID");
        Column conditionColumn = Column.getColumn("CorrRuleCategory", "IS_SYSTEMGENERATED", "RULE_CATEGORY_SYS_GEN");
        selectQuery.addSelectColumn(categoryNameColumn);
        selectQuery.addSelectColumn(categoryIDColumn);
        List<HashMap<Column, Object>> result = DBDataSource.getKeyBasedSearchResult(categoryNameColumn, categoryName, selectQuery, conditionColumn, locale, 1, 1, SearchCondition.EQUALS_IGNORE_CASE).getResultList();
        // Example: a name matching one row whose CATEGORY_ID is 4 returns 4, and a name matching
        // no row returns -1.
        return result.isEmpty() ? -1 : (Long) result.get(0).get(categoryIDColumn);
    }

    /**
     * Builds the category list for this one rule through getCorrelationRulesInfo, then takes the
     * first rule of the first category: the {NAME, ID, TYPE, IS_ENABLED} object for ruleID. When
     * the rule is missing or filtered out, the array is empty, so getJSONObject(0) throws; the
     * failure is logged and null is returned.
     */
    public static JSONObject getCorrelationRuleInfo(Long ruleID, Locale locale, Long userID) {
        JSONArray rulesInfo = getCorrelationRulesInfo(ruleID, locale, userID);
        try {
            return rulesInfo.getJSONObject(0).getJSONArray("LIST").getJSONObject(0);
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to get info for ruleID " + ruleID + " for userID " + userID + " : ", exp);
        }
        return null;
    }
    
    /**
     * Runs the query from getCompleteCorrelationRuleSelectQuery, limited to enabled rules. It then
     * lets setCorrelationFieldsData merge in field, comparator and condition tables, so condition
     * handling can work on the returned DataObject without further queries.
     */
    public static DataObject getCompleteCorrelationDataObject(Long ruleId, int[] ruleType) throws DataAccessException{
        SelectQuery selectQuery = getCompleteCorrelationRuleSelectQuery(ruleType, ruleId);
        // getCriteria() is not null here, because the query builder always sets a TYPE criteria
        // first. The STATUS test is AND-ed onto that criteria, which keeps the type filter and any
        // rule-id filter in place.
        selectQuery.setCriteria(selectQuery.getCriteria().and(new Criteria(new Column("CorrRuleInfo", "STATUS"), CorrelationConstants.CorrelationStatus.ENABLE.getValue(), QueryConstants.EQUAL)));
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        setCorrelationFieldsData(dataObject, DBHandler.getPersistenceObject());
        return dataObject;
    }

    /**
     * Returns categories sorted by CATEGORY_ORDER. Each carries HASCHILD, ID, NAME and a LIST of
     * its rules sorted by DISPLAY_ORDER, and a category with no remaining rule is left out. Only
     * rules with TYPE 1 are read. Rules listed by getOmitedRules are excluded, and when the
     * adapter returns an array of rule ids for the user, only rules in that array are kept. Errors
     * are logged, and the array built so far is returned.
     */
    public static JSONArray getCorrelationRulesInfo(Long ruleID, Locale locale, Long userID) {
        JSONArray rulesInfo = new JSONArray();
        try {
            List<String> tableList = Arrays.asList("CorrRuleCategory", "CorrRuleInfo");
            Criteria ruleCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "TYPE"), 1, QueryConstants.EQUAL);
            // If the adapter returns null, no per-user filter is added, either in the fetch below
            // or in the per-category filter.
            String[] userSpecificOmittedRules = CorrelationFactory.getCorrelationAdapter().getUserSpecificRules(userID);
            // With a ruleID, the database fetch itself is narrowed to that one rule. With null,
            // every TYPE 1 rule is fetched.
            if (ruleID != null) {
                ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, QueryConstants.EQUAL));
                if (userSpecificOmittedRules != null) {
                    ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), userSpecificOmittedRules, QueryConstants.IN));
                }
            }
            // Categories and rules come back in one DataObject. Each category's rules are then
            // picked out in memory, without a query per category.
            DataObject dobj = DBHandler.getPersistenceObject().get(tableList, ruleCriteria);
            dobj.sortRows("CorrRuleCategory", new SortColumn[]{new SortColumn("CorrRuleCategory", "CATEGORY_ORDER", true)});
            dobj.sortRows("CorrRuleInfo", new SortColumn[]{new SortColumn("CorrRuleInfo", "DISPLAY_ORDER", true)});
            Iterator categoryItr = dobj.getRows("CorrRuleCategory");
            // The omitted ids are computed once, before the loop, and every category's filter
            // reuses the same array.
            String[] omittedRules = getOmitedRules();
            while (categoryItr.hasNext()) {
                Row row = (Row) categoryItr.next();
                Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", "CATEGORY_ID"), row.get("CATEGORY_ID"), QueryConstants.EQUAL);
                if (userSpecificOmittedRules != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), userSpecificOmittedRules, QueryConstants.IN));
                }
                criteria = criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), omittedRules, QueryConstants.NOT_IN));
                // This filters the DataObject that was already fetched. The id filters are applied
                // here, so a rule is dropped only from the output, not from the fetched data.
                Iterator<?> ruleItr = dobj.getRows("CorrRuleInfo", criteria);
                String ruleCategory = ((Boolean) row.get("IS_SYSTEMGENERATED")) ? I18N.getInstance().getBundle(locale).getString((String) row.get("DISPLAY_NAME")) : (String) row.get("DISPLAY_NAME");
                if (ruleItr.hasNext()) {
                    JSONObject category = new JSONObject();
                    category.put("NAME", ruleCategory);
                    JSONArray rules = new JSONArray();
                    category.put("HASCHILD", Boolean.TRUE);
                    category.put("ID", row.get("CATEGORY_ID"));

                    while (ruleItr.hasNext()) {
                        Row innerRow = (Row) ruleItr.next();
                        String ruleName = ((Boolean) innerRow.get("IS_SYSTEMGENERATED")) ? I18N.getInstance().getBundle(locale).getString((String) innerRow.get("RULE_DISPLAY_NAME")) : (String) innerRow.get("RULE_DISPLAY_NAME");
                        JSONObject rule = new JSONObject();
                        rule.put("NAME", ruleName);
                        rule.put("ID", innerRow.get("RULE_ID"));
                        rule.put("TYPE", 1);
                        // STATUS is read as a Long, and any value above zero counts as enabled.
                        rule.put("IS_ENABLED", ((Long) innerRow.get("STATUS")) > 0);
                        rules.put(rule);
                    }
                    category.put("LIST", rules);
                    rulesInfo.put(category);
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to get rule and category info for ruleID " + ruleID + " for userID " + userID, exp);
        }
        return rulesInfo;
    }

    /**
     * Returns, as strings, the ids of rules that have a configured action whose action category is
     * in the adapter's disabled list. The inner joins drop any rule that has no such action. On
     * any error an empty array is returned, so callers then treat no rule as omitted.
     */
    public static String[] getOmitedRules() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
            query.addJoin(new Join("CorrRuleInfo", "CorrConfiguredActions", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CorrConfiguredActions", "CorrActionInfo", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CorrActionInfo", "CorrActionCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
            // Only CorrRuleInfo.RULE_ID is selected. The rows read below therefore come from
            // CorrRuleInfo alone; the joined tables serve only to filter.
            Criteria criteria = new Criteria(Column.getColumn("CorrActionCategory", "CATEGORY_ID"), CorrelationFactory.getCorrelationAdapter().getDisabledActionCategories(), QueryConstants.IN);
            query.setCriteria(criteria);
            DataObject dObj = DBHandler.getPersistenceObject().get(query);
            ArrayList<String> ruleList = new ArrayList<String>();
            Iterator it = dObj.getRows("CorrRuleInfo");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                ruleList.add(row.get("RULE_ID").toString());
            }
            // The ids are returned as strings because the callers use them directly as values of
            // IN and NOT_IN criteria.
            return JSONUtil.listToStringArray(ruleList);
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to get all the omitted rules : ", exp);
            return new String[0];
        }
    }
    
    /**
     * Maps the rules returned by getOmitedRules to their notification ids through
     * CorrNotificationMapping, returned as strings. Any error yields an empty array.
     */
    public static String[] getOmitedAlertProfiles() {
        try {
            Criteria criteria = new Criteria(Column.getColumn("CorrNotificationMapping", "RULE_ID"), getOmitedRules(), QueryConstants.IN);
            DataObject dObj = DBHandler.getPersistenceObject().get("CorrNotificationMapping", criteria);
            ArrayList<String> ruleList = new ArrayList<>();
            Iterator it = dObj.getRows("CorrNotificationMapping");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                ruleList.add(row.get("NOTIFID").toString());
            }
            return JSONUtil.listToStringArray(ruleList);
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to get omitted alert profiles : ", exp);
            return new String[0];
        }
    }
    
    /**
     * Lists action categories of the common type, leaving out actions of the alert type.
     * Categories are sorted by CATEGORY_ORDER and their actions by ACTION_ORDER, and any category
     * the adapter reports as disabled is skipped. Every remaining category is added, even one with
     * no actions, but only categories that have actions get HASCHILD, ID and LIST. Any failure is
     * logged and rethrown as status 7427.
     */
    public static JSONArray getCorrelationActionList(Locale locale) throws BaseStatusCode {
        JSONArray actionInfo = new JSONArray();
        try {
            List<String> tableList = Arrays.asList("CorrActionCategory", "CorrActionInfo");
            Criteria actionSelectionCriteria = new Criteria(Column.getColumn("CorrActionCategory", "TYPE"), CorrelationConstants.SharedConstants.COMMON_CORR_ACTION, QueryConstants.EQUAL);
            actionSelectionCriteria = actionSelectionCriteria.and(Column.getColumn("CorrActionInfo", "TYPE"), CorrelationConstants.SharedConstants.ALERT_ACTION_INFO_TYPE, QueryConstants.NOT_EQUAL);
            DataObject dobj = DBHandler.getPersistenceObject().get(tableList, actionSelectionCriteria);
            dobj.sortRows("CorrActionCategory", new SortColumn[]{new SortColumn("CorrActionCategory", "CATEGORY_ORDER", true)});
            dobj.sortRows("CorrActionInfo", new SortColumn[]{new SortColumn("CorrActionInfo", "ACTION_ORDER", true)});
            // Disabled categories are filtered here, in memory, not in the fetch above. Their
            // action rows are still loaded but never read.
            Iterator<?> itr = dobj.getRows("CorrActionCategory", new Criteria(Column.getColumn("CorrActionCategory", "CATEGORY_ID"), CorrelationFactory.getCorrelationAdapter().getDisabledActionCategories(), QueryConstants.NOT_IN));
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                JSONObject category = new JSONObject();
                String categoryName = ((Boolean) row.get("IS_SYSTEMGENERATED")) ? I18N.getInstance().getBundle(locale).getString((String) row.get("DISPLAY_NAME")) : (String) row.get("DISPLAY_NAME");
                category.put("NAME", categoryName);
                Criteria criteria = new Criteria(Column.getColumn("CorrActionInfo", "CATEGORY_ID"), row.get("CATEGORY_ID"), QueryConstants.EQUAL);
                Iterator<?> innerItr = dobj.getRows("CorrActionInfo", criteria);
                if (innerItr.hasNext()) {
                    JSONArray actions = new JSONArray();
                    category.put("HASCHILD", Boolean.TRUE);
                    category.put("ID", row.get("CATEGORY_ID"));
                    category.put("NAME", categoryName);
                    while (innerItr.hasNext()) {
                        Row innerRow = (Row) innerItr.next();
                        String actionName = ((Boolean) innerRow.get("IS_SYSTEMGENERATED")) ? I18N.getInstance().getBundle(locale).getString((String) innerRow.get("DISPLAY_NAME")) : (String) innerRow.get("DISPLAY_NAME");
                        JSONObject action = new JSONObject();
                        action.put("NAME", actionName);
                        action.put("ID", innerRow.get("ACTION_ID"));
                        actions.put(action);
                    }
                    category.put("LIST", actions);
                }
                // This put sits outside the if, so a category with no actions still appears,
                // carrying only NAME.
                actionInfo.put(category);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to get correlation action list - locale :  : " + locale, exp);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return actionInfo;
    }

    /**
     * Returns NAME, DESCRIPTION and FIELDS for one action. DESCRIPTION starts as the translated
     * DISPLAY_NAME and is replaced by the translated DESCRIPTION when that column is set. An
     * unknown id, or any later failure, ends in status 7427; the throw inside the try is caught by
     * the catch below and replaced with the same code.
     */
    public static JSONObject getActionProperties(Long actionID, Locale locale) throws BaseStatusCode {
        JSONObject actionProperties = new JSONObject();
        try {
            Criteria actionCriteria = new Criteria(Column.getColumn("CorrActionInfo", "ACTION_ID"), actionID, QueryConstants.EQUAL);
            DataObject actionDobj = DBHandler.getPersistenceObject().get("CorrActionInfo", actionCriteria);
            if (actionDobj.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            Row actionRow = actionDobj.getFirstRow("CorrActionInfo");
            // A custom action is one that is not system generated. This flag decides which field
            // tables getActionViewDataBasedOnActionType loads, and how
            // getCorrelationActionFieldsDetails reads them.
            Boolean isCustomAction = !(Boolean) actionRow.get("IS_SYSTEMGENERATED");
            DataObject dobj = getActionViewDataBasedOnActionType(isCustomAction, actionID);
            // The CorrActionInfo row is merged into the field view, so the field reader works on
            // one DataObject holding both.
            dobj.merge(actionDobj);

            // NAME and DESCRIPTION always pass through the bundle, even for custom actions. The
            // rule and category readers in this class translate only system-generated names.
            actionProperties.put("NAME", I18N.getInstance().getBundle(locale).getString(actionRow.get("DISPLAY_NAME").toString()));
            actionProperties.put("DESCRIPTION", I18N.getInstance().getBundle(locale).getString(actionRow.get("DISPLAY_NAME").toString()));
            if (actionRow.get("DESCRIPTION") != null) {
                actionProperties.put("DESCRIPTION", I18N.getInstance().getBundle(locale).getString(actionRow.get("DESCRIPTION").toString()));
            }
            JSONArray fields = getCorrelationActionFieldsDetails(dobj, isCustomAction, locale);
            actionProperties.put("FIELDS", fields);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to get action properties for actionID {0} : " + actionID, ex);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return actionProperties;
    }

    /**
     * Loads one DataObject holding every ITSCorrelationConditions row plus two field views. The
     * basic view runs from field to run-time type, to comparator, to condition mapping; the
     * advanced view runs from field to advanced comparator, to condition mapping. For a system
     * action both views start from that action's CorrActionCondnFields rows joined to ADSFields.
     * For a custom action they start from ADSFields with no filter, so every field qualifies. Any
     * failure is logged and null is returned.
     */
    private static DataObject getActionViewDataBasedOnActionType(Boolean isCustomAction, Long actionID) {
        try {
            DataObject dataObject = null;
            String selectedTable = "ADSFields";
            Criteria criteria = null;
            // Only system actions get a criteria. For custom actions criteria stays null, so both
            // views are read without a filter.
            if (!isCustomAction) {
                selectedTable = "CorrActionCondnFields";
                criteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), actionID, QueryConstants.EQUAL);
            }
            SelectQuery adsSelectQuery = new SelectQueryImpl(Table.getTable(selectedTable));
            adsSelectQuery.addSelectColumn(Column.getColumn(null, "*"));

            if (!isCustomAction) {
                adsSelectQuery.addJoin(new Join("CorrActionCondnFields", "ADSFields", new String[]{"condn_field_id"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
            }

            // The LEFT join keeps fields that have no field-type row. The inner joins after it
            // drop any field whose run-time type has no comparator with a condition mapping.
            adsSelectQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[]{"FIELD_TYPE_ID"}, new String[]{"FIELD_TYPE_ID"}, Join.LEFT_JOIN));
            adsSelectQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]{"RUN_TIME_TYPE_ID"}, new String[]{"RUN_TIME_TYPE_ID"}, Join.INNER_JOIN));
            adsSelectQuery.addJoin(new Join("ADSFieldRunTimeTypes", "ADSFieldRunTimeTypeVsComparator", new String[]{"RUN_TIME_TYPE_ID"}, new String[]{"RUN_TIME_TYPE_ID"}, Join.INNER_JOIN));
            adsSelectQuery.addJoin(new Join("ADSFieldRunTimeTypeVsComparator", "ADSFieldComparators", new String[]{"COMPARATOR_ID"}, new String[]{"COMPARATOR_ID"}, Join.INNER_JOIN));
            adsSelectQuery.addJoin(new Join("ADSFieldComparators", "ITSCorrConditionVSADSComparators", new String[]{"COMPARATOR_ID"}, new String[]{"COMPARATOR_ID"}, Join.INNER_JOIN));
            adsSelectQuery.setCriteria(criteria);

            // The second query has the same start table and filter but follows the advanced
            // comparators. A field appears here only when it has a row in
            // ADSFieldsVSITSCorrComparator.
            SelectQuery itsSelectQuery = new SelectQueryImpl(Table.getTable(selectedTable));
            itsSelectQuery.addSelectColumn(Column.getColumn(null, "*"));

            if (!isCustomAction) {
                itsSelectQuery.addJoin(new Join("CorrActionCondnFields", "ADSFields", new String[]{"condn_field_id"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
            }

            itsSelectQuery.addJoin(new Join("ADSFields", "ADSFieldsVSITSCorrComparator", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
            itsSelectQuery.addJoin(new Join("ADSFieldsVSITSCorrComparator", "ITSCorrelationAdvancedComparator", new String[]{"COMPARATOR_ID"}, new String[]{"COMPARATOR_ID"}, Join.INNER_JOIN));
            itsSelectQuery.addJoin(new Join("ITSCorrelationAdvancedComparator", "ITSCorrConditionVSCorrComparators", new String[]{"COMPARATOR_ID"}, new String[]{"COMPARATOR_ID"}, Join.INNER_JOIN));
            itsSelectQuery.setCriteria(criteria);

            SelectQuery conditionSelectQuery = new SelectQueryImpl(Table.getTable("ITSCorrelationConditions"));
            conditionSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
            // The full condition table is loaded first, and both views are merged into it. This
            // lets getFieldCondition and isValidOperation resolve CONDITION_ID rows locally.
            dataObject = DBHandler.getPersistenceObject().get(conditionSelectQuery);
            dataObject.merge(DBHandler.getPersistenceObject().get(adsSelectQuery));
            dataObject.merge(DBHandler.getPersistenceObject().get(itsSelectQuery));
            return dataObject;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to get action view data based on action type for the action ID {0} : " + actionID, e);
            return null;
        }
    }

    /**
     * Same as the two-argument form with no operation filter, so every condition row is loaded.
     */
    public static JSONObject getTotalCondition(Locale locale) {
        return getTotalCondition(locale, null);
    }

    /**
     * Returns NOT_ADVANCED and ADVANCED arrays of condition descriptors with CRITERIA_NAME, VALUE,
     * DATA-REPRESENTATION and DATA-EMPTY_VALUE, the text values translated. The first array walks
     * ADSFieldComparators sorted by ORDER, and the second walks ITSCorrelationAdvancedComparator
     * sorted by ORDER. Each resolves its condition through the matching mapping table. Both keys
     * are put only after both loops finish, so after a failure the returned object can be empty.
     */
    public static JSONObject getTotalCondition(Locale locale, Integer[] supportedOps) {
        JSONObject result = new JSONObject();
        JSONArray advanced = new JSONArray();
        JSONArray notAdvanced = new JSONArray();
        try {
            Criteria criteria = null;
            List<String> adsTableList = Arrays.asList("ITSCorrConditionVSADSComparators", "ADSFieldComparators");
            List<String> itsTableList = Arrays.asList("ITSCorrConditionVSCorrComparators", "ITSCorrelationAdvancedComparator");

            SelectQuery adsConditionsQuery = new SelectQueryImpl(Table.getTable("ITSCorrConditionVSADSComparators"));
            adsConditionsQuery.addSelectColumn(Column.getColumn(null, "*"));

            // The joins between the listed tables come from QueryConstructor.getJoins rather than
            // being written out here.
            List joinList = QueryConstructor.getJoins(adsTableList);
            for (Object join : joinList) {
                adsConditionsQuery.addJoin((Join) join);
            }

            SelectQuery itsConditionsQuery = new SelectQueryImpl(Table.getTable("ITSCorrConditionVSCorrComparators"));
            itsConditionsQuery.addSelectColumn(Column.getColumn(null, "*"));
            joinList = QueryConstructor.getJoins(itsTableList);
            for (Object join : joinList) {
                itsConditionsQuery.addJoin((Join) join);
            }
            // With supportedOps, only conditions whose CONDITION_OPERATION is in the array are
            // loaded. Without it, criteria stays null and the whole condition table is read.
            if (supportedOps != null) {
                criteria = new Criteria(Column.getColumn("ITSCorrelationConditions", "CONDITION_OPERATION"), supportedOps, QueryConstants.IN);
            }
            // All three results are merged into one DataObject, so the loops below can move from
            // comparator to mapping to condition in memory.
            DataObject dobj = DBHandler.getPersistenceObject().get(adsConditionsQuery);
            dobj.merge(DBHandler.getPersistenceObject().get(itsConditionsQuery));
            dobj.merge(DBHandler.getPersistenceObject().get("ITSCorrelationConditions", criteria));

            dobj.sortRows("ADSFieldComparators", new SortColumn[]{new SortColumn("ADSFieldComparators", "ORDER", true)});
            Iterator<?> constantItr = dobj.getRows("ADSFieldComparators");
            while (constantItr.hasNext()) {
                Row comparatorItr = (Row) constantItr.next();
                // The mapping row is looked up from the comparator row. The condition row is then
                // looked up from the mapping row through an explicit join on CONDITION_ID.
                Row conditionMappingRow = (Row) dobj.getRow("ITSCorrConditionVSADSComparators", comparatorItr);
                Join conditionJoin = new Join("ITSCorrConditionVSADSComparators", "ITSCorrelationConditions", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, Join.INNER_JOIN);
                Row conditionItr = dobj.getRow("ITSCorrelationConditions", conditionMappingRow, conditionJoin);
                JSONObject conditionFields = new JSONObject();
                conditionFields.put("CRITERIA_NAME", I18N.getInstance().getBundle(locale).getString(conditionItr.get("CONDITION_NAME").toString()));
                conditionFields.put("VALUE", conditionItr.get("CONDITION_OPERATION"));
                conditionFields.put("DATA-REPRESENTATION", I18N.getInstance().getBundle(locale).getString(conditionItr.get("DATA_REPRESENTATION").toString()));
                conditionFields.put("DATA-EMPTY_VALUE", I18N.getInstance().getBundle(locale).getString(conditionItr.get("DATA_EMPTY_VALUE").toString()));
                notAdvanced.put(conditionFields);
            }

            // The same DataObject is sorted again, this time on the advanced comparator table,
            // before its rows are walked.
            dobj.sortRows("ITSCorrelationAdvancedComparator", new SortColumn[]{new SortColumn("ITSCorrelationAdvancedComparator", "ORDER", true)});
            constantItr = dobj.getRows("ITSCorrelationAdvancedComparator");
            while (constantItr.hasNext()) {
                Row comparatorItr = (Row) constantItr.next();
                Row conditionMappingRow = (Row) dobj.getRow("ITSCorrConditionVSCorrComparators", comparatorItr);
                Join conditionJoin = new Join("ITSCorrConditionVSCorrComparators", "ITSCorrelationConditions", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, Join.INNER_JOIN);
                Row conditionItr = dobj.getRow("ITSCorrelationConditions", conditionMappingRow, conditionJoin);
                JSONObject conditionFields = new JSONObject();
                conditionFields.put("CRITERIA_NAME", I18N.getInstance().getBundle(locale).getString(conditionItr.get("CONDITION_NAME").toString()));
                conditionFields.put("VALUE", conditionItr.get("CONDITION_OPERATION"));
                conditionFields.put("DATA-REPRESENTATION", I18N.getInstance().getBundle(locale).getString(conditionItr.get("DATA_REPRESENTATION").toString()));
                conditionFields.put("DATA-EMPTY_VALUE", I18N.getInstance().getBundle(locale).getString(conditionItr.get("DATA_EMPTY_VALUE").toString()));
                advanced.put(conditionFields);
            }
            result.put("NOT_ADVANCED", notAdvanced);
            result.put("ADVANCED", advanced);
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to get total condition : ", exp);
        }
        return result;
    }

    /**
     * Builds the operations one field supports, each as {OPERATION, TYPE}, from a DataObject made
     * by getActionViewDataBasedOnActionType. criteria selects the field by ADSFields.FIELD_ID, and
     * fieldID is that same id. type is the hint from getCorrelationActionFieldsDetails: 4 when a
     * value provider exists but the numeric marker is null, otherwise 0. Basic comparators come
     * first in ORDER, then advanced ones. Errors are logged, and the list built so far is
     * returned.
     */
    private static JSONArray getFieldCondition(Criteria criteria, Object fieldID, DataObject dobj, int type) {
        JSONArray result = new JSONArray();
        try {
            dobj.sortRows("ADSFieldComparators", new SortColumn[]{new SortColumn("ADSFieldComparators", "ORDER", true)});

            Join join = new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]{"RUN_TIME_TYPE_ID"}, new String[]{"RUN_TIME_TYPE_ID"}, Join.INNER_JOIN);
            Iterator<?> adsFieldComparator = dobj.getRows("ADSFieldRunTimeTypeVsComparator", criteria, join);
            // First, every comparator id reachable from the field's run-time type is gathered.
            // These ids then filter the comparator table with IN.
            List<Long> conditionIds = new ArrayList<>();
            while (adsFieldComparator.hasNext()) {
                Row row = (Row) adsFieldComparator.next();
                conditionIds.add((Long) row.get("COMPARATOR_ID"));
            }

            Iterator<?> constantItr = dobj.getRows("ADSFieldComparators", new Criteria(Column.getColumn("ADSFieldComparators", "COMPARATOR_ID"), conditionIds.toArray(), QueryConstants.IN));
            while (constantItr.hasNext()) {
                Row comparatorItr = (Row) constantItr.next();
                Join conditionJoin = new Join("ADSFieldComparators", "ITSCorrConditionVSADSComparators", new String[]{"COMPARATOR_ID"}, new String[]{"COMPARATOR_ID"}, Join.INNER_JOIN);
                Row conditionMappingRow = (Row) dobj.getRow("ITSCorrConditionVSADSComparators", comparatorItr, conditionJoin);
                Long conditionId = (Long) conditionMappingRow.get("CONDITION_ID");
                Row conditionItr = (Row) dobj.getRow("ITSCorrelationConditions", new Criteria(Column.getColumn("ITSCorrelationConditions", "CONDITION_ID"), conditionId, QueryConstants.EQUAL));
                JSONObject temp = new JSONObject();

                int operation =  (int) conditionItr.get("CONDITION_OPERATION");
                temp.put("OPERATION", operation);
                // TYPE is chosen in this order: a hint of 4 with an operation below 100 gives 4;
                // operation 101 gives 2; operation 102 gives 3. Otherwise a comparator client id
                // of 5 or 10 gives 6, and failing that a run-time type of "Select" gives 4 and
                // "Number" gives 5. Example: hint 0, operation 7, client id 3 and run-time type
                // Number give TYPE 5.
                if (type == 4 && operation < 100) {
                    temp.put("TYPE", 4);
                } else if (operation == 101) {
                    temp.put("TYPE", 2);
                } else if (operation == 102) {
                    temp.put("TYPE", 3);
                } else {
                    Row field = comparatorItr;
                    if (field != null) {
                        if (((int) field.get("COMPARATOR_CLIENT_ID") == 5) || ((int) field.get("COMPARATOR_CLIENT_ID") == 10)) {
                            temp.put("TYPE", 6);
                        } else {
                            Row runTimeType = dobj.getRow("ADSFieldRunTimeTypes", criteria);
                            if (runTimeType != null) {
                                if (runTimeType.get("RUN_TIME_TYPE").equals("Select")) {
                                    temp.put("TYPE", 4);
                                } else if (runTimeType.get("RUN_TIME_TYPE").equals("Number")) {
                                    temp.put("TYPE", 5);
                                }
                            }
                        }
                    }
                }
                if (!temp.has("TYPE")) {
                    temp.put("TYPE", 1);//textBox
                }
                result.put(temp);
            }

            // The advanced list makes the same TYPE choice, with two differences: operation 103
            // also gives 3, and the client-id and run-time-type checks look up the comparator
            // using both the field id and the condition id.
            dobj.sortRows("ITSCorrelationAdvancedComparator", new SortColumn[]{new SortColumn("ITSCorrelationAdvancedComparator", "ORDER", true)});
            Iterator<?> adsFieldToAdvancedComparator = dobj.getRows("ADSFieldsVSITSCorrComparator", criteria);
            List<Long> advancedComparatorIds = new ArrayList<>();
            while (adsFieldToAdvancedComparator.hasNext()) {
                Row row = (Row) adsFieldToAdvancedComparator.next();
                advancedComparatorIds.add((Long) row.get("COMPARATOR_ID"));
            }
            // Advanced condition mappings are selected by the comparator ids gathered from
            // ADSFieldsVSITSCorrComparator just above.
            constantItr = dobj.getRows("ITSCorrConditionVSCorrComparators", new Criteria(Column.getColumn("ITSCorrConditionVSCorrComparators", "COMPARATOR_ID"), advancedComparatorIds.toArray(), QueryConstants.IN));
            while (constantItr.hasNext()) {
                Row comparatorItr = (Row) constantItr.next();
                Join conditionJoin = new Join("ITSCorrConditionVSCorrComparators", "ITSCorrelationConditions", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, Join.INNER_JOIN);
                Row conditionItr = (Row) dobj.getRow("ITSCorrelationConditions", comparatorItr, conditionJoin);
                JSONObject temp = new JSONObject();

                int operation = (int) conditionItr.get("CONDITION_OPERATION");
                temp.put("OPERATION", operation);
                if (type == 4 && operation < 100) {
                    temp.put("TYPE", 4);
                } else if (operation == 101) {
                    temp.put("TYPE", 2);
                } else if (operation == 102 || operation == 103) {
                    temp.put("TYPE", 3);
                } else {
                    // The criteria combines the field and the current condition, so the client-id
                    // check applies to the comparator row for this exact pair.
                    Criteria fieldCriteria = new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldID, QueryConstants.EQUAL);
                    fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn("ITSCorrelationConditions", "CONDITION_ID"), conditionItr.get("CONDITION_ID"), QueryConstants.EQUAL));
                    Row field = dobj.getRow("ADSFieldComparators", fieldCriteria);
                    if (field != null) {
                        if (((int) field.get("COMPARATOR_CLIENT_ID") == 5) || ((int) field.get("COMPARATOR_CLIENT_ID") == 10)) {
                            temp.put("TYPE", 6);
                        } else {
                            Row runTimeType = dobj.getRow("ADSFieldRunTimeTypes", fieldCriteria);
                            if (runTimeType != null) {
                                if (runTimeType.get("RUN_TIME_TYPE").equals("Select")) {
                                    temp.put("TYPE", 4);
                                } else if (runTimeType.get("RUN_TIME_TYPE").equals("Number")) {
                                    temp.put("TYPE", 5);
                                }
                            }
                        }
                    }
                }
                if (!temp.has("TYPE")) {
                    temp.put("TYPE", 1);//textBox
                }
                result.put(temp);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to get field condition for fieldID  {0} : " + fieldID, exp);
        }
        return result;
    }
    
    /**
     * Converts a stored criteria JSON into the client's GROUPS array. An empty criteria, or a tree
     * that yields no visible group, produces one empty group with LINK_TO_PREV 111, so the
     * returned array is never empty.
     */
    public static JSONArray getGroupCriteriaDataArray(DataObject dataObject, JSONObject criteria, Locale locale, JSONObject fieldLinks, String actionId) throws Exception {
        JSONArray groups = new JSONArray();
        if (criteria.length() != 0) {
            groups = getGroupCriteriaData(dataObject, criteria, locale, fieldLinks, actionId);
        }
        // This also catches a non-empty criteria whose groups were all hidden.
        if (groups.length() == 0) {
            JSONObject groupInfo = new JSONObject();
            JSONArray conditions = new JSONArray();
            groupInfo.put("CONDITIONS", conditions);
            groupInfo.put("LINK_TO_PREV", 111);
            groups.put(groupInfo);
        }
        return groups;
    }

    /**
     * When the root has crit and sameGroup is true, the whole tree becomes one group whose
     * LINK_TO_PREV is the root's logic. Otherwise each sub-tree is walked by the six-argument
     * overload. A hidden root produces no group at all.
     */
    public static JSONArray getGroupCriteriaData(DataObject dataObject, JSONObject criteria, Locale locale, JSONObject fieldLinks, String actionId) throws Exception {
        JSONArray groups = new JSONArray();
        if (criteria.has("crit") && criteria.has("sameGroup") && criteria.getBoolean("sameGroup")) {

            // isHidden is read with optBoolean, so a missing key counts as false.
            boolean isHidden = criteria.has("isHidden") && criteria.optBoolean("isHidden");
            JSONArray conditions = new JSONArray();
            JSONObject groupInfo = new JSONObject();
            // The group's conditions are collected flat: nested crit arrays are walked, and every
            // leaf is appended to one conditions array.
            getConditionCriteriaData(dataObject, criteria, isHidden, locale, fieldLinks, conditions, actionId, 111);
            if (!isHidden) {
                groupInfo.put("CONDITIONS", conditions);
                groups.put(groupInfo);
                // LINK_TO_PREV is put after the group was added to groups. JSONArray holds the
                // object by reference, so the key still appears in the output.
                groupInfo.put("LINK_TO_PREV", criteria.get("logic"));
            }
            return groups;
        }
        getGroupCriteriaData(dataObject, criteria, locale, fieldLinks, groups, actionId);
        return groups;
    }

    /**
     * Walks the criteria tree. A child that has crit but no sameGroup set to true is a separate
     * level and is recursed into. Any other child, whether a leaf or a sameGroup sub-tree, becomes
     * one group whose LINK_TO_PREV is the parent's logic, and a missing logic makes get throw
     * JSONException. Example: {crit:[{crit:[a,b],sameGroup:true}, c], logic:112} gives two groups,
     * [a,b] and [c], each with LINK_TO_PREV 112.
     */
    public static void getGroupCriteriaData(DataObject dataObject, JSONObject criteria, Locale locale, JSONObject fieldLinks, JSONArray groups, String actionId) throws Exception {
        if (criteria.has("crit")) {
            JSONArray criteriaArray = criteria.getJSONArray("crit");
            for (int i = 0; i < criteriaArray.length(); i++) {
                JSONObject jsonObject = criteriaArray.getJSONObject(i);
                if (jsonObject.has("crit") && (!jsonObject.has("sameGroup") || !jsonObject.getBoolean("sameGroup"))) {
                    getGroupCriteriaData(dataObject, jsonObject, locale, fieldLinks, groups, actionId);
                } else {
                    boolean isHidden = jsonObject.has("isHidden") && jsonObject.optBoolean("isHidden");
                    JSONArray conditions = new JSONArray();
                    JSONObject groupInfo = new JSONObject();
                    getConditionCriteriaData(dataObject, jsonObject, isHidden, locale, fieldLinks, conditions, actionId, 111);
                    if (!isHidden) {
                        groupInfo.put("CONDITIONS", conditions);
                        groups.put(groupInfo);
                        groupInfo.put("LINK_TO_PREV", criteria.get("logic"));
                    }
                }
            }
        } else {
            // A criteria without crit is a single leaf. It becomes one group whose LINK_TO_PREV is
            // the leaf's own logic, or 111 when that is absent.
            boolean isHidden = criteria.has("isHidden") && criteria.optBoolean("isHidden");
            JSONArray conditions = new JSONArray();
            getConditionCriteriaData(dataObject, criteria, isHidden, locale, fieldLinks, conditions, actionId, 111);
            if (!isHidden) {
                JSONObject groupInfo = new JSONObject();
                groupInfo.put("CONDITIONS", conditions);
                groupInfo.put("LINK_TO_PREV", criteria.optLong("logic", 111L));
                groups.put(groupInfo);
            }
        }
    }

    /**
     * Flattens a criteria sub-tree into conditions. Each leaf becomes one condition whose
     * LINK_TO_PREV is its immediate parent's logic (111 when absent), or the passed logic when the
     * node itself is a leaf. The leaf's condi is looked up in ITSCorrelationConditions, and that
     * row's TYPE decides which value keys are read. dobj must already hold
     * ITSCorrelationConditions and ADSFields, and CorrConditionLinkedFields as well for type 2.
     */
    public static void getConditionCriteriaData(DataObject dobj, JSONObject criteria, boolean isHidden, Locale locale, JSONObject fieldLinks, JSONArray conditions, String actionId, int logic) throws Exception {
        if (criteria.has("crit")) {
            JSONArray criteriaArray = criteria.getJSONArray("crit");
            for (int i = 0; i < criteriaArray.length(); i++) {
                JSONObject jsonObject = criteriaArray.getJSONObject(i);
                // logic is reset from this node before each child is visited, so the value passed
                // in counts only when the node is itself a leaf.
                logic = criteria.optInt("logic", 111);
                getConditionCriteriaData(dobj, jsonObject, isHidden, locale, fieldLinks, conditions, actionId, logic);
            }
        } else {
            // condi is matched against CONDITION_OPERATION, not CONDITION_ID, so the operation
            // number identifies the condition row.
            Criteria dobCriteria = new Criteria(Column.getColumn("ITSCorrelationConditions", "CONDITION_OPERATION"), criteria.get("condi"), QueryConstants.EQUAL);
            Row conditionType = (Row) dobj.getRow("ITSCorrelationConditions", dobCriteria);
            Integer type = (Integer) conditionType.get("TYPE");
            Object criteriaString1 = null;
            Object criteriaString2 = null;
            // Type 0 reads value; type 3 reads value1 and value2. Type 1, and any type without a
            // case, reads no value, so both strings stay null.
            switch (type) {
                case 0:
                    criteriaString1 = criteria.getString("value");
                    break;
                case 3:
                    criteriaString1 = criteria.getString("value1");
                    criteriaString2 = criteria.getString("value2");
                    break;
                // Type 2 reads isHidden again from the leaf itself, so the leaf's own flag
                // replaces the value passed down from its group.
                case 2: {
                isHidden = criteria.has("isHidden") && criteria.optBoolean("isHidden");
                // Linked fields are matched by the configured action id and the leaf's group
                // number, which getCriteriaJSONObject stored as a 1-based index.
                Criteria linkedFieldCriteria = new Criteria(Column.getColumn("CorrConditionLinkedFields", "CONFIGURED_ACTION_ID"), actionId, QueryConstants.EQUAL);
                linkedFieldCriteria = linkedFieldCriteria.and(new Criteria(Column.getColumn("CorrConditionLinkedFields", "GROUP_INDEX"), criteria.getLong("group"), QueryConstants.EQUAL));
                Iterator<?> linkedRows = dobj.getRows("CorrConditionLinkedFields", linkedFieldCriteria);
                String actionUID = actionId;
                String fieldID = Long.toString(CorrelationUtil.getFieldIdFromName(dobj, criteria.getString("key")));
                // fieldLinks is shaped as action config id, then field id, then linked action
                // config id, then {fieldId, fieldName, isImplied, groupOrder}. The two outer
                // levels are created on first use, so several leaves of one action share them.
                if (!fieldLinks.has(actionUID)) {
                    fieldLinks.put(actionUID, new JSONObject());
                }
                if (!fieldLinks.getJSONObject(actionUID).has(fieldID)) {
                    fieldLinks.getJSONObject(actionUID).put(fieldID, new JSONObject());
                }
                while (linkedRows.hasNext()) {
                    Row row = (Row) linkedRows.next();
                    String linkedAction = row.get("LINKED_ACTION_CONFIG_ID").toString();
                    String linkedFieldID = row.get("LINKED_FIELD_ID").toString();
                    Boolean isImplied = (Boolean) row.get("IS_IMPLIED");
                    JSONObject linkedObj = new JSONObject();
                    linkedObj.put("fieldId", linkedFieldID);
                    Row fieldRow = (Row) dobj.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), row.get("LINKED_FIELD_ID"), QueryConstants.EQUAL));
                    linkedObj.put("fieldName", I18N.getInstance().getBundle(locale).getString((String) fieldRow.get("NAME")));
                    linkedObj.put("isImplied", isImplied);
                    linkedObj.put("groupOrder", criteria.getLong("group"));
                    // If a later row has the same linked action id for this field, it replaces the
                    // earlier entry.
                    fieldLinks.getJSONObject(actionUID).getJSONObject(fieldID).put(linkedAction, linkedObj);
                }
                break;
            }
            }
            // A hidden leaf still fills fieldLinks above, but it adds no condition.
            if (!isHidden) {
                JSONObject condition = new JSONObject();
                condition.put("FIELD_ID", Long.toString(CorrelationUtil.getFieldIdFromName(dobj, criteria.getString("key"))));
                condition.put("LINK_TO_PREV", logic);
                condition.put("OPERATION", criteria.get("condi"));
                // Operations 5 and 10 are written as START_CRITERIA_STRING and
                // END_CRITERIA_STRING; all others are written as CRITERIA_STRING. condi must be
                // stored as an Integer for this cast to succeed.
                if (((int) criteria.get("condi") == 5) || ((int) criteria.get("condi") == 10)) {
                    condition.put("START_CRITERIA_STRING", criteriaString1);
                    condition.put("END_CRITERIA_STRING", criteriaString2);
                }else{
                    condition.put("CRITERIA_STRING", criteriaString1);
                }
                condition.put("TYPE", type);
                conditions.put(condition);
            }
        }
    }

    /**
     * Assembles the editor view of one rule. RULE_INFO holds the name, description, id and
     * category id. ACTIONS lists the configured actions in CONFIG_ORDER, each with
     * FOLLOWEDBY_TIME, THRESHOLD_HITS, THRESHOLD_TIME, FIELDS and GROUPS. FIELD_LINKS is filled
     * while the groups are built. Reads come from getCorrelationRuleCompleteData, except the field
     * list, which is loaded again for each action. Errors are logged, and whatever was filled is
     * returned.
     */
    public static JSONObject getConfiguredCorrelationRule(Long ruleID, Locale locale, Long userID) {
        JSONObject configuredRuleInfo = new JSONObject();
        try {
            DataObject dobj = getCorrelationRuleCompleteData(ruleID);
            // Sorting the configured actions here sets the order of the ACTIONS array.
            dobj.sortRows("CorrConfiguredActions", new SortColumn[]{new SortColumn("CorrConfiguredActions", "CONFIG_ORDER", true)});
            Row ruleInfo = dobj.getRow("CorrRuleInfo");
            String ruleText = ((Boolean) ruleInfo.get("IS_SYSTEMGENERATED")) ? I18N.getInstance().getBundle(locale).getString((String) ruleInfo.get("RULE_DISPLAY_NAME")) : (String) ruleInfo.get("RULE_DISPLAY_NAME");
            JSONObject ruleDetails = new JSONObject();
            ruleDetails.put("RULE_NAME", ruleText);
            if (ruleInfo.get("DESCRIPTION") != null) {
                ruleText = ((Boolean) ruleInfo.get("IS_SYSTEMGENERATED")) ? I18N.getInstance().getBundle(locale).getString((String) ruleInfo.get("DESCRIPTION")) : (String) ruleInfo.get("DESCRIPTION");
                ruleDetails.put("DESCRIPTION", ruleText);
            }
            ruleDetails.put("RULE_ID", ruleInfo.get("RULE_ID"));
            JSONObject ruleCategory = new JSONObject();
            ruleCategory.put("ID", ruleInfo.get("CATEGORY_ID"));
            ruleDetails.put("CATEGORY", ruleCategory);
            configuredRuleInfo.put("RULE_INFO", ruleDetails);
            JSONArray actionList = new JSONArray();
            JSONObject fieldLinks = new JSONObject();
            Iterator<?> itr = dobj.getRows("CorrConfiguredActions");
            while (itr.hasNext()) {
                Row configuredAction = (Row) itr.next();
                Row actionInfo = dobj.getRow("CorrActionInfo", new Criteria(Column.getColumn("CorrActionInfo", "ACTION_ID"), configuredAction.get("ACTION_ID"), QueryConstants.EQUAL));
                Row actionDynamics = dobj.getRow("CorrActionDynamics", new Criteria(Column.getColumn("CorrActionDynamics", "ACTION_CONFIG_ID"), configuredAction.get("CONFIG_ID"), QueryConstants.EQUAL));
                // The criteria expression row is found through its relation to the configured
                // action row. Its EXPRESSION_VALUE text is then parsed as JSON.
                Row criteria = dobj.getRow("CorrCriteriaExpressions", configuredAction);
                Boolean isCustomAction = !(Boolean) actionInfo.get("IS_SYSTEMGENERATED");
                // Each action gets its own field view, loaded from the database, rather than
                // reusing the one already merged into dobj.
                JSONArray fields = getCorrelationActionFieldsDetails(getActionViewDataBasedOnActionType(isCustomAction, (Long) configuredAction.get("ACTION_ID")), isCustomAction, locale);
                // The configured action's CONFIG_ID is passed as a string. It becomes the key
                // under which fieldLinks stores this action's links.
                JSONArray groups = getGroupCriteriaDataArray(dobj, new JSONObject(criteria.get("EXPRESSION_VALUE").toString()), locale, fieldLinks, Long.toString(((Long) configuredAction.get("CONFIG_ID"))));
                JSONObject actionData = new JSONObject();
                actionData.put("CONFIG_ID", configuredAction.get("CONFIG_ID"));
                // The description falls back to DISPLAY_NAME, and the result is translated only
                // for system-generated actions.
                String description = (String) actionInfo.get("DESCRIPTION");
                if (description == null) {
                    description = (String) actionInfo.get("DISPLAY_NAME");
                }
                actionData.put("DESCRIPTION", ((Boolean) actionInfo.get("IS_SYSTEMGENERATED")) ? I18N.getInstance().getBundle(locale).getString(description) : description);
                actionData.put("ACTION_ID", configuredAction.get("ACTION_ID"));
                actionData.put("FOLLOWEDBY_TIME", actionDynamics.get("FOLLOWEDBY_TIME"));
                actionData.put("THRESHOLD_HITS", actionDynamics.get("THRESHOLD_HITS"));
                actionData.put("THRESHOLD_TIME", actionDynamics.get("THRESHOLD_TIME"));
                actionData.put("FIELDS", fields);
                actionData.put("GROUPS", groups);
                actionList.put(actionData);
            }
            configuredRuleInfo.put("ACTIONS", actionList);
            configuredRuleInfo.put("FIELD_LINKS", fieldLinks);
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to get configured correlation rule info for ruleID " + ruleID + " for userID  : " + userID, exp);
        }
        return configuredRuleInfo;
    }

    /**
     * Builds one object per field with ID, NAME, FIELD_CONDITION and the share and unique flags,
     * plus VALUES and IS_NUMERIC when a value provider is set. System actions iterate
     * CorrActionCondnFields, keyed by CONDN_FIELD_ID; custom actions iterate every ADSFields row,
     * keyed by FIELD_ID. Providers are loaded by class name through WhitelistedReflectionHandler
     * and must implement FieldValueProvider. If loading fails, the error is logged and only VALUES
     * is skipped.
     */
    private static JSONArray getCorrelationActionFieldsDetails(DataObject dobj, Boolean isCustomAction, Locale locale) throws Exception {
        JSONArray fields = new JSONArray();
        String tableName = "CorrActionCondnFields";
        String fieldColumnName = "CONDN_FIELD_ID";
        if (isCustomAction) {
            tableName = "ADSFields";
            fieldColumnName = "FIELD_ID";
        }
        // One handler instance serves every field in the loop.
        WhitelistedReflectionHandler whiteList= new WhitelistedReflectionHandler();
        Iterator<?> subInnerIter = dobj.getRows(tableName);
        while (subInnerIter.hasNext()) {
            Row subRow = (Row) subInnerIter.next();
            JSONObject field = new JSONObject();
            // type stays 0 unless a provider exists but its numeric marker is null. In that case 4
            // is handed to getFieldCondition as its hint.
            int type = 0;
            if(isCustomAction) {
                Row additionalInfoRow = dobj.getRow("ADSFieldsVsValueProviders", new Criteria(new Column("ADSFieldsVsValueProviders", "FIELD_ID"), subRow.get("FIELD_ID"), QueryConstants.EQUAL));
                if (additionalInfoRow != null && additionalInfoRow.get("VALUE_PROVIDER_CLASS") != null) {
                    try {
                        String className = (String) additionalInfoRow.get("VALUE_PROVIDER_CLASS");
                        FieldValueProvider valueProviderClass = (FieldValueProvider) whiteList.forName(className,"",FieldValueProvider.class.getName()).newInstance();
                        JSONObject fieldValues = valueProviderClass.getValueList((Long) subRow.get("CONDN_FIELD_ID"));
                        Iterator fieldData = fieldValues.keys();
                        JSONArray jsonArray = null;
                        JSONObject data = null;
                        JSONArray values = new JSONArray();
                        // Only one key of the provider's result is used: the first one the
                        // iterator gives. Each entry of its array contributes its value entry.
                        // Example: {"list":[{"value":"a"},{"value":"b"}]} gives VALUES ["a","b"].
                        if (fieldData.hasNext()) {
                            String key = (String) fieldData.next();
                            jsonArray = fieldValues.getJSONArray(key);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                data = jsonArray.getJSONObject(i);
                                values.put(data.get("value"));
                            }
                        }
                        field.put("VALUES", values);
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Unable to Fetch the fieldDetails", e);
                    }
                    // For custom fields, IS_NUMERIC is true when the run-time type equals
                    // "Number". A null run-time type gives no IS_NUMERIC and sets the hint to 4.
                    if (subRow.get("RUN_TIME_TYPE") != null) {
                        field.put("IS_NUMERIC", subRow.get("RUN_TIME_TYPE").equals("Number"));
                    } else {
                        type = 4;
                    }
                }
                // For custom actions, both flags come from the same CUSTOM_COMPARISON_ALLOWED
                // column.
                field.put("IS_SHARE_ALLOWED", additionalInfoRow.get("CUSTOM_COMPARISON_ALLOWED"));
                field.put("IS_UNIQUE_ALLOWED", additionalInfoRow.get("CUSTOM_COMPARISON_ALLOWED"));
            }
            else{
                // For system actions, the provider class name comes from the condition field's
                // DATA_HANDLER_METHOD column.
                if (subRow != null && subRow.get("DATA_HANDLER_METHOD") != null) {
                    try {
                        String className = (String) subRow.get("DATA_HANDLER_METHOD");
                        FieldValueProvider valueProviderClass = (FieldValueProvider) whiteList.forName(className,"",FieldValueProvider.class.getName()).newInstance();
                        JSONObject fieldValues = valueProviderClass.getValueList((Long) subRow.get("CONDN_FIELD_ID"));
                        Iterator fieldData = fieldValues.keys();
                        JSONArray jsonArray = null;
                        JSONObject data = null;
                        JSONArray values = new JSONArray();
                        if (fieldData.hasNext()) {
                            String key = (String) fieldData.next();
                            jsonArray = fieldValues.getJSONArray(key);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                data = jsonArray.getJSONObject(i);
                                values.put(data.get("value"));
                            }
                        }
                        field.put("VALUES", values);
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Unable to Fetch the fieldDetails", e);
                    }
                    // For system fields, IS_NUMERIC is copied as stored. A null value sets the
                    // hint to 4 instead.
                    if (subRow.get("IS_NUMERIC") != null) {
                        field.put("IS_NUMERIC",subRow.get("IS_NUMERIC"));
                    } else {
                        type = 4;
                    }
                }
                // For system actions, share and unique come from separate columns of the condition
                // field row.
                field.put("IS_SHARE_ALLOWED", subRow.get("SHAREDACTION_ALLOWED"));
                field.put("IS_UNIQUE_ALLOWED", subRow.get("UNIQUEACTION_ALLOWED"));
            }
            // The condition list is computed before subRow is replaced below, because it needs the
            // id from the current row.
            field.put("FIELD_CONDITION", getFieldCondition(new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), subRow.get(fieldColumnName), QueryConstants.EQUAL), subRow.get(fieldColumnName), dobj, type));
            field.put("ID", subRow.get(fieldColumnName));
            Criteria fieldCrit = new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), subRow.get(fieldColumnName), QueryConstants.EQUAL);
            // subRow is switched to the ADSFields row, so NAME comes from the field table for both
            // kinds of action.
            subRow = (Row) dobj.getRow("ADSFields", fieldCrit);
            field.put("NAME", I18N.getInstance().getBundle(locale).getString(subRow.get("NAME").toString()));
            fields.put(field);
        }
        return fields;
    }

    /**
     * Reads only RULE_ID from the row that getRuleDataForNotification returns.
     */
    public static Long getRuleIdForNotification(Object alertProfileId) throws DataAccessException {
        Row ruleRow = getRuleDataForNotification(alertProfileId);
        return (Long) ruleRow.get("RULE_ID");
    }

    /**
     * Returns the first CorrRuleInfo row selected by a criteria on
     * CorrNotificationMapping.NOTIFID.
     */
    public static Row getRuleDataForNotification(Object alertProfileId) throws DataAccessException {
        Criteria ruleCriteria = new Criteria(Column.getColumn("CorrNotificationMapping", "NOTIFID"), alertProfileId, QueryConstants.EQUAL);
        return DBHandler.getPersistenceObject().get("CorrRuleInfo", ruleCriteria).getFirstRow("CorrRuleInfo");
    }

    /**
     * Returns the first CorrRuleInfo row with this id.
     */
    public static Row getCorrelationInfo(Object ruleID) throws DataAccessException {
        Criteria ruleCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, QueryConstants.EQUAL);
        return DBHandler.getPersistenceObject().get("CorrRuleInfo", ruleCriteria).getFirstRow("CorrRuleInfo");
    }

    /**
     * Returns the rule row together with its notification mappings in one DataObject.
     */
    public static DataObject getCorrelationAlertDO(Long ruleID) throws DataAccessException {
        List<String> tableList = Arrays.asList("CorrRuleInfo", "CorrNotificationMapping");
        Criteria ruleCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, QueryConstants.EQUAL);
        return DBHandler.getPersistenceObject().get(tableList, ruleCriteria);
    }
    
    /**
     * Loads everything getConfiguredCorrelationRule reads for one rule: the rule itself, its
     * configured actions, action info and dynamics. Criteria expressions, linked fields and
     * notification mappings are added through left joins, so actions lacking them are kept. Then,
     * for each action, the view from getActionViewDataBasedOnActionType is merged in, which brings
     * condition and comparator rows along.
     */
    public static DataObject getCorrelationRuleCompleteData(Long ruleID) throws DataAccessException {
        List<String> tableList = Arrays.asList("CorrRuleInfo", "CorrConfiguredActions", "CorrActionInfo", "CorrActionDynamics");
        Criteria ruleCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, QueryConstants.EQUAL);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        // The joins among the four listed tables come from QueryConstructor.
        List joinList = QueryConstructor.getJoins(tableList);
        for (Object join : joinList) {
            selectQuery.addJoin((Join) join);
        }

        selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrCriteriaExpressions", new String[]{"CRITERIA_EXP_ID"}, new String[]{"CRITERIA_EXP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrConditionLinkedFields", new String[]{"CONFIG_ID"}, new String[]{"CONFIGURED_ACTION_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("CorrRuleInfo", "CorrNotificationMapping", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
        selectQuery.setCriteria(ruleCriteria);
        DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
        // Each action's view query includes the whole ITSCorrelationConditions table. For a custom
        // action it also includes every ADSFields row.
        Iterator actionIter = dobj.getRows("CorrActionInfo");
        while (actionIter.hasNext()) {
            Row actionRow = (Row) actionIter.next();
            dobj.merge(getActionViewDataBasedOnActionType(!(boolean) actionRow.get("IS_SYSTEMGENERATED"), (Long) actionRow.get("ACTION_ID")));
        }
        return dobj;
    }
    
    /**
     * Swaps the arguments to reach the varargs overload with a single id.
     */
    public static DataObject getCompleteCorrelationRuleActionNotifData(Long ruleID, int[] ruleType) throws DataAccessException{
        return getCompleteCorrelationRuleActionNotifData(ruleType, ruleID);
    }
    
    /**
     * Loads rules of the given types, optionally only the listed ids, with their configured
     * actions, action info, profile mappings and alert criteria expressions. Dynamics, criteria
     * expressions and linked fields are added through left joins. Field data is then added
     * according to the kind of action, and every ITSCorrelationConditions row is merged in last.
     */
    public static DataObject getCompleteCorrelationRuleActionNotifData(int[] ruleType, Long... ruleID) throws DataAccessException{
        List<String> tableList = Arrays.asList("CorrRuleInfo", "CorrConfiguredActions", "CorrActionInfo", "CorrActionProfileMapping","ITSAlertCriteriaExpressions");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
        Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", "TYPE"), ruleType, QueryConstants.IN);
        selectQuery.setCriteria(criteria);
        // Filtering by rule id is skipped when the array is null, is empty, or starts with null.
        // Example: calling with a single null id returns rules of every listed type.
        if (ruleID != null && ruleID.length > 0 && ruleID[0]!=null) {
            selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, QueryConstants.IN)));
        }
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        List joinList = QueryConstructor.getJoins(tableList);
        for (Object join : joinList) {
            selectQuery.addJoin((Join) join);
        }
        
        selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionDynamics", new String[]{"CONFIG_ID"}, new String[]{"ACTION_CONFIG_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrCriteriaExpressions", new String[]{"CRITERIA_EXP_ID"}, new String[]{"CRITERIA_EXP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrConditionLinkedFields", new String[]{"CONFIG_ID"}, new String[]{"CONFIGURED_ACTION_ID"}, Join.LEFT_JOIN));
        DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
        Iterator actionIter = dobj.getRows("CorrActionInfo");
        // One pass splits the actions. System action ids are collected for a single IN query,
        // while a custom action only sets a flag, because custom fields are not kept per action.
        List<Long> systemGeneratedActions = new ArrayList<Long>();
        boolean hasNonSystemActions = false;
        while(actionIter.hasNext()){
            Row actionRow = (Row)actionIter.next();
            if((boolean)actionRow.get("IS_SYSTEMGENERATED")){
                systemGeneratedActions.add((Long) actionRow.get("ACTION_ID"));
            }
            else{
                hasNonSystemActions = true;
            }
        }
        
        // System actions bring their CorrActionCondnFields rows with fields, value providers and
        // associated fields.
        if(systemGeneratedActions.size() > 0){
            SelectQuery actionQuery = new SelectQueryImpl(new Table("CorrActionCondnFields"));
            actionQuery.addJoin(new Join("CorrActionCondnFields", "ADSFields", new String[]{"CONDN_FIELD_ID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN));
            actionQuery.addJoin(new Join("ADSFields", "ADSFieldsVsValueProviders", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN));
            actionQuery.addJoin(new Join("CorrActionCondnFields", "CorrAssociatedFieldsInfo", new String[]{"FIELD_CONFIG_ID"}, new String[]{"FIELD_CONFIG_ID"}, Join.LEFT_JOIN));

            Criteria actionCriteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), systemGeneratedActions.toArray(), QueryConstants.IN);
            actionQuery.setCriteria(actionCriteria);
            actionQuery.addSelectColumn(Column.getColumn(null, "*"));
            dobj.merge(DBHandler.getPersistenceObject().get(actionQuery));
        }
        // Any custom action brings in the whole ADSFields table with its value providers. This is
        // done once, however many custom actions exist.
        if(hasNonSystemActions){
            SelectQuery actionQuery = new SelectQueryImpl(new Table("ADSFields"));
            actionQuery.addJoin(new Join("ADSFields", "ADSFieldsVsValueProviders", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN));
            actionQuery.addSelectColumn(Column.getColumn(null, "*"));
            dobj.merge(DBHandler.getPersistenceObject().get(actionQuery));
        }
        SelectQuery criteriaQuery = new SelectQueryImpl(Table.getTable("ITSCorrelationConditions"));
        criteriaQuery.addSelectColumn(Column.getColumn(null, "*"));
        dobj.merge(DBHandler.getPersistenceObject().get(criteriaQuery));
        
        return dobj;
    }

    /**
     * The inner joins keep only rules that have configured actions whose action row exists. The
     * alert joins come from QueryConstructor.
     */
    public static DataObject getPartialCorrelationRuleActionNotifData(Long... ruleID) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.addJoin(new Join("CorrRuleInfo", "CorrConfiguredActions", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionInfo", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
        List<String> tableList = Arrays.asList("CorrActionInfo", "CorrActionProfileMapping", "ITSAlertProfileConfigurations", "ITSAlertCriteriaExpressions", "ITSAlertVsCriteriaExpressionsMapping");
        List joinList = QueryConstructor.getJoins(tableList);
        for (Object join : joinList) {
            selectQuery.addJoin((Join) join);
        }
        Criteria criteria = null;
        // With no ids the criteria stays null, and every rule is read.
        if (ruleID != null && ruleID.length > 0) {
            criteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, QueryConstants.IN);
        }
        selectQuery.setCriteria(criteria);
        DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
        return dobj;
    }

    /**
     * Returns action info with its profile mappings and alert profile configuration. With no ids,
     * every action is read.
     */
    public static DataObject getPartialCorrelationActionNotifData(Long... actionIds) throws DataAccessException {
        List<String> tableList = Arrays.asList("CorrActionInfo", "CorrActionProfileMapping", "ITSAlertProfileConfigurations");
        Criteria criteria = null;
        if (actionIds != null && actionIds.length > 0) {
            criteria = new Criteria(Column.getColumn("CorrActionInfo", "ACTION_ID"), actionIds, QueryConstants.IN);
        }
        return DBHandler.getPersistenceObject().get(tableList, criteria);
    }

    /**
     * Returns the rule rows with their categories for the given ids, matched with IN.
     */
    public static DataObject getCorrelationRuleInfoDO(Long... ruleID) throws DataAccessException {
        Criteria ruleCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, QueryConstants.IN);
        return DBHandler.getPersistenceObject().get(Arrays.asList("CorrRuleInfo", "CorrRuleCategory"), ruleCriteria);
    }

    /**
     * Wraps the first rule row's columns as RULE_INFO. It adds DISPLAY_NAME as the translated
     * RULE_DISPLAY_NAME and replaces DESCRIPTION with its translation, whether or not the rule is
     * system generated. If translation fails, the failure is logged and RULE_INFO is left out.
     */
    public static JSONObject getCorrelationRuleInfoJSON(Long ruleID, Locale locale) throws DataAccessException {
        DataObject dobj = getCorrelationRuleInfoDO(ruleID);
        JSONObject ruleInfo = new JSONObject();
        Row row = dobj.getRow("CorrRuleInfo");
        // The row is converted to JSON before translating, so the translations change only the
        // JSON copy, not the row.
        JSONObject ruleINfo = row.getAsJSON();
        try {
            ADSResourceBundle bundle = I18N.getInstance().getBundle(locale);
            if (ruleINfo.has("RULE_DISPLAY_NAME")) {
                ruleINfo.put("DISPLAY_NAME", bundle.getString(ruleINfo.getString("RULE_DISPLAY_NAME")));
            }
            if (ruleINfo.has("DESCRIPTION")) {
                ruleINfo.put("DESCRIPTION", bundle.getString(ruleINfo.getString("DESCRIPTION")));
            }
            ruleInfo.put("RULE_INFO", ruleINfo);
        } catch (Exception ex) { 
            LOGGER.log(Level.SEVERE, "Unable to get rule info");
        }
        return ruleInfo;
    }
    /**
     * True when a row with this id has IS_EDITABLE set to true. An unknown id gives false.
     */
    public static Boolean isEditableRule(Long ruleid){
        Criteria criteria;
        criteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleid, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "IS_EDITABLE"), Boolean.TRUE, QueryConstants.EQUAL));
        return ImplProvider.getDBUtilImpl().getCountLong("CorrRuleInfo", criteria) > 0;
    }
    /**
     * Adds 1 to ACCESSCOUNT. The increment is expressed as a column operation inside the UPDATE,
     * instead of reading the value and writing it back from Java. Failures are logged, not thrown.
     */
    public static void incAccessCount(Long ruleId){
        try{
            UpdateQuery uq = new UpdateQueryImpl("CorrRuleInfo");
            Criteria crt= new Criteria(Column.getColumn("CorrRuleInfo","RULE_ID"),ruleId,QueryConstants.EQUAL);
            uq.setCriteria(crt);
            Column incrHits = Column.createOperation(Operation.operationType.ADD,Column.getColumn("CorrRuleInfo","ACCESSCOUNT"),1L);
            // The operation column is typed BIGINT to match the 1L operand.
            incrHits.setType(Types.BIGINT);
            uq.setUpdateColumn("ACCESSCOUNT",incrHits);
            DBHandler.getPersistenceObject().update(uq);
        }catch(Exception e){
            LOGGER.log(Level.WARNING, "Unable to increment access count for ruleID  " + ruleId, e);
        }
	}
    /**
     * Returns the ids of rows that pass the STATUS filter applied to the fetched DataObject. If
     * the fetch fails, null is returned, not an empty array.
     */
    public static Long[] getAllEnabledRuleIds() {
        Long[] array = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
            selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
            DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
            // The STATUS filter runs in memory on the DataObject, not in the query.
            Iterator<?> iter = dobj.getRows("CorrRuleInfo", new Criteria(Column.getColumn("CorrRuleInfo", "STATUS"), CorrelationConstants.CorrelationStatus.ENABLE.getValue(), QueryConstants.EQUAL));
            int i = 0;
            array = new Long[dobj.size("CorrRuleInfo")];
            while (iter.hasNext()) {
                array[i] = (Long)(Long) ((Row) iter.next()).get("RULE_ID");
                i++;
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to get all configured rules for correlation : ", exp);
        }
        return array;
    }

    /**
     * Returns every rule id in the order fetched, or null if the query fails.
     */
    public static Long[] getAllConfiguredRuleIds() {
        Long[] array = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
            selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
            DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
            Iterator<?> iter = dobj.getRows("CorrRuleInfo");
            int i = 0;
            array = new Long[dobj.size("CorrRuleInfo")];
            while (iter.hasNext()) {
                array[i] = (Long)(Long) ((Row) iter.next()).get("RULE_ID");
                i++;
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to get all configured rules for correlation : ", exp);
        }
        return array;
    }

    /**
     * Searches only in the given locale, ignoring case, and returns true when any action name
     * matches.
     */
    public static boolean checkIfActionAvailable(String actionName, Locale locale) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrActionInfo"));
        Column actionNameColumn = Column.getColumn("CorrActionInfo", "DISPLAY_NAME");
        Column conditionColumn = Column.getColumn("CorrActionInfo", "IS_SYSTEMGENERATED", "RULE_SYS_GEN");
        selectQuery.addSelectColumn(actionNameColumn);
        selectQuery.addSelectColumn(Column.getColumn("CorrActionInfo", "ACTION_ID"));

        if (DBDataSource.getKeyBasedSearchResult(actionNameColumn, actionName, selectQuery, conditionColumn, locale, 1, 1, SearchCondition.EQUALS_IGNORE_CASE).isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Checks that a (TYPE, OPERATION) pair is offered for a field within an action, using a
     * DataObject that already holds the action, field, comparator and condition tables. It scans
     * the basic comparators of the field's run-time type, then its advanced comparators, and
     * returns true at the first condition whose TYPE and CONDITION_OPERATION both match. Any
     * error, including a missing row, is logged and treated as invalid.
     */
    public static boolean isValidOperation(DataObject fieldConditionDobj, int type, int operation, long fieldID, Long actionID) {
        try {
            Row row;
            Row actionRow = fieldConditionDobj.getRow("CorrActionInfo", new Criteria(Column.getColumn("CorrActionInfo", "ACTION_ID"), actionID, QueryConstants.EQUAL));
            Criteria criteria = null;
            boolean specialCondition = true;
            // For a system action the field must allow shared or unique comparison. For a custom
            // action it must have an advanced comparator row. This gate applies only to operations
            // above 100.
            if ((boolean) actionRow.get("IS_SYSTEMGENERATED")) {
                criteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), actionID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CorrActionCondnFields", "CONDN_FIELD_ID"), fieldID, QueryConstants.EQUAL));
                row = fieldConditionDobj.getRow("CorrActionCondnFields", criteria);
                specialCondition = (Boolean) row.get("SHAREDACTION_ALLOWED") || (Boolean) row.get("UNIQUEACTION_ALLOWED");
            } else {
                criteria = new Criteria(Column.getColumn("ADSFieldsVSITSCorrComparator", "FIELD_ID"), fieldID, QueryConstants.EQUAL);
                row = fieldConditionDobj.getRow("ADSFieldsVSITSCorrComparator", criteria);
                specialCondition = (row != null);
            }
            // Example: operation 103 on a system field where SHAREDACTION_ALLOWED and
            // UNIQUEACTION_ALLOWED are both false returns false before any comparator is read.
            if (operation > 100 && !specialCondition) {
                return false;
            }

            criteria = new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldID, QueryConstants.EQUAL);

            Join join = new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]{"RUN_TIME_TYPE_ID"}, new String[]{"RUN_TIME_TYPE_ID"}, Join.INNER_JOIN);
            Iterator<?> adsFieldComparator = fieldConditionDobj.getRows("ADSFieldRunTimeTypeVsComparator", criteria, join);
            List<Long> conditionIds = new ArrayList<Long>();
            while (adsFieldComparator.hasNext()) {
                row = (Row) adsFieldComparator.next();
                conditionIds.add((Long) row.get("COMPARATOR_ID"));
            }
            Iterator<?> constantItr = fieldConditionDobj.getRows("ADSFieldComparators", new Criteria(Column.getColumn("ADSFieldComparators", "COMPARATOR_ID"), conditionIds.toArray(), QueryConstants.IN));
            while (constantItr.hasNext()) {
                Row comparatorItr = (Row) constantItr.next();
                Join conditionJoin = new Join("ADSFieldComparators", "ITSCorrConditionVSADSComparators", new String[]{"COMPARATOR_ID"}, new String[]{"COMPARATOR_ID"}, Join.INNER_JOIN);
                Iterator<?> conditionMappingIterator = fieldConditionDobj.getRows("ITSCorrConditionVSADSComparators", comparatorItr, conditionJoin);
                List<Long> conditionMappingIds = new ArrayList<Long>();
                while (conditionMappingIterator.hasNext()) {
                    row = (Row) conditionMappingIterator.next();
                    conditionMappingIds.add((Long) row.get("CONDITION_ID"));
                }
                // When a comparator maps to several conditions, only the row that getRow returns
                // for the IN filter is compared.
                row = (Row) fieldConditionDobj.getRow("ITSCorrelationConditions", new Criteria(Column.getColumn("ITSCorrelationConditions", "CONDITION_ID"), conditionMappingIds.toArray(), QueryConstants.IN));
                int oprationCheck = Integer.parseInt(row.get("CONDITION_OPERATION").toString());
                int typeCheck = Integer.parseInt(row.get("TYPE").toString());
                if (typeCheck == type && oprationCheck == operation) {
                    return true;
                }
            }

            Iterator<?> adsFieldToAdvancedComparator = fieldConditionDobj.getRows("ADSFieldsVSITSCorrComparator", criteria);
            List<Long> advancedComparatorIds = new ArrayList<Long>();
            while (adsFieldToAdvancedComparator.hasNext()) {
                row = (Row) adsFieldToAdvancedComparator.next();
                advancedComparatorIds.add((Long) row.get("COMPARATOR_ID"));
            }
            // The advanced check resolves the condition through an explicit join and compares the
            // same pair of values.
            constantItr = fieldConditionDobj.getRows("ITSCorrConditionVSCorrComparators", new Criteria(Column.getColumn("ITSCorrConditionVSCorrComparators", "COMPARATOR_ID"), advancedComparatorIds.toArray(), QueryConstants.IN));
            while (constantItr.hasNext()) {
                Row comparatorItr = (Row) constantItr.next();
                Join conditionJoin = new Join("ITSCorrConditionVSCorrComparators", "ITSCorrelationConditions", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, Join.INNER_JOIN);
                Row conditionItr = (Row) fieldConditionDobj.getRow("ITSCorrelationConditions", comparatorItr, conditionJoin);
                int oprationCheck = Integer.parseInt(conditionItr.get("CONDITION_OPERATION").toString());
                int typeCheck = Integer.parseInt(conditionItr.get("TYPE").toString());
                if (typeCheck == type && oprationCheck == operation) {
                    return true;
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to validate operation for fieldID " + fieldID + " and actionID {1} : " + actionID, exp);
        }

        return false;
    }

    /**
     * For the rule behind a notification id, lists each configured action in CONFIG_ORDER with
     * ACTION_CONFIG_ID, a translated NAME, a TOOLTIP of the form "Action n : name", and a LIST of
     * fields. The list ends with three added entries: ACTNDESC, ACTNTIME and ACTNDATE.
     * ACTION_INDEX counts the actions from 1. Errors are logged and rethrown as status 7427.
     */
    public static JSONArray getCorrelationActionsAndFieldsList(Long notifId, ADSResourceBundle adsResourceBundle, boolean excludeMessage) throws BaseStatusCode {
        JSONArray actionsFieldsInfo = new JSONArray();
        try {
            List<String> tableList = Arrays.asList("CorrNotificationMapping", "CorrRuleInfo", "CorrConfiguredActions", "CorrActionInfo");
            Criteria notifCriteria = new Criteria(Column.getColumn("CorrNotificationMapping", "NOTIFID"), notifId, QueryConstants.EQUAL);
            DataObject dobj = DBHandler.getPersistenceObject().get(tableList, notifCriteria);
            // All condition fields and all fields are merged in without a filter, so any action's
            // fields can be resolved in memory.
            dobj.merge(DBHandler.getPersistenceObject().get("CorrActionCondnFields", (Criteria) null));
            dobj.merge(DBHandler.getPersistenceObject().get("ADSFields", (Criteria) null));
            if (dobj != null) {
                dobj.sortRows("CorrConfiguredActions", new SortColumn[]{new SortColumn("CorrConfiguredActions", "CONFIG_ORDER", true)});
                dobj.sortRows("CorrActionCondnFields", new SortColumn[]{new SortColumn("CorrActionCondnFields", "CONDN_FIELD_ID", true)});
                Iterator<?> configActionItr = dobj.getRows("CorrConfiguredActions");
                // i numbers the actions in CONFIG_ORDER and is written into the tooltip and into
                // every field entry of that action.
                int i = 1;
                while (configActionItr.hasNext()) {
                    Row configActionRow = (Row) configActionItr.next();
                    Row actionInfo = dobj.getRow("CorrActionInfo", configActionRow);
                    JSONObject action = new JSONObject();
                    action.put("ACTION_CONFIG_ID", configActionRow.get("CONFIG_ID"));
                    String description = actionInfo.get("DESCRIPTION") == null ? (String) actionInfo.get("DISPLAY_NAME") : (String) actionInfo.get("DESCRIPTION");
                    action.put("NAME", adsResourceBundle.getString(description));
                    action.put("HASCHILD", true);
                    action.put("TOOLTIP", adsResourceBundle.getString("Action") + " " + i + " : " + action.getString("NAME"));
                    Iterator fieldIterator = null;
                    String fieldColumnName = "CONDN_FIELD_ID";
                    // This holds IS_SYSTEMGENERATED itself. When true, the action's own
                    // CorrActionCondnFields rows are listed; when false, every ADSFields row is
                    // listed under FIELD_ID.
                    Boolean isCustomAction = (Boolean) actionInfo.get("IS_SYSTEMGENERATED");
                    if (isCustomAction) {
                        Criteria actionCriteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), configActionRow.get("ACTION_ID"), QueryConstants.EQUAL);
                        fieldIterator = dobj.getRows("CorrActionCondnFields", actionCriteria);
                    } else {
                        fieldIterator = dobj.getRows("ADSFields");
                        fieldColumnName = "FIELD_ID";
                    }
                    JSONArray fields = new JSONArray();
                    while (fieldIterator.hasNext()) {
                        Row fieldRow = (Row) fieldIterator.next();
                        JSONObject field = new JSONObject();
                        field.put("ACTION_CONFIG_ID", configActionRow.get("CONFIG_ID"));
                        field.put("ACTION_INDEX", i);
                        field.put("FIELD_ID", fieldRow.get(fieldColumnName));
                        if (isCustomAction) {
                            Criteria fieldCrit = new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldRow.get("CONDN_FIELD_ID"), QueryConstants.EQUAL);
                            fieldRow = (Row) dobj.getRow("ADSFields", fieldCrit);
                        }
                        // With excludeMessage, the field named MESSAGE is skipped, and the object
                        // already partly filled for it is discarded.
                        if (fieldRow.get("NAME").toString().equals("MESSAGE")) {
                            if (excludeMessage) {
                                continue;
                            }
                        }
                        field.put("FIELD_INDEX_NAME", fieldRow.get("NAME"));
                        field.put("NAME", adsResourceBundle.getString(fieldRow.get("NAME").toString()));

                        fields.put(field);
                    }
                    // The three added entries carry no FIELD_ID or ACTION_CONFIG_ID. They are
                    // identified only by FIELD_INDEX_NAME and ACTION_INDEX.
                    JSONObject actionNameField = new JSONObject();
                    actionNameField.put("NAME", adsResourceBundle.getString("DESCRIPTION"));
                    actionNameField.put("FIELD_INDEX_NAME", "ACTNDESC");
                    actionNameField.put("ACTION_INDEX", i);
                    fields.put(actionNameField);
                    actionNameField = new JSONObject();
                    actionNameField.put("NAME", adsResourceBundle.getString("TIME"));
                    actionNameField.put("FIELD_INDEX_NAME", "ACTNTIME");
                    actionNameField.put("ACTION_INDEX", i);
                    fields.put(actionNameField);
                    actionNameField = new JSONObject();
                    actionNameField.put("NAME", adsResourceBundle.getString("DATE"));
                    actionNameField.put("FIELD_INDEX_NAME", "ACTNDATE");
                    actionNameField.put("ACTION_INDEX", i);
                    fields.put(actionNameField);
                    action.put("LIST", fields);

                    actionsFieldsInfo.put(action);
                    i++;
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to get correlation action and fields list : ", exp);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return actionsFieldsInfo;
    }

    /**
     * Returns the names of fields associated with the named condition field of one configured
     * action, following CorrActionCondnFields to CorrAssociatedFieldsInfo to ADSFields. Associated
     * ids with no ADSFields row in the result are skipped. Errors are logged and give an empty or
     * partial list.
     */
    public static List<String> getAssociatedFields(Long actionConfigId, String fieldName) throws BaseStatusCode {
        List<String> associatedFields = new ArrayList<String>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrConfiguredActions"));
            selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionInfo", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CorrActionInfo", "CorrActionCondnFields", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CorrActionCondnFields", "ADSFields", new String[]{"CONDN_FIELD_ID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CorrActionCondnFields", "CorrAssociatedFieldsInfo", new String[]{"FIELD_CONFIG_ID"}, new String[]{"FIELD_CONFIG_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));
            selectQuery.addSelectColumn(Column.getColumn("CorrAssociatedFieldsInfo", "*"));
            selectQuery.addSelectColumn(Column.getColumn("CorrConfiguredActions", "*"));
            selectQuery.addSelectColumn(Column.getColumn("CorrActionInfo", "*"));
            selectQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "*"));
            Criteria actionCriteria = new Criteria(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"), actionConfigId, QueryConstants.EQUAL);
            // The field is matched by its exact ADSFields NAME within the configured action given
            // by CONFIG_ID.
            actionCriteria = actionCriteria.and(new Criteria(Column.getColumn("ADSFields", "NAME"), fieldName, QueryConstants.EQUAL));
            selectQuery.setCriteria(actionCriteria);
            DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
            if (dobj != null) {
                Iterator<?> conditions = dobj.getRows("CorrActionCondnFields");
                while (conditions.hasNext()) {
                    Row field = (Row) conditions.next();
                    // Associated rows are matched through FIELD_CONFIG_ID, and each one points to
                    // another field by FIELD_ID.
                    Iterator<?> assFieldsIterator = dobj.getRows("CorrAssociatedFieldsInfo", new Criteria(Column.getColumn("CorrAssociatedFieldsInfo", "FIELD_CONFIG_ID"), field.get("FIELD_CONFIG_ID"), QueryConstants.EQUAL));
                    while (assFieldsIterator.hasNext()) {
                        Row r = (Row) assFieldsIterator.next();
                        Row assField = dobj.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), r.get("FIELD_ID"), QueryConstants.EQUAL));
                        if (assField != null) {
                            associatedFields.add((String) assField.get("NAME"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to get associated fields for actionconfigID " + actionConfigId + " & fieldName " + fieldName, e);
        }
        return associatedFields;
    }

    /**
     * Turns a DataObject holding the rule, configured actions, dynamics, action info, condition
     * fields and fields into an array of actions. Each has ACTION_CONFIG_ID, ACTION_ID, a
     * translated DESCRIPTION (or DISPLAY_NAME), HITS, and FIELDS of {NAME, FIELD_INDEX_NAME}.
     * These keys match what createTable and appendActionTable read. A null DataObject gives an
     * empty array. Translation uses the default bundle, not a caller's locale.
     */
    public static JSONArray getActionsAndFields(Long ruleId, DataObject dataObject) throws Exception {
        JSONArray actionsAndFields = new JSONArray();
        if (dataObject != null) {
            // Configured actions are picked with a criteria on CorrRuleInfo.RULE_ID, so the
            // DataObject can hold several rules.
            Iterator<?> actions = dataObject.getRows("CorrConfiguredActions", new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleId, QueryConstants.EQUAL));
            while (actions.hasNext()) {
                Row action = (Row) actions.next();
                Row actionInfo = dataObject.getRow("CorrActionInfo", action);
                Row actionDynamics = dataObject.getRow("CorrActionDynamics", action);
                JSONObject actn = new JSONObject();
                actn.put("ACTION_CONFIG_ID", action.get("CONFIG_ID"));
                actn.put("ACTION_ID", actionInfo.get("ACTION_ID"));
                if (actionInfo.get("DESCRIPTION") != null) {
                    actn.put("DESCRIPTION", I18N.getInstance().getBundle().getString((String) actionInfo.get("DESCRIPTION")));
                } else {
                    actn.put("DESCRIPTION", I18N.getInstance().getBundle().getString((String) actionInfo.get("DISPLAY_NAME")));
                }
                // HITS defaults to 1 when THRESHOLD_HITS is null, which keeps appendActionTable
                // from adding a count.
                actn.put("HITS", actionDynamics.get("THRESHOLD_HITS") != null ? actionDynamics.get("THRESHOLD_HITS") : 1);
                Iterator<?> conditionFields = dataObject.getRows("CorrActionCondnFields", actionInfo);
                JSONArray fields = new JSONArray();
                while (conditionFields.hasNext()) {
                    Row conditionField = (Row) conditionFields.next();
                    Row field = (Row) dataObject.getRow("ADSFields", conditionField);
                    JSONObject fieldObj = new JSONObject();
                    fieldObj.put("NAME", I18N.getInstance().getBundle().getString(field.get("NAME").toString()));
                    fieldObj.put("FIELD_INDEX_NAME", field.get("NAME"));
                    fields.put(fieldObj);
                }
                actn.put("FIELDS", fields);
                actionsAndFields.put(actn);
            }
        }
        return actionsAndFields;
    }

    /**
     * Loads the six tables for one rule with joins from QueryConstructor, sorted by CONFIG_ORDER,
     * and hands the result to the two-argument form. Errors give an empty array.
     */
    public static JSONArray getActionsAndFields(Long ruleId) {
        JSONArray actionsAndFields = new JSONArray();
        try {
            List<String> tableList = Arrays.asList("CorrRuleInfo", "CorrConfiguredActions", "CorrActionDynamics", "CorrActionInfo", "CorrActionCondnFields", "ADSFields");

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            List joinList = QueryConstructor.getJoins(tableList);
            for (Object join : joinList) {
                selectQuery.addJoin((Join) join);
            }
            selectQuery.setCriteria(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleId, QueryConstants.EQUAL));
            // Sorting in the query sets the order of the actions in the result.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ORDER"), true));
            DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
            actionsAndFields = getActionsAndFields(ruleId, dataObject);

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to get actions and fields for ruleID  : " + ruleId, e);
        }

        return actionsAndFields;
    }

    /**
     * Returns the translated DESCRIPTION of the action behind a configured action id. The empty
     * string is returned when the lookup or the translation fails, including when DESCRIPTION is
     * null.
     */
    public static String getActionDescription(Long actionConfigId) {
        String desc = "";
        try {
            List<String> tableList = Arrays.asList("CorrConfiguredActions", "CorrActionInfo");
            Criteria criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"), actionConfigId, QueryConstants.EQUAL);
            DataObject actionDo = DBHandler.getPersistenceObject().get(tableList, criteria);
            if (actionDo != null) {
                Row action = actionDo.getFirstRow("CorrActionInfo");
                desc = I18N.getInstance().getBundle().getString(action.get("DESCRIPTION").toString());

            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to get action description for actionConfigID  : " + actionConfigId, e);
        }
        return desc;
    }

    /**
     * Seeds a user's report mappings on first use. When the user has no
     * CorrelationReportToUserMapping rows, one row per system-generated rule is added and saved. A
     * null dobj is replaced by a fresh fetch of the user's rows; that replacement stays local, so
     * the caller's reference does not change.
     */
    public static void handleInitialUserReportData(DataObject dobj, Long userID) throws DataAccessException {
        if (dobj == null) {
            Criteria userCriteria = new Criteria(new Column("CorrelationReportToUserMapping", "USER_ID"), userID, QueryConstants.EQUAL);
            dobj = DBHandler.getPersistenceObject().get("CorrelationReportToUserMapping", userCriteria);
        }
        // Any existing row means the user was already seeded, so nothing is written.
        int count = dobj.size("CorrelationReportToUserMapping");
        if (count > 0) {
            return;
        }

        // Only system-generated rules are seeded. Custom rules need an explicit enable.
        DataObject dataObject = DBHandler.getPersistenceObject().get("CorrRuleInfo", new Criteria(Column.getColumn("CorrRuleInfo", "IS_SYSTEMGENERATED"), true, QueryConstants.EQUAL));
        Iterator<?> iterator = dataObject.getRows("CorrRuleInfo");
        while (iterator.hasNext()) {
            Row rule = (Row) iterator.next();
            Long ruleId = (Long) rule.get("RULE_ID");
            Row ruleToReportConfig = new Row("CorrelationReportToUserMapping");
            ruleToReportConfig.set("RULE_ID", ruleId);
            ruleToReportConfig.set("USER_ID", userID);
            dobj.addRow(ruleToReportConfig);
        }
        // The added rows are written through the DataObject in one update.
        DBHandler.getPersistenceObject().update(dobj);
    }

    /**
     * Seeds the user's mappings first. It then adds or removes, in dobj, the mapping row that
     * criteria selects: status false deletes an existing row, and true adds a row for ruleID and
     * userID when none matched. These changes are not written to the database here.
     */
    public static void enableDisableReport(DataObject dobj, Long ruleID, Long userID, Boolean status, Criteria criteria) throws DataAccessException {
        handleInitialUserReportData(dobj, userID);
        Row reportRow = dobj.getRow("CorrelationReportToUserMapping", criteria);
        if (!status) {
            if (reportRow != null) {
                dobj.deleteRow(reportRow);
            }
        } else {
            if (reportRow == null) {
                Row ruleToReportConfig = new Row("CorrelationReportToUserMapping");
                ruleToReportConfig.set("RULE_ID", ruleID);
                ruleToReportConfig.set("USER_ID", userID);
                dobj.addRow(ruleToReportConfig);

            }
        }
    }

    /**
     * Collects distinct CONDN_FIELD_ID values as strings. The HashSet drops duplicates, and the
     * returned order is not defined.
     */
    private static String[] getFieldsList(Iterator fieldRows) {
        Set<String> result = new HashSet<String>();

        while (fieldRows.hasNext()) {
            Row row = (Row) fieldRows.next();
            result.add(((Long) row.get("CONDN_FIELD_ID")).toString());
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Left joins keep the rule row even without notification, alert profile or expression rows. If
     * the query fails, the error is logged and null is returned.
     */
    public static DataObject getRuleNotificationData(Long ruleID) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrRuleInfo"));
            selectQuery.addJoin(new Join(new Table("CorrRuleInfo"), new Table("CorrNotificationMapping"), new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(new Table("CorrNotificationMapping"), new Table("ITSAlertProfileConfigurations"), new String[]{"NOTIFID"}, new String[]{"ALERT_PROFILE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(new Table("ITSAlertProfileConfigurations"), new Table("ITSAlertVsCriteriaExpressionsMapping"), new String[]{"ALERT_PROFILE_ID"}, new String[]{"ALERT_PROFILE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(new Table("ITSAlertVsCriteriaExpressionsMapping"), new Table("ITSAlertCriteriaExpressions"), new String[]{"CRITERIA_EXP_ID"}, new String[]{"CRITERIA_EXP_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(new Criteria(new Column("CorrRuleInfo", "RULE_ID"), ruleID, QueryConstants.EQUAL));
            return DBHandler.getPersistenceObject().get(selectQuery);
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Unable to get rule notification for ruleID : " + ruleID, e);
            return null;
        }
    }

    /**
     * Generic lookup by exact DISPLAY_NAME in any table that has that column. It returns the
     * requested column from the first match.
     */
    public static Long getDefaultCategory(String tableName, String categoryName, String columnName) throws DataAccessException {
        Criteria categoryCriteria = new Criteria(new Column(tableName, "DISPLAY_NAME"), categoryName, QueryConstants.EQUAL);
        DataObject dobj = DBHandler.getPersistenceObject().get(tableName, categoryCriteria);
        return (Long) dobj.getFirstRow(tableName).get(columnName);
    }

    /**
     * Loads every field with its comparators through two views, basic and advanced, plus all
     * action info, condition fields and conditions. The result is the kind of DataObject that
     * isValidOperation and getCriteriaJSONObject search. Query errors become status 7431.
     */
    public static DataObject getCompleteFieldData() throws BaseStatusCode {
        SelectQuery adsSelectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
        adsSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        // In the basic view ADSFieldTypes is an inner join, so a field with no type row appears
        // only through the advanced view, where that join is a LEFT join.
        adsSelectQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[]{"FIELD_TYPE_ID"}, new String[]{"FIELD_TYPE_ID"}, Join.INNER_JOIN));
        adsSelectQuery.addJoin(new Join("ADSFields", "ADSFieldsVsValueProviders", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN));
        adsSelectQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]{"RUN_TIME_TYPE_ID"}, new String[]{"RUN_TIME_TYPE_ID"}, Join.INNER_JOIN));
        adsSelectQuery.addJoin(new Join("ADSFieldRunTimeTypes", "ADSFieldRunTimeTypeVsComparator", new String[]{"RUN_TIME_TYPE_ID"}, new String[]{"RUN_TIME_TYPE_ID"}, Join.INNER_JOIN));
        adsSelectQuery.addJoin(new Join("ADSFieldRunTimeTypeVsComparator", "ADSFieldComparators", new String[]{"COMPARATOR_ID"}, new String[]{"COMPARATOR_ID"}, Join.INNER_JOIN));
        adsSelectQuery.addJoin(new Join("ADSFieldComparators", "ITSCorrConditionVSADSComparators", new String[]{"COMPARATOR_ID"}, new String[]{"COMPARATOR_ID"}, Join.INNER_JOIN));

        SelectQuery itsSelectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
        itsSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        itsSelectQuery.addJoin(new Join("ADSFields", "ADSFieldsVSITSCorrComparator", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
        itsSelectQuery.addJoin(new Join("ADSFields", "ADSFieldsVsValueProviders", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN));
        itsSelectQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[]{"FIELD_TYPE_ID"}, new String[]{"FIELD_TYPE_ID"}, Join.LEFT_JOIN));
        itsSelectQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]{"RUN_TIME_TYPE_ID"}, new String[]{"RUN_TIME_TYPE_ID"}, Join.INNER_JOIN));
        itsSelectQuery.addJoin(new Join("ADSFieldsVSITSCorrComparator", "ITSCorrelationAdvancedComparator", new String[]{"COMPARATOR_ID"}, new String[]{"COMPARATOR_ID"}, Join.INNER_JOIN));
        itsSelectQuery.addJoin(new Join("ITSCorrelationAdvancedComparator", "ITSCorrConditionVSCorrComparators", new String[]{"COMPARATOR_ID"}, new String[]{"COMPARATOR_ID"}, Join.INNER_JOIN));

        // The queries are built outside the try, and only running them is guarded.
        try {
            DataObject dobj = DBHandler.getPersistenceObject().get(adsSelectQuery);
            dobj.merge(DBHandler.getPersistenceObject().get(itsSelectQuery));
            dobj.merge(DBHandler.getPersistenceObject().get("CorrActionInfo", (Criteria) null));
            dobj.merge(DBHandler.getPersistenceObject().get("CorrActionCondnFields", (Criteria) null));
            dobj.merge(DBHandler.getPersistenceObject().get("ITSCorrelationConditions", (Criteria) null));
            return dobj;
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Unable to get complete field data for correlation : ", e);
            throw BaseStatusCode.getBaseStatusCode(7431);
        }
    }

    /**
     * Loads the table-view column settings for one rule: configured actions in CONFIG_ORDER,
     * left-joined to the primary view table and to action info. Every field with an advanced
     * comparator is merged in, followed by condition-field data when an action qualifies.
     */
    public static DataObject getTableViewData(Long ruleID,boolean isActivityRule) throws DataAccessException{
        String tableName1 = "CorrTableViewConfig";
        String tableName2 = "ActivityTableViewConfig";
        // For activity rules the two table names swap, so ActivityTableViewConfig becomes the
        // primary table.
        if(isActivityRule){
            tableName1 = "ActivityTableViewConfig";
            tableName2 = "CorrTableViewConfig";
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("CorrConfiguredActions"));
        query.addJoin(new Join("CorrConfiguredActions", tableName1, new String[]{"CONFIG_ID"}, new String[]{"ACTION_CONFIG_ID"}, Join.LEFT_JOIN));
        // Only activity rules join the second view table, on FIELD_CONFIG_ID, and select its
        // columns together with PROVIDER_ID.
        if(isActivityRule){
            query.addJoin(new Join(tableName1,tableName2,new String[]{"FIELD_CONFIG_ID"},new String[]{"FIELD_CONFIG_ID"},Join.LEFT_JOIN));
        }
        query.addJoin(new Join("CorrConfiguredActions", "CorrActionInfo", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"));
        query.addSelectColumn(Column.getColumn("CorrConfiguredActions", "ACTION_ID"));
        query.addSelectColumn(Column.getColumn(tableName1, "TABLE_VIEW_ID"));
        query.addSelectColumn(Column.getColumn(tableName1, "ACTION_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn(tableName1, "FIELD_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn(tableName1, "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn(tableName1, "DISPLAY_TYPE"));
        query.addSelectColumn(Column.getColumn(tableName1, "DISPLAY_ORDER"));
        query.addSelectColumn(Column.getColumn(tableName1, "IS_RESOLVED"));
        query.addSelectColumn(Column.getColumn(tableName1, "RULE_ID"));
        if(isActivityRule){
            query.addSelectColumn(Column.getColumn(tableName2, "TABLE_VIEW_ID"));
            query.addSelectColumn(Column.getColumn(tableName2, "ACTION_CONFIG_ID"));
            query.addSelectColumn(Column.getColumn(tableName2, "FIELD_CONFIG_ID"));
            query.addSelectColumn(Column.getColumn(tableName2, "DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn(tableName2, "DISPLAY_TYPE"));
            query.addSelectColumn(Column.getColumn(tableName2, "DISPLAY_ORDER"));
            query.addSelectColumn(Column.getColumn(tableName2, "IS_RESOLVED"));
            query.addSelectColumn(Column.getColumn(tableName2, "RULE_ID"));
            query.addSelectColumn(Column.getColumn(tableName1, "PROVIDER_ID"));
        }
        query.addSelectColumn(Column.getColumn("CorrActionInfo", "ACTION_ID", "CORR_ACTION_ID"));
        query.addSelectColumn(Column.getColumn("CorrActionInfo", "IS_SYSTEMGENERATED"));
        query.addSelectColumn(Column.getColumn("CorrActionInfo", "DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("CorrActionInfo", "DISPLAY_NAME"));
        query.addSortColumn(new SortColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ORDER"), true));
        Criteria criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "RULE_ID"), ruleID, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        DataObject dobj = DBHandler.getPersistenceObject().get(query);
        
        // This merges in every field that has an advanced comparator, with its value providers,
        // whatever the rule.
        SelectQuery customQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
        customQuery.addSelectColumn(Column.getColumn(null, "*"));
        customQuery.addJoin(new Join("ADSFields", "ADSFieldsVSITSCorrComparator", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
        customQuery.addJoin(new Join("ADSFields", "ADSFieldsVsValueProviders", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN));
        DataObject indexDobj = DBHandler.getPersistenceObject().get(customQuery);
        dobj.merge(indexDobj);
        Iterator configuredRows = dobj.getRows("CorrConfiguredActions");
        while (configuredRows.hasNext()) {
            Row configuredRow = (Row) configuredRows.next();
            Row actionInfoRow = dobj.getRow("CorrActionInfo", configuredRow);
            criteria = new Criteria(Column.getColumn("CorrCriteriaExpressions", "CRITERIA_EXP_ID"), configuredRow.get("CRITERIA_EXP_ID"), QueryConstants.EQUAL);
            Row actionGroupRow = dobj.getRow("CorrCriteriaExpressions", criteria);
            // An action qualifies when it is system generated or has a criteria expression row in
            // dobj. The query below is filtered by rule, not by this action, so it loads condition
            // fields for every configured action of the rule.
            if ((Boolean) actionInfoRow.get("IS_SYSTEMGENERATED") || actionGroupRow != null) {
                customQuery = new SelectQueryImpl(Table.getTable("CorrConfiguredActions"));
                customQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionCondnFields", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
                customQuery.addJoin(new Join("CorrActionCondnFields", "ADSFields", new String[]{"CONDN_FIELD_ID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN));
                customQuery.addJoin(new Join("ADSFields", "ADSFieldsVSITSCorrComparator", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN));
                customQuery.addJoin(new Join("ADSFields", "ADSFieldsVsValueProviders", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN));

                customQuery.addSelectColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"));
                customQuery.addSelectColumn(Column.getColumn("CorrConfiguredActions", "ACTION_ID"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "ACTION_ID", "ACTION_CONDN_FIELDID"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "CONDN_FIELD_ID"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "DISPLAY_NAME"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "DESCRIPTION"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "TABLECOLUMN_ALLOWED"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "DATA_HANDLER_METHOD"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "IS_NUMERIC"));
                customQuery.addSelectColumn(Column.getColumn("ADSFields", "FIELD_ID"));
                customQuery.addSelectColumn(Column.getColumn("ADSFields", "NAME"));
                customQuery.addSortColumn(new SortColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ORDER"), true));
                criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "RULE_ID"), ruleID, QueryConstants.EQUAL);
                customQuery.setCriteria(criteria);
                dobj.merge(DBHandler.getPersistenceObject().get(customQuery));
            }
        }
        return dobj;
    }

    public static boolean hasCorrManageRuleAccess(Long userId) {
        try {
            return CorrelationFactory.getCorrelationAdapter().isValidAction(userId, "CREATE_MANAGE_CORRELATION_RULES");
        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, "Unable to check corr report schedule access for user " + userId, exception);
            return false;
        }
    }

    /**
     * Applies a column-settings request to the rule's table view, in memory. For each entry of
     * CONFIGURED_COLUMNS, every listed field gets a view row created or updated with DISPLAY_NAME,
     * DISPLAY_TYPE, DISPLAY_ORDER and IS_RESOLVED. That action's existing rows for fields no
     * longer listed are deleted. The returned DataObject holds the changes; nothing is written to
     * the database here.
     */
    public static DataObject addOrRemoveColumn(Long ruleID, JSONObject request,boolean isActivityRule, Long providerID, Locale locale) throws DataAccessException, JSONException, BaseStatusCode {
        String tableName1 = "CorrTableViewConfig";
        String tableName2 = "ActivityTableViewConfig";
        if(isActivityRule){
            tableName1 = "ActivityTableViewConfig";
            tableName2 = "CorrTableViewConfig";
        }
        // Everything is looked up in this one DataObject, which getTableViewData fills for the
        // rule.
        DataObject dataObject = CorrelationUtil.getTableViewData(ruleID, isActivityRule);
        JSONArray arr = request.getJSONArray("CONFIGURED_COLUMNS");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject action = arr.getJSONObject(i);
            Long actionConfigID = action.getLong("ACTION_CONFIG_ID");
            JSONArray fieldinfo = action.getJSONArray("FIELDS");
            List<Object> fields = new ArrayList<>();
            Criteria actionInfoCriteria = new Criteria(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"), actionConfigID, QueryConstants.EQUAL);
            Row actionInfoRow = dataObject.getRow("CorrActionInfo", actionInfoCriteria);
            Criteria actionCriteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), actionInfoRow.get("ACTION_ID"), QueryConstants.EQUAL);
            // criteria finds the existing view row for each field. subCrit builds the deletion
            // filter for this action's rows.
            Criteria criteria = new Criteria(Column.getColumn(tableName1, "ACTION_CONFIG_ID"), actionConfigID, QueryConstants.EQUAL);
            Criteria subCrit = new Criteria(Column.getColumn(tableName1, "ACTION_CONFIG_ID"), actionConfigID, QueryConstants.EQUAL);
            // Activity view rows are also matched on RULE_ID.
            if(isActivityRule){
                criteria = criteria.and(new Criteria(Column.getColumn("ActivityTableViewConfig", "RULE_ID"), ruleID, QueryConstants.EQUAL));
            }

            for(int j = 0; j < fieldinfo.length(); j++){
                boolean isNosqlField = false;
                JSONObject field = fieldinfo.getJSONObject(j);
                // fields collects every requested FIELD_CONFIG_ID. It feeds the NOT_IN filter that
                // decides which stored rows are kept.
                fields.add(field.getLong("FIELD_CONFIG_ID"));
                Long fieldConfigID = field.getLong("FIELD_CONFIG_ID");
                // A missing DISPLAY_NAME key makes get throw JSONException. An empty or
                // whitespace-only value raises status 7427.
                if(field.get("DISPLAY_NAME") == null || field.getString("DISPLAY_NAME").trim().isEmpty()){
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
                Criteria criteria1 = criteria.and(new Criteria(Column.getColumn(tableName1,"FIELD_CONFIG_ID"),fieldConfigID,QueryConstants.EQUAL));
                Row row = dataObject.getRow(tableName1,criteria1);
                Criteria fieldCritiera = new Criteria(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"), fieldConfigID, QueryConstants.EQUAL);
                Row fieldRow = dataObject.getRow("CorrActionCondnFields", fieldCritiera);
                Row fieldInfoRow = null;
                Row condnFieldsRow = new Row("CorrActionCondnFields");
                // Without a condition-field row, the id is treated as an ADSFields FIELD_ID, and
                // the field is marked with isNosqlField.
                if(fieldRow == null){
                    fieldCritiera = new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldConfigID, QueryConstants.EQUAL);
                    fieldRow = dataObject.getRow("ADSFields",fieldCritiera);
                    Criteria fieldInfoCritiera = new Criteria(Column.getColumn("ADSFieldsVSITSCorrComparator", "FIELD_ID"), fieldConfigID, QueryConstants.EQUAL);
                    fieldInfoRow = dataObject.getRow("ADSFieldsVSITSCorrComparator", fieldInfoCritiera);
                    isNosqlField = true;
                }
                String displayName = field.getString("DISPLAY_NAME");
                Boolean isResolutionRequired = Boolean.FALSE;
                // When the requested name equals the translation of the condition field's
                // DISPLAY_NAME key, the key itself is stored and IS_RESOLVED is set true, rather
                // than storing the literal text. Example: key field.user translating to "User"
                // with the request "User " stores field.user with IS_RESOLVED true.
                if(!isNosqlField && fieldRow != null && fieldRow.get("DISPLAY_NAME") !=null){
                    String dispNameForField = (String)fieldRow.get("DISPLAY_NAME");
                    String resolvedDispName = dispNameForField;
                    try {
                        // When the key has no translation, the untranslated key is used as the
                        // comparison text.
                        resolvedDispName = I18N.getInstance().getBundle(locale).getString(dispNameForField);
                    } catch (Exception ex) {
                        LOGGER.log(Level.FINER,"i18N key-value not found for {0}",dispNameForField);
                    }
                    if(resolvedDispName.equals(displayName.trim())){
                        displayName = dispNameForField;
                        isResolutionRequired = Boolean.TRUE;
                    }
                }
                else{
                // This branch runs for fields found only in ADSFields, or for condition fields
                // with no DISPLAY_NAME, and builds a new CorrActionCondnFields row for the action.
                condnFieldsRow.set("ACTION_ID", actionInfoRow.get("ACTION_ID"));
                condnFieldsRow.set("CONDN_FIELD_ID", fieldRow.get("FIELD_ID"));
                if(!isNosqlField){
                    if(fieldInfoRow != null){
                        condnFieldsRow.set("TABLECOLUMN_ALLOWED",true);
                        condnFieldsRow.set("SHAREDACTION_ALLOWED",true);
                        condnFieldsRow.set("UNIQUEACTION_ALLOWED",true);
                    }
                        Criteria dataHandlerCritiera = new Criteria(Column.getColumn("ADSFieldsVsValueProviders", "FIELD_ID"), fieldConfigID, QueryConstants.EQUAL);
                        Row dataHandlerRow=dataObject.getRow("ADSFieldsVsValueProviders", dataHandlerCritiera);
                    // The provider class is copied into DATA_HANDLER_METHOD only when one is set.
                    if(dataHandlerRow.get("VALUE_PROVIDER_CLASS")!=null){
                        condnFieldsRow.set("DATA_HANDLER_METHOD",dataHandlerRow.get("VALUE_PROVIDER_CLASS"));
                    }
                    Criteria fieldTypeCritiera = new Criteria(Column.getColumn("ADSFieldTypes", "FIELD_ID"), fieldConfigID, QueryConstants.EQUAL);
                    Row fieldTypeRow = dataObject.getRow("ADSFieldTypes",fieldTypeCritiera);   
                    if (fieldTypeRow.get("IS_NUMERIC") != null) {
                        condnFieldsRow.set("IS_NUMERIC", fieldTypeRow.get("RUN_TIME_TYPE").equals("Number"));
                    }
                    condnFieldsRow.set("DISPLAY_NAME",fieldRow.get("FIELD_DISPLAY_NAME"));
                }
                else{
                // A field with an advanced comparator row is allowed as a table column and for
                // shared and unique actions.
                if(fieldInfoRow != null){
                        condnFieldsRow.set("TABLECOLUMN_ALLOWED",true);
                        condnFieldsRow.set("SHAREDACTION_ALLOWED",true);
                        condnFieldsRow.set("UNIQUEACTION_ALLOWED",true);
                    }
                    Criteria dataHandlerCritiera = new Criteria(Column.getColumn("ADSFieldsVsValueProviders", "FIELD_ID"), fieldConfigID, QueryConstants.EQUAL);
                    Row dataHandlerRow = dataObject.getRow("ADSFieldsVsValueProviders", dataHandlerCritiera);
                    if (dataHandlerRow.get("VALUE_PROVIDER_CLASS") != null) {
                        condnFieldsRow.set("DATA_HANDLER_METHOD", dataHandlerRow.get("VALUE_PROVIDER_CLASS"));
                    }
                    Criteria fieldTypeCritiera = new Criteria(Column.getColumn("ADSFieldTypes", "FIELD_ID"), fieldConfigID, QueryConstants.EQUAL);
                    Row fieldTypeRow = dataObject.getRow("ADSFieldTypes", fieldTypeCritiera);
                     if (fieldTypeRow.get("IS_NUMERIC") != null) {
                        condnFieldsRow.set("IS_NUMERIC", fieldTypeRow.get("RUN_TIME_TYPE").equals("Number"));
                    }
                    condnFieldsRow.set("DISPLAY_NAME",fieldRow.get("NAME"));
                }
                    // The new condition row joins dataObject, so its FIELD_CONFIG_ID can be read
                    // for the view row below.
                    dataObject.addRow(condnFieldsRow);
                    // remove(Object) is chosen because fieldConfigID is a Long, so the value is
                    // removed, not an index. The new view row is keyed by the condition row's
                    // FIELD_CONFIG_ID, which the NOT_EQUAL added to subCrit keeps from deletion.
                    fields.remove(fieldConfigID);
                    actionCriteria = actionCriteria.and(Column.getColumn("CorrActionCondnFields","FIELD_CONFIG_ID"),condnFieldsRow.get("FIELD_CONFIG_ID"),QueryConstants.NOT_EQUAL);
                }
                // A new view row needs RULE_ID and ACTION_CONFIG_ID. For activity rules it also
                // records the provider and starts visible.
                if(row == null){
                    row = new Row(tableName1);
                    row.set("RULE_ID", ruleID);
                    row.set("ACTION_CONFIG_ID",actionConfigID);
                    row.set("DISPLAY_NAME", displayName);
                    row.set("DISPLAY_TYPE",field.getInt("DISPLAY_TYPE"));
                    row.set("DISPLAY_ORDER",field.getInt("DISPLAY_ORDER"));
                    row.set("IS_RESOLVED",isResolutionRequired);
                    // Fields found only in ADSFields reference the new condition row; others keep
                    // the requested id.
                    if(isNosqlField){
                        row.set("FIELD_CONFIG_ID",condnFieldsRow.get("FIELD_CONFIG_ID"));
                    }
                    else
                        row.set("FIELD_CONFIG_ID",fieldConfigID);
                    if(isActivityRule){
                        row.set("PROVIDER_ID",providerID);
                        row.set("VISIBILITY",true);
                    }
                    dataObject.addRow(row);
                    // Newly added rows are excluded from the deletion filter explicitly.
                    subCrit = subCrit.and(new Criteria(Column.getColumn(tableName1, "FIELD_CONFIG_ID"), row.get("FIELD_CONFIG_ID"), QueryConstants.NOT_EQUAL));
                }
                else{
                    row.set("DISPLAY_NAME", displayName);
                    row.set("DISPLAY_TYPE",field.getInt("DISPLAY_TYPE"));
                    row.set("DISPLAY_ORDER",field.getInt("DISPLAY_ORDER"));
                    row.set("IS_RESOLVED",isResolutionRequired);
                    dataObject.updateRow(row);
                }
            }
            // The deletion filter matches this action's rows whose field is neither requested nor
            // newly added. Example: with stored fields 1, 2 and 3 and a request for 1 and 3, only
            // the row for 2 is deleted.
            subCrit = subCrit.and(new Criteria(Column.getColumn(tableName1, "FIELD_CONFIG_ID"), fields.toArray(), QueryConstants.NOT_IN));
            dataObject.deleteRows(tableName1, subCrit);
        }
        return dataObject;
    }

    /**
     * Parses a criteria string and collects the key of every leaf. When operations is given, only
     * leaves whose condi is in it are collected. A null string gives an empty set, and a leaf
     * without condi counts as -1.
     */
    public static HashSet<String> getKeysFromAlertCriteria(String actionCriteria, List<Integer> operations) throws JSONException {
        HashSet<String> hashSet = new HashSet<>();
        if (actionCriteria != null) {
            JSONObject alertJson = new JSONObject(actionCriteria);
            getKeysFromAlertCriteria(hashSet, alertJson, operations);
        }
        return hashSet;
    }
    
    /**
     * True when any node in the tree has key equal to field and condi equal to operation. Nodes
     * that have crit are also checked themselves. A missing condi counts as -1 and never matches.
     */
    public static boolean criteriaHasCondition(JSONObject correlationJSON, String field, Integer operation) throws JSONException{
        if(correlationJSON.has("crit")){
            JSONArray jArr = correlationJSON.getJSONArray("crit");
            for(int i = 0; i < jArr.length(); i++){
                JSONObject jObj = jArr.getJSONObject(i);

                if(criteriaHasCondition(jObj, field, operation)){
                    return true;
                }
            }
        }
        // optString and optInt keep this check from throwing on nodes that lack these keys.
        String configuredField = correlationJSON.optString("key");
        int condition = correlationJSON.optInt("condi",-1);
        if(configuredField != null && condition!= -1 && configuredField.equals(field) && operation == condition){
            return true;
        }
        
        return false;
    }

    /**
     * Leaves are the nodes without crit. With operations null every leaf key is added, and a leaf
     * without key makes getString throw.
     */
    private static void getKeysFromAlertCriteria(HashSet<String> hashSet, JSONObject alertJson, List<Integer> operations) throws JSONException {
        if (alertJson.has("crit")) {
            JSONArray jArr = alertJson.getJSONArray("crit");
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jObj = jArr.getJSONObject(i);
                getKeysFromAlertCriteria(hashSet, jObj, operations);
            }
        } else {
            int condition = alertJson.optInt("condi",-1);
            if(operations==null||operations.contains(condition)){
                hashSet.add(alertJson.getString("key"));
            }
        }
    }
    
    /**
     * Renames a field key throughout a criteria string: every node whose key equals oldValue gets
     * newValue, and the tree is serialized again. The key order of the output follows JSONObject,
     * not the input text.
     */
    public static String replaceKeysFromAlertCriteria(String actionCriteria, String oldValue, String newValue) throws JSONException {
        JSONObject alertJson = new JSONObject(actionCriteria);
        replaceKeysFromAlertCriteria(alertJson, oldValue, newValue);
        return alertJson.toString();
    }

    private static void replaceKeysFromAlertCriteria(JSONObject alertJson, String oldValue, String newValue) throws JSONException {
        if (alertJson.has("crit")) {
            JSONArray jArr = alertJson.getJSONArray("crit");
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jObj = jArr.getJSONObject(i);
                replaceKeysFromAlertCriteria(jObj,oldValue,newValue);
            }
        }
        // Both inner nodes and leaves are checked, so a key on a node with crit is renamed too.
        if(alertJson.has("key") && alertJson.getString("key").equals(oldValue)){
            alertJson.put("key", newValue);
        }
}

    /**
     * Evicts the cached client table structure for every view row in the DataObject:
     * CorrTableViewConfig rows by RULE_ID, and ActivityTableViewConfig rows by PROVIDER_ID. An
     * error is logged at FINER and stops the remaining evictions.
     */
    public static void removeTableViewCache(DataObject dataObject) {
        try {
            if (dataObject.containsTable("CorrTableViewConfig")) {
                Iterator iterator = dataObject.getRows("CorrTableViewConfig");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    removeCacheFromTable((Long)row.get("RULE_ID"), false);
                }
            }
            if (dataObject.containsTable("ActivityTableViewConfig")) {
                Iterator iterator = dataObject.getRows("ActivityTableViewConfig");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    removeCacheFromTable((Long)row.get("PROVIDER_ID"), true);
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.FINER, "Problem in clear the table cache");
        }

    }
    /**
     * Builds the cache key from a fixed prefix for each view kind plus the id. Example: id 42 in
     * the non-activity case gives "Table:201_Rule:42".
     */
    private static void removeCacheFromTable(Long ruleID,boolean isActivity) throws BaseStatusCode{
         String tableUniqueID = "Table:201_Rule:";
         if(isActivity){
            tableUniqueID  = "Table:204_Rule:";
         }
         tableUniqueID = tableUniqueID+ruleID;
         ClientTableStructureHandler.removeTableStructureFromCache(tableUniqueID);
 }
    /**
     * Walks a criteria tree and tries to compile the value of every node whose condi is 13 or 14
     * as a java.util.regex pattern. Invalid patterns are recorded in patternField: the first sets
     * key to the node's title and isValid to false, and later ones append their titles separated
     * by commas. A tree with only valid patterns leaves patternField empty.
     */
    public static void isValidPatternToCompile(JSONObject actionCriteria,JSONObject patternField) throws JSONException {
        if (actionCriteria.has("crit")) {
            JSONArray jArr = actionCriteria.getJSONArray("crit");
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jObj = jArr.getJSONObject(i);
                isValidPatternToCompile(jObj,patternField);
            }
        }
        // Inner nodes are checked as well as leaves, since this test runs after the recursion on
        // every node.
        if(actionCriteria.has("condi") && (actionCriteria.getInt("condi") == 13||actionCriteria.getInt("condi") == 14)){
            String patternString = actionCriteria.getString("value");
            try{
                Pattern.compile(patternString);
                
            }
            catch(Exception e){
                // Example: bad patterns titled "User" and then "Host" give the key "User, Host". A
                // third one titled "Use" is skipped, because contains finds "Use" inside the key.
                if(patternField.length()== 0){
                    patternField.put("key", actionCriteria.getString("title"));
                    patternField.put("isValid", false);
                }
                else{
                    String fields = patternField.getString("key");
                    if(!fields.contains(actionCriteria.getString("title"))){
                        patternField.put("key",fields+", "+actionCriteria.getString("title"));
                    }
                }
                LOGGER.log(Level.INFO, "Invalid pattern "+patternString+" found");
            }
        }
    }
    /**
     * Looks up an exact name in the given DataObject, not the database. Returns null when the
     * field is not loaded there.
     */
    public static Long getFieldIdFromName(DataObject dataObject,String name) throws DataAccessException{
        Criteria fieldCriteria = new Criteria(Column.getColumn("ADSFields", "NAME"), name, QueryConstants.EQUAL);
        Row fieldRow = dataObject.getRow("ADSFields", fieldCriteria);
        if (fieldRow != null) {
            return (Long) fieldRow.get("FIELD_ID");
        }
        return null;
    }
    
    /**
     * Returns the bundle text for itsf.exportmail.body.rule_name, then ": ", the export name and a
     * newline. When no bundle is available, the literal label "Rule Name" is used instead.
     */
    public static String getCorrelationMailBody(String exportName){
        StringBuilder mailBody;
        try{
            mailBody = new StringBuilder(I18N.getInstance().getBundle().getString("itsf.exportmail.body.rule_name"));
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE,"Unable to get I18N instance",ex);
            mailBody = new StringBuilder("Rule Name");
        }
        mailBody.append(": ").append(exportName).append("\n");
        return mailBody.toString();
    }
    /**
     * Permission check for VIEW_CORRELATION_REPORTS. Any error counts as no access.
     */
    public static boolean hasCorrReportViewAccess(Long userId) {
        try {
            return CorrelationFactory.getCorrelationAdapter().isValidAction(userId, "VIEW_CORRELATION_REPORTS");
        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, "Unable to check corr report access for user " + userId, exception);
            return false;
        }
    }

    /**
     * Converts element by element with getLong. A non-numeric entry throws JSONException.
     */
    public static Long[] jsonArrayToLongarray(JSONArray array) throws JSONException{
        Long[] result = new Long[array.length()];
        for (int index=0;index<array.length();index++){
            result[index]=array.getLong(index);
        }
        return result;
    }

    /**
     * Rejects a criteria longer than 4000 characters with status 7431 and the literal "{}" with
     * status 7432; anything else is accepted. A null string fails on length() and ends as 7431
     * through the generic catch.
     */
    public static boolean checkCriteriaValidity(String criteria) throws BaseStatusCode {
        try {
            if (criteria.length() > 4000) {
                throw BaseStatusCode.getBaseStatusCode(7431);
            }
            if (criteria.equals("{}")) {
                throw BaseStatusCode.getBaseStatusCode(7432);
            }
            return true;
        } catch (BaseStatusCode baseStatusCode) {
            // A BaseStatusCode is rethrown unchanged, so the generic handler below does not
            // replace its code.
            throw baseStatusCode;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to check criteria validitiy for criteria : " + criteria, e);
            throw BaseStatusCode.getBaseStatusCode(7431);
        }
    }
    
    /**
     * Single-type form of the builder below.
     */
    public static SelectQuery getCompleteCorrelationRuleSelectQuery(Long ruleID, int ruleType) throws DataAccessException {
        return getCompleteCorrelationRuleSelectQuery(new int[]{ruleType},ruleID);
    }

    
    /**
     * Builds, but does not run, the query for rules of the given types, optionally limited to the
     * listed ids. It joins configured actions, action info and profile mappings, plus left joins
     * to alert expressions, dynamics, criteria expressions and linked fields, and selects all
     * columns. getCompleteCorrelationDataObject adds a STATUS filter before running it.
     */
    public static SelectQuery getCompleteCorrelationRuleSelectQuery(int[] ruleType, Long... ruleID) throws DataAccessException {
        List<String> tableList = Arrays.asList("CorrRuleInfo", "CorrConfiguredActions", "CorrActionInfo", "CorrActionProfileMapping");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
        Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", "TYPE"), ruleType, QueryConstants.IN);
        selectQuery.setCriteria(criteria);
        // Skipped for a null or empty array, or when the first id is null, the same way as in
        // getCompleteCorrelationRuleActionNotifData.
        if (ruleID != null && ruleID.length > 0 && ruleID[0]!=null) {
            selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, QueryConstants.IN)));
        }
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        List joinList = QueryConstructor.getJoins(tableList);
        for (Object join : joinList) {
            selectQuery.addJoin((Join) join);
        }
        selectQuery.addJoin(new Join("CorrActionProfileMapping", "ITSAlertCriteriaExpressions", new String[]{"NOTIFID"}, new String[]{"CRITERIA_EXP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionDynamics", new String[]{"CONFIG_ID"}, new String[]{"ACTION_CONFIG_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrCriteriaExpressions", new String[]{"CRITERIA_EXP_ID"}, new String[]{"CRITERIA_EXP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrConditionLinkedFields", new String[]{"CONFIG_ID"}, new String[]{"CONFIGURED_ACTION_ID"}, Join.LEFT_JOIN));
        return selectQuery;
    }
    
    /**
     * Query for every ITSCorrelationConditions row, with all columns.
     */
    public static SelectQuery getFieldCriteriaQuery(){
        SelectQuery query = new SelectQueryImpl(Table.getTable("ITSCorrelationConditions"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        return query;
    }
    
    /**
     * Adds to a rule DataObject the field data that condition handling reads. For each
     * system-generated action it loads that action's CorrActionCondnFields rows with fields and
     * associated fields, one query per action. Then it loads the whole ADSFields,
     * ADSFieldsVSITSCorrComparator, ADSFieldsVsValueProviders and ITSCorrelationConditions tables
     * once, however many actions there are.
     */
    public static void setCorrelationFieldsData(DataObject dataObject, Persistence persistence) throws DataAccessException{
        Iterator actionIter = dataObject.getRows("CorrActionInfo");
        while (actionIter.hasNext()) {
            Row actionRow = (Row) actionIter.next();
            if ((Boolean) actionRow.get("IS_SYSTEMGENERATED")) {
                SelectQuery actionQuery = null;
                Criteria actionCriteria = null;

                actionQuery = new SelectQueryImpl(new Table("CorrActionCondnFields"));
                actionQuery.addJoin(new Join("CorrActionCondnFields", "ADSFields", new String[]{"CONDN_FIELD_ID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN));
                actionQuery.addJoin(new Join("CorrActionCondnFields", "CorrAssociatedFieldsInfo", new String[]{"FIELD_CONFIG_ID"}, new String[]{"FIELD_CONFIG_ID"}, Join.LEFT_JOIN));
                actionCriteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), actionRow.get("ACTION_ID"), QueryConstants.EQUAL);
                
                actionQuery.setCriteria(actionCriteria);
                actionQuery.addSelectColumn(Column.getColumn(null, "*"));
                dataObject.merge(persistence.get(actionQuery));
                
            }
        }
        // These full-table loads cover custom actions too, whose fields are not tied to a single
        // action.
        dataObject.merge(persistence.get("ADSFields", (Criteria) null));
        dataObject.merge(persistence.get("ADSFieldsVSITSCorrComparator", (Criteria) null));
        dataObject.merge(persistence.get("ADSFieldsVsValueProviders", (Criteria) null));
        SelectQuery query = new SelectQueryImpl(Table.getTable("ITSCorrelationConditions"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        DataObject criteriaDobj = persistence.get(query);
        dataObject.merge(criteriaDobj);
    }
    
    /**
     * Converts the editor's GROUPS into the stored crit tree. A root node {crit, logic 111, isArr,
     * sameGroup} sits under "root", so the recursion can replace it when the group operator
     * changes. Each condition is validated along the way, and fields with operation 103 are
     * recorded in nonUniqueMap under the configured action's CONFIG_ID.
     */
    public static JSONObject getJSONCriteriaObject(JSONObject criteriaObject, DataObject field, Long actionId, Map<Object, List<Object>> nonUniqueMap, Row configuredAction) throws JSONException, DataAccessException, BaseStatusCode{
        JSONArray jsonArray = new JSONArray();
        int prevOperator = 111;
        JSONArray groups = criteriaObject.getJSONArray("GROUPS");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("crit", jsonArray);
        jsonObject.put("logic", prevOperator);
        jsonObject.put("isArr", true);
        // sameGroup is true only when GROUPS is empty.
        jsonObject.put("sameGroup", groups.length() <= 0);
        JSONObject root = new JSONObject();
        root.put("root", jsonObject);
        // One group with no conditions stores nothing, and {} is returned.
        if (groups.length() == 1 && groups.getJSONObject(0).getJSONArray("CONDITIONS").length() == 0) {
            return new JSONObject();
        }
        getCorrelationCriteria(groups, jsonObject, prevOperator, 0, root, field, actionId, nonUniqueMap, configuredAction);
        JSONObject result = root.getJSONObject("root");
        if (!result.has("crit")) {
            return result;
        } else if (result.getJSONArray("crit").length() < 2) {
            return result.getJSONArray("crit").getJSONObject(0);
        }
        return result;
    }

    /**
     * Folds the groups from left to right. While a group's LINK_TO_PREV equals the previous one,
     * its conditions are added to the current node, wrapped as a sameGroup node when there are
     * several. When the operator changes, the tree built so far and the new group become the two
     * children of a new node carrying the new operator; that node replaces "root" and receives the
     * later groups.
     */
    public static void getCorrelationCriteria(JSONArray groups, JSONObject jsonObject, int prevOperator, int index, JSONObject root, DataObject field, Long actionId, Map<Object, List<Object>> nonUniqueMap, Row configuredAction) throws JSONException, DataAccessException, BaseStatusCode {
        // Recursion stops after the last group.
        if (index >= groups.length()) {
            return;
        }
        JSONObject group = groups.getJSONObject(index);
        int currentOperator = group.optInt("LINK_TO_PREV", 111);
        JSONArray conditions = group.getJSONArray("CONDITIONS");
        JSONObject iterObject = new JSONObject();
        // The first group's operator seeds prevOperator, so the first group never starts a new
        // node.
        if (index == 0) {
            prevOperator = currentOperator;
        }
        // Example: groups A(111), B(111), C(112). A and B go into the root's crit. At C,
        // {crit:[old root, C], logic:112, sameGroup:false} becomes the root.
        if (prevOperator == currentOperator) {
            JSONArray critArray = new JSONArray();
            JSONObject newObject = new JSONObject();
            newObject.put("crit", critArray);

            getCriteriaJSONObject(conditions, currentOperator, 0, newObject, iterObject, field, actionId, nonUniqueMap, configuredAction, index);
            // If getCriteriaJSONObject split this group's conditions, the node it placed under
            // iterObject's root is used instead of newObject.
            newObject = iterObject.optJSONObject("root") != null ? iterObject.optJSONObject("root") : newObject;
            if (critArray.length() > 1) {
                JSONObject criteriaObject = newObject;
                criteriaObject.put("sameGroup", true);
                criteriaObject.put("isArr", true);
                jsonObject.getJSONArray("crit").put(criteriaObject);
            } else if (critArray.length() != 0) {
                jsonObject.getJSONArray("crit").put(critArray.get(0));
            }
            getCorrelationCriteria(groups, jsonObject, currentOperator, index + 1, root, field, actionId, nonUniqueMap, configuredAction);
        } else if (index < groups.length()) {
            // The old tree keeps its own logic, and only the new parent node carries
            // currentOperator.
            JSONArray conditionJSONArray = new JSONArray();
            JSONObject criteria = new JSONObject();
            criteria.put("crit", new JSONArray());
            criteria.put("sameGroup", true);
            criteria.put("isArr", true);
            criteria.put("logic", currentOperator);
            getCriteriaJSONObject(conditions, currentOperator, 0, criteria, iterObject, field, actionId, nonUniqueMap, configuredAction, index);
            criteria = iterObject.optJSONObject("root") != null ? iterObject.optJSONObject("root") : criteria;
            // Several conditions stay wrapped as a sameGroup node; a single condition is put in
            // directly.
            if (criteria.getJSONArray("crit").length() > 1) {
                JSONObject resultJSON = new JSONObject();
                resultJSON.put("crit", conditionJSONArray);
                conditionJSONArray.put(jsonObject);
                conditionJSONArray.put(criteria);
                resultJSON.put("sameGroup", false);
                resultJSON.put("isArr", true);
                resultJSON.put("logic", currentOperator);
                root.put("root", resultJSON);
                getCorrelationCriteria(groups, resultJSON, currentOperator, index + 1, root, field, actionId, nonUniqueMap, configuredAction);
            } else{
                JSONObject resultJSON = new JSONObject();
                resultJSON.put("crit", conditionJSONArray);
                conditionJSONArray.put(jsonObject);
                conditionJSONArray.put(criteria.getJSONArray("crit").get(0));
                resultJSON.put("sameGroup", false);
                resultJSON.put("isArr", true);
                resultJSON.put("logic", currentOperator);
                root.put("root", resultJSON);
                getCorrelationCriteria(groups, resultJSON, currentOperator, index + 1, root, field, actionId, nonUniqueMap, configuredAction);
            }
        }
    }
    /**
     * Finds each rule's notification id through CorrNotificationMapping and sets IS_ENABLED on the
     * matching alert profiles to 1 or 0 in one update. If a rule's lookup fails with
     * DataAccessException, the error is logged and the rule is skipped, so the others are still
     * updated.
     */
    public static void enableDisableCorrelationNotification(JSONArray ruleIDs, Boolean status, Locale locale) throws Exception {
        ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle(locale);
        int totalIds = ruleIDs.length();
        List<Long> notifIDs = new ArrayList<Long>(totalIds);
        for (int index = 0; index < totalIds; index++) {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrNotificationMapping"));
            selectQuery.addSelectColumn(new Column("CorrNotificationMapping", "*"));

            Long ruleID = ruleIDs.getLong(index);
            LOGGER.log(Level.INFO, "for check Rule ID : {0} ", ruleID);
            selectQuery.setCriteria(new Criteria(new Column("CorrNotificationMapping", "RULE_ID"), ruleID, QueryConstants.EQUAL));
            try {
                DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
                Row row = dataObject.getRow("CorrNotificationMapping");
                Long profileId = (Long) row.get("NOTIFID");
                notifIDs.add(profileId);
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "Exception while Changing the status of the rule Id: " + ruleID, e);
            }
        }
        Criteria criteria = new Criteria(Column.getColumn("ITSAlertProfileConfigurations", "ALERT_PROFILE_ID"), notifIDs.toArray(), QueryConstants.IN);
        // The status is passed to the update helper as the string "1" or "0".
        DataBaseReqestProcessor.executeUpdateQuery("ITSAlertProfileConfigurations", "IS_ENABLED", Integer.toString(status ? 1 : 0), criteria);
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ITSAlertProfileConfigurations"));
        selectQuery.addSelectColumn(Column.getColumn("ITSAlertProfileConfigurations", "ALERT_PROFILE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSAlertProfileConfigurations", "ALERT_PROFILE_NAME"));
        selectQuery.setCriteria(criteria);
        DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
        Iterator iter = dobj.getRows("ITSAlertProfileConfigurations");
        List<String> alertNames = new ArrayList<String>();
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            alertNames.add(adsResourceBundle.getString((String) row.get("ALERT_PROFILE_NAME")));
        }
    }

    /**
     * Converts one group's conditions into crit leaves, starting at index. Each condition's field
     * is resolved in fieldConditionDobj, and isValidOperation must accept its (TYPE, OPERATION)
     * pair or status 12292 is thrown. TYPE decides the extra keys: 0 sets value; 3 sets value1 and
     * value2; 2 sets the group number and, when asked, isHidden; 1 sets none. Leaves are added to
     * criteriaObject while LINK_TO_PREV stays the same.
     */
    public static void getCriteriaJSONObject(JSONArray conditions, int prevOperator, int index, JSONObject criteriaObject, JSONObject root,DataObject fieldConditionDobj,Long actionId,Map<Object,List<Object>> nonUniqueMap, Row configuredAction,int groupIndex) throws JSONException, DataAccessException,BaseStatusCode {
        if (index >= conditions.length()) {
            return;
        }
        JSONObject conditionObject = new JSONObject();
        JSONObject condition = conditions.getJSONObject(index);
        Row field = fieldConditionDobj.getRow("ADSFields", new Criteria(new Column("ADSFields", "FIELD_ID"), condition.getLong("FIELD_ID"), QueryConstants.EQUAL));
        Row fieldTypeRow = fieldConditionDobj.getRow("ADSFieldRunTimeTypes",field);
        // Example: a field whose run-time type is "Number" gets type 101; "Select", or any other
        // value, gets 102.
        Integer fieldType = "Number".equals(fieldTypeRow.get("RUN_TIME_TYPE")) ? 101 : 102;
        // Validation runs before the leaf is built, so one invalid condition stops the whole
        // conversion.
        if (!isValidOperation(fieldConditionDobj,condition.getInt("TYPE"),condition.getInt("OPERATION"),condition.getLong("FIELD_ID"),actionId)) {
            throw BaseStatusCode.getBaseStatusCode(12292);
        }
        switch (condition.getInt("TYPE")) {
            case 0:
                conditionObject.put("key", field.get("NAME"));
                conditionObject.put("isArr", false);
                conditionObject.put("type", fieldType);
                conditionObject.put("condi", condition.getInt("OPERATION"));
                conditionObject.put("value", condition.getString("CRITERIA_STRING"));
                break;
            case 2:
                conditionObject.put("key", field.get("NAME"));
                conditionObject.put("isArr", false);
                conditionObject.put("type", fieldType);
                // groupIndex is 0-based and the stored group number is 1-based.
                // getConditionCriteriaData matches this number against GROUP_INDEX.
                conditionObject.put("group", groupIndex+1);
                conditionObject.put("condi", condition.getInt("OPERATION"));
                // A REPRESENTATION_TYPE of 1 adds isHidden true. Absence, or any other value,
                // leaves the key out.
                int isHidden = condition.optInt("REPRESENTATION_TYPE",-1);
                if(isHidden == 1){
                    conditionObject.put("isHidden", true);
                }
                break;
            case 1:
                conditionObject.put("key", field.get("NAME"));
                conditionObject.put("isArr", false);
                conditionObject.put("type", fieldType);
                conditionObject.put("condi", condition.getInt("OPERATION"));
                break;
            case 3:
                conditionObject.put("key", field.get("NAME"));
                conditionObject.put("isArr", false);
                conditionObject.put("type", fieldType);
                conditionObject.put("condi", condition.getInt("OPERATION"));
                conditionObject.put("value1", condition.getString("START_CRITERIA_STRING"));
                conditionObject.put("value2", condition.getString("END_CRITERIA_STRING"));
                break;
        }
        int operation = condition.getInt("OPERATION");
        // operation 103 marks a non-unique field for this configured action
        if (operation == 103) {
            // computeIfAbsent creates the list at the first such field of this CONFIG_ID, so later
            // fields of the same action share it. A field listed twice is added twice.
            List<Object> nonUniqueFields = nonUniqueMap.computeIfAbsent(configuredAction.get("CONFIG_ID"), k -> new ArrayList<>());
            nonUniqueFields.add(condition.getLong("FIELD_ID"));
        }
        // The first condition's own LINK_TO_PREV becomes the group's operator.
        int currentCondition = condition.optInt("LINK_TO_PREV", 111);
        if (index == 0) {
            prevOperator = currentCondition;
        }
        // A changed operator splits the node only when it already holds two or more leaves.
        // Example: a(111), b(112), c(112) stay in one node whose logic becomes 112. a(111),
        // b(111), c(112) produce {crit:[node(a,b), c], logic:112}.
        if (currentCondition != prevOperator && criteriaObject.getJSONArray("crit").length() >= 2) {
            if (index < conditions.length()) {
                JSONArray conditionJSONArray = new JSONArray();
                JSONObject criteria = new JSONObject();
                criteria.put("crit", conditionJSONArray);
                // The old node keeps its logic. The new parent receives sameGroup, isArr and
                // currentCondition after the recursion returns.
                conditionJSONArray.put(criteriaObject);
                conditionJSONArray.put(conditionObject);
                root.put("root", criteria);
                getCriteriaJSONObject(conditions, currentCondition, index + 1, criteria, root,fieldConditionDobj,actionId,nonUniqueMap,configuredAction, groupIndex);
                criteria.put("sameGroup", true);
                criteria.put("isArr", true);
                criteria.put("logic", currentCondition);
            }
        } else {
            // The node's logic is overwritten by each appended leaf, so it ends with the last
            // leaf's LINK_TO_PREV.
            criteriaObject.getJSONArray("crit").put(conditionObject);
            criteriaObject.put("logic", currentCondition);
            criteriaObject.put("sameGroup",true);
            criteriaObject.put("isArr",true);
            getCriteriaJSONObject(conditions, currentCondition, index + 1, criteriaObject, root,fieldConditionDobj,actionId,nonUniqueMap,configuredAction, groupIndex);
        }
    }

    /**
     * Creates one FieldDataContainer per configured action through ObjectFactory's
     * CORRELATION_FIELD_DATA_CONTAINER_IMPL_CLASS. The arguments differ by case. With a non-empty
     * field set, they are (dataStore, action, fields, controller field, time limit) when a
     * controller field exists, and the same without the controller field otherwise. With no
     * fields, they are (dataStore, action, time limit). Every action in configuredActions gets an
     * entry.
     */
    public static Map<Long, FieldDataContainer> initializeFieldContainers(Set<Long> configuredActions, DataStore dataStore, Map<Long, Set<String>> fieldsInfo, Map<Object, String> controllerFields, Long totalPossibleTimeLimit) throws Exception {
        Map<Long, FieldDataContainer> action_container = new HashMap<>();
        for (Long configuredAction : configuredActions) {
            // A null fieldsInfo map, a missing entry and an empty set all take the branch without
            // fields.
            if(fieldsInfo != null && fieldsInfo.get(configuredAction) != null && !fieldsInfo.get(configuredAction).isEmpty()){
                FieldDataContainer fieldDataContainer;
                if (controllerFields.get(configuredAction) != null) {
                    fieldDataContainer = (FieldDataContainer) ObjectFactory.getInstance().getInstance("CORRELATION_FIELD_DATA_CONTAINER_IMPL_CLASS", new Object[]{dataStore, configuredAction, fieldsInfo.get(configuredAction), controllerFields.get(configuredAction), totalPossibleTimeLimit});
                } else {
                    fieldDataContainer = (FieldDataContainer) ObjectFactory.getInstance().getInstance("CORRELATION_FIELD_DATA_CONTAINER_IMPL_CLASS", new Object[]{dataStore, configuredAction, fieldsInfo.get(configuredAction), totalPossibleTimeLimit});
                }
                action_container.put(configuredAction, fieldDataContainer);
            }
            else {
                FieldDataContainer fieldDataContainer = (FieldDataContainer) ObjectFactory.getInstance().getInstance("CORRELATION_FIELD_DATA_CONTAINER_IMPL_CLASS", new Object[]{dataStore, configuredAction, totalPossibleTimeLimit});
                action_container.put(configuredAction,fieldDataContainer);
            }
        }
        return action_container;
    }
    
    /**
     * Loads the CorrAlertMailContent.html template, as HTML or plain text. %RULE_CONTENT% is
     * replaced by the action table from createTable, which stays empty when ruleId is null, and
     * %RULE_NAME% by the rule name. Matcher.quoteReplacement keeps any $ and \ in the inserted
     * text literal for replaceAll. If a substitution fails, the template is returned with whatever
     * placeholders remain.
     */
    public static String getDefaultCorrEmailMessage(Long ruleId, boolean isHTMLFormat, JSONArray actionFields, String ruleName, Locale locale)throws Exception{
        NotificationMailTemplate notificationMailTemplate = new NotificationMailTemplate("CorrAlertMailContent.html", null, isHTMLFormat);
        String message = notificationMailTemplate.getContent();
        ADSResourceBundle bundle = I18N.getInstance().getBundle();
        try{
             StringBuilder messageBuilder = new StringBuilder();
            if (ruleId != null) {
                createTable(messageBuilder, actionFields, bundle, isHTMLFormat);
            }
            // With ruleId null the builder stays empty, so the placeholder is simply removed.
            message = message.replaceAll("\\%RULE_CONTENT\\%", Matcher.quoteReplacement(messageBuilder.toString()));

            message = message.replaceAll("\\%RULE_NAME\\%", Matcher.quoteReplacement(ruleName));

        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while Fetching default Correlation Mail Template", e);
        }
        return message;
    }

    /**
     * Writes at most the first five actions, each only when it has at least one field from
     * IMPORTANT_FIELDS. The heading is written once, before the first action written; in HTML a
     * table is opened there and closed after the loop. Errors are logged, and whatever was already
     * appended is kept.
     */
    public static void createTable(StringBuilder builder, JSONArray actions, ADSResourceBundle rb, boolean isHTMLFormat) {
        try {
            boolean tableFlag = false;
            boolean plainTableFlag = false;
            // Example: with seven actions where only the second and sixth have important fields,
            // the second is written and the sixth, beyond the first five, is not.
            for (int i = 0; i < 5 && i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                JSONArray fields = action.getJSONArray("FIELDS");
                List<JSONObject> availableFields = new ArrayList<>();
                for (int j = 0; j < fields.length(); j++) {
                    JSONObject field = fields.getJSONObject(j);
                    if (IMPORTANT_FIELDS.contains(field.getString("FIELD_INDEX_NAME"))) {
                        availableFields.add(field);
                    }
                }
                if (availableFields.size() > 0) {
                    // tableFlag and plainTableFlag make sure the heading is written only once per
                    // mail.
                    if (isHTMLFormat && !tableFlag) {
                        builder.append("<div style=\"font-family:Gotham, 'Verdana',Helvetica Neue, Helvetica, Arial, sans-serif;font-size:11px;line-height:30px;color:#585858;margin-top:10px;\">").append(rb.getString("itsf.alert.mail.head6")).append("<br></div>");
                        builder.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border:1px solid #e4e4e4\"><tbody>");
                        tableFlag = true;
                    } else if (!isHTMLFormat && !plainTableFlag) {
                        builder.append("\n").append(rb.getString("itsf.alert.mail.head6"));
                        plainTableFlag = true;
                    }
                    appendActionTable(builder, action, availableFields, rb, isHTMLFormat);
                }
            }
            if (tableFlag) {
                builder.append("</table>");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while populating Correlation Mail Template", e);
        }
    }

    
    /**
     * Writes one action: its description, with the hit count added when HITS is above 1, then one
     * row per field. Values are written as placeholders, %<ACTION_CONFIG_ID>_<FIELD_INDEX_NAME>%
     * and %<ACTION_CONFIG_ID>_ACTNTIME%, to be filled later; no actual event data is inserted
     * here.
     */
    public static void appendActionTable(StringBuilder builder, JSONObject action, List<JSONObject> availableFields, ADSResourceBundle rb, boolean isHTMLFormat) throws JSONException {
        int occurance = action.getInt("HITS");
        String desc = action.getString("DESCRIPTION");
        String actionConfigId = action.get("ACTION_CONFIG_ID").toString();
        // Example: "User logged on." with HITS 3 becomes "User logged on 3 <EditAlert.times
        // text>.". The trailing period is dropped before the count and added again after it.
        if(occurance > 1){
            if(desc.endsWith(".")){
                desc = desc.substring(0, desc.length() - 1);
            }
            desc = desc.concat(" "+occurance+" "+rb.getString("EditAlert.times")+".");
        }
        // In HTML, the time placeholder sits in the left cell, and the description with a nested
        // field table sits in the right cell.
        if (isHTMLFormat) {
            builder.append("<tr valign=\"top\">");
            builder.append("<td  style=\"font-family:Gotham, 'Verdana',Helvetica Neue, Helvetica, Arial, sans-serif;font-size:10px;line-height:22px;background-color:#fafafa;border-right:1px solid #e4e4e4;text-align:right;padding-right:10px;padding-top:5px;border-bottom:1px solid #e4e4e4;\">%").append(actionConfigId).append("_").append("ACTNTIME%<br></td>");
            builder.append("<td  style=\"padding:5px;border-bottom:1px solid #e4e4e4;\"><div style=\"font-family:Gotham, 'Verdana',Helvetica Neue, Helvetica, Arial, sans-serif;font-size:11px;line-height:22px;padding-left:10px;\"><p><span style=\"color:#000;font-weight:bold;\">");
            builder.append(desc).append("</p></span></div>");
            builder.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"color: #444;\"><tbody>");
            for (JSONObject field : availableFields) {
                builder.append("<tr><td  style=\"font-family:Gotham, 'Verdana',Helvetica Neue, Helvetica, Arial, sans-serif;font-size:11px;line-height:22px;padding-left:10px;color:#000;\">").append(field.getString("NAME")).append("</td>");
                builder.append("<td  style=\"font-family:Gotham, 'Verdana',Helvetica Neue, Helvetica, Arial, sans-serif;font-size:11px;line-height:22px;padding-left:5px;\">: %").append(actionConfigId).append("_").append(field.getString("FIELD_INDEX_NAME")).append("%").append("</td>");
                builder.append("</tr>");
            }
            builder.append("</table></td></tr>");
        } else {
            // Plain text uses the same placeholders, with a blank line before each action.
            builder.append("\n\n%").append(actionConfigId).append("_").append("ACTNTIME% : ");
            builder.append(desc);
            builder.append("\n");
            for (JSONObject field : availableFields) {
                builder.append("\n");
                builder.append(field.getString("NAME")).append(" : ");
                builder.append("%").append(actionConfigId).append("_").append(field.getString("FIELD_INDEX_NAME")).append("%");
            }
        }
    }
    
    /**
     * Delegates to the RequestValidator configured under CORRELATION_REQUEST_VALIDATOR_IMPL_CLASS.
     * Returns false when none is configured.
     */
    public static boolean isValidRequest(Long userId, String operation) throws Exception{
        boolean result = false;
        RequestValidator requestValidator = (RequestValidator) ObjectFactory.getInstance().getImpl("CORRELATION_REQUEST_VALIDATOR_IMPL_CLASS");
        if(requestValidator != null){
            result = requestValidator.isValidAction(userId, operation);
        }
        return result;
    }
    /**
     * Maps history entries to events {time, title, message, alertId, alertData.ALERT_DETAILS},
     * where alertId is the entry's index and the details are translated name/value pairs.
     * START_TIME is taken from the last entry and END_TIME from the first; severity and its icon
     * come from alertDetails. At least one entry is needed, or reading index -1 throws
     * JSONException.
     */
    public static JSONObject getThresholdView(JSONArray historyDetails, JSONObject alertDetails) throws Exception {
        JSONObject correlationData = new JSONObject();
        JSONArray events = new JSONArray();
        ADSResourceBundle i18n = I18N.getInstance().getBundle();

        for (int i = 0; i < historyDetails.length(); i++) {
            JSONObject processedData = new JSONObject();          
            processedData.put("time", historyDetails.getJSONObject(i).optString("TIME"));
            processedData.put("title", historyDetails.getJSONObject(i).optString("ACTION_NAME"));
            processedData.put("message", historyDetails.getJSONObject(i).optString("DISPLAY_TEXT"));
            processedData.put("alertId", i);
            // Each entry must carry COMPLETE_DATA, because optJSONArray returns null when it is
            // missing.
            JSONArray completeData = historyDetails.getJSONObject(i).optJSONArray("COMPLETE_DATA");
            JSONArray alertData = new JSONArray();
            for(int j = 0; j < completeData.length(); j++){
                alertData.put(new JSONObject().put("key", i18n.getString(completeData.getJSONObject(j).optString("NAME"))).put("value", completeData.getJSONObject(j).optString("VALUE")));
            }
            processedData.put("alertData", new JSONObject().put("ALERT_DETAILS", alertData));
            events.put(processedData);
        }
        
        // START_TIME reads the last event and END_TIME the first, so the order of historyDetails
        // decides which time is which.
        correlationData.put("START_TIME", events.getJSONObject(events.length() - 1).getString("time"));
        correlationData.put("END_TIME", events.getJSONObject(0).getString("time"));
        correlationData.put("ALERT_SEVERITY", alertDetails.optString("ALERT_SEVERITY"));
        correlationData.put("ALERT_SEVERITY_ICON", alertDetails.optString("ALERT_SEVERITY_ICON"));
        correlationData.put("THRESHOLD_DATA", events);
        return correlationData;

    }
}
