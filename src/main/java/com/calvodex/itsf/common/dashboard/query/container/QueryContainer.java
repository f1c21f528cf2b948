/*
 * Turns a dashboard query id into a fresh query handler. The DashboardDBQueries row for the id
 * supplies a class name in QUERY_HANDLER_CLASS, which is loaded and built through its public
 * no-argument constructor. Every failure along the way reaches callers only as a BaseStatusCode.
 */
package com.calvodex.itsf.common.dashboard.query.container;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.dashboard.query.handler.base.BaseQueryHandler;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains methods to get query handler by query id.
 */
public class QueryContainer {

    private static final Logger LOGGER = Logger.getLogger(QueryContainer.class.getName());


    /**
     * This method return instance of a query handler
     *
     * @param queryId
     * @return BaseQueryHandler
     * @throws BaseStatusCode
     */
    public static BaseQueryHandler getInstance(final Long queryId) throws BaseStatusCode {
        return getFromDB(queryId);
    }


    private static BaseQueryHandler getFromDB(Long queryId) throws BaseStatusCode {
        try {
            Criteria criteria = new Criteria(Column.getColumn("DashboardDBQueries", "QUERY_ID"), queryId, 0);
            DataObject dataObject = PersistenceHandler.getPersistenceLite().get("DashboardDBQueries", criteria);
            String queryHandlerClass = (String) dataObject.getFirstValue("DashboardDBQueries", "QUERY_HANDLER_CLASS");
            // A new handler is built on every call. A class that is absent, lacks a public
            // no-argument constructor or is not a BaseQueryHandler fails here and goes to the
            // catch.
            return (BaseQueryHandler) Class.forName(queryHandlerClass).getConstructor().newInstance();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting query handler - {0}", e);
            // The caught exception is not attached, so callers see only this status code.
            throw BaseStatusCode.getBaseStatusCode(7427);  // No I18N
        }
    }

}
