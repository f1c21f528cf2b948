package com.calvodex.ads.fw.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIAuthorization;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.common.api.RestAPIErrorHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The web client's servlet APIs: a request to &lt;context&gt;/ServletAPI/&lt;area&gt;/&lt;Name&gt;/&lt;method&gt;
 * (or any other path this servlet is mapped to) calls method(request, response) of a singleton
 * API class. The binding is a row of this product's ADSProductAPIs: the row whose API_URL is the
 * request's path (without the context) names the class (CLASS_NAME) and the method (MTCALL_VALUE,
 * else the last segment of the path); failing that, the row whose API_URL is the path without its
 * last segment names the class, and the last segment is the method. So one row
 * "/ServletAPI/admin/SSLTool" serves /ServletAPI/admin/SSLTool/generateCSR and the class's other
 * methods, and a row "/ServletAPI/accounts/mfa" with MTCALL_VALUE doAuthenticate serves a path
 * that names no method. The method is called on the class's getInstance() (a static method
 * directly, a class without getInstance on a new instance), after the product's authorization
 * (REST_API_AUTHORIZATION_IMPL) allowed the request, with the row's API_ID as the request attribute
 * API_ID. What the method throws goes to the web application's error page.
 */
public class ServletAPI extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(ServletAPI.class.getName());
    private static final String APIS = "ADSProductAPIs";

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        RestAPIAuthorization authorization = (RestAPIAuthorization) ObjectFactory.getInstance().getImpl("REST_API_AUTHORIZATION_IMPL");
        try {
            Row api = getAPI(path);
            Method method = api == null ? null : getMethod(path, api);
            if (method == null) {
                sendError(response, HttpServletResponse.SC_NOT_FOUND, RestAPIErrorHandlerImpl.API_NOT_FOUND);
                return;
            }
            request.setAttribute("API_ID", api.get("API_ID"));
            if (authorization != null && !authorization.isAuthorized(request)) {
                sendError(response, HttpServletResponse.SC_FORBIDDEN, RestAPIErrorHandlerImpl.USER_NOT_AUTH);
                return;
            }
            method.invoke(Modifier.isStatic(method.getModifiers()) ? null : getInstance(method.getDeclaringClass()), request, response);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof ServletException) {
                throw (ServletException) cause;
            } else if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new ServletException(cause);
        } catch (ServletException | IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            if (authorization != null) {
                authorization.cleanupTask(request, response);
            }
        }
    }

    /** The row of this product that binds the path: the path itself, else the path without its last segment. */
    private static Row getAPI(String path) throws Exception {
        Row row = getRow(path);
        int slash = path.lastIndexOf('/');
        return row != null || slash <= 0 ? row : getRow(path.substring(0, slash));
    }

    private static Row getRow(String apiURL) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get(APIS, new Criteria(Column.getColumn(APIS, "PRODUCT_ID"), CommonUtil.getProductId(), 0)
                .and(new Criteria(Column.getColumn(APIS, "API_URL"), apiURL, 0)));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(APIS);
    }

    private static Method getMethod(String path, Row api) {
        String methodName = (String) api.get("MTCALL_VALUE");
        if (methodName == null || methodName.isEmpty()) {
            methodName = path.substring(path.lastIndexOf('/') + 1);
        }
        try {
            return Class.forName((String) api.get("CLASS_NAME")).getMethod(methodName, HttpServletRequest.class, HttpServletResponse.class);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            LOGGER.log(Level.INFO, "No method {0} for {1}: {2}", new Object[] {methodName, path, e.toString()});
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

    private static void sendError(HttpServletResponse response, int status, String errorCode) throws IOException {
        Object handler = ObjectFactory.getInstance().getImpl("REST_API_ERROR_HANDLER_IMPL");
        Properties properties = handler instanceof RestAPIErrorHandler ? ((RestAPIErrorHandler) handler).getErrorProperties(errorCode) : null;
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(new JSONObject(properties != null ? properties : new RestAPIErrorHandlerImpl().getErrorProperties(errorCode)).toString());
    }
}
