/*
 * Synchronises passwords to PostgreSQL roles and verifies end-user accounts, opening admin
 * connections through PostgreSQLDBAuthentication from normalised host details. resetPassword and
 * changePassword set the operation field and run passwordOps, which issues one ALTER USER
 * statement and records a success or error key in status rather than throwing. connectAccount logs
 * in as the admin, checks that the role exists in pg_roles, then logs in again as the end user,
 * and throws PostgreSQLDBException if any error key was recorded. All methods share the
 * connection, host and status fields, and getStatus turns whichever key is set into
 * DISPLAY_MESSAGE.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.postgres;

import com.calvodex.idmf.fw.iamapps.server.passwordSync.IDMBasePasswordSyncAppImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;
import org.postgresql.ds.PGSimpleDataSource;

public class PostgreSQLDBHandler extends IDMBasePasswordSyncAppImpl
{

    private static Logger logger = Logger.getLogger("IDMFLogger");
	private JSONObject host;
	/**
	 * Assigned only in the constructor, so every operation on the instance writes into the same
	 * object that getStatus reads.
	 */
	private JSONObject status;
    private String errorMessage;
    private String errorState;
	private PGSimpleDataSource pgsimpledatasource;
	
	private java.sql.Connection pgconnection = null;
	/**
	 * Set by resetPassword or changePassword before passwordOps runs; it fills log lines and
	 * status keys, e.g. "reset" gives idm.nonad.pwdsync.postgres.password_reset_success.
	 */
	String operation;
	
	/**
	 * Connections are opened through this object so they get its port checks and its
	 * PostgreSQLDBException on failure.
	 */
	private PostgreSQLDBAuthentication postgreauth = new PostgreSQLDBAuthentication();
	
	public PostgreSQLDBHandler() 
    {
		this.host = null;
		this.status = new JSONObject();
	}
	
	private void openConnection(JSONObject host) throws Exception 
	{
		pgconnection = postgreauth.openConnection(host);
	}

	private void closeConnection() throws Exception 
	{
		try 
		{
				pgconnection.close();
				logger.log(Level.INFO, "postgresql connection closed.");
		} catch(Exception e) 
		{
		    logger.log(Level.INFO, "Problem while closing postgresql domain. {0} ", e.getMessage());
			status.put("eSTATUS", "idm.nonad.pwdsync.postgres.internal_error");
		}
	}
	
	/**
	 * Same mapping as in PostgreSQLDBAuthentication; the result is also kept in host, which
	 * connectAccount reads later for the end-user login.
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
		return postgreauth.authenticate(details);
	}
	
	public void passwordOps(JSONObject details) throws Exception 
	{
		Statement stmt = null;
		
		try {
			//checking PostgreSQL DB connection
			openConnection(getHostInfo(details));
			String username= details.getString("END_USER_NAME");
			String newPassword= details.getString("NEW_PASSWORD");
			
			// The role name is wrapped as a quoted identifier with embedded double quotes doubled,
			// so a"b becomes "a""b", while the password goes through quoteLiteral.
			String resetQuery="ALTER USER \"" + username.replace("\"", "\"\"") +"\" WITH ENCRYPTED PASSWORD "+quoteLiteral(newPassword);
			
			stmt = pgconnection.createStatement();
			// ALTER USER reports no affected rows, so 0 means it went through
		    if (stmt.executeUpdate(resetQuery)== 0) {
		        logger.log(Level.INFO, "Password {0} in postgresql DB for the user: {1} has been done", new Object[]{operation, StringEscapeUtils.escapeJava(username)});
		        status.put("sSTATUS", "idm.nonad.pwdsync.postgres.password_"+operation+"_success");
		    }
		    else {
		        logger.log(Level.INFO, "Password {0} in postgresql DB for the user: {1} Failed!", new Object[]{operation, StringEscapeUtils.escapeJava(username)});
		        status.put("eSTATUS", "idm.nonad.pwdsync.postgres."+operation+"_internal_error");
		    }
		} catch (SQLException sqle){
			errorMessage = sqle.getMessage();
			errorState = sqle.getSQLState();
			PostgreSQLDBException.setErrorStatus(status, errorState, errorMessage);
			logger.log(Level.INFO, "Exception occured in {0} password - ErrorState:{1} Detailed Message: {2}", new Object[]{operation, errorState, errorMessage});	
		} catch(Exception e) 
		{
		    // A null message and any message without the host_port key both end as
		    // server_outdated; only a message containing
		    // idm.nonad.pwdsync.postgres.error.host_port maps to server_down.
		    errorMessage = e.getMessage();
		    if(errorMessage == null)
		    {
                status.put("eSTATUS", "idm.nonad.pwdsync.postgres.server_outdated");
                logger.log(Level.INFO, "Max connection error thrown while trying to connect with admin configuration");
		    }
		    if(errorMessage != null && errorMessage.contains("idm.nonad.pwdsync.postgres.error.host_port"))
            {
                status.put("eSTATUS", "idm.nonad.pwdsync.postgres.server_down");
            }
		    
		    else
		    {
		        logger.log(Level.INFO, "Password {0} in postgresql DB for the user: {1} Failed! due to outdated configuration.", new Object[]{operation, details.getString("END_USER_NAME")});
		        status.put("eSTATUS", "idm.nonad.pwdsync.postgres.server_outdated");
		    }
		    logger.log(Level.INFO, "Exception occured in {0} password  - Detailed Message: {1}", new Object[]{operation, errorMessage});
		} finally   {
			try   {
				if   (stmt !=   null)  {
					stmt.close();
				}
				if (pgconnection != null) {
					closeConnection();
				}
			}   catch (Exception e)   {
			    logger.log(Level.INFO, "Exception :: ",e);
			}
		}
	}

	/**
	 * Backslashes and single quotes are each doubled inside an E'' literal, so O'k\ becomes
	 * E'O''k\\'.
	 */
	private static String quoteLiteral(String value)
	{
		// escape string syntax, independent of standard_conforming_strings
		return "E'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	@Override
	public void resetPassword(JSONObject details) throws Exception 
	{
		operation="reset";
		passwordOps(details);
	}
	
	@Override
	public void changePassword(JSONObject details) throws Exception 
	{
		operation="change";
		passwordOps(details);
	}
	
	@Override
	public boolean connectAccount(JSONObject details) throws Exception 
	{
		PreparedStatement preStatement = null;
		Statement st = null;
		ResultSet result = null;
		
		try {
			
			String username = details.getString("USER_NAME");
			String password = details.getString("PASSWORD");
			String adminusername = details.getString("ADMIN_USER_NAME");
			String adminpassword = details.getString("ADMIN_PASSWORD");
			// Swaps the admin credentials into USER_NAME and PASSWORD so getHostInfo builds an
			// admin connection, keeping the end user's name in END_USER_NAME; the end user's
			// values are put back only after their own login succeeds.
			details.put("USER_NAME", adminusername); 
			details.put("PASSWORD", adminpassword);
			details.put("END_USER_NAME", username);

			openConnection(getHostInfo(details));
		    
			String userCheck = "select * from pg_roles where rolname=?";
			preStatement=pgconnection.prepareStatement(userCheck);
			preStatement.setString(1, StringEscapeUtils.escapeSql(username));
			result=preStatement.executeQuery();
			
			if(result.next()){
				// role exists, so verify the end user's own credentials
				try
				{
					pgsimpledatasource = new PGSimpleDataSource();
					
					// Reuses the port, host and database from the host field that getHostInfo
					// filled for the admin step, changing only user and password; the new
					// connection replaces pgconnection, so the finally below closes this one.
					pgsimpledatasource.setPortNumber(host.getInt("PORT_NO"));
					pgsimpledatasource.setServerName(host.getString("HOST_NAME"));
					pgsimpledatasource.setDatabaseName(host.getString("DATABASE_NAME"));	
					pgsimpledatasource.setUser(username);
					pgsimpledatasource.setPassword(password);
					pgconnection = pgsimpledatasource.getConnection();
					details.put("USER_NAME", username);
					details.put("PASSWORD", password);
				}
				catch (IllegalArgumentException portOutOfRange)
				{
					status.put("eSTATUS", "idm.nonad.pwdsync.postgres.port_out_range");	
				}
				catch (SQLException sqle)
				{
					// Maps the SQLSTATE to a status key; for 28000 the message text decides
					// between a disabled role, a missing pg_hba.conf entry and an internal error.
					// Every branch leaves an error key, so the outer finally will throw.
					errorMessage = sqle.getMessage();
					errorState=sqle.getSQLState();
					if(errorState.equals("28P01"))
						status.put("eSTATUS", "idm.nonad.pwdsync.postgres.invalid_password");
					else if(errorState.equals("08004") || errorState.equals("08001"))
						status.put("eSTATUS", "idm.nonad.pwdsync.postgres.server_down");
					else if(errorState.equals("28000")){
						if(sqle.getMessage().contains("FATAL: role") && sqle.getMessage().contains("is not permitted to log in"))
							status.put("eSTATUS", "idm.nonad.pwdsync.postgres.account_disabled");
						else if(sqle.getMessage().contains("FATAL: no pg_hba.conf entry"))
							status.put("eSTATUS", "idm.nonad.pwdsync.postgres.host_file_entry");
						else
							status.put("eSTATUS", "idm.nonad.pwdsync.postgres.internal_error");
					}
					else if(errorState.equals("3D000"))
						status.put("eSTATUS", "idm.nonad.pwdsync.postgres.server_outdated");	
					else if(errorState.equals("53300"))
						status.put("eSTATUS", "ads.common.error.max_error_connection");
					else if(errorState.equals("XX000"))
						status.put("eSTATUS", "idm.nonad.pwdsync.postgres.host_file_entry");
					else
						status.put("eSTATUS", "idm.nonad.pwdsync.postgres.internal_error");
					logger.log(Level.INFO, "Problem while Executing connection in PostgreSQL Database: Error state:{0} Detailed Message : {1}", new Object[]{errorState, errorMessage});
				} catch(Exception e) 
				{
				    logger.log(Level.INFO, "Problem while connecting postgresql domain. {0} ", e.getMessage());
					status.put("eSTATUS", "idm.nonad.pwdsync.postgres.internal_error");
				}finally   {
					try   {
						if (pgconnection != null) {
							closeConnection();
						}
					}   catch (Exception e)   {
					    logger.log(Level.INFO, "Error In closing Connections");
					}
				}
			}else{
				logger.log(Level.INFO, " User not found in PostgreSQL Database");
				status.put("eSTATUS", "idm.nonad.pwdsync.postgres.user_not_found");
			}
		} catch (SQLException sqle){
			errorMessage = sqle.getMessage();
			errorState=sqle.getSQLState();
			if(errorState.equals("42501"))
				status.put("eSTATUS", "idm.nonad.pwdsync.postgres.underprivileged_admin");
			else
				status.put("eSTATUS", "idm.nonad.pwdsync.postgres.internal_error");
			logger.log(Level.INFO, "Problem while Executing connection in PostgreSQL Database: Error State:{0} Detailed Message : {1}", new Object[]{errorState, errorMessage});
		}
		catch(Exception e) 
		{
		    // Same mapping of the message as in passwordOps.
		    errorMessage = e.getMessage();
            if(errorMessage == null)
            {
                status.put("eSTATUS", "idm.nonad.pwdsync.postgres.server_outdated");
                logger.log(Level.INFO, "max connection error thrown while trying to connect with admin configuration");
            }
            if(errorMessage != null && errorMessage.contains("idm.nonad.pwdsync.postgres.error.host_port"))
            {
                status.put("eSTATUS", "idm.nonad.pwdsync.postgres.server_down");
            }
            
            else
            {
                status.put("eSTATUS", "idm.nonad.pwdsync.postgres.server_outdated");   
            }
			logger.log(Level.INFO, "Problem while Executing connection in PostgreSQL Database: Detailed Message : {0}", errorMessage);
		} 
		finally   
		{
			try   
			{
				if(st != null) {
					st.close();
				}
				if(preStatement != null) {
					preStatement.close();
				}
				// With an error key present, this throw is caught just below, which logs it and
				// throws a new PostgreSQLDBException with the same status; the result set and
				// connection closes after it run only when no error was recorded.
				if (status.has("eSTATUS") )  {					
					throw new PostgreSQLDBException(status,errorState,errorMessage);
				}
				if(result != null) {
					result.close();
				}
				if(pgconnection != null) {
					pgconnection.close();
				}

			}
			catch (Exception e)  
			{
			    logger.log(Level.INFO, "Exception :: ",e);
				throw new PostgreSQLDBException(status,errorState,errorMessage);
			}
		} 
		// Reached only when no error key was recorded and the closes succeeded.
		return true;
	}
	
	@Override
	public JSONObject getStatus()
	{
		try
		{
			// An error key wins over a success key; when neither is set, status is returned
			// without DISPLAY_MESSAGE.
			if(status.has("eSTATUS")) {
				status.put("DISPLAY_MESSAGE", status.get("eSTATUS"));
			} else if(status.has("sSTATUS")) {
				status.put("DISPLAY_MESSAGE", status.get("sSTATUS"));
			}
		} catch (Exception e)
		{
		    logger.log(Level.INFO, "Exception :: ",e);
		}
		return status;
	}

}
