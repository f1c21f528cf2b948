/*
 * Cell transform callbacks for the port table. Each one takes the port ID from the row column
 * given first in DEFAULT_ARGS and returns a JSON object built with ResponseBuilder. One reports
 * the collectors mapped to the port and how many of them are not listening. The other reports
 * whether the port is a default port.
 */
package com.calvodex.itsf.common.settings.portconfig.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.converter.ConversionConstants;
import com.calvodex.itsf.common.settings.portconfig.ManageSyslogListenerPort;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings({"unchecked","rawtypes"})
public class TransformMethodHandler extends com.calvodex.itsf.common.settings.commontransformer.TransformMethodHandler {
	
	private static final Logger LOGGER = Logger.getLogger(TransformMethodHandler.class.getName());
	public TransformMethodHandler() {
		
	}
	
	// Every SysLogListenerPortsCollectorMapping row for the port adds its COLLECTOR_ID to
	// COLLECTOR_IDS, and rows whose STATUS is not 0 are also counted as not listening. For
	// example, three mappings with STATUS 0, 1 and 0 give COLLECTOR_COUNT 3 and
	// COLLECTOR_NOT_LISTENING_COUNT 1.
	public Object getAssociatedAgentCountForPort(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
		ResponseBuilder builder = new ResponseBuilder();
		Column[] defaultArgs = (Column[]) ((Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS));
		// This sits outside the try. A null cell throws NullPointerException and a non-numeric one
		// throws NumberFormatException, and both reach the caller.
		long portID = Long.parseLong(row.get(defaultArgs[0]).toString());
		Criteria criteria = new Criteria(Column.getColumn("SysLogListenerPortsCollectorMapping", "ID"), portID, 0);
		JSONArray collectors = new JSONArray();
		JSONArray collNotListening = new JSONArray();
		try {
			DataObject dataObject = PersistenceHandler.getPersistenceLite().get("SysLogListenerPortsCollectorMapping", criteria);
			Iterator rows = dataObject.getRows("SysLogListenerPortsCollectorMapping");
			while(rows.hasNext()) {
				Row collRow = (Row) rows.next();
				collectors.put(collRow.get("COLLECTOR_ID"));
				// STATUS is cast to Long. A null or non-Long value throws here and is caught
				// below, which stops the loop with the lists partly filled.
				if(((Long)collRow.get("STATUS")).longValue() != 0L)
					collNotListening.put(collRow.get("COLLECTOR_ID"));
			}
		} catch(Exception e) {
			// After a failure the response is still built from whatever was gathered, which can
			// mean empty lists and zero counts.
			LOGGER.log(Level.SEVERE,"Exception occured while getAssociatedAgentCountForPort:", e);
		}
		builder.addKeyPair("COLLECTOR_IDS", collectors);
		builder.addKeyPair("COLLECTOR_COUNT", Integer.valueOf(collectors.length()));
		builder.addKeyPair("COLLECTOR_NOT_LISTENING_COUNT", Integer.valueOf(collNotListening.length()));
		return builder.getResponseJson();
	}
	
	// The port ID is read the same way as above, and the only key in the result is DEFAULT_PORT.
	// Nothing here is caught, so a failure goes to the caller.
	public Object getPortDetails(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
		ResponseBuilder builder = new ResponseBuilder();
		Column[] defaultArgs = (Column[])additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		long portID = Long.parseLong(row.get(defaultArgs[0]).toString());
		builder.addKeyPair("DEFAULT_PORT", Boolean.valueOf(ManageSyslogListenerPort.isDefaultPort(portID, true)));
		return builder.getResponseJson();
	}
}
