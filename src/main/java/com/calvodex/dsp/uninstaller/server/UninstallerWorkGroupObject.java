/*
 * Caches the columns of every FAPWorkgroupServerConfiguration row in a static map keyed by
 * WORKGROUP_SERVER_ID. A lazily created singleton loads it once. UninstallerFileServerObject reads
 * this cache for file servers that have no domain. Unlike the domain cache, it reads one table
 * with no join.
 */
package com.calvodex.dsp.uninstaller.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.uninstaller.constants.UninstallerConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UninstallerWorkGroupObject {
	
	/**
	 * Created before the query, so a failed load leaves it empty and getServerDetails returns null
	 * for every id.
	 */
	private static HashMap<Long,HashMap<String,Object>>  allWorkgroupServerDetails=null;
	private static volatile UninstallerWorkGroupObject instance = null;
			
	private UninstallerWorkGroupObject() {
		try {
			loadAllDomainDetails();
		}catch(DataAccessException e) {
			e.printStackTrace();
		}
	}
	
	public static UninstallerWorkGroupObject getInstance() {
		if (instance == null) {
			synchronized (UninstallerWorkGroupObject.class) {
				// Rechecking under the lock keeps the load to a single run.
				if (instance == null) {
					instance = new UninstallerWorkGroupObject();
				}
			}
		}
		return instance;
	}
	
	private void loadAllDomainDetails()  throws  DataAccessException {
		if(allWorkgroupServerDetails==null){
			allWorkgroupServerDetails = new HashMap<Long, HashMap<String, Object>>();
		}
		
		
		SelectQuery selectQuery = new SelectQueryImpl(new Table(UninstallerConstants.FAPWORKGROUPSERVERCONFIGURATION));
		
		Column column = Column.getColumn(null,"*");
		selectQuery.addSelectColumn(column);
		
		DataObject dataObject = DataAccess.get(selectQuery);

		if(!dataObject.isEmpty()) {
			Iterator baseItrerator = dataObject.getRows(UninstallerConstants.FAPWORKGROUPSERVERCONFIGURATION);
			while(baseItrerator.hasNext()) {
				HashMap<String, Object> serverDetail = new HashMap<String, Object>();
				Row baseRow = (Row) baseItrerator.next();
				List tableColumns = baseRow.getColumns();
				Iterator tableColumnNames = tableColumns.iterator();
				// Every column is copied under its own name, so the map's keys follow the table's
				// columns.
				while(tableColumnNames.hasNext()) {
					String columnName = tableColumnNames.next().toString();
					serverDetail.put(columnName, baseRow.get(columnName));
				}
				
				// A repeated WORKGROUP_SERVER_ID replaces the earlier entry.
				allWorkgroupServerDetails.put((Long)baseRow.get(UninstallerConstants.WORKGROUP_SERVER_ID), serverDetail);
				
			}
		}
		
	}
	
	/**
	 * Returns the shared static map, not a copy.
	 */
	public HashMap<Long,HashMap<String,Object>>  getAllWorkgroupDetails(){
		return allWorkgroupServerDetails;
	}
	
	public HashMap<String,Object>  getServerDetails(Long serverId){
		return allWorkgroupServerDetails.get(serverId);
	}
}
