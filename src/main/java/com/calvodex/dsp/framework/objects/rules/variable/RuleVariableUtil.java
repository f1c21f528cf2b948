/*
 * Static helpers behind rule variables: database reads of drop-down options and of stored
 * DspRuleValues, and the mapping from a numeric condition id to SQL or data-engine query templates
 * and operator codes. The templates carry $(condtionName) and $(conditionValue) placeholders that
 * RuleVariableObject fills in; ids 1 to 17 exist for both targets, and ids 18 to 20 only for the
 * data engine. The value readers filter DspRuleValues by RULE_ID and OBJECT_TYPE and differ in how
 * many rows they keep and how they convert them.
 */
package com.calvodex.dsp.framework.objects.rules.variable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.fap.common.server.FileTypeManager;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class RuleVariableUtil {

	public static ArrayList<HashMap<String, Object>> getRuleVariableDropDownValues(Long variableID) throws Exception {
		ArrayList<HashMap<String, Object>> ruleVariableValueList = new ArrayList<>();
		// Each mapping row is joined to its drop-down row by VALUE_ID to DROP_DOWN_VALUE_ID, and
		// all columns are selected so the loop can read both tables from one fetched DataObject.
		Join join = new Join("DspRuleVariableValueMapping", "DspDropDownValues", new String[] { "VALUE_ID" }, new String[] { "DROP_DOWN_VALUE_ID" }, 2);
		Criteria criteria = new Criteria(Column.getColumn("DspRuleVariableValueMapping", "VARIABLE_ID"), variableID, 0);
		SortColumn sortColumn = new SortColumn(Column.getColumn("DspDropDownValues", "DROP_DOWN_VALUE_ID"), Boolean.TRUE);
		Column column = Column.getColumn(null, "*");
		Table table = new Table("DspRuleVariableValueMapping");
		SelectQuery selectQuery = new SelectQueryImpl(table);
		selectQuery.addJoin(join);
		selectQuery.addSortColumn(sortColumn);
		selectQuery.addSelectColumn(column);
		selectQuery.setCriteria(criteria);
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		if (!dataObject.isEmpty()) {
			Iterator baseItrerator = dataObject.getRows("DspRuleVariableValueMapping");
			while (baseItrerator.hasNext()) {
				HashMap<String, Object> ruleVariableValues = new HashMap<String, Object>();
				Row baseRow = (Row) baseItrerator.next();
				// Finds the drop-down row for this mapping row inside the result already fetched,
				// with no further query.
				Criteria referenceRowCriteria = new Criteria(Column.getColumn("DspDropDownValues", "DROP_DOWN_VALUE_ID"), baseRow.get("VALUE_ID"), 0);
				Row referenceRow = dataObject.getRow("DspDropDownValues", referenceRowCriteria);
				if (referenceRow != null) {
					List tableColumns = referenceRow.getColumns();
					Iterator tableColumnNames = tableColumns.iterator();
					while (tableColumnNames.hasNext()) {
						String columnName = tableColumnNames.next().toString();
						// Copies every column of the drop-down row, then adds OBJECT_ID as a
						// second key for DROP_DOWN_VALUE_ID, and IS_DEFAULT taken from the mapping
						// row.
						ruleVariableValues.put(columnName, referenceRow.get(columnName));
					}
					ruleVariableValues.put("OBJECT_ID", referenceRow.get("DROP_DOWN_VALUE_ID"));
					ruleVariableValues.put("IS_DEFAULT", (Boolean) baseRow.get("IS_DEFAULT"));
				}
				// The map is added even when no drop-down row matched, so such an entry is empty;
				// list order follows the mapping rows as the query returned them.
				ruleVariableValueList.add(ruleVariableValues);
			}
		}
		return ruleVariableValueList;
	}

	protected static ArrayList<Object> getRuleValuesAsList(Long ruleID, String objectType) throws Exception {
		ArrayList<Object> values = new ArrayList<Object>();
		// Keeps every matching OBJECT_VALUE as stored, in result order; no rows or a null result
		// give an empty list.
		Criteria criteria = new Criteria(Column.getColumn("DspRuleValues", "RULE_ID"), ruleID, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("DspRuleValues", "OBJECT_TYPE"), objectType, 0));
		ArrayList<HashMap<String, Object>> ruleVariableValueList = CommonDBUtils.getTableValues("DspRuleValues", criteria);
		if (ruleVariableValueList != null) {
			for (HashMap<String, Object> valueMap : ruleVariableValueList) {
				values.add(valueMap.get("OBJECT_VALUE"));
			}
		}
		return values;
	}

	protected static ArrayList<Object> getFileTypeObjectRuleValuesAsList(Long ruleID, String objectType) throws Exception {
		ArrayList<Object> values = new ArrayList<Object>();
		Criteria criteria = new Criteria(Column.getColumn("DspRuleValues", "RULE_ID"), ruleID, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("DspRuleValues", "OBJECT_TYPE"), objectType, 0));
		HashSet<Long> invalidFileTypes = FileTypeManager.getInstance().getInvalidFileTypes();
		ArrayList<HashMap<String, Object>> ruleVariableValueList = CommonDBUtils.getTableValues("DspRuleValues", criteria);
		if (ruleVariableValueList != null) {
			for (HashMap<String, Object> valueMap : ruleVariableValueList) {
				// OBJECT_VALUE is parsed as a long to test it against the invalid file type set,
				// so a non-numeric value throws NumberFormatException; kept values stay in their
				// stored form.
				if (!invalidFileTypes.contains(Long.parseLong(valueMap.get("OBJECT_VALUE").toString()))) {
					values.add(valueMap.get("OBJECT_VALUE"));
				}
			}
		}
		return values;
	}

	protected static ArrayList<Object> getFileNameObjectRuleValuesAsList(Long ruleID, String objectType) throws Exception {
		ArrayList<Object> values = new ArrayList<Object>();
		Criteria criteria = new Criteria(Column.getColumn("DspRuleValues", "RULE_ID"), ruleID, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("DspRuleValues", "OBJECT_TYPE"), objectType, 0));
		// Filters by rule and object type as getRuleValuesAsList does, with no further conversion.
		ArrayList<HashMap<String, Object>> ruleVariableValueList = CommonDBUtils.getTableValues("DspRuleValues", criteria);
		if (ruleVariableValueList != null) {
			for (HashMap<String, Object> valueMap : ruleVariableValueList) {
				values.add(valueMap.get("OBJECT_VALUE"));
			}
		}
		return values;
	}

	public static String getRuleValueAsString(Long ruleID, String objectType) throws Exception {
		String value = null;
		Criteria criteria = new Criteria(Column.getColumn("DspRuleValues", "RULE_ID"), ruleID, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("DspRuleValues", "OBJECT_TYPE"), objectType, 0));
		ArrayList<HashMap<String, Object>> ruleVariableValueList = CommonDBUtils.getTableValues("DspRuleValues", criteria);
		// Only the first matching row is read, and OBJECT_VALUE is cast to String, so a stored
		// value of another type throws ClassCastException; no row gives null.
		if ((ruleVariableValueList != null) && !ruleVariableValueList.isEmpty()) {
			HashMap<String, Object> valueMap = ruleVariableValueList.get(0);
			value = (String) valueMap.get("OBJECT_VALUE");
		}
		return value;
	}
	
	protected static String getConditionSyntaxForSQL(Long conditionId) {
		String syntax = null;
		// Every value goes inside single quotes except for ids 16 and 17, which put it inside IN
		// (...) as given, so a list must arrive already formatted, e.g. 1,2,3 gives "( col IN
		// (1,2,3) )".
		if (conditionId.equals(1L)) {
			syntax = "( $(condtionName) = '$(conditionValue)' )";
		}
		else if (conditionId.equals(2L)) {
			syntax = "( $(condtionName) <> '$(conditionValue)' )";
		}
		else if (conditionId.equals(3L)) {
			// Ids 3 to 8 choose where the % wildcards go: on both sides for contains (3, 4), after
			// the value for starts-with (5, 6) and before it for ends-with (7, 8); the odd ids
			// match and the even ids negate.
			syntax = "( $(condtionName) LIKE '%$(conditionValue)%' )";
		}
		else if (conditionId.equals(4L)) {
			syntax = "( $(condtionName) NOT LIKE '%$(conditionValue)%' )";
		}
		else if (conditionId.equals(5L)) {
			syntax = "($(condtionName) LIKE '$(conditionValue)%' )";
		}
		else if (conditionId.equals(6L)) {
			syntax = "( $(condtionName) NOT LIKE '$(conditionValue)%' )";
		}
		else if (conditionId.equals(7L)) {
			syntax = "( $(condtionName) LIKE '%$(conditionValue)' )";
		}
		else if (conditionId.equals(8L)) {
			syntax = "( $(condtionName) NOT LIKE '%$(conditionValue)' )";
		}
		else if (conditionId.equals(9L)) {
			syntax = "( $(condtionName) ~ '$(conditionValue)' )";
		}
		else if (conditionId.equals(10L)) {
			syntax = "( $(condtionName) > '$(conditionValue)' )";
		}
		else if (conditionId.equals(11L)) {
			syntax = "( $(condtionName) >= '$(conditionValue)' )";
		}
		else if (conditionId.equals(12L)) {
			syntax = "( $(condtionName) < '$(conditionValue)' )";
		}
		else if (conditionId.equals(13L)) {
			syntax = "( $(condtionName) <= '$(conditionValue)' )";
		}
		else if (conditionId.equals(14L)) {
			// Id 14 produces the same text as id 12.
			syntax = "( $(condtionName) < '$(conditionValue)' )";
		}
		else if (conditionId.equals(15L)) {
			// Upper bound is the current time in seconds
			String strValue = ((Long) (System.currentTimeMillis() / 1000)).toString();
			// The current time is fixed when the template is built; e.g. value 1700 with a clock
			// of 2000 seconds gives "( col > '1700' AND col <= 2000)".
			syntax = "( $(condtionName) > '$(conditionValue)' AND $(condtionName) <= " + strValue + ")";
		}
		else if (conditionId.equals(16L)) {
			syntax = "( $(condtionName) IN ($(conditionValue)) )";
		}
		else if (conditionId.equals(17L)) {
			syntax = "( $(condtionName) NOT IN ($(conditionValue)) )";
		}
		// Ids outside 1 to 17, including 18 to 20, return null.
		return syntax;
	}

	protected static String getConditionSyntaxForDE(Long conditionId, Boolean isNumber) {
		String syntax = null;
		// A leading minus before the group expresses negation, as for ids 2, 4, 6, 8, 17 and 20.
		if (conditionId.equals(1L)) {
			syntax = "( $(condtionName) : $(conditionValue) )";
			// A number is matched as a closed range with both ends equal, e.g. 5 gives :[5 TO 5];
			// isNumber changes only ids 1 and 2.
			if(isNumber){
				syntax = "( $(condtionName) :[$(conditionValue) TO $(conditionValue)])";
			}
		}
		else if (conditionId.equals(2L)) {
			syntax = "-( $(condtionName) : $(conditionValue) )";
			if(isNumber){
				syntax = "-( $(condtionName) :[$(conditionValue) TO $(conditionValue)] )";
			}
		}
		else if (conditionId.equals(3L)) {
			syntax = "( $(condtionName) : *$(conditionValue)* )";
		}
		else if (conditionId.equals(4L)) {
			syntax = "-( $(condtionName) : *$(conditionValue)* )";
		}
		else if (conditionId.equals(5L)) {
			syntax = "($(condtionName) : $(conditionValue)* )";
		}
		else if (conditionId.equals(6L)) {
			syntax = "-( $(condtionName) : $(conditionValue)* )";
		}
		else if (conditionId.equals(7L)) {
			syntax = "( $(condtionName) : *$(conditionValue) )";
		}
		else if (conditionId.equals(8L)) {
			syntax = "-( $(condtionName) : *$(conditionValue) )";
		}
		else if (conditionId.equals(9L)) {
			// Id 9 has the same template as non-numeric id 1.
			syntax = "( $(condtionName) : $(conditionValue) )";
		}
		else if (conditionId.equals(10L)) {
			syntax = "( $(condtionName) :>$(conditionValue) )";
		}
		else if (conditionId.equals(11L)) {
			syntax = "( $(condtionName) :>=$(conditionValue) )";
		}
		else if (conditionId.equals(12L)) {
			syntax = "( $(condtionName) :<$(conditionValue) )";
		}
		else if (conditionId.equals(13L)) {
			syntax = "( $(condtionName) :<=$(conditionValue) )";
		}
		else if (conditionId.equals(14L)) {
			syntax = "( $(condtionName) :<$(conditionValue) )";
		}
		else if (conditionId.equals(15L)) {
			// Unlike the SQL form, id 15 has no upper time bound here.
			syntax = "( $(condtionName) :>$(conditionValue) )";
		}
		else if (conditionId.equals(16L)) {
			syntax = "( $(condtionName) : ($(conditionValue)) )";
		}
		else if (conditionId.equals(17L)) {
			syntax = "-( $(condtionName) : ($(conditionValue)) )";
		}
		else if (conditionId.equals(18L)) {
			// Only this template has a second placeholder, which the caller fills from the second
			// array element; both bounds are exclusive.
			syntax = "( $(condtionName) :>$(conditionValue) AND $(condtionName) :<$(conditionValue2) )";
		}
		else if (conditionId.equals(19L)) {
			// Ids 19 and 20 reuse the templates of ids 16 and 17; they differ in how the caller
			// prepares the values.
			syntax = "( $(condtionName) : ($(conditionValue)) )";
		}
		else if (conditionId.equals(20L)) {
			syntax = "-( $(condtionName) : ($(conditionValue)) )";
		}
		return syntax;
	}
	
	protected static Integer getDEOperator(Long conditionId) {
		// Supplies the operator code for the plain-text data-engine path, and the code passes
		// unchanged to DRQuery.
		if (conditionId.equals(1L)) {
			return 1;
		}
		else if (conditionId.equals(2L)) {
			return 2;
		}
		else if (conditionId.equals(3L)) {
			return 13;
		}
		else if (conditionId.equals(4L)) {
			return 14;
		}
		else if (conditionId.equals(5L)) {
			return 7;
		}
		else if (conditionId.equals(6L)) {
			return 9;
		}
		else if (conditionId.equals(7L)) {
			return 8;
		}
		else if (conditionId.equals(8L)) {
			return 10;
		}
		else if (conditionId.equals(10L)) {
			return 5;
		}
		else if (conditionId.equals(11L)) {
			return 6;
		}
		else if (conditionId.equals(12L)) {
			return 3;
		}
		else if (conditionId.equals(13L)) {
			return 4;
		}
		else if (conditionId.equals(14L)) {
			// Ids 14 and 12 share a code, as do ids 15 and 10.
			return 3;
		}
		else if (conditionId.equals(15L)) {
			return 5;
		}
		else if (conditionId.equals(16L)) {
			return 1;
		}
		else if (conditionId.equals(17L)) {
			return 1;
		}
		// Id 9, ids 16 and 17, and any unlisted id all get the same code as id 1.
		return 1;
	}
}
