/*
 * Validates, creates and checks the inputs and one-time passwords used to set up dark web breach
 * monitoring, and then configures monitoring and turns on the matching threat device and dashboard
 * text. sendEmailOTP generates a six-digit code, mails it and caches only its SHA-256 hash, keyed
 * by an MD5 hash of the email address. validateOTPAndConfigure must come after it: it checks the
 * hash and the 600-second window, calls the configuration handler, then runs addOrEnableDevice and
 * addOrRemoveConfigNotification. The cache entry is the only state shared between these calls.
 */
package com.calvodex.itsf.common.threat.analytics.breach.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config.DeviceOperations;
import com.calvodex.itsf.common.threat.analytics.ITSThreatConstants;
import com.calvodex.itsf.common.threat.analytics.breach.configuration.ThreatBreachConfigHandlerInterface;
import com.calvodex.itsf.common.threat.analytics.breach.constants.BreachConstants;
import com.calvodex.itsf.common.threat.analytics.breach.data.ThreatBreachDataHandler;
import com.calvodex.itsf.common.threat.factory.ThreatFactory;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class ThreatBreachUtil  {

	private static final Logger LOGGER = Logger.getLogger(ThreatBreachUtil.class.getName());

	/**
	 * Cache key prefix; the rest of each key is the MD5 hex of the email address, so the raw
	 * address never appears in the key.
	 */
	private static final String OTP_KEY_PREFIX = "THREAT_BREACH_OTP_";

	/**
	 * Method to validate client id
	 */
	public static void validateClientId(String clientId) throws BaseStatusCode {
		// Rejects blank or whitespace-only IDs and any ID containing an underscore; IDs from
		// generateClientID hold only hex digits and always pass.
		if(clientId.trim().isEmpty() || (clientId.contains("_"))) {
			throw BaseStatusCode.getBaseStatusCode(1113007);
		}
	}
	
	/**
	 * Method to validate domain
	 * @param domain
	 * @throws BaseStatusCode 
	 * @throws DataAccessException 
	 */
	public static void validateDomain(String domain) throws BaseStatusCode, DataAccessException {
		// The checks run in order: empty input, then a case-insensitive match against the public
		// domain list, then a domain already configured for the Constella vendor ID. Each failure
		// throws its own status code.
		if(StringUtil.isNullOrEmpty(domain)) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		boolean isPublicDomain = Arrays.stream(BreachConstants.PUBLIC_DOMAINS).anyMatch(s -> s.equalsIgnoreCase(domain));
		if(isPublicDomain) {
			throw BaseStatusCode.getBaseStatusCode(1113012);
		}
		if(ThreatBreachDataHandler.isDomainConfigured(ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId(), domain)) {
			throw BaseStatusCode.getBaseStatusCode(7681);
		}
	}
	public static void checkAndUpdateLicenseId(long vendorId, String clientId, String licenseId, String dbLicenseId) throws DataAccessException {
		// The DB column is written only on a mismatch, with a warning before the update and an
		// info log after it.
		if(licenseId.equals(dbLicenseId)) {//NO I18N
			return;
		}
		LOGGER.log(Level.WARNING, "License ID mismatch for clientId:{0}, vendorId:{1}, received licenseId:{2}, dbLicenseId:{3}", new Object[] {vendorId, clientId, licenseId, dbLicenseId});//NO I18N
		ThreatBreachDataHandler.updateColumn(vendorId, clientId, "LICENSE_ID", licenseId);//NO I18N
		LOGGER.log(Level.INFO, "License ID updated successfully in DB for clientId:{0}, vendorId:{1}, new licenseId:{2}, old license Id:{3}", new Object[] {vendorId, clientId, licenseId, dbLicenseId});//NO I18N
	}
	/**
	 * Method to generate client id
	 * @return
	 */
	public static String generateClientID() {
		// A UUID string has 36 characters; removing the four hyphens leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}
	/**
	 * Method to generate OTP with length 6
	 * @return
	 */
	public static String generateOTP() {
		// Digits are appended as text, so leading zeros are kept, for example "042917".
		StringBuilder otp = new StringBuilder();
		SecureRandom random = new SecureRandom();
		// Each of the six positions is drawn independently from 0 to 9.
		for (int i = 0; i < 6; i++) {
			otp.append(random.nextInt(10));
		}
		return otp.toString();
	}
	
	/**
	 * Method to add generated OTP information to cache
	 * @param emailAddress - email address, stored as its hash in the cache key
	 * @param otp
	 * @param sentTime - OTP sent time
	 * @param sentCount - OTP sent count
	 */
	public static void addOTPToCache(String emailAddress, String otp, long sentTime, int sentCount) {
		// The stored KEY is whatever the caller passes; sendEmailOTP passes the SHA-256 hex of the
		// code, not the code itself.
		String emailHash = DigestUtils.md5Hex(emailAddress);
		JSONObject json = new JSONObject();
		json.put("KEY", otp);
		json.put("TIME", sentTime);
		json.put("SENT_COUNT", sentCount);
		// The entry is stored as a JSON string with 600 passed as its lifetime argument, matching
		// the 600-second window that getOTPSentTime and validateOTP enforce.
		CacheHandler.put(OTP_KEY_PREFIX + emailHash, json.toString(), 600L, false, true);
	}
	/**
	 * Method to get cached OTP information
	 * @param emailAddress
	 * @return - If OTP exists in cache, returns data as {@link JSONObject}. Otherwise returns empty {@link JSONObject}.
	 */
	public static JSONObject getOTPFromCache(String emailAddress) {
		String data = (String) CacheHandler.get(OTP_KEY_PREFIX + DigestUtils.md5Hex(emailAddress), false, true);
		// A missing entry gives an empty object, so callers read TIME as 0 and KEY as empty
		// instead of handling null.
		return data != null ? new JSONObject(data) : new JSONObject();
	}
	/**
	 * Method to remove cached OTP information
	 * @param emailAddress
	 */
	public static void removeOTPFromCache(String emailAddress) {
		CacheHandler.removeCache(OTP_KEY_PREFIX + DigestUtils.md5Hex(emailAddress), false, true);
	}
	
	/**
	 * Return OTP sent time if OTP sent within 600 seconds from current time, otherwise returns 0.
	 * @param cachedOTPData
	 * @return
	 */
	public static Long getOTPSentTime(JSONObject cachedOTPData) {
		// A missing TIME gives 0, which is treated as "no OTP sent".
		long time = cachedOTPData.optLong("TIME");
		// Integer division makes the quotient 0 only while fewer than 600 seconds have passed. For
		// example, 599 s gives 599/600 = 0 and the time is kept, while 600 s gives 1 and the
		// result is 0.
		time = time != 0 && (((System.currentTimeMillis() - time) / 1000) / 600L) == 0 ? time : 0L;
		return time;
	}
	
	/**
	 * Method to validate OTP from cache
	 * @param emailAddress
	 * @param otp
	 * @throws BaseStatusCode - thrown if OTP validation failed
	 */
	public static void validateOTP(String emailAddress, String otp) throws BaseStatusCode {
		JSONObject cachedData = getOTPFromCache(emailAddress);
		String cachedOTP = cachedData.optString("KEY");
		String sentTime = cachedData.optString("TIME");
		// Short-circuiting matters here: an empty cache entry fails the first test, so
		// Long.parseLong never sees a missing TIME. The submitted code is hashed with SHA-256
		// before comparison because only the hash is cached.
		if(!JSONUtil.isNullOrEmpty(cachedData) && DigestUtils.sha256Hex(otp).equals(cachedOTP) && ((((System.currentTimeMillis() - Long.parseLong(sentTime)) / 1000) / 600L) == 0)) {
			LOGGER.log(Level.INFO, "validated OTP successfully");
			return;
		}
		LOGGER.log(Level.SEVERE, "Validated OTP failed");
		throw BaseStatusCode.getBaseStatusCode(1113011);
	}
	
	/**
	 * Method to send generated OTP to mail
	 * @param email - Receiver EmailID
	 * @param resend - determines if its a resend request
	 * @return
	 * @throws Exception
	 */
	public static JSONObject sendEmailOTP(String email, boolean resend) throws Exception {
		JSONObject response = new JSONObject();
		// Null, empty and malformed addresses all fail here, before the cache is read.
		if(StringUtil.isNullOrEmpty(email) || !StringUtil.isValidEmail(email)) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		JSONObject cachedOTP = ThreatBreachUtil.getOTPFromCache(email);
		long sentTime = ThreatBreachUtil.getOTPSentTime(cachedOTP);
		// The count is reset to 0 once the cached send is older than 600 seconds, which lifts the
		// freeze described below.
		int sentCount = sentTime != 0 ? cachedOTP.optInt("SENT_COUNT") : 0;
		//OTP still valid and this is not a resend request
		if((sentTime != 0) && !resend) {
			LOGGER.log(Level.INFO, "Email OTP already sent at "+sentTime);
			Long countDownSeconds = (System.currentTimeMillis() - sentTime) / 1000;
			countDownSeconds = (countDownSeconds >= 120L ? 0 : 120L - countDownSeconds);
			response.put("countDownSeconds", countDownSeconds);
			response.put("EMAIL_ALREADY_SENT", true);
			return response.put("status", 0);
		} else if(sentCount > 2) {
			LOGGER.log(Level.INFO, "Email OTP already sent 3 times. Freezing for 10 min");
			throw BaseStatusCode.getBaseStatusCode(1113010);
		}
		String otp = ThreatBreachUtil.generateOTP();
		sentTime = System.currentTimeMillis();
		// send otp to mail
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		String subject = rb.getString("itsf.threat.breach.otp.email_subject");
		String bodyContent = rb.handleGetObject("itsf.threat.breach.otp.email_content",otp);
		ThreatFactory.getThreatBreachConfigHandler().sendEmailOTP(email,subject,bodyContent);
		// The cache is written only after the mail handler returns, so if sending throws, the old
		// entry and count stay as they were. The incremented count is both stored and returned.
		ThreatBreachUtil.addOTPToCache(email, DigestUtils.sha256Hex(otp), sentTime, ++sentCount);//NO I18N
		response.put("SENT_COUNT", sentCount);
		return response.put("status", 0);
	}
	
	/*
	 * Validates the OTP, then configures dark web monitoring or updates it if already enabled
	 */
	public static JSONObject validateOTPAndConfigure(JSONObject params, String licenseID) throws Exception {
		JSONObject responseJson;
		String otp = params.getString("OTP");
		String emailAddress = params.getString("EMAIL_ADDRESS");
		// A failed OTP check throws here, before any monitoring info is read or configuration is
		// attempted.
		validateOTP(emailAddress, otp);
		JSONObject monitoringInfo = ThreatBreachDataHandler.getMonitoringInfo(ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId(),(licenseID == null), "CLIENT_ID", "IS_ENABLED");
		LOGGER.log(Level.INFO,"Threat breach monitoring info:"+monitoringInfo);
		// An existing client ID is reused. Otherwise a new one is generated; it is computed on
		// every call as the default, but used only when CLIENT_ID is absent.
		params.put("CLIENT_ID",monitoringInfo.optString("CLIENT_ID", ThreatBreachUtil.generateClientID()));
		ThreatBreachConfigHandlerInterface handler = ThreatFactory.getThreatBreachConfigHandler();
		// Monitoring that is not yet enabled is configured; monitoring that is already enabled is
		// updated with the same params.
		if (!monitoringInfo.optBoolean("IS_ENABLED")) {
			responseJson = handler.configureDarkWebMonitoring(params, licenseID);
		} else {
			responseJson = handler.updateDarkWebMonitoring(params, licenseID);
		}
		long status=responseJson.optLong("status");
		// The status is passed on whatever its value; addOrEnableDevice itself ignores any status
		// other than 0 and 1113004.
		addOrEnableDevice(status);
		// The OTP is removed only after the handler returns. If the handler throws, the cached OTP
		// stays valid for another attempt within its window.
		removeOTPFromCache(emailAddress);
		if(status==0 || status==1113004){
			JSONObject message=new JSONObject();
			// The PARAM_VALUE used to find the dashboard widgets whose USE_CUSTOM_NO_DATA_TEXT
			// flag is cleared.
			message.put("USE_CUSTOM_NO_DATA_TEXT","ads.dashboard.tab.threatAnalytics_darkweb.noDataAvailable");
			// Containers with this redirect get their HELP_TOOLTIP_TEXT overwritten from this
			// message's HELP_TOOLTIP_TEXT key.
			message.put("HELP_TOOLTIP_REDIRECT","/index2.do?url=emberapp#/settings/threatmanagement/advanced-threat-analytics");
			addOrRemoveConfigNotification(true,message);
		}
		return responseJson;
	}
	public static void addOrEnableDevice(long status){
		try{
			if(status!=0 && status!=1113004){
				return;
			}
			// With no device in the default threat group, a new device is added from an empty JSON
			// object. Otherwise every host found by getThreatBreachHostIDs is enabled.
			if((long)DeviceGroupUtil.getDeviceCount(DeviceCategory.THREAT.getDefaultGroupID())<1) {
				DeviceAPIClientAdapter.addNewDevices(new JSONObject(), new ResponseBuilder(), DeviceCategory.THREAT);
				LOGGER.log(Level.INFO, "Added new threat breach device");
			}else{
				DeviceOperations.enableOrDisableDevice(getThreatBreachHostIDs().toArray(new Long[0]), LogCollectionStatus.ENABLED.getStatus(), I18NUtil.getDefaultLocale(), DeviceCategory.THREAT);
				LOGGER.log(Level.INFO, "Enabled threat breach device");
			}
		}catch (Exception exception){
			LOGGER.log(Level.SEVERE, "Failed to add new threat breach device, error:", exception);
		}
	}
	public static void disableDevice(){
		// Disables every host with a threat log format configured. This method has no catch of its
		// own, unlike addOrEnableDevice.
		DeviceOperations.enableOrDisableDevice(getThreatBreachHostIDs().toArray(new Long[0]), LogCollectionStatus.DISABLED.getStatus(), I18NUtil.getDefaultLocale(), DeviceCategory.THREAT);
		LOGGER.log(Level.INFO, "Disabled threat breach device");
	}
	public static Set<Long> getThreatBreachHostIDs(){
		// A set, so a host that appears through several configured formats is listed once.
		Set<Long> hostIds = new HashSet<Long>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
			query.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
			query.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"));
			query.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"));
			query.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
			query.addSelectColumn(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"));
			query.addSelectColumn(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"));
			// Links configured formats to hosts by DEVICE_ID = HOST_ID, and to format details by
			// FORMAT_ID, so the results can be filtered by format identity.
			query.addJoin(new Join("ELAConfiguredLogFormats", "HostDetails", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 2));
			query.addJoin(new Join("ELAConfiguredLogFormats","ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));
			// Only formats whose identity is in THREAT_LOG_TYPES count as threat breach devices.
			query.setCriteria(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), LogFormats.THREAT_LOG_TYPES.toArray(), 8));

			DataObject dataObject = PersistenceHandler.getPersistenceLite().get(query);
			// Host IDs come from the joined HostDetails rows, not from ELAConfiguredLogFormats.
			Iterator<?> locationRows = dataObject.getRows("HostDetails");
			while(locationRows.hasNext()){
				Row locationRow = (Row) locationRows.next();
				hostIds.add((Long) locationRow.get("HOST_ID"));
			}
		}catch (DataAccessException ex){
			// On a query failure the error is logged and the set built so far is returned, so
			// callers get an empty array instead of an exception.
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching breach configured hostIds, error:", ex.getMessage());
		}
		return hostIds;
	}
	public static void addOrRemoveConfigNotification(Boolean isEnabled, JSONObject message) {
		try{
			if(message.has("USE_CUSTOM_NO_DATA_TEXT")){
				Criteria customNodataText = new Criteria(Column.getColumn("DashboardWidgetVsParams", "PARAM_NAME"), "CUSTOM_NODATA_TEXT", 0);
				customNodataText.or(new Criteria(Column.getColumn("DashboardWidgetVsParams", "PARAM_NAME"), "USE_CUSTOM_NO_DATA_TEXT", 0));
				SelectQuery query = new SelectQueryImpl(Table.getTable("DashboardWidgetVsParams"));
				query.addSelectColumn(Column.getColumn("DashboardWidgetVsParams", "PARAM_ID"));
				query.addSelectColumn(Column.getColumn("DashboardWidgetVsParams", "COMPONENT_ID"));
				query.addSelectColumn(Column.getColumn("DashboardWidgetVsParams", "PARAM_VALUE"));

				// The query has no criteria set, so every DashboardWidgetVsParams row is loaded
				// and then filtered in memory by PARAM_VALUE below.
				DataObject dataObject = PersistenceHandler.getPersistenceLite().get(query);
				JSONArray widgets = new JSONArray();
				// The widgets picked are those with any parameter whose value equals the message's
				// USE_CUSTOM_NO_DATA_TEXT string.
				Iterator<?> widgetParamsItr = dataObject.getRows("DashboardWidgetVsParams", new Criteria(Column.getColumn("DashboardWidgetVsParams", "PARAM_VALUE"), message.optString("USE_CUSTOM_NO_DATA_TEXT"), 0));
				while(widgetParamsItr.hasNext()){
					Row row = (Row) widgetParamsItr.next();
					widgets.put(row.get("COMPONENT_ID"));
				}

				Criteria useCustomNoData = new Criteria(Column.getColumn("DashboardWidgetVsParams", "PARAM_NAME"), "USE_CUSTOM_NO_DATA_TEXT", 0);
				// Only the USE_CUSTOM_NO_DATA_TEXT parameter of those widgets is updated.
				useCustomNoData = useCustomNoData.and(new Criteria(Column.getColumn("DashboardWidgetVsParams", "COMPONENT_ID"), JSONUtil.toLongArray(widgets), 8));
				UpdateQuery updateQuery = new UpdateQueryImpl("DashboardWidgetVsParams");
				// The flag is the inverse of isEnabled: enabling monitoring sets it to false, and
				// disabling sets it to true.
				updateQuery.setUpdateColumn("PARAM_VALUE",!isEnabled);
				updateQuery.setCriteria(useCustomNoData);
				PersistenceHandler.getPersistenceLite().update(updateQuery);
			}
			// Each key in the message drives its own independent update, so a caller can send
			// either key, both, or neither.
			if(message.has("HELP_TOOLTIP_REDIRECT")){
				UpdateQuery updateQuery =new UpdateQueryImpl("ADSLayoutContainers");
				Criteria criteria = new Criteria(Column.getColumn("ADSLayoutContainers", "HELP_TOOLTIP_REDIRECT"), message.optString("HELP_TOOLTIP_REDIRECT"), 0);
				updateQuery.setUpdateColumn("HELP_TOOLTIP_TEXT",message.optString("HELP_TOOLTIP_TEXT"));
				updateQuery.setCriteria(criteria);
				PersistenceHandler.getPersistenceLite().update(updateQuery);
			}
		}catch (Exception e){
			// Exceptions from either update are logged with their message only and are not
			// rethrown, so the caller continues.
			LOGGER.log(Level.SEVERE, "Exception occurred while removing custom message in threat analytics dashboard widgets, error:", e.getMessage());
		}
	}
     
}
