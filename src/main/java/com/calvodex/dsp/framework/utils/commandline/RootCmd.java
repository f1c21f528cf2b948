/*
 * Builds the top of the command tree from six groups, each with an id made of the root id plus one
 * digit. They are registered after the inherited help entry, in the order help lists them. Only
 * the account group is granted to ADMIN, DSP and OPERATOR. The other groups are reachable only by
 * ADMIN, which already has full access.
 */
package com.calvodex.dsp.framework.utils.commandline;

import java.util.LinkedHashMap;

public class RootCmd extends StemCommand {

    /**
     * Field initializers run after the StemCommand constructor, so these ids are built only after
     * that constructor and its help registration have finished.
     */
    public final TroubleshootCmd troubleshoot = new TroubleshootCmd(getCmdId() + "1", "troubleshoot", "Basic Troubleshooting");
    public final ServicePackCmd servicepack = new ServicePackCmd(getCmdId() + "2", "servicepack", "PPM related Check");
    public final DataStoreCmd datastore = new DataStoreCmd(getCmdId() + "3", "datastore", "Data Related Check");
    public final ConfigCmd config = new ConfigCmd(getCmdId() + "4", "config", "Default Configuration Changes");
    public final AdminCmd admin = new AdminCmd(getCmdId() + "5", "admin", "Do Admin Activities");
    public final AccountCmd account = new AccountCmd(getCmdId() + "6", "account", "User session settings");

    public RootCmd() {
        super("0", "root", "Root TerminalCommand");

        LinkedHashMap<String, Command> childCmdList = new LinkedHashMap();

        try {
            addChildCmd(troubleshoot, new RoleType[]{RoleType.ADMIN});
            addChildCmd(servicepack, new RoleType[]{RoleType.ADMIN});
            addChildCmd(datastore, new RoleType[]{RoleType.ADMIN});
            addChildCmd(config, new RoleType[]{RoleType.ADMIN});
            addChildCmd(admin, new RoleType[]{RoleType.ADMIN});
            addChildCmd(account, new RoleType[]{RoleType.ADMIN, RoleType.DSP, RoleType.OPERATOR});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
