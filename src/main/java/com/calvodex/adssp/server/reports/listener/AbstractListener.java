/*
 * Collects directory objects into per-generation database result tables, then pages, searches,
 * formats and exports those results. A report is first configured from a row by init. Then
 * start(...) records a generation entry and launches an Action thread, which calls the subclass's
 * doAction once per container. doAction feeds each object back through addRow into a
 * DirectorySearchQueue tagged with the generation id. completedAction waits for that queue to
 * drain and marks the generation finished, while stop, controlUI and executeTask poll the shared
 * isCompleted and continueAction flags. Reading goes through getRows, which selects from
 * resultTableName joined to per-attribute tables and formats each cell with getUICustomizedValues;
 * exportReport pushes those rows through JasperReports.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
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
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.GroupUtil;
import com.adventnet.sym.adsm.common.server.util.QueryUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.admin.RestrictUsersHandler;
import com.calvodex.adssp.server.configuration.util.CustomPolicyUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.directorysearch.DirectorySearchQueue;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportTaskInterface;
import com.calvodex.adssp.server.reports.export.JRDesignUtil;
import com.calvodex.adssp.server.reports.export.ReportExportUtil;
import com.calvodex.adssp.server.reports.export.ReportExporter;
import com.calvodex.adssp.server.reports.export.ReportJRDataSource;
import com.calvodex.adssp.server.reports.util.PasswordAgeUtil;
import com.calvodex.adssp.server.selfservice.GroupSubscriptionHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserAccountControlUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply only doAction; everything else is instance state shared between the request
 * thread, the Action thread and the polling loops. start returns at once while isCompleted is
 * false, so an instance runs one generation at a time.
 */
public abstract class AbstractListener implements NativeListener, ReportTaskInterface
{
    /**
     * Bit flags of the directory groupType value. getDBCustomizedValues tests the same literal
     * bits rather than these names. LOCAL_GROUP carries the same value as DOMAIN_LOCAL_GROUP, and
     * SECURITY_ENABLED is the sign bit, so as an int it is negative.
     */
    public static final int ADS_GROUP_TYPE_GLOBAL_GROUP                         = 0x00000002;
    public static final int ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP                   = 0x00000004;
    public static final int ADS_GROUP_TYPE_LOCAL_GROUP                          = 0x00000004;
    public static final int ADS_GROUP_TYPE_UNIVERSAL_GROUP                      = 0x00000008;
    public static final int ADS_GROUP_TYPE_SECURITY_ENABLED                     = 0x80000000;

    private static final Logger REPORT_LOGGER = Logger.getLogger(AbstractListener.class.getName());
    
    /**
     * Set to false by exportReport once it has built its data source.
     */
    boolean data_available = true;
    protected Integer reportId = null;
    protected Long generationId = null;
    /**
     * Defaults to 1 until setGenerationId or start copies the session login id; executeTask passes
     * 1 explicitly to its Action.
     */
    protected Long loginId = 1L;
    protected PrintWriter out = null;
    /**
     * True means no generation is running; start refuses to begin while false, and completedAction
     * sets it back to true as its last step.
     */
    protected boolean isCompleted = true;
    /**
     * Cleared by stop to ask the running action to end; controlUI's loop also exits when it is
     * false.
     */
    protected boolean continueAction = true;
    protected boolean isGinaAction = false;
    protected boolean isRestrictedUserReport = false;
    protected boolean dontInheritChildOus = false;
    
    /**
     * Poll interval for controlUI: the first sleep lasts 700 ms, and every later sleep lasts 200
     * ms.
     */
    protected long sleepMillis = 700L;
    
    /**
     * Buffered output fragments. updateOutList writes at most the first 24 entries and then clears
     * the whole list.
     */
    private ArrayList updateList = null;
    
    /**
     * Replaced with a fresh queue by each init call, so a listener must be initialized before rows
     * are added.
     */
    protected DirectorySearchQueue queue = null;
    
    /**
     * Taken from the report configuration row. initTableDetails moves it to index 0 of tableNames.
     */
    protected String baseTableName = null;
    /**
     * Result table whose rows carry REPORT_GENERATION_ID; counts, row queries and getResultCount
     * all filter on the current generationId.
     */
    protected String resultTableName = null;
    protected String reportTableName = null;
    public String domainName = null;
    /**
     * Template holding {id,table,column} placeholders. getOnClickTextAttributes parses them into
     * extra select columns, and fillOnClickText substitutes row values into them.
     */
    protected String onClickText = null;
    /**
     * Receives guids only when isRestrictedUserReport is true; Action.run replaces it with an
     * empty list at the start of every run.
     */
    protected ArrayList guidList = null;
    /**
     * Lookup from lowercased LDAP attribute name to data type. getUICustomizedValues treats
     * entries typed DATETIME as custom dates.
     */
    protected Hashtable customAttribDataTypeMap = null;
    
    protected String desc = "";
    protected boolean updateDetails = true;
    protected String noOfObjects = "unlimited";
    /**
     * Saved as the STEPDays report parameter when completedAction finishes.
     */
    protected String stepNoOfDays = "";
    /**
     * When null, addRow maps every configured attribute; otherwise it maps only LDAP names in this
     * list.
     */
    protected ArrayList toBeExecutedAttributeList = null;
    /**
     * Set by initTableDetails for addRow. getAttributeList and getRows declare local lists with
     * the same name, which hide this field.
     */
    ArrayList tableNames = null;
    protected String title="Active Directory Reports";
    protected Long categoryId = new Long(1003);
    /**
     * Column shared by the result table and every detail table, used in every join and written
     * into every row addRow builds.
     */
    protected String tableKey = "OBJECT_GUID";
    /**
     * getGuid reads attrKey first and falls back to attrKey2 when the first is absent.
     */
    protected String attrKey = "objectGUID";
    protected String attrKey2 = "objectGUID";
    /**
     * totalCount grows by one per accepted object in addRow; Action.run logs it and then resets
     * both counters to zero.
     */
    protected int updatedCount = 0;
    protected int totalCount = 0;
    /**
     * Set by Action.run when a container fails; with several failures only the last message
     * survives. setReportRows and getResultCount read it.
     */
    protected String errorMessage = null;
    /**
     * Becomes 1 in start. setReportRows shows the no-reports message only when status is non-zero,
     * so it stays silent before any run.
     */
    protected int status = 0;
    /**
     * Characters that make getDynamicUpdateValues return "-" instead of the value.
     */
    private static char[] spec = {'\\', '\'', '&'};
    
    /**
     * Filled by init; getDescription, executeTask and exportReport read it, so one of the init
     * methods must run first.
     */
    protected ADSSPResourceBundle rb = null;
    /**
     * Custom attribute types are loaded once here, so the map reflects the definitions present
     * when the listener was created.
     */
    public AbstractListener()
    {
       updateList = new ArrayList();
       guidList = new ArrayList();
       customAttribDataTypeMap = ReportAttributeHandler.getCustomAttributesDataType();
    }

    public void getDescription() { 
        // Requires rb, so calling this before init throws a NullPointerException.
        desc = rb.getString("adssp.reports.common.text.report_generated");
    }
    /**
     * The password columns derived from pwdLastSet in getDBCustomizedValues also read
     * userAccountControl and msDS-ResultantPSO from the same property set, so both must be fetched
     * whenever pwdLastSet is. The caller's list is changed in place.
     */
    protected void checkAttributeList(ArrayList attributeList)
    {
        if(attributeList.contains("pwdLastSet"))
        {
            //pwdLastSet
            if(!attributeList.contains("userAccountControl"))
                attributeList.add("userAccountControl");
            if(!attributeList.contains("msDS-ResultantPSO"))
                attributeList.add("msDS-ResultantPSO");
            
            
        }
    }
    public Long getCategoryId()
    {
        return categoryId;
    }
    public String getReportTitle()
    {
        return title;
    }
    /**
     * Called once per container by Action.run with the domain from dnDomainNameMap and the
     * container DN. Results are expected to come back through addRow. A NativeException thrown
     * here becomes errorMessage via getExceptionMsg; any other exception uses its getMessage.
     */
    protected abstract void doAction(String domain,Long loginId,String domainDN,ArrayList attributeList,NativeListener listener) throws Exception;
   
    
    protected void updateOutList()
    {
        // Nothing is written when the buffer is empty. Entries beyond the 24th are cleared without
        // being written.
        if(updateList.size()>0)
        {
            REPORT_LOGGER.log(Level.INFO, "REPORT UPDATE COUNTS : " + updateList.size());
            for(int i=0;i<updateList.size()&&i<24;i++)
            {
               out.write((String)updateList.get(i));
               out.flush();
            }
            updateList.clear();
        }
    }
    /**
     * Background variant: it uses the default resource bundle and reads no request, so
     * generationId stays unset until setGenerationId or start supplies one.
     */
    public void init(Row r)
    {  
        queue = new DirectorySearchQueue();
        rb = ResourceBundleMgr.getInstance().getBundle();
        baseTableName = (String) r.get("BASE_TABLE_NAME");
        resultTableName = (String) r.get("RESULT_TABLE_NAME");
        reportId = (Integer) r.get("REPORT_ID");
        onClickText = (String) r.get("ONCLICK_TEXT");
        title = rb.getString((String)r.get("REPORT_NAME"));  
        // Report 308 never gets restricted-user handling, even when its id is a key of
        // RestrictUsersHandler.accountType.
        isRestrictedUserReport =  RestrictUsersHandler.accountType.containsKey(reportId.toString()) && !reportId.equals(308);
        initTableDetails();
    }

    public void shutDownQueue()
    {
        queue.shutDown();
    }
    /**
     * Request variant of init: it takes the localized bundle from the request and then resolves
     * which generation to show.
     */
    public void init(HttpServletRequest request,Row r)
    {
        REPORT_LOGGER.log(Level.INFO, "REPORT QUEUE INITIALIZATION... ");
        queue = new DirectorySearchQueue();
        rb = ResourceBundleMgr.getInstance().getBundle(request);
        baseTableName = (String) r.get("BASE_TABLE_NAME");
        resultTableName = (String) r.get("RESULT_TABLE_NAME");
        reportId = (Integer) r.get("REPORT_ID");
        onClickText = (String) r.get("ONCLICK_TEXT");
        title = rb.getString((String)r.get("REPORT_NAME"));
       
        // Must follow the reportId assignment, because the fallback lookup in setGenerationId
        // queries by reportId.
        setGenerationId(request);
        isRestrictedUserReport =  RestrictUsersHandler.accountType.containsKey(reportId.toString()) && !reportId.equals(308);
        initTableDetails();
    }
    /**
     * Base properties for the queue. Action.run calls this once per run and then adds domainName
     * for each container, so generationId must already be assigned when the thread starts.
     */
    public Hashtable getQueueProps()
    {
        Hashtable tableProps = new Hashtable();
        tableProps.put("generationId", generationId);
        tableProps.put("resultHandling", "add");
        return tableProps;
    }
    /**
     * An explicit GENERATION_ID parameter wins. A parameter that is missing, empty or the literal
     * text null falls back to the most recent generation for the requested domain, or for the
     * login's default domain. With no domain at all, the fallback uses the report and login alone.
     */
    public void setGenerationId(HttpServletRequest request)
    {
        HttpSession session = request.getSession();
        loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        String generationIdStr = request.getParameter("GENERATION_ID");
        REPORT_LOGGER.log(Level.INFO, "Generation Id Str : " + generationIdStr);
        if (generationIdStr != null && !generationIdStr.equalsIgnoreCase("null") && !"".equals(generationIdStr))
        {
            try
            {
                // Unparsable input such as "abc" is logged and leaves generationId null instead of
                // reusing an older value.
                generationId = Long.parseLong(generationIdStr);
            }
            catch (Exception e)
            {
                REPORT_LOGGER.log(Level.SEVERE, "Exception in setGenerationId", e);
                generationId = null;
            }
        } else {
            String domains = request.getParameter("DOMAIN_NAME");
            if (domains == null || domains.equalsIgnoreCase("")) {
                domains = DomainHandler.getDefaultDomain(loginId);
            }
            if (domains != null) {
                generationId =ReportHandler.getRecentlyGeneratedReports(domains, reportId, loginId);
            }
            else
            {
               generationId = ReportHandler.getRecentlyGeneratedReports(reportId, loginId);
            }
            REPORT_LOGGER.log(Level.INFO, "Recently Generated Id : " + generationId);
        }
     
    }
    
    public void setGenerationId(Long id) {
        this.generationId = id;
    }
    
    /**
     * Hook with an empty body here.
     */
    public void setInputParams(HttpServletRequest request ,JSONObject bean) {
    }
    
    public void setWriter(PrintWriter o)
    {
        this.out = o;
    }
    
    public Long getGenerationId()
    {
        return generationId; 
    }
    
    public ArrayList getGuidList()
    {
        return guidList;
    }
    public String getResultTableName()
    {
        return resultTableName;
    }
    
    
    /**
     * Builds the list of containers the Action will search, one or more per selected domain.
     * Precedence is: the OUs picked for that domain in domainOUList, then the OUs stored under the
     * session's ADMP_AAA_DETAILS entry, then the domain name itself. For example, with domains
     * [a,b], OUs picked only for a, and no session OUs, the result is a's OUs followed by b. The
     * session attribute must exist, because its get is called without a null check.
     */
    public ArrayList getContainerList(HttpServletRequest request,JSONObject requestObj) throws JSONException
    {
        ArrayList list = new ArrayList();
        String[] domains = (String[]) request.getParameterValues("DOMAINS");
        JSONObject domainOUList = requestObj.optJSONObject("domainOUList");
        HttpSession session = request.getSession();
        Hashtable aaaDetails = (Hashtable) session.getAttribute("ADMP_AAA_DETAILS");
        ArrayList ous = (ArrayList) aaaDetails.get("OUs");
        
        for (int i = 0; (domains != null && i < domains.length); i++) {
            // Child OUs are inherited unless DONT_INHERIT_OUS is present and true. When
            // inheriting, the picked OUs go through OUUtil.getParentOUs; otherwise the JSON array
            // is converted as given.
            boolean inheritChildOus = requestObj.has("DONT_INHERIT_OUS") && requestObj.optBoolean("DONT_INHERIT_OUS") ? false : true;
            ArrayList ouList = (domainOUList != null && domainOUList.has(domains[i])) ? (inheritChildOus) ? OUUtil.getParentOUs((JSONArray) domainOUList.get(domains[i])):(ArrayList)JSONUtil.convertJSONArrayToList(domainOUList.optJSONArray(domains[i])) : null;
            if (ouList != null && ouList.size() != 0) {
                list.addAll(ouList);
            } else if (ous != null && ous.size() > 0) {
                // Session OUs are appended for each domain that has no explicit pick, so two such
                // domains add the same OUs twice.
                list.addAll(ous);
            } else {
                list.add(domains[i]);
            }
        }        
        return list;
    }
    /**
     * Turns the raw directory values of one attribute, a list under ldapName in prop, into the
     * values stored for one column. The column name, or for some cases the LDAP name, chooses the
     * conversion. Null is returned only when the attribute has no values and the column is neither
     * a date nor DOMAIN_NAME; addRow then writes its "-" placeholder.
     */
    public ArrayList getDBCustomizedValues(String columnName, String ldapName, Properties prop)
    {
        ArrayList values = (ArrayList) prop.get(ldapName);
        ArrayList ret = new ArrayList();
        if (values != null && values.size() != 0) {
            if (ldapName.equalsIgnoreCase("objectclass") || ldapName.equalsIgnoreCase("directReports")) {
                // Only the last value is kept for these multi-valued attributes.
                ret.add(values.get(values.size() - 1));
            } else if (columnName.equalsIgnoreCase("PASSWORD_STATUS")) {
                Long longObj = new Long((String) values.get(0));
                String str = "adssp.reports.adreport.status.active";                
                if (longObj != 0) {
                    long timeInMillis = PasswordAgeUtil.getTimeForPwdProp(longObj);
                    long maxPwdAgeInMillis = 0;
                    // The max age comes from the resultant password settings object when one is
                    // present; otherwise it comes from the domain in the domainName field.
                    maxPwdAgeInMillis = CustomPolicyUtil.getMaxPwdAge((ArrayList) prop.get("msDS-ResultantPSO"),domainName);
                    ArrayList controlValues = (ArrayList) prop.get("userAccountControl");
                    // userAccountControl must be among the fetched properties, which
                    // checkAttributeList guarantees whenever pwdLastSet is requested.
                    Integer obj = new Integer((String) controlValues.get(0));
                    int val = obj.intValue();
                    if ((val & 0x10000) == 0x10000) //ADS_UF_DONT_EXPIRE_PASSWD = 0x10000 
                    {
                        str = "adssp.reports.adreport.status.never_expires";
                    } else if (maxPwdAgeInMillis != 0) {
                        // Expiry is the time the password was set plus the applicable maximum age,
                        // both in milliseconds.
                        Long pwdExpDateInMillis = timeInMillis + maxPwdAgeInMillis;
                        str = PasswordAgeUtil.getNoOfDaysToExpire(pwdExpDateInMillis);
                        if (str.equalsIgnoreCase("-1")) {
                            str = "adssp.reports.adreport.status.expired";
                        } else if (str.equalsIgnoreCase("0")) {
                            str = "adssp.reports.adreport.status.expires_today";
                        } else {
                            str = "adssp.reports.adreport.status.active";
                        }
                    }

                }
                ret.add(str);
            } else if (columnName.equalsIgnoreCase("ACCOUNT_STATUS")) {
                Integer obj = new Integer((String) values.get(0));
                int val = obj.intValue();
                ret.add(UserAccountControlUtil.getAccountStatus(val));
            } else if (columnName.equalsIgnoreCase("SMARTCARD_USER")) {
                Integer obj = new Integer((String) values.get(0));
                int val = obj.intValue();
                ret.add(UserAccountControlUtil.getSmartcardStatus(val));
            }
            else if (columnName.equalsIgnoreCase("GROUP_TYPE")) {
                String bitwtype = (String) values.get(0);
                int bitopt = Integer.parseInt(bitwtype);
                if ((bitopt & 0x80000000) == 0x80000000) {
                    ret.add("adssp.common.text.security");
                } else {
                    ret.add("adssp.reports.adreport.status.distribution");
                }
            } else if (columnName.equalsIgnoreCase("GROUP_SCOPE")) {
                // Scope bits are tested in the order global, domain local, universal. When none is
                // set nothing is added, the list stays empty, and addRow writes "-".
                String bitws = (String) values.get(0);
                int bitops = Integer.parseInt(bitws);
                if ((bitops & 0x00000002) == 0x00000002) {
                    ret.add("adssp.reports.adreport.status.global");
                } else if ((bitops & 0x00000004) == 0x00000004) {
                    ret.add("adssp.reports.adreport.status.domainLocal");
                } else if ((bitops & 0x00000008) == 0x00000008) {
                    ret.add("adssp.reports.adreport.status.universal");
                }
            } else if (columnName.equalsIgnoreCase("DOMAIN_NAME")) {

                // Uses the domain currently being processed, which Action.run sets per container,
                // rather than any directory value.
                ret.add(domainName);
            } else if (columnName.equalsIgnoreCase("OU_NAME")) {
                String ouName = StringUtil.getOUName((String) values.get(0));
                if (ouName != null && !ouName.equals("")) {
                    ret.add(ouName);
                } else {
                    ret.add("-");
                }
            } else if (ReportAttributeHandler.dateTypeLDAPAttrSet.contains(columnName) || ldapName.equalsIgnoreCase("accountExpires")) {

                // Date columns store the raw number as a Long. accountExpires values at or above
                // this threshold become 0, which getUICustomizedValues later shows as never
                // expires. A value that will not parse is logged and replaced by the current time.
                long l;
                try {
                    l = (Long.parseLong((String) values.get(0)));
                    if (ldapName.equalsIgnoreCase("accountExpires")) {
                        if (l >= 5223372036854775807L) {
                            l = 0L;
                        }
                    }

                } catch (java.lang.Exception exc) {
                	REPORT_LOGGER.log(Level.SEVERE, "Exception in getDBCustomizedValues",exc);
                    l = System.currentTimeMillis();
                }

                ret.add(new Long(l));
            } else if (columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE")) {
                Long longObj = new Long((String) values.get(0));

                long timeInMillis = 0;
                if (longObj != 0) {
                    timeInMillis = PasswordAgeUtil.getTimeForPwdProp(longObj);
                    long maxPwdAgeInMillis = 0;
                    maxPwdAgeInMillis = CustomPolicyUtil.getMaxPwdAge((ArrayList) prop.get("msDS-ResultantPSO"),domainName);
                    ArrayList controlValues = (ArrayList) prop.get("userAccountControl");
                    Integer obj = new Integer((String) controlValues.get(0));
                    int val = obj.intValue();
                    if (maxPwdAgeInMillis != 0 && ((val & 0x10000) != 0x10000)) {
                        timeInMillis += maxPwdAgeInMillis;
                    } else {
                        timeInMillis = 0;
                    }
                }

                ret.add(new Long(timeInMillis));
            } else if (columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD")) {
                Long longObj = new Long((String) values.get(0));
                long maxPwdAgeInMillis = 0;
                String str = "adssp.reports.adreport.status.NA";
                if (longObj != 0) {
                    long timeInMillis = PasswordAgeUtil.getTimeForPwdProp(longObj);
                    maxPwdAgeInMillis = CustomPolicyUtil.getMaxPwdAge((ArrayList) prop.get("msDS-ResultantPSO"),domainName);
                    ArrayList controlValues = (ArrayList) prop.get("userAccountControl");
                    Integer obj = new Integer((String) controlValues.get(0));
                    int val = obj.intValue();
                    long millisToExpire = 0;
                    if (maxPwdAgeInMillis != 0 && ((val & 0x10000) != 0x10000)) {
                        Long pwdExpDateInMillis = timeInMillis + maxPwdAgeInMillis;
                        str = PasswordAgeUtil.getNoOfDaysToExpire(pwdExpDateInMillis);
                    } else {
                        maxPwdAgeInMillis = 0;
                    }
                }
                ret.add(str);
            } else if (columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")) {
                Long longObj = new Long((String) values.get(0));
                String str = "adssp.reports.adreport.status.NA";
                long noDays = 0;
                if (longObj != 0) {
                    long l = PasswordAgeUtil.getNoOfDays(longObj);
                    str = String.valueOf(l);
                    if (l == 0) {
                        //Today
                        str = "adssp.reports.adreport.status.today";
                    }

                }
                ret.add(str);
            } else if (ldapName.equalsIgnoreCase("member")) {
                for (int j = 0; j < values.size(); j++) {
                    Properties p = (Properties) values.get(j);
                    String cn = p.getProperty("cn");
                    if (columnName.equalsIgnoreCase("MEMBERS")) {
                        String dn = p.getProperty("distinguishedName");
                        // MEMBERS renders cn followed by the canonical container in brackets; when
                        // no container name is found, the fixed text Users is used.
                        String ouName = StringUtil.getCanonicalName(dn, 1);
                        if (ouName != null && !ouName.equals("")) {
                            ret.add(cn + "[" + ouName + "]");
                        } else {
                            ret.add(cn + "[ Users ]");
                        }
                    } else if (columnName.equalsIgnoreCase("DISPLAY_MEMBERS")) {
                        ret.add(cn);
                    } else if (columnName.equalsIgnoreCase("GROUP_MEMBER_OBJECTGUID")) {
                        String guid = p.getProperty("objectGUID");
                        ret.add(guid);
                    }
                }
            } else if (ldapName.equalsIgnoreCase("msDS-PSOApplied")) {
                String psoApplied = "";
                for (int i = 0; i < values.size(); i++) {
                    if (i != 0) {
                        psoApplied += ",";
                    }
                    psoApplied += StringUtil.getCNFromDN((String) values.get(i));
                }
                ret.add(psoApplied);
            } else {
                // Any other attribute passes through unchanged; the returned list is the one held
                // in prop.
                ret = values;
            }
        }
        else
        {
            // An absent attribute still yields 0 for date columns and the current domain for
            // DOMAIN_NAME, so these columns are never placeholders.
            if (ReportAttributeHandler.dateTypeLDAPAttrSet.contains(columnName))
            {
                ret.add(new Long(0));
            } else if (columnName.equalsIgnoreCase("DOMAIN_NAME")) {
                ret.add(domainName);
            } else {
                return null;
            }
            
        }
        return ret;
    }
    
    /**
     * Formats the value for display, but returns "-" for the listed attribute ids. For any other
     * id it also returns "-" when the raw text contains a backslash, a single quote or an
     * ampersand.
     */
    protected String getDynamicUpdateValues(Integer attributeId,Object obj)
    {
        String ret = getUICustomizedValues(attributeId, obj);
        if(attributeId.intValue()!= 1021 && attributeId.intValue()!= 2012 && attributeId.intValue()!= 3014 && attributeId.intValue() != 2011 && attributeId.intValue() != 1037) {
            String s = obj.toString();
            for(int i = 0; i < s.length(); i++){
                char c = s.charAt(i);
                for(int j = 0; j < spec.length; j++) {
                    if(c == spec[j]) {
                        return "-";
                    }
                }
            }
        } else {
            ret = "-";
        }
        return ret;
    }
    
    /**
     * Shortcut with no request settings and an empty LDAP name, so only the id-1151 mapping and
     * the final bundle lookup apply.
     */
    public String getUICustomizedValues(Integer attributeId, Object obj)
    {
        return getUICustomizedValues(attributeId, obj, null, "");
    }
    
    /**
     * Converts a stored database value into display text. obj must not be null, because its
     * toString is taken first. With a request object, dates are formatted with the request's time
     * settings; without one, only the id-based status mappings and the final bundle lookup apply.
     * This method uses its own default-bundle rb, which hides the field.
     */
    public String getUICustomizedValues(Integer attributeId, Object obj, JSONObject requestObj,String ldapName)
    {
        String value = null;
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            value = obj.toString();
            if(requestObj != null) {
                // && binds tighter than ||, so this reads as "id not in the list, or value is 0".
                // Ids in the list with a non-zero value take the else branch and are treated as
                // file times. Everything else, including any "0", takes this branch.
                if( attributeId.intValue()!= 1040 && attributeId.intValue()!= 1039 && attributeId.intValue()!= 1031 && attributeId.intValue()!= 1029 && attributeId.intValue()!= 1035 && attributeId.intValue()!= 1030 && attributeId.intValue()!= 1033 && attributeId.intValue() != 1044 && attributeId.intValue() != 2008 && attributeId.intValue() != 2009 && attributeId.intValue() != 3011 && attributeId.intValue() != 3012 && attributeId.intValue() != 3019 && attributeId.intValue() != 5039 && attributeId.intValue() != 5040 && attributeId.intValue() != 6023 && attributeId.intValue() != 6024 && attributeId.intValue() != 8005 && attributeId.intValue() != 8006 && attributeId.intValue() != 1022 && attributeId.intValue() != 9054 && attributeId.intValue() != 9056 && attributeId.intValue() != 9057 && attributeId.intValue() != 1169 || value.equals("0")) {
                    // Id 1150 is formatted directly as a time, and 0 becomes NA.
                    if(attributeId.intValue() == 1150) {
                        if(!value.equals("0")) {
                            value = TimeZoneUtil.getTimeInCustomFormat(Long.parseLong(value),requestObj);
                        } else {
                            value = "adssp.reports.adreport.status.NA";
                        }
                    } else if("DATETIME".equals(customAttribDataTypeMap.get(ldapName.toLowerCase())) && (!value.equals("-")) && attributeId.intValue() != 1151 && attributeId.intValue() != 1152){
                        if(value.matches("[0-9]+")) {
                            value = ReportAttributeHandler.getCustomAttribDate(ldapName, value, requestObj, rb);
                        }
                        if(value == null) {
                            value = "-";
                        }
                    }
                } else {
                    // The stored number is treated as a file time, converted to a date, and then
                    // formatted in the request's format.
                    value = TimeZoneUtil.getTimeInCustomFormat(TimeZoneUtil.getDateFromFileTime(Long.parseLong(value)),requestObj);
                }
            }
            // Id 1151 carries day counts as text: "0" becomes expires today and "-1" becomes
            // expired; other counts stay as numbers.
            if( attributeId.intValue() == 1151){
                if(value.equals("0")) {
                    value = "adssp.reports.adreport.status.expires_today";
                } else if (value.equals("-1")) {
                    value = "adssp.reports.adreport.status.expired";
                }
            }
            // Pairs with getDBCustomizedValues, which stores very large accountExpires values as
            // 0.
            if(ldapName.equals("accountExpires") && value.equals("0")) {
                value = "adssp.reports.adreport.status.never_expires";
            }
            // Every value, plain data included, goes through rb.getString, so the keys chosen
            // above become localized text.
            value = rb.getString(value);
        return value;
    }
    /**
     * Builds the rows for one directory object, one table at a time, and files them in tableRowMap
     * or relationalTableRowMap. Single-valued attributes (relational type 0) fill one row with
     * their first value. Multi-valued attributes (type 1) spread over parallel rows. For example,
     * two members give two rows, each holding the k-th value of every multi-valued column. Every
     * table in tableNames needs at least one configured attribute, or relationalType stays null at
     * the final check.
     */
    public void addRow(Properties prop,String guid, Hashtable tableRowMap, Hashtable relationalTableRowMap)
    {

        ArrayList values = new ArrayList();
        for (int i = 0; i < tableNames.size(); i++)
        {
            String tableName = (String) tableNames.get(i);
            ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, reportId);
           ArrayList rowList = new ArrayList();
            Row r = null;
            Integer relationalType  = null;
            ArrayList multipleTableRowList = new ArrayList();
            for (int j = 0; j < attributeList.size(); j++)
            {
                Properties p = (Properties) attributeList.get(j);
                String ldapName =  (String) p.get("ATTRIB_LDAP_NAME");
                String columnName = (String) p.get("ATTRIB_COLUMN_NAME");
                relationalType = (Integer) p.get("RELATIONAL_TYPE");
                if (toBeExecutedAttributeList == null || toBeExecutedAttributeList.contains(ldapName))
                {
                    values = getDBCustomizedValues(columnName, ldapName, prop);
                    if (relationalType.equals(new Integer(1)))
                    {
                        if (values != null && !values.isEmpty())
                        {
                            for (int k = 0; k < values.size(); k++)
                            {
                                // Multi-valued values must be strings; getDBCustomizedValues
                                // produces strings for member and passes other lists through
                                // unchanged.
                                String value = (String) values.get(k);
                                Row r1 = null;
                                // Rows are shared by index across columns, so the k-th value of
                                // every multi-valued column of a table lands in the same k-th row.
                                if (multipleTableRowList.size() > k)
                                {
                                    r1 = (Row) multipleTableRowList.get(k);
                                }
                                else
                                {
                                    r1 = new Row(tableName);
                                    multipleTableRowList.add(k, r1);
                                }
                                r1.set(columnName, value);
                                r1.set(tableKey, guid);
                            }
                        }
                         else
                        {
                            // A multi-valued attribute with no values still yields one placeholder
                            // row holding "-", which gets the guid below.
                            if( r == null)
                                r = new Row(tableName);
                            r.set(columnName, "-");
                        }
                    }
                    else
                    {
                        if (values != null && !values.isEmpty())
                        {
                            if( r == null)
                                r = new Row(tableName);
                            r.set(columnName, values.get(0));
                        }
                        else
                        {
                            if( r == null)
                                r = new Row(tableName);
                            // An empty PASSWORD_EXPIRY_DATE is stored as null rather than the "-"
                            // placeholder used by every other column.
                            r.set(columnName, ("PASSWORD_EXPIRY_DATE".equals(columnName)) ? null : "-" );
                        }

                    }

                }
            }

            // The single-valued row goes first, followed by the per-value rows.
            if (r != null)
            {
                r.set(tableKey, guid);
                rowList.add(r);
            }
            if (multipleTableRowList.size() > 0)
            {
                rowList.addAll(multipleTableRowList);
            }
            // The table is filed by the relational type of its last processed attribute.
            if (relationalType.equals(new Integer(0)))
            {
                tableRowMap.put(tableName, rowList);
            }
            else
            {
                relationalTableRowMap.put(tableName, rowList);
            }

        }

    }
    /**
     * Returns the first value of attrKey, or of attrKey2 when attrKey is absent. When both are
     * missing it logs the properties and returns null.
     */
    protected String getGuid(Properties prop) {
        String guid = null;
        ArrayList guids = (ArrayList) prop.get(attrKey);
        if (guids == null) {
            guids = (ArrayList) prop.get(attrKey2);
        }

        if (guids == null) {
            REPORT_LOGGER.log(Level.INFO, prop.toString());
            return null;
        }
        guid = (String) guids.get(0);
        return guid;
    }    
    /**
     * Entry point for each object found by doAction. Objects whose guid is listed in
     * StaleAccountUsers are skipped. Others are counted, turned into rows, and queued as a user
     * entry; restricted reports also record their guid once. The updateUI hook runs before the
     * queue is asked about its next update. Any exception is logged and swallowed, so one bad
     * object does not end the search.
     */
    public void addRow(Properties prop)
    {
        try {
            
            String guid = getGuid(prop); 
            Criteria RUCrit = new Criteria(new Column("StaleAccountUsers", "OBJECT_GUID"), guid,
                    QueryConstants.EQUAL);
            if(DBUtil.isRowExist("StaleAccountUsers", RUCrit)){
                return;
            }
           
            if (guid != null) {
                totalCount++;
                
                    Hashtable tableRowMap = new Hashtable();
                    Hashtable relationalTableRowMap = new Hashtable();
                    addRow(prop, guid, tableRowMap, relationalTableRowMap);
                    queue.addToQueue("user", guid, tableRowMap, relationalTableRowMap);
                    if (isRestrictedUserReport) {
                        if (!guidList.contains(guid)) {
                            guidList.add(guid);
                        }
                    }
                updateUI();
            } else {
                REPORT_LOGGER.log(Level.INFO, "SID is NULL for the Properties : " + prop);
                return;
            }
            queue.checkForNextUpdate();
        } catch (java.lang.Exception exc) {
            REPORT_LOGGER.log(Level.SEVERE, "Exception in addRow", exc);
        }
    }
    
    /**
     * Builds the report description from a bundle message. Domain keys are mapped to names through
     * dnDomainNameMap and joined with ", ". Without a day, the domain text is argument {0}. With a
     * day, the day is {0} and the domains are {1}, and %days% and %domainName% tokens are also
     * replaced. For example, two domains a and b give the text "a, b". A null domainList gives "",
     * and any failure returns whatever has been built so far.
     */
    protected String getDescription(String msg,Object day,String[] domainList,JSONObject dnDomainNameMap)
    {
        String description = "";
        try
        {
            String domains = "";
            if(domainList == null)
                return "";
            for (int i = 0; i < domainList.length; i++)
            {
                // The separator is added before every entry after the first, even when that entry
                // is empty and contributes no name.
                if (i != 0)
                    domains += ", ";
                String val = domainList[i];
                if(!val.equalsIgnoreCase(""))
                {
                    domains += dnDomainNameMap.optString(val, null);
                }
                
            }
            if (day != null)
            {
                
                description = MessageFormat.format(rb.getString(msg), day,domains);
                
                if(description.indexOf("%days%") != -1)
                    description = description.replace("%days%", String.valueOf(day));
            }
            else
            {
                description = MessageFormat.format(rb.getString(msg), domains);
            }
            if(description.indexOf("%domainName%") != -1)
                description = description.replace("%domainName%", domains);
        }
        catch (Exception e)
        {
            REPORT_LOGGER.log(Level.SEVERE, "Exception in getDescription",e);
        }

        return description;
    }
    
    /**
     * Begins an interactive run. The generation entry is written with status 0 and a description
     * of title plus the current desc, and only then is desc cleared for the new run.
     * DONT_INHERIT_OUS only ever sets dontInheritChildOus to true here. A run already in progress
     * makes this return without touching anything.
     */
    public void start(Integer reportId,HttpServletRequest request,JSONObject requestObj)
    {
        try
        {
            HttpSession session = request.getSession();
            loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            if (!isCompleted)
                return;
            isCompleted = false;
            continueAction = true;
            Hashtable reportProps = new Hashtable();
            reportProps.put("REPORT_ID", reportId);
            reportProps.put("LOGIN_ID", loginId);
            reportProps.put("DOMAIN_NAME", request.getParameter("DOMAIN_NAME"));
            reportProps.put("DESCRIPTION", title + "_" + desc);
            reportProps.put("STATUS", new Long(0));
            // The new generationId must exist before the Action thread starts, because
            // getQueueProps reads it when the thread begins.
            generationId = ReportHandler.addReportGenerationDetails(reportProps);
            ArrayList attributeList = getAttributeList();
            desc = "";
            status = 1;
            domainName = request.getParameter("DOMAIN_NAME");
            if(requestObj.has("DONT_INHERIT_OUS") && requestObj.getBoolean("DONT_INHERIT_OUS"))
            {
                dontInheritChildOus = true;
            }
            start(attributeList , request,requestObj);
        }
        catch(Exception e)
        {
            REPORT_LOGGER.log(Level.SEVERE, "Exception in start",e);
        }
    }
    /**
     * Collects the distinct LDAP names configured for every table of the report. objectGUID and
     * objectSID are added when missing, because getGuid and the queue key on them.
     */
    public ArrayList getAttributeList()
    {
        ArrayList attributeList = new ArrayList();
        ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
        
        for (int i = 0; i < tableNames.size(); i++) {
            ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String) tableNames.get(i), reportId);            
            for (int j = 0; j < l.size(); j++) {
                Properties p = (Properties) l.get(j);
                String attrName = (String) p.get("ATTRIB_LDAP_NAME");
                if (!attributeList.contains(attrName))
                    attributeList.add(p.get("ATTRIB_LDAP_NAME"));
            }
        }
        if(!attributeList.contains("objectGUID"))
            attributeList.add("objectGUID");
        if(!attributeList.contains("objectSID"))
            attributeList.add("objectSID");        
        return attributeList;
    }
    /**
     * Busy-waits in 100 ms steps until the queue reports completion. When updateDetails is false
     * it returns at once, and completedAction skips its database updates.
     */
    protected void updateQueue()
    {
        if (updateDetails)
        {
            while (!queue.isCompleted())
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e)
                {
                	REPORT_LOGGER.log(Level.SEVERE, "Exception in updateQueue",e);
                }
            }
        }
    }

    /**
     * Finishes a run: it waits for the queue, marks the generation with status 1 and the final
     * description, and saves STEPDays. isCompleted is set last, so stop, controlUI and executeTask
     * only wake after the stored results are final.
     */
    protected void completedAction()
    {
        if (updateDetails)
        {
            REPORT_LOGGER.log(Level.INFO,"Receiving Completed Action");
            updateQueue();
            REPORT_LOGGER.log(Level.INFO,"Updating Completed Action");
            ReportHandler.updateReportGenerationDetails(generationId, 1, title + "_" + desc, loginId);
            
            Hashtable params = new Hashtable();
            params.put("STEPDays",stepNoOfDays);
            ReportHandler.updateReportParams(params,generationId);
        }
        isCompleted = true;
    }

    /**
     * Asks the run to end by clearing continueAction, then blocks in 100 ms steps until
     * completedAction sets isCompleted. It never returns while a run that has not reached
     * completedAction is still going.
     */
    public void stop(HttpServletRequest request) 
    {
        REPORT_LOGGER.log(Level.INFO,"Receiving Stop Action");
        continueAction = false;
        while (!isCompleted)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (Exception e)
            {
            	REPORT_LOGGER.log(Level.SEVERE, "Exception in stop",e);
            }
        }
    }
    /**
     * Returns true as soon as stop has cleared continueAction, whatever the run's state;
     * isCompletedAction reports whether the run has actually finished.
     */
    public boolean isCompleted()
    {
        return !continueAction;
    }
    public boolean isCompletedAction()
    {
        return this.isCompleted;
    }
    public int getUpdatedCount()
    {
        return updatedCount;
    }
    protected void setClientButtons(boolean flag)
    {
        if (out != null)
        {
            // Writes an inline script call into the response for the page to run; a null writer
            // skips it.
            out.write("<script> setClientButtons(" + flag + "); </script>");
            out.flush();
        }
    }
    
    /**
     * Keeps an HTTP response open while a run is in progress. It tells the client once, while the
     * stream has no error, to enable its buttons, then sleeps until the run completes or stop is
     * called. Sleep errors are written into the response as an error line. When no run is in
     * progress it returns immediately without storing the writer.
     */
    public void controlUI(PrintWriter o)
    {
        if(isCompleted)
        {
          return;  
        }
        out = o;
        boolean actionSet = false;
        while (!isCompleted && continueAction)
        {
            try
            {
                if (continueAction && !out.checkError() && !actionSet)
                {
                    setClientButtons(true);
                    actionSet = true;
                }
                Thread.sleep(sleepMillis);

                if (this.sleepMillis == 700)
                    sleepMillis = 200;
            }
            catch (Exception e)
            {
                REPORT_LOGGER.log(Level.SEVERE, "Exception in controlUI",e);
                out.write("<b> Error Occured : " + e.getMessage() + " </b>");
            }

        }
        REPORT_LOGGER.log(Level.INFO,"continueAction :" + continueAction + " isCompleted : " + isCompleted);
        boolean check = true;

        try
        {
            if (out == null || out.checkError() || !isCompleted)
            {
                check = false;
            }
        }
        catch (Exception e)
        {
        	REPORT_LOGGER.log(Level.SEVERE, "Exception in controlUI",e);
            check = false;
        }
        
    }
    
    /**
     * Prepares one page of results for display. Column search terms and the optional exclusions
     * for disabled or smartcard users form one criteria, and the matching rows of this generation
     * are counted. When any match, the page is fetched for the list actions, and the chosen sort
     * id is written back into requestObj. When none match, an error or no-reports message is set
     * instead.
     */
    public void setReportRows(HttpServletRequest request,JSONObject requestObj,ArrayList attributelist,String action) throws JSONException
    {
       ArrayList tableNames = new ArrayList();
       Criteria crit = getColumnSearchCriteria(request,requestObj,attributelist,tableNames);
       if("true".equalsIgnoreCase(requestObj.optString("EXCLUDE_DISABLED_USER","false")))
       {
            // The exclusion criteria reference the user details table, so it must be joined for
            // the count query to be valid.
            if(!tableNames.contains("ADSMUserGeneralDetails"))
                tableNames.add("ADSMUserGeneralDetails");
            Criteria excludeDisabledUserCrit = new Criteria(new Column("ADSMUserGeneralDetails", "ACCOUNT_STATUS"), "adssp.admin.common.text.disabled", QueryConstants.NOT_EQUAL);
            crit = crit != null ? crit.and(excludeDisabledUserCrit) : excludeDisabledUserCrit;
       }
       if("true".equalsIgnoreCase(requestObj.optString("EXCLUDE_SMARTCARD_USER","false")))
       {
            if(!tableNames.contains("ADSMUserGeneralDetails"))
                tableNames.add("ADSMUserGeneralDetails");
            Criteria excludeSmartcardUserCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SMARTCARD_USER"),"adssp.admin.common.text.enabled",QueryConstants.NOT_EQUAL);
            crit = (crit != null) ? crit.and(excludeSmartcardUserCrit) : excludeSmartcardUserCrit ;
       }
       SelectQuery sq = getCountSQ(crit, tableNames);

       Integer count = DBUtil.getCount(sq);
       REPORT_LOGGER.log(Level.INFO,"REPORT COUNT : " + count);   
       
       if (count != null && count.intValue() != 0)
       {
           // optInt yields 0 when these keys are absent, so a missing range starts at the first
           // row with a size of 0.
           Integer fromIndex = requestObj.optInt("FROM_INDEX");
           Integer range = requestObj.optInt("RANGE");
           // -1 marks no requested sort column, and the report's default sort attribute is used.
           Integer attributeId = requestObj.optInt("SORT_COLUMN_ATTRIB_ID",-1);
           if(attributeId == null || attributeId.equals(new Integer(-1)))
           {
               attributeId = getDefaultSortingProp(attributelist);
           }
           Boolean sortAscending = requestObj.optBoolean("IS_ASCENDING",true);
           
           
           if (action.equalsIgnoreCase("showList") || action.equalsIgnoreCase("RestrictShowList"))
           {
                Properties attributeProp = ReportHandler.getAttributeProp(attributeId,attributelist);
                // A requested sort id that is not among this report's attributes also falls back
                // to the default.
                if(attributeProp == null)
                {
                    attributeId = getDefaultSortingProp(attributelist);
                    attributeProp = ReportHandler.getAttributeProp(attributeId,attributelist);
                }
                Hashtable multipleValuesSids = new Hashtable();
                ArrayList list = getRows(attributelist,attributeProp,sortAscending.booleanValue(),fromIndex.intValue(),range.intValue(),multipleValuesSids,crit,new JSONObject(),requestObj,null);
                // The page query only reserves an empty table per guid for multi-valued columns;
                // ReportHandler.getMultipleValues fills them afterwards.
                ReportHandler.getMultipleValues(attributelist,multipleValuesSids, tableKey);
           
                getCustomizedMultipleValues(multipleValuesSids);
           
                request.setAttribute("multipleValuesSids", multipleValuesSids);
                request.setAttribute("RESULT", list);
           }
           // Stored so later calls reusing this object, such as exportReport reading the session
           // bean, sort the same way.
           requestObj.put("ATTRIBUTE_ID",attributeId);
           
          if(sortAscending.booleanValue())
               request.setAttribute("sortImage", "images/sortdown.gif");
           else
               request.setAttribute("sortImage", "images/sortup.gif");
           request.setAttribute("RECORDS_COUNT", count); 
           
       }
       else
       {
           if(errorMessage!=null )
                {
                    // This native error is shown through the admin-credentials message key instead
                    // of its own key.
                    if(errorMessage.equals("adssp.native.err.old_pwd_wrong_or_domainsettings_wrong"))
                    {
                       
                        request.setAttribute("errorMsg","adssp.custom.error.text_admin_credentials_incorrect");
                    }
                    else
                    {
                        request.setAttribute("errorMsg",errorMessage);
                    }
                }
                else
                {
                    if(status!=0){
                        request.setAttribute("errorMsg","adssp.reports.common.text.no_reports");
                    }
                }
            
           
       }
        
    }
    /**
     * Builds COUNT(*) over the result table for the current generation plus the caller's criteria.
     * Each table referenced by the criteria is inner-joined on tableKey, so result rows without a
     * matching row in such a table are not counted. Returns null if building fails.
     */
    private SelectQuery getCountSQ(Criteria c,ArrayList tableNames) {
        SelectQuery sq = null;
        try {

            Column countColumn = new Column(null, "*");
            Criteria crit = new Criteria(new Column(resultTableName, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
            if (c != null) {
                crit = crit.and(c);
            }
            sq = new SelectQueryImpl(new Table(resultTableName));

            sq.addSelectColumn(countColumn.count());
            sq.setCriteria(crit);

            for (int i = 0; i < tableNames.size(); i++) {
                String tableName = (String) tableNames.get(i);
                Join join = new Join(new Table(resultTableName), new Table(tableName), new String[]{tableKey}, new String[]{tableKey}, Join.INNER_JOIN);
                sq.addJoin(join);
                
            }
                   } catch (Exception e) {
            REPORT_LOGGER.log(Level.SEVERE, "Exception in getCountSQ", e);
        }
        return sq;
    }

    /**
     * Turns the SEARCH_CRITERIA text into one AND-ed LIKE criteria, one term per attribute with a
     * non-empty search value. The caller's tableNames gains every table a term references, so
     * count and row queries can join them. Returns null when nothing is searched or building
     * fails.
     */
    public Criteria getColumnSearchCriteria(HttpServletRequest request,JSONObject requestObj,ArrayList attributeList,ArrayList tableNames)
    {
        Criteria crit = null;
        try
        {
            String searchString = requestObj.optString("SEARCH_CRITERIA","");
            for(int i=0;i<attributeList.size();i++)
            {
                Properties p = (Properties)attributeList.get(i);
                Integer id   = (Integer) p.get("ATTRIB_ID");
                String val = getSearchString(searchString, id);
                String columnName = p.getProperty("ATTRIB_COLUMN_NAME"); 
                // ACCOUNT_STATUS is stored as a bundle key, so the search text is matched against
                // the localized text of each distinct stored key. The first key whose text
                // contains it, ignoring case, is searched instead.
                if(columnName.equals("ACCOUNT_STATUS") && val!= null && !val.equalsIgnoreCase("")) {
                	String i18Key = null;
                	SelectQuery sq = new SelectQueryImpl(new Table("ADSMUserGeneralDetails"));
                	sq.addSelectColumn(new Column("ADSMUserGeneralDetails", "ACCOUNT_STATUS"));
            		sq.setDistinct(true);
            		Connection con = null;
            		DataSet ds = null;
            		try {
                        	ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                            con = RelationalAPI.getInstance().getConnection();
                            ds = RelationalAPI.getInstance().executeQuery(sq, con);
                            while(ds.next()) {
                            	String accountStatusValue = (String)ds.getValue("ACCOUNT_STATUS");
                            	if(accountStatusValue != null && StringUtils.containsIgnoreCase(rb.getString(accountStatusValue), val)) {
                            		i18Key = ds.getValue("ACCOUNT_STATUS").toString();
                            		break;
                            	}
                        	}
                        } finally {
                        	DBUtil.closeQuietly(con, ds);
                        }
                	// With no match the value becomes a single space, so the column is still
                	// filtered instead of being skipped.
                	val = i18Key != null ? i18Key : " ";
                }	
                if(val != null && !val.equalsIgnoreCase(""))
                {
                    // A leading or trailing asterisk in the user's text keeps that end open, and
                    // text with neither is wrapped on both sides. For example, ab* becomes a
                    // prefix pattern, while plain ab becomes a contains pattern.
                    int len = val.length();
                    if (val.charAt(0) == '*' && val.charAt(len - 1) == '*') {
                        val = "*" + QueryUtil.mickeyCriteriaEscape(val) + "*";
                    } else if (val.charAt(len - 1) == '*') {
                        val = QueryUtil.mickeyCriteriaEscape(val) + "*";
                    } else if (val.charAt(0) == '*') {
                        val = "*" + QueryUtil.mickeyCriteriaEscape(val);
                    } else {
                        val = "*" + QueryUtil.mickeyCriteriaEscape(val) + "*";
                    }
                    String tableName = p.getProperty("TABLE_NAME"); 
                    if(crit == null)
                    {
                        crit = new Criteria(Column.getColumn(tableName, columnName),val, QueryConstants.LIKE, false);
                    }
                    else
                    {
                        crit = crit.and(new Criteria(Column.getColumn(tableName, columnName), val, QueryConstants.LIKE, false));
                    }
                    if (!tableNames.contains(tableName))
                        tableNames.add(tableName);
                }
                
                
            }
        }
        catch (Exception e)
        {
            REPORT_LOGGER.log(Level.SEVERE, "Exception in getColumnSearchCriteria",e);
        }
        return crit;
    }
    /**
     * Extracts the value for one attribute id from text shaped like
     * SEARCH_<id>=value||SEARCH_<id>=value, then URL-decodes it. For example, id 5 in
     * "SEARCH_5=a%20b||SEARCH_6=c" gives "a b". The trailing = keeps id 5 from matching
     * SEARCH_50=. An absent id gives "".
     */
    public String getSearchString(String searchString,Integer id)
    {
        String val="";
        int index = searchString.indexOf("SEARCH_" + id + "=");
        if (index != -1)
        {
            if(searchString.indexOf("||", index) != -1)
                val= searchString.substring(searchString.indexOf("=", index)+1,searchString.indexOf("||", index));
            else
                val= searchString.substring(searchString.indexOf("=", index)+1);
            
        }
        return URLDecoder.decode(val);
    }
    
    /**
     * Walks every guid and attribute of the multi-valued map and stores each list back under its
     * own key, so the map's contents stay the same.
     */
    public void getCustomizedMultipleValues(Hashtable multipleValuesSids)
    {
        Enumeration e = multipleValuesSids.keys();
        while (e.hasMoreElements())
        {
            String guid            = (String) e.nextElement();
            Hashtable colVsValues  = (Hashtable) multipleValuesSids.get(guid);
            Enumeration e1         = colVsValues.keys();
            while (e1.hasMoreElements())
            {
                Integer attributeId = (Integer) e1.nextElement();
                ArrayList values = (ArrayList) colVsValues.get(attributeId);
                colVsValues.put(attributeId, values);
            }
        }
    }
    
    /**
     * Returns the ATTRIB_ID chosen by getDefaultSortingObj, or null, with a logged error, when
     * that object is empty.
     */
    public Integer getDefaultSortingProp(ArrayList list)
    {
        Integer id = null;
        try {
            JSONObject defSortObj = getDefaultSortingObj(list);
            id = defSortObj.getInt("ATTRIB_ID");
        } catch (Exception e) {
            REPORT_LOGGER.log(Level.SEVERE, "Exception in getDefaultSortingProp", e);
        }
        return id;
    }
    /**
     * Picks the default sort attribute. Reports 2 and 3 sort by the PASSWORD_EXPIRY_DATE id but
     * record the first attribute's names. Every other report takes the first attribute that is not
     * memberOf, member or logonHours. An empty list, or one holding only those, returns an empty
     * object.
     */
    public JSONObject getDefaultSortingObj(ArrayList list) {
        JSONObject defSortObj = new JSONObject();
        try {
            for (int i = 0; i < list.size(); i++) {
                Properties p = (Properties) list.get(i);
                String ldapName = (String) p.get("ATTRIB_LDAP_NAME");
                String columnName = (String) p.get("ATTRIB_COLUMN_NAME");
                if (reportId.intValue() == 2 || reportId.intValue() == 3) {
                    defSortObj.put("ATTRIB_ID", getDefaultSortingProp(list, "PASSWORD_EXPIRY_DATE"));
                    defSortObj.put("ATTRIB_LDAP_NAME", ldapName);
                    defSortObj.put("ATTRIB_COLUMN_NAME", columnName);
                    break;
                }
                if (ldapName.equalsIgnoreCase("memberOf") || ldapName.equalsIgnoreCase("member") || ldapName.equalsIgnoreCase("logonHours"))  {
                continue;
                }
                defSortObj.put("ATTRIB_ID", (Integer) p.get("ATTRIB_ID"));
                defSortObj.put("ATTRIB_LDAP_NAME", ldapName);
                defSortObj.put("ATTRIB_COLUMN_NAME", columnName);
                break;
            }
        } catch (Exception e) {
            REPORT_LOGGER.log(Level.SEVERE, "Exception in getDefaultSortingObj", e);
        }
        return defSortObj;
    }
    
    /**
     * Returns the id of the first attribute, other than memberOf, member or logonHours, whose
     * column matches sortColumn. After each non-matching, non-skipped entry the id is reset to the
     * first attribute's id, which is the fallback when no column matches.
     */
    public Integer getDefaultSortingProp(ArrayList list,String sortColumn)
    {
        Integer id = null;
        Integer defaultId = null; 
        for(int i=0;i<list.size();i++)
        {
            Properties p = (Properties) list.get(i);
            String ldapName   = (String) p.get("ATTRIB_LDAP_NAME");
            String columnName = (String) p.get("ATTRIB_COLUMN_NAME");
            id = (Integer) p.get("ATTRIB_ID");
            if(defaultId == null)
                defaultId = id;
            if (ldapName.equalsIgnoreCase("memberOf") || ldapName.equalsIgnoreCase("member") || ldapName.equalsIgnoreCase("logonHours"))  {
                continue;
            }
            if(columnName.equalsIgnoreCase(sortColumn)) {
                return id;
            }            
            id = defaultId;           
        }
       return id;
    }
    /**
     * Delegates exports of the self-service report kind to ReportExportUtil.
     */
    public Boolean exportSSPReports(JSONObject props) {
    	return ReportExportUtil.exportSSPReports(props);
    }
    /**
     * Scheduled export: generationId is set first so later row queries on this listener read that
     * generation. A JSONException is logged, and the default true is returned.
     */
    public Boolean exportReport(int reportId,Long generationId,Long scheduleId,Long loginId,ReportTaskInterface listener,JSONObject props,Hashtable deliveryStatus) {
        Boolean export = true;
        setGenerationId(generationId);
        try {
            export = ReportExportUtil.exportReport(reportId, loginId, generationId, listener, scheduleId, props, deliveryStatus);
        } catch (JSONException ex) {
            REPORT_LOGGER.log(Level.SEVERE, "Exception in exportReport",ex);
        }
        return export;
    }
    /**
     * Interactive export. It rebuilds the current view from the session bean: sort column,
     * direction, search terms and exclusions. Every row is fetched without a range and the JRXML
     * layout is loaded. Title, header and footer bands are stripped for spreadsheet and CSV
     * output, and column widths are sized to the data. The report is then compiled, filled, and
     * written to STORAGE_PATH when that attribute is set, otherwise to the response in the
     * requested format.
     */
    public void exportReport(String reportFileName, String reportType,ArrayList  attributelist, Map inputParams, HttpServletRequest request,HttpServletResponse response, String reportList) {
        try {
            HttpSession session = request.getSession();
            JSONObject reportBean = (JSONObject)session.getAttribute("REPORT_BEAN");
            String reportIdStr = request.getParameter("REPORT_ID");
            Integer reportId = Integer.parseInt(reportIdStr);
            // Report ids 301 to 309, except 306, keep their view state under a separate session
            // bean.
            if(reportId.intValue() > 300 && reportId.intValue() < 310 && reportId.intValue() != 306) {
                reportBean = (JSONObject)session.getAttribute("RESTRICTED_BEAN");
            }
            // The bean must hold ATTRIBUTE_ID, which setReportRows puts there, and IS_ASCENDING
            // stored as a string; other types fail these casts.
            Integer attributeId = (Integer)reportBean.get("ATTRIBUTE_ID");
            String ascending = (String)reportBean.get("IS_ASCENDING");
            Properties attributeProp = ReportHandler.getAttributeProp(attributeId, attributelist);
            Hashtable multipleValuesSids = new Hashtable();        
            ArrayList tableNames = new ArrayList();
            Criteria crit = null;
            ArrayList list = new ArrayList();
            
            crit = getColumnSearchCriteria(request,reportBean,attributelist,tableNames);
            
            if("true".equalsIgnoreCase(reportBean.optString("EXCLUDE_DISABLED_USER","false")))
            {
                Criteria excludeDisabledUserCrit = new Criteria(new Column("ADSMUserGeneralDetails", "ACCOUNT_STATUS"), "adssp.admin.common.text.disabled", QueryConstants.NOT_EQUAL);
                if(crit != null){
                    crit = crit.and(excludeDisabledUserCrit);
                }
                else{
                    crit = excludeDisabledUserCrit;
                }
            }
            if("true".equalsIgnoreCase(reportBean.optString("EXCLUDE_SMARTCARD_USER","false")))
            {
                Criteria excludeSmartcardUserCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SMARTCARD_USER"),"adssp.admin.common.text.enabled",QueryConstants.NOT_EQUAL);
                if(crit != null){
                    crit = crit.and(excludeSmartcardUserCrit);
                }
                else{
                    crit = excludeSmartcardUserCrit;
                }   
            }
            // Start index -1 asks for every row. This overload also passes a null requestObj,
            // which getRows tolerates only because its range test checks startIndex first.
            list = (ArrayList)getRows(attributelist, attributeProp, Boolean.valueOf(ascending).booleanValue(), -1, -1, multipleValuesSids, crit, new JSONObject().put("FILE_FORMAT", reportType));
            ReportHandler.getMultipleValues(attributelist,multipleValuesSids, tableKey);
      
            getCustomizedMultipleValues(multipleValuesSids);
            ReportJRDataSource dataSource = new ReportJRDataSource(list, multipleValuesSids);
            if(dataSource != null) {
                data_available =false;
            }
            JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
            // The design path is no longer needed after loading, so the variable is reused for the
            // output name: a fixed default, or the request's reportFileName with spaces turned
            // into underscores.
            reportFileName = "ADSSPReport";
            if (request.getAttribute("reportFileName") != null) {
                reportFileName = ((String)request.getAttribute("reportFileName")).replaceAll(" ", "_");
            }
            request.setAttribute("reportFileName", reportFileName);
            // Spreadsheet and CSV output drop all title, page header and page footer elements, set
            // those bands to height 0, and disable pagination, leaving only column headers and
            // data rows.
            if(reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1) {
                JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
                JRElement elements[] = titleBand.getElements();
                for(int i = 0; i < elements.length; i++) {
                    titleBand.removeElement((JRDesignElement)elements[i]);
                }
                titleBand.setHeight(0);
                JRDesignBand pageHeaderBand = (JRDesignBand)jasperDesign.getPageHeader();
                JRElement elements1[] = pageHeaderBand.getElements();
                for(int i = 0; i < elements1.length; i++) {
                    pageHeaderBand.removeElement((JRDesignElement)elements1[i]);
                }
                pageHeaderBand.setHeight(0);
                JRDesignBand pageFooterBand = (JRDesignBand)jasperDesign.getPageFooter();
                JRElement elements2[] = pageFooterBand.getElements();
                for(int i = 0; i < elements2.length; i++) {
                    pageFooterBand.removeElement((JRDesignElement)elements2[i]);
                }
                pageFooterBand.setHeight(0);
                inputParams.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
            } else if(reportType.toLowerCase().indexOf("html") != -1 || reportType.toLowerCase().indexOf("pdf") != -1) {
                inputParams.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
            }
            JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
            JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
            Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request);
            JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType);
            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
            JasperPrint print = null;
            try {
                // A fill failure is logged together with the parameters and ends the export
                // without writing anything.
                inputParams.put("reportDesc", rb.getString("adssp.reports.common.text.description"));
                inputParams.put("reportGenTime", rb.getString("adssp.reports.common.text.generated_at"));
                Locale locale = ResourceBundleMgr.getInstance().getBundle(request).getLocale();
                inputParams.put("reportLan", locale.getLanguage());
                inputParams.put("title", "true".equals(reportList) ? title : "");
                inputParams.put("domainNameHeader", rb.getString("adssp.common.text.domain_name"));
                inputParams.put("domainName", request.getParameter("DOMAIN_NAME"));
                print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
            } catch (Exception e) {
                REPORT_LOGGER.log(Level.SEVERE, "Exception in exportReport",e);
                REPORT_LOGGER.log(Level.INFO, "Input Params After Filling " + inputParams);
                return;
            }
            if(request.getAttribute("STORAGE_PATH") != null) {
                String dir = (String)request.getAttribute("STORAGE_PATH");
                ReportExportUtil.exportAs(reportType, print, reportFileName, null, dir);
            } else {
                // xlsx is tested before xls because "xls" is a substring of "xlsx"; reversing the
                // order would send xlsx requests to the xls exporter.
                if(reportType.toLowerCase().indexOf("pdf") != -1) {
                    // Resetting clears any buffered output and headers before the PDF bytes are
                    // written.
                    response.reset();
                    ReportExporter.getInstance().exportAsPdf(print, reportFileName, response, request);
                } else if(reportType.toLowerCase().indexOf("jpg") != -1) {
                    ReportExporter.getInstance().exportAsJpeg(print, reportFileName, response);
                } else if(reportType.toLowerCase().indexOf("html") != -1) {
                    REPORT_LOGGER.log(Level.INFO, "The reportFileName in abs exportreport is : " + reportFileName);
                    boolean isPrintableView = Boolean.parseBoolean(request.getParameter("PRINTABLE_VIEW"));
                    ReportExporter.getInstance().exportAsHtml(print, reportFileName, response, request.getSession(), isPrintableView);
                } else if(reportType.toLowerCase().indexOf("xlsx") != -1) {
                    ReportExporter.getInstance().exportAsXlsx(print, reportFileName, response);
                } else if(reportType.toLowerCase().indexOf("xls") != -1) {
                    ReportExporter.getInstance().exportAsXls(print, reportFileName, response);
                } else if(reportType.toLowerCase().indexOf("csv") != -1) {
                    ReportExporter.getInstance().exportAsCsv(print, reportFileName, response);
                } else {
                    REPORT_LOGGER.log(Level.INFO, "Invalid Report Type");
                }
            }
        } catch(Exception e) {
            REPORT_LOGGER.log(Level.SEVERE, "Exception in exportReport", e);
        }
    }
    
    /**
     * Reads the current generation from resultTableName, with FILE_FORMAT from schedulerProps as
     * the export type and no request object.
     */
    public ArrayList getRows(ArrayList attributeList,Properties attributeProp,boolean ascending,int startIndex,int numOfObjects,Hashtable multipleValuesSids,Criteria crit,JSONObject schedulerProps)
    {
        return getRows(generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, crit, schedulerProps, null,schedulerProps.optString("FILE_FORMAT","-"));
        
    }
    
    /**
     * Reads the current generation from resultTableName with an explicit request object and export
     * type.
     */
    public ArrayList getRows(ArrayList attributeList,Properties attributeProp,boolean ascending,int startIndex,int numOfObjects,Hashtable multipleValuesSids,Criteria crit,JSONObject schedulerProps,JSONObject requestObj,String exportType)
    {
        return getRows(generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, crit, schedulerProps, requestObj,exportType);
        
    }
    
    /**
     * Builds and runs the row query and returns one JSON object per result row. Single-valued
     * attributes become select columns, and each of their tables is left-joined on tableKey, so
     * missing detail rows show as "-". Multi-valued attributes are not selected; they only cause
     * an empty per-guid table to be reserved. On an exception the rows read so far, or null, are
     * returned. schedulerProps must not be null, and requestObj must not be null when startIndex
     * is not -1.
     */
    public ArrayList getRows(Long generationId,String tableName,ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria crit, JSONObject schedulerProps,JSONObject requestObj,String exportType)
    {
        Connection connection = null;
        DataSet dataSet = null;
        ArrayList resultList = null;
        try
        {
            ArrayList selectColumnList = new ArrayList();
            Table baseTable = new Table(tableName);
            SelectQuery query = new SelectQueryImpl(baseTable);
            ArrayList tableNames = new ArrayList();
            boolean relationalTypePresent = false;
            for (int i = 0; i < attributeList.size(); i++)
            {
                Properties attributeProperties = (Properties) attributeList.get(i);
                Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                if (relationalType.equals(new Integer(1)))
                {
                    relationalTypePresent = true;
                }
                else
                {
                    String table = attributeProperties.getProperty("TABLE_NAME");
                    Column column = new Column(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
                    // The key column is left out here and appended as the last select column, so
                    // every row can find its guid by position.
                    if (!column.getColumnName().equalsIgnoreCase("OBJECT_GUID"))
                    {
                        selectColumnList.add(column);
                    }
                    if (!tableNames.contains(table))
                        tableNames.add(table);
                }
            }
            
            
           // Columns named by the on-click placeholders are selected too, so fillOnClickText can
           // build the link text from the same row.
           ArrayList onClickTextAttributeList = getOnClickTextAttributes();
            for (int i = 0; (onClickTextAttributeList != null && i < onClickTextAttributeList.size()); i++)
            {
                Properties p = (Properties) onClickTextAttributeList.get(i);
                String table         =    p.getProperty("TABLE_NAME");
                String columnName    =    p.getProperty("ATTRIB_COLUMN_NAME");
                Column column        =    new Column(table,columnName);
                selectColumnList.add(column);
                if (!tableNames.contains(table))
                    tableNames.add(table);
            }
            
                       
            for (int i = 0; i < tableNames.size(); i++)
            {
                String table = (String) tableNames.get(i);
                Join join = new Join(baseTable, new Table(table), new String[]{tableKey}, new String[]{tableKey}, Join.LEFT_JOIN);
                query.addJoin(join);
            }
            
            // Enrolled-only notification joins user details to the login and enrollment tables
            // with inner joins, so users without both matches are left out.
            if("true".equals(schedulerProps.optString("NOTIFY_ENROLLED","false"))) {
                Join loginJoin = new Join(new Table("ADSMUserGeneralDetails"), new Table("AAALogin"),new String[]{"SAM_ACCOUNT_NAME", "DOMAIN_NAME"},new String[] {"NAME", "DOMAINNAME"},Join.INNER_JOIN);
                Join enrollJoin = new Join(new Table("AAALogin"), new Table("SSPUserPropertyMap"), new String[]{"LOGIN_ID"}, new String[]{"USER_LOGIN_ID"}, Join.INNER_JOIN);
                query.addJoin(loginJoin);
                query.addJoin(enrollJoin);   
            }
            	// These exclusions reference the user details table, which must be among the
            	// joined tables for the query to run.
            	if("true".equals(schedulerProps.optString("EXCLUDE_DISABLED_USERS","false")))
				{
					Criteria excludeDisabledUserCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "ACCOUNT_STATUS"), "adssp.admin.common.text.disabled", QueryConstants.NOT_EQUAL);
					crit = crit != null ? crit.and(excludeDisabledUserCrit) : excludeDisabledUserCrit;
				}
				if("true".equals(schedulerProps.optString("EXCLUDE_SMARTCARD_USERS","false")))
				{
					Criteria excludeSmartcardUserCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails","SMARTCARD_USER"),"adssp.admin.common.text.enabled",QueryConstants.NOT_EQUAL);
					crit = crit != null ? crit.and(excludeSmartcardUserCrit) : excludeSmartcardUserCrit;
				}
            query.addSelectColumns(selectColumnList);
            query.addSelectColumn(new Column(tableName, tableKey));
            Criteria generationCriteria = new Criteria(new Column(tableName, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
           
            if (crit != null)
            {
               generationCriteria = generationCriteria.and(crit);
            }
            query.setCriteria(generationCriteria);
            // A range is applied only for paged reads that are not select-all; IS_SELECT_ALL_ROWS
            // fetches every row even with a start index.
            if (startIndex != -1 && !requestObj.optBoolean("IS_SELECT_ALL_ROWS",false))
            {
                query.setRange(new Range(startIndex, numOfObjects));
            }
            if (attributeProp != null)
            {
                SortColumn sortcolumn = new SortColumn(new Column(attributeProp.getProperty("TABLE_NAME"), attributeProp.getProperty("ATTRIB_COLUMN_NAME")), ascending);
                query.addSortColumn(sortcolumn);
            }   
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            // The generated SQL is logged at INFO level for every query.
            REPORT_LOGGER.log(Level.INFO, "The Query String : " + relationalAPI.getSelectSQL(query));
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            
            resultList = new ArrayList();
            while (dataSet.next())
            {
                JSONObject resultTable = new JSONObject();
                resultTable.put("REPORT_TYPE", schedulerProps.optString("REPORT_TYPE",""));
                fillResult(dataSet, resultTable, attributeList ,requestObj);
                fillResult(dataSet, resultTable, onClickTextAttributeList ,requestObj);
                // Columns are numbered from 1, and the key was appended after all selectColumnList
                // entries, so it sits at position size+1.
                String guid = (String) dataSet.getValue(selectColumnList.size()+1);
                if(guid!=null)
                resultTable.put(tableKey, guid);
                
                if (relationalTypePresent)
                {
                    
                      // An empty table is reserved per guid; ReportHandler.getMultipleValues fills
                      // it later with the multi-valued columns.
                      multipleValuesSids.put(guid, new Hashtable());
                }
                fillOnClickText(resultTable);
                // Cell values are passed to CommonUtil.escapeFormulaInjectionInJson with the
                // export type before the row is added to the list.
                CommonUtil.escapeFormulaInjectionInJson(resultTable, exportType);
                resultList.add(resultTable);
                
            }

        }
        catch (Exception e)
        {
            REPORT_LOGGER.log(Level.SEVERE, "Exception in getRows",e);
            return resultList;
        }
        finally
        {
            DBUtil.closeQuietly(connection, dataSet);
        }
        return resultList;
        
    }

/**
 * Copies the single-valued attributes of the current row into result, formatting each non-null
 * value and writing "-" for nulls. Each attribute has its own try, so one failing column does not
 * lose the rest. For report 308, the row for the logged-in user in the same domain is marked
 * RESTRICT_SELECTION.
 */
private void fillResult(DataSet dataSet, JSONObject result, ArrayList attributeList,JSONObject requestObj)
    {

        try
        {
            for (int i = 0; (attributeList != null && i < attributeList.size()); i++)
            {
                try
                {
                    Properties attributeProperties = (Properties) attributeList.get(i);
                    Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                    if (!relationalType.equals(new Integer(1)))
                    {
                        String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                        String ldapName = attributeProperties.getProperty("ATTRIB_LDAP_NAME");
                        Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                        if (dataSet.getValue(columnName) != null)
                        {
                            Object obj = dataSet.getValue(columnName);
                            result.put(columnName, getUICustomizedValues(attributeId, obj, requestObj,ldapName));
                        }
                        else
                            result.put(columnName, "-");
                    }
                }
                catch (Exception e)
                {
                	REPORT_LOGGER.log(Level.SEVERE, "Exception in fillResult",e);
                }
            }
            
            Credential userCredential = AuthUtil.getUserCredential();
            if (userCredential != null) {
                // This check reads SAM_ACCOUNT_NAME from result, so it depends on that column
                // already having been filled by the loop above.
                if (requestObj != null && requestObj.optLong("REPORT_ID") == 308) {
                    String loggedInUserName = userCredential.getLoginName();
                    String loggedInDomainName = userCredential.getDomainName();
                    String userDomainName = requestObj.getString("DOMAIN_NAME");
                    if (loggedInUserName.equalsIgnoreCase(result.getString("SAM_ACCOUNT_NAME")) && loggedInDomainName.equalsIgnoreCase(userDomainName)) {
                        result.put("RESTRICT_SELECTION", true);
                    }
                }    
            }
        }
        catch (Exception e)
        {
        	REPORT_LOGGER.log(Level.SEVERE, "Exception in fillResult",e);
        }
    }
/**
 * Parses each {id,table,column} placeholder of onClickText into pseudo-attribute properties marked
 * single-valued (relational type 0). For example, "{5,T,C}" gives id 5, table T and column C.
 * Every placeholder needs a closing brace and three comma-separated tokens. An empty template
 * gives null.
 */
private ArrayList getOnClickTextAttributes()
    {
        if (onClickText != null && !onClickText.equalsIgnoreCase(""))
        {
            ArrayList list = new ArrayList();
            int from = 0;
            int index = -1;
            while ((index = onClickText.indexOf("{", from)) != -1)
            {
                // The search resumes from the closing brace, which contains no {, so the loop
                // moves on to the next placeholder.
                from = onClickText.indexOf("}", index);
                String ids = onClickText.substring(index+1,from);
                StringTokenizer token = new StringTokenizer(ids,",");
                Properties p = new Properties();
                p.put("ATTRIB_ID",new Integer(token.nextToken()));
                p.put("TABLE_NAME",token.nextToken());
                p.put("ATTRIB_COLUMN_NAME",token.nextToken());
                p.put("RELATIONAL_TYPE", new Integer(0));
                list.add(p);
            }
            return list;
        }
        return null;
    }
/**
 * Rebuilds onClickText with each placeholder replaced by a script-escaped row value, looked up in
 * result under the text before the first comma. For example, "x{7,T,C}y" becomes x, then the
 * escaped value stored under "7", then y. The output is stored as ONCLICK_TEXT.
 */
private void fillOnClickText(JSONObject result) {
        try {
            if (onClickText == null || onClickText.equalsIgnoreCase("")) {
                return;
            }
            String s = "";
            int from = 0;
            int index = -1;
            while ((index = onClickText.indexOf("{", from)) != -1) {
                s += onClickText.substring(from, index);
                from = onClickText.indexOf("}", index);
                String ids = onClickText.substring(index + 1, from);
                String id = ids.substring(0, ids.indexOf(","));
                String tmp = result.optString(id, null);
                s += StringUtil.scriptEscape(tmp);
                // Moves past the closing brace so it is not copied into the output.
                from++;
            }
            s += onClickText.substring(from);
            result.put("ONCLICK_TEXT", s);
        } catch (Exception e) {
            REPORT_LOGGER.log(Level.SEVERE, "Exception in fillOnClickText",e);
        }
    }
    /**
     * Prepares and launches the background search. It adds password dependencies to the attribute
     * list, stores the joined domain list as the domain input parameter, resolves the containers
     * and builds the description. Then it starts an Action thread and returns without waiting.
     * requestObj must carry dnDomainNameMap, because get throws when the key is absent.
     */
    public void start(ArrayList attributeList,HttpServletRequest request,JSONObject requestObj) 
    {
        
       try
       {
        HttpSession session = request.getSession();
        loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        checkAttributeList(attributeList);
        Map inputParams = new HashMap();
        String[] domainList = (String[]) request.getParameterValues("DOMAINS");
        inputParams.put("domain", StringUtil.getStringFromArray(domainList));
        ArrayList containerList = getContainerList(request ,requestObj);
        JSONObject dnDomainNameMap = (JSONObject) requestObj.get("dnDomainNameMap");
        requestObj.put("inputParams", inputParams);
        desc = getDescription("adssp.reports.common.text.report_generated", null, domainList, dnDomainNameMap);
        
        Action action = new Action(loginId, containerList, attributeList, this,dnDomainNameMap);
        action.start();
       }
       catch(Exception e)
       {
           REPORT_LOGGER.log(Level.SEVERE, "Exception in start",e);
       }

    }

    /**
     * Worker thread that searches the containers one after another. Its fields are fixed at
     * construction, but it writes the outer listener's domainName, errorMessage and counters as it
     * runs.
     */
    public class Action extends Thread
    {

        private ArrayList containerList = null;
        private ArrayList attributeList = null;
        private NativeListener listener = null;
        private JSONObject dnDomainNameMap =null;
        private Long loginId = null;

        public Action(Long loginId,ArrayList list,ArrayList attributeList,NativeListener li,JSONObject dnDomainNameMap)
        {
            this.loginId = loginId;
            this.containerList = list;
            this.attributeList = attributeList;
            
            this.listener = li;
            this.dnDomainNameMap = dnDomainNameMap;
        }

        /**
         * Resets errorMessage and guidList for the run, then processes each container. The
         * container's domain is put into the shared queue properties before doAction, and the
         * thread waits for the queue after doAction. A failure in one container is recorded and
         * the loop continues with the next. completedAction always runs at the end.
         */
        public void run()
        {
            errorMessage = null;
            guidList = new ArrayList();
            Hashtable tableProps = getQueueProps();
            for(int i=0;i<containerList.size();i++)
            {
                try
                {
                    String dn = (String)containerList.get(i);
                    // The DN is mapped to its domain name, which getDBCustomizedValues reads for
                    // DOMAIN_NAME columns and password policy lookups.
                    domainName = (String) dnDomainNameMap.get(dn);
                    tableProps.put("domainName", domainName);
                    queue.setTableProps(tableProps);
                    REPORT_LOGGER.log(Level.INFO, "Getting the Empty Groups from the domain " + domainName );
                    doAction(domainName, loginId, dn, attributeList, listener);
                    // Waiting here means the queue has finished this container's rows before the
                    // next container changes domainName.
                    updateQueue();
                }
                catch (NativeException ne)
                {
                    errorMessage = ne.getExceptionMsg();
                }
                catch(Exception e)
                {
                    REPORT_LOGGER.log(Level.SEVERE, "Exception in run",e);
                    errorMessage = e.getMessage();
                }
            }
            REPORT_LOGGER.log(Level.INFO, "Completed the Reports Count : " + totalCount);
            updatedCount = 0;
            totalCount = 0;
            completedAction();
        }
    }

    /**
     * Synchronous scheduled run. The description uses the first container's domain, and a
     * generation entry is written with status 0. Child OUs are not inherited when the task's
     * domain is listed. An Action runs with login id 1 while this thread polls every 200 ms until
     * completion. rb must already be set by init.
     */
    public void executeTask(ArrayList containerList,JSONObject dnDomainNameMap,JSONObject taskInput)
    {
        try
        {
            errorMessage = null;
            REPORT_LOGGER.log(Level.INFO, "Execute Task Started ");
            isCompleted = false;
            Object[] domains = new Object[] {dnDomainNameMap.get((String)containerList.get(0))};
            desc = MessageFormat.format(rb.getString("adssp.reports.common.text.report_generated"),domains);
            Hashtable reportProps = new Hashtable();
            reportProps.put("REPORT_ID", reportId);
            reportProps.put("LOGIN_ID", loginId);
            reportProps.put("DOMAIN_NAME", dnDomainNameMap.optString((String)containerList.get(0),null));
            reportProps.put("DESCRIPTION", title + "_" + desc);
            reportProps.put("STATUS", new Long(0));
            generationId = ReportHandler.addReportGenerationDetails(reportProps);
            
            if(taskInput.has("DOMAIN_VS_DONT_INHERIT_OUS"))
            {
                JSONArray dontInheritedDomains = taskInput.getJSONArray("DOMAIN_VS_DONT_INHERIT_OUS");
                String domainName = taskInput.optString("DOMAIN_NAME","");
                if(JSONUtil.hasObject(dontInheritedDomains, domainName)){
                    dontInheritChildOus = true;
                }
            }
            Action action = new Action(new Long(1), containerList, getAttributeList(),this,dnDomainNameMap);
            action.start();
            while (!isCompleted)
            {
                try
                {
                    Thread.sleep(200);
                }
                catch (java.lang.Exception exc)
                {
                	REPORT_LOGGER.log(Level.SEVERE, "Exception in executeTask",exc);
                }
            }
            // The generation is marked status 1 here regardless of updateDetails, which
            // completedAction checks before making its own update.
            ReportHandler.updateReportGenerationDetails(generationId, 1, title+"_"+desc,loginId);
            REPORT_LOGGER.log(Level.INFO, "Execute Task Completed ");
        }
        catch(Exception e)
        {
            REPORT_LOGGER.log(Level.SEVERE, "Exception in executeTask",e);
        }
    }
    /**
     * Returns -1 when the last run recorded an error or no result table is configured; otherwise
     * returns the stored row count for this generation.
     */
    public Integer getResultCount()
    {
        if(errorMessage == null && resultTableName != null)
            return ReportHandler.getSIDReportCount(generationId,resultTableName);
        else
            return new Integer(-1);
    }
    public Criteria getSIDCriteria(JSONObject bean) throws JSONException
    {
        return getSIDCriteria(bean, resultTableName);
    }
    /**
     * Builds the selection filter. If selectAllUsers is "false", only the selected guids match
     * through IN. If all are selected and some were rejected, those are excluded through NOT IN.
     * If all are selected with no rejections, null means every row. The bean must hold both
     * selectAllUsers and rejectedUsers, since both are read before the branch.
     */
    public Criteria getSIDCriteria(JSONObject bean,String tableName) throws JSONException
    {   
        Criteria crit = null;
        String selectAllUsers = (String)bean.get("selectAllUsers");
        ArrayList rejectedUsers = (ArrayList) bean.get("rejectedUsers");
        REPORT_LOGGER.log(Level.INFO, "SELECT ALL USERS : " + selectAllUsers);
        if(selectAllUsers.equals("false"))
        {
            ArrayList objectIdList = (ArrayList) bean.get("selectedUsers");
            String []  objectIds     = new String[objectIdList.size()];
            for(int i=0;i<objectIdList.size();i++)
            {
                objectIds[i] = (String) objectIdList.get(i);
            }
            Column col = new Column(tableName, "OBJECT_GUID");
            crit = new Criteria(col, objectIds, QueryConstants.IN);  
        }
        else if(rejectedUsers.size()>0)// if partial users
        {
            String []  objectIds     = new String[rejectedUsers.size()];
            for(int i=0;i<rejectedUsers.size();i++)
            {
                objectIds[i] = (String) rejectedUsers.get(i);
            }
            Column col = new Column(tableName, "OBJECT_GUID");
            crit = new Criteria(col, objectIds,QueryConstants.NOT_IN);
        }
            
        REPORT_LOGGER.log(Level.INFO, "CRIT for SELECT ALL USERS : " + crit);
        
       return crit;
    }
    /**
     * Lists the LDAP names in table order. Unlike getAttributeList, it keeps duplicates and does
     * not add objectGUID or objectSID.
     */
    public ArrayList getReportAttributeList()
    {
        ArrayList attributeList = new ArrayList();
        ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
        
        for (int i = 0; i < tableNames.size(); i++) {
            ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String) tableNames.get(i), reportId);            
            for (int j = 0; j < l.size(); j++) {
                Properties p = (Properties) l.get(j);
                attributeList.add(p.get("ATTRIB_LDAP_NAME"));
            }
        }
        return attributeList;
    }
    public String getErrorMessage()
    {
        return errorMessage;
    }
    
    /**
     * Returns the first value stored under key, or null when the key is absent.
     */
    public String getPropValue(Properties prop,String key)
    {
        String value = null;
        ArrayList values = (ArrayList) prop.get(key);
        if (values == null)
        {
            return null;
        }
        value = (String) values.get(0);
        return value;
    }
    /**
     * Looks up the group by DN in the given domain and returns its primaryGroupToken value.
     */
    public String getPrimaryGroupToken(String domainName,String groupDn)
    {
       Properties p = GroupUtil.getGroupPropsFromDN(groupDn, domainName, new String[] {"primaryGroupToken"});
       return (String) p.get("primaryGroupToken");
    }

    /**
     * Groups the users of one generation by manager for notification mail. The fixed user result
     * table is joined to user details and the login table, with optional enrolled-only and
     * exclusion filters. Users whose stored manager is null or "-" are skipped. For the rest, the
     * manager is read again from the directory of the given domain. The result is keyed by manager
     * DN, each entry holding OBJECT_GUID, NAME and MANAGER_ACTION_NAME. Any failure returns
     * whatever was gathered so far.
     */
    public JSONObject getUserManagerProps(Integer reportId ,Long generationId,String domainName,JSONObject props)
    {
       JSONObject notifyMgrProps = new JSONObject();
        try {
            Connection connection =null;
            DataSet dataSet =null;
            try {
                Table resultTable = Table.getTable("ADSMUserReportResult");
                SelectQuery query = new SelectQueryImpl(resultTable);
                Join join = new Join(resultTable, Table.getTable("ADSMUserGeneralDetails"), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.LEFT_JOIN);
                // Both joins are left joins, so users without a login row still appear, with a
                // null LOGIN_ID.
                Join join1 = new Join(Table.getTable("ADSMUserGeneralDetails"), Table.getTable("AaaLogin"), new String[]{"SAM_ACCOUNT_NAME", "DOMAIN_NAME"}, new String[]{"NAME", "DOMAINNAME"}, Join.LEFT_JOIN);
                query.addJoin(join);
                query.addJoin(join1);
                if (props != null) {
                    if ("true".equals(props.optString("NOTIFY_ENROLLED", "false"))) {
                        Join join2 = new Join(Table.getTable("AaaLogin"), Table.getTable("SSPUserPropertyMap"), new String[]{"LOGIN_ID"}, new String[]{"USER_LOGIN_ID"}, Join.INNER_JOIN);
                        query.addJoin(join2);
                    }
                }
                query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISPLAY_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "MANAGER"));
                query.addSortColumn(new SortColumn(Column.getColumn("ADSMUserGeneralDetails","SAM_ACCOUNT_NAME"),true));
                Criteria cri = new Criteria(Column.getColumn("ADSMUserReportResult", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
                if (props != null)  {
                    if ("true".equals(props.optString("EXCLUDE_DISABLED_USERS", "false"))) {
                        cri = cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "ACCOUNT_STATUS"), "adssp.admin.common.text.disabled", QueryConstants.NOT_EQUAL));
                    }
                    if ("true".equals(props.optString("EXCLUDE_SMARTCARD_USERS", "false"))) {
                        cri = cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SMARTCARD_USER"), "adssp.admin.common.text.enabled", QueryConstants.NOT_EQUAL));
                    }
                } 
                query.setCriteria(cri);
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query, connection);
                ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                String actionName = "adssp.reports.audit_report.notification_delivery_report.mail_to_manager_account_expiration_schedule";
                while (dataSet.next()) {
                    String displayName = (String) dataSet.getValue("DISPLAY_NAME");
                    String manager = (String) dataSet.getValue("MANAGER");
                    String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
                    String name = (String) dataSet.getValue("SAM_ACCOUNT_NAME");
                    if (manager == null || manager.equals("-")) {
                        continue;
                    }
                    ArrayList attrList = new ArrayList(Arrays.asList(("manager" + "," + "sAMAccountName").split(",")));
                    // The stored manager value only decides whether to look; the DN actually used
                    // comes from this fresh directory read of manager and sAMAccountName.
                    Properties userProps = GroupSubscriptionHandler.getObjectDetails(objectGuid, domainName, attrList, true);

                    if ((ArrayList) userProps.get("manager") != null) {
                        String managerDN = (String) ((ArrayList) userProps.get("manager")).get(0);
                        JSONObject managerProp = notifyMgrProps.optJSONObject(managerDN, new JSONObject());
                        ArrayList mngdGuidList = (ArrayList) managerProp.opt(managerDN);
                        if (mngdGuidList == null) {
                            mngdGuidList = new ArrayList();
                        }
                        if (!mngdGuidList.contains(objectGuid)) {
                            mngdGuidList.add(objectGuid);
                        }
                        
                        // The manager's sAMAccountName is read from the directory and stored as
                        // the list that lookup returns.
                        Properties managerDetails = UserUtil.getUserObjectDetails(managerDN, domainName, attrList);
                        ArrayList managerName = (ArrayList) managerDetails.get("sAMAccountName");
                        managerProp.putOpt("OBJECT_GUID", mngdGuidList); 
                        managerProp.putOpt("NAME", managerName);
                        managerProp.putOpt("MANAGER_ACTION_NAME", actionName);
                        notifyMgrProps.putOpt(managerDN, managerProp);
                    }
                }
            } catch (java.lang.Exception ex) {
                REPORT_LOGGER.log(Level.SEVERE, "Exception in getUserManagerProps", ex);
            }
            finally
            {
                DBUtil.closeQuietly(connection, dataSet);
            }
        } catch (Exception exc) {
            REPORT_LOGGER.log(Level.SEVERE, "Exception in getUserManagerProps", exc);
        }
        return notifyMgrProps;
    }
    
    /**
     * Returns null here.
     */
    public ArrayList getDCStatus()
    {
        return null;
    }
    /**
     * Hashtable overload with an empty body here; scheduled runs go through the JSONObject version
     * above.
     */
    public void executeTask(ArrayList l,Hashtable dnDomainNameMap,JSONObject taskInput)
    {
    }
    /**
     * Hook called by addRow after every accepted object; its body is empty here.
     */
    public void updateUI()
    {
        
    }
    /**
     * Loads the report's table names and moves the base table to the front, so addRow builds its
     * rows first. If the base table is absent or already first, the order is unchanged.
     */
    private void initTableDetails() {
        tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
        int baseTableIndex = tableNames.indexOf(baseTableName);
        if (baseTableIndex > 0) {
            tableNames.remove(baseTableIndex);
            tableNames.add(0, baseTableName);
        }
    }
}
