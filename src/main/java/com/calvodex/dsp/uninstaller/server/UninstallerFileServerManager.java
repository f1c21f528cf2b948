/*
 * Loads every AgentMSIDetails row with its FAPServerConfig row and merges each pair's columns into
 * one map. Each map is wrapped in an UninstallerFileServerObject keyed by FILE_SERVER_ID. Building
 * those objects pulls credentials from the domain or workgroup caches, so this constructor may
 * trigger their first database loads. The accessors only read the resulting static map.
 */
package com.calvodex.dsp.uninstaller.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import java.util.Set;

public class UninstallerFileServerManager {
	/**
	 * Static and replaced on every construction, so all instances see the most recent load.
	 */
	private static HashMap<Long,UninstallerFileServerObject>  allServerDetails = null;
	

	public UninstallerFileServerManager() {
		try {
			loadAllFileServers();
		}catch(DataAccessException e) {
			e.printStackTrace();
		}
	}
	
	private void loadAllFileServers() throws DataAccessException {
		
		// A fresh map is made before querying, so a failed query leaves it empty rather than
		// holding older entries.
		allServerDetails = new HashMap<Long, UninstallerFileServerObject>();
		
		SelectQuery selectQuery = new SelectQueryImpl(new Table(UninstallerConstants.AGENTMSIDETAILS));
		Join join = new Join(UninstallerConstants.AGENTMSIDETAILS, UninstallerConstants.FAPSERVERCONFIG,new String[] {UninstallerConstants.FILE_SERVER_ID},new String[] {UninstallerConstants.FILE_SERVER_ID}, 2);
		selectQuery.addJoin(join);
		
		Column column = Column.getColumn(null,"*");
		selectQuery.addSelectColumn(column);
		
		DataObject dataObject = DataAccess.get(selectQuery);

		if(!dataObject.isEmpty()) {
			Iterator baseItrerator = dataObject.getRows(UninstallerConstants.AGENTMSIDETAILS);
			while(baseItrerator.hasNext()) {
				HashMap<String, Object> serverDetail = new HashMap<String, Object>();
				Row baseRow = (Row) baseItrerator.next();
				List tableColumns = baseRow.getColumns();
				Iterator tableColumnNames = tableColumns.iterator();
				while(tableColumnNames.hasNext()) {
					String columnName = tableColumnNames.next().toString();
					serverDetail.put(columnName, baseRow.get(columnName));
				}
				
				// Finds, within the joined result, the FAPServerConfig row whose FILE_SERVER_ID
				// matches this agent row.
				Criteria referenceRowCriteria = new Criteria(Column.getColumn(UninstallerConstants.FAPSERVERCONFIG,UninstallerConstants.FILE_SERVER_ID), baseRow.get(UninstallerConstants.FILE_SERVER_ID), 0);
				Row referenceRow = dataObject.getRow(UninstallerConstants.FAPSERVERCONFIG, referenceRowCriteria);
				
				if(referenceRow!=null) {
					tableColumns = referenceRow.getColumns();
					tableColumnNames = tableColumns.iterator();
					// Server config columns overwrite agent columns of the same name.
					while(tableColumnNames.hasNext()) {
						String columnName = tableColumnNames.next().toString();
						serverDetail.put(columnName, referenceRow.get(columnName));
					}
				}				
				// The object constructor reads FILE_SERVER_ID, SERVER_NAME and DOMAIN_ID from this
				// merged map. If FILE_SERVER_ID repeats, only the last row's object is kept.
				allServerDetails.put((Long)baseRow.get(UninstallerConstants.FILE_SERVER_ID), new UninstallerFileServerObject(serverDetail));
			}
		}
	}
	
	public HashMap<Long,UninstallerFileServerObject> getAllServerDetails(){
		return allServerDetails;
	}
	
	public Set<Long> getAllServerIds(){
		// The key set is a live view of the shared map, not a snapshot.
		return allServerDetails.keySet();
	}
	
	public UninstallerFileServerObject getAllServerObject(Long serverID){
		return allServerDetails.get(serverID);
	}
}
