/*
 * Minimal requester that accepts every request and only logs whether the report fetch succeeded or
 * failed, ignoring the response content.
 */
package com.calvodex.dsp.framework.component.base.creator.requester.impl;

import com.calvodex.dsp.framework.component.base.creator.requester.DataRequester;
import com.calvodex.dsp.framework.constants.LoggerConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DataRequesterImpl extends DataRequester {

    private static Logger logger = Logger.getLogger(LoggerConstants.DSP_FRAMEWORK_LOGGER.getValue());

    public DataRequesterImpl() {
        super();
    }

    @Override
    public boolean preActionCall() {
        // Always true, so processRequest never takes its rejection branch for this class.
        return true;
    }

    @Override
    public void postActionCallOnSuccess(JSONObject response) {
        logger.log(Level.INFO, "postActionCallOnSuccess " + "Success!!");
    }

    @Override
    public void postActionCallOnFailure(JSONObject response) {
        logger.log(Level.SEVERE, "postActionCallOnFailure " + "Failure....");
    }
}
