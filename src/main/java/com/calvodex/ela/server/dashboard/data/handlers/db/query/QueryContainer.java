package com.calvodex.ela.server.dashboard.data.handlers.db.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.base.BaseQueryHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches one handler instance per query id for the life of the class, so every later call for that
 * id reuses the same object.
 */
public class QueryContainer {

    private static Map<Long, BaseQueryHandler> queryContainerCache = new HashMap<>();

    /**
     * Gets instance of QueryHandlers
     *
     * @param queryId - Unique Id of the query handler as in DashboardDBQueries table.
     * @return returns the cached query handler if present. If not gets it from db, caches it and returns it.
     * @throws IllegalArgumentException - if the handler class cannot be fetched from db or instantiated.
     */
    public static BaseQueryHandler getInstance(Long queryId) {
        // If getFromDB throws, computeIfAbsent stores nothing, so a failing id is looked up in the
        // database again on the next call.
        return queryContainerCache.computeIfAbsent(queryId, QueryContainer::getFromDB);
    }


    /**
     * Loads the handler class named in QUERY_HANDLER_CLASS reflectively. It needs a public no-arg
     * constructor and must extend BaseQueryHandler.
     */
    private static BaseQueryHandler getFromDB(Long queryId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("DashboardDBQueries", "QUERY_ID"), queryId, 0);
            DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get("DashboardDBQueries", criteria);
            String queryHandlerClass = (String) dataObject.getFirstValue("DashboardDBQueries", "QUERY_HANDLER_CLASS");
            return (BaseQueryHandler) Class.forName(queryHandlerClass).getConstructor().newInstance();
        } catch (Exception e) {
            // Any failure is reported as the same IllegalArgumentException: a missing row, an
            // unknown class, a failed constructor or a failed cast. The stack trace printed here
            // is the only record of which one it was.
            e.printStackTrace();
            throw new IllegalArgumentException("Invalid queryId/Handler not defined");
        }
    }

}
