/*
 * Serves the log forwarding table from rows of ADSLogForwardConfig. The search column and the
 * default sort column both point at FORWARDER_NAME. selectColumnsForTable installs a query naming
 * the five columns the table reads before the base class runs. customizeSearchResults then tags
 * each disabled configuration row with a style class.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.logforward;

import com.adventnet.ds.query.Column;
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

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogSourceTableModel extends ClientTableDBModel
{
    private static final Logger LOGGER = Logger.getLogger(LogSourceTableModel.class.getName());

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler)
    {
        return Column.getColumn("ADSLogForwardConfig", "FORWARDER_NAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler)
    {
        // Search and sort use the same column, so the default order follows the forwarder name.
        return new SortColumn(Column.getColumn("ADSLogForwardConfig", "FORWARDER_NAME"), true);
    }

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLogForwardConfig"));

        selectQuery.addSelectColumn(Column.getColumn("ADSLogForwardConfig", "FORWARDER_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSLogForwardConfig", "HOST"));
        selectQuery.addSelectColumn(Column.getColumn("ADSLogForwardConfig", "PORT"));
        // CONFIG_ID is selected although nothing here sorts or searches on it, so each result row
        // still carries its configuration id.
        selectQuery.addSelectColumn(Column.getColumn("ADSLogForwardConfig", "CONFIG_ID"));
        // IS_ENABLED is read back in customizeSearchResults under the key
        // ADSLogForwardConfig_IS_ENABLED.
        selectQuery.addSelectColumn(Column.getColumn("ADSLogForwardConfig", "IS_ENABLED"));

        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        // The query has to be set on the adapter before the base class call, which then works with
        // it; the cast expects the adapter to be a ClientTableDBDataAdapter and throws
        // ClassCastException for any other adapter.
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray  resultJsonArray)
    {
        JSONObject tempObject;
        JSONArray resultArray = new JSONArray();

        try
        {
            for (int i=0; i < resultJsonArray.length(); i++)
            {
                tempObject = resultJsonArray.getJSONObject(i);

                // Result keys follow table_column naming; the comparison autoboxes false to
                // Boolean.FALSE, so only a stored Boolean false matches, not the string false.
                if (tempObject.get("ADSLogForwardConfig_IS_ENABLED").equals(false))
                {
                    // Enabled rows get no CUSTOM_CLASSES key at all.
                    tempObject.put("CUSTOM_CLASSES", "disabledRow");
                }

                resultArray.put(tempObject);
            }
        }
        catch (Exception e)
        {
            // On any failure the rows copied so far are returned and the remaining rows are
            // dropped, with the exception logged at INFO.
            LOGGER.log(Level.INFO, "Exception in getting customizeSearchResults {0}", e);
        }

        return resultArray;
    }
}
