/* Stand-in for the Maverick SSH session channel: a jsch exec or shell channel whose output goes to the channel listeners. */
package com.maverick.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The pty request is kept and sent with the command or shell. The server's output, standard
 * error included, always goes to the listeners, whatever setAutoConsumeInput says.
 */
public class SshSession implements SshChannel {

    private final Session session;
    private final List<ChannelAdapter> listeners = new CopyOnWriteArrayList<>();
    private String terminalType;
    private int columns;
    private int rows;
    private int width;
    private int height;
    private PseudoTerminalModes modes;
    private Channel channel;
    private OutputStream outputStream;
    private boolean closeNotified;

    SshSession(Session session) {
        this.session = session;
    }

    public void addChannelEventListener(ChannelAdapter listener) {
        listeners.add(listener);
    }

    public boolean requestPseudoTerminal(String terminalType, int columns, int rows, int width, int height, PseudoTerminalModes modes) {
        this.terminalType = terminalType;
        this.columns = columns;
        this.rows = rows;
        this.width = width;
        this.height = height;
        this.modes = modes;
        // Always true, and nothing reaches the server here, unlike Maverick, which sends the pty
        // request at once and returns the server's answer; a refused pty shows up only when
        // executeCommand or startShell connects the channel.
        return true;
    }

    public void setAutoConsumeInput(boolean autoConsumeInput) {
    }

    public boolean executeCommand(String command) throws IOException {
        ChannelExec exec = (ChannelExec) openChannel("exec");
        exec.setCommand(command);
        if (terminalType != null) {
            // jsch exec channels ask for no pty unless told to, while jsch shell channels ask for
            // one by default, so startShell sets only the type and modes.
            exec.setPty(true);
            exec.setPtyType(terminalType, columns, rows, width, height);
            exec.setTerminalMode(modes != null ? modes.toByteArray() : new byte[]{0});
        }
        return start(exec);
    }

    public boolean startShell() throws IOException {
        ChannelShell shell = (ChannelShell) openChannel("shell");
        if (terminalType != null) {
            shell.setPtyType(terminalType, columns, rows, width, height);
            shell.setTerminalMode(modes != null ? modes.toByteArray() : new byte[]{0});
        }
        return start(shell);
    }

    /** Writes reach the server at once, one write per packet. */
    public OutputStream getOutputStream() {
        if (outputStream == null) {
            throw new IllegalStateException("No command or shell has been started on this session");
        }
        return outputStream;
    }

    @Override
    public boolean isClosed() {
        return channel != null && channel.isClosed();
    }

    @Override
    public void close() {
        if (channel != null) {
            channel.disconnect();
        }
    }

    private Object openChannel(String type) throws IOException {
        if (session == null || !session.isConnected()) {
            throw new IOException("The SSH client is not connected");
        }
        try {
            return session.openChannel(type);
        } catch (JSchException e) {
            throw new IOException("Unable to open the " + type + " channel", e);
        }
    }

    private boolean start(Channel newChannel) throws IOException {
        ListenerStream toListeners = new ListenerStream();
        newChannel.setOutputStream(toListeners);
        // The true argument keeps jsch from closing this stream when the channel ends, so the
        // close that reaches ListenerStream.close comes from the standard output stream set just
        // above.
        newChannel.setExtOutputStream(toListeners, true);
        try {
            newChannel.connect();
        } catch (JSchException e) {
            throw new IOException("Unable to start the channel", e);
        }
        channel = newChannel;
        final OutputStream toServer = newChannel.getOutputStream();
        outputStream = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                toServer.write(b);
                toServer.flush();
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                toServer.write(b, off, len);
                toServer.flush();
            }

            @Override
            public void close() throws IOException {
                toServer.close();
            }
        };
        return true;
    }

    /** Hands the server's output to the listeners; jsch closes it when the channel ends. */
    private class ListenerStream extends OutputStream {

        @Override
        public void write(int b) {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            for (ChannelAdapter listener : listeners) {
                listener.dataReceived(SshSession.this, b, off, len);
            }
        }

        @Override
        public void close() {
            synchronized (SshSession.this) {
                if (closeNotified) {
                    return;
                }
                closeNotified = true;
            }
            for (ChannelAdapter listener : listeners) {
                listener.channelClosed(SshSession.this);
            }
        }
    }
}
