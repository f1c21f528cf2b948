package com.calvodex.itsf.common.discovery;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs one discovery in the background, with the same status handling as an inline run: with
 * parameters that carry a domain ID the status is stored as in progress before the run and
 * finalized after it, except for runs fed from an uploaded file. A caller waiting for the
 * pre-activity is released when the run ends, even if the discovery never signalled it.
 */
public class DiscoveryThread extends Thread {

    private static final Logger LOGGER = Logger.getLogger(DiscoveryThread.class.getName());

    private final Discovery discovery;
    private final DiscoveryParameters parameters;

    public DiscoveryThread(Discovery discovery, DiscoveryParameters parameters) {
        this.discovery = discovery;
        this.parameters = parameters;
    }

    @Override
    public void run() {
        long time = System.currentTimeMillis();
        boolean trackStatus = parameters != null && parameters.getDomainID() != null;
        boolean commitStatus = trackStatus && parameters.getUploadedFileReader() == null;
        try {
            if (trackStatus) {
                parameters.initDiscoveryStatusHolder();
            }
            if (commitStatus) {
                parameters.getStatusHolder().commitStatus();
            }
            discovery.startDiscovery();
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception in discovery " + discovery, exp); //No I18N
        } finally {
            if (commitStatus) {
                parameters.getStatusHolder().finalizeStatus();
            }
            if (parameters != null) {
                releaseWaitingCaller();
            }
        }
        LOGGER.log(Level.INFO, "Total Time taken for Discovery : {0}", (System.currentTimeMillis() - time)); //No I18N
    }

    private void releaseWaitingCaller() {
        parameters.getProcessLock().lock();
        try {
            parameters.setPreActivityCompleted(true);
            parameters.getProcessWaitCondn().signalAll();
        } finally {
            parameters.getProcessLock().unlock();
        }
    }
}
