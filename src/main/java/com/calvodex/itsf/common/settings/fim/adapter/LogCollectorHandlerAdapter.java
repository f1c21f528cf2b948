package com.calvodex.itsf.common.settings.fim.adapter;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;

import java.util.List;
import java.util.Map;

/**
 * The Interface LogCollectorHandlerAdapter.
 */
public interface LogCollectorHandlerAdapter {
	
	/**
	 * Install.
	 *
	 * @param collectorinfo the collectorinfo
	 * @throws Exception the exception
	 */
	public void install(Map<NetworkNodeInfo,HostCredential> collectorinfo) throws Exception;
	
	/**
	 * Install.
	 *
	 * @param collectorinfo the collectorinfo
	 * @param skipDependency the skip dependency
	 * @return the list
	 * @throws Exception the exception
	 */
	public List<LCDetails> install(Map<NetworkNodeInfo,HostCredential> collectorinfo, boolean skipDependency) throws Exception;
	
	/**
	 * Uninstall.
	 *
	 * @param collectorinfo the collectorinfo
	 * @throws Exception the exception
	 */
	public void uninstall(List<LCDetails> collectorinfo) throws Exception;
	
	/**
	 * Adds the associate.
	 *
	 * @param userID the user id
	 * @param resourceID the resource id
	 * @param platform the platform
	 * @return true, if successful
	 * @throws DataAccessException the data access exception
	 */
	public boolean addAssociate(Long userID, Long resourceID, LCPlatforms platform) throws DataAccessException;
}
