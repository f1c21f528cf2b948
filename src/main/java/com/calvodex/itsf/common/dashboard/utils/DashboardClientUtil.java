/*
 * Resolves one dashboard widget parameter from its configuration row. PARAM_VALUE, with
 * PARAM_PREFIX prepended when both are set, is returned directly or used as a key into the request
 * attributes or a JSON object, depending on the parameter type. When TRANSFORM_METHOD names a
 * static DashboardTransformHandler method taking a JSONObject, that method receives the resolved
 * value under PARAM_VALUE, and its return value is used instead.
 */
package com.calvodex.itsf.common.dashboard.utils;

import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.dashboard.constants.DashboardWidgetParamTypes;
import com.calvodex.itsf.common.dashboard.transform.DashboardTransformHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardClientUtil {

    private static final Logger LOGGER = Logger.getLogger(DashboardClientUtil.class.getName());
    /**
     * Keyed by transform method name. Names whose lookup failed are not stored, so they are looked
     * up again on each call.
     */
    private static final HashMap<String, Method> TRANSFORMMETHODCACHE = new HashMap<>();

    public static Object getParamValue(DashboardWidgetParamTypes type, Row row, HttpServletRequest request, JSONObject jsonObject) {
        String transformMethod = (String) row.get("TRANSFORM_METHOD");
        Method method = null;
        Object paramValue = row.get("PARAM_VALUE");
        String prefix = (String) row.get("PARAM_PREFIX");


        // This is set before the prefix is applied, so types other than REQUEST and JSON_OBJECT
        // return the unprefixed value. With prefix "p_" and value "x", REQUEST looks up "p_x" but
        // other types yield "x".
        Object computedParamsValue = paramValue;
        if (transformMethod != null) {
            if (TRANSFORMMETHODCACHE.containsKey(transformMethod)) {
                method = TRANSFORMMETHODCACHE.get(transformMethod);
            } else {
                try {
                    method = DashboardTransformHandler.class.getDeclaredMethod(transformMethod, JSONObject.class);
                    TRANSFORMMETHODCACHE.put(transformMethod, method);
                } catch (NoSuchMethodException e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while fetching method: ", e);
                }
            }
        }
        if (prefix != null && paramValue != null) {
            paramValue = prefix + paramValue;
        }
        switch (type) {
            case REQUEST:
                computedParamsValue = request.getAttribute((String) paramValue);
                break;
            case JSON_OBJECT:
                if (jsonObject != null) {
                    computedParamsValue = jsonObject.opt((String) paramValue);
                }
                break;
        }
        if (method != null) {
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            try {
                // This writes PARAM_VALUE into the caller's JSON object, since put returns that
                // same object. If the transform throws, the catch logs it and the untransformed
                // value is returned.
                return method.invoke(null, jsonObject.put("PARAM_VALUE", computedParamsValue));
            } catch (IllegalAccessException | InvocationTargetException | JSONException e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while invoking method: ", e);
            }
        }
        return computedParamsValue;
    }
}
