/* Stand-in for the platform's session manager: opens and closes the AaaAccSession rows of logged-in accounts. */
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class PAM {

    private static final Logger LOGGER = Logger.getLogger(PAM.class.getName());

    private static final String SESSION_ATTRIBUTE = PAM.class.getName() + ".SESSION";

    private static final Map<Long, HttpSession> SESSIONS = new ConcurrentHashMap<Long, HttpSession>();

    /**
     * Opens an ACTIVE AaaAccSession row for the account and ties it to the request's HTTP session,
     * so that the row is closed when the HTTP session ends.
     */
    public static Long openSession(Long accountId, HttpServletRequest request) throws DataAccessException {
        Row row = new Row("AaaAccSession");
        row.set("ACCOUNT_ID", accountId);
        row.set("USER_HOST", request == null ? AuthUtil.getLocalHostName() : request.getRemoteHost());
        row.set("OPENTIME", System.currentTimeMillis());
        row.set("STATUS", "ACTIVE");
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        dataObject = DataAccess.add(dataObject);
        Long sessionId = (Long) dataObject.getFirstValue("AaaAccSession", "SESSION_ID");
        if (request != null) {
            HttpSession session = request.getSession();
            SESSIONS.put(sessionId, session);
            session.setAttribute(SESSION_ATTRIBUTE, new SessionBinding(sessionId));
        }
        return sessionId;
    }

    /** Closes the AaaAccSession row and invalidates the HTTP session that belongs to it. */
    public static void logout(Long sessionId) throws LoginException {
        closeSession(sessionId);
        HttpSession session = SESSIONS.remove(sessionId);
        if (session != null) {
            try {
                session.invalidate();
            } catch (IllegalStateException alreadyInvalidated) {
                LOGGER.log(Level.FINE, "Session {0} was already invalidated", sessionId);
            }
        }
    }

    private static void closeSession(Long sessionId) throws LoginException {
        try {
            UpdateQuery query = new UpdateQueryImpl("AaaAccSession");
            query.setUpdateColumn("STATUS", "CLOSED");
            query.setUpdateColumn("CLOSETIME", System.currentTimeMillis());
            query.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "SESSION_ID"), sessionId, QueryConstants.EQUAL));
            DataAccess.update(query);
        } catch (DataAccessException e) {
            throw new PAMException("Unable to close session " + sessionId, e);
        }
    }

    /** Closes the session row when the HTTP session is invalidated or times out. */
    private static class SessionBinding implements HttpSessionBindingListener {

        private final Long sessionId;

        SessionBinding(Long sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public void valueBound(HttpSessionBindingEvent event) {
        }

        @Override
        public void valueUnbound(HttpSessionBindingEvent event) {
            SESSIONS.remove(sessionId);
            try {
                closeSession(sessionId);
            } catch (LoginException e) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
        }
    }
}
