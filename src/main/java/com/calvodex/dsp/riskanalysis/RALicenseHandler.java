/*
 * Checks configured risk-analysis shares against the licensed size limit and records each share's
 * size, counts, status message and disabled flag through RASharesHandler.
 * checkAndUpdateLicenseStatus drives a run: it converts the limit to bytes, drops shares nested
 * under another share, then either measures each share live through doAction or reuses sizes
 * already stored with the share. Every path ends in updateSizeForShare, which adds the share to a
 * running total and disables it once the total would pass the limit. Per-share state lives in
 * instance fields that are set before each measurement and cleared after it, so a run handles one
 * share at a time on the single shared instance.
 */
package com.calvodex.dsp.riskanalysis;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.objects.impersonation.Impersonatable;
import com.calvodex.dsp.framework.utils.LicenseUtil;
import com.calvodex.dsp.riskanalysis.component.server.shares.RASharesHandler;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RALicenseHandler implements Impersonatable {

  /**
   * Lazily created shared instance; every caller of getInstance gets the same object and so the
   * same per-share fields.
   */
  private static RALicenseHandler licenseHandlerInstance = null;


  private static Logger logger = Logger.getLogger("RiskAnalysisLogger");


  public static RALicenseHandler getInstance() {

    if (licenseHandlerInstance == null) {
      licenseHandlerInstance = new RALicenseHandler();
    }
    return licenseHandlerInstance;

  }


  /**
   * Running byte total of shares accepted during the current run; reset to zero when the run ends.
   */
  long allTotal = 0;

  /**
   * Limit in bytes, set at the start of each run from the license string.
   */
  long licenseSizeLimit = 0;

  /**
   * Source of the share being processed, handed out through getSourceId for impersonation.
   */
  Long sourceId;

  /**
   * Map of the share currently being processed, read by doAction and updateSizeForShare.
   */
  HashMap<String, Object> impersanateShareObj;

  String licenseLimit;

  boolean isDBLevelCheck;

  public long getLicenseSizeLimit() {
    return licenseSizeLimit;
  }

  public long getSharesSize() {
    return total;
  }

  /**
   * Earlier shares in the list claim capacity first, so list order decides which shares are
   * disabled once the limit is reached.
   */
  public void checkAndUpdateLicenseStatus(String licenseLimit, boolean isDBLevelCheck) {
    this.licenseSizeLimit = getSizeLimitInLong(licenseLimit);
    // Clears the disabled list so only shares rejected in this run end up in it.
    RASharesHandler.reInitializeDisableShareList();
    logger.info("RA License Check and update initated - DBLevel:" + isDBLevelCheck);
    try {
      ArrayList<HashMap<String, Object>> serverSharesList = RASharesHandler.getConfiguredServerDetails(null);
      removeChildShares(serverSharesList);
      for (HashMap<String, Object> eachShare : serverSharesList) {
        impersanateShareObj = eachShare;
        sourceId = (Long) eachShare.get("SOURCE_ID");
        Long shareSize = (Long) eachShare.get("SHARE_SIZE_LONG");
        // A live measurement is done when the DB-level check is off, or when no stored size exists
        // or the stored size is zero; otherwise the stored counts are reused.
        if (!isDBLevelCheck || shareSize == null || shareSize.equals(0L)) {
          try {
            doAction();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
        else {
          total = shareSize;
          filesCount = ((Long) eachShare.get("FILES_COUNT")).intValue();
          folderCount = (Long) eachShare.get("FOLDER_COUNT");
          reparsePointCount = (Long) eachShare.get("REPARSE_POINT_COUNT");
          String messageFromDb = (String) eachShare.get("UNFORMATTED_MESSAGE");
          // A stored message is kept only when it is max_files_count_per_share; any other stored
          // message is replaced with an empty string.
          updateSizeForShare((String) eachShare.get("MESSAGE_TYPE"),
              "max_files_count_per_share".equals(messageFromDb) ? messageFromDb : "");
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      // Reset here so a failed or finished run never carries its total into the next one.
      allTotal = 0;
      logger.info("RA License Check and update completed - DBLevel:" + isDBLevelCheck);
    }
  }

  @Override
  public Long getSourceId() throws Exception {

    if (this.sourceId != null) {
      return this.sourceId;
    }
    throw new Exception("sourceId Id null for impersonatable object");
  }

  /**
   * Measurements for the current share; updateSizeForShare clears all of these except
   * folderParseErrorCount after recording them.
   */
  Long total = 0L;
  Integer filesCount = 0;
  Long folderCount = 0L;
  Long reparsePointCount = 0L;
  Long folderParseErrorCount = 0L;


  @Override
  public boolean doAction() {
    String shareLocation = (String) this.impersanateShareObj.get("LOCATION");
    String message = "";
    String messageType = "info";
    try {
      logger.log(Level.INFO, "Going to calculate ShareSize: " + shareLocation);
      Properties shareDetails = ADHandler.getShareSize((Long) this.impersanateShareObj.get("SOURCE_ID"), shareLocation);
      // A missing property makes the parse throw, which lands in the catch below.
      this.total = Long.parseLong(shareDetails.getProperty("Folder_size"));
      logger.log(Level.INFO, "Share " + shareLocation + " Share Details : " + shareDetails);
      this.filesCount = Integer.parseInt(shareDetails.getProperty("Total_Files_Processed"));
      this.folderCount = Long.parseLong(shareDetails.getProperty("Total_Dir_Processed"));
      this.reparsePointCount = Long.parseLong(shareDetails.getProperty("ReparsePoints"));
      this.folderParseErrorCount = Long.parseLong(shareDetails.getProperty("Folder_Access_Error_Count"));

    }
    catch (Exception e) {
      // Marking an error lets updateSizeForShare report a zero-size share as a possible access
      // problem instead of an empty share.
      this.folderParseErrorCount = 1L;
      logger.log(Level.SEVERE, "Exception while calculation size: ", e);
    }
    updateSizeForShare(messageType, message);
    return true;
  }


  private void updateSizeForShare(String messageType, String message) {
    String shareLocation = (String) this.impersanateShareObj.get("LOCATION");
    // Example: with a limit of 100, a running total of 80 and a share of 30, the sum is 110, so
    // the share is backed out and the total returns to 80; a later share of 15 still fits at 95.
    this.allTotal += this.total;
    boolean isDisabled = false;
    if (this.allTotal > this.licenseSizeLimit) {
      message = "license_limit_exceeded";
      this.allTotal -= this.total;
      messageType = "error";
      isDisabled = true;
      RASharesHandler.addDisabledSharePath(shareLocation);
    }
    // Only an info result gets a message here; error and stored types keep the message they
    // already have.
    if (messageType.equals("info")) {
      if ((this.folderParseErrorCount > 0) && (this.total == 0L)) {
        messageType = "warning";
        message = "0_files_might_be_a_access_issue";
      }
      else {
        message = " ";
      }
    }
    RASharesHandler.updateShareProps((Long) this.impersanateShareObj.get("SHARE_ID"), this.total, this.filesCount,
        this.folderCount, this.reparsePointCount, isDisabled, messageType, message);
    // Nested shares removed by removeChildShares get the parent's disabled flag and message.
    RASharesHandler.updateChildShareProps(shareLocation, isDisabled, message);
    this.total = 0L;
    this.filesCount = 0;
    this.folderCount = 0L;
    this.reparsePointCount = 0L;
  }

  /**
   * Recurses through directories, summing the lengths of files that are not symbolic links; it
   * does not descend into a directory that ADHandler reports as a reparse point.
   */
  private void addFolderSize(String location) throws Exception {
    File entityObj = new File(location);
    if (entityObj.isDirectory()) {
      if (ADHandler.isReparsePointWithoutImpersnation(location, getSourceId())) {
        logger.log(Level.INFO, "Reparse point detected at: " + location);
      }
      else {
        String[] filesList = entityObj.list();
        if (filesList != null) {
          for (String filename : entityObj.list()) {
            String newEntityName = location + "\\" + filename;
            addFolderSize(newEntityName);
          }
        }
      }
    }
    else {
      if (!Files.isSymbolicLink(entityObj.toPath())) {
        this.total = this.total + entityObj.length();
        this.filesCount++;
      }
    }

  }

  /**
   * Removes every share whose location lies under another share's location, compared
   * case-insensitively with a backslash appended to the parent; for example C:\Data\Sub is removed
   * when C:\Data is present, while C:\DataX stays.
   */
  private void removeChildShares(ArrayList<HashMap<String, Object>> shareLocations) {
    for (int i = 0; i < shareLocations.size(); i++) {
      HashMap<String, Object> parentShareObj = shareLocations.get(i);
      String parentShareLocation = (String) parentShareObj.get("LOCATION");
      parentShareLocation = parentShareLocation + "\\";
      for (int j = 0; j < shareLocations.size(); j++) {
        HashMap<String, Object> shareToCheckObj = shareLocations.get(j);
        String shareToCheck = (String) shareToCheckObj.get("LOCATION");
        if (shareToCheck.toLowerCase().startsWith(parentShareLocation.toLowerCase())
            && !shareToCheck.equalsIgnoreCase(parentShareLocation)) {
          shareLocations.remove(j);
          // keep both indexes on the right elements after the list shifted
          if (j < i) {
            i--;
          }
          j--;
        }
      }
    }

  }

  /**
   * Trial or 0.5 and free or 0.1 get fixed byte limits; any other value is scaled by 1099511627776
   * bytes per unit, so a value read as 2.0 gives 2199023255552.
   */
  public static long getSizeLimitInLong(String licenseLimit) {

    long licenseSize;
    if (LicenseUtil.isTrialEdition() || licenseLimit.equals("0.5")) {
      licenseSize = 536870912000L;
    }
    else if (LicenseUtil.isFreeEdition() || licenseLimit.equals("0.1")) {
      licenseSize = 107374182400L;
    }
    else {
      Float sizeInTB = LicenseUtil.getSizeLimitInFloat(licenseLimit);
      Long tbSize = 1099511627776L;
      licenseSize = (long) (sizeInTB * tbSize);
    }
    return licenseSize;
  }

  /**
   * Each enabled row matching the name criteria yields a map holding only its ONEDRIVE_ID under
   * driveId; no size is read, and on an exception the drives collected so far are returned.
   */
  public static ArrayList<HashMap<String, Object>> getOneDriveSharesSize() {
    ArrayList driveDetails = new ArrayList();
    try {
      Criteria criteria = new Criteria(Column.getColumn("RAOnedrives", "ONEDRIVE_NAME"), "", 1);
      criteria = criteria.and(new Criteria(Column.getColumn("RAOnedrives", "IS_ENABLED"), Boolean.valueOf(true), 0));
      DataObject dataObj = CommonUtil.getPersistence().get("RAOnedrives", criteria);
      Iterator it = dataObj.getRows("RAOnedrives");
      while (it.hasNext()) {
        HashMap<Object, Object> drive = new HashMap();
        Row r = (Row) it.next();
        long onedriveId = (Long) r.get("ONEDRIVE_ID");
        drive.put("driveId", Long.valueOf(onedriveId));
        driveDetails.add(drive);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return driveDetails;
  }

  /**
   * Server-based licensing counts distinct SERVER_ID values among mappings that are not disabled,
   * so rows for servers 1, 1 and 2 give 2; otherwise it sums SHARE_SIZE over those rows, skipping
   * nulls.
   */
  public static long getEnabledSize() {
    boolean isServerBased = LicenseUtil.isRiskAnalysisServerBased();
    long size = 0;
    try {
      Criteria criteria = new Criteria(Column.getColumn("RAServerFoldersMapping", "IS_DISABLED"), Boolean.FALSE, 0);
      DataObject dataObj = CommonUtil.getPersistence().get("RAServerFoldersMapping", criteria);
      if (isServerBased) {
        size = 0;
        HashSet<Long> serversId = new HashSet();
        if (!dataObj.isEmpty()) {
          Iterator iter = dataObj.getRows("RAServerFoldersMapping");
          while (iter.hasNext()) {
            Row row = (Row) iter.next();
            long id = (Long) row.get("SERVER_ID");
            if (!serversId.contains(Long.valueOf(id))) {
              serversId.add(Long.valueOf(id));
              size++;
            }
          }
        }
      }
      else if (!dataObj.isEmpty()) {
        Iterator iter = dataObj.getRows("RAServerFoldersMapping");
        while (iter.hasNext()) {
          Row row = (Row) iter.next();
          if (row.get("SHARE_SIZE") != null) {
            size += ((Long) row.get("SHARE_SIZE")).longValue();
          }
        }
      }

    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return size;
  }
}
