/*
 * Builds the MySQL servers table. Each server row is joined through its configured log format to
 * the host it runs on and to its scheduled task. Rows are restricted to the devices and
 * applications the user may see, and each row is then enriched with a status per log type.
 * getDefaultSelectQuery supplies the joins, and getDefaultCriteria combines a session-derived
 * device restriction with an optional APP_ID filter. customizeSearchResults rewrites the rows,
 * then calls MySQLUtil once for the log details of every server on the page.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.mysql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.application.mysqlserver.constants.MySQLLogType;
import com.calvodex.ela.server.application.mysqlserver.util.MySQLUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MySQLServersTableModel extends BaseClientDBTableModel
{
    private static final Logger LOGGER = Logger.getLogger(MySQLServersTableModel.class.getName());

    @Override
    public SelectQuery getDefaultSelectQuery()
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MySQLServers"));

        // Each server's APP_ID is linked to a configured log format, whose DEVICE_ID then links to
        // Hosts; the criteria, search and sort columns below depend on these two joins.
        selectQuery.addJoin(new Join("MySQLServers", "ELAConfiguredLogFormats", new String[]{"APP_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 2));
        // Task_Input is joined with a different join type from the two above; the
        // Task_Input_SCHEDULE_TIME field that customizeSearchResults may remove comes from this
        // table.
        selectQuery.addJoin(new Join("MySQLServers", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));

        selectQuery.addSelectColumn(Column.getColumn("MySQLServers", "SERVER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MySQLServers", "PORT"));
        selectQuery.addSelectColumn(Column.getColumn("MySQLServers", "MONITORING_INTERVAL"));
        selectQuery.addSelectColumn(Column.getColumn("MySQLServers", "LAST_COLLECTION_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("MySQLServers", "LAST_MSG_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_IPADDRESS"));

        return selectQuery;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode
    {
        // DISPLAY_NAME is not among the selected columns, but it is reachable through the Hosts
        // join, so sorting and searching by host name still work.
        return new SortColumn("Hosts", "DISPLAY_NAME", true);
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode
    {
        return Column.getColumn("Hosts", "DISPLAY_NAME");
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode
    {
        Criteria criteria = null;

        // On a distributed non-admin server with an adminServerAccessMap session attribute, a
        // HOSTID set in the session access map takes precedence and restricts rows even for
        // full-access users. In every other case rows are restricted to getAllAllowedDevices only
        // when the user lacks full data access, and criteria stays null otherwise.
        if (ServerDetailsBean.getInstance().isDistributedSetup() && !ServerDetailsBean.getInstance().isAdminServer())
        {
            // Only the presence of this attribute is checked; its value is not used further.
            String adminServerID = (String) elarequestHandler.getSessionAttribute("adminServerAccessMap");

            if (adminServerID != null)
            {
                Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(elarequestHandler.getSession());
                Object checkThis = accessMap != null ? accessMap.get("HOSTID") : null;

                if (checkThis instanceof Set)
                {
                    Set<Object> allowedDevice = DelegationUtil.getResolvedDeviceList((Set) checkThis, elarequestHandler);
                    criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), allowedDevice.toArray(new Object[allowedDevice.size()]), 8);
                }
                else if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler))
                {
                    Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
                    criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), allowedDevices.toArray(), 8);
                }
            }
            else if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler))
            {
                Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
                criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), allowedDevices.toArray(), 8);
            }
        }
        else if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler))
        {
            Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
            criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), allowedDevices.toArray(), 8);
        }

        // filter instances by applications
        if (requestHandler.containsParameter("APP_ID"))
        {
            try
            {
                // APP_ID is read as a JSON array string; for example, [3,7] becomes Long[]{3, 7}
                // and keeps only servers whose log format id is one of those values.
                JSONArray apps = new JSONArray(requestHandler.getString("APP_ID"));
                Long[] appArray = JSONUtil.toLongArray(apps);

                if (criteria == null)
                {
                    criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), appArray, 8);
                }
                else
                {
                    // When a device restriction exists, both conditions must hold: a server must
                    // be on an allowed device and belong to a requested application.
                    criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), appArray, 8));
                }
            }
            catch (Exception e)
            {
                // A malformed APP_ID, or ids that cannot be converted to longs, fail the whole
                // request with status 7427 instead of being ignored.
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
        }

        return criteria;
    }

    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode
    {
        // A null array skips all processing and is returned as is.
        if (resultJsonArray != null)
        {
            try
            {
                // this map exists to retain the order of the Json array obj
                Map<Long, JSONObject> servers = new LinkedHashMap<>();

                for (int i = 0; i < resultJsonArray.length(); i++)
                {
                    try
                    {
                        JSONObject server = resultJsonArray.getJSONObject(i);
                        // A row lacking SERVER_ID or LAST_COLLECTION_STATUS, or holding a
                        // non-numeric value there, throws here and never reaches the map, so it is
                        // missing from the rebuilt result.
                        Long serverId = server.getLong("MySQLServers_SERVER_ID");
                        Long status = server.getLong("MySQLServers_LAST_COLLECTION_STATUS");

                        // a collection status of 0 shows the row as disabled
                        if (status == 0)
                        {
                            server.put("disabledRow", true);
                            server.remove("Task_Input_SCHEDULE_TIME");
                        }

                        // A null monitoring interval removes both the last message time and the
                        // schedule time, independently of the status check above.
                        if (server.isNull("MySQLServers_MONITORING_INTERVAL"))
                        {
                            server.remove("MySQLServers_LAST_MSG_TIME");
                            server.remove("Task_Input_SCHEDULE_TIME");
                        }

                        // Two rows with the same server id keep the first row's position but the
                        // later row's content, because putting an existing LinkedHashMap key again
                        // does not change its order.
                        servers.put(serverId, server);
                    }
                    catch (Exception e)
                    {
                        LOGGER.log(Level.FINER, "Exception {0} while processing table rows", e);
                    }
                }

                //Fetch the log details of each server
                Map<Long, Set<Row>> logDetails = MySQLUtil.getLogDetails(servers.keySet());

                // The log details come from one batched lookup over every server id on the page,
                // and each server's log rows are then folded into its JSON object.
                servers.forEach((serverId, server) ->
                {
                    Set<Row> logs = logDetails.get(serverId);

                    logs.forEach(row -> {
                        try
                        {
                            // The LOG_TYPE cell is cast to Integer; a log row whose type cannot be
                            // cast or mapped is skipped by the empty catch, leaving that status
                            // key unset.
                            Integer type = (Integer) row.get("LOG_TYPE");
                            // Each log type adds one key formed from MySQLLogType.getLogType plus
                            // _STATUS, so a server with two log rows of different types gets two
                            // status keys, and a repeated type keeps the last STATUS.
                            server.put(MySQLLogType.getLogType(type) + "_STATUS", row.get("STATUS"));
                        }
                        catch (Exception e)
                        {
                        }
                    });
                });

                JSONArray result = new JSONArray();

                // The result is rebuilt from the map values, keeping the first-seen row order.
                servers.values().forEach(result::put);

                return result;
            }
            catch (Exception e)
            {
                // If anything outside the per-row handling fails, the original array is returned;
                // its row objects may already carry the edits above, because org.json's
                // getJSONObject returns the stored objects rather than copies.
                LOGGER.log(Level.FINE, "Exception while customizing search results");
            }
        }

        return resultJsonArray;
    }
}
