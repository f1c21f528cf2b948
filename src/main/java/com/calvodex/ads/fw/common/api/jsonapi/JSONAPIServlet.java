package com.calvodex.ads.fw.common.api.jsonapi;

import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * /api/json/&lt;resource&gt;[/&lt;id&gt;]: the JSON:API front door of the signed-in console. The
 * resource (which may hold '/', as "conditional-access/access-policy") and the request's method
 * name the operation in JSONAPIResources.properties beside this class: "&lt;resource&gt;.&lt;METHOD&gt;"
 * and, for a request on one resource, "&lt;resource&gt;.&lt;METHOD&gt;.id" before it, each
 * "&lt;class&gt;#&lt;method&gt;"; a further operation of a resource is named by the parameter mTCall, as
 * "&lt;resource&gt;.&lt;mTCall&gt;". The request is its parameters (a data parameter holding a JSON
 * object is read as the document's data) with the members of its document, and the members of the
 * document's data (id, type, attributes, relationships) that it does not already hold; the id is
 * also put as "id" and as data.id. A {@link JSONAPIResourceHandler} is made for the request and
 * answers by the named method, or by its handler of the request's method when none is named; other
 * classes answer by a public method that takes the request (a JSON object, or the servlet request
 * and response) on the class or on its getInstance(), or by one that takes nothing. A document
 * that holds "errors" is answered with status 400.
 */
public class JSONAPIServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(JSONAPIServlet.class.getName());
    private static final String RESOURCES = "JSONAPIResources.properties";

    private static volatile Properties operations;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (AuthUtil.getUserCredential() == null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            JSONAPIUtil.setResponseJSON(response, JSONAPIUtil.getErrorObject(new JSONArray().put(JSONAPIUtil.getBaseErrorObject("errorPage").put("status", HttpServletResponse.SC_UNAUTHORIZED))));
            return;
        }
        String path = request.getPathInfo() == null ? "" : request.getPathInfo().replaceAll("^/+|/+$", "");
        String method = request.getMethod().toUpperCase();
        String mtCall = request.getParameter("mTCall");
        String resource = path;
        String id = null;
        String operation = null;
        while (operation == null && !resource.isEmpty()) {
            operation = getOperations().getProperty(resource + "." + (mtCall != null ? mtCall : method + (id != null ? ".id" : "")));
            if (operation == null && id != null && mtCall == null) {
                operation = getOperations().getProperty(resource + "." + method);
            }
            if (operation == null) {
                int slash = resource.lastIndexOf('/');
                id = slash < 0 ? null : resource.substring(slash + 1) + (id != null ? "/" + id : "");
                resource = slash < 0 ? "" : resource.substring(0, slash);
            }
        }
        if (operation == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            JSONAPIUtil.setResponseJSON(response, JSONAPIUtil.getErrorObject(new JSONArray().put(JSONAPIUtil.getErrorObject(path, "No resource " + path + " for " + method))));
            return;
        }
        JSONObject requestObject = JSONAPIUtil.getRequest(request);
        if (requestObject.opt("data") instanceof String && requestObject.getString("data").startsWith("{")) {
            requestObject.put("data", new JSONObject(requestObject.getString("data")));
        }
        JSONObject data = requestObject.optJSONObject("data");
        if (id != null) {
            requestObject.put("id", id);
            if (data == null) {
                data = new JSONObject();
                requestObject.put("data", data);
            }
            if (!data.has("id")) {
                data.put("id", id);
            }
        }
        if (data != null) {
            for (String member : data.keySet()) {
                if (!requestObject.has(member)) {
                    requestObject.put(member, data.get(member));
                }
            }
        }
        try {
            Object result = invoke(operation, method, id, requestObject, request, response);
            if (response.isCommitted()) {
                return;
            }
            if (result instanceof String) {
                response.getWriter().write((String) result);
                return;
            }
            JSONObject document = result instanceof JSONAPIPayload ? ((JSONAPIPayload) result).getAsJsonObject() : (JSONObject) result;
            if (document == null) {
                document = new JSONObject();
            }
            if (document.has("errors")) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
            JSONAPIUtil.setResponseJSON(response, document);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            LOGGER.log(Level.INFO, "{0} {1} failed: {2}", new Object[] {method, path, cause});
            if (cause instanceof ServletException) {
                throw (ServletException) cause;
            }
            throw new ServletException(cause.getMessage(), cause);
        } catch (ReflectiveOperationException e) {
            throw new ServletException("Operation " + operation + " of " + path + " not callable", e);
        }
    }

    private static Object invoke(String operation, String httpMethod, String id, JSONObject requestObject, HttpServletRequest request, HttpServletResponse response) throws ReflectiveOperationException {
        int hash = operation.indexOf('#');
        Class<?> apiClass = Class.forName(hash < 0 ? operation.trim() : operation.substring(0, hash).trim());
        String methodName = hash < 0 ? null : operation.substring(hash + 1).trim();
        if (JSONAPIResourceHandler.class.isAssignableFrom(apiClass)) {
            Constructor<?> constructor = apiClass.getConstructor(String.class, JSONObject.class, JSONAPIPayload.class, HttpServletRequest.class);
            Object handler = constructor.newInstance(id, requestObject, new JSONAPIPayload(requestObject), request);
            if (methodName == null) {
                String name = "handle" + httpMethod;
                return apiClass.getMethod(name).invoke(handler);
            }
            for (Method candidate : apiClass.getMethods()) {
                if (candidate.getName().equals(methodName) && candidate.getParameterCount() == 0) {
                    return candidate.invoke(Modifier.isStatic(candidate.getModifiers()) ? null : handler);
                }
            }
        }
        for (Method target : apiClass.getMethods()) {
            if (!target.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] types = target.getParameterTypes();
            if (types.length == 1 && types[0] == JSONObject.class) {
                return target.invoke(target(apiClass, target), requestObject);
            }
            if (types.length == 2 && types[0] == HttpServletRequest.class && types[1] == HttpServletResponse.class) {
                return target.invoke(target(apiClass, target), request, response);
            }
            if (types.length == 0) {
                return target.invoke(target(apiClass, target));
            }
        }
        throw new NoSuchMethodException(apiClass.getName() + "." + methodName);
    }

    private static Object target(Class<?> apiClass, Method method) throws ReflectiveOperationException {
        if (Modifier.isStatic(method.getModifiers())) {
            return null;
        }
        try {
            return apiClass.getMethod("getInstance").invoke(null);
        } catch (NoSuchMethodException e) {
            return apiClass.newInstance();
        }
    }

    private static Properties getOperations() {
        Properties loaded = operations;
        if (loaded == null) {
            loaded = new Properties();
            try (InputStream in = JSONAPIServlet.class.getResourceAsStream(RESOURCES)) {
                if (in != null) {
                    loaded.load(in);
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Could not read " + RESOURCES, e);
            }
            operations = loaded;
        }
        return loaded;
    }
}
