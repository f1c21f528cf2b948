/*
 * Mutable holder that passes one JSONObject to MSSPTechnicianAdapter methods; getParams returns
 * null until setParams is called.
 */
package com.calvodex.ads.fw.common.mssp.adapter;

import org.json.JSONObject;

public class MSSPTechnicianAdapterParams {
    private JSONObject params;

    public void setParams(JSONObject params) {
        this.params = params;
    }
    public JSONObject getParams() {
        return this.params;
    }
}
