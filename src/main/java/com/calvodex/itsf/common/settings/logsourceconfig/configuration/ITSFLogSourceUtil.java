/*
 * Offers a static lookup from a log format to its application format ID, and an enum of action
 * types. The lookup delegates to LogFormatHandler using the format's name.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

/**
 * <p>
 * This class holds log source constants
 * </p>
 *
 */
@SuppressWarnings("java:S1948")
public class ITSFLogSourceUtil
{
    /**
     * Get App Format ID of log format
     * @param logFormats
     * @return
     * @throws DataAccessException
     */
    public static Long getAppFormatId(LogFormats logFormats) throws DataAccessException
    {
        // Any DataAccessException from LogFormatHandler propagates unchanged. A null logFormats
        // throws NullPointerException here.
        return LogFormatHandler.getAppFormatID(logFormats.getFormatName());
    }

    public static enum ActionType{
        /**
         * Each constant's action name equals its own identifier, for example ADDED maps to the
         * string "ADDED".
         */
        ADDED("ADDED"),DELETED("DELETED"),UPDATED("UPDATED"),DISABLED("DISABLED"),
        ENABLED("ENABLED"),APPROVED("APPROVED"),REJECTED("REJECTED");

        private String actionName ;

        private ActionType(String actionName){
            this.actionName=actionName;
        }

        public String getActionName(){
            return actionName;
        }

    }

}
