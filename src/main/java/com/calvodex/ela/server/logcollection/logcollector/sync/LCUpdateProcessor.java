/*
 * Takes queued log collector change records, resolves which collector each belongs to and stores
 * it through the sync handler for its category. process fills in a missing collector id, then
 * after a successful write bumps a per-collector quick-sync counter that is cleared once it
 * reaches the limit. getSyncData builds the payload sent to a collector: either the merged change
 * arrays of nine category handlers or the collector's full information. A static map, shared by
 * all instances, caches each collector's home directory, and changed paths are written to the
 * database.
 */
package com.calvodex.ela.server.logcollection.logcollector.sync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.calvodex.ela.server.logcollection.logcollector.sync.addon.LCAddonSyncHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.app.LCAppSyncHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.base.LCBaseSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.base.LCBaseSyncHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.device.LCDeviceSyncHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.filter.LCFilterSyncHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.fim.LCFIMSyncHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.logformat.LogFormatSyncHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.port.LCPortSyncHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.quicksync.LCQuickSyncHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.remoteaddondevice.LCRemoteAddonDeviceSyncHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.remoteappdevice.LCRemoteAppDeviceSyncHandler;
import com.calvodex.itsf.common.executors.processor.ConcurrentQueueProcessor;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCDataSyncType;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.RLCDataUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LCUpdateProcessor extends ConcurrentQueueProcessor<LCModifiedData> {

	public static void setCollectorHomeDirMap(ConcurrentMap<Long, String> collectorHomeDirMap) {
		LCUpdateProcessor.collectorHomeDirMap = collectorHomeDirMap;
	}

	/**
	 * Keyed by collector id; setCollectorHomeDirMap replaces the whole map, so entries cached
	 * before that call are dropped.
	 */
	private static ConcurrentMap<Long, String> collectorHomeDirMap = new ConcurrentHashMap<>();
	
	/**
	 * A collector's quick-sync counter is cleared once addToCache returns this value or more.
	 */
	private static final Integer MAX_CHANGESET_FOR_QUICK_SYNC = 5;
	
	private static final Logger LOGGER = Logger.getLogger(LCUpdateProcessor.class.getName());
	
	public LCUpdateProcessor(ConcurrentQueue<LCModifiedData> queue) throws IllegalArgumentException {
		super(queue);
	}
	
	public static String getCollectorHomeDir(Long colId){
		return collectorHomeDirMap.get(colId);
	}
	
	/**
	 * Writes the path into ELALogCollectorExtndInfo for the given collector; failures are printed
	 * and not rethrown, so callers cannot tell whether the row changed.
	 */
	public static void updatePathInDB(Long colId, String directory){
		UpdateQuery uq=new UpdateQueryImpl("ELALogCollectorExtndInfo");
        uq.setCriteria(new Criteria(Column.getColumn("ELALogCollectorExtndInfo", "COLLECTOR_ID"),colId,0));
        uq.setUpdateColumn("COLLECTOR_PATH",directory);
        try {
        	if (uq.getUpdateColumns().size() > 0) {
				PersistenceDBUtil.getPersistence().update(uq);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
	}
	
	/**
	 * The database is written only when no path was cached yet or the cached one differs, and only
	 * for a non-empty directory; for example, cached "D:\lc" followed by "D:\lc" returns without
	 * any write.
	 */
	public static void addCollectorHomeDir(Long colId, String directory){
		if(collectorHomeDirMap.get(colId) == null){
			collectorHomeDirMap.put(colId, directory);
		}else{
			String path = collectorHomeDirMap.get(colId);
			if(path.equals(directory)){
				return;
			}
		}
        {
			if(directory.length() > 0){
				updatePathInDB(colId, directory);
			}				
		}
	}
	
	/**
	 * Every exception is caught and logged here, so the queue processor never sees a failure even
	 * though the signature allows one.
	 */
	@Override
	public void process(LCModifiedData data) throws Exception {	
		try {
			Long collectorId = data.getCollectorId();
			
			// A missing collector id is taken from the RLC associated with the device, or else
			// from the default native collector, and is stored back on the record before the
			// holder is built.
			if(collectorId == null){
				if(data.getDeviceId() != null) {
					collectorId = ITSFLogCollectorUtil.getAssociatedRLCID(data.getDeviceId());
				}
				if(collectorId == null){
					collectorId = LCCommonDataProvider.getDefaultnativeCollectorID();
				}
				data.setCollectorId(collectorId);
			}
			try{
			final LCBaseSyncDataHolder baseSyncDataHolder = LCBaseSyncDataHolder.getSyncDataHolder(data);
			// A null holder means nothing is written and the quick-sync counter is left untouched.
			if(baseSyncDataHolder != null){
				LCBaseSyncHandler.getInstance(baseSyncDataHolder.getCategory()).addToDB(baseSyncDataHolder);
				// With the limit of 5, the fifth stored change for collector 12 makes addToCache
				// return 5 and the counter entry is removed.
				if(LCCommonDataProvider.canUpdateRemColCommStatus()){
					final Integer refCount = LCQuickSyncHandler.addToCache(collectorId);
					if(refCount >= MAX_CHANGESET_FOR_QUICK_SYNC){
						LCQuickSyncHandler.deleteFromCache(collectorId);
					}
				}
			}
			
			}catch(Exception e){
				// A foreign key failure on lcsyncdataholder is logged as the collector having been
				// deleted; any other failure is logged with its message.
				if( (e.getMessage()).indexOf("insert or update on table \"lcsyncdataholder\" violates foreign key constraint \"lcsyncdataholder_fk\"") != -1 ){
					LOGGER.log(Level.INFO, "Entry Not Inserted into lcsyncdataholder due to Collector Getting Deleted ");
				}else{
					LOGGER.log(Level.INFO, "Exception occurred while processing update - {0}", e.getMessage());
				}
			}
		}catch(Exception e){
			LOGGER.log(Level.INFO, "Exception occurred while processing update - {0}", e.getMessage());
		}
	}

	/**
	 * Returns whatever was filled before an error, so a failed call may yield only MARKER_ID, or
	 * an empty object.
	 */
	public static JSONObject getSyncData(final Long colId, final Long markerId, final boolean partialSync){
		final JSONObject returnJson = new JSONObject();
		try{
			// Old sync rows are cleared before the latest marker is read, and the latest marker is
			// returned while the handlers below still read changes after the caller's markerId.
			LCBaseSyncHandler.deleteOldSyncInfo(markerId,colId);
			Long latestMarkerId = LCBaseSyncHandler.getLatestMarkerId(markerId);
			returnJson.put("MARKER_ID", latestMarkerId);
			// A partial sync concatenates the change arrays of all nine handlers into one DATA
			// array.
			if(partialSync){
				final JSONArray syncDataJsonArray = new JSONArray();
				JSONUtil.mergeJsonArray(syncDataJsonArray,LCAddonSyncHandler.getInstance().collectSyncData(colId,markerId));
				JSONUtil.mergeJsonArray(syncDataJsonArray,LCAppSyncHandler.getInstance().collectSyncData(colId,markerId));
				JSONUtil.mergeJsonArray(syncDataJsonArray,LCPortSyncHandler.getInstance().collectSyncData(colId,markerId));
				JSONUtil.mergeJsonArray(syncDataJsonArray,LCFIMSyncHandler.getInstance().collectSyncData(colId,markerId));
				JSONUtil.mergeJsonArray(syncDataJsonArray,LCDeviceSyncHandler.getInstance().collectSyncData(colId,markerId));
				JSONUtil.mergeJsonArray(syncDataJsonArray,LCFilterSyncHandler.getInstance().collectSyncData(colId,markerId));	
				JSONUtil.mergeJsonArray(syncDataJsonArray,LCRemoteAddonDeviceSyncHandler.getInstance().collectSyncData(colId,markerId));	
				JSONUtil.mergeJsonArray(syncDataJsonArray,LCRemoteAppDeviceSyncHandler.getInstance().collectSyncData(colId,markerId));	
				JSONUtil.mergeJsonArray(syncDataJsonArray,LogFormatSyncHandler.getInstance().collectSyncData(colId,markerId));	
				returnJson.put("DATA", syncDataJsonArray);
				returnJson.put("SYNC_TYPE",LCDataSyncType.PARTIAL.getValue());
			}else{
				final JSONObject response=RLCDataUtil.getLogCollInfo(colId);
				returnJson.put("DATA", response);
				returnJson.put("SYNC_TYPE",LCDataSyncType.FULLUPDATE.getValue());
			}
		} catch(Exception e){
			LOGGER.log(Level.INFO, "Exception occurred while collecting sync data - {0}", e.getMessage());
		}
		return returnJson;
	}
	
	public static void removeCollectorHomeDir(Long colId) {
		collectorHomeDirMap.remove(colId);		
	}
}
