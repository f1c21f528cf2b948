/* Stand-in for the platform's SQL generator: turns query objects into PostgreSQL statements, with the values as JDBC parameters. */
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Each build method takes a parameter list: values are appended to it and written as '?'. Given a
 * null list, values are written as SQL literals instead, for the callers that ask for SQL text.
 * Identifiers are written unquoted (PostgreSQL folds them to lower case); reserved words are
 * quoted in lower case, which is the same name.
 */
public class SQLGenerator {

    private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList(
            "all", "analyse", "analyze", "and", "any", "array", "as", "asc", "asymmetric", "both", "case", "cast",
            "check", "collate", "column", "constraint", "create", "current_catalog", "current_date", "current_role",
            "current_time", "current_timestamp", "current_user", "default", "deferrable", "desc", "distinct", "do",
            "else", "end", "except", "false", "fetch", "for", "foreign", "from", "grant", "group", "having", "in",
            "initially", "intersect", "into", "lateral", "leading", "limit", "localtime", "localtimestamp", "not",
            "null", "offset", "on", "only", "or", "order", "placing", "primary", "references", "returning", "select",
            "session_user", "some", "symmetric", "table", "then", "to", "trailing", "true", "union", "unique", "user",
            "using", "variadic", "when", "where", "window", "with", "authorization", "binary", "collation",
            "concurrently", "cross", "current_schema", "freeze", "full", "ilike", "inner", "is", "isnull", "join",
            "left", "like", "natural", "notnull", "outer", "overlaps", "right", "similar", "tablesample", "verbose"));

    /** The database the generated SQL is for. */
    protected String dbType = "postgres";
    protected String defaultCharacterSet = "UTF8";

    /** Table aliases of the statement being built, with their table names. */
    private static final class Scope {
        final Map<String, String> aliases = new HashMap<String, String>();

        void add(Table table) {
            if (!(table instanceof DerivedTable)) {
                aliases.put(table.getTableAlias().toLowerCase(Locale.ROOT), table.getTableName());
            }
        }

        ColumnDefinition definition(Column column) {
            if (column.getFunction() != null || column.getColumnName() == null) {
                return null;
            }
            String alias = column.getTableAlias();
            String table = alias == null ? (aliases.size() == 1 ? aliases.values().iterator().next() : null)
                    : aliases.get(alias.toLowerCase(Locale.ROOT));
            if (table == null && alias != null) {
                table = alias;
            }
            try {
                TableDefinition td = table == null ? null : MetaDataUtil.getTableDefinitionByName(table);
                return td == null ? null : td.getColumnDefinitionByName(column.getColumnName());
            } catch (MetaDataException e) {
                return null;
            }
        }
    }

    public String getSQLForSelect(Query query) throws QueryConstructionException {
        return buildQuery(query, null);
    }

    public String getSQLForUpdate(UpdateQuery query) throws QueryConstructionException {
        return buildUpdate(query, null);
    }

    public String getSQLForUpdate(String tableName, Map values, Criteria criteria) throws QueryConstructionException {
        return buildUpdate(tableName, values, criteria, new ArrayList<Join>(), null);
    }

    public String getSQLForDelete(DeleteQuery query) throws QueryConstructionException {
        return buildDelete(query, null);
    }

    public String getSQLForCreateTable(TableDefinition definition) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(ident(definition.getTableName())).append(" (");
        String sep = "";
        for (ColumnDefinition column : definition.getColumnList()) {
            sql.append(sep).append(columnSQL(column));
            sep = ", ";
        }
        PrimaryKeyDefinition pk = definition.getPrimaryKey();
        if (pk != null && !pk.getColumnList().isEmpty()) {
            sql.append(", ").append(pk.getName() == null ? "" : "CONSTRAINT " + ident(pk.getName()) + " ")
                    .append("PRIMARY KEY (").append(identList(pk.getColumnList())).append(')');
        }
        for (UniqueKeyDefinition uk : definition.getUniqueKeys()) {
            if (!uk.getColumns().isEmpty()) {
                sql.append(", ").append(uk.getName() == null ? "" : "CONSTRAINT " + ident(uk.getName()) + " ")
                        .append("UNIQUE (").append(identList(uk.getColumns())).append(')');
            }
        }
        for (ForeignKeyDefinition fk : definition.getForeignKeyList()) {
            List<String> local = new ArrayList<String>();
            List<String> referenced = new ArrayList<String>();
            for (ForeignKeyColumnDefinition pair : fk.getForeignKeyColumns()) {
                local.add(pair.getLocalColumnDefinition().getColumnName());
                referenced.add(pair.getReferencedColumnDefinition().getColumnName());
            }
            sql.append(", FOREIGN KEY (").append(identList(local)).append(") REFERENCES ").append(ident(fk.getMasterTableName()))
                    .append(" (").append(identList(referenced)).append(')');
            if (fk.getConstraints() == ForeignKeyDefinition.ON_DELETE_CASCADE) {
                sql.append(" ON DELETE CASCADE");
            } else if (fk.getConstraints() == ForeignKeyDefinition.ON_DELETE_SET_NULL) {
                sql.append(" ON DELETE SET NULL");
            }
        }
        return sql.append(')').toString();
    }

    public String getSQLForAlterTable(AlterTableQuery query) {
        StringBuilder sql = new StringBuilder("ALTER TABLE ").append(ident(query.getTableName())).append(' ');
        String sep = "";
        for (AlterTableQueryImpl.Change change : query.getChanges()) {
            sql.append(sep);
            sep = ", ";
            ColumnDefinition def = change.getDefinition();
            switch (change.getOperation()) {
                case AlterTableQueryImpl.ADD_COLUMN:
                    sql.append("ADD COLUMN ").append(columnSQL(def));
                    break;
                case AlterTableQueryImpl.MODIFY_COLUMN:
                    String name = ident(change.getName());
                    String type = typeSQL(def);
                    sql.append("ALTER COLUMN ").append(name).append(" TYPE ").append(type).append(" USING ").append(name).append("::").append(type)
                            .append(", ALTER COLUMN ").append(name).append(def.isNullable() ? " DROP NOT NULL" : " SET NOT NULL");
                    if (def.getDefaultValue() != null) {
                        sql.append(", ALTER COLUMN ").append(name).append(" SET DEFAULT ").append(literal(def.getDefaultValue()));
                    }
                    if (def.getColumnName() != null && !def.getColumnName().equalsIgnoreCase(change.getName())) {
                        sql.append(", RENAME COLUMN ").append(name).append(" TO ").append(ident(def.getColumnName()));
                    }
                    break;
                case AlterTableQueryImpl.DELETE_COLUMN:
                    sql.append("DROP COLUMN ").append(ident(change.getName()));
                    break;
                default:
                    sql.append("RENAME TO ").append(ident(change.getName()));
                    break;
            }
        }
        return sql.toString();
    }

    public String buildQuery(Query query, List<Object> params) throws QueryConstructionException {
        if (query instanceof UnionQuery) {
            UnionQuery union = (UnionQuery) query;
            StringBuilder sql = new StringBuilder("(").append(buildQuery(union.getLeftQuery(), params)).append(')')
                    .append(union.isRetainDuplicateRows() ? " UNION ALL (" : " UNION (")
                    .append(buildQuery(union.getRightQuery(), params)).append(')');
            String sep = " ORDER BY ";
            for (SortColumn sort : union.getSortColumns()) {
                Column col = sort.getColumn();
                sql.append(sep).append(ident(col.getColumnAlias())).append(sort.isAscending() ? " ASC" : " DESC");
                sep = ", ";
            }
            appendRange(sql, union.getRange());
            return sql.toString();
        }
        if (!(query instanceof SelectQuery)) {
            throw new QueryConstructionException("Unknown query type " + query);
        }
        return buildSelect((SelectQuery) query, params);
    }

    public String buildSelect(SelectQuery query, List<Object> params) throws QueryConstructionException {
        Scope scope = scope(query.getTableList());
        StringBuilder sql = new StringBuilder("SELECT ");
        if (query.isDistinct()) {
            sql.append("DISTINCT ");
        }
        List<Column> columns = query.getSelectColumns();
        if (columns.isEmpty()) {
            sql.append('*');
        }
        String sep = "";
        for (Column column : columns) {
            sql.append(sep).append(columnSQL(column, scope, params));
            String alias = column.getGivenAlias();
            if (alias != null && (column.getFunction() != null || !alias.equalsIgnoreCase(column.getColumnName()))) {
                sql.append(" AS ").append(aliasSQL(alias));
            }
            sep = ", ";
        }
        sql.append(" FROM ").append(fromSQL(query.getTableList(), query.getJoins(), scope, params));
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(criteriaSQL(query.getCriteria(), scope, params));
        }
        GroupByClause groupBy = query.getGroupByClause();
        if (groupBy != null) {
            sep = " GROUP BY ";
            for (GroupByColumn col : groupBy.getGroupByColumns()) {
                sql.append(sep).append(columnSQL(col.getGroupByColumn(), scope, params));
                sep = ", ";
            }
            if (groupBy.getCriteriaForHavingClause() != null) {
                sql.append(" HAVING ").append(criteriaSQL(groupBy.getCriteriaForHavingClause(), scope, params));
            }
        }
        sep = " ORDER BY ";
        for (SortColumn sort : query.getSortColumns()) {
            Column col = sort.getColumn();
            String colSQL = isSelectAlias(col, columns) ? aliasSQL(col.getColumnName()) : columnSQL(col, scope, params);
            ColumnDefinition def = scope.definition(col);
            if (!sort.isCaseSensitive() && def != null && "CHAR".equals(def.getDataType())) {
                colSQL = "LOWER(" + colSQL + ")";
            }
            sql.append(sep).append(colSQL).append(sort.isAscending() ? " ASC" : " DESC");
            if (sort.getNullsFirst() != null) {
                sql.append(sort.getNullsFirst() ? " NULLS FIRST" : " NULLS LAST");
            }
            sep = ", ";
        }
        appendRange(sql, query.getRange());
        return sql.toString();
    }

    /** The range's start index counts from 1; 0 is taken as 1. */
    private static void appendRange(StringBuilder sql, Range range) {
        if (range != null) {
            if (range.getNumberOfObjects() > 0) {
                sql.append(" LIMIT ").append(range.getNumberOfObjects());
            }
            if (range.getStartIndex() > 1) {
                sql.append(" OFFSET ").append(range.getStartIndex() - 1);
            }
        }
    }

    private static boolean isSelectAlias(Column sortColumn, List<Column> selectColumns) {
        if (sortColumn.getTableAlias() != null || sortColumn.getFunction() != null) {
            return false;
        }
        for (Column col : selectColumns) {
            if (col.getGivenAlias() != null && col.getGivenAlias().equalsIgnoreCase(sortColumn.getColumnName())) {
                return true;
            }
        }
        return false;
    }

    public String buildUpdate(UpdateQuery query, List<Object> params) throws QueryConstructionException {
        return buildUpdate(query.getTableName(), query.getUpdateColumns(), query.getCriteria(), query.getJoins(), params);
    }

    private String buildUpdate(String tableName, Map values, Criteria criteria, List<Join> joins, List<Object> params)
            throws QueryConstructionException {
        if (values == null || values.isEmpty()) {
            throw new QueryConstructionException("No column to update in " + tableName);
        }
        Scope scope = scope(Arrays.asList(Table.getTable(tableName)));
        StringBuilder sql = new StringBuilder("UPDATE ").append(ident(tableName)).append(" SET ");
        String sep = "";
        for (Object entry : values.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
            String columnName = (String) e.getKey();
            Column target = Column.getColumn(tableName, columnName);
            sql.append(sep).append(ident(columnName)).append(" = ").append(valueSQL(e.getValue(), target, scope, params));
            sep = ", ";
        }
        appendWhere(sql, tableName, criteria, joins, scope, params);
        return sql.toString();
    }

    public String buildDelete(DeleteQuery query, List<Object> params) throws QueryConstructionException {
        Scope scope = scope(Arrays.asList(Table.getTable(query.getTableName())));
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(ident(query.getTableName()));
        if (query.getRange() == null) {
            appendWhere(sql, query.getTableName(), query.getCriteria(), query.getJoins(), scope, params);
            return sql.toString();
        }
        SelectQuery rows = new com.adventnet.ds.query.SelectQueryImpl(Table.getTable(query.getTableName()));
        rows.addSelectColumn(Column.getColumn(query.getTableName(), "ctid"));
        for (Join join : query.getJoins()) {
            rows.addJoin(join);
        }
        rows.setCriteria(query.getCriteria());
        rows.addSortColumns(query.getSortColumns());
        rows.setRange(query.getRange());
        return sql.append(" WHERE ctid IN (").append(buildSelect(rows, params)).append(')').toString();
    }

    /** With joins the rows are picked by a sub-select on the row ids, which keeps LEFT joins meaningful. */
    private void appendWhere(StringBuilder sql, String tableName, Criteria criteria, List<Join> joins, Scope scope, List<Object> params)
            throws QueryConstructionException {
        if (joins.isEmpty()) {
            if (criteria != null) {
                sql.append(" WHERE ").append(criteriaSQL(criteria, scope, params));
            }
            return;
        }
        List<Table> tables = new ArrayList<Table>();
        tables.add(Table.getTable(tableName));
        for (Join join : joins) {
            tables.add(join.getBaseTable());
            tables.add(join.getReferencedTable());
        }
        Scope joinScope = scope(tables);
        sql.append(" WHERE ctid IN (SELECT ").append(ident(tableName)).append(".ctid FROM ")
                .append(fromSQL(tables.subList(0, 1), joins, joinScope, params));
        if (criteria != null) {
            sql.append(" WHERE ").append(criteriaSQL(criteria, joinScope, params));
        }
        sql.append(')');
    }

    /** INSERT of the given columns; RETURNING * gives back the generated and default values. */
    public String buildInsert(String tableName, List<String> columns, boolean returning) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(ident(tableName));
        if (columns.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (").append(identList(columns)).append(") VALUES (");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i > 0 ? ", ?" : "?");
            }
            sql.append(')');
        }
        return returning ? sql.append(" RETURNING *").toString() : sql.toString();
    }

    public String buildInsert(InsertQueryImpl query, List<Object> params) throws QueryConstructionException {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(ident(query.getTableName()))
                .append(" (").append(identList(Arrays.asList(query.getColumns()))).append(") ")
                .append(buildSelect(query.getSelectQuery(), params));
        if (query.getCondition() == InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE) {
            sql.append(" ON CONFLICT DO NOTHING");
        }
        return sql.toString();
    }

    private static Scope scope(List<Table> tables) {
        Scope scope = new Scope();
        for (Table table : tables) {
            scope.add(table);
        }
        return scope;
    }

    private String fromSQL(List<Table> tables, List<Join> joins, Scope scope, List<Object> params) throws QueryConstructionException {
        for (Join join : joins) {
            scope.add(join.getBaseTable());
            scope.add(join.getReferencedTable());
        }
        Set<String> present = new HashSet<String>();
        Table base = tables.get(0);
        present.add(base.getTableAlias().toLowerCase(Locale.ROOT));
        StringBuilder sql = new StringBuilder(tableSQL(base, params));
        for (Join join : joins) {
            Table added = join.getReferencedTable();
            boolean swapped = false;
            if (present.contains(added.getTableAlias().toLowerCase(Locale.ROOT))
                    && !present.contains(join.getBaseTableAlias().toLowerCase(Locale.ROOT))) {
                added = join.getBaseTable();
                swapped = true;
            }
            present.add(added.getTableAlias().toLowerCase(Locale.ROOT));
            String type = join.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : swapped ? " RIGHT OUTER JOIN " : " LEFT OUTER JOIN ";
            sql.append(type).append(tableSQL(added, params)).append(" ON ");
            String sep = "";
            String[] baseCols = join.getBaseTableColumns();
            for (int i = 0; baseCols != null && i < baseCols.length; i++) {
                sql.append(sep).append(ident(join.getBaseTableAlias())).append('.').append(ident(baseCols[i])).append(" = ")
                        .append(ident(join.getReferencedTableAlias())).append('.').append(ident(join.getReferencedTableColumns()[i]));
                sep = " AND ";
            }
            if (join.getCriteria() != null) {
                sql.append(sep).append(criteriaSQL(join.getCriteria(), scope, params));
                sep = " AND ";
            }
            if (sep.isEmpty()) {
                sql.append("TRUE");
            }
        }
        for (Table table : tables.subList(1, tables.size())) {
            if (present.add(table.getTableAlias().toLowerCase(Locale.ROOT))) {
                sql.append(", ").append(tableSQL(table, params));
            }
        }
        return sql.toString();
    }

    private String tableSQL(Table table, List<Object> params) throws QueryConstructionException {
        if (table instanceof DerivedTable) {
            return "(" + buildQuery(((DerivedTable) table).getSubQuery(), params) + ") " + ident(table.getTableAlias());
        }
        String sql = ident(table.getTableName());
        return table.getTableName().equalsIgnoreCase(table.getTableAlias()) ? sql : sql + " " + ident(table.getTableAlias());
    }

    private String columnSQL(Column column, Scope scope, List<Object> params) throws QueryConstructionException {
        if (column instanceof DerivedColumn) {
            return "(" + buildQuery(((DerivedColumn) column).getSubQuery(), params) + ")";
        }
        String function = column.getFunction();
        if (function != null) {
            Object[] args = column.getArguments() == null ? new Object[0] : column.getArguments();
            List<String> parts = new ArrayList<String>();
            for (Object arg : args) {
                parts.add(arg instanceof Column ? columnSQL((Column) arg, scope, params) : bind(arg, params));
            }
            String name = function.toUpperCase(Locale.ROOT);
            if (column.isOperation() || ("BIT_AND".equals(name) || "AND_OPERATOR".equals(name)) && parts.size() == 2) {
                String op = column.isOperation() ? function : "&";
                return "(" + parts.get(0) + " " + op + " " + parts.get(1) + ")";
            }
            StringBuilder sql = new StringBuilder(function).append('(');
            for (int i = 0; i < parts.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(parts.get(i));
            }
            return sql.append(')').toString();
        }
        String name = column.getColumnName();
        if (name == null && column.getColumnIndex() > 0) {
            name = columnNameAt(column.getTableAlias(), column.getColumnIndex(), scope);
        }
        String sql;
        if ("*".equals(name)) {
            sql = column.getTableAlias() == null ? "*" : ident(column.getTableAlias()) + ".*";
        } else {
            sql = column.getTableAlias() == null ? ident(name) : ident(column.getTableAlias()) + "." + ident(name);
        }
        return column.isDistinct() ? "DISTINCT " + sql : sql;
    }

    private static String columnNameAt(String alias, int index, Scope scope) throws QueryConstructionException {
        String table = alias == null ? null : scope.aliases.get(alias.toLowerCase(Locale.ROOT));
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(table == null ? alias : table);
            if (td == null || index > td.getColumnList().size()) {
                throw new QueryConstructionException("No column " + index + " in table " + alias);
            }
            return td.getColumnList().get(index - 1).getColumnName();
        } catch (MetaDataException e) {
            throw new QueryConstructionException(e.getMessage(), e);
        }
    }

    /** The SQL for the value of an update: a column expression, a CASE expression or a parameter. */
    private String valueSQL(Object value, Column target, Scope scope, List<Object> params) throws QueryConstructionException {
        if (value instanceof Column) {
            return columnSQL((Column) value, scope, params);
        }
        if (value instanceof CaseExpression) {
            CaseExpression expr = (CaseExpression) value;
            StringBuilder sql = new StringBuilder("CASE");
            for (int i = 0; i < expr.getWhenCriterias().size(); i++) {
                sql.append(" WHEN ").append(criteriaSQL(expr.getWhenCriterias().get(i), scope, params))
                        .append(" THEN ").append(valueSQL(expr.getThenValues().get(i), target, scope, params));
            }
            return sql.append(" ELSE ").append(ident(target.getColumnName())).append(" END").toString();
        }
        return bind(toColumnType(value, scope.definition(target)), params);
    }

    private String criteriaSQL(Criteria criteria, Scope scope, List<Object> params) throws QueryConstructionException {
        String sql;
        if (!criteria.isLeaf()) {
            sql = "(" + criteriaSQL(criteria.getLeftCriteria(), scope, params) + " " + criteria.getOperator() + " "
                    + criteriaSQL(criteria.getRightCriteria(), scope, params) + ")";
        } else {
            sql = leafSQL(criteria, scope, params);
        }
        return criteria.isNegate() ? "(NOT " + sql + ")" : sql;
    }

    private String leafSQL(Criteria criteria, Scope scope, List<Object> params) throws QueryConstructionException {
        if (criteria.isEmpty()) {
            return "TRUE";
        }
        Column column = criteria.getColumn();
        ColumnDefinition def = scope.definition(column);
        String col = columnSQL(column, scope, params);
        Object value = criteria.getValue();
        int comparator = criteria.getComparator();
        boolean lower = !criteria.isCaseSensitive();
        if (lower) {
            col = "LOWER(CAST(" + col + " AS TEXT))";
        }
        if (value instanceof Column) {
            String other = columnSQL((Column) value, scope, params);
            if (value instanceof DerivedColumn && (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN)) {
                return col + (comparator == QueryConstants.IN ? " IN " : " NOT IN ") + other;
            }
            if (lower) {
                other = "LOWER(CAST(" + other + " AS TEXT))";
            }
            return col + " " + operator(comparator) + " " + other;
        }
        if (value instanceof Query) {
            String sub = "(" + buildQuery((Query) value, params) + ")";
            return col + (comparator == QueryConstants.NOT_IN || comparator == QueryConstants.NOT_EQUAL ? " NOT IN " : " IN ") + sub;
        }
        List<Object> values = asList(value);
        switch (comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                boolean negative = comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_IN;
                if (values == null) {
                    if (value == null) {
                        return col + (negative ? " IS NOT NULL" : " IS NULL");
                    }
                    return col + (negative ? " <> " : " = ") + bindValue(value, def, lower, params);
                }
                if (values.isEmpty()) {
                    return negative ? "TRUE" : "FALSE";
                }
                StringBuilder in = new StringBuilder(col).append(negative ? " NOT IN (" : " IN (");
                boolean hasNull = false;
                String sep = "";
                for (Object v : values) {
                    if (v == null) {
                        hasNull = true;
                        continue;
                    }
                    in.append(sep).append(bindValue(v, def, lower, params));
                    sep = ", ";
                }
                if (sep.isEmpty()) {
                    return col + (negative ? " IS NOT NULL" : " IS NULL");
                }
                in.append(')');
                if (hasNull) {
                    return "(" + in + (negative ? " AND " + col + " IS NOT NULL)" : " OR " + col + " IS NULL)");
                }
                return in.toString();
            case QueryConstants.GREATER_EQUAL:
            case QueryConstants.GREATER_THAN:
            case QueryConstants.LESS_EQUAL:
            case QueryConstants.LESS_THAN:
                return col + " " + operator(comparator) + " " + bindValue(first(value, values), def, lower, params);
            case QueryConstants.BETWEEN:
            case Criteria.NOT_BETWEEN:
                if (values == null || values.size() != 2) {
                    throw new QueryConstructionException("BETWEEN needs two values: " + criteria);
                }
                return col + (comparator == QueryConstants.BETWEEN ? " BETWEEN " : " NOT BETWEEN ")
                        + bindValue(values.get(0), def, lower, params) + " AND " + bindValue(values.get(1), def, lower, params);
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case Criteria.STARTS_WITH:
            case QueryConstants.ENDS_WITH:
            case QueryConstants.CONTAINS:
            case Criteria.NOT_CONTAINS:
            case Criteria.LITERAL_STARTS_WITH:
            case Criteria.LITERAL_ENDS_WITH:
                return likeSQL(col, comparator, values == null ? Arrays.asList(value) : values, lower, params);
            default:
                throw new QueryConstructionException("Unknown comparator " + comparator + " in " + criteria);
        }
    }

    private String likeSQL(String col, int comparator, List<Object> values, boolean lower, List<Object> params) {
        boolean negative = comparator == QueryConstants.NOT_LIKE || comparator == Criteria.NOT_CONTAINS;
        StringBuilder sql = new StringBuilder(values.size() > 1 ? "(" : "");
        String sep = "";
        for (Object v : values) {
            String text = String.valueOf(v);
            String pattern;
            switch (comparator) {
                case Criteria.LITERAL_STARTS_WITH:
                    pattern = escapeLike(text) + "%";
                    break;
                case Criteria.LITERAL_ENDS_WITH:
                    pattern = "%" + escapeLike(text);
                    break;
                case Criteria.STARTS_WITH:
                    pattern = wildcardToLike(text) + "%";
                    break;
                case QueryConstants.ENDS_WITH:
                    pattern = "%" + wildcardToLike(text);
                    break;
                case QueryConstants.CONTAINS:
                case Criteria.NOT_CONTAINS:
                    pattern = "%" + wildcardToLike(text) + "%";
                    break;
                default:
                    pattern = wildcardToLike(text);
                    break;
            }
            if (lower) {
                pattern = pattern.toLowerCase(Locale.ROOT);
            }
            sql.append(sep).append("CAST(").append(col).append(" AS TEXT)").append(negative ? " NOT LIKE " : " LIKE ").append(bind(pattern, params));
            sep = negative ? " AND " : " OR ";
        }
        return sql.append(values.size() > 1 ? ")" : "").toString();
    }

    /** '*' matches any run of characters; a backslash makes the next character literal. */
    static String wildcardToLike(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                sb.append(escapeLike(String.valueOf(text.charAt(++i))));
            } else if (c == '*') {
                sb.append('%');
            } else {
                sb.append(escapeLike(String.valueOf(c)));
            }
        }
        return sb.toString();
    }

    static String escapeLike(String text) {
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static String operator(int comparator) throws QueryConstructionException {
        switch (comparator) {
            case QueryConstants.EQUAL:
                return "=";
            case QueryConstants.NOT_EQUAL:
                return "<>";
            case QueryConstants.GREATER_EQUAL:
                return ">=";
            case QueryConstants.GREATER_THAN:
                return ">";
            case QueryConstants.LESS_EQUAL:
                return "<=";
            case QueryConstants.LESS_THAN:
                return "<";
            case QueryConstants.IN:
                return "=";
            case QueryConstants.NOT_IN:
                return "<>";
            default:
                throw new QueryConstructionException("Comparator " + comparator + " cannot compare two columns");
        }
    }

    private static Object first(Object value, List<Object> values) {
        return values == null ? value : values.isEmpty() ? null : values.get(0);
    }

    /** The elements of an array or collection value, null for a single value. */
    static List<Object> asList(Object value) {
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

    private String bindValue(Object value, ColumnDefinition def, boolean lower, List<Object> params) {
        Object converted = toColumnType(value, def);
        if (lower) {
            return bind(String.valueOf(converted).toLowerCase(Locale.ROOT), params);
        }
        return bind(converted, params);
    }

    private String bind(Object value, List<Object> params) {
        if (value instanceof UniqueValueHolder) {
            value = ((UniqueValueHolder) value).getValue();
        }
        if (params == null) {
            return literal(value);
        }
        params.add(jdbcValue(value));
        return "?";
    }

    /** A value JDBC can bind: numbers, text, booleans, times and bytes as they are, anything else as its text. */
    public static Object jdbcValue(Object value) {
        if (value == null || value instanceof Number || value instanceof String || value instanceof Boolean
                || value instanceof java.util.Date || value instanceof byte[]) {
            return value instanceof java.util.Date && !(value instanceof java.sql.Date || value instanceof java.sql.Time
                    || value instanceof Timestamp) ? new Timestamp(((java.util.Date) value).getTime()) : value;
        }
        return value.toString();
    }

    public static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "TRUE" : "FALSE";
        }
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder("'\\x");
            for (byte b : (byte[]) value) {
                hex.append(String.format("%02x", b));
            }
            return hex.append("'::bytea").toString();
        }
        return "'" + jdbcValue(value).toString().replace("'", "''") + "'";
    }

    /** Converts a value to the Java type of the column, so that for example "5" or true fit a BIGINT column. */
    public static Object toColumnType(Object value, ColumnDefinition def) {
        if (value instanceof UniqueValueHolder) {
            value = ((UniqueValueHolder) value).getValue();
        }
        if (value == null || def == null || def.getDataType() == null) {
            return value;
        }
        try {
            switch (def.getDataType()) {
                case "BIGINT":
                    return value instanceof Number ? (Object) ((Number) value).longValue()
                            : value instanceof Boolean ? (Object) (((Boolean) value) ? 1L : 0L)
                            : value instanceof java.util.Date ? (Object) ((java.util.Date) value).getTime()
                            : Long.valueOf(value.toString().trim());
                case "INTEGER":
                case "TINYINT":
                    return value instanceof Number ? (Object) ((Number) value).intValue()
                            : value instanceof Boolean ? (Object) (((Boolean) value) ? 1 : 0)
                            : Integer.valueOf(value.toString().trim());
                case "BOOLEAN":
                    if (value instanceof Boolean) {
                        return value;
                    }
                    if (value instanceof Number) {
                        return ((Number) value).intValue() != 0;
                    }
                    String text = value.toString().trim();
                    return "true".equalsIgnoreCase(text) || "1".equals(text) || "t".equalsIgnoreCase(text);
                case "DOUBLE":
                    return value instanceof Number ? (Object) ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
                case "FLOAT":
                    return value instanceof Number ? (Object) ((Number) value).floatValue() : Float.valueOf(value.toString().trim());
                case "DECIMAL":
                    return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
                case "TIMESTAMP":
                    if (value instanceof Number) {
                        return new Timestamp(((Number) value).longValue());
                    }
                    return value instanceof java.util.Date ? value : MetaDataUtil.convert(value.toString(), "TIMESTAMP");
                case "BLOB":
                    return value instanceof byte[] ? value : value.toString().getBytes(StandardCharsets.UTF_8);
                case "CHAR":
                    return value instanceof String ? value : jdbcValue(value).toString();
                default:
                    return value;
            }
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    private static String columnSQL(ColumnDefinition column) {
        StringBuilder sql = new StringBuilder(ident(column.getColumnName())).append(' ').append(typeSQL(column));
        if (column.getUniqueValueGeneration() == null && column.getDefaultValue() != null) {
            sql.append(" DEFAULT ").append(literal(column.getDefaultValue()));
        }
        if (!column.isNullable()) {
            sql.append(" NOT NULL");
        }
        return sql.toString();
    }

    private static String typeSQL(ColumnDefinition column) {
        String type = column.getDataType() == null ? "CHAR" : column.getDataType();
        boolean generated = column.getUniqueValueGeneration() != null;
        switch (type) {
            case "BIGINT":
                return generated ? "BIGSERIAL" : "BIGINT";
            case "INTEGER":
                return generated ? "SERIAL" : "INTEGER";
            case "TINYINT":
                return "SMALLINT";
            case "BOOLEAN":
                return "BOOLEAN";
            case "DOUBLE":
                return "DOUBLE PRECISION";
            case "FLOAT":
                return "REAL";
            case "DECIMAL":
                return "NUMERIC";
            case "TIMESTAMP":
            case "DATETIME":
                return "TIMESTAMP";
            case "DATE":
                return "DATE";
            case "TIME":
                return "TIME";
            case "BLOB":
            case "SBLOB":
                return "BYTEA";
            default:
                return column.getMaxLength() > 0 ? "VARCHAR(" + column.getMaxLength() + ")" : "TEXT";
        }
    }

    public static String ident(String name) {
        if (name.matches("[A-Za-z_][A-Za-z0-9_]*") && !RESERVED.contains(name.toLowerCase(Locale.ROOT))) {
            return name;
        }
        return '"' + name.toLowerCase(Locale.ROOT).replace("\"", "\"\"") + '"';
    }

    private static String aliasSQL(String alias) {
        return '"' + alias.toLowerCase(Locale.ROOT).replace("\"", "\"\"") + '"';
    }

    private static String identList(List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            sb.append(sb.length() > 0 ? ", " : "").append(ident(name));
        }
        return sb.toString();
    }

    /** The SQL that stores the value of an encrypted column; no column is encrypted here. */
    public String getDBSpecificEncryptionString(Column column, String value) {
        return value;
    }

    /** The SQL that reads the value of an encrypted column; no column is encrypted here. */
    public String getDBSpecificDecryptionString(Column column, String value) {
        return value;
    }

    public String getSQLWithHiddenEncryptionKey(String sql) {
        String key = getKey();
        return key == null || key.isEmpty() ? sql : sql.replace("'" + key + "'", "'****'");
    }

    /** The encryption key of the installation (configuration value ECTag). */
    public String getKey() {
        return PersistenceInitializer.getConfigurationValue("ECTag");
    }
}
