/*
 * Registers this managed server with an admin server at start-up. main accepts no arguments, needs
 * the enterprise properties file to exist, reads its start ID range and calls
 * registerWithAdminServer, exiting with -1 when registration fails. registerWithAdminServer builds
 * HTTP parameters from the enterprise file, a sequence ID read from the database and a host name,
 * then posts them. On a 200 response whose REGISTER_RESPONSE header is "1", it writes the returned
 * properties back into the enterprise file, except the risk posture redirection value, which goes
 * to a database table. Console messages are framed by dashed lines.
 */
package com.calvodex.ela.server.distributed;

import HTTPClient.HTTPResponse;

import com.adventnet.la.tools.ConnectionUtil;
import com.adventnet.la.util.DBServerStatusUtil;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.util.PropertiesFileUtil;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;

public class DistributedStartUpUtil {
  /**
   * Every message, and the stack trace from saveRiskPostureRedirectionParams, goes to this stream,
   * which is taken from System.out when the class loads.
   */
  private static PrintStream consoleOut = System.out;

  public static void main ( String[] args ) {
    String message;

    // Any argument at all is rejected, because all input comes from the enterprise file.
    if ( args != null && args.length > 0 ) {
      printUsage( "DistributedStarUpUtil: Usage - No Command Line argument " );
      return;
    }

    java.io.File ENTERPRISE_FILE = new File( DistributedSystemConstants.Files.Enterprise.PATH );
    if ( !ENTERPRISE_FILE.exists() ) {
      printUsage( "enterprise.txt is not available. Use ConvertToManagedServer.bat / ConvertToManagedServer.sh to register with the admin server." );
      return;
    }

    try {
      String startID = PropertiesFileUtil.getPropertyValue( DistributedSystemConstants.Files.Enterprise.PATH, "server.startidrange" );

      // Passing a null connection makes saveRiskPostureRedirectionParams open its own connection
      // and close it again; isConverted is false for this start-up path.
      if ( !registerWithAdminServer( startID, false, null ) ) {
        System.exit( -1 );
      }
    }
    catch ( IOException e ) {
      message = "Problem retrieving enterprise.txt file. Kindly check and restart the registration process";
      printUsage( message );
      System.exit( -1 );
    }
    finally {
      try {
        ConnectionUtil.shutDownDB();
      }
      catch ( Exception e ) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Looks up the PARAM_VALUE of the PRODUCT_SEQ_NO row with a bound parameter. A failure
   * propagates to registerWithAdminServer's generic catch, which prints "Register Failed, Connect
   * Support".
   */
  private static String getSequenceIDDuringRegistration() throws Exception {
    String CRITERIA_STRING = "PRODUCT_SEQ_NO";
    String query = "select PARAM_VALUE from ADSPRODUCTPARAMS where PARAM_NAME = ?";
    return DBUtil.getSingleValueFromTableUsingRawQuery( query, new String[] { CRITERIA_STRING } );
  }

  public static boolean registerWithAdminServer( String startID, boolean isConverted, Connection connection ) {
    String message;
    try {
      Properties enterpriseProperties = PropertiesFileUtil.getPropertiesFromFile( DistributedSystemConstants.Files.Enterprise.PATH );
      ArrayList<DistributedSystemServletHandler.HttpParameter> registerParams = new ArrayList<DistributedSystemServletHandler.HttpParameter>();
      // Only an exact lowercase "https" selects HTTPS. A missing webserver.protocol key throws
      // NullPointerException, which ends in the generic catch below.
      Boolean useHttps = enterpriseProperties.getProperty( "webserver.protocol" ).equals( "https" );
      String hostName = enterpriseProperties.getProperty( "CollectorIP" );
      String proxyConfig = enterpriseProperties.getProperty( "proxy.host" );

      registerParams.add( new DistributedSystemServletHandler.HttpParameter( "startID", startID ) );
      registerParams.add( new DistributedSystemServletHandler.HttpParameter( "buildNumber", DistributedSystemUtil.getBuildNumber() ) );
      registerParams.add( new DistributedSystemServletHandler.HttpParameter( "webServer.port", enterpriseProperties.getProperty( "webserver.port" ) ) );
      registerParams.add( new DistributedSystemServletHandler.HttpParameter( "useHttps", useHttps ) );
      registerParams.add( new DistributedSystemServletHandler.HttpParameter( "isConverted", isConverted ) );
      registerParams.add( new DistributedSystemServletHandler.HttpParameter( "sequenceID", getSequenceIDDuringRegistration() ) );
      // A missing or blank CollectorIP falls back to the local host name.
      if ( hostName == null || hostName.trim().length() == 0 ) {
        hostName = InetAddressHandler.getHostName();
      }
      registerParams.add( new DistributedSystemServletHandler.HttpParameter( "hostName", hostName ) );

      // Only a flag is sent, and only when proxy.host is non-empty; the proxy host itself is not
      // part of the request.
      if ( proxyConfig != null && !proxyConfig.isEmpty() ) {
        registerParams.add( new DistributedSystemServletHandler.HttpParameter( "proxyConfig", "true" ) );
      }

      HTTPResponse httpResponse = DistributedSystemServletHandler.registerWithAdminServer( registerParams );

      if ( httpResponse.getStatusCode() == 200 ) {
        Properties returnedProperties = new Properties();
        String responseHeader = httpResponse.getHeader( "REGISTER_RESPONSE" );
        returnedProperties.load( httpResponse.getInputStream() );
        // "1" means the admin server accepted the registration. For any other value, the returned
        // error text is stored under the error key in the enterprise file and printed. A missing
        // header throws NullPointerException, which is caught generically.
        if ( !responseHeader.equals( String.valueOf( 1 ) ) ) {
          DistributedSystemUtil.updateEnterpriseProperties( "error", returnedProperties.getProperty( "error" ) );
          message = returnedProperties.getProperty( "error" );
          // Show error message from AdminServer
          printUsage( message );
          return false;
        }
        else {
          // This value is saved in the database rather than the enterprise file. Removing it here
          // keeps the loop below from copying it into the file.
          if ( returnedProperties.containsKey( "RISK_POSTURE_REDIRECTION_PARAMS" ) ) {
            // saving under system configurations table
            saveRiskPostureRedirectionParams( returnedProperties.getProperty( "RISK_POSTURE_REDIRECTION_PARAMS" ), connection );
            returnedProperties.remove( "RISK_POSTURE_REDIRECTION_PARAMS" );
          }

          Set<Object> keys = returnedProperties.keySet();
          String path = DistributedSystemConstants.Files.Enterprise.PATH;
          // Each returned key overwrites the enterprise file entry of the same name. isDeleted and
          // error are removed on every pass, which has the same effect as removing them once. If
          // the response carries no properties, they are left in place.
          for ( Object key : keys ) {
            DistributedSystemUtil.updateEnterpriseProperties( (String) key, returnedProperties.getProperty( (String) key ) );

            DistributedSystemUtil.deleteKeyFromEnterpriseProperties( path, "isDeleted" );
            DistributedSystemUtil.deleteKeyFromEnterpriseProperties( path, "error" );
          }

          // Reloads the in-memory distributed properties so they see the values just written.
          DistributedSystemProperties.reinitialize();
        }
      }

      // Clears the admin-down flag that the ConnectException branch sets.
      DistributedSystemParameters.setAdminServerDown( false );
      message = "Successfully registered with the admin server.";
      printUsage( message );
      return true;
    }
    catch ( ConnectException e ) {
      message = "Register Failed, Admin server is down please try after starting admin server";
      printUsage( message );
      DistributedSystemParameters.setAdminServerDown( true );
      return false;
    }

    catch ( IOException e ) {
      message = "Problem retrieving enterprise.txt file. Kindly check and restart the registration process";
      printUsage( message );
      return false;
    }
    catch ( Exception e ) {
      message = "Register Failed, Connect Support";
      printUsage( message );
      return false;
    }

  }

  /**
   * Performs an upsert: it updates the row first, and inserts only when no row was changed. The
   * insert supplies two positional values, so it relies on SystemConfigurations having exactly
   * those two columns in that order. Errors are printed and swallowed, so registration continues.
   */
  private static void saveRiskPostureRedirectionParams( String property, Connection connection ) {
    PreparedStatement preparedStatement = null;
    boolean isNewConnection = false;
    try {
      // Only a connection opened here is closed in finally; a connection supplied by the caller
      // stays open for the caller.
      if ( connection == null ) {
        connection = DistributedSystemUtil.getDBConnection( "", DBServerStatusUtil.getActiveDatabaseName() );
        isNewConnection = true;
      }
      String query = "update SystemConfigurations SET CONF_VALUE=? WHERE CONF_NAME='RISK_POSTURE_REDIRECTION_PARAMS';";
      preparedStatement = connection.prepareStatement( query );
      preparedStatement.setString( 1, property );
      if ( preparedStatement.executeUpdate() < 1 ) {
        preparedStatement.close();
        query = "insert into SystemConfigurations VALUES('RISK_POSTURE_REDIRECTION_PARAMS',?)";
        preparedStatement = connection.prepareStatement( query );
        preparedStatement.setString( 1, property );
        preparedStatement.execute();
      }
    }
    catch ( Exception e ) {
      printUsage( "Exception at saving risk posture redirection params" );
    }
    finally {
      try {
        if ( connection != null && isNewConnection ) {
          connection.close();
        }
        if ( preparedStatement != null ) {
          preparedStatement.close();
        }
      }
      catch ( Exception e ) {
        e.printStackTrace( consoleOut );
      }
    }
  }

  /**
   * Prints every message the class produces, not just usage text, with two dashed lines above and
   * two below.
   */
  private static void printUsage( String message ) {
    consoleOut.println( "-----------------------------------------------------------" + System.lineSeparator() + "-----------------------------------------------------------" );
    consoleOut.println( message );
    consoleOut.println( "-----------------------------------------------------------" + System.lineSeparator() + "-----------------------------------------------------------" );
  }
}
