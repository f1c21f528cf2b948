/*
 * Picks the sub-format identifier for a handler class name read from the database mapping. A
 * non-empty name is loaded reflectively through WhitelistedReflectionHandler, and its static
 * getInstance is invoked with a null receiver. An empty name, or any loading or invocation
 * failure, yields the SubFormatIdentifier default instead, whose null answer leaves the parent
 * format unchanged.
 */
package com.calvodex.itsf.common.log.parser.format.subformat;

import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public interface ChildFormatExtractor {

    static BaseSubFormatIdentifier getChildFormatIdentifier(String className){
        try {
            if (!Strings.isNullOrEmpty(className)) {
                WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
                whitelistedReflectionHandler.forName(className, BaseSubFormatIdentifier.class.getName(), "");
                Method getInstanceMethod = whitelistedReflectionHandler.getDeclaredMethod("getInstance", "getInstance");
                return (BaseSubFormatIdentifier) getInstanceMethod.invoke(null);
            } else {
                return SubFormatIdentifier.getInstance();
            }
        } catch (Exception exception) {
            Logger.getLogger(ChildFormatExtractor.class.getName()).log(Level.INFO, "Exception occurred", exception);
            return SubFormatIdentifier.getInstance();
        }
    }
}
