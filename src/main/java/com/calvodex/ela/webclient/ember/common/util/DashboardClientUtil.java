/*
 * Resolves one dashboard widget parameter from a configuration row. The row's PARAM_VALUE, with
 * its optional prefix, is used as a key into the request, the session or a supplied JSON object,
 * chosen by the parameter type. The result may then be passed through a named static method of
 * DashboardTransformHandler.
 */
package com.calvodex.ela.webclient.ember.common.util;

import com.adventnet.persistence.Row;
import com.calvodex.ela.server.dashboard.DashboardTransformHandler;
import com.calvodex.ela.server.dashboard.constants.DashboardWidgetParamTypes;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardClientUtil {
    public static Object getParamValue(DashboardWidgetParamTypes type, Row row, HttpServletRequest request, JSONObject jsonObject) {
        String transformMethod = (String)row.get("TRANSFORM_METHOD");
        Method method = null;

        Object paramValue = row.get("PARAM_VALUE");
        String prefix = (String) row.get("PARAM_PREFIX");

        // Set before prefixing, so a type outside the three lookup cases, or JSON_OBJECT with no
        // object, returns the raw value without the prefix.
        Object computedParamsValue = paramValue;
        if(transformMethod != null) {
            try {
                // The transform must be a method declared with one JSONObject parameter. If none
                // exists, the value is returned untransformed.
                method = DashboardTransformHandler.class.getDeclaredMethod(transformMethod, JSONObject.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        if(prefix != null && paramValue != null){
            paramValue = prefix+paramValue;
        }

        // For the three lookup types PARAM_VALUE is cast to String, so a value of another type
        // throws ClassCastException unless a prefix has already turned it into a String.
        switch(type) {
            case REQUEST:
                computedParamsValue = request.getAttribute((String)paramValue);
                break;
            case SESSION:
                computedParamsValue = request.getSession().getAttribute((String)paramValue);
                break;
            case JSON_OBJECT:
                if(jsonObject != null)
                    computedParamsValue = jsonObject.opt((String)paramValue);
                break;
            default:
        }

        if(method != null){
            if(jsonObject == null){
                jsonObject = new JSONObject();
            }
            try {
                // Invoked with a null target, so the method must be static. PARAM_VALUE is written
                // into the caller's JSON object, and a failed call falls back to the untransformed
                // value.
                return method.invoke(null, jsonObject.put("PARAM_VALUE", computedParamsValue));
            } catch (IllegalAccessException | InvocationTargetException | JSONException e) {
                e.printStackTrace();
            }
        }
        return computedParamsValue;
    }
}
