/*
 * Steers a login request that is not yet signed in to the page that should handle it next: the
 * forced password change page or the page of the current multi-factor step. The multi-factor
 * configuration is read once per session and cached under MULTI_FACTOR_AUTH. The step is picked
 * from a login_status request attribute or from that configuration, and the step's authenticators
 * are handed to the target page as CURRENT_AUTHDOS. That page is then reached by forward, or by
 * include for the password change and TFA login pages.
 */
package com.calvodex.ela.server.common.authentication.servlet;

import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorServlet;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.authentication.AuthenticationUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ELAAuthenticatorServlet extends ADSAuthenticatorServlet {
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = Logger.getLogger(ELAAuthenticatorServlet.class.getName());
	
	 /**
     * Multi factor authentication: sends a user who is not yet signed in to the page
     * of the current authentication factor, or to the forced password change page.
     */
	@SuppressWarnings("unchecked")
	@Override
    public void service(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
        try {
        	HttpSession session = request.getSession();
            Principal principal = request.getUserPrincipal();
            Long currentAuthFactor = null;
            // A missing flag counts as false; when it is set, the password change path takes
            // precedence and no factor lookup happens.
            boolean forceLoginChangePassword = session.getAttribute("FORCE_LOGIN_CHANGE_PASSWORD") != null ? (boolean) session.getAttribute("FORCE_LOGIN_CHANGE_PASSWORD") : false;
            String redirectUrl = null;
        	String login_status = request.getAttribute("login_status") != null ? (String)request.getAttribute("login_status") : null;
        	if (CommonUtil.isDemo()) {
        		session.setAttribute("EXCLUDE_CAPTCHA","true");
        	}
        	if(!AuthenticationUtil.isTFASkippable(session)) {
        		session.setAttribute("SKIP_TWO_FACTOR_AUTHENTICATION", true);
        	}
            if (forceLoginChangePassword) {
                redirectUrl = ForcePasswordResetUtil.getResetPasswordParamValue("REDIRECT_URL");
                request.removeAttribute("login_status");
            }
            else{
            	TreeMap<Long, JSONObject> multiFactorAuth =  null;
            	// Loading the configuration only when the session lacks it lets later steps of the
            	// same login reuse one map keyed by factor level.
            	if(session.getAttribute("MULTI_FACTOR_AUTH") == null){
            		multiFactorAuth = ADSAuthenticatorUtil.getMultiFactorConfig();
            		session.setAttribute("MULTI_FACTOR_AUTH",multiFactorAuth);
            	}
            	else{
            		multiFactorAuth = (TreeMap<Long, JSONObject>)session.getAttribute("MULTI_FACTOR_AUTH");
            	}
            	// A status carrying the FACTOR_AUTH~ marker names the factor to show; it is
            	// removed before dispatch, so the target page does not receive the old status.
            	if(login_status != null && login_status.contains("FACTOR_AUTH~")) {
            		currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(login_status);
            		request.removeAttribute("login_status");
            	}
            	else {
            		currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);
            	}
                JSONObject currentFactor = multiFactorAuth.get(currentAuthFactor);
                List<ADSAuthDO> authDOs = (List<ADSAuthDO>)currentFactor.get("AUTHDO_LIST");
                request.setAttribute("CURRENT_AUTHDOS",authDOs);
                redirectUrl = authDOs.get(0).getRedirectURL();
                // With exactly one authenticator the user goes straight to its configuration URL;
                // with several, the first authenticator's redirect URL is kept.
                if(authDOs.size() == 1) {
                	redirectUrl = authDOs.get(0).getConfigURL();
                }
            }
			// Signed-in users get no dispatch at all, and neither do requests where no factor and
			// no forced reset was found.
			if(principal==null && (currentAuthFactor != null || forceLoginChangePassword)) {
				RequestDispatcher rd =  null;
				if(redirectUrl.contains("TFALogin.do")) {
					request.setAttribute("skipCustomSSO", true);
				}
				rd = request.getRequestDispatcher(redirectUrl);// Dynamic redirect URL
				response.setContentType("text/html");
				// These two pages are included rather than forwarded, and includedURL tells the
				// included page which URL it was reached through.
				if(!redirectUrl.contains("ForceLoginChangePassword") && !redirectUrl.contains("TFALogin.do")) {
					rd.forward(request, response);
				}
				else {
					request.setAttribute("includedURL", redirectUrl);
					rd.include(request, response);
				}
			}
        } catch (ServletException se) {
            throw se;
        } catch (IOException ioexp) {
            throw ioexp;
        } catch (Exception e) {
        	// Any other failure, such as a factor level with no entry in the map, is only logged,
        	// and the response is left as it was.
        	logger.log(Level.INFO,"",e);
        }
    }

}
