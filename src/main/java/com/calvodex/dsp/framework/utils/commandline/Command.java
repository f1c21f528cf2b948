/*
 * Base node of the console command tree. It holds an id, a name and a description, and subclasses
 * implement process, which receives the full token array and an index into it. ioHandle and
 * userRole read CmdUtil's static state, so they work only after a CmdUtil has been constructed.
 */
package com.calvodex.dsp.framework.utils.commandline;

public abstract class Command {

    private String cmdName;
    private String cmdId;
    private String cmdDesc;

    public Command(String cmdId, String cmdName, String cmdDesc) {
        this.cmdName = cmdName;
        this.cmdDesc = cmdDesc;
        this.cmdId = cmdId;
    }

    public String getCmdId() {
        return cmdId;
    }

    public String getCmdName() {
        return cmdName;
    }

    public String getCmdDesc() {
        return cmdDesc;
    }

    public IOHandler ioHandle() {
        return CmdUtil.ioHandler();
    }

    public Role userRole() {
        return CmdUtil.currentUserRole();
    }

    public abstract void process(String[] cmdStr, int processIndex) throws Exception;

}
