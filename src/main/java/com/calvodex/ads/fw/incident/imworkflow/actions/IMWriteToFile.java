/*
 * Writes a data string from a workflow step's input to a file, either on this host or on a remote
 * device, and reports the outcome through audit entries and a "status" property of "true" or
 * "false". When the destination is this host, the data goes straight to path/fileName and is
 * either appended or overwrites the file. Otherwise the data is first written to a temp folder
 * named after the execution id under server.dir. It is then copied with ADSNativeHandler over an
 * administrative share for Windows devices, or through an SSH session for other devices, and the
 * SSH copy is retried after further credential lookups if it fails. The temp folder is deleted at
 * the end of the normal path and again in finally.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.ssh.SSHConnectionProvider;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

/**
 * Workflow block action whose inputs arrive as String values in a HashMap, keyed data, path,
 * destinationDevice, fileName and isAppend.
 */
public class IMWriteToFile extends IMBlockAction {

    /**
     * Static, so it is shared by all instances: only one native copy runs at a time in this JVM.
     */
    private static final Lock FILE_COPY_LOCK = new ReentrantLock();

    @Override
    public void execute(HashMap input, Properties status) {
        File tempDir = null;
        BufferedWriter bw = null;
        try {
            String data = (String) input.get("data");
            String path = (String) input.get("path");
            String destinationDevice = (String) input.get("destinationDevice");
            String fileName = (String) input.get("fileName");
            // Boolean.parseBoolean gives false for a missing value or any text other than "true",
            // so an absent flag means overwrite.
            boolean isAppend = Boolean.parseBoolean((String) input.get("isAppend"));
            if (isAppend) {
                // In append mode the new block starts on a fresh line, preceded by a line with the
                // formatted current time, so successive entries stay apart in the target file.
                data = System.getProperty("line.separator") + TimeUtil.formatDate(System.currentTimeMillis()) + System.getProperty("line.separator") + data;
            }
            if (CommonUtil.isSameHost(destinationDevice)) {
                logger.log(Level.FINE, "Writing to file on local machine");
                // Returning here skips all temp-folder work; tempDir is still null, so finally
                // deletes nothing.
                writeToFileOnLocalMachine(destinationDevice, fileName, path, data, status, isAppend);
                return;
            }
            logger.log(Level.FINE, "Writing to file on remote machine :: " + destinationDevice);

            // Using the execution id as the folder name keeps temp files of concurrent executions
            // apart.
            String tempDirName = executionId + "";
            Properties credentialDetails = new Properties();
            credentialDetails.setProperty("destinationDevice", destinationDevice);
            Properties credentials = IMUtil.getCredentials(credentialDetails, false);
            // osName stays empty when no TYPE is found, and an empty name sends the device to the
            // SSH branch below.
            String osName = new String();
            if (credentials != null && credentials.get("TYPE") != null) {
                osName = (String) credentials.get("TYPE");
            }
            String tempDirPath = System.getProperty("server.dir") + File.separator + "temp" + File.separator + tempDirName;
            tempDir = new File(tempDirPath);
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            String tempFilePath = tempDirPath + File.separator + fileName;
            File tempFile = new File(tempFilePath);
            // The canonical check rejects a fileName such as "../x" that would resolve outside the
            // temp folder; createNewFile also returns false if the file already exists.
            if (!isInsideDirectory(tempDir, tempFile) || !tempFile.createNewFile()) {
                this.addExecutionAudit(3, rb.getString("ads.incident_workflow.unable_to_create_file"));
                status.put("status", "false");
                return;
            }
            bw = new BufferedWriter(new FileWriter(tempFile));
            bw.write(data);
            // Closed before copying so that every buffered character is on disk; the second close
            // in finally does nothing on an already closed writer.
            bw.close();
            if (osName.equalsIgnoreCase("windows")) {//windows
                String userName = null, password = null;
                if (credentials.get("USERNAME") != null) {
                    userName = (String) credentials.get("USERNAME");
                    password = (String) credentials.get("PASSWORD");
                }
                // Builds a UNC path to the administrative share, for example device "srv1" and
                // path "C:\logs" give "\\srv1\C$\logs".
                String tempPath = "\\\\" + destinationDevice + "\\" + path.replace(":", "$");
                // The lock is held only around the native call and is released in finally even if
                // the call throws.
                FILE_COPY_LOCK.lock();
                try {
                    ADSNativeHandler.copyFile(tempFilePath, tempPath + File.separator + fileName, destinationDevice, userName, password, isAppend);
                } finally {
                    FILE_COPY_LOCK.unlock();
                }
                this.addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.data_written_to_on", new String[] { fileName, destinationDevice }));
                status.put("status", "true");
            } else {
                // A second lookup asks for linux-type credentials for the same device, replacing
                // the ones used to pick the OS.
                credentialDetails.setProperty("credentialType", "linux");
                credentials = IMUtil.getCredentials(credentialDetails, false);
                // The port defaults to 22 and keeps that value when PORT is missing or is the
                // literal string "null".
                Integer port = 22;
                if (credentials.get("PORT") != null && !"null".equals(credentials.get("PORT"))) {
                    port = Integer.parseInt((String) credentials.get("PORT"));
                }
                String userName = null, password = null;
                if (credentials.get("USERNAME") == null) {
                    this.addExecutionAudit(3, rb.getString("ads.incident_workflow.no_credentials"));
                    status.put("status", "false");
                    return;
                } else {
                    userName = (String) credentials.get("USERNAME");
                    password = (String) credentials.get("PASSWORD");
                }

                SSHConnectionProvider sshSession = new SSHConnectionProvider(destinationDevice, userName, password, port);
                sshSession.connect();
                // isAppend is passed through so the remote copy appends or overwrites, matching
                // the local behaviour.
                boolean result = sshSession.copyToRemoteHost(tempFilePath, path, null, isAppend);
                if (result) {
                    status.put("status", "true");
                    this.addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.data_written_to_on", new String[] { fileName, destinationDevice }));
                } else {
                    this.addExecutionAudit(3, rb.getString("ads.incident_workflow.error_copy_file"));
                    // After a failed copy, credentials are looked up again with the second
                    // argument true; userName and password are updated, and the copy is retried on
                    // the same open session.
                    credentials = IMUtil.getCredentials(credentialDetails, true);
                    if (credentials.get("USERNAME") == null) {
                        status.put("status", "false");
                        this.addExecutionAudit(3, rb.getString("ads.incident_workflow.no_credentials"));
                        sshSession.disconnect();
                        return;
                    } else {
                        userName = (String) credentials.get("USERNAME");
                        password = (String) credentials.get("PASSWORD");
                    }
                    result = sshSession.copyToRemoteHost(tempFilePath, path, null, isAppend);
                    if (result) {
                        this.addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.data_written_to_on", new String[] { fileName, destinationDevice }));
                        status.put("status", "true");
                    } else {
                        this.addExecutionAudit(3, rb.getString("ads.incident_workflow.error_copy_file"));
                        status.put("status", "false");
                        // A third attempt is made only when isCommonCred is present and false; if
                        // that attempt fails, status stays "false" as already set.
                        if (credentials.get("isCommonCred") != null && !(Boolean) credentials.get("isCommonCred")) {
                            credentials = IMUtil.getCredentials(credentialDetails, true);
                            if (credentials == null || credentials.get("USERNAME") == null || ((String) credentials.get("USERNAME")).length() == 0) {
                                this.addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
                                sshSession.disconnect();
                                return;
                            }
                            userName = credentials.getProperty("USERNAME");
                            password = credentials.getProperty("PASSWORD");

                            result = sshSession.copyToRemoteHost(tempFilePath, path, null, isAppend);
                            if (result) {
                                this.addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.data_written_to_on", new String[] { fileName, destinationDevice }));
                                status.put("status", "true");
                            } else {
                                this.addExecutionAudit(3, rb.getString("ads.incident_workflow.error_copy_file"));
                            }
                        }
                    }
                }
                // Reached by every SSH path that does not return early; the early returns above
                // disconnect on their own.
                sshSession.disconnect();
            }
            // Deletes the temp folder on the normal path; the repeat in finally finds nothing left
            // to delete and does no harm.
            FileUtils.deleteDirectory(tempDir);
        } catch (ADSADException adExc) {
            // The exception carries a resource-bundle key, which is looked up to produce the audit
            // text.
            this.addExecutionAudit(3, rb.getString(adExc.getExceptionMsg()));
            status.put("status", "false");
        } catch (Exception excep) {
            // Failures are sorted by their content: a message containing "Auth fail" is reported
            // as an authentication failure, and a cause of UnknownHostException means the device
            // name did not resolve.
            if (excep.getMessage() != null && excep.getMessage().contains("Auth fail")) {
                this.addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured_Auth_Fail"));
                status.put("status", "false");
            } else if (excep.getCause() instanceof UnknownHostException) {
                this.addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ":  " + rb.getString("ads.incident_workflow.cannot_find_host") + "-> " + (String) input.get("destinationDevice"));
                status.put("status", "false");
            } else {
                logger.log(Level.INFO, "", excep);
                this.addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + excep.getMessage());
                status.put("status", "false");
            }
        } finally {
            // Runs on every exit, including early returns, so a failed run does not leave temp
            // files behind; errors during cleanup are only logged.
            try {
                if (bw != null) {
                    bw.close();
                }
                if (tempDir != null) {
                    FileUtils.deleteDirectory(tempDir);
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "", ex);
            }
        }
    }

    /**
     * Appending the separator stops a sibling folder from matching by prefix: base "/srv/temp/12/"
     * accepts "/srv/temp/12/a.txt" but not "/srv/temp/123/a.txt".
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Writes directly to path/fileName on this host, creating the file if it is missing and then
     * appending or truncating according to isAppend.
     */
    private void writeToFileOnLocalMachine(String destinationDevice, String fileName, String path, String data, Properties status, boolean isAppend) {
        File file = null;
        BufferedWriter bw = null;
        try {
            file = new File(path + File.separator + fileName);
            // An existing file is reused; for a missing file, createNewFile returning false means
            // creation failed.
            if (!file.exists() && !file.createNewFile()) {
                this.addExecutionAudit(3, rb.getString("ads.incident_workflow.unable_to_create_file"));
                status.put("status", "false");
                return;
            }
            bw = new BufferedWriter(new FileWriter(file, isAppend));
            bw.write(data);
            this.addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.data_written_to_on", new String[] { fileName, destinationDevice }));
            status.put("status", "true");
        } catch (Exception ex) {
            // A missing folder is recognised by the Windows error text in the exception; any other
            // error is audited with its full toString.
            if (ex.toString().contains("The system cannot find the path specified")) {
                this.addExecutionAudit(3, rb.getString("ads.incident_workflow.cannot_find_location"));
            } else {
                this.addExecutionAudit(3, ex.toString());
            }
            status.put("status", "false");
            logger.log(Level.INFO, "", ex);
        } finally {
            // Closing flushes the buffered data to the file; a failure to close is only logged.
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "", ex);
            }
        }
    }
}
