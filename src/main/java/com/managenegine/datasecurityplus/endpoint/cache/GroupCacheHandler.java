/*
 * Reads endpoint group data from persistence on every call and keeps nothing in memory between
 * calls. It answers two questions: whether a group is made of OUs, and which OU ids belong to a
 * group. Both methods query by GROUP_ID with an equality criteria.
 */
package com.managenegine.datasecurityplus.endpoint.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.HashSet;
import java.util.Iterator;

/**
 * The endpoint groups made of OUs, and their OUs (DspEndpointGroups.IS_OU_GROUP,
 * DspEndpointGroupOUs).
 */
public class GroupCacheHandler {

    public static boolean isOUGroup(Long groupId) throws Exception {
        Row row = CommonUtil.getPersistence().get("DspEndpointGroups", new Criteria(Column.getColumn("DspEndpointGroups", "GROUP_ID"), groupId, QueryConstants.EQUAL)).getRow("DspEndpointGroups");
        // A missing group row, or an IS_OU_GROUP that is null or false, gives false.
        return row != null && Boolean.TRUE.equals(row.get("IS_OU_GROUP"));
    }

    public static HashSet<Long> getOUIdListForGroup(Long groupId) throws Exception {
        HashSet<Long> ouIds = new HashSet<Long>();
        Iterator<?> rows = CommonUtil.getPersistence().get("DspEndpointGroupOUs", new Criteria(Column.getColumn("DspEndpointGroupOUs", "GROUP_ID"), groupId, QueryConstants.EQUAL)).getRows("DspEndpointGroupOUs");
        while (rows.hasNext()) {
            // The result is a set, so an OU listed twice for the group counts once; a group with
            // no OU rows gives an empty set.
            ouIds.add((Long) ((Row) rows.next()).get("OU_ID"));
        }
        return ouIds;
    }
}
