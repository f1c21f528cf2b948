/*
 * Static helpers that read and write the database-log setup tables through one shared Persistence
 * handle. The tables cover connections, store configurations, configuration-to-query-group
 * mappings, queries, criteria and their stored values, table joins and select columns. Lookups
 * either load a whole table into a DataObject and filter it in memory with getRow or getRows, or
 * build a SelectQuery with criteria and joins. Row-to-bean builders turn fetched rows into
 * SelectColumn, LogTableJoin, LogCriteria, ParamValues and DBQuery objects. The save helpers check
 * whether a row exists and then choose between an update query and adding a new row. Many methods
 * log exceptions at SEVERE and return null, -1 or an empty string instead of throwing.
 */
package com.calvodex.itsf.common.logcollection.dblog.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.logcollection.dblog.constants.SQLConstants;
import com.calvodex.itsf.common.logcollection.dblog.dblogRoutes.DBLogClassRouter;
import com.calvodex.itsf.common.logcollection.dblog.mapper.DBQuery;
import com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans.LogCriteria;
import com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans.LogTableJoin;
import com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans.ParamValues;
import com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans.SelectColumn;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Holds no instance state: every member is static, and the two fields below are shared by all
 * methods.
 */
public class DBLogUtil {

    private static final Logger LOGGER = Logger.getLogger(DBLogUtil.class.getName());
	/**
	 * Fetched once when the class is initialised, so every query, add and update in this class
	 * goes through this single handle.
	 */
	private static final Persistence PERSISTENCE = PersistenceHandler.getPersistence();
	
	/**
	 * Loads the whole DBLogConnection table and picks the row whose CREDENTIAL_ID matches. It then
	 * returns that row's CONNECTION_ID. A matching connection is a precondition, since the id is
	 * read straight from the looked-up row.
	 */
	public static long getConnectionIdForUpdate(long credentialID) {
		DataObject connectionDO = getConnectionDO();
		Row connectionRow = null;
		try {
		    Criteria criteria = new Criteria(new Column("DBLogConnection", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
			connectionRow = connectionDO.getRow("DBLogConnection", criteria);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getConnectionIdForUpdate:" + ex);
		}
		return (long) connectionRow.get("CONNECTION_ID");
	}

	/**
	 * Same in-memory lookup on DBLogStoreConfig, keyed by CONNECTION_ID. Only one CONFIGURATION_ID
	 * is returned even if several configurations share the connection.
	 */
	public static long getConfigurationIdForUpdate(long connectionId) {
		DataObject connectionDO = getConfigurationDO();
		Row connectionRow = null;
		try{
		  Criteria criteria = new Criteria(new Column("DBLogStoreConfig", "CONNECTION_ID"), connectionId, QueryConstants.EQUAL);
		  connectionRow = connectionDO.getRow("DBLogStoreConfig", criteria);
	    }catch(Exception ex) {
	    	LOGGER.log(Level.SEVERE, "Exception in getConfigurationIdForUpdate:" + ex);
	    }
		return (long) connectionRow.get("CONFIGURATION_ID");
	}
	
	/**
	 * Copies each entry and turns every value into its String.valueOf form, so {PORT=1433} becomes
	 * {PORT="1433"} and a null value becomes the text "null". This keeps values non-null, which
	 * Hashtable requires. A null key in the source map is still rejected by Hashtable.
	 */
	public static Hashtable<String, String> getTableFromMap(HashMap<String, Object> map) {
        Hashtable<String, String> table = new Hashtable<>();
	    for (Map.Entry<String, Object> entry : map.entrySet()) {
	        table.put(entry.getKey(), String.valueOf(entry.getValue()));
	    }	    
	    return table;
	}
	
	/**
	 * Two in-memory lookups: the connection row gives DATABASE_ID, which then selects the
	 * DBLogDataBaseDetails row whose ROUTING_CLASS is returned. That class name is the kind of
	 * value getDBClassType instantiates.
	 */
	public static String getRoutingClassFromDB(Long connectionId) {
	  DataObject connectionDO = ITSFDBUtil.getDataObject("DBLogConnection");
	  Row connectionRow = null;
      try{
		  Criteria criteria = new Criteria(new Column("DBLogConnection", "CONNECTION_ID"), connectionId, QueryConstants.EQUAL);
		  connectionRow = connectionDO.getRow("DBLogConnection", criteria);
		  // The criteria variable is reused; the second lookup keys on the DATABASE_ID taken from
		  // the connection row just found.
		  criteria = new Criteria(new Column("DBLogDataBaseDetails", "DATABASE_ID"), connectionRow.get("DATABASE_ID"), QueryConstants.EQUAL);
		  connectionDO = ITSFDBUtil.getDataObject("DBLogDataBaseDetails");
		  connectionRow = connectionDO.getRow("DBLogDataBaseDetails", criteria);
	  }catch(Exception e) {
		  LOGGER.log(Level.SEVERE, "Exception in getting routing class" + e);
	  }
      return (String) connectionRow.get("ROUTING_CLASS");
	}
	
	/**
	 * Selects every column of every DBLogConnection row; callers then filter the returned
	 * DataObject in memory. Returns null when the query throws.
	 */
	public static DataObject getConnectionDO() {
		DataObject dO = null;
		  try {
	        	SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("DBLogConnection"));
	        	selectQuery.addSelectColumn(Column.getColumn("DBLogConnection", "*"));
	        	dO = PERSISTENCE.get(selectQuery); 
	          }catch(Exception dae) {
	        	  LOGGER.log(Level.SEVERE, "Exception while getting connection table object" + dae);
	        	}    
	  	    return dO;
	}
    
    /**
     * Same full-table read for DBLogStoreConfig, used by the configuration lookups below; null on
     * failure.
     */
    public static DataObject getConfigurationDO() {
        DataObject dO = null;
        try {
        	SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("DBLogStoreConfig"));
        	selectQuery.addSelectColumn(Column.getColumn("DBLogStoreConfig", "*"));
        	dO = PERSISTENCE.get(selectQuery); 
          }catch(Exception dae) {
        	 LOGGER.log(Level.SEVERE, "Exception while getting configuration table" + dae);
          }    
  	    return dO;
    }
    
    public static DataObject getLogConfigurationToQueryGroupMappingDO() {
      return ITSFDBUtil.getDataObject("DBLogConfigurationToQueryGroupMapping");
    }
    
    /**
     * Full-table read of DBLogTableJoin; getLogTableJoins narrows it by QUERY_ID in memory.
     */
    public static DataObject getLogTableJoinDo() {
        DataObject dO = null;
        try {
        	SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("DBLogTableJoin"));
        	selectQuery.addSelectColumn(Column.getColumn("DBLogTableJoin", "*"));
        	dO = PERSISTENCE.get(selectQuery); 
          }catch(Exception dae) {
        	  LOGGER.log(Level.SEVERE, "Exception while getting logtablejointable table" + dae);
          }    
  	    return dO;
    }
    
    public static DataObject getDBQueryDO() {
      return ITSFDBUtil.getDataObject("DBQuery");
    }
    
	/**
	 * Builds a column-name-to-value map from one row, keeping null values. It returns null rather
	 * than an empty map when the row reports no column list. getConnectionParams and
	 * getDBLogConfiguration test for that null.
	 */
	public static Map<String, Object> fillRowToMap(Row row){
		if(row.getColumns() == null) {
			return null;
		}
	    List<String> columns = row.getColumns();
	    Map<String, Object> map = new HashMap<String, Object>();
	    for (String column: columns) {
	        map.put(column, row.get(column));               
	    }
	    return map;
	}
	
	/**
	 * Finds the stored value of one criterion for one configuration by joining value, criterion,
	 * query, query group, configuration mapping and store configuration. The value is found only
	 * when the criterion belongs to a query in the group mapped to that configuration.
	 */
	public static String getParamValue(Long paramId, Long configurationID) {
		String value = "";
		SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("DBLogCriteriaValue"));	  
		Column column = new Column("DBLogCriteriaValue", "CRITERIA_ID");
		Criteria criteria = new Criteria(column, paramId, QueryConstants.EQUAL);
		selectQuery.addJoin(new Join("DBLogCriteriaValue", "DBLogCriteria", new String[] { "CRITERIA_ID" },new String[] { "CRITERIA_ID" }, 1));	
		selectQuery.addJoin(new Join("DBLogCriteria", "DBQuery", new String[] { "QUERY_ID" },new String[] { "QUERY_ID" }, 1));	
		selectQuery.addJoin(new Join("DBQuery", "DBQueryGroup", new String[] { "GROUP_ID" },new String[] { "GROUP_ID" }, 1));	
		selectQuery.addJoin(new Join("DBQueryGroup", "DBLogConfigurationToQueryGroupMapping", new String[] { "GROUP_ID" },new String[] { "GROUP_ID" }, 1));	
		selectQuery.addJoin(new Join("DBLogConfigurationToQueryGroupMapping", "DBLogStoreConfig", new String[] { "CONFIGURATION_ID" },new String[] { "CONFIGURATION_ID" }, 1));
	 	column = new Column("DBLogStoreConfig", "CONFIGURATION_ID");
	 	// Both filters go into one criteria: CRITERIA_ID on the value table at the start of the
	 	// join chain, and CONFIGURATION_ID on the store configuration at its end.
	 	criteria =  criteria.and(new Criteria(column, configurationID, QueryConstants.EQUAL));
	 	selectQuery.setCriteria(criteria);
	   	selectQuery.addSelectColumn(new Column("DBLogCriteriaValue", "*"));
	   	try {
	   	// Only the first matching value row is read. The result stays "" when there is no row or
	   	// the query fails, while String.valueOf turns a null VALUE column into the text "null".
	   	Row criteriaValueRow = PERSISTENCE.get(selectQuery).getRow("DBLogCriteriaValue");
	   	if(criteriaValueRow != null) {
	   		value = String.valueOf(criteriaValueRow.get("VALUE"));	
	   	}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting param values " + e);
		}
	   	return value;
    }
    
    /**
     * Loads the named class by reflection and calls its public no-argument constructor. A missing
     * class, a missing constructor, a throwing constructor or a class that is not a
     * DBLogClassRouter all end in a logged error and a null result.
     */
    public static  DBLogClassRouter getDBClassType(String dataBaseClass) {
      try {
        Class<?> clazz = Class.forName(dataBaseClass);
        Constructor<?> constructor =  clazz.getConstructor();
        Object object = constructor.newInstance();
        return (DBLogClassRouter) object;
      }
      catch (Exception e) {
          LOGGER.log(Level.SEVERE, "Exception while getting database class type" + e);
          return null;
      }
    }

	/**
	 * Queries only the matching DBLogStoreConfig row instead of loading the whole table. Returns
	 * null when there is no match or the query fails.
	 */
	public static Row getConfigRowFromConfigId(Long configurationId) {
		SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("DBLogStoreConfig"));
		Column column = new Column("DBLogStoreConfig", "CONFIGURATION_ID");
		Criteria criteria = new Criteria(column,configurationId,QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(new Column("DBLogStoreConfig", "*"));
		Row row = null;
		try {
			row = PERSISTENCE.get(selectQuery).getRow("DBLogStoreConfig");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting configuration row" + e);
		}
		return row;
	}

  /**
   * Reads COLLECTION_CONFIG_ID from the configuration row fetched above; a matching configuration
   * is a precondition.
   */
  public static Long getInstrumentId(Long configurationId) {
		Row row = getConfigRowFromConfigId(configurationId);
		return (Long)row.get("COLLECTION_CONFIG_ID");
	}

  /**
   * Looks up the DBQuery row by QUERY_ID in the fully loaded table and returns its BASE_TABLE
   * value; the query id must exist.
   */
  public static String getBaseTableName(Long queryID) {
		DataObject dO = ITSFDBUtil.getDataObject("DBQuery");
		Column column = new Column("DBQuery", "QUERY_ID");
		Criteria criteria = new Criteria(column, queryID, QueryConstants.EQUAL);
    Row row = null;
		try {
			row = dO.getRow("DBQuery",criteria);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while gseetting  table" + e);
		}
		return (String) row.get("BASE_TABLE");
	}
	
	/**
	 * Turns each DBLogContent row of the query into a SelectColumn. The list is created only when
	 * the first row arrives, so a query with no content rows yields null rather than an empty
	 * list. Rows added before a failure are kept in the returned list.
	 */
	public static ArrayList<SelectColumn> getSelectColumns(Long queryID) {
		ArrayList <SelectColumn> columns = null; 
		try {
	      SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("DBLogContent"));
	      Column column = new Column("DBLogContent", "QUERY_ID");
	      Criteria criteria = new Criteria(column, queryID, QueryConstants.EQUAL);
	      selectQuery.setCriteria(criteria);
	      selectQuery.addSelectColumn(new Column("DBLogContent", "*"));
	      DataObject db = PERSISTENCE.get(selectQuery);
	    	  Iterator<Row> iterator = db.getRows("DBLogContent");
	    	  while (iterator.hasNext()) {
	                if(columns == null) {
	                	columns = new ArrayList<>();
	                }
	                columns.add(getSelectColumn(iterator.next()));
			  }
		}catch(Exception e) {
			  LOGGER.log(Level.SEVERE, "Exception while getting elect columns" + e);
		}
		return columns;
	}
	
	public static SelectColumn getSelectColumn(Long columnId, String table, String column, String key, String  alias, String type) {
	  	return new SelectColumn(columnId, table, column, key, alias, type);
	}
	
	public static SelectColumn getSelectColumn(Row selectColumns) {
		// Reads CONTENT_ID, TABLE, COLUMN, KEY, ALIAS and TYPE from the row and hands them in that
		// order to the overload above. Each cast assumes the stored column type matches.
		return getSelectColumn((Long)selectColumns.get("CONTENT_ID"),(String)selectColumns.get("TABLE"),(String)selectColumns.get("COLUMN"),(String)selectColumns.get("KEY"), (String)selectColumns.get("ALIAS"),(String)selectColumns.get("TYPE"));
	}
	
	public static LogTableJoin getJoin(String leftTable,String leftColumn,String rightTable,String rightColumn,SQLConstants.JoinType joinType) {
	 	return new LogTableJoin(leftTable,leftColumn,rightTable,rightColumn,joinType);
	}
	
	public static LogTableJoin getJoin(Row logTableJoin) {
	    // JOIN_TYPE is stored as an int and converted by JoinType.getEnum. The (int) cast unboxes
	    // the value, so the column must not be null.
	    return getJoin((String)logTableJoin.get("LEFT_TABLE"),(String)logTableJoin.get("LEFT_COLUMN"),(String)logTableJoin.get("RIGHT_TABLE"),(String)logTableJoin.get("RIGHT_COLUMN"),SQLConstants.JoinType.getEnum((int)logTableJoin.get("JOIN_TYPE")));
	}
	
	/**
	 * Filters the fully loaded join table in memory by QUERY_ID and builds one LogTableJoin per
	 * matching row. Returns null when the query has no joins.
	 */
	public static ArrayList<LogTableJoin> getLogTableJoins(Long queryID) {
	    ArrayList<LogTableJoin> logTableJoins = null;
	    DataObject dO = getLogTableJoinDo();
	    Column column = new Column("DBLogTableJoin", "QUERY_ID");
		Criteria criteria = new Criteria(column, queryID, QueryConstants.EQUAL);
		try {
		Iterator<Row> iterator = dO.getRows("DBLogTableJoin",criteria);
		 while(iterator.hasNext()){
		  if(logTableJoins ==  null) {
			  logTableJoins = new ArrayList<>();
		  }
		  logTableJoins.add(getJoin(iterator.next()));
		 }
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting log table join" + e);
		}
	 	return logTableJoins;
	}
	
	/**
	 * Reads only the query's criteria rows with IS_PARAMS false. getParamValues reads the rows
	 * with IS_PARAMS true, so the two methods split a query's criteria between them. An empty
	 * result returns null early.
	 */
	public static ArrayList<LogCriteria> getLogCriterias(Long queryID) {
	    ArrayList<LogCriteria> logCriterias = null;
	    try {
	      SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("DBLogCriteria"));	    
	      Column column = new Column("DBLogCriteria", "QUERY_ID");
	      Criteria criteria = new Criteria(column, queryID, QueryConstants.EQUAL);
	      criteria = criteria.and(new Criteria(new Column("DBLogCriteria","IS_PARAMS"), false, QueryConstants.EQUAL));
	      selectQuery.setCriteria(criteria);
	      selectQuery.addSelectColumn(new Column("DBLogCriteria", "*"));
	      DataObject db = PERSISTENCE.get(selectQuery);
	      if (db.isEmpty()) {
	        return null;
	      }
	      Iterator<Row> iterator = db.getRows("DBLogCriteria");
		  while(iterator.hasNext()){
			   if(logCriterias == null) {
				   logCriterias = new ArrayList<>();
			   }
			   logCriterias.add(getLogCriteria(iterator.next()));
		   }
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting logcriterias from table" + e);
		}
	 	return logCriterias;
	}
	
	public static LogCriteria getLogCriteria(Long criteriaID,String table,String column,String alias,String value,SQLConstants.CriteriaRelation criteriaRelation,Boolean isIncrementer,Integer incrementerType,Boolean isParamValue) {
    	return new LogCriteria(criteriaID,table,column,alias,value,criteriaRelation,isIncrementer,incrementerType,isParamValue);
	}
	
	public static LogCriteria getLogCriteria(Row logCriteria) {
		  // CONDITION is stored as an int and mapped by CriteriaRelation.getEnum. IS_INCREMENTER,
		  // INCREMENTER_TYPE and IS_PARAMS are passed on as boxed values, so they may be null.
		  return getLogCriteria((Long)logCriteria.get("CRITERIA_ID"), (String)logCriteria.get("TABLE"), (String)logCriteria.get("ALIAS"),(String) logCriteria.get("COLUMN"), (String)logCriteria.get("VALUE"),SQLConstants.CriteriaRelation.getEnum((int)logCriteria.get("CONDITION")),(Boolean)logCriteria.get("IS_INCREMENTER"),(Integer)logCriteria.get("INCREMENTER_TYPE"),(Boolean)logCriteria.get("IS_PARAMS"));
	}
   
    /**
     * Upsert keyed by the pair (criteria ID, configuration ID). When a DBLogCriteriaValue row
     * exists, its VALUE is rewritten with an update query; otherwise a new row holding all three
     * columns is added. getParamValue later reads this value back through the configuration's
     * query group.
     */
    public static void saveOrUpdateCurrentIncrementerValue(Long criteriaID,Long configurationID,String value) {
    	Row row = new Row("DBLogCriteriaValue");
    	Column column = new Column("DBLogCriteriaValue", "CRITERIA_ID");
    	Criteria criteria = new Criteria(column, criteriaID, QueryConstants.EQUAL);
    	column = new Column("DBLogCriteriaValue", "CONFIGURATION_ID");
    	criteria = criteria.and(new Criteria(column,  configurationID, QueryConstants.EQUAL));
    	try {
    	// The existence check and the write are separate calls, so the branch taken reflects the
    	// table as read here.
    	DataObject dbo = PERSISTENCE.get("DBLogCriteriaValue", criteria);
    	if(!dbo.isEmpty()) {
    		UpdateQueryImpl updateQuery = new UpdateQueryImpl("DBLogCriteriaValue");
    		updateQuery.setCriteria(criteria);
    		updateQuery.setUpdateColumn("VALUE", value);
    		PERSISTENCE.update(updateQuery);
    	}else{ 
            DataObject dataObject = PERSISTENCE.constructDataObject();
            row.set("CRITERIA_ID", criteriaID);
            row.set("CONFIGURATION_ID", configurationID);
            row.set("VALUE", value);
            dataObject.addRow(row);
            PERSISTENCE.add(dataObject);
    	}
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception while updating incrementor value" + e);
    	}
    }
    
	public static DBQuery getDBQuery(Long queryID) {
    	return new DBQuery(queryID);
	}
	
	/**
	 * Filters the fully loaded DBQuery table by GROUP_ID and wraps each QUERY_ID in a new DBQuery.
	 * Returns null when the group has no queries.
	 */
	public static ArrayList<DBQuery> getDBQueries(Long groupID){
		ArrayList<DBQuery> queries = null;
		DataObject dO = getDBQueryDO();
		Column column = new Column("DBQuery", "GROUP_ID");
		Criteria criteria = new Criteria(column, groupID, QueryConstants.EQUAL);
		try {
			Iterator<Row> iterator = dO.getRows("DBQuery",criteria);
			 while(iterator.hasNext()){
			   if(queries ==  null) {
				   queries = new ArrayList<>();
			   }
			   queries.add(getDBQuery((Long)iterator.next().get("QUERY_ID")));
			 }
		  }catch(Exception e) {
			  LOGGER.log(Level.SEVERE, "Exception while getting dbqueries table" + e);
		  }
	 	return queries;
	}
	
	/**
	 * Builds a map of the connection's DBLogConnection columns. It then looks up the host
	 * credential named by the map's CREDENTIAL_ID and, when one is found, adds USERNAME and
	 * PASSWORD to the same map in place. Returns null when the connection row is missing; when the
	 * credential is missing, the map comes back without those two keys.
	 */
	public static Map<String, Object> getConnectionParams(Long connectionID) throws NullPointerException{
		DataObject connectionDO = getConnectionDO();
		Row connectionRow = null;
		Map<String, Object> params = null;
		connectionRow = getConnectionRow(connectionID,connectionDO);
	      if(connectionRow != null && (params = fillRowToMap(connectionRow))!= null && addCredentialDetailsToMap(params,(Long)params.get("CREDENTIAL_ID"))!= null) {
	    	  return params;
	      }
		return params;
	}
	
	/**
	 * Filters an already loaded connection DataObject by CONNECTION_ID. Returns null when nothing
	 * matches or the lookup throws.
	 */
	private static  Row getConnectionRow(Long connectionID,DataObject connectionDO) {
		Row connectionRow = null;
		try{
			  Criteria criteria = new Criteria(new Column("DBLogConnection", "CONNECTION_ID"), connectionID, QueryConstants.EQUAL);
			  connectionRow = connectionDO.getRow("DBLogConnection", criteria);
		  }catch(Exception e) {
			  LOGGER.log(Level.SEVERE, "Exception while getting connection row" + e);
		  }	
		return connectionRow;
	}
	
	/**
	 * Adds IS_SSL and IS_SSL_VERIFY from the connection's DBLOG_IS_SSL_AUTHENTICATION row to the
	 * map in place and returns the same map. A missing row raises an exception that is logged, and
	 * the map is returned unchanged.
	 */
	private static Map<String, Object> addSSLtoMap(Map<String, Object> params,Long connectionID) {
      DataObject sslAuthenticationDO = ITSFDBUtil.getDataObject("DBLOG_IS_SSL_AUTHENTICATION");
      try{
          Criteria criteria = new Criteria(new Column("DBLOG_IS_SSL_AUTHENTICATION", "CONNECTION_ID"), connectionID, QueryConstants.EQUAL);
          Row sslAuthenticationRow = sslAuthenticationDO.getRow("DBLOG_IS_SSL_AUTHENTICATION", criteria);
          params.put("IS_SSL", sslAuthenticationRow.get("IS_SSL"));
          params.put("IS_SSL_VERIFY", sslAuthenticationRow.get("IS_SSL_VERIFY"));
      }catch(Exception e) {
      	LOGGER.log(Level.SEVERE, "Exception while adding ssl to map" + e);
      }	
		return params;
	}
	
	/**
	 * Returns null only when no credential exists for the id. Otherwise the map is changed in
	 * place and returned, even when a JSONException stops it before both keys are set.
	 */
	private static Map<String, Object> addCredentialDetailsToMap(Map<String, Object> map , Long credentialID){
		HostCredential credential = null;
	      try {
	    	credential = HostCredentialHandler.getADSCredential(credentialID);
	    	if(credential == null) {
	    		return null;
	    	}
			map.put("USERNAME", credential.getUserName());
			map.put("PASSWORD", credential.getPassword());
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception while adding credentials to map" + e);
		}
	      return map;
	}
	
	/**
	 * Copies each map entry into a new DBLogConnection row, so every key must be a column name of
	 * that table. After the add, CONNECTION_ID is read back from the row held in the DataObject.
	 * Returns -1 when persistence is unavailable or any step fails.
	 */
	public static long saveConnection(Map<String, Object> connectionData){ 
		Row row = new Row("DBLogConnection");
		Persistence persistence = PERSISTENCE;
		for (Map.Entry<String, Object> entry : connectionData.entrySet()) {
				row.set(entry.getKey(), entry.getValue());
		}
        try {
		DataObject dataObject = PERSISTENCE.constructDataObject();
		dataObject.addRow(row);
		if(persistence == null) {
			return -1;
		}
		persistence.add(dataObject);
        Row connRow = dataObject.getFirstRow("DBLogConnection");
        long connId = (Long) connRow.get("CONNECTION_ID");
		return connId;
        }catch(Exception e) {
        	LOGGER.log(Level.SEVERE, "Exception while saving new connection" + e);
        	return -1;
        }
	}

  /**
   * Looks up the connection row and maps its DATABASE_ID through DatabaseType.getEnum; the
   * connection must exist.
   */
  public static SQLConstants.DatabaseType getDatabaseType(Long connectionID) {
    DataObject connectionDO = getConnectionDO();
    Row connectionRow = null;
    connectionRow = getConnectionRow(connectionID,connectionDO);
    return SQLConstants.DatabaseType.getEnum((Long) connectionRow.get("DATABASE_ID"));
  }
	
	/**
	 * Loads every database-details row, applies the DATABASE_TYPE filter in memory with getRow,
	 * and returns that row's DRIVER_STRING. Returns null on any failure, including when no row has
	 * the given type.
	 */
	public static String getDeviceDriverString(String databaseType) {
		try {
        	SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("DBLogDataBaseDetails"));
        	selectQuery.addSelectColumn(Column.getColumn("DBLogDataBaseDetails", "*"));
        	Criteria criteria = new Criteria(new Column("DBLogDataBaseDetails", "DATABASE_TYPE"), databaseType, QueryConstants.EQUAL);
        	DataObject dbo = PERSISTENCE.get(selectQuery); 
			Row row = dbo.getRow("DBLogDataBaseDetails", criteria);
			return (String)row.get("DRIVER_STRING");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting device driver" + e);
			return null;
		}
	}
	
    /**
     * Returns the configuration's columns as a map plus a GROUP_ID entry: the mapped query group
     * id, or -1 when no mapping exists. Unlike the other lookups here, a missing configuration
     * throws NullPointerException instead of returning null.
     */
    public static Map<String, Object> getDBLogConfiguration(Long configurationID) {
      DataObject configurationDO = getConfigurationDO();
      Row configurationRow = null;
      Map<String, Object> params = null;
      try {
        Criteria criteria =
            new Criteria(new Column("DBLogStoreConfig", "CONFIGURATION_ID"),
                configurationID, QueryConstants.EQUAL);
        configurationRow = configurationDO.getRow("DBLogStoreConfig", criteria);
      }catch(Exception e) {
          LOGGER.log(Level.SEVERE, "Exception while getting configuration table" + e);  
      }
        if(configurationRow != null && (params = fillRowToMap(configurationRow))!= null) {
          if (isQueryGroupExists(configurationID)) {
            params.put("GROUP_ID", getMapperID(configurationID));
          }
          else {
            params.put("GROUP_ID", -1L);
          }
        }
        else {
          throw new NullPointerException("The Configuration is not present for the configuration ID");
        }
        return params;
    }
    
    /**
     * Returns GROUP_ID from the configuration's mapping row. Callers check isQueryGroupExists
     * first, as getDBLogConfiguration does, because the row is read without a null check.
     */
    public static Long getMapperID(Long configurationID) {
        DataObject daO = getLogConfigurationToQueryGroupMappingDO();	
        Row row = null;	
        try{	
            Criteria criteria = new Criteria(new Column("DBLogConfigurationToQueryGroupMapping", "CONFIGURATION_ID"), configurationID, QueryConstants.EQUAL);	
            row = daO.getRow("DBLogConfigurationToQueryGroupMapping", criteria);	
        }catch(Exception e) {	
            LOGGER.log(Level.SEVERE, "Exception while getting mapper ID" + e);
        }	
        return (Long) row.get("GROUP_ID");
    }
    
    /**
     * Each map entry becomes a SET column on the configuration with this id, so keys must be
     * DBLogStoreConfig column names. A null map does nothing.
     */
    public static void updateConfiguration(Long configurationID,Map<String, Object> params){
		if(params == null) {
			return;
		}
		try {
		    UpdateQuery s = new UpdateQueryImpl("DBLogStoreConfig");
		    Criteria c = new Criteria(new Column("DBLogStoreConfig", "CONFIGURATION_ID"),configurationID, QueryConstants.EQUAL);
		    s.setCriteria(c);
		  for (Map.Entry<String, Object> entry : params.entrySet()) {
		  	s.setUpdateColumn(entry.getKey(),entry.getValue());
		  }
		  PERSISTENCE.update(s);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while updating configuration table" + e);
		}
    }
    
    /**
     * Inserts a store configuration row built from the map and returns CONFIGURATION_ID as held in
     * that row after the add. If the add fails, the error is logged and the id is still read from
     * the row.
     */
    public static long saveConfiguration(Map<String, Object> configurationData) {
    	Row row = new Row("DBLogStoreConfig");
        for (Map.Entry<String, Object> entry : configurationData.entrySet()) {
		    row.set(entry.getKey(), entry.getValue());
		}
		try {
        DataObject dataObject = PERSISTENCE.constructDataObject();
        dataObject.addRow(row);
        PERSISTENCE.add(dataObject); 
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while saving new configuration" + e);
		}
		return (Long) row.get("CONFIGURATION_ID");
    }

    /**
     * Rewrites GROUP_ID on the mapping rows of the configuration; saveQueryGroup calls this only
     * after isQueryGroupExists found a row.
     */
    public static void updateQueryGroup(Long configurationID, Long queryGroupID){
        try {
            UpdateQuery s = new UpdateQueryImpl("DBLogConfigurationToQueryGroupMapping");
            Criteria c = new Criteria(new Column("DBLogConfigurationToQueryGroupMapping", "CONFIGURATION_ID"),configurationID, QueryConstants.EQUAL);
            s.setCriteria(c);
            s.setUpdateColumn("GROUP_ID", queryGroupID);
            PERSISTENCE.update(s);
          }catch(Exception e) {
        	  LOGGER.log(Level.SEVERE, "Exception while updating query group table" + e);
          }
    }   
    
    /**
     * Inserts a new mapping row; saveQueryGroup calls this only when no mapping exists for the
     * configuration.
     */
    public static void addQueryGroup(Long configurationID, Long queryGroupID) {
    	Row row = new Row("DBLogConfigurationToQueryGroupMapping");
    	row.set("CONFIGURATION_ID", configurationID);
    	row.set("GROUP_ID", queryGroupID);
    	try {
    	DataObject dataObject = PERSISTENCE.constructDataObject();
    	dataObject.addRow(row);
    	PERSISTENCE.add(dataObject);
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception while getting configuration table" + e);
    	}
    }
    
    /**
     * True when a mapping row exists for the configuration. A failed lookup is logged and counts
     * as false.
     */
    public static boolean isQueryGroupExists(Long configurationID) {
		Row row = null;
    	DataObject dataObject = getLogConfigurationToQueryGroupMappingDO();
    	Column column = new Column("DBLogConfigurationToQueryGroupMapping", "CONFIGURATION_ID");
		Criteria criteria = new Criteria(column,configurationID,QueryConstants.EQUAL);
		try {
		row = dataObject.getRow("DBLogConfigurationToQueryGroupMapping", criteria);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching querygroup mapping" + e);
		}
    	return !(row == null);
    }
    
    /**
     * Keeps one mapping per configuration by updating an existing mapping instead of adding a
     * second row.
     */
    public static void saveQueryGroup(Long configurationID, Long queryGroupID){
    	if(isQueryGroupExists(configurationID)){
          updateQueryGroup(configurationID,queryGroupID);
        }else{
          addQueryGroup(configurationID,queryGroupID);
        }   
    }
    
    /**
     * Same pattern as updateConfiguration, applied to DBLogConnection: each map entry becomes a
     * SET column and a null map does nothing.
     */
    public static void updateConnection(Long connectionID,Map<String, Object> connectionData){
		if(connectionData == null) {
			return;
		}
		try {
		Persistence per = PERSISTENCE;	
		UpdateQuery s = new UpdateQueryImpl("DBLogConnection");
		Criteria c = new Criteria(new Column("DBLogConnection", "CONNECTION_ID"), connectionID, QueryConstants.EQUAL);
		s.setCriteria(c);
		  for (Map.Entry<String, Object> entry : connectionData.entrySet()) {
		  	s.setUpdateColumn(entry.getKey(),entry.getValue());
		  }
		  per.update(s);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while updating connection details" + e);
		}
    }
    
    /**
     * Reads the configuration's CONNECTION_ID from the fully loaded configuration table; the
     * configuration must exist.
     */
    public static Long getConnectionId(Long configurationID) {
      DataObject configurationDO = getConfigurationDO();
      Row configurationRow = null;
      try {
        Criteria criteria =
            new Criteria(new Column("DBLogStoreConfig", "CONFIGURATION_ID"),
                configurationID, QueryConstants.EQUAL);
        configurationRow = configurationDO.getRow("DBLogStoreConfig", criteria);
      }
      catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Exception while getting connection ID" + e);
      }
      return (Long)configurationRow.get("CONNECTION_ID");
    }
    
    /**
     * Loads the whole configuration table and removes the rows matching the id from the DataObject
     * in memory. The following update then writes that deletion back through persistence.
     */
    public static void deleteConfiguration(Long configurationID) {
      Criteria criteria = new Criteria(new Column("DBLogStoreConfig","CONFIGURATION_ID"), configurationID, QueryConstants.EQUAL);
      SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("DBLogStoreConfig"));
      selectQuery.addSelectColumn(Column.getColumn("DBLogStoreConfig","*"));
      try {
        DataObject dataObject = PERSISTENCE.get(selectQuery);
        dataObject.deleteRows("DBLogStoreConfig", criteria);
        PERSISTENCE.update(dataObject);
      }catch(Exception e) {
        LOGGER.log(Level.SEVERE, "Exception while deleting configuration table" + e);
      }
    }
    
    /**
     * Reads only the query's criteria rows with IS_PARAMS true and builds one ParamValues per row.
     * Returns null when there are none.
     */
    public static ArrayList<ParamValues> getParamValues(Long queryID) {
    	ArrayList<ParamValues> paramValues = null;
    	try {
    	      SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("DBLogCriteria"));	
    	      Column column = new Column("DBLogCriteria", "QUERY_ID");
    	      Criteria criteria = new Criteria(column, queryID, QueryConstants.EQUAL);
    	      criteria = criteria.and(new Criteria(new Column("DBLogCriteria","IS_PARAMS"), true, QueryConstants.EQUAL));
    	      selectQuery.setCriteria(criteria);
    	      selectQuery.addSelectColumn(new Column("DBLogCriteria", "*"));
    	      DataObject db = PERSISTENCE.get(selectQuery);
    	      if (db.isEmpty()) {
    	        return null;
    	      }
    	      Iterator<Row> iterator = db.getRows("DBLogCriteria");
    		  while(iterator.hasNext()){
    			   if(paramValues == null) {
    				   paramValues = new ArrayList<>();
    			   }
    			   paramValues.add(getParamValues(iterator.next()));
    		   }
    		}catch(Exception e) {
    			LOGGER.log(Level.SEVERE, "Exception while getting param values" + e);
    		}
    	 	return paramValues;
	}
	
	public static ParamValues getParamValues(Long criteriaID,String table,String column,String alias,String value,SQLConstants.CriteriaRelation criteriaRelation,Boolean isIncrementer,Integer incrementerType,Boolean isParamValue) {
    	return new ParamValues(criteriaID,table,column,alias,value,criteriaRelation,isIncrementer,incrementerType,isParamValue);
	}
	
	public static ParamValues getParamValues(Row logCriteria) {
		  // CONDITION is converted through CriteriaRelation.getEnum, and the boxed flag and type
		  // columns are passed on as they are, so they may be null.
		  return getParamValues((Long)logCriteria.get("CRITERIA_ID"), (String)logCriteria.get("TABLE"), (String)logCriteria.get("COLUMN"),(String) logCriteria.get("ALIAS"), (String)logCriteria.get("VALUE"),SQLConstants.CriteriaRelation.getEnum((int)logCriteria.get("CONDITION")),(Boolean)logCriteria.get("IS_INCREMENTER"),(Integer)logCriteria.get("INCREMENTER_TYPE"),(Boolean)logCriteria.get("IS_PARAMS"));
	}
	
	 /**
	  * Returns the callback class name for a configuration from the CALL_BACK_CACHE map, loading
	  * it from the database on a miss. It creates the map when the cache has none.
	  */
	 public static String getCallBackClassFromCache(Long configurationId) throws DataAccessException, ClassNotFoundException, IllegalAccessException, InstantiationException{
	      // The cached value maps configuration id to class name, and after a miss the whole map
	      // is put back into the cache. A null name from the database is stored as null, which get
	      // cannot tell apart from a miss, so that id is read from the database on every call.
	      HashMap<Long,String> callBackCache = (HashMap) CacheHandler.get("CALL_BACK_CACHE");
	          if(callBackCache != null) {
    	      String className = callBackCache.get(configurationId);
    	      if(className == null) {
    	    	    className = getDataBaseClassFromDB(configurationId);
    	    	    callBackCache.put(configurationId, className);
    	    	    CacheHandler.put("CALL_BACK_CACHE", callBackCache);
    	      }
    	      return className;
          }else {
        	    callBackCache = new HashMap<>();
      	    String className = getDataBaseClassFromDB(configurationId);
          	callBackCache.put(configurationId, className);
  	        CacheHandler.put("CALL_BACK_CACHE", callBackCache);
  	        return className;
          }
	 }
	 
	 /**
	  * Joins store configuration to connection and connection to database details, and returns
	  * CALLBACK_CLASS for the configuration's database type, which may be null.
	  * DataAccessException from the query is passed to the caller.
	  */
	 private static String getDataBaseClassFromDB(Long configurationId) throws DataAccessException{
	      SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("DBLogStoreConfig"));
	      Criteria criteria = new Criteria(Column.getColumn("DBLogStoreConfig", "CONFIGURATION_ID"), configurationId, QueryConstants.EQUAL);
	      selectQuery.setCriteria(criteria);
	      Join join1 = new Join("DBLogStoreConfig", "DBLogConnection", new String[] { "CONNECTION_ID" },new String[] { "CONNECTION_ID" }, 1);
	      Join join2 = new Join("DBLogConnection", "DBLogDataBaseDetails", new String[] { "DATABASE_ID" },new String[] { "DATABASE_ID" }, 1);
	      selectQuery.addJoin(join1);
	      selectQuery.addJoin(join2);
	      selectQuery.addSelectColumn(new Column("DBLogDataBaseDetails", "*"));
	      Row row = PERSISTENCE.get(selectQuery).getRow("DBLogDataBaseDetails");
	      String className = (String)row.get("CALLBACK_CLASS");
	      if(className != null) {
	      return  className;
	      }
	      return null;
    }

    /**
     * Builds a date-time pattern from the device's stored DATE_FORMAT code and DATE_DELIMITER. A
     * two-digit year code becomes a four-digit yyyy pattern, and a space plus HH:mm:ss.SSS is
     * appended.
     */
    public static String getAS400DeviceDateFormat(long deviceId) {
      String dateFormat = "";
      DataObject connectionDO = ITSFDBUtil.getDataObject("IBMDeviceConfigurations");
      try {
        Criteria criteria = new Criteria(
            new Column("IBMDeviceConfigurations", "DEVICE_ID"), deviceId,
            QueryConstants.EQUAL);
        Row ibmDeviceDetailsRow =
            connectionDO.getRow("IBMDeviceConfigurations", criteria);
        dateFormat = (String) ibmDeviceDetailsRow.get("DATE_FORMAT");
        String dateDelimiter = (String) ibmDeviceDetailsRow.get("DATE_DELIMITER");
        switch (dateFormat) {
          case "yyMMdd":
            // Example: "yyMMdd" with delimiter "-" gives "yyyy-MM-dd HH:mm:ss.SSS", and "ddMMyy"
            // with "/" gives "dd/MM/yyyy HH:mm:ss.SSS". A code not listed is returned unchanged,
            // and "" is returned when the device row lookup fails.
            dateFormat = MessageFormat.format("{0}{1}{2}{3}{4}{5}{6}", "yyyy", dateDelimiter, "MM",
                dateDelimiter, "dd", ' ', "HH:mm:ss.SSS");
            break;
          case "ddMMyy":
            dateFormat = MessageFormat.format("{0}{1}{2}{3}{4}{5}{6}", "dd", dateDelimiter, "MM",
                dateDelimiter, "yyyy", ' ', "HH:mm:ss.SSS");
            break;
          case "MMddyy":
            dateFormat = MessageFormat.format("{0}{1}{2}{3}{4}{5}{6}", "MM", dateDelimiter, "dd",
                dateDelimiter, "yyyy", ' ', "HH:mm:ss.SSS");
            break;
        }

      }
      catch (Exception e) {
        LOGGER.log(Level.SEVERE, e.getMessage(), e);
      }
      return dateFormat; 
    }
     
	/**
	 * Follows the log collection configuration to its format configuration, then to the host, and
	 * returns the Hosts row. Returns null when no row matches or the query throws
	 * DataAccessException.
	 */
	public static Row getDeviceRowFromInstrumentId(Long instrumentId) {
	   SelectQuery selectQuery = new SelectQueryImpl(new Table("ELAConfiguredLogCollection"));
	   Row row = null;
	   try {
		      Criteria criteria = new Criteria(new Column("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), instrumentId, QueryConstants.EQUAL);
		      Join join1 = new Join("ELAConfiguredLogCollection","ELAConfiguredLogFormats", new String[] { "FORMAT_CONFIG_ID" },new String[] { "FORMAT_CONFIG_ID" }, 1);
		      // Hosts is joined on HOST_ID equal to the format configuration's DEVICE_ID, so the
		      // row returned is the host that format points to.
		      Join join2 = new Join("ELAConfiguredLogFormats","Hosts", new String[] { "DEVICE_ID" },new String[] { "HOST_ID" }, 1);
		    	selectQuery.addJoin(join1);
		    	selectQuery.addJoin(join2);
		      selectQuery.setCriteria(criteria);
		      selectQuery.addSelectColumn(new Column("Hosts", "*"));
		      row = PERSISTENCE.get(selectQuery).getRow("Hosts");
	   }catch (DataAccessException e) {
			 LOGGER.log(Level.SEVERE, e.getMessage() , e);
	   }
	   return row;	
	}
		
	/**
	 * Returns null when no host row is found, unlike getDeviceNameFromInstrumentId, which requires
	 * the row.
	 */
	public static Long getDeviceIdFromInstrumentId(Long instrumentId) {
		Row row = getDeviceRowFromInstrumentId(instrumentId);
		if(row != null) {
			return (Long)row.get("HOST_ID");
		}
		return null;
	}
	
	public static String getDeviceNameFromInstrumentId(Long instrumentId) {
		Row row = getDeviceRowFromInstrumentId(instrumentId);
		return  (String)row.get("HOST_NAME");
	}
	
	/**
	 * Looks up the host's HostDetails row in the fully loaded table and returns TIMEZONE; the host
	 * row must exist.
	 */
	public static String getTimeZone(long hostId) {
		DataObject dataObject = ITSFDBUtil.getDataObject("HostDetails");
		Criteria criteria = new Criteria(new Column("HostDetails", "HOST_ID"), hostId, QueryConstants.EQUAL);	
		Row row = null;
		try {
		 row = dataObject.getRow("HostDetails", criteria);
		}catch (DataAccessException e) {
			   LOGGER.log(Level.SEVERE, e.getMessage() , e);
		}
		return (String) row.get("TIMEZONE");
	}

  /**
   * Queries only the database-details rows of the given type and returns DATABASE_ID. The type
   * must exist, and DataAccessException is passed to the caller.
   */
  public static Long getDBlogDataBaseID(String databaseType) throws DataAccessException {
    SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("DBLogDataBaseDetails"));
    Row row = null;
    Criteria criteria =  new Criteria(new Column("DBLogDataBaseDetails", "DATABASE_TYPE"), databaseType,QueryConstants.EQUAL);
    selectQuery.setCriteria(criteria);
    selectQuery.addSelectColumn(new Column("DBLogDataBaseDetails","*"));
    DataObject dataObject =PERSISTENCE.get(selectQuery);
    if(!dataObject.isEmpty()){
      row = dataObject.getRow("DBLogDataBaseDetails");
    }
    return (Long) row.get("DATABASE_ID");

  }

}
