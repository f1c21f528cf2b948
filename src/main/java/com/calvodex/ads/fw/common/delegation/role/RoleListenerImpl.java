package com.calvodex.ads.fw.common.delegation.role;

import org.json.JSONObject;

/**
 * Told before and after a role is created, copied, modified or deleted. A pre-invoke that returns
 * false stops the change. The defaults allow everything and do nothing afterwards.
 */
public class RoleListenerImpl {

    public boolean preInvokeForCreate(JSONObject roleDetails) throws Exception {
        return true;
    }

    public boolean preInvokeForCopy(JSONObject roleDetails) throws Exception {
        return true;
    }

    public boolean preInvokeForModify(JSONObject roleDetails) throws Exception {
        return true;
    }

    public boolean preInvokeForDelete(JSONObject roleDetails) throws Exception {
        return true;
    }

    public void postInvokeForCreate(JSONObject roleDetails) {
    }

    public void postInvokeForCopy(JSONObject roleDetails) {
    }

    public void postInvokeForModify(JSONObject roleDetails) {
    }

    public void postInvokeForDelete(JSONObject roleDetails) {
    }
}
