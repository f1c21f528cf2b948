/*
 * Supplies transform methods that compute display values for collector (managed-server) table
 * columns. Each method takes the cell value, the row keyed by Column, and an additionalArgs map
 * whose DEFAULT_ARGS entry lists the row columns to read. getDataCollectionStatus turns a status
 * code and message into a localized response JSON with UI actions. getCollectorTimeZone and
 * getCollectorURL look up ManagedServerProperties by the server id found in the first default
 * column, and getCollectionTime formats a timestamp with "-" as the fallback. The class has no
 * fields, so the methods share no state and need no call order.
 */
package com.calvodex.ela.server.common.ember.transformer.config;

import com.adventnet.ds.query.Column;
import com.adventnet.la.I18NUtil;
import com.adventnet.la.util.DateFormatUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.data.conversion.ConversionConstants;
import com.calvodex.ela.server.common.util.TimeUtil;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemException;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.ManagedServerProperties;
import com.calvodex.itsf.common.settings.commontransformer.TransformerUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provide all the implementation for methodHandler configuration.. which is used to calculate the dynamic column value for the table like dashboard, etc.
 */
public class DistributedTransformMethodHandler
{

   /**
    * Builds the JSON for the status cell: obj is the status message and defaultArgs[0] names the
    * column holding the integer status. The message becomes the custom status text, while the
    * status picks the status code and decides whether syncNow or upgradeNow is offered.
    */
   public JSONObject getDataCollectionStatus(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException
   {
      // Locale used only at the end, by resolveStatusMsg, to localize the response.
      Locale locale = (Locale) additionalArgs.get("conversionLocale");
      Column[] defaultArgs = (Column[]) (((Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS)));
      // Unboxing to int means a null value in the status column throws NullPointerException.
      int collectionStatus = (int) row.get(defaultArgs[0]);
      String columnValue = "-";
      if (obj != null)
      {
         String statusMessage = obj.toString();
         // A message prefixed with ">>" is literal text: the prefix is stripped and nothing is
         // translated, so ">>Disk full" shows as "Disk full".
         if (statusMessage.startsWith(">>"))
         {
            columnValue = statusMessage.substring(2);
         }
         else
         {
            // Otherwise the message is a comma-separated list of i18n keys, each translated and
            // joined with no separator, so "a, b" yields translate("a") followed by
            // translate("b").
            String[] statusMessageKeys = statusMessage.split(",");

            StringBuilder message = new StringBuilder();
            for (String key : statusMessageKeys)
            {
               String thisMessage = key;
               // A key that fails to translate is kept as written, untrimmed, instead of failing
               // the whole cell.
               try
               {
                  thisMessage = I18NUtil.translateI18NKey(key.trim());
               }
               catch (Exception e)
               {
                  // NOP
               }

               message.append(thisMessage);
            }
            columnValue = message.toString();
         }
      }
      // The default action list holds one syncNow entry at index 0, and later branches remove or
      // replace it by that index.
      JSONObject syncAction = new JSONObject();
      JSONArray actions = new JSONArray();
      syncAction.put("ACTION", "syncNow");
      syncAction.put("NAME", "ember_common_sync_now");
      actions.put(syncAction);

      ResponseBuilder responseBuilder = new ResponseBuilder();
      // On success only the message and the syncNow action are returned, with no explicit status
      // code set.
      if (collectionStatus == DistributedSystemConstants.DataCollectionStatus.SUCCESS)
      {
         responseBuilder.setCustomStatusMsg(columnValue);
         responseBuilder.addKeyPair("ACTIONS", actions);
      }
      else if (collectionStatus == DistributedSystemConstants.DataCollectionStatus.IN_PROGRESS)
      {
         // While a sync runs, the message is replaced by the in-progress text and an empty action
         // list is sent, so no action is offered.
         responseBuilder.addKeyPair("IN_PROGRESS", true);
         responseBuilder.setCustomStatusMsg(I18NUtil.translateI18NKey("ember_common_sync_in_progress"));
         responseBuilder.addKeyPair("ACTIONS", new JSONArray());
      }
      else
      {
         // All remaining statuses share this branch: each sets a status code, keeps the original
         // message, and leaves syncNow in the actions unless a case below removes it.
         JSONObject upgradeNowAction = new JSONObject();
         upgradeNowAction.put("ACTION", "upgradeNow");
         upgradeNowAction.put("NAME", "ember_common_upgrade_now");
         if (collectionStatus == DistributedSystemConstants.DataCollectionStatus.STOPPED)
         {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(56581));
         }
         else if (collectionStatus == DistributedSystemConstants.DataCollectionStatus.BUILD_MISMATCH)
         {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(56583));
            String errorDescription = (String) row.get(new Column("DataCollectionStatus", "ERROR_DESCRIPTION"));
            // Only this exact error description swaps syncNow for upgradeNow, and any other build
            // mismatch keeps syncNow.
            if ("Collector.Setting.Collector.Build_Mismatch.Need_Up".equals(errorDescription))
            {
               actions.remove(0);
               actions.put(upgradeNowAction);
            }
         }
         else if (collectionStatus == DistributedSystemConstants.DataCollectionStatus.PATCH_IN_PROGRESS)
         {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(56584));
            // Patch-in-progress, copy-failed and upgrade-failed states remove syncNow, leaving an
            // empty action list.
            actions.remove(0);
         }
         else if (collectionStatus == DistributedSystemConstants.DataCollectionStatus.MS_PPM_COPY_FAILED)
         {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(56585));
            actions.remove(0);
         }
         else if (collectionStatus == DistributedSystemConstants.DataCollectionStatus.MS_UPGRADE_FAILED)
         {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(56591));
            actions.remove(0);
         }
         else
         {
            // Any status not matched above gets code 56580 and keeps syncNow.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(56580));
         }
         responseBuilder.setCustomStatusMsg(columnValue);
         responseBuilder.addKeyPair("ACTIONS", actions);
      }
      // resolveStatusMsg runs last so that whichever status and message were set are localized for
      // the caller's locale.
      return responseBuilder.resolveStatusMsg(locale).getResponseJson();
   }

   /**
    * Returns TIMEZONE and TIMEZONE_ID for the managed server whose id is in defaultArgs[0], each
    * replaced by "-" when empty. The id is parsed from its string form, so a non-numeric value
    * throws NumberFormatException.
    */
   public JSONObject getCollectorTimeZone(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws DistributedSystemException.ManagedServerNotFoundException, JSONException
   {
      Column[] defaultArgs = (Column[]) (((Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS)));
      JSONObject timeZoneDetails = new JSONObject();
      ManagedServerProperties msProperties = ManagedServerProperties.getManagedServerProperties(Long.parseLong(row.get(defaultArgs[0]).toString()));
      String timeZone = msProperties.getTimeZone();
      if (timeZone.isEmpty())
      {
         timeZone = "-";
      }
      timeZoneDetails.put("TIMEZONE", timeZone);
      String timeZoneID = msProperties.getTimeZoneID();
      if (timeZoneID.isEmpty())
      {
         timeZoneID = "-";
      }
      timeZoneDetails.put("TIMEZONE_ID", timeZoneID);
      return timeZoneDetails;
   }

   /**
    * Resolves the same server id as getCollectorTimeZone and returns that server's base URL; obj
    * is not used.
    */
   public String getCollectorURL(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws DistributedSystemException.ManagedServerNotFoundException
   {
      Column[] defaultArgs = (Column[]) (((Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS)));
      ManagedServerProperties msProperties = ManagedServerProperties.getManagedServerProperties(Long.parseLong(row.get(defaultArgs[0]).toString()));
      return msProperties.getBaseURL();
   }

   /**
    * Always yields "-" whatever the row holds, and the parameters only match the common transform
    * signature.
    */
   public String getNumberOfHosts(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs)
   {
      return "-";
   }

   /**
    * Formats the timestamp in obj with the date format from additionalArgs and adds a difference
    * string from TimeUtil. When obj is null or anything fails, both keys fall back to "-", so the
    * cell always carries both fields.
    */
   public JSONObject getCollectionTime(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException
   {
      JSONObject collectionTimeDetails = new JSONObject();
      try
      {
         if (obj != null)
         {
            String collectionTime = obj.toString();
            Date date = DateFormatUtil.getCalendarDate(collectionTime);
            collectionTimeDetails.put("COLLECTION_TIME", TransformerUtil.getDateFormat(additionalArgs).format(date));
            collectionTimeDetails.put("COLLECTION_TIME_DIFFERENCE", TimeUtil.getTimeDifference(collectionTime));
            return collectionTimeDetails;
         }
      }
      catch (ParseException pe)
      {
         // Parse failures log only the message as a warning, while any other exception below is
         // logged as severe with its stack trace.
         DistributedSystemProperties.LOGGER.log(Level.WARNING, "Exception occurred while parsing collection time : " + pe.getMessage());
      }
      catch (Exception e)
      {
         DistributedSystemProperties.LOGGER.log(Level.SEVERE, "Exception occurred while transforming collection time", e);
      }
      collectionTimeDetails.put("COLLECTION_TIME", "-");
      collectionTimeDetails.put("COLLECTION_TIME_DIFFERENCE", "-");
      return collectionTimeDetails;
   }

}
