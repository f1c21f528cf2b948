/*
 * When a database backup to a remote location fails, this registers the recurring
 * DBBACKUP_REMOTE_LOCATION_NOTIFIER notification for display.
 */
package com.calvodex.ela.server.common.database.backup;

import com.calvodex.ads.fw.db.backup.DefaultBackupProcessorImpl;
import com.calvodex.ela.server.common.notification.ELANotificationHander;

public class ELADefaultBackupProcessorImpl extends DefaultBackupProcessorImpl
{
    
    public void backupRemoteLocationFail() {
        ELANotificationHander.addRecuringNotificationsToShow("DBBACKUP_REMOTE_LOCATION_NOTIFIER");
        
    }

}
