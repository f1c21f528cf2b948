/*
 * Serves the web client's header actions as JSON. Each GET or POST carries a JSON string in the
 * "request" parameter, and its OPERATION field selects the action. GET reads build, listener-port,
 * collector and user details, or reads a session flag. POST starts or stops packet viewing, stores
 * the selected collector in the session, or sends feedback. Both paths cache the notifier list in
 * the session, check the LOG_RECEIVER permission for port and packet operations, and map thrown
 * status codes, JSON parse errors and other exceptions to a status before writing one localized
 * response.
 */
package com.calvodex.ela.webclient.ember.servlet.config.header;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.header.ELAHeaderActionsHandler;
import com.calvodex.ela.server.common.notification.util.ELANotificationUtil;
import com.calvodex.ela.server.syslogviewer.SysLogViewerHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ELAHeaderConfigServlet extends HttpServlet{

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		
		String request =  elarequestHandler.getRequestParameter( "request" );
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		if( request != null ) {
			try {
				
				// The notifier list is loaded once per session; later requests reuse the cached
				// attribute.
				if( elarequestHandler.getSessionAttribute( "NotificationNames" ) == null ) {
					elarequestHandler.setSessionAttribute( "NotificationNames", ELANotificationUtil.getNotifiersList() );
				}
				
				JSONObject reqJsonObject = new JSONObject( request );
				String operation = reqJsonObject.optString( "OPERATION" , null );
				
				// Listener-port details need the LOG_RECEIVER action; without it the request stops
				// here with status 7426 and the switch never runs.
				if(operation.equals("GET_LISTENER_PORT_DETAILS") && !elarequestHandler.getUserAccessResource().isValidAction( "LOG_RECEIVER" ))
					throw BaseStatusCode.getBaseStatusCode( 7426 );
				
				//performing required operations
				switch ( operation ) {
					// An OPERATION with no matching case leaves the builder untouched, so only the
					// resolved status is written.
					case "GET_BUILD_DETAILS" :
						responseBuilder.setResponse( ELAHeaderActionsHandler.getBuildDetails(elarequestHandler.getLocale()) );
						break;
					case "GET_LISTENER_PORT_DETAILS" :
						responseBuilder.setResponse(  ELAHeaderActionsHandler.getServerDetails() );
						break;
					case "GET_COLLECTORS_LIST" :
						String search = reqJsonObject.optString( "SEARCH_TEXT", null );
						// The collector id that POST SET_SELECTED_COLLECTOR stored in this session
						// is returned beside the list. SEARCH_TEXT may be absent and is then
						// passed as null.
						responseBuilder.addKeyPair( "SELECTED_COLLECTOR" , elarequestHandler.getSessionAttribute("CID")); 
						responseBuilder.setResponse( ELAHeaderActionsHandler.getCollectorsList( search ) );
						break;
					case "SET_ADMIN_SERVER_SELECTED" :
						// Stores the raw IS_AS_SELECTED value, of whatever JSON type it arrived
						// as; GET_ADMIN_SERVER_SELECTED returns whatever was last set in this
						// session.
						elarequestHandler.setSessionAttribute( "IS_ADMINSERVER_SELECTED", reqJsonObject.get( "IS_AS_SELECTED" ) );
						break;
					case "GET_ADMIN_SERVER_SELECTED": 
						responseBuilder.addKeyPair( "IS_AS_SELECTED", elarequestHandler.getSessionAttribute( "IS_ADMINSERVER_SELECTED" ) );
						break;
					case "GET_USER_DETAILS":
						responseBuilder.setResponse( TechnicianUtil.getTechinicianDetailsJSON( elarequestHandler.getUserID()) );
						break;
					case "GET_USER_DETAILS_LOCALE":
						// The locale and locale id come from session attributes cast to Locale and
						// String, so they must have been stored with those types.
						responseBuilder.setResponse( TechnicianUtil.getTechinicianDetailsJSONLocaleAndTime( elarequestHandler.getUserID(), (Locale)elarequestHandler.getSessionAttribute( "USER_LOCALE" ), (String)elarequestHandler.getSessionAttribute("USER_LOCALE_ID") ) );
						break;
				}
				
			} catch( BaseStatusCode statusCode ) {
				// Status codes thrown inside the switch, such as the 7426 permission denial,
				// become the response status unchanged.
				responseBuilder.setStatus( statusCode );
			}catch ( JSONException e ) {
				// A request value that is not valid JSON gets 7427, the same status used when the
				// parameter is missing.
				responseBuilder.setStatus( BaseStatusCode.getBaseStatusCode( 7427 ) );
			} catch ( Exception e ) {
				e.printStackTrace();
				// Any other failure is printed to standard error and reported with the generic
				// status 65535.
				responseBuilder.setStatus( BaseStatusCode.getBaseStatusCode( 65535 ) );
			}
		} else {
			responseBuilder.setStatus( BaseStatusCode.getBaseStatusCode( 7427 ) );
		}
		
		// The status message is resolved in the user's locale just before writing, so every
		// branch, including the error ones, yields exactly one response.
		elarequestHandler.writeResponse( responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()) .getResponse() );
	}

	 
	/**
	 * Follows the same flow as doGet: cache notifiers, parse the request, check permissions, run
	 * the operation, map exceptions, then write.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		
		String request =  elarequestHandler.getRequestParameter( "request" );
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		if( request != null ) {
			try {

				if( elarequestHandler.getSessionAttribute( "NotificationNames" ) == null ) {
					elarequestHandler.setSessionAttribute( "NotificationNames", ELANotificationUtil.getNotifiersList() );
				}
				
				JSONObject reqJsonObject = new JSONObject( request );
				String operation = reqJsonObject.optString( "OPERATION" , null );
				// Four operations require LOG_RECEIVER; SET_SERVER_DETAILS has no case below, so
				// for it only this check takes effect.
				if( (operation.equals("START_PACKET_VIEWER") || operation.equals("GET_PACKET_DATA") || operation.equals("STOP_PACKET_LISTENING") || operation.equals("SET_SERVER_DETAILS")) && !elarequestHandler.getUserAccessResource().isValidAction( "LOG_RECEIVER" ))
					throw BaseStatusCode.getBaseStatusCode( 7426 );
				
				switch ( operation ) {
					case "START_PACKET_VIEWER" : 
						// Packet operations are refused in demo mode with the same 7426 status
						// used for a permission denial.
						if(CommonUtil.isDemo())
							throw BaseStatusCode.getBaseStatusCode( 7426 );
						// The whole request object is passed so the handler reads its own settings
						// from it.
						responseBuilder.setResponse( SysLogViewerHandler.startPacketCollection( reqJsonObject ) );
						break;
					case "STOP_PACKET_LISTENING" : 
						if(CommonUtil.isDemo())
							throw BaseStatusCode.getBaseStatusCode( 7426 );
						responseBuilder.setResponse(  SysLogViewerHandler.stopPacketListening() );
						break;
					case "SET_SELECTED_COLLECTOR":
						// Saves the chosen collector for this session; GET_COLLECTORS_LIST echoes
						// it back as SELECTED_COLLECTOR.
						elarequestHandler.setSessionAttribute( "CID", reqJsonObject.get( "SELECTED_COLLECTOR" ) );
						break;
					case "SEND_FEEDBACK":
						responseBuilder.setResponse(ELAHeaderActionsHandler.sendFeedBack( reqJsonObject ));
						break;
						
				}
				
			}catch( BaseStatusCode statusCode ) {
				responseBuilder.setStatus( statusCode );
			} catch ( JSONException e ) {
				responseBuilder.setStatus( BaseStatusCode.getBaseStatusCode( 7427 ) );
			} catch ( Exception e ) {
				e.printStackTrace();
				responseBuilder.setStatus( BaseStatusCode.getBaseStatusCode( 65535 ) );
			}
		} else {
			responseBuilder.setStatus( BaseStatusCode.getBaseStatusCode( 7427 ) );
		}
		
		elarequestHandler.writeResponse( responseBuilder.resolveStatusMsg( elarequestHandler.getLocale() ).getResponse() );
	}

}
