/* Stand-in for the Maverick SSH terminal modes of a pty request (RFC 4254 section 8 encoding). */
package com.maverick.ssh;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class PseudoTerminalModes {

    private final Map<Integer, Integer> modes = new LinkedHashMap<>();

    public PseudoTerminalModes(SshClient client) {
    }

    /** Sets an opcode such as 53 (ECHO) on or off. */
    public void setTerminalMode(int mode, boolean value) {
        modes.put(mode, value ? 1 : 0);
    }

    /** Each mode as opcode byte and uint32 value, ended by TTY_OP_END. */
    byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, Integer> mode : modes.entrySet()) {
            int value = mode.getValue();
            out.write(mode.getKey());
            out.write(value >>> 24);
            out.write(value >>> 16);
            out.write(value >>> 8);
            out.write(value);
        }
        out.write(0);
        return out.toByteArray();
    }
}
