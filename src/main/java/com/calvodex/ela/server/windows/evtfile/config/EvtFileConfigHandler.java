/*
 * Reconciles the event log source registry keys on a Windows device with a requested key list. It
 * compares the request with the currently configured files to find keys to add and keys to remove,
 * and never removes the predefined sources. It writes the changes under the EventLog services key
 * in HKLM by trying each registry API type in turn, all inside a timed task. When the result code
 * is 0 or 9732, it deletes the device's rows in ELAWindowsEvtFilesInfo and runs discovery again to
 * rebuild them.
 */
package com.calvodex.ela.server.windows.evtfile.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.registry.RegistryApiTypes;
import com.calvodex.ela.server.windows.evtfile.discovery.EvtFileDiscoveryHandler;
import com.calvodex.ela.server.windows.evtfile.discovery.EvtFileDiscoveryListener;
import com.calvodex.ela.server.windows.evtfile.util.EvtFileDiscoveryUtil;
import com.calvodex.itsf.common.executors.processor.extended.CommonTimerTask;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.constants.EvtFileConfigConstants;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class EvtFileConfigHandler {

    private static final Logger LOGGER = Logger.getLogger(EvtFileConfigHandler.class.getName());
    public static final String HKLM = "HKEY_LOCAL_MACHINE";

    public static BaseStatusCode configureRegistryKey(JSONObject reqJsonObject) throws BaseStatusCode, JSONException, DataAccessException {
        final long deviceId = reqJsonObject.getLong("DEVICE_ID");
        List<String> configuredFileList = EvtFileDiscoveryUtil.getConfiguredFileList(deviceId);
        List<String> keyList = JSONUtil.toList(reqJsonObject.getJSONArray("KEY_LIST"));
        ArrayList<String> addKeyList = new ArrayList<>(keyList);
        // Example: requested [A, B], configured [B, C, P] with P predefined: add [A], delete [C],
        // and P is kept.
        addKeyList.removeAll(configuredFileList);
        ArrayList<String> deleteKeyList = new ArrayList<>(configuredFileList);
        deleteKeyList.removeAll(keyList);
        deleteKeyList.removeAll(EvtFileConfigConstants.PREDEFINED_EVENTSOURCEFILES);
        // When neither list has entries, code 0 is returned without touching the registry or the
        // database.
        if (addKeyList.size() > 0 || deleteKeyList.size() > 0) {
            return confgAndUpdateRegKeys(deviceId, addKeyList, deleteKeyList);
        }
        return BaseStatusCode.getBaseStatusCode(0);
    }

    public static BaseStatusCode confgAndUpdateRegKeys(long deviceId, List<String> addKeyList, List<String> deleteKeyList) {
        try {
            BaseStatusCode status = callExecutorFutureActions(deviceId, addKeyList, deleteKeyList);
            // Codes 0 and 9732 both refresh the stored file list, and any other code leaves the
            // table as it was.
            if (status.getOrgStatusCode() == 0 || status.getOrgStatusCode() == 9732) {
                updateDBPostAction(deviceId);
            }
            return status;
        } catch (DataAccessException | JSONException ex) {
            LOGGER.info("Exception while confgAndUpdateRegKeys" + ex.getMessage());
            return BaseStatusCode.getBaseStatusCode(7432);
        }
    }

    private static BaseStatusCode callExecutorFutureActions(long deviceId, List<String> addKeyList, List<String> deleteKeyList) throws DataAccessException, JSONException {
        Map<String, String> cred = DeviceUtil.getDeviceBasicDetails(deviceId);
        // The listener gathers the keys that failed per operation, in failaddkeylist and
        // faildelkeylist, which later narrow the retry lists.
        EvtFileDiscoveryListener listener = EvtFileDiscoveryListener.init(100, deviceId);
        try {

            // The callable runs with the discovery timeout; a TimeoutException maps to 9733 and
            // any other exception to 9731.
            return (BaseStatusCode) CommonTimerTask.execute(new Callable<BaseStatusCode>() {
                @Override
                public BaseStatusCode call() throws Exception {
                    int addret = 0;
                    int delret = 0;
                    boolean isadd = false, isdel = false;
                    try {
                        if (addKeyList.size() != 0) {
                            isadd = true;
                            int addstatus = 7432;
                            // API types are tried in declaration order, and the loop stops at the
                            // first one that returns 0.
                            for (RegistryApiTypes registryApiType : RegistryApiTypes.values()) {
                                addret = RegistryApiTypes.getInstance(registryApiType).addEvtKey(cred, HKLM, "SYSTEM\\CurrentControlSet\\Services\\EventLog\\", addKeyList, listener);

                                if (addret == 0) {
                                    break;
                                } else if (addret == 9732) {
                                    // The list, which is the caller's list, is replaced with only
                                    // the failed keys, so the next API type retries just those.
                                    addKeyList.clear();
                                    addKeyList.addAll(listener.failaddkeylist);
                                    addstatus = 9732;
                                } else {
                                    // Any other return becomes 7432, or 9732 if an earlier type
                                    // returned 9732, so a partial result is not lost when a later
                                    // type fails outright.
                                    addret = addstatus;
                                }
                            }
                        }
                        if (deleteKeyList.size() != 0) {
                            isdel = true;
                            int delstatus = 7432;
                            for (RegistryApiTypes registryApiType : RegistryApiTypes.values()) {
                                delret = RegistryApiTypes.getInstance(registryApiType).removeEvtKey(cred, HKLM, "SYSTEM\\CurrentControlSet\\Services\\EventLog\\", deleteKeyList, listener);
                                if (delret == 0) {
                                    break;
                                } else if (delret == 9732) {
                                    deleteKeyList.clear();
                                    deleteKeyList.addAll(listener.faildelkeylist);
                                    delstatus = 9732;
                                } else {
                                    delret = delstatus;
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Exceptions are only logged, and the result is then derived from whatever
                        // return values were reached.
                        LOGGER.info(e.getMessage());
                    }
                    // The outcome is 0 when each requested operation ended at 0, and 7432 when
                    // each ended at 7432; mixed outcomes, such as add 0 and delete 7432, give
                    // 9732.
                    if ((!isadd && delret == 0) || (!isdel && addret == 0) || (addret == 0 && delret == 0)) {
                        return BaseStatusCode.getBaseStatusCode(0);
                    } else if ((!isadd && delret == 7432) || (!isdel && addret == 7432) || addret == 7432 && delret == 7432) {
                        return BaseStatusCode.getBaseStatusCode(7432);
                    } else {
                        return BaseStatusCode.getBaseStatusCode(9732);
                    }
                }
            }, EvtFileDiscoveryUtil.getDiscoveryTimeOut());

        } catch (TimeoutException e) {
            LOGGER.info("Exception occurred while configuring :" + e);
            return BaseStatusCode.getBaseStatusCode(9733);
        } catch (Exception e) {
            LOGGER.info("Exception occurred while configuring :" + e);
            return BaseStatusCode.getBaseStatusCode(9731);
        }
    }

    /**
     * Runs discovery for the device under the same timeout, and any exception, including a
     * timeout, maps to 7432.
     */
    private static BaseStatusCode updateConfiguredEvtFiles(long deviceId, EvtFileDiscoveryListener listener) throws DataAccessException, JSONException {
        try {
            return (BaseStatusCode) CommonTimerTask.execute(new Callable<BaseStatusCode>() {
                @Override
                public BaseStatusCode call() {
                    return EvtFileDiscoveryHandler.discoverEvt(deviceId, listener);
                }
            }, EvtFileDiscoveryUtil.getDiscoveryTimeOut());
        } catch (Exception e) {
            LOGGER.info("Exception while updating DB after configuration:" + e);
            return BaseStatusCode.getBaseStatusCode(7432);
        }
    }

    private static void updateDBPostAction(long deviceId) {
        try {
            // The device's rows are removed first, so discovery repopulates the table from scratch
            // rather than merging with stale entries.
            PersistenceDBUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ELAWindowsEvtFilesInfo", "DEVICE_ID"), deviceId, QueryConstants.EQUAL));
            // A fresh listener is used, and the status returned by discovery is ignored here.
            updateConfiguredEvtFiles(deviceId, EvtFileDiscoveryListener.init(100, deviceId));
        } catch (DataAccessException | JSONException e) {
            LOGGER.info("Exception occurred while DB update after configuration:" + e);
        }
    }
}
