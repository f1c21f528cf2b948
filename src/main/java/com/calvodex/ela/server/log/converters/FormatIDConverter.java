/*
 * Replaces a log format ID with its format name from ReportConverter, returning the ID as text if
 * the lookup throws.
 */
package com.calvodex.ela.server.log.converters;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ela.server.adsreports.converter.ReportConverter;

import org.json.JSONException;

public class FormatIDConverter implements DataConverter{
    
    public static String convert(Long inputData) {
        try {
            return ReportConverter.getFormatName(inputData);
        } catch (DataAccessException | JSONException e) {
            e.printStackTrace();
            return String.valueOf(inputData);
        }
    }

    /**
     * Integer and numeric String inputs go through the Long form; Long.parseLong throws for
     * non-numeric text, and other types or null come back unchanged.
     */
    public static Object convert(Object inputData) {
        if(inputData instanceof Long) {
            return convert((Long)inputData);
        }else if(inputData instanceof Integer) {
            return convert(new Long((Integer)inputData));
        }else if(inputData instanceof String) {
            return convert(Long.parseLong((String)inputData));
        }
        return inputData;
    }
}
