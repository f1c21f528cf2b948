/*
 * Defines the three MITM modes offered in the UI and turns them into dropdown entries. Each
 * entry's label is the localized text for a resource key and its value is an int code. Lookups
 * compare against value, not id: the codes run from 1 to 3 while the ids run from 0 to 2.
 */
package com.calvodex.dsp.casb.constants.enumeration;

import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public enum MITMTypes
{
    DISABLE(0, "fap.common.text.manage_link.disable", 1),
    ENABLE(1, "fap.common.text.manage_link.enable", 2),
    MIXED(2, "dsp.webgateway.config.gateway_server.mixed", 3);

    int id;
    String name;
    public int value;

    private MITMTypes(int id, String name, int value)
    {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    /**
     * For example, 2 gives the ENABLE entry with value 2, while 0 matches nothing and returns
     * null.
     */
    public static JSONObject getJsonForUI(int value) throws Exception
    {
        for (MITMTypes obj : MITMTypes.values())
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
        for (MITMTypes obj : MITMTypes.values())
        {
            AdapterI18NBase rb = I18NUtils.getInstance();
            retArray.put(CasbClientUtils.getDropdownObj(rb.getString(obj.name), obj.value));
        }
        return retArray;
    }

    /**
     * This resolves to code 1, DISABLE.
     */
    public static JSONObject getDefaultJsonForUI() throws Exception
    {
        return getJsonForUI(DISABLE.value);
    }
    
    /**
     * Returns the localized label for a code. When no constant matches it returns an empty string
     * rather than null, unlike getJsonForUI.
     */
    public static String getName(int value)
    {
        AdapterI18NBase rb = I18NUtils.getInstance();
        for(MITMTypes type: MITMTypes.values())
        {
            if( type.value == value )
            {
                return rb.getString(type.name);
            }
        }
        return "";
    }
}
