/*
 * Runs one data request against a Creator report as a fixed sequence that subclasses fill in.
 * preActionCall decides whether to go ahead. processRequest then builds a CreatorApp from the
 * given row and fetches every record of the named report. The JSON response goes to
 * postActionCallOnSuccess or postActionCallOnFailure, chosen by its success flag.
 */
package com.calvodex.dsp.framework.component.base.creator.requester;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.base.creator.app.CreatorApp;
import com.calvodex.dsp.framework.component.base.creator.app.report.CreatorReport;
import com.calvodex.dsp.framework.component.base.creator.constants.DSPCreatorConstants;
import com.calvodex.dsp.framework.constants.LoggerConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class DataRequester {

    private static Logger logger = Logger.getLogger(LoggerConstants.DSP_FRAMEWORK_LOGGER.getValue());

    public DataRequester() {
    }

    /**
     * This gate is checked first. Returning false skips all remote calls and sends a synthetic
     * failure response to postActionCallOnFailure.
     */
    public abstract boolean preActionCall();

    public void processRequest(Row creatorDetails) {
        if (this.preActionCall()) {
            String reportName = creatorDetails.getString("FORM_OR_REPORT_NAME");
            try {
                CreatorApp creatorApp = null;
                try {
                    // The first attempt builds the app from the whole row. If that throws, the app
                    // link name and report name are tried instead, so creatorApp is still null
                    // only when both attempts fail.
                    creatorApp = new CreatorApp(creatorDetails);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while creating CreatorApp Object using creatorDetails: " + creatorDetails, ex);
                    try {
                        String appName = creatorDetails.getString("APP_LINK_NAME");
                        logger.log(Level.SEVERE, "Trying to create CreatorApp obj using app_link_name: " + appName + " and reportName: " + reportName);
                        creatorApp = new CreatorApp(appName, reportName);
                    } catch (Exception e) {
                        String msg = "Exception while creating CreatorApp Object using appName and reportName: ";
                        logger.log(Level.INFO, msg, e);
                    }
                }
                if (creatorApp == null) {
                    // The outer catch below catches this exception and only logs it, so neither
                    // post-action hook runs when the app cannot be built.
                    throw new RuntimeException("Problem While Creating CreatorApp object for ReportID: " + creatorDetails.getLong("FORM_OR_REPORT_ID") + " and ReportName: " + reportName);
                }

                CreatorReport report = creatorApp.getReport(reportName);
                JSONObject response = report.viewAllRecords();

                // The success flag picks which hook receives the raw response. A missing flag, or
                // an exception thrown by either hook, ends in the outer catch and is only logged.
                if (response.getBoolean(DSPCreatorConstants.DataProcessorConstants.IS_SUCCESS.getValue())) {
                    this.postActionCallOnSuccess(response);
                } else {
                    this.postActionCallOnFailure(response);
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception while trying to make request", ex);

            }
        } else {
            // Rejected requests still report through the failure hook, with a response holding a
            // false success flag and a message. Unlike the branch above, nothing here catches an
            // exception thrown by that hook.
            JSONObject response = new JSONObject();
            response.put(DSPCreatorConstants.DataProcessorConstants.IS_SUCCESS.toString(), false);
            response.put(DSPCreatorConstants.DataProcessorConstants.MESSAGE.toString(), "ProcessRequest was rejected in preActionCall Method.");

            this.postActionCallOnFailure(response);
        }
    }

    public abstract void postActionCallOnSuccess(JSONObject response);

    public abstract void postActionCallOnFailure(JSONObject response);
}
