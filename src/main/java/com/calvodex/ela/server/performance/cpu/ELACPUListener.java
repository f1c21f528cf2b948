/*
 * Runs a loop that wakes about every 100 ms and checks how long it actually slept, treating a long
 * gap as a sign that the JVM got no CPU time. A gap above cpuTimeout sets the shared isLowCPU
 * flag, while a gap above cpuTimeoutLimit is only logged as a probable clock change. The
 * constructor loads both limits from the SystemConfigurations table into static fields, so the
 * last constructed instance sets them for all instances; showNotification decides whether the loop
 * is started at all.
 */
package com.calvodex.ela.server.performance.cpu;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Event Handler for CPU states.
 */
public class ELACPUListener implements Runnable {
  //~ Static/Instance variables ****************************************************************************************

  private static final Logger LOGGER = Logger.getLogger(ELACPUListener.class.getName());
  private static final int TICK_MS = 100; //every 100 milliSecs
  private static int cpuTimeout;
  private static long cpuTimeoutLimit;
  private static final String CPU_TIMEOUT = "CPU_TIMEOUT";
  private static final String CPU_TIMEOUT_LIMIT = "CPU_TIMEOUT_LIMIT";
  private static String notificationName = "LOW_CPU_NOTIFIER";
  
  /**
   * Set when the object is built, so the first gap measured in run includes any delay between
   * construction and thread start.
   */
  int eventRunnerTicks = getTicks();
  private static boolean isLowCPU = false;

  //~ Constructors *****************************************************************************************************

  /**
   * Reads the CPU timeout settings from the configuration table.
   */
  public ELACPUListener() {
      Object timeout;
      // A value that is not numeric makes parseInt throw out of the constructor; a missing value
      // falls back to 30000 ms.
      if( ( timeout = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", CPU_TIMEOUT) ) != null )
      {
          cpuTimeout = Integer.parseInt((String)timeout);
      }
      else
      {
        cpuTimeout = 30000;
      }

      if( ( timeout = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", CPU_TIMEOUT_LIMIT) ) != null )
      {
         cpuTimeoutLimit = Long.parseLong((String)timeout);
      }
      else
      {
        cpuTimeoutLimit = 1200000L ;//20 minutes in mSecs
      }
  }

  //~ Methods **********************************************************************************************************
  
  public static boolean showNotification(){
      try{
          SelectQueryImpl query = new SelectQueryImpl(new Table("ADSNotificationCenter"));
          query.addSelectColumn(Column.getColumn("ADSNotificationCenter", "*"));
          query.setCriteria(new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_NAME"), notificationName, 0));
          DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
          // The method returns false when no row matches the notification name, or when the query
          // or the Boolean cast of IS_ENABLED throws, for example on a null value.
          Row cpuRow = dobj.getRow("ADSNotificationCenter");
          if(cpuRow == null){
              return false;
          }else{
              return (Boolean)cpuRow.get("IS_ENABLED");
          }
      }catch(Exception exp){
          exp.printStackTrace();
      }
      return false;
  }
 
  public static void setIsLowCPU(boolean lowCPU){
      isLowCPU = lowCPU;
  }

  /**
   * Returns the lowCPU flag.
   */
  public static boolean getIsLowCPU(){
      return isLowCPU;
  }
  
  public static int getTicks() {
    // The int cast drops the high bits of the tick count, but getTickAge subtracts two such ints,
    // so the wraparound cancels for any gap shorter than 2^31 ticks.
    return (int) (System.currentTimeMillis() / TICK_MS);
  }

  /**
   * Used to get the Tick Age
   */
  public long getTickAge(int start, int end) {
    // Example: start 1000 and end 1350 give 350 ticks, or 35000 ms, which is above the 30000 ms
    // default timeout.
    return (end - start) * (long) TICK_MS;
  }

  /**
   * Method called for event monitoring.
   */
  public void run() {
    LOGGER.info("ELA CPU Monitor thread created");
    Thread.currentThread().setName(" ELA CPU Monitor");
    while(true) {
      int nowTicks = getTicks();
      long age = getTickAge(eventRunnerTicks, nowTicks);
      // The limit is checked first, so a jump past it is logged as a clock change and does not set
      // the flag; a negative age after the clock moves back fails both checks. A zero or negative
      // setting turns off its check.
      if ((cpuTimeoutLimit > 0) && (age > cpuTimeoutLimit)) {
        LOGGER.log(Level.INFO,"Time might have got changed since the timeout ({0}) exceeds the CPUTimeoutLimit of {1} seconds.",new Object[] {new Long(age / 1000), new Long(cpuTimeoutLimit / 1000)});
      }
      else if ((cpuTimeout > 0) && (age > cpuTimeout)) {
        LOGGER.log(Level.INFO,"JVM Process has not received any CPU time for {0} seconds.",new Object[] {new Long(age / 1000)});
        // Only run sets the flag to true; it stays set until setIsLowCPU clears it.
        isLowCPU=true;
      }
      eventRunnerTicks = nowTicks;
      try {
        // An interrupt is ignored and the loop carries on.
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    }
  }
  
  public static String getNotificationName(){
      return notificationName;
  }
}
