package com.calvodex.adssp.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Helpers of the user forms: the Exchange protocols a mailbox is open to, and the attributes a
 * form changed.
 */
public class AddUserClientUtil
{
	/**
	 * The protocols of the list (OWA, POP, IMAP in that order) whose flag is set ("true", "1" or
	 * "enabled", any case).
	 */
	public static ArrayList<String> getProtocolSettings(String owaAccess, String pop, String imap, List<String> protocols)
	{
		String[] flags = {owaAccess, pop, imap};
		ArrayList<String> enabled = new ArrayList<String>();
		for (int i = 0; i < flags.length && i < protocols.size(); i++) {
			String flag = flags[i] == null ? "" : flags[i].trim();
			if ("true".equalsIgnoreCase(flag) || "1".equals(flag) || "enabled".equalsIgnoreCase(flag)) {
				enabled.add(protocols.get(i));
			}
		}
		return enabled;
	}

	/**
	 * Adds the description of the attribute (by LDAP or column name) with its new value as
	 * ATTRIB_VALUE and the number of values as ATTRIB_VALUE_COUNT (1 for a single value) to the
	 * list when the value changed, ignoring case; an unknown attribute is not added.
	 */
	public static void updateModifiedValues(String attributeName, String previousValue, Object currentValue, ArrayList<Hashtable> propertiesList) throws Exception
	{
		String current = currentValue == null ? "" : currentValue.toString();
		if (current.equalsIgnoreCase(previousValue == null ? "" : previousValue)) {
			return;
		}
		Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), attributeName, QueryConstants.EQUAL, false)
				.or(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), attributeName, QueryConstants.EQUAL, false));
		DataObject dataObject = CommonUtil.getPersistence().get("ADSMAttributeDetails", criteria);
		if (dataObject.isEmpty()) {
			return;
		}
		Row row = dataObject.getFirstRow("ADSMAttributeDetails");
		Hashtable details = new Hashtable();
		for (String column : UserMgmtUtil.attributeProp) {
			if (row.get(column) != null) {
				details.put(column, row.get(column));
			}
		}
		details.put("ATTRIB_VALUE", current);
		details.put("ATTRIB_VALUE_COUNT", 1L);
		propertiesList.add(details);
	}
}
