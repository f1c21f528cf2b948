package com.calvodex.fap.common.server.admin.authentication;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.sso.cookie.CookieSSOAuthenticator;
import com.calvodex.ads.fw.sso.cookie.Ticket;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.source.DspDomainManager;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class FAPCustomSSOAuthenticator extends CookieSSOAuthenticator
{
    private static Logger logger = Logger.getLogger(FAPCustomSSOAuthenticator.class.getName());
    /**
     * Set only by init(Ticket), and only after the account lookup finished without an exception.
     * If init failed, it keeps its earlier value, which starts as null.
     */
    private Ticket ticketObj = null;
    private DataObject accountDO = null;

    /**
     * <p>
     * Fetches the account DataObject of the ticket's user from the database
     * and keeps the ticket for the later validation.
     *
     * Domain users are looked up under their flat domain name when one is
     * known; local users are looked up under the ADS authentication domain.
     * Errors are logged and leave the account unset.
     * </p>
     */
    @Override
    public void init(Ticket ticketObj)
    {
        try
        {
            String domainName = ADSAuthenticator.ADS_AUTHENTICATION;

            if (ticketObj.isDomainAuthentication)
            {
                // Overwrites the caller's ticket with the flat name, so the later domain
                // validation receives the same name as the DB lookup. With no flat name known, the
                // ticket's name is kept.
                String dbdomainName = DspDomainManager.getInstance().getDomainFlatName(ticketObj.domainName);
                if (dbdomainName != null)
                {
                    ticketObj.domainName = dbdomainName;
                }
                // Fetch from DB for Domain Accounts
                this.accountDO = AuthDBUtil.getAccountDO(ticketObj.loginName, ticketObj.serviceName, ticketObj.domainName);
            }
            else
            {
                // Fetch from DB for Local Accounts
                this.accountDO = AuthDBUtil.getAccountDO(ticketObj.loginName, ticketObj.serviceName, domainName);
            }

            this.ticketObj = ticketObj;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception in FAPCustomSSOAuthenticator init() :", e);
        }
    }

    /**
     * <p>
     * Validates the account fetched in init().
     * </p>
     * Domain users are validated through FAPADAuthenticator. For local users:
     * <ol>
     * <li>The account DataObject must have been fetched.</li>
     * <li>It must contain rows for AaaAccount, AaaPassword and AaaUserStatus,
     * else a LoginException is thrown.</li>
     * <li>If the STATUS column of AaaUserStatus is DISABLED, a LoginException
     * is thrown.</li>
     * <li>The ALGORITHM column of AaaPassword must be bcrypt or MD5.</li>
     * </ol>
     * Every failure is thrown as a LoginException.
     *
     * @return true if the account is valid
     */
    @Override
    public boolean isValidAccount() throws LoginException
    {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        try
        {
            // If init never stored a ticket, this throws, and the catch below rethrows it as a
            // LoginException.
            if (ticketObj.isDomainAuthentication)
            {
                // This call can reject the user only by throwing. After it returns, the method
                // returns true.
                FAPADAuthenticator.isValidDomainUser(ticketObj.loginName, ticketObj.serviceName, ticketObj.domainName);
            }
            else
            {
                if (this.accountDO == null)
                {
                    throw new PAMException(rb.getString("fap.FAPADAuthenticator.Account_DO_fetched_is_null"));
                }
                
                if (!accountDO.containsTable("AaaAccount"))
                {
                    throw new LoginException(rb.getString("fap.FAPADAuthenticator.No_such_account_configured_for"));
                }
                
                if (!accountDO.containsTable("AaaPassword"))
                {
                    throw new LoginException(rb.getString("fap.FAPADAuthenticator.No_password_configured_for_this"));
                }
                
                if (!accountDO.containsTable("AaaUserStatus"))
                {
                    throw new LoginException(rb.getString("fap.FAPADAuthenticator.no_such_user_is_configured"));
                }

                Row userStatusRow = accountDO.getRow("AaaUserStatus");

                String userStatus = (String) userStatusRow.get("STATUS");

                // Compared without regard to case. A null STATUS does not count as disabled.
                if ("DISABLED".equalsIgnoreCase(userStatus))
                {
                    throw new LoginException(rb.getString("fap.FAPADAuthenticator.user_is_disabled_in_exchange_reporter_plus"));
                }

                // Only bcrypt and MD5 password algorithms are accepted
                Row passwordRow = accountDO.getFirstRow("AaaPassword");

                String algorithm = (String) passwordRow.get("ALGORITHM");

                // Compared with case, unlike STATUS. A null ALGORITHM is rejected.
                if (!(algorithm != null && (algorithm.equals("bcrypt") || algorithm.equals("MD5"))))
                {
                    throw new PAMException(rb.getString("fap.FAPADAuthenticator.Unknown_algorithm_only_MD5_is"));
                }
            }

            return true;
        }
        catch (Exception e)
        {
            // Every failure, including the LoginExceptions and PAMExceptions thrown above, becomes
            // a new LoginException. Only the message is kept, not the cause.
            throw new LoginException(e.getMessage());
        }
    }

    /**
     * <p>
     * Stores the user's login id and role id in the session.
     * </p>
     */
    @Override
    public void setSessionAttributes(HttpServletRequest request) throws LoginException
    {
        try
        {
            // getSession() creates a session if the request has none.
            HttpSession session = request.getSession();

            // isValidAccount does not check AaaLogin or AaaRole. Any failure reading them surfaces
            // as a LoginException.
            Row row = accountDO.getRow("AaaLogin");
            Long loginId = (Long) row.get("LOGIN_ID");

            Row roleRow = accountDO.getRow("AaaRole");
            Long roleId = (Long) roleRow.get("ROLE_ID");

            session.setAttribute("FAP_SESSION_LOGIN_ID", loginId);
            session.setAttribute("FAP_SESSION_ROLE_ID", roleId);
        }
        catch (Exception e)
        {
            throw new LoginException(e.getMessage());
        }
    }

    /**
     * NTLM properties are ignored.
     */
    public void init(Properties ntlmProperties)
    {
    }

    @Override
    public boolean ntlmAuthenticate() throws LoginException
    {
        // NTLM authentication always reports failure for this authenticator.
        return false;
    }

    public DataObject getDataObject()
    {
        return this.accountDO;
    }
}
