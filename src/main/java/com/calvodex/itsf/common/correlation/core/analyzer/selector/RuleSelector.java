package com.calvodex.itsf.common.correlation.core.analyzer.selector;

import com.calvodex.itsf.common.correlation.core.data.ResponseContainer;
import com.calvodex.itsf.common.correlation.core.data.SortedContainer;
import com.calvodex.itsf.common.correlation.util.CorrelationFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Steps through combinations across actions in keyList order, like an odometer whose last action
 * turns fastest.
 */
public class RuleSelector 
{

    private final Map<Long , ActionSelector> container;
    protected final Map<Long , SortedContainer> currentResult = new ConcurrentHashMap<>();
    private CorrelationExecutionHandler correlationExecutionHandler;
    private List<Long> keyList;
    private int size;
    private boolean rotateNeeded = false;
    private int rotateInitiater;
    
    public RuleSelector(List<Long> list , Map<Long , ActionSelector> container)
    {
        this.container = container;
        this.keyList = list;
        this.size = keyList.size();
        // Rotation starts at the last action unless next() stopped at an empty one.
        this.rotateInitiater = size -1;
        try {
            this.correlationExecutionHandler = CorrelationFactory.getCorrelationCoreConfigAdapter().getCorrelationExecutorHandlerClass();
        } catch (Exception e) {
            this.correlationExecutionHandler = null;
        }
    }
           
    public Map<Long , SortedContainer> next()
    {
        
        // Each call after the first advances before reading, so the first call after construction
        // or reset returns the combination set up by reset.
        if(rotateNeeded)
        {
            if(!performRotation(rotateInitiater, container))
            {
                Logger.getLogger(RuleSelector.class.getName()).log(Level.FINER,"Rule selector rotation failed with rotation initiator {0}. Terminating analysis" ,rotateInitiater);
                // Failing here means no action at or left of the initiator can advance. This is
                // reported as an exception, not as a null.
                throw new IllegalStateException("Rule selector rotation failed");
            }
        }
        
        // The returned map is the same instance on every call and is cleared here, so callers must
        // copy it to keep it.
        this.currentResult.clear();
        
        for(int index = 0 ; index<size;index++){

            Long key = keyList.get(index);
            ActionSelector value = container.get(key);
            SortedContainer rContainer =  value.getCurrentResult();
            
            // An empty action ends this call with null. The next call then rotates from that
            // action instead of the last one.
            if(rContainer == null || rContainer.isEmpty())
            {
                rotateNeeded = true;
                rotateInitiater = index;
                return null;
            }
            
            currentResult.put(key,rContainer);
        }
        
        if(!rotateNeeded)
            rotateNeeded =true;
        
        rotateInitiater = size -1;
        
        return currentResult;
        
    }
    
    public boolean hasNext() 
    {
        // If the first action is not broken by a non-unique field, there is always a next.
        // Otherwise any action with a next is enough, unless the first action has neither a next
        // nor a current result.
        ActionSelector actionSelector = container.get(keyList.get(0));
        
        if(!actionSelector.isFieldBrokenByNonUnique())
            return true;
        
        if(!correlationExecutionHandler.actionSelectorHasNext(actionSelector)){
            if(actionSelector.getCurrentResult()==null)
                return false;
        }
        
        return keyList.stream().anyMatch((key) -> {
            return correlationExecutionHandler.actionSelectorHasNext(container.get(key));
        }); 
        
    }
    private boolean performRotation(int rotateInitiater , Map<Long , ActionSelector> container )
    {
        int index = rotateInitiater;
        while(true) {
            
            ActionSelector currentSelector = container.get(keyList.get(index));
            
            // An action not broken by a non-unique field advances with a single next() call. Any
            // other action goes through moveToNextElement, which keeps trying while keys remain.
            if(!currentSelector.isFieldBrokenByNonUnique())
            {
                SortedContainer nextResult = currentSelector.next();
                if(nextResult!=null)
                {
                    resetAllRightAfter(index);
                    return true;
                }
                else if(--index>=0)
                {
                    continue; 
                }
                else
                {
                    return false;
                }
            } 
            
            if(moveToNextElement(currentSelector))
            {
                resetAllRightAfter(index);
                return true;
            } else if(--index <0)
            {
                return false;
            }
        }
    }
    
    private boolean moveToNextElement(ActionSelector selector)
    {
        while(correlationExecutionHandler.actionSelectorHasNext(selector))
        {
            final SortedContainer next = selector.next();

            if(next !=null ) return true;

            if(correlationExecutionHandler.actionSelectorHasNext(selector)) selector.updateRotationInitIndex();
        }

        return false;
    }
    
    private void resetAllRightAfter(int i)
    {
        // Actions at and left of i keep their current result; each action to the right restarts
        // from its first combination.
        for(int index = i+1 ; index < size ;index++){
            correlationExecutionHandler.actionSelectorReset(container.get(keyList.get(index)));
        }
    }

    @Override
    public String toString()
    {
        return container.toString();
    } 

    public void clean(Map<Long , ResponseContainer> clean)
    {
        clean.forEach((action , value) -> {
            container.get(action).clean(value);
        });
    }
}
