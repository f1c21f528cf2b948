/*
 * Groups admin-only database health commands for file audit under one stem command. Each
 * registered leaf forwards straight to an AuditTroubleshootTools check with fixed boolean
 * arguments and reads no tokens. A private helper takes a "create-table-syntax" subcommand and an
 * optional table name and hands them to SupportTroubleshooting.
 */
package com.calvodex.dsp.fileaudit.utils.commandline;

import com.calvodex.dsp.framework.utils.commandline.Command;
import com.calvodex.dsp.framework.utils.commandline.LeafCommand;
import com.calvodex.dsp.framework.utils.commandline.RoleType;
import com.calvodex.dsp.framework.utils.commandline.StemCommand;
import com.calvodex.dsp.framework.utils.commandline.tools.SupportTroubleshooting;

import java.io.IOException;

public class AuditDataBaseCmd extends StemCommand {

    /**
     * The child fields are initialized before this body runs, so both are non-null when added.
     * Registration errors are only printed.
     */
    public AuditDataBaseCmd(String cmdId,String cmdName,  String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
        try {
            addChildCmd(all_data_table_health, new RoleType[]{RoleType.ADMIN});
            addChildCmd(main_data_table_health, new RoleType[]{RoleType.ADMIN});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ids are the parent id followed by "3" or "4".
     */
    public final Command all_data_table_health = new LeafCommand(getCmdId()+"3", "all-data-table-health", "Getting all data tables health") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            AuditTroubleshootTools.getDataTablesHealth(true, false);
        }
    };
    public final Command main_data_table_health = new LeafCommand(getCmdId()+"4", "main-data-table-check", "Getting Main data tables health check") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            AuditTroubleshootTools.getMainDataTableCount(true, false);
        }
    };
    
    /**
     * Reads the subcommand from cmdStr[2] regardless of processIndex. An array shorter than three
     * throws before the try. The table name defaults to "DspFileAuditReport" and is replaced only
     * when exactly four tokens are given. Any other subcommand does nothing and still returns
     * true. An exception inside the try prints a stack trace and returns false.
     */
    private boolean checkInputAndProcess(String[] cmdStr, int processIndex) throws IOException {
        boolean isValid = true;
        int len = cmdStr.length;
        String subCommand = cmdStr[2];
        try {
             if (subCommand.equalsIgnoreCase("create-table-syntax")) {
                String tableName = "DspFileAuditReport";
                if (len == 4) {
                    tableName = cmdStr[3];
                }
                SupportTroubleshooting.getCreateTableSyntax(tableName);
            } 
        } catch (Exception ex) {
            ex.printStackTrace();
            isValid = false;
        }
        return isValid;
    }
}
