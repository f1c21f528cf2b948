/*
 * Runs as a task-engine task. executeTask checks whether the last update failed, gets the list of
 * newer patches from CheckPatchVersion, starts one DownloadPatch per patch and waits for all of
 * them, then records each patch through RoboUpdateUtil.addToDB and calls applyUpdate. stopTask
 * only sets a flag, and executeTask reads that flag once, after all downloads end. An interruption
 * or any other exception leaves as a TaskExecutionException.
 */
package com.calvodex.ads.fw.onpremise.roboupdate.patchupdater;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.roboupdate.CheckPatchVersion;
import com.calvodex.ads.fw.roboupdate.DownloadPatch;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Automatic service pack update: finds newer patches, downloads and verifies all of them and
 * restarts the server so that the update process installs them. Nothing happens after a failed
 * update until it is dealt with, nor when any patch fails to download.
 */
public class PatchUpdateTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(PatchUpdateTask.class.getName());

    /**
     * stopTask writes this flag and executeTask reads it. It is volatile so that a write made from
     * another thread is seen.
     */
    private volatile boolean stopped = false;

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // Cleared at the start of each run, so a stop asked for during an earlier run does not
        // cancel this one.
        stopped = false;
        String productName = CommonUtil.getProductName();
        try {
            // Checked before any network access, so a failed update is never followed by a new
            // download.
            if (RoboUpdateUtil.isPreviousUpgradeFailed(productName)) {
                LOGGER.log(Level.WARNING, "Previous update failed; automatic update skipped");
                return;
            }
            CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
            checkPatchVersion.setProxy(ProxyHandler.getProxySettings());
            checkPatchVersion.isPatchAvailableForDownload(productName);
            List<Properties> patches = checkPatchVersion.getPatchList();
            // With no patches the method returns before any download or database write.
            if (patches.isEmpty()) {
                LOGGER.log(Level.INFO, "No newer service pack");
                return;
            }
            // Every download is started before any is joined, so none waits for another to finish.
            // Each one reads the proxy settings again.
            List<DownloadPatch> downloads = new ArrayList<>();
            for (Properties patch : patches) {
                DownloadPatch download = new DownloadPatch(patch);
                download.setProxy(ProxyHandler.getProxySettings());
                download.start();
                downloads.add(download);
            }
            boolean allDownloaded = true;
            for (DownloadPatch download : downloads) {
                download.join();
                // &= keeps false once any download fails. For example, statuses true, false, true
                // give false. Every download is still joined, so none is left running.
                allDownloaded &= download.getDownloadStatus();
            }
            // The stop flag is read only here, after all downloads have ended. A stop request does
            // not cut a running download short.
            if (!allDownloaded || stopped) {
                LOGGER.log(Level.WARNING, "Service packs not all downloaded; update postponed");
                return;
            }
            // Patches are stored only once all of them have downloaded, and only just before the
            // restart.
            for (Properties patch : patches) {
                RoboUpdateUtil.addToDB(patch);
            }
            applyUpdate();
        } catch (InterruptedException e) {
            // Sets the interrupt status again so the thread that runs the task can still see it.
            Thread.currentThread().interrupt();
            throw new TaskExecutionException("Automatic update interrupted");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Automatic update failed", e);
            throw new TaskExecutionException(e.getMessage());
        }
    }

    /**
     * Restarts the server so that the update process installs the downloaded patches.
     */
    protected void applyUpdate() {
        LOGGER.log(Level.INFO, "Restarting to install the downloaded service packs");
        // The property is set in this JVM before the wrapper is asked to restart.
        System.setProperty("isRoboUpdateRunning", "true");
        // The Java Service Wrapper call asks for the restart and returns without waiting for it.
        org.tanukisoftware.wrapper.WrapperManager.restartAndReturn();
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        stopped = true;
    }
}
