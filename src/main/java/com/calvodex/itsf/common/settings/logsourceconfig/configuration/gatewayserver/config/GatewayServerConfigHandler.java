/*
 * Singleton handler for configuring gateway-server log sources, which are stored with the CASB
 * device category. Configuring replaces the request's device list with one entry named by
 * SourceName. It saves a HostDetails row next to the Hosts row and writes the new host ID into the
 * process response, where finalizeResponse picks it up. Because of this, includeConfigInfo must
 * run before finalizeResponse. Deleting removes the host's network node info and runs the gateway
 * post action only when that removal succeeds. There is no duplicate detection, no extra query
 * input and no modification handling.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.gatewayserver.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayServerConfigHandler extends BaseConfigHandler {

	private static final Logger LOGGER = Logger.getLogger(GatewayServerConfigHandler.class.getName());

	private static GatewayServerConfigHandler instance = null;

	private GatewayServerConfigHandler()
	{

	}

	public static GatewayServerConfigHandler getInstance()
	{
		if(instance == null)
			instance = new GatewayServerConfigHandler();

		return instance;
	}

	@Override
	public JSONArray customizeInputData(JSONObject processResponseInfo, JSONArray info, LogSourceInfo commonInfo) throws BaseStatusCode{
		try {
			LOGGER.log(Level.INFO,"Inside customizeinput");
			// Any incoming entries are discarded, so each request configures exactly one source.
			info = new JSONArray();
			commonInfo.setLogsourceGroup(DeviceGroupUtil.getCloudProtectionGroupID());
			JSONObject individualInfo = new JSONObject();
			// getString throws when SourceName is absent, and the catch turns that into a status
			// code.
			individualInfo.put("NAME",commonInfo.getRequestedInfo().getString("SourceName"));
			individualInfo.put("SITE_ID", -1);
			info.put(individualInfo);
			return info;
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE,"Error while adding CASB Account : ", e);
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}

	@Override
	public boolean includeConfigInfo(JSONObject processResponse, LogSourceInfo info) throws BaseStatusCode{
		info.getRequestedInfo();
		try{
			DataObject dataObject = info.getLogsourceConfigDO();
			Row newAccountDetailsRow = new Row("HostDetails");
			// HOST_ID comes from the Hosts row that is already in the configuration object, so the
			// new details row is linked to that host.
			newAccountDetailsRow.set("HOST_ID", dataObject.getFirstValue("Hosts", "HOST_ID"));
			newAccountDetailsRow.set("SLID", LCCommonDataProvider.getDefaultJDKCollectorID());
			newAccountDetailsRow.set("TYPE",DeviceCategory.CASB.getCategoryName());
			newAccountDetailsRow.set("IMAGE",DeviceCategory.CASB.getImage());
			newAccountDetailsRow.set("LOG_COLLECTION_STATUS", LogCollectionStatus.ENABLED.getStatus());
			dataObject.addRow(newAccountDetailsRow);
			// The object returned by the add replaces the one held in info, and the configured
			// device ID below is read from that stored result.
			info.setLogsourceConfigDO(DBHandler.getPersistenceObject().add(dataObject));
			info.setConfiguredDeviceID((Long)info.getLogsourceConfigDO().getFirstValue("Hosts","HOST_ID"));

			// finalizeResponse reads this hostId entry back. Without it, the response gets no host
			// detail.
			processResponse.put("hostId",dataObject.getFirstValue("Hosts","HOST_ID"));
			return true;
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while including config info : ",e);
			// Every failure in building or saving the row is reported with this one status code.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	@Override
	public void postConfigureAction (boolean status, LogSourceInfo info) throws BaseStatusCode {
		ImplProvider.getPostActionsImpl().configureGatewayServer(info);
	}
	@Override
	public void postDeleteAction(boolean status, JSONObject customInfo) throws BaseStatusCode
	{
		try {	
			// The value is converted to text and then to a long, so the number 301 or the string
			// "301" both become 301L.
			String hostId=customInfo.get("HOST_ID").toString();			
			// The post action runs only when the node info delete returns true. Every exception is
			// logged here and never passed to the delete flow.
			if(deleteGatewayServer(Long.parseLong(hostId))){
				ImplProvider.getPostActionsImpl().deleteGatewayServer(hostId);
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception:{0}", e);
		}
	}

	public void setStatus(Long hostId,Long status) throws DataAccessException {

		// Loads the host's HostDetails rows and sets STATUS on the first one. update then writes
		// only that change.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HostDetails"));
		sql.addSelectColumn(Column.getColumn("HostDetails", "*"));

		Criteria selectCriteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostId, 0);
		sql.setCriteria(selectCriteria);

		Persistence persistence = DBHandler.getPersistenceObject();
		DataObject dataObject = persistence.get(sql);
		Row row = dataObject.getRow("HostDetails");

		row.set("STATUS", status);
		dataObject.updateRow(row);

		persistence.update(dataObject);
		
	}
	public Boolean deleteGatewayServer(Long hostId){
		try {
			// The node's serial ID identifies the ELANetworkNodeInfo row to delete.
			Long nodeInfoId = NodeCacheHandler.getNetworkNodeInfo(new JSONObject().put("DEVICE_ID", hostId)).getSerialID();

			Persistence persistence = DBHandler.getPersistenceObject();
			Criteria deleteCriteria = new Criteria(new Column("ELANetworkNodeInfo", "NODE_INFO_ID"), nodeInfoId, 0);
			DeleteQuery deleteQuery = new DeleteQueryImpl("ELANetworkNodeInfo");
			deleteQuery.setCriteria(deleteCriteria);
			persistence.delete(deleteQuery);
			// Any exception during lookup or delete is logged and reported as false.
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in deleting GatewayServer from Device Hosts", e);
			return false;
		}
	}

	@Override
	public boolean isAlreadyConfigured(JSONObject processResponse, LogSourceInfo info) throws BaseStatusCode {
		// Always false, so a source with the same name is configured again instead of being
		// reported as a duplicate.
		return false;
	}

	@Override
	public void includeSelectQueryConfigurationInput(SelectQuery query, Long... identity) throws BaseStatusCode {

	}

	@Override
	public boolean updateModificationInfo(ResponseBuilder response, DataObject dobj, JSONObject requestInfo, DeviceCategory category) throws BaseStatusCode {
		return false;
	}

	@Override
	public boolean finalizeResponse(ResponseBuilder response, JSONObject processInfo) throws BaseStatusCode {
		try {
			// Wraps the host ID in a one-element array under hostDetail. If hostId is missing, the
			// exception is logged and the method still returns true.
			response.appendValue("hostDetail",  new JSONArray().put(processInfo.get("hostId")));

		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception in setting hostId : {0}", e);
		}
		return true;
	}
}
