/* Stand-in for the platform's JAAS login module: checks product accounts against AaaPassword and domain users by an LDAP bind to a domain controller. */
package com.adventnet.authentication.lm;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;

public class ADAuthenticator implements LoginModule {

    protected static final Logger logger = Logger.getLogger(ADAuthenticator.class.getName());

    protected Subject subject;
    protected CallbackHandler callbackHandler;
    protected String loginName;
    protected String password;
    protected String serviceName;
    protected String domainName;
    protected HttpServletRequest request;
    protected String serverHostName;
    protected String hostName;
    protected DataObject accountDO;
    protected Principal principal;
    /** Whether a failed login counts towards the account's lockout. */
    protected boolean updateBadLogin = true;

    private boolean succeeded;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
    }

    /**
     * Reads login name, password, service, request and domain from the callbacks, then runs
     * authenticate(). A failure is recorded as a bad login of the account when updateBadLogin is set.
     */
    @Override
    public boolean login() throws LoginException {
        if (callbackHandler == null) {
            throw new LoginException("No callbackHandler specified");
        }
        NameCallback name = new NameCallback("Login name : ", "loginname");
        PasswordCallback secret = new PasswordCallback("Password : ", false);
        ServiceCallback service = new ServiceCallback();
        ServletCallback servlet = new ServletCallback();
        DomainCallback domain = new DomainCallback();
        try {
            callbackHandler.handle(new Callback[] {name, secret, service, servlet, domain});
        } catch (IOException | UnsupportedCallbackException e) {
            throw new LoginException("Error occured while handling callbacks: " + e.getMessage());
        }
        loginName = name.getName();
        password = secret.getPassword() == null ? null : new String(secret.getPassword());
        serviceName = service.getServiceName();
        request = servlet.getHttpServletRequest();
        domainName = domain.getDomainName();
        serverHostName = request == null ? AuthUtil.getLocalHostName() : request.getServerName();
        hostName = request == null ? serverHostName : request.getRemoteHost();
        boolean result;
        try {
            result = authenticate();
        } catch (LoginException e) {
            recordBadLogin();
            throw e;
        }
        if (!result) {
            recordBadLogin();
            throw new FailedLoginException("Invalid loginName/password");
        }
        succeeded = true;
        return true;
    }

    /** Checks the password of a product account against its AaaPassword row. */
    public boolean authenticate() throws LoginException {
        try {
            accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
            if (!accountDO.containsTable("AaaAccount") || !accountDO.containsTable("AaaPassword")) {
                throw new FailedLoginException("No such account configured for " + loginName);
            }
            if ("DISABLED".equalsIgnoreCase((String) accountDO.getFirstValue("AaaUserStatus", "STATUS"))) {
                throw new FailedLoginException("User is disabled");
            }
            if (AuthUtil.isAccountLocked(loginName, serviceName, domainName)) {
                throw new FailedLoginException("Account Locked Out");
            }
            Row row = accountDO.getFirstRow("AaaPassword");
            return password != null
                    && AuthUtil.getEncryptedPassword(password, (String) row.get("SALT"), (String) row.get("ALGORITHM")).equals(row.get("PASSWORD"));
        } catch (DataAccessException e) {
            throw new PAMException("DataAccessException occured while fetching account", e);
        }
    }

    /**
     * Binds to the domain controller as DOMAIN\loginName; true when the directory accepts the
     * password, false when it refuses it.
     */
    public boolean authenticateUser(String dcName, String domainName, String loginName, String password, boolean useSSL) throws LoginException {
        if (password == null || password.isEmpty()) {
            return false;
        }
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, (useSSL ? "ldaps://" : "ldap://") + dcName + (useSSL ? ":636" : ":389"));
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, domainName + "\\" + loginName);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        try {
            new InitialDirContext(env).close();
            return true;
        } catch (AuthenticationException e) {
            logger.log(Level.INFO, "Domain controller {0} refused {1}\\{2}", new Object[] {dcName, domainName, loginName});
            return false;
        } catch (NamingException e) {
            throw new PAMException("Unable to reach domain controller " + dcName, e);
        }
    }

    /** Adds a failed login of the account and marks the password BADLOGIN once ALLOWED_BADLOGIN is reached. */
    protected void updateBadLoginCount() throws PAMException {
        try {
            Row status = accountDO.getRow("AaaPasswordStatus");
            if (status == null || "BADLOGIN".equals(status.get("STATUS"))) {
                return;
            }
            Row badLogin = new Row("AaaAccBadLoginStatus");
            badLogin.set("ACCOUNT_ID", accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID"));
            badLogin.set("NUMOF_BADLOGIN", 1);
            badLogin.set("HOST", hostName);
            badLogin.set("UPDATEDTIME", System.currentTimeMillis());
            badLogin.set("HOST_NAME", hostName);
            accountDO.addRow(badLogin);
            Integer allowed = (Integer) accountDO.getFirstValue("AaaAccAdminProfile", "ALLOWED_BADLOGIN");
            if (allowed != null && allowed >= 0 && accountDO.size("AaaAccBadLoginStatus") >= allowed) {
                status.set("STATUS", "BADLOGIN");
                status.set("UPDATEDTIME", System.currentTimeMillis());
                accountDO.updateRow(status);
            }
            DataAccess.update(accountDO);
        } catch (DataAccessException e) {
            throw new PAMException("Unable to record the failed login of " + loginName, e);
        }
    }

    /**
     * Opens the account's session, stores its credential in the HTTP session and adds the user
     * principal to the subject.
     */
    @Override
    public boolean commit() throws LoginException {
        if (!succeeded) {
            return false;
        }
        try {
            if (accountDO == null || !accountDO.containsTable("AaaAccount")) {
                accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
            }
            WritableCredential credential = AuthDBUtil.constructCredential(accountDO);
            credential.setHostName(hostName);
            String authRule = request == null ? null : request.getParameter("AUTHRULE_NAME");
            credential.setAuthRuleName(authRule != null ? authRule : getClass().getSimpleName());
            if (request != null) {
                credential.setUserLocale(request.getLocale());
                credential.setSessionId(PAM.openSession(credential.getAccountId(), request));
                request.getSession().setAttribute(AuthUtil.CREDENTIAL_ATTRIBUTE, AuthUtil.transform(credential));
            }
            DataAccess.delete(new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), credential.getAccountId(), QueryConstants.EQUAL));
        } catch (DataAccessException e) {
            throw new PAMException("Unable to open the session of " + loginName, e);
        }
        if (principal == null) {
            principal = new UserPrincipal(loginName);
        }
        if (subject != null) {
            subject.getPrincipals().add(principal);
        }
        return true;
    }

    @Override
    public boolean abort() throws LoginException {
        succeeded = false;
        return true;
    }

    @Override
    public boolean logout() throws LoginException {
        if (subject != null && principal != null) {
            subject.getPrincipals().remove(principal);
        }
        succeeded = false;
        return true;
    }

    private void recordBadLogin() throws LoginException {
        if (updateBadLogin && accountDO != null && accountDO.containsTable("AaaAccount")) {
            updateBadLoginCount();
        }
    }
}
