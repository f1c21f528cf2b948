/*
 * Loads archived log files into a MySQL table. The constructor fetches the shared database handler
 * and sets bulk-upload delimiters on a bean prepared for the table. createTable creates the syslog
 * or event-log table if it is absent. loadToTable has the handler build a load query for the file
 * and run it.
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

public class MYSQLDump implements DatabaseDump {

	private static Logger logger = Logger.getLogger(MYSQLDump.class.getName());
	private String tableName;
	private DataBaseSpecificActions handler;
	private BulkUploadDetailsBean bean;
	/**
	 * The overrides come after loadDetailsBean, so they take precedence: files are kept, fields
	 * split on |**|, rows end with |**|**| and start with |**|.
	 */
	public MYSQLDump(String tablename) {
		this.tableName = tablename;
		this.handler=DataBaseHandlerFactory.getInstance().getDataBaseHandler();
		this.bean = new BulkUploadDetailsBean();
		DatabaseBulkUploadHandler.loadDetailsBean(bean,this.tableName,null);
		bean.setDeleteAfterDump(false);
		bean.setFieldTerminator("|**|");
		bean.setLineTerminator("|**|**|");
		bean.setStartingString("|**|");

	}

	public void createTable(boolean isSyslogFormat,Statement stat) throws SQLException
	{
		if(isSyslogFormat)
		{
			// Syslog rows get FACILITY and wider SEVERITY and SOURCE columns but cap MESSAGE at
			// 250 characters; SYSTEM_TIME is set on insert and reset on every row update.
			stat.execute("CREATE TABLE IF NOT EXISTS "+tableName+"  (`HOST_NAME` varchar(75) NOT NULL default '', "+ 
					"`TIMESTAMP` varchar(25) NOT NULL default '', `SEVERITY` varchar(250) NOT NULL default '', `FACILITY` varchar(250) NOT NULL default '', "+ 
					"`SOURCE` varchar(250) NOT NULL default '', `MESSAGE` varchar(250) default NULL, `SYSTEM_TIME` timestamp NOT NULL default CURRENT_TIMESTAMP on "+
					"update CURRENT_TIMESTAMP)");
		}
		else
		{ 
			stat.execute("CREATE TABLE IF NOT EXISTS "+tableName+" ( `HOST_NAME` varchar(75) NOT NULL default '', `TIMESTAMP` varchar(25) NOT NULL default '', "+ 
					"`EVENTID` int(10) NOT NULL default '0', `SEVERITY` varchar(50) NOT NULL default '', `TYPE` varchar(50) NOT NULL default '', `SOURCE` varchar(100) "+

					"NOT NULL default '', `MESSAGE` text, `SYSTEM_TIME` timestamp NOT NULL default CURRENT_TIMESTAMP on update CURRENT_TIMESTAMP)");
		}
	}

	@Override
	public void loadToTable(boolean isSyslog,String filePath,Statement stat) throws SQLException,IOException{
		//load the file to the table
		boolean status = false;
		Pair<String, ArrayList<String>> query = handler.loadDumpDataQuery(bean, filePath);
		if(query!=null) {
			// Only the query text from the pair is passed on, with null in place of its list. A
			// null query or a false result is just logged.
			status = handler.dumpData(query.getKey(), filePath, null);
		}
		if(status==false) {
			logger.severe("Problem with the bulkupload file "+filePath);
		}
	}

}
