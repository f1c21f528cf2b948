/*
 * Turns a partial severity word into one query clause and adds it to the adapter's query. Every
 * Windows and syslog severity constant whose name starts with the upper-cased word is OR-ed into
 * its own group. Each group is then AND-ed with its HOSTTYPE, and the two groups are joined by OR.
 */
package com.calvodex.ela.server.common.util;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.client.adapters.ADSClientIndexTableDataAdapter;
import com.calvodex.ela.server.correlation.common.constants.SyslogSeverityConstants;
import com.calvodex.ela.server.correlation.common.constants.WindowsLogSeverityConstants;

public class EmberTableSearchUtils {

    public static boolean modifyESQueryForSeverityCriteria(String key, String value, ADSClientIndexTableDataAdapter emberTableAdapter) throws BaseStatusCode {
        StringBuilder winCrit = new StringBuilder();

        for(WindowsLogSeverityConstants severityConstant : WindowsLogSeverityConstants.values()){
            // Prefix match: a value of "cr" becomes "CR" and matches every constant whose name
            // begins with CR. An empty value matches every constant, and a null value throws
            // NullPointerException here.
            if(severityConstant.name().startsWith(value.toUpperCase())){
                // valueOf(name()) gives back the same constant, so the value OR-ed in is that
                // constant's getValue().
                winCrit = emberTableAdapter.addORQueryString(winCrit,key,WindowsLogSeverityConstants.valueOf(severityConstant.name()).getValue());
            }
        }
        StringBuilder sysCrit = new StringBuilder();

        for(SyslogSeverityConstants severityConstant : SyslogSeverityConstants.values()){
            if(severityConstant.name().startsWith(value.toUpperCase())){
                sysCrit = emberTableAdapter.addORQueryString(sysCrit,key,SyslogSeverityConstants.valueOf(severityConstant.name()).getValue());
            }
        }

        String finalCrit = "";

        // A builder of length one or less counts as no match, so a host type with no matching
        // severity contributes no clause.
        if(winCrit.length()>1){
            winCrit.insert(0,"(");
            winCrit.append(")");
            finalCrit = "(" + emberTableAdapter.addANDQueryString(winCrit,"HOSTTYPE","windows") + ")";
        }

        if(sysCrit.length()>1){
            sysCrit.insert(0,"(");
            sysCrit.append(")");
            // OR is inserted only when a Windows clause is already present.
            if(finalCrit.length()>1){
                finalCrit += " OR ";
            }
            finalCrit += "(" + emberTableAdapter.addANDQueryString(sysCrit,"HOSTTYPE","unix") + ")";
        }

        // The outer parentheses are added even when neither group matched, in which case "()" is
        // what reaches addQueryString. The method returns true on every path that does not throw.
        finalCrit = "(" + finalCrit + ")";

        emberTableAdapter.addQueryString(finalCrit);

        return true;
    }

}
