/*
 * Looks up the field names of one report's view and returns them as a JSON array, in the order the
 * rows come back. A report with no rows gives an empty array.
 */
package com.calvodex.ads.fw.common.compliance.reporter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields shown in a compliance report's view (ComplianceReportsVsViews: REPORT_ID,
 * FIELD_NAME).
 */
public class ComplianceReportFieldsUtil {

    private ComplianceReportFieldsUtil() {
    }

    /** The field names of the report REPORT_ID. */
    public static JSONArray getViewFields(JSONObject request) {
        JSONArray fields = new JSONArray();
        try {
            // getLong throws when REPORT_ID is missing or not a number. That error, like a read
            // error, ends up as an IllegalStateException.
            DataObject dataObject = DBHandler.getPersistenceObject().get("ComplianceReportsVsViews",
                    new Criteria(Column.getColumn("ComplianceReportsVsViews", "REPORT_ID"), request.getLong("REPORT_ID"), QueryConstants.EQUAL));
            for (Iterator<?> rows = dataObject.getRows("ComplianceReportsVsViews"); rows.hasNext();) {
                fields.put(((Row) rows.next()).get("FIELD_NAME"));
            }
        } catch (Exception e) {
            // opt is used so building the message cannot throw again when REPORT_ID is missing.
            throw new IllegalStateException("View fields of report " + request.opt("REPORT_ID") + " not readable", e);
        }
        return fields;
    }
}
