/* Stand-in for the task engine's task failure; a failed scheduled run is audited as FAILURE and retried when the schedule has a retry handler. */
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

    public TaskExecutionException() {
        super();
    }

    public TaskExecutionException(String message) {
        super(message);
    }
}
