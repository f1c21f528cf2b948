/*
 * Keeps three in-memory structures: a lazily filled cache of DataCollectors template rows by
 * collector ID, the set of collector IDs whose schedule frequency is Ondemand, and a map of
 * running collectors keyed by report generation ID. Collectors are built by reflection from the
 * template's JAVA_CLASS_NAME. startCollection, both generateReport methods and the metadata form
 * of getNewCollector register the new collector in the running map; getCollector, getCount,
 * getFormattedStatusForUI and stopReport find it there by generation ID. Data batches arrive
 * through updateCollector, which reuses or creates the collector, lets it process the rows and
 * then updates schedule status, and collectionCompleted drops finished non-ONDEMAND collectors.
 */
package com.calvodex.dsp.fileanalysis.component.datacollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.config.excessivepermissionsconfig.ExcessivePermissionsConfigManager;
import com.calvodex.dsp.fileanalysis.config.fileAnalysisConfig.FileAnalysisConfigManager;
import com.calvodex.dsp.fileanalysis.constants.CollectionType;
import com.calvodex.dsp.fileanalysis.objects.datacollection.DataCollector;
import com.calvodex.dsp.fileanalysis.objects.datacollection.DefaultDataCollector;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.reports.FileAnalysisViewUtil;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages all Collector objects. Each collector has a template row
 * and the template is considered as the prototype to create the collector. Created collectors are kept in memory
 * by their report generation ID while they are running.
 * This class also takes care of "On demand" data collectors and manages status update of different collectors
 *
 */
public class CollectorManager {

	private static Logger logger = Logger.getLogger("FileAnalysisLogger");
	
	private static volatile CollectorManager collectorManager = null;
	/**
	 * Template DataCollectors rows by collector ID, filled on first request and not evicted in
	 * this class.
	 */
	private HashMap<Long,Row> prototypeMap = null;
	/**
	 * Collector IDs scheduled as Ondemand, read once in the constructor; later schedule changes
	 * are not reflected here.
	 */
	private HashSet<Long> ondemandCollectorIds = null;
	/**
	 * Running collectors keyed by report generation ID; entries are removed only by
	 * collectionCompleted, and only for non-ONDEMAND collectors.
	 */
	private HashMap<Long, DataCollector> currentlyRunningCollection= null; 
	
	
	/**
	 * The first call builds the instance, which queries DataCollectionSchedules; the volatile
	 * field makes that built object visible to other threads.
	 */
	public static CollectorManager getInstance() {
		
		if(collectorManager == null){
			synchronized(CollectorManager.class){
				if(collectorManager == null) {
					collectorManager = new CollectorManager();
				}
			}
		}
		return collectorManager;
	}
	
	/**
	 * A second put for the same generation ID replaces the earlier collector.
	 */
	public void addToCurrentlyRunning(Long reportGenID, DataCollector dataCollector){
		currentlyRunningCollection.put(reportGenID, dataCollector);
	}
	
    private CollectorManager() {  
    	prototypeMap= new HashMap<>();
    	ondemandCollectorIds = new HashSet<>();
    	// All three collections must exist before loadOndemandCollectorIds runs, since it writes
    	// into ondemandCollectorIds.
    	currentlyRunningCollection=new HashMap<Long, DataCollector>();
    	loadOndemandCollectorIds();
    }
    
    private void loadOndemandCollectorIds() {
		try {
			// Matches schedules whose SCHEDULE_FREQUENCY equals "Ondemand"; if the query itself
			// fails the set stays empty.
			Criteria criteria = new Criteria(Column.getColumn("DataCollectionSchedules", "SCHEDULE_FREQUENCY"), "Ondemand", 0);
			DataObject dObj = CommonUtil.getPersistence().get("DataCollectionSchedules", criteria);
			Iterator itr = dObj.getRows("DataCollectionSchedules");
                        while(itr.hasNext()){
                            // The inner try limits a bad row, such as a null or non-numeric
                            // COLLECTOR_ID, to that row alone.
                            try{
                            Row row =(Row) itr.next();
                            // Going through toString accepts any numeric column type, e.g. an
                            // Integer 5 becomes 5L.
                            ondemandCollectorIds.add(Long.parseLong(row.get("COLLECTOR_ID").toString()));
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Takes a collector ID as input and returns a boolean indicating if the collector is run on Ondemand
     * @param collectorID
     * @return
     */
    public Boolean isOndemandCollector(Long collectorID) {
    	// Only parsed longs are ever added, so a null ID gives FALSE.
    	return ondemandCollectorIds.contains(collectorID) ? Boolean.TRUE : Boolean.FALSE;
    }
    
    
    /**
     * Create the collector using the server ID and collector ID information.
     * A collector can be created by means of this API or using JSON or server informantion also
     * @param collectorID
     * @param serverID
     * @return DataCollector
     */
	public DataCollector getNewCollector(Long collectorID, Long serverID){
    	
    	DataCollector returnCollector=null;
    	Row collectorRow=null;
    	
		try {
			// The template is fetched only the first time an ID is seen, then reused for every
			// later collector of that ID.
			if(!prototypeMap.containsKey(collectorID)){
				loadPrototypeForCollectorId(collectorID);
			}
			collectorRow = prototypeMap.get(collectorID);
			
			if(collectorRow != null) {
			    // The named class must be a DataCollector with a public (Long, Row) constructor;
			    // any DB or reflection failure is printed and null is returned, and this variant
			    // does not add the collector to the running map.
			    Class cl = Class.forName((String)collectorRow.get("JAVA_CLASS_NAME"));
			    Constructor c = cl.getConstructor(new Class[]{Long.class,Row.class});
			    returnCollector = (DataCollector)c.newInstance(new Object[]{serverID, collectorRow});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return returnCollector;
    }

	/**
	 * Caches the first DataCollectors row whose COLLECTOR_ID equals the argument; callers check
	 * containsKey first, so the query runs once per ID.
	 */
	private void loadPrototypeForCollectorId(Long collectorID) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("DataCollectors", "COLLECTOR_ID"), collectorID, 0);
		DataObject dObj =CommonUtil.getPersistence().get("DataCollectors", criteria);
		prototypeMap.put(collectorID, dObj.getFirstRow("DataCollectors"));
	}
	
	
	
	public DataCollector getNewCollector(JSONObject metadata, Long serverID){
    	
    	DataCollector returnCollector=null;
    	Row collectorRow=null;
    	
		try {
			// CollectorId and ReportGenerationID must both be present in metadata; a missing one
			// throws, the exception is printed and null is returned.
			Long collectorID = metadata.getLong("CollectorId");
			if(!prototypeMap.containsKey(collectorID)) {
				loadPrototypeForCollectorId(collectorID);
			}
			collectorRow = prototypeMap.get(collectorID);
			
			if(collectorRow != null) {
			    Class cl = Class.forName((String)collectorRow.get("JAVA_CLASS_NAME"));
			    // This variant needs a (Long, Row, Long) constructor and passes the report
			    // generation ID as the third argument.
			    Constructor c = cl.getConstructor(new Class[]{Long.class,Row.class,Long.class});
			    returnCollector = (DataCollector)c.newInstance(new Object[]{serverID, collectorRow,metadata.getLong("ReportGenerationID")});
			    
			    logger.log(Level.INFO, "Adding collector ID "+collectorID+" for generationId "+returnCollector.getGenerationID() +" into currently running collector map");
			    // The key comes from the collector's own getGenerationID, while
			    // getCollector(metaData, serverID) looks up ReportGenerationID, so later batches
			    // reach this collector only if the two agree.
			    currentlyRunningCollection.put(returnCollector.getGenerationID(),returnCollector);
			}
		} catch (Exception e) {
				e.printStackTrace();
		} 
		return returnCollector;
    }
    
    
	/**
	 * This method returns a Collector which is currently running, or null if none is running for the ID
	 * @param generationID
	 * @return
	 */
	public DataCollector getCollector(Long generationID) {
		DataCollector returnCollector=null;
		
		// Gives null for an unknown or already removed generation ID.
		if(currentlyRunningCollection.containsKey(generationID)){
			returnCollector=currentlyRunningCollection.get(generationID);
		}
		return returnCollector;
    }

    public DataCollector getCollector(JSONObject metaData, Long serverID) throws Exception {

            Long generationID = metaData.getLong("ReportGenerationID");
            // The first batch of a collection creates and registers the collector; later batches
            // with the same ReportGenerationID reuse it.
            DataCollector collector = getCollector(generationID);
            if(collector==null){
                collector=getNewCollector(metaData, serverID);
            }
            return collector;
    }
	
    
    public Boolean startCollection(JSONObject jsonData){
    	
        Boolean started = Boolean.FALSE;
        Long collectorID = jsonData.getLong("COLLECTOR_ID");
        Long serverID = jsonData.getLong("SERVER_ID");
        
        DataCollector obj = getNewCollector(collectorID, serverID);
        // The returned JSON must contain isSuccess and ReportGenerationID or the reads below
        // throw; the collector is registered under that ID even when isSuccess is false.
        JSONObject json=obj.collect(jsonData);
        started = json.getBoolean("isSuccess");
        addToCurrentlyRunning(json.getLong("ReportGenerationID"), obj);
        
        return started;
    }
    
    /**
     * Starts a data collection for the input JSON and returns its report generation ID
     * @param jsonData
     * @return
     * @throws Exception
     */
    public Long generateReport(JSONObject jsonData) throws Exception {
        // serverIdList is read as one long, so it must hold a single number rather than an array.
        Long serverID = jsonData.getLong("serverIdList");
        Long collectorID = jsonData.getLong("COLLECTOR_ID");
        DataCollector obj = getNewCollector(collectorID, serverID);
        // With no report view, collect returns the new generation ID, which becomes both the
        // running-map key and the return value.
        Long reportGenerationID = obj.collect(jsonData, null);
        currentlyRunningCollection.put(reportGenerationID, obj);
    	return reportGenerationID;
    }

    /**
     * Generates report based on view ID
     * @param jsonData The browser json
     * @param reportView the View configuration for the report
     * @return Long report generation id
     * @throws Exception
     */
    public Long generateReport(JSONObject jsonData, AnalysisReportView reportView) throws Exception {
        
        // Server and collector come from the view, not from the request JSON.
        Long serverId = reportView.getServerID();
        Long collectorID = FileAnalysisViewUtil.getMappedCollectorIdForReportId(reportView.getReportID());
        
        //overwriting the collector id to be what is associated with current view ID
        jsonData.put("COLLECTOR_ID", collectorID);
        
        DataCollector obj = getNewCollector(collectorID, serverId);
        Long reportGenerationID = obj.collect(jsonData, reportView);
        currentlyRunningCollection.put(reportGenerationID, obj);
        return reportGenerationID;
    }
    
    public void stopReport(JSONObject jsonData) throws Exception{
    	
    	Long reportGenerationID = null;
    	// The ID is cast straight to Long, so an Integer value or an ID with no running collector
    	// throws inside the try and is only logged as not running; a request without
    	// ReportGenerationID does nothing, and no exception reaches the caller.
    	try {
	    	if(jsonData.has("ReportGenerationID")){
	            reportGenerationID = (Long)jsonData.get("ReportGenerationID");
	            getCollector(reportGenerationID).stopCollection();
	        }
    	}catch(Exception e){
    		logger.info(reportGenerationID+" is not running");
    		e.printStackTrace();
    	}
    }

	public JSONObject getCount(Long reportGenerationID) throws JSONException{

		// Stays empty when the ID is not running; otherwise holds count and status from the
		// collector.
		JSONObject returnObj=new JSONObject();
		DataCollector obj=null;
		
		logger.log(Level.INFO, "Checking for currently running reports "+reportGenerationID);
		if(getCollector(reportGenerationID)!=null){
			obj=getCollector(reportGenerationID);
			returnObj.put("count", obj.getCount());
			returnObj.put("status", obj.getStatus());
		}
		else{
			logger.log(Level.INFO, "Does not contain the key");
		}
		
		return returnObj;
	}

    public JSONObject getFormattedStatusForUI(AdventNetResourceBundle rb, JSONObject jsonData) throws JSONException {
        JSONObject returnObj = new JSONObject();
        DefaultDataCollector obj = null;
        Long reportGenerationID = (Long) jsonData.get("ReportGenerationID");
        logger.log(Level.INFO, "Checking for currently running reports "+reportGenerationID);
        if(getCollector(reportGenerationID)!=null){
            // The running collector must be a DefaultDataCollector for this cast; the formatting
            // itself is done by its collection progress.
            obj = (DefaultDataCollector) getCollector(reportGenerationID);
            returnObj = obj.getCollectionProgress().getFormattedStatusForUI(rb,jsonData);
        }
        else{
            logger.log(Level.INFO, "Does not contain the key");
        }
        return returnObj;
    }
	
	
	public Boolean updateCollector(ArrayList<Row> dataList, JSONObject metaData, Long serverID){
		
		// Status is updated only after process succeeds; any error is logged as SEVERE, and the
		// method returns null either way.
		try {
			
			DataCollector collector = getCollector(metaData, serverID);
			collector.process(dataList, metaData);
                        ScheduleStatusManager.getInstance().updateStatus(metaData, serverID);
		} catch (Exception e) {
                logger.log(Level.SEVERE,"Error in update collector for server "+serverID+" metadata "+metaData.toString(), e);
		}
		
		return null;
	}
	
        public JSONObject getColletorsInfo(String serverName, Object domainId){
            
            JSONObject collectorsInfo = new JSONObject();
            
            try {
				// Builds one JSON entry per DataCollectors row with COLLECTOR_TYPE 1, keyed by the
				// collector ID as a string, e.g. ID 42 under "42"; a failure part way through
				// returns the entries built so far.
				Criteria criteria = new Criteria(Column.getColumn("DataCollectors", "COLLECTOR_TYPE"), Integer.valueOf(1),
						0);

				DataObject dObj = CommonUtil.getPersistence().get("DataCollectors", criteria);
				Iterator<Row> iter = dObj.getRows("DataCollectors");
				while (iter.hasNext()) {
					Row row = iter.next();
					JSONObject collectorInfo = new JSONObject();
					collectorInfo.put("COLLECTOR_ID", (Long) row.get("COLLECTOR_ID"));
					collectorInfo.put("ALIAS_NAME", (String) row.get("ALIAS_NAME"));
					collectorInfo.put("IS_ENABLED", (Boolean) row.get("IS_ENABLED"));
					collectorInfo.put("COLLECTOR_TYPE", (Long) row.get("COLLECTOR_TYPE"));
					collectorInfo.put("AGENT_CLASS_NAME", (String) row.get("AGENT_CLASS_NAME"));
					collectorInfo.put("FSEnumerator", (String) row.get("FSENUMERATOR_CLASS_NAME"));
                                        // The reference IDs are resolved through
                                        // DBObjectUtil.getUVHValues for each row, and compareTo
                                        // tests the Long values numerically rather than by
                                        // identity; the first two IDs get four agent configuration
                                        // values, the third gets the excessive permission
                                        // criteria.
                                        if (((Long) row.get("COLLECTOR_ID")).compareTo(DBObjectUtil.getUVHValues("DataCollectors", "DataCollectors:COLLECTOR_ID:1")) == 0 ||
                                                ((Long) row.get("COLLECTOR_ID")).compareTo(DBObjectUtil.getUVHValues("DataCollectors", "DataCollectors:COLLECTOR_ID:13")) == 0) {
                                            collectorInfo.put("STALE_FILES", FileAnalysisConfigManager.getInstance().getAgentConfigValues(Integer.valueOf(7)));
                                            collectorInfo.put("NON_BUSINESS_FILES", FileAnalysisConfigManager.getInstance().getAgentConfigValues(Integer.valueOf(6)));
                                            collectorInfo.put("TEMPORARY_FILES", FileAnalysisConfigManager.getInstance().getAgentConfigValues(Integer.valueOf(5)));
                                            collectorInfo.put("OLD_FILES", FileAnalysisConfigManager.getInstance().getAgentConfigValues(Integer.valueOf(3)));
                                        }else if(((Long) row.get("COLLECTOR_ID")).compareTo(DBObjectUtil.getUVHValues("DataCollectors", "DataCollectors:COLLECTOR_ID:11"))==0){
                                            // The permission list is turned into a JSON array and
                                            // stored as its string form.
                                            collectorInfo.put("PERMISSION_CRITERIA", ServerUtil.getInstance().listToJSONArray(ExcessivePermissionsConfigManager.getInstance().getExcessivePermissions(true)).toString());
                                        }
					
					collectorsInfo.put(row.get("COLLECTOR_ID").toString(), collectorInfo);
				}
            } catch (Exception e) {
                e.printStackTrace();
            }
            return collectorsInfo;
        }

	public void collectionCompleted(Long collectorID, Long generationID, Long serverID) {
	    
	    try {
    	    // ONDEMAND collectors stay in the running map and remain reachable by generation ID;
    	    // an unknown ID makes get return null, and the resulting exception is caught and
    	    // logged.
    	    if(currentlyRunningCollection.get(generationID).getCollectionType()!=CollectionType.ONDEMAND){
    	        currentlyRunningCollection.remove(generationID);
    	    }
	    }catch(Exception e) {
	        logger.log(Level.SEVERE, "Exception while removing generation id",e);
	    }
	    logger.info("Collection completed for collector id "+collectorID+" server id "+serverID+" generationid "+generationID);
	}

    /**
     * Gets a new generation Id of the type
     * Windows NT time (100-nanosecond intervals since 1601) * 10
     * @return
     */
    public Long getNewReportGenerationId() {
        // Worked value: at Unix time 0 the sum is 11644473600000 ms, times 10000 gives
        // 116444736000000000 and times 10 gives 1164447360000000000, well within Long range; calls
        // in the same millisecond return equal values.
        Long reportGenID = (((new Date()).getTime() + 11644473600000L) * 10000) * 10;
        return reportGenID;
    }
    
}
