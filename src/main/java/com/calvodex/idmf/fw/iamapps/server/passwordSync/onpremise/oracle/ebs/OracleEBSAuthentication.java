/*
 * Checks that a set of Oracle credentials can open a database connection. authenticate reshapes
 * the incoming details into the host object with getHostInfo, opens a thin JDBC connection from
 * it, then closes it and returns true. Any connection failure is stored as an error key under
 * eSTATUS in status and raised as an OracleDBException carrying that key. The host and status
 * objects are instance fields, replaced or written on each call.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.oracle.ebs;

import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.oracle.db.OracleDBException;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;

import org.json.JSONObject;

public class OracleEBSAuthentication implements AuthenticationInterface{
	
	private static Logger logger = Logger.getLogger("IDMFLogger");
	
	private JSONObject host = null;
	private JSONObject status = new JSONObject();
	
	private OracleDataSource oracleDataSource;
	private OracleConnection oracleConnection;
	
	/**
	 * Returns normally only when getConnection succeeds; each catch records an eSTATUS key and
	 * falls through to the final throw.
	 */
	private void openConnection(JSONObject host) throws Exception{
        try{
        	oracleDataSource = new OracleDataSource();
        	oracleDataSource.setDriverType("thin");
        	oracleDataSource.setNetworkProtocol("tcp");
        	oracleDataSource.setDatabaseName(host.getString("SCHEMA_NAME"));
        	oracleDataSource.setServerName(host.getString("HOST_NAME"));
        	// PORT_NO comes from getHostInfo as a string, so getInt converts it here, e.g. "1521"
        	// becomes 1521.
        	oracleDataSource.setPortNumber(host.getInt("PORT_NO"));
        	oracleDataSource.setUser(host.getString("USER_NAME"));
        	oracleDataSource.setPassword(host.getString("PASSWORD"));
        
        	oracleConnection = (OracleConnection) oracleDataSource.getConnection();
        	
        	return;
        }
        catch(IllegalArgumentException portOutOfRange){
        	logger.log(Level.INFO, "Exception :: ", portOutOfRange);
        	status.put("eSTATUS", ADSErrorHandler.getFormattedError("00017"));
        }catch (SQLException sqle) {
			// The SQL failure is classified by a substring of its message, checked in this order;
			// the first match wins and any unmatched code falls to error 00033.
			if (sqle.getMessage().contains("ORA-01017")) {
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
			}else if(sqle.getMessage().contains("ORA-12505")){
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00019"));
			}
			else if(sqle.getMessage().contains("ORA-28000")){
				// These two branches store literal message keys instead of formatted error codes.
				status.put("eSTATUS", "idm.nonad.pwdsync.oracle_ebs.account_locked");
			}
			else if(sqle.getMessage().contains("ORA-28001")){
				status.put("eSTATUS", "idm.nonad.pwdsync.oracle_db.password_expired");
			}else {
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00033"));
			}
			logger.log(Level.INFO, "Exception :: ", sqle);
		}catch(Exception e){
			logger.log(Level.INFO, "Problem while connecting Oracle domain. {0} ", e.getMessage());
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
			logger.log(Level.INFO, "Exception :: ", e);
		}
        
        // Reached only after one of the catches above has set eSTATUS.
        throw new OracleDBException(status.getString("eSTATUS"));
    }
	 /**
	  * Logs and swallows any exception from closing, so a close failure never changes the result
	  * of authenticate.
	  */
	 private void closeConnection() throws Exception {
	        try {
        	   oracleDataSource.close();
        	   oracleConnection.close();
	            logger.log(Level.INFO, "Oracle connection closed.");
	        } catch (Exception e) {
	            logger.log(Level.INFO, "Exception :: ", e);
	            logger.log(Level.INFO, "Problem while closing Oracle domain. {0} ", e.getMessage());
	        }
	    }
	 /**
	  * Builds a new host object on every call. HOST_NAME, USER_NAME and PASSWORD are always
	  * copied. SCHEMA_NAME and PORT_NO are read only when PARAMS is absent, and PORT_NO is stored
	  * as text, e.g. 1521 becomes "1521".
	  */
	 private JSONObject getHostInfo(JSONObject details) throws Exception{
			
			host = new JSONObject();
			host.put("HOST_NAME", details.getString("HOST_NAME"));
			host.put("USER_NAME", details.getString("USER_NAME"));
			host.put("PASSWORD", details.getString("PASSWORD"));
			
			if(details.has("PARAMS")){
				JSONObject parameter = details.getJSONObject("PARAMS");
				Iterator it = parameter.keys();
				String pName;
				while(it.hasNext()){
					pName = it.next().toString() ;
					// Each PARAMS entry is copied under its own key, so a PARAMS key equal to one
					// copied above replaces that value.
					host.put(pName, parameter.getString(pName));
				}
			}else{
				host.put("SCHEMA_NAME", details.getString("SCHEMA_NAME"));
				host.put("PORT_NO", String.valueOf(details.get("PORT_NO")));
			}
			
			return host;
		}

	@Override
	public boolean authenticate(JSONObject details) throws Exception {
		
		// The connection is opened and closed at once; reaching the return means openConnection
		// did not throw.
		openConnection(getHostInfo(details));
		closeConnection();
		return true;
	}
}
