/*
 * Turns a REST API action's execution into an action result and extracts paging data from it.
 * Upstream exceptions become the result directly. Otherwise the response is stored, and unless an
 * error retry is due, the URL's row in APFAPIValues supplies JSON paths. On success these paths
 * read a next token and a delta token, each from the body and then from the headers, and narrow
 * the body into a JSONArray of attribute results. On failure they pick an error value. The next
 * token lives on the executor bean and the delta token on the parser bean, for later callers such
 * as the data-storage subclass. Any exception while parsing replaces the result with that
 * exception.
 */
package com.calvodex.wsmfw.apf.acf.core.parser.impl;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.api.attribute.APFAttributeHandler;
import com.calvodex.wsmfw.apf.acf.bean.attribute.APFAttributeBean;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserInterface;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserUtil;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.acf.util.JSONTransformerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFActionRESTAPIParserImpl implements APFActionParserInterface {

    private static final Logger LOGGER = Logger.getLogger(APFActionRESTAPIParserImpl.class.getName());

    @Override
    public void doParse(APFActionParserBean actionParserBean) throws Exception {
	APFActionExecutorBean actionExecutorBean = actionParserBean.getActionExecutorBean();
	APFActionResult actionResult = actionParserBean.getActionResult();
	APFActionBuilderBean actionBuilderBean = actionExecutorBean.getActionBuilderBean();
	APFActionInput actionInput = actionExecutorBean.getActionBuilderBean().getActionInput();
	// Same precedence as in the common parser: a builder exception hides an executor exception.
	Exception exception = actionBuilderBean.getException() == null ? actionExecutorBean.getException() : actionBuilderBean.getException();
	if (exception == null) {
	    try {
		Object data = APFActionParserUtil.getRESTAPIResponse(actionExecutorBean);
		boolean resultStatus = APFActionParserUtil.getResultStatus(actionExecutorBean);
		// The raw response is stored first, so it stays the result when no row or structure
		// narrows it. The success branch also reads it back when no success structure exists.
		actionResult.setResult(data);
		actionResult.setResultCode(APFActionParserUtil.getResultCode(actionExecutorBean));
		actionResult.setResultStatus(resultStatus);
		// A retry needs both the input's retry flag and the util's error check. When a retry is
		// set, the table is not read, so neither the tokens nor the result are reshaped.
		if (actionInput.isRetryEnabled() && APFActionParserUtil.isErrorRetryNeeded(actionExecutorBean)) {
		    LOGGER.log(Level.INFO, "Action is going to be retried after sometime");
		    actionResult.setRetryNeeded(true);
		}
		else {
		    actionResult.setRetryNeeded(false);
		    Row urlValuesRow = (Row) DBUtil.getRowFromTable("APFAPIValues", "URL_ID", actionInput.getURLId());
		    if (urlValuesRow != null) {
			if (resultStatus) {
			    LOGGER.log(Level.INFO, "Going to parse success response");
			    // Parsing Next Token
			    if (urlValuesRow.get("NEXT_TOKEN_RESPONSE_STRUCTURE") != null) {
				Long groupId = actionInput.getExecutableEventGroupId() == null ? actionInput.getExecutableActionGroupId() : actionInput.getExecutableEventGroupId();
				// When a limited data sync key exists for the group, the next token is left as it
				// was, neither set nor cleared.
				if (!APFAMCommonUtil.hasLimitedDataSyncKey(groupId.toString())) {
				    String nextTokenStructure = urlValuesRow.get("NEXT_TOKEN_RESPONSE_STRUCTURE").toString();
				    Object value = JSONTransformerUtil.transform(nextTokenStructure, data);
				    // Both JSON null and NOT_FOUND count as absent. Only then are the response
				    // headers searched with the same structure.
				    if (!value.equals(JSONObject.NULL) && !value.equals(JSONTransformerUtil.NOT_FOUND)) {
					LOGGER.log(Level.INFO, "Next token value is found for :: " + nextTokenStructure);
					LOGGER.log(Level.FINEST, "Next token value is :: " + value + " for :: " + nextTokenStructure);
					actionExecutorBean.setNextToken(value.toString());
				    }
				    else {
					LOGGER.log(Level.INFO, "Going to parse next token value for :: " + nextTokenStructure);
					value = JSONTransformerUtil.transform(nextTokenStructure, APFActionParserUtil.getRESTAPIResponseHeaders(actionExecutorBean));
					// If the headers lack the value too, the next token is cleared to null.
					actionExecutorBean.setNextToken(!value.equals(JSONObject.NULL) && !value.equals(JSONTransformerUtil.NOT_FOUND) ? value.toString() : null);
					LOGGER.log(Level.FINEST, "Next token value is :: " + actionExecutorBean.getNextToken() + " for :: " + nextTokenStructure);
				    }
				}
				else {
				    LOGGER.log(Level.INFO, "Limited sync key is found");
				}
			    }
			    else {
				LOGGER.log(Level.INFO, "Next token structure is not found");
			    }
			    // Parsing Delta Token
			    if (urlValuesRow.get("DELTA_TOKEN_STRUCTURE") != null) {
				// Delta token lookup mirrors the next token lookup, body first and then headers.
				// It is stored on the parser bean instead of the executor bean.
				String deltaTokenStructure = urlValuesRow.get("DELTA_TOKEN_STRUCTURE").toString();
				Object value = JSONTransformerUtil.transform(deltaTokenStructure, data);
				if (!value.equals(JSONObject.NULL) && !value.equals(JSONTransformerUtil.NOT_FOUND)) {
				    LOGGER.log(Level.INFO, "Delta token value is found for :: " + deltaTokenStructure);
				    LOGGER.log(Level.FINEST, "Delta token value is :: " + value + " for :: " + deltaTokenStructure);
				    actionParserBean.setDeltaToken(value.toString());
				}
				else {
				    LOGGER.log(Level.INFO, "Going to parse delta token value for :: " + deltaTokenStructure);
				    value = JSONTransformerUtil.transform(deltaTokenStructure, APFActionParserUtil.getRESTAPIResponseHeaders(actionExecutorBean));
				    actionParserBean.setDeltaToken(!value.equals(JSONObject.NULL) && !value.equals(JSONTransformerUtil.NOT_FOUND) ? value.toString() : null);
				    LOGGER.log(Level.FINEST, "Delta token value is :: " + actionParserBean.getDeltaToken() + " for :: " + deltaTokenStructure);
				}
			    }
			    else {
				LOGGER.log(Level.INFO, "Delta token structure is not found");
			    }
			    // Parsing Success Response
			    Object successResp;
			    if (urlValuesRow.get("SUCCESS_RESPONSE_STRUCTURE") != null) {
				Object value = JSONTransformerUtil.transform((String) urlValuesRow.get("SUCCESS_RESPONSE_STRUCTURE"), data);
				// A structure that resolves to nothing leaves the success result null.
				successResp = !value.equals(JSONObject.NULL) && !value.equals(JSONTransformerUtil.NOT_FOUND) ? value : null;
			    }
			    else {
				LOGGER.log(Level.INFO, "Success response structure is not found");
				successResp = actionResult.getResult();
			    }
			    APFAttributeBean attributeBuilder = new APFAttributeBean(actionInput.getAppEntityId()).build();
			    // A single JSONObject is wrapped in a one-element array, so the attribute handler
			    // always receives a JSONArray. For example, {"id":1} becomes [{"id":1}]. A value
			    // of any other type fails the cast and is handled by the catch block.
			    successResp = successResp != null ? APFAttributeHandler.getJSONArrayFromResults(attributeBuilder, successResp instanceof JSONObject ? new JSONArray().put(successResp) : (JSONArray) successResp) : null;
			    actionResult.setResult(successResp);
			}
			else {
			    // A failed response clears the next token.
			    actionExecutorBean.setNextToken(null);
			    LOGGER.log(Level.INFO, "Going to parse failure response");
			    String structure = (String) urlValuesRow.get("FAILURE_RESPONSE_STRUCTURE");
			    if (structure != null) {
				// Several paths may be given, separated by ";;", and the first one that resolves
				// wins. For "error.message;;message", error.message is tried before message. If
				// none resolve, the raw response stays the result.
				String[] paths = structure.split(";;");
				for (String path : paths) {
				    Object value = JSONTransformerUtil.transform(path, data);
				    if (!value.equals(JSONObject.NULL) && !value.equals(JSONTransformerUtil.NOT_FOUND)) {
					actionResult.setResult(value);
					return;
				    }
				}
			    }
			    else {
				LOGGER.log(Level.INFO, "Failure response structure is not found");
			    }
			}
		    }
		    else {
			LOGGER.log(Level.INFO, "API values not found");
		    }
		}
	    } catch (Exception e) {
		LOGGER.log(Level.SEVERE, "Exception occurred in REST API parser :: " + e.getMessage(), e);
		// On a parsing exception the next token is cleared and the exception becomes the result.
		// The retry check uses the exception rule, not the error-response rule.
		actionExecutorBean.setNextToken(null);
		actionResult.setResult(e);
		actionResult.setResultStatus(false);
		if (actionInput.isRetryEnabled() && APFActionParserUtil.isExceptionRetryNeeded(actionExecutorBean, e)) {
		    LOGGER.log(Level.INFO, "Action is going to be retried after sometime");
		    actionResult.setRetryNeeded(true);
		}
	    }
	}
	else {
	    LOGGER.log(Level.INFO, "Exception is forward from the builder or executor");
	    // The next token is cleared and the exception becomes the result. A retry may still be
	    // flagged when the input allows it and the exception qualifies.
	    actionExecutorBean.setNextToken(null);
	    actionResult.setResult(exception);
	    actionResult.setResultStatus(false);
	    if (actionInput.isRetryEnabled() && APFActionParserUtil.isExceptionRetryNeeded(actionExecutorBean, exception)) {
		LOGGER.log(Level.INFO, "Action is going to be retried after sometime");
		actionResult.setRetryNeeded(true);
	    }
	}
    }

}
