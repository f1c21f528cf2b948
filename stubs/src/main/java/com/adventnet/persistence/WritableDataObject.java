/* Stand-in for the platform's writable data object: rows per table plus the ordered list of pending adds, updates and deletes. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class WritableDataObject implements DataObject {

    private static final long serialVersionUID = 1L;

    /** Table name in lower case, with the caller's spelling and the rows. */
    private LinkedHashMap<String, String> tableNames = new LinkedHashMap<String, String>();
    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
    private ArrayList<ActionInfo> actions = new ArrayList<ActionInfo>();
    /** The joins of the query that read the rows: they relate its rows where no key does. */
    private List<Join> queryJoins = new ArrayList<Join>();

    private static String key(String tableName) {
        return tableName.toLowerCase(Locale.ROOT);
    }

    private List<Row> rows(String tableName) {
        List<Row> rows = tables.get(key(tableName));
        return rows == null ? Collections.<Row>emptyList() : rows;
    }

    private List<Row> rowsFor(String tableName) {
        String key = key(tableName);
        List<Row> rows = tables.get(key);
        if (rows == null) {
            rows = new ArrayList<Row>();
            tables.put(key, rows);
            tableNames.put(key, tableName);
        }
        return rows;
    }

    /** Adds a row read from the database, without recording a change; a row equal by key is not added twice. */
    void addStoredRow(Row row) {
        List<Row> rows = rowsFor(row.getTableName());
        if (!rows.contains(row)) {
            rows.add(row);
        }
    }

    /** Adds a row read from the database that the caller has checked is not yet held. */
    void putStoredRow(Row row) {
        rowsFor(row.getTableName()).add(row);
    }

    /** Forgets the pending changes after they were written; rows deleted are gone, the others are stored. */
    void clearActions() {
        for (List<Row> rows : tables.values()) {
            for (Row row : rows) {
                row.markStored();
            }
        }
        actions.clear();
    }

    List<ActionInfo> actions() {
        return actions;
    }

    private ActionInfo actionOf(Row row) {
        for (ActionInfo action : actions) {
            if (action.getRow() == row) {
                return action;
            }
        }
        return null;
    }

    private int indexOf(List<Row> rows, Row row) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == row) {
                return i;
            }
        }
        return rows.indexOf(row);
    }

    @Override
    public void addRow(Row row) throws DataAccessException {
        if (row.getTableName() == null) {
            throw new DataAccessException("A row of no table cannot be added");
        }
        linkToMasters(row);
        rowsFor(row.getTableName()).add(row);
        row.setOperation(Row.INSERTED);
        actions.add(new ActionInfo(ActionInfo.INSERT, row));
    }

    /**
     * A new row whose foreign key columns were never set refers to the row of the master table
     * added last to this data object (AaaLogin to its AaaUser, AaaAccount to its AaaLogin...).
     */
    private void linkToMasters(Row row) {
        com.adventnet.db.persistence.metadata.TableDefinition td = row.definition();
        if (td == null) {
            return;
        }
        for (com.adventnet.db.persistence.metadata.ForeignKeyDefinition fk : td.getForeignKeyList()) {
            List<Row> masters = tables.get(key(fk.getMasterTableName()));
            if (masters == null || masters.isEmpty()) {
                continue;
            }
            Row master = masters.get(masters.size() - 1);
            for (com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition pair : fk.getForeignKeyColumns()) {
                String local = pair.getLocalColumnDefinition().getColumnName();
                if (!row.hasColumnValue(local)) {
                    row.set(local, master.get(pair.getReferencedColumnDefinition().getColumnName()));
                }
            }
        }
    }

    @Override
    public void updateRow(Row row) throws DataAccessException {
        List<Row> rows = rowsFor(row.getTableName());
        int index = indexOf(rows, row);
        if (index < 0) {
            rows.add(row);
        } else if (rows.get(index) != row) {
            Row old = rows.set(index, row);
            ActionInfo oldAction = actionOf(old);
            if (oldAction != null) {
                actions.remove(oldAction);
                if (oldAction.getOperation() == ActionInfo.INSERT) {
                    row.setOperation(Row.INSERTED);
                    actions.add(new ActionInfo(ActionInfo.INSERT, row));
                    return;
                }
            }
        }
        if (row.getOperationIndex() == Row.INSERTED || actionOf(row) != null) {
            return;
        }
        row.setOperation(Row.UPDATED);
        actions.add(new ActionInfo(ActionInfo.UPDATE, row));
    }

    @Override
    public void deleteRow(Row row) throws DataAccessException {
        List<Row> rows = rows(row.getTableName());
        int index = indexOf(rows, row);
        Row stored = index < 0 ? row : rows.remove(index);
        ActionInfo action = actionOf(stored);
        if (action != null) {
            actions.remove(action);
            if (action.getOperation() == ActionInfo.INSERT) {
                return;
            }
        }
        stored.setOperation(Row.DELETED);
        actions.add(new ActionInfo(ActionInfo.DELETE, stored));
    }

    @Override
    public void deleteRowIgnoreFK(Row row) throws DataAccessException {
        deleteRow(row);
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        for (Row row : matching(tableName, criteria, null)) {
            deleteRow(row);
        }
    }

    @Override
    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    @Override
    public List getTableNames() throws DataAccessException {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, List<Row>> entry : tables.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                names.add(tableNames.get(entry.getKey()));
            }
        }
        return names;
    }

    @Override
    public int size(String tableName) {
        return rows(tableName).size();
    }

    private static Row first(List<Row> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Row getRow(String tableName) throws DataAccessException {
        return first(rows(tableName));
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        return first(matching(tableName, criteria, null));
    }

    @Override
    public Row getRow(String tableName, Criteria criteria, Join join) throws DataAccessException {
        return first(matching(tableName, criteria, join));
    }

    @Override
    public Row getRow(String tableName, Row row) throws DataAccessException {
        return row == null ? getRow(tableName) : first(related(tableName, row, null));
    }

    @Override
    public Row getRow(String tableName, Row row, Join join) throws DataAccessException {
        return first(related(tableName, row, join));
    }

    @Override
    public Iterator getRows(String tableName) throws DataAccessException {
        return new ArrayList<Row>(rows(tableName)).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Criteria criteria) throws DataAccessException {
        return matching(tableName, criteria, null).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Criteria criteria, Join join) throws DataAccessException {
        return matching(tableName, criteria, join).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Row row) throws DataAccessException {
        return related(tableName, row, null).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Row row, Join join) throws DataAccessException {
        return related(tableName, row, join).iterator();
    }

    @Override
    public Stream<Row> getRowsAsStream(String tableName) throws DataAccessException {
        return new ArrayList<Row>(rows(tableName)).stream();
    }

    @Override
    public Row getFirstRow(String tableName) throws DataAccessException {
        return getRow(tableName);
    }

    @Override
    public Row getFirstRow(String tableName, Row row) throws DataAccessException {
        return getRow(tableName, row);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public Object getFirstValue(String tableName, int columnIndex) throws DataAccessException {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnIndex);
    }

    @Override
    public Iterator get(String tableName, String columnName) throws DataAccessException {
        List<Object> values = new ArrayList<Object>();
        for (Row row : rows(tableName)) {
            values.add(row.get(columnName));
        }
        return values.iterator();
    }

    @Override
    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public Object getValue(String tableName, String columnName, Row row) throws DataAccessException {
        Row related = getRow(tableName, row);
        return related == null ? null : related.get(columnName);
    }

    @Override
    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        Row row = getRow(tableName);
        if (row == null) {
            throw new DataAccessException("No row of table " + tableName + " to set " + columnName + " in", null, tableName);
        }
        row.set(columnName, value);
        updateRow(row);
    }

    @Override
    public Row findRow(Row row) throws DataAccessException {
        return find(row);
    }

    private Row find(Row row) {
        for (Row candidate : rows(row.getTableName())) {
            if (sameValues(row, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean sameValues(Row pattern, Row candidate) {
        for (Object column : pattern.getColumns()) {
            Object value = pattern.get((String) column);
            if (value == null || value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() == null) {
                continue;
            }
            if (compare(value, candidate.get((String) column)) != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
        WritableDataObject result = new WritableDataObject();
        for (Row row : matching(tableName, criteria, null)) {
            result.addStoredRow(row);
        }
        return result;
    }

    @Override
    public DataObject getDataObject(List tableNames, Row row) throws DataAccessException {
        WritableDataObject result = new WritableDataObject();
        List<Row> found = new ArrayList<Row>();
        found.add(row);
        result.addStoredRow(row);
        for (Object name : tableNames) {
            String tableName = (String) name;
            if (tableName.equalsIgnoreCase(row.getTableName())) {
                continue;
            }
            List<Row> added = new ArrayList<Row>();
            for (Row known : found) {
                for (Row related : related(tableName, known, null)) {
                    if (!added.contains(related)) {
                        added.add(related);
                        result.addStoredRow(related);
                    }
                }
            }
            found.addAll(added);
        }
        return result;
    }

    @Override
    public void sortRows(String tableName, final SortColumn... sortColumns) throws DataAccessException {
        Collections.sort(rows(tableName), new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                for (SortColumn sort : sortColumns) {
                    String column = sort.getColumn().getColumnName();
                    Object x = a.get(column);
                    Object y = b.get(column);
                    if (!sort.isCaseSensitive() && x instanceof String && y instanceof String) {
                        x = ((String) x).toLowerCase(Locale.ROOT);
                        y = ((String) y).toLowerCase(Locale.ROOT);
                    }
                    int result = x == null ? (y == null ? 0 : 1) : y == null ? -1 : WritableDataObject.compare(x, y);
                    if (result != 0) {
                        return sort.isAscending() ? result : -result;
                    }
                }
                return 0;
            }
        });
    }

    /** Adds the other object's rows; a row equal by key to one held here replaces it. Its pending changes are taken over. */
    @Override
    public void merge(DataObject dataObject) throws DataAccessException {
        WritableDataObject other = (WritableDataObject) dataObject;
        for (Map.Entry<String, List<Row>> entry : other.tables.entrySet()) {
            List<Row> rows = rowsFor(other.tableNames.get(entry.getKey()));
            for (Row row : entry.getValue()) {
                int index = rows.indexOf(row);
                if (index < 0) {
                    rows.add(row);
                } else {
                    rows.set(index, row);
                }
            }
        }
        actions.addAll(other.actions);
    }

    /** Adds all rows and pending changes of the other object. */
    @Override
    public void append(DataObject dataObject) throws DataAccessException {
        WritableDataObject other = (WritableDataObject) dataObject;
        for (Map.Entry<String, List<Row>> entry : other.tables.entrySet()) {
            rowsFor(other.tableNames.get(entry.getKey())).addAll(entry.getValue());
        }
        actions.addAll(other.actions);
    }

    @Override
    public DataObject diff(DataObject dataObject) throws DataAccessException {
        WritableDataObject other = (WritableDataObject) dataObject;
        WritableDataObject result = new WritableDataObject();
        for (Map.Entry<String, List<Row>> entry : other.tables.entrySet()) {
            List<Row> mine = rows(other.tableNames.get(entry.getKey()));
            for (Row row : entry.getValue()) {
                int index = mine.indexOf(row);
                if (index < 0) {
                    result.addRow((Row) row.clone());
                    continue;
                }
                Row old = mine.get(index);
                Row changed = (Row) old.clone();
                changed.markStored();
                for (Object column : row.getColumns()) {
                    Object value = row.get((String) column);
                    if (!(value instanceof UniqueValueHolder) && compare(value, old.get((String) column)) != 0) {
                        changed.set((String) column, value);
                    }
                }
                if (changed.getChangedColumnIndex() != null) {
                    result.rowsFor(changed.getTableName()).add(changed);
                    changed.setOperation(Row.UPDATED);
                    result.actions.add(new ActionInfo(ActionInfo.UPDATE, changed));
                } else {
                    result.addStoredRow(changed);
                }
            }
        }
        for (Map.Entry<String, List<Row>> entry : tables.entrySet()) {
            List<Row> theirs = other.rows(tableNames.get(entry.getKey()));
            for (Row row : entry.getValue()) {
                if (!theirs.contains(row)) {
                    Row deleted = (Row) row.clone();
                    deleted.setOperation(Row.DELETED);
                    result.actions.add(new ActionInfo(ActionInfo.DELETE, deleted));
                }
            }
        }
        return result;
    }

    @Override
    public List getOperations() {
        return new ArrayList<ActionInfo>(actions);
    }

    /** The pending changes of one kind ("insert", "update" or "delete") per table name; null when there are none. */
    public HashMap<String, List<ActionInfo>> getActionsFor(String operation) {
        int op = "insert".equalsIgnoreCase(operation) ? ActionInfo.INSERT
                : "update".equalsIgnoreCase(operation) ? ActionInfo.UPDATE
                : "delete".equalsIgnoreCase(operation) ? ActionInfo.DELETE : -1;
        HashMap<String, List<ActionInfo>> result = new LinkedHashMap<String, List<ActionInfo>>();
        for (ActionInfo action : actions) {
            if (action.getOperation() == op) {
                String table = action.getRow().getTableName();
                if (!result.containsKey(table)) {
                    result.put(table, new ArrayList<ActionInfo>());
                }
                result.get(table).add(action);
            }
        }
        return result.isEmpty() ? null : result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            WritableDataObject copy = (WritableDataObject) super.clone();
            IdentityHashMap<Row, Row> copies = new IdentityHashMap<Row, Row>();
            copy.tableNames = (LinkedHashMap<String, String>) tableNames.clone();
            copy.tables = new LinkedHashMap<String, List<Row>>();
            for (Map.Entry<String, List<Row>> entry : tables.entrySet()) {
                List<Row> rows = new ArrayList<Row>();
                for (Row row : entry.getValue()) {
                    Row clone = (Row) row.clone();
                    copies.put(row, clone);
                    rows.add(clone);
                }
                copy.tables.put(entry.getKey(), rows);
            }
            copy.actions = new ArrayList<ActionInfo>();
            for (ActionInfo action : actions) {
                Row row = copies.containsKey(action.getRow()) ? copies.get(action.getRow()) : (Row) action.getRow().clone();
                copy.actions.add(new ActionInfo(action.getOperation(), row));
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<DataObject>");
        for (Map.Entry<String, List<Row>> entry : tables.entrySet()) {
            for (Row row : entry.getValue()) {
                sb.append("\n  ").append(row);
            }
        }
        return sb.append("\n  actions ").append(actions).toString();
    }

    // ---- finding rows ------------------------------------------------------------------

    private List<Row> matching(String tableName, Criteria criteria, Join join) {
        List<Row> result = new ArrayList<Row>();
        for (Row row : rows(tableName)) {
            if (criteria == null || matches(criteria, row, join)) {
                result.add(row);
            }
        }
        return result;
    }

    void setQueryJoins(List<Join> joins) {
        queryJoins = new ArrayList<Join>(joins);
    }

    /** The rows of the table related to the row: through the join when it links the two, else through the reading query's join or their keys. */
    private List<Row> related(String tableName, Row row, Join join) {
        if (row == null) {
            return new ArrayList<Row>();
        }
        String from = row.getTableName();
        if (from.equalsIgnoreCase(tableName)) {
            Row found = find(row);
            List<Row> result = new ArrayList<Row>();
            if (found != null) {
                result.add(found);
            }
            return result;
        }
        if (join != null && !links(join, from, tableName) && (links(join, from, null) || links(join, tableName, null))) {
            String middle = other(join, links(join, from, null) ? from : tableName);
            List<Row> result = new ArrayList<Row>();
            List<Row> middles = links(join, from, null) ? related(middle, row, join) : related(middle, row, null);
            for (Row m : middles) {
                for (Row r : links(join, from, null) ? related(tableName, m, null) : related(tableName, m, join)) {
                    if (!result.contains(r)) {
                        result.add(r);
                    }
                }
            }
            return result;
        }
        Join relation = join != null && links(join, from, tableName) ? join : null;
        for (int i = 0; relation == null && i < queryJoins.size(); i++) {
            relation = links(queryJoins.get(i), from, tableName) ? queryJoins.get(i) : null;
        }
        relation = relation == null ? QueryConstructor.getJoin(from, tableName, Join.INNER_JOIN) : relation;
        List<Row> result = new ArrayList<Row>();
        if (relation == null || relation.getBaseTableColumns() == null) {
            return result;
        }
        boolean fromIsBase = relation.getBaseTable().getTableName().equalsIgnoreCase(from);
        String[] fromCols = fromIsBase ? relation.getBaseTableColumns() : relation.getReferencedTableColumns();
        String[] toCols = fromIsBase ? relation.getReferencedTableColumns() : relation.getBaseTableColumns();
        for (Row candidate : rows(tableName)) {
            boolean same = true;
            for (int i = 0; i < fromCols.length && same; i++) {
                Object a = value(row.get(fromCols[i]));
                same = a != null && compare(a, value(candidate.get(toCols[i]))) == 0;
            }
            if (same) {
                result.add(candidate);
            }
        }
        return result;
    }

    private static Object value(Object value) {
        return value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() != null
                ? ((UniqueValueHolder) value).getValue() : value;
    }

    /** Whether the join links table a with table b (any table when b is null). */
    private static boolean links(Join join, String a, String b) {
        String base = join.getBaseTable().getTableName();
        String ref = join.getReferencedTable().getTableName();
        if (b == null) {
            return base.equalsIgnoreCase(a) || ref.equalsIgnoreCase(a);
        }
        return base.equalsIgnoreCase(a) && ref.equalsIgnoreCase(b) || base.equalsIgnoreCase(b) && ref.equalsIgnoreCase(a);
    }

    private static String other(Join join, String table) {
        String base = join.getBaseTable().getTableName();
        return base.equalsIgnoreCase(table) ? join.getReferencedTable().getTableName() : base;
    }

    /** Evaluates the criteria on the row; a column of another table is tested on the rows related to this one. */
    private boolean matches(Criteria criteria, Row row, Join join) {
        boolean result;
        if (!criteria.isLeaf()) {
            boolean left = matches(criteria.getLeftCriteria(), row, join);
            result = "AND".equals(criteria.getOperator()) ? left && matches(criteria.getRightCriteria(), row, join)
                    : left || matches(criteria.getRightCriteria(), row, join);
        } else if (criteria.isEmpty()) {
            result = true;
        } else {
            String alias = criteria.getColumn().getTableAlias();
            if (alias == null || alias.equalsIgnoreCase(row.getTableName())) {
                result = leafMatches(criteria, row);
            } else {
                result = false;
                for (Row other : related(alias, row, join)) {
                    if (leafMatches(criteria, other)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return criteria.isNegate() != result;
    }

    private static boolean leafMatches(Criteria criteria, Row row) {
        Column column = criteria.getColumn();
        Object actual = value(column.getColumnName() != null ? row.get(column.getColumnName()) : row.get(column.getColumnIndex()));
        Object expected = criteria.getValue();
        if (expected instanceof Column) {
            expected = value(row.get(((Column) expected).getColumnName()));
        }
        boolean ignoreCase = !criteria.isCaseSensitive();
        List<Object> values = asList(expected);
        switch (criteria.getComparator()) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN:
                return values == null ? equal(actual, expected, ignoreCase) : containsValue(values, actual, ignoreCase);
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN:
                return values == null ? !equal(actual, expected, ignoreCase) : !containsValue(values, actual, ignoreCase);
            case QueryConstants.GREATER_EQUAL:
                return actual != null && compare(actual, single(expected, values)) >= 0;
            case QueryConstants.GREATER_THAN:
                return actual != null && compare(actual, single(expected, values)) > 0;
            case QueryConstants.LESS_EQUAL:
                return actual != null && compare(actual, single(expected, values)) <= 0;
            case QueryConstants.LESS_THAN:
                return actual != null && compare(actual, single(expected, values)) < 0;
            case QueryConstants.BETWEEN:
            case Criteria.NOT_BETWEEN:
                boolean within = actual != null && compare(actual, values.get(0)) >= 0 && compare(actual, values.get(1)) <= 0;
                return criteria.getComparator() == QueryConstants.BETWEEN ? within : !within;
            default:
                return patternMatches(criteria.getComparator(), actual, values == null ? Collections.singletonList(expected) : values, ignoreCase);
        }
    }

    private static boolean patternMatches(int comparator, Object actual, List<Object> patterns, boolean ignoreCase) {
        boolean negative = comparator == QueryConstants.NOT_LIKE || comparator == Criteria.NOT_CONTAINS;
        if (actual == null) {
            return false;
        }
        for (Object pattern : patterns) {
            String text = String.valueOf(pattern);
            String regex;
            switch (comparator) {
                case Criteria.LITERAL_STARTS_WITH:
                    regex = Pattern.quote(text) + ".*";
                    break;
                case Criteria.LITERAL_ENDS_WITH:
                    regex = ".*" + Pattern.quote(text);
                    break;
                case Criteria.STARTS_WITH:
                    regex = wildcardRegex(text) + ".*";
                    break;
                case QueryConstants.ENDS_WITH:
                    regex = ".*" + wildcardRegex(text);
                    break;
                case QueryConstants.CONTAINS:
                case Criteria.NOT_CONTAINS:
                    regex = ".*" + wildcardRegex(text) + ".*";
                    break;
                default:
                    regex = wildcardRegex(text);
                    break;
            }
            boolean found = Pattern.compile(regex, Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0))
                    .matcher(String.valueOf(actual)).matches();
            if (found != negative) {
                return !negative;
            }
        }
        return negative;
    }

    /** '*' matches any run of characters; a backslash makes the next character literal. */
    private static String wildcardRegex(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                sb.append(Pattern.quote(String.valueOf(text.charAt(++i))));
            } else if (c == '*') {
                sb.append(".*");
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return sb.toString();
    }

    private static Object single(Object value, List<Object> values) {
        return values == null ? value : values.isEmpty() ? null : values.get(0);
    }

    private static boolean containsValue(List<Object> values, Object actual, boolean ignoreCase) {
        for (Object value : values) {
            if (equal(actual, value, ignoreCase)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(Object actual, Object expected, boolean ignoreCase) {
        expected = value(expected);
        if (actual == null || expected == null) {
            return actual == null && expected == null;
        }
        if (ignoreCase) {
            return String.valueOf(actual).equalsIgnoreCase(String.valueOf(expected));
        }
        return compare(actual, expected) == 0;
    }

    private static List<Object> asList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return null;
    }

    /** Compares values of possibly different types: numbers by value, booleans as 1 and 0, other values by their text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        a = value(a);
        b = value(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) value).trim());
        }
        return null;
    }
}
