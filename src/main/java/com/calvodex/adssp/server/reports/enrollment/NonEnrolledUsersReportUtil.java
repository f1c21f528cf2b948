/*
 * Lists and counts the users of a domain who have not enrolled, applying optional OU, group and
 * search filters, and separately lists non-enrolled users who have a mobile registration.
 * getNonEnrolledUsersList opens a connection and calls getDSForNonEnrolled, which takes its
 * filters from getSQForNonEnrolledUsers and then adds select columns, paging and sorting.
 * getSQForNonEnrolledUsers builds a NOT IN query when DBUtil.isMySQL4() is true and otherwise
 * hands over to getMySQLSQForNonEnrolledUsers, which drops enrolled and stale users through left
 * joins. The overloads of getDSForNonEnrolled wrap plain arguments in a reportData JSONObject set
 * for export. The DataSet-returning methods use the caller's connection and leave closing both to
 * the caller.
 */
package com.calvodex.adssp.server.reports.enrollment;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserAccountControlUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static helpers; every query method reads its options from a reportData JSONObject whose
 * keys have to match those read below.
 */
public class NonEnrolledUsersReportUtil extends EnrollmentReportHandler
{
	private static Logger logger = Logger.getLogger(NonEnrolledUsersReportUtil.class.getName());
	
		/*
		* Returns the list of non enrolled users
		* Input is a JSONObject with start index, no of objects to fetch, search string, domain name and columns to be fetched
		*/
		public static ArrayList getNonEnrolledUsersList(JSONObject reportData, JSONObject requestObj) throws Exception
		{
			ArrayList list = new ArrayList();
			DataSet dataSet = null;
			Connection connection = null;
			ADSSPResourceBundle rb = null;
			JSONObject customDateFormat = new JSONObject();

			// A request object with content supplies its own date format and resource bundle; a
			// null or empty one falls back to the defaults, fetching the date format with the key
			// 1L.
			if(requestObj!=null && requestObj.length() > 0)
			{
				customDateFormat = TimeZoneUtil.getCustomDateFormat(requestObj);
				rb = ResourceBundleMgr.getInstance().getBundle(requestObj);
			}
			else
			{
				customDateFormat	= TimeZoneUtil.getCustomDateFormat(1L);
				rb					= ResourceBundleMgr.getInstance().getBundle();
			}
			try
			{
				// Stored before any row is read, because reportData is passed to
				// ReportUtil.getResultSet for each row.
				reportData.put("CUSTOM_DATE_FORMAT", customDateFormat);
				logger.log(Level.INFO, "getNonEnrolledUsersList method called");
				connection = RelationalAPI.getInstance().getConnection();
				
				dataSet = getDSForNonEnrolled(connection, reportData);

				JSONArray selectedAttributeList = reportData.optJSONArray("ATTRIBUTE_LIST");
				// EXPORT is required and has to be a Boolean; get throws if the key is missing,
				// and that failure is caught below.
				Boolean isExport = (Boolean)reportData.get("EXPORT");
				String exportType = reportData.optString("REPORT_TYPE");
				while(dataSet.next())
				{
					JSONObject resultObj = ReportUtil.getResultSet(selectedAttributeList,dataSet, reportData, rb);
					// getDSForNonEnrolled always selects OBJECT_GUID but removes it from the
					// attribute loop, so it is put into each row here.
					resultObj.put("OBJECT_GUID", dataSet.getString("OBJECT_GUID"));
					if(isExport)
					{
						// Formula escaping applies to exported rows only, using the requested
						// report type; on-screen rows are left as they are.
						CommonUtil.escapeFormulaInjectionInJson(resultObj, exportType);
					}
					list.add(resultObj);
				}
			}
			catch(Exception e)
			{
				// Any failure is printed and not thrown again, so the caller receives the rows
				// gathered up to that point, possibly none.
				e.printStackTrace();
			}
			finally
			{
			    DBUtil.closeQuietly(connection,dataSet);
			}

			logger.log(Level.INFO, "getNonEnrolledUsersList method ends with count :: "+list.size());
			return list;
		}
		
		/*
		* Returns the count of non Enrolled Users
		* Input is a JSONObject with domain name
		*/
		public static int getNonEnrolledUsersCount(JSONObject reportData) throws Exception
		{
			// Stays 0 when the query fails, because the exception is printed and not passed on.
			int count = 0;
			Connection connection = null;
			DataSet dataSet = null;
			try
			{
				String domainName = (String)reportData.get("DOMAIN_NAME");
				SelectQuery sq = null;
				// For the local users domain the count comes from SSPUserPropertyMap rows joined
				// to AaaLogin for that domain with REGISTRATION_STATUS 0, and the per-domain users
				// table is not used.
				if("localusers.domain".equalsIgnoreCase(domainName))
				{
					sq = new SelectQueryImpl(Table.getTable("SSPUserPropertyMap"));
					sq.addJoin(new Join(Table.getTable("SSPUserPropertyMap"),Table.getTable("AaaLogin"),new String[] {"USER_LOGIN_ID"},new String[] {"LOGIN_ID"},Join.INNER_JOIN));
					Criteria crit = new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"),domainName,QueryConstants.EQUAL,false);
					crit = crit.and(new Criteria(Column.getColumn("SSPUserPropertyMap","REGISTRATION_STATUS"),new Integer(0),QueryConstants.EQUAL));
					sq.setCriteria(crit);
				}
				else
				{
					String usersTableName = DomainUtil.getDomainUserTableName(domainName);
					sq = getSQForNonEnrolledUsers(usersTableName, reportData);
				}
				// COUNT(*) is the only select column added, so the value sits at index 1; if
				// several rows came back, the loop would keep the last one.
				Column col = new Column(null,"*").count();
				sq.addSelectColumn(col);
				RelationalAPI relAPI = RelationalAPI.getInstance();
				connection = relAPI.getConnection();

				logger.log(Level.INFO, "getNonEnrolledUserCount method called");
				dataSet = relAPI.executeQuery(sq,connection);
				while(dataSet.next())
				{
					count = (Integer)dataSet.getValue(1);
				}
				logger.log(Level.INFO, "Total Non-Enrolled Users :: "+count + " ::For Domain :: "+domainName );
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
			    DBUtil.closeQuietly(connection,dataSet);
			}
			return count;
		}
    
    	public static DataSet getDSForNonEnrolled(Connection connection, JSONObject reportData) throws Exception
    	{
    	    // Remains null if building or running the query throws, since the catch below only
    	    // prints the error.
    	    DataSet dataSet	=	null;
    	    try
    	    {
    			String domainName				= (String)reportData.get("DOMAIN_NAME");
    			String usersTableName			= DomainUtil.getDomainUserTableName(domainName);
    			SelectQuery sq					= getSQForNonEnrolledUsers(usersTableName, reportData);
    			// ATTRIBUTE_LIST is needed here; when it is absent optJSONArray gives null, the
    			// loop throws, and null is returned.
    			JSONArray selectedAttributeListArray = reportData.optJSONArray("ATTRIBUTE_LIST");
    			String sortColumn				= (String)reportData.get("SORT_COLUMN");
    			// Sorting uses the users table unless an attribute whose column matches
    			// SORT_COLUMN names a different table in the loop below.
    			String sortByTable				= usersTableName;
	
    			// display name from group table append when primary group selected
    			if (reportData.optString("isPrimaryGroupIdSelected").equalsIgnoreCase("true"))
    			{
    				// The group's DISPLAY_NAME is selected under the name PRIMARY_GROUP_ID, so the
    				// loop skips the users table's own PRIMARY_GROUP_ID to avoid a second column
    				// of that name; the group table is joined only by
    				// getMySQLSQForNonEnrolledUsers.
    				sq.addSelectColumn(Column.getColumn(DomainUtil.getDomainGroupTableName(domainName),"DISPLAY_NAME","PRIMARY_GROUP_ID"));
    			}
	
    			for(int i=0; i < selectedAttributeListArray.length(); i++)
    			{
    				JSONObject columnValues	=	(JSONObject)selectedAttributeListArray.get(i);
    				String columnName		=	columnValues.optString("ATTRIB_COLUMN_NAME");
    				String tableName		=	columnValues.optString("TABLE_NAME");
	
    				// OBJECT_GUID is skipped here and added once after the loop, so it is selected
    				// exactly once even when the attribute list omits it.
    				if(columnName.equals("OBJECT_GUID") || (columnName.equals("PRIMARY_GROUP_ID") && reportData.optString("isPrimaryGroupIdSelected").equalsIgnoreCase("true")))
    				{
    					continue;
    				}
    				sq.addSelectColumn(Column.getColumn(tableName, columnName));
    				if(sortColumn.equals(columnName))
    				{
    					sortByTable = tableName;
    				}
    			}
    			sq.addSelectColumn(Column.getColumn(usersTableName,"OBJECT_GUID"));
    			// Paging applies only when not exporting; START_INDEX 26 with NO_OF_OBJECTS 25,
    			// for example, asks for 25 rows beginning at index 26, while an export returns
    			// every matching row.
    			if(!(Boolean)reportData.get("EXPORT"))
    			{
    				int startIndex 			= (Integer)reportData.get("START_INDEX");
    				int numOfObjects 		= (Integer)reportData.get("NO_OF_OBJECTS");
    				sq.setRange(new Range(startIndex,numOfObjects));
    			}
    			if(sortColumn != null)
    			{
    				// ASCENDING is needed as a Boolean and sets the direction on the column
    				// resolved through sortByTable.
    				sq.addSortColumn(new SortColumn(Column.getColumn(sortByTable,sortColumn),((Boolean)reportData.get("ASCENDING")).booleanValue()));
    			}
    			logger.log(Level.INFO, "getNonEnrolledUsersList method called");
    			dataSet = RelationalAPI.getInstance().executeQuery(sq,connection);
    	    }
    	    catch(Exception ex)
    	    {
    	    	ex.printStackTrace();    		
    	    }
    		return dataSet;
    	}

	public static DataSet getDSForNonEnrolled(Connection connection, String domainName, ArrayList ouList, boolean inheritChildOUs, String[] selectColumns) throws Exception
	{
		// Passes a null group list, so no group filter is added.
		return getDSForNonEnrolled(connection, domainName, ouList, inheritChildOUs, null, selectColumns);
	}

	public static DataSet getDSForNonEnrolled(Connection connection, String domainName, ArrayList ouList, boolean inheritChildOUs, ArrayList groupList, String[] selectColumns) throws Exception
	{
		// Builds the reportData the main overload expects from plain arguments; EXPORT true turns
		// paging off, and SHOW_NOTIFIED false skips the delivery-status join.
		JSONObject reportData = new JSONObject();
		reportData.put("DOMAIN_NAME", domainName);
		if(ouList != null)
		{
			reportData.put("OU_LIST", ouList);
		}
		if(groupList != null)
		{
			reportData.put("GROUP_LIST", groupList);
		}
		reportData.put("INHERIT_CHILD_OUS", inheritChildOUs);
		// The columns asked for, of the domain's users table, sorted by the first
		JSONArray attributeList = new JSONArray();
		// selectColumns must hold at least one name, because the first one becomes SORT_COLUMN
		// below.
		for(String column : selectColumns)
		{
			attributeList.put(new JSONObject().put("ATTRIB_COLUMN_NAME", column).put("TABLE_NAME", DomainUtil.getDomainUserTableName(domainName)));
		}
		reportData.put("ATTRIBUTE_LIST", attributeList);
		reportData.put("SORT_COLUMN", selectColumns[0]);
		reportData.put("EXPORT", true);
		reportData.put("ASCENDING",true);
		reportData.put("SHOW_NOTIFIED",false);
		return getDSForNonEnrolled(connection, reportData);
	}

	public static SelectQuery getSQForNonEnrolledUsers(String usersTableName, JSONObject reportData)
	{
		// The query starts from the domain's users table; if a step throws, it is returned with
		// whatever joins and criteria were added before the failure.
		Table usersTable = Table.getTable(usersTableName);
		SelectQuery sq = new SelectQueryImpl(usersTable);
		Criteria crit;
		try
		{
			// Builds the NOT IN form below only when DBUtil.isMySQL4() is true; otherwise the
			// join-based builder produces the query.
			if(!DBUtil.isMySQL4())
			{
				return getMySQLSQForNonEnrolledUsers(usersTableName, reportData);
			}
			String domainName 	=	(String)reportData.get("DOMAIN_NAME");
			String domainGroupTable = DomainUtil.getDomainGroupTableName(domainName);
			String searchString 	= 	(String)reportData.get("SEARCH_STRING");
			JSONArray ouList 		= 	reportData.optJSONArray("OU_LIST");
			JSONArray selectedAttributeList	=	reportData.optJSONArray("ATTRIBUTE_LIST");
			String[] groupList 		= 	CommonUtil.getArrayFromJSONArray(reportData.optJSONArray("GROUP_LIST"));
			boolean showNotified 	= 	(boolean)(Boolean)reportData.get("SHOW_NOTIFIED");
			// INHERIT_CHILD_OUS defaults to true when the key is missing or holds null.
			boolean inheritChildOUs = true;
			if(reportData.has("INHERIT_CHILD_OUS"))
			{
				Object inherit = reportData.opt("INHERIT_CHILD_OUS");
				inheritChildOUs		= inherit == null ? true : (Boolean)inherit;
			}
			if(showNotified)
			{
				// The inner join keeps only users who have an SSPEnrollDeliveryStatus row.
				Join join = new Join(usersTable,Table.getTable("SSPEnrollDeliveryStatus"),new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},Join.INNER_JOIN);
				sq.addJoin(join);
			}

			// Non-enrolled users here are those whose SAM_ACCOUNT_NAME is not in the enrolled list
			// and whose OBJECT_GUID is not in the stale list; both lists are fetched in full and
			// placed in the criteria.
			String users[] = EnrolledUsersReportUtil.getEnrolledUsers(domainName);
			String staleUsers[] = EnrolledUsersReportUtil.getStaleUsers(usersTableName);
			crit = new Criteria(Column.getColumn(usersTableName,"SAM_ACCOUNT_NAME"),users,QueryConstants.NOT_IN,false);
			crit = crit.and(new Criteria(Column.getColumn(usersTableName,"OBJECT_GUID"),staleUsers,QueryConstants.NOT_IN));
			Criteria ouGroupCriteria	=	null;
			// OU and group filters are joined with OR and only then ANDed to the rest, so a user
			// inside a selected OU or a selected group passes.
			if(ouList != null && ouList.length() > 0)
			{
				ouGroupCriteria = OUUtil.getOUCriteria(usersTableName,ouList,inheritChildOUs);
			}
			try
			{
				if(groupList != null && groupList.length > 0)
				{
					// The left join to group membership lets users be matched by primary group
					// even without a member row.
					Join enrollGroupJoin = new Join(usersTable,Table.getTable("ADSMGroupMembers"),new String[]{"OBJECT_GUID"},new String[]{"GROUP_MEMBER_OBJECTGUID"},Join.LEFT_JOIN);
					sq.addJoin(enrollGroupJoin);
					Criteria crit1 = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","DISTINGUISHED_NAME"),(Object[])groupList,QueryConstants.IN);
					ArrayList primaryGroupId = new ArrayList();
					ArrayList objectGUIDList = new ArrayList();
					// Looks up the selected groups by distinguished name to get their GUIDs and
					// SIDs.
					DataObject obj = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails",crit1);
					if(!obj.isEmpty())
					{
						Iterator it = obj.getRows("ADSMGroupGeneralDetails");
						while(it.hasNext())
						{
							Row r = (Row)it.next();
							String SID = (String)r.get("SID_STRING");
							objectGUIDList.add((String)r.get("OBJECT_GUID"));
							// The text after the last '-' of the SID is taken as the primary group
							// id; a SID ending in -1105, for example, gives "1105".
							String value = SID.substring(SID.lastIndexOf('-')+1);
							primaryGroupId.add(value);
						}
					}
					// A user matches if a membership row points to one of the groups or if its
					// PRIMARY_GROUP_ID equals one of the extracted ids; this criteria is added
					// even when no group row was found, leaving both IN lists empty.
					Criteria c = new Criteria(Column.getColumn("ADSMGroupMembers","OBJECT_GUID"),objectGUIDList.toArray(),QueryConstants.IN);
					 c =c.or(new Criteria(Column.getColumn(usersTableName,"PRIMARY_GROUP_ID"),primaryGroupId.toArray(),QueryConstants.IN));
					if(ouGroupCriteria != null)
					{
						ouGroupCriteria = ouGroupCriteria.or(c);
					}
					else
					{
						ouGroupCriteria = c;
					}
				}
			}
			catch(Exception ex)
			{
                ex.printStackTrace();
			}
			if(ouGroupCriteria != null)
			{
				crit = crit.and(ouGroupCriteria);
			}

			if(searchString !=null && !searchString.equals(""))
			{
			    // SEARCH_STRING holds conditions separated by "||", each in the form column=value
			    // and split at the first '=' only; "DISPLAY_NAME=ann||MAIL=a=b", for example,
			    // yields two conditions that are ANDed, the second with value "a=b".
			    String[] splittedSearchStr = searchString.split(Pattern.quote("||"));
			    for (String param : splittedSearchStr)
			    {
    				String searchByTable = null;
    				String[] searchArr = param.split("=", 2);
    				// PRIMARY_GROUP_ID is searched on the domain group table, since the reported
    				// value is the group's display name; every other column is searched on the
    				// table its attribute entry names.
    				if("PRIMARY_GROUP_ID".equalsIgnoreCase(searchArr[0]))
    				{
    					crit = crit.and(getSearchCriteria(domainGroupTable, param));
    				}
    				else
    				{
    				    searchByTable = ReportUtil.getTableNameForSearchString(searchArr[0], selectedAttributeList);
    					crit = crit.and(getSearchCriteria(searchByTable, param));
    				}
			    }
			}
			sq.setCriteria(crit);
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return sq;
	}

	public static SelectQuery getMySQLSQForNonEnrolledUsers(String usersTableName, JSONObject reportData)
	{
		Table usersTable = Table.getTable(usersTableName);
		// Unlike the NOT IN builder, this one excludes users through left joins whose joined key
		// has to be null, so no user list is fetched beforehand.
		SelectQuery sq = new SelectQueryImpl(usersTable);
		boolean inheritChildOUs = true;
		Criteria crit;
		try
		{
			String domainName		=	(String)reportData.get("DOMAIN_NAME");
			String groupTableName	=	DomainUtil.getDomainGroupTableName(domainName);
			String searchString 	= 	(String)reportData.get("SEARCH_STRING");
			JSONArray ouList 		= 	reportData.optJSONArray("OU_LIST");
			String[] groupList 		= 	CommonUtil.getArrayFromJSONArray(reportData.optJSONArray("GROUP_LIST"));
			JSONArray selectedAttributeList			=	reportData.optJSONArray("ATTRIBUTE_LIST");
			boolean showNotified 	= 	(boolean)(Boolean)reportData.get("SHOW_NOTIFIED");
			if(reportData.has("INHERIT_CHILD_OUS"))
			{
				Object inherit = reportData.opt("INHERIT_CHILD_OUS");
				inheritChildOUs		= inherit == null ? true : (Boolean)inherit;
			}
			
			// Stale users are dropped by left joining StaleAccountUsers and keeping rows where its
			// OBJECT_GUID is null, meaning no stale entry exists.
			Join staleJoin = new Join(usersTable, Table.getTable("StaleAccountUsers"), new String[] {"OBJECT_GUID"}, new String[] {"OBJECT_GUID"}, Join.LEFT_JOIN);
			sq.addJoin(staleJoin);
			crit = new Criteria(Column.getColumn("StaleAccountUsers", "OBJECT_GUID"), null, QueryConstants.EQUAL);
			
			if(showNotified)
			{
				Join join = new Join(usersTable,Table.getTable("SSPEnrollDeliveryStatus"),new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},Join.INNER_JOIN);
				sq.addJoin(join);
			}
			
			// The custom-details table is joined only when CUSTOM_ATTRIB_COUNT is present and
			// non-zero; optInt gives 0 when the key is absent.
			if(reportData.optInt("CUSTOM_ATTRIB_COUNT") != 0)
			{
				Join customJoin = new Join(usersTable,Table.getTable("ADSMUserCustomDetails"),new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},Join.LEFT_JOIN);
				sq.addJoin(customJoin);
			}
			if(reportData.optString("isPrimaryGroupIdSelected").equalsIgnoreCase("true"))
			{
				// Left join of the domain group table on PRIMARY_GROUP_ID = GROUP_ID; it provides
				// the DISPLAY_NAME that getDSForNonEnrolled selects, and a user with no matching
				// group is still kept.
				Criteria groupCrit = new Criteria(Column.getColumn(usersTableName,"PRIMARY_GROUP_ID"), Column.getColumn(groupTableName,"GROUP_ID"),QueryConstants.EQUAL);
				sq.addJoin(new Join(usersTableName, usersTableName, groupTableName, groupTableName,groupCrit,Join.LEFT_JOIN));
			}
			// The subquery lists the logins of this domain whose SSPUserPropertyMap
			// REGISTRATION_STATUS is 1.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Criteria enrollCrit = new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"),domainName,QueryConstants.EQUAL,false);
			enrollCrit = enrollCrit.and(new Criteria(Column.getColumn("SSPUserPropertyMap","REGISTRATION_STATUS"),new Integer(1),QueryConstants.EQUAL));
			subQuery.addSelectColumn(Column.getColumn("AaaLogin","NAME"));
			subQuery.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
			subQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap","USER_LOGIN_ID"));
			subQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap","REGISTRATION_STATUS"));
			subQuery.addJoin(new Join(Table.getTable("AaaLogin"),Table.getTable("SSPUserPropertyMap"),new String[] {"LOGIN_ID"},new String[] {"USER_LOGIN_ID"},Join.INNER_JOIN));
			subQuery.setCriteria(enrollCrit);
			// The derived table is named AaaLogin, so the AaaLogin.LOGIN_ID criteria below refers
			// to this subquery's column and not to the base table.
			DerivedTable nEnrolledUsersTable = new DerivedTable("AaaLogin",subQuery);
			// users without a matching enrolled login remain as non enrolled
			Join enrollJoin = new Join(usersTable,nEnrolledUsersTable,new String[] {"SAM_ACCOUNT_NAME"},new String[] {"NAME"},Join.LEFT_JOIN);
			sq.addJoin(enrollJoin);
			// A null LOGIN_ID means the user's SAM_ACCOUNT_NAME found no enrolled login; a user
			// whose name matches an enrolled login is dropped.
			crit = crit.and(new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),null,QueryConstants.EQUAL));

			Criteria ouGroupCriteria	=	null;
			if(ouList != null && !ouList.isEmpty())
			{
				ouGroupCriteria = OUUtil.getOUCriteria(usersTableName,ouList,inheritChildOUs);
			}
			try
			{
				if(groupList != null && groupList.length > 0)
				{
					Join enrollGroupJoin = new Join(usersTable,Table.getTable("ADSMGroupMembers"),new String[]{"OBJECT_GUID"},new String[]{"GROUP_MEMBER_OBJECTGUID"},Join.LEFT_JOIN);
					sq.addJoin(enrollGroupJoin);
					Criteria groupDNcrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","DISTINGUISHED_NAME"),(Object[])groupList,QueryConstants.IN);
					ArrayList primaryGroupId = new ArrayList();
					ArrayList objectGUIDList = new ArrayList();
					DataObject obj = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails",groupDNcrit);
					if(!obj.isEmpty())
					{
						Iterator it = obj.getRows("ADSMGroupGeneralDetails");
						while(it.hasNext())
						{
							Row r = (Row)it.next();
							String SID = (String)r.get("SID_STRING");
							objectGUIDList.add((String)r.get("OBJECT_GUID"));
							String value = SID.substring(SID.lastIndexOf('-')+1);
							primaryGroupId.add(value);
						}
						// In this builder the group criteria is added only when at least one
						// selected group was found, so names that match no group leave the result
						// unfiltered by group.
						Criteria c = new Criteria(Column.getColumn("ADSMGroupMembers","OBJECT_GUID"),objectGUIDList.toArray(),QueryConstants.IN);
						 c =c.or(new Criteria(Column.getColumn(usersTableName,"PRIMARY_GROUP_ID"),primaryGroupId.toArray(),QueryConstants.IN));
						if(ouGroupCriteria != null)
						{
							ouGroupCriteria = ouGroupCriteria.or(c);
						}
						else
						{
							ouGroupCriteria = c;
						}
					}
				}
			}
			catch(Exception ex)
			{
			      ex.printStackTrace();
			}
			
			if(ouGroupCriteria != null)
			{
				crit = crit.and(ouGroupCriteria);
			}
			if(searchString !=null && !searchString.equals(""))
			{
			    String[] searchStringArr = searchString.split(Pattern.quote("||"));
			    for (String param : searchStringArr)
			    {
        			String searchByTable=null;
        			String[] searchArr = param.split("=", 2);
        			if ("PRIMARY_GROUP_ID".equalsIgnoreCase(searchArr[0]))
        			{
        				crit = crit.and(getSearchCriteria(groupTableName, param));
        			}
        			else
        			{
        			    searchByTable = ReportUtil.getTableNameForSearchString(searchArr[0], selectedAttributeList);
        				crit = crit.and(getSearchCriteria(searchByTable, param));
        			}
			    }
			}
			sq.setCriteria(crit);
		}
		
		catch(Exception e)
		{
		    // On failure the query is still returned, with criteria only if setCriteria was
		    // reached before the error.
		    logger.log(Level.INFO,"Exception in getMySQLSQForNonEnrolledUsers method    ",e);
		}
		return sq;
	}
    
    //for PN Config notification to get all unEnrolled Users with device details in ADSSP 
    public static DataSet getDSNonEnrolledPNConfigUsers(Connection connection, String domainName,ArrayList ouList, ArrayList groupList, boolean showNotified, boolean dontInheritChildOUs, String [] attrList)
    {
		// Lists non-enrolled users who have an ADSMobileRegistration row; the joins run from
		// registration to AaaLogin by LOGIN_ID, then to the users table by NAME =
		// SAM_ACCOUNT_NAME, so users with no registration never appear; returns null on failure.
		DataSet dataSet = null;
		Criteria crit;
		try
		{
				// The users table name and the persistence handle come from the fully qualified
				// CommonUtil class, not from the imported one.
				String users_Table = com.adventnet.sym.adsm.common.server.util.CommonUtil.getDomainUserTableName(domainName);
				Table pnRegTable = Table.getTable("ADSMobileRegistration");
				SelectQueryImpl sq = new SelectQueryImpl(pnRegTable);
				
				crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false);
				
				Table aaaLogin = Table.getTable("AaaLogin");
				
				Join pnRegTableJoin = new Join(pnRegTable,Table.getTable("AaaLogin"), new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
				sq.addJoin(pnRegTableJoin);
				
				Join aaaTablejoin = new Join(aaaLogin,Table.getTable(users_Table), new String[]{"NAME"}, new String[]{"SAM_ACCOUNT_NAME"}, Join.INNER_JOIN);
				sq.addJoin(aaaTablejoin);
				
				if(showNotified)
				{
					Join join = new Join(Table.getTable(users_Table),Table.getTable("SSPEnrollDeliveryStatus"),new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},Join.INNER_JOIN);
					sq.addJoin(join);
				}
				Join enrollJoin = new Join(aaaLogin,Table.getTable("SSPUserPropertyMap"),new String[] {"LOGIN_ID"},new String[] {"USER_LOGIN_ID"},Join.LEFT_JOIN);
				sq.addJoin(enrollJoin);
				// After the left join a login with no property row has a null REGISTRATION_STATUS
				// and counts as non-enrolled, as does status 0; status 1 is left out.
				Criteria nonEnrolledUserCriteria = new Criteria(Column.getColumn("SSPUserPropertyMap","REGISTRATION_STATUS"),null,QueryConstants.EQUAL);
				nonEnrolledUserCriteria = nonEnrolledUserCriteria.or(new Criteria(Column.getColumn("SSPUserPropertyMap","REGISTRATION_STATUS"),new Integer(0),QueryConstants.EQUAL));
				crit = crit.and(nonEnrolledUserCriteria);
				
				// By default, non-enrolled users report will exclude disabled / expired users
				crit = crit.and(UserAccountControlUtil.getCriteriaForEnabledUsers(users_Table));
				crit = crit.and(UserAccountControlUtil.getCriteriaForUnExpiredUsers(users_Table));
				
				Criteria ouGroupCriteria	=	null;
				if(ouList != null && !ouList.isEmpty())
				{
					JSONArray ouArray = new JSONArray(ouList);
					// dontInheritChildOUs is negated, so false includes child OUs.
					ouGroupCriteria = OUUtil.getOUCriteria(users_Table,ouArray, !dontInheritChildOUs);
				}
				try
				{
					// Only null skips the group filter; an empty list still adds the join and a
					// group criteria whose IN lists are empty.
					if(groupList != null)
					{
						Join enrollGroupJoin = new Join(Table.getTable(users_Table),Table.getTable("ADSMGroupMembers"),new String[]{"OBJECT_GUID"},new String[]{"GROUP_MEMBER_OBJECTGUID"},Join.LEFT_JOIN);
						sq.addJoin(enrollGroupJoin);
						Criteria crit1 = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","DISTINGUISHED_NAME"),(Object[])groupList.toArray(),QueryConstants.IN);
						ArrayList primaryGroupId = new ArrayList();
						ArrayList objectGUIDList = new ArrayList();
						DataObject obj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence(new boolean[]{}).get("ADSMGroupGeneralDetails",crit1);
						if(!obj.isEmpty())
						{
							Iterator it = obj.getRows("ADSMGroupGeneralDetails");
							while(it.hasNext())
							{
								Row r = (Row)it.next();
								String SID = (String)r.get("SID_STRING");
								objectGUIDList.add((String)r.get("OBJECT_GUID"));
								String value = SID.substring(SID.lastIndexOf('-')+1);
								primaryGroupId.add(value);
							}
						}
						Criteria groupCriteria = new Criteria(Column.getColumn("ADSMGroupMembers","OBJECT_GUID"),objectGUIDList.toArray(),QueryConstants.IN);
						groupCriteria =groupCriteria.or(new Criteria(Column.getColumn(users_Table,"PRIMARY_GROUP_ID"),primaryGroupId.toArray(),QueryConstants.IN));
						if(ouGroupCriteria != null)
						{
							ouGroupCriteria = ouGroupCriteria.or(groupCriteria);
						}
						else
						{
							ouGroupCriteria = groupCriteria;
						}
					}
				}
				catch(Exception ex)
				{
					logger.log(Level.SEVERE,"Exception in groupList criteria formation",ex);
				}
				if(ouGroupCriteria != null)
				{
					crit = crit.and(ouGroupCriteria);
				}
				// REGISTRATION_STATUS, LOGIN_ID, OBJECT_GUID and DN_STRING are always selected,
				// followed by each attrList column from the users table; attrList must not be
				// null, or the loop throws and null is returned.
				sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap","REGISTRATION_STATUS"));
				sq.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
				sq.addSelectColumn(Column.getColumn(users_Table,"OBJECT_GUID"));
				sq.addSelectColumn(Column.getColumn(users_Table,"DN_STRING"));
				for (String str : attrList)
				{
					sq.addSelectColumn(Column.getColumn(users_Table,str));
				}
				sq.setCriteria(crit);
				dataSet = RelationalAPI.getInstance().executeQuery(sq,connection);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataSet;
    }
}
