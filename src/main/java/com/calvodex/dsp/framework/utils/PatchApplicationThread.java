/*
 * Asks for every known agent to be reinstalled once, guarded by an APPLY_PATCH flag in
 * DspSystemParams. The flag is read first. A missing row, or a value that parses as true, triggers
 * a REINSTALL request per agent id and then stores the flag as false. Later runs therefore skip
 * the reinstall, and run lets the same work be handed to a thread.
 */
package com.calvodex.dsp.framework.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.agent.AgentManagerUtil;
import com.calvodex.dsp.framework.component.agent.installer.AgentAction;
import com.calvodex.dsp.framework.component.agent.installer.AgentInstallManager;
import com.calvodex.dsp.framework.component.agent.installer.AgentInstallerRequest;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchApplicationThread implements Runnable{
    private static Logger logger = Logger.getLogger(PatchApplicationThread.class.getName());
    /**
     * An exception in any step, including one agent request, is logged. The flag then stays
     * unwritten, so the reinstall is attempted again on the next run.
     */
    public static void applyAgentPatch() {
        Persistence persistence = CommonUtil.getPersistence();
        try {
            SelectQuery systemParamQuery = new SelectQueryImpl(Table.getTable("DspSystemParams"));
            systemParamQuery.addSelectColumn(Column.getColumn("DspSystemParams", "*"));
            String APPLY_PATCH = "APPLY_PATCH";
            Row systemParamRow = null;
            // Looks up the single APPLY_PATCH row by parameter name.
            Criteria systemParamCriteria = new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"), APPLY_PATCH, 0);
            systemParamQuery.setCriteria(systemParamCriteria);
            DataObject systemParamObject = persistence.get(systemParamQuery);
            logger.log(Level.SEVERE,"applying agent patch");
            boolean canApplyPatch = false;
            // No row yet means the patch has never been applied, so it is applied.
            if (systemParamObject.isEmpty()) {
                canApplyPatch = true;
            } else {
                systemParamRow = systemParamObject.getFirstRow("DspSystemParams");
                // parseBoolean treats only "true", in any letter case, as true; every other value
                // skips the patch.
                canApplyPatch = Boolean.parseBoolean(systemParamRow.get("PARAM_VALUE").toString());
            }
            if (canApplyPatch) {
                    // Each agent id gets its own request, executed one after another in list
                    // order.
                    ArrayList<Long> agentMsiIdList = AgentManagerUtil.getAllAgentIds();
                    for (Long agentMsiId : agentMsiIdList) {
                        AgentInstallerRequest request = AgentInstallerRequest.builder(agentMsiId)
                                .action(AgentAction.REINSTALL)
                                .build();
                        AgentInstallManager.getInstance().execute(request);
                    }
                
                // An existing row is updated in place, otherwise a new row is added, so exactly
                // one APPLY_PATCH row ends up holding false.
                if (systemParamRow != null) {
                    systemParamRow.set("PARAM_VALUE", "false");
                    systemParamObject.updateRow(systemParamRow);
                    persistence.update(systemParamObject);
                } else {
                    systemParamRow = new Row("DspSystemParams");
                    systemParamRow.set("PARAM_NAME", APPLY_PATCH);
                    systemParamRow.set("PARAM_VALUE", "false");
                    systemParamObject.addRow(systemParamRow);
                    persistence.add(systemParamObject);
                }
                logger.log(Level.SEVERE,"agent patch applied successfully");
            } else {
                logger.log(Level.SEVERE, "agent patch already applied");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in applyAgentPatch: ", ex);
        }
    }

    /**
     * Lets the patch run on a separate thread; it does the same as calling applyAgentPatch
     * directly.
     */
    @Override
    public void run() {
        applyAgentPatch();
    }
}
