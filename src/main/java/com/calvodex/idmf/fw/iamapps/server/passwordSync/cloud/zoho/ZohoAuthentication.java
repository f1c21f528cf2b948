/*
 * Checks that a Zoho domain and auth token work by fetching users through a lazily built
 * ZohoAPIAction and counting the returned Atom entries. authenticate calls getZohoAPIInstance
 * first, which reads DOMAIN_NAME and AUTH_TOKEN from the details and keeps the client for the life
 * of the instance. Both methods write any failure to eSTATUS in the private status object before
 * throwing a ZohoException. Any other exception is logged and replaced by one built from formatted
 * error 00009.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.zoho;

import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ZohoAuthentication implements AuthenticationInterface {

	private static final Logger LOGGER = Logger.getLogger("IDMFLogger"); 
	private JSONObject status ;
	private ZohoAPIAction zApiAction = null;
	
	public ZohoAuthentication() {
		status = new JSONObject();
	}
	
	@Override
	public boolean authenticate(JSONObject details) throws Exception {
		try {
			LOGGER.log( Level.FINE, "Gonna fetch user to validate the AuthToken in Zoho." );
			
			ZohoAPIAction zaa = getZohoAPIInstance(details);
			Document document = zaa.fetchUsers(0, 1);
			NodeList nl = document.getElementsByTagNameNS("http://www.w3.org/2005/Atom", "entry");
			LOGGER.log( Level.FINE, "User details fetched to validate AuthToken. No of Users received was : {0}", nl.getLength() );
			// An empty feed returns false rather than throwing; only a feed with at least one
			// entry in the Atom namespace gives true.
			return nl.getLength()>0;
		} 
		catch( ZohoException zex ) {
			status.put( "eSTATUS", zex.getMessage() );
			throw zex;
		}
		catch( Exception ex ) {
			LOGGER.log( Level.WARNING, null, ex );
			status.put( "eSTATUS", ADSErrorHandler.getFormattedError("00009") );
			throw new ZohoException( ADSErrorHandler.getFormattedError("00009") );
		}
	}

	private ZohoAPIAction getZohoAPIInstance( JSONObject details ) throws JSONException, ZohoException {
		try {
			// Only the first call reads the details; later calls return the stored client even if
			// they pass a different domain or token.
			if( zApiAction == null ) {
				String domain = details.optString( "DOMAIN_NAME", null );
				// A top-level AUTH_TOKEN wins over PARAMS.AUTH_TOKEN. If PARAMS has no AUTH_TOKEN,
				// the value is null and API106 is thrown. If neither key exists, getJSONObject
				// throws and the generic catch reports error 00009.
				String authToken = details.has( "AUTH_TOKEN" ) ? details.optString( "AUTH_TOKEN", null) : details.getJSONObject("PARAMS").optString( "AUTH_TOKEN", null);
				if( !(authToken!=null&& authToken.length()>0) ) {
					throw new ZohoException( ZohoException.ErrorCode.API106 );
				}
				LOGGER.log( Level.FINE, "Creating instance of ZBAction for Domain : {0}, Auth Token length : {1}", new Object[]{ domain, authToken.length() } );			
				zApiAction = new ZohoAPIAction( domain, authToken );
			}
			return zApiAction;
		}
		catch( ZohoException zex ) {
			status.put( "eSTATUS", zex.getMessage() );
			throw zex;
		}
		catch( Exception ex ) {
			LOGGER.log( Level.WARNING, null, ex );
			status.put( "eSTATUS", ADSErrorHandler.getFormattedError("00009") );
			throw new ZohoException( ADSErrorHandler.getFormattedError("00009") );
		}
	}
}
