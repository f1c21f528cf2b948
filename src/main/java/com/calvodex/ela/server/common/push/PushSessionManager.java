/*
 * Keeps a synchronized map from open websocket sessions to user ids. The map is static, so every
 * instance shares it, and getSessions returns the live map rather than a copy.
 */
package com.calvodex.ela.server.common.push;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.websocket.Session;

public class PushSessionManager {

    private static Map<Session, Long> socketSessions = Collections.synchronizedMap(new HashMap<Session, Long>());

    public void addSession(Session session, Long userId) {
        socketSessions.put(session, userId);
    }

    public void removeSession(Session session) {
        socketSessions.remove(session);
    }

    public Map<Session, Long> getSessions() {
        return socketSessions;
    }
}
