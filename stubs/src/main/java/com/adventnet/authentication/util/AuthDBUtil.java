/* Stand-in for the platform's account lookups over the Aaa* user, login, account and password tables. */
package com.adventnet.authentication.util;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AuthDBUtil {

    /** Each entry: parent table, child table, join column, inner join or not. */
    private static final Object[][] ACCOUNT_JOINS = {
        {"AaaLogin", "AaaUser", "USER_ID", true},
        {"AaaLogin", "AaaAccount", "LOGIN_ID", true},
        {"AaaAccount", "AaaService", "SERVICE_ID", true},
        {"AaaUser", "AaaUserStatus", "USER_ID", false},
        {"AaaAccount", "AaaAccountStatus", "ACCOUNT_ID", false},
        {"AaaAccount", "AaaAccAdminProfile", "ACCOUNTPROFILE_ID", false},
        {"AaaAccount", "AaaAccBadLoginStatus", "ACCOUNT_ID", false},
        {"AaaAccount", "AaaAccPassword", "ACCOUNT_ID", false},
        {"AaaAccPassword", "AaaPassword", "PASSWORD_ID", false},
        {"AaaPassword", "AaaPasswordStatus", "PASSWORD_ID", false},
        {"AaaPassword", "AaaPasswordProfile", "PASSWDPROFILE_ID", false},
        {"AaaPasswordProfile", "AaaPasswordRule", "PASSWDRULE_ID", false},
        {"AaaAccount", "AaaAuthorizedRole", "ACCOUNT_ID", false},
        {"AaaAuthorizedRole", "AaaRole", "ROLE_ID", false},
    };

    /**
     * Reads every row that describes the account of a login in a domain: user, login, account,
     * service, statuses, password with its profile and rule, bad logins and roles. The data object
     * is empty when no such account exists; a null service name matches any service.
     */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        for (Object[] join : ACCOUNT_JOINS) {
            String column = (String) join[2];
            query.addJoin(new Join((String) join[0], (String) join[1], new String[] {column}, new String[] {column},
                    (Boolean) join[3] ? Join.INNER_JOIN : Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn((String) join[1], "*"));
        }
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
        if (serviceName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, QueryConstants.EQUAL, false));
        }
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }

    /** Value of one column of the first row of a table whose criteria column equals the value, or null. */
    public static Object getObject(String tableName, String columnName, String criteriaColumn, Object value) throws DataAccessException {
        DataObject dataObject = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, criteriaColumn), value, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : dataObject.getFirstValue(tableName, columnName);
    }

    /** Credential of the account held by a data object from getAccountDO. */
    public static WritableCredential constructCredential(DataObject accountDO) throws DataAccessException {
        if (accountDO == null || !accountDO.containsTable("AaaAccount")) {
            throw new DataAccessException("No account found to build a credential from");
        }
        WritableCredential credential = new WritableCredential();
        credential.setUserId((Long) accountDO.getFirstValue("AaaUser", "USER_ID"));
        credential.setLoginId((Long) accountDO.getFirstValue("AaaLogin", "LOGIN_ID"));
        credential.setLoginName((String) accountDO.getFirstValue("AaaLogin", "NAME"));
        credential.setDomainName((String) accountDO.getFirstValue("AaaLogin", "DOMAINNAME"));
        credential.setAccountId((Long) accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID"));
        credential.setServiceName((String) accountDO.getFirstValue("AaaService", "NAME"));
        List<String> roles = new ArrayList<String>();
        if (accountDO.containsTable("AaaRole")) {
            Iterator<?> rows = accountDO.getRows("AaaRole");
            while (rows.hasNext()) {
                roles.add((String) ((Row) rows.next()).get("NAME"));
            }
        }
        credential.setRoles(roles);
        return credential;
    }
}
