/*
 * Builds the JSON that a table filter panel reads, namely groups with GROUPNAME, GROUPID and a
 * FILTERS array of {CONFIG_ID, DISPLAY_NAME} items. It also turns a chosen binary filter back into
 * a database Criteria. Labels come from the product resource bundle. On any exception, a method
 * prints the stack trace and returns null, except addBinaryFilterCriteria, which returns the
 * criteria it was given.
 */
package com.calvodex.ela.webclient.ember.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.sa.server.util.DBUtil;

import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableFilterUtil {

	/**
	 * Returns null only if building the object throws. Under org.json, a null configID or
	 * displayName leaves that key out of the object.
	 */
	public static JSONObject getFilterItem(Object configID, String displayName) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("CONFIG_ID", configID);
			jsonObject.put("DISPLAY_NAME", displayName);
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** This will add a filter for String value in column&table **/
	public static JSONObject getStringFilter(String filterName, String filterId, String tableName, String columnName,
			com.adventnet.ds.query.Criteria criteria) {
		try {
			JSONObject typeFilter = new JSONObject();

			JSONArray typeFilters = new JSONArray();

			// Reads the distinct column values that match criteria; each value serves as both
			// CONFIG_ID and DISPLAY_NAME. If the bundle has no key for filterName, the lookup
			// throws and the method returns null.
			JSONArray types = DBUtil.getDistinctValuesAsJSONArray(tableName, columnName, true, criteria);

			for (int i = 0; i < types.length(); i++) {

				String type = types.optString(i, null);

				typeFilters.put(TableFilterUtil.getFilterItem(type, type));
			}

			typeFilter.put("GROUPNAME", ProductBundle.getInstance().getBundle().getString(filterName));

			typeFilter.put("GROUPID", filterId);

			typeFilter.put("FILTERS", typeFilters);

			return typeFilter;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static JSONObject getBinaryFilter(String groupName, String firstKey, String secondKey) {
		try {
			ResourceBundle rb = ProductBundle.getInstance().getBundle();

			JSONObject binaryFilterGroup = new JSONObject();
			binaryFilterGroup.put("GROUPNAME", ProductBundle.getInstance().getBundle().getString(groupName));
			// GROUPID is groupName upper-cased. The items get IDs 0 and 1, labelled from firstKey
			// and secondKey.
			binaryFilterGroup.put("GROUPID", groupName.toUpperCase());
			JSONArray binaryFilters = new JSONArray();
			binaryFilters.put(TableFilterUtil.getFilterItem(0l, rb.getString(firstKey)));
			binaryFilters.put(TableFilterUtil.getFilterItem(1l, rb.getString(secondKey)));

			binaryFilterGroup.put("FILTERS", binaryFilters);

			return binaryFilterGroup;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static Criteria addBinaryFilterCriteria(JSONObject filters, String groupID, String table, String column,
			Long queryEqualId, Object queryEqualValue, com.adventnet.ds.query.Criteria criteria) {

		try {

			if (!filters.has(groupID))
				return criteria;

			com.adventnet.ds.query.Criteria filterCriteria = null;

			JSONArray groupFilter = filters.getJSONArray(groupID);

			if (groupFilter.length() <= 0)
				return criteria;

			// Two selected values mean both options are chosen, so no restriction is added.
			// Otherwise only the first selected ID is read: if it equals queryEqualId the
			// condition is column = queryEqualValue, and any other ID gives column !=
			// queryEqualValue. With queryEqualId 1, [1] yields EQUAL and [0] yields NOT_EQUAL.
			if (groupFilter.length() != 2) {

				if (groupFilter.getLong(0) == queryEqualId.longValue()) {

					filterCriteria = new Criteria(Column.getColumn(table, column), queryEqualValue,
							QueryConstants.EQUAL);

				} else {

					filterCriteria = new Criteria(Column.getColumn(table, column), queryEqualValue,
							QueryConstants.NOT_EQUAL);
				}

				// The new condition is ANDed onto the caller's criteria, or stands alone when none
				// was given.
				if (criteria != null) {
					criteria = criteria.and(filterCriteria);

				} else {
					criteria = filterCriteria;

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return criteria;
	}

}
