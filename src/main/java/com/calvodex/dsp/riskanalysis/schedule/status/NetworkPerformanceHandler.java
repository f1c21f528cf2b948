/*
 * Decides when a network read-speed sample is complete and logs the measured speed on each timer
 * tick. Reads add file size and read time through addNetworkPerformanceStat until enough data is
 * gathered, which clears isNetworkCheckNeeded. Each timer callback logs the throughput of the
 * collected window, sets the flag again and resets the totals.
 */
package com.calvodex.dsp.riskanalysis.schedule.status;

import com.calvodex.dsp.riskanalysis.timer.RATimerExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkPerformanceHandler implements RATimerExecutor {
    private  boolean isNetworkCheckNeeded           = true;
    private  int subsequentNetworkCheckOverlapCount = 0;
    private  int entityCountForStats                = 0;
    private  long allFilesSize                      = 0L;
    private  long allFilesReadTime                  = 0L;

    private static Logger logger = Logger.getLogger("RiskAnalysisLogger");

    private Integer timerId = null;

    public NetworkPerformanceHandler(){
        isNetworkCheckNeeded = true; // first time network test should be forced to initialise the stats.
    }

    public boolean isNetworkPerformanceReadNeeded() {
        return isNetworkCheckNeeded;
    }
    @Override
    public void executeCallBack(Integer freq) {
        logger.log(Level.INFO, "executeCallBack for network check!!");
        triggerNetworkCheckCall();
    }

    public void triggerNetworkCheckCall() {

        // Finding the flag still set means the previous window did not gather enough data before
        // this tick, and that is counted as an overlap.
        if ( isNetworkCheckNeeded) {
            logger.log(Level.INFO, "=====================================================");
            logger.log(Level.INFO, "RAImportant -> Risk Analysis network check overlap!!!");
            logger.log(Level.INFO, "=====================================================");
            subsequentNetworkCheckOverlapCount++;
        }

        if ( entityCountForStats != 0) {
            logger.log(Level.INFO, "Files count - "+ entityCountForStats+" , size - "+allFilesSize+" , time in millisec - "+allFilesReadTime);
            // Division truncates: 629145600 bytes over 150000 ms gives 150 s, then 4194304 bytes
            // per second, logged as 4 MB/s. Under one second of read time, no speed is logged.
            long readTimeInSec = allFilesReadTime/1000;
            if (readTimeInSec > 0) {
                long dataReadPerSec = (allFilesSize / readTimeInSec);
                dataReadPerSec = (dataReadPerSec / (1024*1024));
                logger.log(Level.INFO, "Risk Analysis network check stats. Data read speed - "+ dataReadPerSec+" MB/s");
            }
        }
        isNetworkCheckNeeded = true;
        resetStatValues();
    }

    private Long filesSizeLimit = 734003200L;
    public void addNetworkPerformanceStat(Long fileSize, Long readTime) {

        allFilesSize += fileSize;
        allFilesReadTime += readTime;
        entityCountForStats++;

        // A window is complete after more than 120 s of read time with over 99 entities or more
        // than filesSizeLimit in size, or after more than 180 s regardless of count and size.
        if ( (allFilesReadTime > (((60*2)*1000))) && ( (entityCountForStats > 99) || (allFilesSize > filesSizeLimit) )  ) {

            isNetworkCheckNeeded = false;

        } else if (allFilesReadTime > (((60*3)*1000))) {
            isNetworkCheckNeeded = false;
        }
    }


    private void resetStatValues() {

        entityCountForStats = 0;
        allFilesSize = 0L;
        allFilesReadTime = 0L;
    }
}
