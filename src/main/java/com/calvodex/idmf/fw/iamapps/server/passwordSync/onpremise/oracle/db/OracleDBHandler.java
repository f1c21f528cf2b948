/*
 * Changes, resets and unlocks Oracle database accounts, and checks an end user's credentials, by
 * opening a connection through OracleDBAuthentication and running ALTER USER, GRANT and REVOKE
 * statements. Each operation records its outcome as a message key in the shared status object:
 * "sSTATUS" for success and "eSTATUS" for failure. getStatus then derives a DISPLAY_MESSAGE key
 * from whichever is set. changePassword and resetPassword both run updatePassword with a different
 * operation tag. Status lives on the handler instance and is only ever added to, so keys from
 * earlier calls stay visible to later ones.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.oracle.db;

import com.calvodex.idmf.fw.iamapps.server.passwordSync.IDMBasePasswordSyncAppImpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;

import org.json.JSONObject;

public class OracleDBHandler extends IDMBasePasswordSyncAppImpl {
    private static Logger logger = Logger.getLogger("IDMFLogger");
    /**
     * Outcome keys for every operation on this instance; created once in the constructor and read
     * by callers through getStatus.
     */
    private JSONObject status;
    /**
     * Reassigned by each operation and closed in that operation's finally block.
     */
    private OracleConnection oracleConnection = null;
    private OracleDBAuthentication oracleDBAuthentication = null;
    /**
     * updatePassword compares its operation argument with these tags to pick the success key; any
     * other value still commits and logs but sets no sSTATUS.
     */
    private static final String CHANGE_PWD_ACTION = "changePassword";
    private static final String RESET_PWD_ACTION = "resetPassword";

    public OracleDBHandler() {
        status = new JSONObject();
        oracleDBAuthentication = new OracleDBAuthentication();
    }

    /**
     * This method is used to change/reset the Oracle DB users password.
     *
     * @param  details  - JSONObject - Details contains the oracle admin details, oracle db end user details and new credentials for the user.
     * @param  operation- String - Passed operation is either change password or reset password.
     * @throws          Exception - Unspecified exception may be thrown while doing password change or reset action.
     */
    public void updatePassword(JSONObject details, String operation) throws Exception {
        Statement st = null;
        try {
            // The connection is opened with the credentials carried in details, which the Javadoc
            // says are the admin's.
            oracleConnection = oracleDBAuthentication.getOracleDBConnection(details);
            oracleConnection.setAutoCommit(false);
            // Upper-cased because the name is later used as a quoted identifier, which Oracle
            // matches case-sensitively, while unquoted user names are stored in upper case.
            String username = ((String) details.get("END_USER_NAME")).toUpperCase();
            String newPassword = (String) details.get("NEW_PASSWORD");
            // A double quote would end the quoted user name or password inside the statement
            if (username.contains("\"") || newPassword.contains("\"")) {
                throw new IllegalArgumentException("Double quotes are not allowed in user name or password");
            }
            // For example, user "scott" and password "Pa55" give: alter user "SCOTT" identified by
            // "Pa55".
            String changeQuery = "alter user \"" + username + "\" identified by \"" + newPassword + "\"";
            st = oracleConnection.createStatement();
            // JDBC's executeUpdate returns 0 for DDL statements, so 0 is treated as success.
            if (st.executeUpdate(changeQuery) == 0) {
                oracleConnection.commit();
                // The log uses the name as supplied, not the upper-cased form.
                logger.log(Level.INFO, "Password " + operation + " in Oracle DB for the user: {0} has done", (String) details.get("END_USER_NAME"));
                if (operation.equals(CHANGE_PWD_ACTION)) {
                    status.put("sSTATUS", "idm.nonad.pwdsync.oracle_db.password_change_success");
                } else if (operation.equals(RESET_PWD_ACTION)) {
                    status.put("sSTATUS", "idm.nonad.pwdsync.oracle_db.password_reset_success");
                }
            } else {
                status.put("eSTATUS", "idm.nonad.pwdsync.oracle_db.change_internal_error");
            }
            st.close();
        } catch (SQLException sqle) {
            // ORA-01918 is Oracle's "user does not exist" error; ORA-00922 is mapped to the
            // complexity key, and any other SQL error becomes the internal-error key.
            if (sqle.getMessage().contains("ORA-01918")) {
                status.put("eSTATUS", "idm.nonad.pwdsync.oracle_db.user_not_found");
            } else if (sqle.getMessage().contains("ORA-00922")) {
                status.put("eSTATUS", "idm.nonad.pwdsync.oracle_db.password_complexity_mismatch");
            } else {
                status.put("eSTATUS", "idm.nonad.pwdsync.oracle_db.change_internal_error");
            }
        } catch (Exception e) {
            status.put("eSTATUS", "idm.nonad.pwdsync.oracle_db.change_internal_error");
        } finally {
            // The Statement is closed again here after the normal-path close; under JDBC, closing
            // an already-closed Statement has no effect.
            oracleDBAuthentication.closeConnection(oracleConnection);
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e1) {
                logger.log(Level.SEVERE, "Exception :: ", e1);
            }
        }

    }

    /**
     * Exceptions are only logged; callers learn the outcome from getStatus.
     */
    @Override
    public void resetPassword(JSONObject details) {
        try {
            updatePassword(details, RESET_PWD_ACTION);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception at oracle reset password :: ", e);
        }
    }

    @Override
    public void changePassword(JSONObject details) {
        try {
            updatePassword(details, CHANGE_PWD_ACTION);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception at oracle change password :: ", e);
        }
    }

    /**
     * Unlocks an account only when dba_users reports a status other than OPEN, for example LOCKED.
     * A missing user and an open account each record their own error key.
     */
    @Override
    public void unlockUser(JSONObject details) throws Exception {
        PreparedStatement preStatement = null;
        Statement st = null;
        ResultSet result = null;
        try {
            oracleConnection = oracleDBAuthentication.getOracleDBConnection(details);
            String username = ((String) details.get("END_USER_NAME")).toUpperCase();
            preStatement = oracleConnection.prepareStatement("select account_status from sys.dba_users where username=?");
            preStatement.setString(1, username);
            result = preStatement.executeQuery();
            if (result.next()) {
                if ("OPEN".equals(result.getString("ACCOUNT_STATUS").toUpperCase())) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.oracle_db.account_not_locked");
                } else {
                    // For user "scott" this runs: alter user "SCOTT"  account unlock.
                    String unlockQuery = "alter user \"" + username + "\"  account unlock";
                    st = oracleConnection.createStatement();
                    if (st.executeUpdate(unlockQuery) == 0) {
                        status.put("sSTATUS", "idm.nonad.pwdsync.oracle_db.account_unlock_success");
                    } else {
                        status.put("eSTATUS", "idm.nonad.pwdsync.oracle_db.account_unlock_failed");
                    }
                }
            } else {
                status.put("eSTATUS", "idm.nonad.pwdsync.oracle_db.user_not_found");
            }
            preStatement.close();
        } catch (Exception ex) {
            // Any failure, including a missing END_USER_NAME, records the unlock internal-error
            // key instead of propagating.
            status.put("eSTATUS", "idm.nonad.pwdsync.oracle_db.unlock.internal_error");
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
                if (preStatement != null) {
                    preStatement.close();
                }
                if (result != null) {
                    result.close();
                }
                oracleDBAuthentication.closeConnection(oracleConnection);
            } catch (Exception e1) {
                logger.log(Level.SEVERE, "Exception :: ", e1);
            }
        }
    }

    /**
     * Checks an end user's password by logging in as that user. Admin credentials are used first
     * to confirm the user exists. If the user lacks the CONNECT role, it is granted for the login
     * attempt and revoked afterwards.
     */
    @Override
    public boolean connectAccount(JSONObject details) throws Exception {
        PreparedStatement preStatement = null;
        Statement st = null;
        ResultSet result = null;
        // A copy, so that swapping in the admin credentials leaves the caller's USER_NAME and
        // PASSWORD, the end user's, untouched.
        JSONObject adminDetails = new JSONObject(details.toString());
        OracleConnection endUserConnection = null;
        try {
            String username = ((String) details.get("USER_NAME")).toUpperCase();
            adminDetails.put("USER_NAME", (String) details.get("ADMIN_USER_NAME"));
            adminDetails.put("PASSWORD", (String) details.get("ADMIN_PASSWORD"));
            oracleConnection = oracleDBAuthentication.getOracleDBConnection(adminDetails);
            preStatement = oracleConnection.prepareStatement("SELECT * FROM dba_users WHERE username = ?");
            preStatement.setString(1, username);
            result = preStatement.executeQuery();
            if (result.next()) {
                // Looks only for a direct CONNECT grant; without one, the end-user login below
                // would fail even with a correct password.
                preStatement = oracleConnection.prepareStatement("select granted_role priv from dba_role_privs where grantee=? and granted_role ='CONNECT'");
                preStatement.setString(1, username);
                result = preStatement.executeQuery();
                oracleConnection.setAutoCommit(false);
                if (!result.next()) {
                    // The user lacks CONNECT: grant it temporarily to verify the user's credentials, then revoke it
                    // A double quote would end the quoted user name inside the statement
                    if (username.contains("\"")) {
                        throw new IllegalArgumentException("Double quotes are not allowed in user name");
                    }
                    String quotedUsername = "\"" + username + "\"";
                    String grant = "grant connect to " + quotedUsername;
                    st = oracleConnection.createStatement();
                    if (st.executeUpdate(grant) == 0) {
                        try {
                            // This login throws when the end user's password is wrong. The catch
                            // below still revokes the temporary grant before reporting the error.
                            endUserConnection = oracleDBAuthentication.getOracleDBConnection(details);
                            String revoke = "revoke connect from " + quotedUsername;
                            st = oracleConnection.createStatement();
                            if (st.executeUpdate(revoke) == 0) {
                                oracleConnection.commit();
                            }
                            // Writes the upper-cased name back into the caller's details on
                            // success.
                            details.put("USER_NAME", username);
                            return true;
                        } catch (Exception e) {
                            String revoke = "revoke connect from " + quotedUsername;
                            st = oracleConnection.createStatement();
                            if (st.executeUpdate(revoke) == 0) {
                                oracleConnection.commit();
                            }
                            // The driver's login error message itself becomes the eSTATUS value,
                            // not a message key.
                            status.put("eSTATUS", e.getMessage());
                            return false;
                        }
                    } else {
                        status.put("eSTATUS", "idm.nonad.pwdsync.oracle_db.invalid_credential_user");
                        return false;
                    }
                } else {
                    try {
                        // The user already holds CONNECT, so no grant or revoke is needed.
                        endUserConnection = oracleDBAuthentication.getOracleDBConnection(details);
                        details.put("USER_NAME", username);
                        return true;
                    } catch (Exception e) {
                        status.put("eSTATUS", e.getMessage());
                        return false;
                    }
                }
            } else {
                status.put("eSTATUS", "idm.nonad.pwdsync.oracle_db.user_not_found");
                return false;
            }
        } catch (Exception exc) {
            // Outer failures such as a failed admin login, a missing user name or a double quote
            // store the exception message as eSTATUS.
            status.put("eSTATUS", exc.getMessage());
            logger.log(Level.SEVERE, "Problem while connecting Oracle domain. {0} ", exc.getMessage());
        } finally {
            try {
                // This runs even after the returns above, so both the admin and the end-user
                // connection are closed on every exit.
                oracleDBAuthentication.closeConnection(oracleConnection);
                oracleDBAuthentication.closeConnection(endUserConnection);
                if (st != null) {
                    st.close();
                }
                if (preStatement != null) {
                    preStatement.close();
                }
                // A failure recorded in eSTATUS surfaces here as an OracleDBException instead of
                // the false return value.
                if (status.has("eSTATUS")) {
                    throw new OracleDBException((String) status.get("eSTATUS"));
                }
                if (result != null) {
                    result.close();
                }
            } catch (Exception e1) {
                logger.log(Level.SEVERE, "Exception :: ", e1);
                // A cleanup failure is also rethrown as an OracleDBException carrying the current
                // eSTATUS value.
                throw new OracleDBException((String) status.get("eSTATUS"));
            }
        }
        // Reached only after the outer catch, and only when the finally block did not throw.
        return false;
    }

    /**
     * Appends "_message" to the error key, or failing that the success key. For example,
     * "idm.nonad.pwdsync.oracle_db.user_not_found" becomes
     * "idm.nonad.pwdsync.oracle_db.user_not_found_message". An error takes precedence over an
     * earlier success.
     */
    @Override
    public JSONObject getStatus() {
        try {
            if (status.has("eSTATUS")) {
                status.put("DISPLAY_MESSAGE", status.get("eSTATUS") + "_message");
            } else if (status.has("sSTATUS")) {
                status.put("DISPLAY_MESSAGE", status.get("sSTATUS") + "_message");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception :: ", e);
        }
        return status;
    }
}
