/*
 * Chooses a database handler by server name, ignoring case, for MySQL, PostgreSQL or SQL Server.
 * It returns the handler already initialised by init, or null for any other name.
 */
package com.calvodex.ela.server.common.database.impl;

import com.calvodex.ela.server.common.database.handlers.mssql.MSSQLDataBaseHandler;
import com.calvodex.ela.server.common.database.handlers.pgsql.PostGreSQLDataBaseHandler;
import com.calvodex.itsf.common.database.DataBaseSpecificActions;
import com.calvodex.itsf.common.database.handlers.DBProviderAdapter;
import com.calvodex.itsf.common.database.handlers.mysql.MySQLDataBaseHandler;

public class OPDBProviderImpl implements DBProviderAdapter {


  /**
   * A null name throws NullPointerException, because equalsIgnoreCase is called on it; callers
   * must handle the null result for unknown names.
   */
  public DataBaseSpecificActions getDataBaseHandler(String dbServerName){
	  
	  if(dbServerName.equalsIgnoreCase("MYSQL")) {
		  return new MySQLDataBaseHandler().init();
	  }else if(dbServerName.equalsIgnoreCase("POSTGRES")) {
		  return new PostGreSQLDataBaseHandler().init();
	  }else if(dbServerName.equalsIgnoreCase("MSSQL")) {
		  return new MSSQLDataBaseHandler().init();
	  }else {
		  return null;
	  } 
  }

}
