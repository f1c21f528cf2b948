/*
 * Configures the agent that syncs data to the cloud upload service. A POST carries a JSON request
 * whose OPERATION runs an action on the ConfigureAgentAPI singleton or on the upload filter. The
 * same request object is then filled with the current state: threat-source availability, a masked
 * access key, the pause flag, filter status, DB and log sync status, and last sync times. It is
 * returned with status 0, so every successful operation answers with a full status snapshot. Times
 * are formatted in the display date format and the requesting user's time zone. A failure in the
 * outer block is only printed and no response is written.
 */
package com.calvodex.ela.webclient.ember.servlet.config.log360cloud;

import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.sa.server.lc.upload.UploadFilterImpl;
import com.adventnet.sa.server.lc.upload.UploadFilterImplUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.threat.analytics.ThreatIntegrationDataHandler;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.handler.L3CThreatAnalyticsConfigHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.zoho.log360.agent.api.ConfigureAgentAPI;
import com.zoho.log360.agent.api.ConfiguredInfo;
import com.zoho.log360.agent.status.DBSyncStatus;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class ConfigAgentServlet extends HttpServlet {
	/**
	 * Keys of localized status messages; the one chosen by the operation is returned as statusMsg.
	 */
	private static final String STATUS_MSG_CONFIGURED_KEY = "ember_log360_config_status_configured";
	private static final String STATUS_MSG_UNCONFIGURED_KEY = "ember_log360_config_status_unconfigured";
	private static final String STATUS_MSG_UPDATED_KEY = "ember_log360_config_status_updated";
	private static final String STATUS_MSG_ENABLED_KEY = "ember_log360_config_status_enabled";
	private static final String STATUS_MSG_DISABLED_KEY = "ember_log360_config_status_disabled";
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req,resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter( "request" );
		// One formatter per request, set to the user's time zone, formats both the DB and log sync
		// times below.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
		TimeZone tz = elarequestHandler.getTimeZone();
		simpleDateFormat.setTimeZone(tz);
		
		ConfigureAgentAPI api=ConfigureAgentAPI.getInstance();
		try {
			
			JSONObject reqJsonObject = new JSONObject( request );
			String operation = reqJsonObject.optString( "OPERATION" , null );
			
			// Stays null for operations that choose no message, such as DBSYNCNOW, UPDATEFILTER
			// and the read-only ones.
			String i18nKey = null;;
			String token;
			// Operations that start a sync set SYNCING at once so the reply shows it immediately;
			// otherwise the agent's own reported status is used further down.
			DBSyncStatus dbSyncStatus = null;
			switch ( operation ) {

			case "CONFIGURE":{
				// TOKEN may be absent and is then passed to configure as null.
				token = reqJsonObject.optString( "TOKEN", null );
				api.configure(token);
				i18nKey = STATUS_MSG_CONFIGURED_KEY;
				dbSyncStatus = DBSyncStatus.SYNCING;
				break;
		     }
			
			case "UPDATEACCESSKEY":{
				String newtoken= reqJsonObject.optString( "TOKEN", null );
				api.updateAccessKey(newtoken);
				i18nKey = STATUS_MSG_UPDATED_KEY;
				dbSyncStatus = DBSyncStatus.SYNCING;
				break;
			}
			
			case "ENABLE_AGENT":{
				api.enable();
				i18nKey = STATUS_MSG_CONFIGURED_KEY;
				dbSyncStatus = DBSyncStatus.SYNCING;
				break;
		    }
			
			case "ENABLESYNC":{
				api.enableSync();
				i18nKey = STATUS_MSG_ENABLED_KEY;
				dbSyncStatus = DBSyncStatus.SYNCING;
				break;
				
			}
			
			case "DISABLESYNC":{
				api.disableSync();
				i18nKey = STATUS_MSG_DISABLED_KEY;
				break;
			}
			
			case "UNCONFIGURE":{
				// The threat-analytics auth flag is cleared before the agent is unconfigured, and
				// the upload filter is unconfigured after it.
				L3CThreatAnalyticsConfigHandler.clearIsAuthTokenAvailable();
				api.unConfigure();
				UploadFilterImpl.getInstance().unConfigure();		 
				i18nKey = STATUS_MSG_UNCONFIGURED_KEY;
				break;		
		    }
				
			case "DBSYNCNOW":{
				api.dbSyncNow();
				dbSyncStatus = DBSyncStatus.SYNCING;
				break;
		    }
			
			
			case "UPDATEFILTER": {
				JSONObject selectedFilter = null;
				// FILTER and DEVICE arrive as JSON strings nested in the request and are parsed,
				// then serialized again before storing; DEVICE must be present because getString
				// throws when it is missing.
				String filterJSONString = reqJsonObject.optString("FILTER",null);
				if(filterJSONString!=null) { 
					selectedFilter = new JSONObject(filterJSONString);
				}
				JSONObject selectedDevice = new JSONObject(reqJsonObject.getString("DEVICE"));
				String filterStatus = reqJsonObject.optString("FILTERSTATUS",null);
				String filters = selectedFilter.toString();
				String device = selectedDevice.toString();
				// Errors while saving the filter are only printed, so the reply still carries
				// status 0.
				try {
					UploadFilterImpl.getInstance().setFilterProperties(filterStatus,filters,device);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				break;
		    }	
			
			
			case "GETFILTER":
				try {
					// Saved filter and device criteria are added when stored. With no saved
					// device, the default selDevice and dispText from getAllGroups are used
					// instead.
					if (UploadFilterImplUtil.checkCriteriaAvailable("CloudUploadFilter")) {
						String oldFilter = UploadFilterImplUtil.getCriteria("CloudUploadFilter");
						reqJsonObject.put("savedFilter", new JSONObject(oldFilter));
					}
					if (UploadFilterImplUtil.checkCriteriaAvailable("CloudUploadDevice")) {
						String oldDevice = UploadFilterImplUtil.getCriteria("CloudUploadDevice");

						JSONObject selDevice = new JSONObject(oldDevice);
						reqJsonObject.put("savedDevice", selDevice);
						reqJsonObject.put("displayText", UploadFilterImplUtil.getDisplayText());
						JSONArray hostIds = selDevice.getJSONArray("selectedDevices");
						// deviceGroupCount is added only when at least one device is selected.
						if (hostIds != null && hostIds.length() > 0)
							reqJsonObject.put("deviceGroupCount", UploadFilterImplUtil.getDeviceGroupCount(hostIds));
						
					} else {
						JSONObject defValue = UploadFilterImplUtil.getAllGroups();
						reqJsonObject.put("savedDevice", defValue.getJSONObject("selDevice"));
						reqJsonObject.put("displayText", defValue.optString("dispText", null));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			    // GETFILTER reaches these cases with no break of its own, so all three end at the
			    // shared break and go on to the status snapshot below.
			    case "GETCONFIGSTATUS":
			    case "GETSYNCSTATUS":
				break;
				
		    }
			// Read after the operation, so the snapshot reflects any change just made.
			ConfiguredInfo confInfo=api.getSyncStatus();
			// Reported true only when the agent has a threat source and the plugin is also
			// available.
			reqJsonObject.put("isThreatSourceConfigured", api.isThreatSourceConfigured() && ThreatIntegrationDataHandler.isPluginAvailable());
			token=confInfo.getToken();
			if(token==null) {
				reqJsonObject.put("token",false );
			}
			else {
				reqJsonObject.put("token",true);
				// Example: a 20-character key shows characters 0–7, then 30 asterisks, then its
				// last 5 characters, while a 12-character key is returned whole.
				int len=token.length();
				// short keys are shown as they are, longer ones with the middle masked
				if(len<13) {
					reqJsonObject.put("AccessKey",token);
				}
				else{
					reqJsonObject.put("AccessKey",token.substring(0,8) + "******************************" + token.substring(len - 5) );
				}
				// isPaused is added only for these operations, and only when a token exists.
				if(operation.equals("GETCONFIGSTATUS")||operation.equals("CONFIGURE")||operation.equals("ENABLESYNC")||operation.equals("DISABLESYNC")||operation.equals("ENABLE_AGENT")) {
					reqJsonObject.put("isPaused", confInfo.isPaused());
				}
			}

			try {
				// filterStatus is sent as a string, so with no stored criteria it is the text
				// "false", not a boolean.
				if(UploadFilterImplUtil.checkCriteriaAvailable("CloudFilterStatus")) {
					reqJsonObject.put("filterStatus", UploadFilterImplUtil.getCriteria("CloudFilterStatus"));
				}
				else {
					reqJsonObject.put("filterStatus","false");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			String dbSyncStatusMsg = "";
			// A SYNCING set in the switch takes precedence over the agent's reported status. When
			// neither exists, dbSyncStatusMsg is an empty string.
			if(dbSyncStatus == null) {
				dbSyncStatus = confInfo.getDbSyncStatus();
			}
			if(dbSyncStatus != null) {
				dbSyncStatusMsg = dbSyncStatus.name();
			}
			reqJsonObject.put("dbSyncStatusMsg", dbSyncStatusMsg);
			String dbLastSyncTime=null;
			long dbLastSyncTimeInMills=confInfo.getLastDBSyncedTimeInMills();
			// A time of zero means no sync yet and ends up shown as a dash. For the DB time, a
			// formatted value equal to the fixed string checked below is also shown as a dash.
			if(dbLastSyncTimeInMills!=0) {
				dbLastSyncTime=simpleDateFormat.format(new Date(dbLastSyncTimeInMills));
			}
			if(dbLastSyncTime==null || dbLastSyncTime.equals("Jan 01,1970 05:30")) {
				dbLastSyncTime=" -";
			}
			reqJsonObject.put("dbLastSyncTime",dbLastSyncTime);
			// The log status is converted with toString, while the DB status above uses name().
			reqJsonObject.put("logSyncStatusMsg",confInfo.getLogSyncStatus().toString());
			String logLastSyncTime=null;
			long logLastSyncTimeInMills=confInfo.getLastLogsSyncedTimeInMills();
			if(logLastSyncTimeInMills!=0) {
				logLastSyncTime = simpleDateFormat.format(new Date(logLastSyncTimeInMills));
			}
			if(logLastSyncTime==null) {
				logLastSyncTime="-";
			}
			reqJsonObject.put("logLastSyncTime",logLastSyncTime);
			reqJsonObject.put("statusMsg", i18nKey);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			responseBuilder.setResponse(reqJsonObject);
			// Status 0 is set for every path that reaches this point, whatever the operation did.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			elarequestHandler.writeResponse( responseBuilder.resolveStatusMsg( elarequestHandler.getLocale() ).getResponse() );
			
		}

		
	catch(Exception e) {
		// Exceptions from parsing, the agent API or building the snapshot are only printed here,
		// and no response body is written.
		e.printStackTrace();
	}

}
	
}
