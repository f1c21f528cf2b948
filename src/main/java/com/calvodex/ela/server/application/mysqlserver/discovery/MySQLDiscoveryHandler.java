/*
 * Coordinates MySQL discovery runs across identities: one Unix run, and on a Windows server one
 * run per configured domain and workgroup plus one for manually configured hosts. Each started run
 * is recorded in a shared map keyed by identity name. A single lock guards that map, and the
 * singleton itself is the completion callback, so callBack can remove finished entries. The
 * MySQL_Discovery value in SystemConfigurations holds the overall state: the callback writes 0
 * once the map empties, cancelling everything writes 2, and 3 is written by a single cancel that
 * empties the map, by the shutdown hook, and in place of a stored 1 at first use.
 * getMySQLDiscoveryStatus reads that value back as a status code.
 */
package com.calvodex.ela.server.application.mysqlserver.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.discovery.DiscoveryHandler;
import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.callback.CommonCallBack;
import com.calvodex.itsf.common.discovery.Discovery;
import com.calvodex.itsf.common.discovery.DiscoveryParameters;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.common.Strings;

/**
 * Handler for MySQl discovery.
 * keeps track of all the discovery instance and finally resets all the data structures
 *
 */
public class MySQLDiscoveryHandler implements CommonCallBack {
    /**
     * Runs that have started and have not yet reported back or been cancelled, keyed by identity
     * name; a second start for a key already present is refused.
     */
    private static final Map<String, Discovery> INPROGRESS_MAP = new HashMap<>();
    /**
     * Serializes the duplicate check, callback removal and both cancellation paths over
     * INPROGRESS_MAP.
     */
    private static final Lock ACCESS_LOCK = new ReentrantLock();
    private static final Logger LOGGER = Logger.getLogger(MySQLDiscoveryHandler.class.getName());
    private static MySQLDiscoveryHandler instance = null;

    static {
        // Registered once, when the class loads; on JVM exit it writes 3 (idle), so the stored
        // status does not keep the value of a run cut off by shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.log(Level.INFO, "Shutdown hook received from JVM. Setting discovery status to IDLE(3)");
            ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "MySQL_Discovery", 3, true);
        }));
    }

    /**
     * Lazily creates the shared handler; on first creation a stored status of 1 is rewritten to 3.
     * A null status skips the rewrite, and a non-numeric one is printed while creation still goes
     * ahead.
     */
    public static MySQLDiscoveryHandler getInstatnce() {
        if (instance == null) {
            try {
                String status = (String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "MySQL_Discovery");
                if (status != null && Integer.parseInt(status) == 1) {
                    ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "MySQL_Discovery", 3, true);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            instance = new MySQLDiscoveryHandler();
        }
        return instance;
    }

    /**
     * Starts the Unix run first, then on Windows reads every row of ADSDomainConfiguration and
     * ELAWorkgroupConfiguration and starts one run per name. Each table query sits in its own try,
     * so a failing domain query still lets the workgroup runs and the manual run start.
     */
    public void startMySQLDiscovery() {

        //Linux machines
        startMySQLDiscovery(13, "Unix");
        if (ServerDetailsBean.getInstance().isWindows()) {
              //windows
            try {
                SelectQuery domainQuery = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
                domainQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject dataObject = PersistenceDBUtil.getPersistence().get(domainQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator domains = dataObject.getRows("ADSDomainConfiguration");
                    while(domains.hasNext())
                    {
                        Row domain = (Row) domains.next();
                        String domainName = (String) domain.get("DOMAIN_NAME");
                        // A null or empty domain name is rejected by the overload's guard rather
                        // than here.
                        startMySQLDiscovery(1, domainName);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Problem while querying domain info");
            }
            try {
                SelectQuery wgQuery = new SelectQueryImpl(Table.getTable("ELAWorkgroupConfiguration"));
                wgQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject dataObject = PersistenceDBUtil.getPersistence().get(wgQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator workgroups = dataObject.getRows("ELAWorkgroupConfiguration");
                    while(workgroups.hasNext())
                    {
                        Row wg = (Row) workgroups.next();
                        String wgName = (String) wg.get("WORKGROUP_NAME");
                        startMySQLDiscovery(2, wgName);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Problem while querying wg info");
            }
            // Runs on Windows even when both tables were empty or failed to load.
            startMySQLDiscovery(14, "WIN_MANUALLY_CONFIGURED");
        }
    }
    
    /**
     * Validates the identity, refuses duplicates, then builds DiscoveryParameters with the
     * identity stored under IDENTITY in the callback arguments, so callBack can find the map entry
     * to remove. In the guard, && binds tighter than ||: on Linux types 1 and 2 are rejected, an
     * empty identity is rejected on every platform, and type 13 with "Unix" passes everywhere.
     */
    public void startMySQLDiscovery(int discoveryType, String identityName) {
        //domain (1) and workgroup (2) discovery apply only on a Windows server
        if (!ServerDetailsBean.getInstance().isWindows() && (discoveryType == 1 || discoveryType == 2) || Strings.isNullOrEmpty(identityName)) {
            LOGGER.log(Level.FINE, "Invalid identity");
            return;
        }
        // Only the presence check is locked; an identity already in the map returns without
        // starting anything.
        ACCESS_LOCK.lock();
        try {
            if (INPROGRESS_MAP.containsKey(identityName)) {
                LOGGER.log(Level.INFO, "MySQL Discovery for {0} is already in progress", identityName);
                return;
            }
        } finally {
            ACCESS_LOCK.unlock();
        }
        DiscoveryParameters parameters = new DiscoveryParameters();
        CallBackArguments args = new CallBackArguments();
        args.put("IDENTITY", identityName);
        // Every run reports to the one handler singleton, so all runs share one map and one status
        // value.
        parameters.setCallBackInstance(MySQLDiscoveryHandler.getInstatnce());
        parameters.setCallBackArgs(args);
        parameters.setDiscoveryType(discoveryType);
        // Only domain and workgroup runs get a name set on the parameters; for types such as 13
        // and 14 the identity travels only in the callback arguments.
        if (discoveryType == 1) {
            parameters.setDomainName(identityName);
        } else if (discoveryType == 2) {
            parameters.setWorkGroupName(identityName);
        }
        Discovery instance;
        try {
            // The map entry is added only when the start returns without throwing. After a failure
            // nothing is recorded, so that identity can be started again and does not hold back
            // the completed status.
            instance = DiscoveryHandler.startMySQLDiscovery(true, parameters);
            INPROGRESS_MAP.put(identityName, instance);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to start MySQLDiscovery for {0}", identityName);
        }
        return;
    }

    /**
     * Removes the reporting run by its IDENTITY argument and writes 0 when no runs remain. An
     * identity that is not in the map is removed as a no-op, yet an empty map still triggers the
     * write.
     */
    @Override
    public void callBack(CallBackArguments args) {
        ACCESS_LOCK.lock();
        try {
            INPROGRESS_MAP.remove(args.get("IDENTITY"));
            if (INPROGRESS_MAP.isEmpty()) {
                // all discoveries finished: status completed (0)
                ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "MySQL_Discovery", 0, true);
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Problem while process callback for identitiy {0}", args.get("IDENTITY"));
        } finally {
            ACCESS_LOCK.unlock();
        }
    }

    /**
     * cancel any discovery individually
     *
     * @param identity
     */
    public void cancelDiscovery(String identity) {
        // Null or empty identities are ignored entirely. Stopping and removal happen under the
        // lock, and if the map ends empty, even because the identity was never present, status 3
        // is written.
        if (!Strings.isNullOrEmpty(identity)) {
            ACCESS_LOCK.lock();
            try {
                Discovery discovery = INPROGRESS_MAP.remove(identity);
                if (discovery != null) {
                    discovery.stopDiscovery();
                }
                if (INPROGRESS_MAP.isEmpty()) {
                    // nothing left running: status idle (3)
                    ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "MySQL_Discovery", 3, true);
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception {0} while stopping MySQLDiscovery for identity {1}", new Object[]{e.getMessage(), identity});
            } finally {
                ACCESS_LOCK.unlock();
            }
        }
    }

    /**
     * cancel all the discovery available in INPROGRESS_MAP
     */
    public void cancelDiscovery() {
        // Stops each run and only logs a failure for any one of them. It then shuts down the
        // worker pool and drops the manager singleton, so the next use builds a fresh one. If
        // stopAndReInit throws, the catch skips both clearing the map and writing 2.
        ACCESS_LOCK.lock();
        try {
            INPROGRESS_MAP.forEach((identity, discovery) -> {
                try {
                    discovery.stopDiscovery();
                } catch (Exception e1) {
                    LOGGER.log(Level.FINE, "Unable to stop discovery of {0}", identity);
                }
            });
            MySQLDiscoveryManager.getInstance().stopAndReInit();
            INPROGRESS_MAP.clear();
            // status canceled (2)
            ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "MySQL_Discovery", 2, true);
        } catch(Exception e) {
            LOGGER.log(Level.FINE, "Exception while reinit");
        } finally {
            ACCESS_LOCK.unlock();
        }
    }

    /**
     * return Discovery status
     * @return
     */
    public BaseStatusCode getMySQLDiscoveryStatus() {
        // Stored values 0, 1 and 2 map to distinct status codes. Any other number, a missing value
        // or a non-numeric one yields 5136, the same code as the default case.
        try {
            Object mysqlDiscStatus = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "MySQL_Discovery");
            if(mysqlDiscStatus != null) {
                switch(Integer.parseInt(mysqlDiscStatus.toString())) {
                    case 0:
                        return BaseStatusCode.getBaseStatusCode(5124L);

                    case 1:
                        return BaseStatusCode.getBaseStatusCode(5137L);

                    case 2:
                        return BaseStatusCode.getBaseStatusCode(5129L);

                    default:
                        return BaseStatusCode.getBaseStatusCode(5136L);
                }
            }
        } catch(Exception e) {
            LOGGER.log(Level.FINE, "Problem in getting MySQL discovery status");
        }
        return BaseStatusCode.getBaseStatusCode(5136L);
    }
}
