/*
 * Turns a JSON array of incident rule ids into a comma-separated string of their rule names by
 * querying ADSIncidentRules with an IN criteria on the ids.
 */
package com.calvodex.ela.server.technician.audit.handler.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONArray;

public class IncidentRuleAuditParamValueHandler {

	/**
	 * The argument must be a JSON array of ids; the names follow the order of the rows returned by
	 * the persistence layer.
	 */
	public static Object getIncidentRuleName(Object incidentIdsObj) throws DataAccessException {
		JSONArray incidentIds = (JSONArray) incidentIdsObj;

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentRules"));
		selectQuery.addSelectColumn(Column.getColumn("ADSIncidentRules", "INCIDENT_RULE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSIncidentRules", "INCIDENT_RULE_NAME"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidentRules", "INCIDENT_RULE_ID"), incidentIds.toList().toArray(), QueryConstants.IN));

		StringBuilder result = new StringBuilder();

		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		if (dataObject != null && !dataObject.isEmpty()) {
			Iterator<Row> ruleRows = dataObject.getRows("ADSIncidentRules");
			while (ruleRows.hasNext()) {
				Row ruleRow = ruleRows.next();
				result.append(ruleRow.get("INCIDENT_RULE_NAME"));
				result.append(",");
			}
		}

		// Each name is followed by a comma, so the last character is dropped: names A and B build
		// "A,B," and return "A,B". With no matching rows the result is an empty string.
		if (result.length() == 0) {
			return "";
		}
		return result.substring(0, result.length() - 1);
	}
}
