package com.calvodex.itsf.common.correlation.core.analyzer.selector;

import com.calvodex.itsf.common.correlation.data.PreProcessDataHandler;
import com.calvodex.itsf.common.correlation.core.constants.ActionType;
import com.calvodex.itsf.common.correlation.core.criteria.UniqueFieldChain;
import com.calvodex.itsf.common.correlation.core.action.CorrelationActionImpl;
import com.calvodex.itsf.common.correlation.core.data.SortedContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds, per action, the last record time of each field source. Callers use these as processing
 * limits.
 */
public class PreProcessDataSelector {
    public static final Logger LOGGER = Logger.getLogger(PreProcessDataSelector.class.getName());

    /**
     * Format limit maps (action: (field: (source:time))) from actions added to preprocess.Return null if the
     * given preprocess unable to process (atleast for one field any one source)
     * @param  dataHandler
     * @return
     */
    public static Map<Long,Map<String,Map<String,Long>>> getCurrentProcessingLimitMap(PreProcessDataHandler dataHandler)
    {
        // This map is filled inside allMatch. On failure the partly filled map is discarded and
        // null is returned.
        Map<Long,Map<String,Map<String,Long>>> limitMap = new HashMap<>();

            // allMatch stops at the first action that yields no limits. An empty original
            // container gives an empty map, not null.
            if (dataHandler.getOriginalContainer().entrySet().stream().allMatch(entry -> {
                boolean isFiledSucceed = false;
                Long configuredAction = entry.getKey();
                Map<String, Map<String, SortedContainer>> orgChildContainer = entry.getValue().getFieldDataContainer().getDirectMap();
                int actionType = dataHandler.getActionType(configuredAction);
                Map<String, List<Map.Entry<Long, String>>> sharedFieldRef = dataHandler.getSharedFieldData(configuredAction);
                UniqueFieldChain uniqueFieldCondn = dataHandler.getUniqueFieldChain(configuredAction);
                // Type is tested by divisibility, so the order of checks matters. A type divisible
                // by SHARED takes the hybrid path even if it is also divisible by UNIQUE. A type
                // divisible by neither takes the common path.
                if ((actionType % ActionType.SHARED.getValue()) == 0) {
                    Map<String,Map<String,Long>> action = getHybridFieldsLimit(actionType,uniqueFieldCondn,sharedFieldRef,orgChildContainer,dataHandler.getOriginalContainer());
                    if(action == null || (action!= null && action.isEmpty())) {
                        return isFiledSucceed;
                    }else {
                        limitMap.put(configuredAction,action);
                    }
                } else if ((actionType % ActionType.UNIQUE.getValue()) == 0) {
                    Map<String,Map<String,Long>> action = getUniqueFieldsLimit(uniqueFieldCondn,null, orgChildContainer);
                    if(action == null || (action!= null && action.isEmpty())) {
                        return isFiledSucceed;
                    }else {
                        limitMap.put(configuredAction,action);
                    }
                } else {
                    Map<String,Map<String,Long>> action = getCommonFieldsLimit(orgChildContainer);
                    if(action == null || (action!= null && action.isEmpty())) {
                        return isFiledSucceed;
                    }else {
                        limitMap.put(configuredAction,action);
                    }
                }
                    isFiledSucceed = true;
                    return isFiledSucceed;
            })) {
                LOGGER.log(Level.FINER,"Limit map formatted : {0}",limitMap);
                return limitMap;
            }
            LOGGER.log(Level.FINER, "Unable to get Limit map");
            return null;
    }
    /**
     * @param uniqueFieldCondn
     * @param only
     * @param orgChildContainer
     * @return  null if unable to find last data for any one of the unique field
     */
    private static Map<String,Map<String,Long>> getUniqueFieldsLimit(UniqueFieldChain uniqueFieldCondn, Set<String> only,Map<String, Map<String, SortedContainer>> orgChildContainer) {
        Map<String,Map<String,Long>> action = new ConcurrentHashMap<>();
        // Restarts from the head so that the whole chain is walked, whichever node was passed in.
        uniqueFieldCondn = uniqueFieldCondn.getHead();
        do {
            if((only == null) || only.contains(uniqueFieldCondn.getFieldName())) {
                String fieldName = uniqueFieldCondn.getFieldName();
                // The field must be present in orgChildContainer, since it is dereferenced. A
                // field with no sources fails the whole action.
                Map<String,SortedContainer> sourceContainer = orgChildContainer.get(fieldName);
                if(sourceContainer.isEmpty()){
                    return null;
                }
                    Map<String, Long> childField = new ConcurrentHashMap<>();
                    action.put(fieldName, childField);
                    sourceContainer.forEach((fieldSource, docContainer) -> {
                        // Empty sources are skipped, so a field can be put with an empty source
                        // map.
                        if (!docContainer.isEmpty()) {
                            childField.put(fieldSource, docContainer.lastKey());
                        }
                    });
            }else{
                LOGGER.log(Level.FINER,"Field rejected from given condn");
            }
        }while((uniqueFieldCondn = uniqueFieldCondn.next()) != null);
        return action;
    }

    private static Map<String,Map<String,Long>> getHybridFieldsLimit(int actiontype, UniqueFieldChain uniqueFieldCondn, Map<String, List<Map.Entry<Long, String>>> sharedFieldRef, Map<String, Map<String, SortedContainer>> orgChildContainer, Map<Long, CorrelationActionImpl> originalContainer) {
        Map<String,Map<String,Long>> action = new ConcurrentHashMap<>();
        // Unique fields that are also shared are left to the shared path. Example: chain {a,b}
        // with shared {b} limits a here and b below.
        if (((actiontype % ActionType.UNIQUE.getValue()) == 0) && ((actiontype % ActionType.SHARED.getValue()) == 0)) {
            //uninon - sharedfield
            Set<String> uniqueFields = new HashSet<>();
            UniqueFieldChain temp = uniqueFieldCondn.getHead();
            do{
                uniqueFields.add(temp.getFieldName());
            } while((temp = temp.next()) != null);
            uniqueFields.removeAll(sharedFieldRef.keySet());
            if(!uniqueFields.isEmpty()) {
                Map<String,Map<String,Long>> uniqueAction = getUniqueFieldsLimit(uniqueFieldCondn,uniqueFields,orgChildContainer);
                if(uniqueAction == null || (uniqueAction!= null && uniqueAction.isEmpty())) {
                    return null;
                }
                action.putAll(uniqueAction);
            }
        }
        if ((actiontype % ActionType.SHARED.getValue()) == 0) {
            //shared
            Map<String,Map<String,Long>> sharedAction = getSharedFieldsLimit(sharedFieldRef, orgChildContainer, originalContainer);
            if(sharedAction == null || (sharedAction!= null && sharedAction.isEmpty())) {
                return null;
            }
            action.putAll(sharedAction);
        }
        return action;
    }

    private static Map<String,Map<String,Long>> getSharedFieldsLimit(Map<String, List<Map.Entry<Long, String>>> sharedFieldRef, Map<String, Map<String, SortedContainer>> orgChildContainer, Map<Long, CorrelationActionImpl> originalContainer) {
        Map<String,Map<String,Long>> action = new ConcurrentHashMap<>();
        // A shared field fails when none of its sources has data usable as a limit. One failing
        // field makes the whole result null.
        if(!sharedFieldRef.entrySet().stream().allMatch(entry->{
            String field = entry.getKey();
            List<Map.Entry<Long,String>> ref = entry.getValue();
            Map<String,SortedContainer> orgchildField = orgChildContainer.get(field);
            List<String> selectedFieldSource = new ArrayList<>();
            orgchildField.forEach((source,value)->{
                // A source is kept only if every referenced (action, field) container also holds
                // that source. Each reference must resolve to a non-null container.
                if(ref.stream().allMatch(remoteLink->{
                    Map<String, SortedContainer> container = originalContainer.get(remoteLink.getKey()).getFieldDataContainer().getDirectMap().get(remoteLink.getValue());
                    if (container.containsKey(source)) {
                        return true;
                    }
                    return false;
                }))
                {
                    selectedFieldSource.add(source);
                }
            });

            if(selectedFieldSource.isEmpty()) {
                return false;
            }else {
                Map<String, Long> childField = new ConcurrentHashMap<>();
                for(int index=0; index<selectedFieldSource.size();index++){
                    String fieldSource = selectedFieldSource.get(index);
                    SortedContainer docContainer = orgchildField.get(fieldSource);
                    if (!docContainer.isEmpty()) {
                        childField.put(fieldSource, docContainer.lastKey());
                    }
                }
                if(childField.isEmpty()) {
                    return false;
                }
                action.put(field, childField);
            }
            return true;
        })){
           return null;
        }
        return action;

    }

    /**
     * There is no failure case here. Every field is put, even one whose sources are all empty.
     */
    private static Map<String,Map<String,Long>> getCommonFieldsLimit(Map<String, Map<String, SortedContainer>> orgChildContainer) {
        Map<String,Map<String,Long>> action = new ConcurrentHashMap<>();
        orgChildContainer.forEach((field,orgchildField)->{
            Map<String, Long> childField = new ConcurrentHashMap<>();
            action.put(field,childField);
            orgchildField.forEach((fieldSource,docContainer)->{
                if(!docContainer.isEmpty()) {
                    childField.put(fieldSource, docContainer.lastKey());
                }
            });
        });
        return action;
    }

}
