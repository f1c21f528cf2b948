/*
 * Checks a PostgreSQL login by opening and then closing one JDBC connection built from a JSON
 * object of host details. authenticate normalises the caller's details with getHostInfo and passes
 * them to openConnection, which returns the live connection on success and otherwise throws
 * PostgreSQLDBException carrying the status object and the last SQL state and message. Connection,
 * host and status are instance fields, so closeConnection works only after openConnection has run
 * on the same instance.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.postgres;

import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.postgresql.ds.PGSimpleDataSource;

public class PostgreSQLDBAuthentication implements AuthenticationInterface
{

    private static Logger logger = Logger.getLogger("IDMFLogger");
	private JSONObject host;
	private JSONObject status;
	private String errorState;
	private String errorMessage;
	private PGSimpleDataSource pgsimpledatasource;
	private java.sql.Connection pgconnection = null;
	private int port;
	
	public PostgreSQLDBAuthentication() 
    {
		this.host = null;
		this.status = new JSONObject();
	}
	
	public Connection openConnection(JSONObject host) throws Exception 
	{
	    logger.log(Level.INFO, "Connecting PostgreSQL server Database...");
		try 
        {
			pgsimpledatasource = new PGSimpleDataSource();
			
			// PORT_NO is stored as a string by getHostInfo and read back as an int here; a port of
			// zero or less skips the connection and ends in the throw at the bottom.
			int portNo = host.getInt("PORT_NO");
			if(portNo > 0)
			{
				pgsimpledatasource.setPortNumber(portNo);
				pgsimpledatasource.setServerName(host.getString("HOST_NAME"));
				pgsimpledatasource.setDatabaseName(host.getString("DATABASE_NAME"));	
				pgsimpledatasource.setUser(host.getString("USER_NAME"));
				pgsimpledatasource.setPassword(host.getString("PASSWORD"));
				port = pgsimpledatasource.getPortNumber();
				pgconnection = pgsimpledatasource.getConnection();
				logger.log(Level.INFO, "Connection established successfully for PostgreSQL server Database...");
				return pgconnection;
			}
			else
			{
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00018"));
			}
		}
		catch (NumberFormatException invalidPort)
		{
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00018"));	
		}catch (IllegalArgumentException portOutOfRange)
		{
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00017"));	
		} 
		catch (SQLException sqle)
		{
			errorState = sqle.getSQLState();
			errorMessage = sqle.getMessage();
			logger.log(Level.INFO, "Exception occured while authenticating with PostgreSQL DB server: {0}", errorMessage);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception occured while authenticating with PostgreSQL DB server: {0}", e.getMessage());
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
		}
		throw new PostgreSQLDBException(status, errorState, errorMessage);
	}
	
	private void closeConnection() throws Exception 
	{
		try {
				pgconnection.close();
				logger.log(Level.INFO, "PostgreSQL connection closed.");
		} catch(Exception e) 
		{
		    logger.log(Level.INFO, "Exception occured while authenticating with PostgreSQL DB server: {0}", e.getMessage());
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
		}
	}
		
	/**
	 * Copies host, user and password; with PARAMS, each entry of that object is copied as a string
	 * in place of DATABASE_NAME and PORT_NO, otherwise those two are taken directly and the port
	 * becomes a string, e.g. 6543 becomes "6543".
	 */
	private JSONObject getHostInfo(JSONObject details) throws Exception 
	{
		host = new JSONObject();
		host.put("HOST_NAME", details.getString("HOST_NAME"));
		host.put("USER_NAME", details.getString("USER_NAME"));
		host.put("PASSWORD", details.getString("PASSWORD"));
		
		if (details.has("PARAMS")) 
		{
			JSONObject parameter = details.getJSONObject("PARAMS");
			Iterator it = parameter.keys();
			
			while (it.hasNext()) 
			{
				String pName = it.next().toString();
				host.put(pName, parameter.getString(pName));
			}
        } 
		else 
		{
			host.put("DATABASE_NAME", details.getString("DATABASE_NAME"));
			host.put("PORT_NO",String.valueOf(details.get("PORT_NO")));			
        }		
		return host;
    }
	
	@Override
	public boolean authenticate(JSONObject details)throws Exception
	{
			// A failed connect propagates as an exception, so true is returned only after a
			// successful connect; a failed close is only logged and recorded in status.
			openConnection(getHostInfo(details));
			closeConnection();
		return true;
	}
	
}
