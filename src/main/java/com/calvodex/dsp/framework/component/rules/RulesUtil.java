/*
 * Static helpers that read the rule tables through the persistence layer and return plain maps and
 * lists, so callers never handle Row objects. A rule set's rules come back as one column-name map
 * per DspRule row, ordered by PRIORITY. Inter-rule conditions come back as RULE_ID to
 * condition-number pairs, and a condition number is resolved to a localized name through
 * DspAndOrConditions. One helper writes: it stamps a rule set's MODIFIED_TIME.
 */
package com.calvodex.dsp.framework.component.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The <code>RulesUtil</code> provides utility functionalities to the rule engine.
 */
public class RulesUtil {
    /**
     * Selects every column of the DspRule rows for one rule set, sorted by PRIORITY, and copies
     * each row into its own map keyed by the row's own column names, so the keys follow the table
     * rather than a fixed list. There is one list entry per row, in query order, and an empty
     * result gives an empty list.
     */
    protected static ArrayList<HashMap<String, Object>> getRuleConditions(final Long ruleSetId) throws Exception {
        ArrayList<HashMap<String, Object>> ruleValueConditionList = new ArrayList<HashMap<String, Object>>();
        final Criteria criteria = new Criteria(Column.getColumn("DspRule", "RULE_SET_ID"), ruleSetId, 0);
        final SortColumn sortColumn = new SortColumn(Column.getColumn("DspRule", "PRIORITY"), Boolean.TRUE);
        final Column column = Column.getColumn(null, "*");
        final Table table = new Table("DspRule");
        SelectQuery selectQuery = new SelectQueryImpl(table);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.addSelectColumn(column);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Iterator baseItrerator = dataObject.getRows("DspRule");
            while (baseItrerator.hasNext()) {
            	HashMap<String, Object> ruleConditionMap = new HashMap<String, Object>();
                Row baseRow = (Row) baseItrerator.next();
                List tableColumns = baseRow.getColumns();
                Iterator tableColumnNames = tableColumns.iterator();
                while (tableColumnNames.hasNext()) {
                    String columnName = tableColumnNames.next().toString();
                    ruleConditionMap.put(columnName, baseRow.get(columnName));
                }
                ruleValueConditionList.add(ruleConditionMap);
            }
        }
        return ruleValueConditionList;
    }

    /**
     * Sets MODIFIED_TIME of the matching DspRuleSets row to the current epoch milliseconds.
     * updateRow records the change in the data object that DataAccess.update then saves. The
     * method returns TRUE even when no row matches and nothing is written, so the result does not
     * show whether an update happened.
     */
    protected static Boolean updateRuleSetModifiedTime(final Long ruleSetId) throws DataAccessException {
        final Criteria criteria = new Criteria(Column.getColumn("DspRuleSets", "RULE_SET_ID"), ruleSetId, 0);
        DataObject dObj = DataAccess.get("DspRuleSets", criteria);
        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("DspRuleSets");
            if (row!=null) {
                row.set("MODIFIED_TIME",(Long)System.currentTimeMillis());
                dObj.updateRow(row);
                DataAccess.update(dObj);
            }
        }

        return Boolean.TRUE;
    }

    /**
     * Joins DspRule to DspInterRuleConditions on RULE_ID for one rule set and maps each condition
     * row's RULE_ID to its CONDITION. If a rule has several condition rows, the one iterated last
     * wins. CONDITION is cast to Long and narrowed to int, so a stored value of another type
     * raises ClassCastException.
     */
    public static HashMap<Long,Integer> getInterRuleConditions(final Long ruleSetId) throws Exception {
        HashMap<Long,Integer> resultSet = new HashMap<Long,Integer>();
        Table table = Table.getTable("DspRule");
        SelectQuery sq = new SelectQueryImpl(table);
        sq.addSelectColumn(Column.getColumn(null, "*"));
    	sq.addJoin(new Join("DspRule",
    			"DspInterRuleConditions", 
    			new String[]{"RULE_ID"},
    			new String[]{"RULE_ID"},
                2));
        sq.setCriteria(new Criteria(Column.getColumn("DspRule", "RULE_SET_ID"), ruleSetId, 0));
        DataObject dObj = CommonUtil.getPersistence().get(sq);
        if (!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DspInterRuleConditions");
            while(iter.hasNext()){
                Row resultRow = (Row) iter.next();
                Long ruleId = (Long) resultRow.get("RULE_ID");
                Integer condition = ((Long) resultRow.get("CONDITION")).intValue();
                resultSet.put(ruleId, condition);
            }
        }
        return resultSet;
    }

    /**
     * Lists every DspAndOrConditions row as a two-key map. OBJECT_NAME here is the stored value,
     * whereas getInterRuleConditionObj resolves its name through the resource bundle.
     */
    public static ArrayList<HashMap<String,Object>> getDefaultInterRuleConditions() throws DataAccessException {
        ArrayList<HashMap<String,Object>> resultList=new ArrayList<HashMap<String,Object>>();
        final Table table = new Table("DspAndOrConditions");
        SelectQuery selectQuery = new SelectQueryImpl(table);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        for(Iterator it=dataObject.getRows("DspAndOrConditions");it.hasNext(); ){
            Row andORConditionsRow=(Row)it.next();
            HashMap Condition = new HashMap();
            Condition.put("OBJECT_ID",andORConditionsRow.get("OBJECT_ID"));
            Condition.put("OBJECT_NAME",andORConditionsRow.get("OBJECT_NAME"));
            resultList.add(Condition);
        }
        return resultList;
    }

    /**
     * Finds the DspAndOrConditions row for the id, converted to Long for the criteria, and uses
     * only the first match. It returns the caller's Integer as OBJECT_ID and DISPLAY_NAME looked
     * up as a resource-bundle key as OBJECT_NAME. A null id or no matching row gives null.
     */
    public static HashMap<String,Object> getInterRuleConditionObj(Integer conditionId) throws Exception{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap<String,Object> conditionObj=new HashMap<String,Object>();
        if(conditionId!=null){
			final Criteria conditionCriteria = new Criteria(
			 				Column.getColumn("DspAndOrConditions", "OBJECT_ID"),
			                 	 Long.valueOf(conditionId.longValue()),
			                 0);
            DataObject dataObj = CommonUtil.getPersistenceLite().get("DspAndOrConditions", conditionCriteria);
            if (! dataObj.isEmpty()){
                Row conditionRow = (Row) dataObj.getFirstRow("DspAndOrConditions");
                String conditionName= (String)conditionRow.getString("DISPLAY_NAME");
                conditionObj.put("OBJECT_ID",conditionId);
                conditionObj.put("OBJECT_NAME",rb.getString(conditionName));
                return conditionObj;
            }
        }
        
        return null;
	}
}
