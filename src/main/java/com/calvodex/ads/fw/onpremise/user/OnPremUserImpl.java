/*
 * Answers questions about the signed-in user or a given user by querying the platform's user and
 * role tables through persistence. The no-argument methods take the user id from the request
 * credential and delegate to the id-based forms, so with no credential they give null or false.
 * Role checks join the user to role rows filtered by role name and count any returned role row as
 * a yes. Query errors turn into false or null rather than being thrown.
 */
package com.calvodex.ads.fw.onpremise.user;

import com.adventnet.authentication.Credential;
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
import com.calvodex.ads.fw.common.user.adapter.UserAdapter;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Users of an on-premise installation, from the platform's user tables: AaaUser, its login
 * (AaaLogin, AaaAccount), its roles (AaaAuthorizedRole, AaaRole) and its mail
 * (AaaUserContactInfo, AaaContactInfo). The signed-in user is the one of the request's
 * credential; a technician delegated the Guest role (ADSTechnicianDelegatedRoles, ADSRoles) may
 * only look.
 */
public class OnPremUserImpl implements UserAdapter {

    private static final Logger LOGGER = Logger.getLogger(OnPremUserImpl.class.getName());
    private static final String GUEST_ROLE = "Guest";

    @Override
    public Long getUserId() {
        Credential credential = AuthUtil.getUserCredential();
        return credential == null ? null : credential.getUserId();
    }

    @Override
    public Long getLoginId() {
        Credential credential = AuthUtil.getUserCredential();
        return credential == null ? null : credential.getLoginId();
    }

    @Override
    public String getUserDisplayName() {
        return getUserDisplayName(getUserId());
    }

    /**
     * The user's DISPLAY_NAME, else FIRST_NAME; null for an unknown user.
     */
    @Override
    public String getUserDisplayName(Long userId) {
        if (userId == null) {
            return null;
        }
        try {
            // Looks up the AaaUser row by USER_ID; a non-null DISPLAY_NAME wins, otherwise
            // FIRST_NAME is returned, which may itself be null.
            Row userRow = CommonUtil.getPersistence().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstRow("AaaUser");
            if (userRow == null) {
                return null;
            }
            Object displayName = userRow.get("DISPLAY_NAME");
            return displayName != null ? displayName.toString() : (String) userRow.get("FIRST_NAME");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Name of user " + userId + " could not be read", e);
            return null;
        }
    }

    @Override
    public boolean isAdmin() {
        return isAdmin(getUserId());
    }

    @Override
    public boolean isDefaultAdmin() {
        Long userId = getUserId();
        // Compared with equals on the Long, so the default admin id must not be null for a match;
        // no credential gives false.
        return userId != null && userId.equals(TechnicianUtil.getDefaultAdminuserId());
    }

    @Override
    public boolean isReadOnlyUser() {
        // Read-only is the same as guest here; no other role makes a user read-only.
        return isGuest();
    }

    @Override
    public boolean isGuest() {
        Long userId = getUserId();
        if (userId == null) {
            return false;
        }
        try {
            // Joins the user's delegated roles to ADSRoles, keeps only a role named Guest, and
            // answers true when the result holds any ADSRoles row.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTechnicianDelegatedRoles"));
            query.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, QueryConstants.EQUAL);
            query.setCriteria(criteria.and(new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), GUEST_ROLE, QueryConstants.EQUAL, false)));
            query.addSelectColumn(Column.getColumn("ADSRoles", "*"));
            return CommonUtil.getPersistence().get(query).containsTable("ADSRoles");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Roles of user " + userId + " could not be read", e);
            return false;
        }
    }

    /**
     * True when the user holds the Administrator role; a null user is no administrator.
     */
    @Override
    public boolean isAdmin(Long userId) {
        if (userId == null) {
            return false;
        }
        try {
            // Follows login, account, authorized role and role, filtered on the user and the role
            // named Administrator; any of the user's logins holding that role is enough.
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
            query.setCriteria(criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "Administrator", QueryConstants.EQUAL)));
            query.addSelectColumn(Column.getColumn("AaaRole", "*"));
            return CommonUtil.getPersistence().get(query).containsTable("AaaRole");
        } catch (Exception e) {
            // Errors give false without logging, unlike isGuest.
            return false;
        }
    }

    /**
     * The server's default locale; products keep a locale per user.
     */
    @Override
    public Locale getLocale(Long loginId) throws Exception {
        // loginId is not used; every user gets the same locale.
        return Locale.getDefault();
    }

    /**
     * The user's first mail address, or null.
     */
    public String getUserMail(Long userId) {
        // Joins the user's contact links to the contact rows. When there are several, the first
        // row returned is used, and any failure gives null.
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
