/*
 * Builds a MapDB file holding a hash set of each row's SERVICE_NAME and each non-empty SERVICE_IP
 * from the given table, and names the file after the table and version. It then stamps that
 * version on every configured web gateway and triggers a sync of all servers. When
 * ZcpUtils.isZcp() is true, the file is written in a per-thread subdirectory, copied through the
 * file store and removed locally. Static helpers prune MapDB files in the file store, keeping the
 * one whose version matches DspWgVersion. Failures are logged and swallowed, so callers get no
 * signal.
 */
package com.calvodex.dsp.casb.component.mapdb;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterFileStoreBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.FileStoreManager;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;

public class MapDBGenerator {
    protected static final Logger LOGGER = Logger.getLogger("CPLogger");
    String tableName;
    /**
     * Used as given in the file name and parsed with Long.parseLong for the gateway update, so it
     * must be a decimal long; otherwise the exception ends the run after the file is closed but
     * before any gateway, copy or sync step.
     */
    String version = null;

    public MapDBGenerator (String tableName, String version) {
        this.tableName = tableName;
        this.version = version;
    }

    public void doTask () {
        try {
            LOGGER.info("Casb - MapDBGenerator Run Start - " + tableName + " - " + version);

            String fileName = null;
            if (ZcpUtils.isZcp()) {
                // Each thread gets its own subdirectory named by its thread ID, which the delete
                // calls near the end remove; the result of mkdir is ignored.
                fileName = CasbPath.appServicesMapDb + Thread.currentThread().getId() + File.separator;
                new File(fileName).mkdir();
            } else {
                fileName = CasbPath.appServicesMapDb;
            }
            // For table CASBBannedServices and version 1700 the name ends in
            // CASBBannedServices_1700.mapdb, the same pattern deleteFile compares against when
            // pruning.
            fileName += tableName + "_" + version + ".mapdb";

            // make() creates the file or opens an existing one, and the named set is likewise
            // created or reopened, so a rerun with the same version adds to the entries already
            // there.
            DB fileDB = DBMaker.fileDB(fileName).make();
            HTreeMap.KeySet<String> domainsSet = (HTreeMap.KeySet) fileDB.hashSet("domainsSet").createOrOpen();

            Row row;
            String serviceIP;
            DataObject fsObj;
            Iterator rowIterator;
            Boolean isFinished = false;
            // Ranges start at 1 here, so pages cover rows 1-100, 101-200 and so on; start advances
            // by a literal 100, which keeps it in step only while pageSize is 100.
            int pageSize = 100, start = 1;

            while (!isFinished) {
                SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
                sq.addSelectColumn(Column.getColumn(null, "*"));
                sq.setRange(new Range(start, pageSize));
                fsObj = DBUtils.getPersistence().get(sq);

                rowIterator = fsObj.getRows(tableName);
                while (rowIterator.hasNext()) {
                    row = (Row) rowIterator.next();
                    domainsSet.add((String) row.get("SERVICE_NAME"));
                    serviceIP = (String) row.get("SERVICE_IP");
                    // Missing or empty IPs are skipped, while names are added without a check.
                    if (serviceIP != null && !serviceIP.isEmpty()) {
                        domainsSet.add(serviceIP);
                    }
                }

                // Committing after each page makes every batch durable before the next query runs.
                fileDB.commit();
                // The loop ends only once a page comes back empty, so there is always one final
                // empty query, even for an empty table.
                isFinished = fsObj.isEmpty();
                start += 100;
            }

            // Closing here, before the gateway update and the copy, means the file is complete
            // when gateways are given the new version.
            fileDB.close();

            List<WebGateway> serverList = WebGatewayManager.getConfiguredServersList();
            for (int serverIndex = 0; serverIndex < serverList.size(); serverIndex++) {
                // Only CASBAuthorizedServices maps to AA_UPDATE_TIME; any other table name updates
                // AB_UPDATE_TIME.
                String[] columnKeys = {tableName.equals("CASBAuthorizedServices") ?
                                        "AA_UPDATE_TIME" :
                                        "AB_UPDATE_TIME"};
                Object[] columnValues = {Long.parseLong(version)};
                serverList.get(serverIndex).updateGatewayServer("DspWgVersion", columnKeys, columnValues);
            }

            if (ZcpUtils.isZcp()) {
                AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
                // Copies the local file into the file store under the same path, which must happen
                // before the local deletes that follow.
                fileStore.copyFile(fileName, fileName);

                // Deletes the file first, then the thread's directory.
                AdapterFileStoreBase.deleteFileInLocal(fileName, CasbPath.appServicesMapDb + Thread.currentThread().getId());
                AdapterFileStoreBase.deleteFileInLocal(CasbPath.appServicesMapDb + Thread.currentThread().getId(),
                        CasbPath.appServicesMapDb);
            }

            WebGatewayManager.doSyncForAllServers();

            LOGGER.info("Casb - MapDBGenerator Run End - " + tableName + " - " + version);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
    }

    /**
     * Lists file-store entries in the MapDB directory for the prefix and deletes every one whose
     * name differs, ignoring case, from prefix_name.mapdb; an exception stops the loop and is
     * logged.
     */
    private static void deleteFile (String prefix, String name) {
        try {
            AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
            ArrayList<String> files = fileStore.getFiles(CasbPath.appServicesMapDb, prefix);
            for (String file : files) {
                if (!file.equalsIgnoreCase(prefix + "_" + name + ".mapdb")) {
                    LOGGER.info("Casb - deleteOldMapDBFiles :: file :: " + file);
                    fileStore.deleteFile(CasbPath.appServicesMapDb + file, CasbPath.appServicesMapDb);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
    }

    public static void deleteOldAuthorizedMapDBFiles () {
        try {
            LOGGER.info("Casb - deleteOldAuthorizedMapDBFiles - Start");

            // Reads the version recorded in DspWgVersion for authorized services; if no row
            // matches, nothing is deleted.
            Criteria critCert = new Criteria(Column.getColumn("DspWgVersion", "AA_UPDATE_TIME"), 0, 1);
            DataObject dObjCert = DBUtils.getPersistence().get("DspWgVersion", critCert);
            if (!dObjCert.isEmpty()) {
                Row versionRow = dObjCert.getFirstRow("DspWgVersion");
                String aaUpdateTime = versionRow.get("AA_UPDATE_TIME").toString();
                LOGGER.info("Casb - deleteOldAuthorizedMapDBFiles :: aaUpdateTime " + aaUpdateTime);
                deleteFile("CASBAuthorizedServices", aaUpdateTime);
            }

            LOGGER.info("Casb - deleteOldAuthorizedMapDBFiles - End");
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
    }

    public static void deleteOldBannedMapDBFiles () {
        try {
            LOGGER.info("Casb - deleteOldBannedMapDBFiles - Start");

            // Same as the authorized cleanup, but for banned services and AB_UPDATE_TIME.
            Criteria critCert = new Criteria(Column.getColumn("DspWgVersion", "AB_UPDATE_TIME"), 0, 1);
            DataObject dObjCert = DBUtils.getPersistence().get("DspWgVersion", critCert);
            if (!dObjCert.isEmpty()) {
                Row versionRow = dObjCert.getFirstRow("DspWgVersion");
                String abUpdateTime = versionRow.get("AB_UPDATE_TIME").toString();
                LOGGER.info("Casb - deleteOldBannedMapDBFiles :: abUpdateTime " + abUpdateTime);
                deleteFile("CASBBannedServices", abUpdateTime);
            }

            LOGGER.info("Casb - deleteOldBannedMapDBFiles - End");
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
    }

    /**
     * Runs the cleanup for both table prefixes with an empty version string.
     */
    public static void deleteAllMapDBFiles () {
        deleteFile("CASBAuthorizedServices", "");
        deleteFile("CASBBannedServices", "");
    }
}
