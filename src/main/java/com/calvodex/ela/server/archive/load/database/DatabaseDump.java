/*
 * Contract for per-database archive loaders: create the syslog or event-log table, then bulk-load
 * a dump file into it.
 */
package com.calvodex.ela.server.archive.load.database;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;

public interface DatabaseDump {
	
	public void createTable(boolean isSyslog,Statement stat) throws SQLException;
	
	public void loadToTable(boolean isSyslog,String filePath,Statement stat) throws SQLException,IOException;

}
