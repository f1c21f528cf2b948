/*
 * Hands out IAM API objects for users, groups, orgs, app accounts, auth domains and
 * authentication. For most of them it chooses between the signed-in user's API and a scheduler API
 * built from an OAuth access token. Each getInstance call builds a new object that looks up the
 * current user and current app account once, in its constructor. The API selectors, however, check
 * IAMUtil.getCurrentUser() again on every call. Two static helpers find a user by login name or
 * from the current context, then check that user's org against the IAM auth domains.
 */
package com.calvodex.idmf.fw.sas.util;

import com.adventnet.iam.AppAccountAPI;
import com.adventnet.iam.AuthAPI;
import com.adventnet.iam.AuthDomainAPI;
import com.adventnet.iam.GroupAPI;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.sas.util.ADSSaSCommonConstants;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IDMIAMUtil {

    private static final Logger LOGGER = Logger.getLogger(IDMIAMUtil.class.getName());
    /**
     * Captured in the constructor. If it is null there, getCurrentUser keeps falling back to a
     * live IAMUtil lookup on each call.
     */
    private User user = null;
    /**
     * Stays null when no zaaid was on the thread at construction, so each later
     * getCurrentAppAccount call retries the lookup.
     */
    private AccountsProto.Account.AppAccount appAccount = null;
    private IAMProxy iamProxy = IAMProxy.getInstance();

    /**
     * Both fields are still null here, so the two getters do live lookups. The user is fetched
     * first, then the app account.
     */
    protected IDMIAMUtil () throws Exception {
        user = getCurrentUser();
        appAccount = getCurrentAppAccount();
    }

    /**
     *
     * @return IDMIAMUtil object
     * @throws Exception
     */
    public static IDMIAMUtil getInstance () throws Exception {
        // Nothing is cached across calls: each call repeats the user and app account lookups
        // against the calling thread's context.
        return new IDMIAMUtil();
    }

    public String getOAuthAccessToken () throws Exception{
        // The selectors below may call this twice in one selection: once to test for null and once
        // to build the scheduler API.
        return IDMAPIFactory.getIDMIAMImpl().getOAuthAccessToken();
    }

    public User getCurrentUser(){
        return user == null ? IAMUtil.getCurrentUser() : user;
    }

    public Org getCurrentUserOrg () {
        Org currentOrg = null;
        try {
            OrgAPI orgApi = getOrgApi();
            // Reads IAMUtil directly instead of the cached user. With no signed-in user, getZoid
            // throws, and the method logs the error and returns null.
            currentOrg = orgApi.getOrg(IAMUtil.getCurrentUser().getZoid()) ;
        } catch(Exception e){
            LOGGER.log(Level.SEVERE,"Error occured while getting current user org :: ",e);
        }
        return currentOrg;
    }

    public AccountsProto.Account.AppAccount getCurrentAppAccount () {
        try {
            if (appAccount == null) {
                // When the thread carries no zaaid, appAccount stays null and null is returned
                // without an error.
                Long zaaid = ADSSaSThreadLocal.getCurrentZaaidLong();
                AppAccountAPI appAccountAPI = IAMProxy.getInstance().getAppAccountAPI();
                if (zaaid != null) {
                    appAccount = appAccountAPI.getAppAccount(AccountsConstants.OrgType.getAppAccountOrgType(ADSSaSCommonConstants.SERVICE_NAME).getType(), zaaid);
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while verifying username " + e.getMessage(), e);
        }
        return appAccount;
    }

    public UserAPI getUserApi() throws Exception {
        // Uses the scheduler API only when there is no current user and the token is non-null. Any
        // other case gets the plain API, including the case where both the user and the token are
        // missing.
        return IAMUtil.getCurrentUser() == null && getOAuthAccessToken() != null ? iamProxy.getSchedulerUserAPI(getOAuthAccessToken()) : iamProxy.getUserAPI();
    }

    public GroupAPI getGroupApi() throws Exception {
        // Same selection rule as getUserApi.
        return IAMUtil.getCurrentUser() == null && getOAuthAccessToken() != null ? iamProxy.getSchedulerGroupAPI(getOAuthAccessToken()) : iamProxy.getGroupAPI();
    }

    public AppAccountAPI getAppAccountApi() throws Exception {
        // Same selection rule as getUserApi.
        return IAMUtil.getCurrentUser() == null && getOAuthAccessToken() != null ? iamProxy.getSchedulerAppAccountAPI(getOAuthAccessToken()) : iamProxy.getAppAccountAPI();
    }

    public OrgAPI getOrgApi() throws Exception {
        // Same selection rule as getUserApi.
        return IAMUtil.getCurrentUser() == null && getOAuthAccessToken() != null ? iamProxy.getSchedulerOrgAPI(getOAuthAccessToken()) : iamProxy.getOrgAPI();
    }

    public AuthDomainAPI getAuthDomainApi() throws Exception {
        User user = IAMUtil.getCurrentUser();
        // This rule differs from the other selectors. The plain API is used only for an org super
        // admin, and every other case, including no current user, gets the scheduler API with
        // whatever token is returned, even null.
        return user != null && user.isOrgSuperAdmin() ? iamProxy.getAuthDomainAPI() : iamProxy.getSchedulerAuthDomainAPI(getOAuthAccessToken());
    }

    public AuthAPI getAuthApi () throws Exception {
        // Always the plain auth API, with no token-based branch.
        return iamProxy.getAuthAPI();
    }

    /**
     * Method to check whether the org of the user has the given auth domain
     * @param loginName - If null or "", the current user is used
     * @param authDomain
     * @return
     */
    public static boolean isIDMAAuthDomainConfigured(String loginName, String authDomain) throws Exception {
        boolean isIDMAConfigured = false;

        try {
            User user = null;
            // A null or empty login name falls through to the current user of a fresh instance.
            if (!StringUtil.isNullOrEmpty(loginName)) {
                UserAPI userAPI = getInstance().getUserApi();
                user = userAPI.getUser(loginName);
            }
            else {
                // This user may be null; the log line below would then throw, and that exception
                // is logged and rethrown.
                user = getInstance().getCurrentUser();
            }
            LOGGER.log(Level.INFO, "IDMIAMUtil :: isIDMAAuthDomainConfigured : Checking whether auth domain for org id " +user.getZoid()+ " is " +
                    "created or not .");

            AuthDomainAPI authDomainAPI = getInstance().getAuthDomainApi();
            // Gets every auth domain of the user's org, then searches it for a domain name equal
            // to authDomain.
            List<AccountsProto.Account.AuthDomain> authDomains = authDomainAPI.getAllAuthDomains(user.getZoid());
            if (authDomains != null) {
                for (int i = 0; i < authDomains.size(); i++) {
                    AccountsProto.Account.AuthDomain domain = authDomains.get(i);
                    // The match is exact and case-sensitive, and a null authDomain never matches.
                    if (domain.getDomainName().equals(authDomain)) {
                        LOGGER.log(Level.INFO, "IDMIAMUtil :: isIDMAAuthDomainConfigured : org id " +user.getZoid()+ " has auth domain.");
                        isIDMAConfigured = true;
                        break;
                    }
                }
            }
            else {
                // Logged only for a null list. An empty list skips the loop and returns false
                // without this message.
                LOGGER.log(Level.INFO, "IDMIAMUtil :: isIDMAAuthDomainConfigured : org id " +user.getZoid()+ " doesn't have auth domain.");
            }
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE,"Exception occurred while checking whether authDomain configured or not - "+exception.getMessage(),exception);
            // Unlike isIDMAConfiguredUser, which returns false on failure, this method rethrows.
            throw exception;
        }
        return isIDMAConfigured;
    }

    /**
     * Method to check whether User is IDMA configured or not
     * @param loginName
     * @return
     */
    public static boolean isIDMAConfiguredUser(String loginName, String authDomain, String serviceName) {
        boolean isIDMAConfiguredUser = false;

        try {
            User user = null;
            if (!StringUtil.isNullOrEmpty(loginName)) {
                UserAPI userAPI = getInstance().getUserApi();
                user = userAPI.getUser(loginName);
            }
            else {
                // Reads IAMUtil directly here, unlike isIDMAAuthDomainConfigured, which uses the
                // instance's cached user.
                user = IAMUtil.getCurrentUser();
            }
            LOGGER.log(Level.INFO,"User attempting to login :: {0} , ZUID :: {1}" ,
                    new Object[]{loginName, user.getZuid()});

            AuthDomainAPI authDomainAPI = getInstance().getAuthDomainApi();
            // Auth domain membership is fetched only when the authentication adapter reports IDMA
            // configured for this login name, which may be empty; otherwise the result stays
            // false.
            if (IDMAPIFactory.getIDMAuthenticationAdapter().getInstance().isIDMAConfigured(loginName)) {

                LOGGER.log(Level.INFO,"IDMA configured for user :: {0}, ZUID :: {1} " ,
                        new Object[]{loginName, user.getZuid()});
                List<Long> zuids = authDomainAPI.getUsers(user.getZOID(), authDomain, serviceName);
                if (zuids != null) {
                    LOGGER.log(Level.INFO,"ZUIDS from authDomainApi who are configured for IDMA :: {0} " ,zuids.toString());
                    // Scans the ZUIDs in the auth domain and stops at the first one matching the
                    // user.
                    for (int i=0; i<zuids.size(); i++) {
                        if (zuids.get(i)==user.getZUID()) {
                            isIDMAConfiguredUser = true;
                            break;
                        }
                    }
                }
                else {
                    LOGGER.log(Level.INFO,"There are no users in the auth domain for Ord ID " +user.getZoid());
                }
            }
            else {
                LOGGER.log(Level.INFO,"IDMA not configured for :: {0}, ZUID :: {1}" ,
                        new Object[]{loginName, user.getZuid()});
            }
        }
        catch (Exception e) {
            // Any exception, including a null user reaching the log call, is swallowed, and the
            // method returns false.
            LOGGER.log(Level.SEVERE, "Exception while verifying username " + e.getMessage(), e);
        }
        return isIDMAConfiguredUser;
    }

}
