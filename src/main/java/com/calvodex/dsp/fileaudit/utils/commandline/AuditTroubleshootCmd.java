/*
 * Troubleshooting stem command for file audit that gathers diagnostics about event folders,
 * processed files, table schemas and table row counts. The constructor attaches five admin-only
 * leaf commands held as public fields. Each leaf runs a fixed sequence of SupportTroubleshooting
 * and AuditTroubleshootTools checks. The meta-table-count leaf alone reads extra tokens, parsing
 * an optional table name and date range in checkInputAndProcess before requesting a count.
 */
package com.calvodex.dsp.fileaudit.utils.commandline;

import com.calvodex.dsp.framework.utils.commandline.Command;
import com.calvodex.dsp.framework.utils.commandline.LeafCommand;
import com.calvodex.dsp.framework.utils.commandline.RoleType;
import com.calvodex.dsp.framework.utils.commandline.StemCommand;
import com.calvodex.dsp.framework.utils.commandline.TroubleshootCmd;
import com.calvodex.dsp.framework.utils.commandline.tools.SupportTroubleshooting;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditTroubleshootCmd extends StemCommand {

    private static final Logger LOGGER = Logger.getLogger(TroubleshootCmd.class.getName());

    /**
     * The child fields are initialized after super(...) and before this body, so addChildCmd
     * receives built objects. Failures are logged at SEVERE instead of being thrown.
     */
    public AuditTroubleshootCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
        try {
            addChildCmd(no_data_available, new RoleType[]{RoleType.ADMIN});
            addChildCmd(raw_folder_analysis, new RoleType[]{RoleType.ADMIN});
            addChildCmd(processed_folder_analysis, new RoleType[]{RoleType.ADMIN});
            addChildCmd(meta_table_count, new RoleType[]{RoleType.ADMIN});
            addChildCmd(table_schema, new RoleType[]{RoleType.ADMIN});

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while initializing Troubleshoot command -", ex);
        }
    }
     /**
      * Checks duplicate folders, then processed files, then file count and size in the event temp
      * path, with null for the last argument.
      */
     public final Command no_data_available = new LeafCommand(getCmdId()+"2", "no-data-available", "Getting Basic information about installation") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            SupportTroubleshooting.duplicateFolderCheck();
            AuditTroubleshootTools.checkProcessedFiles();
            SupportTroubleshooting.checkFilesCountAndSize("FileAudit - (Event temp count)", AuditTroubleshootTools.EVENT_TEMP_PATH, null);

        }
    };
    /**
     * Like no_data_available, this check also reports database size first and runs the
     * processed-file check before the duplicate-folder check.
     */
    public final Command disk_space_check = new LeafCommand(getCmdId()+"3", "disk-space-check", "Getting Basic information about installation") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            SupportTroubleshooting.getDBSize();
            AuditTroubleshootTools.checkProcessedFiles();
            SupportTroubleshooting.duplicateFolderCheck();
            SupportTroubleshooting.checkFilesCountAndSize("FileAudit - (Event temp count)", AuditTroubleshootTools.EVENT_TEMP_PATH, null);
        }
    };
    public final Command raw_folder_analysis = new LeafCommand(getCmdId()+"4", "raw-folder", "Getting Basic information about installation") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            SupportTroubleshooting.checkFilesCountAndSize("FileAudit - (Event temp count)", AuditTroubleshootTools.EVENT_TEMP_PATH, null);
            SupportTroubleshooting.duplicateFolderCheck();
        }
    };

    /**
     * Combines the duplicate-folder and processed-file checks with a data table schema check.
     */
    public final Command processed_folder_analysis = new LeafCommand(getCmdId()+"5", "processed-folder-analysis", "Getting Basic information about installation") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            SupportTroubleshooting.duplicateFolderCheck();
            AuditTroubleshootTools.checkProcessedFiles();
            AuditTroubleshootTools.checkDataTableSchema();
        }
    };
    /**
     * The boolean result of the helper is discarded, so a parse failure shows only as a printed
     * stack trace.
     */
    public final Command meta_table_count = new LeafCommand(getCmdId()+"8", "meta-table-count", "Getting Basic information about installation") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            AuditTroubleshootCmd.this.checkInputAndProcess(cmdStr, processIndex);
        }
    };
    public final Command table_schema = new LeafCommand(getCmdId()+"9", "table-schema", "Getting Basic information about installation") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            AuditTroubleshootTools.checkDataTableSchema();
        }
    };

    /**
     * The subcommand is taken from cmdStr[2], not from processIndex, and must match
     * "meta-table-count" ignoring case, or nothing runs and true is returned. Arguments are chosen
     * by array length: six gives a table name and start and end dates, four gives only a table
     * name, and any other length keeps the defaults.
     */
    private boolean checkInputAndProcess(String[] cmdStr, int processIndex) throws IOException {
        boolean isValid = true;
        int len = cmdStr.length;
        String pattern = "yyyy-MM-dd";
        // Dates must match yyyy-MM-dd and parse to midnight in the JVM's default time zone. For
        // example, "tbl <start> <end>" at indexes 3 to 5 yields epoch milliseconds for both
        // bounds.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        String subCommand = cmdStr[2];
        try {
            if (subCommand.equalsIgnoreCase("meta-table-count")) {
                String tableName = "FapAuditReport";
                Long startTime, endTime;
                endTime = System.currentTimeMillis();
                // By default the window ends now and starts 2592000 milliseconds earlier, because
                // currentTimeMillis returns milliseconds.
                startTime = endTime - 2592000L;
                if (len == 6) {
                    tableName = cmdStr[3];
                    // If either date fails to parse, the ParseException is caught below,
                    // getTableCount is skipped and false is returned.
                    startTime = sdf.parse(cmdStr[4]).getTime();
                    endTime = sdf.parse(cmdStr[5]).getTime();
                } else if (len == 4) {
                    tableName = cmdStr[3];
                }
                AuditTroubleshootTools.getTableCount(tableName, startTime, endTime);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            isValid = false;
        }
        return isValid;
    }
}
