/*
 * Defines the per-device flow of MySQL discovery and leaves the platform-specific steps to Windows
 * and Linux subclasses, which getDiscoveryExecutor chooses. execute first deletes what was stored
 * for the device earlier, then asks the subclass for the command lines of running servers. For
 * each command line it merges option-file settings with command-line options, and the command-line
 * options win. A configuration with a non-empty datadir goes to the success callback together with
 * the input, and the process callback is held for callers through its getter.
 */
package com.calvodex.ela.server.application.mysqlserver.discovery.executors;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.application.mysqlserver.config.MySQLConfigHandler;
import com.calvodex.ela.server.application.mysqlserver.constants.MySQLServerConstants;
import com.calvodex.ela.server.application.mysqlserver.data.MySQLDiscoveryInput;
import com.calvodex.ela.server.application.mysqlserver.data.MySQLProperties;
import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.callback.CommonCallBack;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.elasticsearch.common.Strings;
import org.json.JSONException;

public abstract class MySQLCommonDiscoveryExecutor {
    private static final Logger    LOGGER = Logger.getLogger(MySQLCommonDiscoveryExecutor.class.getName());
    protected final MySQLDiscoveryInput  input;
    private final CommonCallBack       successCallBack;
    private final CommonCallBack       processCallBack;

    /**
     * Returns null for any device type other than WINDOWS or LINUX.
     */
    public static MySQLCommonDiscoveryExecutor getDiscoveryExecutor(MySQLDiscoveryInput input, CommonCallBack successCallBack, CommonCallBack processCallBack) {
        MySQLCommonDiscoveryExecutor executor = null;
        switch (input.getDeviceType()) {
            case WINDOWS:
                executor = new MySQLWindowsDiscoveryExecutor(input, successCallBack, processCallBack);
                break;
            case LINUX:
                executor = new MySQLLinuxDiscoveryExecutor(input, successCallBack, processCallBack);
                break;
        }
        return executor;
    }

    MySQLCommonDiscoveryExecutor(MySQLDiscoveryInput input, CommonCallBack successCallBack, CommonCallBack processCallBack) {
        this.input = input;
        this.successCallBack = successCallBack;
        this.processCallBack = processCallBack;
    }

    public final void execute() throws IOException, JSONException, BaseStatusCode {

        LOGGER.log(Level.FINE, "MySQLDiscovery Discovery initiated for : {0} at {1}", new Object[]{input.getDeviceName(), System.currentTimeMillis()});

        // Earlier results for this device are deleted before scanning, so a device with no running
        // server ends with nothing stored.
        MySQLConfigHandler.deleteDiscoveredMySQLInstance(input.getDeviceName(), input.getDeviceType());

        Set<String> mysqlCommandLines = getMySQLCommandLines(input);

        // Without any command lines the run ends without invoking the success callback.
        if (mysqlCommandLines.isEmpty()) {
            LOGGER.log(Level.INFO,"No running MySQL instances found in device: {0}",input.getDeviceName());
            return;
        }
        for (String mysqlCommandLine : mysqlCommandLines) {
            Map<String, String> commandLineArguments = this.getCommandLineArguments(mysqlCommandLine);
            this.loadBaseDir(mysqlCommandLine, commandLineArguments);
            Properties properties = new Properties();
            // When no-defaults is on the command line, no option file is read and only the
            // command-line options form the configuration.
            boolean areNoDefaults = commandLineArguments.containsKey("no-defaults");
            if (!areNoDefaults) {
                // An extras file takes precedence over a defaults file. With an extras file, the
                // standard option files are read and the extras file is applied on top, with
                // group-based loading off. A defaults file alone is loaded with group-based
                // loading on, and with neither only the standard files are read.
                String extrasFile = this.getExtrasFilePath(commandLineArguments);
                String defaultsFile = this.getDefaultsFilePath(commandLineArguments);
                if (!Strings.isNullOrEmpty((extrasFile))) {     //load defaults file and then extrasFile(overrides with extrasFiles info).
                    LOGGER.log(Level.FINE,"Loading options from default option files and this extra file {0}", extrasFile);
                    extrasFile = extrasFile.trim();
                    loadPropertiesFromDefConfFiles(input, properties, extrasFile, false);
                } else if (!Strings.isNullOrEmpty(defaultsFile)) {
                    LOGGER.log(Level.FINE, "Loading options from defaults file {0}", defaultsFile);
                    defaultsFile = defaultsFile.trim();
                    loadPropertiesFromDefConfFiles(input, properties, defaultsFile, true);
                } else {
                    LOGGER.log(Level.FINE, "Loading options from default option files");
                    this.loadPropertiesFromDefConfFiles(input, properties, null, false);
                }
            }
            commandLineArguments.forEach(properties::put); //options present in the command line will override the other cnf files.  Hence it is put after

            // Command-line options alone can make the properties non-empty, so a datadir given
            // only on the command line still qualifies. COMMAND_LINE is added after this check, so
            // it cannot pass the non-empty test on its own.
            if (!properties.isEmpty() && !Strings.isNullOrEmpty(properties.getProperty("datadir"))) { //datadir should not be null
                properties.put("COMMAND_LINE", mysqlCommandLine);
                CallBackArguments arguments = new CallBackArguments();
                arguments.put("DISCOVERY_INPUT", input);
                // Each qualifying command line triggers its own callback, so a device running two
                // servers yields two configurations.
                arguments.put("CONFIGURATIONS", new MySQLProperties(input.getDeviceName(), input.getDeviceType(), properties));
                this.successCallBack.callBack(arguments);
            } else {
                LOGGER.log(Level.INFO,"No server configuration can be discovered for commandline {0} of device {1}",new String[]{mysqlCommandLine,input.getDeviceName()});
            }
        }
        LOGGER.log(Level.FINE, "MySQLDiscovery Discovery completed for : {0} at {1}", new Object[]{input.getDeviceName(), System.currentTimeMillis()});
    }


    public abstract Set<String> getMySQLCommandLines(MySQLDiscoveryInput input);

    public abstract void loadBaseDir(String mysqlCommandLine, Map<String, String> commandLineArguments);

    public abstract String getExtrasFilePath(Map<String, String> commandLineArguments);

    public abstract String getDefaultsFilePath(Map<String, String> commandLineArguments);

    /**
     * Collects every key/value pair matched by COMMANDLINE_ARGUMENT_PATTERN, in order. Keys are
     * trimmed and blank ones skipped, while values are trimmed or kept as null. A repeated key
     * keeps its first position but takes the last value. An exception stops parsing, and the pairs
     * collected so far are returned.
     */
    private Map<String, String> getCommandLineArguments(String mysqlCommandLine) {
        Map<String, String> commandLineArguments = new LinkedHashMap<>();
        if (!Strings.isNullOrEmpty(mysqlCommandLine)) {
            try {
                Matcher argumentMatcher = MySQLServerConstants.COMMANDLINE_ARGUMENT_PATTERN.matcher(mysqlCommandLine);
                while (argumentMatcher.find()) {
                    String key = argumentMatcher.group(1);
                    String value = argumentMatcher.group(2);

                    if (key != null) {
                        key = key.trim();
                        if (!key.isEmpty()) {
                            commandLineArguments.put(key, ((value == null) ? null : value.trim()));
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINER, "Exception while getting command line arguments from commandline:{0}", mysqlCommandLine);
            }
        }
        return commandLineArguments;
    }


    public abstract void loadPropertiesFromDefConfFiles(MySQLDiscoveryInput input, Properties properties, String extraFile, boolean groupBasedConf) throws IOException, JSONException, BaseStatusCode;

    /**
     * Returns null when no input was supplied.
     */
    public String getDeviceName() {
        return input != null ? input.getDeviceName() : null;
    }

    public CommonCallBack getProcessCallBack() {
        return this.processCallBack;
    }

    CommonCallBack getSuccessCallBack() {
        return this.successCallBack;
    }

    public MySQLDiscoveryInput getDiscoveryInput() {
        return this.input;
    }

    /**
     * Splits on splitChar as a regular expression and appends every piece past the second onto the
     * second, dropping the separators between them. Example: "a=b=c" with "=" gives ["a","b","c"],
     * then index 1 becomes "bc"; the array keeps length 3, so index 2 still holds "c". Null input
     * returns null, and an empty separator or a string with no match returns a single element.
     */
    static String[] splitIntoTwo(String string, String splitChar) {
        String[] splits;
        if (string == null) {
            return null;
        } else if (splitChar == null || splitChar.isEmpty()) {
            splits = new String[1];
            splits[0] = string;
        } else {
            splits = string.split(splitChar);
            if (splits.length > 2) {
                for (int i = 2; i < splits.length; i++) {
                    splits[1] += splits[i];
                }
            }
        }
        return splits;
    }
}
