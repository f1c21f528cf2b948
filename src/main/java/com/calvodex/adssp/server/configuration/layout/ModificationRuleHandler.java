package com.calvodex.adssp.server.configuration.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.selfservice.layout.SelfUpdateHandler;
import com.calvodex.adssp.server.usermanagement.UserMgmtUtil;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The modification rules of a self-update layout: when the values a user submits meet a rule's
 * CONDITIONS (ATTRIB_ACTION_ID, RELATIONAL_OPERATOR, ATTRIB_ACTION_VALUE, LOGICAL_OPERATOR), the
 * attributes in its MODIFY list (ATTRIB_ACTION_ID, ATTRIB_ACTION_VALUE) are set too.
 * SSPModificationRules keeps each rule of a layout (LAYOUT_ID, RULE_ORDER, RULE) as its JSON.
 */
public class ModificationRuleHandler
{
	private static final String RULES = "SSPModificationRules";

	public static void saveModificationRules(Long layoutId, JSONArray rules) throws Exception
	{
		deleteModificationRules(layoutId);
		if (rules == null || rules.length() == 0) {
			return;
		}
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		for (int i = 0; i < rules.length(); i++) {
			Row row = new Row(RULES);
			row.set("LAYOUT_ID", layoutId);
			row.set("RULE_ORDER", i + 1);
			row.set("RULE", rules.getJSONObject(i).toString());
			dataObject.addRow(row);
		}
		CommonUtil.getPersistence().add(dataObject);
	}

	public static void deleteModificationRules(Long layoutId) throws Exception
	{
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(RULES, "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
	}

	/**
	 * The layout's rules in their order. For the admin's view each condition and modification also
	 * gets the field's display name (ATTRIB_DISPLAY_NAME) in the bundle's language.
	 */
	public static JSONArray getLayoutRules(Long layoutId, boolean adminView, ADSSPResourceBundle rb) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(RULES));
		query.addSelectColumn(Column.getColumn(RULES, "*"));
		query.setCriteria(new Criteria(Column.getColumn(RULES, "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn(RULES, "RULE_ORDER"), true));
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		DataObject fields = adminView ? UserMgmtUtil.getAttributeDetailsDataObject() : null;
		JSONArray rules = new JSONArray();
		Iterator rows = dataObject.getRows(RULES);
		while (rows.hasNext()) {
			JSONObject rule = new JSONObject((String) ((Row) rows.next()).get("RULE"));
			if (adminView) {
				for (String part : new String[] {"CONDITIONS", "MODIFY"}) {
					JSONArray entries = rule.optJSONArray(part);
					for (int i = 0; entries != null && i < entries.length(); i++) {
						JSONObject entry = entries.getJSONObject(i);
						Row field = fields.getRow("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "MODIFY_ID"), entry.optLong("ATTRIB_ACTION_ID"), QueryConstants.EQUAL));
						if (field != null && field.get("ATTRIB_DISP_NAME") != null) {
							entry.put("ATTRIB_DISPLAY_NAME", rb.getString((String) field.get("ATTRIB_DISP_NAME")));
						}
					}
				}
			}
			rules.put(rule);
		}
		return rules;
	}

	/** The attributes a rule can test or set: those with a modify id, as ATTRIB_ACTION_ID and ATTRIB_DISPLAY_NAME. */
	public static JSONArray getFields(ADSSPResourceBundle rb) throws Exception
	{
		JSONArray fields = new JSONArray();
		Iterator rows = UserMgmtUtil.getAttributeDetailsDataObject().getRows("ADSMAttributeDetails");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if (row.get("MODIFY_ID") != null) {
				JSONObject field = new JSONObject();
				field.put("ATTRIB_ACTION_ID", row.get("MODIFY_ID"));
				field.put("ATTRIB_LDAP_NAME", row.get("ATTRIB_LDAP_NAME"));
				field.put("ATTRIB_DISPLAY_NAME", rb.getString(String.valueOf(row.get("ATTRIB_DISP_NAME"))));
				fields.put(field);
			}
		}
		return fields;
	}

	/** The comparisons of a condition, as REL_OPERATOR_NAME and DISPLAY_NAME in the bundle's language. */
	public static JSONArray getMRRelationalOperators(ADSSPResourceBundle rb)
	{
		JSONArray operators = new JSONArray();
		for (SelfUpdateHandler.RELATIONAL_OPERATORS operator : SelfUpdateHandler.RELATIONAL_OPERATORS.values()) {
			JSONObject entry = new JSONObject();
			entry.put("REL_OPERATOR_NAME", operator.name().toLowerCase());
			entry.put("DISPLAY_NAME", rb.getString("adssp.config.self_update.rules.operator." + operator.name().toLowerCase()));
			operators.put(entry);
		}
		return operators;
	}

	/** The names of the countries an address can name, for the country field of a rule. */
	public static JSONArray getCountriesTxt()
	{
		JSONArray names = new JSONArray();
		List countries = UserMgmtUtil.getCountriesList();
		for (int i = 1; i < countries.size(); i++) {
			names.put(((JSONObject) countries.get(i)).getString("NAME"));
		}
		return names;
	}
}
