package com.me.dsp.casb.op.zcp.impl.op;

import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpNotificationBase;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpServerUtilsBase;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gateway notifications of the on-premise server: a gateway's state is shown through the status
 * stored with it (the gateway list and its logs), which is refreshed here. Loading it registers it
 * with ImplSwitcher.
 */
public class AdapterCpNotificationOp extends AdapterCpNotificationBase {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    static {
        ImplSwitcher.subscribe(AdapterCpNotificationBase.class, new AdapterCpNotificationOp());
    }

    /** zoid is the status code that changed; object the gateway it concerns. */
    @Override
    public void refreshCPNotification(Long zoid, Object object) {
        if (object instanceof WebGateway) {
            try {
                ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class).setStatusToDB((WebGateway) object);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Casb - status " + zoid + " not refreshed", e);
            }
        }
    }
}
