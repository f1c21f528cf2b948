/*
 * A stem command whose child commands get ids formed by appending a digit to this command's id.
 * The constructor registers the database stem and the ra-factory-reset leaf for the ADMIN role
 * only, and logs any exception thrown during that registration.
 */
package com.calvodex.dsp.framework.utils.commandline;

import com.calvodex.dsp.framework.utils.commandline.tools.SupportTroubleshooting;
import com.calvodex.dsp.riskanalysis.utils.commandline.RATroubleshootTools;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DataStoreCmd extends StemCommand {

    private static final Logger LOGGER = Logger.getLogger(DataStoreCmd.class.getName());
    /**
     * Field initializers run after super() has set the id, so getCmdId() already returns it; with
     * the id "2" this child becomes "21".
     */
    public final DatabaseCmd database = new DatabaseCmd(getCmdId() + "1", "database", "Delete Data - Take backup or snapshot of db to avoid data loss");
    private final DataEngineCmd dataengine = new DataEngineCmd(getCmdId() + "2", "dataengine", "Delete Data - Take backup or snapshot of db to avoid data loss");
    /**
     * Passes the whole token array and the current index on to the query tool, which parses the
     * remaining arguments itself.
     */
    private final LeafCommand run_query = new LeafCommand(getCmdId() + "3", "run-query", "Run DB Queries") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            SupportTroubleshooting.processRunQuery(cmdStr, processIndex);
        }
    };
    /**
     * Ignores its tokens and runs the Risk Analysis reset directly.
     */
    private final LeafCommand raFactoryReset = new LeafCommand(getCmdId() + "4", "ra-factory-reset", "Delete all reports related to Risk Analysis") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            RATroubleshootTools.raFactoryReset();
        }
    };

    public DataStoreCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
        try {
            addChildCmd(database, new RoleType[] {RoleType.ADMIN});
            addChildCmd(raFactoryReset, new RoleType[] {RoleType.ADMIN});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while initializing DataStore command -", ex);
        }
    }

}
