/* Stand-in for the platform's persistence service: the one implementation handed out as Persistence, PersistenceLite, DBSyncPersistence and CachedPersistence. */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** Every call goes straight to the database through DataAccess; nothing is cached. */
public class PersistenceImpl implements Persistence {

    @Override
    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    @Override
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    @Override
    public DataObject get(String tableName, Object row) throws DataAccessException {
        return DataAccess.get(tableName, QueryConstructor.criteriaFor((Row) row));
    }

    @Override
    public DataObject get(java.util.List tableNames, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableNames, criteria);
    }

    @Override
    public DataObject get(java.util.List tableNames, java.util.List optionalTableNames, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableNames, optionalTableNames, criteria);
    }

    @Override
    public DataObject getForPersonality(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        for (String child : referringTables(tableName)) {
            Join join = QueryConstructor.getJoin(tableName, child, Join.LEFT_JOIN);
            if (join != null) {
                query.addJoin(join);
                query.addSelectColumn(Column.getColumn(child, "*"));
            }
        }
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }

    /** The tables with a foreign key to the table. */
    private static Set<String> referringTables(String tableName) throws DataAccessException {
        Set<String> tables = new LinkedHashSet<String>();
        Connection con = null;
        try {
            con = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
            DatabaseMetaData meta = con.getMetaData();
            ResultSet rs = meta.getExportedKeys(null, con.getSchema(), tableName.toLowerCase(Locale.ROOT));
            try {
                while (rs.next()) {
                    TableDefinition td = MetaDataUtil.getTableDefinitionByName(rs.getString("FKTABLE_NAME"));
                    for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                        if (fk.getMasterTableName().equalsIgnoreCase(tableName)) {
                            tables.add(td.getTableName());
                        }
                    }
                }
            } finally {
                rs.close();
            }
        } catch (SQLException | MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e, tableName);
        } finally {
            com.adventnet.db.api.RelationalAPI.close(con);
        }
        return tables;
    }

    @Override
    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    @Override
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    @Override
    public int add(InsertQueryImpl query) throws DataAccessException {
        return DataAccess.add(query);
    }

    @Override
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    @Override
    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    @Override
    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    @Override
    public int delete(DeleteQuery query) throws DataAccessException {
        return DataAccess.delete(query);
    }

    @Override
    public int delete(Row row) throws DataAccessException {
        return DataAccess.delete(row);
    }

    @Override
    public void createTable(String moduleName, TableDefinition definition) throws DataAccessException {
        DataAccess.createTable(moduleName, definition);
    }

    @Override
    public void alterTable(AlterTableQuery query) throws DataAccessException {
        DataAccess.alterTable(query);
    }

    @Override
    public void dropTable(String tableName) throws DataAccessException {
        DataAccess.dropTable(tableName);
    }
}
