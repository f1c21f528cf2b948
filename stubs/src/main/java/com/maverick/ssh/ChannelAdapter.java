/* Stand-in for the Maverick SSH channel event listener: overridden to receive channel data and the close. */
package com.maverick.ssh;

public class ChannelAdapter {

    /** Data the server sent on the channel; buf is reused after the call. */
    public void dataReceived(SshChannel channel, byte[] buf, int offset, int len) {
    }

    public void channelClosed(SshChannel channel) {
    }
}
