/*
 * Builds organization chart data as JSON from directory user and manager records.
 * getAllLevelManagers sorts the managers under the selected OUs into levels from the top down.
 * setOtherPropsForManagers then walks those levels from the bottom up and records member and
 * direct-report counts per manager DN in a caller-owned managerVsCount object.
 * setNestedDirectReports uses getNestedDirectReports to climb the manager chain from one user, and
 * takes its counts from managerVsCount through setOtherProps, so those counts stay zero unless
 * managerVsCount was filled first. Directory rows arrive as Properties of multi-valued lists and
 * are turned into JSON by getJSONObjectFromPropertiesOfArrayList, while getDisplayColumns and
 * getUserAttributeValues supply one user's detail values.
 */
package com.calvodex.adssp.server.directorysearch;

import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.NativeException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.enrollment.EnrolledUsersReportUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("all")
public class OrganizationChartHandler
  {
	
    private static Logger logger=Logger.getLogger(OrganizationChartHandler.class.getName());
    
    /**
     * Attributes fetched for each chart entry; the methods below read name, manager,
     * distinguishedName, objectGUID and directReports from the results, so removing any of these
     * breaks the chart logic.
     */
    public static String[] attrList = {"name", "objectGUID", "distinguishedName", "directReports", "manager","title","mail"};
    
    /**
     * Server folder of cached photos, named by objectGUID plus photoFormat; each doubled backslash
     * in the literal becomes a pair of backslashes in the string, and getPhotoPath matches that
     * exact text when building a URL.
     */
    public static String photoPath = "..\\\\webapps\\\\adssp\\\\temp\\\\photos\\\\";
    public static String photoFormat = ".jpeg";
    /**
     * Key that getPhotoPath looks for in an entry to decide whether a photo exists; it is public
     * and not final, so its value at call time is what counts.
     */
    public static String photoAttrib = "";
    
    /**
     * Groups managers into levels: the first level holds managers with no manager or who manage
     * themselves, and each later level holds those whose manager value matches a name in the level
     * before. Example: A has no manager, B reports to A and C reports to B, giving [A], [B], [C].
     * Managers that never fit, such as two managing each other, are returned under
     * LOOPED_MANAGERS, and IS_LOOPED_MANAGER tells whether userDN is among them.
     */
    public static JSONObject getAllLevelManagers(String domainName,ArrayList<String> domainVsOus, Long hideDisabledUsers, JSONObject managerVsCount,JSONObject urlProps,String userDN, Long isPhotoDisabled) throws Exception
    {
    	JSONObject finalList = new JSONObject();
    	try
	    {
	    	JSONArray allLevelManagers = new JSONArray();
	    	JSONArray loopedManagers = new JSONArray();
	    	JSONArray finalAllLevelManagers = new JSONArray();
	    	List allManagers = new ArrayList();
	    	ArrayList contactsWithManagers = new ArrayList();
	    	Boolean isLoopedManager = false;
	    	ArrayList disabledUsers = new ArrayList();
	    	for(String domainVsOu :domainVsOus)
	    	{
	    		// Managers and contacts are gathered from each selected OU in turn; nothing here
	    		// removes an entry that turns up under more than one OU.
	    		allManagers.addAll(UserUtil.getManagers(domainName,attrList,domainVsOu,hideDisabledUsers));
	    		contactsWithManagers.addAll(UserUtil.getContactsWithManagers(domainName, domainVsOu));
	    	}
	    	// Disabled accounts are looked up only when hiding is on (value 1); otherwise the list
	    	// stays empty and no report is excluded as disabled.
	    	if (hideDisabledUsers.equals(1L)) {
	    		disabledUsers = UserUtil.getDisabledUsers(domainName);
	        }
	        ArrayList thisLvlManagers = new ArrayList();
	        // Each pass takes off one level; the loop ends when every manager has been placed or a
	        // pass places none.
	        while(allManagers.size() > 0){
	        	JSONArray levelManagers = new JSONArray();
        		// Snapshot of the previous level's names, taken before clearing, so managers
        		// placed during this pass cannot pull their own reports into the same level.
        		ArrayList prevLvlManagers = new ArrayList(thisLvlManagers);
        		thisLvlManagers.clear();
        		for(int j = 0;j<allManagers.size();j++){
        			Properties p = (Properties) allManagers.get(j);
        			String name = (String)((ArrayList) p.get("name")).get(0);
        			Object manager = p.get("manager");

        			String managerName = manager != null ? (String)((ArrayList) manager).get(0) : "";
        			// The first manager value is compared with the name values of the previous
        			// level, and a manager naming itself is placed like a top-level entry.
        			if(manager == null || managerName.equals(name) || prevLvlManagers.contains(managerName)){
        				JSONObject json = getJSONObjectFromPropertiesOfArrayList(p);
        				levelManagers.put(json);
        				thisLvlManagers.add(json.getJSONArray("name").getString(0));
        				// Removing in place and stepping j back keeps the element that shifts into
        				// slot j from being skipped.
        				allManagers.remove(j);
        				j--;
        			}
        		}
        		if(!thisLvlManagers.isEmpty())
        		{
        			allLevelManagers.put(levelManagers);
        		}
	        	else
	        	{
	        		// userDN is matched as a substring of the leftover entries' text, not against
	        		// one specific attribute.
	        		if(userDN != null && allManagers.toString().contains(userDN))
	        		{
	        			isLoopedManager = true;
	        			logger.log(Level.INFO, "Logged In User is a Looped manager");
	        		}
	        		// Leftover managers are kept whole so the caller can list them separately; the
	        		// break ends the while loop, which would otherwise repeat the same empty pass
	        		// forever.
	        		loopedManagers = new JSONArray(allManagers);
	        		logger.log(Level.INFO, "Number of Managers that won't be displayed in Org Chart since they don't follow a standard Hierarchy : "+allManagers.size());
	        		logger.log(Level.INFO, "Managers in Non-Standard Hierarchy" + allManagers.toString());
	        		break; // For avoiding infinite Loop
	        	}
	        }
        	// Counts and photos are added here, and the returned array lists levels from deepest
        	// to top, the reverse of allLevelManagers.
        	finalAllLevelManagers = setOtherPropsForManagers(allLevelManagers, managerVsCount,urlProps,contactsWithManagers,disabledUsers, domainVsOus, domainName, isPhotoDisabled);
	    	finalList.put("ALL_LVL_MANAGERS", finalAllLevelManagers);
	    	finalList.put("LOOPED_MANAGERS", loopedManagers);
	    	finalList.put("IS_LOOPED_MANAGER", isLoopedManager);
		}
		catch(Exception e)
		{
			// Only NativeException reaches the caller; any other error returns finalList with
			// whatever keys were set, possibly none.
			if(e instanceof NativeException)
			{
				throw e;
			}
			e.printStackTrace();
		}
    	return finalList;
    }
    
    /**
     * Stores in resultProps under MANAGERS_VS_USERS the direct-report lists along userDN's manager
     * chain, with counts taken from managerVsCount. When the chain is empty, it checks whether
     * userDN is one of the MANAGERS in resultProps. If it is, the method marks it as a high-level
     * manager and builds its single direct-report entry. If it is not, the method loads the
     * unmanaged users unless they are already present or hidden.
     */
    public static void setNestedDirectReports(String userDN, String domainName, JSONObject resultProps, ArrayList domainVsOus, Long hideDisabledUsers, JSONObject urlProps,JSONObject managerVsCount, Long isPhotoDisabled) throws Exception
    {
    	try
    	{
    		JSONArray managersVsUsers = getNestedDirectReports(domainName, userDN, domainVsOus,hideDisabledUsers);
            // An empty chain means userDN has no manager or was not found; resultProps must then
            // hold MANAGERS (and, when userDN is not among them, UNMANAGED_USERS and
            // HIDE_UNMANAGED_USERS), or getJSONArray throws and the error is printed.
            if(managersVsUsers.length() == 0 && resultProps != null && resultProps.length()>0)
            {
            	boolean isManagersAvail = false;
                JSONArray managers = resultProps.getJSONArray("MANAGERS");
                for(int i = 0;i<managers.length();i++)
                {
                	JSONObject p = managers.getJSONObject(i);            		
                	JSONArray dnObj = p.getJSONArray("distinguishedName");
                	// Only the first distinguishedName value is compared, and the search stops at
                	// the first match.
                	if(dnObj != null && dnObj.get(0).equals(userDN))
                	{
                		resultProps.put("IS_HIGH_LEVEL_MANAGER", true);
                		isManagersAvail = true;
                		String guid = p.getJSONArray("objectGUID").getString(0);
                		resultProps.put("HIGH_LVL_MGR_GUID", guid);
                		break;
                	}
                }
                if(!isManagersAvail)
                {
                	JSONArray unManUsers = resultProps.getJSONArray("UNMANAGED_USERS");
                	Boolean hideUnmanagedUsers = resultProps.getBoolean("HIDE_UNMANAGED_USERS");
                	// Unmanaged users are fetched only when no list is stored yet and they are not
                	// hidden.
                	if(unManUsers.length() == 0 && !hideUnmanagedUsers){
                		unManUsers = getUnManagedUsers(domainName, attrList, domainVsOus,hideDisabledUsers, urlProps, isPhotoDisabled);
                		resultProps.put("UNMANAGED_USERS", unManUsers);
                	}
                }
                else
                {
                	//if the userDN is Manager
                	JSONArray finalList = new JSONArray();
                	// Built like the first entry of getNestedDirectReports, but the GUID comes
                	// from the matched MANAGERS entry and there is no NEXT_SEL_CHILD.
                	ArrayList res = UserUtil.getDirectReports(domainName, attrList, userDN, domainVsOus, hideDisabledUsers);
                	for (int j = 0; j < res.size(); j++) {
                		Properties p = (Properties) res.get(j);                		
                		JSONObject json = getJSONObjectFromPropertiesOfArrayList(p);
                		finalList.put(json);
                    }                	
                	JSONObject manVsUsers = new JSONObject();
                	manVsUsers.put("DN", userDN);
                	manVsUsers.put("DATA", finalList);
                	manVsUsers.put("OBJECT_GUID", resultProps.optString("HIGH_LVL_MGR_GUID", null));
                	managersVsUsers.put(manVsUsers);
                }
            }
            // Stored first in raw form so the key exists even when the chain stays empty; the
            // block below replaces it with the version that has counts and photos.
            resultProps.put("MANAGERS_VS_USERS", managersVsUsers);
            if(managersVsUsers.length() != 0 && resultProps != null && resultProps.length()>0)
            {
            	JSONArray modifiedArr = new JSONArray();
            	//managersVsUsers entries are updated by setOtherProps() here.
            	for(int i=0;i<managersVsUsers.length();i++)
                {
            		JSONObject json = managersVsUsers.getJSONObject(i);
                	// setOtherProps changes each entry in place, dropping the manager itself from
                	// DATA and adding counts and photo fields.
                	setOtherProps(json,managerVsCount,urlProps, isPhotoDisabled);
                	modifiedArr.put(json);
                }
            	resultProps.put("MANAGERS_VS_USERS", modifiedArr);
            }
    	}
    	catch(Exception e)
    	{
    		if(e instanceof NativeException)
    		{
    			throw e;
    		}
    		e.printStackTrace();
    	}
    }

    /**
     * Collects users with no manager from every selected OU into one array, requesting the
     * attributes in attrList. Photo fields are added only when isPhotoDisabled is 0 and the entry
     * has an objectGUID.
     */
    public static JSONArray getUnManagedUsers(String domainName,String[] props,ArrayList<String> domainVsOus, Long hideDisabledUsers, JSONObject urlProps, Long isPhotoDisabled) throws Exception
    {
    	JSONArray list = new JSONArray();
    	for(String domainOus : domainVsOus)
        {
    		ArrayList userList = UserUtil.getUnManagedUsers(domainName,attrList, false,domainOus,hideDisabledUsers);
            for(int i=0; i< userList.size();i++)
            {
                Properties p = (Properties)userList.get(i);
                JSONObject json = getJSONObjectFromPropertiesOfArrayList(p);
                if(json.has("objectGUID") && isPhotoDisabled.equals(0L))
                {
                	getPhotoPath(json);
                }
                list.put(json);
            }
        }
    	return list;
    }
    
    /**
     * Maps the display columns chosen for user objects in search profile pID to column
     * descriptors, using the attributes known for the first object type in objs. Any failure,
     * including an empty objs, is printed and an empty list returned.
     */
    public static ArrayList getDisplayColumns(Long pID, String[] objs)
    {
		ArrayList displayColumns = new ArrayList();
    	try
    	{
    		ArrayList allUserAtts = (ArrayList) DirectorySearchHandler.getInstance().getAllAttributes(objs).get(objs[0]);
	        JSONObject searchProfile = DirectorySearchHandler.getInstance().getSearchProfileDetails(pID);
	        JSONObject objDet = searchProfile.getJSONObject("user");
	        JSONArray colDisNameJson = objDet.getJSONArray("SEL_DIS_COLS");	        
	        ArrayList<String> colDisName = CommonUtil.jsonArrayToArrayList(colDisNameJson);
	        DirectorySearchListener listener = new DirectorySearchListener();
	        displayColumns = listener.getDisplayColumnNames(allUserAtts, colDisName);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return displayColumns;
    }
    
    /**
     * Reads one user's value for each display column and returns the values keyed by
     * ATTRIB_COLUMN_NAME. Missing values become "-", and date attributes become localized text in
     * the request's format. NativeException is rethrown. Other failures, such as a date value that
     * is not a number, are printed and the values set so far returned.
     */
    public static JSONObject getUserAttributeValues(String domainName,String userDN, ArrayList displayColumns,HttpServletRequest request) throws Exception
    {
    	JSONObject userProps = new JSONObject();
    	Hashtable customAttribDataTypeMap = ReportAttributeHandler.getCustomAttributesDataType();
    	try
    	{
    		ArrayList attributeList = new ArrayList();
    		 ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    		 JSONObject requestObject = new JSONObject();
    			CommonUtil.parseRequest(request, requestObject);
    		    // Each LDAP attribute is requested once even when several columns share it.
    		    for(int j=0; j < displayColumns.size(); j++)
                {
                	JSONObject prop = (JSONObject)displayColumns.get(j);
                    String ldapName = (String)prop.get("ATTRIB_LDAP_NAME");
                    if(!attributeList.contains(ldapName))
                    {
                    	attributeList.add(ldapName);
                    }
                }            
                // Always requested because the result ends with the user's objectGUID.
                if(!attributeList.contains("objectGUID"))
        		{
        			attributeList.add("objectGUID");
        		}
                // These two companion attributes are requested only when pwdLastSet is among the
                // columns; they get no column of their own in the result.
                if(attributeList.contains("pwdLastSet")) {
            		if(!attributeList.contains("userAccountControl")) {
            			attributeList.add("userAccountControl");
            		}
            		if(!attributeList.contains("msDS-ResultantPSO")) {
            			attributeList.add("msDS-ResultantPSO");
            		}
				}
                // Local value for profile 1 from the search handler, separate from the static
                // photoAttrib field that getPhotoPath reads.
                String photoAttrib = DirectorySearchHandler.getInstance().getPhotoAttrib(1L);
        		if(photoAttrib != null && !attributeList.contains(photoAttrib))
        		{
        			attributeList.add(photoAttrib);
        		}
        		String[] userAtts = (String[]) attributeList.toArray(new String[attributeList.size()]);
        		// Copied into a list so contains() can test column names in the loop below.
        		String[] longDataTypeColumns = ReportUtil.longDataTypeColumns;
        		ArrayList longDataTypeColsArray = new ArrayList();
        		for (int i = 0; i < longDataTypeColumns.length; i++) {
        			longDataTypeColsArray.add(longDataTypeColumns[i]);
        		}
        		// The DN is LDAP-escaped so characters such as parentheses or asterisks in it are
        		// matched literally in the filter.
        		Properties props = UserUtil.getUserAttValues(domainName,userAtts,"(distinguishedName="+StringUtil.ldapEscape(userDN)+")");
        		DirectorySearchListener listener = new DirectorySearchListener();
        		listener.domainName = domainName;
        		for(int j=0; j < displayColumns.size(); j++)
        		{
        			JSONObject prop = (JSONObject)displayColumns.get(j);
        			String ldapName = (String)prop.get("ATTRIB_LDAP_NAME");
        			String colName = (String)prop.get("ATTRIB_COLUMN_NAME");
        			ArrayList values = (ArrayList)props.get(ldapName);
        			// The value used comes from getDBCustomizedValues, which replaces the raw
        			// attribute list read on the line before.
        			values = listener.getDBCustomizedValues(colName, ldapName,props);
        			String val = "-";
        			if(values != null && !values.isEmpty())
        			{
        				// Only the first value of a multi-valued attribute is shown, and a null
        				// first value also shows as "-".
        				val = values.get(0) == null ? "-" : values.get(0).toString();
        				if(colName.equals("ACCOUNT_EXPIRY_DATE") && !val.equals("-"))
        				{
        					// Account expiry is a file time: 0, or a value at or above the limit
        					// here, shows the never-expires text, and anything else is converted
        					// to system time before formatting.
        					if(!val.equals("0") && Long.parseLong(val) < 5223372036854775807L){
        						val = TimeZoneUtil.getTimeInCustomFormat(CommonUtil.getSystemTimeFromFileTime(Long.parseLong(val)),requestObject);
        						val = CommonUtil.getLocalizedString(val);
        					}
        					else{
        						val = rb.getString("adssp.reports.adreport.status.never_expires");
        					}
        				}
        				else if(colName.equals("PASSWORD_EXPIRY_DATE") && !val.equals("-"))
        				{
        					// Unlike account expiry, this value is formatted as it is, without
        					// file-time conversion; only 0 shows the never-expires text.
        					if(val.equals("0")){
        						val = rb.getString("adssp.reports.adreport.status.never_expires");
        					}
        					else{
        						val = TimeZoneUtil.getTimeInCustomFormat(Long.parseLong(val), requestObject);
        						val = CommonUtil.getLocalizedString(val);
        					}
        				}
        				else if(longDataTypeColsArray.contains(colName) && !val.equals("-"))
        				{
        					// Other columns listed in ReportUtil.longDataTypeColumns are file
        					// times converted the same way, but with no never-expires case, so 0
        					// is converted and formatted like any other value.
        					val = TimeZoneUtil.getTimeInCustomFormat(
        							CommonUtil.getSystemTimeFromFileTime(Long.parseLong(val)),requestObject);
        					val = CommonUtil.getLocalizedString(val);
        				}
									//custom attrib
						else if ("DATETIME".equals((String) customAttribDataTypeMap.get(ldapName.toLowerCase())) && !val.equals("-")) {
							// Custom attributes typed DATETIME, looked up by lowercase LDAP name,
							// are formatted by ReportAttributeHandler, and a null result falls
							// back to "-".
							val = ReportAttributeHandler.getCustomAttribDate(ldapName, val, request, rb);
							if (val == null) {
								val = "-";
							}
						}
        			}
        			userProps.put(colName, val);
        		}
        		// If objectGUID is absent, the resulting exception is printed and the column
        		// values already set are still returned.
        		userProps.put("objectGUID", ((ArrayList)props.get("objectGUID")).get(0));
    	}
    	catch(Exception e)
    	{
    		if(e instanceof NativeException)
    		{
    			throw e;
    		}
    		e.printStackTrace();
    	}
    	return userProps;
    }
    
    /**
     * Walks up from userDN through each manager and returns one entry per level, starting with the
     * user's own direct reports. Each entry holds DN, DATA (the direct reports) and OBJECT_GUID,
     * and entries above the first also carry NEXT_SEL_CHILD, the name of the person one level
     * down. Example: U reports to M and M reports to T, who has no manager. The result is U's
     * reports, then M's with NEXT_SEL_CHILD U, then T's with NEXT_SEL_CHILD M.
     */
    public static JSONArray getNestedDirectReports(String domainName, String userDN, ArrayList domainVsOus, Long hideDisabledUsers) throws Exception
    {
    	JSONArray jsonArr = new JSONArray();
    	try
    	{
    		// When hiding is on, the filter excludes accounts whose userAccountControl has the
    		// disabled bit (2) set, using the bitwise-AND matching rule.
    		String hideDisabledUsersQuery = hideDisabledUsers.equals(Long.valueOf(1L)) ? "(!(userAccountControl:1.2.840.113556.1.4.803:=2))" : "";
    		Properties prop = UserUtil.getUserAttValues(domainName, attrList, "(distinguishedName="+StringUtil.ldapEscape(userDN)+")"+hideDisabledUsersQuery,domainVsOus);
    		String userName = null;
            String managerName = null;
            if(!prop.isEmpty()){
                userName = (String)((ArrayList) prop.get("name")).get(0);
                managerName = (prop.get("manager") != null) ? (String)((ArrayList) prop.get("manager")).get(0) : null;
                // The user's own entry is added even with no direct reports, but only when the
                // user has a manager; a user not found or without a manager yields an empty array.
                if(managerName != null)
        		{
        			JSONArray finalList = new JSONArray();
        			ArrayList res = UserUtil.getDirectReports(domainName, attrList, userDN, domainVsOus, hideDisabledUsers);
        			for (int j = 0; j < res.size(); j++) {
        				Properties p = (Properties) res.get(j);
        				JSONObject json = getJSONObjectFromPropertiesOfArrayList(p);
        				finalList.put(json);
        			}
        			JSONObject managersVsUsers = new JSONObject();
        			managersVsUsers.put("DN", userDN);
        			managersVsUsers.put("DATA", finalList);
        			managersVsUsers.put("OBJECT_GUID",
        					(String) ((ArrayList) prop
        							.get("objectGUID")).get(0));
        			jsonArr.put(managersVsUsers);
        		}
            }
    		// Stops at an entry with no manager or one whose manager value equals its own name.
    		while(managerName!=null && !managerName.equals(userName)){     		
            	// The next manager is found by matching the manager value against the name
            	// attribute, with the same disabled-account filter.
            	prop = UserUtil.getUserAttValues(domainName, attrList, "(name="+StringUtil.ldapEscape(managerName)+")"+hideDisabledUsersQuery,domainVsOus);
        		// nextChild keeps the name of the person one level below, which becomes
        		// NEXT_SEL_CHILD of this manager's entry.
        		String nextChild = userName;
        		userName = managerName;
        		userDN = (String)((ArrayList) prop.get("distinguishedName")).get(0);
        		
        		managerName = (prop.get("manager")!= null) ? (String)((ArrayList) prop.get("manager")).get(0) : null;
        		ArrayList list = UserUtil.getDirectReports(domainName, attrList, userDN, domainVsOus, hideDisabledUsers);
        		// Levels above the user are added only when that manager has at least one direct
        		// report.
        		if(list != null && list.size()>0)
        		{
        			JSONArray finalList = new JSONArray();
        			for (int i = 0; i < list.size(); i++) {
        				Properties p = (Properties) list.get(i);
        				JSONObject json = getJSONObjectFromPropertiesOfArrayList(p);
        				finalList.put(json);
            		}
        			JSONObject managersVsUsers = new JSONObject();
        			managersVsUsers.put("DN", userDN);
        			managersVsUsers.put("DATA", finalList);
        			managersVsUsers.put("OBJECT_GUID",(String) ((ArrayList) prop.get("objectGUID")).get(0));
        			managersVsUsers.put("NEXT_SEL_CHILD", nextChild);
        			jsonArr.put(managersVsUsers);
        		}
        	}
    	}
    	catch(Exception e)
    	{
    		if(e instanceof NativeException)
    		{
    			throw e;
    		}
    		e.printStackTrace();
    	}
    	return jsonArr;
    }
    
    /**
     * Adds TOTAL_MEMBERS_COUNT, DIRECT_REPORTS_COUNT and photo fields to every manager, and
     * records each manager's counts in managerVsCount under its DN. A direct report counts only
     * when all of these hold: it is not the manager itself, a contact, disabled or stale, and its
     * container, an OU above it or the manager's domain root is among the selected scopes. Reports
     * that fail the test are left out of the direct-report count.
     */
    public static JSONArray setOtherPropsForManagers(JSONArray allLevelManagers, JSONObject managerVsCount,JSONObject urlProps,ArrayList contactsWithManagers,ArrayList disabledUsers, ArrayList domainVsOus, String domainName, Long isPhotoDisabled)
    {
    	JSONArray finalAllLevelManagers = new JSONArray();
    	try
    	{
    		// Stale users are read from the domain's user table and are never counted.
    		String sidTableName = DomainUtil.getDomainUserTableName(domainName);
    		String[] staleUsersDN = EnrolledUsersReportUtil.getStaleUsersDN(sidTableName);
    		ArrayList staleUsersDNList = new ArrayList(Arrays.asList(staleUsersDN));
    		ArrayList disabledUserAccs = new ArrayList();
    		// Disabled users and contacts are reduced to DN lists so each report can be tested by
    		// DN.
    		for(int d =0 ; d <disabledUsers.size() ; d++)
    		{
    			Properties p = (Properties)disabledUsers.get(d);
    			disabledUserAccs.add((String)((ArrayList) p.get("distinguishedName")).get(0));
    		}
    		ArrayList contacts = new ArrayList();
    		for(int c = 0 ;  c < contactsWithManagers.size() ; c++)
    		{
    			Properties p = (Properties)contactsWithManagers.get(c);
    			contacts.add(((String)((ArrayList) p.get("distinguishedName")).get(0)));
    		}
    		// Levels are walked from the deepest up, so when a manager is reached, the counts of
    		// any reports who are managers themselves are already in managerVsCount; walking from
    		// the top would leave those nested counts out.
    		for(int i = allLevelManagers.length()-1;i>=0;i--)
    		{
    			JSONArray mgrArr = allLevelManagers.getJSONArray(i);
    			JSONArray newMgrArr = new JSONArray();
    			for(int j=0; j<mgrArr.length();j++)
    			{
    				JSONObject mgr = mgrArr.getJSONObject(j);
    				JSONArray dReports = mgr.getJSONArray("directReports");
    				String dn = mgr.getJSONArray("distinguishedName").getString(0);
    				// Domain root of the manager, which is the DN from its first DC= on; for
    				// example, CN=Ann,OU=Sales,DC=corp,DC=local gives DC=corp,DC=local.
    				String domainDCName = "DC=" + dn.split("DC=",2)[1];
    				JSONObject countObj = new JSONObject();
    				int count = 0;
    				int modDRCnt = 0;
    				for(int k = 0; k<dReports.length(); k++)
    				{
    					String drDn = dReports.getString(k);
    					// Container of the report. With an OU it runs from the first OU= on, so
    					// CN=Bob,OU=Sales,OU=East,DC=corp,DC=local gives
    					// OU=Sales,OU=East,DC=corp,DC=local. Without an OU it is CN= plus the text
    					// after the last CN=, so CN=Bob,CN=Users,DC=corp,DC=local gives
    					// CN=Users,DC=corp,DC=local.
    					String drOUName = drDn.contains("OU=") ? "OU="+drDn.split("OU=", 2)[1] : "CN=" + drDn.split("CN=")[drDn.split("CN=").length - 1];
    					//check whether the report's OU or one of its parent OUs is selected
    					Boolean isParAvailable = false;
    					// Tries the DN suffix starting at each OU=, so for the example above both
    					// OU=Sales,OU=East,... and OU=East,... are checked, which covers any
    					// selected ancestor OU.
    					for(int z= -1 ; (z = drDn.indexOf("OU=", z+1)) != -1 ; z++)
		        		{
		        			if(domainVsOus.contains(drDn.substring(z, drDn.length()))){
		        				isParAvailable = true;
		        			}
		        		}
    					Boolean ouAvailable = isParAvailable || domainVsOus.contains(drOUName) || domainVsOus.contains(domainDCName);
    					if(!(drDn.equals(dn) || contacts.contains(drDn) || disabledUserAccs.contains(drDn)) && ouAvailable && !staleUsersDNList.contains(drDn))
    					{
    						// Each counted report adds one for itself plus its own total if it is
    						// a manager already processed. Example: three reports, one disabled
    						// and one managing TOTAL_MEMBERS_COUNT 4, give 1 + (1 + 4) = 6 members
    						// and 2 direct reports.
    						count++;
    						if(managerVsCount.has(drDn))
	    					{
	    						int drCount = managerVsCount.getJSONObject(drDn).getInt("TOTAL_MEMBERS_COUNT");
	    						count += drCount;
	    					}
    					}
						else
						{
							// Excluded reports are tallied so the direct-report count below can
							// leave them out.
							modDRCnt++;
						}
    				}
    				mgr.put("TOTAL_MEMBERS_COUNT", count);
    				mgr.put("DIRECT_REPORTS_COUNT",dReports.length()-modDRCnt);
    				countObj.put("TOTAL_MEMBERS_COUNT", count);
    				countObj.put("DIRECT_REPORTS_COUNT", dReports.length()-modDRCnt);
    				// Written back into the caller's managerVsCount, which feeds the higher levels
    				// in this loop and later calls to setOtherProps.
    				managerVsCount.put(dn, countObj);
    				if(mgr.has("objectGUID") && isPhotoDisabled.equals(0L))
    				{
    					getPhotoPath(mgr);
    				}
    				newMgrArr.put(mgr);
    			}
    			finalAllLevelManagers.put(newMgrArr);
    		}
    	}	
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return finalAllLevelManagers;
    }
    
    /**
     * Sets TOTAL_MEMBERS_COUNT and DIRECT_REPORTS_COUNT on each member of json's DATA from
     * manVsCount, using 0 for members not recorded there, and adds photo fields when photos are
     * enabled. The member whose DN equals the entry's own DN is dropped, and DATA is replaced by
     * the filtered array.
     */
    public static void setOtherProps(JSONObject json,JSONObject manVsCount, JSONObject urlProps, Long isPhotoDisabled)
    {
    	try
    	{
			JSONArray result = new JSONArray();
    		JSONArray list = json.getJSONArray("DATA");
    		String mDN = json.optString("DN",null);
    		for(int i=0; i<list.length(); i++)
    		{
    			JSONObject eachMember = list.getJSONObject(i);
    			String dn = eachMember.getJSONArray("distinguishedName").getString(0);
    			
    			if(!mDN.equals(dn))
    			{
    				int memCount=0,drCount=0;
					
					//directReport
					if(manVsCount.has(dn))
					{
						memCount = manVsCount.getJSONObject(dn).getInt("TOTAL_MEMBERS_COUNT");
						drCount = manVsCount.getJSONObject(dn).getInt("DIRECT_REPORTS_COUNT");
					}
					eachMember.put("TOTAL_MEMBERS_COUNT", memCount);
					eachMember.put("DIRECT_REPORTS_COUNT", drCount);
					if(eachMember.has("objectGUID") && isPhotoDisabled.equals(0L))
					{
						getPhotoPath(eachMember);
					}
					result.put(eachMember);
    			}
    		}
    		json.put("DATA", result);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    }
    
    /**
     * Sets PHOTO_EXIST, and PHOTO_PATH as well when the entry has the key named by photoAttrib;
     * the path is built from the entry's first objectGUID value.
     */
    public static void getPhotoPath(JSONObject result)
    {        
        try {
            if(result.has(photoAttrib)) {
                String photoPathVal = photoPath+result.getJSONArray("objectGUID").getString(0)+photoFormat;
                // Example with GUID g: the leading ..\\webapps\\adssp\\ text is removed and the
                // remaining double backslashes become slashes, giving
                // temp/photos/g.jpeg?cT=<current millis>, which is stored with ../ in front. The
                // timestamp makes the URL different on each call.
                photoPathVal =  photoPathVal.replace("..\\\\webapps\\\\adssp\\\\","").replace("\\\\","/")+"?cT="+System.currentTimeMillis();
                result.put("PHOTO_EXIST",true);
                result.put("PHOTO_PATH","../"+photoPathVal);
            } else {
                result.put("PHOTO_EXIST",false);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

   
    
    /**
     * Copies each property into a JSON object. Each value must be an ArrayList, which org.json
     * stores as a JSONArray, so callers read values with getJSONArray(...).getString(0). A value
     * of another type throws, the error is printed and the keys copied so far are returned.
     */
    public static JSONObject getJSONObjectFromPropertiesOfArrayList(Properties props)
    {
    	JSONObject json = new JSONObject();
    	try
    	{
    		Enumeration<String> enums = (Enumeration<String>)props.propertyNames();
            while (enums.hasMoreElements()) 
            {
                String key = enums.nextElement();
                ArrayList value = (ArrayList)props.get(key);
                json.put(key, value);
            }
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
        return json;
    }
 }
