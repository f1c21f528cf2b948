/*
 * Runs the interactive administration shell once standalone persistence is populated.
 * postPopulation updates license files, instantiates each class listed in the Service table and
 * runs its standalone initializer, then loops over banner, login and command reading. Login and
 * role state live in static fields, so Command subclasses read the console and the current role
 * through ioHandler and currentUserRole. A successful login builds tab completion from the ROOT
 * command tree, and logout resets the role and clears the completers before the outer loop asks
 * for a new login. The constructor must run first, because ioHandle is null until it does.
 */
package com.calvodex.dsp.framework.utils.commandline;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.object.service.DspServiceInterface;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.dsp.framework.utils.LicenseUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.Completer;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

import org.json.JSONArray;
import org.json.JSONObject;

public class CmdUtil extends StandAlonePersistence {

    private static final Logger LOGGER = Logger.getLogger(CmdUtil.class.getName());
    private String shellPrompt;
    private static String loginName = null;
    /**
     * Static so the static getters, and through them any command, see the value; it holds the
     * operator role name until a login assigns another.
     */
    private static String roleName = RoleType.OPERATOR.getName();
    private String password = null;
    private String domainName = null;
    /**
     * Read by commands through currentUserRole; it is set to the "dsp" role at construction and at
     * logout, and to the role matching roleName at login.
     */
    private static Role userRole;
    /**
     * Shared by every caller of ioHandler(); each new CmdUtil replaces it with a fresh JLine
     * handler.
     */
    private static IOHandler ioHandle;

    public CmdUtil() throws Exception {
        this.shellPrompt = "dsp # ";
        //Initialize the jLine Based IO
        ioHandle = new JLineIOHandler();
        userRole = RoleManager.getRole("dsp");
    }

    /**
     * Reads all rows of the Service table and initializes each non-blank CLASSNAME in table order.
     * One exception from any class ends the whole loop, so services after it are not initialized;
     * the error is logged and printed once.
     */
    private void initializeStandAloneObject() {

        try {
            ArrayList<HashMap<String, Object>> serviceList = CommonDBUtils.getTableValues("Service", (Criteria) null);
            for (HashMap<String, Object> serviceMap : serviceList) {
                String className = (String) serviceMap.get("CLASSNAME");
                if (className != null && className.trim().length() > 0) {
                    checkandInitializeObject(className.trim());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ERROR - Initialize module standalone Object", e);
            ioHandle.print("ERROR - Initialize module standalone Object");
        }
    }

    /**
     * Takes the first entry of getConstructors() and invokes it with no arguments, so a class
     * whose first public constructor needs parameters makes newInstance throw. The cast to Service
     * throws for other types, and only services that also implement DspServiceInterface get
     * standAloneStartUPInitializer called.
     */
    private void checkandInitializeObject(String className) throws Exception {
        Class cl = Class.forName(className);
        Constructor c = cl.getConstructors()[0]; // assumed one constructor available per class
        Service service = (Service) c.newInstance();
        if (service instanceof DspServiceInterface) {
            DspServiceInterface dspService = (DspServiceInterface) service;
            dspService.standAloneStartUPInitializer();
        }
    }

    /**
     * Printed again each time the outer loop in postPopulation restarts, that is at startup and
     * after every logout.
     */
    public void printBanner() throws IOException {
        ioHandle.print("****************************************************************************************\n");
        ioHandle.print("*                                                                                      *\n");
        ioHandle.print("*                                Welcome to DataSecurityPlus                           *\n");
        ioHandle.print("*                                                                                      *\n");
        ioHandle.print("****************************************************************************************\n\n");
    }

    /**
     * Returns true only after handleSuccessfullLogin has run. The account is fetched for the
     * "System" service and the fixed domain, checked by isValidAccount, and the typed password is
     * hashed with the stored salt and algorithm through AuthUtil and compared with the stored
     * hash. A LoginException from the lookup or the mismatch is caught here and yields false,
     * which makes postPopulation prompt again.
     */
    public boolean authenticate() throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        boolean result = false;
        String serviceName = null;
        try {
            DataObject accountDO = null;
            setLoginName(ioHandle.readLine("Username : "));
            password = ioHandle.readLine("Password : ", '*');
            // Lowercasing before every check makes the user name match case-insensitively, while
            // the password is compared exactly as typed.
            setLoginName(getLoginName().toLowerCase());
            domainName = "DataSecurityPlus Authentication";
            serviceName = "System";
            // A fixed built-in name and password pair skips the account lookup entirely and logs
            // in with the DSP role.
            if (getLoginName().equals("dsp") && password.equals("dsp")) {
                roleName = RoleType.DSP.getName();
                handleSuccessfullLogin();
                return true;
            }
            try {
                accountDO = AuthDBUtil.getAccountDO(getLoginName(), serviceName, domainName);
                isValidAccount(accountDO);
                Row pwdRow = accountDO.getFirstRow("AaaPassword");
                String pwdFrmDB = (String) pwdRow.get("PASSWORD");
                String salt = (String) pwdRow.get("SALT");
                String algorithm = (String) pwdRow.get("ALGORITHM");
                String encPwd = AuthUtil.getEncryptedPassword(password, salt, algorithm);
                result = pwdFrmDB.equals(encPwd);
                Row roleRow = accountDO.getFirstRow("AaaRole");
                // The role name comes from the first AaaRole row of the account.
                setRoleName((String) roleRow.get("NAME"));
                if (!result) {
                    throw new LoginException("fap.FAPADAuthenticator.Invalid_loginNamepassword");
                } else {
                    handleSuccessfullLogin();
                }
            } catch (DataAccessException dae) {
                throw new PAMException(rb.getString("fap.FAPADAuthenticator.DataAccessException_occured_while_fetching_account"), dae);
            } catch (LoginException e) {
                e.printStackTrace();
                // The caught message is a resource key, so it is rethrown translated through the
                // resource bundle.
                throw new LoginException(rb.getString(e.getMessage()));
            }

        } catch (LoginException e) {
        }
        return result;
    }

    /**
     * Applies the checks in a fixed order and throws at the first failure, with a resource key as
     * the message: account object present, then the AaaAccount, AaaPassword and AaaUserStatus
     * tables, then a status other than DISABLED (ignoring case), then a known hash algorithm. It
     * returns true when no check throws.
     */
    public static boolean isValidAccount(DataObject accountDO) throws LoginException {
        try {
            if (accountDO == null) {
                throw new PAMException("fap.FAPADAuthenticator.Account_DO_fetched_is_null");
            } else if (!accountDO.containsTable("AaaAccount")) {
                throw new LoginException("fap.FAPADAuthenticator.No_such_account_configured_for");
            } else if (!accountDO.containsTable("AaaPassword")) {
                throw new LoginException("fap.FAPADAuthenticator.No_password_configured_for_this");
            } else if (!accountDO.containsTable("AaaUserStatus")) {
                throw new LoginException("fap.FAPADAuthenticator.no_such_user_is_configured");
            } else {
                Row userStatusRow = accountDO.getRow("AaaUserStatus");
                String userStatus = (String) userStatusRow.get("STATUS");
                if ("DISABLED".equalsIgnoreCase(userStatus)) {
                    throw new LoginException("fap.FAPADAuthenticator.user_is_disabled_in_exchange_reporter_plus");
                } else {
                    Row passwordRow = accountDO.getFirstRow("AaaPassword");
                    String algorithm = (String) passwordRow.get("ALGORITHM");
                    // The comparison is exact and case-sensitive: "bcrypt" and "MD5" pass, while
                    // null, "BCRYPT" or "md5" are rejected.
                    if (algorithm == null || !(algorithm.equals("bcrypt") || algorithm.equals("MD5"))) {
                        throw new PAMException("fap.FAPADAuthenticator.Unknown_algorithm_only_MD5_is");
                    }
                }
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
        return true;
    }

    /**
     * Needs loginName and roleName already set, since it builds the prompt from the name and maps
     * the role name to a Role. It then turns ROOT's JSON command tree into one aggregate completer
     * for tab completion.
     */
    public void handleSuccessfullLogin() throws Exception {
        ioHandle.print("\n\nWelcome " + getLoginName() + "!\n\n\n");
        this.shellPrompt = getLoginName() + "@dsp # ";
        ioHandle.setPrompt(this.shellPrompt);
        userRole = RoleManager.getEquivalentRole(getRoleName());
        JSONArray jCmdList = ROOT.getCommandTree();
        LinkedList<Completer> argumentCompleterList = new LinkedList<Completer>();
        buildCommandSuggestionTree(jCmdList, new LinkedList<String>(), argumentCompleterList);
        ioHandle.addCompleter(new AggregateCompleter(argumentCompleterList));
    }

    /**
     * Only the role and the completers are reset; loginName and roleName keep their values until
     * the next authenticate overwrites them.
     */
    public void handleLogout() {
        ioHandle.print("\n\n Bye " + getLoginName() + "!\n\n");
        ioHandle.flush();
        userRole = RoleManager.getRole("dsp");
        ioHandle.clearCompleters();
    }

    /**
     * Adds one ArgumentCompleter per tree level that holds the parent path words as fixed
     * prefixes, then this level's leaf names, then a NullCompleter. Inner levels are added before
     * their parent level. For example, [a:[b, c:[d]], e] yields "a c" with {d}, then "a" with {b},
     * then {e}.
     */
    private static void buildCommandSuggestionTree(JSONArray jCmdList, LinkedList<String> parentCmdList, LinkedList<Completer> argumentCompleterList) throws Exception {
        LinkedList<Completer> currentCompleterList = new LinkedList<Completer>();
        // The prefix words are copied when the method is entered, so the pushes and pops made by
        // deeper calls do not affect this level's completer.
        for (String parentCmd : parentCmdList) {
            currentCompleterList.add(new StringsCompleter(new String[] {parentCmd}));
        }
        LinkedList<String> currentLeafNodeList = new LinkedList<String>();
        int index = 0;
        for (index = 0; index < jCmdList.length(); index++) {
            JSONObject node = jCmdList.getJSONObject(index);
            String cmdName = node.getString("nodeName");
            JSONArray childCmdList = node.optJSONArray("nodeChildList");
            if (childCmdList == null || childCmdList.length() == 0) {
                currentLeafNodeList.add(cmdName);
            } else {
                parentCmdList.add(cmdName);
                buildCommandSuggestionTree(childCmdList, parentCmdList, argumentCompleterList);
                // Removes the name pushed just before the recursive call, so each sibling sees its
                // own parent path in the one shared list.
                parentCmdList.pollLast();
            }
        }
        StringsCompleter currentLeafNodeCompleter = new StringsCompleter(currentLeafNodeList);
        currentCompleterList.add(currentLeafNodeCompleter);
        // Ends the completion after the leaf word, so nothing more is suggested past it.
        currentCompleterList.add(new NullCompleter());
        argumentCompleterList.add(new ArgumentCompleter(currentCompleterList));
    }

    /**
     * Returns false on "exit", which ends postPopulation's loop, and true on "account logout",
     * which makes it show the banner and ask for a login again. The checks run in order, so an
     * exact "exit" wins over the "?" suffix rule, and empty lines are ignored. An exception from
     * any command is logged and printed, and the loop keeps reading.
     */
    public boolean listenConsole() {
        boolean run = true;
        String inputCmd = "";
        boolean listen = true;
        while (listen) {
            try {
                inputCmd = ioHandle.readLine().trim();
                if (inputCmd.equalsIgnoreCase("exit")) {
                    ioHandle.print("\n\n Bye!\n\n");
                    ioHandle.flush();
                    listen = false;
                    run = false;
                } else if (inputCmd.equalsIgnoreCase("account logout")) {
                    handleLogout();
                    listen = false;
                    run = true;
                } else if (inputCmd.endsWith("?")) {
                    // The question mark stays in the tokens, because the parser treats it as an
                    // ordinary character; "a b ?" becomes ["a", "b", "?"].
                    ROOT.showSuggestions(CmdParser.parseCmd(inputCmd), 0);
                } else if (inputCmd.equalsIgnoreCase("cls")) {
                    ioHandle.clearScreen();
                } else if (!inputCmd.isEmpty()) {
                    // Any line containing reset-password is logged without its text, so the
                    // arguments typed with it never reach the log.
                    if (!inputCmd.toLowerCase().contains("reset-password")) {
                        LOGGER.info("PROCESSING command '" + inputCmd + "'");
                    } else {
                        LOGGER.info("PROCESSING RESET-PASSWORD command");
                    }
                    ROOT.process(CmdParser.parseCmd(inputCmd), 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.severe("\n# ERROR \n\n" + e.getMessage() + "\n");
                try {
                    ioHandle.print("\n# ERROR \n\n" + e.getMessage() + "\n");
                } catch (Exception ie) {
                    ie.printStackTrace();
                }
            }
        }
        return run;
    }

    public static Role currentUserRole() {
        return userRole;
    }

    public static IOHandler ioHandler() {
        return ioHandle;
    }

    /**
     * Entry point of the shell. Any exception that escapes, apart from those listenConsole catches
     * itself, prints the error with "Exiting!!" and ends the shell.
     */
    public void postPopulation() {
        try {
            LicenseUtil.updateLicenseFiles();
            initializeStandAloneObject();
            boolean run = true;
            while (run) {
                printBanner();
                // Keeps asking until a login succeeds; there is no limit on the number of
                // attempts.
                while (!this.authenticate()) {
                    ioHandle.print("\nAuthentication failed! Retry\n\n\n");
                }
                run = this.listenConsole();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ioHandle.print("\n# ERROR \n\n" + e.getMessage() + "\n\nExiting!!");
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }
    }

    /**
     * The one command tree shared by the whole shell. It serves process, showSuggestions and
     * getCommandTree, and is built when the class is initialized.
     */
    public static final RootCmd ROOT = new RootCmd();

    public static String getLoginName() {
        return loginName;
    }

    /**
     * Assigns the static field through an instance reference, so the value is shared by every
     * instance and returned by the static getter.
     */
    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public static String getRoleName() {
        return roleName;
    }

    /**
     * Like setLoginName, this writes the shared static field.
     */
    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }
}
