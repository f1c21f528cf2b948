/*
 * Defines the steps one UI table request runs through, from building a table request handler and
 * data adapter to loading, post-processing and returning the rows. The steps pass along the same
 * request handler, table request handler, adapter and response builder. An implementation such as
 * ClientTableDBModel casts these to its own handler and adapter types, so the objects that
 * loadRequestHandler and loadAdapter return must be the types the later steps expect.
 */
package com.calvodex.ads.fw.common.table.model;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers one request of a UI table: execute puts the page of rows, their total count and the
 * status into the response builder. The other methods are the steps execute runs, in the order
 * they are declared here.
 */
public interface ADSUITableModel {

    void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws IOException, BaseStatusCode;

    /**
     * Builds the per-request handler from the request JSON and locale; ClientTableDBModel returns
     * a ClientTableDBRequestHandler here.
     */
    BaseClientTableRequestHandler loadRequestHandler(JSONObject requestJSON, Locale locale) throws BaseStatusCode;

    void preAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode;

    /**
     * In ClientTableDBModel the adapter takes the table identifier, locale, time zone and date
     * format from the client request handler.
     */
    ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode;

    void initializeDataAdapters(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder);

    /**
     * In ClientTableDBModel an autocomplete search selects only the search column; other requests
     * select the original columns and add the pseudo columns as dummy columns.
     */
    void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException;

    void addSortColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException;

    /**
     * Receives the response builder so that a criteria step can write to the response.
     */
    void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode;

    void updateAdapterSettings(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter);

    void finalizeSelectQuery(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder);

    /**
     * In ClientTableDBModel this sets the total count and may return null when nothing matches, so
     * the later steps must accept a null array.
     */
    JSONArray loadResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException;

    /**
     * Receives the loaded array and returns the array that is used from then on.
     */
    JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJSONArray) throws BaseStatusCode, JSONException;

    JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode;

    void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode;
}
