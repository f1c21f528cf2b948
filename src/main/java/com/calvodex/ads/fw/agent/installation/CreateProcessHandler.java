package com.calvodex.ads.fw.agent.installation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command on this machine. The command is the array's program and arguments; when its
 * first element is empty, the rest is one command line run by the system's command interpreter
 * (cmd /c, or sh -c).
 */
public class CreateProcessHandler {

    static final long TIMEOUT_MINUTES = 5;

    private final String[] command;

    public CreateProcessHandler(String[] command) {
        this.command = command.clone();
    }

    List<String> getCommandLine() {
        List<String> line = new ArrayList<>();
        if (command.length > 0 && (command[0] == null || command[0].isEmpty())) {
            boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
            line.add(windows ? "cmd.exe" : "/bin/sh");
            line.add(windows ? "/c" : "-c");
            line.add(String.join(" ", Arrays.asList(command).subList(1, command.length)));
        } else {
            line.addAll(Arrays.asList(command));
        }
        return line;
    }

    /**
     * Runs the command and waits up to five minutes; a command still running then is killed and
     * reported with status -1.
     */
    public ProcessResponse execute() throws Exception {
        Process process = new ProcessBuilder(getCommandLine()).start();
        process.getOutputStream().close();
        StreamReader out = new StreamReader(process.getInputStream());
        StreamReader err = new StreamReader(process.getErrorStream());
        out.start();
        err.start();
        if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            out.join(1000);
            err.join(1000);
            return new ProcessResponse(out.text(), err.text() + " Command timed out", -1);
        }
        out.join();
        err.join();
        return new ProcessResponse(out.text(), err.text(), process.exitValue());
    }

    static final class StreamReader extends Thread {
        private final InputStream in;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        StreamReader(InputStream in) {
            this.in = in;
            setDaemon(true);
        }

        @Override
        public void run() {
            byte[] chunk = new byte[4096];
            int read;
            try {
                while ((read = in.read(chunk)) >= 0) {
                    synchronized (buffer) {
                        buffer.write(chunk, 0, read);
                    }
                }
            } catch (Exception e) {
                // the process ended; what was read is kept
            }
        }

        String text() {
            synchronized (buffer) {
                return new String(buffer.toByteArray(), Charset.defaultCharset()).trim();
            }
        }
    }
}
