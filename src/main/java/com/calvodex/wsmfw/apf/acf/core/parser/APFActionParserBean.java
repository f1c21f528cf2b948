/*
 * Carries the state one parser run needs: the executor bean, its action result and a delta token
 * that the parser may set. build() looks up the APFActionParsers row whose PARSER_ID matches the
 * action input's parser id, instantiates the PARSER_CLASS named there by reflection, and returns
 * this bean for chaining. parse() then hands this bean to that parser's doParse. build() must run
 * before parse(), since parserClass stays null until then.
 */
package com.calvodex.wsmfw.apf.acf.core.parser;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;

import java.io.Serializable;

public class APFActionParserBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private APFActionExecutorBean actionExecutorBean = null;

	private APFActionResult actionResult = null;

	private APFActionParserInterface parserClass = null;

	private String deltaToken = null;

	public APFActionParserBean() {
		super();
	}

	public APFActionParserBean(APFActionExecutorBean actionExecutorBean, APFActionResult actionResult) {
		this.actionExecutorBean = actionExecutorBean;
		this.actionResult = actionResult;
	}

	public APFActionParserBean build() throws Exception {
		Row parserRow = (Row) DBUtil.getRowFromTable("APFActionParsers", "PARSER_ID", actionExecutorBean.getActionBuilderBean().getActionInput().getParserId());
		// The named class needs an accessible no-argument constructor and must implement
		// APFActionParserInterface, or instantiation or the cast fails.
		parserClass = (APFActionParserInterface) Class.forName((String)parserRow.get("PARSER_CLASS")).newInstance();
		return this;
	}

	public void parse() throws Exception {
		parserClass.doParse(this);
	}

	public void setActionExecutorBean(APFActionExecutorBean actionExecutorBean) {
		this.actionExecutorBean = actionExecutorBean;
	}

	public void setActionResult(APFActionResult actionResult) {
		this.actionResult = actionResult;
	}

	public void setDeltaToken(String deltaToken) {
		this.deltaToken = deltaToken;
	}

	public APFActionExecutorBean getActionExecutorBean() {
		return actionExecutorBean;
	}

	public APFActionResult getActionResult() {
		return actionResult;
	}

	public String getDeltaToken() {
		return deltaToken;
	}

}
