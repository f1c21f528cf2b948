/*
 * Wraps a servlet request and response for the ELA web client. The session is fetched first. By
 * default the constructor then checks for a Credential and runs init. init fills in locale, user
 * and login IDs, time zone, view ID and the user's access resource from the session and
 * credential. If no credential is found, or no access resource results, construction fails with
 * status 7426. The handler also reads the raw request body, proxies session attributes, and writes
 * synchronous or asynchronous responses. setAsyncContext must be called before writeAsyncResponse.
 */
package com.calvodex.ela.webclient.ember.common.request.handlers;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.delegation.info.ELARoleInfoUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.servlet.AsyncContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ClientRequestHandler extends com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler {

    private HttpSession session = null;
    private TimeZone timeZone = null;
    private Credential credential = null;
    private AsyncContext asyncContext = null;
    private UserAccessResource userAccessResource = null;
    private static final Logger LOGGER = Logger.getLogger(ClientRequestHandler.class.getName());

    public ClientRequestHandler(HttpServletRequest req, HttpServletResponse response)
            throws ServletException {
        this(req, response, true);
    }

    public ClientRequestHandler(HttpServletRequest req, HttpServletResponse response, boolean validate)
            throws ServletException {
        super(req, response);
        // getSession() without arguments creates a session when the request has none.
        this.session = req.getSession();

        if (this.session == null) {
            LOGGER.info("Session value received as null");
            throw new ServletException(BaseStatusCode.getBaseStatusCode(7426).resolveDisplayText(null));
        }

        // Passing false skips both the credential check and init, so credential, time zone and
        // userAccessResource stay null until set through their setters.
        if (validate) {
            if (!validate()) {
                throw new ServletException(BaseStatusCode.getBaseStatusCode(7426).resolveDisplayText(null));
            }
            init();
        }

    }

    private boolean validate() throws ServletException {
        boolean isValidated;
        Object credential = this.getSessionAttribute(Credential.class.getCanonicalName());
        // A session attribute keyed by the Credential class name is preferred; a missing or
        // non-Credential value falls back to AuthUtil.getUserCredential().
        if (credential == null || (!(credential instanceof Credential))) {
            credential = AuthUtil.getUserCredential();
        }
        if (credential == null || !(credential instanceof Credential)) {
            LOGGER.info("Undefined Credentials");
            isValidated = Boolean.FALSE;
        } else {
            this.credential = (Credential) credential;
            isValidated = Boolean.TRUE;
        }

        return isValidated;
    }

    private void init() throws ServletException {
        // Each value is filled only when still null, so anything already set on the inherited
        // fields is kept.
        if (this.locale == null) {
            this.locale = (Locale) this.getSessionAttribute("USER_LOCALE");
        }
        if (this.userID == null) {
            this.userID = this.credential.getUserId();
        }

        if (this.loginID == null) {
            this.loginID = this.credential.getLoginId();
        }
        if (this.timeZone == null) {
            this.timeZone = CommonUtil.getTimezoneFromOffset((String) this.getSessionAttribute("clientTimeZoneID"));
        }
        String viewName;
        try {
            // A view ID cached in the session is reused. Otherwise it is resolved from
            // lastSelectedViewName and cached. Without a view name the default view ID is used and
            // nothing is cached.
            Object newModelViewID = getSessionAttribute("NEWMODEL_DYNAMICSOURCE_VIEWID");
            if (newModelViewID == null) {
                viewName = (String) this.getSessionAttribute("lastSelectedViewName");
                if (viewName != null) {
                    this.viewID = ELARoleInfoUtil.getNewModelViewID(this.userID, viewName);
                    this.setSessionAttribute("NEWMODEL_DYNAMICSOURCE_VIEWID", this.viewID);
                } else {
                    this.viewID = ELARoleInfoUtil.DEFAULT_VIEW_ID;
                }
            } else {
                this.viewID = (Long) newModelViewID;
            }

        } catch (Exception exp) {
            // A failure here, such as a cached value that is not a Long, is only logged and leaves
            // viewID as it was.
            LOGGER.info("Exception in selectedView conversion : " + exp.getMessage());
        }
        try {
            this.userAccessResource = UserAccessResource.getUserAccessResource(this.userID, this.viewID);
        } catch (Exception exp) {
            LOGGER.info("Exception in resource allocation : " + exp.getMessage());
        }
        // Covers both a lookup that threw and one that returned null; unlike the earlier 7426
        // errors, this one is resolved with the user's locale.
        if (this.userAccessResource == null) {
            throw new ServletException(BaseStatusCode.getBaseStatusCode(7426).resolveDisplayText(this.locale));
        }
    }

    /**
     * Reads the body one byte at a time until end of stream. An empty body yields a zero-capacity
     * buffer. On a read error, the bytes read so far are returned. The stream is closed in every
     * case.
     */
    public ByteBuffer getRequestAsByteBuffer() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ServletInputStream inputStream = null;
        try {
            inputStream = request.getInputStream();
            int data = inputStream.read();
            if (data == -1) {
                return ByteBuffer.allocate(0);
            } else {
                do {
                    baos.write((byte) data);
                } while ((data = inputStream.read()) != -1);
            }
        } catch (Exception e) {
            // return whatever was read so far
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return ByteBuffer.wrap(baos.toByteArray());
    }

    public HttpSession getSession() {
        return this.session;
    }

    public String getDateFormat() {
        return this.request.getParameter("dateFormat");
    }

    public Object getSessionAttribute(String key) {
        return this.session.getAttribute(key);
    }

    public void setSessionAttribute(String key, Object value) {
        this.session.setAttribute(key, value);
    }

    public void setAsyncContext(AsyncContext asyncContext) {
        this.asyncContext = asyncContext;
    }

    public Credential getCredential() {
        return credential;
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }

    public void writeResponse(ByteBuffer buffer) throws IOException {
        // Writes the whole backing array, ignoring the buffer's position and limit, so the buffer
        // must be array-backed (as those from allocate or wrap are).
        this.response.getOutputStream().write(buffer.array());
    }

    public void writeResponse(byte[] data) throws IOException {
        response.getOutputStream().write(data);
    }

    public void writeAsyncResponse(String responseString) throws IOException {
        AsyncContext asyncContext = this.asyncContext;
        // println adds a line separator; complete() ends the async cycle, so each context can be
        // answered only once.
        asyncContext.getResponse().getWriter().println(responseString);
        asyncContext.complete();
    }

    public UserAccessResource getUserAccessResource() {
        return userAccessResource;
    }

    public boolean isLog360Request() {
        // Only the exact String "true" counts; a Boolean attribute or any other value gives false.
        if (request.getAttribute("isLog360Request") != null && request.getAttribute("isLog360Request").equals("true")) {
            return true;
        }

        return false;
    }

    public void setUserAccessResource(UserAccessResource userAccessResource) {
        this.userAccessResource = userAccessResource;
    }

    public Long getLoginID() {
        return this.loginID;
    }

    public boolean isAdministrator() {
        // Relies on userAccessResource being set, which init guarantees when validation ran.
        return this.userAccessResource.isUserInRole(ELARoleInfoUtil.getAdministratorRoleId());
    }

    @Override
    public TimeZone getTimeZone() {
        return this.timeZone;
    }

}
