/*
 * Loads archived log files into a SQL Server table. The constructor fetches the shared database
 * handler and prepares bulk-upload settings. createTable creates the syslog or event-log table if
 * it is absent. loadToTable then has the handler build a load query for a file and run it.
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

public class MSSQLDump implements DatabaseDump {

	private String tableName;
	private DataBaseSpecificActions handler;
	private BulkUploadDetailsBean bean;
	private static Logger logger = Logger.getLogger(MSSQLDump.class.getName());
	/**
	 * The settings below are applied after loadDetailsBean fills the bean for this table, so these
	 * values replace any it set.
	 */
	public MSSQLDump(String tableName){
		this.tableName= tableName;
		this.handler=DataBaseHandlerFactory.getInstance().getDataBaseHandler();
		this.bean = new BulkUploadDetailsBean();
		DatabaseBulkUploadHandler.loadDetailsBean(bean,this.tableName,null);
		bean.setDeleteAfterDump(false);
		// The doubled backslash makes the terminator end with a literal backslash and n, not a
		// newline character.
		bean.setLineTerminator("|**|**|\\n");		
	}

	public void createTable(boolean isSyslogFormat,Statement stat) throws SQLException
	{

		if(isSyslogFormat){
			// The sysobjects check with xtype 'U' skips creation when a user table of that name
			// already exists, so repeated calls succeed.
			stat.execute( "IF NOT EXISTS(select * from sysobjects where name='"+tableName+"' and xtype='U') "+
					"CREATE TABLE " +tableName+" ("+ 
					"\tHOST_NAME varchar (75) DEFAULT  '' NOT NULL, "+
					"TIMESTAMP varchar (25) DEFAULT  '' NOT NULL, "+
					"SEVERITY varchar (250) DEFAULT  '' NOT NULL, "+
					"FACILITY varchar (250) DEFAULT  '' NOT NULL, "+
					"SOURCE varchar (250) DEFAULT  '' NOT NULL, "+
					"MESSAGE nvarchar(4000), "+
					"SYSTEM_TIME DATETIME  DEFAULT  GETDATE() NOT NULL"+
					")");			
		}else
		{
			// Event-log rows carry EVENTID, defaulting to 0, and TYPE instead of FACILITY, with
			// narrower SEVERITY and SOURCE columns than syslog rows.
			stat.execute( "IF NOT EXISTS(select * from sysobjects where name='"+tableName+"' and xtype='U') "+
					"CREATE TABLE " +tableName+" (HOST_NAME varchar (75) DEFAULT  '' NOT NULL, "+
					"TIMESTAMP varchar (25) DEFAULT  '' NOT NULL, "+ 
					"EVENTID int DEFAULT  '0' NOT NULL, "+
					"SEVERITY varchar (50) DEFAULT  '' NOT NULL, "+
					"TYPE varchar (50) DEFAULT  '' NOT NULL, "+
					"SOURCE varchar (100) DEFAULT  '' NOT NULL, "+
					"MESSAGE nvarchar(4000), "+
					"SYSTEM_TIME DATETIME  DEFAULT  GETDATE() NOT NULL"+
					")");	
		}
	}

	@Override
	public void loadToTable(boolean isSyslogFormat,String filePath,Statement stat) throws SQLException,IOException {
		boolean status = false;
		Pair<String, ArrayList<String>> query = handler.loadDumpDataQuery(bean, filePath);
		if(query!=null) {
			// Unlike the MySQL and PostgreSQL loaders, this passes the list half of the query pair
			// on to dumpData.
			status = handler.dumpData(query.getKey(), filePath,query.getValue());
		}
		// A null query or a failed dump is only logged, and the method returns normally.
		if(!status){
			logger.severe("Problem with the bulkupload file "+filePath);
		}
	}
}
