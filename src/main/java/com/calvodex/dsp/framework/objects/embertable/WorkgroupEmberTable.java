/*
 * Builds the rows for a paged table of workgroup configurations. Each row carries the workgroup's
 * id, name, OBJECT_GUID and authentication flag, plus the stored credential user name and the
 * computer's operating system when matching rows exist. getData first calls getCount to bound the
 * page, then fetches all workgroups with both joined tables in one query and slices the built
 * list. getCount counts every DspWorkgroupConfiguration row without filters.
 */
package com.calvodex.dsp.framework.objects.embertable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class WorkgroupEmberTable implements DefaultEmberTable
{
	
	private static volatile WorkgroupEmberTable instance = null ;
	private static Logger logger = Logger.getLogger(WorkgroupEmberTable.class.getName());

	/**
	 * Lazy creation with double-checked locking on the volatile instance field.
	 */
	public static WorkgroupEmberTable getInstance()
	{
		if( instance==null )
		{
			synchronized(WorkgroupEmberTable.class)
			{
				if(instance==null)
				{
					instance = new WorkgroupEmberTable () ;
				}
			}
		}
		return instance;
	}
	

	/**
	 * Returns the requested page of workgroup maps, sorted by the table's sort column when one is
	 * set. Any exception is printed and null is returned instead of a list.
	 */
	@Override
	public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception 
	{
		ArrayList<HashMap<String, Object>> serversList = new ArrayList<HashMap<String, Object>>();
		try
		{
			
			SelectQuery configuredServerQuery = new SelectQueryImpl(Table.getTable("DspWorkgroupConfiguration"));
			
			Range range = emberTable.getRange();
			int startIndex = range.getStartIndex();
			int startRangeValue = range.getNumberOfObjects();
			/* Used for avoiding range error if table % spagination is selected in ember table */
			int count = this.getCount(emberTable);
			// Example: startIndex 1, 25 per page and 7 workgroups give endValue min(7, 25) = 7, so
			// subList(0, 7) returns all seven.
			int endValue = Math.min(count, (startIndex - 1) + startRangeValue);
		
					
			Join join = new Join("DspWorkgroupConfiguration", "DspCredentials", new String[] { "SOURCE_ID" },
					new String[] { "SOURCE_ID" }, 1);
			
			Join osTypeJoin =new Join("DspWorkgroupConfiguration", "DspComputerGeneralDetails",
					new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 1);
		
			SortColumn sortColumn = emberTable.getSortColumn("DspWorkgroupConfiguration");
			if (sortColumn != null) {
				configuredServerQuery.addSortColumn(sortColumn);
			}	
			// Selecting all columns brings the credential and computer rows into the DataObject so
			// they can be looked up per workgroup below.
			configuredServerQuery.addSelectColumn(Column.getColumn(null, "*"));
			configuredServerQuery.addJoin(join);
			configuredServerQuery.addJoin(osTypeJoin);
			
			DataObject fsObj = CommonUtil.getPersistence().get(configuredServerQuery);
			Iterator rowIterator = fsObj.getRows("DspWorkgroupConfiguration");
			while (rowIterator.hasNext()) 
			{
				Row serverRow = (Row) rowIterator.next();
				HashMap<String, Object> serverMap = new HashMap<String, Object>();
				serverMap.put("WORKGROUP_ID",  serverRow.get("WORKGROUP_ID"));
				serverMap.put("WORKGROUP_NAME",  serverRow.get("WORKGROUP_NAME"));
				serverMap.put("OBJECT_GUID",  serverRow.get("OBJECT_GUID"));
				serverMap.put("IS_AUTHENTICATION_REQUIRED",  serverRow.get("IS_AUTHENTICATION_REQUIRED"));
				
				Criteria agentMapping = new Criteria(Column.getColumn("DspCredentials",
						"SOURCE_ID"), (Long) serverRow.get("SOURCE_ID"),
						QueryConstants.EQUAL);
				
				// USER_NAME is added only when a credential row with the same SOURCE_ID exists;
				// otherwise the key is absent, not null.
				Row mappingRow = fsObj.getRow("DspCredentials", agentMapping);				
				if(mappingRow != null) 
				{
					serverMap.put("USER_NAME", mappingRow.get("USER_NAME"));
				}
				
				Criteria osTypeCri = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), serverRow.get("OBJECT_GUID"), QueryConstants.EQUAL);
				Row osTypeRow = fsObj.getRow("DspComputerGeneralDetails" , osTypeCri);
				
				// OS_TYPE is likewise left out when no computer row matches or that row has no
				// OPERATING_SYSTEM.
				if(osTypeRow != null && osTypeRow.get("OPERATING_SYSTEM") != null) {
					serverMap.put("OS_TYPE", osTypeRow.get("OPERATING_SYSTEM"));
				}
				
				serversList.add(serverMap);
			}
			
			return new ArrayList<HashMap<String, Object>>(serversList.subList((startIndex - 1), endValue));
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	
	
	/**
	 * Counts all workgroup rows; no search, sort or range from the table is applied.
	 */
	@Override
	public int getCount(EmberTable emberTable) throws Exception 
	{
		SelectQuery configuredServerQuery = new SelectQueryImpl(Table.getTable("DspWorkgroupConfiguration"));
		configuredServerQuery.addSelectColumn((new Column("DspWorkgroupConfiguration", "WORKGROUP_ID")).count());
			
		int count = QueryUtil.getCount(configuredServerQuery);
		return count;
	}
	
}
