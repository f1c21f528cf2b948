/*
 * Copies the executor's action response into the action result and logs it for the next API; the
 * status is true only when that response is a non-empty JSON object.
 */
package com.calvodex.wsmfw.apf.acf.core.parser.ticketingtool;

import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFTicketMacrosParser  implements APFActionParserInterface {

	private static final Logger LOGGER = Logger.getLogger(APFTicketMacrosParser.class.getName());

	@Override
	public void doParse(APFActionParserBean parserBean) throws Exception {
		APFActionResult result = parserBean.getActionResult();
		result.setResult(parserBean.getActionExecutorBean().getActionResponse());
		// The cast assumes the response is a JSONObject; an empty object such as {} sets the
		// status to false.
		result.setResultStatus(result.getResult() != null && (((JSONObject) result.getResult()).length() > 0));
		LOGGER.log(Level.INFO, "Macros applied result is going to pass to next API :: " + new JSONObject(result.getResult().toString()) + " :: " + System.currentTimeMillis());
	}
}
