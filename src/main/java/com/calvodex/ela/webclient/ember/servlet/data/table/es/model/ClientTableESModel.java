/*
 * Serves table requests backed by an index store: it creates an ES request handler and data
 * adapter, gives the adapter the columns, the sort order and the session's time window, and then
 * pages the results and reports the total count to the response builder. The session attributes
 * clientTimeZoneID, startDate and endDate supply the adapter's time zone and range.
 * selectColumnsForTable, addSortColumnsForTable and loadResult cast their arguments to
 * ClientTableESRequestHandler and ClientTableESDataAdapter, so any other handler or adapter type
 * throws ClassCastException. The protected hooks here are empty or return their input unchanged.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.es.model;

import com.adventnet.la.TimePack;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableESDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableIndexDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.request.handler.ClientTableESRequestHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientTableESModel extends ClientTableModel {

    @Override
    public void execute(ClientRequestHandler requestHandler, JSONObject returnJSON, ResponseBuilder builder) throws IOException, BaseStatusCode {
        super.execute(requestHandler, returnJSON,builder);
    }

    protected void addDefaultCriteriaForTable(ClientRequestHandler requestHandler, ClientTableESRequestHandler tableHandler, ClientTableIndexDataAdapter tableAdapter) throws JSONException, BaseStatusCode {
        
    }

    protected void finalizeRequestQuery(ClientRequestHandler requestHandler, ClientTableESRequestHandler tableRequestHandler, ClientTableIndexDataAdapter tableAdapter, ResponseBuilder builder) {
        
    }

    public BaseClientTableRequestHandler loadRequestHandler(JSONObject request, Locale locale) throws BaseStatusCode {
        // The later casts in this class rely on this handler type.
        return new ClientTableESRequestHandler(request, locale);
    }

    public ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode{
        ClientTableESRequestHandler tableHandler = (ClientTableESRequestHandler) tableRequestHandler;
        // The same zone goes to the adapter and to TimePack, so both read times in one zone.
        TimeZone timeZone = CommonUtil.getTimezoneFromOffset((String) requestHandler.getRequest().getSession().getAttribute("clientTimeZoneID"));
        // The anonymous subclass has an empty body, so it acts exactly like
        // ClientTableESDataAdapter and passes the casts in the other methods.
        ClientTableIndexDataAdapter tableDataAdapter = new ClientTableESDataAdapter(tableRequestHandler.getTableIdentifier(),requestHandler.getLocale(),timeZone,DateFormatUtil.getDisplayDateformat()) {
        };
        // startDate and endDate must be set in the session; if either is missing, toString throws
        // NullPointerException before any adapter is returned.
        TimePack timePack = new TimePack(requestHandler.getRequest().getSession().getAttribute("startDate").toString(), requestHandler.getRequest().getSession().getAttribute("endDate").toString(), timeZone);
        tableDataAdapter.setStartTime(timePack.getStartTimeInLong());
        tableDataAdapter.setEndTime(timePack.getEndTimeInLong());
        return tableDataAdapter;
    }
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        ClientTableESRequestHandler tableHandler = (ClientTableESRequestHandler) tableRequestHandler;
        ClientTableESDataAdapter tableAdapter = (ClientTableESDataAdapter) tableDataAdapter;
        // original_columns become the queried fields and pseudo_columns become the dummy fields; a
        // missing key passes null to that setter.
        Map<String, ArrayList<FieldInfo<String>>> allColumns = tableHandler.getAllNOSQLColumns();
        tableAdapter.setFields(allColumns.get("original_columns"));
        tableAdapter.setDummyFields(allColumns.get("pseudo_columns"));

    }
    public void addSortColumnsForTable(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        ClientTableESRequestHandler tableHandler = (ClientTableESRequestHandler) tableRequestHandler;
        ClientTableESDataAdapter tableAdapter = (ClientTableESDataAdapter) tableDataAdapter;
        // The default-sort hook runs before the request's SORTBY column is added, so a sort added
        // by an override is registered first.
        addDefaultSortColumn(requestHandler, tableHandler, tableAdapter);
        String sortBy = (String) tableHandler.getOptString("SORTBY", null);
        // SORTTYPE "1" means descending, and "0" (the default) or any other value means ascending;
        // for example SORTBY=NAME with SORTTYPE=1 gives addSort("NAME", false).
        Boolean isAscending= !tableHandler.getOptString("SORTTYPE", "0").equals("1");
        // An absent or empty SORTBY adds no sort beyond what the hook added.
        if (sortBy != null && !sortBy.equals("")) {
            tableAdapter.addSort(sortBy, isAscending);}
    }

    protected void addDefaultSortColumn(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode {

    }
    public void finalizeSelectQuery(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder builder) {

    }

    public JSONArray loadResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder builder) throws BaseStatusCode, JSONException {
        ClientTableESRequestHandler tableHandler = (ClientTableESRequestHandler) tableRequestHandler;
        ClientTableESDataAdapter tableAdapter = (ClientTableESDataAdapter) tableDataAdapter;
        // Offset and limit come from the request handler, and the builder gets the adapter's total
        // count, which is read after page runs.
        JSONArray result = tableAdapter.page(tableHandler.getOffset(), tableHandler.getLimit());
        builder.setTotalCount(tableAdapter.getTotalCount());
        return result;
    }
    protected JSONArray postProcessResult(JSONArray result, ClientTableIndexDataAdapter tableAdapter, ClientRequestHandler requestHandler, ClientTableESRequestHandler tableRequestHandler) throws JSONException, BaseStatusCode {
        return result;
    }




    private boolean isAggregationRequest(ClientTableESRequestHandler requestHandler) throws BaseStatusCode {
        return requestHandler.getJSONObject("AGGREGATION") != null;
    }


}
