package com.calvodex.ads.fw.common.table.request.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.datasource.ClientDBDataFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request of a table read from the database: paging (LIMIT, STARTFROM), the requested columns
 * (PARTIAL), sorting (SORTBY, SORTBY_TABLE, SORTTYPE), searching (SEARCHBY, SEARCH_TABLE,
 * SEARCH_VALUE) and filters, as columns, sort columns and criteria of the table's query.
 */
public class ClientTableDBRequestHandler extends BaseClientTableRequestHandler {

    private boolean isAutoComplete = false;

    private Integer searchType = null;

    private ArrayList<Column> columnArrayList = null;

    /**
     * An autocomplete request always reads 7 rows from the first one.
     */
    public ClientTableDBRequestHandler(JSONObject request, Locale locale) throws BaseStatusCode {
        super(request, locale);
        try {
            isAutoComplete = reqJsonObject.optBoolean("IS_AUTOCOMPLETE", false);
            searchType = reqJsonObject.has("SEARCH_TYPE") ? reqJsonObject.getInt("SEARCH_TYPE") : null;
            if (isAutoComplete) {
                setLimit(7);
                setOffset(1);
            } else {
                if (reqJsonObject.has("LIMIT")) {
                    setLimit(reqJsonObject.getInt("LIMIT"));
                }
                if (reqJsonObject.has("STARTFROM")) {
                    setOffset(reqJsonObject.getInt("STARTFROM"));
                }
            }
            if (reqJsonObject.has("PARTIAL")) {
                JSONArray partialList = reqJsonObject.getJSONArray("PARTIAL");
                columnArrayList = new ArrayList<Column>();
                for (int index = 0; index < partialList.length(); index++) {
                    JSONObject partial = partialList.getJSONObject(index);
                    String tableName = partial.optString("TABLE_NAME", null);
                    JSONArray columns = partial.getJSONArray("COLUMN_LIST");
                    for (int colIndex = 0; colIndex < columns.length(); colIndex++) {
                        columnArrayList.add(Column.getColumn(tableName, columns.optString(colIndex, null)));
                    }
                }
            }
        } catch (JSONException e) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * The table's columns (only the requested ones when the request is PARTIAL).
     */
    public ArrayList<Column> getSQLColumnList() throws BaseStatusCode {
        return ClientDBDataFormatter.getInstance().getColumnList(tableUniqueIdentifier, columnArrayList);
    }

    /**
     * original_columns and pseudo_columns of the table (only the requested ones when PARTIAL).
     */
    public Map<String, ArrayList<Column>> getAllSQLColumns() throws BaseStatusCode {
        return ClientDBDataFormatter.getInstance().getAllColumns(tableUniqueIdentifier, columnArrayList);
    }

    public boolean isAutoComplete() {
        return isAutoComplete;
    }

    /**
     * SEARCH_TYPE of the request, else the given default.
     */
    public Integer getoptSearchType(Integer defaultType) {
        return searchType == null ? defaultType : searchType;
    }

    public boolean isSearchRequest() {
        return reqJsonObject.has("SEARCH_VALUE");
    }

    /**
     * The comma separated values of the key, null when the key is absent.
     */
    public List<?> getCustomValues(String customCriteriaKey, String tableName, String columnName, boolean isMultivalue) {
        if (!containsParameter(customCriteriaKey)) {
            return null;
        }
        String value = reqJsonObject.optString(customCriteriaKey, null);
        return isMultivalue ? Arrays.asList(value.split(",")) : Arrays.asList(value);
    }

    /**
     * column IN (values) for a multi-valued key, column = value otherwise; null when the key is
     * absent.
     */
    public Criteria getSQLCustomCriteria(String customCriteriaKey, String tableName, String columnName, boolean isMultivalue) {
        if (!containsParameter(customCriteriaKey)) {
            return null;
        }
        String value = reqJsonObject.optString(customCriteriaKey, null);
        if (isMultivalue) {
            return new Criteria(Column.getColumn(tableName, columnName), value.split(","), 8);
        }
        return new Criteria(Column.getColumn(tableName, columnName), value, 0);
    }

    /**
     * The OUs of OU_CHILD_FILTER (column IN them) or-ed with the OUs under each of
     * OU_PARENT_FILTER (column ending with it); null without either filter.
     */
    public Criteria getSQLOUFilterCriteria(String tableName, String columnName) throws BaseStatusCode {
        try {
            Criteria criteria = null;
            JSONArray children = reqJsonObject.optJSONArray("OU_CHILD_FILTER");
            if (children != null && children.length() > 0) {
                String[] values = new String[children.length()];
                for (int index = 0; index < values.length; index++) {
                    values[index] = children.optString(index);
                }
                criteria = new Criteria(Column.getColumn(tableName, columnName), values, 8);
            }
            JSONArray parents = reqJsonObject.optJSONArray("OU_PARENT_FILTER");
            for (int index = 0; parents != null && index < parents.length(); index++) {
                Criteria parent = new Criteria(Column.getColumn(tableName, columnName), "*" + parents.optString(index, null), 2);
                criteria = criteria == null ? parent : criteria.or(parent);
            }
            return criteria;
        } catch (Exception exp) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    public Column getSQLSearchByColumn() {
        String searchColumn = reqJsonObject.isNull("SEARCHBY") ? null : reqJsonObject.optString("SEARCHBY", null);
        String searchTable = reqJsonObject.isNull("SEARCH_TABLE") ? null : reqJsonObject.optString("SEARCH_TABLE", null);
        if (searchColumn != null && searchTable != null) {
            return Column.getColumn(searchTable, searchColumn);
        }
        return null;
    }

    public String getSQLSearchActionValue() {
        return reqJsonObject.optString("SEARCH_VALUE", null);
    }

    /**
     * The requested sort (ascending unless SORTTYPE is other than "1"); empty without SORTBY and
     * SORTBY_TABLE.
     */
    public List<SortColumn> getSQLSortColumns() {
        List<SortColumn> sortColumns = new ArrayList<SortColumn>();
        String sortBy = reqJsonObject.optString("SORTBY", "");
        String sortByTable = reqJsonObject.optString("SORTBY_TABLE", "");
        boolean isAscending = !reqJsonObject.has("SORTTYPE") || "1".equals(reqJsonObject.optString("SORTTYPE"));
        if (!sortBy.isEmpty() && !sortByTable.isEmpty()) {
            sortColumns.add(new SortColumn(Column.getColumn(sortByTable, sortBy), isAscending));
        }
        return sortColumns;
    }

    /**
     * SEARCH_TABLE.SEARCHBY containing SEARCH_VALUE (backslashes escaped); null without a search
     * column.
     */
    public Criteria getSQLSearchCriteria() {
        Column searchColumn = getSQLSearchByColumn();
        String searchValue = reqJsonObject.optString("SEARCH_VALUE", null);
        if (searchColumn == null || searchValue == null) {
            return null;
        }
        return new Criteria(searchColumn, searchValue.replace("\\", "\\\\"), 12);
    }
}
