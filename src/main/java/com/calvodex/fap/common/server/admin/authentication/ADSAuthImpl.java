/*
 * Implements the ADS authentication hooks: a user check, the choice of second-factor
 * authenticators, and building the user principal. getAuthenticatorsList keeps only the offered
 * authenticators whose IDs are enabled two-factor modes. When the user has a saved module that is
 * still enabled, it narrows the list to that one module. createUserPrincipal loads the account
 * data object and passes it with the request to FAPADAuthenticator to set session attributes.
 */
package com.calvodex.fap.common.server.admin.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ADSAuthImpl implements ADSAuthInterface {

    private static Logger logger = Logger.getLogger(ADSAuthImpl.class.getName());

    public boolean isValidUser(String username, String password) throws LoginException {
        return true;
    }

    /**
     * Returns an empty list for any level other than the second factor, or when two-factor
     * authentication is off. Exceptions are logged at INFO, and whatever has been collected by
     * then is returned.
     */
    public List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName, String domainName) {

        List<ADSAuthDO> enabledAuthDOs = new ArrayList<ADSAuthDO>();
        try {

            if (authFactorLevel.equals(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH) && ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
                List<Long> tfaConfigList = ADSTwoFactorHandler.getEnabledTFAModes();
                final JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
                Long selectedPAM = null;
                // The user's saved PAMMODULE_ID is kept only if it is still among the enabled
                // modes. Otherwise the code falls back to listing every enabled mode.
                if (tfaUserDetails.has("PAMMODULE_ID")) {
                    selectedPAM = tfaUserDetails.getLong("PAMMODULE_ID");
                    if (!tfaConfigList.contains(selectedPAM)) {
                        selectedPAM = null;
                    }
                }
                // With a saved module, the result has at most one entry. If no offered
                // authenticator has that ID, the result is empty and there is no fall back to the
                // other modes.
                if (selectedPAM != null) {
                    for (int i = 0; i < authDOs.size(); i++) {
                        ADSAuthDO auth = authDOs.get(i);
                        if (auth.getId().equals(selectedPAM)) {
                            enabledAuthDOs.add(auth);
                            return enabledAuthDOs;
                        }
                    }
                } else {
                    // For example, with enabled modes {1, 3} and offered IDs 1, 2 and 3, the
                    // result holds the authenticators with IDs 1 and 3, in the order they were
                    // offered.
                    for (int i = 0; i < authDOs.size(); i++) {
                        ADSAuthDO auth = authDOs.get(i);
                        if (tfaConfigList.contains(auth.getId())) {
                            enabledAuthDOs.add(auth);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getAuthenticatorsList", e);
        }

        return enabledAuthDOs;
    }

    public DataObject createUserPrincipal(HttpServletRequest request, String loginName, String serviceName, String domainName) throws LoginException {
        DataObject accountDO = null;
        try {
            accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
            FAPADAuthenticator.setSessionAttributes(accountDO, request);
            return accountDO;
        } catch (Exception e) {
            // Any failure, including one from setting the session attributes, is turned into a
            // LoginException that carries only the original message and not its cause.
            throw new LoginException(e.getMessage());
        }
    }
}
