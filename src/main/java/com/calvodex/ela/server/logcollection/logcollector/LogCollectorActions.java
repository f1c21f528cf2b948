package com.calvodex.ela.server.logcollection.logcollector;

import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;

import java.util.List;
import java.util.Map;

/**
 * Collector related operations
 */
public interface LogCollectorActions {
	
	/**
    * Install the Collector
    * @param configMap Mapping of the {@link NetworkNodeInfo} to {@link HostCredential}
    * @exception Exception generic Exception
    */
   void install(Map<NetworkNodeInfo, HostCredential> configMap) throws Exception;
   

   /**
    * Install the Collector
    * @param configMap Mapping of the {@link NetworkNodeInfo} to {@link HostCredential}
    * @param getResult whether the result of the installation is wanted
    * @return result of the install operation.
    * @exception Exception generic Exception
    */
   List<LCDetails> install(Map<NetworkNodeInfo, HostCredential> configMap, boolean getResult) throws Exception;

   /**
    * Try install the Collector again
    * @param collectors the collectors to install
    * @exception Exception generic Exception
    */
   void installTryAgain(List<LCDetails> collectors) throws Exception;
   
   
   /**
    * Force install the Collector
    * @param collectors the collectors to install
    * @exception Exception generic Exception
    */
   void forceInstall(List<LCDetails> collectors) throws Exception;
   
   /**
    * Like the methods above, each call acts on the whole given list and declares a generic
    * Exception, so callers must handle failure of the call as a whole.
    */
   void uninstall(List<LCDetails> collectorList) throws Exception;
   
   void upgrade(List<LCDetails> collectors) throws Exception;
   
   /**
    * Takes the same kind of collector list as upgrade and forceUpgrade.
    */
   void cancelUpgrade(List<LCDetails> collectors) throws Exception;

   void forceUpgrade(List<LCDetails> collectors) throws Exception;
   
   void stop(List<LCDetails> collectors) throws Exception;
   
   void start(List<LCDetails> collectors) throws Exception;
   
   void restart(List<LCDetails> collectors) throws Exception;
}
