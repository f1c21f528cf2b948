/* Stand-in for the platform's query constructor: select queries over a table or over related tables, joined on their keys. */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Each table after the first is joined to the nearest earlier table it is related to: by a
 * foreign key between the two, or else by the primary key columns of one that the other also has.
 */
public final class QueryConstructor {

    private QueryConstructor() {
    }

    public static SelectQuery get(String tableName, Criteria criteria) throws DataAccessException {
        return get(java.util.Collections.singletonList(tableName), criteria);
    }

    /** The rows of the tables related to the row, picked by the row's primary key (or its set values). */
    public static SelectQuery get(List tableNames, Row row) throws DataAccessException {
        return get(tableNames, criteriaFor(row));
    }

    /** All tables after the first are left-joined, so rows without related rows are kept. */
    public static SelectQuery get(List tableNames, Criteria criteria) throws DataAccessException {
        boolean[] leftJoins = new boolean[tableNames.size()];
        java.util.Arrays.fill(leftJoins, true);
        return get(tableNames, leftJoins, criteria);
    }

    /** The optional tables are left-joined, the others inner-joined. */
    public static SelectQuery get(List tableNames, List optionalTableNames, Criteria criteria) throws DataAccessException {
        boolean[] leftJoins = new boolean[tableNames.size()];
        for (int i = 0; i < tableNames.size(); i++) {
            for (Object optional : optionalTableNames) {
                leftJoins[i] |= ((String) optional).equalsIgnoreCase((String) tableNames.get(i));
            }
        }
        return get(tableNames, leftJoins, criteria);
    }

    /** leftJoins[i] tells whether the i-th table is left-joined (the first entry is not used). */
    public static SelectQuery get(List tableNames, boolean[] leftJoins, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable((String) tableNames.get(0)));
        for (Object tableName : tableNames) {
            query.addSelectColumn(Column.getColumn((String) tableName, "*"));
        }
        for (Join join : joins(tableNames, leftJoins)) {
            query.addJoin(join);
        }
        // a table that only the criteria names is inner-joined to the nearest related table, without its columns
        List<String> tables = new ArrayList<String>();
        for (Object table : tableNames) {
            tables.add(((String) table).toLowerCase(java.util.Locale.ROOT));
        }
        // repeated while a pass joins one, as a table may relate only to another table of the criteria
        List<String> pending = criteriaTables(criteria, new ArrayList<String>());
        for (int before = -1; before != pending.size();) {
            before = pending.size();
            for (java.util.Iterator<String> it = pending.iterator(); it.hasNext();) {
                String named = it.next();
                Join join = null;
                for (int j = tables.size() - 1; j >= 0 && join == null && !tables.contains(named.toLowerCase(java.util.Locale.ROOT)); j--) {
                    join = getJoin(tables.get(j), named, Join.INNER_JOIN);
                }
                if (join != null) {
                    query.addJoin(join);
                    tables.add(named.toLowerCase(java.util.Locale.ROOT));
                }
                if (tables.contains(named.toLowerCase(java.util.Locale.ROOT))) {
                    it.remove();
                }
            }
        }
        query.setCriteria(criteria);
        return query;
    }

    private static List<String> criteriaTables(Criteria criteria, List<String> names) {
        if (criteria == null) {
            return names;
        }
        if (criteria.getLeftCriteria() != null) {
            criteriaTables(criteria.getLeftCriteria(), names);
            criteriaTables(criteria.getRightCriteria(), names);
        } else if (criteria.getColumn() != null && criteria.getColumn().getTableAlias() != null && !names.contains(criteria.getColumn().getTableAlias())) {
            names.add(criteria.getColumn().getTableAlias());
        }
        return names;
    }

    public static List getJoins(List tableNames) throws DataAccessException {
        boolean[] leftJoins = new boolean[tableNames.size()];
        java.util.Arrays.fill(leftJoins, true);
        return joins(tableNames, leftJoins);
    }

    /**
     * Each table joins the nearest table before it that it relates to; a table related to none of
     * them waits until a later table it relates to has joined (fields, criteria, then the table
     * relating both).
     */
    private static List<Join> joins(List tableNames, boolean[] leftJoins) throws DataAccessException {
        List<Join> joins = new ArrayList<Join>();
        List<String> joined = new ArrayList<String>();
        joined.add((String) tableNames.get(0));
        List<Integer> waiting = new ArrayList<Integer>();
        for (int i = 1; i < tableNames.size(); i++) {
            waiting.add(i);
            boolean progress = true;
            while (progress) {
                progress = false;
                for (java.util.Iterator<Integer> it = waiting.iterator(); it.hasNext();) {
                    int k = it.next();
                    String table = (String) tableNames.get(k);
                    Join join = null;
                    for (int j = joined.size() - 1; j >= 0 && join == null; j--) {
                        join = getJoin(joined.get(j), table, leftJoins.length > k && leftJoins[k] ? Join.LEFT_JOIN : Join.INNER_JOIN);
                    }
                    if (join != null) {
                        joins.add(join);
                        joined.add(table);
                        it.remove();
                        progress = true;
                    }
                }
            }
        }
        if (!waiting.isEmpty()) {
            String table = (String) tableNames.get(waiting.get(0));
            throw new DataAccessException("Table " + table + " is not related to any of " + joined, null, table);
        }
        return joins;
    }

    /** The join from the base table to the referenced table on the columns relating them; null when they are not related. */
    public static Join getJoin(String baseTable, String referencedTable, int joinType) {
        try {
            TableDefinition base = MetaDataUtil.getTableDefinitionByName(baseTable);
            TableDefinition ref = MetaDataUtil.getTableDefinitionByName(referencedTable);
            if (base == null || ref == null) {
                return null;
            }
            List<String> baseCols = new ArrayList<String>();
            List<String> refCols = new ArrayList<String>();
            if (!foreignKey(ref, baseTable, refCols, baseCols) && !foreignKey(base, referencedTable, baseCols, refCols)
                    && !sharedKey(base, ref, baseCols, refCols) && !sharedKey(ref, base, refCols, baseCols)) {
                return null;
            }
            return new Join(baseTable, referencedTable, baseCols.toArray(new String[0]), refCols.toArray(new String[0]), joinType);
        } catch (MetaDataException e) {
            return null;
        }
    }

    /** Fills the column pairs of a foreign key of the slave table to the master table. */
    private static boolean foreignKey(TableDefinition slave, String master, List<String> slaveCols, List<String> masterCols) {
        for (ForeignKeyDefinition fk : slave.getForeignKeyList()) {
            if (fk.getMasterTableName().equalsIgnoreCase(master)) {
                for (ForeignKeyColumnDefinition pair : fk.getForeignKeyColumns()) {
                    slaveCols.add(pair.getLocalColumnDefinition().getColumnName());
                    masterCols.add(pair.getReferencedColumnDefinition().getColumnName());
                }
                return true;
            }
        }
        return false;
    }

    /** Fills the primary key columns of the first table that the second table has too. */
    private static boolean sharedKey(TableDefinition owner, TableDefinition other, List<String> ownerCols, List<String> otherCols) {
        if (owner.getPrimaryKey() == null || owner.getTableName().equalsIgnoreCase(other.getTableName())) {
            return false;
        }
        for (String column : owner.getPrimaryKey().getColumnList()) {
            if (!other.hasColumn(column)) {
                return false;
            }
        }
        ownerCols.addAll(owner.getPrimaryKey().getColumnList());
        otherCols.addAll(owner.getPrimaryKey().getColumnList());
        return true;
    }

    /** Equality on the row's primary key, or on its set values when the table has no primary key. */
    static Criteria criteriaFor(Row row) {
        if (row == null) {
            return null;
        }
        List pk = row.getPKColumns();
        List columns = pk.isEmpty() ? row.getColumns() : pk;
        Criteria criteria = null;
        for (Object column : columns) {
            String name = (String) column;
            Object value = row.get(name);
            if (value instanceof UniqueValueHolder) {
                value = ((UniqueValueHolder) value).getValue();
            }
            if (pk.isEmpty() && value == null) {
                continue;
            }
            Criteria c = new Criteria(Column.getColumn(row.getTableName(), name), value, QueryConstants.EQUAL);
            criteria = criteria == null ? c : criteria.and(c);
        }
        return criteria;
    }
}
