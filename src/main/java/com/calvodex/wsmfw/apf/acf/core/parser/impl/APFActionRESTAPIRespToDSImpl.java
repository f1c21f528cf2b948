/*
 * Runs the REST API parsing of the superclass, then saves the outcome to data storage under the
 * request id and executable action group id. An exception result is saved as a JSON object holding
 * its message and the exception. A non-exception result is saved with the HTTP status and, only
 * when the status is true, the delta token. Nothing is saved while a retry is pending. If saving
 * throws, the error is saved in its place.
 */
package com.calvodex.wsmfw.apf.acf.core.parser.impl;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFActionRESTAPIRespToDSImpl extends APFActionRESTAPIParserImpl {

    private static final Logger LOGGER = Logger.getLogger(APFActionRESTAPIRespToDSImpl.class.getName());

    @Override
    public void doParse(APFActionParserBean actionParserBean) throws Exception {
	APFActionExecutorBean actionExecutorBean = actionParserBean.getActionExecutorBean();
	APFActionInput actionInput = actionExecutorBean.getActionBuilderBean().getActionInput();
	APFActionResult actionResult = actionParserBean.getActionResult();
	// The superclass call must come first: it fills the result, status, retry flag and delta token
	// read below.
	super.doParse(actionParserBean);
	try {
	    if (actionResult.getResult() instanceof Exception) {
		Exception exception = (Exception) actionResult.getResult();
		JSONObject data = new JSONObject();
		data.put("EXCEPTION_TITLE", exception.getMessage());
		data.put("EXCEPTION_TRACE", exception);
		LOGGER.log(Level.INFO, "Exception is going be stored in the data storage");
		APFActionParserUtil.storeResultInDS(actionInput.getRequestId(), actionResult.getResultStatus(), data, null, null, actionInput.getExecutableActionGroupId().toString());
	    }
	    else if (!actionResult.isRetryNeeded()){
		// A failed call passes null, so only successful responses store a delta token.
		String deltaToken = actionResult.getResultStatus() ? actionParserBean.getDeltaToken() : null;
		LOGGER.log(Level.INFO, "Result is going be stored in the data storage");
		// The executor response is cast to HttpUtil.HttpResult to pass its status code.
		APFActionParserUtil.storeResultInDS(actionInput.getRequestId(), actionResult.getResultStatus(), actionResult.getResult(), deltaToken, ((HttpUtil.HttpResult)actionExecutorBean.getActionResponse()).getStatus(), actionInput.getExecutableActionGroupId().toString());
	    }
	    else {
		LOGGER.log(Level.INFO, "No exception found and action is eligible for retry");
	    }
	} catch (Exception e) {
	    LOGGER.log(Level.SEVERE, "Exception occurred in REST API parser :: " + e.getMessage(), e);
	    JSONObject data = new JSONObject();
	    data.put("EXCEPTION_TITLE", e.getMessage());
	    data.put("EXCEPTION_TRACE", e);
	    // The status passed is the result's current one, which can be true when saving a
	    // successful result threw. This second save has no guard, so its own exception leaves
	    // doParse.
	    APFActionParserUtil.storeResultInDS(actionInput.getRequestId(), actionResult.getResultStatus(), data, null, null, actionInput.getExecutableActionGroupId().toString());
	}
    }

}
