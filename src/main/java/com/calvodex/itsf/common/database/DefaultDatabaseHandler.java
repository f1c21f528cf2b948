/*
 * Base handler that reads the default database properties at construction and splits the
 * connection URL into server, port and database name, keeping user name and password alongside. It
 * first tries java.net.URI on the URL without its first ten characters. If that gives no host or
 * port, or throws, it falls back to cutting the string by hand. Subclasses supply the
 * dump-specific methods, while this class fixes a tab field delimiter, the platform file encoding
 * and a backslash-N null marker.
 */
package com.calvodex.itsf.common.database;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.itsf.common.util.StringUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Default DB Handler
 */
public abstract class DefaultDatabaseHandler implements DataBaseSpecificActions {

  protected String dbName = null;
  protected String dbPort = null;
  protected String dbServer = null;
  protected String userName = null;
  protected String password = null;
  protected String connectionURL = null;
  protected String instanceName = null;
  protected String domain = null;

  protected final ReentrantLock lock = new ReentrantLock();
  private static final Logger LOGGER = Logger.getLogger(DefaultDatabaseHandler.class.getName());

  /**
   * default constructor
   */
  public DefaultDatabaseHandler() {
    init();
  }

  /**
   * Initializing DataBase specific parameters
   */
  public DataBaseSpecificActions init() {
    Properties dbProp = PersistenceInitializer.getDefaultDBProps();
    connectionURL = dbProp.getProperty("url");
    // Spaces are removed so that neither the URI parser nor the index-based fallback sees them.
    connectionURL =connectionURL.replaceAll(" ", "") ;
    try { // URI parser of java for getting host ip port
      URI uri = new URI(connectionURL.substring(10));
      if (uri.getHost() != null && uri.getPort() != -1) {
    	dbServer = uri.getHost();
        dbPort =Integer.toString(uri.getPort());
        // The path starts with "/", so substring(1) drops it, and anything from the first ";" on
        // is cut off.
        dbName = uri.getPath().substring(1);
        if(dbName.contains(";"))
        {
          dbName = dbName.substring(0,dbName.indexOf(";"));
        }
      } else {
        throw new Exception("URI parsing fails.going to parse manually");
      }
    } catch (Exception e) {// mysql jdbc:mysql://
    LOGGER.info("Exception while database Initialization :" + e.getMessage());
    dbServer = connectionURL.substring(connectionURL.indexOf("://") + 3);
    dbName = dbServer.substring(dbServer.indexOf("/") + 1);
      if(dbName.contains(";"))
      {
        dbName = dbName.substring(0,dbName.indexOf(";"));
      }
    if (dbServer.indexOf(":") != -1) {
      if (dbServer.indexOf("/") != -1) {
        dbPort = dbServer.substring(dbServer.indexOf(":") + 1, dbServer.indexOf("/"));
      }
      if(dbServer.indexOf(";") != -1)
      {
        dbPort = dbServer.substring(dbServer.indexOf(":") + 1, dbServer.indexOf(";"));
      }
      dbServer = dbServer.substring(0, dbServer.indexOf(":"));
    } else {
      // Without a ":" no port is set and the server is everything before the first "/".
      dbServer = dbServer.substring(0, dbServer.indexOf("/"));
    }
    }

        //authentication
    userName = dbProp.getProperty("username");
    password = dbProp.getProperty("password");
    return this;

  }

  public String getUserName() {
    return userName;
  }


  public String getPassword() {
    return password;
  }

  public String getServer() {
    return dbServer;
  }



  public String getDataBaseName() {
    return dbName;
  }

  public String getPort() {
    return dbPort;
  }

  public String getConnectionURL() {
    return connectionURL;
  }

  public String getFieldDelimiter() {
    return "\t";
  }

  public String getFileEncoding() {
    return System.getProperty("file.encoding");
  }

  public String getEscapedString(String value) {
    String quotedString = StringUtil.getEscapedString(value);
    return quotedString;
  }
  
 

  public String getDebugDumpQuery(Pair<String,ArrayList<String>>query)
    {
      return query.getLeft();
    }

  public String getNullValue() {
    return "\\N";
  }
  /**
   * Returns an empty string for null and the value itself otherwise.
   */
  public String justify(String data)
  {
    String result = "";
    if(data != null)
    {
      result = data;
    }
    
    return result;
  }

}
