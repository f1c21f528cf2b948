package com.calvodex.adssp.client.mfa;

import com.calvodex.adssp.server.mfa.authenticators.DUOAuthenticator;
import com.calvodex.adssp.server.mobile.MobileUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**Servlet implementation for callback of DUO V4 Service.
 */
public class DuoCallbackServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger(DuoCallbackServlet.class.getName());

    /**
     * Handles Duo's return with duo_code and state. The request goes one of three ways: webview
     * transaction, browser session, or expired session.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpSession session = request.getSession();
        try {
            String duoCode = request.getParameter("duo_code");  // No i18n
            String duoState = request.getParameter("state");    // No i18n
            //required for webview
            String transactionID = request.getParameter("duoV4TransactionID");  // No  i18n
            // A duoV4TransactionID marks the webview flow. Code and state are stored against that
            // transaction id, not this HTTP session.
            if (transactionID != null) {
                JSONObject duoV4Props = new JSONObject();
                duoV4Props.put("DUO_CODE", duoCode);    // No i18n
                duoV4Props.put("DUO_SESSION_STATE_RECEIVED", duoState); // No i18n
                DUOAuthenticator.updateDuoV4TransactionDetails(duoV4Props,transactionID);

                // Only the webview gets the napp redirect. Other callers with a transaction id get
                // no body.
                if (MobileUtil.isNappWebview(request)) {
                    String redirectURI = "napp://result?status=" + "success";  // No i18n
                    response.sendRedirect(redirectURI); //back to webview
                }
            } else if (session.getAttribute("REQUEST_URL") != null  // No i18n
                    && session.getAttribute("DUO_V4_TO_PRODUCT_REDIRECT_URI") != null) {    // No i18n
                String accessUrl = session.getAttribute("REQUEST_URL").toString();  // No i18n
                String redirectURI = session.getAttribute("DUO_V4_TO_PRODUCT_REDIRECT_URI").toString(); // NO i18n
                session.setAttribute("DUO_CODE", duoCode);  // No i18n
                session.setAttribute("DUO_SESSION_STATE_RECEIVED", duoState);   // No i18n
                //if DUO 4 Access token verification is in the same web session

                if (!DUOAuthenticator.isDuoV4VerificationInSeparateWebSession(session)) {
                    response.sendRedirect(accessUrl + redirectURI);
                }
            } else {
                response.setContentType("text/html");
                request.getRequestDispatcher("/jsp/accounts/SessionExpire.jsp").include(request, response);    // No i18n
            }
        } catch (Exception  e) {
            // Exceptions are only logged, and the response is left as it is.
            logger.log(Level.SEVERE, "Exception in DuoCallback : ", e.getMessage()); // No i18n
        }
    }
}
