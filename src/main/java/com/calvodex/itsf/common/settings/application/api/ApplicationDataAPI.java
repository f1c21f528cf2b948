/*
 * Serves application data for the settings UI through a lazily created singleton and static
 * helpers. The servlet handlers set a result and status code on a ResponseBuilder, write the JSON
 * response and return null. The static helpers query configured log formats to find the hosts, or
 * the object GUIDs of those hosts, that already have a category's format, and
 * customizeAppSearchResult uses the host set to flag rows of a table search result.
 */
package com.calvodex.itsf.common.settings.application.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.itsf.common.settings.application.handler.ApplicationDataHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationDataAPI {

    private ApplicationDataAPI() {

    }

    /**
     * Same holder pattern: INSTANCE is built on the first getInstance call.
     */
    private static final class InstanceHolder {

        private static final ApplicationDataAPI INSTANCE = new ApplicationDataAPI();
    }

    private static final Logger LOGGER = Logger.getLogger(ApplicationDataAPI.class.getName());

    public static ApplicationDataAPI getInstance() {
        return ApplicationDataAPI.InstanceHolder.INSTANCE;
    }

    /**
     * Lists security add-on formats as value/title pairs taken from FORMAT_IDENTITY and
     * FORMAT_DISPLAYNAME; the array is written to the response while the method itself returns
     * null.
     */
    public JSONArray getSecurityAppTypes(HttpServletRequest req, HttpServletResponse resp) throws DataAccessException, JSONException, IOException {
        JSONArray addonTypes;
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        try {
            addonTypes = new JSONArray();
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ELALogFormatDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"));
            selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "FORMAT_DISPLAYNAME"));
            // The join pulls in ELALogFormatCategory so the criteria can filter on the category's
            // CATEGORY_NAME.
            selectQuery.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
            Criteria criteria = new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), "SECURITYAPP", 0);
            // The second condition compares FORMAT_IDENTITY with "Threat Analytics"; both
            // conditions must hold for a row to be selected.
            criteria = criteria.and(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), "Threat Analytics", 1));
            selectQuery.setCriteria(criteria);
            DataObject configDO = PersistenceHandler.getPersistence().get(selectQuery);
            String tableName = "ELALogFormatDetails";
            Row row;
            JSONObject addonObject;
            // The put sits in the loop's update clause, so each object is appended after the body
            // fills it; with no matching rows the response is an empty array.
            for (Iterator itr = configDO.getRows(tableName); itr.hasNext(); addonTypes.put(addonObject)) {
                row = (Row) itr.next();
                addonObject = new JSONObject();
                addonObject.put("value", row.get("FORMAT_IDENTITY"));
                addonObject.put("title", row.get("FORMAT_DISPLAYNAME"));
            }
            responseBuilder.setResponse(addonTypes);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        }
        catch (Exception e) {
            // Any failure, including the query, yields status 7427; the array is set on the
            // builder only once the loop finishes.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Looks up the first report ID for the request's LOG_TYPE and returns it as {"REPORT_ID": id}
     * in the response body.
     */
    public String getFirstReportURL(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        try {
            JSONObject response = new JSONObject();
            String request = req.getParameter("request");
            JSONObject reqJsonObject = new JSONObject(request);
            Long report_id = ApplicationDataHandler.getApplicationFirstReportID(reqJsonObject.getString("LOG_TYPE"));
            response.put("REPORT_ID", report_id);
            responseBuilder.setResponse(response);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        }
        catch (BaseStatusCode statusCode) {
            responseBuilder.setStatus(statusCode);
        }
        catch (Exception exp) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Sets isCheckedDisabled on each result row to whether its Hosts_HOST_ID already has the
     * format of the table's "category" configured; for example, with hosts {5, 7} a row with ID 7
     * gets true and one with ID 9 gets false. The array is changed in place and also returned.
     */
    public static JSONArray customizeAppSearchResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) {
        try {
            Set<Long> appIdSet = null;
            String category = tableRequestHandler.getString("category");
            // The set is built once, so each row needs only a hash lookup instead of a query.
            appIdSet = getHostIdsForApplications(category);
            for (int i = 0; i < resultJsonArray.length(); ++i) {
                JSONObject temp = resultJsonArray.getJSONObject(i);
                long hostId = temp.getLong("Hosts_HOST_ID");
                if (appIdSet.contains(hostId)) {
                    temp.put("isCheckedDisabled", true);
                }
                else {
                    temp.put("isCheckedDisabled", false);
                }
            }
        }
        catch (Exception e) {
            // A failure is only logged: rows already processed keep their flags, the rest stay
            // unchanged, and the array is still returned.
            ApplicationDataAPI.LOGGER.log(Level.INFO, "Exception in customizeAppSearchResult : ", e);
        }
        return resultJsonArray;
    }

    /**
     * Returns the HOST_ID of every host that has a configured log format row whose FORMAT_ID is
     * the category's format ID.
     */
    public static Set<Long> getHostIdsForApplications(String category) throws DataAccessException {
        Set<Long> hostIDs = new HashSet<Long>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
        selectQuery.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
        // category is resolved through LogFormats to its format ID, and the comparison is on that
        // ID, not on the name.
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.getFormat(category).getFormatID(), 0);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PersistenceHandler.getPersistenceLite().get(selectQuery);
        String tableName = "Hosts";
        Iterator<?> iter = dataObject.getRows(tableName);
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            hostIDs.add((Long) row.get("HOST_ID"));
        }
        return hostIDs;
    }

    /**
     * Walks from domain-map entries to hosts by NODE_INFO_ID and on to configured log formats by
     * HOST_ID, and returns the OBJECT_GUID of each entry whose host has the category's format.
     */
    public static Set<String> getObjectGuidsForApplications(String category) throws DataAccessException {
        Set<String> nodeInfoIDs = new HashSet<String>();
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ITSFNetworkNodeDomainMap"));
        selectQuery.addSelectColumn(Column.getColumn("ITSFNetworkNodeDomainMap", "OBJECT_GUID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSFNetworkNodeDomainMap", "NODE_INFO_ID"));
        selectQuery.addJoin(new Join("ITSFNetworkNodeDomainMap", "Hosts", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
        selectQuery.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 2));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.getFormat(category).getFormatID(), 0));
        DataObject dataObject = PersistenceHandler.getPersistenceLite().get(selectQuery);
        // Only rows of ITSFNetworkNodeDomainMap are read; the Hosts and ELAConfiguredLogFormats
        // joins serve only to filter.
        String tableName = "ITSFNetworkNodeDomainMap";
        Iterator<?> itr = dataObject.getRows(tableName);
        while(itr.hasNext()) {
            nodeInfoIDs.add((String)((Row) itr.next()).get("OBJECT_GUID"));
        }
        return nodeInfoIDs;
    }
    
}
