package com.adventnet.sym.adsm.common.server.util;

import com.calvodex.adssp.server.util.HtmlUtil;

import java.util.Hashtable;
import java.util.Map;

/**
 * The older name of the name format utilities; it answers with the self-service part's.
 */
public class FormatUtil extends com.calvodex.adssp.server.util.FormatUtil {

    /** As the five-argument form; with htmlEscape the custom values are HTML-escaped first, for an HTML mail. */
    public static String getNameFormats(String domainName, String message, String matchValue, String matchWith, Hashtable customValues, boolean htmlEscape) {
        Hashtable values = customValues;
        if (htmlEscape && customValues != null) {
            values = new Hashtable();
            for (Object e : customValues.entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                values.put(entry.getKey(), entry.getValue() instanceof String ? HtmlUtil.htmlEscape((String) entry.getValue()) : entry.getValue());
            }
        }
        return getNameFormats(domainName, message, matchValue, matchWith, values);
    }
}
