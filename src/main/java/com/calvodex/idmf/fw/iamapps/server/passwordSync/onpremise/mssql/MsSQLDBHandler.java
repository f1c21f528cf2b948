/*
 * Synchronises passwords for SQL Server logins. It resets or changes a login's password, unlocks a
 * locked login, and checks an end user's own credentials when linking an account. Each operation
 * builds a host description from the request JSON with getHostInfo, opens an admin connection
 * through MsSQLDBAuthentication, confirms the login exists in sys.syslogins, and then runs ALTER
 * LOGIN statements. Outcomes are not returned but recorded as message keys under sSTATUS or
 * eSTATUS in the shared status object, which getStatus turns into DISPLAY_MESSAGE.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.mssql;

import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.IDMBasePasswordSyncAppImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sourceforge.jtds.jdbcx.JtdsDataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

public class MsSQLDBHandler extends IDMBasePasswordSyncAppImpl {

    private static Logger logger = Logger.getLogger("IDMFLogger");
    /**
     * Connection description last built by getHostInfo; connectAccount later reads PORT_NO,
     * HOST_NAME and PROTOCOL from it.
     */
    private JSONObject host;
    /**
     * Created once per instance and not cleared by any method here, so keys from an earlier call
     * on the same instance remain visible to later calls and to getStatus.
     */
    private JSONObject status;
    /**
     * Used only by connectAccount, to log in as the end user rather than as the admin.
     */
    private JtdsDataSource mssqldatasource;
    private String errorState;
    private String errorMessage;
    /**
     * Details of the last SQLException; errorCode stays -1 until one occurs and is passed to
     * MsSQLDBException as is.
     */
    private int errorCode = -1;
    /**
     * Holds the admin connection from openConnection, except in connectAccount, where it is
     * replaced by the end user's connection.
     */
    private Connection mssqlserverconnection = null;
    /**
     * Set to "reset" or "change" by the public entry points and spliced into status keys, e.g.
     * "change" yields idm.nonad.pwdsync.mssql.password_change_success.
     */
    String operation;
    MsSQLDBAuthentication mssqlauth = new MsSQLDBAuthentication();

    public MsSQLDBHandler() {
        this.host = null;
        this.status = new JSONObject();
    }

    private void openConnection(JSONObject host) throws Exception {
        // Only stores the connection in the field; every SQL step afterwards goes through that
        // field.
        mssqlserverconnection = mssqlauth.openConnection(host);
    }

    private void closeConnection() throws Exception {
        try {
            this.mssqlserverconnection.close();
            logger.log(Level.INFO, "sqlserver connection closed.");
        } catch (Exception e) {
            // A close failure is not rethrown; it only overwrites eSTATUS with the internal_error
            // key.
            logger.log(Level.INFO, "Problem while closing sqlserver domain. {0} ", e.getMessage());
            this.status.put("eSTATUS", "idm.nonad.pwdsync.mssql.internal_error");
        }
    }

    /**
     * Copies connection fields into a fresh host object and keeps it in this.host. When PARAMS is
     * present, each of its entries is copied as a string and the top-level PORT_NO is ignored, so
     * PARAMS must carry the port itself; otherwise PORT_NO is stringified, e.g. 1433 becomes
     * "1433". getString throws if AUTHENTICATION_TYPE is missing.
     */
    private JSONObject getHostInfo(JSONObject details) throws Exception {
        this.host = new JSONObject();
        host.put("HOST_NAME", details.get("HOST_NAME"));
        host.put("USER_NAME", details.get("USER_NAME"));
        host.put("PASSWORD", details.get("PASSWORD"));
        host.put("PROTOCOL", details.get("PROTOCOL"));
        String authType = details.getString("AUTHENTICATION_TYPE");
        host.put("AUTHENTICATION_TYPE", authType);
        // Domain is copied only for Windows authentication, matched case-insensitively.
        if (authType.equalsIgnoreCase("WIN")) {
            host.put("DOMAIN_NAME", details.get("DOMAIN_NAME"));
        }
        if (details.has("PARAMS")) {
            JSONObject parameter = details.getJSONObject("PARAMS");
            Iterator it = parameter.keys();
            while (it.hasNext()) {
                String pName = it.next().toString();
                host.put(pName, parameter.getString(pName));
            }
        } else {
            host.put("PORT_NO", String.valueOf(details.get("PORT_NO")));
        }
        return host;
    }

    @Override
    public boolean authenticate(JSONObject details) throws Exception {
        // Credential checking is delegated entirely to MsSQLDBAuthentication.
        return mssqlauth.authenticate(details);
    }

    /**
     * Shared body of reset and change; expects operation to be set beforehand, since it appears in
     * the success and error keys.
     */
    public void passwordOps(JSONObject details) throws Exception {
        PreparedStatement preStatement = null;
        ResultSet result = null;
        try {
            openConnection(getHostInfo(details));
            String username = details.getString("END_USER_NAME");
            String newPassword = details.getString("NEW_PASSWORD");
            // The name is escaped for the LIKE pattern first, and escapeSql then doubles single
            // quotes so the value stays inside the N'...' Unicode literal.
            final String queryUserName = StringUtil.escapeSqlLikeQuery(username);
            String userCheck = "SELECT * FROM sys.syslogins WHERE loginname like N'" + StringEscapeUtils.escapeSql(queryUserName) + "'";
            preStatement = mssqlserverconnection.prepareStatement(userCheck);
            result = preStatement.executeQuery();
            // Any matching row counts as the login existing.
            if (result.next()) {
                // The login is wrapped in double quotes with inner quotes doubled, e.g. a"b
                // becomes "a""b"; single quotes in the password are doubled, e.g. it's becomes
                // 'it''s'.
                String resetQuery = "ALTER LOGIN \""+ username.replace("\"", "\"\"") +"\" WITH PASSWORD = '" + StringEscapeUtils.escapeSql(newPassword) + "'";
                preStatement = mssqlserverconnection.prepareStatement(resetQuery);
                // ALTER LOGIN produces no row count, so JDBC returns 0 when it succeeds; any other
                // value is recorded as an internal error for the operation.
                if (preStatement.executeUpdate() == 0) {
                    logger.log(Level.INFO, "Password Reset in sqlserver Domain for the user: {0} has been done", username);
                    status.put("sSTATUS", "idm.nonad.pwdsync.mssql.password_" + operation + "_success");
                } else {
                    logger.log(Level.INFO, "Password Reset in sqlserver Domain for the user: {0} Failed!", username);
                    this.status.put("eSTATUS", "idm.nonad.pwdsync.mssql." + operation + "_internal_error");
                }
            } else {
                this.status.put("eSTATUS", "idm.nonad.pwdsync.mssql.user_not_found");
            }
        } catch (SQLException sqle) {
            errorState = sqle.getSQLState();
            errorCode = sqle.getErrorCode();
            errorMessage = sqle.getMessage();
            // The server's error code is mapped to an eSTATUS key by MsSQLDBException.
            MsSQLDBException.setErrorStatus(status, errorCode);
            logger.log(Level.INFO, "Exception occuredduring {0} password in SQL server. ERROR CODE : {1} Detailed Message :{2}", new Object[]{operation, errorCode, errorMessage});
        } catch (Exception e) {
            errorMessage = e.getMessage();
            // Non-SQL failures whose message carries the host_port key are reported as server
            // down; all others get the server_outdated key.
            if (errorMessage.contains("idm.nonad.pwdsync.mssql.error.host_port")) {
                this.status.put("eSTATUS", "idm.nonad.pwdsync.mssql.server_down");
            } else {
                this.status.put("eSTATUS", "idm.nonad.pwdsync.mssql.server_outdated");
            }
            logger.log(Level.INFO, "Exception occured during {0} password in SQL server.Exception thrown : {1}", new Object[]{operation, errorMessage});
        } finally {
            // Cleanup failures are only logged, so passwordOps never throws from here.
            try {
                if (preStatement != null) {
                    preStatement.close();
                }
                if (mssqlserverconnection != null) {
                    closeConnection();
                }
                if (result != null) {
                    result.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception :: ", e);
            }
        }
    }

    @Override
    public void resetPassword(JSONObject details) throws Exception {
        // The operation must be set before delegating, because passwordOps builds its status keys
        // from it.
        operation = "reset";
        passwordOps(details);
    }

    @Override
    public void changePassword(JSONObject details) throws Exception {
        operation = "change";
        passwordOps(details);
    }

    @Override
    public void unlockUser(JSONObject details) throws Exception {
        PreparedStatement preStatement = null;
        ResultSet result = null;
        try {
            openConnection(getHostInfo(details));
            String username = details.getString("END_USER_NAME");
            final String queryUserName = StringUtil.escapeSqlLikeQuery(username);
            String userCheck = "SELECT * FROM sys.syslogins WHERE loginname like N'" + StringEscapeUtils.escapeSql(queryUserName) + "'";
            preStatement = mssqlserverconnection.prepareStatement(userCheck);
            result = preStatement.executeQuery();
            if (result.next()) {
                // LOGINPROPERTY returns the lock flag for the login, which is compared as the
                // string "1" below.
                String isLockedQuery = "SELECT LOGINPROPERTY('" + StringEscapeUtils.escapeSql(username) + "', 'IsLocked') as locked";
                preStatement = mssqlserverconnection.prepareStatement(isLockedQuery);
                result = preStatement.executeQuery();
                // A missing row or a null value is reported as unlock_sql_login rather than as not
                // locked.
                if (result.next() && result.getObject(1) != null) {
                    String isLocked = result.getObject(1).toString();
                    if (isLocked.equals("1")) {
                        // Switching CHECK_POLICY off and on again clears the lockout
                        String queryUser = username.replace("\"", "\"\"");
                        // Both statements go to the server as one batch separated by a semicolon,
                        // and CHECK_POLICY is turned back ON last so the policy stays enforced
                        // afterwards.
                        String unlockQuery = "ALTER LOGIN \""+ queryUser +"\" WITH CHECK_POLICY=OFF";
                        unlockQuery += ";ALTER LOGIN \""+queryUser+"\" WITH CHECK_POLICY=ON";
                        preStatement = mssqlserverconnection.prepareStatement(unlockQuery);
                        // As with the password update, 0 from executeUpdate counts as success.
                        if (preStatement.executeUpdate() == 0) {
                            logger.log(Level.INFO, "User {0} is unlocked successfully in sqlserver domain", username);
                            this.status.put("sSTATUS", "idm.nonad.pwdsync.mssql.password_unlock_success");
                        } else {
                            logger.log(Level.INFO, "Unlock failed for the user {0} is sqlserver domain", username);
                            this.status.put("eSTATUS", "idm.nonad.pwdsync.mssql.password_unlock_failed");
                        }
                    } else {
                        logger.log(Level.INFO, "User {0} is not Locked in sqlserver Domain", username);
                        // A login that is not locked is recorded as an error key, not as a
                        // success.
                        this.status.put("eSTATUS", "idm.nonad.pwdsync.mssql.password_cannot_unlock");
                    }
                } else {
                    logger.log(Level.INFO, "Unlock account for {0} failed in sqlserver Domain", username);
                    this.status.put("eSTATUS", "idm.nonad.pwdsync.mssql.unlock_sql_login");
                }
            } else {
                this.status.put("eSTATUS", "idm.nonad.pwdsync.mssql.user_not_found");
            }
        } catch (SQLException sqle) {
            errorState = sqle.getSQLState();
            errorCode = sqle.getErrorCode();
            errorMessage = sqle.getMessage();
            MsSQLDBException.setErrorStatus(status, errorCode);
            logger.log(Level.INFO, "Exception occured during unlock account in SQL server. ERROR CODE :{0} Detailed Message : {1}", new Object[]{errorCode, errorMessage});
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
            errorMessage = e.getMessage();
            if (errorMessage.contains("idm.nonad.pwdsync.mssql.error.host_port")) {
                this.status.put("eSTATUS", "idm.nonad.pwdsync.mssql.server_down");
            } else {
                this.status.put("eSTATUS", "idm.nonad.pwdsync.mssql.server_outdated");
            }
            logger.log(Level.INFO, "Exception occured during unlock account in SQL server.Exception thrown : {0} ", errorMessage);
        } finally {
            try {
                if (preStatement != null) {
                    preStatement.close();
                }
                if (mssqlserverconnection != null) {
                    closeConnection();
                }
                if (result != null) {
                    result.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception :: ", e);
            }
        }
    }

    /**
     * Verifies the end user's own password. The caller's details are rewritten in place so that
     * getHostInfo builds an admin connection for the existence check. A second jTDS connection
     * then tries the end user's credentials. On failure it throws MsSQLDBException rather than
     * returning false.
     */
    @Override
    public boolean connectAccount(JSONObject details) throws Exception {
        PreparedStatement preStatement = null;
        Statement st = null;
        ResultSet result = null;
        try {
            String username = details.getString("USER_NAME");
            String password = details.getString("PASSWORD");
            // Swapping in the admin credentials here changes the caller's object; the end-user
            // values are written back only on a successful login or on the two tolerated error
            // codes.
            details.put("USER_NAME", details.getString("ADMIN_USER_NAME"));
            details.put("PASSWORD", details.getString("ADMIN_PASSWORD"));
            details.put("END_USER_NAME", username);
            openConnection(getHostInfo(details));
            final String queryUserName = StringUtil.escapeSqlLikeQuery(username);
            String userCheck = "SELECT * FROM sys.syslogins WHERE loginname like N'" + StringEscapeUtils.escapeSql(queryUserName) + "'";
            preStatement = mssqlserverconnection.prepareStatement(userCheck);
            result = preStatement.executeQuery();
            if (result.next()) {
                try {
                    mssqldatasource = new JtdsDataSource();
                    // getInt also accepts the string form that getHostInfo stores, e.g. "1433".
                    mssqldatasource.setPortNumber(host.getInt("PORT_NO"));
                    mssqldatasource.setServerName(host.getString("HOST_NAME"));
                    String protocol = host.getString("PROTOCOL");
                    if (protocol.equalsIgnoreCase("SSL")) {
                        // In jTDS, "authenticate" requires SSL and validation of the server
                        // certificate, which leads to the PKIX failure handled below.
                        mssqldatasource.setSsl("authenticate");
                    }
                    mssqldatasource.setUser(username);
                    mssqldatasource.setPassword(password);
                    // The field now points at the end user's connection, which the inner finally
                    // closes.
                    mssqlserverconnection = mssqldatasource.getConnection();
                    details.put("USER_NAME", username);
                    details.put("PASSWORD", password);
                } catch (SQLException sqle) {
                    errorState = sqle.getSQLState();
                    errorCode = sqle.getErrorCode();
                    errorMessage = sqle.getMessage();
                    // These error codes still count as valid user credentials
                    if (errorCode == 18488 || errorCode == 18487) {
                        details.put("USER_NAME", username);
                        details.put("PASSWORD", password);
                    } else if (errorMessage.contains("sun.security.validator.ValidatorException: PKIX path building failed: sun.security.provider.certpath.SunCertPathBuilderException:")) {
                        status.put("eSTATUS", "idm.nonad.pwdsync.mssql.not_trussted_ca");
                    } else {
                        MsSQLDBException.setErrorStatus(status, errorCode);
                    }
                    logger.log(Level.INFO, "Problem while connecting sqlserver domain. [{0}]", errorMessage);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Problem while connecting sqlserver domain. {0} ", e.getMessage());
                } finally {
                    try {
                        if (mssqlserverconnection != null) {
                            mssqlserverconnection.close();
                        }
                    } catch (Exception closeException) {
                        logger.log(Level.INFO, "Error In closing Connections");
                    }
                }
            } else {
                logger.log(Level.INFO, " User not found");
                this.status.put("eSTATUS", "idm.nonad.pwdsync.mssql.user_not_found");
            }
        } catch (SQLException sqle) {
            errorState = sqle.getSQLState();
            errorCode = sqle.getErrorCode();
            errorMessage = sqle.getMessage();
            MsSQLDBException.setErrorStatus(status, errorCode);
            logger.log(Level.INFO, "Account Linking in SQL server Failed: ERROR CODE :{0} Error Message: {1}", new Object[]{errorCode, errorMessage});
        } catch (Exception e) {
            errorMessage = e.getMessage();
            if (errorMessage.contains("idm.nonad.pwdsync.mssql.error.host_port")) {
                this.status.put("eSTATUS", "idm.nonad.pwdsync.mssql.server_down");
            } else {
                this.status.put("eSTATUS", "idm.nonad.pwdsync.mssql.server_outdated");
            }
            logger.log(Level.INFO, "Account Linking in SQL server Failed: {0}", errorMessage);
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
                if (preStatement != null) {
                    preStatement.close();
                }
                if (this.mssqlserverconnection != null) {
                    this.mssqlserverconnection.close();
                }
                // Any eSTATUS, including one left by an earlier call on this instance, triggers
                // MsSQLDBException. It is thrown inside this try, so the catch below logs it and
                // throws a new one with the same status and code.
                if (status.has("eSTATUS")) {
                    throw new MsSQLDBException(this.status, errorCode);
                } else {
                    if (result != null) {
                        result.close();
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception :: ", e);
                throw new MsSQLDBException(this.status, errorCode);
            }
        }
        // Reached only when no eSTATUS was recorded.
        return true;
    }

    @Override
    public JSONObject getStatus() {
        try {
            // An error key wins over a success key; e.g. when both are present, DISPLAY_MESSAGE
            // takes the eSTATUS value.
            if (status.has("eSTATUS")) {
                status.put("DISPLAY_MESSAGE", status.get("eSTATUS"));
            } else if (status.has("sSTATUS")) {
                status.put("DISPLAY_MESSAGE", status.get("sSTATUS"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        // Returns the shared status object itself, so the caller sees, and can change, this
        // instance's state.
        return this.status;
    }

}
