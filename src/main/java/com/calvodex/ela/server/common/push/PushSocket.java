/*
 * Serves the /push websocket and broadcasts notifications to connected administrators. Callers
 * hand a typed JSON array to sendPushBroadcast, which wraps it with ResponseBuilder and puts the
 * text on a bounded queue. A single background thread, started in the static block, takes each
 * message and sends it to every registered session whose user type is Administrator. Sessions are
 * added on open, with the user id set by GetHttpSessionConfigurator, and removed on close.
 */
package com.calvodex.ela.server.common.push;

import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.json.JSONArray;
import org.json.JSONException;

@ServerEndpoint(value = "/push", configurator = GetHttpSessionConfigurator.class)
public class PushSocket {

    private static final Logger LOGGER = Logger.getLogger(PushSocket.class.getName());
    private static PushSessionManager pushSessionManager = new PushSessionManager();

    public static final String NOTIFICATION = "NOTIFICATION";

    /**
     * offer never blocks, so once 50 messages are waiting, further ones are not queued.
     */
    private static final LinkedBlockingQueue<String> MESSAGE_QUEUE = new LinkedBlockingQueue<>(50);
    private static final ExecutorService THREADEXECUTOR = Executors.newFixedThreadPool(1);
    /**
     * Set once the sender thread is submitted, and cleared by shutdown. After that,
     * sendPushBroadcast returns false without queuing anything.
     */
    private static boolean isRunning;

    static {
        SocketMessageSender instance = new SocketMessageSender();
        THREADEXECUTOR.execute(instance);
        isRunning = true;
    }

    @OnMessage
    public void onMessage(String message, Session session) {
        //not used yet
    }

    @OnOpen
    public void open(Session session, EndpointConfig config) {
        try {
            // The configurator stored this value. If it is not a Long, the cast throws and the
            // session is left unregistered.
            Long userId = (Long) config.getUserProperties().get("USER_ID");
            pushSessionManager.addSession(session, userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClose
    public void close(Session session) {
        pushSessionManager.removeSession(session);
    }

    private static void broadcast(String message) {
        try {
            Map<Session, Long> sessions = pushSessionManager.getSessions();
            for (Session session : sessions.keySet()) {
                // Each session's user id is resolved to a user type on every broadcast, so only
                // Administrator users receive the text.
                if ("Administrator".equals(TechnicianUtil.getUserType(sessions.get(session)))) {
                    session.getBasicRemote().sendText(message);
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "Exception while sending via client-websocket ", e);
        }
    }

    public static boolean sendPushBroadcast(String type, JSONArray nf) {
        try {
            ResponseBuilder rs = new ResponseBuilder();
            rs.addKeyPair(type, nf);
            if (!isRunning) {
                return false;
            }
            MESSAGE_QUEUE.offer(rs.getResponse());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isSessionAvailable() {
        // True while at least one websocket session is registered, whatever its user type.
        return !(pushSessionManager.getSessions().isEmpty());
    }

    public static void shutdown() {
        isRunning = false;
        THREADEXECUTOR.shutdown();
    }

    static class SocketMessageSender implements Runnable {

        @Override
        public void run() {
            while (isRunning) {
                try {
                    // take blocks until a message arrives. Any exception from broadcast is logged
                    // and the loop carries on.
                    PushSocket.broadcast(MESSAGE_QUEUE.take());
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception in client-websocket message consumer thread ", e);
                }
            }
        }
    }
}
