/*
 * Holds row conversion callbacks for log source tables. Each public method takes a cell value, the
 * whole row keyed by Column, and an argument map. That map's DEFAULT_ARGS entry lists extra
 * columns read by position, and its conversionLocale entry gives the display locale. The callbacks
 * turn collector IDs, format names, scan times, flags and monitor intervals into booleans,
 * localized strings or ResponseBuilder JSON. The live and real time checks feed both
 * getNextScanTime and getMonitorInterval, and several lookups that fail are logged at FINE and
 * replaced by a default.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.transformer;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.converter.ConversionConstants;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.reports.ITSFReportsUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.application.handler.ApplicationDataHandler;
import com.calvodex.itsf.common.settings.commontransformer.TransformerUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * The Class TransformMethodHandler.
 */
public class TransformMethodHandler extends com.calvodex.itsf.common.settings.commontransformer.TransformMethodHandler {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = Logger.getLogger (TransformMethodHandler.class.getName ());
        
        /**
         * isAgent: true when the SLID belongs to neither the built-in native collector nor the built-in JDK collector.
         */
        public boolean isAgent(Object slid,final Map<Column, Object> row,Map<Object, Object> additionalArgs){
            Long sysEvtcolid=LCCommonDataProvider.getInbuildNativeCollector();
            Long jdkCollectorId=LCCommonDataProvider.getInbuildJDKCollector();
            // The HostDetails SLID cell is used when the caller passes no value.
            if(slid==null)
                slid=row.get(new Column("HostDetails","SLID"));
            // Both built-in collector IDs must be known; if either lookup gives null the result is
            // false. Comparison uses string forms, so numbers of different boxed types with the
            // same digits count as equal.
            return (sysEvtcolid!=null && !slid.toString().equals(sysEvtcolid.toString()) && jdkCollectorId!=null && !slid.toString().equals(jdkCollectorId.toString()));
        }
        public Object meRedirectionCheck(Object slid,final Map<Column, Object> row,Map<Object, Object> additionalArgs) throws Exception{
             // DEFAULT_ARGS[0] names the column holding the log format name.
             final Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
             ResponseBuilder builder = new ResponseBuilder();
             String formatName=(String)row.get(defaultArgs[0]);
             long reportId = 0;
           try
                {
                  // A failed report lookup is logged and leaves reportId at 0, which selects the
                  // log view below.
                  reportId = ApplicationDataHandler.getApplicationFirstReportID (formatName);
                }
        catch (Exception e)
            {
              LOGGER.log (Level.FINE, "Exception in gettingMEReportID");
           }
          // A format whose first report ID is 42 yields type itsf_ember_view_reports with
          // REPORT_ID 42, while ID 0 yields itsf_ember_view_logs with REPORT_ID 0; the ID key is
          // present either way.
          builder.addKeyPair ("type", (reportId == 0) ? "itsf_ember_view_logs" : "itsf_ember_view_reports");
          builder.addKeyPair ("REPORT_ID", reportId);
            return builder.getResponseJson ();
        }
        
        public Object redirectionCheck(Object slid,final Map<Column, Object> row,Map<Object, Object> additionalArgs) throws Exception{
             final Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
             ResponseBuilder builder = new ResponseBuilder();
             String formatName=(String)row.get(defaultArgs[0]);
             // Unlike meRedirectionCheck, a failed category lookup is not caught and propagates to
             // the caller; a category ID of 0 selects the log view.
             long categoryId=ITSFReportsUtil.getCategoryIdForLogType(formatName);
             builder.addKeyPair("type",((categoryId==0) ? "itsf_ember_view_logs" : "itsf_ember_view_reports"));
             builder.addKeyPair("REPORT_ID",categoryId);
            return builder.getResponseJson ();
        }
        
        
  public Object getNextScanTime (Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException
    {
      // Column positions used here are: 0 the scan value passed through, 1 the monitor interval, 2
      // the collector ID, 3 the live collection source, 4 the collection status, 5 the device
      // category and 6 the device ID for the real time event check.
      final Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
      final Locale locale = (Locale) additionalArgs.get ("conversionLocale");
      ResponseBuilder builder = new ResponseBuilder ();
      Object collectorID = row.get (defaultArgs[2]);
      // Either live collection or real time Windows event collection counts as live; the second
      // check runs only when the first is false.
      final boolean isLiveCollection = (Boolean) isLiveLogcollection(row, defaultArgs[3]) || isRealTimeWinLogcollection(row, defaultArgs[6]);
      final DeviceCategory category = getDeviceCategory((Map<Column, Object>) row, defaultArgs[5]);
      final LogCollectionStatus logCollectionstatus = getLogcollectionStatus((Map<Column, Object>) row, defaultArgs[4]);
      Calendar resultDate = TransformerUtil.getCalender(additionalArgs);
                 SimpleDateFormat dateFormat = TransformerUtil.getDateFormat(additionalArgs);
      Object monInterval=row.get(defaultArgs[1]);
      // The format identity is read from a fixed ELALogFormatDetails column, so the table query
      // must select it or appType is null.
      final String appType =(String)row.get(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"));
      return DeviceUtil.getNextScanTime (category, logCollectionstatus, collectorID, isLiveCollection, resultDate, dateFormat, row.get(defaultArgs[0]), monInterval, locale,appType);
    }
 
  /**
     * Gets the Monitor Interval.
     *
     * @param mins the mins
     * @param row the row
     * @param additionalArgs the aditional args
     * @return the monitorInterval
     */
     public  String  getMonitorInterval (Object mins, Map<Column, Object> row, Map<Object, Object> additionalArgs)
    {
          String result=null;  
          // The column positions differ from getNextScanTime: 0 is the live collection source, 1
          // the device category and 2 the device ID for the real time check.
          final Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
          final boolean isLiveCollection= (Boolean)isLiveLogcollection(row, defaultArgs[0]) || (Boolean)isRealTimeWinLogcollection(row, defaultArgs[2]);
          final DeviceCategory category = getDeviceCategory((Map<Column, Object>) row, defaultArgs[1]);
          Locale locale = (Locale) additionalArgs.get ("conversionLocale");
          try
            {
                ADSResourceBundle resourceBundle=I18N.getInstance().getBundle(locale);
                // The order of checks matters: an unknown category wins over live collection, and
                // live collection wins over the numeric interval.
                if(category.equals (DeviceCategory.UNKNOWN))
                 {
                      result= resourceBundle.getString("itsf.statuscode.displaytext.device.unknown.monitorinterval");
                  } 
                else if(isLiveCollection == true)
                  {
                      result = resourceBundle.getString("itsf.statuscode.displaytext.event.realtime");
                  } 
                else
                  {
                      // An interval of 0 is shown as 10 minutes; otherwise the value is shown as
                      // given, so 15 becomes 15 plus the localized minutes unit. A null or
                      // non-Long value fails the cast, is caught below, and the method returns
                      // null.
                      if(((Long)mins) == 0L)
                     result = "10"+" "+resourceBundle.getString("itsf.discovery.display.unit.mins");
                      else
                    result = String.valueOf(mins) +" "+resourceBundle.getString("itsf.discovery.display.unit.mins");
               }
          }
          catch (Exception e)
            {
              LOGGER.log (Level.FINE, "Exception in getMonitorInterval"+e);
          }
        return result;
    }
 
  /**
   * isRealTimeWinLogcollection: true when the device's event collection mode is real time.
   */
   private boolean isRealTimeWinLogcollection(Map<Column, Object> row, Column key)
   {
          try
          {
              // The row value at key is the device ID for the event mode lookup. A failed lookup,
              // a null mode or a non-Long value ends in the catch and returns false.
              final Long deviceID = (Long) row.get(key);
            final LCCommonDataProvider.EventCollectionMode mode = LogStoreUtil.getEventCollectionMode (deviceID);
          if(!mode.equals(LCCommonDataProvider.EventCollectionMode.REALTIME))
        {
              return false;
            }   
        else
          {
              return true; 
          }
     }
    catch(Exception e)
        {
              LOGGER.log (Level.FINE, "Exception in parameter convertion");
        }  
    return false; 
    }
  
  public Object findWindowsDeviceAction (Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs)
      throws JSONException
    {
      ResponseBuilder builder = new ResponseBuilder ();
      final Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
      // EVTFILE_SHOW follows the Windows action support of the provided implementation.
      // EVTFILE_ENABLED is added only when the file option is shown and is absent otherwise.
      if (ImplProvider.getPostActionsImpl ().isWindowsActionSupported ())
        {
          builder.addKeyPair ("EVTFILE_SHOW", true);
          // DEFAULT_ARGS[0] supplies the device ID that is checked for a configurable event
          // source.
          if (DeviceUtil.isEvtSourceConfigurable ((Long) (Long) row.get (defaultArgs[0])))
            builder.addKeyPair ("EVTFILE_ENABLED", true);
          else
            builder.addKeyPair ("EVTFILE_ENABLED", false);
        }
      else
        {
          builder.addKeyPair ("EVTFILE_SHOW", false);
        }
      return builder.getResponseJson ();
    }
    public static String	getIpSchedulerStatus (Object obj, final	Map<Column, Object> row, Map<Object,	Object> additionalArgs)
    {
     Locale locale=(Locale) additionalArgs.get("conversionLocale");
     // obj is the scheduler flag: false maps to the disabled text and true to the log collection
     // status text, each resolved for the conversion locale.
     if(!(Boolean)obj)
      {
        return resolveI18N	("itsf.statuscode.displaytext.device.disabled", locale);
      }
     else
      {
       return	resolveI18N	("itsf.table.1.hostdetails.log_collection_status", locale);	
      }
    }
	/**
	 * To get the date and time of last device scan done
	 */
	public static String getLastScanTime(final Object obj,final Map<Column,Object> row,final Map<Object,Object> additionalArgs) {
		if(obj==null) {
			return null;
		}
                long dateInMilliSec=0;
                 try
                {
                   // A value that does not parse as a long is logged and left at 0, and that 0 is
                   // still formatted below for extended applications.
                   dateInMilliSec= Long.parseLong(obj.toString());
                }
              catch (Exception e)
                {
                   LOGGER.log (Level.FINE, "Exception in convertToDate"+e);
                }
                final String appType =(String)row.get(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"));
                 // Only formats marked as extended applications get a scan date; a missing format
                 // identity or any other format returns null.
                 if((appType !=null) && LogFormats.getFormat (appType).isExtendedApplication ())
                     return TransformerUtil.getDateFromMilliSec(dateInMilliSec, additionalArgs);
                 else
                    return null;
	}

}
