/* Stand-in for the platform's read-only persistence service. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;

public interface ReadOnlyPersistence {

    DataObject get(SelectQuery query) throws DataAccessException;

    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    /**
     * The rows of the table equal by key to the given Row. The parameter is typed Object so that
     * a call with a null second argument picks get(String, Criteria).
     */
    DataObject get(String tableName, Object row) throws DataAccessException;

    DataObject get(List tableNames, Criteria criteria) throws DataAccessException;

    DataObject get(List tableNames, List optionalTableNames, Criteria criteria) throws DataAccessException;

    /** The rows of the table and of the tables whose rows refer to them. */
    DataObject getForPersonality(String tableName, Criteria criteria) throws DataAccessException;

    DataObject constructDataObject() throws DataAccessException;
}
