/*
 * Contract a parser class meets so that APFActionParserBean.build() can create it and parse() can
 * run it.
 */
package com.calvodex.wsmfw.apf.acf.core.parser;

public interface APFActionParserInterface {

    void doParse(APFActionParserBean apfParserBean) throws Exception;

}
