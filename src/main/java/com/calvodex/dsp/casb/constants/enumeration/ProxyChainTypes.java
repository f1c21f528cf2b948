/*
 * Lists the four proxy-chain modes for the gateway server and turns them into UI dropdown entries.
 * The label is the localized text of a resource key and the value is a lowercase string code such
 * as no_proxy. Both the single-entry method and the default method look entries up by that string.
 */
package com.calvodex.dsp.casb.constants.enumeration;

import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public enum ProxyChainTypes
{
   
    	NO_PROXY(0, "dsp.webgateway.config.gateway_server.no_proxy", "no_proxy"),
    	AUTO_PROXY(1, "dsp.webgateway.config.gateway_server.auto_proxy", "auto_proxy"),
    	PAC_PROXY(2, "dsp.webgateway.config.gateway_server.pac_proxy", "pac_proxy"),
    	IP_PROXY(3, "dsp.webgateway.config.gateway_server.ip_proxy", "ip_proxy");

    int id;
    String name;
    String value;

    private ProxyChainTypes(int id, String name, String value)
    {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    /**
     * Matches the code with a case-sensitive equals, so "NO_PROXY" or null returns null instead of
     * an entry.
     */
    public static JSONObject getJsonForUI(String value) throws Exception
    {
        for (ProxyChainTypes obj : ProxyChainTypes.values())
        {
            if (obj.value.equals(value))
            {
                
                AdapterI18NBase rb = I18NUtils.getInstance();
                return CasbClientUtils.getDropdownObj(rb.getString(obj.name), obj.value);
            }
        }
        return null;
    }

    /**
     * Builds all four entries in declaration order and fetches the resource bundle again for each
     * entry.
     */
    public static JSONArray getFullJsonForUI() throws Exception
    {
        JSONArray retArray = new JSONArray();
        for (ProxyChainTypes obj : ProxyChainTypes.values())
        {
            AdapterI18NBase rb = I18NUtils.getInstance();
            retArray.put(CasbClientUtils.getDropdownObj(rb.getString(obj.name), obj.value));
        }
        return retArray;
    }

    /**
     * The default is the no_proxy entry.
     */
    public static JSONObject getDefaultJsonForUI() throws Exception
    {
        return getJsonForUI(NO_PROXY.value);
    }
}
