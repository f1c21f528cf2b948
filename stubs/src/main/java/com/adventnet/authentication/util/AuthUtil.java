/* Stand-in for the platform's authentication API: the per-thread credential, password hashing and account upkeep. */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.mindrot.jbcrypt.BCrypt;

public class AuthUtil {

    /** Session attribute that holds the logged-in user's credential. */
    public static final String CREDENTIAL_ATTRIBUTE = "com.adventnet.authentication.Credential";

    private static final String BCRYPT = "bcrypt";

    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<Credential>();

    /**
     * The credential set for this thread, else the one in the session of the request this thread
     * serves, else null.
     */
    public static Credential getUserCredential() {
        Credential credential = CREDENTIAL.get();
        if (credential == null) {
            HttpServletRequest request = SecurityUtil.getCurrentRequest();
            HttpSession session = request == null ? null : request.getSession(false);
            if (session != null) {
                credential = (Credential) session.getAttribute(CREDENTIAL_ATTRIBUTE);
            }
        }
        return credential;
    }

    /** Sets the credential of the current thread; null clears it. */
    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CREDENTIAL.remove();
        } else {
            CREDENTIAL.set(credential);
        }
    }

    public static Credential transform(WritableCredential credential) {
        return new Credential(credential.getUserId(), credential.getLoginId(), credential.getLoginName(), credential.getDomainName(),
                credential.getAccountId(), credential.getServiceName(), credential.getSessionId(), credential.getHostName(),
                credential.getUserLocale(), credential.getAuthRuleName(), credential.getRoles());
    }

    /**
     * Hash of a password: bcrypt when the algorithm is "bcrypt" (the salt is then a bcrypt salt),
     * else the Base64 digest of the password bytes followed by the salt bytes.
     */
    public static String getEncryptedPassword(String password, String salt, String algorithm) {
        if (BCRYPT.equalsIgnoreCase(algorithm)) {
            return BCrypt.hashpw(password, salt);
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(convertToByteArray(password));
            digest.update(convertToByteArray(salt == null ? "" : salt));
            return convertToString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Invalid algorithm :: " + algorithm, e);
        }
    }

    public static byte[] convertToByteArray(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static String convertToString(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String decryptString(String encrypted) {
        return CryptoUtil.decrypt(encrypted);
    }

    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /** USER_ID of a login name in a domain; throws when there is no such login. */
    public static Long getUserId(String loginName, String domainName) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
        DataObject dataObject = DataAccess.get("AaaLogin", criteria);
        if (dataObject.isEmpty()) {
            throw new DataAccessException("No user " + loginName + " in domain " + domainName);
        }
        return (Long) dataObject.getFirstValue("AaaLogin", "USER_ID");
    }

    public static Long getRoleId(String roleName) throws DataAccessException {
        return (Long) AuthDBUtil.getObject("AaaRole", "ROLE_ID", "NAME", roleName);
    }

    public static Long getServiceId(String serviceName) throws DataAccessException {
        return (Long) AuthDBUtil.getObject("AaaService", "SERVICE_ID", "NAME", serviceName);
    }

    public static Long getPasswordProfileId(String profileName) throws DataAccessException {
        return (Long) AuthDBUtil.getObject("AaaPasswordProfile", "PASSWDPROFILE_ID", "NAME", profileName);
    }

    public static Long getAccountProfileId(String profileName) throws DataAccessException {
        return (Long) AuthDBUtil.getObject("AaaAccAdminProfile", "ACCOUNTPROFILE_ID", "NAME", profileName);
    }

    /**
     * Adds the user, login, account and password rows of a new account. Each plain-text password
     * is checked against its profile's rule and stored as a bcrypt hash; the user, account and
     * password get ACTIVE status rows.
     */
    public static DataObject createUserAccount(DataObject dataObject) throws DataAccessException, PasswordException {
        long now = System.currentTimeMillis();
        String loginName = (String) dataObject.getFirstValue("AaaLogin", "NAME");
        for (Row password : rows(dataObject, "AaaPassword")) {
            String plain = (String) password.get("PASSWORD");
            checkPasswordRule(loginName, plain, password.get("PASSWDPROFILE_ID"));
            setPassword(password, plain);
            addStatus(dataObject, "AaaPasswordStatus", "PASSWORD_ID", password.get("PASSWORD_ID"), now);
        }
        for (Row user : rows(dataObject, "AaaUser")) {
            addStatus(dataObject, "AaaUserStatus", "USER_ID", user.get("USER_ID"), now);
        }
        for (Row account : rows(dataObject, "AaaAccount")) {
            addStatus(dataObject, "AaaAccountStatus", "ACCOUNT_ID", account.get("ACCOUNT_ID"), now);
        }
        return DataAccess.add(dataObject);
    }

    public static void changePassword(String loginName, String serviceName, String oldPassword, String newPassword, String domainName)
            throws DataAccessException, PasswordException {
        if (oldPassword == null) {
            throw new PasswordException("Old password specified does not match");
        }
        changePasswordForUser(loginName, serviceName, oldPassword, newPassword, domainName, true);
    }

    public static void changePasswordForUser(String loginName, String serviceName, String oldPassword, String newPassword, String domainName)
            throws DataAccessException, PasswordException {
        changePasswordForUser(loginName, serviceName, oldPassword, newPassword, domainName, true);
    }

    /**
     * Sets a new password for the account. A non-null old password must match the stored one. With
     * applyPolicy the new password must follow the profile's rule and differ from the current one
     * and from the last NUMOF_OLDPASSWD passwords.
     */
    public static void changePasswordForUser(String loginName, String serviceName, String oldPassword, String newPassword, String domainName,
            boolean applyPolicy) throws DataAccessException, PasswordException {
        DataObject accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
        if (!accountDO.containsTable("AaaPassword")) {
            throw new PasswordException("No password configured for " + loginName + " in " + domainName);
        }
        Row password = accountDO.getFirstRow("AaaPassword");
        if (oldPassword != null && !matches(password, oldPassword)) {
            throw new PasswordException("Old password specified does not match");
        }
        long now = System.currentTimeMillis();
        DataObject history = DataAccess.get("AaaPasswordHistory",
                new Criteria(Column.getColumn("AaaPasswordHistory", "PASSWORD_ID"), password.get("PASSWORD_ID"), QueryConstants.EQUAL));
        if (applyPolicy) {
            checkPasswordRule(loginName, newPassword, password.get("PASSWDPROFILE_ID"));
            if (matches(password, newPassword)) {
                throw new PasswordException("New password cannot be same as old password");
            }
            Integer historyCount = accountDO.containsTable("AaaPasswordProfile")
                    ? (Integer) accountDO.getFirstValue("AaaPasswordProfile", "NUMOF_OLDPASSWD") : null;
            List<Row> oldPasswords = rows(history, "AaaPasswordHistory");
            oldPasswords.sort((a, b) -> Long.compare((Long) b.get("CREATEDTIME"), (Long) a.get("CREATEDTIME")));
            for (int i = 0; historyCount != null && i < Math.min(historyCount, oldPasswords.size()); i++) {
                if (matches(oldPasswords.get(i), newPassword)) {
                    throw new PasswordException("new password matches one of old password");
                }
            }
        }
        Row old = new Row("AaaPasswordHistory");
        for (String column : new String[] {"PASSWORD_ID", "PASSWORD", "SALT", "ALGORITHM"}) {
            old.set(column, password.get(column));
        }
        old.set("CREATEDTIME", now);
        accountDO.addRow(old);
        setPassword(password, newPassword);
        accountDO.updateRow(password);
        Row status = accountDO.getRow("AaaPasswordStatus");
        if (status != null) {
            status.set("STATUS", "ACTIVE");
            status.set("UPDATEDTIME", now);
            accountDO.updateRow(status);
        }
        DataAccess.update(accountDO);
    }

    /**
     * True while the account's password is in BADLOGIN state and the profile's lockout interval
     * (UPDATE_INTERVAL minutes; zero or less locks until unlocked) has not passed.
     */
    public static boolean isAccountLocked(String loginName, String serviceName, String domainName) throws DataAccessException {
        return isAccountLocked(AuthDBUtil.getAccountDO(loginName, serviceName, domainName));
    }

    static boolean isAccountLocked(DataObject accountDO) throws DataAccessException {
        Row status = accountDO.getRow("AaaPasswordStatus");
        if (status == null || !"BADLOGIN".equals(status.get("STATUS"))) {
            return false;
        }
        Integer interval = (Integer) accountDO.getFirstValue("AaaPasswordProfile", "UPDATE_INTERVAL");
        Long since = (Long) status.get("UPDATEDTIME");
        return interval == null || interval <= 0 || since == null || since + interval * 60000L >= System.currentTimeMillis();
    }

    public static void unlockAccountForUser(String loginName, String domainName) throws DataAccessException {
        unlockAccountForUser(loginName, domainName, null);
    }

    /** Puts the account's password back to ACTIVE and forgets its failed logins. */
    public static void unlockAccountForUser(String loginName, String domainName, String serviceName) throws DataAccessException {
        DataObject accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
        Row status = accountDO.getRow("AaaPasswordStatus");
        if (status != null) {
            status.set("STATUS", "ACTIVE");
            status.set("UPDATEDTIME", System.currentTimeMillis());
            accountDO.updateRow(status);
            DataAccess.update(accountDO);
        }
        if (accountDO.containsTable("AaaAccount")) {
            DataAccess.delete(new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"),
                    accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID"), QueryConstants.EQUAL));
        }
    }

    /** Logs out every active session of the user. */
    public static void closeAllSessions(Long userId) throws DataAccessException, LoginException {
        for (Long sessionId : getActiveSessionIds(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL))) {
            PAM.logout(sessionId);
        }
    }

    public static void closeAllSessions(String loginName, String domainName) throws DataAccessException, LoginException {
        closeAllSessions(getUserId(loginName, domainName));
    }

    /** Logs out the other active sessions of the request's user, keeping the request's own session. */
    public static void closeAllOtherSessions(HttpServletRequest request) throws DataAccessException, LoginException {
        HttpSession session = request.getSession(false);
        Credential credential = session == null ? null : (Credential) session.getAttribute(CREDENTIAL_ATTRIBUTE);
        if (credential == null) {
            credential = getUserCredential();
        }
        if (credential == null) {
            throw new LoginException("No user is logged in for this request");
        }
        for (Long sessionId : getActiveSessionIds(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), credential.getUserId(), QueryConstants.EQUAL))) {
            if (!sessionId.equals(credential.getSessionId())) {
                PAM.logout(sessionId);
            }
        }
    }

    private static List<Long> getActiveSessionIds(Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccSession"));
        query.addJoin(new Join("AaaAccSession", "AaaAccount", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaAccSession", "*"));
        query.setCriteria(criteria.and(new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", QueryConstants.EQUAL)));
        List<Long> sessionIds = new ArrayList<Long>();
        for (Row row : rows(DataAccess.get(query), "AaaAccSession")) {
            sessionIds.add((Long) row.get("SESSION_ID"));
        }
        return sessionIds;
    }

    /** Checks a new password against the AaaPasswordRule of a password profile. */
    private static void checkPasswordRule(String loginName, String password, Object profileId) throws DataAccessException, PasswordException {
        if (password == null || password.isEmpty()) {
            throw new PasswordException("Length of the new password is smaller than expected value of 1");
        }
        if (profileId == null) {
            return;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaPasswordProfile"));
        query.addJoin(new Join("AaaPasswordProfile", "AaaPasswordRule", new String[] {"PASSWDRULE_ID"}, new String[] {"PASSWDRULE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaPasswordRule", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaPasswordProfile", "PASSWDPROFILE_ID"), profileId, QueryConstants.EQUAL));
        DataObject rule = DataAccess.get(query);
        if (rule.isEmpty()) {
            return;
        }
        Row row = rule.getFirstRow("AaaPasswordRule");
        Integer min = (Integer) row.get("MIN_LENGTH");
        Integer max = (Integer) row.get("MAX_LENGTH");
        Integer special = (Integer) row.get("NUMOF_SPLCHAR");
        if (min != null && password.length() < min) {
            throw new PasswordException("Length of the new password is smaller than expected value of " + min);
        }
        if (max != null && max > 0 && password.length() > max) {
            throw new PasswordException("Length of the new password is greater than expected value of " + max);
        }
        if (Boolean.TRUE.equals(row.get("LOGIN_NAME_INDEPENDENT")) && password.equalsIgnoreCase(loginName)) {
            throw new PasswordException("password cannot be the same as loginname");
        }
        if (Boolean.TRUE.equals(row.get("BEGINWITH_LETTER")) && !Character.isLetter(password.charAt(0))) {
            throw new PasswordException("password should begin with an alphabet");
        }
        if (special != null && special > 0 && password.replaceAll("[\\p{Alnum}]", "").length() < special) {
            throw new PasswordException("password should at least contain " + special + " special characters");
        }
        if (Boolean.TRUE.equals(row.get("REQ_MIXEDCASE")) && (password.equals(password.toLowerCase()) || password.equals(password.toUpperCase()))) {
            throw new PasswordException("password should have both upper and lower case letters");
        }
    }

    private static boolean matches(Row password, String plain) {
        String salt = (String) password.get("SALT");
        String algorithm = (String) password.get("ALGORITHM");
        return plain != null && algorithm != null && getEncryptedPassword(plain, salt, algorithm).equals(password.get("PASSWORD"));
    }

    private static void setPassword(Row password, String plain) {
        String salt = BCrypt.gensalt();
        password.set("PASSWORD", getEncryptedPassword(plain, salt, BCRYPT));
        password.set("SALT", salt);
        password.set("ALGORITHM", BCRYPT);
    }

    private static void addStatus(DataObject dataObject, String table, String idColumn, Object id, long now) throws DataAccessException {
        Row status = new Row(table);
        status.set(idColumn, id);
        status.set("STATUS", "ACTIVE");
        status.set("UPDATEDTIME", now);
        dataObject.addRow(status);
    }

    private static List<Row> rows(DataObject dataObject, String table) throws DataAccessException {
        List<Row> rows = new ArrayList<Row>();
        if (dataObject.containsTable(table)) {
            Iterator<?> iterator = dataObject.getRows(table);
            while (iterator.hasNext()) {
                rows.add((Row) iterator.next());
            }
        }
        return rows;
    }
}
