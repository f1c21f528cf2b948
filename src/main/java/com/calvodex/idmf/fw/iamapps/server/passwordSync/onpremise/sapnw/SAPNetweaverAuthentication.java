/*
 * Checks SAP admin credentials over JCo. It turns the host JSON into JCo client properties, writes
 * them to a per-configuration destination file under the server's bin directory, and pings that
 * destination. The public entry point, authenticate, runs openConnection and either returns true
 * or throws. Later JCoDestinationManager lookups under the same name (the base name plus
 * APP_CONFIG_ID) read the written file, so this must run before them. JCo failures are translated
 * into message keys or formatted error codes.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.sapnw;

import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SAPNetweaverAuthentication implements AuthenticationInterface{
	
	private static Logger logger = Logger.getLogger("IDMFLogger");
	/**
	 * Base destination name. APP_CONFIG_ID is appended so each configuration gets its own file;
	 * for example, ID "7" gives ABAP_AS_WITHOUT_POOL7.
	 */
	static String DESTINATION_NAME = "ABAP_AS_WITHOUT_POOL";
	private JSONObject status=new JSONObject();
	
	private void openConnection(JSONObject host) throws Exception {
		try{
				JSONObject params = new JSONObject();
				if(host.has("PARAMS"))
				{
					params = (JSONObject) host.get("PARAMS");
				}
				 Properties connectProperties = new Properties();
				 // Properties.setProperty rejects a null value with NullPointerException. A
				 // missing HOST_NAME, USER_NAME or PASSWORD therefore ends in the generic catch at
				 // the bottom and becomes error 00009.
				 connectProperties.setProperty("jco.client.ashost", host.optString("HOST_NAME",null));
				 // System number and client are read from host first, then from the nested PARAMS
				 // object, then default to "00" and "001". For example, with no SYSTEM_NUMBER on
				 // host and PARAMS {"SYSTEM_NUMBER":"10"}, the property is "10".
				 connectProperties.setProperty("jco.client.sysnr", host.optString("SYSTEM_NUMBER",params.optString("SYSTEM_NUMBER","00")));
			     connectProperties.setProperty("jco.client.client", host.optString("CLIENT_ID",params.optString("CLIENT_ID","001")));
			     connectProperties.setProperty("jco.client.user", host.optString("USER_NAME",null));
			     connectProperties.setProperty("jco.client.passwd", host.optString("PASSWORD",null));

			     // JCo reads the destination from a <name>.jcoDestination file in the working directory
			     String productHome = System.getProperty("server.home");
			     File binDir = new File(productHome+File.separator+"bin");
			     File destinationConfig = new File(binDir, DESTINATION_NAME+host.optString("APP_CONFIG_ID","")+".jcoDestination");
			     // The file's canonical parent must be bin itself. An APP_CONFIG_ID with path
			     // segments such as "../x" resolves elsewhere and is rejected before anything is
			     // written. This exception, like the RuntimeException below, is caught by the last
			     // catch and reported as error 00009.
			     if(!binDir.getCanonicalFile().equals(destinationConfig.getCanonicalFile().getParentFile()))
			     {
			    	 throw new IllegalArgumentException("Invalid application configuration id");
			     }
			     // Passing false overwrites any existing file, so the destination always holds the
			     // credentials of the latest call.
			     FileOutputStream fos = new FileOutputStream( destinationConfig, false );
			     try
			      {
			        connectProperties.store( fos, "SAP AuthPermission" );
			        fos.close();
			      }
			      catch ( Exception e )
			      {
				    logger.log(Level.INFO,"Exception :: ",e);
			        throw new RuntimeException( "Unable to create the destination file", e );
			        
			      }
			     finally{
			    	 fos.close();
			     }
			     // The lookup uses the same name as the file just written. ping opens a connection
			     // and throws JCoException on a bad host, system number or credentials.
			     JCoDestination destination = JCoDestinationManager.getDestination(DESTINATION_NAME+host.optString("APP_CONFIG_ID",""));
			     destination.ping();
			    logger.log(Level.INFO,"SAP NW connection established, system: {0}", (String)host.get("HOST_NAME"));
			   } catch(ExceptionInInitializerError eiiE){
	                throw new Exception("ads.iamapps.config.sapnetweaver.invalid_sap_api");
	       }
		    catch ( JCoException  je )
		    {
				logger.log(Level.INFO,"Exception :: ",je);
		    	// JCo error groups are mapped to message keys, and each log line states what its
		    	// group is taken to mean.
		    	if(je.getGroup() ==101)
		    	{
		    		logger.log(Level.INFO,"Connect to SAP gateway failed due to Invalid Username/Password or System number");
		    		throw new Exception("ads.iamapps.config.sapnetweaver.invalid_sap_client_id_or_sys_num");
		    	}
		    	else if(je.getGroup() ==102)
		    	{
		    		logger.log(Level.INFO,"Connect to SAP gateway failed due to Invalid HostName/System Number.");
			    	throw new Exception(ADSErrorHandler.getFormattedError("00012"));
		    	}
		    	else if(je.getGroup() ==103)
		    	{
		    		// Within group 103 the message text selects a more specific key; any other
		    		// text falls back to the server-credential key.
		    		if("RFC_NO_AUTHORITY".equals(je.getMessageText()))
		    		{
		    			logger.log(Level.INFO,"User dont have permission to perform this funtion modules.");
		    			throw new Exception("ads.iamapps.config.sapnetweaver.error_sap_no_authorization");
		    		}
		    		else if("JCO_ERROR_LOGON_FAILURE".equals(je.getMessageText()))
		    		{
		    			logger.log(Level.INFO,"Admin login failure due to system time issue.");
		    			throw new Exception("ads.iamapps.config.sapnetweaver.error_system_time");
		    		}
					logger.log(Level.INFO,"Invalid Username/Password or Client ID for ADMIN.");
		    		throw new Exception("ads.iamapps.config.sapnetweaver.error_sap_server_credentials");
		    	}
		    	else
		    	{
		    		throw new SAPNetweaverException((String)this.status.get("eSTATUS"));
		    	}
		    }
				catch (Exception e) {
					throw new Exception(ADSErrorHandler.getFormattedError("00009"));
				}
	}
	
	 
	
	
	private void closeConnection() 
    {
      try
      {
    	  logger.log(Level.INFO,"SAP NW connection closed.");
      } catch ( Exception e )
      {
    	  logger.log(Level.INFO,"Exception :: ",e);
      }
    }
	
	/**
	 * Rethrows with only the message, so callers get a plain Exception carrying the key or
	 * formatted code. Success always returns true.
	 */
	@Override
	public boolean authenticate(JSONObject host) throws Exception{
		
        try {
	         openConnection(host);
	     } catch (Exception e) {
	           throw new Exception(e.getMessage());
	     }
		return true;
	}

}
