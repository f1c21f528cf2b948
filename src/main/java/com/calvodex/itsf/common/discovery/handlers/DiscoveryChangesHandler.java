/*
 * Applies one discovery pass to the real tables by comparing them with a temp table that holds the
 * freshly discovered rows. For each object type, handleDeletes removes the matching rows,
 * handleInserts copies temp rows that have no primary-key match in the real table, and
 * handleUpdates copies the non-null temp values onto rows that match. Each step tells the
 * implementation returned by ImplProvider.getDiscoveryChangesImpl() about every row, so changes
 * gather in discoveryChangesDo until flushDiscoveryChanges writes them out. Subclasses supply the
 * temp table and the hooks for device changes and renames. tempTableName must be set before any
 * step runs, since every query is built on it.
 */
package com.calvodex.itsf.common.discovery.handlers;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DiscoveryChangesHandler {
	/**
	 * Shared with the changes adapter on every call, so all three steps add to the same object
	 * until it is flushed.
	 */
	protected DataObject discoveryChangesDo = new WritableDataObject();
	public static final int BATCH_SIZE = 500;
	protected String tableName;
	protected String tempTableName;
	private static final Logger LOGGER = Logger.getLogger(DiscoveryChangesHandler.class.getName());
	protected boolean isFullSync;
	/**
	 * Exposed through getRenamedDevices as the same map object, so callers see and can change its
	 * contents.
	 */
	protected Map<Long, String> renamedDevices = new HashMap<Long, String>();


	/**
	 * The subclass hook for one object type; which of the steps it drives, and in what order, is
	 * up to the subclass.
	 */
	protected abstract void handleChanges(int objectType);
	protected abstract void handleDeviceChanges(int objectType, DataObject obj);
	protected abstract void handleDeviceRename(DataObject oldDo, String tableName) throws DataAccessException; 
	/**
	 * Creates (or empties) tempTableName, the table the discovered rows are written to.
	 */
	public abstract void createTempTable() throws MetaDataException, DataAccessException, SQLException;
	

	public void setFullSync(boolean full) {
		isFullSync = full;
	}
	
	public Map<Long,String> getRenamedDevices(){
		return renamedDevices;
	}

	public String getTempTableName(){
		return tempTableName;
	}
	
	public String getTableName() {
		return tableName;
	}

	public void setTempTableName(String tempTableName){
		this.tempTableName=tempTableName;
	}
	
	/**
	 * Any exception is logged and swallowed, so a failed delete leaves the tables unchanged and
	 * the caller carries on. For OU, computer, OU container, user and group types, rows are chosen
	 * by temp-table OBJECT_GUID in deletes and not in pwdLastSetDeletes.
	 */
	public void handleDeletes(int objectType, Set<String> deletes, Set<String> pwdLastSetDeletes, long tempTableid) {
		try {
			String table= DiscoveryChangesUtil.getTableForObjectType(objectType);
			LOGGER.info("Handling Deletes for the objectType : " + table);

			ArrayList<String> pkey = DiscoveryChangesUtil.getPKList(objectType);

			DeleteQuery deleteQuery= new DeleteQueryImpl(table);
			// The left join lets the criteria name temp-table columns while the delete still
			// removes rows from the real table.
			Join join = new  Join(table,tempTableName,pkey.toArray(new String[0]),pkey.toArray(new String[0]), Join.LEFT_JOIN);
			deleteQuery.addJoin(join);
			Criteria finalCriteria = null;
			Criteria pkosCri= null;
			Long objectTypevalue = null;

			if (objectType == DiscoveryChangesConstant.ObjectType.DOMAIN_ORGANIZATIONALUNITS || objectType == DiscoveryChangesConstant.ObjectType.COMPUTER || objectType == DiscoveryChangesConstant.ObjectType.DOMAIN_OUCONTAINER || objectType == DiscoveryChangesConstant.ObjectType.USERS || objectType == DiscoveryChangesConstant.ObjectType.GROUPS) {
				// If deletes is null or empty, finalCriteria stays null: the adapter is still
				// called with null and no delete runs.
				if (deletes != null && deletes.size() > 0) {
					finalCriteria = new Criteria(Column.getColumn(tempTableName, DiscoveryChangesConstant.DomainDiscoveryProperties.OBJECT_GUID), deletes.toArray(), QueryConstants.IN);
					if (pwdLastSetDeletes != null && !pwdLastSetDeletes.isEmpty()) {
						finalCriteria = finalCriteria.and(new Criteria(Column.getColumn(tempTableName, DiscoveryChangesConstant.DomainDiscoveryProperties.OBJECT_GUID), pwdLastSetDeletes.toArray(), QueryConstants.NOT_IN));
					}
				}
			} else {
				for (String ppkey : pkey) {
					Criteria cri = new Criteria(Column.getColumn(tempTableName, ppkey), objectTypevalue, QueryConstants.EQUAL);
					finalCriteria = finalCriteria == null ? cri : finalCriteria.or(cri);
					pkosCri = pkosCri == null ? cri : pkosCri.and(cri);
				}
				finalCriteria = finalCriteria == null ? pkosCri : finalCriteria.and(pkosCri);
			}
			deleteQuery.setCriteria(finalCriteria);
			// The adapter is called before the delete query runs, so it gets the criteria while
			// the matching rows still exist.
			ImplProvider.getDiscoveryChangesImpl().handleDeletes(objectType, discoveryChangesDo, finalCriteria, tempTableid);

			if (finalCriteria!= null){
				PersistenceHandler.getPersistence().delete(deleteQuery);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", ex);
		}
	}


	/**
	 * used to handle inserts during incremental sync.
	 * inserts all the new obj into object type table from the temp table
	 * @param objectType type of object
	 * @param perm_deleted_guid Guids of permanently deleted objects. These will be removed from insert list.
	 * @param onetime_onetoone_Deletes Guids excluded from the insert list for OU and OU container types
	 */
	public  void handleInserts(int objectType, Set<String> perm_deleted_guid,ArrayList<String> onetime_onetoone_Deletes){
		try {
			long batchCount=1;
			String table= DiscoveryChangesUtil.getTableForObjectType(objectType);
			LOGGER.info("Handling Inserts for the objectType : " + table);

			ArrayList<String> pkey= DiscoveryChangesUtil.getPKList(objectType);
			boolean qProceed = true;
			while(qProceed) {
				SelectQuery selectQuery= new SelectQueryImpl(Table.getTable(tempTableName));
				selectQuery.addSelectColumn(Column.getColumn(tempTableName, "*"));
				Join join = new  Join(tempTableName,table,pkey.toArray(new String[0]),pkey.toArray(new String[0]), Join.LEFT_JOIN);
				selectQuery.addJoin(join);
				Criteria finalcri= null;
				for(String ppkey:pkey){
					// With the left join, a null real-table key column means the temp row has no
					// match yet; any one null key column is enough because the criteria are ORed.
					Criteria cri = new Criteria(Column.getColumn(table, ppkey), null, QueryConstants.EQUAL);
					finalcri= finalcri== null ? cri : finalcri.or(cri);
					selectQuery.addSortColumn(new SortColumn(Column.getColumn(tempTableName, ppkey), true));
				}
				if(perm_deleted_guid != null && !perm_deleted_guid.isEmpty()) {
					Criteria criteria = new Criteria(Column.getColumn(tempTableName, "OBJECT_GUID"), perm_deleted_guid.toArray(new String[0]), QueryConstants.NOT_IN);
					finalcri = criteria.and(finalcri);
				}

				if(objectType==DiscoveryChangesConstant.ObjectType.DOMAIN_OUCONTAINER ||objectType==DiscoveryChangesConstant.ObjectType.DOMAIN_ORGANIZATIONALUNITS){
					if(onetime_onetoone_Deletes != null && !onetime_onetoone_Deletes.isEmpty()){
						Criteria criteria = new Criteria(Column.getColumn(tempTableName, "OBJECT_GUID"),  onetime_onetoone_Deletes.toArray(new String[0]), QueryConstants.NOT_IN);
						finalcri = criteria.and(finalcri);
					}
				} else {
					// Types other than the OU types only insert temp rows that have an OBJECT_SID,
					// and for them onetime_onetoone_Deletes is not used.
					Criteria criteria = new Criteria(Column.getColumn(tempTableName, "OBJECT_SID"), null, QueryConstants.NOT_EQUAL);
					finalcri = criteria.and(finalcri);
				}
				selectQuery.setCriteria(finalcri);
				selectQuery.setRange(new Range(1,50));

				DataObject obj = PersistenceHandler.getPersistence().get(selectQuery);
				DataObject resultant = new WritableDataObject();
				Iterator iter = obj.getRows(tempTableName);
				while(iter.hasNext()){
					Row temprow = (Row)iter.next();
					Row newrow = new Row(table);
					// Copies every column by name, so the temp table's column names must match
					// those of the real table.
					for(int col = 0;col < temprow.getColumns().size(); col++){
						String colmName = (String)temprow.getColumns().get(col);
						newrow.set(colmName, temprow.get(colmName));
					}
					ImplProvider.getDiscoveryChangesImpl().handleInserts(objectType, discoveryChangesDo, newrow);
					resultant.addRow(newrow);
				}
				PersistenceHandler.getPersistence().add(resultant);
				if(obj.size(tempTableName)<50) {
					qProceed=false;
				}
				LOGGER.log(Level.INFO, "Temptable size in obj : " + obj.size(tempTableName)+"Batch count : "+batchCount++);
				// The device hook runs after each batch is stored and gets only that batch's temp
				// rows.
				handleDeviceChanges(objectType,obj);
			}
			// Runs once after all batches so the adapter can finish the changes it gathered for
			// this type.
			ImplProvider.getDiscoveryChangesImpl().handleInserts(objectType, discoveryChangesDo);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", ex);
		}
	}
	/**
	 * used to handle updates during incremental sync.
	 * @param objectType type of object
	 * @param criteria optional filter applied to the temp table rows being updated
	 */
	public  void handleUpdates(int objectType, Criteria criteria){
		try {
			String table= DiscoveryChangesUtil.getTableForObjectType(objectType);
			LOGGER.info("Handling Updates for the objectType : " + table);
			int limitstart = 1;
			ArrayList<String> pkey= DiscoveryChangesUtil.getPKList(objectType);
			boolean qproceed = true;
			while(qproceed) {
				SelectQuery query= new SelectQueryImpl(Table.getTable(tempTableName));
				query.addSelectColumn(Column.getColumn(tempTableName, "*"));
				for(String ppkey:pkey) {
					// The real table's key columns are selected under table_key aliases, so they
					// do not clash with the temp table's own columns of the same name.
					query.addSelectColumn(Column.getColumn(table, ppkey, table + "_" +ppkey));
				}
				if(ImplProvider.getDomainUtilImpl().isSortColumnNeeded()){
					// Without an ORDER BY the database may return rows in any order, so offset
					// pages could overlap or skip rows; whether to sort is left to the domain util
					// implementation.
					for(String ppkey:pkey) {
						query.addSortColumn(new SortColumn(Column.getColumn(tempTableName,ppkey),true));
					}
				}
				query.setRange(new Range(limitstart,50));

				if(criteria!=null){	query.setCriteria(criteria);	}

				Join join = new  Join(tempTableName,table,pkey.toArray(new String[0]),pkey.toArray(new String[0]), Join.INNER_JOIN);
				query.addJoin(join);
				DataObject dObj= PersistenceHandler.getPersistence().get(query);
				Iterator itr = dObj.getRows(tempTableName);
				ArrayList<UpdateQuery> updatelist = new ArrayList<UpdateQuery>();
				UpdateQuery upd=null;
				while(itr.hasNext()){
					Row r = (Row)itr.next();
					Criteria selcri = null;

					for(String ppkey:pkey) {
						// Each update is limited to the single real-table row whose key columns
						// equal this temp row's values.
						Criteria addcri= new Criteria(Column.getColumn(table,ppkey), r.get(ppkey),QueryConstants.EQUAL);
						selcri = selcri== null ? addcri : selcri.and(addcri);
					}
					upd = null;
					Row updRow = new Row(table);
					for(int col = 0;col < r.getColumns().size(); col++){
						String colname = (String)r.getColumns().get(col);
						if(!Objects.isNull(r.get(colname))) {
							// The UpdateQuery is created only once a non-null column is found, so
							// a row whose columns are all null gives no update and no adapter
							// call.
							if(upd==null){	upd = new UpdateQueryImpl(table);	}
							upd.setCriteria(selcri);
							upd.setUpdateColumn(colname, r.get(colname));
							updRow.set(colname, r.get(colname));
						}
					}
					if(upd!=null) {
						updatelist.add(upd);
						ImplProvider.getDiscoveryChangesImpl().handleUpdates(objectType, discoveryChangesDo, updRow);
					}
				}
				
				if(dObj.size(tempTableName) < 50 ){
					ImplProvider.getDBUtilImpl().update(updatelist);
					qproceed = false;
				}
				ImplProvider.getDBUtilImpl().update(updatelist);
				limitstart +=50;
				// The rename hook gets each page of temp rows with the temp table name, after that
				// page's updates are sent.
				handleDeviceRename(dObj, tempTableName);
			}
			ImplProvider.getDiscoveryChangesImpl().handleUpdates(objectType, discoveryChangesDo);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", ex);
		}
	}

	
	/**
	 * flushDO's return value replaces the field, so later steps add to whatever object it hands
	 * back.
	 */
	public void flushDiscoveryChanges() {
        LOGGER.info("adding discovery changes to temp table...");
        discoveryChangesDo = DiscoveryChangesUtil.flushDO(discoveryChangesDo);
        LOGGER.finer("resulted discoveryChangesDO:" + discoveryChangesDo);
    }
}
