/*
 * Serves a table of hosts that have application log formats configured, limited to the application
 * categories. getDefaultSelectQuery builds the joined query, and getDefaultCriteria and
 * getFilterCriteria narrow it from request parameters, with the application util adapter adding
 * its own criteria on top. After the search, customizeSearchResults copies audit times out of a
 * nested view-report object and, for autocomplete requests, keeps one row per host ID.
 * postSearchAction resets the offset and may set a custom total count when specific format
 * configurations are requested.
 */
package com.calvodex.itsf.common.settings.application.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;
import com.calvodex.itsf.common.provider.ImplProvider;

import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationLogSourceTableModel extends ClientTableDBModel {
    private static final Logger LOGGER = Logger.getLogger(ApplicationLogSourceTableModel.class.getName());

    /**
     * Category names accepted by the baseline filter; rows whose format category is anything else
     * are left out.
     */
    private static final String[] CATEGORY_NAME = new String[]{ "APPLICATION", "ME_APPLICATION" };

    /**
     * Starts from the configured-formats table and joins out to the host, its details, the format
     * and its category, and the host's groups. A host with several formats or group mappings
     * yields several rows, which is why autocomplete results are reduced per host later.
     * Hosts_HOST_ID is the key customizeSearchResults reads.
     */
    public SelectQuery getDefaultSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{ "HOST_ID" }, 1));
        selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{ "HOST_ID" }, 1));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{ "FORMAT_ID" }, 1));
        selectQuery.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{ "CATEGORY_ID" }, 1));
        selectQuery.addJoin(new Join("Hosts", "HostGroupMapping", new String[]{"HOST_ID"}, new String[]{"HOSTID"}, 1));
        selectQuery.addJoin(new Join("HostGroupMapping", "HostGroup", new String[]{"GROUPID"}, new String[]{"ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "TYPE", "HOSTDETAILS_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "Hosts_HOST_ID"));
        return selectQuery;
    }

    protected Criteria getDefaultCriteria(ClientRequestHandler clientrequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        Criteria criteria = null;
        if (requestHandler.containsParameter("FORMAT_CONFIG_ID")) {
            JSONArray formatConfigId = requestHandler.getJSONArray("FORMAT_CONFIG_ID");
            // Repeated IDs in the request array are dropped before the criteria is built; without
            // the parameter the criteria stays null and the adapter below receives null.
            HashSet<Object> set = new HashSet<Object>(formatConfigId.toList());
            criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), set.toArray(new Object[set.size()]), 8);
        }
        criteria = ImplProvider.getApplicationUtilAdapter().getAppCriteria(clientrequestHandler, requestHandler, criteria);
        return criteria;
    }

    protected Criteria getFilterCriteria(ClientRequestHandler clientrequestHandler, ClientTableDBRequestHandler requestHandler) {
        // Baseline applied to every request: only the two application categories, with the
        // "ibm_as400" format excluded through LogFormatHandler.
        Criteria criteria = new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), CATEGORY_NAME, 8);
        criteria = criteria.and(LogFormatHandler.getAppExcludeCriteria(new String[]{"ibm_as400"}));
        if (requestHandler.containsParameter("FILTER_ID")) {
            JSONObject filters = (JSONObject) requestHandler.getOptObject("FILTER_ID", null);
            if (filters != null) {
                // Each call folds one filter key onto the criteria built so far, TYPE against the
                // format ID and DEVICE_GROUPS against the group ID.
                criteria = addFilterCriteria(filters, "TYPE", "ELALogFormatDetails", "FORMAT_ID", criteria);
                criteria = addFilterCriteria(filters, "DEVICE_GROUPS", "HostGroupMapping", "GROUPID", criteria);
            }
        }
        return criteria;
    }

    public JSONArray customizeSearchResults(ClientRequestHandler clientrequestHandler, BaseClientTableRequestHandler requestHandler,JSONArray resultJsonArray) throws BaseStatusCode
    {
        int length = resultJsonArray.length();
        try {
            HashSet<Object> sets = new HashSet<Object>();
            JSONArray uniqueJsonArray = new JSONArray();
            for (int index = 0; index < length; index++) {
                JSONObject object = resultJsonArray.getJSONObject(index);
                Long hostId = object.getLong("Hosts_HOST_ID");
                // Audit times are copied only when the view-report object exists and its
                // "response" holds AUDIT_DETAILS. A missing START_TIME, IMPORTED_TIME or END_TIME
                // is stored as null.
                JSONObject viewReport = object.isNull("ImportedAppLogs_VIEW_REPORTS") ? null : object.getJSONObject("ImportedAppLogs_VIEW_REPORTS");
                if(viewReport != null && viewReport.getJSONObject("response").has("AUDIT_DETAILS")) {
                    JSONObject auditDetails = object.getJSONObject("ImportedAppLogs_VIEW_REPORTS").getJSONObject("response").getJSONObject("AUDIT_DETAILS");
                    object.put("ImportedAppLogs_START_TIME", auditDetails.optString("START_TIME", null));
                    object.put("ImportedAppLogs_IMPORTED_TIME", auditDetails.optString("IMPORTED_TIME", null));
                    object.put("ImportedAppLogs_END_TIME", auditDetails.optString("END_TIME", null));
                }
                // HashSet.add returns false for a host ID already seen, so only the first row per
                // host enters uniqueJsonArray; host IDs 7, 7, 9 give two rows.
                if (sets.add(hostId)) {
                    uniqueJsonArray.put(object);
                }
            }
            // The reduced array replaces the result only for autocomplete requests with at least
            // one row; other requests keep every row, with the audit times already copied in.
            if (requestHandler.containsParameter("IS_AUTOCOMPLETE") && requestHandler.getBoolean("IS_AUTOCOMPLETE") && uniqueJsonArray.length() > 0) {
                resultJsonArray = uniqueJsonArray;
            }
        } catch (Exception exp) {
            // A failure, such as a row without Hosts_HOST_ID, ends the loop and the unreduced
            // array is returned, with earlier rows already changed.
            LOGGER.log(Level.INFO, "Exception occurred in customizeSearchResults : ", exp);
        }
        return resultJsonArray;
    }
    
    protected Column getDefaultSearchColumn(ClientRequestHandler clientrequestHandler, ClientTableDBRequestHandler requestHandler) {
        return Column.getColumn("Hosts", "HOST_NAME");
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientrequestHandler, ClientTableDBRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("Hosts", "HOST_NAME"), true);
    }

    protected void postSearchAction(final ClientRequestHandler clientRequestHandler, final ClientTableDBRequestHandler emberTableRequestHandler, final ClientTableDBDataAdapter emberTableAdapter, final ResponseBuilder responseBuilder) {
        try {
            if (emberTableRequestHandler.containsParameter("FORMAT_CONFIG_ID")) {
                // The offset is reset to zero for requests naming format configurations, and the
                // adapter's total count is put on the response only when GET_TOTAL_COUNT is true.
                emberTableRequestHandler.setOffset(0);
                if (emberTableRequestHandler.getOptBoolean("GET_TOTAL_COUNT")) {
                    responseBuilder.setCustomTotalCount(emberTableAdapter.getTotalCount());
                }
            }
        }
        catch (final JSONException e) {
            ApplicationLogSourceTableModel.LOGGER.log(Level.SEVERE, "Exeception occured while applying postAction", e);
        }
    }   
}
