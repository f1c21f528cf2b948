/*
 * Maps names found in a Sigma logsource to the ADS log type names they cover. getSigmaLogType
 * passes the product, service and category values to getLogType, which upper-cases each value and
 * resolves it as a constant name, then joins the union of the matches with commas. An unknown name
 * adds nothing, so a logsource with no recognised value gives an empty string.
 */
package com.calvodex.itsf.common.alert.sigma.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public enum SigmaLogType {
    
    WINDOWS(new String[]{"windows","sysmon"}),
    LINUX(new String[]{"unix"}),
    CISCO(new String[]{"cisco device"}),
    JUNIPER(new String[]{"juniper device"}),
    HUAWEI(new String[]{"huawei device"}),
    AWS(new String[]{"aws cloudtrail"}),
    WEBSERVER(new String[]{"iis_w3cweb"}),
    SYSMON(new String[]{"sysmon"}),
    SQL(new String[]{"mysql_logs", "mssql_server_log", "oracle", "pgsql_logs", "mssql"})

    ;
    private String[] adsLogType;


    SigmaLogType(String[] adsLogType) {
        this.adsLogType=adsLogType;
    }

    public String [] getAdsLogType() {
        return adsLogType;
    }
    /**
     * valueOf throws for a name with no matching constant, and the catch turns that into an empty
     * list. "Windows" resolves to WINDOWS and gives windows and sysmon.
     */
    private static List getLogType(String logType){
        try {
            return Arrays.asList(SigmaLogType.valueOf(logType.toUpperCase()).getAdsLogType());
        }catch (Exception e){
            return new ArrayList();
        }
    }

    /**
     * The HashSet drops duplicates, so product windows plus service sysmon gives each name once,
     * in no fixed order.
     */
    public static String getSigmaLogType(JSONObject logSource){
        try {
            HashSet<String> logTypeSet = new HashSet<>();
            if (logSource.has("product")) {
                logTypeSet.addAll(getLogType(logSource.optString("product")));
            }
            if(logSource.has("service")){
                logTypeSet.addAll(getLogType(logSource.optString("service")));
            }
            if(logSource.has("category")){
                logTypeSet.addAll(getLogType(logSource.optString("category")));
            }


            return String.join(",",logTypeSet);

        } catch (IllegalArgumentException e) {
            return null;
        }

    }
}
