/*
 * Declares a notifier that is also a Runnable, so an implementation can be handed to a thread or
 * executor.
 */
package com.calvodex.ela.server.technician.audit.notification;

import com.adventnet.persistence.DataAccessException;

import java.io.IOException;

public interface UserAuditNotifier extends Runnable  {

    /**
     * Callers must handle both the persistence layer's DataAccessException and IOException thrown
     * while notifying.
     */
    public boolean auditNotify(UserAuditNotificationProperties userAuditNotificationProperties) throws DataAccessException, IOException;

}
