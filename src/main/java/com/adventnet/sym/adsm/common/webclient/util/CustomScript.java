package com.adventnet.sym.adsm.common.webclient.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the administrator's script after a password change, e.g. to push the password to
 * another system. %name% in the command is replaced by the value of name (userName, password,
 * ...) as one separate argument each, so values never reach a shell.
 */
public class CustomScript {

    private static final Logger LOGGER = Logger.getLogger(CustomScript.class.getName());
    private static final long TIMEOUT_SECONDS = 120;

    /** The arguments of the command line with each %key% token replaced by its value. */
    public static List<String> getArguments(String command, Map values) {
        List<String> args = new ArrayList<String>();
        for (String token : command.trim().split("\\s+")) {
            String arg = token;
            for (Object key : values.keySet()) {
                arg = arg.replace("%" + key + "%", String.valueOf(values.get(key)));
            }
            args.add(arg);
        }
        return args;
    }

    /** Runs the script and returns its exit code (-1 when it did not finish in time). */
    public static int runCustomScript(String command, Hashtable values) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(getArguments(command, values));
        pb.directory(new File(System.getProperty("server.home", ".")));
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(System.getProperty("java.io.tmpdir"), "customscript.log")));
        Process p = pb.start();
        if (!p.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            p.destroy();
            LOGGER.log(Level.WARNING, "Custom script did not finish in {0} s", TIMEOUT_SECONDS);
            return -1;
        }
        LOGGER.log(Level.INFO, "Custom script exited with {0}", p.exitValue());
        return p.exitValue();
    }
}
