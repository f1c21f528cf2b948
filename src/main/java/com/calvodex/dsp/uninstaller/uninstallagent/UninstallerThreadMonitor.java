/*
 * Feeds the uninstall queue to the thread pool from its own thread. While not stopped, it compares
 * the pool's active count with its parallel limit; when below the limit, it takes the next task
 * from the UninstallerManager queue and hands it to the pool. Once the queue is empty and no task
 * is active, it writes a summary from UninstallerThread's static failure list to the UI and stops
 * itself through destroy().
 */
package com.calvodex.dsp.uninstaller.uninstallagent;

import com.calvodex.dsp.uninstaller.i18n.UninstallerAdvNetResourceBundle;
import com.calvodex.dsp.uninstaller.i18n.UninstallerResourceBundleMgr;
import com.calvodex.dsp.uninstaller.ui.UninstallerAgentUI;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UninstallerThreadMonitor extends Thread {

    UninstallerManager uninstallManager = null;
    private static Logger logger = Logger.getLogger(UninstallerThreadMonitor.class.getName());
    /**
     * Checked on every loop pass; destroy() sets it, which ends run() after the current pass.
     */
    Boolean isStopped = Boolean.FALSE;

    protected UninstallerThreadMonitor(UninstallerManager uninstallManager) {
        this.uninstallManager = uninstallManager;
        logger.log(Level.INFO, "Thread pool Monitor initialized");
    }

    @Override
    public void run() {
        UninstallerAdvNetResourceBundle rb = UninstallerResourceBundleMgr.getInstance().getBundle();
        try {
            while (!isStopped) {
                logger.log(Level.INFO, "Thread pool Monitor started {0} {1}", new Object[]{uninstallManager.getThreadPoolExecuter().getActiveCount(), uninstallManager.getThreadPoolExecuter().getParallelExecutionCount()});
                // At the limit nothing is polled and the loop repeats, so tasks wait in the queue
                // until a pool slot frees.
                if (uninstallManager.getThreadPoolExecuter().getActiveCount() < uninstallManager.getThreadPoolExecuter().getParallelExecutionCount()) {
                    Runnable runnable = uninstallManager.installerQueue.poll(); // Take the next queued uninstall task.
                    if (runnable != null) {
                        uninstallManager.getThreadPoolExecuter().execute(runnable);// Run the uninstall task on the pool
                    } else {
                        // An empty queue with tasks still active only logs. The summary waits
                        // until the last task finishes, so every failure has been recorded first.
                        if (uninstallManager.getThreadPoolExecuter().getActiveCount() == 0) {
                            UninstallAgent removerAgent = new UninstallAgent();
                            UninstallerAgentUI uninstallAgent = removerAgent.getUninstallAgentUI();
                            String uninstalledServer = UninstallerThread.getuninstalledServer();
                            uninstallAgent.addText("");
                            // Null means no failures were recorded, so the all-success message is
                            // shown instead of the count and list.
                            if (uninstalledServer != null) {
                                uninstallAgent.addText("<p>" + rb.getString("Total No. of Agent failed to uninstalled is").trim() + " : <font color='red'>" + UninstallerThread.getUninstalledServerCount() + "</font></p>");
                                uninstallAgent.addText(uninstalledServer);
                            } else {
                                uninstallAgent.addText("<p><font color='green'>" + rb.getString("Agent successfully uninstalled for all servers") + "</font></p>");
                            }
                            destroy();
                        } else {
                            logger.log(Level.INFO, "Queue is Empty ");
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void destroy() {
        isStopped = Boolean.TRUE;
    }
}
