/*
 * Groups five admin-only troubleshooting commands under one stem. Each leaf ignores its arguments
 * and runs SupportTroubleshooting routines in a fixed order. Several leaves build paths from the
 * server.home system property joined with File.separator. If that property is unset, string
 * concatenation makes each path start with "null". Leaf ids add the digits 1, 3, 4, 6 and 7 to
 * this group's id.
 */
package com.calvodex.dsp.framework.utils.commandline;

import com.calvodex.dsp.framework.utils.commandline.tools.SupportTroubleshooting;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TroubleshootCmd extends StemCommand {

    private static final Logger LOGGER = Logger.getLogger(TroubleshootCmd.class.getName());
    public final Command getting_basic_info = new LeafCommand(getCmdId() + "1", "get-basic-info", "Getting Basic information about installation") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            // Runs six routines in order, from machine details through to per-domain object
            // counts.
            SupportTroubleshooting.getInstalledMachineDetails();
            SupportTroubleshooting.printSystemProperties();
            SupportTroubleshooting.gettingDBConfigSettngs();
            SupportTroubleshooting.allBasicConfiguration();
            SupportTroubleshooting.getTableColumnDetails();
            SupportTroubleshooting.getObjectCountPerDomain();
        }
    };
    public final Command disk_space_check = new LeafCommand(getCmdId() + "3", "disk-space-check", "Getting Basic information about installation") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            // Calls getDBSize, then checkFilesCountAndSize on the server logs folder,
            // printAllFileFolderSize on Tmp and on dataengine-xnode data/main, and finally
            // checkFilesCountAndSize on the dataengine-xnode logs folder.
            SupportTroubleshooting.getDBSize();
            String location = System.getProperty("server.home") + File.separator + "logs";
            // The same folder is passed as both of the first two arguments, and location is
            // reassigned for the second logs folder.
            SupportTroubleshooting.checkFilesCountAndSize(location, location, null);
            SupportTroubleshooting.printAllFileFolderSize(System.getProperty("server.home") + File.separator + "Tmp");
            SupportTroubleshooting.printAllFileFolderSize(System.getProperty("server.home") + File.separator + "apps" + File.separator + "dataengine-xnode" + File.separator + "data" + File.separator + "main");
            location = System.getProperty("server.home") + File.separator + "apps" + File.separator + "dataengine-xnode" + File.separator + "logs";
            SupportTroubleshooting.checkFilesCountAndSize(location, location, null);
        }
    };
    public final Command raw_folder_analysis = new LeafCommand(getCmdId() + "4", "raw-folder", "Getting Basic information about installation") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            // Runs the duplicate folder check, then the file count and size check on the server
            // Tmp folder.
            SupportTroubleshooting.duplicateFolderCheck();
            String location = System.getProperty("server.home") + File.separator + "Tmp";
            SupportTroubleshooting.checkFilesCountAndSize(location, location, null);
        }
    };

    public final Command feature_status = new LeafCommand(getCmdId() + "6", "feature-status-check", "Getting Basic information about installation") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            SupportTroubleshooting.getFeatureStatus();
        }
    };

    public final Command  scheduler_status = new LeafCommand(getCmdId() + "7", "scheduler-status", "Getting Basic information about installation") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            SupportTroubleshooting.getSchedulersAndItsStatus();
        }
    };

    public TroubleshootCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
        // Children are registered in field order, which is the order help lists them. A failure is
        // logged at SEVERE and leaves the later children unregistered.
        try {
            addChildCmd(getting_basic_info, new RoleType[]{RoleType.ADMIN});
            addChildCmd(disk_space_check, new RoleType[]{RoleType.ADMIN});
            addChildCmd(raw_folder_analysis, new RoleType[]{RoleType.ADMIN});
            addChildCmd(feature_status, new RoleType[]{RoleType.ADMIN});
            addChildCmd(scheduler_status, new RoleType[]{RoleType.ADMIN});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while initializing Troubleshoot command -", ex);
        }
    }
}
