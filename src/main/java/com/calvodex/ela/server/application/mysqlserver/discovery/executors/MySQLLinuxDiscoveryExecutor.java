/*
 * Finds running MySQL server processes on a Linux host and reads their option files, filling in
 * the platform-specific steps of the common discovery executor. With default authentication it
 * runs pidof and ps on the local machine. Otherwise it runs the same commands on the named device
 * through LinuxHandler, using the input's credentials. Regex patterns from MySQLServerConstants
 * pull a base directory and option file paths out of each command line. The option files are then
 * read over one SFTP client into a shared Properties object, where a later setting overwrites an
 * earlier key. Failures are logged and swallowed, so callers get empty sets, nulls or partly
 * filled properties rather than exceptions.
 */
package com.calvodex.ela.server.application.mysqlserver.discovery.executors;

import com.adventnet.sa.server.imp.SFTPUtil;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.agent.installation.LinuxHandler;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.ela.server.application.mysqlserver.constants.MySQLServerConstants;
import com.calvodex.ela.server.application.mysqlserver.data.MySQLDiscoveryInput;
import com.calvodex.itsf.common.callback.CommonCallBack;
import com.maverick.sftp.SftpFile;
import com.sshtools.sftp.SftpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.elasticsearch.common.Strings;

public class MySQLLinuxDiscoveryExecutor extends MySQLCommonDiscoveryExecutor {
    private static final Logger LOGGER = Logger.getLogger(MySQLLinuxDiscoveryExecutor.class.getName());

    /**
     * Package-private, so instances are created from within this package; this class keeps no
     * instance state of its own.
     */
    MySQLLinuxDiscoveryExecutor(MySQLDiscoveryInput input, CommonCallBack successCallBack, CommonCallBack processCallBack) {
        super(input, successCallBack, processCallBack);
    }

    @Override
    public Set<String> getMySQLCommandLines(MySQLDiscoveryInput input) {
        // A HashSet drops identical command lines and keeps no particular order.
        Set<String> commandLines = new HashSet();
        try {
            // With default auth the device name is not used; the commands inspect the machine
            // running this code.
            if (input.isDefaultAuth()) {
                ProcessResponse pids = CommonUtil.executeLocalCommand("pidof", "mysqld");
                if (!Strings.isNullOrEmpty(pids.getOutputstream())) {
                    // pidof prints process ids separated by spaces, so "1234 5678" leads to two ps
                    // calls.
                    for (String pid : pids.getOutputstream().split(" ")) {
                        // args with --no-headers prints only the full command line, with no header
                        // row.
                        ProcessResponse commandLine = CommonUtil.executeLocalCommand("ps", "-p", pid, "-o", "args", "--no-headers");
                        if (!Strings.isNullOrEmpty(commandLine.getOutputstream())) {
                            // Quotes are stripped so the later regexes see
                            // --defaults-file=/etc/my.cnf instead of a quoted value.
                            commandLines.add(commandLine.getOutputstream().replace("\"", ""));
                        }
                    }
                }
            }
            else {
                ProcessResponse pids = LinuxHandler.executeCommand(input.getDeviceName(),
                        input.getUsername(), input.getPassword(), "pidof mysqld");
                if (!Strings.isNullOrEmpty(pids.getOutputstream())) {
                    for (String pid : pids.getOutputstream().split(" ")) {
                        // The %PID% placeholder is replaced with the current id, giving for
                        // example "ps -p 1234 -o args --no-headers".
                        ProcessResponse commandLine = LinuxHandler.executeCommand(input.getDeviceName(),
                                input.getUsername(), input.getPassword(),
                                "ps -p %PID% -o args --no-headers".replaceAll("%PID%", pid));
                        if (!Strings.isNullOrEmpty(commandLine.getOutputstream())) {
                            commandLines.add(commandLine.getOutputstream().replace("\"", ""));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure, even partway through the pid loop, ends collection, but the command
            // lines gathered so far are still returned.
            LOGGER.log(Level.FINER, "Exception while getting command lines in linux machine {0}",
                    input.getDeviceName());
        }
        return commandLines;
    }

    @Override
    public void loadBaseDir(String commandLine, Map<String, String> commandLineArgs) {
        // A null or empty command line leaves the map unchanged.
        if (!Strings.isNullOrEmpty(commandLine)) {
            try {
                Matcher matcher = MySQLServerConstants.MYSQL_EXEC_PATTERN_LINUX.matcher(commandLine);
                if (matcher.find()) {
                    // Capture group 1 becomes basedir; with no match nothing is put, so any
                    // earlier basedir entry stays.
                    commandLineArgs.put("basedir", matcher.group(1));
                }
            }
            catch (Exception e) {
                LOGGER.log(Level.FINE, "Unable to get base dir from commandline {0}", commandLine);
            }
        }
    }

    @Override
    public String getExtrasFilePath(Map<String, String> commandLineArgs) {
        try {
            // If the map has no defaults-extra-file entry, matcher(null) throws a
            // NullPointerException, which is caught below and yields null.
            Matcher matcher = MySQLServerConstants.DEFAULTS_EXTRA_FILE_PATTERN_LINUX.matcher(commandLineArgs.get("defaults-extra-file"));
            if (!matcher.find()) {
                return null;
            }
            return matcher.group(1);
        }
        catch (Exception e) {
            LOGGER.log(Level.FINER, "Exception while getting extras file path");
        }
        return null;
    }

    @Override
    public String getDefaultsFilePath(Map<String, String> commandLineArgs) {
        try {
            // Same contract as the extra file lookup, keyed on defaults-file: a missing entry or
            // no match yields null.
            Matcher matcher = MySQLServerConstants.DEFAULTS_FILE_PATTERN_LINUX.matcher(commandLineArgs.get("defaults-file"));
            if (!matcher.find()) {
                return null;
            }
            return matcher.group(1);
        }
        catch (Exception e) {
            LOGGER.log(Level.FINER, "Exception while getting defaults file path");
        }
        return null;
    }

    @Override
    public void loadPropertiesFromDefConfFiles(MySQLDiscoveryInput input, Properties properties, String extraFile, boolean onlyThis) {
        try {
            // One SFTP session serves the global files, the extra file and every nested include.
            SftpClient sftpClient = SFTPUtil.getSFTPClient(input.getDeviceName(), input.getUsername(), input.getPassword(), false);
            // onlyThis skips the global option files, so only extraFile is read.
            if (!onlyThis) {
                loadPropertiesFromFiles(sftpClient, properties, MySQLServerConstants.GLOBAL_OPTION_FILE_PATHS_LINUX);
            }
            // The extra file is read after the global files, so its values overwrite the same
            // keys.
            if (extraFile != null) {
                loadPropertiesFromFiles(sftpClient, properties, extraFile);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception while loading property files for device {0}",
                    input.getDeviceName());
        }
    }


    // Reads MySQL option files over SFTP, following !include and !includedir directives.
    private static void loadPropertiesFromFiles(SftpClient sftpClient, Properties properties, String... paths) {
        // Null varargs are tolerated; null entries are skipped below, such as the unused slots
        // left in the array built for !includedir.
        if (paths != null) {
            for (String path : paths) {
                BufferedReader reader = null;
                try {
                    if (path != null) {
                        reader = new BufferedReader(new InputStreamReader(sftpClient.getInputStream(path)));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            line = line.trim();
                            // Lines are trimmed first, so indented comments and blank lines are
                            // also skipped.
                            if (!(line.isEmpty() || line.startsWith("#"))) {
                                if (line.startsWith("!includedir")) {
                                    // For "!includedir /etc/mysql/conf.d", the second element from
                                    // splitIntoTwo on a space is the directory; each .cnf entry in
                                    // it is read recursively into the same Properties.
                                    SftpFile[] files = sftpClient.ls(splitIntoTwo(line, " ")[1]);
                                    String[] filesStr = new String[files.length];
                                    int i = 0;
                                    for (SftpFile file : files) {
                                        if (file.getFilename().endsWith(".cnf")) {
                                            filesStr[i++] = file.getAbsolutePath();
                                        }
                                    }
                                    loadPropertiesFromFiles(sftpClient, properties, filesStr);
                                }
                                else if (line.startsWith("!include") && line.endsWith(".cnf")) {
                                    // This test comes after !includedir because that directive
                                    // also starts with "!include"; openFile resolves the path
                                    // whose absolute form is passed to the recursive call.
                                    SftpFile file = sftpClient.openFile(splitIntoTwo(line, " ")[1]);
                                    loadPropertiesFromFiles(sftpClient, properties, file.getAbsolutePath());
                                }
                                else {
                                    // "port = 3306" gives port/3306. Lines without '=', such as
                                    // flags or section headers like [mysqld], are stored with an
                                    // empty value. Keys are not scoped by section, so a key
                                    // repeated in another section overwrites the earlier one.
                                    String[] keyValue = splitIntoTwo(line, "=");
                                    if (keyValue.length > 1) {
                                        properties.setProperty(keyValue[0].trim(), keyValue[1].trim());
                                    }
                                    else if (!Strings.isNullOrEmpty(keyValue[0])) {
                                        properties.setProperty(keyValue[0], "");
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // A failing file is logged and the loop goes on to the next path.
                    LOGGER.log(Level.INFO, "Exception {0} while processing one of linux conf path {1}",
                            new Object[]{e.getMessage(), path});
                }
                finally {
                    // The reader is closed for each path even when reading failed.
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    }
                    catch (IOException e) {
                        LOGGER.log(Level.INFO, "Exception while closing BufferedReader");
                    }
                }
            }
        }
    }
}
