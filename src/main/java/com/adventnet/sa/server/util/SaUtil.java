/*
 * Reads host group membership through one joined query. fetchHostDetailsDO loads HostGroup,
 * HostGroupMapping, Hosts and HostDetails rows into a single DataObject. getHostIDs filters that
 * object's HostGroupMapping rows by group ID and collects their HOSTID values, rerunning the whole
 * query on each call.
 */
package com.adventnet.sa.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;

public class SaUtil {
    public static ArrayList getHostIDs(Long gId) throws Exception {
        DataObject doo = fetchHostDetailsDO();

        // The group filter runs on the DataObject already fetched, not in the SQL.
        Iterator hgmIt = doo.getRows("HostGroupMapping", new Criteria(new Column("HostGroupMapping", "GROUPID"), gId, 0));

        ArrayList hostIDList = new ArrayList();

        Row hgmRow;
        while (hgmIt.hasNext()) {
            hgmRow = (Row) hgmIt.next();
            // Each HOSTID is cast to Long. The raw-typed list is empty when no mapping row has
            // this group ID.
            hostIDList.add(((Long) hgmRow.get("HOSTID")));
        }
        return hostIDList;
    }

    public static DataObject fetchHostDetailsDO() throws Exception {
        Table table = new Table("HostGroup");
        SelectQueryImpl sql = new SelectQueryImpl(table);

        Column colHG = new Column("HostGroup", "*");
        Column colHM = new Column("HostGroupMapping", "*");
        Column colH = new Column("Hosts", "*");
        Column colHD = new Column("HostDetails", "*");

        sql.addSelectColumn(colHG);
        sql.addSelectColumn(colHM);
        sql.addSelectColumn(colH);
        sql.addSelectColumn(colHD);

        String[] hgCols = {"ID"};
        String[] hmgCols = {"GROUPID"};
        String[] hmhCols = {"HOSTID"};
        String[] hCols = {"HOST_ID"};


        // Links HostGroup.ID to HostGroupMapping.GROUPID.
        Join j = new Join(table, new Table("HostGroupMapping"), hgCols, hmgCols, 1);
        // Links HostGroupMapping.HOSTID to Hosts.HOST_ID.
        Join j1 = new Join(new Table("HostGroupMapping"), new Table("Hosts"), hmhCols, hCols, 1);
        // Hosts and HostDetails are joined on HOST_ID on both sides.
        Join j2 = new Join(new Table("Hosts"), new Table("HostDetails"), hCols, hCols, 1);

        sql.addJoin(j);
        sql.addJoin(j1);
        sql.addJoin(j2);

        DataObject hostDO = DataAccess.get(sql);
        return hostDO;
    }
}
