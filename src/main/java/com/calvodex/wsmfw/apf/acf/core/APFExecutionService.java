/*
 * Runs one action through a fixed three-stage pipeline: the input becomes a builder, the builder
 * becomes an executor, and the executor together with the caller's result object becomes a parser.
 * Every entry point constructs all three stages before any execution, then calls execute and then
 * parse. The caller gets results only through the passed APFActionResult, which the parser is
 * given at construction.
 */
package com.calvodex.wsmfw.apf.acf.core;

import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserBean;

public class APFExecutionService {

	public static void fetchObject(APFActionInput actionInput, APFActionResult actionResult) throws Exception {
		APFActionBuilderBean actionBuilderBean = new APFActionBuilderBean(actionInput).build();
		APFActionExecutorBean actionExecutorBean = new APFActionExecutorBean(actionBuilderBean).build();
		APFActionParserBean actionParserBean = new APFActionParserBean(actionExecutorBean, actionResult).build();
		// Execute runs before parse on the executor the parser was built around, and each shown
		// entry point keeps this order.
		actionExecutorBean.execute();
		actionParserBean.parse();
	}

	public static void fetchObjects(APFActionInput actionInput, APFActionResult actionResult) throws Exception {
		APFActionBuilderBean actionBuilderBean = new APFActionBuilderBean(actionInput).build();
		APFActionExecutorBean actionExecutorBean = new APFActionExecutorBean(actionBuilderBean).build();
		APFActionParserBean actionParserBean = new APFActionParserBean(actionExecutorBean, actionResult).build();
		// The do-while runs execute and parse at least once, then repeats while the executor
		// reports hasNext, so every round's parse goes into the same result object.
		do {
			actionExecutorBean.execute();
			actionParserBean.parse();
		} while(actionExecutorBean.hasNext());
	}

	public static void fetchDBObject(APFActionInput actionInput, APFActionResult actionResult) throws Exception {
		// Unlike the other entry points, the builder reaches the executor without its build call.
		APFActionBuilderBean actionBuilderBean = new APFActionBuilderBean(actionInput);
		APFActionExecutorBean actionExecutorBean = new APFActionExecutorBean(actionBuilderBean).build();
		APFActionParserBean actionParserBean = new APFActionParserBean(actionExecutorBean, actionResult).build();
		actionExecutorBean.execute();
		actionParserBean.parse();
	}

	public static void createObject(APFActionInput actionInput, APFActionResult actionResult) throws Exception {
		APFActionBuilderBean actionBuilderBean = new APFActionBuilderBean(actionInput).build();
		APFActionExecutorBean actionExecutorBean = new APFActionExecutorBean(actionBuilderBean).build();
		APFActionParserBean actionParserBean = new APFActionParserBean(actionExecutorBean, actionResult).build();
		actionExecutorBean.execute();
		actionParserBean.parse();
	}
}
