/*
 * Defines the block and allow actions shown in a UI dropdown. Each entry pairs the localized text
 * of a resource key with an int code. The codes are 1 for BLOCK and 3 for ALLOW, so they are not
 * contiguous, and they differ from the ids 0 and 2.
 */
package com.calvodex.dsp.casb.constants.enumeration;

import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public enum TrustActionTypes
{
    BLOCK(0, "dsp.webgateway.config.gateway_server.block", 1),
    ALLOW(2, "dsp.webgateway.config.gateway_server.allow", 3);

    int id;
    String name;
    int value;

    private TrustActionTypes(int id, String name, int value)
    {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    /**
     * Compares against value only: 3 gives ALLOW, but 2, which is ALLOW's id, returns null.
     */
    public static JSONObject getJsonForUI(int value) throws Exception
    {
        for (TrustActionTypes obj : TrustActionTypes.values())
        {
            if (obj.value == value)
            {
                
                AdapterI18NBase rb = I18NUtils.getInstance();
                return CasbClientUtils.getDropdownObj(rb.getString(obj.name), obj.value);
            }
        }
        return null;
    }

    public static JSONArray getFullJsonForUI() throws Exception
    {
        JSONArray retArray = new JSONArray();
        for (TrustActionTypes obj : TrustActionTypes.values())
        {
            AdapterI18NBase rb = I18NUtils.getInstance();
            retArray.put(CasbClientUtils.getDropdownObj(rb.getString(obj.name), obj.value));
        }
        return retArray;
    }

    public static JSONObject getDefaultJsonForUI() throws Exception
    {
        // The default is BLOCK, code 1.
        return getJsonForUI(BLOCK.value);
    }
}
