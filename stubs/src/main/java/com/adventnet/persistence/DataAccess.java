/* Stand-in for the platform's data access: reads tables into DataObjects and writes their changes back, through RelationalAPI. */
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.internal.UniqueValueHolder;

import org.postgresql.util.PGobject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * A get splits each joined result row into one Row per table (rows equal by primary key are kept
 * once; the all-empty side of an outer join gives no row). A write runs the pending changes of a
 * DataObject in one transaction: added rows get their generated and default values back, and
 * rows holding a parent's UniqueValueHolder get the parent's generated key.
 */
public final class DataAccess {

    private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());

    /** The topic on which every write is published (OperationInfo). */
    public static final String PERSISTENCE_TOPIC = "PersistenceTopic";

    private DataAccess() {
    }

    private static RelationalAPI api() {
        return RelationalAPI.getInstance();
    }

    private static SQLGenerator generator() {
        return api().getDBAdapter().getSQLGenerator();
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    // ---- reading -----------------------------------------------------------------------

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return get(QueryConstructor.get(tableName, criteria));
    }

    public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        return get(QueryConstructor.get(tableNames, criteria));
    }

    public static DataObject get(List tableNames, List optionalTableNames, Criteria criteria) throws DataAccessException {
        return get(QueryConstructor.get(tableNames, optionalTableNames, criteria));
    }

    /** The table a selected row belongs to: the table's alias when it is selected under another name. */
    private static String rowTableName(Table table) {
        return table.getTableAlias() == null || table.getTableAlias().equalsIgnoreCase(table.getTableName()) ? table.getTableName() : table.getTableAlias();
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        Map<String, Table> aliases = new LinkedHashMap<String, Table>();
        for (Table table : query.getTableList()) {
            aliases.put(table.getTableAlias().toLowerCase(Locale.ROOT), table);
        }
        for (com.adventnet.ds.query.Join join : query.getJoins()) {
            aliases.put(join.getBaseTableAlias().toLowerCase(Locale.ROOT), join.getBaseTable());
            aliases.put(join.getReferencedTableAlias().toLowerCase(Locale.ROOT), join.getReferencedTable());
        }
        List<Column> columns = expandColumns(query, aliases);
        SelectQuery expanded = (SelectQuery) query.clone();
        for (Column column : new ArrayList<Column>(expanded.getSelectColumns())) {
            expanded.removeSelectColumn(column);
        }
        expanded.addSelectColumns(columns);

        String baseTable = rowTableName(query.getTableList().get(0));
        WritableDataObject result = new WritableDataObject();
        result.setQueryJoins(query.getJoins());
        Map<String, Set<Row>> seen = new HashMap<String, Set<Row>>();
        Connection con = null;
        try {
            con = api().getConnection();
            List<Object> params = new ArrayList<Object>();
            String sql = generator().buildQuery(expanded, params);
            PreparedStatement ps = api().prepare(con, sql, params);
            try {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    Map<String, Row> rows = new LinkedHashMap<String, Row>();
                    Set<String> filled = new HashSet<String>();
                    for (int i = 0; i < columns.size(); i++) {
                        Column column = columns.get(i);
                        Table table = column.getTableAlias() == null ? null : aliases.get(column.getTableAlias().toLowerCase(Locale.ROOT));
                        if (table == null || table instanceof DerivedTable || column.getFunction() != null) {
                            continue;
                        }
                        String alias = table.getTableAlias().toLowerCase(Locale.ROOT);
                        Row row = rows.get(alias);
                        if (row == null) {
                            row = new Row(rowTableName(table), false);
                            rows.put(alias, row);
                        }
                        Object value = readValue(rs.getObject(i + 1));
                        row.setStored(column.getColumnName(), value);
                        if (value != null) {
                            filled.add(alias);
                        }
                    }
                    for (Map.Entry<String, Row> entry : rows.entrySet()) {
                        Row row = entry.getValue();
                        boolean base = row.getTableName().equalsIgnoreCase(baseTable);
                        if (!filled.contains(entry.getKey()) && !base) {
                            continue;
                        }
                        row.markStored();
                        String key = row.getTableName().toLowerCase(Locale.ROOT);
                        if (!seen.containsKey(key)) {
                            seen.put(key, new HashSet<Row>());
                        }
                        if (seen.get(key).add(row)) {
                            result.putStoredRow(row);
                        }
                    }
                }
                rs.close();
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e, baseTable);
        } catch (QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e, baseTable);
        } finally {
            RelationalAPI.close(con);
        }
        return result;
    }

    /** The select columns with "table.*" and "*" replaced by the columns of the tables. */
    private static List<Column> expandColumns(SelectQuery query, Map<String, Table> aliases) throws DataAccessException {
        List<Column> selected = query.getSelectColumns();
        List<Column> result = new ArrayList<Column>();
        if (selected.isEmpty()) {
            selected = new ArrayList<Column>();
            selected.add(Column.getColumn(null, "*"));
        }
        for (Column column : selected) {
            if (column.getFunction() == null && "*".equals(column.getColumnName())) {
                for (Table table : aliases.values()) {
                    if (column.getTableAlias() == null || column.getTableAlias().equalsIgnoreCase(table.getTableAlias())) {
                        for (String name : columnNames(table)) {
                            result.add(Column.getColumn(table.getTableAlias(), name));
                        }
                    }
                }
            } else if (column.getFunction() == null && column.getColumnName() == null && column.getColumnIndex() > 0) {
                TableDefinition td = definition(aliases.get(column.getTableAlias().toLowerCase(Locale.ROOT)).getTableName());
                result.add(Column.getColumn(column.getTableAlias(), td.getColumnList().get(column.getColumnIndex() - 1).getColumnName()));
            } else if (column.getFunction() == null && column.getTableAlias() == null && column.getColumnName() != null) {
                result.add(Column.getColumn(ownerAlias(column.getColumnName(), aliases), column.getColumnName(), column.getGivenAlias()));
            } else {
                result.add(column);
            }
        }
        return result;
    }

    /** The alias of the first table of the query that has the column; null when none has it. */
    private static String ownerAlias(String columnName, Map<String, Table> aliases) throws DataAccessException {
        for (Table table : aliases.values()) {
            if (!(table instanceof DerivedTable) && columnNames(table).contains(columnName.toUpperCase(Locale.ROOT))) {
                return table.getTableAlias();
            }
        }
        return null;
    }

    /** The table's columns; "*" when the database does not know the table, so that the query reports it. */
    private static List<String> columnNames(Table table) throws DataAccessException {
        List<String> names = new ArrayList<String>();
        if (table instanceof DerivedTable) {
            return names;
        }
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(table.getTableName());
            if (td == null) {
                names.add("*");
                return names;
            }
            return td.getColumnNames();
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e, table.getTableName());
        }
    }

    private static TableDefinition definition(String tableName) throws DataAccessException {
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            if (td == null) {
                throw new DataAccessException("Unknown table " + tableName, null, tableName);
            }
            return td;
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e, tableName);
        }
    }

    /** Values as callers expect them: Integer for small integers, a stream for binary data, text for other database objects. */
    private static Object readValue(Object value) {
        if (value instanceof byte[]) {
            return new java.io.ByteArrayInputStream((byte[]) value);
        }
        if (value instanceof Short) {
            return ((Short) value).intValue();
        }
        if (value instanceof PGobject) {
            return ((PGobject) value).getValue();
        }
        return value;
    }

    // ---- writing a DataObject ------------------------------------------------------------

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return write(dataObject, OperationInfo.ADD);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return write(dataObject, OperationInfo.UPDATE);
    }

    /** Tells the subscribers of the persistence topic what was written. */
    private static void publish(int operation, List<String> tableNames, DataObject dataObject, List<Object> deleteCriterias) {
        Messenger.publish(PERSISTENCE_TOPIC, new OperationInfo(operation, tableNames, dataObject, deleteCriterias));
    }

    private static DataObject write(DataObject dataObject, int operation) throws DataAccessException {
        WritableDataObject wdo = (WritableDataObject) dataObject;
        List<ActionInfo> actions = order(wdo.actions());
        if (actions.isEmpty()) {
            return dataObject;
        }
        Connection con = null;
        boolean own = false;
        String table = null;
        Map<String, PreparedStatement> statements = new HashMap<String, PreparedStatement>();
        try {
            con = api().getConnection();
            own = con.getAutoCommit();
            con.setAutoCommit(false);
            for (ActionInfo action : actions) {
                Row row = action.getRow();
                table = row.getTableName();
                if (action.getOperation() == ActionInfo.INSERT) {
                    insert(con, row, statements);
                } else if (action.getOperation() == ActionInfo.UPDATE) {
                    update(con, row);
                } else {
                    delete(con, row);
                }
            }
            if (own) {
                con.commit();
            }
        } catch (SQLException e) {
            rollback(con, own);
            throw new DataAccessException(e.getMessage(), e, table);
        } catch (RuntimeException e) {
            rollback(con, own);
            throw e;
        } finally {
            for (PreparedStatement ps : statements.values()) {
                closeQuietly(ps);
            }
            if (con != null) {
                try {
                    if (own) {
                        con.setAutoCommit(true);
                    }
                } catch (SQLException e) {
                    LOGGER.log(Level.FINE, "Resetting auto-commit failed", e);
                }
                RelationalAPI.close(con);
            }
        }
        resolvePlaceholders(wdo);
        List<String> tableNames = new ArrayList<String>();
        for (ActionInfo action : actions) {
            if (!tableNames.contains(action.getRow().getTableName())) {
                tableNames.add(action.getRow().getTableName());
            }
        }
        publish(operation, tableNames, (DataObject) wdo.clone(), null);
        wdo.clearActions();
        return dataObject;
    }

    private static void rollback(Connection con, boolean own) {
        if (con != null && own) {
            try {
                con.rollback();
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Rollback failed", e);
            }
        }
    }

    /**
     * The actions in their order, except that an add waits for the adds of the rows whose
     * generated keys it refers to.
     */
    private static List<ActionInfo> order(List<ActionInfo> actions) {
        IdentityHashMap<UniqueValueHolder, ActionInfo> owners = new IdentityHashMap<UniqueValueHolder, ActionInfo>();
        for (ActionInfo action : actions) {
            if (action.getOperation() == ActionInfo.INSERT) {
                for (Object column : action.getRow().getColumns()) {
                    Object value = action.getRow().get((String) column);
                    if (ownPlaceholder(action.getRow(), (String) column, value)) {
                        owners.put((UniqueValueHolder) value, action);
                    }
                }
            }
        }
        List<ActionInfo> ordered = new ArrayList<ActionInfo>();
        Set<ActionInfo> placed = java.util.Collections.newSetFromMap(new IdentityHashMap<ActionInfo, Boolean>());
        for (ActionInfo action : actions) {
            place(action, owners, ordered, placed, new HashSet<ActionInfo>());
        }
        return ordered;
    }

    private static void place(ActionInfo action, Map<UniqueValueHolder, ActionInfo> owners, List<ActionInfo> ordered,
            Set<ActionInfo> placed, Set<ActionInfo> visiting) {
        if (placed.contains(action) || !visiting.add(action)) {
            return;
        }
        if (action.getOperation() == ActionInfo.INSERT) {
            Row row = action.getRow();
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                ActionInfo owner = value instanceof UniqueValueHolder ? owners.get(value) : null;
                if (owner != null && owner != action) {
                    place(owner, owners, ordered, placed, visiting);
                }
            }
        }
        placed.add(action);
        ordered.add(action);
    }

    /** Whether the value is the row's own placeholder for a key the database generates. */
    private static boolean ownPlaceholder(Row row, String column, Object value) {
        if (!(value instanceof UniqueValueHolder)) {
            return false;
        }
        UniqueValueHolder uvh = (UniqueValueHolder) value;
        return uvh.getValue() == null && uvh.getTableName().equalsIgnoreCase(row.getTableName()) && uvh.getColumnName().equalsIgnoreCase(column);
    }

    private static ColumnDefinition column(Row row, String name) {
        TableDefinition td = row.definition();
        return td == null ? null : td.getColumnDefinitionByName(name);
    }

    private static void insert(Connection con, Row row, Map<String, PreparedStatement> statements) throws SQLException {
        List<String> columns = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        Map<String, UniqueValueHolder> generated = new HashMap<String, UniqueValueHolder>();
        Map<String, UniqueValueHolder> copies = new LinkedHashMap<String, UniqueValueHolder>();
        for (Object col : row.getColumns()) {
            String name = (String) col;
            if (!row.hasColumnValue(name)) {
                continue;
            }
            Object value = row.get(name);
            if (ownPlaceholder(row, name, value)) {
                generated.put(name, (UniqueValueHolder) value);
                continue;
            }
            if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() == null
                    && ((UniqueValueHolder) value).getTableName().equalsIgnoreCase(row.getTableName())) {
                // another column of this row that takes the key generated for it (a view that is its own default)
                copies.put(name, (UniqueValueHolder) value);
                continue;
            }
            columns.add(name);
            values.add(SQLGenerator.jdbcValue(SQLGenerator.toColumnType(value, column(row, name))));
        }
        String sql = generator().buildInsert(row.getTableName(), columns, true);
        PreparedStatement ps = statements.get(sql);
        if (ps == null) {
            ps = con.prepareStatement(sql);
            statements.put(sql, ps);
        }
        for (int i = 0; i < values.size(); i++) {
            ps.setObject(i + 1, values.get(i));
        }
        LOGGER.log(Level.FINE, "SQL: {0} {1}", new Object[] {sql, values});
        ResultSet rs = ps.executeQuery();
        try {
            if (rs.next()) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String name = meta.getColumnName(i).toUpperCase(Locale.ROOT);
                    Object value = readValue(rs.getObject(i));
                    UniqueValueHolder uvh = generated.get(name);
                    if (uvh != null) {
                        uvh.setValue(value);
                        if (uvh.getPattern() != null) {
                            recordPattern(con, row.getTableName(), name, uvh);
                        }
                    }
                    row.setStored(name, value);
                }
            }
        } finally {
            rs.close();
        }
        for (Map.Entry<String, UniqueValueHolder> copy : copies.entrySet()) {
            if (copy.getValue().getValue() != null) {
                com.adventnet.ds.query.UpdateQueryImpl query = new com.adventnet.ds.query.UpdateQueryImpl(row.getTableName());
                query.setUpdateColumn(copy.getKey(), copy.getValue().getValue());
                query.setCriteria(keyCriteria(row));
                run(con, query);
                row.setStored(copy.getKey(), copy.getValue().getValue());
            }
        }
    }

    /** Keeps the value generated for a data-file placeholder, so later data files can refer to it. */
    private static void recordPattern(Connection con, String table, String column, UniqueValueHolder uvh) throws SQLException {
        PreparedStatement ps = con.prepareStatement("INSERT INTO UVHValues (TABLE_NAME, COLUMN_NAME, PATTERN, GENVALUES) VALUES (?, ?, ?, ?)"
                + " ON CONFLICT (TABLE_NAME, COLUMN_NAME, PATTERN) DO UPDATE SET GENVALUES = EXCLUDED.GENVALUES");
        try {
            ps.setString(1, table);
            ps.setString(2, column);
            ps.setString(3, uvh.getPattern());
            ps.setObject(4, uvh.getValue());
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /** Equality on the stored primary key (or on all stored values when the table has none). */
    private static Criteria keyCriteria(Row row) {
        List pk = row.getPKColumns();
        List columns = pk.isEmpty() ? row.getColumns() : pk;
        Criteria criteria = null;
        for (Object col : columns) {
            String name = (String) col;
            Object value = row.getOriginalValue(name);
            if (value instanceof UniqueValueHolder) {
                value = ((UniqueValueHolder) value).getValue();
            }
            Criteria c = new Criteria(Column.getColumn(row.getTableName(), name), value, com.adventnet.ds.query.QueryConstants.EQUAL);
            criteria = criteria == null ? c : criteria.and(c);
        }
        return criteria;
    }

    private static void update(Connection con, Row row) throws SQLException {
        Map<String, Object> changed = new LinkedHashMap<String, Object>();
        for (String name : row.getChangedColumns()) {
            changed.put(name, row.get(name));
        }
        if (changed.isEmpty()) {
            return;
        }
        com.adventnet.ds.query.UpdateQueryImpl query = new com.adventnet.ds.query.UpdateQueryImpl(row.getTableName());
        for (Map.Entry<String, Object> entry : changed.entrySet()) {
            query.setUpdateColumn(entry.getKey(), entry.getValue());
        }
        query.setCriteria(keyCriteria(row));
        run(con, query);
    }

    private static void delete(Connection con, Row row) throws SQLException {
        DeleteQuery query = new DeleteQueryImpl(row.getTableName());
        query.setCriteria(keyCriteria(row));
        run(con, query);
    }

    private static int run(Connection con, Object query) throws SQLException {
        List<Object> params = new ArrayList<Object>();
        String sql;
        try {
            sql = query instanceof UpdateQuery ? generator().buildUpdate((UpdateQuery) query, params)
                    : query instanceof DeleteQuery ? generator().buildDelete((DeleteQuery) query, params)
                    : generator().buildInsert((InsertQueryImpl) query, params);
        } catch (QueryConstructionException e) {
            throw new SQLException(e.getMessage(), e);
        }
        PreparedStatement ps = api().prepare(con, sql, params);
        try {
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /** Replaces the placeholders in the rows by the values generated for them. */
    private static void resolvePlaceholders(WritableDataObject wdo) throws DataAccessException {
        for (Object tableName : wdo.getTableNames()) {
            java.util.Iterator it = wdo.getRows((String) tableName);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                for (Object col : row.getColumns()) {
                    Object value = row.get((String) col);
                    if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() != null) {
                        row.setStored((String) col, ((UniqueValueHolder) value).getValue());
                    }
                }
            }
        }
    }

    /** Fills the row's generated columns from their sequences now, before the row is added. */
    public static void generateValues(Row row) throws DataAccessException {
        TableDefinition td = row.definition();
        if (td == null) {
            throw new DataAccessException("Unknown table " + row.getTableName(), null, row.getTableName());
        }
        Connection con = null;
        try {
            con = api().getConnection();
            for (ColumnDefinition column : td.getColumnList()) {
                Object value = row.get(column.getColumnName());
                if (column.getUniqueValueGeneration() == null || value != null && !(value instanceof UniqueValueHolder)) {
                    continue;
                }
                PreparedStatement ps = con.prepareStatement("SELECT nextval(CAST(? AS regclass))");
                try {
                    ps.setString(1, column.getUniqueValueGeneration().getGeneratorName());
                    ResultSet rs = ps.executeQuery();
                    rs.next();
                    Object generated = SQLGenerator.toColumnType(rs.getLong(1), column);
                    if (value instanceof UniqueValueHolder) {
                        ((UniqueValueHolder) value).setValue(generated);
                    }
                    row.set(column.getColumnName(), generated);
                } finally {
                    ps.close();
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e, row.getTableName());
        } finally {
            RelationalAPI.close(con);
        }
    }

    // ---- writing by query ----------------------------------------------------------------

    public static int update(UpdateQuery query) throws DataAccessException {
        return execute(query, query.getTableName());
    }

    public static int update(List updateQueries) throws DataAccessException {
        int count = 0;
        for (Object query : updateQueries) {
            count += update((UpdateQuery) query);
        }
        return count;
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return execute(query, query.getTableName());
    }

    /** Deletes the rows of the table the criteria's first column belongs to. */
    public static int delete(Criteria criteria) throws DataAccessException {
        Criteria leaf = criteria;
        while (!leaf.isLeaf()) {
            leaf = leaf.getLeftCriteria();
        }
        return delete(leaf.getColumn().getTableAlias(), criteria);
    }

    /** The deleted rows reach the subscribers as the delete actions of the published DataObject. */
    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        DataObject deleted = get(tableName, criteria);
        DeleteQuery query = new DeleteQueryImpl(tableName);
        query.setCriteria(criteria);
        int count = delete(query);
        List<Row> rows = new ArrayList<Row>();
        for (Iterator<?> it = deleted.getRows(tableName); it.hasNext();) {
            rows.add((Row) it.next());
        }
        for (Row row : rows) {
            deleted.deleteRow(row);
        }
        publish(OperationInfo.DELETE, new ArrayList<String>(Collections.singletonList(tableName)), deleted,
                new ArrayList<Object>(Collections.singletonList(criteria)));
        return count;
    }

    /** Deletes the row by its primary key. */
    public static int delete(Row row) throws DataAccessException {
        return delete(row.getTableName(), keyCriteria(row));
    }

    public static int add(InsertQueryImpl query) throws DataAccessException {
        return execute(query, query.getTableName());
    }

    private static int execute(Object query, String tableName) throws DataAccessException {
        Connection con = null;
        try {
            con = api().getConnection();
            return run(con, query);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e, tableName);
        } finally {
            RelationalAPI.close(con);
        }
    }

    private static void closeQuietly(Statement stmt) {
        try {
            stmt.close();
        } catch (SQLException e) {
            LOGGER.log(Level.FINE, "Closing a statement failed", e);
        }
    }

    // ---- tables -----------------------------------------------------------------------

    public static void createTable(String moduleName, TableDefinition definition) throws DataAccessException {
        List<String> statements = new ArrayList<String>();
        statements.add(generator().getSQLForCreateTable(definition));
        int i = 1;
        for (IndexDefinition index : definition.getIndexes()) {
            String name = index.getName() != null ? index.getName() : definition.getTableName() + "_IDX" + i;
            i++;
            StringBuilder cols = new StringBuilder();
            for (String col : index.getColumns()) {
                cols.append(cols.length() > 0 ? ", " : "").append(SQLGenerator.ident(col));
            }
            statements.add("CREATE INDEX IF NOT EXISTS " + SQLGenerator.ident(name) + " ON " + SQLGenerator.ident(definition.getTableName()) + " (" + cols + ")");
        }
        executeDDL(definition.getTableName(), statements);
        MetaDataUtil.registerTableName(definition.getTableName());
    }

    public static void alterTable(AlterTableQuery query) throws DataAccessException {
        List<String> statements = new ArrayList<String>();
        statements.add(generator().getSQLForAlterTable(query));
        executeDDL(query.getTableName(), statements);
    }

    public static void dropTable(String tableName) throws DataAccessException {
        List<String> statements = new ArrayList<String>();
        statements.add("DROP TABLE IF EXISTS " + SQLGenerator.ident(tableName));
        executeDDL(tableName, statements);
    }

    /** Creates the table prefix_suffix with the columns, keys and indexes of the template table prefix. */
    public static void createTableInstance(String prefix, String suffix, String moduleName) throws DataAccessException {
        String name = prefix + "_" + suffix;
        List<String> statements = new ArrayList<String>();
        statements.add("CREATE TABLE IF NOT EXISTS " + SQLGenerator.ident(name) + " (LIKE " + SQLGenerator.ident(prefix) + " INCLUDING ALL)");
        executeDDL(name, statements);
        MetaDataUtil.registerTableName(name);
    }

    public static void dropTableInstance(String prefix, String suffix) throws DataAccessException {
        dropTable(prefix + "_" + suffix);
    }

    private static void executeDDL(String tableName, List<String> statements) throws DataAccessException {
        Connection con = null;
        try {
            con = api().getConnection();
            Statement stmt = con.createStatement();
            try {
                for (String sql : statements) {
                    LOGGER.log(Level.FINE, "SQL: {0}", sql);
                    stmt.execute(sql);
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e, tableName);
        } finally {
            RelationalAPI.close(con);
            MetaDataUtil.removeTableDefinition(tableName);
        }
    }

    // ---- transactions -------------------------------------------------------------------

    /** A transaction manager whose transactions cover the DataAccess and RelationalAPI work of the calling thread. */
    public static TransactionManager getTransactionManager() {
        return TRANSACTION_MANAGER;
    }

    private static final TransactionManager TRANSACTION_MANAGER = new TransactionManager() {
        private final ThreadLocal<Boolean> rollbackOnly = new ThreadLocal<Boolean>();

        @Override
        public void begin() throws NotSupportedException, SystemException {
            if (api().isInTransaction()) {
                throw new NotSupportedException("Nested transactions are not supported");
            }
            try {
                api().beginTransaction();
                rollbackOnly.remove();
            } catch (SQLException e) {
                throw systemException(e);
            }
        }

        @Override
        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
            boolean rollback = Boolean.TRUE.equals(rollbackOnly.get());
            rollbackOnly.remove();
            try {
                api().endTransaction(!rollback);
            } catch (SQLException e) {
                throw systemException(e);
            }
            if (rollback) {
                throw new RollbackException("The transaction was marked for rollback");
            }
        }

        @Override
        public void rollback() throws SystemException {
            rollbackOnly.remove();
            try {
                api().endTransaction(false);
            } catch (SQLException e) {
                throw systemException(e);
            }
        }

        // Sets the mark even when the thread has no transaction, whereas JTA throws
        // IllegalStateException in that case; a later begin that succeeds clears the mark.
        @Override
        public void setRollbackOnly() {
            rollbackOnly.set(Boolean.TRUE);
        }

        @Override
        public int getStatus() {
            if (!api().isInTransaction()) {
                return Status.STATUS_NO_TRANSACTION;
            }
            return Boolean.TRUE.equals(rollbackOnly.get()) ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
        }

        // Always throws SystemException in this stub, whereas JTA's getTransaction gives the
        // calling thread's Transaction, or null when the thread has none.
        @Override
        public Transaction getTransaction() throws SystemException {
            throw new SystemException("Transaction objects are not available");
        }

        // The timeout is ignored in this stub; under JTA it applies to transactions the thread
        // later starts with begin, and zero restores the default.
        @Override
        public void setTransactionTimeout(int seconds) {
            // transactions do not time out here
        }

        // Suspend and resume always throw SystemException in this stub; under JTA, suspend
        // detaches the thread's transaction and returns it (null when there is none), and resume
        // reattaches it.
        @Override
        public Transaction suspend() throws SystemException {
            throw new SystemException("Suspending transactions is not supported");
        }

        @Override
        public void resume(Transaction transaction) throws InvalidTransactionException, SystemException {
            throw new SystemException("Resuming transactions is not supported");
        }

        private SystemException systemException(SQLException e) {
            SystemException se = new SystemException(e.getMessage());
            se.initCause(e);
            return se;
        }
    };
}
