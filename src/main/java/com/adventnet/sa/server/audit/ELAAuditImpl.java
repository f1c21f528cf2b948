/*
 * Keeps in-memory id-to-name maps per AuditType and a host status map, and turns persistence
 * operations into technician audit entries. init should run first: it loads every type's names
 * from its table and all host statuses, which the add, delete and status paths later read.
 * processAudit picks the first AuditType whose unique table appears in the operation, or whose
 * update tables match it exactly. addtodBAuditTable then chooses the action from the operation
 * code and commits one entry naming the affected resources. The maps are plain static HashMaps,
 * and name updates replace a type's map with a merged copy.
 */
package com.adventnet.sa.server.audit;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ELAAuditImpl 
{
	/**
	 * Fetched once when the class loads and fetched again on every addtodBAuditTable call.
	 */
	private static Persistence persistence = PersistenceDBUtil.getPersistence();
	/**
	 * Names of deleted rows are looked up here, because a delete carries only criteria and not the
	 * removed rows.
	 */
	private static HashMap<AuditType,Map> auditmap = new HashMap();
	/**
	 * Maps each host id to its last known status integer, which is compared with a new status to
	 * choose between enable, disable and plain update.
	 */
	private static HashMap hoststatusmap = new HashMap();
    private static HashMap fimstatusmap = new HashMap();
	private static final Logger LOGGER = Logger.getLogger(ELAAuditImpl.class.getName());
	
	public static HashMap getHostStatusMap()
	{
		return hoststatusmap;
	}
    public static HashMap getFIMStatusMap()
    {
    	return fimstatusmap;
    }
	/**
	 * The type string is matched case-sensitively, and unknown strings are ignored. As in
	 * AuditType, existing entries override the new pair for the same id, and a type with no map
	 * yet makes putAll throw NullPointerException.
	 */
	public static void addToAuditResource(String type,Long id,String value)
	{
		AuditType auditType;
		switch(type)
		{
			case "ARCHIVE":
				auditType  = AuditType.ARCHIVE;
				break;
			case "HOST":
				auditType = AuditType.HOST;
				break;
			case "FILTER":
				auditType = AuditType.FILTER;
				break;
			case "REPORT": 
				auditType = AuditType.REPORT;
				break;
			default:
				return;
		}
		HashMap newmap = new HashMap();
		Map existMap  = (Map)auditmap.get(auditType);
		newmap.put(id, value);	
		newmap.putAll(existMap);
		auditmap.put(auditType,newmap);
	}
	/**
	 * Loads every row of the table into an id-to-name map; a failure is printed and the rows read
	 * so far are returned, possibly none. Ids must be Long and names String.
	 */
	private static Map getMap(String tablename,String columnname,String columnid)
	{
		Map<Long,String> map = new HashMap();
		SelectQueryImpl selectqry;
		try
		{
			selectqry = new SelectQueryImpl(new Table(tablename));		
			selectqry.addSelectColumn(new Column(tablename, "*"));
			DataObject db = persistence.get(selectqry);
			Iterator itr = db.getRows(tablename);
			while(itr.hasNext())
			{
				Row row = (Row) itr.next();
				Long id = (Long) row.get(columnid);
				String name = (String) row.get(columnname);
				map.put(id, name);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return map;
	}
	/**
	 * Reads each HostDetails row's id column and, from its name column, an Integer status,
	 * overwriting any earlier status for that id.
	 */
	private static void populateHoststatus()
	{
		TableNames table = TableNames.HOSTDETAILS;
		SelectQueryImpl selectqry;
		try
		{
			String tablename = table.getTableNamefromTableNames();
			selectqry = new SelectQueryImpl(new Table(tablename));		
			selectqry.addSelectColumn(new Column(tablename, "*"));
			DataObject db = persistence.get(selectqry);
			Iterator itr = db.getRows(tablename);
			while(itr.hasNext())
			{
				Row row = (Row) itr.next();
				Long id = (Long) row.get(table.getColumnID());
				int status = (Integer) row.get(table.getColumnName());
				hoststatusmap.put(id,status);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Each type's map is loaded from getTableName(), so HOST names come from Hosts while status
	 * changes are read from HostDetails.
	 */
	public static void init()                
	{
		for(AuditType elaaudit : AuditType.values())
		{
			TableNames tablenameobj = elaaudit.getTableName();
			String tablename = tablenameobj.getTableNamefromTableNames();			
			String columnname = tablenameobj.getColumnName();
			String columnid = tablenameobj.getColumnID();
			Map idvsname = getMap(tablename,columnname,columnid); 
			auditmap.put(elaaudit, idvsname);
			LOGGER.log(Level.FINER, "auditmap in ELAAuditImpl{0}:::", auditmap);
		}
		populateHoststatus();
	}	
	/**
	 * Returns false only when ReportConfig is the sole table. Since this check runs on the first
	 * iteration, such operations are never audited. Otherwise it returns true whether or not an
	 * entry was written. At most one type is audited because the loop stops at the first match.
	 * For example, ["HostDetails"] matches no earlier type and selects HOST through its unique
	 * table.
	 */
	public static boolean processAudit(OperationInfo opInfo)
	{	
		List tables = opInfo.getTableNames();
		for(AuditType elaauditcategory : AuditType.values())
		{
			TableNames uniqueTableobj = elaauditcategory.getUniqueTable();
			String uniqueTable = uniqueTableobj.getTableNamefromTableNames();			
			if(tables.contains("ReportConfig") && tables.size() == 1)
			{
				return false;
			}
			// The unique table alone is enough, while the exact-set update match also needs the
			// audit property. So filteraudit=false suppresses only update-only filter operations,
			// not those touching SyslogFilter.
			if(tables.contains(uniqueTable) || (tables.containsAll(elaauditcategory.getUpdateTables()) && elaauditcategory.getUpdateTables().containsAll(tables) && elaauditcategory.getAuditStatus()))
			{
				addtodBAuditTable(elaauditcategory,opInfo,tables);
				break;
			}
		}
		return true;
	}
	/**
	 * Performs the same lookup as AuditType's helper, but only DataAccessException is caught; a
	 * non-String value throws ClassCastException to the caller.
	 */
	private static String getfromDB(String table,String columnName,String columnId,Long id)
	{
		String resource = null;
		try
		{
			resource = (String) DataAccess.get(table, new Criteria(new Column(table, columnId), id, 0)).getFirstValue(table, columnName);
		}
		catch(DataAccessException de)
		{
			de.printStackTrace();
		}
		return resource;
	}
	/**
	 * Code 1 yields UPDATE or ADD, code 2 yields ENABLE, DISABLE or UPDATE, and code 3 yields
	 * DELETE. Any other code, or a null action, commits nothing, and all exceptions are printed
	 * here.
	 */
	private static void addtodBAuditTable(AuditType auditcategory,OperationInfo opinfo,List tablelist)
	{
		try
		{
			persistence = PersistenceDBUtil.getPersistence();
			
			DataObject dobj= opinfo.getDataObject();
			if(!auditcategory.isAuditNeeded(opinfo, auditcategory))
			{
				return;
			}
			TableNames tablenameobj = auditcategory.getTableName();
			String columnid = tablenameobj.getColumnID();				
			List<String> resourceNamelist = new ArrayList<String>();			
			Credential userCredential = AuthUtil.getUserCredential();
			// The module is looked up by the AuditType constant's name.
			ELATechnicianAuditEntry.AuditModules auditModule = ELATechnicianAuditEntry.AuditModules.getAuditModule(auditcategory.name());
			ELATechnicianAuditEntry.AuditActions auditAction=null;
			// With no user credential, no entry is written at all.
			if(userCredential != null)
			{
				String loginName = userCredential.getLoginName();
				if(loginName == null)
				{
					loginName = "EventLog_System";
				}
				// containsAll here only requires the operation's tables to lie within the update
				// set. So a filter operation that also touches SyslogFilter falls through to the
				// add branch.
				if(opinfo.getOperation()==1 && auditcategory.getUpdateTables().containsAll(tablelist))
				{
					resourceNamelist = auditcategory.getUpdatedResource(dobj,auditmap);
					auditAction = ELATechnicianAuditEntry.AuditActions.UPDATE;
				}
				else if(opinfo.getOperation() == 1)
				{	
					// Host operations with code 1 produce no entry.
					if(auditModule.equals(ELATechnicianAuditEntry.AuditModules.HOST))
					{
					    auditAction = null;
					}
					else
					{
						resourceNamelist = auditcategory.getAddedResource(dobj,auditmap);
						auditAction = ELATechnicianAuditEntry.AuditActions.ADD;
					}
				}
				else if(opinfo.getOperation() == 2 && auditcategory != AuditType.ARCHIVE)
				{	
					TableNames updatetableObj = auditcategory.getUpdateTable();
					String updatetable = updatetableObj.getTableNamefromTableNames();
					String statuscolumn = updatetableObj.getStatusColumn();
					String colname = updatetableObj.getColumnName();
					// The first row of the type's update table supplies id, status and name;
					// archives never reach this branch.
					Row enadisRow = dobj.getRow(updatetable);
					int status;
					if(auditcategory == AuditType.HOST)
					{
						Long hostid = (Long)enadisRow.get(columnid);
						String res = (String)auditmap.get(auditcategory).get(hostid);
						// A host missing from the status map gets an assumed previous status of 1,
						// and its name is read from Hosts and merged into the HOST map.
						int existingstatus = 1;
						if(!hoststatusmap.containsKey(hostid))
						{
							res = getfromDB("Hosts","HOST_NAME","HOST_ID",hostid);
							HashMap newmap = new HashMap<Long,String>();
							Map existMap = (Map)auditmap.get(AuditType.HOST);
							newmap.put(hostid, res);
							newmap.putAll(existMap);
							auditmap.put(AuditType.HOST,newmap);	
						}
						else
						{
							existingstatus = (Integer)hoststatusmap.get(hostid);
						}
						status = (Integer)enadisRow.get(statuscolumn);
						// The XOR is 1 only when old and new differ in the lowest bit. Old 1 and
						// new 0 gives 1, so the action is DISABLE and the map is updated; 1^1=0
						// and 1^3=2 both stay UPDATE with the map untouched.
						int statusresult = existingstatus ^ status;
						auditAction =  ELATechnicianAuditEntry.AuditActions.UPDATE;
						if(statusresult == 1)
						{
							auditAction = status == 1 ? ELATechnicianAuditEntry.AuditActions.ENABLE : ELATechnicianAuditEntry.AuditActions.DISABLE;
							hoststatusmap.put(hostid,status);
						}
						resourceNamelist.add(res);
						String typeColumn = updatetableObj.getTypeColumn();
						String type = (String) enadisRow.get(typeColumn);
						PropertyHandler propertyHandler = PropertyHandler.getInstance();
						// The host's type column is compared with each entry of the
						// comma-separated supported platform list exactly, with no trimming.
						String[] cloudSources = propertyHandler.getSupportedCloudPlatforms().split(",");
						boolean isCloudSource = Arrays.asList(cloudSources).contains(type);
						// cloud and Darkweb sources are not audited here
						if(isCloudSource || res.equalsIgnoreCase("Darkweb") ) {
                            auditAction = null;
                        }
					}
					else
					{
						// For filters and reports, status 1 means ENABLE and anything else
						// DISABLE, and the name comes from the row rather than the cached map.
						status = (Integer)enadisRow.get(statuscolumn);
						auditAction = status == 1 ? ELATechnicianAuditEntry.AuditActions.ENABLE : ELATechnicianAuditEntry.AuditActions.DISABLE;
						String res = (String)enadisRow.get(colname);
						resourceNamelist.add(res);
					}
				}
				else if(opinfo.getOperation() == 3)
				{									
					List deleteCrit = opinfo.getInputDeleteCriterias();
					resourceNamelist = auditcategory.getDeletedResource(dobj,deleteCrit,auditmap);
					if(auditcategory == AuditType.HOST && resourceNamelist.isEmpty())
					{
						auditAction = null;
					}
					else {
						auditAction = ELATechnicianAuditEntry.AuditActions.DELETE;
					}
					List tables = opinfo.getTableNames();
					// Host deletes that also touch the cloud-accounts mapping table are filed
					// under the cloud account activity module instead of the host module.
					if(auditcategory == AuditType.HOST && tables.contains(TableNames.CLOUD_ACCOUNTS_VS_HOSTS.getTableNamefromTableNames())) {
						auditModule = ELATechnicianAuditEntry.AuditModules.CLOUD_ACCOUNT_ACTIVITY;
					}
				}
				LOGGER.log(Level.FINER, "ResourceNamelist in ELAAuditImpl {0}:::", resourceNamelist);
				if(auditAction != null)
				{										
					// The message key is AUDIT_ followed by the action and module names, and
					// resource names are joined with commas; String.join writes a null name as
					// "null".
					new ELATechnicianAuditEntry(auditModule,auditAction,"AUDIT_" + auditAction.name() + "_" + auditModule.name(),String.join(",",resourceNamelist),"ads.technician_audit.success.message").commitEntry();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
