/*
 * Hands each command for a Windows machine to a new RemComImpl, which runs RemCom with the given
 * account and flags and returns the command's output with its status.
 */
package com.calvodex.ads.fw.agent.installation;

import com.calvodex.ads.fw.agent.installation.executors.RemComImpl;

/**
 * Runs commands on Windows machines (through RemCom).
 */
public class WindowsHandler {

    public static ProcessResponse executeRemoteCommand(String machineName, String userName, String password, String command, boolean waitForCompletion, boolean runInCommandShell)
            throws Exception {
        return new RemComImpl().executeRemoteCommand(machineName, userName, password, command, waitForCompletion, runInCommandShell);
    }
}
