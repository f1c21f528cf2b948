/*
 * Stores disk-utilization data and then checks disk space conditions, repeated at a fixed rate on
 * its own Timer thread.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.composite;

import com.calvodex.ela.server.common.schedule.monitor.DiskSpaceMonitor;
import com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.util.ELADUUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ELADUStoreScheduler extends TimerTask {

    /**
     * The first run is immediate, with later runs every timeToSchedule milliseconds. Each instance
     * can be scheduled only once, or Timer throws IllegalStateException.
     */
    public void startDUSchedule(long timeToSchedule){
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(this,new Date(),timeToSchedule);
    }

    @Override
    public void run(){
        // Data is stored before the disk space conditions are checked.
        ELADUUtil.storeDUMethodInvoker();
        DiskSpaceMonitor.handleDiskSpaceConditions();
    }

}
