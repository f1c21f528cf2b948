package com.calvodex.ela.server.importlog.report;

import java.util.ArrayList;

/**
 * The values of the fields of a report for one log, in the order of the report's fields.
 */
public class ReportFields extends ArrayList<String> {

    private static final long serialVersionUID = 1L;
}
