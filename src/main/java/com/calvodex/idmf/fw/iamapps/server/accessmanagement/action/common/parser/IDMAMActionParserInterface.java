/*
 * Contract for a parser that reads the executor bean from the given bean and writes the result and
 * status back into it.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.parser;

public interface IDMAMActionParserInterface
{
	public void doParse(IDMAMActionParserBean responseParserBean) throws Exception;
}
