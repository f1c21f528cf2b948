/*
 * Lists the current user's custom reports and adds sharing and status details to each row.
 * getDefaultSelectQuery joins reports to their groups, categories and per-user links, and
 * getDefaultCriteria keeps this user's links in the default custom report category.
 * customizeSearchResults then loads every non-predefined report with its user links, logins and
 * users into one DataObject. For each result row it adds owner, shared users, enabled and
 * shared-to-all flags, a view label and a localized group name. Errors are logged at INFO level
 * and the array is returned with whatever fields were added before the failure.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomReportsManagementTableModel extends ClientTableDBModel
{
	private static final Logger LOGGER = Logger.getLogger(CustomReportsManagementTableModel.class.getName());

	@Override
    public SelectQuery getDefaultSelectQuery() 
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReports"));
        selectQuery.addJoin(new Join("FwReports", "FwReportsGroups", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FwReportsGroups", "FwReportsCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwReports", "FwReportsVsUsers", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
        // Rows are ordered first by the user's own priority for the report, and reports with equal
        // user priority fall back to the report's own priority.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsVsUsers", "PRIORITY"), true));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReports", "PRIORITY"), true));
        return selectQuery;
    }
	

    @Override
    protected Criteria getDefaultCriteria(final ClientRequestHandler requestHandler, final ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
    {
        try 
        {
        	// Matching FwReportsVsUsers.USER_ID to the current user means only reports linked to
        	// this user are listed.
        	Criteria crit = new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), requestHandler.getUserID(), QueryConstants.EQUAL);
        	// Although categories are left-joined, this equality test drops reports whose group
        	// has no category, as well as those in any other category.
        	crit = crit.and(new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), ReportsUtil.getDefaultCustomReportCategoryId(), QueryConstants.EQUAL));
        	
            return crit;
        }
        catch (DataAccessException e) 
        {
            // If the category id lookup fails, the error is logged and null is returned instead of
            // a criteria.
            LOGGER.log(Level.INFO, "", e);
        }
        return null;
    }
    public JSONArray customizeSearchResults(final ClientRequestHandler requestHandler,
                                            final BaseClientTableRequestHandler tableRequestHandler,
                                            final JSONArray resultJsonArray) throws BaseStatusCode {
        ProductBundle i18n = ProductBundle.getInstance();
        try
        {
            String admin = "Administrator";
            String name = "NAME";
            String firstName = "FIRST_NAME";
            SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
            // Selecting "*" with no table brings in the columns of every joined table, so the
            // DataObject holds FwReports, FwReportsVsUsers, AaaLogin and AaaUser rows for the
            // in-memory lookups below.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("FwReports",
                    "FwReportsVsUsers", new String[] { "REPORT_ID" },
                    new String[] { "REPORT_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("FwReportsVsUsers",
                    "AaaLogin", new String[] { "USER_ID" },
                    new String[] { "USER_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("AaaLogin", "AaaUser",
                    new String[] { "USER_ID" }, new String[] { "USER_ID" },
                    Join.LEFT_JOIN));
            // One fetch covers all non-predefined reports, and each result row is then matched
            // against this DataObject in memory rather than with a query per row.
            query.setCriteria(new Criteria(Column.getColumn("FwReports",
                    "IS_PREDEFINED"), Boolean.FALSE, QueryConstants.EQUAL));
            DataObject dObj = PersistenceDBUtil.getPersistence().get(query);
            // Access and resource bundle depend only on the current user, so they are fetched once
            // for the whole array.
            boolean isReportAccessible = ELAReportsUtil.hasReportViewAccess(requestHandler.getUserID());
            ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle(requestHandler.getUserID());
            for(int i=0; i < resultJsonArray.length(); i++)
            {
                JSONObject eachRow = resultJsonArray.getJSONObject(i);
                // A row without FwReports_REPORT_ID makes getLong throw; the outer catch then
                // stops processing, and the later rows get no added fields.
                Long reportId = eachRow.getLong("FwReports_REPORT_ID");
                Criteria reportidCrit = new Criteria(Column.getColumn("FwReports", "REPORT_ID"),reportId, QueryConstants.EQUAL);
                ArrayList<String> username = new ArrayList<String>();
                ArrayList<Long> userId = new ArrayList<Long>();
                boolean shareView=false;
                String ownerName="-";
                // When no owner link exists, ownerid stays -1 and ownerName "-", so no shared user
                // is treated as the owner and only administrators get share details.
                Long ownerid = -1L;
                Criteria ownerCrit = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"),reportId, QueryConstants.EQUAL);
                ownerCrit=ownerCrit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "IS_OWNER"),true, QueryConstants.EQUAL));
                // Looks up the link row for this report that is flagged as owner; null means the
                // report has no recorded owner.
                Row ownerUsers = dObj.getRow("FwReportsVsUsers", ownerCrit);
                if(ownerUsers!=null)
                {
                     ownerid = (Long)ownerUsers.get("USER_ID");
                     ownerName = (String)dObj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin","USER_ID"),ownerid,QueryConstants.EQUAL)).get(name);
                }
                Criteria sharedCrit = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"),reportId, QueryConstants.EQUAL);
                // Gathers the login rows of users linked to this report; each becomes a
                // shared-user candidate.
                Iterator sharedUsers = dObj.getRows("AaaLogin", sharedCrit) ;
                while(sharedUsers.hasNext()){
                    Row r = (Row) sharedUsers.next();
                    Long sharedUserID = (Long) r.get("USER_ID");
                    boolean adminUser = TechnicianUtil.isAdministrator(sharedUserID);
                    // Example: links to users 5 (owner), 1 (an administrator) and 7 give
                    // SHARED_USERS with only user 7's name and SHARED_TO of 1.
                    if(ownerid!=null && (ownerid.equals(sharedUserID) || adminUser) ){
                    //This is done to avoid the owner of the report and the administrator of the report to be added to the shared user list.
                    } else {
                        username.add((String) r.get(name));
                        userId.add(sharedUserID);
                    }
                }
                Long userID = requestHandler.getUserID();
                // Sharing details are shown only to administrators and to the report's owner;
                // everyone else gets SHARE_ENABLED false and no owner or shared-user fields.
                if(TechnicianUtil.isAdministrator(userID)){
                    shareView=true;
                }
                else if(ownerid != null && ownerid.equals(userID)){
                    shareView=true;
                }
                Iterator it=dObj.getRows("FwReports",reportidCrit);
                if(it.hasNext()){
                    Row r =(Row) it.next();
                    Criteria reportcrit = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportId,
                            QueryConstants.EQUAL);
                    reportcrit = reportcrit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userID,
                            QueryConstants.EQUAL));
                    Iterator reportIT = dObj.getRows("FwReportsVsUsers", reportcrit);
                    // A user with no link row of their own for the report sees it as enabled.
                    boolean isreportEnabled=true;
                    boolean shareToAll=false;
                    if(reportIT.hasNext()) {
                        Row reportRow = (Row) reportIT.next();
                        isreportEnabled = (Boolean) reportRow.get("IS_ENABLED");
                    }
                    // STATUS and SHARED_TO_ALL are set only when the report is among the
                    // non-predefined reports loaded above.
                    shareToAll = (Boolean) r.get("SHARED_TO_ALL");
                    eachRow.put("FwReports_STATUS",isreportEnabled);//no i18n
                    eachRow.put("FwReports_SHARED_TO_ALL",shareToAll);//no i18n
                }
                if(isReportAccessible) {
                	// The view label comes from the product bundle and is added only when the user
                	// has report view access.
                	eachRow.put("FwReports_VIEW_REPORT", i18n.getString("ela.report.viewreport"));
                }
                if(shareView){
                    // SHARED_TO is the size of the shared-user list after the owner and
                    // administrators have been removed.
                    eachRow.put("FwReportsVsUsers_SHARED_TO",username.size());//No i18n
                    eachRow.put("FwReportsVsUsers_SHARED_USERS",new JSONArray(username));//No i18n
                    eachRow.put("FwReportsVsUsers_SHARED_USERIDS",new JSONArray(userId));//No i18n
                    eachRow.put("FwReportsVsUsers_REPORT_OWNER",ownerName);//No i18n
                    eachRow.put("FwReportsVsUsers_REPORT_OWNERID",ownerid);//No i18n
                }
                // SHARE_ENABLED is written on every row that gets this far, so the client can read
                // false rather than a missing key.
                eachRow.put("FwReports_SHARE_ENABLED",shareView);//no i18n
                try {
                    // optString returns null when the group has no display name, and then
                    // GROUP_NAME is left unset.
                    String displayName = eachRow.optString("FwReportsGroups_DISPLAY_NAME", null);
                    if(displayName != null) {
                        eachRow.put("FwReportsGroups_GROUP_NAME", adsResourceBundle.getString(displayName));
                    }
                }catch (Exception e){
                    LOGGER.log(Level.INFO,"", e);
                }
            }
        } catch (Exception e) {
            // Any other failure ends the loop early; rows already handled keep their added fields,
            // and the array is returned as it stands.
            LOGGER.log(Level.INFO,"", e);//Exception can be ignored
        }
        return resultJsonArray;
    }
	
}
