/*
 * Implements CustomSSOAuthenticator by finding the account behind an SSO Ticket and checking it
 * before login. init loads the account DataObject for the ticket's login, service and domain,
 * swapping a found domain for its flat name. isValidAccount re-checks domain configuration and
 * requires the AaaAccount and AaaPassword tables plus a status other than DISABLED. authenticate
 * only returns the ticket's own validity flag. The ticket and account are held per instance, so
 * init must run before the other methods.
 */
package com.adventnet.sa.server.auth;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.sso.CustomSSOAuthenticator;
import com.calvodex.ads.fw.sso.cookie.Ticket;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.dbsync.domain.DomainSyncHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ELACustomSSOAuthenticator implements CustomSSOAuthenticator {
    private static final Logger LOGGER = Logger.getLogger(ELACustomSSOAuthenticator.class.getName());
    private Ticket ticketObj = null;
    private DataObject accountDO = null;

    @Override
    public void init(Ticket ticketObj) {
        try {
            // Local logins use the application's domain name; domain logins replace it with the
            // ticket's domain below.
            String domainName = CommonUtil.getApplicationDomainName();
            if (ticketObj.isDomainAuthentication) {
                JSONObject domainData = ADSDomainHandler.getDomainDetails(ticketObj.domainName);
                if (domainData.length() != 0) {
                    // When DOMAIN_FLAT_NAME is absent, optString returns null, and that null
                    // becomes the ticket's domain.
                    ticketObj.domainName = domainData.optString("DOMAIN_FLAT_NAME", null);
                }
                domainName = ticketObj.domainName;
            }
            accountDO = AuthDBUtil.getAccountDO(ticketObj.loginName, ticketObj.serviceName, domainName);
            // If the lookup throws, the exception is only printed and neither field is assigned.
            this.ticketObj = ticketObj;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isValidAccount() throws LoginException {
        try {
            if (ticketObj.isDomainAuthentication) {
                // A domain login fails unless DomainSyncHandler knows the domain. The account is
                // then fetched again under the ticket's domain name.
                Properties properties = DomainSyncHandler.getDomainDetails(ticketObj.domainName);
                if (properties == null || properties.isEmpty()) {
                    throw new LoginException("ela.ELAAuthenticator.No_such_account_configured_for_Domain");
                }
                accountDO = AuthDBUtil.getAccountDO(ticketObj.loginName, ticketObj.serviceName, ticketObj.domainName);
                return isValidAccount(accountDO);
            }
            return isValidAccount(accountDO);
        } catch (Exception e) {
            // Every exception lands here, including the LoginExceptions raised above. Any
            // exception with a message is rethrown as "Invalid Domain", so the specific message
            // keys never reach the caller.
            LOGGER.log(Level.INFO, "An exception has occured while customsso authentication : " + e.getMessage());
            if (e.getMessage() != null) {
                throw new LoginException("Invalid Domain");
            } else
                throw new LoginException(e.getMessage());
        }
    }

    /**
     * The checks run in order: null object, then account table, then password table, then disabled
     * status. The first one that fails decides the message.
     */
    private boolean isValidAccount(DataObject accountDO) throws LoginException, DataAccessException {
        if (accountDO == null) {
            throw new LoginException("ela.ELAAuthenticator.Account_DO_fetched_is_null");
        }
        if (accountDO.containsTable("AaaAccount")) {
        } else {
            throw new LoginException("ela.ELAAuthenticator.No_such_account_configured");
        }
        //Checking if password is configured
        if (accountDO.containsTable("AaaPassword")) {
        } else {
            throw new LoginException("ela.ELAAuthenticator.No_password_configured_for_this");
        }
        // check the user status
        if (accountDO.containsTable("AaaUserStatus")) {
            // This reads the field rather than the parameter; both callers pass the field, so the
            // two are the same object.
            String status = (String) this.accountDO.getFirstValue("AaaUserStatus", "STATUS");
            if (status.equals("DISABLED")) {
                throw new LoginException("User status is disabled");
            }
        }
        return true;
    }

    @Override
    public boolean authenticate() throws LoginException {
        try {
            // No credential check happens here; the result is whatever the ticket already
            // recorded.
            return ticketObj.isValidTicket;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public DataObject getDataObject() {
        return accountDO;
    }

    @Override
    public boolean ntlmAuthenticate() throws LoginException {

        // NTLM is not supported through this path, so it always reports failure.
        return false;
    }

    @Override
    public void setSessionAttributes(HttpServletRequest request) throws LoginException {

    }

    @Override
    public void init(Properties ntlmProperties) {

    }

    /**
     * No external authentication URL is provided.
     */
    @Override
    public String getAuthenticationUrl() throws Exception {
        return null;
    }


}
