/* Stand-in for the task engine's task contract: the engine runs executeTask for each due schedule or asynchronous request. */
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext taskContext) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
