/*
 * Accepts TCP clients on a local port and reassembles the length-prefixed packets each one sends
 * before handing them to processlog. Each accepted channel gets its own ByteBuffer of
 * memoryLiveCache bytes, kept in the connections map, and a Reader task on a fixed pool. The map's
 * size decides whether a new client is accepted or refused. execute keeps accepting until
 * shutdownServer clears the shared status flag, stops the pool, closes every client and closes the
 * server channel.
 */
package com.adventnet.sa.server.lc.tcp;

import com.adventnet.sa.server.lc.SyslogServer;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalTCPServer extends SyslogServer {

	/**
	 * Blocking, so accept waits until a client connects or the channel is closed.
	 */
	private final ServerSocketChannel serverChannel;
	private static final Logger LOGGER = Logger.getLogger(LocalTCPServer.class.getName());
	private final java.util.concurrent.ExecutorService service;
	/**
	 * Capacity of each connection's buffer; a packet longer than this can never be completed.
	 */
	private final int memoryLiveCache;
	/**
	 * Also the pool size, so every accepted client can have a thread of its own.
	 */
	private static final int MAX_CONNECTIONS;
	/**
	 * Holds each open client channel with its receive buffer; entries leave only through
	 * closeConnection.
	 */
	private final Map<SocketChannel, ByteBuffer> connections;
	/**
	 * Cleared by shutdownServer to end the accept loop and every reader loop.
	 */
	private final AtomicBoolean status = new AtomicBoolean(true);

	static {
		String maxConn = (String) com.calvodex.itsf.common.util.ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations",
				"internal_server_tcp_maxconnections");
		// Read once at class load; a missing value gives 2, and a non-numeric one makes class
		// initialisation fail.
		MAX_CONNECTIONS = maxConn == null ? 2 : Integer.parseInt(maxConn);
	}

	/**
	 * Constructor
	 * @param port port to bind 
	 * @throws IOException throws exp if port bind fails
	 */

	public LocalTCPServer(int port,int memoryLiveCache) throws IOException {
		this.memoryLiveCache = memoryLiveCache;
		connections = new HashMap<>();
		serverChannel = ServerSocketChannel.open();
		serverChannel.socket().setReuseAddress(true);
		// Binding to the resolved localhost limits the server to loopback; if the lookup gives
		// null, the wildcard address is used.
		InetAddress inetaddress = com.calvodex.itsf.common.network.dns.inet.InetAddressHandler.getInetAddress("localhost");
		InetSocketAddress address;
		if(inetaddress!= null) {
			address = new InetSocketAddress(inetaddress, port);
		} else {
			address = new InetSocketAddress(port);
		}
		serverChannel.configureBlocking(true);
		serverChannel.socket().bind(address);
		service = Executors.newFixedThreadPool(MAX_CONNECTIONS);
		
	}

	@Override
	public void shutdownServer() throws IOException {
		status.set(false);
		service.shutdownNow();
		// Iterates a copy because closeConnection removes entries from the map.
		for(SocketChannel sChannel : new ArrayList<>(connections.keySet())) {
			closeConnection(sChannel);
		}
		// Closing the channel makes a blocked accept throw; the loop then sees status false and
		// exits.
		serverChannel.close();

	}

	@Override
	public void execute() {
		while (status.get()) {
			try {
				SocketChannel channel = serverChannel.accept();
				channel.configureBlocking(true);
				Socket socket = channel.socket();
				SocketAddress clientaddr = socket.getRemoteSocketAddress();
				// A slot frees up once a reader closes its connection and removes the map entry.
				if (connections.size() < MAX_CONNECTIONS ) {
					connections.put(channel, ByteBuffer.allocate(memoryLiveCache));
					LOGGER.log(Level.INFO, "Client {0} connection accepted", clientaddr);
					service.execute(new Reader(channel));
				} else {
					// A refused client is closed at once; removing a channel that is not in the
					// map changes nothing.
					closeConnection(channel);
					LOGGER.log(Level.INFO, "Client {0} connection rejected", clientaddr);
				}
			} catch (Exception exp) {
				LOGGER.log(Level.FINE, "Problem in TCP socket");
			}

		}
	}

	private void closeConnection(SocketChannel sChannel) {
		try {
			// The entry is removed before close, so the slot frees even if close throws.
			connections.remove(sChannel);
			sChannel.close();
		} catch (IOException exp) {
			LOGGER.log(Level.SEVERE, "Unable to close Client {0} connection", exp);
		}
	}
	
	private class Reader implements Runnable{

		private final SocketChannel channel;
		private final SocketAddress clientAddr;
		
		
		public Reader(SocketChannel channel) throws IOException {
			this.channel = Objects.requireNonNull(channel);
			// Captured now so the address can still be logged after the channel closes.
			clientAddr = channel.getRemoteAddress();
		}
		
		@Override
		public void run() {
			while(status.get()) {
				try {
					ByteBuffer orgBuffer = connections.get(channel);
					try {
						// A blocking read appends at the buffer's position and returns 0 only when
						// the buffer has no room left.
						int dataSize = channel.read(orgBuffer);
						if ( dataSize == 0) {
							// A full buffer with no complete packet can never complete, so the
							// connection is dropped.
							if(orgBuffer.hasRemaining()) {
								continue;
							}
							LOGGER.log(Level.SEVERE, "Invalid pktLen data received. Closing connection");
							closeConnection(channel);
						} else if (dataSize == -1) {
							LOGGER.log(Level.INFO, "Client {0} connection lost, Going to close connection", clientAddr);					
							closeConnection(channel);
						} else {
							// A single byte is not enough to read the length header yet.
							if (orgBuffer.position() == 1) {
								continue;
							}
							int startPos = 0;
							// each packet starts with a 2-byte big-endian length that includes the header
							int pktLen = (short)(0xFF & orgBuffer.get(startPos)) << 8 | (short)(0xFF & orgBuffer.get(startPos + 1));
							// Header bytes 0x01 0x2C give pktLen 300; a zero header is treated as
							// stray and closes the connection.
							if (pktLen != 0) {
								// Absolute get does not move the position, so a partial packet
								// just waits for more bytes.
								if (pktLen > orgBuffer.position()) {
									LOGGER.log(Level.FINER, "Continuing since pktLen > buffer position, Packet length - " + pktLen + ",Buffer position - " + orgBuffer.position());
									continue;
								}
								if (pktLen == orgBuffer.position()) {
									processlog(Arrays.copyOfRange(orgBuffer.array(), 0, orgBuffer.position()));
									orgBuffer.clear();
									continue;
								}
								// Example: position 250 and pktLen 100 emits bytes 0 to 100; if
								// the next header says 120, it emits 100 to 220; the last 30 bytes
								// are kept if their header asks for more.
								do {
									processlog(Arrays.copyOfRange(orgBuffer.array(), startPos, (startPos + pktLen)));
									startPos = startPos + pktLen;
									// With fewer than 2 bytes left no header can be read; the
									// stray byte is carried over below.
									if ((orgBuffer.position() - startPos) < 2) {
										break;
									}
									pktLen = (short)(0xFF & orgBuffer.get(startPos)) << 8 | (short)(0xFF & orgBuffer.get(startPos+1));
								}
								while ((orgBuffer.position() - startPos) >= pktLen);
								// Leftover bytes move to the front, so the next header sits at
								// index 0, where it is read.
								if ((orgBuffer.position() - startPos) > 0) {
									byte[] excessData = Arrays.copyOfRange(orgBuffer.array(), startPos,
											orgBuffer.position());
									orgBuffer.clear();
									orgBuffer.put(excessData);
									continue;
								}
								orgBuffer.clear();
								continue;

							} else {					
								LOGGER.log(Level.FINER, "stray packet received from " + channel.getRemoteAddress());
								closeConnection(channel);
							}
						}
					} catch (IOException exp) {
						LOGGER.log(Level.INFO, "Client {0} connection intrupted, Going to close connection", clientAddr);
						closeConnection(channel);
						break;
					} catch (Exception exp) {
						orgBuffer.clear();
						continue;
					}
				} catch (Exception e) {
					continue;
				}
				// Reached only after a branch that closed the connection, which ends this reader.
				break;
			}
		}

	}
}
