package com.calvodex.ads.fw.agent.installation.executors;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.calvodex.ads.fw.agent.installation.CreateProcessHandler;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;

/**
 * Runs commands on a remote Windows machine with RemCom (${server.home}/bin/RemCom.exe), which
 * connects to the machine's admin share with the given account. The status of a command is the
 * remote exit code or a RemCom error code (e.g. 5 access denied, 64 connection already open).
 */
public class RemComImpl {

    /** Options of executeCommand: a file copied to the machine before the command runs. */
    public static final String COPY_FILE = "COPY_FILE";
    /** Options of executeCommand: the remote working directory. */
    public static final String WORKING_DIRECTORY = "WORKING_DIRECTORY";

    static File getRemComExecutable() {
        return new File(System.getProperty("server.home", "."), "bin" + File.separator + "RemCom.exe");
    }

    List<String> buildCommand(String machineName, String userName, String password, String command, boolean waitForCompletion, boolean runInCommandShell,
            HashMap options) {
        if (machineName == null || machineName.isEmpty() || machineName.matches(".*[\"\\s\\\\/].*")) {
            throw new IllegalArgumentException("Invalid machine name");
        }
        List<String> line = new ArrayList<>();
        line.add(getRemComExecutable().getAbsolutePath());
        line.add("\\\\" + machineName);
        if (userName != null && !userName.isEmpty()) {
            line.add("/user:" + userName);
            line.add("/pwd:" + (password == null ? "" : password));
        }
        if (options != null && options.get(COPY_FILE) != null) {
            line.add("/c");
        }
        if (options != null && options.get(WORKING_DIRECTORY) != null) {
            line.add("/d:" + options.get(WORKING_DIRECTORY));
        }
        if (!waitForCompletion) {
            line.add("/nowait");
        }
        if (options != null && options.get(COPY_FILE) != null) {
            line.add(String.valueOf(options.get(COPY_FILE)));
        }
        line.add(runInCommandShell ? "cmd /c " + command : command);
        return line;
    }

    /**
     * Runs the command on the machine and gives what it printed with its status.
     */
    public ProcessResponse executeRemoteCommand(String machineName, String userName, String password, String command, boolean waitForCompletion, boolean runInCommandShell)
            throws Exception {
        List<String> line = buildCommand(machineName, userName, password, command, waitForCompletion, runInCommandShell, null);
        return new CreateProcessHandler(line.toArray(new String[0])).execute();
    }

    /**
     * Runs the command on the machine; gives its status.
     */
    public int executeCommand(String machineName, String userName, String password, String command, boolean waitForCompletion, HashMap options) throws Exception {
        List<String> line = buildCommand(machineName, userName, password, command, waitForCompletion, false, options);
        return new CreateProcessHandler(line.toArray(new String[0])).execute().getProcessStatus();
    }

    /**
     * Runs an msiexec command on the machine; gives its status (msiexec's exit code, 0 or 3010
     * on success).
     */
    public int installMsi(String machineName, String userName, String password, String command, boolean waitForCompletion, HashMap options) throws Exception {
        return executeCommand(machineName, userName, password, command, waitForCompletion, options);
    }
}
