/*
 * Finds MySQL server processes on a Windows host and reads their option files, filling in the
 * platform-specific steps of the common discovery executor. ELANativeHandler returns the command
 * lines of mysqld.exe processes as a Properties map of process entries plus status and count keys.
 * Windows regex patterns then extract the base directory and option file paths. Option files are
 * read in one of two ways. With default authentication they are read through administrative UNC
 * shares under the current logon. Otherwise they are read through an SMBObject built from a custom
 * HostCredential. Both readers follow !include and !includedir and write into one shared
 * Properties, where later keys overwrite earlier ones.
 */
package com.calvodex.ela.server.application.mysqlserver.discovery.executors;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.application.mysqlserver.constants.MySQLServerConstants;
import com.calvodex.ela.server.application.mysqlserver.data.MySQLDiscoveryInput;
import com.calvodex.ela.server.common.jni.windows.ELANativeHandler;
import com.calvodex.ela.server.common.smb.SMBObject;
import com.calvodex.itsf.common.callback.CommonCallBack;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.elasticsearch.common.Strings;

public class MySQLWindowsDiscoveryExecutor extends MySQLCommonDiscoveryExecutor {
    private static final Logger LOGGER = Logger.getLogger(MySQLWindowsDiscoveryExecutor.class.getName());

    /**
     * Package-private, so instances are created from within this package; this class keeps no
     * instance state of its own.
     */
    MySQLWindowsDiscoveryExecutor(MySQLDiscoveryInput input, CommonCallBack successCallBack, CommonCallBack processCallBack) {
        super(input, successCallBack, processCallBack);
    }

    @Override
    public Set<String> getMySQLCommandLines(MySQLDiscoveryInput input) {
        Set<String> commandLines = new HashSet();
        // The default auth flag is passed to the native call, which chooses between the given
        // credentials and the current logon.
        Properties serverProperties = ELANativeHandler.getProcessCommandLine(input.getDeviceName(),
                input.getUsername(), input.getPassword(), "mysqld.exe", input.isDefaultAuth());

        // The status and count keys are removed first so the key set iterated below holds only
        // process entries. If either key is absent, parseInt(null) throws a NumberFormatException
        // that is not caught in this method.
        int queryStatusCode = Integer.parseInt((String) serverProperties.remove("QUERY_STATUS_CODE"));
        int instanceCount = Integer.parseInt((String) serverProperties.remove("COUNT"));

        // A nonzero status logs the native ERROR property and returns an empty set; a zero status
        // with a count of 0 also returns an empty set.
        if (queryStatusCode == 0) {
            if (instanceCount > 0) {
                Set keySet = serverProperties.keySet();
                keySet.forEach(process -> {
                    try {
                        String commandLine = serverProperties.getProperty((String) process);
                        // Whitespace runs before "--" collapse to one space and quotes are
                        // removed. For example, "C:\mysql\bin\mysqld.exe"
                        // --defaults-file="C:\my.ini" becomes C:\mysql\bin\mysqld.exe
                        // --defaults-file=C:\my.ini.
                        commandLine = commandLine.replaceAll("\\s+--", " --").replace("\"", "");
                        commandLines.add(commandLine);
                    }
                    catch (Exception e) {
                        // A failure on one entry is logged and the remaining entries are still
                        // processed.
                        LOGGER.log(Level.FINER, "Exception while processing commandlines");
                    }
                    });
            }
            else {
                LOGGER.log(Level.FINER, "No MySQL command lines found in device: {0}", input.getDeviceName());
            }
        }
        else {
            LOGGER.log(Level.FINER, "Unable to discover MySQL command lines in device {0}. Message: {1}",
                    new Object[]{input.getDeviceName(), serverProperties.getProperty("ERROR")});
        }
        return commandLines;
    }

    @Override
    public void loadBaseDir(String commandLine, Map<String, String> commandLineArgs) {
        // A null or empty command line leaves the map unchanged.
        if (!Strings.isNullOrEmpty(commandLine)) {
            try {
                Matcher matcher = MySQLServerConstants.MYSQL_EXEC_PATTERN_WINDOWS.matcher(commandLine);
                if (matcher.find()) {
                    // Capture group 1 of the Windows executable pattern becomes basedir; with no
                    // match nothing is put.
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
            // A missing defaults-extra-file entry makes matcher(null) throw a
            // NullPointerException, which is caught and yields null.
            Matcher matcher = MySQLServerConstants.DEFAULTS_EXTRA_FILE_PATTERN_WIN.matcher(commandLineArgs.get("defaults-extra-file"));
            if (!matcher.find()) {
                return null;
            }
            return matcher.group(1);
        }
        catch (Exception e) {
            LOGGER.log(Level.FINER, "Exception while getting windows extras file path");
        }
        return null;
    }

    @Override
    public String getDefaultsFilePath(Map<String, String> commandLineArgs) {
        try {
            // Same contract as the extra file lookup, keyed on defaults-file.
            Matcher matcher = MySQLServerConstants.DEFAULTS_FILE_PATTERN_WIN.matcher(commandLineArgs.get("defaults-file"));
            if (!matcher.find()) {
                return null;
            }
            return matcher.group(1);
        }
        catch (Exception e) {
            LOGGER.log(Level.FINER, "Exception while getting windows defaults file path");
        }
        return null;
    }

    @Override
    public void loadPropertiesFromDefConfFiles(MySQLDiscoveryInput input, Properties properties, String extraFile, boolean onlyThis) throws BaseStatusCode {
        // Default auth reads the files as plain java.io files at UNC paths, under the logon of the
        // process running this code.
        if (input.isDefaultAuth()) {
            LOGGER.log(Level.FINER, "Going to load properties from device {0} with logon credential", input.getDeviceName());
            if (!onlyThis) {
                loadPropertiesFromFiles(input.getDeviceName(), properties, MySQLServerConstants.GLOBAL_OPTION_FILE_PATHS_WINDOWS);
            }
            if (extraFile != null) {
                loadPropertiesFromFiles(input.getDeviceName(), properties, extraFile);
            }
        }
        else {
            // Otherwise a credential built from the input's username and password backs an SMB
            // session used for every read.
            HostCredential credential = HostCredentialHandler.getCustomCredential(input.getDeviceName(), input.getUsername(), input.getPassword());
            SMBObject smbObject = new SMBObject(credential);
            // Only machine, user and domain are logged, not the password.
            LOGGER.log(Level.FINER, "Going to load properties from device {0} with username {1}, domain {2}",
                    new Object[]{credential.getMachineName(), credential.getUserName(), credential.getDomain()});
            // Same order as the default branch: global files first, then the extra file overwrites
            // matching keys.
            if (!onlyThis) {
                loadPropertiesFromRemoteFiles(smbObject, properties, MySQLServerConstants.GLOBAL_OPTION_FILE_PATHS_WINDOWS);
            }
            if (extraFile != null) {
                loadPropertiesFromRemoteFiles(smbObject, properties, extraFile);
            }
        }
    }

    // Reads MySQL option files through UNC paths using the current logon, following !include and !includedir directives.
    private static void loadPropertiesFromFiles(String device, Properties properties, String... paths) {
        if (paths != null) {
            for (String path : paths) {
                // Each path is turned into a UNC path; getUNCPath returns null for an empty device
                // or path, and the null check below then skips it.
                path = getUNCPath(device, path);
                BufferedReader reader = null;
                try {
                    if (path != null) {
                        reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path))));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            line = line.trim();
                            // Unlike the Linux reader, the # comment test comes last here, so the
                            // include directives are tried before it.
                            if (line.startsWith("!includedir")) {
                                String value = splitIntoTwo(line, " ")[1];
                                // The directory value is also converted, and a value already
                                // starting with \\ is kept as is.
                                File addnDir = new File(getUNCPath(device, value));
                                if (addnDir.isDirectory()) {
                                    File[] files = addnDir.listFiles();
                                    String[] filesArr = new String[files.length];
                                    int i = 0;
                                    for (File file : files) {
                                        String absPath = file.getAbsolutePath();
                                        // Both .ini and .cnf files are accepted; other entries
                                        // leave null slots, which the recursive call skips.
                                        if (absPath.endsWith(".ini") || absPath.endsWith(".cnf")) {
                                            filesArr[i++] = absPath;
                                        }
                                    }
                                    loadPropertiesFromFiles(device, properties, filesArr);
                                }
                            }
                            else if (line.startsWith("!include") && (line.endsWith(".ini") || line.endsWith(".cnf"))) {
                                // This test follows !includedir because that directive also starts
                                // with "!include"; the file is followed only if it exists as a
                                // regular file.
                                String value = splitIntoTwo(line, " ")[1];
                                File addnFile = new File(getUNCPath(device, value));
                                if (addnFile.isFile()) {
                                    // The absolute path is already in UNC form, so getUNCPath
                                    // returns it unchanged in the recursive call.
                                    loadPropertiesFromFiles(device, properties, addnFile.getAbsolutePath());
                                }
                            }
                            else if (!line.startsWith("#")) {
                                // key=value lines are split and trimmed, with later files winning
                                // on the same key; lines without '=' are stored with an empty
                                // value.
                                String[] keyValue = splitIntoTwo(line, "=");
                                if (keyValue.length > 1) {
                                    properties.setProperty(keyValue[0].trim(), keyValue[1].trim());
                                }
                                else if (!Strings.isNullOrEmpty(keyValue[0])) {
                                    properties.setProperty(keyValue[0].trim(), "");
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // A failing file is logged and the loop goes on to the next path.
                    LOGGER.log(Level.FINER, "Exception {0} while processing one of windows conf path {1}",
                            new Object[]{e.getMessage(), path});
                }
                finally {
                    try {
                        // The reader is closed for each path even when reading failed.
                        if (reader != null) {
                            reader.close();
                        }
                    }
                    catch (IOException e1) {
                        LOGGER.log(Level.FINER, "Exception while closing BufferedReader");
                    }
                }
            }
        }
    }

    // Converts a local path such as C:/dir/file into the admin share form \\device\C$\dir\file.
    private static String getUNCPath(String device, String path) {
        // A null or empty device or path yields null, which the callers treat as a path to skip.
        if (!(Strings.isNullOrEmpty(device) || Strings.isNullOrEmpty(path))) {
            // An existing UNC path is returned unchanged, so recursive calls on absolute UNC paths
            // are not prefixed twice.
            if (path.startsWith("\\\\")) {
                return path;
            }
            // Device db01 and "C:/ProgramData/MySQL/my.ini" give
            // \\db01\C$\ProgramData\MySQL\my.ini; slashes become backslashes and each colon
            // becomes $.
            return "\\\\" + device + "\\" + path.replace("/", "\\").replace(":", "$");
        }
        return null;
    }

    /**
     * The SMB counterpart of the logon-based reader: paths go to the session exactly as given,
     * with no UNC conversion, and the same directive and key=value rules apply.
     */
    private static void loadPropertiesFromRemoteFiles(SMBObject smbObject, Properties properties, String... paths) {
        if (paths != null) {
            for (String path : paths) {
                BufferedReader reader = null;
                try {
                    if (path != null) {
                        InputStream inputStream = smbObject.getInputStreamFromSession(path);
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            line = line.trim();
                            if (line.startsWith("!includedir")) {
                                String value = splitIntoTwo(line, " ")[1];
                                // The directory check goes through the SMB session, not the local
                                // file system.
                                boolean isDirectory = smbObject.isDirectory(value);
                                if (isDirectory) {
                                    int size = 0;
                                    // The array is sized to the full listing, so names that are
                                    // not added leave null slots, which the recursive call skips.
                                    LinkedHashMap<String, Boolean> fileList = smbObject.listFiles(value);
                                    String[] filePaths = new String[fileList.size()];
                                    for (Map.Entry<String, Boolean> fileEntry : fileList.entrySet()) {
                                        String fileName = fileEntry.getKey();
                                        if (!fileName.equals(".") && !fileName.equals("..") &&
                                                fileName.endsWith(".ini") || fileName.endsWith(".cnf")) {
                                            // Names are joined to the directory with a backslash,
                                            // so C:\conf.d and my.ini give C:\conf.d\my.ini.
                                            filePaths[size++] = value + "\\" + fileName;
                                        }
                                    }
                                    loadPropertiesFromRemoteFiles(smbObject, properties, filePaths);
                                }
                            }
                            else if (line.startsWith("!include") && (line.endsWith(".ini") || line.endsWith(".cnf"))) {
                                String value = splitIntoTwo(line, " ")[1];
                                // The include is followed only when the session reports a regular
                                // file at that path.
                                boolean isFile = smbObject.isFile(value);
                                if (isFile) {
                                    loadPropertiesFromRemoteFiles(smbObject, properties, value);
                                }
                            }
                            else if (!line.startsWith("#")) {
                                // "port = 3306" gives port/3306, and a bare flag such as
                                // skip-name-resolve is stored with an empty value.
                                String[] keyValue = splitIntoTwo(line, "=");
                                if (keyValue.length > 1) {
                                    properties.setProperty(keyValue[0].trim(), keyValue[1].trim());
                                }
                                else if (!Strings.isNullOrEmpty(keyValue[0])) {
                                    properties.setProperty(keyValue[0].trim(), "");
                                }
                            }
                        }
                        smbObject.close();
                    }
                }
                catch (Exception e) {
                    // The failure is logged and printed, and the loop goes on to the next path.
                    LOGGER.log(Level.FINER, "Exception {0} while processing one of windows conf path", e.getMessage());
                    e.printStackTrace();
                }
                finally {
                    try {
                        // The reader is closed for each path even when reading failed.
                        if (reader != null) {
                            reader.close();
                        }
                    }
                    catch (IOException e1) {
                        LOGGER.log(Level.FINER, "Exception while closing BufferedReader");
                    }
                }
            }
        }
    }
}
