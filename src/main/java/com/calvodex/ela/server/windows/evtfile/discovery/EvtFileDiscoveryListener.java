/*
 * Stores, for each device, the event-log files found on it in the ELAWindowsEvtFilesInfo table.
 * addRow lists the log files on the device's share, drops unsupported sources, deletes the
 * device's existing rows and inserts the new list. It marks as configured the names given in the
 * ADDED_EVENT_FILES property. Rows are buffered in one DataObject and written every limit rows,
 * and flush writes the rest. Failures are not thrown; SMB and status-code errors are passed back
 * through EvtFileDiscoveryHandler.STATUS_HOLDER.
 */
package com.calvodex.ela.server.windows.evtfile.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.hierynomus.smbj.common.SMBException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.jni.listner.ELANativeFlushableListener;
import com.calvodex.ela.server.windows.evtfile.util.EvtFileDiscoveryUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.constants.EvtFileConfigConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class EvtFileDiscoveryListener implements ELANativeFlushableListener {
  
  private final static Logger LOGGER = Logger
      .getLogger(EvtFileDiscoveryListener.class.getName());
  private DataObject dobj;
  
  private final int limit;
  
  private final long deviceId;
  
  /**
   * When this already equals deviceId, addRow skips the delete and insert; it is reset to 0 once a
   * pass completes.
   */
  private long flagID=0;
  public List<String> failaddkeylist;
  public List<String> faildelkeylist;

  public void setaddkey(List<String> key){
    this.failaddkeylist = key;
  }
  public void setdelkey(List<String> key){
    this.faildelkeylist = key;
  }
  private EvtFileDiscoveryListener(int limit, long deviceId)
      throws DataAccessException {
    this.limit = limit;
    this.deviceId = deviceId;
    this.dobj = PersistenceDBUtil.getPersistence().constructDataObject();
  }

  /**
   * Construction fails with DataAccessException if no DataObject can be created.
   */
  public static EvtFileDiscoveryListener init(int limit, long deviceId)
      throws DataAccessException {
    return new EvtFileDiscoveryListener(limit, deviceId);
  }

  public void addRow(Properties filesInfo) {

    List<String> evtFileList = new ArrayList<String>();
    int i = 0;
    // File names already configured for collection; matching rows get ISCONFIGURED set to true,
    // and the others leave that column unset.
    List<String> addedFiles = (ArrayList<String>) filesInfo.get("ADDED_EVENT_FILES");

    try {
      evtFileList = EvtFileDiscoveryUtil.getKeyListFromEvtVwr(deviceId);
      // Names in UNSUPPORTED_EVENTSOURCES are dropped before any rows are built.
      evtFileList.removeAll(EvtFileConfigConstants.UNSUPPORTED_EVENTSOURCES);

      if (flagID != deviceId) {
        flagID = deviceId;
        // All existing rows for this device are deleted first, so after the inserts the table
        // holds only the latest listing.
        PersistenceDBUtil.getPersistenceLite()
            .delete(new Criteria(Column
                .getColumn("ELAWindowsEvtFilesInfo", "DEVICE_ID"),
                deviceId, 0));
        for (String evtFile : evtFileList) {
          Row row = new Row("ELAWindowsEvtFilesInfo");
          row.set("DEVICE_ID", deviceId);
          row.set("EVTFILE_NAME", evtFile);

          if (addedFiles.contains(evtFile)) {
            row.set("ISCONFIGURED", true);
          }

          dobj.addRow(row);
          i++;
          // Batches the writes: with limit 100 and 250 files, commits happen after 100 and after
          // 200 rows, and the remaining 50 are written by the check below.
          if (i == limit) {
            commit();
            i = 0;
          }
        }
        if (i > 0) {
          commit();
        }
        flagID = 0;
      }
    } catch (SMBException s) {
      EvtFileDiscoveryHandler.STATUS_HOLDER.put(deviceId,
          7426);
      LOGGER.info("Failed in add Row " + s);
    } catch (BaseStatusCode b) {
      EvtFileDiscoveryHandler.STATUS_HOLDER.put(deviceId,
          (int) b.getOrgStatusCode());
      LOGGER.info("Failed in add Row. Not able to collect evtx file names");
    } catch (Exception e) {
      flagID = 0;
      LOGGER.info("Failed in add Row " + e);
    }
  }

  @Override
  public boolean isCompleted() {
    return false;
  }

  @Override
  public void flush() throws IOException {
      // Writes only when rows are still buffered, so an empty flush does no database call.
      if (this.dobj.size("ELAWindowsEvtFilesInfo") > 0) {
          this.commit();
        }
  }

  /**
   * A DataAccessException is logged and not rethrown, so addRow and flush return normally even
   * when the write fails.
   */
  private void commit() {
    try {
      PersistenceDBUtil.getPersistence().update(dobj);
    } catch (DataAccessException e) {
      LOGGER.info("Failed to commit " + e);
    }
  }
  public ArrayList<String> getOUToTriggerFullSync(){
    return new ArrayList<String>();
  }
}
