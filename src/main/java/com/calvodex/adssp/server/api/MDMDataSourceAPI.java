/*
 * Implements MDMDataSource on top of this server's domain, scheduler, user, access-URL and
 * mobile-settings helpers. The request-driven methods parse the servlet request into a JSON object
 * with CommonUtil.parseRequest, take the caller's login id from AuthUtil and check domain rights
 * through PrivilegeAuthorizer before reading or changing MDM schedulers. Results are JSON objects
 * that carry an "sSTATUS" success text or an "eSTATUS" message. Methods with a try block log or
 * print the exception and return whatever they had built, often an empty object.
 * getSchedulerDetails reuses getDomainList on first load, and getCustomConfigurationEntries calls
 * getCertificateString when SSL pinning is on.
 */
package com.calvodex.adssp.server.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.MDMDataSource;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.scheduler.MDMSchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDMDataSourceAPI implements MDMDataSource
{

	private static Logger logger = Logger.getLogger(MDMDataSourceAPI.class.getName());
	
	public MDMDataSourceAPI()
	{
		
	}
	
	/**
	 * Copies five keys from each entry of the "domainList" array returned by
	 * DomainHandler.getDomainsAndOUs(loginId, false). A missing source key is dropped from the
	 * copy, because org.json's put with a null value removes the key. On any exception, the
	 * entries copied so far are returned.
	 */
	public JSONArray getDomainList(Long loginId)
	{
		JSONArray domainDetails = new JSONArray();
		
		try 
		{
			JSONObject domains = DomainHandler.getDomainsAndOUs(loginId, false);
			JSONArray domainList = (JSONArray) domains.opt("domainList");
			for(int i = 0; i < domainList.length(); i++)
			{
				JSONObject domainProp = (JSONObject) domainList.opt(i);
				String domainName = domainProp.optString("DOMAIN_NAME", null);
				String domainGuid = domainProp.optString("OBJECT_GUID", null);
				String defaultDomain = domainProp.optString("IS_DEFAULT_DOMAIN", null);
				String domainDisplayName = domainProp.optString("DOMAIN_DISPLAY_NAME", null);
				String defaultNamingContext = domainProp.optString("DEFAULT_NAMING_CONTEXT", null);
				
				JSONObject tempJson = new JSONObject();
				tempJson.put("DOMAIN_NAME", domainName);
				tempJson.put("OBJECT_GUID", domainGuid);
				tempJson.put("DOMAIN_DISPLAY_NAME", domainDisplayName);
				tempJson.put("DEFAULT_NAMING_CONTEXT", defaultNamingContext);
				// Boolean.parseBoolean is case-insensitive and treats null as false, so "TRUE"
				// gives true, while a missing flag or "yes" gives false.
				tempJson.put("IS_DEFAULT_DOMAIN", Boolean.parseBoolean(defaultDomain));
				
				domainDetails.put(tempJson);
			}
		}
		catch (Exception e){
			logger.log(Level.WARNING, "Exception in getDomainList :"+e.toString());
			logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		
		return domainDetails;
	}
	
	/**
	 * Builds the MDM scheduler screen data. The domain comes from the "domainName" request value,
	 * or from the caller's default domain when that value is absent.
	 */
	public JSONObject getSchedulerDetails(HttpServletRequest request)
	{
		JSONObject mdmSchedulersDetails = new JSONObject();
		ResourceBundleMgr.getInstance().getBundle(request);
		try
		{
			JSONObject requestObj = new JSONObject();
			CommonUtil.parseRequest(request, requestObj);
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			// opt returns null only when the key is absent, so an empty domainName value still
			// counts as a later load and goes through the privilege check.
			Boolean isInitialLoad = requestObj.opt("domainName") == null;
			String domainName = isInitialLoad ?  DomainHandler.getDefaultDomain(loginId) :  requestObj.optString("domainName", null);
			// The default domain on initial load is not passed to isAuthorizedDomain; only an
			// explicitly requested domain is checked.
			if(!isInitialLoad && (!PrivilegeAuthorizer.isAuthorizedDomain(domainName)))
			{
				mdmSchedulersDetails.put("eSTATUS", "adssp.login.permission_denied_contact_admin");
				return mdmSchedulersDetails;
			}
			
			logger.log(Level.INFO,"Fetching MDM scheduler details for the domain: "+domainName);
			
			// The domain list is sent only on first load, so the client gets it once to fill its
			// domain selector.
			if(isInitialLoad)
			{
				JSONArray domainDetails = getDomainList(loginId);
				mdmSchedulersDetails.put("DOMAIN_LIST", domainDetails);
			}
			JSONArray schedulerConfigList = MDMSchedulerHandler.getMDMSchedulersTaskDetails(domainName, null, requestObj);
			
			mdmSchedulersDetails.put("MDM_SCHEDULER_LIST", schedulerConfigList);
			mdmSchedulersDetails.put("SCHEDULE_PERIODS_LIST", SchedulerUtil.getScheduleTimePeriods(ResourceBundleMgr.getInstance().getClientLocale(request)));
			mdmSchedulersDetails.put("IS_MAIL_SERVER_CONFIGURED", MailHandler.isMailConfigured());
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception in getMDMSchedulerDetails :"+ex.getMessage(), ex);
		}
		
		return mdmSchedulersDetails;
	}
	
	/**
	 * Saves one scheduler from the JSON string in SCHEDULE_CONFIG_PROPS. The domain of the stored
	 * schedule must be authorized and must equal the submitted DOMAIN_NAME, so a request can
	 * neither edit a schedule in an unauthorized domain nor move it to another domain.
	 */
	public JSONObject saveSchedulerDetails(HttpServletRequest request)
	{
		JSONObject status = new JSONObject();
		
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		
		try
		{
			
			JSONObject requestObj = new JSONObject();
			CommonUtil.parseRequest(request, requestObj);
			
			// If SCHEDULE_CONFIG_PROPS is absent, the JSONObject constructor gets null and throws,
			// and the method returns an empty status.
			JSONObject inputProps = new JSONObject(requestObj.optString("SCHEDULE_CONFIG_PROPS",null));
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			
			Long scheduleId = inputProps.getLong("SCHEDULE_ID");
			String domainName = inputProps.optString("DOMAIN_NAME", null);
			// The domain is read from the stored schedule, not the request. A schedule with no
			// domain yields "", which must then pass both checks.
			String schedulerDomainName = MDMSchedulerHandler.getMDMSchedulerProps(scheduleId, "DOMAIN_NAME").optString("DOMAIN_NAME", "");
			if(!PrivilegeAuthorizer.isAuthorizedDomain(schedulerDomainName) || !schedulerDomainName.equals(domainName))
			{
				status.put("eSTATUS", "adssp.login.permission_denied_contact_admin");
				return status;
			}
			
			HashMap scheduleProps = new HashMap();
			
			scheduleProps.put("SCHEDULE_ID", scheduleId);
			scheduleProps.put("AGENT_ID", inputProps.getLong("AGENT_ID"));
			scheduleProps.put("SCHEDULE_NAME", inputProps.optString("SCHEDULE_NAME", null));
			scheduleProps.put("DESCRIPTION", inputProps.optString("DESCRIPTION", null));
			scheduleProps.put("ADMIN_STATUS", new Integer(3));
			scheduleProps.put("TASK_ID", inputProps.getLong("TASK_ID"));
			// The schedule is recorded under the caller's SAM account name, not a name supplied in
			// the request.
			scheduleProps.put("TECHNICIAN_NAME", UserUtil.getSamAccountNameByLoginId(loginId));
			
			JSONObject timeProps = inputProps.getJSONObject("SCHEDULE_TIME_PROPS");
			String schType = timeProps.optString("SCHEDULE_TYPE", null);
			
			// Hourly schedules take TIME_OF_DAY from TIME_PERIOD and the minute from
			// HOURLY_MINS_OF_HOUR, and set no day fields. Other types read all four time fields,
			// and optLong/optInt give 0 for any that are absent.
			if("Hourly".equalsIgnoreCase(schType))
			{
				scheduleProps.put("TIME_OF_DAY", timeProps.optLong("TIME_PERIOD"));
				scheduleProps.put("MINS_OF_HOUR", timeProps.optLong("HOURLY_MINS_OF_HOUR"));
			}
			else
			{
				scheduleProps.put("TIME_OF_DAY", timeProps.optLong("TIME_OF_DAY"));
				scheduleProps.put("MINS_OF_HOUR", timeProps.optLong("MINS_OF_HOUR"));
				scheduleProps.put("DAY_OF_WEEK", timeProps.optInt("DAY_OF_WEEK"));
				scheduleProps.put("DATE_OF_MONTH", timeProps.optInt("DATE_OF_MONTH"));
			}
			scheduleProps.put("SCHEDULE_TYPE", schType);
			
			scheduleProps.put("DOMAIN_NAME", domainName);
			String domainDefaultNamingContext = DomainHandler.getDefaultNamingContext(domainName);
			scheduleProps.put("DOMAIN_DEFAULT_NAMING_CONTEXT",domainDefaultNamingContext);
			// optJSONArray yields null when the key is missing or not an array, and the HashMap
			// stores that null.
			scheduleProps.put("SELECTED_OUS", inputProps.optJSONArray("SELECTED_OUS"));
			scheduleProps.put("SELECTED_GROUPS", inputProps.optJSONArray("SELECTED_GROUPS"));
			
			String taskName = inputProps.optString("TASK_NAME", null);
			// For the status-update task with an external MDM server configured, the domain's
			// built-in status scheduler is updated first, with the same timing and selections but
			// its own id, name, description, task and agent.
			if(taskName.equalsIgnoreCase("MADStatusUpdateTask") && IOSProfileConfigHandler.isExternalMDMServerConfigured())
			{
				Map inbuiltSyncSchedulerProps = MDMSchedulerHandler.getExternalStatusSchedulerDetails(inputProps.optString("DOMAIN_NAME", null));
				// HashMap.clone is shallow, so both maps share the same OU and group arrays. Only
				// the replaced keys differ.
				HashMap clonedScheduleProps = (HashMap) scheduleProps.clone();
				clonedScheduleProps.put("SCHEDULE_ID",(Long)inbuiltSyncSchedulerProps.get("SCHEDULE_ID"));
				clonedScheduleProps.put("SCHEDULE_NAME",inbuiltSyncSchedulerProps.get("SCHEDULE_NAME"));
				clonedScheduleProps.put("DESCRIPTION",inbuiltSyncSchedulerProps.get("DESCRIPTION"));
				clonedScheduleProps.put("TASK_ID",(Long)inbuiltSyncSchedulerProps.get("TASK_ID"));
				clonedScheduleProps.put("AGENT_ID",(Long)inbuiltSyncSchedulerProps.get("AGENT_ID"));
				// run the inbuilt status sync scheduler one hour earlier, wrapping around midnight
				Long timeOfDay = (Long) scheduleProps.get("TIME_OF_DAY");
				// For example, 5 becomes 4, and 0 gives -1, which is below zero, so 24 + (0 - 1) =
				// 23. For Hourly schedules this shift applies to the TIME_PERIOD value stored as
				// TIME_OF_DAY.
				timeOfDay = (timeOfDay - 1) >= 0? timeOfDay -1 : (24 + (timeOfDay -1));
				clonedScheduleProps.put("TIME_OF_DAY",timeOfDay);

				// If the built-in scheduler fails to update, the method returns at once and the
				// user's schedule is not saved. put returns the same status object.
				if(!MDMSchedulerHandler.updateScheduler(clonedScheduleProps))
				{
					 return status.put("eSTATUS",rb.getString("adssp.config.admin_tools.helpdesk.update_failed"));
				}
			}
			
			// Only one of eSTATUS or sSTATUS is set. If an exception occurs before this point, the
			// status carries neither.
			if(!MDMSchedulerHandler.updateScheduler(scheduleProps))
			{
				status.put("eSTATUS",rb.getString("adssp.config.admin_tools.helpdesk.update_failed"));
			}
			else
				status.put("sSTATUS",rb.getString("adssp.common.text.success_update"));
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception in saveSchedulerDetails :"+ex.getMessage(), ex);
		}
		
		return status;
	}
	
	/**
	 * Toggles a scheduler's enabled state after checking that the caller may act on the
	 * scheduler's stored domain. A non-numeric SCHEDULE_ID throws NumberFormatException and leaves
	 * the status empty. A missing one becomes -1, and the domain looked up for -1 then decides
	 * authorization.
	 */
	public JSONObject enableDisableScheduler(HttpServletRequest request)
	{
		JSONObject status = new JSONObject();
		
		try
		{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			
			Long scheduleId = request.getParameter("SCHEDULE_ID") != null ? Long.parseLong(request.getParameter("SCHEDULE_ID")) : new Long(-1L);
			
			String schedulerDomainName = MDMSchedulerHandler.getMDMSchedulerProps(scheduleId, "DOMAIN_NAME").optString("DOMAIN_NAME", "");
			if(!PrivilegeAuthorizer.isAuthorizedDomain(schedulerDomainName))
			{
				status.put("eSTATUS", "adssp.login.permission_denied_contact_admin");
				return status;
			}
			
			Integer currentAdminStatus = SchedulerHandler.enableDisable(scheduleId);
			
			// A null result from enableDisable leaves the status empty. Only a non-null result
			// updates the technician and returns the new admin status with the technician name.
			if(currentAdminStatus != null)
			{
				String technicianName = MDMSchedulerHandler.updateTechnician(scheduleId);
				status.put("CURRENT_ADMIN_STATUS",currentAdminStatus);
				status.put("UPDATED_TECHNICAN",technicianName);
				status.put("sSTATUS",rb.getString("adssp.common.text.success_update"));
			}
			
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception in enableDisableScheduler :"+ex.getMessage(), ex);
		}
		
		return status;
	}
	
	public void disableMDMSchedulers()
	{
		MDMSchedulerHandler.disableMDMSchedulers();
	}
	
	/**
	 * Passes the parsed request parameters to TimeZoneUtil together with the time, which decides
	 * the output format from them.
	 */
	public String getTimeinCustomFormat(Long time, HttpServletRequest request)
	{
		JSONObject requestObj = new JSONObject();
		CommonUtil.parseRequest(request, requestObj);
		return TimeZoneUtil.getTimeInCustomFormat(time, requestObj);
	}
	
	public SelectQuery getSQForUsers(Hashtable props )
	{
		return UserUtil.getSQForUsersList(props);
	}
	
	public ArrayList<Properties> getUsersList(Hashtable queryData)
	{
		return UserUtil.getUsersList(queryData);
	}
	
	/**
	 * On failure, the stack trace is printed and an empty JSONObject is returned instead of null.
	 */
	public JSONObject getAccessUrlProps()
	{
		JSONObject serverProps = new JSONObject();
		try
		{
			serverProps = AccessURLHandler.getAccessURLProperties();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return serverProps;
	}
	
	public String getDefaultDomainName()
	{
		return DomainHandler.getDefaultDomainName();
	}
	
	public boolean isAuthorizedDomains(JSONArray domains)
	{
		return PrivilegeAuthorizer.isAuthorizedDomains(domains);
	}
		
	/**
	 * Adds "sslCertificate" only when the mobile settings force SSL pinning and
	 * INCLUDE_CERT_DETAILS_IN_MDM is empty or parses as true. An empty setting therefore means
	 * include. In every other case, or on an exception, the map is empty.
	 */
	public HashMap<String,String> getCustomConfigurationEntries()
	{		
		HashMap<String,String> entries = new HashMap<>();
		try 
		{
			JSONObject mobileSettings = MobileUtil.getMobileAppSettings();
			boolean isSSLPinningEnabled = mobileSettings.optBoolean("FORCE_SSL_PINNING",false);
			if(isSSLPinningEnabled)
			{
				String includeCertDetailsInMdm = ADSSPPersUtil.getSyMParameter("INCLUDE_CERT_DETAILS_IN_MDM");
				boolean canIncludeCertDetailsInMdm = StringUtil.isEmpty(includeCertDetailsInMdm) ? true : Boolean.parseBoolean(includeCertDetailsInMdm);
				if(canIncludeCertDetailsInMdm)
				{
					JSONObject props = AccessURLHandler.getAccessURLProperties();
					String accessURL = AccessURLHandler.computeAccessURL(props);
					String certificate = getCertificateString(accessURL);
					// If the certificate fetch failed, the key is still added with a null value,
					// since HashMap accepts null.
					entries.put("sslCertificate", certificate);
				}
			}
			
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Exception in getCustomConfigurationEntries :: " + e.getMessage(), e);
		}
		return entries;
	}

	/**
	 * Connects to the access URL and returns the Base64 of the DER encoding of the first
	 * certificate the server presents. With HttpsURLConnection, that is the server's own
	 * certificate ahead of any chain certificates. Returns null if connecting, casting or encoding
	 * fails.
	 */
	public String getCertificateString(String accessURL)
	{
		try 
		{
			HttpsURLConnection connection = (HttpsURLConnection) ADSURLConnection.openADSURLConnection(accessURL);
			connection.connect();

			Certificate[] cert = connection.getServerCertificates();
			// Copying into an X509Certificate array throws ArrayStoreException if any presented
			// certificate is not X.509, and the method then returns null.
			X509Certificate[] untrustedCerts = Arrays.copyOf(cert, cert.length, X509Certificate[].class);
			String certificate = Base64.getEncoder().encodeToString(untrustedCerts[0].getEncoded());

			connection.disconnect();
			return certificate;
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception in getCertificateString :: " + e.getMessage(), e);
		}
		return null;
	}
}
