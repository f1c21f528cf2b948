package com.adventnet.sa.server.util;

import com.calvodex.ads.fw.common.security.ProcessBuilderWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This Class Offers the Administrator process and Install as Service Utilities
 *
 */
public class WrapperUtil {
    public static final String SERVICE_NAME = "EventLog Analyzer";
    public static boolean isServiceInstalled = false;
    public static boolean isAdminProcess = false;
    /**
     * While this is 0, isInstalledAsService runs the status command. Query, install and uninstall
     * set it to 1, after which only the cached flag is returned.
     */
    private static int setInstallStatus = 0;
    /**
     * The admin checks run their command only while this is 0.
     */
    private static int setAdminStatus = 0;
    private static final Logger LOGGER = Logger.getLogger("WrapperUtil");
    private static String slsType = null;
    private static ArrayList<String> installCommand = new ArrayList<String>();
    private static ArrayList<String> uninstallCommand = new ArrayList<String>();
    private static ArrayList<String> serviceStatus = new ArrayList<String>();

    static {
        try {
            slsType = System.getProperty("os.name");
            if (!checkIswindows()) {
                // In every list the program comes first and its arguments follow, because
                // executeCommand splits at index 0. The script and the wrapper paths are relative
                // to the working directory.
                installCommand.add("./configureAsService.sh");
                installCommand.add("-i");
                uninstallCommand.add("./configureAsService.sh");
                uninstallCommand.add("-e");
                serviceStatus.add("./configureAsService.sh");
                serviceStatus.add("-q");
                checkRootProcess();
            } else {
                installCommand.add("wrapper.exe");
                installCommand.add("-i");
                installCommand.add("..\\server\\conf\\wrapper.conf");
                uninstallCommand.add("wrapper.exe");
                uninstallCommand.add("-r");
                uninstallCommand.add("..\\server\\conf\\wrapper.conf");
                serviceStatus.add("wrapper.exe");
                serviceStatus.add("-q");
                serviceStatus.add("..\\server\\conf\\wrapper.conf");
                checkAdminProcess();
            }
            LOGGER.log(Level.INFO, "Server OS : " + slsType);
            LOGGER.log(Level.INFO, "IsAdministrator : " + isAdminProcess);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage());
        }
    }

    /**
     * This method returns the System OS Info <br>
     *
     * @return true or false is windows or not
     */
    public static boolean checkIswindows() {
        // A missing os.name counts as non-Windows, and the match ignores case.
        return ((slsType != null) && slsType.toUpperCase().contains("WINDOWS"));
    }

    /**
     * get the IsAdministrator Status <br>
     *
     * @return true or false of exception
     */
    public static boolean getAdminStatus() {
        return isAdminProcess;
    }

    /**
     * check the IsAdministrator Status <br>
     *
     * @return true or false of exception
     */
    public static boolean checkRootProcess() {
        try {
            if (setAdminStatus == 0) {
                // The flag is reset first, so a failed check or a non-root user leaves it false.
                isAdminProcess = false;
                List<String> arguments = new ArrayList<String>();
                arguments.add("-u");
                // id -u prints the numeric user id, and 0 means root.
                Process p = ProcessBuilderWrapper.executeCommand("id", arguments);
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                for (String line = reader.readLine();line != null;line = reader.readLine()) {
                    if ("0".equals(line.trim())) {
                        isAdminProcess = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAdminProcess;
    }

    /**
     * check the IsAdministrator Status <br>
     *
     * @return true or false of exception
     */
    public static boolean checkAdminProcess() {
        try {
            if (setAdminStatus == 0) {
                List<String> command = new ArrayList<String>();
                command.add("query");
                // reg query exits with 0 only when this key can be read, which is taken here as
                // administrator rights.
                command.add("\"HKU\\S-1-5-19\"");
                Process p = ProcessBuilderWrapper.executeCommand("reg", command);
                // exitValue throws while the process is still running, so it must wait first.
                p.waitFor();
                int exitValue = p.exitValue();
                isAdminProcess = (0 == exitValue);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAdminProcess;
    }

    /**
     * Query the result whether product is Installed as Service or not.<br>
     * This method will query the service with the wrapper or service script bundled in product Install. <br>
     *
     * @return true or false of exception
     */
    public static boolean isInstalledAsService() {
        try {
            if (setInstallStatus == 0) {
                // This is true only if stdout has a line with the product name and "Service is
                // installed" and stderr has no such line with "Unable".
                if (executeCommand(serviceStatus, "Service is installed", "Unable")) {
                    isServiceInstalled = true;
                }
                // This is cached even when false, so later calls keep the result unless install or
                // uninstall change the flag.
                setInstallStatus = 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isServiceInstalled;
    }

    /**
     * Installs product as Service.<br>
     * This method will install the service with the wrapper bundled in product Install. <br>
     *
     * @return true or false of exception
     */
    public static boolean installAsService() {
        try {
            installService(installCommand);
            setInstallStatus = 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isServiceInstalled;
    }
    
    /**
     * Install the service with the given command.<br>
     *
     * @throws Exception
     */
    private static void installService(ArrayList<String> cmd)
            throws Exception {
        if (executeCommand(cmd, "service installed", "Unable to install")) {
            isServiceInstalled = true;
        }
    }

    /**
     * Removes product as Service.<br>
     * This method will remove the service with the wrapper bundled in
     * product Install. <br>
     *
     * @return true or false of exception
     */
    public static boolean uninstallAsService() {
        try {
            if (executeCommand(uninstallCommand, "service removed", "is not installed")) {
                // The method returns true whenever the flag is false, even when the output matched
                // neither text.
                isServiceInstalled = false;
            }
            setInstallStatus = 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (!isServiceInstalled);
    }

    /**
     * Installs product as Service.<br>
     * This method will install the service with the wrapper bundled in product
     * Install. <br>
     * On Windows the service runs under the specified account and password
     *
     * @param userName User Name
     * @param password Password
     * @return true or false of exception
     */
    public static boolean installAsService(String userName, String password) {
        try {
            if(checkIswindows()){
                // A copy is made so the shared installCommand is not extended. The credentials
                // follow the conf path.
                ArrayList<String> installCommandWithCredentials = new ArrayList<String>(installCommand);
                installCommandWithCredentials.add("wrapper.ntservice.account=" + userName);
                installCommandWithCredentials.add("wrapper.ntservice.password=" + password);
                installCommandWithCredentials.add("wrapper.ntservice.interactive=FALSE");
                installService(installCommandWithCredentials);
            } else{
                installService(installCommand);
            }
            setInstallStatus = 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isServiceInstalled;
    }

    /**
     * To execute the command
     *
     * @param command Command
     * @param successTxt Success text
     * @param errTxt Error text
     * @return true or false of exception
     * @throws Exception
     */
    private static boolean executeCommand(ArrayList<String> command, String successTxt, String errTxt)
            throws Exception {
        LOGGER.info("Server Installed in OS : " + slsType);
        // command must hold at least the program name, and an empty list throws here.
        List<String> arguments = new ArrayList<String>(command.subList(1, command.size()));
        Process process = ProcessBuilderWrapper.executeCommand(command.get(0), arguments);
        process.waitFor();
        process.getOutputStream().close();
        // The error stream is checked first. A matching error line returns false without reading
        // stdout.
        if (!CheckForErrorStream(process.getErrorStream(), errTxt)) {
            return false;
        }
        BufferedReader tst = new BufferedReader(new InputStreamReader(process.getInputStream()));
        return checkResultData(tst, successTxt);
    }

    /**
     * Check does Error Stream has Valid Error data
     *
     * @param errorStream Error Stream data
     * @param errorTxt Error Text
     * @return true or false of exception
     * @throws IOException, InterruptedException
     */
    private static boolean CheckForErrorStream(InputStream errorStream, String errorTxt)
            throws IOException, InterruptedException {
        int Count = 0;
        BufferedReader tst = new BufferedReader(new InputStreamReader(errorStream));
        // This polls for at most six 100 ms sleeps, about 600 ms. If nothing is ready by then, it
        // counts as no error.
        while (!tst.ready()) {
            Count++;
            Thread.sleep(100);
            if (Count > 5) {
                break;
            }
        }
        if (tst.ready()) {
            return !checkResultData(tst, errorTxt);
        }
        return true;
    }

    /**
     * check does the txt in the result of execution
     *
     * @param reader Buffered Reader data
     * @param condnTxt Condition Text
     * @return true or false of exception
     * @throws IOException exception
     */
    private static boolean checkResultData(BufferedReader reader, String condnTxt)
            throws IOException {
        String line;
        for (line = reader.readLine();line != null;line = reader.readLine()) {
            LOGGER.log(Level.INFO, line);
            // The product name and the condition text must be on the same line. The first such
            // line ends the read.
            if (line.contains("EventLog Analyzer") && line.contains(condnTxt)) {
                return true;
            }
        }
        return false;
    }
}
