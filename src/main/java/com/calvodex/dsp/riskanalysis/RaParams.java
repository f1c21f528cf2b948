/*
 * Holds risk-analysis scan settings that are read from DLPScheduleUtil once, when the class is
 * loaded, and logged at that time. Getters return these cached values without rereading them. The
 * update methods change only the cached values, except disableClearDiskSpace, which also writes
 * the change to the database.
 */
package com.calvodex.dsp.riskanalysis;

import com.calvodex.fap.common.server.dlp.DLPScheduleUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RaParams {

  private static Logger logger = Logger.getLogger("com.adventnet");

  private static int scheduleThreadCount;

  private static int maxCharToProcessRules;

  private static int fileScanThreadSleepTime;

  private static int proximitySize;

  private static int violationLimitInJava;

  private static int selectedConfidenceLevel;

  private static boolean isScheduleConfigEnabled;

  private static boolean isSkipDisplayTextEnabled;

  private static boolean isSkipViolationTextEnabled;

  private static boolean clearDiskSpace;

  static {
    scheduleThreadCount = DLPScheduleUtil.getScanThreadCount();
    maxCharToProcessRules = DLPScheduleUtil.getMaximumCharCount();
    fileScanThreadSleepTime = DLPScheduleUtil.getSleepTime();
    proximitySize = DLPScheduleUtil.getProximitySize();
    violationLimitInJava = DLPScheduleUtil.getViolationSizeLimit();
    isScheduleConfigEnabled = DLPScheduleUtil.getScheduleConfigStatus();
    isSkipDisplayTextEnabled = DLPScheduleUtil.getDisplayTextStorageMethod();
    isSkipViolationTextEnabled = DLPScheduleUtil.getViolationTextStorageMethod();
    clearDiskSpace = DLPScheduleUtil.getDiskSpaceClearance();
    selectedConfidenceLevel = DLPScheduleUtil.getSelectConfidenceLevel();
    logger.log(Level.INFO, "sleep time - " + fileScanThreadSleepTime);
    logger.log(Level.INFO, "max char count for processing - " + maxCharToProcessRules);
    logger.log(Level.INFO, "file scan thread count - " + scheduleThreadCount);
    logger.log(Level.INFO, "proximity size - " + proximitySize);
    logger.log(Level.INFO, "violation limit count - " + violationLimitInJava);
    logger.log(Level.INFO, "Schedule Configuration Enabled - " + isScheduleConfigEnabled);
    logger.log(Level.INFO, "Skip Display Text Enabled - " + isSkipDisplayTextEnabled);
    logger.log(Level.INFO, "Skip Violation Text Enabled - " + isSkipViolationTextEnabled);
    logger.log(Level.INFO, "Selected Confidence Level - " + selectedConfidenceLevel);
  }

  public static int getScheduleThreadCount() {
    return scheduleThreadCount;
  }

  public static int getMaxCharToProcessRules() {
    return maxCharToProcessRules;
  }

  public static int getFileScanThreadSleepTime() {
    return fileScanThreadSleepTime;
  }


  public static int getProximitySize() {
    return proximitySize;
  }

  public static int getViolationSizeLimitInJava() {
    return violationLimitInJava;
  }

  public static boolean isScheduleConfigEnabled() {
    return isScheduleConfigEnabled;
  }

  public static boolean isSkipDisplayTextEnabled() {
    return isSkipDisplayTextEnabled;
  }

  public static boolean isSkipViolationTextEnabled() {
    return isSkipViolationTextEnabled;
  }

  public static boolean clearDiskSpace() {
    return clearDiskSpace;
  }

  public static int getSelectConfidenceLevel() {
    return selectedConfidenceLevel;
  }

  /**
   * Changes only the cached flag; nothing is written back through DLPScheduleUtil.
   */
  public static void updateDisplayTextStorageMethod(boolean isEnabled) {
    isSkipDisplayTextEnabled = isEnabled;
  }

  public static void updateViolationTextStorageMethod(boolean isEnabled) {
    isSkipViolationTextEnabled = isEnabled;
  }

  /**
   * Changes only the cached level; the stored configuration is left as it is.
   */
  public static void updateSelectedConfidenceLevel(int confidenceLevel) {
    selectedConfidenceLevel = confidenceLevel;
  }

  public static void disableClearDiskSpace() throws Exception {
    // The cached flag is cleared before the database call, so it stays false even if that call
    // throws.
    clearDiskSpace = false;
    DLPScheduleUtil.disableClearDiskSpaceInDb();
  }
}
