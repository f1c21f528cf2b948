/*
 * Groups four admin-only diagnostic commands under one stem. Each leaf ignores its arguments and
 * makes one SupportTroubleshooting call. The leaves are anonymous LeafCommand subclasses held in
 * fields, so they exist before the constructor body registers them. Their ids add the digits 3 to
 * 6 to this group's id. These ids must not clash with any other id in the tree, because
 * RoleManager stores grants by id only.
 */
package com.calvodex.dsp.framework.utils.commandline;

import com.calvodex.dsp.framework.utils.commandline.tools.SupportTroubleshooting;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ServicePackCmd extends StemCommand {

    private static final Logger LOGGER = Logger.getLogger(ServicePackCmd.class.getName());
    public final Command index_corruption = new LeafCommand(getCmdId() + "3", "index-corruption", "Getting PostgreSQL Table level corruption") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            SupportTroubleshooting.corruptionCheck();
        }
    };
    public final Command meta_table_check = new LeafCommand(getCmdId() + "4", "table-basic-check", "Getting PostgreSQL Table level corruption") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            SupportTroubleshooting.getTableColumnDetails();
        }
    };
    public final Command duplicate_folder_check = new LeafCommand(getCmdId() + "5", "duplicate-folder-check", "Getting PostgreSQL Table level corruption") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            SupportTroubleshooting.duplicateFolderCheck();
        }
    };
    public final Command unwanted_file_check = new LeafCommand(getCmdId() + "6", "unwanted-file-check", "Getting PostgreSQL Table level corruption") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            SupportTroubleshooting.checkUnwantedFilesAvailable();
        }
    };

    public ServicePackCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
        // If a registration throws, the error is logged at SEVERE, and the children after it stay
        // unregistered, so they are neither matched nor listed.
        try {
            addChildCmd(index_corruption, new RoleType[]{RoleType.ADMIN});
            addChildCmd(meta_table_check, new RoleType[]{RoleType.ADMIN});
            addChildCmd(duplicate_folder_check, new RoleType[]{RoleType.ADMIN});
            addChildCmd(unwanted_file_check, new RoleType[]{RoleType.ADMIN});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while initializing ServicePack command -", ex);
        }
    }
}
