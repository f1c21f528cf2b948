/*
 * Handles license admin requests: reading license details, applying an uploaded license file,
 * reporting active users, toggling feature visibility and recording the admin's registration
 * choice. Every handler except getLicenseConsumptionDetails first refuses when
 * LicenseManager.isEnterprise() is true. It does so by throwing an ADSSPException whose message is
 * a resource key; the catch puts that key under eSTATUS and logs its localized text. Errors go out
 * as eSTATUS and success as sSTATUS. upgradeLicense falls back to upgradeAD360License when the
 * direct upgrade does not succeed.
 */
package com.calvodex.adssp.client.license;

import com.adventnet.sym.adsm.common.webclient.api.LicenseMgr;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.admin.ChangePasswordHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.metrack.METrackScheduler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseServlet {

	// Singleton
	private volatile static LicenseServlet instance = null;

	public static LicenseServlet getInstance() {
		// 1st layer : for performance
		if (instance == null) {
			// 2nd layer : to make sure that only one thread can execute
			synchronized (LicenseServlet.class) {
				if (instance == null) {
					instance = new LicenseServlet();
				}

			}
		}
		return LicenseServlet.instance;
	}

	private LicenseServlet() {

	}

	private static final Logger LOGGER = Logger.getLogger(LicenseServlet.class.getName());

	/**
	 * Names of stored parameters that registerAdmin writes through
	 * ADSSPPersUtil.updateSyMParameter.
	 */
	private static final String NOTIFY_ADMIN_REG = "NOTIFY_ADMIN_REG";
	private static final String ADMIN_MAIL = "FREE_TOOL_REG_MAIL";
	private static final String NOTIFY_REG_STATUS = "NOTIFY_REG_STATUS";

	/**
	 * Responds with LicenseUtil's details, with a large user count replaced by the localized
	 * "unlimited" text.
	 */
	public void getLicenseDetails(HttpServletRequest request, HttpServletResponse response) {

		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject licenseSettings = new JSONObject();
		try {
			if (LicenseManager.isEnterprise()) {
				throw new ADSSPException("adssp.login.common.error.permission_denied");
			}
			licenseSettings = LicenseUtil.getLicenseDetails(request);
			if (licenseSettings.has("NO_OF_USERS")) {
				String noOfUsers = (String) licenseSettings.get("NO_OF_USERS");
				// Counts of one million or more are treated as unlimited, e.g. "1000000" becomes
				// the text while "999999" stays. A non-numeric value throws NumberFormatException
				// into the generic catch, and the response then carries the unmodified details
				// already assigned.
				if (Integer.parseInt(noOfUsers) >= 1000000) {
					licenseSettings.put("NO_OF_USERS", rb.getString("adssp.tab.license.text.unlimited_license"));
				}
			}
		} catch (ADSSPException ae) {
			// On the enterprise refusal nothing was fetched, so the response is just {"eSTATUS":
			// key}.
			licenseSettings.put("eSTATUS", ae.getMessage());
			LOGGER.log(Level.SEVERE, "AD360License Applied already :: " + rb.getString(ae.getMessage()), ae);
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.log(Level.WARNING, "Exception while loading upgrade license page ", ex);
		}

		CommonUtil.setResponseJSON(response, licenseSettings.toString());
	}

	/**
	 * Stores the uploaded file, applies it directly or as an AD360 bundle, and reports the result
	 * as plain text.
	 */
	public void upgradeLicense(HttpServletRequest request, HttpServletResponse response) {

		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject status = new JSONObject();
		String upgradeStatus = null;

		try {
			if (LicenseManager.isEnterprise()) {
				throw new ADSSPException("adssp.login.common.error.permission_denied");
			}
			// Here eSTATUS holds already-translated text rather than a resource key.
			if (!(ClusterUtil.isFileUpdateAllowed())) {
				status.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.file_update_not_allowed"));
				com.calvodex.adssp.server.util.CommonUtil.setResponsePlainText(request, response, status);
				return;
			}

			String licensePath = null;
			File file = ClientUtil.getFileFromRequest(request, "UPLOADED_FILE");

			String fileName = null;
			if (file != null) {
				fileName = file.getName();
			}
			
			// With no uploaded file, upgradeStatus stays null and becomes the contact_sales key
			// below.
			if(fileName != null) {
				try {
					licensePath = LicenseUtil.storeFile(fileName, file);
				} catch (Exception e) {
					upgradeStatus = "adssp.tabcomponents.license.permission_denied_store_file";
					status.put("eSTATUS", upgradeStatus);
					LOGGER.log(Level.WARNING, "Exception while storing the license file ", e);
				}
				
				// Read before the new license is applied, then handed to handleParentAppLicense on
				// success.
				JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
				upgradeStatus = LicenseUtil.upgradeLicense(request, licensePath);
				String successStatus = "adssp.tabcomponents.license.upgraded";
				boolean isFreeTool = LicenseManager.getInstance().isFreeTool();
				status.put("IS_FREE_TOOL", isFreeTool);
				// Short-circuit: the AD360 path runs only when the direct upgrade did not return
				// the success key. A null return from upgradeAD360License never equals
				// successStatus, so it counts as failure.
				if(!(upgradeStatus.equals(successStatus)) && successStatus.equals(upgradeAD360License(request, licensePath))) {
					upgradeStatus = successStatus;
				}
				if(upgradeStatus.equals(successStatus)) {
					LicenseMgr.handleParentAppLicense(licensePath, licenseDetails);
				}
			}

			if (upgradeStatus == null) {
				upgradeStatus = "adssp.tabcomponents.license.contact_sales";
			}
			// On success the current user's tabs are refreshed and forced password resets are
			// handled before reporting sSTATUS.
			if (upgradeStatus.equals("adssp.tabcomponents.license.upgraded")) {
				ADSSPRoleHandler.updateTabsForCurrentUser(request);
				ChangePasswordHandler.handleForceResetPassword();
				status.put("sSTATUS", upgradeStatus);
			} else {
				status.put("eSTATUS", upgradeStatus);
			}
		} catch (ADSSPException ae) {
			status.put("eSTATUS", ae.getMessage());
			LOGGER.log(Level.SEVERE, "AD360License Applied already :: " + rb.getString(ae.getMessage()), ae);
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Exception while upgrading the license file ", ex);
		}

		// Set even after an exception, when it may still be null.
		request.setAttribute("upgradestatus", upgradeStatus);

		com.calvodex.adssp.server.util.CommonUtil.setResponsePlainText(request, response, status);
	}
	
	/**
	 * Reports LicenseComponentUtil's active-user total as NUMBER_OF_ACTIVE_USERS, without the
	 * enterprise check.
	 */
	public void getLicenseConsumptionDetails(HttpServletRequest request, HttpServletResponse response) {
		int licenseConsumptionDetails = 0;
		JSONObject responseObj = new JSONObject();
		licenseConsumptionDetails = LicenseComponentUtil.getTotalActiveUsers();
		responseObj.put("NUMBER_OF_ACTIVE_USERS", licenseConsumptionDetails);
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	/**
	 * Returns null when the file has no ADSelfService Plus component or when any step throws.
	 * Otherwise it returns whatever LicenseUtil.upgradeLicense reports for the extracted component
	 * license.
	 */
	public static String upgradeAD360License(HttpServletRequest request, String licensePath) {
		String upgradeStatus = null;
		try {
			LicenseXMLParser xmlParser = new LicenseXMLParser(licensePath);
			if(xmlParser.isComponentPresent("CalvoDex ADSelfService Plus")) {
				LOGGER.log(Level.INFO, "AD360 License : ADSSP License is available! Going to upgrade ADSSP");
				String adsspLicense = xmlParser.getComponentLicense("CalvoDex ADSelfService Plus");
				com.calvodex.ads.fw.license.LicenseManager licenseManager = new com.calvodex.ads.fw.license.LicenseManager("CalvoDex ADSelfService Plus", adsspLicense);
				// The component license goes through the framework LicenseManager, whose file
				// location is what LicenseUtil applies.
				upgradeStatus = LicenseUtil.upgradeLicense(request, licenseManager.getLicenseFileLocation());
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while upgrading the AD360 license");
		}
		return upgradeStatus;
	}

	/**
	 * Any value of show other than case-insensitive "true", including a missing one, turns
	 * features off.
	 */
	public void changeFeaturesStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject status = new JSONObject();
		try {
			if (LicenseManager.isEnterprise()) {
				throw new ADSSPException("adssp.login.common.error.permission_denied");
			}
			String show = request.getParameter("show");
			if (show != null && show.equalsIgnoreCase("true")) {
				LicenseUtil.changeFeaturesStatus("true");
			} else {
				LicenseUtil.changeFeaturesStatus("false");
			}

			HttpSession session = request.getSession();
			Hashtable aaaDetails = (Hashtable) session.getAttribute("ADMP_AAA_DETAILS");
			JSONArray availableTabs = (JSONArray) aaaDetails.get("AVAILABLE_TABS");
			// Tabs are recomputed for the session's login, policy and roles only when the session
			// already lists some. A missing ADMP_AAA_DETAILS throws into the generic catch,
			// leaving the response {}.
			if (availableTabs != null && availableTabs.length() > 0) {
				Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				Long policyId = (Long) session.getAttribute("POLICY_ID");
				ArrayList adsspRoles = (ArrayList) session.getAttribute("ROLES");
				aaaDetails.put("AVAILABLE_TABS", ADSSPRoleHandler.getTabsForRole(loginId, policyId, adsspRoles));
				// The menu list is removed together with the tab refresh so the old one is not
				// kept beside the new tabs.
				aaaDetails.remove("AVAILABLE_LHS_MENUS");
				session.setAttribute("ADMP_AAA_DETAILS", aaaDetails);
			}
		} catch (ADSSPException ae) {
			status.put("eSTATUS", ae.getMessage());
			LOGGER.log(Level.SEVERE, "AD360License Applied already :: " + rb.getString(ae.getMessage()), ae);
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.log(Level.WARNING, "Exception while changing all features status ", ex);
		}

		CommonUtil.setResponseJSON(response, status.toString());
	}

	/**
	 * Records the admin's response to the registration prompt.
	 */
	public void registerAdmin(HttpServletRequest request, HttpServletResponse response) {

		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject status = new JSONObject();
		try {
			if (LicenseManager.isEnterprise()) {
				throw new ADSSPException("adssp.login.common.error.permission_denied");
			}
			String choice = request.getParameter("choice");
			String mail;
			// register stores the email, marks both flags deny and uploads tracking data. deny
			// only sets both flags. later stores the current epoch milliseconds in
			// NOTIFY_ADMIN_REG with status "later". Any other or missing choice writes nothing and
			// returns {}.
			if (choice != null && choice.equalsIgnoreCase("register")) {
				mail = request.getParameter("email");
				ADSSPPersUtil.updateSyMParameter(NOTIFY_ADMIN_REG, "deny");
				ADSSPPersUtil.updateSyMParameter(NOTIFY_REG_STATUS, "deny");
				ADSSPPersUtil.updateSyMParameter(ADMIN_MAIL, mail);
				METrackScheduler track = new METrackScheduler();
				track.uploadData();
			} else if (choice != null && choice.equalsIgnoreCase("deny")) {
				ADSSPPersUtil.updateSyMParameter(NOTIFY_ADMIN_REG, "deny");
				ADSSPPersUtil.updateSyMParameter(NOTIFY_REG_STATUS, "deny");
			} else if (choice != null && choice.equalsIgnoreCase("later")) {
				ADSSPPersUtil.updateSyMParameter(NOTIFY_ADMIN_REG, String.valueOf(System.currentTimeMillis()));
				ADSSPPersUtil.updateSyMParameter(NOTIFY_REG_STATUS, "later");
			}
		} catch (ADSSPException ae) {
			status.put("eSTATUS", ae.getMessage());
			LOGGER.log(Level.SEVERE, "AD360License Applied already :: " + rb.getString(ae.getMessage()), ae);
		} catch (Exception e) {
			// Other failures are only printed, and the response is still the empty status object.
			e.printStackTrace();
		}

		CommonUtil.setResponseJSON(response, status.toString());
	}

}
