/*
 * Supplies product-specific values and checks to the shared framework by extending
 * ProductDataProvider. These cover SAML certificate subject fields, the admin locale, role and
 * access checks, database backup support, the built-in default account, date formatting and path
 * masking. Most methods hand off to server-side handlers. Several read the current user's
 * credential from AuthUtil, so they rely on a logged-in context; getFormattedDateTime instead
 * falls back to the default admin's login id when no credential is set.
 */
package com.calvodex.adssp.client.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.adssp.server.api.ADSUserAdapterImpl;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADSProductDataProvider extends ProductDataProvider
{
	
	private static Logger logger = Logger.getLogger(ADSProductDataProvider.class.getName());
	private static final String OAUTH_REFEREE_URL_PATH = "/webclient/index.html?#/admin/mail-sms-settings?tab=mailSettings";

	public JSONObject getSAMLCertConfigDetails()
	{
		// Subject fields for a generated SAML certificate; the catch only logs, so a partly filled
		// object can still be returned.
		JSONObject certDetails = new JSONObject();
		try
		{
			certDetails.put("CN","ADSelfServicePlus");
			certDetails.put("ORGANIZATIONALUNIT","SSO");
			certDetails.put("ORGANIZATION","ExampleOrg");
			certDetails.put("CITY","Exampleville");
			certDetails.put("STATE","TN");
			certDetails.put("COUNTRYCODE","IN");
			certDetails.put("VALIDITY",1);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"error in getting SAML certDetails "+e.getMessage());
		}
		return certDetails;
	}
	
	public Locale getAdminLocale()
	{
		// Starts as en_US, so this value is returned if the bundle lookup for login id 1 throws.
		Locale locale = new Locale("en","US");
		try
		{
			ResourceBundleMgr i18nBundle = ResourceBundleMgr.getInstance();
			locale = i18nBundle.getLocale(i18nBundle.getUserLocaleId(1L));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return locale;
	}
	
	public boolean isProductAdmin()
	{
		Long loginId = AuthUtil.getUserCredential().getLoginId();
		// True only when the logged-in account is both an ADSSP user and an admin user.
		return (ADSSPRoleHandler.isADSSPUser(loginId) && ADSSPRoleHandler.isAdminUser(loginId));
	}
	
	@Override
	public JSONObject isDBSupported() 
	{
		RelationalAPI relationalAPI=RelationalAPI.getInstance();
		String bundledDBName	=	AutoBackupHandler.getDBName();
		DBAdapter adapter = relationalAPI.getDBAdapter();
		JSONObject result = new JSONObject();
		// An external (non-bundled) database is rejected. A high-availability server that is not
		// the master gets its own error key, and every other case gets the built-in-only key.
		if(adapter != null && !adapter.isBundledDB())
		{
			try
			{
				if(HAHandler.isHAEnabled() && !HAHandler.isMasterServer())
				{
					result.put("ERROR_KEY","adssp.admin.autobackup.ha.slave_server_db_backup_not_supported");
				}
				else
				{
					result.put("ERROR_KEY","adssp.admin.customization.dbbackup_scheduler.supports_only_inbuilt_db");
				}
				result.put("DB_SUPPORTED",false);
			} 
			catch (JSONException e)
			{
				logger.log(Level.SEVERE, "Exception while inserting into json object", e);
			}
			return result;
		}
		else if(bundledDBName.equalsIgnoreCase("mysql"))
		{
			result.put("DB_SUPPORTED",true);
			return result;
		}
		return super.isDBSupported();
	}

	public JSONArray getAllDefaultAccounts()
	{
		// A single entry for the built-in admin account, marked as the default admin with a forced
		// password change at login.
		JSONArray defaultAccounts = new JSONArray();
		JSONObject admin = new JSONObject();
		admin.put("USER_NAME","admin");
		admin.put("SERVICE_NAME","System");
		admin.put("DOMAIN_NAME",CommonUtil.getApplicationDomainName());
		admin.put("DEFAULT_PASSWORD","admin");
		admin.put("IS_DEFAULT_ADMIN",true);
		admin.put("FORCE_LOGIN_CHANGE_PASSWORD_ENABLED",true);
		defaultAccounts.put(admin);
		return defaultAccounts;
	}

	public boolean isAccessRestricted(String loginName, String domainName)
	{
		Long loginId = ADSSPUserHandler.getLoginId(loginName,domainName);
		// Only technicians other than the default admin, or domain-user technicians, are checked,
		// and only on a registered install; the product's force-reset settings then decide the
		// outcome.
		if(((ForcePasswordResetHandler.isDefaultAdmin(loginName,domainName) == false && ADSSPRoleHandler.isTechnician(loginName,domainName)) || ADSSPRoleHandler.isDomainUserTechnician(loginId, domainName)) && com.calvodex.adssp.server.util.CommonUtil.isRegisteredUser())
		{
			// The settings are keyed by the product id as a string; a missing value, or any value
			// other than "true", makes the method return false.
			JSONObject forcePswdResetParams = ForcePasswordResetUtil.getResetPasswordParams(CommonUtil.getProductId()).getJSONObject(String.valueOf(CommonUtil.getProductId()));
			String accessToProductDisabled = forcePswdResetParams.optString("ACCESS_TO_PRODUCT_DISABLED",null);
			if(accessToProductDisabled != null && accessToProductDisabled.equalsIgnoreCase("true"))
			{
				return true;
			}
		}
		return false;
	}

	public String getOAuthRefereURLPath() 
	{
		return OAUTH_REFEREE_URL_PATH;
	}

	public String getFormattedDateTime(Long time) throws Exception 
	{
		Long loginId = TechnicianUtil.getDefaultAdminLoginId();
		// Replaces the default admin's id whenever a user credential is bound to the current
		// context.
		if(AuthUtil.getUserCredential() != null)
		{
			loginId = AuthUtil.getUserCredential().getLoginId();
		}
		ADSUserAdapterImpl adsUserAdapter = new ADSUserAdapterImpl();
		// Formats the time using that login's settings and the locale its user adapter reports.
		return TimeZoneUtil.getTimeInCustomFormat(time, loginId, adsUserAdapter.getLocale(loginId));
	}

	public String maskInstallationDir(String path)
	{
		return FileUtil.maskInstallationDirectory(path);
	}
	
	public String unmaskInstallationDir(String path)
	{
		return FileUtil.unmaskInstallationDir(path);
	}
	
	public String getDowntimeAdminContact()
	{
		// Reads the stored ADMIN_MOBILE_NO parameter and returns it as is.
		return ADSSPPersUtil.getSyMParameter("ADMIN_MOBILE_NO");
	}
}
