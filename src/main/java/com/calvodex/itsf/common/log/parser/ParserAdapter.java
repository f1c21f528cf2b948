/*
 * Returns the rules for a parser key as a JSON array; any exception may propagate.
 */
package com.calvodex.itsf.common.log.parser;

import org.json.JSONArray;

public interface ParserAdapter {
    JSONArray getParserRules(String parserKey) throws Exception;
}
