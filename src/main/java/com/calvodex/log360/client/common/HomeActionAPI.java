/*
 * Answers the home page client's requests: each public method reads the session's AUTH_OBJECT, the
 * request and several handlers, builds a JSON or plain-text payload, and writes it to the response
 * through CommonUtil instead of returning it. A single shared instance is created lazily by
 * getInstance. getGlobalDetails is the broadest call: it relies on getDemoDetails, which keeps a
 * successful demo.conf read in a static field, and on updateChildComponentInSession to seed the
 * selected component. The session attributes startDate and endDate are kept across calls, so later
 * requests reuse the date range set by the first one.
 */
package com.calvodex.log360.client.common;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.appspane.AppsPaneAPI;
import com.calvodex.ads.fw.authentication.ADSDefaultAuthenticator;
import com.calvodex.ads.fw.authentication.ADSRoleHandler;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.dashboard.DashboardHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.notifications.NotificationHandler;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.startup.util.StartupUtil;
import com.calvodex.log360.server.devicemanagement.DeviceManagementUtil;
import com.calvodex.log360.server.util.Log360Util;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActionAPI extends AppsPaneAPI {
    private static Logger out = Logger.getLogger("HomeAction");
    /**
     * Stays null until a demo.conf that has all three demo keys and is enabled is read; nothing
     * resets it, so later edits to the file are not seen once it is set.
     */
    private static Properties demoDetails = null;
    
    /**
     * Declared volatile so that, under double-checked locking, a thread that sees a non-null value
     * also sees a fully constructed object.
     */
    private static volatile HomeActionAPI instance = null;
	
	/**
	 * Private, so the only instance is the one handed out by getInstance.
	 */
	private HomeActionAPI() {
	    
	}
	
	public static  HomeActionAPI getInstance () {
		
		if (instance == null) {
		
			synchronized (HomeActionAPI.class) {
				
				// Checked again inside the lock because another thread may have created the
				// instance between the outer check and taking the lock.
				if (instance == null) {
					instance = new HomeActionAPI();
				}
			}
		
		}
		
		return instance;
	}
	
	/**
	 * Writes a JSON object with the user id, selectable domains, resolved locale, domain,
	 * integrated tab and its product name, and the context path; the method returns null.
	 */
	public String getHomeDetails(HttpServletRequest request,HttpServletResponse response) {
		String forward = null;
		try {

			HttpSession session = request.getSession();
			AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
            Long userId = authObject.getUserId();
            // A user who signed in through the built-in ADS_AUTHENTICATION domain is reported
            // under the default domain name rather than that marker value.
            String domainName = (authObject.getDomainName().equals(ADSDefaultAuthenticator.ADS_AUTHENTICATION) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName());
            Long localeId = I18NUtil.getLocaleId(userId);
            // Starts from the request locale; a locale id stored for the user replaces it further
            // down, with the request locale passed as the second argument.
            String locale = I18NUtil.getLocale(request).toString();
			JSONArray domainsList = ADSDomainHandler.getAllowedDomainsList();
			JSONArray domainSelectionList = new JSONArray();
			// Each allowed domain becomes a key/value pair, DOMAIN_NAME as key and
			// DOMAIN_FLAT_NAME as value; a missing field gives an empty string through optString.
			for (int i = 0; i < domainsList.length(); i++) {
			    JSONObject domainData = domainsList.getJSONObject(i);
			    JSONObject data = new JSONObject();
			    data.put("key", domainData.optString("DOMAIN_NAME"));
			    data.put("value", domainData.optString("DOMAIN_FLAT_NAME"));
			    domainSelectionList.put(data);
			}
            if (localeId != null) {
                locale = I18NUtil.getLocale(localeId, request.getLocale()).toString();
            }
			JSONObject userDetails = new JSONObject();
			userDetails.put("USER_ID", userId);
            userDetails.put("DOMAIN_LIST", domainSelectionList);
            userDetails.put("LOCALE", locale);
            userDetails.put("DOMAIN", domainName);
			userDetails.put("CURRENT_TAB", DashboardHandler.getIntegratedTabId());
			// The tab id is read back from the object just filled, so the product lookup uses
			// exactly the id sent to the client.
			userDetails.put("CURRENT_PRODUCT", DashboardHandler.getProductDetails(userDetails.getLong("CURRENT_TAB")).optString("PRODUCT_NAME"));
			userDetails.put("CONTEXT", request.getContextPath());
			CommonUtil.setResponseText(response, userDetails.toString());

		} catch (Exception e) {
			// Any failure, such as a session without AUTH_OBJECT, is only printed, and no response
			// body is written.
			e.printStackTrace();
		}

		return forward;

	}
		
	/**
	 * Flattens three bundles into one JSON object: the system bundle, then the request bundle,
	 * then the CLIENT bundle; since put overwrites, a key found in several bundles keeps the value
	 * of the last one.
	 */
	public String getI18nKeys(HttpServletRequest request,HttpServletResponse response) {
		String forward = null;
		try {
			JSONObject i18nDataModel = new JSONObject();
			
			ADSResourceBundle rb = I18N.getSystemInstance().getSystemBundle(request);
			Enumeration keys = rb.getKeys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				i18nDataModel.put(key, rb.getString(key));
			}
			
			rb = I18N.getInstance().getBundle(request);
			keys = rb.getKeys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				i18nDataModel.put(key, rb.getString(key));
			}
			rb = I18N.getInstance().getBundle(request, "CLIENT");
			keys = rb.getKeys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				i18nDataModel.put(key, rb.getString(key));
			}
			CommonUtil.setResponseText(response, i18nDataModel.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

		return forward;
	}
	
	/**
	 * Builds the main page state with userDetails, generalDetails, notifications and, outside MSSP
	 * mode, product component details, the help path and a dashboard promotion flag.
	 */
	public String getGlobalDetails(HttpServletRequest request,HttpServletResponse response) {
		String forward = null;
	        boolean isMSSP = CommonUtil.isMSSP();

		try {
            // The clear-cache flag is removed only when clearCache reports success, so a failed
            // clear is attempted again on the next call.
            if(CommonUtil.getProductParamValue("I18N_CLEAR_CACHE") != null && I18N.clearCache()) {
                CommonUtil.removeProductParam(CommonUtil.getProductId(), "I18N_CLEAR_CACHE");
            }
			HttpSession session = request.getSession();
			String logo = (String) session.getServletContext().getAttribute("logoPath");
			AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
            Long userId = authObject.getUserId();
            Long localeId = I18NUtil.getLocaleId(userId);
            String locale = I18NUtil.getLocale(request).toString();
            Boolean isReportsEnabled = true;

            if (localeId != null) {
                locale = I18NUtil.getLocale(localeId, request.getLocale()).toString();
            }
            // The bundle follows the resolved locale, so tab names from getAAADetails and
            // component labels use the user's chosen language.
            ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(locale));
			HashMap aaaDetails = ADSRoleHandler.getAAADetails(userId, rb);
			JSONArray aaaTabs = JSONUtil.getJSONArrayFrmListOfHash((ArrayList) aaaDetails.get("AVAILABLE_TABS"));
			JSONArray availableTabs = new JSONArray();
			for(int i =0; i<aaaTabs.length(); i++)
			{
			    JSONObject tab = aaaTabs.getJSONObject(i);				
			    // The config tab is matched without regard to case and left out when
			    // HIDE_CONFIGURATION_TAB is "true"; every other tab is passed through in its
			    // original order.
			    if(tab.optString("TAB_NAME").equalsIgnoreCase("config") && CommonUtil.getProductParamValue("HIDE_CONFIGURATION_TAB").equals("true")) {
			        continue;
			    }
			    else if(tab.optString("TAB_NAME").equalsIgnoreCase("reports") && !isReportsEnabled) {
			        continue;
			    }
			    availableTabs.put(tab);
			}
			JSONObject globalDetails = new JSONObject();
			JSONObject userDetails = new JSONObject();
			userDetails.put("USER_ID", userId);
            userDetails.put("LOCALE", locale);
			userDetails.put("NAME", authObject.getUserName());
			String domainName = authObject.getDomainName();
			// True when the login domain differs from the application's own domain, case ignored.
			userDetails.put("IS_DOMAINUSER", !(domainName.equalsIgnoreCase(CommonUtil.getApplicationDomainName())));
			userDetails.put("IS_ADMIN", authObject.isAdmin());
			userDetails.put("IS_OPERATOR", authObject.isOperator());
			userDetails.put("IS_DEFAULT_ADMIN", UserHandler.isDefaultAdmin());
			userDetails.put("DATE_FORMAT", PersonalizeHandler.getDateTimeFormat(request));
			boolean isTwoFactorConfigured = false;
			// IS_TFA_CONFIGURED is true only when two-factor is enabled globally and this login
			// name and domain are enrolled.
			if(ADSTwoFactorHandler.isTwoFactorAuthEnabled())
			{
				String loginName = authObject.getUserName();
				JSONObject enrollmentDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
				if(enrollmentDetails.optBoolean("IS_ENROLLED"))
				{
					isTwoFactorConfigured = true;
				}
			}
			userDetails.put("IS_TFA_CONFIGURED", isTwoFactorConfigured);
			JSONObject generalDetails = new JSONObject();
			generalDetails.put("LOCALE", locale);
			generalDetails.put("TABS", availableTabs);
			generalDetails.put("PRODUCT_ID", CommonUtil.getProductId());
			if (logo != null) {
				// The logo path gets a "../" prefix and the favicon path a "/" prefix; either key
				// is omitted when its value is null.
				generalDetails.put("LOGO", "../".concat(logo));
			}
			generalDetails.put("PRODUCT_DISPLAY_NAME", CommonUtil.getProductDisplayName());
			generalDetails.put("PRODUCT_NAME", CommonUtil.getProductName());
			generalDetails.put("IS_MSSP_INTEGRATED", OnPremMSSPClientUtil.isMSSPIntegrated());				
			generalDetails.put("isMSSP", isMSSP);
			generalDetails.put("BUILD_ARCHITECTURE",(String)CommonUtil.getBuildArchitecture());
			JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(request);
			generalDetails.put("BROWSER_TITLE", personalizeSettings.get("BROWSER_TITLE"));

			String faviconPath = (String) personalizeSettings.opt("FAVICON_PATH");
			if (faviconPath != null) {
				generalDetails.put("FAVICON_PATH", "/" + faviconPath);
			}
			Properties demoproperties = getDemoDetails(); 
						
			// In demo mode the file's dates go to both the payload and the session, so later
			// requests see the same fixed range.
			if (demoproperties != null) {
				generalDetails.put("IS_DEMO", demoproperties.getProperty("demo.isDemo").equalsIgnoreCase("TRUE"));
				userDetails.put("startDate", demoproperties.getProperty("demo.startDate"));
				userDetails.put("endDate", demoproperties.getProperty("demo.endDate"));
				request.getSession().setAttribute("startDate", demoproperties.getProperty("demo.startDate"));
				request.getSession().setAttribute("endDate", demoproperties.getProperty("demo.endDate"));
				out.log(Level.INFO, "Product running in Demo");
			} 
						
			else {
					// Outside demo mode a default range is set only once per session: at 14:30:05
					// endDate becomes that day at 14:30:05 and startDate the same day at 00:00:00,
					// and later calls reuse these stored values as time moves on.
					if(request.getSession().getAttribute("startDate") == null || request.getSession().getAttribute("endDate")== null)
					{
					Calendar calendar = Calendar.getInstance();
					SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					request.getSession().setAttribute("endDate",dateformat.format(calendar.getTime()));
					calendar.set(Calendar.HOUR_OF_DAY,00);
					calendar.set(Calendar.MINUTE, 00);
					calendar.set(Calendar.SECOND, 00);
					calendar.set(Calendar.MILLISECOND, 00);
					request.getSession().setAttribute("startDate",dateformat.format(calendar.getTime()));
					}
					generalDetails.put("IS_DEMO", Boolean.FALSE);
					userDetails.put("startDate", request.getSession().getAttribute("startDate"));
					userDetails.put("endDate", request.getSession().getAttribute("endDate"));
						
				}
							
			globalDetails.put("userDetails", userDetails);
			globalDetails.put("generalDetails", generalDetails);
			// Notifications are keyed by the thread's credential from AuthUtil rather than by the
			// session's AuthObject.
			Long loggedOnUserId = AuthUtil.getUserCredential().getUserId();
			globalDetails.put("NOTIFICATIONS", NotificationHandler.getAllNotifications(loggedOnUserId));
			if (!isMSSP) {
				JSONObject prodCompDetails = DeviceManagementUtil.getChildComponents(Log360Util.getProductId("CalvoDex EventLog Analyzer"), false, rb);			
				globalDetails.put("prodCompDetails", prodCompDetails);
				Row securityPostureRow = null;
				if(authObject.isAdmin()) {
					// Only admins get a lookup; the promotion flag is true when some
					// CompliancePolicy row is both a security posture policy and enabled, and is
					// always false for other users.
					securityPostureRow = DBUtil.getFirstRow("CompliancePolicy", new Criteria(Column.getColumn("CompliancePolicy", "IS_SECURITY_POSTURE"), true, 0).and(new Criteria(Column.getColumn("CompliancePolicy", "IS_ENABLED"), true, 0)));
				}
				globalDetails.put("helpPath", CommonUtil.getHelpPathDetails());
				globalDetails.put("isDashboardPromotion", securityPostureRow != null);
				// Seeds the session's selected component from the details just fetched.
				updateChildComponentInSession(request.getSession(), prodCompDetails);
			}
            CommonUtil.setResponseText(response, globalDetails.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return forward;
	}

	/**
	 * Returns null when demo mode is off, server.home/conf/demo.conf is missing, any of the three
	 * demo keys is missing, demo.isDemo is not "true", or reading fails; only the successful case
	 * is cached, so the other cases read the file again on every call.
	 */
	public static Properties getDemoDetails() {
		
		if(!CommonUtil.isDemo()){
			return null;
		}		
		if (demoDetails != null) {
			return demoDetails;
		}		
		try {
			
			String fileHome = System.getProperty("server.home") + File.separator + "conf";
			File installFile = new File(fileHome + File.separator + "demo.conf");
			if(!installFile.exists()){
				return null;
			}
			// Cached only once the demo settings are complete and enabled
			Properties properties = new Properties();
			properties.load(new FileInputStream(installFile));

			if (properties.containsKey("demo.isDemo") && properties.containsKey("demo.startDate") && properties.containsKey("demo.endDate")) {
				out.log(Level.INFO, "Returning Demo Details");
				if(properties.getProperty("demo.isDemo").equalsIgnoreCase("true")){
					demoDetails = properties;
					return demoDetails;
				} else {
					return null;
				}
			} else {
				out.log(Level.INFO, "No Demo Details Found");
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Writes a JSON object that holds the banner texts and link with showTopBanner true only when
	 * product.conf has product.is_aws set to true and the license code is "F"; otherwise an empty
	 * object is written.
	 */
	public String getTopBannerDetails(HttpServletRequest request,HttpServletResponse response) {
		String forward = null;

		JSONObject responseJSON = new JSONObject();
		//  To KNOW - Whether the product is AWS Version
		String confFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "product.conf";
		
		JSONObject topBannerData = new JSONObject();
		Properties props = StartupUtil.getProperties(confFileName);
		String licenseCode = LicenseManager.getLicenseCode();
		
		// Both tests call equalsIgnoreCase on the literal, so a missing property or license code
		// simply fails the test.
		if("true".equalsIgnoreCase(props.getProperty("product.is_aws")) && "F".equalsIgnoreCase(licenseCode)) {
			try {
				ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(request);
				topBannerData.put("textBeforeLink", resourceBundle.getString("log360.aws.license_text_before_link"));
				topBannerData.put("isLinkNeeded", true);
				topBannerData.put("linkText", resourceBundle.getString("log360.aws.license_link_text"));
				topBannerData.put("linkValue", resourceBundle.getString("log360.aws.license_link"));
				topBannerData.put("textAfterLink", resourceBundle.getString("log360.aws.license_text_after_link"));
				topBannerData.put("isCloseButtonNeeded", true);
				responseJSON.put("topBannerData", topBannerData);
				responseJSON.put("showTopBanner", true);
			} catch (Exception ex) {
				// topBannerData is attached only after every string is read, so a failed lookup
				// leaves the response as an empty object.
				out.log(Level.SEVERE, "Exception while setting values in banner data : ", ex);
			}
		}
		CommonUtil.setResponseJSON(response, responseJSON.toString());
	
		return forward;
	}

    /**
     * Writes the text "true" or "false"; outside MSSP mode a product that is not purchased still
     * counts as licensed when any product is licensed.
     */
    public String isLicensePurchased(HttpServletRequest request, HttpServletResponse response) {
        boolean isLicensePurchased = LicenseHandler.isLicensePurchased(); //The Product is License Purchased or not (Is it Paid Edition or Free Edition) 
        if(!isLicensePurchased && !CommonUtil.isMSSP()) {
            isLicensePurchased = LicenseHandler.isAnyProductLicensed();
        }
        CommonUtil.setResponseText(response, String.valueOf(isLicensePurchased));
        return null;
    }

    /**
     * Sets selectedProdComp only when it is absent or "-1", storing the id as a string; a missing
     * SELECTED_COMPONENT stores "-1", so the next call tries again, while any chosen value is
     * kept.
     */
    private static void updateChildComponentInSession(HttpSession session, JSONObject prodCompDetails) {
        try {
            if(session.getAttribute("selectedProdComp") == null || session.getAttribute("selectedProdComp").equals("-1")) {
                session.setAttribute("selectedProdComp", String.valueOf(prodCompDetails.optLong("SELECTED_COMPONENT", -1L)));
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
