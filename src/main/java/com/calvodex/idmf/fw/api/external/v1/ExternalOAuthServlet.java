/*
 * Completes an OAuth redirect by decrypting the state parameter and sending the browser on to the
 * target it carries. doGet decrypts the state with the OAuth redirection private key and splits it
 * on '+' into a target URL and an optional inner state. getRedirectionURL then copies every
 * request parameter onto that target, replacing the state value with the inner one.
 */
package com.calvodex.idmf.fw.api.external.v1;

import com.calvodex.ads.fw.common.security.ADSAsymmetricEnDecrypt;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.idmf.fw.util.IDMCommonUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExternalOAuthServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(ExternalOAuthServlet.class.getName());
	private static final String STATE = "state";
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		try {
			ArrayList<String> params = new ArrayList<String>();
			ADSAsymmetricEnDecrypt asymmetricEnDecrypt = ObjectFactory.getInstance().getAsymmetricAlgorithmAdapter();
			String decryptedState = asymmetricEnDecrypt.decrypt(IDMCommonUtil.getOAuthRedirectionPrivateKey(), request.getParameter(STATE));
			// Spaces are turned back into '+' first because form decoding turns a literal '+' into
			// a space. For example, a decrypted "T K" becomes ["T", "K"]: T is the redirect target
			// and K is the forwarded state, and any parts after the second are dropped.
			String[] stateArray = decryptedState.replaceAll(" ", "+").split("\\+");
			response.sendRedirect(getRedirectionURL(request, params, stateArray));
		} catch (Exception e) {
			// Any failure, including a failed decryption, is only logged, so no redirect is sent.
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	private static String getRedirectionURL(HttpServletRequest request, ArrayList<String> params, String[] stateArray) throws Exception {
		Enumeration<String> parameterNames = request.getParameterNames();
		while (parameterNames.hasMoreElements()) {
			String parameterName = parameterNames.nextElement();
			// The incoming state is never copied; it is replaced by the inner state when one
			// exists and left out otherwise.
			if (parameterName.equals(STATE)) {
				if (stateArray.length > 1) {
					params.add(STATE);
					params.add(stateArray[1]);
				}
			} else {
				params.add(parameterName);
				params.add(request.getParameter(parameterName));
			}
		}
		// The params list holds alternating names and values, and getParameter keeps only the
		// first value of a repeated parameter.
		return HttpUtil.constructUrl(stateArray[0], params.toArray(new String[0]));
	}
}
