/*
 * Status values that CommandManager puts under the "status" key of each reply.
 */
package com.calvodex.dsp.framework.component.cmdprocessor;

public enum ReturnCodes {

    SUCCESS,
    UNKNOWN_ERROR,
    COMMAND_NOT_DEFINED
}
