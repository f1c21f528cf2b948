/*
 * Static helpers for report pages. They build persistence criteria and queries from filter
 * bitmasks, search strings, filter arrays and time ranges, turn DataSet rows and attribute
 * metadata into JSON for display or export, and work out which domain and organizational units a
 * request targets. They also track which users are selected across pages of a session, and read
 * report lists, category lists and CSV files. Selection state lives in the session lists
 * SELECTED_USERS and REJECTED_USERS: checkAndSetSelectedObjectGUIDs writes them, and
 * updateSelectedList and getSelectedObjCount read them, so a page's choices must be merged before
 * flags or counts are computed. fillDomainDetails calls getDomain and then setReportOUMapping,
 * each writing into the request JSON that the next step reads. Most methods log exceptions and
 * return whatever they had built so far, such as an empty list, a null criteria or false.
 */
package com.calvodex.adssp.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.reports.enrollment.EnrollmentReportHandler;
import com.calvodex.adssp.server.reports.util.AuditTimeUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserAccountControlUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.util.file.CSVReader;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state apart from the logger; every member is static, so calls from concurrent requests
 * share nothing but the public column array.
 */
public class ReportUtil
{
    private static Logger logger = Logger.getLogger(ReportUtil.class.getName());
    
    /**
     * Column names grouped as long-typed date columns; because the array is public and non-final,
     * any caller shares and can change its contents.
     */
    public static String[] longDataTypeColumns= {
            "WHEN_CREATED",
            "WHEN_CHANGED",
            "LAST_LOGON_TIME",
            "LAST_LOGOFF_TIME",
            "BAD_PASSWORD_TIME",
            "ACCOUNT_LOCK_ON_TIME",
            "PASSWORD_LAST_SET",
            "CREATION_TIME",
            "LAST_ACCESS_TIME",
            "LAST_WRITE_TIME",
            "MODIFIED_TIME",
            "CREATED_ON",
            "CHANGED_ON",
            "LOCK_OUT_TIME",
                                              };
    
    /**
     * Returns true when every bit set in compare is also set in filter. For example, compare=4 and
     * filter=6 give 4&6=4, which equals compare, so the result is true; compare=5 and filter=6
     * give 4, so it is false. A compare of 0 always yields true, because 0&x is 0.
     */
    public static boolean isFilterEnabled(long compare,long filter)
    {
        try
        {
            if((compare & filter)!=compare)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in isFilterEnabled",e);
            return false;
        }
    }
    
    /**
     * Produces a text fragment that joins one comparison per enabled filter with OR; actions must
     * be at least as long as filters, since they are read by the same index.
     */
    public static String constructingCriteria(long filterAsBit, long[] filters, String[] actions, String criteria){
	String query ="";
	for(int i=0;i<filters.length;i++){
	    // Example: filterAsBit=3, filters {1,2,4}, actions {a,b,c} and criteria "TYPE=" give
	    // "TYPE='a' OR TYPE='b'"; when no filter bit is enabled, the empty string is returned.
	    if(ReportUtil.isFilterEnabled(filters[i], filterAsBit)){
		if(query.equals("")){
		    query = criteria+"'"+actions[i]+"'";
		} else{
		    query += " OR "+criteria+"'"+actions[i]+"'";
		}
	    }
	}
	
	return query;
    }
    
    /**
     * Selects the SSPMETATABLE rows for one table whose START_TIME/END_TIME window is related to
     * the requested range; the result feeds getLookUpTableNames.
     */
    public static SelectQuery metaDataQuery(long fromTime, long toTime, String tableName){
	logger.log(Level.INFO, "FromTime : "+fromTime+". ToTime : "+toTime);
	SelectQuery stQuery = new SelectQueryImpl(new Table("SSPMETATABLE"));
	
	// Three window tests follow: fromTime against START_TIME and END_TIME, toTime against both,
	// and START_TIME against fromTime together with END_TIME against toTime. They are joined by
	// OR, so a row passes if any one test holds.
	Criteria criteria1 = new Criteria(Column.getColumn("SSPMETATABLE", "START_TIME"), fromTime, 6);
	criteria1 = criteria1.and(new Criteria(Column.getColumn("SSPMETATABLE", "END_TIME"), fromTime, 4));
	
	Criteria criteria2 = new Criteria(Column.getColumn("SSPMETATABLE", "START_TIME"), toTime, 6);
	criteria2 = criteria2.and(new Criteria(Column.getColumn("SSPMETATABLE", "END_TIME"), toTime, 4));
	
	Criteria criteria3 = new Criteria(Column.getColumn("SSPMETATABLE", "START_TIME"), fromTime, 4);
	criteria3 = criteria3.and(new Criteria(Column.getColumn("SSPMETATABLE", "END_TIME"), toTime, 6));
	
	// A fourth branch compares START_TIME with 0 and is also joined by OR, so rows matching it are
	// kept whatever the requested range.
	Criteria Common = new Criteria(Column.getColumn("SSPMETATABLE", "START_TIME"), 0, 0);
	Criteria fCrit = criteria1.or(criteria2).or(criteria3).or(Common);
	// The table name condition is ANDed onto the whole OR group, so every branch stays limited to
	// this table's rows.
	fCrit = fCrit.and(new Criteria(Column.getColumn("SSPMETATABLE", "TABLE_NAME"), tableName, 0, false));
	
	stQuery.setCriteria(fCrit);
	stQuery.addSelectColumn(Column.getColumn("SSPMETATABLE", "*"));
	return stQuery;
    }
    
    /**
     * Existence is inferred from whether building a Row for the name throws; any exception counts
     * as a missing table and is only logged.
     */
    public static boolean isAuditTableExist(String tableName) {
	boolean exist = true;
	
	try {
	    new Row(tableName);
	}
	catch (Exception e) {
	    logger.log(Level.SEVERE, "Exception in checkTable. "+tableName+" does not exist !");
	    exist = false;
	}
	
	return exist;
    }
    
    /**
     * Passing a null DN makes the four-argument overload look up the domain's
     * DEFAULT_NAMING_CONTEXT, and only when an OU mapping actually exists.
     */
    public static void setReportOUMapping(JSONObject requestObject, Long loginId, String domainName) {
        setReportOUMapping(requestObject, loginId, domainName, null);
    }
    
    /**
     * Flattens the current DataSet row into one JSON object keyed by ATTRIB_COLUMN_NAME,
     * formatting each value by its attribute kind. EXPORT must be present in reportData: org.json
     * get throws for a missing key, and this call sits outside the try, so the error reaches the
     * caller.
     */
    public static JSONObject getResultSet(JSONArray selectedAttributeListArray, DataSet dataSet, JSONObject reportData,ADSSPResourceBundle rb) 
    {
        JSONObject list = new JSONObject();
        Boolean isExport = (Boolean)reportData.get("EXPORT");
        List timeFormatLdapAttrib=Arrays.asList(EnrollmentReportHandler.TIME_FORMAT_LDAP_VALUES);
        try
        {
                for(int i=0;i<selectedAttributeListArray.length();i++)
            {
                JSONObject columnValues=(JSONObject) selectedAttributeListArray.get(i);
                String attribColumnName=columnValues.optString("ATTRIB_COLUMN_NAME");
                String attribLdapName=columnValues.optString("ATTRIB_LDAP_NAME");
                String val=dataSet.getString(attribColumnName);
                // Null database values become "0" for time-format LDAP attributes, so the time
                // branch below prints zero, and "-" for all others.
                if(val==null)
                {
                    if(timeFormatLdapAttrib.contains(attribLdapName))
                    {
                        val="0";
                    }
                    else
                    {
                        val="-";
                    }
                }
                
                // The raw value is stored under MOBILE_NUMBER first, but the final put at the end
                // of the loop uses the same key and replaces it with the deduplicated value.
                if("MOBILE_NUMBER".equals(attribColumnName))
                {
                    list.put("MOBILE_NUMBER",val==null?"-":val);     
                    if(!"-".equals(val)){
                	// A LinkedHashSet removes repeated numbers while keeping their first-seen
                	// order. For example, "111,222,111" becomes "111,222": that is 7 characters,
                	// so it is not truncated and IS_MORE_MOBILE is false.
                	Set<String> duplicatesRemoved =  new LinkedHashSet<>(Arrays.asList(val.split(",")));
                	val = String.join(",", duplicatesRemoved);
                	// The value is truncated only when there are at least two distinct entries and
                	// the joined text exceeds 10 characters. Two ten-digit numbers give 21
                	// characters, so the display value becomes the first ten characters plus
                	// "...".
                	boolean addMoreField = duplicatesRemoved.size() > 1 && val.length() > 10;
                	list.put("MOBILE_COLUMN_VALUE", addMoreField ?  val.substring(0, 10) + "..." : val);
                	list.put("IS_MORE_MOBILE", addMoreField);
                    }
                }
                else if("E_MAIL".equals(attribColumnName))
                {
                    list.put("E_MAIL",val==null?"-":val);
                    if(!"-".equals(val)){
                	Set<String> duplicatesRemoved =  new LinkedHashSet<>(Arrays.asList(val.split(",")));
                	val = String.join(",", duplicatesRemoved);
                	boolean addMoreField = duplicatesRemoved.size() > 1 && val.length() > 10;
                	list.put("EMAIL_COLUMN_VALUE", addMoreField ?  val.substring(0, 10) + "..." : val);
                	list.put("IS_MORE_EMAIL", addMoreField);
                    }
                }
                else if(timeFormatLdapAttrib.contains(attribLdapName))
                {
                    // A stored long of 0 stays "0". Otherwise the text is parsed as a file time,
                    // converted to a date, formatted with the request's CUSTOM_DATE_FORMAT, and
                    // that formatted text is then used as a resource-bundle key.
                    val=(dataSet.getLong(attribColumnName) == 0)?"0":rb.getString(TimeZoneUtil.getTimeInCustomFormat(TimeZoneUtil.getDateFromFileTime(Long.parseLong(val)), (JSONObject) reportData.get("CUSTOM_DATE_FORMAT"),rb));
                    // A zero accountExpires is shown as the localized never-expires text rather
                    // than "0".
                    if(attribLdapName.equals("accountExpires") && val.equals("0"))
                    {
                            val=rb.getString("adssp.reports.adreport.status.never_expires");
                    }    
                }
                else if(attribLdapName.equals("userAccountControl"))
                {
                    // The numeric flags are turned into a status label; a "-" placeholder makes
                    // parseInt throw, which the outer catch turns into an early return for the
                    // whole row.
                    val=UserAccountControlUtil.getAccountStatus(Integer.parseInt(val));
                }
                else if(attribColumnName.equals("ENROLLED_TIME") || attribColumnName.equals("MODIFIED_TIME"))
                {
                    // A zero timestamp yields the NA resource key itself, not translated text;
                    // non-zero values are formatted as epoch times with the custom date format.
                    val=dataSet.getLong(attribColumnName)==0?"adssp.reports.adreport.status.NA":TimeZoneUtil.getTimeInCustomFormat((Long)dataSet.getLong(attribColumnName), (JSONObject) reportData.get("CUSTOM_DATE_FORMAT"),rb);
                }
                else if(attribLdapName.equals("manager") && val.startsWith("CN"))
                {
                    // Keeps only the common name of a manager DN. For example, "CN=Ops
                    // Lead,OU=Staff,DC=ex" gives "Ops Lead"; a value with no comma makes substring
                    // throw, and the row stops there.
                    val=val.substring(3,val.indexOf(","));
                }
                // For exports, long values get break points. A space is added after every comma,
                // then, from index 30 and every 30 characters after, the first "/" at or beyond
                // that index is followed by a space. The loop bound re-reads the growing length.
                if(isExport && val.length()>30)
                {
                    val=val.replaceAll(",",", ");
                    for(int j=30;j<val.length();j=j+30)
                    {
                        val=val.substring(0,j)+val.substring(j).replaceFirst("/","/ ");
                    }
                }
                // This put comes last for each attribute, so it replaces any value stored earlier
                // in the loop under the same key.
                list.put(attribColumnName, val);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getResultSet Method ", e);
        }
        return list;
    }
    
    /**
     * Builds the column descriptors for an enrollment report from its view columns and also writes
     * several keys into reportDet: TOTP_AUTH_NAME, isPrimaryGroupIdSelected, CUSTOM_ATTRIB_COUNT
     * and ATTRIBUTE_LIST. A reportId that is not an integer fails in parseInt, which is caught, so
     * the result is an empty array and reportDet is left unchanged.
     */
    public static JSONArray getEnrollmentReportColumnList(JSONObject reportDet,String reportId) throws Exception 
    {
        JSONArray columnList = new JSONArray();
        try
        {
            ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(Integer.parseInt(reportId));
            Hashtable customAttribDataTypeMap=ReportAttributeHandler.getCustomAttributesDataType();
            String domainName = reportDet.optString("DOMAIN_NAME");
            String usersTable = DomainUtil.getDomainUserTableName(domainName);
            int customAttribCount=0;
            for(int i=0;i<attributeList.size();i++)
            {
                JSONObject columnObj=new JSONObject();
                Properties columnValues=(Properties) attributeList.get(i);
                String attribColumnName=(String)columnValues.get("ATTRIB_COLUMN_NAME");
                String ldapName = ((String)columnValues.get("ATTRIB_LDAP_NAME"));
                String attribTableName = columnValues.get("TABLE_NAME").toString();
                // Custom attribute data types are keyed by lower-case LDAP name, so the lookup
                // lowercases ldapName; a missing entry counts as not DATETIME.
                Boolean isDateDataType="DATETIME".equals((String)customAttribDataTypeMap.get(ldapName.toLowerCase()))?true:false;
                
                columnObj.put("ATTRIB_ID",columnValues.get("ATTRIB_ID"));
                columnObj.put("ATTRIB_DISP_NAME",(String)columnValues.get("ATTRIB_DISP_NAME"));
                columnObj.put("ATTRIB_COLUMN_NAME",attribColumnName);
                // Searching is offered only when all three hold: the attribute is not a
                // time-format LDAP value, its SHOW_SEARCH property is "true", and it is not a
                // DATETIME custom attribute.
                columnObj.put("SHOW_SEARCH",!Arrays.asList(EnrollmentReportHandler.TIME_FORMAT_LDAP_VALUES).contains(columnValues.get("ATTRIB_LDAP_NAME")) && columnValues.get("SHOW_SEARCH").toString().equals("true") && !(isDateDataType));
                columnObj.put("IS_FILTER_COLUMN",Arrays.asList(EnrollmentReportHandler.ENROLL_FILTER_COLUMNS).contains(attribColumnName));               
                columnObj.put("IS_SORTABLE",((Boolean)columnValues.get("IS_SORTABLE")).booleanValue());
                columnObj.put("IS_VISIBLE", true);
                columnObj.put("IS_MANDATORY",(Boolean)columnValues.get("IS_MANDATORY"));
                // Counts columns read from the custom-details table; the total is stored as
                // CUSTOM_ATTRIB_COUNT once the loop ends.
                if((columnValues.get("TABLE_NAME")).toString().equals("ADSMUserCustomDetails"))
                {
                    customAttribCount++;
                }
                if(attribColumnName.equals("AUTHENTICATOR_NAME"))
                {
                    reportDet.put("TOTP_AUTH_NAME", "true");
                }
                if(ldapName.equalsIgnoreCase("primaryGroupID")){
                    reportDet.put("isPrimaryGroupIdSelected","true");
                }
                // The placeholder table name is replaced in the Properties object itself, so the
                // list stored under ATTRIBUTE_LIST carries the domain's real users table.
                if(attribTableName.equals("%domainName%_Users")) {
                    columnValues.put("TABLE_NAME", usersTable);
                }
                // The account-control column gets a fixed three-option dropdown. CLIENT_VALUE
                // holds resource keys for display and SERVER_VALUE holds the literal sent back for
                // filtering.
                if(attribColumnName.equalsIgnoreCase("USER_ACCOUNT_CONTROL")) {
                    columnObj.put("IS_DROPDOWN_SEARCH", true);
                    columnObj.put("SEARCH_OPTIONS", new JSONArray().put(new JSONObject().put("CLIENT_VALUE","adssp.common.text.all").put("SERVER_VALUE","All")).put(new JSONObject().put("CLIENT_VALUE","adssp.admin.common.text.enabled").put("SERVER_VALUE","Enabled")).put(new JSONObject().put("CLIENT_VALUE","adssp.admin.common.text.disabled").put("SERVER_VALUE","Disabled")));
                }
                columnList.put(columnObj);
            }
            reportDet.put("CUSTOM_ATTRIB_COUNT",customAttribCount);
            reportDet.put("ATTRIBUTE_LIST",attributeList);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getEnrollmentReportColumnList Method ", e);
        }
        return columnList;
    }

    /**
     * Matches ATTRIB_COLUMN_NAME case-insensitively and returns that entry's TABLE_NAME, which is
     * the empty string when the key is absent. The first match wins; null is returned when nothing
     * matches or an error occurs.
     */
    public static String getTableNameForSearchString(String searchColumnName,JSONArray selectedAttribColumnList) {        
        try
        {
            for(int i=0;i<selectedAttribColumnList.length();i++)
                {
                    JSONObject columnValue=(JSONObject) selectedAttribColumnList.get(i);
                    String tableName = columnValue.optString("TABLE_NAME");
                    if(searchColumnName.equalsIgnoreCase(columnValue.optString("ATTRIB_COLUMN_NAME")))
                    {
                        return tableName;
                    }
                }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getTableNameForSearchString Method ",e);
        }
        return null;
   }

    /**
     * Adds the technician's permitted OUs for this report to the request's domainOUList under the
     * domain DN, replacing any list already stored for that DN. When no mapping exists, the
     * request is left unchanged.
     */
    public static void setReportOUMapping(JSONObject requestObject, Long loginId, String domainName, String domainDN) {
        try {
            int reportId = requestObject.getInt("REPORT_ID");
            // Report ids 300 to 309 share one OU mapping: any of them, for example 303, is looked
            // up as 306.
            if(reportId >= 300 && reportId <= 309)
            {
                reportId = 306;
            }
            // A null domain falls back to the request's DOMAIN_NAME; fillDomainDetails relies on
            // this, because it sets that key before calling here.
            if(domainName == null) {
                domainName = requestObject.optString("DOMAIN_NAME", null);
            }
            HashMap<String, String> techOuListMap = ReportHandler.getUserVsReportOUMapping(loginId, reportId, domainName);
            JSONObject domainOUList = requestObject.has("domainOUList") ? requestObject.getJSONObject("domainOUList") : new JSONObject();
            if(!techOuListMap.isEmpty())
            {
                if (domainDN == null) {
                    domainDN =  DomainUtil.getDomainData(domainName,"DEFAULT_NAMING_CONTEXT");
                }
                ArrayList<String> techOuList = new ArrayList<String>(techOuListMap.values());
                domainOUList.put(domainDN,techOuList);
                requestObject.put("domainOUList",domainOUList);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in setReportOUMapping",e);
        }
    }

    /**
     * Works out the domain and OU scope for a report request. It loads the domain list if needed,
     * lets getDomain pick the domain and OUs, copies the chosen name back into the request,
     * applies the technician's OU mapping, and finally prefers the mapped OUs for OU_LIST.
     */
    public static void fillDomainDetails(JSONObject requestObject, JSONObject domainDetails) {
        try {
            Long loginId = requestObject.optLong("ADMP_SESSION_LOGIN_ID");
            String domainName = null;
            // An empty DOMAIN_NAME is treated the same as an absent one, so getDomain can fall
            // back to the default domain.
            if(requestObject.has("DOMAIN_NAME")  && !requestObject.optString("DOMAIN_NAME", null).equals(""))
            {
                domainName = requestObject.optString("DOMAIN_NAME", null);

            }
            JSONArray domainList = requestObject.optJSONArray("domainList");
            // The domain and OU lookup runs only when the request has no domainList yet; its
            // DN-to-name map is needed by getDomain when translating DNs.
            if(domainList == null || domainList.length() == 0)
            {
                requestObject.put("domains", new String[] {});
                JSONObject domains=DomainHandler.getDomainsAndOUs(loginId,true,domainName);
                requestObject.put("dnDomainNameMap", domains.get("dnDomainNameMap"));
                requestObject.put("domainList", domains.get("domainList"));
            }
            JSONArray domainArray = requestObject.optJSONArray("domains");

            // Users who are not ADSSP users are pinned to their own login domain, whatever domain
            // the request asked for.
            if(!ADSSPRoleHandler.isADSSPUser(loginId))
            {
                domainName = DomainHandler.getDomainName(loginId);
            }

            JSONObject domainOUList = requestObject.optJSONObject("domainOUList");
            JSONObject dnDomainNameMap=requestObject.optJSONObject("dnDomainNameMap");
            ReportUtil.getDomain(domainName,domainArray,domainOUList,dnDomainNameMap,domainDetails);
            // The resolved name is written back before setReportOUMapping, whose null-domain
            // fallback reads this key.
            requestObject.put("DOMAIN_NAME", domainDetails.optString("DOMAIN_NAME", ""));

            setReportOUMapping(requestObject, loginId, domainName);
            domainOUList = requestObject.optJSONObject("domainOUList");
            String domainDN = DomainUtil.getDomainData(requestObject.optString("DOMAIN_NAME", ""), "DEFAULT_NAMING_CONTEXT");
            // org.json getJSONArray throws rather than returning null when the DN key is missing.
            // In that case control goes to the catch, and the OU_LIST already set by getDomain is
            // kept.
            if(domainOUList != null && domainOUList.getJSONArray(domainDN) != null)
            {
                domainDetails.put("OU_LIST", domainOUList.getJSONArray(domainDN));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in fillDomainDetails",e);
        }
    }

    /**
     * Fills domainDetails with DOMAIN_NAME and OU_LIST. Each DN in domainArray overwrites both
     * values in turn, so the last entry decides the result; dnDomainNameMap must be non-null
     * whenever domainArray has entries.
     */
    public static void getDomain(String domainName,JSONArray domainArray,JSONObject domainOUList,JSONObject dnDomainNameMap,JSONObject domainDetails)
    {
        JSONArray ouList=null;
        try
        {
            if(domainArray!=null)
            {

                String domain;
                for(int i=0;i<domainArray.length();i++)
                {
                    domain=domainArray.getString(i);
                    if(domainOUList!=null && domainOUList.length() > 0)
                    {
                        // org.json get throws for a DN missing from a non-empty domainOUList; the
                        // catch then skips both puts, leaving domainDetails without these keys.
                        ouList=(JSONArray) domainOUList.get(domain);
                    }
                    domainName=(String) dnDomainNameMap.get(domain);
                }
            }
            // With no name from the request or the array, the first configured domain whose
            // IS_DEFAULT_DOMAIN equals "true" (ignoring case) is chosen, in the iteration order of
            // the keys.
            if(domainName==null)
            {
                JSONObject configuredDomains=DomainHandler.getConfiguredDomains();
                Iterator keys=configuredDomains.keys();
                while(keys.hasNext())
                {
                    String distinguishedName = (String) keys.next();
                    JSONObject singleDomainDetails=configuredDomains.optJSONObject(distinguishedName);
                    if(singleDomainDetails!=null)
                    {
                        String defaultDomain= (String) singleDomainDetails.get("IS_DEFAULT_DOMAIN");
                        if(defaultDomain.equalsIgnoreCase("true"))
                        {
                            domainName = singleDomainDetails.optString("DOMAIN_NAME");
                            break;
                        }
                    }

                }
            }
            // OU_LIST is always an array when the method completes normally; an empty array means
            // no OU restriction came from the request.
            if(ouList==null)
            {
                ouList = new JSONArray();
            }
            domainDetails.put("OU_LIST",ouList);
            domainDetails.put("DOMAIN_NAME", domainName);

        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"Exception in getDomain",ex);
        }
    }
    
    /**
     * Maps a report id to a comma-separated list of quoted audit action names, ready to use inside
     * an SQL IN list. An unknown id yields an empty buffer, and a null id is caught and also
     * yields an empty buffer.
     */
    public static StringBuffer getAuditName(String reportId)
    {
        StringBuffer action = new StringBuffer();
        try
        {
            if(reportId.equals("101"))
            {
                action.append("'audit.action.reset_pwd'");
            }
            else if(reportId.equals("102"))
            {
                action.append("'audit.action.unlocked'");
            }
            else if(reportId.equals("103"))
            {
                action.append("'audit.action.self_update'");
            }
			else if (reportId.equals(String.valueOf(403))) {
				action.append("'AGENT_RESET_PASSWORD'");
			}
			else if (reportId.equals(String.valueOf(404))) {
				action.append("'AGENT_UNLOCK_ACCOUNT'");
			}
			else if (reportId.equals("118")) {
				action.append("'MFA_VERIFICATION_FAILURE'");
			}
            else if(reportId.equals("106")){
                // These 18 identity-verification action names are repeated in
                // isIDVFailureReportDataAvailable, so changing one list without the other makes
                // the report and its data check disagree.
                action.append("'audit.action.security_ques','audit.action.verification_code','audit.action.authenticator_code','audit.action.ms_authenticator_code','audit.action.rsa_authentication','audit.action.radius_authentication','audit.action.mobile_app_auth.push','audit.action.mobile_app_auth.finger_print','audit.action.mobile_app_auth.qr_code','audit.action.mobile_app_auth.totp','audit.action.saml_idp_authentication','audit.action.ad_security_ques','audit.action.yk_authenticator_code','audit.action.zoho_one_authenticator_code','audit.action.backup_verification_code','audit.action.custom_totp_authenticator_code','audit.action.azure_nps_mfa', 'audit.action.fido_auth'");
            }
            else if(reportId.equals("108")){
        	        action.append("'audit.action.change_pwd'");
            }
            else if(reportId.equals("132")){
        	        action.append("'END_POINT_MFA_USAGE'");
            }
            else if(reportId.equals("133")){
                action.append("'MOBILE_MFA_USAGE'");
            } else if(reportId.equals("134")){
                action.append("'BACKUP_CODE_USAGE'");
            }
            else if(reportId.equals("119")){
        	        action.append("'PWD_ACC_EXP_NOTIFICATION'");
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"Exception in getAuditName",ex);
        }
        return action;
    }
    
    /**
     * Merges the current page's checkbox changes into the session lists. Picks on this page are
     * added to SELECTED_USERS and removed from REJECTED_USERS; unpicks not re-picked on the same
     * page go the other way. Example: the session holds selected [A] and rejected [B], and the
     * request selects [B] and rejects [A]. The result is selected [B] and rejected [A].
     */
    public static void checkAndSetSelectedObjectGUIDs(HttpServletRequest request, JSONObject requestObj)
    {
    	try {
    		ArrayList<String> rejectedUsers = request.getSession().getAttribute("REJECTED_USERS") != null ? (ArrayList<String>)(request.getSession().getAttribute("REJECTED_USERS")) : new ArrayList<String>();
    		ArrayList<String> selectedUsers = request.getSession().getAttribute("SELECTED_USERS") != null ? (ArrayList<String>)(request.getSession().getAttribute("SELECTED_USERS")) : new ArrayList<String>();
    		ArrayList<String> currentlySelected = new ArrayList<String>();
    		// The request value must be JSON array text; a missing key gives "", which JSONArray
    		// rejects, so the catch leaves both session lists unchanged.
    		JSONArray selectedUsersArray = new JSONArray(requestObj.optString("SELECTED_USERS"));
    		Long technicianLoginId = request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID") != null ? (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID") : null;
    		Hashtable userHash = ADMPUserHandler.getUser(technicianLoginId);
    		// The technician's own GUID is resolved so that the technician can never be added to
    		// their own selection; with no user record, an empty string is used.
    		String technicianObjectGuid = userHash.isEmpty() == false ? UserUtil.getUserObjectGUIDFromName((String)userHash.get("NAME"), (String)userHash.get("DOMAIN_NAME")) : "";
    		
    		if(!selectedUsersArray.isEmpty()) {
    			for(int i = 0; i < selectedUsersArray.length(); i++) {
    				String objectGuid = selectedUsersArray.getString(i);
    				currentlySelected.add(objectGuid);
    				if(!selectedUsers.contains(objectGuid) && !objectGuid.equalsIgnoreCase(technicianObjectGuid)) {
    					selectedUsers.add(objectGuid);
    				}
    				// ArrayList.remove(int) is called with the found index, so only one occurrence
    				// is removed; adds are deduplicated, so a single removal is enough.
    				int index = rejectedUsers.indexOf(objectGuid);
    				if(index != -1) {
    					rejectedUsers.remove(index);
    				}
    			}
    		}
    		JSONArray rejectedUsersArray = new JSONArray(requestObj.optString("REJECTED_USERS"));
    		if(!rejectedUsersArray.isEmpty()) {
    			for(int i=0; i < rejectedUsersArray.length(); i++) {
    				String objectGuid = rejectedUsersArray.getString(i);
    				// A GUID both picked and unpicked in the same request stays picked, because
    				// currentlySelected is checked first.
    				if(!currentlySelected.contains(objectGuid)) {
    					if(!rejectedUsers.contains(objectGuid)) {
    						rejectedUsers.add(objectGuid);
    					}
    					if(selectedUsers.contains(objectGuid)) {
    						selectedUsers.remove(objectGuid);
    					}
    				}
    			}
    		}
    		
    		// The lists are stored back explicitly; when the session had no list, the new
    		// ArrayList exists only locally until this point.
    		request.getSession().setAttribute("SELECTED_USERS", selectedUsers);
    		request.getSession().setAttribute("REJECTED_USERS", rejectedUsers);
    	} catch (Exception e) {
    		logger.log(Level.SEVERE,"Exception in checkAndSetSelectedObjectGUIDs",e);
		}
    }
    
    /**
	 * Used to set the IS_SELECTED flag for each element in the RESULTLIST; checks the REJECTED_USERS and SELECTED_USERS lists
	 *  to set the currently selected flag.
	 * @param request
	 * @param responseObj
	 */
	public static void updateSelectedList(HttpServletRequest request, JSONObject responseObj)
	{
		updateSelectedList(request, responseObj, "RESULTLIST");
	}

	/**
	 * Chooses which row field is compared with the session GUID lists: SAM_ACCOUNT_NAME by
	 * default, NAME for non-AD domains, and UNIQUE_MAPPING_ID for report 116, which overrides
	 * both. REPORT_ID must be an integer request parameter: parseInt is not guarded, so a bad
	 * value throws to the caller.
	 */
	public static void updateSelectedList(HttpServletRequest request, JSONObject responseObj, String propertyName)
	{
		String paramName = "SAM_ACCOUNT_NAME";
		if (CommonUtil.isNonADDomain(responseObj.optString("DOMAIN_NAME", null))) {
			paramName = "NAME";
		}
			
		if (116 == Integer.parseInt(request.getParameter("REPORT_ID"))) {
			paramName = "UNIQUE_MAPPING_ID";
		}
		
		updateSelectedList(request, responseObj, propertyName, paramName);
	}
	
	/**
	 * Sets IS_SELECTED on each row as (SELECT_ALL and not rejected) or explicitly selected. For
	 * example, with select-all on and rejected [x], row x is false unless x is also in the
	 * selected list.
	 */
	public static void updateSelectedList(HttpServletRequest request, JSONObject responseObj, String propertyName, String paramName)
	{
		ArrayList<String> selectedUsersList = (request.getSession().getAttribute("SELECTED_USERS") != null) ?
				(ArrayList<String>)(request.getSession().getAttribute("SELECTED_USERS")) : new ArrayList<String>();
		ArrayList<String> rejectedUsersList = (request.getSession().getAttribute("REJECTED_USERS") != null) ?
				(ArrayList<String>)(request.getSession().getAttribute("REJECTED_USERS")) : new ArrayList<String>();
		try{
			Boolean isSelectAll = responseObj.optBoolean("SELECT_ALL",false);
			JSONArray resultData = responseObj.optJSONArray(propertyName);
			JSONArray tempData = new JSONArray();
			// A missing property gives a null array; the resulting exception is caught and the
			// response keeps its original rows.
			int length = resultData.length();
			for(int i=0; i < length; i++)
			{
				JSONObject result = (JSONObject)resultData.get(i);
				result.put("IS_SELECTED", (isSelectAll && rejectedUsersList.indexOf(result.optString(paramName, "")) == -1) || selectedUsersList.indexOf(result.optString(paramName, "")) != -1);
				tempData.put(result);
			}
			// The rows are re-added to a new array, but they are the same objects already changed
			// by the put above.
			responseObj.put(propertyName, tempData);
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception in updateSelectedList",e);
		}
	}
	
	/**
	 * 	this function is used for putting search string as the SEARCH_STRING attribute to the searching attribute in column list
	 * @param searchString
	 * @param columnList
	 * @throws JSONException
	 */
	public static void setSearchCriteriaInColumnList(String searchString, JSONArray columnList) throws JSONException  {
		try {
		if(searchString !=null && searchString.length()>0) {
			    String[] splittedStr = searchString.split(Pattern.quote("||"));
				for(String param:splittedStr)
				{
					String[] arr = param.split("=", 2);
					for(int i=0;i < columnList.length();i++)
					{
						JSONObject column = (JSONObject)columnList.get(i);
						if(column.optString("ATTRIB_COLUMN_NAME").equalsIgnoreCase(arr[0]) || ("SEARCH_" + column.optString("ATTRIB_ID")).equalsIgnoreCase(arr[0])) {
							// The single-argument URLDecoder.decode uses the platform default
							// charset.
							column.put("SEARCH_STRING", URLDecoder.decode(arr[1]));
						}
					}
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in setSearchCriteriaInColumnList", e);
		}
	}

	/**
	 * Counts selected objects for the whole result set. Under select-all it is the total minus the
	 * rejected count, for example 50 - 3 = 47; otherwise it is the size of the selected list. Any
	 * failure returns 0.
	 */
	public static int getSelectedObjCount(HttpServletRequest request, JSONObject responseObj) {
		int selectedObjCount = 0;
		HttpSession session = request.getSession();
		try {
			// A total cached in the session takes precedence over the response's TOTALCOUNT.
			int totalCount = session.getAttribute("TOTAL_COUNT") != null ? (int) session.getAttribute("TOTAL_COUNT") : (int) responseObj.getInt("TOTALCOUNT");
			if (session.getAttribute("SELECT_ALL") != null && (boolean) session.getAttribute("SELECT_ALL")) {
				// Select All is checked
				selectedObjCount = totalCount - (session.getAttribute("REJECTED_USERS") != null ? ((ArrayList<String>)session.getAttribute("REJECTED_USERS")).size() : 0) ;
			} else {
				// Select All is unChecked
				selectedObjCount = session.getAttribute("SELECTED_USERS") != null ? ((ArrayList<String>)session.getAttribute("SELECTED_USERS")).size() : 0;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getSelectedObjCount", e);
		}
		
		return selectedObjCount;
	}

	/**
	 * Builds a pattern-match criteria for each "column=value" pair and ANDs them together. For
	 * example, "NAME=jo%20n||MAIL=x" gives NAME matching "*jo n*" AND MAIL matching "*x*". Nothing
	 * here is caught: a null text, an empty text or a pair with no "=" throws to the caller.
	 */
	public static Criteria getSearchCriteria(String tableName, String searchString) {
		Criteria searchCrit = null;
		String[] searchCriteriaValues = searchString.split(Pattern.quote("||"));
		for(String param : searchCriteriaValues)
		{
			String[] searchStringProp = param.split("=", 2);
			//decoding the URL-encoded search term
			searchStringProp[1] = URLDecoder.decode(searchStringProp[1]);
			String searchColumn = searchStringProp[0];
			// The value is escaped before the wildcards are added, so special characters typed by
			// the user are matched literally inside the pattern.
			Criteria crit = new Criteria(Column.getColumn(tableName, searchColumn), "*" + QueryUtil.mickeyCriteriaEscape(searchStringProp[1]) + "*", 2, false);
			if(searchCrit != null) {
        	searchCrit = searchCrit.and(crit);
            } else {
                searchCrit = crit;
            }
		}
		return searchCrit;
	}
	
	/**
	 * Collects export options into exportSettings: the description, an optional uploaded logo and
	 * the flag for showing the logo on every page. EXS_LOGO_PATH is set only when a file was
	 * uploaded.
	 */
	public static void parseExportSettings(HttpServletRequest request, Integer reportId, JSONObject exportSettings) throws Exception 
	{
		String description = request.getParameter("EXS_DESCRIPTION");
		String serverHome = System.getProperty("user.dir");
		// The logo folder is built relative to the working directory, one level up under the
		// webapp's images/logos path, matching the web path stored in logoPath.
		String directory=serverHome+File.separator+".."+File.separator+"webapps"+File.separator+"adssp"+File.separator+"images"+File.separator+"logos";
		String logoPath="images/logos/";
		File formFile = FileUtil.getFileFromRequest(request,"EXS_LOGO_PATH");
		
		if(formFile != null && formFile.getName() != null && formFile.getName().length() > 0)
		{
			// In a cluster where file updates are not allowed, an upload aborts the whole call
			// with the localized message, and no settings are written.
			if(!ClusterUtil.isFileUpdateAllowed())
			{
				String message=I18N.getInstance().getBundle().getString("ads.cluster.file_update_not_allowed");
				throw new Exception(message);
				
			}
			String ext = "jpg";
			String fileName = formFile.getName();
			
			// The extension is taken from the last dot (dot included) only when that dot is not
			// the first character; otherwise the default is used.
			if(!fileName.equals("") && (fileName.lastIndexOf('.') > 0))
			{			
				ext = (fileName.substring(fileName.lastIndexOf('.')));		
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
			// The uploaded name is not kept; the stored name is the current time at second
			// resolution plus the extension.
			fileName = sdf.format(new Date())+ext;
			logger.log(Level.FINE, "Random generated fileName:"+fileName);
			FileUtil.storeFile(formFile, directory, fileName,FileUtil.WHITE_LISTED_FILE_PATHS.EXPORT_REPORT);
			logoPath=logoPath+fileName;
			exportSettings.put("EXS_LOGO_PATH",logoPath);
		}
		String logoInAllHeader = request.getParameter("EXS_LOGO_IN_ALL_HEADER");
		// An HTML checkbox sends "on" when ticked; any other value, including a missing parameter,
		// becomes "false".
		logoInAllHeader = "on".equalsIgnoreCase(logoInAllHeader)?"true":"false";
		logger.log(Level.FINE, "Include logo in all pages:"+logoInAllHeader);
		exportSettings.put("REPORT_ID", reportId);
		exportSettings.put("EXS_DESCRIPTION", description);
		exportSettings.put("EXS_LOGO_IN_ALL_HEADER", logoInAllHeader);
    }
	
/**
 * Returns REPORT_ID values as stored in the rows, in the order the persistence layer yields them;
 * an empty list means either no matches or a failure.
 */
public static List getReportList(Long... subCategoryList) {
		
		List reportList = new ArrayList<>();
		
		try {
			Criteria reportCriteria = new Criteria(Column.getColumn("ADSMReports", "SUB_CATEGORY_ID"), subCategoryList, 8);
			DataObject reportsObj = DBUtil.getPersistence().get("ADSMReports", reportCriteria);
			Iterator adsmreports = reportsObj.getRows("ADSMReports");
			
			//collecting the ids of the reports in the given sub categories
			while (adsmreports.hasNext()) {
				Row row = (Row) adsmreports.next();
				Object reportId = row.get("REPORT_ID");
				reportList.add(reportId);
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE,"::Exception message::"+"getReportList::"+e.getMessage(),e);
		}
		return reportList;
	}

    /**
     * Turns the UI filter array into one criteria. Filters are combined left to right, each joined
     * by AND when its FILTER_CONDITION is 0 and by OR otherwise. For example, f0, f1 (0) and f2
     * (1) give (f0 AND f1) OR f2. An empty array returns null.
     */
    public static Criteria getFilterCriteria(JSONArray filterArray, JSONObject reportData){
        Criteria filterCriteria = null;
		try {
			String attributeTableName =  "ADSMAttributeDetails";
			int reportId = (int) reportData.optInt("REPORT_ID");
			ArrayList<String> mfaTrustExcludeOption = new ArrayList<>(Arrays.asList(ReportHandler.MFA_TRUSTED_MACHINE_EXCLUDE_FITLERS));
			String domainComputerTableName = DomainUtil.getDomainComputerTableName(reportData.optString("DOMAIN_NAME"));
			
			// Loads the table of each filter-enabled attribute in this report, keyed by ATTRIB_ID,
			// so each filter's COLUMN_ID can be mapped to its table.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(attributeTableName));
			selectQuery.addJoin(new Join(Table.getTable(attributeTableName), Table.getTable("ADSMViewReports"),
				new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" }, 2));
			
			selectQuery.setCriteria(new Criteria(Column.getColumn(attributeTableName, "IS_FILTER_COLUMN"), "true", 0)
					.and(new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0)));
			selectQuery.addSelectColumn(Column.getColumn(attributeTableName, "ATTRIB_ID"));
			selectQuery.addSelectColumn(Column.getColumn(attributeTableName, "TABLE_NAME"));
			DataObject dataObject = DBUtil.getPersistence().get(selectQuery);
			JSONObject attributeIdsVsTableName = DBUtil.getKeyVsValueObjectFromDB(attributeTableName, "ATTRIB_ID", "TABLE_NAME", (Criteria) null, dataObject);

			for (int i = 0; i < filterArray.length(); i++) {
				JSONObject filter = filterArray.getJSONObject(i);
				String columnName = filter.optString("COLUMN_NAME");
				String columnId = filter.optString("COLUMN_ID");
				String filterValue = filter.optString("FILTER_VALUE");
				// Values listed as MFA trusted-machine exclude options are blanked before use.
				filterValue = !mfaTrustExcludeOption.contains(filterValue) ? filterValue : "";
				int queryConstant = filter.optInt("QUERY_CONSTANT");
				// Only these query constants have their value escaped; the others pass the value
				// unchanged.
				if(10 == queryConstant || 11 == queryConstant ||
						2 == queryConstant ||	3 == queryConstant ||
								12 == queryConstant || 13 == queryConstant) {
					filterValue = QueryUtil.criteriaEscape(filterValue);
				}
				int columnType = filter.optInt("COLUMN_TYPE");
				String attribTableName = attributeIdsVsTableName.optString(columnId);
				// The computers-table placeholder is swapped for the domain's real computer table;
				// an unknown COLUMN_ID leaves the table name empty.
				switch (attribTableName) {
					case "%domainName%_Computers":
						attribTableName = domainComputerTableName;
						break;
					default:
						break;
				}
				Criteria columnCriteria = null;
				switch (columnType) {
				default:
					if(reportId == 137 && "adssp.mfa.module.machine.mfa".equalsIgnoreCase(filterValue)) {
				    	   columnCriteria = getMachineMFATrustCriteria(attribTableName, columnName, queryConstant);
				    } else {
				    	   columnCriteria = new Criteria(Column.getColumn(attribTableName, columnName), filterValue, queryConstant);
				    }
					break;
				case 3:
					// date column
					Long fromTime = AuditTimeUtil.convertUTCToLocal(String.valueOf(filter.optLong("START_DATE")));
					Long toTime = AuditTimeUtil.convertUTCToLocal(String.valueOf(filter.optLong("END_DATE")));
					if(queryConstant == 0 || queryConstant == 14) {
						columnCriteria = new Criteria(new Column(attribTableName, columnName), new Long[] {fromTime, toTime}, 14);
					} else if(queryConstant == 1 || queryConstant == 15) {
						columnCriteria = new Criteria(new Column(attribTableName, columnName), new Long[] {fromTime, toTime}, 15);
					} else if(queryConstant == 5 || queryConstant == 7 ) {
						columnCriteria = new Criteria(new Column(attribTableName, columnName), fromTime, queryConstant);
					}
					break;
				}
				if (i == 0) {
					filterCriteria = columnCriteria;
				} else {
					filterCriteria = (int) filter.optInt("FILTER_CONDITION") == 0 ?
							filterCriteria.and(columnCriteria) : filterCriteria.or(columnCriteria);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception in getFilterCriteria method ", e);
		}
		return filterCriteria;
    }
	
	/**
	 * Builds one criteria per trusted-machine exclude value. With queryConstant 0 they are ORed;
	 * with any other constant they are ANDed. An empty exclude list returns null.
	 */
	public static Criteria getMachineMFATrustCriteria(String tableName, String columnName, int queryConstant) {
		Criteria machineMFATrustEqualCriteria = null;
		for(int i=0; i<ReportHandler.MFA_TRUSTED_MACHINE_EXCLUDE_FITLERS.length; i++) {
			if(i == 0) {
				machineMFATrustEqualCriteria = new Criteria(Column.getColumn(tableName, columnName),ReportHandler.MFA_TRUSTED_MACHINE_EXCLUDE_FITLERS[i], queryConstant);
			}else {
				machineMFATrustEqualCriteria = queryConstant == 0 ? 
						machineMFATrustEqualCriteria.or(new Criteria(Column.getColumn(tableName, columnName), ReportHandler.MFA_TRUSTED_MACHINE_EXCLUDE_FITLERS[i], queryConstant)) :
							machineMFATrustEqualCriteria.and(new Criteria(Column.getColumn(tableName, columnName), ReportHandler.MFA_TRUSTED_MACHINE_EXCLUDE_FITLERS[i], queryConstant));
			}
		}
		return machineMFATrustEqualCriteria;
	}
	
	 /**
	  * Returns the raw value of the first pair whose key matches the column name ignoring case,
	  * without URL-decoding. It returns "" when nothing matches; a matching key with no "=" makes
	  * index 1 throw.
	  */
	 public static String getSearchStringColumnValue(String searchString,String searchColumnName) {
        String[] searchObjectArray = searchString.split(Pattern.quote("||"));
        for(String param : searchObjectArray) {
                String[] searchObject = param.split("=", 2);
            if (searchObject[0].equalsIgnoreCase(searchColumnName)) {
                return searchObject[1];
            }
        }
        return "";
    }

    /**
     * Turns each view-column Properties into a JSONObject with the same keys; a failure keeps the
     * columns converted so far.
     */
    public static JSONArray getReportsColumnListDetails(Integer reportId, JSONObject reportData){
        JSONArray reportColumnDetails = new JSONArray();
		try {
			ArrayList viewColumnsArray = ReportAttributeHandler.getInstance().getViewColumn(reportId, null ,reportData.optString("DOMAIN_NAME"), false);
			for (int i = 0; i < viewColumnsArray.size(); i++) {
				JSONObject columnObject = new JSONObject((Properties) viewColumnsArray.get(i));
				reportColumnDetails.put(columnObject);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception in getReportsColumnListDetails method. ", e);
		}
        return reportColumnDetails;
    }
    
    /**
     * @param properties -> must contain TABLE_NAME,FROM_TIME,TO_TIME,COLUMNS in mandatory.
     * @return List<String> : List of lookup table names of the given table, within the time range, that hold rows matching COLUMNS.
     */
    public static List<String> getLookUpTableNames(JSONObject properties) {
	List<String> tableNameList = new ArrayList<String>();
	try {
		
	    String tableName = properties.getString("TABLE_NAME");
	    Long fromTime = properties.getLong("FROM_TIME");
	    Long toTime = properties.getLong("TO_TIME");
	    JSONArray columns = properties.getJSONArray("COLUMNS");
	    
	    DataObject dObj = DBUtil.getPersistence().get(metaDataQuery(fromTime,toTime,tableName));
	    if(!dObj.isEmpty()) {
		Iterator Itr = dObj.getRows("SSPMETATABLE");
		while (Itr.hasNext()) {
		    Row row = (Row) Itr.next();
		    String lookUpTableName = (String) row.get("LOOKUP_TABLENAME");
		    
		    /**
		     * Parsing the JSONArray to form a Criteria to get dataObject.
		     */
		    Criteria primaryCriteria = null;
		    for (int i = 0; i < columns.length(); i++) {
			JSONObject currentColumn = columns.getJSONObject(i);
			String columnName = currentColumn.getString("COLUMN_NAME");
			Object columnValue = currentColumn.get("COLUMN_VALUE");
			int comparator = currentColumn.getInt("COMPARATOR");
			// Conditions are ANDed in array order, each using its own COMPARATOR code against the
			// current lookup table.
			if (primaryCriteria == null) {
			    primaryCriteria = new Criteria(new Column(lookUpTableName, columnName), columnValue, comparator);
			} else {
			    primaryCriteria = primaryCriteria.and(new Criteria(new Column(lookUpTableName, columnName), columnValue, comparator));
			}
		    }
		    DataObject dataObject = DBUtil.getPersistence().get(lookUpTableName, primaryCriteria);
		    if (!(dataObject.isEmpty())) {
			tableNameList.add(lookUpTableName);
		    }
		}
	   } 
	} catch(Exception e) {
	    logger.log(Level.SEVERE,"Exception in getLookUpTableNames: " +e);
	}
	return tableNameList;
    }
    
    /**
     * get all the lookup table that are available for a table 
     * @param tableName
     * @return List<string> : list of lookup tables present for specific table
     */
    public static List<String> getAllLookUpTableNames(String tableName) {
	List<String> allLookupTables = new ArrayList<>();
	try {
	    SelectQueryImpl sq = new SelectQueryImpl(new Table("SSPMETATABLE"));
	    sq.setCriteria(new Criteria(new Column("SSPMETATABLE", "TABLE_NAME"), tableName, 0));
	    sq.addSelectColumn(new Column("SSPMETATABLE", "LOOKUP_TABLENAME"));
	    DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(sq);
	    if (!dataObject.isEmpty()) {
		Iterator it = dataObject.getRows("SSPMETATABLE");
		while (it.hasNext()) {
		    Row r = (Row) it.next();
		    allLookupTables.add((String) r.get("LOOKUP_TABLENAME"));
		}
	    }
	}
	catch(Exception e) {
	    logger.log(Level.SEVERE,"Exception in getAllLookUpTableNames: " +e);
	}
	return allLookupTables;
    }
    
    /**
     * @param allIDVFTableNames
     * @return true if any of the given existing tables holds identity verification failure actions in its TYPE column.
     */
    public static boolean isIDVFailureReportDataAvailable(List<String> allIDVFTableNames) {
	logger.log(Level.INFO," SSPAudit count check starts...");
	 // Strips the quotes from the report-106 action list to get bare values for an array criteria
	 // on TYPE.
	 String[] identityVerificationFailuresArray = "'audit.action.security_ques','audit.action.verification_code','audit.action.authenticator_code','audit.action.ms_authenticator_code','audit.action.rsa_authentication','audit.action.radius_authentication','audit.action.mobile_app_auth.push','audit.action.mobile_app_auth.finger_print','audit.action.mobile_app_auth.qr_code','audit.action.mobile_app_auth.totp','audit.action.saml_idp_authentication','audit.action.ad_security_ques','audit.action.yk_authenticator_code','audit.action.zoho_one_authenticator_code','audit.action.backup_verification_code','audit.action.custom_totp_authenticator_code','audit.action.azure_nps_mfa', 'audit.action.fido_auth'".replaceAll("'", "").split(",");
  	try {
  	    // Tables are checked in list order, and missing ones are skipped; the method returns true
  	    // at the first table with a positive count, so later tables are never queried.
  	    for(String tableName : allIDVFTableNames) {
  	       if(ReportUtil.isAuditTableExist(tableName)) {
  	          logger.log(Level.INFO,"Checking IDV Count in Table Name : "+tableName);
  	 	  SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
  	 	  selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, "TYPE"), identityVerificationFailuresArray, 8));
  	 	  int count = DBUtil.getCount(selectQuery);
  	 	  if(count > 0) {
  	 	        logger.log(Level.INFO,"Current processed Table count is : "+count);
  	 	        return true;
  	 	  }
  	   }
  	}
  		return false;
  	}
  	     catch(Exception e) {
  	          logger.log(Level.SEVERE,"Exception in isIDVFailureReportDataAvailable method" , e);
  	          return false;
  	     }
     }
    
    /* To get a csv list from a csv file
	 * File file : the csv file to read.
	 * String encoding : Encoding specified to read the cvs file.
	*/
	public static Hashtable getListFromCSV(File file, String encoding)
	{
		// Multi-valued mode without a limit: every non-empty row is returned as a Vector of
		// fields.
		return getListFromCSV(file, encoding, false, 0);
	}
	
	/* To get a csv list from a csv file having single valued parameters
	 * File file : the csv file to read.
	 * String encoding : Encoding specified to read the cvs file.
	 * Boolean isSingleValued : If this value is set true then the it limits the parameters in the contents to be excactly 1.
	 * int limit : If limit is greater than zero, then it will set the size of the ArrayList that the file can contain.
	*/
	public static Hashtable getListFromCSV(File file, String encoding,  boolean isSingleValued, int limit) 
	{
		Vector headerVector = new Vector();
		Hashtable hashTab = new Hashtable();
		ArrayList<Vector> list = new ArrayList<Vector>();
		ArrayList singleValuedList = new ArrayList();
		try 
		{
			Boolean header=true;
			InputStream inputStream = new FileInputStream(file);
			// BOMInputStream drops a leading UTF-8 byte-order mark, so the first header field does
			// not start with it.
			BOMInputStream bOMInputStream = new BOMInputStream(inputStream);
			BufferedReader reader = new BufferedReader(new InputStreamReader(bOMInputStream,encoding));
			CSVReader csvReader = new CSVReader(reader);
			
			try 
			{
				if (header) 
				{
					headerVector = csvReader.getAllFieldsInLine();
					if(isSingleValued && headerVector.size() != 1)
					{
						hashTab.put("HeaderVector", null);
					}
					hashTab.put("HeaderVector", headerVector);
				}
			}
			catch(Exception ex) 
			{
				logger.log(Level.SEVERE,"::Exception message::"+"getListFromCSV::"+ex.getMessage(),ex);
				csvReader.close();
			} 
			try 
			{
				// Reads until getAllFieldsInLine throws; EOFException is the normal way out of
				// this loop.
				while(true) 
				{
					Vector valuesVector = csvReader.getAllFieldsInLine();
					// Empty lines are skipped and do not count toward the limit.
					if(!valuesVector.isEmpty() && valuesVector.size() != 0) 
					{
						if(isSingleValued)
						{
							// A row with more than one field in single-valued mode sets the list
							// to null and stops reading, which tells the caller the file is
							// invalid.
							if(valuesVector.size() > 1)
							{
								singleValuedList = null;
								break;
							}
							else if(limit > 0)
							{
								singleValuedList.add(valuesVector.get(0));
								limit--;
							}
							else
							{
								break;
							}
						}
						else
						{
							list.add(valuesVector);
						}
					}		
				}
			} 
			catch (EOFException eofexception) 
			{
				csvReader.close();
				logger.log(Level.SEVERE,"Reached the End of File");
			}
			catch (Exception exception) 
			{
				csvReader.close();
				logger.log(Level.SEVERE,"::Exception message::"+"getListFromCSV::"+exception.getMessage(),exception);
			}
			if(isSingleValued)
			{
				hashTab.put("CsvList", singleValuedList);
			}
			else
			{
				hashTab.put("CsvList", list);	
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"::Exception message::"+"getListFromCSV::"+e.getMessage(),e);
		}
		return hashTab;
	}
	
	   /**
     * The method to read the category from the ADSMReportCategory table in the database.
     * returns the DataObject containing the required data(category)
     */
    public static DataObject getReportCategories () {
    	
    	DataObject dataObj = null;
    	
    	try {
    		SelectQuery query = new SelectQueryImpl(new Table("ADSMReportCategory"));
    		query.addSelectColumn(new Column("ADSMReportCategory","REPORT_CATEGORY_ID"));
    		query.addSelectColumn(new Column("ADSMReportCategory","REPORT_CATEGORY_NAME"));
    		
    		SortColumn sortColumn= new SortColumn(new Column("ADSMReportCategory","PRIORITY"),true);
    		query.addSortColumn(sortColumn);
    		
        	dataObj = CommonUtil.getPersistence().get(query);
    	} catch (Exception e) {
    		logger.log(Level.SEVERE,":: Exception in the getReportCategories::"+e.getMessage(),e);
    	}
    	return dataObj;
    }
    
    /**
     * The method to read the list of reports present in the database table for the action ids of the user
     * present in the session
     * @param request
     * @return dataObject having the list of reports
     */
    public static DataObject getReports (HttpServletRequest request) {
    	HttpSession session = request.getSession();
    	
    	Hashtable aaaDetails = (Hashtable)session.getAttribute("ADMP_AAA_DETAILS");
    	ArrayList actionIds = (ArrayList)aaaDetails.get("ACTION_IDS_OF_USER");
    	Long[] ids = (Long[]) actionIds.toArray(new Long[0]);
    	
    	return getReports(ids);	  
    }
    
    /**
     * The method to read the list of reports present in the database table for the given action ids
     * @param actionIds
     * @return dataObject having the list of reports
     */
    public static DataObject getReports (Long[] actionIds) {
    	
    	DataObject dataObj = null;
    	
    	try {
    		SelectQuery query = new SelectQueryImpl(new Table("ADSMReports"));
    		    		
    		Column id = new Column("ADSMReports","REPORT_ID");
    		Column name = new Column("ADSMReports","REPORT_NAME");
    		Column categoryId = new Column("ADSMReports","SUB_CATEGORY_ID");
    		Column description = new Column("ADSMReports","DESCRIPTION");
    		Column priority = new Column("ADSMReports","PRIORITY");
    		Column url = new Column("ADSMReports","URL");

    		ArrayList list =new ArrayList();
    		
    		list.add(id);
    		list.add(name);
    		list.add(categoryId);
    		list.add(description);
    		list.add(priority);
    		list.add(url);
    		
    		query.addSelectColumns(list);
    		
    		Column col = new Column("ADSMReports","PRIORITY");
    		SortColumn sort=new SortColumn(col,true);
    		
    		query.addSortColumn(sort);
    		
    		// The action criteria must be set first, because the license restriction below reads
    		// getCriteria and ANDs onto it.
    		query.setCriteria(CommonUtil.getActionCriteria("ADSMReports", actionIds));
    		
    		ArrayList purchasedReports = LicenseUtil.getPurchasedComponentReports();

    		// A null or empty purchased list adds no restriction, so every report allowed by the
    		// actions is returned.
    		if(purchasedReports != null && !purchasedReports.isEmpty()) {
				query.setCriteria(query.getCriteria().and(
						new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"),
								purchasedReports.toArray(new Integer[purchasedReports.size()]), 8)));
    		}

        	dataObj = CommonUtil.getPersistence().get(query);
    	} catch (Exception e) {
    		logger.log(Level.SEVERE,":: Exception in the getReports::"+e.getMessage(),e);
    	}
    	return dataObj;
    }

    /**
     * Returns every column of the reports in one sub-category, ordered by PRIORITY, with the same
     * purchased-report restriction as the action-based overload; null on failure.
     */
    public static DataObject getReports (Long categoryId) {
    	DataObject obj = null;
    	try {
    		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReports"));
    		Criteria crit = new Criteria(Column.getColumn("ADSMReports", "SUB_CATEGORY_ID"), categoryId, 0);
    		
    		Column column =  Column.getColumn("ADSMReports", "PRIORITY");
    		SortColumn sort=new SortColumn(column,true);

    		query.addSortColumn(sort);
    		query.addSelectColumn(Column.getColumn("ADSMReports", "*"));
    		query.setCriteria(crit);

    		ArrayList purchasedReports = LicenseUtil.getPurchasedComponentReports();

    		if(purchasedReports != null && !purchasedReports.isEmpty()) {
				query.setCriteria(query.getCriteria().and(
						new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"),
								purchasedReports.toArray(new Integer[purchasedReports.size()]), 8)));
			}
    		obj = CommonUtil.getPersistence().get(query);
    	} catch (Exception e) {
    		logger.log(Level.SEVERE,":: Exception in the getReports::"+e.getMessage(),e);
    	}
    	return obj;
    }

	/**
	 * Labels how the user reached the portal. Native apps are checked before the generic mobile
	 * test so that they report their provider name. With a login bean whose isGina is "yes", the
	 * label is MAC for a Macintosh User-Agent and GINA otherwise; every other case is WebPage.
	 */
	public static String getSSPAccessMode(HttpServletRequest request){
		HttpSession session = request.getSession();
		DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute("LoginBean");

		if (MobileUtil.isNativeApp(request)) {
			return MobileUtil.getMobileProvider(request);
		} else if (MobileUtil.isMobile(request)) {
			return "MApp";
		}else if(bean != null){
			String isGina = (String) bean.get("isGina");
			Boolean isMac = request.getHeader("User-Agent").toLowerCase().indexOf("macintosh")!=-1;
			return (isGina != null && isGina.equalsIgnoreCase("yes") ? (isMac ? "MAC" : "GINA") :  "WebPage");
		}else {
			return "WebPage";
        }
    }
}
