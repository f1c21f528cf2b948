/*
 * Describes how one parser rule reads a log line: its rule id and PARSER_TYPE are fixed at
 * construction, while the compiled pattern, key and value separators and custom handler are filled
 * in later by setters. getParserType maps stored type names to enum values and treats any unknown
 * name as REGEX.
 */
package com.calvodex.itsf.common.log.parser;

import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.log.parser.ruletypehandler.CustomParserRuleTypeHandler;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ParserRuleType implements Serializable {
    private final Long ruleId;
    private final PARSER_TYPE parserType;
    private CustomParserRuleTypeHandler customParserRuleTypeHandler;
    /**
     * Stays null until setPattern is called, which happens only for some rule types.
     */
    private Pattern pattern = null;
    private String keySeparator = null;
    private String valueSeparator = null;

    public ParserRuleType(Long ruleId, PARSER_TYPE parserType)
    {
        this.ruleId = ruleId;
        this.parserType = parserType;
    }

    public void setPattern(Pattern pattern) throws BaseStatusCode {
        // A null pattern is refused with a status-code exception, so once a pattern is set it
        // cannot be cleared through this setter.
        if(pattern==null){
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        this.pattern = pattern;
    }

    public Long getRuleId()
    {
        return ruleId;
    }

    public Pattern getPattern()
    {
        return pattern;
    }

    public PARSER_TYPE getParserType()
    {
        return parserType;
    }

    public enum PARSER_TYPE{REGEX, LOGFORMAT, SEPARATOR, JSON, CUSTOM, NORULETYPE;

        public static PARSER_TYPE getParserType(String type)
        {
            // Switching on a null string throws NullPointerException. Any other unlisted name,
            // such as "XML", falls to the default and yields REGEX.
            switch(type)
            {
                case "REGEX"    :
                    return REGEX;
                case "LOGFORMAT":
                    return LOGFORMAT;
                case "SEPARATOR":
                    return SEPARATOR;
                case "CUSTOM"   :
                    return CUSTOM;
                case "NORULETYPE":
                    return NORULETYPE;
                case "JSON"        :
                    return JSON;
                default:
                    return REGEX;
            }
        }
    }

    public String getKeySeparator() {
        return keySeparator;
    }

    /**
     * Null or empty input is stored as null. Other values are URL-decoded, so "%7C" becomes "|"
     * and "+" becomes a space.
     */
    public void setKeySeparator(String keySeparator) {
        if (Strings.isNullOrEmpty(keySeparator)){
            this.keySeparator = null;
        }
        else {
            // stored URL-decoded; falls back to the raw value if decoding is unsupported
            try {
                this.keySeparator = URLDecoder.decode(keySeparator, "UTF8");
            } catch (UnsupportedEncodingException e) {
                this.keySeparator = keySeparator;
                Logger.getLogger(ParserRuleType.class.getName()).log(Level.INFO, "Exception occurred", e);
            }
        }
    }

    public String getValueSeparator() {
        return valueSeparator;
    }

    /**
     * Stored exactly as given, with no decoding, unlike the key separator.
     */
    public void setValueSeparator(String valueSeparator) {
        this.valueSeparator = valueSeparator;
    }

    public CustomParserRuleTypeHandler getCustomParserRuleTypeHandler() {
        return customParserRuleTypeHandler;
    }

    public void setCustomParserRuleTypeHandler(CustomParserRuleTypeHandler customParserRuleTypeHandler) {
        this.customParserRuleTypeHandler = customParserRuleTypeHandler;
    }
}
