package com.calvodex.ads.fw.onpremise.user;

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

import java.util.Locale;

/**
 * Users of an on-premise installation, from the platform's user tables: AaaUser, its login
 * (AaaLogin, AaaAccount), its roles (AaaAuthorizedRole, AaaRole) and its mail
 * (AaaUserContactInfo, AaaContactInfo).
 */
public class OnPremUserImpl {

    /**
     * True when the user holds the Administrator role; a null user is no administrator.
     */
    public boolean isAdmin(Long userId) {
        if (userId == null) {
            return false;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
            query.setCriteria(criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "Administrator", QueryConstants.EQUAL)));
            query.addSelectColumn(Column.getColumn("AaaRole", "*"));
            return CommonUtil.getPersistence().get(query).containsTable("AaaRole");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The server's default locale; products keep a locale per user.
     */
    public Locale getLocale(Long loginId) throws Exception {
        return Locale.getDefault();
    }

    /**
     * The user's first mail address, or null.
     */
    public String getUserMail(Long userId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
            query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
            DataObject contactDO = CommonUtil.getPersistence().get(query);
            Row contactRow = contactDO.getFirstRow("AaaContactInfo");
            return contactRow == null ? null : (String) contactRow.get("EMAILID");
        } catch (Exception e) {
            return null;
        }
    }
}
