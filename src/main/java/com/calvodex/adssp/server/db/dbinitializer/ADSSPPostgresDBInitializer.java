/*
 * Starts the bundled PostgreSQL server and, if startup fails with error code 10018, tries once to
 * repair Windows permissions on the data directory before starting again. The repair runs
 * initPgsql.bat through RunAsAdmin.exe, both found by getFilePath, and then uses icacls to confirm
 * that the current domain user has full control of dataDirectory. validateVersion rejects servers
 * whose major.minor version is below 9.2. Console messages are printed only when the startscript
 * system property is true.
 */
package com.calvodex.adssp.server.db.dbinitializer;

import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.ServerFailureException;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSSPPostgresDBInitializer extends DefaultPostgresDBInitializer {
    Logger logger = Logger.getLogger(ADSSPPostgresDBInitializer.class.getName());

    @Override
    public boolean startDBServer(int port, String host, String userName, String password) throws IOException {
        try {
            return super.startDBServer(port, host, userName, password);
        } catch (ServerFailureException e) {
            e.printStackTrace();
            // Boolean.getBoolean reads the system property named startscript and is true only when
            // it equals "true", ignoring case.
            Boolean isInvokedFromScript = Boolean.getBoolean("startscript");
            // Only error code 10018 leads to the permission repair, and only one retry is made; if
            // that retry throws, its exception propagates in place of e.
            if (e.getErrorCode() == 10018) {
                if (isInvokedFromScript) {
                	ConsoleOut.println("Trying to grant permission for postgres data and ext_conf directory.");
                }
            	logger.log(Level.INFO, "Trying to grant permission for postgres data and ext_conf directory.");
                if( grantPermissionForDataDirectory()) {
                    if (isInvokedFromScript) {
                        ConsoleOut.println("Trying to start database.");
                    }
                	return super.startDBServer(port, host, userName, password);
                }
            }

            // Reached for any other error code or when the repair fails, so the original startup
            // failure reaches the caller.
            throw e;
        }
        
    }

    private boolean grantPermissionForDataDirectory() {
        Map<String,String> env = System.getenv();
        String machineName = env.get( "COMPUTERNAME" );
        String domain = env.get("USERDOMAIN");
        String appUserName = env.get( "USERNAME" );
        // The repair is skipped when the process runs as the machine account, whose user name is
        // the computer name plus $, e.g. HOST1 and HOST1$.
        if (!appUserName.equalsIgnoreCase( machineName+"$" )) {
            try {
                String initPgsql = getFilePath("initPgsql.bat");

                int exitCode = executeCommandAsAdmin(initPgsql, " ", "waitFor");
                // Success needs both a zero exit code and a confirmed full-control entry on the
                // inherited dataDirectory.
                if(exitCode != 0 || !checkDirectoryPermissions(dataDirectory, appUserName, domain)) {
                    logger.log( Level.SEVERE, "Error in setting permissions for data and ext_conf directory");
                    return false;
                } else {
                    logger.log( Level.SEVERE, "Permission successfully set for data directory");
                    return true;
                }

            } catch ( Exception ex ) {
                // An exception ends in false, so startDBServer rethrows the original failure.
                logger.log( Level.SEVERE, "Exception while checking data directory permissions", ex);
            }
        }
        return false;
    }

    protected void validateVersion() throws IOException {
        try {
            // For example, "12.4" gives the value 12.4 and passes, while "9.1.3" gives 9.1 and is
            // rejected.
            String version = getVersion();
            String[] versionIndex = version.split("\\.");
            String shortVersion = versionIndex[0]+"."+versionIndex[1];
            Float dbVer = new Float(shortVersion);
            if (dbVer < new Float("9.2")) {
                throw new UnsupportedOperationException(
                        "Trying to connect to an incompatible version, PostgreSQL " +
                                version + ". Only PostgreSQL versions 9.2 and above are supported");
            }
        } catch (Exception e) {
            // Every failure, including the unsupported-version exception, reaches the caller as an
            // IOException with the same message.
            throw new IOException(e.getMessage(), e);
        }
    }

    private static boolean checkDirectoryPermissions( String dataDirectory, String userName, String domainName ) {
        try {
            // Runs icacls from %SystemRoot%\system32 on the directory and collects its output
            // lines.
            List<String> result = ProcessUtil.executeAndGetOutput(false, Paths.get( System.getenv("SystemRoot"), "system32", "icacls" ).toString(), dataDirectory);
            if(result != null && !result.isEmpty()) {
                // Builds an upper-case DOMAIN\USER name, e.g. corp and svc give CORP\SVC; a match
                // needs that name and the (F) full-control flag on the same output line.
                String preWinLogonName = (domainName + "\\" + userName).toUpperCase();
                for(String line : result) {
                    if (line.trim().toUpperCase().contains(preWinLogonName) && line.contains("(F)"))
                        return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No output, no matching line or any exception all give false.
        return false;
    }

    private int executeCommandAsAdmin(String... arguments)
    {
        // Declared outside the try so the finally block can destroy the process on every path.
        Process process = null;
        try {
            List<String> command = new ArrayList<String>();
            command.add(getFilePath("RunAsAdmin.exe"));
            command.addAll(Arrays.asList(arguments));
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            process = processBuilder.start();
            // waitFor blocks until the process exits, so exitValue below does not throw; any
            // exception gives -1, which callers treat as a failure.
            process.waitFor();
            return process.exitValue();
        } catch (Exception e) {
            logger.log( Level.INFO, "Exception in executeCommandAsAdmin", e);
        } finally {
            if(process != null) {
                // The process is destroyed on every path, including when waiting was interrupted.
                process.destroy();
            }
        }
        return -1;
    }

    // Prefers the copy under CUSTOM_TMP_PATH/bin when it exists, otherwise server.home/bin
    private String getFilePath( String fileName ) {
        String filePath = Paths.get(System.getProperty("server.home"), "bin", fileName).toAbsolutePath().toString();
        try {
            String tmpDir = System.getProperty("CUSTOM_TMP_PATH");
            if (tmpDir != null && !tmpDir.isEmpty()) {
                Path tmpFilePath = Paths.get(tmpDir, "bin", fileName);
                if (tmpFilePath.toFile().exists()) {
                    filePath = tmpFilePath.toAbsolutePath().toString();
                }
            }
        } catch (Exception e) {
            // Any error while checking the custom location keeps the server.home path.
            e.printStackTrace();
        }
        return filePath;
    }

}
