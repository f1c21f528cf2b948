/*
 * Worker logic for the monitor's threads. Each item taken from the shared queue is a node ID. It
 * is used to load that node's DataObject through DeviceIPOperation.getUpdateIpDeviceDO, which is
 * then handed to updateDevicesIP. Any exception for one item is caught and logged, so process
 * never throws it back to the caller.
 */
package com.calvodex.ela.server.logsource.device.monitors;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.itsf.common.executors.processor.CommonQueueProcessor;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;
import com.calvodex.itsf.common.executors.queue.priority.PriorityQueueField;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceIPValidator extends CommonQueueProcessor<PriorityQueueField<Long>>
{
  private static final Logger LOGGER = Logger.getLogger(DeviceIPValidator.class.getName());
  /**
   * Shared by every thread started from this processor; DeviceIPOperation has no instance fields,
   * so the threads share no mutable state through it.
   */
  private DeviceIPOperation deviceIPOperation =new DeviceIPOperation();

  public DeviceIPValidator(ConcurrentQueue<PriorityQueueField<Long>> queue) throws IllegalArgumentException
  {
    super(queue, "IPValidatorProcessor");
  }

  @Override
  protected PriorityQueueField<Long> getData() throws InterruptedException
  {
	// May wait for an entry; an interrupt surfaces as InterruptedException to
	// CommonQueueProcessor.
	return (PriorityQueueField<Long>) this.queue.get();
  }

  @Override
 public void process(PriorityQueueField<Long> data)
  {
    try
    {
    	processDevice(data);
    } catch (Exception exp)
    {
      LOGGER.log(Level.FINE, "Unable to process request for Device  " + data + "  details : " + exp.getMessage());
    }
  }

  private void processDevice(PriorityQueueField<Long> nodeID) throws DataAccessException{
	  Criteria crit = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), nodeID.getData(), QueryConstants.EQUAL);
	  DataObject dobj = DeviceIPOperation.getUpdateIpDeviceDO(crit);
	  // An empty result means no node row matches the queued ID, so nothing is updated.
	  if(!dobj.isEmpty())deviceIPOperation.updateDevicesIP(dobj);
	  else LOGGER.log(Level.FINE,"No such device found  "+nodeID.getData());
  }

}
