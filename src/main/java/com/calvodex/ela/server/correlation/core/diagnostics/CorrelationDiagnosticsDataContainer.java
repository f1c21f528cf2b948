/*
 * Keeps static, process-wide diagnostics counters for correlation rules, per rule and per action:
 * how many distinct documents went in, how many went out, how many threshold hits each action last
 * reported, and which rules are enabled. The two handle methods count distinct document ids in an
 * action's FieldDataContainer. The data-store pass adds to the inserted counts; the cold-data pass
 * adds to the removed counts, as does addEntryToRemovedRuleMap using the stored threshold hits.
 * computeJunkRatioMap then turns the two counts into a formatted ratio for enabled rules only. The
 * getters hand out the live maps themselves, so callers read and change the same state.
 */
package com.calvodex.ela.server.correlation.core.diagnostics;

import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.core.data.FieldDataContainer;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CorrelationDiagnosticsDataContainer {
    private static final Logger LOGGER = Logger.getLogger(CorrelationDiagnosticsDataContainer.class.getName());
    // rule id -> (action id -> count)
    private static final Map<Long, Map<Long, Long>> INSERTEDRULEMAP = new ConcurrentHashMap<>();
    private static final Map<Long,Map<Long,Long>> REMOVEDRULEMAP=new ConcurrentHashMap<>();
    private static final Map<Long,Map<Long, String>> JUNKRATIOMAP=new ConcurrentHashMap<>();
    private static final Map<Long,Integer> THRESHOLDHITSMAP = new ConcurrentHashMap<>();
    private static final Map<Long, Long> ENABLEDCORRELATIONRULELIST = new ConcurrentHashMap<>(); // ruleid vs status
    /**
     * Keeps only the latest threshold hit count per action, replacing any earlier one; the put is
     * skipped when the stored value already equals the new one.
     */
    public static  void updateThresholdHitsMap(Long actionID,int thresholdhits){
        if(THRESHOLDHITSMAP.get(actionID)!=null){
            if(THRESHOLDHITSMAP.get(actionID)==thresholdhits){
                return;
            }
        }
        THRESHOLDHITSMAP.put(actionID,thresholdhits);

    }
    /**
     * Adds count to the running total for (ruleID, actionID), creating the inner map on first use;
     * e.g. adding (1, 5, 3) then (1, 5, 2) to an empty map leaves {1={5=5}}.
     */
    public static void addEntryToMap(Map<Long, Map<Long, Long>> map, Long ruleID, Long actionID, int count) {
        Map<Long, Long> tempmap;
        if (map.containsKey(ruleID)) {
            tempmap = map.get(ruleID);
            if (tempmap.containsKey(actionID)) {
                tempmap.put(actionID, tempmap.get(actionID) + Long.valueOf(count));
            } else {
                tempmap.put(actionID, (long) count);
            }
            map.put(ruleID, tempmap);
        } else {
            tempmap = new ConcurrentHashMap<>();
            tempmap.put(actionID, (long) count);
            map.put(ruleID, tempmap);
        }
    }

    public static void addEntryToInsertedRuleMap(Long ruleID, Long actionID, int count) {
        addEntryToMap(INSERTEDRULEMAP, ruleID, actionID, count);
    }
      /**
       * The amount added is the action's last recorded threshold hit count, not a caller-supplied
       * number.
       */
      public static void addEntryToRemovedRuleMap(Long ruleID, Long actionID){
          Integer thresholdhit=null;
          if(THRESHOLDHITSMAP !=null){
              thresholdhit = THRESHOLDHITSMAP.get(actionID);
              // An action with no threshold hits recorded adds nothing to the removed counts.
              if(thresholdhit!= null){
                  addEntryToMap(REMOVEDRULEMAP,ruleID,actionID,thresholdhit);
              }
          }
      }
    /**
     * Cold data supplies its own distinct-document count, which goes straight into the removed
     * counts.
     */
    public static void addColdDataEntryToRemovedRuleMap(Long ruleID, Long actionID, int count){
        addEntryToMap(REMOVEDRULEMAP,ruleID,actionID,count);
    }
    /**
     * Reads enabled rules from the static status map but works on the maps passed in, and returns
     * the same junkRatioMap it was given; entries for rules that are not enabled are neither added
     * nor cleared.
     */
    public static Map<Long,Map<Long,String>> computeJunkRatioMap(Map<Long,Map<Long,Long>> insertedRuleMap,Map<Long,Map<Long,Long>> removedRuleMap,Map<Long,Map<Long,String>> junkRatioMap){
        float value=0;
        Map<Long,Long> insertedMap;
        Map<Long,Long> removedMap;
        Map<Long,String> tempMap;
        Set<Long> ENABLEDRULELIST=getEnabledCorrelationRuleList();
            for (Long ruleID : insertedRuleMap.keySet()) {
                if (ENABLEDRULELIST.contains(ruleID)) {
                    if (removedRuleMap.containsKey(ruleID)) {
                        insertedMap = insertedRuleMap.get(ruleID);
                        removedMap = removedRuleMap.get(ruleID);
                        tempMap = new ConcurrentHashMap<>();
                        for (Long key : insertedMap.keySet()) {
                            if (removedMap.containsKey(key)) {
                                // More removals than insertions for an action resets that pair in
                                // the caller's maps: inserted becomes 0 and the removed entry is
                                // dropped, so a later call reports "-" until new counts arrive.
                                if(removedMap.get(key)>insertedMap.get(key)){
                                    insertedRuleMap.get(ruleID).put(key,0L);
                                    removedRuleMap.get(ruleID).remove(key);
                                    tempMap.put(key, "0");
                                }else {
                                    // The float cast applies to the difference before dividing, so
                                    // this is not integer division; e.g. inserted 8, removed 2
                                    // gives 6/8 = 0.75, formatted "0.75", and inserted 3, removed
                                    // 1 gives "0.67".
                                    value =(float)(insertedMap.get(key) - removedMap.get(key))/insertedMap.get(key);
                                    DecimalFormat decimalFormat =new DecimalFormat("0.00");
                                    String formatval= decimalFormat.format(value);
                                    tempMap.put(key, formatval);
                                }
                            } else {
                                // With no removals recorded, a positive insert count reports "1.0"
                                // and a zero count reports "-".
                                if(insertedMap.get(key)>0) {
                                    tempMap.put(key, "1.0");
                                }else{
                                    tempMap.put(key,"-");
                                }
                            }

                        }

                        // The rule's previous ratio map is replaced as a whole, so actions no
                        // longer present in the inserted map drop out.
                        junkRatioMap.put(ruleID, tempMap);
                    } else {
                        insertedMap = insertedRuleMap.get(ruleID);
                        tempMap = new ConcurrentHashMap<>();
                        for (Long key : insertedMap.keySet()) {
                            if(insertedMap.get(key)>0) {
                                tempMap.put(key, "1.0");
                            }else{
                                tempMap.put(key,"-");
                            }
                        }
                        junkRatioMap.put(ruleID, tempMap);
                    }
                }
            }
        return junkRatioMap;
    }
    /**
     * For each configured action, counts distinct document ids across every field, field value and
     * time bucket, and adds that count to the inserted totals. If an action has no container, the
     * resulting exception ends the loop for the remaining actions and is logged at INFO.
     */
    public static void handleDataStoreForDiagnostics(Long ruleID, Set<Long> confguredActions, Map<Long, FieldDataContainer> action_container) {
        try {
            Map<String, Map<String, SortedContainer>> container;
            for (Long configuredAction : confguredActions) {
                // A fresh set per action means a document listed under several fields or times is
                // counted once; e.g. id "a" under two fields adds 1, not 2.
                HashSet<String> docidlist = new HashSet<>();
                container = action_container.get(configuredAction).getDirectMap();
                container.forEach((field, fieldcon) -> {
                    fieldcon.forEach((fieldvalue, scontainer) -> {
                        for (Long time : scontainer.keySet()) {
                            List<String> tempdocidlist = scontainer.get(time);
                            HashSet<String> hset = new HashSet<>(tempdocidlist);
                            docidlist.addAll(hset);
                        }

                    });
                });
                LOGGER.log(Level.FINER, "In CorrelationDiagnosticsDataContainer datastoredatahandling for ruleid : {0}", ruleID);
                addEntryToInsertedRuleMap(ruleID, configuredAction, docidlist.size());
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in CorrelationDiagnosticsDataContainer : {0} ", e);
        }
    }


    /**
     * Counts only documents in time buckets older than the cold cutoff and adds them to the
     * removed totals. A missing container or direct map returns from the whole method, so later
     * actions are skipped.
     */
    public static void handleColdDataForDiagnostics(Long ruleID, Set<Long> confguredActions, Map<Long, FieldDataContainer> action_container) {
        try {
            Map<String, Map<String, SortedContainer>> container;
            for (Long configuredAction : confguredActions) {
                HashSet<String> docidlist = new HashSet<>();
                FieldDataContainer fdcontainer = action_container.get(configuredAction);
                if (fdcontainer == null)
                    return;
                container = fdcontainer.getDirectMap();
                if (container == null)
                    return;
                container.forEach((field, fieldcon) -> {
                    fieldcon.forEach((fieldvalue, scontainer) -> {
                        final Long cold_period = scontainer.getColdPeriod();
                        // The cutoff is now minus the larger of the container's own cold period
                        // and the default; e.g. a default of 60000 and a container value of 120000
                        // gives now - 120000, while a null container value falls back to the
                        // default.
                        final long benchmark = System.currentTimeMillis() - ((cold_period != null && cold_period > CorrConfigInfo.getDefaultColdPeriod()) ? cold_period : CorrConfigInfo.getDefaultColdPeriod());
                        scontainer.headMap(benchmark, false).forEach((key, value) -> {
                            List<String> tempdocidlist = scontainer.get(key);
                            HashSet<String> hset = new HashSet<>(tempdocidlist);
                            docidlist.addAll(hset);
                        });
                    });
                });
                int count = docidlist.size();
                // Zero counts are skipped so no empty entry is created for the action.
                if (count > 0) {
                    LOGGER.log(Level.FINER, "In CorrelationDiagnosticsDataContainer colddatahandling for ruleid : {0}", ruleID);
                    addColdDataEntryToRemovedRuleMap(ruleID, configuredAction, docidlist.size());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in CorrelationDiagnosticsDataContainer : {0} ", e);
        }
    }

    /**
     * Builds a new set on every call from rules whose stored status equals
     * CorrelationStatus.ENABLE's value.
     */
    public static Set<Long> getEnabledCorrelationRuleList() {

        Set<Long> enabledRuleSet = new HashSet<>();
        for(Long ruleID : ENABLEDCORRELATIONRULELIST.keySet()) {
            if(ENABLEDCORRELATIONRULELIST.get(ruleID) == CorrelationStatus.ENABLE.getValue())
                enabledRuleSet.add(ruleID);
        }
        return enabledRuleSet;
    }

    public static int getActiveCorrelationRuleCount() {
        return getEnabledCorrelationRuleList().size();
    }

    /**
     * Registers the rule or overwrites its status.
     */
    public static void addEnabledCorrelationRuleList(final Long ruleID, final Long ruleStatus) {
        ENABLEDCORRELATIONRULELIST.put(ruleID, ruleStatus);
    }

    /**
     * Only updates rules already registered; an unknown rule id is ignored.
     */
    public static void setEnabledCorrelationRuleList(final Long ruleID, final Long ruleStatus) {
        if(ENABLEDCORRELATIONRULELIST.containsKey(ruleID))
            ENABLEDCORRELATIONRULELIST.put(ruleID, ruleStatus);
    }

    /**
     * Drops the rule's counts and ratios so counting restarts after reconfiguration; its enabled
     * status and the per-action threshold hits are kept.
     */
    public static void updateContainerAfterReConfigureRule (final Long ruleID) {
        INSERTEDRULEMAP.remove(ruleID);
        REMOVEDRULEMAP.remove(ruleID);
        JUNKRATIOMAP.remove(ruleID);
        LOGGER.log(Level.INFO, "After reconfigure rule INSERTEDRULE MAP value : {0} ", INSERTEDRULEMAP);
    }
    /**
     * Returns the live map rather than a copy, so changes made by callers affect this class's
     * state; the getters below behave the same.
     */
    public static Map<Long,Long> getEnabledCorrelationRuleMap(){
        return ENABLEDCORRELATIONRULELIST;
    }
    public static Map<Long,Map<Long,Long>> getInsertedRuleMap(){
        return INSERTEDRULEMAP;
    }
    public static Map<Long,Map<Long,Long>> getRemovedRuleMap(){
        return REMOVEDRULEMAP;
    }
    public static Map<Long,Map<Long,String>> getJunkRatioMap(){
        return JUNKRATIOMAP;
    }
    public static Map<Long,Integer> getThresholdHitsMap(){
        return THRESHOLDHITSMAP;
    }

}
