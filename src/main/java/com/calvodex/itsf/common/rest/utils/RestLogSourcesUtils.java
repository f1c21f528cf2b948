/*
 * Reads one page of hosts with their group and returns them as JSON together with the total count.
 * getQuery builds the join from hosts through the group mapping to group names. getLogSources adds
 * paging and sorting, runs it once, and then looks up each host's group ID and group name in the
 * same fetched data object rather than running another query per host.
 */
package com.calvodex.itsf.common.rest.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestLogSourcesUtils {


    /**
     * Builds a fresh query on each call, so the paged query and the count query do not share range
     * or sort settings.
     */
    private static SelectQuery getQuery(){
        SelectQuery query = new SelectQueryImpl(Table.getTable("Hosts"));

        // Hosts.HOST_ID joins HostGroupMapping.HOSTID, and the next join links
        // HostGroupMapping.GROUPID to HostGroup.ID.
        query.addJoin(new Join("Hosts", "HostGroupMapping",  new String[] {"HOST_ID"}, new String[] {"HOSTID"},  2));
        query.addJoin(new Join("HostGroupMapping", "HostGroup",  new String[] {"GROUPID"}, new String[] {"ID"},  2));

        query.addSelectColumns(DBUtil.getSelectColumnListWithAlias("Hosts", new String[]{"HOST_ID", "HOST_NAME", "HOST_IPADDRESS"}));
        query.addSelectColumn(Column.getColumn("HostGroupMapping", "*"));
        query.addSelectColumns(DBUtil.getSelectColumnListWithAlias("HostGroup", new String[]{"ID", "NAME"}));
        return query;
    }

    public static JSONObject getLogSources(int from, int limit) throws Exception{
        JSONObject responseJSON = new JSONObject();

        /*
         * Query to get the log sources
         */

        JSONArray devicesList = new JSONArray();
        SelectQuery query = getQuery();
        // The caller's from value is the range start and limit is the row count, so from=1, to=10
        // in the handler becomes Range(1, 10).
        query.setRange(new Range(from, limit));
        // Sorting on HOST_ID keeps successive pages in one order, so a page does not repeat or
        // skip hosts.
        query.addSortColumn(new SortColumn("Hosts", "HOST_ID",true));
        DataObject dataObject = PersistenceHandler.getPersistence().get(query);

        if (!dataObject.isEmpty()){
            Iterator rows = dataObject.getRows("Hosts");
            while (rows.hasNext()){
                Row row = (Row) rows.next();

                // Unboxed straight to a primitive, so a null HOST_ID would throw and fail the
                // request.
                long hostID = (Long) row.get("HOST_ID");
                JSONObject json = new JSONObject();
                json.put("name", row.get("HOST_NAME"));
                json.put("ip_address", row.get("HOST_IPADDRESS"));
                json.put("host_id", hostID);
                // Finds this host's mapping row within the data object already fetched, with no
                // extra database call.
                Criteria criteria1 = new Criteria(Column.getColumn("HostGroupMapping", "HOSTID"), Long.valueOf(hostID), 0);
                long groupID = (Long) dataObject.getValue("HostGroupMapping", "GROUPID", criteria1);
                json.put("group_id", groupID);
                // The group ID found in the mapping selects the group row that supplies the group
                // name.
                Criteria criteria2 = new Criteria(Column.getColumn("HostGroup", "ID"), Long.valueOf(groupID), 0);
                String group = dataObject.getValue("HostGroup", "NAME", criteria2).toString();
                json.put("group", group);
                devicesList.put(json);
            }
            // Counts over a new query with no range, so total_devices is the full total for paging
            // and not just this page's size.
            long size = DBUtilHandler.getTotalCount(getQuery());
            responseJSON.put("total_devices", size);
            responseJSON.put("devices", devicesList);
        } else {
            // With no rows, the response has only total_devices of 0 and no devices key.
            responseJSON.put("total_devices", 0);
        }

        return responseJSON;
    }
}
