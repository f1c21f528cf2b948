/*
 * Builds the tree the global search UI shows: one entry per tab the user may open, each listing
 * its searchable sub-items and the actions allowed by the user's roles. On an admin server, report
 * and compliance data come from the managed server named by the session's collector id rather than
 * from local data. meTrackerDataUpdate separately counts search use per tab name and event type in
 * MetrackerGlobalSearchUsage.
 */
package com.calvodex.ela.server.globalsearch;

import HTTPClient.HTTPResponse;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.delegation.role.UserDelegationObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.globalsearch.GlobalSearchDefaultImpl;
import com.calvodex.ads.fw.globalsearch.GlobalSearchUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.DistributedSystemServletHandler;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;
import com.calvodex.itsf.common.util.SettingsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalSearchHandler extends GlobalSearchDefaultImpl {

    private static final Logger LOGGER = Logger.getLogger(GlobalSearchHandler.class.getName());
    /**
     * The shared actions query is widened by the settings query, joined to ADSRoleVsActions and
     * limited to the user's role ids. It is then run once and the same DataObject is passed to
     * every tab's getSubTabs. Any exception is logged and the tabs gathered so far are returned.
     */
    public JSONArray getSearchTabsTreeList(ClientRequestHandler elarequestHandler) {
        JSONArray tabs = new JSONArray();
        try{
            Long userId = elarequestHandler.getUserID();
            JSONArray delegatedTabs = RoleInfoUtil.getAllowedTabs(userId);
            SelectQuery resourcesQuery = GlobalSearchUtil.globalSearchActionsQuery();
            resourcesQuery = SettingsUtil.globalSearchSettingsQuery(resourcesQuery);

            JSONObject roleInfo = TechnicianUtil.getTechinicianDetailsJSON(userId);
            Long[] rolesArray = JSONUtil.toLongArray(roleInfo.getJSONArray("ROLE_ID_LIST"));

            resourcesQuery.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
            Criteria roleBasedCriteria = new Criteria(new Column("ADSRoleVsActions", "ROLE_ID"), rolesArray, QueryConstants.IN);
            resourcesQuery.setCriteria(roleBasedCriteria);
            DataObject resourcesDO = CommonUtil.getPersistence().get(resourcesQuery);
            int count = 0;
            for(int i=0 ; i<delegatedTabs.length(); i++){
                JSONObject obj = new JSONObject();
                JSONObject readTabs = (JSONObject) delegatedTabs.get(i);
                String tabId = (String) readTabs.get("TAB_ID");
                String tabName = (String) readTabs.get("NAME"); 
                if(!tabId.equalsIgnoreCase("HOME") && !tabId.equalsIgnoreCase("SUPPORT") && !tabId.equalsIgnoreCase("SUPPORT_FOR_GUEST") 
                        && !tabId.equalsIgnoreCase("LOGME")) { //these tabId's are excluded for global search.
                    String url =(String) readTabs.get("URL");
                    obj.put("DISPLAYNAME", tabName);
                    obj.put("NAME", tabId.toUpperCase());
                    obj.put("LIST",getSubTabs(tabId,elarequestHandler,resourcesDO));
                    obj.put("URL", url);
                    obj.put("TYPE", "TAB");
                    // The separate count index keeps the array gap-free, since excluded tabs do
                    // not advance it.
                    tabs.put(count++, obj);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting tabs data for Global Search", e);
        }
        return tabs;
    }

    /**
     * REPORTS and COMPLIANCE get data sub-tabs and SETTINGS returns its settings data at once,
     * without an actions entry. Other tab names start empty. When resourcesDO is non-null, an
     * actions sub-tab named like "REPORTS ACTIONS" is added.
     */
    public JSONArray getSubTabs(String tabName, ClientRequestHandler elarequestHandler, DataObject resourcesDO) throws Exception{
        JSONArray subTabs = new JSONArray();
        Long userId = elarequestHandler.getUserID();
        ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
        if(tabName.equals("REPORTS")){
            if(DistributedSystemProperties.getInstance().isAdminServer()){
                subTabs = managedServerRequestBuilderGS(elarequestHandler,tabName);
            }else{
                subTabs = ReportsUtil.getReportsDataForGlobalSearch(userId);
            }
        }else if(tabName.equals("COMPLIANCE")){
            if(DistributedSystemProperties.getInstance().isAdminServer()){
                subTabs = managedServerRequestBuilderGS(elarequestHandler,tabName);
            }else{
                subTabs = ComplianceUtils.getComplianceDataForGlobalSearch(elarequestHandler,userId);
            }
        }else if(tabName.equals("SETTINGS")){
            subTabs = SettingsUtil.getSettingsDataForGlobalSearch(elarequestHandler,resourcesDO);
            return subTabs;
        }
        if(resourcesDO!= null){
            Iterator<?> tabActionItr = resourcesDO.getRows("ADSActions", new Criteria(Column.getColumn("ADSActions","ACTION_NAME"),tabName,QueryConstants.EQUAL));

            JSONObject actionSubTab = new JSONObject();
            actionSubTab.put("TYPE","SUBTAB");
            actionSubTab.put("NAME",tabName+" ACTIONS");
            JSONArray actionList = new JSONArray();
            // The list is attached before it is filled; getGlobalSearchTabActions adds to the same
            // JSONArray object, so the entries appear in actionSubTab.
            actionSubTab.put("LIST",actionList);
            GlobalSearchUtil.getGlobalSearchTabActions(userId,tabActionItr,resourcesDO, actionList,tabName,rb,UserDelegationObject.getUserDelegationObject(userId));
            subTabs.put(actionSubTab);
        }

        return subTabs;
    }
    /**
     * Forwards the global search request to a managed server and returns the treeList array from
     * its JSON reply.
     */
    public static JSONArray managedServerRequestBuilderGS(ClientRequestHandler elarequestHandler,String tabName) throws Exception{
        String requestURI = "";

        requestURI = elarequestHandler.getRequest().getRequestURI();
        // Turns the local REST path into the distributed one, for example "/ctx/RestAPI/WC/search"
        // becomes "/RestAPI/WC/search" and then "/distributed/search".
        requestURI = requestURI.replaceFirst(elarequestHandler.getRequest().getContextPath(), "");
        requestURI = requestURI.replaceFirst("/RestAPI/WC", "/distributed");
        String requestParameter = elarequestHandler.getRequest().getParameter("params");
        JSONObject requestJSON = new JSONObject(requestParameter);
        // TAB_BASED_RESULT asks the managed server for one tab's data; meTrackerDataUpdate also
        // skips any details carrying this key.
        requestJSON.put("TAB_BASED_RESULT",tabName);
        ArrayList<DistributedSystemServletHandler.HttpParameter> params = new ArrayList<DistributedSystemServletHandler.HttpParameter>();
        params.add(new DistributedSystemServletHandler.HttpParameter("params", requestJSON));
        params.add(new DistributedSystemServletHandler.HttpParameter("mTCall", "getGlobalSearchData"));
        // The target managed server is taken from the session's CID attribute.
        Long collectorId = (Long) elarequestHandler.getRequest().getSession().getAttribute("CID");
        HTTPResponse httpResponse = DistributedSystemServletHandler.managedServerPostRequest(collectorId, requestURI, params, false, true);
        String resText = RestAPIUtil.getString(httpResponse.getInputStream());
        JSONObject collectorResponse = new JSONObject(resText);
        return (JSONArray) collectorResponse.get("treeList");
    }

    /**
     * Passes a null DataObject, so the result has no actions sub-tab; on error it logs and returns
     * null.
     */
    public JSONArray getTabBasedTreeList(ClientRequestHandler elarequestHandler, String tabName) {
        JSONArray resultArray = null;
        try{
            resultArray = getSubTabs(tabName,elarequestHandler, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting tab specific data for Global Search", e);
        }
        return resultArray;
    }

    /**
     * Keeps one usage row per TAB_NAME and EVENT_TYPE pair: the first event creates it with COUNT
     * 1 and later events add one. Requests holding TAB_BASED_RESULT are not counted, and failures
     * are only logged.
     */
    public static void meTrackerDataUpdate(JSONObject details){
        if(!details.has("TAB_BASED_RESULT")){
            try {
                Criteria crit = new Criteria(Column.getColumn("MetrackerGlobalSearchUsage", "TAB_NAME"), details.get("TAB_NAME"), QueryConstants.EQUAL);
                crit = crit.and(Column.getColumn("MetrackerGlobalSearchUsage", "EVENT_TYPE"), details.get("EVENT_TYPE"), QueryConstants.EQUAL);

                DataObject usageDetailsDO = CommonUtil.getPersistence().get("MetrackerGlobalSearchUsage", crit);
                Row usageDetails = usageDetailsDO.getRow("MetrackerGlobalSearchUsage");
                if(usageDetails == null){
                    usageDetails = new Row("MetrackerGlobalSearchUsage");
                    usageDetails.set("TAB_NAME", details.get("TAB_NAME"));
                    usageDetails.set("EVENT_TYPE", details.get("EVENT_TYPE"));
                    usageDetails.set("COUNT", 1L);
                    usageDetailsDO.addRow(usageDetails);
                    CommonUtil.getPersistence().add(usageDetailsDO);

                }else{
                    Long usageCount = (Long) usageDetails.get("COUNT");
                    usageDetails.set("COUNT", usageCount + 1L);
                    usageDetailsDO.updateRow(usageDetails);
                    CommonUtil.getPersistence().update(usageDetailsDO);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while updating metrack data", e);
            }
        }
    }

}
