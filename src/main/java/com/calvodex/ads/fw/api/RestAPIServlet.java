package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.common.api.RestAPIErrorHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * /RestAPI/*: the web client's /RestAPI/WC/&lt;Api&gt;?mTCall=&lt;method&gt; and the token calls
 * /RestAPI/&lt;Api&gt;. The path (without the context) and mTCall name this product's API in
 * ADSProductAPIs (API_URL, MTCALL_VALUE, CLASS_NAME, see {@link RestAPIUtil}); its API_ID is set as
 * a request attribute. An API that requires the handshake (IS_HS_REQUIRED) refuses a request
 * whose HANDSHAKE_KEY header or parameter is neither this server's key ({@link RestAPIKey}) nor
 * one that an integrated product confirms as its own ({@link HSKeyAuthenticator}); then
 * the product's authorization (REST_API_AUTHORIZATION_IMPL) decides, and the public method named
 * by mTCall (or, without one, by the API's MTCALL_VALUE, as for the web client's
 * /servlet/ExportDownload) is called with the request and response on the getInstance() (or a new
 * instance) of the API's class; an answer the API leaves in the RESPONSE request attribute is
 * written. A failure whose message is an error code is answered with its
 * status from the product's error handler (REST_API_ERROR_HANDLER_IMPL), else the framework's
 * ({@link RestAPIErrorHandlerImpl}).
 */
public class RestAPIServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(RestAPIServlet.class.getName());

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONObject details = new JSONObject();
        RestAPIUtil.isRestAPIRequest(request, details);
        RestAPIAuthorization authorization = (RestAPIAuthorization) ObjectFactory.getInstance().getImpl("REST_API_AUTHORIZATION_IMPL");
        try {
            JSONObject api = RestAPIUtil.getAPIDetails(details.getString("REQUEST_API"), RestAPIUtil.getParameters(request));
            String mtCall = request.getParameter("mTCall");
            Method method = getMethod(api.optString("CLASS_NAME", null), mtCall != null ? mtCall : api.optString("MTCALL_VALUE", null));
            if (method == null) {
                throw new ServletException(RestAPIErrorHandlerImpl.API_NOT_FOUND);
            }
            request.setAttribute("API_ID", api.getLong("API_ID"));
            String handshakeKey = request.getHeader("HANDSHAKE_KEY") != null ? request.getHeader("HANDSHAKE_KEY") : request.getParameter("HANDSHAKE_KEY");
            if (api.optBoolean("IS_HS_REQUIRED") && !RestAPIKey.getKey().equals(handshakeKey) && !HSKeyAuthenticator.isIntegratedProductKey(handshakeKey)) {
                throw new ServletException(RestAPIErrorHandlerImpl.HSKEY_AUTH_FAILED);
            }
            if (authorization != null && !authorization.isAuthorized(request)) {
                throw new ServletException(RestAPIErrorHandlerImpl.USER_NOT_AUTH);
            }
            method.invoke(getInstance(Class.forName(api.getString("CLASS_NAME"))), request, response);
            // an API that leaves its answer in the RESPONSE attribute (its "result" page) gets it written
            Object result = request.getAttribute("RESPONSE");
            if (result != null && !response.isCommitted()) {
                response.getWriter().write(result.toString());
            }
        } catch (InvocationTargetException e) {
            throw new ServletException(e.getCause());
        } catch (Exception e) {
            Properties status = getErrorProperties(e.getMessage());
            if (status == null) {
                throw e instanceof ServletException ? (ServletException) e : new ServletException(e);
            }
            LOGGER.log(Level.INFO, "{0} refused: {1}", new Object[] {details.opt("REQUEST_API"), e.getMessage()});
            response.setStatus(RestAPIErrorHandlerImpl.API_NOT_FOUND.equals(e.getMessage()) ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_FORBIDDEN);
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(new JSONObject(status).toString());
        } finally {
            if (authorization != null) {
                authorization.cleanupTask(request, response);
            }
        }
    }

    private static Method getMethod(String className, String methodName) {
        if (className == null || methodName == null) {
            return null;
        }
        try {
            return Class.forName(className).getMethod(methodName, HttpServletRequest.class, HttpServletResponse.class);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return null;
        }
    }

    private static Object getInstance(Class<?> apiClass) throws Exception {
        try {
            return apiClass.getMethod("getInstance").invoke(null);
        } catch (NoSuchMethodException e) {
            return apiClass.newInstance();
        }
    }

    private static Properties getErrorProperties(String errorCode) {
        if (errorCode == null) {
            return null;
        }
        Object handler = ObjectFactory.getInstance().getImpl("REST_API_ERROR_HANDLER_IMPL");
        Properties status = handler instanceof RestAPIErrorHandler ? ((RestAPIErrorHandler) handler).getErrorProperties(errorCode) : null;
        return status != null ? status : new RestAPIErrorHandlerImpl().getErrorProperties(errorCode);
    }
}
