/*
 * Resets passwords, changes passwords and connects accounts in Zoho by looking users up through a
 * stored ZohoAPIAction, editing the returned Atom XML and sending it back. Authentication is
 * passed to a separate ZohoAuthentication, which keeps its own client and its own status, so its
 * failures do not reach this handler's getStatus. The other operations write a message key to the
 * status object: sSTATUS on success and eSTATUS on failure. getStatus then copies the chosen key
 * into DISPLAY_MESSAGE. Unexpected exceptions are logged and turned into a ZohoException that
 * carries the Zoho internal_error key.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.zoho;

import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.iamapps.client.IDMAppsAPI;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.IDMBasePasswordSyncAppImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ZohoHandler extends IDMBasePasswordSyncAppImpl{

	private static final Logger LOGGER = Logger.getLogger("IDMFLogger"); 
	ZohoAuthentication zauth = new ZohoAuthentication();
	private JSONObject status ;
	private ZohoAPIAction zApiAction = null;
	
	public ZohoHandler() {
		status = new JSONObject();
	}
	
	@Override
	public boolean authenticate(JSONObject details) throws Exception {
		return zauth.authenticate(details);		
	}
	
	public void resetPassword(JSONObject details) throws Exception {
		try {
		String endUserName =  details.optString( "END_USER_NAME", null );
		String newPassword =  details.optString( "NEW_PASSWORD", null );
		Boolean isAutoLinked = details.optBoolean("IS_AUTO_LINKING_ENABLED");
		setProxySettings();
		
		// A missing NEW_PASSWORD makes this log call throw NullPointerException, which the generic
		// catch reports as internal_error.
		LOGGER.log( Level.FINE, "Gonna reset the password for the user : {0}, Password Length : {1}", new Object[]{ endUserName, newPassword.length() } );
		
		ZohoAPIAction zaa = getZohoAPIInstance(details);
		String userEmail = (String) details.get("END_USER_NAME");
		// Auto-linked names, and names that already pass the email check, are used as they are.
		// Any other name gets the client's domain appended, so a plain jdoe becomes jdoe@ followed
		// by that domain.
		if(isAutoLinked || StrUtil.isValidEmailID(userEmail)){
		}
		else{
			userEmail = userEmail+"@"+zaa.getDomainName();
		}
		Document document = zaa.getUser( userEmail );
		if( document == null ) {
			throw new ZohoException( ZohoException.ErrorCode.U101 );
		}
		NodeList  loginNL = document.getElementsByTagNameNS( "http://schemas.api.zoho.com/accounts/v1", "login" );
		LOGGER.log( Level.FINE, "Login NodeList size : {0}", loginNL.getLength() );
		// With no login element in the user document, a zb:login element is added under the first
		// Atom entry to hold the password attribute; otherwise the existing element is updated in
		// place.
		if( loginNL.getLength() < 1 ) {
			Node userNode = document.getElementsByTagNameNS( "http://www.w3.org/2005/Atom", "entry" ).item(0);
			Element loginElement = document.createElementNS( "http://schemas.api.zoho.com/accounts/v1", "zb:login" );
			loginElement.setAttribute( "password", newPassword );
			userNode.appendChild(loginElement);
		}
		else {
			Element loginElement = (Element) loginNL.item(0);
			loginElement.setAttribute( "password", newPassword );
		}
		// The unique-id of the first properties element identifies the user to updateUser, which
		// receives the whole edited document.
		Element propertiesElement = (Element) document.getElementsByTagNameNS( "http://schemas.api.zoho.com/accounts/v1", "properties" ).item(0);
		String uniqueId = propertiesElement.getAttribute( "unique-id" );
		LOGGER.log( Level.FINE, "Gonna reset Password for the user : {0}, Unique Id : {1}", new Object[] {endUserName, uniqueId } );
		zaa.updateUser( uniqueId, document );
		LOGGER.log( Level.FINE, "Password reset successful for the user : {0}, Unique Id : {1}", new Object[] {endUserName, uniqueId } );
		status.put( "sSTATUS", "idm.nonad.pwdsync.zoho.password_reset_success" );
		return;
		}
		catch( ZohoException zex ) {
			String message = zex.getMessage();
			// A JSON message is mapped through its ERROR_CODE to a custom message when a non-empty
			// one comes back. The generic internal error key is then swapped for the Zoho one, and
			// the original exception is rethrown unchanged.
			if(JSONUtil.isJSONValid(message)){
				
				JSONObject errorMsgObj = new JSONObject(message);
				String customErrMsg = IDMAppsAPI.setIDMErrorMessage( errorMsgObj.optString("ERROR_CODE", null) );
				if(!customErrMsg.isEmpty())
					message = customErrMsg;
			}
			if("idm.iamapps.pwdsync.error.internal_error".equals(message))
				message = "idm.nonad.pwdsync.zoho.internal_error";
			status.put( "eSTATUS", message );
			throw zex;
		}
		catch( Exception ex ) {
			LOGGER.log( Level.WARNING, null, ex );
			status.put( "eSTATUS", "idm.nonad.pwdsync.zoho.internal_error" );
			// An exception whose message is INVALID_PROXY_SETTINGS, in any letter case, gets the
			// proxy error key instead, but the thrown exception still carries internal_error.
			if("INVALID_PROXY_SETTINGS".equalsIgnoreCase(ex.getMessage()))
				status.put( "eSTATUS", "idm.iamapps.pwdsync.error.proxy_error_message" );
			throw new ZohoException( "idm.nonad.pwdsync.zoho.internal_error" );
		}
	}

	/**
	 * The change success key is written only if resetPassword returns; if it throws, only its
	 * eSTATUS is recorded.
	 */
	public void changePassword(JSONObject details) throws Exception {
		resetPassword (details );
		status.put( "sSTATUS", "idm.nonad.pwdsync.zoho.password_change_success" );
	}

	public boolean connectAccount(JSONObject details) throws Exception {	
		try {
			String username = (String) details.get("USER_NAME"), password = (String) details.get("PASSWORD");
			
			LOGGER.log( Level.FINE, "Gonna connectAccount for the user : {0}, Password Length : {1}", new Object[]{ username, password.length() } );
			ZohoAPIAction zaa = getZohoAPIInstance(details);
			// Unlike resetPassword, the domain is always appended here, with no email or
			// auto-linking check.
			String email = username+"@"+zaa.getDomainName();
			
			// Verify Password with API call
			boolean verified = ZohoAPIAction.verifyPassword( email, password );
			if( !verified ) {
				throw new ZohoException( ZohoException.ErrorCode.AUTH001 );
			}
			Document userDocument = zaa.getUser(email);
			if( userDocument == null ) {
				throw new ZohoException( ZohoException.ErrorCode.U101 );
			}
			Element propertiesElement = (Element) userDocument.getElementsByTagNameNS( "http://schemas.api.zoho.com/accounts/v1", "properties" ).item(0);
			String uniqueId = propertiesElement.getAttribute( "unique-id" );
			LOGGER.log( Level.FINE, "Unique Id : {0} for User : {1}", new Object[]{ uniqueId, username} );
			if( uniqueId == null ) {
				throw new ZohoException( ZohoException.ErrorCode.U101 );
			}
			return verified;
		}
		catch( ZohoException zex ) {
			ZohoException zex1 = zex;
			// Only a message that is the identical String instance of API102's IDM message is
			// rebuilt as a new API102 exception.
			if( zex1.getMessage() == ZohoException.ErrorCode.API102.getIDMMessage() )
			{	
				zex1 = new ZohoException( ZohoException.ErrorCode.API102 );
			}
			status.put( "eSTATUS", zex1.getMessage() );
			throw zex1;
		}
		catch( Exception ex ) {
			LOGGER.log( Level.WARNING, null, ex );
			status.put( "eSTATUS" , "idm.nonad.pwdsync.zoho.internal_error" );
			throw new ZohoException( "idm.nonad.pwdsync.zoho.internal_error" );
		}
	}
	
	private ZohoAPIAction getZohoAPIInstance( JSONObject details ) throws JSONException, ZohoException {
		try {
			// The first call's domain and token stay in use for every later call on this handler.
			if( zApiAction == null ) {
				String domain = details.optString( "DOMAIN_NAME", null );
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
			status.put( "eSTATUS", "idm.nonad.pwdsync.zoho.internal_error" );
			throw new ZohoException( "idm.nonad.pwdsync.zoho.internal_error" );
		}
	}

	@Override
	public JSONObject getStatus() {
		
		try
		{
		
			// eSTATUS wins over sSTATUS, and neither key is ever removed, so once a failure is
			// recorded it stays the DISPLAY_MESSAGE for the rest of this handler's life.
			if(status.has("eSTATUS"))
			{
				status.put("DISPLAY_MESSAGE", status.get("eSTATUS"));
			}
			else if(status.has("sSTATUS"))
			{
				status.put("DISPLAY_MESSAGE", status.get("sSTATUS"));
			}
		}
		catch( Exception e ) {
			LOGGER.log( Level.WARNING,null, e );
		}
		
		return status;
	}
}
