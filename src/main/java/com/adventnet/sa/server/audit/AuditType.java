/*
 * Describes four auditable resource kinds, each constant naming the tables that identify its
 * operations and turning a changed DataObject or a list of delete criteria into the resource names
 * shown in an audit entry. The shared auditmap passed in by ELAAuditImpl maps each constant to an
 * id-to-name map. The delete paths read names from that map, and the add paths extend it, so a
 * name is still known after its row is gone. Each constant reads its own system property,
 * defaulting to "true", to decide whether update-only operations are audited. Database lookups in
 * the add and update paths catch and print exceptions and return the list built so far.
 */
package com.adventnet.sa.server.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Constant bodies supply the table choices and resource lookups; the shared helper getfromdatabase
 * and the default isAuditNeeded sit after the constants.
 */
enum AuditType
{
	/**
	 * Archive adds and updates yield empty lists, so only deletes produce names, taken from the
	 * ARCHIVE map loaded at init or extended through addToAuditResource.
	 */
	ARCHIVE
	{
		@Override
		public TableNames getUniqueTable() 
		{
			return TableNames.ARCHIVES;
		}
		@Override
		public TableNames getTableName()
		{	
			return TableNames.ARCHIVES;
		}
		@Override
		public TableNames getUpdateTable() 
		{
			return TableNames.ARCHIVES;
		}
		@Override
		public List getUpdateTables()
		{
			// processAudit treats an operation as an archive update only when its table list is
			// exactly this set and the archiveaudit property allows it.
			return Arrays.asList("SysArchivedFiles");
		}
		@Override
		public boolean getAuditStatus() 
		{
			// Boolean.valueOf is true only for "true" in any letter case, so any other value of
			// the property, such as "yes", turns update auditing off.
			String status  = System.getProperty("archiveaudit","true");
			return Boolean.valueOf(status);
		}
		@Override
		public List getAddedResource(DataObject dobj,Map auditmap)
		{
			List resourceList = new ArrayList();
			return resourceList;
		}
		@Override
		public List getUpdatedResource(DataObject dobj,Map auditmap)
		{
			List resourceList = new ArrayList();
			return resourceList;
		}
		@Override
		public List getDeletedResource(DataObject dobj,List deleteCrit,Map auditmap)
		{
			List resourceList = new ArrayList();
			try
			{
				TableNames table = TableNames.ARCHIVES;
				table.getTableNamefromTableNames();
				String columnid = table.getColumnID();
				String resourceName = null;			
				Criteria cri;
				Column col;
				for(int i=0;i<deleteCrit.size();i++)
				{	
					cri = (Criteria) deleteCrit.get(i);				
					col = cri.getColumn();				
					// Only criteria on the Archives id column contribute, one name per matching
					// criterion; an id absent from the map adds null, and a missing ARCHIVE map
					// throws and is caught, returning the names gathered so far.
					if(col.getColumnName().equals(columnid))
					{
						// The criterion value must be a Long; any other type throws
						// ClassCastException, which is caught below.
						Long criValue = (Long) cri.getValue();	
						resourceName = (String) ((Map)auditmap.get(AuditType.ARCHIVE)).get(criValue);
						resourceList.add(resourceName);
					}				
				}
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}	
			return resourceList;
		}
	},
	FILTER
	{
		@Override
		public TableNames getUniqueTable()
		{
			return TableNames.SYSLOGFILTER;
		}
		@Override
		public TableNames getTableName()
		{	
			return TableNames.SYSLOGFILTER;
		}
		@Override
		public TableNames getUpdateTable() 
		{
			return TableNames.SYSLOGFILTER;
		}
		@Override
		public List getUpdateTables()
		{
			return Arrays.asList("LACriteria","Filter2Criteria","LAExpression","LACriteria2Expressions");
		}
		@Override
		public boolean getAuditStatus() 
		{
			String status  = System.getProperty("filteraudit","true");
			return Boolean.valueOf(status);
		}
		@Override
		public List getAddedResource(DataObject dobj,Map auditmap )
		{
			Long id;
			String value;
			HashMap newmap = new HashMap();
			List resourceList = new ArrayList();
			TableNames table = TableNames.SYSLOGFILTER;
			String tablename = table.getTableNamefromTableNames();
			String columnname = table.getColumnName();
			String columnid = table.getColumnID();
			try
			{
				// Takes the first SyslogFilter row of the added object. The new pair is put first
				// and the existing map is copied over it, so an id already present keeps its old
				// name. For example, existing {7:"old"} plus new (7,"new") leaves 7:"old" while
				// the returned list is ["new"]. The merged copy then replaces the FILTER entry. If
				// no FILTER map exists yet, putAll throws, the list stays empty and the map is
				// unchanged.
				Row temp = dobj.getRow(tablename);
				id = (Long)temp.get(columnid);
				value = (String)temp.get(columnname);
				Map existMap  = (Map)auditmap.get(AuditType.FILTER);
				newmap.put(id, value);	
				newmap.putAll(existMap);
				resourceList.add(value);			
				auditmap.put(AuditType.FILTER,newmap);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return resourceList;
		}
		@Override
		public List getUpdatedResource(DataObject dobj,Map auditmap)
		{
			List resourceList = new ArrayList();
			TableNames table = TableNames.LACRITERIA;
			String tablename = table.getTableNamefromTableNames();
			String columnid = table.getColumnID();
			String columnname = table.getColumnName();
			try
			{
				// The criterion id comes from the changed object, but its name is read from the
				// database by that id rather than from the cached map.
				Long critid = (Long) dobj.getFirstValue(tablename,columnid);
				String value = (String) getfromdatabase(tablename, columnname,columnid, critid);
				resourceList.add(value);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}	
			return resourceList;
		}
		@Override
		public List getDeletedResource(DataObject dobj,List deleteCrit,Map auditmap)
		{
			List resourceList = new ArrayList();
			TableNames table = TableNames.SYSLOGFILTER;
			table.getTableNamefromTableNames();
			String columnid = table.getColumnID();
			String resourceName = null;			
			Criteria cri;
			Column col;
			// Unlike the archive version, this loop has no try block, so a non-Long criterion
			// value or a missing FILTER map throws out to addtodBAuditTable, which catches it.
			for(int i=0;i<deleteCrit.size();i++)
			{	
				cri = (Criteria) deleteCrit.get(i);				
				col = cri.getColumn();				
				if(col.getColumnName().equals(columnid))
				{
					Long criValue = (Long) cri.getValue();	
					resourceName = (String) ((Map)auditmap.get(AuditType.FILTER)).get(criValue);
					resourceList.add(resourceName);
				}				
			}
			return resourceList;
		}
	},
	REPORT
	{
		@Override
		public TableNames getTableName()
		{	
			return TableNames.REPORTCONFIG;
		}
		@Override
		public TableNames getUniqueTable()
		{
			return TableNames.REPORTCONFIG;
		}
		// For operations handled by the status branch, ELAAuditImpl reads the status and name
		// columns of this table's first row.
		@Override
		public TableNames getUpdateTable()
		{	
			return TableNames.REPORTCONFIGTORBBMAPPING;
		}
		@Override
		public List getUpdateTables()
		{
			return Arrays.asList("ReportBuildingBlock", "ReportConfigToRBBMapping","ReportConfigToRBBPMapping");
		}
		@Override
		public boolean getAuditStatus() 
		{
			String status  = System.getProperty("reportaudit","true");
			return Boolean.valueOf(status);
		}
		@Override
		public List getAddedResource(DataObject dobj,Map auditmap)
		{
			HashMap newmap = new HashMap();
			List resourceList = new ArrayList();
			TableNames table = TableNames.REPORTCONFIG;
			String tablename = table.getTableNamefromTableNames();
			String columnid = table.getColumnID();
			try
			{
				 // The report id is taken from the added object, and its name is fetched from
				 // ReportConfig by that id. It is then merged into the REPORT map the same way the
				 // filter add does, with existing entries winning.
				 Long repid = (Long) dobj.getFirstValue(tablename,columnid);
				 table = TableNames.REPORTCONFIG;
				 tablename = table.getTableNamefromTableNames();			
				 String columnname = table.getColumnName();
				 String value  = (String) getfromdatabase(tablename, columnname, columnid, repid);
				 resourceList.add(value);
				 Map existMap  = (Map)auditmap.get(AuditType.REPORT);
				 newmap.put(repid, value);
				 newmap.putAll(existMap);
				 auditmap.put(AuditType.REPORT,newmap);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return resourceList;
		}
		@Override
		public List getUpdatedResource(DataObject dobj,Map auditmap)
		{	
			List resourceList = new ArrayList();
			TableNames table = TableNames.REPORTCONFIGTORBBMAPPING;
			String tablename = table.getTableNamefromTableNames();
			String columnid = table.getColumnID();	
			try
			{
				// The mapping table's id column name is reused as the key column for the
				// ReportConfig lookup, so both tables must share that column name for the name to
				// be found.
				Long repid = (Long) dobj.getFirstValue(tablename,columnid);
				 table = TableNames.REPORTCONFIG;
				 tablename = table.getTableNamefromTableNames();			
				 String columnname = table.getColumnName();
				 String value  = (String) getfromdatabase(tablename, columnname, columnid, repid);
				 resourceList.add(value);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return resourceList;
		}
		@Override
		public List getDeletedResource(DataObject dobj,List deleteCrit,Map auditmap)
		{	
			List resourceList = new ArrayList();
			TableNames table = TableNames.REPORTCONFIGTORBBMAPPING;
			table.getTableNamefromTableNames();
			String columnid = table.getColumnID();
			String resourceName = null;			
			Criteria cri;
			Column col;
			// Delete criteria are matched on the mapping table's id column name, and names come
			// from the REPORT map filled at init and by adds.
			for(int i=0;i<deleteCrit.size();i++)
			{	
				cri = (Criteria) deleteCrit.get(i);				
				col = cri.getColumn();				
				if(col.getColumnName().equals(columnid))	
				{
					Long criValue = (Long) cri.getValue();	
					resourceName = (String) ((Map)auditmap.get(AuditType.REPORT)).get(criValue);
					resourceList.add(resourceName);
				}				
			}
			return resourceList;
		}
	},
	HOST
	{
		@Override
		public TableNames getTableName()
		{	
			return TableNames.HOSTS;
		}
		@Override
		public TableNames getUpdateTable()
		{	
			return TableNames.HOSTDETAILS;
		}
		@Override
		public TableNames getUniqueTable()
		{
			return TableNames.HOSTDETAILS;
		}
		@Override
		public List getUpdateTables()
		{
			return Arrays.asList("HostDetails");
		}
		@Override
		public boolean getAuditStatus() 
		{
			String status  = System.getProperty("hostaudit","true");
			return Boolean.valueOf(status);
		}
		@Override
		public List getAddedResource(DataObject dobj,Map auditmap)
		{
			HashMap newmap = new HashMap();
			List resourceList = new ArrayList();
			TableNames table = TableNames.HOSTS;
			String tablename = table.getTableNamefromTableNames();
			String statuscolumn = TableNames.HOSTDETAILS.getStatusColumn();
			String columnname = table.getColumnName();	
			String columnid = table.getColumnID();
			try
			{
				// Id and name come from the Hosts rows and the status from the HostDetails row of
				// the same object. A null status fails the int unboxing before anything is cached,
				// leaving the list empty.
				Long hostid = (Long) dobj.getFirstValue(tablename,columnid);	
				String value  = (String) dobj.getFirstValue(tablename,columnname);
				int status = (Integer) dobj.getFirstValue("HostDetails",statuscolumn);
				Map existMap  = (Map)auditmap.get(AuditType.HOST);
				newmap.put(hostid, value);	
				newmap.putAll(existMap);
				resourceList.add(value);			
				auditmap.put(AuditType.HOST,newmap);
				// The initial status is stored in ELAAuditImpl's status map, so a later status
				// change can be compared with it there.
				ELAAuditImpl.getHostStatusMap().put(hostid, status);
			}		
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return resourceList;
		}
		@Override
		public List getUpdatedResource(DataObject dobj,Map auditmap)
		{
			List resourceList = new ArrayList();
			TableNames table = TableNames.HOSTDETAILS;
			String tablename = table.getTableNamefromTableNames();
			String columnid = table.getColumnID();	
			try
			{
				Long repid = (Long) dobj.getFirstValue(tablename,columnid);
				 table = TableNames.REPORTCONFIG;
				 tablename = table.getTableNamefromTableNames();			
				 String columnname = table.getColumnName();
				 String value  = (String) getfromdatabase(tablename, columnid, columnname, repid);
				 resourceList.add(value);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return resourceList;
		}
		@Override
		public List getDeletedResource(DataObject dobj,List deleteCrit,Map auditmap)
		{	
			List resourceList = new ArrayList();
			TableNames table = TableNames.HOSTS;
			table.getTableNamefromTableNames();
			String columnid = table.getColumnID();
			Criteria cri;
			Column col;
			// Only criteria on the Hosts id column count; when none match, the list is empty and
			// ELAAuditImpl writes no host delete entry.
			for(int i=0;i<deleteCrit.size();i++)
			{	
				cri = (Criteria) deleteCrit.get(i);				
				col = cri.getColumn();				
				if(col.getColumnName().equals(columnid))	
				{
					Long criValue = (Long) cri.getValue();	
					String resourceName = (String) ((Map)auditmap.get(AuditType.HOST)).get(criValue);
					resourceList.add(resourceName);
				}				
			}
			return resourceList;
		}
	};	
	/**
	 * This table's id and name columns seed the type's id-to-name map in ELAAuditImpl.init.
	 */
	public abstract TableNames getTableName(); 
	/**
	 * This exact table set marks an operation as an update of this type. A subset check on it also
	 * separates update from add in addtodBAuditTable.
	 */
	public abstract List getUpdateTables();  
	/**
	 * This table's first row supplies id, status and name when addtodBAuditTable takes its status
	 * branch.
	 */
	public abstract TableNames getUpdateTable();  
	public abstract boolean getAuditStatus();	 
	/**
	 * This table's presence in an operation's table list selects the type whatever the audit
	 * property says.
	 */
	public abstract TableNames getUniqueTable(); 
	public abstract List getAddedResource(DataObject dobj,Map auditmap);
	public abstract List getUpdatedResource(DataObject dobj,Map auditmap);
	/**
	 * deleteCrit holds the Criteria objects of the delete operation; only those on the type's id
	 * column are used.
	 */
	public abstract List getDeletedResource(DataObject dobj,List deleteCrit, Map auditmap);
	/**
	 * Returns true for every type, so addtodBAuditTable never stops at this check.
	 */
	public boolean isAuditNeeded(OperationInfo opinfo,AuditType auditcategory)
	{
		return true;
	}
	/**
	 * Reads the first value of columnname from the rows matched by a Criteria on columnidname with
	 * the given id, through DataAccess.get. It returns null when an exception is caught.
	 */
	private static Object getfromdatabase(String tablename,String columnname,String columnidname,Long id)
	{
		SelectQueryImpl selectqry;
		Object resource =null;
		try
		{
			selectqry = new SelectQueryImpl(new Table(tablename));		
			selectqry.addSelectColumn(new Column(tablename, "*"));
			DataObject db = DataAccess.get(tablename, new Criteria(new Column(tablename,columnidname),id, 0));
			resource  = db.getFirstValue(tablename, columnname);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return resource;
	}
	
}
