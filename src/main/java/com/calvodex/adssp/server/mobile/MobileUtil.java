/*
 * Decides whether a request comes from the native app or the mobile browser site, gates features
 * by app version, and reads and writes the settings row of the SSPMobileAppSettings table that
 * drives the mobile home screen and access restrictions. Request checks read the User-Agent and
 * App-Version headers and the request path. Each setting reader fetches the whole table, uses its
 * first row, and falls back to a default when the table is empty. getMobCustomizedSettings adds
 * display fields to a settings JSON, while updateMobileAppSettings and resetMobileSettings write
 * the row back. doMobileForward routes a JSON response to a JSP page through the static
 * loadTargetMap and keeps the last routed load in the session. The database-backed methods catch
 * and log their exceptions, so callers get a default value rather than an error.
 */
package com.calvodex.adssp.server.mobile;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.configuration.IdentityVerifyHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.mfa.authenticators.SSPMobileAppAuthenticator;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileUtil
{
    private static Logger logger;
    
	 static 
	{
        logger = Logger.getLogger(MobileUtil.class.getName());
	}
	    
    /**
     * Table name used both as the persistence table and as the row name passed to getFirstRow; all
     * setting reads and writes go through it.
     */
    public static final String SSP_MOBILE_APP_SETTINGS = "SSPMobileAppSettings";

    public static final String FORCE_TLS_VALIDATION = "FORCE_TLS_VALIDATION";
    public static final String FORCE_SSL_PINNING = "FORCE_SSL_PINNING";
    
    public static final String HOME_VIEW_PROPERTIES = "HOME_VIEW_PROPERTIES";
    public static final String MOBILE_AUTO_LOGIN = "MOBILE_AUTO_LOGIN";
    public static final String RESTRICT_MOBILE_ACCESS = "RESTRICT_MOBILE_ACCESS";
    public static final String MOBILE_SHOW_DOMAIN_LIST = "MOBILE_SHOW_DOMAIN_LIST";
    public static final String MOBILE_LOGO = "MOBILE_LOGO";
    public static final String PUSH_CONF_ALERT_DISABL_PERIOD = "PUSH_CONF_ALERT_DISABL_PERIOD";
    public static final String MOBILE_SELECT_DOMAIN_OPTION = "MOBILE_SELECT_DOMAIN_OPTION";
    
    public static String[] mobFormElements = {MOBILE_AUTO_LOGIN};
    
    public static final String KEY = "KEY";
    public static final String TXT_VALUE = "TXT_VALUE";
    public static final String ACTION = "ACTION";
    public static final String ENABLED_STATUS = "ENABLED_STATUS";
    
    public static final String TEXT = "TEXT";
    
    public static final String MOB_HOME_RESET = "MOB_HOME_RESET" ;
    public static final String MOB_HOME_UNLOCK = "MOB_HOME_UNLOCK";
    public static final String MOB_HOME_CHANGEPWD = "MOB_HOME_CHANGEPWD";
    public static final String MOB_HOME_SS = "MOB_HOME_SS";
    public static final String MOB_HOME_LOGIN = "MOB_HOME_LOGIN";
    public static final String MOB_HOME_FEEDBACK = "MOB_HOME_FEEDBACK";
    public static final String MOB_HOME_HELP = "MOB_HOME_HELP";
    
    public static List<String> sortableMobHomeElements = Arrays.asList(MOB_HOME_RESET,MOB_HOME_UNLOCK,MOB_HOME_CHANGEPWD);
	
    /**
     * Bit flags packed into the RESTRICT_MOBILE_ACCESS column: 1 restricts the mobile browser site
     * and 2 restricts the native app, so a stored 3 restricts both.
     */
    public static final int BROWSER_BIT_VALUE = 1;
    public static final int APP_BIT_VALUE = 2;

    /**
     * Columns copied by getMobileAppSettings into the settings JSON, in this order; a column added
     * to the table only reaches that JSON once it is listed here.
     */
    public static String[] mobileSettngColumns = {HOME_VIEW_PROPERTIES, MOBILE_AUTO_LOGIN, RESTRICT_MOBILE_ACCESS, FORCE_TLS_VALIDATION, FORCE_SSL_PINNING, MOBILE_SHOW_DOMAIN_LIST, MOBILE_SELECT_DOMAIN_OPTION, MOBILE_LOGO};
    public static String[] mobileHomeViewNonSortableActionKeys = {"serverSettings","login","help","feedback"};
    
    /**
     * Maps a LOAD value from a self-service JSON response to the JSP page that renders it; filled
     * once in the static block below and only read afterwards by doMobileForward.
     */
    private static JSONObject loadTargetMap;
    
    static
    {
        try
        {
        	loadTargetMap = new JSONObject();
            loadTargetMap.put("selfservice-components/user-verification", "/jsp/mobile/mapp/passwordselfservice/accounts/VerifyUser.jsp");
            loadTargetMap.put("selfservice-components/reset-password", "/jsp/mobile/mapp/passwordselfservice/accounts/ResetPassword.jsp");
            loadTargetMap.put("selfservice-components/unlock-account", "/jsp/mobile/mapp/passwordselfservice/accounts/UnlockAccount.jsp");
            loadTargetMap.put("authenticators/choose-authenticator", "/jsp/mobile/mapp/passwordselfservice/accounts/ChooseVerifyMode.jsp");
            loadTargetMap.put("selfservice-components/workflow-verification", "/jsp/mobile/mapp/passwordselfservice/accounts/ADQuestions.jsp");
            loadTargetMap.put("user-disclaimer", "/jsp/mobile/mapp/passwordselfservice/accounts/UserDisclaimer.jsp");
            
            
            // AUTH_COMPONENTS and AUTH_PAGES are paired by index, so the two arrays must stay
            // aligned; if AUTH_PAGES were shorter, the exception would be logged and the map would
            // keep only the entries added before it.
            for(int i=0;i<MFAConstants.AUTH_COMPONENTS.length;i++)
            {
            	loadTargetMap.put(MFAConstants.AUTH_COMPONENTS[i], MFAConstants.AUTH_PAGES[i]);
            }
            
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, ":: Exception in the static block :: "+  e.getMessage(), e);
        }
    }
    
    /**
     * True for the native app on any path, or for a mobile browser user agent on a page under /m/.
     */
    public static boolean isMobileAccess(HttpServletRequest request)
    {
        return isNativeApp(request) || isMobile(request);
    }
    
    /**
     * Checks only the path, not the user agent: the URI must start with /m/ or with the context
     * path followed by /m/. With the root context both prefixes are the same.
     */
    public static boolean isMobileRequest(HttpServletRequest request)
    {
    	boolean isMobileRequest = false;
    	String contextURL = request.getContextPath() + "/m/";
    	if (request.getRequestURI().startsWith("/m/") || request.getRequestURI().startsWith(contextURL)) {
    		isMobileRequest = true;
    	}
    	return isMobileRequest;
    }
    
    /**
     * This method return the value of select domain option for mobile
     */
    public static Boolean getSelectDomainOption() 
    {
    	// Defaults to enabled when the table has no row or the read fails; a null column value is
    	// returned as null.
    	Boolean isOptionEnabled = true;
    	try
    	{
    		DataObject dataObj = DBUtil.getPersistenceLite().get(SSP_MOBILE_APP_SETTINGS, (Criteria) null);
    	    if(!dataObj.isEmpty())
    	    {
    	    	Row appSettingRow = dataObj.getFirstRow(SSP_MOBILE_APP_SETTINGS);
    	    	isOptionEnabled = (Boolean) appSettingRow.get(MOBILE_SELECT_DOMAIN_OPTION);
    	    }
		}
    	catch (Exception e) 
    	{
    		logger.log(Level.SEVERE,":: Exception in the getSelectDomainOption :: "+e.getMessage(),e);
		}
    	return isOptionEnabled;
    }
    
    /**
     * The match is a case-insensitive substring test, so any User-Agent containing "napp", such as
     * "NApp_Android", counts as the native app.
     */
    public static boolean isNativeApp( HttpServletRequest request )
    {
        boolean isNativeApp = false;
    	if(request != null && request.getHeader("User-Agent") != null )
        {
            String ua = request.getHeader("User-Agent").toLowerCase();
            if (ua.contains("napp")) 
            {
            	isNativeApp = true;
            }
        }
    	return isNativeApp;
    }
    
    /**
     * The two numbers are the minimum Android and iOS app versions, in the digits-joined form
     * produced by convertVersionToLong.
     */
    public static boolean isADSQASupported( HttpServletRequest request)
    {
    	return isThisFeatureSupported( request, 131L, 134L );
    }
    
    public static Boolean isMFASupportedApp( HttpServletRequest request )
    {
    	return isThisFeatureSupported( request, 126L, 128L );
    }
    
    /**
     * Requires both the native-app User-Agent and an App-Version header. The version is compared
     * against the Android or the iOS minimum according to getMobileProvider. For example,
     * App-Version "1.6" on an iOS agent becomes 16, which fails a minimum of 128.
     */
    public static Boolean isThisFeatureSupported( HttpServletRequest request, Long minAndroidVersion, Long minIOSVersion)
    {
    	String appVersion = request.getHeader("App-Version");
        Boolean isFeatureSupported = false;
        
        if( (isNativeApp( request ) && appVersion != null) ){
            Long version = convertVersionToLong(appVersion);
            boolean isAndroid = isProviderAndroid(request);
            if(version != null && ((isAndroid && version >= minAndroidVersion ) || ( !isAndroid && version >= minIOSVersion ))){
                isFeatureSupported = true;
            }
        }
        
        return isFeatureSupported;
    }
    
    /**
     * Strips the dots and reads the remaining digits as one number, so "2.4.1" becomes 241 and
     * "1.10" becomes 110; a blank string gives null, and a part containing non-digits makes
     * Long.valueOf throw NumberFormatException to the caller.
     */
    public static Long convertVersionToLong( String version )
    {   
        if(version == null) {
            return null;
        }
        
        version = version.trim();
        String[] subPart = version.split("\\."); 
        version = "";
        for (int i=0; i<subPart.length;i++){
            version+=subPart[i];
        }
        return version.equals("") ? null : Long.valueOf(version);
    }
    
    public static boolean isProviderAndroid( HttpServletRequest request )
    {
        boolean isProviderAndroid = false;
        // getMobileProvider never returns null, so equalsIgnoreCase is always called on a value.
        String provider = getMobileProvider( request );

        if(provider.equalsIgnoreCase("NApp_Android") ){
            isProviderAndroid = true; 
        }
        return isProviderAndroid;
    }
    
    public static String getMobileProvider( HttpServletRequest request )
    {
        // Android is reported only when the whole lowercased User-Agent equals "napp_android"; any
        // other value, including a missing header, yields "NApp_IOS".
        String sUserAgent = request.getHeader("User-Agent");
        sUserAgent = sUserAgent != null ? sUserAgent.toLowerCase() : "";
        
        if( sUserAgent.equals("napp_android")){
            return "NApp_Android";
        }
        
        return "NApp_IOS";
    }
    
    /**
     * Lists the verification IDs that cannot be used on the mobile browser site: QR code, TOTP,
     * push notification and fingerprint. For the native app, or for a request that is neither, the
     * list is empty.
     */
    public static List<String> getNonSupportedList(HttpServletRequest request)
    {
		List<String> nonSupMandList = new ArrayList<String>();
		boolean isMobileSite = MobileUtil.isMobile(request);
		boolean isNativeApp = MobileUtil.isNativeApp(request);
		if (isMobileSite || isNativeApp) 
		{
			if (isMobileSite) {
				nonSupMandList.add(String.valueOf(IdentityVerifyHandler.QR_CODE_VERIFICATION_ID));
				nonSupMandList.add(String.valueOf(IdentityVerifyHandler.TOTP_VERIFICATION_ID));
				nonSupMandList.add(String.valueOf(IdentityVerifyHandler.PN_VERIFICATION_ID));
				nonSupMandList.add(String.valueOf(IdentityVerifyHandler.FINGER_PRINT_VERIFICATION_ID));
			
			}
		}
		return nonSupMandList; 
    }

    /**
     * Both conditions are needed: a mobile user agent on a non-/m/ page, or a desktop agent on
     * /m/, gives false.
     */
    public static boolean isMobile( HttpServletRequest request )
    {
    	boolean isMobile = false;
    	if(request != null && request.getHeader("User-Agent") != null)
        {
            String ua = request.getHeader("User-Agent").toLowerCase();

            String contextURL=request.getContextPath() + "/m/";
            
            // Mobile user agent requesting a page under /m/
            if (isUserAgentMobile(ua) && (request.getRequestURI().startsWith("/m/") || request.getRequestURI().startsWith(contextURL))) 
            {
                isMobile = true;
            }
        }
    	return isMobile;
    }
    
    /**
     * Expects a lowercased user agent, because it matches lowercase tokens only; the broad
     * "mobile" token covers most phone browsers not caught by the named ones.
     */
    public static boolean isUserAgentMobile(String ua)
    {
        boolean isUserAgentMobile = false;
        if (ua != null && (ua.indexOf("android") != -1 || ua.indexOf("blackberry") != -1 || ua.indexOf("iemobile") != -1 || ua.indexOf("mobile") != -1 ))
        {
                isUserAgentMobile = true;
        }
        return isUserAgentMobile;
    }
    
    /**
     * Detects the embedded web views the app opens for SAML and other web flows, by their
     * User-Agent markers in any letter case.
     */
    public static boolean isNappWebview(HttpServletRequest request)
    {
    	boolean isNappWebview = false;
    	if(request != null && request.getHeader("User-Agent") != null)
        {
            String ua = request.getHeader("User-Agent").toLowerCase();
            if (ua.indexOf("ssp-mobile-saml-webview")!= -1 || ua.indexOf("ssp-mobile-webview")!= -1)
            {
            	isNappWebview = true;
            }
        }
    	return isNappWebview;
    }
    
    /**
     * Return true if the app setting corresponding to the given column name is enabled
     * @param columnName
     */
    public static Boolean isMobileAppSettingEnabled(String columnName)
    {
    	// Builds a "column = true" criteria and reports whether any row matches. The caller must
    	// pass a boolean column of the table; an unknown column name ends in the catch and yields
    	// false.
    	try 
    	{
    		Criteria criteria = new Criteria(Column.getColumn(SSP_MOBILE_APP_SETTINGS, columnName),true,QueryConstants.EQUAL);
			return DBUtil.isRowExist(SSP_MOBILE_APP_SETTINGS, criteria);
		}
    	catch (Exception e) 
    	{
    		logger.log(Level.SEVERE,":: Exception in the isMobileAppSettingEnabled :: "+e.getMessage(),e);
		}
    	return false;
    }
    
    /**
     * This method returns whether the app bit of "Restrict Mobile Access" is set in the SSP_MOBILE_APP_SETTINGS table.
     */
    public static Boolean isMobileAppAccessRestricted() 
    {
    	// Reads the bit-packed RESTRICT_MOBILE_ACCESS value and tests the app bit: a stored 2 or 3
    	// gives true, 0 or 1 gives false. An empty table or a failed read gives false.
    	Boolean isRestricted = false;
    	try
        {
        	DataObject dataObj = DBUtil.getPersistenceLite().get(SSP_MOBILE_APP_SETTINGS, (Criteria) null);
            if(!dataObj.isEmpty())
            {
            	Row appSettingRow = dataObj.getFirstRow("SSPMobileAppSettings");
            	int mobileAccessRestriction = ((Long) appSettingRow.get(RESTRICT_MOBILE_ACCESS)).intValue();
            	isRestricted = (mobileAccessRestriction & APP_BIT_VALUE) == APP_BIT_VALUE;
            }
        }
        catch (Exception e) 
        {
        	logger.log(Level.SEVERE,":: Exception in the isMobileAppAccessRestricted :: "+e.getMessage(),e);
        }
    	return isRestricted;
    }
    
    /**
     * This method returns whether the mobile site is restricted for the given request URI,
     * either by the browser restriction bit or by the home action the page belongs to being disabled.
     */
    public static Boolean isMobileSiteAccessRestricted(String requestURI)
    {
        boolean isMobSiteRestricted = false;
    	try
    	{
    		DataObject dataObj = DBUtil.getPersistenceLite().get(SSP_MOBILE_APP_SETTINGS, (Criteria) null);
    		if(!dataObj.isEmpty()){
    			Row appSettingRow = dataObj.getFirstRow("SSPMobileAppSettings");
    			// A null column value makes the Long unboxing throw, which is caught below and
    			// leaves the result false.
    			int mobileAccessRestriction = ((Long) appSettingRow.get(RESTRICT_MOBILE_ACCESS)).intValue();
    			isMobSiteRestricted = (mobileAccessRestriction & BROWSER_BIT_VALUE) == BROWSER_BIT_VALUE;
    		}
    		if(isMobSiteRestricted)
    		{
    			// With the browser bit set, the site is blocked everywhere except the
    			// device-enrollment page once the iOS profile configuration has reached step4.
    			if(requestURI.contains("mDeviceEnrollment") && "step4".equalsIgnoreCase(IOSProfileConfigHandler.getStepfromDB()) )
    			{
    				//Mobile Enrollment Scenario
    				isMobSiteRestricted = false;
    			}
    		}
    		else
    		{
    			// Without the browser bit, each page is blocked when the home action it serves is
    			// disabled. The authorization page stays open while either login or password
    			// change is enabled, and enrollment is blocked until step4.
    			if(requestURI.contains("mReset")){
    				isMobSiteRestricted = !(isResetOptEnabled());
    			}else if(requestURI.contains("mUnlock")){
    				isMobSiteRestricted = !(isUnlockOptEnabled());
    			}else if(requestURI.contains("mAuthorization")){
    				isMobSiteRestricted = (!isLoginOptEnabled() && !isChangePwdOptEnabled());
    			}else if(requestURI.contains("mDeviceEnrollment") && !"step4".equalsIgnoreCase(IOSProfileConfigHandler.getStepfromDB()) )
    			{ 
    				//Restricting mobile enrollment page
    				isMobSiteRestricted = true;
    			}
    			
    		}
    	} 
    	catch (Exception e) 
    	{
    		logger.log(Level.SEVERE,":: Exception in the isMobileSiteAccessRestricted :: "+e.getMessage(),e);
		}
    	return isMobSiteRestricted;
    }
    
    public static boolean isResetOptEnabled(){
    	return getActionKeyEnabledStatus(MOB_HOME_RESET);
    }  
    
    public static boolean isUnlockOptEnabled(){
    	return getActionKeyEnabledStatus(MOB_HOME_UNLOCK);
    }  
    
    public static boolean isLoginOptEnabled(){
    	return getActionKeyEnabledStatus(MOB_HOME_LOGIN);
    }     
    
    public static boolean isChangePwdOptEnabled(){
    	return getActionKeyEnabledStatus(MOB_HOME_CHANGEPWD);
    } 
       
    public static boolean isServSettngOptEnabled(){
    	return getActionKeyEnabledStatus(MOB_HOME_SS);
    }
    
    /**
     * This method return the value if given action's is enabled or not.
     * @param actionKey
     */
    public static boolean getActionKeyEnabledStatus(String actionKey)
    {
    	// Scans HOME_VIEW_PROPERTIES and keeps the ENABLED_STATUS of the last entry that has an
    	// ACTION and whose KEY matches. A key that never matches keeps the default true.
    	// getBoolean accepts both a JSON boolean and the strings "true"/"false", which the default
    	// settings use.
    	boolean isActionKeyEnabled = true; // By default action is enabled then only disable
    	JSONObject homeViewProp;
   	 	
    	try
    	{
    		DataObject dataObj = DBUtil.getPersistenceLite().get(SSP_MOBILE_APP_SETTINGS, (Criteria) null);
    		if(!dataObj.isEmpty())
	        {
	           	Row appSettingRow = dataObj.getFirstRow(SSP_MOBILE_APP_SETTINGS);
	           	String viewProps = (String) appSettingRow.get(HOME_VIEW_PROPERTIES);
           		JSONArray homeViewProperties = new JSONArray(viewProps);
           		if((homeViewProperties != null) && (homeViewProperties.length() > 0)){
           			for(int index = 0; index < homeViewProperties.length(); index++){
           				homeViewProp = homeViewProperties.getJSONObject(index);
           				if(homeViewProp.has(ACTION)){
           					// An entry with ACTION but no KEY makes optString return null and
           					// equals throw; the catch then returns whatever value had been reached
           					// so far.
           					if(homeViewProp.optString(KEY, null).equals(actionKey)){
           						isActionKeyEnabled = homeViewProp.getBoolean(ENABLED_STATUS);
           					}
           				}
           			} 
           		}
	        }
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,":: Exception in the getActionKeyEnabledStatus :: "+e.getMessage(),e);
		}
    	return isActionKeyEnabled;
    }

    public static Boolean showDomainList() 
    {
    	// Defaults to showing the list when the table has no row or the read fails.
    	Boolean isShowDomainListEnabled = true;
    	try
        {
        	DataObject dataObj = DBUtil.getPersistenceLite().get(SSP_MOBILE_APP_SETTINGS, (Criteria) null);
            if(!dataObj.isEmpty())
            {
            	Row appSettingRow = dataObj.getFirstRow("SSPMobileAppSettings");
            	isShowDomainListEnabled = (Boolean) appSettingRow.get(MOBILE_SHOW_DOMAIN_LIST);
            }
        }
    	catch (Exception e) 
    	{
    		logger.log(Level.SEVERE,":: Exception in the showDomainList :: "+e.getMessage(),e);
		}
    	return isShowDomainListEnabled;
    }
    
    public static  JSONObject getMobileAppSettings()
    {
    	// Returns null when the table has no row. org.json drops a key whose put value is null, so
    	// null columns are absent from the result rather than present as null.
    	JSONObject appSettingProp = null;
    	try
    	{
    		DataObject dataObj = DBUtil.getPersistenceLite().get(SSP_MOBILE_APP_SETTINGS, (Criteria) null);
    		if(!dataObj.isEmpty())
    		{
    			appSettingProp = new JSONObject();
    			Row appSettingRow = dataObj.getFirstRow("SSPMobileAppSettings");
    			for(int index=0; index < mobileSettngColumns.length ;index++)
    			{
    				String key = mobileSettngColumns[index];
    				appSettingProp.put(key, appSettingRow.get(key));
    			}
    		}
    	}
    	catch (Exception e) 
    	{
    		logger.log(Level.SEVERE,":: Exception in the getMobileAppSettings :: "+e.getMessage(),e);
		}
    	return appSettingProp;
    }

    public static void updateMobileAppSettings( JSONObject appSettingProp, ADSResourceBundle mobI18N)
    {
    	try
    	{
    		// Uses getPersistence for this read-modify-write, unlike the read-only getters that
    		// use getPersistenceLite.
    		DataObject dataObj = DBUtil.getPersistence().get(SSP_MOBILE_APP_SETTINGS, (Criteria) null);
	           if(!dataObj.isEmpty())
	           {
	        	   // verifyCustomText runs first so that, when no label was customized, the stored
	        	   // home properties no longer carry the default TEXT values.
	        	   if(appSettingProp.has(HOME_VIEW_PROPERTIES))
	        	   {
	        		   verifyCustomText( appSettingProp,  mobI18N);
	        	   }
	        	    Row appSettingRow = dataObj.getFirstRow(SSP_MOBILE_APP_SETTINGS);
	        	    // Each key of the input must be a column of the table. Every value is written
	        	    // through optString, so numbers and booleans reach the row as their string
	        	    // forms and a nested JSONArray as its JSON text.
	        	    Iterator keys = appSettingProp.keys();
	    		    while(keys.hasNext())
	    			{
	    				String key = (String)keys.next();
	    				appSettingRow.set(key,appSettingProp.optString(key,null));
					}
	    		    dataObj.updateRow(appSettingRow);
	    		    DBUtil.getPersistence().update(dataObj);
	        }
		}
    	catch (Exception e) 
    	{
    		logger.log(Level.SEVERE,":: Exception in the updateMobileAppSettings :: "+e.getMessage(),e);
		}
    }
    
    private static void verifyCustomText(JSONObject appSettingProp, ADSResourceBundle mobI18N) 
    {
    	try
    	{
    		// Removes TEXT from each home entry whose label equals the localized default for its
    		// TXT_VALUE. Only if every entry matches does the stripped array replace
    		// HOME_VIEW_PROPERTIES. An entry without TEXT, or with other text, stops the scan and
    		// leaves the input unchanged; for example, renaming one button keeps all labels stored
    		// as given.
    		JSONArray homeViewProperties = new JSONArray(appSettingProp.optString(HOME_VIEW_PROPERTIES,"[]"));
    	    boolean isCustomized = false;
    	    
			for(int i=0; i< homeViewProperties.length(); i++)
			{
				JSONObject prop = homeViewProperties.getJSONObject(i);
				if(prop.has(TEXT) && prop.optString(TEXT,null).equals(mobI18N.getString(prop.optString(TXT_VALUE,null)))){
					prop.remove(TEXT);
				}else{
					isCustomized = true;
					break;
				}
			}
			if(!isCustomized)
			{
			   appSettingProp.put(HOME_VIEW_PROPERTIES, homeViewProperties);
			}
    	}
    	catch (Exception e) 
    	{
    		logger.log(Level.SEVERE,":: Exception in the verifyCustomText :: "+e.getMessage(),e);
		}
	}

	/**
	 * Mutates the given settings JSON in place into the form the settings page shows, adding logo,
	 * label, enabled, sortable, auth and restriction fields. Any failure is logged and leaves the
	 * fields set up to that point.
	 */
	public static void getMobCustomizedSettings(JSONObject mobileSettings,HttpServletRequest request)
    {
    	try
    	{
    		String mobLogoPath = null;
	    	if(mobileSettings.has("MOBILE_LOGO"))
			{
	    		mobLogoPath = mobileSettings.optString("MOBILE_LOGO",null);
	    		// The path is made root-relative first, so the line below can prefix ".."
	    		// uniformly: "images/logo.png" and "/images/logo.png" both end as
	    		// "../images/logo.png".
	    		if(!mobLogoPath.startsWith("/")){
	    			mobLogoPath = "/" + mobLogoPath;
	    		}
			}
	    	if(mobLogoPath ==null || mobLogoPath.equals("")||mobLogoPath.equals("null"))
			{
	    		// Without a MOBILE_LOGO entry, the general product logo path is used instead.
	    		JSONObject logoProps = ADSSPPersUtil.getLogoProps();
			 	mobLogoPath = logoProps.optString("LOGO_PATH",null);
			}
	    	mobLogoPath = mobLogoPath.startsWith("/") ? ".."+mobLogoPath : "../"+mobLogoPath;
	    	// The locale comes from the logged-in user's session ID, so labels follow that user's
	    	// language.
	    	Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		    Locale locale = ResourceBundleMgr.getInstance().getClientLocale(loginId, request);
		    ADSResourceBundle mobI18N = I18N.getInstance().getBundle(locale, "MOBILE");
		    
		    JSONArray homeViewProps = new JSONArray(mobileSettings.optString(HOME_VIEW_PROPERTIES,null));
		    for(int i=0;i<homeViewProps.length();i++)
		    {
		    	JSONObject homeViewProp = (JSONObject) homeViewProps.get(i);
		    	// An entry without its own TEXT gets the localized default label, mirroring the
		    	// stripping done by verifyCustomText on save.
		    	if(!homeViewProp.has(TEXT)){
		    		homeViewProp.put(TEXT, mobI18N.getString(homeViewProp.optString(TXT_VALUE,null)));
		    	}
		    	// ENABLED_STATUS is compared as a string, so both the string "true" and a JSON
		    	// true give IS_ENABLED true.
		    	homeViewProp.put("IS_ENABLED", homeViewProp.optString(ENABLED_STATUS,null).equals("true"));
		    	// Only reset, unlock and change password can be reordered; the remaining home
		    	// buttons stay in place.
		    	homeViewProp.put("IS_SORTABLE", sortableMobHomeElements.contains(homeViewProp.optString(KEY,null)));
		    }
		    
		    mobileSettings.put(HOME_VIEW_PROPERTIES, homeViewProps);
			mobileSettings.put("LOGO_PATH", mobLogoPath);
			mobileSettings.put("IS_MOBILE_APP_AUTH_ENABLED", SSPMobileAppAuthenticator.isMobileAppAuthEnabled() || MFAConfigurationHandler.isConfigured(MFAConfigurationHandler.PN_VERIFICATION_ID, MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID, MFAConfigurationHandler.QR_CODE_VERIFICATION_ID, MFAConfigurationHandler.TOTP_VERIFICATION_ID));
			
			// The bits are read before RESTRICT_MOBILE_ACCESS is overwritten with a boolean. For
			// example, 1 gives RESTRICT_MOBILE_ACCESS true, IS_MOB_BRWSE_RESTRICTED true and
			// IS_MOB_APP_RESTRICTED false, and a missing key counts as 0.
			int mobileAccessRestriction =  (mobileSettings.has("RESTRICT_MOBILE_ACCESS")) ?  mobileSettings.getInt("RESTRICT_MOBILE_ACCESS") : 0;
			mobileSettings.put("RESTRICT_MOBILE_ACCESS", mobileAccessRestriction!=0);
			mobileSettings.put("IS_MOB_BRWSE_RESTRICTED", (mobileAccessRestriction & BROWSER_BIT_VALUE) == BROWSER_BIT_VALUE);
			mobileSettings.put("IS_MOB_APP_RESTRICTED", (mobileAccessRestriction & APP_BIT_VALUE) == APP_BIT_VALUE );
    	}
    	catch (Exception e) 
    	{
    		logger.log(Level.SEVERE,":: Exception in the getMobCustomizedSettings :: "+e.getMessage(),e);
		}
    }

    /**
     * Replaces the settings row with defaults while keeping the two domain options. When the table
     * has no row, nothing is written but success is still reported.
     */
    public static void resetMobileSettings(JSONObject responseObj) throws Exception
    {
    	 try
    	 {
    		 DataObject dataObj = DBUtil.getPersistence().get(SSP_MOBILE_APP_SETTINGS, (Criteria) null);
	         if(!dataObj.isEmpty())
	         {
	        	 JSONObject preserveValue = new JSONObject();
	        	 
	        	 Row oldRow = dataObj.getFirstRow(SSP_MOBILE_APP_SETTINGS);
	        	 //Handling preserve Data
	        	 preserveValue.put(MOBILE_SHOW_DOMAIN_LIST, oldRow.get(MOBILE_SHOW_DOMAIN_LIST));
	        	 // A null column value is dropped by org.json put, so addDefaultMobileSettings
	        	 // then leaves that column at the table default.
	        	 preserveValue.put(MOBILE_SELECT_DOMAIN_OPTION, oldRow.get(MOBILE_SELECT_DOMAIN_OPTION));
	        	 
	        	 // The delete is committed before the new row is added, so
	        	 // addDefaultMobileSettings works on an empty table.
	        	 dataObj.deleteRow(oldRow);
		         DBUtil.getPersistence().update(dataObj);
		         
		         // addDefaultMobileSettings logs its own exceptions, so only failures while
		         // reading or deleting reach the catch that sets eSTATUS.
		         addDefaultMobileSettings(preserveValue);
	         }
	         responseObj.put("sSTATUS", "adssp.common.text.success_update");
    	 }
    	 catch (Exception e) 
    	 {
    		 responseObj.put("eSTATUS", "adssp.common.text.update_failed");
    		 logger.log(Level.SEVERE,":: Exception in the resetMobileSettings :: "+e.getMessage(),e);
		}
    }

	private static void addDefaultMobileSettings(JSONObject preserveValue) 
	{
		// Seven home buttons with their label keys and actions; all are enabled except change
		// password. ENABLED_STATUS is stored as strings, which getActionKeyEnabledStatus and
		// getMobCustomizedSettings both accept.
		String mobileHomeSettings = "[{\"KEY\":\"MOB_HOME_RESET\",\"TXT_VALUE\":\"adssp.mobile.home.button.password_reset\",\"ACTION\":\"resetPassword\",\"ENABLED_STATUS\":\"true\"},{\"KEY\":\"MOB_HOME_UNLOCK\",\"TXT_VALUE\":\"adssp.mobile.home.button.account_unlock\",\"ACTION\":\"unlockAccount\",\"ENABLED_STATUS\":\"true\"},{\"KEY\":\"MOB_HOME_CHANGEPWD\",\"TXT_VALUE\":\"adssp.mobile.home.button.password_change\",\"ACTION\":\"changePwd\",\"ENABLED_STATUS\":\"false\"},{\"KEY\":\"MOB_HOME_SS\",\"TXT_VALUE\":\"adssp.mobile.home.button.server_settings\",\"ACTION\":\"serverSettings\",\"ENABLED_STATUS\":\"true\"},{\"KEY\":\"MOB_HOME_LOGIN\",\"TXT_VALUE\":\"adssp.mobile.login.button.login\",\"ACTION\":\"login\",\"ENABLED_STATUS\":\"true\"},{\"KEY\":\"MOB_HOME_HELP\",\"TXT_VALUE\":\"adssp.mobile.home.button.help\",\"ACTION\":\"help\",\"ENABLED_STATUS\":\"true\"},{\"KEY\":\"MOB_HOME_FEEDBACK\",\"TXT_VALUE\":\"adssp.mobile.home.button.feedback\",\"ACTION\":\"feedback\",\"ENABLED_STATUS\":\"true\"}]";
		try
		{
			DataObject dataObj = DBUtil.getPersistence().get(SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			// Columns other than the home properties and the preserved domain options take their
			// table defaults.
			Row newRow = new Row(SSP_MOBILE_APP_SETTINGS);
			newRow.set(HOME_VIEW_PROPERTIES, mobileHomeSettings);
			
			// Handling preserve Data
			if(preserveValue.has(MOBILE_SHOW_DOMAIN_LIST))
			{
				newRow.set(MOBILE_SHOW_DOMAIN_LIST, preserveValue.get(MOBILE_SHOW_DOMAIN_LIST));
			}
			if(preserveValue.has(MOBILE_SELECT_DOMAIN_OPTION))
			{
				newRow.set(MOBILE_SELECT_DOMAIN_OPTION, preserveValue.get(MOBILE_SELECT_DOMAIN_OPTION));
			}
			
			dataObj.addRow(newRow);
			DBUtil.getPersistence().add(dataObj);
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,":: Exception in the addDefaultMobileSettings :: "+e.getMessage(),e);
		}
    }
    
    /**
     * Convenience overload that takes the URI and session from the request and detects a mobile
     * browser with isMobile.
     */
    public static boolean isMobileForward(HttpServletRequest request)
    {
    	String requestURI = request.getRequestURI();
		return isMobileForward(requestURI, request.getSession(), isMobile(request));
		
    }
    
    public static boolean isMobileForward(String requestURI, HttpSession session, boolean isMobile){
        
        // Any of these URI markers, or the isMobile flag, marks the request as mobile site; the
        // "/m/" test already covers the first three markers.
        Boolean mobileSite =  isMobile || requestURI.contains("m/mSelfService")|| requestURI.contains("m/mMFA") || requestURI.contains("m/mLoginAction") || requestURI.contains("/m/") || requestURI.contains("/mAuthorization")|| requestURI.contains("/mSelfChangePassword") || requestURI.contains("/mPasswordSelfService");
        
        if(session != null){
        	// The flag is sticky: once MOBILE_SITE is stored as true, later requests on non-mobile
        	// URIs in the same session are still treated as mobile. A false result is never
        	// written back.
        	if(!mobileSite && session.getAttribute("MOBILE_SITE") !=null)
        	{
        		mobileSite = (Boolean) session.getAttribute("MOBILE_SITE");
        	}
        	if(mobileSite){
        		session.setAttribute("MOBILE_SITE", mobileSite);
        	}
        }
        return mobileSite; 
    }
    
    public static void doMobileForward(HttpServletRequest request, HttpServletResponse response,JSONObject responseObj)
    {
        try
        {
            response.setContentType("text/html");
            
            /**
             * The load is taken from the JSON object when it has one, otherwise from the load persisted in the session.
             * A load that maps to a page is persisted to the session.
             */
            String load = (responseObj.has("LOAD")) ? responseObj.optString("LOAD",null) : ((request.getSession().getAttribute("PERSIST_LOAD") != null)?((String)request.getSession().getAttribute("PERSIST_LOAD")) : "NULL");
            
            // Only loads found in loadTargetMap are persisted, so a later response without LOAD
            // re-renders the last mapped page.
            if(loadTargetMap.has(load))
            {
            	request.getSession().setAttribute("PERSIST_LOAD", load);
            	request.setAttribute("RESPONSE", responseObj);
            	RequestDispatcher rd; 
            	// Once an e-mail address or mobile number has been chosen for an OTP, the
            	// code-entry page is shown instead of the mapped page; a resend request gets the
            	// raw JSON, so the app keeps its current page.
            	if(responseObj.has("CHOSEN_MAIL_ADDRESS") || responseObj.has("CHOSEN_MOBILE_NUMBER"))
            	{
            		if(responseObj.has("RESEND_OTP"))
            		{
            			CommonUtil.setResponseJSON(response, responseObj.toString());
            			return;
            		}
            		rd = request.getRequestDispatcher("/jsp/mobile/mapp/passwordselfservice/accounts/VerificationCode.jsp");
            	}
            	else
            	{
            		rd = request.getRequestDispatcher(loadTargetMap.optString(load,null));
            	}
            	rd.include(request, response);
            }
            else if(load.equals("VERIFICATION_SUCCESS") && responseObj.has("OPERATION") && responseObj.optString("OPERATION",null).equals("twofactor") && responseObj.has("REPLACE_LOCATION"))
            {
            	request.setAttribute("RESPONSE", responseObj);
                RequestDispatcher rd = request.getRequestDispatcher("/jsp/mobile/mapp/passwordselfservice/accounts/CommonLoginForm.jsp");
                rd.forward(request, response);
            }
            else if("selfservice-components/result-page".equals(responseObj.optString("LOAD",null)))
            {
            	JSONArray status = new JSONArray();
            	if(responseObj.has("WF_STATUS")) {
            		status.put(responseObj.get("WF_STATUS"));
            	}
            	
            	if(responseObj.has("SL_STATUS"))
            	{
            		// The SL_STATUS object is copied into the list with its STATUS also written as
            		// TYPE, so the page can treat all entries alike.
            		status.put(responseObj.getJSONObject("SL_STATUS").put("TYPE", responseObj.getJSONObject("SL_STATUS").get("STATUS")));
            	}
            	
            	if(responseObj.has("SUCCEEDED_ACCOUNTS"))
            	{
            		JSONArray succeededAccounts = responseObj.optJSONArray("SUCCEEDED_ACCOUNTS");
            		for(int i=0;i< succeededAccounts.length();i++){
            			JSONObject account = succeededAccounts.getJSONObject(i);
            			// Account objects are modified in place, so the same objects inside
            			// SUCCEEDED_ACCOUNTS and FAILED_ACCOUNTS also gain the TYPE key; the page
            			// sees workflow, then SL, then succeeded, then failed entries.
            			status.put(account.put("TYPE", "SUCCESS"));
            		}
            	}
            	
            	if(responseObj.has("FAILED_ACCOUNTS"))
            	{
            		JSONArray failedAccounts = responseObj.optJSONArray("FAILED_ACCOUNTS");
            		for(int i=0;i< failedAccounts.length();i++){
            			JSONObject account = failedAccounts.getJSONObject(i);
            			status.put(account.put("TYPE", "fail"));	
            		}
            	}
            	
            	responseObj.put("STATUS", status);
            	request.setAttribute("RESPONSE", responseObj);
            	RequestDispatcher rd;
            	// A failed reset with retry allowed goes back to the reset form; every other
            	// result returns to the mobile home page with result=true.
            	if(responseObj.optBoolean("IS_RETRY_ENABLED") && responseObj.has("OPERATION") && responseObj.optString("OPERATION",null).equals("reset"))
            	{
            		rd = request.getRequestDispatcher("/jsp/mobile/mapp/passwordselfservice/accounts/ResetPassword.jsp");
            		rd.include(request, response);
            	}
            	else
            	{
            		rd = request.getRequestDispatcher("/m/home?result=true");
            		rd.include(request, response);
            	}
            }
            else if("verify-saml".equals(responseObj.optString("LOAD",null)) || ("OWA".equals(responseObj.optString("SYSTEM_MFA_TYPE","")) && responseObj.has("REPLACE_LOCATION")))
            {
                // SAML verification and OWA system MFA leave the mobile pages through a client
                // redirect to REPLACE_LOCATION.
                response.sendRedirect(responseObj.optString("REPLACE_LOCATION",null));
            }
            else
            {
                // Anything not routed above goes back to the client as plain JSON text.
                CommonUtil.setResponseText(response, responseObj.toString());
            }
        }
        catch (Exception e) 
        {
			logger.log(Level.SEVERE,":: Exception in the doMobileForward :: "+e.getMessage(),e);
		}
    }
    
    public static boolean isDuoV4SupportedForNativeApp(HttpServletRequest request) 
	{
    	return isThisFeatureSupported( request, 165L, 159L );
    }
    
    /**
     * Delegates to the class of the same simple name in the adsm common package, which reads the
     * version from a JSON request object instead of headers.
     */
    public static boolean isDuoV4SupportedForNativeApp(JSONObject requestObject) throws Exception 
	{
    	return com.adventnet.sym.adsm.common.server.mobile.MobileUtil.isThisFeatureSupported(requestObject, 165L, 159L );
	}
    
    public static boolean isMobileSite(HttpSession session)
	{
		// The "isMobile" attribute takes precedence over "MOBILE_SITE"; either is parsed from its
		// string form, so only a value reading "true" in any letter case counts, and a session
		// with neither gives false.
		return session.getAttribute("isMobile")!=null ? Boolean.valueOf(session.getAttribute("isMobile").toString()).booleanValue() : ( session.getAttribute("MOBILE_SITE") != null ) ? Boolean.valueOf(session.getAttribute("MOBILE_SITE").toString()).booleanValue() : false;
	}
    
    /**
     * Unlike isDuoV4SupportedForNativeApp, this request overload also delegates to the adsm common
     * class rather than this class's isThisFeatureSupported.
     */
    public static boolean isOneAuthTokenHashSupportedNativeApp(HttpServletRequest request){
    	return com.adventnet.sym.adsm.common.server.mobile.MobileUtil.isThisFeatureSupported(request, 167L, 161L );
    }
    
    public static boolean isOneAuthTokenHashSupportedNativeApp(JSONObject request) throws Exception{
    	return com.adventnet.sym.adsm.common.server.mobile.MobileUtil.isThisFeatureSupported(request, 167L, 161L );
    }
    
    public static String getDeviceID( HttpServletRequest request ) {
    	// Apps at or above the OneAuth token-hash versions send DEVICE_ID base64-encoded, so only
    	// those are decoded; older apps send it as is.
    	String deviceId = request.getParameter( "DEVICE_ID" );
    	if(deviceId != null && isOneAuthTokenHashSupportedNativeApp(request)) {
    		deviceId = StringUtil.base64Decode(deviceId);
    	}
    	return deviceId;
    }
    
    public static String getDeviceUniqueID( HttpServletRequest request ) {
    	String deviceID = request.getParameter( "DEVICE_UNIQUE_ID" );
    	
    	// For apps at or above those versions, the unique ID is taken from the decoded DEVICE_ID,
    	// and DEVICE_UNIQUE_ID is ignored; older apps use DEVICE_UNIQUE_ID unchanged.
    	if( isOneAuthTokenHashSupportedNativeApp( request ) ) {
    		deviceID = request.getParameter( "DEVICE_ID" );
    		if(deviceID != null) {
    			deviceID = StringUtil.base64Decode(deviceID);
    		}
    	}
    	
    	return deviceID;
    }
    
    public static boolean isADEnable(HttpServletRequest request) {
    	boolean isADEnable = false;
    	// Enabled by the exact parameter value "enable", or by any request attribute named AD
    	// whatever its value.
    	if((request.getParameter("AD") != null && request.getParameter("AD").equals("enable")) || (request.getAttribute("AD") != null)) {
    		isADEnable = true;
    	}
    	return isADEnable;
    }
    
    public static boolean isAutoLoginTokenHashSupportedNativeApp(HttpServletRequest request){
    	return com.adventnet.sym.adsm.common.server.mobile.MobileUtil.isThisFeatureSupported(request, 171L, 165L );
    }
    
    /**
     * Failures from the delegate are logged at INFO and reported as unsupported.
     */
    public static boolean isAutoLoginTokenHashSupportedNativeApp(JSONObject requestObj){
    	try 
		{
			return com.adventnet.sym.adsm.common.server.mobile.MobileUtil.isThisFeatureSupported(requestObj, 171L, 165L );
		} 
		catch (Exception e) {
			logger.log(Level.INFO, "Exception :: "+e.getMessage(), e);
		}
		return false;
    }
    
    /**
     * JSON counterpart of the header-based check. optString returns "" for a missing APP_VERSION,
     * which convertVersionToLong turns into null, so the result is false. A missing
     * MOBILE_PROVIDER counts as iOS.
     */
    public static Boolean isThisFeatureSupported( JSONObject requestObj, Long minAndroidVersion, Long minIOSVersion ) {
    	 String appVersion = requestObj.optString("APP_VERSION");
         Boolean isFeatureSupported = false;
         if( ( requestObj.optBoolean("IS_NATIVE_APP") && appVersion != null) ){
         	Long version = convertVersionToLong( appVersion );
         	boolean isAndroid = requestObj.optString("MOBILE_PROVIDER").equalsIgnoreCase("NApp_Android");
             if(version != null && ((isAndroid && version >= minAndroidVersion ) || ( !isAndroid && version >= minIOSVersion ))) {
                 isFeatureSupported = true;
             }
         }
         return isFeatureSupported;
    }
    
}
