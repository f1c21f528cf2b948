package com.calvodex.dsp.casb.zcp.impl.base;

import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.objects.GatewayTson;

import java.util.ArrayList;

public interface AdapterCpServerUtilsBase {

	/**
	 * The status is returned as a boxed Long, so callers should expect null.
	 */
	public Long getAdsStatusCodeFromFw(WebGateway managedServer);
	
	public void setStatusToDB(WebGateway managedServer) throws Exception;
	
	public String getTechnicianTimeZone();

	public String getTechnicianDateFormat();
	
	/**
	 * log is varargs: one call may write zero or more entries sharing logTime.
	 */
	public void updateWgServerLog(WebGateway managedServer, Long logTime, String... log) throws Exception;
	
	/**
	 * endTime is a primitive long and cannot be null, while interval and zoid can.
	 */
	public ArrayList<String> getMetaTableList(Long zoid, long endTime,
			Long interval, String tableType);
	
	public void createReportsTable(Long zoid) throws Exception;
	
	/**
	 * Notify FW when a gateway server is added / enabled
	 * 
	 * @param gatewayTson
	 * @param credId
	 *            --> Server credential Id
	 * @throws Exception
	 */
	public Boolean notifyGatewayServerAdditionToFW(GatewayTson gatewayTson,
			Long credId) throws Exception;

	/**
	 * Notify FW when a gateway server is enabled / disabled
	 * 
	 * @param managedServer
	 * @param isEnabled
	 * @throws Exception
	 */
	public Boolean notifyGatewayServerEnableOrDisableToFW(
			WebGateway managedServer, Long isEnabled) throws Exception;

	/**
	 * Notify FW when a gateway server is deleted / disabled
	 * 
	 * @param managedServer
	 * @param isDeleted
	 * @throws Exception
	 */
	public Boolean notifyGatewayServerDeletionToFW(WebGateway managedServer,
			Long isDeleted) throws Exception;
	
}
