/*
 * Turns a space-separated command line into a JSON reply by looking up the first word, ignoring
 * case, in a static name-to-class table and running a newly built ICommandProcessor on the
 * remaining words. getInstance must run before any lookup, because only it fills the table through
 * init. Success and failure alike come back as a JSONObject with "result" and "status" keys, and
 * the reply is logged.
 */
package com.calvodex.dsp.framework.component.cmdprocessor;

import com.calvodex.dsp.framework.component.cmdprocessor.exceptions.CommandProcessorException;
import com.calvodex.dsp.framework.component.cmdprocessor.exceptions.UnknownCommandException;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandManager {

    private static Logger logger = Logger.getLogger(CommandManager.class.getName());
    private static volatile CommandManager instance = null;
    /**
     * Keys are lower-case command names; values are fully qualified class names, loaded by
     * reflection on every call.
     */
    private static HashMap<String, String> classMap = new HashMap<String, String>();

    public static CommandManager getInstance() {

        if (instance == null) {
            synchronized (CommandManager.class) {
                if (instance == null) {
                    instance = new CommandManager();
                    init();
                }
            }
        }

        return instance;

    }

    private static void init() {

        // Maps each lower-case command name to its processor class
        classMap.put("configuredummyworkgroup", "com.calvodex.dsp.fileanalysis.component.cmdprocessor.ConfigureDummyWorkgroup");
        classMap.put("configurealldummywgtofa", "com.calvodex.dsp.fileanalysis.component.cmdprocessor.ConfigureDummyWgToFA");
        classMap.put("runfafullscan", "com.calvodex.dsp.framework.component.cmdprocessor.RunFaFullScan");        
        classMap.put("runfadummyfullscan", "com.calvodex.dsp.fileanalysis.component.cmdprocessor.RunFaDummyFullScan");
    }

    public JSONObject runCommand(String commandString) {

        JSONObject returnObj = new JSONObject();
        try {
            // The words are copied into a LinkedList because Arrays.asList returns a fixed-size
            // list, and remove(0) on it would throw. Splitting on a single space means a double
            // space, as in "RunFaFullScan  x", passes an empty string as an argument.
            List<String> args = new LinkedList<String>(Arrays.asList(commandString.split(" ")));
            String command = args.remove(0);
            Object result = getCommandProcessor(command).runCommand(args);
            returnObj.put("result", result);
            returnObj.put("status", ReturnCodes.SUCCESS);
        } catch (CommandProcessorException e) {
            e.printStackTrace();
            try {
                returnObj.put("result", e.getMessage());
                returnObj.put("status", e.getReturnCode());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                returnObj.put("result", e.getMessage());
                returnObj.put("status", ReturnCodes.UNKNOWN_ERROR);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
        logger.info("result : " + returnObj.toString());
        return returnObj;
    }

    private ICommandProcessor getCommandProcessor(String command) throws Exception {

        ICommandProcessor cmdProcessor = null;
        // The name is lower-cased before lookup, so "RunFaFullScan" and "runfafullscan" resolve to
        // the same class, and a new instance is built through its public no-arg constructor each
        // time.
        if (classMap.containsKey(command.toLowerCase())) {

            String className = classMap.get(command.toLowerCase());
            Class cl = Class.forName(className);
            Constructor c = cl.getConstructor();
            cmdProcessor = (ICommandProcessor) c.newInstance();
            return cmdProcessor;
        } else {
            throw new UnknownCommandException(command + classMap.toString());
        }
    }

}
