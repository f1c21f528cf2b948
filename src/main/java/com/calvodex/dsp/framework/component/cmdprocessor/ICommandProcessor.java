/*
 * Contract for command classes: given the words after the command name, return the value reported
 * under "result".
 */
package com.calvodex.dsp.framework.component.cmdprocessor;

import com.calvodex.dsp.framework.component.cmdprocessor.exceptions.CommandProcessorException;

import java.util.List;

public interface ICommandProcessor {

    public Object runCommand(List<String> args) throws CommandProcessorException;
}
