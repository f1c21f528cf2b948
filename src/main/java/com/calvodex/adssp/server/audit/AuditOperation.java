/*
 * Gives each audit table listed in AUDIT_TABLES one shared AuditOperation, built once in a static
 * block and looked up by exact table name. An instance inserts audit rows built from maps or JSON.
 * It compares the table's row count with TABLE_ROTATION_THRESHOLD to decide when the table is
 * moved aside and recreated. Every instance method is synchronized on its instance, so calls for
 * one table run one at a time while different tables proceed in parallel. Most methods catch and
 * log exceptions and report failure as null, false or no action.
 */
package com.calvodex.adssp.server.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.audit.BlockedUsersHistoryAuditReportHandler;
import com.calvodex.adssp.server.reports.tableoperations.MoveRecreateTableHandler;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditOperation {
	private static Logger logger = Logger.getLogger(AuditOperation.class.getName());
	/**
	 * Applies to both checkAndRotateTable and checkForBackUp: 499999 rows leaves a table alone,
	 * while 500000 or more makes it due.
	 */
	public static final int TABLE_ROTATION_THRESHOLD = 500000;

	public enum AUDIT_TABLES {

		STEP_AUDIT("SSPSTEMailAudit", "TIME"),
		NOTIFICATION_AUDIT("SSPNotificationAudit", "TIME"),
		SSP_AUDIT("SSPAudit","TIME"),
		USER_ATTEMPTS_AUDIT("SSPUserAttemptsAudit","TIME"),
		BLOCKED_USER_HISTORY_AUDIT(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.getTableName(),"BLOCKED_TIME"),
		SSP_AUTHENTICATOR_AUDIT("SSPAuthenticatorAudit","TIME"),
		SSP_MFA_ENROLLMENT_AUDIT("SSPMFAEnrollmentAudit","TIME"),
		SSP_MFA_AUDIT("SSPMFAAudit","TIME"),
		IDMF_APP_ACCESS_AUDIT("IDMFAppAccessAudit","TIMESTAMP"),
		SSP_APP_ACCESS_AUDIT("SSPAppAccessDetails", "TIMESTAMP"),
		SSP_APP_USER_PROVISION_DETAILS("SSPAppUserProvisionDetails", "TIMESTAMP");

		private final String name;
		private final String timeColumn;

		private AUDIT_TABLES(String tableName, String timeColumn) {
			this.name = tableName;
			this.timeColumn = timeColumn;
		}

		public String getName() {
			return name;
		}

		public String getTimeColumn() {
			return timeColumn;
		}
		
		/**
		 * Matches names ignoring case and returns null for an unknown table. getInstance instead
		 * needs the exact spelling used here.
		 */
		public static String getTimeColumn(String table) {
			AUDIT_TABLES auditTable[] = AUDIT_TABLES.values();
			for(AUDIT_TABLES temp:auditTable) {
				if(temp.getName().equalsIgnoreCase(table)) {
					return temp.getTimeColumn();
				}
			}
			return null;
		}

	}

	private String tableName;

	/**
	 * Filled only by the static block, so getInstance returns null for any table outside the enum
	 * or spelled with different case.
	 */
	private static final ConcurrentHashMap<String, AuditOperation> AUDIT_INSTANCES = new ConcurrentHashMap<String, AuditOperation>();

	static{
		try{
			for (AUDIT_TABLES auditTable : AUDIT_TABLES.values()) {
				// If two constants ever shared a table name, the first one's instance would be
				// kept.
				if (!AUDIT_INSTANCES.containsKey(auditTable.getName())) {
					AUDIT_INSTANCES.putIfAbsent(auditTable.getName(), new AuditOperation(auditTable.getName()));
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception in static block in AuditOperation :: " + e.getMessage(), e);
		}
	}

	private AuditOperation(String tableName) {
		this.tableName = tableName;
	}

	public static AuditOperation getInstance(String tableName) {
		return AUDIT_INSTANCES.get(tableName);
	}

	/**
	 * Supplies a new empty DataObject and delegates, so only this one row is written.
	 */
	public synchronized void addAudit(HashMap auditProps)
	{
		try
		{
			DataObject dO = DBUtil.getPersistence().constructDataObject();
			addAudit(auditProps, dO);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in addAudit method :: " +e.getMessage(),e);
		}
	}

	/**
	 * Each map key becomes a column name and each value is written unchanged. A non-String key
	 * raises a ClassCastException, which is caught and logged with no row written.
	 */
	public synchronized void addAudit(HashMap auditProps, DataObject dataObject)
	{
		try
		{
			Row row = new Row(tableName);
			for(Iterator it=auditProps.keySet().iterator(); it.hasNext(); ) {
				String key = (String) it.next();
				row.set(key, auditProps.get(key));
			}
			dataObject.addRow(row);
			DBUtil.getPersistence().update(dataObject);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in addAudit method :: "+e.getMessage(),e);
		}
	}

	/**
	 * The tableName parameter shadows the field, so the row goes to the named table rather than
	 * this instance's. The return value is the AUDIT_ID the row holds after the add. An empty
	 * auditProps makes getNames return null, so the loop throws and null is returned.
	 */
	public synchronized Long addMFAReportsAudit(String tableName, JSONObject auditProps)
	{
		try
		{
			DataObject dataObject=DBUtil.getPersistence().constructDataObject();
			Row r=new Row(tableName);
			String columnNames[]=JSONObject.getNames(auditProps);
			for(int i=0;i<columnNames.length;i++)
			{
				r.set(columnNames[i], auditProps.opt(columnNames[i]));
			}
			dataObject.addRow(r);
			DBUtil.getPersistence().add(dataObject);
			logger.log(Level.INFO, " Audit added successfully in table name : " + tableName);
			return (Long)r.get("AUDIT_ID");
		}
		catch(Exception e)
		{
			// This is a fallback for a failed insert into an SSPAuthenticatorAudit table. It
			// applies only when the five listed keys are present and every value is non-null. The
			// row is then written to the latest lookup table with AUTH_AUDIT_ID set to the current
			// maximum plus one, e.g. 41 becomes 42. put also changes the caller's auditProps, and
			// the method still returns null even when the fallback succeeds.
			if(tableName.contains("SSPAuthenticatorAudit")&&auditProps.has("AUTHENTICATOR_ID")&&auditProps.has("AUDIT_ID")&&auditProps.has("AUTHENTICATOR_CONFIG_NAME")&&auditProps.has("STATUS_TYPE")&&auditProps.has("STATUS_MESSAGE")
					&& auditProps.keySet().stream().allMatch(key -> auditProps.get(key)!=null)) {
				String lookupTableName=MFAAudit.getLastLookupTableNameFromMetatable("SSPAuthenticatorAudit");
				SelectQuery selectQuery=new SelectQueryImpl(Table.getTable(lookupTableName));
				selectQuery.addSelectColumn(Column.getColumn(lookupTableName, "AUTH_AUDIT_ID", "AUTH_AUDIT_ID").maximum());
				RelationalAPI relAPI = null;
				Connection conn=null;
				DataSet resultSet=null;
				try
				{
					relAPI=RelationalAPI.getInstance();
					conn=relAPI.getConnection();
					resultSet = relAPI.executeQuery(selectQuery, conn);
					if (resultSet.next()) {
						Long maxAuditId = resultSet.getAsLong(1);
						DBUtil.addRows(lookupTableName,
							new JSONArray().put(auditProps.put("AUTH_AUDIT_ID", maxAuditId + 1L)));
						logger.log(Level.INFO, " Audit added successfully in table :: "+ lookupTableName);
					}
				}
				catch(Exception exception) {
					logger.log(Level.SEVERE," Exception while table rotation audit ",exception);
				}
				finally {
					// Runs whether or not the query succeeded, so the connection opened for the
					// fallback is always released.
					DBUtil.closeQuietly(conn, resultSet);
				}
			}else {
			   logger.log(Level.SEVERE, "Exception in addMFAReportsAudit method :: " + e.getMessage(), e);
			}
			return null;
		}
	}

	/**
	 * The checks run in order: the table must exist, it must reach the threshold, and then the
	 * per-table exceptions apply. SSPMFAAudit is never rotated on its own, and SSPAppAccessDetails
	 * is skipped on its own too. Each of these moves only alongside its partner table. SSPAudit
	 * waits while a migration is running. Any other table goes through the single-argument
	 * moveRecreateTable.
	 */
	public synchronized void checkAndRotateTable(Long currentTime)
	{
		try
		{
			if(!ReportUtil.isAuditTableExist(tableName))
			{
				return;
			}

			String query="SELECT COUNT(*) FROM "+ tableName;

			int rowsCount = QueryUtil.getRowsCount(query);
			if(rowsCount < TABLE_ROTATION_THRESHOLD)
			{
				return;
			}
			if(tableName.equalsIgnoreCase("SSPMFAAudit"))
			{
				logger.log(Level.INFO," MFA Access Audit table count :: "+rowsCount+" Rotation ignored.");
				return;
			}
			if(tableName.equalsIgnoreCase("SSPAudit")&&MFAAudit.isMigrationRunning()) {
				logger.log(Level.INFO,"IDV migration is running in process so Rotation ignored.");
				return;
			}
			if(tableName.equalsIgnoreCase("SSPAuthenticatorAudit")) {
				logger.log(Level.INFO, " MFA Access Audit Tables going to be rotate.");
				// Both tables get the same postfix, so the moved pair can be matched by suffix.
				Long auditTablePostfixName=currentTime;
				MoveRecreateTableHandler.getInstance().moveRecreateTable("SSPMFAAudit",auditTablePostfixName);
				MoveRecreateTableHandler.getInstance().moveRecreateTable(tableName,auditTablePostfixName);
				logger.log(Level.INFO, " MFA Access Audit Tables Rotation completed.");
				return;
			  }else if(tableName.equalsIgnoreCase("SSPAppAccessDetails")) {
				return;
			   }
			 
			if(tableName.equalsIgnoreCase("IDMFAppAccessAudit")) {
				logger.log(Level.INFO,tableName+" App Access Audit Tables going to be rotate.");
				// This branch takes its own timestamp and ignores the currentTime argument, but it
				// still shares one postfix across the pair.
				Long auditTablePostfixName=System.currentTimeMillis();
				MoveRecreateTableHandler.getInstance().moveRecreateTable(tableName,auditTablePostfixName);
				MoveRecreateTableHandler.getInstance().moveRecreateTable("SSPAppAccessDetails",auditTablePostfixName);
				logger.log(Level.INFO, tableName+" App Access Audit Tables Rotation completed.");
				return;
			 }
			MoveRecreateTableHandler.getInstance().moveRecreateTable(tableName);
			return;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in checkAndRotateTable method :: " +e.getMessage(),e);
		}
	}

	public synchronized void checkAndRotateTable()
	{
		checkAndRotateTable(System.currentTimeMillis());
	}

	/**
	 * Applies the same threshold test as checkAndRotateTable but skips the existence check; an
	 * error, such as a missing table, is logged and yields false.
	 */
	public synchronized Boolean checkForBackUp()
	{
		try
		{
			String query="SELECT COUNT(*) FROM "+ tableName;
			int rowsCount=QueryUtil.getRowsCount(query);
			if(rowsCount >= TABLE_ROTATION_THRESHOLD)
			{
				return true;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in checkForBackUp method",e);
			return false;
		}
		return false;
	}

	/**
	 * Reports whether this instance's table holds a row whose UNIQUE_GENERATION_ID equals
	 * uniqueGenId.
	 */
	public synchronized Boolean isAuditReportAvailable(String uniqueGenId)
	{

		return DBUtil.isRowExist(tableName, new Criteria(Column.getColumn(tableName, "UNIQUE_GENERATION_ID"), uniqueGenId, QueryConstants.EQUAL));

	}
}
