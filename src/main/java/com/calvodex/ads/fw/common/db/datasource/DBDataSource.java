/*
 * Reads select queries on a pooled connection into lists of maps keyed by the query's select
 * columns, with each page capped at 8000 rows. getRows pages a query directly. The key search
 * first reads every key of a clone of the query and matches the text in memory, through the i18n
 * bundle for flagged keys. It then picks the page of keys and reads only their rows with an IN
 * criteria on the caller's query. Both paths change the caller's query: its range, and for the
 * search also its sort and criteria.
 */
package com.calvodex.ads.fw.common.db.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.constants.SearchCondition;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads the rows of a query as maps from the query's select columns to their values.
 */
public class DBDataSource {

    /**
     * A larger limit is cut down to this, so 10000 becomes 8000.
     */
    private static final int MAX_LIMIT = 8000;

    /**
     * The rows of the query from the offset (counted from 1; 0 is the first row too), at most the
     * limit (capped at 8000). Sets the range on the given query.
     */
    public static LinkedList<HashMap<Column, Object>> getRows(SelectQuery selectQuery, int offset, int limit) throws Exception {
        LinkedList<HashMap<Column, Object>> table = new LinkedList<HashMap<Column, Object>>();
        // A zero limit returns before the query is checked, so a null query with limit 0 raises no
        // error.
        if (limit == 0) {
            return table;
        }
        if (selectQuery == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        selectQuery.setRange(new Range(offset, Math.min(limit, MAX_LIMIT)));
        loadRequestResult(selectQuery, table);
        return table;
    }

    /**
     * Adds the rows of the query to the table and returns how many were added.
     */
    public static int loadRequestResult(SelectQuery selectQuery, LinkedList<HashMap<Column, Object>> table) throws Exception {
        RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
        Connection connection = null;
        DataSet dataSet = null;
        int rowCount = 0;
        try {
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            // The data set's positions start at 1, so select column i (from 0) is paired with
            // value i+1.
            List<Column> columns = selectQuery.getSelectColumns();
            while (dataSet.next()) {
                HashMap<Column, Object> row = new HashMap<Column, Object>();
                for (int index = 0; index < columns.size(); index++) {
                    row.put(columns.get(index), dataSet.getValue(index + 1));
                }
                table.add(row);
                rowCount++;
            }
        } finally {
            // Closes the data set and connection even when reading fails; the rows read before the
            // failure stay in the table.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return rowCount;
    }

    public static KeyBasedSearchResult getKeyBasedSearchResult(Column searchColumn, String searchText, SelectQuery selectQuery,
            Column conditionColumn, Locale locale, int offset, int limit) throws Exception {
        return getKeyBasedSearchResult(searchColumn, searchText, selectQuery, conditionColumn, locale, offset, limit,
                SearchCondition.CONTAINS_IGNORE_CASE);
    }

    public static KeyBasedSearchResult getKeyBasedSearchResult(Column searchColumn, String searchText, SelectQuery selectQuery,
            Column conditionColumn, Locale locale, int offset, int limit, SearchCondition searchCondition) throws Exception {
        return getKeyBasedSearchResult(searchColumn, searchText, selectQuery, conditionColumn, locale, offset, limit,
                searchCondition, false);
    }

    /**
     * Searches the key column for the text. A key whose condition column is true is an i18n key,
     * and its text in the locale is what is searched. Keys are counted from the offset (from 1),
     * at most the limit of them are kept, and then the rows of those keys are read with the
     * query's own columns. With unique results each key is taken once.
     */
    public static KeyBasedSearchResult getKeyBasedSearchResult(Column searchColumn, String searchText, SelectQuery selectQuery,
            Column conditionColumn, Locale locale, int offset, int limit, SearchCondition searchCondition,
            boolean uniqueResults) throws Exception {
        if (limit == 0) {
            return KeyBasedSearchResult.getEmptyResultSet();
        }
        if (selectQuery == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        limit = Math.min(limit, MAX_LIMIT);
        // The sort goes on the caller's query before it is cloned, so the key scan and the final
        // row read share one order.
        if (selectQuery.getSortColumns().isEmpty()) {
            selectQuery.addSortColumn(new SortColumn(searchColumn, true));
        }
        // The key scan works on a clone, so its changed select columns and cleared range never
        // reach the query used for the final read.
        KeyBasedSearchResult keys = searchKeys((SelectQuery) selectQuery.clone(), searchColumn, searchText, conditionColumn,
                locale, offset, limit, String.valueOf(searchCondition), uniqueResults);
        if (keys.isEmpty()) {
            return keys;
        }
        // The keys already fix the page, so the rows are read from the start, up to the limit,
        // with this criteria ANDed to the caller's own.
        addCriteria(selectQuery, new Criteria(searchColumn, keys.getSearchedList().toArray(), QueryConstants.IN));
        selectQuery.setRange(new Range(0, limit));
        LinkedList<HashMap<Column, Object>> table = new LinkedList<HashMap<Column, Object>>();
        loadRequestResult(selectQuery, table);
        keys.setResultList(table);
        return keys;
    }

    private static KeyBasedSearchResult searchKeys(SelectQuery keyQuery, Column searchColumn, String searchText, Column conditionColumn,
            Locale locale, int offset, int limit, String condition, boolean uniqueResults) throws Exception {
        for (Object column : new ArrayList<Object>(keyQuery.getSelectColumns())) {
            keyQuery.removeSelectColumn((Column) column);
        }
        keyQuery.addSelectColumn(searchColumn);
        keyQuery.addSelectColumn(conditionColumn);
        // Leaves out null keys, which String.valueOf would otherwise turn into the text "null".
        addCriteria(keyQuery, new Criteria(searchColumn, null, QueryConstants.NOT_EQUAL));
        // Every row is read with no range, because matching is done here on translated text and
        // the database cannot page on it.
        keyQuery.setRange(null);
        // A null search becomes empty text, which every key contains and which EQUALS_IGNORE_CASE
        // matches only to empty text.
        String search = searchText == null ? "" : searchText.toLowerCase(locale);
        List<String> matched = new ArrayList<String>();
        Set<String> distinct = new LinkedHashSet<String>();
        long totalCount = 0;
        int position = 0;
        LinkedList<HashMap<Column, Object>> rows = new LinkedList<HashMap<Column, Object>>();
        loadRequestResult(keyQuery, rows);
        for (HashMap<Column, Object> row : rows) {
            String key = String.valueOf(row.get(searchColumn));
            Object isI18nKey = row.get(conditionColumn);
            // Only a condition value whose text parses as true marks an i18n key; any other value,
            // null included, searches the key itself.
            String text = Boolean.parseBoolean(String.valueOf(isI18nKey)) ? I18N.getInstance().getBundle(locale).getString(key) : key;
            if (!matches(text.toLowerCase(locale), search, condition)) {
                continue;
            }
            if (uniqueResults) {
                // Duplicate keys fail the add and are skipped, and the offset counts distinct
                // keys: keys a, a, b, c with offset 2 and limit 5 keep b and c, total 3.
                if (distinct.add(key) && distinct.size() >= offset && matched.size() < limit) {
                    matched.add(key);
                }
            } else {
                // Every matching row counts, duplicates included: five matches with offset 3 and
                // limit 2 keep the third and fourth keys, total 5.
                position++;
                if (position >= offset && matched.size() < limit) {
                    matched.add(key);
                }
                totalCount++;
            }
        }
        return new KeyBasedSearchResult(matched, uniqueResults ? distinct.size() : totalCount);
    }

    private static boolean matches(String text, String search, String condition) {
        // Both texts are already lower case in the locale; any condition other than
        // EQUALS_IGNORE_CASE is a contains match.
        return "EQUALS_IGNORE_CASE".equals(condition) ? text.equals(search) : text.contains(search);
    }

    private static void addCriteria(SelectQuery selectQuery, Criteria criteria) {
        Criteria existing = selectQuery.getCriteria();
        selectQuery.setCriteria(existing == null ? criteria : existing.and(criteria));
    }
}
