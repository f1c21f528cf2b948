/*
 * Reads and writes password and lockout settings held in persistence rows: the "Normal" row of
 * AaaPasswordRule, the "Lock_Out_Profile" rows of AaaPasswordProfile and AaaAccAdminProfile, and
 * the ADSPasswordPolicyConfiguration row picked by a configured policy name. The getters copy
 * selected columns into a JSONObject, which stays empty when no row matches or the lookup throws.
 * setPasswordPolicy branches on "isPasswordPolicy" to either the rule, history and ADS writers or
 * the lockout writers. getErrorMessage turns known validation messages into localized text and
 * fills its {0} placeholder from the current rule or profile.
 */
package com.calvodex.dsp.framework.component.technician;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordPolicyManager {

	private static volatile PasswordPolicyManager instance = null;
	private static Logger logger = Logger.getLogger(PasswordPolicyManager.class.getName());

	/**
	 * Double-checked lazy creation; the volatile field keeps another thread from seeing a partly
	 * built instance.
	 */
	public static PasswordPolicyManager getInstance() {
		if (instance == null) {
			synchronized (PasswordPolicyManager.class) {
				if (instance == null) {
					instance = new PasswordPolicyManager();
				}
			}
		}
		return instance;
	}

	/**
	 * The keys written here are the ones getErrorMessage reads, so renaming a key changes which
	 * fallback value it shows.
	 */
	public JSONObject getPassRuleObj() {
		JSONObject passRuleObj = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), "Normal", QueryConstants.EQUAL);
			DataObject d = CommonUtil.getPersistence().get("AaaPasswordRule", crit);
			// Only the first matching row is read; any other rows with the same name are ignored.
			if (!d.isEmpty()) {
				Row r = d.getFirstRow("AaaPasswordRule");
				passRuleObj.put("minPassLength", r.get("MIN_LENGTH"));
				passRuleObj.put("maxPassLength", r.get("MAX_LENGTH"));
				passRuleObj.put("reqdMixedCase", r.get("REQ_MIXEDCASE"));
				passRuleObj.put("numSplChar", r.get("NUMOF_SPLCHAR"));
				passRuleObj.put("beginwith_letter", r.get("BEGINWITH_LETTER"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return passRuleObj;
	}

	/**
	 * History count and lockout duration come from the same Lock_Out_Profile row, and the lockout
	 * duration is held in the UPDATE_INTERVAL column.
	 */
	public JSONObject getPassProfileObj() {
		JSONObject passProfileObj = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), "Lock_Out_Profile", QueryConstants.EQUAL);
			DataObject d = CommonUtil.getPersistence().get("AaaPasswordProfile", crit);
			if (!d.isEmpty()) {
				Row r = d.getFirstRow("AaaPasswordProfile");
				passProfileObj.put("historyCount", r.get("NUMOF_OLDPASSWD"));
				passProfileObj.put("lockoutDuration", r.get("UPDATE_INTERVAL"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return passProfileObj;
	}

	/**
	 * setPasswordPolicy stores -1 in this column when lockout is turned off, so callers can read
	 * -1 back here.
	 */
	public JSONObject getAccAdminProfileObj() {
		JSONObject passProfileObj = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaAccAdminProfile", "NAME"), "Lock_Out_Profile", QueryConstants.EQUAL);
			DataObject d = CommonUtil.getPersistence().get("AaaAccAdminProfile", crit);
			if (!d.isEmpty()) {
				Row r = d.getFirstRow("AaaAccAdminProfile");
				passProfileObj.put("loginAttemptCount", r.get("ALLOWED_BADLOGIN"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return passProfileObj;
	}

	/**
	 * Complexity becomes one required special, lowercase and uppercase character each, or zero of
	 * each. Only DataAccessException is caught, so other exceptions reach setPasswordPolicy.
	 */
	public void setADSPasswordPolicy(int minLength, Boolean isComplex) {
		try {
			int complexity = isComplex? 1 : 0;
			// The row to update is the one whose name matches the value returned for the
			// PASSWORD_POLICY_NAME parameter.
			String passwordPolicyName = ForcePasswordResetUtil.getResetPasswordParamValue("PASSWORD_POLICY_NAME", "DEFAULT_PASSWORD_POLICY");
			Criteria criteria = new Criteria(new Column("ADSPasswordPolicyConfiguration", "PASSWORD_POLICY_NAME"), passwordPolicyName, QueryConstants.EQUAL);
			DataObject DO = CommonUtil.getPersistence().get("ADSPasswordPolicyConfiguration", criteria);
			Row row = DO.getFirstRow("ADSPasswordPolicyConfiguration");
			row.set("MIN_LENGTH", minLength);
			row.set("SPL_CHAR_COUNT", complexity);
			row.set("LOWERCASE_COUNT", complexity);
			row.set("UPPERCASE_COUNT", complexity);
			DO.updateRow(row);
			CommonUtil.getPersistence().update(DO);
		}
		catch(DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects minPassLength, complexity and passHistoryCount when isPasswordPolicy is true,
	 * otherwise lockout, plus loginAttemptCount and lockoutDuration when lockout is true. A
	 * missing key makes org.json throw. Each setter saves its own update, so a failure partway
	 * leaves the earlier writes in place.
	 */
	public void setPasswordPolicy(JSONObject passwordPolicy) throws Exception{
		boolean isPasswordPolicy = passwordPolicy.getBoolean("isPasswordPolicy");
		if(isPasswordPolicy) {
			int minLength = passwordPolicy.getInt("minPassLength");
			Boolean isComplex = passwordPolicy.getBoolean("complexity");
			setPassRuleObj(minLength, isComplex);

			int historyCount = passwordPolicy.getInt("passHistoryCount");
			setPasswordHistoryCount(historyCount);

			// The ADS policy gets the same length and complexity, so it matches the rule written
			// above.
			setADSPasswordPolicy(minLength, isComplex);
		}
		else {
			Boolean lockout = passwordPolicy.getBoolean("lockout");
			// 30 is the duration saved when lockout is off; in that case the bad-login count is
			// set to -1.
			int lockoutPeriod = 30;
			if(lockout) {
				int badLoginAllowed = passwordPolicy.getInt("loginAttemptCount");
				lockoutPeriod = passwordPolicy.getInt("lockoutDuration");
				setAccAdminProfileObj(badLoginAllowed);
			}
			else {
				setAccAdminProfileObj(-1);
			}
			setAccountLockoutDuration(lockoutPeriod);
		}
	}

	/**
	 * Nothing is written when the Normal rule is absent.
	 */
	private void setPassRuleObj(int minLength, Boolean isComplex) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), "Normal", QueryConstants.EQUAL);
		DataObject d = CommonUtil.getPersistence().get("AaaPasswordRule", crit);
		if (!d.isEmpty()) {
			Row r = d.getFirstRow("AaaPasswordRule");
			r.set("MIN_LENGTH", minLength);
			// MAX_LENGTH is raised only when it would fall below the new minimum. For example, max
			// 10 with min 12 becomes 27, while max 20 with min 12 is left alone.
			if ((int) r.get("MAX_LENGTH") < minLength) {
				r.set("MAX_LENGTH", minLength + 15);
			}
			if (isComplex) {
				r.set("NUMOF_SPLCHAR", 1);
				r.set("REQ_MIXEDCASE", true);
			}
			else {
				r.set("NUMOF_SPLCHAR", 0);
				r.set("REQ_MIXEDCASE", false);
			}			
			d.updateRow(r);
			CommonUtil.getPersistence().update(d);
		}
	}

	/**
	 * This re-reads the profile row, so history count and lockout duration are saved in two
	 * separate updates.
	 */
	private void setPasswordHistoryCount(int historyCount) throws Exception{
		Criteria crit = new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), "Lock_Out_Profile", QueryConstants.EQUAL);
		DataObject d = CommonUtil.getPersistence().get("AaaPasswordProfile", crit);
		if (!d.isEmpty()) {
			Row r = d.getFirstRow("AaaPasswordProfile");
			r.set("NUMOF_OLDPASSWD", historyCount);
			d.updateRow(r);
			CommonUtil.getPersistence().update(d);
		}
	}

	private void setAccountLockoutDuration(int lockoutDuration) throws Exception{
		Criteria crit = new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), "Lock_Out_Profile", QueryConstants.EQUAL);
		DataObject d = CommonUtil.getPersistence().get("AaaPasswordProfile", crit);
		if (!d.isEmpty()) {
			Row r = d.getFirstRow("AaaPasswordProfile");
			r.set("UPDATE_INTERVAL", lockoutDuration);
			d.updateRow(r);
			CommonUtil.getPersistence().update(d);
		}
	}

	private void setAccAdminProfileObj(int badLoginAllowed) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("AaaAccAdminProfile", "NAME"), "Lock_Out_Profile", QueryConstants.EQUAL);
		DataObject d = CommonUtil.getPersistence().get("AaaAccAdminProfile", crit);
		if (!d.isEmpty()) {
			Row r = d.getFirstRow("AaaAccAdminProfile");
			r.set("ALLOWED_BADLOGIN", badLoginAllowed);
			d.updateRow(r);
			CommonUtil.getPersistence().update(d);
		}
	}

	/**
	 * A null message and any message matching none of the branches are returned unchanged. Each
	 * matching branch queries persistence again for the current value.
	 */
	public static String getErrorMessage(String errorMessage) {
		String i18nMessage = errorMessage;
		if(errorMessage == null) {
			return i18nMessage;
		}
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		if (errorMessage.contains("Length of the new password is smaller than expected")) {
			JSONObject passPolicyObj = PasswordPolicyManager.getInstance().getPassRuleObj();
			i18nMessage = rb.getString("dsp.technician.password.length_error");
			// The value here is the minimum length, with 5 used when the rule has none. For
			// example, a rule minimum of 8 turns "{0}" in the localized text into "8".
			Integer maxLength = passPolicyObj.has("minPassLength") ? (Integer) passPolicyObj.get("minPassLength") : 5;
			i18nMessage = i18nMessage.replace("{0}", maxLength.toString());
		}
		else if (errorMessage.startsWith("password should at least") && errorMessage.endsWith("special characters")) {
			JSONObject passPolicyObj = PasswordPolicyManager.getInstance().getPassRuleObj();
			i18nMessage = rb.getString("dsp.technician.password.special_character_error");
			// The count of special characters is used, with 1 when the rule has none.
			Integer specialChar = passPolicyObj.has("numSplChar") ? (Integer) passPolicyObj.get("numSplChar") : 1;
			i18nMessage = i18nMessage.replace("{0}", specialChar.toString());
		}
		else if (errorMessage.startsWith("password should have both upper and lower case letters")) {
			i18nMessage = rb.getString("dsp.technician.password.upper_lower_character_error");
		}
		else if(errorMessage.equals("00050000")) {
			JSONObject passPolicyObj = PasswordPolicyManager.getInstance().getPassProfileObj();
			i18nMessage = rb.getString("dsp.technician.password.old_password_match_error");
			Integer historyCount = passPolicyObj.has("historyCount") ? (Integer) passPolicyObj.get("historyCount") : 0;
			i18nMessage = i18nMessage.replace("{0}", historyCount.toString());
		}
		return i18nMessage;
	}

}
