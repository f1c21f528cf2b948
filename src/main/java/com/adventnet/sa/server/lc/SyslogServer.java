/*
 * Base for local syslog listener threads: the two factories read a buffer size from system
 * configuration, build a UDP or TCP subclass and start its thread, and subclasses supply execute
 * and shutdownServer. Received messages go through processlog, which updates a per-JVM flow
 * counter and a resettable static count, then queues the bytes in RecordStore.
 */
package com.adventnet.sa.server.lc;

import com.adventnet.la.util.dm.DataManagement;
import com.adventnet.mfw.service.Service;
import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.sa.server.lc.tcp.LocalTCPServer;
import com.adventnet.sa.server.lc.udp.LocalUDPServer;
import com.calvodex.ela.server.logflowrate.LogCountHolder;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public abstract class SyslogServer extends Thread {

    private static final Logger LOGGER=Logger.getLogger(SyslogServer.class.getName());

	private static AtomicLong logCount = new AtomicLong(0l);

	/**
	 * Host address that subclasses can bind to.
	 */
	protected final String bindAddress = "localhost";

	private static final LogCountHolder LOGCOUNTHOLDER = LogCountHolder.getJvmHolder();

	public static SyslogServer createUDPServer(int port) {
		String bufferSize = (String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations",
				"udp_server_livebuffer_size");
		// The default is 32 MiB, 33,554,432 bytes.
		int liveMemoryCache = bufferSize == null ? 1024 * 1024 * 32 : Integer.parseInt(bufferSize);

		SyslogServer server = new LocalUDPServer(port, liveMemoryCache);
		((LocalUDPServer) server).start();
		return server;
	}

	public static SyslogServer createTCPServer(int port) throws IOException {
		String bufferSize = (String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations",
				"tcp_server_livebuffer_size");
		// The default is 15 KiB, 15,360 bytes.
		int liveMemoryCache = bufferSize == null ? 1024 * 15 : Integer.parseInt(bufferSize);

		SyslogServer server = new LocalTCPServer(port, liveMemoryCache);
		((LocalTCPServer) server).start();
		return server;
	}

	/**
	 * Exceptions from shutdownServer are printed and not rethrown.
	 */
	public void stopServer() {
		try {
			shutdownServer();
		} catch (Exception exp) {
			exp.printStackTrace();
		}

	}

	public abstract void shutdownServer() throws Exception;

	@Override
	public void run() {
		execute();
	}

	public abstract void execute();

	/**
	 * Clears only this static count; the per-JVM LOGCOUNTHOLDER keeps its value.
	 */
	public static void resetlogCounter() {
		logCount.set(0);
	}

	public static long getLogCount() {
		return logCount.get();
	}

	public void processlog(final byte[] data) {
		LOGCOUNTHOLDER.increment();
		logCount.incrementAndGet();
		// The first call builds the RecordStore singleton, which creates its queue and scheduler.
		RecordStore.getInstance().storeRecord(data);
	}

	/**
	 * Synchronized on this server; looks up the DataManagement service by name and hands it the
	 * task groups, printing any failure.
	 */
	private synchronized void executeTaskGroups(List<String> taskGroups) {
		Service service;
		try {
			service = ServiceUtil.lookup("DataManagement");
			DataManagement dmService = (DataManagement) service;
			dmService.executeTaskGroups(taskGroups);
		} catch (Exception ee) {
			ee.printStackTrace();
		}

	}
}
