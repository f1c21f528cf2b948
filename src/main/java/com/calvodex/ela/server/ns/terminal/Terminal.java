package com.calvodex.ela.server.ns.terminal;

import com.maverick.ssh.ChannelAdapter;
import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.PseudoTerminalModes;
import com.maverick.ssh.SshChannel;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshSession;
import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.net.SocketTransport;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Pool of interactive SSH shells, keyed by host and user.
 */
public class Terminal {

	private String username; // SSH Client Username
	private String password; // SSH Client Password
	private String hostname; // SSH Client Hostname
	private int port; // SSH Port (default is 22)
	private StringReader commandReader; // Used to read the command line
	private TerminalStream outStream; // Used to get the server output

	private static Map<String, Map<String, Terminal>> terminalPool; // Terminals by host, then by user

	private SshConnector sshConnector; // Maverick SSH Connector
	private SshClient sshClient; // Maverick SSH Client
	private SshSession sshIntialSession; // Maverick SSH Session Used to Check Authentication State of the User
	private SshSession sshListenerSession; // Maverick SSH Session
	private ChannelAdapter eventListener; // Used to listen to server events
	private Thread connectionThread; // SSH Connector thread

	static {
		terminalPool = new HashMap<>();
	}

	private Terminal(String host, String user, String pass, int port) {
		this.port = 22;
		this.commandReader = null;
		this.outStream = new TerminalStream();
		this.username = user;
		this.password = pass;
		this.hostname = host;
		this.port = port;
	}

	public static void addTerminal(String host, String user, String pass, int port) {
		Terminal terminal = new Terminal(host, user, pass, port);
		if (terminalPool.containsKey(host)) {
			terminalPool.get(host).put(user, terminal);
		} else {
			Map<String, Terminal> map = new HashMap<>();
			map.put(user, terminal);
			terminalPool.put(host, map);
		}
	}

	public static void addTerminalIFNotExist(String host, String user, String pass, int port) {
		if (terminalPool.containsKey(host) && terminalPool.get(host).containsKey(user)) {
			return;
		}
		addTerminal(host, user, pass, port);
	}

	public static void close(String host, String user) {
		if (terminalPool.containsKey(host) && terminalPool.get(host).containsKey(user)) {
			Terminal terminal = terminalPool.get(host).get(user);
			if (terminal != null) {
				terminal.close();
			}
			terminalPool.get(host).remove(user);
		}
	}

	public void close() {
		if (this.sshIntialSession != null) {
			this.sshIntialSession.close();
		}
		if (this.sshListenerSession != null) {
			this.sshListenerSession.close();
		}
		if (this.sshClient != null) {
			this.sshClient.disconnect();
		}
	}

	public static String execute(String host, String user, String command) {
		String result = "No Connection Found";
		if (terminalPool.containsKey(host) && terminalPool.get(host).containsKey(user)) {
			Terminal terminal = terminalPool.get(host).get(user);
			result = terminal.runCommand(command);
		}
		return result;
	}

	public void createConnection() {
		try {

			sshConnector = SshConnector.createInstance();
			HostKeyVerification hkv = new HostKeyVerification() {
				@Override
				public boolean verifyHost(String hostname, SshPublicKey key) {
					return true;
				}
			};

			// Set the host key verification
			sshConnector.getContext(2).setHostKeyVerification(hkv);

			// Connect to the host
			sshClient = sshConnector.connect(new SocketTransport(hostname, port), username, true);

			// Create a password authentication instance
			PasswordAuthentication pwd = new PasswordAuthentication();

			do {
				pwd.setPassword(password);
			} while (sshClient.authenticate(pwd) != 1 && sshClient.isConnected());

			if (sshClient.isAuthenticated()) {

				// Collects server output and wakes waiters when a channel closes
				eventListener = new ChannelAdapter() {
					@Override
					public void dataReceived(SshChannel channel, byte[] buf, int offset, int len) {
						outStream.setLastAccessTime(System.currentTimeMillis());
						outStream.write(buf, offset, len);
					}

					@Override
					public synchronized void channelClosed(SshChannel channel) {
						notifyAll();
					}
				};
				 // Request an interactive session channel
				sshIntialSession = sshClient.openSessionChannel();

				sshIntialSession.addChannelEventListener(eventListener);

				// Setup PseudoTerminalModes to tell the server not to echo back our
				// input
				PseudoTerminalModes pty = new PseudoTerminalModes(sshClient);
				pty.setTerminalMode(53, false);

				sshIntialSession.requestPseudoTerminal("vt100", 80, 24, 0, 0, pty);

				// Output arrives through the listener, so the input stream is
				// not read directly
				sshIntialSession.setAutoConsumeInput(true);

				sshIntialSession.executeCommand("echo Welcome to Eventlog Analyzer");

				synchronized (eventListener) {
					eventListener.wait();
				}

				// Open a new session channel and request a shell
				sshListenerSession = sshClient.openSessionChannel(eventListener);

				sshListenerSession.requestPseudoTerminal("vt100", 80, 24, 0, 0, pty);

				sshListenerSession.setAutoConsumeInput(true);

				sshListenerSession.startShell();

				synchronized (eventListener) {
					eventListener.wait();
				}
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private synchronized String runCommand(String command) {
		String result = "";
		try {
			if (sshClient == null) {
				initConnection();
			}
			if (commandReader != null) {
				commandReader.close();
			}
			int read;
			commandReader = new StringReader(command + "\n");
			while ((read = commandReader.read()) > -1 && !sshListenerSession.isClosed()) {
				sshListenerSession.getOutputStream().write(read);
			}
			// Wait until the output has been idle for 50 to 100 ms
			while (System.currentTimeMillis() - outStream.getLastAccessTime() <= 50
					|| System.currentTimeMillis() - outStream.getLastAccessTime() >= 100) {
				Thread.sleep(10);
			}
			result = outStream.toString();
			outStream.reset();
		} catch (IOException | InterruptedException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public String initConnection() {
		String result = "";
		try {
			connectionThread = new Thread(new Runnable() {
				@Override
				public void run() {
					createConnection();
				}
			});
			connectionThread.start();
			while (sshListenerSession == null) {
				Thread.sleep(100);
			}
			result = outStream.toString();
			outStream.reset();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public static String createConnection(String host, String user) {
		String result = "No Connection Found";
		if (terminalPool.containsKey(host) && terminalPool.get(host).containsKey(user)) {
			Terminal terminal = terminalPool.get(host).get(user);
			result = terminal.initConnection();
		}
		return result;
	}
}
