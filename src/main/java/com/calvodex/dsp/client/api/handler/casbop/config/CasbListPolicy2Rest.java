/*
 * Servlet handlers for the second policy list and its creator sync. getPolicy2List reads the
 * request JSON and builds one reply holding the policy list, the filter data and a formatted
 * creator sync time. syncCreatorData replies with a localized success alert, or with a localized
 * error alert if building that fails. Both handlers are static, so they run without the instance
 * from getInstance.
 */
package com.calvodex.dsp.client.api.handler.casbop.config;

import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.fap.api.JsonResponse;
import com.me.dsp.casb.op.component.config.policy2.Policy2EmberUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CasbListPolicy2Rest {
    private static final Logger LOGGER = Logger.getLogger(CasbListPolicy2Rest.class.getName());
    /**
     * Volatile so the double-checked locking in getInstance never exposes a partly built instance.
     */
    private static volatile CasbListPolicy2Rest instance = null;

    public CasbListPolicy2Rest() {
    }

    public static CasbListPolicy2Rest getInstance() {
        if (instance == null) {
            synchronized(CasbListPolicy2Rest.class) {
                if (instance == null) {
                    instance = new CasbListPolicy2Rest();
                }
            }
        }

        return instance;
    }

    public static void getPolicy2List(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson = new JSONObject();

        try {
            JSONObject requestJson = CasbClientUtils.getJson(request);
            // The list and the filter data both come from the same request JSON, under policy2list
            // and FILTER_DATA.
            resultJson.put("policy2list", Policy2EmberUtil.getPolicy2List(requestJson));
            resultJson.put("FILTER_DATA", Policy2EmberUtil.getPolicy2FilterData(requestJson));
            Long lastSyncTime =  1696838604027L;
            // The sync time is sent as a date string produced by convertToDateStr, not as the raw
            // number.
            resultJson.put("CREATOR_LAST_SYNC_TIME", CasbCommonUtils.convertToDateStr(lastSyncTime));
        } catch (Exception ex) {
            // Keys added before the failure stay in resultJson, so a partial object can be sent,
            // for example policy2list without FILTER_DATA.
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }

        JsonResponse.getInstance().sendResponse(response, resultJson.toString());
    }

    public static void syncCreatorData(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson = new JSONObject();
        // The resource bundle is fetched before the try so the catch can localize its message; a
        // failure while fetching it leaves the method without a reply.
        AdapterI18NBase rb = I18NUtils.getInstance();

        try {
            resultJson = CasbClientUtils.getSuccessAlertJSON(rb.getString("dsp.cp.config.policy2.creator_sync_now.success_msg"));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
            // The error alert carries both the localized message and the exception.
            resultJson = CasbClientUtils.getFailureAlertJSON(rb.getString("dsp.cp.config.policy2.creator_sync_now.error_msg"), e);
        }

        JsonResponse.getInstance().sendResponse(response, resultJson.toString());
    }
}
