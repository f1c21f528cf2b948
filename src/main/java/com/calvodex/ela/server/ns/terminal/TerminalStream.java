/*
 * Byte buffer for terminal output that also keeps a caller-set last-write time in milliseconds,
 * starting at zero.
 */
package com.calvodex.ela.server.ns.terminal;

import java.io.ByteArrayOutputStream;

public class TerminalStream extends ByteArrayOutputStream {
	
	private long lastAccessTime;

	public TerminalStream() {
		this.lastAccessTime = 0L;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}
}
