/*
 * Builds an admin-only command group for risk analysis with two child commands: one imports
 * keywords from a CSV file as a named rule, and the other updates scan configuration. The
 * constructor gives each child an id made by appending "1" or "2" to this command's id and then
 * registers both children. If registration fails, the error is logged and not thrown, so the
 * command is still constructed.
 */
package com.calvodex.dsp.riskanalysis.utils.commandline;

import com.calvodex.dsp.framework.utils.commandline.Command;
import com.calvodex.dsp.framework.utils.commandline.LeafCommand;
import com.calvodex.dsp.framework.utils.commandline.RoleType;
import com.calvodex.dsp.framework.utils.commandline.StemCommand;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * RA command line tools
 *
 */
public class RiskAnalysisCommand extends StemCommand {

    private static final Logger LOGGER = Logger.getLogger(RiskAnalysisCommand.class.getName());

    private final LeafCommand raImportKeywordRule;

    public final Command raScanConfig;

    public RiskAnalysisCommand(String cmdId, String cmdName, String cmdDesc) {

        super(cmdId, cmdName, cmdDesc);

        // The anonymous leaf reads its two arguments at the positions just after processIndex,
        // which is where this command's own name sits in cmdStr.
        raImportKeywordRule =
                new LeafCommand(getCmdId()+"1", "import-keyword-rule", "Import a keywords from csv and create a custom Risk Analysis rule"){

                    @Override
                    public void process(String[] cmdStr, int processIndex) throws Exception {
                        // Both the rule name at processIndex+1 and the CSV path at processIndex+2
                        // must exist; for example, with processIndex 2 the array needs at least 5
                        // entries.
                        if(cmdStr.length > processIndex+2){
                            try{
                                RATroubleshootTools.raImportKeywordRule(cmdStr[processIndex+1], cmdStr[processIndex+2]);
                            }catch(Exception ex){
                                // Only the exception message is printed to the command output, so
                                // the stack trace is lost and the caller sees a normal return.
                                ioHandle().println(ex.getMessage());
                            }
                        } else {
                            ioHandle().println("Missing Arguments. Sample Usage :\"config risk-analysis import-keyword-rule \"<rule-name>\" <path-to-csv>\"");
                        }
                    }
                };

        // This is a public final field, so other code can reach the scan-config child directly.
        raScanConfig = new RAScanConfigCmd(getCmdId() + "2","ra-scan-config", "Update RA scan config");


        // If the first addChildCmd throws, the second is never attempted.
        try {
            addChildCmd(raImportKeywordRule, new RoleType[]{RoleType.ADMIN});
            addChildCmd(raScanConfig, new RoleType[]{RoleType.ADMIN});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while initializing config command -", ex);
        }
    }
}
