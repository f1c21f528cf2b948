/*
 * Checks that a command string names an existing script inside the alertScripts folder under the
 * working directory. A static initializer resolves that folder once. checkIsValidCommand compares
 * each candidate's canonical path against it and returns a status and message key, and
 * isValidScript turns a failed check into an exception.
 */
package com.calvodex.dsp.framework.utils;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class is used to perform checks after getting paramters from Response Tab.
 */
public class DspResponseSecurityUtil {

    /**
     * Null when the folder could not be resolved, which makes checkIsValidCommand throw.
     */
    public static String alertScriptPath = null;
    private static final Logger LOGGER = Logger.getLogger(DspResponseSecurityUtil.class.getName());

    static {
        try {
            String binDir = System.getProperty("user.dir");
            if (binDir == null) {
                throw new Exception("Error while getting bin product location");
            }
            alertScriptPath = binDir + File.separator + "alertScripts" + File.separator;
            File file = new File(alertScriptPath);
            // Lowercasing both this path and the candidate's path makes the prefix check ignore
            // case.
            alertScriptPath = file.getCanonicalPath().toLowerCase();
        } catch (Exception e) {
            alertScriptPath = null;
            LOGGER.log(Level.SEVERE, "Error while assigning the alert script path", e);
        }

    }

    /**
     * This function checks that the command has no special characters and points to an
     * existing file inside the alert script directory.
     *
     * @param command
     * @return JSONObject with "status" 1 if the command is valid, otherwise 0, and a "MESSAGE" key.
     */
    public static JSONObject checkIsValidCommand(String command) throws Exception {
        JSONObject result = new JSONObject();
        if(alertScriptPath == null) {
            throw new Exception("Error : alert script path is NULL");
        }
        // Allows ASCII letters and digits, colon, dot, characters outside Basic Latin,
        // parentheses, space, backslash, double quote, hyphen and underscore, so a ; or & fails.
        String testString = "^[A-Za-z0-9:.\\P{InBasicLatin}\\(\\)\\ \\\\\\\"\\-\\_]*$";
        if (command != null) {
            command = command.trim();
        }
        File file = new File(command == null ? "" : command);
        // Checks run in order and the first failure sets the message: characters, then "..", then
        // existence, then containment.
        if (command != null && !command.equals("")) {
            if (!command.matches(testString)) {
                result.put("status", 0);
                result.put("MESSAGE", "dsp.alert.multiple_command_not_allowed");
            } else if (command.contains("..")) {
                result.put("status", 0);
                result.put("MESSAGE", "dsp.alert.dot_dot_not_allowed");
            } else if (!file.exists()) {
                result.put("status", 0);
                result.put("MESSAGE", "fap.alerts.alert_Script.file_name_doesnt_exist");
            } else if (!file.getCanonicalPath().toLowerCase().startsWith(alertScriptPath)) {
                result.put("status", 0);
                result.put("MESSAGE", "dsp.alert.invalid_file_path");
            } else {
                result.put("status", 1);
                result.put("MESSAGE", "dsp.alert.valid_command");
            }

        } else {
            result.put("status", 0);
            result.put("MESSAGE", "dsp.alert.empty_command");

        }
        return result;
    }

    public static boolean isValidScript(String batCommand) throws Exception {
        boolean status = false;
        JSONObject result = new JSONObject();
        if (batCommand != null) {

            result = checkIsValidCommand(batCommand);
            // The status is stored as Integer 1, so equals(1) holds only for a valid command; a
            // null command skips the check and returns false.
            if (!result.get("status").equals(1)) {
                throw new Exception("Command is invalid : " + result.get("MESSAGE"));
            } else {
                status = true;
            }
        }
        return status;
    }
    
    public static String getAlertScriptPath() {
    	return alertScriptPath;
    }

}
