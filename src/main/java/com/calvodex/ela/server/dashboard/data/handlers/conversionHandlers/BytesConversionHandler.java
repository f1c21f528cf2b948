/*
 * Formats byte counts as human-readable sizes for dashboard widgets and graphs. convert reads the
 * OPERATION and COUNT entries of the callback arguments and writes results into the DATA_JSON
 * object they carry. CONVERT replaces COUNT with a formatted size. Y_AXIS_TOOLTIP adds a converted
 * label to each point of the first series and sets a Highcharts point tooltip that shows it.
 */
package com.calvodex.ela.server.dashboard.data.handlers.conversionHandlers;

import com.calvodex.itsf.common.callback.CallBackArguments;

import java.text.DecimalFormat;
import java.text.Format;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BytesConversionHandler extends DefaultConversionHandler {
    /**
     * Always two decimal places, so 1536 bytes renders as 1.50KB.
     */
    public static final Format FORMAT = new DecimalFormat("0.00");

    @Override
    public void convert( CallBackArguments callBackArguments ) throws JSONException {

        String operation = ( String ) callBackArguments.get( OPERATION );
        String bytesConvertedCount = null;
        // A missing COUNT becomes 0; a present value must be a boxed Long, since casting the
        // Object to long unboxes through Long.
        long count = callBackArguments.containsKey( COUNT ) ? ( long ) callBackArguments.get( COUNT ) : 0L;

        // A null operation leaves DATA_JSON untouched instead of throwing.
        if(operation!=null){
            switch ( operation ){
                case CONVERT:
                    bytesConvertedCount = bytesConverter ( count );
                    ((JSONObject)callBackArguments.get("DATA_JSON")).put("COUNT", bytesConvertedCount);
                    break;
                case Y_AXIS_TOOLTIP:
                    JSONObject graphData = (JSONObject)callBackArguments.get("DATA_JSON");
                    // Only the first series is converted, and each of its points must carry a
                    // numeric y or getLong throws.
                    JSONObject seriesData = graphData.getJSONArray( "series" ).getJSONObject( 0 );
                    JSONArray values = seriesData.getJSONArray( "data" );
                    for( int valuesItr = 0; valuesItr < values.length(); valuesItr++){
                        long yValue = values.getJSONObject( valuesItr ).getLong( "y" );
                        values.getJSONObject( valuesItr ).put( "converted", bytesConverter(yValue));
                    }

                    // {point.converted} is a Highcharts placeholder resolved per point to the
                    // string stored in the loop above.
                    bytesConvertedCount = "Bytes : {point.converted}";
                    graphData.put( "tooltip", new JSONObject().put( "pointFormat", bytesConvertedCount ) );
                    break;
                default:
                    throw new IllegalArgumentException("Operation not defined");
            }
        }
    }

    public String bytesConverter ( long bytesCount ) {
        // Thresholds are strict, so exactly 1024 stays 1024 B, 1536 gives 1536/1024 = 1.50KB and
        // 2147483648 gives 2.00GB; only the plain byte form has a space before its unit.
        if( bytesCount > 1024){
            if( bytesCount > 1048567){
                if( bytesCount > 1073741824)
                    return FORMAT.format( ( double )bytesCount / ( double ) 1073741824 ) + "GB";

                return FORMAT.format( ( double )bytesCount / ( double ) 1048567 ) + "MB";
            }

            return FORMAT.format( ( double )bytesCount / ( double ) 1024 ) + "KB";
        }
        return bytesCount + " B";
    }
}
