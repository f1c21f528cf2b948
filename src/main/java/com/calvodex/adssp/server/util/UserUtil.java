/*
 * Static helpers that look up Active Directory user accounts and the product's own records about
 * them. Database lookups read AaaLogin, ADMPUsersPersonal, the per-domain user tables and
 * SSPVerificationCodeEnrollment; directory lookups go through getLDAPValues or executeADQuery,
 * both of which end in ADHandler.getObjectsWithOutListener. getLDAPValues shares a per-domain
 * cache, kept in DOMAIN_NAME_VS_CACHE, that maps a login name to lowercase attribute names with
 * value lists plus a TIME stamp, so several lookups reuse results for 30 seconds. Most public
 * methods catch Exception, log it and return an empty, partial or null result, so callers must
 * test results rather than expect exceptions; the directory search helpers rethrow the adssp
 * NativeException instead. Account-state checks (expiry, disabled bit, lockout window, logon
 * hours, password age) combine raw directory attribute values with domain or PSO policy values.
 */
package com.calvodex.adssp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.reports.enrollment.EnrollUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.util.CustomPolicyUtil;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.db.api.QueryGeneratorFactory;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.reports.querygenerator.AuditQueryGenerator;
import com.calvodex.adssp.server.reports.util.PasswordAgeUtil;
import com.calvodex.adssp.server.selfservice.layout.PhotoUploadHandler;
import com.zoho.toolkit.cache.Cache;
import com.zoho.toolkit.cache.CacheOptions;

import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserUtil 
{
	private static Logger logger = Logger.getLogger(UserUtil.class.getName());
    /**
     * Default column names that getSQForUsersList selects and getUsersList reads back when the
     * query data carries no SELECT_COLUMNS array; both fall back to this same array, so a column
     * added here is both selected and copied into each result.
     */
    private static String[] usersListProp = {"SAM_ACCOUNT_NAME", "DN_STRING", "OU_NAME", "OBJECT_GUID"};  
 	private static final String AAA_LOGIN = "AaaLogin";    
 	private static final String ADSM_USER_GENERAL_DETAILS = "ADSMUserGeneralDetails";    
    public static final String LOGIN_ID = "LOGIN_ID";
    public static final String DOMAINNAME = "DOMAINNAME";
    public static final String NAME = "NAME";
    /**
     * Settings shared by every per-domain user cache: initial capacity 500, at most 5000 entries
     * and a 30-second expiry; getLDAPValues also checks its own TIME stamp against 30,000 ms, so
     * an entry is ignored after 30 seconds even if the cache still holds it.
     */
    private static final CacheOptions<String, Properties> CACHE_OPTIONS = CacheOptions.builder().initialCapacity(500).maximumSize(5000).expireAfter(Duration.ofSeconds(30)).build();
    /**
     * Maps a domain name to its user-attribute cache; entries are created on first use by
     * getDomainUsersCache and destroyed and dropped by removeUsersCache, after which the next
     * lookup builds a fresh, empty cache.
     */
    private static final HashMap<String, com.zoho.toolkit.cache.Cache> DOMAIN_NAME_VS_CACHE = new HashMap<String, Cache>();
    /**
     * Table read by getAttributeDetailsForActionIds; the field is protected and not final, so a
     * subclass or same-package code may point it at another table.
     */
    protected static String ATTRIB_TABLE = "ADSMAttributeDetails";
	/**
	 * Number of login names OR-ed into a single LDAP filter by getUsersObjectDetails; for 45 names
	 * it issues three searches covering 20, 20 and 5 names.
	 */
	private static final int MAXIMUM_USERS_SEARCH_LIMIT = 20; //FOR AD SEARCH 
    private static final String VC_REGISTERED_CONTACT_VALUE = "REGISTERED_CONTACT_VALUE";
    private static final String VC_CONTACT_MODE = "CONTACT_MODE";

    
    /**
     * Looks up the directory GUID stored for a login by inner-joining AaaLogin to
     * ADSMUserGeneralDetails and filtering on the given name and domain. Only the first result row
     * is read; when there is none, or any step fails, null is returned and the failure is only
     * logged.
     */
    public static String getUserObjectGUIDFromName(String name, String domainName)
    {
	    	DataSet dataset=null;
	        Connection connection=null;
	        String objectGuid = null;
	        try
	        {
	            Table loginTable = Table.getTable(AAA_LOGIN);
	            SelectQuery sQuery = new SelectQueryImpl(loginTable);
	            // The join pairs AaaLogin.DOMAINNAME with DOMAIN_NAME and AaaLogin.NAME with
	            // SAM_ACCOUNT_NAME by position, so the two column arrays must stay aligned.
	            Join join2 = new Join(Table.getTable(AAA_LOGIN), Table.getTable(ADSM_USER_GENERAL_DETAILS), new String[] {DOMAINNAME, NAME},new String[]{"DOMAIN_NAME","SAM_ACCOUNT_NAME"},Join.INNER_JOIN);
	            sQuery.addJoin(join2);
	            sQuery.addSelectColumn(Column.getColumn(ADSM_USER_GENERAL_DETAILS, "OBJECT_GUID"));
	            Criteria c1 = new Criteria(Column.getColumn(AAA_LOGIN, NAME),name,QueryConstants.EQUAL);
	            c1 = c1.and(new Criteria(Column.getColumn(AAA_LOGIN, DOMAINNAME),domainName,QueryConstants.EQUAL));
	            sQuery.setCriteria(c1);
	            RelationalAPI relation = RelationalAPI.getInstance();
	            connection=relation.getConnection();
	            dataset = relation.executeQuery(sQuery, connection);
	            if(dataset.next())
	            {
	            		// A null OBJECT_GUID value makes toString throw; the catch below logs it
	            		// and the method returns null, just as for an unknown user.
	            		objectGuid = dataset.getValue("OBJECT_GUID").toString();  
	            }
	        }
	        catch(Exception e)
	        {
	            logger.log(Level.SEVERE,"Exception in getUserObjectGUIDFromName",e);
	        }
            finally {
	            // The data set and the connection are closed in separate try blocks so that a
	            // failure while closing the data set still lets the connection be closed.
	            try {
	                if (dataset != null) {
	                    dataset.close();
	                }
	            } catch(Exception e){
	            		logger.log(Level.SEVERE,"Exception in getUserObjectGUIDFromName",e);
	            }
	            try {
	                if (connection != null) {
	                    connection.close();
	                }
	            } catch(Exception e){
            			logger.log(Level.SEVERE,"Exception in getUserObjectGUIDFromName",e);
	            }

            }
	        return objectGuid;  
    }
    
	
    /**
     * This method is a wrapper to the getUserPersonal method to search db only for the required column.
     * @param loginId the login id to be used.
     * @param list the names of the columns in ADMP_USER_PERSONAL whose values are required.
     * @return JSONObject containing a String representation of the required value. returns null if not found.
     */
    public static JSONObject getUserPersonal(Long loginId, ArrayList list)
    {
    		// The list is copied into a String array, so every element must be a String; any other
    		// type makes toArray throw ArrayStoreException before the lookup starts.
    		String[] elements = new String[list.size()];
    		list.toArray(elements);
        return getUserPersonal(loginId, elements, false);
    }
    /**
     * This method is a wrapper to the getUserPersonal method to search db only for the required column.
     * @param loginId the login id to be used.
     * @param elements the name of the column in ADMP_USER_PERSONAL whose value is required.
     * @return JSONObject containing a String representation of the required value. returns null if not found.
     */
    public static JSONObject getUserPersonal(Long loginId, String[] elements)
    {
        return getUserPersonal(loginId, elements, false);
    }

    /**
     * This method is responsible to fetch the value of AdmpUserPersonal based on login id from the db.
     * if there is a time zone in ADMP_USER_PERSONAL and its not null, then that value is been returned,
     * else default sys time zone is returned. similarly for all other preferences.
     *
     * @param loginId the login id to be searched.
     * @param elements the required property(column name int he db).
     * @param isFrmCache if true, then values are got from memory.
     * @return retrieve the system default value, if personalised value is null.
     */
    public static JSONObject getUserPersonal(Long loginId, String[] elements, Boolean isFrmCache)
    {
        // hash stays null until some non-null column value is found, which lets the loop below
        // tell whether the login's own row supplied anything.
        JSONObject hash = null;
        try
        {
            String tN = "ADMPUsersPersonal";
            Criteria c;
            DataObject o;
            Row r;

			// Rows are tried in this order: the caller's own ADMPUsersPersonal row, then the row
			// for LOGIN_ID 1, which serves as the source of defaults.
			Long userIds[] = {loginId,1L};                        

            for(Long userId : userIds)
            {
            		c = new Criteria(Column.getColumn(tN, LOGIN_ID), userId, QueryConstants.EQUAL);
                // The cached persistence serves repeated reads from memory; the plain persistence
                // reads the database directly and so sees changes the cache may not yet hold.
                o = isFrmCache?CommonUtil.getCachedPersistence().get(tN, c):CommonUtil.getPersistence().get(tN, c);
                if(!o.isEmpty())
                {
                    r = o.getFirstRow(tN);
                    for(int i = 0; i < elements.length; i++)
                    {
                    		// Only columns with a non-null value are copied, as strings; a column
                    		// that is null in the row is absent from the result rather than set to
                    		// null.
                    		Object val = r.get(elements[i]);                        
                        if(val != null)
                        {
                            if (hash == null) {
                                hash = new JSONObject();
                            }
                            hash.put(elements[i], val.toString());
                        }
                    }
                }
                // Stops after the user's own row when it supplied at least one value, and after
                // the first pass when the caller is LOGIN_ID 1. Example: for login 5 with only
                // TIME_ZONE set, the result holds just TIME_ZONE and row 1 is never read for the
                // other requested columns; if row 5 is absent or all its requested columns are
                // null, row 1 fills the result instead.
                if((hash != null && !userId.equals(1L)) || loginId.equals(1L))
                {
                    break;
                }
            }
			// Theme defaults apply only when THEME_COLOR is the first requested name and no value
			// was found; the next two requested names get the font and size defaults, so callers
			// must ask for at least three names in that order. If no row supplied any value, hash
			// is null here and the resulting exception is caught, giving a null result.
			if ("THEME_COLOR".equalsIgnoreCase(elements[0]) && hash.optString("THEME_COLOR",null) == null) {
                hash.put(elements[0],"5499dd");
                hash.put(elements[1], "verdana");
                hash.put(elements[2], "10px");
            }

			// For every non-admin login, and for an admin whose time zone was requested but not
			// found, the time zone, date format and time format are taken from the LOGIN_ID 1 row
			// and overwrite whatever the user's own row gave.
			if((Arrays.asList(elements).contains("TIME_ZONE") && hash.optString("TIME_ZONE",null) ==null) || !(ADSSPRoleHandler.isAdminUser(loginId))) 
			{
				hash = getUserPersonalForOperators(hash,tN);
			}
            return hash;
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getUserPersonal",e);
        }
        return hash;
    }

    /**
     * Copies TIME_ZONE, DATE_FORMAT and TIME_FORMAT from the LOGIN_ID 1 row of table tN into hash,
     * substituting the system time zone when that row's TIME_ZONE is null. The passed object is
     * modified and returned; when that row does not exist, hash comes back unchanged.
     */
    private static JSONObject getUserPersonalForOperators(JSONObject hash,String tN) 
    {
		String formats[] = {"TIME_ZONE","DATE_FORMAT","TIME_FORMAT"};                            
		JSONObject temp = new JSONObject();
		temp = hash;
		try {
			Criteria crit = new Criteria(Column.getColumn(tN, LOGIN_ID), Long.valueOf(1L), QueryConstants.EQUAL);                    
        	DataObject obj = CommonUtil.getPersistence().get(tN, crit);
        	if(!obj.isEmpty())  {
            	Row ro = obj.getFirstRow(tN);
            	for (int j = 0 ; j < formats.length ; j++  ) 	{
            		Object val = ro.get(formats[j]);
            		if(val == null && formats[j].equalsIgnoreCase("TIME_ZONE"))  {
            			JSONObject sysTimeZone = TimeZoneUtil.getSystemTimeZone();
            			val = sysTimeZone.get("TIME_ZONE");
            		}
            		hash.put(formats[j],val.toString());
            	}
        	}				
        } 
        catch(Exception e) {
        	hash = temp;
        	logger.log(Level.SEVERE,"Exception in getUserPersonalForOperators",e);
        }
		return hash;
	}

	/**
     * This method is retrieve the the user's list with the given criteria.
     *
     * @param loginName the login name.
     * @param domainName the domain name.
     * @param attributeList the ldap attr list which we have to get the data for.
     * @param needDN true if we have to get dn for object based attr of user.
     *
     * @return the list of user details.
     */
    public static ArrayList getUserObjectList(String loginName, String domainName, ArrayList attributeList, Boolean needDN, String uniqueAttribute,boolean realTimeADValue)
    {
		// On success the list holds the directory entries for the filter; after a directory
		// NativeException it holds a single Properties with ERR_CODE and ERR_MSG instead, so
		// callers that care must check for those keys; any other failure yields an empty list.
		ArrayList list = new ArrayList();
		try
		{
			Properties ret = new Properties();
			// The escaped form is also what getLDAPValues uses as the cache key, so the same
			// account reached elsewhere through its unescaped name lands in a separate cache entry
			// whenever escaping changes the string.
			loginName = StringUtil.ldapEscape(loginName);
			// Only the value is escaped; uniqueAttribute is inserted as given, so it must be a
			// plain attribute name. Example: abc with samAccountName yields
			// (&(objectClass=user)(objectCategory=person)(samAccountName=abc)).
			String searchString = "(&(objectClass=user)(objectCategory=person)("+uniqueAttribute+"=" + loginName + "))";

			Properties domainDetails = DomainHandler.getConfiguredValues(domainName, new Long(1));
			// NEED_DN is a flag inside the domain details handed to the directory search; when
			// needDN is false the key is not set here.
			if(needDN)
			{
				domainDetails.put("NEED_DN", "true");
			}
			try
			{
				// The search base is the domain's DEFAULT_NAMING_CONTEXT, so the whole domain is
				// searched; realTimeADValue true forces a directory call instead of a cached
				// answer.
				list = getLDAPValues(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString,loginName,realTimeADValue);
			}
			catch(NativeException ne)
			{
				logger.log(Level.SEVERE,"Exception in getUserObjectList",ne);
				String errVal = ne.getExceptionCode();
				ret.put("ERR_CODE", errVal);
				String errMsg = ne.getExceptionMsg();
				ret.put("ERR_MSG", errMsg);
				list.add(ret);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getUserObjectList",e);
		}
		return list;
	}
    
    /**
     * This method is used to get the user information, from the AD.
     *
     * @param loginName the login name.
     * @param domainName the domain name.
     * @param props the property list for which we need to retrieve.
     *
     * @return Properties the object containing the user information.
     */
    public static Properties getUserObjectDetails(String loginName, String domainName, String[] props)
    {
        // Delegates with needDN false, so each attribute comes back as its first value only.
        return getUserObjectDetails(loginName, domainName, props, false);
    }

    /**
     * This method is used to get the user information, from the AD.
     *
     * @param loginName the login name.
     * @param domainName the domain name.
     * @param props the property list for which we need to retrieve.
     *
     * @return Properties the object containing the user information.
     */
    public static Properties getUserObjectDetails(String loginName, String domainName, String[] props, Boolean needDN)
    {
    		// Matches the login against samAccountName.
    		return getUserObjectDetails(loginName,domainName,props,needDN,"samAccountName");
    }    
    
    /**
     * This method is used to get the user information, from the AD.
     *
     * @param loginName the login name.
     * @param domainName the domain name.
     * @param props the property list for which we need to retrieve.
     *
     * @return Properties the object containing the user information.
     */
    public static Properties getUserObjectDetails(String loginName, String domainName, String[] props, Boolean needDN, String uniqueAttribute)
    {
		// Passes realTimeADValue false, which lets getLDAPValues answer from its 30-second
		// per-domain cache.
		return getUserObjectDetails(loginName, domainName, props, needDN, uniqueAttribute, false);
	}    

    /**
     * This method is used to get the user information, from the AD.
     *
     * @param loginName the login name.
     * @param domainName the domain name.
     * @param props the property list for which we need to retrieve.
     *
     * @return Properties the object containing the user information.
     */
    public static Properties getUserObjectDetails(String loginName, String domainName, String[] props, Boolean needDN, String uniqueAttribute , boolean realTimeADValue)
    {
        // ret stays empty when the user is not found, when the search fails, or when the only list
        // entry is an error record, because an error record has none of the requested attribute
        // keys.
        Properties ret= new Properties();
        try
        {
            ArrayList list = new ArrayList();
            ArrayList attributeList = new ArrayList();
            for(int i=0; i<props.length; i++)
            {
                attributeList.add(props[i]);
            }

	    	list = getUserObjectList(loginName, domainName, attributeList, needDN,uniqueAttribute,realTimeADValue);

            // Only the first directory entry is used, even if the filter matched several objects.
            if(list.size()>0)
            {
                Properties p = (Properties)list.get(0);
                for(int i=0; i<props.length; i++)
                {
                    ArrayList values = (ArrayList)p.get(props[i]);
                    if(values!=null && values.size()>0)
                    {
                        // With needDN the whole value list is kept, which multi-valued attributes
                        // need; otherwise only the first value is stored as a single object.
                        if(needDN)
                        {
                                ret.put(props[i], values);
                        }
                        else
                        {
                                ret.put(props[i], values.get(0));
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getUserObjectDetails",e);
        }
        return ret;
    }
	
    /**
     * This method is used to get the user information, from the AD.
     *
     * @param loginNames array of login name.
     * @param domainName the domain name.
     * @param props the property list for which we need to retrieve.
     *
     * @return list of users which contains objects of login names retrieved from AD.
     */
    public static ArrayList getUsersObjectDetails(String[] loginNames, String domainName, String[] props, Boolean needDN , String uniqueAttribute , boolean realTimeADValue)
    {
        // Unlike the single-user lookups, this method returns null on any failure instead of a
        // partial or empty list, so callers must handle null apart from "no users found". An empty
        // loginNames array runs no search and returns an empty list.
        ArrayList list = new ArrayList();
        try
        {
            ArrayList attributeList = new ArrayList();
            for(int i=0; i<props.length; i++)
            {
                attributeList.add(props[i]);
            }

            Properties domainDetails = DomainHandler.getConfiguredValues(domainName, new Long(1));
            if(needDN)
            {
            	domainDetails.put("NEED_DN", "true");
            }
            try
            {
                String loginName;
                // The outer loop has no increment of its own; the inner loop advances i, so each
                // pass consumes up to MAXIMUM_USERS_SEARCH_LIMIT names. Example: names a, b, c
                // with samAccountName give
                // (&(objectClass=user)(objectCategory=person)(|(samAccountName=a)(samAccountName=b)(samAccountName=c))).
                for(int i=0; i< loginNames.length;)
                {
                	String searchString = "(&(objectClass=user)(objectCategory=person)";
                	String orQuery = "";
                	for(int j=0;j< MAXIMUM_USERS_SEARCH_LIMIT && i< loginNames.length; i++,j++)
                	{
                		loginName = StringUtil.ldapEscape(loginNames[i]);
                		orQuery = orQuery +"("+uniqueAttribute+"=" + loginName + ")";
                	}
                	searchString = searchString + "(|"+orQuery+"))";
                	// loginName is passed as null, which makes getLDAPValues skip its cache and
                	// return every matching entry of each batch, appended batch after batch.
                	list.addAll(getLDAPValues(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString,null,realTimeADValue));
                }
            }
            catch (NativeException ne)
            {
                String errVal = ne.getExceptionCode();
                String errMsg = ne.getExceptionMsg();
                logger.log(Level.SEVERE, "Error while geting users policyId with error code"+errVal+" error msg: "+ errMsg);
                return null;
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE, "Error while geting users policyId with error "+ e);
                return null;
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error while geting users policyId with error code"+e);
            return null;
        }
        return list;
    }	
	
	
	 /**
     * This method is used to get the user information, from the AD.
     *
     * @param loginName the login name.
     * @param domainName the domain name.
     * @param props the property list for which we need to retrieve.
     *
     * @return Properties the object containing the user information.
     */
    public static Properties getUserObjectDetails(String loginName, String domainName, String[] props, Boolean needDN, Boolean checkOtherLoginAttributes) throws Exception
    {
        // Resolves a login typed as any configured login attribute, a UPN or DOMAIN\name into one
        // account. The result carries the requested attributes of the first match,
        // multipleAccountsMatched and, when the attribute search found the account, domainName;
        // directory errors are recorded as ERR_CODE and ERR_MSG rather than thrown.
        Properties ret = new Properties();
        // The key is present in each returned Properties; it becomes true only when more than one
        // distinct account matched.
        ret.put("multipleAccountsMatched", false);
        // The raw input's @ and backslash positions are taken before any escaping; loginNameUPN
        // keeps the raw text because loginName is escaped or replaced further down.
        int backSlashindex = loginName.indexOf("\\");
        int atIndex = loginName.indexOf("@");
        String loginNameUPN = loginName; 
    	if(checkOtherLoginAttributes) {
    		Boolean isUpnPresent = false;
    		Boolean isSamAccountNamePresent = false;
			ArrayList ldapAttributes = new ArrayList();
			ArrayList list = new ArrayList();
    		// An entry named userPrincipalName is handled by the first branch while isUpnPresent
    		// is still false, its ENABLE_STATUS deciding whether the UPN pass below runs. Every
    		// other enabled entry joins ldapAttributes and is searched with the login text as its
    		// value.
    		JSONArray loginAttrList=DomainUtil.getLoginAttributeList();
			for(int j=0; j<loginAttrList.length(); j++)
	        {
			    JSONObject p = (JSONObject)loginAttrList.getJSONObject(j);
			    String ldapName = p.optString("LDAP_NAME");
				Boolean enableStatus = p.optBoolean("ENABLE_STATUS");
				if(ldapName.equals("userPrincipalName") && !isUpnPresent) 
				{
					if(enableStatus) 
					{
						isUpnPresent = true; 
					}
					else {
						isUpnPresent = false;
					}
				}
				else if(enableStatus)
				{
					ldapAttributes.add(ldapName);
					
				}
			}
    		try
	    	{
		        ArrayList attributeList = new ArrayList();
		        for(int i=0; i<props.length; i++)
		        {        
					// samAccountName is added when the caller did not ask for it, because the code
					// below reads it from each match to merge UPN results and to log the names of
					// multiple matches.
					if(props[i].equalsIgnoreCase("samAccountName")) 
					{						
			    		isSamAccountNamePresent = true;						
			    	}
		            attributeList.add(props[i]);
		        }
				if(!isSamAccountNamePresent) 
			    {
			    	attributeList.add("samAccountName");
			    }
		        // With no enabled non-UPN attributes no search runs here and list stays empty.
		        // Example: attributes mail and employeeID with input abc build
		        // (&(objectClass=user)(objectCategory=person)(|(mail=abc)(employeeID=abc))).
		        if(ldapAttributes.size() > 0) {
			        loginName = StringUtil.ldapEscape(loginName);
	                StringBuilder query = new StringBuilder();
	                query.append("(&(objectClass=user)(objectCategory=person)");
	                for (int index = 0; index < ldapAttributes.size(); index++) {
	                    if (index == 0) {
	                        query.append("(|");
	                    }
	                    String ldpStr = "(" + ldapAttributes.get(index) + "=" + loginName + ")";
	                    query.append(ldpStr);
	                    if (index == (ldapAttributes.size() - 1)) {
	                        query.append("))");
	                    }
	                }
	                
	                String searchString = query.toString();
			    		  
			        Properties domainDetails = DomainHandler.getConfiguredValues(domainName, new Long(1));
					if(needDN)
					{
		                domainDetails.put("NEED_DN", "true");
					}
						try
						{
						    // loginName is null so the cache is bypassed and every account
						    // matching any attribute is returned, which the multiple-match check
						    // below needs.
						    list = getLDAPValues(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString,null,false);
							if(list.size() > 0) 
							{
								ret.put("domainName", domainName);
							}
						}
					    catch (NativeException ne)
					    {
							    String errVal = ne.getExceptionCode();
							    ret.put("ERR_CODE", errVal);
							    String errMsg = ne.getExceptionMsg();
							    ret.put("ERR_MSG", errMsg);
								logger.log(Level.SEVERE,"Exception in getUserObjectDetails",ne);
					    }
						catch(Exception e)
					    {
								logger.log(Level.SEVERE,"Exception in getUserObjectDetails",e);
					    }        
		        }
				// The UPN pass runs only when userPrincipalName is enabled, the raw input contains
				// @ or a backslash, and the attribute search found at most one account; it
				// resolves the raw input with getLogonNameFromUPN.
				if(isUpnPresent && ((atIndex != -1) || (backSlashindex != -1)) && (list.size() <= 1)) {
					Hashtable names = getLogonNameFromUPN(loginNameUPN);
					if(names.get("userName") != "" && names.get("domainName") != "") {
								// The resolved account is searched only when its domain equals the
								// requested domain, compared without case; otherwise the
								// attribute-search results stand alone.
								if(domainName.equalsIgnoreCase((String) names.get("domainName")) ) {
									loginName = (String) names.get("userName");
									domainName = (String) names.get("domainName");

									StringBuilder query = new StringBuilder();
	                                query.append("(&(objectClass=user)(objectCategory=person)");
									String ldpStr = "(samAccountName=" + StringUtil.ldapEscape(loginName) + "))";
									query.append(ldpStr);		                        
	                                String searchString = query.toString();
						    		  
							        Properties domainDetailsUPN = DomainHandler.getConfiguredValues(domainName, new Long(1));
									if(needDN)
									{
						                domainDetailsUPN.put("NEED_DN", "true");
									}
									ArrayList listUPN = new ArrayList();
									try
									{
									    // Here the resolved account name is passed, so this exact
									    // samAccountName lookup may be answered from, and
									    // refreshes, the per-domain cache.
									    listUPN = getLDAPValues(domainDetailsUPN, domainDetailsUPN.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString,loginName,false);
										// domainName is recorded here only when the UPN search
										// alone found the account; the attribute search already
										// recorded it otherwise.
										if(list.size() == 0 && listUPN.size() > 0) 
										{
											ret.put("domainName", domainName);
										}
										// UPN matches are appended unless their samAccountName
										// equals that of the first attribute-search match.
										// Example: both searches find abc, so list keeps one
										// entry; if the UPN search finds xyz instead, list grows
										// to two and multipleAccountsMatched becomes true.
										String samAccNameList = "";
										if(list.size() > 0) {
												Properties p = (Properties)list.get(0);
												ArrayList values = (ArrayList)p.get("samAccountName");
												samAccNameList = (String) values.get(0);
										}
										for(int k = 0; k < listUPN.size(); k++) {
											Properties pUPN = (Properties)listUPN.get(k);
											ArrayList valuesUPN = (ArrayList)pUPN.get("samAccountName");
											String samAccNameListUPN = (String) valuesUPN.get(0);
											if(!samAccNameList.equals(samAccNameListUPN)) {
    												list.add(listUPN.get(k));													
											}
										}
									}
								    catch (NativeException ne)
								    {
										    String errVal = ne.getExceptionCode();
										    ret.put("ERR_CODE", errVal);
										    String errMsg = ne.getExceptionMsg();
										    ret.put("ERR_MSG", errMsg);
											logger.log(Level.SEVERE,"Exception in getUserObjectDetails",ne);
								    }
									catch(Exception e)
								    {
											logger.log(Level.SEVERE,"Exception in getUserObjectDetails",e);
								    }        								
								}
						}
					}
				// When several accounts matched, the flag is set and their names are logged, but
				// the attributes returned below still come from the first entry only.
				if(list.size() > 1)                  
	            {
					ret.put("multipleAccountsMatched", true);
                    String names="";
		            for(int i = 0 ; i < list.size() ; i++ )
		            {
    						Properties p = (Properties)list.get(i);
                        ArrayList values = (ArrayList)p.get("samAccountName");
                        names+=(String)values.get(0);
                        if(i != list.size() -1) {
                            names += ", ";
                        }
		            }
		            String logg = "Multiple accounts with the names : [ "+names+" ] matched with the entered criteria.";
		            logger.log(Level.INFO,logg);
	            }
	            if(list.size() > 0)
	            {
	                Properties p = (Properties)list.get(0);
	                for(int i=0; i<props.length; i++)
	                {
	                     ArrayList values = (ArrayList)p.get(props[i]);
	                     if(values!=null && values.size()>0)
	                     {
	                           // Same value shape as the simpler overloads: whole lists with
	                           // needDN, first values otherwise.
	                           if(needDN)
	                           {
								ret.put(props[i], values);
	                           }
	                           else {
							ret.put(props[i], values.get(0));
	                           }
	                     }
	                }
	            }
	    	}
	        catch (Exception e)
	        {
				logger.log(Level.SEVERE,"Exception in getUserObjectDetails",e);
	            }
		}
    	else {
		    // Without other login attributes only the DOMAIN\name and UPN forms are rewritten, and
		    // only when they resolve to the requested domain; the plain samAccountName lookup then
		    // runs through the four-argument overload.
		    if((atIndex != -1) || (backSlashindex != -1)) {
				Hashtable names = getLogonNameFromUPN(loginNameUPN);
				if(names.get("userName") != "" && names.get("domainName") != "") {
						if(domainName.equalsIgnoreCase((String) names.get("domainName")) ) {
							loginName = (String) names.get("userName");
							domainName = (String) names.get("domainName");
						}
					}				
				}
				// The delegated call returns a new Properties object, so the flag put at the start
				// is gone and must be put again.
				ret = getUserObjectDetails(loginName, domainName, props, needDN);
				ret.put("multipleAccountsMatched", false);
		}
	    return ret;
       }    

    /**
     * Searches by samAccountName.
     */
    public static Properties getObjValList(String loginName, Properties properties, ArrayList attrList)
    {
        return getObjValList(loginName, properties, attrList, "samAccountName");
    }

    /**
     * Searches for a user or contact whose uniqueAttribute equals loginName and returns the first
     * entry's attribute map as produced by getLDAPValues. properties must be a domain details
     * object carrying DEFAULT_NAMING_CONTEXT and DOMAIN_NAME, which the cache lookup uses. A
     * directory NativeException leaves only an eSTATUS message in the result.
     */
    public static Properties getObjValList(String loginName, Properties properties, ArrayList attrList, String uniqueAttribute)
    {
        Properties ret = new Properties();
        try
        {
			loginName = StringUtil.ldapEscape(loginName);
            String searchString = "(&(|(objectClass=user) (objectClass=contact))(objectCategory=person)("+uniqueAttribute+"=" + loginName + "))";            
            ArrayList list = null;
            boolean realTime = false;
            try
            {
				// REAL_TIME is cast to Boolean, so it must be stored as a Boolean rather than as
				// the text true.
				if (properties.get("REAL_TIME") != null &&(Boolean)properties.get("REAL_TIME")) {
					realTime = true;
                }
	            list = getLDAPValues(properties, properties.getProperty("DEFAULT_NAMING_CONTEXT"), attrList, searchString,loginName,realTime);
            }
            catch (NativeException ne)
            {
                logger.log(Level.SEVERE,"Exception in getObjValList",ne);
                ret.put("eSTATUS", ne.getExceptionMsg());
            }
            catch(Exception e)
            {
            		logger.log(Level.SEVERE,"Exception in getObjValList",e);
            }
            if(list!=null && list.size()>0)
            {
                // The returned Properties is the directory entry itself, holding value lists keyed
                // by the requested attribute names.
                ret = (Properties)list.get(0);
            }

        }
        catch (Exception e)
        {
        		logger.log(Level.SEVERE,"Exception in getObjValList",e);
        }
        return ret;
    }
    
    /**
     * Returns USER_ID, not LOGIN_ID, for an account name and domain. When AaaLogin has no such
     * row, the user is first added through ADSSPUserHandler.addDomainUser and the new account's
     * row is read, so calling this for an unknown account creates it; failures are thrown to the
     * caller.
     */
    public static Long getUserId(String samAccountName, String domainName) throws Exception {
        Long authorizedId = null;
        Criteria crit = new Criteria(new Column(AAA_LOGIN, NAME), samAccountName, QueryConstants.EQUAL, false);
        crit = crit.and(new Criteria(new Column(AAA_LOGIN, DOMAINNAME), domainName, QueryConstants.EQUAL));
        DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(AAA_LOGIN, crit);
        if (obj.isEmpty()) {
            ADSSPUserHandler.addDomainUser(samAccountName, domainName);
            DataObject accountDO = ADAuthHandler.getAccountDO(samAccountName, domainName, "System");
            Row r = accountDO.getRow(AAA_LOGIN);
            authorizedId = (Long) r.get("USER_ID");
        }
        else {
            Row r = obj.getFirstRow(AAA_LOGIN);
            authorizedId = (Long) r.get("USER_ID");
		}
        return authorizedId;
	}
	
	/**
	 * Returns USER_ID for a LOGIN_ID, or null when no row exists; unlike the name-based variant it
	 * never creates an account.
	 */
	public static Long getUserId(Long loginId) throws Exception {
        Criteria crit = new Criteria(new Column(AAA_LOGIN, LOGIN_ID), loginId, QueryConstants.EQUAL, false);
        Long authorizedId = null;
        DataObject obj = CommonUtil.getPersistence().get(AAA_LOGIN, crit);
        if (!obj.isEmpty()) {
		    Row r = obj.getFirstRow(AAA_LOGIN);
            authorizedId = (Long) r.get("USER_ID");
        }
	    return authorizedId;
    }

    /**
     * Writes every key of hash as a column of the user's ADMPUsersPersonal row, updating the row
     * when it exists and inserting a new one otherwise. Every value must be a String; any other
     * type makes the cast throw, and the catch then logs it without writing anything.
     */
    public static void setUserPersonal(Long loginId, Hashtable hash)
    {
        try
        {
            Criteria crit = new Criteria(Column.getColumn("ADMPUsersPersonal", LOGIN_ID), loginId, QueryConstants.EQUAL);
            DataObject o = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPUsersPersonal", crit);
            // TEMP_PWD defaults to "-" when absent; the caller's Hashtable is modified in place
            // and keeps that entry afterwards.
            if(!hash.containsKey("TEMP_PWD"))
            {
                hash.put("TEMP_PWD", "-");
            }
            if(!o.isEmpty())
            {
                Row r = o.getFirstRow("ADMPUsersPersonal");
                for (Enumeration e = hash.keys(); e.hasMoreElements();)
                {
                    String key = (String)e.nextElement();
                    String value = (String)hash.get(key);
                    r.set(key, value);
                }
                o.updateRow(r);
                com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(o);
            }
            else
            {
                // A new row receives only the columns named in hash.
                Row r = new Row("ADMPUsersPersonal");
                for (Enumeration e = hash.keys(); e.hasMoreElements();)
                {
                    String key = (String)e.nextElement();
                    String value = (String)hash.get(key);
                    r.set(key, value);
                }
                o.addRow(r);
                com.calvodex.ads.fw.util.CommonUtil.getPersistence().add(o);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in setUserPersonal",e);
        }
    }

    /**
     * Copies every column of the AaaLogin row matching name and domain into a JSON object. The
     * object is created before the query, so callers get an empty object, never null, when the
     * account is unknown; null columns are absent because org.json put with a null value removes
     * the key.
     */
    public static JSONObject getUserAccountDetails(String name, String domainName)
    {
        JSONObject accountDO = null;
        try
        {
            accountDO = new JSONObject();
            Criteria c = new Criteria(Column.getColumn(AAA_LOGIN,"NAME"), name, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn(AAA_LOGIN,"DOMAINNAME"), domainName, QueryConstants.EQUAL));
            DataObject dataObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(AAA_LOGIN,c);
            if(!dataObj.isEmpty())
            {
                Row row = dataObj.getFirstRow(AAA_LOGIN);
                Iterator columnsIterator = row.getColumns().iterator();
                while (columnsIterator.hasNext())
                {
                    String columnName = (String) columnsIterator.next();
                    Object colValue = row.get(columnName);
                    accountDO.put(columnName, colValue);
                }
            }
        }
	    catch(Exception e)
	    {
	    		logger.log(Level.SEVERE,"Exception in getUserAccountDetails",e);
        }
        return accountDO;
    }

    /**
     * Two-step lookup: the login's NAME and DOMAINNAME come from AaaLogin, then the column is read
     * from that domain's user table by the overload below; null when the login does not exist.
     */
    public static String getReqUserAttribute(Long loginId, String columnName)
    {
        String ret = null;
        try
        {
            Criteria c = new Criteria(Column.getColumn(AAA_LOGIN,"LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(AAA_LOGIN,c);
            if(!obj.isEmpty())
            {
                Row r = obj.getFirstRow(AAA_LOGIN);
                String domainName = (String)r.get("DOMAINNAME");
                String samAccName = (String)r.get("NAME");

                ret = getReqUserAttribute(samAccName, domainName, columnName);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getReqUserAttribute",e);
        }
        return ret;
    }

    /**
     * Reads one column of the domain's user table for the account, returning null when the row or
     * value is absent. The value is cast to String, so only text columns can be read this way.
     */
    public static String getReqUserAttribute(String samAccName, String domainName, String columnName)
    {
        String ret = null;
        try
        {
            String tableName = DomainUtil.getDomainUserTableName(domainName);
            Criteria cr = new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), samAccName, QueryConstants.EQUAL);
            DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tableName, cr);
            if(!dObj.isEmpty())
            {
                Row row = dObj.getFirstRow(tableName);
                String mailNickName = (String) row.get(columnName);
                if(mailNickName !=null)
                {
                    ret  = mailNickName;
                }
            }
            // PSO_RESULTANT has a directory fallback: when the table has no value,
            // msDS-ResultantPSO is read straight from the directory, bypassing the user cache. If
            // the directory returns no entry, list.get(0) throws and the catch leaves null.
            if(ret==null && columnName.equalsIgnoreCase("PSO_RESULTANT"))
            {
                Properties domainDetails = DomainHandler.getConfiguredValues(domainName, new Long(1));
                ArrayList<String> attrList = new ArrayList<String>();
                attrList.add("objectSID");
                attrList.add("samAccountName");
                attrList.add("msDS-ResultantPSO");
                String searchString = "(&(objectClass=user)(objectCategory=person)(samAccountName=" + StringUtil.ldapEscape(samAccName) + "))";
                ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attrList, searchString);
                Properties p = (Properties)list.get(0);
                if(p.get("msDS-ResultantPSO")!=null)
                {
                    ret = (String)((ArrayList)p.get("msDS-ResultantPSO")).get(0);
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getReqUserAttribute",e);
        }
        return ret;
    }

    /**
     * Same single-column read as getReqUserAttribute but keyed by DN_STRING, and with no directory
     * fallback.
     */
    public static String getReqUserAttributeWithDn(String dnString, String domainName, String columnName)
    {
        String ret = null;
        try
        {
            String tableName = DomainUtil.getDomainUserTableName(domainName);
            Criteria cr = new Criteria(Column.getColumn(tableName, "DN_STRING"), dnString, QueryConstants.EQUAL);
            DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tableName, cr);
            if(!dObj.isEmpty())
            {
                Row row = dObj.getFirstRow(tableName);
                String colVal = (String) row.get(columnName);
                if(colVal !=null)
                {
                    ret  = colVal;
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getReqUserAttributeWithDn",e);
        }
        return ret;
    }

    /**
     * The GUID text must be wrapped in braces; only the part between the first { and the last } is
     * sent. Example: {1a2b} becomes 1a2b. Without both braces the substring call throws and the
     * method returns null.
     */
    public static Properties getObjectDetails(String objectGUID, String domainName, ArrayList attrList, boolean needDN)
    {
        Properties objDetails = null;
        try
        {
            Properties domainProps = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
            objDetails = ADHandler.getObjectFromGUID(domainProps, objectGUID.substring(objectGUID.indexOf("{") + 1, objectGUID.lastIndexOf("}")), attrList, needDN);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getObjectDetails",e);
        }
        return objDetails;
    }

    /**
     * Runs a directory search, using the per-domain cache when loginName is not null. A cached
     * answer is returned only when realTime is false, the entry is younger than 30 seconds and it
     * holds every requested attribute; otherwise the directory is queried, the first entry's
     * requested attributes are merged into the cache entry, and the directory's full result list
     * is returned.
     */
    public static ArrayList getLDAPValues(Properties domainDetails, String distinguishedName, ArrayList attributeList, String searchString,String loginName,boolean realTime) throws Exception
    {
        Boolean needADCall = false;
        // The cache key is loginName exactly as the caller passed it, inside the cache of the
        // domain named by DOMAIN_NAME.
        Properties prop = loginName!=null?(Properties)getDomainUsersCache(domainDetails.getProperty("DOMAIN_NAME")).get(loginName):null;
        if(prop!=null && !realTime) 
        {
        	long time = (long) prop.get("TIME");
        	// Example: an entry stamped 1,000,000 ms is fresh while the clock reads below
        	// 1,030,000; from 1,030,000 on it is discarded and rebuilt with a new stamp.
        	if(time+30000 > System.currentTimeMillis()) 
             {
            		for(int i = 0 ; i < attributeList.size() ; i++) 
            			if(prop.get(((String)attributeList.get(i)).toLowerCase())==null) 
            			{
            				needADCall = true;
            				break;
            			}
             }
             else 
             {
                 prop = null;
                 needADCall = true;
             }
             // The cached answer uses the caller's attribute-name casing and copied lists, so
             // callers can change the lists without touching the cache. Empty lists are left out,
             // matching how a directory entry lacks absent attributes; the answer is a single
             // entry even when the filter could match more.
             if(!needADCall) 
             {
            		 Properties newProp = new Properties();
            		 for(int i = 0 ; i < attributeList.size() ; i++) 
                 {
                     ArrayList list = new ArrayList();
                     list.addAll((ArrayList)prop.get(((String)attributeList.get(i)).toLowerCase()));
                     if(list.size()>0)
                     { 
                         newProp.put(attributeList.get(i), list);
                     }
                 }
            	 ArrayList LDAPValueList = new ArrayList();
            	 LDAPValueList.add(newProp);
            	 return LDAPValueList;
             }
        }
        if(prop!=null && !needADCall && !realTime) {
            return null;
        }
        // A new entry is stamped now; an entry being extended with further attributes, or
        // refreshed because realTime is true, keeps its earlier stamp, so the added attributes
        // expire together with the old ones.
        if(prop==null)
        {
            prop = new Properties();
            prop.put("TIME",System.currentTimeMillis());
        }
    	ArrayList list = new ArrayList();
        list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
            
        // Only the first directory entry is cached; requested attributes it lacks are stored as
        // empty lists so the next call within 30 seconds does not query again for them.
        if(list.size()>0)
        {
            Properties p = (Properties)list.get(0);
            for(int i=0; i<attributeList.size(); i++)
            {
                ArrayList values = (ArrayList)p.get(attributeList.get(i));
                if(values!=null && values.size()>0)
                {
                    prop.put(((String)attributeList.get(i)).toLowerCase(), values);
                }
                else 
                {
                	prop.put(((String)attributeList.get(i)).toLowerCase(), new ArrayList());
                }
            }
        }
        // The entry is stored even when the search found nothing; it then holds only its stamp, so
        // the next lookup still goes to the directory.
        if(loginName!=null) 
        {
            getDomainUsersCache(domainDetails.getProperty("DOMAIN_NAME")).put(loginName,prop);
        }
        // Callers receive the directory's own list, which may hold several entries; only the
        // cached copy is limited to the first.
        return list;
    }

    /**
     * synchronized so that two threads asking for the same new domain cannot both create a cache
     * and overwrite each other's map entry. The created cache is named after the domain with a
     * _Cache suffix.
     */
    public static synchronized com.zoho.toolkit.cache.Cache getDomainUsersCache(String domainName)
    {
        if(DOMAIN_NAME_VS_CACHE.containsKey(domainName)) {
            return DOMAIN_NAME_VS_CACHE.get(domainName);
        }
        com.zoho.toolkit.cache.Cache<String, Properties> cache = com.zoho.toolkit.cache.Cache.createCache(domainName+"_Cache",CACHE_OPTIONS);
        DOMAIN_NAME_VS_CACHE.put(domainName, cache);
        return cache;
    }

    /**
     * Destroys the domain's cache and removes it from the map, so later lookups for the domain
     * start with an empty cache. Failures are logged, not thrown.
     */
    public static void removeUsersCache(String domainName)
    {
        try
        {
            if(DOMAIN_NAME_VS_CACHE.containsKey(domainName))
            {
                DOMAIN_NAME_VS_CACHE.get(domainName).destroy();
                DOMAIN_NAME_VS_CACHE.remove(domainName);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,":: Unable to clear cache for the "+domainName+" domain :: Exception while clearing the cache::"+e.getMessage(),e);
        }
    }

    /**
     * Translates GUIDs into account names with one IN query on ADSMUserGeneralDetails. The result
     * follows the row order of the returned data, not the input order, and GUIDs without a row are
     * skipped, so it can be shorter than the input. Each element of selectedUsers must be a
     * String.
     */
    public static ArrayList getUsersArrayFromGUID(ArrayList selectedUsers, String domainName)
    {
    		ArrayList usersList = new ArrayList();
        try
        {
            String[] users = new String[selectedUsers.size()];
            users = (String[])selectedUsers.toArray(users);
            String userTN = ADSM_USER_GENERAL_DETAILS;
            Criteria criteria = new Criteria(Column.getColumn(userTN, "OBJECT_GUID"), users, QueryConstants.IN,false
                                                            );
            SelectQuery selectQuery = new SelectQueryImpl(new Table(userTN));
            selectQuery.addSelectColumn(Column.getColumn(userTN, "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn(userTN, "SAM_ACCOUNT_NAME"));
            selectQuery.setCriteria(criteria);
            DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(selectQuery);
            if(!obj.isEmpty())
            {
            		Iterator it = obj.getRows(userTN);
				while(it.hasNext())
				{
                    Row r = (Row)it.next();
                    String sAN = (String)r.get("SAM_ACCOUNT_NAME");
                    usersList.add(sAN);
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getUsersArrayFromGUID",e);
        }
        return usersList;
    }

    /**
     * Fetches objectSID through getLDAPValues keyed by the raw logon name, so a value fetched
     * within the last 30 seconds may come from the cache. Returns the first SID value, or null
     * when the account is not found or the search fails.
     */
    public static String getSID(String domainName, String logonName)
    {
        String sid = null;
        try
        {
            Properties properties = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
            ArrayList attrList = new ArrayList();
            attrList.add("objectSID");

            String searchString = "(&(objectClass=user)(objectCategory=person)(samAccountName=" + StringUtil.ldapEscape(logonName) + "))";

            ArrayList list = null;
            try
            {
                list = getLDAPValues(properties, properties.getProperty("DEFAULT_NAMING_CONTEXT"), attrList, searchString,logonName,false);
            }
            catch (com.calvodex.adssp.server.exception.NativeException ne)
            {
                logger.log(Level.SEVERE,"Exception in getSID",ne);
            }
            catch(Exception e)
            {
            		logger.log(Level.SEVERE,"Exception in getSID",e);
            }

            if(list!=null && list.size()>0)
            {
                Properties props = (Properties)list.get(0);
                ArrayList sidList = (ArrayList)props.get("objectSID");
                sid = (String)sidList.get(0);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getSID",e);
        }
        return sid;
    }

    /**
     * Returns the whole row for the account from the domain's user table, or null when there is
     * none.
     */
    public static Row getSIDRow(String domainName, String logonName)
    {
        Row r = null;
        try
        {
            String tableName = DomainUtil.getDomainUserTableName(domainName);
            Criteria c = new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), logonName, QueryConstants.EQUAL);
            DataObject obj1 = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tableName, c);
            if(!obj1.isEmpty())
            {
                r = obj1.getFirstRow(tableName);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getSIDRow",e);
        }
        return r;
    }

	/**
	 * Returns the first value of one attribute via getObjValList. When the attribute is absent,
	 * get returns null, isEmpty throws, and the catch yields null.
	 */
	public static String getObjectString(String loginName, Properties properties, String ldapName)
    {
        String string = null;
        try
        {
            ArrayList attList = new ArrayList();
            attList.add(ldapName);
            ArrayList disList = (ArrayList)UserUtil.getObjValList(loginName, properties, attList).get(ldapName);

            if (!disList.isEmpty())
            {
                string = (String)disList.get(0);
            }

        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getObjectString",e);
        }
        return string;
    }

    /**
     * Looks the DN up in the directory and lowercases it; any failure, including an account that
     * is not found, returns null.
     */
    public static String getUserDNFrmAD(String domainName, String samAccName)
    {
        try
        {
            Properties properties = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
            return (UserUtil.getObjectString(samAccName, properties, "distinguishedName").toLowerCase());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getUserDNFrmAD",e);
            return null;
        }
    }

    /**
     * Prefers the DN stored in the domain's user table and falls back to the directory only when
     * no row exists; both paths return lowercase text.
     */
    public static String getUserDNFrmDB(String domainName, String samAccName)
    {
        try
        {
            String tableName = DomainUtil.getDomainUserTableName(domainName);
            Criteria crit = new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), samAccName, QueryConstants.EQUAL, false);
            DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tableName, crit);
            if (!obj.isEmpty())
            {
                Row r = obj.getFirstRow(tableName);
                String userDN = (String)r.get("DN_STRING");
                return userDN.toLowerCase();
            }
            else
            {
                return getUserDNFrmAD(domainName, samAccName).toLowerCase();
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getUserDNFrmDB",e);
            return null;
        }
    }
    /**
     * Returns distinguishedName, objectGUID and displayName under their LDAP names. When the
     * domain's user table has the account, the stored columns are used and null ones left out;
     * otherwise the directory is queried, giving the first value of each attribute.
     */
    public static Properties getUserData(String domainName, String samAccName)
    {
        Properties userPro = new Properties();
        try
        {
            String[] ldapNames = {"distinguishedName", "objectGUID", "displayName"};
            String[] colNames = {"DN_STRING", "OBJECT_GUID", "DISPLAY_NAME"};
            String tableName = DomainUtil.getDomainUserTableName(domainName);
            Criteria crit = new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), samAccName, QueryConstants.EQUAL, false);
            DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tableName, crit);
            if (!obj.isEmpty())
            {
                Row r = obj.getFirstRow(tableName);
                // ldapNames and colNames are paired by index, so the two arrays must stay in the
                // same order.
                for (int i=0; i<colNames.length; i++)
                {
                    if (r.get(colNames[i]) != null)
                    {
                        userPro.setProperty(ldapNames[i], (String) r.get(colNames[i]));
                    }
                }
                return userPro;
            }
            else
            {
                return getUserObjectDetails(samAccName, domainName, ldapNames);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getUserData",e);
            return userPro;
        }
	}
	
    /**
     * Collects the user's enrolled contacts into two comma-terminated strings, one for MAIL and
     * one for MOBILE rows, newest enrolment first. Example: two mail rows a and b give "a,b," with
     * a trailing comma, and no rows give "". Rows with another CONTACT_MODE are ignored; on a
     * failure the values gathered so far are still returned.
     */
    public static JSONObject getMailMobileData(Long loginId,Boolean isFromCache) throws Exception
    {
        JSONObject contactDetails = new JSONObject();
        String mailIds = "";
        String mobileNumbers = "";
        try
        {
            Criteria c = new Criteria(Column.getColumn("SSPVerificationCodeEnrollment", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            // The cached DataObject is cloned before sortRows reorders it, so the shared cached
            // copy keeps its order; the direct read is a new object and needs no clone.
            DataObject dataObject =  (isFromCache?(DataObject)CommonUtil.getCachedPersistence().get("SSPVerificationCodeEnrollment", c).clone():CommonUtil.getPersistence().get("SSPVerificationCodeEnrollment", c));

            // The false flag sorts ENROLLED_TIME in descending order, newest first.
            dataObject.sortRows("SSPVerificationCodeEnrollment", new SortColumn[]{new SortColumn("SSPVerificationCodeEnrollment", "ENROLLED_TIME", false)});
            if(!dataObject.isEmpty())
            {
                Iterator rowsIterator = dataObject.getRows("SSPVerificationCodeEnrollment");
                while (rowsIterator.hasNext())
                {
                    Row row = (Row) rowsIterator.next();
                    if(((String) row.get("CONTACT_MODE")).equalsIgnoreCase("MAIL"))
                    {
                        mailIds+=row.get("REGISTERED_CONTACT_VALUE")+",";
                    }
                    else if(((String) row.get("CONTACT_MODE")).equalsIgnoreCase("MOBILE"))
                    {
                        mobileNumbers+=row.get("REGISTERED_CONTACT_VALUE")+",";
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getMailMobileData",e);
	    }
        contactDetails.put("EMAIL_ADDRESSES", mailIds);
        contactDetails.put("MOBILE_NUMBERS", mobileNumbers);
        return contactDetails;
	}

    /**
     * Returns one JSON object per enrolled contact of the given mode, newest first, with value,
     * enrolment time, mode and verification flag; null columns are absent from each object. A
     * failure yields the entries built so far.
     */
    public static JSONArray getMailMobileData(Long loginId, String type, Boolean isFromCache)
    {
        JSONArray contactDetails = new JSONArray();
        try
        {
            Criteria c = new Criteria(Column.getColumn("SSPVerificationCodeEnrollment", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("SSPVerificationCodeEnrollment", "CONTACT_MODE"),type, QueryConstants.EQUAL));
            DataObject dataObject =  (isFromCache?(DataObject)com.calvodex.ads.fw.util.CommonUtil.getCachedPersistence().get("SSPVerificationCodeEnrollment", c).clone():CommonUtil.getPersistence().get("SSPVerificationCodeEnrollment", c));
            dataObject.sortRows("SSPVerificationCodeEnrollment", new SortColumn[]{new SortColumn("SSPVerificationCodeEnrollment", "ENROLLED_TIME", false)});
            if(!dataObject.isEmpty())
            {
                Iterator rowsIterator = dataObject.getRows("SSPVerificationCodeEnrollment");
                while (rowsIterator.hasNext())
                {
                    Row row = (Row) rowsIterator.next();
                    
                    JSONObject contactDetail = new JSONObject();
                    contactDetail.put("REGISTERED_CONTACT_VALUE", row.get("REGISTERED_CONTACT_VALUE"));
                    contactDetail.put("ENROLLED_TIME", row.get("ENROLLED_TIME"));
                    contactDetail.put("CONTACT_MODE", row.get("CONTACT_MODE"));
                    contactDetail.put("IS_VERIFIED", row.get("IS_VERIFIED"));
                    contactDetails.put(contactDetail);
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getMailMobileData",e);
	    }
        return contactDetails;
	}

    /**
     * Deletes the login's enrolled contacts of one mode; a non-empty data array narrows the delete
     * to those values. An empty but non-null data array skips the value filter yet passes the
     * check below, so it deletes every contact of that mode.
     */
    public static void removeMailMobData(Long loginId, String type, String[] data,boolean removeAll)
    {
        try
        {
            Criteria c = new Criteria(Column.getColumn("SSPVerificationCodeEnrollment", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("SSPVerificationCodeEnrollment", VC_CONTACT_MODE),type, QueryConstants.EQUAL));
            if(data !=null && data.length>0)
            {        
				c = c.and(new Criteria(Column.getColumn("SSPVerificationCodeEnrollment", "REGISTERED_CONTACT_VALUE"),data, QueryConstants.IN));
            }
	        // Example: data null with removeAll false deletes nothing; data null with removeAll
	        // true deletes every row of that mode for the login.
	        if(data!=null || removeAll)
			{
            		CommonUtil.getPersistence().delete(c);
			}
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception in removeMailMobData",e);
	    }
	}

    /**
     * Adds one verified enrolment row per non-blank string, all stamped with the same enrolment
     * time; the stored value is the entry as given, untrimmed, since trimming only detects blanks.
     * Existing rows for the login are left in place.
     */
    public static void setMailMobileStringData(Long loginId, String type, JSONArray stringData)
    {
        try
        {
            if(stringData!=null && stringData.length()>0)
            {
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                Long time = System.currentTimeMillis();
                for(int i=0;i<stringData.length();i++)
                {
                		if(stringData.optString(i,"").trim().length()>0) 
					{
	                		Row row = new Row("SSPVerificationCodeEnrollment");
	                		row.set("LOGIN_ID", loginId);
	                		row.set("REGISTERED_CONTACT_VALUE", stringData.opt(i));
	                		row.set("CONTACT_MODE", type);
	                		row.set("ENROLLED_TIME", time);
						row.set("IS_VERIFIED", true);
	                		dataObject.addRow(row);
					}
                }
                // All rows are saved by one update call at the end, so a failure while building
                // them saves none.
                CommonUtil.getPersistence().update(dataObject);
            }
	    }
	    catch(Exception e)
	    {
	    	 	logger.log(Level.SEVERE,"Exception in setMailMobileStringData",e);
        }
    }

	/**
	 * Adds one row per JSON object, taking REGISTERED_CONTACT_VALUE and IS_VERIFIED from each and
	 * stamping each row with its own current time. A non-object element makes id null and the
	 * resulting exception skips the final update, so no row of the batch is saved.
	 */
	public static void setMailMobileData(Long loginId, String type, JSONArray data)
    {
        try
        {
            if(data!=null && data.length()>0)
            {
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                for(int i=0;i<data.length();i++)
                {
                		JSONObject id = data.optJSONObject(i);
                		Row row = new Row("SSPVerificationCodeEnrollment");
                		row.set("LOGIN_ID", loginId);
                		row.set(VC_REGISTERED_CONTACT_VALUE, id.optString(VC_REGISTERED_CONTACT_VALUE));
                		row.set(VC_CONTACT_MODE, type);
                		row.set("ENROLLED_TIME", System.currentTimeMillis());
                		row.set("IS_VERIFIED", id.optBoolean("IS_VERIFIED"));
                		dataObject.addRow(row);
                }
                CommonUtil.getPersistence().update(dataObject);
            }
	    }
	    catch(Exception e)
		{
	    		logger.log(Level.SEVERE,"Exception in setMailMobileData",e);
        }
    }
    
    /**
     * Reads the policy's deny flag for the mode, treating MAIL as email and anything else as
     * mobile, and returns its negation. A value that is null or not "true" parses as false, so
     * duplicates then count as allowed.
     */
    public static boolean isDuplicateContactRegistrationAllowed(Long policyId, String contactMode) {
        String contactModeColumn = "MAIL".equalsIgnoreCase(contactMode) ? "DENY_DUPLICATE_EMAILID_ENROLLMENT" :
                "DENY_DUPLICATE_MOBILENO_ENROLLMENT";
        return !Boolean.parseBoolean(MFAUtil.getRequiredPCValue(policyId, contactModeColumn, "SSPSecurity"));
    }

    /**
     * Normalises the value before the exact match: surrounding spaces are trimmed and runs of two
     * or more spaces become one, so "  a   b " is matched as "a b". The check spans every login,
     * not only one user's rows.
     */
    public static boolean isContactAlreadyExists(String contactValue, String contactMode) {
    	Criteria contactCrit = new Criteria(Column.getColumn("SSPVerificationCodeEnrollment", VC_REGISTERED_CONTACT_VALUE), 
                contactValue.trim().replaceAll("  +", " "), QueryConstants.EQUAL);
		contactCrit = contactCrit.and(new Criteria(Column.getColumn("SSPVerificationCodeEnrollment", VC_CONTACT_MODE), contactMode, QueryConstants.EQUAL));
		return DBUtil.isRowExist("SSPVerificationCodeEnrollment", contactCrit);
	}
	
    /**
     * Returns all enrolment rows of the mode whose value is any of the given ones, across all
     * logins; null on failure.
     */
    public static DataObject fetchVCBulkEnrollmentDO(String contactMode, List<String> modeDataList) {
       	try {
           	Criteria contactCrit = new Criteria(Column.getColumn("SSPVerificationCodeEnrollment", VC_REGISTERED_CONTACT_VALUE), modeDataList.toArray(), QueryConstants.IN);
           	contactCrit = contactCrit.and(new Criteria(Column.getColumn("SSPVerificationCodeEnrollment", VC_CONTACT_MODE), contactMode, QueryConstants.EQUAL));
           	return DBUtil.getDataObject("SSPVerificationCodeEnrollment", contactCrit);
       	}
       	catch(Exception e) {
           	logger.log(Level.SEVERE, "Exception while getting verificationCode DataObject for the mode:: "+contactMode, e);
       	}
		return null;
	}

	/**
	 * Default attribute set; these are fetched with needDN true, so each comes back as a value
	 * list.
	 */
	public static Hashtable getUserNameAndDomainName(String userName, String domainName) {
		return getUserNameAndDomainName(userName, domainName, new String[]{"distinguishedName", "memberOf", "primaryGroupID", "objectSID", "objectGUID", "samAccountName"});
	}	
	   
    /**
     * Finds which account and domain a free-form login belongs to. The result holds userName (the
     * samAccountName), domainName and userProp, the account's attributes with a
     * multipleAccountsMatched flag; userName and domainName stay empty strings when nothing
     * matches.
     */
    public static Hashtable getUserNameAndDomainName(String inputUserName, String inputDomainName, String[] attrib) 
    {
        // Read before the try block, so an exception here reaches the caller instead of being
        // logged.
        boolean isOtherLoginAttrEnabled = ADSSPPersUtil.getSyMParameter("otherLoginAttributes").equals("true");
        Hashtable hash = new Hashtable();
        ArrayList list = new ArrayList();
		Properties userProp = new Properties();
        String userName="",domainName="";
        try
        {
            ArrayList domainList = new ArrayList();
            Properties p = new Properties();
            // The explicit form is used without a domain when the input has a backslash, or has @
            // while other login attributes are off. With other login attributes on, an @ value is
            // left to the attribute search, which can match it against any configured attribute.
            if(StringUtil.isEmpty(inputDomainName) && (inputUserName.contains("\\") || (!isOtherLoginAttrEnabled && inputUserName.contains("@")))) 
            {
                Hashtable names = UserUtil.getLogonNameFromUPN(inputUserName);
                if(!StringUtil.isEmpty((String)names.get("userName")) && !StringUtil.isEmpty((String)names.get("domainName")) )
                {
                    userName = (String) names.get("userName");
                    domainName = (String) names.get("domainName");
                }
                if(!StringUtil.isEmpty(userName) && !StringUtil.isEmpty(domainName))
                {
                    userProp = UserUtil.getUserObjectDetails(userName, domainName, attrib, true);
                    userProp.put("multipleAccountsMatched",false);			   
                }
            }
            // The domain search runs only when the explicit form did not resolve an account name.
            if(StringUtil.isEmpty(userName))
            {
                if(!StringUtil.isEmpty(inputDomainName))
                {
                    p.put("DOMAIN_NAME",inputDomainName);
                    domainList.add(p);
                }
                else
                {
                    // The default domain is moved to the front so that, when several domains
                    // match, its account is the one returned.
                    domainList = DomainHandler.getDomainList();
                    p.put("DOMAIN_NAME", DomainHandler.getDefaultDomain());
                    domainList.remove(p);
                    domainList.add(0, p);
                }
                Boolean isMultiAccountMatched=false;
                for(int i = 0 ; i < domainList.size(); i++) 
                {
                    Properties domProp = (Properties)domainList.get(i);
                    String domName = (String) domProp.get("DOMAIN_NAME");
                        
                    userProp = UserUtil.getUserObjectDetails(inputUserName, domName, attrib,true , isOtherLoginAttrEnabled);
                    // The flag accumulates over domains; the cast needs each result to carry the
                    // key, which the checkOtherLoginAttributes overload puts in each Properties it
                    // returns.
                    isMultiAccountMatched = isMultiAccountMatched || (Boolean) userProp.get("multipleAccountsMatched");
                    // A match is recognised by the samAccountName key; the first matching domain
                    // supplies userName and domainName.
                    if(userProp.containsKey("samAccountName"))
                    {
                        list.add(userProp);
                        if(StringUtil.isEmpty(userName))
                        {
                            userName = (String)((ArrayList)userProp.get("samAccountName")).get(0);
                            domainName = domName;
                        }
                    }
                }
                
                // userProp is reset to the first match, since the last domain searched may have
                // found nothing. Example: the default domain and one other each match one account,
                // so list has two entries, the default domain's account is returned and
                // multipleAccountsMatched is true.
                if(list.size()>=1) {
                        userProp = (Properties)list.get(0);
                        userProp.put("multipleAccountsMatched", isMultiAccountMatched || list.size()>1 );
                }
                // Last resort for @ input when the attribute search found nothing: the input is
                // resolved as a UPN and looked up directly.
                if(StringUtil.isEmpty(userName) && inputUserName.indexOf("@") != -1 ) 
                {
                    Hashtable names = UserUtil.getLogonNameFromUPN(inputUserName);
                    if(!StringUtil.isEmpty((String)names.get("userName")) && !StringUtil.isEmpty((String)names.get("domainName")) )
                    {
                        userName = (String) names.get("userName");
                        domainName = (String) names.get("domainName");
                    }
                    if(!StringUtil.isEmpty(userName) && !StringUtil.isEmpty(domainName))
                    {
                        userProp = UserUtil.getUserObjectDetails(userName, domainName, attrib, true);
                        userProp.put("multipleAccountsMatched",false);			   
                    }
                }
            }
            // On a failure these puts are skipped and the returned table is empty, so callers must
            // not assume the keys exist.
            hash.put("userName", userName);
            hash.put("domainName", domainName);
            hash.put("userProp", userProp);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getUserNameAndDomainName",e);
        }
        return hash;
    }
        
    public static Hashtable getLogonNameFromUPN(String userName)
    {
		return getLogonNameFromUPN(userName, null);
	}
	
	/**
	 * Splits a login into account name and domain name. DOMAIN\name without @ maps the prefix
	 * through getMatchingDomainName; a UPN is first resolved through ADAuthHandler's stored login
	 * details, and failing that its suffix is looked up as a domain. Both values are empty strings
	 * when nothing resolves; input with both @ and a backslash takes the UPN branch.
	 */
	public static Hashtable getLogonNameFromUPN(String userName, String preferedDomainName)
    {
		int backSlashindex = userName.indexOf("\\");
        int atIndex = userName.indexOf("@");
        String domainName = "";
        String loginName = "";
        Hashtable hash = new Hashtable();
        if((backSlashindex != -1) && (atIndex == -1))
    	{
    		// Example: CORP\abc gives the configured domain whose flat or DNS name is CORP, with
    		// abc as the account name.
    		domainName = getMatchingDomainName(userName.substring(0,backSlashindex));
            loginName = userName.substring(backSlashindex+1);
    	}
        else if(atIndex != -1)
    	{
			Properties loginUserProp = ADAuthHandler.getLoginUserDetails(userName, preferedDomainName);
			// Stored login details give the real samAccountName, which can differ from the part
			// before @; the domain name is normalised through DomainHandler.getDomainData.
			if(loginUserProp != null && !loginUserProp.isEmpty())
	        {
				domainName = DomainHandler.getDomainData("DOMAIN_NAME", (String) loginUserProp.get("DOMAIN_NAME"), "DOMAIN_NAME");
				if(loginUserProp.get("SAM_ACCOUNT_NAME") != null)
	            {
					loginName = (String)loginUserProp.get("SAM_ACCOUNT_NAME");
	            }
	        }
            else
        	{
				String atDomainName = userName.substring(atIndex+1);
                if(!StringUtil.isEmpty(atDomainName))
            	{
					JSONObject domainDetails = DomainHandler.getDomainDetails(atDomainName);
					if(domainDetails.has("DOMAIN_NAME"))
	                {
						domainName = domainDetails.optString("DOMAIN_NAME",null);
						loginName = userName.substring(0,atIndex);
	                }
            	}
        	}
    	}
		
		// A null domain name is turned into an empty string so callers can test it with isEmpty.
		domainName = domainName==null?"":domainName;
        hash.put("userName", loginName);
        hash.put("domainName", domainName);
        return hash;
	}
    
    /**
     * Returns the configured DOMAIN_NAME whose flat name or DNS name equals the given text, read
     * through the cached persistence.
     */
    public static String getMatchingDomainName(String dnsOrFlatName) {		
		Criteria crit = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_FLAT_NAME"), dnsOrFlatName, QueryConstants.EQUAL);
		crit = crit.or(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DNS_NAME"), dnsOrFlatName, QueryConstants.EQUAL));		
		return (String) DBUtil.getColumnValue("ADSMDomainConfiguration", "DOMAIN_NAME", crit, PersistenceFactory.SSPPersistenceBean.Cached);
    }    
	
	/**
	 * Returns TEMP_PWD and PASSWORD_LAST_SET as strings, each "-" when the user has no row. A row
	 * whose PASSWORD_LAST_SET is null makes the conversion throw, and the properties then come
	 * back empty.
	 */
	public static Properties getUserTempPwd(Long loginId) {
		Properties userProps = new Properties();
		try{
			String tempPwd ="-";
			String pwdLastSet ="-";
			Criteria crit = new Criteria(Column.getColumn("ADMPUsersPersonal",LOGIN_ID),loginId,QueryConstants.EQUAL);
			DataObject o = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPUsersPersonal", crit);
            if(!o.isEmpty())
            {
                Row r = o.getFirstRow("ADMPUsersPersonal");
                tempPwd = (r.get("TEMP_PWD")!=null)?((String)r.get("TEMP_PWD")):"-";
				pwdLastSet = ((Long)r.get("PASSWORD_LAST_SET")).toString();	
            }   
			userProps.put("TEMP_PWD", tempPwd);
			userProps.put("PASSWORD_LAST_SET", pwdLastSet);			
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in getLogonNameFromUPN",e);
		}
		return userProps;
	}	

	/**
	 * Creates or updates the user's row with the temporary password value and pwdLastSet text,
	 * saving through the lite persistence in both cases.
	 */
	public static void setUserTempPwd(String pwdLastSet,String tempPwd, Long loginId,String objectGuid) {
	try
		{
			Criteria crit = new Criteria(Column.getColumn("ADMPUsersPersonal",LOGIN_ID),loginId, QueryConstants.EQUAL);
			DataObject o = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPUsersPersonal", crit);
			if(!o.isEmpty()) 
			{
				Row r = o.getRow("ADMPUsersPersonal");
                r.set("TEMP_PWD", tempPwd);
				r.set("PASSWORD_LAST_SET",pwdLastSet);
                o.updateRow(r);
			} 
			else 
            {
			    Row r = new Row("ADMPUsersPersonal");
                r.set(LOGIN_ID, loginId);
                r.set("TEMP_PWD", tempPwd);
				r.set("PASSWORD_LAST_SET",pwdLastSet);
                o.addRow(r);
			}
			com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().update(o);
		}
		catch(Exception e)
		{
				logger.log(Level.SEVERE,"Exception in setUserTempPwd",e);
		}
	}
	
	/**
	 * Matches cookie names without case; if several cookies match, the last one wins because the
	 * loop does not stop. Returns an empty string when there are no cookies or no match.
	 */
	public static String getCookieValue(HttpServletRequest request,String name) {
		Cookie cookie[] = request.getCookies();
		String value = "";
        if (cookie != null)
        {
            for (int i = 0; i<cookie.length; i++)
            {
                String param = cookie[i].getName();
                if(param.equalsIgnoreCase(name))
                {
                	value =  cookie[i].getValue();
                }
            }
        }    
		return value;
	}	
	
	//----------------------------------
	// Password date time check
	// Account expire date time check
	//----------------------------------
	
	public static Boolean isUserPasswordExpired(String loginName,String domainName) {
		// Only a negative day count counts as expired; 0, which getPwdExpireDays also returns when
		// the age cannot be computed, counts as not expired.
		Boolean ret = false;
		try
		{
	        if(getPwdExpireDays(loginName,domainName)<0)
	        {
	        	ret = true;
	        }
		}
		catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in isUserPasswordExpired",e);
        }
		return ret;
	}
	
	/**
	 * Reads accountExpires for the account, possibly from the 30-second user cache. When the
	 * attribute is absent p is empty and the account is reported as not expired.
	 */
	public static Boolean isUserAccountExpired(String loginName,String domainName) {
		Boolean ret = false;
		try 
		{
			String[] props = {"accountExpires"};
			Properties p = getUserObjectDetails(loginName, domainName, props);
			if (!p.isEmpty()) 
            {
				Long accExpTime = Long.parseLong((String) p.get("accountExpires"));
				ret = isUserAccountExpired(accExpTime);
        	}  
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in isUserAccountExpired",e);
		} 
		return ret;
	}
	
	/**
	 * Compares in the units CommonUtil.getFileTimeFromSystemTime produces. The values 0 and
	 * Long.MAX_VALUE are treated as no expiry; otherwise the account is expired once accExpTime is
	 * at or before now.
	 */
	public static Boolean isUserAccountExpired(Long accExpTime) {
		Boolean ret = false;
		try 
		{
			Long curTime = CommonUtil.getFileTimeFromSystemTime(System.currentTimeMillis());
			if (accExpTime != 0 && accExpTime != Long.MAX_VALUE && accExpTime <= curTime) 
            {
				ret = true;
        	}  
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in isUserAccountExpired",e);
		}
		return ret;
	}		

	/**
	 * Reads userAccountControl and checks it with the Long overload; an absent attribute reports
	 * not disabled.
	 */
	public static Boolean isUserAccountDisabled(String loginName,String domainName) {
		Boolean ret = false;
		try 
		{
			String[] props = {"userAccountControl"};
			Properties p = getUserObjectDetails(loginName, domainName, props);
			if (!p.isEmpty()) 
            {
				Long uAC = Long.parseLong((String) p.get("userAccountControl"));
				ret = isUserAccountDisabled(uAC);
        	}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in isUserAccountDisabled",e);
		} 
		return ret;
	}	
	
	/**
	 * Tests bit 0x2. Example: 514 & 2 = 2, so disabled; 512 & 2 = 0, so not disabled.
	 */
	public static Boolean isUserAccountDisabled(Long userAccControl) {
		Boolean ret = false;
		try 
		{
            Long uAC = userAccControl & 0x2;
            if (uAC == 0x2) 
            {
                ret = true;
            }
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in isUserAccountDisabled",e);
		} 
		return ret;
	}	
	
	/**
	 * Checks the current hour against the logonHours hex string in p. An empty p, or no
	 * logonHours, gives false; "-" or 42 f's (21 bytes, 168 bits, one per hour of a week) permit
	 * every hour.
	 */
	public static Boolean isUserLogonPermitted(Properties p) {
		Boolean isPermitted = false;
		try 
		{
			Date date = new Date(System.currentTimeMillis());
            // English short day names are forced so the Sun to Sat keys below match whatever the
            // server locale is; day and hour are both taken in UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("E", new Locale("en","US"));
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateOfWeek = sdf.format(date);
			sdf = new SimpleDateFormat("k",new Locale("en","US"));
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            int hourInDay = Integer.parseInt(sdf.format(date));
			// One hour is added whenever the default time zone's observesDaylightTime() is true,
			// independent of the date being checked.
			hourInDay =(TimeZone.getDefault().observesDaylightTime())?(hourInDay+1):hourInDay;
            logger.log(Level.INFO,"TimeZone: "+TimeZone.getDefault()+" Is in DST Time: "+ TimeZone.getDefault().observesDaylightTime()+ " & hourInDay : "+hourInDay+" & dateOfWeek : "+dateOfWeek);
			if (!p.isEmpty()){			
	            String logonHours =(String) p.get("logonHours");
				if(logonHours.equalsIgnoreCase("-") || logonHours.equalsIgnoreCase("ffffffffffffffffffffffffffffffffffffffffff")) 
				{
					isPermitted = true;
				}	
				else 
				{
					// each day spans 3 bytes (6 hex chars) of the logon hours bitmap, one bit per hour
					JSONObject daysVsStartBytes = new JSONObject("{\"Sun\":0, \"Mon\":6, \"Tue\":12, \"Wed\":18, \"Thu\":24, \"Fri\":30, \"Sat\":36}");
					// Example: Wednesday at hour 13 starts at hex offset 18, so dayBytes is
					// characters 18 to 23; 13 / 8 = 1 selects the second byte, characters 2 and 3
					// of dayBytes, and bit 13 % 8 = 5 of that byte must be set.
					int dayStartBytes = daysVsStartBytes.getInt(dateOfWeek);
					String dayBytes = logonHours.substring(dayStartBytes, dayStartBytes + 6);
					int hrByte = hourInDay / 8 ;
					String hourBytes = dayBytes.substring(hrByte*2, (hrByte*2)+2);
					int hrByteToInt = Integer.parseInt(hourBytes,16);
					if (((hrByteToInt >> hourInDay % 8) & 1) > 0) 
					{
						isPermitted = true;					
					}
	            logger.log(Level.INFO,"Current UTC Day & Hr: " + dateOfWeek +" & "+hourInDay+ " - isPermitted :"+isPermitted);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in isUserLogonPermitted",e);
		} 
		return isPermitted;
	}		
	
	/**
	 * Reads pwdLastSet and msDS-ResultantPSO as first values and passes them to the three-argument
	 * overload.
	 */
	public static Long getPwdExpireDays(String loginName,String domainName)	{
        Long days = 0L;
        try
        {
            String[] props = {"pwdLastSet","msDS-ResultantPSO"};
            Properties p = getUserObjectDetails(loginName, domainName, props);
			days = getPwdExpireDays(loginName,domainName,p);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getPwdExpireDays",e);
        }
        return days;
	}

	/**
	 * Computes days left as the maximum password age in days minus the value
	 * PasswordAgeUtil.getNoOfDays derives from pwdLastSet. It stays 0 when p is empty, pwdLastSet
	 * is 0, the maximum age is 0, or anything fails. Example: a 90-day maximum and a derived 100
	 * give -10.
	 */
	public static Long getPwdExpireDays(String loginName,String domainName,Properties p){
		Long days = 0L;	
		try 
		{	
			if(!p.isEmpty()) 
			{

				String resPSO =(String) p.get("msDS-ResultantPSO");
				ArrayList pso =null;

				// A resultant PSO is passed as a one-element list; null is passed when the account
				// has none.
				if(resPSO != null)
                {
					pso = new ArrayList();
					pso.add(resPSO);
	            }

	            String pwdLSStr = (String)p.get("pwdLastSet");
	            Long pwdLastSet = (!pwdLSStr.equals("0"))?PasswordAgeUtil.getNoOfDays(Long.parseLong(pwdLSStr)):0L;

	            // The policy value is treated as milliseconds; dividing by 86,400,000 gives whole
	            // days, so 7,776,000,000 becomes 90.
	            long maxPwdDays = CustomPolicyUtil.getMaxPwdAge(pso, domainName)/(3600000*24);
				if(maxPwdDays !=0 && pwdLastSet !=0) {
	            	days = maxPwdDays - pwdLastSet;
	            }

	            logger.log(Level.INFO,"pwdLastSet = "+pwdLastSet+". maxPwdDays = "+maxPwdDays+". Soon-to-Expire in  = "+days);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getPwdExpireDays",e);
		}
		return days;
	}	

	/**
	 * Looks up the SID and asks ADHandler whether the password-never-expires setting applies. A
	 * null SID throws an ADSSPException whose key depends on whether the domain's servers respond;
	 * that and every other failure is caught, so false means either "expires" or "could not tell".
	 */
	public static Boolean isUserPwdNeverExpire(String domainName, String loginName)	{
		Boolean isPwdNevExp = false;
		try {
				String sid = getSID(domainName, loginName);
				if(sid == null) 
				{
					String errMsg = (!ADHandler.CheckServerStatus(domainName, new Long(1)))?"adssp.error.native.domainutil.servers_not_operational":"adssp.reset_unlock.accounts.rp_ua.error_incomplete_data";
					throw new ADSSPException(errMsg);
				}
				isPwdNevExp = ADHandler.checkPasswordNeverExpires(domainName, 1L,sid);				
				logger.log(Level.INFO,"isUserPwdNeverExpire - isPwdNevExp is :: "+isPwdNevExp);				 				 
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Exception in isUserPwdNeverExpire",e);
		}
		return isPwdNevExp;
	}
	
	/**
	 * Decides expiry from the raw pwdLastSet string in p. A value of 0 counts as expired at once;
	 * otherwise the domain controller's current time is compared with pwdLastSet plus the maximum
	 * age from the resultant PSO, or from the domain policy when there is none. Any failure, such
	 * as an absent pwdLastSet, gives false.
	 */
	public static Boolean isUserPwdExpired(String domainName, Long loginId,Properties p)	{
		Boolean isPwdExpired = false;
		try {
			Long pwdLastSetAD = Long.valueOf((String) p.get("pwdLastSet"));
			logger.log(Level.INFO,"isUserPwdExpired - pwdLastSetAD is :: "+pwdLastSetAD);				
			if (pwdLastSetAD.equals(0L)) 
			{
				isPwdExpired = true;
			}
			else {
				Long currentDCTime = ADHandler.getDcCurrentTime(domainName, loginId);
				logger.log(Level.INFO,"isUserPwdExpired - currentDCTime is :: "+currentDCTime);
				String resultantPSO = (String) p.get("msDS-ResultantPSO");
				if (resultantPSO != null && !"".equalsIgnoreCase(resultantPSO)) 
				{				
					Long maxPwdAgeTime = DomainHandler.getPSOProp(domainName, resultantPSO, "MAX_PWD_AGE");
					// The PSO value is negated before use; a stored Long.MIN_VALUE stays
					// Long.MIN_VALUE after negation and is then treated as no limit.
					maxPwdAgeTime = -1 * maxPwdAgeTime;
					logger.log(Level.INFO,"isUserPwdExpired From PSO - currentDCTime :: "+currentDCTime+" maxPwdAgeTime::"+maxPwdAgeTime);
					if (maxPwdAgeTime != Long.MIN_VALUE && (pwdLastSetAD + maxPwdAgeTime) <= currentDCTime) 
					{
						isPwdExpired = true;
					}
				}
				else {
					JSONObject policy = DomainHandler.getPolicies(domainName, 1L);
					Long maxPwdAgeTime = Long.parseLong(policy.optString("maxPwdAge"));
					// maxPwdAge is in days and becomes 100-nanosecond ticks: one day is 86,400,000
					// ms times 10,000, that is 864,000,000,000. Example: 42 days gives
					// 36,288,000,000,000; 0 days means no expiry.
					maxPwdAgeTime = maxPwdAgeTime * 24 * 60 * 60 * 1000 * 10000;
					logger.log(Level.INFO,"isUserPwdExpired From Default domain policy - currentDCTime :: "+currentDCTime+" maxPwdAgeTime::"+maxPwdAgeTime);
					if (maxPwdAgeTime != 0 && (pwdLastSetAD + maxPwdAgeTime) <= currentDCTime) 
					{
						isPwdExpired = true;
					}
				}
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Exception in isUserPwdExpired",e);
		}
		return isPwdExpired;
	}	
	
	/**
	 * Tells whether lockoutTime still falls inside the lockout window. An absent, empty or 0
	 * lockoutTime means not locked. Parse and lookup failures are not caught here and reach the
	 * caller. Example: lockoutTime 1,000, duration 500 and controller time 1,200 is locked; at
	 * 1,500 it is not.
	 */
	public static boolean getLockoutStatus(String domainName, Long loginId, Properties valuesList) 
	{
		String lockOutTimeS = (String) valuesList.get("lockoutTime");
		Long userLockOutTime = (lockOutTimeS==null || "".equalsIgnoreCase(lockOutTimeS)) ? 0 : Long.parseLong(lockOutTimeS);
		if (userLockOutTime != 0L) 
		{
			Long currentDCTime = ADHandler.getDcCurrentTime(domainName, loginId);
			logger.log(Level.INFO,"getLockoutStatus - currentDCTime is :: "+currentDCTime);
			String resultantPSO = (String) valuesList.get("msDS-ResultantPSO");
			if(resultantPSO!=null && !"".equalsIgnoreCase(resultantPSO)) 
			{
				// The PSO is matched by distinguished name without case; if none matches or it has
				// no duration, the duration stays 0, the window is empty and the account reads as
				// not locked.
				Long psoLockOutDuration = 0L;
				ArrayList psoList = DomainHandler.getPSObjects(domainName);
				if (psoList != null && psoList.size() > 0) {
					for (int ii = 0; ii < psoList.size(); ii++) 
					{
						Properties p = (Properties) psoList.get(ii);
						String resultantDomainPSO = (String) p.get("PSO_DIS_NAME");
						if (resultantDomainPSO.equalsIgnoreCase(resultantPSO)) 
						{
							String lockOutDurationStr = (String) p.get("LOCK_OUT_DURATION");
							if (lockOutDurationStr != null) 
							{
								psoLockOutDuration = Long.parseLong(lockOutDurationStr);
								psoLockOutDuration = psoLockOutDuration * -1;				
								break;
							}
						}
					}
				}
				logger.log(Level.INFO,"getLockoutStatus From PSO - currentTime :: "+currentDCTime+" userLockOutTime::"+userLockOutTime+" psoLockOutDuration::"+psoLockOutDuration);
                // A duration that negates to Long.MIN_VALUE counts as locked regardless of time.
                if (psoLockOutDuration == (long) Long.MIN_VALUE || (currentDCTime >= userLockOutTime && currentDCTime < (userLockOutTime + psoLockOutDuration))) 
				{					
                	return true;
				}
			}
			else 
			{
				// For the domain policy, -1 means not locked, 0 means locked regardless of time,
				// and any other value defines the window.
				Long domPolicyLockDuration = -1L;
				domPolicyLockDuration = Long.parseLong(DomainHandler.getPolicyProp(domainName, loginId, "lockoutDuration"));
				logger.log(Level.INFO,"getLockoutStatus From Default domain policy - currentTime :: "+currentDCTime+" userLockOutTime::"+userLockOutTime+" domPolicyLockDuration::"+domPolicyLockDuration);
				if (domPolicyLockDuration != -1 && (domPolicyLockDuration == 0 || (currentDCTime >= userLockOutTime && currentDCTime < (userLockOutTime + domPolicyLockDuration)))) 
				{					
					return true;
				}
			}
		}
		return false;
    }

    /**
     * Reads lockoutTime and msDS-ResultantPSO for the DN straight from the directory and applies
     * getLockoutStatus; no lockoutTime value means not locked, and an absent PSO becomes an empty
     * string so the domain policy is used. Both the read and the check use id 1L.
     */
    public static boolean isUserLockedOut(String domainName, Long loginId, String userDN) throws Exception {
		boolean lockedOut = false;
		ArrayList attributeList = new ArrayList();
        attributeList.add("lockoutTime");
        attributeList.add("msDS-ResultantPSO");
        Properties prop = ADHandler.getObjectProperties(domainName, 1L, userDN, attributeList);
		ArrayList lockoutTimelist = (ArrayList)prop.get("lockoutTime");
		ArrayList psoList = (ArrayList)prop.get("msDS-ResultantPSO");
		Properties userProp = new Properties();
		if(lockoutTimelist == null || lockoutTimelist.size() == 0) 
		{
			return lockedOut;
			}
		userProp.put("lockoutTime", lockoutTimelist.get(0));
		userProp.put("msDS-ResultantPSO", psoList==null||psoList.size()==0?"":psoList.get(0));
		lockedOut = UserUtil.getLockoutStatus(domainName, 1L, userProp);
		return lockedOut;
	}

	/***
	A user needs to satisfy the following conditions
	 * 1. &&  The User account should not be locked out
	 * 2. &&  User account has not expired
	 * 3. &&  User account is not disabled
	 * 4. &&  User is logged in during the permitted logon hours
	 * @param requestObject attrib details from client
	 * @param responseObject attrib details which must be returned to client
	 * @param p attrib values from AD
	 * @return status whether the user is authorized to login.
	 */
    public static Boolean isUserAccountActive(JSONObject requestObject, JSONObject responseObject, Properties p) {
		// Checks run in a fixed order and each failure writes login_status: lockout first, then
		// the first of expiry, disabled and restricted logon hours. A later check overwrites the
		// lockout message, so a locked and expired account reports expired. p holds single string
		// values, not lists.
		Boolean ret = true;
		try 
		{
			Long accExpTime = (p.get("accountExpires")!=null) ? Long.parseLong((String)p.get("accountExpires")):0L;
			Long uAC = (p.get("userAccountControl")!=null) ? (Long.parseLong((String)p.get("userAccountControl")) & 0x2):0L;
			Long pwdLastSet = (p.get("pwdLastSet")!=null) ? Long.parseLong((String)p.get("pwdLastSet")):0L;
			// Expiry is tested against the file time of getDateInMillis(now, -1) rather than the
			// current time.
			Long previousDay = TimeZoneUtil.getDateInMillis(new Date(System.currentTimeMillis()),-1);
			Long curTime = CommonUtil.getFileTimeFromSystemTime(previousDay);
			if (UserUtil.getLockoutStatus(requestObject.optString("DOMAIN_NAME"), 1L, p)) {
				logger.log(Level.INFO,"User account locked out");
				responseObject.put("login_status", "adssp.login.common.error.acc_has_locked");
				ret = false;
			} 
			// Only one of expired, disabled or restricted is reported; logon hours are checked
			// only when the account is neither expired nor disabled, pwdLastSet is not 0, and
			// logonHours is present.
			if (accExpTime != 0 && accExpTime != Long.MAX_VALUE && accExpTime <= curTime) 
            {
				logger.log(Level.INFO,"Account Expired - accExpTime : "+accExpTime+" : current time : "+curTime);
				responseObject.put("login_status", "adssp.login.common.error.acc_has_expired");
				ret = false;
			}		
			else if (uAC == 0x2) 
			{
				logger.log(Level.INFO,"Account Expired - uAC : "+uAC);
				responseObject.put("login_status", "adssp.login.common.error.acc_has_disabled");
				ret = false;
			}	
			else if (pwdLastSet != 0 && p.get("logonHours") != null && !UserUtil.isUserLogonPermitted(p)) 
			{
				logger.log(Level.INFO,"The user account is restricted");
				responseObject.put("login_status", "adssp.login.common.error.acc_has_restricted");
				ret = false;
			}	
			
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in isUserAccountActive",e);
		} 
		return ret;
	}

	/**
	 * Reports whether the user reached the policy's reset or unlock limit within the configured
	 * number of days. Bit 0x2 of PREVENT_RU enables the reset limit and 0x4 the unlock limit; any
	 * other auditType, a cleared bit, or a zero limit or day count gives false.
	 */
	public static boolean isPSSLimitExceeded(String samAccountName, String domain, String auditType, Long policyId) 
	{
		long endtime,startime,preventRpUaLimit;
		endtime = startime = preventRpUaLimit = 0;
		int preventRpUaDays,preventRpUa;
		preventRpUaDays = preventRpUa = 0; 
		boolean ret = false;
        try 
		{
            Calendar cal = Calendar.getInstance();
			Criteria crit = new Criteria(Column.getColumn("SSPBlocking", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            DataObject d = DataAccess.get("SSPBlocking", crit);
            if (!d.isEmpty()) 
			{
                Row r = d.getRow("SSPBlocking");
				preventRpUa = Integer.parseInt(r.get("PREVENT_RU").toString());
				if(auditType.equals("reset") && ((preventRpUa & 0x2) == 0x2)) {
					preventRpUaLimit = Long.parseLong(r.get("PREVENT_RP_LIMIT").toString());
					preventRpUaDays = Integer.parseInt(r.get("PREVENT_RP_DAYS").toString());
				} else if(auditType.equals("unlock") && ((preventRpUa & 0x4) == 0x4)) {
					preventRpUaLimit = Long.parseLong(r.get("PREVENT_UA_LIMIT").toString());
					preventRpUaDays =Integer.parseInt(r.get("PREVENT_UA_DAYS").toString());
				} 
				if(preventRpUaLimit > 0 && preventRpUaDays > 0)
                {
					endtime =cal.getTimeInMillis();
                    // The window starts at midnight preventRpUaDays - 1 days back and ends now, so
                    // today counts as one day. Example: 3 days on a Thursday afternoon counts from
                    // Tuesday 00:00.
                    cal.add(Calendar.DATE, -preventRpUaDays+1);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    startime =cal.getTimeInMillis();
                    // getUserId adds the account to AaaLogin if it is not there yet.
                    Long userId = getUserId(samAccountName, domain);
                    Map countQueryMap = new HashMap();
                    countQueryMap.put("domain",domain);
                    countQueryMap.put("startTime",startime);
                    countQueryMap.put("endTime",endtime);
                    countQueryMap.put("userId",userId);
                    new QueryGeneratorFactory();
                    AuditQueryGenerator cntObj = QueryGeneratorFactory.getInstance();
                    long cnt = cntObj.getResetUnlockCount(countQueryMap,auditType);
                    // The limit is reached when the audited count equals it, not only when it
                    // exceeds it.
                    if(cnt >= preventRpUaLimit)
						ret = true ;
                }
            }
        } catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in isPSSLimitExceeded",e);
        }
		return ret;
	} 
	
    /**
     * Runs the query from getSQForUsersList and turns each row into Properties keyed by the
     * selected column names, with "-" for null values. Failures are logged and the rows read so
     * far returned; the connection and data set are closed in every case.
     */
    public static ArrayList getUsersList(Hashtable queryData) 
	{
        ArrayList list = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try 
		{
            SelectQuery sq = UserUtil.getSQForUsersList(queryData);
            RelationalAPI relApi = RelationalAPI.getInstance();
            connection = relApi.getConnection();
            dataSet = relApi.executeQuery(sq, connection);
            while (dataSet.next()) 
			{
                String columns[] = (String[])queryData.get("SELECT_COLUMNS");
                if(columns == null) {
					columns = usersListProp;
                }                
                Properties p = new Properties();
                for (String str : columns) 
				{
					String val=null;
					val = dataSet.getString(str);
					if(val==null) {
						val = "-";						
					}	                        
                    p.put(str,val);
                }
                list.add(p);
            }
        }
        catch (Exception e) 
		{
            logger.log(Level.SEVERE,"Exception in getUsersList",e);
        }
        finally 
		{
			DBUtil.closeQuietly(connection, dataSet);
        }
        return list;
    }

    /**
     * Builds the user-list query on the domain's user table from the entries in queryData: search
     * text, OU and group filters, count mode, distinct column, selected columns, sort and range.
     * Accounts with a StaleAccountUsers row are excluded. If building fails part way, the query
     * built so far is returned.
     */
    public static SelectQuery getSQForUsersList(Hashtable queryData) 
	{
		String userTable = DomainUtil.getDomainUserTableName((String) queryData.get("DOMAIN_NAME"));
        SelectQuery sq = new SelectQueryImpl(Table.getTable(userTable));
        try 
		{
			// With this left join, the criteria that the stale table's OBJECT_GUID equals null
			// keeps only users that have no stale-account row.
			Join join = new Join(Table.getTable(userTable), Table.getTable("StaleAccountUsers"), new String[] {"OBJECT_GUID"}, new String[] {"OBJECT_GUID"}, Join.LEFT_JOIN);
			sq.addJoin(join);
	
			// Group membership rows are left-joined here so the group filter below can test a
			// user's groups.
			Join grpJoin = new Join(Table.getTable(userTable), Table.getTable("ADSMGroupMembers") , new String[] {"OBJECT_GUID"} , new String[] {"GROUP_MEMBER_OBJECTGUID"} , Join.LEFT_JOIN);
			sq.addJoin(grpJoin);

			Criteria criteria = new Criteria(Column.getColumn("StaleAccountUsers", "OBJECT_GUID"), null, QueryConstants.EQUAL);

			String searchString = QueryUtil.mickeyCriteriaEscape((String) queryData.get("SEARCH_STRING"));
			Boolean isColumnWiseSearchString = (Boolean) queryData.get("IS_COLUMN_SEARCH");
		
			if (searchString != null && !"".equals(searchString)) {
				// Column-wise search: SEARCH_STRING is JSON mapping column names to text, and each
				// listed column present with non-empty text must contain its text, ANDed. Example:
				// {"SAM_ACCOUNT_NAME":"ab"} matches users whose account name contains ab. The raw
				// string is parsed and each value escaped on its own.
				if (isColumnWiseSearchString != null && isColumnWiseSearchString) {
					JSONObject searchData = new JSONObject((String) queryData.get("SEARCH_STRING"));
					String searchColumns[] = (queryData.get("SEARCH_COLUMNS") == null) ? new String[] {"SAM_ACCOUNT_NAME"} : (String[]) queryData.get("SEARCH_COLUMNS");
					Criteria searchCrit = null;
					for (String columnName : searchColumns) {
						if (searchData.has(columnName) && searchData.optString(columnName).length() > 0) {
							Criteria crit = new Criteria(Column.getColumn(userTable, columnName), QueryUtil.mickeyCriteriaEscape(searchData.optString(columnName)), QueryConstants.CONTAINS, false);
							searchCrit = searchCrit == null ? crit : searchCrit.and(crit);
						}
					}
					criteria = criteria.and(searchCrit);
				} else {
					// Plain search: the escaped text may appear in any listed column, ORed;
					// SAM_ACCOUNT_NAME is the only column by default.
					String searchColumns[] = (queryData.get("SEARCH_COLUMNS") == null) ? new String[] {"SAM_ACCOUNT_NAME"} : (String[]) queryData.get("SEARCH_COLUMNS");
					Criteria searchCrit = null;
					for (String columnName : searchColumns) {
						Criteria crit = new Criteria(Column.getColumn(userTable, columnName), searchString, QueryConstants.CONTAINS, false);
						searchCrit = searchCrit == null ? crit : searchCrit.or(crit);
					}
					criteria = criteria.and(searchCrit);
				}
			}
			
			ArrayList ouList = (ArrayList) queryData.get("OU_LIST");
			// OU DNs from OU_LIST and those resolved from OU_GUID_LIST are merged in a set, so
			// duplicates are searched once.
			Set<String> ouDNSet = new HashSet<String>();
			if(ouList != null && !ouList.isEmpty()) {
				ouDNSet.addAll(ouList);
			}
			
			Criteria containerCrit = null;			
			ArrayList ouGuidList = (ArrayList) queryData.get("OU_GUID_LIST");
			if(ouGuidList != null && !ouGuidList.isEmpty()) {
        		Criteria ouGuidCrit = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), ouGuidList.toArray() , QueryConstants.IN , false);
				DataObject ouObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADSMOUDetails", ouGuidCrit);
				if(!ouObj.isEmpty())
				{
					Iterator ouItr = ouObj.getRows("ADSMOUDetails");
					while(ouItr.hasNext())
					{
						Row ouRow = (Row)ouItr.next();
						ouDNSet.add((String)ouRow.get("DISTINGUISHED_NAME"));
					}
				}
			}			
			if(ouDNSet != null && !ouDNSet.isEmpty()) {
				// The set passes through OUUtil.getParentOUs, and a user matches when DN_STRING
				// ends with any resulting DN, so accounts in nested OUs below it match too.
				// Example: ou=a,dc=x matches cn=u,ou=b,ou=a,dc=x.
				ouList = OUUtil.getParentOUs(new ArrayList(ouDNSet));
				Criteria ouCrit = null;
				for(int i = 0 ; i <ouList.size() ; i++ )
				{
		    			String ouDN = (String) ouList.get(i);
					Criteria crite = new Criteria(Column.getColumn(userTable, "DN_STRING"), QueryUtil.mickeyCriteriaEscape(ouDN), QueryConstants.ENDS_WITH,false );
					ouCrit = ouCrit == null ? crite : ouCrit.or(crite);
				}
				containerCrit = ouCrit;
			}
			
			String groupTable = DomainUtil.getDomainGroupTableName((String) queryData.get("DOMAIN_NAME"));
			ArrayList grpList = (ArrayList) queryData.get("GROUP_GUID_LIST");
			// Group GUIDs are first narrowed to those present in the domain's group table; if none
			// remain the list is empty and no group condition is added.
			if(grpList != null && !grpList.isEmpty()) {
				DataObject obj = DataAccess.get(groupTable, new Criteria( Column.getColumn(groupTable, "OBJECT_GUID"),grpList.toArray(),QueryConstants.IN,false));
				grpList = new ArrayList();
				if(!obj.isEmpty())
				{
					Iterator it = obj.getRows(groupTable);
					while(it.hasNext())
					{
						Row r = (Row)it.next();
						grpList.add(r.get("OBJECT_GUID"));
					}
				}
			}
			// A user matches a group through a membership row or through its primary group id
			// joined below; the OU and group conditions are ORed, so belonging to any selected OU
			// or group is enough.
			if(grpList != null && !grpList.isEmpty()) {
        		Criteria grpCrit = new Criteria(Column.getColumn("ADSMGroupMembers", "OBJECT_GUID"), grpList.toArray() , QueryConstants.IN , false);
				containerCrit = (containerCrit == null) ? grpCrit : containerCrit.or(grpCrit);

				Criteria grpTableCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"), grpList.toArray() , QueryConstants.IN , false);		                        
				grpTableCrit = grpTableCrit.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME") , (String) queryData.get("DOMAIN_NAME"), QueryConstants.EQUAL, false));				
				containerCrit = (containerCrit==null)?grpTableCrit:containerCrit.or(grpTableCrit);
                        
				// primary group RID: the part of the group SID after its last '-'
				Column col = Column.createFunction("REVERSE", new Object[] { Column.createFunction("SUBSTRING", new Object[] { Column.createFunction("REVERSE", new Object[] { Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING") }), new Integer(0), Column.createFunction("CHARINDEX", new Object[] { "-", Column.createFunction("REVERSE", new Object[] { Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING") }) }) }) });
				col.setType(-15);
				Join grpTableJoin = new Join(Table.getTable(userTable), Table.getTable("ADSMGroupGeneralDetails"), new Criteria(Column.getColumn(userTable, "PRIMARY_GROUP_ID"), col, QueryConstants.EQUAL), Join.LEFT_JOIN);
				sq.addJoin(grpTableJoin);				
			}
			criteria = criteria.and(containerCrit);
			
			sq.setCriteria(criteria);
	
			// The count query selects only the distinct account-name count and returns before
			// sorting and paging are added, which getUsersCount relies on.
			if (queryData.get("IS_COUNT_QUERY") != null && (Boolean) queryData.get("IS_COUNT_QUERY")) {
				sq.addSelectColumn(Column.getColumn(userTable, "SAM_ACCOUNT_NAME").distinct().count());
				return sq;
			}
			
			// DISTINCT_COLUMN selects that column under its own name as alias; the default columns
			// are still added below, so distinctness covers all selected columns.
			if (queryData.get("DISTINCT_COLUMN") != null) {
				String colName = queryData.get("DISTINCT_COLUMN").toString();
				sq.addSelectColumn(Column.getColumn(userTable, colName,colName));
				sq.setDistinct(true);
			} else {
				if (!sq.getSelectColumns().contains(Column.getColumn(userTable, "SAM_ACCOUNT_NAME"))) {
					sq.addSelectColumn(Column.getColumn(userTable, "SAM_ACCOUNT_NAME"));
				}
				sq.setDistinct(true);
			}

			String columns[] = (String[]) queryData.get("SELECT_COLUMNS");
			if(columns == null) {
				columns = usersListProp;
			}
			
			// Columns already selected are skipped so none is selected twice.
			for (int i = 0; i < columns.length; i++) {
				if (!sq.getSelectColumns().contains(Column.getColumn(userTable, columns[i]))) {
					sq.addSelectColumn(Column.getColumn(userTable, columns[i]));
				}
			}
			String sortColumnName = (String) queryData.get("SORT_COLUMN");
			Boolean ascending = (Boolean) queryData.get("ASCENDING");
			if (sortColumnName == null) {
				sortColumnName = "SAM_ACCOUNT_NAME";
			}
	
			if (ascending == null) {
				ascending = true;
			}
			sq.addSortColumn(new SortColumn(userTable, sortColumnName, ascending));
	
			// Paging is applied only when START_INDEX is given; NUM_OF_OBJECTS defaults to 0.
			int startIndex = (queryData.get("START_INDEX") != null) ? (Integer) queryData.get("START_INDEX") : -1;
			int numOfObjects = (queryData.get("NUM_OF_OBJECTS") != null) ? (Integer) queryData.get("NUM_OF_OBJECTS") : 0;
			if (startIndex != -1)
				sq.setRange(new Range(startIndex, numOfObjects));
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getSQForUsersList",e);
		}
        return sq;
    }	
    
    /**
     * For each action id, in order, copies every ATTRIB_TABLE row with that MODIFY_ID into a
     * Hashtable holding the UserMgmtUtil.attributeProp columns. Null values are skipped because
     * Hashtable rejects null. A failure returns the tables built so far.
     */
    public static ArrayList<Hashtable> getAttributeDetailsForActionIds(ArrayList<Long> actionList)
	{
		ArrayList<Hashtable> attrList = new ArrayList<Hashtable>();
		try
		{
			for(Long actionId : actionList)
			{
				Criteria criteria = new Criteria(new Column(ATTRIB_TABLE, "MODIFY_ID"), actionId, QueryConstants.EQUAL);
				DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(ATTRIB_TABLE, criteria);
				Iterator iterator= dataObject.getRows(ATTRIB_TABLE,criteria);
				while(iterator.hasNext())
				{
					Row row = (Row)iterator.next();
					Hashtable attributesdetailsTable = new Hashtable();
					for(String string : UserMgmtUtil.attributeProp)
					{
						Object object = row.get(string);
						if(object!=null)
						{
							attributesdetailsTable.put(string, object);
						}
					}
					attrList.add(attributesdetailsTable);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getAttributeDetailsForActionIds",e);
		}
		return attrList;
	}
    
    /**
     * Sets IS_COUNT_QUERY in the caller's table, so reusing that table for a list query afterwards
     * still produces a count query. The value comes from the last row read, expected to be the
     * only one; 0 on failure.
     */
    public static Integer getUsersCount(Hashtable queryData) 
	{
        Integer count = 0;
        Connection connection = null;
        DataSet dataSet = null;
		try 
		{
			DomainUtil.getDomainUserTableName((String) queryData.get("DOMAIN_NAME"));
			queryData.put("IS_COUNT_QUERY", true);
            SelectQuery sq = UserUtil.getSQForUsersList(queryData);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                count = (Integer) dataSet.getValue(1);
            }
        }
        catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Exception in getUsersCount",e);
        }
        finally 
		{
			DBUtil.closeQuietly(connection, dataSet);
        }
        return count;
    }

    /**
     * Runs a caller-built count query and returns column 1 of the last row, or 0 when there is no
     * row or the query fails.
     */
    public static Integer getUsersCount(SelectQuery sq) 
	{
        Integer count = 0;
        Connection connection = null;
        DataSet dataSet = null;
		try 
		{
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                count = (Integer) dataSet.getValue(1);
            }
        }
        catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Exception in getUsersCount",e);
        }
        finally 
		{
			DBUtil.closeQuietly(connection, dataSet);
        }
        return count;
    }

     /**
      * Finds the users whose manager attribute equals managerDN. hideDisabledUsers must not be
      * null; 1 adds a clause excluding accounts whose userAccountControl has bit 2 set, the bit
      * isUserAccountDisabled tests. With domainVsOus each OU is searched as its own base and the
      * results concatenated.
      */
     public static ArrayList getDirectReports(String domainName, String[] props, String managerDN, ArrayList<String> domainVsOus, Long hideDisabledUsers) throws Exception {
        List list = new ArrayList();
        try 
		{
			String searchString="(&(objectcategory=person)(objectClass=user)";
			
			if (hideDisabledUsers.equals(1L)) {
				searchString = searchString + "(!(userAccountControl:1.2.840.113556.1.4.803:=2))";
            }
			// The manager DN is escaped because it is inserted as a filter value.
			searchString = searchString + "(!(sAMAccountType=805306370))(manager="+StringUtil.ldapEscape(managerDN)+"))";
			
			if (domainVsOus != null) {
				for (String domainVsOu : domainVsOus) {
					list.addAll(executeADQuery(domainName, props, searchString, domainVsOu));
                }
            }
			else {
				list = executeADQuery(domainName, props, searchString);
            }
        } 
		catch (Exception e) 
		{
			// Failures are logged, not rethrown, so a caller gets whatever was collected before
			// the error, possibly from only some OUs.
			if(e instanceof com.calvodex.adssp.server.exception.NativeException) {
				logger.log(Level.INFO,"some user data will be missing due to dc problems");
			}
			logger.log(Level.SEVERE,"Exception in getDirectReports",e);
        }

        return (ArrayList) list;
    }

    /**
     * Searches from the domain's default naming context.
     */
    public static ArrayList executeADQuery(String domainName,String props[],String searchQuery) throws Exception {
        return executeADQuery(domainName,props,searchQuery,DomainHandler.getDefaultNamingContext(domainName),false);
    }

    /**
     * Treats results as users, so stale accounts are filtered out.
     */
    public static ArrayList executeADQuery(String domainName,String props[],String searchQuery,String ouDN) throws Exception {
        return executeADQuery(domainName,props,searchQuery,ouDN,false);
    }
    
    /**
     * Runs a directory search from ouDN and returns the entries. Both NativeException types reach
     * the caller as the adssp NativeException, the directory one rebuilt with its severity, code,
     * message and key; other failures are logged and give an empty list. Unless isContact is true,
     * stale accounts are removed by objectGUID, so such searches need objectGUID among props for
     * the filtering to cover every entry.
     */
    public static ArrayList executeADQuery(String domainName,String props[],String searchQuery,String ouDN,Boolean isContact) throws Exception {
        ArrayList list = new ArrayList();
		try
		{
			ArrayList attributeList = new ArrayList();
			for(int i=0; i<props.length; i++)
			{
				attributeList.add(props[i]);
			}
			Properties domainDetails = DomainHandler.getConfiguredValues(domainName, Long.valueOf(1));
			try
			{
				list = ADHandler.getObjectsWithOutListener(domainDetails, ouDN, attributeList, searchQuery );
			}
			catch(com.calvodex.adssp.server.exception.NativeException ne)
            {
            		logger.log(Level.SEVERE,"Exception in executeADQuery",ne);
                throw ne;
            }
            catch(NativeException ne)
			{
            		logger.log(Level.SEVERE,"Exception in executeADQuery",ne);
                throw new com.calvodex.adssp.server.exception.NativeException(ne.getExceptionSeverity(), ne.getExceptionCode(), ne.getExceptionMsg(), ne.getExceptionKey());
            }
	    	catch(Exception e)
		    {
		    		logger.log(Level.SEVERE,"Exception in executeADQuery",e);
		    }
		}
		catch(Exception e)
		{
			// The adssp NativeException thrown inside, including the rebuilt one, lands here and
			// is rethrown.
			if(e instanceof com.calvodex.adssp.server.exception.NativeException) {
				throw e;
			}
			logger.log(Level.SEVERE,"Exception in executeADQuery",e);
		}
        return isContact?list:removeRestrictedUsers(list,domainName);
    }

    /**
     * Removes, in place, each entry whose first objectGUID value is in the domain's stale-user
     * list, and returns the same list object. An entry without objectGUID throws; the catch then
     * stops filtering and the remaining entries stay.
     */
    public static ArrayList removeRestrictedUsers(ArrayList list,String domainName) 
    {
        try 
		{
			String sidTableName = DomainUtil.getDomainUserTableName(domainName);
            String[] staleUsers = EnrollUtil.getStaleUsers(sidTableName);
			ArrayList staleUsersList = new ArrayList(Arrays.asList(staleUsers));	
			for(int i = 0 ; i < list.size() ; i++ ) {
	            Properties p = (Properties) list.get(i);
				String guid = (String)((ArrayList)p.get("objectGUID")).get(0);
				if(staleUsersList.contains(guid)) {
					// After a removal the next entry shifts into index i, so i is stepped back to
					// check it. Example: for A, B, C with B stale, C moves to index 1 and is
					// checked next.
					list.remove(i);
					i--;
				}
            }
        } 
		catch (Exception e) 
        {
				logger.log(Level.SEVERE,"Exception in removeRestrictedUsers",e);
        }
        return list;
    }

    /**
     * Finds users that have at least one directReports value, searching from ouDN or, when ouDN is
     * null, the default naming context. Directory NativeExceptions are rethrown; other failures
     * return an empty list.
     */
    public static ArrayList getManagers(String domainName,String[] props,String ouDN,Long hideDisabledUsers) throws Exception
    {
        ArrayList list = new ArrayList();
        try 
		{
			String searchString="(&(objectcategory=person)(objectClass=user)";
			if(hideDisabledUsers.equals(1L)) {
				searchString = searchString + "(!(userAccountControl:1.2.840.113556.1.4.803:=2))";
			}
			searchString = searchString+ "(!(sAMAccountType=805306370))(directReports=*))";
			list = ouDN==null?executeADQuery(domainName,props,searchString):executeADQuery(domainName,props,searchString,ouDN);
        } 
		catch (Exception e) 
        {
			if(e instanceof com.calvodex.adssp.server.exception.NativeException) {
				throw e;
			}
			logger.log(Level.SEVERE,"Exception in getManagers",e);
	    }
        return list;
    }

    /**
     * Finds users with no manager; managerAlone true keeps those that have direct reports, false
     * those without. Example: false yields the clause (!directReports=*).
     */
    public static ArrayList getUnManagedUsers(String domainName,String[] props,Boolean managerAlone,String ouDN,Long hideDisabledUsers) throws Exception
    {
        ArrayList list = new ArrayList();
        try 
		{
			String searchString="(&(objectcategory=person)(objectClass=user)";
			if(hideDisabledUsers.equals(1L)) {
				searchString = searchString + "(!(userAccountControl:1.2.840.113556.1.4.803:=2))";
			}
            searchString = searchString+ "(!(sAMAccountType=805306370))(!manager=*)("+(managerAlone?"":"!")+"directReports=*))";
            list = ouDN==null?executeADQuery(domainName,props,searchString):executeADQuery(domainName,props,searchString,ouDN);
        } 
		catch (Exception e) 
        {
			if(e instanceof com.calvodex.adssp.server.exception.NativeException) {
				throw e;
			}
			logger.log(Level.SEVERE,"Exception in getUnManagedUsers",e);
        }
        return list;
    }
	

	public static Properties getUserAttValues(String domainName,String[] props,String searchString) throws Exception{
		return getUserAttValues(domainName,props,searchString,null);
	}
	
	/**
	 * Wraps the caller's filter fragment in a user and person AND filter and returns the first
	 * entry's attributes as full value lists. The fragment is inserted as given, so its values
	 * must already be escaped. With domainVsOus the first entry comes from the first OU that
	 * returned any.
	 */
	public static Properties getUserAttValues(String domainName,String[] props,String searchString,ArrayList<String> domainVsOus) throws Exception {
        Properties ret= new Properties();
		try
		{
            searchString = "(&(objectcategory=person)(objectClass=user)"+searchString+")";
            List list = new ArrayList();
			if (domainVsOus != null) {
				for (String domainVsOu : domainVsOus) {
					list.addAll(executeADQuery(domainName, props, searchString, domainVsOu));
                }
			}
			else {
				list = executeADQuery(domainName, props, searchString);
			}
			if(list.size()>0)
            {
                Properties p = (Properties)list.get(0);
                for(int i=0; i<props.length; i++)
                {
                     ArrayList values = (ArrayList)p.get(props[i]);
                     if(values!=null && values.size()>0)
                     {
                    	 ret.put(props[i], values);
                     }
                }
            }
        }
		catch(Exception e)
	    {	
			if(e instanceof com.calvodex.adssp.server.exception.NativeException) {
				throw e;
			}
	    	logger.log(Level.SEVERE,"Exception in getUserAttValues",e);
	    }
	    return ret;
	}
	
	/**
	 * Searches each domain of the forest, found from the configured domain's
	 * ROOT_DOMAIN_NAMING_CONTEXT, for an object whose distinguishedName equals userDN, stopping at
	 * the first domain that returns anything. The result holds value lists plus domainName, the
	 * domain where the search stopped; it is empty when no domain returned anything.
	 */
	public static Properties getUserObjectDetails(String userDN,String domainName,ArrayList attributes)
	{
        Properties userProps = new Properties();
        try
        {
        	Properties domainProperties = DomainHandler.getConfiguredValues(domainName, 1L);
            String rootDomainDN=(String) domainProperties.get("ROOT_DOMAIN_NAMING_CONTEXT");
			ArrayList forestDomains = DomainHandler.getForestDomains(rootDomainDN, 1L);
			for(Iterator iterator=forestDomains.iterator();iterator.hasNext();)
            {
            	Object domainProps=iterator.next();
            	Properties dProps = (Properties) domainProps;
            	String domName = (String)dProps.get("DOMAIN_NAME");

            	Properties domProperties = DomainHandler.getConfiguredValues(domName, 1L);
				userProps=UserUtil.getObjValList(userDN, domProperties, attributes, "distinguishedName");
                if(userProps.size() > 0)
                {
                    userProps.put("domainName",domName);
                    break;
                }
            }
        }
	    catch(Exception e)
	    {
	    	logger.log(Level.SEVERE,"Exception in getUserObjectDetails",e);
	    }
		return userProps;
	}
	
	/**
	 * Looks up the AaaLogin row through ADAuthHandler.getAccountDO; null when no account exists or
	 * the lookup fails.
	 */
	public static Long getLoginId(String userName,String domainName) {
		Long loginId = null;
		try {
			DataObject accountDO = ADAuthHandler.getAccountDO(userName, domainName, "System");
			if((accountDO != null) && (!accountDO.isEmpty()))
			{
				loginId = (Long) accountDO.getFirstRow(AAA_LOGIN).get("LOGIN_ID");
        	}
		}
		catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getLoginId",e);
        }
		return loginId;
	}

	/**
	 * Finds contacts with a manager set. isContact is true because these entries carry only
	 * distinguishedName, so stale-account filtering by objectGUID is skipped.
	 */
	public static ArrayList getContactsWithManagers(String domainName, String ouDN) throws Exception {
        ArrayList list = new ArrayList();
        try 
		{
		String searchString = "(&(objectcategory=person)(objectClass=contact)(manager=*))";
			
			String props[] = {"distinguishedName"};
			list = ouDN==null?executeADQuery(domainName,props,searchString,DomainHandler.getDefaultNamingContext(domainName),true):executeADQuery(domainName,props,searchString,ouDN,true);
        } 
		catch (Exception e) 
        {
			if(e instanceof com.calvodex.adssp.server.exception.NativeException) {
				throw e;
			}
			logger.log(Level.SEVERE,"Exception in getContactsWithManagers",e);
        }
        return list;
	}


    /**
     * Finds disabled user and computer accounts by bit 2 of userAccountControl. isContact is true
     * so the result is not filtered against stale users, which would need objectGUID.
     */
    public static ArrayList getDisabledUsers(String domainName) throws Exception {
        ArrayList list = new ArrayList();
        try {
            String searchString = "(|(&(objectCategory=person)(objectClass=user)(userAccountControl:1.2.840.113556.1.4.803:=2))(&(objectCategory=Computer)(userAccountControl:1.2.840.113556.1.4.803:=2)))";
            String props[] = {"distinguishedName"};
            list = executeADQuery(domainName,props,searchString,DomainHandler.getDefaultNamingContext(domainName),true);
        }
        catch (Exception e) {
            if(e instanceof com.calvodex.adssp.server.exception.NativeException) {
                throw e;
            }
            logger.log(Level.SEVERE,"Exception in getDisabledUsers",e);
        }
        return list;
    }

	/**
	 * False when the user has no row, when the flag is null (the unboxing throws and is caught),
	 * or on any other failure.
	 */
	public static boolean isUserDisclaimerAccepted(Long loginId) {
		boolean isUserDisclaimerAccepted = false;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADMPUsersPersonal",LOGIN_ID),loginId,QueryConstants.EQUAL);
            DataObject o = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPUsersPersonal", crit);
            if(!o.isEmpty())
            {
                Row r = o.getFirstRow("ADMPUsersPersonal");
                isUserDisclaimerAccepted = (boolean)r.get("IS_DISCLAIMER_ACCEPTED");
            }
		}
		catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in isUserDisclaimerAccepted",e);
        }
		return isUserDisclaimerAccepted;
	}

    /**
     * Updates the flag only when the row exists; no row is created otherwise.
     */
    public static void updateUserDislaimerStatus(Long loginId,boolean isDisclaimerAccepted) {
		try {
			Criteria crit = new Criteria(Column.getColumn("ADMPUsersPersonal",LOGIN_ID),loginId,QueryConstants.EQUAL);
			DataObject o = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPUsersPersonal", crit);
			if(!o.isEmpty())
            {	
				Row r = o.getRow("ADMPUsersPersonal");
                r.set("IS_DISCLAIMER_ACCEPTED", isDisclaimerAccepted);
                o.updateRow(r);
            }
			com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().update(o);
		}
		catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in updateUserDislaimerStatus",e);
        }
	}

	/**
	 * Two lookups: the manager DN from the user's GUID, then the manager's mail searched across
	 * the forest; returns the first mail value, or null when there is no manager, no mail, or a
	 * failure.
	 */
	public static String getManagerMailId(String objectGUID,String domainName) {
		try {
			String managerDN = getManagerDN(objectGUID, domainName);

			if(managerDN == null)
			{
				return null;
	        }

			String attrs[] = {"mail"};
			Properties managerProps = getUserObjectDetails(managerDN, domainName,new ArrayList(Arrays.asList(attrs)));
			List managerList = (ArrayList) managerProps.get("mail");

			if(managerList==null)
			{
				return null;
			}

	        return (String)managerList.get(0);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getManagerMailId",e);
		}
		return null;
	}


	/**
	 * Collects the manager's addresses from every configured MAIL attribute in order, keeping
	 * valid addresses once each and logging invalid ones. Example: mail a@x and a second attribute
	 * holding b@x give [a@x, b@x]; with considerSecondaryMails false only [a@x] is returned. An
	 * empty list means no manager, no valid address or a failure.
	 */
	public static ArrayList getManagerMailIds(String objectGUID, String domainName, boolean considerSecondaryMails) {
		ArrayList mailIds = new ArrayList();
		try {

			String managerDN = getManagerDN(objectGUID, domainName);

			if(managerDN == null)
			{
				return mailIds;
	        }

			ArrayList mailAttributes = SecondaryAttributesHandler.getAttributes(domainName, "MAIL");

			Properties managerProps = getUserObjectDetails(managerDN, domainName, mailAttributes);

			for(int i = 0 ; i < mailAttributes.size() ; i++)
	        {
				String attributeKey = (String) mailAttributes.get(i);
				ArrayList attributeValue = (ArrayList) managerProps.get(attributeKey);
				if(attributeValue != null)
	            {
					for(int j = 0 ; j < attributeValue.size() ; j++)
	                {
						String value = (String)attributeValue.get(j);
						if(StringUtil.isValidEmailID(value) && !mailIds.contains(value))
	                    {
							mailIds.add(value);
	                    }
						else if(!StringUtil.isValidEmailID(value))
	                    {
							logger.log(Level.INFO,"Getting Invalid Mail Address for the manager in the attribute: "+attributeKey);
	                    }
	                }
	            }
	        }
			if(considerSecondaryMails || (mailIds.isEmpty()))
	        {
				return mailIds;
	        }
			return new ArrayList(Arrays.asList(mailIds.get(0)));
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getManagerData",e);
		}
		return mailIds;
	}

	/**
	 * Reads manager from the object found by GUID with needDN true, so it comes back as a list,
	 * and returns its first value; null when unset or on failure.
	 */
	public static String getManagerDN(String objectGUID, String domainName) {
		try
		{
			String attrs[] = {"manager","objectGUID"};
			Properties managerProps = getObjectDetails(objectGUID, domainName,new ArrayList(Arrays.asList(attrs)), true);
			List managerList = (ArrayList) managerProps.get("manager");
	        if(managerList==null)
	        {
	                return null;
	        }

	        return (String)managerList.get(0);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getManagerDN",e);
		}
		return null;
	}

	/**
	 * Resolves the manager DN from the user's GUID and fills the JSON through setManagerData; the
	 * object may be partly filled when something fails.
	 */
	public static JSONObject getManagerData(String objectGUID, String domainName,String photoAttrib,String contextPath)
	{
		JSONObject managerData = new JSONObject();
		try
		{
			String managerDN = getManagerDN(objectGUID,domainName);
			setManagerData(managerData,managerDN,domainName,photoAttrib,contextPath);
		}
		catch(Exception e)
	    {
	    	logger.log(Level.SEVERE,"Exception in getManagerData",e);
	    }
		return managerData;
	}

	/**
	 * Fills MANAGER_NAME, MANAGER_DN, MANAGER_PHOTO and, when the manager is found, MANAGER_TITLE
	 * ("-" when unset) and MANAGER_DOMAIN. The name is the CN taken from the DN, so it is set even
	 * when the directory lookup finds nothing.
	 */
	public static void setManagerData(JSONObject managerData, String managerDN, String domainName, String photoAttrib, String contextPath) {
		try
		{
			String attrs[] = {"title","department","displayName","company","objectGUID","distinguishedName","domainName"};
			String managerName = StringUtil.getCNFromDN(managerDN);
			Properties managerProps = getUserObjectDetails(managerDN, domainName,new ArrayList(Arrays.asList(attrs)));

			List guidList = (ArrayList) managerProps.get("objectGUID");

			if((guidList!=null)&&(!guidList.isEmpty()))
	        {
				String objGUID = (String)guidList.get(0);
				if(photoAttrib != null)
	            {
					// The photo is created under the manager's GUID before the file check below,
					// so a freshly written photo is found.
					PhotoUploadHandler.createPhoto(objGUID, managerDN, (String)managerProps.get("domainName"), 1L, photoAttrib);
	            }
				String managerTitle = "-";
				if(managerProps.get("title")!=null) 
				{
				    managerTitle = (String)((ArrayList)managerProps.get("title")).get(0);
				}
				managerData.put("MANAGER_TITLE",managerTitle);
				managerData.put("MANAGER_DOMAIN",managerProps.get("domainName"));


			    // The path is relative to the process's working directory; the URL uses the same
			    // path with ../webapps/adssp removed. Example: contextPath /sp and GUID g give
			    // /sp/temp/profilephotos/g.jpeg?cT= plus the current milliseconds, which differs
			    // on each call.
			    boolean isPhotoExists = new File("../webapps/adssp/temp/profilephotos/"+objGUID+".jpeg").exists();
				if(isPhotoExists) {
					managerData.put("MANAGER_PHOTO",contextPath+"../webapps/adssp/temp/profilephotos/".replace("../webapps/adssp","")+objGUID+".jpeg"+"?cT=" + System.currentTimeMillis());
				}
	        }

			// Without a photo file a default image URL is used, so MANAGER_PHOTO is set whenever
			// this step is reached.
			if(!managerData.has("MANAGER_PHOTO"))
	        {
				managerData.put("MANAGER_PHOTO",contextPath+"/webclient/images/default-user-photo.png?cT="+System.currentTimeMillis());
	        }

			managerData.put("MANAGER_NAME",managerName);
			managerData.put("MANAGER_DN",managerDN);

		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in setManagerData",e);
		}
	}
	
	/**
	 * True only when the GUID stored for dnString in the domain's user table is in the stale-user
	 * list; false when the DN is unknown or anything fails.
	 */
	public static Boolean isUserRestrictedFromDn(String dnString,String domainName)
	{
		try
		{
			String objGuid = UserUtil.getReqUserAttributeWithDn(dnString, domainName, "OBJECT_GUID");
			String sidTableName = DomainUtil.getDomainUserTableName(domainName);
			String[] staleUsers = EnrollUtil.getStaleUsers(sidTableName);
			ArrayList staleUsersList = new ArrayList(Arrays.asList(staleUsers));	
			if(staleUsersList.contains(objGuid)) {
				return true;
			}
		}
		catch(Exception e)
	    {
	    	logger.log(Level.SEVERE,"Exception in isUserRestrictedFromDn",e);
	    }
		return false;
	}
	
	
	/**
	 * Reads the login id from the session; getSession() creates a session when the request has
	 * none.
	 */
	public static Boolean isRTLEnabled(HttpServletRequest request) {
		Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		return isRTLEnabled(request,loginId);
	}

	/**
	 * Decides right-to-left layout from the DIRECTION column of the matching LocaleDetails row.
	 * The locale comes from the login's client locale; without a login id, from the session's
	 * USER_LOCALE, then the request's locale. A locale id of 0 or -1 makes it match the browser
	 * language instead, excluding id 0. Any failure gives false.
	 */
	public static Boolean isRTLEnabled(HttpServletRequest request,Long loginId) {
		Boolean value = false;
		try 
		{
			ResourceBundleMgr resourceBundleMgr = ResourceBundleMgr.getInstance();
			Long localeId = resourceBundleMgr.getClientLocaleId(loginId);
			if(loginId == null){
					if(request.getSession().getAttribute("USER_LOCALE") != null)	{
					localeId = resourceBundleMgr.getLocaleId(request.getSession().getAttribute("USER_LOCALE").toString());
				}
				else {
					localeId = resourceBundleMgr.getLocaleId(resourceBundleMgr.getUserLocale(request).toString());
				}
				if(localeId == null) {
					localeId = resourceBundleMgr.getLocaleId(resourceBundleMgr.getUserLocale(request).toString());
				}
			}
			Criteria crit = null;
			if(localeId != 0 && localeId != -1) {
				crit = new Criteria(new Column("LocaleDetails","LOCALE_ID"), localeId, QueryConstants.EQUAL);
			}
			else {
				String defaultBrowserLanguage = request.getLocale().toString();
				crit = new Criteria(new Column("LocaleDetails","LOCALE_LANGUAGE"), defaultBrowserLanguage, QueryConstants.EQUAL);
				crit = crit.and(new Criteria(new Column("LocaleDetails","LOCALE_ID"), 0, QueryConstants.NOT_EQUAL));
			}

			DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("LocaleDetails", crit);
			if(!dObj.isEmpty())
			{
				Row r = dObj.getFirstRow("LocaleDetails");
				String direction = (String)r.get("DIRECTION");
				if(direction.equalsIgnoreCase("rtl"))
				{
					value = true;
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception in isRTLEnabled",ex);
		}
		return value;
	}

	/**
	 * Copies the requested AaaLogin columns into the given object and returns it; each value is
	 * cast to String, and null values remove the key. A failure leaves the columns copied so far.
	 */
	public static JSONObject getUserDetailsFromLoginId(Long loginId, String[] columnNames, JSONObject userProps) {
        try {
			Criteria c = new Criteria(Column.getColumn(AAA_LOGIN, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject dataObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(AAA_LOGIN, c);
			if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow(AAA_LOGIN);
				int len = columnNames.length;
				while (len-- > 0) {
                    userProps.put(columnNames[len], (String)r.get(columnNames[len]));
                }
            }
        } catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getUserDetailsFromLoginId", e);
        }
        return userProps;
    }

    /**
     * Returns the NAME column; when the login does not exist, get throws and the empty string is
     * returned.
     */
    public static String getSamAccountNameByLoginId(Long loginId) {
        String samAccountName = "";
        try {
			JSONObject userProps = new JSONObject();
            userProps = getUserDetailsFromLoginId(loginId, new String[]{NAME}, userProps);
            samAccountName = (String) userProps.get(NAME);
        } catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getSamAccountNameByLoginId", e);
        }
        return samAccountName;
    }
    
    /**
     * Prefers the session's login id; otherwise looks the account up from the userName and
     * domainName request parameters. Null when neither yields one.
     */
    public static Long getLoginId(HttpServletRequest request) {
	    	Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
	    	if(loginId == null) {
				try {
					String domainName = request.getParameter("domainName");
					String userName = request.getParameter("userName");
					JSONObject userProps = getUserAccountDetails(userName, domainName);
					if(userProps.has("LOGIN_ID")) {
						loginId = (Long)userProps.get("LOGIN_ID");
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception in getLoginId", e);
				}

	    	}    	
    	return loginId;
    }	
    

    /**
     * Sets the disclaimer flag back to false for the listed accounts of the domain that currently
     * have it true, found by joining AaaLogin to ADMPUsersPersonal on LOGIN_ID; all changes are
     * saved in one update.
     */
    public static void resetUserDisclaimerStatus(String[] usersToReset, String domainName) {
		try {
			Criteria crt = new Criteria(Column.getColumn(AAA_LOGIN,DOMAINNAME),domainName, QueryConstants.EQUAL);
			crt =crt.and(new Criteria(Column.getColumn(AAA_LOGIN,NAME),usersToReset, QueryConstants.IN));
			crt =crt.and(new Criteria(Column.getColumn("ADMPUsersPersonal","IS_DISCLAIMER_ACCEPTED"), true, QueryConstants.EQUAL));
			Join join = new Join(new Table(AAA_LOGIN), new Table("ADMPUsersPersonal"), new String[] {LOGIN_ID}, new String[] {LOGIN_ID}, Join.INNER_JOIN);
            SelectQuery selectQuery = new SelectQueryImpl(new Table(AAA_LOGIN));
            selectQuery.addSelectColumn(Column.getColumn("ADMPUsersPersonal", LOGIN_ID));
			selectQuery.setCriteria(crt);
			selectQuery.addJoin(join);
			DataObject o = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(selectQuery);
			Iterator iterator = o.getRows("ADMPUsersPersonal");				
			while(iterator.hasNext())
			{
				Row row = (Row)iterator.next();
				row.set("IS_DISCLAIMER_ACCEPTED", false);
				o.updateRow(row);
			}
            com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(o);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in resetUserDisclaimerStatus",e);
		}
	}
	
	/**
	 * Reads the comma-separated EMAIL_ADDRESSES through the common UserUtil class and splits it;
	 * String.split drops trailing empty strings, so "a@x,b@x," gives two entries. An unknown
	 * account, an empty value or a failure yields an empty list.
	 */
	public static ArrayList getUserSecondaryMailIds(String samAccName,String domainName){
		ArrayList secMailIds = new ArrayList();
		try
		{
			Long loginId = ADMPUserHandler.getLoginId(samAccName, domainName);
			if(loginId != null) {

				Hashtable secondaryMailHash = com.adventnet.sym.adsm.common.server.util.UserUtil.getUserPersonal(loginId, new String[]{"EMAIL_ADDRESSES"});
       			String allSecMails = (String)secondaryMailHash.get("EMAIL_ADDRESSES");
				String[] mails = allSecMails!=null?allSecMails.split(","):new String[]{};
       			for(int i = 0 ; i < mails.length && mails[i] != "" ; i++) {
       				secMailIds.add((String)mails[i]);
       			}				
       		}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getUserSecondaryMailIds",e);
		}
		
		return secMailIds;
	}

	/**
	 * Resolves DOMAIN\name or UPN input, then returns LOGIN_ID, LOGIN_NAME and DOMAIN_NAME only
	 * when the account exists and the ENDPOINT_MFA module is licensed; null otherwise. Failures
	 * are thrown to the caller.
	 */
	public static JSONObject getUserDetails(String loginName, String domainName) throws Exception {
        JSONObject userDetails = new JSONObject();
		if(loginName.contains("@") || loginName.contains("\\")) 
        {
			Hashtable h = UserUtil.getLogonNameFromUPN(loginName);
            loginName=(String)h.get("userName");
            domainName=(String)h.get("domainName");
            // If the resolved name still contains @, the part after it is taken as the domain and
            // the part before as the account name.
            if(loginName.contains("@")) {
                int atIndex = loginName.indexOf("@");
                domainName = loginName.substring(atIndex+1);
                loginName = loginName.substring(0, atIndex);
        	}
        }
        JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
        String domain = domainDetails.has("DOMAIN_NAME")?domainDetails.getString("DOMAIN_NAME"):"";
		DataObject accountDO = ADAuthHandler.getAccountDO(loginName, domain, "system");

		LicenseManager licenseMgr = LicenseManager.getInstance();
        boolean isMFAModLicensed = licenseMgr.isModuleLicensed("ENDPOINT_MFA");
		if ((!accountDO.isEmpty()) && isMFAModLicensed) 
        {
            Row row = accountDO.getRow(AAA_LOGIN);
			userDetails.put("LOGIN_ID", (Long)row.get(LOGIN_ID));
			userDetails.put("LOGIN_NAME", loginName);
			userDetails.put("DOMAIN_NAME", domain);
			return userDetails;
        }
        return null;
    }
	   
    /**
     * Computer accounts are searched by samAccountName with a $ appended, so PC01 becomes PC01$.
     * For a match every requested property is present, as its first value or ""; an empty object
     * means not found or a failure.
     */
    public static JSONObject getComputerObjectDetails(String computerName, String domainName, String[] props) {
        JSONObject computerObjectDetails = new JSONObject();
		String searchString = "(&(objectClass=computer)(objectCategory=computer)(samAccountName=" + StringUtil.ldapEscape(computerName) + "$))";
        try {
			ArrayList list = executeADQuery(domainName, props, searchString);
            if (list.size() > 0) {
                Properties p = (Properties) list.get(0);
                for (int i = 0; i < props.length; i++) {
                    ArrayList values = (ArrayList) p.get(props[i]);
                    if (values != null && values.size() > 0) {
                        computerObjectDetails.put(props[i], (String) values.get(0));
					} else {
                        computerObjectDetails.put(props[i], "");
					}
                }
            }
        } catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in getComputerObjectDetails : " + e.getMessage());
		}
        return computerObjectDetails;
    }
    
    /**
     * The array has one slot per input name and is filled in the order rows come back, not input
     * order; names without an account leave null slots at the end. Example: three names with two
     * accounts give [id, id, null].
     */
    public static Long[] getLoginIds(String[] users, String domainName) {
	    	Long[] loginIds = new Long[users.length] ;
	    	int index = 0 ;
	    	try {
	    		Criteria crit = new Criteria(Column.getColumn(AAA_LOGIN,NAME),users, QueryConstants.IN);
				crit =crit.and(new Criteria(Column.getColumn(AAA_LOGIN,DOMAINNAME),domainName, QueryConstants.EQUAL));
				DataObject o = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(AAA_LOGIN, crit);
				Iterator it = o.getRows(AAA_LOGIN);
				while(it.hasNext()) {
					Row r = (Row) it.next();
					loginIds[index] = (Long) r.get(LOGIN_ID);
					index++ ;
				}
	    	} catch(Exception e) {
	    		logger.log(Level.SEVERE, "Exception in getLoginIds : " + e.getMessage());
	    	}
	    	
	    	return loginIds ;
    }
    
    /**
     * Returns the user's enrolled MOBILE values, newest first, read without the cache.
     */
    public static ArrayList getUserSecondaryMobileNos(String samAccName,String domainName){
   		ArrayList mobileNList = new ArrayList();
   		Long loginId = ADMPUserHandler.getLoginId(samAccName, domainName);
   		JSONArray secMobileNos = getMailMobileData(loginId,"MOBILE",false);   		
   		for(int index = 0 ; index < secMobileNos.length(); index++) {
   			JSONObject contactDetail = (JSONObject) secMobileNos.get(index);
   			mobileNList.add(contactDetail.opt("REGISTERED_CONTACT_VALUE"));
   		}
   		return mobileNList;
   	}


}
