/*
 * Turns every ADSUIColumnConfigurations row of the given data object into a JSON column definition
 * for the client license table, and marks just the CLIENT_NAME column as searchable by attaching a
 * SEARCH object with IS_SEARCHABLE true.
 */
package com.calvodex.ads.fw.onpremise.mssp.license.table;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientLicenseTableStructureHandler extends ClientTableStructureProviderImpl {

	private static Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Columns keep the row order of the data object. If any step throws, the error is logged and
	 * the array returned holds the columns converted before the failure, so the caller never
	 * receives an exception.
	 */
	protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) {
		
 		JSONArray arr = new JSONArray();
		try {
			Iterator<Row> tableColumns = dataObject.getRows("ADSUIColumnConfigurations");
			while(tableColumns.hasNext()) {
				Row tableColumn = tableColumns.next();
				String columnName = (String) tableColumn.get("COLUMNNAME");
				JSONObject obj = JSONUtil.rowToJSON(tableColumn);
                JSONObject search = new JSONObject().put("IS_SEARCHABLE", true);

		 		
		 		switch(columnName) {
		 			case "CLIENT_NAME":
		 				obj.put("SEARCH", search);
		 				break;
		 		}
		 		arr.put(obj);
			}
		 } catch(Exception e) {
			 logger.log(Level.INFO, "Exception occurred in TableStructureHandler.getColumnDefinition().", e);
		 }
		
        return arr;
    }

			

}
