/*
 * Declares the hooks DiscoveryChangesHandler calls while it syncs one object type, so an
 * implementation can record deletes, inserts and updates into the shared changes DataObject. The
 * per-row overloads take each new or updated row, and the two-argument forms run once after the
 * batch loop ends.
 */
package com.calvodex.itsf.common.discovery.handlers;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public interface DiscoveryChangesAdapter {
	void handleDeletes(int objectType, DataObject discoveryChangesDo, Criteria criteria, long tempTableid) throws DataAccessException;
	void handleInserts(int objectType, DataObject discoveryChangesDo);
	void handleUpdates(int objectType, DataObject discoveryChangesDo);
	void handleInserts(int objectType, DataObject discoveryChangesDo, Row newRow);
	void handleUpdates(int objectType, DataObject discoveryChangesDo, Row newRow);

}
