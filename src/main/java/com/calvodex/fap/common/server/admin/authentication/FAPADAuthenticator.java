/*
 * Authenticates a login either against locally stored password hashes or against an Active
 * Directory domain controller, choosing the path from the domain named in the login string or in
 * the request. authenticate() resolves the domain and loads its stored source credentials, then
 * calls isValidDomainUser, isValidAccount and setSessionAttributes in turn, and creates a local
 * account on a user's first successful directory login. It reads and overwrites inherited state
 * shared with its base class: loginName, password, request, accountDO, serviceName and
 * updateBadLogin. Each attempt is written to the internal audit trail on both success and failure,
 * and updateBadLoginCount maintains the lockout counters that isValidAccount later enforces.
 */
package com.calvodex.fap.common.server.admin.authentication;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.lm.ADAuthenticator;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.component.technician.TechnicianHandler;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.DomainDetailsAPI;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Adds domain resolution, directory-user provisioning and lockout messaging on top of the
 * inherited login module; loginName, password and request must already be filled in before
 * authenticate() runs, since the first steps read them directly.
 */
public class FAPADAuthenticator extends ADSAuthenticator
{

	
	/**
	 * Sentinel domain value: when domainName equals it, the password is checked against the local
	 * hash. It is also the fallback when the source credentials carry no DOMAIN_FLAT_NAME.
	 */
	public static final String FAP_AUTHENTICATION = "DataSecurityPlus Authentication";

    /**
     * Method Name: authenticate()
     * Description: This method is used to authenticate the user from AAA then from TechnicianUser, if exists then create an user from AD and authenticate him/her.
     */
    @Override
    public boolean authenticate() throws LoginException
    {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        // Stays false unless a local hash matches or the directory bind succeeds; this is the
        // value returned when a non-login exception is swallowed.
        boolean result = false;
    	try 
    	{
            // Set true at the start of every attempt; only the disabled-account case in the
            // LoginException handler clears it.
            updateBadLogin = true;
            
            // Lowercasing happens before the domain part is split off, so "CORP\JDoe" becomes user
            // "jdoe" with domain "corp". This is why the domain ID lookup below tries the
            // upper-cased name first.
            loginName=loginName.toLowerCase();
            domainName = request.getParameter("domainName");
            int backSlashindex = loginName.indexOf("\\");
            int atIndex = loginName.indexOf("@");
            String userDomainName = null;
            Long userDomainID = null;
            Properties properties= new Properties();
      
            if(backSlashindex != -1)
            {
            	userDomainName = loginName.substring(0, backSlashindex);
            	loginName = loginName.substring(backSlashindex+1);
            	userDomainID = DomainDetailsAPI.getDomainID(userDomainName.toUpperCase());
            	if(userDomainID == null)
        		{
        			userDomainID = DomainDetailsAPI.getDomainID(userDomainName);
        			if(userDomainID == null)
        			{
        				userDomainID = DomainDetailsAPI.getDomainID(domainName);
        			}
        		}
            	Long sourceId = DspSourceManager.getInstance().getSourceIDFromDomainID(userDomainID);
            	properties = DspSourceManager.getInstance().getSource(sourceId).getCredentialAsProp();
            	
            }
            else if(atIndex != -1)
            {
            	userDomainName = loginName.substring(atIndex+1);
            	loginName = loginName.substring(0, atIndex);
            	userDomainID = DomainDetailsAPI.getDomainID(userDomainName);
        		if(userDomainID == null)
        		{
        			userDomainID = DomainDetailsAPI.getDomainID(domainName);
        		}
        		Long sourceId = DspSourceManager.getInstance().getSourceIDFromDomainID(userDomainID);
            	properties = DspSourceManager.getInstance().getSource(sourceId).getCredentialAsProp();
            }
            else if(domainName != null && !domainName.equals(FAP_AUTHENTICATION))
            {
            	// Plain user name with a directory domain chosen in the request: that domain's
            	// credentials are loaded directly. With no separator and no such domain,
            	// properties stays empty and the local path below is taken.
            	Long sourceId = DspSourceManager.getInstance().getSourceIDFromDomainID(DomainDetailsAPI.getDomainID(domainName));
            	properties = DspSourceManager.getInstance().getSource(sourceId).getCredentialAsProp();
            }
            
            
            
            if(properties.get("DOMAIN_CONTROLLER_LIST")!=null)
    		{
    			ArrayList list=(ArrayList)properties.get("DOMAIN_CONTROLLER_LIST");
    		}
            // The source's flat name replaces whatever domain was typed or chosen, so the account
            // lookups and the audit records below use the source's own name.
            domainName = properties.getProperty("DOMAIN_FLAT_NAME"); 
            if(domainName == null)
            {
            	domainName = FAP_AUTHENTICATION; 
            }
            
            if(domainName.equals(FAP_AUTHENTICATION))
            {
            logger.log( Level.FINEST , "authenticate invoked with loginName and password");
            try
            {

            	// isValidAccount throws for a missing, disabled, locked-out or
            	// unsupported-algorithm account before any hash is compared.
            	accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
            	isValidAccount(accountDO);
            	Row pwdRow = accountDO.getFirstRow("AaaPassword");
    			String pwdFrmDB = (String) pwdRow.get("PASSWORD");
    			String salt = (String) pwdRow.get("SALT");
    			String algorithm = (String) pwdRow.get("ALGORITHM");
    			// The submitted password is hashed with the stored salt and algorithm so the
    			// result can be compared string-for-string with the stored hash.
    			String encPwd = AuthUtil.getEncryptedPassword(password, salt, algorithm);
        		result =  pwdFrmDB.equals(encPwd);

        		if(!result)
        		{
        			throw new LoginException(rb.getString("dsp.login.incorrect_password"));
        		}
        			
            }
            catch(DataAccessException dae)
            {
            	throw new PAMException(rb.getString("fap.FAPADAuthenticator.DataAccessException_occured_while_fetching_account"),dae);
            }
            catch(LoginException e)
            {
            	throw new LoginException(rb.getString(e.getMessage()));
            }
            }
            else {
            	// IS_AUTHENTICATION_REQUIRED is rewritten as the string "true" or "false" whatever
            	// type it was stored as; parseBoolean yields true only for a case-insensitive
            	// "true".
            	if(Boolean.parseBoolean(properties.get("IS_AUTHENTICATION_REQUIRED").toString()))
				{
					properties.put("IS_AUTHENTICATION_REQUIRED" , "true");
				}
				else
				{
					properties.put("IS_AUTHENTICATION_REQUIRED" , "false");
				}
            	String dcName = ADHandler.getValidDcName(properties); 
            	// If no domain controller can be reached with the stored service credentials, the
            	// lookup is retried using the user's own name and password as bind credentials.
            	if(dcName==null)
				{
					logger.log(Level.INFO, "GetValidDcName failed . Trying to use user entered credentials ...");
					properties.put("USER_DISTINGUISHED_NAME" , loginName);
					properties.put("USER_NAME" , loginName);
					properties.put("PASSWORD" , password);
					dcName = ADHandler.getValidDcName(properties);
				}
            	logger.log(Level.INFO, "dcName : "+dcName);
				// When no controller is found, result stays false and the check after this block
				// throws the incorrect-password error.
				if(dcName !=null)
				{
					try
					{
						// The list is fetched before the bind, so a disabled, deactivated or
						// locked local account throws before the directory is contacted. An empty
						// list means no local account and no requester privileges.
						ArrayList list = isValidDomainUser(loginName,serviceName, domainName);
						result = new ADAuthenticator().authenticateUser(dcName, domainName, loginName, password, false);
						if(list.size() > 0 )
						{
						accountDO  = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
						// First successful directory login with no local account: a technician
						// user is created with the role chosen by getHighPriorityRole and linked
						// to that entry's policyId as ACTIVE in DspTechUserMapping. The account is
						// read again so the later checks see the new rows.
						if(result && (accountDO == null || !accountDO.containsTable("AaaAccount")))
						{
							Hashtable prop = getHighPriorityRole(list);
							Long roleId = (Long) prop.get("roleId");
							TechnicianHandler.createUser(DomainDetailsAPI.getDomainID(domainName),domainName, loginName, password, roleId, false);
							accountDO  = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
							DataObject dobj = CommonUtil.getPersistence().constructDataObject();
							Row userRow = new Row("DspTechUserMapping");
							Row row = accountDO.getFirstRow("AaaUser");
							userRow.set("UNIQUE_ID",(Long) prop.get("policyId"));
							userRow.set("USER_ID", (Long) row.get("USER_ID"));
							userRow.set("STATUS", "ACTIVE");
							dobj.addRow(userRow);
							dobj = CommonUtil.getPersistence().add(dobj);
						}
						// Runs even when the bind failed, so a disabled or locked-out account
						// reports that state rather than a wrong password.
						isValidAccount(accountDO);
						 if(!result)
			        		{
			        			throw new LoginException(rb.getString("dsp.login.incorrect_password"));
			        		}
						}
						else
						{
							throw new LoginException(rb.getString("fap.login.please_try_with_diff_username"));
						}
					}
		            catch(DataAccessException dae)
		            {
		            	throw new PAMException(rb.getString("fap.FAPADAuthenticator.DataAccessException_occured_while_fetching_account"),dae);
		            }
				}

				if(!result)
        		{
        			throw new LoginException(rb.getString("dsp.login.incorrect_password"));
        		}
				
                logger.log(Level.FINE, "Authentication Result for User {0} is {1}", new Object[]{loginName, Boolean.valueOf(result)});
            }

            // Session attributes are set only after all checks pass; any failure there surfaces as
            // a LoginException.
            setSessionAttributes(accountDO, request);
        	// For directory users the audit records the account's FIRST_NAME in place of the login
        	// name.
        	if(accountDO != null && !domainName.equals(FAP_AUTHENTICATION))
            {
            	Row row = accountDO.getFirstRow("AaaUser");
            	loginName =(String) row.get("FIRST_NAME");
            }
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.LOGON_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.READ, "fap.auditing.logon.success", loginName, domainName, null, null, "DATASECURITY PLUS",request);
        }
        catch(LoginException loginException)
        {
        	// Chooses the audit message key by matching the failure text against localized
        	// strings, so it relies on the exceptions above using these same bundle entries.
        	String message = "fap.auditing.logon.failure";
        	if(loginException.getMessage() == null)
        	{
        		message = "fap.auditing.logon.failure";
        	}
        	else if(loginException.getMessage().contains(rb.getString("dsp.login.incorrect_password")))
        	{
        		message = "fap.auditing.logon.Invalid_loginNamepassword";
        		 try
		         {
		            // For a wrong password, the account's lockout settings are shown to the user
		            // unless ALLOWED_BADLOGIN is -1. Any error while reading them is only printed,
		            // and the login error still propagates.
		            Integer updateInterval  = (Integer) accountDO.getFirstValue("AaaPasswordProfile", "UPDATE_INTERVAL");
			        Integer allowedBadLogin =  (Integer) accountDO.getFirstValue( "AaaAccAdminProfile", "ALLOWED_BADLOGIN");
			        if(allowedBadLogin != -1)
			        {
			        	String lockoutMessage = "dsp.login.account_locked_out_in_minutes";
			        	lockoutMessage = rb.getString(lockoutMessage);
			        	// The template receives the update interval in {1} and the allowed
			        	// bad-login count in {0}, for example 30 and 5.
			        	lockoutMessage = lockoutMessage.replace("{1}",updateInterval.toString());
			        	lockoutMessage = lockoutMessage.replace("{0}",allowedBadLogin.toString());
		        		request.setAttribute("lockout_message", lockoutMessage);
		        		
			        }
		         }
		         catch (Exception ex)
		         {
			           ex.printStackTrace();
		         }
        	}
        	else if(loginException.getMessage().contains(rb.getString("dsp.login.no_such_account_configured")))
        	{
        		message = "fap.auditing.logon.No_such_account_configured_for";
        	}
        	else if(loginException.getMessage().contains(rb.getString("fap.login.statmsg_user_accnt_disabled_in_dsp")) || loginException.getMessage().contains(rb.getString("fap.FAPADAuthenticator.user_is_disabled_in_exchange_reporter_plus")))
        	{
        		// Disabled accounts clear the flag set at the start of the attempt.
        		updateBadLogin = false;
        	}
        	InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.LOGON_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.READ_FAIL, message, loginName, domainName, null, null, "DATASECURITY PLUS",request);
        	// After auditing, the same message is rethrown in a new LoginException.
        	throw new LoginException(loginException.getMessage());
        	
        }
        catch(Exception e) 
        {
        	// Any other exception is audited and swallowed, so the caller receives the current
        	// value of result rather than an exception.
        	String message = "fap.auditing.logon.failure";
        	if(e.getMessage() == null)
        	{
        		message = "fap.auditing.logon.failure";
        	}
        	else if(e.getMessage().contains(rb.getString("fap.FAPADAuthenticator.DataAccessException_occured_while_fetching_account")))
        	{
        		message = "fap.auditing.logon.DataAccessException_occured_while_fetching_account";
        	}
        	InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.LOGON_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.READ_FAIL, message, loginName, domainName, null, null, "DATASECURITY PLUS",request);
            e.printStackTrace();
        }

        return result;
    	
    }

    
    
    /**
     * Picks the role entry for a new user: a single entry is returned as is; otherwise the first
     * entry is kept unless some entry has roleId 1, and the last such entry wins. For roleIds [3,
     * 1, 2] the entry with 1 is returned.
     */
    private static Hashtable getHighPriorityRole(ArrayList list) throws Exception
    {
    	if(list.size() == 1)
    	{
    		 return (Hashtable)list.get(0);
    	}
    	Hashtable highPriorTable=(Hashtable) list.get(0);
    	for(int i=0; i<list.size(); i++)
		{
			Hashtable temp = (Hashtable)list.get(i);
			Long roleId = (Long) temp.get("roleId");
			if(roleId == 1)
			{
				 highPriorTable = temp;
			}
		}
    	return highPriorTable;
    }
    
    /**
     * Returns a non-empty list when the login may proceed. An existing local account is checked
     * for DISABLED user status (any case) and for DEACTIVATED or LOCKED account status, and each
     * of these throws a LoginException.
     */
    public static ArrayList isValidDomainUser(String loginName, String serviceName, String domainName) throws Exception
    {
    	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    	logger.log(Level.INFO, "Check the user is valid domain account");
        ArrayList<Hashtable> idList = new ArrayList<Hashtable>();
    	 
		DataObject accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
		Row userStatusRow = null;
        Row accountStatusRow = null;
        if(accountDO != null && !accountDO.isEmpty())
        {
        	userStatusRow = accountDO.getFirstRow("AaaUserStatus");
        	accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
        
        	String userStatus = (String) userStatusRow.get("STATUS");
        	if("DISABLED".equalsIgnoreCase(userStatus))
        	{
        		throw new LoginException(rb.getString("fap.login.statmsg_user_accnt_disabled_in_dsp"));
        	}
        	String accountStatus = (String) accountStatusRow.get("STATUS");
        	if("DEACTIVATED".equals(accountStatus))
        	{
        		throw new LoginException(rb.getString("dsp.login.statmsg_user_accnt_deactivated_in_dsp"));
        	}
        	if("LOCKED".equals(accountStatus))
        	{
        		throw new LoginException(rb.getString("dsp.login.statmsg_user_accnt_locked_in_dsp"));
        	}	
			 // A single empty placeholder marks an existing, usable account; it carries no roleId
			 // or policyId.
			 idList.add(new Hashtable());
		
        }
        else
		{
		 	// Users with no local account get their candidate role entries from TechnicianHandler;
		 	// an empty result makes authenticate reject the login.
		 	idList = TechnicianHandler.checkAndAddRequesterPrivileges(loginName, domainName, rb);
		}
        return idList;
    }

    /**
     * Returns true or throws. The checks run in a fixed order: null object, then missing
     * AaaAccount, AaaPassword and AaaUserStatus tables, then disabled status, active lockout and
     * finally password algorithm, so the first failing check decides the message. It uses the
     * inherited request field, which is why it is not static.
     */
    public  boolean isValidAccount(DataObject accountDO) throws LoginException
    {
    	 AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    	 try
         {
    		if (accountDO == null) 
    		{
 	           throw new PAMException(rb.getString("fap.FAPADAuthenticator.Account_DO_fetched_is_null"));
 	        }
 	        else if (!accountDO.containsTable("AaaAccount")) 
 	        {
 	           throw new LoginException(rb.getString("dsp.login.no_such_account_configured"));
 	        }
 	        else if (!accountDO.containsTable("AaaPassword")) 
 	        {
 	           throw new LoginException(rb.getString("fap.FAPADAuthenticator.No_password_configured_for_this"));
 	        }
 	        else if (!accountDO.containsTable("AaaUserStatus")) 
 	        {
 	           throw new LoginException(rb.getString("fap.FAPADAuthenticator.no_such_user_is_configured"));
 	        }
	       
	        Row userStatusRow = accountDO.getRow("AaaUserStatus");
    		String userStatus = (String) userStatusRow.get("STATUS");
    		if("DISABLED".equalsIgnoreCase(userStatus))
    		{
    			throw new LoginException(rb.getString("fap.FAPADAuthenticator.user_is_disabled_in_exchange_reporter_plus"));
    		}	        
 	       /* Checking whether user is in BADLOGIN status or not */
 	        Row pstatsRow = accountDO.getRow("AaaPasswordStatus");
 	        if (pstatsRow != null)
 	        {
 	           // A BADLOGIN password status is the lockout set by updateBadLoginCount; its
 	           // UPDATEDTIME marks when the lockout started.
 	           if (pstatsRow.get("STATUS").equals("BADLOGIN")) 
 	           {    
 	              /* If badlogin lock out interval is positive and the lockout time is passed, user status has to be set as ACTIVE */
 	              int updateInterval = (Integer) accountDO.getFirstValue("AaaPasswordProfile", "UPDATE_INTERVAL");
 	              long statusUpdatedTime = ((Long) accountDO.getFirstValue("AaaPasswordStatus", "UPDATEDTIME")).longValue();
 	              Integer allowedBadLogin =  (Integer) accountDO.getFirstValue( "AaaAccAdminProfile", "ALLOWED_BADLOGIN");
 	              // Lockout holds while the interval is zero or negative, which never clears here,
 	              // or until the interval has elapsed since UPDATEDTIME. For example, an account
 	              // locked at T with a 30-minute interval stays locked until T + 1,800,000 ms.
 	              if ((updateInterval == -1) || (updateInterval <= 0)
 	            		  || (statusUpdatedTime + (updateInterval * 60 * 1000)) >= System.currentTimeMillis()) 
 	              {
 	                   logger.info("AAA :: Login failed due to lockout");
 	                   /* Lockout is in effect and so returning with error message */
 	                   Long remainingTime = (statusUpdatedTime + (updateInterval * 60 * 1000)) - System.currentTimeMillis();
 	                  
 	                   String lockoutMessage = "dsp.login.account_locked_out_in_minutes";
 	                   // Profiles that allow fewer than one bad login use a message template
 	                   // without the count.
 	                   if ( allowedBadLogin < 1 )
 	                   {
 	                	   lockoutMessage = "dsp.login.account_locked_out_in_minutes_without_badlogin";
 	                   }
 	                   // Remaining milliseconds are floored to whole minutes and one is added, so
 	                   // 630,000 ms left is shown as 11 minutes.
 	                   remainingTime /= (60 * 1000);
 	                   Long remainingMinutes = remainingTime;
 	                   remainingTime = remainingTime + 1;
 	                   lockoutMessage = rb.getString(lockoutMessage);
 	                   lockoutMessage = lockoutMessage.replace("{1}",remainingTime.toString());
 	                   lockoutMessage = lockoutMessage.replace("{0}",allowedBadLogin.toString());
 	                   // Lets the login page tell a lockout apart from other failures.
 	                   request.setAttribute("is_account_locked",true);	                   
		                
 	                   throw new LoginException(rb.getString(lockoutMessage));
 	              }
 	              logger.info("AAA :: Setting user status as ACTIVE ");
 	              // Once the interval has passed, the status returns to ACTIVE with a new
 	              // timestamp, every per-host bad-login counter is set to 0, and all changes are
 	              // written back together by DataAccess.update.
 	              Row passStatusRow = accountDO.getFirstRow("AaaPasswordStatus");
	              passStatusRow.set("STATUS", "ACTIVE");
	              passStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
	              accountDO.updateRow(passStatusRow);
	              /* Resetting BadLogin count for this account */
	              if (accountDO.containsTable("AaaAccBadLoginStatus")) 
	              {
		            Iterator<Row> rows = accountDO.getRows("AaaAccBadLoginStatus");
	                while (rows.hasNext()) 
	                {
	                   Row badLoginStatusRow = (Row) rows.next();
	                   badLoginStatusRow.set("NUMOF_BADLOGIN", new Integer(0));
	                   accountDO.updateRow(badLoginStatusRow);
	                }
	                
	              }
	              accountDO = DataAccess.update(accountDO);
	              logger.info("AAA :: Setting user status as ACTIVE - Completed");
	           }
	        }
	        /* Only bcrypt and MD5 password algorithms are supported */
	        Row passwordRow = accountDO.getFirstRow("AaaPassword");
	        String algorithm = (String) passwordRow.get("ALGORITHM");
	        // Only "bcrypt" and "MD5" are accepted, matched exactly; a null algorithm is rejected
	        // too.
	        if (algorithm == null || !((algorithm.equals("bcrypt")) || (algorithm.equals("MD5"))))
	        {
	           throw new PAMException(rb.getString("fap.FAPADAuthenticator.Unknown_algorithm_only_MD5_is"));
	        }
         }
         catch(DataAccessException dae)
         {
        	 // Storage errors are wrapped with a fixed message that authenticate's generic handler
        	 // maps to its own audit key.
        	 throw new PAMException(rb.getString("fap.FAPADAuthenticator.DataAccessException_occured_while_fetching_account"),dae);
         }
        return true;
    }
 

  
	/**
	 * This method is used to fill up session variables
	 * @param accountDO
	 * @param request 
	 * @throws LoginException
	 */
    public static void setSessionAttributes(DataObject accountDO, HttpServletRequest request)
       throws LoginException
    {
        try 
        {
			HttpSession session = request.getSession();
			
			// Any failure, such as a missing AaaLogin or AaaRole row, is turned into a
			// LoginException carrying the original message.
			Row row = accountDO.getRow("AaaLogin");
			Long loginId =  (Long) row.get("LOGIN_ID");
			
			Row roleRow = accountDO.getRow("AaaRole");
			Long roleId =  (Long) roleRow.get("ROLE_ID");
			
			// These two session keys hold the logged-in account's LOGIN_ID and ROLE_ID for later
			// requests.
			session.setAttribute("FAP_SESSION_LOGIN_ID",loginId);
			session.setAttribute("FAP_SESSION_ROLE_ID",roleId);
		}
        catch (Exception e)
		{
			throw new LoginException(e.getMessage());
		}
    }

    /**
     * Records a failed attempt and updates the lockout state. It reports account_status and
     * login_attempts_left to the login page through request attributes, then persists the changed
     * account object.
     */
    protected void updateBadLoginCount() throws PAMException
    {
    	try
    	{
    		Long currentTime = new Long(System.currentTimeMillis());
           	// The failed attempt is recorded before any lockout decision is made.
           	createFailedLogin(currentTime);
            
            Row accAdminProfileRow = accountDO.getFirstRow("AaaAccAdminProfile");

//	        Get account status row
            Row pwdStatusRow = accountDO.getRow("AaaPasswordStatus");
	        
	        // Already locked out: the page is told that no attempts remain, and no new counter row
	        // is added.
	        if (pwdStatusRow.get("STATUS").equals("BADLOGIN")) {
	           request.setAttribute("account_status","BADLOGIN"); 
	           request.setAttribute("login_attempts_left",0);
	          return;
	        }
	        int allowBadLoginCount = ((Integer)
	           accAdminProfileRow.get("ALLOWED_BADLOGIN")).intValue();
	      
	        // Each failure adds its own row with NUMOF_BADLOGIN set to 1 for the current host, so
	        // the total below counts rows rather than summing values.
	        Row badLoginRow = new Row("AaaAccBadLoginStatus");
	        badLoginRow.set("ACCOUNT_ID",
	           accountDO.getFirstValue("AaaAccount", 1));
	        badLoginRow.set("HOST", hostName);
	        badLoginRow.set("NUMOF_BADLOGIN", new Integer(1));
	        badLoginRow.set("UPDATEDTIME", currentTime);
	        badLoginRow.set("HOST_NAME", hostName);
	        accountDO.addRow(badLoginRow);
	        
	        int totalBadLogins = 0;
	        if (accountDO.containsTable("AaaAccBadLoginStatus")) 
	        {
	           
	           // Selects the counter rows by their NUMOF_BADLOGIN value of 1, which covers rows
	           // added by this method; rows zeroed by isValidAccount carry 0.
	           Criteria cri = new Criteria(Column.getColumn("AaaAccBadLoginStatus",
	           									"NUMOF_BADLOGIN"), new Integer(1), 0);	
	           Iterator<Row> rows = accountDO.getRows("AaaAccBadLoginStatus", cri);
	           while(rows.hasNext())
	           {
	           	  rows.next();
	              totalBadLogins++;
	           }
	        }
	        // A negative ALLOWED_BADLOGIN never locks. Otherwise, reaching the limit sets BADLOGIN
	        // with a fresh UPDATEDTIME, which starts the window that isValidAccount enforces; a
	        // limit of 5 with 5 counted rows locks the account.
	        if ((allowBadLoginCount >= 0) && (totalBadLogins >= allowBadLoginCount))
	        {	
	        	  pwdStatusRow.set("STATUS", "BADLOGIN");
	        	  pwdStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
	        	  accountDO.updateRow(pwdStatusRow);  
	        }
	        request.setAttribute("account_status",pwdStatusRow.get("STATUS")); 
	        
	        // Clamped at zero: a limit of 5 with 3 rows gives 2, while a limit of -1 always gives
	        // 0.
	        int loginAttemptsLeft = allowBadLoginCount - totalBadLogins;
	        if ( loginAttemptsLeft < 0)
	        	loginAttemptsLeft = 0;
	        request.setAttribute("login_attempts_left", loginAttemptsLeft);
	        DataAccess.update(accountDO); 
    	}
    	catch(Exception e)
    	{
    		// A failure here is only logged and never reaches the caller, so the login error being
    		// reported is unaffected.
    		logger.log(Level.WARNING, "Exception occured while updating BadLoginCount."+e);
    	}
        
	 }    
}
