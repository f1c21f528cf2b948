package com.calvodex.ela.server.settings.admin.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;

import java.util.Iterator;

/**
 * <p>
 * This class performs the Business Logic for deleting of report profiles.
 * This class is a singleton class.
 * 
 * The Operations provided by this class are 
 * 
 * 	Deleting Report Profiles 
 * 
 * 
 * </p>
 * 
 */
public class ReportProfilesManager {
	/**
	 * One shared instance, created lazily by getInstance.
	 */
	private static ReportProfilesManager instance=null;
	private ReportProfilesManager(){}
	/**
	 * Method get this class instance
	 * @return ReportProfilesManager instance
	 */
	public static ReportProfilesManager getInstance(){
		if (instance==null)
		{
			// Checked again inside the lock so that two threads that both saw null still construct
			// only one instance.
			synchronized (ReportProfilesManager.class){
				if (instance==null)
					instance=new ReportProfilesManager();
			}
		}
		return instance;
	}
	
	/**
	 * This Method will delete the given Report of the corresponding user
	 * @param reportId Long - ReportID of the Report to be Deleted
	 * @param userID Long - UserID of the user
	 * @throws DataAccessException
	 */
	public void  deleteReportProfile(Long reportId,Long userID) throws DataAccessException  {
		
		SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("ReportConfig"));
		Criteria criteria=new Criteria(Column.getColumn("ReportConfig", "REPORTID"), reportId,0);
		// Non-administrators match only reports they own. Another user's report yields no rows and
		// nothing is deleted, while administrators can delete any user's report.
		if(!TechnicianUtil.isAdministrator(userID)){
			criteria = criteria.and(new Criteria(Column.getColumn("ReportConfig", "USERID"), userID,0));
		}
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("ReportConfig", "*"));
		DataObject dob=PersistenceDBUtil.getPersistence().get(selectQuery);
		Iterator iterator=dob.getRows("ReportConfig");
		// An unknown id or a report not owned by the caller ends here without deleting anything
		// and without an error.
		if(dob.size("ReportConfig")>0){
		while(iterator.hasNext()){
			Row row=(Row)iterator.next();
		
		// For each matching report, the linked filter names are looked up and every Filters row
		// with that name is deleted.
		selectQuery=new SelectQueryImpl(Table.getTable("ReportConfigToFilters"));
	    criteria=new Criteria(Column.getColumn("ReportConfigToFilters", "REPORTID"), reportId,0);
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("ReportConfigToFilters", "*"));
		Iterator itr = PersistenceDBUtil.getPersistence().get(selectQuery).getRows("ReportConfigToFilters");
		while(itr.hasNext()){
			Row r=(Row)itr.next();
			String filterName=(String)r.get("FILTERNAME");
			selectQuery=new SelectQueryImpl(Table.getTable("Filters"));
			criteria=new Criteria(Column.getColumn("Filters", "FILTERNAME"), filterName,0);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("Filters", "*"));
			Iterator itr1 = PersistenceDBUtil.getPersistence().get(selectQuery).getRows("Filters");
			while(itr1.hasNext()){
				Row deleteRow=(Row)itr1.next();
				PersistenceDBUtil.getPersistence().delete(deleteRow);
			}
		}
		// The report row is deleted only after its filters have been removed.
		PersistenceDBUtil.getPersistence().delete(row);
		}
		}		
	}
	}
