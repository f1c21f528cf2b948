/*
 * Queues node IDs whose IP addresses should be rechecked. The first getInstance call builds a
 * priority queue and starts DeviceIPValidator threads that drain it; callers then enqueue IDs
 * through add, with or without a priority.
 */
package com.calvodex.ela.server.logsource.device.monitors;

import com.calvodex.ela.server.common.executors.processor.ELAMaxProcessorInfo;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;
import com.calvodex.itsf.common.executors.queue.priority.Priority;
import com.calvodex.itsf.common.executors.queue.priority.PriorityQueueField;

import java.util.concurrent.PriorityBlockingQueue;

public class DeviceIPMonitor
{
  private static DeviceIPMonitor instance = null;
  private ConcurrentQueue<PriorityQueueField<Long>> queue             = null;
  private DeviceIPMonitor()
  {
    // The queue is backed by a PriorityBlockingQueue, so entries leave in the order given by
    // PriorityQueueField's comparison, not in arrival order.
    queue = new CommonQueueImpl<PriorityQueueField<Long>>(new PriorityBlockingQueue<PriorityQueueField<Long>>());
    DeviceIPValidator processor = new DeviceIPValidator(queue);
    // A single validator object is started once per configured thread count, so every thread
    // shares that processor and this queue; threads are named EventlogIPMonitor-0,
    // EventlogIPMonitor-1 and so on.
    for (int threads = 0; threads < ELAMaxProcessorInfo.getIpvalidator_static(); threads++){
      Thread thread = processor.start();
      thread.setName("EventlogIPMonitor-"+threads);
    }
  }

  public static DeviceIPMonitor getInstance()
  {
    if (instance == null)
    {
      instance = new DeviceIPMonitor();
    }
    return instance;
  }

  public void add(Long data) throws Exception
  {
    PriorityQueueField<Long> entry = new PriorityQueueField<Long>(data);
    // An entry equal to one already waiting is not added again, so repeated requests for the same
    // node collapse into one; equality is whatever PriorityQueueField defines.
    if (!this.queue.contains(entry)) this.queue.add(entry);
  }

  public void add(Long data, Priority priority) throws Exception
  {
    PriorityQueueField<Long> entry = new PriorityQueueField<Long>(data, priority);
    if (!this.queue.contains(entry)) this.queue.add(entry);
  }
}
