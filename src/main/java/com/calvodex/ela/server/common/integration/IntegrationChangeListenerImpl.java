/*
 * Reacts to integration lifecycle events from the framework. Removal and update each clear the ES
 * node details table and may convert inherited devices to local ones. For parent products listed
 * in parentProductUsingES, removal and update also adjust the bundled or local Elasticsearch
 * setup. After an update, a parent product listed in MeApplicationIntegHandler is registered as an
 * application server through that class.
 */
package com.calvodex.ela.server.common.integration;

import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.integration.IntegrationChangeListener;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.dbsync.device.InheritedDeviceHandler;
import com.zoho.za.dae.elastic.Elasticsearch;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.clusterhandler.ESClusterTask;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegrationChangeListenerImpl implements IntegrationChangeListener
{
	  private static final Logger LOGGER  = Logger.getLogger( IntegrationChangeListenerImpl.class.getName());
	  /**
	   * Single-thread executor shared by all instances, so ES restart tasks queued by postUpdate
	   * run one at a time in submission order without blocking the caller.
	   */
	  private static ExecutorService  esaction = Executors.newSingleThreadExecutor();
	  private static List<String> parentProductUsingES = Arrays.asList("CalvoDex Log360");
	
  /**To remove the custom operations as per each product*/
  public boolean preRemove() 
  {
    // No pre-removal work is done here; the method always returns false.
    return false;
  }
  
  public void postRemove()
  {
	  InheritedDeviceHandler.convertInheritedDevicesToLocal(true);
	  // es.home is pointed at the server directory before the ES helpers below run.
	  System.setProperty("es.home",System.getProperty("server.dir"));
	  if(parentProductUsingES.contains(CommonUtil.getParentAppName()))
	  {
		  // A bundled setup is detached from the bundle and its variables reloaded. Otherwise only
		  // a non-admin server reloads its variables, and it restarts ES inline on Windows only.
		  // Restart failures are printed and do not stop the cleanup that follows.
		  if(DAEUtils.isBundled)
		  {
			  ESClusterUtil.removeFromBundle();
			  DAEUtils.reloadVariables();
		  }
		  else if(!ServerDetailsBean.getInstance().isAdminServer()) {
			  try {
				  DAEUtils.reloadVariables();
				  if(System.getProperty("os.name").contains("Windows")) {
					  Elasticsearch.restartES();
				  }
			  }
		      catch (Exception e) {
		    	  e.printStackTrace();
			  }
		  }
		   DAEUtils.removeSharePermissions("snapshotShare");
	  }
	  // Runs for every parent product, not only those using ES.
	  truncateESNodesDetailsTable();
  }
  
  /**To update the custom operations as per each product*/
  public boolean preUpdate()
  {
	  truncateESNodesDetailsTable();
	  String isConnectionChangeRequest = CommonUtil.getProductParamValue("NOTIFY_CONNECTION_CHANGE");
	  // inherited devices are kept only for connection change requests
	  if(!"true".equalsIgnoreCase(isConnectionChangeRequest)) {
		    InheritedDeviceHandler.convertInheritedDevicesToLocal(false);
	  }
   // Always returns true once the table has been cleared.
   return true;
  }

  /* (non-Javadoc)
  * @see com.calvodex.ads.fw.integration.IntegrationChangeListener#postUpdate()
  */
	@Override
	public void postUpdate() {
		String parentProductName =CommonUtil.getParentAppName();
		try {
			if (parentProductUsingES.contains(parentProductName)) {
				// Same conditions as the inline restart in postRemove, but here the restart is
				// handed to the executor instead.
				if(!ServerDetailsBean.getInstance().isAdminServer() && !DAEUtils.isBundled && System.getProperty("os.name").contains("Windows")) {
					try {
						esaction.execute(new ESClusterTask("RESTARTES"));
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached even when the ES branch above fails, because its exceptions are caught.
		if(MeApplicationIntegHandler.defaultAddOnIntegrationApps.contains(parentProductName)) {
			MeApplicationIntegHandler.addAsApplication(parentProductName);
		}
	}

	
	private void truncateESNodesDetailsTable() {
		DeleteQuery dq;
		try {
			// No criteria are added to the query. A failed delete is only logged, so callers carry
			// on regardless.
			dq = new DeleteQueryImpl(ESConstants.getEsnodeDetailsTable());
			DataAccess.delete(dq);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Failed to truncate ESNodesDetails table Post Remove ", e);
		}
		
	}
}
