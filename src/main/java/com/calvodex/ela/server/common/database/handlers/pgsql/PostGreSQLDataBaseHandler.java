/*
 * Loads files into PostgreSQL through the driver's COPY support. loadDumpDataQuery builds a "COPY
 * ... FROM stdin" statement from the bean. dumpData opens a fresh JDBC connection under the
 * inherited lock and streams the file into that statement with CopyManager. Escaped values are
 * wrapped in double quotes to match the CSV quoting that COPY expects.
 */
package com.calvodex.ela.server.common.database.handlers.pgsql;

import com.calvodex.itsf.common.database.BulkUploadDetailsBean;
import com.calvodex.itsf.common.database.DefaultDatabaseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class PostGreSQLDataBaseHandler extends DefaultDatabaseHandler {

  private static final Logger LOGGER = Logger.getLogger(PostGreSQLDataBaseHandler.class.getName());

  /**
   * For table "t", columns "a,b", terminator "|" and no escape character, this yields "COPY t
   * (a,b) FROM stdin WITH CSV DELIMITER '|' ESCAPE '\' NULL '\N' ".
   */
  @Override
  public Pair<String, ArrayList<String>> loadDumpDataQuery(BulkUploadDetailsBean bean, String filePath)  {
    StringBuilder loadDataBuffer = new StringBuilder();
    loadDataBuffer.append("COPY ");
    loadDataBuffer.append(bean.getTableName());
    if (bean.getColumnOrder() != null) {
      loadDataBuffer.append(" (").append(bean.getColumnOrder()).append(")");
    }
    loadDataBuffer.append(" FROM stdin");
    // CSV, ESCAPE and NULL options are added only when a field terminator is set; otherwise COPY
    // uses its default text format.
    if (bean.getFieldTerminator() != null) {
      loadDataBuffer.append(" WITH CSV DELIMITER '");
      loadDataBuffer.append(bean.getFieldTerminator());
      loadDataBuffer.append("'"); 
      // Use the bean's escape character, or a backslash by default
      if (bean.getEscapeChar() != null) {
        loadDataBuffer.append(" ESCAPE ");
        loadDataBuffer.append("'");
        loadDataBuffer.append(bean.getEscapeChar());
        loadDataBuffer.append("'");
      } else {
        loadDataBuffer.append(" ESCAPE ");
        loadDataBuffer.append("'\\'");
      }
        loadDataBuffer.append(" NULL '\\N' ");
    }

    // No argument list is needed because the whole statement is sent through copyIn.
    return Pair.of(loadDataBuffer.toString(), null);
  }

  @Override
  public boolean dumpData(String query, String file, ArrayList<String> optionalArgs) throws IllegalArgumentException {
    boolean status = true;
    LOGGER.fine("DumpData called with query  : " + query);

    // Taken before try and released in finally, so one failing copy cannot leave the lock held.
    super.lock.lock();
    Connection conn = null;
    Reader in = null;

    try {
      conn = DriverManager.getConnection(getConnectionURL(), userName, password);
      // The cast needs the connection to come from the PostgreSQL driver; any other kind fails and
      // makes dumpData return false.
      BaseConnection baseConnection = (BaseConnection) conn;
      CopyManager mgr = new CopyManager(baseConnection);
      in = new BufferedReader(new FileReader(new File(file)));
      // The file is read with the platform default charset and streamed as COPY's stdin; the
      // returned row count is only logged.
      long rowsAffected = mgr.copyIn(query, in);
      LOGGER.log(Level.FINE, "rows affected while copying from file to Db :  " + rowsAffected);
      status = true;
    } catch (SQLException sql) {
      LOGGER.log(Level.SEVERE, "sqlException while updating data from file to DB : " + sql.getMessage());
      status = false;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception while updating data from file to DB : " + e.getMessage());
      status = false;
    } finally {
      if (conn != null) {
        try {
          conn.close();
        } catch (Exception e) {
          LOGGER.log(Level.INFO, "Exception while closing connection after dump query : " + e.getMessage());
        }
      }
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          LOGGER.log(Level.INFO, "Exception while closing reader after dump query : " + e.getMessage());
        }
      }
     super.lock.unlock();
    }
    LOGGER.fine("Dump to specified Table completed");
    return status;
  }
  
  @Override
  public String getEscapedString(String value) {
	  // Wraps the parent's escaped text in double quotes, e.g. abc becomes "abc" (with quotes),
	  // matching CSV mode in COPY.
	  return new StringBuffer(getEncloseChar()).append(super.getEscapedString(value)).append(getEncloseChar()).toString();
  }

  public String getEncloseChar() {
    
    return "\"";
  }
  
  public int getBulkUploadLimit() {
	  
	  // Fixed batch limit of 1000, as in the SQL Server handler.
	  return 1000;
  }


}
