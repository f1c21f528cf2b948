/*
 * Counts a domain user's active product sessions by joining the login, account and session tables
 * in one query.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.Iterator;

/**
 * Product login sessions.
 */
public class Authenticator {

    /** The number of active sessions of the domain user (AaaAccSession rows of its account with STATUS ACTIVE). */
    public int userLoggedOnCount(String loginName, String domainName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        // The joins are inner, so a login with no account or no session rows yields no rows, and
        // the count is 0.
        sq.addJoin(new Join("AaaAccount", "AaaAccSession", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("AaaAccSession", "*"));
        // The false flag makes each of the three matches case-insensitive, so "ADMIN" and "admin"
        // count the same sessions.
        Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
        c = c.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
        c = c.and(new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", QueryConstants.EQUAL, false));
        sq.setCriteria(c);
        DataObject dobj = CommonUtil.getPersistence().get(sq);
        int count = 0;
        // The iterator is advanced in the update clause, so each session row adds exactly one. An
        // empty result gives 0.
        for (Iterator it = dobj.getRows("AaaAccSession"); it.hasNext(); it.next()) {
            count++;
        }
        return count;
    }
}
