/*
 * Opens Oracle JDBC thin connections, either to check credentials or to hand a connection to a
 * caller. getHostInfo copies the request details into the host field. openConnection builds an
 * OracleDataSource from those settings and returns a connection, or maps the failure to an eSTATUS
 * key and throws OracleDBException. authenticate closes its connection at once, while
 * getOracleDBConnection leaves closing to the caller through closeConnection.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.oracle.db;

import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;

import org.json.JSONObject;

public class OracleDBAuthentication implements AuthenticationInterface {

private static Logger logger = Logger.getLogger("IDMFLogger");
private JSONObject host = null;
private JSONObject status = new JSONObject();
/**
 * Replaced on each openConnection call and closed in its finally block.
 */
private OracleDataSource oracleDataSource;

private OracleConnection openConnection(JSONObject host) throws Exception{
    try {
        String connectionType = host.getString("CONNECTION_TYPE");
        oracleDataSource = new OracleDataSource();
        oracleDataSource.setDriverType("thin");
        oracleDataSource.setNetworkProtocol("tcp");
        oracleDataSource.setServerName(host.getString("HOST_NAME"));
        // getHostInfo may store PORT_NO as a string; getInt parses it, and a non-numeric value
        // throws JSONException, which the generic catch handles.
        oracleDataSource.setPortNumber(host.getInt("PORT_NO"));
        oracleDataSource.setUser(host.getString("USER_NAME"));
        oracleDataSource.setPassword(host.getString("PASSWORD"));
        // "SERVICE_NAME" makes SCHEMA_NAME a service name; any other connection type uses it as
        // the database name.
        if(connectionType.equals("SERVICE_NAME")){
            oracleDataSource.setServiceName(host.getString("SCHEMA_NAME"));
        }
        else     
            oracleDataSource.setDatabaseName(host.getString("SCHEMA_NAME"));
        OracleConnection oracleConnection = (OracleConnection) oracleDataSource.getConnection();
        return oracleConnection;
    }catch(IllegalArgumentException portOutOfRange){
        status.put("eSTATUS", ADSErrorHandler.getFormattedError("00017"));
    }catch (SQLException sqle) {
        // Matches Oracle error codes in the message text in this order, so the first code found
        // decides the key; an unmatched SQLException maps to 00033.
        if (sqle.getMessage().contains("ORA-01017")) {
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
        } else if (sqle.getMessage().contains("ORA-12505")) {
            status.put("eSTATUS", "idm.nonad.pwdsync.oracle_db.sid_error");
        } else if (sqle.getMessage().contains("ORA-12514")) {
            status.put("eSTATUS", "idm.nonad.pwdsync.oracle_db.service_error");
        } else if (sqle.getMessage().contains("ORA-28000")) {
            status.put("eSTATUS", "idm.nonad.pwdsync.oracle_db.account_locked");
        } else if (sqle.getMessage().contains("ORA-28001")) {
            status.put("eSTATUS", "idm.nonad.pwdsync.oracle_db.password_expired");
        } else if (sqle.getMessage().contains("ORA-01109")) {
            status.put("eSTATUS", "idm.nonad.pwdsync.oracle_db.database_closed");
        } else {
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00033"));
        }
        logger.log(Level.SEVERE, "Oracle Exception while connecting Oracle domain :: ", sqle);
    }catch (Exception e) {
        logger.log(Level.SEVERE, "Problem while connecting Oracle domain::{0}", e.getMessage());
        status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
    }finally{
        // Runs on every path, including after a connection was returned successfully.
        oracleDataSource.close();
    }

    // Reached only after one of the catch blocks has stored an eSTATUS key.
    throw new OracleDBException((String)status.get("eSTATUS"));
}

private JSONObject getHostInfo(JSONObject details) throws Exception {
    host = new JSONObject();
    host.put("HOST_NAME", details.getString("HOST_NAME"));
    host.put("USER_NAME", details.getString("USER_NAME"));
    host.put("PASSWORD", details.getString("PASSWORD")); 
    // ORCL_CONNECTION_TYPE is required; if it is absent, getString throws before any connection
    // attempt.
    host.put("CONNECTION_TYPE", details.getString("ORCL_CONNECTION_TYPE"));

    // When PARAMS is present, its entries supply SCHEMA_NAME and PORT_NO instead of the top-level
    // fields.
    if(details.has("PARAMS")) {
        JSONObject parameter = details.getJSONObject("PARAMS");
        Iterator it = parameter.keys();
        while (it.hasNext()) {
            String pName = it.next().toString();
            host.put(pName, parameter.getString(pName));
        }
    } else {
        host.put("SCHEMA_NAME", details.getString("SCHEMA_NAME"));
        host.put("PORT_NO", String.valueOf(details.get("PORT_NO")));
    }
    return host;
}

/**
 * A null connection is ignored, so callers may pass the result of a failed attempt without
 * checking it.
 */
public void closeConnection(OracleConnection oracleConnection) throws Exception{
    if(oracleConnection != null)
            oracleConnection.close();
}

@Override
public boolean authenticate(JSONObject details) throws Exception {
    OracleConnection connection= openConnection(getHostInfo(details));
    // Only whether the connection opens matters; failures reach the caller as OracleDBException
    // carrying the mapped key.
    closeConnection(connection);
    return true;
}

/**
 * The caller owns the returned connection and must release it through closeConnection.
 */
public OracleConnection getOracleDBConnection(JSONObject details) throws Exception{
    OracleConnection oracleConnection = openConnection(getHostInfo(details));
    return oracleConnection;

}

}
