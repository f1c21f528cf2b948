/*
 * Groups three admin-only tool commands under one stem. They are registered as basic info, index
 * corruption, then agent troubleshooting, and help prints them after its own entry in that order.
 * Each leaf runs SupportTroubleshooting routines in a fixed sequence.
 */
package com.calvodex.dsp.framework.utils.commandline;

import com.calvodex.dsp.framework.utils.commandline.tools.SupportTroubleshooting;
import com.calvodex.fap.common.server.rpc.FsRpcHandler;

public class ToolsCmd extends StemCommand {

    public final Command getting_basic_info = new LeafCommand(getCmdId() + "2", "get-basic-info", "Getting Basic information about installation") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            SupportTroubleshooting.printSystemProperties();
            SupportTroubleshooting.getObjectCountPerDomain();
            SupportTroubleshooting.showAllAgentDetails();
        }
    };
    public final Command troubleshot_agent = new LeafCommand(getCmdId() + "3", "troubleshoot-agent", "Getting PostgreSQL Table level corruption") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            // The agent name is the token after this leaf's own name. For example, with tokens [x,
            // troubleshoot-agent, agent1] and processIndex 1, agent1 at index 2 is used.
            // FsRpcHandler.initialize() runs before every lookup, and any exception is shown by
            // printing its message rather than passed up.
            if (cmdStr.length > processIndex+1) {
                try {
                    FsRpcHandler.initialize();
                    SupportTroubleshooting.troubleShootAgent(cmdStr[processIndex+1]);
                } catch (Exception ex) {
                    ioHandle().print(ex.getMessage());
                }
            } else {
                ioHandle().print("Give agent name for troubleshoot");
            }
        }
    };

    public final Command index_corruption = new LeafCommand(getCmdId() + "7", "index-corruption", "Getting PostgreSQL Table level corruption") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            SupportTroubleshooting.corruptionCheck();
        }
    };

    public ToolsCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
        try {
            addChildCmd(getting_basic_info, new RoleType[]{RoleType.ADMIN});
            addChildCmd(index_corruption, new RoleType[]{RoleType.ADMIN});
            addChildCmd(troubleshot_agent, new RoleType[]{RoleType.ADMIN});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
