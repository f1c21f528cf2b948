/*
 * Evaluates each best-practice check as a static boolean method. The checks read persisted
 * settings tables, product parameters, password policy objects, system properties, environment
 * variables or a configuration file. Each check catches exceptions from its lookup, logs them at
 * INFO and returns false, so a check that cannot be evaluated reads the same as one that is not
 * met. The method names match those stored in BpEnum.
 */
package com.calvodex.dsp.framework.component.bestpractices;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.startup.util.StartupUtil;
import com.calvodex.dsp.framework.component.technician.PasswordPolicyManager;
import com.calvodex.dsp.framework.utils.BackupTableUtil;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BpManager {

	protected static Logger logger = Logger.getLogger("com.adventnet");

	public static boolean isMailServerEnabled() throws Exception {

		boolean result = Boolean.FALSE;
		try {

			// Mail counts as configured when the ADSMailSettings table holds any row; no criteria
			// are applied.
			DataObject dobj = CommonUtil.getPersistence().get("ADSMailSettings", (Criteria) null);
			if (!dobj.isEmpty()) {
				result = Boolean.TRUE;
			} else {
				result = Boolean.FALSE;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while collecting Data From isMailServerEnabled Call ", e);
		}

		return result;
	}

	public static boolean isNotificationEnabled() throws Exception {
		boolean result = Boolean.FALSE;
		try {

			// Selects rows whose MAIL_TO column is compared against an empty string under
			// comparison code 1; the check passes when at least one such row exists.
			Criteria criteria = new Criteria(Column.getColumn("DSPNOTIFICATIONMAILDETAILS", "MAIL_TO"), "", 1);
			DataObject dobj = CommonUtil.getPersistence().get("DSPNOTIFICATIONMAILDETAILS", criteria);
			if (!dobj.isEmpty()) {
				result = Boolean.TRUE;
			} else {
				result = Boolean.FALSE;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while collecting Data From isNotificationEnabled Call ", e);
		}

		return result;
	}

	public static boolean isHttpsEnabled() throws Exception {
		boolean result = Boolean.FALSE;
		try {

			// Boolean.parseBoolean turns a missing parameter, or any text other than a
			// case-insensitive true, into false.
			result = Boolean.parseBoolean(FAPPersUtil.getSyMParameter("SSL"));

		} catch (Exception e) {
			logger.log(Level.INFO, "Error while collecting Data From isHttpsEnabled Call ", e);
		}

		return result;
	}

	public static boolean isTfaEnabled() throws Exception {
		boolean result = Boolean.FALSE;
		try {

			result = ADSTwoFactorHandler.isTwoFactorAuthEnabled();

		} catch (Exception e) {
			logger.log(Level.INFO, "Error while collecting Data From isTfaEnabled Call ", e);
		}

		return result;
	}

	public static boolean isPasswordChanged() throws Exception {
		boolean result = Boolean.FALSE;
		try {

			result = ForcePasswordResetHandler.isDefaultAdminPasswordChanged();

		} catch (Exception e) {
			logger.log(Level.INFO, "Error while collecting Data From isPasswordChanged Call ", e);
		}

		return result;
	}

	public static boolean isArchiveEnabled() throws Exception {
		boolean result = Boolean.FALSE;
		try {
			HashMap backUpDataMap = BackupTableUtil.getBackUpTableSettings();
			// If IS_BACKUP is absent, unboxing the null throws a NullPointerException, which the
			// catch turns into a false result.
			result = (Boolean) backUpDataMap.get("IS_BACKUP");

		} catch (Exception e) {
			logger.log(Level.INFO, "Error while collecting Data From isArchiveEnabled Call ", e);
		}

		return result;
	}

	public static boolean isPasswordPolicyEnabled() throws Exception {
		boolean result = Boolean.FALSE;
		try {

			JSONObject passRuleObj = PasswordPolicyManager.getInstance().getPassRuleObj();
			// Both rules are required: mixed case must be demanded and at least one special
			// character required. For example, reqdMixedCase true with numSplChar 0 gives false.
			result = passRuleObj.getBoolean("reqdMixedCase") && passRuleObj.getInt("numSplChar") > 0;
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while collecting Data From isPasswordPolicyEnabled Call ", e);
		}

		return result;
	}

	public static boolean isAccountLockoutPolicyEnabled() throws Exception {
		boolean result = Boolean.FALSE;
		try {

			JSONObject accAdminProfileObj = PasswordPolicyManager.getInstance().getAccAdminProfileObj();
			// Any positive login attempt limit counts as a lockout policy; 0 or a negative count
			// gives false.
			result = accAdminProfileObj.getInt("loginAttemptCount") > 0;

		} catch (Exception e) {
			logger.log(Level.INFO, "Error while collecting Data From isAccountLockoutPolicyEnabled Call ", e);
		}

		return result;
	}

	public static boolean isRunAsService() throws Exception {
		boolean result = Boolean.FALSE;
		try {

		if (StartupUtil.isRunningAsService(System.getProperty("product.home"))) {
			result = Boolean.TRUE;
		} else {
			result = Boolean.FALSE;
		}

		} catch (Exception e) {
			logger.log(Level.INFO, "Error while collecting Data From isRunAsService Call ", e);
		}

		return result;
	}

	public static boolean isNonOsDrive() throws Exception {
		boolean result = Boolean.FALSE;
		try {

			// Compares the drive letters of the working directory and the Windows directory,
			// ignoring case. For example, user.dir D:\app against WINDIR C:\Windows compares d
			// with c, so the result is true. Without a WINDIR variable, getenv returns null, the
			// call throws and the result stays false.
			int compare = Character.compare(Character.toLowerCase(System.getProperty("user.dir").charAt(0)),Character.toLowerCase(System.getenv("WINDIR").charAt(0)));
			if (compare != 0) {
				result = Boolean.TRUE;
			} else {
				result = Boolean.FALSE;
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Error while collecting Data From isNonOsDrive Call ", e);
		}

		return result;
	}
	
	public static boolean isExportProtected() throws Exception {
		boolean result = Boolean.FALSE;
		try {

			Criteria criteria = new Criteria(Column.getColumn("DspGDPRPrivacySettings", "EXPORT_PASSWORD"), "", 1);
			DataObject dobj = CommonUtil.getPersistence().get("DspGDPRPrivacySettings", criteria);
			if (!dobj.isEmpty()) {
				result = Boolean.TRUE;
			} else {
				result = Boolean.FALSE;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while collecting Data From isExportProtected Call ", e);
		}

		return result;
	}
	
	public static boolean is64Bit() throws Exception {
		boolean result = Boolean.FALSE;
		String propertyValue = new String();
		// Falls back to server.home when product.home is unset; the configuration file is read
		// from its conf subfolder.
		String productHome = System.getProperty("product.home") == null ? System.getProperty("server.home") : System.getProperty("product.home");
		String fileHome = productHome+File.separator+"conf";
		Properties confProp= new Properties();
		try {
			File confFile = new File(fileHome+File.separator+"product.conf");
			// If product.conf is absent, the initial empty value is kept and the result is false.
			// If the property is missing, getProperty returns null and the result also stays
			// false.
			if(confFile.exists()) {
				try (FileInputStream confStream = new FileInputStream(confFile)) {
					confProp.load(confStream);
				}
				propertyValue = (String)confProp.getProperty("product.processor_architecture");
			}
			if (propertyValue != null) {
				// Only the exact text 64 counts, so values such as 64bit or x64 give false.
				result = propertyValue.equals("64");
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Error while collecting Data From is64Bit Call ", e);
		}
		
		return result;
	}

}
