package com.adventnet.la;

import com.adventnet.persistence.DataAccessException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of the compliance reports.
 */
public class ReportUtil {

    private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());

    /**
     * The names of the compliance categories (AuditPolicyCategory) of the comma-separated ids,
     * joined by "','"; the ids as they are when the names cannot be read.
     */
    public static String convertSelectedCompIdsToEvents(String categoryIds) {
        try {
            return PreReportModel.convertBetweenComplianceIDAndNames("AuditPolicyCategory", "CATEGORY_ID", "CATEGORY_NAME", categoryIds);
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Compliance categories " + categoryIds + " could not be read", e);
            return categoryIds;
        }
    }
}
