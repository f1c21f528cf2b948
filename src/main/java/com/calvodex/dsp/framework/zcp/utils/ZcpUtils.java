/*
 * Decides once, when the class is first initialized, whether the code runs in ZCP mode, and
 * exposes the result through isZcp.
 */
package com.calvodex.dsp.framework.zcp.utils;

import java.util.logging.Logger;

public class ZcpUtils
{

    private static boolean isZcp = false;
    private static final Logger LOGGER = Logger.getLogger(ZcpUtils.class.getName());

    static
    {
        LOGGER.info("Casb - ZcpUtils - Initializing");
        try
        {
            // The lookups run in order; if any of the four classes is missing, the catch sets
            // isZcp to true, otherwise it stays false.
            Class.forName("com.me.dsp.casb.op.zcp.impl.op.AdapterCpWgSyncUtilOp");
            isZcp = false;
            Class.forName("com.me.dsp.casb.op.zcp.impl.op.AdapterCpServerUtilsOp");
            Class.forName("com.me.dsp.casb.op.zcp.impl.op.AdapterCpNotificationOp");
            Class.forName("com.calvodex.dsp.client.zcp.impl.op.AdapterCasbTempProcessOp");
        }
        catch (ClassNotFoundException e)
        {
            isZcp = true;
        }
        LOGGER.info("Casb - ZcpUtils - isZcp : " + isZcp);
    }

    public static boolean isZcp()
    {
        return isZcp;
    }
}
