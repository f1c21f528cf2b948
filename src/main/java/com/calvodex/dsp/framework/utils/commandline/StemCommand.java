/*
 * Forms an inner node of the command tree: child commands kept in insertion order, keyed by id,
 * and matched one input token at a time. process, showSuggestions and getCommandTree recurse into
 * StemCommand children and stop at LeafCommand children, checking userRole() against grants that
 * addChildCmd records in RoleManager. Each stem registers its help leaf first, so help heads every
 * listing. Any child that is not a leaf is cast to StemCommand.
 */
package com.calvodex.dsp.framework.utils.commandline;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StemCommand extends Command {

    private LinkedHashMap<String, Command> childCmdList;
    private LeafCommand help = new LeafCommand(getCmdId() + "-1", "help", "Lists available commands") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            processHelp();
        }
    };

    public StemCommand(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
        childCmdList = new LinkedHashMap();
        try {
            addChildCmd(help, new RoleType[]{RoleType.ADMIN, RoleType.OPERATOR, RoleType.DSP});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LinkedHashMap<String, Command> getChildCmdList() {
        return childCmdList;
    }


    /**
     * Matches cmdStr[processIndex] against child names, ignoring case, and takes the first match.
     * If the index is past the end, it prints the wrong-command message. For example, at the root
     * the tokens [troubleshoot, disk-space-check] from index 0 enter the troubleshoot stem at
     * index 1, which runs the leaf with index 1.
     */
    public void process(String[] cmdStr, int processIndex) throws Exception {

        int cmdLen = cmdStr.length;

        LinkedHashMap<String, Command> childCmdList = getChildCmdList();
        Command cmdHandler = null;
        if (processIndex < cmdLen) {
            for (Command cmdHandlerInst : childCmdList.values()) {
                if (cmdHandlerInst.getCmdName().equalsIgnoreCase(cmdStr[processIndex])) {
                    cmdHandler = cmdHandlerInst;
                    break;
                }
            }
        }

        if (cmdHandler != null) {
            if (userRole().hasAccess(cmdHandler.getCmdId())) {
                // A leaf gets the index of its own name, so its arguments start at the next token;
                // a stem gets the next index to match the next token.
                if (cmdHandler instanceof LeafCommand) {
                    cmdHandler.process(cmdStr, processIndex);
                } else {
                    processIndex++;
                    cmdHandler.process(cmdStr, processIndex);
                }
            } else {
                ioHandle().print("\n# Access Denied!\n\n");
            }
        } else {
            ioHandle().print("\n# Wrong command! Enter \"help\" to view list of available commands\n\n");
        }
    }

    /**
     * Lists only the children the current role may run: the name in upper case after a space,
     * padded to 25 columns, then the description padded to 50.
     */
    public void processHelp() throws IOException {
        LinkedHashMap<String, Command> childCmdList = getChildCmdList();
        for (Command cmdHandler : childCmdList.values()) {
            if (userRole().hasAccess(cmdHandler.getCmdId())) {
                ioHandle().print(String.format("\n%-25s%-50s", " " + cmdHandler.getCmdName().toUpperCase(), cmdHandler.getCmdDesc()));
            }
        }
        ioHandle().print("\n\n");
    }

    /**
     * Appends this stem, then every descendant depth first in insertion order, with no role
     * filtering.
     */
    public void getAllCommandTreeList(ArrayList<Command> cmdList) {
        cmdList.add(this);

        LinkedHashMap<String, Command> childCmdList = getChildCmdList();
        for (Command cmdHandler : childCmdList.values()) {
            if (cmdHandler instanceof LeafCommand) {
                cmdList.add(cmdHandler);
            } else {
                ((StemCommand) cmdHandler).getAllCommandTreeList(cmdList);
            }
        }
    }

    /**
     * Each allowed child becomes a nodeName entry, and stems add a nodeChildList built by the same
     * filtered recursion.
     */
    public JSONArray getCommandTree() throws Exception {

        JSONArray jCmdList = new JSONArray();
        LinkedHashMap<String, Command> childCmdList = getChildCmdList();
        for (Command cmdHandler : childCmdList.values()) {
            if (userRole().hasAccess(cmdHandler.getCmdId())) {
                JSONObject nodeObj = new JSONObject();
                nodeObj.put("nodeName", cmdHandler.getCmdName());
                if (!(cmdHandler instanceof LeafCommand)) {
                    nodeObj.put("nodeChildList", ((StemCommand) cmdHandler).getCommandTree());
                }
                jCmdList.put(nodeObj);
            }
        }
        return jCmdList;
    }

    public void showSuggestions(String[] cmdStr, int processIndex) throws IOException {

        int cmdLen = cmdStr.length;

        boolean isLastCmd = processIndex == cmdLen -1;

        LinkedHashMap<String, Command> childCmdList = getChildCmdList();
        if (isLastCmd) {
            ArrayList<String> sugList = new ArrayList();
            String cmd = cmdStr[processIndex];
            // After question marks are stripped, the rest is a case-sensitive prefix, so a lone
            // "?" lists every child the role can access.
            cmd = cmd.replace("?", "");
            for (Command cmdHandler : childCmdList.values()) {
                if (cmdHandler.getCmdName().startsWith(cmd) && userRole().hasAccess(cmdHandler.getCmdId())) {
                    sugList.add(cmdHandler.getCmdName());
                }
            }
            ioHandle().print("\n");
            for (String key : sugList) {
                ioHandle().print(String.format("  %-20s", key));
            }
            ioHandle().print("\n\n");
        } else {
            // Children are keyed by command id, so look the typed name up among them
            Command cmdHandler = null;
            for (Command cmdHandlerInst : childCmdList.values()) {
                if (cmdHandlerInst.getCmdName().equalsIgnoreCase(cmdStr[processIndex])) {
                    cmdHandler = cmdHandlerInst;
                    break;
                }
            }
            if (cmdHandler != null) {
                ((StemCommand) cmdHandler).showSuggestions(cmdStr, ++processIndex);
            } else {
                ioHandle().print("\n# Wrong command! Enter \"help\" to view list of available commands\n\n");
            }
        }
    }

    /**
     * A re-added id replaces the earlier child but keeps its original position. The id is then
     * granted to each listed role, and RoleManager.setAccess throws if the list is null.
     */
    public void addChildCmd(Command cmd, RoleType... roleNameList) throws Exception {
        childCmdList.put(cmd.getCmdId(), cmd);
        RoleManager.setAccess(cmd.getCmdId(), roleNameList);
    }
}
