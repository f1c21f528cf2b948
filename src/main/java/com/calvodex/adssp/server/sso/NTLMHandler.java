/*
 * Stores and reads per-domain NTLM single sign-on settings in the ADSSSOConfig table and turns
 * them into jespa Properties. setSSOProps checks for or creates an Active Directory computer
 * account, saves its name, password and DNS options, enables the row and refreshes the NTLM
 * service through FilterHandler. getSSOProps later reads those rows and merges them with the fixed
 * default attributes. The remaining methods report, toggle or delete one domain's row, and
 * checkAndDisableSSO turns off the global SingleSignOn parameter when NTLM is the chosen type but
 * no row is enabled. All methods are static and work on the same table.
 */
package com.calvodex.adssp.server.sso;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.admin.FilterHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.dcconfiguration.DCConfigUtil;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NTLMHandler
	{
		
	/**
	 * Logger Object
	 */
	private static Logger logger = Logger.getLogger(NTLMHandler.class.getName());
	
	/**
	 * Table with one row per domain keyed by DOMAIN_DNS_NAME, holding the service account, its
	 * password, the enabled flag and optional DNS server and site.
	 */
	private static final  String NTLM_SSO_CONFIG_TABLE = "ADSSSOConfig";
	/**
	 * Parallel to defaultSSOValues: getSSOProps pairs entry j here with entry j there, so both
	 * arrays must keep the same length (eight) and order.
	 */
	private static String[] defaultSSOAttribs = {"excludes", "jespa.log.path", "jespa.log.level", 
		"jespa.account.canonicalForm", "http.parameter.username.name",
		"http.parameter.password.name", "http.parameter.logout.name", "authority.dns.names.resolve"};
        
        /**
         * The log path value is only a directory prefix; getSSOProps appends the domain name and a
         * file suffix to it.
         */
        private static String[] defaultSSOValues = {"*.css, *.js, *.png, *.bmp, *.jpg, *.gif, /accounts/*, /m/*, *showLogin.cc*, *adminLogin.cc*, *.html",
        "../logs/", "4", "3", "j_username", "j_password", "logout", "false"};
		
        
        /**
	 * Method to get the jespa properties of each domain from database
	 * (ADSSSOConfig Table)
	 * @param domainNameList
	 * @return JSONObject mapping each domain name to its Properties
	 */
    public static JSONObject getSSOProps(ArrayList domainNameList)
	{
		
		// A null flag means rows are returned whatever their IS_ENABLED value.
		return getSSOProps(domainNameList, null);
        
	}
    /**
     * Fetches all listed domains in one query, then builds a Properties per domain; when isEnabled
     * is given, only rows with that flag count. Exceptions are printed and whatever was built so
     * far is returned.
     */
    public static JSONObject getSSOProps(ArrayList domainNameList, Boolean isEnabled)
	{
		DataObject dObj = null;
		JSONObject ssoProps = new JSONObject();
	
		try{
			// The list is copied into a String[], so every element must be a String or the copy
			// throws.
			Criteria crit = new Criteria(Column.getColumn(NTLM_SSO_CONFIG_TABLE,"DOMAIN_DNS_NAME"), (domainNameList.toArray(new String[domainNameList.size()])), QueryConstants.IN, false);
                        if(isEnabled!=null)
                        {
                            crit = crit.and(new Criteria(Column.getColumn(NTLM_SSO_CONFIG_TABLE, "IS_ENABLED"), isEnabled, QueryConstants.EQUAL, false));
                        }
			dObj = CommonUtil.getPersistence().get(NTLM_SSO_CONFIG_TABLE, crit);
			
			// When no row matches, the loop is skipped and an empty JSONObject is returned.
			if(!dObj.isEmpty())
			{				
				for(int i=0; i<domainNameList.size(); i++)
				{
					String domainName = (String)domainNameList.get(i);
					Properties props = new Properties();
					// Picks this domain's row out of the already fetched DataObject instead of
					// querying again.
					Row r = dObj.getRow(NTLM_SSO_CONFIG_TABLE, new Criteria(Column.getColumn(NTLM_SSO_CONFIG_TABLE,"DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false));
					if(r != null)
					{
						props.put("jespa.service.acctname", (String)r.get("ACCOUNT_NAME"));
						props.put("jespa.service.password", (String)r.get("ACCOUNT_PASSWORD"));
                                                props.put("is_enabled", String.valueOf(r.get("IS_ENABLED")));
						// The bind string starts as the domain's DNS name, but the
						// authority.dns.names.resolve branch below may replace it.
						String dnsName = DomainHandler.getDomainData("DOMAIN_NAME", domainName,"DOMAIN_DNS_NAME");
						props.put("jespa.bindstr", dnsName);
                                                String dnsServers = (String) r.get("DNS_SERVER");
                                                // Null or empty DNS settings are left out of the
                                                // Properties entirely.
                                                if(dnsServers != null && !dnsServers.equals(""))
                                                {
                                                    props.put("jespa.dns.servers", dnsServers);
                                                }
                                                String dnsSite = (String) r.get("DNS_SITE");
                                                if(dnsSite != null && !dnsSite.equals(""))
                                                {
                                                    props.put("jespa.dns.site", dnsSite);
                                                }

						for(int j = 0; j < defaultSSOAttribs.length; j++)
						{
							String Value = defaultSSOValues[j];
							if(defaultSSOAttribs[j].equalsIgnoreCase("jespa.log.path"))
							{
								// For domain "corp" this gives "../logs/corp_jespa.log".
								Value = new StringBuilder(Value).append(domainName).append("_jespa.log").toString();
							}
                                                        else if(defaultSSOAttribs[j].equalsIgnoreCase("authority.dns.names.resolve"))
							{
                                                            // The default is "false", so this branch runs for
                                                            // every row and binds to the first domain controller
                                                            // instead of the domain name. A controller "dc1"
                                                            // with DNS name "corp.local" becomes
                                                            // "dc1.corp.local"; "dc1.corp.local" is kept as is
                                                            // because it already contains the DNS name.
                                                            if(Value.equals("false"))
                                                            {
                                                                String dcName = DCConfigUtil.getFirstDC(domainName);
                                                                if(dcName.toLowerCase().indexOf(dnsName.toLowerCase()) == -1)
                                                                {
                                                                    dcName = dcName + "." + dnsName;
                                                                }
                                                                props.put("jespa.bindstr", dcName);
                                                            }
							}
							// The attribute itself is still stored with its default value, after
							// any bind string change above.
							props.put(defaultSSOAttribs[j], Value);
						}
					}
                                // This runs even when the row was null, so a listed domain without
                                // a row maps to an empty Properties.
                                ssoProps.put(domainName, (Object) props);
				}
			}
			
		}catch(Exception e){e.printStackTrace();}
		return ssoProps;
	}

	/**
	 * Tests whether the jespa provider class can be loaded; on ClassNotFoundException it logs and
	 * returns false.
	 */
	public static boolean isJespaJarExist()
	{
		boolean isExists = false;
		try
		{
			Class.forName("jespa.ntlm.NtlmSecurityProvider");
			return true;
		}
		catch (ClassNotFoundException e)
		{
			logger.log(Level.INFO, "JESPA jar not found");
		}
		return isExists;
	}
        
        
    /**
     * Enriches each domain JSON object in place. Every entry processed gets IS_CONFIGURED and
     * ACCOUNT_NAME ("-" when no row exists); configured entries also get IS_ENABLED, DNS_SERVER
     * and DNS_SITE. An exception is printed and stops the loop, leaving later entries untouched.
     */
    public static void getNTLMSSOSettings(JSONArray domainsList) throws Exception
	{
        try{

            for(int i=0;i < domainsList.length(); i++)
            {
                JSONObject domainDetails = (JSONObject) domainsList.get(i);
                // DOMAIN_NAME is matched against the DOMAIN_DNS_NAME column, the same key
                // setSSOProps writes.
                String domainName = domainDetails.optString("DOMAIN_NAME", null);
                String accountName = "-"; 
                Boolean isConfigured = false;

                Criteria crit = new Criteria(Column.getColumn("ADSSSOConfig","DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false);
                DataObject dO = CommonUtil.getPersistence().get("ADSSSOConfig", crit);
                if(!dO.isEmpty())
                {
                    Row row = dO.getFirstRow("ADSSSOConfig");
                    isConfigured = true;
                    accountName = (String) row.get("ACCOUNT_NAME");
                    
                    // Cuts the stored form back to the name the user entered: "WEBSSO$@corp.local"
                    // becomes "WEBSSO".
                    int index = accountName.indexOf("$");
                    if(index != -1)
                    {
                       accountName = accountName.substring(0,index);
                    }

                    domainDetails.put("IS_ENABLED", row.get("IS_ENABLED"));

                        String dnsServers = (String) row.get("DNS_SERVER");
                        String dnsSite = (String) row.get("DNS_SITE");

                        // Missing DNS values are sent as empty strings so the keys are always
                        // present for configured domains.
                        domainDetails.put("DNS_SERVER", (dnsServers != null) ? dnsServers : "");
                        domainDetails.put("DNS_SITE", (dnsSite != null) ? dnsSite : "");
                    
                }

            domainDetails.put("IS_CONFIGURED", isConfigured);
            domainDetails.put("ACCOUNT_NAME", accountName);

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Validates the request against Active Directory, optionally creates the computer account,
     * then adds or updates the domain's row and refreshes the NTLM service. Every failure is
     * rethrown as a plain Exception carrying only the message, which is a resource key for native
     * errors.
     */
    public static void setSSOProps(JSONObject ssoProps) throws Exception
    {
        try
        {
            Credential cred = AuthUtil.getUserCredential();
            Long loginId = cred.getLoginId();
            String domainName = ssoProps.optString("DOMAIN_NAME",null);
            Boolean createComputerAccount = ssoProps.optBoolean("CREATE_COMP_ACCOUNT", false);

            JSONObject domainJsonObj = DomainHandler.getDomainDetails(domainName);
            String domainDNSName = domainJsonObj.optString("DOMAIN_DNS_NAME",null);
            String defaultNamingContext = domainJsonObj.optString("DEFAULT_NAMING_CONTEXT",null);

            // Computer sAMAccountNames end in "$", so "WEBSSO" is searched and created as
            // "WEBSSO$".
            String computerName = new StringBuilder(ssoProps.optString("ACCOUNT_NAME",null)).append("$").toString();
            // The password arrives encrypted from the client and is decrypted here before use in
            // AD and storage.
            String password = ClientEncryptionHandler.getPlainText(ssoProps.optString("ACCOUNT_PASSWORD",null));

            //checking the existance of given computer account
            String searchString = "(&(objectClass=computer)(objectCategory=computer)(samAccountName=" + StringUtil.ldapEscape(computerName) + "))";
            logger.log(Level.INFO,"Checking the existence of computer account with query : "+searchString);
            ArrayList computerPropsList = ADHandler.getComputers(domainName, new String[]{"samAccountName", "objectGUID", "objectSid", "distinguishedName"}, searchString, defaultNamingContext);

            // A null or empty result both mean the account does not exist.
            Boolean isComputerAccExist = computerPropsList != null && computerPropsList.size() > 0;

            // These two checks require reusing an existing account when creation is off and forbid
            // creating one that already exists.
            if( !isComputerAccExist && !createComputerAccount)
            {
                throw new Exception("adssp.error.native.nosuch_object_on_the_server");
            }

            if( isComputerAccExist && createComputerAccount)
            {
                throw new Exception("adssp.error.native.obj_already_exists");
            }

            if(createComputerAccount)
            {
                logger.log(Level.INFO,"CreateComputerAccount starts");
                // New accounts go into the default Computers container, for example
                // "CN=Computers,DC=corp,DC=local".
                String containerDN = new StringBuilder("CN=Computers,").append(defaultNamingContext).toString();
                NativeError err = ADHandler.addComputer(domainName, loginId, containerDN, ssoProps.optString("ACCOUNT_NAME",null), computerName, password, new ArrayList(), new ArrayList(), new ArrayList()); 
                err.checkForException(containerDN);
                err.checkForException(ssoProps.optString("ACCOUNT_NAME",null));
            }

            Criteria crit = new Criteria(Column.getColumn("ADSSSOConfig","DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false);
            DataObject dObj = CommonUtil.getPersistence().get("ADSSSOConfig", crit);
            // Updates the existing row if there is one; otherwise a new keyed row is built and the
            // add flag selects addRow instead of updateRow.
            Row r = dObj.getRow("ADSSSOConfig");
            boolean add = false;
            if(r == null)
            {
                r = new Row("ADSSSOConfig");
                r.set("DOMAIN_DNS_NAME", domainName);
                add = true;
            }
            // Stored as "WEBSSO$@corp.local"; getSSOProps passes it to jespa as the service
            // account and getNTLMSSOSettings strips it for display.
            r.set("ACCOUNT_NAME",  new StringBuilder(computerName).append("@").append(domainDNSName).toString());
            r.set("ACCOUNT_PASSWORD", password);
                        // Saving settings always enables the domain, even if it was disabled
                        // before.
                        r.set("IS_ENABLED", true);
                        
                        // DNS fields are overwritten only when the request carries them, so
                        // earlier values survive otherwise.
                        if(ssoProps.has("DNS_SERVER"))
                            r.set("DNS_SERVER", ssoProps.get("DNS_SERVER"));
                        if(ssoProps.has("DNS_SITE"))
                            r.set("DNS_SITE", ssoProps.get("DNS_SITE"));

            if(add)
            {
                dObj.addRow(r);
            }
            else
            {
                dObj.updateRow(r);
            }

            CommonUtil.getPersistence().update(dObj);
            // Runs only after the row is committed, passing the domain's flat name.
            FilterHandler.getInstance().setNTLMService(domainJsonObj.optString("DOMAIN_FLAT_NAME", null), null);
 
        }
        catch (NativeException e)
        {
            // The NativeException's own message is rethrown, so callers lose the original cause
            // and stack.
            logger.log(Level.INFO, "setSSOProps Exception : "+e.getExceptionMsg());
            throw new Exception(e.getExceptionMsg());
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "setSSOProps Exception : "+e.getMessage());
            throw new Exception(e.getMessage());
        }
    }
    
    /**
     * Sets the enabled flag of an existing row and does nothing to the table when the domain has
     * no row; errors are only logged.
     */
    public static void setDomainStatus(String domainName, Boolean isEnabled)
    {
        try
        { 
            Criteria crit = new Criteria(Column.getColumn("ADSSSOConfig","DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSSSOConfig", crit);
            if(!dO.isEmpty())
            {
                Row row = dO.getRow("ADSSSOConfig");
                row.set("IS_ENABLED", isEnabled);
                dO.updateRow(row);
            }
            CommonUtil.getPersistence().update(dO);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "setDomainStatus Exception : "+e.getMessage());
        }
    }
    
    /**
     * Returns the stored flag, and false when the domain has no row or the lookup fails.
     */
    public static Boolean isNTLMEnabled(String domainName)
    {
        try
        {
            Criteria crit = new Criteria(Column.getColumn("ADSSSOConfig","DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSSSOConfig", crit);
            if(!dO.isEmpty())
            {
                Row row = dO.getRow("ADSSSOConfig");
                return (Boolean) row.get("IS_ENABLED");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "isNTLMEnabled Exception : "+e.getMessage());
        }
        return false;
    }
    
    /**
     * The criteria alone selects the rows to delete; the table comes from the column it names.
     */
    public static void deleteDomainNTLMConf( String domainName )
    {
	    try
	    {
		    Criteria crit = new Criteria(Column.getColumn(NTLM_SSO_CONFIG_TABLE,"DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false);
		    CommonUtil.getPersistence().delete(crit);
	    }
	    catch(Exception e)
	    {
		    e.printStackTrace();
	    }
    }
    
    /**
     * Acts only when SingleSignOn is "true" and SSOAuthType is "NTLM"; if then no row is enabled,
     * for example after the last domain was disabled or deleted, SingleSignOn is set to false.
     */
    public static void checkAndDisableSSO()
    {
        try
        {
            String sso= ADSSPPersUtil.getSyMParameter("SingleSignOn");
            String ssoAuthType = ADSSPPersUtil.getSyMParameter("SSOAuthType");
            if(sso != null && sso.equals("true") && ssoAuthType != null && ssoAuthType.equals("NTLM"))
            {
                Criteria crit = new Criteria(Column.getColumn(NTLM_SSO_CONFIG_TABLE,"IS_ENABLED"), true, QueryConstants.EQUAL);
                DataObject dO = CommonUtil.getPersistence().get(NTLM_SSO_CONFIG_TABLE, crit);
                if(dO.isEmpty())
                {
                    ADSSPPersUtil.updateSyMParameter("SingleSignOn", String.valueOf(false));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
