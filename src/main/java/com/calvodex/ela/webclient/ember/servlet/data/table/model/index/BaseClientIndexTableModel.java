/*
 * Serves one paged table request over indexed data through the same hook chain, using
 * NoSQLEmberTableHandler and ClientIndexTableDataAdapter. execute parses the request, checks
 * access with RoleInfoUtil, builds the adapter, and runs the hooks in this order: columns, select
 * columns, default criteria, settings, search criteria, finalize, page, post-process, customize.
 * Unlike the ADS variant, it sets no initial status, does no index unarchiving, and passes an
 * explicit start point and a time pack when paging. A BaseStatusCode is recorded on the builder
 * and not rethrown. Most hooks are empty or return their input and are there to be overridden.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.index;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.client.adapters.ClientIndexTableDataAdapter;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.NoSQLEmberTableHandler;
import com.calvodex.ela.webclient.ember.common.util.CommonUtil;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.EmberTableModel;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseClientIndexTableModel implements EmberTableModel {

    @Override
    public void execute(ClientRequestHandler elaRequestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws IOException {
        // Sits outside the try, so an exception here leaves execute before any status is written.
        elaRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        try {
            // Built with the caller's locale; every later step reads its paging, time range and
            // table identity from this handler.
            NoSQLEmberTableHandler requestHandler = new NoSQLEmberTableHandler(requestJSON, elaRequestHandler.getLocale());
            preAction(elaRequestHandler, requestHandler,responseBuilder);
            if(!checkISAllowedAccess(elaRequestHandler, requestHandler)){
                // On refusal no adapter is built and no rows or total count are set, but
                // postAction still runs.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            } else {
                ClientIndexTableDataAdapter emberTableAdapter = loadAdapter( requestHandler, elaRequestHandler);
                // Paging and time values are copied onto the adapter before the hooks run, so the
                // hooks and the page call see the same window.
                emberTableAdapter.setForwardSearch(requestHandler.isFrwdSearch());
                emberTableAdapter.setPreviousEndIndex(requestHandler.getPreEnd());
                emberTableAdapter.setPreviousEndIndex(requestHandler.getPreEnd());
                emberTableAdapter.setStartTime(requestHandler.getStartTime());
                emberTableAdapter.setEndTime(requestHandler.getEndtime());
                selectColumnsForEmberTable(elaRequestHandler, requestHandler, emberTableAdapter);
                addSelectColumnsForEmberTable(elaRequestHandler, requestHandler, emberTableAdapter);
                addDefaultCriteriaForEmberTable(elaRequestHandler, requestHandler, emberTableAdapter);
                updateAdapterSettings(elaRequestHandler,requestHandler,emberTableAdapter);
                addSearchCriteriaForEmberTable(elaRequestHandler, requestHandler, emberTableAdapter);
                finalizeRequestQuery(elaRequestHandler, requestHandler, emberTableAdapter,responseBuilder);
                JSONArray resultArray = loadResult(emberTableAdapter, elaRequestHandler, requestHandler);
                resultArray = postProcessResult(resultArray, emberTableAdapter, elaRequestHandler, requestHandler);
                // The count is read after paging. A zero or negative count leaves the body unset
                // and skips customizeSearchResults, but the count is still written.
                long count = emberTableAdapter.getTotalCount();
                if (count > 0) {
                    resultArray = customizeSearchResults(elaRequestHandler, requestHandler, resultArray);
                    responseBuilder.setResponse(resultArray);
                }
                responseBuilder.setTotalCount(count);
            }
            postAction(elaRequestHandler, requestHandler,responseBuilder);
        } catch (BaseStatusCode statusCode) {
            // The status code is recorded and swallowed, so execute returns normally; postAction
            // is skipped for any exception raised before it.
            responseBuilder.setStatus(statusCode);
        } catch (Exception exp) {
            // Any other exception is printed and mapped to status 7427.
            exp.printStackTrace();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
    }

    protected JSONArray loadResult(ClientIndexTableDataAdapter emberTableAdapter, ClientRequestHandler elaRequestHandler, NoSQLEmberTableHandler requestHandler) {
        // The long start point is narrowed with an int cast, which keeps only its low 32 bits. The
        // time pack is derived from the request handler by CommonUtil.
        JSONArray resultArray = emberTableAdapter.page((int)requestHandler.getStartPoint(), requestHandler.getPageLength(), CommonUtil.getTimePack(elaRequestHandler));
        return resultArray;
    }

    protected ClientIndexTableDataAdapter loadAdapter(NoSQLEmberTableHandler elaRequestHandler, ClientRequestHandler requestHandler) throws BaseStatusCode {
        ClientIndexTableDataAdapter adapter;
        // A new adapter is built for each request, with the date format taken from the handler's
        // getDateFormat rather than from a raw request parameter.
        adapter = new ClientIndexTableDataAdapter(elaRequestHandler.getTableIdentifier(), requestHandler.getLocale(), requestHandler.getTimeZone(),requestHandler.getUserID(), requestHandler.getDateFormat());
        return adapter;
    }

    private boolean isAggregationRequest(NoSQLEmberTableHandler elaRequestHandler) throws BaseStatusCode {
        // Treats the request as an aggregation when the handler returns a non-null "AGGREGATION"
        // object.
        return (elaRequestHandler.getJSONObject("AGGREGATION") != null);
    }

    protected void selectColumnsForEmberTable(ClientRequestHandler elarequestHandler, NoSQLEmberTableHandler requestHandler, ClientIndexTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode {
        // "original_columns" become the fields and "pseudo_columns" the dummy fields; a missing
        // key passes null through to the adapter.
        Map<String, ArrayList<FieldInfo<String>>> allColumns = requestHandler.getAllNOSQLColumns();
        emberTableAdapter.setFields(allColumns.get("original_columns"));
        emberTableAdapter.setDummyFields(allColumns.get("pseudo_columns"));

    }
    /**
     * Runs after the base columns are set, so an override can add to them.
     */
    protected void addSelectColumnsForEmberTable(ClientRequestHandler elarequestHandler, NoSQLEmberTableHandler requestHandler, ClientIndexTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode {

    }

    protected void addSearchCriteriaForEmberTable(ClientRequestHandler elarequestHandler, NoSQLEmberTableHandler requestHandler, ClientIndexTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode {

    }

    protected void addDefaultCriteriaForEmberTable(ClientRequestHandler elarequestHandler, NoSQLEmberTableHandler requestHandler, ClientIndexTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode {

    }

    protected void preAction(ClientRequestHandler elarequestHandler, NoSQLEmberTableHandler requestHandler,ResponseBuilder responseBuilder) throws BaseStatusCode {

    }

    protected void postAction(ClientRequestHandler elarequestHandler, NoSQLEmberTableHandler requestHandler,ResponseBuilder responseBuilder) throws BaseStatusCode {

    }

    /**
     * The last hook before paging, and the only one in the adapter chain that also receives the
     * ResponseBuilder.
     */
    protected void finalizeRequestQuery(ClientRequestHandler elarequestHandler, NoSQLEmberTableHandler requestHandler, ClientIndexTableDataAdapter emberTableAdapter, ResponseBuilder responseBuilder) {

    }

    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, NoSQLEmberTableHandler requestHandler, JSONArray resultJsonArray) throws JSONException, BaseStatusCode {
        return resultJsonArray;
    }

    protected boolean checkISAllowedAccess(ClientRequestHandler elarequestHandler, NoSQLEmberTableHandler requestHandler) throws BaseStatusCode {
        // Access is decided from the user's access resource and the numeric table id of the
        // requested table.
        return RoleInfoUtil.isTableAccessible(elarequestHandler.getUserAccessResource(), requestHandler.getTableIdentifier().getTableId());
    }

    protected void updateAdapterSettings(ClientRequestHandler elaRequestHandler, NoSQLEmberTableHandler requestHandler, ClientIndexTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode {

    }

    protected JSONArray postProcessResult(JSONArray resultArray, ClientIndexTableDataAdapter emberTableAdapter, ClientRequestHandler elaRequestHandler, NoSQLEmberTableHandler requestHandler) throws JSONException, BaseStatusCode {
        // Receives the raw page before the count check, so it runs even when the total is zero.
        return resultArray;
    }

}
