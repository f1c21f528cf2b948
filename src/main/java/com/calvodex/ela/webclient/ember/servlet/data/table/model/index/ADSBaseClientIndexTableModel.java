/*
 * Serves one paged table request over indexed data and writes the rows, total count and status
 * into the ResponseBuilder. execute builds an ADSNoSQLEmberTableHandler from the request JSON,
 * unarchives alert indices for dashboard calls, and checks the user's table access. It then builds
 * an ADSClientIndexTableDataAdapter and passes it through a fixed chain of protected hooks:
 * columns, extra select columns, default criteria, adapter settings, search criteria, query
 * finalization, paging, post-processing and customization. Most hooks here are empty or return
 * their input, so a subclass changes behaviour by overriding them. Because execute passes the
 * concrete handler and adapter types, Java resolves each call to the overloads declared on those
 * exact types.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.index;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.delegation.role.UserDelegationObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ADSUITableModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.util.UITableUtil;
import com.calvodex.ela.server.common.client.adapters.ADSClientIndexTableDataAdapter;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;
import com.calvodex.ela.webclient.ember.common.request.handlers.ADSNoSQLEmberTableHandler;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADSBaseClientIndexTableModel implements ADSUITableModel {

    @Override
    public void execute(ClientRequestHandler clientRequestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws IOException, BaseStatusCode {
        try {
            clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        } catch (NullPointerException npe) {
            // content type is optional for this response
        }

        try {
            // Status starts at code 0, so a run that throws nothing keeps it; later branches
            // replace it with 7426 when access is denied or 7427 on an unexpected exception.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            // The handler parses requestJSON with the caller's locale, and every later step reads
            // paging, the time range and the table identity from it.
            ADSNoSQLEmberTableHandler requestHandler = new ADSNoSQLEmberTableHandler(requestJSON, clientRequestHandler.getLocale());

            if(requestJSON.optBoolean("DASHBOARD_CALL")) {
                // Dashboard calls unarchive the indices named with the "alerts_" prefix that cover
                // the request's time range. Both bounds go through long division by 1000, so
                // 1700000000999 becomes 1700000000.
                ArchiveManager.unArchiveIndices(Node.getClient(),requestHandler.getStartTime()/1000L, requestHandler.getEndtime()/1000L,true,"alerts_");
            }

            // preAction runs before the access check, so an override also runs for users who are
            // then refused.
            preAction(clientRequestHandler, requestHandler, responseBuilder);

            if(!checkISAllowedAccess(clientRequestHandler, requestHandler)){
                // On refusal no adapter is built and no rows or total count are written, but
                // postAction still runs.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            } else{
                ADSClientIndexTableDataAdapter emberTableAdapter = loadAdapter(requestHandler, clientRequestHandler);

                // Paging and time state is copied onto the adapter before any hook runs, so the
                // hooks and the later page call all see the same window.
                emberTableAdapter.setForwardSearch(requestHandler.isFrwdSearch());
                emberTableAdapter.setIsLastPage(requestHandler.isLastPage());
                emberTableAdapter.setPreviousStartIndex(requestHandler.getPrestart());
                emberTableAdapter.setPreviousEndIndex(requestHandler.getPreEnd());
                emberTableAdapter.setStartTime(requestHandler.getStartTime());
                emberTableAdapter.setEndTime(requestHandler.getEndtime());

                // The hook order matters: columns are set before criteria, and settings are
                // applied before search criteria, so each override can rely on the earlier steps.
                selectColumnsForEmberTable(clientRequestHandler, requestHandler, emberTableAdapter);

                addSelectColumnsForEmberTable(clientRequestHandler, requestHandler, emberTableAdapter);

                addDefaultCriteriaForEmberTable(clientRequestHandler, requestHandler, emberTableAdapter);

                updateAdapterSettings(clientRequestHandler, requestHandler, emberTableAdapter);

                addSearchCriteriaForEmberTable(clientRequestHandler, requestHandler, emberTableAdapter);

                finalizeRequestQuery(clientRequestHandler, requestHandler, emberTableAdapter, responseBuilder);

                JSONArray resultArray = loadResult(emberTableAdapter, clientRequestHandler, requestHandler);
                resultArray = postProcessResult(resultArray, emberTableAdapter, clientRequestHandler, requestHandler);

                // The count is read after paging. A count of zero or less leaves the response body
                // unset and skips customizeSearchResults, but the count itself is still written.
                long count = emberTableAdapter.getTotalCount();
                if (count > 0) {
                    resultArray = customizeSearchResults(clientRequestHandler, requestHandler, resultArray);
                    responseBuilder.setResponse(resultArray);
                }
                responseBuilder.setTotalCount(count);
            }

            postAction(clientRequestHandler, requestHandler, responseBuilder);
        }catch (BaseStatusCode statusCode) {
            // A BaseStatusCode is recorded on the builder and then rethrown, so the caller sees it
            // as well; postAction is skipped for any exception raised before it.
            responseBuilder.setStatus(statusCode);
            throw statusCode;
        }catch (Exception exp) {
            // Any other exception is printed and mapped to 7427 without being rethrown, so execute
            // returns normally.
            exp.printStackTrace();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
    }

    public BaseClientTableRequestHandler loadRequestHandler(JSONObject reqPayloadJSON, Locale locale) throws BaseStatusCode {
        return null;
    }

    public void preAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler baseTableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {

    }

    public ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler baseTableRequestHandler) throws BaseStatusCode {
        return null;
    }

    public void initializeDataAdapters(ClientRequestHandler requestHandler, BaseClientTableRequestHandler baseTableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) {

    }

    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler baseTableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {

    }

    public void addSortColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler baseTableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {

    }

    public void updateAdapterSettings(ClientRequestHandler requestHandler, BaseClientTableRequestHandler baseTableRequestHandler, ClientTableDataAdapter tableDataAdapter) {
    }

    public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler baseTableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {

    }

    public void finalizeSelectQuery(ClientRequestHandler requestHandler, BaseClientTableRequestHandler baseTableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) {

    }

    public JSONArray loadResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler baseTableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
        return null;
    }

    public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler baseTableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJSONArray) throws BaseStatusCode, JSONException {
        return null;
    }

    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler baseTableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        return null;
    }

    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler baseTableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {

    }

    protected JSONArray loadResult(ADSClientIndexTableDataAdapter emberTableAdapter, ClientRequestHandler elaRequestHandler, ADSNoSQLEmberTableHandler requestHandler) {
        // Only the page length and the adapter's index type are passed here; the position within
        // the result comes from the forward-search, last-page and previous-index values set on the
        // adapter earlier.
        JSONArray resultArray = emberTableAdapter.page(requestHandler.getPageLength() , emberTableAdapter.getIndexType());
        return resultArray;
    }

    protected ADSClientIndexTableDataAdapter loadAdapter(ADSNoSQLEmberTableHandler elaRequestHandler, ClientRequestHandler requestHandler) throws BaseStatusCode {
        ADSClientIndexTableDataAdapter adapter;
        // A new adapter is built for each request from the table identifier and the user's locale,
        // time zone and id, with the date format taken from the "dateFormat" request parameter.
        // Subclasses can override this to return their own adapter.
        adapter = new ADSClientIndexTableDataAdapter(elaRequestHandler.getTableIdentifier(), requestHandler.getLocale(), requestHandler.getTimeZone(), requestHandler.getUserID(), requestHandler.getRequestParameter("dateFormat"));

        return adapter;
    }

    private boolean isAggregationRequest(ADSNoSQLEmberTableHandler elaRequestHandler) throws BaseStatusCode {
        // Treats the request as an aggregation when the handler returns a non-null "AGGREGATION"
        // object.
        return (elaRequestHandler.getJSONObject("AGGREGATION") != null);
    }

    protected void selectColumnsForEmberTable(ClientRequestHandler elarequestHandler, ADSNoSQLEmberTableHandler requestHandler, ADSClientIndexTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode {
        // The handler's column map is split: "original_columns" become the adapter's fields and
        // "pseudo_columns" its dummy fields. A missing key yields null from Map.get, and that null
        // is passed on as it is.
        Map<String, ArrayList<FieldInfo<String>>> allColumns = requestHandler.getAllNOSQLColumns();
        emberTableAdapter.setFields(allColumns.get("original_columns"));
        emberTableAdapter.setDummyFields(allColumns.get("pseudo_columns"));
    }

    /**
     * Runs right after the base columns are set, so an override can add to them.
     */
    protected void addSelectColumnsForEmberTable(ClientRequestHandler elarequestHandler, ADSNoSQLEmberTableHandler requestHandler, ADSClientIndexTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode {

    }

    /**
     * Runs after default criteria and adapter settings, just before the query is finalized.
     */
    protected void addSearchCriteriaForEmberTable(ClientRequestHandler elarequestHandler, ADSNoSQLEmberTableHandler requestHandler, ADSClientIndexTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode {

    }

    /**
     * Runs before adapter settings and search criteria, so defaults are in place before
     * request-specific filters.
     */
    protected void addDefaultCriteriaForEmberTable(ClientRequestHandler elarequestHandler, ADSNoSQLEmberTableHandler requestHandler, ADSClientIndexTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode {

    }

    protected void preAction(ClientRequestHandler elarequestHandler, ADSNoSQLEmberTableHandler requestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {

    }

    /**
     * Runs after the response is built, whether or not access was granted, unless an exception
     * occurred first.
     */
    protected void postAction(ClientRequestHandler elarequestHandler, ADSNoSQLEmberTableHandler requestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {

    }

    /**
     * The last hook before paging, and the only one in the adapter chain that also receives the
     * ResponseBuilder.
     */
    protected void finalizeRequestQuery(ClientRequestHandler elarequestHandler, ADSNoSQLEmberTableHandler requestHandler, ADSClientIndexTableDataAdapter emberTableAdapter, ResponseBuilder responseBuilder) {

    }

    /**
     * Returns the rows unchanged; execute calls it only when the total count is positive.
     */
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, ADSNoSQLEmberTableHandler requestHandler, JSONArray resultJsonArray) throws JSONException, BaseStatusCode {
        return resultJsonArray;
    }

    protected boolean checkISAllowedAccess(ClientRequestHandler elarequestHandler, ADSNoSQLEmberTableHandler requestHandler) throws BaseStatusCode {
        // Access is decided by mapping the table name to a UI table id and asking the user's
        // delegation object whether that table is accessible; a user without a delegation object
        // is refused.
        Long tableId = UITableUtil.getUITableID(requestHandler.getTableIdentifier().getTableName());
        UserDelegationObject userDelegationObject = UserDelegationObject.getUserDelegationObject(elarequestHandler.getUserID());
        return userDelegationObject != null && userDelegationObject.isUITableAccessible(tableId);
    }

    protected void updateAdapterSettings(ClientRequestHandler elaRequestHandler, ADSNoSQLEmberTableHandler requestHandler, ADSClientIndexTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode {

    }

    /**
     * Receives the raw page before the count check, so it runs even when the total is zero.
     */
    protected JSONArray postProcessResult(JSONArray resultArray, ADSClientIndexTableDataAdapter emberTableAdapter, ClientRequestHandler elaRequestHandler, ADSNoSQLEmberTableHandler requestHandler) throws JSONException, BaseStatusCode {
        return resultArray;
    }

}
