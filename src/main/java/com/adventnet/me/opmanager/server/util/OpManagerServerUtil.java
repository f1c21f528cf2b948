package com.adventnet.me.opmanager.server.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Server state of the network monitoring part: whether it runs as the console of a distributed
 * installation, and the audit operation ids by their message key.
 */
public class OpManagerServerUtil {

    public static boolean distributed_Console = Boolean.getBoolean("opm.distributed.console");

    public static final Map<String, Object> auditOperations = new HashMap<String, Object>();

    static {
        auditOperations.put("webclient.audit.tfa.enable", 1L);
    }
}
