/*
 * Gates login on an image captcha, combining a system parameter, a stored logon-captcha settings
 * row and a per-session "showCaptcha" flag. The request's captcha answer is compared with an
 * expected value kept in the session. Per-user failure counts and the time of the last failure are
 * kept in a table keyed by login name and domain. updateLoginStatus records each login result and
 * sets the session flag, and verifyCaptchaOnLogin reads that flag and the stored count on the next
 * attempt to decide whether a captcha answer must be checked.
 */
package com.calvodex.adssp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.mobile.MobileUtil;

import java.sql.Timestamp;
import java.util.Date;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Captcha utility
 *
 */
public class CaptchaUtil {

	/**
	 * Session attribute holding the expected captcha text; validateCaptcha reads it and removes
	 * it.
	 */
	public static final String SIMPLE_CAPCHA_SESSION_KEY = "SIMPLE_CAPCHA_SESSION_KEY";
	
	public static void verifyCaptchaOnLogin(String loginName, String domainName, HttpServletRequest request) throws LoginException {
		JSONObject LogonCaptchaSettings = getLogonCaptchaSettings();
		String showCap = ADSSPPersUtil.getSyMParameter("SHOW_CAPTCHA_LOGIN_PAGE");
		HttpSession session = request.getSession();
		String showCaptcha = (String)session.getAttribute("showCaptcha");
		// Normalise both flags to "true" or "false" so the later equals checks never see null.
		showCaptcha = (showCaptcha == null || !(showCaptcha.equals("true"))) ? "false" : "true";
		showCap = (showCap == null || !(showCap.equals("true"))) ? "false" : "true";
		String pssOperation = ((String) session.getAttribute("PSS_OPERATION"));
		boolean isUMCP = (pssOperation != null && pssOperation.equalsIgnoreCase("umcp"));
		request.getParameter("EXCLUDE_CAPTCHA");
		// Captcha checks are skipped for the "umcp" operation and for native-app calls to the REST
		// API.
		boolean chkCaptcha = !(isUMCP || (MobileUtil.isNativeApp(request) && request.getRequestURI().contains("/RestAPI/")));
		String queryStr = request.getQueryString();
		if(queryStr != null && queryStr.indexOf("EXCLUDE_CAPTCHA") != -1){
			chkCaptcha = true;
		}
		boolean isPSSPurchased = LicenseUtil.isPSSModulePurchased();
		boolean isFreeTool = LicenseManager.getInstance().isFreeTool();
		// Checks apply only when the product is not the free tool, or when the PSS module is
		// purchased.
		if(chkCaptcha && (!isFreeTool || isPSSPurchased)){		
			try {
				// A captcha is needed on every login when the system parameter is on but the
				// stored logon-captcha setting is off, or when an earlier failure flagged the
				// session; the answer is then checked at once.
				if((showCap.equals("true") && !LogonCaptchaSettings.getBoolean("IS_ENABLED")) || showCaptcha.equals("true")){
					if(!validateCaptcha(request)){
						throw new LoginException("adssp.reset_unlock.accounts.captcha.enter_img_text");
					}else{
						return;
					}
				}else if(domainName == null){
					return;
				}else if(showCap.equals("true") && LogonCaptchaSettings.getBoolean("IS_ENABLED")){
					JSONObject UserBadLoginStatus = getUserBadLoginStatus(loginName, domainName);
					if(UserBadLoginStatus.length() != 0){
						long curTime = System.currentTimeMillis();
						// The count is compared with the limit, and the window is TIME_TO_RESET
						// minutes converted to milliseconds. For example, a limit of 3, a count of
						// 3 and a reset time of 10 minutes with the last failure 4 minutes ago
						// means both checks hold, so the captcha is demanded.
						boolean badLoginAtmptsCheck = UserBadLoginStatus.getInt("NUM_OF_BAD_LOGIN") >= LogonCaptchaSettings.getInt("MAX_INVALID_LOGIN");
						boolean resetTimeCheck = curTime < (((Timestamp)UserBadLoginStatus.get("LAST_BAD_LOGIN_TIME")).getTime() + LogonCaptchaSettings.getInt("TIME_TO_RESET") * 60 * 1000);
						if(badLoginAtmptsCheck && resetTimeCheck) { 
								session.setAttribute("showCaptcha", "true");
								throw new LoginException("adssp.account.login.captcha.enter_img_text");
						}
					}					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Compares the submitted DIGEST parameter with the stored text, ignoring case. The stored
	 * value is removed before the comparison, so each expected value can be used for at most one
	 * attempt. A missing value on either side fails.
	 */
	public static boolean validateCaptcha(HttpServletRequest request) {
		String hipId = request.getParameter("DIGEST");
		String hip = (String)request.getSession().getAttribute(SIMPLE_CAPCHA_SESSION_KEY);
		request.getSession().removeAttribute(SIMPLE_CAPCHA_SESSION_KEY);
		if(hipId == null || hip == null || !hip.equalsIgnoreCase(hipId)){
			return false;
		}
		return true;
	}	
	
	/**
	 * Returns NUM_OF_BAD_LOGIN and LAST_BAD_LOGIN_TIME for the user, or an empty object when no
	 * row matches or the query fails; callers test length() to tell these cases apart.
	 */
	private static JSONObject getUserBadLoginStatus(String loginName, String domainName){
		JSONObject info = new JSONObject();
		String tableName = "SSPUsersBadLoginStatus";
		try {
			Criteria criteria = new Criteria(Column.getColumn(tableName, "LOGIN_NAME"), loginName, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			DataObject object = CommonUtil.getPersistence().get(tableName,criteria);
			if(!object.isEmpty()){
				Row r = object.getRow(tableName);
				info.put("NUM_OF_BAD_LOGIN", r.get("NUM_OF_BAD_LOGIN"));
				info.put("LAST_BAD_LOGIN_TIME", r.get("LAST_BAD_LOGIN_TIME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Inserts a row for the user when none exists, otherwise overwrites the count and time on the
	 * first matching row. Errors are printed, not rethrown.
	 */
	private static void updateUserBadLoginStatus(String loginName, String domainName, int attempts, Timestamp time){
		String tableName = "SSPUsersBadLoginStatus";
		try {
			Criteria criteria = new Criteria(Column.getColumn(tableName, "LOGIN_NAME"), loginName, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			DataObject object = CommonUtil.getPersistence().get(tableName,criteria);
			if(object.isEmpty()){
				Row r = new Row(tableName);
				r.set("LOGIN_NAME", loginName);
				r.set("DOMAIN_NAME", domainName);
				r.set("NUM_OF_BAD_LOGIN", attempts);
				r.set("LAST_BAD_LOGIN_TIME", time);
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				dataObject.addRow(r);
				CommonUtil.getPersistence().add(dataObject);
			}else{
				Row r = object.getFirstRow(tableName);
				r.set("NUM_OF_BAD_LOGIN", attempts);
				r.set("LAST_BAD_LOGIN_TIME", time);
				object.updateRow(r);
				CommonUtil.getPersistence().update(object);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads IS_ENABLED, MAX_INVALID_LOGIN and TIME_TO_RESET from the settings table without filter
	 * criteria; on failure it returns whatever keys were put before the error.
	 */
	public static JSONObject getLogonCaptchaSettings(){
		JSONObject captchaSettings = new JSONObject();
		String tableName = "SSPLogonCaptchaSettings";
		try {
			Criteria criteria = null;
			DataObject object = CommonUtil.getPersistence().get(tableName,criteria);
			Row r = object.getRow(tableName);
			captchaSettings.put("IS_ENABLED", r.get("IS_ENABLED"));
			captchaSettings.put("MAX_INVALID_LOGIN", r.get("MAX_INVALID_LOGIN"));
			captchaSettings.put("TIME_TO_RESET", r.get("TIME_TO_RESET"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return captchaSettings;
	}
	
	/**
	 * Overwrites the three settings on the row that getLogonCaptchaSettings reads.
	 */
	public static void updateLogonCaptchaSettings(boolean isEnabled, int maxAttempts, int timeToReset){
		String tableName = "SSPLogonCaptchaSettings";
		try {
			Criteria criteria = null;
			DataObject object = CommonUtil.getPersistence().get(tableName,criteria);
			Row r = object.getRow(tableName);
			r.set("IS_ENABLED", isEnabled);
			r.set("MAX_INVALID_LOGIN", maxAttempts);
			r.set("TIME_TO_RESET", timeToReset);
			object.updateRow(r);
			CommonUtil.getPersistence().update(object);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same condition as the first branch of verifyCaptchaOnLogin, so it tells whether the
	 * login page must show a captcha.
	 */
	public static boolean isCaptchaEnabled(HttpSession session) {
		String tableName = "SSPLogonCaptchaSettings";
		String showCap = ADSSPPersUtil.getSyMParameter("SHOW_CAPTCHA_LOGIN_PAGE");
		String showCaptcha = (String)session.getAttribute("showCaptcha");
		boolean customCaptcha = false;
		try {
			Criteria criteria = null;
			DataObject object = CommonUtil.getPersistence().get(tableName,criteria);
			Row r = object.getRow(tableName);
			// If the lookup fails or IS_ENABLED is null, customCaptcha stays false, and the
			// captcha then shows whenever the system parameter is "true".
			customCaptcha = (Boolean)r.get("IS_ENABLED");
		} catch(Exception e){
			e.printStackTrace();
		}
		customCaptcha = ((showCap != null && showCap.equals("true")) && (!customCaptcha || (showCaptcha != null && showCaptcha.equals("true"))));
		return customCaptcha;
	}

	/**
	 * Call after each login attempt with "success" or any other status, so the next
	 * verifyCaptchaOnLogin sees the updated count and session flag.
	 */
	public static void updateLoginStatus(String loginName, String domainName, HttpServletRequest request, String loginStatus) {
		HttpSession session = request.getSession();
		JSONObject LogonCaptchaSettings = getLogonCaptchaSettings();
		String showCap = ADSSPPersUtil.getSyMParameter("SHOW_CAPTCHA_LOGIN_PAGE");
		try{
			String queryStr = request.getQueryString();
			String pssOperation = ((String) session.getAttribute("PSS_OPERATION"));
			boolean isUMCP = (pssOperation != null && pssOperation.equalsIgnoreCase("umcp"));
			request.getParameter("EXCLUDE_CAPTCHA");
			boolean chkCaptcha = !(isUMCP || (MobileUtil.isNativeApp(request) && request.getRequestURI().contains("/RestAPI/")));
			if(chkCaptcha || (queryStr != null && queryStr.indexOf("EXCLUDE_CAPTCHA") != -1)){
				// Any non-null parameter value other than "false" counts as on here.
				if(showCap != null && !showCap.equals("false") && LogonCaptchaSettings.getBoolean("IS_ENABLED")){
					JSONObject UserBadLoginStatus = getUserBadLoginStatus(loginName, domainName);
					if(loginStatus.equals("success")){
						if(UserBadLoginStatus.length() != 0){
							// A success resets the count to 0 but keeps the last failure time.
							updateUserBadLoginStatus(loginName, domainName, 0, (Timestamp)UserBadLoginStatus.get("LAST_BAD_LOGIN_TIME"));
						}
						session.setAttribute("showCaptcha", "false");
					}else{
						int attempts = 1;
						String showCaptcha = (String)session.getAttribute("showCaptcha");
						Date date = new Date();
						Timestamp timeStamp = new Timestamp(date.getTime());
						// A failure inside the reset window adds one to the stored count;
						// otherwise counting restarts at 1. For example, a count of 2 with the
						// last failure 4 minutes ago and a 10-minute reset gives 3.
						if(UserBadLoginStatus.length() != 0 && timeStamp.getTime() < (((Timestamp)UserBadLoginStatus.get("LAST_BAD_LOGIN_TIME")).getTime() + LogonCaptchaSettings.getInt("TIME_TO_RESET") * 60 * 1000)){
							attempts = UserBadLoginStatus.getInt("NUM_OF_BAD_LOGIN") + 1;
						}
						updateUserBadLoginStatus(loginName, domainName, attempts, timeStamp);
						// Once flagged, the session keeps showing the captcha until a successful
						// login clears it.
						if(attempts >= LogonCaptchaSettings.getInt("MAX_INVALID_LOGIN") || (showCaptcha != null && showCaptcha.equals("true"))){
							session.setAttribute("showCaptcha", "true");
						}else{
							session.setAttribute("showCaptcha", "false");
						}
					}
				}else if(session.getAttribute("showCaptcha") != null){
					session.removeAttribute("showCaptcha");
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
}
