/*
 * Resolves the log type of a search field record. An explicit HOSTTYPE is returned directly, and
 * records that carry a FORMATID instead are looked up in the database.
 */
package com.calvodex.ela.server.search.implementations;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.search.OnPremFieldImpl;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;

import org.json.JSONObject;

public class FieldImpl extends OnPremFieldImpl {

	/**
	 * HOSTTYPE takes priority over FORMATID. A record with neither key yields null, so callers
	 * must handle that case.
	 */
	public String getLogType(JSONObject obj) throws Exception {
		if (obj.has("HOSTTYPE")) {
			return obj.getString("HOSTTYPE");
		} else if (obj.has("FORMATID")) {
			// Application logs take their type from the log format identity
			SelectQuery formatSQ = LogFormatHandler.getApplicationSQ();
			// FORMAT_IDENTITY is read from the ELALogFormatDetails row of the application log
			// format query result.
			Row formatRow = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(formatSQ).getRow("ELALogFormatDetails");
			return (String) formatRow.get("FORMAT_IDENTITY");
		}
		return null;
	}

}
