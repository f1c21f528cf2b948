package com.me.dsp.casb.op.zcp.impl.op;

import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpWgSyncUtilBase;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Web gateway sync of the on-premise server: the gateway's configuration is synced by this
 * server's own sync job. Its presence marks the build as on-premise (ZcpUtils looks it up by name),
 * and loading it registers it with ImplSwitcher.
 */
public class AdapterCpWgSyncUtilOp implements AdapterCpWgSyncUtilBase {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    static {
        ImplSwitcher.subscribe(AdapterCpWgSyncUtilBase.class, new AdapterCpWgSyncUtilOp());
    }

    /** Queues the gateway's sync job; nothing is synced before the gateway's first sync succeeded. */
    @Override
    public void requestSync(WebGateway managedServer) throws Exception {
        managedServer.sync();
    }

    /** The gateway's rows are gone with it; nothing else holds its sync state on this server. */
    @Override
    public void deleteServerSync(WebGateway managedServer) throws Exception {
        LOGGER.log(Level.INFO, "Casb - gateway {0} removed from sync", managedServer.sourceID());
    }
}
