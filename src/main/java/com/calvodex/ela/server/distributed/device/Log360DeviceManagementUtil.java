/*
 * Static helpers that keep the DeviceStatus table in step with device adds, deletes and sync
 * results, and build the query criteria, collector choices and user messages around it. A typical
 * add runs like this. The discovered-device methods create or refresh DeviceStatus rows and return
 * their STATUS_IDs. addDevicesInManagedServer marks the rows not already in progress with
 * MS_SYNCED_STATUS 3 and posts them to a managed server. The response is then applied by
 * updateDeviceStatus, or the failure paths set status 2 with an error code. Most writes go through
 * DeviceManagementConstants.PERSISTENCE. The synchronized writers share the class lock, so they
 * never interleave with each other in one JVM.
 */
package com.calvodex.ela.server.distributed.device;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.handlers.domain.DomainHandler;
import com.calvodex.ela.server.common.handlers.workgroup.WorkgroupHandler;
import com.calvodex.ela.server.common.license.ProductsAndComponents;
import com.calvodex.ela.server.dbsync.device.InheritedDeviceHandler;
import com.calvodex.ela.server.dbsync.domain.DomainSyncHandler;
import com.calvodex.ela.server.distributed.DistributedSystemServletHandler;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.ela.server.enterprise.EnterpriseException;
import com.calvodex.itsf.common.executors.processor.extended.CommonFixedThreadExecutor;
import com.calvodex.itsf.common.executors.queue.priority.Priority;
import com.calvodex.itsf.common.executors.queue.priority.PriorityQueueFieldRunnable;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, and the only field is the logger.
 */
public class Log360DeviceManagementUtil {

	
	private static final Logger LOGGER = Logger.getLogger(Log360DeviceManagementUtil.class.getName());
	
	public static DeviceManagementInterface getDeviceManagementInstance() {
		// A new instance is created on every call: the DS variant on an admin server, the SA
		// variant otherwise.
		return (ServerDetailsBean.getInstance().isAdminServer()) ? new DeviceManagementDS() : new DeviceManagementSA();
	}
	
	/**
	 * Applies a per-device sync response to rows already loaded in dao, then persists the whole
	 * DataObject and triggers an immediate host DB sync. Keys of json are STATUS_IDs. Keys with no
	 * matching row, or with a null value, are skipped. Empty or null json does nothing, not even
	 * the persist. Holds the class lock so that concurrent status writers cannot overwrite each
	 * other's rows.
	 */
	static synchronized void updateDeviceStatus(Long cId, DataObject dao, JSONObject json, int operation) throws DataAccessException, JSONException {
		if(json!=null && json.length()>=1) {
			Iterator<String> iter=json.keys();
			while(iter.hasNext()) {
				String key=iter.next();
				Criteria cri=new Criteria(Column.getColumn("DeviceStatus", "STATUS_ID"), Long.valueOf(key), 0);
				Row row=dao.getRow("DeviceStatus", cri);
				Object obj=json.get(key);
				if(row!=null && obj!=null) {
					// An object value is an add-style result carrying STATUS_CODE, an optional
					// DEVICE_ID and an optional IS_DUPLICATE flag. Example:
					// {"55":{"STATUS_CODE":"0","DEVICE_ID":901}} gives row 55 MS_SYNCED_STATUS 1
					// and DEVICE_ID 901.
					if(obj instanceof JSONObject) {
						JSONObject details=(JSONObject) obj;
						// A missing STATUS_CODE makes optString return "", so the row is marked 2.
						// The get on the next line then throws JSONException, which aborts the
						// method before anything is persisted.
						int syncStatus=((details.optString("STATUS_CODE")).equals("0"))?1:2;
						row.set("MS_SYNCED_STATUS", syncStatus);
						row.set("STATUS_CODE", details.get("STATUS_CODE"));
						row.set("CID", cId);
						row.set("LAST_SYNC_OPERATION", operation);
						// DEVICE_ID is cleared to null when the response omits it, rather than the
						// old value being kept.
						row.set("DEVICE_ID", details.has("DEVICE_ID")?Long.valueOf(details.getLong("DEVICE_ID")):null);
						// A row the managed server reports as a duplicate is dropped instead of
						// updated, so it is neither counted nor left pending.
						if(details.optBoolean("IS_DUPLICATE")){
							LOGGER.log(Level.INFO, "updateDeviceStatus::Duplicate device, name:" + row.get("NAME") +", original deviceId:" + (details.optLong("DEVICE_ID")));
							dao.deleteRow(row);
							continue;
						}
						dao.updateRow(row);

					}else{
						// Any non-object value must be an Integer status code; another type fails
						// the cast with ClassCastException.
						int statusCode = ((Integer)obj).intValue();
						// a successful delete removes the status entry
						if(operation == 3 && statusCode == 0){

							dao.deleteRow(row);
						}else{

							// Example: {"56":4} with operation 1 sets MS_SYNCED_STATUS 2,
							// STATUS_CODE 4 and LAST_SYNC_OPERATION 1 on row 56.
							int syncStatus=(statusCode==0)?1:2;
							row.set("MS_SYNCED_STATUS", syncStatus);
							row.set("LAST_SYNC_OPERATION", operation);
							row.set("STATUS_CODE",statusCode);
							row.set("CID", cId);
							dao.updateRow(row);
						}
					}

				}
			}
			// The rows are only staged in dao until here, so the deletes and updates above reach
			// the database together in this single update.
			DeviceManagementConstants.PERSISTENCE.update(dao);	
			com.adventnet.sa.server.util.HostDBHandler.synchronizeNow("Update Device Status");
		}
	}
	
	
	
	/**
	 * Bulk-marks the given rows with a sync status, error code and collector id through one update
	 * query, without loading them first. LAST_SYNC_OPERATION is left untouched. A null array does
	 * nothing. This is the path the failure handlers of addDevicesInManagedServer use.
	 */
	static synchronized void updateDeviceSyncStatus(Long[] statusId, Long cId, int syncStatus,Long statusCode) throws DataAccessException {
		if(statusId!=null) {
			Criteria cri=new Criteria(Column.getColumn("DeviceStatus", "STATUS_ID"), statusId, 8);
			UpdateQuery updateQuery = new UpdateQueryImpl("DeviceStatus"); 
			updateQuery.setCriteria(cri);
			updateQuery.setUpdateColumn("MS_SYNCED_STATUS", syncStatus);
			updateQuery.setUpdateColumn("STATUS_CODE", statusCode);
			updateQuery.setUpdateColumn("CID",cId);
			DeviceManagementConstants.PERSISTENCE.update(updateQuery);
			com.adventnet.sa.server.util.HostDBHandler.synchronizeNow("Update Device Status");
		}
	}
	
	
	/**
	 * Sets MS_SYNCED_STATUS, and LAST_SYNC_OPERATION when it is given, through DataObject.set and
	 * then persists. addDevicesInManagedServer calls it with 3 and operation 1 to flag rows as in
	 * progress before the remote call. A null dao is a no-op.
	 */
	static synchronized void updateDeviceSyncStatus(DataObject dao, int status, Integer syncOperation) throws DataAccessException {
		if(dao != null){
			dao.set("DeviceStatus", "MS_SYNCED_STATUS", status);
			if (syncOperation != null) {
				dao.set("DeviceStatus", "LAST_SYNC_OPERATION", syncOperation);
			}
			DeviceManagementConstants.PERSISTENCE.update(dao);		
		}
	}
	
	/**
	 * Turns every row in dao still at 3 into a failure (2) carrying statusCode; rows with any
	 * other status keep their values.
	 */
	static synchronized void updateFailedDeviceSyncStatus(DataObject dao, Long statusCode) throws DataAccessException {
		if(dao!=null) {
			Criteria cri = new Criteria(Column.getColumn("DeviceStatus", "MS_SYNCED_STATUS"), Integer.valueOf(3), 0);
			Iterator<Row> iter = dao.getRows("DeviceStatus", cri);
			while(iter.hasNext()){
				Row row = iter.next();
				row.set("MS_SYNCED_STATUS", 2);
				row.set("STATUS_CODE", statusCode);
				dao.updateRow(row);
			}
			DeviceManagementConstants.PERSISTENCE.update(dao);	
		}
	}

	/**
	 * Like the DataObject overload above, but it touches only the rows in dao that match cri, one
	 * row at a time, before the single persist.
	 */
	static synchronized void updateDeviceSyncStatus(DataObject dao, Criteria cri,int status, Integer syncOperation) throws DataAccessException {
		if(dao!=null) {
			Iterator<Row> iter=dao.getRows("DeviceStatus",cri);
			while(iter.hasNext()) {
				Row row=iter.next();
				row.set("MS_SYNCED_STATUS", status);
				if (syncOperation != null) {
					row.set("LAST_SYNC_OPERATION", syncOperation);
				}
				dao.updateRow(row);
			}

			DeviceManagementConstants.PERSISTENCE.update(dao);	
		}
	}

	/**
	 * Reloads the given ids and sorts them into the rows already in progress (MS_SYNCED_STATUS 3)
	 * and all others. When none of the ids exist, the map is returned empty, without either key,
	 * so callers get null for both lists.
	 */
	private static Map<String, Long[]> splitStatusIdsBasedOnSyncStatus(Long[] statusIds) throws DataAccessException {
		Map<String, Long[]> map = new HashMap<String, Long[]>();

		DataObject dao = getDeviceStatusDO(statusIds);
		if (!dao.isEmpty()) {
			ArrayList<Long> syncInProgressList = new ArrayList<Long>();
			ArrayList<Long> syncNotInProgressList = new ArrayList<Long>();
			Iterator<Row> iter = dao.getRows("DeviceStatus");

			while (iter.hasNext()) {
				Row row = iter.next();
				Long id = (Long) row.get("STATUS_ID");
				// The cast assumes MS_SYNCED_STATUS is never null on a stored row; a null here
				// throws NullPointerException.
				if (((Integer) row.get("MS_SYNCED_STATUS")).intValue() == 3) {
					syncInProgressList.add(id);
				} else {
					syncNotInProgressList.add(id);
				}
			}
			map.put("SYNC_IN_PROGRESS_LIST", syncInProgressList.toArray(new Long[0]));
			map.put("SYNC_NOT_IN_PROGRESS_LIST", syncNotInProgressList.toArray(new Long[0]));
		}
		return map;
	}

	/**
	 * This method checks if there are any device status ids in the passed array
	 * which have no device id assigned.
	 * 
	 * @param statusIds
	 * @return
	 * @throws DataAccessException
	 */
	static boolean hasFailedDeviceStatusIds(Long[] statusIds) throws DataAccessException{
		// The null value with comparator 0 selects rows whose DEVICE_ID is unset. That is the
		// condition the javadoc calls "no device id assigned", and deleteFailedDeviceStatus uses
		// the same one.
		Criteria cri = new Criteria(Column.getColumn("DeviceStatus", "DEVICE_ID"), null, 0);
		cri = cri.and(new Criteria(Column.getColumn("DeviceStatus", "STATUS_ID"), statusIds, 8));

		DataObject dao = DeviceManagementConstants.PERSISTENCE.get("DeviceStatus", cri);
		return dao.size("DeviceStatus") > 0;
	}

	static JSONObject getRemoteDeviceCount(String sourceProduct, String domain, JSONArray deviceNames, Integer inheritedServerDeviceCount, Integer inheritedWksDeviceCount) {
		LOGGER.log(Level.FINE, "getRemoteDeviceCount: sourceProduct:" + sourceProduct + " | domain:" + domain + " | devices:" + deviceNames);
		JSONObject json = new JSONObject();
		try {
			// The remote result is looked up per source product only; the domain, the device names
			// and the counts passed in do not change it.
			JSONObject resultFromRemoteDevice=InheritedDeviceHandler.getResultFromRemoteHost(sourceProduct);
			// A result carrying eMESSAGE is returned unwrapped, so callers tell errors from
			// results by that key versus RESULT_FROM_REMOTE_DEVICE. Any exception gives an empty
			// object instead.
			if(resultFromRemoteDevice.has("eMESSAGE")) {
				return resultFromRemoteDevice;
			}else{
				json.put("RESULT_FROM_REMOTE_DEVICE", resultFromRemoteDevice);			
			}
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return json;
	}

	/**
	 * Collects the inherited device counts and remote host results for each source product.
	 * 
	 * @param srcProductDeviceDetailsJson
	 * @return
	 */
	  public static JSONObject getRemoteDeviceCount(JSONObject  srcProductDeviceDetailsJson) {
	    LOGGER.log(Level.INFO, "getRemoteDeviceCount: getting remote device count");
	    JSONObject retJson = new JSONObject();
	    try {
	      // Input shape: {sourceProduct: {domainName: [devices...]}}. Output shape:
	      // {sourceProduct: {INHERITED_SERVER_DEVICE_COUNT, INHERITED_WKS_DEVICE_COUNT,
	      // domainName: {RESULT_FROM_REMOTE_DEVICE: ...}}}.
	      if (srcProductDeviceDetailsJson == null) {
	        LOGGER.log(Level.INFO, "getRemoteDeviceCount: source product device details are not found");
	        return retJson;
	      }
	      Iterator<String> iter = srcProductDeviceDetailsJson.keys();
	      while (iter.hasNext()) {
	        String sourceProduct = iter.next();
	        JSONObject domainJson = srcProductDeviceDetailsJson.getJSONObject(sourceProduct);

	        Integer inheritedServerDeviceCount = InheritedDeviceHandler.getEnabledInheritedHostCount(sourceProduct, true);
	        Integer inheritedWksDeviceCount = InheritedDeviceHandler.getEnabledInheritedHostCount(sourceProduct, false);

	        JSONObject srcPJson = new JSONObject();
	        srcPJson.put("INHERITED_SERVER_DEVICE_COUNT", inheritedServerDeviceCount);
	        srcPJson.put("INHERITED_WKS_DEVICE_COUNT", inheritedWksDeviceCount);

	        Iterator<String> domainIter = domainJson.keys();
	        while (domainIter.hasNext()) {
	          String domainName = domainIter.next();
	          // Each domain value must be a JSON array; otherwise getJSONArray throws, and the
	          // outer catch returns whatever was collected up to that point.
	          domainJson.getJSONArray(domainName);
	          JSONObject resultFromRemoteDevice = InheritedDeviceHandler.getResultFromRemoteHost(sourceProduct);
	          JSONObject json = new JSONObject();
	          json.put("RESULT_FROM_REMOTE_DEVICE", resultFromRemoteDevice);
	          // org.json put returns the same object, so srcPJson keeps gaining one entry per
	          // domain and is stored again under the same product key each time.
	          retJson.put(sourceProduct,srcPJson.put(domainName, json));
	        }
	      }

	    } catch (Exception ex) {
	      ex.printStackTrace();
	    }

	    return retJson;
	  }

	  /**
	   * Turns a UI search object into host criteria. Each key maps to {"VALUE": ...}. NAME is a
	   * collector id, device_name is a text match on DISPLAY_NAME, and status is one of the codes
	   * offered by getPredefinedStatusValues or another sync status code. The value -1 means "all"
	   * for NAME and status. Any exception is printed, and the criteria built so far is returned,
	   * which may be null.
	   */
	  static Criteria getSearchCriteria(JSONObject searchQuery, boolean isAdminServer) {
		Criteria cri = null;
		try {
			Iterator<?> iter = searchQuery.keys();
			while (iter.hasNext()) {
				String key = String.valueOf(iter.next());
				JSONObject details = searchQuery.getJSONObject(key);
				Object val = details.get("VALUE");
				Criteria cri2 = null;
				if (key.equalsIgnoreCase("NAME")) {
					if(!val.equals("-1") && !val.equals(-1)) {
						// The collector id becomes that collector's HOST_ID range, so only hosts
						// in its id range match.
						Long[] idRange = AdminServerUtil.getInstance().getIDRangeForCollector(Long.parseLong(val.toString()));
						cri2 = new Criteria(Column.getColumn("Hosts", "HOST_ID"),idRange, 14);
					}
				} else if (key.equalsIgnoreCase("device_name")) {
					cri2 = new Criteria(Column.getColumn("Hosts", "DISPLAY_NAME"), val, 12, false);
				} else if (key.equalsIgnoreCase("status")) {
					Long statusCode = Long.valueOf(val.toString());
					// Status 2 and status 0 both test LOG_COLLECTION_STATUS against DISABLED, with
					// comparators 0 and 1 respectively. These match the "disabled" and "allocated"
					// options of getPredefinedStatusValues.
					if (statusCode.equals(2L)) {
						cri2 = new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), Integer.valueOf(LogCollectionStatus.DISABLED.getStatus()), 0);
					} else if (statusCode.equals(0L)) {
						cri2 = new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), Integer.valueOf(LogCollectionStatus.DISABLED.getStatus()), 1);
					} else if(!statusCode.equals(-1L) && isAdminServer) {
						Object[] deviceIds = getDeviceIdsFromStatusCode(statusCode);
						if(deviceIds != null) {
							cri2 = new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceIds, 8);
						}
					}
				}
				
				cri = cri != null ? cri.and(cri2) : cri2;
				
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cri;
	}
	
	/**
	 * Same search keys as getSearchCriteria, but applied to DeviceStatus columns. NAME compares
	 * CID directly instead of using an id range, and other status codes compare STATUS_CODE
	 * directly.
	 */
	static Criteria getStatusSearchCriteria(JSONObject searchQuery) {
		Criteria cri = null;
		try {
			Iterator<?> iter = searchQuery.keys();
			while (iter.hasNext()) {
				String key = String.valueOf(iter.next());
				JSONObject details = searchQuery.getJSONObject(key);
				Object val = details.get("VALUE");
				Criteria cri2 = null;
				if (key.equalsIgnoreCase("NAME")) {
					if(!val.equals("-1") && !val.equals(-1)) {
						cri2 = new Criteria(Column.getColumn("DeviceStatus", "CID"),Long.valueOf(Long.parseLong(val.toString())), 0);
					}
				}else if (key.equalsIgnoreCase("device_name")) {
					cri2 = new Criteria(Column.getColumn("DeviceStatus", "NAME"), val, 12, false);
				}else if (key.equalsIgnoreCase("status")) {
					Long statusCode = Long.valueOf(val.toString());
					if (statusCode.equals(2L)) {
						cri2 = new Criteria(Column.getColumn("DeviceStatus", "DEVICE_STATUS"), Integer.valueOf(LogCollectionStatus.DISABLED.getStatus()), 0);
					} else if(!statusCode.equals(-1L)) {
						cri2 = new Criteria(Column.getColumn("DeviceStatus", "STATUS_CODE"), statusCode, 0);
					}
				}
				// Keys that yield no criteria leave the accumulated one unchanged. Example:
				// NAME=-1 and status=5 gives just STATUS_CODE=5.
				cri = cri!=null? cri2 !=null? cri.and(cri2) : cri : cri2;
			}	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cri;
	}
	
	/**
	 * Only the "Duplicate" filter on the admin server produces criteria, built from the
	 * duplicate-device map computed for cri. Every other case returns null, as do errors.
	 */
	static Criteria getFilterCriteria(List<String> filterList, Criteria cri) {
		Criteria retCri = null;
		try {
			if(filterList!=null && !filterList.isEmpty() && ServerDetailsBean.getInstance().isAdminServer()) {
				if(filterList.contains("Duplicate")) {
					Map<Long, List<Long>> dupDeviceMap = HostDBHandler.getDuplicateDeviceIds(cri);
					// When no duplicates exist but "Allocated" is also selected, null is returned
					// and no host-id restriction is added. Without "Allocated", an id list is
					// built even when the map is empty.
					if(!dupDeviceMap.isEmpty() || !filterList.contains("Allocated")) {
						retCri = new Criteria(Column.getColumn("Hosts", "HOST_ID"),dupDeviceMap.keySet().toArray(new Long[0]), 8);
					}
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return retCri;
	}

	/**
	 * Returns null for a null name, an unknown type, or a domain or workgroup that cannot be
	 * resolved. A null catType throws on equals, and the catch turns that into null too.
	 */
	public static Criteria getCategoryCriteria(String catName, String catType) {
		Criteria cri = null;
		try {
			if(catName==null) {
				return null;
			}
			if(catType.equals("DOMAIN")) {
				// On the admin server a domain can be synced from several collectors. Each
				// collector contributes (its own domain ids AND node ids within its id range), and
				// these are ORed. Example: {101:[5], 102:[9]} gives (DOMAIN_ID in [5] AND node in
				// range(101)) OR (DOMAIN_ID in [9] AND node in range(102)).
				if(ServerDetailsBean.getInstance().isAdminServer()) {
					Map<Long, List<Long>> cIdVsDomainIds=DomainSyncHandler.getCIdVsDomainIds(catName);
					if(!cIdVsDomainIds.isEmpty()) {
						Criteria domainCri = null;
						for (Map.Entry<Long, List<Long>> entry : cIdVsDomainIds.entrySet()) {
							Long[] idRange = AdminServerUtil.getInstance().getIDRangeForCollector(entry.getKey());

							Criteria tempCri = new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"),entry.getValue().toArray(new Long[0]), 8);
							tempCri = tempCri.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"),idRange, 14));

							domainCri = domainCri != null ? domainCri.or(tempCri) : tempCri;

						}
						cri = domainCri;
					}
				}else{
					List<Long> domainIdList=DomainSyncHandler.getMSDomainIds(catName);
					if(!domainIdList.isEmpty()) {
						cri = new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"),domainIdList.toArray(new Long[0]), 8);
					}
				}
			}else if(catType.equals("WORKGROUP")) {
				Long wkgId = WorkgroupHandler.getWorkgroupID(catName);
				if(wkgId!=null) {
					cri = new Criteria(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"),wkgId, 0);
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return cri;
	}
	
	/**
	 * DeviceStatus counterpart of getCategoryCriteria. It pairs CATEGORY_ID with CID per collector
	 * instead of with an id range, and applies the domain branch on any server.
	 */
	public static Criteria getStatusCategoryCriteria(String catName, String catType) {
		Criteria cri = null;
		try {
			if(catName==null) {
				return null;
			}
			if(catType.equals("DOMAIN")) {
				Map<Long, List<Long>> cIdVsDomainIds=DomainSyncHandler.getCIdVsDomainIds(catName);
				if(!cIdVsDomainIds.isEmpty()) {
					Criteria domainCri = null;
					for (Map.Entry<Long, List<Long>> entry : cIdVsDomainIds.entrySet()) {
						Criteria tempCri = new Criteria(Column.getColumn("DeviceStatus", "CATEGORY_ID"),entry.getValue().toArray(new Long[0]), 8);
						tempCri = tempCri.and(new Criteria(Column.getColumn("DeviceStatus", "CID"),entry.getKey(), 0));

						domainCri = domainCri != null ? domainCri.or(tempCri) : tempCri;

					}
					cri = domainCri;
				}
			}else if(catType.equals("WORKGROUP")) {
				Long wkgId = WorkgroupHandler.getWorkgroupID(catName);
				if(wkgId!=null) {
					cri = new Criteria(Column.getColumn("DeviceStatus", "CATEGORY_ID"),wkgId, 0);
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return cri;
	}
	
	/**
	 * Builds a combined status message and error codes from the per collector results.
	 * 
	 * @param json
	 * @param absentIds
	 * @param rb
	 * @return
	 */
	static JSONObject formStatusMessage(JSONObject json, JSONArray absentIds, ResourceBundle rb){
		// Groups collector display names by result code, then writes one sentence per code, joined
		// by ". ", plus a comma-separated list of error codes. The HashMap decides the order of
		// the sentences, so it is not fixed. Any exception leaves status empty.
		JSONObject status = new JSONObject();
		try {
			if(json != null){
				Map<Integer, List<String>> map = new HashMap<Integer, List<String>>();
				Map<Long,String> cIdNameMap = AdminServerUtil.getInstance().getCollectorIdToDisplayNameMap();
				Iterator<String> iter = json.keys();
				while(iter.hasNext()){
					String cId = iter.next();
					JSONObject details = json.getJSONObject(cId);
					// A collector with no ERROR_CODE is treated as 65535. Example:
					// {"101":{"ERROR_CODE":0},"102":{}} gives a success sentence for 101, an
					// "unable to delete" sentence for 102, and ERROR_CODE "65535".
					int code = details.optInt("ERROR_CODE", 65535);
					// With IS_DISABLED present, the disable result becomes code 3 (disabled) or 4
					// (not disabled). When IS_SUCCESS is also present, the collector is listed
					// under both the disable code and the delete code (0 on success). Otherwise it
					// is listed only under 3 or 4.
					if(details.has("IS_DISABLED")){
						int inheritDevicesCode = details.optBoolean("IS_DISABLED") ? 3 : 4;
						if(details.has("IS_SUCCESS")){
							code = details.getBoolean("IS_SUCCESS") ? 0 : code;
							map.computeIfAbsent(inheritDevicesCode, k -> new ArrayList<String>()).add(cIdNameMap.get(Long.valueOf(Long.parseLong(cId))));	
						}else{
							code = inheritDevicesCode;
						}
					}
					map.computeIfAbsent(code, k -> new ArrayList<String>()).add(cIdNameMap.get(Long.valueOf(Long.parseLong(cId))));
				}

                                String delimiter=", ";
                                StringJoiner errorCodes = new StringJoiner(delimiter);
				StringBuilder msg = new StringBuilder();
				for(Map.Entry<Integer, List<String>> entry : map.entrySet()){
					msg = msg.length()>0 ? msg.append(". ") : msg;
					switch(entry.getKey().intValue()){
						case 0:
							msg.append(rb.getString("ela.deviceManagement.successfully_deleted_devices"));
							msg.append(" ").append(rb.getString("ela.common.text.from"));
							msg.append(" ").append(String.join(delimiter, entry.getValue()));
							break;
						case 60001:
							errorCodes.add(entry.getKey().toString());
							msg.append(String.join(delimiter, entry.getValue()));
							msg.append(" ").append(rb.getString("ela.statuscode.displaytext.isdown"));					
							break;	
						case 3:
							msg.append(rb.getString("ela.deviceManagement.successfully_disabled_devices"));
							msg.append(" ").append(rb.getString("ela.common.text.from"));
							msg.append(" ").append(String.join(delimiter, entry.getValue()));
							break;	
						// Code 4 reports 65535 in the error list rather than 4, so callers never
						// see 4 as an error code.
						case 4:
							errorCodes.add(String.valueOf(65535));
							msg.append(rb.getString("ela.deviceManagement.unable_to_disabled_devices"));
							msg.append(" ").append(rb.getString("ela.common.text.from"));
							msg.append(" ").append(String.join(delimiter, entry.getValue()));
							break;
						case 65535:
							errorCodes.add(entry.getKey().toString());
							msg.append(rb.getString("ela.deviceManagement.unable_to_delete_devices"));
							msg.append(" ").append(rb.getString("ela.common.text.from"));
							msg.append(" ").append(String.join(delimiter, entry.getValue()));
							break;
						case 473:
							errorCodes.add(entry.getKey().toString());
							msg.append(rb.getString("ela.deviceManagement.delete_apps_first"));
							msg.append(" ").append(rb.getString("ela.common.text.from"));
							msg.append(" ").append(String.join(delimiter, entry.getValue()));
							break;	
						default:
							errorCodes.add(entry.getKey().toString());
							// Any other code must resolve to a BaseStatusCode whose display key
							// exists in rb; otherwise the lookup throws and the catch leaves
							// status empty.
							msg.append(rb.getString(BaseStatusCode.getBaseStatusCode(entry.getKey().intValue()).getDisplayTextKey()));
							msg.append(" ").append(rb.getString("ela.common.text.in"));
							msg.append(" ").append(String.join(delimiter, entry.getValue()));
							break;	
					}
				}
				// Ids for collectors that could not be found add their own sentence and error code
				// 7939 after the per-code sentences.
				if(absentIds != null && absentIds.length() > 0){
					msg.append(MessageFormat.format(rb.getString("ela.deviceManagement.unable_to_delete_devices_cid_not_found"), JSONUtil.jsonArrayToString(absentIds)));
					errorCodes.add(String.valueOf(7939));
				}
				status.put("STATUS_MESSAGE", msg.toString());
				status.put("ERROR_CODE", errorCodes.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return status;
	}
	
	/**
	 * {
		  "STATUS_CODE": "0",
		  "STATUS_MSG": "devices.added.successfully"
		}
	 * @param json
	 * @param locale
	 * @return
	 */
	static JSONObject formStatusMessage(JSONObject json, Locale locale) throws JSONException{
		// Mutates and returns the same json. A missing STATUS_MSG gives the "unable to add" text
		// with class "danger". Any other message gives "success", and the two generic success keys
		// are swapped for the devices-added key before localization. A null json is returned as
		// null.
		if(json != null){
			String statusMsg=json.optString("STATUS_MSG", "ela.statuscode.displaytext.unable_to_add_device");
			String statusClass = statusMsg.equalsIgnoreCase("ela.statuscode.displaytext.unable_to_add_device") ? "danger" : "success";
			if (statusMsg.equalsIgnoreCase("ela.statuscode.displaytext.success") || statusMsg.equalsIgnoreCase("ads.statuscode.displaytext.success")) {
				statusMsg = "ela.deviceManagement.devices_added_successfully";
			}
			json.put("STATUS_MESSAGE", ProductBundle.getInstance().getString(locale, statusMsg));
			json.put("STATUS_CLASS", statusClass);
		}
		return json;
	}
	
	/**
	 * The SERVER_VALUE entries, -1, 2 and 0, are the status values that getSearchCriteria and
	 * getStatusSearchCriteria give special meaning to.
	 */
	static JSONArray getPredefinedStatusValues(ProductBundle bundle, Locale locale) throws JSONException{
		JSONArray jarr = new JSONArray();
		JSONObject json=new JSONObject();
		json.put("SERVER_VALUE", -1L);
		json.put("CLIENT_VALUE", bundle.getString(locale,"All"));
		jarr.put(json);
		json = new JSONObject();
		json.put("SERVER_VALUE", 2L);
		json.put("CLIENT_VALUE", bundle.getString(locale,"ela.statuscode.displaytext.device.disabled"));
		jarr.put(json);
		json=new JSONObject();
		json.put("SERVER_VALUE", 0L);
		json.put("CLIENT_VALUE", bundle.getString(locale,"ela.statuscode.displaytext.allocated"));
		jarr.put(json);
		return jarr;
	}
	
	static JSONArray addDiscoveredDevicesInAdmin(String categoryType, String [] idList, Long domainOrWkgId, String domainOrWkgName, Integer deviceSourceId, Long cId) throws DataAccessException{
		JSONArray hostIds;
		// Any categoryType other than DOMAIN, ignoring case, is treated as a workgroup.
		if(categoryType.equalsIgnoreCase("DOMAIN")){
			hostIds = addDomainDiscoveredDevicesInAdmin(idList, domainOrWkgId, domainOrWkgName, deviceSourceId, cId);
		}else{
			hostIds = addWkgDiscoveredDevicesInAdmin(idList, domainOrWkgId, domainOrWkgName, deviceSourceId, cId);
		}
		return hostIds;
	}
	
	/**
	 * Creates or refreshes a DeviceStatus row for each discovered domain computer matching
	 * guidList and returns their STATUS_IDs. Those ids are the kind of list
	 * addDevicesInManagedServer takes. New and refreshed rows get STATUS_CODE 1 and the given
	 * collector id. Nothing is written when no discovered rows are found.
	 */
	static JSONArray addDomainDiscoveredDevicesInAdmin(String [] guidList, Long domainID, String domainName, Integer deviceSourceId, Long cId) throws DataAccessException{
		LOGGER.log(Level.INFO, "addDomainDiscoveredDevicesInAdmin: adding device status starts");

		JSONArray deviceIds=new JSONArray();
		DataObject discoveredDevicesDO= DomainHandler.getDomainDiscoveredDevicesDO(guidList, domainID);
		if(!discoveredDevicesDO.isEmpty()){

			// All status rows of the domain are loaded once, and matches are then looked up in
			// memory, avoiding one query per device.
			DataObject dao = getDeviceStatusDO(domainID, null);

			Iterator<Row> iter = discoveredDevicesDO.getRows("ELADomainComputerDetails");
			while(iter.hasNext()){
				Row dRow = iter.next();												
				// A null or empty DNS_NAME falls back to the plain NAME.
				String dns_name= (dRow.get("DNS_NAME") == null || "".equals(dRow.get("DNS_NAME")))? (String) dRow.get("NAME") : (String)dRow.get("DNS_NAME");
				Criteria cri = getDeviceNameCriteria((String)dRow.get("NAME"));
				// A row matches on NAME, on DNS_NAME, or on OBJECT_GUID, so a renamed computer
				// with the same GUID reuses its row.
				cri = cri.or(new Criteria(Column.getColumn("DeviceStatus", "OBJECT_GUID"), dRow.get("OBJECT_GUID"), 0, false));
				Row row = dao.getRow("DeviceStatus", cri);
				if(row == null){
					row = new Row("DeviceStatus");
					row.set("NAME", dRow.get("NAME"));
					row.set("DNS_NAME",dns_name);
					row.set("CATEGORY_TYPE", "DOMAIN");
					row.set("CATEGORY_ID", domainID);
					row.set("CATEGORY_NAME", domainName);
					row.set("OBJECT_GUID", dRow.get("OBJECT_GUID"));
					row.set("SOURCE_ID", deviceSourceId);
					row.set("STATUS_CODE", 1L);
					row.set("PRODUCT_SEQ_NUMBER", ProductUniqueSeqGenerator.getCurrentSeqNumber());
					row.set("CID", cId);

					// Generating the values here gives the new row its STATUS_ID before the
					// persist, so it can be put into the returned list on the next lines.
					DataAccess.generateValues(row);
					dao.addRow(row);
				}else{
					row.set("OBJECT_GUID", dRow.get("OBJECT_GUID"));
					row.set("SOURCE_ID", deviceSourceId);
					row.set("CID", cId);
					row.set("STATUS_CODE", 1L);
					dao.updateRow(row);
				}
				deviceIds.put(row.get("STATUS_ID"));
			}
			// These writes go through getPersistenceLite rather than
			// DeviceManagementConstants.PERSISTENCE.
			PersistenceDBUtil.getPersistenceLite().update(dao);
		}else{
			LOGGER.log(Level.INFO, "addDomainDiscoveredDevicesInAdmin: device details not found in discovered devices list");
		}
		LOGGER.log(Level.INFO, "addDomainDiscoveredDevicesInAdmin: adding device status ends");
		return deviceIds;
	}
	
	/**
	 * Workgroup counterpart of the domain method. Rows match on CATEGORY_NAME plus NAME or
	 * DNS_NAME, since there is no GUID. DNS_NAME is set to the plain name, and PRODUCT_SEQ_NUMBER
	 * is not set.
	 */
	static JSONArray addWkgDiscoveredDevicesInAdmin(String [] nameList,Long wkgId,String wkgName,Integer hostSourceId, Long cId) throws DataAccessException{
		LOGGER.log(Level.INFO, "addWkgDiscoveredDevicesInAdmin: adding device status starts");
		
		JSONArray hostIds=new JSONArray();
		DataObject discoveredDevicesDO= WorkgroupHandler.getWkgDiscoveredHostsDO(nameList,wkgId,cId);
		if(!discoveredDevicesDO.isEmpty()){ 

			DataObject dao=getDeviceStatusDO(wkgId,null);

			Iterator<Row> iter=discoveredDevicesDO.getRows("ELAWorkgroupComputerDetails");
			while(iter.hasNext()) {
				Row dRow=iter.next();												
				String name=(String)dRow.get("NAME");
				Criteria cri = new Criteria(Column.getColumn("DeviceStatus", "CATEGORY_NAME"), wkgName, 0);
				cri = cri.and(getDeviceNameCriteria(name));
				Row row=dao.getRow("DeviceStatus", cri);
				if(row==null) {
					row=new Row("DeviceStatus");
					row.set("NAME", name);
					row.set("DNS_NAME",name);
					row.set("CATEGORY_TYPE", "WORKGROUP");
					row.set("CATEGORY_ID", wkgId);
					row.set("CATEGORY_NAME", wkgName);
					row.set("SOURCE_ID", hostSourceId);
					row.set("STATUS_CODE", 1L);
					row.set("CID", cId);

					DataAccess.generateValues(row);
					dao.addRow(row);
				}else {
					row.set("SOURCE_ID", hostSourceId);
					row.set("STATUS_CODE", 1L);
					row.set("CID", cId);
					dao.updateRow(row);
				}
				hostIds.put(row.get("STATUS_ID"));
			}
			PersistenceDBUtil.getPersistenceLite().update(dao);
		}else{
			LOGGER.log(Level.INFO, "addWkgDiscoveredDevicesInAdmin: device details not found in discovered workgroup devices");
		}
		LOGGER.log(Level.INFO, "addWkgDiscoveredDevicesInAdmin: adding device status ends");
		return hostIds;
	}
	
	/**
	 * This method adds the device details in managed server.
	 * 
	 * @param cId
	 * @param domainOrWkgId
	 * @param statusIdList
	 * @param categoryType
	 * @return
	 * @throws Exception
	 */
	static JSONObject addDevicesInManagedServer(Long cId, Long domainOrWkgId, JSONArray statusIdList,String categoryType) throws Exception{
		// Declared outside the try so that the catch blocks can mark exactly the rows this call
		// flagged as in progress.
		Long[] notInSyncIds=null;
		try {
			LOGGER.log(Level.INFO, "addDevicesInManagedServer: in collectorId:"+cId+" | domainId:"+domainOrWkgId);
			Map<String, Long[]> idMap=splitStatusIdsBasedOnSyncStatus(JSONUtil.toLongArray(statusIdList));
			// Ids already at status 3 are left out, so a second call for the same devices does not
			// send them again while a sync runs.
			notInSyncIds=idMap.get("SYNC_NOT_IN_PROGRESS_LIST");
			DataObject dao=getDeviceStatusDO(notInSyncIds);

			// The rows are marked in progress with operation 1 (add) before the request, so a
			// concurrent call sees them as busy.
			updateDeviceSyncStatus(dao, 3, Integer.valueOf(1));

			JSONObject categoryDetails;
			if(categoryType.equals("DOMAIN")){
				categoryDetails = DomainSyncHandler.getMSDomainDetails(cId,domainOrWkgId);
			}else{
				categoryDetails = WorkgroupHandler.getWorkgroupDetails(domainOrWkgId,cId);
			}

			JSONArray deviceDetails = getDeviceStatus(dao);

			JSONObject requestJson=new JSONObject();
			requestJson.put("CATEGORY_DETAILS",categoryDetails);
			requestJson.put("CATEGORY_TYPE",categoryType);
			requestJson.put("DEVICE_LIST", deviceDetails);

			JSONObject responseJson = DistributedSystemServletHandler.managedServerPostRequest(cId, "/syncDeviceToMS", "addDevice", requestJson);
			// A response without STATUS_CODE raises 60007. That is thrown inside the try, so the
			// BaseStatusCode handler below marks the rows failed and rethrows.
			if(!responseJson.has("STATUS_CODE")){
				throw BaseStatusCode.getBaseStatusCode(60007);
			}else if(!responseJson.optString("STATUS_CODE", null).equalsIgnoreCase("0")) {
				// the managed server returns the status code in hexadecimal
				throw BaseStatusCode.getBaseStatusCode(Long.valueOf(Long.parseUnsignedLong(responseJson.optString("STATUS_CODE", null), 16)));
			}

			JSONObject resp=responseJson.getJSONObject("response");

			JSONObject deviceResponse=resp.optJSONObject("DEVICE_SYNC_RESPONSE");
			// Applies the per-device results with operation 1 and hands back the same map, which
			// may be null if the response lacked DEVICE_SYNC_RESPONSE.
			updateDeviceStatus(cId,dao, deviceResponse, 1);
			return deviceResponse;

		} catch (BaseStatusCode bsc) {
			LOGGER.warning("addDevicesInManagedServer failed:"+bsc.getMessage());
		
			// On 60001 every requested id is marked failed, including those already in progress
			// before this call; on other codes only the ids this call sent are marked. The
			// original code is stored as STATUS_CODE.
			updateDeviceSyncStatus(bsc.equals(BaseStatusCode.getBaseStatusCode(60001))? (Long[])statusIdList.toList().toArray(new Long[statusIdList.length()]) : notInSyncIds, cId, 2,Long.valueOf(bsc.getOrgStatusCode()));
			throw bsc;
		} catch (Exception ex) {
			// Non-status exceptions are turned into an error code by CommonUtil.getErrorCode,
			// stored on the rows this call sent, and rethrown unchanged.
			updateDeviceSyncStatus(notInSyncIds, cId, 2,CommonUtil.getErrorCode(ex, true));
			throw ex;
		}

	}
	
	/**
	 * Matches a name against either NAME or DNS_NAME, so a short name and a fully qualified name
	 * stored in either column both find the row.
	 */
	private static Criteria getDeviceNameCriteria(String deviceName){
		Criteria cri = new Criteria(Column.getColumn("DeviceStatus", "NAME"), deviceName, 0, false);
		return cri.or(new Criteria(Column.getColumn("DeviceStatus", "DNS_NAME"), deviceName, 0, false));
	}
	
	static DataObject getDeviceStatusDO(String deviceName, Long categoryId) throws DataAccessException{
		Criteria cri = getDeviceNameCriteria(deviceName);
		Criteria cri2 = new Criteria(Column.getColumn("DeviceStatus", "CATEGORY_ID"), categoryId, 0);
		return DeviceManagementConstants.PERSISTENCE.get("DeviceStatus", cri.and(cri2));
	}
	
	/**
	 * A null cri returns every status row of the category; this is how the discovered-device
	 * methods load them.
	 */
	static DataObject getDeviceStatusDO(Long categoryId, Criteria cri) throws DataAccessException{
		Criteria finalCri = new Criteria(Column.getColumn("DeviceStatus", "CATEGORY_ID"), categoryId, 0);
		if(cri != null){
			finalCri = finalCri.and(cri);
		}
		return DeviceManagementConstants.PERSISTENCE.get("DeviceStatus", finalCri);
	}
	
	static DataObject getDeviceStatusDO(Long [] statusIds) throws DataAccessException{
		Criteria cri = new Criteria(Column.getColumn("DeviceStatus", "STATUS_ID"), statusIds, 8);
		return DeviceManagementConstants.PERSISTENCE.get("DeviceStatus", cri);
	}
	
	static DataObject getDeviceStatusDOFromDeviceIds(Object [] deviceIds) throws DataAccessException{
		Criteria cri = new Criteria(Column.getColumn("DeviceStatus", "DEVICE_ID"), deviceIds, 8);
		return DeviceManagementConstants.PERSISTENCE.get("DeviceStatus", cri);
	}
	
	/**
	 * Returns an empty array for a null or empty dao; otherwise one object per row, built by
	 * getDeviceStatus(Row).
	 */
	static JSONArray getDeviceStatus(DataObject dao) throws JSONException, DataAccessException{
		JSONArray jarr = new JSONArray();

		if(dao!=null && !dao.isEmpty()) {
			Iterator<Row> iter = dao.getRows("DeviceStatus");
			while(iter.hasNext()){
				Row row = iter.next();
				JSONObject details = getDeviceStatus(row);	
				jarr.put(details);
			}
		}
		return jarr;
	}
	
	/**
	 * This JSON is the DEVICE_LIST entry sent to the managed server. DEVICE_SOURCE_ID is read from
	 * the SOURCE_ID column.
	 */
	static JSONObject getDeviceStatus(Row row) throws JSONException{
		JSONObject details = new JSONObject();
		details.put("STATUS_ID", row.get("STATUS_ID"));
		details.put("DEVICE_ID", row.get("DEVICE_ID"));
		details.put("NAME", row.get("NAME"));
		details.put("DNS_NAME",row.get("DNS_NAME"));
		details.put("DEVICE_STATUS", row.get("DEVICE_STATUS"));
		details.put("DEVICE_TYPE", row.get("DEVICE_TYPE"));
		details.put("PRODUCT_SEQ_NUMBER",row.get("PRODUCT_SEQ_NUMBER"));	
		details.put("DEVICE_SOURCE_ID",row.get("SOURCE_ID"));
		details.put("IS_INHERITED",row.get("IS_INHERITED"));		
		details.put("CATEGORY_TYPE",row.get("CATEGORY_TYPE"));
		details.put("CATEGORY_ID",row.get("CATEGORY_ID"));
		details.put("CATEGORY_NAME",row.get("CATEGORY_NAME"));
		details.put("OBJECT_GUID", row.get("OBJECT_GUID"));
		// Credentials are sent only when USERNAME is set. If reading PASSWORD fails, the exception
		// is printed and the entry is sent without a password.
		if(row.get("USERNAME")!=null){
			details.put("USERNAME", row.get("USERNAME"));
			try{
				details.put("PASSWORD", row.get("PASSWORD"));
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return details;
	}

	public static Long getDeviceId(DataObject nodeInfoDO,Row nodeInfoRow) throws DataAccessException{
		// Reads HOST_ID from nodeInfoDO for the node-info id of the given row; the result is null
		// when nodeInfoDO has no matching value.
		Long deviceId = (Long) nodeInfoDO.getValue("Hosts", "HOST_ID",
				new Criteria(Column.getColumn("ELANetworkNodeInfo","NODE_INFO_ID"),nodeInfoRow.get("NODE_INFO_ID"), 0));
		return deviceId;
	}
	
	static Object[] getDeviceIdsFromStatusCode(Long statusCode) throws DataAccessException{
		Criteria cri = new Criteria(Column.getColumn("DeviceStatus", "STATUS_CODE"),statusCode, 0);
		// Comparator 1 against null is the opposite of the "no device id" test in
		// hasFailedDeviceStatusIds, so only rows that already have a device are returned.
		cri = cri.and(new Criteria(Column.getColumn("DeviceStatus", "DEVICE_ID"), null, 1));
		DataObject dao=DeviceManagementConstants.PERSISTENCE.get("DeviceStatus",cri);
		return DBUtil.getValuesFromDO(dao, "DeviceStatus", "DEVICE_ID");
	}
	
	/**
	 * This method selects a collectorId for a given syncedDomainId
	 * @param syncedDomainId
	 * @param categoryDetails
	 * @return
	 */
	static Long selectCollectorForNewInheritedDevice(String categoryType, Long syncedDomainId, JSONObject categoryDetails){
		// Any type other than DOMAIN, ignoring case, uses the workgroup rule, which reads
		// categoryDetails; the domain rule reads syncedDomainId.
		return "DOMAIN".equalsIgnoreCase(categoryType)? selCollectorForNewDomainDevice(syncedDomainId) : selCollectorForNewWorkgroupDevice(categoryDetails);
	}
	
	static Long selCollectorForNewDomainDevice(Long syncedDomainId){
		Long cId = null;
		try{
			List<Long> cIdList = DomainSyncHandler.getCIdListFromSyncedDomainId(syncedDomainId);
			// With several collectors, the one with the fewest hosts in its id range wins.
			// Example: counts {101:40, 102:12} picks 102. An empty list makes Collections.min
			// throw, which the catch turns into null.
			if(cIdList.size() == 1){
				cId = cIdList.get(0);
				LOGGER.log(Level.INFO, "Domain only present in collectorId:"+cId+", adding device in it");
			}else{
				Map<Long, Long> cIdVsDeviceCountMap = getDeviceCountByCId(cIdList,false);
				cId = Collections.min(cIdVsDeviceCountMap.entrySet(), Map.Entry.comparingByValue()).getKey();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return cId;
	}
	
	static Long selCollectorForNewWorkgroupDevice(JSONObject wkgDetails){
		Long cId = null;
		try{
			Long[] cIdArr;
			// Empty workgroup details mean no collector has the workgroup, so all collector ids
			// compete. Otherwise the keys of wkgDetails are the candidate collector ids.
			if(wkgDetails.length()<1){
				cIdArr = DistributedSystemUtil.AdminServerUtil.getCollectorIDs();
				LOGGER.log(Level.INFO, "Since workgroup is not present, selecting collector with minimum no. of devices");
			}else{
				cIdArr = JSONUtil.keysToLongArray(wkgDetails);
			}

			if(cIdArr.length == 1){
				cId = cIdArr[0];
				LOGGER.log(Level.INFO, "Workgroup only present in collectorId:"+cId+", adding device in it");
			}else{
				Map<Long,Long> cIdVsDeviceCountMap = getDeviceCountByCId(Arrays.asList(cIdArr),false);
				cId = Collections.min(cIdVsDeviceCountMap.entrySet(), Map.Entry.comparingByValue()).getKey();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return cId;
	}

	
	/**
	 * Counts hosts only for collectors that report as up. If none is up, it recounts all of them,
	 * ignoring status, so a choice can still be made. The recursion stops after one level because
	 * skipStatusCheck is then true.
	 */
	private static Map<Long,Long> getDeviceCountByCId(List<Long> cIdList, boolean skipStatusCheck) throws EnterpriseException{
		Map<Long,Long> retMap = new HashMap<Long, Long>();
		for(Long cId : cIdList){
			if(skipStatusCheck || AdminServerUtil.getInstance().getCollectorStatus(cId)){
				Long [] range = AdminServerUtil.getInstance().getIDRangeForCollector(cId);
				retMap.put(cId, getDeviceCount(range));
			}
		}
		// no collector is up, so count across all of them
		if(retMap.size() == 0 && !skipStatusCheck){
			retMap = getDeviceCountByCId(cIdList, true);
		}
		return retMap;
	}
	
	/**
	 * Counts Hosts rows inside the collector's HOST_ID range; any failure counts as 0, which makes
	 * that collector look least loaded.
	 */
	private static long getDeviceCount(Long [] idRange){
		long count = 0;
		try{
			SelectQuery sql=new SelectQueryImpl(Table.getTable("Hosts"));
			sql.addSelectColumn(Column.getColumn("Hosts", "HOST_ID").count());
			sql.setCriteria(new Criteria(Column.getColumn("Hosts", "HOST_ID"), idRange, 14));
			count = com.adventnet.sa.server.util.DBUtil.getTotalCountDirect(sql);
		}catch(Exception ex){
			ex.printStackTrace();	
		}
		return count;
	}
	
	static DataObject getDeviceStatusDOFromSyncedDomainId(Long syncedDomainId, Object [] deviceIds) throws DataAccessException{
		Criteria cri = new Criteria(Column.getColumn("DeviceStatus", "CATEGORY_ID"), syncedDomainId, 0);
		Criteria cri2 = new Criteria(Column.getColumn("DeviceStatus", "DEVICE_ID"), deviceIds, 8);
		// Rows of the domain whose device is in deviceIds, or which have no device yet, so pending
		// entries come back along with the named ones.
		cri2 = cri2.or(new Criteria(Column.getColumn("DeviceStatus", "DEVICE_ID"), null, 0));
		return DeviceManagementConstants.PERSISTENCE.get("DeviceStatus", cri.and(cri2));
	}
	
	/**
	 * Builds an unsaved DeviceStatus row for an existing host, with STATUS_CODE 0 and the
	 * collector that owns HOST_ID as CID. It is not added to any DataObject, and no STATUS_ID is
	 * generated; the caller does both. OBJECT_GUID is derived only for domain devices.
	 */
	static Row setDeviceStatusRow(Row nodeInfoRow, Row deviceRow, Row deviceDetailsRow, String categoryType, Long categoryId, String categoryName, int syncOperation) throws DataAccessException, EnterpriseException{
		Row row = new Row("DeviceStatus");
		row.set("DEVICE_ID", deviceRow.get("HOST_ID"));
		row.set("NAME", nodeInfoRow.get("NAME"));
		row.set("DNS_NAME", nodeInfoRow.get("FQDN"));
		row.set("PRODUCT_SEQ_NUMBER", deviceDetailsRow.get("SOURCE_PRODUCT"));
		row.set("SOURCE_ID", deviceDetailsRow.get("DEVICE_SOURCE_ID"));
		row.set("DEVICE_TYPE", deviceDetailsRow.get("SUBTYPE"));
		row.set("DEVICE_STATUS", deviceDetailsRow.get("LOG_COLLECTION_STATUS"));
		row.set("CATEGORY_TYPE", categoryType);
		row.set("CATEGORY_ID", categoryId);
		row.set("CATEGORY_NAME", categoryName);
		row.set("STATUS_CODE", 0L);
		row.set("LAST_SYNC_OPERATION", syncOperation);
		row.set("IS_INHERITED", deviceDetailsRow.get("ISINHERITED"));
		row.set("CID", AdminServerUtil.getInstance().getCollectorID((Long) deviceRow.get("HOST_ID")));
		if("DOMAIN".equalsIgnoreCase(categoryType)) {
			row.set("OBJECT_GUID", DeviceUtil.getGUID((String) nodeInfoRow.get("DISPLAYNAME"),(String) nodeInfoRow.get("FQDN"),categoryId));
		}
		return row;
	}


	/**
	 * Deletes only those given rows that never received a DEVICE_ID. Returns true once the delete
	 * has run, even if the host DB sync that follows throws, because retVal is set before that
	 * sync.
	 */
	static boolean deleteFailedDeviceStatus(Long[] statusIds){
		LOGGER.log(Level.INFO, "deleteFailedDeviceStatus: deleting failed devices from device status table");
		boolean retVal=false;
		try{
			Criteria cri = new Criteria(Column.getColumn("DeviceStatus", "DEVICE_ID"), null, 0);
			cri = cri.and(new Criteria(Column.getColumn("DeviceStatus", "STATUS_ID"), statusIds, 8));

			DeleteQuery deleteQuery = new DeleteQueryImpl("DeviceStatus");
			deleteQuery.setCriteria(cri);
			DeviceManagementConstants.PERSISTENCE.delete(deleteQuery);
			retVal=true;
			com.adventnet.sa.server.util.HostDBHandler.synchronizeNow("Syncing deleted failed devices status to log360");
			LOGGER.log(Level.INFO, "deleteFailedDeviceStatus: device status deleted");
		}catch(Exception ex){
			LOGGER.log(Level.INFO, "deleteFailedDeviceStatus: device status delete failed");
			ex.printStackTrace();
		}
		return retVal;
	}
	
	static Long getWorkgroupDeviceId(String name) {
		Long deviceId=null;
		try {
			// Any lookup error is swallowed, so null means either "not found" or "failed".
			deviceId=HostDBHandler.getWorkGroupHostId(name);			
		}catch(Exception e) {

		}
		return deviceId;
	}

	public static void updateInheritDevicesIfNotInteg(){

		// On the admin server getDeviceManagementInstance returns the DS variant, so the
		// conversion of inherited devices to local runs there only, and only when the product is
		// not integrated.
		if(ServerDetailsBean.getInstance().isAdminServer()){
			if(!com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(ProductsAndComponents.LOG360.getProductName())){
				Log360DeviceManagementUtil.getDeviceManagementInstance().convertAllInheritedDevicesToLocal(true);
			}
		}
	}


	/**
	 * Sends one device change as a params JSON to the integrated product's UPDATE_DEVICE_STATUS
	 * REST action and returns its STATUS flag. Any failure, including a missing STATUS, yields
	 * false.
	 */
	public static boolean updateDeviceStatusInLog360(int operation, String name, String dnsName, Long categoryId, String categoryName, String categoryType){
		boolean retVal=false;
		try{
			LOGGER.log(Level.INFO, "updateDeviceStatusInLog360::starts, device:"+name+" | categoryName:"+categoryName);
			JSONObject deviceDetails=new JSONObject();
			deviceDetails.put("OPERATION", operation);
			deviceDetails.put("DEVICE_NAME", name);
			deviceDetails.put("DNS_NAME", dnsName);			
			deviceDetails.put("CATEGORY_TYPE",categoryType);
			deviceDetails.put("CATEGORY_NAME",categoryName);
			deviceDetails.put("CATEGORY_ID",categoryId);
			deviceDetails.put("PRODUCT_NAME", com.calvodex.ads.fw.common.util.CommonUtil.getProductName());
			Properties props=new Properties();
			props.setProperty("params", deviceDetails.toString());
			Long log360ProductId=com.calvodex.ads.fw.util.CommonUtil.getProductId(ProductsAndComponents.LOG360.getProductName());
			RestAPI restAPI = new RestAPI();
			restAPI.execute(log360ProductId, "UPDATE_DEVICE_STATUS", props);			
			JSONObject respJson=restAPI.getResponseJSON();
			retVal=respJson.getBoolean("STATUS");
		}catch(Exception ex){
			ex.printStackTrace();

		}
		LOGGER.log(Level.INFO, "updateDeviceStatusInLog360::ends, retVal:"+retVal);
		return retVal;
	}



	public static void forceStartDbSync(){
		LOGGER.log(Level.INFO, "Resetting logs after ppm applied");
		// The sync log is reset on every call, before the integration check decides which path
		// runs.
		DBSyncLogHandler.resetLog();
		// When CommonUtil.isLog360Integrated() returns true, the startup flag is set and the
		// method returns without publishing anything.
		if(CommonUtil.isLog360Integrated()){
			LOGGER.log(Level.INFO, "Log360 is not integrated, so skipping the post ppm sync");
			CommonUtil.updateSysConfiguration("forcePublishDBSyncOnStartUp", "true", false);
			return;
		}
		// Otherwise, publishing and subscriber sync run on a high-priority pool thread, so the
		// caller returns at once. The flag is set only after both steps succeed; an exception is
		// printed and leaves it unset.
		CommonFixedThreadExecutor.getInstance().execute(new PriorityQueueFieldRunnable(Priority.HIGH) 
		{
			@Override
			public void run(){
				try{
					Long productId=com.calvodex.ads.fw.util.CommonUtil.getProductId(ProductsAndComponents.LOG360.getProductName());
					LOGGER.log(Level.INFO, "Publishing existing data");
					DBSyncModulesContainer.publishExistingData(productId, new String[]{});
					LOGGER.log(Level.INFO, "Syncing with Subscribers");
					DBSynchronizer.syncWithSubscribers();
					CommonUtil.updateSysConfiguration("forcePublishDBSyncOnStartUp", "true", false);
					LOGGER.log(Level.INFO,"Post ppm sync has been completed ");
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}	

		});
	}

}
