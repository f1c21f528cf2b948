/*
 * Builds the "bulk-install" command group for file audit, which registers domain servers in bulk
 * from a CSV file of server names and optional share lists. Both children are admin-only leaf
 * commands held as public fields and attached in the constructor. The install child passes the
 * path token to AuditTroubleshootTools.checkAndAddServer. The usage child, and the install child
 * when no path is given, fall back to printUsage, which prints the expected CSV layout through
 * ioHandle().
 */
package com.calvodex.dsp.fileaudit.utils.commandline;

import com.calvodex.dsp.framework.utils.commandline.Command;
import com.calvodex.dsp.framework.utils.commandline.LeafCommand;
import com.calvodex.dsp.framework.utils.commandline.RoleType;
import com.calvodex.dsp.framework.utils.commandline.StemCommand;

import java.io.IOException;

public class AuditConfigCommand extends StemCommand {

    /**
     * Java runs the field initializers after super(...) returns and before the try block, so
     * bulkInstall and bulkInstallUsgae already exist when addChildCmd receives them. If
     * registration fails, the stack trace is printed and the object is still constructed, possibly
     * with fewer children.
     */
    public AuditConfigCommand(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
        try {
            addChildCmd(bulkInstall, new RoleType[]{RoleType.ADMIN});
            addChildCmd(bulkInstallUsgae, new RoleType[]{RoleType.ADMIN});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
      /**
       * Child ids are this command's id plus a suffix, so a parent id "X" gives "X0" here and "X1"
       * for the usage child. Any exception from adding servers is shown to the user as its message
       * only, not rethrown.
       */
      public final Command bulkInstall = new LeafCommand(getCmdId()+"0", "bulk-install", "Bulk domain server configuration for file audit") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            // The CSV path is the token right after the one at processIndex. For example, with
            // processIndex 2 the path is cmdStr[3], so the array needs at least four elements.
            if (cmdStr.length > processIndex + 1) {
                try {
                    AuditTroubleshootTools.checkAndAddServer(cmdStr[processIndex + 1]);
                } catch (Exception ex) {
                    ioHandle().print(ex.getMessage());
                }
            } else {
                ioHandle().println("Give server list files");
                AuditConfigCommand.this.printUsage();
            }
        }
    };
       public final Command bulkInstallUsgae = new LeafCommand(getCmdId()+"1", "bulk-install-usage", "Show bulk-install command usage") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
                AuditConfigCommand.this.printUsage();
        }
    };
    /**
     * Output uses print with leading newlines rather than println, so each line of help starts
     * with its own line break and the block ends with two blank lines.
     */
    private void printUsage() throws IOException {
        ioHandle().print("\n  Usage :" + "\n\tconfig fileaudit bulk-install \"<csv file location>\"");
        ioHandle().print("\n\n  Example :" + "\n\tconfig fileaudit bulk-install \"E:\\Server.csv\"");
        ioHandle().print("\n\n  Server Entries in CSV file");
        ioHandle().print("\n\t  1. Each server entries must be present in new line");
        ioHandle().print("\n\t  2. Each line contains server name followed by share name list with comma seperated");
        ioHandle().print("\n\t  3. If we want add server with all share, only server name entry is enough");
        ioHandle().print("\n\t  4. If We want to add particular share, add that shares. Each share is enclosed with double quotes and single slash is escaped as double slash ");

        ioHandle().print("\n\n\n Example 1: For Adding servers with all shares");
        ioHandle().print("\n\t  FileServer1");
        ioHandle().print("\n\t  FileServer2");
        ioHandle().print("\n\n\n Example 2: For Adding servers with particular shares");
        // In the Java source each printed backslash is written twice, so the user sees
        // FileServer1,"\\\\FileServer1\\share1", the escaped form the CSV itself must contain.
        ioHandle().print("\n\t  FileServer1,\"\\\\\\\\FileServer1\\\\share1\",\"\\\\\\\\FileServer1\\\\share2\"");
        ioHandle().print("\n\t  FileServer2,\"\\\\\\\\FileServer2\\\\share1\"");
        ioHandle().print("\n\n  Add Server entries like above example in new csv file and save that file.");
        ioHandle().print("\n\n  Note: For now server only configured, agent installation will be done on 15 minutes schedule when the product is running");
        ioHandle().print("\n\n");
    }

}
