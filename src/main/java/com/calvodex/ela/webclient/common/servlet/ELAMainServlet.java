/*
 * Prepares the session state behind the main home page and then forwards the request. doGet calls
 * execute. On the first visit, execute fills in the user's identity through setUserInfo. It builds
 * the view dropdown with one of the two populateDropdownViews overloads, or with
 * updateAdminGuestViewEntry when the user has no views, and seeds a default dashboard row. It then
 * stores the date range, groups, dashboard graphs, important events and host counts. Most steps
 * print and swallow their own exceptions so that later steps still run. The caller gets back
 * either the view name "elaMainView" or, for an Ember request, a JSON status and null.
 */
package com.calvodex.ela.webclient.common.servlet;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import com.calvodex.ela.server.common.util.ServletRequestForwardHandler;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.elasticsearch.common.Strings;
import org.json.JSONObject;

public class ELAMainServlet extends HttpServlet {
	public static final Logger LOGGER = Logger.getLogger(ELAMainServlet.class.getName());
	
	/**
	 * Lazily created shared instance; volatile so that the double-checked lock in getInstance
	 * hands other threads a fully built object.
	 */
	private static volatile ELAMainServlet instance = null;
	
	/**
	 * The outer null check skips locking once the instance exists; the inner check stops two
	 * threads that both saw null from each creating one.
	 */
	public static ELAMainServlet getInstance() {
		if (instance == null) {
			synchronized (ELAMainServlet.class) {
				if (instance == null) 
					instance = new ELAMainServlet();
			}
		}
		return instance;
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		String forwardURL = execute(request,response);
		ServletRequestForwardHandler.forwardToURLPath(request, response, "/elahome", forwardURL);
	}
	
	/**
	 * The order of steps matters: user identity must be in the session before the view, dashboard
	 * and graph lookups, because those all key on userID.
	 */
	public String execute(HttpServletRequest request,HttpServletResponse response)
	{
		JSONObject params = null;
		try {
			Long userID = (Long) request.getSession().getAttribute("USERID");
			HttpSession session = request.getSession();
			// These two attributes are reset to "1" on every call, whatever an earlier page
			// stored.
			session.setAttribute("deviceList", "1");
			session.setAttribute("selectedHosts", "1");
			String userType = (String) session.getAttribute("USER_TYPE");
			// setUserInfo queries the database only when userID is null, so later requests reuse
			// what the first one stored.
			setUserInfo(session, request, userID);
			// on the first visit setUserInfo has just put the signed-in user's id into the session
			userID = (Long) session.getAttribute("USERID");
			try {
				boolean isPremium = EAService.showPremiumFeatures();
				// The view dropdown is rebuilt only when premium features are shown and a resource
				// has been added; otherwise the session view attributes keep their earlier values.
				if (isPremium && SaUtil.isResourceAdded()) {
					ResourceBundle bundle = ProductBundle.getInstance().getBundle((Locale) session.getAttribute("USER_LOCALE"));
					String allDeviceKey = bundle.getString("DeviceList.AllDevices");
					String action = request.getParameter("action");
					boolean isAdminServer = "true".equals(System.getProperty("isAdminServer"));
					boolean isDemo = "true".equals(System.getProperty("demo"));
	    			// In demo mode the admin-server flag comes from the session instead of the
	    			// system property, so an absent session value gives false.
	    			isAdminServer = isDemo ? "true".equals((String)request.getSession().getAttribute("isAdminServer")) : isAdminServer;
	    			String showViewId = (String)session.getAttribute("lastSelectedView");
	    			// The "null" text check is needed because the populate methods store
	    			// selectedViewId + "", which becomes "null" when no view was selected; such a
	    			// value falls through to the overload without a view id.
	    			Long viewId = !Strings.isNullOrEmpty(showViewId) && !"null".equalsIgnoreCase(showViewId) ? new Long(showViewId) : null;
	    			if(isAdminServer) { 
	    				ViewUtil.setViewIDInAdminServer(userID, viewId, session, request, allDeviceKey);	    			
	    			}
	    			// With a remembered view, the overload below keeps that selection; without
	    			// one, the other overload picks the row that is its own default.
	    			if(viewId!=null){
						populateDropdownViews(userID, viewId, session, request, allDeviceKey);
	    			} else {
	    				populateDropdownViews(userID, session, request, allDeviceKey);
	    			}
				}
				HashMap dashCr = new HashMap();
				dashCr.put("USER_ID", userID);
				ArrayList userDashData = SaDBUtil.getInstance().fetchRowsAsList("UserDashboardView", dashCr);
				// A user without a UserDashboardView row gets a starting layout: graphs 1 to 6,
				// VIEW_ORDER splitting the same ids with a colon into 1,2,3 and 4,5,6, and
				// important events 1 to 7.
				if(userDashData.size() == 0)
				{
					HashMap cr = new HashMap();
					cr.put("USER_ID", userID);
					HashMap map = new HashMap();
					map.put("USER_ID", userID);
					map.put("VIEW_GRAPHS", "1,2,3,4,5,6");
					map.put("VIEW_ORDER", "1,2,3:4,5,6");
					map.put("SELECTED_IMPEVENTS", "1,2,3,4,5,6,7");
					ArrayList list = new ArrayList();
					list.add(map);
					SaDBUtil.getInstance().addElseUpdateRowsToTable("UserDashboardView", cr, "USER_ID", list);
				}
			}
			catch (Exception ex) {
				// Failures in the view and dashboard setup are only printed, so the date, group
				// and count steps below still run.
				ex.printStackTrace();
			}
			String zoneID = (String) session.getAttribute("clientTimeZoneID");
			// A session without a client zone id falls back to the server's default time zone.
			TimeZone timeZone = zoneID == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneID); 
			TimePack timePack = new TimePack(timeZone);
			String startDate = timePack.getStartDate();
			String endDate = timePack.getEndDate();
			String currentDate= timePack.getCurrentTime();
			session.setAttribute("CURRENT_DATE", currentDate);
			// A range already in the session wins over the fresh TimePack defaults, so a range the
			// user picked persists across visits; each end is checked on its own.
			if (session.getAttribute("startDate") != null) {
				startDate = (String) session.getAttribute("startDate");
			}
			if (session.getAttribute("endDate") != null) {
				endDate = (String) session.getAttribute("endDate");
			}
			// Writing both back means the next call finds them set and skips the defaults.
			session.setAttribute("startDate", startDate);
			session.setAttribute("endDate", endDate);
			
			//For Groups and SubGroups
			LinkedHashMap groupList = SaHomeUtil.getInstance().getGroupList(userID, userType);
			request.setAttribute("GROUP_LIST", groupList);
			
			//For Get Dashboard Graphs
			ArrayList graphsList = SaHomeUtil.getInstance().getDashboardGraphsList(userID);
			// Element 0 of the list is stored as the graph column layout and element 1 as the
			// selected graphs, in both the request and the session.
			if(graphsList != null && graphsList.size() > 0) {
				request.setAttribute("Dashboard_Graphs_Col", graphsList.get(0));
				session.setAttribute("Dashboard_Graphs_Col", graphsList.get(0));
				request.setAttribute("SelectedDashboardGraphs", graphsList.get(1));
				session.setAttribute("SelectedDashboardGraphs", graphsList.get(1));
			}
			
			//For Get Important Events Graphs
			String hostOSes = "Windows,Unix,Cisco Device,IBM AS/400,Hypervisor";
			LinkedHashMap impRbbsList = DashboardUtil.getInstance().getImportantEventNames(hostOSes);
			request.setAttribute("ImportantEventsRbbs", impRbbsList);
			ArrayList selImpRbbsList = DashboardUtil.getInstance().getSelectedImportantEvent(userID, request);
			request.setAttribute("SelectedImportantEventsRbbs", selImpRbbsList);
			session.setAttribute("SelectedImportantEventsRbbs", selImpRbbsList);
			
			//For host count - Home Page
			int noOfHosts = 0, appCount = 0, noOfWorkStations = 0, noOfInheritedHosts = 0;
			try {
	    		// Three separate HostDetails reads follow: two with ISINHERITED 0 (a TYPE match
	    		// and a SUBTYPE pattern), and one counting rows with ISINHERITED 1.
	    		Criteria crit1 = new Criteria(Column.getColumn("HostDetails", "TYPE"), "Application", 1);
				Criteria crit2 = crit1.and(new Criteria(Column.getColumn("HostDetails", "ISINHERITED"), new Integer(0), 0));
				DataObject appDO = DataAccess.get("HostDetails",crit2);
				noOfHosts = appDO.size("HostDetails");
				// A size of -1 is treated as zero hosts; the same guard repeats for each count
				// below.
				noOfHosts = (noOfHosts == -1) ? 0 : noOfHosts;
				
				crit1 = new Criteria(new Column("HostDetails", "SUBTYPE"), "*WKS*", 2);
				crit2 = crit1.and(new Criteria(Column.getColumn("HostDetails", "ISINHERITED"), new Integer(0), 0));
				appDO = DataAccess.get("HostDetails",crit2);
				noOfWorkStations = appDO.size("HostDetails");
				noOfWorkStations = (noOfWorkStations == -1) ? 0 : noOfWorkStations;
				
				appDO = DataAccess.get("HostDetails", new Criteria(new Column("HostDetails", "ISINHERITED"), new Integer(1), 0));
				noOfInheritedHosts = appDO.size("HostDetails");
				noOfInheritedHosts = (noOfInheritedHosts == -1) ? 0 : noOfInheritedHosts;

				appCount = SaUtil.getApplicationCount(); 
				// Applications are added into the host total after being counted on their own; for
				// example, 10 hosts and 3 applications store hostCount "13" and appCount "3".
				noOfHosts += appCount;
				// All counts are stored in the session as strings.
				session.setAttribute("hostCount", noOfHosts + "");
				session.setAttribute("appCount", appCount + "");
				session.setAttribute("workStnCount", noOfWorkStations + "");
				session.setAttribute("inheritedHosts", noOfInheritedHosts + "");

				boolean isAS400Added = false;
				DataAccess.get("HostDetails", new Criteria(new Column("HostDetails", "TYPE"), "IBM AS/400", 0));
				request.setAttribute("isAS400Added", isAS400Added);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		} finally {
			// This is parsed in the finally block, so params is read even when a step above
			// throws.
			if(request.getParameter("params")!=null) {
				params = new JSONObject(request.getParameter("params"));
			}
		}
		// Ember clients get the body {"STATUS":"SUCCESS"} and a null view name instead of
		// "elaMainView".
		if(params!=null&&params.optBoolean("isEmber", false)){
			try {
				response.getWriter().write((new JSONObject()).put("STATUS", "SUCCESS").toString());
			}
			catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Exception while writing response", e);
			}
			return null;
		}
		return "elaMainView";
	}
		
	/**
	 * Loads every UserResourceView row of the user and builds two parallel lists: view ids, and
	 * names with "All Devices" replaced by the localized label. The selected view is the row whose
	 * VIEW_ID equals its own DEFAULT_VIEWID. A user with no rows gets an All Devices view from
	 * updateAdminGuestViewEntry instead.
	 */
	private void populateDropdownViews(Long userId, HttpSession session, HttpServletRequest request, String allDeviceKey){
		String selectedViewDevice = null;
		String selectedViewId = null;
		List viewIdList = new ArrayList();
		List viewNameList = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(new Table("UserResourceView"));
			query.addSelectColumn(new Column("UserResourceView","*"));
			Criteria crt = new Criteria(new Column("UserResourceView","USER_ID"),userId,0);
			query.setCriteria(crt);
			DataObject result = DataAccess.get(query);
			// The table is missing from the result when no row matched the user id.
			if(!result.containsTable("UserResourceView")){
				updateAdminGuestViewEntry(userId, session, allDeviceKey);
				return;
			}
			Iterator resListItr = result.getRows("UserResourceView");
			while (resListItr.hasNext()) {
				Row rRow = (Row) resListItr.next();
				long viewId = (Long) rRow.get("VIEW_ID");
				String viewName = (String) rRow.get("VIEW_NAME");
				long defaultViewId = (Long) rRow.get("DEFAULT_VIEWID");
				viewIdList.add(viewId + "");
				if("All Devices".equals(viewName))
					viewNameList.add(allDeviceKey);
				else
					viewNameList.add(viewName);
				// If more than one row is its own default, the last one iterated wins.
				if(viewId == defaultViewId){
					selectedViewDevice = (String) rRow.get("VIEW_RESOURCE");
					selectedViewId = viewId + "";
				}
			}
			// A "1=1" resource stands for every device and is stored in groupList as "-1".
			if(selectedViewDevice != null && selectedViewDevice.equals("1=1")){
				selectedViewDevice = "-1";
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		session.setAttribute("groupList",selectedViewDevice);
		session.setAttribute("selectedView",selectedViewId);
		session.setAttribute("availableViewIds",viewIdList);
		session.setAttribute("availableViewNames",viewNameList);
		// When no row was its own default, selectedViewId is null and this stores the text "null",
		// which execute treats as having no remembered view.
		session.setAttribute("lastSelectedView",selectedViewId + "");
		Long defaultViewId = DashboardUtil.getInstance().getDefaultViewId(userId);
		session.setAttribute("DEFAULT_PROFILE",defaultViewId);
		session.setAttribute("availableViewIds",viewIdList);
		session.setAttribute("availableViewNames",viewNameList);
		String defaultProfileName = DashboardUtil.getInstance().getDefaultProfileMap(userId, defaultViewId);
		// The name of the selected view is looked up separately from the default profile's name,
		// since the two ids can differ.
		String selectedProfileName = DashboardUtil.getInstance().getDefaultProfileMap(userId, new Long(selectedViewId));
		session.setAttribute("DEFAULT_PROFILE_NAME",defaultProfileName);
		session.setAttribute("lastSelectedViewName",selectedProfileName);
	}
	
	/**
	 * Creates one "All Devices" view covering every resource ("1=1") for a user who has none. It
	 * fills the same session attributes as populateDropdownViews, with that view as the only
	 * entry.
	 */
	private void updateAdminGuestViewEntry(Long userId, HttpSession session, String allDeviceKey){
		try{
			LOGGER.log(Level.FINER,"ELAMainAction .updateAdminGuestViewEntry() Called ......... !! ");
			DataObject newDO = DataAccess.constructDataObject();
			Row newRow = new Row("UserResourceView");
			newRow.set("USER_ID",userId);
			newRow.set("VIEW_NAME","All Devices");
			newRow.set("VIEW_RESOURCE","1=1");
			// Copies the row's VIEW_ID as it stands before DataAccess.update, so the view is its
			// own default, which is the test populateDropdownViews uses to choose the selected
			// view.
			newRow.set("DEFAULT_VIEWID", newRow.get("VIEW_ID"));
			newDO.addRow(newRow);
			// The DataObject returned by update is read for the stored VIEW_ID of the new row.
			newDO = DataAccess.update(newDO);
			List viewIdList = new ArrayList();
			List viewNameList = new ArrayList();
			Long viewid = (Long) newDO.getFirstRow("UserResourceView").get("VIEW_ID");
			viewIdList.add(viewid + "");
			viewNameList.add(allDeviceKey);
			session.setAttribute("groupList","-1");
			session.setAttribute("selectedView",viewid + "");
			session.setAttribute("lastSelectedView",viewid + "");
			Long defaultViewId = DashboardUtil.getInstance().getDefaultViewId(userId);
			session.setAttribute("DEFAULT_PROFILE",defaultViewId);
			session.setAttribute("availableViewIds",viewIdList);
			session.setAttribute("availableViewNames",viewNameList);
			String defaultProfileName = DashboardUtil.getInstance().getDefaultProfileMap(userId, defaultViewId);
			String selectedProfileName = DashboardUtil.getInstance().getDefaultProfileMap(userId, viewid);
			session.setAttribute("DEFAULT_PROFILE_NAME",defaultProfileName);
			session.setAttribute("lastSelectedViewName",selectedProfileName);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the same id and name lists as the other overload but selects the row matching the
	 * given viewId. If no row matches, the DEFAULT_VIEWID and VIEW_RESOURCE of the first row
	 * returned are used. For example, viewId 5 with no row 5, and a first row with DEFAULT_VIEWID
	 * 2, gives selectedView "2".
	 */
	private void populateDropdownViews(Long userId, Long viewId, HttpSession session, HttpServletRequest request, String allDeviceKey){
		String currentViewDevice = null;
		
		String currentViewId = null;
		List viewIdList = new ArrayList();
		List viewNameList = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(new Table("UserResourceView"));
			query.addSelectColumn(new Column("UserResourceView","*"));
			Criteria crt = new Criteria(new Column("UserResourceView","USER_ID"),userId,0);
			query.setCriteria(crt);
			DataObject result = DataAccess.get(query);
			if(!result.containsTable("UserResourceView")){
				updateAdminGuestViewEntry(userId, session, allDeviceKey);
				return;
			}
			Iterator resListItr = result.getRows("UserResourceView");
			while (resListItr.hasNext()) {
				Row rRow = (Row) resListItr.next();
				long dbViewId = (Long) rRow.get("VIEW_ID");
				String dbViewName = (String) rRow.get("VIEW_NAME");
				// viewId is unboxed for the primitive comparison with each row's id.
				long selectedViewId = (Long)viewId;
				viewIdList.add(dbViewId + "");
				if("All Devices".equals(dbViewName))
					viewNameList.add(allDeviceKey);
				else
					viewNameList.add(dbViewName);
				if(dbViewId == selectedViewId){
					currentViewDevice = (String) rRow.get("VIEW_RESOURCE");
					currentViewId = dbViewId + "";
				}
			}
			if(currentViewDevice != null && currentViewDevice.equals("1=1")){
				currentViewDevice = "-1";
			}
			if(currentViewDevice == null) {
				DataObject doo = DataAccess.get("UserResourceView", new Criteria(new Column("UserResourceView", "USER_ID"), userId, 0));
				if (!doo.isEmpty()) {
					long defaultViewId = ((Long)doo.getFirstValue("UserResourceView", "DEFAULT_VIEWID")).longValue();
					currentViewId = defaultViewId + "";
					currentViewDevice = (String)doo.getFirstValue("UserResourceView", "VIEW_RESOURCE");
					if (currentViewDevice.equals("1=1"))
						currentViewDevice = "-1";
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		session.setAttribute("groupList",currentViewDevice);
		session.setAttribute("selectedView",currentViewId);
		// The id string is parsed back to a Long for the profile lookup and written again as
		// lastSelectedView.
		Long latViewId = new Long(currentViewId.toString());
		session.setAttribute("lastSelectedView",latViewId+"");
		session.setAttribute("availableViewIds",viewIdList);
		session.setAttribute("availableViewNames",viewNameList);
		String defaultProfileName = DashboardUtil.getInstance().getDefaultProfileMap(userId, latViewId);
		session.setAttribute("lastSelectedViewName",defaultProfileName);
	}
	
	/**
	 * When userID is null, looks up the login matching the principal's name and the domain of the
	 * session's Credential. The query joins AaaUser, contact info and UserResourceView, and the
	 * result is stored as session identity attributes that execute reads afterward.
	 */
	public void setUserInfo(HttpSession session,HttpServletRequest request,Long userID) {
		String user = null;
		request.setAttribute("test","home");
		try{
			if(userID == null) {
				Principal pri = request.getUserPrincipal();
				String name = pri.getName();
				Credential credential = (Credential)session.getAttribute("com.adventnet.authentication.Credential");
				String domainName = credential.getDomainName();
				Table aaaUserTable = new Table("AaaLogin");
				Column col = new Column("AaaLogin","*");
				Column col_ = new Column("AaaUser","*");
				Column col12 = new Column("AaaContactInfo","*");
				Column userresourceview= new Column("UserResourceView","*");
				SelectQueryImpl sql_aaaUser = new SelectQueryImpl(aaaUserTable);
				String[] colNames = {"USER_ID"};
				String[] colname12 = { "CONTACTINFO_ID" };
				Join join_2 = new Join("AaaLogin","AaaUser",colNames,colNames,2);
				Join join_5 = new Join("AaaLogin", "UserResourceView", colNames, colNames, 1);
				Join join_3 =	new Join("AaaUser", "AaaUserContactInfo", colNames,
				colNames, 1);
				Join join_4 =	new Join("AaaUserContactInfo", "AaaContactInfo",
				colname12, colname12, 1);
				sql_aaaUser.addJoin(join_2);
				sql_aaaUser.addJoin(join_3);
				sql_aaaUser.addJoin(join_4);
				sql_aaaUser.addJoin(join_5);
				sql_aaaUser.addSelectColumn(col);
				sql_aaaUser.addSelectColumn(col12);
				sql_aaaUser.addSelectColumn(col_);
				sql_aaaUser.addSelectColumn(userresourceview);
				Criteria crt1 = new Criteria(new Column("AaaLogin", "NAME"), name, 0);
				Criteria crt = crt1.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, 0));
			
				sql_aaaUser.setCriteria(crt);
				DataObject obj = DataAccess.get(sql_aaaUser);
				userID = (Long)obj.getFirstValue("AaaLogin", "USER_ID");
				// USER_TYPE is taken from the AaaUser FIRST_NAME column; the Guest check below
				// compares against it.
				String userType = (String)obj.getFirstValue("AaaUser", "FIRST_NAME");
				String userMailId = (String)obj.getFirstValue("AaaContactInfo", "EMAILID");
				session.setAttribute("LOGINNAME", name);
				session.setAttribute("USERID", userID);
				session.setAttribute("USER_ID", userID);
				session.setAttribute("USER_TYPE", userType);
				session.setAttribute("EMAILID", userMailId);
				session.setAttribute("failedPortDis", "show");
				// GIDS becomes "1=1" as soon as any view row has that resource; otherwise it holds
				// the last row's VIEW_RESOURCE. For example, rows "3,4" then "1=1" give "1=1", and
				// no view rows at all also give "1=1".
				Row userResourceViewRow = obj.getRow("UserResourceView");
				if(userResourceViewRow!=null){
					Iterator getResource = obj.getRows("UserResourceView");
					
					while (getResource.hasNext()){
						Row resourceRow = (Row) getResource.next();
						String groupIds = (String) resourceRow.get("VIEW_RESOURCE");
						if("1=1".equals(groupIds)){
							session.setAttribute("GIDS", "1=1");
							break;
						}else{
							session.setAttribute("GIDS", groupIds);
						}
					}
				}else{
					session.setAttribute("GIDS","1=1");
				}
				
				// notAGuest is false only when USER_TYPE equals "Guest", ignoring case.
				boolean notAGuest = true;
				if("Guest".equalsIgnoreCase(userType)){
					notAGuest=false;
				}
				session.setAttribute("notAGuest",notAGuest);
				
			}	// if ends
			else{
				userID = (Long)session.getAttribute("USER_ID");
				user = (String)session.getAttribute("LOGINNAME");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
