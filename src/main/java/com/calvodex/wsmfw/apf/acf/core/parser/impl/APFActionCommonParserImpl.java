/*
 * Copies the outcome of a built and executed action into the parser bean's action result. When
 * neither the builder nor the executor recorded an exception, the executor's response, result code
 * and status are stored. Otherwise the exception itself becomes the result and the status is set
 * to false.
 */
package com.calvodex.wsmfw.apf.acf.core.parser.impl;

import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserInterface;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class APFActionCommonParserImpl implements APFActionParserInterface {

	private static final Logger LOGGER = Logger.getLogger(APFActionCommonParserImpl.class.getName());

	@Override
	public void doParse(APFActionParserBean actionParserBean) throws Exception {
		APFActionExecutorBean actionExecutorBean = actionParserBean.getActionExecutorBean();
		APFActionResult actionResult = actionParserBean.getActionResult();
		APFActionBuilderBean actionBuilderBean = actionExecutorBean.getActionBuilderBean();
		
		// The builder's exception is checked first and wins when both are set. The executor's
		// exception is used only when the builder's is null.
		Exception exception = actionBuilderBean.getException() == null ? actionExecutorBean.getException() : actionBuilderBean.getException();
		if (exception == null) {
			LOGGER.log(Level.INFO, "Response is going to be stored in result");
			actionResult.setResult(actionExecutorBean.getActionResponse());
			actionResult.setResultCode(APFActionParserUtil.getResultCode(actionExecutorBean));
			actionResult.setResultStatus(APFActionParserUtil.getResultStatus(actionExecutorBean));
		}
		else {
			LOGGER.log(Level.INFO, "Exception is forward from the builder or executor");
			// No result code is set on this path, so the result keeps whatever code it already
			// held.
			actionResult.setResult(exception);
			actionResult.setResultStatus(false);
		}
	}

}
