/*
 * Maps a rule type key to its hook handler: only DYN_SEPARATOR has one, and null or any other key
 * gets null.
 */
package com.calvodex.itsf.common.log.parser.ruletypehandler;

public class RuleTypeHandlerFactory {

    public static CustomParserRuleTypeHandler getHandlerInstance(String key) {
        if (key != null) {
            switch (key) {
                case "DYN_SEPARATOR":
                    return DynamicFieldHandler.getInstance();
                default:
                    return null;
            }
        }
        return null;
    }
}
