package com.calvodex.ela.server.common.authentication.twofactor.impl;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ela.server.common.authentication.AuthenticationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ELAAuthImpl implements ADSAuthInterface{

	private static Logger logger = Logger.getLogger(ELAAuthImpl.class.getName());
	/**
	 * Every user is treated as a valid user.
	 */
	@Override
	public boolean isValidUser(String loginName, String domainName) throws LoginException {
		return true;
	}

	/*
	 * Returns the second factor authenticators usable by the user: the user's own
	 * enabled mode if one is set, otherwise all enabled modes.
	 */
	@Override
	public List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel,List<ADSAuthDO> authDOs,String loginName, String domainName){
		List<ADSAuthDO> enabledAuthDOs = new ArrayList<ADSAuthDO>();
		try {
			// Only the second factor is filtered. For any other level the list stays empty.
			if(authFactorLevel.equals(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH)) {//CHECKING ONLY FOR 2ND FACTOR
				if(ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
					List<Long> tfaConfigList = ADSTwoFactorHandler.getEnabledTFAModes();
					JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
					Long selectedPAM = null;
					// A user's own mode counts only while it is still among the enabled modes.
					// Otherwise the user falls back to all enabled modes.
					if (tfaUserDetails.has("PAMMODULE_ID")) {
						selectedPAM = tfaUserDetails.getLong("PAMMODULE_ID");
						if (!tfaConfigList.contains(selectedPAM)) {	   
							selectedPAM = null;
						}
					}
					if(selectedPAM != null) {//Getting the TFA activated for the user
						// Only the first authenticator whose id matches is kept.
						for(int i=0;i<authDOs.size();i++){//Retriving the activated TFA from list
							ADSAuthDO auth = authDOs.get(i);
							if(auth.getId().equals(selectedPAM)) {
								enabledAuthDOs.add(auth);
								break;
							}
						}
					}	
					else {
						// The result keeps the order of authDOs.
						for(int i=0;i<authDOs.size();i++){//Retriving all enabled TFA modes from list
							ADSAuthDO auth = authDOs.get(i);
							if(tfaConfigList.contains(auth.getId())) {
								enabledAuthDOs.add(auth);
							}
						}
					}
				}
			}
		}
		catch(Exception e) {  
			// On any failure the entries collected so far are returned, possibly none, instead of
			// an exception.
			logger.log(Level.INFO,"Exception in getAuthenticatorsList",e);
		}
		return enabledAuthDOs;
	}

	/*
	 * (non-Javadoc)
	 * @see com.calvodex.ads.fw.authentication.ADSAuthInterface#createUserPrincipal(javax.servlet.http.HttpServletRequest, java.lang.String, java.lang.String, java.lang.String)
	 * */
	@Override
	public DataObject createUserPrincipal(HttpServletRequest request, String loginName, String serviceName, String domainName) throws LoginException {
		DataObject accountDO = null;
		try {
			// Session attributes are set only after the account lookup succeeds. Any failure
			// becomes a LoginException carrying the original message.
			accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
			AuthenticationUtil.setCommonSessionAttributes(request);
		}
		catch(Exception ex) {
			throw new LoginException(ex.getMessage());
		}
		return accountDO;
	}
}
