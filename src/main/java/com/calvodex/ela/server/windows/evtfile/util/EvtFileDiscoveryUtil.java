/*
 * Helpers for event-log file discovery: they read configured file names and the discovery timeout
 * from the database, and they list the .evt and .evtx files in a device's Windows log folder.
 * Listing first tries the folder as a UNC administrative-share path through java.io.File. If that
 * path cannot be listed, it falls back to an SMB session built from the device's stored
 * credentials. formatString turns each file name into a log name.
 */
package com.calvodex.ela.server.windows.evtfile.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.smb.SMBObject;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EvtFileDiscoveryUtil {

  public static final String EVTVWR_LOCATION = System.getenv("SystemRoot")
      .replace("\\", "//") + "//System32//winevt//Logs//";

  /**
   * Returns EVTFILE_NAME for this device's rows whose ISCONFIGURED is true, or an empty list when
   * there are none.
   */
  public static List<String> getConfiguredFileList(long deviceId)
      throws DataAccessException {

    List<String> configuredFileList = new ArrayList<String>();
    Criteria crit = new Criteria(
        Column.getColumn("ELAWindowsEvtFilesInfo", "DEVICE_ID"),
        deviceId, 0);
    crit = crit.and(
        new Criteria(Column.getColumn("ELAWindowsEvtFilesInfo", "ISCONFIGURED"),
            true, 0));
    DataObject dobj = PersistenceDBUtil.getPersistence()
        .get("ELAWindowsEvtFilesInfo", crit);
    Iterator<?> itr = dobj.getRows("ELAWindowsEvtFilesInfo");

    while (itr.hasNext()) {
      Row row = (Row) itr.next();
      configuredFileList.add((String) row.get("EVTFILE_NAME"));
    }
    return configuredFileList;
  }

  /**
   * CONF_VALUE is stored as text, so a value that is not a number makes Long.valueOf throw
   * NumberFormatException.
   */
  public static Long getDiscoveryTimeOut() throws DataAccessException {
    DataObject dobj = PersistenceDBUtil.getPersistence().get("SystemConfigurations",
            new Criteria(Column.getColumn("SystemConfigurations", "CONF_NAME"),
                "EvtFile_DiscoveryTimeOut", 0));
    return Long.valueOf((String) dobj.getFirstValue("SystemConfigurations", "CONF_VALUE"));
  }

  public static List<String> getKeyListFromEvtVwr(long deviceId)
      throws Exception {

    List<String> keyList = new ArrayList<String>();
    Map<String, String> cred = DeviceUtil.getDeviceBasicDetails(deviceId);
    String deviceName = cred.get("DEVICE_NAME");
    String location = "\\\\" + deviceName + "\\"
        + EVTVWR_LOCATION.replaceAll("/", "\\\\").replace(':', '$');

    File file = new File(location);
    File[] files = file.listFiles(new FileFilter() {
      public boolean accept(File name) {
        return name.getName().endsWith(".evtx")
              || name.getName().endsWith(".evt");
      }
    });

    // listFiles returns null when the path cannot be read and an empty array when no file matches,
    // and these two cases take different routes below.
    if (files != null && files.length > 0) {
      for (int i = 0; i < files.length; i++) {
        String formattedName = formatString(files[i].toString());
        keyList.add(formattedName);
      }
    } else {
      // Share is readable but holds no event log files
      if (file.listFiles() != null) {
        throw BaseStatusCode
            .getBaseStatusCode(9735);
      }
      // Reached only when the folder could not be listed at all; an SMB session using the stored
      // user, password and domain lists EVTVWR_LOCATION instead, keeping only .evt and .evtx
      // names.
      HostCredential credential = HostCredentialHandler.getCustomCredential(
          deviceName, cred.get("USERNAME"), cred.get("PASSWORD"),
          cred.get("DOMAIN_NAME"));
      SMBObject smbObject = new SMBObject(credential);
      LinkedHashMap<String, Boolean> fileList = smbObject.listFiles(EVTVWR_LOCATION);
      for (Map.Entry<String, Boolean> fileEntry : fileList.entrySet()) {
        String fileName = fileEntry.getKey();
          if (fileName.endsWith(".evt") || fileName.endsWith(".evtx")) {
            keyList.add(formatString(fileName));
          }
      }
      smbObject.close();
    }
    return keyList;
  }
  
  /**
   * Keeps the text after the last backslash, removes the extension and turns "%4" into "/"; for
   * example "...\Logs\Microsoft-Windows-Foo%4Operational.evtx" becomes
   * "Microsoft-Windows-Foo/Operational". Both callers pass only names ending in .evt or .evtx, so
   * a dot is always present.
   */
  private static String formatString(String path) {
    path = path.substring(path.lastIndexOf("\\") + 1);
    path = path.substring(0, path.lastIndexOf("."));
    path = path.replaceAll("%4", "/");
    return path;
  }
}
