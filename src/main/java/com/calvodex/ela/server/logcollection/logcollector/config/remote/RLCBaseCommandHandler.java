/*
 * Base for platform-specific handlers that run install, uninstall, start, stop and status commands
 * against a remote collector host and report an LCStatus. Static helpers pick the concrete handler
 * from the collector's platform. Windows collectors get
 * RLCollectorTaskWindowsHandler.getInstance(), and every other platform gets a new
 * RLCollectorTaskSSHHandler per call. The collector tasks go through performCollectorOperation,
 * which maps a CollectorOperation to the matching abstract method on that handler.
 */
package com.calvodex.ela.server.logcollection.logcollector.config.remote;

import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;

import java.util.Properties;

public abstract class RLCBaseCommandHandler {

	
	public enum CollectorOperation
	{
		INSTALL, UNINSTALL, START, STOP, GET_STATUS
	}
	
	/**
	 * The handler is resolved again on every call, so a non-Windows collector gets a new SSH
	 * handler each time. The task classes pass null properties for start, stop and status. A null
	 * operation makes the switch throw NullPointerException, and no enum constant reaches the
	 * final null return.
	 */
	public static LCStatus performCollectorOperation(LCDetails lcDetails, Properties collectorProperties, CollectorOperation operation) throws Exception
	{
		switch (operation) 
		{
			case INSTALL:
				return RLCBaseCommandHandler.getInstance(lcDetails).installAgent(lcDetails, collectorProperties);
				
			case UNINSTALL:
				return RLCBaseCommandHandler.getInstance(lcDetails).unInstallAgent(lcDetails, collectorProperties);
				
			case START:
				return RLCBaseCommandHandler.getInstance(lcDetails).startAgent(lcDetails, collectorProperties);
			
			case STOP:
				return RLCBaseCommandHandler.getInstance(lcDetails).stopAgent(lcDetails, collectorProperties);
			
			case GET_STATUS:
				return RLCBaseCommandHandler.getInstance(lcDetails).getAgentStatus(lcDetails, collectorProperties);
		}
		return null;
	}
	
	public static void updateAgent(String protocol, String port, String dbType, LCDetails lcDetails) throws Exception
	{
		// Only the collector id, not the full details, reaches the platform handler.
		getInstance(lcDetails).updateAgent(protocol, port, dbType, lcDetails.getCollector_id());
	}

	public abstract void updateAgent(String protocol, String port, String dbType, Long collectorId) throws Exception;
	
	public abstract LCStatus installAgent(LCDetails lcDetails, Properties collectorProperties) throws Exception;
	
	public abstract LCStatus unInstallAgent(LCDetails lcDetails, Properties collectorProperties) throws Exception;

	public abstract LCStatus startAgent(LCDetails lcDetails, Properties collectorProperties) throws Exception;

	public abstract LCStatus stopAgent(LCDetails lcDetails, Properties collectorProperties) throws Exception;

	public abstract LCStatus getAgentStatus(LCDetails lcDetails, Properties collectorProperties) throws Exception;

	public abstract boolean checkAndUpdateCollectorCommunicationStatus(LCDetails lcDetails) throws Exception;
	
	public abstract void triggerUpdateRequest(Long collectorId) throws Exception;
	
	public static void triggerCollectorUpdateRequest(Long collectorId) throws Exception
	{
		// Only collectors whose type equals the remote native collector type are updated; for any
		// other type this call does nothing.
		LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(collectorId);
		if(lcDetails.getCollectorType().equals(LCCommonDataProvider.getRemoteNativeCollectorTypeID()))
		{
			LCPlatforms platforms = LCPlatforms.getPlatform(lcDetails.getPlatForm());
			RLCBaseCommandHandler.getInstance(platforms).triggerUpdateRequest(collectorId);
		}
	}
	
	public static RLCBaseCommandHandler getInstance(LCDetails lcDetails) {
		return getInstance(LCPlatforms.getPlatform(lcDetails.getPlatForm()));
	}

	/**
	 * Any platform other than WINDOWS goes to the SSH handler, and a null platform also compares
	 * unequal and goes there too.
	 */
	private static RLCBaseCommandHandler getInstance(LCPlatforms platform) {
		return getInstance(platform == LCPlatforms.WINDOWS);
	}

	private static RLCBaseCommandHandler getInstance(boolean isWindows) {
		if (isWindows) {
			return RLCollectorTaskWindowsHandler.getInstance();
		} else {
			return new RLCollectorTaskSSHHandler();
		}
	}

	
}
