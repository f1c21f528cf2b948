package com.calvodex.fap.common.server.rpc;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves the agents' calls to the server through the native RPC library (FapServerRpc), which
 * must be loaded first. run() blocks while the library's server listens and returns when it
 * stops.
 */
public final class FsRpcListener implements Runnable {

    private static final Logger LOGGER = Logger.getLogger("ADSMLogger");
    private static final FsRpcListener INSTANCE = new FsRpcListener();

    private FsRpcListener() {
    }

    public static FsRpcListener getInstance() {
        return INSTANCE;
    }

    private static native long LOC_StartRpcServer();

    @Override
    public void run() {
        try {
            long result = LOC_StartRpcServer();
            LOGGER.log(Level.INFO, "Server RPC listener stopped with {0}", result);
        } catch (UnsatisfiedLinkError e) {
            LOGGER.log(Level.SEVERE, "Server RPC library not loaded", e);
        }
    }
}
