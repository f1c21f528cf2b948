/*
 * Answers the admin server's sync requests on a collector and removes the data that collectors
 * have synced. sync() takes a request keyword: a reset writes "cleared" or "failed" to the output
 * stream, a delete stops the sync schedule and records the deleted status, and an archive request
 * writes key=value lines about the SCP transfer. deleteSyncData() runs one SQL delete per synced
 * table. The WHERE clause for each table is built by getDeleteCriteria() and getCriteria() from
 * each collector's START_ID range. getCentralArchiveStatus() is protected so a subclass can
 * exclude the archived-files table from deletion.
 */
package com.calvodex.ela.server.enterprise.dc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.ssh.ScpFileUploader;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.ela.server.distributed.ManagedServerSyncScheduler;
import com.calvodex.ela.server.distributed.ManagedServerSyncStateReset;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.ela.server.enterprise.EnterpriseException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

/** 
 * Handles sync requests from the admin server and deletes the synced data of collectors.
 */
public class DefaultDataSynchronizer implements DataSync{
	
	private void saveDeletedInfo(){
		try{
			DistributedSystemUtil.updateEnterpriseProperties("isDeleted", "true");
		}catch(IOException ex){
			DistributedSystemProperties.LOGGER.log(Level.INFO, "Problem while accessing enterprise.txt file to update delete status");
		}
	}

	/**
	 * Dispatches on the exact, case-sensitive request keyword; "sData" is only logged, and any
	 * other value, including null, throws EnterpriseException.
	 */
	public void sync(String toProcess, OutputStream out) throws EnterpriseException {
		if("rPtr".equals(toProcess)){
			DistributedSystemProperties.LOGGER.log(Level.INFO, "Received {0} request from admin server", new Object[]{toProcess});
			clearAndUpdate(out);
		}else if("del".equals(toProcess)){
			DistributedSystemProperties.LOGGER.log(Level.INFO, "Received {0} request from admin server", new Object[]{toProcess});
			// enterprise collector companion should stop sync schedule and reset the sync status to default
			ManagedServerSyncScheduler.stopSyncSchedule(DistributedSystemConstants.RequestFrom.DISTRIBUTED_MS_DELETION);
			// The schedule is stopped before the state is reset and the deleted flag is saved. A
			// failure to write the flag is only logged, so a delete request never fails at this
			// step.
			ManagedServerSyncStateReset.resetSyncStatus(DistributedSystemConstants.RequestFrom.DISTRIBUTED_MS_DELETION);
			saveDeletedInfo(); // enterprice collector companion should save collector deleted status
		}else if("archive".equals(toProcess)) {
			DistributedSystemProperties.LOGGER.log(Level.INFO, "Received {0} request from admin server", new Object[]{toProcess});
			syncArchive(out);
		}else if("sData".equals(toProcess)){
			DistributedSystemProperties.LOGGER.log(Level.FINER, "sync module moved from enterprise to distributed");
		}else{
			throw new EnterpriseException("Problem while syncing, Unknow entity " + toProcess + " passed for syncing");
		}
	}
	
	/**
	 * Writes a Start line, the transfer-complete flag and a Completed line, each ending in a
	 * newline. Checksums are written between them only when the transfer is complete, and
	 * resetVariable() is called only after they are sent. Any write or upload-state failure
	 * becomes an EnterpriseException.
	 */
	private void syncArchive(OutputStream out) throws EnterpriseException {
		try{
			out.write("centralArchiveProcessing=Start\n".getBytes());
			out.write(("isScpfileTransferComplete="+ScpFileUploader.isScpfileTransferComplete+"\n").getBytes());
			
			if(ScpFileUploader.isScpfileTransferComplete){
				out.write(ScpFileUploader.getCheckSumValues().getBytes());
				ScpFileUploader.resetVariable();
			}
			out.write("centralArchiveProcessing=Completed\n".getBytes());
		}catch(Exception exp){
			throw new EnterpriseException("Error occuried while syncing archive", exp);
		}
	}

	/**
	 * we come to know what to delete based on the cid sent to us
	 * eg:- delete from weblogQ where start_id between 
	 */
	public void deleteSyncData(String[] cidArr) throws EnterpriseException {
		// Builds one delete per table in the sync list, all run on one plain JDBC statement. Any
		// failure, including a null DataObject surfacing later, is rethrown as
		// EnterpriseException, and the statement and connection are closed in the finally block.
		Connection con=null;
		Statement stmt = null;
		
		try{
			DataObject dobj = getCollectorDO(cidArr);
			
			LinkedHashMap<String, String> tablesToSyncMap = DistributedSystemProperties.getInstance().getTablesToSyncMap();
			ArrayList<String> tablesToSyncList = DistributedSystemProperties.getInstance().getTablesToSyncList();
			con = RelationalAPI.getInstance().getConnection(); 
			stmt = con.createStatement();
			boolean isCentralArchiveEnabled = getCentralArchiveStatus();
			
			// Walks the sync list from last to first, so tables later in the list are cleared
			// before earlier ones.
			for(int i=tablesToSyncList.size()-1 ; i >= 0 ; i--){
				String tableName = tablesToSyncList.get(i);
				String columnName = tablesToSyncMap.get(tableName);
				
				// When central archiving is reported on, SysArchivedFiles rows are kept; the name
				// match ignores case.
				if(isCentralArchiveEnabled && "SysArchivedFiles".equalsIgnoreCase(tableName))
					continue;
				
				StringBuilder completeString = new StringBuilder(" delete from ");
				
				completeString.append(tableName);
				completeString.append(" where ");
				
				String crit= getDeleteCriteria(dobj,tableName,columnName);
				
				// A null criteria means no collector rows were found, so that table is left alone
				// rather than deleted without a WHERE clause.
				if(crit != null ){
				
					completeString.append(crit);
					
					DistributedSystemProperties.LOGGER.log(Level.FINE, " Modified :::: DefaultDataSynchronizer.deleteSyncData() Delete QUERY formed is ::::::::::::::::::::{0} ",completeString.toString());
					
					int returnRows = stmt.executeUpdate(completeString.toString());
					
					DistributedSystemProperties.LOGGER.log(Level.FINE,  " DefaultDataSynchronizer.deleteSyncData() Total Rows delete/update is ::::::::::: "+returnRows);
				}
				
			}
			DistributedSystemProperties.LOGGER.log(Level.FINE, " Executed all statements. Now commiting them.");
			
		}catch(Exception e) {
			throw new EnterpriseException(e);
		}finally{
			try{if(stmt != null)stmt.close();}catch(Exception e){e.printStackTrace();}
			try{if(con != null)con.close();}catch(Exception e){e.printStackTrace();}
		}
		
	}
	
	/**
	 * ORs together one range clause per collector row. For collectors with START_IDs 1000000000
	 * and 3000000000 the result is "(clause1) OR (clause2)". With no rows, or if reading the rows
	 * throws, the result is null.
	 */
	private String getDeleteCriteria(DataObject dobj, String tableName, String columnName){
		String FinalCrit =null;
		StringBuffer finalCrit=null;
		try{
			Iterator itr = dobj.getRows("Collectors");
			while(itr.hasNext()){
				Row cRow = (Row)itr.next();
				Long startID = (Long)cRow.get("START_ID");
				String crit = getCriteria(tableName,columnName,startID);
				// On the first row a fresh buffer is made without a separator, and " OR " is put
				// in front of each later clause.
				finalCrit = finalCrit == null? new StringBuffer():finalCrit.append(" OR ");
				finalCrit.append(crit);
			}
			FinalCrit = finalCrit != null ? finalCrit.toString():null;
		}catch(Exception e){e.printStackTrace();}
		
		DistributedSystemProperties.LOGGER.log(Level.FINE, " DefaultDataSynchronizer.getDeleteCriteria() final delete criteria is :::::::::::::{0} ", FinalCrit);
		
		return FinalCrit;
		
	}
	
	/**
	 * Builds a parenthesised condition on table.column for one collector. For START_ID 1000000000
	 * and a START_ID list of [1000000000, 2000000000], it gives: between 1000000000 and
	 * 1999999999, or (not between 2000000000 and 2999999999 and > 999999999). If reading the list
	 * fails, the list stays empty and only the between clause, plus the Hosts clause, is kept.
	 */
	private String getCriteria(String tableName, String columnName, Long startID) {
		
		List<Long> startIDList = new ArrayList<Long>() ;
		try{
			startIDList	=AdminServerUtil.getInstance().getStarIDList();
		}catch(Exception e){e.printStackTrace();}
		
		// Each collector owns a block of one billion IDs, from startID to startID + 999999999.
		Long endID = new Long(startID+999999999);
		
		String criteriaColumn = tableName + "." + columnName;

		StringBuffer finalCriteria = new StringBuffer(" ( ");
		finalCriteria.append(" ( ");
		finalCriteria.append(criteriaColumn);
		finalCriteria.append(" between ");
		finalCriteria.append(startID);
		finalCriteria.append(" and ");
		finalCriteria.append(endID);
		finalCriteria.append(" ) ");

		if(startIDList.size() >1 ){
			finalCriteria.append(" or ");
			finalCriteria.append(" ( ");
		}
		
		// j counts the exclusion clauses written so far. An " and " is added only while more
		// clauses from other collectors are still to come, which assumes the collector's own
		// START_ID is in the list.
		int j=1;
		for(int i=0; i < startIDList.size(); i++){
			if(!startIDList.get(i).equals(startID)){
				Long tmpEndID = startIDList.get(i) + 999999999;
				finalCriteria.append(criteriaColumn);
				finalCriteria.append(" not between ");
				finalCriteria.append(startIDList.get(i));
				finalCriteria.append(" and ");
				finalCriteria.append(tmpEndID);
				if(j+1 < startIDList.size() ){
					finalCriteria.append(" and ");
					j++;
				}
			}  
		}

		if(startIDList.size() > 1 ){
			finalCriteria.append(" and ");
			finalCriteria.append(criteriaColumn);
			finalCriteria.append(" > ");
			finalCriteria.append(999999999);
			finalCriteria.append(" ) ");
		}

		// With a single START_ID there are no other collectors to exclude, so every ID above this
		// collector's block is matched as well.
		if(startIDList.size() == 1 ){
			finalCriteria.append(" or ");
			finalCriteria.append(criteriaColumn);
			finalCriteria.append(" > ");
			finalCriteria.append(endID);
		}
				
		/**
		* For Hosts the range is 0 to 999999999 for the others it is 1000000000 to inf 
		*/
		if(tableName.equals("Hosts")){
			finalCriteria.append(" or ");
			finalCriteria.append(criteriaColumn);
			finalCriteria.append(" <= ");
			finalCriteria.append(999999999);
		}

		finalCriteria.append(" ) ");
		DistributedSystemProperties.LOGGER.log(Level.FINER, " DefaultDataSynchronizer.getCriteria() Value of Criteria returned is ::::::::::::::: {0} ", finalCriteria.toString());
		return finalCriteria.toString();
	}
	
	/**
	 * Loads every Collectors row whose CID is in the array. If the query fails, the error is
	 * printed and null is returned.
	 */
	private DataObject getCollectorDO(String[] cidArr){
		DataObject dobj=null;
		try{
			SelectQueryImpl sql = new SelectQueryImpl(new Table("Collectors"));
			sql.addSelectColumn(new Column("Collectors","*"));
			// 8 = IN comparator
			Criteria crit = new Criteria(new Column("Collectors","CID"), cidArr, 8);
			sql.setCriteria(crit);
			dobj = com.adventnet.persistence.DataAccess.get(sql);
		}catch(Exception e){e.printStackTrace();}
		return dobj;
	}
	
	private void clearAndUpdate(OutputStream out){
		// Writes "cleared" or "failed" with no newline. DeleteCollectorDetails.processResponse
		// compares the first line of the reply with "cleared", and a write failure is only logged.
		boolean success = ManagedServerSyncStateReset.resetSyncStatus(DistributedSystemConstants.RequestFrom.DISTRIBUTED_MS_RPTR);
		
		try{
		 out.write(success?"cleared".getBytes():"failed".getBytes());
		}catch(IOException e){
			DistributedSystemUtil.log(e);
		}
	}
	
	/**
	 * Always false here, so SysArchivedFiles is deleted like any other table unless a subclass
	 * overrides this.
	 */
	protected boolean getCentralArchiveStatus(){
		return false;
	}
	
}
