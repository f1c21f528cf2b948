/*
 * Loads archived log files into a PostgreSQL table. The constructor fetches the shared database
 * handler and prepares bulk-upload settings. createTable creates the syslog or event-log table if
 * it is absent. loadToTable has the handler build a load query for the file and run it.
 */
package com.calvodex.ela.server.archive.load.database;

import com.calvodex.itsf.common.database.BulkUploadDetailsBean;
import com.calvodex.itsf.common.database.DataBaseSpecificActions;
import com.calvodex.itsf.common.database.DatabaseBulkUploadHandler;
import com.calvodex.itsf.common.database.handlers.DataBaseHandlerFactory;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class PostgresSQLDump  implements DatabaseDump {
	private String tableName;
	private DataBaseSpecificActions handler;
	private BulkUploadDetailsBean bean;
	private static Logger logger = Logger.getLogger(PostgresSQLDump.class.getName());

	public PostgresSQLDump(String tableName){
		this.tableName= tableName;
		this.handler=DataBaseHandlerFactory.getInstance().getDataBaseHandler();
		this.bean = new BulkUploadDetailsBean();
		DatabaseBulkUploadHandler.loadDetailsBean(bean,this.tableName,null);
		// These are set after loadDetailsBean, so they win. Fields are split on a tilde, while the
		// line terminator stays as loadDetailsBean set it.
		bean.setDeleteAfterDump(false);
		bean.setFieldTerminator("~");
	}

	public void createTable(boolean isSyslogFormat,Statement stat) throws SQLException
	{
		if(isSyslogFormat)
		{
			// localtimestamp(0) fills SYSTEM_TIME with the current local time, without time zone,
			// at whole-second precision.
			stat.execute( "CREATE TABLE IF NOT EXISTS "+tableName +" ("+
					"HOST_NAME varchar(75) NOT NULL default '', TIMESTAMP varchar(25) NOT NULL default '', "+
					"SEVERITY varchar(250) NOT NULL default '', FACILITY varchar(250) NOT NULL default '', "+
					"SOURCE varchar(250) NOT NULL default '', MESSAGE text default NULL, "+
					"SYSTEM_TIME timestamp NOT NULL default localtimestamp(0) NOT NULL)"
					);	
		}else
		{
			// Event-log rows add EVENTID, defaulting to 0, and TYPE in place of FACILITY.
			stat.execute("CREATE TABLE IF NOT EXISTS "+tableName+" ( HOST_NAME varchar(75) NOT NULL default '',"+
					" TIMESTAMP varchar(25) NOT NULL default '', EVENTID int NOT NULL default 0, SEVERITY varchar(50) "+
					"NOT NULL default '', TYPE varchar(50) NOT NULL default '', SOURCE varchar(100) NOT NULL default '', "+
					"MESSAGE text, SYSTEM_TIME timestamp NOT NULL default localtimestamp(0) NOT NULL)");
		}

	}


	@Override
	public void loadToTable(boolean isSyslogFormat,String filePath,Statement stat) throws SQLException,IOException {
		boolean status = false;
		Pair<String, ArrayList<String>> query = handler.loadDumpDataQuery(bean, filePath);
		if(query!=null) {
			// A null query leaves status false, so the problem is logged rather than thrown. Only
			// the pair's query text is passed on.
			status = handler.dumpData(query.getKey(), filePath,null);
		}
		if(!status){
			logger.severe("Problem with the bulkupload file "+filePath);
		}
	}
}
