package com.calvodex.itsf.common.correlation.core.executors;

/**
 * This interface marks command objects which can be executed asynchronously.
 *
 * All Command which does task parallelly should implement CorrelationExecutor interface.
 */
public interface CorrelationExecutor extends StatusMonitor{

    /**
     * executes the command object
     */
    public void execute();
    
   
    /**
     *
     * returns the identity for this particular CorrelationExecutor.
     */
    public Object getIdentity();

}
