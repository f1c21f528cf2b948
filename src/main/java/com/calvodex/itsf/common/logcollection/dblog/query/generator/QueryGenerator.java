/*
 * Builds a SELECT statement from configured parts; only getSelectQuery takes the configuration,
 * the part builders take none.
 */
package com.calvodex.itsf.common.logcollection.dblog.query.generator;

import com.calvodex.itsf.common.logcollection.dblog.configuration.DBLogConfiguration;

public interface QueryGenerator {

    String getSelectQuery(DBLogConfiguration configuration);

    String getSelectColumnString();

    String getIncrementers();

    String getSelectTableString();

    String getTableJoins();
}
