/*
 * Decides whether a connected PostgreSQL server is acceptable. Version 10 and later defer to the
 * parent adapter's check, and 9.2 up to 10 are accepted directly. Older versions print a console
 * message and are rejected.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.mfw.ConsoleOut;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ELAPostgresDBAdapter extends PostgresDBAdapter {

    private static final Logger LOG = Logger.getLogger(ELAPostgresDBAdapter.class.getName());

    @Override
    public boolean validateVersion(Connection con) {
        try {
            DatabaseMetaData dbm = con.getMetaData();
            LOG.log(Level.INFO, "Postgres version ::: {0}", dbm.getDatabaseProductVersion());
            // Joins major and minor into a float, e.g. major 9 and minor 6 give 9.6, which lands
            // in the accepted 9.2 branch.
            Float dbVer = new Float(dbm.getDatabaseMajorVersion() + "." + dbm.getDatabaseMinorVersion());
            if (dbVer >= new Float("10")) {// For Postgres 10 need to call super method
                return super.validateVersion(con);
            } else if (dbVer >= new Float("9.2")) { //NO I18N
                return true;
            } else {
                ConsoleOut.println("Trying to connect to an incompatible version, PostgreSQL " + dbm.getDatabaseProductVersion() + " Only PostgreSQL versions 9.2 and above are supported");
            }
        } catch (SQLException ex) {
            // Metadata failures are printed and fall through to false.
            ex.printStackTrace();
        }
        return false;
    }

}
