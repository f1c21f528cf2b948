/* Stand-in for the platform's persistence service that callers look up by name. */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.UpdateQuery;

public interface Persistence extends ReadOnlyPersistence {

    DataObject add(DataObject dataObject) throws DataAccessException;

    int add(InsertQueryImpl query) throws DataAccessException;

    DataObject update(DataObject dataObject) throws DataAccessException;

    int update(UpdateQuery query) throws DataAccessException;

    int delete(Criteria criteria) throws DataAccessException;

    int delete(DeleteQuery query) throws DataAccessException;

    int delete(Row row) throws DataAccessException;

    void createTable(String moduleName, TableDefinition definition) throws DataAccessException;

    void alterTable(AlterTableQuery query) throws DataAccessException;

    void dropTable(String tableName) throws DataAccessException;
}
