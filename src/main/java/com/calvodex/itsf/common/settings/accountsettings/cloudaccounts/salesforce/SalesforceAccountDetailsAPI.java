/*
 * Returns the stored user name and client URL of one Salesforce cloud account as a JSON response.
 * The values come from SalesforceCredentialsManager, looked up by the cloudAccountId request
 * parameter. A single class instance is shared through double-checked locking on a volatile field.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.salesforce;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.credential.cloudaccounts.salesforce.SalesforceCredentialsManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("unused")
public class SalesforceAccountDetailsAPI {
    private static final Logger LOGGER = Logger.getLogger(
            SalesforceAccountDetailsAPI.class.getName()
    );
    private volatile static SalesforceAccountDetailsAPI instance = null;

    private SalesforceAccountDetailsAPI() {
    }

    public static SalesforceAccountDetailsAPI getInstance() {
        if(instance == null) {
            synchronized (SalesforceAccountDetailsAPI.class) {
                if(instance == null) {
                    instance = new SalesforceAccountDetailsAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null because the body goes out through the handler. Any exception is logged and
     * turned into one status code that carries the exception message, and the response is written
     * either way.
     */
    public String getSalesforceAccountDetails(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            SalesforceCredentialsManager salesforceCredentialsManager = new SalesforceCredentialsManager(req.getParameter("cloudAccountId"));
            // getHostCredentials is called once per field, and both values come from the same
            // manager built for this account id. The client URL sent back is the credentials'
            // domain value.
            responseBuilder.addKeyPair("userName",salesforceCredentialsManager.getHostCredentials().getUserName());
            responseBuilder.addKeyPair("clientURL",salesforceCredentialsManager.getHostCredentials().getDomain());
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427, e.getMessage()));
            LOGGER.log(Level.SEVERE,"Exception occurred while performing the operation",e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
}
