/*
 * A stem command grouping database troubleshooting tools, all of them restricted to the ADMIN
 * role: a delete stem and four leaves that call SupportTroubleshooting. Child ids append the
 * suffixes 1, 2, 5, 6 and 8 to this command's id. Children are registered in order, so an
 * exception stops the registration of every child after the one that failed, and it is only
 * printed.
 */
package com.calvodex.dsp.framework.utils.commandline;

import com.calvodex.dsp.framework.utils.commandline.tools.SupportTroubleshooting;

import java.io.IOException;

public class DatabaseCmd extends StemCommand {

    public final DeleteCmd delete = new DeleteCmd(getCmdId() + "1", "delete", "Delete Data - Take backup or snapshot of db to avoid data loss");
    public final Command getting_basic_info = new LeafCommand(getCmdId() + "2", "get-basic-info", "Getting Basic information about installation") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            SupportTroubleshooting.gettingDBConfigSettngs();
            SupportTroubleshooting.getTableColumnDetails();
        }
    };
    public final Command index_corruption = new LeafCommand(getCmdId() + "5", "index-corruption", "Getting PostgreSQL Table level corruption") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            SupportTroubleshooting.corruptionCheck();
        }
    };
    /**
     * Uses the qualified outer-instance syntax to reach the enclosing command's private helper
     * from this anonymous leaf.
     */
    public final Command create_table_syntax = new LeafCommand(getCmdId() + "6", "create-table-syntax", "Getting PostgreSQL Table level corruption") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            DatabaseCmd.this.checkInputAndProcess(cmdStr, processIndex);
        }
    };

    public final Command top_space_occupied_table = new LeafCommand(getCmdId() + "8", "top-10-tables", "Getting Top 10 space occupied tables") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            SupportTroubleshooting.getTop10SpaceOccupiedTables();
        }
    };

    public DatabaseCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
        try {
            addChildCmd(delete, new RoleType[] {RoleType.ADMIN});
            addChildCmd(getting_basic_info, new RoleType[] {RoleType.ADMIN});
            addChildCmd(index_corruption, new RoleType[] {RoleType.ADMIN});
            addChildCmd(create_table_syntax, new RoleType[] {RoleType.ADMIN});
            addChildCmd(top_space_occupied_table, new RoleType[] {RoleType.ADMIN});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the subcommand name from the third token and ignores processIndex, then acts only when
     * it is create-table-syntax, compared without regard to case. The table name defaults to
     * DspFileAuditReport and is replaced by the fourth token only when there are exactly four
     * tokens. For example, [x, y, create-table-syntax, T] uses T, while five or more tokens keep
     * the default. Exceptions from the lookup are printed and give false.
     */
    private boolean checkInputAndProcess(String[] cmdStr, int processIndex) throws IOException {
        boolean isValid = true;
        int len = cmdStr.length;
        String subCommand = cmdStr[2];
        try{
          
           if(subCommand.equalsIgnoreCase("create-table-syntax")){
               String tableName="DspFileAuditReport";
                if(len==4){
                tableName=cmdStr[3];
                }
               SupportTroubleshooting.getCreateTableSyntax(tableName);
           }
        }catch(Exception e){
            e.printStackTrace();
            isValid=false;
        }
        return isValid;
    }
}
