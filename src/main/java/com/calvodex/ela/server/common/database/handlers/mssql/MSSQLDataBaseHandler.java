/*
 * Builds and runs bcp.exe bulk loads into SQL Server. init reads the default persistence
 * properties and splits the JDBC URL into server, port, database, instance and an optional domain.
 * loadDumpDataQuery turns those fields and a BulkUploadDetailsBean into the bcp argument list, so
 * init must run first. dumpData then runs that command under the inherited lock, appends the
 * tool's output to logs/dbDump.log, and reports failure when the output contains failure text.
 */
package com.calvodex.ela.server.common.database.handlers.mssql;

import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.la.util.QueryUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.ProcessBuilderWrapper;
import com.calvodex.ela.server.common.util.IOUtil;
import com.calvodex.itsf.common.database.BulkUploadDetailsBean;
import com.calvodex.itsf.common.database.DataBaseSpecificActions;
import com.calvodex.itsf.common.database.DefaultDatabaseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class MSSQLDataBaseHandler extends DefaultDatabaseHandler {
  /**
   * Passed to bcp as the field terminator (-t) and returned by getFieldDelimiter, so files written
   * with this delimiter and files loaded by bcp agree.
   */
  private String delimiter = "|**|";//$NON-NLS-1$
  /**
   * Set only on the fallback parsing path when a Domain entry is found; it makes loadDumpDataQuery
   * use -T instead of -U/-P.
   */
  private boolean isNtlmSso = false;
  private static final Logger LOGGER = Logger.getLogger(MSSQLDataBaseHandler.class.getName());

  /**
   * Fills the inherited connection fields from the "url", "username" and "password" properties,
   * and returns this so callers can chain it, as OPDBProviderImpl does.
   */
  @Override
  public DataBaseSpecificActions init(){
	  
	  Properties dbProp = PersistenceInitializer.getDefaultDBProps();
	  connectionURL = dbProp.getProperty("url");
	  // Remove whitespace from the connection URL before parsing it
	  connectionURL = connectionURL.replaceAll(" ", "");
      try{
    	  URI uri=new URI(connectionURL);
    	  // A URI without a readable host or port is forced into the catch block, where the
    	  // adapter splits the URL instead.
    	  if(uri.getHost() == null || uri.getPort() == -1){
    		  throw new Exception("URI parsing fails.going to parse manually");
    	  }  	  	  
    	  dbServer=uri.getHost();
    	  dbPort=Integer.toString(uri.getPort());
    	  // For a path "/logs;instance=SQLEXP", substring(1) gives "logs;instance=SQLEXP",
    	  // instanceName becomes "SQLEXP" (9 is the length of "instance="), and dbName is then cut
    	  // at ";" to "logs".
    	  dbName=uri.getPath().substring(1);
    	  // to get the instance name
    	  if(dbName.contains("instance=")){
    		  instanceName=dbName.substring(dbName.indexOf("instance=")+9);
    	  }
    	  if(dbName.contains(";")){
    		  dbName=dbName.substring(0, dbName.indexOf(";"));
    	  }
      }catch(Exception exu){
    	  // Key-value fallback: "DatabaseName" is preferred over "DBName", and the instance is
    	  // read from "instance" or else "instanceName".
    	  Map urlParam = new MssqlDBAdapter().splitConnectionURL(connectionURL);
          if(urlParam.containsKey("DatabaseName")){
              dbName = (String)urlParam.get("DatabaseName");
          }else{
              dbName = (String)urlParam.get("DBName");
          }
          dbServer = (String)urlParam.get("Server");
          dbPort = (String)urlParam.get("Port");
          if(connectionURL.contains("instance")){
        	  instanceName= urlParam.get("instance")!=null?(String)urlParam.get("instance"):(String)urlParam.get("instanceName");
          }
          // A domain can sit directly in the split map or inside its nested "urlProps" Properties;
          // either one switches to integrated login.
          if(urlParam.containsKey("Domain")){
        	  domain=(String)urlParam.get("Domain");
        	  isNtlmSso=true;
          }else if(urlParam.containsKey("urlProps")){
        	  Properties urlProps=(Properties)urlParam.get("urlProps");
        	  if(urlProps.containsKey("Domain")){
            	  domain=urlProps.getProperty("Domain");
            	  isNtlmSso=true;
              }
          }
      }
	  userName = dbProp.getProperty("username");
      // Prefixes the domain as bcp expects, e.g. domain "DOM" and user "sa" give "DOM\sa".
      if(domain != null) {
          userName = domain+"\\"+userName;
      }
	  password = dbProp.getProperty("password");
      return this;
  }
  
  public String getFieldDelimiter() {
    return delimiter;
  }

  public String getNullValue() {

    return ""; //$NON-NLS-1$
  }
  
  @Override
  public String getEscapedString(String value) {

    return super.getEscapedString(value);
  }

  /**
   * Executes the DB Dump query
   * 
   * @param command
   * @param file
   * @param optionalArgs
   * @throws IllegalArgumentException
   * @return boolean
   */
  @Override
  public boolean dumpData(String command, String file, ArrayList<String> optionalArgs) throws IllegalArgumentException {
    // The inherited lock lets only one dump run at a time among callers sharing it; it is released
    // in finally even when the command throws.
    boolean result = false;
    lock.lock();
    try {
      LOGGER.fine(new StringBuilder("DumpData called with command : ").append(QueryUtil.formatMSSQLQuery(command)).toString());
      result = executeBCPCommand(command,optionalArgs);
    } finally {
      lock.unlock();
    }

    return result;
  }

  /**
   * executes the query
   * 
   * @param command
   * @param args
   * @return boolean
   */
  protected boolean executeBCPCommand(String command, ArrayList<String> args) {
    boolean status = true;
    BufferedReader in = null;
    FileOutputStream fos = null;
    File home = new File(System.getProperty("server.dir") + File.separator + "bin");//$NON-NLS-1$  //$NON-NLS-2$
    String temp = null;
    try {
      fos = new FileOutputStream(System.getProperty("server.home") + File.separator + "logs" + File.separator + "dbDump.log", true); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
    } catch (Exception exp) {
      // If the log cannot be opened, fos stays null and checkAndWrite silently skips all logging,
      // but the command still runs.
      LOGGER.info(BaseStatusCode.getBaseStatusCode(5000).toString());
    }
    try {
      synchronized (this) {
        checkAndWrite(fos, "Dumping command - " + QueryUtil.formatMSSQLQuery(command));
        
        Process process = ProcessBuilderWrapper.executeCommand(command, args, null, home.exists() ? home : null,true);
        in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Reads standard output until the process closes it, so the loop waits for bcp to finish
        // writing.
        while ((temp = in.readLine()) != null) {
          if(temp.contains("BCP copy in failed") || temp.contains("Error")) {
            status = false;
          }
          checkAndWrite(fos, temp);
        }

        // The process is only destroyed after its output has been fully drained.
        process.destroy();
        checkAndWrite(fos, "--------------------------------------------------------------------\n"); //$NON-NLS-1$
      }
    } catch (Exception ex) {
      status = false;
      checkAndWrite(fos, "\nError while executing query to import sql file into database");
      // Returns false at once, and finally still closes the log stream and the reader.
      return status;
    } finally {
      IOUtil.closeIOStream(null, fos);
      IOUtil.closeReaderWriter(in, null);
    }

    return status;
  }

  /**
   * Does nothing when fos is null; a failed write is logged together with the line that could not
   * be written.
   */
  private void checkAndWrite(FileOutputStream fos, String data) {
    if (fos != null) {
      try {
        fos.write((data + "\n").getBytes()); //$NON-NLS-1$
      } catch (IOException e) {
    	  LOGGER.info(data +" \n Exception details : "+e.getMessage());
      }
    }
  }

  public String getDataBaseInstance() {
    
   return instanceName;
  }

  /**
   * UTF-16LE pairs with bcp's -w Unicode mode, which loadDumpDataQuery uses when the bean is not
   * in character format.
   */
  public String getFileEncoding() {
    return "UTF-16LE";
  } 

  /**
   * Renders the list with ArrayList.toString, e.g. "bcp.exe [[logs].dbo.T, IN, ...]".
   */
  public String getDebugDumpQuery(Pair<String, ArrayList<String>> query) {
    return query.getLeft() +(query.getRight() !=null?" "+query.getRight():"");
  }

  @Override
  public Pair<String, ArrayList<String>> loadDumpDataQuery(BulkUploadDetailsBean bean, String filePath) throws IllegalArgumentException {    
    ArrayList<String> args=new ArrayList<>();
    try {      
      args.add("["+dbName+"].dbo."+bean.getTableName());
      args.add("IN");
      args.add(filePath);
      args.add("-S");
      // A named instance is addressed as server\instance and otherwise as server,port, so the port
      // is ignored when an instance is set.
      if(instanceName != null && !instanceName.equals("")) {
        args.add(dbServer+"\\"+instanceName);
      } else {
        args.add(dbServer+","+dbPort);
      }
      // -r is added only when the bean's terminator differs from the platform line separator
      // (compared ignoring case).
      if(bean.getLineTerminator() != null && !System.getProperty("line.separator").equalsIgnoreCase(bean.getLineTerminator())){
          args.add("-r");
          args.add(bean.getLineTerminator());
      }
      args.add("-t");
      args.add(this.delimiter);
      
      // -e argument redirects errors to the given file
      args.add("-e");
      // This relative path resolves against the process working directory, which executeBCPCommand
      // sets to server.dir/bin when that folder exists.
      args.add(".."+File.separator+"logs"+File.separator+"datainerr.txt");      
      if (bean.isCharacterFormat()) {
        args.add("-c");
      } else {
        //For UTF-16
        args.add("-w");
      }
      // Without a user name, or with a domain login, -T is used and no password is passed.
      if(userName != null && !isNtlmSso) {
    	  args.add("-U");
          args.add(userName);
          args.add("-P");
          args.add(password);
      } else {
    	  args.add("-T");		//Current windows process will be used to connect to SQL Server
      }
      if(bean.isNullValueForEmptyColumn()) {
         args.add("-k");    // -k will insert null value for the column which doesn't have value
      }
    } catch (Exception e) {
    	LOGGER.info("Exception while data dump : " + e.getMessage());
    }
    return Pair.of("bcp.exe", args);
  }

  public String getEncloseChar() {
    return "";
  }
  
  public int getBulkUploadLimit() {
	  
	  // Fixed batch limit of 1000, the same as the PostgreSQL handler.
	  return 1000;
  }
}
