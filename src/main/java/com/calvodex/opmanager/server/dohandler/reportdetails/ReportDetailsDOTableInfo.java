/*
 * Holds the name of one report-details table, set once by the constructor and returned unchanged
 * by the getter and in the toString text.
 */
package com.calvodex.opmanager.server.dohandler.reportdetails;

/**
 * A table of a report-details file, by name.
 */
public class ReportDetailsDOTableInfo {

    private final String tableName;

    public ReportDetailsDOTableInfo(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public String toString() {
        return "ReportDetailsDOTableInfo [tableName=" + tableName + "]";
    }
}
