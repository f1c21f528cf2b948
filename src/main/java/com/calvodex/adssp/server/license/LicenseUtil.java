package com.calvodex.adssp.server.license;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.EncryptDecrypt;
import com.adventnet.sym.adsm.common.server.reports.LicensedUsersHandler;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Component;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.Details;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.User;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.license.ADSLicenseUtil;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.sms.SMSHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jgroups.Address;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** <p> <code>LicenseUtil</code> class holds various utility methods needed to handle Product</p>
 * <br><br>
 * <B>Methods : </B>
 1. getUsedSSPRLicenseCount <br>
 2. getPurchasedUserCountForSSPR<br>
 3. getPurchasedDomains<br>
 4. isUserCountExceeded<br>
 5. getLicenseInfo<br>
 6. getLicenseDetails <br>
 7. getProductDetails <br>
 8. upgradeLicense(HttpServletRequest, String) <br>
 9. storeFile(String, File)<br>
 10. isALLFeaturesEnabled <br>
 11. changeFeaturesStatus <br>
 12. updateLicenseAppliedDetails <br>
 */
public class LicenseUtil extends ADSLicenseUtil
{
	// to print logs
    private static Logger logger = Logger.getLogger(LicenseUtil.class.getName());
    
	private static final String[] PWD_SELF_SERVICE_COMPONENTS = new String[]{"PasswordSelfService", "PasswordSelfServicePro"};
	private static final Double ALLOWED_MINIMIUM_REGISTERED_VERSION = 4d;
	/**
	 * MINIMUM_VERSION is kept as 4.0
	 */
	public static final Double MINIMUM_VERSION = 4.0;
    /**
     * Insertion order is significant: entries must stay ordered from the newest version to the
     * oldest. getMaxCompatibleLicenseVersion returns the first entry whose build is not above the
     * applied build.
     */
    public static final LinkedHashMap<String, String> LICENSE_VERSION_VS_BUILD_RELEASED = new LinkedHashMap<String, String>()
    {{
        put("6.0","6306");
        put("5.0", "6208");
        put("4.0","1000");
    }};

	/**
	 * Maximum User Limit - To simulate no restriction 
	 */
	public static final int ONE_MILLION = 1000000;
	/**
	 * Number of users supported by Endpoint MFA in free version
	 */
	public static final int EMFA_FREE_LICENSE_COUNT = 10;
	/**
	 * constant String - to store key 'LICENSE_WARNING'
	 */
	public static final String LICENSE_WARNING = "LICENSE_WARNING";
	/**
	 * constant String - to store key 'LICENSE_BUTTON_TEXT'
	 */
	public static final String LICENSE_BUTTON_TEXT = "LICENSE_BUTTON_TEXT";
	/**
	 * constant String - to store key 'IS_MODULE_LICENSED'
	 */
	public static final String IS_MODULE_LICENSED = "IS_MODULE_LICENSED";
	/**
	 * constant String - ENTERPRISE_ADDON
	 */
	public static final String ENTERPRISE_ADDON = "EnterpriseEssentials";
	/**
	 * constant String - ENDPOINT_MFA_ADDON
	 */
	public static final String ENDPOINT_MFA_ADDON = "EndpointMFA";
	/**
	 * Constant - 'SupportType'
	 */
	public static final String SUPPORT_TYPE = "SupportType";
	/**
	 * Premium Support
	 */
	public static final String PREMIUM_SUPPORT = "Premium";
	/**
	 * TYPE
	 */
	public static final String TYPE = "Type";
	/**
	 * EXPIRY
	 */
	public static final String EXPIRY = "Expiry";
	
	/**
	 * COUNTRY
	 */
	public static final String COUNTRY = "country";
	
	/**
	 * Valid License
	 */
	public static final int LICENSE_ERR_VALID = 1;
	/**
	 * License Error - Entering Invalid License
	 */
	public static final int LICENSE_ERR_INVALID = -1;
	/**
	 * License Error - Incompatible License Version or build number
	 */
	public static final int LICENSE_ERR_VERSION_INCOMPATIBLE = -2;
		
	/**
	 * License Error - Professional Authenticator enabled and uploading standard/Free edition license
	 */
	public static final int LICENSE_ERR_PROFESSIONAL_AUTH_ENABLED = -5;
	
	/**
	 * License Error - PasswordlessMFA enabled but uploading Standard license/EAAddon license
	 */
	public static final int LICENSE_ERR_PASSWORDLESS_MFA_ENABLED = -6;
	/**
	 * License Error - EMFA Professional restriction features enabled and trying to upload Standard edition or trying to remove the component
	 */
	public static final int LICENSE_ERR_EMFA_PROFESSIONAL_FEATURES_ENABLED = -7;

	/**
	 * Constant - Free Tool
	 */
	public static final long FREE_TOOL = 1;
	
	/**
	 * Constant - Standard Edition
	 */
	public static final long STANDARD_EDITION = 2;
	
	/**
	 * Constant - Professional Edition
	 */
	public static final long PROFESSIONAL_EDITION = 4;
	
	/**
	 * Constant - Enterprise Edition
	 */
	public static final long ENTERPRISE_EDITION = 8;
	
	/**
	 * Constant - Free Edition with time limit
	 */
	public static final long FREE_EDITION = 16;
	
	/**
	 * Constant - Trail Edition
	 */
	public static final long TRAIL_EDITION = 32;
	
	
    /**
     *  SSPR License is consumed by the self_registered users, enrolled users and, the login users from login_table<br>> which are not enrolled yet and don't exist in SSPR_USER_LOCKOUT table.<br>

     * @return Integer - The consumed SSPR license count.
     */
    public static int getUsedSSPRLicenseCount()
    {
        return LicensedUsersHandler.getUsedSSPRLicenseCount();
    }
    
    /**
     * This Method helps to get number of users/Identities the product is purchased for.
     * It also returns 50 as that is the minimum number of Identities the product is licensed without purchase.
     * @return int - Number of Identities product is purchased for
     */
    public static int getPurchasedUserCountForSSPR() 
    {
    	final String userCount = LicenseManager.getInstance().getLicenseProperty("DomainUsers","NumberOfUsers");
		// A missing or "0" count means the free allowance of 50. Any other non-integer value,
		// including "", throws NumberFormatException to the caller.
		return (userCount == null || userCount.equalsIgnoreCase("0")) ? 50 : Integer.parseInt(userCount);
	}

    /**
     * This Method helps to get number of users/Identities the EMFA is purchased for.
     * It also returns 10 as that is the minimum number of Identities the EMFA is licensed without purchase.
     * @return int - Number of Identities EMFA is purchased for
     */
    public static int getPurchasedUserCountforEMFA()
    {
    	// Starts at the free allowance, which is returned when the module is unlicensed, when the
    	// license is free, or when anything fails.
    	int count = EMFA_FREE_LICENSE_COUNT;
    	try
    	{
	    	LicenseManager licenseMgr = LicenseManager.getInstance();
			if(licenseMgr.isModuleLicensed("ENDPOINT_MFA"))
			{
				// Trial and enterprise licenses report ONE_MILLION, which display code treats as
				// "unlimited".
				if(licenseMgr.isTrial() || LicenseManager.isEnterprise())
				{
					return ONE_MILLION;
				}
				if(!licenseMgr.isFree())
				{
					String usersCount = licenseMgr.getLicenseProperty( ENDPOINT_MFA_ADDON, "NumberOfUsers");
					// Evaluates as (no EMFA user count AND the EMFA ALL_FEATURES flag) OR (license
					// version below 5.0 AND professional). In either case the EMFA count falls
					// back to the DomainUsers count.
					if(StringUtil.isEmpty(usersCount) && Boolean.valueOf(licenseMgr.getLicenseProperty(ENDPOINT_MFA_ADDON, "ALL_FEATURES")) || (licenseMgr.getLicenseProductVersion(null) < 5d && licenseMgr.isProfessional())) //old Pro license
					{
						usersCount = licenseMgr.getLicenseProperty("DomainUsers","NumberOfUsers");
					}
					// A missing, empty or "0" count yields the free allowance of 10. A non-numeric
					// count throws, and the catch below then keeps count at 10, because the
					// assignment never completes.
					count = StringUtil.isEmpty(usersCount) || "0".equalsIgnoreCase(usersCount)?EMFA_FREE_LICENSE_COUNT:Integer.parseInt(usersCount);
				}
			}
    	}
    	catch(Exception e)
        {
        	logger.log(Level.SEVERE,"getPurchasedUserCountforEMFA - Exception occured "+e.getMessage(),e);
        }
    	return count;
	}
    
    /**
     * This Method helps to get number of Domains the product is purchased for.
     * It also returns 100 as that is the minimum number of Domain the product is licensed without purchase.
     * @return int - Number of Domains product is purchased for
     */
    public static int getPurchasedDomains() 
    {
    	final String count = LicenseManager.getInstance().getLicenseProperty("Domains","NumberOfDomains");
		// Only a missing value falls back to 100; "0" is returned as 0.
		return count == null ? 100 : Integer.parseInt(count);
	}
    
    /**
     * To Check Licensed User Count Exceeded or not.
     *
     * @return boolean - indicates whether the user count exceeded the purchased count.
     * @throws ADSSPException If User Count Exceeded.
     */
    public static boolean isSSPRUserCountExceeded() throws ADSSPException
    {
    	final int usedCount = LicenseUtil.getUsedSSPRLicenseCount();
    	final int purchasedCount = LicenseUtil.getPurchasedUserCountForSSPR();
    	// Equality already counts as exceeded: 50 used of 50 purchased throws.
    	if(usedCount >= purchasedCount)
    	{
			logger.log(Level.INFO, "Used License Count :: "+usedCount+" :::: Purchased Count :: "+purchasedCount);
    		throw new ADSSPException("adssp.exception.java.license.license_exceeded_contact_admin");
    	}
    	// This method never returns true. An exceeded count is reported only through the
    	// exception, so callers must treat the exception as the "exceeded" result.
    	return false;
    }
    
    /**
     * Licensed User Count Exceeded or not for any components.
     *
     * @return boolean - indicates whether the user count exceeded the purchased count.
     */
    public static boolean isUserCountExceededInAllComponent()
    {
    	try
        {
    		 // Returns false when SSPR still has room. Otherwise the EMFA check decides, so an
    		 // exception escapes only when EMFA is full as well.
    		 return isSSPRUserCountExceeded();
        }
        catch(Exception ex)
        {
        	logger.log(Level.SEVERE, "isUserCountExceeded : SSPR License limit exceeded hence checking EMFA license count "+ex.getMessage());
        	return isEMFAUserCountExceeded();
        }
    }
    
    /**
     * Licensed User Count Exceeded or not.
     *
     * @return boolean - indicates whether the user count exceeded the purchased count.
     * @throws ADSSPException If User Count Exceeded.
     */
    public static boolean isUserCountExceeded() throws ADSSPException
    {
    	return isUserCountExceeded(null);
    }
    
    /**
     * Licensed User Count Exceeded or not for particular component.
     *
     * @return boolean - indicates whether the user count exceeded the purchased count.
     * @throws ADSSPException If User Count Exceeded.
     */
    public static boolean isUserCountExceeded(Integer licenseComponent) throws ADSSPException 
    {
    	// Licenses below 6.0 have no per-component counts, so only SSPR is checked whatever
    	// component is passed. A null component checks all components.
    	if(LicenseManager.getInstance().getLicenseProductVersion(null) >= 6d)
    	{
    		if(licenseComponent !=null && LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId() == licenseComponent)
        	{
        		return isEMFAUserCountExceeded();
        	}
        	else if(licenseComponent !=null && licenseComponent == LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId())
        	{
        		return isSSPRUserCountExceeded();
        	}
        	else
        	{
        		return isUserCountExceededInAllComponent();
        	}
    	}
    	else
    	{
    		return isSSPRUserCountExceeded();
    	}
    }
    
    /**
     * To get license information.
     *
     * @return JSONObject - containing needed details.
     */
    public static JSONObject getLicenseInfo()
    {
    	// Assigned before any count is read, so on failure the object holds only the keys added so
    	// far rather than being null.
    	JSONObject licenseInfo = null;
    	final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    	try
    	{
    		licenseInfo = new  JSONObject();
    		
    		// EMFA related information
    		final int purchaseCountForEMFA = getPurchasedUserCountforEMFA();
    		final int usedUsersCountForEMFA = LicenseComponentUtil.getUsedLicenseCountForComponent(LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId());
    		
    		// SSPR related information
    		final int purchaseCount = getPurchasedUserCountForSSPR();
    		final int usedUsersCount = LicenseUtil.getUsedSSPRLicenseCount();
    		final int enrollCount = LicensedUsersHandler.getEnrolledUsersCount();
    		// This can go negative when more licenses are used than purchased. It is shown clamped
    		// at 0, e.g. 50 purchased and 55 used shows 0.
    		int unusedUserCount = purchaseCount - usedUsersCount;
    		// Neither this value nor the EMFA non-enrolled count is clamped; both can go negative.
    		final int nonEnrollCount = LicensedUsersHandler.getUserCountFromAAALoginTable()-enrollCount;
    		
    		final int enrollCountForEMFA = LicenseComponentUtil.getEnrolledUsersCount(LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId());
    		
    		// EMFA unused and non-enrolled counts are based on the EMFA purchased, used and enrolled counts
    		final int unusedUserCountForEMFA = purchaseCountForEMFA-usedUsersCountForEMFA;
    		final int nonEnrollCountForEMFA = usedUsersCountForEMFA-enrollCountForEMFA;
    		
    		String purchasedCount = String.valueOf(purchaseCount);
    		String unUsedCount = String.valueOf(Math.max(unusedUserCount, 0));
    		// Counts at or above ONE_MILLION are shown as the "unlimited" text for both the
    		// purchased and the unused count.
    		if(purchaseCount >= ONE_MILLION)
    		{
    			purchasedCount = rb.getString("adssp.tab.license.text.unlimited_license");
    			unUsedCount = rb.getString("adssp.tab.license.text.unlimited_license");
    		}
    		licenseInfo.put("PURCHASED_USER_COUNT" , purchasedCount);
    		licenseInfo.put("USED_USER_COUNT", String.valueOf(usedUsersCount));
    		licenseInfo.put("ENROLLED_USER_COUNT", String.valueOf(enrollCount));
    		licenseInfo.put("UNUSED_USER_COUNT", unUsedCount);
    		licenseInfo.put("NON_ENROLL_USER_COUNT", String.valueOf(nonEnrollCount));
    		
    		String purchasedCountForEmfa = String.valueOf(purchaseCountForEMFA);
    		String unUsedCountForEmfa = String.valueOf(Math.max(unusedUserCountForEMFA, 0));
    		if(purchaseCountForEMFA >= ONE_MILLION)
    		{
    			purchasedCountForEmfa = rb.getString("adssp.tab.license.text.unlimited_license");
    			unUsedCountForEmfa = rb.getString("adssp.tab.license.text.unlimited_license");
    		}
    		licenseInfo.put("EMFA_PURCHASED_USER_COUNT", purchasedCountForEmfa);
    		licenseInfo.put("EMFA_UNUSED_USER_COUNT", unUsedCountForEmfa);
    		licenseInfo.put("EMFA_USED_USER_COUNT", String.valueOf(usedUsersCountForEMFA));
    		licenseInfo.put("EMFA_ENROLLED_USER_COUNT", String.valueOf(enrollCountForEMFA));
    		licenseInfo.put("EMFA_NON_ENROLL_USER_COUNT", String.valueOf(nonEnrollCountForEMFA));
    	}
    	catch(Exception e)
        {
        	logger.log(Level.SEVERE,"Exception while getLicenseInfo"+e.getMessage(),e);
        }
    	return licenseInfo;
	}

    /**
     * To get Purchased User Count to show.
     *
     * @return String
     */
    public static String getPurchasedUserCountDisplayName()
    {
    	final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    	final int purchasedCount = getPurchasedUserCountForSSPR();
    	String usersCountName = String.valueOf(purchasedCount);
    	if(purchasedCount >=LicenseUtil.ONE_MILLION)
		{
    		usersCountName = rb.getString("adssp.tab.license.text.unlimited_license");
		}
    	
    	return usersCountName;
    }

    /**
     * To get the details pertaining to license.
     *
     * @param request - http servlet request.
     * @return JSONObject - containing needed JSONObject
     */
    public static JSONObject getLicenseDetails(HttpServletRequest request)
    {
    	final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    	JSONObject requestObject = new JSONObject();
    	CommonUtil.parseRequest(request, requestObject);
    	JSONObject licenseSettings = new JSONObject();
        try
        {
        	final boolean isFreeTool = isFreeToolModule();
        	final LicenseManager licenseMgr = LicenseManager.getInstance();
        	String productExpiryDate = licenseMgr.getLicenseProperty("UserInfo","expiryDate");
        	final String licenseType = licenseMgr.getLicenseType();
        	String userType = licenseMgr.getUserType();
        	final long noOfDays = Long.parseLong(licenseMgr.getLicenseProperty("UserInfo", "daysToExpire"));
        	licenseSettings.put("USER_TYPE", userType);
        	if(userType.equals("T"))
    		{
    			userType =  "adssp.tab.component.license.evaluation_trial";
        		licenseSettings.put("NO_OF_DAYS_TO_EXPIRE", String.valueOf(noOfDays));
    			// For trials this key holds the number of days left rather than a date.
    			licenseSettings.put("PRODUCT_EXPIRY_DATE", String.valueOf(noOfDays));
    			// SHOW_PURCHASE_NOW is true only for 16 to 29 days left; the "> 0" test is implied
    			// by "> 15".
    			if(noOfDays > 0 && noOfDays < 30 && noOfDays > 15)
    			{
    				licenseSettings.put("SHOW_PURCHASE_NOW", true);
    			}
    			else
    			{
    				licenseSettings.put("SHOW_PURCHASE_NOW", false);
    			}
    			
    		}
    		else if(userType.equals("F"))
    		{
    			userType = "adssp.tab.component.license.free_edition";
    		}
    		else if(userType.equals("R"))
    		{
    			final String string = rb.getString("adssp.tab.component.license.registered_edition");
    			userType = licenseType + " - " + string;
    			final String numberOfDomains = licenseMgr.getLicenseProperty("Domains","NumberOfDomains");

    			final String numberOfUsers = licenseMgr.getLicenseProperty("DomainUsers","NumberOfUsers");
    			
    			int numberOfUsersCount = 0;
    			if(!StringUtil.isEmpty(numberOfUsers))
    			{
    				numberOfUsersCount = Integer.parseInt(numberOfUsers);
    			}

				// "never" marks a perpetual license. Only then are AMS details shown.
				if("never".equalsIgnoreCase(productExpiryDate))
				{
					final String forever = "adssp.tab.license.text.license_validity_forever";
					productExpiryDate = rb.getString(forever);

					licenseSettings.put("IS_AMS", true);
    				String amsExpiry = licenseMgr.getLicenseProperty("AMS", EXPIRY);
    				if(amsExpiry != null)
    				{
    					final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    					final Date amsExpiryDate = sdf.parse(amsExpiry);
    					final Date currentDate =  new Date();
    					// subtracting with current date to calculating remaining days from current date.
    					final long diff = amsExpiryDate.getTime() - currentDate.getTime();
    					// Integer division truncates toward zero. For an expiry at midnight
    					// tomorrow checked at noon today, diff is 12 hours and days is 0, which
    					// shows the "tomorrow" message.
    					final long days = (diff / (1000 * 60 * 60 * 24));
    					licenseSettings.put("AMS_DAYS_TO_EXPIRE", days);
    					// "yyyy-MM-dd" becomes "yyyy MM dd", the form getLongForPdtExpiryDate
    					// expects.
    					amsExpiry = amsExpiry.replaceAll("-", " ");
    					final Long time = getLongForPdtExpiryDate(amsExpiry);
    					amsExpiry = TimeZoneUtil.getDateInCustomFormat(time, requestObject);
    					String amsExpiryDateMsg = MessageFormat.format(rb.getString("adssp.layout.component.text.license.ams.expired"), amsExpiry);
    					// The "yesterday" and "today" texts from the formatter are checked before
    					// the day count. A past date more than a day old keeps the "expired"
    					// message.
    					if("yesterday".equalsIgnoreCase(amsExpiry))
    					{
    						amsExpiryDateMsg = rb.getString("adssp.layout.component.text.license.ams.expiry_yesterday");
    					}
    					else if("today".equalsIgnoreCase(amsExpiry))
    					{
    						amsExpiryDateMsg = rb.getString("adssp.layout.component.text.license.ams.expiry_today");
    					}
    					else if(days == 0)
    					{
    						amsExpiryDateMsg = rb.getString("adssp.layout.component.text.license.ams.expiry_tomorrow");
    					}
    					else if(days >= 1)
    					{
    						amsExpiryDateMsg = MessageFormat.format(rb.getString("adssp.layout.component.text.license.ams.expiring_on"), amsExpiry); 
    					}
    					licenseSettings.put("AMS_EXPIRE_MSG", amsExpiryDateMsg);
    				}
				}
				else
				{
					final Long time = getLongForPdtExpiryDate(productExpiryDate);
					final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
					productExpiryDate = sdf.format(time);
					licenseSettings.put("NO_OF_DAYS_TO_EXPIRE", String.valueOf(noOfDays));
				}
				licenseSettings.put("PRODUCT_EXPIRY_DATE", productExpiryDate);

    			licenseSettings.put("LICENSE_TO", licenseMgr.getLicenseProperty("UserInfo","companyName"));
    			licenseSettings.put("NO_OF_DOMAINS", numberOfDomains);
    			if(!isFreeTool)
    			{
	    			licenseSettings.put("PRODUCT_LICENSE_PURCHASED_COUNT", numberOfUsersCount >= LicenseUtil.ONE_MILLION ? rb.getString("adssp.tab.license.text.unlimited_license"): numberOfUsersCount);
	    			licenseSettings.put("PRODUCT_LICENSE_CONSUMED_COUNT", LicenseUtil.getUsedSSPRLicenseCount());
    			}
    		}
        	licenseSettings.put("LICENSE_TYPE", rb.getString(userType));
        	
        	//Get Support info
        	final String supportType = licenseMgr.getLicenseProperty(LicenseUtil.SUPPORT_TYPE,LicenseUtil.TYPE);
        	if(!StringUtil.isEmpty(supportType) && supportType.equalsIgnoreCase(LicenseUtil.PREMIUM_SUPPORT))
        	{
        		licenseSettings.put("SUPPORT_TYPE", rb.getString("adssp.support.tab.premium_support"));
        	}
        	else
        	{
        		licenseSettings.put("SUPPORT_TYPE", rb.getString("adssp.support.tab.classic_support"));
        	}
        	
        	//Product info
        	final Properties pdtDetails = getProductDetails();
        	if(pdtDetails.containsKey("product.rebranding_enabled") && Boolean.parseBoolean((String) pdtDetails.get("product.rebranding_enabled")))
        	{
        		licenseSettings.put("PRODUCT_NAME",pdtDetails.get("product.rebranding_name"));
        	}
        	else
        	{
        		licenseSettings.put("PRODUCT_NAME",LicenseManager.getInstance().getProductName());
        	}
        	licenseSettings.put("PRODUCT_VERSION", pdtDetails.get("product.version"));
        	licenseSettings.put("PRODUCT_ARCHITECTURE", pdtDetails.get("product.processor_architecture"));
        	licenseSettings.put("BUILD_NUMBER", pdtDetails.get("product.build_number"));
        	
        	final String isSMSPurchased = licenseMgr.getLicenseProperty("SMSGateway", "NumberOfSMS");
        	// A missing SMS count is treated as 0, so no SMS details are added.
        	final Long noOfSMSPurchased = isSMSPurchased != null ? Long.parseLong(isSMSPurchased) : new Long(0);
    		if( noOfSMSPurchased > 0 && SMSHandler.isSMSAddonConfigured())
    		{
    			final String providerName = licenseMgr.getLicenseProperty("SMSGateway", "ProviderName");
    			licenseSettings.put("SMS_LICENSE_PURCHASED_COUNT", noOfSMSPurchased);
    			licenseSettings.put("SMS_LICENSE_CONSUMED_COUNT", SMSHandler.getSMSSentCount(providerName));
    		}
    		else if( noOfSMSPurchased > 0)
    		{
    			licenseSettings.put("SMS_GATEWAY_ADDON_MSG", rb.getString("adssp.tabcomponents.license.smsgateway_apply_api_settings"));
    		}
    		
        	final String compPurchased = LicenseManager.getInstance().getPurchasedComponents();
        	// userType now holds the bundle key, so comparing it to the free-edition key excludes
        	// free editions.
        	if(userType != null && !userType.equalsIgnoreCase("adssp.tab.component.license.free_edition") && compPurchased != null)
        	{
	        	// The result never exceeds 50 characters: a 60-character list becomes its first 47
	        	// characters plus "...".
	        	String shortStr = compPurchased.length() > 50 
	        	? compPurchased.substring(0,47) + "..."
	        	: compPurchased;
	        	licenseSettings.put("COMPONENTS_PURCHASED", shortStr);
        	}
        	if(!isFreeTool)
        	{
        		licenseSettings.put("IS_ENTERPRISE_LICENSED", Boolean.valueOf(licenseMgr.getLicenseProperty(ENTERPRISE_ADDON, "ALL_FEATURES")));
        		final Boolean isEMFAAddonPurchased = licenseMgr.isModuleLicensed("ENDPOINT_MFA");
        		if(isEMFAAddonPurchased)
        		{
        			final int purchasedUserCountForEMFA = getPurchasedUserCountforEMFA();
            		licenseSettings.put("EMFA_LICENSE_PURCHASED_COUNT", purchasedUserCountForEMFA >= LicenseUtil.ONE_MILLION ? rb.getString("adssp.tab.license.text.unlimited_license"): purchasedUserCountForEMFA);
            		licenseSettings.put("EMFA_LICENSE_CONSUMED_COUNT", LicenseComponentUtil.getUsedLicenseCountForComponent(LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId()));
        		}
        		licenseSettings.put("IS_ENDPOINT_MFA_MODULE_LICENSED", isEMFAAddonPurchased);
        		licenseSettings.put("LICENSE_VERSION", String.valueOf(licenseMgr.getLicenseProductVersion(null)));
        		licenseSettings.put("IS_ENTERPRISE_EDITION", LicenseManager.isEnterprise());
        	}
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Exception while loading upgrade license page "+ex.getMessage(), ex);
        }
		return licenseSettings;
    }
    
    /**
     * Upgrading License.
     *
     * @param request - http servlet request
     * @param licensePath - path of the uploaded license file
     * @return String - display message for the status of the operation.
     */
    public static String upgradeLicense(final HttpServletRequest request, final String licensePath)
    {
        String upgradeStatus = "";
        try
        {
        	// An unparsable file gives "", which takes the regular license path below.
        	final String rootElement = getDefaultRootElement(licensePath);
        	if(rootElement.equalsIgnoreCase("SMSGateway"))
        	{
        		final String isSMSPurchased = LicenseManager.getInstance().getLicenseProperty("SMSGateway", "NumberOfSMS");
        		// An SMS gateway license is applied only when the current license already includes
        		// SMS; otherwise only a message key is returned.
        		if(isSMSPurchased != null && Long.parseLong(isSMSPurchased) > 0)
        		{
        			upgradeStatus = applySMSGatewayLicense(licensePath);
        		}
        		else
        		{
        			upgradeStatus = "adssp.tabcomponents.license.apply_default_sms_addon_license";
        		}
        	}
        	else
        	{
        		upgradeStatus = applyAdventNetLicense(request, licensePath);
        	}
        }
        catch(Exception e)
        {
        	logger.log(Level.SEVERE,"Exception while upgradeLicense"+e.getMessage(),e);
        }
		return upgradeStatus;
    }
    
    /**
     * Upgrading License.
     *
     * @param request - http servlet request
     * @param licensePath - path of the uploaded license file
     * @return String - display message for the status of the operation.
     */
    public static String applyAdventNetLicense(final HttpServletRequest request, final String licensePath) 
    {
    	String upgradeStatus = "";
        try
        {
            final LicenseManager licMgr = LicenseManager.getInstance();
            // Read before validation, because applying the license changes this state.
            final boolean isFreeTool = licMgr.isFreeTool();
            int isLicenseValid = isValidLicense(licensePath);
            if(isLicenseValid == LICENSE_ERR_VALID)
            {
                upgradeStatus = "adssp.tabcomponents.license.upgraded";
                /*
                 * Update the license type in the system properties and the session
                 */
                System.setProperty("licenseType", Validation.getInstance().getUserType());
                // The session copy lets the current user's pages see the new license type without
                // signing in again.
                request.getSession().setAttribute("licenseType", Validation.getInstance().getUserType());

                // Cached license values are reset only after the new type is published, so later
                // reads see the new license.
                licMgr.resetValues();
                if (isFreeTool && !licMgr.isFree() && licMgr.wasFreeTool())
                {
                    System.setProperty("freeTool", "false");
                    FileUtil.writePropertyToFile(System.getProperty("server.dir")+File.separator+"conf"+File.separator+"system_properties.conf", "freeTool", "false", false,FileUtil.WHITE_LISTED_FILE_PATHS.PRODUCT_LICENSE);
                }
            }
            else if(isLicenseValid == LICENSE_ERR_VERSION_INCOMPATIBLE)
            {
            	upgradeStatus = "adssp.tabcomponents.license.incompatible_buildno_license_version";
            }
            else if(isLicenseValid == LICENSE_ERR_PROFESSIONAL_AUTH_ENABLED )
            {
            	upgradeStatus = "adssp.tabcomponents.license.authenticators_enabled_required_professional_license";
            }
            else if(isLicenseValid == LicenseUtil.LICENSE_ERR_EMFA_PROFESSIONAL_FEATURES_ENABLED)
            {
            	upgradeStatus = "adssp.tabcomponents.license_notsupported.emfa_professional_feature_enabled";
            }
            
            else if(isLicenseValid == LICENSE_ERR_PASSWORDLESS_MFA_ENABLED )
            {
            	upgradeStatus = "adssp.tabcomponents.license_notsupported.passwordless_mfa_feature_enabled";
            }
            else
            {
            	upgradeStatus = "adssp.tabcomponents.license.enter_valid_license";
            }
        }
        catch(Exception e)
        {
            upgradeStatus = "adssp.tabcomponents.license.contact_sales";
            logger.log(Level.SEVERE,"LicenseUtil :: applyAdventNetLicense : e - "+e.getMessage(),e);
        }
    	if("adssp.tabcomponents.license.upgraded".equals(upgradeStatus))
        {
	        // Only a successful upgrade is sent to other nodes. The path is made relative to
	        // server.dir, because the receiver prefixes its own server.dir.
	        if(ClusterUtil.isClusteringEnabled())
	        {
	        	 //Send the newly applied license to the other cluster nodes
	            applyLicenseInClusterNodes(licensePath.replace(System.getProperty("server.dir"),""), null);
	        }
        }
    	// The component update task is queued only after a successful upgrade.
    	// scheduleLicenseComponentUpdateTask still skips licenses below 6.0.
    	if(upgradeStatus.equals("adssp.tabcomponents.license.upgraded"))
   		{
    		scheduleLicenseComponentUpdateTask("LICENSE_UPGRADE_TASK");
   		}
        return upgradeStatus;
    }

    /**
     * Send the applied license details to the secondary servers
     * @param licensePath - license file path relative to the server directory; the default license file is used when null
     * @param addresses - cluster nodes to send the license to
     */
    public static void applyLicenseInClusterNodes(String licensePath,List<Address> addresses)
    {
    	FileInputStream fis = null;
    	try
    	{
    		if(licensePath == null)
    		{
    			// A null path means the default license file under lib, relative to server.dir.
    			licensePath = File.separator+"lib"+File.separator+"AdventNetLicense.xml";
    		}
	    	File file = new File(System.getProperty("server.dir")+licensePath);
	    	fis = new FileInputStream(file);
	        byte[] bytes = new byte[fis.available()];
	        fis.read(bytes);
	        HashMap<String,Object> licenseData = new HashMap<String,Object>();
	        licenseData.put("OPERATION", "APPLY_LICENSE");      
	        licenseData.put("FILE_NAME",file.getName());  
	        licenseData.put("LICENSE_FILE", bytes);
	        licenseData.put("IS_EVAL_LICENSE", LicenseManager.getInstance().isTrial());
	        ClusterManager.getInstance().sendMessage(licenseData, addresses, -1L);
    	}
    	catch (Exception e)
		{
	    	logger.log(Level.SEVERE,"Exception while applyLicenseInClusterNodes"+e.getMessage(),e);
		}
    	finally
    	{
    		com.calvodex.ads.fw.util.CommonUtil.closeSilently(new AutoCloseable[]{fis});
    	}
    }
    
    /**
     * applySMSGatewayLicense License.
     *
     * @param licensePath - path of the SMS gateway license file
     * @return String - display message for the status of the operation.
     */
    public static String applySMSGatewayLicense(String licensePath)
    {
    	String upgradeStatus = "adssp.tabcomponents.license.upgraded";
        String firstAttributeValue=null;
        try
        {
        	final File file = new File(licensePath);
        	final Document doc = SecurityUtil.getDocumentBuilder().parse(file);
        	final Element ele = doc.getDocumentElement();
        	final Element ele1 = (Element) ele.getElementsByTagName("Properties").item(0);
        	firstAttributeValue = ele1.getAttribute("Value");
        	final JSONObject apiSettings = new JSONObject(EncryptDecrypt.decrypt(firstAttributeValue));
        	// All six keys must be present and non-null, otherwise the license is rejected as
        	// invalid.
        	if(!apiSettings.isNull("PROVIDER_NAME") && !apiSettings.isNull("API_TYPE") && !apiSettings.isNull("API_ID") && !apiSettings.isNull("USER_NAME") && !apiSettings.isNull("PASSWORD") && !apiSettings.isNull("ACCESS_PARAM"))
        	{
        		
        		final Criteria criteria = new Criteria( Column.getColumn("ADSSMSProvider", "PROVIDER_NAME"), apiSettings.optString("PROVIDER_NAME",null),0 );
        		final DataObject obj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get("ADSSMSProvider", criteria);
				if(!obj.isEmpty())
            	{
					final Row row = obj.getRow("ADSSMSProvider");
					final Long providerId = (Long) row.get("PROVIDER_ID");
					// The name is swapped for the matching provider id before the settings are
					// saved.
					apiSettings.remove("PROVIDER_NAME");
            		apiSettings.put("PROVIDER_ID", providerId);
	            	final JSONObject smsSettings= new JSONObject();
	            	smsSettings.put("PROVIDER_ID", providerId);
	            	final JSONArray apiSettingsArr = new JSONArray();
	            	apiSettingsArr.put(apiSettings);
	            	smsSettings.put("API_SETTINGS",apiSettingsArr);
	            	ServerUtil.setSMSSettings(smsSettings);
            	}
        	}
        	else
        	{
        		upgradeStatus = "adssp.tabcomponents.license.enter_valid_license";
        	}
        }
        catch(Exception e)
        {
        	upgradeStatus = "adssp.tabcomponents.license.contact_sales";
        	logger.log(Level.SEVERE,"Exception while applySMSGatewayLicense "+e.getMessage(),e);
        }
		return upgradeStatus;
    }
    
    /**
     * get default root element.
     *
     * @param licensePath - xml file path
     * @return String - root element name.
     */
    public static String getDefaultRootElement(final String licensePath)
    {
        String rootName = "";
        try
        {
        	final File file = new File(licensePath);
        	final Document doc = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder().parse(file);
        	final Element ele = doc.getDocumentElement();
        	rootName=ele.getTagName();
        }
        catch(Exception e)
        {
        	logger.log(Level.SEVERE,"Exception while getDefaultRootElement"+e.getMessage(),e);
        }
		return rootName;
    }
    
    /**
     * storeFile - To store the license file under license directory.
     *
     * @param fileName - The filename to store the file under.
     * @param formFile - The user specified file object.
     * @return String - absolute path of the stored file.
     * @throws Exception
     */
    public static String storeFile(final String fileName, final File formFile) throws Exception
    {
        FileOutputStream fout = null;
        File saveFile = null;
        InputStream fileInput = null;
        try
        {
            fileInput = new FileInputStream(formFile);
            byte[] file = new byte[fileInput.available()];
            fileInput.read(file);

            final String currentPath = System.getProperty("user.dir");
            final String directory =  currentPath +File.separator +"license";

            final File saveDir = new File(directory);
            if(!saveDir.exists())
            {
                saveDir.mkdirs();
            }
            // An existing file of the same name is overwritten.
            saveFile = new File(directory+File.separator+fileName);
            // Must run before the FileOutputStream below, which creates or truncates the file. A
            // name like "../x.xml" therefore fails here before anything is written.
            checkInsideDirectory(directory, saveFile.getPath());
            fout = new FileOutputStream(saveFile);
            fout.write(file);
            fout.close();
            logger.log(Level.INFO,"The License File "+fileName+ " stored successfully...");
            return saveFile.getAbsolutePath();
        }
        catch(FileNotFoundException ex)
        {
            logger.log(Level.WARNING, "Exception while storing the licence file under license directory ", ex);
            throw ex;
        }
        catch(IOException ex)
        {
            logger.log(Level.WARNING, "Exception while storing the licence file under license directory ", ex);
            throw ex;
        }
    	finally
    	{
    		CommonUtil.closeResources(fout,fileInput);
    	}
    }
    
    /**
     * Ensures that the given file path resolves to a location inside the given directory.
     *
     * @param directory - the base directory.
     * @param filePath - the file path built under the base directory.
     * @throws IOException if the file path resolves outside the base directory.
     */
    private static void checkInsideDirectory(final String directory, final String filePath) throws IOException
    {
        final File baseDir = new File(directory).getCanonicalFile();
        final File target = new File(filePath).getCanonicalFile();
        // Canonical paths resolve ".." and links. Path.startsWith compares whole name elements, so
        // ".../license2/x" is not inside ".../license". A target equal to the directory itself,
        // e.g. from an empty name or ".", is also rejected.
        if(target.equals(baseDir) || !target.toPath().startsWith(baseDir.toPath()))
        {
            throw new IOException("Invalid license file name : "+filePath);
        }
    }
    
    /**
     * getLongForPdtExpiryDate - To change the expiry format to long 
     *
     * @param expiryDate - The Date as string in "yyyy MM dd" form.
     * @return long - The Date as long, or -1 if the format does not match.
     */
    public static long getLongForPdtExpiryDate(String expiryDate)
    {
		long expDateInLong= -1;
		
		final Calendar cal = Calendar.getInstance();		
		// Expects three space-separated numbers "yyyy MM dd". Any other token count returns -1,
		// and a non-numeric token throws NumberFormatException.
		final StringTokenizer st =  new StringTokenizer(expiryDate," " );
		if(st.countTokens()==3)
		{
			final int yyyy = Integer.parseInt(st.nextToken());
			// The month in the text is 1-based and Calendar's is 0-based, so month 1 becomes 0.
			final int mm = Integer.parseInt(st.nextToken())-1;
			final int dd = Integer.parseInt(st.nextToken());
	
			// Only the date fields are set; the hour, minute and second stay those of the current
			// time.
			cal.set(yyyy,mm,dd);
			expDateInLong = cal.getTimeInMillis();
		}
	    return expDateInLong;
	}
	
	private static Properties productDetails = null;
    
	/**
	 * getProductDetails - To get the detail details which is stored in product.conf file
	 * @return Properties - the product details.
	 */
	public static Properties getProductDetails()
	{
		// Loaded at most once and shared through a static field without synchronization.
		if(productDetails != null)
		{
			return productDetails;
		}
		// The cache is assigned before loading, so a missing or unreadable product.conf leaves an
		// empty or partial set that is never reloaded.
		productDetails = new Properties();
		try
		{
			final String confFile = System.getProperty("server.home")+File.separator+"conf"+File.separator+"product.conf";
			final File installFile = new File(confFile);
			if(installFile.exists())
			{
				productDetails.load(new FileInputStream(installFile));
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE,"Exception while getProductDetails"+ex.getMessage(),ex);
		}
		return productDetails;
		
	}
    
    /**
     * @return boolean - returns true if product is in Free Mode
     */
    public static boolean isFreeToolModule()
    {
    	// A free tool stops counting as free once either PasswordSelfService component is
    	// licensed.
    	if(LicenseManager.getInstance().isFreeTool() && !isPSSModulePurchased())
		{
			return true;
		}
    	return false;
    }
    
    /**
     * @return boolean - returns true if product is having the module PASSWORD SELFSERVICE(Premium) purchased
     */
    public static boolean isPSSModulePurchased()
    {
    	for(final String components:PWD_SELF_SERVICE_COMPONENTS)
    	{
    		if(LicenseManager.getInstance().isModuleLicensed(components))
    		{
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Checks whether the Directory update component is available.
     * <p>
     * In Free tool mode, the component is available only if it is part of the purchased components.
     * </p>
     * @return <code>false</code> - if the product is a free tool and Directory update is not purchased, otherwise <code>true</code>
     */
    public static boolean isDirUpdPurchased()
	{
		// Defaults to purchased. Only a free tool whose component list exists and lacks
		// DirectoryUpdate returns false; errors also leave it true.
		boolean purchased = true;
		try
		{
			final ArrayList<String> compList = LicenseManager.getInstance().getPurchasedComponentsList();
			if(LicenseManager.getInstance().isFreeTool() && compList != null && !compList.contains("DirectoryUpdate"))
			{
				purchased = false;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception while isDirUpdPurchased"+e.getMessage(),e);
		}
		return purchased;
	}
    
    /**
     * Lic Validation : change the status of ALL Features features
     * 
     * @param status
     */
    public static void changeFeaturesStatus(final String status)
  	{
    	// Order matters: persist the flag, re-run license validation, then reset the cached values
    	// so later reads reflect the change.
    	ADSMPersUtil.updateSyMParameter("ENABLE_ALL_FEATURES", status);
		Wield.getInstance().validateInvoke("License Manager", ".", false, "lib", true);
		LicenseManager.getInstance().resetValues();
  	}
      
    /**
     * ALL features can be enabled only if this property is set and not false
     * @return boolean - true if all features are enabled
     */
    public static boolean isALLFeaturesEnabled()
	{
		boolean result = true;
		final String isEnabled = ADSMPersUtil.getSyMParameter("ENABLE_ALL_FEATURES");
		// Only a missing value or "false" (any case) disables the features. Any other value, even
		// "" or "no", enables them.
		if(isEnabled == null || (isEnabled != null && isEnabled.equalsIgnoreCase("false")))
		{
			result = false;
		}
		return result;
	}
    
    /**
     * Adding the enrolled user count and the consumed users for each component to return  
     */
    public JSONArray getLicenseParamDetails(final JSONObject comp)
    {
	    final JSONArray paramArray = new JSONArray();
	    try
	    {
	    	final JSONObject paramJSON = new JSONObject();
	    	if (comp.has("DomainUsers") && comp.getBoolean("DomainUsers"))
	    	{
	    		final int enrolledUsers = LicenseUtil.getUsedSSPRLicenseCount();
	    		paramJSON.put("USED_COUNT", enrolledUsers);
	    		paramJSON.put("COMPONENT", "DomainUsers");
	    	}
	    	// An empty object is still added when DomainUsers is absent or false, so the array
	    	// always has one element.
	    	paramArray.put(paramJSON);
	    }
	    catch(Exception e)
	    {
	    	logger.log(Level.SEVERE,"Exception while getLicenseParamDetails"+e.getMessage(),e);
	    }
	    return paramArray;
    }
    
    /**
     * Checks whether the license message has to be shown for the WinLogonTFA component
     * 
     * @return boolean
     */
    public static boolean isLicenseMessageNeeded()
    {
    	final LicenseManager licManager = LicenseManager.getInstance();
    	final boolean isCompLicensed = licManager.isCompBasedLicense();
        final String userLicType = licManager.getUserType();
        final String licenseCompName = "WinLogonTFA";

        // For trials the message depends only on WinLogonTFA being a professional module on a
        // non-component license. For other user types it depends on whether the module is
        // licensed.
        final Boolean showLicenseMessage = userLicType.equalsIgnoreCase("T") ? !isCompLicensed && LicenseManager.PROFESSIONAL_VERSION_MODULES.contains(licenseCompName) : !licManager.isModuleLicensed(licenseCompName);
        return showLicenseMessage;
    }
    
     /**
     * Method for license path
     * @param licensePath
     * @return int
     * @throws Exception
     */
    public static int isValidLicense(String licensePath) throws Exception
    {
        // Every failure path, including any exception, ends as LICENSE_ERR_INVALID. A value other
        // than 1 from blockLicenseUpdate is returned unchanged instead.
        int licenseStatus = LICENSE_ERR_INVALID;
        try {
            final InputFileParser parse = new InputFileParser(licensePath);
            final DataClass data = parse.getDataClass();
            final ArrayList licenseMap = data.getDetails();
            final Details details = (Details)licenseMap.get(1);
            final ArrayList componentsVector=details.getComponents();
            final ArrayList<String> detailsList=new ArrayList<String>(Arrays.asList("NumberOfDomains","NumberOfUsers","NumberOfSMS"));
            final User userDetails=(User)data.getUsers().get(1);
            final String licenseType=userDetails.getLicenseType();
            final Double licenseVersion=Double.parseDouble(details.getProductVersion());
            // A Registered license older than 4.0 is rejected before any further parsing or
            // validation.
            if(licenseType != null && licenseType.equalsIgnoreCase("Registered") && ALLOWED_MINIMIUM_REGISTERED_VERSION > licenseVersion){
                licenseStatus=LICENSE_ERR_VERSION_INCOMPATIBLE;
                logger.log(Level.SEVERE,"LicenseUtil :: isValidLicense : License Version incompatible for build number");
                return licenseStatus;
            }
            for(int i =0;i<componentsVector.size();i++)
            {
                    Component comp=(Component)componentsVector.get(i);
                    final ArrayList list=comp.getProperties();
                    // A component's property list holds name/value pairs, with the name at index 0
                    // or 2 and the value just after it.
                    if(list.size()>0 && detailsList.contains(list.get(0))){
                        // The result is discarded. The parse only makes a non-integer domain, user
                        // or SMS count throw, which the catch turns into LICENSE_ERR_INVALID.
                        Integer.parseInt((String)list.get(1));
                    }
                    else if(list.size()>2 && detailsList.contains(list.get(2))){
                         Integer.parseInt((String)list.get(3));
                    }
            }
            String existingLicenseFile = null;
            Wield wield = null;
            final String serverHome = System.getProperty("user.dir");
            // The existing license is looked up in the parent of the working directory. The
            // trailing separator is part of the path passed to doValidation.
            existingLicenseFile = serverHome+File.separator+".."+File.separator;
            final CMDClass cmd = new CMDClass();
            final String user=(String)(String)cmd.getUserList(licensePath).elementAt(0);
            logger.log(Level.INFO, "User Name : "+user);
            wield = Wield.getInstance();

            int statusCode;
            // For licenses from 6.0 up, any status other than 1 from blockLicenseUpdate is
            // returned as-is. applyAdventNetLicense maps those codes (-2, -5, -6, -7) to messages.
            if(licenseVersion >= 6d && (statusCode = LicenseComponentUtil.blockLicenseUpdate(licenseType, details)) !=1){
                logger.log(Level.SEVERE,"LicenseUtil :: isValidLicense : error while appliying license "+statusCode);
                return statusCode;
            }

            final boolean status = wield.doValidation(existingLicenseFile, user, licensePath,false, true);            
            if(status){
                licenseStatus = LICENSE_ERR_VALID;
                final Validation valid = Validation.getInstance();
                // The license file is copied under server.home only after validation succeeds.
                valid.copyLicenseFile(System.getProperty("server.home"), licensePath);
                // Applied details are recorded only for registered ("R") licenses.
                if(wield.getUserType().equalsIgnoreCase("R")){
                    updateLicenseAppliedDetails(wield,licenseVersion);
                }
            }
            else
            {
                // Runs the same validateInvoke call as changeFeaturesStatus before the invalid
                // result is reported.
                wield.validateInvoke("License Manager", ".", false, "lib", true);
                licenseStatus = LICENSE_ERR_INVALID;
                logger.log(Level.SEVERE, "Invalid License File!");
            }
        }
        catch (Exception e) {
            licenseStatus = LICENSE_ERR_INVALID;
            logger.log(Level.SEVERE,"LicenseUtil :: isValidLicense : exception - "+e.getMessage(),e);
        }
        return licenseStatus;
    }
    
    
    /**
     * Method to check whether a component is licensed or not.
     *
     * @param componentName - requested component name
     * @param response - JSON response under which the license messages are added
     * @param rb - resource bundle for the messages
     * @return boolean - true if the component is licensed
     */
    public static boolean isModuleLicensed(final String componentName, JSONObject response, ADSSPResourceBundle rb)
    {
        try
        {
	        final LicenseManager licenseManager = LicenseManager.getInstance();
	        String licenseWarning = "";
	        String licenseButtonText = "adssp.common.button.buy_now";
	        final boolean isComponentBasedLicense = licenseManager.isCompBasedLicense();
	        final boolean isTrialUser = licenseManager.isTrial();
	        
	        // Branch order matters: the first matching case sets the warning, and later cases are
	        // not checked.
	        if((componentName.equalsIgnoreCase("free")) && isTrialUser )
	        {
	        	licenseWarning = rb.getString("adssp.common.text.license_msg.expiry_notifier_free");
	        }
	        else if(componentName.equalsIgnoreCase("PolicyConfiguration") && isComponentBasedLicense)
	        {
	        	// Only the first PWD_SELF_SERVICE_COMPONENTS entry is checked here.
	        	final boolean isSelfServiceLicensed = licenseManager.isModuleLicensed(PWD_SELF_SERVICE_COMPONENTS[0]);
	        	final boolean isDirectoryUpdateLicensed = licenseManager.isModuleLicensed("DirectoryUpdate"); 
				if(!isSelfServiceLicensed && !isDirectoryUpdateLicensed)
				{
					licenseWarning = rb.getString("adssp.common.text.license_msg_components");
				}
				else if(!isSelfServiceLicensed)
				{
					licenseWarning = MessageFormat.format(rb.getString("adssp.common.text.license_msg_pwd_selfservice_directory_update"),rb.getString("adssp.common.text.reset_password"),rb.getString("adssp.common.text.unlock_account"));
				}
				else if(!isDirectoryUpdateLicensed)
				{
					licenseWarning = MessageFormat.format(rb.getString("adssp.common.text.license_msg_pwd_selfservice_directory_update"),rb.getString("adssp.common.text.self_update"),rb.getString("adssp.common.text.change_password"));
				}
	        }
	        else if(isTrialUser && !isComponentBasedLicense && LicenseManager.PROFESSIONAL_VERSION_MODULES.contains(componentName))
	        {
	        	//for trial product condition for  Professional module alone Professional Eval
	        	licenseWarning = rb.getString("adssp.common.text.eval_profess");
	        }
	        else if(!licenseManager.isModuleLicensed(componentName))
	        {
	            // Component Name Display For Component based license
	        	if(isComponentBasedLicense)
	            {
	               licenseWarning="adssp.common.text.license_msg_components";
	            }
	            else if(!licenseManager.isProfessional() || licenseManager.isFree())
	            {
	                licenseWarning=rb.getString("adssp.common.text.std_profess");
	            }
	        }
	        if(!licenseWarning.isEmpty())
	        {
	        	response.put(LICENSE_BUTTON_TEXT, rb.getString(licenseButtonText));
	            response.put(LICENSE_WARNING, licenseWarning);
	        }
	        // True exactly when no warning was set; warning keys are added to response only in
	        // that other case.
	        return licenseWarning.isEmpty();
        }
        catch(Exception e)
        {
        	logger.log(Level.SEVERE,"Exception while isModuleLicensed"+e.getMessage(),e);
        }
        // Any error is reported as not licensed.
        return false;
    }
    
    
    /**
     *<p> Method to check  EA add-on is Enabled or not.</p>
     * @return Boolean - To indicate whether EA Add-on is enabled or not.
     */
    public static Boolean isEAEnabled()
    {
    	// A null value on either side reads as false, so both must be unset or not "true" for the
    	// result to be false.
    	return Boolean.valueOf(ADSSPPersUtil.getSyMParameter("EA_ADDON_RESTRICT_EXEMPTED")) || Boolean.valueOf(LicenseManager.getInstance().getLicenseProperty(LicenseUtil.ENTERPRISE_ADDON, "ALL_FEATURES"));
	  }

    /**
     * Receiving side of applyLicenseInClusterNodes. It writes the sent bytes under
     * server.dir/bin/license and validates them like a local upload, but without a session to
     * update.
     */
    public static void applyLicense(Map<String, Object> data)
    {		
        try
        {
	
        	final String fileName = (String)data.get("FILE_NAME");
	        final String licDir = System.getProperty("server.dir") + File.separator+"bin"+ File.separator+"license";
	        final String licPath = licDir+File.separator+fileName;
	        // FILE_NAME comes from the sending node and is confined to licDir before anything is
	        // written.
	        checkInsideDirectory(licDir, licPath);
	        final byte[] liceFileContent = (byte[]) data.get("LICENSE_FILE");
	        com.calvodex.ads.fw.util.FileUtil.writeToFile(licPath, liceFileContent);
	
            final LicenseManager licMgr = LicenseManager.getInstance();
            final boolean isFreeTool = licMgr.isFreeTool();
            int isLicenseValid = isValidLicense(licPath);
            if(isLicenseValid == LICENSE_ERR_VALID)
            {
                /*
                 * Update the license type in the system properties
                 */
                System.setProperty("licenseType", Validation.getInstance().getUserType());
    
                licMgr.resetValues();
                // isFreeTool is read before the new license is applied. The freeTool flag is
                // cleared only when a free-tool install moves to a non-free license.
                if (isFreeTool && !licMgr.isFree() && licMgr.wasFreeTool())
                {
                    System.setProperty("freeTool", "false");
                    com.adventnet.sym.adsm.common.server.util.CommonUtil.writeToFile(System.getProperty("server.dir")+File.separator+"conf"+File.separator+"system_properties.conf", "freeTool", "false", false);
                }
            }
        }
        catch(Exception e)
        {
        	logger.log(Level.SEVERE,"Exception while applyLicense"+e.getMessage(),e);
        }
    
    }
    
    /**
	 * - To check valid license is applied
	 * @return - true if valid license is applied
	 */
	public static boolean isValidLicenseApplied()
	{
		// Requires a purchased license that is neither free nor a free tool.
		return (LicenseHandler.isLicensePurchased() && !LicenseManager.getInstance().isFree() && !LicenseManager.getInstance().isFreeTool());
	}
	
	/**
	 * to check whether users count exceeded the users present in the License for EMFA
	 * 
	 * @return - false if not exceeded
	 * @throws ADSSPException if the count is exceeded
	 */
	public static boolean isEMFAUserCountExceeded() throws ADSSPException
	{
		final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		final int usedCount = LicenseComponentUtil.getUsedLicenseCountForComponent(LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId());
		final int purchasedCount = LicenseUtil.getPurchasedUserCountforEMFA();
		// As with SSPR, equality counts as exceeded. The message carries the purchased count.
		if(usedCount >= purchasedCount)
		{
			logger.log(Level.INFO, "Used EMFA License Count :: "+usedCount+" :::: Purchased Count :: "+purchasedCount);
			throw new ADSSPException(MessageFormat.format(rb.getString("adssp.exception.java.license.emfa_purchase_restrict_array"), purchasedCount));

		}
		return false;
	}
	
	/**
	 * Queues the license update task to run about 10 seconds from now. taskInput is stored as
	 * LICENSE_TASK_TO_BE_EXECUTED.
	 */
	public static void scheduleLicenseComponentUpdateTask(final String taskInput)
	{
		try
		{
			// DATA_IMPORT_TASK is queued whatever the license version; every other input is
			// dropped for licenses below 6.0.
			final boolean isPPM = "DATA_IMPORT_TASK".equals(taskInput);
			if(!isPPM && (!(LicenseManager.getInstance().getLicenseProductVersion(null) >= 6d)))
			{
				logger.log(Level.SEVERE, "Skipping License update since it is older license");
				return;
			}
			final Long scheduleId = PersistenceUtil.getIDByNameForSchedule("adssp.xml.taskflow.license_update_scheduler");
			final Long taskId = PersistenceUtil.getIDByNameForTask("adssp.xml.taskflow.license_update");
			
			// Earlier inputs for this schedule and task are deleted first, so only the newest
			// input stays pending.
			final DeleteQuery deleteQuery = new DeleteQueryImpl("Task_Input");
			Criteria crit = new Criteria(new Column("Task_Input","SCHEDULE_ID"),scheduleId,0);
			crit = crit.and(new Criteria(new Column("Task_Input","TASK_ID"),taskId,0));
			deleteQuery.setCriteria(crit);
			DBUtil.getPersistence().delete(deleteQuery);

	        final Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
	        final DataObject inputDO =  DBUtil.getPersistence().constructDataObject();
	        final Row taskInputRow = new Row("Task_Input");
	        taskInputRow.set("SCHEDULE_ID",scheduleId);
	        taskInputRow.set("TASK_ID",taskId);
	        inputDO.addRow(taskInputRow);
	        final Row defInputRow = new Row("Default_Task_Input");
	        defInputRow.set("INSTANCE_ID",taskInputRow.get("INSTANCE_ID"));
	        defInputRow.set("VARIABLE_NAME","LICENSE_TASK_TO_BE_EXECUTED");
	        defInputRow.set("VARIABLE_VALUE",taskInput);
	        inputDO.addRow(defInputRow);
	        int inNextNSecond = 10;
			// The calendar must be moved to the new run time before the task is scheduled on it.
			updateCalendarTable(scheduleId,inNextNSecond);
			scheduler.scheduleTask("adssp.xml.taskflow.license_update_scheduler", "adssp.xml.taskflow.license_update", inputDO);
			// Must follow scheduleTask, because the retry handler is set on the scheduled_task row
			// that scheduleTask creates.
			scheduleRetryHandler(taskId, scheduleId);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exection while scheduleLicenseComponentUpdateTask "+e.getMessage(), e);
		}
	}
	
	/**
	 * Adds retry settings (5 retries, 5 minute period, factor 5) and sets the default retry
	 * handler on the existing scheduled task.
	 */
	public static void scheduleRetryHandler(final Long taskId, final Long scheduleId) throws Exception
	{
		DataObject doj = DBUtil.getPersistence().constructDataObject();
		Row scheduleRow = new Row("scheduledtask_retry");
		scheduleRow.set("TASK_ID", taskId);
		scheduleRow.set("SCHEDULE_ID", scheduleId);
		scheduleRow.set("RETRY_COUNT", 5);
		scheduleRow.set("RETRY_UNIT_OF_TIME", "minutes");
		scheduleRow.set("RETRY_TIME_PERIOD", 5);
		scheduleRow.set("RETRY_FACTOR", 5);
		doj.addRow(scheduleRow);
		DBUtil.getPersistence().update(doj);
		Criteria scheduleCrit = new Criteria(Column.getColumn("scheduled_task", "TASK_ID"), taskId, 0);
		scheduleCrit = scheduleCrit
				.and(new Criteria(Column.getColumn("scheduled_task", "SCHEDULE_ID"), scheduleId, 0));
		doj = DBUtil.getDataObject("scheduled_task", scheduleCrit);
		// Expects exactly the scheduled_task row for this task and schedule to exist already.
		Row row = doj.getRow("scheduled_task");
		row.set("RETRY_HANDLER", "com.adventnet.taskengine.internal.DefaultScheduleRetryHandler");
		doj.updateRow(row);
		DBUtil.getPersistence().update(doj);
	}
	
	/**
	 * Updates the Calendar entry of the given schedule to run once, inNextNSecond seconds from now.
	 */

	public static void updateCalendarTable(final Long schedId, int inNextNSecond)
	{
		try
		{
			logger.log(Level.INFO,"updateCalendarTable method invoked");
			final Criteria criteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), schedId,
					0);
			final DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get("Calendar", criteria);
			if (!dataObject.isEmpty())
			{
				final Row calendarRow = dataObject.getRow("Calendar");
				final Calendar currentTime = Calendar.getInstance();
				// Seconds since local midnight plus the offset. At 10:15:30 with an offset of 10
				// this is 36000 + 900 + 30 + 10 = 36940; at 23:59:55 it is 86405, which the next
				// check lowers to 86200.
				Long tempScheduleTime = new Long(
						(currentTime.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (currentTime.get(Calendar.MINUTE) * 60)
								+ (currentTime.get(Calendar.SECOND)) + inNextNSecond); // set required next running time here in seconds..
				if(tempScheduleTime>86400)
				{
					tempScheduleTime = Long.valueOf(86400-200); // keep the schedule time within the current day
				}
				logger.log(Level.INFO,"Current Time :: "+currentTime + " and tempScheduleTime :: "+tempScheduleTime + " :: MONTH : "+currentTime.get(Calendar.MONTH));
				calendarRow.set("DATE_OF_MONTH", currentTime.get(Calendar.DATE)); // set required next running date of month here.
				// Calendar.MONTH is zero-based (January is 0), and it is stored here without
				// adjustment.
				calendarRow.set("MONTH_OF_YEAR", currentTime.get(Calendar.MONTH)); // set required next running current month value here.
				calendarRow.set("YEAR_OF_DECADE", currentTime.get(Calendar.YEAR)); // set required next running current year value here.
				// With no repeat frequency and today's date, the schedule fires once at
				// TIME_OF_DAY.
				calendarRow.set("REPEAT_FREQUENCY", "None"); // set required next running repeat frequency value here.
				calendarRow.set("DAY_OF_WEEK", -1);
				calendarRow.set("SKIP_FREQUENCY", 0);
				calendarRow.set("UNIT_OF_TIME", "Seconds");
				calendarRow.set("TIME_OF_DAY", tempScheduleTime); // set required next running seconds scheduled here.
				calendarRow.set("TZ", TimeZone.getDefault().getID());
				dataObject.updateRow(calendarRow);
				com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while updating calender for Task " + e.getMessage(), e);
		}
		logger.log(Level.INFO,"updateCalendarTable method Ends");
	}
	
	/**
     * This method will identify component wise user list from SSPLicenseComponentVsUserEntity to identify unused license for component and also null value is identified and consumes the purchased license 
     * @throws Exception
     */
    public static void updateUserActiveStatus() throws Exception
    {
    	//EMFA
    	final int purchasedUserCountForEMFA = LicenseUtil.getPurchasedUserCountforEMFA();
    	final int licensedUserCountForEMFA = LicenseComponentUtil.getUsedLicenseCountForComponent(LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId());
    	// Nothing is updated when the counts already match. The boolean tells the update which way
    	// the counts differ, e.g. 50 purchased and 48 used gives true.
    	if(licensedUserCountForEMFA!=purchasedUserCountForEMFA)
    	{
    		final Boolean isPurchasedCountGreater = purchasedUserCountForEMFA > licensedUserCountForEMFA;
    		LicenseComponentUtil.updateUserActiveStatus(LicenseComponentUtil.getUserLicenseUpdateStatusCriteria(purchasedUserCountForEMFA, licensedUserCountForEMFA, LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId(), isPurchasedCountGreater),isPurchasedCountGreater);
    	}
    	
    	//SSPR
		final int licensedUser = LicenseUtil.getUsedSSPRLicenseCount();
		final int purchasedUserCount = getPurchasedUserCountForSSPR();
		// Same reconciliation as for EMFA, using the SSPR purchased and used counts.
		if(licensedUser!=purchasedUserCount)
		{
			final Boolean isPurchasedCountGreater = purchasedUserCount > licensedUser;
			LicenseComponentUtil.updateUserActiveStatus(LicenseComponentUtil.getUserLicenseUpdateStatusCriteria(purchasedUserCount, licensedUser, LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId(), isPurchasedCountGreater), isPurchasedCountGreater);
		}
    }
    
	/**
	 * Gives each login selected by getQuery an SSPR component row with STATUS false. Rows are
	 * written in batches through the persistence layer.
	 */
	public static void checkAndImportDataFromAAALogin() throws Exception
	{
		try
		{
			final RelationalAPI relationalAPI = RelationalAPI.getInstance();
			final Table aaaLogin = new Table("AaaLogin");
			try
			{
				final SelectQuery query = new SelectQueryImpl(aaaLogin);
				query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
				// The subquery selects the logins that already have an SSPR row in
				// SSPLicenseComponentVsUserEntity. The outer criteria below combine it with the
				// default admin login id.
				final Join licenseComponentJoin = new Join(Table.getTable("AaaLogin"),Table.getTable("SSPLicenseComponentVsUserEntity"),new String[]{"LOGIN_ID"},new String[]{"USER_ID"},2);
				query.addJoin(licenseComponentJoin);
				final Criteria joinCrit = new Criteria(new Column("SSPLicenseComponentVsUserEntity","COMPONENT_ID"),LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId(),0);
				query.setCriteria(joinCrit);
				final DerivedColumn newDerivedCol = new DerivedColumn("AaaLogin", query);//No I18N
		        
				SelectQuery getQuery = new SelectQueryImpl(aaaLogin);
		        Criteria criteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"), TechnicianUtil.getDefaultAdminLoginId(),1);
		        criteria=criteria.and(new Criteria(new Column("AaaLogin", "LOGIN_ID"), newDerivedCol,9));
		        getQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		        getQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
		        getQuery.setCriteria(criteria);
		        Connection connection = null;
		    	DataObject writeObject = null;
		        DataSet dataSet = null;
		        // Logins whose NAME ends in "_DE_" plus digits, e.g. "jdoe_DE_3", never receive a
		        // license row.
		        final Pattern pattern = Pattern.compile("_DE_\\d+$"); // Matches '_DE_' followed by one or more digits at the end of the name
				try
				{
					connection = relationalAPI.getConnection();
					writeObject = DBUtil.getPersistence().constructDataObject();
					connection.setAutoCommit(false);
					logger.info("Query execution started"); //No I18N
					dataSet = relationalAPI.executeQuery(getQuery,connection);
					logger.info("Query execution completed"); //No I18N
					int batchCount = 0;
					logger.info("Dataset iteration started"); //No I18N
					while (dataSet.next())
					{
						final Long loginId = dataSet.getAsLong("LOGIN_ID");
						final String name = (String) dataSet.getString("NAME");
			           
			            final Matcher matcher = pattern.matcher(name);
			            if(matcher.find()) 
			            {
			            	logger.log(Level.INFO,"user with name "+name+" is ignored for license");
			                continue;
			            }
			            
						final Row row = new Row("SSPLicenseComponentVsUserEntity");
						row.set("USER_ID", loginId);
						row.set("COMPONENT_ID", LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId());
						row.set("STATUS", Boolean.FALSE);
						writeObject.addRow(row);
						// The counter reaches 5000 only after 5000 rows have been added, so the
						// first flush happens on the 5001st row. The counter then restarts at 0.
						if (batchCount >= 5000)
						{
							logger.info("Updating objects in batch"); //No I18N
							DBUtil.getPersistence().update(writeObject);
							batchCount = 0;
						}
						else
						{
							batchCount++;
						}
					}
					logger.info("Dataset iteration completed"); //No I18N
					// Skipped when the last row itself triggered a flush, since the counter is 0
					// then.
					if (batchCount > 0)
					{
						logger.info("Updating objects in batch"); //No I18N
						DBUtil.getPersistence().update(writeObject);
					}
				}
				finally
				{
					CommonUtil.closeResources(dataSet, connection);
				}
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Exception while updating member details " + e.getMessage(), e);
				throw e;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while updating member details " + e.getMessage(), e);
			throw e;
		}

	}
	public static void consumeSSPRLicenseIfNot(final Long userLoginId) throws Exception
	{
		try
		{
			// Null or non-positive ids, the default admin and users who already hold SSPR are left
			// unchanged.
			if(userLoginId !=null && userLoginId > 0 && !ADSSPRoleHandler.isDefaultAdmin(userLoginId))
			{
				if(!LicenseComponentUtil.isUserLicensedForComponent(userLoginId, LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId()))
				{
					try
			        {
						// Below 6.0 the license is always assigned. From 6.0 it is assigned only
						// while SSPR has room; otherwise the exception below is thrown.
						if(LicenseManager.getInstance().getLicenseProductVersion(null) < 6d || !(LicenseUtil.isSSPRUserCountExceeded()))
						{
							LicenseComponentUtil.assignLicenseComponentToUser(userLoginId, LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId());
							logger.log(Level.INFO, "consumeUserLicense - license consumed for the user ::"+userLoginId);
						}
			        }
			        catch(Exception ex)
			        {
			        	logger.log(Level.INFO,"Error in adding user to license ::"+userLoginId);
			    		// Every failure while assigning is reported as "license exceeded",
			    		// whatever its cause.
			    		throw new ADSSPException("adssp.exception.java.license.license_exceeded_contact_admin");
			        }
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "consumeEMFALicense : Exception - "+e.getMessage());
			// The outer catch rewraps using the inner message, so the message key from the inner
			// throw is preserved.
			throw new ADSSPException(e.getMessage());
		}
	}
	
	/**
	 * Consumes SSPR first; when that fails for any reason, an EMFA license is consumed instead.
	 */
	public static void performDynamicLicenseConsumption(final Long userLoginId) throws Exception
	{
		try
		{
			consumeSSPRLicenseIfNot(userLoginId);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "consumeDefaultUserLicenseIfNot : SSPR License limit exceeded hence consuming EMFA license - "+ex.getMessage());
			MFAUtil.consumeEMFALicenseIfNot(userLoginId, null, null);
		}
	}
	
	public static void consumeDefaultUserLicenseIfNot(final Long userLoginId) throws Exception
	{
		consumeDefaultUserLicenseIfNot(userLoginId, null);
	}
	
	/**
	 * No consumption is needed only for a technician who is an ADSSP user or has no policy, and
	 * who already holds SSPR or EMFA. A null id always needs consumption.
	 */
	public static boolean isLicenseConsumptionRequired(final Long userLoginId)
	{
		// isUserLicensedForSSPR is always true below 6.0, so on older licenses this part is met
		// for every login.
		if(userLoginId != null && ADSSPRoleHandler.isTechnician(userLoginId) && (ADSSPRoleHandler.isADSSPUser(userLoginId) || PolicyHandler.getPolicyId(userLoginId) == null ) && (isUserLicensedForSSPR(userLoginId) || LicenseComponentUtil.isUserLicensedForComponent(userLoginId, LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId())))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * User license consumption when user enrolling
	 * <p>For enrolling user, license consumption should allowed in the following cases</p>
	 * <ul>
	 * <li>If user logs in as AD user, there will be no Technician associated for fresh install. But for upgrade, in old version AD users gets auto-enrolled incase Auto_enroll is enabled. So technician object won't be available.<br></li>
	 * <li>If user logins as ADSSP user, he must be Technician, but if he there is no policy associated and not licensed then he will be consuming the next available license</li>
	 * <li>If logs in as Domain user or From self-service as AD user.</li>
	 * </ul><br>
	 * <p>Note: Default usage of Technician license now will not be considered as consuming license. Untill the technician is not for EMFA or SSPR usages</p>
	 * @param userLoginId
	 * @param licenseComponent - component to consume the license for; null to consume dynamically
	 * @throws Exception
	 */
	public static void consumeDefaultUserLicenseIfNot(final Long userLoginId, final Integer licenseComponent) throws Exception
	{
		try
		{
			
			if(isLicenseConsumptionRequired(userLoginId))
			{
				// Below 6.0 only SSPR is consumed, whatever component is requested.
				if(LicenseManager.getInstance().getLicenseProductVersion(null) >= 6d)
				{
					// A null component means dynamic consumption. Any other component id not
					// matched below consumes nothing.
					if(licenseComponent == null)
					{
						performDynamicLicenseConsumption(userLoginId);
					}
					else if(licenseComponent == LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId())
					{
						MFAUtil.consumeEMFALicenseIfNot(userLoginId, null, null);
					}
					else if(licenseComponent == LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId())
					{
						consumeSSPRLicenseIfNot(userLoginId);
					}
				}
				else
				{
					consumeSSPRLicenseIfNot(userLoginId);
				}
			}
		}
		catch(Exception ex)
		{
			// Any failure, including an EMFA failure, reaches the caller as "license exceeded".
			throw new ADSSPException("adssp.exception.java.license.license_exceeded_contact_admin");
		}
	}
	
	/**
	 * The id must not be null, as it is unboxed for the comparison. Non-positive ids, licenses
	 * below 6.0 and the default admin always count as licensed.
	 */
	public static boolean isUserLicensedForSSPR(final Long loginId) 
	{
		if(loginId >0 && LicenseManager.getInstance().getLicenseProductVersion(null) >= 6d && !(ADSSPRoleHandler.isDefaultAdmin(loginId)))
		{ 
			return LicenseComponentUtil.isUserLicensedForComponent(loginId, LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId());
		}
		return true;
	}
	
	/**
	 * The looked-up id is passed on as is, so a null id from the lookup reaches the unboxing in
	 * isUserLicensedForSSPR.
	 */
	public static boolean isUserLicensedForSSPR(final String loginName,final String domainName) 
	{
		final Long loginId = ADSSPUserHandler.getLoginId(loginName, domainName);
		return isUserLicensedForSSPR(loginId);
	}
	
	/**
	 * Returns the newest license version whose release build is not above appliedBuildNumber. It
	 * relies on LICENSE_VERSION_VS_BUILD_RELEASED being iterated newest first.
	 */
	public static Double getMaxCompatibleLicenseVersion(Integer appliedBuildNumber)
	{
		Set<String> keys = LICENSE_VERSION_VS_BUILD_RELEASED.keySet();
		// Example: build 6250 is below 6306, so 6.0 is skipped; it is not below 6208, so 5.0 is
		// returned. Build 6306 gives 6.0.
		for(String key : keys)
		{
			Integer buildnumber = Integer.parseInt(LICENSE_VERSION_VS_BUILD_RELEASED.get(key));
			if(appliedBuildNumber >= buildnumber )
			{
				return Double.parseDouble(key);
			}
		}
		// Reached only when the build is below every listed build, e.g. 999 is below 1000, so the
		// result is 4.0.
		return MINIMUM_VERSION;
	}
	
	/**
	 * Update the applied license details in Sym table which will be used to validate the license in cross-versions
	 * @param wield
	 * @param licenseVersion 
	 */
	public static void updateLicenseAppliedDetails(Wield wield, Double licenseVersion)
	{
		String licensenId = wield.getModuleProperties("LicenseDetails").getProperty("LicenseID");
		String licenseDetails = ADSSPPersUtil.getSyMParameter("APPLIED_LICENSE_DETAILS");
		// Details are written only when none exist or the license id changed. Re-applying the same
		// license keeps the build number from its first application. A stored value that is not
		// valid JSON throws here.
		if(licenseDetails == null || !(new JSONObject(licenseDetails).optString("LICENSE_ID").equals(licensenId)))
		{
			final JSONObject licenseDetailsObj = new JSONObject();
			licenseDetailsObj.put("LICENSE_VERSION_NUMBER", licenseVersion);
			licenseDetailsObj.put("LICENSE_ID", licensenId);
			licenseDetailsObj.put("LICENSE_APPLIED_BUILD_NUMBER", com.calvodex.ads.fw.util.CommonUtil.getBuildNumber());
			ADSSPPersUtil.updateSyMParameter("APPLIED_LICENSE_DETAILS", licenseDetailsObj.toString());
		}
	}
}
