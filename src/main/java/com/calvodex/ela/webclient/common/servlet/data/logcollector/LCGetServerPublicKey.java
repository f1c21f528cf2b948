/*
 * Gives a collector the server's public key in a protected form. A key from LCUUIDGenerator is
 * encrypted with the agent's public key from PUBLICKEYAGENT, and that key then encrypts the
 * Base64-encoded server public key. Both results are returned so the agent can recover the key and
 * then the server key. If either encryption returns null, the server key is sent in plain Base64
 * with status 12294. Any exception gives status 7427.
 */
package com.calvodex.ela.webclient.common.servlet.data.logcollector;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.security.EnDecryptionHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCUUIDGenerator;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.endecrypt.LCEnDecryptionHandler;

import java.io.IOException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LCGetServerPublicKey extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(LCGetServerPublicKey.class.getName());

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        ClientRequestHandler elaReqHandler = new ClientRequestHandler(req, res, false);
        elaReqHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elaReqHandler.getRequestParameter("request");
        ResponseBuilder resBuilder = new ResponseBuilder();

        try {
            JSONObject response = new JSONObject();
            JSONObject reqJsonObject = new JSONObject(request);
            // optString returns an empty string when the field is absent, so a missing agent key
            // reaches encrypt as "" rather than null.
            String publicKeyAgent = reqJsonObject.optString("PUBLICKEYAGENT");
            String tempEncKey = LCUUIDGenerator.getInstance().getPublicKey();
            // The trailing 2 selects an encrypt overload or mode of EnDecryptionHandler different
            // from the two-argument call on the next line.
            String encryptedKey = EnDecryptionHandler.encrypt(tempEncKey, publicKeyAgent, 2);
            String encryptedPublicKeyServer = EnDecryptionHandler.encrypt(Base64.getEncoder().encodeToString(LCEnDecryptionHandler.getServerPublicKey().getEncoded()), tempEncKey);
            // Both values must exist: the agent needs the encrypted key to decrypt the server key,
            // so one without the other would be useless.
            if (encryptedPublicKeyServer != null && encryptedKey != null) {
                response.put("PUBLICKEYSERVER", encryptedPublicKeyServer);
                response.put("ENCRYPTEDKEY", encryptedKey);
            } else {
                // The fallback still returns the key, now unencrypted, alongside the error status,
                // so callers must check the status before trusting the response.
                response.put("PUBLICKEYSERVER", Base64.getEncoder().encodeToString(LCEnDecryptionHandler.getServerPublicKey().getEncoded()));
                resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(12294));
            }
            resBuilder.addKeyPair("RESPONSE_PARAMS", response);
        } catch (Exception e) {
            resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            LOGGER.log(Level.INFO, "Exception occurred while getting server public key : {0}", e.getMessage());
        }

        elaReqHandler.writeResponse(resBuilder.resolveStatusMsg(elaReqHandler.getLocale()).getResponse());
    }
}
