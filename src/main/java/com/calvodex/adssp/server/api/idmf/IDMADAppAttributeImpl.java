/*
 * Supplies the Active Directory tag name and the default SAML response attributes, mapping each
 * response name to the AD attribute it is filled from: last_name from sn, first_name from
 * givenName and mail from mail.
 */
package com.calvodex.adssp.server.api.idmf;

import com.calvodex.idmf.fw.iamapps.server.impl.IDMAbstractAppAttributeImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class IDMADAppAttributeImpl extends IDMAbstractAppAttributeImpl {
    private static final Logger LOGGER = Logger.getLogger(IDMADAppAttributeImpl.class.getName());
    public static final String TAG_NAME = "ActiveDirectory";

    @Override
    public String getDirectoryTagName() {
        return TAG_NAME;
    }

    @Override
    public JSONObject getDefReqSAMLRespAttributes() {
        JSONObject defaultADAttributeList = new JSONObject();
        try {
            defaultADAttributeList.put("last_name", "sn");
            defaultADAttributeList.put("first_name", "givenName");
            defaultADAttributeList.put("mail", "mail");
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "Exception :: ", e);
        }
        return defaultADAttributeList;
    }
}
