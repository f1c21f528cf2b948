package com.calvodex.fap.common.server.rpc;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is an RPC client which sends requests to the FAPAgent.
 */
public class FsRpcHandler {

    private static volatile FsRpcListener fsRpcListener;//Listens incoming API calls.
    private static volatile Thread fsRpcListenerThread;
    private static final String LIBRARY_NAME = "FapServerRpc";
    private static volatile boolean isInitialized = false;

    private static Logger logger = Logger.getLogger("ADSMLogger");
    /**
     * With one thread, notifications run one at a time. A queued task's wait counts toward its own
     * timeout, because get() starts timing right after execute().
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(1);
    /**
     * 4 * 1000 = 4000 ms per notification.
     */
    private static long timeOut = 4 * 1000;

    // Loads the native library and starts the listener thread.
    public static void initialize() {
        logger.log(Level.INFO, "Initializing FsRpcHandler...");
        try {
            logger.log(Level.INFO, "Loading FapServerRpc.dll...");
            System.loadLibrary(LIBRARY_NAME);
            initCallbackMethods();

            fsRpcListener = FsRpcListener.getInstance();
            fsRpcListenerThread = new Thread(fsRpcListener);
            fsRpcListenerThread.start();
            // isInitialized becomes true only after the library, callbacks and listener thread
            // have all started. Any exception before this leaves it false.
            isInitialized = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            logger.log(Level.INFO, "EXCEPTION while loading FapServerRpc.dll...");
            e.printStackTrace();
        }
    }

    // The following are the JNI native methods.
    private static native long LOC_InitCallbackMethods();
    private static native long REM_NotifyAgentStr(
            String sAgentName,
            String sUserName,
            String sPassword,
            String sDomainName,
            int iNotifyId,
            String sData,
            boolean isSensitiveMsg);
    private static native String REM_GetAgentInformation(String sName, String sUserName, String sPassword, String sDomainName, String sDataText);

    /**
     * Any exception is logged here, and the native return value is discarded.
     */
    private static void initCallbackMethods() {
        try {
            LOC_InitCallbackMethods();
        } catch (Exception ex) {
            logger.log(Level.INFO, "EXCEPTION :: while calling LOC_InitCallbackMethods");
            ex.printStackTrace();
        }
    }

    /**
     * This method sends a notification message to the agent.<br>
     *
     * @param serverID server id of the system for which notify the agent.
     * @param agentName agent ip address / host name for which notification should be sent. 
     * @param userName Domain account name of the agent.
     * @param password password of the user account of the agent.
     * @param userDomainNameMapped domain name of the user account, used when the user name carries none.
     * @param notificationId notification id of the mentioned agent.
     * @param dataText data text of the corresponding agent and notification id.
     * @param isSensitiveMsg mark 'true' for sensitive messages like file operations in agent.
     *
     * @return <b>True</b> if the message was successfully sent. If not returns false. Here failure may occurred because of communication failure, wrong credentials etc.,
     */
    public static boolean notifyAgent(Long serverID, String agentName, String userName, String password, String userDomainNameMapped, FsRpcMsgType notificationId, String dataText, boolean isSensitiveMsg) {
        boolean isSuccess = false;
        try {
            logger.log(Level.INFO, "Going to sync configuration for {0} and MSG type {1}", new Object[]{agentName, notificationId.name()});
            // dataText must be valid JSON. A parse failure goes to the outer catch and returns
            // false. The text is re-serialized by toString() before it is sent.
            JSONObject jObj = new JSONObject(dataText);
            String domainName = userDomainNameMapped;
            if (userName != null && userName.contains("\\")) {//If the user name contains the domain name.
                String[] userAndDoaminName = userName.split("\\\\", 2);
                if (userAndDoaminName.length > 1) {
                    userName = userAndDoaminName[1];
                    domainName = userAndDoaminName[0];
                }
            }

            // A user@domain name carries its own domain, so no separate domain is passed.
            if (userName != null && userName.contains("@")) {
                domainName = null;
            }
            // These are copied into finals so the anonymous Callable can capture them.
            final String dName = domainName;
            final String aName = agentName;
            final String uName = userName;
            final String msg = jObj.toString();
            final String pWord = password;
            final int notifyvalue = notificationId.getValue();            
            FutureTask<Boolean> rpctimeout = new FutureTask<>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Boolean isRPCSuccess;
                    logger.log(Level.WARNING, "FTT Started");
                        // A native result of 0 means success; any other value counts as failure.
                        isRPCSuccess = (0L == REM_NotifyAgentStr(aName, uName, pWord, dName, notifyvalue, msg, isSensitiveMsg));
                    logger.log(Level.WARNING, "FTT Ended");
                    return isRPCSuccess;
                }
            });
            try{
                executorService.execute(rpctimeout);                
                isSuccess = rpctimeout.get(FsRpcHandler.timeOut, TimeUnit.MILLISECONDS);
            } catch (TimeoutException toe) {
                // cancel(true) interrupts the worker thread, and isSuccess stays false.
                rpctimeout.cancel(true);
                logger.log(Level.WARNING, "TimeOutException while RPC -> "+aName);
            } catch (ExecutionException e) {
                // An exception thrown inside call() lands here. Only the agent name is logged, and
                // the result is false.
                logger.log(Level.WARNING, "ExecutionException while RPC -> "+aName);
            } catch (InterruptedException e) {
                logger.log(Level.WARNING, "InterruptedException while RPC -> "+aName);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "EXCEPTION :: while calling REM_NotifyAgentStr");
            ex.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * This method returns the current information of the agent.<br>
     *
     * @param serverID server id of the system for which notify the agent.
     * @param agentName agent ip address or host name for which notification should be sent. 
     * @param userName Domain account name of the agent.
     * @param password password of the user account of the agent.
     * @param userDomainNameMapped domain name of the user account, used when the user name carries none.
     * @param infoText info text of the corresponding agent information request.
     *
     * @return the agent information as a JSONObject.
     *
     */
    public static JSONObject getAgentInfo(Long serverID, String agentName, String userName, String password, String userDomainNameMapped, String infoText) {
        // Unlike notifyAgent, this calls the native method on the caller's thread with no timeout.
        String agentInfoResponse = "";
        JSONObject responseJson = new JSONObject();
        Boolean isResponseReceived = false;
        try {
            logger.log(Level.INFO, "Going to get {0} agent Information for the request - {1}", new Object[]{agentName, infoText});
            String domainName = userDomainNameMapped;
            if (userName != null && userName.contains("\\")) {//If the user name contains the domain name.
                String[] userAndDoaminName = userName.split("\\\\", 2);
                if (userAndDoaminName.length > 1) {
                    userName = userAndDoaminName[1];
                    domainName = userAndDoaminName[0];
                }
            }

            if (userName != null && userName.contains("@")) {
                domainName = null;
            }
            agentInfoResponse = FsRpcHandler.REM_GetAgentInformation(agentName, userName, password, domainName, infoText);
            isResponseReceived = true;
            logger.log(Level.INFO, "Response- " + agentInfoResponse);
            // A non-null response is parsed as-is, without an IsResponseReceived key. A null
            // response yields only IsResponseReceived=true.
            if (agentInfoResponse != null) {
                responseJson = new JSONObject(agentInfoResponse);
            } else {
                responseJson = new JSONObject();
                responseJson.put("IsResponseReceived", isResponseReceived);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "EXCEPTION :: while calling REM_GetAgentInformation");
            ex.printStackTrace();
            try {
                // IsResponseReceived is true when the native call returned but its text was not
                // valid JSON.
                responseJson.put("SERVER_ERROR", ex.getMessage());
                responseJson.put("IsResponseReceived", isResponseReceived);
            } catch (JSONException ex1) {
                ex1.printStackTrace();
            }
        }
        return responseJson;
    }

    /**
     * Callback used for FAPAgent -> FAPServer communication; logs the message.<br>
     *
     * @param agentInfo information about the sending agent.
     * @param msgId ID of the message.
     * @param msgText message text received.
     *
     */
    public static void sendMsgToFapServerCallback(String agentInfo, int msgId, String msgText) {
        logger.log(Level.INFO, "Message from Agent :::::" + " msgId : " + msgId + " || " + "Msg : " + msgText);
    }

    /**
     * Logs the received message into the server log.<br>
     *
     * @param logLevel log level of the message.
     * @param logText log text to be saved.
     *
     */
    public static void loggerCallback(int logLevel, String logText) {
        // 0 maps to FINE, 2 to WARNING and 3 to SEVERE; 1 and any other value map to INFO.
        if (logLevel == 0) {
            logger.log(Level.FINE, logText);
        } else if (logLevel == 2) { //Warning Level.
            logger.log(Level.WARNING, logText);
        } else if (logLevel == 3) { //Error Level.
            logger.log(Level.SEVERE, logText);
        } else {
            logger.log(Level.INFO, logText);
        }
    }
}
