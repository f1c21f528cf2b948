package com.calvodex.ela.server.customparser;

import com.calvodex.itsf.common.log.parser.ParserAdapter;
import com.calvodex.itsf.common.log.parser.ParserRuleSet;
import com.calvodex.itsf.common.util.PersistenceHandler;

import org.json.JSONArray;

/**
 * Parser rules of the log formats, read from the Parser_* tables for each request so that rules
 * edited in the custom parser apply to the next extraction. The key is
 * "FORMAT_NAME#RULE_CATEGORY", with "#userDefined" appended for the rules the user added.
 */
public class ELAParserAdapter implements ParserAdapter {

    private static final String USER_DEFINED_SUFFIX = "#userDefined";

    @Override
    public JSONArray getParserRules(String parserKey) throws Exception {
        String key = parserKey;
        boolean userDefined = key.endsWith(USER_DEFINED_SUFFIX);
        if (userDefined) {
            key = key.substring(0, key.length() - USER_DEFINED_SUFFIX.length());
        }
        int separator = key.lastIndexOf('#');
        if (separator < 0) {
            throw new IllegalArgumentException("Parser key without a rule category: " + parserKey);
        }
        String formatName = key.substring(0, separator);
        Integer ruleCategory = Integer.valueOf(key.substring(separator + 1));
        return ParserRuleSet.getInstance().getParserRules(formatName, ruleCategory, userDefined, PersistenceHandler.getPersistence());
    }
}
