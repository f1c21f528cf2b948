/*
 * Collects per-interval timing for scan stages in a bounded queue. updateModuleTimingForAnEntity
 * and addNetworkModuleTiming add to pending totals. updateScanTimerStats moves those totals into
 * the queue as one map keyed networkIO, Parsing, pattern and analysis, zeroes them, and drops the
 * oldest map once the queue holds timerQueueMaxSize entries. getInterimStatusObject serializes the
 * queue, the constructor rebuilds it from that JSON, and getRunTimeStatusObject reports the newest
 * map plus sums over groups of 12.
 */
package com.calvodex.dsp.riskanalysis.schedule.status;

import com.calvodex.fap.common.server.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleTimerObject {

    private static Logger logger = Logger.getLogger("RiskAnalysisLogger");

    private long networkIOAndParsingTime = 0L;
    private long parsingTime = 0L;
    private long patternMatchingTime = 0L;
    private long dataAccessTime = 0L;
    private long dataAnalysisTime = 0L;

    private long tempNetworkIOTime = 0L;
    private long tempParsingTime = 0L;
    private long tempPatternMatchingTime = 0L;
    private long tempDataAnalysisTime = 0L;

    private ArrayList<HashMap<String, Long>> timerQueue = new ArrayList<>();
    /**
     * Default capacity, replaced by the constructor argument.
     */
    private Integer timerQueueMaxSize = 40;
    private int currentQueueSize = 0;

    /**
     * A failure while restoring is printed and keeps the entries loaded before it. An array longer
     * than the capacity keeps only its newest entries.
     */
    public ModuleTimerObject(int queueMaxSize, JSONArray timerObject) {
        timerQueueMaxSize = queueMaxSize;

        try {
            getObjectAsList(timerObject);
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void getObjectAsList(JSONArray jsonArray) throws Exception {

        if (jsonArray == null) {
            return;
        }

        ArrayList<HashMap<String, Long>> resultAllStats = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {

            HashMap<String, Long> eachMap = new HashMap<>();

            JSONObject eachObj = (JSONObject) jsonArray.get(i);
            Iterator<String> keysItr = eachObj.keys();
            while (keysItr.hasNext()) {

                String key = keysItr.next();
                // Each value must come back from the JSON as an Integer; any other type fails the
                // cast and stops the restore.
                Long value = ((Integer)eachObj.get(key)).longValue();
                eachMap.put(key, value);
            }

            // Going through addNewStats applies the same capacity rule as live updates.
            addNewStats(eachMap);

        }
    }

    /**
     * Adds to the pending totals for the current interval; nothing reaches the queue until
     * updateScanTimerStats runs.
     */
    public void updateModuleTimingForAnEntity(long networkIOTime, long parsingTime, long patternMatchingTime, long dataAccessTime, long dataAnalysisTime)
    {
        tempNetworkIOTime += networkIOTime;
        tempParsingTime += parsingTime;
        tempPatternMatchingTime += patternMatchingTime;
        tempDataAnalysisTime += dataAccessTime;
    }

    public void addNetworkModuleTiming(long networkIOTime)
    {
        tempNetworkIOTime += networkIOTime;

    }

    /**
     * Logs each stage's share of the summed fields as a truncated integer percentage: for 30, 50,
     * 20, 0 and 0 it logs 30, 50, 20, 0 and 0. Nothing is logged when the total is zero, which
     * avoids dividing by it.
     */
    public void showPerc()
    {
        long total = networkIOAndParsingTime+parsingTime+patternMatchingTime+dataAccessTime+dataAnalysisTime;
        if (total > 0) {

            Long networkPercent = (networkIOAndParsingTime * 100)/(total);
            Long parsingPercent = (parsingTime * 100)/(total);
            Long patternPercent = (patternMatchingTime * 100)/(total);
            Long dataAccessPercent = (dataAccessTime * 100)/(total);
            Long dataAnalysisPercent = (dataAnalysisTime * 100)/(total);

            logger.log(Level.INFO, "Network - "+networkPercent+" , "+networkIOAndParsingTime);
            logger.log(Level.INFO, "parsingPercent - "+parsingPercent+" , "+parsingTime);
            logger.log(Level.INFO, "patternPercent - "+patternPercent+" , "+patternMatchingTime);
            logger.log(Level.INFO, "dataAccessPercent - "+dataAccessPercent+" , "+dataAccessTime);
            logger.log(Level.INFO, "dataAnalysisPercent - "+dataAnalysisPercent+" , "+dataAnalysisTime);

        }
    }

  /**
   * Closes an interval: it snapshots the pending totals, resets them so the next interval starts
   * at zero, and queues the snapshot.
   */
  public void updateScanTimerStats()
    {
        HashMap<String, Long> prop = new HashMap<String, Long>();
        prop.put("networkIO", tempNetworkIOTime);
        prop.put("Parsing", tempParsingTime);
        prop.put("pattern", tempPatternMatchingTime);
        prop.put("analysis", tempDataAnalysisTime);

        tempNetworkIOTime = 0L;
        tempParsingTime = 0L;
        tempPatternMatchingTime = 0L;
        tempDataAnalysisTime = 0L;

        addNewStats(prop);
    }

    private void addNewStats(HashMap<String, Long> prop) {

        // When the queue is full, shift the entries left and drop the oldest one
        if ( currentQueueSize >= timerQueueMaxSize) {

            // Example with capacity 3: [a, b, c] shifts to [b, c, c], the loop below removes the
            // last slot to give [b, c], and adding d gives [b, c, d], bringing currentQueueSize
            // back to 3.
            for ( int i =1; i < timerQueueMaxSize; i++){
                timerQueue.set(i-1, timerQueue.get(i));
            }

            while (currentQueueSize >= timerQueueMaxSize) {

                timerQueue.remove(--currentQueueSize);
            }
        }

        // currentQueueSize equals timerQueue.size() at this point, so this appends at the end.
        timerQueue.add(currentQueueSize, prop);

        currentQueueSize++;
    }

    public HashMap<String, Object> getRunTimeStatusObject() {

        HashMap<String, Object> timerStats = new HashMap<>();

        // An empty queue yields an empty map with neither key.
        if(timerQueue.size() > 0) {

            timerStats.put("LAST_SET_STATS", timerQueue.get(timerQueue.size()-1));


            ArrayList<HashMap<String, Long>> allSetStats = new ArrayList<>();

            int i = 0;
            // Groups hold 12 entries each, and the last may be shorter: 30 entries give sums over
            // 0 to 11, 12 to 23 and 24 to 29. Every queued map needs all four keys, since a
            // missing one unboxes null.
            for (int j=0; currentQueueSize > j; j+=12, i++) {

                int endVal = j+12;
                if (currentQueueSize <  j+12) {
                    endVal = currentQueueSize;
                }
                List<HashMap<String, Long>> scanFreq = timerQueue.subList(j, endVal);


                HashMap<String, Long> hourStats = new HashMap<>();
                hourStats.put("networkIO", scanFreq.stream().mapToLong(num -> num.get("networkIO")).sum());
                hourStats.put("Parsing", scanFreq.stream().mapToLong(num -> num.get("Parsing")).sum());
                hourStats.put("pattern", scanFreq.stream().mapToLong(num -> num.get("pattern")).sum());
                hourStats.put("analysis", scanFreq.stream().mapToLong(num -> num.get("analysis")).sum());

                allSetStats.add(i, hourStats);

            }

            timerStats.put("ALL_SET_STATS", allSetStats);
        }
        return timerStats;
    }

    /**
     * The output is the form the constructor accepts for a later restore.
     */
    public JSONArray getInterimStatusObject() {

        return ServerUtil.getInstance().listToJSONArray(timerQueue);
    }
}
