/*
 * Supplies the Slack directory's tag name and a default set of SAML response attributes, mapping
 * three attribute names to user field keys.
 */
package com.calvodex.idmf.fw.directory.slack;

import com.calvodex.idmf.fw.iamapps.server.impl.IDMAbstractAppAttributeImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Slack Application API
 * **/
public class IDMSlackAppAttributeImpl extends IDMAbstractAppAttributeImpl {
    private static final Logger LOGGER = Logger.getLogger(IDMSlackAppAttributeImpl.class.getName());
    public static final String TAG_NAME = "Slack";

    @Override
    public String getDirectoryTagName() {
        return TAG_NAME;
    }

    @Override
    public JSONObject getDefReqSAMLRespAttributes() {
        JSONObject defaultAttributeList = new JSONObject();
        // A failure while filling the map is only logged, so callers get the partly filled object
        // and never null.
        try {
            defaultAttributeList.put("sn","FIRST_NAME");
            defaultAttributeList.put("givenName","LAST_NAME");
            defaultAttributeList.put("mail","EMAIL");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
        return defaultAttributeList;
    }
}
