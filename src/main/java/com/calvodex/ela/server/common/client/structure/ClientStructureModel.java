/*
 * Contract for services that describe a client table's structure as JSON for a
 * TableUniqueIdentifier, adjust that structure, change column visibility and load table filters,
 * with every failure reported as BaseStatusCode.
 */
package com.calvodex.ela.server.common.client.structure;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import org.json.JSONObject;

public interface ClientStructureModel {
	
	JSONObject retrieveStructure( TableUniqueIdentifier tableIdentifier) throws BaseStatusCode;
	
	JSONObject handleStructureModifications( TableUniqueIdentifier identifier , JSONObject structure) throws BaseStatusCode;
	
	/**
	 * makeVisible chooses whether the named columns are shown or hidden.
	 */
	void customizeColumns(  TableUniqueIdentifier identifier , String[] columns, boolean makeVisible) throws BaseStatusCode;
	
	void retrieveTableFilter( TableUniqueIdentifier identifier , JSONObject structure) throws BaseStatusCode; 

}
