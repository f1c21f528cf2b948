/*
 * Applies rows replicated from peer products to this server's local state. Each row's MODULE_NAME
 * picks a handler for domains, hosts, workgroup hosts or mail settings; a fixed set of modules is
 * acknowledged and skipped; any other module, including product rows, goes to the inherited
 * executor. A row's COLUMNS array of NAME/VALUE pairs is read either as Properties through
 * getDetails for domain and host handlers, or as a JSONObject through getRowDetails for mail and
 * product rows. All of execute runs under one static lock, so rows are applied one at a time
 * across every instance. The row's OPERATION code selects the add, update or delete call inside
 * each handler.
 */
package com.calvodex.ela.server.dbsync;

import com.adventnet.la.util.ProductBundle;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.dbsync.ExecutorImpl;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryModuleHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ela.server.common.alerts.AlertProfileActionHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.handlers.domain.DomainHandler;
import com.calvodex.ela.server.dbsync.device.InheritedDeviceHandler;
import com.calvodex.ela.server.dbsync.domain.DomainSyncHandler;
import com.calvodex.ela.server.distributed.device.Log360DeviceManagementUtil;
import com.calvodex.ela.server.logsource.LogSourceUtil;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.zoho.za.ela.logsearch.criteria.JSONCriteriaHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELAExecutorImpl extends ExecutorImpl {
	private static Logger					out					= Logger.getLogger("ADSDBSyncLogger");
	/**
	 * Static rather than per instance, so two executor objects still cannot apply rows
	 * concurrently.
	 */
	private static Object					lock				= new Object();

	/**
	 * These three defaults are compared only by isDefaultMailSettingsConfigured; stored settings
	 * matching all of them let an incoming change of the modern-auth flag through.
	 */
	private static final String				DEFAULT_SERVER		= "smtp";
	private static final String				DEFAULT_PORT		= "25";
	private static final String				DEFAULT_MAIL_ID		= "noreply@product.example";

	@Override
	public String execute(JSONObject jsonRow) {
		synchronized (lock) {
			// Stays "success" for every handled or skipped row; only an exception reaching the
			// outer catch replaces it with the exception's message.
			String result = "success";
			try {
				String moduleName = jsonRow.optString("MODULE_NAME", null);

				Properties params = getDetails(jsonRow);
				out.log(Level.INFO, "Selected ModuleName : " + moduleName);
				// A row whose PRODUCT_SEQ_NUMBER equals this product's current sequence number is
				// acknowledged as success without being applied.
				String sourceStamp = params.getProperty("PRODUCT_SEQ_NUMBER");
				// getInt throws when OPERATION is absent or not numeric; the outer catch then
				// returns that message as the result.
				int operation = jsonRow.getInt("OPERATION");

				if(sourceStamp!=null && (ProductUniqueSeqGenerator.getCurrentSeqNumber().equals(sourceStamp))) {
					out.log(Level.INFO,"Duplicate Host Information  : "+sourceStamp);
					return result;
				}
				// Domain rows are checked before the host and skip lists, and each matched branch
				// returns without calling the superclass.
				if(moduleName.equals("DomainConfiguration")) {
					handleDomainModule(params, operation, sourceStamp);
					return result;
				}
				// All five host-related modules share handleHostModule, which maps the operation
				// code itself; its exceptions are logged there, so these rows always report
				// success.
				if(moduleName.equals("MemberServerOrWorkStationAddUpdate") || moduleName.equals("MemberServerOrWorkStationDelete") ||
						(moduleName.equals("DomainController")) || moduleName.equals("DomainControllerEnableDisable") || moduleName.equals("ADSHostModules")) {
					handleHostModule(params, operation);
					return result;
				}
				else if(moduleName.equals("HostAddDeleteSync") || moduleName.equals("HostUpdateSync")) {   //No I18N
					out.log(Level.INFO, "Skipping ELA published syncing Module "+moduleName);
					return result;
				}
				else if(moduleName.equalsIgnoreCase("ADSMailSettings")){
					handleMailModule(jsonRow, operation);
					return result;
				}else if( skipModule(moduleName) ){
					out.log(Level.FINE, "Skipping module : "+moduleName);
					return result;
				} 
				else if(moduleName.equalsIgnoreCase("WorkgroupAddDeleteUpdate")){
					handleWorkgroupModule(params, operation);
					return result;
				}
				else if ("LOG360DevicesCategoryIdUpdate".equals(moduleName)) //No I18N
				   {
					out.log(Level.INFO, "Skipping ELA published syncing Module "+moduleName);
					return result;
				   }
				
              	// Failures in the product-integration steps below are only logged here, and
              	// control still reaches super.execute, so a ProductSync row is passed to the base
              	// executor even when integration fails.
              	try {
	              	JSONObject productdetails = this.getRowDetails(jsonRow);
	              	
	              	// Only for operation 3 with this product id: all inherited devices are
	              	// converted to local ones before the base executor handles the row.
	              	if(operation == 3 && moduleName.equals("ProductSync") && productdetails.optString("ProductId").equals("CalvoDex ADAudit Plus")) {
	            		Log360DeviceManagementUtil.getDeviceManagementInstance().convertAllInheritedDevicesToLocal(true);
	            		out.log(Level.INFO, "ADAP Devices are Localised "); //No I18N
	              	}
	              	// Products published through Integrated Solutions
					if(operation == 1 && moduleName.equals("ProductSync")
							&& productdetails.has("PUBLISHER_PRODUCT_NAME")
							&& productdetails.optString("PUBLISHER_PRODUCT_NAME",null).equals("CalvoDex Integrated Solutions"))
						{
							// Static flag on NotificationManager; it is set here and never cleared
							// in this class.
							NotificationManager.isIntegratedWithIntegratedSolutions = true;
							if(productdetails.optString("ProductId",null).equals("CalvoDex ADAudit Plus"))
							{
								out.log(Level.INFO,"ADAP is integrated with ELA ::: Details :  "+jsonRow);
								String adapHost = productdetails.optString("Host",null);
								// A publisher reporting "localhost" is replaced by this server's
								// own host name, so the device is registered under a concrete
								// name.
								if(adapHost.equalsIgnoreCase("localhost")) {
									adapHost = ServerDetailsBean.getInstance().getlocalHostName();
								}
							 // Registers the publisher's host as a single application server with
							 // category Unix and source id 1.
							 JSONObject addServerParams = new JSONObject().put("operation", "ADDSERVER").put("DEVICE_NAME", new JSONArray().put(adapHost)).put("APPTYPE", "ADAP").put("DEVICE_CATEGORY", "Unix").put("DEVICE_SOURCE_ID", 1);
							 JSONObject res = LogSourceUtil.addApplicationServer(addServerParams);
							 
							 // A non-zero STATUS_CODE is turned into an exception carrying
							 // STATUS_MSG; the inner catch logs it, so the default alert profile
							 // host is not updated but the row still reaches the superclass.
							 if( (Integer)res.get("STATUS_CODE")!= 0) {
								 throw new Exception((String) res.get("STATUS_MSG"));
								}
							 
							  AlertUtil.updateDefaultAlertProfileHost(adapHost);
							  
							}
							else if(productdetails.optString("ProductId",null).equals("CalvoDex ADManager Plus"))
							{
								out.log(Level.INFO,"ADMP is integrated with ELA :: Details :"+jsonRow);
								String admpProtocol = productdetails.optString("Protocol",null);
								String admpPort = productdetails.optString("Port",null);
								String admpHost = productdetails.optString("Host",null);
								String admpUrl = admpProtocol + "://" + admpHost + ":" + admpPort +"/";
								// Kept in a static map on JSONCriteriaHandler, shared with log
								// search criteria code.
								JSONCriteriaHandler.admpURL.put("ADMP_URL", admpUrl);
								 Long notifID =  AlertUtil.getNotifId("Alerts.Default.UnAuthorizedADchanges");
								 JSONArray list = new JSONArray();
								 // When the notification id is not found the alert is enabled with
								 // an empty list.
								 if(notifID != null) {
									 list.put(notifID);
								 }
								 JSONObject reqJsonObject = new JSONObject();
								 reqJsonObject.put("ACTION", "ENABLEALERT");
								 reqJsonObject.put("LIST", list);
								 AlertProfileActionHandler.getInstance().enableOrDisableAlert(reqJsonObject, new ResponseBuilder(),
										 TechnicianUtil.getDefaultAdminUserID(), true, null);
							}	
							
						}
					}
				catch(Exception e) {
					out.log(Level.INFO,"Exception Occured during the sync of ::: "+moduleName);
				}
				// Reached only by modules none of the branches above returned for.
				return super.execute(jsonRow);
			} catch (Exception e) {
				e.printStackTrace();
				// Falls back to toString when the exception carries no message, so the caller
				// never receives null.
				result = e.getMessage() != null ? e.getMessage() : e.toString();
				out.log(Level.INFO, "Unable to Execute Row - Reason : " + result); // No I18N
			}
			return result;
		}
	}
	/**
	 * The seven names listed are acknowledged as success without being applied; the switch is
	 * case-sensitive, so other spellings fall through to later checks.
	 */
	private boolean skipModule(String moduleName){
		switch (moduleName){			
			case("DomainComputerDetails"):
			case("OuContainerGeneralDetails"):
			case("WorkgroupComputerConfiguration"):
			case("WorkgroupComputerDetails"): 
			case("LOG360DeviceStatus"):
			case("ADSProductComponents"): 
			case("LOG360ComponentDomainMapping"):
			{
				return true;
			}
		}
		
		return false;
	}
/**
 * Only operations 1 and 2 change anything; any other code returns silently. Incoming settings are
 * checked against the stored ones, merged, and written only through configureMailServer.
 */
private void handleMailModule(JSONObject jsonRow , int operation) throws Exception {

		if(operation == 1 || operation == 2) {
			JSONObject newMailSettings = getRowDetails(jsonRow);
			JSONObject mailSettings = MailHandler.getMailSettings();
			boolean isNewMailSettingIsSMTPModern = newMailSettings.optBoolean("IS_MODERN_SMTP_AUTH");
			boolean isModernMailSettingEnabled = MailHandler.isModernMailSettingEnabled(CommonUtil.getProductId());
			String newMailSettingMode = newMailSettings.optString("MAIL_SETTING_TYPE", "SMTP");
			String mailSettingMode = mailSettings.optString("MAIL_SETTING_TYPE", "SMTP");
			
			boolean isMailConfigured = MailHandler.isMailConfigured();
			boolean isMailSettingIsSMTPModern = mailSettings.optBoolean("IS_MODERN_SMTP_AUTH");
			
			// Rejects the row when modern auth or API mode arrives while modern mail is disabled
			// for this product, when stored settings use a different mode, or when the modern-auth
			// flag differs and the stored settings are not the built-in defaults.
			if( (!isModernMailSettingEnabled && (isNewMailSettingIsSMTPModern || newMailSettingMode.equals("API"))) || //No I18N
					(isMailConfigured && !mailSettingMode.equalsIgnoreCase(newMailSettingMode)) ||
					(isMailConfigured && (isNewMailSettingIsSMTPModern != isMailSettingIsSMTPModern) && !isDefaultMailSettingsConfigured(mailSettings))
				) {
					return;
				}

			// Client ID Comparisons.
			if(isMailConfigured && (isNewMailSettingIsSMTPModern || newMailSettingMode.equals("API"))) {
					// Incoming CREDENTIAL is a JSON string, because getRowDetails stores every
					// value as text, while the stored CREDENTIAL is read as an object.
					JSONObject newCredentialObj = new JSONObject(newMailSettings.getString("CREDENTIAL")).getJSONObject("CREDENTIAL_JSON");
					JSONObject credentialObj = mailSettings.has("CREDENTIAL") ? mailSettings.getJSONObject("CREDENTIAL").getJSONObject("CREDENTIAL_JSON") : null; //No I18N
					// CLIENT_ID is preferred and CLIENT_KEY used when it is absent; a stored
					// credential with a different id rejects the row, and no stored credential
					// accepts it.
					String newClientId = newCredentialObj.optString("CLIENT_ID", newCredentialObj.optString("CLIENT_KEY"));
					String clientId = credentialObj != null ? credentialObj.optString("CLIENT_ID", credentialObj.optString("CLIENT_KEY")) : null;
					if(clientId != null && !clientId.equalsIgnoreCase(newClientId)) {
						return;
					}
				}

			if(!newMailSettings.has("SERVER_NAME")) {
				// get throws when neither SERVER_NAME nor SERVER_HOST_NAME is present, which ends
				// the row through the outer catch in execute.
				newMailSettings.put("SERVER_NAME", newMailSettings.get("SERVER_HOST_NAME"));
			}

			String newServerName = newMailSettings.has("SERVER_NAME")?newMailSettings.optString("SERVER_NAME", null):null;
			// Row values pass through optString, so a JSON null arrives as the text "null"; it is
			// treated as no server name.
			newServerName = !"null".equalsIgnoreCase(newServerName)?newServerName:null; //NO I18N

			// With a mail server already configured, settings are merged only when the incoming
			// server matches the stored one ignoring case, or no server is stored.
			if(com.adventnet.sa.server.util.CommonUtil.isMailServerConfigured()) {
				String serverName = mailSettings.has("SERVER_NAME")?mailSettings.optString("SERVER_NAME", null):null;
				if(newServerName!=null && (serverName == null || serverName.equalsIgnoreCase(newServerName))) {
					String fromMailId = mailSettings.has("FROM_MAIL_ID")?parseMailID(mailSettings.optString("FROM_MAIL_ID",null)) :null;
					String newFromMailId = newMailSettings.has("FROM_MAIL_ID")?parseMailID(newMailSettings.optString("FROM_MAIL_ID", null)):null;
					String fromId = ProductBundle.getInstance().getRebrandingString("Default_FromMail");
					// The stored from address must be absent, equal the incoming one, or equal the
					// rebranded default from address; otherwise nothing is written.
					if(serverName == null || fromMailId==null || ((fromMailId.equalsIgnoreCase(newFromMailId) || fromMailId.equalsIgnoreCase(fromId)))) {
						// Admin address precedence: the stored one unless it is the built-in
						// placeholder, then the incoming one with display names stripped, then the
						// incoming from address.
						if(mailSettings.has("ADMIN_MAIL_ID") && !mailSettings.optString("ADMIN_MAIL_ID", null).equalsIgnoreCase("admin@vendor.example")) {
							newMailSettings.put("ADMIN_MAIL_ID", mailSettings.get("ADMIN_MAIL_ID"));
						}
						else if(newMailSettings.has("ADMIN_MAIL_ID") && !"null".equalsIgnoreCase(newMailSettings.optString("ADMIN_MAIL_ID", null))) { //No I18N
							newMailSettings.put("ADMIN_MAIL_ID",parseMailID(newMailSettings.optString("ADMIN_MAIL_ID", null)));
						}
						else {
							newMailSettings.put("ADMIN_MAIL_ID",newFromMailId);
						}

						// The stored from address is kept when both a server and a from address
						// were stored; otherwise the incoming one is used.
						if(serverName == null || fromMailId==null) {
							newMailSettings.put("FROM_MAIL_ID", newFromMailId);
						}
						else {
							newMailSettings.put("FROM_MAIL_ID", fromMailId);
						}

						configureMailServer(newMailSettings);
					}
				}
			}
			else if(newServerName!=null) {
				// First-time configuration applies the incoming settings as they are, provided a
				// server name exists.
				configureMailServer(newMailSettings);
			}
		}
	}
private boolean isDefaultMailSettingsConfigured(JSONObject mailSettings) {
	// All three must match; port and from address exactly, server name ignoring case.
	return mailSettings.optString("PORT").equals(DEFAULT_PORT) && 
			mailSettings.optString("FROM_MAIL_ID").equals(DEFAULT_MAIL_ID) &&
			mailSettings.optString("SERVER_NAME").equalsIgnoreCase(DEFAULT_SERVER);
}
/**
 * Maps the incoming CONNECTION_SECURITY_ID value back to a key of the connection-security map,
 * adds TLS details when needed, saves the settings and marks the mail server configured.
 */
private void configureMailServer(JSONObject newMailSettings) throws Exception {
		JSONObject jSecurityIDs = MailHandler.getConnectionSecurity();
		Iterator keys = jSecurityIDs.keys();
		String key = null;
		String connectionSecurityID = "null"; //No I18N
		while(keys.hasNext()) {
			key = (String) keys.next();
			// A key matches when its value equals the incoming id, or when the incoming id is the
			// text "null" and the key's value is "NO"; with no match the stored id stays the text
			// "null".
			if(jSecurityIDs.optString(key, null).equals(newMailSettings.optString("CONNECTION_SECURITY_ID", null)) 
					|| (newMailSettings.optString("CONNECTION_SECURITY_ID", null).equals("null") && jSecurityIDs.optString(key, null).equals("NO"))) //No I18N
			{
				connectionSecurityID = key;
				break;
			}
		}
		newMailSettings.put("CONNECTION_SECURITY_ID", connectionSecurityID);

		// For a TLS key the version flag is enabled; if no version is enabled in the stored
		// settings, every version is enabled and the protocol list is read from server.xml, with a
		// built-in list as fallback.
		if(jSecurityIDs.has(connectionSecurityID) && jSecurityIDs.getString(connectionSecurityID).equals("TLS")) {
			JSONObject mailSettings = MailHandler.getMailSettings();
			newMailSettings.put("IS_TLS_VERSION_ENABLED", true);
			if(!isSecurityVersionSelected(mailSettings)) {
				JSONArray jsonArray = MailHandler.getMailSettings().getJSONArray("CONNECTION_SECURITY_VERSIONS");
				for(Object object : jsonArray) {
					((JSONObject)object).put("IS_ENABLED", true); //No I18N
				}
				XMLHandler xmlHandler = new XMLHandler("server.xml");
				newMailSettings.put("CONNECTION_SECURITY_VERSIONS", jsonArray);
				newMailSettings.put("TLS_PROTOCOLS", xmlHandler.getAdvancedConnectionSettings().optString("SSL_ENABLED_PROTOCOLS_LIST","TLSv1 TLSv1.1 TLSv1.2")); //No I18N
			}
		}

		MailHandler.setMailSettings(newMailSettings , new boolean[]{true});
		// After this, later mail rows take the merge path in handleMailModule instead of being
		// applied directly.
		com.adventnet.sa.server.util.CommonUtil.setMailServerConfigured();
	}

/**
 * Returns true as soon as any entry has IS_ENABLED true; getBoolean throws if an entry lacks that
 * key.
 */
private boolean isSecurityVersionSelected(JSONObject mailSettings) {
		JSONArray securityVersions = mailSettings.getJSONArray("CONNECTION_SECURITY_VERSIONS");
		for(Object version : securityVersions) {
			if(((JSONObject)version).getBoolean("IS_ENABLED")) { //No I18N
				return true;
			}
		}
		return false;
	}

	private void handleDomainModule(Properties params, int operation , String sourceStamp) throws Exception{

		// Domain rows are applied only on Windows instances; elsewhere they are logged and
		// dropped, still reported as success.
		if(!ServerDetailsBean.getInstance().isWindows()) {
			out.info("Skipping domain sync for linux instance");
			return;
		}
		
		// Row column names are translated into the internal domain keys before any domain call.
		Properties domainProperties = getRequiredDomainDetails(params);
		String userName = domainProperties.containsKey("USER_DISTINGUISHED_NAME") ? domainProperties.getProperty("USER_DISTINGUISHED_NAME") : null; //No I18N
		String passWord =  domainProperties.containsKey("PASSWORD") ? domainProperties.getProperty("PASSWORD") : null;
		if(operation == 1) {
			// An existing domain is updated instead of added; only a newly added domain triggers
			// updateDomainModules.
			JSONObject domaindetails = ADSDomainHandler.getDomainDetails(domainProperties.getProperty("DOMAIN_NAME"));
			if (domaindetails!=null && domaindetails.length() > 0) {
				out.info("Given domain already exits going to update");
				DomainHandler.updateDomain(domainProperties.getProperty("DOMAIN_NAME"),
						(ArrayList<String>) domainProperties.get("DOMAIN_CONTROLLER_LIST"), userName, passWord,
						true);
			} else {
				out.info("Given domain is not exits going to add new domain");
				DomainHandler.addDomain(domainProperties.getProperty("DOMAIN_NAME"),
						(ArrayList<String>) domainProperties.get("DOMAIN_CONTROLLER_LIST"), userName, passWord,
						true);
				ADDiscoveryModuleHandler.updateDomainModules(domainProperties, false);
			}
		}
		else if(operation == 2) {
			DomainHandler.updateDomain(domainProperties.getProperty("DOMAIN_NAME"), (ArrayList<String>) domainProperties.get("DOMAIN_CONTROLLER_LIST"), userName, passWord, true);
			out.log(Level.INFO, "Domain updated successfully");
		}
		else {
				// Any operation other than 1 or 2 deletes the hosts associated with the domain,
				// passing the row's sequence number along.
				String domainName = domainProperties.getProperty("DOMAIN_NAME");
				DomainSyncHandler.deleteAssociatedHosts(domainName,sourceStamp);
		}
	}

	private void handleWorkgroupModule(Properties params, int operation) {
		try {
			// Unlike handleHostModule, the name is used as given, without reducing a fully
			// qualified name.
			String name = params.containsKey("HOST_NAME") ? params.getProperty("HOST_NAME") : params.getProperty("NAME");
            params.setProperty("NAME", name);
			if(operation == 1) {
				InheritedDeviceHandler.addInheritedHost(params);
			}
			else if(operation == 2) {
				InheritedDeviceHandler.updateInheritedHost(params);
			}
			else {
				// The delete call for workgroup hosts is given the fixed domain name "WorkGroup".
				params.put("DOMAIN_NAME", "WorkGroup");
				InheritedDeviceHandler.checkAnddeleteHost(params);
			}
		} catch (Exception e) {
			out.info("Exception at handleWorkgroupModule : " + e.toString());
		}
	}

	@SuppressWarnings("unchecked")
	private void collectDcInformations(Properties domainProperties) {
		ArrayList<Properties> dcList = new ArrayList<Properties>();
		if(domainProperties.containsKey("DOMAIN_CONTROLLER_LIST")) {
			ArrayList<String> dcs = (ArrayList) domainProperties.get("DOMAIN_CONTROLLER_LIST");
			for(String dcName : dcs ) {
				Properties localProp = new Properties();
				localProp.put("DOMAIN_CONTROLLER_NAME", dcName);
				localProp.put("PRIORITY_ID", new Integer(1));
				localProp.put("MESSAGE","-"); //No I18N
				dcList.add(localProp);
			}
		}
		out.info("collectDcInformations result : " + dcList);
		domainProperties.put("DOMAIN_CONTROLLER_LIST", dcList);
	}

	private void handleHostModule(Properties hostProperties, int operation) {
		try {
			// The host name is reduced from its fully qualified form before it is stored as NAME
			// for the inherited-device calls.
			String name = InetAddressHandler.getNameFromFQDN(hostProperties.containsKey("HOST_NAME") ? hostProperties.getProperty("HOST_NAME") : hostProperties.getProperty("NAME"));
			hostProperties.setProperty("NAME", name);
			
			if(operation == 1) {
				InheritedDeviceHandler.addInheritedHost(hostProperties);
			}
			else if(operation == 3) {
				InheritedDeviceHandler.checkAnddeleteHost(hostProperties);
			}
			else {
				InheritedDeviceHandler.updateInheritedHost(hostProperties);
			}
		} catch (Exception e) {
			// The message uses {0} and {1} placeholders for the properties and the operation; the
			// exception is passed as the third parameter.
			out.log(Level.INFO, "Exception while executing handleHostModule - Host Properties : {0} ;; Operation : {1} ;; Exception : " , new Object[] { hostProperties , operation , e});
		}
	}


	/**
	 * Builds a fresh Properties under internal key names; IsAuthRequired is compared ignoring
	 * case, and without it credentials become empty strings.
	 */
	private Properties getRequiredDomainDetails(Properties domainProperties) {
		Properties localProp = new Properties();
		localProp.put("DOMAIN_NAME", domainProperties.get("DomainName"));
		if(domainProperties.containsKey("IsAuthRequired") && domainProperties.getProperty("IsAuthRequired").equalsIgnoreCase("TRUE")) {
			localProp.put("IS_AUTHENTICATION_REQUIRED", "true");
			localProp.put("USER_DISTINGUISHED_NAME", domainProperties.get("UserName")); //No I18N
			localProp.put("PASSWORD", domainProperties.get("Password"));
		} 
		else {
			localProp.put("IS_AUTHENTICATION_REQUIRED", "false");
			localProp.put("USER_DISTINGUISHED_NAME", "");
			localProp.put("PASSWORD","");
		}
		if(domainProperties.containsKey("DomainFlatName")) {
			localProp.put("DOMAIN_FLAT_NAME", domainProperties.get("DomainFlatName"));
		}
		if(domainProperties.containsKey("STATUS_MESSAGE")) {
			localProp.put("STATUS_MESSAGE", domainProperties.get("STATUS_MESSAGE"));
		}
		if(domainProperties.containsKey("DCList")) {
			// Controller names arrive as one comma-separated value and are turned into a list.
			localProp.put("DOMAIN_CONTROLLER_LIST", getDclist(domainProperties.get("DCList")));
		}
		return localProp;
	}

	/**
	 * Splits the value on commas without trimming, so "dc1,dc2" gives [dc1, dc2] and "dc1, dc2"
	 * keeps the leading space; null gives an empty list.
	 */
	private Object getDclist(Object object) {
		ArrayList<String> dcList = new ArrayList<String>();
		if(object != null) {
			String[] dcNames = ((object) + "").split(","); //No I18N
			for(String dc : dcNames) {
				dcList.add(dc);
			}
		}
		return dcList;
	}

	/**
	 * Missing NAME or VALUE fields become empty strings through optString; a repeated column name
	 * keeps its last value.
	 */
	private Properties getDetails(JSONObject row) throws Exception {
		Properties properties = new Properties();
		JSONArray columns = row.getJSONArray("COLUMNS");
		for (int i = 0; i < columns.length(); i++) {
			JSONObject column = columns.getJSONObject(i);

			properties.put(column.optString("NAME"), column.optString("VALUE"));
		}
		return properties;
	}

	/**
	 * Same mapping as getDetails but into a JSONObject, so callers can use JSON accessors such as
	 * optBoolean.
	 */
	protected JSONObject getRowDetails(JSONObject row) throws Exception {
		JSONObject rowDetails=new JSONObject();
    	JSONArray columns=row.getJSONArray("COLUMNS");
        for(int i=0;i<columns.length();i++){
        	JSONObject column =columns.getJSONObject(i);
        	rowDetails.put(column.optString("NAME"), column.optString("VALUE"));
        }
		return rowDetails;
	}

	/**
	 * Turns a comma-separated address list into bare addresses, so "Name <addr1>,addr2" becomes
	 * "addr1,addr2"; an input with no tokens is returned unchanged.
	 */
	private String parseMailID(String mailId)throws Exception{
		try {
			StringTokenizer st = new StringTokenizer(mailId,",");
			String individualMailId = null;
			String finalMailId = null;
			while(st.hasMoreTokens()) {
				individualMailId = st.nextToken();
				if(individualMailId.contains("<") && individualMailId.contains(">")) {
					StringTokenizer stz = new StringTokenizer(individualMailId,"<>");
					while(stz.hasMoreTokens()) {
						// skip the display name, keep the address inside the brackets
						stz.nextToken();
						individualMailId = stz.nextToken();
					}
				}
				if(finalMailId == null) {
					finalMailId = individualMailId;
				}else {
					finalMailId =  finalMailId+","+individualMailId;
				}
			}
			if(finalMailId == null) {
				finalMailId = mailId;
			}
			return finalMailId;
		}
		catch(Exception e) {
			out.log(Level.INFO,"Exception while converting MAIL ID : "+e.getMessage());
			// Any failure, including null input, returns the input text unchanged rather than
			// failing the mail sync.
			return mailId ;
		}
	}
}
