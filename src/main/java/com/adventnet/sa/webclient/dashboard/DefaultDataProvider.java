/*
 * Builds the JSON data model for one dashboard component from the request parameters. getDataModel
 * first caches the user's selected important-event RBBs and dashboard graph layout in the session.
 * For LOG360 or INTEGRATED_SOLUTIONS sources, it then stores the date range, resolves the login
 * user and records USER_TYPE. Next it attaches a reportCtxt map of SQL criteria fragments, built
 * by updateUserdatainModel and setUserSpecificDeviceList from session values, and hands the model
 * to DashboardUtil.getDataModel. Finally it adds paging indices for the host-detail reports.
 */
package com.adventnet.sa.webclient.dashboard;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.sa.webclient.util.DashboardUtil;
import com.adventnet.sa.webclient.util.SaHomeUtil;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.settings.domainconfig.domains.handlers.DomainHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class DefaultDataProvider implements ComponentDataProvider
{

    /**
     * Set only by getDataModel and never reset, so once one call yields a non-empty model it stays
     * true for this instance.
     */
    private boolean isDataAvailable = false;

    public boolean isDataAvailable()
    {
        return isDataAvailable;
    }

    public JSONObject getDataModel(HttpServletRequest request, JSONObject params)
    {

        // Same object as params, so the puts below change the caller's JSON too.
        JSONObject dataModel = params;
        try
        {

            // getLong throws if componentId or userId is missing; the outer catch then returns
            // params as they came and isDataAvailable is left unchanged.
            Long graphId = dataModel.getLong("componentId");
            Long userID = dataModel.getLong("userId");
            // Empty string when SOURCE is absent, so the source comparisons below simply fail.
            String source=dataModel.has("SOURCE")?dataModel.optString("SOURCE", null):"";
            if(DashboardUtil.getInstance() != null)
            {
	            // Stays empty unless this request is the one that fills the session entry below.
	            ArrayList selImpRbbsList = new ArrayList();
	            try
	            {
		            // Computed once per session; later calls reuse the stored list.
		            if (request.getSession().getAttribute("SelectedImportantEventsRbbs") == null) {
			            selImpRbbsList = DashboardUtil.getInstance().getSelectedImportantEvent(userID, request);
			            request.setAttribute("SelectedImportantEventsRbbs", selImpRbbsList);
			            request.getSession().setAttribute("SelectedImportantEventsRbbs", selImpRbbsList);
		            }
                    
		            if(request.getSession().getAttribute("SelectedDashboardGraphs") == null)
		            {
			            // Element 0 is stored as Dashboard_Graphs_Col and element 1 as
			            // SelectedDashboardGraphs, on both request and session.
			            ArrayList graphsList = SaHomeUtil.getInstance().getDashboardGraphsList(userID);
			            request.setAttribute("Dashboard_Graphs_Col", graphsList.get(0));
			            request.getSession().setAttribute("Dashboard_Graphs_Col", graphsList.get(0));
			            request.setAttribute("SelectedDashboardGraphs", graphsList.get(1));
			            request.getSession().setAttribute("SelectedDashboardGraphs", graphsList.get(1));
		            }
	            }
	            catch (Exception e)
	            {
		                e.printStackTrace();
	            }
                
                if("LOG360".equals(source) ||"INTEGRATED_SOLUTIONS".equals(source))
                {
                    try {
                        
                        // The range is kept in the session so updateUserdatainModel can copy it
                        // into reportCtxt as startDate and endDate.
                        String startdate=params.optString("startDate",null);
                        String endDate=params.optString("endDate",null);  
                        request.getSession().setAttribute("startDate", startdate);
                        request.getSession().setAttribute("endDate", endDate);
                        // selImpRbbsList is filled only on a session's first call. On later calls
                        // it is empty here, and the session entry is replaced with all
                        // important-events RBBs from DashboardUtil.
                        if(selImpRbbsList.isEmpty())
                        {
                            HashMap selImpRbbs = DashboardUtil.getImportantEventsRBBMap();
                            ArrayList list=new ArrayList(selImpRbbs.values());
                            request.setAttribute("SelectedImportantEventsRbbs", list);
                            request.getSession().setAttribute("SelectedImportantEventsRbbs", list);
                        }
                       
                         
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    String userName = request.getParameter("userName");
                    String domainName = request.getParameter("domainName");
                    String domainFlatName = request.getParameter("domainFlatName");
                    String isProductUser = request.getParameter("isProductUser");
                    // Product users are resolved against the fixed EventLog Authentication domain,
                    // overriding any domainFlatName parameter.
                    if ("true".equalsIgnoreCase(isProductUser)){
                        domainFlatName = "EventLog Authentication";
                    }
                    Long loginId;
                    // Without a flat name, it is looked up from domainName through DomainHandler's
                    // domain details.
                    if (domainFlatName == null)
                    {
                        Long domainID = DomainHandler.getDomainID(domainName);
                        JSONObject domainDetails = DomainHandler.getDomainDetailsJSON(domainID);
                        domainFlatName = domainDetails.optString("DOMAIN_FLAT_NAME", null);
                    }
                    // Any failure resolving the user or login ID falls back to the login ID that
                    // ClientRequestHandler derives from the request.
                    try {
                        Long uId = AuthUtil.getUserId(userName, domainFlatName);
                        loginId = CommonUtil.getLoginId(uId, domainFlatName);
                    }
                    catch(Exception e) {
                        ClientRequestHandler clientRequestHandler = new ClientRequestHandler( request,null);
                        loginId = clientRequestHandler.getLoginID();
                    }
                    // USER_TYPE comes from the AaaUser row's FIRST_NAME; String.valueOf turns a
                    // missing value into the text null.
                    DataObject dobj = PersistenceDBUtil.getPersistenceLite().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"),loginId,0));
                    request.getSession().setAttribute("USER_TYPE", String.valueOf(dobj.getFirstValue("AaaUser", "FIRST_NAME")));
                }
                // reportCtxt is put into dataModel before the model is handed to
                // DashboardUtil.getDataModel, so that call receives the criteria.
                Map reportCtxt = updateUserdatainModel(request);
                dataModel.put("reportCtxt",reportCtxt);
                dataModel = DashboardUtil.getDataModel(graphId, dataModel);
            
            	// Only the two host-detail reports get paging indices, read from FROM_INDEX and
            	// RANGE.
            	if("AllHostDetails".equals(dataModel.optString("RBBNAME",null)) || "FIM_HostDetails".equals(dataModel.optString("RBBNAME",null))){
            	
            		String Start_Index= request.getParameter("FROM_INDEX");
            		String End_Index= request.getParameter("RANGE");
            		
            		reportCtxt.put("completeData", "true");
            		// Neither index given: start at 0 and take the range from the session's
            		// HOST_RANGE, then the EC_range system property, then 10.
            		if(Start_Index == null && End_Index ==null){
            			Start_Index= "0";
            			End_Index=(String)request.getSession().getAttribute("HOST_RANGE");
            			if(End_Index == null){
            				End_Index=System.getProperty("EC_range","10");
            			}
            			if(End_Index == null){
            				End_Index= "10";
            			}
            		}
            		else if(Start_Index == null && End_Index!=null){
            			Start_Index="0";
            			End_Index=""+End_Index;
            		}else{
            			// FROM_INDEX given: it is shifted down by one, so 11 becomes 10 while 0
            			// stays 0; RANGE is kept even if null. A non-numeric value throws and the
            			// outer catch ends processing.
            			long startIndexValue=Long.parseLong(Start_Index);
            			if(startIndexValue > 0){
            				Start_Index=""+(startIndexValue-1);
            			}
            		}
            		
            		reportCtxt.put("Start_Index", Start_Index);
            		reportCtxt.put("End_Index", End_Index);
            		
            	}
                
            }
            // length counts keys, so any key present after the steps above marks data as
            // available.
            if (dataModel.length() > 0)
                {
                isDataAvailable = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return dataModel;

    }
    
    /**
     * Builds string fragments, mostly SQL conditions, from the session user and session
     * attributes; unset attributes are stored as null values.
     */
    private Map updateUserdatainModel(HttpServletRequest request) {

        Map reportCtxt = new HashMap();
        Long user_id=(Long)request.getSession().getAttribute("USER_ID");
        boolean isPostgres = "postgres".equals(System.getProperty("DBType"));
        // The default matches every user ID; non-administrators get a condition on their own ID
        // instead.
        reportCtxt.put("loginUserIDSA", "like '%'");
        if(user_id != null && !TechnicianUtil.isAdministrator(user_id)){
            reportCtxt.put("loginUserIDSA", "IN ("+ user_id +")");
        	// On PostgreSQL the ID is quoted, so user 5 gives IN ('5') instead of IN (5).
        	if(isPostgres){
        		StringBuilder sb = new StringBuilder();
        		sb.append("'").append(user_id.toString()).append("'");
        		reportCtxt.put("loginUserIDSA","IN ("+ sb.toString() +")");
        	}
        }
        reportCtxt.put("DEFAULT_CORR_RULE_NOTIF_TYPE", -1002L);
        // An always-true or always-false condition, so queries can switch clauses on administrator
        // status.
        reportCtxt.put("IS_ADMIN", TechnicianUtil.isAdministrator(user_id)?"1=1":"1=2");
        reportCtxt.put("startDate", (String) request.getSession().getAttribute("startDate"));
        reportCtxt.put("endDate", (String) request.getSession().getAttribute("endDate"));
        reportCtxt.put("IENAMES", (String) request.getSession().getAttribute("IENAMES"));
        reportCtxt.put("Comp_SysLog_IEs", (String) request.getSession().getAttribute("Comp_SysLog_IEs"));
        reportCtxt.put("Comp_EvtLog_IEs", (String) request.getSession().getAttribute("Comp_EvtLog_IEs"));
        reportCtxt.put("applyTimeCriteria", "true");
        String appGroup = (String) request.getSession().getAttribute("appGroup");
        // Falls back to the always-true 1=1 so the condition is never empty.
        if(appGroup != null)
        {
        	reportCtxt.put("appGroup", appGroup);
        }
        else
        {
        	reportCtxt.put("appGroup", "1=1");
        }
        reportCtxt.put("clientTimeZone", (String) request.getSession().getAttribute("clientTimeZoneID"));
        // Both criteria come from the same groupList session value, one against HostGroup.ID and
        // one against HostGroupMapping.GROUPID.
        setUserSpecificDeviceList(request, reportCtxt, "groupList", "grpCrit", "HostGroup", "ID");
        setUserSpecificDeviceList(request, reportCtxt, "groupList", "grpMapCrit", "HostGroupMapping", "GROUPID");
        return reportCtxt;
    }

    /**
     * Stores a condition limiting tableName.columnName to the session value, so groupList 3,7
     * gives HostGroup.ID IN (3,7) with a trailing space. No session value, or the value -1, gives
     * a condition that matches every row.
     */
    private void setUserSpecificDeviceList(HttpServletRequest request, Map reportCtxt, String sessionKey, String mapKey, String tableName, String columnName)
    {
        HttpSession session = request.getSession();
        String sessionCriteria = "1=1";
        if (session.getAttribute(sessionKey) != null) {
            // The attribute must be a String; it is inserted into the condition as is.
            String userDevList = (String) session.getAttribute(sessionKey);
            sessionCriteria = tableName + "." + columnName + " IN (" + userDevList + ") ";
            if(("-1").equals(userDevList)){
                sessionCriteria = " 1=1 ";
            }
        }

        reportCtxt.put(mapKey, sessionCriteria);
    }
}
