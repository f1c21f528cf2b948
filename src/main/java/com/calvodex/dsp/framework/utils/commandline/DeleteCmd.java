/*
 * A stem command that registers no children; its constructor only passes the id, name and
 * description to StemCommand.
 */
package com.calvodex.dsp.framework.utils.commandline;

import java.util.logging.Logger;

public class DeleteCmd extends StemCommand {

    private static final Logger LOGGER = Logger.getLogger(DeleteCmd.class.getName());

    public DeleteCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
    }
}
