/*
 * Drives a database log collection run. The constructor loads the configuration's queries and
 * connection, and process executes each query, turning every row into a map that is handed to the
 * INDEXINGPROCESS callback. Subclasses supply three hooks: addApplicationDetails enriches each row
 * map, updateIncrementer records per-row incrementer values, and onProcessCompleted receives the
 * outcome of the run. The callback class is resolved by configuration ID for PREPROCESS and for
 * per-row indexing. The JDBC connection is opened in process and closed through close() once
 * processing ends.
 */
package com.calvodex.itsf.common.logcollection.dblog.processor;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.callback.CommonCallBack;
import com.calvodex.itsf.common.logcollection.dblog.configuration.DBLogConfiguration;
import com.calvodex.itsf.common.logcollection.dblog.connection.Connection;
import com.calvodex.itsf.common.logcollection.dblog.constants.SQLConstants;
import com.calvodex.itsf.common.logcollection.dblog.dblogRoutes.DBLogClassRouter;
import com.calvodex.itsf.common.logcollection.dblog.mapper.DBLogCollectionMapper;
import com.calvodex.itsf.common.logcollection.dblog.mapper.DBQuery;
import com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans.SelectColumn;
import com.calvodex.itsf.common.logcollection.dblog.query.generator.QueryGenerator;
import com.calvodex.itsf.common.logcollection.dblog.utils.DBLogUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class QueryProcessor {
    private static final java.util.logging.Logger LOGGER = Logger.getLogger(QueryProcessor.class
            .getName());
    protected final DBLogConfiguration configuration;
    protected final Connection connection;
    protected final DBLogCollectionMapper dbLogCollectionMapper;
    /**
     * Same list the mapper holds, fixed at construction; process runs the queries in this order.
     */
    protected final List<DBQuery> queries;
    /**
     * Optional map class registered as LOG_CLASS_IMPL; when it is present, each row map is a new
     * instance of that class instead of a plain Hashtable.
     */
    private Class logClassImpl;
    protected java.sql.Connection jdbcConnection;
    /**
     * Row map shared with subclasses; processResultSet replaces it for every row, so it only ever
     * holds the current row.
     */
    Hashtable<String,Object> map = null;

    public QueryProcessor(DBLogConfiguration dbLogConfiguration) throws DataAccessException {
        this.configuration = dbLogConfiguration;
        this.dbLogCollectionMapper = new DBLogCollectionMapper(configuration.getQueryGroupID());
        this.connection = configuration.getConnection();
        this.queries = this.dbLogCollectionMapper.getDbQueries();
        logClassImpl = (Class)ObjectFactory.getClassImpl("LOG_CLASS_IMPL");
        if(logClassImpl != null){
            try {
                // Instantiation problems fall back to a plain Hashtable rather than failing
                // construction.
                map = (Hashtable<String, Object>) logClassImpl.newInstance();
            }
            catch (InstantiationException | IllegalAccessException e){
                map = new Hashtable<>();
            }
        }
        else{
            map = new Hashtable<>();
        }
    }

    /**
     * Builds the configuration from its ID and delegates, so both constructors load the same
     * state.
     */
    public QueryProcessor(Long dbLogConfigurationID) throws DataAccessException, BaseStatusCode {
        this(new DBLogConfiguration(dbLogConfigurationID.longValue()));
    }

    /**
     * Calls preProcessCallBack first; if no connection is obtained, the run ends with
     * onProcessCompleted(false) and no query executes.
     */
    public void process(DBLogClassRouter dbLogClassRouter){
    	preProcessCallBack();
        ResultSet resultSet = null;
        PreparedStatement preparedStatement = null;
        try {
            jdbcConnection = connection.getConnection();
            if(jdbcConnection == null){
                LOGGER.info("CONNECTION COULDN'T BE ESTABLISHED");
                onProcessCompleted(false);
                return;
            }
            LOGGER.info("Connection ESTABLISHED WITH -->" + jdbcConnection);
            for(DBQuery query : queries) {
                // The router picks the generator for each query, and the generator renders the
                // SELECT text for this configuration.
                QueryGenerator queryGenerator = dbLogClassRouter.getGeneratorInstance(query);
                String queryFormed = getQuery(queryGenerator,configuration);
                preparedStatement = jdbcConnection.prepareStatement(queryFormed);
                // JDBC query timeouts are in seconds; a fetch size of 2000 asks the driver to pull
                // large result sets in batches.
                preparedStatement.setQueryTimeout(configuration.getTimeLimit());
                preparedStatement.setFetchSize(2000);
                long startTime,endTime;
                startTime = System.currentTimeMillis();
                resultSet = preparedStatement.executeQuery();
                endTime = System.currentTimeMillis();
                // toSeconds truncates, so a query that takes 1999 ms logs as 1 second.
                LOGGER.info("Time taken for query execution is->" + TimeUnit.MILLISECONDS.toSeconds(endTime-startTime)+"seconds");
                int count = 0;
                while (resultSet.next()) {
                    // The row is indexed before its incrementer values are recorded.
                    processResultSet(resultSet,query);
                    updateIncrementer(resultSet,query);
                    count++;
                    // every 10000 rows, stop reading if the device is no longer present
                    if(count == 10000){
                        // The check runs at rows 10000, 20000 and so on; a break ends only this
                        // query's rows, and the loop moves on to the next query and still finishes
                        // with onProcessCompleted(true).
                        if(stillAvailable()){
                            count = 0;
                        }
                        else{
                            break;
                        }
                    }
                }
            }
            onProcessCompleted(true);
            LOGGER.info("Execution of queries Completed");
        } catch (Exception e) {
            // An exception while connecting, preparing or reading aborts the remaining queries and
            // reports false.
            LOGGER.log(Level.SEVERE, "Exception query processing" + e);
            onProcessCompleted(false);
        }
        finally{
            // Closes the statement and result set assigned last; the connection itself is closed
            // afterwards by close().
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            }catch (SQLException e){
                LOGGER.log(Level.SEVERE, "Exception on closing query processing" + e);
            }

        }
        this.close();

    }
    /**
     * A device ID that no longer resolves for the instrument is taken as the source being gone.
     */
    private	boolean	stillAvailable()	{
	    Long hostId = DBLogUtil.getDeviceIdFromInstrumentId(configuration.getInstrumentId());
	    if(hostId ==	null){
	        return false;
        }
	    return true;
    }

    /**
     * Sends PREPROCESS with the monitoring interval and the instrument ID; errors are logged, so
     * collection still proceeds.
     */
    protected void preProcessCallBack(){
	    try{
	        CommonCallBack callBack = (CommonCallBack)ObjectFactory.getInstance().getImpl(DBLogUtil.getCallBackClassFromCache(configuration.getConfigurationID()));
	        CallBackArguments callBackArguments = new CallBackArguments();
	        callBackArguments.put("OPERATION", SQLConstants.DBLogCommonCallBackOperation.PREPROCESS);
            callBackArguments.put("MONITORING_INTERVAL", configuration.getMonitoringInterval());
	        callBackArguments.put("VALUE",configuration.getInstrumentId());
	        callBack.callBack(callBackArguments);
        }
        catch (Exception e){
	        LOGGER.log(Level.SEVERE,e.getMessage(),e);
        }
    }
    protected abstract Hashtable<String,Object> addApplicationDetails(Hashtable<String,Object> map);
    protected abstract void updateIncrementer(ResultSet rs, DBQuery query);
    /**
     * Subclass hook for the end of a run; it receives false when the connection or processing
     * fails.
     */
    public abstract void  onProcessCompleted(Boolean status);

    /**
     * Does nothing when the connection was never opened or is already closed.
     */
    public void close(){
        try {
            if (jdbcConnection != null && !jdbcConnection.isClosed())
                jdbcConnection.close();
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE,"Exception while closing jdbc connection" + e);
        }
    }

    /**
     * Builds one row map from the query's select columns, lets the subclass enrich it, and indexes
     * it if anything was collected.
     */
    public void processResultSet(ResultSet rs,DBQuery query){
        if(logClassImpl != null){
            try {
                map = (Hashtable<String, Object>) logClassImpl.newInstance();
            }
            catch (InstantiationException | IllegalAccessException e){
                map = new Hashtable<>();
            }
        }
        else{
            map = new Hashtable<>();
        }
        List<SelectColumn> columns = query.getSelectColumns();
        Iterator<SelectColumn> selectColumnIterator = columns.iterator();
        while(selectColumnIterator.hasNext()) {
            try {
                SelectColumn column = selectColumnIterator.next();
                // An open column is a constant: its alias is stored as the value instead of being
                // read from the row.
                if (column.getType().equals("open")) {
                    map.put(column.getKey(), column.getAlias());
                    continue;
                }
                // A SQL NULL returns null, which a plain Hashtable rejects with an exception; the
                // catch logs it, that key is left out, and the other columns continue.
                map.put(column.getKey(), rs.getString(column.getAlias()));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Exception while processing columns" + e);
            }
        }
        try{
            addApplicationDetails(map);
            // An empty map is not indexed; failures in enrichment or in the callback are logged
            // and the row is skipped.
            if(!map.isEmpty()) {
                indexing(map);
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception while callback on indexing"+ e);
        }
    }

    /**
     * Resolves the callback for this configuration on every row and passes the row map as VALUE
     * with the INDEXINGPROCESS operation.
     */
    private void indexing(Hashtable<String,Object > map) throws Exception{
        CommonCallBack callBack = (CommonCallBack)ObjectFactory.getInstance().getImpl(DBLogUtil.getCallBackClassFromCache(configuration.getConfigurationID()));
        CallBackArguments callBackArguments = new CallBackArguments();
        callBackArguments.put("OPERATION",SQLConstants.DBLogCommonCallBackOperation.INDEXINGPROCESS);
        callBackArguments.put("VALUE",map);
        callBack.callBack(callBackArguments);
    }

    /**
     * Delegates to the generator; process calls this for every query, so overriding it changes
     * every statement executed.
     */
    public String getQuery(QueryGenerator queryGenerator,DBLogConfiguration configuration){
        return queryGenerator.getSelectQuery(configuration);
    }
}
