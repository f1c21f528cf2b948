package com.me.dsp.casb.op.component.agent;

import com.calvodex.dsp.casb.component.config.src.WebGateway;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Installing the web gateway package on its server from here. The server would run the package's
 * installer on the remote machine with the credentials given; that remote control of another
 * machine is not part of this server, so the install is refused with a message and the package is
 * installed on the gateway server by hand (it is offered for download).
 */
public class CasbAgentInstallerUtil {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /** The install request: the gateway server and the account to install with. */
    public static class InstallAgentJson {
        public Long server_id;
        public String user_name;
        public String password;
        public String domain_name;

        /** Splits DOMAIN\\user and user@domain forms of the user name. */
        public void parseDomainName() {
            if (user_name == null) {
                return;
            }
            int slash = user_name.indexOf('\\');
            int at = user_name.lastIndexOf('@');
            if (slash > 0) {
                domain_name = user_name.substring(0, slash);
                user_name = user_name.substring(slash + 1);
            } else if (at > 0) {
                domain_name = user_name.substring(at + 1);
                user_name = user_name.substring(0, at);
            }
        }
    }

    /** STATUS false: remote installation is not available; MESSAGE says why. */
    public static JSONObject installUninstallPackage(WebGateway gateway, boolean install, InstallAgentJson request) {
        LOGGER.log(Level.INFO, "Casb_Op - remote {0} of the gateway package on {1} refused: not available",
                new Object[]{install ? "install" : "uninstall", gateway == null ? request.server_id : gateway.config().sourceName()});
        return new JSONObject().put("STATUS", false).put("MESSAGE", "Remote installation is not available; install the downloaded package on the gateway server");
    }
}
