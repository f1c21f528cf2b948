/*
 * Authenticates a login either against a locally stored password hash or against Active Directory,
 * depending on the domain resolved from the login name or the request's domainName parameter.
 * authenticate loads the domain details, then either checks a local account with isValidAccount
 * and compares hashes, or finds a reachable domain controller and binds through the inherited
 * authenticateUser. On the directory path it also provisions a local account and mapping row for a
 * first-time user. A successful login stores the login id in the HTTP session through
 * setSessionAttributes and records an audit entry, and failures are audited under a message key
 * chosen from the exception text. updateBadLoginCount records failed attempts on the shared
 * accountDO and sets the password status to BADLOGIN once the allowed count is reached, and
 * isValidAccount later enforces that as a timed lockout.
 */
package com.calvodex.dsp.framework.component.admin.authentication;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.lm.ADAuthenticator;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.domain.DomainHandler;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.technician.TechnicianHandler;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.DomainDetailsAPI;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class FAPADAuthenticator extends ADAuthenticator
{

    /**
     * Sentinel domain name meaning local, non-directory authentication; it is compared with the
     * request's domain parameter and used as the domain whenever no flat name is resolved.
     */
    public static final String FAP_AUTHENTICATION = "DataSecurityPlus Authentication";

    /**
     * Returns true only on success; a LoginException is audited and rethrown, while any other
     * exception is audited and printed, and the method then returns the value result held when
     * that exception was raised.
     */
    public boolean authenticate() throws javax.security.auth.login.LoginException
    {

        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

       boolean result = false;
        try
        {
            // Lower-casing comes first, so the domain split below and every account lookup use the
            // lower-cased name.
            loginName = loginName.toLowerCase();
            // The form's domain parameter is only a fallback; it is replaced when the login name
            // itself carries a domain.
            domainName = request.getParameter("domainName");
            int backSlashindex = loginName.indexOf("\\");
            int atIndex = loginName.indexOf("@");
            // Stays empty when no domain is given or the domain equals FAP_AUTHENTICATION, which
            // leads to the local path below.
            Properties properties = new Properties();
            
            if(backSlashindex != -1)
            {
                domainName = loginName.substring(0, backSlashindex);
                loginName = loginName.substring(backSlashindex + 1);
                // Details are looked up by domain ID; the DOMAIN_FLAT_NAME they contain replaces
                // the typed domain a few lines below.
                properties =  DomainHandler.getUnAuthenticatedDomainDetails(com.calvodex.fap.common.server.DomainDetailsAPI.getDomainID(domainName), "DOMAIN_ID");
            }
            else if (atIndex != -1)
            {
                domainName = loginName.substring(atIndex + 1);
                loginName = loginName.substring(0, atIndex);
            
                properties = DomainHandler.getUnAuthenticatedDomainDetails(com.calvodex.fap.common.server.DomainDetailsAPI.getDomainID(domainName), "DOMAIN_ID");
            }
            else if (domainName != null && !domainName.equals(FAP_AUTHENTICATION))
            {
                Long domainId = com.calvodex.fap.common.server.DomainDetailsAPI.getDomainID(domainName);
                properties = DomainHandler.getUnAuthenticatedDomainDetails(domainId, "DOMAIN_ID");    
            }
            
            ArrayList dcList = null;
            if(properties.get("DOMAIN_CONTROLLER_LIST") != null)
            {
                dcList = (ArrayList)properties.get("DOMAIN_CONTROLLER_LIST");
            }
            // The stored flat name overrides whatever domain was typed; when it is absent,
            // including the empty-properties case, local authentication is selected.
            domainName = properties.getProperty("DOMAIN_FLAT_NAME");
            if (domainName == null)
            {
                domainName = FAP_AUTHENTICATION;
            }
            if (domainName.equals(FAP_AUTHENTICATION))
            {    
                logger.log(Level.FINEST,"authenticate invoked with loginName and password");
                try {
                    // Local path: the account is loaded for the lower-cased login, service and
                    // domain, and isValidAccount throws on missing tables, a disabled user, an
                    // active lockout or an unsupported algorithm before any hash comparison.
                    accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
                    isValidAccount(accountDO);
                    Row pwdRow = accountDO.getFirstRow("AaaPassword");
                    String pwdFrmDB = (String)pwdRow.get("PASSWORD");
                    String salt = (String)pwdRow.get("SALT");
                    String algorithm = (String)pwdRow.get("ALGORITHM");
                    // The submitted password is hashed with the stored salt and algorithm and
                    // compared as a string with the stored value; a mismatch becomes the
                    // invalid-credentials LoginException.
                    String encPwd = AuthUtil.getEncryptedPassword(password, salt, algorithm);
                    result = pwdFrmDB.equals(encPwd);
                    if(!result){
                        throw new LoginException(rb.getString("fap.FAPADAuthenticator.Invalid_loginNamepassword"));
                    }
                } catch (DataAccessException dae) {
                    throw new PAMException(rb.getString("fap.FAPADAuthenticator.DataAccessException_occured_while_fetching_account"), dae);
                }
                catch (LoginException e)
                {
                    // The caught message is passed through the resource bundle again before being
                    // rethrown to the outer handler.
                    throw new LoginException(rb.getString(e.getMessage()));
                }
            }
            else
            {
                // Directory path: a usable domain controller is first sought with the stored
                // domain details; if none is found, the typed login and password are put into the
                // same properties and the lookup is retried.
                String dcName = ADHandler.getValidDcName(properties);
                if(dcName==null){
                    logger.log(Level.INFO, "GetValidDcName failed . Trying to use user entered credentials ...");
                    properties.put("USER_DISTINGUISHED_NAME", loginName);
                    properties.put("USER_NAME", loginName);
                    properties.put("PASSWORD", password);
                    dcName = ADHandler.getValidDcName(properties);
                }
                logger.log(Level.INFO, "dcName : " + dcName);
                if (dcName != null)
                {
                    // Binding is delegated to the inherited authenticateUser; when no controller
                    // was found, result stays false and the invalid-credentials exception below is
                    // thrown.
                    result = super.authenticateUser(dcName, domainName, loginName, password, false);
                    try {
                        if(result != false)
                        {
                            // After a successful bind, isValidDomainUser either checks an existing
                            // local account or derives requester privileges; an empty list means
                            // the user has no configured access, so the login is refused.
                            ArrayList list =  isValidDomainUser(loginName, serviceName, domainName);
                            if (list.size() > 0)
                            {
                                accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
                                // For an existing local account the list holds one empty
                                // Hashtable, which is harmless because this block is skipped; only
                                // a first-time user gets an account created and reloaded here.
                                if (accountDO == null || !accountDO.containsTable("AaaAccount"))
                                {
                                    // The chosen privilege entry supplies both the role for the
                                    // new account and the policyId written to the mapping row.
                                    Hashtable prop = getHighPriorityRole(list);
                                    Long roleId = (Long) prop.get("roleId");
                                    TechnicianHandler.createUser(com.calvodex.fap.common.server.DomainDetailsAPI.getDomainID(domainName), domainName, loginName, password, roleId, false);
                                    accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
                                    DataObject dobj = CommonUtil.getPersistence().constructDataObject();
                                    Row userRow = new Row("DspTechUserMapping");
                                    Row row = accountDO.getFirstRow("AaaUser");
                                    userRow.set("UNIQUE_ID", (Long) prop.get("policyId"));
                                    userRow.set("USER_ID", (Long) row.get("USER_ID"));
                                    userRow.set("STATUS", "ACTIVE");
                                    dobj.addRow(userRow);
                                    // The DspTechUserMapping row links the new account's USER_ID
                                    // to the policy with status ACTIVE.
                                    dobj = CommonUtil.getPersistence().add(dobj);                            
                                }
                            }
                            else
                            {
                                throw new javax.security.auth.login.LoginException(rb.getString("fap.FAPADAuthenticator.No_such_account_configured_for"));
                            }
                        }
                    }
                    catch (DataAccessException dae) {
                    throw new PAMException(rb.getString("fap.FAPADAuthenticator.DataAccessException_occured_while_fetching_account"), dae);
                    }
                }
                if (!result)
                {
                    throw new javax.security.auth.login.LoginException(rb.getString("fap.FAPADAuthenticator.Invalid_loginNamepassword"));
                }
                logger.log(Level.FINE, "Authentication Result for User {0} is {1}", new Object[] {loginName, Boolean.valueOf(result)});
            }
            // Reached on success from either path; accountDO must contain an AaaLogin row, or
            // setSessionAttributes throws a LoginException that the handler below audits as a
            // failed logon.
            setSessionAttributes(accountDO, request);
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.LOGON_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.READ, "fap.auditing.logon.success", loginName, domainName, null,null,"DATASECURITY PLUS",request);
        }        
        catch (javax.security.auth.login.LoginException loginException) {
            // The audit key is narrowed by matching the localized exception text; a null or
            // unmatched message keeps the generic failure key.
            String message = "fap.auditing.logon.failure";

            if(loginException.getMessage() == null)
            {
                message = "fap.auditing.logon.failure";
            }
            else if(loginException.getMessage().contains(rb.getString("fap.FAPADAuthenticator.Invalid_loginNamepassword")))
            {
                    message = "fap.auditing.logon.Invalid_loginNamepassword";
            }
            else if(loginException.getMessage().contains(rb.getString("fap.FAPADAuthenticator.No_such_account_configured_for")))
            {
                    message = "fap.auditing.logon.No_such_account_configured_for";
            }
            
            
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.LOGON_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.READ_FAIL, message, loginName, domainName, null,null,"DATASECURITY PLUS",request);         
            // Rethrown only after the failure has been audited, with the same message for the
            // caller.
            throw new javax.security.auth.login.LoginException(loginException.getMessage());
        }
        catch(Exception e){            
             // Only the data-access message gets a specific audit key here; every other message
             // keeps the generic failure key.
             String message = "fap.auditing.logon.failure";
            if(e.getMessage() == null)
            {
                message = "fap.auditing.logon.failure";
            }
            else if(e.getMessage().contains(rb.getString("fap.FAPADAuthenticator.DataAccessException_occured_while_fetching_account")))
            {
                    message = "fap.auditing.logon.DataAccessException_occured_while_fetching_account";
            }
            
            
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.LOGON_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.READ_FAIL, message, loginName, domainName, null,null,"DATASECURITY PLUS",request);
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * With one entry it is returned directly; otherwise the last entry whose roleId equals 1 wins,
     * falling back to the first entry. For example, roleIds 3, 1, 2, 1 select the fourth entry,
     * and 3, 2 select the first. The caller passes only non-empty lists.
     */
    private static Hashtable getHighPriorityRole(ArrayList list) throws Exception
    {
        if(list.size() == 1)
        {
            return (Hashtable) list.get(0);
        }
        else
        {
            Hashtable highPriorTable = (Hashtable) list.get(0);
            for (int i = 0; i < list.size(); i++)
            {
                Hashtable temp = (Hashtable) list.get(i);
                Long roleId = (Long) temp.get("roleId");
                if (roleId == 1)
                {
                    highPriorTable = temp;
                }
            }
            return highPriorTable;
        }
    }

    /**
     * Without a local account, privileges come from
     * TechnicianHandler.checkAndAddRequesterPrivileges; with one, the statuses are checked and a
     * single empty Hashtable is returned just to make the list non-empty.
     */
    public static ArrayList isValidDomainUser(String loginName, String serviceName, String domainName) throws Exception
    {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        logger.log(Level.INFO, "Check the user is valid domain account");
        ArrayList<Hashtable> idList = new ArrayList();
        DataObject accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
        Row userStatusRow = null;
        Row accountStatusRow = null;
        if (accountDO == null || accountDO.isEmpty())
        {
            idList = TechnicianHandler.checkAndAddRequesterPrivileges(loginName, domainName,rb);
        }
        else
        {
            userStatusRow = accountDO.getFirstRow("AaaUserStatus");
            accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
            String userStatus = (String) userStatusRow.get("STATUS");
            // The user status is matched case-insensitively, while the DEACTIVATED and LOCKED
            // account statuses below must match exactly.
            if ("DISABLED".equalsIgnoreCase(userStatus))
            {
                throw new javax.security.auth.login.LoginException(rb.getString("admp.login.statmsg_user_disabled_in_admp"));
            }
            String accountStatus = (String) accountStatusRow.get("STATUS");
            if ("DEACTIVATED".equals(accountStatus))
            {
                throw new javax.security.auth.login.LoginException(rb.getString("fap.login.statmsg_user_accnt_disabled_in_admp"));
            }
            if ("LOCKED".equals(accountStatus))
            {
                throw new javax.security.auth.login.LoginException(rb.getString("admp.login.statmsg_user_accnt_locked_in_admp"));
            }
            idList.add(new Hashtable());
        }
        return idList;
    }

    /**
     * Checks in order and throws on the first failure: null account as PAMException, then missing
     * AaaAccount, AaaPassword or AaaUserStatus table, a disabled user, an active lockout, and
     * finally an algorithm other than bcrypt or MD5. A DataAccessException raised while clearing a
     * lockout is printed, and true is still returned.
     */
    public static boolean isValidAccount(DataObject accountDO) throws javax.security.auth.login.LoginException
    {
        try
        {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            if (accountDO == null)
            {
                throw new PAMException(rb.getString("fap.FAPADAuthenticator.Account_DO_fetched_is_null"));
            }

            if (!accountDO.containsTable("AaaAccount"))
            {
                throw new javax.security.auth.login.LoginException(rb.getString("fap.FAPADAuthenticator.No_such_account_configured_for"));
            }
            if (!accountDO.containsTable("AaaPassword"))
            {
                throw new javax.security.auth.login.LoginException(rb.getString("fap.FAPADAuthenticator.No_password_configured_for_this"));
            }
            if (!accountDO.containsTable("AaaUserStatus"))
            {
                throw new javax.security.auth.login.LoginException(rb.getString("fap.FAPADAuthenticator.no_such_user_is_configured"));
            }

            Row userStatusRow = accountDO.getRow("AaaUserStatus");
            String userStatus = (String) userStatusRow.get("STATUS");

            if ("DISABLED".equalsIgnoreCase(userStatus))
            {
                throw new javax.security.auth.login.LoginException(rb.getString("fap.FAPADAuthenticator.user_is_disabled_in_exchange_reporter_plus"));
            }

            Row pstatsRow = accountDO.getRow("AaaPasswordStatus");
            if((pstatsRow != null) && pstatsRow.get("STATUS").equals("BADLOGIN"))
            {
                // UPDATE_INTERVAL is in minutes because it is multiplied by 60*1000 to get
                // milliseconds; a non-positive interval keeps the account locked, otherwise the
                // lock lasts until UPDATEDTIME plus the interval. For example, an interval of 30
                // locks until 1,800,000 ms after the status time.
                int updateInterval = (Integer)accountDO.getFirstValue("AaaPasswordProfile", "UPDATE_INTERVAL");
                long statusUpdatedTime = (Long)accountDO.getFirstValue("AaaPasswordStatus", "UPDATEDTIME");
                if(updateInterval == -1 || updateInterval <= 0 || (statusUpdatedTime + (updateInterval*60*1000)) >= System.currentTimeMillis() )
                {
                    logger.info("AAA :: Login failed due to lockout ");
                    throw new LoginException("Account Locked Out");
                }
                logger.info("AAA :: Setting user status as ACTIVE "); // NO I18N
                // Once the window has passed, the status is reset to ACTIVE with the current time,
                // so this login proceeds to the algorithm check.
                Row passStatusRow = accountDO.getFirstRow("AaaPasswordStatus");
                passStatusRow.set("STATUS", "ACTIVE");
                passStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                accountDO.updateRow(passStatusRow);
                // Writing the object back makes later logins see ACTIVE instead of rechecking the
                // expired BADLOGIN window.
                accountDO = DataAccess.update(accountDO);
                logger.info("AAA :: Setting user status as ACTIVE - Completed"); // NO I18N
            }
            
            Row passwordRow = accountDO.getFirstRow("AaaPassword");
            String algorithm = (String)passwordRow.get("ALGORITHM");
            // Only the exact strings "bcrypt" and "MD5" pass; a null or differently cased
            // algorithm is rejected.
            if(algorithm == null || (!algorithm.equals("bcrypt") && !algorithm.equals("MD5"))){
                throw new PAMException(rb.getString("fap.FAPADAuthenticator.Unknown_algorithm_only_MD5_is"));
            }
        }
        catch (DataAccessException dae)
        {
            dae.printStackTrace();
        }
        return true;
    }
    
    /**
     * Stores the AaaLogin row's LOGIN_ID under FAP_SESSION_LOGIN_ID, and request.getSession()
     * creates a session if none exists. Any failure, such as a missing AaaLogin row, is rethrown
     * as a LoginException with the original message.
     */
    public static void setSessionAttributes(DataObject accountDO, HttpServletRequest request) throws javax.security.auth.login.LoginException{
        try {
            HttpSession session = request.getSession();
            Row row = accountDO.getRow("AaaLogin");
            Long loginId = (Long)row.get("LOGIN_ID");
            session.setAttribute("FAP_SESSION_LOGIN_ID", loginId);
        }
        catch (Exception e){
            throw new javax.security.auth.login.LoginException(e.getMessage());
        }
        return;
    }
    /**
     * Works by column index on rows already held in accountDO, so the account must have been
     * loaded into that field first. All changes are saved in one DataAccess.update, and any
     * exception is only logged as a warning.
     */
    protected void updateBadLoginCount() throws PAMException{
        try{
            Row accAdminProfileRow = accountDO.getFirstRow("AaaAccAdminProfile");
            Row pwdStatusRow = accountDO.getRow("AaaPasswordStatus");
            // When the password status row's column 4 already holds BADLOGIN, nothing is recorded,
            // so attempts during a lockout add no bad-login rows.
            if (pwdStatusRow.get(4).equals("BADLOGIN")){
                return;
            }
            // Each call adds one AaaAccBadLoginStatus row stamped with the host name and the
            // current time.
            int allowBadLoginCount = ((Integer)accAdminProfileRow.get(10)).intValue();
            Row badLoginRow = new Row("AaaAccBadLoginStatus");
            badLoginRow.set(1, accountDO.getFirstValue("AaaAccount", 1));
            badLoginRow.set(3, hostName);
            badLoginRow.set(2, new Integer(1));
            badLoginRow.set(4, new Long(System.currentTimeMillis()));
            badLoginRow.set(5, hostName);
            accountDO.addRow(badLoginRow);
            // The count covers every bad-login row in accountDO, including ones loaded earlier.
            // With an allowed count of 3, the row that brings the total to 3 sets BADLOGIN and the
            // current time; a negative allowed count never locks.
            int totalBadLogins = accountDO.size("AaaAccBadLoginStatus");
            if (allowBadLoginCount >= 0 && totalBadLogins >= allowBadLoginCount){
                pwdStatusRow.set(4, "BADLOGIN");
                pwdStatusRow.set(5,new Long(System.currentTimeMillis()));
                accountDO.updateRow(pwdStatusRow);
            }
            DataAccess.update(accountDO);
     }
     catch(Exception e){
              logger.log(Level.WARNING,"Exception occured while updating BadLoginCount." + e);
     }       
}
}
