/*
 * Gives the server services a shared lifecycle in which only stop does work, shutting down
 * METrack. handleColdStart and activateMETrack are helpers that a subclass's start calls. The
 * first does one-time setup on a fresh database, and the second launches METrack on its own
 * thread.
 */
package com.calvodex.log360.server.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.integration.IntegrationHandler;
import com.calvodex.ads.fw.metrack.METrackHandler;
import com.calvodex.log360.server.admin.ProductHandler;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class CommonService implements Service
{
    public static final Logger logger = Logger.getLogger(CommonService.class.getName());

    @Override
    public void create(DataObject dataObject) throws Exception
    {

    }

    @Override
    public void destroy() throws Exception
    {

    }

    @Override
    public void start() throws Exception
    {
    }

    @Override
    public void stop() throws Exception
    {
        METrack.shutdown(METrackHandler.getProxySettings());
    }

    /**
     * Every step runs only on a cold start. getLocalHost can throw UnknownHostException before any
     * step runs. A failure cleaning the temp directory, which is resolved against the working
     * directory, is logged but does not stop the session-expiry update.
     */
    public void handleColdStart() throws UnknownHostException
    {
        if (PersistenceInitializer.isColdStart())
        {
            String hostName = InetAddress.getLocalHost().getHostName();
            IntegrationHandler.updateProductHost(hostName);
            DBSyncModulesContainer.publishExistingData();
            AutoBackupHandler.setBackupAdminStatus(3);

            try{
                logger.log(Level.INFO," Cleaning temp directory");
                FileUtils.cleanDirectory(new File("../temp"));
            }catch (Exception e){
                logger.log(Level.INFO," Exception while cleaning temp directory");
            }

            ProductHandler.updateDBSessionExpiry();
        }
    }

    public void activateMETrack()
    {
        logger.log(Level.INFO, "METrack started");
        String serverHome = new File(System.getProperty("server.home")).getAbsolutePath();
        // The regex matches a backslash, "bin", a backslash and any two characters, so
        // "C:\app\bin\.." gives confDir "C:\app\conf" and homeDir "C:\app"; a path without that
        // pattern is left unchanged.
        String confDir = serverHome.replaceFirst("\\\\bin\\\\..", "\\\\conf");
        String homeDir = serverHome.replaceFirst("\\\\bin\\\\..", "");
        METrack me = new METrack(confDir, homeDir, "mickeylite", null,null, true,METrackHandler.getProxySettings());
        // The thread is started and not joined, so this method returns while METrack keeps
        // running.
        Thread metrack = new Thread(me);
        metrack.start();
    }

}
