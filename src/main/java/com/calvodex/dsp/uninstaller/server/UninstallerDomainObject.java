/*
 * Caches one map of column values per domain, keyed by DOMAIN_ID. The maps are built from
 * DspDomainConfiguration rows merged with their DspCredentials rows. UninstallerFileServerObject
 * reads this cache to fill in login details for file servers tied to a domain. The cache sits in a
 * static field and is filled only when the first getInstance call constructs the singleton, so
 * later database changes are not picked up.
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

public class UninstallerDomainObject {
	
	/**
	 * The map is created before the query runs, so a failed load leaves it empty and
	 * getDomainDetails returns null for every id.
	 */
	private static HashMap<Long,HashMap<String,Object>>  allDomainOrServerDetails=null;
	private static volatile UninstallerDomainObject instance = null;
			
	private UninstallerDomainObject() {
		try {
			loadAllDomainDetails();
		}catch(DataAccessException e) {
			e.printStackTrace();
		}
	}
	
	public static UninstallerDomainObject getInstance() {
		if (instance == null) {
			synchronized (UninstallerDomainObject.class) {
				// The second check inside the lock keeps two threads from both running the
				// database load.
				if (instance == null) {
					instance = new UninstallerDomainObject();
				}
			}
		}
		return instance;
	}
	
	private void loadAllDomainDetails()  throws  DataAccessException {
		if(allDomainOrServerDetails==null){
			allDomainOrServerDetails = new HashMap<Long, HashMap<String, Object>>();
		}
		
		
		SelectQuery selectQuery = new SelectQueryImpl(new Table(UninstallerConstants.DSPDOMAINCONFIGURATION));
		Join join = new Join(UninstallerConstants.DSPDOMAINCONFIGURATION, UninstallerConstants.DSPCREDENTIALS,new String[] {UninstallerConstants.CREDENTIAL_ID},new String[] {UninstallerConstants.CREDENTIAL_ID}, 2);
		selectQuery.addJoin(join);
		
		// Selecting all columns of both tables lets each row be copied without naming its fields.
		Column column = Column.getColumn(null,"*");
		selectQuery.addSelectColumn(column);
		
		DataObject dataObject = DataAccess.get(selectQuery);

		if(!dataObject.isEmpty()) {
			Iterator baseItrerator = dataObject.getRows(UninstallerConstants.DSPDOMAINCONFIGURATION);
			while(baseItrerator.hasNext()) {
				HashMap<String, Object> serverDetail = new HashMap<String, Object>();
				Row baseRow = (Row) baseItrerator.next();
				List tableColumns = baseRow.getColumns();
				Iterator tableColumnNames = tableColumns.iterator();
				while(tableColumnNames.hasNext()) {
					String columnName = tableColumnNames.next().toString();
					serverDetail.put(columnName, baseRow.get(columnName));
				}
				
				// The joined result holds rows of both tables, and the credentials row for this
				// domain is picked out by the domain row's CREDENTIAL_ID.
				Criteria referenceRowCriteria = new Criteria(Column.getColumn(UninstallerConstants.DSPCREDENTIALS,UninstallerConstants.CREDENTIAL_ID), baseRow.get(UninstallerConstants.CREDENTIAL_ID), 0);
				Row referenceRow = dataObject.getRow(UninstallerConstants.DSPCREDENTIALS, referenceRowCriteria);
				
				if(referenceRow!=null) {
					tableColumns = referenceRow.getColumns();
					tableColumnNames = tableColumns.iterator();
					// Credential columns are written after the domain columns, so a name found in
					// both tables keeps the credentials value.
					while(tableColumnNames.hasNext()) {
						String columnName = tableColumnNames.next().toString();
						serverDetail.put(columnName, referenceRow.get(columnName));
					}
				}
				
				// A repeated DOMAIN_ID replaces the earlier entry.
				allDomainOrServerDetails.put((Long)baseRow.get(UninstallerConstants.DOMAIN_ID), serverDetail);
				
			}
		}
		
	}
	
	/**
	 * Returns the shared static map itself, not a copy.
	 */
	public HashMap<Long,HashMap<String,Object>>  getAllDomainDetails(){
		return allDomainOrServerDetails;
	}
	
	public HashMap<String,Object>  getDomainDetails(Long domainId){
		return allDomainOrServerDetails.get(domainId);
	}
}
