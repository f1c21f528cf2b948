/*
 * Authenticates users through IAM and manages an org's SAML auth domain, as a base whose product
 * lookups (auth domain and service names, org and user registration, user list, service URL, login
 * redirect URL, request) always throw until a subclass overrides them. User lookups go through
 * getIAMUser, which caches the first resolved user in the user field, so verifyUser can read it
 * after isUserExists, and isVerifiedOrganization must clear it around its super-admin lookup.
 * verifyUser chains existence, org registration, super-admin email, product membership and IDMA
 * checks, throwing a localized message at the first failure. handleIDMAuthentication rebuilds the
 * auth domain and SAML settings; syncUserToIDMA pushes user inclusion or exclusion in batches.
 */
package com.calvodex.idmf.fw.sas.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.AuthDomainAPI;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.iam.UserEmail;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.idmf.fw.authentication.IDMAuthenticationHandler;
import com.calvodex.idmf.fw.authentication.IDMAuthenticationUtil;
import com.calvodex.idmf.fw.authentication.adapter.IDMAuthenticationAdapter;
import com.calvodex.idmf.fw.sas.util.IDMIAMUtil;
import com.calvodex.idmf.fw.user.IDMUserRole;
import com.calvodex.idmf.fw.util.IDMThreadLocal;
import com.zoho.accounts.AccountsProto;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class IAMAuthenticationImpl implements IDMAuthenticationAdapter {
	
	private static final Logger LOGGER = Logger.getLogger(IAMAuthenticationImpl.class.getName());
	/**
	 * Filled by getIAMUser; once non-null it is returned for any loginName, so a caller that needs
	 * a different user must first set it to null, as isVerifiedOrganization does.
	 */
	private User user;
	@Override
	public IDMAuthenticationAdapter getInstance(IDMAuthenticationAdapter... instance) {
		// Clears only this object's cache; the instance returned, whether passed in or new, keeps
		// its own.
		user=null;
		// With an argument, the first given adapter is returned as is; otherwise a fresh instance
		// is built.
		if (instance.length > 0) {
			return instance[0];
		}
		return new IAMAuthenticationImpl();
	}

	@Override
	public boolean isUserExists(String loginName) {
		try {
			// Besides the check, this fills the user cache, which verifyUser later reads directly.
			User user = getIAMUser(loginName);
			return user != null;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while verifying username "+e.getMessage(),e);
		}
		return false;
	}
	/**
	 * Resolves by login name through the user API, or, for a null name, takes the user of the
	 * current request. Exceptions are logged and yield null, and a null result leaves the cache
	 * empty so the next call tries again.
	 */
	User getIAMUser(String loginName) {
		try {
			if(user==null)
			{
				if(loginName!=null)
				{
				UserAPI userAPI = IDMIAMUtil.getInstance().getUserApi();
				user = userAPI.getUser(loginName);
				}
				else
				{
					user=IAMUtil.getCurrentUser();

				}
			}
			return user;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getIAMUser "+e.getMessage(),e);
		}
		return null;
	}
	@Override
	public boolean verifyUser(String loginName) throws Exception {
		ADSResourceBundle rb=I18N.getInstance().getBundle();
		// Each check runs only when the previous one passed. Each failure throws with a message
		// from the i18n bundle; the two org messages are filled with the base login redirect URL.
		if (isUserExists(loginName)) {
			if(handlePersistence(loginName))
			{
				boolean isVerifiedOrg=true;
				// Reads the field cached by isUserExists above. Only a super admin's org is
				// checked here; any other user keeps isVerifiedOrg true and goes straight to the
				// product check.
				if(user.isOrgSuperAdmin())
				{
					isVerifiedOrg=isVerifiedOrganization(loginName);
				}
				if(isVerifiedOrg)
				{
				boolean isValidAccount=isValidAccount(loginName);
				LOGGER.log(Level.INFO,"Is IDMAEnablableUser for user :: {0}",new Object[]{isValidAccount});
                if (isValidAccount) {
                    boolean isIDMAConfiguredUser = IDMIAMUtil.isIDMAConfiguredUser(loginName, getAuthDomainName(), getServiceName());
                    LOGGER.log(Level.INFO, "Is IDMAConfigured for user :: {0}", new Object[]{isIDMAConfiguredUser});
                    // A configured user must also have a verified email. An unconfigured user is
                    // not an error; the method simply returns false.
                    if(isIDMAConfiguredUser && ! isUserVerified(loginName))
                    {
                        throw new Exception(rb.getString("idmf.authentication.error.account_not_verified"));
                    }    
                    return isIDMAConfiguredUser;
                        
				} else {
					throw new Exception(rb.getString("idmf.authentication.error.access_denied"));
				}
				}else
				{
					throw new Exception(MessageFormat.format(rb.getString("idmf.authentication.error.account_not_confirmed"), getBaseLoginRedirectUrl(null)));
				}
			}
			else
			{
				throw new Exception(MessageFormat.format(rb.getString("idmf.authentication.error.org_not_registered"), getBaseLoginRedirectUrl(null)));
			}
		} else {
			throw new Exception(rb.getString("idmf.login.exception.no_such_user"));
		}
	}
	/**
	 * To check whether the logged in user email is verified or not.
	 */
	public boolean isUserVerified(String loginName){
		// If getIAMUser yields null, this throws NullPointerException.
		return getIAMUser(loginName).hasVerifiedEmail();
	}
	
	/**
	 * To check whether the email of the organization's super admin is verified or not.
	 */
	 
	public boolean isVerifiedOrganization(String loginName)
	{
		// Stays false unless a verified email is found for the super admin, either the user itself
		// or the one read from AaaUser.
		boolean isVerifiedOrg=false;
		User user=getIAMUser(loginName);
		if(user!=null) 
		{
			if(user.isOrgSuperAdmin())
			{
				isVerifiedOrg=user.hasVerifiedEmail();
			}
			else
			{
				// For any other user, the super admin's login comes from the AaaUser LOGIN_NAME
				// column where ROLE equals the super-admin role string.
				loginName=(String) DBUtil.getColumnValue("AaaUser", "LOGIN_NAME", new Criteria(Column.getColumn("AaaUser", "ROLE"), IDMUserRole.getString(IDMUserRole.SUPER_ADMIN), QueryConstants.EQUAL));
				if(loginName!=null)
				{
					// The cache must be emptied, or getIAMUser would hand back the current user
					// instead of looking up the super admin.
					this.user=null;
					user=getIAMUser(loginName);
					if(user!=null)
					{
						isVerifiedOrg=user.hasVerifiedEmail();
					}
					else
					{
						LOGGER.log(Level.INFO,"IAMAuthenticationImpl :: isVerifiedOrganization : getIAMUser failed for `loginName` : "+loginName);
					}
				}
				else
				{
					LOGGER.log(Level.INFO,"IAMAuthenticationImpl :: isVerifiedOrganization : No Org Super Admin present in AaaUser for org : "+user.getZoid());
				}
				// Clearing again keeps the super admin out of the cache, so later calls resolve
				// their own user.
				this.user=null;

			}
		}
		else
		{
			LOGGER.log(Level.INFO,"IAMAuthenticationImpl :: isVerifiedOrganization : getIAMUser failed for `loginName` : "+loginName);
		}
		if(!isVerifiedOrg)
		{
			LOGGER.log(Level.INFO,"IAMAuthenticationImpl :: isVerifiedOrganization : isVerifiedOrganization returning false for `loginName` : "+loginName);
		}
		return isVerifiedOrg;
	}
	@Override
	public boolean isValidAccount(String loginName) {
		try {
		User user=getIAMUser(loginName);
		// A null user makes getZUID throw, which is caught and reported as false. The base
		// isUserExistInProduct always throws, so without an override this returns false.
		return isUserExistInProduct(user.getZUID());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while verifying username "+e.getMessage(),e);
		}

		return false;
	}
	
	/**
	 * A subclass returns the org's zaaid, or null when the org is not registered;
	 * handlePersistence treats null as not registered.
	 */
	public String isOrgRegisteredInProduct(long orgId) throws Exception
	{
		throw new Exception("isOrgRegistered must be defined in the product authentication impl class");
	}
	
	public boolean isUserExistInProduct(long userId) throws Exception
	{
		throw new Exception("isUserExistInProduct must be defined in the product authentication impl class");
	}

	@Override
	public boolean isIDMAConfigured(String loginName) {
		try
		{
			String authDomainName = getAuthDomainName();
			LOGGER.log(Level.INFO, "IAMAuthenticationImpl :: isIDMAConfigured : Checking whether the username "+loginName+" is an IDMAconfigured user or not.");
			// Both the per-login auth domain and a SAML configuration must exist. In this base
			// class getAuthDomainName throws, so the result is false.
			return IDMIAMUtil.isIDMAAuthDomainConfigured(loginName, authDomainName) && IDMAuthenticationHandler.getIDMSAMLConfiguration() != null; 
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while verifying isIDMAConfigured "+e.getMessage(),e);
		}
		return false;
	}
	
	public String getAuthDomainName() throws Exception
	{
		throw new Exception("getAuthDomainName method must be defined in product authentication impl class");
	}

	@Override
	public boolean isCurrentUserInSession() {
		try
		{
			User user = IAMUtil.getCurrentUser();
			return user != null;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while verifying user session "+e.getMessage(),e);
		}
		return false;
	}

	@Override
	public boolean verifyIDMA(String emailId) throws Exception 
	{
		throw new Exception("verifyIDMA method must be defined in product authentication impl class");
	}

	@Override
	public String getServiceUrl() throws Exception 
	{
		throw new Exception("getServiceUrl method must be defined in product authentication impl class");
	}
	@Override
	public boolean handlePersistence(String username) {
		boolean status=false;
		try
		{
			User user=getIAMUser(username);
			// A null user, or an isOrgRegisteredInProduct that is not overridden, throws here and
			// ends in false. A non-null zaaid marks the org registered and is stored for the
			// current thread.
			String zaaid=isOrgRegisteredInProduct(user.getZOID());
			if(zaaid!=null)
			{
				status=true;
				ADSSaSThreadLocal.setCurrentZaaid(zaaid);
			}			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while checking persistence  "+e.getMessage(),e);
		}
		return status;
	}
	@Override
	public String handleIDMAuthentication(boolean enableAuth, String loginUrl, String logoutUrl,
			String certificate, String algorithm) throws Exception {
		return handleIDMAuthentication(enableAuth, loginUrl, logoutUrl, certificate, algorithm, true);
	}
	
	@Override
	public String handleIDMAuthentication(boolean enableAuth, String loginUrl, String logoutUrl,
			String certificate, String algorithm, boolean syncUsers) throws Exception {
		boolean result = false;
        String acsUrl=null;
        // The current request's user supplies zoid, and its first email serves as the login name;
        // without a session both come from IDMThreadLocal.
        User user = IAMUtil.getCurrentUser();
        Long zoid = null;
        String loginName=null;
        if(user!=null) {
            zoid = user.getZOID();
            loginName =((UserEmail) user.getEmails().get(0)).getEmailId();
        }
        else {
            loginName=IDMThreadLocal.getLoginName();
            zoid=IDMThreadLocal.getZoid(); 
            
        }
        try {
        	// An unverified org gets null back, and nothing is changed.
        	if (!isVerifiedOrganization(loginName))
        	{
        		return acsUrl;
        	}
            LOGGER.log(Level.INFO, "IAMAuthenticationImpl :: handleIDMAuthentication :  Creating auth domain for org id "+zoid+" is in progress .");
            
            OrgAPI orgApi = IDMIAMUtil.getInstance().getOrgApi();
            String authDomain = getAuthDomainName();
            String serviceName = getServiceName();
            AuthDomainAPI authDomainAPI = IDMIAMUtil.getInstance().getAuthDomainApi();
            String domainName = null;
            boolean hasIdmaDomain = IDMIAMUtil.isIDMAAuthDomainConfigured(loginName, authDomain);
            boolean status=false;

            // An existing auth domain is always deleted first, so enabling rebuilds it and
            // disabling only removes it.
            if(hasIdmaDomain) {
                LOGGER.log(Level.INFO, "IAMAuthenticationImpl :: handleIDMAuthentication : Org id "+zoid+" already present into auth domain");
                status=authDomainAPI.deleteAuthDomain(zoid, authDomain, serviceName);

            }
            if(enableAuth) {                            
            	Long[] zuids = null;
            	// When syncUsers is false, zuids stays null and addAuthDomain gets no user list.
            	if(syncUsers)
            	{
					zuids = getUsersList();
					if (zuids != null && zuids.length != 0) {
						LOGGER.log(Level.INFO,
								"IAMAuthenticationImpl :: handleIDMAuthentication : " + Arrays.toString(zuids)
										+ " these users are going to add idmpod_idma authdomain.");
					}
            	}
               domainName=authDomainAPI.addAuthDomain(zoid, authDomain, serviceName,null,zuids);
              
               if(domainName!=null){
                   result=orgApi.updateOrgSAMLAuth(zoid,domainName,loginUrl,logoutUrl,null,certificate,algorithm,loginUrl);
               }
                // The ACS URL is built only when the domain was added and the org SAML settings
                // were updated. For example, server URL S, zoid 42 and auth domain d give
                // S/samlresponse/42/d.
                if(result)
                {
                    IAMProxy iamObj = IAMProxy.getInstance();
                    acsUrl = iamObj.getIAMServerURL()+"/samlresponse/"+zoid+"/"+authDomain;
                }
               LOGGER.log(Level.INFO, "IAMAuthenticationImpl :: handleIDMAuthentication : auth domain created successfully for org id "+zoid+".");
            }
        }catch(Exception exception){
            // Failures are logged and rethrown; an auth-domain deletion made before the failure
            // stays in place.
            LOGGER.log(Level.SEVERE, "IAMAuthenticationImpl :: handleIDMAuthentication : Exception - "+exception);
            throw exception;
        }
        
           
        return acsUrl;
	}
	
	@Override
	public void syncUserToIDMA(Long[] zuids,boolean isInclusion) throws Exception {
		try{
			// The zaid of the first listed user is used for every batch. An empty array throws
			// here, and the exception is logged and rethrown.
			String zaid = IDMIAMUtil.getInstance().getUserApi().getUser(zuids[0].longValue()).getZaid();
			AuthDomainAPI authDomainAPI = IDMIAMUtil.getInstance().getAuthDomainApi();
			List<AccountsProto.Account.AuthDomain.UserDomain>userDomainList=new ArrayList<>();
				// Inclusion adds users to the auth domain; exclusion sends the same entries marked
				// as excluded.
				boolean exclusionFlag = !isInclusion;
				List<Long> listOfUserIds=new ArrayList<>();
				// Batches hold at most 500 entries and are sent when full and again at the last
				// index. For example, 1200 zuids go out as 500, 500 and 200. Both lists are
				// cleared after each call so no entry is sent twice.
				int BATCH_THRESHOLD=500;
			for(int iterator=0;iterator<zuids.length;iterator++){
					userDomainList.add(AccountsProto.Account.AuthDomain.UserDomain.newBuilder().setZuid(zuids[iterator].toString()).setZidType(1).setIsExcluded(exclusionFlag).build());
					listOfUserIds.add(zuids[iterator]);

					// push the collected users once a batch is full or the last user is reached
					if(userDomainList.size()==BATCH_THRESHOLD || iterator==zuids.length-1  ){
					    LOGGER.log(Level.INFO,"Syncing Zuids :: "+userDomainList.size()+" : "+Arrays.toString(listOfUserIds.toArray())+" to "+(exclusionFlag?"remove":"add")+" into idmpod_idma authDomain.");
					    authDomainAPI.addOrDeleteUserDomain(zaid,getAuthDomainName(), userDomainList);
					    userDomainList.clear();
					    listOfUserIds.clear();
					}
			}
		}catch(Exception exception){
			LOGGER.log(Level.SEVERE," Exception while syncing user to authDomain:: ",exception);
			throw exception;
		}
	}
		
	public Long[] getUsersList() throws Exception {
			throw new Exception("getUsersList must be defined in the product authentication impl class");
		}
	
	public String getServiceName() throws Exception 
	{
		throw new Exception("getServiceName must be defined in the product authentication impl class");
	}
	
	@Override
	public String getRelayState()
	{
		// Joins the service URL and the service.name system property with __IAM__. Any failure,
		// including the base getServiceUrl throwing, yields null, and an unset property appears as
		// the text null in the result.
		String relayState = null;
		try
		{
			String serviceUrl = getServiceUrl();
			String serviceName = System.getProperty("service.name");
			relayState = serviceUrl + "__IAM__" + serviceName;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while getting relay state "+e.getMessage(), e);
		}
		return relayState;
	}
	@Override
	public String getBaseLoginRedirectUrl(String username) throws Exception
	{
		throw new Exception("getBaseLoginRedirectUrl method must be defined in product authentication impl class");
	}
	
	@Override
	public String getBaseLoginRedirectUrl(String username,boolean isSAMLRequest) throws Exception
	{
		// Unlike the one-argument form, this overload returns null instead of throwing unless it
		// is overridden.
		return null;
	}
	
	@Override
	public boolean isAccountConfiguredForIDMAuthn(String loginName,Long directoryID) throws Exception
	{
		// Every account counts as configured unless a subclass narrows the check.
		return true;
	}
	
	@Override
	public boolean isAccountConfiguredForIDMAuthn(String loginName) throws Exception
	{
		return true;
	}
	@Override
	public HttpServletRequest getHttpRequest() throws Exception {
		throw new Exception("getHttpRequest method must be defined in product authentication impl class");
	}
	@Override
	public void generateResponse(JSONObject userDetails,JSONObject response) throws Exception {
		   try{
           	   // A missing loginName key or any lookup failure is logged and swallowed, leaving
           	   // response with whatever keys were already put.
           	   String loginName=userDetails.getString("loginName").trim();
	           JSONObject samlResponseAttrs=IDMAuthenticationUtil.getSAMLResponseAttrs(loginName);
	           response.put("hasSamlFormRedirection", true);
	           // The three SAML values are copied unchanged, and the trimmed login name is echoed
	           // back.
	           response.put("ACS_URL", samlResponseAttrs.get("ACS_URL"));
	           response.put("SAML_RESPONSE",samlResponseAttrs.get("SAML_RESPONSE"));
	           response.put("RELAY_STATE",samlResponseAttrs.get("RELAY_STATE"));
	           response.put("LOGIN_NAME", loginName);
           }catch(Exception exception)
           {
        	   LOGGER.log(Level.SEVERE,"Exception while generating response "+exception.getMessage(),exception);
        	   
           }
	}
	@Override
	public int getSamlSessionTimeout() throws Exception{
		return -1;
	}
	@Override
	public int getDefaultSamlCertValidity() throws Exception{
		return 1;
	}
}
