/*
 * Keeps one process-wide cache from source ID to DspSource object, built from the domain and
 * workgroup configuration rows that DspSourceManagerUtil reads. Constructing the single instance
 * fills the cache. Add, update and delete first write through DspDomainManager,
 * DspWorkgroupManager or persistence and then rebuild the whole cache, while getSource rebuilds
 * once on a miss before giving up. The ID lookups and listing methods scan the cached entries and
 * pick them by their numeric source type ID. Each rebuild assigns a fresh empty map to the static
 * field and then fills it.
 */
package com.calvodex.dsp.framework.component.source;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.dsp.framework.constants.DspSourceConstants;
import com.calvodex.dsp.framework.objects.agent.SyncCredsToAgents;
import com.calvodex.dsp.framework.objects.source.DomainSource;
import com.calvodex.dsp.framework.objects.source.DspSource;
import com.calvodex.dsp.framework.objects.source.WorkgroupSource;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DspSourceManager {
	
	private static Logger logger = Logger.getLogger(DspSourceManager.class.getName());
	/**
	 * Volatile so that the double-checked read in getInstance sees a fully assigned reference.
	 */
	private static volatile DspSourceManager instance = null;
	private static HashMap<Long, DspSource> allSourceMap = new HashMap<Long, DspSource>();
	
	/**
	 * The constructor reads from persistence; if it throws, instance stays null and the next call
	 * tries again.
	 */
	public static DspSourceManager getInstance() throws Exception{
		if(instance == null) {
			synchronized(DspSourceManager.class) {
				if(instance == null) {
					instance = new DspSourceManager();
				}
			}
		}
		return instance;
		
	}
	
	private DspSourceManager() throws Exception{
		this.initializeSorceMap();
	}
	
	private void initializeSorceMap() throws Exception{
		// Domains are loaded before workgroups, so if one source ID appears in both tables, put
		// leaves the workgroup entry in place.
		DspSourceManager.allSourceMap = new HashMap<Long, DspSource>();
		this.intializeDomainSource();
		this.initializeWorkgroupSource();
	}
	
	private void initializeWorkgroupSource() throws Exception{
		ArrayList<HashMap<String, Object>> workgroupIds = DspSourceManagerUtil.getWorkgroupIds();
		for(int index = 0; index < workgroupIds.size(); index++) {
			HashMap<String, Object> configMap = workgroupIds.get(index);
			DspSource source = null;
			Long workgroupID = (Long) configMap.get("WORKGROUP_ID");
			Long sourceID = (Long) configMap.get("SOURCE_ID");
			try {
				// The first public constructor is invoked with (workgroupID, sourceID); any
				// exception is only printed, and source then stays null but is still stored under
				// sourceID below.
				Class cl = Class.forName("com.calvodex.dsp.framework.objects.source.WorkgroupSource");
				Constructor c = cl.getConstructors()[0];
				source = (WorkgroupSource) c.newInstance(workgroupID,sourceID);	
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			DspSourceManager.allSourceMap.put(sourceID, source);
		}
		
	}
	
	private void intializeDomainSource() throws Exception{
		ArrayList<HashMap<String, Object>> domainIds = DspSourceManagerUtil.getDomainIds();
		for(int index = 0; index < domainIds.size(); index++) {
			HashMap<String, Object> configMap = domainIds.get(index);
			DspSource source = null;
			Long domainId = (Long) configMap.get("DOMAIN_ID");
			Long sourceID = (Long) configMap.get("SOURCE_ID");
			try {
				// Same reflective pattern as for workgroups, with (domainId, sourceID) as the
				// constructor arguments.
				Class cl = Class.forName("com.calvodex.dsp.framework.objects.source.DomainSource");
				Constructor c = cl.getConstructors()[0];
				source = (DomainSource) c.newInstance(domainId,sourceID);	
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			DspSourceManager.allSourceMap.put(sourceID, source);
		}		
	}
	
	public JSONObject addSource(JSONObject sourceDetail, DspSourceType sourceType) throws Exception{
		JSONObject status = new JSONObject();
		// Dispatch compares the enum's Long value with the constants; a type whose value matches
		// neither DOMAIN nor WORKGROUP throws before anything is written or reloaded.
		if(sourceType.toValue().equals(DspSourceConstants.SourceType.DOMAIN)) {
			status = DspDomainManager.getInstance().addDomain(sourceDetail);
		}
		else if(sourceType.toValue().equals(DspSourceConstants.SourceType.WORKGROUP)) {
			status = DspWorkgroupManager.getInstance().addWorkgroup(sourceDetail);
		}
		else {
			throw new Exception("Invalid source type. Please check the source type");
		}
		// Reload so the source just added can be found by getSource and the listing methods.
		this.initializeSorceMap();
		return status;
	}

	public JSONObject updateSource(JSONObject sourceDetail, DspSourceType sourceType) throws Exception{
		JSONObject status = new JSONObject();
		Long sourceId = null;
		// The source ID is resolved from the cache as it stood before the reload below; if the
		// lookup throws, the update has already been written but no reload or sync happens.
		if(sourceType.toValue().equals(DspSourceConstants.SourceType.DOMAIN)) {
			status = DspDomainManager.getInstance().updateDomain(sourceDetail);
			if(sourceDetail.has("DOMAIN_ID")) {
				sourceId = getSourceIDFromDomainID(sourceDetail.getLong("DOMAIN_ID"));
			}
		}
		else if(sourceType.toValue().equals(DspSourceConstants.SourceType.WORKGROUP)) {
			status = DspWorkgroupManager.getInstance().updateWorkgroup(sourceDetail);
			if(sourceDetail.has("WORKGROUP_ID")) {
				sourceId = getSourceIDFromWorkgroupID(sourceDetail.getLong("WORKGROUP_ID"));
			}
		}
		else {
			throw new Exception("Invalid source type. Please check the source type");
		}
		// The reload happens before the sync starts; sourceId is still null here when the detail
		// carried no DOMAIN_ID or WORKGROUP_ID.
		this.initializeSorceMap();
		
		SyncCredsToAgents syncObj = new SyncCredsToAgents(sourceId);
		syncObj.start();
		
		return status;
	}
	
	/**
	 * A miss causes one full reload, which picks up sources written since the last load; if the ID
	 * is still absent, it throws.
	 */
	public DspSource getSource(Long sourceID) throws Exception{
		if(!DspSourceManager.allSourceMap.containsKey(sourceID)) {
			this.initializeSorceMap();
		}
		if(DspSourceManager.allSourceMap.containsKey(sourceID)) {
			return DspSourceManager.allSourceMap.get(sourceID);
		}
		throw new Exception("Source Id-"+sourceID+" not found");
		
	}

	/**
	 * Linear scan over the cache, returning the first DOMAIN entry whose domain ID matches, in
	 * HashMap iteration order; it throws on a null argument or when nothing matches.
	 */
	public Long getSourceIDFromDomainID(Long domainID) throws Exception{
		Long sourceId = null;
		if(domainID != null) {
			Iterator itr = DspSourceManager.allSourceMap.keySet().iterator();
			while(itr.hasNext()) {
				Long tempSourceID = (Long) itr.next();
				DspSource source = DspSourceManager.allSourceMap.get(tempSourceID);
				if((source.getSourceTypeId()).equals(DspSourceType.DOMAIN.toValue())) {
					DomainSource domainSource = (DomainSource) source;
					if((domainSource.getDomainID()).equals(domainID)) {
						sourceId = domainSource.getSourceID();
						break;
					}
				}
			}
			if(sourceId != null) {
				return sourceId;
			}
			throw new Exception("Source id not found for corresponding domain id -"+domainID);
		}
		throw new Exception("domain id is empty-"+domainID);
	}
	
	
	public Long getSourceIDFromWorkgroupID(Long workgroupId) throws Exception{
		Long sourceId = null;
		if(workgroupId != null) {
			Iterator itr = DspSourceManager.allSourceMap.keySet().iterator();
			while(itr.hasNext()) {
				Long tempSourceID = (Long) itr.next();
				DspSource source = DspSourceManager.allSourceMap.get(tempSourceID);
				logger.log(Level.INFO, "SourceTypeId : {0} DspSourceType.WORKGROUP.toValue() : {1} DspSourceConstants.SourceType.WORKGROUP_WORKSTATION : {2}", new Long[]{source.getSourceTypeId(), DspSourceType.WORKGROUP.toValue(), DspSourceConstants.SourceType.WORKGROUP_WORKSTATION});
				// Both WORKGROUP and WORKGROUP_WORKSTATION entries are cast to WorkgroupSource and
				// matched by workgroup ID, unlike the listing methods, which each take only one of
				// the two types.
				if((source.getSourceTypeId()).equals(DspSourceType.WORKGROUP.toValue()) || (source.getSourceTypeId()).equals(DspSourceConstants.SourceType.WORKGROUP_WORKSTATION)) {
					WorkgroupSource workgroupSource = (WorkgroupSource) source;
					if((workgroupSource.getWorkgroupID()).equals(workgroupId)) {
						sourceId = workgroupSource.getSourceID();
						break;
					}
				}
			}
			if(sourceId != null) {
				return sourceId;
			}
			throw new Exception("Source id not found for corresponding workgroup id -"+workgroupId);
		}
		throw new Exception("workgroup id is empty-"+workgroupId);
	}
	
	public void deleteSource(Long sourceID) throws Exception{
		// comparator 0: SOURCE_ID equals sourceID
		Criteria criteria = new Criteria(Column.getColumn("DspSources", "SOURCE_ID"), sourceID, 0);
		CommonUtil.getPersistence().delete(criteria);
		// Reload so later lookups read the persisted state after the delete.
		this.initializeSorceMap();
	}
	
	public JSONArray getAllConfiguredDomainSource() throws Exception{
		JSONArray domainList = new JSONArray();
		Iterator itr = DspSourceManager.allSourceMap.keySet().iterator();
		while(itr.hasNext()) {
			Long tempSourceID = (Long) itr.next();
			DspSource source = DspSourceManager.allSourceMap.get(tempSourceID);
			// Only entries whose type is exactly DOMAIN are included; each contributes whatever
			// getCredential returns.
			if((source.getSourceTypeId()).equals(DspSourceType.DOMAIN.toValue())) {
				domainList.put(source.getCredential());
			}
		}
		return domainList;
	}
	
	public JSONArray getAllConfiguredWorkgroupSource() throws Exception{
		JSONArray workgroupList = new JSONArray();
		Iterator itr = DspSourceManager.allSourceMap.keySet().iterator();
		while(itr.hasNext()) {
			Long tempSourceID = (Long) itr.next();
			DspSource source = DspSourceManager.allSourceMap.get(tempSourceID);
			// WORKGROUP_WORKSTATION entries are excluded here; getAllWorkgroupWorkStationSource
			// returns those.
			if((source.getSourceTypeId()).equals(DspSourceType.WORKGROUP.toValue())) {
				workgroupList.put(source.getCredential());
			}
		}
		return workgroupList;
	}
	
	public JSONArray getAllConfiguredSource() throws Exception{
		JSONArray sourceList = new JSONArray();
		Iterator itr = DspSourceManager.allSourceMap.keySet().iterator();
		while(itr.hasNext()) {
			Long tempSourceID = (Long) itr.next();
			DspSource source = DspSourceManager.allSourceMap.get(tempSourceID);
			// Every cached entry is included regardless of type, in HashMap iteration order.
			sourceList.put(source.getCredential());
		}
		return sourceList;
	}
	
	public ArrayList<Long> getAllWorkgroupSource() throws Exception{
		ArrayList<Long> sourceList = new ArrayList<Long>();
		Iterator itr = DspSourceManager.allSourceMap.keySet().iterator();
		while(itr.hasNext()) {
			Long tempSourceID = (Long) itr.next();
			DspSource source = DspSourceManager.allSourceMap.get(tempSourceID);
			if((source.getSourceTypeId()).equals(DspSourceType.WORKGROUP.toValue())) {
				sourceList.add(source.getSourceID());
			}
		}
		return sourceList;
	}
	
	public ArrayList<Long> getAllWorkgroupWorkStationSource() throws Exception{
		ArrayList<Long> sourceList = new ArrayList<Long>();
		Iterator itr = DspSourceManager.allSourceMap.keySet().iterator();
		while(itr.hasNext()) {
			Long tempSourceID = (Long) itr.next();
			DspSource source = DspSourceManager.allSourceMap.get(tempSourceID);
			// The counterpart of getAllWorkgroupSource, returning source IDs, not credentials, for
			// the workstation type only.
			if((source.getSourceTypeId()).equals(DspSourceType.WORKGROUP_WORKSTATION.toValue())) {
				sourceList.add(source.getSourceID());
			}
		}
		return sourceList;
	}
	
	public ArrayList<Long> getAllWorkgroupIDs () throws Exception 
	{
		ArrayList<Long> WorkgroupIdList = new ArrayList<Long> ();
		Iterator itr = DspSourceManager.allSourceMap.keySet().iterator();
		while(itr.hasNext())
		{
			Long tempSourceID = (Long) itr.next();
			DspSource source = DspSourceManager.allSourceMap.get(tempSourceID);
			if((source.getSourceTypeId()).equals(DspSourceType.WORKGROUP.toValue()))
			{
				// Returns workgroup IDs rather than source IDs, and only for entries of type
				// WORKGROUP.
				WorkgroupIdList.add(((WorkgroupSource)source).getWorkgroupID());
			}
			
		}
		return WorkgroupIdList;
	}
	
}
