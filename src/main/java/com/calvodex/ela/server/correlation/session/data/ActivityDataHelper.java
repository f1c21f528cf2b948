package com.calvodex.ela.server.correlation.session.data;

import com.google.common.collect.ImmutableMap;
import com.calvodex.ela.server.correlation.core.analyzer.AnalyzerInput;
import com.calvodex.ela.server.correlation.core.analyzer.selector.FeildSelectorImpl;
import com.calvodex.ela.server.correlation.core.analyzer.selector.FieldSelector;
import com.calvodex.ela.server.correlation.core.criteria.CrossActionChain;
import com.calvodex.ela.server.correlation.core.data.ControllerFieldvalueSelector;
import com.calvodex.ela.server.correlation.core.data.DataStore;
import com.calvodex.ela.server.correlation.core.data.FieldDataContainer;
import com.calvodex.ela.server.correlation.core.data.ResponseContainer;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ActivityDataHelper {

    /**
     * Builds a breaker data container holding the breaker rule fields of the given log.
     *
     * @param providerInfo - providerInfo
     * @param time         - Epoch time of data
     * @param logRecord    - Breaker log data
     * @param docID        - Breaker Doc ID
     * @return FieldDataContainer - null if a breaker field is missing in the log
     */
    public static FieldDataContainer prepareBreakerContainer(ActivityProviderInfo providerInfo, Long time, Map<String, Object> logRecord, String docID) {
        // The breaker rule must have at least one field, or next() below throws
        // NoSuchElementException.
        Set<String> breakerFields = providerInfo.getBreaker().getBreakerRuleFields();
        Long id = providerInfo.getBreaker().getRuleID();
        Map<Long, String> controllerFields = new HashMap<>();
        // Whichever field the set yields first becomes the controller field for the breaker rule
        // ID.
        controllerFields.put(id, breakerFields.iterator().next());
        DataStore dataStore = DataStore.getDataStore(id, new ReentrantLock(), providerInfo.getDataTimeLimit(), DataStore.StoreType.JAVAHEAP, controllerFields);
        // The store is keyed by the breaker rule ID, but the container is given the terminator
        // rule ID.
        FieldDataContainer container = new FieldDataContainer(dataStore, providerInfo.getTerminator().getRuleID(), breakerFields, controllerFields.get(id), null, providerInfo.getDataTimeLimit().longValue());
        for (String breakerField : breakerFields) {
            // One missing field discards the whole container, including values already stored for
            // earlier fields.
            if (!logRecord.containsKey(breakerField)) {
                return null;
            }
            // A key present with a null value is stored as the string "null".
            String fieldVal = String.valueOf(logRecord.get(breakerField));
            container.store(breakerField, fieldVal, time, docID, logRecord);
        }
        return container;
    }

    /**
     * Create a Analyzer Input <br>
     *
     * @param providerInfo - providerInfo
     * @return AnalyzerInput
     */
    public static AnalyzerInput prepareBreakerInput(ActivityProviderInfo providerInfo) {
        // The chain order is initiator first, then breaker.
        CrossActionChain chain = CrossActionChain.create(providerInfo.getInitiator().getRuleID(), null, 1);
        chain.add(providerInfo.getBreaker().getRuleID(), null, 1);
        return new AnalyzerInput(providerInfo.getRuleID(), chain, providerInfo.getContainer());
    }

    /**
     * Reduce Container Data By Limit
     *
     * @param primaryActionID        Primary action ID, excluded from the result
     * @param initiatorDataContainer - Response containers by action ID
     * @return Map - action ID to (time to doc IDs)
     */
    public static Map<Long, Map<Long, List<String>>> normalizeResponse(Long primaryActionID, Map<Long, ResponseContainer> initiatorDataContainer) {
        Map<Long, Map<Long, List<String>>> initiatorResponseNormalized = new HashMap<>();
        // The primary action is skipped. A null primaryActionID throws NullPointerException here
        // once the map has any entry.
        initiatorDataContainer.entrySet().stream().filter((entry) -> entry.getKey().compareTo(primaryActionID) != 0).forEach(entry -> {
            ResponseContainer responseContainer = entry.getValue();
            Map<Long, List<String>> docMap = new HashMap<>();
            responseContainer.getSelectedData().forEach((time, limit) -> {
                List<String> docList = new ArrayList<>();
                // Keeps the first `limit` doc IDs per time. For example, limit 2 on [a, b, c]
                // gives [a, b]. A limit larger than the list throws IndexOutOfBoundsException.
                for (int i = 0; i < limit.intValue(); i++) {
                    docList.add(responseContainer.getOriginalContainer().get(time).get(i));
                }
                docMap.put(time, docList);
            });
            initiatorResponseNormalized.put(entry.getKey(), docMap);
        });
        return initiatorResponseNormalized;

    }

    /**
     * Check the Log for Required Feilds
     *
     * @param RawLog       Map
     * @param SharedFields Set
     * @return Boolean
     */
    public static Boolean checkLogCompatibility(Map<String, Object> RawLog, Set<String> SharedFields) {
        // An empty field set always passes.
        return SharedFields.stream().allMatch(RawLog::containsKey);
    }

    /**
     * Prepare Shared Field Data Map
     *
     * @param SharedFields initiator field to end field Map<String, String>
     * @param initID       Long
     * @param endID        Long
     * @return Map
     */
    public static Map<Long, Map<String, List<Entry<Long, String>>>> prepareSharedFieldMap(Map<String, String> SharedFields, Long initID, Long endID) {
        // Each side maps its field to the other side's ID and field. For example, {USER ->
        // TARGET}, initID 1 and endID 2 give {1: {USER: [(2, TARGET)]}, 2: {TARGET: [(1, USER)]}}.
        Map<String, List<Entry<Long, String>>> initMap = new HashMap<>();
        Map<String, List<Entry<Long, String>>> endMap = new HashMap<>();
        for (Entry<String, String> entry : SharedFields.entrySet()) {
            String initField = entry.getKey();
            String endField = entry.getValue();
            initMap.put(initField, Collections.singletonList(new AbstractMap.SimpleEntry<>(endID, endField)));
            // If two initiator fields map to the same end field, the later one overwrites the
            // earlier one in endMap.
            endMap.put(endField, Collections.singletonList(new AbstractMap.SimpleEntry<>(initID, initField)));
        }

        // ImmutableMap.of throws IllegalArgumentException when initID equals endID, and it rejects
        // null IDs.
        return ImmutableMap.of(initID, initMap,
                endID, endMap);

    }

    /**
     * Prepare DependentField Selectors
     *
     * @param providerInfo - Provider Info
     * @param containerID  - onlyInitiator or withCompound's ContainerID
     * @return - Map (sharedField,FieldSelector)
     */
    public static Map<String, FieldSelector> prepareDependentFieldSelectors(ActivityProviderInfo providerInfo, Long containerID) {
        // Shared fields with no direct map entry in the container get no selector.
        Map<String, FieldSelector> dependentMap = new ConcurrentHashMap<>();
        //All Possible Field Matching Containers. 
        for (String sharedField : providerInfo.getInitLinkedFields()) {
            Map<String, SortedContainer> DirectMap = (Map) providerInfo.getContainer().getFieldDataContainer(containerID).getDirectMap().get(sharedField);
            if (DirectMap != null) {
                Set<String> sources = DirectMap.keySet();
                Map<String, SortedContainer> processedDirectMap = new ConcurrentHashMap<>();
                for (String source : sources) {
                    SortedContainer original = DirectMap.get(source);
                    // Each selector gets a new container built from the original's direct map,
                    // field mapping container and data marker.
                    SortedContainer container = SortedContainer.getCustomContainer(original.getDirectMap(), false, original.getFieldMappingContainer(), original.getDataMarker());
                    processedDirectMap.put(source, container);
                }
                ControllerFieldvalueSelector fieldSelectionContainer = new ControllerFieldvalueSelector();
                // The first key the source set yields is passed as the controller source. An empty
                // direct map throws ArrayIndexOutOfBoundsException here.
                FieldSelector fieldSelector = new FeildSelectorImpl(providerInfo.getInitiator().getRuleID(), sources.toArray(new String[0])[0], processedDirectMap, null, fieldSelectionContainer);
                dependentMap.put(sharedField, fieldSelector);
            }
        }
        return dependentMap;
    }
}
