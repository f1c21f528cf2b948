package com.calvodex.ads.fw.common.client.request.handler;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.security.ADSAsymmetricEnDecrypt;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The request and response of one client call, with the caller's user, locale and view, and the
 * writing of the answer.
 */
public class ClientRequestHandler {

    private static final Logger LOGGER = Logger.getLogger(ClientRequestHandler.class.getName());

    /**
     * Fields of a request that the client always sends encrypted.
     */
    private static final String[] DEFAULT_ENCRYPTED_FIELDS = { "PASSWORD" };

    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected Locale locale = null;
    protected Long userID = null;
    protected Long loginID = null;
    protected Long viewID = null;
    protected ResponseType contentType = null;

    public ClientRequestHandler(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        if (request != null) {
            this.locale = I18NUtil.getLocale(request);
        }
        try {
            Credential credential = AuthUtil.getUserCredential();
            if (credential != null) {
                this.userID = credential.getUserId();
                this.loginID = credential.getLoginId();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No credential for the request", e);
        }
    }

    public HttpServletRequest getRequest() {
        return this.request;
    }

    public HttpServletResponse getResponse() {
        return this.response;
    }

    public String getRequestParameter(String name) {
        return this.request.getParameter(name);
    }

    public Object getRequestAttribute(String name) {
        return this.request.getAttribute(name);
    }

    /**
     * The parameter as the client sent it, decrypted when it was encrypted with the server's key.
     */
    public String decryptRequestParameter(String name) {
        return decrypt(this.request.getParameter(name));
    }

    /**
     * Decrypts the default encrypted fields of the request JSON in place.
     */
    public void resolveDefaultEncytdFields(JSONObject requestJson) {
        resolveDefaultEncytdFields(requestJson, new String[0]);
    }

    /**
     * Decrypts the default encrypted fields and the given ones of the request JSON in place.
     */
    public void resolveDefaultEncytdFields(JSONObject requestJson, String[] fields) {
        if (requestJson == null) {
            return;
        }
        for (String[] names : new String[][] { DEFAULT_ENCRYPTED_FIELDS, fields }) {
            for (String field : names) {
                Object value = requestJson.opt(field);
                if (value instanceof String) {
                    requestJson.put(field, decrypt((String) value));
                }
            }
        }
    }

    /**
     * A value that is no cipher text of the server's key is returned as sent.
     */
    private static String decrypt(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        try {
            ADSAsymmetricEnDecrypt enDecrypt = ObjectFactory.getInstance().getAsymmetricAlgorithmAdapter();
            return enDecrypt.decrypt(value);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Value taken as sent", e);
            return value;
        }
    }

    public Locale getLocale() {
        return this.locale;
    }

    public TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    public Long getUserID() {
        return this.userID;
    }

    public Long getViewID() {
        return this.viewID;
    }

    public void setViewID(Long viewID) {
        this.viewID = viewID;
    }

    public String getDateFormat() {
        return this.request.getParameter("dateFormat");
    }

    public ResponseType getContentType() {
        return this.contentType;
    }

    /**
     * Sets the content type of the answer; UNKNOWN leaves it to the container.
     */
    public void setContentType(ResponseType contentType) {
        this.contentType = contentType;
        if (contentType != null && contentType.getResponseType() != null && this.response != null) {
            this.response.setContentType(contentType.getResponseType());
        }
    }

    public void writeResponse(String responseText) throws IOException {
        if (this.contentType == null) {
            setContentType(ResponseType.APPLICATIONJSON);
        }
        this.response.getWriter().write(responseText);
    }
}
