/*
 * Turns one key, or a list of keys, into localized text by adding a bundle prefix to each key (one
 * prefix each for tactic, technique and event) and looking the result up in ProductBundle.
 */
package com.calvodex.ela.server.log.converters;

import com.adventnet.la.util.ProductBundle;

import java.util.ArrayList;

public class MitreKeyConverter implements DataConverter {

    public static String convertMitreTactic(Object inputData) {
        return convertStrings(inputData, "its.reports.category.");
    }
    
    public static String convertMitreTechnique(Object inputData) {
        return convertStrings(inputData, "its.reportgroups.");
    }
    
    public static String convertMitreEvent(Object inputData) {
        return convertStrings(inputData, "its.report.");
    }

    private static String convertStrings(Object inputData, String prefix) {
        String result = "";
        // Only an ArrayList counts as a list: ["a","b"] with prefix "its.report." looks up
        // "its.report.a" and "its.report.b" and joins the results with ", ". Any other input must
        // be a String, or the cast throws.
        if (inputData instanceof ArrayList) {
            ArrayList<String> data = new ArrayList<String>();
            int arraySize = ((ArrayList) inputData).size();
            for (int index = 0; index < arraySize; index++) {
                String dat = prefix + (String) ((ArrayList) inputData).get(index);
                data.add(ProductBundle.getInstance().getString(dat));
            }
            result = String.join(", ", data);
        } else {
            result = ProductBundle.getInstance().getString(prefix.concat((String) inputData));
        }
        return result;
    }
}
