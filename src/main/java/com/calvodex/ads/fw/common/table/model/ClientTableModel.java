/*
 * Runs one table request: execute builds a request handler from the JSON, checks that the user may
 * see the UI table, then calls the overridable hooks in a fixed order. Each hook gets the same
 * request handler, adapter and response builder, so earlier hooks can prepare what later ones
 * read. Only a non-empty result reaches the response builder. Failures in the steps are caught
 * inside execute and become a status on the response builder rather than being thrown.
 */
package com.calvodex.ads.fw.common.table.model;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.delegation.role.UserDelegationObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.util.UITableUtil;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a table request through fixed steps: load the request handler, pre-action, access check,
 * load the adapter, select columns, sort, add criteria, finalize, load and post-process the
 * result, then post-action. Each step is a hook a table's model overrides; by default the steps do
 * nothing.
 */
public class ClientTableModel implements ADSUITableModel {

    /**
     * Logs the unexpected failures that execute maps to status 7427.
     */
    private static final Logger LOGGER = Logger.getLogger(ClientTableModel.class.getName());

    /**
     * A thrown BaseStatusCode becomes the response status, any other failure 7427. A denied
     * request gets 7426 and no rows; postAction still runs for it.
     */
    @Override
    public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws IOException, BaseStatusCode {
        // Set before the try block, so the content type is in place whatever the steps do later; a
        // failure here is not caught and leaves execute.
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        try {
            // Every later step uses this handler; an override can return a subclass such as
            // ClientTableDBRequestHandler, and a BaseStatusCode from its constructor (null
            // request, unreadable keys) reaches the response through the first catch.
            BaseClientTableRequestHandler tableRequestHandler = loadRequestHandler(requestJSON, requestHandler.getLocale());
            // preAction runs before the access check, so it also runs for requests that are then
            // denied.
            preAction(requestHandler, tableRequestHandler, responseBuilder);
            // A denied request skips every data step from loadAdapter to customizeSearchResults.
            if (!checkISAllowedAccess(requestHandler, tableRequestHandler)) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            } else {
                // The default returns null, so with no override each following hook is passed a
                // null adapter.
                ClientTableDataAdapter tableDataAdapter = loadAdapter(requestHandler, tableRequestHandler);
                initializeDataAdapters(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);
                selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
                addSortColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
                addCriteriaForTable(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);
                updateAdapterSettings(requestHandler, tableRequestHandler, tableDataAdapter);
                finalizeSelectQuery(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);
                // postProcessResult's return value replaces the loaded array; if either hook
                // returns null, the response gets no rows.
                JSONArray result = loadResult(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);
                result = postProcessResult(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder, result);
                // Null and empty arrays are treated alike: customizeSearchResults is not called
                // and setResponse is not made.
                if (result != null && result.length() > 0) {
                    result = customizeSearchResults(requestHandler, tableRequestHandler, result);
                    responseBuilder.setResponse(result);
                }
            }
            // Reached on both branches, but skipped when any earlier step throws, because the
            // catch blocks come after it.
            postAction(requestHandler, tableRequestHandler, responseBuilder);
        } catch (BaseStatusCode statusCode) {
            responseBuilder.setStatus(statusCode);
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Table request failed", exp);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
    }

    @Override
    public BaseClientTableRequestHandler loadRequestHandler(JSONObject requestJSON, Locale locale) throws BaseStatusCode {
        return new BaseClientTableRequestHandler(requestJSON, locale);
    }

    @Override
    public void preAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
    }

    /**
     * The user must be delegated the UI table of the request.
     */
    protected boolean checkISAllowedAccess(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode {
        // The table name comes from the identifier built in the request handler's constructor.
        Long tableId = UITableUtil.getUITableID(tableRequestHandler.getTableIdentifier().getTableName());
        UserDelegationObject delegationObject = UserDelegationObject.getUserDelegationObject(requestHandler.getUserID());
        // A user with no delegation object has no access.
        return delegationObject != null && delegationObject.isUITableAccessible(tableId);
    }

    /**
     * Overridden by models that read data; the adapter returned here is passed unchanged to every
     * later hook of execute.
     */
    @Override
    public ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode {
        return null;
    }

    @Override
    public void initializeDataAdapters(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) {
    }

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
    }

    @Override
    public void addSortColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
    }

    @Override
    public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {
    }

    @Override
    public void updateAdapterSettings(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) {
    }

    @Override
    public void finalizeSelectQuery(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) {
    }

    @Override
    public JSONArray loadResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
        // With this default, no rows are ever added to the response.
        return null;
    }

    @Override
    public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJSONArray) throws BaseStatusCode, JSONException {
        // Returns the array unchanged; execute keeps the returned array, not the one passed in.
        return resultJSONArray;
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        // Called only for a non-null, non-empty array; setResponse receives the array returned
        // here.
        return resultJsonArray;
    }

    @Override
    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
    }
}
