package com.calvodex.itsf.common.correlation.core.analyzer.selector;

import com.calvodex.itsf.common.correlation.core.data.SortedContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Static helpers that combine per-record-time doc id lists across fields and non-unique field
 * selectors. Each result maps a record time to the doc ids that survive the combination.
 */
public class MultiFieldResolver {

    /**
     * Indicates possible correlation and store that combination for delimiter resolving
     *
     *
     * All entries of nonUniqueContainer and result must be chronological order ,that assures that the
     * data should be consistent with processed data from FieldResolver
     *
     * RESTRICTION: Field value should be unique in same record (means each doc id object of the field will occur
     * only once for each record time)
     *
     * @param result                        Map of Resolved Action data
     * @param nonUniquecontainer            Map of NonUniqueFieldSelector
     * @param delimiterTime                 delimiter time of corolation config
     * @param delimiterOccurance            delimiter occurance of correlation config
     *
     * @return  combination of all actions that can possible to correlate(duration and occurance). null on failure
     */
    public static SortedContainer resolve(Map<String, SortedContainer> result ,Map<String, NonUniqueFieldSelector> nonUniquecontainer,
                                           Long delimiterTime,Integer delimiterOccurance) {
        // Returning before itr.next() matters: on an empty map next() would throw
        // NoSuchElementException.
        int matchSize = result.size();
        if (matchSize == 0) {
            return null;
        }
/****************************************************Correlating unique fields*********************************************************************************************************************************************************************/
                Iterator<Entry<String, SortedContainer>> itr = result.entrySet().iterator();
        // The first field is the base. Only its record times can ever appear in the output,
        // because a time missing from it is never put.
        Entry<String, SortedContainer> firstEntry = itr.next();
        String firstFieldvalue = firstEntry.getKey();
        SortedContainer container = firstEntry.getValue();
        // With a single field and no non-unique selectors, the first container is returned as it
        // is, with no intersection done.
        if (!itr.hasNext() && nonUniquecontainer.isEmpty()) {
                return container;
            }
        NavigableMap<Long, List<String>> uniqueFieldsContainer = new ConcurrentSkipListMap<>();
        // For each record time of the base, keep the doc ids present at that exact time in every
        // other field. Example: base {10:[a,b]} and other {10:[b,c]} give {10:[b]}. A time is
        // dropped if any other field lacks it or if the intersection becomes empty.
        container.getDirectMap().forEach((recTime, value) -> {
            // The copy keeps retainAll from changing the base container's own list. The set
            // narrows across fields, and allMatch stops at the first field that empties it.
            Set<String> uniqueFields = Collections.synchronizedSet(new HashSet<>(value));
            if (result.entrySet().stream().filter(filterEntry -> !filterEntry.getKey().equals(firstFieldvalue))
                            .allMatch(childEntry -> {
                        NavigableMap<Long, List<String>> directmap = childEntry.getValue().getDirectMap();
                        List<String> childList = directmap.get(recTime);
                        if (childList != null && !childList.isEmpty()) {
                                uniqueFields.retainAll(childList);
                                return !uniqueFields.isEmpty();
                        } else {
                                return false;
                            }
                    })) {
                uniqueFieldsContainer.put(recTime, new ArrayList<>(uniqueFields));
                }
            });
/****************************************************Correlating non unique fields*****************************************************************************************************************************************************/
        if (!nonUniquecontainer.isEmpty()) {
                // This step can remove times from uniqueFieldsContainer or clear it completely.
                resolveNonUniqueFields(uniqueFieldsContainer,nonUniquecontainer,delimiterTime,delimiterOccurance);
            }
        // The emptiness check comes after the non-unique step because that step may have emptied
        // the map.
        if (uniqueFieldsContainer.isEmpty()) { // may be reduced using nonUniqueContainer
                return null;
            }
        return SortedContainer.getCustomContainer(uniqueFieldsContainer, null,true);
        }
    /**
     * resolve unique fields of a match and non unique field selector container and remove unwated entries
     * @param uniqueFieldsContainer             Map of Resolved time and list doc id of unique fields
     * @param nonUniqueContainer                All non unique field selector for an action
     * @param delimiterTime                     time delimiter
     * @param delimiterOccurance                delimiter occurrence
     */
    private static void resolveNonUniqueFields(NavigableMap<Long, List<String>> uniqueFieldsContainer, Map<String, NonUniqueFieldSelector> nonUniqueContainer,
                                               Long delimiterTime, Integer delimiterOccurance) {
/**********************************************Correlate non unique fields and remove entries of unique fields(when it is not correlated)*****************************************************************/
        Iterator<NonUniqueFieldSelector> fieldNameiter= nonUniqueContainer.values().iterator();
        // Only the first selector decides the start time. Later selectors can only narrow what the
        // earlier ones kept.
        boolean isFirstField = true;
        while (fieldNameiter.hasNext()) {
            NonUniqueFieldSelector nonUniqueFieldSelector = fieldNameiter.next();
            // getCurrentResult returns Object, so the value is cast to the (time, field value, doc
            // ids) layout.
            NavigableMap<Long, Map<String, Set<String>>> child = (NavigableMap<Long, Map<String, Set<String>>>) nonUniqueFieldSelector.getCurrentResult();
            // A selector with no data makes any combination impossible, so every unique entry is
            // dropped.
            if (child == null || child.isEmpty()) {
                uniqueFieldsContainer.clear();
                return;
            }
            // Holds the distinct field values matched by this selector. Its size must reach
            // delimiterOccurance.
            Set<String> selectedValues = new HashSet<>();   // Prepare to store selected field values
            Iterator<Entry<Long, List<String>>> timeIter = (Iterator<Entry<Long, List<String>>>) uniqueFieldsContainer.entrySet().iterator();
            /**
                 * 1. get time of unique doc id that contains in non unique children
                 * 2. is first field ?
                 *          yes -> find actual start time ( is the time is in delimiter time range -> implies goto step 3 ,else discard the time and goto next time)
                 *          no ->  find common doc id for unique and non unique .if any exist add it to common list else discard unique doc id
                 * 3. get selected field data and go to next field
                 */
            while (timeIter.hasNext()) {
                Entry<Long, List<String>> timeEntry = timeIter.next();
                Long time = timeEntry.getKey();
                if (child.containsKey(time)) {
                    // The window check runs only until the first value is selected. Times that
                    // fail it are removed, and once a value is selected, later times are not
                    // checked again.
                    if (isFirstField && selectedValues.isEmpty()) {
                        boolean isPossibleForCombination = isThisTimePossibleForCombination(nonUniqueContainer,uniqueFieldsContainer,delimiterTime, delimiterOccurance,time);
                        if (!isPossibleForCombination) {
                            timeIter.remove();
                            continue;
                        } else {
                            // Records the first time that passed the window check as this
                            // selector's start time.
                            nonUniqueFieldSelector.setStartTime(time);
                        }
                    }
                    // This is the live list stored in uniqueFieldsContainer, so the retainAll
                    // below narrows the map in place.
                    List<String> uniqueActionDocIDs = timeEntry.getValue();
                    List<String> retainIDs = new ArrayList<>();
                    Iterator<Entry<String, Set<String>>> iter = child.get(time).entrySet().iterator();
                    while (iter.hasNext()) {
                        Entry<String, Set<String>> fieldValue = iter.next();
                        // Each distinct field value is counted at most once across all times.
                        if (selectedValues.contains(fieldValue.getKey())) { // Pass to next Field if this field value is already correlated
                                continue;
                        }
                        Set<String> fieldsDocID = fieldValue.getValue();
                        // anyMatch stops at the first common doc id, so each field value keeps at
                        // most one doc id. Example: value x with docs {a,b} and unique list [a,b]
                        // keeps only a.
                        uniqueActionDocIDs.stream().anyMatch(docID -> {     // store common doc id
                            if (fieldsDocID.contains(docID)) {
                                    retainIDs.add(docID);
                                    selectedValues.add(fieldValue.getKey());
                                    return true;
                                } else {
                                    return false;
                                }
                        });
                    }
                    uniqueActionDocIDs.retainAll(retainIDs);
                } else {
                    // A time this selector has no data for cannot combine, so it is removed from
                    // the unique entries.
                    timeIter.remove();  // remove timestamp only in unique
                    }
                }
            // delimiterOccurance is unboxed here and must not be null. Too few distinct values
            // clears all unique entries.
            if (selectedValues.size() < delimiterOccurance) {
                    uniqueFieldsContainer.clear();
                    return;
                }
            isFirstField = false;
        }
    }

    /**
     * Determine whether a given record time is possible for combination providing delimiter values.
     * Have to track each record field value Counts while scanning range, so only used for finding start time
     * of sequence for an action with out pre condition generated to find correlation. Use {@link #resolve(Map, Long, Integer)}
     * to check sequence of records contains valid combination of delimiter fields
     *
     * @param nonUniqueContainer        Map of field with NonUniqueFieldSelector
     * @param uniqueFieldsContainer     Map of record time and its Unique field values
     * @param delimiterTime             user configured delimiter time value
     * @param delimiterOccurance        user configured delimiter occurance value
     *
     * @param startTime                 record time to scan field data through delimiter value.
     *
     * @return {@link Boolean#TRUE} if possible combination , {@link Boolean#FALSE} otherwise
     */
    private static boolean isThisTimePossibleForCombination(Map<String, NonUniqueFieldSelector> nonUniqueContainer,NavigableMap<Long, List<String>> uniqueFieldsContainer,
                                                            Long  delimiterTime,Integer delimiterOccurance,Long startTime) {
        // The window is inclusive at both ends. Example: start 1000 with delimiter 60 covers times
        // 1000 to 1060. Both Long arguments are unboxed and must not be null.
        long endTime = startTime + delimiterTime;
        boolean isTimePossible = false;
        // With a unique container, field values count only when they share a doc id with it. With
        // null, any non-empty field value counts.
        if(uniqueFieldsContainer != null) {
            AtomicInteger totalSize = new AtomicInteger(0);
            NavigableMap<Long, List<String>> subMap = uniqueFieldsContainer.subMap(startTime, true, endTime, true);
            for (List<String> strings : subMap.values()) {
                int size = strings.size();
                // This is a quick rejection. Fewer unique doc ids in the window than
                // delimiterOccurance fails at once. Example: list sizes 2 and 1 with occurrence 3
                // reach exactly 3 and pass.
                if (totalSize.addAndGet(size) >= delimiterOccurance) {
                    break;
                }
            }
            if(totalSize.get() < delimiterOccurance){
                return false;
            }
            Iterator<NonUniqueFieldSelector> fieldNameiter = nonUniqueContainer.values().iterator();
            // Each selector must reach delimiterOccurance on its own, and the loop stops at the
            // first selector that fails. nonUniqueContainer must not be empty, or next() throws.
            do {
                isTimePossible = false;
                Iterator<Long> timeIterator = subMap.keySet().iterator();
                NavigableMap<Long, Map<String, Set<String>>> nonUniqueFieldData = (NavigableMap<Long, Map<String, Set<String>>>) fieldNameiter.next().getCurrentResult();
                // This set lives across all times of the window, so distinct values add up over
                // the whole window.
                HashSet<String> selectedFields = new HashSet<>();
                while (!isTimePossible && timeIterator.hasNext()) {
                    Long time = timeIterator.next();
                    List<String> uniqueDocIds = uniqueFieldsContainer.get(time);
                    // get(time) is dereferenced directly, so every time in the window must have an
                    // entry in this selector's data.
                    isTimePossible = nonUniqueFieldData.get(time).entrySet().stream()
                            .filter(fieldEntry -> (!selectedFields.contains(fieldEntry.getKey()) && fieldEntry.getValue().size() > 0))
                            .anyMatch(fieldEntry -> {
                                Set<String> nonUniqueDocIds = fieldEntry.getValue();
                                for (String docId : uniqueDocIds) {
                                    if (nonUniqueDocIds.contains(docId)) {
                                        selectedFields.add(fieldEntry.getKey());
                                        // Returning true here also ends the while loop for this
                                        // selector.
                                        if (selectedFields.size() >= delimiterOccurance) {
                                            return true;
                                        }
                                    }
                                }
                                return false;
                            });
                }
            } while (isTimePossible && fieldNameiter.hasNext());
        }else {
            Iterator<NonUniqueFieldSelector> fieldNameiter = nonUniqueContainer.values().iterator();
            do {
                NavigableMap<Long, Map<String, Set<String>>> nonUniqueFieldData = (NavigableMap<Long, Map<String, Set<String>>>) fieldNameiter.next().getCurrentResult();
                HashSet<String> selectedFields = new HashSet<>();
                // Same per-selector rule as above, but on the selector's own times inside the
                // window, with no doc id matching.
                isTimePossible = nonUniqueFieldData.subMap(startTime, true, endTime, true).entrySet().stream()
                        .anyMatch(entry -> {
                            return entry.getValue().entrySet().stream().filter(fieldEntry -> (!selectedFields.contains(fieldEntry.getKey()) && fieldEntry.getValue().size() > 0))
                                    .anyMatch(fieldEntry -> {
                                        selectedFields.add(fieldEntry.getKey());
                                        return (selectedFields.size() >= delimiterOccurance);
                                    });
                        });
            }while (isTimePossible && fieldNameiter.hasNext());
        }
        return isTimePossible;
    }
    /**
     * Indicates possible correlation and store that combination for delimiter resolving
     *
     * All entries of nonUniqueContainer must be chronological order ,that assures that the
     * data should be consistent with processed data from FieldResolver
     *
     * RESTRICTION: Field value should be unique in same record (means each doc id object of the field will occur
     * only once for each record time)
     *
     * @param nonUniqueContainer            Map of NonUniqueFieldSelector
     * @param delimiterTime                 delimiter time of corolation config
     * @param delimiterOccurance            delimiter occurance of correlation config
     *
     * @return  combination of all actions that can possible to correlate(duration and occurance). null on failure
     */
    public static SortedContainer resolve( Map<String, NonUniqueFieldSelector> nonUniqueContainer, Long delimiterTime, Integer delimiterOccurance) {
        // Trims every selector to entries strictly after the greatest recorded start time. It must
        // run before the loop reads getCurrentResult. This changes the selectors themselves.
        removeUnwantedEntriesFromResult(nonUniqueContainer);
        NavigableMap<Long, List<String>> result = new ConcurrentSkipListMap<>();
        // The flag marks the first selector. Only that one fills result and checks the window.
        AtomicBoolean isFirstNonUniqueContainer = new AtomicBoolean(true);
        Iterator<NonUniqueFieldSelector> fieldNameiter = nonUniqueContainer.values().iterator();
        while (fieldNameiter.hasNext()) {
            NonUniqueFieldSelector nonUniqueFieldSelector = fieldNameiter.next();
            NavigableMap<Long, Map<String,
                    Set<String>>> child = (NavigableMap<Long, Map<String, Set<String>>>) nonUniqueFieldSelector.getCurrentResult();
            if (child == null || child.isEmpty()) {
                return null;
            }
            Set<String> selectedValues = new HashSet<>();
            Iterator<Long> timeIter = null;
            // The first selector walks its own times. Later selectors walk result's times, so they
            // can only narrow it.
            if (isFirstNonUniqueContainer.get()) {   // Get start time of this match only for first field
                //Eventhoug it is contains non unique container Get its first entry only
                timeIter = child.navigableKeySet().iterator();
            } else {
                // remove() on this iterator removes the time from result itself.
                timeIter = result.navigableKeySet().iterator();
            }
            while (timeIter.hasNext()) {
                Long time = timeIter.next();
                if (child.containsKey(time)) {
                    if (isFirstNonUniqueContainer.get() && selectedValues.size() == 0) {    // First field and first entry of multi match
                        //check whether there is possible  value combination else = delimiter occurance
                        boolean isPossibleForCombination = isThisTimePossibleForCombination(nonUniqueContainer, null,delimiterTime, delimiterOccurance, time);
                        if (!isPossibleForCombination) {
                            // The time is skipped, not removed, so the selector's own data stays
                            // intact.
                            continue;
                        } else {
                            nonUniqueFieldSelector.setStartTime(time);
                        }
                    }
                    Iterator<Entry<String, Set<String>>> iter = child.get(time).entrySet().iterator();
                    // The first selector creates the list. Later selectors get the list the first
                    // one built.
                    List<String> selectedDocIDs = result.computeIfAbsent(time,k->{
                        return new ArrayList<>();
                            });
                    List<String> retainIDs = new ArrayList<>();
                    while (iter.hasNext()) {
                        Entry<String, Set<String>> fieldValue = iter.next();
                        if (selectedValues.contains(fieldValue.getKey())) { // Pass to next Field if this field value is already correlated
                            // A value already selected at an earlier time drops this whole time
                            // from result. Iterators of a ConcurrentSkipListMap tolerate this
                            // removal while iterating.
                            result.remove(time);
                            continue;
                        } else if (isFirstNonUniqueContainer.get()) {   // For first Field which has any docID stored , return true
                            // The predicate is always true, so only the first doc id in the set's
                            // iteration order is taken. An empty set adds nothing.
                            fieldValue.getValue().stream().anyMatch(docID -> {
                                selectedDocIDs.add(docID);
                                selectedValues.add(fieldValue.getKey());
                                return true;
                            });
                        } else {    // field rank > 0 given value has only one occurrence
                            Set<String> fieldsDocID = fieldValue.getValue();
                            // Later selectors keep only the first doc id they share with what
                            // earlier selectors selected.
                            selectedDocIDs.stream().anyMatch(docID -> {     // store common doc id
                                if (fieldsDocID.contains(docID)) {
                                    retainIDs.add(docID);
                                    selectedValues.add(fieldValue.getKey());
                                    return true;
                                } else {
                                    return false;
                                }
                            });
                        }

                    }
                    // A time with no doc id left in common is dropped from result.
                    if (!isFirstNonUniqueContainer.get()) {
                        selectedDocIDs.retainAll(retainIDs);
                        if(selectedDocIDs.isEmpty()){
                            timeIter.remove();
                        }
                    }
                } else {
                    timeIter.remove();  // remove timestamp only in unique
                }
            }
            // A single selector with too few distinct values fails the whole call.
            if (selectedValues.size() < delimiterOccurance) {
                return null;
            }
            isFirstNonUniqueContainer.set(false);
        }
        if(result.isEmpty()){
            return null;
        }
        return SortedContainer.getCustomContainer(result, null, true);
    }

    /**
     * Remove all non unique field entries previous to pre condition generated time
     * @param nonUniqueContainer    all non unique field selectors to trim
     * @return start time of all non unique fields (greatest one )
     */
    private static Long removeUnwantedEntriesFromResult(Map<String, NonUniqueFieldSelector> nonUniqueContainer) {
        // 0 means no start time was found. Start times of 0 or below are ignored.
        AtomicLong startTime = new AtomicLong(0);
        if(!nonUniqueContainer.isEmpty()){
            nonUniqueContainer.values().stream().forEach(nonUniqueFieldSelector->{
                Long startPoint = nonUniqueFieldSelector.getStartTime();
                // Keeps the greatest start time. Example: 1000 and 1200 give 1200.
                if(startPoint!=null  && startTime.get() < startPoint){
                    startTime.getAndSet(startPoint);
                }
            });
        }
        if(startTime.get() > 0){
            nonUniqueContainer.values().stream().forEach(nonUniqueFieldSelector->{
                // tailMap excludes the start time itself and returns a view backed by the previous
                // map. Example: start 1200 keeps times from 1201 on.
                nonUniqueFieldSelector.setCurrentResult(((NavigableMap<Long,Map<String,Set<String>>>)nonUniqueFieldSelector.getCurrentResult()).tailMap(startTime.get(),false));
            });
        }
        return startTime.get();
    }
}
