/*
 * Answers a paged JSON table request from the database. execute parses the request, checks table
 * access, then drives one data adapter through a fixed sequence: select columns, sort columns,
 * criteria, a final hook, then the count and the rows, which go into the response builder.
 * Subclasses shape the query by overriding the protected hooks, most of which return null or do
 * nothing here. Key based searches skip the SQL search criteria and are answered by a separate
 * data source call over the adapter's built query. A thrown BaseStatusCode becomes the response
 * status instead of propagating.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.client.adapters.ClinetDBTableDataAdapter;
import com.calvodex.ela.server.common.client.datasource.KeyBasedSearchResult;
import com.calvodex.ela.server.common.client.structure.ClientTableStructure;
import com.calvodex.ela.server.common.client.structure.TableUniqueIdentifier;
import com.calvodex.ela.server.common.ember.datasource.DefaultDataSource;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.EmberTableModel;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.constants.SearchType;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseClientDBTableModel implements EmberTableModel {

    @Override
    public void execute (final ClientRequestHandler elarequestHandler, final JSONObject requestJSON, final ResponseBuilder responseBuilder) throws IOException {
        // This runs before the try block, so the JSON content type applies on every path,
        // including the error statuses set below.
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        
        try {
            EmberTableRequestHandler requestHandler = new EmberTableRequestHandler(requestJSON, elarequestHandler.getLocale());
            TableUniqueIdentifier tableIdentifier = requestHandler.getTableIdentifier();
            // preAction runs before the access check, so a subclass can throw a BaseStatusCode
            // here to stop the request before any query is built.
            this.preAction(elarequestHandler, requestHandler, responseBuilder);
            // A refused table gets status 7426 and no query, but postAction at the end still runs.
            if(!this.checkISAllowedAccess(elarequestHandler, requestHandler)) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            } else {
                JSONObject tableProperties = ClientTableStructure.getTableProperties(tableIdentifier);
                // The table's DEFAULT_SEARCHTYPE property is passed as the fallback value when the
                // request's search type is read.
                SearchType searchType = SearchType.get(requestHandler.getoptSearchType(tableProperties.getInt("DEFAULT_SEARCHTYPE")));
                int tableType = tableProperties.getInt("TABLE_TYPE");
                SelectQuery selectQuery = this.getDefaultSelectQuery();
                ClinetDBTableDataAdapter emberTableAdapter = null;
                // With no subclass query, the adapter builds its own from the table identifier and
                // TABLE_TYPE. With a subclass query, TABLE_TYPE is not passed at all.
                if(selectQuery == null) {
                    emberTableAdapter = new ClinetDBTableDataAdapter(tableIdentifier, elarequestHandler.getLocale(), elarequestHandler.getTimeZone(), tableType, elarequestHandler.getDateFormat());
                } else {
                    emberTableAdapter = new ClinetDBTableDataAdapter(selectQuery, tableIdentifier, elarequestHandler.getLocale(), elarequestHandler.getTimeZone(), elarequestHandler.getDateFormat());
                }

                // All of these steps mutate the same adapter in this order, so finalizeSelectQuery
                // is the last hook that sees the query before any rows are fetched.
                this.initializeDataAdapters(elarequestHandler, requestHandler, emberTableAdapter, responseBuilder);
                this.selectColumnsForEmberTable(elarequestHandler, requestHandler, emberTableAdapter);
                this.addSortColumnsForEmberTable(elarequestHandler, requestHandler, emberTableAdapter);
                this.addCriteriaForEmberTable(elarequestHandler, requestHandler, emberTableAdapter, responseBuilder, searchType);
                finalizeSelectQuery(elarequestHandler, requestHandler, emberTableAdapter, responseBuilder);
                JSONArray resultJsonArray = this.getResultArray(elarequestHandler, requestHandler, emberTableAdapter, responseBuilder, searchType);
                // A null or empty result leaves the response body unset, so customizeSearchResults
                // only ever sees at least one row; the total count was already set inside
                // getResultArray.
                if(resultJsonArray != null && resultJsonArray.length() > 0) {
                    resultJsonArray = this.customizeSearchResults(elarequestHandler, requestHandler, resultJsonArray);
                    responseBuilder.setResponse(resultJsonArray);
                }
            }

            this.postAction(elarequestHandler, requestHandler, responseBuilder);
        } catch (BaseStatusCode statusCode) {
            responseBuilder.setStatus(statusCode);
        } catch (Exception exp) {
            exp.printStackTrace();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
    }

    /**
     * A subclass returns a prebuilt query here; the default null makes execute construct the
     * adapter from the table identifier.
     */
    public SelectQuery getDefaultSelectQuery() {
        return null;
    }

    /**
     * An autocomplete search selects only the single search column. Other requests add the
     * request's original columns as real selects and its pseudo columns as dummy columns.
     */
    private void selectColumnsForEmberTable (ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ClinetDBTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode {
        if(requestHandler.isSearchRequest() && requestHandler.isAutoComplete()) {
            emberTableAdapter.addSelectColumn(getSingleSearchColumn(elarequestHandler, requestHandler, emberTableAdapter));
        } else {
            Map<String,ArrayList<Column>> allColumns =  requestHandler.getAllSQLColumns();
            emberTableAdapter.addSelectColumn(allColumns.get("original_columns"));
            emberTableAdapter.addDummyColumns(allColumns.get("pseudo_columns"));
        }
    }

    /**
     * The request's own sort columns are added first, so a subclass default sort column always
     * comes after them.
     */
    protected void addSortColumnsForEmberTable(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ClinetDBTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode{
        emberTableAdapter.addSortColumn(requestHandler.getSQLSortColumns());
        SortColumn col = getDefaultSortColumn(elarequestHandler, requestHandler);
        if(col != null) {
            emberTableAdapter.addSortColumn(getDefaultSortColumn(elarequestHandler, requestHandler));
        }
    }

    /**
     * Criteria are added in this order: search, subclass filter, then default. postSearchAction
     * therefore sees the search and filter criteria already on the adapter, but not yet the
     * default criteria.
     */
    private void addCriteriaForEmberTable(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ClinetDBTableDataAdapter emberTableAdapter, ResponseBuilder responseBuilder, SearchType searchType) throws JSONException,BaseStatusCode{
        if(requestHandler.isSearchRequest()) {
            addSearchCrietraia(elarequestHandler, requestHandler, emberTableAdapter, searchType);
        }
        emberTableAdapter.addCriteria(this.getFilterCriteria(elarequestHandler, requestHandler));
        this.postSearchAction(elarequestHandler, requestHandler, emberTableAdapter, responseBuilder);
        emberTableAdapter.addCriteria(this.getDefaultCriteria(elarequestHandler, requestHandler));
    }

    private void addSearchCrietraia (ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ClinetDBTableDataAdapter emberTableAdapter, SearchType searchType) throws IllegalAccessError, JSONException{
        // Key based searches are resolved separately in getResultArray
        if(searchType != SearchType.KEYBASED) {
            emberTableAdapter.addCriteria(requestHandler.getSQLSearchCriteria());
        }
    }

    /**
     * Key based searches need a search action value, or they throw 7427, and set the count only
     * when a result comes back. Every other request counts first and pages only when the count is
     * positive. Both paths return null when there is nothing to show.
     */
    protected JSONArray getResultArray(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ClinetDBTableDataAdapter emberTableAdapter, ResponseBuilder responseBuilder, SearchType searchType) throws BaseStatusCode, JSONException{
        JSONArray resultJsonArray = null;     
        if(requestHandler.isSearchRequest() && (searchType == SearchType.KEYBASED)) {
            String condnString = requestHandler.getSQLSearchActionValue();
            if ( condnString == null ) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            } 
            Column column = getSingleSearchColumn(elarequestHandler, requestHandler, emberTableAdapter);
            Column conditionColumn = getKeyBasedSearchConditionColumn(elarequestHandler, requestHandler);
            KeyBasedSearchResult result = getkeyBasedSearchResult(emberTableAdapter, column, condnString, conditionColumn, elarequestHandler.getLocale(), requestHandler.getOffset(), requestHandler.getLimit());
            if(result != null) {
                resultJsonArray = result.getResultArrayForClient();
                responseBuilder.setTotalCount(result.getTotalCount());
            }   
        } else {
            emberTableAdapter.setTableAliasNameToGetCount(this.getTableAliasNameToGetCount());
            emberTableAdapter.setColumnNameToGetCount(this.getColumnNameToGetCount());
            emberTableAdapter.setDistinctCount(this.getCountFromDistinctColumn());
            long totalCount = emberTableAdapter.getTotalCount();
            responseBuilder.setTotalCount(totalCount);
            if(totalCount > 0) {
                // page takes limit before offset, while getkeyBasedSearchResult above takes offset
                // before limit. A total of 0 never reaches this call and returns null.
                resultJsonArray = emberTableAdapter.page(requestHandler.getLimit(), requestHandler.getOffset()); 
            }
        }
        return resultJsonArray;
    }

    /**
     * The request's search-by column wins, then the subclass default. If both are null, the
     * request fails with 7427. Both the autocomplete select and the key based search rely on this.
     */
    private Column getSingleSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ClinetDBTableDataAdapter emberTableAdapter)throws BaseStatusCode, JSONException {
        if(requestHandler.getSQLSearchByColumn() != null) {
            return requestHandler.getSQLSearchByColumn();
        } else {
            Column col = getDefaultSearchColumn(elarequestHandler,requestHandler);
            if(col != null) {
                return col;
            }
        }
        throw BaseStatusCode.getBaseStatusCode(7427);
    }

    /**
     * An empty filterIDs returns criteria unchanged. Otherwise every ID goes into one criterion on
     * table.column, combined by AND with any existing criteria, or used alone when criteria is
     * null. For example, IDs [3,5] and existing c give c AND column IN (3,5). A null filterIDs
     * throws inside the try and returns criteria as passed.
     */
    public Criteria getDefaultTableFilterCriteria(JSONArray filterIDs, String table, String column, Criteria criteria) {
        try {
            if(filterIDs.length() <= 0){
                return criteria;
            }
            Object[] filterIDArray = new Object[filterIDs.length()];
            for(int i=0; i< filterIDs.length(); i++){
                filterIDArray[i] = filterIDs.get(i);
            }
            // 8 is the IN comparator
            Criteria filterCriteria = new Criteria(Column.getColumn(table, column),filterIDArray , 8);
            if(criteria == null){
                criteria = filterCriteria;
            } else {
                criteria = criteria.and(filterCriteria);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return criteria;
    }

    /**
     * A missing filterName key or an empty array leaves criteria untouched. A value that is not a
     * JSON array throws, is printed, and the incoming criteria is returned.
     */
    public Criteria addFilterCriteria(JSONObject filters, String filterName, String table, String column, Criteria criteria){
        try{
            if(filters.has(filterName)){
                JSONArray groupFilter = filters.getJSONArray(filterName);
                if(groupFilter.length() > 0){
                    criteria = getDefaultTableFilterCriteria(groupFilter,table,column,criteria);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return criteria;
    }

    /**
     * preAction runs before the access check; postAction runs after the results are set, but only
     * when no exception was thrown.
     */
    protected void preAction (ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {}

    protected void postAction (ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {}

    /**
     * Unlike the other hooks, this one cannot throw BaseStatusCode, so it cannot turn a failure
     * into a specific response status.
     */
    protected void finalizeSelectQuery (ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ClinetDBTableDataAdapter emberTableAdapter, ResponseBuilder responseBuilder) {}

    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        return resultJsonArray;
    }

    protected Criteria getFilterCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
		return null;
	}

    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        return null;
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        return null;
    }

    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        return null;
    }

    /**
     * The user's access resource and the table id decide access; false makes execute answer 7426.
     */
    protected boolean checkISAllowedAccess(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        return RoleInfoUtil.isTableAccessible(elarequestHandler.getUserAccessResource(), requestHandler.getTableIdentifier().getTableId());
    }

    /**
     * The default null is passed straight to the data source as the condition column of a key
     * based search.
     */
    protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        return null;
    }

    protected void initializeDataAdapters(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ClinetDBTableDataAdapter emberTableAdapter, ResponseBuilder responseBuilder) {}

    protected void postSearchAction(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ClinetDBTableDataAdapter emberTableAdapter, ResponseBuilder responseBuilder) {}

    /**
     * The three count settings (null alias, "*" column, non-distinct) feed the count in
     * getResultArray; a subclass overrides them to count a specific or distinct column.
     */
    protected String getTableAliasNameToGetCount() {
        return null;
    }

    protected String getColumnNameToGetCount() {
        return "*";
    }

    protected boolean getCountFromDistinctColumn() {
        return false;
    }

    /**
     * The search runs against the adapter's current select query, so every criterion added earlier
     * applies. The raw list is then transformed by the adapter for the client. If the data source
     * call throws, null is returned, and getResultArray then sets neither the rows nor the count.
     */
    public KeyBasedSearchResult getkeyBasedSearchResult( ClinetDBTableDataAdapter emberTableAdapter,Column column, String condnString, Column conditionColumn,
        Locale locale, int offset, int limit){
        KeyBasedSearchResult mapLinkedListFromDb = null;
        try {
            mapLinkedListFromDb = DefaultDataSource.getKeyBasedSearchResult( column, condnString, emberTableAdapter.getSelectQuery(),  conditionColumn, locale, offset, limit);
            mapLinkedListFromDb.setResultArrayForClient(emberTableAdapter.getTransformedResult(mapLinkedListFromDb.getResultList()));
        } catch(Exception e){
          e.printStackTrace();
        }
        return mapLinkedListFromDb;
    }
}
