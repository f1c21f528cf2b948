/*
 * Serves a JSON POST endpoint for the browser client: the "request" parameter holds a JSON object
 * whose OPERATION field picks the work done. COLLECT builds a large snapshot of product, license,
 * user, server and calendar state, and adds many keys only when the user's access resource permits
 * a named action. STORE_DATE and DYNAMICVALUES write or read session attributes, and other named
 * operations return import options or rebranding data. Any other operation merges CUSTOM_SETTINGS
 * into per-user settings, which are kept in the session and loaded or persisted through
 * TechnicianUtil. Exceptions in the dispatch are logged and whatever the builder already holds is
 * still written.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.global;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.HtmlTimePack;
import com.adventnet.la.LaUtil;
import com.adventnet.la.TimePack;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.EAService;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.onpremise.passwordpolicy.PasswordPolicyHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.calendar.CalendarRanges;
import com.calvodex.ela.server.common.calendar.CalendarTimePack;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.license.LicenseComponents;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.settings.client.RebrandingManager;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.util.HistoricCollectionType;
import com.calvodex.itsf.common.util.FileEncodingUtil;
import com.calvodex.itsf.common.util.TimeZoneUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetGlobalData extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Session attribute key for the per-user custom settings JSON, shared by getCachedGlobalData,
	 * commitCachedGlobalData and the default branch of doPost.
	 */
	private static final String EMBERCUSTOMSETTINGS = "ember_client_custom_settings";

	private static final Logger LOGGER = Logger.getLogger(GetGlobalData.class.getName());
	


	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The handler is the single source for parameters, session attributes, user identity,
		// locale and the final write of the response.
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp, true);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		// The whole request arrives as one JSON string, e.g.
		// {"OPERATION":"STORE_DATE","START_TIME":...}; a missing or malformed value makes the
		// JSONObject constructor throw, and the outer catch then writes a response with no keys
		// added.
		final String request = elarequestHandler.getRequestParameter("request");
		final ResponseBuilder responseBuilder = new ResponseBuilder();
		UserAccessResource userAccessResource = elarequestHandler.getUserAccessResource();
		try {
			JSONObject reqJsonObject = new JSONObject(request);
			// With a null default, a missing OPERATION gives null here, so the comparison below
			// throws and control goes to the outer catch.
			String operation = reqJsonObject.optString("OPERATION", null);

			// Only COLLECT is matched case-insensitively; the other operation names must match
			// exactly, and any unrecognised name falls through to the custom-settings merge at the
			// end.
			if (operation.equalsIgnoreCase("COLLECT")) {

				final ServerDetailsBean details = ServerDetailsBean.getInstance();
				final LicenseHandler licenseDetails = LicenseHandler.getInstance();

				// Keys guarded by isValidAction are simply absent when the user lacks that action,
				// so the client has to treat them as optional.
				if(userAccessResource.isValidAction("AGENTS")) {
					responseBuilder.addKeyPair("SHOW_PENDING_AGENT_REQUEST", LCCommonDataProvider.getAccesslevel().showPendingRequests());
				}
				responseBuilder.addKeyPair("PRODUCT_NAME",CommonUtil.getProductDisplayName());
				responseBuilder.addKeyPair("ISDEMO", com.adventnet.sa.server.util.CommonUtil.isDemo());
				// Built from the server.dir system property; if that property is unset the path
				// starts with the text "null".
				responseBuilder.addKeyPair("DEFAULT_ARCHIVE_LOCATION", System.getProperty("server.dir") + File.separator + "archive" + File.separator);
				if(userAccessResource.isValidAction("CONFIGURE_TICKETING_TOOLS")) {
					responseBuilder.addKeyPair("IS_GDPR_COMPLIANT", System.getProperty("GDPRCompliant","false"));
				}
				responseBuilder.addKeyPair("ISPREMIUM", (boolean)LicenseHandler.getInstance().isPremiumFeaturesAllowed());
				if(userAccessResource.isValidAction("LICENSE_ACTIONS")) {
					responseBuilder.addKeyPair("IS_PRODUCT_LICENSED", LicenseHandler.getInstance().getLicenseType() == LicenseComponents.LicenseType.REGISTERED);
					// Falls back to the stored system configuration value when the cached bean has
					// no base build version.
					responseBuilder.addKeyPair("BASE_VERSION", ( details.getProductBaseBuildVersion() != null )? details.getProductBaseBuildVersion():(String)com.adventnet.sa.server.util.CommonUtil.getSysConfiguration("basebuildversion"));
				}
	   			// Each server date pattern is converted to client pattern form so the browser
	   			// formats and parses dates the same way the server does.
	   			responseBuilder.addKeyPair("DATE_FORMAT", new JSONObject().put("DISPLAY", DateFormatUtil.getDateInClientFormat(DateFormatUtil.getDisplayDateformat()))
					.put("CALENDAR", DateFormatUtil.getDateInClientFormat(DateFormatUtil.getCalendarDisplayDateformat()))
					.put("CAL_INTERNAL",DateFormatUtil.getDateInClientFormat(DateFormatUtil.getCalendarDateformat())));
				responseBuilder.addKeyPair("ISLINUX", !details.isWindows());
				responseBuilder.addKeyPair("IS_ADMINISTRATOR", elarequestHandler.isAdministrator());
				// Users of the product's own login carry the domain name "EventLog
				// Authentication"; any other domain name marks a domain user.
				responseBuilder.addKeyPair("IS_DOMAINUSER", !elarequestHandler.getCredential().getDomainName().equalsIgnoreCase("EventLog Authentication"));
				responseBuilder.addKeyPair("USERID", elarequestHandler.getUserID());
				// Stays enabled unless showJumpTo is exactly "false"; an unset property or any
				// other value gives true.
				responseBuilder.addKeyPair("SHOW_JUMP_TO", !("false".equals(System.getProperty("showJumpTo"))));
				responseBuilder.addKeyPair("PRODUCT_ID", CommonUtil.getProductId().toString());
				responseBuilder.addKeyPair("USERNAME", getUserName(elarequestHandler.getUserID()));
				responseBuilder.addKeyPair("ISADMINSERVER", details.isAdminServer());
				responseBuilder.addKeyPair("ISOEMREBRANDED", ProductBundle.isOEMRebranded());

				// A managed server is a distributed-setup node that is not the admin server;
				// outside distributed setups this is false.
				responseBuilder.addKeyPair("ISMANAGEDSERVER",details.isDistributedSetup() ? !details.isAdminServer():false);
				// Sent as a string from the EC_range property, defaulting to "10".
				responseBuilder.addKeyPair("PAGEVIEW",System.getProperty("EC_range", "10"));
				//Collect historic log config type info
				if(userAccessResource.isValidAction("WINDOWS_DEVICES")) {
					responseBuilder.addKeyPair("HISTORIC_LOG_TYPES", HistoricCollectionType.getAvailableTypes());
				}
				// The attribute is read as a String; absent gives false, otherwise only "true" in
				// any letter case gives true.
				responseBuilder.addKeyPair("IS_LOG360_REQ", (elarequestHandler.getRequestAttribute("isLog360Request") == null) ? false : Boolean.parseBoolean((String) elarequestHandler.getRequestAttribute("isLog360Request")));
				responseBuilder.addKeyPair("DEMOBANNERMESSAGE", com.adventnet.sa.server.util.CommonUtil.getDemoBannerMessage());
				responseBuilder.addKeyPair("TIME_ZONE_ID", elarequestHandler.getTimeZone().getID());
				if(elarequestHandler.getSessionAttribute("AUTHENTICATION_MODE") != null) {
					responseBuilder.addKeyPair("AUTHENTICATION_MODE", elarequestHandler.getSessionAttribute("AUTHENTICATION_MODE"));
				}
				responseBuilder.addKeyPair("IS_LOG360_INTEGRATED", com.adventnet.sa.server.util.CommonUtil.isLog360Integrated());
				responseBuilder.addKeyPair("HAS_FIM_ADD_ACCESS", elarequestHandler.getUserAccessResource().isValidAction("FIM_CONFIG") );
				// The user ID is cast to a primitive long, so this is a numeric comparison rather
				// than a comparison of boxed objects.
				responseBuilder.addKeyPair("IS_DEFAULT_ADMIN", TechnicianUtil.getDefaultAdminUserID() == (long) elarequestHandler.getUserID());
				responseBuilder.addKeyPair("PASSWORD_POLICY_CRITERIA", PasswordPolicyHandler.getPasswordPolicyCriteria());
				// Seeds the session date range only when neither startDate nor endDate is set yet,
				// so it runs at most once per session unless both are cleared.
				if (elarequestHandler.getSessionAttribute("startDate") == null && elarequestHandler.getSessionAttribute("endDate") == null) {
					// Read from the isDemo system property; any value other than "true" in any
					// letter case counts as not demo, and then the request-derived time pack
					// supplies the dates.
					Boolean isDemo = Boolean.valueOf(System.getProperty("isDemo", "false"));
					HtmlTimePack hPack = new HtmlTimePack (elarequestHandler.getRequest());
					TimePack pack = hPack.getTimePack();
					if(!isDemo) {
						elarequestHandler.setSessionAttribute ("startDate", pack.getStartDate());
						elarequestHandler.setSessionAttribute ("endDate", pack.getEndDate());
					} else {
						elarequestHandler.setSessionAttribute("startDate", System.getProperty("demoStartDate"));
						elarequestHandler.setSessionAttribute("endDate", System.getProperty("demoEndDate"));
					}
				}
				// Preset labels are turned into times from the label and the client time zone,
				// while CUSTOM_RANGE uses the times stored in the session. The cast requires
				// CALENDAR_LABEL to be in the session; if it is absent, the exception skips the
				// rest of COLLECT.
				if(!((String)elarequestHandler.getSessionAttribute("CALENDAR_LABEL")).equals(CalendarRanges.CUSTOM_RANGE.getRangeLabel())) {
					TimeZone tz =  TimeZone.getTimeZone((String)elarequestHandler.getSessionAttribute("clientTimeZoneID")); 
					final CalendarTimePack calendarTimePack = CalendarRanges.getCalendarRange((String)elarequestHandler.getSessionAttribute("CALENDAR_LABEL")).getTimePack(tz);
					// If the preset yields no start or no end, none of the four date keys are
					// added.
					if(calendarTimePack.getStartTime() != null && calendarTimePack.getEndTime() != null) {
						// Preset ranges are formatted with the calendar date format, while custom
						// ranges below use the display format in the handler's time zone.
						responseBuilder.addKeyPair("STARTDATE", DateFormatUtil.getCalendarDateString(new Date(calendarTimePack.getStartTime().longValue()),tz));
						responseBuilder.addKeyPair("ENDDATE", DateFormatUtil.getCalendarDateString(new Date(calendarTimePack.getEndTime().longValue()),tz));
						responseBuilder.addKeyPair("START_TIME", calendarTimePack.getStartTime());
						responseBuilder.addKeyPair("END_TIME", calendarTimePack.getEndTime());
					}
				}
				else {
					// Reads the time pack that storeTimePack saved in the session.
					TimePack pack = com.calvodex.ela.webclient.ember.common.util.CommonUtil.getTimePack(elarequestHandler);
					responseBuilder.addKeyPair("START_TIME", pack.getStartTimeInLong());
					responseBuilder.addKeyPair("END_TIME", pack.getEndTimeInLong());
					responseBuilder.addKeyPair("STARTDATE", DateFormatUtil.getDisplayDateString(new Date(pack.getStartTimeInLong()), elarequestHandler.getTimeZone()));
					responseBuilder.addKeyPair("ENDDATE", DateFormatUtil.getDisplayDateString(new Date(pack.getEndTimeInLong()), elarequestHandler.getTimeZone()));
				}
				responseBuilder.addKeyPair("CALENDAR_LABEL", elarequestHandler.getSessionAttribute("CALENDAR_LABEL"));
				responseBuilder.addKeyPair("calendarRanges", CalendarRanges.getAvailableRanges());
				responseBuilder.addKeyPair("TIME_FILTER_VALUE", elarequestHandler.getSessionAttribute("TIME_FILTER_VALUE"));
				responseBuilder.addKeyPair("TIME_FILTER_TYPE", elarequestHandler.getSessionAttribute("TIME_FILTER_TYPE"));
				responseBuilder.addKeyPair("VERSION", details.getProductVersion());

				if(userAccessResource.isValidAction("SQL_SERVERS") || userAccessResource.isValidAction("FIM_CONFIG")) {
					responseBuilder.addKeyPair("CURRENTUSER", System.getProperty("user.name"));
				}
				responseBuilder.addKeyPair("LOCALE", elarequestHandler.getLocale().toString());
				responseBuilder.addKeyPair("CURRENTUSER_EMAILID", LaUtil.getInstance().getUserMailId(elarequestHandler.getUserID()));
				
				// Adds server IP and host name keys under their own permission checks; failures
				// there are logged and do not stop COLLECT.
				loadLocalServerDetails(req, responseBuilder, userAccessResource);

				// Loads the user's custom settings on first use and keeps them in the session for
				// later calls.
				responseBuilder.addKeyPair("CUSTOM_SETTINGS", getCachedGlobalData(elarequestHandler));

				// License lookups are wrapped separately, so a failure here leaves out only
				// LICENSE_USER and LICENSE_REMAINING_DAYS and COLLECT continues.
				try {
					responseBuilder.addKeyPair("LICENSE_USER", licenseDetails.getLicenseType().getLicenseCode());
					if(userAccessResource.isValidAction("LICENSE_ACTIONS")) {
						responseBuilder.addKeyPair("LICENSE_REMAINING_DAYS", licenseDetails.getRemainingDays());
					}
				} catch (Exception e) {
				}

				// On the first COLLECT of a session the attribute is absent, the unboxing throws,
				// and the catch stores and returns true; later calls return the stored value, e.g.
				// false once a DYNAMICVALUES set has stored false. A stored value that is not a
				// Boolean also lands in the catch and is reset to true.
				try {
					boolean showCriticalNotification= (Boolean)elarequestHandler.getSessionAttribute("ShowCriticalNotification");
					responseBuilder.addKeyPair("SHOW_CRITICAL_NOTIFICATION", showCriticalNotification);
				} catch (Exception e) {
					elarequestHandler.setSessionAttribute("ShowCriticalNotification", true);
					responseBuilder.addKeyPair("SHOW_CRITICAL_NOTIFICATION", true);
				}
				if(details.isAdminServer()) {
					// Only collectors the current user is permitted for are listed.
					responseBuilder.addKeyPair("COLLECTORS", getCollectorsJSON((Long)elarequestHandler.getUserID()));
					// A collector status is added only when a CID has been stored in the session.
					final Object cId = elarequestHandler.getSessionAttribute("CID");
					if(cId != null) {
						responseBuilder.addKeyPair("COLLECTOR_STATUS", AdminServerUtil.getInstance().getCollectorStatus(cId));					
					}

					LicenseHandler licenseHandler = LicenseHandler.getInstance();

					int noOfLicense = licenseHandler.getTotalLicensesForOldCheck();
					int noOfHosts = licenseHandler.getTotalConfiguredLicensedLogSources();


					// Exceeded only when configured licensed log sources outnumber licenses, e.g.
					// 12 sources against 10 licenses gives true, while 10 against 10 gives false.
					boolean eeLicenseExceed = noOfHosts > noOfLicense;
					responseBuilder.addKeyPair("EE_LICENSE_EXCEED", eeLicenseExceed);

				}
				if(userAccessResource.isValidAction("MANAGE_ALERT_PROFILES")) {
					responseBuilder.addKeyPair("IS_AS400_ADDED",getAS400AvailabilityStatus());
				}
				if(userAccessResource.isValidAction("MANAGE_LOG_IMPORTS") || userAccessResource.isValidAction("IIS_SERVERS")) {
					responseBuilder.addKeyPair("IS_DEFAULT_AUTH_ALLOWED",ServerDetailsBean.getInstance().isDefaultAuthenticationAllowed());
				}
				responseBuilder.addKeyPair("IS_REBRANDED", RebrandingManager.isRebranded());
				
				// The personalised date-time format is stored in server pattern form, defaulting
				// to yyyy-MM-dd HH:mm:ss, and is rewritten in place to client form before being
				// returned.
				JSONObject personalizeSettings = PersonalizeUtil.getPersonalizeSettings(elarequestHandler.getUserID());
				String serverDateTimeFormat = personalizeSettings.optString("DATE_TIME_FORMAT", "yyyy-MM-dd HH:mm:ss");
				personalizeSettings.put("DATE_TIME_FORMAT", DateFormatUtil.getDateInClientFormat(serverDateTimeFormat));
				responseBuilder.addKeyPair("ADS_PERSONALIZE_SETTINGS", personalizeSettings);
			}

			else if(operation.equals("STORE_DATE"))
			{
				// getLong throws when START_TIME or END_TIME is missing or not numeric, so nothing
				// is stored; the label and filter fields default to empty strings.
				long start = reqJsonObject.getLong("START_TIME");

				long end = reqJsonObject.getLong("END_TIME");

				String calendar_label = reqJsonObject.optString("CALENDAR_LABEL");

				String timeFilterValue  =reqJsonObject.optString("TIME_FILTER_VALUE");

				String timeFilterType = reqJsonObject.optString("TIME_FILTER_TYPE");
				
				com.calvodex.ela.webclient.ember.common.util.CommonUtil.storeTimePack(elarequestHandler,start, end,calendar_label, timeFilterValue, timeFilterType);
				// Reads the pack back from the session so the response echoes what was stored.
				TimePack pack = com.calvodex.ela.webclient.ember.common.util.CommonUtil.getTimePack(elarequestHandler);
				responseBuilder.addKeyPair("START_TIME", pack.getStartTimeInLong());
				responseBuilder.addKeyPair("END_TIME", pack.getEndTimeInLong());
				responseBuilder.addKeyPair("CALENDAR_LABEL", elarequestHandler.getSessionAttribute("CALENDAR_LABEL"));
			}

			else if(operation.equals("DYNAMICVALUES")) {
				// Any ACTION other than exactly "GET" is handled as a set that stores VALUE, or
				// null when VALUE is absent, under KEY; a missing ACTION throws and ends the
				// request in the outer catch.
				String action = reqJsonObject.optString("ACTION", null);
				String key = reqJsonObject.optString("KEY",null);
				if(action.equals("GET"))
				{
					// Returns the session attribute named by KEY, which is null when no such
					// attribute exists.
					Object value = elarequestHandler.getSessionAttribute(key);
					responseBuilder.addKeyPair("VALUE", value);
				}
				else
				{
					elarequestHandler.setSessionAttribute(key, reqJsonObject.opt("VALUE"));
				}

			}

			else if(operation.equals("GET_IMPORT_RELATED_INFO")) {
				// The default timezone key and the default encoding key are each chosen from the
				// array sent back in the same object.
				JSONArray array = TimeZoneUtil.getTimeZoneListJsonArray();
				JSONObject timezoneInfo = new JSONObject();
				timezoneInfo.put("TIMEZONE_LIST", array);
				timezoneInfo.put("DEFAULT_TIMEZONE_KEY", TimeZoneUtil.getDefTimeZoneKey(array));
				responseBuilder.addKeyPair("TIMEZONE_INFO", timezoneInfo);

				array = FileEncodingUtil.getAllSupportedFileEncodings();
				JSONObject encodingInfo = new JSONObject();
				encodingInfo.put("ENCODING_LIST", array);
				encodingInfo.put("DEFAULT_ENCODING_KEY", ImportUtils.getDefFileEncodingKey(array));
				responseBuilder.addKeyPair("ENCODING_INFO", encodingInfo);

				responseBuilder.addKeyPair("PROTOCOL_LIST", ImportUtils.getProtocolList());
			
			}else if(operation.equals("GET_IMPORT_RELATED_INFO")) {
				JSONArray array = TimeZoneUtil.getTimeZoneListJsonArray();
				JSONObject timezoneInfo = new JSONObject();
				timezoneInfo.put("TIMEZONE_LIST", array);
				timezoneInfo.put("DEFAULT_TIMEZONE_KEY", TimeZoneUtil.getDefTimeZoneKey(array));
				responseBuilder.addKeyPair("TIMEZONE_INFO", timezoneInfo);

				array = FileEncodingUtil.getAllSupportedFileEncodings();
				JSONObject encodingInfo = new JSONObject();
				encodingInfo.put("ENCODING_LIST", array);
				encodingInfo.put("DEFAULT_ENCODING_KEY", ImportUtils.getDefFileEncodingKey(array));
				responseBuilder.addKeyPair("ENCODING_INFO", encodingInfo);

				responseBuilder.addKeyPair("PROTOCOL_LIST", ImportUtils.getProtocolList());
				
			}else if(operation.equals("GET_REBRAND_HASH")) {
				// Added only when a rebranding table exists; the Hashtable becomes a JSON object
				// key by key.
				Hashtable<Object, Object> reBrandingHash = ProductBundle.getInstance().getRebrandingHash();
				if(reBrandingHash != null) {
					responseBuilder.addKeyPair("REBRANDING_DETAILS", new JSONObject(reBrandingHash));
				}
			}else { 
				// Default branch: getJSONObject throws when CUSTOM_SETTINGS is missing. Keys in
				// the request overwrite existing keys of the same name and unsent keys are kept,
				// e.g. {"a":1,"b":2} merged with {"b":3} gives {"a":1,"b":3}.
				final JSONObject requestedSettings = reqJsonObject.getJSONObject("CUSTOM_SETTINGS");
				final JSONObject existingJson = getCachedGlobalData(elarequestHandler);
				// When nothing could be loaded, the requested object becomes the whole settings.
				if(existingJson ==null) {
					elarequestHandler.setSessionAttribute(EMBERCUSTOMSETTINGS, requestedSettings);
					commitCachedGlobalData(elarequestHandler,requestedSettings);
				}else {
					Iterator<?> itr = requestedSettings.keys();
					while(itr.hasNext()) {
						String key = itr.next().toString() ;
						Object value = requestedSettings.get(key); 
						existingJson.put(key, value);	
					}
					// The session copy and the persisted copy are updated together, so later
					// COLLECT calls, which read the session first, see the merged state.
					elarequestHandler.setSessionAttribute(EMBERCUSTOMSETTINGS, existingJson);
					commitCachedGlobalData(elarequestHandler,existingJson);
				} 
			}

		} catch (Exception exp) {
			exp.printStackTrace();
			// Logged at FINE only, so the client gets no error detail beyond what the builder
			// resolves.
			LOGGER.log(Level.FINE, "Exception in Get global data ", exp);
		}
		// Runs after every branch, including caught failures, with the status message resolved for
		// the user's locale.
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}





	/**
	 * True only when at least one HostDetails row has the AS/400 TYPE value and premium features
	 * are shown; a database access failure is logged and gives false.
	 */
	private boolean getAS400AvailabilityStatus()
	{
		try
		{
			DataObject as400Object = PersistenceDBUtil.getPersistence().get("HostDetails", new Criteria(new Column("HostDetails", "TYPE"), "IBM AS/400", QueryConstants.EQUAL));
			if( (as400Object.size("HostDetails") > 0) && EAService.showPremiumFeatures() )
			{
				return true; // AS/400 is available as a Collector and the Builds fulfills the premium feature conditions.
			}
			else
			{
				return false; // Either AS/400 is not available as a Collector or This build does not fulfill the premium feature conditions.
			}
		}
		catch (DataAccessException ex)
		{
			LOGGER.log(Level.FINE, "Exception while fetching AS400 availability status", ex);
		}
		return false;
	}

	/**
	 * Looks in the session first and otherwise loads the settings for the login ID and stores them
	 * in the session, so storage is read once per session. A null load result means the next call
	 * loads again, and any exception, including a session value that is not a JSONObject, is
	 * logged and gives null.
	 */
	private  JSONObject getCachedGlobalData(ClientRequestHandler elarequestHandler)
	{
		try 
		{
			JSONObject globalSettings = (JSONObject)elarequestHandler.getSessionAttribute(EMBERCUSTOMSETTINGS);
			if(globalSettings ==null) {
				globalSettings = TechnicianUtil.getCachedGlobalData(elarequestHandler.getLoginID());
				elarequestHandler.setSessionAttribute(EMBERCUSTOMSETTINGS, globalSettings);
			}
			return globalSettings;
		}
		catch (Exception exp)
		{
			LOGGER.log(Level.FINE, "Exception getCachedGlobalData  ", exp);
		}
		return null;
	}

	/**
	 * Persists the settings for the current login ID; null settings are skipped and failures are
	 * only logged, so the session copy can then differ from the stored one.
	 */
	private  void commitCachedGlobalData(ClientRequestHandler elarequestHandler,JSONObject globalSettings)
	{
		try 
		{
			if(globalSettings!=null) {
				TechnicianUtil.commitGlobalData(globalSettings, elarequestHandler.getLoginID());	
			}

		}
		catch (Exception exp)
		{
			LOGGER.log(Level.FINE, "Exception getCachedGlobalData  ", exp);
		}
	}





	private  void loadLocalServerDetails(final HttpServletRequest req,final ResponseBuilder responseBuilder,UserAccessResource userAccessResource) {

		final String customServerIP = req.getLocalAddr();
		String serverIP = null;
		try {
			final StringBuffer ipV4 = new StringBuffer(7).append("0").append(".").append("0").append(".").append("0").append(".").append("0");
			final StringBuffer ipV6 = new StringBuffer(15).append("0").append(":").append("0").append(":").append("0").append(":").append("0").append(":").append("0").append(":").append("0").append(":").append("0").append(":").append("1");
			// If resolving the address throws, serverIP stays null and the local host address is
			// reported.
			if(customServerIP != null && !(ipV6.toString().equals(customServerIP)) && !(ipV4.toString().equals(customServerIP)) && !InetAddressHandler.getInetAddress(customServerIP).isLoopbackAddress())
			{
				serverIP = customServerIP;
			}
		}

		catch (Exception exp) {
			LOGGER.log(Level.FINE, "Exception in Servlet ip  ", exp);
		}

		try {
			final InetAddress localDevice = InetAddressHandler.getLocalHost();
			// This can be Further Optimized to load only Ip or Name appropriately
			if (userAccessResource.isValidAction("OTHER_DEVICES")) {
				if(serverIP != null && userAccessResource.isValidAction("OTHER_DEVICES")) {
					responseBuilder.addKeyPair("SERVER_IPADDRESS",serverIP);
				}else {
					responseBuilder.addKeyPair("SERVER_IPADDRESS",localDevice.getHostAddress());
				}
			}
			if (userAccessResource.isValidAction("OTHER_DEVICES") || userAccessResource.isValidAction("CONFIG_ARCHIVE_SETTINGS") || userAccessResource.isValidAction("SQL_SERVERS") ) {
				responseBuilder.addKeyPair("SERVER_NAME",localDevice.getHostName());
			}
		}
		catch (Exception exp) {
			LOGGER.log(Level.FINE, "Exception loadLocalServerDetails  ", exp);
		}
	}

	/**
	 * Returns the ID and display name of each collector whose START_ID the user is permitted for,
	 * reading the whole table and filtering in memory. Off the admin server the array is empty,
	 * and on a failure it keeps the rows added before the failure.
	 */
	private static JSONArray getCollectorsJSON(final Long userID) {
		final JSONArray collectors = new JSONArray();
		if(ServerDetailsBean.getInstance().isAdminServer()) {
			try {
				// only collectors the technician is permitted for
				final DataObject dobj = PersistenceDBUtil.getPersistence().get("Collectors", (Criteria)null);
				Iterator<?> itr = dobj.getRows("Collectors");
				Row row;
				JSONObject object;
				while(itr.hasNext()) {
					row = (Row)itr.next();
					// START_ID is parsed from its string form, so a null or non-numeric value
					// throws and ends the loop.
					if(TechnicianUtil.isTechnicianPermittedForCollector(userID, Long.parseLong(row.get("START_ID").toString()))) {
						object = new JSONObject();
						object.put("ID",row.get("CID"));
						object.put("NAME",row.get("DISPLAYNAME"));
						collectors.put(object);
					}
				}
			}catch(final Exception e) {
				e.printStackTrace();
			}
		}
		return collectors;
	}

	/**
	 * Returns the login NAME for the user ID, using the first row when several match; no row or
	 * any failure gives null.
	 */
	private static String getUserName(final long userId) {
		try {
			final Criteria criteria = new Criteria(Column.getColumn("AaaLogin","USER_ID"), userId, QueryConstants.EQUAL);
			final DataObject dobj = PersistenceDBUtil.getPersistence().get("AaaLogin", criteria);
			if(dobj.isEmpty()) {
				return null;
			}
			final Row loginDetails = dobj.getFirstRow("AaaLogin");
			return (String)loginDetails.get("NAME");
		}catch(final Exception exp) {
			exp.printStackTrace();
		}
		return null;
	}

}
