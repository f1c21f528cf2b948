package com.calvodex.ela.server.correlation.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.common.constants.SharedConstants;
import com.calvodex.ela.server.dataenrichment.uem.common.UEMELACommonDataUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

public class CorrelationUtil {

    public static JSONArray getChild(Row parent, DataObject dataObj, Long customCatId, Locale locale) throws Exception {
        JSONArray children = new JSONArray();

        Criteria itrCri = new Criteria(Column.getColumn("CorrActionCategory", "PARENT_ID"), parent.get("CATEGORY_ID"), QueryConstants.EQUAL);
        // Disabled categories are dropped here, and so are their whole subtrees, since descendants
        // are only reached through a kept parent.
        itrCri.and(new Criteria(Column.getColumn("CorrActionCategory", "CATEGORY_ID"), getDisabledActionCategories(), QueryConstants.NOT_IN));

        Iterator childrenIter = dataObj.getRows("CorrActionCategory", itrCri);
        if (childrenIter.hasNext()) {
            int i = 0;
            SortColumn customActionCategorySortobj = new SortColumn("CorrActionInfo", "DISPLAY_NAME", true);
            SortColumn actionCategorySortobj = new SortColumn("CorrActionInfo", "ACTION_ID", true);

            while (childrenIter.hasNext()) {
                Row childrenRow = (Row) childrenIter.next();
                JSONObject childrenJSON = new JSONObject();
                // System-generated names are resource keys and are resolved for the locale. Custom
                // names are shown as stored.
                String childCategoryName = ((Boolean) childrenRow.get("IS_SYSTEMGENERATED")) ? ProductBundle.getInstance().getString(locale, (String) childrenRow.get("DISPLAY_NAME")) : (String) childrenRow.get("DISPLAY_NAME");
                childrenJSON.put("CATEGORY_NAME", childCategoryName);
                JSONArray grandChildren = getChild(childrenRow, dataObj, customCatId, locale);

                if (grandChildren.length() > 0) {
                    // A node's depth is one more than its first child's depth, and only the first
                    // child is checked. For example, children that are leaves (0) give this node
                    // 1, and a node two levels above leaves gets 2.
                    int depth = grandChildren.getJSONObject(0).getInt("DEPTH") + 1;

                    childrenJSON.put("SUB_CATEGORY", grandChildren);
                    childrenJSON.put("DEPTH", depth);
                    // Depth-1 nodes are wrapped as page sections that carry the subtree under
                    // TREE. Deeper nodes keep the plain CATEGORY_NAME/SUB_CATEGORY shape.
                    if (depth == 1) {
                        JSONObject childrenData = new JSONObject();
                        // The counter is local to this call, so section and category ids are
                        // numbered only among one parent's children, and both kinds share one
                        // sequence.
                        childrenData.put("ID", "CorrelationActionSection_" + i++);
                        childrenData.put("NAME", childCategoryName);
                        childrenData.put("DEPTH", depth);
                        childrenData.put("TREE", grandChildren);
                        childrenData.put("CLASS", "ela-pt-20");
                        children.put(childrenData);
                    } else {
                        children.put(childrenJSON);
                    }
                    // A node with subcategories never gets an action list of its own.
                    continue;
                }
                //The below code is to add the CATEGORY List
                //Last parent node

                childrenJSON.put("DEPTH", 0);
                // The leaf's actions are read from the shared DataObject right after this sort, so
                // the sort must come first. Actions under the custom category come out by display
                // name, all others by action id. The sort also stays in effect for later callers
                // of the same DataObject.
                if (customCatId.equals(childrenRow.get("CATEGORY_ID"))) {
                    dataObj.sortRows("CorrActionInfo", new SortColumn[]{customActionCategorySortobj});
                } else {
                    dataObj.sortRows("CorrActionInfo", new SortColumn[]{actionCategorySortobj});
                }
                JSONObject category = new JSONObject();
                String categoryName = ((Boolean) childrenRow.get("IS_SYSTEMGENERATED")) ? ProductBundle.getInstance().getString(locale, (String) childrenRow.get("DISPLAY_NAME")) : (String) childrenRow.get("DISPLAY_NAME");
                category.put("NAME", categoryName);
                category.put("DEPTH", 0);
                category.put("ID", "actionCategory_" + i++);
                Criteria criteria = new Criteria(Column.getColumn("CorrActionInfo", "CATEGORY_ID"), childrenRow.get("CATEGORY_ID"), QueryConstants.EQUAL);
                Iterator innerItr = dataObj.getRows("CorrActionInfo", criteria);
                // A leaf with no actions is still added, but without HASCHILD or LIST. The
                // top-level check in getCorrelationActionList relies on that missing flag.
                if (innerItr.hasNext()) {
                    JSONArray actions = new JSONArray();
                    category.put("HASCHILD", true);
                    category.put("NAME", categoryName);
                    while (innerItr.hasNext()) {
                        Row innerRow = (Row) innerItr.next();
                        String actionName = ((Boolean) innerRow.get("IS_SYSTEMGENERATED")) ? ProductBundle.getInstance().getString(locale, (String) innerRow.get("DISPLAY_NAME")) : (String) innerRow.get("DISPLAY_NAME");
                        JSONObject action = new JSONObject();

                        action.put("NAME", actionName);
                        action.put("ID", innerRow.get("ACTION_ID"));
                        actions.put(action);
                    }
                    category.put("LIST", actions);
                }
                children.put(category);
            }

        }
        return children;
    }


    public static JSONObject getCorrelationActionList(Locale locale) throws BaseStatusCode {
        JSONObject actionsData = new JSONObject();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrActionCategory"));
            selectQuery.addJoin(new Join("CorrActionCategory", "CorrActionInfo", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.LEFT_JOIN));
            Criteria actionSelectionCriteria = new Criteria(Column.getColumn("CorrActionCategory", "TYPE"), SharedConstants.COMMON_CORR_ACTION, QueryConstants.EQUAL);
            selectQuery.setCriteria(actionSelectionCriteria);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
            dobj.sortRows("CorrActionCategory", new SortColumn[]{new SortColumn("CorrActionCategory", "CATEGORY_ORDER", true)});
            dobj.sortRows("CorrActionInfo", new SortColumn[]{new SortColumn("CorrActionInfo", "ACTION_ORDER", true)});


            // Only root categories (no parent) start the tree. getChild builds everything below
            // them.
            Criteria itrCri = new Criteria(Column.getColumn("CorrActionCategory", "PARENT_ID"), null, QueryConstants.EQUAL);
            itrCri.and(new Criteria(Column.getColumn("CorrActionCategory", "CATEGORY_ID"), getDisabledActionCategories(), QueryConstants.NOT_IN));
            Iterator itr = dobj.getRows("CorrActionCategory", itrCri);

            JSONObject actions = new JSONObject();
            JSONArray actionModules = new JSONArray();
            Long customCatId = getDefaultCategory("CorrRuleCategory", "ela.correlation.categories.rule.0", "CATEGORY_ID");
            int i = 0;
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                JSONArray children = getChild(row, dobj, customCatId, locale);
                // Skips a module whose only leaf category holds no actions
                if (children.length() == 0 || children.getJSONObject(0).getInt("DEPTH") != 0 || children.getJSONObject(0).optBoolean("HASCHILD", false)) {
                    String categoryName = ((Boolean) row.get("IS_SYSTEMGENERATED")) ? ProductBundle.getInstance().getString(locale, (String) row.get("DISPLAY_NAME")) : (String) row.get("DISPLAY_NAME");
                    actionModules.put(new JSONObject().put("CLIENT_VALUE", categoryName).put("SERVER_VALUE", categoryName));

                    // Modules are keyed by display name, so a later module with the same name
                    // replaces the earlier one here, while actionModules lists both.
                    actions.put(categoryName, children);
                }
            }
            actionsData.put("actionModules", actionModules);
            actionsData.put("actions", actions);
        } catch (Exception exp) {
            exp.printStackTrace();
            // Any failure, including a bad row value, is reported as this single status code.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return actionsData;
    }

    public static JSONObject getActionProperties(Long actionID, Locale locale) throws BaseStatusCode {
        JSONObject actionProperties = new JSONObject();
        try {
            Criteria actionCriteria = new Criteria(Column.getColumn("CorrActionInfo", "ACTION_ID"), actionID, QueryConstants.EQUAL);
            DataObject actionDobj = PersistenceDBUtil.getPersistence().get("CorrActionInfo", actionCriteria);
            // This throw is caught just below and rethrown as the same status code.
            if (actionDobj.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            Row actionRow = actionDobj.getFirstRow("CorrActionInfo");
            // Custom means not system-generated. A null flag fails the unboxing and ends up as the
            // status code.
            Boolean isCustomAction = !(Boolean) actionRow.get("IS_SYSTEMGENERATED");

            Criteria additionalCriteria= null;
            // Operations 8, 9 and 10 are only offered when UEM integration is enabled.
            if(!UEMELACommonDataUtil.isIntegratedAndEnabled()){
                additionalCriteria = new Criteria(Column.getColumn("NoSqlIndexCriteria", "OPERATION"), new Object[]{8,9,10}, QueryConstants.NOT_IN);
            }
            DataObject dobj = getActionViewDataBasedOnActionType(isCustomAction, actionID, additionalCriteria);
            // If the view query failed, dobj is null, and this call throws into the catch.
            dobj.merge(actionDobj);
            actionProperties.put("NAME", ProductBundle.getInstance().getString(locale, actionRow.get("DISPLAY_NAME").toString()));
            // The description defaults to the localized display name and is replaced only when a
            // DESCRIPTION value exists.
            actionProperties.put("DESCRIPTION", ProductBundle.getInstance().getString(locale, actionRow.get("DISPLAY_NAME").toString()));
            if (actionRow.get("DESCRIPTION") != null) {
                actionProperties.put("DESCRIPTION", ProductBundle.getInstance().getString(locale, actionRow.get("DESCRIPTION").toString()));
            }
            JSONArray fields = getCorrelationActionFieldsDetails(dobj, isCustomAction, locale);
            actionProperties.put("FIELDS", fields);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return actionProperties;
    }

    private static DataObject getActionViewDataBasedOnActionType(Boolean isCustomAction, Long actionID, Criteria additionalCriteria) {
        try {
            List<String> tableList = new ArrayList<>(Arrays.asList("NoSqlIndexFields", "NoSqlIndexCriteria", "NoSqlIndexCriteriaFields"));
            String selectedTable = "NoSqlIndexFields";
            Criteria criteria = null;
            // System actions read from CorrActionCondnFields filtered by their action id. Custom
            // actions read from NoSqlIndexFields with no action filter, so they get every index
            // field. The base table goes first in the list the joins are built from.
            if (!isCustomAction) {
                tableList.add(0, "CorrActionCondnFields");
                selectedTable = "CorrActionCondnFields";
                criteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), actionID, QueryConstants.EQUAL);
            }
            if(additionalCriteria!=null) {
                // With neither filter, the criteria stays null and no rows are filtered out.
                criteria = criteria == null ? additionalCriteria : criteria.and(additionalCriteria);
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(selectedTable));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            List joinList = QueryConstructor.getJoins(tableList);
            for (Object join : joinList) {
                selectQuery.addJoin((Join) join);
            }
            selectQuery.setCriteria(criteria);
            return PersistenceDBUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after a failure. Callers get null, not an empty DataObject.
        return null;
    }

    public static JSONObject getTotalCondition(Locale locale) {
        return getTotalCondition(locale, null);
    }

    public static JSONObject getTotalCondition(Locale locale, Integer[] supportedOps) {

        JSONObject result = new JSONObject();
        JSONArray advanced = new JSONArray();
        JSONArray notAdvanced = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("NoSqlIndexCriteria"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // A null supportedOps means every operation is returned.
            if(supportedOps!=null)
            query.setCriteria(new Criteria(Column.getColumn("NoSqlIndexCriteria", "OPERATION"), supportedOps, QueryConstants.IN));

            DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
            dobj.sortRows("NoSqlIndexCriteria", new SortColumn[]{new SortColumn("NoSqlIndexCriteria", "CRITERIA_ORDER", true)});
            Iterator constantItr = dobj.getRows("NoSqlIndexCriteria");
            while (constantItr.hasNext()) {
                Row conditionItr = (Row) constantItr.next();

                JSONObject conditionFields = new JSONObject();
                conditionFields.put("CRITERIA_NAME", ProductBundle.getInstance().getString(locale, conditionItr.get("CRITERIA_NAME").toString()));
                conditionFields.put("VALUE", conditionItr.get("OPERATION"));
                conditionFields.put("DATA-REPRESENTATION", ProductBundle.getInstance().getString(locale, conditionItr.get("DATA_REPRESENTATION").toString()));
                conditionFields.put("DATA-EMPTY_VALUE", ProductBundle.getInstance().getString(locale, conditionItr.get("DATA_EMPTY_VALUE").toString()));
                // A null IS_ADVANCED fails here and leaves the result without either key.
                if (!(Boolean) conditionItr.get("IS_ADVANCED")) {
                    notAdvanced.put(conditionFields);
                } else {
                    advanced.put(conditionFields);
                }
            }
            // Both keys are set only after all rows are read. On failure the result holds neither
            // key.
            result.put("NOT_ADVANCED", notAdvanced);
            result.put("ADVANCED", advanced);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return result;
    }


    private static JSONArray getFieldCondition(Iterator conditionRow, Object fieldID, DataObject dobj, int type) {
        JSONArray result = new JSONArray();

        try {
            while (conditionRow.hasNext()) {
                Row conditionItr = (Row) conditionRow.next();
                JSONObject temp = new JSONObject();
                temp.put("OPERATION", conditionItr.get("OPERATION"));
                // Type 4 with an operation below 100 takes TYPE 4 directly. All other cases look
                // up the type for this field and criteria.
                if(type==4&&(int)conditionItr.get("OPERATION")<100){
                    temp.put("TYPE", 4);
                }
                else{
                    Criteria fieldCriteria = new Criteria(Column.getColumn("NoSqlIndexCriteriaFields", "FIELD_ID"), fieldID, QueryConstants.EQUAL);
                    fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn("NoSqlIndexCriteriaFields", "CRITERIA_ID"), conditionItr.get("CRITERIA_ID"), QueryConstants.EQUAL));
                    // If no row matches, the next line fails, the loop stops, and the entries
                    // built so far are returned.
                    Row field = dobj.getRow("NoSqlIndexCriteriaFields", fieldCriteria);
                    temp.put("TYPE", field.get("TYPE"));
                }

                result.put(temp);
            }
        } catch (Exception exp) {
                exp.printStackTrace();
        }
        return result;
    }
}
