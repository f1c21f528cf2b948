/*
 * Keeps an in-memory map from each MySQL server id to whether its last log collection succeeded.
 * The first getInstance call loads every MySQLServers row into the map, treating
 * LAST_COLLECTION_STATUS 1 as true. Later calls only return the cached instance. Callers then
 * read, set or remove entries by server id.
 */
package com.calvodex.ela.server.application.mysqlserver;

import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MysqlApplicationStatusHolder {
    /**
     * Static and concurrent, so every caller shares this one map, and updates from separate
     * threads do not need the getInstance lock.
     */
    protected static Map<Long,Boolean> applicationStatus = new ConcurrentHashMap<>();

    protected static MysqlApplicationStatusHolder instance = null;

    /**
     * If loading throws, the stack trace is printed and null is returned, so a later call tries
     * the load again.
     */
    public static synchronized MysqlApplicationStatusHolder getInstance(){
        if(instance == null) {
            try {
                DataObject dataObject = PersistenceDBUtil.getPersistence().get("MySQLServers", (Criteria) null);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator mysqlServers = dataObject.getRows("MySQLServers");
                    while (mysqlServers.hasNext()) {
                        Row mysqlServer = (Row) mysqlServers.next();
                        // This looks up the matching MySQLServers row in the same data object, and
                        // LAST_COLLECTION_STATUS is read from it.
                        Row configuredLogCollection = dataObject.getRow("MySQLServers", mysqlServer);
                        int status = (int) configuredLogCollection.get("LAST_COLLECTION_STATUS");
                        applicationStatus.put((Long) mysqlServer.get("SERVER_ID"),status == 1);
                    }
                }
                instance = new MysqlApplicationStatusHolder();
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        return instance;
    }

    public Boolean getApplicationStatus(Long serverId){
        // Unknown server ids read as false.
        return applicationStatus.getOrDefault(serverId, false);
    }

    /**
     * The same status is applied to each id given, and a call with no ids changes nothing.
     */
    public void setApplicationStatus(Boolean status, Long... serverId){
        for(Long server:serverId) {
            applicationStatus.put(server, status);
        }
    }

    public void deleteApplicationStatus(Long... serverId){
        for(Long server:serverId) {
            applicationStatus.remove(server);
        }
    }
}
