package com.calvodex.adssp.server.selfservice;

import com.calvodex.adssp.server.reports.ReportAttributeHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Puts the directory values of a user into the self-update form's properties, by column: single
 * values as text (custom yes/no attributes as TRUE or FALSE), multiple values as a list. The
 * groups of the user (MEMBER_OF) are also collected for the form's group list. The data types of
 * the custom attributes are kept until the attributes change.
 */
public class UserAttributeHandler
{
	private static final String MEMBER_OF = "MEMBER_OF";

	private static Hashtable customAttributeTypes = null;

	/** Forgets the data types of the custom attributes, after they were added or changed. */
	public static synchronized void resetAttributes()
	{
		customAttributeTypes = null;
	}

	private static synchronized Hashtable getCustomAttributeTypes()
	{
		if (customAttributeTypes == null) {
			customAttributeTypes = ReportAttributeHandler.getCustomAttributesDataType();
		}
		return customAttributeTypes;
	}

	public static void modifySingleValuedAttributes(JSONObject formProps, String domainName, String column, Object value, String mailEnabled)
	{
		Object single = value instanceof List ? (((List) value).isEmpty() ? null : ((List) value).get(0)) : value;
		String text = single == null ? "" : single.toString();
		if ("BOOLEAN".equals(getCustomAttributeTypes().get(column.toLowerCase()))) {
			text = "1".equals(text) || "TRUE".equalsIgnoreCase(text) ? "TRUE" : ("0".equals(text) || "FALSE".equalsIgnoreCase(text) ? "FALSE" : "");
		}
		formProps.put(column, text);
	}

	public static void modifyMultipleValuedAttributes(JSONObject formProps, String domainName, Long adminLoginId, String column, ArrayList values, ArrayList groupList, String mailEnabled)
	{
		JSONArray list = new JSONArray();
		if (values != null) {
			for (Object value : values) {
				list.put(value);
				if (MEMBER_OF.equals(column) && groupList != null && !groupList.contains(value)) {
					groupList.add(value);
				}
			}
		}
		formProps.put(column, list);
	}

	/** Adds the domain of the form (DOMAIN_NAME, its DNS name and naming context) and the collected groups. */
	public static void modifyGeneralValuedAttributes(JSONObject formProps, String domainName, Long adminLoginId, Properties domainDetails, ArrayList groupList)
	{
		formProps.put("DOMAIN_NAME", domainName);
		if (domainDetails != null) {
			formProps.putOpt("DOMAIN_DNS_NAME", domainDetails.getProperty("DOMAIN_DNS_NAME"));
			formProps.putOpt("DEFAULT_NAMING_CONTEXT", domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"));
		}
		formProps.put("GROUP_LIST", new JSONArray(groupList == null ? new ArrayList() : groupList));
	}
}
