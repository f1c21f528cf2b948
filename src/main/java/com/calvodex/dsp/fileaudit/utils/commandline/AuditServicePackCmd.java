/*
 * Service-pack stem command for file audit. It registers the same two admin-only data table health
 * checks, each forwarding to AuditTroubleshootTools with fixed boolean arguments. Child ids
 * combine the parent id with "FileAudit1" and "FileAudit2", so they stay distinct from the ids
 * used by the other stem commands shown here.
 */
package com.calvodex.dsp.fileaudit.utils.commandline;

import com.calvodex.dsp.framework.utils.commandline.Command;
import com.calvodex.dsp.framework.utils.commandline.LeafCommand;
import com.calvodex.dsp.framework.utils.commandline.RoleType;
import com.calvodex.dsp.framework.utils.commandline.ServicePackCmd;
import com.calvodex.dsp.framework.utils.commandline.StemCommand;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditServicePackCmd extends StemCommand{
    private static final Logger LOGGER = Logger.getLogger(ServicePackCmd.class.getName());

    public AuditServicePackCmd(String cmdId,String cmdName,  String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
        // Field initializers have already built both children by this point. A failure here is
        // logged at SEVERE and construction still completes.
        try {
            addChildCmd(all_data_table_health, new RoleType[]{RoleType.ADMIN});
            addChildCmd(main_data_table_health, new RoleType[]{RoleType.ADMIN});
        } catch (Exception ex) {
             LOGGER.log(Level.SEVERE, "Error while initializing Audit ServicePack command -", ex);
        }
    }
    
      /**
       * For a parent id "S" this child's id is "SFileAudit1", and the next one's is "SFileAudit2".
       */
      public final Command all_data_table_health = new LeafCommand(getCmdId()+"FileAudit1", "all-data-table-health", "Getting all data tables health") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            AuditTroubleshootTools.getDataTablesHealth(true, false);
        }
    };
    public final Command main_data_table_health = new LeafCommand(getCmdId()+"FileAudit2", "main-data-table-check", "Getting Main data tables health check") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            AuditTroubleshootTools.getMainDataTableCount(true, false);
        }
    };
}
