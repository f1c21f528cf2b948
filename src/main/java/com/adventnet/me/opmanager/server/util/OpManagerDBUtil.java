package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Database helpers of the network monitoring part.
 */
public class OpManagerDBUtil {

    private static final Logger LOGGER = Logger.getLogger(OpManagerDBUtil.class.getName());

    private static final OpManagerDBUtil INSTANCE = new OpManagerDBUtil();

    public static OpManagerDBUtil getInstance() {
        return INSTANCE;
    }

    /**
     * For a user who sees only business views, a join that keeps the rows whose COLUMN names a
     * device of the user's business views; an empty text for a user who sees all devices. The
     * join goes after the query's other joins and before its WHERE. The user name must be a
     * login name of the product. When the user's views cannot be read, the join keeps no row.
     */
    public String getQueryFilterIfBVUser(String column, String userName) {
        long loginId = -1;
        try {
            DataObject login = PersistenceDBUtil.getPersistence().get("AaaLogin",
                    new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL));
            if (login.isEmpty()) {
                return "";
            }
            loginId = ((Number) login.getFirstValue("AaaLogin", "LOGIN_ID")).longValue();
            DataObject views = PersistenceDBUtil.getPersistence().get("USERTOBUSINESSVIEWMAPPINGS",
                    new Criteria(Column.getColumn("USERTOBUSINESSVIEWMAPPINGS", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            if (views.isEmpty()) {
                return "";
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Business views of " + userName + " could not be read", e);
        }
        return " inner join (select distinct GroupTable.MEMBERNAME from GroupTable inner join BusinessViewDetails on "
                + "GroupTable.NAME = BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID = "
                + "USERTOBUSINESSVIEWMAPPINGS.BV_ID where USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID = " + loginId
                + ") BVMEMBERS on BVMEMBERS.MEMBERNAME = " + column + " ";
    }
}
