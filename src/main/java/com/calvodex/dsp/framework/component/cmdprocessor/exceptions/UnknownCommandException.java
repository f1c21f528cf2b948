/*
 * Signals a command name that has no mapped class.
 */
package com.calvodex.dsp.framework.component.cmdprocessor.exceptions;

import com.calvodex.dsp.framework.component.cmdprocessor.ReturnCodes;

public class UnknownCommandException extends CommandProcessorException {

    /**
     * This field hides the parent's field rather than replacing it, so the override below is what
     * makes getReturnCode report COMMAND_NOT_DEFINED.
     */
    protected final ReturnCodes returnCode = ReturnCodes.COMMAND_NOT_DEFINED;

    public UnknownCommandException(String command) {

        super("command " + command + " not defined");
    }

    @Override
    public ReturnCodes getReturnCode() {
        return returnCode;
    }
}
