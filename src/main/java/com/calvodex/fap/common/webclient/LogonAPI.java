/*
 * Prepares the login view: it picks the normal or demo login page and sets the request attributes
 * that page reads. Those attributes are the authentication type, the domain choices with a local
 * entry appended, the default domain, the banner flag and the promotion flag. Logout signs the
 * user out of integrated products when that is enabled, then ends the session. The welcome action
 * only returns a view name. One shared instance is handed out through double-checked locking.
 */
package com.calvodex.fap.common.webclient;

import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.sso.cookie.SSOutHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.dsp.framework.component.domain.DomainHandler;
import com.calvodex.dsp.framework.component.technician.TechnicianHandler;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.dsp.framework.utils.LicenseUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogonAPI {
	
	/**
	 * Declared volatile so that a thread reading it outside the lock in getInstance sees a fully
	 * constructed object.
	 */
	private static volatile LogonAPI instance = null;

	/**
	 * The outer null check skips the lock once the instance exists. The inner check stops two
	 * threads that both saw null from each creating an instance.
	 */
	public static LogonAPI getInstance() {
		if(instance == null) {
			synchronized (LogonAPI.class) {
				if(instance == null) {
					instance = new LogonAPI();
				}
			}
		}
		return instance;
	}
		
	/**
     * To provide Login
     */
    public String login(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // This is the view name returned to the caller; demo mode swaps it for the demo page.
        String forward = "loginPage";

        if(CommonUtil.isDemo()) {
            forward = "demoLoginPage";
        }
        
        // tells the login page whether the default admin password has been changed
        request.setAttribute("isPasswordChanged", String.valueOf(ForcePasswordResetHandler.isDefaultAdminPasswordChanged()));
        
        ServletContext context = request.getSession().getServletContext();
        // The value comes from the servlet context and may be null there; the domain-user check
        // below overrides it with "AD" either way.
        String authType = (String) context.getAttribute("authType");
        
        // a configured domain user forces AD authentication
        if(TechnicianHandler.isDomainUserExist()){
        	authType="AD";
        }
        
        // The local entry is appended after the fetched domains, so it is always the last choice
        // in the list.
        ArrayList domainList = DomainHandler.getDomainFlatNameList();
        
        // adding the local authentication domain to the list by default
        Hashtable defaultDomain = new Hashtable();
        defaultDomain.put("DOMAIN_FLAT_NAME", "DataSecurityPlus Authentication");
        domainList.add(defaultDomain);
        
        request.setAttribute("domainList", domainList);
        request.setAttribute("authType", authType);
        request.setAttribute("productUrl", FAPPersUtil.getProductUrl(request.getRequestURL().toString()));
        
        // A missing SHOW_BANNER parameter means the banner is shown.
        String showBanner=FAPPersUtil.getSyMParameter("SHOW_BANNER");
        if(showBanner != null) {
            request.setAttribute("showBanner", showBanner);
        } else {
            request.setAttribute("showBanner", "true");
        }
        
        String domainName = FAPPersUtil.getSyMParameter("LOGON_DOMAIN");
		// A stored LOGON_DOMAIN that does not resolve to a domain id falls back to the local
		// authentication label.
		if (DomainHandler.getDomainIdFromName(domainName) == null) {
			domainName = "DataSecurityPlus Authentication";
		}
        request.setAttribute("defaultDomain", domainName);
        // Only license type "R" (compared case-insensitively) hides the promotion; any other type
        // shows it.
        request.setAttribute("otherProductsPromotion", LicenseUtil.getLicenseType().equalsIgnoreCase("R") ? "false" : "true");
		return forward;
    }
    
   	/**
     * To user logout
     */
    public String logout(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	
    	//invalidate SSOs from Integrated Products
    	if (CommonUtil.isProductIntegrated() && SSOutHandler.isSSOutEnabled()) {
    		// This runs before the session is invalidated, so the request still carries the live
    		// session while integrated products are signed out.
    		SSOutHandler ssout = new SSOutHandler();
    		ssout.logoutIntegratedProducts(request);
    	}
    	
        request.getSession().invalidate();
        
        return "logout";

    }
    
    public String dspWelcomePage(HttpServletRequest request, HttpServletResponse response) {
    	return "dspWelcomePage";
    }
}
