/* Stand-in for the platform's stop command: sends the shutdown command to a running server's shutdown port. */
package com.adventnet.mfw;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Shutdown {

    /**
     * args[0] is the host (localhost when absent) and args[1] the port (the Server port of
     * conf/server.xml when absent). Throws when no server listens there.
     */
    public Shutdown(String[] args) throws Exception {
        String host = args.length > 0 && args[0] != null ? args[0] : "localhost";
        int port = args.length > 1 && args[1] != null ? Integer.parseInt(args[1]) : Starter.getShutdownPort();
        try (Socket socket = new Socket(host, port)) {
            OutputStream out = socket.getOutputStream();
            out.write((Starter.getShutdownCommand() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
