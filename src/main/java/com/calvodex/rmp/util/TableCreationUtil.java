/*
 * Holds two start-up helpers: one puts the Aspose email jar on the class path and applies its
 * license file, the other creates two JSON-column tables for backup data if they do not already
 * exist.
 */
package com.calvodex.rmp.util;

import com.adventnet.db.api.RelationalAPI;
import com.aspose.email.License;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.Starter;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class TableCreationUtil {

    public static void updateAposeLicense() {
        try {
            String asposeEmailLocation = Starter.getProductHome() + File.separator + "lib" + File.separator + "aspose-email-19.10-jdk16.jar";
            // The jar is added before License is constructed, and the license path is relative, so
            // it resolves against the process working directory. Any failure is only printed to
            // standard error and start-up continues.
            Starter.addClassPath(asposeEmailLocation);
            License license = new License();
            license.setLicense("../licenses/ASPOSE_EMAIL_FOR_JAVA_19.10.txt");
            LogWriter.general.info("Starter.updateAsposeLicense: licensed aspose library");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void createNoSqlTable(Statement stmt, Connection conn) throws SQLException {
        // Both arguments are replaced at once by a new connection and statement, so the values the
        // caller passes are never used and the caller's references stay unchanged.
        conn = RelationalAPI.getInstance().getConnection();
        stmt = conn.createStatement();
        // IF NOT EXISTS leaves an existing table as it is, including its old columns, so repeated
        // calls do not fail.
        String query = "CREATE TABLE IF NOT EXISTS RMPBackupData(ID CHAR(50) PRIMARY KEY, DATA JSON NOT NULL)";
        stmt.executeUpdate(query);
        query = "CREATE TABLE IF NOT EXISTS RMPBackupInfoDashboard(DOMAIN_ID INTEGER, BACKUP_ID BIGINT PRIMARY KEY, DATA JSON NOT NULL)";
        stmt.executeUpdate(query);
    }
}
