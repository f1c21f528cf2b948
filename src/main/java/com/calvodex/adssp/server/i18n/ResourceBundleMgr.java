/*
 * Resolves which Locale applies to the server, a user or an HTTP request, and hands out cached
 * ADSSPResourceBundle instances for it. Choices live in User_Locale rows keyed by login id and
 * LocaleDetails rows keyed by locale id; login id 1 holds the server-wide choice, and ids -1 and 0
 * are treated as no stored choice. A resolved locale is also memoised in the USER_LOCALE session
 * attribute. getBundle maps the requested locale to the closest supported one, builds a bundle,
 * layers an optional customer-extension bundle on top and caches the result, while setLocale
 * publishes that bundle as the JSTL localization context for the request.
 */
package com.calvodex.adssp.server.i18n;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.idmf.fw.util.IDMThreadLocal;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceBundleMgr {

    /**
     * volatile so that the double-checked locking in getInstance never exposes a partly
     * constructed instance to another thread.
     */
    private static volatile ResourceBundleMgr handler = null;
    /**
     * Maps the locale as requested to its bundle, so several requested locales that resolve to the
     * same supported locale share one bundle.
     */
    private HashMap rbLocaleMap;
    private HashMap jsLocaleMap;
    private String defaultBaseName = null;
    private static final String RESOURCE_BUNDLE_NAME = "RESOURCE_BUNDLE_NAME";
    private static final String PROP_TYPE_SERVER = "SERVER";
    private static final Logger LOGGER = Logger.getLogger( ResourceBundleMgr.class.getName() );
    
    private ResourceBundleMgr() {
    
        rbLocaleMap = new HashMap();
        jsLocaleMap = new HashMap();
    }
    public static ResourceBundleMgr getInstance() {
        // Double-checked locking: the unsynchronised check keeps the common path lock-free, and
        // the second check inside the lock stops two threads from both creating an instance.
        if (handler == null) { 
            synchronized (ResourceBundleMgr.class) {
                if (handler == null) {
                    handler = new ResourceBundleMgr();
                    // Set only at creation; a later setDefaultBaseName affects every subsequent
                    // call that uses the default base name.
                    handler.setDefaultBaseName("adssp/ApplicationResources");
                }
            }
        }
        return handler;
    }
    public void setDefaultBaseName(String baseName) {
        defaultBaseName = baseName;
    }

    public ADSSPResourceBundle getBundle() {
        // The server locale is read from the database on every call; only the bundle that comes
        // back is cached.
        return getBundle(defaultBaseName,getServerLocale());
    }
    public ADSSPResourceBundle getBundle(Locale locale) {
        return getBundle(defaultBaseName,locale);
    }    
    public ADSSPResourceBundle getBundle(String baseName, Locale locale) {
        ADSSPResourceBundle rb = null;
        try{
            // The cache is keyed by locale alone: the exact requested locale is tried first, then
            // its supported equivalent.
            rb = (ADSSPResourceBundle) rbLocaleMap.get(locale);
            if(rb == null) {

                // Example: a request for fr_CA resolves to fr_FR when the only French row in
                // LocaleDetails is fr_FR.
                Locale supportedLocale = getSupportedLocale(locale); 
                rb = (ADSSPResourceBundle) rbLocaleMap.get(supportedLocale);
                if(rb == null) {
                    rb = new ADSSPResourceBundle(baseName,supportedLocale);
                    String custExtPropBaseName = I18NUtil.getCustomerExtendedBN(PROP_TYPE_SERVER);
                    // Uses the delegate's actual locale to look for a customer file under
                    // server.home/resources, for example <base>_fr_FR.properties.
                    if(propFileExists(custExtPropBaseName,rb.getLocale())) {
                        // The locale bundle becomes the parent, so customer keys override it and
                        // all other keys fall through to it.
                        rb = new ADSSPResourceBundle(custExtPropBaseName,rb.getLocale(),rb);
                    }
                }
                // Stored under the requested locale, so repeating the same request skips both the
                // supported-locale query and the file probes.
                rbLocaleMap.put(locale,rb);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getting bundle",e);
        }

        // Null when an exception occurred before a bundle was built.
        return rb;
    }
    
    public ADSSPResourceBundle getBundle(JSONObject requestObject) {
    	
    	try {
    		if(requestObject != null && requestObject.has("LOCALE")) {
    			// The value must be a Locale object; anything else fails the cast, is logged, and
    			// the server-locale bundle is returned instead.
    			Locale locale = (Locale) requestObject.opt("LOCALE");
    			return getBundle(locale);
    		}
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception while getting bundle",e);
    	}
    	
    	return getBundle();
    }
    
    public ADSSPResourceBundle getBundle(HttpServletRequest request) {
        Locale locale = null;
        try{
            HttpSession session = request.getSession();
            // Priority: a locale already in the session, then the rules for a logged-in user, then
            // the anonymous request rules.
            Object loginId = session.getAttribute("ADMP_SESSION_LOGIN_ID");
            if (session.getAttribute("USER_LOCALE") != null){
                locale = (Locale) session.getAttribute("USER_LOCALE");
            } else if (loginId != null) {
                Long policyId = (Long) session.getAttribute("POLICY_ID");

                if(CommonUtil.isDemo()) {
                    locale = getUserLocale(request);
                    // In demo mode the request-derived locale is memoised in the session, so later
                    // calls stop at the first branch.
                    session.setAttribute("USER_LOCALE", locale);
                } 
                //Hide Personalization Option
                else if (policyId == null && !ADSSPRoleHandler.isADSSPUser((Long) loginId) && AdvancedPolicyHandler.isHidePersonalizationEnabled((Long) loginId) || AdvancedPolicyHandler.isHidePersonalizationEnabledForPolicy(policyId)) {
                    // Because && binds tighter than ||, a policy-level hide setting alone selects
                    // this branch, while the login-level setting applies only when there is no
                    // policy id and the login is not an ADSSP user.
                    locale = getUserLocale(request);
                }
                else {
                    // The user's stored preference, falling back to the server's choice when the
                    // user has none.
                    locale = getClientLocale((Long)loginId, request);
                }
            } else{
                locale = getUserLocale(request);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getting bundle",e);
        }
        return getBundle(locale);
    }

    public void setUserLocale(Long loginId, Long localeId, HttpServletRequest request){
        try{
            // Existing rows for the login are deleted and the new row added on the same
            // DataObject, so a single update replaces the choice and leaves exactly one row.
            Criteria crit  = new Criteria(new Column("User_Locale", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dObj = DBUtil.getPersistence().get("User_Locale", crit);
            if(!dObj.isEmpty()){
                    dObj.deleteRows("User_Locale", crit);
            }
            Row r = new Row("User_Locale");
            r.set("LOGIN_ID",loginId);
            r.set("LOCALE_ID",localeId);
            dObj.addRow(r);
            DBUtil.getPersistence().update(dObj);
            Locale locale = getLocale(localeId);
            request.getSession().setAttribute("USER_LOCALE",locale);
            JSONObject systemSettings = new JSONObject();
            systemSettings.put("USER_LOCALE", locale);
            // A new settings object replaces any AAA_SYSTEM_SETTINGS already in the session, not
            // only its USER_LOCALE entry.
            request.getSession().setAttribute("AAA_SYSTEM_SETTINGS", systemSettings);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while setting user Locale",e);
        }
    }
    public void deleteUserLocale(Long loginId) {
        try{
            Criteria crit  = new Criteria(new Column("User_Locale", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DBUtil.getPersistence().delete(crit);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while deleting user Locale",e);
        }
    }
    public void updateLocaleDetails(Long localeId, String language, String country) {
        try{
            Criteria crit  = new Criteria(new Column("LocaleDetails", "LOCALE_ID"), localeId, QueryConstants.EQUAL);
            DataObject dObj = DBUtil.getPersistence().get("LocaleDetails", crit);
            // Only an existing LocaleDetails row is modified; an unknown localeId is silently
            // ignored and no row is inserted.
            if(!dObj.isEmpty()){
                Row r = dObj.getFirstRow("LocaleDetails");
                r.set("LOCALE_LANGUAGE", language);
                r.set("LOCALE_COUNTRY", country);
                dObj.updateRow(r);
                DBUtil.getPersistence().update(dObj);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while updating locale details",e);
        }
    }
    public Locale getServerLocale() {
        Locale locale = null;
        // Login id 1 holds the server locale; -1 (none stored) or 0 (the query failed) fall back
        // to the JVM default locale.
        Long localeId = getUserLocaleId(1l);
        if (localeId == 0l || localeId == -1l){
            locale = Locale.getDefault();
        }
        else {
            locale = getLocale(localeId);
        }
        return locale;
    }
    public Locale getClientLocale(HttpServletRequest request){
        HttpSession session = request.getSession();
        Locale locale = null;
        if (locale == null){
            // locale is always null at this point, so the call always delegates; the login id read
            // from the session may itself be null.
            Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            return getClientLocale(loginId,request);
        }
        return locale;
    }
    public Locale getClientLocale(Long loginId, HttpServletRequest request) {
        Locale locale = null;
        try{
            Long localeId = getClientLocaleId(loginId, request);
            // The browser's Accept-Language locale is used when no id is stored, or for login 1
            // when a native mobile app sends a supported locale.
            if (localeId == 0l || localeId == -1l || ((loginId != null && loginId.longValue() == 1l) && allowMobLocalLang(request))){
            	locale=request.getLocale();
            }
            else {
                locale = getLocale(localeId);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getting client Locale", e);
        }
        return locale;
    }
    public Long getUserLocaleId(Long loginId) {
        Long localeId = 0l;
        try{
            Criteria crit  = new Criteria(new Column("User_Locale", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dObj = DBUtil.getPersistence().get("User_Locale", crit);
            if(!dObj.isEmpty()){
                Row r = dObj.getFirstRow("User_Locale");
                localeId = (Long)r.get("LOCALE_ID");
            }
            else {
                // For login 1 without a row, the id of the SystemParams default is used; if that
                // id is 1, -1 is returned so callers treat it as no stored choice. Other logins
                // without a row get -1, and a failed query returns 0.
                if (loginId != null && loginId == 1l){
                    localeId = getLocaleId(getDefaultLocale().toString());
                    if (localeId == 1l){
                        return -1l;
                    }
                }
                else {
                    localeId = -1l;
                }
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getting user LocaleId", e);
        }
        return localeId;
    }
    public Long getLocaleId(String localeStr) {
        Long localeId = -1l;
        try{
            String[] splits = localeStr.split("_");
            // Only strings with exactly two parts are looked up, so "en" or "en_US_POSIX" return
            // -1 without a query.
            if (splits.length == 2){
                Criteria crit  = new Criteria(new Column("LocaleDetails", "LOCALE_LANGUAGE"), splits[0], QueryConstants.EQUAL);
                crit = crit.and(new Criteria(new Column("LocaleDetails", "LOCALE_COUNTRY"), splits[1], QueryConstants.EQUAL));
                DataObject dObj = DBUtil.getPersistence().get("LocaleDetails", crit);
                if(!dObj.isEmpty()){
                    Row r = dObj.getFirstRow("LocaleDetails");
                    localeId = (Long)r.get("LOCALE_ID");
                }
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getting LocaleId", e);
        }
        return localeId;
    }
    public Locale getLocale(String langCountry,HttpServletRequest request) {
        Locale locale = getDefaultLocale();
        try{
            String[] splits = langCountry.split("_");
            // The "--_--" marker means follow the request's own locale.
            if("--_--".equalsIgnoreCase(langCountry)){
                locale = request.getLocale();
            }else if(splits.length > 1){
                // Parts beyond the second are ignored, e.g. "en_US_POSIX" becomes en_US.
                locale = new Locale(splits[0],splits[1]);
            }else if(splits.length == 1){
                locale = new Locale(splits[0]);
            }
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while getting locale", ex);
        }
        return locale;
    }

    public Locale getUserLocale(HttpServletRequest request){
        return  getUserLocale(request,null);
    }
    public Locale getUserLocale(HttpServletRequest request, HttpServletResponse response){
        Locale locale = null;
        try{   
            // Priority: the paramLocale request parameter, then the adssplocale cookie, then the
            // client locale for login 1.
            String paramLocale = request.getParameter("paramLocale");
            String adsspLocale = com.calvodex.adssp.server.util.CommonUtil.getCookieValue(request,"adssplocale");
            if(paramLocale != null){
                locale = getLocale(paramLocale,request);
                if(response != null){
                    Cookie cookie = new Cookie("adssplocale",paramLocale);
                    cookie.setPath("/");
                    // The cookie is marked Secure only when the request itself arrived over HTTPS.
                    if(request.isSecure()){
                            cookie.setSecure(true);
                    }
                    // 60*60*24*365*2 = 63,072,000 seconds.
                    cookie.setMaxAge(60 * 60 * 24 * 365 * 2);//Two Years Expire cookie.
                    response.addCookie(cookie);
                    com.adventnet.sym.adsm.common.server.util.CommonUtil.setHttpOnly(response, "adssplocale");
                }
            }else if(!"".equals(adsspLocale)){
                locale = getLocale(adsspLocale,request);
            }else{
                locale = getClientLocale(1l,request);
            }
            
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while getting user locale", e);
        }
        return locale;
    }
    public Locale getLocale(Long localeId)
    {
        // The default locale is returned when the id has no row or the query fails.
        Locale locale = getDefaultLocale();
        try{
            Criteria crit  = new Criteria(new Column("LocaleDetails", "LOCALE_ID"), localeId, QueryConstants.EQUAL);
            DataObject dObj = DBUtil.getPersistence().get("LocaleDetails", crit);
            if(!dObj.isEmpty()){
                Row r = dObj.getFirstRow("LocaleDetails");
                String language = (String)r.get("LOCALE_LANGUAGE"); 
                String country = (String)r.get("LOCALE_COUNTRY");

                // A "--" in either column means follow the client: the locale is taken from the
                // request bound to the current thread, or the default is kept when there is none.
                if(!language.equalsIgnoreCase("--") && !country.equalsIgnoreCase("--")){
                    if(country != null && !country.equals("")){
                        locale = new Locale(language,country);
                    }
                    else{
                        locale = new Locale(language);	
                    }
                }else{ 

                    if(IDMThreadLocal.getCurrentRequest() == null)
                    {
                        return locale;
                    }
                    locale = getClientLocale(IDMThreadLocal.getCurrentRequest());
                }
            }
	}catch(Exception ex)
	{
		LOGGER.log(Level.SEVERE, "Exception while getting locale", ex);
	}
        return locale;
    }

	private boolean allowMobLocalLang(HttpServletRequest request) {
		Locale locale = request.getLocale();
		
		// True only for a native app whose locale equals its supported mapping: a request for
		// fr_FR with an fr_FR row gives true, while fr_CA mapped to fr_FR gives false.
		if (!MobileUtil.isNativeApp(request)) {
			return false;
		}
		
		Locale supLocale = getSupportedLocale(locale);
		boolean isSupportedLocale = locale.equals(supLocale);
		
		return isSupportedLocale;
	}
        
        public Long getClientLocaleId(Long loginId, HttpServletRequest request) {
        Long localeId = getUserLocaleId(loginId);
        // A user without a stored choice inherits the server's (login 1) id, unless the caller is
        // login 1 itself or a native app with a supported locale, which keep -1 so getClientLocale
        // falls back to the browser locale.
        if (localeId == -1l && (loginId == null || loginId != 1l) && !allowMobLocalLang(request)){
            localeId = getUserLocaleId(1l);
        }
        return localeId;
    }
    public Long getClientLocaleId(Long loginId) {
        Long localeId = getUserLocaleId(loginId);
        // The same inheritance rule as above, without the mobile-app check because no request is
        // available.
        if (localeId == -1l && (loginId == null || loginId != 1l)){
            localeId = getUserLocaleId(1l);
        }
        return localeId;
    }
    public Locale getSupportedLocale(Locale locale) {
        try{
            // Only rows with a matching language and a LOCALE_ID above 0 are candidates.
            Criteria crit  = new Criteria(new Column("LocaleDetails", "LOCALE_LANGUAGE"), locale.getLanguage(), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column("LocaleDetails", "LOCALE_ID") , 0 , QueryConstants.GREATER_THAN));

            DataObject dObj = DBUtil.getPersistence().get("LocaleDetails", crit);
            if(!dObj.isEmpty()){
                Row r = null;
                if(!"".equals(locale.getCountry())){
                    // A row whose country matches is preferred; otherwise the first row for that
                    // language is used. Example: de_AT with only a de_DE row gives de_DE, and a
                    // language with no rows gives the default locale.
                    r = dObj.getRow("LocaleDetails",new Criteria(Column.getColumn("LocaleDetails", "LOCALE_COUNTRY"), locale.getCountry(),QueryConstants.EQUAL, false));
                }
			if (r == null) { 
                    r = dObj.getFirstRow("LocaleDetails");
                }
                String language = (String)r.get("LOCALE_LANGUAGE");
                String country = (String)r.get("LOCALE_COUNTRY");
                if(country != null && !country.equals("")){
                    locale = new Locale(language,country);	
                }
                else{
                    locale = new Locale(language);
                }
            }
            else{
                locale = getDefaultLocale();
            }
        }
        catch(Exception ex){
            // On failure the locale passed in is returned unchanged.
            LOGGER.log(Level.SEVERE, "Exception while getting supported locale", ex);
        }
        return locale;
    }


    public void setLocale(HttpServletRequest request,HttpServletResponse response){
        HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        setLocale(loginId,request,response);
    }
    public void setLocale(Long loginId, HttpServletRequest request,HttpServletResponse response){

        try{
            Locale locale = getLocale(loginId,request,response);
            ADSSPResourceBundle rb = getInstance().getBundle(locale);
            LocalizationContext lContext = new LocalizationContext(rb,locale);
            // Stored in request scope, so JSTL fmt tags rendering this request read from the
            // chosen bundle.
            Config.set(request, "javax.servlet.jsp.jstl.fmt.localizationContext",lContext);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while setting locale",e);
        }
    }
    public Locale getLocale(Long loginId, HttpServletRequest request,HttpServletResponse response) {
        
        Locale locale = null;
        try{
            HttpSession session = request.getSession();
            // The session value wins; only a logged-in user (login id not null and not 0) has the
            // newly resolved locale written back to the session.
            locale = (Locale)session.getAttribute("USER_LOCALE");
            if(locale == null){
                if(loginId != null && loginId != 0){
                    Long policyId = (Long)session.getAttribute("POLICY_ID");

                    // The same && / || precedence applies here: a policy-level hide setting alone
                    // selects the request-derived locale.
                    if (policyId == null && !ADSSPRoleHandler.isADSSPUser(loginId) && AdvancedPolicyHandler.isHidePersonalizationEnabled(loginId) || AdvancedPolicyHandler.isHidePersonalizationEnabledForPolicy(policyId)) {
                        locale = getUserLocale(request);
                    }
                    else {
                        locale = getInstance().getClientLocale(loginId, request);
                    }
                    session.setAttribute("USER_LOCALE", locale);
                    JSONObject systemSettings = new JSONObject();
                    systemSettings.put("USER_LOCALE", locale);
                    session.setAttribute("AAA_SYSTEM_SETTINGS", systemSettings);
                }
                else{
                    // Anonymous requests pass the response along so a paramLocale choice is saved
                    // as a cookie; the result is not stored in the session.
                    locale = getInstance().getUserLocale(request,response);
                }
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getting locale", e);
        }
        return locale;
    }
    public Locale getDefaultLocale()
    {
        Locale locale = new Locale("en", "US");
        try{
            Criteria crit = new Criteria(new Column("SystemParams", "PARAM_NAME"),
                    "BASE_BUILD_LANGUAGE", QueryConstants.EQUAL);

            DataObject dObj = DBUtil.getPersistence().get("SystemParams", crit);

            if (!dObj.isEmpty()) {
                Row r = dObj.getFirstRow("SystemParams");
                String localeStr = (String)r.get("PARAM_VALUE");
                // BASE_BUILD_LANGUAGE must have the form lang_COUNTRY; a value without an
                // underscore throws, is logged, and en_US is kept.
                String [] splits = localeStr.split("_");
                locale = new Locale(splits[0],splits[1]);
            }
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while getting default locale", ex);
        }
        return locale;
    }
    public static boolean clearCache()
    {
        try
        {
            // Reads the singleton field directly; if getInstance has never run, the resulting
            // NullPointerException is caught and false is returned.
            ResourceBundleMgr clrCache = handler;
            clrCache.rbLocaleMap.clear();
            clrCache.jsLocaleMap.clear();
            // Also drops the JDK bundle cache, so rebuilt bundles reread the properties files
            // instead of reusing stale copies.
            ADSSPResourceBundle.clearCachedResults();
            return true;
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while clearing cache", e);
        }
        return false;
    }
    
    public static JSONArray getRTLLanguages()
    {
        JSONArray rtlLanguages = new JSONArray();
        try
        {
            Criteria crit = new Criteria(new Column("LocaleDetails", "DIRECTION"), "rtl",QueryConstants.EQUAL);
            DataObject dObj = DBUtil.getPersistence().get("LocaleDetails", crit);
            if(!dObj.isEmpty()){
                Iterator it = dObj.getRows("LocaleDetails");
                while(it.hasNext())
                {
                    Row r = (Row) it.next();
                    Long localeId = (Long) r.get("LOCALE_ID");
                    // Collects the ids of every LocaleDetails row whose DIRECTION is rtl.
                    rtlLanguages.put(localeId);
                }
            }
            else
            {
                // A single -1 entry is returned when no locale is rtl; a failed query returns an
                // empty array.
                rtlLanguages.put(-1);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while getting RTL Languages", e);
        }
        return rtlLanguages;
    }
    
    public static boolean propFileExists(String baseName,Locale locale)
    {
        boolean fileExists = false;
        try {
            // Locale.toString supplies the underscore form, so <base> with fr_FR is checked at
            // server.home/resources/<base>_fr_FR.properties.
            fileExists = (new File(System.getProperty("server.home") + File.separator + "resources" + File.separator + baseName + "_" + locale + ".properties")).exists();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception while checking property file exist or not", ex);
        }
        return fileExists;
    }
}
