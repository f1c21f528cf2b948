package com.calvodex.wsmfw.apf.acf.action.queue;

import java.util.LinkedList;

/**
 * This class holds the modules for creating queue, to be submitted to APF action queue table
 */

public class APFActionQueueBean 
{
    private final LinkedList<Object> queue = new LinkedList<Object>();
    
    public void addToQueue(Object data) throws Exception
    {
        // Each item becomes a queue row when it is added, not when the queue is submitted.
        queue.add(APFActionQueueUtil.createActionQueueRow(data));
    }
    
    public void submitQueue() throws Exception
    {
        APFActionQueueUtil.submitActionQueue(queue);
    }

    /**
     * Returns the live list, so changes made through it are part of what submitQueue sends.
     */
    public LinkedList<Object> getQueue() 
    {
        return queue;
    }

    public boolean isEmpty()
    {
        return queue.isEmpty();
    }
}
