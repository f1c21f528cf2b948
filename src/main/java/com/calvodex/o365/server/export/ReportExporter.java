package com.calvodex.o365.server.export;

/**
 * Exports of report data.
 */
public class ReportExporter {

    /** The settings of one export, handed to its data provider and data handler. */
    public static class ExportConfig {
    }
}
