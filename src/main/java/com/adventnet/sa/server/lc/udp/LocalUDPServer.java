/*
 * Receives datagrams on a loopback UDP port into one reusable buffer. Each datagram whose 2-byte
 * big-endian length header does not exceed the received size is passed whole to processlog. The
 * constructor picks the buffer size from the port, binds the channel and sets running. execute
 * then calls fetchLog repeatedly until shutdownServer clears running and closes the channel.
 */
package com.adventnet.sa.server.lc.udp;

import com.adventnet.sa.server.lc.SyslogServer;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalUDPServer extends SyslogServer {

	private static final Logger LOGGER = Logger.getLogger(SyslogServer.class.getName());
	private static final int SYS_BUF_SZ = 7*1024;
	/**
	 * Parsed at class load; a missing or non-numeric setting makes class initialisation fail.
	 */
	private static final int EVT_BUF_SZ = Integer.parseInt((String)com.calvodex.itsf.common.util.ITSFCommonUtil.getLogCollectorConfiguration("LOGPACKET_BUFFERSIZE"));
	private static final int APP_BUF_SZ = 7 * 1024;
	private int port = 5000;
	private DatagramChannel channel = null;
	private DatagramSocket socket = null;
	private ByteBuffer buffer = null;
	private boolean running = false;
	private int bufSize = EVT_BUF_SZ;

	/**
	 * Constructor
	 * @param port port to bind
	 */
	public LocalUDPServer(int port,int memoryLiveCache) {
		this.port = port;
		// With neither property set, port 5000 gets SYS_BUF_SZ, 5002 gets APP_BUF_SZ (7168 bytes)
		// and others get EVT_BUF_SZ; the orclPort check runs second and wins if both match.
		this.bufSize = (System.getProperty("sysPort", "5000").equals(port+"")) ?  SYS_BUF_SZ : EVT_BUF_SZ;
		bufSize = (System.getProperty("orclPort", "5002").equals(port+"")) ?  APP_BUF_SZ : bufSize;
		try {
			this.buffer = ByteBuffer.allocate(bufSize);
			// This sizes the socket's receive buffer, not the packet buffer.
			int receiveBufferSize = memoryLiveCache;


			try {
				channel = DatagramChannel.open();
				InetAddress addr = null;
				try {
					 // A failed lookup leaves addr null, which falls back to the wildcard address.
					 addr = com.calvodex.itsf.common.network.dns.inet.InetAddressHandler.getInetAddress("localhost");
				}catch(Exception ex) {
					ex.printStackTrace();
				}
				InetSocketAddress socketAddr=  addr!=null?new InetSocketAddress(addr,port):new InetSocketAddress(port);
				socket = channel.socket();
				socket.bind(socketAddr);
				socket.setReceiveBufferSize(receiveBufferSize);
				// In blocking mode, receive waits for a datagram instead of returning null.
				channel.configureBlocking(true);
			} catch (IOException ex) {
				Logger.getLogger(SyslogServer.class.getName()).log(Level.SEVERE, null, ex);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		running = true;
	}

	@Override
	public void shutdownServer() {
		// Cleared before closing, so the receive that fails on the closed channel returns and the
		// loop then stops.
		running = false;
		if(channel!=null) {
			try {
				channel.close();
			} catch (IOException ex) {
				Logger.getLogger(SyslogServer.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		if(socket != null){
			socket.close();
		}
		LOGGER.info("Shutting down socket for port " + port);
	}

	@Override
	public void execute() {
		try{
			while ( running )
			{
				fetchLog();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void fetchLog()
	{
		try {
			// One datagram is copied in at the buffer's position; bytes beyond its capacity are
			// discarded.
			if(channel.receive(this.buffer) == null){
				return;
			}
		}catch( SocketException e) {
			e.printStackTrace();
			this.buffer.clear();
			return;
		}catch(IOException e){
			e.printStackTrace();
			this.buffer.clear();
			return;
		}
		try{
			// The buffer starts cleared, so a 200-byte datagram in a 7168-byte buffer leaves 6968
			// remaining and gives dataLen 200.
			int dataLen = this.bufSize - this.buffer.remaining();
			byte[] pktArray = this.buffer.array();
			// the first two bytes hold the big-endian packet length
			int pktLen = (short)(0xFF & pktArray[0]) << 8 | (short)(0xFF & pktArray[1]);
			// A header of 250 against 200 received bytes means a cut-off or malformed datagram,
			// which is dropped; a smaller header passes the whole datagram on.
			if (pktLen > dataLen){
				LOGGER.log(Level.INFO, "Stray packet. Returning false");
				this.buffer.clear();
				return;
			}
			byte[] data = Arrays.copyOfRange(this.buffer.array(), 0, dataLen);
			super.processlog(data);
		}catch(Exception exp){
			exp.printStackTrace();
		}
		// Cleared on every path, so the next header is read from index 0.
		this.buffer.clear();
	}
}
