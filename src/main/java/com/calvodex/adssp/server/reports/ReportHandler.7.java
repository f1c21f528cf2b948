package com.calvodex.adssp.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report helpers that build database queries and filter options from report column metadata. Each
 * public method logs its own exceptions and returns whatever it has built by then, so callers get
 * partial or empty results, never an exception.
 */
public class ReportHandler {

    private static final Logger LOGGER = Logger.getLogger(ReportHandler.class.getName());
    
    /**
     * Adds the values of multi-valued attributes to multipleValuesSids, which maps a key string to
     * a Hashtable of ATTRIB_ID to a value list. Attributes with RELATIONAL_TYPE 0 are skipped.
     */
    public static void getMultipleValuesFromJSON(ArrayList attributeList,Hashtable multipleValuesSids,String tableKey)
    {
        try
        {
            // Tables already queried. Several attributes can share one table, and a single query
            // fills all of them, so each table is read only once.
            ArrayList checkList = new ArrayList();
            for(int i=0; i<attributeList.size();i++)
            {
                JSONObject attributeProp = (JSONObject)attributeList.get(i);
                Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE");
                if(!relationalType.equals(new Integer(0)))
                {
                    String tableName = attributeProp.optString("TABLE_NAME");
                    String columnName = attributeProp.optString("ATTRIB_COLUMN_NAME");
                    Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");
                    if(!checkList.contains(tableName))
                    {
                        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
                        // Every key of multipleValuesSids goes into one criteria value array, so a
                        // single query covers all entries.
                        String[] guids = new String[multipleValuesSids.size()];
                        int j=0;
                        for(Enumeration e = multipleValuesSids.keys();e.hasMoreElements();)
                        {
                            guids[j] = (String)e.nextElement();
                            j++;
                        }
                        Criteria crit = new Criteria(Column.getColumn(tableName,tableKey),guids,8);
                        sq.setCriteria(crit);
                        sq.addSelectColumn(Column.getColumn(tableName, "*"));
                        DataObject dataObj = DBUtil.getPersistence().get(sq);
                        if(!dataObj.isEmpty())
                        {
                            Iterator it = dataObj.getRows(tableName);
                            while(it.hasNext())
                            {
                                Row r = (Row)it.next();
                                String s = (String)r.get(tableKey);
                                // Collects every attribute of this table, not only the current
                                // one, so the rows of one query serve all of them.
                                ArrayList tableValues = getTableAttributes(attributeList, tableName);
                                Hashtable attributeIds = (Hashtable)multipleValuesSids.get(s);
                                for(int k=0;k<tableValues.size();k++)
                                { 
                                    Properties props = (Properties)tableValues.get(k);
                                    ArrayList values = (ArrayList)attributeIds.get((Integer)props.get("ATTRIB_ID"));
                                    // Value lists are created on first use. Each row then appends
                                    // one value to them, so a key with three rows gives a
                                    // three-element list.
                                    if(values==null)
                                    {
                                        values = new ArrayList();
                                        attributeIds.put((Integer)props.get("ATTRIB_ID"), values);
                                    }
                                    values.add(r.get((String)props.get("COLUMN_NAME")));
                                }
                            }
                        }
                        checkList.add(tableName);
                    }
                }
            }
        } 
        catch (Exception e) 
        {
            LOGGER.log(Level.SEVERE, "Exception in getMultipleValuesFromJSON method :: " + e.getMessage(), e);
        }
    }

    /**
     * For report 137, column 2702, these per-method machine keys are excluded. The single key
     * "adssp.mfa.module.machine.mfa" is appended after the database rows instead.
     */
    public static final String[] MFA_TRUSTED_MACHINE_EXCLUDE_FITLERS = {"adssp.mfa.module.machine_login_mfa",
        "adssp.mfa.module.machine.uac_mfa", "adssp.mfa.module.machine.rdp_mfa", "adssp.mfa.module.machine.unlock_mfa"};
    
    /**
     * Returns filter options for one report column as SERVER_VALUE/CLIENT_VALUE pairs, sorted by
     * display key. REPORT_ID must be a numeric request parameter. Otherwise parseInt throws and an
     * empty array is returned.
     */
    public static JSONArray getColumnDataFilterOptions(HttpServletRequest request,Long colId){
        JSONArray filterOptions = new JSONArray();
        try{
            int reportId = Integer.parseInt(request.getParameter("REPORT_ID")); 
            String domainName = request.getParameter("DOMAIN_NAME")!= null ? request.getParameter("DOMAIN_NAME") :"";
            boolean isADSSPDomain = CommonUtil.isADSSPDomain(domainName);
            boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
            String tableName = "SSPReportFilterOptions";
            String serverKeycolumn = "FILTER_OPTION_VALUE";
            String clientKeycolumn = "FILTER_OPTION_DISPLAY_KEY";
            // Base match is the column and report. Each later step ANDs one more condition onto
            // it.
            Criteria crit = new Criteria(Column.getColumn(tableName, "COLUMN_ID"),colId,0);            
            crit = crit.and(new Criteria(Column.getColumn(tableName, "REPORT_ID"), Integer.valueOf(reportId), 0));
            if (isADSSPDomain) {
                // Columns 2204, 2304 and 2600 use the authentication lists. All other columns use
                // the general lists.
                if (2204L == colId.longValue() || 2304L == colId.longValue() || 2600L == colId.longValue()) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, serverKeycolumn), ADSSP_NOT_AVAILABLE_AUTH_LISTS, 9));
                } else {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, serverKeycolumn), FILTERS_OPTION_NOT_AVAIL_FOR_ADSSP, 9));
                }
            }
            if (isLocalUserDomain) {
                if (2204L == colId.longValue() || 2304L == colId.longValue() || 2600L == colId.longValue()) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, serverKeycolumn), LOCAL_USER_NOT_AVAILABLE_AUTH_LISTS, 9));
                } else if (reportId == 130 || reportId == 134 || (reportId == 112 && 5004L == colId.longValue())) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, reportId == 112 ? clientKeycolumn : serverKeycolumn), LOCAL_USER_NOT_AVAIL_FILTER_OPTIONS, 9));
                } else {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, serverKeycolumn), LOCAL_USER_NOT_AVAIL_FILTER_OPTIONS, 9));
                    // Local-user domains also drop the desktop access mode option for the
                    // remaining columns.
                    crit = crit.and(new Criteria(Column.getColumn(tableName, serverKeycolumn), new String[]{"adssp.mfa.access_mode.desktop"}, 9));
                }
            }
            // This chain is independent of the domain checks above. Its condition is added on top
            // of theirs.
            if (2902L == colId.longValue()) {
                String[] filter = {"adssp.reports.audit_report.notification_delivery_report.mail_to_admin_password_expire_notificaiton",
                    "adssp.reports.audit_report.notification_delivery_report.mail_to_admin_account_expire_notificaiton"};
                // The comparator flips on the domain. The same two admin-notification keys get 8
                // for ADSSP domains and 9 for all others.
                crit = crit.and(new Criteria(Column.getColumn(tableName, serverKeycolumn), filter, isADSSPDomain ? 8 : 9));
            } else if (2702L == colId.longValue() && reportId == 137) {
                crit = crit.and(new Criteria(Column.getColumn(tableName, serverKeycolumn), MFA_TRUSTED_MACHINE_EXCLUDE_FITLERS, 9));
            }
            else if(3502L == colId.longValue()) {
                String[] filter;
                if (isADSSPDomain) {
                    filter = new String[]{"adssp.reports.audit_report.notification_delivery_report.enrollment_notificaiton",
                        "adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton",
                        "adssp.reports.audit_report.notification_delivery_report.vc_login",
                        "adssp.reports.audit_report.notification_delivery_report.backup_code_notificaiton",
                        "adssp.admin.server_settings.test_mail_notification",
                        "adssp.admin.server_settings.test_sms_notification",
                        "adssp.reports.audit_report.notification_delivery_report.clickatell_credit_notification",
                        "adssp.reports.audit_report.notification_delivery_report.mail_to_admin_restrictuser",
                        "adssp.reports.audit_report.notification_delivery_report.mail_to_admin_gina"
                    };
                } else if (isLocalUserDomain) {
                    filter = new String[]{"adssp.reports.audit_report.notification_delivery_report.enrollment_ack_notification",
                        "adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton",
                        "adssp.reports.audit_report.notification_delivery_report.vc_login",
                        "adssp.reports.audit_report.notification_delivery_report.block_user_notification",
                        "adssp.reports.audit_report.notification_delivery_report.unblock_user_notification",
                        "adssp.admin.policies.policy_config.blocked_notification",
                        "adssp.admin.policies.policy_config.unblocked_notification"
                    };
                } else {
                    filter = new String[]{"adssp.reports.audit_report.notification_delivery_report.enrollment_notificaiton",
                        "adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton",
                        "adssp.reports.audit_report.notification_delivery_report.vc_login",
                        "adssp.reports.audit_report.notification_delivery_report.vc_secure_link",
                        "adssp.reports.audit_report.notification_delivery_report.unlock_account_notificaiton",
                        "adssp.reports.audit_report.notification_delivery_report.self_update_ack_notification",
                        "adssp.reports.audit_report.notification_delivery_report.reset_password_notificaiton",
                        "adssp.reports.audit_report.notification_delivery_report.mail_to_manager_step",
                        "adssp.reports.audit_report.notification_delivery_report.enrollment_ack_notification",
                        "adssp.reports.audit_report.notification_delivery_report.change_password_notificaiton",
                        "adssp.admin.policies.policy_config.blocked_notification",
                        "adssp.admin.policies.policy_config.unblocked_notification",
                        "adssp.mdm.installation.notification_name",
                        "adssp.reports.audit_report.notification_delivery_report.mail_to_admin",
                        "adssp.reports.audit_report.notification_delivery_report.mfa_notificaiton"
                    };
                }
                crit = crit.and(new Criteria(Column.getColumn(tableName, serverKeycolumn), filter, 8));
            }
            else if(3503L == colId.longValue() && isLocalUserDomain){
                String filter[] ={"adssp.reports.audit_report.notification_delivery_report.mail",
                    "adssp.reports.audit_report.notification_delivery_report.sms"};
                crit = crit.and(new Criteria(Column.getColumn(tableName, serverKeycolumn), filter, 8));  
            }
            SortColumn sort = new SortColumn(new Column(tableName , "FILTER_OPTION_DISPLAY_KEY") , true);
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            sq.setCriteria(crit);
            if(sort != null)
            {
                sq.addSortColumn(sort);
            }
            DataObject dataObj = DBUtil.getPersistence().get(sq);
            if(!dataObj.isEmpty()){
                Iterator it = dataObj.getRows(tableName);
                   while(it.hasNext()){
                     Row r = (Row) it.next();
                     JSONObject filterOptionsObj = new JSONObject();
                     filterOptionsObj.put("SERVER_VALUE", r.get(serverKeycolumn));
                     filterOptionsObj.put("CLIENT_VALUE", r.get(clientKeycolumn));
                     filterOptions.put(filterOptionsObj);
                 }
                // The extra machine entry is appended last, and only when the query returned at
                // least one row.
                if (2702L == colId.longValue() && reportId == 137) {
                    JSONObject filterOptionsObj = new JSONObject();
                    filterOptionsObj.put("SERVER_VALUE", "adssp.mfa.module.machine.mfa");
                    filterOptionsObj.put("CLIENT_VALUE", "adssp.mfa.module.machine.mfa");
                    filterOptions.put(filterOptionsObj);
                }
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception in getColumnDataFilterOptions method :: " + e.getMessage(), e);
        }
        return filterOptions;
    }
    
    /**
     * Returns the ATTRIB_ID and ATTRIB_COLUMN_NAME of the first entry whose propertyName equals
     * propertyValue, ignoring case. If none matches, it falls back to the first entry. An empty
     * list gives an empty object.
     */
    public static JSONObject getSortingProp(JSONArray list,String propertyName,String propertyValue)
    {
        JSONObject sortingProp = new JSONObject();
        try
        {
        for(int i=0;i<list.length();i++){
            JSONObject p = (JSONObject)list.get(i);
            String  columnName = (String)p.get("ATTRIB_COLUMN_NAME");
            int id = (Integer)p.get("ATTRIB_ID");
            if(i == 0){
                sortingProp.put("ATTRIB_ID",id);
                sortingProp.put("ATTRIB_COLUMN_NAME",columnName);
            }
           // org.json get throws when propertyName is absent. The exception is logged and the
           // first-entry fallback is kept.
           if((String.valueOf(p.get(propertyName))).equalsIgnoreCase(propertyValue)){
                sortingProp.put("ATTRIB_ID",id);
                sortingProp.put("ATTRIB_COLUMN_NAME",columnName);
                break;
            }
        }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getSortingProp method :: " + e.getMessage(), e);
        }
        return sortingProp;
    }
    
    /**
     * Unknown ids fall through to "EnrollmentReports". The initial value is returned only if an
     * exception occurs.
     */
    public static String getReportCategory(int reportId){
        String reportCategory = "AuditReports";
        try{
            if(reportId==1||reportId==2||reportId==3||308==reportId){
                reportCategory = "ADReports";
            }
            else if(reportId==101||reportId==102||reportId==103||reportId==106||reportId==108
                    ||reportId==110||reportId==111||reportId==112||reportId==130||reportId==131
                    ||reportId==132||reportId==133||reportId==119||reportId==136||137==reportId
                    ||reportId==134||118==reportId||403==reportId||404==reportId||reportId==120
                    ||113==reportId||114==reportId){
                reportCategory = "AuditReports";
            }
            else if (reportId == 401 || reportId == 402 || reportId == 403 || reportId == 404) {
                reportCategory = "AgentReports";
            }
            else{
                reportCategory = "EnrollmentReports";
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getReportCategory method :: " + e.getMessage(), e);
        }
        return reportCategory;
    }
    
    /**
     * Rewrites "SEARCH_<attribId>=value" segments joined by "||" so each prefix becomes its column
     * name. Example: with attrib 5 mapped to NAME, "SEARCH_5=abc||SEARCH_7=x" starts as
     * "NAME=abc||...". Each segment must begin with "SEARCH_".
     */
    public static String convertSearchString(String searchString,JSONArray columnList){
        if (searchString != null && !searchString.isEmpty()) {
            String[] splittedStr = searchString.split(Pattern.quote("||"));
            for (String param : splittedStr) {
                String columnName = "";
                String[] arr = param.split("=", 2);                
                columnName = getColumnName(columnList, arr[0].substring("SEARCH_".length()));                
                // Replaces every occurrence in the whole string, not only in this segment. An
                // unknown id maps to "", which removes the prefix entirely.
                searchString = searchString.replace(arr[0], columnName);
            }
        }
        return searchString;
    }
    
    /**
     * Returns "" when no entry matches or columnId is not numeric. Returns null only when the
     * matching entry has no ATTRIB_COLUMN_NAME.
     */
    public static String getColumnName(JSONArray columnList,String columnId){
        try{
        for(int i=0;i<columnList.length();i++){
            JSONObject columnListObj = columnList.getJSONObject(i);
            if(columnListObj.getInt("ATTRIB_ID")==Integer.parseInt(columnId)){
                return columnListObj.optString("ATTRIB_COLUMN_NAME",null);                
            }
        }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception in getColumnName method :: " + e.getMessage(), e);            
        }
        return "";
    }
    
    /**
     * Groups report ids by SUB_CATEGORY_ID, keyed as a string, keeping input order within each
     * group. An exception stops the grouping and returns the groups built so far.
     */
    public static JSONObject getCategoryIdVSReportId(JSONArray reportIds){
        JSONObject categoryIdVSReportId = new JSONObject();
        try{
        for(int i=0;i<reportIds.length();i++){
            DataObject obj = getReportDetails((Integer)reportIds.get(i));
            Row r = obj.getFirstRow("ADSMReports");
            String categoryId = String.valueOf((Long)r.get("SUB_CATEGORY_ID"));
            JSONArray reportIdArr=categoryIdVSReportId.optJSONArray(categoryId);
            // The first report of a category starts a new array. Later ones append to it.
            if(reportIdArr == null){
                reportIdArr = new JSONArray();
            }            
            reportIdArr.put(reportIds.get(i));                
            categoryIdVSReportId.put(categoryId,reportIdArr);
        }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception in getCategoryIdVSReportId method :: " + e.getMessage(), e);            
        }            
        return categoryIdVSReportId;
    }
    
    /**
     * Returns the distinct SUB_CATEGORY_ID values in first-seen order. An exception returns the
     * ids gathered so far.
     */
    public static ArrayList getCategoryIds(ArrayList reportIds){
        ArrayList categoryIds = new ArrayList();
        try{
            for(int i=0;i<reportIds.size();i++)
            {
                DataObject obj = getReportDetails(reportIds.get(i));
                Row r = obj.getFirstRow("ADSMReports");
                Long categoryId = (Long)r.get("SUB_CATEGORY_ID");
                if(!categoryIds.contains(categoryId))
                {
                    categoryIds.add(categoryId);
                }
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception in getCategoryIds method :: " + e.getMessage(), e);            
        }
        return categoryIds;
    }
}
