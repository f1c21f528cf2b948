package com.adventnet.sym.adsm.common.server.mailalias;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;

/**
 * Group subscription (mail alias) settings of users.
 */
public class GSConfigHandler {

    /** Removes the users' (by object GUID) group subscriptions. */
    public static void deleteFromGSUsersTable(ArrayList userGuids) throws Exception {
        if (userGuids == null || userGuids.isEmpty()) {
            return;
        }
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("SSPGroupSubscriptions", "OBJECT_GUID"), userGuids.toArray(), QueryConstants.IN));
    }
}
