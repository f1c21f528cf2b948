/*
 * A stem command with one child, risk-analysis, which only the ADMIN role may use. If registering
 * it throws, the error is logged and the command is left without that child.
 */
package com.calvodex.dsp.framework.utils.commandline;

import com.calvodex.dsp.riskanalysis.utils.commandline.RiskAnalysisCommand;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigCmd extends StemCommand {

    private static final Logger LOGGER = Logger.getLogger(ConfigCmd.class.getName());
    /**
     * Field initializers run after the super constructor has stored the id, so a parent id "3"
     * gives this child the id "31".
     */
    public final RiskAnalysisCommand riskAnalysisConfig = new RiskAnalysisCommand(getCmdId() + "1", "risk-analysis", "configurations available for risk analysis");

    public ConfigCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
        try {
            addChildCmd(riskAnalysisConfig, new RoleType[] {RoleType.ADMIN});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while initializing config command -", ex);
        }
    }
}
