/*
 * Factory contract that each database type implements to supply its own connection, query
 * processor and query generator, built from a connection id, a configuration id and a DBQuery
 * respectively. Only the processor method may throw checked exceptions.
 */
package com.calvodex.itsf.common.logcollection.dblog.dblogRoutes;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.logcollection.dblog.connection.Connection;
import com.calvodex.itsf.common.logcollection.dblog.mapper.DBQuery;
import com.calvodex.itsf.common.logcollection.dblog.processor.QueryProcessor;
import com.calvodex.itsf.common.logcollection.dblog.query.generator.QueryGenerator;

public interface DBLogClassRouter {

    Connection getConnectionInstance(Long connectionID);
    QueryProcessor getProcessorInstance(Long configurationId) throws DataAccessException, BaseStatusCode;
    QueryGenerator getGeneratorInstance(DBQuery dbQuery);

}
