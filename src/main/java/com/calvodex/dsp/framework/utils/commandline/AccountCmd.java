/*
 * Defines the "account" console command group, whose five leaf subcommands are registered with
 * role lists and delegate to private helpers. reset-password accepts -u and -p in either order and
 * acts only on the super-admin username. Depending on whether the default password was already
 * changed, it changes the password directly or through the change-password handler, then unlocks
 * the account. enable and disable share one helper that reads the subcommand word and updates user
 * id 1. unlock uses the same unlock helper as reset-password.
 */
package com.calvodex.dsp.framework.utils.commandline;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.authentication.mickey.ChangePasswordHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.dsp.framework.component.technician.TechnicianHandler;
import com.calvodex.dsp.framework.utils.FAPPersUtil;

import org.json.JSONObject;

public class AccountCmd extends StemCommand {

    /**
     * The only account these commands act on; input is lowercased before comparison, so "Admin"
     * also matches.
     */
    private static final String SUPER_ADMIN_USERNAME = "admin";

    /**
     * Field initializers below run after super returns and before this body, so the commands
     * handed to addChildCmd already exist. A registration error is printed and leaves later
     * children unregistered.
     */
    public AccountCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
        try {
            addChildCmd(reset_password, new RoleType[]{RoleType.ADMIN,RoleType.DSP});
            addChildCmd(logout, new RoleType[]{RoleType.ADMIN,RoleType.DSP,RoleType.OPERATOR});
            addChildCmd(enable, new RoleType[]{RoleType.ADMIN,RoleType.DSP});
            addChildCmd(disable, new RoleType[]{RoleType.ADMIN,RoleType.DSP});
            addChildCmd(unlock, new RoleType[]{RoleType.ADMIN,RoleType.DSP});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Child ids append a digit to the parent id, so a parent id "3" yields "31" through "35".
     */
    public final Command reset_password = new LeafCommand(getCmdId() + "1", "reset-password", "Resets user's password") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            resetPassword(cmdStr, processIndex);
        }
    };

    /**
     * process is empty, so this subcommand has no effect and prints nothing.
     */
    public final Command logout = new LeafCommand(getCmdId() + "2", "logout", "Logs out user's session") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
        }
    };
    /**
     * Enable Admin
     *
     */
    public final Command enable = new LeafCommand(getCmdId() + "3", "enable", "Enable admin") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            enableDisAdmin(cmdStr, processIndex);
        }
    };
    /**
     * Disable Admin
     *
     */
    public final Command disable = new LeafCommand(getCmdId() + "4", "disable", "Disable admin") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            enableDisAdmin(cmdStr, processIndex);
        }
    };
    /**
     * Takes no arguments and unlocks unconditionally before reporting success.
     */
    public final Command unlock = new LeafCommand(getCmdId() + "5", "unlock", "Unlock admin account") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            unlockAdminAccount();
            ioHandle().print("\n# Admin's account has been unlocked successfully!\n");
        }
    };

    private void resetPassword(String[] cmdStr, int processIndex) throws Exception {

        int cmdLen = cmdStr.length;
        /*
         * we need to check the given String parameters
         * userName and password should contain all inputs
         */
        if (processIndex + 5 == cmdLen) {
            String userName = null;
            String password = null;
            if (cmdStr[processIndex + 1].equals("-u") && cmdStr[processIndex + 3].equals("-p")) {
                userName = cmdStr[processIndex + 2];
                password = cmdStr[processIndex + 4];
            } else if (cmdStr[processIndex + 1].equals("-p") && cmdStr[processIndex + 3].equals("-u")) {
                userName = cmdStr[processIndex + 4];
                password = cmdStr[processIndex + 2];
            } else {
                ioHandle().print("\n# Password reset command is invalid!!\n\n");
                return;
            }

            // Any username other than the super-admin is refused with a privilege message.
            if (userName.toLowerCase().equals(SUPER_ADMIN_USERNAME)) {
                String serviceName = FAPPersUtil.getServiceName(SUPER_ADMIN_USERNAME);
                Boolean isDefaultAdminPasswordChanged = ForcePasswordResetHandler.isDefaultAdminPasswordChanged();
                // Before the default password has been changed, the change goes through
                // ChangePasswordHandler with a fixed old-password value. After that, AuthUtil sets
                // the new password directly with no old password.
                if (isDefaultAdminPasswordChanged) {
                    AuthUtil.changePasswordForUser(userName, serviceName, null, password, "DataSecurityPlus Authentication", false);
                } else {
                    JSONObject adminDetails = new JSONObject();
                    adminDetails.put("LOGIN_NAME", userName).put("SERVICE_NAME", serviceName).put("OLD_PASSWORD", "admin")
                            .put("NEW_PASSWORD", password).put("DOMAIN_NAME", "DataSecurityPlus Authentication");
                    ChangePasswordHandler.changePassword(adminDetails);
                }
                // Unlocking after the reset lets an account that was locked out sign in with the
                // new password.
                unlockAdminAccount();
                ioHandle().print("\n# Password has been successfully reset!!\n");
            } else {
                ioHandle().print("\n# You dont't have privileges to reset this account's password!!\n\n");
            }

        } else {
            ioHandle().print("\n  Invalid parameters!\n\n  Usage :\n\taccount reset-password -u <username> -p <password>\n\n");
        }
    }

    private void enableDisAdmin(String[] cmdStr, int processIndex) throws Exception {

        Boolean updatedstatus = false;
        int cmdlen = cmdStr.length;

        // Length processIndex + 2 means exactly one token after the subcommand, the account name.
        if (processIndex + 1 == cmdlen) {
            ioHandle().print("\n  Invalid parameters!\n\n  Usage :\n\taccount enable/disable admin\n\n");
        } else if (processIndex + 2 == cmdlen) {

            // The subcommand word is read from index 1, which is the token at processIndex when
            // invoked as "account enable admin".
            String status = cmdStr[1];
            String account = cmdStr[processIndex + 1];
            // Refuses when the logged-in user is the target account, so nobody toggles the account
            // they are using.
            if (!CmdUtil.getLoginName().equalsIgnoreCase(account)) {
                if (account.toLowerCase().equals(SUPER_ADMIN_USERNAME)) {
                    if (status.equalsIgnoreCase("enable")) {
                        // 1L is the user id these updates target; the boolean after it is true to
                        // enable and false to disable.
                        updatedstatus = TechnicianHandler.updateUserStatusCmd(1L, true, "user", false, false);
                        if (updatedstatus) {
                            ioHandle().print("\n# Admin account is enabled!!\n Now! Restart the product\n\n");
                        } else {
                            ioHandle().print("\n# Admin account is not enabled!!\n");
                        }
                    } else if (status.equalsIgnoreCase("disable")) {
                        updatedstatus = TechnicianHandler.updateUserStatusCmd(1L, false, "user", false, false);
                        if (updatedstatus) {
                            ioHandle().print("\n# Admin account is disabled!!\n Now! Restart the product\n\n");
                        } else {
                            ioHandle().print("\n# Admin account is not disabled!!\n");
                        }

                    }

                } else {
                    ioHandle().print("\n# Can't enable/disable other accounts!!\n\n");
                }
            } else {
                ioHandle().print("\n# You can't enable/disable using same account!!\n\n");
            }

        } else {
            ioHandle().print("\n  Invalid parameters!\n\n  Usage :\n\taccount enable/disable admin\n\n");
        }
    }

    /**
     * Shared by reset-password and unlock, always for the super-admin under the fixed
     * authentication domain.
     */
    private void unlockAdminAccount() throws Exception {
        AuthUtil.unlockAccountForUser(SUPER_ADMIN_USERNAME, "DataSecurityPlus Authentication");
    }
}
