/*
 * Runs event-log-file discovery for one device, either on the caller's thread or on a shared pool
 * of five threads. startEvtFileDiscovery commits a starting status, then uses preDiscovery and
 * postDiscovery, which share a lock and a cache, so that a request for a device already marked as
 * in progress is dropped. The inner discovery creates a listener, runs discoverEvt under a timeout
 * read from the database, flushes the listener and then finalizes the status. discoverEvt tries
 * each registry API type in turn, and a failure code that the listener leaves in STATUS_HOLDER
 * overrides what the API returned.
 */
package com.calvodex.ela.server.windows.evtfile.discovery;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.Cache;
import com.calvodex.ela.server.common.registry.RegistryApiTypes;
import com.calvodex.ela.server.windows.evtfile.util.EvtFileDiscoveryUtil;
import com.calvodex.itsf.common.discovery.Discovery;
import com.calvodex.itsf.common.discovery.DiscoveryParameters;
import com.calvodex.itsf.common.discovery.DiscoveryStatusHolder;
import com.calvodex.itsf.common.executors.processor.extended.CommonTimerTask;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import org.json.JSONException;

public class EvtFileDiscoveryHandler {

  private static final Logger LOGGER = Logger.getLogger(EvtFileDiscoveryHandler.class.getName());
  /**
   * Device IDs currently marked as being discovered; this class reads and changes it only while
   * SYNC is held.
   */
  private static final Cache<Long, Boolean> IN_DISCOVERYPROCESS = new Cache<Long, Boolean>();
  private static final Lock SYNC = new ReentrantLock();
  
  private static final ExecutorService SERVICE = Executors.newFixedThreadPool(5);
  
  /**
   * Per-device failure code that EvtFileDiscoveryListener stores when collecting file names fails;
   * discoverEvt reads it, removes it and uses it as the result.
   */
  protected static final Cache<Long, Integer> STATUS_HOLDER = new Cache<Long, Integer>();
  public static final String HKLM = "HKEY_LOCAL_MACHINE";
 
  public static void startEvtFileDiscovery(Long deviceID, boolean isThread)
      throws Exception {


    DiscoveryParameters parameters = new DiscoveryParameters();
    parameters.setDeviceID(deviceID);
    parameters.setDiscoveryType(3);
    parameters
        .setDiscoveryUniqueOption(10);
    // The status holder must be initialised here, because getStatusHolder is used right after.
    parameters.initDiscoveryStatusHolder();
    DiscoveryStatusHolder holder = parameters.getStatusHolder();
    BaseStatusCode status = BaseStatusCode
        .getBaseStatusCode(7682);
    // The status code is a hexadecimal string, so it is parsed with radix 16; for example "1A" is
    // stored as 26.
    holder.setStatusCode(Long.parseLong(status.getStatusCode(), 16));
    holder.setStatusMessage(status.getDisplayTextKey());

    // The starting status is committed before the duplicate check, so it is recorded even when
    // this request then does no work.
    parameters.getStatusHolder().commitStatus();
    // False means another call already marked this device; the method then returns without running
    // discovery and without throwing.
    if (preDiscovery(deviceID)) {
      try {
        // With isThread the work is queued on SERVICE and this call does not wait for it;
        // otherwise discovery runs on the caller's thread and its exceptions propagate.
        if(isThread) {
          SERVICE.execute(new EvtFileDiscovery(deviceID, parameters));
        }
        else {
          new EvtFileDiscovery(deviceID, parameters).startDiscovery();
        }
      } finally {
        // The finally clears the device's mark even when inline discovery throws, so later
        // requests for the device are not refused.
        postDiscovery(deviceID);
      }
    }
  }


  /**
   * Checks and sets the mark as one step under SYNC, returning true and marking the device only if
   * it was not already marked.
   */
  private static boolean preDiscovery(
      Long deviceID) {
    SYNC.lock();
    try {
      if (IN_DISCOVERYPROCESS.containsKey(deviceID)) {
        return false;
      }
      IN_DISCOVERYPROCESS.put(deviceID, Boolean.TRUE);
      return true;
    } finally {
      SYNC.unlock();
    }
  }

  private static void postDiscovery(Long deviceID) {
    SYNC.lock();
    try {
      IN_DISCOVERYPROCESS.remove(deviceID);
    } finally {
      SYNC.unlock();
    }
  }
  
  private static class EvtFileDiscovery implements Discovery, Runnable {
    
    private final Long deviceID;

    /**
     * Rows the listener buffers before each database write.
     */
    private static final int DOMAXSIZE = 100; 

    private BaseStatusCode status;
    
    private DiscoveryParameters parameters = null;
    

    private EvtFileDiscovery(Long deviceID,
        DiscoveryParameters parameters) {
      this.deviceID = deviceID;
      this.parameters = parameters;
      
    }

    /**
     * The listener is flushed after discovery so that any rows below the batch size are written
     * before the final status is set.
     */
    public void startDiscovery() throws Exception {
      DiscoveryStatusHolder holder = parameters.getStatusHolder();
      EvtFileDiscoveryListener listner=EvtFileDiscoveryListener.init(DOMAXSIZE,deviceID);
      status=callExecutorFutureDetails(deviceID,listner);
      listner.flush();
      holder.setStatusCode(Long.parseLong(status.getStatusCode(), 16));
      holder.setStatusMessage(status.getDisplayTextKey());
      parameters.getStatusHolder().finalizeStatus();
    }

    @Override
    public void stopDiscovery() throws Exception {
    }

    public boolean isCompleted() {
      return false;
    }

    /**
     * Exceptions are only logged here because Runnable.run cannot throw checked exceptions.
     */
    @Override
    public void run() {
      try {
        this.startDiscovery();
      } catch (Exception e) {
        LOGGER.info("Exception in Event Files Discovery "+e);
      }
    }
    /**
     * Runs discoverEvt through CommonTimerTask with the configured timeout; a timeout becomes
     * status 9733 and any other exception becomes 9731, so callers get a status instead of an
     * exception in these cases.
     */
    private BaseStatusCode callExecutorFutureDetails(long deviceId, EvtFileDiscoveryListener listener)
        throws DataAccessException, JSONException {
      try {
        return (BaseStatusCode) CommonTimerTask
            .execute(new Callable<BaseStatusCode>() {
              @Override
              public BaseStatusCode call() {
                return discoverEvt(deviceId, listener);
              }
            }, EvtFileDiscoveryUtil.getDiscoveryTimeOut());
      } catch (TimeoutException e) {
        LOGGER.info("Exception occurred while discovering :"+e);
        return BaseStatusCode.getBaseStatusCode(9733);
      } catch (Exception e) {
        LOGGER.info("Exception occurred while discovering :"+e);
        return BaseStatusCode.getBaseStatusCode(9731);
      }
    }
  }
  /**
   * Tries each RegistryApiTypes value in declaration order and stops at the first that returns 0.
   * A code that the listener stored during an attempt replaces the result, is removed and ends the
   * loop. An exception keeps the last value: if getDeviceBasicDetails throws, 1 is returned, and
   * if the first API returns 5 and the second throws, 5 is returned.
   */
  public static BaseStatusCode discoverEvt(long deviceId,EvtFileDiscoveryListener listener) {
    int error = 1;  /* Nonzero until a registry API reports success */
    try {
      Map<String, String> cred = DeviceUtil.getDeviceBasicDetails(deviceId);
      for (RegistryApiTypes registryApiType : RegistryApiTypes.values()) {
         // Each API is handed the device credentials, the EventLog services key under HKLM, and
         // the listener that receives the found files.
         error = RegistryApiTypes.getInstance(registryApiType).discoverEvtFile(cred, HKLM,"SYSTEM\\CurrentControlSet\\Services\\EventLog\\",listener);
         if (STATUS_HOLDER.containsKey(deviceId)) {
           error = STATUS_HOLDER.get(deviceId);
           STATUS_HOLDER.remove(deviceId);
           break;
         }
         if (error == 0) {
           break;
         }
      }
      }catch(Exception e) {
        LOGGER.info("Exception occured while iterating between methods"+e);
      }
    return BaseStatusCode.getBaseStatusCode(error);
  }
}
