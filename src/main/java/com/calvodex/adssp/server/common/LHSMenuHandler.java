/*
 * Builds the left-hand menu trees for each tab from the SSPLHSPanelMenus table, filtered by the
 * user's role permissions and by free-tool licensing, and caches them per tab in the session's
 * ADMP_AAA_DETAILS hashtable under AVAILABLE_LHS_MENUS. setLHSMenu loads rows through
 * getLHSMenuDO, adds report ids from getMenusReports for the reports tab, and turns the rows into
 * nested JSON with getMenuHierarchy. getMenusFromSession only reads that cache, so setLHSMenu or
 * setLHSMenusInSession must run first for a tab to have menus. getLHSMenus serves the cached tree,
 * and for the reports tab getReportLHS reshapes it into three views, grouping leaf entries into
 * blocks of five and adding layout sizes.
 */
package com.calvodex.adssp.server.common;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.license.LicenseUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LHSMenuHandler {

	private static final String REPORTS_TAB_NAME = "REPORTS";
	private static final String ADMIN_TAB_NAME = "ADMIN";
	private static final String CONFIGURATION_TAB_NAME = "CONFIGURATION";
	private static final String LHS_MENU_TABLE = "SSPLHSPanelMenus";
	private static final String SSP_TABS_TABLE = "SSPTabs";
	private static final Logger LOGGER = Logger.getLogger(LHSMenuHandler.class.getName());
	public static final String MENU_VS_REPORT_TABLE_NAME = "SSPMenuVSReports";
	
	/**
	 * Fills the cache for every tab listed in AVAILABLE_TABS, passing each TAB_ID string as the
	 * tab key and -1 so the tree has no depth limit; any failure, including a missing session
	 * entry, is only logged.
	 */
	public static void setLHSMenusInSession(HttpServletRequest request){
		try{
			JSONArray availableTabs = (JSONArray)((Hashtable)request.getSession().getAttribute("ADMP_AAA_DETAILS")).get("AVAILABLE_TABS");
			for(int i=0; i<availableTabs.length(); i++){
				JSONObject tabObject = (JSONObject)availableTabs.opt(i);
				String tabId = tabObject.optString("TAB_ID");
				setLHSMenu(tabId,-1,request,null);
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"::Exception in setLHSMenusInSession::"+e.getMessage(),e);
		}
	}
    /**
     * Reports get the reshaped views; any other tab gets {"MENUS": cached array}, which is an
     * empty array when nothing is cached for that tab. Exceptions give an empty object rather than
     * null.
     */
    public static JSONObject getLHSMenus(HttpServletRequest request, HttpServletResponse response, String tabName) {
        try {
            if (tabName.equalsIgnoreCase(REPORTS_TAB_NAME)) {
                return getReportLHS(tabName, request, response);
            }
            JSONObject dataModel = new JSONObject();
            dataModel.put("MENUS", getMenusFromSession(tabName, request));
            return dataModel;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getLHSMenus", e);
        }
        return new JSONObject();
    }
    
    /**
     * Returns QL_MENU (second-level entries flattened into one list), QL_BLOCKED (the same entries
     * with their children split into blocks) and TOP_MENU (first-level entries with trimmed
     * children), plus DEFAULT_MODEL. Returns null if anything throws.
     */
    public static JSONObject getReportLHS(String tabName, HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            boolean hideSQAReport = false;
            // Security_QA entries are hidden only from users who are neither the default admin nor
            // hold the SQA report action.
            if (!ADSSPRoleHandler.isDefaultAdmin(loginId) && !ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.SQA_REPORT)) {
                hideSQAReport = true;
            }
            JSONObject dataModel = new JSONObject();
            JSONArray qlmenus = new JSONArray();
            JSONArray menus = getMenusFromSession(tabName, request);
            for (int i = 0; i < menus.length(); i++) {
                JSONObject topMenuObject = menus.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                    	JSONObject subMenuEl = subMenu.getJSONObject(j);
                    	// DEPTH is the height set by getMenuHierarchy (0 for a leaf, 1 for a
                    	// parent of leaves), so below 2 marks an entry with at most one level
                    	// under it.
                    	if(subMenuEl.getInt("DEPTH")< 2){
                    			subMenuEl.put("NO_LOWER_BRANCHES", true);
                    	}
                    	// Keeps the entry unless it is Security_QA and that report is hidden.
                    	if(!subMenuEl.optString("MENU_NAME", null).equalsIgnoreCase("Security_QA") || !hideSQAReport){
                    		qlmenus.put(subMenuEl);
                    	}
                    }
                }
            }
            dataModel.put("QL_MENU", qlmenus);
            JSONArray qlmenus_c = new JSONArray();
            // The objects read here are the ones held in the session cache, so changes made in one
            // pass are seen by the next.
            JSONArray menus1 = getMenusFromSession(tabName, request);
            for (int i = 0; i < menus1.length(); i++) {
                JSONObject topMenuObject = menus1.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                    	JSONObject subMenuEl = subMenu.getJSONObject(j);
                    	if(subMenuEl.getInt("DEPTH") < 2){
                    		subMenuEl.put("NO_LOWER_BRANCHES", true);
                    	}

                        if(subMenuEl.has("SUB_MENU")){
                    		JSONArray elSubMenu = subMenuEl.getJSONArray("SUB_MENU");
                            // Children are grouped five per block; for example 12 leaf children
                            // become blocks of 5, 5 and 2. If any child has its own SUB_MENU, the
                            // list is kept as it is and the blocking happens one level further
                            // down.
                            elSubMenu=breakArrayIntoBlocks(elSubMenu, 5);
                            subMenuEl.put("SUB_MENU", elSubMenu);	
                        }
                        if(!subMenuEl.optString("MENU_NAME",null).equalsIgnoreCase("Security_QA") || !hideSQAReport){
	                        qlmenus_c.put(subMenuEl);
                        }
                    }
                }
            }
            // Adds block counts and widths to every DEPTH 1 entry reached in the blocked tree.
            setUIParams(qlmenus_c);
            dataModel.put("QL_BLOCKED", qlmenus_c);
            JSONArray topMenu = new JSONArray();
            JSONArray menus2 = getMenusFromSession(tabName, request);
            for (int i=0;i<menus2.length();i++) {
            	JSONObject classiObject = menus2.getJSONObject(i);
            	if(classiObject.has("SUB_MENU")){
            		JSONArray subMenu = classiObject.getJSONArray("SUB_MENU");
            		JSONArray subMenuCopy = new JSONArray();
            		for(int j=0;j<subMenu.length();j++){
            			JSONObject subMenuEl = subMenu.getJSONObject(j);
            			// TOP_MENU keeps child lists only on second-level entries whose DEPTH is
            			// below 2.
            			if(subMenuEl.has("SUB_MENU") && subMenuEl.getInt("DEPTH") >= 2){
            				subMenuEl.remove("SUB_MENU");
            			}
            			if(!subMenuEl.optString("MENU_NAME",null).equalsIgnoreCase("Security_QA") || !hideSQAReport){
	            			// Two MFA usage reports get a display-name key specific to the
	            			// left-hand menu.
	            			if(subMenuEl.getString("MENU_NAME").equalsIgnoreCase("endpoint_mfa_usage")){
	                			subMenuEl.put("MENU_DISPLAY_NAME", "adssp.reports.mfa_report.endpoint_mfa_usage_lhs_menu");
	                		}else if(subMenuEl.getString("MENU_NAME").equalsIgnoreCase("mobile_mfa_usage")){
	                			subMenuEl.put("MENU_DISPLAY_NAME", "adssp.reports.mfa_report.mobile_mfa_usage_lhs_menu");
	                		}
	            			subMenuCopy.put(subMenuEl);
            			}
            		}
            		classiObject.put("SUB_MENU", subMenuCopy);
            	}
            	topMenu.put(classiObject);
            }
            dataModel.put("TOP_MENU",topMenu);
            // The first child of the first top entry is the default selection; an empty tree
            // throws here, and the method then returns null.
            dataModel.put("DEFAULT_MODEL",topMenu.getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getInt("MENU_ID"));
            return dataModel;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getReportLHS" + e.getMessage(), e);
        }
        return null;
    }
	
    /**
     * Loads all menu rows of the named tab with TAB_NAME attached, sorted on ORDER_PRIORITY;
     * returns null if the query fails.
     */
    public static DataObject getLHSMenuDO(String tabName, Long roleId) {
        try {
            // The admin check uses the login id from the current user credential, not the session
            // attribute that getReportLHS reads.
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            SelectQuery selQuery = new SelectQueryImpl(Table.getTable(LHS_MENU_TABLE));
            Join tabJoin = new Join(LHS_MENU_TABLE, SSP_TABS_TABLE, new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, 2);
            selQuery.addJoin(tabJoin);
            selQuery.addSelectColumn(Column.getColumn(LHS_MENU_TABLE, "*"));
            selQuery.addSelectColumn(Column.getColumn(SSP_TABS_TABLE, "TAB_NAME"));
            Criteria tabCriteria = new Criteria(Column.getColumn(SSP_TABS_TABLE, "TAB_NAME"), tabName, 0, false);
            // Users other than the default admin only get rows whose ACTION_ID is granted to the
            // given role through ADSSPRolePermissions.
            if (!ADSSPRoleHandler.isDefaultAdmin(loginId)) {
                Join actionIdJoin = new Join(LHS_MENU_TABLE, "ADSSPRolePermissions", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 2);
                selQuery.addJoin(actionIdJoin);
                tabCriteria = tabCriteria.and(new Criteria(Column.getColumn("ADSSPRolePermissions", "ADMP_ROLE_ID"), roleId, 0));
            }
            selQuery.setCriteria(tabCriteria);
            DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(selQuery);
            SortColumn sortCol = new SortColumn(Column.getColumn(LHS_MENU_TABLE, "ORDER_PRIORITY"), true);
            dObj.sortRows(LHS_MENU_TABLE, new SortColumn[] { sortCol });
            return dObj;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getLHSMenuDO", e);
        }
        return null;
    }
    
    /**
     * Maps MENU_ID to REPORT_ID for every menu-report link whose menu exists in the menu table; a
     * menu with several links keeps the last row read. Returns null when the query fails, or a
     * partly filled map when reading the rows fails.
     */
    public static HashMap getMenusReports() throws DataAccessException{
        HashMap menusReports=null;
    	try{
    		SelectQuery selQuery=new SelectQueryImpl(Table.getTable(MENU_VS_REPORT_TABLE_NAME));
    		Join menuIDJoin=new Join(MENU_VS_REPORT_TABLE_NAME, LHS_MENU_TABLE, new String[] { "MENU_ID" }, new String [] { "MENU_ID" }, 2);
    		selQuery.addJoin(menuIDJoin);
    		selQuery.addSelectColumn(Column.getColumn(MENU_VS_REPORT_TABLE_NAME, "*"));
    		DataObject menuVsReportsDO=CommonUtil.getPersistence(new boolean[0]).get(selQuery);
    		Iterator menuVsReportIdIterator=menuVsReportsDO.getRows(MENU_VS_REPORT_TABLE_NAME);
    		menusReports = new HashMap();
    		while(menuVsReportIdIterator.hasNext()){
    		        Row menuVsReportRows=(Row)menuVsReportIdIterator.next();
    		        Object reportId=menuVsReportRows.get("REPORT_ID");
    		        Object menuId=menuVsReportRows.get("MENU_ID");
    		        menusReports.put(menuId, reportId);
    		}
        }catch(Exception e){
         LOGGER.log(Level.SEVERE, "Exception in getMenusReports"+e.getMessage(),e);
        }
     return menusReports;
    } 
 /**
  * Looks up the MENU_ID stored for a report id through DBUtil; any failure gives null.
  */
 public static Long getReportMenuID(Integer reportId){
	 try{
		 Criteria reportIdCriteria=new Criteria(Column.getColumn(MENU_VS_REPORT_TABLE_NAME,"REPORT_ID"), reportId,0);
		 return (Long)DBUtil.getColumnValue(MENU_VS_REPORT_TABLE_NAME, "MENU_ID", reportIdCriteria,PersistenceFactory.SSPPersistenceBean.Lite);
	 }catch(Exception e){
		 LOGGER.log(Level.SEVERE, "Exception in getReportMenuID"+e.getMessage(),e);
		 return null;
	 }
 }

    /**
     * Reads only the cache; an absent tab gives a new empty array, while a missing
     * ADMP_AAA_DETAILS attribute throws here because nothing catches it.
     */
    public static JSONArray getMenusFromSession(String tabName, HttpServletRequest request) {
        JSONArray fLMenus = new JSONArray();
        HttpSession session = request.getSession();
        Hashtable aaaDetails = (Hashtable) session.getAttribute("ADMP_AAA_DETAILS");
        JSONObject lhsMenus = aaaDetails.containsKey("AVAILABLE_LHS_MENUS")? (JSONObject)aaaDetails.get("AVAILABLE_LHS_MENUS"):new JSONObject();
        if (lhsMenus != null && lhsMenus.has(tabName)) {
            fLMenus = lhsMenus.optJSONArray(tabName);
        }
        return fLMenus;
    }

    /**
     * Returns the cached menus when present; otherwise builds the tree down to the given depth (-1
     * for no limit) and writes it back into the session. Returns null if building fails.
     */
    public static JSONArray setLHSMenu(String tabName, int depth, HttpServletRequest request, HttpServletResponse response) {
        JSONArray fLMenus = null;
        try {
            HttpSession session = request.getSession();
            Hashtable aaaDetails = (Hashtable) session.getAttribute("ADMP_AAA_DETAILS");
            JSONObject lhsMenus = aaaDetails.containsKey("AVAILABLE_LHS_MENUS")? (JSONObject)aaaDetails.get("AVAILABLE_LHS_MENUS"):new JSONObject();
            JSONArray menusFromSession = getMenusFromSession(tabName, request);
            if (!menusFromSession.isEmpty()) {
                return menusFromSession;
            }
            HashMap menuVsReports = null;
            DataObject dObj = getLHSMenuDO(tabName, ADSSPRoleHandler.getRoleId(request)); 
            // Only the reports tab needs the menu-to-report map, which getMenuHierarchy copies
            // onto entries as REPORT_ID.
            if(tabName.equalsIgnoreCase(REPORTS_TAB_NAME)){
                SortColumn sortCol = new SortColumn(Column.getColumn(LHS_MENU_TABLE, "ORDER_PRIORITY"),true);
                dObj.sortRows(LHS_MENU_TABLE, new SortColumn[] { sortCol });
            	menuVsReports = getMenusReports();
            }
            fLMenus = getMenuHierarchy(dObj,menuVsReports,tabName,null,depth);
            // putOpt stores nothing when the tree is null, so a tab with no matching rows stays
            // uncached and is rebuilt on the next call.
            lhsMenus.putOpt(tabName, fLMenus);
            aaaDetails.put("AVAILABLE_LHS_MENUS", lhsMenus);
            session.setAttribute("ADMP_AAA_DETAILS", aaaDetails);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in setLHSMenu" + e.getMessage(), e);
        }
        return fLMenus;
    }

    /**
     * Starts at level 0 from the rows matched by a null PARENT_MENU_ID.
     */
    private static JSONArray getMenuHierarchy(DataObject dObj, HashMap menusReports, String tabName, Long menuId, int toDepth) throws JSONException, DataAccessException {
    	return getMenuHierarchy(dObj,menusReports,tabName,menuId,0,toDepth);
	}
    
	/**
	 * Builds one level: each row under menuId becomes a JSON object of its non-null columns, and
	 * recursion adds its children. Returns null when no row matches the parent, and an empty array
	 * when rows match but none is kept.
	 */
	private static JSONArray getMenuHierarchy(DataObject dObj,HashMap menusReports, String tabName, Long menuId, int currentDepth, int toDepth) throws JSONException, DataAccessException {
    	JSONArray fLMenus=null;
        Criteria fLCrit=new Criteria(Column.getColumn(LHS_MENU_TABLE, "PARENT_MENU_ID"), menuId, 0);
        // In the free tool module, reports, configuration and admin menus keep only rows flagged
        // SHOW_IN_FREE_TOOL.
        if ((tabName.equalsIgnoreCase(REPORTS_TAB_NAME) || tabName.equalsIgnoreCase(CONFIGURATION_TAB_NAME) || tabName.equalsIgnoreCase(ADMIN_TAB_NAME)) && LicenseUtil.isFreeToolModule()) {
            fLCrit = fLCrit.and(new Criteria(Column.getColumn(LHS_MENU_TABLE, "SHOW_IN_FREE_TOOL"), Boolean.valueOf(true), 0));
        }
        Iterator<Row> fLIt = dObj.getRows(LHS_MENU_TABLE, fLCrit);
        while(fLIt.hasNext()){
        	JSONObject fLMDetails=new JSONObject();
        	if(fLMenus==null){
        		fLMenus=new JSONArray();
        	}
        	Row fLR=fLIt.next();
        	List<String> fLCs=fLR.getColumns();
        	Long newMenuId=(Long)fLR.get("MENU_ID");
        	for(String column:fLCs){
        		if(fLR.get(column)!=null){
        			// REPORT_PROFILE_ID and TASK_ID are also exposed as MODEL_ID; if a row has
        			// both, the one later in the column list wins.
        			if (column.equalsIgnoreCase("REPORT_PROFILE_ID") || column.equalsIgnoreCase("TASK_ID")) {
        				fLMDetails.put("MODEL_ID", fLR.get(column));
        			}
        			if(column.equalsIgnoreCase("QUERY_PARAMS")){
        				// QUERY_PARAMS holds a JSON string and is stored in parsed form.
        				JSONObject jobj = new JSONObject((String)fLR.get(column));
        				fLMDetails.put(column, jobj);
        			}else{
        				fLMDetails.put(column,fLR.get(column));
        			}
        		}
        		if(menusReports!=null && menusReports.get(newMenuId)!=null){
        			fLMDetails.put("REPORT_ID", menusReports.get(newMenuId));
        		}
        	}
        		// The child check does not apply the free-tool filter, so a parent may recurse and
        		// get back null or an empty list; it then has neither DEPTH nor SUB_MENU. With
        		// toDepth 1, rows at level 0 get children, while level-1 rows stop here and get
        		// DEPTH 0.
        		if(dObj.getRow(LHS_MENU_TABLE,new Criteria(Column.getColumn(LHS_MENU_TABLE, "PARENT_MENU_ID"), newMenuId, 0))!=null && (toDepth==-1 || currentDepth<toDepth)){
                	JSONArray subMenu = getMenuHierarchy(dObj,menusReports,tabName,newMenuId,currentDepth+1,toDepth);
    				if(subMenu!=null && subMenu.length()>0){
    					
    					// DEPTH comes from the first child only: a leaf is 0, its parent 1 and the
    					// grandparent 2, even when a later child has a deeper branch.
    					if(subMenu.getJSONObject(0).has("DEPTH")){
    						fLMDetails.put("DEPTH",subMenu.getJSONObject(0).getInt("DEPTH")+1);
    					}else{
    						fLMDetails.put("DEPTH",0);
    					}
    					fLMDetails.put("SUB_MENU", subMenu);
    				}
    				
        			
        		}else{
        			fLMDetails.put("DEPTH", 0);	
            	}
        	
            fLMDetails.put("LEVEL", currentDepth);
            // FILTERED_REPORTS is kept only when it has children; every other entry needs children
            // or a LINK_TO target.
            if ((fLMDetails.optString("MENU_NAME", null).equalsIgnoreCase("FILTERED_REPORTS") && fLMDetails.has("SUB_MENU")) || (!fLMDetails.optString("MENU_NAME", null).equalsIgnoreCase("FILTERED_REPORTS") && (fLMDetails.has("SUB_MENU") || fLMDetails.has("LINK_TO")))) {
				fLMenus.put(fLMDetails);
			}
        	
        }
        return fLMenus;
		
	}

	/**
	 * Splits a list of leaves into arrays of at most i entries, with k counting positions in the
	 * current block. When any entry has a SUB_MENU, those children are blocked recursively and the
	 * original list is returned with its leaves ungrouped. An empty list gives an empty array.
	 */
	private static JSONArray breakArrayIntoBlocks(JSONArray qlmenus, int i) throws JSONException {
		JSONArray blockedArray =new JSONArray();
		JSONArray block = null;
		boolean returnOrg=false;
		for(int j=0,k=0;j<qlmenus.length();j++,k++){
			JSONObject menuObj = qlmenus.getJSONObject(j);
			if(menuObj.has("SUB_MENU")){
				JSONArray subMenuArr=menuObj.getJSONArray("SUB_MENU");
				subMenuArr=breakArrayIntoBlocks(subMenuArr,i);
				menuObj.put("SUB_MENU", subMenuArr);
				returnOrg=true;
			}else{
				if(k<i){
					if(block==null){
						block=new JSONArray();
					}
						block.put(menuObj);
				}else{
					// Trace for i = 5: indices 0 to 4 fill the first block; at index 5, k reaches
					// 5, drops back to 0, and a new block starts with that entry.
					k=k-i;
					blockedArray.put(block);
					block=new JSONArray();
					block.put(menuObj);
				}
			}
		}
		if(block!=null){
			blockedArray.put(block);	
		}
		if(returnOrg){
			return qlmenus;
		}else{
			return blockedArray;	
		}
		
	}

	/**
	 * For a DEPTH 1 entry, whose SUB_MENU now holds blocks, records the number of blocks, a menu
	 * width of three per block, and 12 divided by the block count as the width of each block.
	 * Deeper entries are walked recursively, and leaves are left alone.
	 */
	private static void setUIParams(JSONArray ql_blocked) throws JSONException {
		for(int i=0;i<ql_blocked.length();i++){
			JSONObject menuObj = ql_blocked.getJSONObject(i);
			if(menuObj.getInt("DEPTH")==1){
				JSONArray subMenuArr=menuObj.getJSONArray("SUB_MENU");
				int block_count=subMenuArr.length();
				menuObj.put("BLOCK_COUNT", block_count);
				menuObj.put("MENU_WIDTH",block_count*3);
				// Integer division: 3 blocks give MENU_WIDTH 9 and SUB_MENU_WIDTH 4, and 5 blocks
				// give 15 and 2. The count cannot be zero, because DEPTH 1 is set only together
				// with a non-empty child list.
				menuObj.put("SUB_MENU_WIDTH", 12/block_count);
			}else if(menuObj.getInt("DEPTH")>1){
				setUIParams(menuObj.getJSONArray("SUB_MENU"));
			}
		}
	}

}
