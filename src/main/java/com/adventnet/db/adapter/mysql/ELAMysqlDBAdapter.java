/*
 * Lets a password change run only against the bundled database. It rejects an unbundled setup and
 * skips a change to the same password. Otherwise it invalidates the initializer's command
 * template, then runs an update and a privilege flush on the caller's connection.
 */
package com.adventnet.db.adapter.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ELAMysqlDBAdapter extends MysqlDBAdapter {
    
    private static final Logger LOGGER = Logger.getLogger(ELAMysqlDBAdapter.class.getName());
    
    @Override
    public boolean changePassword(String userName, String oldPassword, String newPassword, Connection c) throws SQLException {
        // Throws rather than returning false, so callers must handle SQLException for an unbundled
        // database.
        if (!isBundledDB()) {
            throw new SQLException("ChangePassword can be invoked for the database which has been bundled with the product!!");
        }
        
        // Equal passwords are a no-op reported as false, not an error; a null oldPassword throws
        // NullPointerException here.
        if (oldPassword.equals(newPassword)) {
            LOGGER.log(Level.WARNING, "old and new password is same for the user {0}", userName);
            return false;
        }
        
        LOGGER.info("Going to change database password for the user: " + userName);
        String query = "update mysql.user set Password = OLD_PASSWORD(?)";
        String query1 = "flush privileges";
        
        Statement stmt = null;
        PreparedStatement pstmt = null;
        boolean result = false;
        try {
            ((MySqlDBInitializer) getDBInitializer()).invalidateCommandTemplate();
            pstmt = c.prepareStatement(query);
            pstmt.setString(1, newPassword);
            pstmt.executeUpdate();
            LOGGER.log(Level.FINE, "Executed statement :: [{0}]", new Object[]{query});
            stmt = c.createStatement();
            // The flush makes the server reload its grant tables so the updated password takes
            // effect.
            stmt.executeUpdate(query1);
            LOGGER.log(Level.FINE, "Executed statement :: [{0}]", new Object[]{query1});
            result = true;
        } catch (SQLException e) {
            result = false;
            throw e;
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
        return result;
    }
}
