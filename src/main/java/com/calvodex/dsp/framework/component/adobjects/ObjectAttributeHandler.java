/*
 * Resolves directory objects to readable locations and reads report attribute metadata and
 * per-object attribute values from the database. It is a lazily created singleton: getOUName and
 * getLocation use a domain/OU list loaded once and guarded by syncObj, while getTableNames and
 * getAttributes memoise their query results in two Hashtables. resetValues drops the domain list
 * and resetAttributes drops both result caches, so the next call reloads from the database. The
 * remaining methods run uncached queries or updates against the table named by the caller and
 * swallow their exceptions, returning empty or zero results instead.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.adventnet.db.api.RelationalAPI;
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
import com.calvodex.dsp.framework.component.domain.DomainHandler;
import com.calvodex.fap.common.server.DomainDetailsAPI;
import com.calvodex.fap.common.server.model.ObjectClass;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObjectAttributeHandler
{

    /**
     * Only getMultipleValues writes to this logger; every other method prints failures to standard
     * error.
     */
    private static Logger logger = Logger.getLogger(ObjectAttributeHandler.class.getName());

    private static ObjectAttributeHandler handler = null;
	/**
	 * Keyed by reportId text followed by the lower-cased object class, with no separator; values
	 * are lists of table names.
	 */
	private Hashtable reportTableNameMap = null;
	/**
	 * Keyed by tableName, "-", reportId, then the lower-cased object class; values are the lists
	 * built in getAttributes.
	 */
	private Hashtable tableNameAttributesMap = null;

	/**
	 * Loaded on first use by getOUName and kept until resetValues clears it; each entry carries
	 * SOURCE_ID and an "ouList" of OU Properties.
	 */
	private ArrayList domainList = null;
	/**
	 * Lock shared by getOUName and resetValues so the domain list is never cleared while it is
	 * being walked.
	 */
	private Object syncObj = null;

    private ObjectAttributeHandler()
    {
      reportTableNameMap = new Hashtable();
	  tableNameAttributesMap = new Hashtable();
      syncObj = new Object();
	}

	/**
	 * Matching is case-insensitive because both the input DN and each OU DN are lower-cased before
	 * comparison.
	 */
	public String getOUName(Long sourceID, String distinguishedName)
	{
		distinguishedName = distinguishedName.toLowerCase();
		String ret = "";
		ArrayList indexList = new ArrayList();
		Hashtable indexVsOU = new Hashtable();
		synchronized(syncObj)
		{
			try
			{
				// Loaded at most once per reset; later calls reuse the cached list.
				if(domainList  == null)
				{
					Hashtable domains = DomainHandler.getDomainsAndOUs(1L);
					domainList = (ArrayList) domains.get("domainList");
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			for(int domainIndex = 0; domainIndex < domainList.size(); domainIndex++)
			{
				Properties domainProp = (Properties) domainList.get(domainIndex);
				if(Objects.equals((Long)domainProp.get("SOURCE_ID"), sourceID))
				{
					ArrayList ouList = (ArrayList) domainProp.get("ouList");
					for(int ouIndex = 0; ouIndex < ouList.size(); ouIndex++)
					{
						Properties ouProp = (Properties) ouList.get(ouIndex);
						String dn = (String) ouProp.get("DISTINGUISHED_NAME");
						dn = dn.toLowerCase();
						String ouName = (String) ouProp.get("OU_NAME");
						// An OU qualifies only if it is a proper ancestor, i.e. the DN ends with
						// the OU's DN and is not that OU itself.
						if(distinguishedName.endsWith(dn) && !distinguishedName.equalsIgnoreCase(dn))
						{
							// A larger position means a shorter suffix, so the OU is nearer the
							// domain root.
							Integer position = Integer.valueOf(distinguishedName.indexOf(dn));
							int insertedIndex = indexList.size();
							// Keeps indexList in descending position order: the new position goes
							// before the first smaller one. Example: inserting 10 gives [10]; then
							// 15 is greater than 10, so it goes to index 0, giving [15, 10].
							for(int listIndex = 0; listIndex < indexList.size(); listIndex++)
							{
								Integer existingPosition = (Integer) indexList.get(listIndex);
								if(position.intValue() > existingPosition.intValue())
								{
									insertedIndex = listIndex;
									break;
								}
							}
							indexList.add(insertedIndex, position);
							indexVsOU.put(position, ouName);
						}
					}
				}
			}
		}
		// Walks positions from root to leaf and joins OU names with "/", so the result reads from
		// the outermost OU down; it is empty when no OU matches.
		for(int outputIndex = 0; outputIndex < indexList.size(); outputIndex++)
		{
			if(ret.length() != 0)
				ret += "/";//seperator
			ret += indexVsOU.get(indexList.get(outputIndex));
		}
		return ret;
	}

	/**
	 * Prefixes the domain DNS name to the OU path, e.g. DNS name "dns" and OU path "a/b" give
	 * "dns/a/b"; with no OU path only the DNS name is returned.
	 */
	public String getLocation(Long sourceID,String distinguishedName){
		 String domainDNSName = DomainDetailsAPI.getDomainDNSName(sourceID);
		 StringBuilder location = new StringBuilder(domainDNSName);
		String ouname = getOUName(sourceID, distinguishedName);
		if(ouname!=null && !ouname.equals(""))
		{
			location.append("/");
			location.append(ouname);
		}  
		return location.toString();
    }

    /**
     * Double-checked creation: the outer test skips locking once the instance exists, and the
     * inner test stops two threads that both passed the first check from each making an instance.
     */
    public static ObjectAttributeHandler getInstance()
    {
        if(handler == null)
        {
            synchronized(ObjectAttributeHandler.class)
            {
                if(handler == null)
                {
                    handler = new ObjectAttributeHandler();
                }
            }
        }
        return handler;
    }

	/**
	 * Same as the two-argument form without an object-class filter, so results share the cache
	 * entry keyed by reportId alone.
	 */
	public ArrayList getTableNames(Integer reportId)
	{
		return getTableNames(reportId, null);
	}

    /**
     * The returned list is the cached instance itself, so callers that modify it change what later
     * callers receive.
     */
    public ArrayList getTableNames(Integer reportId, String objectClass)
    {
	    String key = reportId.toString();
        if(objectClass != null)
		{
            objectClass = objectClass.toLowerCase();
            // Lower-casing first means "User" and "user" share one cache entry.
            key += objectClass;
		}
		ArrayList reportTableList = (ArrayList)reportTableNameMap.get(key);
        if(reportTableList == null)
		{
        	reportTableList = new ArrayList();
			try{
                    //fetching table_names associated with report
                    String q="select distinct(TABLE_NAME) from DspAttributeDetails inner join DspTotalObjectReports on DspAttributeDetails.ATTRIB_ID = DspTotalObjectReports.ATTRIB_ID where DspTotalObjectReports.REPORT_ID = "+reportId.toString();
                    // Restricts attribute IDs to the inclusive start/end range that the object
                    // class defines.
                    if(objectClass != null)
					{
                        ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
                        Integer startRange = objClass.getStartRange();
                        Integer endRange = objClass.getEndRange();
                        q += " and DspAttributeDetails.ATTRIB_ID >= " + startRange + " and DspAttributeDetails.ATTRIB_ID <= " + endRange;
					}
					Connection connection = null;
					Statement stmt = null;
					ResultSet rs = null;
                    try
					{
                        RelationalAPI relationalAPI = RelationalAPI.getInstance();
                        connection = relationalAPI.getConnection();
                        stmt = connection.createStatement();
                        rs = stmt.executeQuery(q);
                        while(rs.next())
						{
                            // Column 1 is the distinct TABLE_NAME selected above.
                            reportTableList.add(rs.getString(1));
						}
					}
					catch(Exception e)
					{
                        e.printStackTrace();
					}
					finally
					{
						try
						{
							if(stmt != null) stmt.close();
							if(rs != null) rs.close();
							if(connection != null) connection.close();
						}
						catch (Exception e){}
					}
                // A failed database read still caches the empty list, so the failure is not
                // retried until resetAttributes. A failure before this line, for example in the
                // object-class lookup, leaves nothing cached.
                reportTableNameMap.put(key, reportTableList);
		    }
			catch(Exception e)
			{
                e.printStackTrace();
			}
		}
		return reportTableList;
	}

    /**
     * Returns null when objectClass is null or the lookup fails; callers treat null as "no
     * filter". The range matches the one getTableNames builds in SQL.
     */
    public Criteria getObjectClassCriteria(String objectClass)
    {
        Criteria crit = null;
        try
		{
            if(objectClass != null)
			{
                ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
                Integer startRange = objClass.getStartRange();
                Integer endRange = objClass.getEndRange();
                crit = new Criteria(Column.getColumn("DspAttributeDetails","ATTRIB_ID"),startRange,4);
                crit = crit.and(new Criteria(Column.getColumn("DspAttributeDetails","ATTRIB_ID"),endRange,6));
			}
		}
		catch(Exception e)
		{
            e.printStackTrace();
		}
        return crit;
    }

	/**
	 * Same as the three-argument form with no object-class filter.
	 */
	public ArrayList getAttributes(String tableName,Integer reportId)
	{
		return getAttributes(tableName, reportId, null);
	}

	//to get attributes for perticular tablename associated with the report
	public ArrayList getAttributes(String tableName,Integer reportId, String objectClass)
	{
		ArrayList attributeList = new ArrayList();
		try
		{
			// The "-" separator keeps the table name apart from the report ID within the key.
			String key = tableName+"-"+reportId;
			if(objectClass != null)
			{
				objectClass = objectClass.toLowerCase();
				key += objectClass;
			}
            attributeList = (ArrayList)tableNameAttributesMap.get(key);
            if(attributeList == null)
			{
                // Set before the query so that an exception returns an empty list instead of null;
                // that empty list is then not cached.
                attributeList = new ArrayList();

                Table table=Table.getTable("DspAttributeDetails");
		        SelectQuery selectQuery=new SelectQueryImpl(table);
		        Column column = Column.getColumn("DspAttributeDetails","TABLE_NAME");
				Criteria criteria = new Criteria (column,tableName,0);
                // The criteria uses DspTotalObjectReports, which is reachable only through the
                // join added below.
                criteria = criteria.and(new Criteria(Column.getColumn("DspTotalObjectReports","REPORT_ID"),reportId,0));
                Criteria objCrit = this.getObjectClassCriteria(objectClass);
                if(objCrit != null)
				{
					criteria = criteria.and(objCrit);
				}
                selectQuery.setCriteria(criteria);
		        selectQuery.addJoin(new Join(table,Table.getTable("DspTotalObjectReports"),new String[]{"ATTRIB_ID"},new String[]{"ATTRIB_ID"},2));
		        selectQuery.addSelectColumn(Column.getColumn("DspAttributeDetails","ATTRIB_LDAP_NAME"));
		        selectQuery.addSelectColumn(Column.getColumn("DspAttributeDetails","ATTRIB_DISP_NAME"));
		        selectQuery.addSelectColumn(Column.getColumn("DspAttributeDetails","ATTRIB_COLUMN_NAME"));
		        selectQuery.addSelectColumn(Column.getColumn("DspAttributeDetails","ATTRIB_DATA_TYPE"));
		        selectQuery.addSelectColumn(Column.getColumn("DspAttributeDetails","DATA_HANDLER_TYPE"));
				selectQuery.addSelectColumn(Column.getColumn("DspAttributeDetails","RELATIONAL_TYPE"));
				selectQuery.addSelectColumn(Column.getColumn("DspAttributeDetails","ATTRIB_ID"));
		        // The selected columns listed above bound what getList can extract.
		        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			    if(!dataObject.isEmpty())
			    {
				    // The array gives the order of fields that getList extracts from each
				    // DspAttributeDetails row.
				    attributeList = CommonUtil.getList(dataObject,new String[]{"ATTRIB_DISP_NAME","ATTRIB_COLUMN_NAME","DATA_HANDLER_TYPE","RELATIONAL_TYPE","ATTRIB_LDAP_NAME","ATTRIB_DATA_TYPE","ATTRIB_ID"},"DspAttributeDetails");
			    }
                // An empty result is cached too, so tables with no attributes are not queried
                // again.
                tableNameAttributesMap.put(key, attributeList);
			}
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
		return attributeList;
	}

	/**
	 * Uncached: each call queries the database and builds new Properties.
	 */
	public ArrayList getTotalColumn(Integer reportId)
	{
		ArrayList totalList=null;
		Connection connection = null;
		totalList = new ArrayList();
		try
		{
			Table baseTable = Table.getTable("DspAttributeDetails");
			Table joinTable = Table.getTable("DspTotalObjectReports");
			SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable,joinTable,new String [] {"ATTRIB_ID"},new String[]{"ATTRIB_ID"},2);
            selectQuery.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("DspTotalObjectReports", "REPORT_ID"), reportId, 0);
            selectQuery.setCriteria(criteria);
            Column column = Column.getColumn("DspAttributeDetails", "ATTRIB_ID");
			boolean isAscending=true;
			// Rows are returned ordered by display name, ascending.
			SortColumn sortColumn = new SortColumn(Column.getColumn("DspAttributeDetails","ATTRIB_DISP_NAME"),isAscending);
			selectQuery.addSelectColumn(column);
			column = Column.getColumn("DspAttributeDetails", "ATTRIB_DISP_NAME");
			selectQuery.addSelectColumn(column);
			selectQuery.addSelectColumn(Column.getColumn("DspAttributeDetails", "ATTRIB_LDAP_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("DspAttributeDetails", "RELATIONAL_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("DspAttributeDetails", "TABLE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("DspAttributeDetails", "ATTRIB_COLUMN_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("DspAttributeDetails", "SHOW_SEARCH"));
        	selectQuery.addSortColumn(sortColumn);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			DataSet dataSet = relAPI.executeQuery(selectQuery, connection);
			while(dataSet.next())
			{
				Properties reportprop = new Properties();
				// dataSet indexes are 1-based and follow the order in which the select columns
				// were added: ATTRIB_ID, ATTRIB_DISP_NAME, ATTRIB_LDAP_NAME, RELATIONAL_TYPE,
				// TABLE_NAME, ATTRIB_COLUMN_NAME, SHOW_SEARCH.
				reportprop.put("ATTRIB_ID",dataSet.getValue(1));
				reportprop.put("ATTRIB_DISP_NAME",dataSet.getValue(2));
				reportprop.put("ATTRIB_LDAP_NAME",dataSet.getValue(3));
				reportprop.put("RELATIONAL_TYPE",dataSet.getValue(4));
				reportprop.put("TABLE_NAME",dataSet.getValue(5));
				reportprop.put("ATTRIB_COLUMN_NAME",dataSet.getValue(6));
				reportprop.put("SHOW_SEARCH",dataSet.getValue(7));
				totalList.add(reportprop);
			}
			dataSet.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (connection != null)
					connection.close();
			}
			catch (SQLException e)
			{
			}
		}
		return totalList;
	}

	/**
	 * Replaces every row for the object whose OBJECT_GUID equals sid with one row per list entry;
	 * each entry must be a String because of the cast.
	 */
	public void setValues(String tableName,String columnName,ArrayList list,String sid)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn(tableName,"OBJECT_GUID"),sid,0);
			DataObject dataObj = (DataObject)CommonUtil.getPersistence().get(tableName,criteria);
			// Deleting and persisting first stops the old values from surviving alongside the new
			// rows.
			dataObj.deleteRows(tableName,criteria);
			CommonUtil.getPersistence().update(dataObj);
			for (int i=0;i<list.size();i++)
			{
				Row row = new Row(tableName);
				row.set("OBJECT_GUID",sid);
				row.set(columnName,(String)list.get(i));
				dataObj.addRow(row);
			}
			// The second update inserts the new rows; an empty list leaves the object with no
			// rows.
			CommonUtil.getPersistence().update(dataObj);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Counts rows for one object; returns 0 when none exist or when the query fails.
	 */
	public Integer getCount(String tableName,String sid)
	{
		Connection connection = null;
		Table table = Table.getTable(tableName);
		int rowCount=0;
		try
		{
			SelectQueryImpl sq = new SelectQueryImpl(table);
			Criteria crit=new Criteria(Column.getColumn(tableName,"OBJECT_GUID"),sid,0);
			Column col = Column.getColumn(null,"*").count();
			sq.addSelectColumn(col);
			sq.setCriteria(crit);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			DataSet dataSet = relAPI.executeQuery(sq, connection);
			while(dataSet.next())
			{
				// A count query yields one row, so the loop keeps that single value.
				rowCount=((Integer)dataSet.getValue(1)).intValue();
			}
			dataSet.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (SQLException e)
			{
			}
		}
		return rowCount;
	}

	/**
	 * Returns the column's values for one object, filtered by searchPattern and sorted in the
	 * requested direction.
	 */
	public ArrayList getMultipleValues(String tableName,String sid,String columnName,boolean ascending,String searchPattern,String domainName)
	{
		Connection connection = null;
		ArrayList list=new ArrayList();
		try
		{
			Table baseTable = Table.getTable(tableName);
			SelectQueryImpl  sq = new SelectQueryImpl(baseTable);
			Column column = Column.getColumn(tableName,columnName);
			Criteria crit = new Criteria(Column.getColumn(tableName,"OBJECT_GUID"),sid,0);
			Criteria criteria = crit.and(column,searchPattern,2,false);
			SortColumn sortColumn = new SortColumn(tableName,columnName,ascending);
			sq.addSelectColumn(column);
			sq.addSortColumn(sortColumn);
			sq.setCriteria(criteria);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			// Logs the generated SQL at INFO level before running it.
			logger.log(Level.INFO,"Query is1 : "+relAPI.getSelectSQL(sq));
			DataSet dataSet = relAPI.executeQuery(sq, connection);
			while(dataSet.next())
			{
				list.add((String)dataSet.getValue(1));
			}
			dataSet.close();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (connection != null)
					connection.close();
			}
			catch (SQLException e)
			{
			}
		}
		return list;
	}

	/**
	 * Builds a range criteria on ATTRIB_ID of the given table, in the same form as
	 * getObjectClassCriteria but with caller-supplied bounds and table.
	 */
	public Criteria getCriteria(int lowerBound,int upperBound,String attributeTable)
	{
		Criteria crit = new Criteria(Column.getColumn(attributeTable,"ATTRIB_ID"),Integer.valueOf(lowerBound),4);
		crit = crit.and(new Criteria(Column.getColumn(attributeTable,"ATTRIB_ID"),Integer.valueOf(upperBound),6));
		return crit;
	}

	/**
	 * Only the setup steps before the try can throw to the caller; a failure inside alterTable is
	 * printed and swallowed.
	 */
	public void alterCustomTable(String tableName,String columnName,String dataType) throws Exception
	{
		Criteria criteria = null;
		String defaultValue = null;
		AlterTableQueryImpl alterQuery = new AlterTableQueryImpl(tableName, 1);
		alterQuery.setColumnName(columnName);
		alterQuery.setDataType(dataType);
		// New columns get length 250, allow nulls and have no default value.
		alterQuery.setMaxLength(250);
		alterQuery.setNullable(true);
		alterQuery.setDefaultValue(defaultValue);
		try
		{
			CommonUtil.getPersistence().alterTable(alterQuery);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Forces getOUName to reload domains and OUs on its next call.
	 */
	public void resetValues()
	{
		synchronized(syncObj){
			domainList = null;
		}
	}
	/**
	 * Swaps in empty maps instead of clearing them, so the next getTableNames or getAttributes
	 * call queries the database again.
	 */
	public void resetAttributes()
	{
		reportTableNameMap = new Hashtable();
		tableNameAttributesMap = new Hashtable();
	}
}
