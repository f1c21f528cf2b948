/*
 * Reads organizational-unit, group, user and computer rows from the persistence layer and shapes
 * them into lists, property maps and JSON for paged pickers and a lazily expanded OU tree. Paged
 * pickers go through getGroupAndOu, which builds a per-domain query with getQuery and
 * getSearchCriteria, unions it across domains, pages it, and then marks and collects the entries
 * already selected through getSelectedListProps. The tree goes through getTreeViewOuList into the
 * two getChildTree overloads. There, the set of expanded DNs is stored once per distinct set under
 * a SHA-512 checksum, so one joined query can fetch the children of every expanded node. The only
 * shared state is the per-checksum lock map, which serializes writers of the same expanded set.
 * Most methods log and swallow their exceptions and return whatever they had built, so callers get
 * empty or partial results rather than errors.
 */
package com.calvodex.adssp.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.directorysearch.DirectorySearchHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainOperations;
import com.calvodex.adssp.server.domain.DomainUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers whose only state is OPEN_OU_WRITE_LOCK_MAP; each JDBC connection a method opens
 * is closed in a finally block of that method.
 */
public class OUUtil {
    /**
     * SSPOpenNodeDetails holds one OU_DN row per node of a stored expanded set, and
     * SSPOpenNodeTransactions holds one row per set, found by TRANSACTION_HASH_CODE and identified
     * by the generated TRANSACTION_UNIQUE_ID that the detail rows share.
     */
    private static final String SSP_OPEN_NODE_DETAILS_TABLE = "SSPOpenNodeDetails";
    private static final String SSP_OPEN_NODE_TRANSACTIONS_TABLE = "SSPOpenNodeTransactions";
    private static final String TRANSACTION_UNIQUE_ID = "TRANSACTION_UNIQUE_ID";
    private static final String TRANSACTION_HASH_CODE = "TRANSACTION_HASH_CODE";
    private static final String OU_DN = "OU_DN";
    private static final String ADSM_OU_DETAILS_TABLE = "ADSMOUDetails";
    private static final String DOMAIN_NAME = "DOMAIN_NAME";
    /**
     * Maps the checksum of an expanded-node set to the lock that serializes inserting that set;
     * lockTransactionTable adds entries and getChildTree removes them in its finally block after
     * the insert, so the key set holds checksums that are being written at that moment.
     */
    private static final ConcurrentHashMap<String, Lock> OPEN_OU_WRITE_LOCK_MAP = new ConcurrentHashMap<>();
    private static final Logger LOGGER = Logger.getLogger(OUUtil.class.getName());
	/**
	 * Shortcut that returns the DISTINGUISHED_NAME column.
	 */
	public static ArrayList getOUList(String domainName,Criteria c)
	{
		return getOUList(domainName,c,"DISTINGUISHED_NAME");
	}
	/**
	 * Collects one column from ADSMOUDetails rows that match both an optional domain filter and an
	 * optional extra criterion. A null or empty domainName drops the domain filter, and a null c
	 * leaves only the domain filter. Any failure is logged and the values gathered so far are
	 * returned.
	 */
	public static ArrayList getOUList(String domainName,Criteria c,String columnName)
	{
		ArrayList ouList = new ArrayList();
		try
		{
			Criteria crit=null;
			if(domainName!=null && !domainName.equals(""))
			{
				crit = new Criteria(Column.getColumn(ADSM_OU_DETAILS_TABLE,DOMAIN_NAME),domainName,QueryConstants.EQUAL);
			}
			if(c!=null )
			{
				// The caller's criterion is ANDed onto the domain filter, or used alone when no
				// domain was given.
				crit = (crit!=null) ?crit.and(c) : c;
			}
			DataObject roleObj = CommonUtil.getPersistence().get(ADSM_OU_DETAILS_TABLE,crit);
			Iterator it = roleObj.getRows(ADSM_OU_DETAILS_TABLE);
			while(it.hasNext())
			{
				Row r =(Row)it.next();
				// Values keep the order in which the DataObject yields rows, and duplicates are
				// kept.
				ouList.add(r.get(columnName));
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception Occurred:-",e);
		}
		return ouList;
	}
	
	/**
	 * Drops the most specific RDN to get the parent DN. LdapName numbers RDNs from the right, so
	 * getPrefix(size-1) keeps all but the leftmost: "OU=Sales,DC=corp,DC=local" gives
	 * "DC=corp,DC=local", and a one-RDN DN gives "". An unparsable DN, or an empty one (prefix
	 * index -1), is logged and the input is returned unchanged.
	 */
	public static String getParentOUDN(String ouDN)
	{
		try {
			LdapName originalDN = new LdapName(ouDN);
			LdapName prefixDN = (LdapName) originalDN.getPrefix(originalDN.size()-1);
			return String.valueOf(prefixDN);
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception Occurred:-",e);
		}
		return ouDN;
	}
	
	/**
	 * Method to remove child OUs from selected List
	 * @param ouArray
	 */
	public static ArrayList getParentOUs(JSONArray ouArray) 
	{
		ArrayList<String> ouList = new ArrayList<String>();
		for(int i=0;i<ouArray.length();i++)
		{
			ouList.add(ouArray.optString(i));
		}
		return getParentOUs(ouList);
	}
	/**
	 * Works on a clone, so the caller's list is not modified. Each pair is tested with a
	 * case-insensitive suffix match, and when one DN ends with the other the longer one, the
	 * child, is dropped. For example, with ["OU=B,OU=A,DC=x", "OU=A,DC=x"], s1 ends with s2, so
	 * index 0 is removed and only "OU=A,DC=x" remains. DNs that differ only in case also collapse
	 * to one.
	 */
	public static ArrayList getParentOUs(ArrayList l) 
	{
		ArrayList list = (ArrayList)l.clone();
		for(int i = 0;i<list.size();i++)
		{
			String s1 = ((String)list.get(i)).toLowerCase();
			
			for(int j= i+1;j<list.size();j++)
			{
				String s2 = ((String)list.get(j)).toLowerCase();
				
				if(s1.endsWith(s2))
				{
					// Removing the child at i shifts later items left, so i is stepped back; after
					// the break and the loop's i++, the new item at the same index is compared
					// against the rest.
					list.remove(i);
					i--;
					break;
				}
				else if(s2.endsWith(s1))
				{
					// Here the child at j is removed, and i is still stepped back so the entry at
					// i, which may have more children further on, is compared again from i+1.
					list.remove(j);
					i--;
					break;
				}
			}
		}
		return list;
	}
	
	/**
	 * Looks up one column of the first ADSMOUDetails row whose columnName equals columnValue, in
	 * any domain; domainName and loginId are used only for the refresh. On a miss it calls
	 * DomainOperations.addOUs for that domain and login and then repeats the lookup once. If the
	 * row is still absent, or anything fails, null is returned.
	 */
	public static String getOUProp( String columnName, String columnValue, String requiredColumn, String domainName, Long loginId) 
	{
		String requiredValue = null;
		try 
		{
			Criteria crit = new Criteria(Column.getColumn(ADSM_OU_DETAILS_TABLE, columnName), columnValue, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(ADSM_OU_DETAILS_TABLE, crit);
			if (!dataObject.isEmpty()) 
			{
				Row r = dataObject.getFirstRow(ADSM_OU_DETAILS_TABLE);
				// The cast requires the requested column to hold a String; other types raise an
				// exception that is logged and yields null.
				requiredValue = (String) r.get(requiredColumn);
			} 
			else 
			{
				try 
				{
					// A failure here is logged on its own so that the second lookup still runs.
					DomainOperations.addOUs(domainName, loginId, true);
				} 
				catch (Exception ae) 
				{
					LOGGER.log(Level.SEVERE,"Exception Occurred:-",ae);
				}
				Criteria c = new Criteria(Column.getColumn(ADSM_OU_DETAILS_TABLE, columnName), columnValue, QueryConstants.EQUAL);
				DataObject o = CommonUtil.getPersistence().get(ADSM_OU_DETAILS_TABLE, c);
				if (!o.isEmpty()) {
					Row r = o.getFirstRow(ADSM_OU_DETAILS_TABLE);
					requiredValue = (String) r.get(requiredColumn);
				}
			}
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"Exception Occurred:-",e);
		}
		return requiredValue;
	}
	
	/**
	 * Fetches ADSMOUDetails rows whose columnName is one of columnValues and returns, for each row
	 * in DataObject order, a JSONObject of the requested columns as strings. A null in any
	 * requested column throws on toString, which stops the loop, and the array built so far is
	 * returned.
	 */
	public static JSONArray getOUProp(String domainName,String columnName,String[] columnValues,ArrayList requiredColumns,Long loginId)
	{
		JSONArray retJson=new JSONArray();
		JSONObject tempJsonObj;
		Row r;
		try
		{
			Criteria crit = new Criteria(Column.getColumn(ADSM_OU_DETAILS_TABLE,columnName),columnValues,QueryConstants.IN);
			DataObject dataObject = CommonUtil.getPersistence().get(ADSM_OU_DETAILS_TABLE,crit);
			
			if(!dataObject.isEmpty())
			{
				for(Iterator it=dataObject.getRows(ADSM_OU_DETAILS_TABLE);it.hasNext();)
				{
					r=(Row)it.next();
					tempJsonObj=new JSONObject();
					for(int i=0;i<requiredColumns.size();i++)
					{
						// Values are stored through toString, so typed columns appear as text.
						tempJsonObj.put(requiredColumns.get(i).toString(),r.get(requiredColumns.get(i).toString()).toString());
					}
					retJson.put(tempJsonObj);
				}
			}
			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception Occurred:-",e);
		}
		return retJson;
	}
	/**
	 * Works like the batch getOUProp but on the domain's group table, named by
	 * DomainUtil.getDomainGroupTableName, and keys each entry by the row's columnName value. Rows
	 * sharing that value overwrite each other, so only the last one read remains.
	 */
	public static JSONObject getGroupProp(String domainName,String columnName,String[] columnValues,ArrayList requiredColumns)
	{
		JSONObject retJson=new JSONObject();
		JSONObject tempJsonObj;
		Row r;
		try
		{
			String tableName=DomainUtil.getDomainGroupTableName(domainName);
			Criteria crit = new Criteria(Column.getColumn(tableName,columnName),columnValues,QueryConstants.IN,false);
			DataObject dataObject = CommonUtil.getPersistence().get(tableName,crit);
			
			if(!dataObject.isEmpty())
			{
				for(Iterator it=dataObject.getRows(tableName);it.hasNext();)
				{
					r=(Row)it.next();
					tempJsonObj=new JSONObject();
					for(int i=0;i<requiredColumns.size();i++)
					{
						tempJsonObj.put(requiredColumns.get(i).toString(),r.get(requiredColumns.get(i).toString()).toString());
					}
					retJson.put(r.get(columnName).toString(),tempJsonObj);
				}
			}
			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception Occurred:-",e);
		}
		return retJson;
	}
		
    /**
     * Builds one page of rows for a picker of groups, users or OUs, treating any objType other
     * than GROUP or USER as OU, and flags rows that are already selected. The OU selection is read
     * only for the first domain, while group and user selections are merged over every listed
     * domain. The result holds NAVIGATION_DETAILS, SORTING_DETAILS, DATA_CONTAINS,
     * GROUP_OU_DETAILS and SELECTED_COUNT, plus SELECTED_DATA when anything is selected. On
     * failure it may hold only some of these keys.
     */
    public static JSONObject getGroupAndOu(ArrayList domainNameList, String objType, JSONObject navigation, JSONObject sortingDetails, JSONObject searchDetails, JSONObject domainVsOus, JSONObject domainVsGroups, JSONObject domainVsUsers, Boolean includeForestDomains) throws Exception {
        JSONObject dataModel = new JSONObject();
        DataSet dataSet = null;
        Connection connection = null;
        String dataContains = "";
        try {
            String domainName = (String) domainNameList.get(0);
            String[] columns;//NO I18N
            String[] columnList;//To displays Columns in PopUp//NO I18N
            if (objType.equalsIgnoreCase("GROUP")) {
                dataContains = "groupDetails";//NO I18N
                 columns = new String[]{"DISPLAY_NAME","GROUP_TYPE","OU_NAME"};   //Columns Need to be Searched//NO I18N
                 columnList = new String[]{"DISPLAY_NAME","GROUP_TYPE","OU_NAME","OBJECT_GUID","DN_STRING"}; //Columns Required to be displayed on PopUp//NO I18N
            } else if (objType.equalsIgnoreCase("USER")) {
                dataContains = "userDetails";//NO I18N
                 columns = new String[]{"SAM_ACCOUNT_NAME","OU_NAME"}; //Columns Need to be Searched//NO I18N
                 columnList = new String[]{"SAM_ACCOUNT_NAME", "DN_STRING","OU_NAME", "OBJECT_GUID"};//NO I18N
            } else {
                dataContains = "ouDetails";//NO I18N
                 columns = new String[]{"NAME", "CANONICAL_NAME"}; //Columns Need to be Searched//NO I18N
                 columnList = new String[]{"NAME", "DISTINGUISHED_NAME", "OBJECT_GUID"}; //Columns Required to be displayed on PopUp//NO I18N
            }
            Boolean isSelectedOus = false;
            HashSet<String> selectedOUs = new HashSet<String>();
            // When the first OU entry equals the domain's naming context, the whole domain counts
            // as selected and its top-level OU DNs stand in for it; otherwise the listed values
            // are used as given. isSelectedOus becomes true whenever the domain key exists, even
            // for an empty array.
            if (domainVsOus.has(domainName)) {
                JSONArray domainOus = domainVsOus.getJSONArray(domainName);
                String domainDnName = DomainHandler.getDefaultNamingContext(domainName);
                if (!domainOus.isEmpty() && !domainOus.get(0).equals(domainDnName)) {
                    for (int i = 0; i < domainOus.length(); i++) {
                        selectedOUs.add(domainOus.getString(i));
                    }
                } else if (!domainOus.isEmpty() && domainOus.get(0).equals(domainDnName)) {
                    selectedOUs = getDomainParentOusFromDN(domainName);

                }
                isSelectedOus = true;

            }
            // The same helper serves groups and users; each resulting array merges the entries of
            // every domain in domainNameList.
            String[] selectedGroupList = getSelectedObjTypeList(domainNameList, domainVsGroups);
            Boolean isSelectedGroups = selectedGroupList.length > 0;

            String[] selectedUsersList = getSelectedObjTypeList(domainNameList, domainVsUsers);
            Boolean isSelectedUsers = selectedUsersList.length > 0;

            Properties prop = new Properties();
            // getQuery writes the summed per-domain row count into prop under TOTAL_RECORDS, which
            // the non-user branch below uses for paging.
            Query query = getQuery(domainNameList, objType, columns, columnList, sortingDetails, searchDetails, prop);
            int totalRecords = 0;
            if (navigation != null && !navigation.isEmpty()) {
                // For users the total instead comes from a distinct count of the query itself.
                if (objType.equalsIgnoreCase("USER")) {
                    ((SelectQuery) query).setDistinct(true);
                    totalRecords = QueryUtil.getQueryResultCount((SelectQuery) query);
                } else {
                    totalRecords = (Integer) prop.get("TOTAL_RECORDS");
                }
                // START_COUNT and RECORDS_PER_PAGE are read back from navigation after this call
                // and become the query's range.
                CommonUtil.getRangeforNavData(navigation, totalRecords);
                query.setRange(new Range(navigation.getInt("START_COUNT"), navigation.getInt("RECORDS_PER_PAGE")));//NO I18N
            }
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            dataSet = relationalAPI.executeQuery(query, connection);
            JSONArray domainGroupOUData = new JSONArray();
            int endCount = 0;
            //To set Proper OU Path for each OU
            String domainDns = null;
            String domainDefaultNamingContext = null;
            // The domain DNS name and naming context are fetched once, outside the row loop,
            // because getOUPath needs both for every OU row.
            if (objType.equalsIgnoreCase("OU")) {
                domainDns = DomainHandler.getDomainDNSName(domainName);
                domainDefaultNamingContext = DomainHandler.getDefaultNamingContext(domainName);
            }
            while (dataSet.next()) {
                JSONObject groupOuData = new JSONObject();
                for (String aColumnList : columnList) {
                    if (aColumnList.equalsIgnoreCase("GROUP_TYPE")) {
                        String groupTypeVal = (String) dataSet.getValue(aColumnList);
                        // GROUP_TYPE is stored as a decimal string, and its highest bit picks the
                        // label. "-2147483646" parses to an int with bit 31 set, so the security
                        // key is used, while "2" keeps the distribution key. A value that fails to
                        // parse ends the whole method through the outer catch.
                        int bitopt = Integer.parseInt(groupTypeVal);
                        String columnValue = "adssp.reports.adreport.status.distribution";
                        if ((bitopt & 0x80000000) == 0x80000000) {
                            columnValue = "adssp.common.text.security";
                        }
                        groupOuData.put(aColumnList, columnValue);
                    } else if (aColumnList.equalsIgnoreCase("DISTINGUISHED_NAME")) {
                        String dName = (String) dataSet.getValue(aColumnList);
                        groupOuData.put("DISTINGUISHED_NAME", dName);
                        groupOuData.put("CANONICAL_NAME", StringUtil.getCanonicalName(dName));
                        if (objType.equalsIgnoreCase("OU")) {
                            groupOuData.put("OU_PATH",getOUPath(domainName,domainDns,domainDefaultNamingContext,dName));
                        }
                    } else {
                        // Empty strings are shown as "-"; a null value throws here and ends the
                        // method through the outer catch.
                        groupOuData.put(aColumnList, dataSet.getValue(aColumnList).equals("") ? "-" : dataSet.getValue(aColumnList));
                    }

                    //Mark the entries that are already selected//NO I18N
                    if (objType.equalsIgnoreCase("GROUP") && aColumnList.equalsIgnoreCase("OBJECT_GUID")) {
                        groupOuData.put("is_Selected", isSelectedGroups && ArrayUtils.contains(selectedGroupList, dataSet.getValue(aColumnList)));
                    } else if (objType.equalsIgnoreCase("USER") && aColumnList.equalsIgnoreCase("OBJECT_GUID")) {
                        groupOuData.put("is_Selected", isSelectedUsers && ArrayUtils.contains(selectedUsersList, dataSet.getValue(aColumnList)));
                    } else if (objType.equalsIgnoreCase("OU") && aColumnList.equalsIgnoreCase("OBJECT_GUID")) {
                        groupOuData.put("is_Selected", isSelectedOus && selectedOUs.contains((String)dataSet.getValue(aColumnList)));
                    }
                }
                domainGroupOUData.put(groupOuData);
                endCount++;
            }
            // Records how many rows this page actually returned.
            CommonUtil.setEndCntForNavData(navigation, endCount);
            // With includeForestDomains, the selected-items lookup below covers every domain in
            // the first domain's forest rather than only the requested ones.
            if(includeForestDomains){
                domainNameList = DomainHandler.getForestDomainNameList(domainName);
            }
            dataModel.put("NAVIGATION_DETAILS", navigation);
            dataModel.put("SORTING_DETAILS", sortingDetails);
            dataModel.put("DATA_CONTAINS", dataContains);
            dataModel.put("GROUP_OU_DETAILS", domainGroupOUData);

            // When nothing is selected, the selected-items query is skipped and SELECTED_DATA is
            // left out.
            if (!isSelectedGroups && !isSelectedOus && !isSelectedUsers) {
                dataModel.put("SELECTED_COUNT", 0);
            } else {
                JSONObject selectedval = getSelectedListProps(domainNameList, objType, selectedGroupList, selectedOUs, selectedUsersList, null);
                dataModel.put("SELECTED_DATA", selectedval.get("SELECTED_DATA"));
                dataModel.put("SELECTED_COUNT", selectedval.get("SELECTED_COUNT"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred:-",e);
        } finally {
            DBUtil.closeQuietly(connection, dataSet);
        }
        return dataModel;
    }

    /**
     * Builds one SelectQuery per domain on the table for objType and chains the queries into a
     * UnionQuery; OU rows all live in ADSMOUDetails and are told apart by DOMAIN_NAME. A single
     * domain yields the plain SelectQuery. Each query is counted as it is built, and the sum is
     * stored in prop as TOTAL_RECORDS, so 30 and 12 matching rows give 42. On an exception the
     * partial total is still stored and null is returned.
     */
    public static Query getQuery(ArrayList<String> domainNameList, String objType, String[] columns, String[] columnList, JSONObject sortingDetails, JSONObject searchDetails, Properties prop) {
        Object o = null;
        int totalRecord = 0;
        try {
            Object o1 = null;
            SelectQuery prevQuery = null;
            SortColumn sortCol = null;
            SortColumn locationBasedSortCol = null;
            for (String domainName : domainNameList) {
                String tableName;
                if (objType.equalsIgnoreCase("GROUP")) {
                    tableName = DomainUtil.getDomainGroupTableName(domainName);
                } else if (objType.equalsIgnoreCase("USER")) {
                    tableName = DomainUtil.getDomainUserTableName(domainName);
                } else {
                    tableName = ADSM_OU_DETAILS_TABLE;
                }
                SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
                if (objType.equalsIgnoreCase("USER")) {
                    // The user table is joined to StaleAccountUsers on OBJECT_GUID. This pairs
                    // with the base criterion in getSearchCriteria, which compares
                    // StaleAccountUsers.OBJECT_GUID with null.
                    Join join = new Join(Table.getTable(tableName), Table.getTable("StaleAccountUsers"), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
                    query.addJoin(join);
                }
                query.addSelectColumns(getSelectColumnList(tableName, columnList));
                if (sortingDetails.has("IS_SORTED")) {
                    // The presence of IS_SORTED turns on sorting by the type's name column, and
                    // its boolean value is passed to SortColumn as the direction.
                    String sortColName = objType.equalsIgnoreCase("OU") ? "NAME" : objType.equalsIgnoreCase("GROUP") ? "DISPLAY_NAME" : "SAM_ACCOUNT_NAME";//NO I18N
                    sortCol = new SortColumn(Column.getColumn(tableName, sortColName), sortingDetails.optBoolean("IS_SORTED"));
                    query.addSortColumn(sortCol);
                }
                if (objType.equalsIgnoreCase("OU") && sortingDetails.has("IS_LOCATION_SORT")) {
                    locationBasedSortCol = new SortColumn(Column.getColumn(tableName, "CANONICAL_NAME"), sortingDetails.optBoolean("IS_LOCATION_SORT"));
                    query.addSortColumn(locationBasedSortCol);
                }
                JSONObject searchQuery = searchDetails.has("SEARCH_QUERY") ? searchDetails.optJSONObject("SEARCH_QUERY") : null;
                Criteria crit = getSearchCriteria(tableName, columns, searchQuery, domainName, objType);
                query.setCriteria(crit);
                // The first query is only remembered, the second creates the union, and each later
                // one is appended, so the union follows the order of domainNameList.
                if (o1 != null) {
                    o1 = ((UnionQuery) o1).union(query, false);
                } else if (prevQuery != null) {
                    o1 = new UnionQueryImpl(prevQuery, query, false);
                }
                prevQuery = query;
                totalRecord = totalRecord + QueryUtil.getQueryResultCount(query);
            }
            // The sort columns, taken from the last domain's table, are added again on the union
            // so that the merged rows are ordered as a whole.
            if (o1 != null && sortCol != null) {
                ((UnionQuery) o1).addSortColumn(sortCol);
            }
            if (o1 != null && locationBasedSortCol != null) {
                ((UnionQuery) o1).addSortColumn(locationBasedSortCol);
            }
            o = (o1 != null) ? o1 : prevQuery;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred:-",e);
        }
        prop.put("TOTAL_RECORDS", totalRecord);
        return (Query) o;
    }

    /**
     * The base criterion is, for users, the StaleAccountUsers.OBJECT_GUID comparison with null
     * and, for other types, DOMAIN_NAME equal to domainName. Each search column with a non-empty
     * value in searchQuery adds an AND term, and a null searchQuery or columns leaves only the
     * base criterion.
     */
    public static Criteria getSearchCriteria(String tableName, String[] columns, JSONObject searchQuery, String domainName, String objType) {
        Criteria crit = objType.equalsIgnoreCase("USER") ? new Criteria(Column.getColumn("StaleAccountUsers", "OBJECT_GUID"), null, QueryConstants.EQUAL) : new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);//NO I18N
        try {
            if (searchQuery != null && columns != null) {
                for (String column : columns) {
                    if (searchQuery.has(column) && !searchQuery.optString(column, null).equalsIgnoreCase("")) {
                        // For the GROUP_TYPE filter, "0" keeps rows whose GROUP_TYPE is one of the
                        // six listed strings, and any other value except "-" keeps rows outside
                        // that list; for "-" no term is built.
                        if (column.equalsIgnoreCase("GROUP_TYPE")) {

                            String searchVal = (String) searchQuery.optString(column, null);
                            Criteria c = null;
                            if (!searchVal.equals("-")) {
                                c = new Criteria(Column.getColumn(tableName, column), new String[]{"1", "2", "4", "8", "16", "32"}, QueryConstants.IN);
                                if (!searchVal.equals("0") && !searchVal.equals("-")) {
                                    c = c.negate();
                                }
                            }
                            crit = crit.and(c);

                        } else {
                            // Free-text values are escaped for the query layer and matched with
                            // CONTAINS.
                            String searchValue = QueryUtil.mickeyCriteriaEscape(searchQuery.optString(column, null));
                            crit = crit.and(new Criteria(Column.getColumn(tableName, column), searchValue, QueryConstants.CONTAINS, false));
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred:-",e);
        }
        return crit;
    }

    /**
     * Returns one domain's selected OU entries as a set. With selectChildOusByDefault, an entry
     * equal to the naming context replaces everything collected so far with the domain's top-level
     * OU DNs plus the naming context; entries after it are still added. For example,
     * ["OU=A,OU=T,DC=c", "DC=c"] yields the top-level OUs and "DC=c", and "OU=A,OU=T,DC=c" is
     * dropped. A missing key or an empty array gives an empty set.
     */
    public static HashSet<String> getSelectedOuList(String domainName, JSONObject domainVsOus, boolean selectChildOusByDefault) {
        HashSet<String> selectedOuList = new HashSet<>();
        try {
            if (domainVsOus.has(domainName)) {
                JSONArray domainOus = domainVsOus.getJSONArray(domainName);
                String domainDnName = DomainHandler.getDefaultNamingContext(domainName);

                if (!domainOus.isEmpty()) {
                    for (int i = 0; i < domainOus.length(); i++) {
                        if (selectChildOusByDefault && domainOus.get(i).equals(domainDnName)) {
                            selectedOuList = getDomainParentOusFromDN(domainName);
                            selectedOuList.add(domainDnName);
                        } else {
                            selectedOuList.add(domainOus.getString(i));
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred:-",e);
        }
        return selectedOuList;
    }

    /**
     * Flattens the arrays stored under each domain of domainNameList into one array, skipping
     * domains absent from the map. The cast requires string entries; a non-string ends the scan,
     * and the entries collected so far are returned.
     */
    public static String[] getSelectedObjTypeList(ArrayList<String> domainNameList, JSONObject domainVsGroups) {
        ArrayList<String> selectedObjTypeList = new ArrayList<String>();
        try {
            for (String domainName : domainNameList) {
                if (domainVsGroups.has(domainName)) {
                    JSONArray domainGroups = domainVsGroups.getJSONArray(domainName);
                    if (domainGroups.length() > 0) {
                        for (int i = 0; i < domainGroups.length(); i++) {
                            selectedObjTypeList.add((String) domainGroups.get(i));
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred:-",e);
        }
        return selectedObjTypeList.toArray(new String[selectedObjTypeList.size()]);
    }

    /**
     * For each domain, queries the rows in the given selection and returns them with is_Selected
     * true in SELECTED_DATA, with their number in SELECTED_COUNT. OU rows match on OBJECT_GUID
     * unless selectedObjTypeKey supplies SELECTED_OU_KEY, and users match on OBJECT_GUID in the
     * domain's user table without a domain filter. A failure in one domain is logged and the next
     * domain is still processed.
     */
    public static JSONObject getSelectedListProps(ArrayList<String> domainNameList, String objType, String[] selectedGroupList, HashSet<String> selectedOuList, String[] selectedUsersList, Properties selectedObjTypeKey) {
        JSONObject selectedList = new JSONObject();
        DataSet dataSet = null;
        Connection connection = null;

        JSONArray selectedData = new JSONArray();
        int selectedCount = 0;
        String[] columnList = null;
        for (String domainName : domainNameList) {
            try {
                Criteria crit = null;
                String tableName = "";

                if (objType.equalsIgnoreCase("OU")) {//NO I18N
                    tableName = ADSM_OU_DETAILS_TABLE;
                    String selectedOuKey = "OBJECT_GUID";
                    if (selectedObjTypeKey != null) {
                        selectedOuKey = selectedObjTypeKey.getProperty("SELECTED_OU_KEY");
                    }
                    crit = new Criteria(Column.getColumn(tableName, DOMAIN_NAME), domainName, QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn(tableName, selectedOuKey), selectedOuList.toArray(), QueryConstants.IN));
                    columnList = new String[]{"NAME", "DISTINGUISHED_NAME", "OBJECT_GUID"}; //NO I18N
                } else if (objType.equalsIgnoreCase("USER")) {//NO I18N
                    tableName = DomainUtil.getDomainUserTableName(domainName);
                    crit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), selectedUsersList, QueryConstants.IN);
                    columnList = new String[]{"SAM_ACCOUNT_NAME", "OU_NAME", "DN_STRING", "OBJECT_GUID"};//NO I18N
                } else if (objType.equalsIgnoreCase("GROUP")) {//NO I18N
                    tableName = DomainUtil.getDomainGroupTableName(domainName);
                    crit = new Criteria(Column.getColumn(tableName, DOMAIN_NAME), domainName, QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), selectedGroupList, QueryConstants.IN));
                    columnList = new String[]{"DISPLAY_NAME", "DN_STRING", "OBJECT_GUID", DOMAIN_NAME};//NO I18N
                }

                SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
                query.setCriteria(crit);
                query.addSelectColumns(getSelectColumnList(tableName, columnList));
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                // Each domain gets its own connection, closed in this iteration's finally block
                // before the next one is opened.
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query, connection);
                while (dataSet.next()) {
                    JSONObject columnData = new JSONObject();
                    for (String aColumnList : columnList) {
                        // Empty values are shown as "-", as in getGroupAndOu.
                        columnData.put(aColumnList, dataSet.getValue(aColumnList).equals("") ? "-" : dataSet.getValue(aColumnList));
                    }
                    columnData.put("is_Selected", true);
                    selectedData.put(columnData);
                    selectedCount++;
                }

                //If Domain / Forest Is Selected//NO I18N
                if (objType.equalsIgnoreCase("OU")) {//NO I18N
                    JSONObject domainDetails = DomainHandler.getDomainGeneralDetails(domainName);
                    String domainObjectGuid = domainDetails.optString("OBJECT_GUID");//NO I18N
                    if (selectedOuList.contains(domainObjectGuid)) {
                        JSONObject ouData = new JSONObject();
                        ouData.put("DISTINGUISHED_NAME", domainDetails.optString("DISTINGUISHED_NAME"));//NO I18N
                        ouData.put("NAME", domainDetails.optString("NAME"));//NO I18N
                        ouData.put("OBJECT_GUID", domainObjectGuid);
                        ouData.put("is_Selected", true);
                        selectedData.put(ouData);
                        selectedCount++;
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Exception Occurred:-",e);
            } finally {
                DBUtil.closeQuietly(connection, dataSet);
            }
        }
        try {
            selectedList.put("SELECTED_DATA", selectedData);//NO I18N
            selectedList.put("SELECTED_COUNT", selectedCount);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred:-",e);
        }
        return selectedList;
    }

    /**
     * Returns the DNs of OUs whose PARENT_OU_DN equals the domain's naming context, that is, the
     * domain's direct child OUs. The query sorts by NAME, but the HashSet does not keep that
     * order. A failure prints a stack trace and returns the set built so far.
     */
    public static HashSet<String> getDomainParentOusFromDN(String domainName) {
        HashSet<String> domainParentOus = new HashSet<>();
        try {
            Criteria c = new Criteria(Column.getColumn(ADSM_OU_DETAILS_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn(ADSM_OU_DETAILS_TABLE, "PARENT_OU_DN"), DomainHandler.getDefaultNamingContext(domainName), QueryConstants.EQUAL));
            SelectQueryImpl selectQueryImpl = new SelectQueryImpl(Table.getTable(ADSM_OU_DETAILS_TABLE));
            selectQueryImpl.addSelectColumn(Column.getColumn(ADSM_OU_DETAILS_TABLE, "*"));
            selectQueryImpl.setCriteria(c);
            selectQueryImpl.addSortColumn(new SortColumn(Column.getColumn(ADSM_OU_DETAILS_TABLE, "NAME"), true));
            DataObject ouObj = CommonUtil.getPersistence().get(selectQueryImpl);
            if (ouObj != null) {
                Iterator ouIterations = ouObj.getRows(ADSM_OU_DETAILS_TABLE);
                while (ouIterations.hasNext()) {
                    Row ou = (Row) ouIterations.next();
                    domainParentOus.add(ou.get("DISTINGUISHED_NAME").toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainParentOus;
    }

    /**
     * Maps each name to a Column of tableName, in the given order.
     */
    public static ArrayList<Column> getSelectColumnList(String tableName, String[] columnLists) {
        ArrayList<Column> addSelectColumnList = new ArrayList<>();
        for (String columnList : columnLists) {
            addSelectColumnList.add(Column.getColumn(tableName, columnList));
        }
        return addSelectColumnList;
    }

    /**
     * Answers a tree-node request. For parentId "#" it returns a single root node for the domain,
     * whose subtree is expanded down to the selected OUs by getChildTree. Any other parentId is
     * taken as an OU's OBJECT_GUID, and that OU's direct children are returned. Each node carries
     * text, id, data (the DN), OU_PATH and a state object.
     */
    public static JSONArray getTreeViewOuList(String parentId, JSONObject domainDetailsObj) throws Exception {
        JSONArray returnData = new JSONArray();
        String domainName = domainDetailsObj.getString("DOMAIN_NAME");
        JSONObject domainVsOus = domainDetailsObj.getJSONObject("DOMAIN_VS_OUS");
        boolean isSelectAllOUs = domainDetailsObj.getBoolean("isSelectAllOUs");

        HashSet<String> selectedOuList = getSelectedOuList(domainName, domainVsOus, isSelectAllOUs);

        if (parentId.equals("#")) {//NO I18N
            String rootDomainDn = DomainHandler.getDefaultNamingContext(domainName);
            JSONObject domainObj = new JSONObject();
            domainObj.put("text", domainName);//NO I18N
            domainObj.put("id", DomainHandler.getDomainGUID(domainName));//NO I18N
            domainObj.put("data", rootDomainDn);//NO I18N
            domainObj.put("OU_PATH", domainName);//NO I18N
            domainObj.put("icon", "tree-icn-dc");//NO I18N

            // Select-all carries down to the children only when the domain root itself is among
            // the selected entries.
            isSelectAllOUs = selectedOuList.contains(rootDomainDn) && isSelectAllOUs; //NO I18N
            domainObj.put("children", getChildTree(domainName, selectedOuList, rootDomainDn, isSelectAllOUs));//NO I18N

            JSONObject selectObj = new JSONObject();
            selectObj.put("selected", selectedOuList.contains(rootDomainDn));//NO I18N
            selectObj.put("opened", true);//NO I18N

            domainObj.put("state", selectObj);//NO I18N

            returnData.put(domainObj);
        } else {
            // The parent's DN is resolved from its GUID through getOUProp, which may refresh the
            // domain's OUs when the GUID is not yet stored.
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            String parentDN = getOUProp("OBJECT_GUID", parentId, "DISTINGUISHED_NAME", domainName, loginId);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            Connection conn = relationalAPI.getConnection();
            DataSet ouSet = null;
            try {
                Criteria criteria = new Criteria(Column.getColumn(ADSM_OU_DETAILS_TABLE, "PARENT_OU_DN"), parentDN, QueryConstants.EQUAL);
                SelectQuery selectQuery = getChildSelectQuery(domainName, criteria);

                ouSet = relationalAPI.executeQuery(selectQuery, conn);
                // An empty open-node set gives every returned child a children value of true, so
                // none of them is expanded here.
                returnData = getChildTree(domainName, ouSet, parentDN, selectedOuList, Collections.emptySet(), isSelectAllOUs);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Exception Occurred:-",e);
            } finally {
                CommonUtil.closeResources(ouSet, conn);
            }
        }
        return returnData;
    }

    /**
     * Returns one page of computers as COMPUTER_LIST, using FROM_INDEX (default 0) and RANGE
     * (default 10), plus TOTAL_COMP_COUNT over all matching rows. Rows come from DOMAIN_NAME's
     * computer table, or from every domain in its forest when IS_ALL_DOMAINS is true. They are
     * filtered by SEARCH_CRITERIA through getCriteria.
     */
    public static JSONObject getComputerList(JSONObject requestObj) {
        JSONObject resultObj = new JSONObject();
        DataSet dataSet = null;
        Connection connection = null;
        try{
            JSONArray tableData = new JSONArray();
            int startIndex = requestObj.optInt("FROM_INDEX", 0);//NO I18N
            int numOfObjects = requestObj.optInt("RANGE", 10);//NO I18N
            String domainName = requestObj.optString("DOMAIN_NAME",null);
            Boolean allDomains = requestObj.optBoolean("IS_ALL_DOMAINS",false);

            // These column descriptors drive both the query and the row output: NAME is selected
            // and sorted ascending, while OU_NAME is only selected.
            ArrayList columns =new ArrayList();//NO I18N
            {
                columns.add(new HashMap() {{
                    put("COLUMN_NAME", "NAME");//NO I18N
                    put("DISPLAY_NAME", "adssp.configuration.tech_name");//NO I18N
                    put("IS_UNIQUE_VALUE_COLUMN", "0");//NO I18N
                    put("IS_UNIQUE_DISPLAY_COLUMN", "1");//NO I18N
                    put("IS_SORT", "1");
                }});
               columns.add(new HashMap() {{
                    put("COLUMN_NAME", "OU_NAME");//NO I18N
                    put("DISPLAY_NAME", "adssp.common.text.location");//NO I18N
                    put("IS_UNIQUE_VALUE_COLUMN", "0");//NO I18N
                    put("IS_UNIQUE_DISPLAY_COLUMN", "0");//NO I18N
                    put("IS_SORT", "0");
                }});
             }
            
            List<Properties> domainList =new ArrayList();//NO I18N
            Properties domProp =new Properties();//NO I18N
            domProp.put(DOMAIN_NAME,domainName);//NO I18N
            domainList.add(domProp);
            // With IS_ALL_DOMAINS, the single-domain list is replaced by the forest's domains,
            // found from the root domain naming context of DOMAIN_NAME.
            if(allDomains){
                String rootDomainNamingcontext = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "ROOT_DOMAIN_NAMING_CONTEXT");
                domainList=DomainHandler.getForestDomains(rootDomainNamingcontext,AuthUtil.getUserCredential().getLoginId());
                
            }
            Query finalQuery=getComputerQuery(domainList,columns,false,requestObj);
            // The range applies to the union as a whole, so a page can span domains.
            finalQuery.setRange(new Range(startIndex,numOfObjects));
            
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(finalQuery, connection);
            while(dataSet.next()){
                JSONObject tableRow =new JSONObject();
                String columnName = "OBJECT_GUID";//NO I18N
                tableRow.put(columnName, (String)dataSet.getValue(columnName));
                columnName ="NAME";//NO I18N
                String uniqueDisplayColumnValue =(String)dataSet.getValue(columnName);
                tableRow.put(columnName,uniqueDisplayColumnValue);
                for(int index=0;index<columns.size();index++) {
                   HashMap mapDetails =(HashMap)columns.get(index);
                   columnName=(String)mapDetails.get("COLUMN_NAME");
                   String columnValue=(String)dataSet.getValue(columnName);
                   if(columnName.equalsIgnoreCase("DISTINGUISHED_NAME")||columnName.equalsIgnoreCase("DN_STRING")){
                       columnValue=StringUtil.getCanonicalName(columnValue);
                   }
                   tableRow.put(columnName,columnValue);
                }                
                    
                tableData.put(tableRow);
            }
            // The page's DataSet is closed before the count query reuses the same connection and
            // variable.
            if(!dataSet.isClosed())
            {
                dataSet.close();
                dataSet=null;
            }
            resultObj.put("COMPUTER_LIST",tableData);    //NO I18N
            //get Total records Count//NO I18N
            int size = 0;
            // The count query yields one count row per domain in the union, and these are added
            // up, so 40 and 25 give 65.
            Query countQuery=getComputerQuery(domainList,columns,true,requestObj);
            dataSet = relationalAPI.executeQuery(countQuery, connection);
            while(dataSet.next())
            {
                size=size+ (int)dataSet.getValue(1);
            }
            resultObj.put("TOTAL_COMP_COUNT",size);     //NO I18N
        }catch(Exception e){
           LOGGER.log(Level.SEVERE,"Exception Occurred:-",e);
        }finally{
            DBUtil.closeQuietly(connection, dataSet);
        }
        return resultObj;
    }

    /**
     * Returns OBJECT_GUID, NAME and OU_NAME for the domain's computers whose GUID is in guidsList,
     * each flagged IS_SELECTED; no match gives an empty array.
     */
    public static JSONArray getSelectedComputers(String domainName,String[] guidsList){
        JSONArray selectedComputers = new JSONArray();
        try{
            String tableName = DomainUtil.getDomainComputerTableName(domainName);
            Criteria crit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guidsList, QueryConstants.IN);
            DataObject dO = CommonUtil.getPersistence().get(tableName,crit);
            if(!dO.isEmpty()){
                Iterator it = dO.getRows(tableName);
                while(it.hasNext()){
                    JSONObject compProp =new JSONObject();    //NO I18N
                    Row row =(Row)it.next();
                    compProp.put("OBJECT_GUID", (String)row.get("OBJECT_GUID"));   //NO I18N
                    compProp.put("NAME", (String)row.get("NAME"));    //NO I18N
                    compProp.put("OU_NAME", (String)row.get("OU_NAME"));    //NO I18N
                    compProp.put("IS_SELECTED", true);    //NO I18N
                    selectedComputers.put(compProp);
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception Occurred:-",e);
        }
        return selectedComputers;
    }
    
    /**
     * Turns SEARCH_CRITERIA, a string of column=value pairs separated by "||", into CONTAINS terms
     * ANDed together. An absent key makes optString return "", which yields null, meaning no
     * filter. StringTokenizer treats each "|" as a delimiter, so "NAME=pc||OU_NAME=hq" gives
     * NAME=pc and OU_NAME=hq. A pair without text after "=" throws before crit is set, so the
     * whole result is null, and a value containing a second "=" is cut at it.
     */
    protected static Criteria getCriteria(ArrayList column, String tableName,JSONObject requestObj) {
        Criteria crit = null;
        try{
        Criteria columnSearchCriteria = null;
        String searchString  = requestObj.optString("SEARCH_CRITERIA");
        String[] keys;
        if(searchString!=null && !searchString.equals("")){
                StringTokenizer st = new StringTokenizer(searchString, "||");
                while (st.hasMoreTokens()) {
                    String columnSearchStr = st.nextToken();
                    keys = columnSearchStr.split("=");
                    String searchValue = QueryUtil.mickeyCriteriaEscape(keys[1]);
                    if (columnSearchCriteria == null) {
                        columnSearchCriteria = new Criteria(Column.getColumn(tableName, keys[0]), searchValue, QueryConstants.CONTAINS, false);
                        
                    } else {
                        columnSearchCriteria = columnSearchCriteria.and(new Criteria(Column.getColumn(tableName, keys[0]), searchValue, QueryConstants.CONTAINS, false));
                    }
                }
                if (crit == null) {
                    crit = columnSearchCriteria;
                } else {
                    crit = crit.and(columnSearchCriteria);
                }
        }
        }catch(Exception ex)
        { LOGGER.log(Level.SEVERE,"Exception Occurred:-",ex); }
        return crit;
    }

    /**
     * Builds one SelectQuery per domain's computer table, each filtered by getCriteria, and unions
     * them in domainList order; one domain yields the plain SelectQuery, and an exception yields
     * null. With isCountQuery each select returns only COUNT(*), giving one count row per domain.
     * Otherwise each select takes OBJECT_GUID and then every descriptor column not yet selected,
     * with an ascending sort for those whose IS_SORT is "1".
     */
    public static Query getComputerQuery(List<Properties> domainList, ArrayList columns, Boolean isCountQuery, JSONObject requestObj) {
        Object o = null;
        try {
            Criteria c=null;
            Object o1 = null;
            SelectQuery prevQuery = null;            
            for (Properties domainProp : domainList) {
                String domainName =domainProp.get(DOMAIN_NAME).toString();
                String table =  DomainUtil.getDomainComputerTableName(domainName);
                Criteria colFilterCrit = getCriteria(columns,table,requestObj);
                SelectQuery sq = new SelectQueryImpl(new Table(table));
                sq.setCriteria(colFilterCrit);
                
                if(isCountQuery){
                   Column countColumn=new Column(null, "*");    //NO I18N
                   sq.addSelectColumn(countColumn.count());
                }else{
                sq.addSelectColumns(new ArrayList(Arrays.asList(Column.getColumn(table, "OBJECT_GUID"))));    //NO I18N
                    
                for (int index = 0; index < columns.size(); index++) {
                    HashMap mapDetails = (HashMap) columns.get(index);
                    // A column already in the select list is skipped together with its sort.
                    if (!sq.getSelectColumns().contains(Column.getColumn(table, (String) mapDetails.get("COLUMN_NAME")))) {
                        sq.addSelectColumn(Column.getColumn(table, (String) mapDetails.get("COLUMN_NAME")));
                        if(mapDetails.containsKey("IS_SORT") && "1".equals(((String)mapDetails.get("IS_SORT")))){
                           sq.addSortColumn(new SortColumn(table,((String)mapDetails.get("COLUMN_NAME")), true)); 
                        }
                    }
                }
            }
                if (o1 != null) {
                    o1 = ((UnionQuery) o1).union(sq, false);
                } else if (prevQuery != null) {                    
                    o1 = new UnionQueryImpl(prevQuery, sq, false);
                }
                prevQuery = sq;
            }
            o = (o1 != null) ? o1 : prevQuery;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred:-",e);
        }
        return (Query) o;
    }
    /**
     * Returns the lock for checkSum that all callers share, creating it on first use. Because
     * putIfAbsent keeps whichever lock was stored first, two threads that both pass the
     * containsKey check still receive the same lock from get.
     */
    public static Lock lockTransactionTable(String checkSum){
            if(!OPEN_OU_WRITE_LOCK_MAP.containsKey(checkSum)){
                Lock currentLock = new ReentrantLock();
                OPEN_OU_WRITE_LOCK_MAP.putIfAbsent(checkSum,currentLock);
            }
        return OPEN_OU_WRITE_LOCK_MAP.get(checkSum);
    }
    
    
    /**
     * This method performs deletion of open node transaction details 
     */
    public static void clearOpenNodeTransactionDetails(){
        LOGGER.log(Level.INFO,"clearOpenNodeTransactionDetails Started");
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl(SSP_OPEN_NODE_TRANSACTIONS_TABLE);
            Criteria excludeHashCriteria=new Criteria(Column.getColumn(SSP_OPEN_NODE_TRANSACTIONS_TABLE, TRANSACTION_HASH_CODE),OPEN_OU_WRITE_LOCK_MAP.keySet().toArray(),QueryConstants.NOT_IN);
            deleteQuery.setCriteria(excludeHashCriteria);
            DBUtil.getPersistence().delete(new DeleteQueryImpl(SSP_OPEN_NODE_TRANSACTIONS_TABLE));
        }catch(Exception e){
           // Only the message is logged; the exception is not passed to the logger.
           LOGGER.log(Level.SEVERE,"Exception occurred in clearOpenNodeTransactionDetails");
        }
        LOGGER.log(Level.INFO,"clearOpenNodeTransactionDetails Ended");
    }

    /**
     * Turns a DataSet of OU rows into nested node JSON under baseDN. Rows are re-ordered by
     * CANONICAL_NAME in a TreeMap, so "corp.local/A" is visited before "corp.local/A/B", whose key
     * it prefixes. A node whose DN is in openNodeDns is registered as a parent and receives its
     * children inline, while every other node gets children set to true. Each node is attached to
     * a registered parent, or to the top level if its PARENT_OU_DN equals baseDN; other rows are
     * left out. Rows with equal canonical names overwrite each other.
     */
    public static JSONArray getChildTree(String domainName, DataSet ouSet, String baseDN, HashSet<String> selectedOuList, Set<String> openNodeDns, boolean isSelectAllOUs) {
        JSONArray parentObj = new JSONArray();
        HashMap<String, JSONObject> parentOUObjectMapping = new HashMap<>();
        try {
            String defaultNamingContext = DomainHandler.getDefaultNamingContext(domainName);
            String domainDNSName = DomainHandler.getDomainDNSName(domainName);
            TreeMap<String, JSONObject> sortedOuTreeMap = new TreeMap<>();
            while (ouSet.next()) {
                String canonicalName = (String) ouSet.getValue("CANONICAL_NAME");
                JSONObject resultData = new JSONObject();
                resultData.put("DISTINGUISHED_NAME", ouSet.getValue("DISTINGUISHED_NAME"));
                resultData.put("OBJECT_GUID", ouSet.getValue("OBJECT_GUID"));
                resultData.put("PARENT_OU_DN", ouSet.getValue("PARENT_OU_DN"));
                resultData.put("NAME", ouSet.getValue("NAME"));
                sortedOuTreeMap.put(canonicalName, resultData);
            }
            for(String currentOu:sortedOuTreeMap.keySet()){
                JSONObject currentOuData = sortedOuTreeMap.get(currentOu);
                String currentOuDN = currentOuData.getString("DISTINGUISHED_NAME");
                String currentOuParentOuDN = currentOuData.getString("PARENT_OU_DN");
                String objectGuid = currentOuData.getString("OBJECT_GUID");
                String name = currentOuData.getString("NAME");
                boolean isCurrentOUOpened = openNodeDns.contains(currentOuDN);
                
                JSONObject childObj = new JSONObject();
                // The OU name is HTML-escaped before it becomes the node text.
                childObj.put("text", HtmlUtil.htmlEscape(name));
                childObj.put("OU_PATH", getOUPath(domainName, domainDNSName, defaultNamingContext, currentOuDN));
                childObj.put("id", objectGuid);
                childObj.put("data", currentOuDN);
                
                JSONObject stateObj = new JSONObject();
                stateObj.put("opened", false);
                // isSelectAllOUs marks every node selected, whatever the selection set holds.
                stateObj.put("selected", selectedOuList.contains(currentOuDN) || isSelectAllOUs);
                childObj.put("state", stateObj);
                
                if(!isCurrentOUOpened){
                    childObj.put("children", true);
                }
                
                // Lookups in the parent map use the exact DN string, while the baseDN test ignores
                // case.
                if (!parentOUObjectMapping.isEmpty() && parentOUObjectMapping.get(currentOuParentOuDN) != null) {
                    parentOUObjectMapping.get(currentOuParentOuDN).append("children", childObj);
                } else if (currentOuParentOuDN.equalsIgnoreCase(baseDN)) {
                    parentObj.put(childObj);
                }
                // The node is registered after being attached, so the same JSONObject is reachable
                // from its parent and from the map, and children appended to it later appear in
                // the returned tree.
                if(isCurrentOUOpened){
                    parentOUObjectMapping.put(currentOuDN, childObj);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred:-",e);
        }
        return parentObj;
    }

    
    /**
     * Builds the expanded part of the tree below the domain root with one query. The open-node DNs
     * for the selection, plus the root, are hashed with SHA-512 over the set's toString. The
     * SSPOpenNodeTransactions row with that hash gives a transaction id whose SSPOpenNodeDetails
     * rows list those DNs, and that row is inserted under the per-checksum lock if missing. OUs
     * are then fetched by joining their PARENT_OU_DN to the stored DNs, which returns the children
     * of every open node at once.
     */
    public static JSONArray getChildTree(String domainName, HashSet<String> selectedOuList, String rootDomainDn, boolean isSelectAllOUs) throws Exception {
           
        JSONArray parentObj = new JSONArray();
        HashSet<String> openNodes = DirectorySearchHandler.getOpenNodes(selectedOuList);
        openNodes.add(rootDomainDn);
        String checkSum = DigestUtils.sha512Hex(openNodes.toString());
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(SSP_OPEN_NODE_TRANSACTIONS_TABLE));
        Criteria checksumCriteria = new Criteria(Column.getColumn(SSP_OPEN_NODE_TRANSACTIONS_TABLE, TRANSACTION_HASH_CODE), checkSum, QueryConstants.EQUAL);
        selectQuery.setCriteria(checksumCriteria);
        selectQuery.addSelectColumn(Column.getColumn(SSP_OPEN_NODE_TRANSACTIONS_TABLE,TRANSACTION_UNIQUE_ID));
        DataObject openNodeTransactionObj = DBUtil.getCachedPersistence().get(selectQuery);
        Long transactionId;
        if (openNodeTransactionObj.isEmpty()) {
            ReentrantLock lock = (ReentrantLock) lockTransactionTable(checkSum);
            try{
                lock.lock();
                openNodeTransactionObj = DBUtil.getCachedPersistence().get(selectQuery);
                // The lookup is repeated after locking, so a thread that waited while another
                // thread inserted the same set reads that row instead of adding a second copy.
                if(openNodeTransactionObj.isEmpty()){
                    DataObject newTransactionObj = new WritableDataObject();
                    Row transactionHashRow = new Row(SSP_OPEN_NODE_TRANSACTIONS_TABLE);
                    transactionHashRow.set(TRANSACTION_HASH_CODE,checkSum);                    
                    newTransactionObj.addRow(transactionHashRow);
                    // Each detail row carries the same UniqueValueHolder as the transaction row,
                    // and its value is read only after the add has stored the rows.
                    UniqueValueHolder transactionUniqueId = ((UniqueValueHolder)transactionHashRow.get(TRANSACTION_UNIQUE_ID));
                    for(String ouDn:openNodes){
                        Row row = new Row(SSP_OPEN_NODE_DETAILS_TABLE);
                        row.set(OU_DN,ouDn);
                        row.set(TRANSACTION_UNIQUE_ID,transactionUniqueId);
                        newTransactionObj.addRow(row);
                    }
                    CommonUtil.getPersistence().add(newTransactionObj);
                    transactionId = (Long) transactionUniqueId.getValue();
                }else{
                    transactionId = (Long) openNodeTransactionObj.getFirstRow(SSP_OPEN_NODE_TRANSACTIONS_TABLE).get(TRANSACTION_UNIQUE_ID);
                }
            }finally{
                // The lock is released and its map entry removed whether or not the insert
                // succeeded; a later caller for the same checksum then finds the stored row or
                // creates a new lock.
                if (lock.isLocked()) {
                        lock.unlock();
                    }
                    OPEN_OU_WRITE_LOCK_MAP.remove(checkSum);
            }
        }else{
            transactionId = (Long) openNodeTransactionObj.getFirstRow(SSP_OPEN_NODE_TRANSACTIONS_TABLE).get(TRANSACTION_UNIQUE_ID);
        }
        
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection conn = relationalAPI.getConnection();
        DataSet ouSet = null;
        try {
            Criteria transactionIdCriteria = new Criteria(Column.getColumn(SSP_OPEN_NODE_DETAILS_TABLE, TRANSACTION_UNIQUE_ID), transactionId, QueryConstants.EQUAL);
            SelectQuery query = getChildSelectQuery(domainName, transactionIdCriteria);
            // Matches ADSMOUDetails.PARENT_OU_DN against SSPOpenNodeDetails.OU_DN; together with
            // the transaction-id criterion, this selects only the children of this set's open
            // nodes.
            Join join = new Join(Table.getTable(ADSM_OU_DETAILS_TABLE),Table.getTable(SSP_OPEN_NODE_DETAILS_TABLE), new String[]{"PARENT_OU_DN"}, new String[]{OU_DN}, 2);
            query.addJoin(join);
            ouSet = relationalAPI.executeQuery(query, conn);
            openNodes.remove(rootDomainDn);
            parentObj = getChildTree(domainName, ouSet, rootDomainDn, selectedOuList, openNodes, isSelectAllOUs);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred:-",e);
        } finally {
            CommonUtil.closeResources(ouSet, conn);
        }
        return parentObj;
    }
    
    /**
     * Base query for tree rows: OUs of domainName that match the extra criterion. It selects the
     * columns getChildTree reads plus DOMAIN_NAME and sorts by canonical name, then creation time,
     * then change time.
     */
    private static SelectQuery getChildSelectQuery(String domainName, Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(ADSM_OU_DETAILS_TABLE));
        Criteria ouCriteria = new Criteria(Column.getColumn(ADSM_OU_DETAILS_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL);
        ouCriteria = ouCriteria.and(criteria);
        query.setCriteria(ouCriteria);
        query.addSelectColumn(new Column(ADSM_OU_DETAILS_TABLE, "OBJECT_GUID"));
        query.addSelectColumn(new Column(ADSM_OU_DETAILS_TABLE, "DISTINGUISHED_NAME"));
        query.addSelectColumn(new Column(ADSM_OU_DETAILS_TABLE, "NAME"));
        query.addSelectColumn(new Column(ADSM_OU_DETAILS_TABLE, DOMAIN_NAME));
        query.addSelectColumn(new Column(ADSM_OU_DETAILS_TABLE, "PARENT_OU_DN"));
        query.addSelectColumn(new Column(ADSM_OU_DETAILS_TABLE, "CANONICAL_NAME"));
        List<SortColumn> sortColumnList = new ArrayList<>();
        SortColumn canonicalNameSort = new SortColumn(new Column(ADSM_OU_DETAILS_TABLE, "CANONICAL_NAME"), true,false);
        SortColumn ouCreationTimeSort = new SortColumn(new Column(ADSM_OU_DETAILS_TABLE, "WHEN_CREATED"), true);
        SortColumn ouModifiedTimeSort = new SortColumn(new Column(ADSM_OU_DETAILS_TABLE, "WHEN_CHANGED"), true);

        sortColumnList.add(canonicalNameSort);
        sortColumnList.add(ouCreationTimeSort);
        sortColumnList.add(ouModifiedTimeSort);

        query.addSortColumns(sortColumnList);
        return query;
    }

    /**
     * Returns DISTINGUISHED_NAME, OU_NAME (taken from NAME) and OBJECT_GUID for the domain's OUs
     * whose DN exactly equals an entry of ouList, sorted by NAME. The DN terms are ORed, and the
     * group is ANDed with the domain filter. Properties rejects null values, so a row with a null
     * in one of these columns ends the loop, a stack trace is printed, and the list built so far
     * is returned.
     */
    public static ArrayList getOUProps(String domainName, ArrayList ouList) {
        ArrayList ouProps = new ArrayList();
        try {
            Criteria crit = null;
            for (int i = 0; i < ouList.size(); i++) {
                if (crit == null) {
                    crit = new Criteria(Column.getColumn(ADSM_OU_DETAILS_TABLE, "DISTINGUISHED_NAME"), ouList.get(i), QueryConstants.EQUAL);
                } else {
                    crit = crit.or(new Criteria(Column.getColumn(ADSM_OU_DETAILS_TABLE, "DISTINGUISHED_NAME"), ouList.get(i), QueryConstants.EQUAL));
                }
            }
            Criteria c = new Criteria(Column.getColumn(ADSM_OU_DETAILS_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL);
            c = c.and(crit);
            SelectQuery query = new SelectQueryImpl(new Table(ADSM_OU_DETAILS_TABLE));
            query.addSelectColumn(Column.getColumn(ADSM_OU_DETAILS_TABLE, "*"));
            query.setCriteria(c);
            query.addSortColumn(new SortColumn(Column.getColumn(ADSM_OU_DETAILS_TABLE, "NAME"), true)); //NO I18N
            // This lookup uses the com.adventnet.sym.adsm CommonUtil rather than the same-package
            // CommonUtil used by the other methods here.
            DataObject ouObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(query);
            Iterator ouIterations = ouObj.getRows(ADSM_OU_DETAILS_TABLE);
            while (ouIterations.hasNext()) {
                Properties ouProp = new Properties();
                Row ou = (Row) ouIterations.next();
                ouProp.put("DISTINGUISHED_NAME", ou.get("DISTINGUISHED_NAME"));//NO I18N
                ouProp.put("OU_NAME", ou.get("NAME"));//NO I18N
                ouProp.put("OBJECT_GUID", ou.get("OBJECT_GUID"));
                ouProps.add(ouProp);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ouProps;
    }

    /**
     * Formats an OU as "name [dns/parent/.../parent]". For "OU=Sales,OU=East,DC=corp,DC=local",
     * context "DC=corp,DC=local" and DNS name "corp.local", cutting the context and its comma
     * leaves "OU=Sales,OU=East". LdapName lists RDNs from the right, so "/East" is appended and
     * the last RDN, "Sales", goes in front, giving "Sales [corp.local/East]". A DN equal to the
     * naming context, ignoring case, yields domainName.
     */
    public static String getOUPath(String domainName,String domainDnsName, String defaultNamingContext, String distinguishedName) {
        StringBuilder location = new StringBuilder(domainDnsName);
        try {
            if(distinguishedName.equalsIgnoreCase(defaultNamingContext)){
                return domainName;
            }
            // A DN shorter than the naming context makes substring throw, and the catch then
            // returns only the DNS name.
            String ouDNString = distinguishedName.substring(0,distinguishedName.length()-defaultNamingContext.length()-1);
            LdapName name = new LdapName(ouDNString);
            List<Rdn> rdns = name.getRdns();
            for (int i = 0; i < rdns.size() - 1; i++) {
                Rdn rdn = rdns.get(i);
                location.append("/");//NO I18N
                location.append(rdn.getValue());
            }
            String ouName = (String) rdns.get(rdns.size() - 1).getValue();
            // An empty last RDN value leaves the path without the name prefix and brackets.
            if (ouName != null && !ouName.equals("")) {
                location.insert(0, " [");
                location.insert(0, ouName);
                location.append("]");//NO I18N
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,"Invalid OU Name",e);
        }
        return location.toString();
    }
    
    /**
     * Builds an OR of one term per OU. With inheritChildOUs, DN_STRING must end with the escaped
     * OU DN, so a DN_STRING under that OU at any depth matches. Otherwise OU_NAME must equal the
     * OU's canonical name. An empty ouList returns null.
     */
    public static Criteria getOUCriteria(String tableName, JSONArray ouList, boolean inheritChildOUs) {
        Criteria crit = null;
        try {
            String matchColumn = inheritChildOUs ? "DN_STRING" : "OU_NAME";//NO I18N
            int queryConst = inheritChildOUs ? QueryConstants.ENDS_WITH : QueryConstants.EQUAL;
            for(int i=0;i<ouList.length();i++) {
                String ou = (String) ouList.get(i);
                ou = inheritChildOUs ? QueryUtil.mickeyCriteriaEscape(ou) : StringUtil.getCanonicalName(ou);
                if (crit != null) {
                    crit = crit.or(new Criteria(Column.getColumn(tableName, matchColumn), ou, queryConst));
                } else {
                    crit = new Criteria(Column.getColumn(tableName, matchColumn), ou, queryConst);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception occurred in getOUCriteria",e);
        }
        return crit;
    }

    

}
