/*
 * Runs admin actions that enable, disable or delete one smart card authentication configuration.
 * Each action compares the current admin's allowed domains with the domains linked to that
 * configuration. Enabling or disabling is refused unless every linked domain is allowed. Delete
 * removes the whole configuration in that case, and otherwise only the parts for the allowed
 * domains. Both actions may then switch the overall smart card module through
 * SmartCardHandler.enableDisableSmarCard, but only when SmartCardConfigHandler reports that no
 * smart card is associated for TFA.
 */
package com.calvodex.adssp.client.admin;

import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.adssp.server.configuration.mfa.SmartCardConfigHandler;

import java.util.ArrayList;
import java.util.HashSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SmartCardConfigServlet extends HttpServlet {

	private static volatile SmartCardConfigServlet instance = null;

	/**
	 * Uses double-checked locking on the volatile field; the class declares no constructor, so the
	 * default public one remains available.
	 */
	public static SmartCardConfigServlet getInstance() {
		if (instance == null) {
			synchronized (SmartCardConfigServlet.class) {
				if (instance == null) {
					instance = new SmartCardConfigServlet();
				}
			}
		}
		return instance;
	}
	
	/**Action for enable/disable the smart card authentication**/
	@SuppressWarnings({ "deprecation", "unused" })
	public void enableDisableSmartCardConfig(HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		JSONObject result = new JSONObject();
		
		try {
			// A missing or non-numeric SMARTCARD_ID throws NumberFormatException. The catch only
			// prints the stack trace, so the client receives an empty JSON object.
			Long smartCardId = Long.valueOf(request.getParameter("SMARTCARD_ID"));
			// Boolean.valueOf is true only for "true" in any letter case, so a missing or other
			// value is treated as a disable request.
			Boolean isEnabled = Boolean.valueOf(request.getParameter("IS_ENABLED"));
			
			// This value is taken before the change so it can be compared with the state
			// afterwards.
			Boolean isSmartCardConfigEnabledOld   =  SmartCardHandler.isAnySmartCardConfigEnabled();
			
			
			HashSet<String> allowedDomainList      =  new HashSet<>(ADSDomainHandler.getAllowedDomainList(UserHandler.getLoginId()));
			ArrayList<String> linkedDomainList       =  SmartCardHandler.getAllLinkedDomains(smartCardId);
			
			
			// Every linked domain must be in the allowed set. An empty linked list passes this
			// check.
			if(!allowedDomainList.containsAll(linkedDomainList)){
				
				result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.multiple_domain_match.enable_disable_failed");
				CommonUtil.setResponseJSON(response, result.toString());
				return;
			}
			
		
			if(SmartCardHandler.enableDisableSmartCardConfig(smartCardId, isEnabled)){
			    
				Boolean isSmartCardConfigEnabledNew  = SmartCardHandler.isAnySmartCardConfigEnabled();
				
				
				if(isEnabled){
					result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.enable_success");	
				}else{
					result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.disable_success");
				}
				
				// The product feature flag is updated only when the before and after values
				// differ.
				if(isSmartCardConfigEnabledOld != isSmartCardConfigEnabledNew){
		       
					FeatureUtil.setProductFeatureStatus("SMARTCARD_AUTHENTICATION", isEnabled);
				
				}
				
				/** If the smartcard feature is enabled disabled then reset the module**/
				if(isEnabled && isSmartCardConfigEnabledOld != isSmartCardConfigEnabledNew && !SmartCardConfigHandler.isSmartCardAssociatedForTFA()){
					SmartCardHandler.enableDisableSmarCard(isEnabled);
					result.put("SMARTCARD_NEEDS_RESTART", SmartCardHandler.getIsRestartRequired());
				}else if(!isEnabled && !isSmartCardConfigEnabledNew && !SmartCardConfigHandler.isSmartCardAssociatedForTFA()){
					SmartCardHandler.enableDisableSmarCard(isEnabled);
					result.put("SMARTCARD_NEEDS_RESTART", SmartCardHandler.getIsRestartRequired());
				}
				
				
				result.put("SMARTCARD_ID", smartCardId);
				result.put("IS_ENABLED", isEnabled);
			}else{
			// This branch runs when the handler returned false, meaning the configuration was not
			// changed.
			result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.enable_disable_failed");	
			}
		    
		} catch (Exception e) {
			
			// Nothing is added to result here, so any keys already set before the exception are
			// still sent.
			e.printStackTrace();
				
		}
		
		CommonUtil.setResponseJSON(response, result.toString());
	
		
		
	}
	
	
	/**Action for delete the smart card authentication configuration**/
	@SuppressWarnings("deprecation")
	public void deleteSmartCardConfig(HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		JSONObject result = new JSONObject();
		
		try {
			
			Long smartCardId = Long.valueOf(request.getParameter("SMARTCARD_ID"));
			
			ArrayList<String> linkedDomainList      = SmartCardHandler.getAllLinkedDomains(smartCardId);
			
			ArrayList<String> allowedDomainsList    =  ADSDomainHandler.getAllowedDomainList(UserHandler.getLoginId());
			
			HashSet<String>  allowedDomainsListSet  =  new HashSet<>(allowedDomainsList);
			
			// True when the admin is allowed for every linked domain, in which case the whole
			// configuration is deleted. Otherwise only the entries for the admin's allowed domains
			// are removed.
			boolean isDeleteAll                     =  allowedDomainsListSet.containsAll(linkedDomainList);
			
			if(isDeleteAll){
				SmartCardHandler.deleteSmartCardDetails(smartCardId);
			}else{
				SmartCardHandler.deleteSmartCardDetails(smartCardId, allowedDomainsList);
			}
			
			
			//Disable smart card authentication once no smart card configuration is left and none is used for TFA
			if(SmartCardHandler.getTotalSmartCardCount() == 0 && !SmartCardConfigHandler.isSmartCardAssociatedForTFA() ){
			    
				SmartCardHandler.enableDisableSmarCard(false);
				
			}
			
			
			result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.delete_smartcard_success");
			
			result.put("SMARTCARD_ID", smartCardId);
			
		} catch (Exception e) {
			// The exception is neither logged nor printed; only the failure key is returned.
			result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.delete_smartcard_failed");
		}
		
		/** Just printing the result message **/
		CommonUtil.setResponseText(response, result.toString());
		
		
	}
	
	
	
	
}
