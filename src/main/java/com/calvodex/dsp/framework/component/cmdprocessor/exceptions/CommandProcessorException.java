/*
 * Checked exception for command failures; its getReturnCode reports UNKNOWN_ERROR, and
 * CommandManager copies that code and the message into its reply.
 */
package com.calvodex.dsp.framework.component.cmdprocessor.exceptions;

import com.calvodex.dsp.framework.component.cmdprocessor.ReturnCodes;

public class CommandProcessorException extends Exception {

    protected final ReturnCodes returnCode = ReturnCodes.UNKNOWN_ERROR;

    /**
     * @return the returnCode
     */
    public ReturnCodes getReturnCode() {
        return returnCode;
    }

    public CommandProcessorException(String string) {

        super(string);


    }
}
