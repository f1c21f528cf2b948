/*
 * Reads correlation rule, action and field configuration from the database through DBHandler's
 * persistence object and turns it into maps, sets, names and JSON arrays for callers. Each public
 * static method builds its own SelectQuery or table list with a Criteria, runs it, and then reads
 * rows out of the returned DataObject. No state is kept between calls apart from the logger. Names
 * of system-generated rules and of actions are treated as resource keys and resolved through I18N
 * bundles; a failed lookup is logged, and then either the raw value is kept or the entry is
 * dropped. Query failures either propagate as DataAccessException or are turned into a
 * BaseStatusCode, depending on the method.
 */
package com.calvodex.itsf.common.correlation.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class CorrelationConfigDataProvider
{

    private static final Logger LOGGER = Logger.getLogger(CorrelationConfigDataProvider.class.getName());

    /**
     * Maps each configured action's CONFIG_ID to the localized text of its action's DESCRIPTION
     * key in the given locale. The inner join drops configured actions that have no CorrActionInfo
     * row. When the bundle lookup throws for a row, that config ID is left out of the map instead
     * of failing the whole call.
     */
    public static Map<Long, String> getActionIDVsDisplayName(Locale locale) throws DataAccessException
    {

        SelectQuery sl = new SelectQueryImpl(Table.getTable("CorrConfiguredActions"));
        sl.addJoin(new Join("CorrConfiguredActions", "CorrActionInfo", new String[]
            {
                "ACTION_ID"
            }, new String[]
            {
                "ACTION_ID"
            }, Join.INNER_JOIN));
        sl.addSelectColumn(Column.getColumn("CorrConfiguredActions", "*"));
        sl.addSelectColumn(Column.getColumn("CorrActionInfo", "ACTION_ID"));
        sl.addSelectColumn(Column.getColumn("CorrActionInfo", "DESCRIPTION"));

        DataObject dobj = DBHandler.getPersistenceObject().get(sl);
        Map<Long, String> actionIDVsDisplayName = new HashMap<>();

        Iterator<?> allActions = dobj.getRows("CorrConfiguredActions");

        while (allActions.hasNext())
        {
            Row action = (Row) allActions.next();
            // Looks up the CorrActionInfo row related to this configured-action row inside the
            // same fetched DataObject.
            Row actionInfoRow = dobj.getRow("CorrActionInfo", action);
            String description = (String) actionInfoRow.get("DESCRIPTION");
            if (description == null)
            {
                description = (String) actionInfoRow.get("DISPLAY_NAME");
            }
            try
            {
                actionIDVsDisplayName.put((Long) action.get("CONFIG_ID"), I18N.getInstance().getBundle(locale).getString(description));
            }
            catch (Exception ex)
            {
                LOGGER.info("Unable to get ADS I18N Instance");
            }

        }
        return actionIDVsDisplayName;

    }
	
	/**
	 * Returns true when the field has at least one ADSFieldsVSITSCorrComparator mapping row. The
	 * left join keeps the ADSFields row even when no mapping exists, so a field without a mapping,
	 * or a field ID with no ADSFields row, gives false. Any exception, including a database error,
	 * is logged and rethrown as status code 4097.
	 */
	public static boolean getCustomComparison(Integer fieldID) throws BaseStatusCode
    {
        try
        {
            SelectQueryImpl query = new SelectQueryImpl(new Table("ADSFields"));
            query.addSelectColumn(Column.getColumn("ADSFields", "FIELD_ID"));
    
            query.addJoin(new Join("ADSFields", "ADSFieldsVSITSCorrComparator",
                new String[]
                {
                    "FIELD_ID"
                }, new String[]
                {
                    "FIELD_ID"
                }, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("ADSFieldsVSITSCorrComparator", "*"));
    
            Criteria crit = new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldID, QueryConstants.EQUAL);
            query.setCriteria(crit);
    
            DataObject dObj = DBHandler.getPersistenceObject().get(query);
            return (dObj.getRow("ADSFieldsVSITSCorrComparator") != null);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Unable to get Custom Comparison : ", e);
            throw BaseStatusCode.getBaseStatusCode(4097);
        }
    }
	
    /**
     * Loads the listed rule, action, criteria and alert-profile tables into one DataObject,
     * filtered to the given rule IDs by an IN criteria on CorrRuleInfo.RULE_ID. With null or no
     * IDs a null criteria is passed, so no rule filter is applied.
     */
    public static DataObject getPartialCorrelationRuleActionNotificationData(Long... ruleID) throws DataAccessException
    {
        List<String> tableList = Arrays.asList(new String[]
            {
                "CorrRuleInfo", "CorrConfiguredActions", "CorrActionInfo", "ITSAlertCriteriaExpressions", "CorrActionProfileMapping",
                "ITSAlertVsCriteriaExpressionsMapping", "ITSAlertProfileConfigurations"
            });

        Criteria criteria = null;
        if (ruleID != null && ruleID.length > 0)
        {
            criteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, QueryConstants.IN);
        }
        return DBHandler.getPersistenceObject().get(tableList, criteria);
    }

    /**
     * Same shape as the rule-based fetch, but the filter is on CorrActionInfo.ACTION_ID; null or
     * empty actionIds likewise passes a null criteria.
     */
    public static DataObject getPartialCorrelationActionNotificationData(Long... actionIds) throws DataAccessException
    {
        List<String> tableList = Arrays.asList(new String[]
            {
                "CorrActionInfo", "CorrActionProfileMapping", "ITSAlertProfileConfigurations", "ITSAlertCriteriaExpressions",
                "ITSAlertVsCriteriaExpressionsMapping"
            });
        Criteria criteria = null;
        if (actionIds != null && actionIds.length > 0)
        {
            criteria = new Criteria(Column.getColumn("CorrActionInfo", "ACTION_ID"), actionIds, QueryConstants.IN);
        }
        return DBHandler.getPersistenceObject().get(tableList, criteria);
    }

    /**
     * Reads CorrRuleInfo.TYPE for one rule; the fetched value is cast to Integer and unboxed into
     * the int result.
     */
    public static int getRuleType(Long ruleID) throws DataAccessException
    {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrRuleInfo"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "TYPE"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, QueryConstants.EQUAL));
        return (Integer) DBHandler.getPersistenceObject().get(selectQuery).getFirstValue("CorrRuleInfo", "TYPE");
    }

    /**
     * Resolves the name using the default locale from I18NUtil.
     */
    public static String getRuleName(Long ruleID, DataObject dataObject) throws DataAccessException
    {
        return getRuleName(ruleID, dataObject, I18NUtil.getDefaultLocale());
    }

    /**
     * Takes the CorrRuleInfo row for ruleID out of an already fetched DataObject, so the caller
     * must have loaded RULE_DISPLAY_NAME and IS_SYSTEMGENERATED for that rule. For a
     * system-generated rule the stored name is a bundle key, translated into the given locale. If
     * translation throws, a warning is logged and the stored value is returned unchanged.
     */
    public static String getRuleName(Long ruleID, DataObject dataObject, Locale locale) throws DataAccessException
    {
        Row row = dataObject.getRow("CorrRuleInfo", new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, QueryConstants.EQUAL));
        String displayName = (String) row.get("RULE_DISPLAY_NAME");
        if ((Boolean) row.get("IS_SYSTEMGENERATED"))
        {
            try
            {
                displayName = I18N.getInstance().getBundle(locale).getString(displayName);
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.WARNING, "Unable to get rule name for ruleID :" + ruleID, ex);
            }
        }
        return displayName;
    }

    /**
     * Returns the display names for the given rule IDs as a JSON array, which is empty for null or
     * empty input. IDs with no CorrRuleInfo row add nothing, so the array can be shorter than the
     * input, and its order follows the DataObject's rows rather than ruleIds. System-generated
     * names are translated with the no-argument getBundle() call instead of a passed locale. Any
     * failure is logged, and the names gathered so far are returned.
     */
    public static JSONArray getRuleNames(Object[] ruleIds)
    {
        JSONArray ruleNames = new JSONArray();

        if (ruleIds == null || ruleIds.length == 0)
        {
            return ruleNames;
        }

        try
        {
            Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleIds, QueryConstants.IN);
            DataObject dataObject = DBHandler.getPersistenceObject().get("CorrRuleInfo", criteria);

            if (!dataObject.isEmpty())
            {
                Iterator<?> iterator = dataObject.getRows("CorrRuleInfo");
                while (iterator.hasNext())
                {
                    Row row = (Row) iterator.next();
                    String displayName = (String) row.get("RULE_DISPLAY_NAME");
                    if ((Boolean) row.get("IS_SYSTEMGENERATED"))
                    {
                        try
                        {
                            displayName = I18N.getInstance().getBundle().getString(displayName);
                        }
                        catch (Exception ex)
                        {
                            LOGGER.log(Level.WARNING, "Unable to get rule name for ruleID :" + row.get("RULE_ID"), ex);
                        }
                    }
                    ruleNames.put(displayName);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Exception in getRuleNames()", e);
        }
        return ruleNames;
    }

    /**
     * Fetches only the three CorrRuleInfo columns that the DataObject-based overload reads, then
     * delegates to it with the default locale.
     */
    public static String getRuleName(Long ruleID) throws DataAccessException
    {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "IS_SYSTEMGENERATED"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, QueryConstants.EQUAL));

        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);

        return getRuleName(ruleID, dataObject);
    }

    /**
     * Collects the field keys used by every criteria expression attached to the rule's configured
     * actions, joining the two tables on CRITERIA_EXP_ID. Keys are extracted by
     * CorrelationUtil.getKeysFromAlertCriteria and merged into one set, so a field named in
     * several expressions appears once. Any exception becomes status code 7427.
     */
    public static HashSet<String> getConfiguredFields(Long ruleID) throws BaseStatusCode
    {
        try
        {
            SelectQueryImpl configuredFields = new SelectQueryImpl(Table.getTable("CorrCriteriaExpressions"));

            configuredFields.addJoin(new Join(
                Table.getTable("CorrCriteriaExpressions"),
                Table.getTable("CorrConfiguredActions"),
                new String[]
                {
                    "CRITERIA_EXP_ID"
                },
                new String[]
                {
                    "CRITERIA_EXP_ID"
                },
                Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "RULE_ID"),
                ruleID, QueryConstants.EQUAL);
            configuredFields.setCriteria(criteria);
            configuredFields.addSelectColumn(Column.getColumn("CorrCriteriaExpressions", "EXPRESSION_VALUE"));

            HashSet<String> fieldList = new HashSet<>();
            DataObject dobj = DBHandler.getPersistenceObject().get(configuredFields);
            for (Iterator iterator = dobj.getRows("CorrCriteriaExpressions"); iterator.hasNext();)
            {
                Row row = (Row) iterator.next();
                HashSet<String> fields = CorrelationUtil.getKeysFromAlertCriteria(((String) row.get("EXPRESSION_VALUE")), null);
                fieldList.addAll(fields);
            }
            return fieldList;
        }
        catch (Exception exp)
        {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Builds, for each action config ID, the list of table-view columns configured for the rule.
     * The joins run from CorrTableViewConfig through CorrConfiguredActions (ACTION_CONFIG_ID to
     * CONFIG_ID) and CorrActionCondnFields to ADSFields. The extra criteria keeps only pairs whose
     * FIELD_CONFIG_ID values match, so each view column is tied to its own condition field. Any
     * exception becomes status code 7427.
     */
    public static Map<Long, List<Map<String, Object>>> getConfiguredColumns(Long ruleID) throws BaseStatusCode
    {
        try
        {
            SelectQueryImpl configuredFields = new SelectQueryImpl(Table.getTable("CorrTableViewConfig"));

            configuredFields.addJoin(new Join(
                Table.getTable("CorrTableViewConfig"),
                Table.getTable("CorrConfiguredActions"),
                new String[]
                {
                    "ACTION_CONFIG_ID"
                },
                new String[]
                {
                    "CONFIG_ID"
                },
                Join.INNER_JOIN));
            configuredFields.addJoin(new Join(
                Table.getTable("CorrConfiguredActions"),
                Table.getTable("CorrActionCondnFields"),
                new String[]
                {
                    "ACTION_ID"
                },
                new String[]
                {
                    "ACTION_ID"
                },
                Join.INNER_JOIN));
            configuredFields.addJoin(new Join(
                Table.getTable("CorrActionCondnFields"),
                Table.getTable("ADSFields"),
                new String[]
                {
                    "CONDN_FIELD_ID"
                },
                new String[]
                {
                    "FIELD_ID"
                },
                Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "RULE_ID"),
                ruleID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("CorrTableViewConfig", "FIELD_CONFIG_ID"), Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"),
                QueryConstants.EQUAL));
            configuredFields.setCriteria(criteria);
            configuredFields.addSelectColumn(Column.getColumn("CorrTableViewConfig", "TABLE_VIEW_ID"));
            configuredFields.addSelectColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"));
            configuredFields.addSelectColumn(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"));
            configuredFields.addSelectColumn(Column.getColumn("ADSFields", "FIELD_ID"));
            configuredFields.addSelectColumn(Column.getColumn("ADSFields", "NAME"));
            configuredFields.addSelectColumn(Column.getColumn("CorrTableViewConfig", "DISPLAY_NAME"));
            configuredFields.addSelectColumn(Column.getColumn("CorrTableViewConfig", "DISPLAY_TYPE"));
            configuredFields.addSelectColumn(Column.getColumn("CorrTableViewConfig", "FIELD_CONFIG_ID"));
            configuredFields.addSelectColumn(Column.getColumn("CorrTableViewConfig", "ACTION_CONFIG_ID"));
            configuredFields.addSelectColumn(Column.getColumn("CorrActionCondnFields", "CONDN_FIELD_ID"));
            // Requests rows in ascending DISPLAY_ORDER; each action's list is appended to in the
            // order the DataObject returns its CorrTableViewConfig rows.
            configuredFields.addSortColumn(new SortColumn(Column.getColumn("CorrTableViewConfig", "DISPLAY_ORDER"), true));
            DataObject dobj = DBHandler.getPersistenceObject().get(configuredFields);
            Iterator<?> iterator = dobj.getRows("CorrTableViewConfig");
            Map<Long, List<Map<String, Object>>> actionList = new HashMap<>();
            while (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                // Creates the list the first time an ACTION_CONFIG_ID is seen, so later rows for
                // the same action append to it.
                if (actionList.get((Long) row.get("ACTION_CONFIG_ID")) == null)
                {
                    actionList.put((Long) row.get("ACTION_CONFIG_ID"), new ArrayList<>());
                }

                List<Map<String, Object>> columnList = actionList.get((Long) row.get("ACTION_CONFIG_ID"));
                Map<String, Object> obj = new HashMap<>();

                Criteria crit = new Criteria(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"),
                    row.get("FIELD_CONFIG_ID"), QueryConstants.EQUAL);

                // Resolves the column's field in two steps inside the fetched DataObject:
                // FIELD_CONFIG_ID gives the condition-field row, and its CONDN_FIELD_ID gives the
                // ADSFields row holding the index NAME.
                Row actionCondnRow = dobj.getRow("CorrActionCondnFields", crit);

                crit = new Criteria(Column.getColumn("ADSFields", "FIELD_ID"),
                    actionCondnRow.get("CONDN_FIELD_ID"), QueryConstants.EQUAL);

                Row indexRow = dobj.getRow("ADSFields", crit);

                // DISPLAY_NAME is generated from the two IDs rather than read from the view
                // config; for example, ACTION_CONFIG_ID 5 and FIELD_CONFIG_ID 12 give
                // "Action5_Field12".
                obj.put("DISPLAY_NAME", "Action" + row.get("ACTION_CONFIG_ID") + "_Field" + row.get("FIELD_CONFIG_ID"));
                obj.put("INDEX_NAME", indexRow.get("NAME"));
                obj.put("DISPLAY_TYPE", row.get("DISPLAY_TYPE"));
                columnList.add(obj);
            }
            return actionList;
        }
        catch (Exception exp)
        {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

    }

}
