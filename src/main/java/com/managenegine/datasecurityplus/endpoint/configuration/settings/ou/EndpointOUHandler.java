package com.managenegine.datasecurityplus.endpoint.configuration.settings.ou;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.HashSet;
import java.util.Iterator;

/**
 * The OUs taken by the endpoint groups (DspEndpointGroupOUs: GROUP_ID, OU_ID).
 */
public class EndpointOUHandler {

    private static final String TABLE = "DspEndpointGroupOUs";
    private static volatile EndpointOUHandler instance;

    public static EndpointOUHandler getInstance() {
        if (instance == null) {
            synchronized (EndpointOUHandler.class) {
                if (instance == null) {
                    instance = new EndpointOUHandler();
                }
            }
        }
        return instance;
    }

    /**
     * The OUs that a group cannot take: with forNewGroup, those of every group; otherwise those of
     * the groups other than groupId.
     */
    public HashSet<Long> getOUIdsForGroup(Long groupId, boolean forNewGroup) throws Exception {
        Criteria criteria = forNewGroup || groupId == null ? null : new Criteria(Column.getColumn(TABLE, "GROUP_ID"), groupId, QueryConstants.NOT_EQUAL);
        HashSet<Long> ouIds = new HashSet<Long>();
        Iterator<?> rows = CommonUtil.getPersistence().get(TABLE, criteria).getRows(TABLE);
        while (rows.hasNext()) {
            ouIds.add((Long) ((Row) rows.next()).get("OU_ID"));
        }
        return ouIds;
    }
}
