/*
 * Builds the JSON inputs of the cloud application discovery page. getReportsJson picks the report
 * for a requested id from the fixed dropdown list. getCloudappFilters adds the server, data source
 * and status choices and echoes back the request's filter. getCloudappCategories lists the primary
 * categories found in a named crunch table, followed by an uncategorized entry. The methods keep
 * no state between calls; each one either returns a new object or writes into the one passed in.
 */
package com.me.dsp.casb.op.component.embertable.cloudapp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.constants.CasbCloudappConstants;
import com.calvodex.dsp.casb.constants.CpCloudAppReports;
import com.calvodex.dsp.casb.constants.crunch.uniquecrunch.CasbUCType;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inputs of the cloud application discovery page: its reports (grouped by application, actor or
 * domain), the filters (gateway servers, data source, status) and the categories found.
 */
public class CloudappEmberUtil {

    /** groupBy: the report of the id (the first one for an unknown id); list: all of them. */
    public static JSONObject getReportsJson(String crunchByTypeId) {
        JSONObject reports = new JSONObject();
        JSONArray list = CpCloudAppReports.getDropdownArray();
        // Starts with the first report so that an unknown or null id still yields a selection;
        // this needs a non-empty list.
        JSONObject selected = list.getJSONObject(0);
        // There is no break, so if several entries share the id the last one is selected.
        for (int i = 0; i < list.length(); i++) {
            // Compares string forms, so a numeric id 2 matches the request's "2".
            if (String.valueOf(list.getJSONObject(i).get("id")).equals(crunchByTypeId)) {
                selected = list.getJSONObject(i);
            }
        }
        reports.put("groupBy", selected);
        reports.put("list", list);
        return reports;
    }

    /** Adds the filters of the page, with the request's choices selected, to the result. */
    public static void getCloudappFilters(JSONObject result, JSONObject filter) throws Exception {
        result.put(CasbCloudappConstants.servers.toString(), WebGatewayManager.getServerListForDropDown(WebGatewayManager.getConfiguredServersList()));
        result.put(CasbCloudappConstants.dataSourceList.toString(), CasbUCType.getDropdown());
        JSONArray statuses = new JSONArray();
        // Only these three statuses are offered, each using its name as both label and value.
        for (CasbCloudappConstants status : new CasbCloudappConstants[]{CasbCloudappConstants.Authorized, CasbCloudappConstants.Banned, CasbCloudappConstants.Shadow}) {
            statuses.put(new JSONObject().put(CasbCloudappConstants.OBJECT_NAME.toString(), status.toString()).put(CasbCloudappConstants.value.toString(), status.toString()));
        }
        result.put(CasbCloudappConstants.initialStatus.toString(), statuses);
        // The request's filter is returned as is so the page can show its current choices.
        result.put("FILTER_DATA", filter);
    }

    /** categories: the primary categories (id and name) of the applications in the crunch table. */
    public static void getCloudappCategories(JSONObject result, String tableName) throws Exception {
        TreeSet<Integer> ids = new TreeSet<Integer>();
        // When the table does not exist, the result holds only the uncategorized entry.
        if (DBUtils.isTableExists(tableName)) {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "*"));
            Iterator<?> rows = DBUtils.getPersistence().get(query).getRows(tableName);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // The table is given by name, so the column is checked before reading; rows with a
                // null category are skipped.
                if (row.getColumns().contains("PRIMARY_CATEGORY") && row.get("PRIMARY_CATEGORY") != null) {
                    ids.add(((Number) row.get("PRIMARY_CATEGORY")).intValue());
                }
            }
        }
        JSONArray categories = new JSONArray();
        for (Integer id : ids) {
            categories.put(new JSONObject().put(CasbCloudappConstants.value.toString(), id)
                    .put(CasbCloudappConstants.OBJECT_NAME.toString(), ImplSwitcher.getInstance(AdapterThreatFeedsBase.class).getStringForCategoryID(id.toString())));
        }
        // The uncategorized entry, with value -1, is always appended after the sorted ids.
        categories.put(new JSONObject().put(CasbCloudappConstants.value.toString(), -1)
                .put(CasbCloudappConstants.OBJECT_NAME.toString(), I18NUtils.getInstance().getString("dsp.webgateway.cloudapp.uncategorized")));
        result.put("categories", categories);
    }
}
