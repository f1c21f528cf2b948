/*
 * Static helpers shared by the CASB UI tables: they read the JSON request parameter named request
 * and add a sort column or a search criterion to the table adapter's query, and they render a
 * status code as a colored HTML span. JSON errors in the request are logged and swallowed, so the
 * table still loads without the missing sort or filter.
 */
package com.calvodex.dsp.casb.component.config.ads_ui_table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsUiTableManager {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public static void addSortColumns(ClientRequestHandler requestHandler, ClientTableDataAdapter tableDataAdapter, String tableName, String columnName) {

        try {
            JSONObject request = new JSONObject(requestHandler.getRequestParameter("request"));
            SortColumn sortColumn = null;

            // An explicit sort needs SORTBY, SORTBY_TABLE and SORTTYPE; if either of the last two
            // is absent the JSONException skips the add, leaving no sort at all rather than the
            // default. Only a SORTTYPE whose text is 1 passes true, so both 1 and "1" do.
            if (request.has("SORTBY")) {
                sortColumn = new SortColumn(Column.getColumn(request.getString("SORTBY_TABLE"), request.getString("SORTBY")), "1".equals(request.get("SORTTYPE").toString()));
            } else {
                // The default always passes true, the same flag an explicit SORTTYPE of 1 gives.
                sortColumn = getDefaultSortColumn(tableName, columnName);
            }

            if (sortColumn != null) {
                ((ClientTableDBDataAdapter) tableDataAdapter).addSortColumn(sortColumn);
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
    }

    public static void addCriteria(ClientRequestHandler requestHandler, ClientTableDataAdapter tableDataAdapter) {

        try {
            JSONObject request = new JSONObject(requestHandler.getRequestParameter("request"));
            // No SEARCH_VALUE means no filter; when one is given, SEARCH_TABLE and SEARCHBY must
            // also be present or the criterion is dropped.
            String searchValue = request.optString("SEARCH_VALUE", null);
            if (searchValue != null) {
                Criteria criteria = new Criteria(Column.getColumn(request.getString("SEARCH_TABLE"), request.getString("SEARCHBY")), searchValue, 12);
                ((ClientTableDBDataAdapter) tableDataAdapter).addCriteria(criteria);
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
    }

    public static SortColumn getDefaultSortColumn(String tableName, String columnName) {
        SortColumn sortColumn = new SortColumn(Column.getColumn(tableName, columnName), true);
        return sortColumn;
    }

    public static String getStatusHtml(Long adsStatusCode) {
        // The severity id chooses the inline color; severity 0 and any id outside 0 to 2 share the
        // same style, e.g. severity 1 yields a span styled color:#e6bb00 around the code's
        // message.
        int severity = CasbAdsStatusCodes.getSeverity(adsStatusCode).id();
        String severityCss;
        switch (severity) {
            case 0:
                severityCss = "color:#e1524f";
                break;
            case 1:
                severityCss = "color:#e6bb00";
                break;
            case 2:
                severityCss = "color:#1c9658";
                break;
            default:
                severityCss = "color:#e1524f";
                break;
        }
        String spanHtml = "<span style='" + severityCss + "'>" + CasbAdsStatusCodes.getMessage(adsStatusCode) + "</span>";
        return spanHtml;
    }
}
