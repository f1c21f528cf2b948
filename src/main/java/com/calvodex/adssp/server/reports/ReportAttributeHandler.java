/*
 * Serves report column metadata from the ADSM attribute, view and total-report tables, and manages
 * custom attributes from creation to removal. A single lazily created instance holds three
 * Hashtable caches: tables per report, attributes per table and report, and view attribute ids per
 * report. They are filled on first lookup and emptied together by resetAttributes. A domain and OU
 * list guarded by syncObj is used to build OU paths. A custom attribute is created by
 * insertCustomValues (ids, attribute row, new column, action row, report links), whose returned
 * ATTRIB_ID addCustomFields records with the field, directory attribute and login attribute;
 * updateCustomAttributes and deleteCustomFields keep those same places in step.
 */
package com.calvodex.adssp.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.JSONUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAttributeHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppAttributeInterface;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single instance is created lazily by getInstance. Instance methods share the caches and the
 * domain list, while the static helpers query or format without touching that state.
 */
public class ReportAttributeHandler
{

    /**
     * Maps a report id, with the lower-cased object class appended when one is given, to the
     * distinct TABLE_NAME list read by getTableNames; resetAttributes replaces the whole map.
     */
    private Hashtable reportTableNameMap=null;
    /**
     * Maps keys of the form "tableName-reportId", plus the lower-cased object class, to the
     * attribute detail lists built by getAttributes.
     */
    private Hashtable tableNameAttributesMap=null;
    /**
     * Maps a report id, plus the object class when given, to ATTRIB_IDs in PRIORITY_ID order from
     * getViewAttributes; saveCustomizeColumns removes the plain report-id key after a layout
     * change.
     */
    private Hashtable reportIdVsViewAttributesMap=null;
    /**
     * Domains with their OU lists, loaded once by getOUName under syncObj and set back to null by
     * resetValues so the next call reloads them.
     */
    private JSONArray domainList=null;
    /**
     * Lock for domainList only; the three caches are Hashtables and are not guarded by it.
     */
    private Object syncObj=null;

    /**
     * Attribute keys are upper-case, so any lookup must use the same case.
     */
    public static Set<String> dateTypeLDAPAttrSet = new HashSet<>(Arrays.asList("WHEN_CREATED", "WHEN_CHANGED", "LAST_LOGON_TIME", "LAST_LOGON_TIMESTAMP", "LAST_LOGOFF_TIME", "BAD_PASSWORD_TIME", "ACCOUNT_EXPIRY_DATE", "ACCOUNT_LOCK_ON_TIME","CHANGED_ON", "CREATED_ON", "CREATION_TIME", "MODIFIED_TIME", "LOCK_OUT_TIME", "PASSWORD_LAST_SET", "MESSAGE_SIZE"));
    /**
     * Parallel to dataValue: the type name at index i maps to the DATA_HANDLER_TYPE at the same
     * index. For example, BOOLEAN at index 3 gives 6, matching BOOLEAN_DATA_HANDLER, and both
     * BIGINT and DATETIME give 10.
     */
    private String[] dataHandler={"CHAR","INTEGER","BIGINT","BOOLEAN","DATETIME"};
    /**
     * Parallel to tableArray: updateTotalTable looks up the index of a custom details table and
     * takes the base table at that index. For example, ADSMGroupCustomDetails at index 2 gives
     * ADSMGroupGeneralDetails, whose reports then receive the new attribute.
     */
    private static String[] baseTableArray={"ADSMUserGeneralDetails","*************","ADSMGroupGeneralDetails","ADSMComputerGeneralDetails","ADSMMRGeneralDetails","ADSMPwdPolicyDetails"};
    /**
     * Must keep the same length and order as dataHandler, because both type loops index this array
     * with the dataHandler index.
     */
    private Long[] dataValue={3L, 7L, 10L, 6L, 10L};
    /**
     * isAttributeModifiable lower-cases the name before checking this list, so its entries must
     * stay lower-case.
     */
    private static String[] nonModifiableAttribs = {"samaccountname", "samaccounttype", "useraccountcontrol", "cn", "instancetype", "objectcategory", "objectclass", "objectsid", "objectguid", "useraccountcontrol", "memberof", "password", "pwdlastset"};
    /**
     * Indexed by category id minus one: category 1 is ADSMUserCustomDetails, category 2 is
     * ADSMPasswordCustomDetails, and so on. getAttribId assigns id ranges using a different table
     * order.
     */
    private String[] tableArray={"ADSMUserCustomDetails", "ADSMPasswordCustomDetails" , "ADSMGroupCustomDetails" ,"ADSMComputerCustomDetails", "ADSMExchangeCustomDetails", "ADSMPolicyCustomDetails"};
	public static ArrayList<String> nonModifiableAttribList = new ArrayList<String>(Arrays.asList(nonModifiableAttribs));
    public static final Long BOOLEAN_DATA_HANDLER = 6L;
    /**
     * ATTRIB_IDs whose filter option getViewColumn switches off for local-user domains, except in
     * reports 130 and 134.
     */
    public static final ArrayList<Integer> LOCAL_USER_HIDE_FILTER_COLUMN = new ArrayList<Integer>(Arrays.asList(2205, 2305, 2704, 3507, 2702));
    /**
     * ATTRIB_IDs whose filter option getViewColumn switches off for domains that isADSSPDomain
     * accepts.
     */
    public static final ArrayList<Integer> ADSSP_USER_HIDE_FILTER_COLUMN = new ArrayList<Integer>(Arrays.asList(2205, 2303, 2305, 2702, 2704));

    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile ReportAttributeHandler handler=null;
    private static Logger logger = Logger.getLogger(ReportAttributeHandler.class.getName());
    /**
     * Custom columns of these types get a maximum length of 1000 instead of 250. Callers check the
     * type name before alterCustomTable converts CHAR to NCHAR.
     */
    private static final ArrayList<String> MAX_SIZE_SUPPORTED_DATA_TYPES = new ArrayList<String>(Arrays.asList("CHAR", "NCHAR", "SCHAR", "BLOB", "SBLOB"));

    /**
     * Private, so getInstance is the way to obtain the object; it starts with empty caches and no
     * domain list.
     */
    private ReportAttributeHandler()
    {
        reportTableNameMap=new Hashtable();
        tableNameAttributesMap=new Hashtable();
        reportIdVsViewAttributesMap=new Hashtable();
        syncObj=new Object();
    }

    public static ReportAttributeHandler getInstance()
    {
        // The outer check skips locking once the instance exists. The inner check, made under the
        // class lock, stops two threads that both saw null from each creating an instance.
        if(handler==null)
        {
            synchronized(ReportAttributeHandler.class)
            {
                if(handler==null)
                {
                    handler=new ReportAttributeHandler();
                }
            }
        }
        return handler;
    }

    /**
     * Maps each custom field's LDAP name, lower-cased, to its DATA_TYPE. Any failure, such as a
     * null value that Hashtable rejects, is printed, and the map built up to that point is
     * returned.
     */
    public static Hashtable getCustomAttributesDataType()
    {
        Hashtable<String, String> customTypes = new Hashtable<String, String>();
        try
        {
            DataObject obj = CommonUtil.getPersistence().get("ADSMCustomFields", (Criteria) null);
            Iterator iterator=obj.getRows("ADSMCustomFields");
            while(iterator.hasNext())
            {
                Row r = (Row) iterator.next();
                customTypes.put(((String)r.get("LDAP_NAME")).toLowerCase(), (String) r.get("DATA_TYPE"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return customTypes;
    }

    /**
     * Formats a stored date value for display, using the request's locale and the session user's
     * format. Examples: accountExpires with "0" gives the never-expires text; pwdLastSet with "0"
     * gives "0"; a value such as "abc" makes parseLong throw, and the method returns null.
     */
    public static String getCustomAttribDate(String ldapName, String value, HttpServletRequest request,ADSSPResourceBundle rb)
    {
        String dateTime=null;
        try
        {
        	// A null bundle falls back to the default bundle from ResourceBundleMgr, which
        	// supplies the never-expires text and formatting resources.
        	if(rb == null) 
        	{
        		rb=ResourceBundleMgr.getInstance().getBundle();
            }
            // The value must be a decimal long; null or non-numeric text throws
            // NumberFormatException, which the catch turns into a null result.
            Long timeInMillis=Long.parseLong(value);
            // For accountExpires, both zero and values at or above this threshold mean no expiry,
            // so they are shown as text instead of being converted to a date.
            if((ldapName.equalsIgnoreCase("accountExpires")) &&(timeInMillis == 0L || timeInMillis >= 5223372036854775807L))
            {
                dateTime = rb.getString("adssp.reports.adreport.status.never_expires");
            }
            else if(timeInMillis!=0)
            {
            	if(request!=null)
            	{
	            	Locale locale =  ResourceBundleMgr.getInstance().getClientLocale(request);

	            	HttpSession session=request.getSession();
					Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
					// Without a login id in the session, the format stored for login id 1 is used.
					if(loginId == null)
					{
						loginId = 1L;
					}
					dateTime=TimeZoneUtil.getTimeInCustomFormat(com.calvodex.adssp.server.util.CommonUtil.getSystemTimeFromFileTime(timeInMillis),loginId,locale);		
            	}
            	else
            	{
                    // With no request there is no locale or session, so the format for login id 1
                    // and the given bundle are used.
                    JSONObject dateFormatMap=TimeZoneUtil.getCustomDateFormat(1L);
                    dateTime=TimeZoneUtil.getTimeInCustomFormat(com.calvodex.adssp.server.util.CommonUtil.getSystemTimeFromFileTime(timeInMillis),dateFormatMap,rb);
            	}
            }
            else
            {
                // Zero for any other attribute is returned as the literal "0" rather than as a
                // date.
                dateTime="0";
            }
        }
        catch (Exception e)
        {
            dateTime=null;
        }
        return dateTime;
    }

    /**
     * Shorthand for no object-class restriction, an empty domain name and the non-export column
     * set.
     */
    public ArrayList getViewColumn(Integer reportId)
    {
        return getViewColumn(reportId,null,"",false);
    }
    
    /**
     * Same as the four-argument form with no object-class restriction.
     */
    public ArrayList getViewColumn(Integer reportId,String domainName,boolean isExport)
    {
    	return getViewColumn(reportId,null,domainName,isExport);
    }

    /**
     * Loads the columns a report shows, in PRIORITY_ID order, as one Properties per attribute. The
     * keys are named after the selected columns, with COLUMN_TYPE holding DATA_HANDLER_TYPE. The
     * domain type decides which attributes report 401 shows and which columns may be filtered.
     * Errors are logged, and the rows read before the failure are returned.
     */
    public ArrayList getViewColumn(Integer reportId,String objectClass,String domainName,boolean isExport)
    {
        ArrayList viewList=new ArrayList();

        Connection connection = null;
		DataSet dataSet = null;

        try
        {
            Table baseTable = Table.getTable("ADSMAttributeDetails");
            Table joinTable = Table.getTable("ADSMViewReports");

            SelectQueryImpl sq = new SelectQueryImpl(baseTable);
            // The join to ADSMViewReports on ATTRIB_ID limits the rows to attributes configured
            // for the report.
            sq.addJoin(new Join(baseTable, joinTable, new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));

            Criteria criteria = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);
            // Report 401 is narrowed by ATTRIB_ID. For a non-empty local-user domain the criterion
            // uses the five-id list; otherwise it uses the three-id list with a different
            // comparator.
            if(reportId.intValue() == 401) 
            {
            	if(com.calvodex.adssp.server.util.CommonUtil.isLocalUserDomain(domainName) && !StringUtil.isEmpty(domainName))
            	{
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSMViewReports","ATTRIB_ID"),new String[]{"3908","3909","3910","3905","3906"},8));
            	}
            	else 
            	{
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSMViewReports","ATTRIB_ID"),new String[]{"3908","3909","3910"},9));
            	}
            }
            // Adds the object class's ATTRIB_ID range when objectClass is given; a null
            // objectClass adds nothing.
            Criteria objCrit=getObjectClassCriteria(objectClass);
            if(objCrit!=null)
            {
                criteria=criteria.and(objCrit);
            }
            // For export, a criterion on IS_EXPORT_AVAILABLE is added, so the exported column set
            // can differ from the one shown on screen.
            if(isExport)
            {
            	criteria=criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "IS_EXPORT_AVAILABLE"),false,1));
            }
            sq.setCriteria(criteria);

            SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), true);
            sq.addSortColumn(sortcolumn);

            // The order of the select columns fixes the DataSet positions read below: 1 is
            // ATTRIB_ID and 11 is DATA_HANDLER_TYPE. Adding or reordering a column means
            // renumbering every getValue call.
            Column column = Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID");
            sq.addSelectColumn(column);
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "SHOW_SEARCH"));
            sq.addSelectColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "IS_SORTABLE"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "IS_FILTER_COLUMN"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "DATA_HANDLER_TYPE"));

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next())
            {
                Properties prop = new Properties();
                // Kept as an int, which is boxed to Integer for the contains checks against the
                // Integer hide lists.
                int attributeId = (Integer) dataSet.getValue(1);
                prop.put("ATTRIB_ID", attributeId);
                prop.put("ATTRIB_DISP_NAME", (String) dataSet.getValue(2));
                prop.put("ATTRIB_LDAP_NAME", dataSet.getValue(3));
                prop.put("RELATIONAL_TYPE", dataSet.getValue(4));
                prop.put("TABLE_NAME",dataSet.getValue(5));
                prop.put("ATTRIB_COLUMN_NAME",dataSet.getValue(6));
                String showSearch=(String)dataSet.getValue(7);
                // SHOW_SEARCH is stored as text. Anything other than "true", ignoring case,
                // becomes false, and so does null.
                prop.put("SHOW_SEARCH",Boolean.parseBoolean(showSearch));
                prop.put("PRIORITY_ID",dataSet.getValue(8));
                prop.put("IS_SORTABLE", dataSet.getAsBoolean(9));
                boolean filterColumn = dataSet.getAsBoolean(10);
                if(filterColumn)
                {
                	// Hide rules run only for filterable attributes. Example: attribute 2205 in
                	// report 401 for a local-user domain becomes non-filterable. In report 130 the
                	// local-user list is skipped and the ADSSP domain check is tried instead.
                	if(com.calvodex.adssp.server.util.CommonUtil.isLocalUserDomain(domainName) && 130 != reportId.intValue() && 134 != reportId.intValue())
                	{
                		filterColumn = !LOCAL_USER_HIDE_FILTER_COLUMN.contains(attributeId);
                	}
                	else if(com.calvodex.adssp.server.util.CommonUtil.isADSSPDomain(domainName))
					{
                		filterColumn = !ADSSP_USER_HIDE_FILTER_COLUMN.contains(attributeId);
					}
                }
                prop.put("IS_FILTER_COLUMN",filterColumn);
                prop.put("COLUMN_TYPE", (Long) dataSet.getValue(11));
                viewList.add(prop);
            }
        }
        catch(Exception e)
        {
        	logger.log(Level.SEVERE, " Exception in getViewColumn", e);
        }
		finally
		{
			// DBUtil.closeQuietly releases the connection and data set on both the success and
			// failure paths.
			DBUtil.closeQuietly(connection, dataSet);
		}

        return viewList;
    }
    
    /**
     * Lists every attribute linked to the report in ADSMTotalReports, not only the shown ones,
     * sorted by ATTRIB_ID. The property keys match getViewColumn, except that there is no
     * PRIORITY_ID and IS_FILTER_COLUMN is taken as stored, without the domain hide lists.
     */
    public ArrayList getAllAvailableColumnListForReport(Integer reportId, String domainName)
    {
        ArrayList allColumnsList = new ArrayList();

        Connection connection = null;
		DataSet dataSet = null;

        try
        {
        	Table baseTable = Table.getTable("ADSMAttributeDetails");
        	Table joinTable = Table.getTable("ADSMTotalReports");

        	SelectQueryImpl sq = new SelectQueryImpl(baseTable);
        	sq.addJoin(new Join(baseTable, joinTable, new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));

            Criteria criteria = new Criteria(Column.getColumn("ADSMTotalReports", "REPORT_ID"), reportId, 0);
        	sq.setCriteria(criteria);

        	SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMTotalReports", "ATTRIB_ID"), true);
        	sq.addSortColumn(sortcolumn);

        	// Selection order matches the getValue positions 1 to 10 in the loop below, so the two
        	// must change together.
        	sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
        	sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
        	sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
        	sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));
        	sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
        	sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
        	sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "SHOW_SEARCH"));
        	sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "IS_SORTABLE"));
        	sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "IS_FILTER_COLUMN"));
        	sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "DATA_HANDLER_TYPE"));

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next())
            {
                Properties prop = new Properties();
                prop.put("ATTRIB_ID", dataSet.getValue(1));
                prop.put("ATTRIB_DISP_NAME", (String) dataSet.getValue(2));
                prop.put("ATTRIB_LDAP_NAME", dataSet.getValue(3));
                prop.put("RELATIONAL_TYPE", dataSet.getValue(4));
                prop.put("TABLE_NAME",dataSet.getValue(5));
                prop.put("ATTRIB_COLUMN_NAME",dataSet.getValue(6));
                String showSearch=(String)dataSet.getValue(7);
                prop.put("SHOW_SEARCH",Boolean.parseBoolean(showSearch));
                prop.put("IS_SORTABLE", dataSet.getAsBoolean(8));
                prop.put("IS_FILTER_COLUMN", dataSet.getAsBoolean(9));
                prop.put("COLUMN_TYPE", (Long) dataSet.getValue(10));
                allColumnsList.add(prop);
            }
        }
        catch(Exception e)
        {
        	logger.log(Level.SEVERE, "Exception in getAllAvailableColumnListForReport ", e);
        }
		finally
		{
			DBUtil.closeQuietly(connection, dataSet);
		}

        return allColumnsList;
    }


    /*get the criteria for object class*/
    public Criteria getObjectClassCriteria(String objectClass)
    {
        // Returns null for a null objectClass so that callers can skip the extra clause. The range
        // uses the object class's start and end ATTRIB_ID from SearchProfileHandler. If the lookup
        // throws, or returns null and the dereference throws, the exception is printed and null is
        // returned, which drops the object-class restriction instead of failing the query.
        Criteria crit=null;
        try
        {
            if(objectClass!=null)
            {
                ObjectClass objClass = SearchProfileHandler.getInstance().getObjectClass(objectClass);
                Integer startRange=objClass.getStartRange();
                Integer endRange=objClass.getEndRange();
                crit=new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), startRange, 4);
                crit=crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), endRange, 6));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return crit;
    }

	public ArrayList getTableNames(Integer reportId)
	{
        return getTableNames(reportId,null);
	}
    
	/* return the table name list for the given report id */
	public ArrayList getTableNames(Integer reportId, String objectClass)
	{
		// The cache key is the report id with the lower-cased object class appended, so report 101
		// with "User" gives "101user", cached apart from plain "101". The cached list itself is
		// returned, so a caller that changes it also changes the cache.
		String key=reportId.toString();
		if(objectClass !=null)
		{
            objectClass=objectClass.toLowerCase();
            key=key+objectClass;
        }
        ArrayList reportTableList = (ArrayList) reportTableNameMap.get(key);

		if(reportTableList == null)
		{
			reportTableList = new ArrayList();

			try
			{
				/* get table list for the given report id from database */
				String q = "select distinct(TABLE_NAME) from ADSMAttributeDetails inner join ADSMTotalReports on ADSMAttributeDetails.ATTRIB_ID = ADSMTotalReports.ATTRIB_ID where ADSMTotalReports.REPORT_ID = "+reportId.toString();

                // Appends the object class's start and end ATTRIB_ID bounds, both inclusive, as
                // getObjectClassCriteria does through criteria.
                if(objectClass !=null )
                {
                    ObjectClass objClass = SearchProfileHandler.getInstance().getObjectClass(objectClass);
                    Integer startRange=objClass.getStartRange();
                    Integer endRange=objClass.getEndRange();
                    q+=" and ADSMAttributeDetails.ATTRIB_ID"+" >= "+startRange+" and ADSMAttributeDetails.ATTRIB_ID"+" <= "+endRange;
                }

				Connection connection = null;
				Statement stmt = null;
				ResultSet rs = null;
				try
				{
					RelationalAPI relationalAPI = RelationalAPI.getInstance();
					connection = relationalAPI.getConnection();

					// The query runs as plain SQL text through a JDBC Statement; the first result
					// column holds TABLE_NAME.
					stmt = connection.createStatement();
					rs = stmt.executeQuery(q);

					while(rs.next() == true)
					{
						/* add the table name to the list */
						reportTableList.add(rs.getString(1));
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Errors while closing are printed and do not stop the list from being cached.
					try
					{
						if(stmt != null)
						{
							stmt.close();
						}

						if(rs != null)
						{
							rs.close();
						}

						if(connection != null)
						{
							connection.close();
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}

				// The list is stored even when the inner query failed and left it empty; it stays
				// until resetAttributes replaces the map.
				reportTableNameMap.put(key,reportTableList);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		return reportTableList;
	}


	public ArrayList getAttributes(String tableName, Integer reportId)
	{
		return getAttributes(tableName,reportId,null);
	}
    
    	/*this method will return the attributes related to the given table name and report id*/
	public ArrayList getAttributes(String tableName, Integer reportId, String objectClass)
	{
		// The cache key joins the table name and report id with a dash, then adds the lower-cased
		// object class, for example "ADSMUserGeneralDetails-101user". A null objectClass leaves
		// off the suffix and the range criterion.
		ArrayList attributeList = new ArrayList();
		try
		{
            String key=tableName+"-"+reportId;
            if(objectClass !=null)
            {
                objectClass=objectClass.toLowerCase();
                key=key+objectClass;
            }

			attributeList = (ArrayList)tableNameAttributesMap.get(key);
			if(attributeList == null)
			{
				attributeList = new ArrayList();
				Table table = Table.getTable("ADSMAttributeDetails");

				SelectQuery selectQuery = new SelectQueryImpl(table);
				Column column = Column.getColumn("ADSMAttributeDetails", "TABLE_NAME");
				Criteria criteria = new Criteria(column, tableName, 0);

				// This ADSMTotalReports criterion relies on the join added below; both are in
				// place before the query runs.
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMTotalReports","REPORT_ID"),reportId,0));

                Criteria objCrit=getObjectClassCriteria(objectClass);
                if(objCrit!=null)
                {
                    criteria=criteria.and(objCrit);
                }

				selectQuery.setCriteria(criteria);

				selectQuery.addJoin(new Join(table, Table.getTable("ADSMTotalReports"), new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));

				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DATA_TYPE"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "DATA_HANDLER_TYPE"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));

				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

				// With no matching rows, the new empty list is cached, so later calls return it
				// without querying until resetAttributes.
				if(!dataObject.isEmpty())
				{
					// DBUtil.getTableData builds the list from the rows using the named columns.
					attributeList = DBUtil.getTableData(dataObject,"ADSMAttributeDetails",new String[]{"ATTRIB_DISP_NAME","ATTRIB_COLUMN_NAME","DATA_HANDLER_TYPE","RELATIONAL_TYPE","ATTRIB_LDAP_NAME","ATTRIB_DATA_TYPE","ATTRIB_ID","TABLE_NAME"});
				}
				tableNameAttributesMap.put(key, attributeList);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return attributeList;
	}


	public ArrayList getViewAttributes(Integer reportId)
	{
        return getViewAttributes(reportId,null);
	}

	/*this method will return the view attribute ids of the given report id in priority order*/
	public ArrayList getViewAttributes(Integer reportId, String objectClass)
	{
	    // Returns the ATTRIB_IDs of the columns a report shows, sorted by PRIORITY_ID, with the
	    // cache key built as in getTableNames. The list is cached only after the query completes,
	    // so a failed load is retried on the next call.
	    String key=reportId.toString();
	    if(objectClass!=null)
        {
            objectClass=objectClass.toLowerCase();
            key=key+objectClass;
        }
        ArrayList viewList=(ArrayList)reportIdVsViewAttributesMap.get(key);

		if(viewList == null)
		{
			viewList = new ArrayList();

            Connection connection = null;
			try
			{
				Table baseTable = Table.getTable("ADSMAttributeDetails");
				Table joinTable = Table.getTable("ADSMViewReports");

				SelectQueryImpl sq = new SelectQueryImpl(baseTable);
				sq.addJoin(new Join(baseTable, joinTable, new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));

				Criteria criteria = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);
				Criteria objCrit=getObjectClassCriteria(objectClass);
				if(objCrit!=null)
				{
				    criteria=criteria.and(objCrit);
				}
				sq.setCriteria(criteria);

				Column column = Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID");
				sq.addSelectColumn(column);
				sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));

				SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), true);
				sq.addSortColumn(sortcolumn);

				RelationalAPI relAPI = RelationalAPI.getInstance();
				connection = relAPI.getConnection();
				DataSet dataSet = relAPI.executeQuery(sq, connection);

				while (dataSet.next())
				{
					// Only position 1, the ATTRIB_ID, is stored in the list.
					viewList.add(dataSet.getValue(1));
				}

				dataSet.close();

                reportIdVsViewAttributesMap.put(key,viewList);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
			    try
			    {
			        if(connection!=null)
			        {
			            connection.close();
			        }
			    }
			    catch(SQLException se)
			    {
			    	se.printStackTrace();
			    }
			}
		}
		return viewList;
	}

	//this will return the OU name of User for a given DistinguishedName
	public String getOUName(String domainName, String distinguishedName)
	{
		// Builds an object's OU path from its distinguished name. It matches each OU of the domain
		// whose DN is a proper suffix, puts outer OUs first and joins them with "/". Example: for
		// "cn=ann,ou=sales,ou=emea,dc=x,dc=y", emea's DN starts at index 16 and sales's at 7,
		// giving "emea/sales". Returns "" when no OU matches and null on any error.
		try
		{
			// Lower-casing both this DN and each OU DN makes the suffix test ignore case. A null
			// DN throws here and the method returns null.
			distinguishedName=distinguishedName.toLowerCase();

			String ret="";

			ArrayList indexList=new ArrayList();
			Hashtable indexVsOU=new Hashtable();

			synchronized(syncObj)
			{
				try
				{
					// The domain list is loaded with login id 1 the first time and reused until
					// resetValues. If loading fails, the exception is printed; the loop below then
					// throws on the null list and the method returns null.
					if(domainList==null)
					{
						JSONObject domains=DomainHandler.getDomainsAndOUs(1L, true);
						domainList=(JSONArray)domains.optJSONArray("domainList");
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				for (int domainIndex = 0; domainIndex < domainList.length(); domainIndex++)
				{
					JSONObject domainProp = (JSONObject)domainList.get(domainIndex);
					// Domain names are compared ignoring case, and every entry with that name is
					// scanned.
					if(((String)domainProp.get("DOMAIN_NAME")).equalsIgnoreCase(domainName))
					{
						JSONArray ouList=(JSONArray)domainProp.get("ouList");

						for(int j=0;j<ouList.length();j++)
						{
							JSONObject ouProp=(JSONObject)ouList.get(j);
							String dn=((String)ouProp.get("DISTINGUISHED_NAME")).toLowerCase();
							String ouName=(String)ouProp.get("OU_NAME");

							// The DN must end with the OU's DN and differ from it, so an OU's own
							// DN yields no path entry for itself.
							if(distinguishedName.endsWith(dn) && !distinguishedName.equalsIgnoreCase(dn))
							{
								Integer ind=new Integer(distinguishedName.indexOf(dn)); // finding the index of OU in distinguish name
								int insertedIndex=indexList.size();

								// Inserts before the first stored index that is smaller than the
								// new one, which keeps indexList in descending order. The largest
								// index is the OU nearest the domain root. An equal index is
								// placed after the existing one.
								for(int k=0;k<indexList.size();k++) //finding the actual index in which the OU index should be added
								{
									Integer index=(Integer)indexList.get(k);
									if(ind.intValue() > index.intValue())
									{
										insertedIndex=k;
										break;
									}
								}

								indexList.add(insertedIndex,ind); //adding OU index to an arrayList such that you are maintaining the descending order of indexes in indexList

								indexVsOU.put(ind,ouName); // for future reference, mapping index of OU with OU name
							}
						}
					}
				}
			}

			// Walking the descending indexes emits the outermost OU first, then each nested OU,
			// separated by "/".
			for(int i=0;i<indexList.size();i++)
			{
				if(ret.length()!=0)
				{
					ret+="/";
				}

				ret+=indexVsOU.get(indexList.get(i));
			}

			return ret;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Deletes ADSADSyncResults rows of object type "user" whose BASE_DN equals the domain's
	 * DISTINGUISHED_NAME taken from its general details. Errors are only printed.
	 */
	public static void updateADSyncObjAttrib(String domainName)
	{
		try
		{
			Hashtable domainGenHash=DomainUtil.getDomainGenDetails("NAME",domainName, new String[]{"DISTINGUISHED_NAME"});

			Criteria crit=new Criteria(Column.getColumn("ADSADSyncResults", "BASE_DN"),domainGenHash.get("DISTINGUISHED_NAME"), 0);
			crit=crit.and(new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), "user", 0));
			CommonUtil.getPersistence().delete(crit);

		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Lists each custom field row, sorted by DISPLAY_NAME, as a JSON object. Each object holds the
	 * field's columns plus the ACTION_ID of the action whose ACTION_NAME equals the field's
	 * DISPLAY_NAME. Fields read before a failure are kept.
	 */
	public JSONArray getFieldList() {
		JSONArray fieldList = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		SelectQuery query=null;
		Join join=null;
		try
		{
			String tableName = "ADSMCustomFields";
			Table baseTable=new Table("ADSMCustomFields");
			query = new SelectQueryImpl(baseTable);
			join=new Join(new Table("ADSMCustomFields"),new Table("ADMPActionDetails"),new String[]{"DISPLAY_NAME"},new String[]{"ACTION_NAME"},1);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			query.addSelectColumn(Column.getColumn("ADMPActionDetails", "ACTION_ID"));
			query.addSortColumn(new SortColumn((Column.getColumn(tableName, "DISPLAY_NAME")),true));
            RelationalAPI relationalAPI=RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
             dataSet = relationalAPI.executeQuery(query,connection);
			while (dataSet.next())
			{
				JSONObject prop = new JSONObject();
				prop.put("FIELD_ID",dataSet.getValue("FIELD_ID"));
				prop.put("LDAP_NAME", dataSet.getValue("LDAP_NAME"));
				prop.put("DISPLAY_NAME", dataSet.getValue("DISPLAY_NAME"));
				prop.put("DATA_TYPE",dataSet.getValue("DATA_TYPE"));
				prop.put("FOR_REPORTS",dataSet.getValue("FOR_REPORTS"));
				prop.put("ACTION_ID",dataSet.getValue("ACTION_ID"));
				fieldList.put(prop);
			}
			dataSet.close();

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally {
			try	{
				if(connection != null) {
					connection.close();
				}
			}
			catch(SQLException se)
			{
				se.printStackTrace();
			}
		}

		return fieldList;
    }

	/**
	 * Follows the same rules as getCustomAttribDate without a request and always uses the format
	 * for login id 1. Any failure, such as a non-numeric value, gives "0" instead of null.
	 */
	public static String getDefaultAdminCustomDate(String ldapName, String value, ADSSPResourceBundle rb)
	{
		try
		{
			if(rb == null)
			{
				rb=ResourceBundleMgr.getInstance().getBundle();
			}

			Long timeInMillis=Long.parseLong(value);
			if((ldapName.equalsIgnoreCase("accountExpires")) && (timeInMillis == 0 || timeInMillis >= 5223372036854775807L))	//NO I18N
			{
				return rb.getString("adssp.reports.adreport.status.never_expires");
			}
			else if(timeInMillis == 0)
			{
				return "0";
			}

			JSONObject dateFormatMap=TimeZoneUtil.getCustomDateFormat(1L);
			return TimeZoneUtil.getTimeInCustomFormat(com.calvodex.adssp.server.util.CommonUtil.getSystemTimeFromFileTime(timeInMillis),dateFormatMap,rb);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "0";
		}
		
	}


    /**
     * A variant that reads from a JSON request object. It also treats
     * msDS-UserPasswordExpiryTimeComputed like accountExpires. The object must carry
     * ADMP_SESSION_LOGIN_ID, because getLong throws when it is missing and the method then returns
     * null. LOCALE must hold a Locale object.
     */
    public static String getCustomAttribDate(String ldapName, String value, JSONObject requestObject, ADSSPResourceBundle rb)
    {
        String dateTime=null;
        try
        {
            if(rb == null) 
            {
            	rb=ResourceBundleMgr.getInstance().getBundle();
            }
            Long timeInMillis=Long.parseLong(value);
            if((ldapName.equalsIgnoreCase("accountExpires") || ldapName.equalsIgnoreCase("msDS-UserPasswordExpiryTimeComputed")) && (timeInMillis == 0 || timeInMillis >= 5223372036854775807L))
			{
				dateTime = rb.getString("adssp.reports.adreport.status.never_expires");
			}
            else if(timeInMillis!=0)
            {
                if(requestObject!=null)
            	{
	            	Locale locale = (Locale)requestObject.get("LOCALE");

					Long loginId=requestObject.getLong("ADMP_SESSION_LOGIN_ID");
					if(loginId == null)
					{
						loginId = 1L;
					}
					// With TIME_FORMAT, the user's time zone is kept but the pattern is replaced:
					// the zone is copied from the user's SimpleDateFormat onto a new one built
					// from the requested pattern. Asking for "yyyy-MM-dd" therefore gives that
					// layout in the user's zone.
					if(requestObject.has("TIME_FORMAT"))
					{
						JSONObject dateFormatMap=TimeZoneUtil.getCustomDateFormat(loginId,locale);
						SimpleDateFormat simpleDateFormat=(SimpleDateFormat) dateFormatMap.get("simpleDateFormat");
						TimeZone zone=simpleDateFormat.getTimeZone();

						simpleDateFormat=new SimpleDateFormat(requestObject.optString("TIME_FORMAT"));
						simpleDateFormat.setTimeZone(zone);

						dateFormatMap.put("simpleDateFormat",simpleDateFormat);

						dateTime=TimeZoneUtil.getTimeInCustomFormat(com.calvodex.adssp.server.util.CommonUtil.getSystemTimeFromFileTime(timeInMillis),dateFormatMap,rb);

					}
					else
					{
						dateTime=TimeZoneUtil.getTimeInCustomFormat(com.calvodex.adssp.server.util.CommonUtil.getSystemTimeFromFileTime(timeInMillis),loginId,locale);
					}
            	}
            	else
            	{
                    // As in the request-based overload, without a request object the format for
                    // login id 1 is used.
                    JSONObject dateFormatMap=TimeZoneUtil.getCustomDateFormat(1L);
                    dateTime=TimeZoneUtil.getTimeInCustomFormat(com.calvodex.adssp.server.util.CommonUtil.getSystemTimeFromFileTime(timeInMillis),dateFormatMap,rb);
            	}
            }
            else
            {
                dateTime="0";
            }
        }
        catch (Exception e)
        {
            dateTime=null;
        }
        return dateTime;
    }
	/**
	 * Checks the name against nonModifiableAttribList, ignoring case: "sAMAccountName" is not
	 * modifiable, "mail" is. A null name throws NullPointerException to the caller.
	 */
	public static Boolean isAttributeModifiable(String ldapName){

		return !nonModifiableAttribList.contains(ldapName.toLowerCase());
	}

	/**
	 * Clears only the cached domain list, under the same lock getOUName uses; the next getOUName
	 * call reloads it.
	 */
	public void resetValues()
	{
		synchronized (syncObj)
		{
			domainList=null;
		}
	}

	/**
	 * Swaps in three empty maps so later lookups query the database again; a list already handed
	 * out by the old maps is not affected.
	 */
	public void resetAttributes()
	{
		reportTableNameMap=new Hashtable();
		tableNameAttributesMap=new Hashtable();
		reportIdVsViewAttributesMap=new Hashtable();
	}

	/**
	 * Collects a custom field's LDAP_NAME, DISPLAY_NAME, DATA_TYPE and its own id as
	 * UPDATE_FIELD_ID. Then, for each ADSMCustomIds row, it sets ATTRIB_ID and marks that
	 * category's custom table name as true. An unknown field id gives an empty object.
	 */
	public JSONObject getFieldRow(Long fieldId){
        
		JSONObject fieldProps = new JSONObject();
		Criteria crit = new Criteria(Column.getColumn("ADSMCustomFields","FIELD_ID"), fieldId,0);
		Criteria criteria = new Criteria(Column.getColumn("ADSMCustomIds","FIELD_ID"), fieldId,0);
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMCustomFields", crit);
			if (!dataObj.isEmpty())
			{
				Row fieldRow = dataObj.getRow("ADSMCustomFields", crit);
				fieldProps.put("LDAP_NAME", fieldRow.get("LDAP_NAME"));
				fieldProps.put("DISPLAY_NAME", fieldRow.get("DISPLAY_NAME"));
				fieldProps.put("DATA_TYPE", fieldRow.get("DATA_TYPE"));
				fieldProps.put("UPDATE_FIELD_ID",fieldId);

				DataObject idObj = CommonUtil.getPersistence().get("ADSMCustomIds", criteria);
				Iterator iterator=idObj.getRows("ADSMCustomIds",criteria);
				while(iterator.hasNext())
				{
					Row r = (Row) iterator.next();
					Long categId =(Long) r.get("CATEGORY_ID");
					int attribId = (Integer)r.get("ATTRIB_ID");
					fieldProps.put("ATTRIB_ID", attribId);

					// Category ids start at 1, so category 1 maps to ADSMUserCustomDetails. An id
					// outside 1 to 6 throws, and the catch returns what was filled so far. With
					// several id rows, ATTRIB_ID ends as the last one read.
					String customTable = tableArray[(int)(categId-1)];
					fieldProps.put(customTable, true);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return fieldProps;
	}

    /**
     * True when any ADSMViewReports row uses the attribute, meaning some report shows it; false on
     * error.
     */
    public static boolean isAttrInViewReports(int attribId)
    {
		try
        {
			Criteria crit = new Criteria(Column.getColumn("ADSMViewReports", "ATTRIB_ID"), attribId, 0);
			DataObject obj = CommonUtil.getPersistence().get("ADSMViewReports", crit);
			return !obj.isEmpty();
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
		return false;
	}

    /**
     * Checks SSPSPSearchCriteria first and queries SSPSPDisplayColumn only when that finds
     * nothing; true if either table references the attribute.
     */
    public static boolean isAttrInEmpSearch(int attribId)
    {
	    try
	    {
			Criteria crit = new Criteria(Column.getColumn("SSPSPSearchCriteria", "ATTRIB_ID"), attribId, 0);
			DataObject obj = CommonUtil.getPersistence().get("SSPSPSearchCriteria", crit);
			if(obj.isEmpty())
            {
				crit = new Criteria(Column.getColumn("SSPSPDisplayColumn", "ATTRIB_ID"), attribId, 0);
				obj = CommonUtil.getPersistence().get("SSPSPDisplayColumn", crit);
			}
			return !obj.isEmpty();
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
		return false;
	}

    /**
     * The default fields mail, mobile and department return false without a lookup. Other names
     * are true when SSPPolicyLDAPCriteria has a row with exactly that name.
     */
    public static boolean isPolicyLDAPCriteria(String ldapName)
    {
	    try
	    {
	          if (ldapName.equalsIgnoreCase("mail") || ldapName.equalsIgnoreCase("mobile") || ldapName.equalsIgnoreCase("department"))
	            {
	                return false;
	            }

			Criteria criteria = new Criteria(Column.getColumn("SSPPolicyLDAPCriteria", "ATTRIB_LDAP_NAME"), ldapName, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("SSPPolicyLDAPCriteria", criteria);
			return !dataObj.isEmpty();
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True when the LDAP name belongs to an attribute whose ATTRIB_ID passes the bounds 1001 and
	 * 1500 and which is linked in ADSMTotalReports by a row passing the REPORT_ID criterion
	 * against 10001; false on error.
	 */
	public static boolean isBuildinUserReportAttr(String ldapName)
	{
		try
		{
			Table baseTable=new Table("ADSMAttributeDetails");
			Table joinTable=new Table("ADSMTotalReports");

			SelectQueryImpl sq = new SelectQueryImpl(baseTable);
			sq.addJoin(new Join(baseTable,joinTable,new String[]{"ATTRIB_ID"},new String[]{"ATTRIB_ID"},2));

			Criteria crit=new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"),ldapName,0);
			crit=crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),1001,4));
			crit=crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),1500,7));
			crit=crit.and(new Criteria(Column.getColumn("ADSMTotalReports","REPORT_ID"),10001,4));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","*"));
			sq.setCriteria(crit);
			DataObject dataObj=CommonUtil.getPersistence().get(sq);
			return !dataObj.isEmpty();
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Removes a custom field and what was created for it. For each ADSMCustomIds row it deletes
	 * the attribute details row, drops the column from the category's table, deletes the linked
	 * action and employee-search rows, and removes the directory and login attribute entries.
	 * Finally it removes the field row. Returns the MODIFY_ID of the last attribute processed, or
	 * null when fieldId is null or has no id rows.
	 */
	public Long deleteCustomFields(Long fieldId){

		Long modifyId=null;

		Criteria criteria =  new Criteria(Column.getColumn("ADSMCustomIds","FIELD_ID"), fieldId, 0);
		Criteria fieldCrit=new Criteria(Column.getColumn("ADSMCustomFields", "FIELD_ID"), fieldId, 0);
		try
		{
			if(fieldId!=null){
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMCustomIds", criteria);
			Iterator iterator=dataObj.getRows("ADSMCustomIds",criteria);
			while(iterator.hasNext())
			{
				Row r = (Row) iterator.next();
				int attribId = (Integer)r.get("ATTRIB_ID");
				Long categId =(Long) r.get("CATEGORY_ID");
				Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, 0);
				DataObject dObj = CommonUtil.getPersistence().get("ADSMAttributeDetails", crit);

				// These values are read before the delete below, because the row is gone
				// afterwards.
				modifyId = (Long) dObj.getValue("ADSMAttributeDetails", "MODIFY_ID", crit);
				String columnName = (String) dObj.getValue("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME", crit);
				String ldapName = (String) dObj.getValue("ADSMAttributeDetails", "ATTRIB_LDAP_NAME", crit);
				// Each delete commits by itself. An exception partway leaves the earlier deletes
				// in place and skips the rest, including the field row.
				CommonUtil.getPersistence().delete(crit);
				// The boolean result is ignored, so a failed column drop does not stop the
				// remaining deletes.
				deleteCustomDetails(categId,columnName);

				crit = new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), modifyId, 0);
				CommonUtil.getPersistence().delete(crit);
				crit = new Criteria(Column.getColumn("SSPSPDisplayColumn", "ATTRIB_ID"), attribId, 0);
				CommonUtil.getPersistence().delete(crit);
				crit = new Criteria(Column.getColumn("SSPSPSearchCriteria", "ATTRIB_ID"), attribId, 0);
				CommonUtil.getPersistence().delete(crit);
				
				IDMAppAttributeInterface adAttributeHandler = IDMAttributeHandler.getAttributeHandlerImpl(IDMAppHandler.getDirectoryTypeID("ActiveDirectory"));
                Long IDMattrId = adAttributeHandler.getAttributeId(ldapName);
                // Only directory attribute ids above 24 are deleted; lower ids are left in place.
                if (IDMattrId != null && IDMattrId > 24L)
                {
                    adAttributeHandler.deleteAttribute(IDMattrId);
                }
                
                if(DomainUtil.isCustomLoginAttribute(ldapName))
                {
                    DomainUtil.deleteFromLoginAttributeList(new JSONObject().put("LDAP_NAME", ldapName));
                }
			}
			dataObj = CommonUtil.getPersistence().get("ADSMCustomFields", fieldCrit);
			dataObj.deleteRows("ADSMCustomFields",fieldCrit);
			CommonUtil.getPersistence().update(dataObj);
			}
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
		return modifyId;
	}

	/**
	 * Removes the column from the custom table of the category, where category 1 is tableArray[0].
	 * Returns false when the alter fails. An out-of-range category id throws before the try, so
	 * the exception reaches the caller.
	 */
	public boolean deleteCustomDetails(Long categId, String columnName){

		String tableName=tableArray[(int)(categId-1)];
		AlterTableQueryImpl alt=new AlterTableQueryImpl(tableName,columnName,3);

		try
		{
			CommonUtil.getPersistence().alterTable(alt);
		}
		catch (Exception e)
        {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Renames or retypes a custom field in each place that holds it: field row, attribute details,
	 * action name, employee-search rows, policy criteria, directory attribute, login attribute
	 * list and the physical column. Each update commits by itself, so an exception midway leaves
	 * the earlier steps in place and returns the status filled so far, possibly empty.
	 */
	public JSONObject updateCustomAttributes(Long fieldId, String ldapName, String displayName, String dataType){

		JSONObject status = new JSONObject();
		try{
			// The new column is added to tableArray[0], ADSMUserCustomDetails, while the drop
			// below uses the table of the stored category; the two agree for category 1, which
			// addCustomFields assigns.
			String tableName= tableArray[0];
			Criteria c = new Criteria(Column.getColumn("ADSMCustomFields", "FIELD_ID"), fieldId,0);
			DataObject obj = CommonUtil.getPersistence().get("ADSMCustomFields", c);
			Row r = obj.getFirstRow("ADSMCustomFields");

			String oldLDAPName = (String)r.get("LDAP_NAME");
			// Policy LDAP criteria are renamed using the field's stored LDAP name, before the
			// field row is changed.
			updatePolicyLDAPAttributeName(oldLDAPName,ldapName);

			r.set("DISPLAY_NAME",displayName);
			r.set("LDAP_NAME",ldapName);
			r.set("DATA_TYPE",dataType);
			obj.updateRow(r);
			CommonUtil.getPersistence().update(obj);

			Criteria c1 = new Criteria(Column.getColumn("ADSMCustomIds", "FIELD_ID"), fieldId,0);
			DataObject obj1 = CommonUtil.getPersistence().get("ADSMCustomIds", c1);
			Row r1 = obj1.getFirstRow("ADSMCustomIds");

			Long categId =(Long) r1.get("CATEGORY_ID");
			Criteria  c2 = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), r1.get("ATTRIB_ID"),0);
			DataObject obj2 = CommonUtil.getPersistence().get("ADSMAttributeDetails", c2);
			Row r2 = obj2.getFirstRow("ADSMAttributeDetails");

			// From here on, oldLDAPName holds the attribute-details LDAP name, which the directory
			// lookup and the login-attribute checks below use.
			oldLDAPName = (String) r2.get("ATTRIB_LDAP_NAME");
			r2.set("ATTRIB_LDAP_NAME",ldapName);
			r2.set("ATTRIB_DISP_NAME",displayName);

			String columnName = (String) r2.get("ATTRIB_COLUMN_NAME");
			// Derives the new column name from the display name, for example "Cost Center" gives
			// "COST_CENTER" before DBUtil validation.
			String newColumnName = getColumnName(displayName);
			r2.set("ATTRIB_COLUMN_NAME",newColumnName);

			// Uses the same type table as insertCustomValues; an unknown dataType leaves
			// DATA_HANDLER_TYPE unchanged.
			for(int i=0; i < dataHandler.length; i++) {
				if(dataType.equals(dataHandler[i])) {
					r2.set("DATA_HANDLER_TYPE",dataValue[i]);
					break;
				}
			}
			obj2.updateRow(r2);
			CommonUtil.getPersistence().update(obj2);

			// The action whose id equals the attribute's MODIFY_ID gets the new display name. This
			// keeps matching the DISPLAY_NAME to ACTION_NAME join used by getFieldList and
			// isDateTimeCustomAttribute.
			Criteria c3 = new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), r2.get("MODIFY_ID"),0);
			DataObject obj3 = CommonUtil.getPersistence().get("ADMPActionDetails", c3);
			if(!obj3.isEmpty()) {
				Row r3 = obj3.getFirstRow("ADMPActionDetails");
				r3.set("ACTION_NAME",displayName);
				obj3.updateRow(r3);
				CommonUtil.getPersistence().update(obj3);
			}

			Criteria c4 = new Criteria(Column.getColumn("SSPSPDisplayColumn", "ATTRIB_ID"), r2.get("ATTRIB_ID"),0);
			DataObject obj4 = CommonUtil.getPersistence().get("SSPSPDisplayColumn", c4);
			if(!obj4.isEmpty()) {
				Row r4 = obj4.getFirstRow("SSPSPDisplayColumn");
				r4.set("ATTRIB_DISP_NAME",displayName);
				r4.set("ATTRIB_LDAP_NAME",ldapName);
				obj4.updateRow(r4);
				CommonUtil.getPersistence().update(obj4);
			}

			Criteria c5 = new Criteria(Column.getColumn("SSPSPSearchCriteria", "ATTRIB_ID"), r2.get("ATTRIB_ID"),0);
			DataObject obj5 = CommonUtil.getPersistence().get("SSPSPSearchCriteria", c5);
			if(!obj5.isEmpty()) {
				Row r5 = obj5.getFirstRow("SSPSPSearchCriteria");
				r5.set("ATTRIB_DISP_NAME",displayName);
				r5.set("ATTRIB_LDAP_NAME",ldapName);
				// Rebuilds the search filter for the new name, for example "employeeID" gives
				// "(employeeID=%searchString%)".
				r5.set("LDAP_CRITERIA", "("+ldapName+"="+"%searchString%)");
				obj5.updateRow(r5);
				CommonUtil.getPersistence().update(obj5);
			}

			IDMAppAttributeInterface adAttributeHandler = IDMAttributeHandler.getAttributeHandlerImpl(IDMAppHandler.getDirectoryTypeID("ActiveDirectory"));
            Long IDMattrId = adAttributeHandler.getAttributeId(oldLDAPName);
            // Only directory attribute ids above 19 are updated.
            if (IDMattrId != null && IDMattrId > 19L)
            {
                JSONObject attrProps = new JSONObject();
                attrProps.put("DISPLAY_NAME", displayName);
                attrProps.put("ATTRIBUTE_NAME", ldapName);
                attrProps.put("DATA_TYPE", dataType);
                adAttributeHandler.updateAttribute(IDMattrId, attrProps);
            }

			Long actionId= (Long)r2.get("MODIFY_ID");
			status.put("ACTION_ID", actionId);
			status.put("FIELD_ID", fieldId);
			// The old name leaves the login attribute list when it was a custom login attribute
			// and either the name changes or the type becomes DATETIME or BOOLEAN.
			if((!oldLDAPName.equals(ldapName) || dataType.equals("DATETIME") || dataType.equals("BOOLEAN")) && DomainUtil.isCustomLoginAttribute(oldLDAPName)) 
            {
                DomainUtil.deleteFromLoginAttributeList(new JSONObject().put("LDAP_NAME", oldLDAPName));
            }
			// Types other than DATETIME and BOOLEAN, whose name is not yet a login attribute, are
			// added to the list disabled and not predefined.
			if(!(dataType.equals("DATETIME") || dataType.equals("BOOLEAN") || DomainUtil.isLoginAttributePresent(ldapName))) 
            {
                JSONObject p = new JSONObject();
                p.put("LDAP_NAME", ldapName);
                p.put("ENABLE_STATUS", false);
                p.put("PREDEFINED", false);
                DomainUtil.setLoginAttributeList(new JSONArray().put(p));
            }
			// The old column is dropped and a new one added, so values stored in the old column
			// are not carried over.
			deleteCustomDetails((categId),columnName);
			// CHAR gets 1000 characters and the other types get 250, per
			// MAX_SIZE_SUPPORTED_DATA_TYPES.
			int maxLength = 250;
			if(MAX_SIZE_SUPPORTED_DATA_TYPES.contains(dataType)){
				maxLength = 1000;
			}
			alterCustomTable(tableName,newColumnName,dataType,maxLength);
			// The caches are cleared because the names, columns and types they hold may have
			// changed.
			resetAttributes();
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Adds a nullable column with no default to the table. DATETIME is stored as BIGINT and CHAR
	 * as NCHAR, so a DATETIME field becomes a BIGINT column with the max length the caller passed.
	 * Failures are only printed.
	 */
	public void alterCustomTable(String tableName, String columnName,String dataType,int maxLength)
    {
		Criteria criteria = null;
		String defaultValue = null;
		AlterTableQueryImpl alt=new AlterTableQueryImpl(tableName,1);
		alt.setColumnName(columnName);
		if(dataType.equalsIgnoreCase("DATETIME")){
			dataType="BIGINT";
		}
		if(dataType.equalsIgnoreCase("CHAR")){
			dataType="NCHAR";
		}
		alt.setDataType(dataType);
		alt.setMaxLength(maxLength);
		alt.setNullable(true);
		alt.setDefaultValue(defaultValue);
		try
		{
			CommonUtil.getPersistence().alterTable(alt);
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
	}

	/**
	 * Skips the default fields mail, mobile and department, as isPolicyLDAPCriteria does, and
	 * renames only the first matching SSPPolicyLDAPCriteria row.
	 */
	public void updatePolicyLDAPAttributeName(String oldLDAPName, String newLDAPName)
    {
	    try
	    {
	        if (oldLDAPName.equalsIgnoreCase("mail") || oldLDAPName.equalsIgnoreCase("mobile") || oldLDAPName.equalsIgnoreCase("department"))
	        {
	            return;
	        }

			Criteria criteria = new Criteria(Column.getColumn("SSPPolicyLDAPCriteria", "ATTRIB_LDAP_NAME"), oldLDAPName, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("SSPPolicyLDAPCriteria", criteria);
			if (!dataObj.isEmpty())
			{
				Row r = dataObj.getFirstRow("SSPPolicyLDAPCriteria");
				r.set("ATTRIB_LDAP_NAME",newLDAPName);
				dataObj.updateRow(r);
				CommonUtil.getPersistence().update(dataObj);
			}
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
	}

	/**
	 * Maps lower-case LDAP names of date attributes to the types allowed for them, BIGINT and
	 * DATETIME. The text uses unquoted keys and single quotes, which the org.json parser accepts;
	 * a parse failure returns null.
	 */
	public static JSONObject getConstrainedAttributes(){

		JSONObject jsonObj = null;
		try
		{
			String json = "{accountexpires:['BIGINT','DATETIME'],pwdlastset:['BIGINT','DATETIME'],whenchanged:['BIGINT','DATETIME'],whencreated:['BIGINT','DATETIME'],badpasswordtime:['BIGINT','DATETIME'],lastlogon:['BIGINT','DATETIME'],lastlogontimestamp:['BIGINT','DATETIME']}";
			jsonObj = new JSONObject(json);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return jsonObj;
	}

    /**
     * Upper-cases the display name and replaces each character other than an ASCII letter or digit
     * with "_", then passes the result to DBUtil.getValidDBObjectName. Example: "Cost Center #2"
     * gives "COST_CENTER__2". A null name throws inside the try, and "" is passed on.
     */
    public static String getColumnName(String displayName)
    {
		String result ="";
		try
		{
			String columnName = displayName.toUpperCase();
			char[] chars=columnName.toCharArray();

			for(int i=0; i < chars.length; i++) {
				// Letters outside A to Z, such as accented ones, also become "_".
				if(!((chars[i] >= 'a' && chars[i] <= 'z') || (chars[i] >= 'A' && chars[i] <= 'Z') || (chars[i] >= '0' && chars[i] <= '9'))) {
					result+="_";
				}
				else {
					result += chars[i];
				}
			}
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
		return DBUtil.getValidDBObjectName(result);
    }
	public static boolean isColumnExists(String tableName, String columnName)
	{
		try
		{
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
			if(tableDef.hasColumn(columnName))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

    // Adds a custom attribute to ADSMAttributeDetails and its column to the given custom details table
    public Integer insertCustomValues(Map hashMap, String tableName, String dataType, String columnName, Long reportCategoryId) throws Exception
    {

        // Creates a custom attribute and returns its ATTRIB_ID. It picks the next id in the
        // table's range and the next action id, inserts the attribute row built from hashMap, then
        // adds the column, the action row and the report links. hashMap is changed in place:
        // ATTRIB_ID, MODIFY_ID, AU_TABLE_NAME and DATA_HANDLER_TYPE are put into it. It must
        // already hold ATTRIB_DISP_NAME for the action row.
        Criteria criteria = null;
        Long dataHandlerType = 0L;

        // getting the attribId for the Custom HashMap in the AttributedDetails Table
        int attribId = getAttribId("ADSMAttributeDetails",tableName);
        // The new id is the largest in the range plus one. With none yet, ADSMUserCustomDetails
        // falls back to its range start, 1500, and gets 1501.
        attribId++;

        Long actionId = getActionIdForCustomAttributes("ADMPActionDetails");
        // Action ids follow the same rule: with none in range, 1350 becomes 1351.
        actionId = actionId + 1;

        hashMap.put("ATTRIB_ID",attribId);
        hashMap.put("MODIFY_ID",actionId);
        hashMap.put("AU_TABLE_NAME", "ADSMAUNamingAttributes");

        // There is no break, but the type names are distinct, so at most one matches; an unknown
        // type leaves 0.
        for(int i=0; i < dataHandler.length; i++) {
            if(dataType.equals(dataHandler[i])) {
                dataHandlerType = dataValue[i];
            }
        }

        hashMap.put("DATA_HANDLER_TYPE",dataHandlerType);

        try
        {
            // A failed insert is printed, and the column, action row and report links are still
            // created.
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSMAttributeDetails");
            row.setAll(hashMap);
            dataObj.addRow(row);
            CommonUtil.getPersistence().add(dataObj);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Inserting the new columns in the CustomDetail table.
        int maxLength = 250;

        // Checked on the type name as given, so CHAR gets 1000 even though alterCustomTable then
        // stores it as NCHAR.
        if (MAX_SIZE_SUPPORTED_DATA_TYPES.contains(dataType))
        {
            maxLength = 1000;
        }
        alterCustomTable(tableName,columnName,dataType,maxLength);
        updateActionDetails((String)hashMap.get("ATTRIB_DISP_NAME"),actionId);
        // Links the attribute to each report whose base table corresponds to tableName.
        updateTotalTable(attribId,tableName);

        return attribId;
    }


    //Based on the custom column the ATTRIB_ID will be assigned
    public Integer getAttribId(String attributeTable,String tableName) throws Exception
    {
        // This table order sets the id ranges and differs from tableArray: index i gives bounds
        // 1500+1000i and 2000+1000i. For example, ADSMGroupCustomDetails (i=1) uses 2500 and 3000,
        // and ADSMPasswordCustomDetails (i=3) uses 4500 and 5000. An unlisted table leaves crit
        // null, and the maximum is taken over the whole table.
        String[] tables = { "ADSMUserCustomDetails", "ADSMGroupCustomDetails", "ADSMComputerCustomDetails" ,"ADSMPasswordCustomDetails" , "ADSMExchangeCustomDetails", "ADSMPolicyCustomDetails" };
        int attribId = 0;
        int gThan = 0;
        int lThan = 0;
        Criteria crit = null;
        for(int i=0; i < tables.length; i++) {
            if(tableName.equals(tables[i])) {
                gThan = 1500+(i*1000);
                lThan = 2000+(i*1000);
                crit = getCriteria(gThan,lThan,attributeTable);
                break;
            }
        }
        
        try
        {
			Table table = Table.getTable(attributeTable);
			SelectQueryImpl sq = new SelectQueryImpl(table);
			// maximum() makes the query return the largest ATTRIB_ID that matches crit.
			Column col = Column.getColumn(attributeTable,"ATTRIB_ID").maximum();
			sq.addSelectColumn(col);
			sq.setCriteria(crit); 
			RelationalAPI relAPI = RelationalAPI.getInstance();
			try (Connection connection = relAPI.getConnection();
					DataSet dataSet = relAPI.executeQuery(sq, connection)) {
				while(dataSet.next()) {
					// A null maximum means no attribute in the range yet, so the range start is
					// returned; on error the result stays 0.
					if(dataSet.getValue(1)!=null) {
						attribId = (Integer)dataSet.getValue(1);
					}
					else
						attribId = gThan;
				}
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attribId;
    }

    /**
     * Builds the range criterion on the ATTRIB_ID of attributeTable from gThan and lThan.
     */
    public Criteria getCriteria(int gThan,int lThan,String attributeTable)
    {
        final Criteria crit = new Criteria(Column.getColumn(attributeTable,"ATTRIB_ID"),gThan,4);
        Criteria criteria = crit.and((new Criteria(Column.getColumn(attributeTable,"ATTRIB_ID"),lThan,6)));
        return criteria;
    }

    /**
     * Returns the largest ACTION_ID passing the range criteria against 1350 and 1400. It returns
     * 1350 when none exists or the query fails; insertCustomValues then adds one.
     */
    public Long getActionIdForCustomAttributes(String tableName)
    {
        Long actionId =1350L;
        try
        {
        	Table table = Table.getTable(tableName);
        	SelectQueryImpl sq = new SelectQueryImpl(table);

        	Criteria criteria = new Criteria(Column.getColumn(tableName, "ACTION_ID"), 1350L, 4);
        	criteria = criteria.and(Column.getColumn(tableName, "ACTION_ID"), 1400L,7);

        	Column col = Column.getColumn(tableName,"ACTION_ID").maximum();
        	sq.addSelectColumn(col);
        	sq.setCriteria(criteria);

        	RelationalAPI relAPI = RelationalAPI.getInstance();

        	try (Connection connection = relAPI.getConnection();
        			DataSet dataSet = relAPI.executeQuery(sq, connection)) {
                while(dataSet.next()) {
                    if(dataSet.getValue(1)!=null)
                    {
                        actionId = (Long)dataSet.getValue(1);
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return actionId;
    }

    /**
     * Returns each ACTION_ID in ADMPActionDetails in row order; an error gives the ids read so
     * far.
     */
    public ArrayList<Long> getAllActionIds()
    {
        String tableName ="ADMPActionDetails";
        ArrayList<Long> actionId = new ArrayList<Long>();
        try
        {
            Table.getTable(tableName);

            DataObject dataObj = CommonUtil.getPersistence().get(tableName,(Criteria)null);
            Iterator iterator= dataObj.getRows(tableName);
            while(iterator.hasNext())
            {
                Row r = (Row) iterator.next();
                actionId.add((Long)r.get("ACTION_ID"));
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return actionId;
    }

    /**
     * Adds an action row whose ACTION_NAME is the display name, under parent 1915 with priority 1.
     * This is the row that the DISPLAY_NAME to ACTION_NAME joins find. Failures are only printed.
     */
    public void updateActionDetails(String displayName,Long actionId)
    {
        String tableName ="ADMPActionDetails";
        try
        {
            DataObject dataObject  = CommonUtil.getPersistence().get(tableName,(Row)null);
            Row r = new Row(tableName);
            r.set("ACTION_ID",actionId);
            r.set("ACTION_NAME",displayName);
            r.set("PARENT_ID",1915L);
            r.set("PRIORITY",1);
            dataObject.addRow(r);
            CommonUtil.getPersistence().update(dataObject);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /*
      This method inserts the added custom attribute id in the ADSMTotalReports Table
    */

    private void updateTotalTable(int attribId,String tableName) throws Exception
    {
        // Takes the base table at the same index as tableName in tableArray, ignoring case, and
        // links attribId to each ADSMReports row with that BASE_TABLE_NAME. Example:
        // ADSMUserCustomDetails gives ADSMUserGeneralDetails. With no matching reports, an empty
        // DataObject is passed to update.
        ArrayList<Integer> reportIdList = new ArrayList<>();
        try
        {
            String baseTableName = null;

            for(int i=0; i < tableArray.length ; i++) {
                if(tableArray[i].equalsIgnoreCase(tableName)) {
                    baseTableName = baseTableArray[i];
                }
            }

            Criteria crit = new Criteria(Column.getColumn("ADSMReports","BASE_TABLE_NAME"),baseTableName,0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMReports",crit);
            Iterator iterator =  dataObj.getRows("ADSMReports");
            DataObject dObj = CommonUtil.getPersistence().constructDataObject();
            while(iterator.hasNext())
            {
                Row r = (Row) iterator.next();
                int reportId = (Integer) r.get("REPORT_ID");
                Row row = new Row("ADSMTotalReports");
                row.set("REPORT_ID",reportId);
                row.set("ATTRIB_ID",attribId);
                dObj.addRow(row);
            }
            CommonUtil.getPersistence().update(dObj);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /*
     This method will add the added custom field to the ADSMCustomFields along with
     ADSMCustomIds
      */
    public Long addCustomFields(ArrayList categoryList, int attribId, Map hashMap, String dataHandlerType) throws Exception
    {
    	// Stores the custom field and its ADSMCustomIds link in one DataObject. It registers the
    	// attribute with the directory handler when it has no id there, and adds it to the login
    	// attribute list unless it is already present or typed DATETIME or BOOLEAN. Returns the
    	// FIELD_ID, or 0 on failure. hashMap must hold ATTRIB_LDAP_NAME and ATTRIB_DISP_NAME.
    	Long fieldId = 0L;
    	try
    	{
            DataObject dObj = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("ADSMCustomFields");
            r.set("LDAP_NAME", hashMap.get("ATTRIB_LDAP_NAME"));
            r.set("DISPLAY_NAME", hashMap.get("ATTRIB_DISP_NAME"));
            r.set("DATA_TYPE",dataHandlerType);
            r.set("FOR_REPORTS","adssp.admin.general.custom_attr.custom_attr");
            dObj.addRow(r);

            Row row = new Row("ADSMCustomIds");
            // Copies FIELD_ID from the field row, and both rows reach the database in the single
            // add below.
            row.set("FIELD_ID",r.get("FIELD_ID"));
            row.set("CATEGORY_ID",1L); // category 1 is the user custom details category
            row.set("ATTRIB_ID",attribId);
            dObj.addRow(row);
            
            IDMAppAttributeInterface adAttributeHandler = IDMAttributeHandler.getAttributeHandlerImpl(IDMAppHandler.getDirectoryTypeID("ActiveDirectory"));
            Long IDMattrId = adAttributeHandler.getAttributeId((String)hashMap.get("ATTRIB_LDAP_NAME"));
            if(IDMattrId == null)
            {
                JSONObject attributeProps = new JSONObject();
                attributeProps.put("ATTRIBUTE_NAME", hashMap.get("ATTRIB_LDAP_NAME"));
                attributeProps.put("DISPLAY_NAME", hashMap.get("ATTRIB_DISP_NAME"));
                attributeProps.put("OBJECT_TYPE", "USER");
                attributeProps.put("DATA_TYPE", dataHandlerType);
                attributeProps.put("DIRECTORY_TYPE_ID", IDMAppHandler.getDirectoryTypeID("ActiveDirectory"));
                adAttributeHandler.addAttribute(attributeProps);
            }
            
            if(!(DomainUtil.isLoginAttributePresent((String)hashMap.get("ATTRIB_LDAP_NAME")) || dataHandlerType.equals("DATETIME") || dataHandlerType.equals("BOOLEAN")))
            {
                JSONObject p = new JSONObject();
                p.put("LDAP_NAME", hashMap.get("ATTRIB_LDAP_NAME"));
                p.put("ENABLE_STATUS", false);
                p.put("PREDEFINED", false);

                JSONArray finalList = new JSONArray();
                finalList.put(p);

                DomainUtil.setLoginAttributeList(finalList);
            }
            
            // The directory and login-list changes are made before this add, so they remain if the
            // add fails.
            CommonUtil.getPersistence().add(dObj);
            // FIELD_ID is read after the add, so the persisted value is returned.
            fieldId = (Long)r.get("FIELD_ID");
    	}
    	catch(Exception e)
    	{
            e.printStackTrace();
    	}
    	return fieldId;
    }

    //This method returns the default fields followed by the custom fields as column entries
	public JSONArray getCustomFieldList()
	{
		// Returns mail, mobile and department first, each using its LDAP name as title and display
		// name. Every other custom field follows, with its display name URI-encoded for TITLE and
		// DISPLAY_NAME. Custom fields named like the defaults, ignoring case, are skipped so they
		// do not appear twice.
		JSONArray critList = new JSONArray();

		try
		{
			String[] defaultArray = {"mail","mobile","department"};

			for(int i=0;i < defaultArray.length; i++ ) {
				JSONObject crit = new JSONObject();
				String defaultvalue = defaultArray[i];
				crit.put("LDAP_NAME",defaultvalue);
				crit.put("TITLE",defaultvalue);
				crit.put("DISPLAY_NAME",defaultvalue);
				critList.put(crit);
			}

			JSONArray customfields = getFieldList();

			for (int i=0; i < customfields.length(); i++)
			{
				JSONObject crit = new JSONObject();

				JSONObject prop = (JSONObject)customfields.getJSONObject(i);
				String ldap_name = (String) prop.get("LDAP_NAME");
				String ldapdisplayname = (String) prop.get("DISPLAY_NAME");

				if(!(ldap_name.equalsIgnoreCase("mail") || ldap_name.equalsIgnoreCase("department") || ldap_name.equalsIgnoreCase("mobile")))
				{
					crit.put("LDAP_NAME",ldap_name);
					String title=StringUtil.encodeURIComponent(ldapdisplayname);
					crit.put("TITLE",title);
					crit.put("DISPLAY_NAME",StringUtil.encodeURIComponent(ldapdisplayname));
					critList.put(crit);
				}

			}
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
		return critList;
	}

	/**
	 * Returns the report's ATTRIB_IDs marked IS_MANDATORY, as strings; saveCustomizeColumns
	 * compares them with toString() of the submitted ids. Errors are logged at INFO, and the list
	 * so far is returned.
	 */
	public static ArrayList getMandatoryAttribIDList(Integer reportId)
	{
		ArrayList attribIdsList=new ArrayList();

			try
			{
				Criteria crit=new Criteria(Column.getColumn("ADSMViewReports","REPORT_ID"),reportId,0);
				crit=crit.and(new Criteria(Column.getColumn("ADSMViewReports","IS_MANDATORY"),true, 0));
				DataObject dataObject=CommonUtil.getPersistence().get("ADSMViewReports", crit);
				if(!dataObject.isEmpty())
				{
					Iterator itr=dataObject.getRows("ADSMViewReports");
					while (itr.hasNext())
					{
						Row r=(Row)itr.next();
						attribIdsList.add(r.get("ATTRIB_ID").toString());
					}
				}
			}
			catch (Exception e)
			{
				logger.log(Level.INFO,"Exception in getMandatoryAttribIDList Method ", e);
			}
		return attribIdsList;
	}

	/**
	 * Replaces a report's column layout with selectedColumns, where each entry holds ATTRIB_ID,
	 * PRIORITY_ID and an optional IS_MANDATORY. Returns false with no change when validation
	 * fails. Otherwise it deletes the report's ADSMViewReports rows and adds the new ones. Any
	 * exception is logged and rethrown with only its message.
	 */
	public boolean saveCustomizeColumns(Integer reportId,JSONArray selectedColumns) throws Exception
	{
		boolean success=true;
		try
		{
			ArrayList mandatoryAttrib=ReportAttributeHandler.getMandatoryAttribIDList(reportId);
			if(!ReportAttributeHandler.validateCustomizableColumns(reportId, selectedColumns, mandatoryAttrib))
			{
				return false;
			}

			DataObject dataObject=DBUtil.getPersistence().constructDataObject();
			for(int i=0;i<selectedColumns.length();i++)
			{
				JSONObject p=(JSONObject)selectedColumns.get(i);
				Row r=new Row("ADSMViewReports");
				r.set("REPORT_ID",reportId);
				r.set("ATTRIB_ID",p.get("ATTRIB_ID"));
				r.set("PRIORITY_ID",p.get("PRIORITY_ID"));
				// Attributes mandatory in the stored layout stay mandatory whatever flag is
				// submitted; the others take IS_MANDATORY from the entry, defaulting to false.
				r.set("IS_MANDATORY", mandatoryAttrib.contains(p.get("ATTRIB_ID").toString()) ? true : p.optBoolean("IS_MANDATORY", false));
				dataObject.addRow(r);
			}
			// For report 104 the new layout must include attribute 2033. The check runs before the
			// delete, so a rejected layout leaves the stored one in place.
			if (104 == reportId.intValue())
			{
				Row samAccountRow = dataObject.getRow("ADSMViewReports",new Criteria(Column.getColumn("ADSMViewReports","ATTRIB_ID"),2033,0));
				if (samAccountRow == null)
				{
					throw new Exception("SAMAccountName attribute is mandatory for Enrolled Users Report.");
				}
			}
			// All of the report's rows are deleted first, so the added rows become the whole
			// layout.
			DBUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMViewReports","REPORT_ID"),reportId,0));
			DBUtil.getPersistence().add(dataObject);

			// Only the cache key without an object class is removed; keys with an object-class
			// suffix keep their old list until resetAttributes.
			reportIdVsViewAttributesMap.remove(reportId.toString());
		}
		catch (Exception e)
		{
			success=false;
			logger.log(Level.SEVERE,"Exception in saveCustomizeColumns Method ", e);
			throw new Exception(e.getMessage());
		}
		return success;
	}

	/**
	 * Requires that the number of ADSMTotalReports rows matched for the report equals the number
	 * of selected ids, so three selected ids matching only two rows fail. When mandatory
	 * attributes exist, every one of them must be among the selected ids.
	 */
	public static boolean validateCustomizableColumns(Integer reportId,JSONArray selectedColumns,ArrayList mandatoryAttributes)
	{
		try
		{
			ArrayList selectedAttributesIds=JSONUtil.getArrayListFromJSONKeys(selectedColumns, "ATTRIB_ID");
			Criteria criteria=new Criteria(Column.getColumn("ADSMTotalReports","REPORT_ID"),reportId, 0);
			criteria=criteria.and(new Criteria(Column.getColumn("ADSMTotalReports","ATTRIB_ID"),selectedAttributesIds.toArray(), 8));
			DataObject dataObj=DBUtil.getPersistence().get("ADSMTotalReports", criteria);
			if(dataObj.isEmpty() ||dataObj.size("ADSMTotalReports")!=selectedAttributesIds.size())
			{
				return false;
			}
			if(!(mandatoryAttributes.isEmpty() || selectedAttributesIds.containsAll(mandatoryAttributes)))
			{
				return false;
			}
		}
		catch (Exception e)
		{
		    logger.log(Level.SEVERE,"Exception in validateCustomizableColumns method :: "+e.getMessage(), e);
		}
		return true;
	}

	//this method checks whether the given action id is pointed to custom attribute and if its a datetime datatype
	//this method will return true only if the action id is pointed to datetime type custom attribute
	public static boolean isDateTimeCustomAttribute(Long actionId)
	{
		// The custom field is found through the DISPLAY_NAME to ACTION_NAME join, so renaming one
		// side without the other stops the match. Only the first joined row is checked, and no row
		// or an error gives false.
		try
		{
			String tableName = "ADSMCustomFields";
			Table baseTable=new Table(tableName);
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join=new Join(new Table("ADSMCustomFields"),new Table("ADMPActionDetails"),new String[]{"DISPLAY_NAME"},new String[]{"ACTION_NAME"},1);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn(tableName, "DATA_TYPE"));
			query.setCriteria(new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), actionId, 0));
			RelationalAPI relationalAPI=RelationalAPI.getInstance();

			try (Connection connection = relationalAPI.getConnection();
					DataSet dataSet = relationalAPI.executeQuery(query,connection)) {
				if (dataSet.next())
				{
					return dataSet.getAsString("DATA_TYPE").equals("DATETIME");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	//returns a list containing all the custom attributes config ids
	public static ArrayList getCustomAttributeIds()
	{
		// Returns the ATTRIB_ID of each ADSMCustomIds row as an Integer in a raw list; an error
		// gives the ids read so far.
		ArrayList customAttribIdsList=new ArrayList();
		try
		{
			DataObject dO=DBUtil.getPersistence().get("ADSMCustomIds",(Criteria)null);
			if(!dO.isEmpty())
			{
				Iterator iterator=dO.getRows("ADSMCustomIds");
				while(iterator.hasNext())
				{
					Row row=(Row)iterator.next();
					customAttribIdsList.add(((Integer)row.get("ATTRIB_ID")).intValue());
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return customAttribIdsList;
	}
}
