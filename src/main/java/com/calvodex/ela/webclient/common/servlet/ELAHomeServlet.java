/*
 * Handles home and dashboard requests for a web client. execute reads request parameters and
 * session attributes, records the user and chosen date range in the session, then dispatches on
 * the ACTION parameter: it returns a view name for the caller to forward to, stores dashboard
 * graph choices and column order in the UserDashboardView table, or rebuilds the view dropdown
 * through populateDropdownViews. setUserInfo turns the logged-in principal into session attributes
 * such as USERID, USER_TYPE and GIDS, which execute and getAlertProfileCount read back.
 * getAlertProfileCount joins the notification configuration tables and counts the notification
 * types visible to the user, and isAuthorizedUser checks one user-to-notification link.
 */
package com.calvodex.ela.webclient.common.servlet;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.TimePack;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.la.webclient.ViewUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.EAService;
import com.adventnet.sa.webclient.util.DashboardUtil;
import com.adventnet.sa.webclient.util.SaDBUtil;
import com.adventnet.sa.webclient.util.SaHomeUtil;
import com.adventnet.sa.webclient.util.SaUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.enterprise.AdminServerUtil;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ELAHomeServlet {
	
	/**
	 * Only isAuthorizedUser logs through this logger; the other methods print caught exceptions
	 * with printStackTrace.
	 */
	public static final Logger LOGGER = Logger.getLogger(ELAHomeServlet.class.getName());

	/**
	 * volatile lets threads that skip the lock in getInstance see a fully constructed instance.
	 */
	private static volatile ELAHomeServlet instance = null;
    
    /**
     * Private, so getInstance is the only way to obtain an object.
     */
    private ELAHomeServlet() {
    }
    /**
     * Double-checked locking: the outer check avoids taking the lock once the instance exists, and
     * the inner check stops two threads that both saw null from creating two instances.
     */
    public static ELAHomeServlet getInstance() {
        if (instance == null) {
            synchronized (ELAHomeServlet.class) {
                if (instance == null) {
                    instance = new ELAHomeServlet();
                }
            }
        }
        return instance;
    }
    

    /**
     * Returns a view name to forward to, or null when the response was already written or nothing
     * is to be rendered. setUserInfo runs before any branch so that the session user attributes
     * are filled on a first request.
     */
    public String execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
        JSONObject params = null;
        // params is optional; malformed JSON throws a JSONException, which leaves execute because
        // the method declares Exception.
        if(request.getParameter("params") != null) {
            params = new JSONObject(request.getParameter("params"));
        }
        
		// Read before setUserInfo runs; setUserInfo only queries the login tables when this value
		// is null.
		Long userID = (Long) request.getSession().getAttribute("USERID");
		HttpSession session = request.getSession();
		String userType = (String)session.getAttribute("USER_TYPE");
		String accName = request.getParameter("collectorSelected");
		setUserInfo(session,request,userID);

		// Dates saved in the session are copied to the request first, so the page still gets the
		// previous range when none is sent.
		if (session.getAttribute("startDate") != null) {
			request.setAttribute("startDate", session.getAttribute("startDate"));
		}

		if (session.getAttribute("endDate") != null) {
			request.setAttribute("endDate", session.getAttribute("endDate"));
		}

		// A startDate or endDate parameter overwrites both the request and the session copy, so it
		// persists for later requests; sending only startDate keeps the earlier endDate.
		if (request.getParameter("startDate") != null) {
			String startDate = request.getParameter("startDate");
			session.setAttribute("startDate", startDate);
			request.setAttribute("startDate", startDate);
		}

		if (request.getParameter("endDate") != null) {
			String endDate = request.getParameter("endDate");
			session.setAttribute("endDate", endDate);
			request.setAttribute("endDate", endDate);
		}

		String zoneID = (String)session.getAttribute("clientTimeZoneID");
		// With no client zone in the session, the server default zone is used;
		// TimeZone.getTimeZone maps an unknown ID to GMT.
		TimeZone timeZone = zoneID == null? TimeZone.getDefault() : TimeZone.getTimeZone(zoneID);

		TimePack timePack = new TimePack(timeZone);
		// Refreshed on every request, in the client's zone when one is known.
		session.setAttribute("CURRENT_DATE", timePack.getCurrentTime());
		// The default view and its profile name are recomputed on every call and stored in the
		// session for the pages.
		Long defaultViewId = DashboardUtil.getInstance().getDefaultViewId(userID);
		String defaultProfileName = DashboardUtil.getInstance().getDefaultProfileMap(userID,defaultViewId);
		session.setAttribute("DEFAULT_PROFILE",defaultViewId);
		session.setAttribute("DEFAULT_PROFILE_NAME",defaultProfileName);
		String action = request.getParameter("ACTION");

		// With no ACTION, a request whose params has isEmber true gets a JSON SUCCESS body and
		// falls through to return null; any other request gets the default view.
		if(action == null) {
            if(params != null && params.optBoolean("isEmber",false)) {
                response.getWriter().write(new JSONObject().put("STATUS","SUCCESS").toString());
            } else {
                return "elaDefaultView";
            }
		} else if(action!=null) {

			// Seeded once per session; org.json drops a key put with a null value, so the object
			// stays empty when USER_LOCALE is unset.
			if( session.getAttribute("AAA_SYSTEM_SETTINGS") == null ) {
				session.setAttribute("AAA_SYSTEM_SETTINGS", new JSONObject().put("USER_LOCALE",(Locale)session.getAttribute("USER_LOCALE")));
			}
			if (action.equals("MAIN_PAGE")){
				return "elaDashboardView";	
		
								
			} else if (action.equals("HOME_PAGE")){
				
				// HOME_PAGE loads the group list, the dashboard graph lists and the important
				// event names before the home page is shown.
				LinkedHashMap grouplist = SaHomeUtil.getInstance().getGroupList(userID, userType);
				request.setAttribute("GROUP_LIST",grouplist);

				/* Dashboard graphs */
				ArrayList graphnames=SaHomeUtil.getInstance().getDashboardGraphsList(userID);
				// getDashboardGraphsList must return at least two elements here: element 0 goes to
				// Dashboard_Graphs_Col and element 1 to SelectedDashboardGraphs, in both request
				// and session.
				request.setAttribute("Dashboard_Graphs_Col",graphnames.get(0));
				session.setAttribute("Dashboard_Graphs_Col",graphnames.get(0));
				request.setAttribute("SelectedDashboardGraphs",graphnames.get(1));
				session.setAttribute("SelectedDashboardGraphs",graphnames.get(1));

				// Comma-separated list passed unchanged to getImportantEventNames; the same
				// literal is repeated in the other dashboard branches.
				String supportedOS = "Windows,Unix,Cisco Device,IBM AS/400,Hypervisor";

				LinkedHashMap importantEventrbbns = DashboardUtil.getInstance().getImportantEventNames(supportedOS);
				request.setAttribute("ImportantEventsRbbs", importantEventrbbns);
				ArrayList selectedImportantEventrbbns = DashboardUtil.getInstance().getSelectedImportantEvent(userID,request);
				request.setAttribute("SelectedImportantEventsRbbs", selectedImportantEventrbbns);
				session.setAttribute("SelectedImportantEventsRbbs", selectedImportantEventrbbns);
				return "showHomePage";
			} else if (action.equals("REPORT_PAGE")) {
				return "showReportPage";
			} else if (action.equals("COMPLIANCE_PAGE")) {
				return "showComplianceReportPage";
			} else if (action.equals("SETTINGS_PAGE")) {
				return "showSettingsPage";
			}
			else if(action.equals("SET_SESSION")){
				// Reads the user's UserDashboardView row and splits VIEW_ORDER, which
				// SaveDashboardState writes as two lists joined by ':'.
				HashMap cr = new HashMap();
				cr.put("USER_ID",userID);
				HashMap map = SaDBUtil.getInstance().fetchRowAsMap("UserDashboardView", cr);
				String orders = (String)map.get("VIEW_ORDER");
				 String Str[] = orders.split(":");  
				 // Only an exact two-part value is stored, e.g. "a,b:c" sets Updated_Graph_Order1
				 // to "a,b" and Updated_Graph_Order2 to "c"; any other shape leaves the session
				 // unchanged. The branch then falls through to return null.
				 if(Str.length==2){
					session.setAttribute("Updated_Graph_Order1",Str[0]);
					session.setAttribute("Updated_Graph_Order2",Str[1]);
				}
			 }

			 else if(action.equals("SaveSelectedDashboardGraphs"))
			{
				String Selected_Graphs=request.getParameter("Selected_Graphs");
				// The submitted selection is converted with getGraphListDBData before storing.
				String Selected_Graphs_DBformat = SaHomeUtil.getInstance().getGraphListDBData(Selected_Graphs);

				HashMap cr = new HashMap();
				cr.put("USER_ID",userID);
				HashMap map = new HashMap();			
				map.put("USER_ID",userID);
				map.put("VIEW_GRAPHS",Selected_Graphs_DBformat);
				ArrayList list = new ArrayList();
				list.add(map);
				// Upsert keyed on USER_ID: the row is inserted when the user has none and updated
				// otherwise.
				SaDBUtil.getInstance().addElseUpdateRowsToTable("UserDashboardView", cr, "USER_ID", list);

				// Reloaded after the write so the returned page shows the stored selection.
				ArrayList graphnames=SaHomeUtil.getInstance().getDashboardGraphsList(userID);
				request.setAttribute("Dashboard_Graphs_Col",graphnames.get(0));
				session.setAttribute("Dashboard_Graphs_Col",graphnames.get(0));
				request.setAttribute("SelectedDashboardGraphs",graphnames.get(1));
				session.setAttribute("SelectedDashboardGraphs",graphnames.get(1));

				String supportedOS = "Windows,Unix,Cisco Device,IBM AS/400,Hypervisor";
				
				LinkedHashMap importantEventrbbns = DashboardUtil.getInstance().getImportantEventNames(supportedOS);
				request.setAttribute("ImportantEventsRbbs", importantEventrbbns);
				ArrayList selectedImportantEventrbbns = DashboardUtil.getInstance().getSelectedImportantEvent(userID,request);
				request.setAttribute("SelectedImportantEventsRbbs", selectedImportantEventrbbns);
				session.setAttribute("SelectedImportantEventsRbbs", selectedImportantEventrbbns);
				return "showDashboardGraphs";
			}
			
			else if(action.equals("SaveDashboardState"))
			{
				String colOrder1=request.getParameter("Updated_Graph_Order1");
				String colOrder1_DBformat = SaHomeUtil.getInstance().getGraphListDBData(colOrder1);
				String colOrder2=request.getParameter("Updated_Graph_Order2");
				String colOrder2_DBformat = SaHomeUtil.getInstance().getGraphListDBData(colOrder2);				

				HashMap cr = new HashMap();
				HashMap map = new HashMap();			
				cr.put("USER_ID",userID);
				map.put("USER_ID",userID);			
				// The ':' written here is the separator that SET_SESSION and GetDashboardState
				// split on. For example, converted lists "x,y" and "z" are stored as "x,y:z".
				map.put("VIEW_ORDER",colOrder1_DBformat+':'+colOrder2_DBformat);
				ArrayList list = new ArrayList();
				list.add(map);
				SaDBUtil.getInstance().addElseUpdateRowsToTable("UserDashboardView", cr, "USER_ID", list);
			}
			else if(action.equals("GetDashboardState"))
			{
				String col1="g-1,g-2,g-3";
				String col2="g-4,g-5,g-6";
				HashMap cr = new HashMap();
				cr.put("USER_ID",userID);
				HashMap map = SaDBUtil.getInstance().fetchRowAsMap("UserDashboardView", cr);
				String orders = (String)map.get("VIEW_ORDER");
				// Unlike SET_SESSION this has no length check, so VIEW_ORDER must contain ':' or
				// Str[1] throws ArrayIndexOutOfBoundsException.
				String Str[] = orders.split(":");  
				session.setAttribute("Updated_Graph_ColOrder1",Str[0]);
				session.setAttribute("Updated_Graph_ColOrder2",Str[1]);
			}

			else if (action.equals("CHANGE_SELECTED_VIEW")){
				// Removed whenever the selected view changes.
				if(request.getSession().getAttribute("NEWMODEL_DYNAMICSOURCE_VIEWID")!=null)
				{
					request.getSession().removeAttribute("NEWMODEL_DYNAMICSOURCE_VIEWID");
				}
				String selectedTab = request.getParameter("SELECTED_INNER_TAB");
				// Parsed outside the try block, so a missing or non-numeric GROUPVIEWID throws out
				// of execute.
				Long viewId =new Long( request.getParameter("GROUPVIEWID"));
				// View bookkeeping runs only with premium features and at least one resource
				// added; any failure inside is printed and tab handling continues.
				try {
					boolean isPremium = EAService.showPremiumFeatures();
					if(isPremium && SaUtil.isResourceAdded()) {
						ProductBundle productBundle = ProductBundle.getInstance();
						Locale locale = (Locale) session.getAttribute("USER_LOCALE");
    					ResourceBundle elaNocAlarmresourceBundle = productBundle.getBundle(locale);
						String allDeviceKey = elaNocAlarmresourceBundle.getString("DeviceList.AllDevices");
						// In demo mode the session attribute decides admin-server mode; otherwise
						// the system property does. For example, demo=true with session
						// isAdminServer "true" gives true whatever the property says.
						boolean isAdminServer = "true".equals(System.getProperty("isAdminServer"));
						boolean isDemo = "true".equals(System.getProperty("demo"));
						isAdminServer = isDemo ? "true".equals((String)request.getSession().getAttribute("isAdminServer")) : isAdminServer;
						if(isAdminServer) {
							ViewUtil.setViewIDInAdminServer(userID, viewId, session, request, allDeviceKey);
						}
						// The dropdown is rebuilt only when the session already holds a
						// lastSelectedView.
						if(session.getAttribute("lastSelectedView")!= null) {
							populateDropdownViews(userID, viewId, session, request,allDeviceKey);
						}
					}
				} catch (Exception ex){
					ex.printStackTrace();
				}

				// Only the dashboard tab reloads graph and important-event data, and it also
				// returns null; other tabs fall through to the final return null.
				if(selectedTab.equals("dashboard")){
					ArrayList graphnames=SaHomeUtil.getInstance().getDashboardGraphsList(userID);
					// Guarded against an empty list here, but get(1) still needs a second element.
					if(graphnames!=null && graphnames.size()>0){
						request.setAttribute("Dashboard_Graphs_Col",graphnames.get(0));
						session.setAttribute("Dashboard_Graphs_Col",graphnames.get(0));
						request.setAttribute("SelectedDashboardGraphs",graphnames.get(1));
						session.setAttribute("SelectedDashboardGraphs",graphnames.get(1));
					}

					String supportedOS = "Windows,Unix,Cisco Device,IBM AS/400,Hypervisor";

                    LinkedHashMap importantEventrbbns = DashboardUtil.getInstance().getImportantEventNames(supportedOS);
                    request.setAttribute("ImportantEventsRbbs", importantEventrbbns);
                    ArrayList selectedImportantEventrbbns = DashboardUtil.getInstance().getSelectedImportantEvent(userID,request);
                    request.setAttribute("SelectedImportantEventsRbbs", selectedImportantEventrbbns);
                    session.setAttribute("SelectedImportantEventsRbbs", selectedImportantEventrbbns);

                    return null;
				}
			}

			//host details page
			else if (action.equals("HOST_DETAILS")){

				return "showHostDetails";
			}
			//App details page
			else if (action.equals("APPLICATION_DETAILS")){

				return "showApplicationDetails";
			}
			//F M list page
			else if (action.equals("FM_LIST")){
				return "showFMList";
			}
			//F M template page
			else if (action.equals("FM_TEMPLATE")){
				return "showFMTemplate";
			}
			
			else if(action.equals("DASHBOARD_VIEW"))
			{
				ArrayList graphnames=SaHomeUtil.getInstance().getDashboardGraphsList(userID);
				request.setAttribute("Dashboard_Graphs_Col",graphnames.get(0));
				session.setAttribute("Dashboard_Graphs_Col",graphnames.get(0));
				request.setAttribute("SelectedDashboardGraphs",graphnames.get(1));
				session.setAttribute("SelectedDashboardGraphs",graphnames.get(1));

				String supportedOS = "Windows,Unix,Cisco Device,IBM AS/400,Hypervisor";

				LinkedHashMap importantEventrbbns = DashboardUtil.getInstance().getImportantEventNames(supportedOS);
				request.setAttribute("ImportantEventsRbbs", importantEventrbbns);
				ArrayList selectedImportantEventrbbns = DashboardUtil.getInstance().getSelectedImportantEvent(userID,request);
				request.setAttribute("SelectedImportantEventsRbbs", selectedImportantEventrbbns);
				session.setAttribute("SelectedImportantEventsRbbs", selectedImportantEventrbbns);

				return "showDashboardGraphs";
			}else if(action.equals("SHOW_IMPORTANT_EVENT_GRAPH")){
				// Saves the submitted event IDs for the user, then reads the selection back so
				// request and session match the stored state.
				String selectedImportantEventRbbs_Ids=request.getParameter("IMPORANT_EVENT_IDS");
				DashboardUtil.getInstance().updateSelectedImpEventsInTable(userID, selectedImportantEventRbbs_Ids,request);
				ArrayList selectedImportantEventrbbns = DashboardUtil.getInstance().getSelectedImportantEvent(userID,request);
				request.setAttribute("SelectedImportantEventsRbbs", selectedImportantEventrbbns);
				session.setAttribute("SelectedImportantEventsRbbs", selectedImportantEventrbbns);
				return "showTempImportantEventsGraph";
			}else if(action.equals("SHOW_DASH_IMAGE")){
				String jspname=request.getParameter("JSPNAME");
				return jspname;
			}
		}
		// Reached by unknown actions, SET_SESSION, SaveDashboardState, GetDashboardState,
		// non-dashboard CHANGE_SELECTED_VIEW and the isEmber path.
		return  null ;
	}
    
    
	    /**
	     * Loads every UserResourceView row of the user into two parallel lists, view IDs as
	     * strings and display names, and marks the row whose VIEW_ID equals viewId as current. It
	     * then stores these lists, the current view and the default and selected profile names in
	     * the session. viewId must match one of the user's rows; otherwise currentViewId stays
	     * null and toString throws a NullPointerException, which the caller's catch block prints.
	     */
	    private void populateDropdownViews(Long userId, Long viewId, HttpSession session, HttpServletRequest request,String allDeviceKey) {
	    	
		    	String currentViewDevice = null;
				String currentViewId = null;
				List viewIdList = new ArrayList();
				List viewNameList = new ArrayList();
		        try{
		        	SelectQuery query = new SelectQueryImpl(new Table("UserResourceView"));
					query.addSelectColumn(new Column("UserResourceView", "*"));
                    Criteria crt = new Criteria(new Column("UserResourceView", "USER_ID"), userId, QueryConstants.EQUAL);
					query.setCriteria(crt);
					DataObject result = DataAccess.get(query);
					 Iterator resListItr = result.getRows("UserResourceView");
					 while(resListItr.hasNext()) {
						 Row rRow = (Row)resListItr.next();
						 // Unboxing means a null VIEW_ID throws inside the try, leaving the later
						 // rows unread.
						 long dbViewId = ((Long)rRow.get("VIEW_ID")).longValue();
						 String dbViewName = (String)rRow.get("VIEW_NAME");
						 long selectedViewId = (viewId).longValue();
						 viewIdList.add(dbViewId+"");
						 // The stored name "All Devices" is shown as the localized allDeviceKey
						 // text; other names are shown as stored.
						 if("All Devices".equals(dbViewName)) {
							 viewNameList.add(allDeviceKey);
						 } else {
							 viewNameList.add(dbViewName);
						 }
						 
						 if (dbViewId == selectedViewId) {
					            currentViewDevice = (String) rRow.get("VIEW_RESOURCE");
					            currentViewId = dbViewId+"";
					            
					        }
					 }
					 // The unrestricted resource value "1=1" is stored in groupList as "-1".
					 if(currentViewDevice!=null && currentViewDevice.equals("1=1")){
							currentViewDevice="-1";
						}
		        }catch(Exception e){
		        	e.printStackTrace();
		        }
				// Runs after the try, so even when the query fails these attributes are
				// overwritten with nulls and the lists with whatever was read.
				session.setAttribute("groupList",currentViewDevice);
				session.setAttribute("selectedView",currentViewId);
				Long latViewId =new Long(currentViewId.toString());
				session.setAttribute("lastSelectedView",latViewId+"");
				Long defaultViewId = DashboardUtil.getInstance().getDefaultViewId(userId);
				session.setAttribute("DEFAULT_PROFILE",defaultViewId);
				session.setAttribute("availableViewIds",viewIdList);
				session.setAttribute("availableViewNames",viewNameList);
				// Two lookups: one for the user's default view and one for the view just selected.
				String defaultProfileName = DashboardUtil.getInstance().getDefaultProfileMap(userId,defaultViewId);
				String selectedProfileName = DashboardUtil.getInstance().getDefaultProfileMap(userId,latViewId);
				session.setAttribute("DEFAULT_PROFILE_NAME",defaultProfileName);
				session.setAttribute("lastSelectedViewName",selectedProfileName);
		    }
    
    /**
     * Queries notification types joined to their user links, config type, hosts and host groups,
     * then returns how many NotificationType rows came back and sets that ID list as the nIdlist
     * request attribute.
     */
    public int getAlertProfileCount(HttpServletRequest request) throws Exception {
        boolean isAdminServer = "true".equals(System.getProperty("isAdminServer"));
        boolean isDemo = "true".equals(System.getProperty("demo"));
		isAdminServer = isDemo ? "true".equals((String)request.getSession().getAttribute("isAdminServer")) : isAdminServer;

		Long userID = (Long) request.getSession().getAttribute("USERID");
		String userType = (String)request.getSession().getAttribute("USER_TYPE");
        Table nctTable = new Table("NotificationType");
        Table unctTable = new Table("UserToNotificationType");
        Table ntTable = new Table("NotfnConfigType");
        Table hnTable = new Table("HostNotification");
        Table hTable = new Table("Hosts");
        Table hgnTable = new Table("HostGroupNotification");
        Table hgTable = new Table("HostGroup");

        //define the column names
        String[] ntId = {"NOTIFID"};
        String[] hId = {"HOSTID"};
        // Host rows join on HostNotification.HOSTID = Hosts.HOST_ID, and group rows on
        // HostGroupNotification.GROUPID = HostGroup.ID.
        String[] h_Id = {"HOST_ID"};
        String[] gId = {"GROUPID"};
        String[] Id = {"ID"};

        //creating the sql query
        SelectQueryImpl sql = new SelectQueryImpl(nctTable);

        //specify the columns to query/fetch
        sql.addSelectColumn(new Column("NotificationType", "*"));
        sql.addSelectColumn(new Column("UserToNotificationType", "*"));
        sql.addSelectColumn(new Column("NotfnConfigType", "*"));
        sql.addSelectColumn(new Column("HostNotification", "*"));
        sql.addSelectColumn(new Column("Hosts", "*"));
        sql.addSelectColumn(new Column("HostGroupNotification", "*"));
        sql.addSelectColumn(new Column("HostGroup", "*"));

        //creating joins
        sql.addJoin(new Join(nctTable,unctTable,ntId,ntId, Join.INNER_JOIN));
        sql.addJoin(new Join(nctTable, ntTable, ntId, ntId, Join.INNER_JOIN));
        sql.addJoin(new Join(nctTable, hnTable, ntId, ntId,Join.LEFT_JOIN));
        sql.addJoin(new Join(hnTable, hTable, hId, h_Id,Join.LEFT_JOIN));
        sql.addJoin(new Join(nctTable, hgnTable, ntId, ntId, Join.LEFT_JOIN));
        sql.addJoin(new Join(hgnTable, hgTable, gId, Id, Join.LEFT_JOIN));
        
        Criteria crit = null;
        // Non-administrators with premium features are limited to their own user links;
        // administrators, or installs without premium features, get no user filter.
        if(!TechnicianUtil.isAdministrator(userID)) {
        	if(EAService.showPremiumFeatures()) {
        		crit =  new Criteria(new Column("UserToNotificationType","USER_ID"),userID, QueryConstants.EQUAL);
        	}
        }
        if(isAdminServer) {
            String cId = request.getParameter("collectorSelected");
            // The collectorSelected parameter wins over the session CID; a non-numeric parameter
            // throws NumberFormatException.
            Long CID = cId == null ? (Long)request.getSession().getAttribute("CID"): new Long(cId);
            if(CID != null) {
                if (crit == null) {
                    crit = AdminServerUtil.getRangeCriteria(CID, "HostNotification", "NOTIFID");
                } else {
                    crit = crit.and(AdminServerUtil.getRangeCriteria(CID, "HostNotification", "NOTIFID"));    
                }
                // Conditions are combined left to right, giving ((user AND host range) OR group
                // range) OR (type range AND TYPE = -1000), so the user filter binds only the
                // host-range branch.
                crit = crit.or(AdminServerUtil.getRangeCriteria(CID, "HostGroupNotification", "NOTIFID"));
                crit = crit.or(AdminServerUtil.getRangeCriteria(CID, "NotificationType", "NOTIFID")
                        .and(new Criteria(new Column("NotificationType", "TYPE"),new Long(-1000),QueryConstants.EQUAL)));
            }
        }
        // Without criteria every joined row is fetched.
        if(crit != null) {
            sql.setCriteria(crit);
        }

        //get the data object
        DataObject alertDO = DataAccess.get(sql);

        //variables

        ArrayList nIdlist = new ArrayList();
        String notfName = "";
        HashMap nameMap = new HashMap();
        ArrayList hostlist = null;
		ArrayList grouplist = null;
        HashMap hostMap = new HashMap();
        HashMap mailMap = new HashMap();
        HashMap typeMap = new HashMap();
        HashMap statusMap = new HashMap();


        //iterator to-get the resultset containing NotificationType
        Iterator ntIt = alertDO.getRows("NotificationType");

        // For each notification, host and group names are gathered by matching rows already held
        // in alertDO rather than by new queries.
        while (ntIt.hasNext()) {
            Row ntRow = (Row) ntIt.next();
            Long notId = (Long) ntRow.get("NOTIFID");
            notfName = (String) ntRow.get("NOTIFNAME");
            nIdlist.add(notId);
            typeMap.put(notId, (Long) ntRow.get("TYPE"));
            statusMap.put(notId, (Integer) ntRow.get("STATUS"));


            // New lists for each notification, so every hostMap entry has its own list.
            hostlist = new ArrayList();
			grouplist = new ArrayList();
            Iterator hnIt = alertDO.getRows("HostNotification", new Criteria(new Column("HostNotification", "NOTIFID"), notId, QueryConstants.EQUAL));
            while (hnIt.hasNext()) {
                Row hnRow = (Row) hnIt.next();
                Iterator hIt = alertDO.getRows("Hosts", new Criteria(new Column("Hosts", "HOST_ID"), (Long) hnRow.get("HOSTID"), QueryConstants.EQUAL));
                while (hIt.hasNext()) {
                    Row hRow = (Row) hIt.next();
                    String hostName = (String) hRow.get("HOST_NAME");
					if (hostName != null) {
						
						hostlist.add(hostName);
								
					}
                }
            }
			Iterator hgnIt = alertDO.getRows("HostGroupNotification", new Criteria(new Column("HostGroupNotification", "NOTIFID"), notId, QueryConstants.EQUAL));
			while (hgnIt.hasNext()) {
				Row hgnRow = (Row) hgnIt.next();
				Iterator hgIt = alertDO.getRows("HostGroup", new Criteria(new Column("HostGroup", "ID"), (Long)hgnRow.get("GROUPID"), QueryConstants.EQUAL));
				while (hgIt.hasNext()) {
					Row hgRow = (Row) hgIt.next();
					String groupName = (String) hgRow.get("NAME");
					if (groupName != null) {
						
						// Group names are added to hostlist, alongside host names.
						hostlist.add(groupName);
								
					}
				}
			}
            nameMap.put(notId, notfName);
			hostlist.addAll(grouplist);
            hostMap.put(notId, hostlist);

            // The inner join on NotfnConfigType means each returned notification has a row here.
            Row nctRow = alertDO.getRow("NotfnConfigType", new Criteria(new Column("NotfnConfigType", "NOTIFID"), notId, QueryConstants.EQUAL));
            mailMap.put(notId, (String) nctRow.get("NOTIFTYPE"));
        }

        //set the attributes
        request.setAttribute("nIdlist", nIdlist);
        
        return nIdlist.size();
    }
     
   
    /**
     * Runs the login lookup only when userID is null. It needs a request principal and the session
     * credential; if either is missing, the exception is printed and no user attributes are set.
     * The caller's userID variable is not changed.
     */
    public void setUserInfo(HttpSession session, HttpServletRequest request, Long userID) {
		String user = null;
		request.setAttribute("test", "home");
		try {
			if (userID == null) {
				Principal pri = request.getUserPrincipal();

				String name = pri.getName();
				Credential credential = (Credential) session.getAttribute("com.adventnet.authentication.Credential");
				String domainName = credential.getDomainName();
				//Select Query on AaaLogin table
				Table aaaUserTable = new Table("AaaLogin");
				Column col = new Column("AaaLogin", "*");
				Column col_ = new Column("AaaUser", "*");
				Column col12 = new Column("AaaContactInfo", "*");
				//Resource based restriction
				Column userresourceview = new Column("UserResourceView" ,"*");
				SelectQueryImpl sql_aaaUser = new SelectQueryImpl(aaaUserTable);
				String[] colNames = {"USER_ID"};
				String[] colname12 = {"CONTACTINFO_ID"};

				Join join_2 = new Join("AaaLogin", "AaaUser",
								colNames, colNames, Join.INNER_JOIN);
				Join join_5 = new Join("AaaLogin", "UserResourceView",
								colNames, colNames, Join.LEFT_JOIN);
				Join join_3 = new Join("AaaUser", "AaaUserContactInfo",
								colNames, colNames, Join.LEFT_JOIN);
				Join join_4 = new Join("AaaUserContactInfo", "AaaContactInfo",
								colname12, colname12, Join.LEFT_JOIN);
				sql_aaaUser.addJoin(join_2);
				sql_aaaUser.addJoin(join_3);
				sql_aaaUser.addJoin(join_4);
				sql_aaaUser.addJoin(join_5);
				sql_aaaUser.addSelectColumn(col);
				sql_aaaUser.addSelectColumn(col12);
				sql_aaaUser.addSelectColumn(col_);
				sql_aaaUser.addSelectColumn(userresourceview);
				// Matches the login by both name and domain, since a name alone can appear in more
				// than one domain.
				Criteria crt1 = new Criteria(new Column("AaaLogin", "NAME"), name, QueryConstants.EQUAL);
				Criteria crt = crt1.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
				sql_aaaUser.setCriteria(crt);
				DataObject obj = DataAccess.get(sql_aaaUser);
				// getFirstValue takes the first matching row, so one user's values are used even
				// when the left joins return several rows.
				userID = (Long) obj.getFirstValue("AaaLogin", "USER_ID");
				// USER_TYPE is filled from AaaUser.FIRST_NAME, and the Guest check below compares
				// this value.
				String userType = (String) obj.getFirstValue("AaaUser", "FIRST_NAME");
				String userMailId = (String) obj.getFirstValue("AaaContactInfo", "EMAILID");

				session.setAttribute("LOGINNAME", name);
				// Stored under both USERID and USER_ID: execute reads USERID and the else branch
				// reads USER_ID.
				session.setAttribute("USERID", userID);
				session.setAttribute("USER_ID", userID);
				session.setAttribute("USER_TYPE", userType);
				session.setAttribute("EMAILID", userMailId);
				session.setAttribute("failedPortDis","show");
				//Resource based restriction
				Row userResourceViewRow = obj.getRow("UserResourceView");
				// GIDS is "1=1" when the user has no resource views or any view's VIEW_RESOURCE is
				// "1=1"; otherwise the last row wins. For example, rows "5,7" then "9" give "9",
				// while "5" then "1=1" give "1=1".
				if(userResourceViewRow != null) {
					Iterator getResource = obj.getRows("UserResourceView");
					while ( getResource.hasNext() ){
						Row resourceRow = (Row) getResource.next();
						String groupIds = (String)resourceRow.get("VIEW_RESOURCE");
						if ("1=1".equals(groupIds)) {
							session.setAttribute("GIDS", "1=1");
							break;
						}
						session.setAttribute("GIDS", groupIds);
					}
				} else {
					session.setAttribute("GIDS", "1=1");
				}
				boolean notAGuest = true;
				// Only a user type equal to "Guest", ignoring case, is marked as a guest.
				if ("Guest".equalsIgnoreCase(userType)) {
					notAGuest = false;
				}
				session.setAttribute("notAGuest", notAGuest);
			} else {
				userID = (Long) session.getAttribute("USER_ID");
				user = (String) session.getAttribute("LOGINNAME"); 
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}
	}


	/**
	 * Returns true only when a UserToNotificationType row links both IDs; a failed query is logged
	 * and gives false.
	 */
	public boolean isAuthorizedUser(Long notifID, Long userID) {
		Criteria crit = new Criteria(Column.getColumn("UserToNotificationType", "USER_ID"), userID, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("UserToNotificationType", "NOTIFID"), notifID, QueryConstants.EQUAL));
		DataObject dataObject = null;
		boolean result = false;
		try {
			dataObject = DataAccess.get("UserToNotificationType", crit);		
		}
		catch (Exception e) {
			LOGGER.info("Exception while checking authotized role : "+e.toString());
		}
		// dataObject stays null when the query throws, so result stays false.
		if (dataObject != null) result = !(dataObject.isEmpty());
		return result;
	}

}
