/*
 * Implements DBLogClassRouter for AS400 sources by constructing a new AS400 connection, query
 * processor or query generator on every call. The given id or query goes straight to the matching
 * constructor. Nothing is cached or shared, so two calls give two separate objects.
 */
package com.calvodex.itsf.common.logcollection.dblog.dblogRoutes;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.logcollection.dblog.connection.AS400Connection;
import com.calvodex.itsf.common.logcollection.dblog.connection.Connection;
import com.calvodex.itsf.common.logcollection.dblog.mapper.DBQuery;
import com.calvodex.itsf.common.logcollection.dblog.processor.AS400QueryProcessor;
import com.calvodex.itsf.common.logcollection.dblog.processor.QueryProcessor;
import com.calvodex.itsf.common.logcollection.dblog.query.generator.AS400QueryGenerator;
import com.calvodex.itsf.common.logcollection.dblog.query.generator.QueryGenerator;

public class AS400Routing implements DBLogClassRouter {

    @Override
    public Connection getConnectionInstance(Long connectionID) {
        return new AS400Connection(connectionID);
    }

    @Override
    public QueryProcessor getProcessorInstance(Long configurationId) throws DataAccessException, BaseStatusCode {
        // The declared exceptions are whatever the AS400QueryProcessor constructor throws; nothing
        // is caught here.
        return new AS400QueryProcessor(configurationId);
    }

    @Override
    public QueryGenerator getGeneratorInstance(DBQuery dbQuery) {
        return new AS400QueryGenerator(dbQuery);
    }
}
