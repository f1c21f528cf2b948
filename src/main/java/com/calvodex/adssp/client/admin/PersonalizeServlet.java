/*
 * Serves a signed-in user's personalization requests: changing the password, reading and saving
 * display settings (locale, date, time, time zone), reading and saving portal rebranding (title,
 * logon buttons, favicon, logo, login background), and restoring defaults. Each public method
 * takes the caller's login id from AuthUtil's credential and writes through PersonalizeHandler,
 * ADSSPPersUtil, ResourceBundleMgr and HtmlUtil. Replies are JSON status objects, with success
 * text under sSTATUS and failure text under eSTATUS. The private validate method checks locale,
 * date, time and time-zone values against server-side lists and throws instead of returning false.
 * A single lazily created instance is shared, and it keeps no per-request state.
 */
package com.calvodex.adssp.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.IAMSecurityException;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.admin.ChangePasswordHandler;
import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CollectionsUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.HtmlUtil;
import com.calvodex.adssp.server.util.ImageUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalizeServlet {
	/**
	 * Volatile so that the double-checked locking in getInstance never lets another thread see a
	 * partly constructed instance.
	 */
	private static volatile PersonalizeServlet instance = null;

	public static PersonalizeServlet getInstance() {
		if (instance == null) {
			// The second null check inside the lock keeps two racing threads from each creating an
			// instance.
			synchronized (PersonalizeServlet.class) {
				if (instance == null) {
					instance = new PersonalizeServlet();
				}
			}
		}
		return instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain the object.
	 */
	private PersonalizeServlet() {
	}

	private static Logger logger = Logger.getLogger(PersonalizeServlet.class.getName());

	public void changePassword(HttpServletRequest request, HttpServletResponse response) throws Exception {

		JSONObject status = new JSONObject();
		// The bundle is resolved from the request before the try block so the catch block can
		// localize its failure text.
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		StringBuffer buf = new StringBuffer();

		try {

			JSONObject requestObject = new JSONObject();
			CommonUtil.parseRequest(request, requestObject);
			// The encrypted password fields are replaced in place with their plain text, so
			// ChangePasswordHandler receives only the decrypted values.
			requestObject.put("OLD_PASSWORD", ClientEncryptionHandler.getPlainText(requestObject.optString("OLD_PASSWORD"), false));
			requestObject.put("NEW_PASSWORD", ClientEncryptionHandler.getPlainText(requestObject.optString("NEW_PASSWORD"), false));
			ChangePasswordHandler.doChangePassword(requestObject, status);
			// doChangePassword reports its own failures by setting eSTATUS on the shared status
			// object; the success text is added only when it did not.
			if (!status.has("eSTATUS")) {
				status.put("sSTATUS", rb.getString("adssp.admin.personalize.change_pwd_success"));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred :: ", e);
			String message = e.getMessage();
			// The exception message is itself looked up as a resource key and appended to the
			// generic failure text, so message "k" yields the failure text, ". ", and
			// rb.getString("k").
			buf.append(rb.getString("adssp.custom.error.text_change_pwd_failed") + ". " + rb.getString(message));
			status.put("eSTATUS", buf);
			logger.log(Level.WARNING, rb.getString("adssp.admin.general.personalize.exception_change_pwd"), e);
		}

		// Reached on both success and failure, so the client always receives a status object.
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, status.toString());
	}

	public void getDisplaySettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			JSONObject personalizeSettings = PersonalizeHandler.getDisplaySettings(loginId);
			// IS_DEFAULT_ADMIN is added to the stored settings before they are returned. On any
			// exception nothing is written to the response; the error is only logged.
			personalizeSettings.put("IS_DEFAULT_ADMIN", ADSSPRoleHandler.isDefaultAdmin(loginId));
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, personalizeSettings.toString());
		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception occurred in getDisplaySettings :: " + e.getMessage(), e);
		}

	}

	public void setDisplaySettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		// The failure text is resolved up front because rb may be replaced with a bundle in a new
		// language later in the method.
		String msg = rb.getString("adssp.config.admin_tools.helpdesk.update_failed");
		try {
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			Properties statusProps = (Properties) request.getAttribute("statusProps");
			// A STATUS_MESSAGE in the statusProps request attribute aborts the update; the generic
			// catch turns the thrown exception into the update-failed reply.
			if (statusProps != null && statusProps.get("STATUS_MESSAGE") != null) {
				throw new IAMSecurityException((String) statusProps.get("STATUS_MESSAGE"));
			}
			// When cluster file updates are not allowed, the method writes its own eSTATUS reply
			// and returns early, skipping the plain-text reply at the end.
			if (!ClusterUtil.isFileUpdateAllowed()) {
				JSONObject resp = new JSONObject().put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.file_update_not_allowed"));
				com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, resp.toString());
				return;
			}
			// Update the password policy edit flag, then drop it from the personal settings
			JSONObject personalizeSettings = new JSONObject(request.getParameter("PERSONALIZE_SETTINGS"));
			// Given a null default, an absent EDIT_PWD_POLICY key leaves the stored flag
			// untouched; a present value is passed on as a string.
			String editPwdPolicy = personalizeSettings.optString("EDIT_PWD_POLICY", null);
			if (editPwdPolicy != null) {
				ADSSPPersUtil.updateSyMParameter("editPwdPolicy", editPwdPolicy);
			}
			// Removed so the flag is neither validated nor saved among the user's personal
			// settings.
			personalizeSettings.remove("EDIT_PWD_POLICY");

			// validate either returns true or throws, so whenever execution gets here the block
			// runs.
			if (validate(personalizeSettings)) {
				PersonalizeHandler.setUserPersonal(loginId, personalizeSettings);

				// LOCALE_ID must be present and numeric. Otherwise getLong throws and the generic
				// catch reports failure, although the personal settings were already saved on the
				// line above.
				Long localeId = personalizeSettings.getLong("LOCALE_ID");
				// Locale id 0 is filled from the browser's request locale: its language and
				// country are stored against id 0 before it is assigned.
				if (localeId.equals(0L)) {
					Locale locale = request.getLocale();
					ResourceBundleMgr.getInstance().updateLocaleDetails(localeId, locale.getLanguage(), locale.getCountry());
				}
				ResourceBundleMgr.getInstance().setUserLocale(loginId, localeId, request);
				// The bundle is reloaded after the locale is assigned, so the success text at the
				// end is in the newly chosen language.
				rb = ResourceBundleMgr.getInstance().getBundle(request);
			}

			JSONObject requestObject = new JSONObject();
			CommonUtil.parseRequest(request, requestObject);
			// The custom date format is recomputed from the login id and every request parameter
			// and cached in the session.
			request.getSession().setAttribute("CUSTOM_DATE_FORMAT", TimeZoneUtil.getCustomDateFormat(loginId, requestObject));
			Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(loginId);
			// A stored id of -1 means no locale is saved for the user; the reply reports it as 0.
			if (localeId.longValue() == -1L) {
				localeId = 0L;
			}
			status.put("SELECTED_LANGUAGE", localeId);

			status.put("sSTATUS", rb.getString("adssp.admin.general.adsearch.update_success"));
		} catch (Exception e) {
			status.put("eSTATUS", msg);
			logger.log(Level.SEVERE, ":: Exception occurred in setDisplaySettings :: " + e.getMessage(), e);
		}
		// Unlike the other handlers, this one replies through the plain-text writer rather than
		// setResponseJSON.
		CommonUtil.setResponsePlainText(request, response, status);
	}

	public void getRebrandingSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			// The bundle is passed so the handler can resolve localized text in the returned
			// settings. On failure nothing is written to the response.
			JSONObject personalizeSettings = PersonalizeHandler.getUserRebrandingSettings(loginId, rb);
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, personalizeSettings.toString());
		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception occurred in getRebrandingSettings :: " + e.getMessage(), e);
		}
	}

	public void setRebrandingSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String msg = rb.getString("adssp.config.admin_tools.helpdesk.update_failed");
		try {
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			Properties statusProps = (Properties) request.getAttribute("statusProps");
			if (statusProps != null && statusProps.get("STATUS_MESSAGE") != null) {
				throw new IAMSecurityException((String) statusProps.get("STATUS_MESSAGE"));
			}
			JSONObject personalizeSettings = new JSONObject(request.getParameter("PERSONALIZE_SETTINGS"));

			// Collects the system-wide values gathered below so they are all written together by
			// one updateSystemUtilityProps call.
			JSONObject systemUtilityProps = new JSONObject();
			// Stay at -1 unless a logo is uploaded and its dimensions are read.
			Integer imageWidth = -1;
			Integer imageHeight = -1;

			String titleMsg = personalizeSettings.optString("TITLE", null);
			// org.json drops a key when given null, so an absent TITLE leaves no TITLE entry in
			// systemUtilityProps.
			systemUtilityProps.put("TITLE", titleMsg);
			HtmlUtil.setTitleOnIndexPage(titleMsg);
			// The title is system-wide, so it is taken out of the per-user settings saved later.
			personalizeSettings.remove("TITLE");

			String logonButtonProperties = personalizeSettings.optString("LOGON_BUTTON_PROPERTIES", null);
			// LOGON_BUTTON_PROPERTIES must be present and hold a JSON array; otherwise parsing
			// throws and the update fails.
			JSONArray logonButtonProps = new JSONArray(logonButtonProperties);
			// The ACTION value of each button is collected into a list and passed to
			// checkForDuplicates before the text keys are altered.
			CollectionsUtil.checkForDuplicates(CollectionsUtil.getJSONObjectValuesAsList(logonButtonProps, "ACTION"));
			logonButtonProperties = PersonalizeHandler.alterTextKeyForLogonButtonProps(logonButtonProps, rb).toString();

			JSONObject homeViewProperties = new JSONObject();
			homeViewProperties.put("LOGON_BUTTON_PROPERTIES", logonButtonProperties);
			// Every rebranding save resets the help card to disabled with its default content key.
			homeViewProperties.put("LOGON_HELP_CARD_PROPERTIES", "{\"IS_HELP_CARD_ENABLED\":\"false\",\"HELP_CARD_CONTENT\":\"adssp.login.help_card_content\"}");
			systemUtilityProps.put("HOME_VIEW_PROPERTIES", homeViewProperties);
			personalizeSettings.remove("LOGON_BUTTON_PROPERTIES");

			// All three uploads are stored in this one images/logos directory under the web
			// application home.
			String directory = FileUtil.WEBAPP_HOME + File.separator + "images" + File.separator + "logos";
			File titleIconFile = ClientUtil.getFileFromRequest(request, "UPLOADED_TITLE_IMAGE");
			String titleIconFileName = null;
			if (titleIconFile != null) {
				titleIconFileName = ClientUtil.getUploadedFileName(request, "UPLOADED_TITLE_IMAGE");
			}
			// The uploaded name is looked up only when a file arrived, so a missing upload leaves
			// the name null and skips storing.
			if (!StringUtil.isEmpty(titleIconFileName)) {
				// The favicon is always saved under the fixed name ADSSPDesktop.ico, whatever the
				// upload was called, so each new upload overwrites the previous one.
				String titlePath = FileUtil.storeFile(titleIconFile, directory, "ADSSPDesktop.ico", FileUtil.WHITE_LISTED_FILE_PATHS.PERSONALIZE_PORTAL);
				PersonalizeHandler.setTitleIcon(titlePath);
				systemUtilityProps.put("FAVICON_PATH", "images/logos/ADSSPDesktop.ico");
			}

			File logoFile = ClientUtil.getFileFromRequest(request, "UPLOADED_FILE");
			String logoUploadFileName = null;
			String logoFileExt = null;
			if (logoFile != null) {
				logoUploadFileName = ClientUtil.getUploadedFileName(request, "UPLOADED_FILE");
				// The extension is lower-cased before the fixed base name is applied, so an upload
				// named Brand.PNG is stored as customLogo.png.
				logoFileExt = FilenameUtils.getExtension(logoUploadFileName).toLowerCase();
				logoUploadFileName = "customLogo." + logoFileExt;
			}
			if (!StringUtil.isEmpty(logoUploadFileName)) {
				FileUtil.storeFile(logoFile, directory, logoUploadFileName, FileUtil.WHITE_LISTED_FILE_PATHS.PERSONALIZE_PORTAL);
				String logoPath = "images" + "/" + "logos" + "/" + logoUploadFileName;
				String imageFilePath = FileUtil.WEBAPP_HOME + File.separator + "images" + File.separator + "logos" + File.separator + logoUploadFileName;
				// The dimensions are read back from the stored file, not from the upload.
				Properties p = ImageUtil.getImageDimension(imageFilePath, 200, 50);
				imageWidth = (Integer) p.get("ImageWidth");
				imageHeight = (Integer) p.get("ImageHeight");
				// A missing width or height marks the request with isError and throws. The generic
				// catch then replies with the plain update-failed text, and the stored file is
				// left in place.
				if (imageWidth == null || imageHeight == null) {
					request.setAttribute("isError", "true");
					throw new Exception(rb.getString("adssp.admin.rebranding.image.error_message"));
				}
				// The same Properties, now also carrying the web-relative logo path, is handed to
				// setLogonOnDULPage.
				p.put("LogoName", logoPath);
				HtmlUtil.setLogonOnDULPage(p);
				
				systemUtilityProps.put("LOGO_PATH", logoPath);
				systemUtilityProps.put("LOGO_WIDTH", imageWidth);
				systemUtilityProps.put("LOGO_HEIGHT", imageHeight);
			}
			
			File loginBgImageFile = ClientUtil.getFileFromRequest(request, "UPLOAD_LOGIN_BG_IMAGE");
			String loginBgImageFileName = null;
			String loginBgImageFileExt = null;
			if (loginBgImageFile != null) {
				loginBgImageFileName = ClientUtil.getUploadedFileName(request, "UPLOAD_LOGIN_BG_IMAGE");
				// Unlike the logo, this extension keeps its case, so Bg.JPG is stored as
				// customLoginBgImage.JPG.
				loginBgImageFileExt = FilenameUtils.getExtension(loginBgImageFileName);
				loginBgImageFileName = "customLoginBgImage." + loginBgImageFileExt;
			}
			if (!StringUtil.isEmpty(loginBgImageFileName)) {
				FileUtil.storeFile(loginBgImageFile, directory, loginBgImageFileName, FileUtil.WHITE_LISTED_FILE_PATHS.PERSONALIZE_PORTAL);
				String loginBgImagePath = "images" + "/" + "logos" + "/" + loginBgImageFileName;
				systemUtilityProps.put("LOGIN_BG_IMAGE_PATH", loginBgImagePath);
			}
			
			// By now TITLE and LOGON_BUTTON_PROPERTIES have been removed, so only the remaining
			// keys are saved as per-user settings.
			PersonalizeHandler.setUserPersonal(loginId, personalizeSettings);
			ADSSPPersUtil.updateSystemUtilityProps(systemUtilityProps, false);
			// The browser-title default is changed only when a non-empty title was sent.
			if (!StringUtil.isEmpty(titleMsg)) {
				com.calvodex.ads.fw.personalize.PersonalizeHandler.updateADSSystemDefaults("BROWSER_TITLE", titleMsg);
			}
			status.put("sSTATUS", rb.getString("adssp.admin.general.adsearch.update_success")); 
		} catch (IAMSecurityException iamEx) {
			// Only this message produces an eSTATUS. With any other message, including the
			// STATUS_MESSAGE one thrown above, the reply is an empty status object and nothing is
			// logged.
			if ("UNMATCHED_FILE_CONTENT_TYPE".equals(iamEx.getMessage())) {
				status.put("eSTATUS", msg + " " + rb.getString("adssp.admin.personalize.file_upload.file_contetn_type_inv"));
			}
		} catch (Exception e) {
			status.put("eSTATUS", msg);
			logger.log(Level.SEVERE, ":: Exception occurred in setRebrandingSettings :: " + e.getMessage(), e);
		}
		CommonUtil.setResponsePlainText(request, response, status);
	}
	
	public void enableDisablePwdPolicy(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject statusJSON = new JSONObject();		
		try{
			// The parameter is passed on exactly as received.
			String editPwdPolicy = request.getParameter("EDIT_PWD_POLICY");
			ADSSPPersUtil.updateSyMParameter("editPwdPolicy", editPwdPolicy);		
			// The success value is a resource key, not resolved text. On failure statusJSON stays
			// empty, but it is still sent.
			statusJSON.put("sSTATUS", "adssp.admin.personalize.pwd_policy_status_changed");
		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception occurred in enableDisablePwdPolicy :: " + e.getMessage(), e);
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response,statusJSON.toString());
	}

	/**
	 * Each of the four checks runs only when its key is present, so a missing key counts as valid.
	 * Any failed check makes the method throw with a resource key as its message rather than
	 * return false.
	 */
	private boolean validate(JSONObject props) throws Exception {

		boolean isValidLocale = true;
		boolean isValidDate = true;
		boolean isValidTime = true;
		boolean isValidTimeZone = true;

		if (props.has("LOCALE_ID")) {
			isValidLocale = false;
			JSONArray langList = PersonalizeHandler.getLocaleDetails();
			// The loop stops at the first entry whose SERVER_VALUE matches.
			for (int i = 0; i < langList.length() && !isValidLocale; i++) {
				JSONObject json = (JSONObject) langList.get(i);
				Long locale = json.optLong("SERVER_VALUE");
				// optLong yields 0 for a missing or non-numeric value, so LOCALE_ID "abc" passes
				// only if some locale has SERVER_VALUE 0.
				if (locale.equals(props.optLong("LOCALE_ID"))) {
					isValidLocale = true;
				}
			}
		}
		if (props.has("DATE_FORMAT")) {
			isValidDate = false;
			JSONArray dates = PersonalizeHandler.getAvailableFormats("SSPDateFormats");
			for (int i = 0; i < dates.length() && !isValidDate; i++) {
				JSONObject json = (JSONObject) dates.get(i);
				String formatStr = json.optString("SERVER_VALUE");
				// The comparison is an exact, case-sensitive string match against the server-side
				// list.
				if (formatStr.equals(props.optString("DATE_FORMAT"))) {
					isValidDate = true;
				}
			}
		}
		if (props.has("TIME_FORMAT")) {
			isValidTime = false;
			JSONArray times = PersonalizeHandler.getAvailableFormats("SSPTimeFormats");
			for (int i = 0; i < times.length() && !isValidTime; i++) {
				JSONObject json = (JSONObject) times.get(i);
				String formatStr = json.optString("SERVER_VALUE");
				if (formatStr.equals(props.optString("TIME_FORMAT"))) {
					isValidTime = true;
				}
			}
		}
		if (props.has("TIME_ZONE")) {
			isValidTimeZone = false;
			List timeZoneList = Arrays.asList(TimeZone.getAvailableIDs());
			// Only Java time-zone IDs pass, and the match is case-sensitive: "Europe/Paris" is
			// accepted, "europe/paris" is not.
			if (timeZoneList.contains(props.optString("TIME_ZONE"))) {
				isValidTimeZone = true;
			}
		}
		if (isValidLocale && isValidDate && isValidTime && isValidTimeZone) {
			return true;
		} else {
			throw new Exception("adssp.common.text.update_failed");
		}
	}

	/*
	 * Clears theme, naming format, time zone and UI css, resets the font to
	 * verdana 10px, takes date and time formats from the default admin and
	 * removes the user's language choice
	 */
	public void restoreDefaults(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			JSONObject defaultSettings = new JSONObject();
			// A missing IS_LANG_MODIFIED parameter parses as false.
			Boolean isLangChanged = Boolean.parseBoolean(request.getParameter("IS_LANG_MODIFIED"));
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

				// The date and time formats are copied from login id 1. If that user has none,
				// optString returns null and org.json drops the key, so defaultSettings then
				// carries no such entry.
				JSONObject defaultAdminSettings = PersonalizeHandler.getUserPersonalizedSettings(1L);
				// JSONObject.NULL keeps the key with an explicit null value, unlike a plain null,
				// which would remove the key.
				defaultSettings.put("THEME_COLOR", JSONObject.NULL);
				defaultSettings.put("NAMING_FORMAT_ID", JSONObject.NULL);
				defaultSettings.put("FLAT_UI_THEME", JSONObject.NULL);
				defaultSettings.put("TIME_ZONE", JSONObject.NULL);
				defaultSettings.put("FLAT_UI_CSS", JSONObject.NULL);
				defaultSettings.put("THEME_FONT_FAMILY", "verdana");
				defaultSettings.put("THEME_FONT_SIZE", "10px");
				defaultSettings.put("DATE_FORMAT", defaultAdminSettings.optString("DATE_FORMAT", null));
				defaultSettings.put("TIME_FORMAT", defaultAdminSettings.optString("TIME_FORMAT", null));
				PersonalizeHandler.setUserPersonal(loginId, defaultSettings);
				
				// The user's locale is deleted before the lookup below, so the lookup falls back
				// to the defaults.
				ResourceBundleMgr.getInstance().deleteUserLocale(loginId);

			Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(loginId);
			// Fallback order is the user's own locale, then login id 1's, then 0. For example,
			// user 5 with no locale while login id 1 has locale 3 gets 3, and gets 0 if login id 1
			// has none either.
			if (localeId.longValue() == -1L && !loginId.equals(1L)) {
				localeId = ResourceBundleMgr.getInstance().getUserLocaleId(1L);
			}
			if (localeId.longValue() == -1L) {
				localeId = 0L;
			}
			Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
			request.getSession().setAttribute("USER_LOCALE", locale);
			JSONObject systemSettings = new JSONObject();
			systemSettings.put("USER_LOCALE", locale);
			// The session's system-settings object is replaced by a new one that holds only
			// USER_LOCALE.
			request.getSession().setAttribute("AAA_SYSTEM_SETTINGS", systemSettings);
			// rb was fetched before the session locale was replaced, so this text uses the bundle
			// resolved at the start of the request.
			String statusText = rb.getString("adssp.common.settings.restored_success");
			if (isLangChanged) {
				statusText = statusText + " " + rb.getString("adssp.personalize.restore_language_text") + " <img src=\"images/circle-dotted-loader.gif\"/>";
			}
			status.put("sSTATUS", statusText);

			status.put("PERSONALIZE_DATA", PersonalizeHandler.getPersonalizeSettings(loginId));
		} catch (Exception e) {
			// The failure value is a resource key, not localized text.
			status.put("eSTATUS", "adssp.common.settings.failed_to_restore");
			logger.log(Level.SEVERE, ":: Exception occurred in restoreDefaults :: " + e.getMessage(), e);
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, status.toString());
	}
	
	
	/*
	 * Only restore default values for Date, Time, Timezone, naming format and language
	 */

	public void restoreDefaultDisplaySettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			JSONObject defaultSettings = new JSONObject();

			defaultSettings.put("TIME_ZONE", JSONObject.NULL);
			// Login id 1 gets fixed naming, date and time values. Every other user has the naming
			// format cleared and copies login id 1's date and time formats.
			if (loginId.longValue() == 1L) {
				defaultSettings.put("NAMING_FORMAT_ID", 1L);
				defaultSettings.put("DATE_FORMAT", "yyyy/MM/dd");
				defaultSettings.put("TIME_FORMAT", "hh:mm a");
			} else {
				JSONObject defaultAdminSettings = PersonalizeHandler.getUserPersonalizedSettings(1L);
				defaultSettings.put("NAMING_FORMAT_ID", JSONObject.NULL);
				defaultSettings.put("DATE_FORMAT", defaultAdminSettings.optString("DATE_FORMAT", null));
				defaultSettings.put("TIME_FORMAT", defaultAdminSettings.optString("TIME_FORMAT", null));
			}
			PersonalizeHandler.setUserPersonal(loginId, defaultSettings);

			// Reset the password policy edit flag for non-domain users
			if (!ADSSPRoleHandler.isDomainUser(loginId)) {
				ADSSPPersUtil.updateSyMParameter("editPwdPolicy", "false");
			}
			
			// Uses the same locale fallback chain as restoreDefaults: the user's own locale, then
			// login id 1's, then 0.
			ResourceBundleMgr.getInstance().deleteUserLocale(loginId);
			Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(loginId);
			if (localeId.longValue() == -1L && !loginId.equals(1L)) {
				localeId = ResourceBundleMgr.getInstance().getUserLocaleId(1L);
			}
			if (localeId.longValue() == -1L) {
				localeId = 0L;
			}
			Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
			request.getSession().setAttribute("USER_LOCALE", locale);
			JSONObject systemSettings = new JSONObject();
			systemSettings.put("USER_LOCALE", locale);
			request.getSession().setAttribute("AAA_SYSTEM_SETTINGS", systemSettings);
			// Unlike restoreDefaults, the bundle is fetched after the session locale is replaced.
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String statusText = rb.getString("adssp.common.settings.restored_success");
			status.put("sSTATUS", statusText);

			// The reply carries the refreshed display settings, the same data getDisplaySettings
			// returns.
			status.put("PERSONALIZE_DATA", PersonalizeHandler.getDisplaySettings(loginId));
		} catch (Exception e) {
			status.put("eSTATUS", "adssp.common.settings.failed_to_restore");
			logger.log(Level.SEVERE, ":: Exception occurred in restoreDefaultDisplaySettings :: " + e.getMessage(), e);
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, status.toString());

	}

	/*
	 * Restores the default theme, logo, title, favicon, logon buttons, help card
	 * and login background image
	 */
	public void restoreDefaultRebrandingSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();

		try {
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			JSONObject defaultSettings = new JSONObject();
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			defaultSettings.put("FLAT_UI_CSS", JSONObject.NULL);
			// Login id 1 gets explicit theme values, while other users have the theme color and
			// theme cleared.
			if (loginId.longValue() == 1L) {

				defaultSettings.put("THEME_COLOR", "424f56");
				defaultSettings.put("FLAT_UI_THEME", "darkgray");

			} else {
				defaultSettings.put("THEME_COLOR", JSONObject.NULL);
				defaultSettings.put("FLAT_UI_THEME", JSONObject.NULL);

			}

			PersonalizeHandler.setUserPersonal(loginId, defaultSettings);
			
			JSONObject systemUtilityProps = new JSONObject();
			// This default may be replaced below when rebranding is enabled in the product
			// details.
			systemUtilityProps.put("LOGO_PATH", "images/ssp-logo-b@2x.png");

			// These dimensions and logo name go to setLogonOnDULPage only; the stored LOGO_WIDTH
			// and LOGO_HEIGHT below use different numbers.
			Properties p = new Properties();
			p.put("ImageWidth", 267);
			p.put("ImageHeight", 51);
			p.put("LogoName", "webclient/images/ssp-login-logo.png");
			HtmlUtil.setLogonOnDULPage(p);
			systemUtilityProps.put("LOGO_WIDTH", 200);
			systemUtilityProps.put("LOGO_HEIGHT", 50);
			// The stored title is the resource key, while the index page receives its text
			// resolved through the current bundle.
			systemUtilityProps.put("TITLE", "adssp.common.text.product_title");
			HtmlUtil.setTitleOnIndexPage(rb.getString("adssp.common.text.product_title"));
			systemUtilityProps.put("FAVICON_PATH", "images/adssp_favicon.ico");
			
			JSONObject homeViewProperties = new JSONObject();
			// Restores the three default logon buttons, each enabled and with its default text
			// key.
			homeViewProperties.put("LOGON_BUTTON_PROPERTIES", "[{\"ACTION\":\"USER_LOGIN\",\"IS_ENABLED\":true,\"TEXT_KEY\":\"adssp.common.text.sign_in\"},{\"ACTION\":\"RESET_PWD\",\"IS_ENABLED\":true,\"TEXT_KEY\":\"adssp.login.common.text.forgot_password\"},{\"ACTION\":\"UNLOCK_ACCOUNT\",\"IS_ENABLED\":true,\"TEXT_KEY\":\"adssp.login.admin_page.self_service_admin_login.unlock_account\"}]");
			homeViewProperties.put("LOGON_HELP_CARD_PROPERTIES", "{\"IS_HELP_CARD_ENABLED\":\"false\",\"HELP_CARD_CONTENT\":\"adssp.login.help_card_content\"}");
			systemUtilityProps.put("HOME_VIEW_PROPERTIES", homeViewProperties);
			systemUtilityProps.put("LOGIN_BG_IMAGE_PATH", "images/ssp-login-page.png");
			
			//Copying Logo to webapps/adssp/images/logos folder when rebranding is enabled
			Properties productDetails = LicenseUtil.getProductDetails();
			// Rebranding counts as on only when the key exists and its value parses as true,
			// ignoring case; the product's default logo is then copied in as customLogo.png.
			if (productDetails.containsKey("product.rebranding_enabled") && Boolean.parseBoolean((String) productDetails.get("product.rebranding_enabled"))) {
				// Both paths are built from the parent of the working directory given by user.dir.
				Path srcPath = Paths.get(System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "OEMRebrand" + File.separator + "Zmonit" + File.separator + "webclient" + File.separator + "images" + File.separator + "ssp-logo-w@2x.png");
				Path destPath = Paths.get(System.getProperty("user.dir") + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator + "images" + File.separator + "logos" + File.separator + "customLogo.png");
				FileUtil.replaceFile(srcPath, destPath, false);
				systemUtilityProps.put("LOGO_PATH", "images/logos/customLogo.png");
			}
			
			// Passes true here, where setRebrandingSettings passes false.
			ADSSPPersUtil.updateSystemUtilityProps(systemUtilityProps, true);
			// The browser title is reset to the resource key itself, not to resolved text.
			com.calvodex.ads.fw.personalize.PersonalizeHandler.updateADSSystemDefaults("BROWSER_TITLE", "adssp.common.text.product_title");
			String statusText = rb.getString("adssp.common.settings.restored_success");

			status.put("sSTATUS", statusText);

			// The reply carries the refreshed rebranding settings for this user.
			status.put("PERSONALIZE_DATA", PersonalizeHandler.getUserRebrandingSettings(loginId, rb));

		} catch (Exception e) {
			status.put("eSTATUS", "adssp.common.settings.failed_to_restore");
			logger.log(Level.SEVERE, ":: Exception occurred in restoreDefaultRebrandingSettings :: " + e.getMessage(), e);
		}

		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, status.toString());

	}

	public void setUserPersonalizeSettings(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		JSONObject statusProps = new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try {
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			// A missing IS_LANG_CHANGED parameter parses as false.
			Boolean isLangChanged = Boolean.parseBoolean(request.getParameter("IS_LANG_CHANGED"));
			JSONObject personalizeSettings = new JSONObject();
			// getParameter returns null for an absent parameter, and org.json then drops the key,
			// so only parameters actually sent reach setUserPersonal.
			personalizeSettings.put("FLAT_UI_THEME", request.getParameter("FLAT_UI_THEME"));
			personalizeSettings.put("THEME_COLOR", request.getParameter("THEME_COLOR"));
			personalizeSettings.put("FLAT_UI_CSS", request.getParameter("FLAT_UI_CSS"));
			personalizeSettings.put("NAMING_FORMAT_ID", request.getParameter("NAMING_FORMAT_ID"));
			// None of these four keys is checked by validate, so this call always returns true.
			if (validate(personalizeSettings)) {
				PersonalizeHandler.setUserPersonal(loginId, personalizeSettings);
				// LOCALE_ID must be present and numeric; otherwise parseLong throws, after the
				// settings above were saved, and the failure key is returned.
				Long localeId = Long.parseLong(request.getParameter("LOCALE_ID"));
				if (localeId.equals(0L)) {
					Locale locale = request.getLocale();
					ResourceBundleMgr.getInstance().updateLocaleDetails(localeId, locale.getLanguage(), locale.getCountry());
				}
				ResourceBundleMgr.getInstance().setUserLocale(loginId, localeId, request);
				rb = ResourceBundleMgr.getInstance().getBundle(request);
			}
			String statusText = rb.getString("adssp.admin.general.adsearch.update_success");
			if (isLangChanged) {
				statusText = statusText + " " + rb.getString("adssp.personalize.change_language_text") + " <img src=\"images/circle-dotted-loader.gif\"/>";
			}
			statusProps.put("sSTATUS", statusText);
			statusProps.put("PERSONALIZE_DATA", PersonalizeHandler.getUserPersonalizedSettings(loginId));
		} catch (Exception e) {
			// Reuses the restore-failure key for a failed save.
			statusProps.put("eSTATUS", "adssp.common.settings.failed_to_restore");
			logger.log(Level.SEVERE, ":: Exception occurred in setUserPersonalizeSettings :: " + e.getMessage(), e);
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, statusProps.toString());
	}
}
