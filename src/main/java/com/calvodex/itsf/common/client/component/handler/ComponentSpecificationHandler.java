/*
 * Reads page and component specification data through PersistenceHandler and turns it into plain
 * Java values. pageIdFromPageName resolves a page name to its PAGE_ID.
 * getSpecificationValueByPageId uses such an ID to collect the page's specification values into a
 * JSONObject keyed by specification name, calling getSpecificationNameFromId for each row against
 * a list loaded beforehand. getDataObject is the one place where these methods query storage.
 */
package com.calvodex.itsf.common.client.component.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ComponentSpecificationHandler {
	
	/**
	 * getDataObject
	 * @param tabelName
	 * @param criteria
	 * @return
	 * @throws DataAccessException
	 */
	public static DataObject getDataObject(String tabelName, Criteria criteria) throws DataAccessException{
		DataObject dataObject = PersistenceHandler.getPersistence().get(tabelName, criteria);
		return dataObject;
	}
	
	/**
	 * getSpecificationNameFromId
	 * @param specsid
	 * @param dataObjectSpecsList
	 * @return
	 * @throws DataAccessException
	 */
	public static String getSpecificationNameFromId(Long specsid, DataObject dataObjectSpecsList) throws DataAccessException{
		
		String specsName = null;
		
		Criteria criteria = new Criteria( Column.getColumn("ITSComponentSpecificationList", "SPECIFICATION_ID"), specsid, 0);
		// The lookup runs on the DataObject already held in memory rather than querying storage,
		// so callers must pass one loaded from ITSComponentSpecificationList.
		Row row = dataObjectSpecsList.getRow("ITSComponentSpecificationList", criteria);
		
		specsName = (String) row.get("SPECIFICATION_NAME");
		
		return specsName;
	}

	/**
	 * pageIdFromPageName
	 * @param pageName
	 * @return
	 * @throws DataAccessException
	 */
	public static Long pageIdFromPageName(String pageName)throws DataAccessException{
		
		Long pageid = null;
		Criteria criteria = new Criteria( Column.getColumn("ITSPageList", "PAGE_NAME"), pageName, 0);
		DataObject dataObjectPageList = getDataObject("ITSPageList", criteria);
		
		// An unknown page name gives an empty DataObject and the method returns null; if several
		// rows match, the PAGE_ID of the first is used.
		if(!dataObjectPageList.isEmpty()){
			Row row = dataObjectPageList.getFirstRow("ITSPageList");
			pageid = (Long) row.get("PAGE_ID");
		}
		
		return pageid;
	}
	
	/**
	 * getSpecificationValueByPageId
	 * @param pageid
	 * @return
	 * @throws DataAccessException
	 * @throws JSONException
	 */
	public static JSONObject getSpecificationValueByPageId(Long pageid) throws DataAccessException, JSONException{
		
		JSONObject result = new JSONObject();
		
		Criteria criteria = new Criteria(Column.getColumn("ITSComponentSpecificationValues", "PAGE_ID"), pageid, 0);
		DataObject dataObjectSpecsValues = getDataObject("ITSComponentSpecificationValues", criteria);
		
		// The specification list is read once with no criteria, so each value row's name lookup
		// below works on this in-memory copy instead of issuing a query per row.
		DataObject dataObjectSpecsList = getDataObject("ITSComponentSpecificationList", null);
		
		Iterator rows = dataObjectSpecsValues.getRows("ITSComponentSpecificationValues");
		while(rows.hasNext()) {
		    Row row = (Row) rows.next();
		    Long specsid = (Long) row.get("SPECIFICATION_ID");
		    String specsName = getSpecificationNameFromId(specsid, dataObjectSpecsList);
		    String specsValue = (String) row.get("SPECIFICATION_VALUES");
		    // The exact strings "true" and "false" become JSON booleans and any other value stays
		    // a string, e.g. "true" gives true while "10" stays "10"; if two rows share a name,
		    // put keeps the later value.
		    if(specsValue.equals("true")){
		    	result.put(specsName, true);
		    }else if(specsValue.equals("false")){
		    	result.put(specsName, false);
		    }else{
		    	result.put(specsName, specsValue);
		    }
		}
		
		return result;
	}

}
