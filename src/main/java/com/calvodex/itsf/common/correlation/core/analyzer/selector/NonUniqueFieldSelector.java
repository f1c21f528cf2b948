package com.calvodex.itsf.common.correlation.core.analyzer.selector;

import com.calvodex.itsf.common.correlation.core.data.SortedContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Maintains all record time which contains field data for same field and its values
 *
 * RESTRICTION: Field value should be unique in same record (means each doc id object of the field will occur
 * only once for each record time)
 */
public class NonUniqueFieldSelector {
    /**
     * (Record Time (Field Value (List of doc ID))) with which field value Correlates the action.
     */
     private NavigableMap<Long, Map<String, Set<String>>> currentResult = null ;
     /**
      * Kept so that clean and reinitializeNonUniqueFieldSelector can work from the source
      * containers.
      */
     private Map<String, SortedContainer> derivedContainer = null;
     /**
      * Resolved start time to correlate combination of non unique fields with previous precondition  fields. Any entries
      * previous to this time has to be remove in all non unique containers when processing a record
      */
     private Long startTime = null;
     /**
      * Action ID of this selector
      */
     private Long actionID = null;

     /**
      * Declared logger for this class.
      */
     private static final Logger LOGGER = Logger.getLogger(NonUniqueFieldSelector.class.getName());

    public NonUniqueFieldSelector(Long actionId,Map<String, SortedContainer> derived){
        actionID = actionId;
        derivedContainer = derived;
        // The converted map is built eagerly so that lookups by time need no further conversion.
        currentResult = convert(derived);
    }
    /**
     * Convert derived container to all fields are prepared to process in constant time.
     *
     * RESTRICTION: Field value should be unique in same record (means each doc id object of the field will occur
     * only once for each record time)
     */
    private NavigableMap<Long,Map<String, Set<String>>> convert(Map<String, SortedContainer> derived)
    {
        // TreeMap keeps times ordered, which the subMap and tailMap range calls rely on.
        NavigableMap<Long,Map<String, Set<String>>> resultMap = new TreeMap<>();
        Iterator<Entry<String, SortedContainer>> entryIter = derived.entrySet().iterator();
        while (entryIter.hasNext()) { // Get all DOC ID and note Field value
            Entry<String, SortedContainer> entry = entryIter.next();
            Iterator<Entry<Long, List<String>>> childIterator = entry.getValue().getDirectMap().entrySet().iterator();
            while (childIterator.hasNext()) {
                Entry<Long, List<String>> childEntry = childIterator.next();
                // Inverts field-then-time into time-then-field. Example: {x:{10:[a]}, y:{10:[b]}}
                // becomes {10:{x:{a}, y:{b}}}.
                Map<String, Set<String>> fieldOcuurance = resultMap.computeIfAbsent(childEntry.getKey(), v -> new HashMap<>());
                Set<String> docIds = fieldOcuurance.computeIfAbsent(entry.getKey(), v -> new HashSet<>());
                // Adding into a HashSet drops duplicate doc ids for the same value and time.
                docIds.addAll(Collections.synchronizedList(new ArrayList<>(childEntry.getValue())));
            }
        }
        return resultMap;
    }




    public Object getCurrentResult(){
        return currentResult;
    }
    public void setStartTime(long time){
        startTime = time;
    }
    /**
     * Clears the start time and rebuilds from derivedContainer in its current state. This discards
     * earlier tailMap trims.
     */
    public void reinitializeNonUniqueFieldSelector() {
        startTime = null;
        currentResult = convert(derivedContainer);
    }
    public Long getStartTime() {
        return startTime;
    }
    /**
     * Removes dataCopy doc ids at this time from every derived container and from currentResult.
     * Emptied values and emptied times are removed, so later containsKey checks never find empty
     * entries.
     */
    public void clean(Long time, List<String> dataCopy)
    {
        // Get field and its value as object.
        Map<String, Set<String>> field = (Map<String, Set<String>>)currentResult.get(time);
        derivedContainer.forEach((key,value)-> {
            value.clearCorrelatedActions(time,dataCopy);
            if(field != null && field.get(key) != null)
            {
                Set<String> docIDs = Objects.requireNonNull(field.get(key));
                docIDs.removeAll(dataCopy);
                if(docIDs.isEmpty()) {
                    field.remove(key);
                }
            }
        });

        if(field != null && field.isEmpty()){
            currentResult.remove(time);
        }
    }
    public void setCurrentResult(NavigableMap<Long,Map<String, Set<String>>> result){
        currentResult = result;
    }

}
