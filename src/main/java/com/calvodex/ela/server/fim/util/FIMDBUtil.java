/*
 * Runs single-table reads and deletes on the FIM template tables through the persistence layer.
 * Callers pass the table and column names, so one method can serve FIM_Template,
 * FIM_TemplateRequest or FIM_TemplateExclude. The list readers skip null values, and every method
 * lets exceptions propagate to the caller.
 */
package com.calvodex.ela.server.fim.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class FIMDBUtil {

	private static final Logger LOGGER = Logger.getLogger(FIMDBUtil.class.getName());

	/**
	 * Obtain LOC_ID from FIM_Template, FIM_TemplateRequest or FIM_TemplateExclude
	 */
	public static List getIDs(String tableName, String reqCol, String criteriaCol, Long criteriaId) throws Exception{
		// Collects reqCol from every row whose criteriaCol matches criteriaId under comparator 0;
		// the cast means reqCol must hold Long values.
		ArrayList list=new ArrayList();
		DataObject doo=null;
		Criteria cri = new Criteria(Column.getColumn(tableName, criteriaCol), criteriaId, 0);
		doo=PersistenceDBUtil.getPersistence().get(tableName,cri);
		Iterator<Row> itr= doo.getRows(tableName);
		while(itr.hasNext()){
			Row pRow=itr.next();
			Long loc=(Long)pRow.get(reqCol);
			if(loc!=null){
				list.add(loc);
			}
		}
		return list;
	}
	
	/**
	 * 
	 * Returns Request Id for given template from FIM_TemplateRequest, FIM_TemplateExclude.
	 */
	public static Long getReqIdFromFIM(String loc,long templId, String platform,String tablename,String locCrt, String idCrt,String reqIdCrt) throws Exception {
		DataObject doo=null;
		Long id=null;
		// The path is reverse-sanitized first so it is compared against the stored form of the
		// location.
		loc = FIMUtil.reverseSanatizePath(loc);
		// Only Linux locations compare case-sensitively; on any other platform "/Data" and "/data"
		// select the same row.
		boolean caseSensitive = false;
		if(platform.equalsIgnoreCase(LCPlatforms.LINUX.getPlatFormName()) ){
			caseSensitive = true;
		}
		
		// Both the template id and the location are matched with comparator 2 and combined with
		// and.
		Criteria cri = new Criteria(Column.getColumn(tablename, idCrt), templId, 2);
		Criteria cri1 = new Criteria((Column.getColumn(tablename, locCrt)), loc, 2,caseSensitive);
		Criteria c=cri.and(cri1);
		doo=PersistenceDBUtil.getPersistence().get(tablename,c);
		// Only the first matching row is used, and no match leaves id null.
		Row requestRow = (Row) doo.getRow(tablename, (Row) null);
		if(requestRow != null) {
			id = (Long)requestRow.get(reqIdCrt); //to obtain TEMPL_REQID or TEMPL_EXCLID
		}
		return id;
	}	
	
	/**
	 * To obtain LOC_ID from FIM_TemplateRequest or FIM_TemplateExclude
	 * @return List of LOC_ID
	 */
	public static List getLocationIds(String tableName, String columnName, Long id, String col) throws Exception
	{
		// Same pattern as getIDs, but columnName is matched with comparator 2 and the collected
		// column is named by col.
		ArrayList list=new ArrayList();
		DataObject doo=null;
		Criteria cri = new Criteria(Column.getColumn(tableName, columnName), id, 2);
		doo=PersistenceDBUtil.getPersistence().get(tableName,cri);
		Iterator<Row> itr= doo.getRows(tableName);
		while(itr.hasNext()){
			Row pRow=itr.next();
			Long loc = (Long)pRow.get(col);
			if(loc!=null){
				list.add(loc);
			}
		}
		return list;
	}

	/**
	 * To obtain location as string from template_request or template_exclude
	 * @return List of location.
	 */	
	public static List getLocations(String tableName, String columnName, Long id, String col) throws Exception
	{
		// Like getLocationIds, but each non-null value is converted with toString, so numeric
		// columns also come back as strings.
		ArrayList list=new ArrayList();
		DataObject doo=null;
		Criteria cri = new Criteria(Column.getColumn(tableName, columnName), id, 2);
		doo=PersistenceDBUtil.getPersistence().get(tableName,cri);
		Iterator<Row> itr= doo.getRows(tableName);
		while(itr.hasNext()){
			Row pRow=itr.next();
			Object value=pRow.get(col);
			String loc=value!=null ? value.toString() : null;
			if(loc!=null){
				list.add(loc);
			}
		}
		return list;
	}
	
	/**
	 * Delete rows from any of the following tables
	 * FIM_AgentTemplateMapping, FIM_Template, FIM_TemplateRequest, FIM_TemplateExclude
	 */
	public static void deleteFIMRow(long slid, String table, String idCrt) throws Exception
	{	
		// Removes every row of table whose idCrt column matches slid, going through
		// PersistenceHandler rather than PersistenceDBUtil; nothing is returned, so callers cannot
		// tell how many rows were deleted.
		Criteria cri=new Criteria(Column.getColumn(table, idCrt), slid, 0);
		DeleteQueryImpl deleteQuery = new DeleteQueryImpl(table);
		deleteQuery.setCriteria(cri);		
		PersistenceHandler.getPersistence().delete(deleteQuery);	
	}	
	
}
