/*
 * A stem command that registers no children of its own; it only passes its id, name and
 * description up.
 */
package com.calvodex.dsp.framework.utils.commandline;

public class DataEngineCmd extends StemCommand {

    public DataEngineCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
    }
}
