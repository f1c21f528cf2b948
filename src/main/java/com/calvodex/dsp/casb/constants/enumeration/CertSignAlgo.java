/*
 * Maps five RSA certificate signature algorithms to UI dropdown entries. Each entry is built by
 * CasbClientUtils.getDropdownObj from a display label and a Java signature algorithm name such as
 * SHA256withRSA, and lookups match that algorithm name exactly.
 */
package com.calvodex.dsp.casb.constants.enumeration;

import com.calvodex.dsp.casb.utils.CasbClientUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public enum CertSignAlgo
{
    SHA512withRSA(1, "RSA_SHA512", "SHA512withRSA"),
    RSA_SHA384(1, "RSA_SHA384", "SHA384withRSA"),
    RSA_SHA256(1, "RSA_SHA256", "SHA256withRSA"),
    RSA_SHA1(1, "RSA_SHA1", "SHA1withRSA"),
    RSA_MD5(0, "RSA_MD5", "MD5withRSA");

    int id;
    String name;
    String value;

    private CertSignAlgo(int id, String name, String value)
    {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    /**
     * This reads the name field, not Enum.name(), so SHA512withRSA gets the label RSA_SHA512. A
     * value that matches no constant, or null, returns null.
     */
    public static JSONObject getJsonForUI(String value) throws Exception
    {
        for (CertSignAlgo obj : CertSignAlgo.values())
        {
            if (obj.value.equals(value))
            {
                return CasbClientUtils.getDropdownObj(obj.name, obj.value);
            }
        }
        return null;
    }

    /**
     * Entries follow declaration order, from SHA-512 down to MD5.
     */
    public static JSONArray getFullJsonForUI() throws Exception
    {
        JSONArray retArray = new JSONArray();
        for (CertSignAlgo obj : CertSignAlgo.values())
        {
            retArray.put(CasbClientUtils.getDropdownObj(obj.name, obj.value));
        }
        return retArray;
    }

    /**
     * The default is the SHA256withRSA entry.
     */
    public static JSONObject getDefaultJsonForUI() throws Exception
    {
        return getJsonForUI(RSA_SHA256.value);
    }
}
