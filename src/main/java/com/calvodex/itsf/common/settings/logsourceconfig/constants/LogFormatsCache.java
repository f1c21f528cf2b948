/*
 * Builds, caches and returns a map from application log format identity to format ID. The database
 * is queried only when the cache has no entry under APPLICATIONS_LOG_FORMATS_DO.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.constants;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.HashMap;
import java.util.Iterator;

public class LogFormatsCache {

	public static HashMap<String,String> getApplicationsLogFormatsIDMap() throws DataAccessException {
		// On a cache hit, the stored object is cast to the map type and returned as is.
		Object object = CacheHandler.get("APPLICATIONS_LOG_FORMATS_DO");
		HashMap<String,String> formatIDMap;
		if (object != null) {
			formatIDMap = (HashMap<String, String>) object;
		} else {
			formatIDMap = new HashMap<String,String>();
			SelectQuery query = new SelectQueryImpl(Table.getTable("ELALogFormatDetails"));
			// Joins each format to its category row on CATEGORY_ID and selects every format
			// column.
			query.addJoin(new Join("ELALogFormatDetails","ELALogFormatCategory",new String[]{"CATEGORY_ID"},new String[]{"CATEGORY_ID"},1));query.addSelectColumn(Column.getColumn("ELALogFormatDetails", "*"));
			query.setCriteria(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), "APPLICATION" , 0));
			Iterator iterator = PersistenceHandler.getPersistence().get(query).getRows("ELALogFormatDetails");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				// IDs are stored as strings, so a FORMAT_ID of 12 becomes "12"; if a
				// FORMAT_IDENTITY repeats, the last row's ID wins.
				formatIDMap.put((String) row.get("FORMAT_IDENTITY"), String.valueOf(row.get("FORMAT_ID")));
			}
			// Reached only when the query succeeds; a DataAccessException propagates before this
			// point and leaves the cache empty, so the next call queries again.
			CacheHandler.put("APPLICATIONS_LOG_FORMATS_DO", formatIDMap);
		}
		return formatIDMap;
	}
	
}
