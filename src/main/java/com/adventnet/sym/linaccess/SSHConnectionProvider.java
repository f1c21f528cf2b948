/*
 * Wraps one JSch SSH session to a single host, authenticated by private key or password, and runs
 * remote shell commands over exec channels and copies files over SFTP. connect must run first: it
 * creates the session that every command, transfer and disconnect uses, and by default probes
 * whether the user is root and, if not, whether sudo accepts the password. Those two flags then
 * shape each command. For a non-root sudo user a "sudo -S -p ''" prefix is added, a pty is
 * requested and the password is written to the channel's stdin. runBashCommand and executeFile
 * retry once without sudo when a non-root command fails, and results come back as SSHCommandOutput
 * with exit status and captured stdout.
 */
package com.adventnet.sym.linaccess;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.calvodex.ela.server.agent.constants.AgentConstants;

import java.io.File;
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
    private String userName;
    private String password;
    private String sshPrivateKeyPassphrase;
    private String sshPrivateKey;
    private String host;
    private int port = 22;
    private Boolean isRootUser;
    private Boolean hasSudoAccess;

    Properties config;
    private Session session;

    /**
     * getResult parses only the text after the first occurrence of this marker.
     */
    private static String outputDelim = "output=";
    /**
     * Static and in milliseconds, so setTimeOut changes the timeout applied to every session
     * connected afterwards, across all instances.
     */
    private static int timeOut = 60000;

    private static final Logger LOGGER = Logger.getLogger(SSHConnectionProvider.class.getName());


    public SSHConnectionProvider(String host, String userName, String sshPrivateKey, String sshPrivatePassphrase, int port) {
        setdetails(host, userName, sshPrivateKey, sshPrivatePassphrase, port);
    }

    /**
     * Passes the field initializer's 22 as the port, since this.port already holds it when the
     * constructor body runs.
     */
    public SSHConnectionProvider(String host, String userName, String password) {
        setdetails(host, userName, password, this.port);
    }

    public SSHConnectionProvider(String host, String userName, String password, int port) {
        setdetails(host, userName, password, port);
    }

    private void setdetails(String host, String userName, String sshPrivateKey, String sshPrivateKeyPassphrase, int port) {
        this.host = host;
        this.userName = userName;
        this.sshPrivateKey = sshPrivateKey;
        this.sshPrivateKeyPassphrase = sshPrivateKeyPassphrase;
        this.port = port;
        // Both flags start true until connect probes them; after connect(false) they stay true, so
        // isNonRootSudoUser is false and commands run without sudo handling.
        this.isRootUser = true;
        this.hasSudoAccess = true;
    }

    private void setdetails(String host, String userName, String password, int port) {
        this.host = host;
        this.userName = userName;
        this.password = password;
        this.port = port;
        this.isRootUser = true;
        this.hasSudoAccess = true;
    }

    /**
     * A null argument leaves the current timeout unchanged.
     */
    public static void setTimeOut(Integer timeOutSSH) {
        if (timeOutSSH != null) {
            timeOut = timeOutSSH;
        }
    }

    private void setIsRootUser() throws JSchException, IOException {
        // Setting the flag true first keeps isNonRootSudoUser false, so the probe runs without a
        // pty or a written password; only a trimmed output of exactly "0" keeps it true.
        isRootUser = true;
        String output;
        output = executeCommand("id -u", 500).getOutput();
        if (output == null || !output.trim().equals("0")) {
            isRootUser = false;
        }
        LOGGER.log(Level.FINE, "IsUserRoot - " + isRootUser);
    }

    private void setHasSudoAccess() throws JSchException, IOException {
        // Here isRootUser is already false, so with this flag true executeCommand runs in sudo
        // mode and writes the password; a zero exit status from sudo means the password was
        // accepted.
        hasSudoAccess = true;
        if (executeCommand("sudo -S -p '' groups", 500).getStatus()!=0) {
            hasSudoAccess = false;
        }
        LOGGER.log(Level.FINE, "IsUserSudo - " + hasSudoAccess);
    }


    public boolean connect() throws JSchException, SftpException, IOException {
        return connect(true);
    }

    public boolean connect(boolean checkForRootUser) throws JSchException, SftpException, IOException {
        // Config is rebuilt on each call; a private key takes precedence over a password, and if
        // neither is set no session is created and result stays false.
        config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        config.put("PreferredAuthentications", "password,publickey,keyboard-interactive,gssapi-with-mic");
        boolean result = false;
        if (sshPrivateKey != null) {
            result = keyConnect();
        } else if (password != null) {
            result = passConnect();
        }
        // The root probe runs first because the sudo probe is only needed, and only meaningful,
        // for a non-root user.
        if (checkForRootUser) {
            setIsRootUser();
            if (!isRootUser) {
                setHasSudoAccess();
            }
        }
        return result;
    }

    private boolean keyConnect() throws IOException, JSchException {
        JSch jSch = new JSch();
        try {
            // A random UUID gives each identity a distinct name; the key text is passed as bytes
            // with no separate public key, and the passphrase is passed only when one was
            // supplied.
            jSch.addIdentity(
                    UUID.randomUUID().toString(), sshPrivateKey.getBytes(), null, sshPrivateKeyPassphrase ==null?null:sshPrivateKeyPassphrase.getBytes()
            );
            session = jSch.getSession(userName, host, port);
            session.setConfig(config);
            session.setTimeout(timeOut);
            session.connect();
            return true;
        } catch (JSchException e) {
            LOGGER.log(Level.INFO, "JSCH Exception while connecting ::" + host + " Exception" + e.getMessage());
            throw e;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "SSH Exception ::" + host + " Exception" + ex.getMessage());
        }
        return false;
    }

    private boolean passConnect() throws JSchException, SftpException {
        JSch js = new JSch();
        try {
            session = js.getSession(userName, host, port);
            session.setPassword(password);
            session.setConfig(config);
            session.setTimeout(timeOut);
            session.connect();
            return true;
        } catch (JSchException e) {
            LOGGER.log(Level.INFO, "JSCH Exception while connecting ::" + host + " Exception" + e.getMessage());
            throw e;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "SSH Exception ::" + host + " Exception" + ex.getMessage());
        }
        return false;
    }

    public boolean isNonRootSudoUser() {
        return !isRootUser && hasSudoAccess;
    }

    public boolean getIsRootUser() {
        return isRootUser;
    }

    public boolean getIsNonSudoUser() {
        return !isRootUser && !hasSudoAccess;
    }

    /**
     * Blocks in getOutput until the remote side closes stdout; then, if sleepInterval is positive,
     * waits at most five intervals for the channel to close (500 ms gives at most 2.5 s) before
     * reading the exit status. JSch reports -1 when no exit status has arrived.
     */
    public SSHCommandOutput executeCommand(String command, int sleepInterval) throws JSchException, IOException {
        int waitingCount = 0;
        Channel channel = session.openChannel("exec");
        // The stream is obtained before connect so no early output is lost.
        InputStream commandOutput = channel.getInputStream();
        if (isNonRootSudoUser()) {
            ((ChannelExec) channel).setPty(true);
        }
        ((ChannelExec) channel).setCommand(command);
        channel.connect();
        // The password is written after connect so that sudo -S, running under the pty, can read
        // it from stdin.
        if (isNonRootSudoUser()) {
            OutputStream out = channel.getOutputStream();
            out.write((password + "\n").getBytes());
            out.flush();
        }
        String line = getOutput(commandOutput);
        while (sleepInterval > 0 && !channel.isClosed() && waitingCount < 5) {
            waitingCount++;
            try {
                Thread.sleep(sleepInterval);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        channel.disconnect();
        int code = channel.getExitStatus();
        commandOutput.close();
        SSHCommandOutput output = new SSHCommandOutput();
        output.setStatus(code);
        output.setOutput(line);
        return output;
    }

    /**
     * A zero sleep interval skips the wait loop, so the status is read right after stdout ends.
     */
    public SSHCommandOutput executeCommand(String command) throws JSchException, IOException {
        return executeCommand(command, 0);
    }

    /**
     * Builds, for example with path "/tmp/x", command "ls" and a non-root sudo user, the line "cd
     * /tmp/x && sudo -S -p '' ls"; with a null or empty path the cd part is left out.
     */
    public SSHCommandOutput executeCommand(String command, String path) throws JSchException, IOException {
        StringBuilder commandBuilder = new StringBuilder();
        if (path != null && !path.isEmpty()) {
            commandBuilder.append("cd ");
            commandBuilder.append(path);
            commandBuilder.append(" && ");
        }
        if(isNonRootSudoUser()){
            commandBuilder.append("sudo -S -p '' ");
        }
        commandBuilder.append(command);
        return executeCommand(commandBuilder.toString());
    }

    /**
     * Same prefixing as executeCommand(command, path), but runs the file through sh, giving for
     * example "cd /opt/a && sh run.sh x".
     */
    private SSHCommandOutput executeBashCommand(String filename, String path) throws IOException, JSchException {
        StringBuilder commandBuilder = new StringBuilder();
        if (path != null && !path.isEmpty()) {
            commandBuilder.append("cd ");
            commandBuilder.append(path);
            commandBuilder.append(" && ");
        }
        if(isNonRootSudoUser()){
            commandBuilder.append("sudo -S -p '' ");
        }
        commandBuilder.append("sh ");
        commandBuilder.append(filename);
        return executeCommand(commandBuilder.toString());
    }

    private void putFile(String filename, String path) throws IOException, JSchException, SftpException {
        Channel channel = session.openChannel("sftp");
        channel.getInputStream();
        channel.connect();
        ((ChannelSftp) channel).put(filename, path, ChannelSftp.OVERWRITE);
        channel.disconnect();
    }

    public Vector listFiles(String path) throws IOException, JSchException, SftpException {
        Channel channel = session.openChannel("sftp");
        channel.getInputStream();
        channel.connect();
        // The returned Vector holds JSch's directory entries for the path.
        Vector filelist=((ChannelSftp) channel).ls(path);
        channel.disconnect();
        return filelist;
    }

    public void createDirectory(String location) throws JSchException, IOException, SftpException {
        // mkdir -p makes an existing directory, or missing parents, no error; no sudo prefix is
        // added here.
        executeCommand("mkdir -p "+location);
    }

    public SSHCommandOutput runBashCommand(String command,String location) throws JSchException, IOException, SftpException {
        SSHCommandOutput output=executeBashCommand(command, location);
        // Command failed for a non-root user: retry once without sudo
        if(output.getStatus()!=0 && output.getStatus()!=-1 && !isRootUser) {
            hasSudoAccess=false;
            output=executeBashCommand(command, location);
        }
        return output;
    }

    /**
     * Uploads src into location, then runs it by file name with the arguments joined by single
     * spaces and no quoting; for example "/opt/a/run.sh" with {"x","y"} runs "sh run.sh x y"
     * inside location. arguments must be non-null.
     */
    public String executeBashFile(String src, String location, String[] arguments) throws JSchException, IOException, SftpException {
        createDirectory(location);
        putFile(src, location);
        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append(new File(src).getName());
        for (String argument : arguments) {
            commandBuilder.append(" ");
            commandBuilder.append(argument);
        }
        return runBashCommand(commandBuilder.toString(),location).getOutput();
    }

    public String executeBashFile(String src, String location)
            throws JSchException, IOException, SftpException {
        createDirectory(location);
        putFile(src, location);
        return runBashCommand(new File(src).getName(), location).getOutput();
    }

    public void transferFile(String filename, String location)
            throws JSchException, IOException, SftpException {
        createDirectory(location);
        putFile(filename, location);
    }

    /**
     * The file name and arguments are run as one command line with no cd; the retry rule matches
     * runBashCommand.
     */
    public String executeFile(String filename, String[] arguments) throws JSchException, IOException {
        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append(filename);
        for(String argument: arguments){
            commandBuilder.append(" ");
            commandBuilder.append(argument);
        }
        SSHCommandOutput output=executeCommand(commandBuilder.toString(), null);
        if(output.getStatus()!=0 && output.getStatus()!=-1 && !isRootUser) {
            hasSudoAccess=false;
            output=executeCommand(commandBuilder.toString(), null);
        }
        return output.getOutput();
    }

    private String getOutput(InputStream commandOutput) throws IOException {
        StringBuilder outputBuffer = new StringBuilder();
        // Each byte read becomes one char, so the output is built byte by byte rather than decoded
        // as UTF-8.
        for (int readByte = commandOutput.read(); (readByte != -1); readByte = commandOutput.read()) {
            outputBuffer.append((char) readByte);
        }
        return outputBuffer.toString();
    }

    public JSONObject getResult(String output) {
        JSONObject resultJson = null;
        // For "output={\"a\":1}" this yields "{\"a\":1}"; when the marker is absent indexOf gives
        // -1, so parsing begins at index 6. A parse failure returns null.
        String jsonString = output.substring(output.indexOf(outputDelim) + outputDelim.length());
        try {
            resultJson = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public static boolean verifyCredentials(String deviceName, String userName, String password) throws UnknownHostException {
        return verifyCredentials(deviceName, userName, password, AgentConstants.LinuxAgent.defaultSSHPort);
    }

    public static boolean verifyCredentials(String deviceName, String userName, String password, int port) throws UnknownHostException {
        boolean status = false;
        SSHConnectionProvider connectionProvider = new SSHConnectionProvider(deviceName, userName, password, port);
        // Resolving the name before connecting makes an unknown host throw UnknownHostException
        // instead of returning false.
        InetAddress.getByName(deviceName);
        try {
            status = connectionProvider.connect();
        } catch (JSchException | SftpException | IOException e) {
            e.printStackTrace();
            status = false;
        } finally {
            // Disconnecting in finally closes the session whether connect succeeded or threw.
            connectionProvider.disconnect();
        }
        return status;
    }

    public boolean isConnected() {
        return session.isConnected();
    }

    public void disconnect() {
        session.disconnect();
    }

    /**
     * The channel is returned unconnected; the caller must connect and later disconnect it.
     */
    public ChannelSftp getChannelSftpConnection() throws JSchException {
        return (ChannelSftp) session.openChannel("sftp");
    }

    /**
     * Holds the remote exit status (-1 when none arrived) and all stdout text of one exec call.
     */
    public static class SSHCommandOutput {
        private int status;
        private String output;

        public int getStatus() {
            return status;
        }

        public String getOutput() {
            return output;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setOutput(String output) {
            this.output = output;
        }
    }
}
