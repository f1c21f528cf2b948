/*
 * Struts dispatch action for an agent key exchange. It obtains a server key set with PUBLIC_KEY,
 * PRIVATE_KEY and UNIQUE_ID from SecurityHandler, passes the agent's encryptedUID through
 * getEncryptedRSAText with the new private key, and does the same to the new public key with the
 * agent's APUB key. All three values are written back as one line. When deprecated APIs are
 * restricted, the call answers 403 instead.
 */
package com.calvodex.adssp.client.api;

import com.calvodex.adssp.server.configuration.logonagent.util.LogonAgentUtils;
import com.calvodex.adssp.server.security.SecurityHandler;

import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class SSPSecureMessagingAPI extends DispatchAction {
	
	private static Logger logger = Logger.getLogger(SSPSecureMessagingAPI.class.getName());
	
	public static ActionForward getEncryptionKey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		if(LogonAgentUtils.isDeprecatedAPIsRestricted()) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return mapping.findForward(null);
		}
		
		PrintWriter out = response.getWriter();
		
		JSONObject encrypDetails = SecurityHandler.generateServerRSAKey();
		
		// Both values come straight from request parameters. The response lists key=value pairs,
		// each ended by ||, in the order UNIQUE_ID, encryptedUIDHash, encryptedServerPublicKey.
		String encryptedAgentUID = request.getParameter("encryptedUID");
		String agentPublicKey = request.getParameter("APUB");
		String encryptedUIDHash = SecurityHandler.getEncryptedRSAText(encryptedAgentUID, encrypDetails.optString("PRIVATE_KEY"), 1);
		String encryptedServerPublicKey = SecurityHandler.getEncryptedRSAText(encrypDetails.optString("PUBLIC_KEY"), agentPublicKey, 0);
		out.println("UNIQUE_ID="+encrypDetails.optString("UNIQUE_ID")+"||encryptedUIDHash="+encryptedUIDHash+"||encryptedServerPublicKey="+encryptedServerPublicKey+"||");
		
		return mapping.findForward(null);
		
	}
	
}
