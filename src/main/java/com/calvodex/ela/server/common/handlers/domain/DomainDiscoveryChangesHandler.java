/*
 * Subclasses the shared domain discovery-changes handler so the temporary table is created through
 * this application's DiscoveryChangesUtil, named from the source table and the domain ID.
 */
package com.calvodex.ela.server.common.handlers.domain;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ela.server.common.handlers.DiscoveryChangesUtil;

import java.sql.SQLException;

public class DomainDiscoveryChangesHandler extends com.calvodex.itsf.common.discovery.windows.domain.DomainDiscoveryChangesHandler
{
	public DomainDiscoveryChangesHandler(String tableName)
	{
		super(tableName);
	}

	@Override
	public void createTempTable() throws MetaDataException, DataAccessException, SQLException
	{
		// The name joins the inherited tableName, the literal dtemp and domainID, so table X with
		// domain 5 gives Xdtemp5 and each domain gets its own temp table.
		tempTableName = tableName + "dtemp" + String.valueOf(domainID);
		DiscoveryChangesUtil.createTempTable(tableName, tempTableName);
	}
}
