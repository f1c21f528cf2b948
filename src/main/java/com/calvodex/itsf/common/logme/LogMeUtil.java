/*
 * Reads the rows of the ITSLogMeSources table and turns them into JSON for display. The rows can
 * first be narrowed by any custom criteria that the registered LogMe adapter adds. getLogMeDO runs
 * the query and is shared by both builders. getLogMeSources returns a localized list of sources
 * plus a deduplicated list of type labels, while getConfigureSources returns the sources keyed by
 * display name. Apart from ICON, the text columns are treated as resource-bundle keys and looked
 * up through the current I18N bundle.
 */
package com.calvodex.itsf.common.logme;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.itsf.common.logme.adapter.LogMeAdapter;
import com.calvodex.itsf.common.provider.ImplProvider;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogMeUtil
{
	public static JSONObject getLogMeSources() throws Exception
	{
		ADSResourceBundle i18n    = I18N.getInstance().getBundle();
		JSONObject        returnObject  = new JSONObject() ;
		JSONArray         sources   = new JSONArray();
		ArrayList<String> types     = new ArrayList<String>();

		// The localized all-sources label is added first, so it always leads the types list, even
		// when the table has no rows.
		types.add(i18n.getString("its.logme.logsource.all"));

		DataObject logeMeObj  = getLogMeDO();
		Iterator   logeMeObjIterator = logeMeObj.getRows("ITSLogMeSources");

		while(logeMeObjIterator.hasNext()){

			Row row = (Row)logeMeObjIterator.next();

			// TYPE must be non-null, since toString is called on it. Deduplication compares the
			// localized text, so two keys with the same translation produce one entry.
			String typeString = i18n.getString(row.get("TYPE").toString());

			if(!types.contains(typeString)){
				types.add(typeString);
			}

			JSONObject rowObject = new JSONObject();


			rowObject.put("DISPLAY_NAME",i18n.getString((String)row.get("DISPLAY_NAME")));
			rowObject.put("TYPE",typeString);
			rowObject.put("DESCRIPTION",i18n.getString(row.get("DESCRIPTION").toString()));
			rowObject.put("ICON", row.get("ICON"));
			rowObject.put("REDIRECTION_LINK",i18n.getString(row.get("REDIRECTION_LINK").toString()));
			sources.put(rowObject);
		}

		returnObject.put("sources",sources);
		returnObject.put("types",types);
		return returnObject;
	}
	
	public static JSONObject getConfigureSources() throws Exception
	{
		ADSResourceBundle i18n    = I18N.getInstance().getBundle();
		JSONObject        returnObject  = new JSONObject() ;
		JSONObject        sources   = new JSONObject();

		DataObject logeMeObj  = getLogMeDO();
		Iterator   logeMeObjIterator = logeMeObj.getRows("ITSLogMeSources");

		while(logeMeObjIterator.hasNext()){

			Row row = (Row)logeMeObjIterator.next();
			JSONObject rowObject = new JSONObject();

			rowObject.put("DISPLAY_NAME",row.get("DISPLAY_NAME"));
			rowObject.put("ICON", row.get("ICON"));
			rowObject.put("REDIRECTION_LINK",i18n.getString(row.get("REDIRECTION_LINK").toString()));

			// Spaces in the raw display name become underscores to form the key, so "Event Log" is
			// stored under "Event_Log". A later row whose name maps to the same key replaces the
			// earlier one.
			sources.put(row.get("DISPLAY_NAME").toString().replaceAll(" ", "_"),rowObject);
		}

		returnObject.put("sources",sources);
		return returnObject;
	}

	public  static DataObject getLogMeDO() throws Exception {

		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ITSLogMeSources"));
		selectQuery.addSelectColumn(Column.getColumn("ITSLogMeSources","*"));
		LogMeAdapter logMeAdapter = ImplProvider.getLogMeImpl();
		// With no adapter registered, the query is left unfiltered and every row of the table is
		// returned.
		if(logMeAdapter != null){
			logMeAdapter.addCustomCriteria(selectQuery);
		}
		return (DBHandler.getPersistenceObject()).get(selectQuery);

	}

}
