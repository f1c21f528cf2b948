/*
 * User lookups that pass straight to the self-service UserUtil, plus three helpers over stored
 * data. getUserPersonal turns a JSON result into a Hashtable, getUserProps scans an
 * already-fetched DataObject of domain users, and resetAllUserDisclaimerStatus runs one bulk
 * update on ADMPUsersPersonal.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

/**
 * User utilities of the older library; directory and product user lookups are those of the
 * self-service part's UserUtil.
 */
public class UserUtil {

    public static String getSID(String domainName, String logonName) {
        return com.calvodex.adssp.server.util.UserUtil.getSID(domainName, logonName);
    }

    public static Hashtable getUserNameAndDomainName(String userName, String domainName) {
        return com.calvodex.adssp.server.util.UserUtil.getUserNameAndDomainName(userName, domainName);
    }

    public static Hashtable getUserNameAndDomainName(String userName, String domainName, String[] attributes) {
        return com.calvodex.adssp.server.util.UserUtil.getUserNameAndDomainName(userName, domainName, attributes);
    }

    public static Properties getUserObjectDetails(String loginName, String domainName, String[] attributes, boolean needDN) {
        return com.calvodex.adssp.server.util.UserUtil.getUserObjectDetails(loginName, domainName, attributes, needDN);
    }

    public static Properties getObjValList(String loginName, Properties domainDetails, ArrayList attributes) {
        return com.calvodex.adssp.server.util.UserUtil.getObjValList(loginName, domainDetails, attributes);
    }

    public static ArrayList getUserSecondaryMailIds(String samAccountName, String domainName) {
        return com.calvodex.adssp.server.util.UserUtil.getUserSecondaryMailIds(samAccountName, domainName);
    }

    /** The login's personal settings (the given ADMPUsersPersonal columns) as a table; missing ones left out. */
    public static Hashtable getUserPersonal(Long loginId, String[] elements) {
        JSONObject personal = com.calvodex.adssp.server.util.UserUtil.getUserPersonal(loginId, elements);
        Hashtable h = new Hashtable();
        // A null result is iterated as an empty set, so the caller gets an empty table rather than
        // an exception.
        for (String key : personal == null ? java.util.Collections.<String>emptySet() : personal.keySet()) {
            Object v = personal.opt(key);
            // A Hashtable cannot hold null values, so keys whose value is null or JSONObject.NULL
            // are left out of the table.
            if (v != null && v != JSONObject.NULL) {
                h.put(key, v);
            }
        }
        return h;
    }

    /**
     * The user's values from the domain users rows given: keys[i] gets the value of columns[i] of
     * the row whose SAM_ACCOUNT_NAME is the name (any case). Empty when no row matches.
     */
    public static Properties getUserProps(DataObject usersDO, String tableName, String samAccountName, String[] columns, String[] keys) throws Exception {
        Properties p = new Properties();
        // Rows are scanned in the DataObject's order; only the first row whose name matches is
        // read, because of the break below.
        for (Iterator it = usersDO.getRows(tableName); it.hasNext();) {
            Row r = (Row) it.next();
            Object sam = r.get("SAM_ACCOUNT_NAME");
            // A null samAccountName never matches, since equalsIgnoreCase(null) is false, so the
            // result is then empty.
            if (sam != null && sam.toString().equalsIgnoreCase(samAccountName)) {
                // The loop stops at the shorter of the two arrays; with three columns and two
                // keys, only the first two columns are read.
                for (int i = 0; i < columns.length && i < keys.length; i++) {
                    Object v = r.get(columns[i]);
                    // Null column values are skipped, since Properties cannot store null, so such
                    // keys are absent.
                    if (v != null) {
                        p.put(keys[i], v.toString());
                    }
                }
                break;
            }
        }
        return p;
    }

    /** Makes every user accept the disclaimer again. */
    public static void resetAllUserDisclaimerStatus() throws Exception {
        UpdateQuery query = new UpdateQueryImpl("ADMPUsersPersonal");
        query.setUpdateColumn("IS_DISCLAIMER_ACCEPTED", Boolean.FALSE);
        // Only rows now set to TRUE are changed; rows holding any other value are left as they
        // are.
        query.setCriteria(new Criteria(Column.getColumn("ADMPUsersPersonal", "IS_DISCLAIMER_ACCEPTED"), Boolean.TRUE, QueryConstants.EQUAL));
        CommonUtil.getPersistence().update(query);
    }
}
