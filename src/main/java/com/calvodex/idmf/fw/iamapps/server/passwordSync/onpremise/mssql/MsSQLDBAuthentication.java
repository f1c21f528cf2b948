/*
 * Verifies SQL Server credentials by opening and then closing a jTDS connection built from the
 * request details. authenticate first copies the details into a host object with getHostInfo, then
 * calls openConnection and closeConnection in that order. A connection failure surfaces as an
 * MsSQLDBException carrying the status object and the SQL error code; otherwise authenticate
 * returns true.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.mssql;

import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sourceforge.jtds.jdbcx.JtdsDataSource;

import org.json.JSONObject;

public class MsSQLDBAuthentication implements AuthenticationInterface {

	private static Logger logger = java.util.logging.Logger.getLogger("IDMFLogger");
	private JSONObject host;
	private JSONObject status;
	private String errorState;
	private String errorMessage;
	private int errorCode = -1;
	private JtdsDataSource mssqldatasource;
	private Connection mssqlserverconnection = null;

	public MsSQLDBAuthentication() {
		host = null;
		status = new JSONObject();

	}

	/**
	 * Missing keys are stored as null through optString, but AUTHENTICATION_TYPE is required
	 * because equalsIgnoreCase is called on it. When PARAMS is present, each of its entries is
	 * copied into host and the top-level PORT_NO is not read, so the port must then come from
	 * PARAMS.
	 */
	private JSONObject getHostInfo(JSONObject details) throws Exception 
	{
		host = new JSONObject();
		host.put("HOST_NAME", details.optString("HOST_NAME", null));
		host.put("USER_NAME", details.optString("USER_NAME", null));
		host.put("PASSWORD", details.optString("PASSWORD", null));
		host.put("PROTOCOL", details.optString("PROTOCOL", null));
		String authType = details.optString("AUTHENTICATION_TYPE", null);
		host.put("AUTHENTICATION_TYPE", authType);
		if (authType.equalsIgnoreCase("WIN")) {
			host.put("DOMAIN_NAME", details.optString("DOMAIN_NAME", null));
		}
		if (details.has("PARAMS")) {

			JSONObject parameter = details.getJSONObject("PARAMS");
			Iterator it = parameter.keys();
			while (it.hasNext()) {
				String pName = it.next().toString();
				host.put(pName, parameter.optString(pName, null));
			}
		} 
		else 
		{
			host.put("PORT_NO", details.optString("PORT_NO", null));
		}
		return host;
	}

	public Connection openConnection(JSONObject host) throws Exception 
	{
		logger.log(Level.INFO, "Connecting MSSQL server Database...");
		try 
		{
			mssqldatasource = new JtdsDataSource();
			// getInt needs PORT_NO to be readable as a number; a missing or null value throws a
			// JSONException that lands in the generic catch.
			mssqldatasource.setPortNumber(host.getInt("PORT_NO"));
			mssqldatasource.setServerName(host.getString("HOST_NAME"));
			mssqldatasource.setUser(host.getString("USER_NAME"));
			mssqldatasource.setPassword(host.getString("PASSWORD"));
			String protocol  = host.getString("PROTOCOL");
			if(protocol.equalsIgnoreCase("SSL"))
			{
				// SSL here makes jTDS check the server certificate, which is why a certificate
				// path failure can appear in the SQLException message tested below.
				mssqldatasource.setSsl("authenticate");
			}
			String authType = host.getString("AUTHENTICATION_TYPE");
			if (authType.equalsIgnoreCase("WIN")) 
			{
				mssqldatasource.setDomain(host.getString("DOMAIN_NAME"));//No I18N
			}
			mssqlserverconnection = mssqldatasource.getConnection();
			logger.log(Level.INFO, "Connection established successfully for MSSQL server database.");
			return mssqlserverconnection;
		} catch (SQLException sqle) 
		{
			errorState = sqle.getSQLState();
			errorCode = sqle.getErrorCode();
			errorMessage = sqle.getMessage();
			// Only the untrusted-certificate case sets eSTATUS; other SQL errors leave status
			// unchanged and are described only by errorCode.
			if(errorMessage.contains("sun.security.validator.ValidatorException: PKIX path building failed: sun.security.provider.certpath.SunCertPathBuilderException:")) {
				status.put("eSTATUS", "idm.nonad.pwdsync.mssql.not_trussted_ca");
			}
			logger.log(Level.INFO, "Exception occured while connecting to MsSQL Server - Detailed Message : {0}", errorMessage);
		} 
		catch (Exception e) 
		{
			logger.log(Level.INFO, "Problem while connecting sqlserver domain. {0} ", e.getMessage());// No I18N
		}
		// Reached from both catches; errorCode stays at its initial -1 when the failure was not an
		// SQLException.
		throw new MsSQLDBException(status, errorCode);
	}

	private void closeConnection() throws Exception {
		try {
			// A failed close stores the formatted error 00009 under eSTATUS but is not rethrown,
			// so authenticate still returns true.
			mssqlserverconnection.close();
			logger.log(Level.INFO, "SQLServer connection closed.");
		} catch (Exception e) {
			logger.log(Level.INFO, "Problem while closing SQLServer domain. {0} ", e.getMessage());// No I18N
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
		}
	}

	@Override
	public boolean authenticate(JSONObject details) throws Exception {
		openConnection(getHostInfo(details));
		closeConnection();
		return true;
	}

}
