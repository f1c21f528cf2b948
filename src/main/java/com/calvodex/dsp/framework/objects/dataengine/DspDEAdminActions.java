/*
 * Checks that a data engine node matches the build this server expects before the node is
 * accepted. It reads the node's info, takes the build number from the parentheses at the end of
 * the version string, and requires that number to start with COMPATIBLE_NODE_BUILD_NO. Native
 * nodes must also be installed at apps/dataengine-xnode under the server home. Each failure is
 * logged and thrown as an Exception, with an error dialog first when the product is not running as
 * a service. As a result, the method returns true only when every check passes.
 */
package com.calvodex.dsp.framework.objects.dataengine;

import com.calvodex.ads.startup.util.StartupUtil;
import com.calvodex.dataengine.controller.actions.DEAdminActions;
import com.calvodex.dataengine.controller.engine.node.DENode;

import java.io.File;
import java.nio.file.Paths;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * Sub class of <code>DEAdminActions</code>
 */
public class DspDEAdminActions extends DEAdminActions {
    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
    /**
     * The node's build number is compared against this value as a prefix, not for exact equality.
     */
    public static final String COMPATIBLE_NODE_BUILD_NO = "1207";
    
    @Override
    public boolean isNodeCompatible(DENode deNode) throws Exception {
        JSONObject nodeInfo = deNode.admin().fetchNodeInfo();
        String actualNodeVer = nodeInfo.get("xnode_version").toString();
        // Takes the text after the first '(' up to, but not including, the last character. For
        // "4.2 (1207)", indexOf gives 4, so substring(5, 9) yields "1207".
        String actualNodeBuildNo = actualNodeVer.substring(actualNodeVer.indexOf("(") + 1, actualNodeVer.length() - 1);
        
        if (actualNodeBuildNo.startsWith(COMPATIBLE_NODE_BUILD_NO)) { // isCompatible
            LOGGER.info("DE-NODE VERSION COMPATIBILITY check SUCCEEDED for Node '" + deNode.getNodeHost() + "'!  installed version - " + actualNodeVer);
            
            // Only nodes whose location is "native" get the installation path check; other nodes
            // pass on the version check alone.
            if (deNode.getLocation().equals("native")) {
                // product.home is preferred, and server.home is used only when product.home is not
                // set.
                String serverDir = (System.getProperty("product.home") == null) ? System.getProperty("server.home") : System.getProperty("product.home");
                serverDir = new File(serverDir).getAbsolutePath();
                // Builds the absolute path <serverDir>/apps/dataengine-xnode, with the trailing
                // separator removed before resolving.
                String serverXNodeDir = Paths.get(FilenameUtils.normalizeNoEndSeparator(serverDir)).resolve(Paths.get("apps", "dataengine-xnode")).toAbsolutePath().toString();
                String currentXNodeDir = nodeInfo.get("xnode_installation_path").toString(); // No I18N
                String errMsg;
                // The paths are compared after normalization and under the platform's rules for
                // case, so differences in separators or case alone do not fail the check.
                if (!FilenameUtils.equalsNormalizedOnSystem(serverXNodeDir, currentXNodeDir)) {
                    errMsg = "DE-NODE PATH COMPATIBILITY check FAILED for Node '" + deNode.getNodeHost() + "'! \n" // No I18N
                            + " [serverDENodeDir : " + serverXNodeDir + "] \n" // No I18N
                            + " [currentDENodeDir : " + currentXNodeDir + "] \n" // No I18N
                            + " | Uninstall the existing '" + deNode.getServiceName() + "' service and start the product again!"; // No I18N
                    LOGGER.info(errMsg);
                    // The dialog appears only for an interactive run; in both cases the exception
                    // is still thrown afterwards.
                    if (!StartupUtil.isRunningAsService(System.getProperty("product.home"))) {
                        JOptionPane.showMessageDialog(null, errMsg, "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    // A failure is signalled by throwing, never by returning false, so callers
                    // must handle the exception.
                    throw new Exception(errMsg);
                }
                else {
                    LOGGER.info("DE-NODE PATH COMPATIBILITY check SUCCEEDED for Node '" + deNode.getNodeHost() + "'!");
                }
            }
            return true;
        }
        else { // not compatible
            // The version failure message shows both the expected build number and the full
            // installed version string.
            String errMsg = "DE-NODE VERSION COMPATIBILITY check FAILED for Node '" + deNode.getNodeHost() + "'! \n" // No I18N
                    + " [Expected Build No : " + COMPATIBLE_NODE_BUILD_NO + "] \n" // No I18N
                    + " [Actual Version : " + actualNodeVer + "] \n" // No I18N
                    + " | Uninstall the existing '" + deNode.getServiceName() + "' service and start the product again!"; // No I18N
            LOGGER.info(errMsg);
            if (!StartupUtil.isRunningAsService(System.getProperty("product.home"))) {
                JOptionPane.showMessageDialog(null, errMsg, "Error", JOptionPane.ERROR_MESSAGE);
            }
            throw new Exception(errMsg);
        }
    }
}
