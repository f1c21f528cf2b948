/*
 * Holds static helpers for AS400 collection. Two methods stamp timing columns on the HostDetails
 * row of the host mapped from an instrument id. Two others write and read a per-instrument version
 * map kept in the shared cache under "AS400_VERSION_CACHE", and one loads a host's related tables
 * by DNS name. Every method catches its exceptions and prints or logs them instead of throwing.
 */
package com.calvodex.ela.server.logcollection.logcollector.jdk.ibm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.itsf.common.logcollection.dblog.utils.DBLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class IBMCollectorUtil {
    
    /**
     * The lite persistence serves the HostDetails reads and updates, while getIBMRelatedDBObj uses
     * the full persistence.
     */
    private static final Persistence PERSISTENCE = PersistenceDBUtil.getPersistenceLite();
    private static final Logger LOGGER = Logger.getLogger(IBMCollectorUtil.class.getName());

    public static void updateLastMsgTimeForAS400(long instrumentId, String value) {
        Column column = new Column("HostDetails","HOST_ID");
        // The instrument id is first mapped to a device id, and that device id is matched against
        // HostDetails.HOST_ID.
        Criteria criteria = new Criteria(column,DBLogUtil.getDeviceIdFromInstrumentId(instrumentId),0);
        DataObject dbo;
        try {
            dbo = PERSISTENCE.get("HostDetails",criteria);
            // The update runs only when the row exists, so an unknown device is skipped without
            // notice.
            if(!dbo.isEmpty()) {
                UpdateQueryImpl updateQuery = new UpdateQueryImpl("HostDetails");
                updateQuery.setCriteria(criteria);
                // The value is written exactly as passed in, without parsing.
                updateQuery.setUpdateColumn("LAST_MSG_TIME",value);
                PERSISTENCE.update(updateQuery);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveVersion(Long instId, Double version){
        // The map may not be in the cache yet; a new one is created but is stored back only when
        // an entry is added.
        HashMap<Long, Double> ibmAS400VersionCache = (HashMap<Long, Double>) CacheHandler.get("AS400_VERSION_CACHE");
        if (ibmAS400VersionCache == null) {
            ibmAS400VersionCache = new HashMap<>();
        }
        // The first version stored for an instrument is kept, and a null version is ignored. For
        // example, saveVersion(5L, 7.3) followed by saveVersion(5L, 7.4) leaves 7.3 in the cache.
        if (ibmAS400VersionCache.get(instId) == null && version !=null) {
            ibmAS400VersionCache.put(instId, version);
            CacheHandler.put("AS400_VERSION_CACHE",ibmAS400VersionCache);
        }
    }

    /**
     * Returns null when the cache, or the entry for this instrument, is absent, and also when any
     * exception such as a failed cast is caught.
     */
    public static Double getIbmAs400VersionFromCache(Long instrumentId){
        Double version = null;
        try {
            HashMap<Long, Double> ibmAS400VersionCache = (HashMap<Long, Double>)
                    CacheHandler.get("AS400_VERSION_CACHE");
            if (ibmAS400VersionCache != null) {
                version = ibmAS400VersionCache.get(instrumentId);
            }
        }catch (Exception exp){
            LOGGER.info("Exception occurred while fetchAS400Logs , exception details : "+exp.getMessage());
        }
        return version;
    }

    /**
     * Reads the six listed tables, filtered on Hosts.DNS_NAME equal to hostName, and returns null
     * when the query throws.
     */
    public static DataObject getIBMRelatedDBObj(String hostName) {
        DataObject hostDO = null;
        try{
            List<String> tableList = new ArrayList<>();
            tableList.add("Hosts");
            tableList.add("HostDetails");
            tableList.add("IBMDeviceConfigurations");
            tableList.add("ELAConfiguredLogFormats");
            tableList.add("ELAConfiguredLogCollection");
            tableList.add("DBLogStoreConfig");
            Criteria criteria = new Criteria(Column.getColumn("Hosts","DNS_NAME"), hostName, 0);
            hostDO = PersistenceDBUtil.getPersistence().get(tableList,criteria);
        }catch (Exception e){
            LOGGER.info("Exception occurred while as400 version auth failure , exception details : "+e.getMessage());
        }
        return hostDO;
    }

    public static void updateLastScanTimeForAS400(long instrumentId, Long monitoringInterval) {
        Column column = new Column("HostDetails","HOST_ID");
        Criteria criteria = new Criteria(column,DBLogUtil.getDeviceIdFromInstrumentId(instrumentId),0);
        DataObject dbo;
        try {
            dbo = PERSISTENCE.get("HostDetails",criteria);
            if(!dbo.isEmpty()) {
                UpdateQueryImpl updateQuery = new UpdateQueryImpl("HostDetails");
                updateQuery.setCriteria(criteria);
                // LAST_SCAN_TIME is stored as a long, and NEXT_SCAN_TIME as a string equal to now
                // plus the interval in minutes. With an interval of 15 that is now plus 900000 ms.
                // A null interval fails unboxing inside the try, so no update is made.
                updateQuery.setUpdateColumn("LAST_SCAN_TIME",System.currentTimeMillis());
                updateQuery.setUpdateColumn("NEXT_SCAN_TIME",String.valueOf(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(monitoringInterval)));
                PERSISTENCE.update(updateQuery);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
