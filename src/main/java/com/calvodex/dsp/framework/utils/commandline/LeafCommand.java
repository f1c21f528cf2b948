/*
 * Marks the end of a command path; StemCommand passes it the index of its own name.
 */
package com.calvodex.dsp.framework.utils.commandline;

public abstract class LeafCommand extends Command {

    public LeafCommand(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
    }
}
