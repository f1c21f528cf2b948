/*
 * Logs the used and maximum heap in megabytes and the used percentage on each low-memory
 * notification, and requests a thread dump for the first ten notifications only.
 */
package com.calvodex.ela.server.performance.memory;

import com.calvodex.ela.server.performance.cpu.CPUUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ELALowMemoryHandling implements ELAMemoryListener{
    
    private static final Logger LOGGER = Logger.getLogger(ELALowMemoryHandling.class.getName());
    private static int count = 0;

    @Override
    public void memoryUsageLow(long usedMemory, long maxMemory) {
        LOGGER.log(Level.INFO, "!!!Low Memory --> usedMemory="+usedMemory/1048576+"MB maxMemory="+maxMemory/1048576+"MB");

        // calculate the percentage
        double percentageUsed = (double) usedMemory / maxMemory;
        LOGGER.log(Level.INFO, "percentageUsed = " +(percentageUsed*100)+"%");

        // count is static, so the limit of ten thread dumps is shared by every instance for as
        // long as the class stays loaded.
        if(count < 10) {
            count++;
            CPUUtil.generateThreadDump(false);
        }

    }
}
