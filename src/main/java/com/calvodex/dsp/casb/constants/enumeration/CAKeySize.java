/*
 * Lists the key sizes 2048, 3072 and 4096 and renders them as dropdown JSON through
 * CasbClientUtils.getDropdownObj, passing each constant's name string and int value. Single
 * lookups match on the int value, not on id.
 */
package com.calvodex.dsp.casb.constants.enumeration;

import com.calvodex.dsp.casb.utils.CasbClientUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public enum CAKeySize {
    Key_2048(0,"2048",2048),
    Key_3072(1,"3072",3072),
    Key_4096(0,"4096",4096)
    ;
    int id;
    String name;
    int value;

    CAKeySize(int id,String name,int value){
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public static JSONObject getJsonForUI(int value) throws Exception {
        for(CAKeySize obj :values()){
            if(obj.value == value){
                return CasbClientUtils.getDropdownObj(obj.name,obj.value);
            }
        }
        // A size that is not listed, such as 1024, yields null.
        return null;
    }
    public static JSONArray getFullJsonForUI() throws Exception {
        JSONArray retArray = new JSONArray();
        for(CAKeySize obj :values()){
            retArray.put(CasbClientUtils.getDropdownObj(obj.name,obj.value));
        }
        return retArray;
    }

    /**
     * The default is the 2048 entry, found by that same value lookup.
     */
    public static JSONObject getDefaultJsonForUI() throws Exception {
        return getJsonForUI(Key_2048.value);
    }


}
