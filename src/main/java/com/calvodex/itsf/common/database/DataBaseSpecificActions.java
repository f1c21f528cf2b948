package com.calvodex.itsf.common.database;

import java.util.ArrayList;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Interface for database Specific actions
 *
 */
public interface DataBaseSpecificActions extends DefaultValueProvider
{
  /**
   * Data Dump Action for NatedDump
   * @param dumpQuery BCP Command
   * @param filePath <code>File location</code>
   * @param args    Database common params
   */
  boolean dumpData(String dumpQuery,String filePath,ArrayList<String> args);

  /**
   * Database user name
   * @return <code>DB user name</code>
   */
  String getUserName();

  /**
   *Database password
   * @return <code>DB Password</code>
   */
  String getPassword();

  /**
   * DB Server name or IP address in case of instance check for remote dump and local dump status
   * @return <code> DB Server name or IP address</code>
   */
  String getServer();

  /**
   * Database Name
   * @return <code>Database Name</code>
   */
  String getDataBaseName();

  /**
   * Port on which DB listens for connection
   * @return <code>DB port</code>
   */
  String getPort();

  /**
   * DataBase Connection URL property
   * @return <code>URL of database</code>
   */
  String getConnectionURL();

  /**
   * Encoding of the Database
   * @return <code> Encoding of Database</code>
   */
  String getFileEncoding();


  /**
   * Debug version of BCPQuery
   * @param query <BCPCommand,fileName<table dump partions>>
   * @return <code>Debug Version</code>
   */
  String getDebugDumpQuery(Pair<String,ArrayList<String>>query);

  /**
   * Exact BCP command for the DB MYSQL
   * @param bulkUploadDetailsBean
   * @param filePath
   */
  Pair<String, ArrayList<String>> loadDumpDataQuery(BulkUploadDetailsBean bulkUploadDetailsBean, String filePath) throws IllegalArgumentException;
 
}
