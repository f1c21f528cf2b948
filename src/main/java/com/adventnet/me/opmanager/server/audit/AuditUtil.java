package com.adventnet.me.opmanager.server.audit;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The audit trail of administrative operations, written to the log.
 */
public class AuditUtil {

    private static final Logger LOGGER = Logger.getLogger(AuditUtil.class.getName());
    private static final AuditUtil INSTANCE = new AuditUtil();

    public static AuditUtil getInstance() {
        return INSTANCE;
    }

    /**
     * @param status 3 for success
     */
    public void doAudit(long operationId, String message, int status, Object details) {
        LOGGER.log(Level.INFO, "Audit: operation {0} status {1}: {2}", new Object[]{operationId, status, message});
    }
}
