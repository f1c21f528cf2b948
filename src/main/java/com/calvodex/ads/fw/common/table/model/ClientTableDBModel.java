package com.calvodex.ads.fw.common.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.datasource.DBDataSource;
import com.calvodex.ads.fw.common.db.datasource.KeyBasedSearchResult;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.constants.SearchType;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model of a table read from the database. The query is getDefaultSelectQuery; the request adds
 * its columns, sort and search, the model its filter and default criteria; then the rows are
 * counted and the requested page is read. A key-based search (SearchType.KEYBASED) finds the rows
 * whose key text, in the user's locale, matches the search value.
 */
public class ClientTableDBModel extends ClientTableModel {

    private static final Logger LOGGER = Logger.getLogger(ClientTableDBModel.class.getName());

    @Override
    public BaseClientTableRequestHandler loadRequestHandler(JSONObject requestJSON, Locale locale) throws BaseStatusCode {
        return new ClientTableDBRequestHandler(requestJSON, locale);
    }

    /**
     * Null lets a subclass set the query on the adapter itself, in selectColumnsForTable.
     */
    public SelectQuery getDefaultSelectQuery() {
        return null;
    }

    @Override
    public ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode {
        ClientTableDBDataAdapter adapter = new ClientTableDBDataAdapter(tableRequestHandler.getTableIdentifier(), requestHandler.getLocale(), requestHandler.getTimeZone(), requestHandler.getDateFormat());
        SelectQuery selectQuery = getDefaultSelectQuery();
        if (selectQuery != null) {
            adapter.setSelectQuery(selectQuery);
        }
        return adapter;
    }

    /**
     * The table's columns, or the requested ones; an autocomplete search selects only the search
     * column.
     */
    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        ClientTableDBRequestHandler dbRequestHandler = (ClientTableDBRequestHandler) tableRequestHandler;
        ClientTableDBDataAdapter dbAdapter = (ClientTableDBDataAdapter) tableDataAdapter;
        if (dbRequestHandler.isSearchRequest() && dbRequestHandler.isAutoComplete()) {
            dbAdapter.addSelectColumn(getSingleSearchColumn(requestHandler, dbRequestHandler));
        } else {
            Map<String, ArrayList<Column>> allColumns = dbRequestHandler.getAllSQLColumns();
            dbAdapter.addSelectColumn(allColumns.get("original_columns"));
            dbAdapter.addDummyColumns(allColumns.get("pseudo_columns"));
        }
    }

    /**
     * The requested sort first; the default sort column only breaks ties.
     */
    @Override
    public void addSortColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        ClientTableDBRequestHandler dbRequestHandler = (ClientTableDBRequestHandler) tableRequestHandler;
        ClientTableDBDataAdapter dbAdapter = (ClientTableDBDataAdapter) tableDataAdapter;
        dbAdapter.addSortColumn(dbRequestHandler.getSQLSortColumns());
        SortColumn defaultSortColumn = getDefaultSortColumn(requestHandler, dbRequestHandler);
        if (defaultSortColumn != null) {
            dbAdapter.addSortColumn(defaultSortColumn);
        }
    }

    /**
     * Search, filter, postSearchAction, then the default criteria.
     */
    @Override
    public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {
        ClientTableDBRequestHandler dbRequestHandler = (ClientTableDBRequestHandler) tableRequestHandler;
        ClientTableDBDataAdapter dbAdapter = (ClientTableDBDataAdapter) tableDataAdapter;
        if (dbRequestHandler.isSearchRequest()) {
            addSearchCriteria(requestHandler, dbRequestHandler, dbAdapter, getSearchType(dbRequestHandler));
        }
        dbAdapter.addCriteria(getFilterCriteria(requestHandler, dbRequestHandler));
        postSearchAction(requestHandler, dbRequestHandler, dbAdapter, responseBuilder);
        dbAdapter.addCriteria(getDefaultCriteria(requestHandler, dbRequestHandler));
    }

    /**
     * A key-based search is resolved in loadResult; any other adds the request's search criteria.
     */
    protected void addSearchCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter tableDataAdapter, SearchType searchType) throws IllegalAccessError, JSONException {
        if (searchType != SearchType.KEYBASED) {
            tableDataAdapter.addCriteria(tableRequestHandler.getSQLSearchCriteria());
        }
    }

    /**
     * SEARCH_TYPE of the request, else DEFAULT_SEARCHTYPE of the table.
     */
    protected SearchType getSearchType(ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        JSONObject tableProperties = ClientTableStructureHandler.getTableProperties(tableRequestHandler.getTableIdentifier());
        Integer defaultType = tableProperties.has("DEFAULT_SEARCHTYPE") ? tableProperties.optInt("DEFAULT_SEARCHTYPE") : null;
        return SearchType.get(tableRequestHandler.getoptSearchType(defaultType));
    }

    /**
     * Sets the total count and reads the requested page; a key-based search reads the rows of the
     * matching keys instead. No page is read when nothing matches.
     */
    @Override
    public JSONArray loadResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
        ClientTableDBRequestHandler dbRequestHandler = (ClientTableDBRequestHandler) tableRequestHandler;
        ClientTableDBDataAdapter dbAdapter = (ClientTableDBDataAdapter) tableDataAdapter;
        if (dbRequestHandler.isSearchRequest() && getSearchType(dbRequestHandler) == SearchType.KEYBASED) {
            String searchValue = dbRequestHandler.getSQLSearchActionValue();
            if (searchValue == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            Column searchColumn = getSingleSearchColumn(requestHandler, dbRequestHandler);
            Column conditionColumn = getKeyBasedSearchConditionColumn(requestHandler, dbRequestHandler);
            KeyBasedSearchResult result = getKeyBasedSearchResult(dbAdapter, searchColumn, searchValue, conditionColumn, requestHandler.getLocale(), dbRequestHandler.getOffset(), dbRequestHandler.getLimit());
            if (result == null) {
                return null;
            }
            responseBuilder.setTotalCount(result.getTotalCount());
            return result.getResultArrayForClient();
        }
        dbAdapter.setTableAliasNameToGetCount(getTableAliasNameToGetCount());
        dbAdapter.setColumnNameToGetCount(getColumnNameToGetCount());
        dbAdapter.setDistinctCount(getCountFromDistinctColumn());
        long totalCount = dbAdapter.getTotalCount();
        responseBuilder.setTotalCount(totalCount);
        return totalCount > 0 ? dbAdapter.page(dbRequestHandler.getLimit(), dbRequestHandler.getOffset()) : null;
    }

    /**
     * The rows whose search column text matches, in the adapter's format; null (logged) when
     * the search fails.
     */
    public KeyBasedSearchResult getKeyBasedSearchResult(ClientTableDBDataAdapter tableDataAdapter, Column column, String searchValue, Column conditionColumn, Locale locale, int offset, int limit) {
        try {
            KeyBasedSearchResult result = DBDataSource.getKeyBasedSearchResult(column, searchValue, tableDataAdapter.getSelectQuery(), conditionColumn, locale, offset, limit);
            result.setResultArrayForClient(tableDataAdapter.getTransformedResult(result.getResultList(), tableDataAdapter.getTableIdentifier().getUniqueId()));
            return result;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Key based search failed", e);
            return null;
        }
    }

    /**
     * The request's search column, else the default search column; 7427 without either.
     */
    private Column getSingleSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        Column column = tableRequestHandler.getSQLSearchByColumn();
        if (column == null) {
            column = getDefaultSearchColumn(requestHandler, tableRequestHandler);
        }
        if (column == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return column;
    }

    /**
     * And-s "column IN filterIDs" to the criteria; an empty array leaves it as it is.
     */
    public Criteria getDefaultTableFilterCriteria(JSONArray filterIDs, String table, String column, Criteria criteria) {
        if (filterIDs == null || filterIDs.length() == 0) {
            return criteria;
        }
        Object[] ids = new Object[filterIDs.length()];
        for (int index = 0; index < ids.length; index++) {
            ids[index] = filterIDs.get(index);
        }
        Criteria filterCriteria = new Criteria(Column.getColumn(table, column), ids, 8);
        return criteria == null ? filterCriteria : criteria.and(filterCriteria);
    }

    /**
     * Applies the filter when the filters hold a non-empty array under the name.
     */
    public Criteria addFilterCriteria(JSONObject filters, String filterName, String table, String column, Criteria criteria) {
        JSONArray filterIDs = filters == null ? null : filters.optJSONArray(filterName);
        return getDefaultTableFilterCriteria(filterIDs, table, column, criteria);
    }

    protected void postSearchAction(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) {
    }

    protected Criteria getFilterCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        return null;
    }

    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        return null;
    }

    protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        return null;
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        return null;
    }

    /**
     * The boolean column telling whether a key is an i18n key to be searched in its localized
     * text; null when keys are plain text.
     */
    protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        return null;
    }

    protected String getTableAliasNameToGetCount() {
        return null;
    }

    protected String getColumnNameToGetCount() {
        return "*";
    }

    protected boolean getCountFromDistinctColumn() {
        return false;
    }
}
