/*
 * Caches, per file analysis server, the non-deleted shares recorded in DspShareGeneralDetails as a
 * map from local path to share location, and keeps one map from share location to share id across
 * all servers. The singleton fills both maps from the database on first use through initialize.
 * getLocalPathOfShares with refresh set first calls FileSystemAPI for that server's shares and
 * then rebuilds only that server's entry. Every path and location is stored with File.separator
 * appended, so lookups must pass keys in that same form.
 */
package com.calvodex.dsp.fileanalysis.objects.shares;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.fap.common.server.ntfs.FileSystemAPI;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Utility class that keeps the shares info of all file analysis servers in memory for easy access.
 */
public class FileAnalysisSharesUtil {

    /**
     * The volatile field and the second null check inside the synchronized block stop two threads
     * from each building an instance, and let readers see a fully constructed one.
     */
    private static volatile FileAnalysisSharesUtil instance = null;

    protected Logger logger = Logger.getLogger("FileAnalysisLogger");

    /**
     * Keyed by server name; each value maps a share's local path to its location, both ending in
     * File.separator.
     */
    private HashMap<String, HashMap<String, String>> serverSharePathAndLocation = new HashMap<>();

    /**
     * Keyed by share location alone, for every server at once, so two servers reporting the same
     * location keep only the share id stored last.
     */
    private HashMap<String, Long> shareLocationAndId = new HashMap<>();

    private Object lock = new Object();

    public static FileAnalysisSharesUtil getInstance() {
        if (instance == null) {
            synchronized (FileAnalysisSharesUtil.class) {
                if (instance == null) {
                    instance = new FileAnalysisSharesUtil();
                }
            }
        }
        return instance;
    }

    private FileAnalysisSharesUtil (){
        initialize();
    }


    /**
     * Runs once from the constructor; the per-server maps it builds are later read, or replaced
     * one server at a time, by getLocalPathOfShares.
     */
    public void initialize() {
        logger.info("Initializing file analysis shares map for all servers without refreshing from native");
        Long[] serverIds = FileAnalysisServerManager.getInstance().getServerIds();
        for(Long serverId : serverIds) {
            FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverId);
            HashMap<String, String> sharePathAndLocation = new HashMap<>();
            try {
                Criteria crit = new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), cObj.getServerName(), 0);
                Criteria sharesCriteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "IS_SHARE"), Boolean.TRUE, 0);
                Criteria isDeletedCriteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "IS_DELETED"), Boolean.FALSE, 0);
                DataObject dobj = CommonUtil.getPersistence().get("DspShareGeneralDetails", crit.and(sharesCriteria).and(isDeletedCriteria));
                Iterator<Row> sharesIter = dobj.getRows("DspShareGeneralDetails");
                while (sharesIter.hasNext()) {
                    Row shareRow = sharesIter.next();
                    try {
                        // With a backslash separator, LOCAL_PATH D:\Data and LOCATION Data become
                        // the key D:\Data\ and the value Data\; a null or non-numeric SHARE_ID
                        // fails on the next line and is logged, but the path entry put here stays.
                        sharePathAndLocation.put((String) shareRow.get("LOCAL_PATH") + File.separator, (String) shareRow.get("LOCATION") + File.separator);
                        shareLocationAndId.put((String) shareRow.get("LOCATION") + File.separator, Long.parseLong(shareRow.get("SHARE_ID").toString()));
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE, "Error while adding " + shareRow + " a share to map for server " + cObj.getServerName() + " : " + ex);
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error while getting shares for serverId  " + serverId + " : " + ex);
            }
            // Sits outside the try, so every server gets an entry even when its query fails; in
            // that case the map is empty.
            serverSharePathAndLocation.put(cObj.getServerName(), sharePathAndLocation);
        }
    }

    /**
     * Returns the shares that are already present for this server.
     * @return HashMap<String, String> -> ("key" - sharepath, "value" -> sharelocation)
     */
    public HashMap<String, String> getShareLocalPathAndLocation(String serverName) {
        // Returns null for a server name that has no entry, and hands back the cached map itself,
        // so changes made by the caller alter the cache.
        return serverSharePathAndLocation.get(serverName);
    }

    /**
     * Gets one particular share location for a local path of a share.
     */
    public String getShareLocation(String shareLocalPath, String serverName) {
        HashMap<String, String> shareLocalPathAndLocation = getShareLocalPathAndLocation(serverName);
        // The local path must end in File.separator to match a stored key.
        return shareLocalPathAndLocation.get(shareLocalPath);
    }

    /**
     * Gets particular Share Id for a share.
     */
    public Long getShareId(String sharePath) {
        // Looks up a share location with its trailing separator, as keyed in initialize, not a
        // local path.
        return shareLocationAndId.get(sharePath);
    }

    public ArrayList<String> getLocalPathOfShares(String serverName, Object domainId) throws JSONException {
        // Passes refresh as false, so only the cached keys are returned.
        return getLocalPathOfShares(serverName, domainId, false);
    }

    public ArrayList<String> getLocalPathOfShares(String serverName, Object domainId, boolean refresh) {
        try {
            if(refresh) {
                logger.info("Refreshing shares for server " + serverName + " from native");
                // Runs before the query below, so the map is rebuilt only after FileSystemAPI has
                // been called for this server.
                FileSystemAPI.getInstance().getSharesForServer(domainId, serverName, refresh, null, null, true);
                logger.info("Initializing file analysis shares map for server : " + serverName + "  after refreshing from native");

                Criteria crit = new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), serverName, 0);
                Criteria sharesCriteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "IS_SHARE"), Boolean.TRUE, 0);
                Criteria isDeletedCriteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "IS_DELETED"), Boolean.FALSE, 0);
                DataObject dobj = CommonUtil.getPersistence().get("DspShareGeneralDetails", crit.and(sharesCriteria).and(isDeletedCriteria));
                Iterator<Row> sharesIter = dobj.getRows("DspShareGeneralDetails");

                HashMap<String, String> sharePathAndLocation = new HashMap<>();
                while (sharesIter.hasNext()) {
                    Row shareRow = sharesIter.next();
                    try {
                        sharePathAndLocation.put((String) shareRow.get("LOCAL_PATH") + File.separator, (String) shareRow.get("LOCATION") + File.separator);
                        shareLocationAndId.put((String) shareRow.get("LOCATION") + File.separator, Long.parseLong(shareRow.get("SHARE_ID").toString()));
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Error while adding " + shareRow + " a share to map for server " + serverName + " : " + ex);
                    }
                }
                // Replaces this server's map as a whole, so shares no longer returned drop out;
                // shareLocationAndId only gains or overwrites entries.
                serverSharePathAndLocation.put(serverName, sharePathAndLocation);
            }
        } catch (Exception ex) {
            // Any failure during a refresh leaves the previously cached map in place, and the line
            // below returns that map.
            logger.log(Level.SEVERE, "Error while getting shares for server  " + serverName + " : " + ex);
        }

        // Returns a new list copied from the key set, so changes to it do not touch the cache;
        // each local path carries its trailing separator.
        return new ArrayList<>(serverSharePathAndLocation.get(serverName).keySet());
    }
}
