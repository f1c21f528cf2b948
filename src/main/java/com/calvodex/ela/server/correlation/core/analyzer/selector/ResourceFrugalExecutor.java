/*
 * Builds and drives the nested iteration that picks one source container per field for each action
 * of a correlation rule. createRuleContainerSelector first wires a FieldController for every
 * shared field, reusing one already registered for a referenced action and field, then calls
 * createActionContainerSelector per action to trim each source container to its limit and build
 * unique and non-unique selectors. While iterating, an independent FieldSelector records each key
 * it picks in its controller, and a dependent one takes the container stored under the
 * controller's latest key, so independents must move before dependents are reset. Rotation works
 * like an odometer: advance the selector at an index and restart every selector to its right.
 */
package com.calvodex.ela.server.correlation.core.analyzer.selector;

import com.calvodex.ela.server.correlation.common.data.PreProcessDataHandler;
import com.calvodex.ela.server.correlation.core.analyzer.SkipDataAnalyzer;
import com.calvodex.ela.server.correlation.core.criteria.ActionDelimiter;
import com.calvodex.ela.server.correlation.core.criteria.UniqueFieldChain;
import com.calvodex.ela.server.correlation.core.data.FieldDataContainer;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;
import com.calvodex.ela.server.correlation.core.matcher.CommonRelationMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public class ResourceFrugalExecutor implements CorrelationExecutionHandler {

    
    /**
     *
     * @return whether the actionSelector has next
     *      
     */
    @Override
    public boolean actionSelectorHasNext(ActionSelector actionSelector) 
    {
        // With no unique field selectors the action has nothing to iterate.
        if(actionSelector.getSize() == 0) return false;
        // Only the first selector in key order is checked here: once it is exhausted and marked
        // broken, the action reports no next even if selectors after it still hold keys.
        final FieldSelector fSelector = actionSelector.getContainer().get(actionSelector.getKeyList().get(0));
        if(!fSelector.hasNext() && fSelector.isFieldBroken())
        {
            return false;
        }
        // The flag ORs hasNext over all selectors, so the action has a next if at least one
        // selector still has keys, unless some selector is empty, which ends the check with false
        // at once.
        AtomicBoolean flag = new AtomicBoolean();
        for(String key : actionSelector.getKeyList())
        {
            FieldSelector selector = actionSelector.getContainer().get(key);
            if(selector.isEmpty()){
                return false;
            }
            flag.set(flag.get() | selector.hasNext());
        }
        
        return flag.get();
    }

    /**
     * Tries to advance the selector at index, then each one to its left. The first that moves gets
     * every selector to its right restarted. Example with three selectors and index 2: if the
     * third cannot move but the second can, the second advances and the third restarts from its
     * first key. Returns false only when none from index down to 0 can move.
     */
    @Override
    public boolean actionSelectorPerformRotation(int index , ActionSelector actionSelector) 
    {
        do
        {
            final FieldSelector currentSelector = actionSelector.getContainer().get(actionSelector.getKeyList().get(index));
            if(actionSelector.moveToNextElement(currentSelector))
            {
                actionSelectorResetAllRightAfter(index , actionSelector);
                return true;
            }

        } while(--index >= 0);
        
        return false;
    }
 
    @Override
    public boolean actionSelectorReset(ActionSelector actionSelector) 
    {
        // Non-unique selectors are reinitialized only when the action is not broken by a
        // non-unique field; an action with only non-unique fields then needs nothing more and
        // returns here.
        if(!actionSelector.isFieldBrokenByNonUnique())
        {
            Map<String, NonUniqueFieldSelector> nonUniqueContainer = actionSelector.getNonUniqueContainer();
            Iterator itr = nonUniqueContainer.keySet().iterator();
            while (itr.hasNext()) {
                NonUniqueFieldSelector nonUniqueFieldSelector = nonUniqueContainer.get(itr.next());
                nonUniqueFieldSelector.reinitializeNonUniqueFieldSelector();
            }
            if (actionSelector.getSize() == 0) return true;
        }
        // Unique selectors restart in key-list order, so an independent selector records its key
        // in the shared controller before a later dependent selector reads it.
        for(int index = 0 ; index<actionSelector.getSize();index++)
        {
            fieldSelectorReset((FieldSelector) actionSelector.getContainer().get(actionSelector.getKeyList().get(index)));
        }
        
        actionSelector.setRotateNeeded(false);
        // The rotation flag is cleared and a fresh current result is computed from the restarted
        // selectors.
        actionSelector.setCurrentResult(actionSelector.next());
        
        return true;
    }

    /**
     * Selectors at positions up to and including index keep their current keys; only those after
     * it start over.
     */
    @Override
    public void actionSelectorResetAllRightAfter(int index ,ActionSelector actionSelector) 
    {
        for(int i = index+1 ; i<actionSelector.getSize() ; i++)
        {
            fieldSelectorReset(actionSelector.getContainer().get(actionSelector.getKeyList().get(i)));
        }
    }

    
    /**
     * Starts a fresh iterator over the field set. An independent selector takes its first usable
     * key through fieldSelectorNext, which also registers that key with its controller. A
     * dependent selector takes the container stored under the controller's most recent key, so the
     * controlling selector must have chosen a key first. Always returns true.
     */
    public boolean fieldSelectorReset(FieldSelector fieldSelector)
    {
        fieldSelector.setIterator(fieldSelector.getFieldSet().iterator());

        if(fieldSelector.isIndependent())
        {
            fieldSelector.setCurrentResult(fieldSelectorNext(fieldSelector)); 
        } else 
        {
            FeildSelectorImpl.LOGGER.log(Level.FINER , "Selecting from controller(reset)  {0}" , fieldSelector.getCurrentResult());
            fieldSelector.setCurrentResult((SortedContainer)fieldSelector.getDerivedContainer().get(fieldSelector.getController().getField()));
        }

        return true;
    }
    
    /**
     * Returns the next non-empty source container, or null once the keys run out. The current
     * result is cleared first, so a null return also leaves the selector with no current result.
     */
    @Override
    public SortedContainer fieldSelectorNext(FieldSelector fieldSelector)  
    {
        fieldSelector.setCurrentResult(null);
        String key;
        SortedContainer result;
        while(true)
        {
            key = findKey(fieldSelector);
            FeildSelectorImpl.LOGGER.log(Level.FINER,"Key selected  {0}", key);
            
            if(key == null)
            {
                return null;
            } else {
                result = fieldSelector.getDerivedContainer().get(key);


                // A key whose container is missing or empty is removed from the field set through
                // the iterator, so later resets skip it as well, and the loop tries the next key.
                if(result == null || result.isEmpty()){
                    FeildSelectorImpl.LOGGER.log(Level.FINER,"removing field  {0}", key);
                    fieldSelector.getIterator().remove();
                    continue;
                }
                // Recording the key lets dependent selectors in other actions that share this
                // controller follow the same field source.
                if(fieldSelector.isIndependent() && fieldSelector.getController() != null)
                {
                    fieldSelector.getController().addField(key);
                }

                fieldSelector.setCurrentResult(result);
                return result;
            }
        }
    }
    
    /**
     * A null return tells fieldSelectorNext that the selector is exhausted.
     */
    public String findKey(FieldSelector fieldSelector){
        
        if(fieldSelector.hasNext()){
            return fieldSelector.getIterator().next();
        } else {
            return null;
        }
        
    }
    
    /**
     * Runs in two passes over the action list. The first creates or reuses a controller for each
     * shared field. The second builds an ActionSelector per action and stops at the first action
     * whose selector cannot be built, in which case the whole rule gets null instead of a
     * RuleSelector.
     */
    @Override
    public  RuleSelector createRuleContainerSelector(Map<Long, Map<String, Map<String, Long>>> limitMap ,PreProcessDataHandler dataHandler)
    {
        Map<Long , ActionSelector> actionSelectorMap = new HashMap<>();
        Map<Long , Map<String , FieldController>> fieldControllerMap = new HashMap<>();
        
        for(Long actionID : dataHandler.getActionList())
        {
            Map<String, List<Map.Entry<Long, String>>> sharedFieldRef = dataHandler.getSharedFieldData(actionID);
            // Actions without shared-field data get no entry, so createActionContainerSelector
            // receives a null controller map and gives their fields no controller.
            if(sharedFieldRef != null){
                Map<String , FieldController> actionShFieldMap;
                if(fieldControllerMap.containsKey(actionID))
                {
                    actionShFieldMap = fieldControllerMap.get(actionID);
                } else{
                    actionShFieldMap = new HashMap<>();
                    fieldControllerMap.put(actionID ,actionShFieldMap);
                }
                sharedFieldRef.forEach((field,ref) ->{
                    actionShFieldMap.put(field , findSharedFieldFef(actionID ,fieldControllerMap,ref));
                });
            }
        }
        
        PreProcessDataSelector.LOGGER.log(Level.FINER ,"fieldControllerMap : {0}" ,fieldControllerMap);
                
        if(!dataHandler.getActionList().stream().allMatch(actionID -> {
            Map<String, Map<String, SortedContainer>> actionContainer = ((FieldDataContainer) dataHandler.getOriginalContainer().get(actionID)).getDirectMap();
            ActionDelimiter delimiter = dataHandler.getActionDelimiter(actionID);
            Map<String, FieldController> controllerMap = fieldControllerMap.get(actionID);
            Map<String, Map<String, Long>> actionLimitMap = limitMap.get(actionID);
        
            PreProcessDataSelector.LOGGER.log(Level.FINER,"Action Map : {0}",actionLimitMap);
        
            ActionSelector selector = createActionContainerSelector(actionID, delimiter , actionLimitMap ,controllerMap ,actionContainer,dataHandler);
            if(selector == null ) return false;
            actionSelectorMap.put(actionID, selector);
            return true;
        
        })){
            PreProcessDataSelector.LOGGER.log(Level.FINER,"Invalid Rule container returned for : {0}",dataHandler.getActionList());
            return null;
        }
        
        PreProcessDataSelector.LOGGER.log(Level.FINER,"Rule container selected : {0}",actionSelectorMap);
        
        return new RuleSelector(dataHandler.getActionList(), actionSelectorMap);
    }
    
    /**
     * Scans the references in order and returns the first controller already registered for a
     * referenced action and field; otherwise it creates a new controller owned by actionID.
     * Example: if action 1 and action 2 each list field ip of the other, action 1 is handled first
     * and gets a new controller, then action 2 finds it under action 1 and shares the same
     * instance.
     */
    public FieldController findSharedFieldFef(Long actionID , Map<Long , Map<String , FieldController>> fieldControllerMap , List<Map.Entry<Long, String>> ref){
        int size = ref.size();
        for(int index = 0; index < size;index++){
            Map.Entry<Long, String> refEntry = ref.get(index);
            Long remoteActionID = refEntry.getKey();
            String remoteField = refEntry.getValue();
            Map<String, FieldController> fieldMap = fieldControllerMap.get(remoteActionID);
            if(fieldMap != null && fieldMap.containsKey(remoteField)){
                return fieldMap.get(remoteField);
            }
        }
        
        return new ResourceFrugalFieldController(actionID);
    }

   
    /**
     * For every field in limitMap, each source container is cut to its keys up to and including
     * the source's limit through an inclusive headMap. Without a delimiter every trimmed source is
     * kept. With a delimiter, a unique field keeps a source only if CommonRelationMatcher accepts
     * it, while a non-unique field keeps all of them. A field left with no sources, or any
     * exception while building one, makes the method return null.
     */
    public  ActionSelector createActionContainerSelector(Long actionID , ActionDelimiter delimiter,  Map<String, Map<String, Long>> limitMap ,Map<String , FieldController> controllerMap, Map<String, Map<String, SortedContainer>> actionContainer,PreProcessDataHandler dataHandler) 
    {
      
        UniqueFieldChain chaine = dataHandler.getUniqueFieldChain(actionID);
        Map<String, FieldSelector> fieldSeclectorsMap = new HashMap<>();
        Map<String, NonUniqueFieldSelector> nonUniqueSeclectorsMap = new HashMap<>();
        
        // allMatch stops at the first field that fails, so no selectors are built for the fields
        // after it.
        final boolean test = limitMap.entrySet().stream().allMatch(entry -> 
        { 
            try
            {
                String field = entry.getKey();
                final boolean isNonUnique = chaine != null && chaine.isNonUnique(field);
                Map<String,Long> fieldSourceMap = entry.getValue();
                Map<String, SortedContainer> originalfieldSourceMap =  actionContainer.get(field);
                Map<String, SortedContainer> derivedfieldSourceMap;
                derivedfieldSourceMap = new ConcurrentHashMap<>();
                
                fieldSourceMap.forEach((fieldSource,containerLimit) -> {
                    SortedContainer container = originalfieldSourceMap.get(fieldSource);
                    if(delimiter==null)
                    {
                        container =  SortedContainer.getCustomContainer(container.headMap(containerLimit, true), false,null,container.getDataMarker());
                        derivedfieldSourceMap.put(fieldSource ,container );
                    } else
                    {
                        Long startPoint=null;
                        if(delimiter.getOccurrence()>1)
                        {
                            if((startPoint=SkipDataAnalyzer.getPossibleSASPoint(container, delimiter.getOccurrence(),true))!=null)
                            {
                                container =  SortedContainer.getCustomContainer(container.headMap(containerLimit, true),false,null,container.getDataMarker());
                            }
                            else
                            {
                                container =  SortedContainer.getCustomContainer(container.headMap(containerLimit, true),false,null,container.getDataMarker());
                            }
                        }else
                        {
                            container =  SortedContainer.getCustomContainer(container.headMap(containerLimit, true),false,null,container.getDataMarker());
                        }
                        // Non-unique fields skip the relation match and keep every trimmed source.
                        if(!isNonUnique)
                        {
                            if(CommonRelationMatcher.get().match(delimiter, container))
                            {
                                derivedfieldSourceMap.put(fieldSource ,container );
                            }
                            else
                            {
                                PreProcessDataSelector.LOGGER.log(Level.FINER ,"CommonRelationMatcher returned false for  : {0}" ,container);
                            }
                        } else
                        {
                            derivedfieldSourceMap.put(fieldSource ,container );
                        }
                    }
                });
                
                PreProcessDataSelector.LOGGER.log(Level.FINER ,"derivedfieldSourceMap created  : {0}" ,derivedfieldSourceMap);
                if(derivedfieldSourceMap.isEmpty())
                    return false;
                

                FieldController controller = null;
                FieldSelector fieldSelector = null;
                
                // A controller is attached only to fields listed as shared for this action; the
                // rest get null.
                if(controllerMap != null && controllerMap.containsKey(field))
                {
                    controller = controllerMap.get(field);
                }
                
                // Non-unique fields get their own map and stay out of the key list, so rotation
                // never steps through them.
                if(isNonUnique)
                {
                    nonUniqueSeclectorsMap.put(field , new NonUniqueFieldSelector(actionID ,derivedfieldSourceMap));
                } else
                {
                    fieldSelector = new FeildSelectorImpl(actionID , derivedfieldSourceMap.keySet() ,derivedfieldSourceMap,controller );
                    fieldSeclectorsMap.put(field,fieldSelector);
                }
                
                return true;
            } catch(Exception exp)
            {
                exp.printStackTrace();
                return false;
            } 
        }); 
        
        if(!test) return null;

        // The key list is taken from a HashMap key set, so the order in which unique fields rotate
        // follows the map's iteration order.
        return new ActionSelector(new ArrayList<>(fieldSeclectorsMap.keySet()) , fieldSeclectorsMap,nonUniqueSeclectorsMap ,delimiter ,false);
    }

}
