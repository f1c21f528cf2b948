/*
 * Adds the product's startup sequence on top of CommonService. start runs the cold-start setup,
 * launches METrack, reports an earlier failed update, and then starts the product status listener,
 * the enabled reverse-proxy servers and the connection-settings notice, in that order.
 */
package com.calvodex.log360.server.service;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.metrack.METrackHandler;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.log360.client.admin.IntegrationSettingsAPI;
import com.calvodex.log360.server.admin.ServerHandler;
import com.me.tools.zcutil.METrack;

import java.net.UnknownHostException;
import java.util.logging.Level;

import org.json.JSONObject;

public class Log360Service extends CommonService {

  @Override
  public void create(DataObject dataObject) throws Exception {

  }

  @Override
  public void destroy() throws Exception {

  }

  @Override
  public void start() throws Exception {
    // Any exception ends the sequence at the step that threw it and is logged, not rethrown. Later
    // steps are skipped, but the service start itself does not fail.
    try {
      handleColdStart();
      activateMETrack();
      updatePPMFailure();
      JumpToHandler.initProductStatusListener();
      ReverseProxyHandler.startAllEnabledServers();
      ServerHandler.notifyConnectionSettings();
    } catch (Exception e) {
      this.logger.log(Level.SEVERE, " Exception while starting Log360Service :: ", e);
    }
  }

  @Override
  public void handleColdStart() throws UnknownHostException {
    // The shared cold-start setup runs first. Then, on a cold start only, a product looked up by
    // name that is both integrated and distributed is removed from the integration, with false
    // passed as the second argument.
    super.handleColdStart();
    if (PersistenceInitializer.isColdStart()) {
      Long elaProductId = CommonUtil.getProductId("CalvoDex EventLog Analyzer");
      if (CommonUtil.isProductIntegrated(elaProductId) && IntegrationSettingsAPI.isServerDistributed(elaProductId)) {
        this.logger.log(Level.INFO, "Cold start: removing integration of already installed distributed ELA");
        IntegrationSettingsAPI.removeProductFromIntegration(elaProductId, false);
      }
    }
  }


  /**
   * Schedules a METrack upload only when three things hold: the previous update failed, its
   * details carry BUILD_NO, and logs for that build number have not been uploaded yet.
   */
  public void updatePPMFailure() {
    // Sending data to METRACK if PPM failed
    String productName = CommonUtil.getProductName();
    if (RoboUpdateUtil.isPreviousUpgradeFailed(productName)) {
      JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName);
      // To avoid sending duplicate log file information
      if (failedDetails.has("BUILD_NO")) {
        if (!BonitasUpload.isLogsUploaded(failedDetails.getLong("BUILD_NO"))) {
          METrack.ZCScheduler(METrackHandler.getProxySettings());
        }
      }
    }
  }
}
