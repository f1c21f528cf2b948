package com.adventnet.la.Reports;

import java.util.Properties;

/**
 * Told when a queued export has been written; args holds totalEntries, the number of entries
 * exported.
 */
public interface ReportsCallback {

    Object reportExportCallback(Properties args);
}
