/*
 * Describes a collector server paired with a NetApp file server. It is built either from a JSON
 * request or from a DspNetappCollectorDetails row. The policy and engine names are derived from
 * the collector id. The domain id and name are looked up through FileServerManager on each call.
 * setStatus(Exception) maps known connection and authentication failures to message keys and
 * passes the result to setStatus(String), which writes the STATUS column for this collector and
 * NetApp pair only when the value changes.
 */
package com.calvodex.dsp.fileaudit.objects.netapp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.framework.utils.CommonUtil;

import org.json.JSONObject;

public class NetappCollector {

	
	private Long collectorId;
	private Long netappID;
	private String serverName;	
	private String ip;
	private Integer port;
	private String status;
	
	/**
	 * Requires a collectorServer object with OBJECT_NAME, plus collectorIP and collectorPort;
	 * org.json throws a JSONException if any is missing. netapp_id and collectorServerID are
	 * optional and stay null, and status always starts null here.
	 */
	public NetappCollector(JSONObject jsonData)
	{
		JSONObject serverObj = jsonData.getJSONObject("collectorServer");
		this.serverName = serverObj.getString("OBJECT_NAME");
		this.ip = jsonData.getString("collectorIP");
		this.port = jsonData.getInt("collectorPort");
		
		if(jsonData.has("netapp_id")){
			this.netappID = jsonData.getLong("netapp_id");
		}
		
		if(jsonData.has("collectorServerID")){
			this.collectorId = jsonData.getLong("collectorServerID");
		}
	}
	
	/**
	 * Reads the stored status too, so setStatus(String) compares against the persisted value.
	 */
	public NetappCollector(Row collectorRow){
		this.collectorId = collectorRow.getLong("COLLECTOR_FILE_SERVER_ID");
		this.netappID = collectorRow.getLong("NETAPP_FILE_SERVER_ID");
		this.serverName = collectorRow.getString("COLLECTOR_SERVER_NAME");
		this.port = collectorRow.getInt("COLLECTOR_PORT");
		this.ip = collectorRow.getString("COLLECTOR_IP");
		this.status = collectorRow.getString("STATUS");
	}

	public Long getCollectorServerId(){
		return this.collectorId;
	}

	public Long getNetappServerId(){
		return this.netappID;
	}
	
	public String getServerName() {
		return serverName;
	}

	public String getIp() {
		return ip;
	}

	public Integer getPort() {
		return port;
	}

	public String getStatus() {
		return this.status;
	}
	
	public JSONObject getCollectorSyncDetail(){
		JSONObject collectorDetail= new JSONObject();	
		collectorDetail.put("collectorServerId", this.getCollectorServerId());
		collectorDetail.put("collectorIp", this.getIp());
		collectorDetail.put("collectorPort", this.getPort());
		collectorDetail.put("policyName", this.getPolicyName());
		return collectorDetail;
	}
	
	/**
	 * Needs collectorId to be set. For example, id 42 gives dsp_audit_policy_42, and getEngineName
	 * gives dsp_audit_policy_engine_42.
	 */
	public String getPolicyName(){
		return "dsp_audit_policy_" + this.collectorId.toString();
	}
	
	public String getEngineName(){
		return "dsp_audit_policy_engine_" + this.collectorId.toString();
	}
	
	public Long getDomainId() throws Exception{
		// Fetches the audit computer again on every call, and getDomainName does the same.
		return FileServerManager.getInstance().getAuditComputerObject(this.getCollectorServerId()).getDomainID();
	}
	public String getDomainName() throws Exception{
		return FileServerManager.getInstance().getAuditComputerObject(this.getCollectorServerId()).getDomainName();
	}
	
	public void updateCollectorPort(int port) throws Exception{
		// Changes only this object; the stored port is not updated.
		this.port = port;
	}
	
	public void setStatus(Exception ex) throws Exception{
		String message = ex.getMessage();
		// The refused-connection test is case-sensitive, while the 401/403 tests are not. For
		// example, "Server returned HTTP response code: 403" becomes authentication_failed, and
		// any other message becomes null.
		if(message.contains("Connection refused: connect")){
			message = "dsp.fileaudit.netapp.connection_refused_error";
		}
		else if(message.toLowerCase().contains("response code: 401") || message.toLowerCase().contains("response code: 403")){
			message = "dsp.fileaudit.netapp.authentication_failed";
		}
		else{
			message = null;
		}
		
		this.setStatus(message);
		
	}
	public void setStatus(String message) throws Exception{
		// A null status counts as awaiting a response. So setting the awaiting key on a fresh
		// object writes nothing, while setting null on it does write.
		String temp = this.status==null?"dsp.fileaudit.netapp.awaiting_netapp_server_response":this.status;
		if(!temp.equals(message)){
			// Pins the update to the single row for this collector and NetApp server pair.
			Criteria criteria = new Criteria(Column.getColumn("DspNetappCollectorDetails", "COLLECTOR_FILE_SERVER_ID"), this.getCollectorServerId(), 0);
			criteria = criteria.and(Column.getColumn("DspNetappCollectorDetails", "NETAPP_FILE_SERVER_ID"), this.getNetappServerId(), 0);
			UpdateQuery updateQuery = new UpdateQueryImpl("DspNetappCollectorDetails");
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("STATUS", message);
			CommonUtil.getPersistence().update(updateQuery);
			// The cached status changes only after the database update returns. If the update
			// throws, the old value is kept and the next call tries again.
			this.status=message;
		}
	}
}
