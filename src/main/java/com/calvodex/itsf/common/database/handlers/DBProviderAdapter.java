/*
 * Maps a database server name to its matching database-specific actions.
 */
package com.calvodex.itsf.common.database.handlers;

import com.calvodex.itsf.common.database.DataBaseSpecificActions;

public interface DBProviderAdapter {

	DataBaseSpecificActions getDataBaseHandler(String dbServerName);

}
