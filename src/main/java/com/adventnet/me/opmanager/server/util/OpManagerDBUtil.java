package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;

/**
 * Database helpers of the network monitoring part.
 */
public class OpManagerDBUtil {

    private static final OpManagerDBUtil INSTANCE = new OpManagerDBUtil();

    public static OpManagerDBUtil getInstance() {
        return INSTANCE;
    }

    /**
     * For a user who sees only business views, " where COLUMN IN (the devices of the user's
     * business views)"; an empty text for a user who sees all devices. The user name must be a
     * login name of the product.
     */
    public String getQueryFilterIfBVUser(String column, String userName) throws Exception {
        DataObject login = PersistenceDBUtil.getPersistence().get("AaaLogin",
                new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL));
        if (login.isEmpty()) {
            return "";
        }
        Object loginId = login.getFirstValue("AaaLogin", "LOGIN_ID");
        DataObject views = PersistenceDBUtil.getPersistence().get("USERTOBUSINESSVIEWMAPPINGS",
                new Criteria(Column.getColumn("USERTOBUSINESSVIEWMAPPINGS", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        if (views.isEmpty()) {
            return "";
        }
        return " where " + column + " IN (select TopoObject.NAME from TopoObject inner join BusinessViewDetails on TopoObject.NAME = "
                + "BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID = "
                + "USERTOBUSINESSVIEWMAPPINGS.BV_ID where USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID = " + ((Number) loginId).longValue() + ")";
    }
}
