/*
 * Opens an SSH session to one host with a private key or a password, runs shell commands over exec
 * channels, and lists remote files over SFTP. A caller builds the provider, calls connect, runs
 * commands, then calls disconnect; every channel method needs the session that connect creates.
 * After connecting, connect can probe the account: "id -u" decides whether the user is root, and
 * if not, "sudo -v" decides whether sudo is available. Those two flags then change every later
 * command: for a non-root sudo user, executeCommand requests a pty and writes the password to
 * stdin, and the two-argument executeCommand adds a sudo prefix.
 */
package com.calvodex.itsf.common.linaccess;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SSHConnectionProvider {

	private String host;
	private String userName;
	private String password;
	private String sshPrivateKeyPassphrase;
	private String sshPrivateKey;
	/**
	 * Kept at 22 when the constructor receives port 0.
	 */
	private int port = 22;
	/**
	 * Starts true, so commands run before the probes in connect get no sudo prefix, pty or
	 * password.
	 */
	private Boolean isRootUser;
	private Boolean hasSudoAccess;
	Properties config;
	private Session session;
	/**
	 * Marker that getResult looks for in command output; the JSON text follows it.
	 */
	private static String outputDelim = "output=";
	/**
	 * Socket timeout in milliseconds, shared by all instances; it applies to sessions opened after
	 * it is set.
	 */
	private static int timeOut = 60000;

	/**
	 * Holds a command's exit status and its collected stdout text.
	 */
	public static class SSHCommandOutput {
		private int status;
		private String output;

		public int getStatus() {
			return this.status;
		}

		public String getOutput() {
			return this.output;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public void setOutput(String output) {
			this.output = output;
		}

	};

	private static final Logger LOGGER = Logger.getLogger(SSHConnectionProvider.class.getName());

	public SSHConnectionProvider(String host, String userName, String sshPrivateKey, String sshPrivatePassphrase,
			String password, int port) {
		this.host = host;
		this.userName = userName;
		this.sshPrivateKey = sshPrivateKey;
		this.sshPrivateKeyPassphrase = sshPrivatePassphrase;
		// Zero means no port was given, so the default 22 stays.
		if (port != 0) {
			this.port = port;
		}
		this.password = password;
		this.isRootUser = true;
		this.hasSudoAccess = true;
	}

	public SSHConnectionProvider(String host, String userName, String password) {
		this(host, userName, null, null, password, 0);
	}

	public SSHConnectionProvider(String host, String userName, String password, int port) {
		this(host, userName, null, null, password, port);
	}

	/**
	 * A null argument leaves the current timeout unchanged.
	 */
	public static void setTimeOut(Integer timeOutSSH) {
		if (timeOutSSH != null) {
			timeOut = timeOutSSH;
		}
	}

	/**
	 * Setting the flag to true first makes isNonRootSudoUser false, so "id -u" runs plainly; its
	 * output such as "0\n" trims to "0" for root, and anything else or null marks the user
	 * non-root.
	 */
	private void setIsRootUser() throws JSchException, IOException {
		this.isRootUser = true;
		String output = this.executeCommand("id -u").getOutput();
		if (output == null || !output.trim().equals("0")) {
			this.isRootUser = false;
		}
		LOGGER.log(Level.FINE, "IsUserRoot - " + this.isRootUser);
	}

	/**
	 * The flag is set true first so that, with isRootUser false, the two-argument executeCommand
	 * builds "sudo -S -p '' -v"; a non-zero exit status then marks the user as having no sudo
	 * access.
	 */
	private void setHasSudoAccess() throws JSchException, IOException {
		this.hasSudoAccess = true;
		if (this.executeCommand("-v", null).getStatus() != 0) {
			this.hasSudoAccess = false;
		}
		LOGGER.log(Level.FINE, "IsUserSudo - " + this.hasSudoAccess);
	}

	public boolean connect() throws JSchException, SftpException, IOException {
		return this.connect(true);
	}

	/**
	 * A private key takes priority over a password; the root and sudo probes run only when
	 * checkForRootUser is true, and they run over the session just opened.
	 */
	public boolean connect(boolean checkForRootUser) throws JSchException, SftpException, IOException {
		this.config = new Properties();
		this.config.put("StrictHostKeyChecking", "no");
		this.config.put("PreferredAuthentications", "password,publickey,keyboard-interactive,gssapi-with-mic");
		boolean result = false;
		if (this.sshPrivateKey != null) {
			result = this.keyConnect();
		} else if (this.password != null) {
			result = this.passConnect();
		}
		if (checkForRootUser) {
			this.setIsRootUser();
			if (!this.isRootUser) {
				this.setHasSudoAccess();
			}
		}
		return result;
	}

	/**
	 * A JSchException from connecting is logged and rethrown; any other exception is logged and
	 * gives false.
	 */
	private boolean keyConnect() throws IOException, JSchException {
		JSch jSch = new JSch();
		try {
			// A random UUID names the identity; the passphrase stays null for a key without one.
			jSch.addIdentity(UUID.randomUUID().toString(), this.sshPrivateKey.getBytes(), null,
					this.sshPrivateKeyPassphrase == null ? null : this.sshPrivateKeyPassphrase.getBytes());
			this.session = jSch.getSession(this.userName, this.host, this.port);
			this.session.setConfig(this.config);
			this.session.setTimeout(timeOut);
			this.session.connect();
			return true;
		} catch (JSchException e) {
			LOGGER.log(Level.SEVERE, "JSCH Exception while connecting ::" + this.host, e);
			throw e;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "SSH Exception ::" + this.host, ex);
			return false;
		}
	}

	/**
	 * Same error handling as keyConnect, with password authentication instead of a key.
	 */
	private boolean passConnect() throws JSchException, SftpException {

		JSch js = new JSch();
		try {
			this.session = js.getSession(this.userName, this.host, this.port);
			this.session.setPassword(this.password);
			this.session.setConfig(this.config);
			this.session.setTimeout(timeOut);
			this.session.connect();
			return true;
		} catch (JSchException e) {
			LOGGER.log(Level.SEVERE, "JSCH Exception while connecting ::" + this.host, e);
			throw e;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "SSH Exception ::" + this.host, ex);
			return false;
		}
	}

	private boolean isNonRootSudoUser() {
		return !this.isRootUser && this.hasSudoAccess;
	}

	/**
	 * Runs the command text exactly as given, with no sudo prefix added; output is read to end of
	 * stream before the channel is closed and the exit status read.
	 */
	public SSHCommandOutput executeCommand(String command) throws JSchException, IOException {

		Channel channel = this.session.openChannel("exec");
		InputStream commandOutput = null;
		try {
			commandOutput = channel.getInputStream();
			// The pty is needed only when the command may include sudo and its password prompt.
			if (this.isNonRootSudoUser()) {
				((ChannelExec) channel).setPty(true);
			}
			((ChannelExec) channel).setCommand(command);
			channel.connect();
			if (this.isNonRootSudoUser()) {
				// sudo -S reads the password from stdin
				OutputStream out = channel.getOutputStream();
				out.write((this.password + "\n").getBytes());
				out.flush();
			}
			String line = this.getOutput(commandOutput);
			channel.disconnect();
			int code = channel.getExitStatus();
			SSHCommandOutput output = new SSHCommandOutput();
			output.setStatus(code);
			output.setOutput(line);
			return output;
		} finally {
			// The input stream is closed even when opening, connecting or reading fails.
			if (commandOutput != null)
				commandOutput.close();
		}

	}

	/**
	 * Example: path "/tmp", command "ls" and a non-root sudo user give "cd /tmp && sudo -S -p ''
	 * ls"; sudo covers only the command, not the cd, and the empty prompt keeps prompt text out of
	 * the output.
	 */
	public SSHCommandOutput executeCommand(String command, String path) throws JSchException, IOException {

		StringBuilder commandBuilder = new StringBuilder();
		if ((path != null) && !path.isEmpty()) {
			commandBuilder.append("cd ");
			commandBuilder.append(path);
			commandBuilder.append(" && ");
		}
		if (this.isNonRootSudoUser()) {
			commandBuilder.append("sudo -S -p '' ");
		}
		commandBuilder.append(command);
		return this.executeCommand(commandBuilder.toString());
	}

	/**
	 * OVERWRITE replaces any existing remote file at the target path.
	 */
	private void putFile(String filename, String path) throws IOException, JSchException, SftpException {

		Channel channel = this.session.openChannel("sftp");
		channel.connect();
		((ChannelSftp) channel).put(filename, path, ChannelSftp.OVERWRITE);
		channel.disconnect();
	}

	/**
	 * Returns the raw entry list from the SFTP ls; the channel is closed before returning.
	 */
	public Vector listFiles(String path) throws IOException, JSchException, SftpException {

		Channel channel = this.session.openChannel("sftp");
		channel.connect();
		Vector filelist = ((ChannelSftp) channel).ls(path);
		channel.disconnect();
		return filelist;
	}

	/**
	 * Goes through the one-argument executeCommand, so no sudo prefix is added; "-p" creates
	 * parent directories and succeeds if the directory exists.
	 */
	public void createDirectory(String location) throws JSchException, IOException, SftpException {

		this.executeCommand("mkdir -p " + location);
	}

	/**
	 * Each byte is appended as one char, so bytes map one-to-one to chars instead of being decoded
	 * with a charset.
	 */
	private String getOutput(InputStream commandOutput) throws IOException {

		StringBuilder outputBuffer = new StringBuilder();
		int readByte = commandOutput.read();
		while (readByte != -1) {
			outputBuffer.append((char) readByte);

			readByte = commandOutput.read();
		}
		return outputBuffer.toString();
	}

	/**
	 * Parses the text after the first "output=", e.g. "done output={\"a\":1}" gives {"a":1}; if
	 * the marker is absent, indexOf gives -1 and parsing starts at index 6; a parse failure is
	 * logged and null is returned.
	 */
	public JSONObject getResult(String output) {

		JSONObject resultJson = null;
		String jsonString = output.substring(output.indexOf(outputDelim) + outputDelim.length());
		try {
			resultJson = new JSONObject(jsonString);
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred", e);
		}
		return resultJson;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public static boolean verifyCredentials(String deviceName, String userName, String password)
			throws UnknownHostException {
		return verifyCredentials(deviceName, userName, password, 22);
	}

	/**
	 * The host name is resolved before connecting, so an unknown host throws UnknownHostException
	 * to the caller; connection errors instead give false, and the session is closed in every
	 * case.
	 */
	public static boolean verifyCredentials(String deviceName, String userName, String password, int port)
			throws UnknownHostException {

		boolean status = false;
		SSHConnectionProvider connectionProvider = new SSHConnectionProvider(deviceName, userName, password, port);
		InetAddress.getByName(deviceName);
		try {
			status = connectionProvider.connect();
		} catch (JSchException | SftpException | IOException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred", e);
			status = false;
		} finally {
			connectionProvider.disconnect();
		}
		return status;
	}

	/**
	 * Requires a prior connect, since only connect assigns the session.
	 */
	public boolean isConnected() {

		return this.session.isConnected();
	}

	public void disconnect() {
		this.session.disconnect();
	}

	/**
	 * Returns an SFTP channel that is not yet connected; the caller connects and closes it.
	 */
	public ChannelSftp getChannelSftpConnection() throws JSchException {
		return (ChannelSftp) this.session.openChannel("sftp");
	}

}
