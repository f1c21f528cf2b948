/*
 * Tells whether the account named admin still has the password admin. It follows the login to its
 * account and stored password row, hashes the text admin with that row's salt and algorithm, and
 * compares the result with the stored hash.
 */
package com.calvodex.rmp.common;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

public class LoginAction {

    private static final String DEFAULT_ADMIN = "admin";

    /**
     * True while the built-in admin account still signs in with its initial password.
     */
    public static boolean checkIsDefaultPassword() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            // These are inner joins, so a login that lacks an account or password row yields no
            // rows and the check answers false.
            query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AaaAccPassword", "AaaPassword", new String[] {"PASSWORD_ID"}, new String[] {"PASSWORD_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("AaaPassword", "*"));
            query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), DEFAULT_ADMIN, QueryConstants.EQUAL, false));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (dataObject.isEmpty()) {
                return false;
            }
            // Only the first password row is compared when several are joined.
            Row password = dataObject.getFirstRow("AaaPassword");
            String hash = AuthUtil.getEncryptedPassword(DEFAULT_ADMIN, (String) password.get("SALT"), (String) password.get("ALGORITHM"));
            return hash.equals(password.get("PASSWORD"));
        } catch (Exception e) {
            // Any failure in the query or the hashing is logged and reported as not default, so
            // callers never see an exception.
            LogWriter.general.severe("Exception in LoginAction.checkIsDefaultPassword: " + LogWriter.getStackTrace(e));
            return false;
        }
    }
}
