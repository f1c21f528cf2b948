/*
 * Hooks for a parser rule type: a pre hook that gets the line JSON, and a post hook that gets the
 * parse data and a token map it may fill.
 */
package com.calvodex.itsf.common.log.parser.ruletypehandler;

import com.calvodex.itsf.common.log.parser.ParserRule;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface CustomParserRuleTypeHandler {
    JSONObject preApplyWhenCondInvoke(ParserRule parserRule, JSONObject line);
    JSONObject postApplyWhenCondInvoke(ParserRule parserRule, JSONObject data, Map<String, Object> tokens) throws JSONException;
}
