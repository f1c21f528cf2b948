/*
 * Lists FIM templates for one platform and adds extra data to each row after the search.
 * selectColumnsForTable puts a query on FIM_Template, joined to FIM_Platforms, into the adapter
 * and then delegates to the superclass. getDefaultCriteria filters on the platform name taken from
 * OS_TYPE, and the default sort is by template id. customizeSearchResults adds locations,
 * associated devices and a disabled flag to each returned row.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.fim;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.fim.providers.FIMTemplateDataProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FIMTemplateListModel extends ClientTableDBModel {

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FIM_Template"));
        selectQuery.addSelectColumn(Column.getColumn("FIM_Template","TEMPL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FIM_Template","TEMPL_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FIM_Template","ISDEFAULT"));
        // Links FIM_Template.PLATFORM_ID to FIM_Platforms.ID. Without this join, the
        // FIM_Platforms.NAME criterion would refer to a table that is not in the query.
        selectQuery.addJoin(new Join("FIM_Template", "FIM_Platforms", new String[]{"PLATFORM_ID"}, new String[]{"ID"}, 2));
        ((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);

        // This runs after setSelectQuery, so the adapter already holds this query when the
        // superclass runs.
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("FIM_Template","TEMPL_ID"), true);
    }
    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) {
        // The cast assumes OS_TYPE arrives as a String. A missing parameter leaves a null platform
        // value in the criterion.
        String platform = (String) requestHandler.getOptObject("OS_TYPE",null);
        Criteria criteria = new Criteria(Column.getColumn("FIM_Platforms","NAME"), platform, 0);
        return criteria;
    }

    public JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, BaseClientTableRequestHandler requestHandler, JSONArray resultJsonArray)
    {
        try {
            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject temp = resultJsonArray.getJSONObject(i);
                // Result keys are the table name and the column name joined by an underscore, for
                // example FIM_Template_TEMPL_ID.
                long id=temp.getLong("FIM_Template_TEMPL_ID");
                JSONArray locations = FIMTemplateDataProvider.getTemplateLocationSummary(id);
                temp.put("LOCATIONS", locations);

                JSONArray devices = FIMTemplateDataProvider.getTemplateDevicesForTemplate(id);
                temp.put("ASSOCIATED_DEVICES", devices);
                boolean isdefault = temp.getBoolean("FIM_Template_ISDEFAULT");
                // Default templates get isDisabled set to true. Other rows get no isDisabled key
                // at all.
                if(isdefault) {
                    temp.put("isDisabled", true);
                }
            }
        }catch (Exception exp) {
            // Any exception ends the loop, so rows after the failing one come back without
            // LOCATIONS or ASSOCIATED_DEVICES. The array is returned either way.
            exp.printStackTrace();
        }
        return resultJsonArray;
    }
}
