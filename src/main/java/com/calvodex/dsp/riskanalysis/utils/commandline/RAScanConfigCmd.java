/*
 * Defines an admin-only command group with three subcommands that change risk analysis scan
 * settings. Each subcommand reads its value from the fifth token of the command line, cmdStr[4],
 * and hands it to RATroubleshootTools, which validates it and writes it to the RAParams table.
 * Subcommand ids are this command's id with 1, 2 or 3 appended.
 */
package com.calvodex.dsp.riskanalysis.utils.commandline;

import com.calvodex.dsp.framework.utils.commandline.Command;
import com.calvodex.dsp.framework.utils.commandline.LeafCommand;
import com.calvodex.dsp.framework.utils.commandline.RoleType;
import com.calvodex.dsp.framework.utils.commandline.StemCommand;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RAScanConfigCmd extends StemCommand{
    private static final Logger LOGGER = Logger.getLogger(RAScanConfigCmd.class.getName());
 
    /**
     * The value is passed on as typed; checking for digits or for true/false happens in
     * RATroubleshootTools.
     */
    public final Command fileScanThreadSleep = new LeafCommand(getCmdId()+"1", "file-scan-thread-sleep","Update RA file scan thread sleep time") {
        @Override
        public void process(String[] cmdStr,int processIndex) throws Exception
        {
            String sleepTime = cmdStr[4];
            RATroubleshootTools.updateFileScanThreadSleepTime(sleepTime);
        }
    };

    public final Command fileScanThreadCount = new LeafCommand(getCmdId()+"2", "file-scan-thread-count","Update RA file scan thread count") {
        @Override
        public void process(String[] cmdStr,int processIndex) throws Exception
        {
            String threadCount = cmdStr[4];
            RATroubleshootTools.updateFileScanThreadCount(threadCount);
        }
    };

    public final Command isParseLinks = new LeafCommand(getCmdId()+"3", "parse-links","Uses required content handler for parsing links") {
            @Override
            public void process(String[] cmdStr,int processIndex) throws Exception
            {
                String parseLinks = cmdStr[4];
                RATroubleshootTools.updateParseLinks(parseLinks);
            }
        };
 
    public RAScanConfigCmd(String cmdId, String cmdName, String cmdDesc)
    {
        super(cmdId,cmdName,cmdDesc);
        // If registering a child throws, the error is logged and construction continues, so the
        // command may end up with fewer subcommands.
        try {
                addChildCmd(fileScanThreadSleep, new RoleType[]{RoleType.ADMIN});
                addChildCmd(fileScanThreadCount, new RoleType[]{RoleType.ADMIN});
                addChildCmd(isParseLinks, new RoleType[]{RoleType.ADMIN});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Error while initializing RADataStore command - ",ex);
        }
    }
}
