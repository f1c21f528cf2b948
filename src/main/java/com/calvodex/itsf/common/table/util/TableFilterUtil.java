/*
 * Helpers that build the filter option JSON used by UI tables and turn a selected option back into
 * a query Criteria. getFilterItem gives the item shape shared by every list; getStringFilter
 * builds items from distinct column values; getBinaryFilter builds a two-option group keyed 0 and
 * 1; and addBinaryFilterCriteria reads that group's selection back as an EQUAL or NOT_EQUAL
 * condition. Failures are logged and answered with null or with the criteria unchanged.
 */
package com.calvodex.itsf.common.table.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.itsf.common.util.ITSFDBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableFilterUtil {

    private static final Logger LOGGER = Logger.getLogger(TableFilterUtil.class.getName());

    /**
     * Every item starts unselected and visible. title keeps displayName exactly as passed, while
     * name comes from looking displayName up again as a bundle key. Returns null if building the
     * item fails.
     */
    public static JSONObject getFilterItem(Object key, String displayName) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("selected", false);
            jsonObject.put("display", true);
            jsonObject.put("key", key);
            jsonObject.put("title", displayName);
            jsonObject.put("name", I18N.getInstance().getBundle().getString(displayName));
            return jsonObject;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred: ", e.getMessage());
        }
        return null;
    }

    /**
     * Items are built from the distinct values of the column, narrowed by criteria when it is not
     * null. filterName and filterId take no part in the result.
     */
    public static JSONArray getStringFilter(String filterName, String filterId, String tableName, String columnName, Criteria criteria) {
        try {
            JSONArray typeFilters = new JSONArray();
            JSONArray types = ITSFDBUtil.getDistinctValuesAsJSONArray(tableName, columnName, true, criteria);
            for (int i = 0; i < types.length(); i++) {
                String type = types.optString(i, null);
                String displayName = type;
                // Only the label changes: the key keeps the raw value, so Extended Application
                // Syslog keeps that key but gets the title Syslog Application. A null value makes
                // this switch throw, and then the whole method returns null.
                switch (type) {
                    case "Extended Application Windows":
                        displayName = "Windows Application";
                        break;
                    case "Extended Application Syslog":
                        displayName = "Syslog Application";
                        break;
                    default:
                        break;
                }
                typeFilters.put(getFilterItem(type, displayName));
            }
            return typeFilters;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred: ", e.getMessage());
        }
        return null;
    }

    /**
     * groupName serves both as the bundle key for the group label and, in upper case, as GROUPID;
     * for example status gives STATUS. That upper-case ID is the groupID that
     * addBinaryFilterCriteria looks for in the selection.
     */
    public static JSONObject getBinaryFilter(String groupName, String aKey, String bKey) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject binaryFilterGroup = new JSONObject();
            binaryFilterGroup.put("GROUPNAME", rb.getString(groupName));
            binaryFilterGroup.put("GROUPID", groupName.toUpperCase());
            JSONArray binaryFilters = new JSONArray();
            binaryFilters.put(TableFilterUtil.getFilterItem(0L, rb.getString(aKey)));
            binaryFilters.put(TableFilterUtil.getFilterItem(1L, rb.getString(bKey)));
            binaryFilterGroup.put("FILTERS", binaryFilters);
            return binaryFilterGroup;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred: ", e.getMessage());
            return null;
        }
    }

    /**
     * Leaves criteria unchanged when the group is absent, has no selection, or has both options
     * selected. Otherwise only the first entry is read: if it equals queryEqualId the column must
     * equal queryEqualValue, and if not the column must differ from it. For example, with
     * queryEqualId 1 and selection [0] the result is column not equal to the value. The new
     * condition is joined to any existing criteria with AND.
     */
    public static Criteria addBinaryFilterCriteria(JSONObject filters, String groupID, String table, String column, Long queryEqualId, Object queryEqualValue, Criteria criteria) {
        try {
            if (!filters.has(groupID)) {
                return criteria; //No criteria found for this filter
            }
            Criteria filterCriteria = null;
            JSONArray groupFilter = filters.getJSONArray(groupID);
            if (groupFilter.length() > 0) {
                if (groupFilter.length() == 2) {
                    return criteria; //Both filters are selected. Need not add criteria
                }
                if (groupFilter.getLong(0) == queryEqualId) {
                    filterCriteria = new Criteria(Column.getColumn(table, column), queryEqualValue, QueryConstants.EQUAL);
                } else {
                    filterCriteria = new Criteria(Column.getColumn(table, column), queryEqualValue, QueryConstants.NOT_EQUAL);
                }
                if (criteria != null) {
                    criteria = criteria.and(filterCriteria);
                } else {
                    criteria = filterCriteria;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred: ", e.getMessage());
        }
        return criteria;
    }

}
