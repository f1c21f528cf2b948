/*
 * Serves dashboard widgets from the relational database by delegating each query ID to a
 * BaseQueryHandler from QueryContainer. getData runs the query, records the row count as HITS on
 * the request JSON and lets the handler shape the rows. getGraphData, getTableData and getRawData
 * reshape those rows into Highcharts input, a labelled table or a plain two-column grid.
 * getCountJson reuses HITS when the same query already ran on the request and can compare against
 * a second count taken after the request's time criteria are changed. The request JSON is shared
 * mutable state that these methods write into.
 */
package com.calvodex.ela.server.dashboard.data.handlers.db;

import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.dashboard.DashboardUtils;
import com.calvodex.ela.server.dashboard.data.GetDashboardData;
import com.calvodex.ela.server.dashboard.data.handlers.db.query.QueryContainer;
import com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.base.BaseQueryHandler;
import com.calvodex.ela.server.dashboard.highcharts.HighChartsDataHandler;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDBDashBoardData implements GetDashboardData {

   private GetDBDashBoardData () {
   }

   private static GetDBDashBoardData instance = null;

   private static final Logger LOGGER = Logger.getLogger (GetDBDashBoardData.class.getName());

   public static GetDBDashBoardData getInstance () {
      if ( instance == null ) {
         instance = new GetDBDashBoardData();
      }
      return instance;
   }

   @Override
   public Long getCount ( JSONObject reqJson, Long queryId ) throws Exception {
      BaseQueryHandler queryHandler = QueryContainer.getInstance( queryId );
      return queryHandler.getCount( reqJson );
   }

   @Override
   public JSONObject getCountJson ( JSONObject requestJson, Long queryId ) throws Exception {
      JSONObject countJson = new JSONObject();
      boolean isComparisonEnabled = requestJson.optBoolean( "COMPARISON_AVAILABLE", false );

      /**
       * We check if the hits was already fetched by the data widget.
       * {@link GetDBDashBoardData#getTableData(JSONObject)} {@link GetDBDashBoardData#getGraphData(JSONObject)}
       */
      Long presentValue;

      try {
         // HITS is reused only if the stored QUERY_ID object equals this Long queryId, so HITS
         // left by a different query's getData triggers a fresh count.
         presentValue =
               requestJson.has( "HITS" ) && requestJson.get( "QUERY_ID" ).equals( queryId ) ?
               requestJson.getLong( "HITS" ) :
               getCount( requestJson, queryId );
      } catch ( Exception e ) {
         // A failed present count becomes 0 and is logged so the widget still renders; the
         // comparison count below is outside this try and its exceptions propagate.
         presentValue = 0L;
         LOGGER.log( Level.INFO, "Exception occurred while getting count - {0}", e );
      }

      if ( isComparisonEnabled ) {
         // Runs only after the present value is taken, because it changes the request's time
         // criteria in place; the second getCount sees the changed criteria, and the caller's JSON
         // keeps the change.
         DashboardUtils.appendModifiedTimeCriteria( requestJson );
         Long oldValue = getCount( requestJson, queryId );
         // A negative old count skips every comparison field, leaving only COUNT.
         if ( oldValue >= 0 ) {
            countJson.put( "COMPARISON_REPORT_ENABLED", Boolean.TRUE );
            countJson.put( "OLD_VALUE", oldValue );
            countJson.put( "HAS_INCREASED", presentValue >= oldValue );

            Format format = new DecimalFormat( "0.00" );
            // Present 150 and old 120 give 30*100/120 = 25.00, VALUE_CHANGE 30 and HAS_INCREASED
            // true; 120 to 90 gives -25.00 with VALUE_CHANGE 30; both zero gives 0.00; old zero
            // alone gives null, which org.json put treats as removing the key.
            countJson.put(
                  "PERCENTAGE_CHANGE",
                  ( presentValue == 0 && oldValue == 0 ) ?
                  format.format( 0 ) :
                  ( oldValue == 0 ) ?
                  null :
                  format.format( ( presentValue - oldValue ) * 100D / oldValue )
            );
            countJson.put( "VALUE_CHANGE", Math.abs( presentValue - oldValue ) );

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat( DateFormatUtil.getDisplayDateformat() );
            // Start and end times come from a nested DATE object when present, otherwise from the
            // top level, and are read after the criteria change above.
            JSONObject date = requestJson.has( "DATE" ) ? requestJson.getJSONObject( "DATE" ) : requestJson;
            Date dateObj = new Date( date.getLong( "startTime" ) );
            countJson.put( "COMPARISON_START_TIME", simpleDateFormat.format( dateObj ) );
            dateObj = new Date( date.getLong( "endTime" ) );
            countJson.put( "COMPARISON_END_TIME", simpleDateFormat.format( dateObj ) );
         }
      }
      countJson.put( "COUNT", presentValue );
      return countJson;
   }

   private JSONArray getData( JSONObject reqJson ) throws Exception {
      Long queryId = reqJson.getLong( "QUERY_ID" );
      BaseQueryHandler queryHandler = QueryContainer.getInstance( queryId );
      LinkedList<HashMap<Object, Object>> table = queryHandler.getResult( reqJson );
      // Stored before shaping so getCountJson and getTableData can read it; it counts the rows
      // from getResult, which may differ from the length of the shaped array.
      reqJson.put( "HITS", table.size() );
      return  queryHandler.getData( reqJson, table );
   }

   @Override
   public JSONObject getGraphData ( JSONObject reqJson ) throws Exception {
      // Set before getData so the query handler sees a summary request.
      reqJson.put("REPORT_TYPE","SUMMARY");
      JSONArray resultArray = getData( reqJson );
      //we create highchart json in this part, We construct seriesData object only if
      //it does not exist
      if ( !reqJson.has( "SERIESDATA" ) ) {
         JSONArray seriesData = new JSONArray();
         JSONArray categories = new JSONArray();
         // optString yields null for a missing key and JSONObject.get(null) throws, so both
         // columns are required whenever the result has rows.
         String xColumn = reqJson.optString( "XCOLUMN", null );
         String yColumn = reqJson.optString( "YCOLUMN", null );
         for ( int i = 0; i < resultArray.length(); i++ ) {
            //As we plan to show all data in a single series, we don't need series names
            categories.put( resultArray.getJSONObject( i ).get( xColumn ) );
            JSONObject temp = new JSONObject();
            temp.put( "name", resultArray.getJSONObject( i ).get( xColumn ) );
            temp.put( "y", resultArray.getJSONObject( i ).get( yColumn ) );
            seriesData.put( temp );
         }
         JSONObject series = new JSONObject();

         series.put( "data", seriesData );
         reqJson.put( "SERIESDATA", series );
         reqJson.put( "CATEGORIES", categories );
      }
      return HighChartsDataHandler.convertToHighChartsFormat( reqJson );
   }

   @Override
   public JSONObject getTableData ( JSONObject reqJson ) throws Exception {
      JSONArray resultArray = getData( reqJson );
      //get neccessary items for table data;
      String xColumn = reqJson.optString( "XCOLUMN", null );
      String yColumn = reqJson.optString( "YCOLUMN", null );
      String xLabel = ProductBundle.getInstance().getString( reqJson.optString("XLABEL", null) );
      String yLabel = ProductBundle.getInstance().getString( reqJson.optString("YLABEL", null) );
      // Any NO_COLUMNS value other than the string true keeps the two translated headers.
      JSONArray columns = ( reqJson.optString( "NO_COLUMNS" ).equals( "true" ) ) ? new JSONArray() : new JSONArray().put(
            xLabel ).put( yLabel );
      JSONArray rows = new JSONArray();

      JSONObject urlParams = new JSONObject();

      if(reqJson.has("PARAMS")){
        // PARAMS holds a JSON object serialized as a string.
        urlParams = new JSONObject(reqJson.optString("PARAMS"));
      }

      for ( int i = 0; i < resultArray.length(); i++ ) {
         JSONObject temp = resultArray.getJSONObject( i );
         JSONArray row = new JSONArray();
         JSONObject col = new JSONObject();

         col.put("FIELD", xColumn);
         col.put("KEY", xLabel);
         col.put("VALUE", temp.get( xColumn ));

         JSONObject params = new JSONObject();
         for(String key : urlParams.keySet()){
           // Each param value names a row field whose value is used, with the name itself as
           // fallback: with PARAMS {host: HOSTNAME}, a row with HOSTNAME srv1 gives host srv1, and
           // a row without it gives host HOSTNAME.
           params.put(key,temp.optString(urlParams.optString(key),urlParams.optString(key)));
         }
         col.put("params",params);
         row.put( col );

         col = new JSONObject();
         col.put("VALUE", temp.get( yColumn ));

         // Keys from a row's customFields object are merged into the value cell and can overwrite
         // its VALUE.
         JSONObject customFields = temp.optJSONObject( "customFields" );
         if(customFields != null){
           for(String key : customFields.keySet()){
             col.put(key, customFields.get( key ));
           }
         }

         row.put( col );
         rows.put( row );
      }
      JSONObject data = new JSONObject();
      // HITS was placed on the request by getData above.
      data.put("HITS", reqJson.get( "HITS" ));
      data.put( "COLUMNS", columns );
      data.put( "ROWS", rows );
      data.put("tableValueClickRedirectUrl", reqJson.optString( "TABLE_VALUE_CLICK_REDIRECT_URL" ));
      return new JSONObject().put( "DATA", data );
   }

   @Override
   public JSONObject getRawData ( JSONObject reqJson ) throws Exception {
      JSONArray resultArray = getData( reqJson );
      // Unlike getTableData, the strict getters make all four keys mandatory, even for an empty
      // result.
      String xColumn = reqJson.getString( "XCOLUMN" );
      String yColumn = reqJson.getString( "YCOLUMN" );
      String xLabel = ProductBundle.getInstance().getString( reqJson.getString( "XLABEL" ) );
      String yLabel = ProductBundle.getInstance().getString( reqJson.getString( "YLABEL" ) );
      JSONArray columns = new JSONArray().put( xLabel ).put( yLabel );
      JSONArray rows = new JSONArray();
      for ( int i = 0; i < resultArray.length(); i++ ) {
         JSONObject temp = resultArray.getJSONObject( i );
         JSONArray row = new JSONArray();
         row.put( temp.get( xColumn ) );
         row.put( temp.get( yColumn ) );
         rows.put( row );
      }
      JSONObject data = new JSONObject();
      data.put( "COLUMNS", columns );
      data.put( "ROWS", rows );
      return new JSONObject().put( "RAW_DATA", data );
   }

   @Override
   public JSONObject getRequestJson( JSONObject jsonObject, DataObject dataEntity, Row referenceRow )throws Exception{
      // Nothing is added for database queries; the request is returned as given.
      return jsonObject;
   }
}
