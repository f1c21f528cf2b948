/*
 * Static helpers for domain settings kept in the ADSMDomainConfiguration, SSPLogonDomains,
 * ADSMDomainGeneralDetails and SSPLoginAttributes tables. Several getters read through the
 * per-domain DomainDatas cache and fill it on a miss, from DomainHandler or by deriving a name, so
 * later calls for the same domain skip that work. The logon-page helpers form a chain:
 * getDropDownDomains builds its entries from getDomainShowStatus, which joins domain configuration
 * to the logon display flags and can be narrowed by getCritForLoggedInUser. The writers fetch a
 * DataObject, add, change or delete rows in memory, and persist them with a single update call at
 * the end. The methods that query or write the database catch exceptions, log them and carry on,
 * returning whatever they had built so far.
 */
package com.calvodex.adssp.server.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainUtil
{
    private static final Logger LOGGER = Logger.getLogger(DomainUtil.class.getName());
    /**
     * This method is to get the value of the property stored in the ADSMDomainConfiguration table
     * @param domainName
     * @param domainData
     * @return value
     */
    public static String getDomainData(String domainName,String domainData)
    {
        // Only an empty name is swapped for the default domain; a null name is passed on unchanged
        // to the cache and to DomainHandler.
        if("".equals(domainName))
        {
            domainName=DomainHandler.getDefaultDomain();
        }
        // Cache first: the DomainHandler lookup below runs only when DomainDatas has no value for
        // this domain and key, and its result is stored under the same pair.
        String domainDataValue=(String)DomainDatas.getInstance().getValue(domainName, domainData);
        if(domainDataValue==null)
        {
            domainDataValue=DomainHandler.getDomainData("DOMAIN_NAME",domainName,domainData);
            DomainDatas.getInstance().setValue(domainName, domainData, domainDataValue);
        }
        return domainDataValue;
    }

    /**
     * @return crit for getting Licensed domains
     */
   public static Criteria getCriteriaForLicensedDomains()
    {
        Criteria criteria=null;
        criteria = new Criteria(Column.getColumn("ADSMDomainConfiguration","DOMAIN_NAME"), "", 1);
        return criteria;
    }

    /**
     * Strips the surrounding braces from the last objectGUID value.
     * @param userProp-Properties containing the guid
     */
    public static void changeGuidFormat(Properties userProp) 
    {
        // The property must hold an ArrayList with at least one element. A missing key fails with
        // a NullPointerException, an empty list fails at remove(-1), and an empty string fails at
        // charAt(0).
        ArrayList guidList = (ArrayList) userProp.get("objectGUID");
        int listSize = guidList.size();
        // The last element is removed and then put back at the same index, so the list keeps its
        // size and only that element changes.
        String objectGUID = (String) guidList.remove(listSize-1);
        // This is the index of the last character. For "{abc}" it is 4, both brace checks pass,
        // and substring(1,4) puts back "abc". A one-character "{" fails the closing check and is
        // kept as it is.
        int length = objectGUID.length()-1;
        if(objectGUID.charAt(0) == '{' && objectGUID.charAt(length) == '}')
            guidList.add(listSize-1,objectGUID.substring(1,length));
        else
            guidList.add(listSize-1,objectGUID);
    }
    /**
     * @param domainName-domain name whose functional level is needed
     * @param loginId-loginId of the user requesting the functional level
     * @return functional level
     */
    public  static String getDomainFunctionalLevel(String domainName,Long loginId)
    {
        try
        {
            // Reads the stored configuration only, without contacting Active Directory;
            // updateDomainFunctionalLevel is the method that refreshes it from AD. Any failure is
            // logged and gives null.
            Properties domainDetails = DomainHandler.getConfiguredValues(domainName, loginId, null);
            return domainDetails.getProperty("DOMAIN_FUNCTIONAL_LEVEL");
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE,":: Exception :: "+ex.getMessage(),ex);
            return null;
        }
    }


    /**
     * Reads the functional level from AD and stores it in the DB if it differs.
     * @param domainName-domain name whose functional level is needed
     * @param loginId-loginId of the user requesting the functional level
     * @return functional level
     */
    public static String updateDomainFunctionalLevel(String domainName,Long loginId)
    {
        String domainFnLevelFromAD = null;
        try
        {
            Properties domainDetails = DomainHandler.getConfiguredValues(domainName, loginId, null);
            String domainFnLevelFromDB = domainDetails.getProperty("DOMAIN_FUNCTIONAL_LEVEL");
            NativeError nativeError = new NativeError();
            // The stored configuration properties are handed to ADHandler to query AD; the
            // NativeError object is created here but never checked afterwards.
            Properties details = ADHandler.GetDomainDetails(domainDetails, nativeError);
            // The AD value is assigned before the comparison, so if the comparison or the database
            // write throws, the AD value is still what gets returned.
            domainFnLevelFromAD = (String) details.get("DOMAIN_FUNCTIONAL_LEVEL");
            // The comparison is made on the stored value, so a null stored level throws and is
            // caught without writing anything. A null AD value differs from any stored value, so
            // it gets written.
            if (!domainFnLevelFromDB.equalsIgnoreCase(domainFnLevelFromAD))
            {
                Criteria criteria = new Criteria(new Column("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, 0, false);
                DataObject dbObj = DBUtil.getDataObject("ADSMDomainConfiguration", criteria);
                // With no configuration row for the domain, nothing is written, but the AD value
                // is still returned.
                if (!dbObj.isEmpty())
                {
                    Row r = dbObj.getFirstRow("ADSMDomainConfiguration");
                    r.set("DOMAIN_FUNCTIONAL_LEVEL", domainFnLevelFromAD);
                    dbObj.updateRow(r);
                    // The row change exists only in the DataObject until this update persists it.
                    DBUtil.getPersistence().update(dbObj);
                }
            }

        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, ":: Exception :: " + e.getMessage(), e);
        }
        return domainFnLevelFromAD;
    }
    
     
   /*
    * This Methods returns the criteria based on the loginId.
   */
     public static Criteria getCritForLoggedInUser(Long loginId)
    {       
        Criteria crit = null;
        // ADSSP users get the licensed-domain criteria. Everyone else is limited to the domain
        // names that DomainHandler allows for this login.
        if(ADSSPRoleHandler.isADSSPUser(loginId))
        {
            crit = getCriteriaForLicensedDomains();
        }
        else
        {
            ArrayList<String> allowedDomainList = DomainHandler.getAllowedDomainList(loginId);
            crit = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), allowedDomainList.toArray(),8);
        }
        return crit;
 }
    
    /**
     * Get Active domain list for Login page.
     * This method is used to retrieve the Logon Domain From SSPLogonDomains table. It's Used in the options Select Domain
     * @return Logon Domain List
     */  
     public static JSONArray getDropDownDomains()
     {
         // This overload reads the web settings, not the mobile ones.
         return getDropDownDomains(false);
     }
     
     public static JSONArray getDropDownDomains(boolean isMobileShow)
     {
            JSONArray logonDomainList = new JSONArray();
         try
         {
             // No login id is passed, so the list covers every configured domain that has a
             // logon-display row.
             JSONArray showList = DomainUtil.getDomainShowStatus();
             // Mobile requests take both switches from MobileUtil; web requests take them from the
             // persisted parameters. Either pair must be the text "true", in any case, to count as
             // on.
             String showSelectDom =  isMobileShow ? String.valueOf(MobileUtil.getSelectDomainOption()) : ADSSPPersUtil.getSyMParameter("selectDomainOption");
             String showDomainSelection =  isMobileShow ? String.valueOf(MobileUtil.showDomainList()) : ADSSPPersUtil.getSyMParameter("showDomainBox");
             // The placeholder entry goes first only when the domain box is shown and the explicit
             // select-domain option is on. Its display name is a resource key, not a domain.
             if("true".equalsIgnoreCase(showDomainSelection) && "true".equalsIgnoreCase(showSelectDom))
             {
                 JSONObject domObj = new JSONObject();
                 domObj.put("DOMAIN_DISPLAY_NAME","adssp.admin.general.custom_disp_settgs.select_domain_disp");
                 domObj.put("SELECT_DOMAIN","true");
                 domObj.put("DOMAIN_NAME","--");
                 logonDomainList.put(domObj);
             }
             String displayStatus = "DISPLAY_STATUS";
             // The same show-status rows serve both clients; only the flag that is read changes.
             if(isMobileShow)
             {
                 displayStatus = "MOBILE_DISPLAY_STATUS";
             }
             for (int i=0 ; i< showList.length();i++)
             {
                 JSONObject obj = (JSONObject) showList.get(i);
                 // getDomainShowStatus always stores these flags as Booleans, so the cast holds
                 // for its output.
                 Boolean show = (Boolean) obj.get(displayStatus);
                 if(show)
                 {
                     JSONObject domProps = new JSONObject();
                     domProps.put("DOMAIN_DISPLAY_NAME",(String) obj.get("DOMAIN_DISPLAY_NAME"));
                     // The real domain name leaves this method only in encrypted form; the display
                     // name stays in plain text.
                     domProps.put("DOMAIN_NAME",CommonUtil.encryptAES128((String) obj.get("DOMAIN_NAME")));
                     // When the placeholder is shown, no real domain is preselected. Otherwise
                     // each entry copies its IS_DEFAULT_DOMAIN text, which lets the default domain
                     // be chosen up front.
                     String selectDomain = "true".equalsIgnoreCase(showSelectDom) ? "false" : (String) obj.get("IS_DEFAULT_DOMAIN");
                     domProps.put("SELECT_DOMAIN",selectDomain);
                     logonDomainList.put(domProps);
                 }
             }
         }
         catch(Exception e)
         {
             // An exception part way through still returns the entries added before it.
             LOGGER.log(Level.SEVERE,":: Exception :: "+e.getMessage(),e);
         }
         return logonDomainList;
     }
    /**
     * This Methods List of the Domains
     * @return list of Domains
     */
    
    public static JSONArray getDomainShowStatus()
    {
        // With no login id, no criteria is set, so domains are not filtered by user.
        return getDomainShowStatus(null);
    }                
    
    public static JSONArray getDomainShowStatus(Long loginId)
    {
        JSONArray logonList = new JSONArray();
        String tableName = "SSPLogonDomains";
        Table baseTable=Table.getTable("ADSMDomainConfiguration");
        Table joinTable=Table.getTable(tableName);
        try
        {
            // Configuration rows and logon rows are matched on DOMAIN_NAME. A configuration row
            // without a matching logon row is skipped by the null check further down.
            Join join = new Join(baseTable, joinTable, new String[]{"DOMAIN_NAME"}, new String[]{"DOMAIN_NAME"}, 2);                
            SelectQuery sq = new SelectQueryImpl(baseTable);
            sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "IS_DEFAULT_DOMAIN"));
            sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DISPLAY_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_FLAT_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DNS_NAME"));
            sq.addSelectColumn(Column.getColumn(tableName,"DOMAIN_ID"));
            sq.addSelectColumn(Column.getColumn(tableName,"DOMAIN_NAME"));
            sq.addSelectColumn(Column.getColumn(tableName,"DISPLAY_STATUS"));
            sq.addSelectColumn(Column.getColumn(tableName,"MOBILE_DISPLAY_STATUS"));
            sq.addJoin(join);                
            // The output keeps this order, so the logon drop-down lists domains sorted by display
            // name.
            sq.addSortColumn(new SortColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DISPLAY_NAME"), true));
            if(loginId!=null)
            {
                // Limits the result to the domains this login may see, using the same rule as
                // getCritForLoggedInUser.
                sq.setCriteria(getCritForLoggedInUser(loginId));
            }
            DataObject dobj = DBUtil.getPersistence().get(sq);      
            Iterator it = dobj.getRows("ADSMDomainConfiguration");
            while(it.hasNext())
            {
                Row row = (Row)it.next();
                String domName = (String) row.get("DOMAIN_NAME");
                String domDisplayName= (String) row.get("DOMAIN_DISPLAY_NAME");
                String domFlatName= (String) row.get("DOMAIN_FLAT_NAME");
                String isDefault = (String) row.get("IS_DEFAULT_DOMAIN");
                String domDnsName= (String) row.get("DOMAIN_DNS_NAME");
                Criteria crit=new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domName,0);
                // Finds this domain's logon row among the rows already fetched, without another
                // database query.
                Row lR=dobj.getRow(tableName, crit);
                if(lR !=null )
                {
                    JSONObject obj = new JSONObject();
                    obj.put("DOMAIN_NAME", domName);
                    obj.put("DOMAIN_DISPLAY_NAME", domDisplayName);
                    obj.put("DOMAIN_FLAT_NAME", domFlatName);
                    obj.put("DOMAIN_DNS_NAME", domDnsName);
                    // DISPLAY_STATUS must hold a number; 1 becomes true and any other number
                    // becomes false. A null value fails on unboxing, is caught, and ends the list
                    // at the rows done so far.
                    obj.put("DISPLAY_STATUS", ((int)lR.get("DISPLAY_STATUS") == 1));
                    // A missing mobile flag counts as shown, so domains without a mobile setting
                    // still appear in the mobile list.
                    obj.put("MOBILE_DISPLAY_STATUS",lR.get("MOBILE_DISPLAY_STATUS") == null ? true : ((int)lR.get("MOBILE_DISPLAY_STATUS") == 1));
                    obj.put("IS_DEFAULT_DOMAIN", isDefault);
                    logonList.put(obj);
                }
            }         
        }
        catch(Exception e)
        {
           LOGGER.log(Level.SEVERE,":: Exception :: "+e.getMessage(),e); 
        }
        return logonList;
    }
    
    /**
     * @param domainName
     * @param displayStatusKeys array
     * @param showStatus array
     * if the row is absent add it to DataObject else update the existing row in DataObject
     */
    public static void addUpdateLogonDomains(String domainName,String[] displayStatusKeys, int[] showStatus)
    {
        String tableName = "SSPLogonDomains";
        try
        {
            // At most one logon row is handled per domain. If several match, only the first one is
            // updated.
            Criteria crit=new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0);
            DataObject dObj=DBUtil.getDataObject(tableName, crit);
            
            if (dObj.isEmpty())
            {
                Row row= new Row(tableName);
                row.set("DOMAIN_NAME",domainName);
                // Keys and values are paired by index, so showStatus needs at least as many
                // entries as displayStatusKeys. For example, keys {DISPLAY_STATUS,
                // MOBILE_DISPLAY_STATUS} with {1, 0} show the domain on the web login but hide it
                // on mobile. A shorter showStatus throws before the update and leaves the table
                // unchanged.
                for(int index=0;index<displayStatusKeys.length;index++)
                {
                    row.set(displayStatusKeys[index],showStatus[index]);
                }
                dObj.addRow(row);
            }
            else
            {
                Row row=dObj.getFirstRow(tableName);
                for(int index=0;index<displayStatusKeys.length;index++)
                {
                    row.set(displayStatusKeys[index],showStatus[index]);
                }
                dObj.updateRow(row);
            }   
            // A single update persists either the new row or the changed row.
            DBUtil.getPersistence().update(dObj);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,":: Exception :: "+e.getMessage(),e);
        }
    }  
    
    
     /**
     * Get domain details from ADSMDomainGeneralDetails Table
     * @param inputColumn
     * @param inputValue
     * @param outputColumns
     * @return
     */
    public static Hashtable getDomainGenDetails(String inputColumn, String inputValue, String[] outputColumns)
    {
        Hashtable outData=new Hashtable();
        try
        {            
            String domGenTable = "ADSMDomainGeneralDetails";
            // inputColumn names the column to match on, for example a domain name column, and
            // inputValue is compared against it.
            Criteria domGencrit=new Criteria(Column.getColumn(domGenTable,inputColumn),inputValue,0);
            DataObject domGenDObj=DBUtil.getDataObject(domGenTable, domGencrit);            
            if(!domGenDObj.isEmpty())
            {
                // Only the first matching row is read.
                Row domGenRow=domGenDObj.getFirstRow(domGenTable);
                for(String column : outputColumns)
                {
                    // Every requested column must hold a String. Hashtable rejects null values, so
                    // a null column throws, is caught, and returns only the columns copied before
                    // it.
                    outData.put(column, (String)domGenRow.get(column));
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,":: Exception :: "+e.getMessage(),e);            
        }
        return outData;     
    }

    /**
     * Get Domain Table Name
     */
    public static String getDomainTableName(String domainName)
    {
        // The derived name is cached per domain, so the conversion below runs once per domain
        // until the cache loses it.
        String tableName = (String)DomainDatas.getInstance().getValue(domainName, "domainTableName");
        if(tableName == null)
        {
            // The name is upper-cased, then '-' and '.' are replaced with '_'. For example,
            // "corp-east.example.com" becomes "CORP_EAST_EXAMPLE_COM" before the validity check. A
            // null domain name throws here.
            String sidTableName=domainName.toUpperCase();
            StringBuffer buf=new StringBuffer();;
            for(int i=0;i<sidTableName.length();i++)
            {
                if(sidTableName.charAt(i)=='-'||sidTableName.charAt(i)=='.')
                {
                    buf.append("_");
                }
                else
                {
                    buf.append(sidTableName.charAt(i));             
                }
            }
            // The name is passed through DBUtil's validity check, and the result is what gets
            // cached.
            tableName = DBUtil.getValidDBObjectName(buf.toString());
            DomainDatas.getInstance().setValue(domainName, "domainTableName",tableName);
        }
        return tableName;   
    }
    /*
    *Get Domain computers Table Name
    */
    public static String getDomainComputerTableName(String domainName)
    {
        String computerTableName = (String)DomainDatas.getInstance().getValue(domainName, "domainComputerTableName");
        if(computerTableName == null)
        {
            // Built from the cached base table name, so it changes if that base name changes. The
            // result is cached under its own key.
            computerTableName = getDomainTableName(domainName)+"_Computers";        
            DomainDatas.getInstance().setValue(domainName, "domainComputerTableName",computerTableName);
        }
        return computerTableName;       
    }
     /*
    *Get Domain groups Table Name
    */
    public static String getDomainGroupTableName(String domainName)
    {
        String groupTableName = (String) DomainDatas.getInstance().getValue(domainName, "domainGroupTableName");
        if(groupTableName == null)
        {
            // Same pattern as the computer table, with the _Groups suffix.
            groupTableName = getDomainTableName(domainName)+"_Groups";      
            DomainDatas.getInstance().setValue(domainName, "domainGroupTableName",groupTableName);
        }
        return groupTableName;      
    }
    /*
    *Get Domain users Table Name
    */
    public static String getDomainUserTableName(String domainName)
    {
        String userTableName = (String) DomainDatas.getInstance().getValue(domainName, "domainUserTableName");
        if(userTableName == null)
        {
            // Same pattern as the computer table, with the _Users suffix.
            userTableName = getDomainTableName(domainName)+"_Users";
            DomainDatas.getInstance().setValue(domainName, "domainUserTableName",userTableName);
        }
        return userTableName;
    }
    
    public static JSONArray getLoginAttributeList()
    {
        JSONArray loginAttrList = new JSONArray();
        String tableName = "SSPLoginAttributes";
        Table baseTable=Table.getTable(tableName);
        try
        {
            // No criteria and no sort are set, so every stored login attribute is returned in the
            // order the query gives.
            SelectQuery sq = new SelectQueryImpl(baseTable);
            sq.addSelectColumn(Column.getColumn(tableName, "LDAP_NAME"));
            sq.addSelectColumn(Column.getColumn(tableName, "ENABLE_STATUS"));
            sq.addSelectColumn(Column.getColumn(tableName, "PREDEFINED"));
            DataObject obj = DBUtil.getPersistence().get(sq);
            Iterator it = obj.getRows(tableName);
            while (it.hasNext()) 
            {
                Row r=(Row) it.next();
                if (r!=null) 
                {
                    String ldapName = (String)r.get("LDAP_NAME");
                    Boolean enableStatus = (Boolean)r.get("ENABLE_STATUS");
                    Boolean isPredefined = (Boolean)r.get("PREDEFINED");
                    JSONObject loginAttribute = new JSONObject();
                    loginAttribute.put("LDAP_NAME", ldapName);
                    loginAttribute.put("ENABLE_STATUS", enableStatus);
                    loginAttribute.put("PREDEFINED", isPredefined);
                    loginAttrList.put(loginAttribute);
                }
            }
        } 
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, ":: Exception :: "+e.getMessage(), e);  
        }
        return loginAttrList;
    }

    public static void setLoginAttributeList(JSONArray loginAttrList)
    {
        String tableName = "SSPLoginAttributes";
        ArrayList<String> ldapNameList = new ArrayList<String>();
        DataObject dObj = null;
        try
        {
            // The first pass only collects names, so that one IN-style query can fetch every
            // existing row in a single call.
            for(int j =0;j<loginAttrList.length();j++)
            {
                JSONObject loginAttr = (JSONObject) loginAttrList.get(j);
                String ldapName = loginAttr.optString("LDAP_NAME", null);
                ldapNameList.add(ldapName);
            }
            // An empty input array does nothing at all.
            if(ldapNameList.size() > 0)
            {
                String[] ldapNameArr = ldapNameList.toArray(new String[ldapNameList.size()]);
                Criteria crit=new Criteria(Column.getColumn(tableName,"LDAP_NAME"),ldapNameArr,8);
                dObj=DBUtil.getDataObject(tableName, crit);
                // At least one given name already exists, so each entry is matched against the
                // fetched rows and then either added or updated.
                if(!dObj.isEmpty())
                {
                    for(int j =0;j<loginAttrList.length();j++)
                    {
                        JSONObject loginAttr = (JSONObject) loginAttrList.get(j);
                        String ldapName = loginAttr.optString("LDAP_NAME", null);
                        Boolean enableStatus = loginAttr.getBoolean("ENABLE_STATUS");
                        Boolean isPredefined = loginAttr.getBoolean("PREDEFINED");
                        // sAMAccountName is always saved as enabled, whatever the input says.
                        if(ldapName.equals("sAMAccountName"))
                        {
                            enableStatus=true;
                        }
                        Criteria crit1 = new Criteria(Column.getColumn(tableName,"LDAP_NAME"), ldapName, 0);
                        Row row = dObj.getRow(tableName, crit1);
                        if(row == null)
                        {
                            Row newRow = new Row(tableName);
                            newRow.set("LDAP_NAME", ldapName);
                            newRow.set("ENABLE_STATUS", enableStatus);
                            newRow.set("PREDEFINED", isPredefined);
                            dObj.addRow(newRow);
                        }
                        else
                        {
                            // For an existing row, only ENABLE_STATUS changes; the stored
                            // PREDEFINED value is kept.
                            row.set("ENABLE_STATUS", enableStatus);
                            dObj.updateRow(row);
                        }
                    }
                }
                else 
                {
                    // When none of the given names exist yet, only the first entry is added and
                    // the remaining entries are not written.
                    JSONObject loginAttr = (JSONObject) loginAttrList.get(0);
                    String ldapName = loginAttr.optString("LDAP_NAME", null);
                    Boolean enableStatus = loginAttr.getBoolean("ENABLE_STATUS");
                    Boolean isPredefined = loginAttr.getBoolean("PREDEFINED");
                    Row row = new Row(tableName);
                    row.set("LDAP_NAME", ldapName);
                    row.set("ENABLE_STATUS", enableStatus);
                    row.set("PREDEFINED", isPredefined);
                    dObj.addRow(row);
                }
                // The database is written only here. A JSONException from a missing ENABLE_STATUS
                // or PREDEFINED key, or a null LDAP_NAME reaching equals, skips this line and
                // leaves the table unchanged.
                DBUtil.getPersistence().update(dObj);
            }
        } 
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, ":: Exception :: "+e.getMessage(), e);
        }
    }
    
    public static void deleteFromLoginAttributeList(JSONObject loginAttribute)
    {
        try
        {
            String tableName = "SSPLoginAttributes";
            String ldapName = loginAttribute.optString("LDAP_NAME", null);
            Criteria crit=new Criteria(Column.getColumn(tableName,"LDAP_NAME"),ldapName,0);
            DataObject dObj=DBUtil.getDataObject(tableName, crit);
            if(!dObj.isEmpty())
            {
                // Only the first matching row is deleted.
                Row row = dObj.getFirstRow(tableName);
                dObj.deleteRow(row);
            }
            // The update runs even when nothing matched, with no changes to persist.
            DBUtil.getPersistence().update(dObj);
        } 
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, ":: Exception :: "+e.getMessage(), e);
        }
    }
    
    public static Boolean isCustomLoginAttribute(String ldapName)
    {
       Criteria crit=new Criteria(Column.getColumn("SSPLoginAttributes","LDAP_NAME"),ldapName, 0);
       // The attribute counts as custom only when it exists and its PREDEFINED flag is false.
       crit = crit.and(new Criteria(Column.getColumn("SSPLoginAttributes","PREDEFINED"),Boolean.valueOf(false), 0));
       return isLoginAttributePresent(crit);
    }
    
    public static Boolean isLoginAttributePresent(String ldapName)
    {
       Criteria crit=new Criteria(Column.getColumn("SSPLoginAttributes","LDAP_NAME"),ldapName, 0);
       return isLoginAttributePresent(crit);
    }
    
    public static Boolean isLoginAttributePresent(Criteria crit)
    {
        String tableName = "SSPLoginAttributes";
        try
        {
            DataObject dObj=DBUtil.getDataObject(tableName, crit);
            if(!dObj.isEmpty())
            {
                // True as soon as any row matches. A query failure is logged and reported as
                // false, the same as no match.
                return true;
            }
        } 
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, ":: Exception :: "+e.getMessage(), e);  
        }
        return false;
    }
    
    public static JSONObject getDomainNameVSDomainDispNameMap()
    {
        JSONObject domNameVSDomDispName = new JSONObject();
        try
        {
            // Reads all domain configuration rows through the framework's cached persistence, not
            // through DBUtil.
            DataObject dataObject=com.calvodex.ads.fw.util.CommonUtil.getCachedPersistence().get("ADSMDomainConfiguration", (Criteria)null);
            if(!dataObject.isEmpty())
            {
                Iterator it=dataObject.getRows("ADSMDomainConfiguration");
                while(it.hasNext())
                {
                    Row r=(Row)it.next();
                    // org.json's put drops the key when the value is null, so a domain without a
                    // display name is left out of the map.
                    domNameVSDomDispName.put((String)r.get("DOMAIN_NAME"),(String)r.get("DOMAIN_DISPLAY_NAME"));
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, ":: Exception :: "+e.getMessage(), e);  
        }
        return domNameVSDomDispName;
    }
    
    public static JSONObject getContainersForExecuteReport(String domain)
    {
        JSONObject domainContainer = new JSONObject();
        try
        {
            Criteria criteria = getCriteriaForLicensedDomains();
            // Combines the licensed-domain filter with an exact match on the requested domain
            // name.
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domain, 0));
            DataObject dataObj = DBUtil.getDataObject("ADSMDomainConfiguration", criteria);
            Iterator it = dataObj.getRows("ADSMDomainConfiguration");
            Hashtable hash = new Hashtable();
            while (it.hasNext()) {
                ArrayList containerList = new ArrayList();
                Row r = (Row)it.next();
                String dn = (String)r.get("DEFAULT_NAMING_CONTEXT");
                String domainName = (String)r.get("DOMAIN_NAME");
                // The map goes from naming context to domain name, the reverse of the per-domain
                // entries. A null naming context throws here, because Hashtable rejects null keys.
                hash.put(dn, domainName);
                containerList.add(dn);
                // Each domain name maps to a one-element list holding its default naming context.
                // putOpt skips the entry when the name is null.
                domainContainer.putOpt(domainName, containerList);
            }
            // The reverse map sits under a fixed key alongside the domain-name keys in the same
            // object.
            domainContainer.putOpt("dnDomainNameMap", hash);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, ":: Exception :: "+e.getMessage(), e);
        }
        return domainContainer;
    }
     
    public static void restrictZohoDomain(String domainName) throws Exception
    {
        // Boolean.valueOf is true only for the text "true", in any case, so any other parameter
        // value turns the restriction off.
        boolean restrictZohoDomain=Boolean.valueOf(ADSSPPersUtil.getSyMParameter("RESTRICT_ZOHO_DOMAIN")); 
        // Compares the domain against two fixed names, ignoring case, and rejects it with a
        // message key when the restriction is on.
        if(restrictZohoDomain && ("sampledom".equalsIgnoreCase(domainName) || "dev.sampledom.example".equalsIgnoreCase(domainName)))
        {
            throw new ADSSPException("adssp.login.common.domain_add.error.zoho_domain");
        }
    }

}
