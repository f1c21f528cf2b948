/*
 * Matches an incoming request to a configured audit operation and returns that operation as JSON
 * for TechnicianAuditFilter. getAuditOperation strips the context path, queries operations by
 * exact REQUEST_URL and filters them by method. It then attaches child rows that getRows fetches
 * by the operation's OPERATION_ID. Any read failure is logged and treated the same as an unaudited
 * request.
 */
package com.calvodex.ads.fw.common.technicianaudit.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the audited operation a request performs: the ADSTechnicianAuditOperations row whose
 * REQUEST_URL is the request's path (below the context) and whose HTTP_METHOD, when set, is the
 * request's, with its parameters (ADSTechnicianAuditOperationParams) and the statuses it reports
 * (ADSTechnicianAuditOperationStatus).
 */
public class RequestParserUtils {

    private static final Logger LOGGER = Logger.getLogger(RequestParserUtils.class.getName());

    private RequestParserUtils() {
    }

    /**
     * OPERATION_ID, OPERATION_NAME, MODULE_NAME, ACTION_TYPE, MESSAGE, OPERATION_HANDLER, PARAMS
     * (PARAM_NAME, DISPLAY_NAME, VALUE_HANDLER) and STATUS (STATUS_CODE, STATUS); null when the
     * request is not audited.
     */
    public static JSONObject getAuditOperation(HttpServletRequest request) {
        // getRequestURI includes the context path and excludes the query string, so only the
        // context has to be removed before the exact URL comparison.
        String path = request.getRequestURI();
        String context = request.getContextPath();
        if (path == null) {
            return null;
        }
        // Example: context /app and URI /app/api/users become /api/users. A root context, which is
        // empty, or a URI outside the context keeps the full path.
        if (context != null && !context.isEmpty() && path.startsWith(context)) {
            path = path.substring(context.length());
        }
        try {
            DataObject operations = DBHandler.getPersistenceObject().get("ADSTechnicianAuditOperations",
                    new Criteria(Column.getColumn("ADSTechnicianAuditOperations", "REQUEST_URL"), path, QueryConstants.EQUAL));
            // When several rows share one URL, the first one in iteration order whose method fits
            // is returned.
            for (Iterator<?> rows = operations.getRows("ADSTechnicianAuditOperations"); rows.hasNext();) {
                Row row = (Row) rows.next();
                String method = (String) row.get("HTTP_METHOD");
                // A null HTTP_METHOD accepts every request method.
                if (method != null && !method.equalsIgnoreCase(request.getMethod())) {
                    continue;
                }
                JSONObject operation = new JSONObject();
                for (Object column : row.getColumns()) {
                    Object value = row.get((String) column);
                    // Null columns are skipped, so later optString lookups such as
                    // OPERATION_HANDLER fall back to their defaults.
                    if (value != null) {
                        operation.put((String) column, value);
                    }
                }
                // Each matched request costs two more queries, one per child table.
                operation.put("PARAMS", getRows("ADSTechnicianAuditOperationParams", row.get("OPERATION_ID")));
                operation.put("STATUS", getRows("ADSTechnicianAuditOperationStatus", row.get("OPERATION_ID")));
                return operation;
            }
        } catch (Exception e) {
            // A lookup failure is logged and the request goes unaudited instead of failing.
            LOGGER.log(Level.WARNING, "Audit operation of " + path + " not readable", e);
        }
        return null;
    }

    /**
     * Copies every non-null column of each row with the given OPERATION_ID. An operation with no
     * rows yields an empty array, not null.
     */
    private static JSONArray getRows(String table, Object operationId) throws Exception {
        JSONArray array = new JSONArray();
        DataObject dataObject = DBHandler.getPersistenceObject().get(table, new Criteria(Column.getColumn(table, "OPERATION_ID"), operationId, QueryConstants.EQUAL));
        for (Iterator<?> rows = dataObject.getRows(table); rows.hasNext();) {
            Row row = (Row) rows.next();
            JSONObject json = new JSONObject();
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                if (value != null) {
                    json.put((String) column, value);
                }
            }
            array.put(json);
        }
        return array;
    }
}
